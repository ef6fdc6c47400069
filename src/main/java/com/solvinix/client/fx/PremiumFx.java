package com.solvinix.client.fx;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Effets exclusifs du tier premium.
 *
 * <p>L'aura premium affiche des étoiles et des motifs géométriques fins. Trois effets
 * monde complètent l'esthétique :
 * <ul>
 *   <li>{@code constellation} — traîne d'étoiles connectées par des lignes ;</li>
 *   <li>{@code sceau_prestige} — grand sceau au sol : disque et anneaux, rosace
 *       tournante, losanges lumineux et étoiles montantes ;</li>
 *   <li>{@code diademe} — losanges translucides autour de la tête, alignés sur le
 *       corps du joueur, avec halo et étoile tournante.</li>
 * </ul>
 */
public final class PremiumFx {

    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private PremiumFx() {}

    // ---------------------------------------------------------------------------- //
    //  Palette par défaut                                                           //
    // ---------------------------------------------------------------------------- //
    static final int VIOLET = 0xC77DFF;
    static final int VIOLET_DEEP = 0x7A3CC8;
    static final int GOLD = 0xFFE08A;
    static final int WHITE = 0xFFFFFF;

    /** Durée de vie de référence d'un point du sillage constellation. */
    public static final float CONSTELLATION_AGE = 42f;

    /** Vrai si l'id d'effet est géré par ce module. */
    public static boolean handles(String style) {
        return "constellation".equals(style) || "sceau_prestige".equals(style)
                || "diademe".equals(style);
    }

    /** Easing doux (smoothstep) sur la durée de vie restante (0..1). */
    private static float fade(float age, float maxAge) {
        // An age of 0 gives 1 and an age at or past maxAge gives 0. For example, age 21 with
        // maxAge 42 gives f = 0.5, which eases to 0.5.
        float f = 1f - age / maxAge;
        if (f <= 0f) return 0f;
        if (f >= 1f) return 1f;
        return f * f * (3f - 2f * f);
    }

    /** Valeur pseudo-aléatoire déterministe par id (sel = variante de composante), dans 0..1. */
    private static float rnd(long id, int salt) {
        // The same id and salt always give the same value, so a star's offset, size and twinkle
        // stay fixed from frame to frame. A different salt gives an independent value for the same
        // id.
        long h = id * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 31;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 29;
        // Keeps the low 24 bits, which a float holds exactly, so the result lies in [0, 1) and
        // never reaches 1.
        return (h & 0xFFFFFF) / 16777216f;
    }

    /** Sprite d'étoile (atlas en quatre colonnes), carré. Index 0..3. */
    private static void star(FxContext ctx, Vec3 at, int sprite, double hs, float rot,
                             int rgb, float alpha) {
        // Stars that would be nearly invisible are skipped without drawing.
        if (alpha <= 0.01f) return;
        // Each sprite takes a quarter of the atlas width: sprite 2 maps to u 0.5 to 0.75.
        float u0 = sprite * 0.25f;
        FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp, at, hs, rot, rgb,
                alpha, u0, u0 + 0.25f);
    }

    /** Losange plat translucide dans le plan écran (4 sommets). */
    private static void rhombus(FxContext ctx, Vec3 c, double h, double w, int rgb, float alpha) {
        // h and w are half extents along the camera axes, so the rhombus always faces the viewer.
        // The vertices run top, side, bottom, opposite side.
        Vec3 up = ctx.camUp.scale(h);
        Vec3 side = ctx.camLeft.scale(w);
        FxGeom.quad(ctx.additive, ctx.matrix,
                c.add(up), c.add(side), c.subtract(up), c.subtract(side),
                rgb, alpha);
    }

    // ---------------------------------------------------------------------------- //
    //  1) Constellation — traîne d'étoiles connectées                                //
    // ---------------------------------------------------------------------------- //

    /**
     * Sillage d'étoiles en constellation, rendu dans l'espace-monde. {@code pts[0]} porte
     * l'étoile de tête. Les points sont décimés par {@code id % 3} ou {@code id % 5}
     * selon {@code lod}.
     */
    public static void constellation(FxContext ctx, Vec3[] pts, float[] ages, long[] ids, int n, float maxAge,
                                     FxPalette pal, float lod) {
        // At least one trail point past the head is needed. With fewer, not even the head star is
        // drawn.
        if (n < 2) return;
        boolean custom = pal.custom();
        int lineCol = custom ? pal.pick(0, 3, ctx.time) : VIOLET;
        int starCol = custom ? pal.pick(1, 3, ctx.time) : WHITE;
        int accent = custom ? pal.pick(2, 3, ctx.time) : GOLD;
        // Filtering by id rather than by slot keeps the same points selected as the trail shifts.
        // A higher lod keeps one id in 3 instead of one in 5.
        int every = lod > 0.75f ? 3 : 5;
        Vec3 prev = null;
        float prevF = 0f;
        int k = 0;
        // Index 0 is skipped here because the head star is drawn after the loop.
        for (int i = 1; i < n; i++) {
            if (ids[i] % every != 0L) continue;
            float f = fade(ages[i], maxAge);
            // Skipped points leave prev unchanged, so links always join two stars that are
            // actually drawn.
            if (f <= 0.02f) continue;
            float r1 = rnd(ids[i], 1), r2 = rnd(ids[i], 2), r3 = rnd(ids[i], 3);
            // The jitter is ±0.35 on x and z, and 0.10 ±0.275 on y.
            Vec3 at = pts[i].add((r1 - 0.5) * 0.7, 0.10 + (r2 - 0.5) * 0.55, (r3 - 0.5) * 0.7);
            float tw = 0.6f + 0.4f * (float) Math.sin(ctx.time * 0.25 + r1 * 12.0);
            // Roughly 28 % of stars count as big.
            boolean big = r2 > 0.72f;
            // k counts the stars already drawn. The link into the 4th, 8th, 12th and later stars
            // is dropped, which splits the chain into separate groups.
            if (prev != null && k % 4 != 3) {
                // Lien entre étoiles voisines (on saute un lien sur quatre)
                float a = 0.55f * Math.min(f, prevF);
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, prev, at, 0.012, lineCol, a, a);
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, prev, at, 0.045, lineCol, a * 0.22f, a * 0.22f);
            }
            // Halo + cœur étoilé
            star(ctx, at, 2, (big ? 0.2 : 0.12) * (0.8 + 0.2 * tw), 0f, lineCol, 0.35f * f);
            star(ctx, at, 0, (big ? 0.11 : 0.07) * tw, ctx.time * 0.02f + r1 * 6f,
                    big ? accent : starCol, 0.95f * f);
            if (big && lod > 0.4f) rhombus(ctx, at, 0.05 * tw, 0.028 * tw, accent, 0.5f * f);
            prev = at;
            prevF = f;
            k++;
        }
        // Étoile de tête : toujours visible, pulsée
        float pulse = 0.75f + 0.25f * (float) Math.sin(ctx.time * 0.3);
        star(ctx, pts[0], 2, 0.22 * pulse, 0f, lineCol, 0.28f);
        star(ctx, pts[0], 0, 0.1 * pulse, ctx.time * 0.05f, accent, 0.85f);
    }

    // ---------------------------------------------------------------------------- //
    //  2) Sceau de prestige — aura au sol                                           //
    // ---------------------------------------------------------------------------- //

    /** Grand sceau magique au sol autour des pieds : velum, anneaux, rosace, rhombes, étoiles. */
    public static void sceau(FxContext ctx, Vec3 feet, FxPalette pal, float lod) {
        // The seal is lifted slightly above the feet position.
        Vec3 c = feet.add(0, 0.06, 0);
        boolean custom = pal.custom();
        int main = custom ? pal.pick(0, 3, ctx.time) : VIOLET;
        int ring = custom ? pal.pick(1, 3, ctx.time) : GOLD;
        int core = custom ? FxGeom.lighten(pal.pick(2, 3, ctx.time), 0.6f) : 0xF4E4FF;
        // The dark disc uses half as many segments as the rings.
        int segs = lod > 0.75f ? 48 : 24;
        double r = 1.05;
        // The pulse ranges from 0.76 to 1.0.
        float pulse = 0.88f + 0.12f * (float) Math.sin(ctx.time * 0.10);

        // Velum : disque sombre + anneau extérieur double + anneau intérieur
        FxGeom.discFlat(ctx.additive, ctx.matrix, c, r, FxGeom.darken(main, 0.3f), 0.16f * pulse, 0f, segs / 2);
        FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r, 0.035, ring, 0.75f * pulse, segs);
        FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r * 0.93, 0.012, FxGeom.lighten(ring, 0.5f), 0.6f * pulse, segs);
        FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r * 0.58, 0.03, main, 0.7f * pulse, segs);

        // Rosace : deux carrés tournant en sens inverse
        for (int sq = 0; sq < 2; sq++) {
            // The second square is turned 45° and spins the opposite way, so together they make an
            // eight-pointed figure at 0.86 r.
            double rot = (sq == 0 ? 1 : -1) * ctx.time * 0.012 + sq * Math.PI / 4;
            int col = sq == 0 ? main : ring;
            for (int i = 0; i < 4; i++) {
                double a0 = rot + i * Math.PI / 2;
                double a1 = a0 + Math.PI / 2;
                Vec3 p0 = c.add(Math.cos(a0) * r * 0.86, 0.01, Math.sin(a0) * r * 0.86);
                Vec3 p1 = c.add(Math.cos(a1) * r * 0.86, 0.01, Math.sin(a1) * r * 0.86);
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, p0, p1, 0.022, col, 0.55f * pulse, 0.55f * pulse);
            }
        }

        // Rhombes flottants tournant autour du sceau
        for (int i = 0; i < 4; i++) {
            double a = ctx.time * 0.03 + i * Math.PI / 2;
            Vec3 at = c.add(Math.cos(a) * r, 0.16 + 0.04 * Math.sin(ctx.time * 0.12 + i),
                    Math.sin(a) * r);
            rhombus(ctx, at, 0.11, 0.065, main, 0.8f);
            rhombus(ctx, at, 0.06, 0.035, core, 0.9f);
            star(ctx, at, 2, 0.2, 0f, main, 0.25f); // halo
        }

        // Étoiles montantes du cercle
        int motes = lod > 0.75f ? 6 : 3;
        for (int i = 0; i < motes; i++) {
            // The offset i / motes staggers the motes evenly through the cycle. h runs from 0 to
            // 1, then wraps back to the bottom.
            float h = (float) ((ctx.time * 0.012 + (double) i / motes) % 1.0);
            double ang = i * 2.39 + ctx.time * 0.01;
            // Motes rise from 0.10 to 1.5 above the feet. Their size shrinks from 0.08 to 0.05 and
            // their alpha from 0.85 to 0 as they rise.
            Vec3 at = feet.add(Math.cos(ang) * 0.75, 0.10 + h * 1.4, Math.sin(ang) * 0.75);
            star(ctx, at, 0, 0.05 + 0.03 * (1f - h), ctx.time * 0.04f + i,
                    i % 2 == 0 ? ring : core, (1f - h) * 0.85f);
        }
    }

    // ---------------------------------------------------------------------------- //
    //  3) Diadème — couronne de cristal au-dessus de la tête                        //
    // ---------------------------------------------------------------------------- //

    /** Couronne de losanges translucides autour de la tête, alignée sur le corps. */
    public static void diademe(FxContext ctx, Player player, Vec3 feet, FxPalette pal, float lod) {
        // The height is taken from the current bounding box, so the crown follows changes in the
        // player's box height.
        double h = player.getBbHeight() + 0.20;
        Vec3 c = feet.add(0, h + Math.sin(ctx.time * 0.06) * 0.02, 0);
        boolean custom = pal.custom();
        int crystal = custom ? pal.pick(0, 3, ctx.time) : VIOLET;
        int band = custom ? pal.pick(1, 3, ctx.time) : GOLD;
        int core = custom ? FxGeom.lighten(pal.pick(2, 3, ctx.time), 0.7f) : 0xF8EEFF;
        double r = 0.30;
        // Anneau à la base des cristaux
        FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r, 0.025, band, 0.85f, lod > 0.75f ? 28 : 14);

        // Adding 90° turns the body yaw into the angle whose (cos, sin) on (x, z) points where the
        // body faces.
        double front = Math.toRadians(player.yBodyRot + 90);
        int shards = 7;
        for (int i = 0; i < shards; i++) {
            // Shard 3 is at the front. The others sit every 2π/7 around the full circle, so shards
            // 0 and 6 end up about 154° from the front.
            double a = front + (i - 3) * (Math.PI * 2 / shards);
            int dist = Math.abs(i - 3);
            // Cristal le plus haut à l'avant, de plus en plus courts de part et d'autre
            double tall = dist == 0 ? 0.20 : dist == 1 ? 0.15 : dist == 2 ? 0.12 : 0.09;
            double bob = 0.012 * Math.sin(ctx.time * 0.09 + i * 0.9);
            Vec3 base = c.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            // mid is raised by exactly the rhombus half height, so the lower tip of each crystal
            // touches the ring plus bob.
            Vec3 mid = base.add(0, tall * 0.5 + 0.02 + bob, 0);
            rhombus(ctx, mid, tall * 0.5 + 0.02, 0.050, crystal, 0.75f);  // corps du cristal
            rhombus(ctx, mid, tall * 0.32, 0.024, core, 0.85f);           // reflet clair au cœur
            star(ctx, mid, 2, tall * 0.9, 0f, crystal, 0.16f);            // lueur cristalline
        }
        // Étoile tournante au pourtour + scintillement
        float tw = 0.5f + 0.5f * (float) Math.sin(ctx.time * 0.33);
        double ga = ctx.time * 0.045;
        star(ctx, c.add(Math.cos(ga) * r, 0.01, Math.sin(ga) * r), 0,
                0.07, ctx.time * 0.1f, WHITE, 0.5f + 0.5f * tw);
        star(ctx, c.add(0, 0.12, 0), 2, 0.50, 0f, crystal, 0.10f);        // halo du diadème
    }
}
