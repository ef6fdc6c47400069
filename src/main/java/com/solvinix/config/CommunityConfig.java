/*
 * Holds the community settings as static fields that are read lazily from one JSON file in the
 * loader's config directory. Every public accessor first calls ensure(), which runs reload() on
 * first use. reload() seeds the ping map with each known type, parses the file through three read
 * helpers that each report an absent key, and rewrites the whole file from the current fields when
 * a key is absent or the file does not exist. Accessors clamp most numbers when they are read, so
 * the fields keep what the file said while callers only see bounded values.
 */
package com.solvinix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/**
 * `config/ranks-communaute.json`: the Discord role pings, the weekly event
 * timings, the Soir's reputation threshold, the gazette settings, the VIP
 * validation perks and the warp move cooldown.
 */
public final class CommunityConfig {

    private CommunityConfig() {
    }

    /**
     * Pretty printing keeps the rewritten file editable by hand, and with HTML escaping off,
     * characters such as apostrophes or angle brackets stay literal in the saved strings.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static final String FILE_NAME = "ranks-communaute.json";

    /** Every ping type the mod knows. */
    public static final List<String> PING_TYPES = Arrays.asList(
            "veillee", "soir", "foire", "accueil", "gazette");

    /**
     * Guards the lazy first read in ensure(); after that, only an explicit reload() reads the file
     * again.
     */
    private static boolean loaded = false;

    /** type → role id; "" when unset. */
    private static final Map<String, String> discordRolePings = new LinkedHashMap<>();
    /**
     * Stored as read; discordPingMinutesBefore() clamps it to 1..120.
     */
    private static int discordPingMinutesBefore = 15;

    private static boolean ritualsEnabled = true;
    private static int veilleeMinutes = 75;
    private static int soirMinutes = 90;
    private static int foireMinutes = 90;
    private static int ritualActiveMinutes = 10;
    /**
     * A double, unlike the other numeric settings, so the file may give fractional radii; the
     * accessor clamps it to 8..256.
     */
    private static double ritualZoneRadius = 64.0;
    private static int soirMinReputation = 250;
    private static int hostMaxVisitorsPerEvening = 15;
    private static boolean hostDistinctIp = true;

    private static boolean foireAutoPlan = true;
    private static int foirePlanDaysAhead = 6;
    private static int foireVillageCooldownWeeks = 6;
    /** Optional; blank when unset. */
    private static String foireCapitalWarp = "";

    private static boolean gazetteEnabled = true;
    /** 0 = no automatic publication. */
    private static int gazetteAutoPublishHours = 0;
    private static int gazetteMotMaxChars = 80;
    /**
     * Mutable because a file array replaces the whole list rather than merging into it; an empty
     * array in the file therefore leaves no banned words at all.
     */
    private static List<String> gazetteBannedWords = new ArrayList<>(Arrays.asList(
            "connard", "connasse", "encule", "enculer", "salope", "pute", "batard", "nique",
            "fdp", "ntm", "pd"));

    private static boolean vipValidationPerks = false;
    private static int vipExtraHomesBienfaiteur = 1;
    private static int vipExtraHomesPatron = 2;

    /** Minutes between two warp moves. */
    private static int warpMoveCooldownMinutes = 10;

    /**
     * Resolves against the loader's config directory; reload() catches anything this throws.
     */
    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /**
     * Reads only while loaded is false, so each accessor costs one flag check after the first
     * call.
     */
    private static void ensure() {
        if (!loaded) {
            reload();
        }
    }

    /** (Re)reads the file, rewriting it when it is missing or lacks keys. */
    public static synchronized void reload() {
        // Set before anything can fail, so a missing config directory or an unreadable file still
        // counts as loaded and ensure() does not retry on every accessor call.
        loaded = true;
        // Every known ping type gets a key, so the file documents what exists.
        for (String t : PING_TYPES) {
            // putIfAbsent keeps values from earlier reloads, and because the map keeps insertion
            // order, saved files list the known types first, then any extra keys taken from the
            // file.
            discordRolePings.putIfAbsent(t, "");
        }
        Path f;
        boolean rewrite;
        try {
            f = file();
            rewrite = true;
        } catch (Throwable t) {
            // No usable path: the defaults stay in effect and nothing is written.
            return;
        }
        try {
            if (Files.exists(f)) {
                JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                // The non-short-circuit | makes every helper run; with || a file lacking
                // discordRolePings would stop at the first true and leave the gazette, VIP and
                // warp fields unread.
                rewrite = readDiscordAndRituals(o) | readGazetteAndVip(o) | readWarps(o);
            }
        } catch (Exception e) {
            Ranks.LOGGER.warn("{} unreadable, defaults kept: {}", FILE_NAME, e.toString());
            // A parse error, or a root that is not an object, keeps the current values and skips
            // the rewrite, so a hand-edited file with a typo is not replaced by defaults.
            rewrite = false;
        }
        if (rewrite) {
            save(f);
        }
    }

    private static boolean readDiscordAndRituals(JsonObject o) {
        boolean missing = false;
        if (o.has("discordRolePings") && o.get("discordRolePings").isJsonObject()) {
            for (var en : o.getAsJsonObject("discordRolePings").entrySet()) {
                try {
                    // Keys are lowercased and values trimmed; a value that is not a primitive
                    // throws and is skipped. Keys outside PING_TYPES are kept and written back on
                    // save.
                    discordRolePings.put(en.getKey().toLowerCase(Locale.ROOT),
                            en.getValue().getAsString().trim());
                } catch (RuntimeException ignored) {
                }
            }
            for (String t : PING_TYPES) {
                // Checks the file's original keys case-sensitively: a file key "Soir" is stored as
                // "soir" but still counts as missing, so the rewrite replaces it with "soir" and
                // the same value.
                if (!o.getAsJsonObject("discordRolePings").has(t)) {
                    missing = true;  // a ping type added later shows up in the file
                }
            }
        } else {
            missing = true;
        }
        // intOr falls back to the field's current value, not to its initial default, so a reload
        // with a bad value keeps the last good one.
        discordPingMinutesBefore = intOr(o, "discordPingMinutesBefore", discordPingMinutesBefore);

        ritualsEnabled = boolOr(o, "ritualsEnabled", ritualsEnabled);
        veilleeMinutes = intOr(o, "veilleeMinutes", veilleeMinutes);
        soirMinutes = intOr(o, "soirMinutes", soirMinutes);
        foireMinutes = intOr(o, "foireMinutes", foireMinutes);
        ritualActiveMinutes = intOr(o, "ritualActiveMinutes", ritualActiveMinutes);
        if (o.has("ritualZoneRadius")) {
            try {
                ritualZoneRadius = o.get("ritualZoneRadius").getAsDouble();
            } catch (RuntimeException ignored) {
            }
        }
        soirMinReputation = intOr(o, "soirMinReputation", soirMinReputation);
        hostMaxVisitorsPerEvening = intOr(o, "hostMaxVisitorsPerEvening", hostMaxVisitorsPerEvening);
        hostDistinctIp = boolOr(o, "hostDistinctIp", hostDistinctIp);

        foireAutoPlan = boolOr(o, "foireAutoPlan", foireAutoPlan);
        foirePlanDaysAhead = intOr(o, "foirePlanDaysAhead", foirePlanDaysAhead);
        foireVillageCooldownWeeks = intOr(o, "foireVillageCooldownWeeks", foireVillageCooldownWeeks);
        if (o.has("foireCapitalWarp")) {
            try {
                foireCapitalWarp = o.get("foireCapitalWarp").getAsString().trim();
            } catch (RuntimeException ignored) {
            }
        }

        // Must list the same keys that save() writes for this section; a key written but not
        // listed here will never trigger a rewrite of older files.
        for (String k : List.of("discordPingMinutesBefore", "ritualsEnabled", "veilleeMinutes",
                "soirMinutes", "foireMinutes", "ritualActiveMinutes", "ritualZoneRadius",
                "soirMinReputation", "hostMaxVisitorsPerEvening", "hostDistinctIp",
                "foireAutoPlan", "foirePlanDaysAhead", "foireVillageCooldownWeeks",
                "foireCapitalWarp")) {
            if (!o.has(k)) {
                missing = true;
            }
        }
        return missing;
    }

    private static boolean readGazetteAndVip(JsonObject o) {
        boolean missing = false;
        gazetteEnabled = boolOr(o, "gazetteEnabled", gazetteEnabled);
        gazetteAutoPublishHours = intOr(o, "gazetteAutoPublishHours", gazetteAutoPublishHours);
        gazetteMotMaxChars = intOr(o, "gazetteMotMaxChars", gazetteMotMaxChars);
        if (o.has("gazetteBannedWords") && o.get("gazetteBannedWords").isJsonArray()) {
            List<String> words = new ArrayList<>();
            for (JsonElement el : o.getAsJsonArray("gazetteBannedWords")) {
                try {
                    String w = el.getAsString().trim().toLowerCase(Locale.ROOT);
                    // Blank entries are dropped and at most 500 words are kept; later entries are
                    // ignored.
                    if (!w.isEmpty() && words.size() < 500) {
                        words.add(w);
                    }
                } catch (RuntimeException ignored) {
                }
            }
            // Replaces the reference rather than clearing the old list, so a list a caller got
            // earlier from gazetteBannedWords() keeps the previous words.
            gazetteBannedWords = words;
        }
        vipValidationPerks = boolOr(o, "vipValidationPerks", vipValidationPerks);
        vipExtraHomesBienfaiteur = intOr(o, "vipExtraHomesBienfaiteur", vipExtraHomesBienfaiteur);
        vipExtraHomesPatron = intOr(o, "vipExtraHomesPatron", vipExtraHomesPatron);
        for (String k : List.of("gazetteEnabled", "gazetteAutoPublishHours", "gazetteMotMaxChars",
                "gazetteBannedWords", "vipValidationPerks", "vipExtraHomesBienfaiteur", "vipExtraHomesPatron")) {
            if (!o.has(k)) {
                missing = true;
            }
        }
        return missing;
    }

    private static boolean readWarps(JsonObject o) {
        warpMoveCooldownMinutes = intOr(o, "warpMoveCooldownMinutes", warpMoveCooldownMinutes);
        // True, meaning a rewrite is needed, when the key is absent.
        return !o.has("warpMoveCooldownMinutes");
    }

    private static void save(Path f) {
        JsonObject o = new JsonObject();
        // _doc is never read back by the helpers; each save writes it afresh.
        o.addProperty("_doc", "Rendez-vous hebdomadaires, Gazette du dimanche, roles Discord, "
                + "regle VIP, delai entre deux deplacements de warp (minutes). "
                + "Heures en Europe/Paris.");
        JsonObject pings = new JsonObject();
        for (var en : discordRolePings.entrySet()) {
            pings.addProperty(en.getKey(), en.getValue());
        }
        o.add("discordRolePings", pings);
        o.addProperty("discordPingMinutesBefore", discordPingMinutesBefore);
        o.addProperty("ritualsEnabled", ritualsEnabled);
        o.addProperty("veilleeMinutes", veilleeMinutes);
        o.addProperty("soirMinutes", soirMinutes);
        o.addProperty("foireMinutes", foireMinutes);
        o.addProperty("ritualActiveMinutes", ritualActiveMinutes);
        o.addProperty("ritualZoneRadius", ritualZoneRadius);
        o.addProperty("soirMinReputation", soirMinReputation);
        o.addProperty("hostMaxVisitorsPerEvening", hostMaxVisitorsPerEvening);
        o.addProperty("hostDistinctIp", hostDistinctIp);
        o.addProperty("foireAutoPlan", foireAutoPlan);
        o.addProperty("foirePlanDaysAhead", foirePlanDaysAhead);
        o.addProperty("foireVillageCooldownWeeks", foireVillageCooldownWeeks);
        o.addProperty("foireCapitalWarp", foireCapitalWarp);
        o.addProperty("gazetteEnabled", gazetteEnabled);
        o.addProperty("gazetteAutoPublishHours", gazetteAutoPublishHours);
        o.addProperty("gazetteMotMaxChars", gazetteMotMaxChars);
        JsonArray words = new JsonArray();
        for (String w : gazetteBannedWords) {
            words.add(w);
        }
        o.add("gazetteBannedWords", words);
        o.addProperty("vipValidationPerks", vipValidationPerks);
        o.addProperty("vipExtraHomesBienfaiteur", vipExtraHomesBienfaiteur);
        o.addProperty("vipExtraHomesPatron", vipExtraHomesPatron);
        o.addProperty("warpMoveCooldownMinutes", warpMoveCooldownMinutes);
        try {
            // The parent directory may not exist yet on a fresh install; a write failure is only
            // logged and the in-memory values stay in effect.
            Files.createDirectories(f.getParent());
            Files.writeString(f, GSON.toJson(o));
        } catch (Exception e) {
            Ranks.LOGGER.warn("{} not written: {}", FILE_NAME, e.toString());
        }
    }

    private static int intOr(JsonObject o, String k, int def) {
        try {
            // getAsInt parses numeric strings and drops fractions, so "12" and 12.7 both give 12,
            // while "abc" or an object throws and the fallback is returned.
            return o.has(k) ? o.get(k).getAsInt() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static boolean boolOr(JsonObject o, String k, boolean def) {
        try {
            // Gson parses a non-boolean primitive with Boolean.parseBoolean, so "yes" or 1 give
            // false rather than the fallback; only non-primitives reach the catch.
            return o.has(k) ? o.get(k).getAsBoolean() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    // ---- Accessors ----

    /** The role id for a ping type, "" when unset or not a numeric id. */
    public static String roleFor(String type) {
        ensure();
        // The lookup lowercases the type, matching the lowercased keys stored by reload.
        String id = type == null ? "" : discordRolePings.getOrDefault(type.toLowerCase(Locale.ROOT), "");
        // Only 5 to 25 digits pass, so a value such as "@everyone" or "<@&123>" yields "" and the
        // ping is treated as unset.
        return id == null || !id.matches("\\d{5,25}") ? "" : id;
    }

    public static int discordPingMinutesBefore() {
        ensure();
        // Example: 0 in the file gives 1 and 500 gives 120.
        return Math.max(1, Math.min(120, discordPingMinutesBefore));
    }

    public static boolean ritualsEnabled() {
        ensure();
        return ritualsEnabled;
    }

    public static int veilleeMinutes() {
        ensure();
        // The same 15..240 range applies to soirMinutes and foireMinutes.
        return Math.max(15, Math.min(240, veilleeMinutes));
    }

    public static int soirMinutes() {
        ensure();
        return Math.max(15, Math.min(240, soirMinutes));
    }

    public static int foireMinutes() {
        ensure();
        return Math.max(15, Math.min(240, foireMinutes));
    }

    public static int ritualActiveMinutes() {
        ensure();
        // Example: 0 gives 1 and 300 gives 120.
        return Math.max(1, Math.min(120, ritualActiveMinutes));
    }

    public static double ritualZoneRadius() {
        ensure();
        // Example: a radius of 4 in the file is raised to 8.0.
        return Math.max(8, Math.min(256, ritualZoneRadius));
    }

    public static int soirMinReputation() {
        ensure();
        // Only negatives are raised to 0; there is no upper bound.
        return Math.max(0, soirMinReputation);
    }

    public static int hostMaxVisitorsPerEvening() {
        ensure();
        // Example: 0 gives 1 and 250 gives 100.
        return Math.max(1, Math.min(100, hostMaxVisitorsPerEvening));
    }

    public static boolean hostDistinctIp() {
        ensure();
        return hostDistinctIp;
    }

    public static boolean foireAutoPlan() {
        ensure();
        return foireAutoPlan;
    }

    public static int foirePlanDaysAhead() {
        ensure();
        // Example: 0 gives 1 and 30 gives 13.
        return Math.max(1, Math.min(13, foirePlanDaysAhead));
    }

    public static int foireVillageCooldownWeeks() {
        ensure();
        // 0 is allowed here, unlike the 1-minimum settings; 60 gives 52.
        return Math.max(0, Math.min(52, foireVillageCooldownWeeks));
    }

    public static String foireCapitalWarp() {
        ensure();
        // A blank string means no capital warp is set.
        return foireCapitalWarp == null ? "" : foireCapitalWarp;
    }

    public static boolean gazetteEnabled() {
        ensure();
        return gazetteEnabled;
    }

    public static int gazetteAutoPublishHours() {
        ensure();
        // Capped at 168 hours, one week; 0 keeps automatic publication off.
        return Math.max(0, Math.min(168, gazetteAutoPublishHours));
    }

    public static int gazetteMotMaxChars() {
        ensure();
        // Example: 10 gives 20 and 200 gives 120.
        return Math.max(20, Math.min(120, gazetteMotMaxChars));
    }

    public static List<String> gazetteBannedWords() {
        ensure();
        // Returns the live list itself, not a copy, and with no clamping.
        return gazetteBannedWords;
    }

    public static boolean vipValidationPerks() {
        ensure();
        return vipValidationPerks;
    }

    public static int vipExtraHomesBienfaiteur() {
        ensure();
        // The patron count below uses the same 0..10 range.
        return Math.max(0, Math.min(10, vipExtraHomesBienfaiteur));
    }

    public static int vipExtraHomesPatron() {
        ensure();
        return Math.max(0, Math.min(10, vipExtraHomesPatron));
    }

    public static int warpMoveCooldownMinutes() {
        ensure();
        // 24 * 60 caps the cooldown at 1440 minutes, one day; 0 is allowed.
        return Math.max(0, Math.min(24 * 60, warpMoveCooldownMinutes));
    }
}
