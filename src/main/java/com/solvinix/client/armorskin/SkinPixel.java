package com.solvinix.client.armorskin;

/**
 * Découpe la surface de l'armure en cellules (pixels de texture) pour que
 * chaque skin se peigne par bloc. {@link #beginBake} fixe la résolution
 * utilisée pour les items.
 */
final class SkinPixel {

    private SkinPixel() {}

    /** [0] = résolution des items (cellules par côté), [1] = numéro de bake. */
    private static final ThreadLocal<int[]> BAKE = ThreadLocal.withInitial(() -> new int[] {16, 0});
    /** Démarre un bake : fixe la résolution des items (au moins 1) et incrémente le numéro. */
    public static void beginBake(int spriteSize) {
        int[] b = BAKE.get();
        b[0] = Math.max(1, spriteSize);
        // The serial advances on every bake, even at an unchanged size.
        b[1]++;
    }

    /** Numéro de bake courant — voir {@link #BAKE}. */
    static int bakeSerial() { return BAKE.get()[1]; }

    /** Cellule sur la face dominante : indices entiers par axe + centres
     *  flottants + taille de cellule + UV du texel. */
    static final class Cell {
        boolean exact;          // dans la boîte du modèle (snap valide)
        int na;                 // axe normal (dominant)
        int ta, tb;             // axes tangents
        final float[] c = new float[3]; // centre de la cellule, coordonnées modèle
        final float[] size = new float[3];
        final int[] idx = new int[3];   // n° de cellule par axe
        final int[] cells = new int[3]; // nombre de cellules par axe (1 sur l'axe normal)
        final float[] pivot = new float[3]; // centre de la boîte (0 hors boîte)
        float u, v;             // centre du texel
        float edge;             // distance au bord de la face
        boolean item;           // rendu d'item
    }

    // boîtes du modèle : tête, torse, bras, jambe (coin bas et taille)
    private static final float[][] BOX_LO =  {{-4,-8,-4},{-4,0,-2},{-8,0,-2},{-3.9f,12,-2}};
    private static final float[][] BOX_SIZE = {{8,8,8},{8,12,4},{4,12,4},{4,12,4}};

    /** Cellule du texel p ; écrit dans g. */
    static Cell snap(SkinShader.Texel p, Cell g) {
        g.item = p.part == SkinShader.PART_ITEM;
        if (g.item) return snapItem(p, g);

        int box;
        switch (p.part) {
            case SkinShader.PART_HEAD: box = 0; break;
            case SkinShader.PART_BODY: box = 1; break;
            case SkinShader.PART_ARM:  box = 2; break;
            case SkinShader.PART_LEG:  box = 3; break;
            default: box = -1;
        }
        float ax = Math.abs(p.nx), ay = Math.abs(p.ny), az = Math.abs(p.nz);
        // On ties, x wins over y, and y wins over z.
        g.na = (ax >= ay && ax >= az) ? 0 : (ay >= az ? 1 : 2);
        g.ta = g.na == 0 ? 2 : 0;
        // Tangent pairs: na 0 → (2,1), na 1 → (0,2), na 2 → (0,1).
        g.tb = g.na == 1 ? 2 : 1;

        // le point doit être dans la boîte (avec tolérance) et sur une de ses faces
        float[] pos = {p.x, p.y, p.z};
        float[] n = {p.nx, p.ny, p.nz};
        // snapBox runs only if the box is known and inside passes. It returns false before writing
        // to g, so snapPlain gets a clean fallback.
        g.exact = box >= 0 && inside(box, pos, p) && snapBox(box, pos, n, p, g);
        if (!g.exact) snapPlain(pos, g);

        // centre du texel sur la grille 64×32
        g.u = (clampI(SkinNoise.floor(p.u * 64f), 0, 63) + 0.5f) / 64f;
        g.v = (clampI(SkinNoise.floor(p.v * 32f), 0, 31) + 0.5f) / 32f;
        return g;
    }

    /** Point dans la boîte du modèle, tolérance 1,9. */
    private static boolean inside(int box, float[] pos, SkinShader.Texel p) {
        float[] lo = BOX_LO[box], sz = BOX_SIZE[box];
        // For x > 0, the arm box moves 12 in x and the leg box 3.8.
        float shift = box == 2 && p.x > 0 ? 12f : (box == 3 && p.x > 0 ? 3.8f : 0f);
        for (int k = 0; k < 3; k++) {
            float l = lo[k] + (k == 0 ? shift : 0f);
            if (pos[k] < l - 1.9f || pos[k] > l + sz[k] + 1.9f) return false;
        }
        return true;
    }

    /**
     * Cellules sur la face dominante de la boîte, agrandie de l'écart du
     * point à cette face (def).
     */
    private static boolean snapBox(int box, float[] pos, float[] n, SkinShader.Texel p, Cell g) {
        float[] lo = BOX_LO[box].clone(), sz = BOX_SIZE[box];
        if (box == 2 && p.x > 0) lo[0] += 12f;
        if (box == 3) {
            // choix de la jambe ; l'autre est décalée de 3,8 en x
            boolean right = g.na == 0 ? (p.nx > 0 ? p.x < 2f : p.x < -2f) : p.x < 0f;
            if (!right) lo[0] += 3.8f;
        }
        int a = g.na;
        // def is how far the point lies outside the box face along the normal. It must be within
        // 0.20..1.8.
        float def = n[a] > 0 ? pos[a] - (lo[a] + sz[a]) : lo[a] - pos[a];
        if (def < 0.20f || def > 1.8f) return false;   // hors de l'écart attendu
        g.c[a] = pos[a]; g.cells[a] = 1; g.size[a] = 0f; g.idx[a] = 0;
        // axes tangents : une cellule par unité de la boîte
        float edge = 99f;
        for (int k = 0; k < 3; k++) {
            g.pivot[k] = lo[k] + sz[k] * 0.5f;
            if (k == a) continue;
            int cells = Math.round(sz[k]);
            // Example: 8 cells, def 0.5 → cells of (8 + 1) / 8 = 1.125 starting at lo - 0.5, so
            // the grid covers the enlarged face.
            float start = lo[k] - def, cell = (sz[k] + 2f * def) / cells;
            int i = clampI(SkinNoise.floor((pos[k] - start) / cell), 0, cells - 1);
            g.c[k] = start + (i + 0.5f) * cell;
            g.size[k] = cell; g.idx[k] = i; g.cells[k] = cells;
            // edge is the distance from the cell centre to the nearer face edge, e.g. 0.5 * cell
            // for the first or last cell.
            edge = Math.min(edge, (Math.min(i, cells - 1 - i) + 0.5f) * cell);
        }
        g.edge = edge;
        return true;
    }

    /** Hors boîte : cellules d'une unité dans le plan de la face. */
    private static void snapPlain(float[] pos, Cell g) {
        for (int k = 0; k < 3; k++) {
            g.pivot[k] = 0f;
            g.c[k] = pos[k]; g.size[k] = k == g.na ? 0f : 1.0f;
            // Off the box, the tangent grid is unbounded and idx is fixed at 1, not taken from the
            // position.
            g.cells[k] = k == g.na ? 1 : Integer.MAX_VALUE;
            g.idx[k] = k == g.na ? 0 : 1;
        }
        g.edge = 2f;
    }

    private static Cell snapItem(SkinShader.Texel p, Cell g) {
        // item : grille n×n sur le plan 16×16 centré en 0
        g.exact = true; g.na = 2; g.ta = 0; g.tb = 1;
        int n = BAKE.get()[0];
        // n = 16 gives 1-unit cells, n = 32 gives 0.5.
        float cell = 16f / n;
        int ix = clampI(SkinNoise.floor((p.x + 8f) / cell), 0, n - 1);
        int iy = clampI(SkinNoise.floor((p.y + 8f) / cell), 0, n - 1);
        g.c[0] = (ix + 0.5f) * cell - 8f; g.c[1] = (iy + 0.5f) * cell - 8f; g.c[2] = p.z;
        g.size[0] = g.size[1] = cell; g.size[2] = 0f;
        g.idx[0] = ix; g.idx[1] = iy; g.cells[0] = g.cells[1] = n; g.cells[2] = 1;
        g.pivot[0] = g.pivot[1] = g.pivot[2] = 0f;
        // Items take their UV from the n×n grid, not from the texel UV.
        g.u = (ix + 0.5f) / n; g.v = (iy + 0.5f) / n;
        g.edge = p.edge;
        return g;
    }

    static int clampI(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
