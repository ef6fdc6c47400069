/*
 * Renders a ModelPart tree from quads that are captured once per root and kept in each part's
 * local space. On the first render of a root, capture visits every cube and records what
 * cube.compile emits under an identity pose through Recorder. It stores the quads per part path in
 * Node entries, ordered parent before child with a depth, and then merges identical vertices into
 * shared corners. render replays the nodes in that order: it pushes one pose per visible part and
 * pops back when the depth drops. It transforms each unique corner once, then emits four vertices
 * per quad through either TownVertexSink's fast path or plain addVertex. MESHES, cornerBuf and the
 * tmp vectors are static and unsynchronized, so every call shares them.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Cache des quads d'un {@code ModelPart} (captures une fois en repere local) et rendu direct:
 * la pose de chaque part est appliquee aux coins dedoublonnes, puis les quads sont emis
 * vers le {@link VertexConsumer} ou le chemin rapide de {@link TownVertexSink}.
 */
final class TownFigureMesh {
    private TownFigureMesh() {}

    /**
     * One entry per part on a cube's path, including ancestors that have no cubes (quads stays 0);
     * depth is the number of path segments below the root.
     */
    private static final class Node {
        final ModelPart part;
        final int depth;

        // attributs captures en repere local de la part
        float[] xyz; // 3/vert
        /**
         * Kept as compile emitted them; render maps each pair into the slot as u0 + u * ku, v0 + v
         * * kv.
         */
        float[] uv; //  2/vert (decalage du slot ajoute au render)
        float[] nrm; //  3/quad
        int quads;

        // positions de sommets uniques de la part
        float[] corners; // 3/coin
        /**
         * Vertex k (four per quad, in capture order) reads its position from corners[cidx[k] * 3
         * ..].
         */
        int[] cidx; // vert -> index de coin

        Node(ModelPart part, int depth) {
            this.part = part;
            this.depth = depth;
        }
    }

    /**
     * Keyed by root identity, not equals.
     */
    private static final Map<ModelPart, Node[]> MESHES = new IdentityHashMap<>();
    /**
     * Scratch vectors reused by every call, so render must not be reentered while it runs.
     */
    private static final Vector3f tmpPos = new Vector3f();
    private static final Vector3f tmpNrm = new Vector3f();

    /**
     * Rend {@code root} avec la pose courante, uv decales vers le slot atlas {@code slot}.
     * Saute les parts visible=false et leurs enfants.
     */
    static void render(ModelPart root, PoseStack pose, VertexConsumer vc, int slot, int light, int overlay, int color) {
        Node[] nodes = MESHES.get(root);
        if (nodes == null) {
            // No per-entry eviction: reaching 64 roots drops the whole cache, so the 65th distinct
            // root forces every root to be captured again.
            if (MESHES.size() >= 64) MESHES.clear();
            nodes = capture(root);
            MESHES.put(root, nodes);
        }

        float u0 = TownSkins.slotU(slot);
        float v0 = TownSkins.slotV(slot);
        // Worked example: a captured uv of (0.5, 0.5) lands at (u0 + 0.015625, v0 + 0.03125).
        float ku = 0.03125F;
        float kv = 0.0625F;

        // depth counts the pushes made by this call. This relies on nodes being in pre-order:
        // after the root (depth 0), depth is 1; a child at depth 1 stacks on it; a later sibling
        // first pops back to 1.
        int depth = 0;
        // Depth of the last invisible part. Example: an invisible part at depth 1 sets it to 1,
        // its depth-2 child is skipped without a push, and the next depth-1 sibling resets it.
        int hidden = Integer.MAX_VALUE;
        for (Node nd : nodes) {
            while (depth > nd.depth) {
                pose.popPose();
                depth--;
            }
            if (nd.depth > hidden) continue; // enfant d'une part masquee
            hidden = Integer.MAX_VALUE;

            ModelPart p = nd.part;
            if (!p.visible) {
                hidden = nd.depth;
                continue;
            }

            pose.pushPose();
            depth++;
            p.translateAndRotate(pose);
            // The push has already happened and been counted, so skipDraw and empty parts still
            // pass their transform to their children and are popped later.
            if (p.skipDraw || nd.quads == 0) continue;

            PoseStack.Pose last = pose.last();
            Matrix4f m = last.pose();

            float[] uv = nd.uv;
            float[] nrm = nd.nrm;
            float[] cs = nd.corners;
            int[] ci = nd.cidx;
            // Grows to the largest corner count seen so far and is never shrunk.
            if (cornerBuf.length < cs.length) cornerBuf = new float[cs.length];
            float[] cw = cornerBuf;
            int nc = cs.length / 3;
            for (int c = 0; c < nc; c++) {
                m.transformPosition(cs[c * 3], cs[c * 3 + 1], cs[c * 3 + 2], tmpPos);
                cw[c * 3] = tmpPos.x;
                cw[c * 3 + 1] = tmpPos.y;
                cw[c * 3 + 2] = tmpPos.z;
            }
            // The fast path is taken only for the sink singleton when fastOk() allows it;
            // fastBegin then fixes color, overlay and light for the whole node.
            TownVertexSink sink = vc == TownVertexSink.SINK && TownVertexSink.SINK.fastOk() ? TownVertexSink.SINK : null;
            if (sink != null) sink.fastBegin(color, overlay, light);

            int k = 0;
            for (int q = 0; q < nd.quads; q++) {
                // There is one captured normal per quad; it goes through the normal matrix once
                // and is shared by the quad's four vertices.
                last.transformNormal(nrm[q * 3], nrm[q * 3 + 1], nrm[q * 3 + 2], tmpNrm);
                float nx = tmpNrm.x, ny = tmpNrm.y, nz = tmpNrm.z;
                int pn = sink != null ? TownVertexSink.packNormal(nx, ny, nz) : 0;
                for (int i = 0; i < 4; i++, k++) {
                    int c = ci[k] * 3;
                    if (sink != null) {
                        sink.fast(cw[c], cw[c + 1], cw[c + 2],
                            u0 + uv[k * 2] * ku, v0 + uv[k * 2 + 1] * kv, pn);
                    } else {
                        vc.addVertex(cw[c], cw[c + 1], cw[c + 2], color,
                            u0 + uv[k * 2] * ku, v0 + uv[k * 2 + 1] * kv,
                            overlay, light, nx, ny, nz);
                    }
                }
            }
        }
        // Pops whatever this call still has pushed, which leaves the caller's stack depth
        // unchanged.
        for (; depth > 0; depth--) pose.popPose();
    }

    /**
     * 192 floats hold 64 corners.
     */
    private static float[] cornerBuf = new float[192]; // grandit au besoin

    /**
     * Rend un {@link TownModel.Rig}: pour chaque segment, applique sa matrice et sa normale
     * puis rend son mesh.
     */
    static void renderSeg(TownModel.Rig r, PoseStack pose, VertexConsumer vc, int slot, int light, int overlay, int color) {
        for (int i = 0; i < r.seg.length; i++) {
            pose.pushPose();
            PoseStack.Pose last = pose.last();
            // Each segment multiplies both the pose and the normal matrix inside its own push/pop,
            // so the segments' transforms do not compound.
            last.pose().mul(r.frameB[i]);
            last.normal().mul(r.normal[i]);
            render(r.seg[i], pose, vc, slot, light, overlay, color);
            pose.popPose();
        }
    }

    private static Node[] capture(ModelPart root) {
        List<Node> nodes = new ArrayList<>();
        Map<String, Node> byPath = new HashMap<>();
        Recorder rec = new Recorder();
        // An identity pose makes compile emit part-local positions; the pose that visit passes in
        // is ignored.
        PoseStack.Pose identity = new PoseStack().last();
        root.visit(new PoseStack(), (pose, path, index, cube) -> {
            // A part with several cubes gets one callback per cube; node returns the same Node and
            // appendTo appends to it.
            Node nd = node(root, path, nodes, byPath);
            rec.reset();
            // Recorder discards the light, overlay and color given here and keeps only position,
            // uv and normal.
            cube.compile(identity, rec, 0, 0, -1);
            rec.appendTo(nd);
        });
        // Corners are merged only after all cubes are recorded, because one node's quads can come
        // from several cubes.
        for (Node nd : nodes) corners(nd);
        return nodes.toArray(new Node[0]);
    }

    /** Dedoublonne les verts exactement identiques d'un Node. */
    private static void corners(Node nd) {
        int nv = nd.quads * 4;
        // Math.max keeps the array non-empty for nodes with no quads; the copyOf below then yields
        // an empty corners array.
        float[] cs = new float[Math.max(3, nv * 3)];
        int[] ci = new int[nv];
        int nc = 0;
        for (int i = 0; i < nv; i++) {
            int found = -1;
            // A linear search, quadratic in vertex count. A plain box has 6 quads × 4 = 24
            // vertices and merges to 8 corners. Raw-bit equality keeps 0.0 and -0.0 apart.
            for (int c = 0; c < nc && found < 0; c++) {
                if (Float.floatToRawIntBits(cs[c * 3]) == Float.floatToRawIntBits(nd.xyz[i * 3])
                    && Float.floatToRawIntBits(cs[c * 3 + 1]) == Float.floatToRawIntBits(nd.xyz[i * 3 + 1])
                    && Float.floatToRawIntBits(cs[c * 3 + 2]) == Float.floatToRawIntBits(nd.xyz[i * 3 + 2])) {
                    found = c;
                }
            }
            if (found < 0) {
                found = nc++;
                System.arraycopy(nd.xyz, i * 3, cs, found * 3, 3);
            }
            ci[i] = found;
        }
        nd.corners = Arrays.copyOf(cs, nc * 3);
        nd.cidx = ci;
    }

    /**
     * For a path such as "a/b", the parent "a" is created first by recursion, so every parent is
     * added to nodes before its children; the empty path is the root.
     */
    private static Node node(ModelPart root, String path, List<Node> nodes, Map<String, Node> byPath) {
        Node nd = byPath.get(path);
        if (nd != null) return nd;
        if (path.isEmpty()) {
            nd = new Node(root, 0);
        } else {
            int cut = path.lastIndexOf('/');
            String parentPath = path.substring(0, cut);
            Node parent = node(root, parentPath, nodes, byPath);
            nd = new Node(parent.part.getChild(path.substring(cut + 1)), parent.depth + 1);
        }
        byPath.put(path, nd);
        nodes.add(nd);
        return nd;
    }

    /** Vide le cache. */
    static void clear() {
        MESHES.clear();
    }

    /** Enregistre les quads emis par {@link ModelPart.Cube#compile}. */
    private static final class Recorder implements VertexConsumer {
        /**
         * The three arrays start at 24 vertices (6 quads) and double together, which keeps their
         * 3:2:0.75 per-vertex ratio.
         */
        private float[] xyz = new float[72];
        private float[] uv = new float[48];
        private float[] nrm = new float[18];
        private int verts;

        void reset() {
            verts = 0;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // Only xyz capacity is checked; uv and nrm stay large enough because they are always
            // resized in proportion to it.
            if (verts * 3 + 3 > xyz.length) {
                xyz = Arrays.copyOf(xyz, xyz.length * 2);
                uv = Arrays.copyOf(uv, uv.length * 2);
                nrm = Arrays.copyOf(nrm, nrm.length * 2);
            }
            xyz[verts * 3] = x;
            xyz[verts * 3 + 1] = y;
            xyz[verts * 3 + 2] = z;
            uv[verts * 2] = u;
            uv[verts * 2 + 1] = v;
            // Only the first vertex of each quad stores the normal; the normals passed with the
            // other three are dropped.
            if ((verts & 3) == 0) { // normale partagee par quad
                nrm[(verts / 4) * 3] = nx;
                nrm[(verts / 4) * 3 + 1] = ny;
                nrm[(verts / 4) * 3 + 2] = nz;
            }
            verts++;
        }

        void appendTo(Node nd) {
            // Trailing vertices that do not complete a quad are dropped.
            int q = verts / 4;
            if (q == 0) return;
            int old = nd.quads;
            nd.xyz = grow(nd.xyz, (old + q) * 12);
            nd.uv = grow(nd.uv, (old + q) * 8);
            nd.nrm = grow(nd.nrm, (old + q) * 3);
            System.arraycopy(xyz, 0, nd.xyz, old * 12, q * 12);
            System.arraycopy(uv, 0, nd.uv, old * 8, q * 8);
            System.arraycopy(nrm, 0, nd.nrm, old * 3, q * 3);
            nd.quads = old + q;
        }

        private static float[] grow(float[] a, int n) {
            return a == null ? new float[n] : Arrays.copyOf(a, n);
        }

        // Seul l'addVertex complet est utilise.
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            throw new UnsupportedOperationException();
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // The separate setters are no-ops that return this; the full addVertex is the only
            // path that records data.
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
