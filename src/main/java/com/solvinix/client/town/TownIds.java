/*
 * Defines shared integer id tables for trades, activities, garrison actions, cues, sounds, props,
 * figure states and flag bits, plus static helpers that forward to TownFigure and TownNames. The
 * constants are plain ints, not enums, so several tables reuse the same numbers and a value only
 * has meaning in the field it is read from. metier() and activity() normalise raw values through
 * TownFigure defaults and then keep only the low byte. ownTrade() narrows a trade id further,
 * mapping anything outside the ordinary trades to NONE.
 */
package com.solvinix.client.town;

import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.TownNames;

public final class TownIds {

    /**
     * Trade ids run from 0 to 35 without gaps, then continue with INTENDANT at 36 and 38 to 42; no
     * name is declared for 37.
     */
    public static final int PAYSAN = 0, PAYSANNE = 1, MARCHAND = 2, FORGERON = 3,
            TAVERNIER = 4, MOINE = 5, GARDE = 6, CRIEUR = 7, ENFANT = 8;
    public static final int NOBLE = 9, CHASSEUR = 10, MEUNIER = 11, ALCHIMISTE = 12,
            HERBORISTE = 13, ERUDIT = 14, MAGE = 15, TISSERANDE = 16, CARTOGRAPHE = 17;
    public static final int ARCHER = 18, BOUCHER = 19, BOULANGER = 20, MACON = 21,
            REMOULEUR = 22, ARMURIER = 23, APICULTEUR = 24, BERGER = 25,
            PECHEUR = 26, INGENIEUR = 27;
    public static final int VOYAGEUR = 28;
    public static final int MENESTREL = 29;
    public static final int MENUISIER = 30, POTIER = 31,
            MAITRE_ARMES = 32, PALEFRENIER = 33,
            BATISSEUR = 34, FLEURISTE = 35;
    public static final int BUCHERON = 38, MINEUR = 39,
            CANTONNIER = 40, CHEF_DE_GARE = 41,
            AVIATEUR = 42;
    /**
     * One past the highest trade id, AVIATEUR at 42, so a test of m < METIERS accepts 0 to 42
     * inclusive.
     */
    public static final int METIERS = 43;
    /**
     * Sits just above the low byte, so metier() strips it from any value it masks.
     */
    public static final int TABLE = 0x100;

    /**
     * Activity ids. NONE is 0, which is also the value ownTrade() returns when it rejects a trade.
     */
    public static final int NONE = 0, LOOK = 1, HAMMER = 2, SERVE = 3, SELL = 4, READ = 5,
            FARM = 6, BELL = 7, SIT = 8, DRAW_WATER = 9, TALK = 10, SWEEP = 11,
            PATROL = 12, LAMPLIGHT = 13, WAIT = 14, ENTER = 15, SCENE = 16;
    public static final int BREW = 17, GATHER_HERBS = 18, STIR_CAULDRON = 19, STUDY = 20,
            ENCHANT = 21, WEAVE = 22, MAP = 23, SHOOT = 24, FLETCH = 25,
            CHOP = 26, BAKE = 27, CARVE_STONE = 28, GRIND = 29,
            FIT_ARMOR = 30, TEND_HIVE = 31, HERD = 32, FISH = 33,
            INSPECT_MACHINE = 34, WAIT_TRAIN = 35,
            PLAY_LUTE = 36, PLAY_DRUM = 37, SAW = 38, SHAPE_POT = 39,
            DRILL = 40, GROOM = 41, HAUL = 42;
    public static final int SNORE = 43, CHEER = 44;
    public static final int FISH_BANK = 45, MEND_NETS = 46, DRY_FISH = 47,
            SELL_FISH = 48, FIGHT_FISH = 49, SHOW_CATCH = 50, HOP_CHEER = 51;
    /**
     * These FIRST/LAST pairs are inclusive bounds. WORK spans 17 to 51, PROD 52 to 57, STREET 58
     * to 61 and GARE 62 to 63, back to back. AERO then jumps to 124 to 127.
     */
    public static final int WORK_FIRST = BREW, WORK_LAST = HOP_CHEER;
    public static final int FELL = 52, CARRY_LOGS = 53,
            SHEAR = 54, COLLECT_EGGS = 55,
            PICK_STONE = 56, STACK_GOODS = 57;
    public static final int PROD_FIRST = FELL, PROD_LAST = STACK_GOODS;
    public static final int PAVE_TAMP = 58,
            STREET_SWEEP = 59,
            PAVE_RESET = 60,
            BARROW = 61;
    public static final int STREET_FIRST = PAVE_TAMP, STREET_LAST = BARROW;
    public static final int SIGNAL_TRAIN = 62,
            CHECK_WATCH = 63;
    public static final int GARE_FIRST = SIGNAL_TRAIN, GARE_LAST = CHECK_WATCH;
    public static final int CHECK_WINDSOCK = 124,
            SKY_WATCH = 125, MARSHAL = 126,
            WIPE_GOGGLES = 127;
    public static final int AERO_FIRST = CHECK_WINDSOCK, AERO_LAST = WIPE_GOGGLES;
    public static final int INTENDANT = 36;
    /**
     * Garrison action ids span 96 to 108 inclusive, between the GARE and AERO activity ranges.
     */
    public static final int EAT_RATION = 96, QUEUE_RATION = 97, SERVE_RATION = 98,
            ROLL_CALL = 99, INSPECT = 100, SPAR = 101, VOLLEY = 102, SENTRY = 103,
            MARCH = 104, POLISH_GEAR = 105, HUNGRY_WAIT = 106,
            LEAVE_BUNDLE = 107, HAUL_SACK = 108;
    public static final int GARRISON_ACT_FIRST = EAT_RATION, GARRISON_ACT_LAST = HAUL_SACK;
    /**
     * The K_ values 48 to 55 reuse numbers from the activity table (48 is also SELL_FISH). They
     * must not be compared against activity fields.
     */
    public static final int K_APPEL_DU_MATIN = 48, K_DISTRIBUTION = 49, K_PASSE_D_ARMES = 50,
            K_SALVE = 51, K_PROMOTION = 52, K_DEPART_PERMISSION = 53,
            K_RETOUR_PERMISSION = 54, K_DEFILE = 55;
    public static final int R_GARRISON_HUNGRY = 80, R_GARRISON_MEAL = 81,
            R_GARRISON_PROMOTED = 82, R_GARRISON_LEAVE = 83, R_GARRISON_RETURN = 84,
            R_GARRISON_SALUTE = 85, R_GARRISON_ROLLCALL = 86, R_GARRISON_REFUSE = 87;
    public static final int GFX_VOLLEY = 128, GFX_TARGET_HIT = 129, GFX_STEAM = 130,
            GFX_STRIPE = 131, GFX_DRUM_WAVE = 132, GFX_MARCH_DUST = 133;
    /**
     * The cue range runs from 128 to 143, so it admits 16 ids while only six GFX names are
     * declared. The GSND ids reuse 128 to 133.
     */
    public static final int GCUE_FIRST = GFX_VOLLEY, GCUE_LAST = 143;
    public static final int GSND_DRUM = 128, GSND_MAIL = 129, GSND_LADLE = 130,
            GSND_VOLLEY = 131, GSND_HORN = 132, GSND_CHEER = 133;
    /**
     * The prop ids 40 to 47 also fall inside the trade and activity number ranges.
     */
    public static final int GPROP_BOL = 40, GPROP_PAIN = 41, GPROP_LOUCHE = 42,
            GPROP_SAC = 43, GPROP_GALON = 44, GPROP_ETENDARD = 45,
            GPROP_TAMBOUR = 46, GPROP_BALUCHON = 47;
    public static final int GPROP_FIRST = GPROP_BOL, GPROP_LAST = GPROP_BALUCHON;

    public static final int INSIDE = 0, WALKING = 1, ACTIVITY = 2;
    /**
     * Each flag is a distinct bit from 1 to 64, so they are combined with OR and tested with AND
     * within the low 7 bits.
     */
    public static final int FLAG_FROM_DOOR = 1, FLAG_HOOD = 1 << 1, FLAG_LANTERN = 1 << 2,
            FLAG_TORCH = 1 << 3, FLAG_TIPSY = 1 << 4, FLAG_SCENE = 1 << 5,
            FLAG_PORTAL = 1 << 6;
    public static final int MAX_FIGS = 128, GUEST_MIN = 100;

    /**
     * Holds only statics, so the private constructor blocks instances.
     */
    private TownIds() {}

    /**
     * Whatever metierOrDefault returns is cut to its low byte, so the result is always 0 to 255.
     */
    public static int metier(int metier) { return TownFigure.metierOrDefault(metier) & 0xFF; }

    /**
     * Same low-byte masking as metier(), applied to the activity default.
     */
    public static int activity(int figure) { return TownFigure.activityOrDefault(figure) & 0xFF; }

    static int ownTrade(int metier) {
        int m = metier(metier);
        // Keeps ids below METIERS except 36 and 37. For example, 3 stays 3, while 36 or 200 become
        // NONE, which is the same number as PAYSAN.
        return m < METIERS && m != INTENDANT && m != 37 ? m : NONE;
    }

    /**
     * These helpers pass their argument straight to TownFigure or TownNames and return the result
     * unchanged.
     */
    static boolean guest(int seed) { return TownFigure.isGuest(seed); }

    static boolean female(int seed) { return TownNames.female(seed); }

    public static String firstName(int metier, int seed) { return TownNames.calledName(metier, seed); }

    public static String label(int metier, int seed) { return TownNames.label(metier, seed); }

    static int mix(int x) { return TownNames.mix(x); }
}
