package com.solvinix.client.bomb;

import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Part;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Modèle voxel de la bombe — UN modèle par palier, avec l'identité du palier
 * dans la FORME, pas seulement la couleur.
 *
 * Le corps est fait de tranches empilées en sphère ; chaque cube porte une
 * matière qui guide sa peinture.
 */
final class BombModel {

    /**
     * The material of each cube chooses its ramp and its shading rule in BombPaint.
     */
    enum Mat { BODY, BAND, NECK, IRON, FUSE, SPARK, GLASS, GEM, COG }

    final int power;
    final CompanionModel model;
    /**
     * Keyed by Cube instance identity.
     */
    final Map<Cube, Mat> mats = new IdentityHashMap<>();
    final Part root, bomb, fuse, spark;

    // ============================================================ cache 3

    private static final BombModel[] CACHE = new BombModel[3];

    /**
     * Built lazily, once per tier, and shared afterwards. An out-of-range power is clamped, so it
     * never fails.
     */
    static synchronized BombModel get(int power) {
        int p = Math.max(0, Math.min(2, power));
        if (CACHE[p] == null) CACHE[p] = new BombModel(p);
        return CACHE[p];
    }

    // ====================================================== constructeur

    static final float R = 5.6f;    // rayon du corps
    static final float CY = 7.0f;   // centre vertical

    /**
     * Counter shared by cubes, gems and gears, so every generated name ("b0", "gem7", "gear12",
     * ...) is distinct.
     */
    private int serial;

    private BombModel(int power) {
        this.power = power;
        model = CompanionModel.create(2);
        root = model.root();
        bomb = root.child("bomb", 0, 0, 0);

        // The body must exist first because bands and gears are placed from rAt so they sit on its
        // surface.
        body();

        switch (power) {
            case 0 -> {
                // une ceinture à rivets + socle de fer
                band(6.25f, 1.5f, true, false);
                box(bomb, Mat.IRON, -2, 0.5f, -2, 4, 1.2f, 4);
            }
            case 1 -> {
                // deux ceintures à gemmes + engrenages enchâssés + sangle
                band(4.25f, 1.25f, true, true);
                band(8.75f, 1.25f, true, true);
                // z = rAt(y) - 0.1 sets the gear flush on the front of the sphere at that height,
                // e.g. rAt(6.9) ≈ 5.60, giving z ≈ 5.50.
                gear(bomb, 2.4f, 6.9f, rAt(6.9f) - 0.1f, 2.4f, 0);
                gear(bomb, 0.1f, 4.4f, rAt(4.4f) - 0.1f, 1.5f, 0);
                strap(-3.2f);
            }
            default -> {
                // trois ceintures + engrenages latéraux + hublot + vitres
                band(3.75f, 1.1f, true, true);
                band(7.25f, 1.1f, false, false);
                band(9.6f, 1.1f, true, true);
                gear(bomb, -5.7f, 7.2f, 0.3f, 2.8f, -90);
                gear(bomb, 5.7f, 6.4f, -0.4f, 2.1f, 90);
                gear(bomb, -2.6f, 4.8f, rAt(4.8f) - 0.1f, 1.5f, 0);
                porthole(0.9f, 7.1f, R - 0.05f);
                // rAt(3.2) ≈ 4.11, so the glass sits at z ≈ 3.86, sunk slightly into the lower
                // body.
                box(bomb, Mat.GLASS, -2.1f, 2.85f, rAt(3.2f) - 0.25f, 1.4f, 0.7f, 0.5f);
                box(bomb, Mat.GLASS, 0.7f, 2.85f, rAt(3.2f) - 0.25f, 1.4f, 0.7f, 0.5f);
            }
        }

        neck();

        // mèche : trois segments de plus en plus inclinés, étincelle au bout
        fuse = bomb.child("fuse", 0, 14.1f, 0);
        box(fuse, Mat.FUSE, -0.5f, 0, -0.5f, 1, 1.6f, 1);
        // Each segment hangs at the top of the previous one, so the tilts add up: -28° then -52°.
        Part f1 = fuse.child("fuse1", 0, 1.6f, 0).rot(0, 0, -28);
        box(f1, Mat.FUSE, -0.5f, 0, -0.5f, 1, 1.5f, 1);
        Part f2 = f1.child("fuse2", 0, 1.5f, 0).rot(0, 0, -24);
        box(f2, Mat.FUSE, -0.5f, 0, -0.5f, 1, power == 2 ? 1.6f : 1.2f, 1);
        // The spark sits 0.3 above the end of the last segment (1.6 → 1.9, 1.2 → 1.5).
        spark = f2.child("spark", 0, power == 2 ? 1.9f : 1.5f, 0);
        float s = power == 2 ? 1.5f : (power == 1 ? 1.25f : 1.05f);
        // Three crossed bars plus a core cube. The half-length s grows with the tier.
        box(spark, Mat.SPARK, -s, -0.25f, -0.25f, 2 * s, 0.5f, 0.5f);
        box(spark, Mat.SPARK, -0.25f, -s, -0.25f, 0.5f, 2 * s, 0.5f);
        box(spark, Mat.SPARK, -0.25f, -0.25f, -s, 0.5f, 0.5f, 2 * s);
        box(spark, Mat.SPARK, -0.45f, -0.45f, -0.45f, 0.9f, 0.9f, 0.9f);

        // Called only after every cube and part has been added.
        model.pack();
    }

    // ===================================================== géométrie

    private Cube box(Part p, Mat m, float x, float y, float z, float w, float h, float d) {
        Cube c = p.cube("b" + (serial++), x, y, z, w, h, d);
        mats.put(c, m);
        return c;
    }

    /** Rayon de la sphère à la hauteur y (0 hors de la sphère). */
    static float rAt(float y) {
        // Example: rAt(7) = 5.6 at the equator, and rAt(1.4) = 0 at the bottom pole.
        float d = y - CY;
        return (float) Math.sqrt(Math.max(0, R * R - d * d));
    }

    /** Une tranche de hauteur h et de rayon r : deux plaques croisées de
     *  largeur 2r et une plaque carrée au milieu, légèrement en retrait
     *  pour éviter les faces coplanaires. */
    private void ring(Mat m, float y0, float h, float r) {
        float a = r * 0.60f;   // demi-largeur des plaques croisées
        float b = r * 0.86f;   // demi-côté de la plaque du milieu
        box(bomb, m, -r, y0, -a, 2 * r, h, 2 * a);                 // le long de X
        // The 0.02 and 0.04 insets shorten each plate so no two plates share a top or bottom face.
        box(bomb, m, -a, y0 + 0.02f, -r, 2 * a, h - 0.04f, 2 * r); // le long de Z
        box(bomb, m, -b, y0 + 0.04f, -b, 2 * b, h - 0.08f, 2 * b); // milieu
    }

    private void body() {
        // Ten slices of 1.12 cover y = 1.4..12.6, which is CY ± R. Each radius is sampled at
        // mid-slice and rounded to a quarter, with a minimum of 1.75. For example, the first
        // slice: rAt(1.96) ≈ 2.44, giving 2.5.
        float y = 1.40f, h = 1.12f;
        for (int i = 0; i < 10; i++,  y += h)
            ring(Mat.BODY, y, h, Math.max(1.75f, Math.round(rAt(y + h / 2) * 4) / 4f));
    }

    /** Ceinture : tranche un peu plus large que le corps + rivets et
     *  2 gemmes en option. */
    private void band(float y0, float h, boolean rivets, boolean gems) {
        // Takes the larger edge radius plus 0.3 so the band covers the body slices it crosses. For
        // example, band(6.25, 1.5) gives r ≈ 5.85.
        float r = Math.max(rAt(y0), rAt(y0 + h)) + 0.30f;
        ring(Mat.BAND, y0, h, r);
        float cy = y0 + h / 2;
        if (rivets)
            for (float x : new float[]{-1.1f, 1.1f})
                box(bomb, Mat.NECK, x - 0.3f, cy - 0.3f, r - 0.05f, 0.6f, 0.6f, 0.4f);
        if (gems)
            for (float x : new float[]{-2.6f, 2.6f}) {
                // The 45° roll turns each square gem into a diamond, seated just outside the band.
                Part g = bomb.child("gem" + (serial++), x, cy, r + 0.1f).rot(0, 0, 45);
                box(g, Mat.GEM, -0.55f, -0.55f, -0.2f, 1.1f, 1.1f, 0.6f);
            }
    }

    /** Sangle verticale de fer sur l'avant du corps. */
    private void strap(float x) {
        // Depth: rAt(CY) * 0.6 = 3.36, + 0.05 + 2.2, giving about 5.61, in front of the equator.
        box(bomb, Mat.IRON, x - 0.5f, 4.3f, rAt(CY) * 0.60f + 0.05f + 2.2f, 1.0f, 5.6f, 0.30f);
    }

    private void neck() {
        Mat m = power == 0 ? Mat.IRON : Mat.BAND;
        box(bomb, m, -2, 12.4f, -2, 4, 1.3f, 4);              // gorge
        box(bomb, m, -2.5f, 13.4f, -2.5f, 5, 0.8f, 5);        // lèvre
        for (float x : new float[]{-1.2f, 1.2f})
            box(bomb, Mat.NECK, x - 0.3f, 12.7f, 1.95f, 0.6f, 0.6f, 0.3f);
    }

    /** Engrenage : disque plat orienté par yaw, dents en double croix
     *  décalée de 45°, chaque couche un peu en retrait (anti-faces-coplanaires),
     *  moyeu de fer. r = rayon aux pointes des dents. */
    private void gear(Part p, float x, float y, float z, float r, float yaw) {
        // A yaw of ±90 turns the disc to face sideways for the side gears.
        Part g = p.child("gear" + (serial++), x, y, z).rot(0, yaw, 0);
        float d = 0.70f;               // épaisseur
        float a = r * 0.72f;           // disque central — tient la double croix
        box(g, Mat.COG, -a, -a, 0, 2 * a, 2 * a, d);
        Part g45 = g.child("gear45_" + (serial++), 0, 0, 0).rot(0, 0, 45);
        box(g45, Mat.COG, -a, -a, 0.02f, 2 * a, 2 * a, d - 0.04f);
        // dents épaisses (~0.34r), chaque barre un peu plus en retrait
        float t = Math.max(0.70f, r * 0.34f);
        // Each successive layer starts 0.02 deeper and is 0.04 thinner, so no two faces are
        // coplanar.
        box(g, Mat.COG, -r, -t / 2, 0.04f, 2 * r, t, d - 0.08f);
        box(g, Mat.COG, -t / 2, -r, 0.06f, t, 2 * r, d - 0.12f);
        box(g45, Mat.COG, -r, -t / 2, 0.08f, 2 * r, t, d - 0.16f);
        box(g45, Mat.COG, -t / 2, -r, 0.10f, t, 2 * r, d - 0.20f);
        // moyeu de fer
        box(g, Mat.IRON, -0.5f, -0.5f, d - 0.05f, 1.0f, 1.0f, 0.45f);
    }

    /** Hublot : cadre à quatre côtés, vitre, réticule en croix et quatre
     *  rivets aux coins. */
    private void porthole(float x, float y, float z) {
        Part w = bomb.child("porthole", x, y, z);
        box(w, Mat.BAND, -2.3f, 1.6f, 0, 4.6f, 0.8f, 0.80f);  // haut (dessus)
        box(w, Mat.BAND, -2.3f, -2.4f, 0, 4.6f, 0.8f, 0.80f); // bas (dessous)
        box(w, Mat.BAND, -2.3f, -1.6f, 0.02f, 0.8f, 3.2f, 0.76f);
        box(w, Mat.BAND, 1.5f, -1.6f, 0.02f, 0.8f, 3.2f, 0.76f);
        box(w, Mat.GLASS, -1.5f, -1.6f, -0.1f, 3.0f, 3.2f, 0.5f);
        box(w, Mat.IRON, -0.2f, -1.6f, 0.4f, 0.4f, 3.2f, 0.2f); // réticule
        box(w, Mat.IRON, -1.5f, -0.2f, 0.42f, 3.0f, 0.4f, 0.2f);
        for (float[] c : new float[][]{{-1.9f, 2}, {1.9f, 2}, {-1.9f, -2}, {1.9f, -2}})
            box(w, Mat.NECK, c[0] - 0.3f, c[1] - 0.3f, 0.75f, 0.6f, 0.6f, 0.3f);
    }
}
