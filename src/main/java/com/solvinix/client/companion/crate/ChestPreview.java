package com.solvinix.client.companion.crate;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.ModelWalker;
import com.solvinix.client.companion.model.Pose;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

/** Chest rendering entry points and size queries for a crate id. */
public final class ChestPreview {
    private ChestPreview() {
    }

    /** Maps open progress to animation seconds: the anticipation, then 1.6 s of opening; -1 while closed. */
    private static float openSeconds(GrandStyle s, float open) {
        if (open <= 0) return -1;
        GrandAnim.Timeline tl = GrandAnim.Timeline.of(s, 0);
        // Open 0 to 0.55 covers the anticipation; 0.55 to 1 covers 1.6 s. For example, open 0.775
        // gives antic + 0.8.
        if (open < 0.55f) return open / 0.55f * tl.antic();
        return tl.antic() + (open - 0.55f) / 0.45f * 1.6f;
    }

    static void render(GuiGraphics g, int cx, int cy, int size, float yaw, String crateId, float time, float hover,
            float open) {
        GrandStyle s = GrandStyle.forCrate(crateId);
        // higher tiers draw slightly larger
        float tier = 0.85f + 0.0375f * s.level();
        // The style's own scale is divided out here.
        GrandPreview.gui(g, cx, cy, size * tier / s.scale(), yaw, s, time, openSeconds(s, open), 0, hover);
    }

    /** Draws the chest in the world from open progress. */
    public static void renderWorld(PoseStack ps, MultiBufferSource buffers, String crateId, float time, float open,
            float close, float scale, int light) {
        GrandStyle s = GrandStyle.forCrate(crateId);
        // Rarity is 0 here; only renderPhysical passes one.
        GrandPreview.world(ps, buffers, s, time, openSeconds(s, open), 0, close, scale, light);
    }

    /** Draws the placed chest in the world, timed by the seconds since it was opened. */
    public static void renderPhysical(PoseStack ps, MultiBufferSource buffers, String crateId, float time,
            float sinceOpen, float close, int rarity, float scale, int light) {
        GrandStyle s = GrandStyle.forCrate(crateId);
        // A negative rarity is clamped to 0.
        GrandPreview.world(ps, buffers, s, time, sinceOpen, Math.max(0, rarity), close, scale, light);
    }

    /** Frame height in blocks. */
    public static float worldHeight(String crateId, float scale) {
        GrandStyle s = GrandStyle.forCrate(crateId);
        // Model units are divided by 16 to give blocks.
        return GrandModel.get(s).frameHeight() * scale * s.scale() / 16f;
    }

    /** Horizontal half-width in blocks, with a 1.5 unit margin. */
    public static float halfWidth(String crateId, float scale) {
        GrandStyle s = GrandStyle.forCrate(crateId);
        GrandModel m = GrandModel.get(s);
        // Takes the larger of hx and hz, so the bound holds for any yaw.
        return (Math.max(m.hx, m.hz) + 1.5f) * scale * s.scale() / 16f;
    }

    /**
     * Bounds of the visible cubes at the rest pose, as min x, y, z then max x, y, z, scaled like
     * the rendered model. Walks the real pose hierarchy rather than using fixed numbers.
     */
    public static float[] restBounds(String crateId, float scale) {
        GrandStyle s = GrandStyle.forCrate(crateId);
        CompanionModel cm = GrandModel.get(s).model;
        int n = cm.partCount();
        float[] mats = new float[n * 16];
        boolean[] vis = new boolean[n];
        ModelWalker.compute(new Pose(cm), mats, vis);

        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] p = new float[3];
        for (Cube c : cm.cubes()) {
            int pi = c.part.index;
            // Cubes on hidden parts are skipped. If none are visible, the bounds stay at
            // ±MAX_VALUE.
            if (!vis[pi]) continue;
            float g = c.inflate;
            // Bits 0, 1 and 2 of k choose the low or high side in x, y and z, giving all 8
            // corners.
            for (int k = 0; k < 8; k++) {
                float x = (k & 1) == 0 ? c.x - g : c.x + c.w + g;
                float y = (k & 2) == 0 ? c.y - g : c.y + c.h + g;
                float z = (k & 4) == 0 ? c.z - g : c.z + c.d + g;
                ModelWalker.point(mats, pi * 16, x, y, z, p);
                for (int a = 0; a < 3; a++) {
                    b[a] = Math.min(b[a], p[a]);
                    b[a + 3] = Math.max(b[a + 3], p[a]);
                }
            }
        }
        // the same factors the rendered model is scaled by
        float k = scale * s.scale();
        for (int a = 0; a < 6; a++) b[a] *= k;
        return b;
    }

    /** Scale that fits the chest into a 16px item slot. */
    public static float itemScale(String crateId) {
        GrandStyle s = GrandStyle.forCrate(crateId);
        GrandModel m = GrandModel.get(s);
        float w = 2f * (Math.max(m.hx, m.hz) + 1.5f) * s.scale();
        // width is fitted to 15px and height to 15.5px, leaving a margin inside the 16px square
        float h = m.frameHeight() * s.scale();
        // The result is capped at 1 so the chest is never enlarged. For example, w = 19 gives 15 /
        // 19 = 0.79.
        return Math.min(1f, Math.min(15f / w, 15.5f / h));
    }

    /** Height of the body's open top, in blocks. */
    public static float mouthHeight(String crateId, float scale) {
        GrandStyle s = GrandStyle.forCrate(crateId);
        GrandModel m = GrandModel.get(s);
        return (m.pedH + m.bh) * scale * s.scale() / 16f;
    }

    /** Height the plate reaches with the lid open, at least the frame height, in blocks. */
    public static float plateHeight(String crateId, float scale) {
        GrandStyle s = GrandStyle.forCrate(crateId);
        GrandModel m = GrandModel.get(s);
        // The open-lid estimate adds 2·hz plus 1.2 to the mouth height.
        float open = m.pedH + m.bh + 2f * m.hz + 1.2f;
        return Math.max(m.frameHeight(), open) * scale * s.scale() / 16f;
    }
}
