package com.solvinix.client.companion.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Modèle compagnon construit en code : hiérarchie de {@link Part} ("root" à
 * la racine), {@link Cube}s en coordonnées locales par partie, et packager
 * d'atlas intégré.
 *
 * <p>Cycle de vie : création → parties/cubes → {@link #pack()} → quads et
 * quadCount utilisables ; le modèle est alors figé. Les écarts à la grille
 * (taille, inflate, densité) sont signalés via {@link #warnings()}.
 */
public final class CompanionModel {
    public final int density;
    final List<Part> parts = new ArrayList<>();
    final List<Cube> cubes = new ArrayList<>();
    private final Map<String, Part> byName = new HashMap<>();
    private final Part root;
    private boolean packed;
    private int texW, texH;
    private Quad[] quads;

    // Grille pixel déclarée : active les avertissements de checkGrid() au pack.
    private boolean pixelGrid;

    private final List<String> warnings = new ArrayList<>();
    private final int[] lodQuads = new int[3];

    /**
     * Sortie des avertissements : remplaçable, null = silencieux.
     * Par défaut vers {@code System.err}.
     */
    public static volatile Consumer<String> WARN = System.err::println;

    private CompanionModel(int density) {
        // Density is clamped to at least 1.
        this.density = Math.max(1, density);
        this.root = new Part(this, null, "root", 0, 0, 0, 0);
        parts.add(root);
        byName.put("root", root);
    }

    public static CompanionModel create(int density) {
        return new CompanionModel(density);
    }

    public Part root() { return root; }

    public Part part(String name) { return byName.get(name); }

    public List<Part> parts() { return Collections.unmodifiableList(parts); }

    public List<Cube> cubes() { return Collections.unmodifiableList(cubes); }

    public int partCount() { return parts.size(); }

    public int texWidth() { return texW; }

    public int texHeight() { return texH; }

    public boolean packed() { return packed; }

    /** Déclare la grille pixel (les avertissements de grille s'activent). */
    public CompanionModel pixelGrid() {
        checkOpen();
        pixelGrid = true;
        return this;
    }

    public boolean isPixelGrid() { return pixelGrid; }

    public List<String> warnings() { return Collections.unmodifiableList(warnings); }

    /** Nombre de quads visibles à ce palier LOD (cartes comptées deux fois). */
    public int quadCount(float lod) {
        // Tiers: lod ≥ 0.999 uses the full count, ≥ 0.5 the middle one, > 0 the lowest. Zero or
        // negative gives 0.
        return lod >= 0.999f ? lodQuads[0] : lod >= 0.5f ? lodQuads[1]
                : (lod > 0f ? lodQuads[2] : 0);
    }

    public Quad[] quads() { return quads; }

    void checkOpen() {
        // Called by every mutator, so no structural change is possible after pack().
        if (packed) throw new IllegalStateException("model already packed");
    }

    Part addPart(Part parent, String name, float px, float py, float pz) {
        checkOpen();
        String key = name;
        int n = 2;
        while (byName.containsKey(key)) key = name + (n++);
        Part p = new Part(this, parent, key, parts.size(), px, py, pz);
        parts.add(p);
        parent.children.add(p);
        byName.put(key, p);
        return p;
    }


    private record Rect(Cube cube, int face, int w, int h) {}

    /**
     * Bake l'atlas : étagères par hauteur décroissante sur la plus petite
     * largeur (puissance de deux, ≥16) qui contient la face la plus large et
     * dont le carré tient aire×1.2, hauteur à la puissance de deux supérieure
     * (≥16). Les cubes partagés réutilisent l'allocation de leur source.
     */
    public synchronized CompanionModel pack() {
        // Idempotent: a second call returns without repacking.
        if (packed) return this;
        if (pixelGrid) checkGrid();
        List<Rect> rects = new ArrayList<>();
        long area = 0;
        int maxW = 1;
        for (Cube c : cubes) {
            // Shared cubes get no allocation of their own. Their quads read u/v from the source
            // cube.
            if (c.shared()) continue;
            for (Face f : Face.values()) {
                if (!c.hasFace(f)) continue;
                Rect r = new Rect(c, f.ordinal(), c.texW(f), c.texH(f));
                rects.add(r);
                area += (long) r.w * r.h;
                maxW = Math.max(maxW, r.w);
            }
        }
        // Hauteur décroissante, puis largeur décroissante.
        rects.sort(Comparator.comparingInt((Rect r) -> -r.h).thenComparingInt(r -> -r.w));
        int width = 16;
        while (width < maxW || (long) width * width < area * 1.2) width <<= 1;
        int x = 0, y = 0, shelf = 0;
        for (Rect r : rects) {
            // Because the sort is by decreasing height, the first rect of each shelf sets its
            // height. width ≥ maxW, so every rect fits on an empty shelf.
            if (x + r.w > width) { x = 0; y += shelf; shelf = 0; }
            r.cube.u[r.face] = x;
            r.cube.v[r.face] = y;
            r.cube.tw[r.face] = r.w;
            r.cube.th[r.face] = r.h;
            x += r.w;
            shelf = Math.max(shelf, r.h);
        }
        int height = y + shelf;
        // Rounded up to a power of two, at least 16. For example, 70 becomes 128.
        int h2 = 16;
        while (h2 < height) h2 <<= 1;
        // texW and texH must be set before buildQuads(), which divides the UVs by them.
        texW = width;
        texH = h2;
        packed = true;
        buildQuads();
        return this;
    }

    // ── Hygiène de grille : avertir, jamais refuser ──
    private void checkGrid() {
        for (Cube c : cubes) {
            if (c.shared()) continue;
            // Les côtes inférieures à 1 (cartes, pièces fines) ne sont pas signalées.
            float[] dims = {c.w, c.h, c.d};
            for (float v : dims) {
                // Sizes below 1 are skipped. The break limits each cube to one size warning.
                if (!(v < 1) && Math.abs(v - Math.round(v)) > 0.001f) {
                    warn("cube " + c + " : taille " + c.w + " x " + c.h + " x " + c.d
                            + " hors grille (pixels entiers)");
                    break;
                }
            }
            if (c.inflate != 0) warn("cube " + c + " : inflate " + c.inflate + " (texels etires)");
            if (c.density != 1) warn("cube " + c + " : densite " + c.density
                    + " (1 texel = 1 pixel attendu)");
        }
    }

    private void warn(String msg) {
        warnings.add(msg);
        // Relayé aussi vers WARN s'il est défini, préfixé pour être repérable.
        Consumer<String> w = WARN;
        if (w != null) w.accept("[Ranks companion] " + msg);
    }

    // ── Mailles ──

    /**
     * Quad en float (UV 0..1) au repère du modèle : 4 sommets aux coins
     * (0,0)(0,1)(1,1)(1,0) de la face. {@code card} : cube plat sur un axe
     * (w/h/d≤0), compté pour deux faces.
     */
    public static final class Quad {
        public final Cube cube;
        public final Face face;
        public final int part;
        public final float[] pos = new float[12];
        public final float[] uv = new float[8];
        public final float nx, ny, nz;
        public final boolean card;
        // Palier LOD minimal : maximum sur la chaîne d'ancêtres.
        public final float minLod;
        // Teintable si au moins un ancêtre l'est.
        public final boolean tint;

        Quad(Cube cube, Face face, boolean card) {
            this.cube = cube; this.face = face; this.part = cube.part.index;
            this.nx = face.nx; this.ny = face.ny; this.nz = face.nz;
            this.card = card;
            float lod = 0f;
            boolean t = false;
            // minLod is the maximum over the chain of ancestors. tint is true if any ancestor is
            // tinted.
            for (Part p = cube.part; p != null; p = p.parent) {
                lod = Math.max(lod, p.minLod);
                t |= p.tint;
            }
            this.minLod = lod;
            this.tint = t;
        }
    }

    private void buildQuads() {
        List<Quad> out = new ArrayList<>();
        float[] p = new float[3];
        float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (Part part : parts) {
            for (Cube c : part.cubes) {
                // A size of 0 (negatives are clamped to 0 by Cube) makes a card.
                boolean card = c.w <= 0 || c.h <= 0 || c.d <= 0;
                float i = c.inflate;
                float x0 = c.x - i, y0 = c.y - i, z0 = c.z - i;
                float x1 = c.x + c.w + i, y1 = c.y + c.h + i, z1 = c.z + c.d + i;
                // The flat axis is not inflated: both planes collapse onto the cube's coordinate.
                if (c.w <= 0) x0 = x1 = c.x;
                if (c.h <= 0) y0 = y1 = c.y;
                if (c.d <= 0) z0 = z1 = c.z;
                for (Face f : Face.values()) {
                    if (!c.hasFace(f)) continue;
                    // In mirror mode the opposite face is sampled from the source. If the source
                    // lacks it, the face itself is used.
                    Face src = c.mirror ? f.mirrored() : f;
                    Cube s = c.uvSource;
                    if (!s.hasFace(src)) src = f;
                    int si = src.ordinal();
                    float u0 = s.u[si];
                    float v0 = s.v[si];
                    // The UV extent comes from the source's face size × density, in texels.
                    float uw = s.faceW(src) * s.density;
                    float vh = s.faceH(src) * s.density;
                    Quad q = new Quad(c, f, card);
                    float fw = f.width(x1 - x0, y1 - y0, z1 - z0);
                    float fh = f.height(x1 - x0, y1 - y0, z1 - z0);
                    for (int k = 0; k < 4; k++) {
                        float cs = corners[k][0], ct = corners[k][1];
                        f.point(x0, y0, z0, x1, y1, z1, cs * fw, ct * fh, p);
                        q.pos[k * 3] = p[0];
                        q.pos[k * 3 + 1] = p[1];
                        q.pos[k * 3 + 2] = p[2];
                        float us = c.mirror ? 1 - cs : cs;
                        // Normalised by the atlas size. With u0 = 16, uw = 8 and texW = 64, u runs
                        // from 0.25 to 0.375.
                        q.uv[k * 2] = (u0 + us * uw) / texW;
                        q.uv[k * 2 + 1] = (v0 + ct * vh) / texH;
                    }
                    out.add(q);
                }
            }
        }
        quads = out.toArray(new Quad[0]);
        float[] levels = {1f, 0.5f, 0.25f};
        for (Quad q : quads) {
            // Parties masquées par défaut (elles ou un ancêtre) : jamais comptées.
            boolean hidden = false;
            for (Part pp = q.cube.part; pp != null && !hidden; pp = pp.parent) hidden = pp.hiddenByDefault;
            if (hidden) continue;
            for (int k = 0; k < 3; k++) {
                // A quad is counted at every tier at or above its minLod, with a 1e-4 tolerance.
                // minLod 0.5 counts at 1 and 0.5 but not at 0.25.
                if (q.minLod <= levels[k] + 1e-4f) lodQuads[k] += q.card ? 2 : 1;
            }
        }
    }
}
