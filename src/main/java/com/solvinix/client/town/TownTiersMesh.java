/*
 * Bakes a player-model rig into six part groups (head, body, right arm, left arm, right leg, left
 * leg, each merged with its outer layer) by compiling their cubes into a recording VertexConsumer,
 * then replays those groups on each draw through the part's current pivot, rotation and scale. It
 * caches one baked mesh per arm variant and rebuilds it when a different rig object arrives.
 * Vertex positions are deduplicated into corners, so each corner is transformed once per draw.
 * emit and group share static scratch matrices, vectors and a corner buffer, which each call
 * overwrites.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

final class TownTiersMesh {
    /**
     * Group index order (0 head … 5 left leg) is shared by emit, build and the skipNy choice.
     */
    private static final int GROUPS = 6;
    // one cached mesh per arm model, rebuilt when the rig changes.
    private static Mesh classic;
    /**
     * Each cache slot holds the mesh of the last rig seen for that arm variant.
     */
    private static Mesh slim;

    private TownTiersMesh() {}

    private static final class Mesh {
        final Object rig; // identity of the rig this geometry was built from
        /**
         * Per group, xyz holds 12 floats per quad (four vertices), uv 8 per quad, and nrm 3 per
         * quad because the normal is taken once per quad.
         */
        final float[][] xyz = new float[GROUPS][];
        final float[][] uv = new float[GROUPS][];
        final float[][] nrm = new float[GROUPS][];
        final int[] quads = new int[GROUPS];
        // deduplicated corner positions and per-vertex indices into them (see corners())
        final float[][] corners = new float[GROUPS][];
        /**
         * cidx has one entry per vertex (quads * 4) and counts corners, not floats, so it is
         * multiplied by 3 before indexing.
         */
        final int[][] cidx = new int[GROUPS][];

        Mesh(Object rig) { this.rig = rig; }
    }

    /**
     * Scratch objects reused by every group() call; their values are only valid within one call.
     */
    private static final Matrix4f modelMat = new Matrix4f();
    private static final Matrix3f normalMat = new Matrix3f();
    private static final Vector3f vecPos = new Vector3f();
    private static final Vector3f vecNrm = new Vector3f();

    /** Emits the rig's six part groups, textured from the given atlas slot. */
    static void emit(VertexConsumer vc, PoseStack.Pose base, TownModel.Rig rig, int slot, int light, int color) {
        // May rebuild and replace the cached mesh if this rig object differs from the cached one.
        Mesh m = mesh(rig);
        float u0 = TownSkins.slotU(slot);
        float v0 = TownSkins.slotV(slot);
        group(vc, base, rig.head, m, 0, u0, v0, light, color);
        group(vc, base, rig.body, m, 1, u0, v0, light, color);
        group(vc, base, rig.rArm, m, 2, u0, v0, light, color);
        group(vc, base, rig.lArm, m, 3, u0, v0, light, color);
        group(vc, base, rig.rLeg, m, 4, u0, v0, light, color);
        group(vc, base, rig.lLeg, m, 5, u0, v0, light, color);
    }

    private static void group(VertexConsumer vc, PoseStack.Pose base, ModelPart p, Mesh m, int g,
                              float u0, float v0, int light, int color) {
        // A group whose quads were all filtered out emits nothing.
        int quads = m.quads[g];
        if (quads == 0) return;

        // Part transform: pivot translation, then rotation, then scale.
        modelMat.set(base.pose()).translate(p.x / 16.0F, p.y / 16.0F, p.z / 16.0F);
        normalMat.set(base.normal());
        // The normal matrix gets the same rotation but never the scale; normals are renormalized
        // per quad below.
        if (p.xRot != 0.0F || p.yRot != 0.0F || p.zRot != 0.0F) {
            modelMat.rotateZYX(p.zRot, p.yRot, p.xRot);
            normalMat.rotateZYX(p.zRot, p.yRot, p.xRot);
        }
        if (p.xScale != 1.0F || p.yScale != 1.0F || p.zScale != 1.0F) {
            modelMat.scale(p.xScale, p.yScale, p.zScale);
        }

        float[] uv = m.uv[g], nrm = m.nrm[g];
        float[] cs = m.corners[g]; int[] ci = m.cidx[g];
        int nc = cs.length / 3;
        // The buffer only grows, to the largest corner table seen, starting at room for 96
        // corners.
        if (cornerBuf.length < cs.length) cornerBuf = new float[cs.length];
        float[] cw = cornerBuf;
        for (int c = 0; c < nc; c++) { // transform each unique corner once
            modelMat.transformPosition(cs[c * 3], cs[c * 3 + 1], cs[c * 3 + 2], vecPos);
            cw[c * 3] = vecPos.x; cw[c * 3 + 1] = vecPos.y; cw[c * 3 + 2] = vecPos.z;
        }

        // The recorded UVs span the whole skin texture as 0..1; scaling by 1/32 and 1/16 squeezes
        // them into one atlas slot, e.g. uv (0.5, 0.5) becomes (u0 + 0.015625, v0 + 0.03125).
        float ku = 0.03125F;
        float kv = 0.0625F;
        // Use the sink's fast path when it is the target and available.
        TownVertexSink sink = vc == TownVertexSink.SINK && TownVertexSink.SINK.fastOk() ? TownVertexSink.SINK : null;
        if (sink != null) sink.fastBegin(color, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, light);
        // Per-quad normal -> transform once -> per-vertex emit in cuboid quad order.
        for (int q = 0; q < quads; q++) {
            normalMat.transform(nrm[q * 3], nrm[q * 3 + 1], nrm[q * 3 + 2], vecNrm);
            // renormalize after the normal matrix, skipping degenerate normals
            float len = vecNrm.length();
            if (len > 1e-6F) vecNrm.div(len);
            // A packed normal is needed only by the fast path.
            int pn = sink != null ? TownVertexSink.packNormal(vecNrm.x, vecNrm.y, vecNrm.z) : 0;
            for (int k = 0; k < 4; k++) {
                // i is the vertex's slot in the uv and cidx tables; c is the float offset of its
                // transformed corner in cw.
                int i = q * 4 + k, c = ci[i] * 3;
                if (sink != null) sink.fast(cw[c], cw[c + 1], cw[c + 2],
                    u0 + uv[i * 2] * ku, v0 + uv[i * 2 + 1] * kv, pn);
                else vc.addVertex(cw[c], cw[c + 1], cw[c + 2], color, u0 + uv[i * 2] * ku, v0 + uv[i * 2 + 1] * kv, OverlayTexture.NO_OVERLAY, light, vecNrm.x, vecNrm.y, vecNrm.z);
            }
        }
    }

    // scratch for the transformed corner positions
    private static float[] cornerBuf = new float[96 * 3];

    /** Deduplicates the group's vertex positions bit-exactly into a corner table with per-vertex indices. */
    private static void corners(Mesh m, int g) {
        // Linear search over corners found so far; bit-exact comparison treats 0.0 and -0.0 as
        // different corners. A lone cube's 24 vertices collapse to 8 corners.
        float[] xyz = m.xyz[g];
        int nv = m.quads[g] * 4;
        float[] cs = new float[nv * 3];
        int[] ci = new int[nv];
        int nc = 0;
        for (int i = 0; i < nv; i++) {
            int found = -1;
            for (int c = 0; c < nc && found < 0; c++) {
                if (Float.floatToRawIntBits(cs[c * 3]) == Float.floatToRawIntBits(xyz[i * 3])
                    && Float.floatToRawIntBits(cs[c * 3 + 1]) == Float.floatToRawIntBits(xyz[i * 3 + 1])
                    && Float.floatToRawIntBits(cs[c * 3 + 2]) == Float.floatToRawIntBits(xyz[i * 3 + 2])) found = c;
            }
            if (found < 0) { found = nc++; System.arraycopy(xyz, i * 3, cs, found * 3, 3); }
            ci[i] = found;
        }
        // The corner table is trimmed to the nc corners actually found.
        m.corners[g] = java.util.Arrays.copyOf(cs, nc * 3);
        m.cidx[g] = ci;
    }

    private static Mesh mesh(TownModel.Rig rig) {
        Mesh m = rig.slim ? slim : classic;
        // The cache is keyed by object identity, so a new rig object forces a rebuild even when
        // its geometry matches.
        if (m != null && m.rig == rig) return m;
        m = build(rig);
        if (rig.slim) slim = m; else classic = m;
        return m;
    }

    private static Mesh build(TownModel.Rig rig) {
        Mesh m = new Mesh(rig);
        // Each row pairs a base part with its overlay part; row order fixes the group index.
        ModelPart[][] parts = {
            {rig.head, rig.hat}, {rig.body, rig.jacket}, {rig.rArm, rig.rSleeve},
            {rig.lArm, rig.lSleeve}, {rig.rLeg, rig.rPants}, {rig.lLeg, rig.lPants},
        };
        Recorder rec = new Recorder();
        // Compiling against an identity pose keeps recorded vertices in part-local space; the part
        // transform is applied later in group().
        PoseStack.Pose identity = new PoseStack().last();
        for (int g = 0; g < GROUPS; g++) {
            // Head and body groups drop quads with normal y of +1, leg groups those with -1;
            // arm groups keep all quads.
            float skipNy = g <= 1 ? 1.0F : (g >= 4 ? -1.0F : 0.0F);
            rec.reset(skipNy);
            for (ModelPart p : parts[g]) {
                // The pose passed by visit is ignored; every cube is compiled with the identity
                // pose, and the recorder discards the light, overlay and color arguments.
                p.visit(new PoseStack(), (pose, path, index, cube) -> cube.compile(identity, rec, 0, 0, -1));
            }
            // Commits a trailing builder-style vertex that no later addVertex call would flush.
            rec.flush();
            m.quads[g] = rec.quads;
            // Copies trim the recorder's grown arrays to exactly this group's quads before the
            // recorder is reused.
            m.xyz[g] = java.util.Arrays.copyOf(rec.xyz, rec.quads * 12);
            m.uv[g] = java.util.Arrays.copyOf(rec.uv, rec.quads * 8);
            m.nrm[g] = java.util.Arrays.copyOf(rec.nrm, rec.quads * 3);
            corners(m, g);
        }
        return m;
    }

    /** Drops the cached meshes. */
    static void clear() {
        classic = null;
        slim = null;
    }

    /** Records the quads of a part group, four vertices per quad, with one normal per quad. */
    private static final class Recorder implements VertexConsumer {
        /**
         * Initial capacity of 64 quads; put() doubles all three arrays together.
         */
        float[] xyz = new float[64 * 12];
        float[] uv = new float[64 * 8];
        float[] nrm = new float[64 * 3];
        int quads;
        /** drop quads whose normal ny equals this (0 = keep all) */
        private float skipNy;

        /**
         * Also discards any half-built quad and pending vertex from a previous group.
         */
        void reset(float skipNy) { this.skipNy = skipNy; quads = 0; state = -1; count = 0; }

        // full-vertex form: one call per vertex
        @Override public void addVertex(float x, float y, float z, int c, float u, float v, int ov, int l, float nx, float ny, float nz) {
            flushPending();
            put(x, y, z, u, v, nx, ny, nz);
        }

        private final float[] quadXyz = new float[12];
        private final float[] quadUv = new float[8];
        private float quadNx, quadNy, quadNz;
        private int state = -1; // -1 nothing pending, 0 builder-style vertex pending

        /**
         * A builder-style vertex is held until the next addVertex or flush, so its setUv and
         * setNormal calls can still arrive.
         */
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            flushPending(); // commit the previous builder-style vertex
            state = 0; pendX = x; pendY = y; pendZ = z; return this;
        }
        /**
         * Color, overlay and light are not needed for geometry and are discarded.
         */
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { pendU = u; pendV = v; return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { pendNx = x; pendNy = y; pendNz = z; return this; }

        private float pendX, pendY, pendZ, pendU, pendV, pendNx, pendNy, pendNz;

        private void flushPending() {
            if (state == 0) {
                state = -1;
                put(pendX, pendY, pendZ, pendU, pendV, pendNx, pendNy, pendNz);
            }
        }

        private int count;

        /**
         * Gathers four vertices into the quad scratch; the first vertex's normal stands for the
         * whole quad, and filtering and storing happen only when the fourth arrives.
         */
        private void put(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
            quadXyz[count * 3] = x; quadXyz[count * 3 + 1] = y; quadXyz[count * 3 + 2] = z;
            quadUv[count * 2] = u; quadUv[count * 2 + 1] = v;
            if (count == 0) { quadNx = nx; quadNy = ny; quadNz = nz; }
            if (++count < 4) return;
            count = 0;
            // With skipNy = -1, a quad whose normal y is -1.0 (within 0.01) is dropped here.
            if (skipNy != 0.0F && Math.abs(quadNy - skipNy) < 0.01F) return;
            // Checks room for one more 12-float quad; uv and nrm grow in step so the three
            // capacities stay matched.
            if (quads * 12 + 12 > xyz.length) {
                xyz = java.util.Arrays.copyOf(xyz, xyz.length * 2);
                uv = java.util.Arrays.copyOf(uv, uv.length * 2);
                nrm = java.util.Arrays.copyOf(nrm, nrm.length * 2);
            }
            System.arraycopy(quadXyz, 0, xyz, quads * 12, 12);
            System.arraycopy(quadUv, 0, uv, quads * 8, 8);
            nrm[quads * 3] = quadNx; nrm[quads * 3 + 1] = quadNy; nrm[quads * 3 + 2] = quadNz;
            quads++;
        }

        /**
         * Resetting count drops any vertices that did not complete a quad.
         */
        void flush() { flushPending(); count = 0; }
    }
}
