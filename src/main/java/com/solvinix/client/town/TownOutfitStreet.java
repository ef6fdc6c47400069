/*
 * Fills a mutable TownOutfit.Params with a road-mender costume: common fields first, then a switch
 * on t. t values 0 and 1 pick set variants, and any other t takes the default. The choices come
 * from the shared Random, so the call order fixes which outfit a given seed yields. Fields a
 * variant does not set keep the values Params already held.
 */
package com.solvinix.client.town;

import java.util.Random;

/**
 * Les costumes de la rue : le cantonnier.
 */
final class TownOutfitStreet {

    private TownOutfitStreet() {}

    /**
     * Le cantonnier, en trois variantes selon {@code t}.
     */
    static void cantonnier(TownOutfit.Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = pick(r, TownOutfit.ECRU, TownOutfit.LIN, TownOutfit.ECRU_F);
        p.sleeve = 9;
        p.hose = pick(r, TownOutfit.BRUN_F, TownOutfit.GRIS, TownOutfit.NOIR);
        p.boots = 4;
        p.belt = 1;
        p.beltCol = TownOutfit.CUIR_F;
        p.dust = TownOutfit.rgb(196, 192, 182);     // poussière
        p.kneePads = pick(r, TownOutfit.CUIR, TownOutfit.CUIR_F, TownOutfit.BRUN);
        p.prop = 30;
        // As for the aviator, a beard is drawn only for a non-female figure without one, and the
        // coin is not drawn otherwise.
        if (!p.female && p.beard == 0 && r.nextBoolean()) p.beard = pick(r, 4, 2);
        switch (t) {
            case 0 -> {
                p.skirt = 4;
                p.hat = 19;
                p.hatCol = pick(r, TownOutfit.GUEDE_F, TownOutfit.GRIS, TownOutfit.NOIR);
            }
            case 1 -> {
                // This variant sets no skirt, so p.skirt keeps whatever value it had before the
                // call.
                p.topKind = 2;
                p.sleeve = 4;
                p.over = 3;
                p.overCol = pick(r, TownOutfit.CUIR, TownOutfit.CUIR_F, TownOutfit.BRUN_F);
                p.hat = 9;
                p.hatCol = pick(r, TownOutfit.GRIS, TownOutfit.BRUN_C, TownOutfit.GARANCE_F);
            }
            default -> {
                p.skirt = 7;
                p.hat = 2;
                p.hatCol = pick(r, TownOutfit.OCRE, TownOutfit.GARANCE, TownOutfit.ECRU_F);
                // The default overrides the base belt (1) and prop (30) with 6 and 7.
                p.belt = 6;
                p.prop = 7;
            }
        }
    }

    /**
     * Uniform pick over the values. Each call site passes two or more.
     */
    private static int pick(Random r, int... v) {
        return v[r.nextInt(v.length)];
    }
}
