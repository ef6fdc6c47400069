package com.solvinix.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.data.CrateWeights;

/**
 * The five-crate economy keys of {@code config/ranks.json}: rarity weights,
 * first-vote-of-the-day crates, play minutes, daily cap and cap keys.
 *
 * <p>A weight set that {@link CrateWeights#sanitize} rejects keeps the defaults.</p>
 *
 * <p>Also holds the one-time migration: until {@code crateEconomy5} is set, an
 * {@code armorCrateEveryVotes} of 10 is reset to 0, and the migration is then
 * marked as done.</p>
 */
public final class CrateEconomyConfig {

    /**
     * The field values are the defaults; load() overwrites only the keys it can read.
     */
    private double[] weights = CrateWeights.DEFAULT.clone();
    private int firstVoteDaily = 1;
    private int playMinutes = 30;
    private int dailyCap = 3;
    private int capKeys = 3;
    private boolean migrated = false;

    private transient boolean justMigrated;

    /** Reads the crate economy keys and runs the migration once. */
    void load(JsonObject obj, RanksConfig cfg) {
        try {
            if (obj.has("crateRarityWeights") && obj.get("crateRarityWeights").isJsonArray()) {
                JsonArray a = obj.getAsJsonArray("crateRarityWeights");
                double[] w = new double[a.size()];
                for (int i = 0; i < w.length; i++) {
                    // A non-number entry throws and jumps to the catch, which also skips every key
                    // read after this one.
                    w[i] = a.get(i).getAsDouble();
                }
                double[] clean = CrateWeights.sanitize(w);
                if (clean != null) {
                    weights = clean;
                } else {
                    Ranks.LOGGER.warn("crateRarityWeights {} ignored (5 weights >= 0, not all 0): defaults kept", a);
                }
            }
            firstVoteDaily = clamp(obj, "crateFirstVoteDaily", firstVoteDaily, 0, 10);
            playMinutes = clamp(obj, "cratePlayMinutes", playMinutes, 0, 24 * 60);
            dailyCap = clamp(obj, "crateDailyCap", dailyCap, 0, 1000);
            capKeys = clamp(obj, "crateCapKeys", capKeys, 0, 1000);
            // Stays false when any key above was unreadable, so the migration below then runs.
            migrated = obj.has("crateEconomy5") && obj.get("crateEconomy5").getAsBoolean();
        } catch (Exception e) {
            Ranks.LOGGER.warn("Crate economy keys unreadable, defaults kept: {}", e.toString());
        }
        // Runs even after a read failure, and only when a main config was passed in.
        if (!migrated && cfg != null) {
            if (cfg.getArmorCrateEveryVotes() == 10) {
                cfg.setArmorCrateEveryVotes(0);
                Ranks.LOGGER.info("Crate economy (five crates): armorCrateEveryVotes 10 -> 0 (first vote of the day + Caisse de vote)");
            }
            // Claimed whatever the current value, so the migration runs only once.
            migrated = true;
            // Transient so Gson never serializes it; the caller reads it once through
            // takeJustMigrated() to decide whether to save.
            justMigrated = true;
        }
        // Published on every load, defaults included, so CrateWeights always reflects the last
        // load.
        CrateWeights.set(weights);
    }

    /** A freshly generated file needs no migration. */
    void markFresh() {
        migrated = true;
        CrateWeights.set(weights);
    }

    /**
     * Read-once: the flag resets, so a second call returns false.
     */
    boolean takeJustMigrated() {
        boolean b = justMigrated;
        justMigrated = false;
        return b;
    }

    boolean missing(JsonObject obj) {
        return !obj.has("crateRarityWeights") || !obj.has("crateFirstVoteDaily")
                || !obj.has("cratePlayMinutes") || !obj.has("crateDailyCap")
                || !obj.has("crateCapKeys") || !obj.has("crateEconomy5");
    }

    /** Writes the crate economy keys into the given object. */
    void write(JsonObject obj) {
        JsonArray a = new JsonArray();
        for (double w : weights) {
            a.add(w);
        }
        obj.add("crateRarityWeights", a);
        obj.addProperty("crateFirstVoteDaily", firstVoteDaily);
        obj.addProperty("cratePlayMinutes", playMinutes);
        obj.addProperty("crateDailyCap", dailyCap);
        obj.addProperty("crateCapKeys", capKeys);
        // Persisted so the next load skips the migration.
        obj.addProperty("crateEconomy5", migrated);
    }

    private static int clamp(JsonObject o, String k, int def, int min, int max) {
        JsonElement e = o.get(k);
        // An absent key or an explicit JSON null keeps the default. A value out of range is
        // clamped (cratePlayMinutes 2000 -> 1440). A non-number throws to load()'s catch.
        if (e == null || e.isJsonNull()) {
            return def;
        }
        return Math.max(min, Math.min(max, e.getAsInt()));
    }

    // ---- Accessors ----

    public double[] weights() {
        // A copy, so callers cannot alter the stored weights.
        return weights.clone();
    }

    public int firstVoteDaily() {
        return firstVoteDaily;
    }

    public int playMinutes() {
        return playMinutes;
    }

    public int dailyCap() {
        return dailyCap;
    }

    public int capKeys() {
        return capKeys;
    }
}
