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
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
     * Les fiches Belvédère, stockées dans ranks/belvederes.json dans le dossier du monde.
     * Charge, liste, ajoute, supprime, et sauvegarde si modifié (auto-save périodique + à
     * chaque ajout ou retrait).
     */
    public class BelvedereRegistry {

        private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
        private static final int AUTO_SAVE_INTERVAL_TICKS = 6000; // 5 minutes

        private static volatile BelvedereRegistry instance;

        public static BelvedereRegistry get() { return instance; }
        public static void setInstance(BelvedereRegistry reg) { instance = reg; }

        private final ConcurrentHashMap<UUID, Belvedere> byId = new ConcurrentHashMap<>();
        private Path file;
        private boolean dirty = false;
        private int autoSaveCounter = 0;
        /** Compteur de version : s'incrémente à chaque changement des belvédères. */
        private volatile int version = 0;

        public void init(Path worldDir) {
            Path base = worldDir.resolve("ranks");
            this.file = base.resolve("belvederes.json");
            try { Files.createDirectories(base); } catch (IOException e) {
                Ranks.LOGGER.error("Failed to create ranks directory", e);
            }
            load();
        }

        private void load() {
            byId.clear();
            // The version is bumped even when the file is missing, so readers that cache by
            // version rebuild after a reload to an empty set.
            version++; // le contenu a changé (même vide)
            if (file == null || !Files.exists(file)) {
                return;
            }
            try {
                // If the file is not a JSON array or cannot be read, the map stays empty because
                // it was already cleared above. A bad element is skipped by itself in the inner
                // catch.
                JsonArray arr = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
                for (JsonElement el : arr) {
                    try {
                        Belvedere b = Belvedere.fromJson(el.getAsJsonObject());
                        byId.put(b.id, b);
                    } catch (Exception e) {
                        Ranks.LOGGER.warn("Skipping malformed belvedere entry", e);
                    }
                }
                Ranks.LOGGER.info("Loaded {} belvederes", byId.size());
            } catch (Exception e) {
                Ranks.LOGGER.error("Failed to load belvederes", e);
                // Keep a copy of the unreadable file before a later save replaces it.
                try {
                    AtomicFiles.backup(file, file.resolveSibling("backups"), 10);
                } catch (IOException ex) {
                    Ranks.LOGGER.error("Failed to back up belvederes file", ex);
                    file = null;
                }
            }
        }

        public void save() {
            if (file == null) return;
            try {
                JsonArray arr = new JsonArray();
                for (Belvedere b : byId.values()) arr.add(b.toJson());
                Files.writeString(file, GSON.toJson(arr));
                // dirty is cleared only after a successful write. After an IOException it stays
                // set, and tick tries again at the next interval.
                dirty = false;
            } catch (IOException e) {
                Ranks.LOGGER.error("Failed to save belvederes", e);
            }
        }

        public void markDirty() { dirty = true; }

        /** Notifie un changement d'un belvédère : incrémente la version et pose le "dirty". */
        public void touch() { version++; dirty = true; }

        /** La version courante (voir ci-dessus). */
        public int version() { return version; }

        public void tick() {
            autoSaveCounter++;
            // At 20 ticks per second, 6000 ticks is 5 minutes. Changes made between saves are lost
            // if the process stops.
            if (autoSaveCounter >= AUTO_SAVE_INTERVAL_TICKS) {
                autoSaveCounter = 0;
                if (dirty) save();
            }
        }

        // ── CRUD ──

        public Belvedere get(UUID id) {
            return id == null ? null : byId.get(id);
        }

        public Collection<Belvedere> all() {
            // This is a live view of the map. It reflects later additions and removals.
            return byId.values();
        }

        /** Le premier belvédère non officiel d'un propriétaire, ou null. */
        public Belvedere byOwner(UUID owner) {
            if (owner == null) return null;
            // ConcurrentHashMap has no defined iteration order. If an owner has several player
            // entries, which one is returned is not fixed.
            for (Belvedere b : byId.values()) {
                if (!b.official && owner.equals(b.ownerUuid)) return b;
            }
            return null;
        }

        /** Les belvédères officiels, triés du plus ancien au plus récent (puis par id). */
        public List<Belvedere> officials() {
            List<Belvedere> out = new ArrayList<>();
            for (Belvedere b : byId.values()) if (b.official) out.add(b);
            // Sorting by id after createdAt keeps the order stable when two entries share a
            // timestamp.
            out.sort(Comparator.comparingLong((Belvedere b) -> b.createdAt)
                    .thenComparing(b -> b.id));
            return out;
        }

        public int officialCount() {
            int n = 0;
            for (Belvedere b : byId.values()) if (b.official) n++;
            return n;
        }

        /** Le belvédère officiel au nom donné (insensible à la casse), ou null. Tolère des
         *  guillemets doubles autour du nom. */
        public Belvedere officialByName(String name) {
            if (name == null) return null;
            String n = name.trim();
            // The length check means a lone quote is left as it is. One surrounding pair is
            // removed, so a quoted name with a space inside matches the same name without quotes.
            if (n.length() >= 2 && n.startsWith("\"") && n.endsWith("\""))
                n = n.substring(1, n.length() - 1).trim();
            for (Belvedere b : byId.values())
                if (b.official && n.equalsIgnoreCase(b.name)) return b;
            return null;
        }

        /** Pose un belvédère et sauvegarde immédiatement. */
        public void add(Belvedere b) {
            // An existing entry with the same id is replaced.
            byId.put(b.id, b);
            version++;
            dirty = true;
            save();
        }

        /** Retire un belvédère, avec son image et ses entrées côté WarpRegistry, puis sauvegarde. */
        public void remove(UUID id) {
            if (id == null) return;
            // The version, the WarpRegistry cleanup and the save happen only if an entry was
            // actually removed.
            if (byId.remove(id) != null) {
                version++;
                com.solvinix.data.WarpRegistry warps = com.solvinix.Ranks.getWarps();
                if (warps != null) { warps.deleteImage(id); warps.retire(id); }
                dirty = true;
                save();
            }
        }
    }
