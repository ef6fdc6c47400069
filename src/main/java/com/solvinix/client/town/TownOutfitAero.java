/*
 * Fills a mutable TownOutfit.Params with an aviator costume. A shared base is set first, then a
 * switch on t overrides some fields. t values 0 and 1 pick set variants, and any other t falls to
 * the khaki default. Every colour or style choice is drawn from the given Random, so the same seed
 * and the same order of draws give the same outfit. Reordering or adding pick calls changes the
 * results for existing seeds.
 */
package com.solvinix.client.town;

import java.util.Random;

/**
 * Les costumes aériens : l'aviateur.
 */
final class TownOutfitAero {

    private TownOutfitAero() {}

    /** Couleurs de haut de l'aviateur. */
    static final int[] TOPS = {TownOutfit.CUIR, TownOutfit.CUIR_F, TownOutfit.BRUN_C,
            TownOutfit.BRUN, TownOutfit.NOIR};

    /**
     * A khaki tone used for the top and hose of the default variant.
     */
    private static final int KAKI = TownOutfit.rgb(132, 124, 86);
    /** Le mouton des fourrures de col. */
    private static final int MOUTON = TownOutfit.rgb(226, 214, 190);

    /**
     * L'aviateur, en trois variantes selon {@code t}.
     */
    static void aviateur(TownOutfit.Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = pick(r, TownOutfit.LIN, TownOutfit.ECRU);
        p.sleeve = 10;
        p.hose = pick(r, TownOutfit.BRUN_F, KAKI, TownOutfit.NOIR);
        p.boots = 6;
        p.belt = 2;
        p.beltCol = pick(r, TownOutfit.NOIR, TownOutfit.CUIR_F);
        p.hat = 20;
        p.hatCol = pick(r, TownOutfit.CUIR_F, TownOutfit.BRUN_F, TownOutfit.dark(main, 0.8f));
        p.goggles = pick(r, TownOutfit.rgb(150, 196, 210),
                TownOutfit.rgb(206, 170, 90),
                TownOutfit.rgb(120, 160, 140));
        p.gloves = pick(r, TownOutfit.CUIR_F, TownOutfit.NOIR);
        p.prop = 0;
        // De la barbe quelquefois.
        if (!p.female && p.beard == 0 && r.nextBoolean()) p.beard = pick(r, 4, 2);
        switch (t) {
            case 0 -> { // fourrure au col
                p.skirt = 3;
                p.furTrim = MOUTON;
                p.scarf = pick(r, TownOutfit.BLANC, TownOutfit.LIN);
            }
            case 1 -> { // surcouche sombre, écharpe garance
                p.skirt = 5;
                p.over = 8;
                p.overCol = TownOutfit.dark(main, 0.85f);
                p.scarf = pick(r, TownOutfit.GARANCE, TownOutfit.GARANCE_F);
            }
            default -> { // tenue kaki
                // Here the top ignores main, which survives only as the overlay colour.
                p.top = KAKI;
                p.sleeve = 6;
                p.shirtSleeve = 6;
                p.skirt = 4;
                p.over = 3;
                p.overCol = main;
                p.hose = KAKI;
                p.scarf = pick(r, TownOutfit.OCRE, TownOutfit.GARANCE);
            }
        }
    }

    /**
     * Uniform choice among the given values. Every call passes at least two, since nextInt(0)
     * would throw.
     */
    private static int pick(Random r, int... v) {
        return v[r.nextInt(v.length)];
    }
}
