package com.solvinix.client.fx;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.phys.Vec3;

/**
 * First set of FX: ground rings, flashes, rising spirals, ray bursts, arrow-like projectiles and
 * muzzle cones.
 */
public final class FxEffects {
    private FxEffects() {}

    // ── Flat ring on the ground, growing (or shrinking) from r0 to r1 ──

    public static class Ring extends FxEffect {
        private final int color;
        private final double r0, r1, thick;

        public Ring(Vec3 at, int color, int life, double r0, double r1, double thick, long seed) {
            super(at, life, seed);
            this.color = color; this.r0 = r0; this.r1 = r1; this.thick = thick;
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // Ease-out growth: fast at first, settling at r1.
            double e = 1 - (1 - p) * (1 - p);
            double r = r0 + (r1 - r0) * e;
            float a = (1f - p) * 0.9f;
            int segs = lod > 0.75f ? 40 : 20;
            Vec3 c = anchor.add(0, 0.02, 0);
            // a soft wide halo under a bright thin core
            FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r, thick * 2.5, color, a * 0.3f, segs);
            FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r, thick, FxGeom.lighten(color, 0.4f), a, segs);
        }
    }

    // ── Short bright flash: a glow that pops then fades ──

    public static class Flash extends FxEffect {
        private final int color;
        private final double size;

        public Flash(Vec3 at, int color, int life, double size, long seed) {
            super(at, life, seed);
            this.color = color; this.size = size;
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // Reaches full size in the first 20% of life, then shrinks a little while fading.
            double s = size * (p < 0.2f ? 0.5 + 2.5 * p : 1.0 - 0.3 * (p - 0.2f) / 0.8f);
            float a = p < 0.2f ? 1f : (1f - p) / 0.8f;
            FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, anchor, s, 0f, color, a * 0.45f);
            FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, anchor, s * 0.45, 0.785f,
                    FxGeom.lighten(color, 0.7f), a);
        }
    }

    // ── Sparks spiralling up around a column ──

    public static class Spiral extends FxEffect {
        private final int color;
        private final int count;
        private final double radius, height;
        private final float[] phase;

        public Spiral(Vec3 at, int color, int life, int count, double radius, double height, long seed) {
            super(at, life, seed);
            this.color = color; this.count = Math.max(1, count); this.radius = radius; this.height = height;
            phase = new float[this.count];
            for (int i = 0; i < this.count; i++) phase[i] = (float) (i * 2 * Math.PI / this.count + rng.nextFloat() * 0.3f);
        }

        private Vec3 at(int i, float p) {
            // Each spark climbs the full height over the life, turning 1.5 times; the radius
            // narrows by 40% near the top.
            double a = phase[i] + p * Math.PI * 3;
            double r = radius * (1 - 0.4 * p);
            return anchor.add(Math.cos(a) * r, height * p, Math.sin(a) * r);
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            float a = p < 0.75f ? 1f : (1f - p) / 0.25f;
            int n = lod > 0.75f ? count : Math.max(1, count / 2);
            for (int i = 0; i < n; i++) {
                Vec3 c = at(i, p);
                Vec3 tail = at(i, Math.max(0f, p - 0.06f));
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, tail, c, 0.025, color, 0f, a * 0.8f);
                FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, c, 0.05, 0f,
                        FxGeom.lighten(color, 0.6f), a);
            }
        }
    }

    // ── Rays bursting out from a point ──

    public static class Rays extends FxEffect {
        private final int color;
        private final int count;
        private final double length, width;
        private final Vec3[] dirs;

        /** {@code flat} keeps every ray horizontal; otherwise rays point all around. */
        public Rays(Vec3 at, int color, int life, int count, double length, double width, boolean flat, long seed) {
            super(at, life, seed);
            this.color = color; this.count = Math.max(1, count); this.length = length; this.width = width;
            dirs = new Vec3[this.count];
            for (int i = 0; i < this.count; i++) {
                double yaw = i * 2 * Math.PI / this.count + rng.nextDouble() * 0.4;
                double pitch = flat ? 0 : (rng.nextDouble() - 0.5) * Math.PI * 0.9;
                dirs[i] = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
            }
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // The tip shoots out quickly and the base follows, so each ray detaches and thins.
            double tip = length * Math.min(1, p * 2.5);
            double base = length * Math.max(0, p * 1.4 - 0.3);
            if (tip <= base) return;
            float a = 1f - p;
            int n = lod > 0.75f ? count : Math.max(1, count / 2);
            for (int i = 0; i < n; i++) {
                Vec3 p0 = anchor.add(dirs[i].scale(base));
                Vec3 p1 = anchor.add(dirs[i].scale(tip));
                FxGeom.ribbonTapered(ctx.additive, ctx.matrix, ctx.cam, p0, p1, width, 0.0, color, a, color, a * 0.2f);
            }
        }
    }

    // ── Projectile: a streak along an arc, then the effects of its landing ──

    public static class Projectile extends FxEffect {
        private final Vec3 from, to;
        private final int color;
        private final float width;
        private final double arc;
        private final Supplier<List<FxEffect>> onHit;

        /**
         * {@code arc} is the height of the arc per block of distance; {@code onHit} runs when the
         * projectile lands and returns the effects to spawn there (or null).
         */
        public Projectile(Vec3 from, Vec3 to, int color, int life, float width, double arc,
                          Supplier<List<FxEffect>> onHit, long seed) {
            super(from.add(to).scale(0.5), Math.max(1, life), seed);
            this.from = from; this.to = to; this.color = color; this.width = width; this.arc = arc; this.onHit = onHit;
        }

        private Vec3 at(double t) {
            double h = arc * from.distanceTo(to) * 4 * t * (1 - t);
            return from.add(to.subtract(from).scale(t)).add(0, h, 0);
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            Vec3 head = at(p);
            Vec3 tail = at(Math.max(0, p - 0.15));
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, tail, head, width, color, 0f, 0.9f);
        }

        @Override
        public List<FxEffect> onFinish() {
            return onHit == null ? null : onHit.get();
        }
    }

    // ── Cone: a short blast fanning out along a direction (muzzle flash) ──

    public static class Cone extends FxEffect {
        private final Vec3 dir;
        private final int color;
        private final double halfAngle, length;
        private final int count;
        private final float[] spin;

        /** {@code angleDeg} is the half opening of the cone, {@code length} its reach in blocks. */
        public Cone(Vec3 at, Vec3 dir, int color, int life, double angleDeg, double length, int count, long seed) {
            super(at, life, seed);
            this.dir = dir.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : dir.normalize();
            this.color = color; this.halfAngle = Math.toRadians(angleDeg); this.length = length;
            this.count = Math.max(1, count);
            spin = new float[this.count];
            for (int i = 0; i < this.count; i++) spin[i] = rng.nextFloat() * 6.28f;
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            float a = 1f - p;
            double reach = length * (0.4 + 0.6 * Math.min(1, p * 3));
            // Two axes across the cone direction.
            Vec3 side = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : dir.cross(new Vec3(0, 1, 0)).normalize();
            Vec3 up = side.cross(dir).normalize();
            double spread = Math.tan(halfAngle) * reach;
            for (int i = 0; i < count; i++) {
                double ang = spin[i] + i * 2 * Math.PI / count;
                Vec3 tip = anchor.add(dir.scale(reach))
                        .add(side.scale(Math.cos(ang) * spread)).add(up.scale(Math.sin(ang) * spread));
                FxGeom.ribbonTapered(ctx.additive, ctx.matrix, ctx.cam, anchor, tip, reach * 0.25, 0.0,
                        FxGeom.lighten(color, 0.3f), a, color, 0f);
            }
            FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, anchor.add(dir.scale(reach * 0.3)),
                    reach * 0.5, 0f, color, a * 0.6f);
        }
    }
}
