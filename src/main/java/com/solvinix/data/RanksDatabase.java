package com.solvinix.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.config.AtomicFiles;
import com.solvinix.moderation.StaffPanelCache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Stockage par-joueur : chaque membre a son propre fichier JSON dans
 * le dossier du monde ({@code world/ranks/players/<uuid>.json}). Charge
 * la donnee a la demande et sauvegarde au dechargement
 * et toutes les 5 minutes (AUTO_SAVE_INTERVAL_TICKS).
 */
public class RanksDatabase {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Joueurs charges en memoire. */
    private final ConcurrentHashMap<UUID, PlayerRankData> players = new ConcurrentHashMap<>();

    /** Dossier des profils joueurs. Cree a init(). */
    private Path playersDir;

    /** Compteur de ticks pour la sauvegarde periodique. */
    private int autoSaveCounter = 0;
    private static final int AUTO_SAVE_INTERVAL_TICKS = 6000; // 5 minutes

    public void init(Path worldDir) {
        // Le cache du panneau de staff repart de zero avec le monde courant.
        StaffPanelCache.clear();
        this.playersDir = worldDir.resolve("ranks").resolve("players");
        try {
            Files.createDirectories(playersDir);
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to create ranks directory", e);
        }
    }

    /** Charge ou cree les donnees d'un joueur. Sync si fichier existe. */
    public PlayerRankData getOrCreate(UUID uuid, String name) {
        // The disk read runs inside computeIfAbsent, so it happens at most once per uuid while
        // that uuid is absent. A second caller for the same uuid waits and gets the same instance.
        // The name only refreshes on that first load; later calls with another name leave it
        // unchanged.
        return players.computeIfAbsent(uuid, id -> {
            PlayerRankData loaded = loadFromDisk(id);
            // A null here covers both a missing file and a file that failed to load; either way a
            // new profile takes its place.
            if (loaded != null) {
                loaded.setPlayerName(name); // refresh le nom au cas ou
                return loaded;
            }
            return new PlayerRankData(id, name);
        });
    }

    public PlayerRankData get(UUID uuid) {
        return players.get(uuid);
    }

    /** Tous les joueurs charges en memoire (pas tous ceux qui ont des fichiers). */
    public Collection<PlayerRankData> getAllLoaded() {
        return players.values();
    }

    /**
     * Tous les profils connus : union des joueurs charges en memoire et des
     * fichiers presents dans le dossier.
     */
    public List<PlayerRankData> loadAllProfiles() {
        // Start from the in-memory map so live instances win over their files, which may lag
        // behind until the next save.
        Map<UUID, PlayerRankData> result = new HashMap<>(players);
        if (playersDir == null || !Files.exists(playersDir)) {
            return new ArrayList<>(result.values());
        }
        try (Stream<Path> stream = Files.list(playersDir)) {
            stream.filter(p -> p.getFileName().toString().endsWith(".json"))
                  .forEach(p -> {
                      String fname = p.getFileName().toString();
                      // Drops the 5 characters of ".json", e.g. "<uuid>.json" gives "<uuid>". The
                      // ".chunks" files were already filtered out above.
                      String idStr = fname.substring(0, fname.length() - 5);
                      try {
                          UUID uuid = UUID.fromString(idStr);
                          if (!result.containsKey(uuid)) {
                              // Profiles read here are not put into players. They are snapshots,
                              // and changes to them are not picked up by saveAll or the auto-save.
                              PlayerRankData loaded = loadFromDisk(uuid);
                              if (loaded != null) {
                                  result.put(uuid, loaded);
                              }
                          }
                      } catch (IllegalArgumentException ignored) {
                          // ignore: nom de fichier non uuid
                      }
                  });
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to scan player profiles for leaderboard", e);
        }
        return new ArrayList<>(result.values());
    }

    /** Appele chaque tick. Sauvegarde toutes les 5 min. */
    public void tick() {
        // 6000 ticks at 20 ticks per second gives the 5 minutes.
        autoSaveCounter++;
        if (autoSaveCounter >= AUTO_SAVE_INTERVAL_TICKS) {
            autoSaveCounter = 0;
            saveAll();
        }
    }

    public void saveAll() {
        // ConcurrentHashMap iteration does not lock. A player loaded or unloaded during the loop
        // may or may not be saved in this pass.
        for (PlayerRankData data : players.values()) {
            saveToDisk(data);
        }
    }

    public void savePlayer(UUID uuid) {
        PlayerRankData data = players.get(uuid);
        if (data != null) saveToDisk(data);
    }

    /**
     * Variante qui prend directement l'objet PlayerRankData (a utiliser
     * quand l'appelant a deja une ref).
     */
    public void savePlayerData(PlayerRankData data) {
        if (data == null) return;
        saveToDisk(data);
    }

    /** Decharge un joueur de la memoire apres save. */
    public void unloadPlayer(UUID uuid) {
        // Remove first, then save. After this, get() no longer returns the instance, and it is
        // written exactly once.
        PlayerRankData data = players.remove(uuid);
        if (data != null) saveToDisk(data);
    }

    // --------- Persistence ---------

    private void saveToDisk(PlayerRankData data) {
        // Before init() no directory is known, and saves are skipped without logging.
        if (playersDir == null) return;
        Path file = playersDir.resolve(data.getPlayerUuid().toString() + ".json");
        Path chunksFile = playersDir.resolve(data.getPlayerUuid().toString() + ".chunks");
        try {
            // The .json file is written before .chunks. If the second write fails, the profile
            // file is already updated and StaffPanelCache.onSaved is not called.
            Files.writeString(file, GSON.toJson(data.toJson()));
            Files.writeString(chunksFile, GSON.toJson(data.chunksToJson()));
            // le profil vient d'etre ecrit : le cache du panneau de staff suit l'etat sauvegarde
            StaffPanelCache.onSaved(data);
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to save player data for {}", data.getPlayerUuid(), e);
        }
    }

    private PlayerRankData loadFromDisk(UUID uuid) {
        if (playersDir == null) return null;
        Path file = playersDir.resolve(uuid.toString() + ".json");
        // A missing file gives null, which getOrCreate turns into a fresh profile.
        if (!Files.exists(file)) return null;
        try {
            String json = Files.readString(file);
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            PlayerRankData data = PlayerRankData.fromJson(obj);
            Path chunksFile = playersDir.resolve(uuid.toString() + ".chunks");
            // The .chunks file is optional. Without it, the profile keeps whatever fromJson set
            // up.
            if (Files.exists(chunksFile)) {
                String chunksJson = Files.readString(chunksFile);
                JsonArray chunksArr = JsonParser.parseString(chunksJson).getAsJsonArray();
                data.loadChunksFromJson(chunksArr);
            }
            return data;
        } catch (Exception e) {
            Ranks.LOGGER.error("Failed to load player data for {}", uuid, e);
            // garde une copie des fichiers illisibles avant qu'une sauvegarde ne les remplace
            copyAside(file);
            copyAside(playersDir.resolve(uuid.toString() + ".chunks"));
            return null;
        }
    }

    private void copyAside(Path source) {
        try {
            AtomicFiles.backup(source, playersDir.resolve("backups"), 10);
        } catch (IOException e) {
            Ranks.LOGGER.error("Failed to copy unreadable file {}", source, e);
        }
    }

    // =========================================================================
    //  API OFFLINE (joueurs non-connectes)
    // =========================================================================

    /** Charge le PlayerRankData d'un joueur OFFLINE depuis le disque (1 lecture JSON).
     *  Si le joueur a deja ete charge en memoire (session), on retourne l'instance
     *  vivante pour eviter les conflits de save. */
    public PlayerRankData loadOffline(UUID uuid) {
        // Returning the live instance means edits land on the state that the next save writes. A
        // separate disk copy would be overwritten by that save.
        PlayerRankData cached = players.get(uuid);
        if (cached != null) return cached;
        return loadFromDisk(uuid);
    }

    /** Ajoute une valeur a une stat d'un joueur OFFLINE et sauvegarde le fichier.
     *  Si le joueur est charge en memoire, on modifie l'instance vivante sans
     *  ecrire le fichier. */
    public void addStatOffline(UUID uuid, StatType type, long amount) {
        // For a loaded player the file is not written here. The change reaches disk at the next
        // auto-save, savePlayer or unload.
        PlayerRankData data = players.get(uuid);
        if (data != null) {
            // joueur charge en session courante : on patch la memoire
            data.addStat(type, amount);
            // pas de sauvegarde ici : la sauvegarde periodique s'en chargera
            return;
        }
        // An unknown uuid with no file does nothing; no profile is created.
        data = loadFromDisk(uuid);
        if (data != null) {
            data.addStat(type, amount);
            saveToDisk(data);
        }
    }
}
