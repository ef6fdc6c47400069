package com.solvinix.client.town;

/**
 * Peau articulée + tenues : chaque membre reçoit sa peau, puis les couches portées
 * (chausses, haut, cheveux, barbe) sont peintes par-dessus.
 */
final class TownOutfit {

    /** Matériaux partagés : or, fer, fer foncé, blanc cassé, or pâle des étoiles. */
    static final int OR = rgb(216, 176, 64);
    static final int FER = rgb(152, 154, 158);
    static final int FER_F = rgb(102, 104, 110);
    static final int BLANC = rgb(236, 232, 220);
    static final int STAR_GOLD = rgb(232, 218, 140);

    /** Motif par pixel : (face, colonne, rangée, couleur) → couleur, ou -1 pour ne rien peindre. */
    @FunctionalInterface
    interface Pat {
        /**
         * The last argument is the call's base colour, so returning it unchanged paints the plain
         * fill.
         */
        int at(int face, int x, int y, int color);
    }

    private static final int[] SIDES = {0, 1, 2, 3};
    // Sous-ensembles de faces (0 droite / 1 avant / 2 gauche / 3 arrière)
    private static final int[] F_FRONT = {1};
    private static final int[] F_BACK = {3};
    private static final int[] F_RIGHT = {0};
    private static final int[] F_LEFT = {2};
    private static final int[] F_RL = {0, 2};
    private static final int[] F_BRL = {3, 0, 2};
    private static final int[] F_FB = {1, 3};
    private static final int[] F_RBL = {0, 3, 2};
    // Sous-ensembles de membres (bras, jambes)
    private static final int[] ARMS = {2, 3};
    /**
     * Part 0 carries the face and part 1 the tunic, so the six parts are head, torso, two arms and
     * two legs.
     */
    private static final int[] LEGS = {4, 5};

    /** Blanc de l'œil selon le ton de peau : plus clair sur peau claire, teinté sur peau sombre. */
    private static int eyeWhite(int sk) {
        float L = lum(sk);
        if (L >= 190f) return rgb(246, 245, 240);
        // The skin share grows as the skin darkens: 0.10 at L = 130, 0.22 at L = 60, and still
        // more below that.
        if (L < 130f) return mix(BLANC, sk, 0.10f + 0.12f * (130f - L) / 70f);
        return BLANC;
    }

    /** Iris assombri si l'œil est trop clair par rapport à la peau. */
    private static int iris(int sk, int eye) {
        // Only an iris brighter than 70% of the skin is darkened, and never by a factor below
        // 0.55; for skin 100 and eye 140 the factor 70/140 = 0.5 is raised to 0.55. The eye
        // luminance is floored at 1 in the division.
        return lum(eye) > lum(sk) * 0.7f
                ? dark(eye, Math.max(0.55f, lum(sk) * 0.7f / Math.max(1f, lum(eye)))) : eye;
    }

    /** Sourcil assombri vers la peau s'il est trop clair par rapport au teint. */
    private static int browCol(Params p, int brow) {
        float L = lum(p.skin);
        // Brows brighter than 72% of the skin are pulled halfway toward darkened skin.
        return lum(brow) > L * 0.72f ? mix(brow, dark(p.skin, 0.5f), 0.6f) : brow;
    }

    // ── Couches portées ─────────────────────────────────────────────────────

    /**
     * Peau de chaque membre, puis le visage : yeux, nez (réchauffé selon la météo du métier),
     * bouche, et les traits identitaires (joues, taches de rousseur, rides, grain de beauté, suie).
     */
    private static void peau(Skin s, Params p) {
        int sk = p.skin;
        float L = lum(sk);
        int wx = weather(p.metier);

        // Fond de peau des six membres
        for (int part = 0; part < 6; part++) {
            // The loop variable changes, so the lambdas need this final copy.
            final int pt = part;
            s.fill(part, sk, 0, -1, SIDES, null, 0, 3, (f, c, r, col) -> skinAt(p, sk, pt, f, c, r));
            // The caps pass their own index, 4 or 5, as the face, so skinAt sees six distinct
            // faces for each part.
            s.cap(part, 4, sk, 0, 3, (f, x, y, col) -> skinAt(p, sk, pt, 4, x, y));
            s.cap(part, 5, sk, 0, 3, (f, x, y, col) -> skinAt(p, sk, pt, 5, x, y));
        }

        // Yeux (rangée 4 de la face avant)
        int white = eyeWhite(sk);
        int eye = iris(sk, p.eye);
        s.at(0, 1, 1, 4, white, 0, 0);
        s.at(0, 1, 2, 4, eye, 0, 0);
        s.at(0, 1, 5, 4, eye, 0, 0);
        s.at(0, 1, 6, 4, white, 0, 0);

        // Nez
        float nk = L < 110f ? 0.80f : 0.86f;
        int nose = dark(sk, nk);
        // Weather 2 always warms the nose. Weather 1 does so only on light skin (L above 170), and
        // by half as much.
        if (wx == 2) nose = mix(nose, warmTarget(sk), 0.25f);
        if (wx == 1 && L > 170f) nose = mix(nose, warmTarget(sk), 0.12f);
        s.at(0, 1, 3, 5, nose, 0, 0);
        s.at(0, 1, 4, 5, nose, 0, 0);
        // Bouche : ombre mêlée d'un ton de lèvre chaud
        float mk = L < 110f ? 0.56f : 0.62f;
        int lip = dark(warmTarget(sk), 0.7f);
        int mouth = p.smile ? mix(dark(sk, 0.7f), lip, 0.45f) : mix(dark(sk, mk), lip, 0.25f);
        s.at(0, 1, 3, 6, mouth, 0, 0);
        s.at(0, 1, 4, 6, mouth, 0, 0);
        if (p.smile) { // coins relevés sur la rangée 5
            s.at(0, 1, 2, 5, dark(sk, 0.80f), 0, 0);
            s.at(0, 1, 5, 5, dark(sk, 0.80f), 0, 0);
        }

        // Traits identitaires
        if (p.cheeks) {
            int ch = mix(sk, warmTarget(sk), 0.40f);
            s.at(0, 1, 1, 5, ch, 0, 0);
            s.at(0, 1, 6, 5, ch, 0, 0);
        }
        if (p.freckles) {
            int fr = L > 120f ? mix(sk, rgb(150, 90, 50), 0.4f) : dark(sk, 0.82f);
            // Freckles write (1,5) and (6,5), the same pixels as the cheeks, and (2,5) and (5,5),
            // the same as the smile corners.
            s.at(0, 1, 1, 5, fr, 0, 0);
            s.at(0, 1, 2, 5, fr, 0, 0);
            s.at(0, 1, 5, 5, fr, 0, 0);
            s.at(0, 1, 6, 5, fr, 0, 0);
        }
        if (p.wrinkles) {
            int wr = dark(sk, 0.80f);
            s.at(0, 1, 0, 5, wr, 0, 0);
            s.at(0, 1, 7, 5, wr, 0, 0);
            s.at(0, 1, 3, 2, wr, 0, 0);
            s.at(0, 1, 4, 2, wr, 0, 0);
            s.at(0, 1, 2, 7, wr, 0, 0);
            s.at(0, 1, 5, 7, wr, 0, 0);
        }
        if (p.mole) s.at(0, 1, 6, 6, dark(sk, 0.5f), 0, 0);
        if (p.soot) { // suie sur le visage
            int so = dark(sk, 0.55f);
            s.at(0, 1, 0, 6, so, 0, 4);
            s.at(0, 1, 1, 7, so, 0, 4);
            s.at(0, 1, 6, 7, so, 0, 4);
            // Soot shares (7,5) with the wrinkles.
            s.at(0, 1, 7, 5, so, 0, 4);
        }
    }

    /** Sourcils, coiffure selon {@code hairStyle}, puis barbe / moustache selon {@code beard}. */
    private static void cheveux(Skin s, Params p) {
        int st = p.hairStyle;
        int hc = p.hair;
        int brow = browCol(p, dark(hc, 0.80f));
        // Sourcils sur la rangée 3 ; le style 3 ne les montre que s'ils sont épais ou âgés
        if (st != 3 || p.heavyBrows || p.elder) {
            int bc = st == 3 ? dark(p.skin, 0.55f) : brow;
            s.at(0, 1, 1, 3, bc, 0, 0);
            s.at(0, 1, 2, 3, bc, 0, 0);
            s.at(0, 1, 5, 3, bc, 0, 0);
            s.at(0, 1, 6, 3, bc, 0, 0);
            if (p.heavyBrows) {
                s.at(0, 1, 3, 3, bc, 0, 0);
                s.at(0, 1, 4, 3, bc, 0, 0);
            }
        }
        // Styles 3, 4 and 11 have their own layouts and never reach the per-style details below,
        // which apply only to the default styles.
        switch (st) {
            case 3: // nuque et coins latéraux seulement, le dessus reste nu
                s.fill(0, hc, 4, 7, F_BACK, 0, 8);
                s.fill(0, hc, 3, 6, F_RIGHT, (f, c) -> c < 3, 0, 8, null);
                s.fill(0, hc, 3, 6, F_LEFT, (f, c) -> c >= 5, 0, 8, null);
                break;
            case 4: // couronne : calotte évidée au centre
                s.cap(0, 4, hc, 0, 8, (f, x, y, c) -> x >= 2 && x <= 5 && y >= 2 && y <= 5 ? -1 : c);
                s.fill(0, hc, 0, 4, F_BRL, 0, 8);
                s.fill(0, hc, 0, 1, F_FRONT, 0, 8);
                break;
            case 11: { // crâne ras : cheveux clairsemés, mêlés à la peau
                // The y term always vanishes modulo 3, so only x decides: columns 0, 3 and 6 are
                // left bare on every row, giving a thinned look rather than a scatter.
                Pat tond = (f, x, y, c) -> (x * 5 + y * 3) % 3 == 0 ? -1 : c;
                int sc = mix(hc, p.skin, 0.35f);
                s.cap(0, 4, sc, 0, 8, tond);
                s.fill(0, sc, 0, 5, F_BACK, null, 0, 8, tond);
                s.fill(0, sc, 0, 2, F_RL, null, 0, 8, tond);
                s.fill(0, sc, 0, 1, F_FRONT, null, 0, 8, tond);
                break; }
            default:
                s.cap(0, 4, hc, 0, 9);
                s.fill(0, hc, 0, 8, F_BACK, 0, 9);               // nuque
                // Style 12 takes a three-row fringe, the others two.
                s.fill(0, hc, 0, st == 12 ? 3 : 2, F_FRONT, 0, 9);
                s.fill(0, hc, 0, 3, F_RL, 0, 9);                // coins latéraux
                // Flancs : plus bas pour les coiffures longues
                boolean longish = (st == 1 || st == 2 || st == 8 || st == 9 || st == 10 || st == 6);
                int deep = longish ? 8 : 5;
                // Style 9 covers six columns on each side face instead of four, matching its
                // deeper face-framing locks.
                s.fill(0, hc, 3, deep, F_RIGHT, (f, c) -> c < (st == 9 ? 6 : 4), 0, 9, null);
                s.fill(0, hc, 3, deep, F_LEFT, (f, c) -> c >= (st == 9 ? 2 : 4), 0, 9, null);
                if (st == 12) s.at(0, 1, 3, 3, hc, 0, 8); // mèche au milieu du front
                if (st == 1 || st == 2 || st == 9 || st == 10) { // mèches encadrant le visage
                    // Style 9 frames the face from row 2 to row 5, the other styles from row 2 to
                    // row 3.
                    for (int r = 2; r <= (st == 9 ? 5 : 3); r++) { s.at(0, 1, 0, r, hc, 0, 8); s.at(0, 1, 7, r, hc, 0, 8); }
                }
                // Détails propres à chaque coiffure
                switch (st) {
                    case 1: // cheveux tombant sur le haut du dos
                        s.fill(1, hc, 0, 4, F_BACK, 1, 9);
                        break;
                    case 2: // tresse dans le dos
                        s.fill(1, hc, 0, 6, F_BACK, (f, c) -> c == 3 || c == 4, 1, 12, null);
                        break;
                    case 5: { // boucles
                        for (int cx : new int[]{0, 2, 3, 6, 7}) s.at(0, 1, cx, 0, light(hc, 0.1f), 1, 10);
                        // Pixels are kept only where (3x + 5y) % 4 == 0, scattering curls over the
                        // crown.
                        s.cap(0, 4, hc, 1, 14, (f, x, y, c) -> (x * 3 + y * 5) % 4 == 0 ? c : -1);
                        break; }
                    case 6: // mèches en damier clair
                        s.fill(0, light(hc, 0.12f), 0, 7, SIDES, null, 1, 10,
                                (f, x, y, c) -> f == 1 ? (y < 2 && (x + y) % 2 == 0 ? c : -1) : ((x + y) % 2 == 0 ? c : -1));
                        break;
                    case 7: { // queue au centre de la nuque, prolongée sur le dos
                        s.fill(0, dark(hc, 0.85f), 2, 8, F_BACK, (f, c) -> c == 3 || c == 4, 1, 8, null);
                        s.fill(1, hc, 0, 4, F_BACK, (f, c) -> c == 3 || c == 4, 1, 10, null);
                        break; }
                    case 8: // ombre des cheveux longs dans le dos
                        s.fill(0, dark(hc, 0.90f), 1, 4, F_BACK, (f, c) -> c >= 2 && c <= 5, 1, 8, null);
                        break;
                    case 10: // mèches latérales tombant devant sur le torse
                        s.fill(1, hc, 0, 6, F_FRONT, (f, c) -> c == 0 || c == 7, 1, 10, null);
                        s.fill(0, hc, 4, 8, F_FRONT, (f, c) -> c == 0 || c == 7, 1, 10, null);
                        break;
                }
        }
        // Barbe / moustache, couleur des cheveux
        int b = p.hair;
        switch (p.beard) {
            case 1: case 6: // barbe pleine ; la 6 descend en plus sur la poitrine
                // Columns 3 and 4 are left open on the upper beard rows so the nose and mouth stay
                // visible. The mouth is then repainted with a fixed 0.6 darkening of the skin.
                s.fill(0, b, 5, 8, F_FRONT, (f, c) -> c != 3 && c != 4, 0, 8, null);
                s.fill(0, b, 7, 8, F_FRONT, 0, 8);
                s.at(0, 1, 3, 6, dark(p.skin, 0.6f), 0, 0);
                s.at(0, 1, 4, 6, dark(p.skin, 0.6f), 0, 0);
                s.fill(0, b, 4, 8, F_RIGHT, (f, c) -> c >= 5, 0, 8, null);
                s.fill(0, b, 4, 8, F_LEFT, (f, c) -> c < 3, 0, 8, null);
                s.cap(0, 5, b, 0, 8);
                if (p.beard == 6) {
                    s.fill(1, b, 0, 3, F_FRONT, (f, c) -> c >= 2 && c <= 5, 1, 8, null);
                }
                break;
            case 2: { // barbe courte, mêlée à la peau, bouche laissée libre
                int sc = mix(b, p.skin, 0.4f);
                // The two mouth pixels on row 6 are skipped so the short beard leaves the lips
                // showing.
                s.fill(0, sc, 5, 8, F_FRONT, null, 0, 6, (f, x, y, c) -> (x == 3 || x == 4) && y == 6 ? -1 : c);
                s.fill(0, sc, 5, 8, F_RIGHT, (f, c) -> c >= 6, 0, 6, null);
                s.fill(0, sc, 5, 8, F_LEFT, (f, c) -> c < 2, 0, 6, null);
                break; }
            case 3: case 5: // barbiche au menton ; la 5 ajoute la moustache
                s.fill(0, b, 7, 8, F_FRONT, (f, c) -> c >= 2 && c <= 5, 0, 6, null);
                s.at(0, 1, 3, 6, dark(p.skin, 0.6f), 0, 0);
                s.at(0, 1, 4, 6, dark(p.skin, 0.6f), 0, 0);
                if (p.beard == 5) {
                    moustache(s, b);
                }
                break;
            case 4: // moustache seule
                moustache(s, b);
                break;
        }
    }

    private static void moustache(Skin s, int b) {
        // The two centre pixels on row 5 are the nose pixels from peau, so a moustache replaces
        // the nose there.
        s.at(0, 1, 2, 6, b, 0, 4);
        s.at(0, 1, 5, 6, b, 0, 4);
        s.at(0, 1, 3, 5, b, 0, 4);
        s.at(0, 1, 4, 5, b, 0, 4);
    }

    /** Chausses, puis chaussures ou bottes ({@code boots} = hauteur de la tige), rayures éventuelles. */
    private static void bas(Skin s, Params p) {
        for (int leg : LEGS) {
            s.fill(leg, p.hose, 0, 12, SIDES, 0, 5);
            s.cap(leg, 4, p.hose, 0, 5);
            if (p.boots > 0) { // tige de botte avec un revers clair en haut
                // With boots = 4 the shaft covers rows 8 to 12, and the one-row light cuff sits at
                // row 8.
                s.fill(leg, p.shoes, 12 - p.boots, 12, SIDES, 0, 5);
                s.fill(leg, light(p.shoes, 0.12f), 12 - p.boots, 13 - p.boots, SIDES, 0, 3);
            } else {
                s.fill(leg, p.shoes, 10, 12, SIDES, 0, 4);
            }
            s.cap(leg, 5, dark(p.shoes, 0.80f), 0, 5);
        }
        if (p.hoseStripes) { // chausses rayées : une rangée sombre sur trois
            int sc = dark(p.hose, 0.82f);
            for (int leg : LEGS) {
                // Only rows where r % 3 == 2 are painted (2, 5, 8), giving one dark stripe in
                // three.
                s.fill(leg, sc, 0, 10, SIDES, null, 0, 5, (f, c, r, col) -> (r % 3 == 2) ? col : -1);
            }
        }
    }

    /** Haut du corps : chemise, tunique avec motif, manches, jupe, et les accessoires. */
    private static void haut(Skin s, Params p) {
        int top = p.top;
        int sleeve = p.sleeve;
        // A negative sleeveCol means no separate sleeve colour. The same -1 sentinel is used for
        // every optional colour field below.
        int sleeveCol = p.sleeveCol >= 0 ? p.sleeveCol : top; // manches d'un autre ton si donné
        // Motif de la tunique : 1 diagonales, 2 bandes, 3 étoiles, 4 damier quadrillé
        Pat pat = p.topPat == 1 ? (Pat) ((f, c, r, col) -> (c + r) % 3 == 0 ? dark(col, 0.86f) : col)
                : p.topPat == 2 ? (Pat) ((f, c, r, col) -> (c / 2) % 2 == 0 ? col : (p.sleeveCol >= 0 ? p.sleeveCol : dark(col, 0.70f)))
                : p.topPat == 3 ? (Pat) ((f, c, r, col) -> (c * 7 + r * 13 + f * 5) % 11 == 0 ? STAR_GOLD : ((c * 3 + r * 5 + f) % 17 == 0 ? light(col, 0.4f) : col))
                : p.topPat == 4 ? (Pat) ((f, c, r, col) -> {
                    // Every fourth column and row (indices 3, 7, 11) is a dark grid line; the
                    // cells between them form a 2x2 checker of plain and 0.72-darkened cloth.
                    if ((c & 3) == 3 || (r & 3) == 3) return dark(col, 0.42f);
                    return (((c >> 1) + (r >> 1)) & 1) == 0 ? col : dark(col, 0.72f);
                }) : null;
        // Chemise sous la tunique (torse et manches)
        if (p.shirt >= 0) {
            s.fill(1, p.shirt, 0, -1, SIDES, 0, 4);
            s.cap(1, 4, p.shirt, 0, 5);
            for (int arm : ARMS) {
                s.fill(arm, p.shirt, 0, p.shirtSleeve, SIDES, 0, 4);
                s.cap(arm, 4, p.shirt, 0, 5);
            }
        }
        s.fill(1, top, 0, -1, SIDES, null, 0, 6, pat);
        s.cap(1, 4, top, 0, 5);
        s.cap(1, 5, dark(top, 0.85f), 0, 5);
        // Encolure : chemise visible en trapèze, sinon peau
        if (p.shirt >= 0 && p.neck) {
            int[][] v = {{3, 0}, {4, 0}, {3, 1}, {4, 1}, {2, 0}, {5, 0}};
            for (int[] q : v) s.at(1, 1, q[0], q[1], p.shirt, 0, 3);
        } else if (p.neck) {
            s.at(1, 1, 3, 0, p.skin, 0, 2);
            s.at(1, 1, 4, 0, p.skin, 0, 2);
        }
        if (p.mailBody) { // cotte de mailles : damier sur le torse
            s.fill(1, FER, 0, 11, SIDES, null, 0, 4, (f, c, r, col) -> (c + r) % 2 == 1 ? FER_F : col);
        }
        // Manches ; seuls les motifs 1, 3 et 4 s'y prolongent
        for (int arm : ARMS) {
            if (sleeve > 0) {
                s.fill(arm, sleeveCol, 0, sleeve, SIDES, null, 0, 6,
                        p.topPat == 1 || p.topPat == 3 || p.topPat == 4 ? pat : null);
                s.cap(arm, 4, sleeveCol, 0, 5);
                // Sleeves of one or two rows get no hem.
                if (sleeve > 2) hem(s, arm, sleeve - 1, sleeveCol, SIDES, 0);
            }
        }
        // Jupe de la tunique : aucune pour topKind 2, sinon longueur donnée ou par défaut (11 ou 4)
        int skirt = p.topKind == 2 ? 0 : (p.skirt >= 0 ? p.skirt : (p.topKind == 1 ? 11 : 4));
        if (skirt > 0) {
            for (int leg : LEGS) {
                s.fill(leg, top, 0, skirt, SIDES, null, 0, 6, pat);
                s.cap(leg, 4, top, 0, 5);
                hem(s, leg, skirt - 1, top, SIDES, 0);
            }
            if (p.topKind == 1) { // plis avant et arrière
                for (int leg : LEGS) s.fill(leg, dark(top, 0.88f), 0, skirt - 1, F_FB, (f, c) -> c == 1, 0, 3, null);
            }
        }
        // Laçage sur le devant
        if (p.lacing >= 0) {
            // Odd rows use column 3 and even rows column 4, so rows 1 to 5 zigzag like a lace.
            for (int r = 1; r < 6; r++) s.at(1, 1, (r % 2) == 1 ? 3 : 4, r, p.lacing, 0, 2);
        }
        // Pièces rapportées 2x2
        if (p.patchCol >= 0) {
            for (int dx = 0; dx < 2; dx++) for (int dy = 0; dy < 2; dy++) s.at(1, 1, p.patchX + dx, p.patchY + dy, p.patchCol, 0, 4);
        }
        if (p.patch2 >= 0) {
            for (int dx = 0; dx < 2; dx++) for (int dy = 0; dy < 2; dy++) s.at(1, 1, 1 + dx, 2 + dy, p.patch2, 0, 4);
            for (int dx = 0; dx < 2; dx++) s.at(5, 1, 1 + dx, 6, p.patch2, 0, 4);
        }
        // Genouillères, bord supérieur assombri
        if (p.kneePads >= 0) {
            // Rows 5 to 7 of columns 0 to 3 on the front of each leg. Row 5 is darkened to mark
            // the pad's upper edge.
            for (int leg : LEGS) for (int dx = 0; dx < 4; dx++) for (int dy = 5; dy < 8; dy++) s.at(leg, 1, dx, dy, dy == 5 ? dark(p.kneePads, 0.8f) : p.kneePads, 0, 3);
        }
        // Gants sur les trois dernières rangées du bras, avec un revers clair
        if (p.gloves >= 0) {
            for (int arm : ARMS) {
                s.fill(arm, p.gloves, 9, 12, SIDES, 0, 5);
                s.cap(arm, 5, dark(p.gloves, 0.85f), 0, 4);
                s.fill(arm, light(p.gloves, 0.15f), 9, 10, SIDES, 0, 3);
            }
        }
        // Mains tachées d'argile, mêlées à la peau
        if (p.clayHands) {
            int clay = rgb(168, 104, 70);
            for (int arm : ARMS)
                s.fill(arm, clay, 9, 12, SIDES, null, 0, 8, (f, c, r, col) -> (c + r * 3) % 3 == 0 ? -1 : mix(p.skin, col, 0.7f));
        }
        // Mi-parti : une moitié du torse, un bras et une jambe dans une seconde couleur
        if (p.midparti >= 0) {
            int b = p.midparti;
            s.fill(1, b, 0, -1, F_FRONT, (f, c) -> c >= 4, 0, 5, null);
            s.fill(1, b, 0, -1, F_BACK, (f, c) -> c < 4, 0, 5, null);
            s.fill(1, b, 0, -1, F_LEFT, 0, 5);
            s.fill(3, b, 0, sleeve, SIDES, 0, 5);
            // The second-colour leg follows the skirt length, or 4 rows when there is no skirt.
            s.fill(5, b, 0, skirt > 0 ? skirt : 4, SIDES, 0, 5);
            hem(s, 3, sleeve - 1, b, SIDES, 0);
        }
        // Bordure de fourrure : bas des manches, col, ourlet de la jupe
        if (p.furTrim >= 0) {
            // The start is clamped at 0 so sleeves shorter than two rows still get a trim from the
            // top.
            for (int arm : ARMS) s.fill(arm, p.furTrim, Math.max(0, sleeve - 2), sleeve, SIDES, 0, 8);
            s.fill(1, p.furTrim, 0, 1, SIDES, 0, 8);
            if (skirt > 0) for (int leg : LEGS) s.fill(leg, p.furTrim, skirt - 1, skirt, SIDES, 0, 8);
        }
        // Manches de mailles
        if (p.mailSleeves) {
            for (int arm : ARMS) s.fill(arm, FER, 0, 9, SIDES, null, 0, 4, (f, c, r, col) -> (c + r) % 2 == 1 ? FER_F : col);
        }
        // Manches pendantes (hors face avant), bordées d'or en bas
        if (p.hangingSleeves >= 0) {
            for (int arm : ARMS) {
                // Faces right, back and left only, so the front of the arm stays as it was.
                s.fill(arm, p.hangingSleeves, 5, 11, F_RBL, 1, 6);
                s.fill(arm, OR, 10, 11, F_RBL, 1, 4);
            }
        }
    }
}
