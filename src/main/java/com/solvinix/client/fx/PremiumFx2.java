/*
 * Draws the premium cosmetic effects: trail, ground and body styles chosen by string key through
 * trail, ground and body, plus one-shot bursts (the metamorphosis burst, a butterfly swarm, green
 * confetti, gold coins, a glass ripple) written as FxEffect subclasses. Every routine takes an
 * FxContext and emits geometry through FxGeom, animating from ctx.time and ctx.partial and facing
 * billboards with the camera vectors. Trail details draw randomness from the rnd hash keyed by
 * point ids, so a point looks the same on every frame; Swarm, GreenConfetti and GoldCoins draw
 * theirs from rng once, in their constructors. The lod value thins counts and segments above or
 * below 0.75 and drops small extras at or below 0.4.
 */
package com.solvinix.client.fx;

import com.solvinix.config.RanksClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Effets premium : trainees, sols, corps, metamorphose et effets ponctuels. */
public final class PremiumFx2 {

    /**
     * Only static members, so the class is never instantiated.
     */
    private PremiumFx2() {}

    /** Ticks du clignotement du creeper : debut du clignotement et explosion. */
    public static final int CREEPER_FUSE = 10;
    /**
     * creeperFlash uses the literals 10 and 52 as its window bounds, the same values as these two
     * constants.
     */
    public static final int CREEPER_BOOM = 52;

    /**
     * Shared world up axis, used as the second in-plane axis for vertical rings and to lift
     * butterfly wings.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // Spectre partage par le prisme.
    private static final int[] SPECTRUM = {0xFF4D4D, 0xFFA040, 0xFFF060, 0x60FF80, 0x50A0FF, 0xB070FF}; // rouge → violet

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** 1→0 lisse (smoothstep) selon l'age. */
    private static float fade(float age, float maxAge) {
        // With maxAge 20: age 0 gives f 1 and returns 1, age 10 gives f 0.5 and returns 0.5, age
        // 15 gives f 0.25 and returns 0.15625; ages at or past maxAge clamp to 0.
        float f = 1f - age / maxAge;
        if (f <= 0f) return 0f;
        if (f >= 1f) return 1f;
        return f * f * (3f - 2f * f);
    }

    /** Hash deterministe par id+salt → [0,1). Aucun Random. */
    private static float rnd(long id, int salt) {
        // Multiplies id and salt by large odd constants and mixes the bits with xor-shifts, so
        // nearby ids such as 6 and 7 yield unrelated values while the same pair always gives the
        // same result on every frame.
        long h = id * -7046029254386353131L + salt * -4658895280553007687L;
        h ^= h >>> 31;
        h *= -7723592293110705685L;
        h ^= h >>> 29;
        // Keeps the low 24 bits and divides by 2^24, so the result lies in [0,1) and never reaches
        // 1; callers rely on this when they do (int) (r * 3) or r * 5.99 to get an index.
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    /** Etoile : sprite (0..3 en X) de la planche d'etoiles. */
    private static void star(FxContext ctx, Vec3 at, int sprite, double hs, float rot, int rgb, float alpha) {
        // Near-invisible stars are skipped, so callers can pass faded alphas without checking
        // them.
        if (alpha <= 0.01f) return;
        // The star sheet is four sprites side by side in U: sprite 2 maps to u 0.5 to 0.75.
        float u0 = sprite * 0.25f;
        FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp, at, hs, rot, rgb, alpha, u0, u0 + 0.25f);
    }

    /** Ruban a plat dans le plan XZ, couleurs explicites. */
    private static void flatBar(FxContext ctx, Vec3 a, Vec3 b, double hw, int rgb, float alphaA, float alphaB) {
        // Only the horizontal run counts toward the length, while each endpoint keeps its own
        // height.
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        double l = Math.sqrt(dx * dx + dz * dz);
        // A segment with no horizontal run, vertical or zero-length, has no defined side direction
        // and draws nothing.
        if (l < 1e-6) return;
        // Side offset perpendicular to the segment in XZ, of length hw: from a=(0,0,0) to
        // b=(2,0,0), l is 2 and s is (0,0,hw), so the bar is 2*hw wide.
        Vec3 s = new Vec3(-dz / l * hw, 0, dx / l * hw);
        FxGeom.quad(ctx.additive, ctx.matrix, a.add(s), a.subtract(s), b.subtract(s), b.add(s), rgb, alphaA, alphaB);
    }

    /** Anneau (cercle) dans un plan quelconque designe par ses axes {@code e1}/{@code e2} orthonormaux. */
    private static void planeRing(FxContext ctx, Vec3 c, Vec3 e1, Vec3 e2, double r, double w,
                                  int rgb, float alpha, int nSeg) {
        // e1 and e2 must be unit and perpendicular, or the ring turns into an ellipse; the band
        // covers radii r-w to r+w, so w is a half-width.
        Vec3 pIn = null, pOut = null;
        // nSeg+1 samples, because the last angle equals the first and closes the ring; the first
        // sample only seeds pIn and pOut, so exactly nSeg quads are drawn.
        for (int i = 0; i <= nSeg; i++) {
            double a = 2 * Math.PI * i / nSeg;
            double ca = Math.cos(a), sa = Math.sin(a);
            Vec3 d = e1.scale(ca).add(e2.scale(sa));
            Vec3 in = c.add(d.scale(r - w));
            Vec3 out = c.add(d.scale(r + w));
            // Each quad joins the previous inner and outer points to the current ones.
            if (pIn != null) FxGeom.quad(ctx.additive, ctx.matrix, pIn, pOut, out, in, rgb, alpha);
            pIn = in;
            pOut = out;
        }
    }

    private static void sound(Vec3 at, SoundEvent s, float vol, float pitch) {
        // No sound when sounds are turned off in the client config or while ClientFx reports
        // capturing.
        if (!RanksClientConfig.sounds() || ClientFx.capturing()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || s == null) return;
        // The requested volume is scaled by the configured sound volume: 0.9 with a setting of 0.5
        // plays at 0.45, and results at or below 0.001 are not played.
        float v = vol * RanksClientConfig.soundVolume();
        if (v > 0.001f) {
            mc.level.playLocalSound(at.x, at.y, at.z, s, SoundSource.PLAYERS, v, pitch, false);
        }
    }

    // ── Papillons ────────────────────────────────────────────────────────────

    /** Un papillon low-poly ; {@code flap} dans [-1,1] donne l'angle de battement des ailes. */
    static void butterfly(FxContext ctx, Vec3 c, double h, float flap, double size, int wing, int edge, float alpha) {
        // The heading h is in radians in the XZ plane; f is the flight direction and s the wing
        // span direction when wings are level.
        if (alpha <= 0.02f) return;
        Vec3 f = new Vec3(Math.cos(h), 0, Math.sin(h));        // axe de vol
        Vec3 s = new Vec3(-Math.sin(h), 0, Math.cos(h));       // envergure de repos
        // flap -1 gives -0.7 rad (wings below the horizontal) and flap 1 gives 1.2 rad, so a
        // sine-driven flap sweeps the wings through about 110 degrees.
        double phi = 0.25 + 0.95 * flap;                       // angle des ailes au-dessus de l'horizontale
        double cp = Math.cos(phi), sp = Math.sin(phi);
        // side takes only -1 and 1, mirroring the same front and rear wing quads on both sides of
        // the body.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 w = s.scale(side * cp).add(UP.scale(sp));     // direction de l'aile
            Vec3 front = c.add(f.scale(0.22 * size));
            Vec3 back = c.subtract(f.scale(0.30 * size));
            // aile avant (centre → bord d'attaque)
            FxGeom.quad2(ctx.additive, ctx.matrix, front, c,
                    c.add(w.scale(0.95 * size)).subtract(f.scale(0.10 * size)),
                    c.add(w.scale(size)).add(f.scale(0.35 * size)), wing, alpha * 0.95f, edge, alpha * 0.7f);
            // aile arriere (centre → angle)
            FxGeom.quad2(ctx.additive, ctx.matrix, c, back,
                    c.add(w.scale(0.45 * size)).subtract(f.scale(0.62 * size)),
                    c.add(w.scale(0.7 * size)).subtract(f.scale(0.22 * size)), wing, alpha * 0.85f, edge, alpha * 0.6f);
        }
        // corps
        FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, c.subtract(f.scale(0.32 * size)),
                c.add(f.scale(0.24 * size)), 0.012 + 0.04 * size, FxGeom.lighten(wing, 0.6f), alpha, alpha);
        // halo
        star(ctx, c, 2, size * 1.3, 0f, wing, alpha * 0.22f);
    }

    // ── Trails ───────────────────────────────────────────────────────────────

    public static float trailAge(String style) {
        // These keys are the same three that trail dispatches on; any other style gets 22. A null
        // style throws NullPointerException from the string switch.
        return switch (style) {
            case "prem_boreal" -> 34f;
            case "prem_papillons" -> 46f;
            case "prem_prisme" -> 30f;
            default -> 22f;
        };
    }

    public static void trail(FxContext ctx, String style, Vec3[] pts, float[] ages, long[] ids,
                             int n, float maxAge, FxPalette pal, float lod) {
        // pts, ages and ids are parallel arrays read for indices below n; unknown styles draw
        // nothing.
        switch (style) {
            case "prem_boreal" -> boreal(ctx, pts, ages, ids, n, maxAge, pal, lod);
            case "prem_papillons" -> papillons(ctx, pts, ages, ids, n, maxAge, pal, lod);
            case "prem_prisme" -> prisme(ctx, pts, ages, ids, n, maxAge, pal, lod);
            default -> { }
        }
    }

    /** Trail 1 — voile boreal en nappes verticales + lucioles au sommet. */
    private static void boreal(FxContext ctx, Vec3[] pts, float[] ages, long[] ids, int n,
                               float maxAge, FxPalette pal, float lod) {
        // Curtain panels join consecutive samples, so a single point has nothing to draw.
        if (n < 2) return;
        final boolean custom = pal.custom();
        int low = custom ? pal.pick(0, 3, ctx.time) : 0x3DFFB0;
        int mid = custom ? pal.pick(1, 3, ctx.time) : 0x38D8FF;
        int top = custom ? pal.pick(2, 3, ctx.time) : 0xB070FF;
        // At lower detail every other point is sampled, halving the panels; the last point is then
        // skipped when n-1 is odd.
        final int step = lod > 0.75f ? 1 : 2;
        Vec3 pb = null, pm = null, pt = null;
        float pa = 0f;
        for (int i = 0; i < n; i += step) {
            // Fades out with age and also fades in: (age+0.5)/5 gives 0.1 at age 0 and reaches 1
            // at age 4.5.
            float f = fade(ages[i], maxAge) * Math.min(1f, (ages[i] + 0.5f) / 5f);
            // replis : l'intensite ondule lentement, propre a chaque point
            float fold = 0.6f + 0.4f * (float) Math.sin(ids[i] * 0.9 + ctx.time * 0.11);
            // The curtain grows from 1.25/6 of full height at age 0 to full height by age 5, then
            // breathes between 85 and 100 percent.
            double hgt = 1.25 * Math.min(1.0, (ages[i] + 1.0) / 6.0)
                    * (0.85 + 0.15 * Math.sin(ctx.time * 0.07 + ids[i] * 0.35));
            double wob = 0.10 * Math.sin(ctx.time * 0.06 + ids[i] * 0.4);
            // Each sample is a vertical column: base 0.6 below the point, a mid point at 42
            // percent of the height and a top that wobbles sideways.
            Vec3 b = pts[i].add(0, -0.60, 0);
            Vec3 m = b.add(wob * 0.4, hgt * 0.42, 0);
            Vec3 t = b.add(wob, hgt, wob * 0.5);
            final float a = f * fold;
            // A panel is drawn from the previous column to this one only if either end is still
            // visible.
            if (pb != null && (a > 0.01f || pa > 0.01f)) {
                // The dimmer end sets the panel alpha, so a fading column never brightens its
                // neighbour's panel.
                float aa = Math.min(a, pa);
                FxGeom.quad2(ctx.additive, ctx.matrix, pb, b, m, pm, low, aa * 0.62f, mid, aa * 0.38f);
                FxGeom.quad2(ctx.additive, ctx.matrix, pm, m, t, pt, mid, aa * 0.38f, top, 0f);
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, pb, b, 0.022, FxGeom.lighten(low, 0.4f), aa * 0.75f, aa * 0.75f);
            }
            // lucioles scintillant en haut de la nappe
            if (lod > 0.4f && (ids[i] % 7L == 0L)) {
                // Only points whose id is a multiple of 7 carry a firefly, and only above lod 0.4,
                // so the fireflies stay attached to the same points as they age.
                star(ctx, t, 0, 0.05, ctx.time * 0.03f, FxGeom.lighten(top, 0.5f), a * 0.7f);
            }
            pb = b;
            pm = m;
            pt = t;
            pa = a;
        }
    }

    /** Trail 2 — papillons planants, un tous les quelques points de l'historique. */
    private static void papillons(FxContext ctx, Vec3[] pts, float[] ages, long[] ids, int n,
                                  float maxAge, FxPalette pal, float lod) {
        // Only every 4th id (every 7th at lower detail) spawns a butterfly; because it is keyed on
        // id, each butterfly stays with its point for the point's whole life.
        int every = lod > 0.75f ? 4 : 7;
        final boolean custom = pal.custom();
        for (int i = 1; i < n; i++) {
            // The loop starts at 1, so the point at index 0 never carries a butterfly.
            if (ids[i] % every != 0L) continue;
            float age = ages[i];
            // Fade-in over the first 3 age units: at age 0 f is 0 and the point is skipped.
            float f = fade(age, maxAge) * Math.min(1f, age / 3f);
            if (f <= 0.02f) continue;
            float r1 = rnd(ids[i], 1);
            float r2 = rnd(ids[i], 2);
            float r3 = rnd(ids[i], 3);
            double dir = r1 * Math.PI * 2;
            // Le papillon s'ecarte du point emis par un zigzag doux + derive lente
            double flut = 0.06 * Math.sin(ctx.time * 0.21 + r2 * 9.0);
            // The butterfly drifts 0.012 per age unit along dir and rises 0.022 per unit from 0.25
            // below the point: at age 20 it is 0.24 out and 0.19 above the point, plus the flutter
            // terms.
            Vec3 at = pts[i].add(Math.cos(dir) * 0.012 * age + flut,
                    -0.25 + 0.022 * age + 0.05 * Math.sin(ctx.time * 0.16 + r3 * 7),
                    Math.sin(dir) * 0.012 * age);
            // deux teintes selon r2
            int wing = custom ? pal.pick((int) (r2 * 3), 3, ctx.time) : (r2 < 0.5f ? 0xB07CFF : 0x7FD0FF);
            int edge = custom ? FxGeom.lighten(wing, 0.5f) : (r2 < 0.5f ? 0xFF8AD8 : 0xD8F4FF);
            float flap = (float) Math.sin(ctx.time * 0.9 + r3 * 12.0); // cycle de coups d'ailes
            butterfly(ctx, at, dir + 0.3 * Math.sin(ctx.time * 0.05 + r1 * 5), flap,
                    0.24 + 0.08 * r3, wing, edge, f);
        }
    }

    /** Trail 3 — rubans prismatiques en bandes + eclats triangulaires tournoyants. */
    private static void prisme(FxContext ctx, Vec3[] pts, float[] ages, long[] ids, int n,
                               float maxAge, FxPalette pal, float lod) {
        // Ribbons join pairs of points, so fewer than two points draw nothing, including the
        // shards below.
        if (n < 2) return;
        final boolean custom = pal.custom();
        int bands = lod > 0.75f ? 6 : 3;
        int step = lod > 0.75f ? 1 : 2;
        // j is the previous sampled point, so each ribbon spans one sampling step.
        for (int i = step; i < n; i += step) {
            int j = i - step;
            float f0 = fade(ages[j], maxAge);
            float f1 = fade(ages[i], maxAge);
            // u0 and u1 ramp from 0 to 1 over the first 10 age units and then hold; they drive
            // both the white-to-colour switch and the band spread.
            double u0 = Math.min(1.0, ages[j] / 10.0);
            double u1 = Math.min(1.0, ages[i] / 10.0);
            // Tube blanc en jeune, puis epanouissement en bandes de couleur
            if (u1 < 0.15) {
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, pts[j], pts[i],
                        0.026, 0xFFFFFF, f0 * 0.9f, f1 * 0.9f);
            } else for (int b = 0; b < bands; b++) {
                // With 6 bands k runs 0 to 5; with 3 bands k takes 1, 3 and 5, so the thinned fan
                // still spans most of the spectrum.
                int k = bands == 6 ? b : b * 2 + 1;
                int col = custom ? pal.at(k / 5f, ctx.time) : SPECTRUM[k];
                // k 0 gives -0.125 and k 5 gives +0.125; the offset is scaled by u0 and u1, so the
                // bands open out from a single line as the points age.
                double o = (k - 2.5) * 0.05;     // decalage vertical de la bande
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, pts[j].add(0, o * u0, 0), pts[i].add(0, o * u1, 0),
                        0.024, col, f0 * 0.75f, f1 * 0.75f);
            }
        }
        // Eclats triangulaires qui tournent lentement et descendent doucement
        int every = lod > 0.75f ? 4 : 7;
        // Shards use the same id-modulo selection as the butterflies, so each shard stays tied to
        // one point.
        for (int i = 1; i < n; i++) {
            if (ids[i] % every != 0L) continue;
            float f = fade(ages[i], maxAge);
            if (f <= 0.02f) continue;
            float r1 = rnd(ids[i], 1);
            float r2 = rnd(ids[i], 2);
            float r3 = rnd(ids[i], 3);
            // Jittered up to 0.3 sideways and 0.25 vertically around the point, sinking 0.004 per
            // age unit.
            Vec3 c = pts[i].add((r1 - 0.5) * 0.6, (r2 - 0.5) * 0.5 - 0.004 * ages[i], (r3 - 0.5) * 0.6);
            double a = ctx.time * 0.09 + r1 * 6.0;           // rotation lente autour d'un axe propre
            double b = ctx.time * 0.05 + r2 * 6.0;
            // Both axes turn with time on their own phase; ay is made perpendicular to ax through
            // the cross product, then both are normalized so the triangle keeps its size.
            Vec3 ax = new Vec3(Math.cos(a), Math.sin(b) * 0.6, Math.sin(a)).normalize();
            Vec3 ay = ax.cross(new Vec3(Math.sin(b), 0.4, Math.cos(b))).normalize();
            double sz = 0.10 + 0.06 * r3;
            int col = custom ? pal.at(r2, ctx.time) : SPECTRUM[(int) (r2 * 5.99f)];
            // Corners at 0, 120 and 240 degrees around c (cos 120 is -0.5, sin 120 is about 0.87),
            // giving an equilateral triangle.
            Vec3 p0 = c.add(ax.scale(sz));
            Vec3 p1 = c.add(ax.scale(-0.5 * sz)).add(ay.scale(0.87 * sz));
            Vec3 p2 = c.add(ax.scale(-0.5 * sz)).add(ay.scale(-0.87 * sz));
            // The triangle goes through the quad call with its last corner repeated.
            FxGeom.quad(ctx.additive, ctx.matrix, p0, p1, p2, p2, FxGeom.lighten(col, 0.55f), f * 0.9f);
            // scintillement bref quand la phase culmine
            float glint = (float) Math.max(0, Math.sin(ctx.time * 0.23 + r3 * 9.0));
            // The glint shows only while the sine is above 0.7: alpha is f*0.2 at that threshold
            // and f*0.8 at the peak.
            if (glint > 0.7f) star(ctx, c, 0, 0.06 * glint, ctx.time * 0.1f, 0xFFFFFF, f * (glint - 0.6f) * 2f);
        }
    }

    // ── Sol ──────────────────────────────────────────────────────────────────

    public static void ground(FxContext ctx, String style, Vec3 feet, FxPalette pal, float lod) {
        // Unknown ground styles draw nothing.
        switch (style) {
            case "prem_horloge" -> horloge(ctx, feet, pal, lod);
            case "prem_lotus" -> lotus(ctx, feet, pal, lod);
            case "prem_galaxie" -> galaxie(ctx, feet, pal, lod);
            default -> { }
        }
    }

    /** Sol 1 — cadran d'horloge : graduations, aiguilles et rouage central. */
    private static void horloge(FxContext ctx, Vec3 feet, FxPalette pal, float lod) {
        // The dial sits 0.06 above the feet; later layers add a few thousandths more so they do
        // not share one plane.
        Vec3 c = feet.add(0, 0.06, 0);
        final boolean custom = pal.custom();
        int gold = custom ? pal.pick(0, 3, ctx.time) : 0xFFD27A;
        int cream = custom ? FxGeom.lighten(pal.pick(1, 3, ctx.time), 0.5f) : 0xFFF4D6;
        int blue = custom ? pal.pick(2, 3, ctx.time) : 0x8FB8FF;
        final int segs = lod > 0.75f ? 48 : 24;
        double r = 1.0;
        // Backing disc uses half the ring's segment count.
        FxGeom.discFlat(ctx.additive, ctx.matrix, c, r, FxGeom.darken(blue, 0.4f), 0.14f, 0.05f, segs / 2);
        FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r, 0.03, gold, 0.85f, segs);
        FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r * 0.93, 0.012, cream, 0.6f, segs);
        // 12 graduations : celle illuminee avance d'un cran toutes les 20 unites de temps
        int lit = (int) Math.floorMod((long) Math.floor(ctx.time / 20f), 12L);
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6.0;
            boolean quarter = i % 3 == 0;
            // Marks at indices 0, 3, 6 and 9 start nearer the centre (0.72 against 0.80) and are
            // drawn wider.
            Vec3 p0 = c.add(Math.cos(a) * r * (quarter ? 0.72 : 0.80), 0.005, Math.sin(a) * r * (quarter ? 0.72 : 0.80));
            Vec3 p1 = c.add(Math.cos(a) * r * 0.89, 0.005, Math.sin(a) * r * 0.89);
            float al = (i == lit) ? 1f : 0.6f;
            flatBar(ctx, p0, p1, quarter ? 0.03 : 0.016, i == lit ? 0xFFFFFF : gold, al, al);
            if (i == lit) star(ctx, p1.add(0, 0.03, 0), 2, 0.16, 0f, gold, 0.45f);
        }
        // Aiguilles : l'heure tourne douze fois moins vite que la minute
        double mA = -ctx.time * 0.025;
        // The minute angle decreases with time and completes a turn every 2π/0.025, about 251 time
        // units; the hour hand needs twelve times as long.
        double hA = mA / 12.0;
        Vec3 tipM = c.add(Math.cos(mA) * r * 0.78, 0.012, Math.sin(mA) * r * 0.78);
        Vec3 tipH = c.add(Math.cos(hA) * r * 0.50, 0.010, Math.sin(hA) * r * 0.50);
        flatBar(ctx, c.add(0, 0.012, 0), tipM, 0.022, cream, 0.85f, 0.9f);
        flatBar(ctx, c.add(0, 0.010, 0), tipH, 0.038, gold, 0.85f, 0.9f);
        star(ctx, tipM.add(0, 0.02, 0), 0, 0.05, ctx.time * 0.05f, 0xFFFFFF, 0.75f);
        // Rouage central qui tourne
        double cr = r * 0.16;
        double rot = ctx.time * 0.04;
        FxGeom.ringFlat(ctx.additive, ctx.matrix, c.add(0, 0.008, 0), cr, 0.02, blue, 0.7f, 16);
        // Eight teeth 45 degrees apart, each sticking 0.06 out from the gear ring, drawn only
        // above lod 0.4.
        if (lod > 0.4f) for (int i = 0; i < 8; i++) {
            double a = rot + i * Math.PI / 4.0;
            flatBar(ctx, c.add(Math.cos(a) * cr, 0.008, Math.sin(a) * cr),
                    c.add(Math.cos(a) * (cr + 0.06), 0.008, Math.sin(a) * (cr + 0.06)), 0.022, blue, 0.65f, 0.65f);
        }
        // Halo dore + etoile blanche au centre
        star(ctx, c.add(0, 0.04, 0), 2, 0.22, 0f, gold, 0.4f);
        star(ctx, c.add(0, 0.04, 0), 0, 0.07, ctx.time * 0.02f, 0xFFFFFF, 0.9f);
    }

    /** Sol 2 — bassin de lotus : ondes qui s'elargissent, feuilles qui derivent
     * et trois fleurs a deux rangees de petales. */
    private static void lotus(FxContext ctx, Vec3 feet, FxPalette pal, float lod) {
        // Pond disc of radius 1.15 just above the feet; the ripples, leaves and flowers are
        // stacked at small height offsets above it.
        Vec3 c = feet.add(0, 0.05, 0);
        final boolean custom = pal.custom();
        int water = custom ? pal.pick(0, 3, ctx.time) : 0x2CB5A8;
        int petal = custom ? pal.pick(1, 3, ctx.time) : 0xFF8FC8;
        int heart = custom ? FxGeom.lighten(pal.pick(2, 3, ctx.time), 0.5f) : 0xFFE58A;
        final int segs = lod > 0.75f ? 40 : 20;
        FxGeom.discFlat(ctx.additive, ctx.matrix, c, 1.15, water, 0.22f, 0.04f, segs / 2);
        // Anneaux d'eau concentriques qui s'elargissent et se fondent
        for (int i = 0; i < 3; i++) {
            // Each ripple's u cycles 0 to 1 with a period of about 91 time units, the three offset
            // by a third of a cycle; radius grows from 0.2 to 1.2 while alpha falls from 0.8 to 0.
            float u = (float) ((ctx.time * 0.011 + i / 3.0) % 1.0);
            FxGeom.ringFlat(ctx.additive, ctx.matrix, c.add(0, 0.004 * i, 0), 0.20 + u * 1.0, 0.03,
                    FxGeom.lighten(water, 0.6f), (1f - u) * 0.8f, segs);
        }
        // Deux feuilles de nenuphar qui derivent lentement sur le bassin
        for (int i = 0; i < 2; i++) {
            // The two leaves sit 2.6 rad apart on a circle of radius 0.55 and orbit very slowly.
            double a = ctx.time * 0.004 + i * 2.6 + 1.0;
            Vec3 p = c.add(Math.cos(a) * 0.55, 0.012, Math.sin(a) * 0.55);
            FxGeom.discFlat(ctx.additive, ctx.matrix, p, 0.20, 0x3FAF5A, 0.5f, 0.30f, 12);
        }
        // Trois fleurs indépendantes + coeur doré
        final int petals = lod > 0.75f ? 8 : 5;
        for (int i = 0; i < 3; i++) {
            // 2.094 rad is about a third of a turn, so the three flowers are spread evenly on a
            // circle of radius 0.78 and bob slightly.
            double a = ctx.time * 0.006 + i * 2.094;
            Vec3 fc = c.add(Math.cos(a) * 0.78, 0.030 + 0.015 * Math.sin(ctx.time * 0.07 + i * 2),
                    Math.sin(a) * 0.78);
            double spin = ctx.time * 0.010 + i;
            for (int ring = 0; ring < 2; ring++) {            // deux rangees decalees = fleur pleine
                // The inner ring has three fewer petals with at least 4 (8 gives 5, 5 gives 4),
                // and its half-step angle offset sets its petals between the outer ones.
                int np = ring == 0 ? petals : Math.max(4, petals - 3);
                double len = ring == 0 ? 0.24 : 0.16;
                double lift = ring == 0 ? 0.09 : 0.13;
                double wdt = ring == 0 ? 0.080 : 0.055;
                int col = ring == 0 ? petal : FxGeom.lighten(petal, 0.45f);
                for (int k = 0; k < np; k++) {
                    // Petal k of a ring is placed at an even fraction of a full turn, shifted by
                    // the flower's own spin.
                    double pa = spin + (k + ring * 0.5) * 2 * Math.PI / np;
                    Vec3 d = new Vec3(Math.cos(pa), 0, Math.sin(pa));
                    Vec3 s = new Vec3(-Math.sin(pa), 0, Math.cos(pa));
                    Vec3 base = fc.add(0, 0.005 * ring, 0), tip = fc.add(d.scale(len)).add(0, lift, 0);
                    Vec3 midp = fc.add(d.scale(len * 0.45)).add(0, lift * 0.35, 0);
                    // Each petal is a diamond: base, two side points at 45 percent of its length
                    // pushed out by wdt, and a lifted tip with a lighter colour.
                    FxGeom.quad2(ctx.additive, ctx.matrix, base, midp.add(s.scale(wdt)), tip,
                            midp.subtract(s.scale(wdt)), col, 0.75f, FxGeom.lighten(col, 0.5f), 0.9f);
                }
            }
            star(ctx, fc.add(0, 0.06, 0), 0, 0.05, ctx.time * 0.04f, heart, 0.9f);
            star(ctx, fc.add(0, 0.04, 0), 2, 0.18, 0f, petal, 0.22f);
        }
    }

    /** Sol 3 — galaxie spirale : disque, deux bras qui tournent, etoiles scintillantes et noyau. */
    private static void galaxie(FxContext ctx, Vec3 feet, FxPalette pal, float lod) {
        // Disc, then two arm ribbons, then the core disc and stars on top, each a few thousandths
        // higher than the previous layer.
        Vec3 c = feet.add(0, 0.06, 0);
        final boolean custom = pal.custom();
        int core = custom ? FxGeom.lighten(pal.pick(0, 3, ctx.time), 0.6f) : 0xFFE6B0;
        int armIn = custom ? pal.pick(1, 3, ctx.time) : 0xFF8AD8;
        int armOut = custom ? pal.pick(2, 3, ctx.time) : 0x7FA8FF;
        // The galaxy's background disc fades to zero alpha at its edge.
        FxGeom.discFlat(ctx.additive, ctx.matrix, c, 1.15, 0x5A3AA0, 0.16f, 0f, lod > 0.75f ? 24 : 12);
        double rot = ctx.time * 0.008;
        final int per = lod > 0.75f ? 26 : 13;
        final int band = lod > 0.75f ? 22 : 11;
        // Ruban large qui compose chaque bras + filet clair par-dessus
        for (int arm = 0; arm < 2; arm++) {
            Vec3 prev = null;
            for (int j = 0; j <= band; j++) {
                float u = (float) j / band;
                // The two arms are half a turn apart; each winds 3.6 rad while its radius goes
                // from 0.1 at u 0 to 1.1 at u 1.
                double th = rot + arm * Math.PI + u * 3.6;
                double rad = 0.10 + u * 1.00;
                Vec3 p = c.add(Math.cos(th) * rad, 0.008, Math.sin(th) * rad);
                if (prev != null) {
                    // Colour goes core to armIn over the first half of the arm and armIn to armOut
                    // over the second; u 0.25 is halfway between core and armIn.
                    int col = u < 0.5f ? FxGeom.mix(core, armIn, u * 2f) : FxGeom.mix(armIn, armOut, (u - 0.5f) * 2f);
                    // The wide band narrows from 0.11 to 0.055 and fades toward the tip, and a
                    // thinner lighter line is laid on top of it.
                    flatBar(ctx, prev, p, 0.11 * (1 - u * 0.5), col, 0.42f * (1 - u * 0.7f), 0.42f * (1 - u * 0.75f));
                    flatBar(ctx, prev.add(0, 0.004, 0), p.add(0, 0.004, 0), 0.035,
                            FxGeom.lighten(col, 0.4f), 0.5f * (1 - u * 0.8f), 0.5f * (1 - u * 0.85f));
                }
                prev = p;
            }
        }
        // Noyau au centre + etoiles semees le long des bras
        FxGeom.discFlat(ctx.additive, ctx.matrix, c.add(0, 0.012, 0), 0.26, core, 0.55f, 0f, 16);
        for (int arm = 0; arm < 2; arm++) for (int j = 0; j < per; j++) {
            // Dividing by per-1 puts the first star at the arm's root and the last exactly at its
            // tip.
            float u = (float) j / (per - 1);
            // A fixed id per arm and index gives every star the same jitter, size and twinkle
            // phase on every frame, so the stars ride the arms; ids stay distinct as long as per
            // is below 1000.
            long id = arm * 1000L + j;
            float r1 = rnd(id, 1), r2 = rnd(id, 2), r3 = rnd(id, 3);
            double th = rot + arm * Math.PI + u * 3.6 + (r1 - 0.5) * 0.22;
            double rad = 0.10 + u * 1.00 + (r2 - 0.5) * 0.08;
            Vec3 p = c.add(Math.cos(th) * rad, 0.015 + 0.03 * r3, Math.sin(th) * rad);
            int col = u < 0.5f ? FxGeom.mix(core, armIn, u * 2f) : FxGeom.mix(armIn, armOut, (u - 0.5f) * 2f);
            // Twinkle factor between 0.1 and 1.0, scaling both star size and alpha.
            float tw = 0.55f + 0.45f * (float) Math.sin(ctx.time * 0.3 + r3 * 11.0);   // scintillement
            double sz = (0.12 - 0.05 * u) * (0.7 + 0.5 * r1);
            star(ctx, p, j % 3 == 0 ? 0 : 1, sz * (0.8 + 0.2 * tw), (float) th, col, (0.95f - 0.45f * u) * tw);
            if (j % 3 == 1) star(ctx, p, 2, 0.30 - 0.10 * u, 0f, col, 0.22f * (1 - u * 0.5f));   // halo pale
        }
        star(ctx, c.add(0, 0.05, 0), 2, 0.50, 0f, core, 0.7f);          // noyau galactique
        star(ctx, c.add(0, 0.06, 0), 0, 0.12, (float) rot * 2f, 0xFFFFFF, 0.9f);
    }

    // ── Corps ────────────────────────────────────────────────────────────────

    public static void body(FxContext ctx, String style, Player player, Vec3 feet, FxPalette pal, float lod) {
        // Unknown body styles draw nothing; only the mandala and cloud styles read the player.
        switch (style) {
            case "prem_anneaux" -> anneaux(ctx, feet, pal, lod);
            case "prem_mandala" -> mandala(ctx, player, feet, pal, lod);
            case "prem_nuage" -> nuage(ctx, player, feet, pal, lod);
            default -> { }
        }
    }

    /** Corps 1 — deux anneaux en orbite inclinee + lune + satellites ; second anneau contre-rotatif. */
    private static void anneaux(FxContext ctx, Vec3 feet, FxPalette pal, float lod) {
        // Centre of the rings, one block above the feet.
        Vec3 c = feet.add(0, 1.0, 0);
        final boolean custom = pal.custom();
        int segs = lod > 0.75f ? 40 : 20;
        for (int k = 0; k < 2; k++) {
            int col = custom ? pal.pick(k, 2, ctx.time) : (k == 0 ? 0xFFC46A : 0x9FD8FF);
            double tilt = Math.toRadians(k == 0 ? 22 : -18);
            // Precession : la ligne des noeuds derive autour du corps
            double phi = (k == 0 ? 1 : -1) * ctx.time * 0.004 + k * 1.3;
            // The ring's node line turns slowly, one ring each way; axis and perp are unit and
            // horizontal.
            Vec3 axis = new Vec3(Math.cos(phi), 0, Math.sin(phi));      // axe horizontal du nœud
            Vec3 perp = new Vec3(-Math.sin(phi), 0, Math.cos(phi));
            // e2 is perp tilted up by the ring's angle, still unit and perpendicular to axis, so
            // planeRing gets a true circle in the tilted plane.
            Vec3 e2 = perp.scale(Math.cos(tilt)).add(UP.scale(Math.sin(tilt)));
            double r = k == 0 ? 0.68 : 0.82;
            // A wide faint band (half-width 0.07, alpha 0.16) followed by a thin bright line on
            // the same circle.
            planeRing(ctx, c, axis, e2, r, 0.07, col, 0.16f, segs);     // glow doux
            planeRing(ctx, c, axis, e2, r, 0.013, FxGeom.lighten(col, 0.5f), 0.7f, segs);   // filet net
            // Lune posee sur l'anneau
            double ma = (k == 0 ? 1.0 : -1.3) * ctx.time * 0.03 + k;
            // The moon lies on the ring at angle ma in the axis/e2 plane; the two moons orbit in
            // opposite directions at speeds 0.03 and 0.039.
            Vec3 moon = c.add(axis.scale(Math.cos(ma) * r)).add(e2.scale(Math.sin(ma) * r));
            star(ctx, moon, 2, 0.16, 0f, col, 0.4f);
            star(ctx, moon, 1, 0.05, 0f, 0xFFFFFF, 0.95f);
            // Satellites (eclats) epars autour des anneaux
            if (lod > 0.4f) for (int i = 0; i < 6; i++) {
                // Six sparks 60 degrees apart, just outside the ring (r + 0.04), turning with the
                // ring's direction.
                double da = i * Math.PI / 3 + ctx.time * 0.012 * (k == 0 ? 1 : -1);
                Vec3 p = c.add(axis.scale(Math.cos(da) * (r + 0.04))).add(e2.scale(Math.sin(da) * (r + 0.04)));
                star(ctx, p, 0, 0.025, 0f, FxGeom.lighten(col, 0.6f), 0.6f);
            }
        }
    }

    /** Corps 2 — mandala vertical dans le dos du joueur, runes en contre-rotation. */
    private static void mandala(FxContext ctx, Player player, Vec3 feet, FxPalette pal, float lod) {
        // Plan du mandala : perpendiculaire a l'orientation du corps, a hauteur de poitrine
        double yaw = Math.toRadians(net.minecraft.util.Mth.lerp(ctx.partial, player.yBodyRotO, player.yBodyRot));
        // Forward direction from the body yaw interpolated by ctx.partial; yaw 0 gives (0,0,1).
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // right is horizontal and perpendicular to fwd, so right and UP span a vertical plane
        // facing the body direction.
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        double h = player.getBbHeight() * 0.7;
        // Centre at 70 percent of the player's height and 0.36 behind along fwd.
        Vec3 c = feet.add(0, h, 0).subtract(fwd.scale(0.36));       // dans le dos
        final boolean custom = pal.custom();
        int gold = custom ? pal.pick(0, 3, ctx.time) : 0xFFD27A;
        int rose = custom ? pal.pick(1, 3, ctx.time) : 0xFF9AC0;
        int violet = custom ? pal.pick(2, 3, ctx.time) : 0xB98CFF;
        // Brightness pulse between 0.7 and 1.0, applied to every layer's alpha.
        float br = 0.85f + 0.15f * (float) Math.sin(ctx.time * 0.08);
        double R = 0.58;
        final int segs = lod > 0.75f ? 40 : 20;
        // Half-width R*0.45 around radius R*0.55 fills the band from 0.1R to R, a faint backing
        // disc with a small hole.
        planeRing(ctx, c, right, UP, R * 0.55, R * 0.45, FxGeom.darken(violet, 0.3f), 0.10f * br, segs / 2);
        // Each further layer is pushed a little more back along fwd (0.006 up to 0.03), which
        // keeps the layers in distinct planes.
        planeRing(ctx, c.subtract(fwd.scale(0.006)), right, UP, R, 0.018, gold, 0.8f * br, segs);
        // Runes exterieures : grandes pointes tournant dans un sens
        final int outer = lod > 0.75f ? 12 : 8;
        // Outer spikes turn with rot; the inner ones below turn the other way at 1.6 times the
        // speed.
        double rot = ctx.time * 0.01;
        for (int i = 0; i < outer; i++) {
            double a = rot + i * 2 * Math.PI / outer;
            Vec3 d = right.scale(Math.cos(a)).add(UP.scale(Math.sin(a)));
            Vec3 s = right.scale(-Math.sin(a)).add(UP.scale(Math.cos(a)));
            Vec3 p0 = c.add(d.scale(R * 0.60)).subtract(fwd.scale(0.012));
            Vec3 tip = c.add(d.scale(R * 0.96)).subtract(fwd.scale(0.012));
            Vec3 m = c.add(d.scale(R * 0.80)).subtract(fwd.scale(0.012));
            FxGeom.quad2(ctx.additive, ctx.matrix, p0, m.add(s.scale(0.075)), tip, m.subtract(s.scale(0.075)),
                    gold, 0.55f * br, FxGeom.lighten(gold, 0.5f), 0.75f * br);
        }
        // Runes internes : pointes plus petites, sens oppose, plus vives
        final int inner = lod > 0.75f ? 8 : 6;
        for (int i = 0; i < inner; i++) {
            // Negative rot reverses the inner spikes' direction of turn.
            double a = -rot * 1.6 + i * 2 * Math.PI / inner;
            Vec3 d = right.scale(Math.cos(a)).add(UP.scale(Math.sin(a)));
            Vec3 s = right.scale(-Math.sin(a)).add(UP.scale(Math.cos(a)));
            Vec3 p0 = c.add(d.scale(R * 0.28)).subtract(fwd.scale(0.018));
            Vec3 tip = c.add(d.scale(R * 0.58)).subtract(fwd.scale(0.018));
            Vec3 m = c.add(d.scale(R * 0.43)).subtract(fwd.scale(0.018));
            FxGeom.quad2(ctx.additive, ctx.matrix, p0, m.add(s.scale(0.060)), tip, m.subtract(s.scale(0.060)),
                    rose, 0.6f * br, FxGeom.lighten(rose, 0.4f), 0.75f * br);
        }
        // Oeil central
        planeRing(ctx, c.subtract(fwd.scale(0.024)), right, UP, R * 0.26, 0.014, violet, 0.8f * br, segs / 2);
        // Halo and central star sit furthest back, 0.03 behind the centre.
        star(ctx, c.subtract(fwd.scale(0.03)), 2, 0.30, 0f, gold, 0.35f * br);
        star(ctx, c.subtract(fwd.scale(0.03)), 0, 0.09, (float) rot * 3f, 0xFFFFFF, 0.9f);
    }

    /** Corps 3 — petit nuage au-dessus de la tête qui fait pleuvoir. */
    private static void nuage(FxContext ctx, Player player, Vec3 feet, FxPalette pal, float lod) {
        // The cloud floats 0.52 above the top of the player's bounding box and bobs by 0.03.
        double head = player.getBbHeight();
        // Each puff is {x, y, z, half-size} relative to the cloud centre.
        Vec3 c = feet.add(0, head + 0.52 + 0.03 * Math.sin(ctx.time * 0.05), 0);
        final boolean custom = pal.custom();
        int cloud = custom ? FxGeom.lighten(pal.pick(0, 2, ctx.time), 0.6f) : 0xF4F6FA;
        int rain = custom ? pal.pick(1, 2, ctx.time) : 0x8FC8FF;
        // Amas de boules lisses (billboards doux étagés) ; la derniere, grise, forme la sous-face
        double[][] puffs = {{0, 0, 0, 0.24}, {-0.2, -0.03, 0.02, 0.17}, {0.2, -0.03, -0.02, 0.18},
                {0.07, 0.07, 0.10, 0.16}, {-0.08, 0.06, -0.10, 0.15}, {0, -0.07, 0, 0.20}};
        // At low detail only the first four puffs are drawn, so the grey underside, the last
        // entry, is left out.
        int np = lod > 0.75f ? puffs.length : 4;
        for (int i = 0; i < np; i++) {
            double[] q = puffs[i];
            // Only the last puff is grey and drawn at alpha 0.5; the rest use the cloud colour at
            // 0.78.
            int col = (i == puffs.length - 1) ? 0xB8C0CC : cloud;               // sous-face grise
            float rot = (float) (i * 1.7 + Math.sin(ctx.time * 0.02 + i) * 0.15);
            // The sheet is split into four U quarters, chosen by i % 4, so neighbouring puffs use
            // different cells.
            FxGeom.billboardTex(ctx.smokeSoft(), ctx.matrix, ctx.camLeft, ctx.camUp,
                    c.add(q[0], q[1], q[2]), q[3], rot, col, i == puffs.length - 1 ? 0.5f : 0.78f,
                    (i % 4) * 0.25f, (i % 4) * 0.25f + 0.25f);
        }
        // Pluie : gouttes qui tombent du nuage
        final int drops = lod > 0.75f ? 7 : 4;
        // Each drop falls 0.42 over one cycle, starting 0.12 below the cloud centre.
        double fall = 0.42;
        for (int i = 0; i < drops; i++) {
            // u cycles 0 to 1 every 1/0.055, about 18 time units, with drops staggered by 0.37 of
            // a cycle.
            float u = (float) ((ctx.time * 0.055 + i * 0.37) % 1.0);
            // Offsets come from rnd on the drop index, so each drop keeps the same column within
            // 0.16 of the centre.
            double ox = (rnd(i, 1) - 0.5) * 0.32, oz = (rnd(i, 2) - 0.5) * 0.32;
            Vec3 top = c.add(ox, -0.12 - u * fall, oz);
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, top, top.add(0, -0.07, 0),
                    0.009, rain, 0.15f, 0.7f * (1f - u * 0.4f));
            // In the last tenth of the fall v goes 0 to 1: the ripple widens from 0.02 to 0.07 and
            // fades out, 0.02 above head height; the drop's lower end is then about 0.09 below
            // head height.
            if (u > 0.9f && lod > 0.4f) {   // ridule d'impact a hauteur de tete qui s'evase
                float v = (u - 0.9f) * 10f;
                FxGeom.ringFlat(ctx.additive, ctx.matrix, feet.add(ox, head + 0.02, oz), 0.02 + 0.05 * v,
                        0.008, rain, (1f - v) * 0.6f, 10);
            }
        }
    }

    // ── Metamorphose ─────────────────────────────────────────────────────────

    public static void metamorphose(FxPalette pal, Vec3 ground, Vec3 body, float k, float t) {
        // One timestamp seeds the four effects, each offset by a distinct amount.
        long s = System.nanoTime();
        final boolean custom = pal.custom();
        int a = custom ? pal.pick(0, 2, t) : 0xB07CFF;
        int b = custom ? pal.pick(1, 2, t) : 0x7FD0FF;
        // k scales every burst: flash size, ring radius, swarm count and spread, and sparkle
        // distances.
        ClientFx.add(new FxEffects.Flash(body, FxGeom.lighten(a, 0.6f), 8, 0.8 * k, s));
        ClientFx.add(new FxEffects.Ring(ground, a, 16, 0.2, 1.2 * k, 0.07, s + 1));
        // Count 12*k is clamped by Swarm to 3..30: k 0.1 gives 3 butterflies, k 3 gives 30.
        ClientFx.add(new Swarm(body, a, b, (int) (12 * k), k, s + 2));
        ClientFx.add(new FxEffects.Sparkles(ground, FxGeom.lighten(b, 0.5f), 30, 10, 0.5 * k, 1.6 * k, s + 3));
        sound(body, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 1.5f);
        sound(body, SoundEvents.PHANTOM_FLAP, 0.35f, 1.8f);
    }

    /** Nuée de papillons bicolores qui s'éparpille puis s'éteint. */
    public static final class Swarm extends FxEffect {
        /**
         * The two colours alternate between butterflies by index.
         */
        private final int colA;
        private final int colB;
        private final Vec3[] vel;
        private final float[] phase;
        private final float[] size;

        public Swarm(Vec3 at, int colA, int colB, int count, double scale, long seed) {
            super(at, 56, seed);
            this.colA = colA;
            this.colB = colB;
            // The count is clamped to 3..30 so the arrays are never empty or oversized.
            int n = Math.max(3, Math.min(30, count));
            vel = new Vec3[n];
            phase = new float[n];
            size = new float[n];
            for (int i = 0; i < n; i++) {
                double a = rng.nextDouble() * Math.PI * 2;
                double sp = 0.025 + rng.nextDouble() * 0.035;
                // Horizontal speed 0.025..0.06 in a random direction and climb 0.025..0.055, all
                // scaled by scale.
                vel[i] = new Vec3(Math.cos(a) * sp, 0.025 + rng.nextDouble() * 0.03, Math.sin(a) * sp).scale(scale);
                phase[i] = rng.nextFloat() * 6.28f;
                // Size grows with the square root of scale, so doubling scale widens wings by
                // about 1.41.
                size[i] = (float) ((0.14 + rng.nextFloat() * 0.08) * Math.sqrt(scale));
            }
        }

        @Override
        public void render(FxContext ctx) {
            // Age in ticks plus the partial tick, so motion is smooth between ticks.
            float t = age + ctx.partial;
            float p = progress(ctx.partial);
            // Full alpha until 60 percent of life, then linear to 0 at the end.
            float al = p < 0.6f ? 1f : (1f - p) / 0.4f;
            int n = lod > 0.75f ? vel.length : vel.length / 2;
            // Integral of a speed decaying as e^(-0.05t): at t 20 it is about 12.6 and it never
            // exceeds 20, so horizontal travel levels off.
            double drag = (1 - Math.exp(-t * 0.05)) / 0.05;    // les papillons ralentissent en planant
            for (int i = 0; i < n; i++) {
                double fl = Math.sin(t * 0.25 + phase[i]) * 0.08;
                // Horizontal motion uses the damped drag while vertical motion grows linearly with
                // t, so butterflies keep climbing as they slow.
                Vec3 c = anchor.add(vel[i].x * drag + fl, vel[i].y * t, vel[i].z * drag - fl * 0.5);
                double h = Math.atan2(vel[i].z, vel[i].x) + 0.4 * Math.sin(t * 0.10 + phase[i]);
                float flap = (float) Math.sin(t * 1.1 + phase[i] * 3);
                int w = (i % 2 == 0) ? colA : colB;
                // Heading follows the velocity with a sway; alpha also fades in over the first 2
                // ticks.
                butterfly(ctx, c, h, flap, size[i], w, FxGeom.lighten(w, 0.5f), al * Math.min(1f, t / 2f));
            }
        }
    }

    // ── Effets ponctuels ─────────────────────────────────────────────────────

    /** Confettis verts : rafale, balancement lateral et chute progressive. */
    public static final class GreenConfetti extends FxEffect {
        /**
         * Particles take colours by index in turn.
         */
        private static final int[] COLORS = {0x4ACB5C, 0x7CFC5A, 0x2E9E3E, 0xB8FF8A, 0x5FD068, 0xEFFFF0};
        private final Vec3[] vel;
        private final float[] spin;
        private final float[] size;
        private final float[] phase;

        /**
         * Count is used as given for every array, with no clamping.
         */
        public GreenConfetti(Vec3 at, int life, int count, double speed, long seed) {
            super(at, life, seed);
            vel = new Vec3[count];
            spin = new float[count];
            size = new float[count];
            phase = new float[count];
            for (int i = 0; i < count; i++) {
                double a = rng.nextDouble() * 6.28;
                // Vertical component in -0.15..1.25 before normalizing, so most pieces go up and
                // outward.
                double up = rng.nextDouble() * 1.4 - 0.15;
                // Unit direction times speed*(0.35..1.35).
                vel[i] = new Vec3(Math.cos(a), up, Math.sin(a)).normalize().scale(speed * (0.35 + rng.nextDouble()));
                spin[i] = (rng.nextFloat() - 0.5f) * 0.7f;
                size[i] = 0.028f + rng.nextFloat() * 0.03f;
                phase[i] = rng.nextFloat() * 6.28f;
            }
        }

        @Override
        public void render(FxContext ctx) {
            float t = age + ctx.partial;
            float p = progress(ctx.partial);
            // Full alpha for 75 percent of life, then (1-p)*4 drops it to 0.
            float a = p < 0.75f ? 1f : (1f - p) * 4f;
            int n = lod > 0.75f ? vel.length : vel.length / 2;
            // Damped launch: travel approaches 1/0.16, 6.25 times the initial velocity.
            double out = (1 - Math.exp(-t * 0.16)) / 0.16;                       // propulsion amortie
            // Fall grows roughly like t²/12 at first and close to linearly later: at t 12 the
            // inner term is about 6.81, giving 0.24.
            double fall = 0.035 * Math.max(0.0, t - 6.0 * (1.0 - Math.exp(-t / 6f)));   // chute qui s'installe
            for (int i = 0; i < n; i++) {
                double sway = 0.06 * Math.sin(t * 0.22 + phase[i]);
                // Pieces fall at 0.7 to 1.2 times the base rate, repeating every six indices.
                Vec3 c = anchor.add(vel[i].x * out + sway, vel[i].y * out - fall * (0.7 + 0.1 * (i % 6)),
                        vel[i].z * out);
                int rgb = COLORS[i % COLORS.length];
                // The sign of a per-piece sine picks the lighter or darkened colour, like a sheet
                // showing front and back.
                boolean face = Math.sin(t * 0.45 + phase[i]) > 0.0;              // recto clair, verso sombre
                FxGeom.billboard(ctx.translucent, ctx.matrix, ctx.camLeft, ctx.camUp, c, size[i],
                        spin[i] * t + phase[i], face ? rgb : FxGeom.darken(rgb, 0.25f), a);
            }
        }
    }

    /** Pieces d'or projetees dans une direction, qui tournoient et retombent. */
    public static final class GoldCoins extends FxEffect {
        private final Vec3[] vel;
        private final float[] spin;
        private final float[] phase;

        public GoldCoins(Vec3 at, Vec3 dir, int count, long seed) {
            super(at, 34, seed);
            vel = new Vec3[count];
            spin = new float[count];
            phase = new float[count];
            // Each coin leaves along dir with gaussian sideways jitter and a 0.25..0.7 upward
            // push, at speed 0.11..0.19.
            Vec3 d = dir.normalize();
            for (int i = 0; i < count; i++) {
                // The jitter is added to the unit direction before normalizing, so it bends the
                // direction rather than the speed.
                Vec3 j = new Vec3(rng.nextGaussian() * 0.35, 0.25 + rng.nextDouble() * 0.45, rng.nextGaussian() * 0.35);
                vel[i] = d.add(j).normalize().scale(0.11 + rng.nextDouble() * 0.08);
                spin[i] = 0.4f + rng.nextFloat() * 0.5f;
                phase[i] = rng.nextFloat() * 6.28f;
            }
        }

        @Override
        public void render(FxContext ctx) {
            float t = age + ctx.partial;
            float p = progress(ctx.partial);
            float a = p < 0.7f ? 1f : (1f - p) / 0.3f;
            int n = lod > 0.75f ? vel.length : vel.length / 2;
            for (int i = 0; i < n; i++) {
                // Damped travel approaching 12.5 times the initial velocity, same for every coin
                // at a given t.
                double drag = (1 - Math.exp(-t * 0.08)) / 0.08;
                // Gravity term 0.006*t²: at t 20 the coin has dropped 2.4 below its damped path.
                Vec3 c = anchor.add(vel[i].x * drag, vel[i].y * drag - 0.012 * t * t * 0.5, vel[i].z * drag);
                // largeur apparente de la piece selon sa rotation
                double cw = Math.abs(Math.cos(t * spin[i] + phase[i]));
                double hs = 0.045;
                // The quad narrows with |cos| of the spin angle but keeps at least 12 percent
                // width, so an edge-on coin still shows a sliver.
                Vec3 l = ctx.camLeft.scale(hs * Math.max(0.12, cw));
                Vec3 u = ctx.camUp.scale(hs);
                // Faces turned more than about 0.35 toward the camera get the bright colour,
                // narrower ones the dark edge colour.
                int col = cw > 0.35 ? 0xFFD24A : 0xC8962A;
                FxGeom.quad(ctx.additive, ctx.matrix, c.add(l).add(u), c.subtract(l).add(u), c.subtract(l).subtract(u),
                        c.add(l).subtract(u), col, a * 0.9f);
                if (cw > 0.92) star(ctx, c, 0, 0.05, phase[i], 0xFFFFFF, a * 0.8f);   // reflet de face
            }
        }
    }

    /** Deux ondes concentriques dans un plan vertical, comme sur une vitre. */
    public static final class GlassRipple extends FxEffect {
        private final Vec3 side;
        private final int color;

        public GlassRipple(Vec3 at, Vec3 normal, int color, int life, long seed) {
            super(at, life, seed);
            Vec3 n = normal.normalize();
            // side is horizontal and perpendicular to the normal, so the rings lie in the vertical
            // plane the normal faces.
            side = new Vec3(-n.z, 0, n.x).normalize();
            this.color = color;
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            for (int k = 0; k < 2; k++) {
                // The second wave starts once progress passes 0.25.
                float q = p - k * 0.25f;            // seconde onde en retard
                if (q <= 0f) continue;
                // Radius grows from 0.08 to 0.58 as q goes 0 to 1, while alpha falls from 0.6 to
                // 0.
                double r = 0.08 + 0.5 * q;
                float a = (1f - Math.min(1f, q)) * 0.6f;
                // The first wave uses the base colour and the delayed one a lighter shade.
                planeRing(ctx, anchor, side, UP, r, 0.012,
                        k == 0 ? color : FxGeom.lighten(color, 0.5f), a, lod > 0.75f ? 28 : 14);
            }
            // A soft halo that shrinks and fades to nothing at the end of life.
            star(ctx, anchor, 2, 0.3 * (1f - p), 0f, color, 0.3f * (1f - p));
        }
    }

    /** Intensite du clignotement du creeper : de plus en plus rapide et fort, plein juste avant l'explosion. */
    public static float creeperFlash(float t) {
        // Zero before tick 10 and from tick 52 on.
        if (t < 10f || t >= 52f) return 0f;
        // Solid flash for the last three ticks before 52.
        if (t >= 49f) return 1f;
        // u ramps 0 to 1 over ticks 10..49 and raises brightness from 0.45 to 1.
        float u = (t - 10f) / 39f;
        float tt = t - 10f;
        float span = 39f;
        // frequence qui augmente lineairement avec le temps
        double phase = tt / 8.0 + 0.375 * tt * tt / (2.0 * span);
        // Phase grows with a rate of 1/8 + 0.375*tt/39 cycles per tick, 0.125 at the start and 0.5
        // at tick 49.
        double s = Math.sin(phase * 2.0 * Math.PI);
        float on = (float) Math.max(0.0, s);
        // Only the positive half of the sine lights up: at t 26, phase about 3.23, sine about 0.99
        // and u 0.41, giving about 0.67.
        return on * (0.45f + 0.55f * u);
    }
}
