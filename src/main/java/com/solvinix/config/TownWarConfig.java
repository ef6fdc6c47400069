/*
 * Holds the kingdom-pact and town-war settings: 68 integers addressed by the index constants,
 * three on/off switches, a time zone, the battle weekdays and the stake entries. Each integer
 * index selects one slot in four parallel tables: the JSON key, the default, the lowest and the
 * highest allowed value. load reads a JsonObject into this instance, clamping each number and
 * keeping the current value for anything absent or malformed. missing reports whether any key is
 * absent from a file, and write puts every current value back into a file. Callers read the
 * integers through get with the constants and the rest through the accessors.
 */
package com.solvinix.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The kingdom-pact and town-war tunables, kept as one flat json.
 */
public final class TownWarConfig {

    /**
     * Each constant is a position shared by NAMES, DEFAULTS, MINS, MAXS and ints, so inserting or
     * reordering one means shifting all four tables. For example, PACT_MAX is 1, which gives the
     * key "townWarPactMax", the default 3 and the range 0 to 16.
     */
    public static final int PACT_MIN_HEARTS = 0;
    public static final int PACT_MAX = 1;
    public static final int PACT_PROPOSAL_DAYS = 2;
    public static final int PACT_REFUSAL_PAUSE_DAYS = 3;
    public static final int PACT_SEAL_DAYS = 4;
    public static final int PACT_SLEEP_DAYS = 5;
    public static final int PACT_NOTICE_HOURS = 6;
    public static final int PACT_RESUPPLY_MAX = 7;
    public static final int PACT_BADGE_DAYS = 8;
    public static final int PACT_REP_REPEAT_DAYS = 9;
    public static final int PACT_INACTIVE_DAYS = 10;

    public static final int BANNER_RAISE_HOURS = 11;
    public static final int BANNER_LOWER_DAYS = 12;
    public static final int MIN_GARRISON = 13;
    public static final int MIN_FERVEUR = 14;
    public static final int DECLARATION_COST = 15;
    public static final int ANSWER_HOURS = 16;
    public static final int MIN_NOTICE_HOURS = 17;
    public static final int CAMPAIGN_DAYS = 18;
    public static final int CAMPAIGN_BATTLES = 19;
    public static final int CAMPAIGN_WINS = 20;

    public static final int BATTLE_START_HOUR = 21;
    public static final int BATTLE_END_HOUR = 22;
    public static final int SLOT_MINUTES = 23;
    public static final int BATTLE_MINUTES = 24;
    public static final int SIMULTANEOUS_BATTLES = 25;
    public static final int POSTPONE_HOURS = 26;
    public static final int TRUCE_WHITE_DAYS = 27;
    public static final int TRUCE_DEFEAT_DAYS = 28;
    public static final int REDECLARE_DAYS = 29;
    public static final int AFTER_WAR_HOURS = 30;
    public static final int REFUSAL_PAUSE_DAYS = 31;
    public static final int SIMULTANEOUS_OFFENSIVE = 32;
    public static final int SIMULTANEOUS_DEFENSIVE = 33;
    public static final int BELLICISTE_WARS = 34;
    public static final int BELLICISTE_WINDOW_DAYS = 35;
    public static final int BELLICISTE_DAYS = 36;
    public static final int PARJURE_WINDOW_DAYS = 37;
    public static final int PARJURE_DAYS = 38;
    public static final int PARJURE_BANNER_LOCK_DAYS = 39;

    public static final int REP_WEEKLY_CAP = 40;
    public static final int REP_PACT = 41;
    public static final int REP_ALLY_FOUGHT = 42;
    public static final int REP_BATTLE = 43;
    public static final int REP_VICTORY = 44;
    public static final int REP_WHITE_PEACE = 45;
    public static final int REP_ATTACKER_ABSENT = 46;
    public static final int REP_PARJURE = 47;
    public static final int REP_VICTORY_REPEAT_DAYS = 48;
    public static final int WHITE_PEACE_MIN_HOURS = 49;

    public static final int ALLY_SOLDIERS_MAX = 50;
    public static final int ALLY_PRESENCE_PERCENT = 51;
    public static final int TROPHY_DAYS = 52;
    public static final int WHITE_FLAG_DAYS = 53;
    public static final int WHITE_FLAG_REMOVABLE_HOURS = 54;
    public static final int SANCTION_LOCK_DAYS = 55;
    public static final int NEUTRAL_FIELD_BOURG = 56;
    public static final int MOTIVE_MAX = 57;
    public static final int PACT_SENT_MAX = 58;
    public static final int DECLARATION_DEFENSIVE_PENDING = 59;
    public static final int DECLARATION_COST_KEYS = 60;
    public static final int NEGOTIATION_ROUNDS = 61;
    public static final int RAISE_PERCENT = 62;
    public static final int RAISE_CUTOFF_MINUTES = 63;
    public static final int ALLY_STAKE_PERCENT = 64;
    public static final int SINK_VICTORY_PERCENT = 65;
    public static final int SINK_PEACE_PERCENT = 66;
    public static final int CLAIMS_MAX = 67;

    /**
     * The JSON key for each index, in index order. Keys do not always mirror the constant names:
     * index 59, DECLARATION_DEFENSIVE_PENDING, is stored under "townWarDefensivePendingMax".
     */
    private static final String[] NAMES = {
            "townWarPactMinHearts", "townWarPactMax", "townWarPactProposalDays",
            "townWarPactRefusalPauseDays", "townWarPactSealDays", "townWarPactSleepDays",
            "townWarPactNoticeHours", "townWarPactResupplyMax", "townWarPactBadgeDays",
            "townWarPactRepRepeatDays", "townWarPactInactiveDays", "townWarBannerRaiseHours",
            "townWarBannerLowerDays", "townWarMinGarrison", "townWarMinFerveur",
            "townWarDeclarationCostDiamonds", "townWarAnswerHours", "townWarMinNoticeHours",
            "townWarCampaignDays", "townWarCampaignBattles", "townWarCampaignWins",
            "townWarBattleStartHour", "townWarBattleEndHour", "townWarSlotMinutes",
            "townWarBattleMinutes", "townWarSimultaneousBattles", "townWarPostponeHours",
            "townWarTruceWhiteDays", "townWarTruceDefeatDays", "townWarRedeclareDays",
            "townWarAfterWarHours", "townWarRefusalPauseDays", "townWarSimultaneousOffensive",
            "townWarSimultaneousDefensive", "townWarBellicisteWars", "townWarBellicisteWindowDays",
            "townWarBellicisteDays", "townWarParjureWindowDays", "townWarParjureDays",
            "townWarParjureBannerLockDays", "townWarRepWeeklyCap", "townWarRepPact",
            "townWarRepAllyFought", "townWarRepBattle", "townWarRepVictory", "townWarRepWhitePeace",
            "townWarRepAttackerAbsent", "townWarRepParjure", "townWarRepVictoryRepeatDays",
            "townWarWhitePeaceMinHours", "townWarAllySoldiersMax", "townWarAllyPresencePercent",
            "townWarTrophyDays", "townWarWhiteFlagDays", "townWarWhiteFlagRemovableHours",
            "townWarSanctionLockDays", "townWarNeutralFieldBourg", "townWarMotiveMax",
            "townWarPactSentMax", "townWarDefensivePendingMax", "townWarDeclarationCostKeys",
            "townWarNegotiationRounds", "townWarRaisePercent", "townWarRaiseCutoffMinutes",
            "townWarAllyStakePercent", "townWarSinkVictoryPercent", "townWarSinkPeacePercent",
            "townWarClaimsMax" };

    // default, min, max
    private static final int[] DEFAULTS = {
            3, 3, 7, 7, 30, 37, 48, 24, 60, 30,
            30, 72, 7, 4, 3, 16, 48, 48, 14, 3,
            2, 13, 21, 30, 25, 1, 24, 3, 7, 14,
            72, 7, 1, 1, 3, 30, 7, 7, 7, 14,
            40, 5, 10, 10, 15, 5, 25, 75, 30, 24,
            2, 50, 14, 3, 24, 7, -1, 60, 3, 3,
            1, 3, 100, 60, 50, 10, 5, 8192 };
    /**
     * Lower bounds applied by load. Index 56 is the one slot allowing a negative value: its
     * default and minimum are both -1. CLAIMS_MAX at the end runs from 256 to 65536 with a default
     * of 8192.
     */
    private static final int[] MINS = {
            0, 0, 1, 0, 1, 1, 0, 0, 1, 0,
            1, 0, 0, 0, 0, 0, 1, 0, 1, 1,
            1, 0, 1, 5, 5, 1, 1, 0, 0, 0,
            0, 0, 0, 0, 1, 1, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, -1, 8, 1, 1,
            0, 0, 0, 0, 0, 0, 0, 256 };
    /**
     * Upper bounds applied by load. Index 56 has Integer.MAX_VALUE, so it is effectively unbounded
     * above.
     */
    private static final int[] MAXS = {
            5, 16, 60, 60, 365, 400, 336, 256, 3650, 365,
            365, 720, 90, 64, 5, 100000, 336, 336, 90, 9,
            5, 23, 24, 240, 120, 8, 168, 60, 60, 365,
            720, 60, 8, 8, 100, 365, 90, 90, 90, 365,
            1000, 100, 100, 100, 100, 100, 1000, 1000, 365, 720,
            8, 100, 365, 60, 720, 365, Integer.MAX_VALUE, 60, 16, 16,
            100000, 9, 1000, 1440, 100, 100, 100, 65536 };

    /**
     * A clone, so loading into one instance never alters the shared DEFAULTS table or another
     * instance.
     */
    private final int[] ints = DEFAULTS.clone();
    private boolean pactsEnabled = true;
    private boolean warEnabled = true;
    private boolean battlesEnabled = true;
    /**
     * Replaced by load only after ZoneId.of accepts the new id, so it always holds a parsable zone
     * unless this default itself fails.
     */
    private String timeZone = "Europe/Paris";
    /**
     * Weekday numbers 1 to 7; battleDaysMask folds them into bits.
     */
    private List<Integer> battleDays = new ArrayList<>(Arrays.asList(5, 6, 7));
    /**
     * Each entry is "id=cap". These defaults never pass through stakeCap; only entries read from a
     * file are filtered.
     */
    private List<String> stakeItems = new ArrayList<>(Arrays.asList(
            "VOTE_KEYS=100",
            "minecraft:diamond=1728", "minecraft:diamond_block=576", "minecraft:netherite_ingot=128",
            "minecraft:emerald=1728", "minecraft:emerald_block=576", "minecraft:gold_ingot=1728",
            "minecraft:gold_block=1728"));

    /** Entry of the stake list that stands for the Clef de Vote counter. */
    public static final String KEYS = "VOTE_KEYS";

    /** The most entries the stake list keeps. */
    public static final int STAKES_MAX = 8;

    static {
        // Fails class initialisation when the tables differ in length, so a misaligned index is
        // caught at startup rather than surfacing as a wrong setting later.
        if (NAMES.length != DEFAULTS.length || NAMES.length != MINS.length || NAMES.length != MAXS.length) {
            throw new IllegalStateException("TownWarConfig tables out of step");
        }
    }

    /**
     * Applies the declarative file. Unknown keys are ignored and out-of-range
     * numbers clamped, so an old or edited file can never crash the load.
     */
    void load(JsonObject root) {
        // A null root leaves every value as it is.
        if (root == null) {
            return;
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (root.has(NAMES[i])) {
                try {
                    // The value is clamped into [MINS, MAXS]. For example, a
                    // townWarBattleStartHour of 30 becomes min(23, 30) = 23, and max(0, 23) keeps
                    // it at 23. A value getAsInt cannot read throws, and the catch keeps the
                    // current value.
                    ints[i] = Math.max(MINS[i], Math.min(MAXS[i], root.get(NAMES[i]).getAsInt()));
                } catch (RuntimeException e) {
                    // The value kept is the default, or whatever an earlier load set.
                    Ranks.LOGGER.warn("Invalid {} in the ranks config, keeping {}",
                            NAMES[i], ints[i]);
                }
            }
        }
        // An absent or unreadable flag keeps its current value.
        pactsEnabled = bool(root, "townWarPactsEnabled", pactsEnabled);
        warEnabled = bool(root, "townWarEnabled", warEnabled);
        battlesEnabled = bool(root, "townWarBattlesEnabled", battlesEnabled);
        // The lists are handled after the integers. Each list has its own try block, so one bad
        // list does not stop the others from loading.
        loadLists(root);
    }

    private void loadLists(JsonObject root) {
        try {
            if (root.has("townWarTimeZone")) {
                String z = root.get("townWarTimeZone").getAsString();
                // Called only for its exception: an unknown or malformed id throws before the
                // assignment, and the old zone is kept.
                ZoneId.of(z);
                timeZone = z;
            }
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("Invalid townWarTimeZone in the ranks config, keeping {}", timeZone);
        }
        try {
            if (root.has("townWarBattleDays") && root.get("townWarBattleDays").isJsonArray()) {
                List<Integer> days = new ArrayList<>();
                for (JsonElement el : root.getAsJsonArray("townWarBattleDays")) {
                    int d = el.getAsInt();
                    // Drops days outside 1 to 7 and any repeats, so [5, 5, 9, 6] becomes [5, 6].
                    // An element that is not a number throws out of the loop before battleDays is
                    // assigned, and the previous list stays.
                    if (d >= 1 && d <= 7 && !days.contains(d) && days.size() < 7) {
                        days.add(d);
                    }
                }
                // A list left empty after filtering keeps the previous days, so this path can
                // never leave battles with no day.
                if (!days.isEmpty()) {
                    battleDays = days;
                }
            }
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("Invalid townWarBattleDays in the ranks config, keeping {}", battleDays);
        }
        try {
            // The list holds "id=cap" entries ; unusable ones are dropped.
            if (root.has("townWarStakeCurrencies") && root.get("townWarStakeCurrencies").isJsonArray()) {
                // Unlike the battle days, the filtered result is stored even when empty, so an
                // empty array or one with no usable entries clears the stake list.
                List<String> items = new ArrayList<>();
                for (JsonElement el : root.getAsJsonArray("townWarStakeCurrencies")) {
                    String s = el.getAsString().trim();
                    // Skips entries that stakeCap rejects, and silently drops any usable entry
                    // beyond the eighth.
                    if (stakeCap(s) >= 0 && items.size() < STAKES_MAX) {
                        items.add(s);
                    }
                }
                stakeItems = items;
            }
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn("Invalid townWarStakeCurrencies in the ranks config, keeping {}", stakeItems);
        }
    }

    /** Tells whether any tunable is absent from the file. */
    boolean missing(JsonObject root) {
        // Checks presence only, not validity. It returns true as soon as one expected key is
        // absent, including any of the six non-integer keys.
        if (root == null) {
            return true;
        }
        for (String n : NAMES) {
            if (!root.has(n)) {
                return true;
            }
        }
        return !root.has("townWarPactsEnabled") || !root.has("townWarEnabled")
                || !root.has("townWarBattlesEnabled") || !root.has("townWarTimeZone")
                || !root.has("townWarBattleDays") || !root.has("townWarStakeCurrencies");
    }

    /** Writes every tunable into the file. */
    void write(JsonObject root) {
        // Writes the current in-memory values, so a file that held out-of-range numbers gets the
        // clamped ones back.
        root.addProperty("townWarPactsEnabled", pactsEnabled);
        root.addProperty("townWarEnabled", warEnabled);
        root.addProperty("townWarBattlesEnabled", battlesEnabled);
        for (int i = 0; i < NAMES.length; i++) {
            root.addProperty(NAMES[i], ints[i]);
        }
        root.addProperty("townWarTimeZone", timeZone);
        JsonArray days = new JsonArray();
        for (int d : battleDays) {
            days.add(d);
        }
        root.add("townWarBattleDays", days);
        JsonArray st = new JsonArray();
        for (String s : stakeItems) {
            st.add(s);
        }
        root.add("townWarStakeCurrencies", st);
        // Stored under a key that load never reads, so editing it has no effect.
        root.addProperty("_townWarStakeHelp", STAKE_HELP);
        // The old list key, dropped on rewrite
        root.remove("townWarStakeItems");
    }

    /**
     * French help text placed into the file, describing the "id=cap" format, the per-size
     * multipliers, the VOTE_KEYS entry and cap 0.
     */
    static final String STAKE_HELP = "townWarStakeCurrencies : \"id=plafond\" par ligne "
            + "d'enjeu pour un Village (x2 Grand village, x3 Cite, le plus petit des deux "
            + "villages) ; VOTE_KEYS = compteur de Clefs de Vote ; plafond 0 = illimite.";

    /** Reads a boolean, falling back to def when it is absent or invalid. */
    private static boolean bool(JsonObject o, String k, boolean def) {
        try {
            // Any exception from reading the value, such as a non-primitive element, falls back to
            // def.
            return o.has(k) ? o.get(k).getAsBoolean() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    public int get(int index) {
        // An index outside 0 to ints.length - 1 yields 0 instead of throwing, so a wrong index
        // fails quietly.
        return index >= 0 && index < ints.length ? ints[index] : 0;
    }

    public boolean pactsEnabled() {
        return pactsEnabled;
    }

    /** Tells whether town wars are enabled. */
    public boolean warEnabled() {
        return warEnabled;
    }

    /** Tells whether the battle engine runs ; it never runs when war is disabled. */
    public boolean battlesEnabled() {
        // Both switches must be on, so turning war off stops battles whatever
        // townWarBattlesEnabled says.
        return warEnabled && battlesEnabled;
    }

    /** The configured time zone id. */
    public String timeZone() {
        return timeZone;
    }

    /** The weekdays (1 to 7) on which battles take place. */
    public List<Integer> battleDays() {
        // Returns the stored list itself, not a copy.
        return battleDays;
    }

    /** The battle days folded into a bit mask, bit n for day n. */
    public int battleDaysMask() {
        // Bit 0 is never set because days start at 1. The default days 5, 6 and 7 give 32 + 64 +
        // 128 = 224.
        int m = 0;
        for (int d : battleDays) {
            m |= 1 << d;
        }
        return m;
    }

    /** The stake entries, "id=cap" each, with the caps given for a Village. */
    public List<String> stakeItems() {
        // Also the stored list itself.
        return stakeItems;
    }

    /** The item id of an entry, empty when the entry is unusable. */
    public static String stakeItem(String entry) {
        // Splits at the first '='. A null entry, an entry without '=', or one starting with '='
        // yields "". For example, "minecraft:diamond=1728" yields "minecraft:diamond".
        int eq = entry == null ? -1 : entry.indexOf('=');
        return eq <= 0 ? "" : entry.substring(0, eq).trim();
    }

    /**
     * The winnable ceiling of an entry for a Village, -1 when the entry is
     * unusable and 0 or more for the ceiling itself (0 = unlimited). The
     * ceiling doubles on a Grand Village and triples on a Cite, on the smaller
     * of the two sides.
     */
    public static long stakeCap(String entry) {
        String id = stakeItem(entry);
        // The id must be exactly VOTE_KEYS or contain ':' after its first character, so
        // "diamond=5" gives -1 while "minecraft:diamond=5" passes.
        if (id.isEmpty() || (!KEYS.equals(id) && id.indexOf(':') <= 0)) {
            return -1;
        }
        try {
            // Parses everything after the first '='. Negatives clamp to 0, so "VOTE_KEYS=-4" gives
            // 0. A blank or non-numeric cap such as "minecraft:gold_ingot=abc" throws
            // NumberFormatException and gives -1.
            return Math.max(0, Long.parseLong(entry.substring(entry.indexOf('=') + 1).trim()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
