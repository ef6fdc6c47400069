package com.solvinix.client.town;

import java.util.Random;

/**
 * Each outfit method fills a Params from a variant index t and a main colour. Cases 0 and 1 are
 * explicit; any other t, negatives included, falls to the default variant. Shared fields are set
 * before the switch so that a case can override them, and moving them after it would undo those
 * overrides. Every pick and nextBoolean draws from r, so reordering the draws changes which outfit
 * a given Random sequence yields.
 */
final class TownOutfit {
    /** Material palette. */
    static final int LIN          = rgb(226, 214, 186);  // unbleached linen
    static final int ECRU         = rgb(204, 190, 158);  // raw canvas / wool
    static final int ECRU_F       = rgb(176, 162, 130);  // shade of the above
    static final int BRUN         = rgb(107, 74, 43);    // brown
    static final int BRUN_C       = rgb(142, 104, 66);   // brown, mid-tone
    static final int BRUN_F       = rgb(72, 50, 33);     // brown, shade
    static final int MOUSSE       = rgb(96, 108, 60);    // moss green
    static final int MOUSSE_F     = rgb(68, 80, 44);
    static final int GARANCE      = rgb(156, 60, 46);    // madder red
    static final int GARANCE_F    = rgb(118, 42, 34);
    static final int GUEDE        = rgb(76, 106, 142);   // woad blue
    static final int GUEDE_F      = rgb(52, 76, 106);
    static final int GRIS         = rgb(124, 118, 108);
    static final int OCRE         = rgb(178, 140, 62);
    static final int NOIR         = rgb(54, 46, 40);
    static final int OR           = rgb(216, 176, 64);
    static final int CUIR         = rgb(120, 82, 50);    // tan leather
    static final int CUIR_F       = rgb(86, 58, 36);
    static final int PAILLE       = rgb(214, 186, 112);  // straw
    static final int BLANC        = rgb(236, 232, 220);
    static final int SAUGE        = rgb(120, 128, 96);
    static final int NUIT         = rgb(44, 56, 96);
    static final int BOUTEILLE    = rgb(40, 70, 52);
    static final int VERT_CHASSE  = rgb(84, 96, 52);

    /** Grey hair tones. */
    private static final int[] GREYS = {
        rgb(158, 154, 148), rgb(196, 192, 184),
        rgb(222, 218, 210), rgb(128, 124, 118)};

    /** Hunters, dressed in greens. */
    private static void chasseur(Params p, Random r, int t, int main) {
        // Drawn before the switch, so every variant consumes this draw even where green is used
        // only for the cape and hat.
        int green = pick(r, MOUSSE, MOUSSE_F, VERT_CHASSE);
        p.top = main;
        p.skirt = 4;
        p.sleeve = 9;
        p.hose = pick(r, BRUN_F, MOUSSE_F);
        p.boots = 6;
        p.belt = 2;
        p.prop = 11;
        switch (t) {
            case 0:
                // Sleeves and shirt take the same green as the hat, so this variant is one colour
                // on arms, shirt and hat.
                p.sleeveCol = green;
                p.shirt = green;
                p.hat = 3;
                p.hatCol = green;
                p.liripipe = true;
                p.over = 6;
                break;
            case 1:
                p.over = 3;
                p.overCol = CUIR_F;
                p.shirt = green;
                p.hat = 5;
                p.hatCol = pick(r, VERT_CHASSE, BRUN_F);
                p.feather = pick(r, rgb(200, 60, 50), rgb(240, 240, 235), OCRE);
                break;
            default:
                p.over = 4;
                p.overCol = green;
                p.capeLen = 7;
                p.hat = 4;
                // The hat is a slightly darker shade of the cape green.
                p.hatCol = dark(green, 0.9f);
                break;
        }
    }

    /** Millers, dusted with flour. */
    private static void meunier(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = BLANC;
        p.skirt = 4;
        p.sleeve = 7;
        p.hose = pick(r, ECRU_F, GRIS);
        p.shoes = CUIR;
        p.belt = 1;
        p.beltCol = ECRU_F;
        p.cheeks = true;
        p.flour = true;
        p.prop = 3;
        switch (t) {
            case 0:
                p.over = 1;
                p.overCol = BLANC;
                p.hat = 9;
                p.hatCol = BLANC;
                break;
            case 1:
                // Overrides the sleeve and skirt values set above the switch.
                p.sleeve = 10;
                p.skirt = 7;
                p.hat = 9;
                p.hatCol = ECRU;
                break;
            default:
                p.over = 1;
                p.overCol = ECRU;
                p.overLen = 10;
                p.bib = true;
                p.sleeve = 4;
                p.hat = 5;
                p.hatCol = PAILLE;
                break;
        }
    }

    /** Alchemists. */
    private static void alchimiste(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, NOIR, BRUN_F, GRIS);
        p.boots = 3;
        // Listing 13 twice weights it: if pick chooses evenly among its arguments, 13 comes up
        // half the time and 9 and 0 a quarter each.
        p.prop = pick(r, 13, 13, 9, 0);
        switch (t) {
            case 0:
                p.topKind = 1;
                p.skirt = 11;
                p.sleeve = 11;
                p.over = 1;
                p.overCol = pick(r, ECRU, LIN, ECRU_F);
                p.overLen = 9;
                p.bib = true;
                p.stains = 0;
                p.hat = 14;
                p.hatCol = dark(main, 0.78f);
                p.belt = 1;
                p.beltCol = ECRU_F;
                break;
            case 1:
                p.skirt = 5;
                p.sleeve = 10;
                p.hat = 13;
                p.hatCol = CUIR;
                p.goggles = pick(r, rgb(120, 190, 170), rgb(206, 150, 70), rgb(150, 110, 190));
                p.belt = 5;
                break;
            default:
                p.skirt = 7;
                p.sleeve = 11;
                p.over = 8;
                p.overCol = pick(r, GRIS, dark(GRIS, 0.78f), BRUN_F);
                p.hat = 4;
                // Must stay after overCol is chosen, since the hat colour is derived from it.
                p.hatCol = dark(p.overCol, 0.9f);
                p.gloves = pick(r, CUIR_F, NOIR);
                p.belt = 2;
                break;
        }
    }

    /** Herbalists. */
    private static void herboriste(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, ECRU_F, BRUN_F);
        p.belt = 1;
        p.beltCol = dark(LIN, 0.8f);
        p.beltRow = 7;
        p.prop = 57;
        switch (t) {
            case 0:
                p.topKind = 1;
                p.sleeve = 8;
                p.over = 1;
                p.overCol = pick(r, LIN, ECRU);
                p.overLen = 8;
                p.hat = 2;
                p.hatCol = pick(r, OCRE, GARANCE_F, ECRU, MOUSSE_F);
                break;
            case 1:
                p.topKind = 1;
                p.sleeve = 10;
                p.over = 7;
                p.overCol = pick(r, ECRU, OCRE, BRUN_C, SAUGE);
                p.hat = 18;
                break;
            default:
                // Relies on female being set on p before this method runs.
                p.topKind = p.female ? 1 : 0;
                p.skirt = 9;
                p.sleeve = 9;
                p.over = 13;
                p.overCol = rgb(170, 140, 96);
                p.hat = 3;
                p.hatCol = dark(main, 0.85f);
                break;
        }
    }

    /** Scholars; elders may wear spectacles. */
    private static void erudit(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, NOIR, BRUN_F);
        p.shoes = NOIR;
        p.belt = 1;
        p.beltCol = dark(main, 0.7f);
        p.beltRow = 7;
        // With 9 listed twice, an even pick yields 9 two times in three.
        p.prop = pick(r, 9, 9, 0);
        // r.nextBoolean is drawn only when elder is true, so later picks shift by one draw between
        // elders and others. The default variant below turns spectacles on regardless.
        p.spectacles = p.elder && r.nextBoolean();
        switch (t) {
            case 0:
                p.topKind = 1;
                p.skirt = 12;
                p.sleeve = 11;
                p.collar = BLANC;
                p.neck = false;
                p.hat = 17;
                // A black robe would swallow a black hat, so that case takes a darkened NUIT
                // instead.
                p.hatCol = main == NOIR ? dark(NUIT, 0.7f) : NOIR;
                break;
            case 1:
                p.skirt = 6;
                p.sleeve = 10;
                p.over = 8;
                p.overCol = pick(r, BRUN_F, NOIR, GARANCE_F);
                p.hat = 6;
                p.hatCol = pick(r, GARANCE_F, NOIR, BRUN);
                p.belt = 3;
                break;
            default:
                p.topKind = 1;
                p.skirt = 10;
                p.sleeve = 11;
                p.over = 8;
                p.overCol = pick(r, BRUN, BRUN_C, CUIR_F);
                p.spectacles = true;
                p.hat = pick(r, 0, 20);
                p.hatCol = dark(main, 0.8f);
                break;
        }
    }

    /** Mages: long robes; the last variant is an aged one with grey hair. */
    private static void mage(Params p, Random r, int t, int main) {
        p.top = main;
        p.topKind = 1;
        p.skirt = 12;
        p.sleeve = 12;
        p.hose = dark(main, 0.7f);
        p.shoes = NOIR;
        p.belt = 1;
        p.beltCol = OR;
        p.beltRow = 7;
        p.neck = false;
        p.prop = 16;
        switch (t) {
            case 0:
                p.topPat = 3;
                p.hat = 14;
                p.hatCol = dark(main, 0.9f);
                break;
            case 1:
                p.over = 4;
                p.overCol = pick(r, NUIT, NOIR, BOUTEILLE, GARANCE_F);
                p.capeLen = 10;
                p.hat = 12;
                p.belt = 4;
                break;
            default:
                // Replaces the top set above, and the hat colour below is derived from this mixed
                // value, so the two lines must keep this order.
                p.top = mix(main, GRIS, 0.6f);
                // Beard only for men; this check draws nothing from r.
                if (!p.female) p.beard = 6;
                // nextInt(GREYS.length) gives an index from 0 to 3 with the four tones, and covers
                // any tone added to the array.
                p.hair = GREYS[r.nextInt(GREYS.length)];
                p.wrinkles = true;
                p.hat = 3;
                p.hatCol = dark(p.top, 0.85f);
                break;
        }
    }

    /** Weavers. */
    private static void tisserande(Params p, Random r, int t, int main) {
        p.top = main;
        p.topKind = 1;
        p.shirt = LIN;
        p.hose = ECRU_F;
        p.belt = 1;
        p.beltCol = dark(LIN, 0.8f);
        p.beltRow = 7;
        p.prop = pick(r, 60, 60, 0);
        switch (t) {
            case 0:
                p.sleeve = 7;
                p.over = 1;
                p.overCol = pick(r, ECRU, LIN, BLANC);
                p.overLen = 8;
                p.hat = 1;
                p.hatCol = BLANC;
                break;
            case 1:
                p.sleeve = 10;
                p.over = 7;
                p.overStripes = true;
                p.overCol = pick(r, OCRE, GARANCE_F, MOUSSE, GUEDE_F);
                // Only women get the hair style change; men keep whatever hairStyle p already
                // held.
                if (p.female) p.hairStyle = 8;
                break;
            default:
                p.sleeve = 5;
                p.shirtSleeve = 5;
                p.lacing = pick(r, BRUN_F, GARANCE_F);
                // The hat colour is drawn from three dyes only in this variant; the other two draw
                // their own colours, so the draw count differs per case.
                p.hat = 13;
                p.hatCol = pick(r, GARANCE, GUEDE, OCRE);
                break;
        }
    }

    /** Map-makers. */
    private static void cartographe(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.sleeve = 9;
        p.hose = pick(r, BRUN_F, GUEDE_F, NOIR);
        p.boots = 5;
        p.belt = 2;
        p.prop = pick(r, 21, 21, 19);
        switch (t) {
            case 0:
                p.skirt = 5;
                p.over = 3;
                p.overCol = pick(r, CUIR, CUIR_F);
                p.hat = 5;
                p.hatCol = pick(r, BRUN_F, NOIR, VERT_CHASSE);
                p.feather = pick(r, rgb(240, 240, 235), rgb(200, 60, 50), OCRE);
                break;
            case 1:
                p.skirt = 6;
                p.over = 8;
                p.overCol = pick(r, VERT_CHASSE, MOUSSE_F, BOUTEILLE);
                p.belt = 3;
                p.hat = 9;
                p.hatCol = pick(r, BRUN, GARANCE_F, OCRE);
                break;
            default:
                // No hat is set in this variant, so hat and hatCol keep whatever values p held
                // before the call.
                p.topKind = 1;
                p.skirt = 10;
                p.sleeve = 10;
                p.scarf = pick(r, GARANCE, OCRE, GUEDE);
                p.belt = 7;
                break;
        }
    }

    /** Archers. */
    private static void archer(Params p, Random r, int t, int main) {
        p.top = main;
        p.skirt = 4;
        p.sleeve = 9;
        p.hose = pick(r, BRUN_F, MOUSSE_F, ECRU_F);
        p.boots = 6;
        p.belt = 2;
        p.prop = 11;
        switch (t) {
            case 0:
                p.shirt = dark(main, 0.85f);
                p.over = 6;
                p.hat = 3;
                p.hatCol = pick(r, VERT_CHASSE, MOUSSE_F, BRUN);
                break;
            case 1:
                p.topPat = 1;
                // Replaces the top set above with a lighter version of main, for the patterned
                // top.
                p.top = light(main, 0.25f);
                p.skirt = 5;
                p.over = 6;
                p.hat = 20;
                p.hatCol = pick(r, BRUN_F, CUIR_F, NOIR);
                break;
            default:
                p.over = 4;
                p.overCol = pick(r, BRUN_F, VERT_CHASSE, GRIS);
                p.capeLen = 3;
                p.hat = 13;
                p.hatCol = pick(r, GARANCE_F, VERT_CHASSE, ECRU);
                break;
        }
    }

    /** Butchers. */
    private static void boucher(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, BRUN_F, GRIS, NOIR);
        p.boots = 4;
        p.belt = 2;
        p.cheeks = true;
        p.prop = pick(r, 0, 0, 26);
        switch (t) {
            case 0:
                p.sleeve = 5;
                p.shirtSleeve = 5;
                p.skirt = 3;
                p.over = 1;
                p.overCol = BLANC;
                p.overLen = 9;
                p.bib = true;
                p.stains = 1;
                p.hat = 13;
                p.hatCol = pick(r, GARANCE_F, BRUN);
                break;
            case 1:
                p.sleeve = 9;
                p.skirt = 4;
                p.over = 2;
                p.overCol = pick(r, CUIR, CUIR_F);
                p.hat = 9;
                p.hatCol = pick(r, BLANC, ECRU);
                break;
            default:
                p.sleeve = 10;
                p.skirt = 4;
                p.over = 3;
                p.overCol = pick(r, BRUN, BRUN_F, CUIR_F);
                p.hat = 5;
                p.hatCol = pick(r, BRUN_F, NOIR);
                if (!p.female) p.beard = 4;
                break;
        }
    }

    /** Bakers, dusted with flour. */
    private static void boulanger(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, ECRU_F, GRIS, BRUN_C);
        p.belt = 1;
        p.beltCol = ECRU_F;
        p.cheeks = true;
        p.flour = true;
        p.prop = 59;
        switch (t) {
            case 0:
                p.sleeve = 6;
                p.skirt = 4;
                p.over = 1;
                p.overCol = BLANC;
                p.overLen = 9;
                p.hat = 9;
                p.hatCol = BLANC;
                break;
            case 1:
                p.shirt = ECRU;
                p.sleeve = 9;
                p.skirt = 4;
                p.over = 3;
                p.overCol = pick(r, BRUN_C, OCRE, MOUSSE_F);
                p.hat = 16;
                p.hatCol = BLANC;
                break;
            default:
                // Only the top kind, sleeve, skirt and hat kind differ by sex. The hat colour and
                // apron settings after the if apply to both.
                if (p.female) {
                    p.topKind = 1;
                    p.sleeve = 7;
                    p.hat = 1;
                } else {
                    p.sleeve = 5;
                    p.skirt = 5;
                    p.hat = 16;
                }
                p.hatCol = BLANC;
                p.over = 1;
                p.overCol = pick(r, LIN, BLANC);
                p.overLen = 9;
                p.bib = true;
                break;
        }
    }

    /** Masons, with a pale stone dust. */
    private static void macon(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, GRIS, BRUN_F, ECRU_F);
        p.boots = 4;
        p.belt = 1;
        p.beltCol = rgb(150, 130, 90);
        p.dust = rgb(206, 204, 196);
        p.prop = pick(r, 30, 30, 0);
        switch (t) {
            case 0:
                p.sleeve = 9;
                p.skirt = 4;
                p.over = 2;
                p.overCol = pick(r, CUIR, CUIR_F);
                p.hat = 9;
                p.hatCol = pick(r, GRIS, BRUN_C);
                break;
            case 1:
                // The main colour moves to the over layer here while the top takes a plain cloth.
                p.top = pick(r, LIN, ECRU);
                p.sleeve = 0;
                p.shirtSleeve = 7;
                p.over = 3;
                p.overCol = main;
                p.hat = 13;
                p.hatCol = pick(r, ECRU_F, GRIS);
                break;
            default:
                p.topKind = 2;
                p.sleeve = 4;
                p.boots = 7;
                p.shoes = ECRU_F;
                p.hat = 5;
                p.hatCol = PAILLE;
                break;
        }
    }

    /** Knife grinders. */
    private static void remouleur(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = ECRU;
        p.sleeve = 9;
        p.skirt = 4;
        p.hose = pick(r, BRUN_F, NOIR, GRIS);
        p.boots = 4;
        p.belt = 2;
        p.prop = 0;
        switch (t) {
            case 0:
                p.over = 2;
                p.overCol = pick(r, CUIR_F, CUIR);
                p.hat = 5;
                p.hatCol = pick(r, NOIR, BRUN_F, GRIS);
                break;
            case 1:
                p.over = 3;
                p.overCol = pick(r, BRUN_C, CUIR);
                p.scarf = pick(r, GARANCE, OCRE, GUEDE);
                break;
            default:
                p.patchCol = dark(ECRU_F, 0.85f);
                p.patch2 = pick(r, BRUN_C, MOUSSE_F, GARANCE_F);
                p.hat = 9;
                p.hatCol = pick(r, GARANCE_F, BRUN, GRIS);
                break;
        }
    }

    /** Armourers, sooty; men may get a short beard. */
    private static void armurier(Params p, Random r, int t, int main) {
        p.top = main;
        p.soot = true;
        p.hose = pick(r, BRUN_F, NOIR);
        p.boots = 5;
        p.belt = 2;
        p.prop = pick(r, 8, 34, 0);
        // Because of the short-circuit, r.nextBoolean is drawn only for a man with no beard yet.
        // So the number of draws taken here, and every pick after it, depends on beard and female.
        // A beard already set before this call is kept.
        if (p.beard == 0 && !p.female && r.nextBoolean()) p.beard = 2;
        switch (t) {
            case 0:
                p.mailBody = true;
                p.mailSleeves = true;
                p.sleeve = 9;
                p.skirt = 4;
                p.over = 2;
                p.overCol = pick(r, CUIR, CUIR_F);
                p.hat = 10;
                break;
            case 1:
                p.topPat = 1;
                // Replaces the top set above with a lighter version of main.
                p.top = light(main, 0.3f);
                p.sleeve = 10;
                p.skirt = 5;
                p.over = 2;
                p.overCol = pick(r, CUIR, BRUN);
                break;
            default:
                p.sleeve = 10;
                p.skirt = 4;
                p.gloves = pick(r, CUIR, CUIR_F);
                p.hat = pick(r, 0, 13);
                p.hatCol = pick(r, GRIS, BRUN);
                break;
        }
    }

    /** Beekeepers; every variant wears the same hat kind. */
    private static void apiculteur(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, ECRU_F, BRUN_C);
        p.boots = 4;
        p.belt = 1;
        p.beltCol = ECRU_F;
        p.prop = 36;
        // Hat kind and colour are set before the switch, so every variant keeps them and the
        // colour draw happens whatever t is.
        p.hat = 15;
        p.hatCol = pick(r, PAILLE, BLANC, ECRU);
        switch (t) {
            case 0:
                p.sleeve = 10;
                p.skirt = 5;
                p.gloves = pick(r, CUIR, BLANC);
                break;
            case 1:
                p.topKind = 1;
                p.sleeve = 9;
                p.over = 1;
                p.overCol = pick(r, LIN, BLANC);
                p.overLen = 8;
                break;
            // Bare arms on the over layer come from shirtSleeve, because the outer sleeve is set
            // to 0 just below.
            default:
                p.shirt = BLANC;
                p.sleeve = 0;
                p.shirtSleeve = 9;
                p.over = 3;
                p.overCol = pick(r, BRUN, BRUN_C);
                p.veilUp = true;
                break;
        }
    }

    /** Shepherds. */
    private static void berger(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.sleeve = 9;
        p.skirt = 5;
        p.hose = pick(r, BRUN_F, ECRU_F, GRIS);
        p.boots = 4;
        p.belt = 1;
        p.beltCol = rgb(150, 130, 90);
        p.prop = 38;
        switch (t) {
            case 0:
                p.over = 4;
                p.overCol = pick(r, ECRU, ECRU_F, LIN);
                p.capeLen = 9;
                p.hat = 5;
                p.hatCol = pick(r, BRUN_F, NOIR, GRIS);
                break;
            case 1:
                p.over = 11;
                p.overCol = pick(r, rgb(226, 220, 204), rgb(200, 190, 170), rgb(120, 100, 84));
                p.hat = pick(r, 0, 9);
                p.hatCol = pick(r, BRUN, GRIS);
                break;
            default:
                if (p.female) {
                    p.topKind = 1;
                    p.sleeve = 8;
                    p.hat = 2;
                    p.hatCol = pick(r, GARANCE, OCRE, BLANC);
                    p.prop = 2;
                    // This break ends the female variant early, so the hat settings below apply
                    // only to men. It also replaces the prop set above.
                    break;
                }
                p.hat = 4;
                p.hatCol = dark(main, 0.85f);
                break;
        }
    }

    /** Fishers. */
    private static void pecheur(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.sleeve = 9;
        p.skirt = 4;
        p.hose = pick(r, BRUN_F, GUEDE_F, GRIS);
        p.boots = 6;
        p.belt = 1;
        p.beltCol = rgb(150, 130, 90);
        p.prop = pick(r, 39, 39, 1);
        switch (t) {
            case 0:
                p.over = 12;
                p.overCol = pick(r, OCRE, rgb(196, 160, 60), rgb(160, 120, 50));
                p.hat = 9;
                p.hatCol = pick(r, GARANCE, GUEDE, MOUSSE);
                break;
            case 1:
                p.topPat = 2;
                p.sleeveCol = pick(r, BLANC, ECRU);
                p.boots = 8;
                p.shoes = CUIR_F;
                p.hat = 2;
                p.hatCol = pick(r, GARANCE, GUEDE_F, OCRE);
                break;
            default:
                // As with the masons, main goes to the over layer and the top takes a plain cloth.
                p.top = pick(r, LIN, ECRU);
                p.sleeve = 7;
                p.over = 3;
                p.overCol = main;
                p.hat = 5;
                p.hatCol = PAILLE;
                break;
        }
    }
}
