/*
 * Keeps a shared list of expiring monuments and a short list of honors, loads both from
 * ranks/monuments.json under the world directory, and pushes them to players as a
 * MonumentsSyncPacket. Each add method purges expired monuments, applies its cap, rewrites the
 * whole file and then syncs every online player. toPacket copies both lists and lets the static
 * extraMonuments hook append entries to the copy only, so hook monuments are never saved or
 * purged. Until init has set the file path, save does nothing.
 */
package com.solvinix.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.network.MonumentsSyncPacket;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registre global des Monuments et du Panthéon, persisté dans monuments.json
 * et synchronisé aux joueurs connectés.
 */
public class MonumentRegistry {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Thirty minutes, which is 1,800,000 ms.
     */
    public static final long MONUMENT_LIFETIME_MS = 30 * 60_000L;
    private static final int MAX_HONORS = 20;
    /** Sources permanentes (hook) : ajoutent leurs monuments au paquet sortant —
     *  jamais persistés, jamais purgés. */
    public static volatile java.util.function.Consumer<java.util.List<MonumentsSyncPacket.MonumentView>> extraMonuments;

    /**
     * Kept oldest first, so trimming removes index 0. honors is kept newest first and is trimmed
     * from the tail.
     */
    private final List<MonumentsSyncPacket.MonumentView> monuments = new ArrayList<>();
    private final List<MonumentsSyncPacket.HonorView> honors = new ArrayList<>();
    private Path file;

    public void init(Path worldDir) {
        file = worldDir.resolve("ranks").resolve("monuments.json");
        // Cleared before reading, so a second init never mixes worlds. A missing file leaves both
        // lists empty.
        monuments.clear();
        honors.clear();
        if (!Files.exists(file)) return;
        try {
            // Any missing field or wrong type aborts the rest of the load. Entries parsed before
            // the failure stay in memory, and the purge below is skipped.
            JsonObject obj = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            if (obj.has("monuments")) for (JsonElement el : obj.getAsJsonArray("monuments")) {
                JsonObject m = el.getAsJsonObject();
                monuments.add(new MonumentsSyncPacket.MonumentView(
                    m.get("dim").getAsString(), m.get("x").getAsDouble(), m.get("y").getAsDouble(), m.get("z").getAsDouble(),
                    m.get("title").getAsString(), m.get("sub").getAsString(), m.get("expiry").getAsLong(), m.get("color").getAsInt()));
            }
            if (obj.has("honors")) for (JsonElement el : obj.getAsJsonArray("honors")) {
                JsonObject h = el.getAsJsonObject();
                honors.add(new MonumentsSyncPacket.HonorView(
                    h.get("name").getAsString(), h.get("title").getAsString(), h.get("when").getAsLong()));
            }
            // Drops monuments that expired while the server was down.
            purgeExpired();
        } catch (Exception e) {
            Ranks.LOGGER.warn("monuments.json unreadable, starting empty: {}", e.toString());
        }
    }

    /**
     * The file is rewritten in full each time, and the parent directories are created if needed.
     */
    public void save() {
        if (file == null) return;
        JsonObject obj = new JsonObject();
        JsonArray ms = new JsonArray();
        for (MonumentsSyncPacket.MonumentView m : monuments) {
            JsonObject o = new JsonObject();
            o.addProperty("dim", m.dim()); o.addProperty("x", m.x()); o.addProperty("y", m.y()); o.addProperty("z", m.z());
            o.addProperty("title", m.title()); o.addProperty("sub", m.sub()); o.addProperty("expiry", m.expiry()); o.addProperty("color", m.color());
            ms.add(o);
        }
        obj.add("monuments", ms);
        JsonArray hs = new JsonArray();
        for (MonumentsSyncPacket.HonorView h : honors) {
            JsonObject o = new JsonObject();
            o.addProperty("name", h.name()); o.addProperty("title", h.title()); o.addProperty("when", h.when());
            hs.add(o);
        }
        obj.add("honors", hs);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(obj));
        } catch (IOException e) {
            Ranks.LOGGER.warn("monuments.json not saved: {}", e.toString()); // non-critique — jamais de crash
        }
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        // A monument whose expiry equals the current time is already removed.
        monuments.removeIf(m -> m.expiry() <= now);
    }

    /** Nouveau monument (cap 30, les plus anciens sortent). Durée : MONUMENT_LIFETIME_MS. */
    public void addMonument(MinecraftServer server, String dim, double x, double y, double z, String title, String sub, int color) {
        // Purging first means the cap of 30 counts only live monuments. Example: with 30 live
        // monuments, the new one makes 31, and the oldest at index 0 is dropped.
        purgeExpired();
        monuments.add(new MonumentsSyncPacket.MonumentView(dim, x, y, z, title, sub, System.currentTimeMillis() + MONUMENT_LIFETIME_MS, color));
        while (monuments.size() > 30) monuments.remove(0);
        save();
        syncAll(server);
    }

    /** Variante à durée explicite (au moins une minute). */
    public void addMonument(MinecraftServer server, String dim, double x, double y, double z, String title, String sub,
                            int color, long lifetimeMs) {
        purgeExpired();
        monuments.add(new MonumentsSyncPacket.MonumentView(dim, x, y, z, title, sub,
            System.currentTimeMillis() + Math.max(60_000L, lifetimeMs), color));
        while (monuments.size() > 30) monuments.remove(0);
        save();
        syncAll(server);
    }

    /** Anti-doublon : ce monument est-il déjà inscrit ? (dim + position à ±1 + titre). */
    public boolean hasMonument(String dim, double x, double z, String title) {
        // y is ignored, and x and z must each differ by strictly less than 1. Example: x=10.0
        // matches 10.9 but not 11.0. Expired monuments are purged first so they never block a
        // re-add.
        purgeExpired();
        for (MonumentsSyncPacket.MonumentView m : monuments)
            if (m.dim().equals(dim) && m.title().equals(title)
                && Math.abs(m.x() - x) < 1 && Math.abs(m.z() - z) < 1) return true;
        return false;
    }

    /** Honneur, les MAX_HONORS plus récents sont conservés. */
    public void addHonor(MinecraftServer server, String name, String title) {
        // New honors go to the head, so trimming the tail keeps the twenty most recent by
        // insertion.
        honors.add(0, new MonumentsSyncPacket.HonorView(name, title, System.currentTimeMillis()));
        while (honors.size() > MAX_HONORS) honors.remove(honors.size() - 1);
        save();
        syncAll(server);
    }

    /** Honneur de rituel : libellé, date et nombre de participants. */
    public void addRitualHonor(MinecraftServer server, String name, String ritualLabel, long when, int participants) {
        // Date affichée en heure de Paris, quel que soit le fuseau du joueur.
        String day = java.time.Instant.ofEpochMilli(when).atZone(java.time.ZoneId.of("Europe/Paris"))
            .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM"));
        // Example: three participants gives "label · dd/MM · 3 presents", while exactly one gives
        // the singular "present".
        String title = ritualLabel + " · " + day + " · " + participants + (participants > 1 ? " presents" : " present");
        // A null or empty name is shown as "?". The supplied time is stored, not the current time.
        honors.add(0, new MonumentsSyncPacket.HonorView(name != null && !name.isEmpty() ? name : "?", title, when));
        while (honors.size() > MAX_HONORS) honors.remove(honors.size() - 1);
        save();
        syncAll(server);
    }

    /** Snapshot courant. */
    public MonumentsSyncPacket toPacket() {
        purgeExpired();
        // Copies des listes : le paquet ne partage pas l'état live du registre.
        java.util.List<MonumentsSyncPacket.MonumentView> all = new ArrayList<>(monuments);
        // The volatile hook is read once into a local, so a concurrent reset cannot null it
        // between the check and the call.
        java.util.function.Consumer<java.util.List<MonumentsSyncPacket.MonumentView>> extra = extraMonuments;
        // If the hook throws, the failure is logged and the packet still goes out. Any entries the
        // hook added before throwing remain in the copy.
        if (extra != null) try { extra.accept(all); } catch (RuntimeException e) {
            Ranks.LOGGER.warn("permanent monuments skipped: {}", e.toString()); } // hook cassé = monuments manquants, jamais crash
        return new MonumentsSyncPacket(all, new ArrayList<>(honors));
    }

    /** Envoie l'état courant à un joueur. */
    public void sync(ServerPlayer p) {
        PacketDistributor.sendToPlayer(p, toPacket());
    }

    /** Re-sync du hub : tout le monde reçoit l'état partagé courant. */
    public void syncAll(MinecraftServer server) {
        // A null server skips the broadcast only, because callers have already saved.
        if (server == null) return;
        // One packet is built once and sent to every online player.
        MonumentsSyncPacket pkt = toPacket();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) PacketDistributor.sendToPlayer(p, pkt);
    }
}
