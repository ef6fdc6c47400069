/*
 * Keeps one in-memory record per player and round-trips the whole map through a single JSON file.
 * init must run first: it sets the path and loads. of, peek, addAct and the other callers then
 * read and change records in place. Callers that change fields directly must call markDirty, since
 * only addAct and addGestureAct set the flag themselves. saveIfDirty writes only after a change,
 * while saveNow and shutdown always write.
 */
package com.solvinix.retour;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Memoire du retour des absents, par joueur ({@code <monde>/ranks/retour.json}) : les liens
 * (actes communs avec d'autres joueurs), les lettres en attente, les auteurs recents, les avis de
 * lecture, l'instantane pris au depart et la quete de retour. Charge au demarrage du serveur
 * (CohortStore), sauve toutes les 5 minutes s'il a change et a l'arret.
 */
public final class RetourStore {

    private RetourStore() {}

    /**
     * disableHtmlEscaping keeps characters such as <, > and ' literal in stored names and letter
     * lines instead of turning them into unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Liens gardes par joueur : les plus anciens sortent en premier. */
    static final int MAX_LINKS = 64;
    /** Lignes d'une lettre (l'ecran d'absence en lit trois). */
    static final int LETTER_LINES = 3;

    /** Un lien vers un autre joueur : son nom connu ("" si jamais vu) et le poids des actes communs. */
    public static final class Link {
        /**
         * Empty rather than null: write leaves out the "n" key for it and read restores "" when
         * the key is missing, so an unknown name stays unknown across a reload.
         */
        public String name = "";
        public int acts;
    }

    /** Une lettre deposee pour un absent. {@code lines} a toujours 3 cases. */
    public record Letter(UUID from, String name, String[] lines, long at) {}

    /** L'enregistrement d'un joueur. */
    public static final class P {
        /** Autres joueurs rencontres, ordre d'insertion (le plus ancien en tete). */
        public final Map<UUID, Link> links = new LinkedHashMap<>();
        /** Lettres en attente de remise. */
        public final List<Letter> letters = new ArrayList<>();
        /** Derniere lettre de chaque auteur a ce joueur (ordre d'insertion). */
        public final Map<UUID, Long> lastFrom = new LinkedHashMap<>();
        /** Noms des absents qui ont lu une lettre de ce joueur, a lui annoncer. */
        public final List<String> notices = new ArrayList<>();
        /** Dernier popup d'absence montre. */
        public long lastPopupAt;
        /** Instantane pris : les compteurs ci-dessous sont valables. */
        public boolean snap;
        /**
         * Stored only while snap is true, so after a reload without a snapshot these stay 0.
         */
        public int warpDisc;
        public int villageArr;
        /** Filleuls et leur grade au moment de l'instantane. */
        public final Map<UUID, Integer> kids = new LinkedHashMap<>();
        /** Quete de retour : debut (0 = aucune), etapes faites, village vise (-1 = aucun). */
        public long questAt;
        public int questMask;
        /**
         * The -1 survives a reload only as the default, because write stores the three quest
         * fields only while questAt is above 0.
         */
        public int questVillage = -1;
        /**
         * Saved separately from questAt, so it is kept after questAt goes back to 0.
         */
        public long lastQuestAt;
    }

    /**
     * Filled only by load and by of; peek never adds an entry.
     */
    private static final Map<UUID, P> RECS = new HashMap<>();
    /**
     * Null before init and after shutdown; load and saveNow do nothing while it is null.
     */
    private static Path file;
    /**
     * Set by markDirty, which addAct and addGestureAct call; cleared by init, shutdown and every
     * saveNow.
     */
    private static boolean dirty;

    // ─── cycle de vie ───

    public static void init(MinecraftServer server) {
        // The map is emptied and the path set before load, because load returns at once on a null
        // path and otherwise adds to whatever entries are already there.
        RECS.clear();
        dirty = false;
        file = server.getWorldPath(LevelResource.ROOT).resolve("ranks").resolve("retour.json");
        load();
    }

    public static void shutdown() {
        // Written while the records still exist; setting file to null afterwards turns any later
        // saveNow into a no-op.
        saveNow();
        RECS.clear();
        file = null;
        dirty = false;
    }

    public static void markDirty() { dirty = true; }

    public static void saveIfDirty() {
        if (dirty) saveNow();
    }

    public static void saveNow() {
        if (file == null) return;
        // Writes every record whether or not dirty is set, under version 1, with one object per
        // player id inside "p"; an empty map still writes an empty "p".
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        JsonObject ps = new JsonObject();
        for (Map.Entry<UUID, P> e : RECS.entrySet()) ps.add(e.getKey().toString(), write(e.getValue()));
        root.add("p", ps);
        // Cleared before the write: a failed write is retried after the next change.
        dirty = false;
        try {
            AtomicFiles.write(file, GSON.toJson(root));
        } catch (Exception e) {
            Ranks.LOGGER.error("[retour] failed to save retour.json", e);
        }
    }

    // ─── acces ───

    /** L'enregistrement du joueur, cree s'il manque. */
    public static P of(UUID id) {
        // Creating a record does not mark the store dirty; an untouched new record is saved as {}
        // at the next write.
        return RECS.computeIfAbsent(id, k -> new P());
    }

    /** L'enregistrement du joueur, ou null (rien n'est cree). */
    public static P peek(UUID id) {
        return id == null ? null : RECS.get(id);
    }

    /**
     * Note un acte commun entre {@code a} et {@code b} (accueil 1, lettre lue 3...), dans les deux
     * enregistrements. Le nom de {@code b} est connu ici ; celui de {@code a} est garde s'il l'etait.
     */
    public static void addAct(UUID a, UUID b, String bName, int weight) {
        // Null ids, a player paired with himself and a weight of 0 or less are rejected before any
        // record is created. Example: addAct(A, B, "Bob", 3) adds 3 to A's link to B and names it
        // Bob, and adds 3 to B's link to A, whose stored name stays as it was.
        if (a == null || b == null || a.equals(b) || weight <= 0) return;
        link(of(a), b, bName, weight);
        link(of(b), a, null, weight);
        markDirty();
    }

    /** Un geste partage entre deux joueurs en ligne : un acte, les deux noms connus. */
    public static void addGestureAct(ServerPlayer first, ServerPlayer second) {
        // Unlike addAct, both names come from the live players and the weight is always 1.
        if (first == null || second == null || first.getUUID().equals(second.getUUID())) return;
        link(of(first.getUUID()), second.getUUID(), second.getName().getString(), 1);
        link(of(second.getUUID()), first.getUUID(), first.getName().getString(), 1);
        markDirty();
    }

    /** Poids des actes communs entre deux joueurs (0 si aucun). */
    public static int acts(UUID a, UUID b) {
        // Takes the larger direction because eviction happens per record. If A's link to B was
        // pushed out by 64 newer links while B still holds A with 5 acts, acts(A, B) still returns
        // 5.
        int n = 0;
        P pa = peek(a);
        if (pa != null && b != null) {
            Link l = pa.links.get(b);
            if (l != null) n = l.acts;
        }
        P pb = peek(b);
        if (pb != null && a != null) {
            Link l = pb.links.get(a);
            if (l != null) n = Math.max(n, l.acts);
        }
        return n;
    }

    private static void link(P rec, UUID other, String name, int weight) {
        // Removing first both fetches an existing link and frees its slot, so eviction runs only
        // for a player not linked yet.
        Link l = rec.links.remove(other);
        // A new link drops entries from the head of the insertion order until there is room. With
        // 64 links held, the oldest goes and the new one brings the count back to 64.
        if (l == null) {
            l = new Link();
            while (rec.links.size() >= MAX_LINKS) rec.links.remove(rec.links.keySet().iterator().next());
        }
        // Re-inserted at the tail, so the most recent links are the last to go.
        if (name != null && !name.isEmpty()) l.name = name;
        l.acts += weight;
        rec.links.put(other, l);
    }

    // ─── fichier ───

    private static void load() {
        // A missing file means the store starts empty, and nothing is logged.
        if (file == null || !Files.exists(file)) return;
        try {
            // Bad JSON or a root that is not an object jumps to the outer catch. The inner catch
            // covers only what one player's id or read throws, and drops just that player.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("p") && root.get("p").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("p").entrySet()) {
                    try {
                        RECS.put(UUID.fromString(e.getKey()), read(e.getValue().getAsJsonObject()));
                    } catch (RuntimeException ignored) {
                        // one corrupt row loses its own player, not the file
                    }
                }
            }
            Ranks.LOGGER.info("[retour] {} record(s) loaded", RECS.size());
        } catch (Exception ex) {
            Ranks.LOGGER.warn("[retour] retour.json unreadable, kept as .bad: {}", ex.toString());
            try {
                // The unreadable file is moved aside before any save can replace it. If the move
                // itself fails, the file stays where it is and nothing more is logged.
                Files.move(file, file.resolveSibling(file.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each section is written only when it holds data. read treats every missing key as the
     * field's default, so leaving a key out and storing its default reload the same way.
     */
    private static JsonObject write(P r) {
        JsonObject o = new JsonObject();
        if (!r.links.isEmpty()) {
            JsonObject l = new JsonObject();
            for (Map.Entry<UUID, Link> e : r.links.entrySet()) {
                JsonObject j = new JsonObject();
                if (!e.getValue().name.isEmpty()) j.addProperty("n", e.getValue().name);
                j.addProperty("a", e.getValue().acts);
                l.add(e.getKey().toString(), j);
            }
            o.add("links", l);
        }
        if (!r.letters.isEmpty()) {
            JsonArray a = new JsonArray();
            for (Letter x : r.letters) {
                JsonObject j = new JsonObject();
                j.addProperty("from", x.from().toString());
                j.addProperty("name", x.name());
                JsonArray lines = new JsonArray();
                // Null lines are stored as "", so read never meets a JSON null among the lines.
                for (String s : x.lines()) lines.add(s == null ? "" : s);
                j.add("lines", lines);
                j.addProperty("at", x.at());
                a.add(j);
            }
            o.add("letters", a);
        }
        if (!r.lastFrom.isEmpty()) {
            JsonObject j = new JsonObject();
            for (Map.Entry<UUID, Long> e : r.lastFrom.entrySet()) j.addProperty(e.getKey().toString(), e.getValue());
            o.add("lastFrom", j);
        }
        if (!r.notices.isEmpty()) {
            JsonArray a = new JsonArray();
            for (String s : r.notices) a.add(s);
            o.add("notices", a);
        }
        if (r.lastPopupAt > 0) o.addProperty("lastPopupAt", r.lastPopupAt);
        // The counters and kids have meaning only together with snap, so they are stored as a
        // group behind it.
        if (r.snap) {
            o.addProperty("snap", true);
            o.addProperty("warpDisc", r.warpDisc);
            o.addProperty("villageArr", r.villageArr);
            JsonObject k = new JsonObject();
            for (Map.Entry<UUID, Integer> e : r.kids.entrySet()) k.addProperty(e.getKey().toString(), e.getValue());
            o.add("kids", k);
        }
        if (r.questAt > 0) {
            o.addProperty("questAt", r.questAt);
            o.addProperty("questMask", r.questMask);
            o.addProperty("questVillage", r.questVillage);
        }
        if (r.lastQuestAt > 0) o.addProperty("lastQuestAt", r.lastQuestAt);
        return o;
    }

    /**
     * Missing keys keep the defaults of a new P. A bad entry in links, letters, lastFrom or kids
     * is skipped on its own.
     */
    private static P read(JsonObject o) {
        P r = new P();
        if (o.has("links") && o.get("links").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("links").entrySet()) {
                try {
                    JsonObject j = e.getValue().getAsJsonObject();
                    Link l = new Link();
                    l.name = j.has("n") ? j.get("n").getAsString() : "";
                    l.acts = j.has("a") ? j.get("a").getAsInt() : 0;
                    // Entries past the 64th in file order are dropped, so the cap holds even for
                    // an edited file.
                    if (r.links.size() < MAX_LINKS) r.links.put(UUID.fromString(e.getKey()), l);
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (o.has("letters") && o.get("letters").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("letters")) {
                try {
                    JsonObject j = el.getAsJsonObject();
                    // Lines are padded or cut to exactly three. A stored ["a"] becomes {"a", "",
                    // ""}, and a fourth stored line is ignored.
                    String[] lines = new String[LETTER_LINES];
                    JsonArray la = j.has("lines") ? j.getAsJsonArray("lines") : new JsonArray();
                    for (int i = 0; i < LETTER_LINES; i++) lines[i] = i < la.size() ? la.get(i).getAsString() : "";
                    // A missing or malformed from throws and drops only this letter. A missing
                    // name becomes "?" and a missing time 0.
                    r.letters.add(new Letter(UUID.fromString(j.get("from").getAsString()),
                            j.has("name") ? j.get("name").getAsString() : "?", lines,
                            j.has("at") ? j.get("at").getAsLong() : 0L));
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (o.has("lastFrom") && o.get("lastFrom").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("lastFrom").entrySet()) {
                try { r.lastFrom.put(UUID.fromString(e.getKey()), e.getValue().getAsLong()); }
                catch (RuntimeException ignored) { }
            }
        }
        // Notices and the single values below have no catch of their own. A value of the wrong
        // type throws out of read, and the per-row catch in load then drops this player's whole
        // record.
        if (o.has("notices") && o.get("notices").isJsonArray())
            for (JsonElement el : o.getAsJsonArray("notices")) r.notices.add(el.getAsString());
        if (o.has("lastPopupAt")) r.lastPopupAt = o.get("lastPopupAt").getAsLong();
        // snap is false when the key is missing.
        r.snap = o.has("snap") && o.get("snap").getAsBoolean();
        if (o.has("warpDisc")) r.warpDisc = o.get("warpDisc").getAsInt();
        if (o.has("villageArr")) r.villageArr = o.get("villageArr").getAsInt();
        if (o.has("kids") && o.get("kids").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("kids").entrySet()) {
                try { r.kids.put(UUID.fromString(e.getKey()), e.getValue().getAsInt()); }
                catch (RuntimeException ignored) { }
            }
        }
        if (o.has("questAt")) r.questAt = o.get("questAt").getAsLong();
        if (o.has("questMask")) r.questMask = o.get("questMask").getAsInt();
        if (o.has("questVillage")) r.questVillage = o.get("questVillage").getAsInt();
        if (o.has("lastQuestAt")) r.lastQuestAt = o.get("lastQuestAt").getAsLong();
        return r;
    }
}
