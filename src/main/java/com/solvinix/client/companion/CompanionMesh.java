package com.solvinix.client.companion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.ModelWalker;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.species.AnimState;
import com.solvinix.client.companion.species.Species;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Turns a {@link CompanionModel} plus a posed skeleton into world quads.
 */
public final class CompanionMesh {
    private CompanionMesh() {}

    // One matrix stack, reused. Rendering allocates nothing.
    private static final Matrix4f PART = new Matrix4f();
    /**
     * All emit calls share these scratch objects, so two emit calls must never run at the same
     * time.
     */
    private static final Matrix4f M = new Matrix4f();
    private static final Matrix3f N = new Matrix3f();
    private static final Matrix3f PN = new Matrix3f();
    private static final Vector3f V = new Vector3f();
    private static final Vector3f NV = new Vector3f();

    /** Evaluate the species pose and the transform walk for one state. */
    public static void animate(Species sp, Pose pose, AnimState s,
                               float[] mats, boolean[] vis) {
        // The species pose is applied after the reset, and the walk runs last because it reads the
        // finished pose.
        pose.reset();
        sp.animate(pose, s);
        ModelWalker.compute(pose, mats, vis);
    }

    /** {@link #emit} with no overlay. */
    public static int emit(VertexConsumer vc, PoseStack.Pose root, CompanionModel model,
                           float[] mats, boolean[] vis, int color, int light, boolean twoSided) {
        return emit(vc, root, model, mats, vis, color, light,
                OverlayTexture.NO_OVERLAY, twoSided);
    }

    /** {@link #emit} with no tint, full mesh detail and no culling. */
    public static int emit(VertexConsumer vc, PoseStack.Pose root, CompanionModel model,
                           float[] mats, boolean[] vis, int color, int light, int overlay,
                           boolean twoSided) {
        return emit(vc, root, model, mats, vis, color, 0xFFFFFF, light, overlay,
                twoSided, 1f, false);
    }

    /**
     * Emits every visible quad whose {@link CompanionModel.Quad#minLod} is within
     * {@code meshLod}, tinting the quads marked for it. Returns the number of
     * vertices written.
     */
    public static int emit(VertexConsumer vc, PoseStack.Pose root, CompanionModel model,
                           float[] mats, boolean[] vis, int color, int tint, int light, int overlay,
                           boolean twoSided, float meshLod, boolean cull) {
        int count = 0;
        int lastPart = -1;
        Matrix4f rp = root.pose();
        Matrix3f rn = root.normal();
        // The tint is worked out once per call. A white tint skips the multiply.
        int tinted = (tint == 0xFFFFFF) ? color : mulRgb(color, tint);

        for (CompanionModel.Quad q : model.quads()) {
            if (!vis[q.part]) continue;
            // The small epsilon keeps a quad whose minLod equals meshLod from being dropped by
            // float error.
            if (q.minLod > meshLod + 1e-4f) continue;
            // Matrices are rebuilt only when the part changes, so quads grouped by part cost one
            // rebuild per part. Each part holds 16 floats in mats, so part 2 starts at index 32.
            if (q.part != lastPart) {
                lastPart = q.part;
                PART.set(mats, q.part * 16);
                M.set(rp).mul(PART);
                PN.set(PART);
                N.set(rn).mul(PN);
            }
            NV.set(q.nx, q.ny, q.nz);
            N.transform(NV);
            float l = NV.length();
            // The part matrix may scale, so the normal is renormalised. A near-zero normal is left
            // unscaled.
            if (l > 1e-6f) NV.div(l);
            float nx = NV.x, ny = NV.y, nz = NV.z;
            int col = q.tint ? tinted : color;
            boolean flip = false;

            if (cull) {
                V.set(q.pos[0], q.pos[1], q.pos[2]);
                M.transformPosition(V);
                // This compares the first corner's transformed position with the normal. A
                // positive result means facing away, taking the root pose to put the camera at the
                // origin.
                float facing = V.x * nx + V.y * ny + V.z * nz;
                if (facing > 0.12f) {
                    // Facing away from the camera: plain quads are culled,
                    // cards are drawn from their reverse side instead.
                    if (!q.card) continue;
                    flip = true;
                }
            }
            if (!flip) {
                for (int k = 0; k < 4; k++) {
                    V.set(q.pos[k * 3], q.pos[k * 3 + 1], q.pos[k * 3 + 2]);
                    M.transformPosition(V);
                    vc.addVertex(V.x, V.y, V.z, col, q.uv[k * 2], q.uv[k * 2 + 1],
                            overlay, light, nx, ny, nz);
                }
                count += 4;
            }
            // The back face is only for cards, and only when flipped or when drawn two-sided
            // without culling. An unflipped two-sided card writes 8 vertices.
            if (!flip && !(twoSided && !cull) || !q.card) continue;
            // The reverse side uses the reversed corner order with the normal negated.
            for (int k = 3; k >= 0; k--) {
                V.set(q.pos[k * 3], q.pos[k * 3 + 1], q.pos[k * 3 + 2]);
                M.transformPosition(V);
                vc.addVertex(V.x, V.y, V.z, col, q.uv[k * 2], q.uv[k * 2 + 1],
                        overlay, light, -nx, -ny, -nz);
            }
            count += 4;
        }
        return count;
    }

    /** Multiply a colour's RGB through a tint, component by component,
     *  dividing back down; the alpha is kept. {@code 0xFFFFFF} is the identity. */
    public static int mulRgb(int argb, int rgb) {
        // Integer division rounds down, so 200 times 128 over 255 gives 100, and 255 through any
        // channel c gives c.
        int r = (((argb >> 16) & 0xFF) * ((rgb >> 16) & 0xFF)) / 255;
        int g = (((argb >> 8) & 0xFF) * ((rgb >> 8) & 0xFF)) / 255;
        int b = ((argb & 0xFF) * (rgb & 0xFF)) / 255;
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
