package com.solvinix.client.town;

import java.util.Random;

/** Paints the town figures' outfit details onto their skin: headwear and face gear, heraldic
 *  livery, team colours, belts and the items hanging from them.
 */
final class TownOutfit {

    // --- color helpers ---------------------------------------------------------------------------
    static final int BRUN_C = rgb(0x8E, 0x68, 0x42);
    static final int OR = rgb(0xD8, 0xB0, 0x40);
    static final int CUIR = rgb(0x78, 0x52, 0x32);
    static final int CUIR_F = rgb(0x56, 0x3A, 0x24);
    static final int FER = rgb(0x98, 0x9A, 0x9E);
    static final int FER_F = rgb(0x66, 0x68, 0x6E);
    static final int STAR_GOLD = rgb(0xE8, 0xDA, 0x8C);
    static final int[] FLOWERS = {
        rgb(0xCE, 0x40, 0x40), rgb(0xEC, 0xCE, 0x46), rgb(0xE2, 0x84, 0xAA),
        rgb(0x96, 0x6E, 0xC8), rgb(0xF0, 0xF0, 0xE8), rgb(0xE8, 0x8C, 0x3C)};
    private static final int[] POTIONS = {
        rgb(0x78, 0x46, 0xAA), rgb(0x46, 0x96, 0x5A), rgb(0xC8, 0x5A, 0x3C), rgb(0x3C, 0x82, 0xAA)};

    /**
     * Packs three 0..255 channels as 0xRRGGBB with no alpha. Values outside 0..255 would spill
     * into the neighbouring channel, so callers clamp first.
     */
    static int rgb(int r, int g, int b) { return (r << 16) | (g << 8) | b; }
    /**
     * Keeps a channel within 0..255, so scaled or shifted values cannot overflow into the other
     * channels.
     */
    static int clamp(int v) { return v < 0 ? 0 : Math.min(255, v); }
    /**
     * Scales each channel by k. For example, 0xD8 (216) at k=0.80 becomes 172.
     */
    static int dark(int c, float k) {
        return rgb(clamp((int) (((c >> 16) & 0xFF) * k)), clamp((int) (((c >> 8) & 0xFF) * k)),
            clamp((int) ((c & 0xFF) * k)));
    }
    /**
     * Moves each channel toward 255 by fraction k. For example, 0x40 (64) at k=0.40 becomes 64 +
     * 191*0.4, which is 140.
     */
    static int light(int c, float k) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        return rgb(clamp((int) (r + (255 - r) * k)), clamp((int) (g + (255 - g) * k)),
            clamp((int) (b + (255 - b) * k)));
    }
    /**
     * Linear blend where t=0 gives a and t=1 gives b. The clamp covers t outside 0..1.
     */
    static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return rgb(clamp(r), clamp(g), clamp(bl));
    }
    private static int wobble(Random r, int c) {
        // Each channel is scaled by 0.90 to 1.08 and then shifted by -5..+5. The result is clamped
        // to 0..255. Draws always come in the order float, int, int, int, so the same seed gives
        // the same colour.
        float f = 0.90f + r.nextFloat() * 0.18f;
        return rgb(clamp((int) (((c >> 16) & 0xFF) * f) + r.nextInt(11) - 5),
            clamp((int) (((c >> 8) & 0xFF) * f) + r.nextInt(11) - 5),
            clamp((int) ((c & 0xFF) * f) + r.nextInt(11) - 5));
    }
    /**
     * v must not be empty, or nextInt throws IllegalArgumentException.
     */
    private static int pick(Random r, int... v) { return v[r.nextInt(v.length)]; }

    /** A per-pixel colour rule for a fill, given the face, column, row and base colour. */
    @FunctionalInterface
    interface Pat {
        int at(int face, int col, int row, int base);
    }

    private static final int[] SIDES = {0, 1, 2, 3};

    private static final int[] F_FRONT = {1};
    private static final int[] F_BACK = {3};
    private static final int[] F_RL = {0, 2};
    private static final int[] F_BRL = {3, 0, 2};
    private static final int[] F_FB = {1, 3};
    private static final int[] ARMS = {2, 3};

    // =============================================================================================
    // HEAD — headwear and face gear
    // =============================================================================================
    private static void tete(Skin s, Params p) {
        int c = p.hatCol;
        final int layer = 1;                        // the head paint layer
        // These locals shadow the static FER and FER_F, so helmets use the figure's own metal
        // colours. The belt keys in ceinture still use the fixed class constants.
        int FER = p.metal, FER_F = p.metalF;
        // Checkerboard pattern: pixels where column plus row is odd take the darker metal.
        Pat mail = (f, cc, r, col) -> ((cc + r) % 2 == 1) ? FER_F : col;
        switch (p.hat) {
            case 1 -> {                                             // bareface
                s.cap(0, layer, c, 1, 4);
                s.fill(0, c, 0, 8, F_BACK, layer, 4);
                s.fill(0, c, 0, 7, F_RL, layer, 4);
                s.fill(0, c, 0, 2, F_FRONT, layer, 4);
                s.fill(0, dark(c, 0.85f), 1, 2, F_FRONT, layer, 2);
            }
            case 2 -> {                                             // high_peak
                s.cap(0, layer, c, 1, 6);
                s.fill(0, c, 0, 4, F_BRL, layer, 6);
                s.fill(0, c, 0, 1, F_FRONT, layer, 6);
                s.at(0, 3, 3, 4, dark(c, 0.80f), layer, 3);   // trim band
                s.at(0, 3, 4, 4, dark(c, 0.80f), layer, 3);
                s.at(0, 3, 3, 5, c, layer, 3);
            }
            case 3, 4 -> {                                          // hooded_cloak / hooded_bare
                // Only hat 3 covers the face area of part 0. Hats 3 and 4 share the hood over part
                // 1 and the arms.
                if (p.hat == 3) {
                    s.cap(0, layer, c, 1, 6);
                    s.fill(0, c, 0, 8, F_BRL, layer, 6);
                    s.fill(0, c, 0, 2, F_FRONT, layer, 6);
                    s.fill(0, c, 0, 8, F_FRONT, (f, cc) -> cc == 0 || cc == 7, layer, 6, null);
                    s.fill(0, dark(c, 0.70f), 2, 3, F_FRONT, (f, cc) -> cc >= 1 && cc <= 6, layer, 2, null);
                }
                s.fill(1, c, 0, 3, SIDES, layer, 6);
                s.cap(1, layer, c, 1, 6);
                for (int arm : ARMS) {
                    s.fill(arm, c, 0, 3, SIDES, layer, 6);
                    s.cap(arm, layer, c, 1, 6);
                    hem(s, arm, 2, c, SIDES, layer);
                }
                hem(s, 1, 2, c, SIDES, layer);
                if (p.hat == 4) s.fill(1, dark(c, 0.85f), 0, 5, F_BACK, (f, cc) -> cc >= 1 && cc <= 6, layer, 5, null);
                if (p.liripipe) s.fill(1, c, 0, 8, F_BACK, (f, cc) -> cc == 3 || cc == 4, layer, 6, null);
            }
            case 5 -> {                                             // broad_hat
                s.cap(0, layer, c, 1, 7);
                s.fill(0, c, 0, 2, SIDES, layer, 7);
                s.fill(0, p.band >= 0 ? p.band : dark(c, 0.6f), 2, 3, SIDES, layer, 3);
                if (p.feather >= 0) {
                    s.at(0, 2, 5, 0, p.feather, layer, 0);
                    s.at(0, 2, 6, 0, p.feather, layer, 0);
                    s.at(0, 2, 6, 1, p.feather, layer, 0);
                }
            }
            case 6 -> {                                             // wide_hat
                s.cap(0, layer, c, 1, 7);
                s.fill(0, c, 0, 2, SIDES, layer, 7);
                s.fill(0, dark(c, 0.80f), 2, 3, SIDES, layer, 5);
                s.fill(0, c, 3, 6, F_BACK, layer, 7);
                if (p.feather >= 0) {
                    int[][] fp = {{5, 0}, {6, 0}, {6, 1}, {7, 1}};
                    for (int[] q : fp) s.at(0, 2, q[0], q[1], p.feather, layer, 0);
                }
            }
            case 7 -> {                                             // great_helm
                s.cap(0, layer, FER, 1, 5);
                s.fill(0, FER, 0, 3, SIDES, layer, 5);
                s.fill(0, FER_F, 2, 3, SIDES, layer, 3);
                s.fill(0, FER, 3, 8, F_BRL, null, layer, 4, mail);
                s.fill(0, FER, 6, 8, F_FRONT, (f, cc) -> cc <= 1 || cc >= 6, layer, 4, mail);
                s.fill(0, FER, 7, 8, F_FRONT, null, layer, 4, mail);
                s.fill(1, FER, 0, 2, SIDES, null, layer, 4, mail);
            }
            case 8 -> {                                             // horned_helm
                s.cap(0, layer, c, 1, 3);
                s.fill(0, c, 0, 8, F_BACK, layer, 3);
                // Side face 0 keeps columns 0..4 and face 2 keeps columns 3..7.
                s.fill(0, c, 0, 8, F_RL, (f, cc) -> f == 0 ? cc < 5 : cc >= 3, layer, 3, null);
                s.fill(0, c, 0, 1, F_FRONT, layer, 3);
                s.fill(0, OR, 1, 2, SIDES, layer, 3);
                s.at(0, 1, 3, 1, rgb(0xAA, 0x28, 0x32), layer, 0);
                s.at(0, 1, 4, 1, rgb(0xAA, 0x28, 0x32), layer, 0);
                s.fill(1, c, 0, 5, F_BACK, layer, 3);
            }
            case 9 -> {                                             // coif
                s.cap(0, layer, c, 1, 4);
                s.fill(0, c, 0, 2, SIDES, layer, 4);
                s.fill(0, c, 2, 4, new int[]{3, 2}, layer, 4);
            }
            case 10 -> {                                            // heaume à bec
                s.cap(0, layer, FER, 1, 4, mail);
                s.fill(0, FER, 0, 8, F_BRL, null, layer, 4, mail);
                s.fill(0, FER, 0, 2, F_FRONT, null, layer, 4, mail);
                s.fill(0, FER, 0, 8, F_FRONT, (f, cc) -> cc == 0 || cc == 7, layer, 4, mail);
                s.fill(0, FER, 7, 8, F_FRONT, null, layer, 4, mail);
                s.fill(1, FER, 0, 3, SIDES, null, layer, 4, mail);
            }
            case 11 -> {                                            // bucket_helm
                s.cap(0, layer, FER, 1, 5);
                s.fill(0, FER, 0, 3, SIDES, layer, 5);
                s.fill(0, FER_F, 2, 3, SIDES, layer, 2);
                s.at(0, 1, 3, 3, FER_F, layer, 2);                       // T-gap
                s.at(0, 1, 4, 3, FER_F, layer, 2);
                s.at(0, 1, 3, 4, FER, layer, 2);
                s.at(0, 1, 4, 4, FER, layer, 2);
                s.fill(0, FER, 3, 6, F_BRL, null, layer, 4, mail);
            }
            case 12 -> {                                                                  // circlet
                s.fill(0, OR, 1, 2, SIDES, layer, 3);
                s.at(0, 1, 3, 1, rgb(0x3C, 0x5A, 0xAA), layer, 0);
                s.at(0, 1, 4, 1, rgb(0x3C, 0x5A, 0xAA), layer, 0);
            }
            case 13 -> {                                                                  // partial_helm
                s.fill(0, c, 1, 2, SIDES, layer, 4);
                s.at(0, 3, 3, 2, c, layer, 3);
                s.at(0, 3, 4, 3, c, layer, 3);
            }
            case 14 -> {                                            // hennin (tall cone)
                s.cap(0, layer, c, 1, 5);
                s.fill(0, c, 0, 3, SIDES, layer, 6);
                s.fill(0, dark(c, 0.70f), 2, 3, SIDES, layer, 3);
                if (p.topPat == 3) {
                    s.at(0, 1, 2, 1, STAR_GOLD, layer, 0);
                    s.at(0, 2, 5, 0, STAR_GOLD, layer, 0);
                    s.at(0, 0, 2, 1, STAR_GOLD, layer, 0);
                }
            }
            case 15 -> {                                            // nun veil
                s.cap(0, layer, c, 1, 5);
                s.fill(0, c, 0, 2, SIDES, layer, 5);
                s.fill(0, dark(c, 0.65f), 2, 3, SIDES, layer, 3);
                if (p.veilUp) {
                    s.fill(0, rgb(0xD4, 0xD2, 0xC8), 1, 2, SIDES, layer, 4);
                } else {                                                                // net
                    int net = rgb(0x40, 0x40, 0x3C);
                    // -1 is outside the 0xRRGGBB range that rgb produces, so it cannot be mistaken
                    // for a real net colour.
                    Pat mesh = (f, cc, r, col) -> ((cc + r) % 2 == 0) ? col : -1;
                    s.fill(0, net, 3, 8, SIDES, null, layer, 4, mesh);
                    s.fill(1, net, 0, 2, SIDES, null, layer, 4, mesh);
                }
            }
            case 16 -> {                                            // cap with faint stripes
                s.cap(0, layer, c, 1, 3);
                s.fill(0, c, 0, 3, SIDES, null, layer, 3, (f, cc, r, col) -> cc % 2 == 0 ? dark(col, 0.92f) : col);
            }
            case 17 -> {                                            // quill
                s.cap(0, layer, c, 1, 4);
                s.fill(0, c, 0, 2, SIDES, layer, 4);
                s.at(0, 2, 6, 1, OR, layer, 0);
                s.at(0, 2, 6, 2, OR, layer, 0);
                s.at(0, 2, 6, 3, dark(OR, 0.80f), layer, 0);
            }
            case 18 -> {                                            // flower wreath
                int green = rgb(0x5C, 0x84, 0x3C);
                s.fill(0, green, 1, 2, SIDES, layer, 6);
                // Seeding from face and skin gives the same figure the same flowers on every
                // repaint. The 13L keeps the arithmetic in long.
                Random fr = new Random(p.face * 13L + p.skin);
                for (int side : SIDES)
                    for (int col = fr.nextInt(2); col < 8; col += 2) {
                        s.at(0, side, col, 1, pick(fr, FLOWERS), layer, 6);
                        if (fr.nextInt(3) == 0) s.at(0, side, col, 0, pick(fr, FLOWERS), layer, 6);
                    }
            }
            case 19 -> {                                            // hood with its band
                s.cap(0, layer, c, 1, 5);
                s.fill(0, c, 0, 2, SIDES, layer, 5);
                s.fill(0, p.band >= 0 ? p.band : dark(c, 0.70f), 2, 3, SIDES, layer, 3);
            }
            case 20 -> {                                            // hair
                s.cap(0, layer, c, 1, 4);
                s.fill(0, c, 0, 1, SIDES, layer, 4);
            }
            default -> { }
        }
        // Only hat 3 counts as hooded here, so hat 4 still gets goggles and the pencil.
        boolean hooded = p.hat == 3;
        // This runs after the hat switch, so goggles paint over whatever headwear was drawn.
        if (p.goggles >= 0 && !hooded) {                               // goggles
            // Hats 5 and 19 paint a band across rows 2 to 3, and the goggles move down to row 2 to
            // sit on it.
            int row = (p.hat == 5 || p.hat == 19) ? 2 : 1;
            int brass = rgb(0xC4, 0x9E, 0x46);
            int lens = p.goggles;
            s.at(0, 1, 0, row, brass, layer, 0);
            s.at(0, 1, 1, row, lens, layer, 0);
            s.at(0, 1, 2, row, light(lens, 0.40f), layer, 0);
            s.at(0, 1, 3, row, brass, layer, 0);
            s.at(0, 1, 4, row, brass, layer, 0);
            s.at(0, 1, 5, row, lens, layer, 0);
            s.at(0, 1, 6, row, light(lens, 0.40f), layer, 0);
            s.at(0, 1, 7, row, brass, layer, 0);
            // Hats 5, 13 and 19 get no strap.
            if (p.hat != 5 && p.hat != 13 && p.hat != 19)              // strap around the head
                s.fill(0, CUIR_F, row, row + 1, F_BRL, layer, 2);
        }
        if (p.spectacles) {                                            // lunettes fil de fer
            int wire = rgb(0x96, 0x78, 0x3C);
            s.at(0, 1, 0, 4, wire, layer, 0);
            s.at(0, 1, 3, 4, wire, layer, 0);
            s.at(0, 1, 4, 4, wire, layer, 0);
            s.at(0, 1, 7, 4, wire, layer, 0);
            s.at(0, 1, 1, 5, wire, layer, 0);
            s.at(0, 1, 2, 5, wire, layer, 0);
            s.at(0, 1, 5, 5, wire, layer, 0);
            s.at(0, 1, 6, 5, wire, layer, 0);
        }
        if (p.pencil && !hooded) {                                 // crayon à papier
            s.at(0, 0, 4, 3, rgb(0xDC, 0xB4, 0x3C), layer, 0);    // corps jaune
            s.at(0, 0, 5, 3, rgb(0xDC, 0xB4, 0x3C), layer, 0);
            s.at(0, 0, 3, 3, rgb(0x3C, 0x32, 0x28), layer, 0);    // mine
        }
    }

    // =============================================================================================
    // HERALDIC livery + TEAM colors
    // =============================================================================================

    private static void livery(Skin s, Params p) {
        int a = p.liveryA, b = p.liveryB;
        int edge = dark(a, 0.72f);
        // a diagonal band across the front and the back of the body
        for (int r = 0; r < 12; r++) {
            // Integer division steps the band one column per row or so. At r=0 front is 7 and back
            // is 0; at r=5 front is 4 and back is 3; at r=11 front is 0 and back is 7.
            int front = 7 - r * 7 / 11, back = r * 7 / 11;
            for (int k = -1; k <= 1; k++) {
                // The centre column of the three-wide band takes colour b and the two neighbours
                // take a.
                int c = k == 0 ? b : a;
                s.at(1, 1, front + k, r, c, 1, 2);
                s.at(1, 3, back + k, r, c, 1, 2);
            }
            if (r == 0) {
                s.at(1, 2, 1, 0, a, 1, 2);
                s.at(1, 2, 2, 0, b, 1, 2);
            }
        }
        s.at(1, 0, 1, 9, edge, 1, 1);
        s.at(1, 0, 2, 9, a, 1, 1);
        s.at(1, 0, 1, 10, a, 1, 1);
        s.at(1, 0, 2, 10, edge, 1, 1);
        s.at(1, 0, 1, 11, b, 1, 1);
        // device on part 4
        s.at(4, 0, 1, 0, a, 1, 2);
        s.at(4, 0, 1, 1, b, 1, 2);
        s.at(4, 0, 2, 0, a, 1, 2);
        s.at(4, 0, 2, 1, a, 1, 2);
        s.at(4, 0, 2, 2, edge, 1, 2);
    }

    // TEAM: two colors over the tunic and sleeves, and over the head when no hat is worn.
    private static void team(Skin s, Params p) {
        int a = p.teamA, b = p.teamB;
        int edge = dark(a, 0.70f);
        // Row 0 is left untouched. Columns 0 and 7 get the darker edge, columns 3 and 4 carry
        // colour b, and the rest carry a.
        for (int f : F_FB)                                     // front + back of the tunic
            for (int r = 1; r < 12; r++) {
                for (int c = 1; c <= 6; c++) {
                    boolean band = c == 3 || c == 4;
                    s.at(1, f, c, r, band ? b : a, 1, 2);
                }
                s.at(1, f, 0, r, edge, 1, 1);
                s.at(1, f, 7, r, edge, 1, 1);
            }
        for (int arm : ARMS)                                   // sleeve bands
            for (int f : SIDES) {
                int w = s.width(arm);
                // Faces 1 and 3 span the arm's own width, which can vary. Faces 0 and 2 are always
                // four columns.
                for (int c = 0; c < (f == 1 || f == 3 ? w : 4); c++) {
                    s.at(arm, f, c, 3, a, 1, 1);
                    s.at(arm, f, c, 4, b, 1, 1);
                    s.at(arm, f, c, 5, a, 1, 1);
                }
            }
        // Hat 0 paints nothing in tete, so here the team colours use the bare head.
        if (p.hat == 0) {                                       // no hat: colorize the head
            for (int f : SIDES)
                for (int c = 0; c < 8; c++) s.at(0, f, c, 1, a, 1, 1);
            s.at(0, 3, 3, 2, b, 1, 1);
            s.at(0, 3, 4, 2, b, 1, 1);
            s.at(0, 3, 3, 3, b, 1, 1);
        }
    }

    // =============================================================================================
    // BELT + hanging accessories
    // =============================================================================================

    private static void ceinture(Skin s, Params p) {
        // Belt 0 draws nothing at all, including no hanging items.
        if (p.belt == 0) return;
        int c = p.beltCol, row = p.beltRow;
        s.fill(1, c, row, row + 1, SIDES, 0, 3);                // belt band around the body
        // buckle
        if (p.belt == 2 || p.belt == 3 || p.belt == 4 || p.belt >= 5) {
            int k = (p.belt == 3 || p.belt == 4) ? OR : rgb(0xB0, 0xA0, 0x78);
            s.at(1, 1, 3, row, k, 0, 0);
            s.at(1, 1, 4, row, k, 0, 0);
        }
        // items hanging below the belt
        if (row + 2 < 12) switch (p.belt) {
            case 5 -> {                                          // potions
                int[] cols = {1, 2, 5, 6};
                for (int i = 0; i < cols.length; i++) {
                    // p.face rotates which potion colour starts the row. For example, face 2 gives
                    // colours 2, 3, 0, 1. This needs p.face >= 0 for the index to stay in range.
                    s.at(1, 1, cols[i], row + 1, POTIONS[(i + p.face) % POTIONS.length], 1, 4);
                    s.at(1, 1, cols[i], row + 2, dark(POTIONS[(i + p.face) % POTIONS.length], 0.8f), 1, 4);
                }
            }
            case 6 -> {                                          // keys
                s.at(1, 1, 1, row + 1, FER, 1, 3);
                s.at(1, 1, 1, row + 2, FER_F, 1, 3);
                s.at(1, 1, 6, row + 1, FER_F, 1, 3);
                s.at(1, 1, 6, row + 2, BRUN_C, 1, 3);
                s.at(1, 2, 2, row + 1, CUIR, 1, 3);
            }
            case 7 -> {                                          // belt_chain
                s.at(1, 1, 6, row + 1, OR, 1, 0);
                s.at(1, 1, 6, row + 2, rgb(0xAA, 0xD2, 0xDC), 1, 0);
            }
            default -> { }
        }
        if (p.belt == 1) for (int r = 1; r <= 3; r++) s.at(1, 1, 2, row + r, c, 0, 3);   // hanging strap
        if (p.belt == 3) {                    // pouch
            int[][] q = {{1, row + 1}, {2, row + 1}, {1, row + 2}, {2, row + 2}};
            for (int[] v : q) s.at(1, 1, v[0], v[1], CUIR, 1, 5);
        }
        if (p.belt == 4) {                    // sash with a hanging end
            // Repaints the band from the start of this method in gold, then runs the sash end down
            // to row 11.
            s.fill(1, OR, row, row + 1, SIDES, 0, 4);
            for (int r = row + 1; r < 12; r++) s.at(1, 1, 4, r, OR, 0, 4);
        }
    }
}
