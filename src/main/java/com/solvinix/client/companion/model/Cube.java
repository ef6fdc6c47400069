package com.solvinix.client.companion.model;

/**
 * Un parallélépipède dans le repère local de sa {@link Part} : (x,y,z) coin
 * minimal, tailles w/h/d. {@code uvSource} est le cube dont les UV sont
 * réutilisés (lui-même par défaut).
 */
public final class Cube {
    public final Part part;
    public final String name;
    public final float x, y, z, w, h, d;
    public final float inflate;
    public final int density;
    public final Cube uvSource;

    // Miroir texture : faces gauche/droite échangées à la source et UV
    // horizontal retourné.
    public final boolean mirror;

    // Allocations d'atlas bakées par pack() — indexées Face.ordinal, en texels.
    final int[] u = new int[6], v = new int[6], tw = new int[6], th = new int[6];
    /**
     * All six faces are on by default. The bit is Face.ordinal().
     */
    int faceMask = 0b111111;

    Cube(Part part, String name, float x, float y, float z,
         float w, float h, float d, float inflate, int density, Cube uvSource, boolean mirror) {
        this.part = part;
        this.name = name;
        this.x = x; this.y = y; this.z = z;
        // Negative sizes are clamped to 0, which turns the cube into a card.
        this.w = Math.max(0, w); this.h = Math.max(0, h); this.d = Math.max(0, d);
        this.inflate = inflate;
        this.density = density;
        // With null, the cube uses its own texels.
        this.uvSource = uvSource == null ? this : uvSource;
        this.mirror = mirror;
    }

    /** Vrai si ce cube n'alloue aucun texel propre. */
    public boolean shared() { return uvSource != this; }

    /** Retire les faces données. */
    public Cube hide(Face... faces) {
        part.model.checkOpen();
        for (Face f : faces) faceMask &= ~(1 << f.ordinal());
        return this;
    }

    /** Ne garde que les faces données. */
    public Cube only(Face... faces) {
        part.model.checkOpen();
        faceMask = 0;
        for (Face f : faces) faceMask |= 1 << f.ordinal();
        return this;
    }

    public boolean hasFace(Face f) {
        // Card with w = 0, h = 4, d = 4: FRONT, BACK, TOP and BOTTOM have zero width. The switch
        // below drops RIGHT, so only LEFT remains.
        if (f.width(w, h, d) <= 0 || f.height(w, h, d) <= 0) return false;
        // Masque lu sur la source UV, face échangée en miroir.
        Face g = mirror ? f.mirrored() : f;
        // Reading the mask from the source makes shared cubes follow the faces hidden on their
        // source.
        if ((uvSource.faceMask & (1 << g.ordinal())) == 0) return false;
        // Cube plat : une seule des deux faces opposées sur l'axe nul.
        switch (f) {
            case BACK:
                if (d <= 0) return false;
                break;
            case RIGHT:
                if (w <= 0) return false;
                break;
            case BOTTOM:
                if (h <= 0) return false;
                break;
            default:
                break;
        }
        return true;
    }

    public float faceW(Face f) { return f.width(w, h, d); }

    public float faceH(Face f) { return f.height(w, h, d); }

    /**
     * ceil(size × density - 1e-4), at least 1. 2.5 × 2 gives 5, and 2.00001 gives 2 thanks to the
     * tolerance.
     */
    public int texW(Face f) { return Math.max(1, (int) Math.ceil(faceW(f) * density - 1e-4f)); }

    public int texH(Face f) { return Math.max(1, (int) Math.ceil(faceH(f) * density - 1e-4f)); }

    /** Allocation réelle, source incluse (valable après pack). */
    public int atlasU(Face f) { return uvSource.u[f.ordinal()]; }

    public int atlasV(Face f) { return uvSource.v[f.ordinal()]; }

    @Override
    public String toString() {
        return part.name + "/" + (name == null ? "cube" : name);
    }
}
