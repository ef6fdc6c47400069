package com.solvinix.client.town;

import java.util.Random;

/**
 * Les costumes de la gare : le chef de gare.
 */
final class TownOutfitGare {

    private TownOutfitGare() {}

    /** Couleurs de haut du chef : nuit, guède, bouteille, noir, gris. */
    static final int[] TOPS = {TownOutfit.NUIT, TownOutfit.GUEDE_F, TownOutfit.BOUTEILLE,
            TownOutfit.NOIR, TownOutfit.GRIS};

    /**
     * Le chef de gare, en trois variantes selon {@code t}.
     */
    static void chefDeGare(TownOutfit.Params p, Random r, int t, int main) {
        // Draws from r in a fixed order, so reordering picks changes outfits for the same Random
        // state. Any t other than 0 or 1 gives the cape variant.
        p.top = main;
        // Fixed values take no draw from r.
        p.shirt = TownOutfit.BLANC;            // chemise toujours blanche
        p.sleeve = 10;
        p.hose = pick(r, TownOutfit.NOIR, TownOutfit.BRUN_F, TownOutfit.dark(main, 0.8f));
        p.boots = 5;
        p.belt = 2;
        p.beltCol = pick(r, TownOutfit.NOIR, TownOutfit.CUIR_F);
        p.hat = 19;
        p.hatCol = TownOutfit.dark(main, 0.85f);
        p.band = TownOutfit.OR;                // galon doré
        p.prop = 0;                            // main libre
        // The coin is tossed only for non-female figures without a beard.
        if (!p.female && p.beard == 0 && r.nextBoolean()) p.beard = pick(r, 4, 2);
        switch (t) {
            case 0 -> {
                p.skirt = 6;
                p.over = 8;
                p.overCol = TownOutfit.dark(main, 0.8f);
                p.scarf = pick(r, TownOutfit.GARANCE, TownOutfit.GARANCE_F);
            }
            case 1 -> { // haut blanc
                p.top = TownOutfit.BLANC;
                p.sleeve = 10;
                p.skirt = 4;
                p.over = 3;
                p.overCol = pick(r, TownOutfit.GARANCE, TownOutfit.GARANCE_F, main);
                // Overrides the hat colour set above with a darker shade.
                p.hatCol = TownOutfit.dark(main, 0.75f);
            }
            default -> { // avec cape
                p.skirt = 5;
                p.over = 4;
                p.overCol = TownOutfit.dark(main, 0.7f);
                p.capeLen = 6;
                p.scarf = pick(r, TownOutfit.GARANCE, TownOutfit.OCRE);
            }
        }
    }

    /**
     * v must not be empty: nextInt(0) throws.
     */
    private static int pick(Random r, int... v) {
        return v[r.nextInt(v.length)];
    }
}
