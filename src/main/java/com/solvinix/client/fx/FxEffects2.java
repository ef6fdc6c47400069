package com.solvinix.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Second set of FX: floating holographic text, light pillars, shock rings, ground seals and
 * double helices.
 */
public final class FxEffects2 {
    private FxEffects2() {}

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
            int alpha = Math.max(4, Math.min(255, (int) (a * 255)));
            Vec3 pos = anchor.add(0, rise * (1 - (1 - p) * (1 - p)), 0);
            ctx.textUsed = true;
            ctx.pose.pushPose();
            ctx.pose.translate(pos.x, pos.y, pos.z);
            ctx.pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
            float s = 0.025f * scale * pop;
            ctx.pose.scale(s, -s, s);
            Matrix4f mm = ctx.pose.last().pose();
            float w = ctx.font.width(title);
            ctx.font.drawInBatch(title, -w / 2f, -12f, (alpha << 24) | (color & 0xFFFFFF), false, mm, ctx.buffers,
                    Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
            if (sub != null && !sub.isEmpty()) {
                ctx.pose.scale(0.6f, 0.6f, 0.6f);
                Matrix4f sm = ctx.pose.last().pose();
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
            double r = radius * (p < 0.25f ? 1 : 1 - 0.7 * (p - 0.25f) / 0.75f);
            float a = p < 0.25f ? 1f : (1f - p) / 0.75f;
            Vec3 top = anchor.add(0, h, 0);
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, anchor, top, r, color, a * 0.35f, 0f);
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, anchor, top, r * 0.35, FxGeom.lighten(color, 0.7f), a, 0f);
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
                float q = (p - start) / (1f - start);
                double r = radius * (1 - (1 - q) * (1 - q));
                float a = (1f - q) * 0.8f;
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
            this.turn = rng.nextBoolean() ? 1f : -1f;
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            float t = age + ctx.partial;
            float a = p < 0.15f ? p / 0.15f : p < 0.7f ? 1f : (1f - p) / 0.3f;
            double r = radius * (p < 0.15f ? 0.6 + 0.4 * p / 0.15f : 1);
            Vec3 c = anchor;
            int segs = lod > 0.75f ? 48 : 24;
            FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r, 0.08, color, a * 0.9f, segs);
            FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r * 0.72, 0.05, FxGeom.lighten(color, 0.4f), a * 0.7f, segs);
            // A turning star polygon between the two circles.
            int pts = 6;
            double rot = turn * t * 0.04;
            for (int i = 0; i < pts; i++) {
                double a0 = rot + i * 2 * Math.PI / pts, a1 = rot + (i + 2) * 2 * Math.PI / pts;
                Vec3 p0 = c.add(Math.cos(a0) * r * 0.72, 0.01, Math.sin(a0) * r * 0.72);
                Vec3 p1 = c.add(Math.cos(a1) * r * 0.72, 0.01, Math.sin(a1) * r * 0.72);
                FxGeom.ribbonCross(ctx.additive, ctx.matrix, p0, p1, 0.03, color, a * 0.8f, a * 0.8f);
            }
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
                    double ang = u * 6 * Math.PI + t * 0.15 + strand * Math.PI;
                    double r = radius * (1 - 0.5 * u);
                    Vec3 pt = from.add(axis.scale(u)).add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
                    if (prev != null)
                        FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, prev, pt, width, strand == 0 ? c1 : c2,
                                a * (float) (1 - u * 0.7), a * (float) (1 - u * 0.7));
                    prev = pt;
                }
            }
        }
    }
}
