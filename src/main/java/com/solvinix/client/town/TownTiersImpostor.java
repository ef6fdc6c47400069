package com.solvinix.client.town;

/** Builds the flat front/back impostor cell from a player skin. */
final class TownTiersImpostor {
    /** Cell edge in px. */
    static final int CELL = 32;
    /** Skin texture width in px. */
    static final int SKIN = 64;

    private TownTiersImpostor() {}

    /**
     * Composites a 64x64 skin into a 32x32 cell: front view in the left half, back view in the
     * right half. The base layer is drawn first, then the overlay layer on top; every written
     * texel is opaque. slim narrows the arms to 3 px.
     */
    static int[] compose(int[] skin, boolean slim) {
        // Every texel the skin does not fill stays 0, which is fully transparent.
        int[] cell = new int[CELL * CELL];
        int arm = slim ? 3 : 4;
        // Slim arms shift 1 px right so the 3 px arm (x 1..3) still touches the body at x 4. The
        // classic arm spans x 0..3.
        int ax = slim ? 1 : 0;
        // The base layer must run before the overlay so that overlay texels overwrite it.
        for (int layer = 0; layer < 2; layer++) {
            boolean over = layer == 1;
            face(cell, 4, 0, skin, over ? 40 : 8, 8, 8, 8, over); // head front
            face(cell, 4, 8, skin, 20, over ? 36 : 20, 8, 12, over); // body front
            face(cell, ax, 8, skin, 44, over ? 36 : 20, arm, 12, over); // right arm front
            face(cell, 12, 8, skin, over ? 52 : 36, 52, arm, 12, over); // left arm front
            face(cell, 4, 20, skin, 4, over ? 36 : 20, 4, 12, over); // right leg front
            face(cell, 8, 20, skin, over ? 4 : 20, 52, 4, 12, over); // left leg front
            face(cell, 20, 0, skin, over ? 56 : 24, 8, 8, 8, over); // head back
            face(cell, 20, 8, skin, 32, over ? 36 : 20, 8, 12, over); // body back
            // This reads the back face after the 8 px front and side faces. For example, the
            // classic base layer reads from u 32+8+4=44, and the slim base layer from u 43.
            face(cell, 16 + ax, 8, skin, (over ? 48 : 32) + 8 + arm, 52, arm, 12, over); // left arm back
            face(cell, 28, 8, skin, 48 + arm, over ? 36 : 20, arm, 12, over); // right arm back
            face(cell, 20, 20, skin, over ? 12 : 28, 52, 4, 12, over); // left leg back
            face(cell, 24, 20, skin, 12, over ? 36 : 20, 4, 12, over); // right leg back
        }
        return cell;
    }

    /** Copies the w x h skin rect at (su, sv) to (ox, oy) in the cell; overlay texels need alpha >= 128, base texels any alpha. */
    private static void face(int[] cell, int ox, int oy, int[] skin, int su, int sv, int w, int h, boolean over) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The skin must hold at least 64x64 texels, row-major, because rows up to 63 are
                // read.
                int s = skin[(sv + y) * SKIN + su + x];
                int a = s >>> 24;
                // A written texel keeps the source RGB but is forced to alpha 255.
                if (over ? a >= 128 : a != 0) cell[(oy + y) * CELL + ox + x] = 0xFF000000 | (s & 0xFFFFFF);
            }
        }
    }
}
