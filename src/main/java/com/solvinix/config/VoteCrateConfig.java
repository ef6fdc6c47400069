/*
 * Loads the vote crate loot table from a JSON file in the NeoForge config directory into static
 * volatile state, which callers read through enabled(), cratesPerVote() and loot(). On each load()
 * call, a missing file is created from defaults(). A file with a known older version is backed up
 * and patched step by step by migrate() and its per-version helpers. A file below the oldest
 * migrated version is backed up and replaced by the defaults. The JSON is then turned into Entry
 * records by parse(), which drops invalid or zero-weight entries, and set() publishes the table;
 * any failure keeps the table already in place.
 */
package com.solvinix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateAliases;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.data.RemovedCrates;
import com.solvinix.emote.EmoteCatalog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Vote crate loot table, read from <code>config/ranks-vote-crate.json</code>
 * and written with the defaults below on first start. Three entry types:
 * <ul>
 *   <li><b>crate</b>: a crate from the catalog;</li>
 *   <li><b>command</b>: one or several server commands (with a
 *       {@code {player}} placeholder), shown by an icon;</li>
 *   <li><b>item</b>: a quantity of one item.</li>
 * </ul>
 * Higher weight means more likely; entries with a non-positive weight are
 * ignored.
 */
public final class VoteCrateConfig {

    /**
     * One reward of the table, and which fields matter depends on type: crateId for crates,
     * commands and icon for commands, and item with min and max for items, while the rest hold "",
     * an empty list or 1. parse() builds entries from the file, the crate(), cmd() and item()
     * helpers build the defaults, and entryJson() writes them back.
     */
    public record Entry(String id, String type, String name, String icon, double weight,
                        ArmorSkins.Rarity rarity, String crateId, List<String> commands,
                        String item, int min, int max, boolean announce) {
        /**
         * The type is compared exactly, but parse() lowercases it first, so these tests work on
         * file entries whatever case was written there.
         */
        public boolean crate() { return "crate".equals(type); }
        public boolean command() { return "command".equals(type); }
        public boolean itemEntry() { return "item".equals(type); }

        /** The reward as it is written: name, or {@code 16-32 Charbon} for items. */
        public String label() {
            // Example: min 16, max 32 and name "Charbon" give "16-32 Charbon"; with min and max
            // both 1 the text is "1 Fragment de netherite".
            if (!itemEntry()) return name;
            String n = min == max ? String.valueOf(min) : min + "-" + max;
            return n + " " + name;
        }

        /** Id carried by the visual slot (what the client paints as an icon). */
        public String clientIcon() {
            // Example: a crate entry with crateId "arme" gives "crate:arme", an item entry gives
            // its item id such as "minecraft:coal", and a command entry gives its icon.
            if (crate()) return "crate:" + crateId;
            return itemEntry() ? item : icon;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    public static final String FILE_NAME = "ranks-vote-crate.json";
    public static final String CRATE_ID = "vote";

    /** Version of the defaults; older files are migrated by {@link #load}. */
    private static final int DEFAULTS_VERSION = 9;
    /** Oldest version that is migrated; files below it are replaced by the
     *  defaults, keeping a backup. */
    private static final int MIGRATE_FROM = 1;

    /**
     * Each field is volatile on its own, and set() writes them one after another, so a reader
     * during a reload can see the new loot with the old flag or count.
     */
    private static volatile boolean enabled = true;
    private static volatile int cratesPerVote = 1;
    /**
     * Filled at class initialisation, so loot() serves the built-in defaults before the first
     * load() and after a first load that fails.
     */
    private static volatile List<Entry> loot = defaults();

    private VoteCrateConfig() {}

    /**
     * Reports the raw flag; cratesPerVote() already folds it in by returning 0 while disabled.
     */
    public static boolean enabled() { return enabled; }
    /** How many rewards a vote gives (clamped to 0-16 on load; 0 while disabled). */
    public static int cratesPerVote() { return enabled ? cratesPerVote : 0; }
    /**
     * Returns the unmodifiable list built by set(); it is empty when the file held no valid entry.
     */
    public static List<Entry> loot() { return loot; }

    /**
     * Resolved on each call against the NeoForge config directory, so the path follows wherever
     * the loader places that folder.
     */
    public static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /**
     * Every exception, whether from disk access, bad JSON or a field of the wrong kind, lands in
     * the outer catch and leaves the current table unchanged.
     */
    public static void load() {
        Path f = file();
        try {
            // Fresh install: the defaults are written stamped with DEFAULTS_VERSION and used at
            // once, without reading the file back.
            if (!Files.exists(f)) {
                Files.createDirectories(f.getParent());
                Files.writeString(f, GSON.toJson(toJson(true, MIGRATE_FROM, defaults())));
                set(true, MIGRATE_FROM, defaults());
                Ranks.LOGGER.info("Generated default vote crate config ({} entries)", loot.size());
                return;
            }
            // The top level must be a JSON object; an array or a scalar there throws and the
            // previous table is kept.
            JsonObject root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            // A file with no version field counts as version MIGRATE_FROM (1), so it runs every
            // migration step.
            int version = root.has("version") ? root.get("version").getAsInt() : MIGRATE_FROM;
            // Versions above DEFAULTS_VERSION match neither branch and are read below as they
            // stand, without being rewritten.
            if (version < DEFAULTS_VERSION && version >= MIGRATE_FROM) {
                // Known older version: patch the loot in place, keeping a
                // backup before anything is written.
                Path backup = f.resolveSibling(f.getFileName() + ".v" + version + ".bak");
                // Example: a v5 file is copied to ranks-vote-crate.json.v5.bak beside it; an
                // earlier backup of the same version is overwritten.
                Files.copy(f, backup, StandardCopyOption.REPLACE_EXISTING);
                // migrate() edits root in place; after it is written back, execution falls through
                // to the parsing below on that same patched root, so the file is not read a second
                // time.
                int added = migrate(root, version);
                // Stamped before writing so the next load skips migration.
                root.addProperty("version", DEFAULTS_VERSION);
                Files.writeString(f, GSON.toJson(root));
                Ranks.LOGGER.info("Vote crate config v{} upgraded to v{}: {} entr{} added or changed (backup: {})",
                        version, DEFAULTS_VERSION, added, added == 1 ? "y" : "ies", backup.getFileName());
            } else if (version < DEFAULTS_VERSION) {
                // Below the oldest migrated version: back the file up, then
                // replace it with the current defaults.
                Path backup = f.resolveSibling(f.getFileName() + ".v" + version + ".bak");
                // Only versions below MIGRATE_FROM, such as 0 or a negative number, reach this
                // branch.
                Files.copy(f, backup, StandardCopyOption.REPLACE_EXISTING);
                Files.writeString(f, GSON.toJson(toJson(true, MIGRATE_FROM, defaults())));
                set(true, MIGRATE_FROM, defaults());
                Ranks.LOGGER.info("Vote crate config v{} replaced by the v{} defaults (backup: {})",
                        version, DEFAULTS_VERSION, backup.getFileName());
                return;
            }
            // A missing enabled field counts as true.
            boolean en = !root.has("enabled") || root.get("enabled").getAsBoolean();
            // Example: 40 becomes 16 and -3 becomes 0, while a missing field gives 1.
            int per = root.has("cratesPerVote")
                    ? Math.max(0, Math.min(16, root.get("cratesPerVote").getAsInt())) : 1;
            List<Entry> entries = new ArrayList<>();
            if (root.has("loot") && root.get("loot").isJsonArray()) {
                // Each element is parsed inside its own try, so a malformed one, such as a
                // non-object or a command list holding an object, is logged and skipped without
                // losing the others.
                for (JsonElement e : root.getAsJsonArray("loot")) {
                    try {
                        Entry parsed = parse(e.getAsJsonObject());
                        if (parsed != null) entries.add(parsed);
                    } catch (Exception ex) {
                        Ranks.LOGGER.warn("Skipping invalid vote crate entry: {}", e, ex);
                    }
                }
            }
            // An empty table is still published and replaces the previous one.
            if (entries.isEmpty())
                Ranks.LOGGER.warn("Vote crate config has no valid entry: vote crates cannot be opened");
            set(en, per, entries);
            Ranks.LOGGER.info("Loaded vote crate config ({} entries, {} per vote{})",
                    entries.size(), per, en ? "" : ", DISABLED");
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to load {}, keeping the previous vote crate table", f, e);
        }
    }

    /** Patches an older on-disk loot table in place, step by step up to
     *  {@link #DEFAULTS_VERSION}; returns the number of entries added or
     *  changed. */
    private static int migrate(JsonObject root, int version) {
        // When loot is missing or is not an array, a new empty array stands in for it.
        JsonArray arr = root.has("loot") && root.get("loot").isJsonArray()
                ? root.getAsJsonArray("loot") : new JsonArray();
        // Re-adding an existing array changes nothing; adding a new one makes the entries appended
        // below part of the root that load() writes.
        root.add("loot", arr);
        int added = 0;
        // v2: add the mount crate unless the table already lists it.
        if (version < 2 && !hasCrate(arr, "caisse_montures")) {
            arr.add(entryJson(mountCrate()));
            added++;
        }
        // Steps run from the file's version upward, each seeing what earlier ones wrote; there is
        // no v3 step. Example, coal at 11.0 in a v3 file: 11.97 after v4, 11.96 after v5, 10.76
        // after v6, 11.96 after v8, then 14.5 after v9. Coal moves are not counted in the total.
        if (version < 4) added += cutEmoteCrate(arr);
        if (version < 5) added += themedEmoteCrates(arr);
        if (version < 6) added += wallpaperEntries(arr);
        if (version < 7) added += removedFamilyCrates(arr);
        if (version < 8) added += cutClaim10(arr);
        if (version < 9) added += fiveCrates(arr);
        return added;
    }

    /** v9: entries of the companion crate point at the cosmetic crate,
     *  entries of a former crate id are parked at weight 0, the armour crate
     *  is renamed "Caisse d'armures", and coal still at 11.96 moves to the
     *  v9 weight. */
    private static int fiveCrates(JsonArray arr) {
        int changed = 0;
        JsonObject coal = null;
        // Every crate entry is checked, not just the first match, and the coal entry is
        // remembered, the last one winning if the id repeats.
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            if ("charbon".equals(str(o, "id", ""))) coal = o;
            if (!"crate".equalsIgnoreCase(str(o, "type", ""))) continue;
            String crateId = str(o, "crateId", "");
            // Counted whether or not the id and name change; only an id of exactly
            // "caisse_compagnon" and a name starting with "Caisse de compagnon" are rewritten.
            if ("compagnon".equals(crateId)) {
                o.addProperty("crateId", "caisse_cosmetiques");
                if ("caisse_compagnon".equals(str(o, "id", ""))) o.addProperty("id", "caisse_cosmetiques");
                if (str(o, "name", "").startsWith("Caisse de compagnon"))
                    o.addProperty("name", "Caisse de cosmetiques");
                changed++;
            } else if (CrateAliases.isFormer(crateId)) {
                // A weight of 0 keeps the entry in the file, and parse() later drops it without a
                // warning; entries already at 0 or without weight are not counted.
                if (o.has("weight") && o.get("weight").getAsDouble() > 0) {
                    o.addProperty("weight", 0.0);
                    changed++;
                }
            } else if ("standard".equals(crateId)
                    && "Caisse d'armure".equals(str(o, "name", ""))) {
                // This rename is not counted in the returned total.
                o.addProperty("name", "Caisse d'armures");
            }
        }
        // Coal left at the v8 default moves to the v9 weight; any other value
        // is a hand edit and kept as is.
        if (coal != null && coal.has("weight")
                && Math.abs(coal.get("weight").getAsDouble() - 11.96) < 1e-9) {
            // The 1e-9 tolerance absorbs floating-point rounding of the stored value.
            coal.addProperty("weight", COAL_V9);
        }
        return changed;
    }

    /* ------------------------------------------------------------------
     * v7 -> v8: the 10-chunk claim reward is set to 0.3 whatever its weight,
     * and coal still at 10.76 moves to 11.96.
     * ------------------------------------------------------------------ */

    private static int cutClaim10(JsonArray arr) {
        int changed = 0;
        for (JsonElement e : arr) {
            // The try skips elements that are not objects or whose fields have the wrong kind.
            try {
                JsonObject o = e.getAsJsonObject();
                String id = str(o, "id", "");
                double w = o.has("weight") ? o.get("weight").getAsDouble() : 0;
                // Any weight other than 0.30, hand edits included, is reset and counted; an entry
                // without weight reads as 0 and is reset too.
                if ("claim_10".equals(id) && Math.abs(w - 0.30) > 1e-9) {
                    o.addProperty("weight", 0.30);
                    changed++;
                }
                // Coal is matched only at the v7 default, within 1e-9, and the move is not
                // counted.
                if ("charbon".equals(id) && Math.abs(w - 10.76) < 1e-9)
                    o.addProperty("weight", 11.96);
            } catch (Exception ignored) {}
        }
        return changed;
    }

    /* ------------------------------------------------------------------
     * v6 -> v7: crate entries pointing at a removed crate are repointed to
     * the cosmetic crate and, when their name starts with "Caisse d", renamed
     * "Caisse de compagnon".
     * ------------------------------------------------------------------ */

    private static int removedFamilyCrates(JsonArray arr) {
        int changed = 0;
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            // Type is matched without regard to case, as parse() lowercases it.
            if (!"crate".equalsIgnoreCase(str(o, "type", ""))) continue;
            // RemovedCrates decides which crate ids count as removed.
            if (!RemovedCrates.isRemoved(str(o, "crateId", ""))) continue;
            o.addProperty("crateId", "caisse_cosmetiques");
            // Example: "Caisse d'armes" becomes "Caisse de compagnon", while a name such as
            // "Bonus" is kept.
            if (str(o, "name", "").startsWith("Caisse d"))
                o.addProperty("name", "Caisse de compagnon");
            changed++;
        }
        return changed;
    }

    /* ------------------------------------------------------------------
     * v4 -> v5: the emote crate entry still at its v4 weight (0.03 or less)
     * is parked at 0, coal at 11.97 moves to 11.96, and one crate per emote
     * theme is appended unless the table already lists it.
     * ------------------------------------------------------------------ */

    private static int themedEmoteCrates(JsonArray arr) {
        int changed = 0;
        for (JsonElement e : arr) {
            try {
                JsonObject o = e.getAsJsonObject();
                double w = o.has("weight") ? o.get("weight").getAsDouble() : 0;
                if ("crate".equalsIgnoreCase(str(o, "type", ""))
                        && "caisse_emotes".equals(str(o, "crateId", ""))
                        && w > 0 && w <= 0.030000001) {
                    o.addProperty("weight", 0.0);
                    changed++;
                } else if ("charbon".equals(str(o, "id", "")) && Math.abs(w - 11.97) < 1e-9)
                    o.addProperty("weight", 11.96);
            } catch (Exception ignored) {}
        }
        // Crate entries are matched by crateId, so a theme whose crate is already listed is not
        // added a second time.
        for (Entry t : themedEmoteCrates()) {
            if (hasCrate(arr, t.crateId())) continue;
            arr.add(entryJson(t));
            changed++;
        }
        return changed;
    }

    /* ------------------------------------------------------------------
     * v3 -> v4: the emote crate entry is cut to a weight of at most 0.03,
     * and coal at 11.0 moves to 11.97.
     * ------------------------------------------------------------------ */

    private static int cutEmoteCrate(JsonArray arr) {
        int changed = 0;
        for (JsonElement e : arr) {
            try {
                JsonObject o = e.getAsJsonObject();
                double w = o.has("weight") ? o.get("weight").getAsDouble() : 0;
                // Only a crate entry pointing at caisse_emotes is cut; the coal branch compares
                // exactly with 11.0 and is tried only for entries not cut.
                if ("crate".equalsIgnoreCase(str(o, "type", ""))
                        && "caisse_emotes".equals(str(o, "crateId", ""))
                        && w > 0.03) {
                    // Weights at or below 0.03 are left as they are and not counted.
                    o.addProperty("weight", 0.03);
                    changed++;
                } else if ("charbon".equals(str(o, "id", "")) && w == 11.0)
                    o.addProperty("weight", 11.97);
            } catch (Exception ignored) {}
        }
        return changed;
    }

    /* ------------------------------------------------------------------
     * v5 -> v6: profile wallpaper rewards. Each one is an epic command entry
     * at 0.4 running a `rank admin carte` grant, appended unless an entry
     * already owns its id; coal at 11.96 moves to 10.76.
     * ------------------------------------------------------------------ */

    /** The wallpaper reward entries. */
    private static List<Entry> wallpapers() {
        // Each pair is an id suffix and a display name; the suffix also ends the command, so
        // "recif" gives id "fond_recif" and "rank admin carte donner {player} recif".
        String[][] wallpapers = {{"recif", "Recif de corail"}, {"cite_antique", "Cite antique"},
                {"foret_carmin", "Foret carmin"}};
        List<Entry> l = new ArrayList<>();
        for (String[] w : wallpapers) {
            l.add(cmd("fond_" + w[0], "Fond de profil : " + w[1], "minecraft:painting",
                    0.4, ArmorSkins.Rarity.EPIQUE, false,
                    "rank admin carte donner {player} " + w[0]));
        }
        return l;
    }

    private static int wallpaperEntries(JsonArray arr) {
        int changed = 0;
        // Ids are gathered from every object, "" included for entries without one, so a wallpaper
        // is appended only when no entry of any type has its exact id.
        Set<String> ids = new HashSet<>();
        for (JsonElement e : arr) {
            try {
                JsonObject o = e.getAsJsonObject();
                ids.add(str(o, "id", ""));
                double w = o.has("weight") ? o.get("weight").getAsDouble() : 0;
                // The coal move runs in the same pass that collects ids and is not counted.
                if ("charbon".equals(str(o, "id", "")) && Math.abs(w - 11.96) < 1e-9)
                    o.addProperty("weight", 10.76);
            } catch (Exception ignored) {}
        }
        for (Entry t : wallpapers()) {
            if (ids.contains(t.id())) continue;
            arr.add(entryJson(t));
            changed++;
        }
        return changed;
    }

    /**
     * Type is matched without regard to case and crateId exactly; elements that are not objects
     * are skipped by the try.
     */
    private static boolean hasCrate(JsonArray arr, String crateId) {
        for (JsonElement e : arr) {
            try {
                JsonObject o = e.getAsJsonObject();
                if ("crate".equalsIgnoreCase(str(o, "type", "")) && crateId.equals(str(o, "crateId", "")))
                    return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    private static void set(boolean en, int per, List<Entry> entries) {
        // The copy detaches the table from the caller's list and the wrapper stops callers of
        // loot() from changing it; the list is written first and the flag last.
        loot = Collections.unmodifiableList(new ArrayList<>(entries));
        cratesPerVote = per;
        enabled = en;
    }

    /**
     * Returns null for entries to drop; most drops are logged, but a missing or zero weight is
     * dropped silently, which is how entries parked at 0 by migration stay in the file unused.
     */
    private static Entry parse(JsonObject o) {
        String id = str(o, "id", "");
        // The type defaults to item, so an entry giving only item, weight and counts is an item
        // reward.
        String type = str(o, "type", "item").toLowerCase(Locale.ROOT);
        double weight = o.has("weight") ? o.get("weight").getAsDouble() : 0;
        // The finiteness test catches NaN and infinities, which the sign test lets through; only
        // exactly 0 skips the warning.
        if (weight <= 0 || !Double.isFinite(weight)) {
            if (weight != 0) Ranks.LOGGER.warn("Vote crate entry '{}': invalid weight {}, skipped", id, weight);
            return null;
        }
        // An unknown rarity falls back to commun inside rarity().
        ArmorSkins.Rarity rarity = rarity(str(o, "rarity", "commun"));
        boolean announce = o.has("announce") && o.get("announce").getAsBoolean();
        String name = str(o, "name", id);

        switch (type) {
            case "crate" -> {
                String crateId = str(o, "crateId", "");
                ArmorSkins.Crate c = ArmorSkins.Crate.byId(crateId);
                // The premium check runs before the lookup result is used, so a premium crate is
                // refused with its own message even when ArmorSkins knows its id.
                if (PremiumCatalog.isCrate(crateId)) {
                    Ranks.LOGGER.warn("Vote crate entry '{}': the Caisse Prestige only opens with Super clefs, skipped", id);
                    return null;
                }
                if (c == null) {
                    Ranks.LOGGER.warn("Vote crate entry '{}': unknown crate '{}', skipped", id, crateId);
                    return null;
                }
                // Example: crateId "arme" with no id gives id "caisse_arme", and an empty name
                // takes the crate's display name; the icon is the chest whatever the file says.
                return new Entry(id.isEmpty() ? "caisse_" + crateId : id, type,
                        name.isEmpty() ? c.displayName() : name, "minecraft:chest",
                        weight, rarity, crateId, List.of(), "", 1, 1, announce);
            }
            case "command" -> {
                List<String> commands = new ArrayList<>();
                if (o.has("commands")) {
                    JsonElement c = o.get("commands");
                    // Accepts an array or a single string; a nested array or object makes
                    // getAsString throw, and load() skips the entry.
                    if (c.isJsonArray()) for (JsonElement e : c.getAsJsonArray()) commands.add(e.getAsString());
                    else commands.add(c.getAsString());
                }
                // Blank commands are removed before the emptiness test, so ["", " "] counts as no
                // command.
                commands.removeIf(s -> s == null || s.isBlank());
                if (commands.isEmpty()) {
                    Ranks.LOGGER.warn("Vote crate entry '{}': no command, skipped", id);
                    return null;
                }
                return new Entry(id, type, name, str(o, "icon", "minecraft:paper"),
                        weight, rarity, "", List.copyOf(commands), "", 1, 1, announce);
            }
            case "item" -> {
                String item = str(o, "item", "");
                if (!itemExists(item)) {
                    Ranks.LOGGER.warn("Vote crate entry '{}': unknown item '{}', skipped", id, item);
                    return null;
                }
                // Example: min 0 and max 5000 become 1 and 2304 (64 × 36); a max below min is
                // raised to min, and a missing max equals min.
                int min = Math.max(1, Math.min(64 * 36, num(o, "min", 1)));
                int max = Math.max(min, Math.min(64 * 36, num(o, "max", min)));
                // An id-less item entry takes the item id as its id.
                return new Entry(id.isEmpty() ? item : id, type, name, item,
                        weight, rarity, "", List.of(), item, min, max, announce);
            }
            default -> {
                Ranks.LOGGER.warn("Vote crate entry '{}': unknown type '{}', skipped", id, type);
                return null;
            }
        }
    }

    /** True when the id names a registered item other than air. */
    public static boolean itemExists(String id) {
        try {
            if (id == null || id.isEmpty()) return false;
            // tryParse gives null for a malformed id instead of throwing; containsKey is checked
            // before get so an unknown key cannot pass as a registered item.
            ResourceLocation rl = ResourceLocation.tryParse(id);
            return rl != null && BuiltInRegistries.ITEM.containsKey(rl)
                    && BuiltInRegistries.ITEM.get(rl) != Items.AIR;
        } catch (Exception e) { return false; }
    }

    private static ArmorSkins.Rarity rarity(String s) {
        // Example: " épique " is trimmed and upper-cased to "ÉPIQUE", then the É is replaced,
        // giving EPIQUE; anything unmatched, null included, becomes COMMUN.
        String k = s == null ? "" : s.trim().toUpperCase(Locale.ROOT).replace("É", "E");
        for (ArmorSkins.Rarity r : ArmorSkins.Rarity.values())
            if (r.name().equals(k)) return r;
        return ArmorSkins.Rarity.COMMUN;
    }

    private static String str(JsonObject o, String k, String def) {
        // A JSON null counts as missing; a number comes back as its text, while an array or object
        // throws.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
    }

    private static int num(JsonObject o, String k, int def) {
        // A JSON null counts as missing; a non-numeric string throws, and load() then skips the
        // entry.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : def;
    }

    /**
     * Always stamps DEFAULTS_VERSION, so written defaults skip migration on the next load.
     */
    private static JsonObject toJson(boolean en, int per, List<Entry> entries) {
        JsonObject root = new JsonObject();
        root.addProperty("version", DEFAULTS_VERSION);
        root.addProperty("enabled", en);
        root.addProperty("cratesPerVote", per);
        JsonArray arr = new JsonArray();
        for (Entry e : entries) arr.add(entryJson(e));
        root.add("loot", arr);
        return root;
    }

    /**
     * Writes only the fields its type uses: the icon only for commands, since parse() fixes the
     * crate icon to the chest and uses the item id for items, and announce only when true, since
     * parse() reads it as false when absent. Reparsing the output gives the same entry.
     */
    private static JsonObject entryJson(Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id());
        o.addProperty("type", e.type());
        o.addProperty("name", e.name());
        o.addProperty("weight", e.weight());
        // Written in lower case; rarity() upper-cases it again on reading.
        o.addProperty("rarity", e.rarity().name().toLowerCase(Locale.ROOT));
        if (e.crate()) o.addProperty("crateId", e.crateId());
        if (e.command()) {
            o.addProperty("icon", e.icon());
            JsonArray c = new JsonArray();
            for (String s : e.commands()) c.add(s);
            o.add("commands", c);
        }
        if (e.itemEntry()) {
            o.addProperty("item", e.item());
            o.addProperty("min", e.min());
            o.addProperty("max", e.max());
        }
        if (e.announce()) o.addProperty("announce", true);
        return o;
    }

    /**
     * Crate entries built here use the chest icon, no commands and a count of 1.
     */
    private static Entry crate(String id, String crateId, String name, double w, ArmorSkins.Rarity r, boolean announce) {
        return new Entry(id, "crate", name, "minecraft:chest", w, r, crateId, List.of(), "", 1, 1, announce);
    }

    /** Mount crate entry added by the v2 migration. */
    private static Entry mountCrate() {
        // Weight 1.0, epic, announced when won.
        return crate("caisse_montures", "caisse_montures", "Caisse de montures", 1.0, ArmorSkins.Rarity.EPIQUE, true);
    }

    /** One legendary crate entry per emote theme, at weight 0.01. */
    private static List<Entry> themedEmoteCrates() {
        List<Entry> l = new ArrayList<>();
        // Both the entry id and crateId come from the theme's formerCrateId.
        for (EmoteCatalog.Theme t : EmoteCatalog.THEMES)
            l.add(crate(t.formerCrateId(), t.formerCrateId(), "Caisse " + t.displayName(),
                    0.01, ArmorSkins.Rarity.LEGENDAIRE, true));
        return l;
    }

    private static Entry cmd(String id, String name, String icon, double w,
                             ArmorSkins.Rarity r, boolean announce, String... commands) {
        return new Entry(id, "command", name, icon, w, r, "", List.of(commands), "", 1, 1, announce);
    }

    private static Entry item(String id, String name, String item, int min, int max,
                              double w, ArmorSkins.Rarity r) {
        // Item entries built here never announce, and the item id doubles as the icon through
        // clientIcon().
        return new Entry(id, "item", name, item, w, r, "", List.of(), item, min, max, false);
    }

    /** The default loot table written on first start. Weights are relative. */
    static List<Entry> defaults() {
        ArmorSkins.Rarity C = ArmorSkins.Rarity.COMMUN, R = ArmorSkins.Rarity.RARE,
                E = ArmorSkins.Rarity.EPIQUE, L = ArmorSkins.Rarity.LEGENDAIRE;
        // The default weights sum to 100: 6 for crates, 14.5 for commands (three wallpapers at 0.4
        // each) and 79.5 for materials, so each weight equals its percentage of the total.
        List<Entry> l = new ArrayList<>();
        // --- Crates -------------------------------------------------------
        l.add(crate("caisse_cosmetiques", "caisse_cosmetiques", "Caisse de cosmetiques", 2.0, E, false));
        l.add(crate("caisse_armure", "standard", "Caisse d'armures", 2.0, E, false));
        l.add(crate("caisse_armes", "arme", "Caisse d'armes", 2.0, E, false));
        // --- Command rewards ----------------------------------------------
        l.add(cmd("claim_1", "1 chunk de claim", "minecraft:grass_block", 8.0, R, false,
                "ftbchunks admin extra_claim_chunks {player} add 1"));
        l.add(cmd("contraption_claim", "Bloc de claim de contraption",
                "create_aeronautics_ftb_chunks:contraption_claim_block", 4.0, R, false,
                "give {player} create_aeronautics_ftb_chunks:contraption_claim_block"));
        l.add(cmd("claim_10", "10 chunks de claim", "minecraft:grass_block", 0.30, E, false,
                "ftbchunks admin extra_claim_chunks {player} add 10"));
        l.add(cmd("structure_container", "Conteneur de structure portable",
                "create_aeronautics_toolgun:portable_structure_container", 1.0, L, true,
                "give {player} create_aeronautics_toolgun:portable_structure_container 1"));
        // The wallpaper list is shared with the v6 migration, so fresh and migrated tables hold
        // the same three entries.
        l.addAll(wallpapers());
        // --- Materials ----------------------------------------------------
        l.add(item("charbon", "Charbon", "minecraft:coal", 16, 32, COAL_V9, C));
        l.add(item("lingots_fer", "Lingots de fer", "minecraft:iron_ingot", 8, 16, 11.00, C));
        l.add(item("fer_brut", "Fer brut", "minecraft:raw_iron", 8, 16, 8.00, C));
        l.add(item("lingots_cuivre", "Lingots de cuivre", "minecraft:copper_ingot", 8, 16, 8.00, C));
        l.add(item("lingots_or", "Lingots d'or", "minecraft:gold_ingot", 4, 8, 7.00, C));
        l.add(item("redstone", "Redstone", "minecraft:redstone", 4, 8, 7.00, C));
        l.add(item("lapis", "Lapis-lazuli", "minecraft:lapis_lazuli", 4, 8, 6.00, C));
        l.add(item("quartz", "Quartz du Nether", "minecraft:quartz", 8, 16, 4.00, C));
        l.add(item("amethyste", "Eclats d'amethyste", "minecraft:amethyst_shard", 4, 8, 3.00, C));
        l.add(item("fioles_xp", "Fioles d'experience", "minecraft:experience_bottle", 4, 8, 3.00, C));
        l.add(item("emeraudes", "Emeraudes", "minecraft:emerald", 1, 3, 5.00, R));
        l.add(item("diamants", "Diamants", "minecraft:diamond", 1, 2, 2.50, R));
        l.add(item("netherite", "Fragment de netherite", "minecraft:netherite_scrap", 1, 1, 0.50, E));
        return l;
    }

    /** Default coal weight since v9. */
    private static final double COAL_V9 = 14.5;
    /** Weight of the 10-chunk claim reward since v8. */
    private static final double CLAIM_10_WEIGHT = 0.3;
    /** Weight the emote crate entry is cut to in v4. */
    private static final double EMOTE_CRATE_WEIGHT = 0.03;
    /** Weight of each themed emote crate entry added in v5. */
    private static final double THEMED_EMOTE_CRATE_WEIGHT = 0.01;
}
