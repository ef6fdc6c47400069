/*
 * Collects the concrete effects. Each one is an FxEffect subclass that fixes its random layout
 * (directions, phases, sizes) in the constructor from the seeded rng, then recomputes every
 * position each frame from progress or from age plus partial, so render keeps no motion state
 * between frames. All drawing goes through FxGeom helpers writing into the context's batches,
 * mostly the additive one. When lod is 0.75 or less, counts or segment numbers are halved.
 * Projectile chains into further effects through onFinish, and HoloText alone works the pose stack
 * and font directly.
 */
package com.solvinix.client.fx;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The FX effects, in three sets. First: ground rings, flashes, rising spirals, ray bursts,
 * arrow-like projectiles and muzzle cones.
 */
public final class FxEffects {
    /**
     * Only a holder for the nested effect types and the star helper; never instantiated.
     */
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
            // Example: at p = 0.5 the eased fraction e is 0.75, so with r0 = 1 and r1 = 5 the
            // radius is 4.
            double r = r0 + (r1 - r0) * e;
            // Alpha starts at 0.9 and falls linearly to 0 at the end of life.
            float a = (1f - p) * 0.9f;
            // Half the segments when the effect is far enough for lod to drop to 0.75 or below.
            int segs = lod > 0.75f ? 40 : 20;
            // Raised 0.02 so the ring draws just above a ground-level anchor rather than level
            // with it.
            Vec3 c = anchor.add(0, 0.02, 0);
            // a soft wide halo under a bright thin core
            FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r, thick * 2.5, color, a * 0.3f, segs);
            // The core uses a lightened tint of the same colour at full alpha, and the halo under
            // it uses 30%.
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
            // At p = 0.2 both branches give 1, so the fade starts without a jump and reaches 0 at
            // the end.
            float a = p < 0.2f ? 1f : (1f - p) / 0.8f;
            FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, anchor, s, 0f, color, a * 0.45f);
            // The inner core is 45% as large, turned 0.785 rad against the outer quad, and drawn
            // in a lighter tint at full alpha.
            FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, anchor, s * 0.45, 0.785f,
                    FxGeom.lighten(color, 0.7f), a);
        }
    }

    // ── Sparks spiralling up around a column ──

    public static class Spiral extends FxEffect {
        private final int color;
        private final int count;
        private final double radius, height;
        /**
         * Starting angle of each spark around the column, in radians.
         */
        private final float[] phase;

        public Spiral(Vec3 at, int color, int life, int count, double radius, double height, long seed) {
            super(at, life, seed);
            // Count is clamped to at least 1, which keeps the i * 2π / count spacing from dividing
            // by zero.
            this.color = color; this.count = Math.max(1, count); this.radius = radius; this.height = height;
            phase = new float[this.count];
            // Sparks are spaced evenly around the circle, each nudged by up to 0.3 rad.
            for (int i = 0; i < this.count; i++) phase[i] = (float) (i * 2 * Math.PI / this.count + rng.nextFloat() * 0.3f);
        }

        private Vec3 at(int i, float p) {
            // Each spark climbs the full height over the life, turning 1.5 times; the radius
            // narrows by 40% near the top.
            double a = phase[i] + p * Math.PI * 3;
            double r = radius * (1 - 0.4 * p);
            // Example: at p = 0.5 a spark sits at half height, on 0.8 of the radius, turned 1.5π
            // past its phase.
            return anchor.add(Math.cos(a) * r, height * p, Math.sin(a) * r);
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // Alpha is full until 75% of life, then falls linearly to 0.
            float a = p < 0.75f ? 1f : (1f - p) / 0.25f;
            // Far away only half the sparks draw, but never fewer than one.
            int n = lod > 0.75f ? count : Math.max(1, count / 2);
            for (int i = 0; i < n; i++) {
                Vec3 c = at(i, p);
                // The tail lags the head by 0.06 of the life and is clamped at 0, so early on the
                // trail starts at the base.
                Vec3 tail = at(i, Math.max(0f, p - 0.06f));
                // A thin trail that runs from alpha 0 at the tail to 0.8a at the head, capped by a
                // small lightened glow.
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
        /**
         * Unit directions: the cos/sin product form always has length 1, so scaling by a distance
         * gives that distance.
         */
        private final Vec3[] dirs;

        /** {@code flat} keeps every ray horizontal; otherwise rays point all around. */
        public Rays(Vec3 at, int color, int life, int count, double length, double width, boolean flat, long seed) {
            super(at, life, seed);
            this.color = color; this.count = Math.max(1, count); this.length = length; this.width = width;
            dirs = new Vec3[this.count];
            for (int i = 0; i < this.count; i++) {
                double yaw = i * 2 * Math.PI / this.count + rng.nextDouble() * 0.4;
                // Pitch spans ±0.45π around the horizontal when not flat.
                double pitch = flat ? 0 : (rng.nextDouble() - 0.5) * Math.PI * 0.9;
                dirs[i] = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
            }
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // The tip shoots out quickly and the base follows, so each ray detaches and thins.
            double tip = length * Math.min(1, p * 2.5);
            // Traced: the tip reaches full length at p = 0.4. The base starts moving at p ≈ 0.21
            // and passes the full length near p ≈ 0.93. At p = 0.5 the ray spans 0.4 to 1.0 of
            // length.
            double base = length * Math.max(0, p * 1.4 - 0.3);
            // From about p = 0.93 the base has caught up with the tip, so nothing draws for the
            // rest of the life.
            if (tip <= base) return;
            float a = 1f - p;
            int n = lod > 0.75f ? count : Math.max(1, count / 2);
            for (int i = 0; i < n; i++) {
                Vec3 p0 = anchor.add(dirs[i].scale(base));
                Vec3 p1 = anchor.add(dirs[i].scale(tip));
                // Each ray tapers from full width at the base to 0 at the tip, and its alpha falls
                // from a to 0.2a along it.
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
            // The anchor is the flight's midpoint, so the distance LOD is measured there. Life is
            // at least 1 tick.
            super(from.add(to).scale(0.5), Math.max(1, life), seed);
            this.from = from; this.to = to; this.color = color; this.width = width; this.arc = arc; this.onHit = onHit;
        }

        private Vec3 at(double t) {
            // 4t(1 - t) is 0 at both ends and 1 at t = 0.5. Example: ends 10 blocks apart with arc
            // 0.2 peak 2 blocks above the straight line.
            double h = arc * from.distanceTo(to) * 4 * t * (1 - t);
            // Straight-line interpolation from start to end plus that vertical lift, so t = 0 and
            // t = 1 land exactly on the end points.
            return from.add(to.subtract(from).scale(t)).add(0, h, 0);
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            Vec3 head = at(p);
            // The tail trails the head by 0.15 of the flight, clamped at the start point.
            Vec3 tail = at(Math.max(0, p - 0.15));
            // The streak keeps a constant 0.9 alpha at the head and does not fade with life. It
            // ends when the effect ends.
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, tail, head, width, color, 0f, 0.9f);
        }

        @Override
        public List<FxEffect> onFinish() {
            // The supplier runs only here, at landing, so the hit effects are not built until
            // then. A null supplier means nothing follows.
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
            // A zero-length direction would make normalize produce NaN, so it falls back to
            // straight up.
            this.dir = dir.lengthSqr() < 1e-9 ? new Vec3(0, 1, 0) : dir.normalize();
            this.color = color; this.halfAngle = Math.toRadians(angleDeg); this.length = length;
            this.count = Math.max(1, count);
            spin = new float[this.count];
            // A random starting angle per streak, so each blast's fan is arranged differently.
            for (int i = 0; i < this.count; i++) spin[i] = rng.nextFloat() * 6.28f;
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            float a = 1f - p;
            // Reach starts at 40% of length and reaches full at p = 1/3. For example, p = 0.1
            // gives 0.58 of length.
            double reach = length * (0.4 + 0.6 * Math.min(1, p * 3));
            // Two axes across the cone direction.
            Vec3 side = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : dir.cross(new Vec3(0, 1, 0)).normalize();
            // Example: dir (0, 1, 0) gives side (1, 0, 0) and up (0, 0, 1), so side, up and dir
            // are mutually perpendicular.
            Vec3 up = side.cross(dir).normalize();
            // Radius of the fan at the tip. A 30° half angle at reach 2 gives about 1.15.
            double spread = Math.tan(halfAngle) * reach;
            for (int i = 0; i < count; i++) {
                // An even spacing around the fan, offset by each streak's random spin.
                double ang = spin[i] + i * 2 * Math.PI / count;
                Vec3 tip = anchor.add(dir.scale(reach))
                        .add(side.scale(Math.cos(ang) * spread)).add(up.scale(Math.sin(ang) * spread));
                // Each streak starts at the muzzle 0.25 of reach wide in a lightened tint and
                // narrows to nothing at its tip, where alpha reaches 0.
                FxGeom.ribbonTapered(ctx.additive, ctx.matrix, ctx.cam, anchor, tip, reach * 0.25, 0.0,
                        FxGeom.lighten(color, 0.3f), a, color, 0f);
            }
            // A glow 30% of the way out, half the reach in size, at 60% of the fade alpha.
            FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, anchor.add(dir.scale(reach * 0.3)),
                    reach * 0.5, 0f, color, a * 0.6f);
        }
    }

    // Second set of FX: floating holographic text, light pillars, shock rings, ground seals and
    // double helices.

    // ── Holographic text that pops in, rises and fades ──

    public static class HoloText extends FxEffect {
        private final String title;
        private final String sub;
        private final int color;
        private final float scale;
        private final double rise;

        /**
         * {@code sub} is an optional smaller line (null or empty for none); {@code rise} is how
         * far the text drifts up over its life (negative sinks it).
         */
        public HoloText(Vec3 at, String title, String sub, int color, int life, float scale, double rise, long seed) {
            super(at, life, seed);
            // A null title becomes empty so width and drawing always get a string. sub stays null,
            // and render checks it.
            this.title = title == null ? "" : title;
            this.sub = sub;
            this.color = color;
            this.scale = scale;
            this.rise = rise;
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // Pops to 115% in the first 10% of life, settles at 100%, fades over the last 25%.
            float pop = p < 0.1f ? 0.4f + 7.5f * p : p < 0.2f ? 1.15f - 1.5f * (p - 0.1f) : 1f;
            float a = p < 0.75f ? 1f : (1f - p) / 0.25f;
            // The floor of 4 keeps the alpha byte out of the 0–3 range that Minecraft's Font
            // treats as unset and draws opaque.
            int alpha = Math.max(4, Math.min(255, (int) (a * 255)));
            // The rise eases out like Ring's growth, so the text covers three quarters of rise by
            // mid-life.
            Vec3 pos = anchor.add(0, rise * (1 - (1 - p) * (1 - p)), 0);
            // Tells the frame's owner that text was queued into the shared buffers this frame.
            ctx.textUsed = true;
            // The translate, rotate and scale below stay inside this push and are undone by the
            // popPose at the end.
            ctx.pose.pushPose();
            ctx.pose.translate(pos.x, pos.y, pos.z);
            // Applying the camera orientation turns the text plane to face the viewer.
            ctx.pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
            float s = 0.025f * scale * pop;
            // Font coordinates grow downward, so y is flipped. 0.025 blocks per font unit at scale
            // 1.
            ctx.pose.scale(s, -s, s);
            Matrix4f mm = ctx.pose.last().pose();
            float w = ctx.font.width(title);
            // Centred by half its width and lifted 12 font units above the anchor. The alpha sits
            // in the top byte and the RGB below, and SEE_THROUGH lets it show through blocks.
            ctx.font.drawInBatch(title, -w / 2f, -12f, (alpha << 24) | (color & 0xFFFFFF), false, mm, ctx.buffers,
                    Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
            if (sub != null && !sub.isEmpty()) {
                // This scale stacks on the title's scale, so the subtitle is 60% of title size.
                // Its offset of 4 is in those smaller units.
                ctx.pose.scale(0.6f, 0.6f, 0.6f);
                Matrix4f sm = ctx.pose.last().pose();
                // The subtitle is always white, at the same alpha as the title.
                ctx.font.drawInBatch(sub, -ctx.font.width(sub) / 2f, 4f, (alpha << 24) | 0xFFFFFF, false, sm, ctx.buffers,
                        Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
            }
            ctx.pose.popPose();
        }
    }

    // ── Pillar of light rising from the ground ──

    public static class Pillar extends FxEffect {
        private final int color;
        private final double height, radius;

        public Pillar(Vec3 at, int color, int life, double height, double radius, long seed) {
            super(at, life, seed);
            this.color = color; this.height = height; this.radius = radius;
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // Shoots up over the first 25% of life, then narrows while fading.
            double h = height * Math.min(1, p * 4);
            // After the first quarter the radius shrinks to 30% by the end. For example, p = 0.625
            // gives 0.65 of radius.
            double r = radius * (p < 0.25f ? 1 : 1 - 0.7 * (p - 0.25f) / 0.75f);
            float a = p < 0.25f ? 1f : (1f - p) / 0.75f;
            Vec3 top = anchor.add(0, h, 0);
            // A wide faint beam fading out toward the top, with a narrow bright core inside it.
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, anchor, top, r, color, a * 0.35f, 0f);
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, anchor, top, r * 0.35, FxGeom.lighten(color, 0.7f), a, 0f);
            // A ground glow 1.6 times the beam radius, its alpha going from 0.5a to 0, with half
            // the segments when far.
            FxGeom.discFlat(ctx.additive, ctx.matrix, anchor.add(0, 0.03, 0), r * 1.6, color, a * 0.5f, 0f,
                    lod > 0.75f ? 24 : 12);
        }
    }

    // ── Concentric shock rings spreading out one after another ──

    public static class ShockRings extends FxEffect {
        private final int color;
        private final double radius;
        private final int count;

        public ShockRings(Vec3 at, int color, int life, double radius, int count, long seed) {
            super(at, life, seed);
            this.color = color; this.radius = radius; this.count = Math.max(1, count);
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            int segs = lod > 0.75f ? 48 : 24;
            for (int i = 0; i < count; i++) {
                // Ring i starts i/(count+1) of the way into the life and takes the rest to spread.
                float start = (float) i / (count + 1);
                if (p < start) continue;
                // q is the ring's own progress. Example: with count 3 the rings start at p = 0,
                // 0.25 and 0.5, and at p = 0.75 the third has q = 0.5.
                float q = (p - start) / (1f - start);
                // Eased growth as in Ring: at q = 0.5 the ring is at 0.75 of radius.
                double r = radius * (1 - (1 - q) * (1 - q));
                float a = (1f - q) * 0.8f;
                // Each later ring sits 0.01 higher so overlapping rings never share a height. The
                // band widens from 0.12 to 0.22 as it spreads.
                FxGeom.ringFlat(ctx.additive, ctx.matrix, anchor.add(0, 0.03 + i * 0.01, 0), r,
                        0.12 + 0.1 * q, color, a, segs);
            }
        }
    }

    // ── Seal: a turning rune circle drawn on the ground ──

    public static class Seal extends FxEffect {
        private final int color;
        private final double radius;
        private final float turn;

        public Seal(Vec3 at, int color, int life, double radius, long seed) {
            super(at, life, seed);
            this.color = color; this.radius = radius;
            // The spin direction is fixed per seed, either way round with equal chance.
            this.turn = rng.nextBoolean() ? 1f : -1f;
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // The rotation runs on ticks rather than progress, so the spin speed does not depend
            // on the life length.
            float t = age + ctx.partial;
            // Alpha rises over the first 15%, holds until 70%, then fades over the last 30%.
            float a = p < 0.15f ? p / 0.15f : p < 0.7f ? 1f : (1f - p) / 0.3f;
            // The radius grows from 0.6 to full size during the fade-in and then stays.
            double r = radius * (p < 0.15f ? 0.6 + 0.4 * p / 0.15f : 1);
            Vec3 c = anchor;
            int segs = lod > 0.75f ? 48 : 24;
            FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r, 0.08, color, a * 0.9f, segs);
            FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r * 0.72, 0.05, FxGeom.lighten(color, 0.4f), a * 0.7f, segs);
            // A turning star polygon between the two circles.
            int pts = 6;
            // 0.04 rad per tick, so one full turn takes about 157 ticks.
            double rot = turn * t * 0.04;
            for (int i = 0; i < pts; i++) {
                // Joining each of six points to the one two steps on draws two overlapping
                // triangles, (0, 2, 4) and (1, 3, 5).
                double a0 = rot + i * 2 * Math.PI / pts, a1 = rot + (i + 2) * 2 * Math.PI / pts;
                Vec3 p0 = c.add(Math.cos(a0) * r * 0.72, 0.01, Math.sin(a0) * r * 0.72);
                Vec3 p1 = c.add(Math.cos(a1) * r * 0.72, 0.01, Math.sin(a1) * r * 0.72);
                FxGeom.ribbonCross(ctx.additive, ctx.matrix, p0, p1, 0.03, color, a * 0.8f, a * 0.8f);
            }
            // A faint fill under the circles, drawn with half the segment count.
            FxGeom.discFlat(ctx.additive, ctx.matrix, c.add(0, 0.005, 0), r, color, a * 0.25f, 0f, segs / 2);
        }
    }

    // ── Double helix climbing between two points ──

    public static class Helix extends FxEffect {
        private final Vec3 from, to;
        private final int c1, c2;
        private final float width;
        private final double radius;

        public Helix(Vec3 from, Vec3 to, int c1, int c2, int life, float width, double radius, long seed) {
            // The anchor is the start point, so the LOD is measured from there.
            super(from, life, seed);
            this.from = from; this.to = to; this.c1 = c1; this.c2 = c2; this.width = width; this.radius = radius;
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            float t = age + ctx.partial;
            // The strands grow to full length over the first 40% of life, then fade.
            double len = Math.min(1, p / 0.4);
            float a = p < 0.6f ? 1f : (1f - p) / 0.4f;
            int steps = lod > 0.75f ? 32 : 16;
            Vec3 axis = to.subtract(from);
            for (int strand = 0; strand < 2; strand++) {
                Vec3 prev = null;
                for (int i = 0; i <= steps; i++) {
                    double u = len * i / steps;
                    // Three full turns over the whole axis. The second strand is offset by π so it
                    // sits opposite, and both turn 0.15 rad per tick.
                    double ang = u * 6 * Math.PI + t * 0.15 + strand * Math.PI;
                    // The radius narrows to half at the far end.
                    double r = radius * (1 - 0.5 * u);
                    // The offsets lie in the horizontal x/z plane whatever way the axis points.
                    Vec3 pt = from.add(axis.scale(u)).add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
                    // The first point only seeds prev, so steps + 1 points give steps segments.
                    if (prev != null)
                        FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, prev, pt, width, strand == 0 ? c1 : c2,
                                a * (float) (1 - u * 0.7), a * (float) (1 - u * 0.7));
                    prev = pt;
                }
            }
        }
    }

    // Third set of FX: puffs, spark bursts, debris, streaks, star confetti, paper confetti,
    // petals and orbiting sparkles.

    /** Four-pointed star sprite stamp: {@code sprite} picks one of the 4 star quadrants. */
    private static void star(FxContext ctx, Vec3 at, int sprite, double hs, float rot, int rgb, float alpha) {
        // The star texture is split into four quadrants 0.25 wide in u; sprite must be 0..3, e.g.
        // sprite 2 samples u 0.5..0.75.
        float u0 = sprite * 0.25f;
        // Fetching through ctx.star() records the star texture for the end-of-frame flush.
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
            // Rotation and sprite come from the seeded rng, so the same seed gives the same puff.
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
            // Without textures the puff falls back to a flat-colour quad.
            if (ctx.textured) {
                float u0 = sprite * 0.25f;
                // The sprite picks one quarter of the smoke texture, and the quad turns 0.6 rad
                // over the life.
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
            // Count is not clamped. A count of 0 gives empty arrays and draws nothing.
            this.count = count;
            this.color = color;
            // The lightened glint colour is worked out once rather than every frame.
            this.bright = FxGeom.lighten(color, 0.75f);
            start = new Vec3[count]; vel = new Vec3[count]; size = new float[count]; phase = new float[count];
            for (int i = 0; i < count; i++) {
                double a = rng.nextDouble() * 6.28;
                // Sparks start spread round a ring of ringRadius, up to 0.15 above the anchor.
                start[i] = at.add(Math.cos(a) * ringRadius, rng.nextDouble() * 0.15, Math.sin(a) * ringRadius);
                // The upward push is upBias times 0.5 to 1.5.
                double up = upBias * (0.5 + rng.nextDouble());
                // Outward along the start angle, with x and z scaled independently by 0.6 to 1.2,
                // so paths lean a little off radial. The whole vector is then scaled by speed.
                vel[i] = new Vec3(Math.cos(a) * (0.6 + rng.nextDouble() * 0.6), up, Math.sin(a) * (0.6 + rng.nextDouble() * 0.6)).scale(speed);
                // Sizes run from 0.035 to 0.08.
                size[i] = 0.035f + rng.nextFloat() * 0.045f;
                phase[i] = rng.nextFloat() * 6.28f;
            }
        }

        private Vec3 at(int i, float t) {
            // This is the integral of exp(-0.14 s) from 0 to t, so each spark slows and travels at
            // most vel / 0.14 (about 7.1x vel). At t = 10 the factor is about 5.38. Gravity adds a
            // drop of 0.002 * t^2.
            double drag = (1 - Math.exp(-t * 0.14)) / 0.14;
            // Example: at t = 10 a spark has moved 5.38 times its velocity and dropped 0.2.
            return start[i].add(vel[i].scale(drag)).add(0, -0.004 * t * t * 0.5, 0);
        }

        @Override
        public void render(FxContext ctx) {
            // Age in ticks since spawn, used for motion so the physics does not depend on the life
            // length.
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
                // The twinkle runs from 0.2 to 1.0, offset per spark by its phase.
                float tw = 0.6f + 0.4f * (float) Math.sin(t * 0.9 + phase[i]); // twinkle brightness
                // comet streak (additive ribbon)
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, prev, c, size[i] * 0.5, color, 0f, a * 0.8f);
                // a soft coloured bloom plus a smaller turning glint (white or bright tint)
                float u0 = 0.5f; // bloom core quadrant
                // The bloom uses quadrant 2 at 2.2x size and 35% alpha. The glint below uses
                // quadrant 0, and every third spark's glint is pure white.
                FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp, c, size[i] * 2.2, 0f, color, a * 0.35f, u0, u0 + 0.25f);
                // The glint turns 0.3 rad per tick from its own phase.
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
            // The second tone is a darker version of color, used by every odd chunk.
            this.color2 = FxGeom.darken(color, 0.35f);
            vel = new Vec3[count]; size = new float[count]; spin = new float[count];
            for (int i = 0; i < count; i++) {
                double a = rng.nextDouble() * 6.28;
                // Vertical speed is always 1.2 to 2.4 times speed, so every chunk is thrown
                // upward.
                vel[i] = new Vec3(Math.cos(a) * (0.4 + rng.nextDouble() * 0.8), 1.2 + rng.nextDouble() * 1.2, Math.sin(a) * (0.4 + rng.nextDouble() * 0.8)).scale(speed);
                // Sizes run from 0.025 to 0.055.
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
                // A gravity arc of 0.018 per tick squared. Example: vy = 0.18 peaks at t = 10, 0.9
                // above the anchor.
                double y = vel[i].y * t - 0.018 * t * t * 0.5;
                // Once the arc comes back down, chunks stay 0.02 above the anchor and do not sink
                // below it.
                if (y < 0.02) y = 0.02; // settle onto the ground
                // Horizontal motion is linear at 90% of velocity with no drag, so chunks keep
                // sliding outward after they settle.
                Vec3 c = anchor.add(vel[i].x * t * 0.9, y, vel[i].z * t * 0.9);
                // Uses one quarter of the soft smoke texture and spins 0.4 rad per tick.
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
            // Example: width 0.1 ends at 0.25, with a glow 0.55 wide. At p = 0.5 alpha is 0.25.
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
            // Count is not clamped. A count of 0 gives empty arrays and draws nothing.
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
                // Spin rate up to ±0.3 rad per tick.
                spin[i] = (rng.nextFloat() - 0.5f) * 0.6f;
                // Sizes run from 0.06 to 0.14.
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
                // Example: at t = 10 the drag term is about 0.70, so a shard has moved about 5.8
                // times its velocity.
                double drag = 1 - Math.exp(-t * 0.12);
                // Travel approaches vel / 0.12 (about 8.3x vel), while gravity adds a drop of
                // 0.005 * t^2.
                Vec3 c = anchor.add(vel[i].scale(drag / 0.12)).add(0, -0.01 * t * t * 0.5 + 0.0, 0); // fall
                // The twinkle runs from 0.2 to 1.0, offset by index so shards do not pulse
                // together.
                float tw = 0.6f + 0.4f * (float) Math.sin(t * 0.8 + i); // sparkle twinkle
                // The turn angle is spin * t, so each shard spins at a steady rate.
                star(ctx, c, sprite[i], size[i], spin[i] * t, colors[i % colors.length], a * tw);
            }
        }
    }

    // ── Paper confetti: coloured strips tumbling to the ground ──

    public static class PaperConfetti extends FxEffect {
        /**
         * Six-colour palette. Strips take colours in turn by index.
         */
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
                // Speed varies from 0.35 to 1.35 times the given speed.
                vel[i] = new Vec3(Math.cos(a), up, Math.sin(a)).normalize().scale(speed * (0.35 + rng.nextDouble()));
                // Tumble rate up to ±0.35 rad per tick.
                spin[i] = (rng.nextFloat() - 0.5f) * 0.7f;
                // Sizes run from 0.025 to 0.05.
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
            // No count field is kept, so the number of strips comes from the array length.
            int n = lod > 0.75f ? vel.length : vel.length / 2;
            // The outward factor, the same for every strip. It approaches 1 / 0.16 = 6.25 times
            // velocity.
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
                // Drawn with alpha blending rather than additively. The angle combines a steady
                // tumble with each strip's phase.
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
            // The second tone is a lighter version of color, used by every odd petal.
            this.color2 = FxGeom.lighten(color, 0.45f);
            vel = new Vec3[count]; spin = new float[count]; size = new float[count]; phase = new float[count];
            for (int i = 0; i < count; i++) {
                double a = rng.nextDouble() * 6.28;
                // e runs from 0.2 to 0.8 and only sets the elevation, since the vector is
                // normalized below.
                double e = rng.nextDouble() * 0.6 + 0.2; // burst up, then fall
                // Speed varies from 0.5 to 1.5 times the given speed.
                vel[i] = new Vec3(Math.cos(a) * (1 - e * 0.5), e, Math.sin(a) * (1 - e * 0.5)).normalize().scale(speed * (0.5 + rng.nextDouble()));
                spin[i] = (rng.nextFloat() - 0.5f) * 0.5f;
                // Sizes run from 0.09 to 0.17.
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
                // Outward travel approaches 1 / 0.15, about 6.7 times velocity.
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
                // Each mote orbits at 0.3 to 1.0 of radius, fixed for its life.
                rad[i] = radius * (0.3 + 0.7 * rng.nextDouble());
            }
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // Fades in over the first 15%, holds, then fades out over the last 30%.
            float env = p < 0.15f ? p / 0.15f : (p > 0.7f ? (1f - p) / 0.3f : 1f);
            // Far away only half the motes draw, rounded down.
            int n = lod > 0.75f ? count : count / 2;
            // The lightened tint is worked out once per frame and used by every third mote.
            int bright = FxGeom.lighten(color, 0.7f);
            // each twinkle rises along one looping lane (phase), so motes drift up and fade out
            // at the top while fresh ones spawn below — continuous, never one at a time.
            for (int i = 0; i < n; i++) {
                // Over the whole life each mote climbs 0.9 of the height, wrapping back to the
                // bottom. For example, phase 0.5 at p = 0.6 gives 1.04 % 1 = 0.04.
                float h = (phase[i] + p * 0.9f) % 1f;
                // The orbit angle follows ctx.time rather than age, at 0.02 rad per unit.
                double a = ang[i] + ctx.time * 0.02;
                // The orbit radius stays fixed, while the height comes from the wrapped lane
                // fraction.
                Vec3 c = anchor.add(Math.cos(a) * rad[i], h * height, Math.sin(a) * rad[i]);
                // abs keeps the twinkle between 0.4 and 1.0, and the 1.7 offset per index spreads
                // the pulses.
                float tw = 0.4f + 0.6f * (float) Math.abs(Math.sin(ctx.time * 0.35 + i * 1.7));
                // Only quadrants 0 and 1 are used. Size runs from 0.05 to 0.1, and alpha drops by
                // up to 60% toward the top.
                star(ctx, c, i % 2, 0.05 + 0.05 * tw, ctx.time * 0.03f + i,
                        (i % 3 == 0) ? bright : color, env * tw * (1f - h * 0.6f));
            }
        }
    }
}
