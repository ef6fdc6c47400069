package com.solvinix.client.town;

import java.util.Random;

/**
 * Palette commune et recettes des habits des passants de la ville (metiers, soldats, intendant)
 * et rebords des chapeaux.
 */
final class TownOutfit {

    // palette du costume medieval tardif de la place : ecrus, brun, garance, mousse, guede
    static final int LIN       = rgb(0xE2, 0xD6, 0xBA);  // toile de lin
    static final int ECRU      = rgb(0xCC, 0xBE, 0x9E);
    static final int ECRU_F    = rgb(0xB0, 0xA2, 0x82);  // ombre
    static final int BRUN      = rgb(0x6B, 0x4A, 0x2B);  // laine brune
    static final int BRUN_C    = rgb(0x8E, 0x68, 0x42);
    static final int BRUN_F    = rgb(0x48, 0x32, 0x21);
    static final int MOUSSE    = rgb(0x60, 0x6C, 0x3C);  // vert mousse
    static final int MOUSSE_F  = rgb(0x44, 0x50, 0x2C);
    static final int GARANCE   = rgb(0x9C, 0x3C, 0x2E);  // rouge garance
    static final int GARANCE_F = rgb(0x76, 0x2A, 0x22);
    static final int GUEDE     = rgb(0x4C, 0x6A, 0x8E);  // bleu guede
    static final int GUEDE_F   = rgb(0x34, 0x4C, 0x6A);
    static final int GRIS      = rgb(0x7C, 0x76, 0x6C);
    static final int OCRE      = rgb(0xB2, 0x8C, 0x3E);
    static final int NOIR      = rgb(0x36, 0x2E, 0x28);
    static final int CUIR      = rgb(0x78, 0x52, 0x32);
    static final int CUIR_F    = rgb(0x56, 0x3A, 0x24);
    static final int FER       = rgb(0x98, 0x9A, 0x9E);  // armure
    static final int FER_F     = rgb(0x66, 0x68, 0x6E);
    static final int PAILLE    = rgb(0xD6, 0xBA, 0x70);
    static final int BLANC     = rgb(0xEC, 0xE8, 0xDC);
    static final int ROSE      = rgb(0xB0, 0x78, 0x6E);
    static final int BOUTEILLE = rgb(0x28, 0x46, 0x34);

        // Rebords et pieces de chapeau : boites { x1, x2, y1, y2, z1, z2 }.
        private static final float[] BRIM_HAT = {-6.5f, 6.5f, 4.7f, 5.5f, -6.5f, 6.5f};
        private static final float[] BRIM_HELMET = {-6.0f, 6.0f, 4.9f, 5.7f, -6.0f, 6.0f};
        private static final float[] TIP_POINTU = {-2.6f, 2.6f, 8.2f, 13.8f, -2.6f, 2.6f};
        private static final float[] PUFF_TOQUE = {-4.7f, 4.7f, 8.2f, 11.8f, -4.7f, 4.7f};
        private static final float[] BOARD_CARRE = {-5.4f, 5.4f, 8.55f, 9.25f, -5.4f, 5.4f};
        /**
         * Unlike the other boxes, the visor is not centred on z: it runs only from 4.0 to 7.4,
         * jutting out on one side.
         */
        private static final float[] VISOR_CAP = {-4.4f, 4.4f, 5.3f, 5.9f, 4.0f, 7.4f};

            // --- l'ingenieur, le voyageur, le menestrel ; t choisit la variante de tenue
    private static void ingenieur(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, BRUN_F, NOIR, GRIS);
        p.boots = 5;
        p.belt = 2;
        p.prop = 42;
        // couleur des verres des lunettes
        int lens = pick(r, rgb(0x96, 0xC8, 0xBE), rgb(0xCE, 0xAA, 0x5A), rgb(0x78, 0x96, 0xC8));
        // Any t other than 0 or 1, negatives included, falls to the default outfit.
        switch (t) {
        case 0 -> {
            p.top = pick(r, LIN, ECRU);
            p.sleeve = 10;
            p.skirt = 4;
            p.over = 3;
            p.overCol = main;
            p.hat = 5;
            p.hatCol = pick(r, BRUN_F, NOIR);
            p.goggles = lens;
        }
        case 1 -> {
            p.sleeve = 5;
            p.shirtSleeve = 5;
            p.skirt = 4;
            p.over = 2;
            p.overCol = pick(r, CUIR, CUIR_F);
            p.hat = 19;
            p.hatCol = pick(r, BRUN_F, GRIS, NOIR);
            p.goggles = lens;
        }
        default -> {
            p.sleeve = 10;
            p.skirt = 5;
            p.over = 8;
            p.overCol = pick(r, BRUN, CUIR_F);
            p.belt = 6;
        }
        }
    }

    private static void voyageur(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.sleeve = 10;
        p.skirt = 5;
        p.hose = pick(r, BRUN_F, GRIS, NOIR);
        p.boots = 6;
        p.belt = 2;
        p.prop = 43;
        switch (t) {
        case 0 -> {
            p.over = 8;
            p.overCol = dark(main, 0.78f);
            p.hat = 5;
            p.hatCol = pick(r, BRUN_F, NOIR, GRIS);
        }
        case 1 -> {
            p.over = 4;
            p.overCol = pick(r, BRUN, GRIS, BOUTEILLE, GUEDE_F);
            p.capeLen = 9;
            p.belt = 3;
            p.hat = 4;
            // The hat shade is derived from the cloak colour picked just above, so these two lines
            // must stay in this order.
            p.hatCol = dark(p.overCol, 0.9f);
            p.prop = 46;
        }
        default -> {
            p.topKind = 1;
            p.skirt = 11;
            p.hat = 1;
            p.hatCol = pick(r, LIN, BLANC, GRIS);
        }
        }
    }

    private static void menestrel(Params p, Random r, int t, int main) {
        // The second colour depends only on the main colour's value: OCRE gives GUEDE, GUEDE gives
        // GARANCE, anything else gives OCRE.
        int second = (main == OCRE) ? GUEDE : (main == GUEDE) ? GARANCE : OCRE;
        p.top = main;
        p.shirt = LIN;
        p.sleeve = 9;
        p.skirt = 5;
        p.hose = main;
        p.belt = 2;
        p.smile = true;
        p.prop = 47;
        switch (t) {
        case 0 -> { // mi-parti dans la seconde couleur, chapeau a plume
            p.midparti = second;
            p.hoseStripes = true;
            p.hat = 6;
            p.hatCol = second;
            p.feather = rgb(0xF0, 0xF0, 0xEB);
        }
        case 1 -> {
            p.hose = pick(r, BRUN_F, NOIR);
            p.over = 4;
            p.overCol = pick(r, OCRE, GUEDE_F, NOIR);
            p.capeLen = 4;
            p.hat = 5;
            p.hatCol = dark(main, 0.7f);
            p.feather = pick(r, rgb(0xC8, 0x3C, 0x32), rgb(0xF0, 0xF0, 0xEB), OCRE);
        }
        default -> {
            p.topKind = p.female ? 1 : 0;
            p.skirt = p.female ? 11 : 8;
            p.hose = pick(r, BRUN_F, ECRU_F);
            p.hat = 18;
        }
        }
    }

    // --- Les artisans : deux ou trois habillages par metier, choisis par t.
    private static void menuisier(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, BRUN_F, ECRU_F, GRIS);
        p.boots = 4;
        p.belt = 1;
        p.beltCol = rgb(0x96, 0x82, 0x5A);
        p.prop = pick(r, 49, 55, 0);
        switch (t) {
        case 0 -> {
            p.top = pick(r, LIN, ECRU);
            p.sleeve = 9;
            p.skirt = 3;
            p.over = 2;
            p.overCol = (main == BRUN) ? CUIR_F : CUIR;
            p.pencil = true;
            p.dust = rgb(0xDE, 0xC4, 0x8C); // copeaux blonds
        }
        case 1 -> {
            p.sleeve = 9;
            p.skirt = 4;
            p.hat = 9;
            p.hatCol = pick(r, BRUN_F, GARANCE_F, MOUSSE_F);
        }
        default -> {
            p.top = pick(r, LIN, ECRU);
            p.sleeve = 0;
            p.shirtSleeve = 6;
            p.over = 3;
            p.overCol = main;
            p.hat = 13;
            p.hatCol = pick(r, GARANCE_F, BRUN, OCRE);
        }
        }
    }

    private static void potier(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, BRUN_F, ECRU_F);
        p.belt = 1;
        p.beltCol = ECRU_F;
        // Clay hands are set before the switch, so every potter variant keeps them.
        p.clayHands = true; // les mains d'argile dans toutes les variantes
        // The value 52 appears twice among the three choices and 0 once.
        p.prop = pick(r, 52, 52, 0);
        switch (t) {
        case 0 -> {
            p.top = pick(r, LIN, ECRU);
            p.sleeve = 6;
            p.skirt = 3;
            p.over = 1;
            p.overCol = main;
            p.overLen = 9;
            p.bib = true;
            p.stains = 2;
        }
        case 1 -> {
            p.topKind = p.female ? 1 : 0;
            p.skirt = p.female ? 11 : 6;
            p.sleeve = 9;
            p.hat = 2;
            p.hatCol = pick(r, GARANCE, OCRE, GUEDE);
        }
        default -> {
            p.topKind = 2;
            p.sleeve = 4;
            p.hat = 13;
            p.hatCol = pick(r, ECRU, BRUN_C, GARANCE_F);
        }
        }
    }

        private static void maitreArmes(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.sleeve = 10;
        p.skirt = 5;
        p.hose = pick(r, NOIR, BRUN_F, GRIS);
        p.boots = 6;
        p.belt = 2;
        p.prop = 53;
        // With &&, r.nextBoolean() is drawn only for a beardless man. Whether this draw happens
        // therefore shifts every later pick from r.
        if (p.beard == 0 && !p.female && r.nextBoolean()) p.beard = 2;
        switch (t) {
        case 0 -> {
            p.topPat = 1;
            p.top = light(main, 0.20f);
            p.over = 10;
            p.overCol = pick(r, GARANCE, GUEDE, OCRE, MOUSSE);
        }
        case 1 -> { // haubert complet sous une cape
            p.mailBody = true;
            p.mailSleeves = true;
            p.over = 4;
            p.overCol = pick(r, GARANCE_F, GUEDE_F, NOIR, BOUTEILLE);
            p.capeLen = 8;
        }
        default -> {
            p.top = dark(main, 0.70f);
            p.beltCol = CUIR;
            p.gloves = pick(r, CUIR_F, NOIR);
        }
        }
    }

    private static void palefrenier(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.sleeve = 9;
        p.skirt = 4;
        p.hose = pick(r, BRUN_F, ECRU_F);
        p.boots = 7;
        p.shoes = CUIR_F;
        p.belt = 1;
        p.beltCol = rgb(0x96, 0x82, 0x5A);
        p.prop = pick(r, 1, 54, 54);
        switch (t) {
        case 0 -> {
            p.over = 1;
            p.overCol = pick(r, CUIR, ECRU_F);
            p.overLen = 7;
        }
        case 1 -> {
            p.over = 3;
            p.overCol = pick(r, CUIR, CUIR_F);
            p.hat = 9;
            p.hatCol = pick(r, BRUN, GRIS, GARANCE_F);
        }
        default -> { // echarpe de couleur, chapeau de paille
            p.sleeve = 7;
            p.scarf = pick(r, GARANCE, GUEDE, OCRE);
            p.hat = 5;
            p.hatCol = PAILLE;
        }
        }
    }

    private static void batisseur(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, GRIS, BRUN_F, ECRU_F);
        p.boots = 4;
        p.belt = 1;
        p.beltCol = rgb(0x96, 0x82, 0x5A);
        // Stone dust is set before the switch and holds in every builder variant.
        p.dust = rgb(0xD6, 0xCC, 0xBA); // poussiere de pierre, toujours
        p.prop = pick(r, 55, 8);
        switch (t) {
        case 0 -> {
            p.sleeve = 9;
            p.skirt = 4;
            p.over = 1;
            p.overCol = pick(r, ECRU_F, CUIR);
            p.overLen = 8;
            p.hat = 9;
            p.hatCol = pick(r, GRIS, BRUN_C, OCRE);
        }
        case 1 -> {
            p.top = pick(r, LIN, ECRU);
            p.sleeve = 0;
            p.shirtSleeve = 7;
            p.over = 3;
            p.overCol = main;
            p.hat = 13;
            p.hatCol = pick(r, GARANCE_F, ECRU_F);
        }
        default -> {
            p.topKind = 2;
            p.sleeve = 4;
            p.boots = 7;
            p.shoes = ECRU_F;
            p.hoseStripes = r.nextBoolean();
        }
        }
    }

    private static void bucheron(Params p, Random r, int t, int main) {
        p.top = main;
        p.topPat = 4;
        p.shirt = pick(r, LIN, ECRU);
        p.sleeve = 9;
        p.skirt = 4;
        p.hose = pick(r, BRUN_F, GRIS, MOUSSE_F);
        p.boots = 6;
        p.belt = 2;
        p.beltCol = CUIR_F;
        p.prop = 121;
        // The float is drawn only when the man is beardless, so later draws from r depend on sex
        // and beard.
        if (!p.female && p.beard == 0 && r.nextFloat() < 0.6f) p.beard = pick(r, 1, 2, 6);
        switch (t) {
        case 0 -> {
            p.hat = 9;
            p.hatCol = pick(r, GARANCE_F, NOIR, BRUN_F, GUEDE_F);
        }
        case 1 -> {
            p.sleeve = 5;
            p.shirtSleeve = 9;
            p.over = 3;
            p.overCol = pick(r, CUIR, CUIR_F, BRUN_F);
            p.hat = pick(r, 9, 9, 0);
            p.hatCol = pick(r, GRIS, BRUN, MOUSSE_F);
        }
        default -> {
            p.topPat = 0;
            p.top = dark(main, 0.9f);
            p.over = 11;
            p.overCol = pick(r, rgb(0x78, 0x64, 0x54), rgb(0xC8, 0xBE, 0xAA), BRUN_C);
            p.hat = pick(r, 13, 9);
            p.hatCol = pick(r, GARANCE_F, OCRE, BRUN);
            p.dust = rgb(0xCE, 0xB2, 0x7A);
        }
        }
    }

    private static void mineur(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = pick(r, ECRU, ECRU_F, LIN);
        p.sleeve = 9;
        p.skirt = 3;
        p.hose = pick(r, BRUN_F, NOIR, GRIS);
        p.boots = 6;
        p.belt = 1;
        p.beltCol = CUIR_F;
        p.dust = rgb(0x96, 0x96, 0x90);
        p.soot = r.nextFloat() < 0.6f;
        p.prop = 4;
        // As above, the coin is tossed only for a beardless man, which changes the draws that
        // follow.
        if (!p.female && p.beard == 0 && r.nextBoolean()) p.beard = pick(r, 1, 4, 2);
        switch (t) {
        case 0 -> {
            p.over = 2;
            p.overCol = pick(r, CUIR, CUIR_F, BRUN);
            p.hat = 20;
            p.hatCol = pick(r, CUIR_F, BRUN_F, rgb(0x60, 0x46, 0x2C));
        }
        case 1 -> {
            p.topKind = 2;
            p.sleeve = 4;
            p.over = 3;
            p.overCol = pick(r, CUIR_F, BRUN_F, NOIR);
            p.hat = 9;
            p.hatCol = pick(r, GRIS, NOIR, GARANCE_F);
            p.belt = 6;
        }
        default -> {
            p.over = 2;
            p.overCol = pick(r, CUIR_F, BRUN_F);
            p.hat = 3;
            p.hatCol = pick(r, GRIS, BRUN_F, ECRU_F);
            // This variant replaces the miner's usual prop 4 with 140.
            p.prop = 140;
        }
        }
    }

    private static void fleuriste(Params p, Random r, int t, int main) {
        p.top = main;
        p.topKind = 1; // une robe
        p.shirt = LIN;
        p.hose = ECRU_F;
        p.belt = 1;
        // The waist ribbon is LIN darkened to 80%, so it stays close to the linen shirt.
        p.beltCol = dark(LIN, 0.8f); // ruban de taille
        p.beltRow = 7;
        p.smile = r.nextFloat() < 0.6f;
        p.prop = pick(r, 58, 58, 56);
        switch (t) {
        case 0 -> {
            p.sleeve = 7;
            p.over = 1;
            p.overCol = pick(r, LIN, BLANC);
            p.overLen = 8;
            p.hat = 18;
        }
        case 1 -> {
            p.sleeve = 10;
            p.over = 7;
            p.overCol = pick(r, ECRU, ROSE, OCRE);
        }
        default -> {
            p.sleeve = 8;
            p.lacing = pick(r, GARANCE_F, MOUSSE_F);
            p.hat = 1;
            p.hatCol = BLANC;
            // This variant always ends with prop 58, overriding the pick above, though that pick
            // still draws from r.
            p.prop = 58;
        }
        }
    }

    // --- Les soldats.
    // coiffures des femmes sous un casque
    private static final int[] HELMET_HAIR = {2, 7, 8};

    // Le metal par famille d'armure (indice = torse).
    private static final int[] METAL = {FER, rgb(0x80, 0x58, 0x36), FER,
            rgb(0xAA, 0xAC, 0xB2), rgb(0xD4, 0xAA, 0x40), rgb(0x70, 0xBE, 0xC2), rgb(0x4A, 0x44, 0x4A)};
    /**
     * METAL_F and METAL_L must keep the same length and order as METAL, since all three are read
     * at the same torso index.
     */
    private static final int[] METAL_F = {FER_F, rgb(0x58, 0x3C, 0x26), FER_F,
            rgb(0x6E, 0x70, 0x78), rgb(0x96, 0x70, 0x22), rgb(0x3C, 0x80, 0x8A), rgb(0x2C, 0x28, 0x2E)};
    private static final int[] METAL_L = {rgb(0xC4, 0xC6, 0xCA), rgb(0xA2, 0x78, 0x4E), rgb(0xC4, 0xC6, 0xCA),
            rgb(0xDE, 0xE0, 0xE4), rgb(0xFA, 0xE2, 0x80), rgb(0xB8, 0xEE, 0xEA), rgb(0x7A, 0x68, 0x80)};
    private static final int SILVER = rgb(0xD6, 0xD8, 0xDE);
    private static final int G_RECRUIT = 1, G_VETERAN = 3, G_SERGEANT = 4, G_CAPTAIN = 5,
            G_SERGEANT_CAPE = 6, G_CAPTAIN_CAPE = 7;
    /**
     * Only torsos 0-3 are named; 4-6 are further metal families found only in the tables.
     */
    static final int TORSO_GAMBESON = 0, TORSO_LEATHER = 1, TORSO_MAIL = 2, TORSO_PLATE = 3;

    /**
     * Both captain grades count, with or without a cape.
     */
    static boolean captain(int grade) {
        return grade == G_CAPTAIN || grade == G_CAPTAIN_CAPE;
    }

    /**
     * Both sergeant grades count, with or without a cape.
     */
    static boolean sergeant(int grade) {
        return grade == G_SERGEANT || grade == G_SERGEANT_CAPE;
    }

    // Tenue de soldat decodee des bits : grade (bits 0-2), torse (3-5), casque (6-7), motif (8-9).
    // Les couches civiles sont remises a zero.
    private static void soldier(Params p, int seed, int bits, int tint, int accent) {
        // Bits 0-2 give grades 0-7; the named grades here are 1 and 3-7.
        int grade = bits & 7;
        // Bits 3-5 can give 7, but the three METAL tables have only seven entries (0-6), so 7 is
        // clamped to 6. For example, bits 413 decode to grade 5, torso 3, helm 2 and pattern 1.
        int torso = Math.min(6, (bits >>> 3) & 7);
        int helm = (bits >>> 6) & 3;
        int pat = (bits >>> 8) & 3;
        // Craft 18 marks the archer, which only changes the prop below.
        boolean archer = p.metier == 18;
        p.soldier = true;
        p.grade = grade;
        p.torso = torso;
        p.helm = helm;
        p.soldierPat = pat;
        // Only the two cape grades carry a cape: 1 for the sergeant's, 2 for the captain's.
        p.cape = grade == G_SERGEANT_CAPE ? 1 : grade == G_CAPTAIN_CAPE ? 2 : 0;
        p.metal = METAL[torso];
        p.metalF = METAL_F[torso];
        p.metalL = METAL_L[torso];
        p.bannerA = tint;
        p.bannerB = accent;
        // --- le corps : les couches civiles sont effacees
        p.topKind = 0;
        p.topPat = torso == TORSO_LEATHER ? 0 : 1;
        // A leather torso takes the leather metal colour. Every other torso gets a padded top
        // whose cloth follows the seed's lowest bit: even gives ECRU, odd gives LIN.
        p.top = torso == TORSO_LEATHER ? METAL[TORSO_LEATHER] : ((seed & 1) == 0 ? ECRU : LIN);
        // From here the civilian layers are switched off (-1 or false). A trade recipe that ran
        // earlier on the same Params therefore leaves no trace on the soldier.
        p.shirt = -1;
        p.sleeve = 10;
        p.sleeveCol = -1;
        p.skirt = 5;
        p.neck = true;
        p.mailSleeves = false;
        p.mailBody = false;
        p.hangingSleeves = -1;
        p.furTrim = -1;
        p.midparti = -1;
        p.patch2 = -1;
        p.patchCol = -1;
        p.lacing = -1;
        p.dust = -1;
        p.scarf = -1;
        p.collar = -1;
        p.gloves = -1;
        p.goggles = -1;
        p.stains = -1;
        p.liripipe = false;
        p.bib = false;
        p.flour = false;
        p.clayHands = false;
        p.pencil = false;
        p.veilUp = false;
        p.overStripes = false;
        p.spectacles = false;
        // --- chausses, ceinture et surcot aux couleurs de la banniere
        p.hose = dark(tint, 0.72F);
        p.hoseStripes = false;
        p.boots = 5;
        p.shoes = CUIR_F;
        p.belt = 2;
        p.beltCol = CUIR_F;
        p.beltRow = 8;
        // Recruits wear no surcoat; every other grade gets style 5 in the banner tint.
        p.over = grade == G_RECRUIT ? 0 : 5;
        p.overCol = tint;
        p.tabardPat = pat;
        p.band = -1;
        p.feather = -1;
        // The archer's prop comes first, so an archer captain still holds prop 11, not the
        // captain's 53.
        p.prop = archer ? 11 : captain(grade) ? 53 : 6;
        // Beard style 6 is swapped for style 1 under the soldier's kit.
        if (p.beard == 6) p.beard = 1;
        // --- le casque
        switch (helm) {
            case 1 -> p.hat = 7;
            case 2 -> p.hat = 11;
            case 3 -> p.hat = 10;
            // Without a helmet, only a recruit gets a hat (style 9), which the next line colours
            // with the banner tint.
            default -> p.hat = grade == G_RECRUIT ? 9 : 0;
        }
        // Hat 9 is the one cloth hat here and takes the banner colour; helmets 7, 10 and 11 take
        // the torso's metal.
        p.hatCol = (p.hat == 9) ? tint : p.metal;
        // The face index picks one of the three helmet hairstyles by remainder. A negative p.face
        // would give a negative index and throw, so face must be non-negative here.
        if (p.female && p.hat != 0) p.hairStyle = HELMET_HAIR[p.face % HELMET_HAIR.length];
    }

    /** Boites supplementaires du casque {x1,x2,y1,y2,z1,z2,couleur} : le bord du casque 7 et la
     *  plume d'un capitaine sous les casques 7 et 11 ; null sinon. */
    private static float[][] soldierHat(Params p) {
        // The plume needs both a captain grade (with or without a cape) and helmet 7 or 11.
        boolean plume = captain(p.grade) && (p.hat == 7 || p.hat == 11);
        float pc = p.bannerB, mf = p.metalF;
        // The colour travels as a float in the seventh slot. A float holds every integer up to
        // 2^24 exactly, so a 24-bit colour survives the cast. The rim repeats BRIM_HELMET's box,
        // so the two must change together.
        float[] rim = {-6.0f, 6.0f, 4.9f, 5.7f, -6.0f, 6.0f, p.metal};
        float[] socket = {-0.45f, 0.45f, 8.6f, 10.2f, -0.70f, 0.20f, mf};
        float[] feather = {-0.70f, 0.70f, 10.2f, 13.2f, -1.70f, 0.00f, pc};
        float[] tip = {-0.60f, 0.60f, 12.4f, 13.6f, -3.80f, -1.40f, pc};
        // Helmet 7 always gets its rim. Helmet 11 gets only the plume pieces. Any other case
        // returns null, so callers must test for null.
        if (p.hat == 7) return plume ? new float[][]{rim, socket, feather, tip} : new float[][]{rim};
        return plume ? new float[][]{socket, feather, tip} : null;
    }

    // --- L'intendant : pourpoint sombre sous un tablier clair.
    private static void intendant(Params p, Random r, int t) {
        // The intendant ignores any main colour and picks his own dark doublet. Only the fields
        // set here are reset; the rest keep what they already held.
        p.top = pick(r, GUEDE_F, BRUN_C, MOUSSE_F, GRIS, BOUTEILLE);
        p.topKind = 0;
        p.topPat = 0;
        p.shirt = LIN;
        p.sleeve = 10;
        p.sleeveCol = -1;
        p.skirt = 6;
        p.midparti = -1;
        p.patch2 = -1;
        p.patchCol = -1;
        p.lacing = -1;
        p.over = 1;
        p.overCol = pick(r, LIN, ECRU, BLANC);
        p.overLen = 7;
        p.bib = true;
        p.stains = -1;
        p.hose = pick(r, BRUN_F, GRIS, NOIR);
        p.hoseStripes = false;
        p.boots = 4;
        p.shoes = CUIR_F;
        p.belt = 3;
        p.beltCol = CUIR_F;
        p.beltRow = 8;
        p.prop = 9;
        p.feather = -1;
        switch (t) {
            case 0 -> {
                p.hat = 6;
                // The hat is shaded from the doublet chosen above, so the doublet pick must stay
                // first.
                p.hatCol = dark(p.top, 0.8f);
                p.pencil = false;
            }
            case 1 -> {
                p.hat = 20;
                p.hatCol = pick(r, NOIR, BRUN_F);
                p.pencil = true;
            }
            default -> { // tete nue, foulard
                p.hat = 0;
                p.pencil = true;
                p.scarf = pick(r, GARANCE, OCRE, GUEDE);
            }
        }
    }

    /** La boite du rebord ou de la piece d'un chapeau {x1,x2,y1,y2,z1,z2}, null si le chapeau
     *  n'en a pas. */
    static float[] brim(int hat) {
        // The shared static arrays are returned as they are, so callers must not write into them.
        // Hats 5 and 15 share the same box.
        return switch (hat) {
            case 5, 15 -> BRIM_HAT;
            case 7 -> BRIM_HELMET;
            case 14 -> TIP_POINTU;
            case 16 -> PUFF_TOQUE;
            case 17 -> BOARD_CARRE;
            case 19 -> VISOR_CAP;
            default -> null;
        };
    }

}
