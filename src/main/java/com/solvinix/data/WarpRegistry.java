package com.solvinix.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Warps (waypoints perso) persistés dans warps.json ; leurs images sont
 * stockées en PNG à part, une par warp, dans le dossier warps/.
 */
public class WarpRegistry {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * 20 ticks × 60 × 5 = 6000 ticks, which is five minutes at 20 ticks per second.
     */
    private static final int AUTO_SAVE_INTERVAL_TICKS = 20 * 60 * 5;
    /**
     * 900 × 1024 = 921,600 bytes.
     */
    public static final int MAX_IMAGE_BYTES = 900 * 1024;

    private final ConcurrentHashMap<UUID, Warp> warps = new ConcurrentHashMap<>();
    private Path warpsFile;
    /**
     * Ids de lieux RETIRÉS : un warp que l'on supprime garde son UUID ici
     * (plafond 20k, les plus anciens sortent en premier) pour qu'il ne soit
     * pas réutilisé.
     */
    private Path retiredFile;
    private static final int RETIRED_CAP = 20_000;
    /**
     * Insertion order makes iterator().next() the oldest retired id, which eviction relies on.
     */
    private final LinkedHashSet<UUID> retired = new LinkedHashSet<>();
    private Path imagesDir;
    private boolean dirty = false;
    private int autoSaveCounter = 0;
    /**
     * Incremented on load, add, remove and relocate, so readers can spot changes to the set or
     * positions. Likes, visits and markDirty alone do not change it.
     */
    private volatile int version = 0;

    public int version() { return version; }

    /**
     * Directories come first so later writes of warps.json, the retired list and images have a
     * parent directory.
     */
    public void init(Path worldDir) {
        Path base = worldDir.resolve("ranks");
        this.warpsFile = base.resolve("warps.json");
        this.imagesDir = base.resolve("warps");
        this.retiredFile = base.resolve("places_retired.json");
        try { Files.createDirectories(imagesDir); }
        catch (IOException e) { Ranks.LOGGER.error("Failed to create warps directory", e); }
        load();
        loadRetired();
    }

    private void loadRetired() {
        retired.clear();
        if (retiredFile == null || !Files.exists(retiredFile)) return;
        try {
            // If the top level is not an array, no ids are loaded. A single bad element is
            // skipped.
            JsonArray arr = JsonParser.parseString(Files.readString(retiredFile)).getAsJsonArray();
            for (JsonElement el : arr) {
                try { retired.add(UUID.fromString(el.getAsString())); } catch (Exception ignored) {}
            }
        } catch (Exception e) { Ranks.LOGGER.error("Failed to load retired place ids", e); }
    }

    /** Retire un id de lieu pour qu'il ne soit plus réutilisé. */
    public void retire(UUID id) {
        // A duplicate id returns early without rewriting the file.
        if (id == null || !retired.add(id)) return;
        // Keeps at most 20,000 ids; adding the 20,001st evicts the oldest.
        while (retired.size() > RETIRED_CAP) {
            UUID first = retired.iterator().next();
            retired.remove(first);
        }
        if (retiredFile == null) return;
        try {
            JsonArray arr = new JsonArray();
            for (UUID u : retired) arr.add(u.toString());
            // Rewrites the whole list on each new retirement.
            Files.writeString(retiredFile, GSON.toJson(arr));
        } catch (IOException e) { Ranks.LOGGER.error("Failed to save retired place ids", e); }
    }

    /**
     * L'id est-il déjà consommé — warp vivant, id retiré ou belvédère ?
     * Un id null compte comme pris.
     */
    public boolean isIdTaken(UUID id) {
        // Null counts as taken, so an id generator can never accept null.
        if (id == null || warps.containsKey(id) || retired.contains(id)) return true;
        com.solvinix.data.BelvedereRegistry belv = com.solvinix.data.BelvedereRegistry.get();
        return belv != null && belv.get(id) != null;
    }

    private void load() {
        warps.clear();
        // Incremented even when no file exists, so holders of an older version still refresh.
        version++;
        if (warpsFile == null || !Files.exists(warpsFile)) return;
        try {
            String json = Files.readString(warpsFile);
            // A bad top level empties the registry. A malformed entry is logged and skipped.
            JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
            for (JsonElement el : arr) {
                try {
                    Warp w = Warp.fromJson(el.getAsJsonObject());
                    warps.put(w.id, w);
                } catch (Exception e) {
                    Ranks.LOGGER.warn("Skipping malformed warp entry", e);
                }
            }
            Ranks.LOGGER.info("Loaded {} warps", warps.size());
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to load warps", e);
            // Keep a copy of the unreadable file before a later save replaces it.
            try {
                AtomicFiles.backup(warpsFile, warpsFile.resolveSibling("backups"), 10);
            } catch (IOException ex) {
                Ranks.LOGGER.error("Failed to back up warps file", ex);
                warpsFile = null;
            }
        }
    }

    public void save() {
        if (warpsFile == null) return;
        try {
            JsonArray arr = new JsonArray();
            for (Warp w : warps.values()) arr.add(w.toJson());
            Files.writeString(warpsFile, GSON.toJson(arr));
            // Cleared only after a successful write, so a failed save stays dirty and tick tries
            // again.
            dirty = false;
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to save warps", e);
        }
    }

    public void markDirty() { dirty = true; }

    public void tick() {
        autoSaveCounter++;
        // The counter resets at each interval whether or not anything was saved.
        if (autoSaveCounter >= AUTO_SAVE_INTERVAL_TICKS) {
            autoSaveCounter = 0;
            if (dirty) save();
        }
    }

    /* ===== Warps ===== */

    public Warp get(UUID id) { return warps.get(id); }
    public Collection<Warp> all() { return warps.values(); }

    public List<Warp> byOwner(UUID owner) {
        List<Warp> out = new ArrayList<>();
        // ownerUuid.equals() means a null owner matches nothing.
        for (Warp w : warps.values()) if (w.ownerUuid.equals(owner)) out.add(w);
        return out;
    }

    public int countByOwner(UUID owner) {
        int n = 0;
        for (Warp w : warps.values()) if (w.ownerUuid.equals(owner)) n++;
        return n;
    }

    public void add(Warp w) {
        // A warp with the same id replaces the existing one.
        warps.put(w.id, w); version++; markDirty();
        // Persiste tout de suite, sans attendre l'auto-save.
        save();
    }
    public void remove(UUID id) {
        Warp w = warps.remove(id);
        if (w != null) {
            version++;
            // Retire l'id + supprime la photo.
            retire(id);
            deleteImage(id);
            markDirty();
            save();
        }
    }

    /**
     * Déplace un warp à une nouvelle position + éventuellement une nouvelle
     * dimension. La date de déplacement (movedAt) est mise à jour. Persiste
     * tout de suite.
     */
    public void relocate(Warp w, String dim, double x, double y, double z, float yaw, float pitch, long now) {
        // Only the instance currently registered under its id is moved; a detached copy is
        // ignored.
        if (w == null || warps.get(w.id) != w) return;
        w.dim = dim;
        w.x = x; w.y = y; w.z = z;
        w.yaw = yaw; w.pitch = pitch;
        w.movedAt = now;
        // Le cliché téléversé ne correspond plus à l'endroit : on le marque périmé.
        if (w.hasPhoto) w.photoStale = true;
        version++; markDirty(); save();
    }

    /* ===== Images ===== */

    public Path imageFile(UUID warpId) {
        // Null before init, so every image method does nothing until then.
        return imagesDir != null ? imagesDir.resolve(warpId.toString() + ".png") : null;
    }

    public boolean hasImage(UUID warpId) {
        Path p = imageFile(warpId);
        return p != null && Files.exists(p);
    }

    /** Écrit le PNG sur le disque. */
    public void writeImage(UUID warpId, byte[] png) {
        Path p = imageFile(warpId);
        if (p == null || png == null) return;
        // Overwrites any existing file for this warp.
        try { Files.write(p, png); }
        catch (IOException e) { Ranks.LOGGER.error("Failed to write warp image for {}", warpId, e); }
    }

    /** Lit le PNG du disque (ou null si absent / erreur IO). */
    public byte[] readImage(UUID warpId) {
        Path p = imageFile(warpId);
        if (p == null || !Files.exists(p)) return null;
        try { return Files.readAllBytes(p); }
        catch (IOException e) { Ranks.LOGGER.error("Failed to read warp image for {}", warpId, e); return null; }
    }

    /** Supprime le PNG associé au warp (no-op si absent ou erreur IO). */
    public void deleteImage(UUID warpId) {
        Path p = imageFile(warpId);
        if (p == null) return;
        try { Files.deleteIfExists(p); }
        catch (IOException e) { Ranks.LOGGER.error("Failed to delete warp image for {}", warpId, e); }
    }
}
