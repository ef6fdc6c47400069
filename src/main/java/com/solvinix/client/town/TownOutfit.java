/*
 * Turns a trade id and a 32-bit seed into a townsperson's look, then paints that look into a 64x64
 * ARGB skin. params() splits the seed into a salt and an index and walks every (template, colour)
 * pair of the trade's palette row. It then fills one Params record from a single seeded
 * java.util.Random: first the shared appearance roll, then one per-trade builder, then the
 * optional intendant and soldier overrides, the colour wobble and the hood rule. compose() hands
 * that Params to a Skin, whose pixel buffer and jitter Random every painter shares. The fixed
 * painter order (skin, hair, legs, top, armour, overgarment, insignia, headwear, belt, livery or
 * team, flour and dust) therefore decides both which pixels end up on top and which noise each
 * pixel receives. hatBoxes() and brim() return box geometry for hats that rise out of the head.
 */
package com.solvinix.client.town;

import java.util.Random;

/*
 * Colour constants, palettes, part-kind constants and the Params holder that describe
 * a townsfolk outfit.
 */
final class TownOutfit {
    private TownOutfit() {}

    // ───────────────────── Palette ─────────────────────

    static final int LIN = rgb(226, 214, 186);
    /**
     * Colours are packed as 0xRRGGBB with the alpha byte left at zero, so a real colour is never
     * negative and -1 can mark an absent colour in Params. The _F names are darker shades of their
     * base colour, and BRUN_C is a lighter one.
     */
    static final int ECRU = rgb(204, 190, 158);
    static final int ECRU_F = rgb(176, 162, 130);
    static final int BRUN = rgb(107, 74, 43);
    static final int BRUN_C = rgb(142, 104, 66);
    static final int BRUN_F = rgb(72, 50, 33);
    static final int MOUSSE = rgb(96, 108, 60);
    static final int MOUSSE_F = rgb(68, 80, 44);
    static final int GARANCE = rgb(156, 60, 46);
    static final int GARANCE_F = rgb(118, 42, 34);
    static final int GUEDE = rgb(76, 106, 142);
    static final int GUEDE_F = rgb(52, 76, 106);
    static final int GRIS = rgb(124, 118, 108);
    static final int OCRE = rgb(178, 140, 62);
    static final int NOIR = rgb(54, 46, 40);
    static final int POURPRE = rgb(104, 56, 92);
    static final int OR = rgb(216, 176, 64);
    static final int CUIR = rgb(120, 82, 50);
    static final int CUIR_F = rgb(86, 58, 36);
    static final int FER = rgb(152, 154, 158);
    static final int FER_F = rgb(102, 104, 110);
    static final int PAILLE = rgb(214, 186, 112);
    static final int BLANC = rgb(236, 232, 220);
    static final int ROUILLE = rgb(140, 84, 50);
    static final int SAUGE = rgb(120, 128, 96);
    static final int ROSE = rgb(176, 120, 110);
    static final int NUIT = rgb(44, 56, 96);
    static final int BOUTEILLE = rgb(40, 70, 52);
    static final int VERT_CHASSE = rgb(84, 96, 52);
    /** Jaune pâle, distinct d'OCRE/PAILLE. */
    static final int STAR_GOLD = rgb(232, 218, 140);

    /**
     * params draws one tone uniformly. The tones run roughly from light to dark, with luminance
     * from about 223 down to 62. The chosen tone's luminance steers skinAt, eyeWhite, iris,
     * browCol and the nose and mouth shades in peau.
     */
    private static final int[] SKINS = {rgb(247, 216, 200), rgb(242, 206, 168), rgb(232, 192, 160),
        rgb(226, 178, 160), rgb(226, 178, 134), rgb(210, 176, 128), rgb(200, 152, 114),
        rgb(176, 140, 94), rgb(178, 118, 78), rgb(142, 98, 70), rgb(114, 80, 68), rgb(82, 56, 42)};
    /**
     * Hair colours for non-elders. GREYS replaces them for elders and for the aged variant of
     * mage, which redraws from GREYS after the appearance roll.
     */
    private static final int[] HAIRS = {rgb(214, 178, 108), rgb(124, 86, 52), rgb(78, 54, 36), rgb(42, 34, 30),
        rgb(162, 82, 42), rgb(186, 140, 84), rgb(98, 66, 44)};
    private static final int[] GREYS = {rgb(158, 154, 148), rgb(196, 192, 184), rgb(222, 218, 210), rgb(128, 124, 118)};
    /**
     * Chosen by face % EYES.length rather than by its own draw, so faces 0 and 5 share an eye
     * colour, 1 and 6 share another, and so on.
     */
    private static final int[] EYES = {rgb(58, 84, 140), rgb(72, 54, 36), rgb(66, 96, 60),
        rgb(90, 90, 96), rgb(110, 80, 40)};

    // Palettes de couleurs de haut.
    private static final int[][] TOPS = {
        {BRUN, MOUSSE, ECRU_F, GRIS, BRUN_C, ROUILLE, SAUGE},
        {GARANCE, GUEDE, MOUSSE, BRUN_C, OCRE, ROSE, SAUGE},
        {GUEDE, GARANCE, POURPRE, MOUSSE_F, OCRE, NOIR},
        {NOIR, BRUN_F, GRIS, CUIR_F},
        {LIN, ECRU, BRUN_C, SAUGE},
        {BRUN, GRIS, NOIR, ECRU_F, LIN},
        {0, 1, 2, 3},
        {0, 1, 2, 3, 4, 5},
        {ECRU, MOUSSE, GUEDE, OCRE, GARANCE, SAUGE, BRUN_C},
        {POURPRE, GUEDE, GARANCE, MOUSSE_F, NUIT, BOUTEILLE},
        {CUIR, BRUN, MOUSSE_F, VERT_CHASSE},
        {LIN, ECRU, BLANC, ECRU_F},
        {POURPRE, NOIR, GRIS, BOUTEILLE, BRUN_F},
        {MOUSSE, BRUN, SAUGE, MOUSSE_F, OCRE},
        {NOIR, GUEDE, BRUN, NUIT, BOUTEILLE},
        {NUIT, POURPRE, GRIS, BOUTEILLE, GUEDE_F},
        {GARANCE, GUEDE, ECRU, ROSE, OCRE},
        {OCRE, MOUSSE_F, BRUN, GUEDE_F, VERT_CHASSE},
        {VERT_CHASSE, MOUSSE, BRUN, ECRU_F, MOUSSE_F},
        {LIN, ECRU, BRUN_C, GRIS},
        {LIN, ECRU, BLANC, PAILLE},
        {GRIS, ECRU_F, BRUN_C, SAUGE},
        {NOIR, BRUN_F, GRIS, CUIR_F},
        {NOIR, GRIS, BRUN_F, CUIR},
        {ECRU, OCRE, BLANC, LIN, PAILLE},
        {BRUN, ECRU_F, GRIS, BRUN_C, GUEDE},
        {OCRE, GUEDE_F, BRUN, GRIS, MOUSSE_F},
        {CUIR, BRUN, GRIS, NOIR, BRUN_C},
        {BRUN, GUEDE_F, BOUTEILLE, GRIS, GARANCE_F},
        {GARANCE, GUEDE, MOUSSE, POURPRE, OCRE},
        {BRUN_C, ECRU, BRUN, SAUGE},
        {OCRE, BRUN, ECRU_F, ROUILLE},
        {ECRU, GRIS, NOIR, BRUN_F},
        {BRUN, CUIR, ECRU_F, MOUSSE_F},
        {GRIS, BRUN_C, ECRU_F, OCRE},
        {ROSE, MOUSSE, ECRU, GARANCE, OCRE},
        {BRUN, MOUSSE, ECRU_F, GRIS},
        {BRUN, MOUSSE, ECRU_F, GRIS},
        {GARANCE, GUEDE_F, MOUSSE_F, BRUN_C, VERT_CHASSE},
        {GRIS, BRUN_F, NOIR, CUIR_F, ECRU_F},
        {GUEDE_F, OCRE, BRUN_C, GRIS, ROUILLE},
    };

    /**
     * Petal colours for the wreath hat (18) in tete. They are drawn with a Random seeded from face
     * and skin, so the wreath repeats for the same person.
     */
    static final int[] FLOWERS = {rgb(206, 64, 64), rgb(236, 206, 70), rgb(226, 132, 170),
        rgb(150, 110, 200), rgb(240, 240, 232), rgb(232, 140, 60)};

    /**
     * Shared by the vial belt (5) and by stains kind 0. The belt gives each of its four flasks
     * entry (i + face) % 4.
     */
    private static final int[] POTIONS = {rgb(120, 70, 170), rgb(70, 150, 90),
        rgb(200, 90, 60), rgb(60, 130, 170)};

    // Paires de couleurs du crieur.
    private static final int[][] CRIER = {{GARANCE, OCRE}, {OCRE, GUEDE},
        {GUEDE, GARANCE}, {GARANCE, MOUSSE},
        {MOUSSE, OCRE}, {POURPRE, OCRE}};

    /**
     * Matches the three outfit variants each builder offers (cases 0, 1 and a default) and the
     * divisor 3 that params uses to split a pair index into template and colour.
     */
    static final int TEMPLATES = 3;

    // ───────────────────── Coiffures ─────────────────────

    static final int H_COURT = 0;
    /**
     * Hair style codes as cheveux and hairRows read them: 3 paints only the nape and side corners,
     * 4 a crown with a hollow centre, and 11 a sparse pattern blended with skin. Every other code
     * takes the default full-cap path, plus extras for some styles.
     */
    static final int H_LONG = 1;
    static final int H_TRESSE = 2;
    static final int H_CHAUVE = 3;
    static final int H_TONSURE = 4;
    static final int H_EBOURIFFE = 5;
    static final int H_BOUCLE = 6;
    static final int H_QUEUE = 7;
    static final int H_CHIGNON = 8;
    static final int H_MILONG = 9;
    static final int H_DEUX_TRESSES = 10;
    static final int H_RASE = 11;
    static final int H_FRANGE = 12;

    // ───────────────────── Barbes ─────────────────────

    static final int BEARD_NONE = 0;
    /**
     * Beard codes as cheveux paints them: 1 and 6 share the full beard and 6 adds a chest part; 2
     * is a short beard blended with skin; 3 and 5 are a chin tuft, with 5 adding the moustache; 4
     * is the moustache alone.
     */
    static final int BEARD_FULL = 1;
    static final int BEARD_SHORT = 2;
    static final int BEARD_GOATEE = 3;
    static final int BEARD_MOUSTACHE = 4;
    static final int BEARD_MOUST_GOATEE = 5;
    static final int BEARD_LONG = 6;

    // ───────────────────── Hauts ─────────────────────

    static final int K_TUNIQUE = 0;
    /**
     * topKind 1 gives the tunic a default 11-row skirt with front and back pleats in haut. topKind
     * 2 removes the skirt whatever Params.skirt holds.
     */
    static final int K_ROBE = 1;
    static final int K_COURTE = 2;
    /**
     * haut turns topPat 1 into dark diagonal dots, 2 into two-column bands, 3 into scattered stars
     * and 4 into a grid check. Only 1, 3 and 4 continue onto the sleeves, and hat 14 adds its own
     * stars only under pattern 3.
     */
    static final int TP_NONE = 0;
    static final int TP_QUILT = 1;
    static final int TP_STRIPES = 2;
    static final int TP_ETOILES = 3;
    static final int TP_CARREAUX = 4;

    // ───────────────────── Surtouts ─────────────────────

    static final int O_NONE = 0;
    /**
     * Overgarment codes, each a case of dessus. Only 1 and 2 paint stains, and 5 takes its colours
     * from the banner fields instead of overCol.
     */
    static final int O_TABLIER = 1;
    static final int O_TABLIER_CUIR = 2;
    static final int O_GILET = 3;
    static final int O_CAPE = 4;
    static final int O_TABARD = 5;
    static final int O_CARQUOIS = 6;
    static final int O_SHAWL = 7;
    static final int O_SURCOAT = 8;
    static final int O_SCAPULAR = 9;
    static final int O_SASH = 10;
    static final int O_PEAU_MOUTON = 11;
    static final int O_CIRE = 12;
    static final int O_BESACE = 13;

    // ───────────────────── Couvre-chefs ─────────────────────

    static final int T_NONE = 0;
    /**
     * Headwear codes, each a case of tete. params leaves 7, 8, 3, 11 and 10 alone when a hood is
     * forced. hatBoxes or brim add boxes only for 5, 7, 14, 15, 16, 17 and 19.
     */
    static final int T_COIFFE = 1;
    static final int T_FOULARD = 2;
    static final int T_CAPUCHE = 3;
    static final int T_CAPUCHE_BAS = 4;
    static final int T_CHAPEAU = 5;
    static final int T_CHAPERON = 6;
    static final int T_CASQUE = 7;
    static final int T_VOILE = 8;
    static final int T_BONNET = 9;
    static final int T_COIF_MAIL = 10;
    static final int T_NASAL = 11;
    static final int T_CIRCLET = 12;
    static final int T_BANDEAU = 13;
    static final int T_POINTU = 14;
    static final int T_VOILE_APICOLE = 15;
    static final int T_TOQUE = 16;
    static final int T_CARRE = 17;
    static final int T_COURONNE = 18;
    static final int T_CASQUETTE = 19;
    static final int T_CALOTTE = 20;

    // ───────────────────── Ceintures ─────────────────────

    static final int B_NONE = 0;
    /**
     * Belt codes read by ceinture: every non-zero code paints a band, and 2 and above add a buckle
     * (gold for 3 and 4). 5, 6 and 7 hang items below the band only when beltRow + 2 is under 12.
     */
    static final int B_CORDE = 1;
    static final int B_BOUCLE = 2;
    static final int B_BOURSE = 3;
    static final int B_OR = 4;
    static final int B_FIOLES = 5;
    static final int B_OUTILS = 6;
    static final int B_LOUPE = 7;

    // ───────────────────── Accessoires ─────────────────────

    static final int P_NONE = 0;
    /**
     * Hand-item codes stored in Params.prop. No painter in compose reads prop; the value is only
     * carried in Params.
     */
    static final int P_SEAU = 1;
    static final int P_PANIER = 2;
    static final int P_SAC = 3;
    static final int P_LANTERNE = 4;
    static final int P_TORCHE = 5;
    static final int P_LANCE = 6;
    static final int P_BALAI = 7;
    static final int P_MARTEAU = 8;
    static final int P_LIVRE = 9;
    static final int P_CLOCHE = 10;
    static final int P_ARC = 11;
    static final int P_CANNE = 12;
    static final int P_FIOLE = 13;
    static final int P_LOUCHE = 14;
    static final int P_PLUME = 15;
    static final int P_BATON_MAGE = 16;
    static final int P_NAVETTE = 17;
    static final int P_CARTE = 18;
    static final int P_BOUSSOLE = 19;
    static final int P_CARTE_BOUSSOLE = 20;
    static final int P_CARTE_ROULEE = 21;
    static final int P_FLECHE = 22;
    static final int P_COUTEAU = 23;
    static final int P_FLECHE_COUTEAU = 24;
    static final int P_COUPERET = 25;
    static final int P_JAMBON = 26;
    static final int P_PATE = 27;
    static final int P_PELLE_PAIN = 28;
    static final int P_PELLE_MICHE = 29;
    static final int P_MAILLET = 30;
    static final int P_CISEAU = 31;
    static final int P_LAME = 32;
    static final int P_CASQUE = 33;
    static final int P_CASQUE_G = 34;
    static final int P_CASQUE_TETE = 35;
    static final int P_ENFUMOIR = 36;
    static final int P_CADRE = 37;
    static final int P_HOULETTE = 38;
    static final int P_CANNE_PECHE = 39;
    static final int P_POISSON = 40;
    static final int P_CANNE_POISSON = 41;
    static final int P_CLE = 42;
    static final int P_MALLE = 43;
    static final int P_MALLE_SOL = 44;
    static final int P_MALLE_ASSIS = 45;
    static final int P_BATON = 46;
    static final int P_LUTH = 47;
    static final int P_TAMBOURIN = 48;
    static final int P_SCIE = 49;
    static final int P_RABOT = 50;
    static final int P_POT_SOL = 51;
    static final int P_POT_MAIN = 52;
    static final int P_EPEE = 53;
    static final int P_BROSSE = 54;
    static final int P_PLANCHE = 55;
    static final int P_BOUQUET = 56;
    static final int P_PANIER_HERBES = 57;
    static final int P_PANIER_FLEURS = 58;
    static final int P_PANIER_PAIN = 59;
    static final int P_PELOTES = 60;
    static final int P_ETENDARD = 61;
    /**
     * One past the highest prop code, 61.
     */
    static final int P_COUNT = 62;

    // ───────────────────── Paramètres ─────────────────────

    static final class Params {
        /**
         * The own-trade index from TownIds.ownTrade, not the raw id passed to params. weather,
         * hatBoxes and soldier test it.
         */
        int metier;
        /**
         * Outfit variant 0, 1 or 2, taken from the seed pair. Builders treat anything other than 0
         * and 1 as the third variant.
         */
        int template;
        /**
         * Copied from female. When it is true, Skin narrows both arms to 3 columns.
         */
        boolean slim;
        boolean elder;
        boolean female;
        /**
         * A packed colour from SKINS. Its luminance drives the shading in skinAt and the eye,
         * brow, nose and mouth colours.
         */
        int skin;
        int hair;
        int eye;
        /**
         * A roll of 0..9 that fixes eye colour and the freckles, brows, mole, cheeks, smile and
         * wrinkles flags in params. Stains, the wreath, vial colours and female helmet hair also
         * key on it.
         */
        int face;
        /**
         * Hair style code. Builders and soldier may overwrite it after params rolls it.
         */
        int hairStyle = 0;
        int beard = 0;
        boolean smile;
        boolean cheeks;
        boolean soot;
        boolean freckles;
        boolean wrinkles;
        boolean heavyBrows;
        boolean mole;
        int hose;
        /**
         * Shoe or boot colour. enfant may set it to the skin colour for bare feet.
         */
        int shoes = CUIR_F;
        /**
         * Boot shaft height in rows, counted up from the bottom of the 12-row leg. 0 paints only
         * two shoe rows.
         */
        int boots;
        boolean hoseStripes;
        /**
         * Tunic colour. For most trades params passes it through wobble after the builder runs.
         */
        int top;
        int topKind = 0;
        int topPat = 0;
        /**
         * Number of arm rows the sleeve covers, counted from the shoulder. 0 leaves the arm to the
         * shirt sleeve and the skin.
         */
        int sleeve = 9;
        /**
         * Sleeve colour, or -1 to reuse top. Under topPat 2 it also becomes the second band
         * colour.
         */
        int sleeveCol = -1;
        /**
         * Shirt colour under the tunic, or -1 for none. Because the tunic repaints the whole
         * torso, the shirt shows only at the neckline and on arm rows past the tunic sleeve.
         */
        int shirt = -1;
        /**
         * Arm rows covered by the shirt sleeve. They show only where this is larger than sleeve.
         */
        int shirtSleeve = 9;
        /**
         * Skirt rows on each leg, or -1 for the default of 11 (topKind 1) or 4. topKind 2
         * overrides both to none.
         */
        int skirt = -1;
        /**
         * When true, haut opens a neckline: a shirt-coloured wedge if a shirt is worn, otherwise
         * two skin pixels.
         */
        boolean neck = true;
        boolean mailSleeves;
        /**
         * Colour of the front lacing painted on body rows 1..5, or -1 for none.
         */
        int lacing = -1;
        /**
         * Colour of a 2x2 patch on the body front at (patchX, patchY), or -1. Skin.at clips any
         * pixel past the face edge.
         */
        int patchCol = -1;
        int patchX = 5;
        int patchY = 9;
        /**
         * Second colour for the split outfit in haut (half the torso, the left arm and the left
         * leg), or -1.
         */
        int midparti = -1;
        /**
         * Fur colour for the sleeve ends, the collar row and the skirt hem, or -1.
         */
        int furTrim = -1;
        /**
         * Overlay colour for sleeves hanging on the right, back and left faces of each arm, or -1.
         */
        int hangingSleeves = -1;
        /**
         * Overgarment code, a case of dessus. 0 paints nothing.
         */
        int over = 0;
        int overCol = LIN;
        /**
         * Rows the apron (over 1) reaches down each leg. It also bounds the rows that stains may
         * hit on the legs.
         */
        int overLen = 8;
        /**
         * Rows the cape (over 4) reaches down the back of each leg.
         */
        int capeLen = 6;
        /**
         * Tabard pattern 0..3 for over 5: 1 split, 2 chevron, 3 quarterly, anything else a cross.
         */
        int tabardPat;
        /**
         * Adds a bib on the chest for over 1 and moves chest stains up to rows 3..10.
         */
        boolean bib;
        /**
         * Tabard and soldier colours. garde and soldier overwrite these defaults with the caller's
         * banner.
         */
        int bannerA = GUEDE;
        int bannerB = OCRE;
        /**
         * Headwear code, a case of tete. 0 leaves the head bare and lets team colour it.
         */
        int hat = 0;
        int hatCol = LIN;
        /**
         * Band colour for hats 5 and 19, or -1 for a darkened hat colour.
         */
        int band = -1;
        /**
         * Feather colour for hats 5 and 6, or -1.
         */
        int feather = -1;
        boolean liripipe;
        boolean flour;
        /**
         * Belt code. 0 skips ceinture entirely.
         */
        int belt = 0;
        int beltCol = CUIR_F;
        /**
         * Body row of the belt, counting from 0 at the top. Every builder that sets it here uses 7
         * or 8, which leaves room for hanging items.
         */
        int beltRow = 8;
        /**
         * Hand-item code (see the P_ constants). params may replace it with 12 for elders.
         */
        int prop = 0;
        /**
         * Stain kind for over 1 and 2, or -1: 0 uses vial colours, 1 a GARANCE_F tint, and any
         * other value a brown tint.
         */
        int stains = -1;
        /**
         * Lens colour of goggles painted on the head front, or -1. A hood (hat 3) hides them.
         */
        int goggles = -1;
        boolean spectacles;
        int gloves = -1;
        int collar = -1;
        int scarf = -1;
        /**
         * Colour of dust that compose flecks over rows 16..63, or -1.
         */
        int dust = -1;
        boolean mailBody;
        boolean overStripes;
        boolean veilUp;
        boolean pencil;
        boolean clayHands;
        int patch2 = -1;
        /**
         * Colour of a 3-row knee block on each leg front, or -1.
         */
        int kneePads = -1;
        /**
         * params never sets livery, guestRole or team. compose paints livery only when team is
         * false and guestRole is neither 2 nor 3; team paints its own colours instead.
         */
        boolean livery;
        int liveryA = GUEDE;
        int liveryB = OCRE;
        int guestRole;
        boolean team;
        int teamA = GUEDE;
        int teamB = OCRE;
        /**
         * Set by soldier. It blocks the colour wobble, makes hatBoxes ignore the civilian hat
         * table, and turns on armure and insignes.
         */
        boolean soldier;
        /**
         * Garrison grade 1..7 from the low three bits: 1 recruit, 3 veteran, 4 and 6 sergeant, 5
         * and 7 captain.
         */
        int grade;
        int torso;
        int helm;
        int soldierPat;
        /**
         * 1 for the sergeant cape grade, 2 for the captain cape grade, otherwise 0.
         */
        int cape;
        /**
         * Armour shades taken from the METAL tables by torso. Civilians keep the iron defaults,
         * which tete also uses for helmets 7, 10 and 11.
         */
        int metal = FER;
        int metalF = FER_F;
        int metalL = rgb(196, 198, 202);
        /**
         * Per-person hat boxes built by soldierHat. When non-null, hatBoxes returns them ahead of
         * every other rule.
         */
        float[][] hatBoxesOwn;
    }

    /**
     * Column filter for Skin.fill. Whatever its parameter names say, it is called as ok(face,
     * column), and returning false skips that column on that face.
     */
    @FunctionalInterface
    interface Cols {
        boolean ok(int x, int y);
    }

    /**
     * Per-pixel colour for Skin.fill and Skin.cap, called as at(face, column, row, baseColour)
     * whatever its parameter names say. A negative result leaves the pixel untouched.
     */
    @FunctionalInterface
    interface Pat {
        int at(int x, int y, int width, int height);
    }

    // Sans garnison.
    static Params params(int metier, int seed, boolean hood, int bannerA, int bannerB) {
        // Overload with garrison 0, so soldier never runs.
        return params(metier, seed, hood, bannerA, bannerB, 0);
    }

    /*
     * Rolls the look of a townsperson: colour palette, hair, eye and face tables, the appearance
     * roll in params() and the per-trade outfit builders.
     */
    private static final int[] HELMET_HAIR = {2, 7, 8};

    /**
     * Rolls a full Params for one townsperson. Every draw comes from one Random seeded from the
     * inputs and is taken in a fixed order.
     */
    static Params params(int metier, int seed, boolean hood, int bannerA, int bannerB, int garrison) {
        // wire keeps the raw trade id for the intendant check below. m is the trade whose palette
        // and builder are used.
        int wire = TownIds.metier(metier);
        int m = TownIds.ownTrade(metier);
        // The high 16 bits salt the per-trade shuffle and the low 16 bits index into it, so people
        // with the same salt and consecutive indices walk through different (template, colour)
        // pairs.
        int salt = seed >>> 16 & 0xffff;
        int index = seed & 0xffff;
        // TOPS rows are indexed by trade. Row 6 holds tabard patterns 0..3 for garde and row 7
        // holds pair indices 0..5 for crieur, so there the value is an index, not a colour. Trades
        // 41 and 42 read tables in other classes, and any other trade outside TOPS falls back to
        // row 0.
        int[] tops = m < TOPS.length ? TOPS[m] : m == 41 ? TownOutfitGare.TOPS : m == 42 ? TownOutfitAero.TOPS : TOPS[0];
        int colours = tops.length;
        // n counts every (template, colour) combination; a 7-colour row gives 21.
        int n = 3 * colours;
        // a multiplier coprime to n walks every (template, colour) pair once before repeating
        int mult = coprime(n, 5 + (TownIds.mix(salt * 7 + m) & 7) * 2);
        // Multiplying by a value coprime to n permutes 0..n-1, and the salted offset rotates the
        // result. Example with n = 12, mult = 5, offset 0: index 0 gives pair 0 (template 0,
        // colour 0), index 1 gives 5 (template 2, colour 1), index 2 gives 10 (template 1, colour
        // 3), index 3 gives 3 (template 0, colour 1). floorMod keeps a negative offset in range.
        int pair = Math.floorMod(index * mult + TownIds.mix(salt * 131 + m * 17), n);
        int template = pair % 3;
        int colour = pair / 3;
        // Every later roll draws from r in a fixed order. Adding, removing or reordering a draw
        // changes the look of everyone in the affected trades.
        Random r = new Random((long) TownIds.mix(salt * 73244475 + index) << 20 ^ index * -7046029254386353131L ^ m);
        Params p = new Params();
        p.metier = m;
        p.template = template;
        // these trades consume one extra draw to keep their random stream in step
        if (m == 8) {
            r.nextBoolean();
        } else if (m == 4 || m == 2 || m == 11) {
            r.nextFloat();
        }
        // Gender comes from TownIds.female(seed), not from r, and slim follows it.
        p.female = TownIds.female(seed);
        p.slim = p.female;
        // Trades 6, 7 and 8 are never elders and, through the short-circuit, consume no float
        // here. Trades 5, 9, 14 and 15 become elders 30% of the time, the rest 16%.
        p.elder = m != 6 && m != 8 && m != 7 && r.nextFloat() < (m != 5 && m != 9 && m != 15 && m != 14 ? 0.16F : 0.3F);
        p.skin = SKINS[r.nextInt(SKINS.length)];
        // Elders draw from GREYS and others from HAIRS; either way exactly one int is consumed.
        p.hair = p.elder ? GREYS[r.nextInt(GREYS.length)] : HAIRS[r.nextInt(HAIRS.length)];
        // One roll of 0..9 sets eye colour and the face traits below without further draws. For
        // example, face 6 gives cheeks and a smile; face 9 gives cheeks only to women and wrinkles
        // only to men outside trade 8.
        p.face = r.nextInt(10);
        p.eye = EYES[p.face % EYES.length];
        p.freckles = p.face == 2 || p.face == 7;
        p.heavyBrows = p.face == 3 || p.face == 8;
        p.mole = p.face == 4;
        p.cheeks = p.face == 1 || p.face == 6 || p.female && p.face == 9;
        p.smile = p.face == 5 || p.face == 6;
        p.wrinkles = p.elder || p.face == 9 && !p.female && m != 8;
        p.hairStyle = hairStyle(r, m, p.female, p.elder);
        // Women and trade 8 consume no beard draw and keep beard 0.
        if (!p.female && m != 8) p.beard = beardStyle(r, p.elder);

        // For garde and crieur main is a palette index. Those two builders take colour directly
        // and do not receive main.
        int main = tops[colour];
        // Dispatches on the own trade. Ids with no case, 0, 36 and 37 among them, get paysan, and
        // 40 to 42 go to builders in other classes.
        switch (m) {
            case 1:  paysanne(p, r, template, main);     break;
            case 2:  marchand(p, r, template, main);     break;
            case 3:  forgeron(p, r, template, main);     break;
            case 4:  tavernier(p, r, template, main);    break;
            case 5:  moine(p, r, template, main);        break;
            case 6:  garde(p, r, template, colour, bannerA, bannerB); break;
            case 7:  crieur(p, r, template, colour);     break;
            case 8:  enfant(p, r, template, main);       break;
            case 9:  noble(p, r, template, main);        break;
            case 10: chasseur(p, r, template, main);     break;
            case 11: meunier(p, r, template, main);      break;
            case 12: alchimiste(p, r, template, main);   break;
            case 13: herboriste(p, r, template, main);   break;
            case 14: erudit(p, r, template, main);       break;
            case 15: mage(p, r, template, main);         break;
            case 16: tisserande(p, r, template, main);   break;
            case 17: cartographe(p, r, template, main);  break;
            case 18: archer(p, r, template, main);       break;
            case 19: boucher(p, r, template, main);      break;
            case 20: boulanger(p, r, template, main);    break;
            case 21: macon(p, r, template, main);        break;
            case 22: remouleur(p, r, template, main);    break;
            case 23: armurier(p, r, template, main);     break;
            case 24: apiculteur(p, r, template, main);   break;
            case 25: berger(p, r, template, main);       break;
            case 26: pecheur(p, r, template, main);      break;
            case 27: ingenieur(p, r, template, main);    break;
            case 28: voyageur(p, r, template, main);     break;
            case 29: menestrel(p, r, template, main);    break;
            case 30: menuisier(p, r, template, main);    break;
            case 31: potier(p, r, template, main);       break;
            case 32: maitreArmes(p, r, template, main);  break;
            case 33: palefrenier(p, r, template, main);  break;
            case 34: batisseur(p, r, template, main);    break;
            case 35: fleuriste(p, r, template, main);    break;
            case 38: bucheron(p, r, template, main);     break;
            case 39: mineur(p, r, template, main);       break;
            case 40: TownOutfitStreet.cantonnier(p, r, template, main); break;
            case 41: TownOutfitGare.chefDeGare(p, r, template, main);   break;
            case 42: TownOutfitAero.aviateur(p, r, template, main);     break;
            default: paysan(p, r, template, main);       break;
        }
        // The raw id 36 adds intendant on top of whatever builder ran. It overrides that builder's
        // clothes after the builder's draws have already been taken from r.
        if (wire == 36) {
            intendant(p, r, template);
        }
        // Any non-zero grade in the low three bits makes the person a soldier. soldier resets the
        // civilian layers and takes no draws from r.
        if ((garrison & 7) != 0) {
            soldier(p, seed, garrison, bannerA, bannerB);
        }
        // Everyone except garde, crieur and soldiers gets the colour wobble, so those three keep
        // exact banner or pair colours. overCol is left alone for over 0 and the tabard 5, and
        // hatCol for hats 0, 1, 8, 12 and 18.
        if (m != 6 && m != 7 && !p.soldier) {
            p.top = wobble(r, p.top);
            p.hose = wobble(r, p.hose);
            if (p.over != 0 && p.over != 5) {
                p.overCol = wobble(r, p.overCol);
            }
            if (p.hat != 0 && p.hat != 1 && p.hat != 8 && p.hat != 12 && p.hat != 18) {
                p.hatCol = wobble(r, p.hatCol);
            }
            // sleeveCol -1 means "same as top", and wobbling -1 would turn it into a real colour.
            if (p.sleeveCol >= 0) {
                p.sleeveCol = wobble(r, p.sleeveCol);
            }
        }
        // Elders without a prop, outside trade 3, take prop 12 60% of the time. Failing that,
        // elders of trades 0, 1, 5 and 9 get a second 35% chance, which can also replace a prop
        // they already hold.
        if (p.elder && p.prop == 0 && m != 3 && r.nextFloat() < 0.6F) {
            p.prop = 12;
        } else if (p.elder && (m == 0 || m == 1 || m == 5 || m == 9) && r.nextFloat() < 0.35F) {
            p.prop = 12;
        }
        // A forced hood replaces any hat except helmets 7, 10 and 11, hat 8 and an existing 3. Hat
        // 4 keeps its colour; any other hat's colour becomes the tunic darkened to 80%. Feather,
        // goggles and pencil are cleared along with it.
        if (hood && p.hat != 7 && p.hat != 8 && p.hat != 3 && p.hat != 11 && p.hat != 10) {
            p.hatCol = p.hat == 4 ? p.hatCol : dark(p.top, 0.8F);
            p.hat = 3;
            p.feather = -1;
            p.goggles = -1;
            p.pencil = false;
        }
        // Runs last so the boxes reflect the final hat, including one the hood rule has just set.
        if (p.soldier) {
            p.hatBoxesOwn = soldierHat(p);
        }
        return p;
    }

    /**
     * Returns the first k in [start, start + 64) that shares no factor with n, or else 1, which is
     * coprime to every n and still yields a full permutation. Example: n = 21, start 7 has gcd 7,
     * so 8 is returned.
     */
    private static int coprime(int n, int start) {
        for (int k = start; k < start + 64; k++) {
            if (gcd(k, n) == 1) return k;
        }
        return 1;
    }

    /**
     * Euclid's algorithm; gcd(k, 0) is |k|.
     */
    private static int gcd(int a, int b) {
        while (b != 0) { int t = a % b; a = b; b = t; }
        return Math.abs(a);
    }

    /**
     * Trade 5 always gets style 4 and trade 8 has its own lists; elsewhere gender and age choose
     * the list. pick weights repeated entries, so an elderly woman gets 8 two times in three and 2
     * otherwise.
     */
    private static int hairStyle(Random r, int m, boolean female, boolean elder) {
        if (m == 5) return 4;
        if (m == 8) {
            return female ? pick(r, 1, 10, 7, 12, 6) : pick(r, 5, 0, 6, 12, 11);
        }
        if (female) {
            return elder ? pick(r, 8, 2, 8) : pick(r, 1, 2, 8, 10,9,7,6);
        }
        if (elder) return pick(r, 3, 3, 0, 9, 11);
        return pick(r, 0, 0, 3, 5, 6, 7, 9, 11, 12);
    }

    private static int beardStyle(Random r, boolean elder) {
        float f = r.nextFloat();
        if (elder) {
            // One float splits elders into 35% style 6, 25% style 1, 20% style 4 and 20%
            // clean-shaven.
            return f < 0.35F ? 6 : f < 0.60F ? 1 : f < 0.80F ? 4 : 0;
        }
        // Younger men are clean-shaven 42% of the time. Otherwise a second draw picks a style,
        // with 2 twice as likely as 1, 3, 4 or 5.
        if (f < 0.42F) return 0;
        return pick(r, 1, 2, 3, 4, 5, 2);
    }

    /**
     * Builder for trades with no case: a tunic, rope belt 1 and hose. Variant 0 adds a shirt, half
     * sleeves and a patch; 1 long sleeves, a 7-row skirt and lacing; the default an open vest in
     * main over a pale top.
     */
    private static void paysan(Params p, Random r, int t, int main) {
        p.top = main;
        p.hose = pick(r, BRUN_F, ECRU_F, GRIS, MOUSSE_F);
        p.belt = 1;
        p.beltCol = rgb(150, 130, 90);
        // Prop 1 half the time, 3 or none a quarter of the time each.
        p.prop = pick(r, 1, 1, 3, 0);
        switch (t) {
            case 0:
                p.shirt = pick(r, LIN, ECRU);
                p.sleeve = 4;
                p.sleeveCol = main;
                // Only the patch colour is set, so the patch keeps its default place, column 5,
                // row 9, of the body front.
                p.patchCol = dark(ECRU_F, 0.90F);
                p.hat = pick(r, 5, 0, 3);
                // Hood 3 takes a dyed colour. Hats 5 and 0 take PAILLE, and tete paints nothing
                // for hat 0.
                p.hatCol = p.hat == 3 ? pick(r, BRUN, MOUSSE, GARANCE_F) : PAILLE;
                break;
            case 1:
                p.sleeve = 10;
                p.skirt = 7;
                p.lacing = dark(main, 0.6F);
                p.hat = pick(r, 0, 2, 9);
                p.hatCol = pick(r, ECRU, GARANCE_F, BRUN_C);
                break;
            default:
                p.shirt = pick(r, LIN, ECRU, BLANC);
                p.shirtSleeve = 6;
                p.sleeve = 0;
                p.top = pick(r, LIN, ECRU);
                p.over = 3;
                p.overCol = main;
                p.hat = pick(r, 5, 0, 13);
                p.hatCol = p.hat == 13 ? pick(r, GARANCE_F, BRUN) : PAILLE;
                break;
        }
    }

    /**
     * Always a long tunic (topKind 1) over a shirt with belt 1 at row 7. Variant 0 adds an 8- or
     * 9-row apron with an optional bib; 1 a shoulder cover (over 7); the default a 9-row skirt,
     * lacing and a 7-row apron.
     */
    private static void paysanne(Params p, Random r, int t, int main) {
        p.top = main;
        p.topKind = 1;
        p.shirt = LIN;
        p.hose = ECRU_F;
        p.belt = 1;
        p.beltCol = dark(LIN, 0.8F);
        p.beltRow = 7;
        p.prop = pick(r, 2, 2, 1, 0);
        switch (t) {
            case 0:
                p.sleeve = 5;
                p.over = 1;
                p.overCol = pick(r, LIN, ECRU, BLANC);
                p.overLen = r.nextBoolean() ? 8 : 9;
                p.bib = r.nextBoolean();
                p.lacing = dark(LIN, 0.5F);
                p.hat = pick(r, 1, 2, 1);
                // The colour list depends on the hat just drawn, but both branches cost exactly
                // one pick.
                p.hatCol = p.hat == 2 ? pick(r, GARANCE, GUEDE, OCRE, MOUSSE) : pick(r, BLANC, LIN);
                break;
            case 1:
                p.sleeve = 10;
                p.over = 7;
                p.overCol = pick(r, ECRU, BRUN_C, GRIS, OCRE);
                p.hat = pick(r, 0, 1, 2);
                p.hatCol = p.hat == 2 ? pick(r, GUEDE, GARANCE_F) : BLANC;
                break;
            default:
                p.sleeve = 7;
                p.skirt = 9;
                p.lacing = pick(r, NOIR, BRUN_F);
                p.over = 1;
                p.overCol = pick(r, ECRU, LIN);
                p.overLen = 7;
                p.hat = pick(r, 2, 0);
                p.hatCol = pick(r, GARANCE, OCRE, GUEDE_F, MOUSSE);
                break;
        }
    }

    /**
     * Merchants share a shirt, 4-row boots and belt 3, which adds a gold buckle and a pouch.
     * Variant 0 wears a vest and hat 6; 1 a fur-trimmed long tunic with an optional feather; the
     * default a 7-row cape.
     */
    private static void marchand(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.sleeve = 9;
        p.hose = pick(r, NOIR, BRUN_F, GUEDE_F);
        p.boots = 4;
        p.belt = 3;
        p.prop = pick(r, 3, 3, 9, 0);
        switch (t) {
            case 0:
                p.skirt = 6;
                p.over = 3;
                p.overCol = pick(r, OCRE, BRUN, NOIR);
                p.hat = 6;
                p.hatCol = pick(r, GARANCE_F, GUEDE_F, NOIR, MOUSSE_F);
                break;
            case 1:
                p.topKind = 1;
                p.skirt = 10;
                p.furTrim = pick(r, rgb(220, 210, 190), rgb(120, 96, 70));
                p.hat = pick(r, 5, 6);
                p.hatCol = pick(r, NOIR, BRUN_F, GARANCE_F);
                // The boolean is drawn first and the feather colour only when it is true, so the
                // two outcomes consume different numbers of draws.
                p.feather = r.nextBoolean() ? pick(r, rgb(240, 240, 235), rgb(200, 60, 50)) : -1;
                break;
            default:
                p.skirt = 5;
                p.over = 4;
                p.overCol = pick(r, GUEDE_F, GARANCE_F, BOUTEILLE, NOIR);
                p.capeLen = 7;
                p.hat = pick(r, 6, 0);
                p.hatCol = pick(r, OCRE, NOIR);
                break;
        }
    }

    /**
     * Smiths always get soot, a leather apron (over 2) on both layers, boots and prop 8, and men
     * without a beard get beard 1.
     */
    private static void forgeron(Params p, Random r, int t, int main) {
        p.top = main;
        p.soot = true;
        p.hose = pick(r, BRUN_F, NOIR);
        p.boots = 4;
        p.over = 2;
        p.overCol = pick(r, CUIR, CUIR_F, BRUN);
        p.prop = 8;
        // The coin flip is drawn only when the style is not 3; on heads the style becomes 0.
        if (p.hairStyle != 3 && r.nextBoolean()) p.hairStyle = 0;
        if (p.beard == 0 && !p.female) p.beard = 1;
        switch (t) {
            case 0:
                // topKind 2 drops the skirt, leaving the legs to hose and the apron.
                p.topKind = 2;
                p.sleeve = 3;
                break;
            case 1:
                p.top = pick(r, LIN, ECRU);
                p.shirt = p.top;
                p.shirtSleeve = 5;
                p.sleeve = 5;
                p.topKind = 2;
                p.hat = 13;
                p.hatCol = pick(r, GARANCE_F, BRUN, GRIS);
                break;
            default:
                p.sleeve = 0;
                p.skirt = 3;
                p.hat = pick(r, 9, 0);
                p.hatCol = dark(main, 0.9F);
                p.patchCol = CUIR_F;
                // Moves the leather patch to column 1, row 4 of the body front, away from the
                // default (5, 9).
                p.patchX = 1;
                p.patchY = 4;
                break;
        }
    }

    /**
     * Innkeepers always get cheeks, a smile and belt 2 at row 7, and men without a beard get
     * moustache 4. Every variant wears apron 1: 10 leg rows in variant 0, 9 in variant 1 and 11 in
     * the default, with a bib in variant 0 and the default.
     */
    private static void tavernier(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, BRUN, GRIS);
        p.belt = 2;
        p.beltRow = 7;
        p.cheeks = true;
        p.smile = true;
        p.prop = pick(r, 7, 0, 1);
        if (!p.female && p.beard == 0) p.beard = 4;
        switch (t) {
            case 0:
                p.sleeve = 6;
                p.skirt = 2;
                p.sleeveCol = pick(r, GARANCE_F, BRUN_C, MOUSSE);
                p.over = 1;
                p.overCol = BLANC;
                p.overLen = 10;
                p.bib = true;
                break;
            case 1:
                p.sleeve = 10;
                p.skirt = 4;
                p.over = 1;
                p.overCol = pick(r, BLANC, LIN);
                p.overLen = 9;
                p.top = pick(r, BRUN_C, MOUSSE_F, GARANCE_F);
                p.lacing = LIN;
                break;
            default:
                p.sleeve = 4;
                p.shirtSleeve = 6;
                p.skirt = 3;
                p.over = 1;
                p.overCol = ECRU;
                p.overLen = 11;
                p.bib = true;
                // Women get hat 1 and men hat 2; only the men's colour costs a draw.
                p.hat = p.female ? 1 : 2;
                p.hatCol = p.female ? BLANC : pick(r, GARANCE, GUEDE);
                break;
        }
    }

    /**
     * Monks wear an 11-row robe with 11-row sleeves and hose matching main. The variants differ
     * only in head or shoulders: hood 4, hood 3, or the over 9 strips in the default.
     */
    private static void moine(Params p, Random r, int t, int main) {
        p.top = main;
        p.topKind = 1;
        p.skirt = 11;
        p.sleeve = 11;
        p.hose = main;
        p.belt = 1;
        p.beltCol = rgb(220, 210, 180);
        p.beltRow = 7;
        p.prop = pick(r, 9, 9, 0);
        switch (t) {
            case 0:
                p.hat = 4;
                p.hatCol = dark(main, 0.92F);
                break;
            case 1:
                p.hat = 3;
                p.hatCol = dark(main, 0.9F);
                break;
            default:
                p.over = 9;
                // LIN and ECRU_F robes get NOIR strips; other robes get their own colour darkened
                // to 70%.
                p.overCol = main != LIN && main != ECRU_F ? dark(main, 0.7F) : NOIR;
                break;
        }
    }

    /**
     * Guards get a grey or ecru base with mail sleeves, and the tabard (over 5) in the caller's
     * banner colours, with its pattern taken from the palette index. Hose are the first banner
     * colour darkened to 75%.
     */
    private static void garde(Params p, Random r, int t, int pattern, int a, int b) {
        p.top = pick(r, ECRU_F, GRIS);
        p.skirt = 5;
        p.sleeve = 9;
        p.mailSleeves = true;
        p.over = 5;
        p.tabardPat = pattern;
        p.bannerA = a;
        p.bannerB = b;
        p.hose = dark(a, 0.75F);
        p.boots = 5;
        p.belt = 2;
        p.prop = 6;
        // The long beard 6 becomes 1, as in soldier.
        if (p.beard == 6) p.beard = 1;
        // Women's hair becomes style 2, 7 or 8, chosen by face % 3 without a draw.
        if (p.female) p.hairStyle = HELMET_HAIR[p.face % HELMET_HAIR.length];
        switch (t) {
            case 0:
                p.hat = 7;
                break;
            case 1:
                // Variant 1 swaps the mail sleeves for the bucket helm 11 and a pale top in
                // diagonal pattern 1.
                p.hat = 11;
                p.topPat = 1;
                p.top = pick(r, ECRU, LIN);
                p.mailSleeves = false;
                break;
            default:
                p.hat = 10;
                break;
        }
    }

    /**
     * The pair index 0..5 selects a colour pair from CRIER: a goes to the tunic and hose, b to the
     * hat and accents. Variant 0 splits the outfit with b; 1 adds two-column bands whose second
     * colour is b and wears hat 5; the default adds a diagonal edge (over 10) in b, b hose and
     * another feather colour.
     */
    private static void crieur(Params p, Random r, int t, int pair) {
        int a = CRIER[pair][0];
        int b = CRIER[pair][1];
        p.top = a;
        p.shirt = LIN;
        p.skirt = 5;
        p.sleeve = 9;
        p.hose = a;
        p.hoseStripes = true;
        p.belt = 2;
        p.smile = true;
        p.prop = 10;
        p.hat = 6;
        p.hatCol = b;
        p.feather = rgb(240, 240, 235);
        switch (t) {
            case 0:
                p.midparti = b;
                break;
            case 1:
                p.topPat = 2;
                p.sleeveCol = b;
                p.hat = 5;
                p.hatCol = b;
                break;
            default:
                p.over = 10;
                p.overCol = b;
                p.hose = b;
                p.hat = 6;
                p.feather = rgb(200, 60, 50);
                break;
        }
    }

    /**
     * Children's hose take the skin colour, and a coin flip gives them skin-coloured shoes too. No
     * elder or beard roll reaches this builder.
     */
    private static void enfant(Params p, Random r, int t, int main) {
        p.top = main;
        p.hose = p.skin;
        p.shoes = r.nextBoolean() ? CUIR_F : p.skin;
        p.belt = 1;
        p.beltCol = rgb(150, 130, 90);
        p.cheeks = true;
        // Both draws always happen: |= evaluates its right side even when freckles is already
        // true.
        p.smile = r.nextFloat() < 0.7F;
        p.freckles |= r.nextFloat() < 0.3F;
        switch (t) {
            case 0:
                p.skirt = 5;
                p.sleeve = 5;
                break;
            case 1:
                p.topKind = 1;
                // Girls get a 9-row skirt, boys a 6-row one.
                p.skirt = p.female ? 9 : 6;
                p.sleeve = 8;
                p.shirt = LIN;
                break;
            default:
                p.skirt = 4;
                p.sleeve = 9;
                p.hat = pick(r, 4, 9, 2);
                p.hatCol = pick(r, GARANCE_F, BRUN_C, GUEDE_F, OCRE);
                p.hose = pick(r, BRUN_F, ECRU_F);
                break;
        }
    }

    /**
     * Nobles wear a 12-row robe with no neckline, NOIR hose and shoes, and belt 4, whose gold sash
     * later covers beltCol.
     */
    private static void noble(Params p, Random r, int t, int main) {
        p.top = main;
        p.topKind = 1;
        p.skirt = 12;
        p.sleeve = 11;
        p.hose = NOIR;
        p.shoes = NOIR;
        p.belt = 4;
        p.beltRow = 7;
        p.cheeks = true;
        p.neck = false;
        // Styles 10, 7, 9 and 6 become 2; variant 1 then forces style 8 regardless.
        if (p.hairStyle == 10 || p.hairStyle == 7 || p.hairStyle == 9 || p.hairStyle == 6) {
            p.hairStyle = 2;
        }
        switch (t) {
            case 0:
                p.hat = 8;
                p.hatCol = BLANC;
                // The hanging sleeves are 10% lighter than the robe.
                p.hangingSleeves = light(main, 0.10F);
                break;
            case 1:
                p.furTrim = rgb(232, 226, 214);
                p.hat = 12;
                p.hairStyle = 8;
                break;
            default:
                p.over = 4;
                p.overCol = pick(r, NUIT, BOUTEILLE, GARANCE_F, POURPRE);
                p.capeLen = 11;
                p.hat = pick(r, 1, 12);
                p.hatCol = BLANC;
                break;
        }
    }

    /** Hunters, dressed in greens. */
    private static void chasseur(Params p, Random r, int t, int main) {
        // green is drawn before anything else. Variant 0 reuses it for the shirt, sleeves and hood
        // with liripipe, and the default for the cape and a darker hood.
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
                p.sleeveCol = green;
                p.shirt = green;
                p.hat = 3;
                p.hatCol = green;
                p.liripipe = true;
                // over 6 paints in fixed leather colours and ignores overCol.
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
                p.hatCol = dark(green, 0.9f);
                break;
        }
    }

    /** Millers, dusted with flour. */
    private static void meunier(Params p, Random r, int t, int main) {
        // Millers get flour flecks in compose, a BLANC shirt and prop 3. Variant 0 adds a BLANC
        // apron and hat 9; 1 longer sleeves and a 7-row skirt; the default a 10-row ECRU apron
        // with bib, and hat 5 in PAILLE.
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
        // Variant 0 is a robe with a bibbed apron, stain kind 0 and hat 14. Variant 1 wears hat 13
        // with goggles and belt 5 vials. The default is a long gloved overgarment (over 8) with
        // hood 4 matching it.
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, NOIR, BRUN_F, GRIS);
        p.boots = 3;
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
                // The hood colour follows overCol, which must be picked first.
                p.hatCol = dark(p.overCol, 0.9f);
                p.gloves = pick(r, CUIR_F, NOIR);
                p.belt = 2;
                break;
        }
    }

    /** Herbalists. */
    private static void herboriste(Params p, Random r, int t, int main) {
        // Herbalists always carry prop 57 and belt 1 at row 7. Variant 1 takes hat 18, the wreath,
        // whose painting ignores hatCol. The default wears a satchel (over 13) in a fixed tan
        // colour.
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
                // In the default variant only women get the long tunic.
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
        // The spectacles flip is drawn only for elders, but the default variant forces spectacles
        // on for everyone.
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, NOIR, BRUN_F);
        p.shoes = NOIR;
        p.belt = 1;
        p.beltCol = dark(main, 0.7f);
        p.beltRow = 7;
        p.prop = pick(r, 9, 9, 0);
        p.spectacles = p.elder && r.nextBoolean();
        switch (t) {
            case 0:
                p.topKind = 1;
                p.skirt = 12;
                p.sleeve = 11;
                p.collar = BLANC;
                p.neck = false;
                p.hat = 17;
                // A NOIR robe gets a darkened NUIT hat, any other robe a NOIR one.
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
        // Mages always get a 12-row robe with sleeves to match, hose darker than the robe, an OR
        // belt and prop 16. Variant 0 uses star pattern 3 with hat 14, which tete stars as well.
        // Variant 1 adds a 10-row cape, circlet 12 and belt 4. The default is the aged variant.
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
                // 60% of the way to GRIS; the wobble in params varies it further.
                p.top = mix(main, GRIS, 0.6f);
                if (!p.female) p.beard = 6;
                // Redraws the hair from GREYS even for non-elders, at the cost of one int; elder
                // stays as rolled.
                p.hair = GREYS[r.nextInt(GREYS.length)];
                p.wrinkles = true;
                p.hat = 3;
                p.hatCol = dark(p.top, 0.85f);
                break;
        }
    }

    /** Weavers. */
    private static void tisserande(Params p, Random r, int t, int main) {
        // Weavers wear a long tunic over a shirt and carry prop 60 two times in three. Variant 1
        // adds a striped shoulder cover (over 7) and gives women style 8; the default adds lacing
        // and 5-row sleeves.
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
                if (p.female) p.hairStyle = 8;
                break;
            default:
                p.sleeve = 5;
                p.shirtSleeve = 5;
                p.lacing = pick(r, BRUN_F, GARANCE_F);
                p.hat = 13;
                p.hatCol = pick(r, GARANCE, GUEDE, OCRE);
                break;
        }
    }

    /** Map-makers. */
    private static void cartographe(Params p, Random r, int t, int main) {
        // prop 21 two times in three, otherwise 19. Variant 0 wears a leather vest and a feathered
        // hat 5; 1 a long overgarment with belt 3 and hat 9; the default a scarf, belt 7 and no
        // hat.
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
        // Every archer carries prop 11 and 6-row boots. Variants 0 and 1 wear the strap of over 6;
        // the default a 3-row cape with hat 13.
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
                // Pattern 1 on a top 25% lighter than main.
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
        // prop 26 one time in three. Variant 0 wears a BLANC bibbed apron with stain kind 1; 1 a
        // leather apron; the default a vest, with moustache 4 for men.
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
        // Bakers get flour flecks, prop 59 and belt 1. The default variant dresses women in a long
        // tunic with hat 1 and men in 5-row sleeves with hat 16, both with a bibbed apron.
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
        // Masons always get pale dust flecks. Variant 0 wears a leather apron; 1 an open vest in
        // main over a pale top; the default a skirtless top with 7-row boots in ECRU_F.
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
                p.top = pick(r, LIN, ECRU);
                // sleeve 0 with shirtSleeve 7 shows the shirt down 7 arm rows and skin below them.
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
        // No hand item. The default variant uses two patches: patchCol at the default (5, 9) and
        // patch2 on the chest and the left leg.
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
        // prop 8, 34 or none. Men without a beard get beard 2 on a coin flip that is drawn only
        // for them. Variant 0 is full mail with a leather apron and helm 10.
        p.top = main;
        p.soot = true;
        p.hose = pick(r, BRUN_F, NOIR);
        p.boots = 5;
        p.belt = 2;
        p.prop = pick(r, 8, 34, 0);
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
        // Every beekeeper wears hat 15 and carries prop 36. In the default variant veilUp makes
        // tete paint a pale band instead of the net, and makes hatBoxes return a plain brim.
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, ECRU_F, BRUN_C);
        p.boots = 4;
        p.belt = 1;
        p.beltCol = ECRU_F;
        p.prop = 36;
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
        // prop 38 except in the women's default variant, which switches to prop 2 and hat 2 and
        // leaves through the inner break before hood 4 is set.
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
                    break;
                }
                p.hat = 4;
                p.hatCol = dark(main, 0.85f);
                break;
        }
    }

    /** Fishers. */
    private static void pecheur(Params p, Random r, int t, int main) {
        // prop 39 two times in three, otherwise 1. Variant 0 wears the quilted over 12 in
        // yellow-brown tones; 1 bands with pale sleeves and 8-row boots; the default a vest over a
        // pale top.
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
                p.top = pick(r, LIN, ECRU);
                p.sleeve = 7;
                p.over = 3;
                p.overCol = main;
                p.hat = 5;
                p.hatCol = PAILLE;
                break;
        }
    }

    /*
     * Palette commune et recettes des habits des passants de la ville (metiers, soldats, intendant)
     * et rebords des chapeaux.
     */
        // Rebords et pieces de chapeau : boites { x1, x2, y1, y2, z1, z2 }.
        private static final float[] BRIM_HAT = {-6.5f, 6.5f, 4.7f, 5.5f, -6.5f, 6.5f};
        /**
         * Boxes as {x1, x2, y1, y2, z1, z2} with no colour. Apart from TIP_POINTU, each equals the
         * first box of the matching hatBoxes table.
         */
        private static final float[] BRIM_HELMET = {-6.0f, 6.0f, 4.9f, 5.7f, -6.0f, 6.0f};
        /**
         * One box spanning heights 8.2 to 13.8, where HAT_POINTU steps the cone up to 16 in five
         * boxes.
         */
        private static final float[] TIP_POINTU = {-2.6f, 2.6f, 8.2f, 13.8f, -2.6f, 2.6f};
        private static final float[] PUFF_TOQUE = {-4.7f, 4.7f, 8.2f, 11.8f, -4.7f, 4.7f};
        private static final float[] BOARD_CARRE = {-5.4f, 5.4f, 8.55f, 9.25f, -5.4f, 5.4f};
        private static final float[] VISOR_CAP = {-4.4f, 4.4f, 5.3f, 5.9f, 4.0f, 7.4f};

            // --- l'ingenieur, le voyageur, le menestrel ; t choisit la variante de tenue
    private static void ingenieur(Params p, Random r, int t, int main) {
        // Engineers carry prop 42. The lens colour below is drawn in every variant, but only
        // variants 0 and 1 use it for goggles.
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, BRUN_F, NOIR, GRIS);
        p.boots = 5;
        p.belt = 2;
        p.prop = 42;
        // couleur des verres des lunettes
        int lens = pick(r, rgb(0x96, 0xC8, 0xBE), rgb(0xCE, 0xAA, 0x5A), rgb(0x78, 0x96, 0xC8));
        switch (t) {
        case 0 -> {
            p.top = pick(r, LIN, ECRU);
            p.sleeve = 10;
            p.skirt = 4;
            p.over = 3;
            p.overCol = main;
            // Hat 5 moves the goggles to row 2 and drops their strap in tete.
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
            // Belt 6 hangs keys below the band.
            p.belt = 6;
        }
        }
    }

    /**
     * Travellers carry prop 43 and wear 6-row boots. Variant 0's hat 5 gets the wide HAT_TRAVEL
     * boxes because hatBoxes checks trade 28. Variant 1 switches to prop 46 and adds a cape and a
     * hood coloured from the cape.
     */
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
        // A contrast colour: OCRE maps to GUEDE, GUEDE to GARANCE, anything else to OCRE.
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
            // Women get an 11-row robe and men a tunic with an 8-row skirt; both wear wreath 18.
            p.skirt = p.female ? 11 : 8;
            p.hose = pick(r, BRUN_F, ECRU_F);
            p.hat = 18;
        }
        }
    }

    // --- Les artisans : deux ou trois habillages par metier, choisis par t.
    private static void menuisier(Params p, Random r, int t, int main) {
        // Carpenters pick prop 49, 55 or none. Variant 0 wears a leather apron (CUIR_F on a BRUN
        // tunic, otherwise CUIR), a pencil on the head and dust flecks.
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

    /**
     * Every variant gets clay hands. Variant 0's stain kind 2 falls to the brown branch of stains,
     * and with the bib those stains land on chest rows 3..10 or on leg rows 0..7.
     */
    private static void potier(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, BRUN_F, ECRU_F);
        p.belt = 1;
        p.beltCol = ECRU_F;
        p.clayHands = true; // les mains d'argile dans toutes les variantes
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

        /**
         * Everyone carries prop 53. Variant 0 wears a pattern-1 top with a diagonal edge (over
         * 10); 1 full mail under an 8-row cape; the default a dark top with gloves and a CUIR
         * belt.
         */
        private static void maitreArmes(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.sleeve = 10;
        p.skirt = 5;
        p.hose = pick(r, NOIR, BRUN_F, GRIS);
        p.boots = 6;
        p.belt = 2;
        p.prop = 53;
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

    /**
     * prop 54 two times in three, otherwise 1. Every variant wears 7-row boots in CUIR_F.
     */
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

    /**
     * Builders always get pale dust flecks and prop 55 or 8. The default variant gives striped
     * hose on a coin flip.
     */
    private static void batisseur(Params p, Random r, int t, int main) {
        p.top = main;
        p.shirt = LIN;
        p.hose = pick(r, GRIS, BRUN_F, ECRU_F);
        p.boots = 4;
        p.belt = 1;
        p.beltCol = rgb(0x96, 0x82, 0x5A);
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

    /**
     * Woodcutters start with check pattern 4, and men without a beard get a 60% chance of beard 1,
     * 2 or 6. The default variant clears the check and wears a fleece (over 11) with dust flecks.
     */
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

    /**
     * Miners get grey dust and soot 60% of the time; that float is always drawn. Men without a
     * beard get a coin flip for beard 1, 4 or 2, and variant 1 hangs keys from belt 6.
     */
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
            p.prop = 140;
        }
        }
    }

    /**
     * The prop pick is drawn in every variant, but the default then overwrites it with 58.
     */
    private static void fleuriste(Params p, Random r, int t, int main) {
        p.top = main;
        p.topKind = 1; // une robe
        p.shirt = LIN;
        p.hose = ECRU_F;
        p.belt = 1;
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
            p.prop = 58;
        }
        }
    }

    // Le metal par famille d'armure (indice = torse).
    private static final int[] METAL = {FER, rgb(0x80, 0x58, 0x36), FER,
            rgb(0xAA, 0xAC, 0xB2), rgb(0xD4, 0xAA, 0x40), rgb(0x70, 0xBE, 0xC2), rgb(0x4A, 0x44, 0x4A)};
    /**
     * METAL, METAL_F and METAL_L hold the base, dark and light armour shades, indexed by torso
     * 0..6. soldier clamps torso to 6, so a 3-bit value of 7 still lands in range.
     */
    private static final int[] METAL_F = {FER_F, rgb(0x58, 0x3C, 0x26), FER_F,
            rgb(0x6E, 0x70, 0x78), rgb(0x96, 0x70, 0x22), rgb(0x3C, 0x80, 0x8A), rgb(0x2C, 0x28, 0x2E)};
    private static final int[] METAL_L = {rgb(0xC4, 0xC6, 0xCA), rgb(0xA2, 0x78, 0x4E), rgb(0xC4, 0xC6, 0xCA),
            rgb(0xDE, 0xE0, 0xE4), rgb(0xFA, 0xE2, 0x80), rgb(0xB8, 0xEE, 0xEA), rgb(0x7A, 0x68, 0x80)};
    /**
     * Colour of the grade 3 chevron.
     */
    private static final int SILVER = rgb(0xD6, 0xD8, 0xDE);
    /**
     * Grade 2 has no name and gets only the belt and buckle in insignes. Grade 0 never reaches
     * soldier because params calls it only for a non-zero grade.
     */
    private static final int G_RECRUIT = 1, G_VETERAN = 3, G_SERGEANT = 4, G_CAPTAIN = 5,
            G_SERGEANT_CAPE = 6, G_CAPTAIN_CAPE = 7;
    /**
     * Only TORSO_LEATHER is used by name, to colour the tunic; armure switches on the raw torso
     * value.
     */
    static final int TORSO_GAMBESON = 0, TORSO_LEATHER = 1, TORSO_MAIL = 2, TORSO_PLATE = 3;

    /**
     * True for both captain grades, with and without the cape; sergeant below works the same way
     * for grades 4 and 6.
     */
    static boolean captain(int grade) {
        return grade == G_CAPTAIN || grade == G_CAPTAIN_CAPE;
    }

    static boolean sergeant(int grade) {
        return grade == G_SERGEANT || grade == G_SERGEANT_CAPE;
    }

    // Tenue de soldat decodee des bits : grade (bits 0-2), torse (3-5), casque (6-7), motif (8-9).
    // Les couches civiles sont remises a zero.
    private static void soldier(Params p, int seed, int bits, int tint, int accent) {
        // Decodes the garrison bits and then overwrites the civilian outfit. Example bits 605:
        // grade 605 & 7 = 5 (captain), torso (605 >>> 3) & 7 = 3, helm (605 >>> 6) & 3 = 1,
        // pattern (605 >>> 8) & 3 = 2. The result is a chevron tabard, helmet 7, prop 53 and plate
        // shades from METAL[3].
        int grade = bits & 7;
        int torso = Math.min(6, (bits >>> 3) & 7);
        int helm = (bits >>> 6) & 3;
        int pat = (bits >>> 8) & 3;
        // Trade 18 keeps prop 11 as a soldier; captains take 53 and everyone else 6.
        boolean archer = p.metier == 18;
        p.soldier = true;
        p.grade = grade;
        p.torso = torso;
        p.helm = helm;
        p.soldierPat = pat;
        p.cape = grade == G_SERGEANT_CAPE ? 1 : grade == G_CAPTAIN_CAPE ? 2 : 0;
        p.metal = METAL[torso];
        p.metalF = METAL_F[torso];
        p.metalL = METAL_L[torso];
        p.bannerA = tint;
        p.bannerB = accent;
        // --- le corps : les couches civiles sont effacees
        p.topKind = 0;
        // A leather torso colours the tunic itself and drops the pattern. Other torsos get a
        // pattern-1 tunic in ECRU or LIN, chosen by the lowest bit of the seed rather than by a
        // draw.
        p.topPat = torso == TORSO_LEATHER ? 0 : 1;
        p.top = torso == TORSO_LEATHER ? METAL[TORSO_LEATHER] : ((seed & 1) == 0 ? ECRU : LIN);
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
        // Recruits wear no tabard; every other grade wears one in tint with the decoded pattern.
        p.over = grade == G_RECRUIT ? 0 : 5;
        p.overCol = tint;
        p.tabardPat = pat;
        p.band = -1;
        p.feather = -1;
        p.prop = archer ? 11 : captain(grade) ? 53 : 6;
        if (p.beard == 6) p.beard = 1;
        // --- le casque
        switch (helm) {
            case 1 -> p.hat = 7;
            case 2 -> p.hat = 11;
            case 3 -> p.hat = 10;
            // Helm 0 gives recruits hat 9 and leaves higher grades bare-headed.
            default -> p.hat = grade == G_RECRUIT ? 9 : 0;
        }
        // Only hat 9 takes the banner tint; helmets 7, 10 and 11 paint with p.metal in tete
        // regardless.
        p.hatCol = (p.hat == 9) ? tint : p.metal;
        // Women under any hat get style 2, 7 or 8 by face % 3, as in garde.
        if (p.female && p.hat != 0) p.hairStyle = HELMET_HAIR[p.face % HELMET_HAIR.length];
    }

    /** Boites supplementaires du casque {x1,x2,y1,y2,z1,z2,couleur} : le bord du casque 7 et la
     *  plume d'un capitaine sous les casques 7 et 11 ; null sinon. */
    private static float[][] soldierHat(Params p) {
        // Captains under helmet 7 or 11 get a plume: a socket in the dark metal shade, then a
        // feather and a tip in bannerB. The colours ride as floats, which hold every 24-bit colour
        // exactly.
        boolean plume = captain(p.grade) && (p.hat == 7 || p.hat == 11);
        float pc = p.bannerB, mf = p.metalF;
        float[] rim = {-6.0f, 6.0f, 4.9f, 5.7f, -6.0f, 6.0f, p.metal};
        float[] socket = {-0.45f, 0.45f, 8.6f, 10.2f, -0.70f, 0.20f, mf};
        float[] feather = {-0.70f, 0.70f, 10.2f, 13.2f, -1.70f, 0.00f, pc};
        float[] tip = {-0.60f, 0.60f, 12.4f, 13.6f, -3.80f, -1.40f, pc};
        // Helmet 7 always has its rim; helmet 11 has boxes only with the plume. Every other case
        // returns null, so hatBoxes goes on to its soldier check and returns NO_HAT.
        if (p.hat == 7) return plume ? new float[][]{rim, socket, feather, tip} : new float[][]{rim};
        return plume ? new float[][]{socket, feather, tip} : null;
    }

    // --- L'intendant : pourpoint sombre sous un tablier clair.
    private static void intendant(Params p, Random r, int t) {
        // Replaces the builder's clothes with a doublet, a bibbed pale apron, boots and belt 3,
        // and clears stains, patches, lacing and the split colour. Only the headwear, the pencil
        // and a scarf vary by template.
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
        // Hats 5 and 15 share one brim whatever the trade or veil state, unlike hatBoxes. The
        // arrays returned are shared constants.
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

    // ── hat geometry: boxes in head-local pixels ─────────────────────────────
    // (x0, x1, y0, y1, z0, z1, colour or -1)

    static float[][] hatBoxes(Params p) {
        // Checks run in order: a null Params, then a soldier's own boxes, then the soldier flag. A
        // soldier without a plume or helmet 7 therefore gets no boxes whatever hat it wears. Every
        // array returned is a shared static, so callers must not modify it.
        if (p == null) return NO_HAT;
        if (p.hatBoxesOwn != null) return p.hatBoxesOwn;
        if (p.soldier) return NO_HAT;
        switch (p.hat) {
            // Trades 28, 17 and 25 get the wider travel brim with a crown box; everyone else gets
            // the plain brim.
            case 5:  return p.metier == 28 || p.metier == 17 || p.metier == 25
                            ? HAT_TRAVEL : HAT_BRIM;
            case 14: return p.metier == 15 ? HAT_WIZARD : HAT_POINTU;
            case 15: return p.veilUp ? HAT_BRIM : HAT_VEIL;
            case 7:  return HAT_HELMET;
            case 16: return HAT_TOQUE;
            case 17: return HAT_CARRE;
            case 19: return HAT_VISOR;
            default: return NO_HAT;
        }
    }

    /**
     * An empty array rather than null, so callers can loop over the result without a null check.
     */
    private static final float[][] NO_HAT = new float[0][];
    private static final float[][] HAT_BRIM = new float[][] {{-6.5f,6.5f,4.7f,5.5f,-6.5f,6.5f,-1}};
    private static final float[][] HAT_TRAVEL = new float[][] {
            {-7.5f,7.5f,4.7f,5.4f,-7.5f,7.5f,-1}, {-4.7f,4.7f,8.2f,9.6f,-4.7f,4.7f,-1}};
    private static final float[][] HAT_HELMET = new float[][] {{-6f,6f,4.9f,5.7f,-6f,6f,0x96989E}};
    private static final float[][] HAT_POINTU = new float[][] {
            {-3.6f,3.6f,8.2f,10f,-3.6f,3.6f,-1},  {-2.8f,2.8f,10f,11.8f,-3.2f,2.6f,-1},
            {-2f,2f,11.8f,13.4f,-2.8f,1.4f,-1},   {-1.3f,1.3f,13.4f,14.8f,-2.6f,.2f,-1},
            {-.7f,.7f,14.8f,16f,-2.6f,-1f,-1}};

    /**
     * Reuses the five cone boxes of HAT_POINTU by reference and adds a wider brim between heights
     * 7.4 and 8.
     */
    private static final float[][] HAT_WIZARD = new float[][] {
            HAT_POINTU[0], HAT_POINTU[1], HAT_POINTU[2], HAT_POINTU[3], HAT_POINTU[4],
            {-7f,7f,7.4f,8f,-7f,7f,-1}                        // brim
    };
    /**
     * A brim plus three thin panels hanging from height 0.3 to 4.7 on three sides, leaving the
     * fourth side open.
     */
    private static final float[][] HAT_VEIL = new float[][] {
            {-6.5f,6.5f,4.7f,5.5f,-6.5f,6.5f,-1},
            {-6.3f,6.3f,0.3f,4.7f,-6.4f,-6.2f,0x5A5A54},
            {6.2f,6.4f,0.3f,4.7f,-6.2f,4.0f,0x5A5A54},
            {-6.4f,-6.2f,0.3f,4.7f,-6.2f,4.0f,0x5A5A54}
    };
    private static final float[][] HAT_TOQUE = new float[][] {
            {-4.7f,4.7f,8.2f,11.8f,-4.7f,4.7f,-1}, {-5.1f,5.1f,10.2f,11.4f,-5.1f,5.1f,-1}
    };
    private static final float[][] HAT_CARRE = new float[][] {
            {-5.4f,5.4f,8.55f,9.25f,-5.4f,5.4f,-1},
            {-.6f,.6f,9.25f,9.75f,-.6f,.6f,0xD8B040},
            {4.6f,5f,6f,8.55f,4.6f,5f,0xD8B040}
    };
    private static final float[][] HAT_VISOR = new float[][] {
            {-4.4f,4.4f,5.3f,5.9f,4f,7.4f,-1}
    };

    /**
     * Face indices, also used as bare literals throughout: s.at(0, 1, ...) is the head's front and
     * cap(..., 4, ...) a top face.
     */
    private static final int RIGHT = 0, FRONT = 1, LEFT = 2, BACK = 3, TOP = 4, BOTTOM = 5;
    /**
     * The four vertical faces in ring order; painters pass this list to cover a band all round a
     * part.
     */
    private static final int[] SIDES = {RIGHT, FRONT, LEFT, BACK};

    // ── composition ───────────────────────────────────────────────────────────

    static int[] compose(Params p, int seed) {
        // Each call builds a new Skin from seed. The painters run in this fixed order because
        // later calls overwrite earlier pixels on the same layer and every jittered put advances
        // one shared Random.
        Skin s = new Skin(seed, p.slim);
        peau(s, p);
        cheveux(s, p);
        bas(s, p);
        haut(s, p);
        armure(s, p);
        dessus(s, p);
        insignes(s, p);
        tete(s, p);
        ceinture(s, p);
        // livery and team exclude each other: team suppresses livery and paints its own colours.
        if (p.livery && p.guestRole != 2 && p.guestRole != 3 && !p.team) livery(s, p);
        if (p.team) team(s, p);
        // flour: seeded pale flecks over the opaque pixels below the head
        if (p.flour) {
            Random rr = new Random(seed + 99L);
            // 90 tries at random pixels in rows 16..63. Transparent pixels are skipped, so fewer
            // than 90 flecks may land, and none fall on the head rows 0..15.
            for (int i = 0; i < 90; i++) {
                int x = rr.nextInt(64);
                int y = 16 + rr.nextInt(48);
                int c = s.px[y * 64 + x];
                if (c >>> 24 == 0) continue;
                int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                // Each channel moves 55% of the way to 245, so 100 becomes 100 + (int)(145 * 0.55)
                // = 179. The result never exceeds 245, so no clamp is needed, and the masked alpha
                // is kept.
                r += (int) ((245 - r) * 0.55f);
                g += (int) ((245 - g) * 0.55f);
                b += (int) ((245 - b) * 0.55f);
                s.px[y * 64 + x] = c & 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        // dust: seeded flecks of the dust colour over the opaque pixels below the head
        if (p.dust >= 0) {
            // A Random separate from the flour one, so dust flecks land independently of flour
            // flecks.
            Random rr = new Random(seed + 77L);
            int dr = p.dust >> 16 & 0xFF, dg = p.dust >> 8 & 0xFF, db = p.dust & 0xFF;
            for (int i = 0; i < 60; i++) {
                int x = rr.nextInt(64);
                int y = 16 + rr.nextInt(48);
                int c = s.px[y * 64 + x];
                if (c >>> 24 == 0) continue;
                int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                // Each channel moves 45% of the way to the dust channel: red 100 towards 206
                // becomes 100 + (int)(106 * 0.45) = 147.
                r += (int) ((dr - r) * 0.45f);
                g += (int) ((dg - g) * 0.45f);
                b += (int) ((db - b) * 0.45f);
                s.px[y * 64 + x] = c & 0xFF000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
            }
        }
        return s.px;
    }

    /**
     * Part indices, also used as bare literals: 0 head, 1 body, 2 and 3 arms, 4 and 5 legs.
     */
    private static final int HEAD = 0, BODY = 1, RARM = 2, LARM = 3, RLEG = 4, LLEG = 5;
    // per part: base u,v · overlay u,v · width, height, depth
    private static final int[][] PARTS = {{0, 0, 32, 0, 8, 8, 8}, {16, 16, 16, 32, 8, 12, 4},
            {40, 16, 40, 32, 4, 12, 4}, {32, 48, 48, 48, 4, 12, 4}, {0, 16, 0, 32, 4, 12, 4}, {16, 48, 0, 48, 4, 12, 4}};

    /**
     * Paint target for one compose call: every painter writes through it and shares its pixel
     * buffer, its face scratch rectangle and its jitter Random.
     */
    private static final class Skin {
        /**
         * Row-major, index y * 64 + x. It starts as all zeros, so any pixel no painter touches
         * stays fully transparent.
         */
        final int[] px = new int[64 * 64];
        final Random rnd;
        final boolean slim;
        /**
         * face() returns this same array each time, so callers must read it before calling face
         * again.
         */
        final int[] rect = new int[4];          // scratch for face()

        Skin(int seed, boolean slim) {
            // Seeded from the person's seed, so the same seed repeats the same jitter.
            this.rnd = new Random(seed * 7919L + 13L);
            this.slim = slim;
        }

        // [x0,y0,x1,y1) of a box face; layer 0 = base, otherwise the overlay.
        // Slim arms are 3 px wide.
        int[] face(int part, int layer, int f) {
            // Locates one face of a part's box in the atlas from the part's u and v and its width,
            // height and depth. Example: body front, base layer: u 16, v 16, w 8, h 12, d 4 give
            // [20, 20, 28, 32).
            int[] P = PARTS[part];
            int u = layer == 0 ? P[0] : P[2];
            int v = layer == 0 ? P[1] : P[3];
            // Slim arms keep depth 4 but are 3 wide, which moves the left, back and bottom faces
            // one column in.
            int w = slim && (part == 2 || part == 3) ? 3 : P[4], h = P[5], d = P[6];
            switch (f) {
                case FRONT:  set(u + d, v + d, u + d + w, v + d + h); break;
                case RIGHT:  set(u, v + d, u + d, v + d + h); break;
                case LEFT:   set(u + d + w, v + d, u + 2 * d + w, v + d + h); break;
                // default sits before TOP and BOTTOM but catches only BACK; each case breaks, so
                // the order of the labels does not matter.
                default:     set(u + 2 * d + w, v + d, u + 2 * d + 2 * w, v + d + h); break;
                case TOP:    set(u + d, v, u + d + w, v + d); break;
                case BOTTOM: set(u + d + w, v, u + d + 2 * w, v + d); break;
            }
            return rect;
        }

        private void set(int a, int b, int c, int d) {
            rect[0] = a;
            rect[1] = b;
            rect[2] = c;
            rect[3] = d;
        }

        /**
         * Drops pixels outside the 64x64 atlas and always writes full alpha. Jitter adds one
         * offset in [-jitter, jitter] to all three channels alike, so the hue is kept, and each
         * jittered call consumes one draw from rnd.
         */
        void put(int x, int y, int c, int jitter) {
            if (x < 0 || y < 0 || x >= 64 || y >= 64) return;
            int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
            if (jitter > 0) {
                int j = rnd.nextInt(2 * jitter + 1) - jitter;
                r = clamp(r + j);
                g = clamp(g + j);
                b = clamp(b + j);
            }
            px[y * 64 + x] = 0xFF000000 | r << 16 | g << 8 | b;
        }

        // fill face rows [r0, r1) (negative r1 = to the bottom edge) of every
        // face in `faces`; `cols` filters columns, `pat` colours them (negative = skip)
        void fill(int part, int c, int r0, int r1, int[] faces, Cols cols,
                  int layer, int jitter, Pat pat) {
            // Rows are clipped to the face height, so r1 past the bottom or r0 below 0 is
            // harmless, and an empty range paints nothing. Example: a hem at row -1 clips to [0,
            // 0) and draws no pixel.
            for (int f : faces) {
                int[] a = face(part, layer, f);
                int x0 = a[0];
                int y0 = a[1];
                int x1 = a[2];
                int y1 = a[3];
                int h = y1 - y0;
                int from = Math.max(0, r0), to = Math.min(h, r1 < 0 ? h : r1);
                for (int ry = from; ry < to; ry++)
                    for (int cx = 0; cx < x1 - x0; cx++) {
                        if (cols != null && !cols.ok(f, cx)) continue;
                        // The pattern receives face, column, row and base colour, in that order.
                        int cc = pat != null ? pat.at(f, cx, ry, c) : c;
                        if (cc >= 0) put(x0 + cx, y0 + ry, cc, jitter);
                    }
            }
        }

        /**
         * Plain form with no column filter and no pattern.
         */
        void fill(int part, int c, int r0, int r1, int[] faces, int layer, int jitter) {
            fill(part, c, r0, r1, faces, null, layer, jitter, null);
        }

        // fill one whole face, optionally through a pattern (negative = skip)
        void cap(int part, int which, int c, int layer, int jitter, Pat pat) {
            // Unlike fill, cap has no row range. It passes the pattern coordinates relative to the
            // face's top-left corner.
            int[] a = face(part, layer, which);
            int x0 = a[0];
            int y0 = a[1];
            int x1 = a[2];
            int y1 = a[3];
            for (int y = y0; y < y1; y++)
                for (int x = x0; x < x1; x++) {
                    int cc = pat != null ? pat.at(which, x - x0, y - y0, c) : c;
                    if (cc >= 0) put(x, y, cc, jitter);
                }
        }

        void cap(int part, int which, int c, int layer, int jitter) {
            cap(part, which, c, layer, jitter, null);
        }

        // a single pixel on a face, clipped to that face
        void at(int part, int f, int col, int row, int c, int layer, int jitter) {
            int[] a = face(part, layer, f);
            // Clips to the face, so a caller can aim past an edge (livery's band reaches column 8)
            // without bleeding into a neighbouring face of the atlas.
            if (col < 0 || col >= a[2] - a[0] || row < 0 || row >= a[3] - a[1]) return;
            put(a[0] + col, a[1] + row, c, jitter);
        }

        /**
         * Front width of a part, 3 for slim arms. insignes and team use it to cover exactly the
         * front and back of an arm.
         */
        int width(int part) {
            return slim && (part == 2 || part == 3) ? 3 : PARTS[part][4];
        }
    }


    /**
     * Shared face lists that every painter reuses, so they must not be modified.
     */
    private static final int[] F_FRONT = {FRONT};
    private static final int[] F_BACK = {BACK};
    private static final int[] F_RIGHT = {RIGHT};
    private static final int[] F_LEFT = {LEFT};
    private static final int[] F_RL = {RIGHT, LEFT};
    private static final int[] F_BRL = {BACK, RIGHT, LEFT};
    private static final int[] F_FB = {FRONT, BACK};
    private static final int[] F_RBL = {RIGHT, BACK, LEFT};
    /**
     * Part lists used for per-limb loops.
     */
    private static final int[] ARMS = {RARM, LARM};
    private static final int[] LEGS = {RLEG, LLEG};

    // a darker, jittered row along a hem
    private static void hem(Skin s, int part, int row, int c, int[] faces, int layer) {
        // A 78% shade with jitter 3 gives the edge row a ragged look. row should be the last row
        // the garment covers.
        int ragged = dark(c, 0.78f);
        s.fill(part, ragged, row, row + 1, faces, layer, 3);
    }

    // ── skin shading ──────────────────────────────────────────────────────────

    private static float lum(int c) {
        // Perceived brightness from 0 to 255, weighting green highest. The SKINS tones span about
        // 62 to 223.
        return 0.299f * (c >> 16 & 0xFF) + 0.587f * (c >> 8 & 0xFF) + 0.114f * (c & 0xFF);
    }

    /**
     * Scales every channel by k with rounding and clamping, so a k above 1 brightens; dark, by
     * contrast, truncates.
     */
    private static int mul(int c, float k) {
        return rgb(clamp(Math.round((c >> 16 & 0xFF) * k)), clamp(Math.round((c >> 8 & 0xFF) * k)),
                clamp(Math.round((c & 0xFF) * k)));
    }

    /**
     * A flush colour scaled to the skin's brightness, with a 45% floor. Example: luminance 212
     * gives s = 1 and rgb(214, 96, 80); luminance 62 gives s = 0.45 and rgb(96, 43, 36).
     */
    private static int warmTarget(int sk) {
        float s = Math.max(0.45f, Math.min(1f, lum(sk) / 190f));
        return rgb(Math.round(214 * s), Math.round(96 * s), Math.round(80 * s));
    }

    /**
     * A t of 0 or less returns c unchanged and skips the mix.
     */
    private static int warm(int sk, int c, float t) {
        return t <= 0 ? c : mix(c, warmTarget(sk), t);
    }

    // sun browning
    private static int tan(int c, float t) {
        // Blends toward a copy with red, green and blue scaled to 86%, 76% and 66%, so blue drops
        // most; t is the share of the blend.
        if (t <= 0) return c;
        int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
        return mix(c, rgb((int) (r * 0.86f), (int) (g * 0.76f), (int) (b * 0.66f)), t);
    }

    // towards grey and a little lighter
    private static int pale(int c, float t) {
        // Blends t of the way toward the colour's own grey, then lightens by t * 0.35. With the
        // 0.12 that skinAt uses for class 4, that is a 4.2% lighten.
        if (t <= 0) return c;
        int l = Math.round(lum(c));
        return light(mix(c, rgb(l, l, l), t), t * 0.35f);
    }

    // exposure class of a trade: 1 and 3 sunlit, 2 ruddy, 4 pale, 0 none
    private static int weather(int m) {
        // In skinAt, class 1 browns the face, neck, forearms and lower legs and warms pale noses;
        // class 3 browns the face and forearms less; class 2 flushes the cheeks and nose; class 4
        // pales the whole skin.
        switch (m) {
            case 0: case 1: case 10: case 18: case 21: case 24:
            case 25: case 26: case 28: case 33: case 34:
                return 1;
            case 2: case 5: case 9: case 12: case 14: case 15: case 16: case 17:
                return 4;
            case 3: case 20: case 23:
                return 3;
            case 4: case 19: case 29:
                return 2;
            default:
                return 0;
        }
    }

    // rows of the face front covered by hair
    private static int hairRows(Params p) {
        // Matches what cheveux paints on the head front: no rows for style 3, one for 4 and 11,
        // three for 12 and two otherwise. skinAt can therefore shade exactly the skin under the
        // hairline.
        switch (p.hairStyle) {
            case 3:  return 0;
            case 4:
            case 11: return 1;
            case 12: return 3;
            default: return 2;
        }
    }

    // small deterministic brightness variation per pixel
    private static float noise(int part, int f, int c, int r) {
        // Hashes part, face, column and row to a factor between 0.98 and 1.02. The result is
        // deterministic grain that touches no Random.
        int h = part * 668265261 + f * 374761393 + c * 374761393 + r * 668265263;
        h = (h ^ h >>> 15) * 739982445;
        h ^= h >>> 12;
        return 1f + ((h & 0xFF) / 255f - 0.5f) * 0.04f;
    }

    // shaded skin colour at column c, row r of a face: k scales brightness,
    // w blends towards a warm flush, sun browns
    private static int skinAt(Params p, int sk, int part, int f, int c, int r) {
        // One skin pixel is the base tone times brightness k, warmed by w, browned by sun, paled
        // for class 4 and then grained by noise. On the head front each row has its own rules,
        // matching where the brows (row 3), eyes (4), nose and cheeks (5) and mouth (6) are
        // painted.
        float L = lum(sk);
        // The highlight factor rises for darker skin: luminance 212 gives 1.07, and luminance 62
        // gives 1.07 + 0.05 * 0.978 ≈ 1.119.
        float hl = 1.07f + 0.05f * Math.max(0f, Math.min(1f, (160f - L) / 100f));
        float k = 1f;
        float w = 0f;
        int wx = weather(p.metier);
        float sun = 0f;
        switch (part) {
            case HEAD:
                if (f == FRONT) {
                    int hr = hairRows(p);
                    boolean edge = c == 0 || c == 7, edge2 = c == 1 || c == 6, mid = c >= 2 && c <= 5;
                    // The tests run in order: a row under the hair takes 0.92 first, and a
                    // hairline row below row 2 (style 12) falls through to the row 3 rule.
                    if (r < hr) k = 0.92f;
                    else if (r == hr && r <= 2) k = edge ? 0.88f : edge2 ? 0.95f : hl;
                    else if (r < 3) k = mid ? hl : edge ? 0.96f : 1f;
                    else if (r == 3) k = edge ? 0.94f : c != 3 && c != 4 ? 0.93f : 1f + (hl - 1f) * 0.6f;
                    else if (r == 4) k = edge ? 0.9f : c != 3 && c != 4 ? 1f : 1f + (hl - 1f) * 0.8f;
                    else if (r == 5) {
                        if (edge) {
                            k = 0.93f;
                            w = 0.06f;
                        } else if (c != 3 && c != 4) w = 0.13f;
                    } else if (r == 6) {
                        if (edge) k = 0.9f;
                        else if (edge2) {
                            k = 0.98f;
                            w = 0.08f;
                        } else if (c == 2 || c == 5) k = 0.97f;
                    } else {
                        k = edge ? 0.84f : edge2 ? 0.88f : c != 2 && c != 5 ? 0.97f : 0.92f;
                        if (c == 3 || c == 4) w = 0.1f;
                    }
                    // Sunlit trades brown the face less down to the hairline (0.15) than below it
                    // (0.3).
                    if (wx == 1) sun = r <= hr ? 0.15f : 0.3f;
                    if (wx == 3) sun = 0.12f;
                    if ((wx == 1 || wx == 3)
                            && (r == 4 && (c == 3 || c == 4) || r == 5 && c != 0 && c != 7 && c != 3 && c != 4))
                        w += L > 170f ? 0.12f : 0.06f;
                    if (wx == 2) {
                        w += 0.04f;
                        if (r == 5 && c != 0 && c != 7) w += 0.16f;
                        if (r == 4 && (c == 3 || c == 4)) w += 0.2f;
                    }
                } else if (f == RIGHT || f == LEFT) {
                    // Mirrors the RIGHT face's columns, so the same d values mark the same place
                    // on both sides.
                    int d = f == RIGHT ? 7 - c : c;
                    if (r == 3) k = 0.9f;
                    else if ((d == 3 || d == 4) && (r == 4 || r == 5)) {
                        k = 0.97f;
                        w = 0.15f;
                    } else if (d == 5 && (r == 4 || r == 5)) k = 0.88f;
                    else if (d == 4 && r == 6) {
                        k = 0.94f;
                        w = 0.1f;
                    } else if (d <= 1 && (r == 5 || r == 6)) w = 0.07f;
                    if (r == 7) k *= 0.88f;
                    if (d >= 5 && r >= 6) k *= 0.94f;
                    if (wx == 1) {
                        sun = 0.3f;
                        if (d == 3 || d == 4) w += 0.08f;
                    }
                    if (wx == 2 && (d == 3 || d == 4)) w += 0.1f;
                } else if (f == BACK) {
                    k = r == 7 ? 0.88f : 0.98f;
                    if (wx == 1 && r >= 5) sun = 0.45f;
                } else if (f == BOTTOM) {
                    k = 0.84f;
                }
                break;
            case BODY:
                if (f == FRONT) k = r == 0 ? c >= 2 && c <= 5 ? 0.86f : 0.92f : r == 1 ? 0.96f : r >= 9 ? 0.97f : 1f;
                else if (f == BACK) k = r == 0 ? 0.88f : 0.98f;
                else if (f == TOP) k = 0.95f;
                else if (f == BOTTOM) k = 0.9f;
                else k = 0.96f;
                if (wx == 1 && r <= 2 && (f == FRONT || f == BACK)) sun = f == BACK ? 0.45f : 0.35f;
                break;
            case RARM:
            case LARM:
                if (f == TOP) k = 1.05f;
                else if (f == BOTTOM) {
                    k = 0.86f;
                    w = 0.12f;
                } else {
                    // Arm brightness falls linearly from 1.04 at row 0 to 0.96 at row 11, and rows
                    // 9 and below warm slightly.
                    k = 1.04f - 0.08f * r / 11f;
                    if (r >= 9) w = 0.08f;
                    if (r == 10 && f == FRONT) {
                        w = 0.16f;
                        k *= 0.97f;
                    }
                    if (r == 11) k *= 0.94f;
                    // LEFT counts as inner for RARM and RIGHT for LARM; that face is darkened to
                    // 93%.
                    boolean inner = part == RARM ? f == LEFT : f == RIGHT;
                    if (inner) k *= 0.93f;
                    else if (f == BACK) k *= 0.97f;
                }
                if (wx == 1) sun = r >= 9 ? 0.45f : r >= 6 ? 0.4f : r >= 4 ? 0.2f : 0f;
                if (wx == 3) sun = r >= 6 ? 0.25f : 0f;
                break;
            default:
                if (f == TOP) k = 0.9f;
                else if (f == BOTTOM) k = 0.8f;
                else {
                    k = (r == 5 || r == 6) && f == FRONT ? 1.04f : r >= 10 ? 0.93f : r >= 7 ? 0.98f : 1f;
                    if (r >= 10) w = 0.1f;
                    boolean inner = part == RLEG ? f == LEFT : f == RIGHT;
                    if (inner) k *= 0.93f;
                }
                if (wx == 1 && r >= 6) sun = 0.25f;
                break;
        }
        // Effects apply in order: brightness, warm flush, sun, pallor, grain.
        int out = warm(sk, mul(sk, k), w);
        out = tan(out, sun);
        if (wx == 4) out = pale(out, 0.12f);
        return mul(out, noise(part, f, c, r));
    }

    /*
     * Peau articulée + tenues : chaque membre reçoit sa peau, puis les couches portées
     * (chausses, haut, cheveux, barbe) sont peintes par-dessus.
     */
    /** Blanc de l'œil selon le ton de peau : plus clair sur peau claire, teinté sur peau sombre. */
    private static int eyeWhite(int sk) {
        // Skins of luminance 190 or more get a brighter white. Below 130, BLANC blends toward the
        // skin: 10% at 130, 22% at 60, and more below that.
        float L = lum(sk);
        if (L >= 190f) return rgb(246, 245, 240);
        if (L < 130f) return mix(BLANC, sk, 0.10f + 0.12f * (130f - L) / 70f);
        return BLANC;
    }

    /** Iris assombri si l'œil est trop clair par rapport à la peau. */
    private static int iris(int sk, int eye) {
        // Darkens the iris toward 70% of the skin's luminance, never below 55% of its own.
        // Example: eye luminance 82.6 on skin 62.2 asks for 43.5 / 82.6 ≈ 0.53, which the floor
        // raises to 0.55; on skin 212 the eye is left as is.
        return lum(eye) > lum(sk) * 0.7f
                ? dark(eye, Math.max(0.55f, lum(sk) * 0.7f / Math.max(1f, lum(eye)))) : eye;
    }

    /** Sourcil assombri vers la peau s'il est trop clair par rapport au teint. */
    private static int browCol(Params p, int brow) {
        // Brows brighter than 72% of the skin's luminance move 60% of the way toward the skin at
        // half brightness.
        float L = lum(p.skin);
        return lum(brow) > L * 0.72f ? mix(brow, dark(p.skin, 0.5f), 0.6f) : brow;
    }

    // ── Couches portées ─────────────────────────────────────────────────────

    /**
     * Peau de chaque membre, puis le visage : yeux, nez (réchauffé selon la météo du métier),
     * bouche, et les traits identitaires (joues, taches de rousseur, rides, grain de beauté, suie).
     */
    private static void peau(Skin s, Params p) {
        // Paints the base faces of all six parts first, so every later layer overwrites skin. Face
        // details then go on the head front by column and row, and later traits overwrite earlier
        // ones: freckles replace the cheek and smile-corner pixels, and soot replaces the wrinkle
        // at (7, 5).
        int sk = p.skin;
        float L = lum(sk);
        int wx = weather(p.metier);

        // Fond de peau des six membres
        for (int part = 0; part < 6; part++) {
            final int pt = part;
            // The colour passed in is ignored because skinAt computes each pixel; put then adds up
            // to ±3 of jitter.
            s.fill(part, sk, 0, -1, SIDES, null, 0, 3, (f, c, r, col) -> skinAt(p, sk, pt, f, c, r));
            // The lambdas pass face 4 and 5 themselves rather than f, which carries the same
            // value.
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
        if (wx == 2) nose = mix(nose, warmTarget(sk), 0.25f);
        if (wx == 1 && L > 170f) nose = mix(nose, warmTarget(sk), 0.12f);
        s.at(0, 1, 3, 5, nose, 0, 0);
        s.at(0, 1, 4, 5, nose, 0, 0);
        // Bouche : ombre mêlée d'un ton de lèvre chaud
        float mk = L < 110f ? 0.56f : 0.62f;
        int lip = dark(warmTarget(sk), 0.7f);
        // A smile uses a darker, warmer mouth and lifts its corners on row 5.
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
            s.at(0, 1, 7, 5, so, 0, 4);
        }
    }

    /** Sourcils, coiffure selon {@code hairStyle}, puis barbe / moustache selon {@code beard}. */
    private static void cheveux(Skin s, Params p) {
        // Paints brows, then hair on the head's base layer, where tete's layer-1 headwear can
        // cover it later, then the beard in hair colour. Style 3 takes its brow colour from the
        // skin.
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
                s.fill(0, hc, 0, st == 12 ? 3 : 2, F_FRONT, 0, 9);
                s.fill(0, hc, 0, 3, F_RL, 0, 9);                // coins latéraux
                // Flancs : plus bas pour les coiffures longues
                boolean longish = (st == 1 || st == 2 || st == 8 || st == 9 || st == 10 || st == 6);
                // Long styles run the side hair down to row 8, the full side; others stop at row
                // 5.
                int deep = longish ? 8 : 5;
                // Style 9 widens the side hair to 6 of 8 columns on each side; the others cover
                // half.
                s.fill(0, hc, 3, deep, F_RIGHT, (f, c) -> c < (st == 9 ? 6 : 4), 0, 9, null);
                s.fill(0, hc, 3, deep, F_LEFT, (f, c) -> c >= (st == 9 ? 2 : 4), 0, 9, null);
                if (st == 12) s.at(0, 1, 3, 3, hc, 0, 8); // mèche au milieu du front
                if (st == 1 || st == 2 || st == 9 || st == 10) { // mèches encadrant le visage
                    for (int r = 2; r <= (st == 9 ? 5 : 3); r++) { s.at(0, 1, 0, r, hc, 0, 8); s.at(0, 1, 7, r, hc, 0, 8); }
                }
                // Détails propres à chaque coiffure
                switch (st) {
                    case 1: // cheveux tombant sur le haut du dos
                        // Hair down the body's back goes on the overlay, so the tunic painted on
                        // layer 0 later does not cover it.
                        s.fill(1, hc, 0, 4, F_BACK, 1, 9);
                        break;
                    case 2: // tresse dans le dos
                        s.fill(1, hc, 0, 6, F_BACK, (f, c) -> c == 3 || c == 4, 1, 12, null);
                        break;
                    case 5: { // boucles
                        for (int cx : new int[]{0, 2, 3, 6, 7}) s.at(0, 1, cx, 0, light(hc, 0.1f), 1, 10);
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
                s.fill(0, b, 5, 8, F_FRONT, (f, c) -> c != 3 && c != 4, 0, 8, null);
                s.fill(0, b, 7, 8, F_FRONT, 0, 8);
                // The mouth pixels are darkened again so the beard leaves the mouth visible.
                s.at(0, 1, 3, 6, dark(p.skin, 0.6f), 0, 0);
                s.at(0, 1, 4, 6, dark(p.skin, 0.6f), 0, 0);
                s.fill(0, b, 4, 8, F_RIGHT, (f, c) -> c >= 5, 0, 8, null);
                s.fill(0, b, 4, 8, F_LEFT, (f, c) -> c < 3, 0, 8, null);
                s.cap(0, 5, b, 0, 8);
                if (p.beard == 6) {
                    // Beard 6 continues onto the chest overlay, four columns wide and three rows
                    // down.
                    s.fill(1, b, 0, 3, F_FRONT, (f, c) -> c >= 2 && c <= 5, 1, 8, null);
                }
                break;
            case 2: { // barbe courte, mêlée à la peau, bouche laissée libre
                int sc = mix(b, p.skin, 0.4f);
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

    /**
     * Four jittered pixels: row 5 under the nose, overwriting the nose pixels at columns 3 and 4,
     * and columns 2 and 5 beside the mouth on row 6.
     */
    private static void moustache(Skin s, int b) {
        s.at(0, 1, 2, 6, b, 0, 4);
        s.at(0, 1, 5, 6, b, 0, 4);
        s.at(0, 1, 3, 5, b, 0, 4);
        s.at(0, 1, 4, 5, b, 0, 4);
    }

    /** Chausses, puis chaussures ou bottes ({@code boots} = hauteur de la tige), rayures éventuelles. */
    private static void bas(Skin s, Params p) {
        // Hose cover all 12 rows and the top of each leg. The shoe or boot is painted over the
        // bottom rows, and the sole is darkened.
        for (int leg : LEGS) {
            s.fill(leg, p.hose, 0, 12, SIDES, 0, 5);
            s.cap(leg, 4, p.hose, 0, 5);
            if (p.boots > 0) { // tige de botte avec un revers clair en haut
                // Boots 4 fill rows 8..11 and light the cuff on row 8; boots 8 start at row 4.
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
                // r runs 0..9, so only rows 2, 5 and 8 take the stripe.
                s.fill(leg, sc, 0, 10, SIDES, null, 0, 5, (f, c, r, col) -> (r % 3 == 2) ? col : -1);
            }
        }
    }

    /** Haut du corps : chemise, tunique avec motif, manches, jupe, et les accessoires. */
    private static void haut(Skin s, Params p) {
        // Paints the base layer in order: shirt, tunic, neckline, mail, sleeves, skirt, then
        // details. Each step overwrites the earlier ones, which is why the shirt survives only at
        // the neckline and below the tunic sleeve.
        int top = p.top;
        int sleeve = p.sleeve;
        int sleeveCol = p.sleeveCol >= 0 ? p.sleeveCol : top; // manches d'un autre ton si donné
        // Motif de la tunique : 1 diagonales, 2 bandes, 3 étoiles, 4 damier quadrillé
        Pat pat = p.topPat == 1 ? (Pat) ((f, c, r, col) -> (c + r) % 3 == 0 ? dark(col, 0.86f) : col)
                : p.topPat == 2 ? (Pat) ((f, c, r, col) -> (c / 2) % 2 == 0 ? col : (p.sleeveCol >= 0 ? p.sleeveCol : dark(col, 0.70f)))
                : p.topPat == 3 ? (Pat) ((f, c, r, col) -> (c * 7 + r * 13 + f * 5) % 11 == 0 ? STAR_GOLD : ((c * 3 + r * 5 + f) % 17 == 0 ? light(col, 0.4f) : col))
                : p.topPat == 4 ? (Pat) ((f, c, r, col) -> {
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
            // Six pixels: columns 3 and 4 on the two top rows, plus columns 2 and 5 on row 0.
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
                // One darker column (column 1) on the front and back of each leg, stopping above
                // the hem.
                for (int leg : LEGS) s.fill(leg, dark(top, 0.88f), 0, skirt - 1, F_FB, (f, c) -> c == 1, 0, 3, null);
            }
        }
        // Laçage sur le devant
        if (p.lacing >= 0) {
            // Odd rows at column 3 and even rows at column 4, zigzagging down rows 1..5.
            for (int r = 1; r < 6; r++) s.at(1, 1, (r % 2) == 1 ? 3 : 4, r, p.lacing, 0, 2);
        }
        // Pièces rapportées 2x2
        if (p.patchCol >= 0) {
            for (int dx = 0; dx < 2; dx++) for (int dy = 0; dy < 2; dy++) s.at(1, 1, p.patchX + dx, p.patchY + dy, p.patchCol, 0, 4);
        }
        if (p.patch2 >= 0) {
            for (int dx = 0; dx < 2; dx++) for (int dy = 0; dy < 2; dy++) s.at(1, 1, 1 + dx, 2 + dy, p.patch2, 0, 4);
            // The second patch also marks the left leg's front at row 6.
            for (int dx = 0; dx < 2; dx++) s.at(5, 1, 1 + dx, 6, p.patch2, 0, 4);
        }
        // Genouillères, bord supérieur assombri
        if (p.kneePads >= 0) {
            // Rows 5..7 across each leg front, with the top row darker.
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
            // The split colour takes columns 4..7 of the front, 0..3 of the back and the whole
            // LEFT face, then the left arm (part 3) and left leg (part 5). Without a skirt the leg
            // still gets 4 rows.
            s.fill(1, b, 0, -1, F_FRONT, (f, c) -> c >= 4, 0, 5, null);
            s.fill(1, b, 0, -1, F_BACK, (f, c) -> c < 4, 0, 5, null);
            s.fill(1, b, 0, -1, F_LEFT, 0, 5);
            s.fill(3, b, 0, sleeve, SIDES, 0, 5);
            s.fill(5, b, 0, skirt > 0 ? skirt : 4, SIDES, 0, 5);
            hem(s, 3, sleeve - 1, b, SIDES, 0);
        }
        // Bordure de fourrure : bas des manches, col, ourlet de la jupe
        if (p.furTrim >= 0) {
            // Fur covers the last two sleeve rows; with a 1-row sleeve, max keeps the start at row
            // 0.
            for (int arm : ARMS) s.fill(arm, p.furTrim, Math.max(0, sleeve - 2), sleeve, SIDES, 0, 8);
            s.fill(1, p.furTrim, 0, 1, SIDES, 0, 8);
            if (skirt > 0) for (int leg : LEGS) s.fill(leg, p.furTrim, skirt - 1, skirt, SIDES, 0, 8);
        }
        // Manches de mailles
        if (p.mailSleeves) {
            // Mail repaints the upper 9 arm rows in a FER and FER_F checker over whatever sleeve
            // colour was there.
            for (int arm : ARMS) s.fill(arm, FER, 0, 9, SIDES, null, 0, 4, (f, c, r, col) -> (c + r) % 2 == 1 ? FER_F : col);
        }
        // Manches pendantes (hors face avant), bordées d'or en bas
        if (p.hangingSleeves >= 0) {
            for (int arm : ARMS) {
                // Painted on the overlay with the front face left open.
                s.fill(arm, p.hangingSleeves, 5, 11, F_RBL, 1, 6);
                s.fill(arm, OR, 10, 11, F_RBL, 1, 4);
            }
        }
    }

    /**
     * Surtout : ce qui RECOUVRE le corps, face et dos, puis collet et echarpe
     * eventuels.
     */
    private static void dessus(Skin s, Params p) {
        // Most cases paint the overlay. The apron (1) uses the base layer and the leather apron
        // (2) both layers, so ceinture's later belt band on layer 0 crosses apron 1.
        int c = p.overCol;
        switch (p.over) {
            case 1 -> { // devant : bas du torse et jambes, bavette en option
                // Rows 7..11 of the torso front, and the top overLen rows of three of the four
                // columns on each leg front.
                s.fill(1, c, 7, 12, F_FRONT, (f, w) -> w >= 1 && w <= 6, 0, 4, null);
                s.fill(4, c, 0, p.overLen, F_FRONT, (f, w) -> w >= 1, 0, 4, null);
                s.fill(5, c, 0, p.overLen, F_FRONT, (f, w) -> w <= 2, 0, 4, null);
                hem(s, 4, p.overLen - 1, c, F_FRONT, 0);
                hem(s, 5, p.overLen - 1, c, F_FRONT, 0);
                if (p.bib) {
                    // The bib covers columns 2..5 on rows 2..6, with straps at columns 2 and 5 on
                    // rows 0 and 1.
                    s.fill(1, c, 2, 7, F_FRONT, (f, w) -> w >= 2 && w <= 5, 0, 4, null);
                    for (int h = 0; h < 2; h++) {
                        s.at(1, 1, 2, h, dark(c, 0.8f), 0, 3);
                        s.at(1, 1, 5, h, dark(c, 0.8f), 0, 3);
                    }
                }
                if (p.stains >= 0) {
                    stains(s, p, 0);
                }
            }
            case 2 -> { // devant sur les deux couches, bretelles et boutons
                for (int L = 0; L < 2; L++) {
                    s.fill(1, c, 2, 12, F_FRONT, (f, w) -> w >= 1 && w <= 6, L, 7, null);
                    s.fill(4, c, 0, 8, F_FRONT, (f, w) -> w >= 1, L, 7, null);
                    s.fill(5, c, 0, 8, F_FRONT, (f, w) -> w <= 2, L, 7, null);
                }
                int dks = dark(c, 0.7f);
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
                s.fill(1, c, 0, 9, F_FRONT, (f, w) -> w <= 2 || w >= 5, 0, 6, null);
                s.fill(1, dark(c, 0.75f), 0, 9, F_FRONT, (f, w) -> w == 2 || w == 5, 0, 3, null);
            }
            case 4 -> { // cape : dos et cotes, fermoir dore
                // On the body the cape covers the whole back and one edge column of each side:
                // column 0 of LEFT and column 3 of RIGHT.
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
                    // Split: columns 0..3 of the front and 4..7 of the back take a, the rest b.
                    case 1 -> (f, w, r, col) -> ((f == 1 ? w < 4 : w >= 4) ? a : b);
                    // Chevron: b fills three rows starting at 3 + |2w - 7| / 2. Column 0 starts at
                    // 6, so rows 6..8; column 3 starts at 0 + 3, so rows 3..5. The band therefore
                    // rises toward the middle.
                    case 2 -> (f, w, r, col) -> (r >= 3 + Math.abs(w * 2 - 7) / 2
                            && r <= 5 + Math.abs(w * 2 - 7) / 2) ? b : a;
                    // Quarterly: a where columns 0..3 meet rows 0..5 or columns 4..7 meet rows
                    // 6..11, b elsewhere.
                    case 3 -> (f, w, r, col) -> (((w < 4 ? 1 : 0) == (r < 6 ? 1 : 0)) ? a : b);
                    // Cross: b on columns 3 and 4 and on rows 4 and 5.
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
                    // A strap from column 1 at row 0 to column 6 at row 11, one pixel per row.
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
                    s.fill(1, st, 0, 4, SIDES, null, 1, 4, (f, w, r, cc) -> r % 2 == 1 ? cc : -1);
                    for (int a : ARMS) {
                        s.fill(a, st, 0, 3, SIDES, null, 1, 4, (f, w, r, cc) -> r % 2 == 1 ? cc : -1);
                    }
                }
            }
            case 8 -> { // robe : torse et jambes, ouverte au milieu du devant
                s.fill(1, c, 0, 12, F_RBL, 1, 6);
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
                    // A diagonal from column 7 at row 0 to column 0 at row 11, doubled one column
                    // to the left; max keeps that second pixel on the face.
                    int xc = 7 - h * 7 / 11;
                    s.at(1, 1, xc, h, c, 1, 3);
                    s.at(1, 1, Math.max(0, xc - 1), h, c, 1, 3);
                }
            }
            case 11 -> { // manteau de laine ouvert devant
                int fl = light(c, 0.2f), dk = dark(c, 0.86f);
                // A checker of a 20% lighter shade with sparse specks at 86%; jitter 12 and 10 add
                // heavy grain.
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
                // Every third column (1, 4, 7) takes the highlight.
                Pat quilt = (f, w, r, cc) -> (w % 3 == 1) ? hi : cc;
                s.fill(1, c, 0, 12, SIDES, null, 1, 5, quilt);
                s.cap(1, 4, c, 1, 5);
                s.fill(1, seam, 1, 12, F_FRONT, (f, w) -> w == 3, 1, 2, null);
                // Buttons on rows 2, 5 and 8 at column 4, beside the seam at column 3.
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
                    // A shorter strap from column 1 to column 6 across rows 0..8, then the bag on
                    // the LEFT face and the last two columns of the front.
                    s.at(1, 1, 1 + h * 5 / 8, h, dark(c, 0.75f), 1, 3);
                }
                s.fill(1, c, 7, 11, F_LEFT, 1, 6);
                s.fill(1, c, 8, 11, F_FRONT, (f, w) -> w >= 6, 1, 6, null);
                s.fill(1, dark(c, 0.78f), 7, 8, F_LEFT, 1, 3);
            }
            default -> { }
        }
        if (p.collar >= 0) { // collet
            // One ring row at the top plus a two-column tab down rows 1 and 2 of the front.
            s.fill(1, p.collar, 0, 1, SIDES, 1, 3);
            s.fill(1, p.collar, 1, 3, F_FRONT, (f, w) -> w == 3 || w == 4, 1, 2, null);
        }
        if (p.scarf >= 0) { // echarpe nouee devant
            // A ring at the neck, a darker end down column 5 of rows 1..4 and one pixel at (6, 1).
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
        // Paints the base layer after haut and before dessus, so an overgarment on the overlay
        // covers the armour, and the belt from ceinture later crosses it on row 8.
        if (!p.soldier) {
            return;
        }
        int m = p.metal, mf = p.metalF, ml = p.metalL;
        // A checker of the dark shade over the base metal, shared by the mail parts below.
        Pat mail = (f, w, r, c) -> ((w + r) % 2 == 1) ? mf : c;
        switch (p.torso) {
            case 0 -> { }
            case 1 -> { // gambison matelasse
                // Every third row dark, with light specks where 3w + r is divisible by 7.
                Pat quilt = (f, w, r, c) -> (r % 3 == 2) ? mf : (((w * 3 + r) % 7 == 0) ? ml : c);
                s.fill(1, m, 0, 11, SIDES, null, 0, 5, quilt);
                // Arms: the top three rows dark and quilted, rows 3..8 plain metal.
                for (int a : ARMS) { s.fill(a, mf, 0, 3, SIDES, null, 0, 4, quilt); s.fill(a, m, 3, 9, SIDES, null, 0, 5, null); }
            }
            case 2 -> { // hauberk de maille
                s.fill(1, m, 0, 11, SIDES, null, 0, 4, mail);
                for (int a : ARMS) { s.fill(a, m, 0, 9, SIDES, null, 0, 4, mail); }
            }
            default -> { // plates ; 4 : bordures en metal clair
                boolean gold = p.torso == 4;
                int trim = gold ? ml : mf;
                // Plate over torso rows 0..10, with trim on rows 0 and 10 and a light ridge on
                // front columns 3 and 4.
                s.fill(1, m, 0, 11, SIDES, null, 0, 3,
                        (f, w, r, c) -> (r == 0 || r == 10) ? trim
                                : ((f == 1 && (w == 3 || w == 4)) ? ml : c));
                for (int a : ARMS) { // epauliere, coude en maille, avant-bras, gantelet
                    // Per arm, top to bottom: shoulder rows 0..3 with trim on row 3, mail on rows
                    // 4..5, plate on rows 6..8 with a light column 1, and the hand rows 9..11 in
                    // the dark shade.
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
        // Marks go on the overlay. Grade 1 gets only arm bands and returns. Every other grade gets
        // a belt at body row 8 with a buckle plus its grade marks, and grade 2 gets the belt
        // alone.
        if (!p.soldier) {
            return;
        }
        int a = p.bannerA, b = p.bannerB;
        if (p.grade == 1) { // bandes alternees a-b-a sur chaque bras
            for (int r = 3; r <= 5; r++) {
                int band = r == 4 ? b : a;
                for (int arm : ARMS) {
                    for (int f : SIDES) {
                        // Front and back are as wide as the arm (3 when slim); the sides are
                        // always 4.
                        int ww = (f == 1 || f == 3) ? s.width(arm) : 4;
                        for (int u = 0; u < ww; u++) {
                            s.at(arm, f, u, r, band, 1, 1);
                        }
                    }
                }
            }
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
                // Row 8, the belt row, is skipped.
                if (h != 8) {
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
                if (h == 8) continue;
                // The front sash runs from column 0 down to column 5 at row 10, two pixels wide
                // with a darker edge; the back mirrors it from column 7 down to 2.
                int fx = h * 5 / 10, bx = 7 - h * 5 / 10;
                s.at(1, 1, fx, h, b, 1, 2);
                s.at(1, 1, fx + 1, h, b, 1, 2);
                s.at(1, 1, fx + 2, h, edge, 1, 1);
                s.at(1, 3, bx, h, b, 1, 2);
                s.at(1, 3, bx - 1, h, b, 1, 2);
                s.at(1, 3, bx - 2, h, edge, 1, 1);
            }
            // Touches of the sash colour on the body's RIGHT face and the left leg's front.
            s.at(1, 0, 1, 0, b, 1, 1);
            s.at(1, 0, 2, 0, b, 1, 1);
            s.at(5, 1, 2, 0, b, 1, 2);
            s.at(5, 1, 2, 1, edge, 1, 2);
        }
    }

    /** Chevron sur le bras (partie 2) a partir de la rangee r0, ombre dessous. */
    private static void chevron(Skin s, int w, int r0, int c) {
        // A V on the right arm's RIGHT face: row r0 at columns 0 and 3, row r0 + 1 at columns 1
        // and 2, and a shade below. Two pixels on the front face carry it round to that face's
        // last column, w - 1.
        int o = dark(c, 0.7f);
        s.at(2, 0, 0, r0, c, 1, 0);
        s.at(2, 0, 1, r0 + 1, c, 1, 0);
        s.at(2, 0, 2, r0 + 1, c, 1, 0);
        s.at(2, 0, 3, r0, c, 1, 0);
        s.at(2, 0, 1, r0 + 2, o, 1, 0);
        s.at(2, 0, 2, r0 + 2, o, 1, 0);
        s.at(2, 1, 0, r0, c, 1, 0);
        s.at(2, 1, w - 1, r0 + 1, c, 1, 0);
    }

    /**
     * Taches sur le surtout : potions (0), garance (1), brun (sinon).
     * 7 a 10 pixels, tirage fixe pour un meme citadin.
     */
    private static void stains(Skin s, Params p, int L) {
        // Seeded from skin, face and kind rather than the person's seed, so two people alike in
        // these get identical stains. L is the layer the apron was painted on.
        Random rng = new Random(p.skin * 31L + p.face * 7L + p.stains);
        // 7 to 10 pixels, each a coin flip between legs and chest.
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
                s.at(rng.nextBoolean() ? 4 : 5, 1, 1 + rng.nextInt(2),
                        rng.nextInt(Math.max(1, p.overLen - 1)), c, L, 6);
            } else {
                // With a bib, chest stains fall on rows 3..10; without one, on rows 8..11.
                s.at(1, 1, 2 + rng.nextInt(4),
                        (p.bib ? 3 : 8) + rng.nextInt(p.bib ? 8 : 4), c, L, 6);
            }
        }
    }

    /* Paints the town figures' outfit details onto their skin: headwear and face gear, heraldic
     *  livery, team colours, belts and the items hanging from them.
     */
    static int rgb(int r, int g, int b) { return (r << 16) | (g << 8) | b; }
    /**
     * rgb above does no masking, so every channel passed to it must already be in 0..255, which
     * clamp ensures.
     */
    static int clamp(int v) { return v < 0 ? 0 : Math.min(255, v); }
    /**
     * Multiplies each channel by k and truncates: 0.8 turns 100 into 80 and 99 into 79.
     */
    static int dark(int c, float k) {
        return rgb(clamp((int) (((c >> 16) & 0xFF) * k)), clamp((int) (((c >> 8) & 0xFF) * k)),
            clamp((int) ((c & 0xFF) * k)));
    }
    /**
     * Moves each channel k of the way to 255: 100 with k 0.25 becomes (int)(100 + 155 * 0.25) =
     * 138.
     */
    static int light(int c, float k) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        return rgb(clamp((int) (r + (255 - r) * k)), clamp((int) (g + (255 - g) * k)),
            clamp((int) (b + (255 - b) * k)));
    }
    /**
     * Linear blend: t 0 gives a and t 1 gives b. Truncation can leave a channel one below the
     * exact blend, and t outside 0..1 extrapolates up to the clamp.
     */
    static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return rgb(clamp(r), clamp(g), clamp(bl));
    }
    /**
     * Scales each channel by one factor in [0.90, 1.08) and adds its own offset in -5..5, so 100
     * can become anything from 85 to 112. It costs one float and three ints.
     */
    private static int wobble(Random r, int c) {
        float f = 0.90f + r.nextFloat() * 0.18f;
        return rgb(clamp((int) (((c >> 16) & 0xFF) * f) + r.nextInt(11) - 5),
            clamp((int) (((c >> 8) & 0xFF) * f) + r.nextInt(11) - 5),
            clamp((int) ((c & 0xFF) * f) + r.nextInt(11) - 5));
    }
    /**
     * Uniform over the arguments and consumes one nextInt; repeating a value raises its weight.
     */
    private static int pick(Random r, int... v) { return v[r.nextInt(v.length)]; }

    // =============================================================================================
    // HEAD — headwear and face gear
    // =============================================================================================
    private static void tete(Skin s, Params p) {
        // All headwear goes on the overlay, over the hair on the base layer. Hoods 3 and 4 also
        // cover the shoulders and upper arms.
        int c = p.hatCol;
        final int layer = 1;                        // the head paint layer
        // These locals shadow the class constants, so helmets take the soldier's metal, or the
        // iron defaults for civilians.
        int FER = p.metal, FER_F = p.metalF;
        Pat mail = (f, cc, r, col) -> ((cc + r) % 2 == 1) ? FER_F : col;
        switch (p.hat) {
            case 1 -> {                                             // bareface
                s.cap(0, 4, c, layer, 4);
                s.fill(0, c, 0, 8, F_BACK, layer, 4);
                s.fill(0, c, 0, 7, F_RL, layer, 4);
                s.fill(0, c, 0, 2, F_FRONT, layer, 4);
                s.fill(0, dark(c, 0.85f), 1, 2, F_FRONT, layer, 2);
            }
            case 2 -> {                                             // high_peak
                s.cap(0, 4, c, layer, 6);
                s.fill(0, c, 0, 4, F_BRL, layer, 6);
                s.fill(0, c, 0, 1, F_FRONT, layer, 6);
                s.at(0, 3, 3, 4, dark(c, 0.80f), layer, 3);   // trim band
                s.at(0, 3, 4, 4, dark(c, 0.80f), layer, 3);
                s.at(0, 3, 3, 5, c, layer, 3);
            }
            case 3, 4 -> {                                          // hooded_cloak / hooded_bare
                if (p.hat == 3) {
                    s.cap(0, 4, c, layer, 6);
                    s.fill(0, c, 0, 8, F_BRL, layer, 6);
                    s.fill(0, c, 0, 2, F_FRONT, layer, 6);
                    // Hood 3 frames the face with columns 0 and 7 of every row and a darker row 2,
                    // leaving columns 1..6 of rows 3..7 open.
                    s.fill(0, c, 0, 8, F_FRONT, (f, cc) -> cc == 0 || cc == 7, layer, 6, null);
                    s.fill(0, dark(c, 0.70f), 2, 3, F_FRONT, (f, cc) -> cc >= 1 && cc <= 6, layer, 2, null);
                }
                s.fill(1, c, 0, 3, SIDES, layer, 6);
                s.cap(1, 4, c, layer, 6);
                for (int arm : ARMS) {
                    s.fill(arm, c, 0, 3, SIDES, layer, 6);
                    s.cap(arm, 4, c, layer, 6);
                    hem(s, arm, 2, c, SIDES, layer);
                }
                hem(s, 1, 2, c, SIDES, layer);
                // Hood 4 leaves the head bare and hangs a darker panel down the back.
                if (p.hat == 4) s.fill(1, dark(c, 0.85f), 0, 5, F_BACK, (f, cc) -> cc >= 1 && cc <= 6, layer, 5, null);
                // The tail runs down columns 3 and 4 of the body's back for eight rows.
                if (p.liripipe) s.fill(1, c, 0, 8, F_BACK, (f, cc) -> cc == 3 || cc == 4, layer, 6, null);
            }
            case 5 -> {                                             // broad_hat
                s.cap(0, 4, c, layer, 7);
                s.fill(0, c, 0, 2, SIDES, layer, 7);
                // A band of -1 falls back to a 60% shade of the hat colour.
                s.fill(0, p.band >= 0 ? p.band : dark(c, 0.6f), 2, 3, SIDES, layer, 3);
                if (p.feather >= 0) {
                    s.at(0, 2, 5, 0, p.feather, layer, 0);
                    s.at(0, 2, 6, 0, p.feather, layer, 0);
                    s.at(0, 2, 6, 1, p.feather, layer, 0);
                }
            }
            case 6 -> {                                             // wide_hat
                s.cap(0, 4, c, layer, 7);
                s.fill(0, c, 0, 2, SIDES, layer, 7);
                s.fill(0, dark(c, 0.80f), 2, 3, SIDES, layer, 5);
                s.fill(0, c, 3, 6, F_BACK, layer, 7);
                if (p.feather >= 0) {
                    int[][] fp = {{5, 0}, {6, 0}, {6, 1}, {7, 1}};
                    for (int[] q : fp) s.at(0, 2, q[0], q[1], p.feather, layer, 0);
                }
            }
            case 7 -> {                                             // great_helm
                s.cap(0, 4, FER, layer, 5);
                s.fill(0, FER, 0, 3, SIDES, layer, 5);
                s.fill(0, FER_F, 2, 3, SIDES, layer, 3);
                s.fill(0, FER, 3, 8, F_BRL, null, layer, 4, mail);
                s.fill(0, FER, 6, 8, F_FRONT, (f, cc) -> cc <= 1 || cc >= 6, layer, 4, mail);
                s.fill(0, FER, 7, 8, F_FRONT, null, layer, 4, mail);
                s.fill(1, FER, 0, 2, SIDES, null, layer, 4, mail);
            }
            case 8 -> {                                             // horned_helm
                s.cap(0, 4, c, layer, 3);
                s.fill(0, c, 0, 8, F_BACK, layer, 3);
                s.fill(0, c, 0, 8, F_RL, (f, cc) -> f == 0 ? cc < 5 : cc >= 3, layer, 3, null);
                s.fill(0, c, 0, 1, F_FRONT, layer, 3);
                s.fill(0, OR, 1, 2, SIDES, layer, 3);
                s.at(0, 1, 3, 1, rgb(0xAA, 0x28, 0x32), layer, 0);
                s.at(0, 1, 4, 1, rgb(0xAA, 0x28, 0x32), layer, 0);
                s.fill(1, c, 0, 5, F_BACK, layer, 3);
            }
            case 9 -> {                                             // coif
                s.cap(0, 4, c, layer, 4);
                s.fill(0, c, 0, 2, SIDES, layer, 4);
                // Rows 2 and 3 are painted only on the BACK and LEFT faces.
                s.fill(0, c, 2, 4, new int[]{3, 2}, layer, 4);
            }
            case 10 -> {                                            // heaume à bec
                s.cap(0, 4, FER, layer, 4, mail);
                s.fill(0, FER, 0, 8, F_BRL, null, layer, 4, mail);
                s.fill(0, FER, 0, 2, F_FRONT, null, layer, 4, mail);
                s.fill(0, FER, 0, 8, F_FRONT, (f, cc) -> cc == 0 || cc == 7, layer, 4, mail);
                s.fill(0, FER, 7, 8, F_FRONT, null, layer, 4, mail);
                s.fill(1, FER, 0, 3, SIDES, null, layer, 4, mail);
            }
            case 11 -> {                                            // bucket_helm
                s.cap(0, 4, FER, layer, 5);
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
                s.cap(0, 4, c, layer, 5);
                s.fill(0, c, 0, 3, SIDES, layer, 6);
                s.fill(0, dark(c, 0.70f), 2, 3, SIDES, layer, 3);
                // Stars appear on the hat only when the tunic has star pattern 3.
                if (p.topPat == 3) {
                    s.at(0, 1, 2, 1, STAR_GOLD, layer, 0);
                    s.at(0, 2, 5, 0, STAR_GOLD, layer, 0);
                    s.at(0, 0, 2, 1, STAR_GOLD, layer, 0);
                }
            }
            case 15 -> {                                            // nun veil
                s.cap(0, 4, c, layer, 5);
                s.fill(0, c, 0, 2, SIDES, layer, 5);
                s.fill(0, dark(c, 0.65f), 2, 3, SIDES, layer, 3);
                // veilUp paints a pale band. Otherwise a checker net hangs over head rows 3..7 and
                // the top two body rows, filling every other pixel.
                if (p.veilUp) {
                    s.fill(0, rgb(0xD4, 0xD2, 0xC8), 1, 2, SIDES, layer, 4);
                } else {                                                                // net
                    int net = rgb(0x40, 0x40, 0x3C);
                    Pat mesh = (f, cc, r, col) -> ((cc + r) % 2 == 0) ? col : -1;
                    s.fill(0, net, 3, 8, SIDES, null, layer, 4, mesh);
                    s.fill(1, net, 0, 2, SIDES, null, layer, 4, mesh);
                }
            }
            case 16 -> {                                            // cap with faint stripes
                s.cap(0, 4, c, layer, 3);
                s.fill(0, c, 0, 3, SIDES, null, layer, 3, (f, cc, r, col) -> cc % 2 == 0 ? dark(col, 0.92f) : col);
            }
            case 17 -> {                                            // quill
                s.cap(0, 4, c, layer, 4);
                s.fill(0, c, 0, 2, SIDES, layer, 4);
                s.at(0, 2, 6, 1, OR, layer, 0);
                s.at(0, 2, 6, 2, OR, layer, 0);
                s.at(0, 2, 6, 3, dark(OR, 0.80f), layer, 0);
            }
            case 18 -> {                                            // flower wreath
                int green = rgb(0x5C, 0x84, 0x3C);
                s.fill(0, green, 1, 2, SIDES, layer, 6);
                // Seeded from face and skin, so the wreath comes out the same each time this
                // person is composed.
                Random fr = new Random(p.face * 13L + p.skin);
                for (int side : SIDES)
                    for (int col = fr.nextInt(2); col < 8; col += 2) {
                        s.at(0, side, col, 1, pick(fr, FLOWERS), layer, 6);
                        if (fr.nextInt(3) == 0) s.at(0, side, col, 0, pick(fr, FLOWERS), layer, 6);
                    }
            }
            case 19 -> {                                            // hood with its band
                s.cap(0, 4, c, layer, 5);
                s.fill(0, c, 0, 2, SIDES, layer, 5);
                s.fill(0, p.band >= 0 ? p.band : dark(c, 0.70f), 2, 3, SIDES, layer, 3);
            }
            case 20 -> {                                            // hair
                s.cap(0, 4, c, layer, 4);
                s.fill(0, c, 0, 1, SIDES, layer, 4);
            }
            default -> { }
        }
        boolean hooded = p.hat == 3;
        // Hood 3 hides the goggles. Under hats 5 and 19 they drop to row 2, and hats 5, 13 and 19
        // also skip the strap round the other faces.
        if (p.goggles >= 0 && !hooded) {                               // goggles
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
            if (p.hat != 5 && p.hat != 13 && p.hat != 19)              // strap around the head
                s.fill(0, CUIR_F, row, row + 1, F_BRL, layer, 2);
        }
        // Drawn on the overlay: bridge and temples on row 4 beside the eyes, and rims on row 5
        // under them, leaving the eye pixels clear.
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
        // The pencil sits on the head's RIGHT face, which hood 3 covers, so a hood suppresses it.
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
        // Overlay only. The diagonal band is three pixels wide, b in the middle with a on each
        // side. Example row 0: the front centre is column 7, so pixels 6, 7 and 8, and Skin.at
        // drops column 8.
        int a = p.liveryA, b = p.liveryB;
        int edge = dark(a, 0.72f);
        // a diagonal band across the front and the back of the body
        for (int r = 0; r < 12; r++) {
            int front = 7 - r * 7 / 11, back = r * 7 / 11;
            for (int k = -1; k <= 1; k++) {
                int c = k == 0 ? b : a;
                s.at(1, 1, front + k, r, c, 1, 2);
                s.at(1, 3, back + k, r, c, 1, 2);
            }
            if (r == 0) {
                s.at(1, 2, 1, 0, a, 1, 2);
                s.at(1, 2, 2, 0, b, 1, 2);
            }
        }
        // A small device on the body's RIGHT face at rows 9..11.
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
        // Overwrites the overlay's torso front and back on rows 1..11 with a, a centre stripe of b
        // on columns 3 and 4, and dark edges; row 0 keeps whatever was there.
        int a = p.teamA, b = p.teamB;
        int edge = dark(a, 0.70f);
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
                // Sleeve bands on rows 3..5 in a-b-a, as for recruits in insignes.
                int w = s.width(arm);
                for (int c = 0; c < (f == 1 || f == 3 ? w : 4); c++) {
                    s.at(arm, f, c, 3, a, 1, 1);
                    s.at(arm, f, c, 4, b, 1, 1);
                    s.at(arm, f, c, 5, a, 1, 1);
                }
            }
        // Only a bare head gets the ring on row 1 and the mark on the back.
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
        // The band and buckle go on the base layer, the hanging items on layer 1.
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
                    // Four vials at columns 1, 2, 5 and 6, each colour rotated by face, with a
                    // darker pixel below.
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
        // The rope end hangs three rows at column 2; Skin.at clips any row past 11.
        if (p.belt == 1) for (int r = 1; r <= 3; r++) s.at(1, 1, 2, row + r, c, 0, 3);   // hanging strap
        if (p.belt == 3) {                    // pouch
            int[][] q = {{1, row + 1}, {2, row + 1}, {1, row + 2}, {2, row + 2}};
            for (int[] v : q) s.at(1, 1, v[0], v[1], CUIR, 1, 5);
        }
        if (p.belt == 4) {                    // sash with a hanging end
            // The gold sash repaints the belt row over beltCol and drops a tail down column 4 to
            // the bottom.
            s.fill(1, OR, row, row + 1, SIDES, 0, 4);
            for (int r = row + 1; r < 12; r++) s.at(1, 1, 4, r, OR, 0, 4);
        }
    }
}
