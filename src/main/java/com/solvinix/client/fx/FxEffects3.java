package com.solvinix.client.fx;

import net.minecraft.world.phys.Vec3;

/**
 * Third set of FX: puffs, spark bursts, debris, streaks, star confetti, paper confetti,
 * petals and orbiting sparkles.
 */
public final class FxEffects3 {
    private FxEffects3() {}

    /** Four-pointed star sprite stamp: {@code sprite} picks one of the 4 star quadrants. */
    private static void star(FxContext ctx, Vec3 at, int sprite, double hs, float rot, int rgb, float alpha) {
        // The star texture is split into four quadrants 0.25 wide in u; sprite must be 0..3, e.g.
        // sprite 2 samples u 0.5..0.75.
        float u0 = sprite * 0.25f;
        FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp, at, hs, rot, rgb, alpha, u0, u0 + 0.25f);
    }

    // ── Slow soft puffs drifting upward ──

    public static class Puff extends FxEffect {
        private final int color;
        private final double size;
        private final float rot;
        private final Vec3 drift;
        private final int sprite;
        private final boolean soft;
        private final float alphaMax;

        public Puff(Vec3 at, int color, int life, double size, Vec3 drift, long seed) {
            this(at, color, life, size, drift, false, 0.45f, seed); // non-soft by default
        }

        public Puff(Vec3 at, int color, int life, double size, Vec3 drift, boolean soft, float alphaMax, long seed) {
            super(at, life, seed);
            this.color = color;
            this.size = size;
            this.drift = drift;
            this.soft = soft;
            this.alphaMax = alphaMax;
            this.rot = rng.nextFloat() * 6.28f;
            this.sprite = rng.nextInt(4);
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // Fades in over the first 15% of life, then falls linearly to zero at the end, e.g. p
            // = 0.575 gives half of alphaMax.
            float a = (p < 0.15f ? (p / 0.15f) : (1f - (p - 0.15f) / 0.85f)) * alphaMax;
            // Grows from 0.5x to 1.7x the given size over the lifetime.
            double s = size * (0.5 + 1.2 * p);
            // Displacement grows with p * life, so by the end the puff has moved drift * life.
            // Soft puffs rise 0.025 per unit of that and others 0.04.
            Vec3 c = anchor.add(drift.scale(p * life)).add(0, (soft ? 0.025 : 0.04) * p * life, 0); // buoyant rise
            if (ctx.textured) {
                float u0 = sprite * 0.25f;
                FxGeom.billboardTex(soft ? ctx.smokeSoft() : ctx.smoke(), ctx.matrix, ctx.camLeft, ctx.camUp, c, s,
                        rot + p * 0.6f, color, a, u0, u0 + 0.25f);
            } else {
                // The untextured fallback is drawn at 60% size and alpha. Soft puffs blend
                // translucently and the rest additively.
                FxGeom.billboard(soft ? ctx.translucent : ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, c, s * 0.6,
                        rot, color, a * 0.6f);
            }
        }
    }

    // ── Spark burst: sparks flung from a ring, each a star glint with a comet ribbon ──

    public static class SparkBurst extends FxEffect {
        private final int color;
        private final int bright;
        private final Vec3[] start;
        private final Vec3[] vel;
        private final float[] size;
        private final float[] phase;
        private final int count;

        public SparkBurst(Vec3 at, int color, int life, int count, double ringRadius, double speed, double upBias, long seed) {
            super(at, life, seed);
            this.count = count;
            this.color = color;
            this.bright = FxGeom.lighten(color, 0.75f);
            start = new Vec3[count]; vel = new Vec3[count]; size = new float[count]; phase = new float[count];
            for (int i = 0; i < count; i++) {
                double a = rng.nextDouble() * 6.28;
                start[i] = at.add(Math.cos(a) * ringRadius, rng.nextDouble() * 0.15, Math.sin(a) * ringRadius);
                double up = upBias * (0.5 + rng.nextDouble());
                vel[i] = new Vec3(Math.cos(a) * (0.6 + rng.nextDouble() * 0.6), up, Math.sin(a) * (0.6 + rng.nextDouble() * 0.6)).scale(speed);
                size[i] = 0.035f + rng.nextFloat() * 0.045f;
                phase[i] = rng.nextFloat() * 6.28f;
            }
        }

        private Vec3 at(int i, float t) {
            // This is the integral of exp(-0.14 s) from 0 to t, so each spark slows and travels at
            // most vel / 0.14 (about 7.1x vel). At t = 10 the factor is about 5.38. Gravity adds a
            // drop of 0.002 * t^2.
            double drag = (1 - Math.exp(-t * 0.14)) / 0.14;
            return start[i].add(vel[i].scale(drag)).add(0, -0.004 * t * t * 0.5, 0);
        }

        @Override
        public void render(FxContext ctx) {
            float t = age + ctx.partial;
            float p = progress(ctx.partial);
            // Fully opaque for 60% of life, then a linear fade over the last 40%.
            float a = p < 0.6f ? 1f : (1f - p) / 0.4f;
            // Far away only half the sparks are drawn, rounded down, so a burst of 1 draws
            // nothing.
            int n = lod > 0.75f ? count : count / 2; // LOD: fewer sparks far away
            for (int i = 0; i < n; i++) {
                Vec3 c = at(i, t);
                // The tail point is 1.5 ticks back, clamped at t = 0. A negative t would give a
                // negative drag term and put the tail behind the start.
                Vec3 prev = at(i, Math.max(0, t - 1.5f));
                float tw = 0.6f + 0.4f * (float) Math.sin(t * 0.9 + phase[i]); // twinkle brightness
                // comet streak (additive ribbon)
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, prev, c, size[i] * 0.5, color, 0f, a * 0.8f);
                // a soft coloured bloom plus a smaller turning glint (white or bright tint)
                float u0 = 0.5f; // bloom core quadrant
                // The bloom uses quadrant 2 at 2.2x size and 35% alpha. The glint below uses
                // quadrant 0, and every third spark's glint is pure white.
                FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp, c, size[i] * 2.2, 0f, color, a * 0.35f, u0, u0 + 0.25f);
                FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp, c, size[i], phase[i] + t * 0.3f,
                        (i % 3 == 0) ? 0xFFFFFF : bright, a * tw, 0f, 0.25f);
            }
        }
    }

    // ── Debris chunks: soft shards flung and tumbling ──

    public static class Debris extends FxEffect {
        private final int color;
        private final int color2;
        private final Vec3[] vel;
        private final float[] size;
        private final float[] spin;
        private final int count;

        public Debris(Vec3 at, int color, int life, int count, double speed, long seed) {
            super(at, life, seed);
            this.count = count;
            this.color = color;
            this.color2 = FxGeom.darken(color, 0.35f);
            vel = new Vec3[count]; size = new float[count]; spin = new float[count];
            for (int i = 0; i < count; i++) {
                double a = rng.nextDouble() * 6.28;
                // Vertical speed is always 1.2 to 2.4 times speed, so every chunk is thrown
                // upward.
                vel[i] = new Vec3(Math.cos(a) * (0.4 + rng.nextDouble() * 0.8), 1.2 + rng.nextDouble() * 1.2, Math.sin(a) * (0.4 + rng.nextDouble() * 0.8)).scale(speed);
                size[i] = 0.025f + rng.nextFloat() * 0.03f;
                spin[i] = rng.nextFloat() * 6.28f;
            }
        }

        @Override
        public void render(FxContext ctx) {
            float t = age + ctx.partial;
            float p = progress(ctx.partial);
            float a = (p < 0.7f ? 0.95f : 0.95f * (1f - p) / 0.3f);
            // soft chunks flung under gravity, alternating 2 colours
            int n = lod > 0.75f ? count : count / 2;
            for (int i = 0; i < n; i++) {
                double y = vel[i].y * t - 0.018 * t * t * 0.5;
                // Once the arc comes back down, chunks stay 0.02 above the anchor and do not sink
                // below it.
                if (y < 0.02) y = 0.02; // settle onto the ground
                Vec3 c = anchor.add(vel[i].x * t * 0.9, y, vel[i].z * t * 0.9);
                FxGeom.billboardTex(ctx.smokeSoft(), ctx.matrix, ctx.camLeft, ctx.camUp, c, size[i],
                        spin[i] + t * 0.4f, (i % 2 == 0) ? color : color2, a, 0.5f, 0.75f);
            }
        }
    }

    // ── Single glowing streak between two points ──

    public static class Streak extends FxEffect {
        private final Vec3 from; private final Vec3 to;
        private final int color;
        private final double width;

        public Streak(Vec3 from, Vec3 to, int color, int life, double width, long seed) {
            // The anchor is the midpoint of the two end points.
            super(from.add(to).scale(0.5), life, seed);
            this.from = from; this.to = to; this.color = color; this.width = width;
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // Quadratic fade. Width grows to 2.5x by the end. The wide outer ribbon is a faint
            // glow and the narrow one a lightened core.
            float a = (1f - p) * (1f - p);
            double w = width * (1 + p * 1.5);
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, from, to, w * 2.2, color, a * 0.25f, a * 0.25f);
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, from, to, w, FxGeom.lighten(color, 0.6f), a * 0.8f, a * 0.8f);
        }
    }

    // ── Confetti: star shards flung up and spinning ──

    public static class Confetti extends FxEffect {
        private final int[] colors;
        private final Vec3[] vel;
        private final float[] spin;
        private final float[] size;
        private final int[] sprite; // star sprite quadrant
        private final int count;

        public Confetti(Vec3 at, int color, int life, int count, double speed, long seed) {
            super(at, life, seed);
            this.count = count;
            // Colours cycle by i % 4, so every fourth shard is white.
            this.colors = new int[]{color, FxGeom.lighten(color, 0.5f), 0xFFFFFF, FxGeom.lighten(color, 0.8f)};
            vel = new Vec3[count]; spin = new float[count]; size = new float[count]; sprite = new int[count];
            for (int i = 0; i < count; i++) {
                double a = rng.nextDouble() * 6.28;
                // e runs from 0.35 to 1.25 and sets the elevation only, because the vector is
                // normalized. At e = 1.25 the horizontal factor is 0.25 against 1.25 up, a steep
                // throw. Speed is 0.5x to 1.5x.
                double e = rng.nextDouble() * 0.9 + 0.35;
                double sp = speed * (0.5 + rng.nextDouble());
                vel[i] = new Vec3(Math.cos(a) * (1 - e * 0.6), e, Math.sin(a) * (1 - e * 0.6))
                        .normalize().scale(sp);
                spin[i] = (rng.nextFloat() - 0.5f) * 0.6f;
                size[i] = 0.06f + rng.nextFloat() * 0.08f;
                // nextInt(3) means quadrant 3 is never used for confetti.
                sprite[i] = rng.nextInt(3);
            }
        }

        @Override
        public void render(FxContext ctx) {
            float t = age + ctx.partial;
            float p = progress(ctx.partial);
            float a = p < 0.7f ? 1f : (1f - p) / 0.3f;
            // glitter confetti: star shards that move and spin, don't flip
            int n = lod > 0.75f ? count : count / 2;
            for (int i = 0; i < n; i++) {
                double drag = 1 - Math.exp(-t * 0.12);
                // Travel approaches vel / 0.12 (about 8.3x vel), while gravity adds a drop of
                // 0.005 * t^2.
                Vec3 c = anchor.add(vel[i].scale(drag / 0.12)).add(0, -0.01 * t * t * 0.5 + 0.0, 0); // fall
                float tw = 0.6f + 0.4f * (float) Math.sin(t * 0.8 + i); // sparkle twinkle
                star(ctx, c, sprite[i], size[i], spin[i] * t, colors[i % colors.length], a * tw);
            }
        }
    }

    // ── Paper confetti: coloured strips tumbling to the ground ──

    public static class PaperConfetti extends FxEffect {
        private static final int[] COLORS = {0xFF4A4A, 0xFFC93A, 0x4ACB5C, 0x3FA7FF, 0xC061F0, 0xFF7AB8};
        private final Vec3[] vel;
        private final float[] spin;
        private final float[] size;
        private final float[] phase;

        public PaperConfetti(Vec3 at, int life, int count, double speed, long seed) {
            super(at, life, seed);
            vel = new Vec3[count]; spin = new float[count]; size = new float[count]; phase = new float[count];
            for (int i = 0; i < count; i++) {
                double a = rng.nextDouble() * 6.28;
                // Vertical component runs from -0.2 to 1.1. The horizontal part always has length
                // 1, so normalize never sees a zero vector.
                double up = rng.nextDouble() * 1.3 - 0.2; // mostly upward, a few slightly downward
                vel[i] = new Vec3(Math.cos(a), up, Math.sin(a)).normalize().scale(speed * (0.35 + rng.nextDouble()));
                spin[i] = (rng.nextFloat() - 0.5f) * 0.7f;
                size[i] = 0.025f + rng.nextFloat() * 0.025f;
                phase[i] = rng.nextFloat() * 6.28f;
            }
        }

        @Override
        public void render(FxContext ctx) {
            float t = age + ctx.partial;
            float p = progress(ctx.partial);
            // (1 - p) * 4 equals 1 at p = 0.75, so the fade starts without a jump.
            float a = p < 0.75f ? 1f : (1f - p) * 4f; // gradual fade over the last 25%
            int n = lod > 0.75f ? vel.length : vel.length / 2;
            double out = (1 - Math.exp(-t * 0.16)) / 0.16;
            // t - 6(1 - e^(-t/6)) grows like t^2/12 at first and like t - 6 later. The drop starts
            // slowly and then settles to a steady sink of 0.035 per tick. At t = 6 the fall is
            // about 0.077.
            double fall = 0.035 * Math.max(0.0, t - 6 * (1 - Math.exp(-t / 6f))); // delayed drop → straighter flight
            for (int i = 0; i < n; i++) {
                // paper strips: a gentle side-to-side flutter plus tumbling, and a front/back
                // shade shift so the strips catch flat light like real paper.
                double sway = 0.06 * Math.sin(t * 0.22 + phase[i]);
                // The fall rate multiplier is 0.7 to 1.2 in steps of 0.1 by i % 6. That index
                // matches the colour index, so each colour sinks at its own rate.
                Vec3 c = anchor.add(vel[i].x * out + sway, vel[i].y * out - fall * (0.7 + 0.1 * (i % 6)),
                        vel[i].z * out);
                int rgb = COLORS[i % COLORS.length];
                // The shade switches each time this sine changes sign, and the back face is
                // lightened.
                boolean face = Math.sin(t * 0.45 + phase[i]) > 0;
                FxGeom.billboard(ctx.translucent, ctx.matrix, ctx.camLeft, ctx.camUp, c, size[i],
                        spin[i] * t + phase[i], face ? rgb : FxGeom.lighten(rgb, 0.35f), a);
            }
        }
    }

    // ── Falling petals: leaves drift down ──

    public static class Petals extends FxEffect {
        private final int color;
        private final int color2;
        private final Vec3[] vel;
        private final float[] spin;
        private final float[] size;
        private final float[] phase;
        private final int count;

        public Petals(Vec3 at, int color, int life, int count, double speed, long seed) {
            super(at, life, seed);
            this.count = count;
            this.color = color;
            this.color2 = FxGeom.lighten(color, 0.45f);
            vel = new Vec3[count]; spin = new float[count]; size = new float[count]; phase = new float[count];
            for (int i = 0; i < count; i++) {
                double a = rng.nextDouble() * 6.28;
                // e runs from 0.2 to 0.8 and only sets the elevation, since the vector is
                // normalized below.
                double e = rng.nextDouble() * 0.6 + 0.2; // burst up, then fall
                vel[i] = new Vec3(Math.cos(a) * (1 - e * 0.5), e, Math.sin(a) * (1 - e * 0.5)).normalize().scale(speed * (0.5 + rng.nextDouble()));
                spin[i] = (rng.nextFloat() - 0.5f) * 0.5f;
                size[i] = 0.09f + rng.nextFloat() * 0.08f;
                phase[i] = rng.nextFloat() * 6.28f;
            }
        }

        @Override
        public void render(FxContext ctx) {
            float t = age + ctx.partial;
            float p = progress(ctx.partial);
            float a = p < 0.7f ? 0.95f : 0.95f * (1f - p) / 0.3f;
            int n = lod > 0.75f ? count : count / 2;
            // Petals drift down and SPIN in place. The spin only turns the angle (keeping scale
            // constant) so a petal never flips/disappears mirror-style.
            for (int i = 0; i < n; i++) {
                double drag = 1 - Math.exp(-t * 0.15);
                double flutter = Math.sin(t * 0.25 + phase[i]) * 0.12;
                // Gravity drops 0.002 * t^2. The flutter sways x by up to 0.12 and z by up to
                // 0.06, and lifts y by up to 0.036.
                Vec3 c = anchor.add(vel[i].scale(drag / 0.15))
                        .add(flutter, -0.004 * t * t * 0.5 + Math.abs(flutter) * 0.3, flutter * 0.5);
                // feather sprite: a soft petal blob, alternating two tones
                FxGeom.billboardTex(ctx.feather(), ctx.matrix, ctx.camLeft, ctx.camUp, c, size[i],
                        phase[i] + spin[i] * t, (i % 2 == 0) ? color : color2, a, 0.55f, 1.0f);
            }
        }
    }

    // ── Drifting twinkles: star glints orbit the anchor and pulse ──

    public static class Sparkles extends FxEffect {
        private final int color;
        private final double radius;
        private final double height;
        private final int count;
        private final float[] phase;
        private final double[] ang;
        private final double[] rad;

        public Sparkles(Vec3 at, int color, int life, int count, double radius, double height, long seed) {
            super(at, life, seed);
            this.color = color;
            this.radius = radius;
            this.height = height;
            this.count = count;
            phase = new float[count]; ang = new double[count]; rad = new double[count];
            for (int i = 0; i < count; i++) {
                // Unlike the other effects' phases, this is a starting height fraction in [0, 1),
                // not an angle.
                phase[i] = rng.nextFloat();
                ang[i] = rng.nextDouble() * 6.28;
                rad[i] = radius * (0.3 + 0.7 * rng.nextDouble());
            }
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // Fades in over the first 15%, holds, then fades out over the last 30%.
            float env = p < 0.15f ? p / 0.15f : (p > 0.7f ? (1f - p) / 0.3f : 1f);
            int n = lod > 0.75f ? count : count / 2;
            int bright = FxGeom.lighten(color, 0.7f);
            // each twinkle rises along one looping lane (phase), so motes drift up and fade out
            // at the top while fresh ones spawn below — continuous, never one at a time.
            for (int i = 0; i < n; i++) {
                // Over the whole life each mote climbs 0.9 of the height, wrapping back to the
                // bottom. For example, phase 0.5 at p = 0.6 gives 1.04 % 1 = 0.04.
                float h = (phase[i] + p * 0.9f) % 1f;
                // The orbit angle follows ctx.time rather than age, at 0.02 rad per unit.
                double a = ang[i] + ctx.time * 0.02;
                Vec3 c = anchor.add(Math.cos(a) * rad[i], h * height, Math.sin(a) * rad[i]);
                float tw = 0.4f + 0.6f * (float) Math.abs(Math.sin(ctx.time * 0.35 + i * 1.7));
                // Only quadrants 0 and 1 are used. Size runs from 0.05 to 0.1, and alpha drops by
                // up to 60% toward the top.
                star(ctx, c, i % 2, 0.05 + 0.05 * tw, ctx.time * 0.03f + i,
                        (i % 3 == 0) ? bright : color, env * tw * (1f - h * 0.6f));
            }
        }
    }
}
