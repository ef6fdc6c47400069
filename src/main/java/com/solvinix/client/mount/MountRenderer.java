/*
 * Draws a mount entity in two stages: the baked companion mesh, then the tack drawn as coloured
 * geometry on a plain white texture. render reads a MountVisual and stacks bounce, yaw, slope,
 * scale and body recoil on the pose. It emits the textured mesh, plus a glow pass when the baked
 * texture has one. If both the chest and head part matrices are available, it hands off to tack.
 * The helpers share preallocated scratch state, so they must run in order: tack sets mChest, mHead
 * and nChest, box fills corner before face, and face sets n before vert reads it.
 */
package com.solvinix.client.mount;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.solvinix.client.companion.CompanionMesh;
import com.solvinix.client.companion.CompanionTextures;
import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.mount.MountEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Rendu de la monture : le modèle compagnon texturé (plus sa couche lumineuse éventuelle), puis
 * la bride (étriers, rênes) dessinée en géométrie blanche teintée selon {@link HorseLook}.
 */
public final class MountRenderer extends EntityRenderer<MountEntity> {

    /**
     * This texture is the entity texture, and the tack draws its flat colours on it through vertex
     * colour.
     */
    private static final ResourceLocation WHITE =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    // ── Pièces de bride, en pixels du modèle (gauche/droite) ────────────────────────────────────
    private static final float[][] STIRRUP_TOP = {{12f, 9f, -2f}, {-12f, 9f, -2f}};
    /**
     * Row 0 is the +x side and row 1 the mirrored -x side, and the k loops in tack follow the same
     * order.
     */
    private static final float[][] SOLE = {{12.4f, 9.8f, -1f}, {-12.4f, 9.8f, -1f}};
    private static final float[][] BIT = {{4.5f, -3.5f, 15.5f}, {-4.5f, -3.5f, 15.5f}};
    private static final float[][] GRIP = {{3.6f, 17.5f, 6.5f}, {-3.6f, 17.5f, 6.5f}};

    // ── Scratch alloué à la création : aucune allocation par frame ──────────────────────────────
    private final float[] chest = new float[16];
    /**
     * partMatrix fills chest and head with 16 floats each frame, and tack loads them through
     * tmp.set, which reads them in JOML's column-major order.
     */
    private final float[] head = new float[16];
    private final Matrix4f mChest = new Matrix4f();
    private final Matrix4f mHead = new Matrix4f();
    private final Matrix4f tmp = new Matrix4f();
    /**
     * This is the normal matrix of the chest frame; tack computes it once per frame and face reads
     * it.
     */
    private final Matrix3f nChest = new Matrix3f();
    private final Vector3f a = new Vector3f();
    private final Vector3f b = new Vector3f();
    /**
     * This holds the current normal, which face writes and vert reads, so it must be set before
     * each quad.
     */
    private final Vector3f n = new Vector3f();
    private final Vector3f side = new Vector3f();
    /**
     * In a box corner index, bit 0 selects x1, bit 1 selects y1 and bit 2 selects z1, so index 7
     * is the (x1, y1, z1) corner.
     */
    private final Vector3f[] corner = new Vector3f[8];
    /**
     * Eleven points cap catenary at ten segments.
     */
    private final Vector3f[] chain = new Vector3f[11];

    public MountRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.2f;
        for (int i = 0; i < corner.length; i++) corner[i] = new Vector3f();
        for (int i = 0; i < chain.length; i++) chain[i] = new Vector3f();
    }

    @Override
    public ResourceLocation getTextureLocation(MountEntity entity) { return WHITE; }

    @Override
    public void render(MountEntity e, float entityYaw, float partial,
                       PoseStack ps, MultiBufferSource buffers, int light) {
        MountVisual v = MountVisual.of(e);
        // This return comes before pushPose, so the stack stays balanced; super.render is skipped
        // too.
        if (!v.ensurePose(partial)) return;
        CompanionModel model = v.model();
        CompanionTextures.Baked baked = v.texture();
        if (model == null || baked == null) return; // modèle ou texture pas encore prêts

        // s converts model pixels to blocks, and tack reuses it for strap widths and for inv.
        final float s = v.pxScale();
        ps.pushPose();

        // Rebond lié au pas + inclinaison selon la pente, puis passage à l'échelle du modèle.
        ps.translate(0.0, v.stepDy(partial), 0.0);
        // Yaw is applied after the bounce, so the slope tilt below turns about the mount's own
        // side axis.
        ps.mulPose(Axis.YP.rotationDegrees(-v.yaw));
        float slope = v.slope(partial);
        if (slope != 0f) ps.mulPose(Axis.XP.rotation(-slope));
        ps.scale(s, s, s);

        // Recul du corps le long de l'axe avant.
        float back = v.bodyBack(partial);
        // The recoil is translated after scaling, so back is measured in model pixels.
        if (back != 0f) ps.translate(0f, 0f, -back);

        // The mesh, the glow pass and the tack all share this pose, so they stay aligned.
        PoseStack.Pose last = ps.last();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(baked.texture()));
        CompanionMesh.emit(vc, last, model, v.mats(), v.vis(), 0xFFFFFFFF, v.tint(), light,
                OverlayTexture.NO_OVERLAY, false, 1f, true);

        ResourceLocation glow = baked.glowTexture();
        // The glow layer repeats the same mesh at full brightness, so it ignores world light.
        if (glow != null) {
            CompanionMesh.emit(buffers.getBuffer(RenderType.eyes(glow)), last, model, v.mats(),
                    v.vis(), 0xFFFFFFFF, v.tint(), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    false, 1f, true);
        }

        // La bride n'est dessinée que si les matrices du poitrail et de la tête sont disponibles.
        if (v.partMatrix(false, chest) != null && v.partMatrix(true, head) != null) {
            // The condition filled chest and head just before this call. Because of
            // short-circuiting, head is left untouched when the chest matrix is missing.
            tack(buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE)), last, light, s, v.look);
        }

        ps.popPose();
        super.render(e, entityYaw, partial, ps, buffers, light);
    }

    // ── Bride ───────────────────────────────────────────────────────────────────────────────────

    private void tack(VertexConsumer vc, PoseStack.Pose last, int light, float s, HorseLook look) {
        // rider scales offsets by inv, and the model pose scales them by s, so each offset from
        // the anchor ends up as (v - att) / 16 blocks whatever s is.
        float inv = 1f / (s * 16f);
        // The part matrix goes on the right, so part-local points pass through the part first and
        // then through the entity pose.
        mChest.set(last.pose()).mul(tmp.set(chest));
        mHead.set(last.pose()).mul(tmp.set(head));
        // The inverse transpose keeps normals perpendicular to faces even under non-uniform part
        // scaling.
        nChest.set(mChest).invert().transpose(); // matrice des normales du poitrail

        // The OR forces full alpha onto each tone.
        int leather = 0xFF000000 | look.leather.tone(2);
        int leatherHi = 0xFF000000 | look.leather.tone(3);
        int iron = 0xFF000000 | look.metal.tone(3);

        // 1. Étrivières : du haut de l'étrier au repose-pied, puis l'étrier en fer.
        for (int k = 0; k < 2; k++) {
            point(mChest, STIRRUP_TOP[k][0], STIRRUP_TOP[k][1], STIRRUP_TOP[k][2], a);
            // The sole is placed around the rider anchor (0, 11.5, -2), so it keeps its size in
            // blocks while the mount's scale changes.
            float sx = rider(SOLE[k][0], 0f, inv), sy = rider(SOLE[k][1], 11.5f, inv), sz = rider(SOLE[k][2], -2f, inv);
            point(mChest, sx, sy + 2.6f, sz, b);
            // The strap runs from a fixed saddle point to 2.6 pixels above the sole.
            ribbon(vc, a, b, 0.7f * s, leather, light);

            // 2. Étrier : semelle et deux montants.
            sy -= 0.35f;
            // The box sizes are chest-frame pixels and are not passed through rider. The tread is
            // 0.7 × 0.7 × 3.8 pixels, and two 2.6-tall side bars sit at its z ends.
            box(vc, sx - 0.35f, sx + 0.35f, sy - 0.35f, sy + 0.35f, sz - 1.9f, sz + 1.9f, iron, light);
            box(vc, sx - 0.30f, sx + 0.30f, sy, sy + 2.6f, sz - 1.9f, sz - 1.3f, iron, light);
            box(vc, sx - 0.30f, sx + 0.30f, sy, sy + 2.6f, sz + 1.3f, sz + 1.9f, iron, light);
        }

        // 3. Rênes : du mors (BIT) à la prise de la main (GRIP), de chaque côté.
        for (int k = 0; k < 2; k++) {
            point(mHead, BIT[k][0], BIT[k][1], BIT[k][2], a);
            // Each rein starts at the bit on the head frame and ends at the hand grip, which is
            // anchored to the rider.
            grip(k, inv, b);
            catenary(vc, a, b, 0.8f * s, 8, leatherHi, light, s);
        }

        // 4. Boucle des rênes entre les deux prises.
        grip(0, inv, a);
        grip(1, inv, b);
        // Ten segments use the whole chain array, and the larger sag makes the loop hang well
        // below the two grips.
        catenary(vc, a, b, 3.5f * s, 10, leatherHi, light, s);
    }

    /** Ramène une coordonnée vers le point d'attache {@code att} selon le facteur {@code inv}. */
    private static float rider(float v, float att, float inv) {
        // For example, v = 12.4, att = 0 and s = 1/8 give inv = 0.5 and a result of 6.2.
        return att + (v - att) * inv;
    }

    private void grip(int k, float inv, Vector3f out) {
        // The grips use the same anchor as the soles, so the hands and feet move together when the
        // scale changes.
        point(mChest, rider(GRIP[k][0], 0f, inv), rider(GRIP[k][1], 11.5f, inv),
                rider(GRIP[k][2], -2f, inv), out);
    }

    private static void point(Matrix4f m, float x, float y, float z, Vector3f out) {
        // The point is transformed in place in out, and no object is allocated.
        m.transformPosition(out.set(x, y, z));
    }

    // Boîte alignée sur le repère du poitrail.
    private void box(VertexConsumer vc, float x0, float x1, float y0, float y1,
                     float z0, float z1, int col, int light) {
        // The three bits of i pick the low or high bound on each axis, which gives all eight
        // corners.
        for (int i = 0; i < 8; i++) {
            point(mChest, (i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1,
                    (i & 4) == 0 ? z0 : z1, corner[i]);
        }
        // un quad par face, indices du cube.
        face(vc, 2, 3, 7, 6, 0, 1, 0, col, light); // +y
        face(vc, 0, 4, 5, 1, 0, -1, 0, col, light); // -y
        face(vc, 4, 6, 7, 5, 0, 0, 1, col, light); // +z
        face(vc, 0, 1, 3, 2, 0, 0, -1, col, light); // -z
        face(vc, 1, 5, 7, 3, 1, 0, 0, col, light); // +x
        face(vc, 0, 2, 6, 4, -1, 0, 0, col, light); // -x
    }

    private void face(VertexConsumer vc, int i0, int i1, int i2, int i3,
                      float nx, float ny, float nz, int col, int light) {
        // Each face's axis normal is carried into the chest frame and then renormalised. A
        // near-zero result is left as it is instead of being divided.
        nChest.transform(n.set(nx, ny, nz));
        float l = n.length();
        if (l > 1e-6f) n.div(l);
        // The UVs span the white texture, so only col gives the colour.
        vert(vc, corner[i0], 0, 0, col, light);
        vert(vc, corner[i1], 0, 1, col, light);
        vert(vc, corner[i2], 1, 1, col, light);
        vert(vc, corner[i3], 1, 0, col, light);
    }

    private void vert(VertexConsumer vc, Vector3f p, float u, float v, int col, int light) {
        // This reads the shared n that face or ribbon set last.
        vc.addVertex(p.x, p.y, p.z, col, u, v, OverlayTexture.NO_OVERLAY, light, n.x, n.y, n.z);
    }

    private void ribbon(VertexConsumer vc, Vector3f p0, Vector3f p1, float width, int col, int light) {
        float dx = p1.x - p0.x, dy = p1.y - p0.y, dz = p1.z - p0.z;
        // Entity poses place points relative to the camera, so p0 acts as the view ray. The cross
        // product of the segment direction and p0 therefore gives a width axis that faces the
        // camera.
        side.set(dy * p0.z - dz * p0.y, dz * p0.x - dx * p0.z, dx * p0.y - dy * p0.x);
        float l = side.length();
        // The segment is skipped when it has zero length or lies along the view ray, because then
        // it has no usable width axis.
        if (l < 1e-7f) return;
        side.mul(width * 0.5f / l);
        n.set(0, 1, 0);
        vc.addVertex(p0.x - side.x, p0.y - side.y, p0.z - side.z, col, 0, 0, OverlayTexture.NO_OVERLAY, light, 0, 1, 0);
        vc.addVertex(p0.x + side.x, p0.y + side.y, p0.z + side.z, col, 1, 0, OverlayTexture.NO_OVERLAY, light, 0, 1, 0);
        vc.addVertex(p1.x + side.x, p1.y + side.y, p1.z + side.z, col, 1, 1, OverlayTexture.NO_OVERLAY, light, 0, 1, 0);
        vc.addVertex(p1.x - side.x, p1.y - side.y, p1.z - side.z, col, 0, 1, OverlayTexture.NO_OVERLAY, light, 0, 1, 0);
    }

    private void catenary(VertexConsumer vc, Vector3f p0, Vector3f p1, float sag,
                          int segs, int col, int light, float s) {
        // segs is clamped, so a request larger than 10 still fits in chain.
        int nseg = Math.min(segs, chain.length - 1);
        for (int i = 0; i <= nseg; i++) {
            float u = (float) i / nseg;
            // The drop is sag × 4u(1 - u), which is zero at both ends and equals the full sag at u
            // = 0.5; at u = 0.25 it is 0.75 × sag.
            chain[i].set(p0).lerp(p1, u).sub(0f, sag * 4f * u * (1f - u), 0f);
        }
        for (int i = 0; i < nseg; i++) {
            // Every link keeps the same 0.7-pixel width whatever the sag.
            ribbon(vc, chain[i], chain[i + 1], 0.7f * s, col, light);
        }
    }
}
