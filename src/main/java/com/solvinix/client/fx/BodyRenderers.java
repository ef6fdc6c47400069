package com.solvinix.client.fx;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Renderers of the "body" style effects that play around the character,
 * positioned from the character's feet.
 *
 * Thread: client only.
 */
public final class BodyRenderers {

    private BodyRenderers() {}

    /**
     * Scratch buffers shared by every call, which is only safe on the single client thread. Their
     * 16 slots cap the points per strip (dome uses 7).
     */
    private static final Vec3[] P = new Vec3[16];
    private static final Vec3[] SIDES = new Vec3[16];
    private static final double[] HW = new double[16];
    private static final int[] RGB = new int[16];
    private static final float[] ALPHA = new float[16];

    /** Draws the "body" style effect for this player's feet. */
    public static void render(FxContext ctx, String style, Player player, Vec3 feet,
                              FxPalette pal, float lod) {
        // The style must not be null, because a switch on a null String throws.
        switch (style) {
            case "aureole" -> aureole(ctx, player, feet, pal, lod);
            case "lauriers" -> lauriers(ctx, player, feet, pal, lod);
            case "bouclier" -> bouclier(ctx, feet, pal, lod);
            case "manteau" -> manteau(ctx, player, feet, pal, lod);
            case "dome" -> dome(ctx, feet, pal, lod);
            case "cage" -> cage(ctx, feet, pal, lod);
            case "diademe" -> PremiumFx.diademe(ctx, player, feet, pal, lod);
            // These two styles are drawn without the palette.
            case "notes", "vapeur" -> PixelStyles.body(ctx, style, player, feet, lod);
            case "prem_anneaux", "prem_nuage", "prem_mandala" ->
                    PremiumFx2.body(ctx, style, player, feet, pal, lod);
            default -> {
                // unknown style: nothing.
            }
        }
    }

    /**
     * Laurels: a wreath of leaves circles the head, with a soft lift.
     * Default colors are gold; a custom palette recolors the leaves, the ring and the star.
     */
    private static void lauriers(FxContext ctx, Player player, Vec3 feet, FxPalette pal, float lod) {
        double h = player.getBbHeight() + 0.22;
        Vec3 c = feet.add(0, h + Math.sin(ctx.time * 0.07) * 0.02, 0);
        int gold = pal.custom() ? pal.main(ctx.time) : 0xFFD24A;
        int leaf = pal.custom() ? pal.pick(1, 2, ctx.time) : 0xE8C048;

        // A higher level of detail doubles the leaves, from 7 to 14.
        int leaves = lod > 0.75f ? 14 : 7;
        double r = 0.30;
        double rot = ctx.time * 0.012;              // slow rotation
        for (int i = 0; i < leaves; i++) {
            double a = rot + (Math.PI * 2) * i / leaves;
            // sin(a * 2) gives two small vertical bumps per turn, so the wreath undulates.
            Vec3 at = c.add(Math.cos(a) * r, Math.sin(a * 2) * 0.015, Math.sin(a) * r);
            // The 1.57 (about a quarter turn) aligns each leaf along the ring rather than pointing
            // outward.
            float spin = (float) a + 1.57f + (float) Math.sin(ctx.time * 0.1 + i) * 0.15f;
            FxGeom.billboardTex(ctx.feather(), ctx.matrix, ctx.camLeft, ctx.camUp, at, 0.11, spin,
                    (i % 2 == 0) ? gold : leaf, 0.95f, 0.55f, 1.0f);
        }
        FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r, 0.02,
                FxGeom.lighten(gold, 0.5f), 0.6f, lod > 0.75f ? 24 : 12);
        // center star and an orbiting sparkle
        star(ctx, c, 2, 0.40, 0, gold, 0.16f);
        float tw = 0.5f + 0.5f * (float) Math.sin(ctx.time * 0.3);
        star(ctx, c.add(Math.cos(rot * 3) * r, 0.06, Math.sin(rot * 3) * r), 0, 0.08,
                ctx.time * 0.1f, 0xFFFFFF, 0.6f + 0.4f * tw);
    }

    /** A star from the star sheet; the sprite index selects a quarter of the texture width. */
    private static void star(FxContext ctx, Vec3 at, int sprite, double hs, float rot, int rgb, float alpha) {
        // Sprite 0 to 3 maps to u 0, 0.25, 0.5 or 0.75; for example sprite 2 samples u 0.5 to
        // 0.75.
        float u0 = sprite * 0.25f;
        FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp,
                at, hs, rot, rgb, alpha, u0, u0 + 0.25f);
    }

    /** Aureole: a luminous halo above the head with a star and rising motes. */
    private static void aureole(FxContext ctx, Player player, Vec3 feet, FxPalette pal, float lod) {
        double h = player.getBbHeight() + 0.32;
        Vec3 c = feet.add(0, h + Math.sin(ctx.time * 0.08) * 0.03, 0);
        int color = pal.main(ctx.time);
        int bright = FxGeom.lighten(color, 0.7f);

        int segs = lod > 0.75f ? 32 : 16;
        double r = 0.30;
        double tilt = 0.18;
        Vec3 prev = null;
        // The loop uses i <= segs so the last point lands a full turn after the first, closing the
        // ring.
        for (int i = 0; i <= segs; i++) {
            double a = (Math.PI * 2) * i / segs + ctx.time * 0.02;
            // The tilt flattens y, so at r 0.30 the halo only rises and dips by 0.054.
            Vec3 p = c.add(Math.cos(a) * r, Math.sin(a) * r * tilt, Math.sin(a) * r);
            if (prev != null) {
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, prev, p, 0.075, color, 0.35f, 0.35f);
                // A narrow bright ribbon is drawn over the wide dim one to give a glowing core.
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, prev, p, 0.028, bright, 0.95f, 0.95f);
            }
            prev = p;
        }
        // halo star and a few rising motes around the halo
        star(ctx, c, 2, 0.42, 0, color, 0.18f);
        int motes = lod > 0.75f ? 4 : 2;
        for (int i = 0; i < motes; i++) {
            double a = -ctx.time * 0.05 + i * 6.283 / motes;
            // Each mote's height cycles from 0 to 1, offset by 0.25 per mote. Its alpha fades as
            // it rises: at hgt 0.5, alpha is 0.45.
            float hgt = (float) ((ctx.time * 0.015 + i * 0.25) % 1.0);
            Vec3 at = c.add(Math.cos(a) * (r + 0.1), 0.05 + hgt * 0.25, Math.sin(a) * (r + 0.1));
            star(ctx, at, 2, 0.05, 0, bright, (1.0f - hgt) * 0.9f);
        }
    }

    /**
     * Shield: a hexagonal wall of six panels rising around the player, with a
     * ground ring and a star travelling along the wall.
     */
    private static void bouclier(FxContext ctx, Vec3 feet, FxPalette pal, float lod) {
        double r = 0.95;
        double h0 = 0.12;                           // bottom of the walls (slight lift)
        double h1 = 2.05;                           // top of the walls
        double rot = ctx.time * 0.008;              // slow rotation

        float pulse = 0.5f + 0.5f * (float) Math.sin(ctx.time * 0.09);

        // 1) the 6 walls, shared corner by corner
        for (int i = 0; i < 6; i++) {
            int color = pal.pick(i, 6, ctx.time);
            int core = FxGeom.lighten(color, 0.5f);
            // There are six 60-degree steps, so a1 of panel i equals a0 of panel i + 1 and the
            // corners meet.
            double a0 = rot + Math.PI * i / 3.0;
            double a1 = rot + Math.PI * (i + 1) / 3.0;
            Vec3 b0 = feet.add(Math.cos(a0) * r, h0, Math.sin(a0) * r);
            Vec3 b1 = feet.add(Math.cos(a1) * r, h0, Math.sin(a1) * r);
            Vec3 t0 = feet.add(Math.cos(a0) * r, h1, Math.sin(a0) * r);
            Vec3 t1 = feet.add(Math.cos(a1) * r, h1, Math.sin(a1) * r);

            // Even panels swing between 0.25 and 0.60 alpha, odd panels between 0.25 and 0.46.
            float seg = 0.25f + 0.35f * pulse * ((i % 2 == 0) ? 1.0f : 0.6f);

            // vertical corner edge
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, b0, t0, 0.03, core, seg, seg * 0.4f);
            // glowing bottom and top outlines of the wall
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, b0, b1, 0.035, color, seg, seg);
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, t0, t1, 0.03, color, seg * 0.6f, seg * 0.6f);

            // translucent veil of the wall, only at quality 1 and above
            if (ctx.quality >= 1 && lod > 0.4f) {
                FxGeom.quad(ctx.additive, ctx.matrix, b0, b1, t1, t0, color, 0.03f + 0.03f * pulse);
            }
        }

        // 2) the ground ring
        FxGeom.ringFlat(ctx.additive, ctx.matrix, feet.add(0, 0.05, 0), r + 0.2, 0.07,
                pal.main(ctx.time), 0.22f + 0.15f * pulse, lod > 0.75f ? 36 : 18);

        // 3) a star circling along the wall, rising and falling
        double ga = ctx.time * 0.12;
        // The star's height oscillates between h0 and h1, from 0.12 to 2.05.
        star(ctx, feet.add(Math.cos(ga) * r, h0 + (h1 - h0) * (0.5 + 0.5 * Math.sin(ctx.time * 0.05)),
                Math.sin(ga) * r), 0, 0.12, ctx.time * 0.1f, 0xFFFFFF, 0.8f);
    }

    /** Dome: arched ribs meeting at the top, with three rings and a star at the apex. */
    private static void dome(FxContext ctx, Vec3 feet, FxPalette pal, float lod) {
        int ribs = lod > 0.75f ? 8 : 4;
        int pts = 7;
        double rot = ctx.time * 0.004;
        float pulse = 0.85f + 0.15f * (float) Math.sin(ctx.time * 0.07);

        for (int k = 0; k < ribs; k++) {
            int color = pal.pickOr(k, ribs, ctx.time, 0xEDE8D8);
            double a = rot + (Math.PI * 2) * k / ribs;
            for (int j = 0; j < pts; j++) {
                // Dividing by pts - 1 makes the last point reach t = 1 exactly.
                double t = j / (double) (pts - 1);
                // This traces a quarter arc. At t = 0, rr is 1.05 and y is 0.08; at t = 1, rr is
                // about 0 and y is 2.38, so all ribs meet at the apex just under the star at 2.42.
                double rr = 1.05 * Math.cos(t * Math.PI / 2);   // from the base (edge) to the top (center)
                double y = 0.08 + 2.3 * Math.sin(t * Math.PI / 2);
                P[j] = feet.add(Math.cos(a) * rr, y, Math.sin(a) * rr);
                HW[j] = 0.04 * (1 - 0.4 * t);
                RGB[j] = color;
                ALPHA[j] = (0.70f - 0.35f * (float) t) * pulse;
            }
            // This must run before strip(), which reads the SIDES that camSides fills from P and
            // HW.
            FxGeom.camSides(ctx.cam, P, pts, HW, SIDES);
            FxGeom.strip(ctx.additive, ctx.matrix, P, SIDES, pts, RGB, ALPHA);
        }

        // rings at ground, middle and upper height
        int hoop = pal.pickOr(0, ribs, ctx.time, 0xD8D2BC);
        int segs = lod > 0.75f ? 36 : 18;
        FxGeom.ringFlat(ctx.additive, ctx.matrix, feet.add(0, 0.06, 0), 1.08, 0.06, hoop, 0.35f * pulse, segs);
        FxGeom.ringFlat(ctx.additive, ctx.matrix, feet.add(0, 0.95, 0), 0.92, 0.035, hoop, 0.30f * pulse, segs);
        FxGeom.ringFlat(ctx.additive, ctx.matrix, feet.add(0, 1.75, 0), 0.62, 0.03, hoop, 0.28f * pulse, segs);

        star(ctx, feet.add(0, 2.42, 0), 2, 0.16, 0, FxGeom.lighten(hoop, 0.6f), 0.7f);
    }

    /**
     * Mantle: ribbons hanging like a cloak behind the player, swaying softly.
     */
    private static void manteau(FxContext ctx, Player player, Vec3 feet, FxPalette pal, float lod) {
        int rays = lod > 0.75f ? 12 : 6;
        double yaw = Math.toRadians(player.yBodyRot);
        // Forward comes from the body yaw, not the head, so the cape follows the torso. Right is
        // forward turned 90 degrees in the horizontal plane.
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        Vec3 back = forward.scale(-1);

        for (int k = 0; k < rays; k++) {
            // The guard avoids a division by zero if rays were 1.
            float t = rays > 1 ? (float) k / (rays - 1) : 0f;     // 0 to 1 across the cape
            // 1.25 pi is 225 degrees, so the rays span from -112.5 to +112.5 degrees around the
            // back.
            double ang = (t - 0.5) * Math.PI * 1.25;              // about 225 degrees of arc
            Vec3 dir = back.scale(Math.cos(ang)).add(right.scale(Math.sin(ang)));
            Vec3 top = feet.add(dir.scale(0.32)).add(0, 1.48, 0);
            double sway = Math.sin(ctx.time * 0.13 + k * 0.9) * 0.10;
            // The bottom lifts as it swings: a sway of 0.10 raises it by 0.05.
            Vec3 bottom = feet.add(dir.scale(0.52)).add(right.scale(sway)).add(0, 0.30 + Math.abs(sway) * 0.5, 0);
            // The midpoint is pushed 0.06 outward so each ray bows away from the body.
            Vec3 mid = top.add(bottom).scale(0.5).add(dir.scale(0.06));

            int color = pal.at(t, ctx.time);
            int core = FxGeom.lighten(color, 0.5f);
            // bright upper half, fading lower half, and a wide soft veil over the whole length
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, top, mid, 0.05, core, 0.65f, 0.45f);
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, mid, bottom, 0.045, color, 0.45f, 0.0f);
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, top, bottom, 0.14, color, 0.14f, 0.0f);
        }
        // clasp at the neck
        Vec3 clasp = feet.add(back.scale(0.20)).add(0, 1.50, 0);
        star(ctx, clasp, 0, 0.14, ctx.time * 0.05f, FxGeom.lighten(pal.main(ctx.time), 0.7f), 0.85f);
    }

    /**
     * Cage: three tilted rings spinning around the player, crossed from time to time
     * by white lightning arcs.
     */
    private static void cage(FxContext ctx, Vec3 feet, FxPalette pal, float lod) {
        Vec3 c = feet.add(0, 1.0, 0);
        double radius = 0.80;
        int segs = lod > 0.75f ? 24 : 12;

        for (int r = 0; r < 3; r++) {
            int color = pal.pick(r, 3, ctx.time);
            int core = FxGeom.lighten(color, 0.6f);
            // The three rings lie in planes tilted 0, 60 and 120 degrees.
            double tilt = r * Math.PI / 3.0;            // distinct planes
            // Speeds are 0.10, 0.14 and 0.18, with the middle ring turning the opposite way.
            double spin = ctx.time * (0.10 + r * 0.04) * (r % 2 == 0 ? 1 : -1);
            Vec3 prev = null;
            for (int i = 0; i <= segs; i++) {
                double ang = spin + (Math.PI * 2) * i / segs;
                double x = Math.cos(ang) * radius;
                double z = Math.sin(ang) * radius;
                // tilt by latitude to form a sphere made of rings
                double y = z * Math.sin(tilt);
                // Rotating about the x axis keeps every point at the same radius from c.
                z = z * Math.cos(tilt);
                Vec3 pt = c.add(x, y, z);
                if (prev != null) {
                    // brightness wave along the ring
                    float seg = 0.5f + 0.5f * (float) Math.sin(ang * 3 + ctx.time * 0.3);
                    FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, prev, pt, 0.035,
                            (i % 2 == 0) ? core : color, 0.8f * seg, 0.8f * seg);
                }
                prev = pt;
            }
        }

        // lightning arcs crossing the sphere, re-rolled every time window
        int frame = (int) (ctx.time / 3.0f);
        int arcs = lod > 0.75f ? 2 : 1;
        for (int k = 0; k < arcs; k++) {
            // The multipliers give each arc in each frame its own id.
            long id = frame * 7L + k * 131L;
            double a0 = hash(id, 1) * 6.28;
            // a1 lies 1.0 to 2.5 radians past a0, so the two ends never coincide.
            double a1 = a0 + 1.0 + hash(id, 2) * 1.5;
            // At radius 0.80, the endpoint height stays within plus or minus 0.4 of the center.
            Vec3 q0 = c.add(Math.cos(a0) * radius, (hash(id, 3) - 0.5) * radius, Math.sin(a0) * radius);
            Vec3 q1 = c.add(Math.cos(a1) * radius, (hash(id, 4) - 0.5) * radius, Math.sin(a1) * radius);
            // jittered midpoint for a bent arc
            Vec3 mid = q0.add(q1).scale(0.5).add((hash(id, 5) - 0.5) * 0.3, (hash(id, 6) - 0.5) * 0.3,
                    (hash(id, 7) - 0.5) * 0.3);
            float a = 0.6f + 0.4f * (float) Math.sin(ctx.time * 5.0 + k);
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, q0, mid, 0.03, 0xFFFFFF, a, a);
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, mid, q1, 0.03, 0xFFFFFF, a, a);
        }
    }

    /** Deterministic value in [0,1) from an id and a salt (lightning stability). */
    private static float hash(long id, int salt) {
        long h = id * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L;
        h ^= (h >>> 31);
        h *= 0x94D049BB133111EBL;
        h ^= (h >>> 29);
        // The low 24 bits are divided by 2^24, giving [0, 1); for example 0x800000 gives 0.5.
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

}
