package com.solvinix.client.town;

import java.util.Random;

final class TownOutfit {

    /** Couleurs de base des tenues et des insignes. */
    static final int GARANCE_F = rgb(118, 42, 34);
    static final int OR = rgb(216, 176, 64);
    static final int CUIR = rgb(120, 82, 50);
    static final int CUIR_F = rgb(86, 58, 36);
    /** Couleurs des taches de potion (stains == 0). */
    private static final int[] POTIONS = {rgb(120, 70, 170), rgb(70, 150, 90), rgb(200, 90, 60), rgb(60, 130, 170)};
    /** Couleur d'un pixel selon la face, la colonne, la rangee et la couleur de base. */
    @FunctionalInterface
    interface Pat { int at(int face, int w, int row, int c); }
    /** Argent des chevrons. */
    private static final int SILVER = rgb(214, 216, 222);

    // Les quatre faces laterales d'une partie.
    private static final int[] SIDES = {0, 1, 2, 3};
    // Groupes de faces pour peindre sur une cible precise.
    private static final int[] F_FRONT = {1};
    private static final int[] F_BACK = {3};
    private static final int[] F_LEFT = {2};
    private static final int[] F_BRL = {3, 0, 2};
    private static final int[] F_FB = {1, 3};
    private static final int[] F_RBL = {0, 3, 2};
    private static final int[] ARMS = {2, 3};
    private static final int[] LEGS = {4, 5};

    /**
     * Surtout : ce qui RECOUVRE le corps, face et dos, puis collet et echarpe
     * eventuels.
     */
    private static void dessus(Skin s, Params p) {
        int c = p.overCol;
        switch (p.over) {
            case 1 -> { // devant : bas du torse et jambes, bavette en option
                s.fill(1, c, 7, 12, F_FRONT, (f, w) -> w >= 1 && w <= 6, 0, 4, null);
                s.fill(4, c, 0, p.overLen, F_FRONT, (f, w) -> w >= 1, 0, 4, null);
                s.fill(5, c, 0, p.overLen, F_FRONT, (f, w) -> w <= 2, 0, 4, null);
                // The hem goes on the last apron row of each leg.
                hem(s, 4, p.overLen - 1, c, F_FRONT, 0);
                hem(s, 5, p.overLen - 1, c, F_FRONT, 0);
                if (p.bib) {
                    s.fill(1, c, 2, 7, F_FRONT, (f, w) -> w >= 2 && w <= 5, 0, 4, null);
                    for (int h = 0; h < 2; h++) {
                        s.at(1, 1, 2, h, dark(c, 0.8f), 0, 3);
                        s.at(1, 1, 5, h, dark(c, 0.8f), 0, 3);
                    }
                }
                // A negative value means no stains. They use the same layer as the apron: 0 here,
                // 1 in case 2.
                if (p.stains >= 0) {
                    stains(s, p, 0);
                }
            }
            case 2 -> { // devant sur les deux couches, bretelles et boutons
                // The same front shape is painted on both layers 0 and 1.
                for (int L = 0; L < 2; L++) {
                    s.fill(1, c, 2, 12, F_FRONT, (f, w) -> w >= 1 && w <= 6, L, 7, null);
                    s.fill(4, c, 0, 8, F_FRONT, (f, w) -> w >= 1, L, 7, null);
                    s.fill(5, c, 0, 8, F_FRONT, (f, w) -> w <= 2, L, 7, null);
                }
                int dks = dark(c, 0.7f);
                // The straps sit at columns 1 and 6 on rows 0 and 1. The buttons are on row 6.
                s.at(1, 1, 1, 0, dks, 1, 3);
                s.at(1, 1, 1, 1, dks, 1, 3);
                s.at(1, 1, 6, 0, dks, 1, 3);
                s.at(1, 1, 6, 1, dks, 1, 3);
                s.at(1, 1, 2, 6, dark(c, 0.6f), 1, 3);
                s.at(1, 1, 5, 6, dark(c, 0.6f), 1, 3);
                if (p.stains >= 0) {
                    stains(s, p, 1);
                }
            }
            case 3 -> { // veste ouverte devant, bords plus sombres
                s.fill(1, c, 0, 9, F_RBL, 0, 6);
                // Columns 3 and 4 stay bare, leaving the front open. Line 77 darkens the edge
                // columns 2 and 5.
                s.fill(1, c, 0, 9, F_FRONT, (f, w) -> w <= 2 || w >= 5, 0, 6, null);
                s.fill(1, dark(c, 0.75f), 0, 9, F_FRONT, (f, w) -> w == 2 || w == 5, 0, 3, null);
            }
            case 4 -> { // cape : dos et cotes, fermoir dore
                // The back face is fully covered. On the sides, only the edge column is painted: 0
                // on face 2 and 3 on face 0.
                s.fill(1, c, 0, 12, F_BRL, (f, w) -> f == 3 || w == (f == 2 ? 0 : 3), 1, 6, null);
                for (int l : LEGS) {
                    s.fill(l, c, 0, p.capeLen, F_BACK, 1, 6);
                }
                s.at(1, 1, 3, 0, OR, 1, 0);
                s.at(1, 1, 4, 0, OR, 1, 0);
            }
            case 5 -> { // tabard aux couleurs de la banniere
                int a = p.bannerA, b = p.bannerB;
                // Motifs : 1 parti, 2 chevron, 3 ecartele, sinon croix.
                Pat dev = switch (p.tabardPat) {
                    // The half test is reversed on face 3, so the two faces split along opposite
                    // column ranges.
                    case 1 -> (f, w, r, col) -> ((f == 1 ? w < 4 : w >= 4) ? a : b);
                    // Band of rows 3 to 5 shifted down by |2w - 7| / 2. For example, w = 3 gives
                    // rows 3 to 5 and w = 0 gives rows 6 to 8, which forms a V with its tip at the
                    // top centre.
                    case 2 -> (f, w, r, col) -> (r >= 3 + Math.abs(w * 2 - 7) / 2
                            && r <= 5 + Math.abs(w * 2 - 7) / 2) ? b : a;
                    // Colour a where the column half and the row half agree, giving a quartered
                    // pattern.
                    case 3 -> (f, w, r, col) -> (((w < 4 ? 1 : 0) == (r < 6 ? 1 : 0)) ? a : b);
                    // Columns 3 and 4 and rows 4 and 5 take colour b, forming a cross.
                    default -> (f, w, r, col) -> ((w == 3 || w == 4 || r == 4 || r == 5)) ? b : a;
                };
                s.fill(1, a, 0, 12, F_FB, null, 1, 4, dev);              // tabard (face+dos)
                for (int l : LEGS) {
                    s.fill(l, a, 0, 4, F_FB, 1, 4);                      // pans sur les jambes
                    hem(s, l, 3, a, F_FB, 1);
                }
                s.fill(1, dark(a, 0.7f), 0, 1, F_FB, 1, 2);              // galon haut
            }
            case 6 -> { // bandouliere en diagonale devant, etui de cuir au dos
                for (int h = 0; h < 12; h++) {
                    // Column 1 at h = 0 up to column 6 at h = 11.
                    s.at(1, 1, 1 + h * 6 / 12, h, CUIR_F, 1, 3);
                }
                s.fill(1, CUIR, 0, 9, F_BACK, (f, w) -> w >= 5 && w <= 6, 1, 5, null);
                s.at(1, 3, 5, 0, rgb(210, 200, 180), 1, 6);
                s.at(1, 3, 6, 0, rgb(210, 200, 180), 1, 6);
            }
            case 7 -> { // pelerine : haut du torse et des bras, rayures en option
                s.fill(1, c, 0, 4, SIDES, 1, 6);
                s.cap(1, 4, c, 1, 6);
                s.fill(1, c, 4, 6, F_FRONT, (f, w) -> w == 3 || w == 4, 1, 6, null);
                for (int a : ARMS) {
                    s.fill(a, c, 0, 3, SIDES, 1, 6);
                    s.cap(a, 4, c, 1, 6);
                }
                s.fill(1, dark(c, 0.8f), 3, 4, F_BACK, 1, 3);
                if (p.overStripes) {
                    int st = light(c, 0.45f);
                    // Only odd rows take the stripe colour. Even rows return -1.
                    s.fill(1, st, 0, 4, SIDES, null, 1, 4, (f, w, r, cc) -> r % 2 == 1 ? cc : -1);
                    for (int a : ARMS) {
                        s.fill(a, st, 0, 3, SIDES, null, 1, 4, (f, w, r, cc) -> r % 2 == 1 ? cc : -1);
                    }
                }
            }
            case 8 -> { // robe : torse et jambes, ouverte au milieu du devant
                s.fill(1, c, 0, 12, F_RBL, 1, 6);
                // Columns 2 to 5 stay bare so the robe is open down the middle.
                s.fill(1, c, 0, 12, F_FRONT, (f, w) -> w <= 1 || w >= 6, 1, 6, null);
                for (int l : LEGS) {
                    s.fill(l, c, 0, 8, F_RBL, 1, 6);
                }
            }
            case 9 -> { // bandes verticales face et dos, prolongees sur les jambes
                s.fill(1, c, 0, 12, F_FB, (f, w) -> w >= 2 && w <= 5, 1, 4, null);
                s.fill(4, c, 0, 9, F_FB, (f, w) -> f == 1 ? w >= 2 : w <= 1, 1, 4, null);
                s.fill(5, c, 0, 9, F_FB, (f, w) -> f == 1 ? w <= 1 : w >= 2, 1, 4, null);
            }
            case 10 -> { // bord en diagonale sur le devant
                for (int h = 0; h < 12; h++) {
                    // The edge runs from column 7 at h = 0 to column 0 at h = 11. The second pixel
                    // is clamped to column 0.
                    int xc = 7 - h * 7 / 11;
                    s.at(1, 1, xc, h, c, 1, 3);
                    s.at(1, 1, Math.max(0, xc - 1), h, c, 1, 3);
                }
            }
            case 11 -> { // manteau de laine ouvert devant
                int fl = light(c, 0.2f), dk = dark(c, 0.86f);
                // Checkerboard of light cells. The other cells turn dark where (3w + r) % 5 == 0.
                Pat wool = (f, w, r, cc) -> ((w + r) % 2 == 0) ? fl : (((w * 3 + r) % 5 == 0) ? dk : cc);
                s.fill(1, c, 0, 9, F_RBL, null, 1, 12, wool);
                s.fill(1, c, 0, 9, F_FRONT, (f, w) -> w <= 2 || w >= 5, 1, 12, wool);
                s.cap(1, 4, c, 1, 10, wool);
                for (int a : ARMS) { // manches courtes
                    s.fill(a, c, 0, 2, SIDES, null, 1, 10, wool);
                    s.cap(a, 4, c, 1, 10);
                }
            }
            case 12 -> { // cotte matelassee : lignes verticales, couture et boutons devant
                int hi = light(c, 0.28f), seam = dark(c, 0.7f);
                Pat quilt = (f, w, r, cc) -> (w % 3 == 1) ? hi : cc;
                s.fill(1, c, 0, 12, SIDES, null, 1, 5, quilt);
                s.cap(1, 4, c, 1, 5);
                s.fill(1, seam, 1, 12, F_FRONT, (f, w) -> w == 3, 1, 2, null);
                // Buttons on rows 2, 5 and 8.
                for (int r = 2; r < 11; r += 3) {
                    s.at(1, 1, 4, r, dark(c, 0.5f), 1, 0);
                }
                for (int a : ARMS) {
                    s.fill(a, c, 0, 10, SIDES, null, 1, 5, quilt);
                    s.cap(a, 4, c, 1, 5);
                    hem(s, a, 9, c, SIDES, 1);
                }
                for (int l : LEGS) {
                    s.fill(l, c, 0, 6, SIDES, null, 1, 5, quilt);
                    hem(s, l, 5, c, SIDES, 1);
                }
            }
            case 13 -> { // bandouliere en diagonale et sacoche sur le flanc
                for (int h = 0; h < 9; h++) {
                    // Column 1 at h = 0 up to column 6 at h = 8.
                    s.at(1, 1, 1 + h * 5 / 8, h, dark(c, 0.75f), 1, 3);
                }
                s.fill(1, c, 7, 11, F_LEFT, 1, 6);
                s.fill(1, c, 8, 11, F_FRONT, (f, w) -> w >= 6, 1, 6, null);
                s.fill(1, dark(c, 0.78f), 7, 8, F_LEFT, 1, 3);
            }
            default -> { }
        }
        // A negative collar colour means no collar. The same applies to the scarf.
        if (p.collar >= 0) { // collet
            s.fill(1, p.collar, 0, 1, SIDES, 1, 3);
            s.fill(1, p.collar, 1, 3, F_FRONT, (f, w) -> w == 3 || w == 4, 1, 2, null);
        }
        if (p.scarf >= 0) { // echarpe nouee devant
            s.fill(1, p.scarf, 0, 1, SIDES, 1, 5);
            s.fill(1, dark(p.scarf, 0.85f), 1, 5, F_FRONT, (f, w) -> w == 5, 1, 4, null);
            s.at(1, 1, 6, 1, p.scarf, 1, 4);
        }
    }

    /**
     * Armure des soldats selon p.torso : 0 rien, 1 gambison, 2 maille,
     * au-dela plates (4 : bordures en metal clair).
     */
    private static void armure(Skin s, Params p) {
        // Only soldiers get armour.
        if (!p.soldier) {
            return;
        }
        int m = p.metal, mf = p.metalF, ml = p.metalL;
        Pat mail = (f, w, r, c) -> ((w + r) % 2 == 1) ? mf : c;
        switch (p.torso) {
            case 0 -> { }
            case 1 -> { // gambison matelasse
                // Every third row (r % 3 == 2) is dark, with sparse light pixels where (3w + r) %
                // 7 == 0.
                Pat quilt = (f, w, r, c) -> (r % 3 == 2) ? mf : (((w * 3 + r) % 7 == 0) ? ml : c);
                s.fill(1, m, 0, 11, SIDES, null, 0, 5, quilt);
                for (int a : ARMS) { s.fill(a, mf, 0, 3, SIDES, null, 0, 4, quilt); s.fill(a, m, 3, 9, SIDES, null, 0, 5, null); }
            }
            case 2 -> { // hauberk de maille
                s.fill(1, m, 0, 11, SIDES, null, 0, 4, mail);
                for (int a : ARMS) { s.fill(a, m, 0, 9, SIDES, null, 0, 4, mail); }
            }
            default -> { // plates ; 4 : bordures en metal clair
                // Only torso 4 gets light trim. Torso 3 and values above 4 use the darker metal.
                boolean gold = p.torso == 4;
                int trim = gold ? ml : mf;
                s.fill(1, m, 0, 11, SIDES, null, 0, 3,
                        (f, w, r, c) -> (r == 0 || r == 10) ? trim
                                : ((f == 1 && (w == 3 || w == 4)) ? ml : c));
                for (int a : ARMS) { // epauliere, coude en maille, avant-bras, gantelet
                    s.fill(a, m, 0, 4, SIDES, null, 0, 3, (f, w, r, c) -> r == 3 ? trim : c);
                    s.fill(a, m, 4, 6, SIDES, null, 0, 4, mail);
                    s.fill(a, m, 6, 9, SIDES, null, 0, 3, (f, w, r, c) -> w == 1 ? ml : c);
                    s.fill(a, mf, 9, 12, SIDES, null, 0, 3, (f, w, r, c) -> r == 9 ? trim : c);
                    s.cap(a, 5, mf, 0, 2);
                }
                for (int l : LEGS) { // jambiere et soleret
                    s.fill(l, m, 4, 10, SIDES, null, 0, 3, (f, w, r, c) -> (r == 6 || (f == 1 && w == 1)) ? ml : c);
                    s.fill(l, mf, 10, 12, SIDES, null, 0, 3, (f, w, r, c) -> r == 10 ? trim : c);
                    s.cap(l, 5, dark(mf, 0.8f), 0, 2);
                }
            }
        }
    }

    /**
     * Insignes des soldats : bandes sur les bras au grade 1, sinon ceinture a
     * boucle et marques propres au grade.
     */
    private static void insignes(Skin s, Params p) {
        if (!p.soldier) {
            return;
        }
        int a = p.bannerA, b = p.bannerB;
        if (p.grade == 1) { // bandes alternees a-b-a sur chaque bras
            for (int r = 3; r <= 5; r++) {
                int band = r == 4 ? b : a;
                for (int arm : ARMS) {
                    for (int f : SIDES) {
                        // Faces 1 and 3 use the arm's own width, while the side faces are always 4
                        // wide.
                        int ww = (f == 1 || f == 3) ? s.width(arm) : 4;
                        for (int u = 0; u < ww; u++) {
                            s.at(arm, f, u, r, band, 1, 1);
                        }
                    }
                }
            }
            // Grade 1 gets only arm bands, with no belt or chevron.
            return;
        }
        // ceinture de cuir, boucle doree devant
        s.fill(1, CUIR_F, 8, 9, SIDES, 1, 2);
        s.at(1, 1, 3, 8, rgb(204, 178, 104), 1, 0);
        s.at(1, 1, 4, 8, rgb(204, 178, 104), 1, 0);
        if (p.grade == 3) { // chevron d'argent
            chevron(s, s.width(2), 2, SILVER);
        } else if (sergeant(p.grade)) { // chevron et baudrier en diagonale
            chevron(s, s.width(2), 2, b);
            for (int h = 0; h < 12; h++) {
                // Row 8 is skipped so the baldric does not cover the belt drawn at row 8.
                if (h != 8) {
                    // The front runs from column 7 at h = 0 down to column 0 at h = 11. The back
                    // mirrors it.
                    s.at(1, 1, 7 - h * 7 / 11, h, CUIR, 1, 2);
                    s.at(1, 3, h * 7 / 11, h, CUIR, 1, 2);
                }
            }
            s.at(1, 2, 1, 0, CUIR, 1, 2);
        } else if (captain(p.grade)) { // deux chevrons dores et echarpe bordee
            chevron(s, s.width(2), 1, OR);
            chevron(s, s.width(2), 4, OR);
            int edge = dark(b, 0.75f);
            for (int h = 0; h < 11; h++) {
                // Row 8 is left free for the belt here as well.
                if (h == 8) continue;
                // For example, h = 10 gives fx = 5 and bx = 2, so the sash crosses the whole torso
                // over 11 rows.
                int fx = h * 5 / 10, bx = 7 - h * 5 / 10;
                s.at(1, 1, fx, h, b, 1, 2);
                s.at(1, 1, fx + 1, h, b, 1, 2);
                s.at(1, 1, fx + 2, h, edge, 1, 1);
                s.at(1, 3, bx, h, b, 1, 2);
                s.at(1, 3, bx - 1, h, b, 1, 2);
                s.at(1, 3, bx - 2, h, edge, 1, 1);
            }
            s.at(1, 0, 1, 0, b, 1, 1);
            s.at(1, 0, 2, 0, b, 1, 1);
            s.at(5, 1, 2, 0, b, 1, 2);
            s.at(5, 1, 2, 1, edge, 1, 2);
        }
    }

    /** Chevron sur le bras (partie 2) a partir de la rangee r0, ombre dessous. */
    private static void chevron(Skin s, int w, int r0, int c) {
        int o = dark(c, 0.7f);
        s.at(2, 0, 0, r0, c, 1, 0);
        s.at(2, 0, 1, r0 + 1, c, 1, 0);
        s.at(2, 0, 2, r0 + 1, c, 1, 0);
        s.at(2, 0, 3, r0, c, 1, 0);
        s.at(2, 0, 1, r0 + 2, o, 1, 0);
        s.at(2, 0, 2, r0 + 2, o, 1, 0);
        // Face 1 gets only the two end pixels, at column 0 and at column w - 1. The full V is
        // drawn on face 0.
        s.at(2, 1, 0, r0, c, 1, 0);
        s.at(2, 1, w - 1, r0 + 1, c, 1, 0);
    }

    /**
     * Taches sur le surtout : potions (0), garance (1), brun (sinon).
     * 7 a 10 pixels, tirage fixe pour un meme citadin.
     */
    private static void stains(Skin s, Params p, int L) {
        // Seeded from the citizen's skin, face and stain kind, so the same citizen always gets the
        // same stains. For example, skin 2, face 3 and stains 1 give seed 62 + 21 + 1 = 84.
        Random rng = new Random(p.skin * 31L + p.face * 7L + p.stains);
        // Between 7 and 10 pixels inclusive.
        int n = 7 + rng.nextInt(4);
        for (int i = 0; i < n; i++) {
            int c = switch (p.stains) {
                case 0 -> POTIONS[rng.nextInt(POTIONS.length)];
                case 1 -> mix(GARANCE_F, p.overCol, 0.25f + rng.nextFloat() * 0.3f);
                default -> mix(rgb(150, 92, 60), p.overCol, 0.2f + rng.nextFloat() * 0.3f);
            };
            // environ la moitie des pixels sur les jambes
            boolean leg = rng.nextBoolean();
            if (leg) {
                // Columns 1 and 2 fall inside both apron legs, since leg 4 keeps w >= 1 and leg 5
                // keeps w <= 2.
                s.at(rng.nextBoolean() ? 4 : 5, 1, 1 + rng.nextInt(2),
                        rng.nextInt(Math.max(1, p.overLen - 1)), c, L, 6);
            } else {
                s.at(1, 1, 2 + rng.nextInt(4),
                        (p.bib ? 3 : 8) + rng.nextInt(p.bib ? 8 : 4), c, L, 6);
            }
        }
    }

}
