/*
 * Holds the static catalog that town scene code reads: numeric scene kind ids with their string
 * keys, per-kind tables, dialogue lines with their index constants, animation clip lengths and
 * assorted tuning values. Kind ids share one 58-slot space: ambient kinds 0..21, a rival block
 * from 32, a garrison block 48..55, and 57. Every per-kind table is sized to that space, and slots
 * past the 19 listed ambient kinds are filled with defaults. applyConfig rewrites the mutable
 * toggles and timings and the private per-kind switch that enabled reads, so enabled's answers
 * depend on whether it has run and with what. kindOf, key, allKeys and staffKeys translate between
 * configuration names and ids.
 */
package com.solvinix.town;

import com.solvinix.config.RanksConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class TownSceneCatalog {

    private TownSceneCatalog() {}

    /**
     * applyConfig overwrites each non-final field in this group from the configuration, so these
     * values hold only until it first runs; HAIE_MILESTONES and HAIE_OWNER_GAP_MS are final and
     * are not configurable.
     */
    static boolean SCENES_ENABLED = true;
    static boolean IVROGNE_ENABLED = true;
    static boolean TOMATE_ENABLED = true;
    static boolean HAIE_ON_RETURN = true;
    static boolean HAIE_ON_MILESTONE = true;
    static int HAIE_RETURN_DAYS = 3;
    static final int[] HAIE_MILESTONES = {20, 40, 80};
    /**
     * Thirty minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    static final long HAIE_OWNER_GAP_MS = 30L * 60L * 1000L;
    /**
     * These use the same ×20 unit that applyConfig produces from configured seconds: 600 and 1200
     * match 30 and 60 seconds, and 3600 and 7200 match 180 and 360.
     */
    static int FIRST_MIN = 600;
    static int FIRST_MAX = 1200;
    static int GAP_MIN = 3600;
    static int GAP_MAX = 7200;
    static final int RETRY = 200;

    /**
     * These fixed values have no configuration hook, and applyConfig never touches them.
     */
    static final int MEMORY = 5;
    static final int SOUND_MAX = 2;
    static final double SOUND_RADIUS = 32;
    static final double VIEW_RADIUS = 40;
    static final int BUILD_COUNT = 5;
    static final int BUILD_WINDOW = 1800;
    static final double BUILD_RADIUS = 12;
    static final double ANCHOR_SPACING = 10;
    static final int MAX_SHARE_PERCENT = 40;
    static final int GATHER_MAX = 600;
    static final int STAGE_TIMEOUT = 100;
    static final int SETTLE = 20;
    static final int ONLOOKERS_MAX = 4;
    static final int ONLOOKER_RADIUS = 12;
    static final int ONLOOKER_PERCENT = 40;
    static final double CAST_RADIUS = 32;

    /**
     * Kind ids index KEYS and every per-kind table. Ids 0..18 are the ambient kinds counted by
     * AMBIENT_KINDS; 19..21 have keys and LINES rows but get only the padded defaults in the
     * ext-built tables.
     */
    static final byte TRINQUER = 0;
    static final byte BRAS_DE_FER = 1;
    static final byte PFC = 2;
    static final byte QUERELLE = 3;
    static final byte SAUTE_MOUTON = 4;
    static final byte CHAT_PERCHE = 5;
    static final byte RONDE = 6;
    static final byte VEILLEE = 7;
    static final byte IVROGNE = 8;
    static final byte CRIEUR_HUE = 9;
    static final byte HAIE = 10;
    static final byte RELEVE = 11;
    static final byte DEMANDE = 12;
    static final byte PAILLE = 13;
    static final byte ACCUEIL_DELEGATION = 14;
    static final byte ADIEUX_DELEGATION = 15;
    static final byte ARRIVEE_CARAVANE = 16;
    static final byte GROSSE_PRISE = 17;
    static final byte RENTREE = 18;
    static final byte NOCE = 19;
    static final byte CEREMONIE = 20;
    static final byte FOIRE = 21;

    /**
     * Shares id 0 with TRINQUER; kindOf maps the name TOAST_TAVERNE to it, while KEYS[0] stays
     * TRINQUER.
     */
    static final byte TOAST_TAVERNE = 0;

    /**
     * The rival block starts at 32, and keys() also names slots 46 and 47 as reserves, so in KEYS
     * the block spans 32..47.
     */
    static final byte DEFI_ARRIVEE = 32;
    static final byte TIR_CORDE = 33;
    static final byte TONNEAUX = 34;
    static final byte TOMATES = 35;
    static final byte POLOCHONS_PAILLE = 36;
    static final byte NUAGE_BAGARRE = 37;

    static final byte DUEL_CHAMPIONS = 38;
    static final byte ENTRACTE = 39;
    static final byte TRIOMPHE = 40;
    static final byte RECONCILIATION = 41;
    static final byte ESCARMOUCHE = 42;
    static final byte TROPHEE_ARRIVEE = 43;
    static final byte DEPART_DEFI = 44;
    static final byte GRANDE_RIXE = 45;

    /**
     * The garrison ids 48..55 are contiguous, and the loops in kindOf and staffKeys depend on
     * that; 56 has no constant and keeps the placeholder key K56.
     */
    static final byte APPEL_DU_MATIN = 48;
    static final byte DISTRIBUTION = 49;
    static final byte PASSE_D_ARMES = 50;
    static final byte SALVE = 51;
    static final byte PROMOTION = 52;
    static final byte DEPART_PERMISSION = 53;
    static final byte RETOUR_PERMISSION = 54;
    static final byte DEFILE = 55;
    static final byte DECLARATION_GUERRE = 57;

    /**
     * AMBIENT_KINDS is the length of the base name list and of each raw per-kind array below.
     * KINDS is one more than the highest id (57), so every table has room for every id.
     */
    static final int AMBIENT_KINDS = 19;
    static final int KINDS = 58;

    /**
     * Builds the id-to-name table. Every slot starts as K plus its index; then the three name
     * blocks are copied to offsets 0, 32 and 48, and the four special ids are set one by one.
     * Slots 22..31 and 56 keep their placeholders, so an in-range id never maps to null.
     */
    private static String[] keys() {
        String[] k = new String[KINDS];
        String[] base = {"TRINQUER", "BRAS_DE_FER", "PFC", "QUERELLE", "SAUTE_MOUTON", "CHAT_PERCHE",
                "RONDE", "VEILLEE", "IVROGNE", "CRIEUR_HUE", "HAIE", "RELEVE", "DEMANDE", "PAILLE",
                "ACCUEIL_DELEGATION", "ADIEUX_DELEGATION", "ARRIVEE_CARAVANE", "GROSSE_PRISE", "RENTREE"};
        String[] rival = {"DEFI_ARRIVEE", "TIR_CORDE", "TONNEAUX", "TOMATES", "POLOCHONS_PAILLE",
                "NUAGE_BAGARRE", "DUEL_CHAMPIONS", "ENTRACTE", "TRIOMPHE", "RECONCILIATION", "ESCARMOUCHE",
                "TROPHEE_ARRIVEE", "DEPART_DEFI", "GRANDE_RIXE", "RESERVE_46", "RESERVE_47"};
        String[] garrison = {"APPEL_DU_MATIN", "DISTRIBUTION", "PASSE_D_ARMES", "SALVE", "PROMOTION",
                "DEPART_PERMISSION", "RETOUR_PERMISSION", "DEFILE"};
        for (int i = 0; i < KINDS; i++) k[i] = "K" + i;
        System.arraycopy(base, 0, k, 0, base.length);
        System.arraycopy(rival, 0, k, 32, rival.length);
        System.arraycopy(garrison, 0, k, 48, garrison.length);
        k[NOCE] = "NOCE";
        k[CEREMONIE] = "CEREMONIE";
        k[FOIRE] = "FOIRE";
        k[DECLARATION_GUERRE] = "DECLARATION_GUERRE";
        return k;
    }

    /**
     * Widens a short per-kind list to KINDS entries: src fills the front, pad fills the rest, and
     * anything past KINDS is dropped. For BASE, the 19 values land on ids 0..18 and ids 19..57
     * read 0.
     */
    private static int[] ext(int pad, int... src) {
        int[] out = new int[KINDS];
        java.util.Arrays.fill(out, pad);
        System.arraycopy(src, 0, out, 0, Math.min(KINDS, src.length));
        return out;
    }

    /**
     * Boolean counterpart of ext, with the same padding and truncation rule.
     */
    private static boolean[] extB(boolean pad, boolean... src) {
        boolean[] out = new boolean[KINDS];
        java.util.Arrays.fill(out, pad);
        System.arraycopy(src, 0, out, 0, Math.min(KINDS, src.length));
        return out;
    }

    /**
     * Resolves a configuration name to a kind id, ignoring surrounding spaces and case;
     * Locale.ROOT keeps the uppercasing independent of locale. Only ids 0..18, the garrison ids
     * 48..55 and the two aliases resolve. NOCE, CEREMONIE, FOIRE, the rival names,
     * DECLARATION_GUERRE, null and unknown names all return -1. Example: " haie_honneur " becomes
     * HAIE_HONNEUR and returns 10.
     */
    static int kindOf(String key) {
        if (key == null) return -1;
        String k = key.trim().toUpperCase(java.util.Locale.ROOT);
        if (k.equals("TOAST_TAVERNE")) return TOAST_TAVERNE;
        if (k.equals("HAIE_HONNEUR")) return HAIE;
        for (int i = 0; i < AMBIENT_KINDS; i++) if (KEYS[i].equals(k)) return i;
        for (int i = APPEL_DU_MATIN; i <= DEFILE; i++) if (KEYS[i].equals(k)) return i;
        return -1;
    }

    /**
     * Returns 27 names in id order: the 19 ambient keys from allKeys, then the eight garrison
     * keys. The result is a growable ArrayList, unlike the fixed-size list that allKeys returns.
     */
    static List<String> staffKeys() {
        List<String> out = new ArrayList<>(allKeys());
        for (int i = APPEL_DU_MATIN; i <= DEFILE; i++) out.add(KEYS[i]);
        return out;
    }

    /**
     * Bounds-checked lookup: a negative or too-large id gives "?" instead of throwing.
     */
    static String key(int kind) {
        return kind >= 0 && kind < KEYS.length ? KEYS[kind] : "?";
    }

    /**
     * It is declared after the methods that read it, which works because those methods only run
     * once class initialisation has finished.
     */
    static final String[] KEYS = keys();

    /**
     * One value per ambient kind in id order (TRINQUER 10, BRAS_DE_FER 6, …). RELEVE, both
     * delegation kinds, ARRIVEE_CARAVANE and RENTREE hold 0, as does every id past 18.
     */
    static final int[] BASE = ext(0,
         10, 6, 8, 7, 5, 6, 4, 8, 4, 5,
         2, 0, 1, 3, 0, 0, 0, 4, 0);

    /**
     * Three numbers per ambient kind in id order; for example, QUERELLE (3) holds {8,20,10} and
     * RONDE (6) holds {0,3,30}. Ids past 18 get {10,10,10}.
     */
    static final int[][] AMBIANCE = ambiance(new int[][]{
        {10,10,20}, {10,10,15}, {10,7,10}, {8,20,10}, {10,6,15}, {10,6,15},
        {0,3,30}, {10,10,15}, {10,10,20}, {8,20,12}, {5,10,20}, {10,10,10},
        {3,3,15}, {10,5,15}, {10,10,10}, {10,10,10}, {10,10,10}, {10,12,12}, {10,10,10}});

    /**
     * Unlike ext, rows are stored by reference: ids 0..18 share the literal's inner arrays, and
     * each padded id gets its own new {10,10,10}.
     */
    private static int[][] ambiance(int[][] src) {
        int[][] out = new int[KINDS][];
        for (int i = 0; i < KINDS; i++) out[i] = i < src.length ? src[i] : new int[]{10, 10, 10};
        return out;
    }

    /**
     * RELEVE, both delegation kinds, ARRIVEE_CARAVANE and RENTREE hold 0 here, as does every id
     * past 18. HAIE and DEMANDE share the largest value, 1200.
     */
    static final int[] COOLDOWN = ext(0,
        240, 360, 180, 360, 300, 240, 180, 300, 480, 360, 1200, 0, 1200,
        360, 0, 0, 0, 900, 0);

    /**
     * Entries are sums of the JOUR, APM, SOIR and NUIT bits that momentNow returns. TRINQUER's 14
     * is APM+SOIR+NUIT, 5 is JOUR+SOIR, 12 is SOIR+NUIT, RENTREE's 13 is JOUR+SOIR+NUIT, and
     * RELEVE's 0 sets no bit, as do the padded ids.
     */
    static final int[] MOMENTS = ext(0,
         14, 5, 1, 1, 1, 1, 5, 12, 12, 1, 1, 0, 4,
         1, 1, 1, 1, 1, 13);

    /**
     * The listed entries cover ids 0..18; every later id defaults to true.
     */
    static final boolean[] RAIN_OK = extB(true,
        true, false, false, false, false, false, false, true, true, false, false, true,
        false, false, true, true, true, false, false);

    /**
     * Same layout as RAIN_OK, and ids past 18 default to true. PFC, QUERELLE, CHAT_PERCHE, RELEVE,
     * PAILLE, ADIEUX_DELEGATION and ARRIVEE_CARAVANE are false.
     */
    static final boolean[] SOUND = extB(true,
        true, true, false, false, true, false, true, true, true, true, true, false,
        true, false, true, false, false, true, true);

    /**
     * Per-kind switch read by enabled. It starts all true, so until applyConfig runs, every
     * in-range kind is on, except IVROGNE when its own flag is off.
     */
    private static final boolean[] KIND_ON = new boolean[KINDS];
    static {
        java.util.Arrays.fill(KIND_ON, true);
    }

    /**
     * A kind passes only if it is in range and switched on in KIND_ON, and IVROGNE also needs
     * IVROGNE_ENABLED; no other field is consulted here.
     */
    static boolean enabled(int kind) {
        if (kind < 0 || kind >= KINDS || !KIND_ON[kind]) return false;
        if (kind == IVROGNE) return IVROGNE_ENABLED;
        return true;
    }

    /**
     * Copies settings from the configuration; a null config changes nothing. Seconds are
     * multiplied by 20, and each max is raised to at least min + 1. Example: a configured gap of
     * 180..120 seconds gives GAP_MIN 3600 and GAP_MAX = max(3601, 2400) = 3601.
     */
    static void applyConfig(RanksConfig cfg) {
        if (cfg == null) return;
        SCENES_ENABLED = cfg.isTownLifeScenes();
        IVROGNE_ENABLED = cfg.isTownLifeSceneIvrogne();
        TOMATE_ENABLED = cfg.isTownLifeSceneTomate();
        HAIE_ON_RETURN = cfg.isTownLifeHaieOnReturn();
        HAIE_ON_MILESTONE = cfg.isTownLifeHaieOnMilestone();
        HAIE_RETURN_DAYS = cfg.getTownLifeHaieReturnDays();
        int fMin = cfg.getTownLifeSceneFirstMinSec() * 20;
        int fMax = cfg.getTownLifeSceneFirstMaxSec() * 20;
        int gMin = cfg.getTownLifeSceneGapMinSec() * 20;
        int gMax = cfg.getTownLifeSceneGapMaxSec() * 20;
        FIRST_MIN = fMin;
        FIRST_MAX = Math.max(fMin + 1, fMax);
        GAP_MIN = gMin;
        GAP_MAX = Math.max(gMin + 1, gMax);
        java.util.List<String> kinds = cfg.getTownLifeSceneKinds();
        // KIND_ON is rebuilt from the list. Every switch goes off first, then each name that
        // kindOf resolves is turned back on; unknown names are skipped and duplicates do no harm.
        // An empty list disables every kind, and ids that kindOf cannot resolve, such as NOCE or
        // the rival block, stay off after any call.
        for (int k = 0; k < KINDS; k++) KIND_ON[k] = false;
        for (String name : kinds) {
            int k = kindOf(name);
            if (k >= 0) KIND_ON[k] = true;
        }
    }

    /**
     * A fixed-size list over a copy of the first 19 keys, the ambient names in id order; changes
     * to it do not reach KEYS.
     */
    static List<String> allKeys() {
        return Arrays.asList(Arrays.copyOf(KEYS, AMBIENT_KINDS));
    }

    /**
     * These are the bit flags that momentNow combines and in which the MOMENTS values are written;
     * APM is only ever returned together with JOUR.
     */
    static final int JOUR = 1;
    static final int APM = 2;
    static final int SOIR = 4;
    static final int NUIT = 8;

    // Slot 1 is evening, slot 2 night; otherwise daytime, flagged as afternoon between ticks 6000 and 12000.
    static int momentNow(int slot, long dayTime) {
        if (slot == 2) return NUIT;
        if (slot == 1) return SOIR;
        // floorMod keeps t in 0..23999 even for negative or multi-day values: 30000 gives 6000 and
        // returns JOUR|APM = 3, while -1000 gives 23000 and returns JOUR = 1. Any slot other than
        // 1 or 2 reaches this daytime branch.
        long t = Math.floorMod(dayTime, 24000L);
        return JOUR | (t >= 6000 && t < 12000 ? APM : 0);
    }

    /**
     * Parallel to DURATIONS: the clip at index i lasts DURATIONS[i]. Both arrays hold 39 entries
     * and must stay aligned when either one is edited.
     */
    private static final String[] CLIPS = {"trinquer", "toast_groupe", "rire", "gratter_tete",
        "bras_de_fer", "bras_de_fer_fin", "muscles", "applaudir", "pleurer", "pfc", "pfc_pierre",
        "pfc_feuille", "pfc_ciseaux", "pfc_gagne", "pfc_perdu", "montrer", "hausser_epaules",
        "facepalm", "poignee_main", "calin", "saluer", "saute_mouton", "danse_folk_v2", "valse",
        "veillee", "tailleur", "tailleur_sortie", "s_evanouir", "faire_le_mort", "faire_le_mort_sortie",
        "haie_honneur", "garde_a_vous", "garde_a_vous_sortie", "demande_mariage", "demande_oui",
        "demande_non", "bataille_polochons", "coeur_mains", "pouce_leve"};

    private static final int[] DURATIONS = {48, 60, 36, 36, 60, 34, 36, 42, 40, 28, 24, 24, 24,
        30, 30, 20, 28, 32, 44, 64, 36, 320, 330, 168, 240, 16, 16, 104, 79, 14, 196, 72, 10, 60, 100, 56, 160, 36, 26};

    /**
     * A linear, case-sensitive search; an unknown name or null falls through to 40. Example:
     * saute_mouton is index 21, so it returns 320.
     */
    static int duration(String clip) {
        for (int i = 0; i < CLIPS.length; i++) if (CLIPS[i].equals(clip)) return DURATIONS[i];
        return 40;
    }

    /**
     * These are the scale factors px applies: 15/16 = 0.9375 for adults and 0.62 for children.
     */
    static final double ADULT = 15d / 16d;
    static final double CHILD = 0.62;

    /**
     * Scales a pixel measure by the adult or child factor, then divides by 16: px(144, false) =
     * 144 × 0.9375 / 16 = 8.4375, and px(144, true) = 144 × 0.62 / 16 = 5.58.
     */
    static double px(double px, boolean child) {
        return px * (child ? CHILD : ADULT) / 16d;
    }

    static final double SAUTE_PLACE_PX = 36;
    static final double SAUTE_HOP_PX = 144;

    /**
     * Like the SAUTE values, these are pixel measures for px; HAIE_GUEST_PX 140 becomes 140 ×
     * 0.9375 / 16 = 8.203125 for an adult.
     */
    static final double HAIE_GUEST_PX = 140;
    static final double HAIE_GUEST_START_PX = 46;
    static final double HAIE_SIDE_PX = 13;
    static final double HAIE_PAIR_PX = 20;

    static final byte S_PHASE = 32;

    /**
     * adult and child split on the same value, and 8 is the only child code, so exactly one of the
     * two holds for any byte.
     */
    static boolean adult(byte m) {
        return m != 8;
    }

    static boolean child(byte m) {
        return m == 8;
    }

    /**
     * True for 2..7, 17..42 and 45..48. False for 0, 1, 8..16, 43, 44, anything above 48 and any
     * negative byte.
     */
    static boolean working(byte act) {
        return act == 2 || act == 4
                || act == 3 || act == 5
                || act == 6 || act == 7
                || (act >= 17 && act <= 42)
                || (act >= 45 && act <= 48);
    }

    /**
     * These sets overlap, so one value can pass several tests: 11 satisfies strong, quarreller,
     * regular and elder, and 5, 9 and 14 are both mediator and elder. None of these predicates
     * accepts 8, the child code.
     */
    static boolean strong(byte m) {
        return m == 3 || m == 6 || m == 0
                || m == 10 || m == 11 || m == 19
                || m == 23 || m == 21 || m == 32
                || m == 34;
    }

    static boolean quarreller(byte m) {
        return m == 2 || m == 0 || m == 1
                || m == 20 || m == 11 || m == 19;
    }

    static boolean mediator(byte m) {
        return m == 5 || m == 9 || m == 6
                || m == 14;
    }

    static boolean regular(byte m) {
        return m == 0 || m == 11 || m == 10
                || m == 29 || m == 26 || m == 25;
    }

    static boolean elder(byte m) {
        return m == 5 || m == 14 || m == 9
                || m == 11;
    }

    /**
     * Effect ids 5..7 have no constant here.
     */
    static final byte FX_HEARTS = 0;
    static final byte FX_CONFETTI = 1;
    static final byte FX_NOTES = 2;
    static final byte FX_ZZZ = 3;
    static final byte FX_STARS = 4;
    static final byte FX_PETALS = 8;

    /**
     * GFX and GSND ids each span 128..143, with LAST marking the top and 134..142 unnamed. The two
     * sets reuse the same numbers.
     */
    static final int GFX_VOLLEY = 128;
    static final int GFX_TARGET_HIT = 129;
    static final int GFX_STEAM = 130;
    static final int GFX_STRIPE = 131;
    static final int GFX_DRUM_WAVE = 132;
    static final int GFX_MARCH_DUST = 133;
    static final int GFX_LAST = 143;

    static final int GSND_DRUM = 128;
    static final int GSND_MAIL = 129;
    static final int GSND_LADLE = 130;
    static final int GSND_VOLLEY = 131;
    static final int GSND_HORN = 132;
    static final int GSND_CHEER = 133;
    static final int GSND_LAST = 143;

    /**
     * Prop ids run contiguously from 40 to 49: GPROP up to 47, then WPROP 48 and 49.
     */
    static final int GPROP_BOL = 40;
    static final int GPROP_PAIN = 41;
    static final int GPROP_LOUCHE = 42;
    static final int GPROP_SAC = 43;
    static final int GPROP_GALON = 44;
    static final int GPROP_ETENDARD = 45;
    static final int GPROP_TAMBOUR = 46;
    static final int GPROP_BALUCHON = 47;
    static final int WPROP_PARCHEMIN = 48;
    static final int WPROP_ORIFLAMME = 49;

    /**
     * Indexed by the GUE_* constants, one per entry (0..10). Text in braces, such as {bourg} or
     * {rentree}, stays literal here.
     */
    static final String[] WAR_LINES = {
        "{rentree}", "Place ! Un heraut approche !", "Oyez, gens de {bourg} ! Un message pour vous !",
        "Mon maitre attend votre reponse.", "La guerre ?!", "Oh non...", "Ils vont voir !", "Aux armes, {bourg} !",
        "On ne se laissera pas faire !", "Maman, c'est quoi la guerre ?", "Vive {bourg} !"
    };

    static final int GUE_TEXT = 0;
    static final int GUE_HERALD_COMES = 1;
    static final int GUE_HERALD_HAIL = 2;
    static final int GUE_HERALD_WAIT = 3;
    static final int GUE_GASP = 4;
    static final int GUE_SAD = 5;
    static final int GUE_ANGRY = 6;
    static final int GUE_TO_ARMS = 7;
    static final int GUE_PROUD = 8;
    static final int GUE_KID = 9;
    static final int GUE_LONG_LIVE = 10;

    static final byte THROW_TOMATO = 0;
    static final byte THROW_FLOWER = 1;

    /**
     * Rows are indexed by kind ids 0..21 (22 rows), and entries within a row by that kind's prefix
     * constants below, for example LINES[QUERELLE][QUE_MEDIATE]. Ids from 32 up have no row here.
     */
    static final String[][] LINES = {
        {"Qui veut une tournee ?", "J'arrive !", "Et une tournee !", "A la sante de {fondateur} !", "A {bourg} !", "*hic*", "Sante !", "A la tienne !", "Encore une ?", "Tchin !"},
        {"Allez !", "Pousse !", "Qui est le plus fort ?", "Tu as triche !", "Plus fort !", "Le forgeron a perdu ?!", "Je te laisse gagner...", "On recommence demain !"},
        {"Pierre... feuille... ciseaux !", "Encore !", "Gagne !", "Egalite !", "Pas juste !"},
        {"Ton pain est plus dur que mes sabots !", "Et ta farine, c'est du platre !", "Tes poules picorent mon jardin !",
         "Ton ane braille toute la nuit !", "Allons, allons, mes amis...", "Sans rancune ?", "Sans rancune !", "C'est sa faute !", "Voleur de navets !", "Menteur !"},
        {"Hop !", "Attention le dos !", "Encore !", "J'ai gagne !", "A moi !"},
        {"Touche ! C'est toi le loup !", "Attrape-moi !", "Trop lent !", "Pouce !"},
        {"En avant la ronde !", "Tous ensemble !", "Attendez-moi !", "Plus vite !"},
        {"Il etait une fois, a {bourg}...", "La la la...", "Au clair de la lune...", "BOUH !", "Encore une histoire !"},
        {"*hic*", "Bonsoir madame", "Lalalaaa...", "Rentre chez toi, {a} !", "J'ai pas bu...", "Encore une petite..."},
        {
            "Oyez ! Le cochon du meunier est nomme bailli !",
            "Oyez ! Il est interdit de rire le mardi !",
            "Oyez ! La taxe sur les chaussettes double demain !",
            "Oyez ! Les poules devront porter un chapeau !",
            "Oyez ! Le puits sera ferme pour cause de grenouilles !",
            "Oyez ! Defense de siffler sous la lune !",
            "Oyez ! Les navets sont declares fruits !",
            "Oyez ! Chaque ane aura son jour de conge !",
            "Oyez ! Le soleil se levera une heure plus tard !",
            "Oyez ! Les chats sont nommes gardes !",
            "Oyez ! La soupe sera servie froide, par decret !",
            "Oyez ! Il faudra marcher a reculons le jeudi !",
            "Oyez ! Tournee generale a la taverne !",
            "Houuuu !", "Boooh !", "Hourra !"
        },
        {"Place a dame {a} !", "Bienvenue, {fondateur} !", "Vive {fondateur} !", "Notre village grandit !", "Place a la delegation de {origine} !"},
        {"Rien a signaler.", "Bonne garde.", "A vos ordres !"},
        {"Veux-tu m'epouser ?", "Oui !", "Non...", "Vive les maries !", "Oh non..."},
        {"Prends ca !", "A l'attaque !", "Pouce !"},
        {"Bienvenue a la delegation de {origine} !", "Salutations de {origine} !", "Vive {bourg} !", "Soyez les bienvenus !"},
        {"Revenez quand vous voulez !", "Merci pour l'accueil !", "Bon voyage !", "A bientot, amis de {origine} !"},
        {"Une caravane !", "Qu'est-ce que tu apportes ?", "Des tissus de {origine} !", "Doucement, les petits !"},
        {"Ca mord ! Ca mord fort !", "Il a une touche !", "Tiens bon, {a} !", "Tire ! Tire !", "Ma canne ! Elle va casser !",
         "Une bete de 2 metres !", "Quel monstre !", "Ne bougez plus... souriez !", "Il est plus grand que moi !",
         "Ce soir, poisson pour tout le village !", "Il etait grand comme ca ! Non, comme ca !",
         "Le roi de la riviere !", "Bravo, {a} !", "Il m'a regarde dans les yeux, je vous jure !"},
        {"{rentree}", "Place, place, ca arrive !", "Et une pile de plus !", "Moi aussi, je veux porter !",
         "Bravo a tous !", "A la sante du village !", "Quelle journee !", "Demain, on recommence !",
         "Ca, c'est du travail bien fait !", "Doucement, la pile penche !"},
        {"Nous voici reunis pour unir {a} et {b} !", "Oui, je le veux !", "Je vous declare unis !",
         "Vive les maries !", "Vive {a} et {b} !"},
        {"{rentree}", "Bravo !", "Vive {bourg} !", "Quel beau batiment !", "Hourra !", "Le village grandit !", "Merci aux bienfaiteurs !"},
        {"C'est la foire a {bourg} !", "Approchez, approchez !", "Du bon miel, des belles etoffes !",
         "Qui veut danser ?", "Bravo les danseurs !", "Encore une ronde !", "Vive la foire !", "A moi, a moi !"}
    };

    /**
     * Eight rows, one per garrison kind in id order 48..55, so DEFILE (55) is row 55 − 48 = 7.
     * Entries are chosen with the APL_, DIS_, PAS_, SAL_, PRO_, DEP_, RET_ and DEF_ constants, and
     * {cri}, {a}, {b} and {bourg} stay literal.
     */
    static final String[][] GARRISON_LINES = {
        {
            "Garde a vous !", "Present !", "Present, chef !", "Ici, chef !",
            "Soupe et pain pour tout le monde !", "Ventre creux aujourd'hui, les gars...", "{cri}",
            "Rompez !", "Alignez-vous, la-bas !", "Bien. Tout le monde est la.",
            "Casque droit, soldat !", "On a faim, chef...",
            "Ta garnison est prete, chef !", "Quel beau matin pour servir {bourg} !"
        },
        {
            "A la soupe !", "Au suivant !", "Merci, chef !", "Une bonne soupe, ca vous remet d'aplomb !",
            "Encore un peu de pain ?", "Pas de rab, ca fait des jaloux !", "Mmm... c'est chaud !",
            "Ca sent bon !", "Doucement, il y en a pour tout le monde !", "A la tienne, l'ami !",
            "Une soupe a la torche, ca a du charme.", "Chut, le village dort..."
        },
        {
            "En garde !", "Touche !", "Bien pare !", "Allez, {a} !", "Plus vite, la garde haute !",
            "Ha ! Trop lent !", "Point pour {a} !", "Point pour {b} !",
            "Bien joue, camarade !", "Saluez !", "Encore une ?", "Le maitre a vu, ca compte !"
        },
        {
            "Archers, en ligne !", "Bandez...", "Tirez !", "En plein dans le mille !",
            "Vous visez les nuages ?!", "Encore une volee !", "Bien groupe !",
            "Qui a touche le poteau ?", "Arc au pied !", "Le vent tourne, corrigez !", "Joli tir, {a} !"
        },
        {
            "{a}, avance !", "Pour tes bons services, te voila sergent !",
            "Pour tes bons services, te voila capitaine !", "Merci, chef ! Pour {bourg} !",
            "Vive {a} !", "Bravo !", "Il l'a bien merite !", "Porte ce galon avec honneur.",
            "Quel honneur...", "{cri}", "Le patron est la : salue-le !", "Je ne vous decevrai pas !"
        },
        {
            "Le grenier est vide... je rentre chez ma mere.", "Reviens vite, {a} !",
            "On garde ta place !", "Remplissez le grenier, je reviens !",
            "Bon courage, l'ami...", "Prends au moins mon quignon.", "A bientot, les gars.",
            "Sans soupe, pas de soldat...", "Tu vas nous manquer !", "Dis bonjour a ta mere !"
        },
        {
            "{a} est de retour !", "Te revoila, l'ami !", "J'ai senti la soupe depuis la route !",
            "Le grenier est plein, alors me voila !", "Bon retour parmi nous !",
            "Tu nous as manque !", "Allez, a la soupe !", "Ma mere vous salue !",
            "Tu as grossi, toi !", "Content de te revoir !"
        },
        {
            "En avant, marche !", "Halte !", "Saluez !", "Vive la garde !", "Vive {bourg} !",
            "Qu'ils sont beaux !", "Regarde, maman, les soldats !", "{cri}",
            "Au pas, au pas !", "Rompez les rangs !", "Bravo !", "Quelle allure !"
        }
    };

    /**
     * Indexes into LINES[TRINQUER], whose entries 7..9 have no constant.
     */
    static final int TRI_CALL = 0;
    static final int TRI_COMING = 1;
    static final int TRI_ROUND = 2;
    static final int TRI_TOAST_FOUNDER = 3;
    static final int TRI_TOAST_BOURG = 4;
    static final int TRI_HIC = 5;
    static final int TRI_CHEERS = 6;

    /**
     * Indexes into LINES[BRAS_DE_FER], whose entries 4, 6 and 7 have no constant.
     */
    static final int BRA_GO = 0;
    static final int BRA_PUSH = 1;
    static final int BRA_STRONG = 2;
    static final int BRA_CHEAT = 3;

    static final int BRA_SMITH_LOST = 5;

    static final int PFC_CALL = 0;
    static final int PFC_AGAIN = 1;
    static final int PFC_WON = 2;
    static final int PFC_TIE = 3;

    /**
     * Together, QUE_INSULT_A and QUE_INSULT_COUNT mark entries 0..3 as the insult range of
     * LINES[QUERELLE]; QUE_EXTRA (8) starts the last two, 8 and 9.
     */
    static final int QUE_INSULT_A = 0;
    static final int QUE_INSULT_COUNT = 4;

    static final int QUE_MEDIATE = 4;
    static final int QUE_SORRY_Q = 5;
    static final int QUE_SORRY_A = 6;
    static final int QUE_HIS_FAULT = 7;
    static final int QUE_EXTRA = 8;

    /**
     * These index the LINES rows for kinds 4..8; the missing numbers, such as RON 1 and 3, VEI 3
     * or IVR 5, are entries without a name.
     */
    static final int SAU_HOP = 0;
    static final int SAU_BACK = 1;
    static final int SAU_AGAIN = 2;
    static final int SAU_WON = 3;
    static final int CHA_TOUCH = 0;
    static final int CHA_TEASE = 1;
    static final int RON_GO = 0;
    static final int RON_LATE = 2;
    static final int VEI_ONCE = 0;
    static final int VEI_LALA = 1;
    static final int VEI_LUNE = 2;
    static final int VEI_MORE = 4;
    static final int IVR_HIC = 0;
    static final int IVR_MADAME = 1;
    static final int IVR_SING = 2;
    static final int IVR_GO_HOME = 3;
    static final int IVR_DENY = 4;

    /**
     * CRI_PROCLAIM and CRI_PROCLAIM_COUNT cover entries 0..11 of LINES[CRIEUR_HUE]. CRI_GOOD_NEWS
     * is entry 12, the thirteenth proclamation, which lies outside that range.
     */
    static final int CRI_PROCLAIM = 0;
    static final int CRI_PROCLAIM_COUNT = 12;
    static final int CRI_GOOD_NEWS = 12;
    static final int CRI_BOO = 13;
    static final int CRI_BOO2 = 14;
    static final int CRI_HOORAY = 15;
    static final int HAI_LADY = 0;
    static final int HAI_OWNER = 1;
    static final int HAI_OWNER_CHEER = 2;
    static final int HAI_GROWS = 3;
    static final int HAI_DELEGATION = 4;
    static final int REL_NOTHING = 0;
    static final int REL_GOOD = 1;
    static final int DEM_ASK = 0;
    static final int DEM_YES = 1;
    static final int DEM_NO = 2;
    static final int DEM_CHEER = 3;
    static final int DEM_SAD = 4;
    static final int NOC_OPEN = 0;
    static final int NOC_YES = 1;
    static final int NOC_UNITED = 2;
    static final int NOC_CHEER = 3;
    static final int NOC_CHEER2 = 4;
    static final int CER_CRY = 0;
    static final int CER_BRAVO = 1;
    static final int CER_BOURG = 2;
    static final int CER_BEAU = 3;
    static final int CER_HOURRA = 4;
    static final int CER_GROWS = 5;
    static final int CER_THANKS = 6;
    static final int FOI_OPEN = 0;
    static final int FOI_CALL = 1;
    static final int FOI_GOODS = 2;
    static final int FOI_DANCE = 3;
    static final int FOI_BRAVO = 4;
    static final int FOI_AGAIN = 5;
    static final int FOI_LONG_LIVE = 6;
    static final int FOI_ME = 7;
    static final int PAI_TAKE = 0;
    static final int PAI_ATTACK = 1;
    static final int ACC_WELCOME = 0;
    static final int ACC_GREET = 1;
    static final int ACC_CHEER = 2;
    static final int ADI_COME_BACK = 0;
    static final int ADI_THANKS = 1;
    static final int ADI_TRIP = 2;
    static final int CAR_CARAVAN = 0;
    static final int CAR_WHAT = 1;
    static final int CAR_GOODS = 2;
    static final int CAR_EASY = 3;

    /**
     * Indexes into LINES[RENTREE], whose entry 0 is the literal {rentree} placeholder, matching
     * WAR_LINES and the CEREMONIE row.
     */
    static final int REN_CRY = 0;
    static final int REN_COMING = 1;
    static final int REN_PILE = 2;
    static final int REN_KID = 3;
    static final int REN_BRAVO = 4;
    static final int REN_TOAST = 5;
    static final int REN_DAY = 6;
    static final int REN_TOMORROW = 7;
    static final int REN_WELL_DONE = 8;
    static final int REN_LEANS = 9;

    static final String RENTREE_NAME = "rt";

    /**
     * Indexes 0..13 name every entry of LINES[GROSSE_PRISE].
     */
    static final int GRO_BITE = 0;
    static final int GRO_TOUCH = 1;
    static final int GRO_HOLD = 2;
    static final int GRO_PULL = 3;
    static final int GRO_ROD = 4;
    static final int GRO_METRES = 5;
    static final int GRO_MONSTER = 6;
    static final int GRO_SMILE = 7;
    static final int GRO_KID = 8;
    static final int GRO_DINNER = 9;
    static final int GRO_TALE = 10;
    static final int GRO_KING = 11;
    static final int GRO_BRAVO = 12;
    static final int GRO_EYES = 13;

    /**
     * Indexes into GARRISON_LINES row 0; APL_PRESENT and APL_PRESENT_COUNT span entries 1..3, the
     * three roll-call answers.
     */
    static final int APL_ATTENTION = 0;
    static final int APL_PRESENT = 1;
    static final int APL_PRESENT_COUNT = 3;
    static final int APL_SOUP = 4;
    static final int APL_EMPTY = 5;
    static final int APL_CRY = 6;
    static final int APL_DISMISS = 7;
    static final int APL_ALIGN = 8;
    static final int APL_ALL_HERE = 9;
    static final int APL_HELMET = 10;
    static final int APL_HUNGRY = 11;
    static final int APL_OWNER = 12;
    static final int APL_MORNING = 13;
    static final int DIS_SOUP = 0;
    static final int DIS_NEXT = 1;
    static final int DIS_THANKS = 2;
    static final int DIS_GOOD = 3;
    static final int DIS_BREAD = 4;
    static final int DIS_NO_MORE = 5;
    static final int DIS_HOT = 6;
    static final int DIS_SMELL = 7;
    static final int DIS_EASY = 8;
    static final int DIS_CHEERS = 9;
    static final int DIS_TORCH = 10;
    static final int DIS_HUSH = 11;
    static final int PAS_GUARD = 0;
    static final int PAS_TOUCH = 1;
    static final int PAS_PARRY = 2;
    static final int PAS_GO_A = 3;
    static final int PAS_FASTER = 4;
    static final int PAS_SLOW = 5;
    static final int PAS_POINT_A = 6;
    static final int PAS_POINT_B = 7;
    static final int PAS_WELL = 8;
    static final int PAS_SALUTE = 9;
    static final int PAS_AGAIN = 10;
    static final int PAS_MASTER = 11;
    static final int SAL_LINE = 0;
    static final int SAL_DRAW = 1;
    static final int SAL_LOOSE = 2;
    static final int SAL_BULLSEYE = 3;
    static final int SAL_CLOUDS = 4;
    static final int SAL_AGAIN = 5;
    static final int SAL_GROUPED = 6;
    static final int SAL_POST = 7;
    static final int SAL_REST = 8;
    static final int SAL_WIND = 9;
    static final int SAL_NICE = 10;
    static final int PRO_FORWARD = 0;
    static final int PRO_SERGEANT = 1;
    static final int PRO_CAPTAIN = 2;
    static final int PRO_THANKS = 3;
    static final int PRO_LONG_LIVE = 4;
    static final int PRO_BRAVO = 5;
    static final int PRO_EARNED = 6;
    static final int PRO_HONOUR = 7;
    static final int PRO_WOW = 8;
    static final int PRO_CRY = 9;
    static final int PRO_OWNER = 10;
    static final int PRO_PROMISE = 11;
    static final int DEP_EMPTY = 0;
    static final int DEP_COME_BACK = 1;
    static final int DEP_KEEP = 2;
    static final int DEP_FILL = 3;
    static final int DEP_COURAGE = 4;
    static final int DEP_BREAD = 5;
    static final int DEP_BYE = 6;
    static final int DEP_NO_SOUP = 7;
    static final int DEP_MISS = 8;
    static final int DEP_MOTHER = 9;
    static final int RET_BACK = 0;
    static final int RET_HELLO = 1;
    static final int RET_SMELL = 2;
    static final int RET_FULL = 3;
    static final int RET_WELCOME = 4;
    static final int RET_MISSED = 5;
    static final int RET_SOUP = 6;
    static final int RET_MOTHER = 7;
    static final int RET_FAT = 8;
    static final int RET_GLAD = 9;
    static final int DEF_MARCH = 0;
    static final int DEF_HALT = 1;
    static final int DEF_SALUTE = 2;
    static final int DEF_GUARD = 3;
    static final int DEF_BOURG = 4;
    static final int DEF_HANDSOME = 5;
    static final int DEF_KID = 6;
    static final int DEF_CRY = 7;
    static final int DEF_STEP = 8;
    static final int DEF_DISMISS = 9;
    static final int DEF_BRAVO = 10;
    static final int DEF_STYLE = 11;

    /**
     * Fixed garrison values that applyConfig does not touch; in both gap pairs, min stays below
     * max (120 < 240 and 300 < 540).
     */
    static final int GARRISON_MEMBERS_MAX = 20;
    static final int GARRISON_PUBLIC_PERCENT = 40;
    static final int GARRISON_PUBLIC_MAX = 6;
    static final int GARRISON_RANK_MAX = 14;
    static final int GARRISON_QUEUE_MAX = 12;
    static final int GARRISON_PARADE_MAX = 12;
    static final int GARRISON_GAP_TRAINING_MIN = 120;
    static final int GARRISON_GAP_TRAINING_MAX = 240;
    static final int GARRISON_GAP_MIN = 300;
    static final int GARRISON_GAP_MAX = 540;
}
