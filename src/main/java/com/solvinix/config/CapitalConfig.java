/*
 * Keeps the capital's feature settings (a master switch plus market, dance, crier and welcome-step
 * options) with defaults, read from and written to the "capitale" object inside the ranks config
 * root. Reading is lenient per key, numbers are clamped to fixed ranges, and the public accessors
 * fold the master switch into each feature flag.
 */
package com.solvinix.config;

import com.google.gson.JsonObject;
import com.solvinix.Ranks;

/**
 * Settings for the capital: the "capitale" section of the ranks config, kept in
 * its own small store.
 */
public final class CapitalConfig {
    // ---- welcome step ----
    private boolean welcomeStep = true;

    // ---- market ----
    private boolean marketEnabled = true;
    private int marketStartHour = 18;
    private int marketEndHour = 20;

    // ---- dance ----
    private boolean danceEnabled = true;
    /**
     * Clamped to 1..7 on load, so 0 becomes 1 and 9 becomes 7.
     */
    private int danceDay = 6; // day of week, 1..7
    private int danceStartHour = 17;
    private int danceEndHour = 21;
    private int danceEveryMinutes = 12;

    // ---- crier ----
    private boolean crierEnabled = true;
    private int crierEveryMinutes = 10;
    private int crierRadius = 48;

    private boolean enabled = true;

    /**
     * With the section absent or not an object this returns at once and every field keeps its
     * current value.
     */
    void load(JsonObject root) {
        if (root == null || !root.has("capitale") || !root.get("capitale").isJsonObject()) return;
        // bool and num catch their own errors and return the default, so one bad key falls back to
        // its current value while later keys still load.
        try {
            JsonObject o = root.getAsJsonObject("capitale");
            enabled = bool(o, "enabled", enabled);
            marketEnabled = bool(o, "marketEnabled", marketEnabled);
            // Each hour is clamped to 0..24 on its own: 30 becomes 24 and -1 becomes 0, and start
            // is never checked against end.
            marketStartHour = clamp(num(o, "marketStartHour", marketStartHour), 0, 24);
            marketEndHour = clamp(num(o, "marketEndHour", marketEndHour), 0, 24);
            danceEnabled = bool(o, "danceEnabled", danceEnabled);
            danceDay = clamp(num(o, "danceDay", danceDay), 1, 7);
            danceStartHour = clamp(num(o, "danceStartHour", danceStartHour), 0, 24);
            danceEndHour = clamp(num(o, "danceEndHour", danceEndHour), 0, 24);
            // Intervals have floors: dance at least 3 minutes, crier at least 2, both at most 240.
            danceEveryMinutes = clamp(num(o, "danceEveryMinutes", danceEveryMinutes), 3, 240);
            crierEnabled = bool(o, "crierEnabled", crierEnabled);
            crierEveryMinutes = clamp(num(o, "crierEveryMinutes", crierEveryMinutes), 2, 240);
            crierRadius = clamp(num(o, "crierRadius", crierRadius), 8, 256);
            welcomeStep = bool(o, "welcomeStep", welcomeStep);
        } catch (RuntimeException e) {
            Ranks.LOGGER.warn(
                    "Invalid 'capitale' section in the ranks config, keeping the values read so far: {}", e.toString());
        }
    }

    /** True when the section is absent or lacks the newest key (welcomeStep). */
    boolean missing(JsonObject root) {
        // Only welcomeStep is checked inside the section; a section lacking other keys still
        // returns false.
        return root == null || !root.has("capitale") || !root.get("capitale").isJsonObject()
                || !root.getAsJsonObject("capitale").has("welcomeStep");
    }

    /**
     * Builds a fresh object and root.add replaces any existing "capitale" member, so keys this
     * class does not know are dropped.
     */
    void write(JsonObject root) {
        JsonObject o = new JsonObject();
        // enabled is the master switch
        o.addProperty("enabled", enabled);
        o.addProperty("marketEnabled", marketEnabled);
        o.addProperty("marketStartHour", marketStartHour);
        o.addProperty("marketEndHour", marketEndHour);
        o.addProperty("danceEnabled", danceEnabled);
        o.addProperty("danceDay", danceDay);
        o.addProperty("danceStartHour", danceStartHour);
        o.addProperty("danceEndHour", danceEndHour);
        o.addProperty("danceEveryMinutes", danceEveryMinutes);
        o.addProperty("crierEnabled", crierEnabled);
        o.addProperty("crierEveryMinutes", crierEveryMinutes);
        o.addProperty("crierRadius", crierRadius);
        o.addProperty("welcomeStep", welcomeStep);
        root.add("capitale", o);
    }

    private static boolean bool(JsonObject o, String k, boolean def) {
        // Unlike ActivityConfig's getters, a wrong type here returns def instead of throwing.
        try { return o.has(k) ? o.get(k).getAsBoolean() : def; } catch (RuntimeException e) { return def; }
    }

    private static int num(JsonObject o, String k, int def) {
        try { return o.has(k) ? o.get(k).getAsInt() : def; } catch (RuntimeException e) { return def; }
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    // ---- accesseurs (la logique ne connaît pas le fichier) ----
    /** The one kill switch read anywhere: each module's own switch only matters while it is on. */
    public boolean enabled() { return enabled; }
    /**
     * Feature flags are ANDed with the master switch: with enabled false and marketEnabled true
     * this returns false; hour, minute and radius accessors are not gated.
     */
    public boolean marketEnabled() { return enabled && marketEnabled; }
    public int marketStartHour() { return marketStartHour; }
    public int marketEndHour() { return marketEndHour; }
    public boolean danceEnabled() { return enabled && danceEnabled; }
    public int danceDay() { return danceDay; }
    public int danceStartHour() { return danceStartHour; }
    public int danceEndHour() { return danceEndHour; }
    public int danceEveryMinutes() { return danceEveryMinutes; }
    public boolean crierEnabled() { return enabled && crierEnabled; }
    public int crierEveryMinutes() { return crierEveryMinutes; }
    public int crierRadius() { return crierRadius; }
    public boolean welcomeStep() { return enabled && welcomeStep; }
}
