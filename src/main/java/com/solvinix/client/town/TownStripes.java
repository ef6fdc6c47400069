/*
 * Draws rank stripes as flat coloured boxes on both upper arms of a figure model and returns a
 * count for the caller. emit picks the colour and the number of stripes from the figure's tier,
 * moves the pose into each arm's frame through upperArm and calls stripe, which places two boxes
 * per stripe. Nothing is drawn for a null figure, a tier of zero or below, a missing outfit, a
 * soldier or a child.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

final class TownStripes {
    private TownStripes() {
    }

    private static final int BRONZE = 0xB07A3E;
    private static final int GOLD = 0xE2B53C;
    private static final float LOW_BOTTOM = 0.60f;
    private static final float LOW_TOP = 1.30f;
    private static final float HIGH_BOTTOM = 2.00f;
    private static final float HIGH_TOP = 2.70f;
    private static final float INSET = 0.05f;
    private static final float SLEEVE = 0.25f;
    private static final float GAP = 0.20f;
    private static final float THICK = 0.30f;

    /**
     * Depth and width of the crossing box and how far the side box reaches back along z, in the
     * arm's local units.
     */
    private static final float FRONT_Z = -2.0f;
    private static final float FRONT_W = 1.80f;
    private static final float OUTER_BACK = 0.80f;

    static int emit(VertexConsumer vc, PoseStack pose, TownModel.Rig r,
                    TownClient.Fig f, int light, int alpha) {
        int tier = f == null ? 0 : f.evoTier;
        TownOutfit.Params p = f == null ? null : f.look;
        if (tier <= 0 || p == null || p.soldier || f.child()) return 0;
        // Tier 1 is bronze and tier 2 or higher gold, with alpha in the top byte.
        int col = alpha << 24 | (tier >= 2 ? GOLD : BRONZE);
        int n = 0;
        for (int side = 0; side < 2; side++) {
            boolean right = side == 0;
            float w = r.slim ? 3f : 4f;
            // The right arm spans -3..1 (slim -2..1) and the left arm -1..3 (slim -1..2).
            float x0 = right ? (r.slim ? -3f : -4f) + 1f : -1f;
            float x1 = x0 + w;
            pose.pushPose();
            upperArm(r, right, pose);
            PoseStack.Pose q = pose.last();
            n += stripe(vc, q, right, x0, x1, LOW_BOTTOM, LOW_TOP, col, light);
            // Tier 2 and up add a second, higher stripe on each arm, so the total becomes 2 arms *
            // 2 stripes * 48 = 192.
            if (tier >= 2)
                n += stripe(vc, q, right, x0, x1, HIGH_BOTTOM, HIGH_TOP, col, light);
            pose.popPose();
        }
        return n;
    }

    private static int stripe(VertexConsumer vc, PoseStack.Pose q, boolean right,
                              float x0, float x1, float y0, float y1, int col, int light) {
        // The crossing box spans z from FRONT_Z - 0.75 to FRONT_Z - 0.45.
        float zf1 = FRONT_Z - 0.45f;
        float zf0 = zf1 - THICK;
        // Example for a non-slim right arm (x0 = -3): xo = -3.25, side box x -3.75..-3.45,
        // crossing box x -3.6..-1.45.
        float xo = right ? x0 - SLEEVE : x1 + SLEEVE;
        float xb, xa, fa, fb;
        if (right) {
            xb = xo - GAP;
            xa = xb - THICK;
            fa = xa + 0.15f;
            fb = xo + FRONT_W;
        } else {
            xa = xo + GAP;
            xb = xa + THICK;
            fa = xo - FRONT_W;
            fb = xb - 0.15f;
        }
        TownModel.box(vc, q, fa, fb, y0, y1, zf0, zf1, col, light);
        TownModel.box(vc, q, xa, xb, y0 + INSET, y1 - INSET,
                zf0 + 0.15f, FRONT_Z + OUTER_BACK, col, light);
        // Adds a fixed 48 to the count for each stripe, which covers its two boxes.
        return 48;
    }

    private static void upperArm(TownModel.Rig r, boolean right, PoseStack pose) {
        if (r.segmented) {
            // Segmented rigs apply their stored frame and normal matrices for the arm directly
            // instead of a model part.
            int s = right ? 3 : 5;
            PoseStack.Pose last = pose.last();
            last.pose().mul(r.frameB[s]);
            last.normal().mul(r.normal[s]);
        } else {
            (right ? r.rArm : r.lArm).translateAndRotate(pose);
        }
    }
}
