package com.solvinix.town.sim;

/**
 * Types de points d'attraction (POI) monde : là où les PNJ se rendent (forge,
 * taverne, atelier...).
 */
public final class PoiKind {

    /**
     * Constants only; never instantiated.
     */
    private PoiKind() {}

    /**
     * NONE is excluded by known, so it can never be stored in a PoiTable.
     */
    public static final byte NONE = 0;
    /**
     * PoiTable stores and compares these as raw bytes. Each value must stay unique and below
     * TYPES.
     */
    public static final byte DOOR = 1;     // porte
    public static final byte GATE = 2;     // portail / porte de clôture
    public static final byte FORGE = 3;    // forge
    public static final byte TAVERN = 4;   // taverne
    public static final byte LECTERN = 5;  // pupitre
    public static final byte FIELD = 6;    // champ
    public static final byte BELL = 7;     // cloche
    public static final byte STALL = 8;    // étal de marché
    public static final byte BENCH = 9;    // banc
    public static final byte WELL = 10;    // puits
    public static final byte CAMPFIRE = 11;// feu de camp
    public static final byte HAY = 12;     // botte de foin
    public static final byte FARMLAND = 13;// terre labourée
    public static final byte ALAMBIC = 14;   // alambic
    public static final byte HERBES = 15;    // herbes
    public static final byte ENCHANT = 16;   // table d'enchantement
    public static final byte BIBLIO = 17;    // bibliothèque
    public static final byte TISSAGE = 18;   // tissage
    public static final byte CARTO = 19;     // table de cartographie
    public static final byte ARCHERIE = 20;  // archerie
    public static final byte CIBLE = 21;     // cible
    public static final byte FUMOIR = 22;    // fumoir
    public static final byte FOUR = 23;      // four
    public static final byte TAILLE = 24;    // taille
    public static final byte MEULE = 25;     // meule
    public static final byte ARMURERIE = 26; // armurerie
    public static final byte RUCHE = 27;     // ruche
    public static final byte ENCLOS = 28;    // enclos
    public static final byte QUAI = 29;      // quai
    public static final byte MACHINE = 30;   // machine
    public static final byte GARE = 31;      // gare
    public static final byte JUKEBOX = 32;   // jukebox
    public static final byte NOTE = 33;      // bloc musical
    public static final byte ETABLI = 34;    // établi
    public static final byte POTERIE = 35;   // poterie
    public static final byte MANNEQUIN = 36; // mannequin
    public static final byte ECURIE_CHEVAL = 37; // écurie
    public static final byte CHANTIER = 38;      // chantier
    public static final byte JARDIN = 39;     // jardin
    public static final byte FOURNEAU = 40;   // fourneau
    public static final byte TOUR_MAGE = 41;    // tour de mage
    public static final byte GRENIER = 42;    // grenier
    public static final byte RATELIER = 43;   // râtelier
    public static final byte RIVE = 44;     // rive
    public static final byte AERODROME = 45;   // aérodrome
    /**
     * known accepts every value from 1 to 47, including those that have no named constant here.
     */
    public static final int TYPES = 48;      // borne exclusive des kinds connus

    /** Kind connu : entre NONE exclu et {@link #TYPES} exclu. */
    public static boolean known(int kind) { return kind > NONE && kind < TYPES; }
}
