/*
 * Loads the vote shop offers from a JSON file in the game config directory and publishes them
 * through two volatile fields read by offers() and byId(). On first run the defaults are written
 * to the file. A file stamped with a version from MIGRATE_FROM up to DEFAULTS_VERSION is backed up
 * and upgraded in place by id-based steps. An older or unversioned file is backed up and replaced
 * by the defaults, keeping only its key-rule, superKey and parrainage sections. load() reads the
 * offers before the key rules, because loadKeyRules does nothing while the file is missing, and it
 * adds its own keys to the file written by loadOffers.
 */
package com.solvinix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.crate.PhysicalCrateConfig;
import com.solvinix.data.CrateAliases;
import com.solvinix.data.RemovedCrates;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The vote shop offers, configurable in ranks-vote-shop.json (which also holds
 * the vote key rules).
 *
 * Placeholder in offer commands: {player}.
 */
public final class VoteShopConfig {

    /**
     * Pretty printing keeps the file readable for hand editing. With HTML escaping off, the
     * apostrophes and '>' in the French texts are written as-is instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    public static final String FILE_NAME = "ranks-vote-shop.json";

    /**
     * The defaults and migrations use these same category strings. parse does not check a loaded
     * category against this list; it only falls back to "Objets" when the key is missing.
     */
    public static final List<String> CATEGORIES = List.of("Caisses", "Terrain", "Confort", "Objets", "Cosmetiques");

    /**
     * One offer. {@code type} is "command" (runs {@code commands}), "skin"
     * (grants {@code skinId}), "home", "fond" (grants the profile wallpaper
     * {@code skinId}) or "crate" ({@code skinId} reused as crate id).
     */
    public record Def(String id, String category, String name, String description, String icon,
                      int price, int maxPerPlayer, int weeklyLimit, String type,
                      List<String> commands, String skinId, boolean enabled) {}

    /**
     * Starts as the defaults, so offers() and byId() answer before load() runs. set() replaces
     * both fields from the same list.
     */
    private static volatile List<Def> offers = defaults();
    private static volatile Map<String, Def> byId = index(offers);
    /**
     * toJson stamps this into every file it writes, so after one upgrade the file is loaded as is.
     * For example, a v10 file runs only the migrate steps gated below 12, 13 and 14.
     */
    private static final int DEFAULTS_VERSION = 14;
    /** Oldest config version that can be migrated in place by {@link #migrate}. */
    private static final int MIGRATE_FROM = 3;

    /**
     * Holds only static state.
     */
    private VoteShopConfig() {
    }

    public static List<Def> offers() {
        return offers;
    }

    /**
     * Looks up by offer id. When ids are duplicated, index keeps the first offer, so later
     * duplicates are never returned here.
     */
    public static Def byId(String id) {
        return id == null ? null : byId.get(id);
    }

    /**
     * The file sits directly in the NeoForge config directory; loadOffers creates the parent
     * directories when generating it.
     */
    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /**
     * loadOffers must run before loadKeyRules: on first run it creates the file, which
     * loadKeyRules then completes with the giveVoteKeyOnVote and legacyVoteKeysUntil keys.
     * SuperKeyConfig and SponsorConfig are handed the same file path.
     */
    public static void load() {
        VoteCrateConfig.load();
        loadOffers();
        loadKeyRules();
        SuperKeyConfig.load(file());
        SponsorConfig.load(file());
        PhysicalCrateConfig.load();
    }

    /** Whether the built-in marked key is given on vote. */
    private static volatile boolean giveKeyOnVote = true;

    /** Last day on which unmarked legacy keys are accepted. */
    private static volatile LocalDate legacyKeysUntil = LocalDate.now().plusDays(14);

    /** The built-in "Mat du village" offer id. */
    public static final String BOURG_BANNER_OFFER = "banniere_bourg";
    /** The built-in vote crate offer id. */
    public static final String VOTE_CRATE_OFFER = "caisse_vote";
    /** The built-in "Caisse de cosmetiques" offer id. */
    public static final String COSMETIC_CRATE_OFFER = "caisse_cosmetiques";

    /**
     * COSMETIC_TEXT is used by cosmeticCrate. ARMOR_TEXT, WEAPON_TEXT and VOTE_TEXT are both the
     * default texts and the replacements that fiveCrates puts in place of older stock texts.
     */
    private static final String COSMETIC_TEXT = "Un compagnon, un cheval ou une emote "
            + "que tu n'as pas encore : jamais de doublon.";
    private static final String ARMOR_TEXT = "Un skin d'armure que tu n'as pas encore, "
            + "de Commun a Mythique : jamais de doublon.";
    private static final String WEAPON_TEXT = "Un skin d'arme que tu n'as pas encore "
            + "(epees, arcs, trident, bouclier, elytres...) : jamais de doublon.";

    private static final String VOTE_TEXT = "Une recompense au hasard : caisses Cosmetiques, Armures ou Armes, "
            + "claims, objets ou minerais.";

    /** The built-in profile wallpaper offer id. */
    public static final String WALLPAPER_OFFER = "fond_atelier";

    /** Whether the built-in marked key is given on vote ("giveVoteKeyOnVote"). */
    public static boolean giveKeyOnVote() {
        return giveKeyOnVote;
    }

    /** Last day on which unmarked legacy keys are still accepted. */
    public static LocalDate legacyKeysUntil() {
        return legacyKeysUntil;
    }

    /** Reads giveVoteKeyOnVote + legacyVoteKeysUntil, writing defaults for missing ones. */
    private static void loadKeyRules() {
        Path f = file();
        try {
            if (!Files.exists(f)) {
                // Within load() this only happens if loadOffers failed to create the file; the
                // current static values stay.
                return; // not generated yet; defaults apply
            }
            // A root that is not a JSON object throws here. The outer catch then logs it, and both
            // key rules keep their previous values.
            JsonObject root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            boolean changed = false;
            if (!root.has("giveVoteKeyOnVote")) {
                root.addProperty("giveVoteKeyOnVote", true); // ON by default
                changed = true;
            }
            // until stays null both when the key is absent and when its value does not parse (for
            // example the text "soon"). Both cases fall through to today + 14 days, which is
            // written back to the file.
            LocalDate until = null;
            if (root.has("legacyVoteKeysUntil")) {
                try {
                    until = LocalDate.parse(root.get("legacyVoteKeysUntil").getAsString().trim());
                } catch (Exception e) {
                    Ranks.LOGGER.warn("Invalid legacyVoteKeysUntil in {} (expected yyyy-MM-dd), "
                            + "using today + 14 days", f.getFileName());
                }
            }
            if (until == null) {
                until = LocalDate.now().plusDays(14);
                root.addProperty("legacyVoteKeysUntil", until.toString());
                changed = true;
            }
            // Read after the default may have been added, so a missing key yields true. If this
            // throws, legacyKeysUntil is not yet assigned either, so both rules keep their
            // previous values.
            giveKeyOnVote = root.get("giveVoteKeyOnVote").getAsBoolean();
            legacyKeysUntil = until;
            // The file is rewritten only when a default was filled in; a complete file is left
            // byte-for-byte untouched.
            if (changed) {
                Files.writeString(f, GSON.toJson(root));
            }
            Ranks.LOGGER.info("Vote keys: built-in marked key on vote {}, "
                    + "unmarked legacy keys accepted until {}", giveKeyOnVote ? "ON" : "OFF", until);
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to read the vote key rules of {}", f, e);
        }
    }

    private static void loadOffers() {
        Path f = file();
        try {
            // First run: the generated file holds only the version and the offers. The key rules
            // are added right after by loadKeyRules, and the subsystem sections by their own
            // loaders.
            if (!Files.exists(f)) {
                Files.createDirectories(f.getParent());
                List<Def> defs = defaults();
                Files.writeString(f, GSON.toJson(toJson(defs)));
                set(defs);
                Ranks.LOGGER.info("Generated default vote shop config ({} offers)", defs.size());
                return;
            }
            JsonObject root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            // A file without "version" counts as v1. That is below MIGRATE_FROM, so it takes the
            // replace-with-defaults branch.
            int version = root.has("version") ? root.get("version").getAsInt() : 1;
            // Example: version 10 is migrated in place, version 2 is replaced by the defaults, and
            // version 14 or higher is parsed as is.
            if (version < DEFAULTS_VERSION && version >= MIGRATE_FROM) {
                // Recent file: back up, graft in the offers added since (id-based,
                // admin edits and custom offers are kept), rewrite, say so.
                Path backup = f.resolveSibling(f.getFileName() + ".v" + version + ".bak");
                // The backup is named after the old version, such as ranks-vote-shop.json.v10.bak.
                // An earlier backup with the same name is overwritten.
                Files.copy(f, backup, StandardCopyOption.REPLACE_EXISTING);
                List<Def> defs = parseAll(root);
                int added = migrate(defs, version);
                // toJson drops every key except version and offers, so keepRules copies the key
                // rules and the superKey and parrainage sections back from the old root before
                // writing.
                Files.writeString(f, GSON.toJson(keepRules(toJson(defs), root)));
                set(defs);
                Ranks.LOGGER.info("Vote shop config v{} upgraded to v{}: {} offer(s) added (backup: {})",
                        version, DEFAULTS_VERSION, added, backup.getFileName());
                return;
            }
            // Reached only for versions below MIGRATE_FROM. Every old offer, admin edits included,
            // is discarded here; only the backup keeps them.
            if (version < DEFAULTS_VERSION) {
                // Older format: back up the old file and rewrite with the
                // current defaults.
                Path backup = f.resolveSibling(f.getFileName() + ".v" + version + ".bak");
                Files.copy(f, backup, StandardCopyOption.REPLACE_EXISTING);
                List<Def> defs = defaults();
                Files.writeString(f, GSON.toJson(keepRules(toJson(defs), root)));
                set(defs);
                Ranks.LOGGER.info("Vote shop config v{} replaced by the v{} defaults (backup: {})",
                        version, DEFAULTS_VERSION, backup.getFileName());
                return;
            }
            // Current or newer version: parsed without writing back, so hand edits stay as written
            // and a newer stamp is not lowered.
            List<Def> defs = parseAll(root);
            set(defs);
            Ranks.LOGGER.info("Loaded vote shop config ({} offers)", defs.size());
        } catch (Exception e) {
            // Any IO or JSON failure skips set(), so offers and byId keep their previous contents;
            // these are the defaults if it fails on the first load.
            Ranks.LOGGER.error("Failed to load {}, keeping the previous vote shop", f, e);
        }
    }

    /** Carries the key-rule + subsystem values of an older file onto fresh defaults. */
    private static JsonObject keepRules(JsonObject fresh, JsonObject old) {
        // Only these four top-level keys survive a rewrite; any other extra key in the old file is
        // lost, apart from the backup.
        for (String k : new String[] {"giveVoteKeyOnVote", "legacyVoteKeysUntil", "superKey", "parrainage"}) {
            if (old != null && old.has(k)) {
                fresh.add(k, old.get(k));
            }
        }
        return fresh;
    }

    /** Parses every valid offer of the JSON root (admin edits included). */
    private static List<Def> parseAll(JsonObject root) {
        List<Def> defs = new ArrayList<>();
        if (root.has("offers")) {
            // If "offers" is present but not an array, this throws out to loadOffers, which keeps
            // the previous shop. A bad entry inside the array is logged and skipped on its own.
            for (JsonElement e : root.getAsJsonArray("offers")) {
                try {
                    Def d = parse(e.getAsJsonObject());
                    // parse returns null for an entry without an id, which is dropped silently
                    // rather than logged.
                    if (d != null) {
                        defs.add(d);
                    }
                } catch (Exception ex) {
                    Ranks.LOGGER.warn("Skipping invalid vote shop offer: {}", e, ex);
                }
            }
        }
        return defs;
    }

    /**
     * Incremental post-v3 migrations (id-based). Returns how many offers were
     * added or changed.
     */
    private static int migrate(List<Def> defs, int version) {
        int added = 0;
        // Each step is gated on the file's version, and the steps run in order, so later steps see
        // offers inserted by earlier ones. The id check keeps an offer the admin already added
        // from being inserted twice.
        if (version < 4 && byIdIn(defs, VOTE_CRATE_OFFER) == null) {
            // Add the built-in vote crate before the first crate offer.
            int at = defs.size();
            // Walking backwards leaves at on the lowest index in the Caisses category, the first
            // crate offer. Example: categories Terrain, Caisses, Objets, Caisses give at = 1. With
            // no Caisses offer, the crate is appended.
            for (int i = defs.size() - 1; i >= 0; i--) {
                if ("Caisses".equalsIgnoreCase(defs.get(i).category())) {
                    at = i;
                }
            }
            defs.add(at, voteCrate());
            added++;
        }
        if (version < 7 && byIdIn(defs, BOURG_BANNER_OFFER) == null) {
            // Add the "mat du bourg" objects offer right after the last Objets.
            int at = defs.size();
            // Walking forwards leaves at just after the last Objets offer. Example: Objets,
            // Terrain, Objets, Cosmetiques give at = 3. With no Objets offer, the mast is
            // appended.
            for (int i = 0; i < defs.size(); i++) {
                if ("Objets".equalsIgnoreCase(defs.get(i).category())) {
                    at = i + 1;
                }
            }
            defs.add(at, bourgBanner());
            added++;
        }
        if (version < 8) {
            // Refresh the built-in mat du bourg still showing the banner icon
            // (icon -> Ranks mast). Name and description are only replaced
            // while they carry a stock value, so admin edits survive.
            for (int i = 0; i < defs.size(); i++) {
                Def d = defs.get(i);
                // Only the offer still carrying the banner icon is touched; an offer whose icon
                // was changed is left as is.
                if (BOURG_BANNER_OFFER.equals(d.id()) && "minecraft:white_banner".equals(d.icon())) {
                    Def m = bourgBanner();
                    boolean oldName = "Banniere du bourg".equals(d.name());
                    boolean oldDesc = d.description() != null
                            && d.description().startsWith("Pose-la dans un de tes claims");
                    // The icon is always replaced here, while price, limits, commands, type and
                    // enabled are carried over from the existing offer.
                    defs.set(i, new Def(d.id(), d.category(), oldName ? m.name() : d.name(),
                            oldDesc ? m.description() : d.description(), m.icon(), d.price(),
                            d.maxPerPlayer(), d.weeklyLimit(), d.type(), d.commands(), d.skinId(), d.enabled()));
                }
            }
        }
        if (version < 9) {
            // v9 renamed the built-in mat du bourg again ("Mat du village") and
            // refreshed its description. Same stock-value rule: admin edits survive.
            for (int i = 0; i < defs.size(); i++) {
                Def d = defs.get(i);
                if (BOURG_BANNER_OFFER.equals(d.id())) {
                    Def m = bourgBanner();
                    boolean oldName = "Mat du bourg".equals(d.name());
                    boolean oldDesc = d.description() != null
                            && d.description().endsWith("viennent animer ta ville.");
                    // Unlike the v8 step, the icon is kept; the offer is rebuilt only when at
                    // least one stock text was found.
                    if (oldName || oldDesc) {
                        defs.set(i, new Def(d.id(), d.category(), oldName ? m.name() : d.name(),
                                oldDesc ? m.description() : d.description(), d.icon(), d.price(),
                                d.maxPerPlayer(), d.weeklyLimit(), d.type(), d.commands(), d.skinId(), d.enabled()));
                    }
                }
            }
        }
        if (version < 10) {
            // The themed emote crate is disabled, not removed.
            added += themedEmoteCrates(defs);
        }
        if (version < 12 && byIdIn(defs, WALLPAPER_OFFER) == null) {
            // The first profile wallpaper, in the cosmetics category.
            defs.add(wallpaperOffer());
            added++;
        }
        if (version < 13) {
            // Offers of removed family crates (see RemovedCrates) are switched off.
            added += removedFamilyCrates(defs);
        }
        if (version < 14) {
            // Five crates: merged crates are switched off, stock texts refreshed,
            // the cosmetic crate added.
            added += fiveCrates(defs);
        }
        // Counts inserted offers and offers changed by the disable and five-crate steps; the v8
        // and v9 text refreshes are not counted.
        return added;
    }

    /** Disables (never removes) the offers of crates whose family was removed. */
    private static int removedFamilyCrates(List<Def> defs) {
        int changed = 0;
        for (int i = 0; i < defs.size(); i++) {
            Def d = defs.get(i);
            // Already disabled offers are skipped and not counted, so a second run over the same
            // list returns 0.
            if ("crate".equals(d.type()) && d.enabled()
                    && RemovedCrates.isRemoved(d.skinId())) {
                // Records are immutable, so the offer is rebuilt with only enabled set to false.
                defs.set(i, new Def(d.id(), d.category(), d.name(), d.description(), d.icon(),
                        d.price(), d.maxPerPlayer(), d.weeklyLimit(), d.type(), d.commands(), d.skinId(), false));
                Ranks.LOGGER.info("Vote shop offer '{}' switched off: the family crate '{}' was removed",
                        d.id(), d.skinId());
                changed++;
            }
        }
        return changed;
    }

    /**
     * Disables the enabled themed emote crate offers (skinId caisse_emotes,
     * whatever their local id).
     */
    private static int themedEmoteCrates(List<Def> defs) {
        int changed = 0;
        for (int i = 0; i < defs.size(); i++) {
            Def d = defs.get(i);
            // Matched on the crate id in skinId rather than the offer id, so a renamed offer
            // selling that crate is caught too.
            if ("crate".equals(d.type()) && "caisse_emotes".equals(d.skinId()) && d.enabled()) {
                defs.set(i, new Def(d.id(), d.category(), d.name(), d.description(), d.icon(),
                        d.price(), d.maxPerPlayer(), d.weeklyLimit(), d.type(), d.commands(), d.skinId(), false));
                changed++;
            }
        }
        return changed;
    }

    /**
     * Priced 250, with up to 4 per player and a weekly limit of 1; the command gets the buyer
     * through the {player} placeholder.
     */
    private static Def bourgBanner() {
        // The Ranks mast: offer id kept from the banner era.
        return cmd(BOURG_BANNER_OFFER, "Objets", "Mat du village",
                "Pose-le dans un de tes claims : des habitants medievaux viennent animer ton village.",
                "ranks:bourg_mast", 250, 4, 1,
                "rank admin village donner {player}");
    }

    /** True if a crate offer (enabled or not) sells the given crate. */
    private static boolean sellsCrate(List<Def> defs, String crateId) {
        for (Def d : defs) {
            // Compares against skinId, which holds the crate id for crate offers; disabled offers
            // count, so a switched-off offer still blocks adding another.
            if ("crate".equals(d.type()) && crateId.equals(d.skinId())) {
                return true;
            }
        }
        return false;
    }

    private static Def byIdIn(List<Def> defs, String id) {
        for (Def d : defs) {
            // Linear scan returning the first match; parsed offers never have an empty id, because
            // parse rejects those.
            if (d.id().equals(id)) {
                return d;
            }
        }
        return null;
    }

    private static void set(List<Def> defs) {
        // The wrapper is a read-only view of defs, so callers must not change defs after handing
        // it over; loadOffers does not touch it again.
        offers = Collections.unmodifiableList(defs);
        byId = index(defs);
    }

    private static Map<String, Def> index(List<Def> defs) {
        Map<String, Def> m = new LinkedHashMap<>();
        for (Def d : defs) {
            // With duplicate ids the first offer wins in the map, while offers() still lists every
            // copy. LinkedHashMap keeps the list order.
            m.putIfAbsent(d.id(), d);
        }
        return m;
    }

    private static Def parse(JsonObject o) {
        // A missing, null or empty id makes the whole entry unusable, so it returns null and
        // parseAll drops it.
        String id = str(o, "id", "");
        if (id.isEmpty()) {
            return null;
        }
        // Lowercased so that "Crate" in the file still matches the "crate" checks used by the
        // migrations and toJson.
        String type = str(o, "type", "command").toLowerCase();
        List<String> commands = new ArrayList<>();
        if (o.has("commands")) {
            JsonElement c = o.get("commands");
            // Both an array of commands and a single string are accepted; a non-string element
            // throws and parseAll skips the offer.
            if (c.isJsonArray()) {
                for (JsonElement e : c.getAsJsonArray()) {
                    commands.add(e.getAsString());
                }
            } else {
                commands.add(c.getAsString()); // single-line shorthand
            }
        }
        // Crates keep their crate id in skinId, read from "crateId" with
        // "skinId" as fallback.
        return new Def(id, str(o, "category", "Objets"), str(o, "name", id), str(o, "description", ""),
                str(o, "icon", "minecraft:chest"), Math.max(0, num(o, "price", 0)),
                Math.max(0, num(o, "maxPerPlayer", 0)), Math.max(0, num(o, "weeklyLimit", 0)), type,
                List.copyOf(commands), "crate".equals(type)
                        ? str(o, "crateId", str(o, "skinId", "")) : str(o, "skinId", ""),
                !o.has("enabled") || o.get("enabled").getAsBoolean());
    }

    private static String str(JsonObject o, String k, String def) {
        // An explicit JSON null counts as absent. A numeric value is returned as its text, and an
        // object or array throws.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
    }

    private static int num(JsonObject o, String k, int def) {
        // A value that is not a number throws, so parseAll skips the whole offer.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : def;
    }

    private static JsonObject toJson(List<Def> defs) {
        JsonObject root = new JsonObject();
        // Always stamps the current version, whatever the version of the file the offers came
        // from.
        root.addProperty("version", DEFAULTS_VERSION);
        JsonArray arr = new JsonArray();
        for (Def d : defs) {
            JsonObject o = new JsonObject();
            o.addProperty("id", d.id());
            o.addProperty("category", d.category());
            o.addProperty("name", d.name());
            o.addProperty("description", d.description());
            o.addProperty("icon", d.icon());
            o.addProperty("price", d.price());
            o.addProperty("maxPerPlayer", d.maxPerPlayer());
            o.addProperty("weeklyLimit", d.weeklyLimit());
            o.addProperty("type", d.type());
            // An empty command list is omitted; parse reads a missing key back as an empty list,
            // so the round trip is exact.
            if (!d.commands().isEmpty()) {
                JsonArray c = new JsonArray();
                for (String s : d.commands()) {
                    c.add(s);
                }
                o.add("commands", c);
            }
            if (!d.skinId().isEmpty()) {
                // The key choice mirrors parse: crate offers write "crateId", all other types
                // write "skinId". An empty skinId is omitted and reads back as "".
                o.addProperty("crate".equals(d.type()) ? "crateId" : "skinId", d.skinId());
            }
            o.addProperty("enabled", d.enabled());
            arr.add(o);
        }
        root.add("offers", arr);
        return root;
    }

    // -- built-in offers ------------------------------------------------------

    private static Def cmd(String id, String cat, String name, String desc, String icon, int price,
                           int max, int weekly, String... commands) {
        // Built-in command offers never carry a skin id and start enabled.
        return new Def(id, cat, name, desc, icon, price, max, weekly, "command", List.of(commands), "", true);
    }

    /** A crate offer; its id is "caisse_" + the crate id. */
    private static Def crate(String crateId, String name, String desc, int price, int weekly) {
        // Crate offers take no per-player maximum (0). Example: crate("standard", ...) gets id
        // caisse_standard and crate id standard.
        return new Def("caisse_" + crateId, "Caisses", name, desc, "minecraft:chest",
                price, 0, weekly, "crate", List.of(), crateId, true);
    }

    /** The vote crate (offer id caisse_vote). */
    private static Def voteCrate() {
        // Produces id caisse_vote, which matches VOTE_CRATE_OFFER; the price is 5 with a weekly
        // limit of 0.
        return crate("vote", "Caisse de vote", VOTE_TEXT, 5, 0);
    }

    /** The cosmetic crate: companions, horses and emotes, without duplicates. */
    private static Def cosmeticCrate() {
        // Built directly rather than through crate(), so the offer id and the crate id are both
        // "caisse_cosmetiques", not "caisse_" + crate id.
        return new Def(COSMETIC_CRATE_OFFER, "Caisses", "Caisse de cosmetiques", COSMETIC_TEXT,
                "minecraft:note_block", 150, 0, 3, "crate", List.of(),
                COSMETIC_CRATE_OFFER, true);
    }

    /**
     * Upgrades to the five-crate offer set: crates merged into another one are
     * switched off, stale armor/weapon/vote texts are refreshed, and the
     * cosmetic crate is added if nothing sells it yet. Admin re-pricings survive.
     */
    private static int fiveCrates(List<Def> defs) {
        int changed = 0;

        // Retire crates now merged into another one.
        for (int i = 0; i < defs.size(); i++) {
            Def d = defs.get(i);
            if ("crate".equals(d.type())) {
                // CrateAliases.isFormer marks crates now merged into another one. Already disabled
                // ones are neither logged nor counted.
                if (CrateAliases.isFormer(d.skinId())) {
                    if (d.enabled()) {
                        defs.set(i, new Def(d.id(), d.category(), d.name(), d.description(), d.icon(),
                                d.price(), d.maxPerPlayer(), d.weeklyLimit(), d.type(), d.commands(),
                                d.skinId(), false));
                        Ranks.LOGGER.info("Vote shop offer '{}' switched off: the crate '{}' is now part of '{}' (five crates)",
                                d.id(), d.skinId(), CrateAliases.resolve(d.skinId()));
                        changed++;
                    }
                    // Merged crates skip the text refresh below, whether or not they were just
                    // disabled.
                    continue;
                }
                // Refresh the stock names/descriptions the admin left unchanged.
                String name = d.name();
                String desc = d.description();
                // Each text is replaced only when it still equals the older stock wording exactly,
                // so an admin's own wording stays.
                if ("standard".equals(d.skinId())) {
                    if ("Caisse d'armure".equals(name)) {
                        name = "Caisse d'armures";
                    }
                    if ("Un skin d'armure au hasard, de Commun a Mythique.".equals(desc)) {
                        desc = ARMOR_TEXT;
                    }
                } else if ("arme".equals(d.skinId())) {
                    if ("Un skin d'arme au hasard (epees, arcs, trident, bouclier, elytres...).".equals(desc)) {
                        desc = WEAPON_TEXT;
                    }
                } else if ("vote".equals(d.skinId()) && desc != null
                        && desc.startsWith("Une recompense au hasard : caisses d'armure")) {
                    desc = VOTE_TEXT;
                }
                // The offer is rebuilt only when something changed; price, limits and enabled are
                // carried over.
                if (!name.equals(d.name()) || !Objects.equals(desc, d.description())) {
                    defs.set(i, new Def(d.id(), d.category(), name, desc, d.icon(),
                            d.price(), d.maxPerPlayer(), d.weeklyLimit(), d.type(), d.commands(), d.skinId(), d.enabled()));
                }
            }
        }

        // Add the cosmetic crate if no offer sells it yet.
        if (byIdIn(defs, COSMETIC_CRATE_OFFER) == null && !sellsCrate(defs, COSMETIC_CRATE_OFFER)) {
            int at = defs.size();
            // Same scan as the v4 step: the default position is the first Caisses offer, or the
            // end of the list.
            for (int i = defs.size() - 1; i >= 0; i--) {
                if ("Caisses".equalsIgnoreCase(defs.get(i).category())) {
                    at = i;
                }
            }
            // Right after the vote crate when it exists.
            Def vote = byIdIn(defs, VOTE_CRATE_OFFER);
            if (vote != null) {
                // The vote crate's position overrides the scan, placing the cosmetic crate right
                // after it even when the vote crate sits outside Caisses.
                at = defs.indexOf(vote) + 1;
            }
            defs.add(at, cosmeticCrate());
            changed++;
        }
        return changed;
    }

    private static Def wallpaperOffer() {
        // Type "fond" grants the wallpaper "atelier" held in skinId, with at most one per player.
        return new Def(WALLPAPER_OFFER, "Cosmetiques", "Fond de profil : Atelier",
                "Fond pixel art pour ta carte de profil (etabli, fourneau, etageres), "
                        + "vu par tous. A choisir dans Apparence > Effets > Carte.",
                "minecraft:crafting_table", 150, 1, 0, "fond", List.of(), "atelier", true);
    }

    private static Def skin(String id, String name, String desc, String icon, int price) {
        // The offer id doubles as the skin id granted, with at most one per player.
        return new Def(id, "Cosmetiques", name, desc, icon, price, 1, 0, "skin", List.of(), id, true);
    }

    /**
     * Returns a new mutable list on each call, so the migrations and set() never share a list with
     * another caller; this order is the order written to a generated file.
     */
    static List<Def> defaults() {
        List<Def> l = new ArrayList<>();
        // Caisses.
        l.add(voteCrate());
        l.add(cosmeticCrate());
        l.add(crate("standard", "Caisse d'armures", ARMOR_TEXT, 150, 3));
        l.add(crate("arme", "Caisse d'armes", WEAPON_TEXT, 150, 3));
        // Terrain.
        l.add(cmd("claim_1", "Terrain", "1 chunk de claim",
                "Ajoute 1 chunk a ta limite de claim FTB Chunks.",
                "minecraft:grass_block", 10, 0, 0,
                "ftbchunks admin extra_claim_chunks {player} add 1"));
        l.add(cmd("claim_10", "Terrain", "10 chunks de claim",
                "Ajoute 10 chunks a ta limite de claim FTB Chunks (lot avantageux).",
                "minecraft:grass_block", 80, 0, 0,
                "ftbchunks admin extra_claim_chunks {player} add 10"));
        l.add(cmd("contraption_claim", "Terrain", "Bloc de claim de contraption",
                "Un bloc qui protege ta contraption Create Aeronautics.",
                "create_aeronautics_ftb_chunks:contraption_claim_block", 15, 0, 0,
                "give {player} create_aeronautics_ftb_chunks:contraption_claim_block"));
        // Confort.
        l.add(new Def("home_slot", "Confort", "+1 home",
                "Un emplacement de home supplementaire (/sethome).",
                "minecraft:red_bed", 250, 5, 0, "home", List.of(), "", true));
        // Objets.
        l.add(cmd("structure_container", "Objets", "Conteneur de structure portable",
                "Transporte une structure Create Aeronautics avec toi.",
                "create_aeronautics_toolgun:portable_structure_container", 100, 0, 0,
                "give {player} create_aeronautics_toolgun:portable_structure_container 1"));
        l.add(bourgBanner());
        // Cosmetiques.
        String both = " Skin d'armure ET d'arme, exclusif a la boutique de vote.";
        l.add(skin("votant_bronze", "Votant - Bronze", "Acier damasse aux reflets de bronze." + both,
                "minecraft:golden_chestplate", 500));
        l.add(skin("votant_argent", "Votant - Argent", "Filigrane d'argent sur laque bleu nuit." + both,
                "minecraft:iron_chestplate", 1000));
        l.add(skin("votant_or", "Votant - Or", "Arabesques d'or sur velours pourpre." + both,
                "minecraft:golden_chestplate", 1500));
        l.add(skin("votant_constellation", "Votant - Constellation", "Nebuleuse doree semee d'etoiles." + both,
                "minecraft:diamond_chestplate", 2500));
        l.add(skin("votant_diamant", "Votant - Diamant", "Eclat de diamant aux irisations glacees." + both,
                "minecraft:diamond_chestplate", 3500));
        l.add(skin("votant_couronne", "Votant - Couronne", "Plumage royal pourpre et flammes d'or." + both,
                "minecraft:netherite_chestplate", 5000));
        l.add(skin("votant_legende", "Votant - Legende", "Aurore d'or et de violet, reservee aux legendes du vote." + both,
                "minecraft:netherite_chestplate", 8000));
        // Fonds de profil.
        l.add(wallpaperOffer());
        return l;
    }
}
