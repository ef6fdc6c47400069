/*
 * Builds and animates short particle bursts and a fading footprint for the client effects. A
 * factory method (sparks, petal, redDust or sculkPatch) creates a Burst, seeds its particles from
 * the burst's own random source, and returns it. Each tick, onTick moves every particle under
 * gravity and drag and lands it on a fixed ground height. Each frame, render blends each particle
 * between its last two positions by the partial tick and draws it by kind. Footprint is a separate
 * effect with no particles, drawn as two flat quads.
 */
package com.solvinix.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Short-lived particle bursts: sparks, petals, red dust, sculk patches. Each
 * burst simulates its own particles and clamps them to the ground.
 */
public final class PixelBursts {

    private PixelBursts() {}

    static final int SQUARE = 0;   // plain pixel square (ember, dust)
    static final int STREAK = 1;   // streaking sliver, stretched along velocity
    static final int PETAL = 2;    // tumbling flat quad with a slow fall
    static final int DECAL = 3;    // lies flat on the ground until it fades

    /**
     * One particle: px/py/pz hold the position from the previous tick so render can interpolate,
     * and hs is the half-size in blocks.
     */
    static final class P {
        double x, y, z, px, py, pz, vx, vy, vz;
        double hs;
        int color;
        int life;
        int age;
        int kind;
        float yaw;
        float spin;
        boolean resting;
    }

    static final class Burst extends FxEffect {
        final List<P> ps = new ArrayList<>();
        final double groundY;
        final float gravity;
        final float drag;
        final float bounce;
        final float sway;
        boolean glow;

        /**
         * The burst's own life goes to the superclass; each particle also has its own life, and
         * render stops drawing a particle once its age reaches that life.
         */
        Burst(Vec3 at, double groundY, int life, float gravity, float drag,
              float bounce, float sway, long seed) {
            super(at, life, seed);
            this.groundY = groundY;
            this.gravity = gravity;
            this.drag = drag;
            this.bounce = bounce;
            this.sway = sway;
        }

        Random random() {
            return rng;
        }

        /**
         * Returns the new particle so a factory can adjust it afterwards, as sculkPatch does with
         * yaw. Yaw starts between 0 and about 2π and spin between 0.5 and 2.5; decals start at
         * rest, so onTick never moves them.
         */
        P add(Vec3 p, Vec3 v, double hs, int color, int life, int kind) {
            P q = new P();
            q.x = q.px = p.x;
            q.y = q.py = p.y;
            q.z = q.pz = p.z;
            q.vx = v.x;
            q.vy = v.y;
            q.vz = v.z;
            q.hs = hs;
            q.color = color;
            q.life = life;
            q.kind = kind;
            q.yaw = rng.nextFloat() * 6.283f;
            q.spin = 0.5f + rng.nextFloat() * 2f;
            q.resting = kind == DECAL;
            ps.add(q);
            return q;
        }

        @Override
        protected void onTick() {
            for (P q : ps) {
                q.age++;
                // The old position is saved before the resting check, so a resting particle
                // interpolates to the same point and stays still.
                q.px = q.x;
                q.py = q.y;
                q.pz = q.z;
                if (q.resting) continue;

                q.vy -= gravity;
                q.vx *= drag;
                // Petals always keep 0.8 of their vertical speed whatever the burst's drag, so
                // they settle into a slow fall.
                q.vy *= q.kind == PETAL ? 0.8 : drag;
                q.vz *= drag;
                // Petals flutter sideways; their fall speed is capped.
                if (q.kind == PETAL) {
                    q.vy = Math.max(q.vy, -0.035);
                    // The sway phase uses the burst's own age plus a per-petal offset from yaw, so
                    // petals in one burst flutter out of step.
                    q.vx += Math.sin((age + q.yaw * 10) * 0.25) * sway;
                    q.vz += Math.cos((age + q.yaw * 10) * 0.21) * sway;
                }

                q.x += q.vx;
                q.y += q.vy;
                q.z += q.vz;

                // A particle counts as landed once its centre drops below a fifth of its half-size
                // above the ground, and it is then put back at that height; petals lie 0.004 above
                // it instead.
                if (q.y < groundY + q.hs * 0.2) {
                    q.y = groundY + (q.kind == PETAL ? 0.004 : q.hs * 0.2);
                    // A petal, a slow impact, or a burst with no bounce comes to rest. Otherwise a
                    // spark falling at vy -0.2 with bounce 0.45 leaves at +0.09 and keeps 0.6 of
                    // its sideways speed.
                    if (q.kind == PETAL || Math.abs(q.vy) < 0.05 || bounce <= 0) {
                        q.resting = true;
                        q.vx = q.vy = q.vz = 0;
                    } else {
                        q.vy = -q.vy * bounce;
                        q.vx *= 0.6;
                        q.vz *= 0.6;
                    }
                }
            }
        }

        @Override
        public void render(FxContext ctx) {
            float pt = ctx.partial;
            float light = PixelFx.light(anchor);
            for (P q : ps) {
                if (q.age >= q.life) continue;
                // k is the fraction of life used. Alpha stays at 1 until k = 0.7 and then falls
                // linearly, so k = 0.85 gives 0.5 and k = 1 gives 0.
                float k = (q.age + pt) / q.life;
                // Fade out in the last stretch so nothing pops out of existence.
                float alpha = k < 0.7f ? 1f : 1f - (k - 0.7f) / 0.3f;
                Vec3 c = new Vec3(
                        q.px + (q.x - q.px) * pt,
                        q.py + (q.y - q.py) * pt,
                        q.pz + (q.z - q.pz) * pt
                );
                switch (q.kind) {
                    case STREAK -> {
                        // The colour owns the middle of the life; a pale hot start
                        // and a dull red end only flank it.
                        int col = ramp(q.color, k);
                        if (q.resting) {
                            PixelFx.sq(ctx, c, q.hs, col, alpha);
                        } else {
                            // Stretched along velocity: a sliver when fast,
                            // near-square when spent.
                            Vec3 tail = c.subtract(q.vx * 1.6, q.vy * 1.6, q.vz * 1.6);
                            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, tail, c, q.hs, col, 0, alpha);
                            PixelFx.sq(ctx, c, q.hs * 0.9, FxGeom.lighten(col, 0.5f), alpha);
                        }
                    }
                    case PETAL, DECAL -> {
                        int col = PixelFx.lit(q.color, light);
                        if (q.resting) {
                            PixelFx.flat(ctx.translucent, ctx, c.add(0, 0.006, 0),
                                    q.hs, q.kind == PETAL ? q.hs * 0.7 : q.hs, q.yaw, col, alpha);
                        } else {
                            // Tumble: squash one axis so it reads as a lazy spin.
                            double f = Math.abs(Math.sin((age + pt) * 0.3 * q.spin + q.yaw));
                            Vec3 r = ctx.camLeft.scale(-q.hs);
                            Vec3 u = ctx.camUp.scale(q.hs * (0.35 + 0.65 * f));
                            FxGeom.quad(ctx.translucent, ctx.matrix,
                                    c.subtract(r).subtract(u), c.add(r).subtract(u),
                                    c.add(r).add(u), c.subtract(r).add(u), col, alpha);
                        }
                    }
                    default -> {
                        // Glowing particles keep their true colour; others take the world's light.
                        int col = glow ? q.color : PixelFx.lit(q.color, light);
                        // The square shrinks in steps: full size until half its life, three
                        // quarters until k = 0.8, then half.
                        PixelFx.sq(ctx, c, q.hs * (k < 0.5f ? 1f : k < 0.8f ? 0.75 : 0.5), col, alpha);
                        if (glow) PixelFx.glow(ctx, c, q.hs * 3.0, q.color, 0.18f * alpha);
                    }
                }
            }
        }

        /** Pale yellow at birth flaring into the colour, cooling toward dull red by death. */
        private static int ramp(int c, float k) {
            // At k = 0.125 the mix is halfway from pale yellow to the colour. From k = 0.7 the
            // colour blends toward dull red, reaching it at k = 1.
            if (k < 0.25f) return FxGeom.mix(0xFFF6C0, c, k / 0.25f);
            if (k < 0.7f) return c;
            return FxGeom.mix(c, 0x8A2A10, (k - 0.7f) / 0.3f);
        }
    }

    /** Sparks kicked back from a foot along {@code back}; fewer at low detail. */
    static Burst sparks(Vec3 foot, Vec3 back, double groundY, long seed, float lod) {
        Burst b = new Burst(foot, groundY, 18, 0.03f, 0.97f, 0.45f, 0.0f, seed);
        Random r = b.random();
        // At high detail there are 3 to 5 sparks. Otherwise the count is halved and truncated, so
        // 5 × 0.5 = 2.5 gives 2, and the max keeps at least one.
        int n = Math.max(1, (int) ((3 + r.nextInt(3)) * (lod > 0.75f ? 1f : 0.5f)));
        for (int i = 0; i < n; i++) {
            // (-back.z, 0, back.x) is back turned a right angle in the horizontal plane, giving
            // each spark a small random sideways spread.
            Vec3 side = new Vec3(-back.z, 0, back.x).scale((r.nextDouble() - 0.5) * 0.18);
            Vec3 v = back.scale(0.10 + r.nextDouble() * 0.12).add(side)
                    .add(0, 0.08 + r.nextDouble() * 0.14, 0);
            b.add(foot, v, 0.016, r.nextFloat() < 0.5f ? 0xFFB347 : 0xFFD070,
                    10 + r.nextInt(8), STREAK);
        }
        return b;
    }

    private static final int[] PETALS = {0xF7C6DB, 0xE998BD, 0xFFE0EE, 0xF2A9C9};

    static Burst petal(Vec3 at, double groundY, long seed) {
        Burst b = new Burst(at, groundY, 80, 0.004f, 0.9f, 0f, 0.004f, seed);
        Random r = b.random();
        Vec3 v = new Vec3((r.nextDouble() - 0.5) * 0.04, -0.01, (r.nextDouble() - 0.5) * 0.04);
        // TXS is read at call time, so declaring it below this method is fine for static
        // initialisation.
        b.add(at, v, TXS[r.nextInt(2)], PETALS[r.nextInt(PETALS.length)], 70 + r.nextInt(20), PETAL);
        return b;
    }

    private static final double[] TXS = {0.0625, 0.0875};

    static Burst redDust(Vec3 at, long seed) {
        // Negative gravity makes the dust drift upward. The ground is set a block below, so it
        // only matters if drag turns a particle downward.
        Burst b = new Burst(at, at.y - 1.0, 16, -0.002f, 0.9f, 0f, 0f, seed);
        Random r = b.random();
        for (int i = 0; i < 2; i++) {
            Vec3 v = new Vec3((r.nextDouble() - 0.5) * 0.03,
                    0.03 + r.nextDouble() * 0.03, (r.nextDouble() - 0.5) * 0.03);
            b.add(at, v, 0.04375, r.nextFloat() < 0.5f ? 0xFF3300 : 0xC81E00, 12 + r.nextInt(6), SQUARE);
        }
        b.glow = true;
        return b;
    }

    static Burst sculkPatch(Vec3 at, double groundY, long seed) {
        // With zero gravity and a drag of 1 nothing moves, and the decals start at rest anyway.
        Burst b = new Burst(at, groundY, 70, 0f, 1f, 0f, 0f, seed);
        Random r = b.random();
        for (int i = 0; i < 7; i++) {
            Vec3 p = new Vec3(at.x + (r.nextDouble() - 0.5) * 0.4, groundY,
                    at.z + (r.nextDouble() - 0.5) * 0.4);
            P q = b.add(p, Vec3.ZERO, 0.0625 * (0.6 + r.nextDouble() * 0.6),
                    r.nextFloat() < 0.75f ? 0x0D3440 : 0x29DFEB, 50 + r.nextInt(20), DECAL);
            // Yaw is cleared so every square in the patch lies in the same orientation.
            q.yaw = 0;
        }
        return b;
    }

    /**
     * A single boot print lying flat, facing along its yaw; it fades out over
     * the last part of its life.
     */
    static final class Footprint extends FxEffect {
        private final double yaw;
        private final int groundRgb;

        Footprint(Vec3 at, double yaw, int groundRgb, long seed) {
            super(at, 90, seed);
            this.yaw = yaw;
            this.groundRgb = groundRgb;
        }

        @Override
        public void render(FxContext ctx) {
            // Alpha holds at 0.85 for 60 ticks and then fades over 30 ticks, reaching 0 at age 90,
            // which is the effect's life.
            float alpha = age < 60 ? 0.85f : Math.max(0f, 0.85f * (1f - (age - 60 + ctx.partial) / 30f));
            if (alpha <= 0) return;
            int r = (groundRgb >> 16) & 0xFF, g = (groundRgb >> 8) & 0xFF, b = groundRgb & 0xFF;
            // A ground colour with every channel above 224 counts as snow and gets a fixed bluish
            // grey print; other ground gets a darkened copy of its own colour.
            boolean snowy = r > 224 && g > 224 && b > 224;
            int col = PixelFx.lit(snowy ? 0x9DB0C8 : FxGeom.darken(groundRgb, 0.42f),
                    PixelFx.light(anchor.add(0, 0.5, 0)));

            // f is the unit forward vector for the yaw. The larger sole quad sits 0.05 ahead of
            // the anchor and the heel 0.12 behind it.
            Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            PixelFx.flat(ctx.translucent, ctx, anchor.add(f.scale(0.05)), 0.07, 0.10, yaw, col, alpha);
            PixelFx.flat(ctx.translucent, ctx, anchor.add(f.scale(-0.12)), 0.06, 0.05, yaw, col, alpha);
        }
    }
}
