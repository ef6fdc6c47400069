package com.solvinix.client.companion.crate;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.solvinix.client.companion.CompanionMesh;
import com.solvinix.client.companion.CompanionTextures;
import com.solvinix.client.companion.model.ModelWalker;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.paint.Col;
import com.solvinix.client.companion.paint.Painter;
import com.solvinix.data.ArmorSkins;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * GUI + world preview for the grand crate, plus the per-style scratch state the
 * two share. An opaque model draw is followed by full-brightness glow layers
 * (body glow, beams, leak) using the baked glow texture.
 */
final class GrandPreview {
    private GrandPreview() {}

    /** Per-style scratch reused across frames: pose, part-index render masks. */
    private static final class Scratch {
        final GrandModel model;
        final Pose pose;
        final float[] mats;
        final boolean[] vis, visGlow, visBeams, beamPart, visLeak, leakPart;

        Scratch(GrandModel m) {
            model = m;
            int n = m.model.partCount();
            pose = new Pose(m.model);
            mats = new float[n * 16];
            vis = new boolean[n];
            visGlow = new boolean[n];
            visBeams = new boolean[n];
            beamPart = new boolean[n];
            mark(m.beams, beamPart);
            visLeak = new boolean[n];
            leakPart = new boolean[n];
            if (m.leak != null) mark(m.leak, leakPart);
        }

        /**
         * Marks the whole subtree, so children of beams or leak join their overlay.
         */
        private static void mark(Part p, boolean[] out) {
            out[p.index] = true;
            for (Part c : p.children()) mark(c, out);
        }

        /** After animating: body mask (everything but beams/leak) + the overlays. */
        void masks() {
            // Reads pose visibility, so it must run after any lid rotation or show() done after
            // animating.
            ModelWalker.compute(pose, mats, vis);
            for (int i = 0; i < vis.length; i++) {
                // Body glow leaves out beam and leak parts so each overlay can be tinted
                // separately.
                visGlow[i] = vis[i] && !beamPart[i] && !leakPart[i];
                visBeams[i] = vis[i] && beamPart[i];
                visLeak[i] = vis[i] && leakPart[i];
            }
        }
    }

    private static final Map<String, Scratch> SCRATCH = new HashMap<>();
    /**
     * Shared output that animate() overwrites each call; read it only after animate() for the same
     * draw.
     */
    static final GrandAnim.Out OUT = new GrandAnim.Out();

    private static Scratch scratch(GrandStyle s) {
        // One scratch per style key, shared by the GUI and world paths and rebuilt into on every
        // call, so nothing in it outlives a single draw.
        return SCRATCH.computeIfAbsent(s.key(), k -> new Scratch(GrandModel.get(s)));
    }

    /** Baked frames (and glow layers) for a style; null if unbaked. */
    static CompanionTextures.Baked baked(GrandStyle s) {
        GrandModel m = GrandModel.get(s);
        // 7 frames via the generic custom-texture pool.
        return CompanionTextures.getCustom(s.key(), 7, f -> {
            Painter p = new Painter(m.model, s.look());
            GrandPaint.paint(p, m, s, f);
            return p;
        });
    }

    /** Drive the grand clip - a create preview runs the vote animation instead
     * (same rig/glow/beams, so the same renderer shows it). */
    private static void animate(Scratch sc, GrandStyle s, float time, float openAt, int rarity,
            boolean grounded) {
        if (s.isCreate()) {
            if (openAt < 0f) VoteAnim.idle(sc.model, sc.pose, time, grounded, OUT);
            else VoteAnim.opening(sc.model, sc.pose, time, openAt,
                    GrandAnim.Timeline.of(s, rarity), OUT);
            return;
        }
        if (openAt < 0f) GrandAnim.idle(sc.model, sc.pose, time, grounded, OUT);
        else GrandAnim.opening(sc.model, sc.pose, time, openAt,
                GrandAnim.Timeline.of(s, rarity), OUT);
    }

    // ---------- GUI ----------

    /** GUI preview. {@code openAt < 0} = animated idle; otherwise a
     * timeline-driven opening. Returns false when no baked texture is available. */
    static boolean gui(GuiGraphics g, float cx, float cy, float size, float yaw,
            GrandStyle s, float time, float openAt, int rarity) {
        return gui(g, cx, cy, size, yaw, s, time, openAt, rarity, 0f);
    }

    /** As {@link #gui} + a {@code hover} 0→1 on idle: the lid lifts slightly with
     * a small shiver, the glow brightens and the leak fades up from inside.
     * Only when not mid-open. */
    static boolean gui(GuiGraphics g, float cx, float cy, float size, float yaw,
            GrandStyle s, float time, float openAt, int rarity, float hover) {
        CompanionTextures.Baked baked = baked(s);
        if (baked == null) return false;
        Scratch sc = scratch(s);
        GrandModel m = sc.model;
        animate(sc, s, time, openAt, rarity, false);

        // Hover tease: -9° with a tiny shiver; not while opening.
        if (hover > 0.01f && openAt < 0f && m.lid != null) {
            // Smoothstep, 3h²−2h³: hover 0.25 gives about 0.156, 0.5 gives 0.5.
            float h = hover * hover * (3f - 2f * hover);
            // At full hover the lid tilts back between 7° and 11°; the constant is degrees to
            // radians.
            sc.pose.rotX(m.lid, -(9f + 2f * (float) Math.sin(time * 5f))
                    * h * 0.017453292f);
            // Capped at 1 because grey() saturates there anyway.
            OUT.glow = Math.min(1f, OUT.glow + 0.15f * h);
            if (m.leak != null) {
                // Forced visible so masks() includes the leak parts in visLeak.
                sc.pose.show(m.leak, true);
                OUT.leak = 0.7f * h;
            }
        }
        sc.masks();

        // Clamps the animation's frame to the baked range; with 7 frames, 9 becomes 6 and −1
        // becomes 0.
        int frame = Math.max(0, Math.min(baked.frames.length - 1, OUT.frame));
        // Scale model units so the model fills the requested size.
        float k = size / 15f * s.scale();
        PoseStack ps = g.pose();
        ps.pushPose();
        // Z 150 lifts the model in front of the GUI layers behind it.
        ps.translate(cx, cy, 150f);
        // Negative Y because GUI y grows downward.
        ps.scale(k, -k, k);
        ps.mulPose(Axis.XP.rotationDegrees(16f));
        ps.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buf = g.bufferSource();
        // Full block and sky light, so the preview ignores world lighting.
        int light = 0xF000F0;

        RenderType solid = RenderType.entityCutoutNoCull(baked.frames[frame]);
        CompanionMesh.emit(buf.getBuffer(solid), ps.last(), m.model, sc.mats, sc.vis,
                -1, light, false);
        // Flushes the opaque pass first so the glow layers draw over a finished body.
        buf.endBatch(solid);

        ResourceLocation glowTex = baked.glow == null ? null : baked.glow[frame];
        if (glowTex != null) {
            RenderType g2 = RenderType.eyes(glowTex);
            CompanionMesh.emit(buf.getBuffer(g2), ps.last(), m.model, sc.mats,
                    sc.visGlow, grey(OUT.glow), light, true);
            if (OUT.beams > 0f) {
                CompanionMesh.emit(buf.getBuffer(g2), ps.last(), m.model, sc.mats,
                        sc.visBeams, beamColor(s, rarity, OUT.beams * 0.75f), light, true);
            }
            if (OUT.leak > 0.01f && m.leak != null) {
                CompanionMesh.emit(buf.getBuffer(g2), ps.last(), m.model, sc.mats,
                        sc.visLeak, grey(OUT.leak), light, true);
            }
            buf.endBatch(g2);
        }
        g.flush();
        ps.popPose();
        // Restores the GUI lighting that setupForEntityInInventory replaced.
        Lighting.setupFor3DItems();
        return true;
    }

    // ---------- World ----------

    /** World preview at an anchor, centred in the block. */
    static void world(PoseStack ps, MultiBufferSource buffers, GrandStyle s,
            float time, float openAt, int rarity, float scale, int light) {
        world(ps, buffers, s, time, openAt, rarity, 0f, scale, light);
    }

    /** World preview with a closing amount: the lid eases shut as {@code close}
     * goes 0→1, the beams fade with it and the leak is hidden. */
    static void world(PoseStack ps, MultiBufferSource buffers, GrandStyle s,
            float time, float openAt, int rarity, float close, float scale, int light) {
        CompanionTextures.Baked baked = baked(s);
        if (baked == null) return;
        Scratch sc = scratch(s);
        GrandModel m = sc.model;
        animate(sc, s, time, openAt, rarity, true);
        // Lid eases to 108° shut at close = 1; beams fade linearly and the leak is cut at once.
        if (close > 0f && m.lid != null) {
            float e = close * close * (3f - 2f * close);
            sc.pose.rotX(m.lid, 108f * e * 0.017453292f);
            OUT.beams *= (1f - close);
            OUT.leak = 0f;
        }
        sc.masks();

        int frame = Math.max(0, Math.min(baked.frames.length - 1, OUT.frame));
        // 16 model units per block, times the requested and style scale.
        float k = scale * s.scale() / 16f;
        ps.pushPose();
        ps.translate(0.5, 0.0, 0.5); // base pivot at the cell centre
        ps.scale(k, k, k);
        // No endBatch here; the caller's buffer source decides when to flush.
        CompanionMesh.emit(buffers.getBuffer(RenderType.entityCutoutNoCull(baked.frames[frame])),
                ps.last(), m.model, sc.mats, sc.vis, -1, light, false);
        ResourceLocation glowTex = baked.glow == null ? null : baked.glow[frame];
        if (glowTex != null) {
            VertexConsumer gv = buffers.getBuffer(RenderType.eyes(glowTex));
            CompanionMesh.emit(gv, ps.last(), m.model, sc.mats, sc.visGlow, grey(OUT.glow),
                    0xFFFFFF, light, OverlayTexture.NO_OVERLAY, true, 1f, false);
            if (OUT.beams > 0f) {
                CompanionMesh.emit(gv, ps.last(), m.model, sc.mats, sc.visBeams,
                        beamColor(s, rarity, OUT.beams * 0.8f), 0xFFFFFF, light,
                        OverlayTexture.NO_OVERLAY, true, 1f, false);
            }
            if (OUT.leak > 0.01f && m.leak != null) {
                CompanionMesh.emit(gv, ps.last(), m.model, sc.mats, sc.visLeak,
                        grey(OUT.leak), 0xFFFFFF, light, OverlayTexture.NO_OVERLAY, true, 1f, false);
            }
        }
        ps.popPose();
    }

    /** For create styles, beams take the reward's rarity colour, else the style's
     * own glow - pale-mixed toward white and scaled by {@code k}. Other styles
     * use plain grey. */
    static int beamColor(GrandStyle s, int rarity, float k) {
        if (!s.isCreate()) return grey(k);
        // Rarity above 4 uses the index-4 colour; rarity 0 or below falls back to the style glow.
        int c = rarity >= 1 ? ArmorSkins.Rarity.values()[Math.min(4, rarity)].color() : s.glow;
        // Rarity colours are paled 12% toward white, the style glow 35%.
        c = Col.mix(c, 0xFFFFFF, rarity >= 1 ? 0.12f : 0.35f);
        // k is capped at 1, so a channel of 200 at k = 0.75 becomes 150.
        int r = Math.round(((c >> 16) & 0xFF) * Math.min(1f, k));
        int g2 = Math.round(((c >> 8) & 0xFF) * Math.min(1f, k));
        int b = Math.round((c & 0xFF) * Math.min(1f, k));
        return 0xFF000000 | (r << 16) | (g2 << 8) | b;
    }

    /** Multiply grey modulating an eyes layer: 0=black out, 255=raw fullbright. */
    static int grey(float k) {
        // Rounds and clamps: 0.5 gives 128 (0xFF808080), and anything past 1 stays 255.
        int v = Math.max(0, Math.min(255, (int) (k * 255f + 0.5f)));
        return 0xFF000000 | (v << 16) | (v << 8) | v;
    }
}
