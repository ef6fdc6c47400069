package com.solvinix.client.town;

/*
 * Colour constants, palettes, part-kind constants and the Params holder that describe
 * a townsfolk outfit.
 */
final class TownOutfit {
    /**
     * Only static members, so the private constructor blocks instances.
     */
    private TownOutfit() {}

    // ───────────────────── Palette ─────────────────────

    static final int LIN = rgb(226, 214, 186);
    static final int ECRU = rgb(204, 190, 158);
    /**
     * A _F variant is darker than its base on every channel, and a _C variant is lighter. For
     * example, BRUN is (107, 74, 43), BRUN_C is (142, 104, 66) and BRUN_F is (72, 50, 33).
     */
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
     * The twelve skin tones go from (247, 216, 200) first to (82, 56, 42) last, getting darker
     * along the way.
     */
    private static final int[] SKINS = {rgb(247, 216, 200), rgb(242, 206, 168), rgb(232, 192, 160),
        rgb(226, 178, 160), rgb(226, 178, 134), rgb(210, 176, 128), rgb(200, 152, 114),
        rgb(176, 140, 94), rgb(178, 118, 78), rgb(142, 98, 70), rgb(114, 80, 68), rgb(82, 56, 42)};
    private static final int[] HAIRS = {rgb(214, 178, 108), rgb(124, 86, 52), rgb(78, 54, 36), rgb(42, 34, 30),
        rgb(162, 82, 42), rgb(186, 140, 84), rgb(98, 66, 44)};
    private static final int[] GREYS = {rgb(158, 154, 148), rgb(196, 192, 184), rgb(222, 218, 210), rgb(128, 124, 118)};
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
     * Unlike SKINS, HAIRS, EYES, TOPS, POTIONS and CRIER, FLOWERS is package-visible, so other
     * classes in this package can read and change its entries.
     */
    static final int[] FLOWERS = {rgb(206, 64, 64), rgb(236, 206, 70), rgb(226, 132, 170),
        rgb(150, 110, 200), rgb(240, 240, 232), rgb(232, 140, 60)};

    private static final int[] POTIONS = {rgb(120, 70, 170), rgb(70, 150, 90),
        rgb(200, 90, 60), rgb(60, 130, 170)};

    // Paires de couleurs du crieur.
    private static final int[][] CRIER = {{GARANCE, OCRE}, {OCRE, GUEDE},
        {GUEDE, GARANCE}, {GARANCE, MOUSSE},
        {MOUSSE, OCRE}, {POURPRE, OCRE}};

    static final int TEMPLATES = 3;

    // ───────────────────── Coiffures ─────────────────────

    static final int H_COURT = 0;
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
    static final int BEARD_FULL = 1;
    static final int BEARD_SHORT = 2;
    static final int BEARD_GOATEE = 3;
    static final int BEARD_MOUSTACHE = 4;
    static final int BEARD_MOUST_GOATEE = 5;
    static final int BEARD_LONG = 6;

    // ───────────────────── Hauts ─────────────────────

    static final int K_TUNIQUE = 0;
    static final int K_ROBE = 1;
    static final int K_COURTE = 2;
    static final int TP_NONE = 0;
    static final int TP_QUILT = 1;
    static final int TP_STRIPES = 2;
    static final int TP_ETOILES = 3;
    static final int TP_CARREAUX = 4;

    // ───────────────────── Surtouts ─────────────────────

    static final int O_NONE = 0;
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
    static final int B_CORDE = 1;
    static final int B_BOUCLE = 2;
    static final int B_BOURSE = 3;
    static final int B_OR = 4;
    static final int B_FIOLES = 5;
    static final int B_OUTILS = 6;
    static final int B_LOUPE = 7;

    // ───────────────────── Accessoires ─────────────────────

    static final int P_NONE = 0;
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
     * P_COUNT is one past the last prop, P_ETENDARD at 61, so it equals the number of prop kinds.
     * A new prop needs the next free value, and this count must be raised with it.
     */
    static final int P_COUNT = 62;

    // ───────────────────── Paramètres ─────────────────────

    static final class Params {
        int metier;
        int template;
        boolean slim;
        boolean elder;
        boolean female;
        int skin;
        int hair;
        int eye;
        int face;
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
        int shoes = CUIR_F;
        int boots;
        boolean hoseStripes;
        int top;
        int topKind = 0;
        int topPat = 0;
        /**
         * sleeve and shirtSleeve share the default 9. overLen is 8, capeLen is 6 and beltRow is 8,
         * and patchX and patchY start at 5 and 9.
         */
        int sleeve = 9;
        /**
         * sleeveCol, shirt, skirt and the other colour-like fields with -1 start outside the
         * palette set above, where every channel is at least 40.
         */
        int sleeveCol = -1;
        int shirt = -1;
        int shirtSleeve = 9;
        int skirt = -1;
        boolean neck = true;
        boolean mailSleeves;
        int lacing = -1;
        int patchCol = -1;
        int patchX = 5;
        int patchY = 9;
        /**
         * Fields set to -1 here start outside every 0-based kind range above. Kind fields like
         * over, hat, belt and prop start at 0, which is their *_NONE value. hairStyle also starts
         * at 0, but that is H_COURT, not an absent style.
         */
        int midparti = -1;
        int furTrim = -1;
        int hangingSleeves = -1;
        int over = 0;
        int overCol = LIN;
        int overLen = 8;
        int capeLen = 6;
        int tabardPat;
        boolean bib;
        /**
         * bannerA and bannerB share the GUEDE and OCRE defaults with liveryA/liveryB and
         * teamA/teamB. A Params that is never customised shows the same two colours for all three
         * pairs.
         */
        int bannerA = GUEDE;
        int bannerB = OCRE;
        int hat = 0;
        int hatCol = LIN;
        int band = -1;
        int feather = -1;
        boolean liripipe;
        boolean flour;
        int belt = 0;
        int beltCol = CUIR_F;
        int beltRow = 8;
        int prop = 0;
        int stains = -1;
        int goggles = -1;
        boolean spectacles;
        int gloves = -1;
        int collar = -1;
        int scarf = -1;
        int dust = -1;
        boolean mailBody;
        boolean overStripes;
        boolean veilUp;
        boolean pencil;
        boolean clayHands;
        int patch2 = -1;
        int kneePads = -1;
        boolean livery;
        int liveryA = GUEDE;
        int liveryB = OCRE;
        int guestRole;
        boolean team;
        int teamA = GUEDE;
        int teamB = OCRE;
        boolean soldier;
        int grade;
        int torso;
        int helm;
        int soldierPat;
        int cape;
        int metal = FER;
        int metalF = FER_F;
        /**
         * metal, metalF and metalL form three shades of one metal. metalL is (196, 198, 202),
         * lighter on every channel than FER (152, 154, 158), while FER_F (102, 104, 110) is
         * darker.
         */
        int metalL = rgb(196, 198, 202);
        /**
         * Left null until assigned, unlike the int and boolean fields. Those start at Java's 0 or
         * false when they have no initialiser.
         */
        float[][] hatBoxesOwn;
    }

    /**
     * The annotation makes the compiler reject a second abstract method, so callers can keep
     * passing lambdas of the form (x, y) -> ... for Cols.
     */
    @FunctionalInterface
    interface Cols {
        boolean ok(int x, int y);
    }

    /**
     * at receives the width and height along with the point, so one lambda can compute its value
     * relative to the area's size.
     */
    @FunctionalInterface
    interface Pat {
        int at(int x, int y, int width, int height);
    }

    // Sans garnison.
    static Params params(int metier, int seed, boolean hood, int bannerA, int bannerB) {
        // Passes 0 as the sixth argument. If the six-argument overload changes its parameter
        // order, this call must change with it.
        return params(metier, seed, hood, bannerA, bannerB, 0);
    }
}
