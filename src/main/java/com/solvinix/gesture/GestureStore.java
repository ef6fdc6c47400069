/*
 * Keeps per-player social data (blocked ids and partner sets keyed by a string) and per-pair
 * handshake sequences in static maps. init loads these maps from a JSON file, and saveIfDirty or
 * shutdown writes them back. Mutators set a shared dirty flag that saveIfDirty checks, and save
 * rewrites the whole file from memory each time. Nothing is written before init has set file. A
 * failed read sets loadFailed, which stops every save until init runs again. Once more than
 * POIGNEE_PAIRS pairs are stored, the least recently accessed pairs are evicted first.
 */
package com.solvinix.gesture;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Préférences sociales persistées dans {@code <monde>/ranks/gestures.json} :
 * joueurs bloqués, partenaires mémorisés par geste, et suites de poignée
 * enregistrées par couple.
 */
public final class GestureStore {
    /** Plafond de joueurs bloqués par joueur (appliqué aussi à la lecture). */
    public static final int MAX_BLOCKED = 200;
    /** Partenaires mémorisés par geste (appliqué aussi à la lecture). */
    public static final int MAX_PARTNERS = 100;
    public static final String P_HIGHFIVE = "highfive";
    public static final String P_CHECK = "check";
    public static final String P_CALIN = "calin";
    public static final String P_PERFECT = "parfait";

    private GestureStore() {}

    /**
     * Pretty printing only changes the layout of the written file, not its content.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Holds one player's data. On save, a player whose two collections are both empty is left out
     * of the file, even if the player is still present in DATA.
     */
    private static final class Entry {
        final Set<UUID> blocked = new LinkedHashSet<>();
        /** setId → partenaires mémorisés. */
        final Map<String, Set<UUID>> partners = new HashMap<>();
    }

    /**
     * Insertion-ordered, so players are written back in the order they were loaded or first
     * touched.
     */
    private static final Map<UUID, Entry> DATA = new LinkedHashMap<>();
    /** Cache des suites de poignée, par paire canonique (UUID bas|UUID haut),
     *  persisté dans le même fichier. */
    public static final int POIGNEE_MAX = 32;
    /**
     * Upper bound on stored pairs. While loading, extra entries are skipped; in setPoignee, the
     * least recently accessed pairs are evicted.
     */
    public static final int POIGNEE_PAIRS = 2000;
    /**
     * seq holds values 0 to 5 when loaded from file. date is in seconds since the epoch, as set by
     * setPoignee. replays is raised by one on each replayed call.
     */
    public record Poignee(byte[] seq, long date, int replays) {}
    /**
     * The third constructor argument makes iteration follow access order: every get or put moves
     * the key to the end. The first key is therefore the least recently used one, and setPoignee
     * evicts it.
     */
    private static final Map<String, Poignee> POIGNEES = new LinkedHashMap<>(64, 0.75f, true);

    private static Path file;
    /**
     * Set by each mutation that changes memory and cleared only after a successful write, so a
     * failed write is retried on the next saveIfDirty.
     */
    private static boolean dirty;
    /** Vrai si le fichier existe mais n'a pas pu être lu entièrement : on refuse
     *  de l'écraser plutôt que de détruire des données sociales qu'on n'a pas
     *  réussi à lire. */
    private static boolean loadFailed;

    /**
     * Resets all state, including loadFailed, before reading, so a second call for another world
     * starts without leftovers. A missing file is a normal empty start. An unreadable root sets
     * loadFailed and returns with both maps empty.
     */
    static void init(Path worldDir) {
        DATA.clear();
        POIGNEES.clear();
        dirty = false;
        file = worldDir.resolve("ranks").resolve("gestures.json");
        loadFailed = false;
        if (!Files.exists(file)) {
            return; // fichier absent
        }
        // Lecture du fichier, puis de chaque section dans son propre try.
        JsonObject root;
        try {
            // getAsJsonObject throws when the root is valid JSON but not an object (for example an
            // array). That case takes the same failure path as an I/O or syntax error.
            root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (Exception ex) {
            loadFailed = true;
            Ranks.LOGGER.error("Failed to read gesture data (not saved over until restart)", ex);
            return;
        }
        try {
            // A missing or non-object players section is treated as empty, not as an error.
            JsonObject players = root.has("players") && root.get("players").isJsonObject()
                    ? root.getAsJsonObject("players") : new JsonObject();
            for (Map.Entry<String, JsonElement> pe : players.entrySet()) {
                UUID id = uuid(pe.getKey());
                // Keys that are not valid UUIDs and values that are not objects are skipped
                // silently and do not set loadFailed.
                if (id == null || !pe.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject o = pe.getValue().getAsJsonObject();
                Entry e = new Entry();
                if (o.has("blocked") && o.get("blocked").isJsonArray()) {
                    for (JsonElement b : o.getAsJsonArray("blocked")) {
                        // A malformed UUID string only skips that element. getAsString throwing on
                        // a non-primitive element aborts the whole players section and sets
                        // loadFailed.
                        UUID u = uuid(b.getAsString());
                        // Ids past MAX_BLOCKED are dropped, so a file listing 250 distinct ids
                        // loads 200. Duplicates collapse in the set and do not count toward the
                        // cap.
                        if (u != null && e.blocked.size() < MAX_BLOCKED) {
                            e.blocked.add(u);
                        }
                    }
                }
                if (o.has("partners") && o.get("partners").isJsonObject()) {
                    for (Map.Entry<String, JsonElement> ke : o.getAsJsonObject("partners").entrySet()) {
                        if (!ke.getValue().isJsonArray()) {
                            continue;
                        }
                        Set<UUID> set = new LinkedHashSet<>();
                        for (JsonElement b : ke.getValue().getAsJsonArray()) {
                            UUID u = uuid(b.getAsString());
                            if (u != null && set.size() < MAX_PARTNERS) {
                                set.add(u);
                            }
                        }
                        // A partner key is kept even when its set ends up empty after filtering.
                        e.partners.put(ke.getKey(), set);
                    }
                }
                // If an exception occurs later, the players already read stay in DATA, but
                // loadFailed still blocks any save.
                DATA.put(id, e);
            }
        } catch (Exception ex) {
            loadFailed = true;
            Ranks.LOGGER.error("Failed to load gesture data (players)", ex);
        }
        try {
            // Parsed in its own try so that a broken handshake section does not discard player
            // data, and vice versa. Either failure still blocks saving.
            if (root.has("poignees") && root.get("poignees").isJsonObject()) {
                loadPoignees(root.getAsJsonObject("poignees"));
            }
        } catch (Exception ex) {
            loadFailed = true;
            Ranks.LOGGER.error("Failed to load gesture data (poignees)", ex);
        }
    }

    static void shutdown() {
        save(); // avant de vider : save() ne fait rien si loadFailed ou si file == null
        DATA.clear();
        POIGNEES.clear();
        // Clearing file turns any later save or saveIfDirty into a no-op until init is called
        // again. dirty is left unchanged.
        file = null;
    }

    static void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    private static void save() {
        // Fichier mal lu au démarrage : surtout NE PAS écraser.
        if (file == null || loadFailed) {
            return;
        }
        try {
            // Creates the ranks directory the first time a world is saved.
            Files.createDirectories(file.getParent());
            JsonObject players = new JsonObject();
            for (Map.Entry<UUID, Entry> pe : DATA.entrySet()) {
                Entry e = pe.getValue();
                // Entries created by entry() that never received data are left out of the file
                // here.
                if (e.blocked.isEmpty() && e.partners.isEmpty()) {
                    continue;
                }
                JsonObject o = new JsonObject();
                if (!e.blocked.isEmpty()) {
                    JsonArray a = new JsonArray();
                    for (UUID u : e.blocked) {
                        a.add(u.toString());
                    }
                    o.add("blocked", a);
                }
                if (!e.partners.isEmpty()) {
                    JsonObject p = new JsonObject();
                    for (Map.Entry<String, Set<UUID>> ke : e.partners.entrySet()) {
                        JsonArray a = new JsonArray();
                        for (UUID u : ke.getValue()) {
                            a.add(u.toString());
                        }
                        p.add(ke.getKey(), a);
                    }
                    o.add("partners", p);
                }
                players.add(pe.getKey().toString(), o);
            }
            JsonObject root = new JsonObject();
            root.add("players", players);
            JsonObject pg = new JsonObject();
            for (Map.Entry<String, Poignee> e : POIGNEES.entrySet()) {
                // Suite codée en lettres A..F.
                JsonObject o = new JsonObject();
                StringBuilder sb = new StringBuilder();
                for (byte b : e.getValue().seq()) {
                    // Each byte b becomes the letter 'A'+b. For example, the sequence {0, 2, 5} is
                    // written as "ACF", and loadPoignees reverses this.
                    sb.append((char) ('A' + b));
                }
                o.addProperty("record", e.getValue().seq().length);
                o.addProperty("suite", sb.toString());
                o.addProperty("le", e.getValue().date());
                o.addProperty("rejoue", e.getValue().replays());
                pg.add(e.getKey(), o);
            }
            root.add("poignees", pg);
            // The whole file is rewritten from memory. On any exception, dirty stays true and the
            // error is only logged.
            Files.writeString(file, GSON.toJson(root));
            dirty = false;
        } catch (Exception ex) {
            Ranks.LOGGER.error("Failed to save gesture data", ex);
        }
    }

    /**
     * Returns null instead of throwing for malformed or null strings, so callers can skip bad ids.
     */
    private static UUID uuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (Exception e) {
            return null;
        }
    }

    private static Entry entry(UUID id) {
        // Creates and stores an empty Entry on first use, so callers can change the returned Entry
        // directly.
        return DATA.computeIfAbsent(id, k -> new Entry());
    }

    /** {@code owner} a-t-il bloqué {@code other} (sens unique). */
    public static boolean isBlocked(UUID owner, UUID other) {
        Entry e = DATA.get(owner);
        // Read-only: unlike entry(), an unknown owner is not added to DATA.
        return e != null && e.blocked.contains(other);
    }

    /** @return true si {@code other} est bloqué après l'appel (déjà bloqué ou ajouté) */
    static boolean block(UUID owner, UUID other) {
        // Null ids and blocking oneself are refused before any Entry is created.
        if (owner == null || other == null || owner.equals(other)) {
            return false;
        }
        Entry e = entry(owner);
        if (e.blocked.contains(other)) {
            // An id that is already blocked counts as success and does not mark dirty.
            return true;
        }
        // At MAX_BLOCKED (200) a new id is refused and false is returned; the existing list is
        // left unchanged.
        if (e.blocked.size() >= MAX_BLOCKED) {
            return false;
        }
        e.blocked.add(other);
        dirty = true;
        return true;
    }

    static boolean unblock(UUID owner, UUID other) {
        Entry e = DATA.get(owner);
        if (e != null && e.blocked.remove(other)) {
            dirty = true;
            return true;
        }
        return false;
    }

    static Set<UUID> blocked(UUID owner) {
        Entry e = DATA.get(owner);
        // Returns the stored set itself, not a copy, so it reflects later block and unblock calls.
        // For an unknown owner it returns the immutable Set.of().
        return e == null ? Set.of() : e.blocked;
    }

    /** Combien de joueurs ont bloqué {@code target}. */
    public static int blockedByCount(UUID target) {
        int n = 0;
        // Scans every stored player's entry, so the cost grows with the number of players in DATA.
        for (Entry e : DATA.values()) {
            if (e.blocked.contains(target)) {
                n++;
            }
        }
        return n;
    }

    // --- Cache de poignée : une suite enregistrée par couple ---
    // Même contrat que tout le fichier : chargement tolérant (une entrée
    // pourrie ne perd pas les autres), fichier jamais écrasé s'il a été lu
    // en erreur, écriture différée.

    private static void loadPoignees(JsonObject o) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            try {
                // Keys without the '|' separator that pairKey produces are skipped.
                if (!e.getValue().isJsonObject() || e.getKey().indexOf('|') < 0) {
                    continue;
                }
                JsonObject v = e.getValue().getAsJsonObject();
                String suite = v.has("suite") ? v.get("suite").getAsString() : "";
                // Rejects empty suites and suites longer than POIGNEE_MAX (32) letters.
                if (suite.isEmpty() || suite.length() > POIGNEE_MAX) {
                    continue;
                }
                byte[] seq = new byte[suite.length()];
                boolean ok = true;
                for (int i = 0; i < seq.length; i++) {
                    int c = suite.charAt(i) - 'A';
                    // Only 'A' to 'F' map to 0 to 5. For example, 'C' gives 2, while 'G' gives 6
                    // and causes the whole entry to be rejected after the loop.
                    if (c < 0 || c > 5) {
                        ok = false; // lettre inconnue
                    }
                    seq[i] = (byte) c;
                }
                if (!ok) {
                    continue;
                }
                long date = v.has("le") ? v.get("le").getAsLong() : 0L;
                // A missing date or counter falls back to 0, and a negative counter is clamped to
                // 0.
                int replays = v.has("rejoue") ? v.get("rejoue").getAsInt() : 0;
                // Once POIGNEE_PAIRS entries are loaded, the remaining pairs in the file are
                // skipped, in file order.
                if (POIGNEES.size() < POIGNEE_PAIRS) {
                    POIGNEES.put(e.getKey(), new Poignee(seq, date, Math.max(0, replays)));
                }
            } catch (RuntimeException ignored) {
                // Une entrée pourrie ne perd pas les autres.
            }
        }
    }

    static String pairKey(UUID a, UUID b) {
        // Orders the two UUIDs with compareTo, lower id first, so (a, b) and (b, a) give the same
        // key.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    static Poignee poignee(UUID a, UUID b) {
        // Because POIGNEES is access-ordered, this read also marks the pair as recently used.
        return POIGNEES.get(pairKey(a, b));
    }

    /** Enregistre la suite du couple ; le compteur « rejoué » existant est conservé. */
    static void setPoignee(UUID a, UUID b, byte[] seq, int len) {
        String k = pairKey(a, b);
        Poignee old = POIGNEES.get(k);
        // Stores at most POIGNEE_MAX bytes: a len of 40 keeps the first 32.
        byte[] copy = Arrays.copyOf(seq, Math.min(len, POIGNEE_MAX));
        // date is wall-clock seconds. The replay counter carries over from any previous entry for
        // the pair, so re-recording does not reset it.
        POIGNEES.put(k, new Poignee(copy, System.currentTimeMillis() / 1000, old == null ? 0 : old.replays()));
        // After the put, the new pair is last in access order. The loop then removes pairs from
        // the front until 2000 remain.
        while (POIGNEES.size() > POIGNEE_PAIRS) {
            Iterator<String> it = POIGNEES.keySet().iterator();
            it.next();
            it.remove(); // LRU : la plus lointaine d'abord
        }
        dirty = true;
    }

    static void replayed(UUID a, UUID b) {
        String k = pairKey(a, b);
        Poignee old = POIGNEES.get(k);
        if (old == null) {
            return;
        }
        // Records are immutable, so a new Poignee with the counter plus one replaces the old one.
        // The put also refreshes the pair's access order.
        POIGNEES.put(k, new Poignee(old.seq(), old.date(), old.replays() + 1));
        dirty = true;
    }

    /** Mémorise {@code partner} pour ce geste. @return la taille du set, -1 si déjà présent ou plafond atteint */
    static int addPartner(UUID owner, String set, UUID partner) {
        Entry e = entry(owner);
        // The set for this key is created even when the call then returns -1.
        Set<UUID> s = e.partners.computeIfAbsent(set, k -> new LinkedHashSet<>());
        if (s.contains(partner)) {
            return -1;
        }
        if (s.size() >= MAX_PARTNERS) {
            return -1;
        }
        s.add(partner);
        dirty = true;
        // Returns the new size, for example 1 for the first partner and 100 when the cap is just
        // reached.
        return s.size();
    }

    public static int partners(UUID owner, String set) {
        Entry e = DATA.get(owner);
        // Read-only lookup: an unknown owner or key yields 0 without creating anything.
        Set<UUID> s = e == null ? null : e.partners.get(set);
        return s == null ? 0 : s.size();
    }
}
