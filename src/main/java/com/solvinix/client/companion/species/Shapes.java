package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Face;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.paint.Col;
import com.solvinix.client.companion.paint.Texel;

/**
 * Helpers PARTAGÉS de silhouettes. {@link #pointedEar} et {@link #earColor}
 * vont de concert : l'une construit l'oreille pointée (bloc-losange), l'autre
 * la peint.
 */
public final class Shapes {

    private Shapes() {}

    /** Poignée d'oreille pointée. */
    public static final class Ear {
        /** Le PIVOT d'attache — porte l'inclinaison ({@code .rot()}) et
         *  l'étirement ({@code .scale()}). */
        public Part part;
        /** Le bloc LOSANGE. */
        public Cube cube;
        /** Taille du losange. */
        public float size;
    }

    /**
     * Crée une oreille pointée : pivot {@code name} incliné et étiré, sous-pivot
     * tourné de 45° en Z qui porte le bloc carré centré (d'où le losange).
     *
     * @param size       taille du losange (plus grand = oreille plus saillante)
     * @param depth      épaisseur du bloc
     * @param stretch    étirement VERTICAL du pivot
     * @param outwardDeg inclinaison latérale (rotZ), de signe opposé à gauche
     * @param share      cube à réutiliser ; null = cube() propre
     */
    public static Ear pointedEar(Part parent, String name,
                                 float x, float y, float z,
                                 float size, float depth,
                                 float outwardDeg, float stretch,
                                 boolean left, Cube share) {
        Ear e = new Ear();
        e.size = size;
        // rotZ négative à gauche, positive à droite
        e.part = parent.child(name, x, y, z)
            .rot(0f, 0f, left ? -outwardDeg : outwardDeg)
            .scale(1f, stretch, 1f);
        // Rotating the sub-pivot 45° in Z makes the centred square a diamond. The parent pivot's Y
        // stretch then lengthens the diamond.
        Part shape = e.part.child(name + "Shape", 0f, 0f, 0f)
            .rot(0f, 0f, 45f);
        e.cube = share == null
            ? shape.cube(name, -size / 2f, -size / 2f, -depth / 2f, size, size, depth)
            : shape.share(share, -size / 2f, -size / 2f, -depth / 2f);
        return e;
    }

    /**
     * Couleur d'oreille propre à {@link #pointedEar}. Lit le texel dans le
     * repère du losange : origine = centre du bloc, axe tourné de 45° vers la
     * pointe.
     *
     * <ul>
     *   <li><b>skin</b> — face extérieure.</li>
     *   <li><b>blue</b> — face arrière.</li>
     *   <li><b>skinMid</b> — intérieur de l'oreille (triangle sur la face avant).</li>
     *   <li><b>ink</b> — pointe, mélangée à 85 % à la couleur de base.</li>
     * </ul>
     *
     * @param tipLen longueur de la pointe colorée ; 0 = pas de pointe.
     */
    public static int earColor(Texel t, Cube c, int skin, int skinMid, int blue,
                               int ink, float tipLen) {
        float cx = c.x + c.w / 2f;
        float cy = c.y + c.h / 2f;
        float u = t.lx - cx;
        float v = t.ly - cy;
        // rotation 45° : p = axe vers la pointe, q = écart latéral
        float p = (u + v) * (float) Math.sqrt(0.5);
        float q = (u - v) * (float) Math.sqrt(0.5);
        // This is the half-diagonal; for `c.w` 4 it is about 2.83, the p value at the tip.
        float s = c.w * (float) Math.sqrt(0.5);          // demi-diagonale
        int col = t.face == Face.BACK ? blue : skin;
        // The inner triangle starts 8 % of the width from the centre. It narrows to nothing as p
        // nears s, and 0.25 trims its edge.
        if (t.face == Face.FRONT
            && p > c.w * 0.08f
            && Math.abs(q) < (s - p) * 0.58f - 0.25f) col = skinMid;
        // A `tipLen` of 0 skips the tip. Otherwise the band p in (s − tipLen, s] is tinted.
        if (tipLen > 0f && p > s - tipLen) col = Col.mix(col, ink, 0.85f);
        return col;
    }
}
