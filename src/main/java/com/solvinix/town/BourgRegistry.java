/*
 * Keeps the bourgs in memory, indexed by id in insertion order and by a dimension-plus-coordinates
 * key, and stores them with per-owner lists of pending items in a JSON file under the world
 * directory. init must run first: until then the file path is null and load and save do nothing.
 * create, remove, addPending and takePending save at once, while seed-base repairs made during
 * load only set the dirty flag for a later flushIfDirty. Top-level keys that load does not
 * recognise are carried through to the next save.
 */
package com.solvinix.town;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.TagParser;

/**
 * Registry of all banners, persisted in world/ranks/bourgs.json.
 */
public final class BourgRegistry {
    /**
     * Pretty printing makes save write the file indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Format number written on every save; load only warns when a file carries a higher one and
     * still reads what it can.
     */
    public static final int VERSION = 1;
    /**
     * Both load and create stop adding bourgs once 1024 are held.
     */
    public static final int MAX = 1024;
    /**
     * Volatile so a registry installed through setInstance on one thread is seen by others; get
     * returns null before that.
     */
    private static volatile BourgRegistry instance;

    public static BourgRegistry get() { return instance; }
    static void setInstance(BourgRegistry reg) { instance = reg; }

    /**
     * Insertion order fixes the order save writes and the order fixSeedBases walks, so earlier
     * bourgs keep their seed bases.
     */
    private final Map<Integer, Bourg> byId = new LinkedHashMap<>();
    /**
     * Must stay in step with byId; load, create and remove update both maps together.
     */
    private final Map<String, Integer> byPos = new HashMap<>();
    /**
     * Ids are never reused: remove does not lower this, and load raises it past the highest id
     * read.
     */
    private int nextId = 1;
    /**
     * In-memory change counter, distinct from VERSION and never persisted; create, remove and
     * bumpVersion raise it.
     */
    private int version = 0;
    private boolean dirty = false;
    /**
     * Set when the file could not be parsed; the next save first moves that file aside as
     * bourgs.json.bad.
     */
    private boolean loadFailed = false;
    // Top-level keys that this version doesn't know about. We keep them to
    // write them back on save instead of deleting them.
    private JsonObject rootExtra = null;
    private Path file;
    private HolderLookup.Provider regs;

    /**
     * Builds keys such as "minecraft:overworld|10|64|-3".
     */
    private static String posKey(String dim, int x, int y, int z) { return dim + "|" + x + "|" + y + "|" + z; }

    /**
     * A failure to create the directory is only logged; load still runs and save may fail later.
     */
    public void init(Path worldDir, HolderLookup.Provider regs) {
        this.regs = regs;
        Path base = worldDir.resolve("ranks");
        this.file = base.resolve("bourgs.json");
        try { Files.createDirectories(base); } catch (IOException e) {
            Ranks.LOGGER.error("Failed to create ranks directory", e);
        }
        load();
    }

    private void load() {
        // Clearing everything first keeps a second init from merging with data already held.
        byId.clear(); pending.clear(); byPos.clear(); nextId = 1; loadFailed = false;
        if (file == null || !Files.exists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // A file without a version is read as version 1.
            int v = root.has("version") ? root.get("version").getAsInt() : 1;
            if (v > VERSION) {
                Ranks.LOGGER.warn("bourgs.json was written by a newer version (v{}), reading what is known", v);
            }
            // A stored value of 0 or less becomes 1; each loaded bourg can raise it further.
            if (root.has("nextId")) nextId = Math.max(1, root.get("nextId").getAsInt());
            rootExtra = null;
            for (java.util.Map.Entry<String, JsonElement> e : root.entrySet()) {
                String k = e.getKey();
                if (k.equals("version") || k.equals("nextId") || k.equals("bourgs") || k.equals("pending")) continue;
                if (rootExtra == null) rootExtra = new JsonObject();
                rootExtra.add(k, e.getValue());
            }
            if (root.has("bourgs") && root.get("bourgs").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("bourgs")) {
                    try {
                        Bourg b = Bourg.fromJson(el.getAsJsonObject(), regs);
                        // Null entries, ids of 0 or less, repeated ids and entries beyond MAX are
                        // dropped, and a second bourg at an occupied position is skipped, so the
                        // first one wins; dropped entries disappear from the file on the next
                        // save.
                        if (b != null && b.id > 0 && !byId.containsKey(b.id) && byId.size() < MAX) {
                            String k = posKey(b.dim, b.x, b.y, b.z);
                            if (byPos.containsKey(k)) continue;
                            byId.put(b.id, b);
                            byPos.put(k, b.id);
                            nextId = Math.max(nextId, b.id + 1);
                        }
                    } catch (RuntimeException e) {
                        Ranks.LOGGER.warn("Skipping malformed bourg entry", e);
                    }
                }
            }
            // Item stacks need the registry lookup, so with no lookup pending items are neither
            // read here nor written by save.
            if (root.has("pending") && root.get("pending").isJsonArray() && regs != null) {
                readPending(root.getAsJsonArray("pending"));
            }
            fixSeedBases();
            Ranks.LOGGER.info("Loaded {} bourg banners", byId.size());
        } catch (Exception e) {
            loadFailed = true;
            Ranks.LOGGER.error("Failed to load bourgs (the file will be kept as bourgs.json.bad)", e);
        }
    }

    public void save() {
        if (file == null) return;
        // Dirty is cleared before writing, so a failed write is not retried by flushIfDirty.
        dirty = false;
        try {
            JsonObject root = new JsonObject();
            // Unknown keys first, so that the named ones overwrite them.
            if (rootExtra != null) for (java.util.Map.Entry<String, JsonElement> e : rootExtra.entrySet()) root.add(e.getKey(), e.getValue());
            root.addProperty("version", VERSION);
            root.addProperty("nextId", nextId);
            JsonArray arr = new JsonArray();
            for (Bourg b : byId.values()) arr.add(b.toJson(regs));
            root.add("bourgs", arr);
            // Only written when there is something pending.
            if (!pending.isEmpty() && regs != null) root.add("pending", writePending());
            // The previous file was unreadable: archive it as .bad before
            // the new one replaces it.
            if (loadFailed && Files.exists(file)) {
                java.nio.file.Files.move(file, file.resolveSibling(file.getFileName() + ".bad"),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                loadFailed = false;
            }
            // Writing to a .tmp file and then moving it means a crash mid-write leaves the
            // previous bourgs.json whole.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root));
            try {
                Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to save bourgs", e);
        }
    }

    public void markDirty() { this.dirty = true; }

    /** Saves only if it's dirty. */
    void flushIfDirty() { if (dirty) save(); }

    /**
     * Callers can compare this counter between calls to notice that bourgs were created or
     * removed.
     */
    public int version() { return version; }
    void bumpVersion() { version++; }

    public Bourg get(int id) { return byId.get(id); }

    public Bourg at(String dim, int x, int y, int z) {
        Integer id = byPos.get(posKey(dim, x, y, z));
        return id != null ? byId.get(id) : null;
    }

    /**
     * Read-only live view: it reflects later changes and rejects edits.
     */
    public Collection<Bourg> all() { return Collections.unmodifiableCollection(byId.values()); }

    public int size() { return byId.size(); }

    /**
     * A null team gives an empty list; otherwise a linear scan in insertion order.
     */
    public List<Bourg> ofTeam(UUID team) {
        List<Bourg> out = new ArrayList<>();
        if (team == null) return out;
        for (Bourg b : byId.values()) if (team.equals(b.team)) out.add(b);
        return out;
    }

    /**
     * Returns null when the registry is full or the position is taken; otherwise the id comes from
     * nextId, the seed base is set before TownDev.initFounding runs, and the file is saved.
     */
    public Bourg create(String dim, int x, int y, int z, UUID team, boolean staff, UUID founder, String founderName) {
        if (byId.size() >= MAX) return null;
        if (byPos.containsKey(posKey(dim, x, y, z))) return null;
        Bourg b = new Bourg(nextId++, dim, x, y, z, team, staff, founder, founderName, System.currentTimeMillis());
        byId.put(b.id, b);
        byPos.put(posKey(dim, x, y, z), b.id);
        assignSeedBase(b);
        TownDev.initFounding(b);
        version++;
        save();
        return b;
    }

    // ----- Remains -----
    // Items waiting for their owner, kept in memory and in bourgs.json.
    private final Map<UUID, List<net.minecraft.world.item.ItemStack>> pending = new LinkedHashMap<>();

    /** Adds copies of the items to the owner's pending list and saves. */
    public void addPending(UUID owner, List<net.minecraft.world.item.ItemStack> items) {
        // A null owner or empty list is a no-op; a null list would throw.
        if (owner == null || items.isEmpty()) return;
        List<net.minecraft.world.item.ItemStack> l = pending.computeIfAbsent(owner, k -> new ArrayList<>());
        // Copies keep later changes to the caller's stacks out of the stored list.
        for (var s : items) l.add(s.copy());
        save();
    }

    /** Empties and returns the remains of an owner. */
    public List<net.minecraft.world.item.ItemStack> takePending(UUID owner) {
        // Hands the stored list itself to the caller and saves only when the owner had entries.
        List<net.minecraft.world.item.ItemStack> l = pending.remove(owner);
        if (l == null) return List.of();
        save();
        return l;
    }

    private JsonArray writePending() {
        JsonArray arr = new JsonArray();
        for (java.util.Map.Entry<UUID, List<net.minecraft.world.item.ItemStack>> e : pending.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("owner", e.getKey().toString());
            JsonArray items = new JsonArray();
            for (var s : e.getValue()) {
                try {
                    // Empty stacks are skipped; each other stack is stored as the string form of
                    // its saved tag, and one that fails to encode is logged and dropped.
                    if (!s.isEmpty()) items.add(s.save(regs).toString());
                } catch (RuntimeException ex) {
                    Ranks.LOGGER.warn("[bourg] pending donation not saved: {}", s, ex);
                }
            }
            o.add("items", items);
            arr.add(o);
        }
        return arr;
    }

    /**
     * Unreadable items are skipped one by one, a malformed entry is skipped whole, and an owner
     * left with no readable items is not kept.
     */
    private void readPending(JsonArray arr) {
        for (JsonElement el : arr) {
            try {
                JsonObject o = el.getAsJsonObject();
                UUID owner = UUID.fromString(o.get("owner").getAsString());
                List<net.minecraft.world.item.ItemStack> l = new ArrayList<>();
                for (JsonElement it : o.getAsJsonArray("items")) {
                    try {
                        net.minecraft.world.item.ItemStack.parse(regs, TagParser.parseTag(it.getAsString()))
                            .ifPresent(s -> { if (!s.isEmpty()) l.add(s); });
                    } catch (Exception ex) {
                        Ranks.LOGGER.warn("[bourg] skipped an unreadable pending donation of {}", owner);
                    }
                }
                if (!l.isEmpty()) pending.put(owner, l);
            } catch (RuntimeException ex) {
                Ranks.LOGGER.warn("[bourg] skipping malformed pending donations entry", ex);
            }
        }
    }

    // ----- Seeds -----
    /** Gives every bourg whose seed base is negative, not a multiple of 128 or
     *  already taken within its pool the lowest free one; the first holder keeps its own. */
    private void fixSeedBases() {
        // Seed bases already claimed, per pool key from TownPool.indexKey.
        java.util.Map<UUID, java.util.Set<Integer>> used = new java.util.HashMap<>();
        boolean changed = false;
        for (Bourg b : byId.values()) {
            java.util.Set<Integer> u = used.computeIfAbsent(TownPool.indexKey(b), k -> new java.util.HashSet<>());
            // Example in one pool with bases 0, 0, 200 in id order: the first keeps 0, the second
            // finds 0 taken and gets 128, the third is not a multiple of 128 and gets 256, the
            // lowest free one.
            if (b.seedBase < 0 || b.seedBase % 128 != 0 || u.contains(b.seedBase)) {
                int base = 0;
                while (u.contains(base)) base += 128;
                b.seedBase = base;
                changed = true;
            }
            u.add(b.seedBase);
        }
        // Left for flushIfDirty rather than saving during load.
        if (changed) dirty = true; // i.e. rewrite the file on the next flush
    }

    /**
     * Collects the non-negative seed bases of other bourgs in the same pool and takes the lowest
     * free multiple of 128; with others at 0 and 256 the new bourg gets 128.
     */
    private void assignSeedBase(Bourg b) {
        java.util.Set<Integer> u = new java.util.HashSet<>();
        UUID key = TownPool.indexKey(b);
        for (Bourg o : byId.values()) if (o != b && key.equals(TownPool.indexKey(o)) && o.seedBase >= 0) u.add(o.seedBase);
        int base = 0;
        while (u.contains(base)) base += 128;
        b.seedBase = base;
    }

    /**
     * An unknown id returns null without saving; otherwise both maps drop the bourg, the counter
     * rises and the file is saved, while pending items stay untouched.
     */
    public Bourg remove(int id) {
        Bourg b = byId.remove(id);
        if (b == null) return null;
        byPos.remove(posKey(b.dim, b.x, b.y, b.z));
        version++;
        save();
        return b;
    }
}
