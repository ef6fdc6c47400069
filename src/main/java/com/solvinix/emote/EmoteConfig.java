package com.solvinix.emote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.data.ArmorSkins;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.gesture.LibreGestures;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/**
 * ranks-emotes.json (config/): which emotes are free for everyone (base pack)
 * and which emote crate each one sits in, by rarity. Everything else is free
 * to play. See {@link EmoteCatalog}.
 * <ul>
 *   <li>Emote locking is on by default. The admin flips ONE boolean,
 *       "emotesLocked", to make every emote free at once.</li>
 *   <li>First run writes the file from the built-in defaults, with an
 *       _aide text.</li>
 * </ul>
 * Reloadable at runtime: the table swaps atomically, invalid entries are
 * skipped with a warning.
 */
public final class EmoteConfig {

    private EmoteConfig() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static final String FILE_NAME = "ranks-emotes.json";
    /** Schema version of the file; older files are migrated on load. */
    private static final int VERSION = 3;
    /** Sanity cap per rarity (and for the base pack). */
    private static final int MAX_IDS = 512;

    public static Path file() { return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME); }

    /** (Re)loads ranks-emotes.json into EmoteCatalog (swap or first-run generation). */
    public static void load() {
        Path f = file();
        try {
            if (!Files.exists(f)) {
                // First run: fill the file from the built-in defaults (locked,
                // base+crates, "_aide" text).
                Files.createDirectories(f.getParent());
                // The defaults are applied straight from defaultTable(), without reparsing the
                // file just written.
                Files.writeString(f, GSON.toJson(defaultsJson()));
                EmoteCatalog.apply(EmoteCatalog.defaultTable());
                Ranks.LOGGER.info("Generated default emote config ({} free, {} in the emote crate)",
                    EmoteCatalog.table().base().size(), EmoteCatalog.crateEmotes().size());
                return;
            }
            JsonObject root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            // VERSIONED migration: older files are backed up (.v<old>.bak),
            // missing defaults inserted, version stamped.
            int version = root.has("version") ? root.get("version").getAsInt() : 1;
            if (version < VERSION) {
                // The backup is named e.g. ranks-emotes.json.v1.bak. A later migration from the
                // same version overwrites it.
                Path backup = f.resolveSibling(f.getFileName() + ".v" + version + ".bak");
                Files.copy(f, backup, StandardCopyOption.REPLACE_EXISTING);
                // Version-gated additions, so a deliberate admin move sticks
                // after the bump. v2: canon_confettis as Rare. v3: the free
                // gestures join the basePack.
                boolean added = version < 2 && addIfUnlisted(root, "canon_confettis", ArmorSkins.Rarity.RARE);
                int libres = version < 3 ? LibreGestures.addToBasePack(root) : 0;
                root.addProperty("version", VERSION);
                // The upgraded file is written before the rest is parsed. It stays upgraded even
                // if a later step throws and the old table is kept.
                Files.writeString(f, GSON.toJson(root));
                Ranks.LOGGER.info("Emote config v{} upgraded to v{}{}{} (backup: {})", version, VERSION,
                    added ? ": canon_confettis added as Rare" : "",
                    libres > 0 ? ", " + libres + " free emotes added to the basePack" : "",
                    backup.getFileName());
            }
            // "emotesLocked" defaults to TRUE: only an explicit false makes
            // everything free.
            boolean locked = !root.has("emotesLocked") || root.get("emotesLocked").getAsBoolean();
            // Base pack: free for everyone, first entry wins.
            List<String> base = new ArrayList<>();
            if (root.has("basePack") && root.get("basePack").isJsonArray()) {
                for (JsonElement e : root.getAsJsonArray("basePack")) {
                    // The cap counts accepted ids, so duplicates and rejects do not use it up. The
                    // rarity lists below count raw elements instead.
                    if (base.size() >= MAX_IDS) break;
                    String id = id(e);
                    if (id == null) continue;
                    if (!EmoteCatalog.lockable(id))
                        Ranks.LOGGER.warn("Emote config: basePack '{}' is not a wheel gesture, ignored", id);
                    else if (!base.contains(id)) base.add(id);
                }
            } else {
                Ranks.LOGGER.warn("Emote config: no basePack list, only the gestures listed nowhere are free");
            }
            // Crate: emote -> first rarity listed (no dupes, a base emote is
            // never crated, non-wheel gestures never, Mythique => Legendaire).
            Map<String, ArmorSkins.Rarity> rarity = new LinkedHashMap<>();
            // JSON objects keep file order, so an id listed under two rarities stays at the first
            // one in the file.
            if (root.has("rarities") && root.get("rarities").isJsonObject())
                for (var re : root.getAsJsonObject("rarities").entrySet()) {
                    ArmorSkins.Rarity r = EmoteCatalog.rarityByName(re.getKey());
                    if (r == null) { Ranks.LOGGER.warn(
                        "Emote config: unknown rarity '{}' (Commun, Rare, Epique, Legendaire), its emotes stay free", re.getKey()); continue; }
                    if (r == ArmorSkins.Rarity.MYTHIQUE) {
                        Ranks.LOGGER.warn("Emote config: the emote crate has no Mythique, its emotes are drawn as Legendaire");
                        r = ArmorSkins.Rarity.LEGENDAIRE;
                    }
                    if (!re.getValue().isJsonArray()) continue;
                    int n = 0;
                    for (JsonElement e : re.getValue().getAsJsonArray()) {
                        // Invalid and duplicate elements count toward MAX_IDS here. Elements past
                        // 512 are never read.
                        if (++n > MAX_IDS) break;
                        String id = id(e);
                        if (id == null) continue;
                        if (!EmoteCatalog.lockable(id))
                            Ranks.LOGGER.warn("Emote config: '{}' ({}) is unknown or hidden (played by the scenes), ignored", id, re.getKey());
                        else if (base.contains(id))
                            Ranks.LOGGER.warn("Emote config: '{}' is in the basePack AND in {}: it stays free", id, re.getKey());
                        else {
                            ArmorSkins.Rarity prev = rarity.putIfAbsent(id, r);
                            if (prev != null && prev != r)
                                Ranks.LOGGER.warn("Emote config: '{}' listed in {} and {}: kept in {}",
                                    id, prev.displayName(), r.displayName(), prev.displayName());
                        }
                    }
                }
            // The table is swapped only after the whole file has parsed. Any earlier exception
            // keeps the previous table.
            EmoteCatalog.apply(EmoteCatalog.build(locked, base, rarity));
            // Uncrated lockable gestures stay FREE: the config only ever
            // locks what it explicitly lists.
            int free = 0;
            // This count only feeds the log. It mirrors the rule that unlisted lockable gestures
            // are free.
            for (GestureDefs.Def d : GestureDefs.all())
                if (EmoteCatalog.lockable(d.id()) && EmoteCatalog.rarity(d.id()) == null
                    && !base.contains(d.id())) free++;
            Ranks.LOGGER.info("Loaded emote config ({} in the base pack, {} in the emote crate, {} other free{})",
                base.size(), EmoteCatalog.crateEmotes().size(), free,
                locked ? "" : ", emotesLocked=false: ALL FREE");
        } catch (Exception e) {
            // On a failure at startup, the previous table is the static default table.
            Ranks.LOGGER.error("Failed to load {}, keeping the previous emote table", f, e);
        }
    }

    /** Pool membership: id anywhere in basePack or rarities; else insert. */
    private static boolean addIfUnlisted(JsonObject root, String id, ArmorSkins.Rarity r) {
        if (root.has("basePack") && root.get("basePack").isJsonArray())
            for (JsonElement e : root.getAsJsonArray("basePack"))
                if (id.equals(id(e))) return false;
        JsonObject rar = root.has("rarities") && root.get("rarities").isJsonObject()
            ? root.getAsJsonObject("rarities") : null;
        // A file with no "rarities" object is never given one. The id is not added.
        if (rar == null) return false; // odd file: leave untouched
        for (var re : rar.entrySet()) {
            if (!re.getValue().isJsonArray()) continue;
            for (JsonElement e : re.getValue().getAsJsonArray())
                if (id.equals(id(e))) return false;
        }
        String key = r.displayName(); // reuse the file's own spelling of the rarity if present
        // The last key in the file that names the same rarity wins. For example, "rare" is reused
        // instead of adding "Rare".
        for (String k : rar.keySet()) if (r == EmoteCatalog.rarityByName(k)) key = k;
        JsonArray arr = rar.has(key) && rar.get(key).isJsonArray()
            ? rar.getAsJsonArray(key) : new JsonArray();
        // If the key already held an array, the same array is appended to and put back under that
        // key.
        arr.add(id); rar.add(key, arr);
        return true;
    }

    /** An emote id entry or null. Accepts the plain gesture id and the
     * entry id ("emote:<id>"). */
    private static String id(JsonElement e) {
        try {
            String s = e.getAsString().trim();
            // Blank ids and ids over 64 characters are rejected. A non-string element makes
            // getAsString throw and also yields null.
            if (s.isEmpty() || s.length() > 64) return null;
            return EmoteCatalog.isEntry(s) ? s.substring(EmoteCatalog.PREFIX.length()) : s;
        } catch (Exception ex) { return null; }
    }

    /** Default file content: locked, default base pack and default rarities. */
    private static JsonObject defaultsJson() {
        JsonObject o = new JsonObject();
        o.addProperty("_aide", "Emotes (roue des gestes). basePack = gratuites pour tous ; rarities = dans les caisses"
            + " d'emotes (chaque emote va dans la caisse de son theme : Danses, Duos, Poses + humeurs, Groupe, selon sa"
            + " page de la roue). Une emote absente des deux listes est gratuite. emotesLocked=false : tout est gratuit."
            + " Recharger : /rank admin recharger. Ids : /rank admin emote liste <joueur> ou GestureDefs.");
        o.addProperty("version", VERSION);
        o.addProperty("emotesLocked", true);
        JsonArray base = new JsonArray();
        for (String id : EmoteCatalog.DEFAULT_BASE) base.add(id);
        o.add("basePack", base);
        JsonObject rar = new JsonObject();
        for (var e : EmoteCatalog.defaultRarities().entrySet()) {
            JsonArray arr = new JsonArray();
            for (String id : e.getValue()) arr.add(id);
            // Keys are display names, so the loader has to accept them through rarityByName.
            rar.add(e.getKey().displayName(), arr);
        }
        o.add("rarities", rar);
        return o;
    }
}
