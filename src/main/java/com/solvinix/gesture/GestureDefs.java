/*
 * Builds a registry of immutable gesture definitions when the class loads, and answers lookups by
 * id, by clip name and by GUI page. The static initializer creates Def records, either directly or
 * through per-category builders that fill in fixed defaults. It hands each Def to add(), which
 * files it in two insertion-ordered maps, and alias() then points extra clip names at a Def that
 * is already added. Registration order matters: a repeated id replaces the stored Def, a clip
 * keeps its first owner, and an alias to an id not yet added is dropped. Alongside the sit timings
 * and mini-game constants, pure helpers derive arm-wrestling arrow sequences, tug-of-war beat
 * ticks and handshake move codes from their inputs alone.
 */
package com.solvinix.gesture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Définitions centralisées des gestes.
 *
 * Un geste est décrit par :
 *  - son identifiant court et le nom de son clip
 *  - sa durée en ticks
 *  - sa distance et son décalage latéral (duos)
 *  - le tick du contact et la fenêtre de contact parfait
 *  - sa page dans la GUI, sa boucle éventuelle et son clip de sortie
 *  - l'espace libre requis autour du joueur
 */
public final class GestureDefs {

    // ===================== PAGES DE LA GUI =====================
    public static final int PAGE_HIDDEN = -1;
    /**
     * These values match the page component of Def, and page(int) filters on them. PAGE_HIDDEN
     * (-1) marks definitions kept out of the menus, such as assis, haie_honneur and the internal
     * scene poses.
     */
    public static final int PAGE_MAIN = 0;
    public static final int PAGE_DANCES = 1;
    public static final int PAGE_DUO = 2;
    public static final int PAGE_MOODS = 3;
    public static final int PAGE_POSES = 4;
    public static final int PAGE_GROUP = 5;

    // ===================== IDENTIFIANTS =====================
    public static final String SALUER = "saluer";
    /**
     * These strings are keys for get(). SALUER, VALSE and most of the others hold the same
     * literals that the static initializer passes as Def ids, so get(VALSE) returns the valse Def.
     */
    public static final String MONTRER = "montrer";
    public static final String CHECK = "check";
    public static final String HIGHFIVE = "highfive";
    public static final String CALIN = "calin";
    public static final String ASSIS = "assis";
    public static final String ASSIS_ENSEMBLE = "assis_ensemble";
    public static final String APPLAUDIR = "applaudir";
    public static final String POIGNEE = "poignee_main";
    public static final String TRINQUER = "trinquer";
    public static final String PFC = "pfc";
    public static final String BATAILLE = "bataille_rire";
    public static final String VALSE = "valse";
    public static final String DEMANDE = "demande_mariage";
    public static final String BRAS_DE_FER = "bras_de_fer";
    public static final String CORDE = "tir_corde_duo";
    public static final String DEMANDE_REPONSE = "demande_reponse";

    /**
     * The class holds only static data and helpers, so no instance is created.
     */
    private GestureDefs() {}

    /**
     * The builders fix the category: dance() gives DANCE, mood() gives SOLO_UPPER, pose() gives
     * POSE, duo2() gives DUO and scene() gives SCENE. Def.duo(), fullSolo() and scene() test it.
     */
    public enum Type { SOLO_UPPER, SOLO_FULL, DANCE, POSE, DUO, SIT, SCENE }

    /** Déroulement particulier d'un duo. */
    public enum Script { NONE, BATAILLE, VALSE, DEMANDE, PFC, BRAS_DE_FER, PORTER, CORDE, SIMON, CANON }

    /**
     * Every Def is built with positional arguments, so each constructor call must follow this
     * component order exactly. For example, in the check Def the values 28, 0.95, 8, 8, 11 are
     * duration, distance, lateralPx, stepTicks and contactTick.
     */
    public record Def(
            String id,
            String name,
            /** Article FR du nom ("un", "une" ou "") */
            String article,
            Type type,
            /** Nom du clip */
            String clip,
            /** Durée du clip en ticks, -1 = sans fin fixe */
            int duration,
            /** Distance entre les participants en blocs, 0 = solo */
            double distance,
            /** Décalage latéral en pixels */
            double lateralPx,
            int stepTicks,
            /** Tick du contact, -1 = aucun */
            int contactTick,
            /** Début de la fenêtre de contact parfait */
            int perfectFrom,
            /** Fin de la fenêtre de contact parfait */
            int perfectTo,
            double armorPx,
            /** Demande l'accord de l'autre à chaque fois */
            boolean consentEveryTime,
            String glyph,
            int color,
            /** GUI : page où apparaît le geste (PAGE_*), -1 = caché */
            int page,
            /** Texte d'aide affiché dans la GUI */
            String hint,
            /** Début de la boucle, -1 = pas de boucle */
            int loopStart,
            /** Fin de la boucle */
            int loopEnd,
            /** Clip de sortie ; "" = aucun */
            String exitClip,
            /** Durée du clip de sortie */
            int exitTicks,
            /** Blocs libres requis devant, derrière et sur les côtés. */
            double front,
            double back,
            double side,
            Script script
    ) {
        /**
         * True only for Type.DUO, which covers the short greetings, the long duo2 gestures and
         * both carrying gestures.
         */
        public boolean duo() { return type == Type.DUO; }

        /**
         * Lower-cases the name with the root locale, then joins the article. An empty article
         * returns the bare name, an article ending in an apostrophe is glued on directly, and any
         * other article gets a space. For instance, une and Valse give une valse, while S'asseoir
         * with an empty article gives s'asseoir.
         */
        public String withArticle() {
            String n = name.toLowerCase(Locale.ROOT);
            return article.isEmpty() ? n
                    : article.endsWith("'") ? article + n : article + " " + n;
        }

        /**
         * Among the definitions built in this file, only highfive sets a window (10 to 20, around
         * its contact at tick 15), so only it returns true. The others pass 0 and 0 and get false.
         */
        public boolean hasPerfect() { return perfectTo > perfectFrom; }

        /** Boucle intérieure définie (ex. valse). */
        public boolean loops() { return loopStart >= 0 && loopEnd > loopStart; }

        /** Geste solo du corps entier : SOLO_FULL, DANCE, POSE. */
        public boolean fullSolo() {
            // SOLO_UPPER, SIT, DUO and SCENE all return false here.
            return type == Type.SOLO_FULL || type == Type.DANCE || type == Type.POSE;
        }

        /**
         * Holds for every scene() entry on page 5 and also for haie_honneur, which is added
         * directly and is hidden.
         */
        public boolean scene() { return type == Type.SCENE; }

        /**
         * Any positive clearance makes this true. For example, garde_a_vous passes 0, 0, 0 and
         * needs no space, while moonwalk with 0.30, 1.5, 0.30 does. Zero or negative values count
         * as no requirement.
         */
        public boolean needsSpace() {
            return front > 0.0 || back > 0.0 || side > 0.0;
        }
    }

    // ===================== PIERRE - FEUILLE - CISEAUX =====================
    public static final String[] PFC_THROWS = {"", "pfc_pierre", "pfc_feuille", "pfc_ciseaux"};
    /**
     * Parallel to PFC_THROWS and PFC_GLYPHS: the same index picks a sign's clip, label and symbol.
     * The three signs sit at indices 1 to 3, and index 0 is left empty in all three arrays.
     */
    public static final String[] PFC_NAMES = {"", "Pierre", "Feuille", "Ciseaux"};
    public static final String[] PFC_GLYPHS = {"", "✊", "✋", "✌"};

    public static final String CLIP_PFC_WIN = "pfc_gagne";
    public static final String CLIP_PFC_LOSE = "pfc_perdu";
    public static final int PFC_COUNT_TICKS = 28;
    public static final int PFC_THROW_TICKS = 24;
    public static final int PFC_RESULT_TICKS = 30;
    public static final int PFC_REVEAL_TICKS = 30;

    public static final int PFC_SIGN_TICKS = 72;
    /** Manches pour gagner le match. */
    public static final int PFC_TARGET_WINS = 2;
    /** Nombre max de manches. */
    public static final int PFC_MAX_ROUNDS = 5;
    /** Délai pour choisir son signe. */
    public static final int PFC_PICK_TICKS = 70;
    /** Nombre max de délais dépassés. */
    public static final int PFC_MAX_TIMEOUTS = 2;
    public static final int PFC_REMATCH_TICKS = 160;

    // ===================== VALSE =====================
    public static final String CLIP_VALSE_EXIT = "valse_sortie";
    /** Seconde sortie de la valse. */
    public static final String CLIP_VALSE_EXIT_B = "valse_sortie_b";
    public static final int VALSE_EXIT_TICKS = 40;
    /**
     * The valse Def loops from tick 24 to tick 168, a span of 144 ticks, which is exactly four
     * measures of 36.
     */
    public static final int VALSE_MEASURE = 36;

    // ===================== DEMANDE EN MARIAGE =====================
    public static final String CLIP_DEMANDE_OUI = "demande_oui";
    public static final String CLIP_DEMANDE_NON = "demande_non";
    public static final int DEMANDE_OUI_TICKS = 100;
    public static final int DEMANDE_NON_TICKS = 56;

    // ===================== BATAILLE POUR RIRE =====================
    public static final String FAIRE_LE_MORT = "faire_le_mort";
    public static final String RIRE = "rire";

    // ===================== BRAS DE FER =====================
    public static final String CLIP_BRAS_FIN = "bras_de_fer_fin";
    public static final int BRAS_FIN_TICKS = 34;
    public static final int ARM_COUNT_TICKS = 45;
    public static final int ARM_MISS_TICKS = 10;
    public static final int ARM_SEQ = 512;
    /**
     * Indexed by the 0 to 3 codes that armSequence writes and armArrow returns: 0 is up, 1 is
     * left, 2 is down and 3 is right.
     */
    public static final String[] ARM_ARROWS = {"↑", "←", "↓", "→"};

    // ===================== TIR À LA CORDE DUO =====================
    public static final String CLIP_CORDE_GARDE = "tir_corde_duo_garde";
    public static final String CLIP_CORDE_FORTE = "tir_corde_duo_forte";
    public static final String CLIP_CORDE_FAIBLE = "tir_corde_duo_faible";
    public static final String CLIP_CORDE_GLISSADE = "tir_corde_duo_glissade";
    public static final String CLIP_CORDE_VICTOIRE = "tir_corde_duo_victoire";
    public static final String CLIP_CORDE_DEFAITE = "tir_corde_duo_defaite";

    public static final int CORDE_ENTRY_TICKS = 16;
    public static final int CORDE_COUNT_TICKS = 30;
    /** Écart en ticks entre deux tractions lentes */
    public static final int CORDE_BEAT = 10;
    /** Écart en ticks entre deux tractions rapides */
    public static final int CORDE_BEAT_FAST = 8;
    /**
     * By cordeBeatAt, the last pull index CORDE_LAST lands at tick 792, just inside this limit.
     */
    public static final int CORDE_LIMIT = 800;
    /** Tick à partir duquel le tempo accélère */
    public static final int CORDE_FAST_FROM = 600;
    public static final int CORDE_WINDOW = 2;
    public static final int CORDE_SLIP_TICKS = 10;
    public static final int CORDE_VICTOIRE_TICKS = 64;
    public static final int CORDE_DEFAITE_TICKS = 62;

    /** Impulsions des tractions : forte, faible, glissade. */
    public static final float CORDE_STRONG = 0.10f;
    /**
     * A strong pull moves 2.5 times as far as a weak one (0.10 against 0.04), and a slip moves
     * slightly less than a weak pull.
     */
    public static final float CORDE_WEAK = 0.04f;
    public static final float CORDE_SLIP = 0.03f;
    public static final float CORDE_SHIFT_PX = 24f;

    public static final float CORDE_END_WIN_PX = -4.45f;
    public static final float CORDE_END_LOSE_PX = 9.65f;
    /** Index de la dernière traction. */
    public static final int CORDE_LAST = 84;

    /**
     * Fills out with one arrow code from 0 to 3 per slot, each computed from only the seed and the
     * index through an integer hash. The same seed and array length therefore always produce the
     * same sequence, and an empty array is left untouched.
     */
    public static void armSequence(int seed, byte[] out) {
        for (int i = 0; i < out.length; i++) {
            // Combines the seed with the index times a fixed constant. The shifts and
            // multiplications that follow scramble the bits before two of them are taken.
            int h = seed ^ (i * -1640531527);
            h ^= h >>> 16;
            h *= -2048144789;
            h ^= h >>> 13;
            h *= -1028477387;
            h ^= h >>> 16;
            // Keeps bits 7 and 8 of the mixed hash, giving a value from 0 to 3.
            int v = (h >>> 7) & 3;
            // jamais 3 fois d'affilée la même flèche
            if (i >= 2 && out[i - 1] == out[i - 2] && v == out[i - 1]) {
                // This runs only when the two previous codes match and v would repeat them. Adding
                // 1 plus a value from 0 to 2 shifts v by 1 to 3 modulo 4, so the result always
                // differs. Example: v = 2 with ((h >>> 11) & 0xFFFF) % 3 = 1 gives (2 + 1 + 1) & 3
                // = 0.
                v = (v + 1 + ((h >>> 11) & 0xFFFF) % 3) & 3;
            }
            // The repeat check reads earlier slots of out, so slots must be written in index
            // order. The byte cast keeps the values 0 to 3 unchanged.
            out[i] = (byte) v;
        }
    }

    /**
     * Returns 0, the up arrow, for a null or empty sequence instead of failing.
     */
    public static int armArrow(byte[] seq, int i) {
        if (seq == null || seq.length == 0) return 0;
        // floorMod wraps any index into range, including negatives. With 512 entries, i = 512
        // reads slot 0 and i = -1 reads slot 511.
        return seq[Math.floorMod(i, seq.length)];
    }

    /** Position (tick d'animation) de la traction k. */
    public static int cordeBeatAt(int k) {
        // Number of slow pulls: 600 / 10 = 60, so pulls 0 to 60 sit on the 10-tick grid.
        int slow = CORDE_FAST_FROM / CORDE_BEAT;
        // Past pull 60 the spacing drops to 8 ticks. Pull 61 falls at 600 + 8 = 608, and
        // CORDE_LAST (84) falls at 600 + 24 * 8 = 792. A negative k gives a negative tick.
        return k <= slow ? k * CORDE_BEAT
                : CORDE_FAST_FROM + (k - slow) * CORDE_BEAT_FAST;
    }

    /** Index de traction le plus proche d'un tick d'animation, borné au match. */
    public static int cordeBeatNear(float rel) {
        // The inverse of cordeBeatAt, rounding to the nearest pull on each side of tick 600. rel =
        // 605 gives 60 + round(5 / 8) = 61, and rel = 595 gives round(59.5) = 60 because
        // Math.round rounds halves up.
        int k = rel < CORDE_FAST_FROM
                ? Math.round(rel / CORDE_BEAT)
                : CORDE_FAST_FROM / CORDE_BEAT + Math.round((rel - CORDE_FAST_FROM) / CORDE_BEAT_FAST);
        // Clamps to pulls 0 to 84. rel = -20 gives -2, which becomes 0; rel = 900 gives 60 +
        // round(37.5) = 98, which becomes 84.
        return Math.max(0, Math.min(CORDE_LAST, k));
    }

    /** 0 = gauche, 1 = droite, en alternance. */
    public static int cordeKey(int k) { return k & 1; }

    // ===================== POIGNÉE DE MAIN SECRÈTE (SIMON) ================
    public static final String POIGNEE_SECRETE = "poignee_secrete";
    public static final String POIGNEE_REJOUER = "poignee_rejouer";
    public static final String CLIP_SIMON_ATTENTE = "poignee_attente";
    public static final String CLIP_SIMON_HOCHE = "poignee_hoche";
    public static final String CLIP_SIMON_RATE = "poignee_rate";
    public static final String CLIP_SIMON_RECORD = "poignee_record";

    /**
     * The index into this array is the move code returned by simonCode. SIMON_NAMES and
     * SIMON_TICKS are parallel to it, so all three arrays must keep the same six-entry order.
     */
    public static final String[] SIMON_CLIPS = {
            "poignee_haut", "poignee_bas", "poignee_poing",
            "poignee_coude", "poignee_pistolets", "poignee_reverence"};
    public static final String[] SIMON_NAMES = {
            "Tape haut", "Tape bas", "Poing", "Coude", "Pistolets", "Reverence"};
    /**
     * Clip lengths in ticks per move code; for example, code 2 (poignee_poing) lasts 14 ticks.
     */
    public static final int[] SIMON_TICKS = {12, 12, 14, 12, 12, 14};

    public static final int SIMON_ENTRY_TICKS = 10;
    public static final int SIMON_HOCHE_TICKS = 10;
    public static final int SIMON_RATE_TICKS = 44;
    public static final int SIMON_RECORD_TICKS = 32;
    public static final int SIMON_TIME = 40;
    public static final int SIMON_MARGIN = 4;
    public static final int SIMON_MIN_RECORD = 3;
    public static final int SIMON_MAX = 32;
    public static final float SIMON_FAST = 1.25f;

    /**
     * Linear search over the six move clips. Returns the index as the move code, or -1 for null or
     * for any other clip, because equals never matches null.
     */
    public static int simonCode(String clip) {
        for (int i = 0; i < SIMON_CLIPS.length; i++) {
            if (SIMON_CLIPS[i].equals(clip)) return i;
        }
        return -1;
    }

    // ===================== ROULETTE CONFETTIS =====================
    public static final String CANON = "canon_confettis";
    public static final String CLIP_CANON_TENIR = "canon_tenir";
    public static final String CLIP_CANON_CLIC = "canon_clic";
    public static final String CLIP_CANON_CLIC_AUTRE = "canon_clic_autre";
    public static final String CLIP_CANON_BOUM = "canon_boum";
    public static final String CLIP_CANON_BOUM_AUTRE = "canon_boum_autre";

    /** 6 coups, un seul chargé. */
    public static final int CANON_SHOTS = 6;
    public static final int CANON_ENTRY_TICKS = 24;
    public static final int CANON_CLIC_TICKS = 32;
    public static final int CANON_BOUM_TICKS = 28;
    public static final int CANON_HIT = 14;
    public static final int CANON_TIME = 160;

    // ===================== PORTERS =====================
    public static final String PORTER_DOS = "porter_dos";
    public static final String PORTER_BRAS = "porter_bras";
    public static final String PORTER_TRIOMPHE = "porter_triomphe";

    /**
     * Maps id to Def in registration order, which is also the order of all() and page(). Both maps
     * must be declared above the static block, because static initializers run top to bottom and
     * add() would otherwise find them null.
     */
    private static final Map<String, Def> DEFS = new LinkedHashMap<>();
    /**
     * Maps clip name to Def. add() fills it with each Def's main clip and alias() with extra
     * clips, always through putIfAbsent, so the first owner of a clip wins.
     */
    private static final Map<String, Def> BY_CLIP = new LinkedHashMap<>();

    static {
        // ---------- SOLO : haut du corps ----------
        add(new Def("saluer", "Saluer", "un", Type.SOLO_UPPER, "saluer",
                36, 0, 0, 0, -1, 0, 0, 0, false, "☺", 0xFFD24A, 0,
                "Un coucou de la main (marche possible)", -1, -1, "", 0, 0, 0, 0, Script.NONE));
        // Upper-body solos are added directly, with page 0, no loop, no exit clip and no
        // clearance.
        add(new Def("montrer", "Montrer", "un", Type.SOLO_UPPER, "montrer",
                20, 0, 0, 0, -1, 0, 0, 0, false, "◎", 0x8FD3FF, 0,
                "Marqueur 6 s sur le bloc vise (64 blocs)", -1, -1, "", 0, 0, 0, 0, Script.NONE));
        add(new Def("applaudir", "Applaudir", "un", Type.SOLO_UPPER, "applaudir",
                42, 0, 0, 0, -1, 0, 0, 0, false, "✺", 0x9FE07A, 0,
                "Bravo ! (marche possible)", -1, -1, "", 0, 0, 0, 0, Script.NONE));

        // ---------- DUOS COURTS : salutations / interactions ----------
        add(new Def("check", "Check", "un", Type.DUO, "check",
                28, 0.95, 8, 8, 11, 0, 0, 1, false, "✊", 0xFFB070, 0,
                "Poing contre poing", -1, -1, "", 0, 0, 0, 0, Script.NONE));
        // Perfect-contact window from tick 10 to 20, with contact at 15, distance 0.75 and a
        // lateral offset of 13.
        add(new Def("highfive", "Tape-la", "un", Type.DUO, "highfive",
                36, 0.75, 13, 8, 15, 10, 20, 1, false, "✋", 0xFFE070, 0,
                "", -1, -1, "", 0, 0, 0, 0, Script.NONE));

        // Câlin : toujours sur accord de l'autre
        add(new Def("calin", "Calin", "un", Type.DUO, "calin",
                64, 0.525, 0, 8, 14, 0, 0, 1, true, "❤", 0xFF7A9A, 0,
                "Toujours sur accord de l'autre", -1, -1, "", 0, 0, 0, 0, Script.NONE));

        // ---------- ASSIS (caché) ----------
        add(new Def("assis", "S'asseoir", "", Type.SIT, "assis_descente",
                -1, 0, 0, 0, -1, 0, 0, 0, false, "▄", 0xC9A227, -1,
                "", -1, -1, "", 0, 0, 0, 0, Script.NONE));
        // A hidden duo whose id and clip are both assis_ensemble, the same string as
        // CLIP_SIT_TOGETHER. Duration -1 marks no fixed end, and the players sit 1.0 block apart.
        add(new Def("assis_ensemble", "S'asseoir ensemble", "", Type.DUO, "assis_ensemble",
                -1, 1.0, 0, 0, 8, 0, 0, 0, false, "▄", 0xC9A227, -1,
                "", -1, -1, "", 0, 0, 0, 0, Script.NONE));

        // ---------- SOLO CORPS ENTIER : danses ----------
        dance("moonwalk", "Moonwalk", "moonwalk_v2", 330, 10, "☽",
                0xC8B6FF, "Glisse en arriere (1,5 bloc libre derriere)",
                0.30, 1.5, 0.30);
        // The dance() arguments after the hint are front, back and side clearance. Each dance
        // loops from its loopStart (here 10) to its duration (330) and has no exit clip.
        dance("disco", "Disco", "danse_disco_v2", 330, 10, "✦",
                0xFF8FD8, "Fievre du samedi soir",
                0.60, 0.6, 0.6);
        dance("robot", "Robot", "danse_robot_v2", 396, 12, "⧈",
                0x9FD3E8, "Mouvements saccades",
                0.40, 0.4, 0.4);
        dance("folk", "Folk", "danse_folk_v2", 330, 10, "♫",
                0xF2C46D, "Danse de village (1 bloc libre devant)",
                1.0, 0.4, 0.6);
        dance("popstar", "Pop star", "danse_popstar_v2", 330, 10, "★",
                0xFFD24A, "Choregraphie de scene",
                0.40, 1.0, 0.6);
        dance("breakdance_1", "Break 1", "breakdance_1", 330, 10, "⟲",
                0xFF9A5A, "Toprock, six-step, freeze (au sol)",
                1.2, 1.2, 1.2);
        dance("breakdance_2", "Break 2", "breakdance_2", 330, 10, "⟳",
                0xFF7A5A, "Coupole, moulin, baby freeze (au sol)",
                1.2, 1.2, 1.2);
        dance("breakdance_3", "Break 3", "breakdance_3", 330, 10, "✪",
                0xFF5A6E, "Figures au sol et saut",
                1.2, 1.2, 1.2);
        dance("charleston", "Charleston", "charleston", 136, 8, "♠",
                0xE0A8FF, "Annees folles : kicks devant et derriere",
                0.80, 0.8, 0.4);
        dance("vogue", "Vogue", "vogue", 170, 10, "◈",
                0xC77DFF, "Poses de magazine en step-touch",
                0.40, 0.4, 0.7);
        dance("shuffle", "Shuffle", "shuffle", 136, 8, "≋",
                0xB59CFF, "Running man sur place",
                0.40, 0.5, 0.3);

        // ---------- HUMEURS ----------
        mood("rire", "Rire", "rire", 36, "☻", 0xFFE070, "Mort de rire (marche possible)");
        // Moods go through mood(), which gives upper body, page 3, no article and no loop.
        mood("pleurer", "Pleurer", "pleurer", 40, "☂", 0x8FB8FF, "Snif... (marche possible)");
        mood("facepalm", "Facepalm", "facepalm", 32, "✋", 0xD9A07A, "La main sur le visage (marche possible)");
        mood("hausser_epaules", "Bof", "hausser_epaules", 28, "?", 0xC9C9D6, "Hausser les epaules (marche possible)");
        mood("pouce_leve", "Pouce", "pouce_leve", 26, "✔", 0x9FE07A, "Pouce leve (marche possible)");
        mood("coeur_mains", "Coeur", "coeur_mains", 36, "♥", 0xFF7A9A, "Un coeur avec les mains (marche possible)");
        mood("gratter_tete", "Hmm...", "gratter_tete", 36, "✎", 0xD6C08F, "Se gratter la tete (marche possible)");
        mood("muscles", "Muscles", "muscles", 36, "⚡", 0xFFB070, "Montrer ses muscles (marche possible)");

        // ---------- SOLO CORPS ENTIER ----------
        add(new Def("mannequin", "Mannequin", "", Type.SOLO_FULL, "mannequin",
                84, 0, 0, 0, -1, 0, 0, 0, false, "✧", 0xE7C6FF, 3,
                "Pose de mannequin, un tour sur soi", -1, -1, "", 0, 0.4, 0.4, 0.4, Script.NONE));
        // These full-body solos also appear on page 3 with the moods. Their clearance comes last;
        // for s_evanouir it is 0.3 front, 1.5 back and 0.4 side.
        add(new Def("s_evanouir", "S'evanouir", "", Type.SOLO_FULL, "s_evanouir",
                104, 0, 0, 0, -1, 0, 0, 0, false, "✱", 0xB8C0CC, 3,
                "Tomber dans les pommes (1,5 bloc libre derriere)", -1, -1, "", 0, 0.3, 1.5, 0.4, Script.NONE));
        add(new Def("reverence_royale", "Reverence royale", "une", Type.SOLO_FULL, "reverence_royale",
                84, 0, 0, 0, -1, 0, 0, 0, false, "⚜", 0xD9A8FF, 3,
                "Grand salut de cour (1 bloc libre derriere)", -1, -1, "", 0, 0.3, 1.0, 0.4, Script.NONE));

        // ---------- POSES ----------
        pose("a_genoux_1", "A genoux", "a_genoux_1", 72, 12, 12, "▽", 0xD6C08F, "Un genou a terre", 0.3, 0.3, 0.3);
        // pose() takes loopStart and then exitTicks, so a_genoux_2 loops from 12 to 72 and leaves
        // through a_genoux_2_sortie in 12 ticks.
        pose("a_genoux_2", "Deux genoux", "a_genoux_2", 72, 12, 12, "▼", 0xC9A227, "A genoux", 0.3, 0.3, 0.3);
        pose("tailleur", "Tailleur", "tailleur", 96, 16, 14, "☯", 0x9FE0C8, "Assis en tailleur, mediter", 0.3, 0.5, 0.3);
        pose("garde_a_vous", "Garde-a-vous", "garde_a_vous", 72, 12, 10, "⚑", 0x8FD3FF, "Au garde-a-vous, salut", 0, 0, 0);
        pose("allonge_dos", "Sur le dos", "allonge_dos", 80, 16, 14, "☁", 0x9FC8FF, "S'allonger sur le dos (1,5 bloc derriere)", 0.3, 1.5, 0.4);
        pose("allonge_ventre", "Sur le ventre", "allonge_ventre", 80, 16, 14, "☰", 0x9FB8E0, "S'allonger sur le ventre (1,5 bloc devant)", 1.5, 0.4, 0.4);
        pose("quatre_pattes", "4 pattes", "quatre_pattes", 74, 14, 14, "⚃", 0xD9A07A, "A quatre pattes", 1.0, 0.5, 0.3);
        pose("faire_le_mort", "Faire le mort", "faire_le_mort", 79, 19, 14, "☠", 0xAAB3C2, "Etendu par terre (1,8 bloc libre derriere)", 0.4, 1.8, 0.4);
        pose("allonge_lit", "Au lit", "allonge_lit", 80, 16, 14, "☾", 0x9FB8E0, "Mets-toi a cote d'un lit, dos au lit", 0, 0, 0);
        // Must follow the quatre_pattes pose, since alias() ignores ids not yet in DEFS. The
        // walking clip then resolves to the same Def.
        alias("quatre_pattes_marche", "quatre_pattes");
        pose("appuye_mur", "Contre un mur", "appuye_mur", 78, 14, 12, "▐", 0xC9A227, "Dos contre le mur derriere toi, bras croises", 0, 0, 0);

        // ---------- DUOS LONGS & MISE EN SCENE (page 2) ----------
        duo2("poignee_main", "Poignee de main", "une", "poignee_main", 44,
                0.75, 8, 9, 1.0, "⇄", 0xFFC890,
                "Marche conclu !", -1, -1, Script.NONE);
        // The duo2 arguments after the clip are duration, distance, lateralPx, contactTick and
        // armorPx. So trinquer stands 0.875 blocks apart and makes contact at tick 12.
        duo2("trinquer", "Trinquer", "", "trinquer", 48,
                0.875, 8, 12, 1.0, "☕", 0xF2C46D,
                "A la tienne !", -1, -1, Script.NONE);
        // This and the other scripted mini-game duos pass -1 as contactTick, meaning they have no
        // contact tick.
        duo2("pfc", "Pierre-feuille-ciseaux", "un", "pfc", 28,
                1.375, 0, -1, 0, "✌", 0x9FE07A,
                "Choisis ton signe, 1, 2, 3 !", -1, -1, Script.PFC);
        duo2("bataille_rire", "Bataille pour rire", "une", "bataille_rire", 104,
                1.5, 0, -1, 0, "⚔", 0xFF9A5A,
                "Combat au ralenti, personne n'est touche", -1, -1, Script.BATAILLE);
        // loopStart 24 and loopEnd 168 make loops() true. A duo2 gesture without a loop passes -1,
        // -1, which keeps loops() false.
        duo2("valse", "Valse", "une", "valse", 168,
                0.75, 0, 10, 1.0, "♪", 0xE7A6FF,
                "En boucle ; bouge pour finir la mesure et saluer", 24, 168, Script.VALSE);
        // Only this duo2 call uses Script.DEMANDE, so it is the only one built with
        // consentEveryTime true.
        duo2("demande_mariage", "Demande en mariage", "une", "demande_mariage", 60,
                1.0, 0, -1, 0.0, "♡", 0xFF7AA6,
                "Un genou a terre... l'autre repond oui ou non", 20, 60, Script.DEMANDE);
        // Stands 1.9375 blocks apart with a contact at tick 16, and loops from 20 to 60.
        duo2("bras_de_fer", "Bras de fer", "un", "bras_de_fer", 60,
                1.9375, 10, 16, 0.0, "⚖", 0xFF8A5A,
                "Un bloc plein entre vous ; tape les fleches avec tes touches de deplacement, sans te tromper", 20, 60, Script.BRAS_DE_FER);
        duo2("tir_corde_duo", "Tir a la corde (duel)", "un", "tir_corde_duo", 16,
                4.0, 10, -1, 0.0, "⇄", 0xE6B98A,
                "Tire en rythme : gauche, droite, au bon moment", -1, -1, Script.CORDE);
        // Variantes internes.
        for (String c : new String[]{CLIP_CORDE_GARDE, CLIP_CORDE_FORTE, CLIP_CORDE_FAIBLE,
                CLIP_CORDE_GLISSADE, CLIP_CORDE_VICTOIRE, CLIP_CORDE_DEFAITE}) {
            // The six internal tug-of-war clips resolve through byClip to the tir_corde_duo Def
            // registered just above.
            alias(c, "tir_corde_duo");
        }
        // Both secret-handshake duos share the clip poignee_secrete. Because BY_CLIP keeps the
        // first owner, byClip on that clip returns this Def, not poignee_rejouer.
        duo2("poignee_secrete", "Poignee secrete", "une", "poignee_secrete", 10,
                0.94, 14, -1, 1.0, "✋", 0xF2C46D,
                "Chacun son tour : refais la suite et ajoute un geste", -1, -1, Script.SIMON);
        // Même clip : rejouer une poignée enregistrée.
        duo2("poignee_rejouer", "Notre poignee secrete", "", "poignee_secrete", 10,
                0.94, 14, -1, 1.0, "☯", 0xF2D99A,
                "Rejouez votre poignee enregistree (record de 3 gestes ou plus)", -1, -1, Script.SIMON);
        duo2("canon_confettis", "Roulette confettis", "une", "canon_confettis", 24,
                1.5, 0, -1, 0.0, "✹", 0xFF8A5A,
                "6 coups, un seul charge : sur toi, ou retourne le revolver (1 fois)", -1, -1, Script.CANON);
        // Variantes.
        for (String c : new String[]{CLIP_CANON_TENIR, CLIP_CANON_CLIC, CLIP_CANON_CLIC_AUTRE,
                CLIP_CANON_BOUM, CLIP_CANON_BOUM_AUTRE}) {
            // These variant clips can map to canon_confettis only because that Def was added by
            // the previous call.
            alias(c, "canon_confettis");
        }
        // Reads SIMON_CLIPS, which is initialized earlier in textual order, so the array is
        // already filled when this block runs.
        for (String c : SIMON_CLIPS) {
            alias(c, "poignee_secrete");
        }
        // The same literals as CLIP_SIMON_ATTENTE, CLIP_SIMON_HOCHE, CLIP_SIMON_RATE and
        // CLIP_SIMON_RECORD.
        for (String c : new String[]{"poignee_attente", "poignee_hoche",
                "poignee_rate", "poignee_record"}) {
            alias(c, "poignee_secrete");
        }

        // Carrying gestures are added directly because they need an exit clip and consent on every
        // use. duo2 cannot give either, since it fixes the exit clip to empty and ties consent to
        // DEMANDE. They loop from 24 to 64 and leave through a 22-tick descent clip.
        add(new Def("porter_dos", "Porter sur le dos", "", Type.DUO, PORTER_DOS,
                64, 0.75, 0, 8, 13, 0, 0, 0, true, "⇪", 0x9FD3E8, 2,
                "Il monte sur ton dos, tu marches ; accroupi = le reposer",
                24, 64, "porter_dos_descente", 22, 0, 0, 0, Script.PORTER));
        add(new Def("porter_bras", "Porter dans les bras", "", Type.DUO, PORTER_BRAS,
                64, 1.25, 0, 8, 13, 0, 0, 0, true, "❥", 0xFF9AC8, 2,
                "Dans tes bras, tu marches ; accroupi = le reposer",
                24, 64, "porter_bras_descente", 22, 0, 0, 0, Script.PORTER));
        // Clips de marche et de descente du portage.
        alias("porter_dos_marche", "porter_dos");
        // The descent clips also pass isExitClip through the porter_ prefix and the _descente
        // suffix.
        alias("porter_dos_descente", "porter_dos");
        alias("porter_bras_marche", "porter_bras");
        alias("porter_bras_descente", "porter_bras");

        // ---------- SCENES DE GROUPE (page 5) ----------
        scene("ola", "Ola", "〰", 0x8FD3FF, "Une vague en file (3 a 30 joueurs)", 20, -1, "", 0);
        // scene() derives loopEnd from loopStart: calin_groupe, with loopStart 16, loops from 16
        // to 64, while ola, with -1, gets loopEnd -1 and no loop.
        scene("calin_groupe", "Calin de groupe", "❤", 0xFF7A9A, "Tous en cercle (3 a 8)", 64, 16,
                "calin_groupe_sortie", 18);
        scene("cri_equipe", "Cri d'equipe", "✊", 0xFFB070, "Les poings au centre, 1, 2, 3 ! (3 a 5)", 96, -1, "",
                0);
        scene("pyramide", "Pyramide", "▲", 0xD6C08F, "Pyramide humaine (3 joueurs, 2 blocs libres au-dessus)", 150,
                -1, "", 0);
        // A loopStart of 0 still counts as a loop, here from 0 to 160, and flashmob_fin becomes
        // the exit clip that is aliased further down.
        scene("flashmob", "Flashmob", "✦", 0xFF8FD8, "Chacun rejoint la danse a son tour (2 a 10)", 160, 0,
                "flashmob_fin", 30);
        scene("battle_danse", "Battle de danse", "⚡", 0xFFD24A, "Duel de danse et public (2 a 6)", 364, -1, "", 0);
        scene("toast_groupe", "Toast", "☕", 0xF2C46D, "Sante ! (6 joueurs en cercle)", 60, -1, "", 0);
        scene("defile", "Defile", "⚑", 0x8FD3FF, "Au pas, puis salut militaire (2 a 12, 6 blocs devant)", 152, -1,
                "", 0);
        // Haie d'honneur de base, cachée ; la variante aux épées est dans la page.
        add(new Def("haie_honneur", "Haie d'honneur", "une", Type.SCENE, "haie_honneur",
                196, 0, 0, 8, -1, 0, 0, 0, false, "✧", 0xE7C6FF, -1,
                "", -1, -1, "", 0, 0, 0, 0, Script.NONE));
        // Shares the name Haie d'honneur with the hidden base Def, but has its own id and clip and
        // sits on page 5.
        scene("haie_honneur_epees", "Haie d'honneur", "⚔", 0xE7C6FF,
                "Epees croisees, le lanceur passe dessous (5 a 13)", 196, -1, "", 0);
        scene("tir_corde", "Tir a la corde", "⇄", 0xD9A07A, "Deux equipes ; martele la touche des gestes (2 a 12)",
                190, -1, "", 0);
        scene("veillee", "Veillee", "☀", 0xFF9A5A, "Autour du feu de camp, une histoire (2 a 8)", 240, 0, "", 0);
        scene("concert", "Concert", "♬", 0xC8B6FF, "La foule porte le lanceur (7 a 12)", 216, -1, "", 0);
        scene("chenille", "Chenille", "⛓", 0xFF8FD8, "En file, le meneur avance avec sa touche (3 a 30)", 96, 16,
                "chenille_sortie", 12);
        scene("photo_groupe", "Photo de groupe", "✆", 0xFFF2B0, "Tu prends la photo, les autres posent (3 a 13)",
                124, -1, "", 0);
        scene("saute_mouton", "Saute-mouton", "⤴", 0x9FE07A,
                "En file, chacun saute par-dessus les autres (4 joueurs)", 320, 0, "", 0);
        scene("bataille_polochons", "Polochons", "☁", 0xF2F2F2, "Bataille de polochons (4 joueurs)", 80, 0, "", 0);
        scene("porter_triomphe", "Porter en triomphe", "♛", 0xFFD24A,
                "4 joueurs te portent a bout de bras (5 joueurs)", 176, -1, "", 0);
        // Placed after the flashmob scene so that alias() can find it.
        alias("flashmob_entree", "flashmob");
        alias("flashmob_fin", "flashmob");

        // Poses internes des scènes (cachées).
        add(new Def("tir_assis", "Tir a la corde", "", Type.POSE, "assis_sol",
                54, 0, 0, 0, -1, 0, 0, 0, false, "⇄", 0xD9A07A, -1,
                "", 14, 54, "assis_sol_releve", 12, 0, 0, 0, Script.NONE));
        // Its clip pyramide is already owned by the pyramide scene, so byClip("pyramide") keeps
        // returning the scene, and this pose is found through get.
        add(new Def("pyramide_base", "Pyramide", "", Type.POSE, "pyramide",
                150, 0, 0, 0, -1, 0, 0, 0, false, "▲", 0xD6C08F, -1,
                "", 149, 150, "pyramide_sortie", 26, 0, 0, 0, Script.NONE));

        // Gestes supplémentaires.
        LibreGestures.register(GestureDefs::add);
        // LibreGestures and PremiumGestureDefs definitions go through add after all the built-ins.
        // A repeated id therefore replaces the built-in Def in DEFS, but a repeated clip keeps
        // pointing at the earlier owner.
        for (Def d : PremiumGestureDefs.defs()) {
            add(d);
        }
    }

    // ===================== helpers de construction =====================
    private static void scene(String id, String name, String glyph, int color,
                              String hint, int duration, int loopStart, String exitClip, int exitTicks) {
        // Every scene gets the article une, its own id as clip, stepTicks 8, page 5 and no
        // clearance.
        add(new Def(id, name, "une", Type.SCENE, id, duration, 0, 0, 8, -1, 0, 0,
                0, false, glyph, color, 5, hint, loopStart, loopStart >= 0 ? duration : -1, exitClip, exitTicks,
                0, 0, 0, Script.NONE));
    }

    /**
     * Dances always loop from loopStart to the full duration and have no exit clip; page 1 and the
     * article une are fixed.
     */
    private static void dance(String id, String name, String clip, int duration, int loopStart, String glyph, int color,
                              String hint, double front, double back, double side) {
        add(new Def(id, name, "une", Type.DANCE, clip, duration, 0, 0, 0, -1, 0, 0,
                0, false, glyph, color, 1, hint, loopStart, duration, "", 0, front, back, side, Script.NONE));
    }

    /**
     * Moods have no article, so withArticle returns the bare lower-cased name; for example, Bof
     * becomes bof.
     */
    private static void mood(String id, String name, String clip, int duration, String glyph, int color, String hint) {
        add(new Def(id, name, "", Type.SOLO_UPPER, clip, duration, 0, 0, 0, -1, 0, 0,
                0, false, glyph, color, 3, hint, -1, -1, "", 0, 0, 0, 0, Script.NONE));
    }

    /**
     * The exit clip name is built by adding a suffix, so the pose clip allonge_dos leaves through
     * allonge_dos_sortie, which isExitClip recognises by that suffix.
     */
    private static void pose(String id, String name, String clip, int duration,
                             int loopStart, int exitTicks, String glyph, int color, String hint, double front, double back, double side) {
        add(new Def(id, name, "", Type.POSE, clip, duration, 0, 0, 0, -1, 0, 0,
                0, false, glyph, color, 4, hint, loopStart, duration, clip + "_sortie", exitTicks, front, back, side, Script.NONE));
    }

    /**
     * Fixes stepTicks at 8, an empty perfect window, no exit clip and page 2. consentEveryTime is
     * derived from the script and is true only for DEMANDE.
     */
    private static void duo2(String id, String name, String article, String clip,
                             int duration, double distance, double lateralPx, int contactTick, double armorPx,
                             String glyph, int color, String hint, int loopStart, int loopEnd, Script script) {
        add(new Def(id, name, article, Type.DUO, clip, duration, distance, lateralPx, 8, contactTick, 0, 0,
                armorPx, script == Script.DEMANDE, glyph, color, 2, hint, loopStart, loopEnd, "", 0, 0, 0, 0, script));
    }

    /**
     * put replaces an earlier Def with the same id, and the LinkedHashMap keeps that id at its
     * first position. putIfAbsent leaves an existing clip owner in place.
     */
    private static void add(Def d) {
        DEFS.put(d.id(), d);
        BY_CLIP.putIfAbsent(d.clip(), d);
    }

    /** Enregistre un alias de clip pour une définition existante. */
    private static void alias(String clip, String id) {
        // Does nothing when the id is unknown, so every alias call must come after the Def it
        // names.
        Def d = DEFS.get(id);
        if (d != null) BY_CLIP.putIfAbsent(clip, d);
    }

    /**
     * A null id returns null without touching the map, and an unknown id also gives null.
     */
    public static Def get(String id) { return id == null ? null : DEFS.get(id); }

    /**
     * Resolves main clips and aliases alike, and returns null for null or for a clip that was
     * never registered.
     */
    public static Def byClip(String clip) { return clip == null ? null : BY_CLIP.get(clip); }

    /**
     * A read-only view over the DEFS values in registration order; callers cannot add or remove
     * entries through it.
     */
    public static Collection<Def> all() { return Collections.unmodifiableCollection(DEFS.values()); }

    /** Les gestes d'une page de la GUI. */
    public static List<Def> page(int page) {
        // Builds a new list on each call, in registration order. page(PAGE_HIDDEN) returns the
        // hidden definitions, and an unused page number gives an empty list.
        List<Def> out = new ArrayList<>();
        for (Def d : DEFS.values()) if (d.page() == page) out.add(d);
        return out;
    }

    /**
     * Vrai pour les clips de « sortie » : sorties de pose, de valse,
     * relevés d'assis et descentes du portage.
     */
    public static boolean isExitClip(String clip) {
        // The startsWith test is needed for valse_sortie_b, which does not end in _sortie. For
        // example, a_genoux_1_sortie, calin_groupe_sortie and porter_bras_descente give true,
        // while assis_descente (no porter_ prefix) and flashmob_fin give false.
        return clip != null && (clip.endsWith("_sortie") || clip.startsWith("valse_sortie")
                || clip.equals("assis_releve") || clip.equals("assis_sol_releve")
                || (clip.startsWith("porter_") && clip.endsWith("_descente")));
    }

    // ===================== ASSIS =====================
    public static final String CLIP_SIT_DOWN = "assis_descente";
    /**
     * CLIP_SIT_DOWN above equals the clip of the assis Def, so byClip finds that Def. CLIP_SIT_UP
     * is one of the literals that isExitClip tests for.
     */
    public static final String CLIP_SIT_IDLE = "assis_idle";
    public static final String CLIP_SIT_UP = "assis_releve";
    public static final String CLIP_SIT_TOGETHER = "assis_ensemble";
    public static final int SIT_DOWN_TICKS = 14;
    public static final int SIT_UP_TICKS = 12;

    /**
     * The floor clips equal the tir_assis pose's clip and exit clip, and SIT_FLOOR_UP_TICKS
     * matches that pose's exitTicks of 12.
     */
    public static final String CLIP_SIT_FLOOR = "assis_sol";
    public static final String CLIP_SIT_FLOOR_UP = "assis_sol_releve";
    public static final int SIT_FLOOR_DOWN_TICKS = 14;
    public static final int SIT_FLOOR_UP_TICKS = 12;
}
