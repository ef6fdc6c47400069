package com.solvinix.client.fx;

import com.solvinix.data.Cosmetics;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Catalogue de styles en pixels : effets au sol (autour des pieds) et effets
 * rivés au corps, construits uniquement avec les primitives de PixelFx.
 *
 * Chaque style reçoit le temps continu (décalé par joueur) et le lod.
 */
public final class PixelStyles {
    /**
     * This class holds only static members and is never instantiated.
     */
    private PixelStyles() {}

    /** Dessine un style au sol ; renvoie false si le style est inconnu. */
    static boolean ground(FxContext ctx, String style, Player p, Vec3 feet, float lod) {
        // décalage par joueur pour que deux joueurs ne soient pas synchrones
        float t = ctx.time + offset(p);
        // This must be set before the switch, because forward() reads this static field instead of
        // taking a parameter. It keeps the last caller's value until the next call.
        partial = ctx.partial;
        switch (style) {
            case "lucioles" -> lucioles(ctx, feet, t, lod);
            case "flocons"  -> flocons(ctx, feet, t, lod);
            case "cendres"  -> cendres(ctx, feet, t, lod);
            case "bulles"   -> bulles(ctx, feet, t, lod);
            case "sculk"    -> sculk(ctx, feet, t);
            case "enchant"  -> enchant(ctx, feet, t, lod);
            default -> { return false; }
        }
        return true;
    }

    /** Style RIVÉ au corps (autour du modèle, pas autour des pieds). */
    static boolean body(FxContext ctx, String style, Player p, Vec3 feet, float lod) {
        float t = ctx.time + offset(p);
        partial = ctx.partial;
        switch (style) {
            case "notes"  -> notes(ctx, p, feet, t);
            case "vapeur" -> vapeur(ctx, p, feet, t);
            default -> { return false; }
        }
        return true;
    }

    private static float partial;                          // tick partiel, utilisé par forward()

    private static float offset(Player p) {
        // The & 1023 gives a non-negative shift of 0..1023 ticks even for a negative hash. A null
        // player gets no shift.
        return p == null ? 0 : (p.getUUID().hashCode() & 1023);
    }

    private static float rnd(long id, int salt) {
        return PixelFx.rnd(id, salt);
    }

    private static Vec3 forward(Player p) {
        // rotLerp interpolates across the ±180° wrap. Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1,
        // 0, 0).
        double yaw = Math.toRadians(Mth.rotLerp(partial, p.yBodyRotO, p.yBodyRot));
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    // ---- les six ----

    /** Luciole : point qui CLIGNE, dérive paresseuse autour d'un centre mobile. */
    private static void lucioles(FxContext ctx, Vec3 feet, float t, float lod) {
        float dark = 1.15f - PixelFx.light(feet.add(0, 1.0, 0));   // de nuit elles sont tout
        int n = lod > 0.75f ? 7 : 4;
        for (int k = 0; k < n; k++) {
            // dérive : plusieurs fréquences mêlées, pas un cercle d'horloge
            double ang = t * (0.011 + k * 0.0013) + k * 0.9 + Math.sin(t * 0.023 + k) * 0.8;
            double rad = 0.8 + 0.45 * Math.sin(t * 0.017 + k * 2.1);
            double h = 0.5 + k * 0.22 + 0.25 * Math.sin(t * 0.031 + k * 1.3);
            Vec3 at = feet.add(Math.cos(ang) * rad, h, Math.sin(ang) * rad);

            // The light is on while sin > -0.1. The brightness b reaches 1 once sin reaches 0.3.
            float blink = (float) Math.sin(t * 0.075 + k * 1.7);
            boolean on = blink > -0.1f;
            float b = on ? Math.min(1, (blink + 0.1f) * 2.5f) : 0;

            PixelFx.sq(ctx, at, 1 / 32.0, on ? FxGeom.mix(0x6A7A30, 0xF2FF9A, b) : 0x3A4420, 1.0f);
            if (on) {
                // halo LOURD parce qu'elle est allumée, et encore plus la nuit
                PixelFx.glow(ctx, at, 0.16, 0xC8FF5A, Math.min(0.60f, 0.38f * b * (0.5f + dark)));
                PixelFx.glow(ctx, at, 0.06, 0xF8FFC0, 0.5f * b);
            }
        }
    }

    /** Flocon : chute lente, une case, et s'il touche le sol il S'Y POSE. */
    private static void flocons(FxContext ctx, Vec3 feet, float t, float lod) {
        float light = PixelFx.light(feet.add(0, 1.0, 0));
        double gy = PixelFx.groundAt(feet.x, feet.z, feet.y + 0.1);
        int n = lod > 0.75f ? 22 : 11;
        int white = PixelFx.lit(0xFFFFFF, light);
        int blue = PixelFx.lit(0xDDEBFF, light);
        for (int k = 0; k < n; k++) {
            float r1 = rnd(k, 1), r2 = rnd(k, 2), r3 = rnd(k, 3);
            float period = 70 + r3 * 30;
            float ph = ((t + r1 * period) % period) / period;
            // cyc changes once per period, so each fall gets a new landing point seeded by
            // cyc*31+k. Within one fall the point is fixed.
            int cyc = (int) Math.floor((t + r1 * period) / period);
            // point de chute stable sur la lifetime du cycle
            double ang = rnd(cyc * 31L + k, 4) * 6.283;
            double rad = 0.35 + rnd(cyc * 31L + k, 5) * 1.0;
            double x = feet.x + Math.cos(ang) * rad + Math.sin(t * 0.05 + k) * 0.08;
            double z = feet.z + Math.sin(ang) * rad + Math.cos(t * 0.043 + k) * 0.08;
            // Over one cycle y drops 2.7, from feet+2.5 to feet-0.2. Once y is below the ground
            // the flake is drawn flat until ph wraps.
            double y = feet.y + 2.5 - ph * 2.7;
            if (y < gy + 0.02) {
                // POSÉ : le flocon reste à plat sur le sol jusqu'à la fin du cycle
                PixelFx.flat(ctx.translucent, ctx, new Vec3(x, gy + 0.008, z),
                        1 / 32.0, 1 / 32.0, 0, white, 0.9f);
            } else {
                PixelFx.sq(ctx, new Vec3(x, y, z), 1 / 16.0 * (r2 > 0.7f ? 0.75 : 0.5),
                        r2 > 0.4f ? white : blue, 1.0f);
            }
        }
    }

    /** Cendre : flocons gris qui remontent + quelques braises. */
    private static final int[] ASH = {0xE0E0E0, 0xB0B0B0, 0x7A7A7A, 0x5A5A5A};
    private static void cendres(FxContext ctx, Vec3 feet, float t, float lod) {
        float light = PixelFx.light(feet.add(0, 1.0, 0));
        int n = lod > 0.75f ? 18 : 9;
        // cendres grises qui montent
        for (int k = 0; k < n; k++) {
            float r1 = rnd(k, 1), r2 = rnd(k, 2), r3 = rnd(k, 3);
            double x = feet.x + Math.sin(t * (0.006 + r1 * 0.006) + k * 1.7) * (0.6 + r2 * 0.9);
            double z = feet.z + Math.cos(t * (0.005 + r2 * 0.006) + k * 2.3) * (0.6 + r3 * 0.9);
            double y = feet.y + 0.2 + ((t * (0.004 + r3 * 0.004) + r1) % 1.0) * 2.3
                    + Math.sin(t * 0.04 + k) * 0.1;
            PixelFx.sq(ctx, new Vec3(x, y, z), 1 / 16.0 * (r3 > 0.7f ? 0.75 : 0.5),
                    PixelFx.lit(ASH[k % 4], light), 1.0f);
        }
        // braises : peu, chaudes, qui refroidissent en montant
        for (int k = 0; k < 4; k++) {
            float ph = (float) ((t * 0.02 + k * 0.25) % 1.0);
            double x = feet.x + Math.sin(k * 2.4 + t * 0.01) * 0.35;
            double z = feet.z + Math.cos(k * 2.4 + t * 0.01) * 0.35;
            Vec3 at = new Vec3(x + Math.sin(t * 0.2 + k) * 0.05 * ph, feet.y + 0.1 + ph * 1.4, z);
            int c = ph < 0.4f ? 0xFFD34A : ph < 0.75f ? 0xFF8A1A : 0xA03010;
            // The alpha 1-ph² fades slowly at first, then fast near the top.
            PixelFx.sq(ctx, at, 1 / 32.0, c, 1.0f - ph * ph);
            PixelFx.glow(ctx, at, 0.07, 0xFF8A1A, 0.3f * (1.0f - ph));
        }
    }

    /** Bulle : monte en oscillant, et ÉCLATE en fin de cycle. */
    private static final String[] BUBBLE = {
        ".11.",
        "1221",
        "1..1",
        ".11.",
    };
    private static final String[] POP = {
        "1..1",
        "....",
        "....",
        "1..1",
    };
    private static void bulles(FxContext ctx, Vec3 feet, float t, float lod) {
        float light = PixelFx.light(feet.add(0, 1.0, 0));
        int rim = PixelFx.lit(0xCFEFFF, light);
        int hi = PixelFx.lit(0xFFFFFF, light);
        int n = lod > 0.75f ? 11 : 6;
        for (int k = 0; k < n; k++) {
            float r1 = rnd(k, 1), r2 = rnd(k, 2), r3 = rnd(k, 3);
            float period = 45 + r3 * 25;
            float ph = ((t + r1 * period) % period) / period;
            int cyc = (int) Math.floor((t + r1 * period) / period);
            double ang = rnd(cyc * 17L + k, 4) * 6.283;
            double rad = 0.45 + rnd(cyc * 17L + k, 5) * 0.5;
            Vec3 at = feet.add(Math.cos(ang) * rad + Math.sin(t * 0.3 + k) * 0.04,
                    0.1 + ph * 2.3, Math.sin(ang) * rad);
            double cell = 1 / 16.0 * (r2 > 0.6f ? 0.6 : 0.45);
            // The last 7% of the cycle shows the burst. The alpha fades linearly to 0, e.g.
            // ph=0.965 gives 0.5.
            if (ph < 0.93f) {
                PixelFx.sprite(ctx, at, BUBBLE, new int[]{ 0, rim, hi }, cell, 1.0f);
            } else {
                // l'éclat : quatre gouttes aux coins, qui s'effacent en un flash
                PixelFx.sprite(ctx, at, POP, new int[]{ 0, hi }, cell * 1.3,
                        1.0f - (ph - 0.93f) / 0.07f);
            }
        }
    }

    /** Propagation sculk : vague qui s'étale au sol sur une distance FINIE, puis silence. */
    private static void sculk(FxContext ctx, Vec3 feet, float t) {
        // The ring sits 0.012 above the found ground so it is not hidden by the block surface.
        double gy = PixelFx.groundAt(feet.x, feet.z, feet.y + 0.1) + 0.012;
        // For t%40 in 0..22, ph runs from 0 to 1 and the ring grows from radius 0.25 to 1.75.
        // Ticks 22..40 draw no ring.
        float ph = (t % 40) / 22f;            // 22 ticks d'onde, 18 de repos
        if (ph < 1.0f) {
            double r = 0.25 + ph * 1.5;       // la bordure, à la case près
            double cell = 1 / 8.0;
            // This gives one square per cell of circumference, e.g. r=1 gives 6.283/0.125 = 50
            // squares.
            int steps = (int) (r * 6.283 / cell);
            for (int i = 0; i < steps; i++) {
                double a = i * 6.283 / steps;
                double x = snap(feet.x + Math.cos(a) * r, cell);
                double z = snap(feet.z + Math.sin(a) * r, cell);
                PixelFx.flat(ctx.additive, ctx, new Vec3(x, gy, z), cell * 0.45, cell * 0.45, 0,
                        0x29DFEB, 0.9f * (1.0f - ph));
                // la frange intérieure, plus sombre, un peu plus bas (gy - 0.002)
                // pour ne pas se battre en profondeur avec l'anneau extérieur
                double xi = snap(feet.x + Math.cos(a) * (r - 0.2), cell);
                double zi = snap(feet.z + Math.sin(a) * (r - 0.2), cell);
                PixelFx.flat(ctx.additive, ctx, new Vec3(xi, gy - 0.002, zi), cell * 0.4, cell * 0.4, 0,
                        0x0F6A70, 0.6f * (1.0f - ph));
            }
        }
        // et des éclats qui montent autour de vous
        for (int k = 0; k < 6; k++) {
            float q = (float) ((t * 0.012 + k / 6.0) % 1.0);
            double a = k * 1.05 + t * 0.01;
            Vec3 at = new Vec3(feet.x + Math.cos(a) * (0.5 + 0.3 * Math.sin(k)),
                    gy + q * 1.8, feet.z + Math.sin(a) * (0.5 + 0.3 * Math.sin(k)));
            PixelFx.sq(ctx, at, 1 / 32.0, q < 0.5f ? 0x7FF6FF : 0x29DFEB, 1.0f - q);
            PixelFx.glow(ctx, at, 0.08, 0x29DFEB, 0.3f * (1.0f - q));
        }
    }

    private static double snap(double v, double cell) {
        // Values snap to the centre of their cell, e.g. 0.3 with cell 0.125 gives 0.3125. The
        // floor keeps negative coordinates on the same grid.
        return Math.floor(v / cell) * cell + cell / 2;
    }

    /** Enchantement : RUNES qui convergent vers la poitrine du joueur. */
    private static final String[][] GLYPHS = {   // 8 runes en pixels
        {"1.1", "111", "..1"},
        {"11",  "1.",  "11"},
        {"1..", "111", "1.1"},
        {".1",  "11",  ".1"},
        {"111", ".1.", "1.."},
        {"1.1", ".1.", "1.1"},
        {"11.", "1.1", "11."},
        {"1",   "1",   "1"},
    };

    private static void enchant(FxContext ctx, Vec3 feet, float t, float lod) {
        Vec3 chest = feet.add(0, 1.15, 0);
        int life = 34;
        int n = lod > 0.75f ? 18 : 9;
        for (int k = 0; k < n; k++) {
            // vies décalées : une rune s'éteint pendant qu'une autre apparaît
            int period = life + 6;
            float t0 = rnd(k, 1) * period;
            float age = (t + t0) % period;
            // An age in (34, 40) draws nothing, which leaves a 6-tick gap per rune. At age exactly
            // 34, f=1 and the alpha is 0.
            if (age > life) continue;          // l'intervalle MORT — c'est lui qui fait le battement
            int cyc = (int) Math.floor((t + t0) / period);
            float f = age / life;
            double a = rnd(cyc * 13L + k, 2) * 6.283;
            double r = 1.2 + rnd(cyc * 13L + k, 3) * 0.6;
            Vec3 start = chest.add(Math.cos(a) * r, (rnd(cyc * 13L + k, 4) - 0.2) * 1.2, Math.sin(a) * r);
            // ease f² vers la poitrine
            Vec3 at = start.add(chest.subtract(start).scale(f * f))
                    .add(0, Math.sin(f * Math.PI) * 0.35, 0);   // petit arc en chemin
            int col = FxGeom.mix(0xFFFFFF, 0xB8A8F0, rnd(k, 5));
            // The alpha holds at 1, then fades over the last 15% of life, e.g. f=0.925 gives 0.5.
            float al = f < 0.85f ? 1.0f : (1.0f - f) / 0.15f;
            PixelFx.glow(ctx, at, 0.10, 0xB8A8F0, 0.25f * al);          // la rune ÉCLAIRE
            // floorMod keeps the glyph index in 0..7 even when k + cyc is negative.
            PixelFx.sprite(ctx, at, GLYPHS[Math.floorMod(k + cyc, GLYPHS.length)],
                    new int[]{ 0, col }, 3 / 64.0, al);
        }
    }

    /** Notes : un flux régulier. Une note par beat, petite croche, au-dessus de la tête. */
    private static final String[] NOTE = {
        "...11.",
        "...1.1",
        "...1..",
        "...1..",
        ".111..",
        "1111..",
        ".11...",
    };

    private static void notes(FxContext ctx, Player p, Vec3 feet, float t) {
        Vec3 head = feet.add(0, 2.05, 0);
        // direction du corps, interpolée
        Vec3 f = forward(p);
        Vec3 right = new Vec3(-f.z, 0, f.x);
        int spawnEvery = 10;                    // un beat à 120bpm
        int life = 34;
        int newest = (int) Math.floor(t / spawnEvery);
        // The life is 34 and a note spawns every 10 ticks, so at most four beats (ages 0..34) can
        // be alive. Older k values would always be skipped.
        for (int k = newest; k > newest - 4; k--) {   // 4 notes en vol max
            float age = t - k * spawnEvery;
            if (age < 0 || age > life) continue;
            float u = age / life;
            double side = (rnd(k, 1) - 0.5) * 0.9;
            Vec3 at = head.add(right.scale(side + Math.sin(age * 0.18 + k) * 0.06))
                    .add(0, age * 0.02, 0); // monte — note musicale, pas fumée
            // The hue moves 5/24 per beat and repeats after 24 beats.
            int col = Cosmetics.hsv((Math.floorMod(k * 5, 24)) / 24.0f, 0.85f, 1.0f);
            // The alpha holds at 1 for the first 75% of life, then falls linearly to 0.
            PixelFx.sprite(ctx, at, NOTE, new int[]{ 0, col }, 0.034375, u < 0.75f ? 1.0f : 1.0f - (u - 0.75f) / 0.25f);
        }
    }

    /** Vapeur : deux CHEMINÉES à l'épaule + bouffées de vapeur aux rayons arrondis au pixel. */
    private static void vapeur(FxContext ctx, Player p, Vec3 feet, float t) {
        Vec3 fwd = forward(p);
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        Vec3 back = fwd.scale(-1);
        Vec3 up = new Vec3(0, 1, 0);
        float light = PixelFx.light(feet.add(0, 1.4, 0));

        // hauteur des épaules (plus bas accroupi) + léger recul
        Vec3 base = feet.add(0, p.isCrouching() ? 1.25 : 1.52, 0).add(back.scale(0.2));
        Vec3[] vents = { base.add(right.scale(0.2)), base.add(right.scale(-0.2)) };
        for (Vec3 v : vents) {
            PixelFx.box(ctx, v.subtract(0, 0.06, 0), right, up, back, 0.05, 0.09, 0.05,
                    0xC9A227, light); // la cheminée
            PixelFx.box(ctx, v.add(0, 0.05, 0), right, up, back, 0.065, 0.02, 0.065,
                    0x8A6A1A, light); // son rebord — c'est lui qui fait CHEMINÉE
        }

        int cycle = p.isSprinting() ? 18 : 36;  // le bouillon s'emballe au sprint
        int life = 38;
        int first = (int) Math.floor(t / cycle);
        // The loop looks back three cycles. While sprinting (cycle 18), a puff from two cycles
        // back is at least 36 ticks old, so it can still be inside the 38-tick life.
        for (int c = first; c > first - 3; c--) {
            for (int k = 0; k < 3; k++) {
                float age = t - (c * cycle + k * 4);
                if (age < 0 || age > life) continue;
                float f = age / life;
                // (c + k) & 1 alternates between the two vents and still yields 0 or 1 when c is
                // negative.
                Vec3 v = vents[(c + k) & 1];
                Vec3 at = v.add(0, 0.10 + age * 0.030, 0).add(back.scale(age * 0.012))
                        .add(right.scale(Math.sin(age * 0.2 + k) * 0.03));
                // bouffée QUANTIFIÉE : son rayon est arrondi au pixel, elle grossit par paliers
                double hs = Math.ceil((0.04 + 0.20 * Math.pow(f, 0.7)) / (1 / 32.0)) * (1 / 16.0) * 0.5;
                int col = PixelFx.lit(FxGeom.mix(0xF4F4F4, 0xBEBEBE, f), light);
                // The alpha goes from 0.85 at birth to 0 at the end of life.
                float a = (float) (0.85 * Math.pow(1.0f - f, 1.3));
                PixelFx.sq(ctx, at, hs, col, a);
                PixelFx.sq(ctx, at.add(right.scale(hs * 0.8)).add(0, -hs * 0.3, 0), hs * 0.6, col, a * 0.9f);
                PixelFx.sq(ctx, at.add(right.scale(-hs * 0.7)).add(0, hs * 0.35, 0), hs * 0.55, col, a * 0.9f);
            }
        }
    }

    // ----------------------------------------------------------------------
    // Fil de redstone : suite de points, chaque segment tracé en bande
    // alignée sur la grille 1/16 et collée au sol. La puissance baisse avec
    // l'âge du point ; les segments trop en pente ou sans sol sont sautés.
    // ----------------------------------------------------------------------
    static void redstone(FxContext ctx, Vec3[] pts, float[] ages, int n, float maxAge, float yOff) {
        // Fewer than two points form no segment.
        if (n < 2) return;
        for (int i = 0; i < n - 1; i++) {
            // The power drops from 15 at age 0, to 7 at maxAge/2, and to 0 from about 15/16 of
            // maxAge onward. It never goes below 0.
            int power = Math.max(0, 15 - (int) (ages[i] / maxAge * 16));
            int col = wire(power);
            Vec3 a = snap(pts[i]), b = snap(pts[i + 1]);
            double ga = PixelFx.groundNear(a.x, a.z, pts[i].y - yOff);
            double gb = PixelFx.groundNear(b.x, b.z, pts[i + 1].y - yOff);
            // A segment is skipped when an end has no ground (NaN) or the step is over 1.05
            // blocks. The loop continues, so the rest of the wire still draws.
            if (Double.isNaN(ga) || Double.isNaN(gb) || Math.abs(ga - gb) > 1.05) continue;
            double ya = ga + 0.01, yb = gb + 0.01;
            Vec3 a2 = new Vec3(a.x, ya, a.z), b2 = new Vec3(b.x, yb, b.z);
            Vec3 d = b2.subtract(a2);
            // This skips segments that collapse after snapping, since normalize() on a zero-length
            // direction has no meaningful result.
            if (d.lengthSqr() < 1.0e-6) continue;
            // This is the horizontal perpendicular to the segment, so the strip lies flat on the
            // ground.
            Vec3 s = new Vec3(-d.z, 0, d.x).normalize().scale(1 / 16.0 * 0.9); // demi-largeur 0.9/16
            FxGeom.quad(ctx.translucent, ctx.matrix, a2.subtract(s), a2.add(s), b2.add(s), b2.subtract(s), col, 1.0f);
            // The halo alpha goes from 0.03 at power 12 to 0.12 at power 15.
            if (power >= 12) {   // halo à partir de la puissance 12
                Vec3 g = s.scale(2.2);
                FxGeom.quad(ctx.additive, ctx.matrix, a2.subtract(g), a2.add(g), b2.add(g), b2.subtract(g),
                        0xFF2000, 0.12f * (power - 11) / 4.0f);
            }
        }
    }

    /** Aimante un point sur la grille 1/16 horizontale (Y conservé). */
    private static Vec3 snap(Vec3 v) {
        double g = 1 / 16.0;
        // Math.round snaps to grid lines, unlike snap(double, double), which snaps to cell
        // centres.
        return new Vec3(Math.round(v.x / g) * g, v.y, Math.round(v.z / g) * g);
    }

    /** Couleur RGB du fil selon sa puissance (0..15). */
    static int wire(int power) {
        float f = power / 15f;
        // Power 0 gets red 0.3, power 1 jumps to about 0.44, and power 15 reaches 1.0. Green stays
        // at 0 until f² exceeds 0.5/0.7, which is from power 13 up.
        float r = f * 0.6f + (f > 0 ? 0.4f : 0.3f);
        float g = Mth.clamp(f * f * 0.7f - 0.5f, 0.0f, 1.0f);
        float b = Mth.clamp(f * f * 0.6f - 0.7f, 0.0f, 1.0f);
        // This packs the channels as 0xRRGGBB with no alpha byte.
        return (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (b * 255);
    }
}
