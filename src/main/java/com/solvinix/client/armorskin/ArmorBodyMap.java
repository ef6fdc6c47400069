package com.solvinix.client.armorskin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Table « texture → corps » des couches d'armure, dérivée de la géométrie réelle des modèles
 * bakés. Chaque texel couvert par un quad reçoit la position corps interpolée, la normale de la
 * face, l'indice de corps et sa distance au bord de la face. Les cartes sont mises en cache par
 * couche, corps imposé et résolution.
 */
public final class ArmorBodyMap {

    /**
     * The key is layer|part|WxH. computeIfAbsent builds each map once per key, even with
     * concurrent callers, and entries stay until clear().
     */
    private static final Map<String, SkinShader.Texel[]> CACHE = new ConcurrentHashMap<>();

    private ArmorBodyMap() {}

    /** Carte d'une couche d'armure par défaut du modèle joueur. */
    public static SkinShader.Texel[] get(boolean inner, int w, int h) {
        // Part -1 makes each quad be classed by its bone path.
        return get(inner ? ModelLayers.PLAYER_INNER_ARMOR : ModelLayers.PLAYER_OUTER_ARMOR, -1, w, h);
    }

    /**
     * Carte de n'importe quelle couche de modèle, construite depuis les cubes du modèle baké.
     *
     * @param forcedPart indice de corps imposé à tous les quads, ou {@code -1}
     *     pour classer chaque quad selon son os.
     */
    public static SkinShader.Texel[] get(ModelLayerLocation layer, int forcedPart, int w, int h) {
        return CACHE.computeIfAbsent(layer + "|" + forcedPart + "|" + w + "x" + h,
                k -> build(layer, forcedPart, w, h));
    }

    public static void clear() { CACHE.clear(); }

    /** Polygone capturé : 4 sommets (pos repères-pièce, uv), normale, index de corps. */
    public record Quad(float[] pos, float[] uv, float nx, float ny, float nz, int part) {}

    private static SkinShader.Texel[] build(ModelLayerLocation layer, int forcedPart, int w, int h) {
        var models = Minecraft.getInstance().getEntityModels();
        return fromRoot(models.bakeLayer(layer), forcedPart, w, h);
    }

    /** Construit la carte d'un ModelPart quelconque. */
    public static SkinShader.Texel[] fromRoot(ModelPart root, int forcedPart, int w, int h) {
        List<Quad> quads = new ArrayList<>();
        root.visit(new PoseStack(), (pose, path, index, cube) -> {
            /* Corps imposé ou classement par os. */
            QuadCapture cap = new QuadCapture(forcedPart >= 0 ? forcedPart : partOf(path), quads);
            // QuadCapture ignores the light, overlay and colour values passed here.
            cube.compile(pose, cap, 0, 0, -1);
        });
        return rasterise(quads, w, h);
    }

    /** Rasterise des quads en carte de cette résolution : texel {@code Y*w + X}. Le premier quad
     * qui couvre un texel l'emporte. */
    public static SkinShader.Texel[] rasterise(java.util.List<Quad> quads, int w, int h) {
        // Texels that no quad covers stay null.
        SkinShader.Texel[] map = new SkinShader.Texel[w * h];
        for (Quad q : quads) {
            rasterise(q, map, w, h);
        }
        return map;
    }

    /** Indice de corps d'après le chemin de l'os : tête 0, corps 1, bras 2, jambe 3, autre 4. */
    private static int partOf(String path) {
        // The order of checks decides paths that contain several words: "head"/"hat" wins first,
        // then "arm" before "leg" and "body". A path containing both "arm" and "body" gives 2.
        if (path.contains("head") || path.contains("hat")) return 0;
        if (path.contains("arm")) return 2;
        if (path.contains("leg")) return 3;
        if (path.contains("body")) return 1;
        return 4;
    }

    private static void rasterise(Quad q, SkinShader.Texel[] map, int w, int h) {
        float u0 = Float.MAX_VALUE, v0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            u0 = Math.min(u0, q.uv[i * 2]);
            u1 = Math.max(u1, q.uv[i * 2]);
            v0 = Math.min(v0, q.uv[i * 2 + 1]);
            v1 = Math.max(v1, q.uv[i * 2 + 1]);
        }
        // Quads with no extent in u or v are skipped, since the tu/tv divisions below would divide
        // by zero.
        if (u1 - u0 < 1e-6f || v1 - v0 < 1e-6f) return;

        /* Pour chaque coin de la boîte d'UV : le sommet le plus proche en UV. */
        int[] corner = new int[4];
        // Bit 0 of c selects u1 and bit 1 selects v1, giving c=0 (u0,v0), 1 (u1,v0), 2 (u0,v1), 3
        // (u1,v1). The bilinear weights below rely on this order.
        for (int c = 0; c < 4; c++) {
            float cu = ((c & 1) == 0) ? u0 : u1;
            float cv = ((c & 2) == 0) ? v0 : v1;
            float best = Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                float du = q.uv[i * 2] - cu, dv = q.uv[i * 2 + 1] - cv;
                float d = du * du + dv * dv;
                if (d < best) {
                    best = d;
                    corner[c] = i;
                }
            }
        }
        /* Longueurs 3D de la face le long des axes u et v. */
        float faceW = dist(q.pos, corner[0], corner[1]);
        // faceW runs from corner 0 to corner 1 along u, and faceH from corner 0 to corner 2 along
        // v.
        float faceH = dist(q.pos, corner[0], corner[2]);

        // This is the texel range covering the UV box, clamped to the map: u0=0.25, u1=0.5, w=64
        // gives x from 16 to 31.
        int x0 = Math.max(0, (int) Math.floor(u0 * w));
        int x1 = Math.min(w - 1, (int) Math.ceil(u1 * w) - 1);
        int y0 = Math.max(0, (int) Math.floor(v0 * h));
        int y1 = Math.min(h - 1, (int) Math.ceil(v1 * h) - 1);
        for (int y = y0; y <= y1; y++) {
            // Sampling happens at texel centres. A centre outside the UV box gives t outside [0,1]
            // and is skipped.
            float tv = (((y + 0.5f) / h - v0) / (v1 - v0));
            if (tv < 0 || tv > 1) continue;
            for (int x = x0; x <= x1; x++) {
                int idx = y * w + x; // texel Y*w+X
                // A texel already set by an earlier quad is kept, so the first quad wins.
                if (map[idx] != null) continue;
                float tu = (((x + 0.5f) / w - u0) / (u1 - u0));
                if (tu < 0 || tu > 1) continue;
                SkinShader.Texel t = new SkinShader.Texel();
                float w00 = (1 - tu) * (1 - tv), w10 = tu * (1 - tv),
                        w01 = (1 - tu) * tv, w11 = tu * tv;
                /* Position corps interpolée entre les 4 coins. */
                t.x = w00 * px(q, corner[0], 0) + w10 * px(q, corner[1], 0)
                        + w01 * px(q, corner[2], 0) + w11 * px(q, corner[3], 0);
                t.y = w00 * px(q, corner[0], 1) + w10 * px(q, corner[1], 1)
                        + w01 * px(q, corner[2], 1) + w11 * px(q, corner[3], 1);
                t.z = w00 * px(q, corner[0], 2) + w10 * px(q, corner[1], 2)
                        + w01 * px(q, corner[2], 2) + w11 * px(q, corner[3], 2);
                t.nx = q.nx;
                t.ny = q.ny;
                t.nz = q.nz;
                t.part = q.part;
                /* Distance au bord le plus proche de la face, en unités de modèle. */
                t.edge = Math.min(Math.min(tu, 1 - tu) * faceW, Math.min(tv, 1 - tv) * faceH);
                t.u = (x + 0.5f) / w;
                t.v = (y + 0.5f) / h;
                map[idx] = t;
            }
        }
    }

    private static float px(Quad q, int vertex, int axis) {
        return q.pos[vertex * 3 + axis];
    }

    private static float dist(float[] pos, int a, int b) {
        float dx = pos[a * 3] - pos[b * 3];
        float dy = pos[a * 3 + 1] - pos[b * 3 + 1];
        float dz = pos[a * 3 + 2] - pos[b * 3 + 2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Capture les quads d'un cube (position ×16, uv, normale) sans rien rendre. */
    private static final class QuadCapture implements VertexConsumer {
        private final int part;
        private final List<Quad> out;
        private float[] pos = new float[12];
        private float[] uv = new float[8];
        private int n = 0;
        private float nx, ny, nz;

        QuadCapture(int part, List<Quad> out) {
            this.part = part;
            this.out = out;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Fractions de bloc → repères-pièce (×16).
            pos[n * 3] = x * 16f;
            pos[n * 3 + 1] = y * 16f;
            pos[n * 3 + 2] = z * 16f;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // UV is written to vertex slot n, which only advances in setNormal, so setNormal must
            // come last for each vertex.
            uv[n * 2] = u;
            uv[n * 2 + 1] = v;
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
            // The normal of the fourth vertex is the one stored for the whole quad.
            nx = x;
            ny = y;
            nz = z;
            if (++n == 4) { // normale = fin du sommet ; 4 sommets = un quad
                out.add(new Quad(pos, uv, nx, ny, nz, part));
                // New arrays are needed because the emitted Quad keeps references to the previous
                // ones.
                pos = new float[12];
                uv = new float[8];
                n = 0;
            }
            return this;
        }
    }
}
