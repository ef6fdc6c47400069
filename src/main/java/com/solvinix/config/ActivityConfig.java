/*
 * Holds the activity-filter settings as plain fields with built-in defaults, reads them from a
 * ranks config JSON object, writes them all back, and reports when expected keys are absent.
 * Reading goes through getBool, getInt and getDouble, and most numbers then pass through clamp or
 * a floor, so every field keeps a bounded value except hardMult. Weekly caps live in an array
 * indexed by StatType ordinal, filled from a nested object whose keys are matched to stat names by
 * statOf.
 */
package com.solvinix.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.data.StatType;

import java.util.Map;

/** Activity-filter tuning for the ranks config (activity* keys). */
public final class ActivityConfig {
    /**
     * Cached once; a stat's ordinal indexes weeklyCaps, and this order is the order in which write
     * emits caps and statOf scans names.
     */
    private static final StatType[] STATS = StatType.values();

    // Behavior switches.
    private boolean afkGatesStats = false;     // AFK players bank no stats
    private boolean afkGatesEvents = false;    // the same for the event paths
    private boolean loopFilters = false;       // the anti-loop gates further down
    private boolean weeklyCapsEnabled = false; // per-stat weekly caps
    /** Whether passive movement counts toward stats. */
    private boolean passiveMovementCounts = true;
    /** Show the AFK marker. */
    private boolean afkMarkerEnabled = true;
    /** Context (zone / weather / day) sync to clients. */
    private boolean contextSyncEnabled = true;
    /** Pocket link time sync. */
    private boolean pocketLinkSync = true;

    // Activity thresholds.
    private int sampleTicks = 20;
    private int moveOnlyMinutes = 15;
    private double rotationMinDegrees = 2.0;
    private double moveMinBlocks = 1.0;
    // Loop-filter tuning.
    private int repeatMinSeconds = 120;
    private int repeatMinCount = 6;
    private int rotationRepeatCount = 5;
    private int blockRepeatWindowSeconds = 600;
    // Craft and kill-farm windows, caps and multipliers.
    private int craftWindowSeconds = 60;
    private int craftFullPerWindow = 16;
    private int killFarmWindowSeconds = 300;
    private int killFarmFull = 20;
    private int elytraWeeklyCap = 30000;
    private double softFactor = 0.25;
    private double hardMult = 4.0;
    /**
     * One slot per StatType by ordinal; 0 means no cap for that stat.
     */
    private final long[] weeklyCaps = new long[STATS.length];

    /**
     * Sets default caps for the stats listed here; any other StatType keeps the array's initial 0,
     * i.e. no cap.
     */
    public ActivityConfig() {
        weeklyCaps[StatType.ACTIVE_PLAYTIME_MINUTES.ordinal()] = 1800; // 30h/week
        weeklyCaps[StatType.BLOCKS_PLACED.ordinal()] = 30000;
        weeklyCaps[StatType.BLOCKS_BROKEN.ordinal()] = 35000;
        weeklyCaps[StatType.DISTANCE_TRAVELED.ordinal()] = 100000;
        weeklyCaps[StatType.MOB_KILLS.ordinal()] = 2000;
        weeklyCaps[StatType.ITEMS_CRAFTED.ordinal()] = 1500;
        weeklyCaps[StatType.CROPS_HARVESTED.ordinal()] = 2500;
        weeklyCaps[StatType.UNIQUE_CHUNKS_VISITED.ordinal()] = 2500;
        weeklyCaps[StatType.TRADES_COMPLETED.ordinal()] = 150;
    }

    /** An invalid key stops loading: it and the keys after it keep their current values. */
    void load(JsonObject obj) {
        // Each getter throws on a value of the wrong type, which jumps straight to the catch with
        // earlier assignments kept; e.g. if activitySampleTicks is the string "fast", the eight
        // switches above are applied and sampleTicks and every later field keep their previous
        // values.
        try {
            afkGatesStats = getBool(obj, "activityAfkGatesStats", afkGatesStats);
            afkGatesEvents = getBool(obj, "activityAfkGatesEvents", afkGatesEvents);
            loopFilters = getBool(obj, "activityLoopFilters", loopFilters);
            weeklyCapsEnabled = getBool(obj, "activityWeeklyCapsEnabled", weeklyCapsEnabled);
            passiveMovementCounts = getBool(obj, "activityPassiveMovementCounts", passiveMovementCounts);
            afkMarkerEnabled = getBool(obj, "afkMarkerEnabled", afkMarkerEnabled);
            contextSyncEnabled = getBool(obj, "contextSyncEnabled", contextSyncEnabled);
            pocketLinkSync = getBool(obj, "pocketLinkSync", pocketLinkSync);
            // Out-of-range numbers are pulled into range rather than rejected: 2 becomes 5 and 500
            // becomes 200.
            sampleTicks = clamp(getInt(obj, "activitySampleTicks", sampleTicks), 5, 200);
            moveOnlyMinutes = clamp(getInt(obj, "activityMoveOnlyMinutes", moveOnlyMinutes), 1, 240);
            // Only a floor of 0.1 applies here and on the next line; 0 or a negative value becomes
            // 0.1, with no upper bound.
            rotationMinDegrees = Math.max(0.1, getDouble(obj, "activityRotationMinDegrees", rotationMinDegrees));
            moveMinBlocks = Math.max(0.1, getDouble(obj, "activityMoveMinBlocks", moveMinBlocks));
            repeatMinSeconds = clamp(getInt(obj, "activityRepeatMinSeconds", repeatMinSeconds), 10, 3600);
            repeatMinCount = clamp(getInt(obj, "activityRepeatMinCount", repeatMinCount), 3, 10000);
            rotationRepeatCount = clamp(getInt(obj, "activityRotationRepeatCount", rotationRepeatCount), 2, 1000);
            // Unlike the other windows, this one accepts 0.
            blockRepeatWindowSeconds = clamp(getInt(obj, "activityBlockRepeatWindowSeconds", blockRepeatWindowSeconds), 0, 86400);
            craftWindowSeconds = clamp(getInt(obj, "activityCraftWindowSeconds", craftWindowSeconds), 1, 3600);
            craftFullPerWindow = clamp(getInt(obj, "activityCraftFullPerWindow", craftFullPerWindow), 1, 100000);
            killFarmWindowSeconds = clamp(getInt(obj, "activityKillFarmWindowSeconds", killFarmWindowSeconds), 1, 3600);
            killFarmFull = clamp(getInt(obj, "activityKillFarmFull", killFarmFull), 1, 100000);
            // Floored at 0 only, so any non-negative cap is accepted.
            elytraWeeklyCap = Math.max(0, getInt(obj, "activityElytraWeeklyCap", elytraWeeklyCap));
            // Kept within 0..1: 1.5 becomes 1.0 and -0.2 becomes 0.0.
            softFactor = Math.max(0.0, Math.min(1.0, getDouble(obj, "activitySoftFactor", softFactor)));
            // Taken as given, with no bound.
            hardMult = getDouble(obj, "activityHardMultiplier", hardMult);
            // Merged rather than replaced: only stats named in the object change, names match
            // case-insensitively, unknown names are skipped and negatives become 0; a non-numeric
            // cap throws and stops the loop with caps read so far kept.
            if (obj.has("activityWeeklyCaps") && obj.get("activityWeeklyCaps").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("activityWeeklyCaps").entrySet()) {
                    StatType stat = statOf(e.getKey());
                    if (stat != null) {
                        weeklyCaps[stat.ordinal()] = Math.max(0, e.getValue().getAsLong());
                    }
                }
            }
        } catch (RuntimeException e) {
            // The exception is passed whole, so the stack trace is logged along with the message.
            Ranks.LOGGER.warn("Invalid activity* key in the ranks config, keeping the defaults for the rest", e);
        }
    }

    /**
     * Emits every field, including keys missing does not check, so an object filled here makes
     * missing return false.
     */
    void write(JsonObject obj) {
        obj.addProperty("activityAfkGatesStats", afkGatesStats);
        obj.addProperty("activityAfkGatesEvents", afkGatesEvents);
        obj.addProperty("activityLoopFilters", loopFilters);
        obj.addProperty("activityWeeklyCapsEnabled", weeklyCapsEnabled);
        obj.addProperty("activityPassiveMovementCounts", passiveMovementCounts);
        obj.addProperty("afkMarkerEnabled", afkMarkerEnabled);
        obj.addProperty("contextSyncEnabled", contextSyncEnabled);
        obj.addProperty("pocketLinkSync", pocketLinkSync);
        obj.addProperty("activitySampleTicks", sampleTicks);
        obj.addProperty("activityMoveOnlyMinutes", moveOnlyMinutes);
        obj.addProperty("activityRotationMinDegrees", rotationMinDegrees);
        obj.addProperty("activityMoveMinBlocks", moveMinBlocks);
        obj.addProperty("activityRepeatMinSeconds", repeatMinSeconds);
        obj.addProperty("activityRepeatMinCount", repeatMinCount);
        obj.addProperty("activityRotationRepeatCount", rotationRepeatCount);
        obj.addProperty("activityBlockRepeatWindowSeconds", blockRepeatWindowSeconds);
        obj.addProperty("activityCraftWindowSeconds", craftWindowSeconds);
        obj.addProperty("activityCraftFullPerWindow", craftFullPerWindow);
        obj.addProperty("activityKillFarmWindowSeconds", killFarmWindowSeconds);
        obj.addProperty("activityKillFarmFull", killFarmFull);
        obj.addProperty("activityElytraWeeklyCap", elytraWeeklyCap);
        obj.addProperty("activitySoftFactor", softFactor);
        obj.addProperty("activityHardMultiplier", hardMult);
        JsonObject caps = new JsonObject();
        // Writes one cap per stat under its exact enum name, which statOf reads back on the next
        // load.
        for (StatType stat : STATS) {
            // Stats with no cap (0) are written too, so a reload doesn't give them their default back.
            caps.addProperty(stat.name(), weeklyCaps[stat.ordinal()]);
        }
        obj.add("activityWeeklyCaps", caps);
    }

    /** True when any of the expected activity keys is absent. */
    boolean missing(JsonObject obj) {
        // Only these ten keys are checked; an object lacking, say, activityAfkGatesEvents or
        // activityRepeatMinCount still returns false.
        return !obj.has("activitySampleTicks") || !obj.has("activityWeeklyCaps")
                || !obj.has("activityKillFarmFull") || !obj.has("activityElytraWeeklyCap")
                || !obj.has("activityHardMultiplier") || !obj.has("activityAfkGatesStats")
                || !obj.has("activityLoopFilters") || !obj.has("afkMarkerEnabled")
                || !obj.has("contextSyncEnabled") || !obj.has("pocketLinkSync");
    }

    /**
     * Linear case-insensitive scan, so "mob_kills" resolves to MOB_KILLS; returns null for names
     * that match no stat.
     */
    private static StatType statOf(String name) {
        for (StatType stat : STATS) {
            if (stat.name().equalsIgnoreCase(name)) {
                return stat;
            }
        }
        return null;
    }

    /**
     * Falls back to def only when the key is absent; a present value of the wrong type throws,
     * which load relies on to stop.
     */
    private static boolean getBool(JsonObject obj, String key, boolean def) {
        return obj.has(key) ? obj.get(key).getAsBoolean() : def;
    }

    private static int getInt(JsonObject obj, String key, int def) {
        return obj.has(key) ? obj.get(key).getAsInt() : def;
    }

    private static double getDouble(JsonObject obj, String key, double def) {
        return obj.has(key) ? obj.get(key).getAsDouble() : def;
    }

    /**
     * Applies the upper bound first, then the lower, so clamp(300, 5, 200) gives 200; if min
     * exceeded max the result would be min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // ---- read accessors ----

    public boolean afkGatesStats() { return afkGatesStats; }
    public boolean afkGatesEvents() { return afkGatesEvents; }
    public boolean loopFilters() { return loopFilters; }
    public boolean weeklyCapsEnabled() { return weeklyCapsEnabled; }
    public boolean passiveMovementCounts() { return passiveMovementCounts; }
    public boolean afkMarkerEnabled() { return afkMarkerEnabled; }
    public boolean contextSyncEnabled() { return contextSyncEnabled; }
    public boolean pocketLinkSync() { return pocketLinkSync; }
    public int sampleTicks() { return sampleTicks; }
    public int moveOnlyMinutes() { return moveOnlyMinutes; }
    public double rotationMinDegrees() { return rotationMinDegrees; }
    public double moveMinBlocks() { return moveMinBlocks; }
    public int repeatMinSeconds() { return repeatMinSeconds; }
    public int repeatMinCount() { return repeatMinCount; }
    public int rotationRepeatCount() { return rotationRepeatCount; }
    public int blockRepeatWindowSeconds() { return blockRepeatWindowSeconds; }
    public int craftWindowSeconds() { return craftWindowSeconds; }
    public int craftFullPerWindow() { return craftFullPerWindow; }
    public int killFarmWindowSeconds() { return killFarmWindowSeconds; }
    public int killFarmFull() { return killFarmFull; }
    public int elytraWeeklyCap() { return elytraWeeklyCap; }
    public double softFactor() { return softFactor; }
    public double hardMult() { return hardMult; }
    /** 0 = no cap set for this stat. */
    public long weeklyCap(StatType stat) { return weeklyCaps[stat.ordinal()]; }
}
