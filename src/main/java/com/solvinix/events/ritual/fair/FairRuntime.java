/*
 * Holds the state of one running Fair: where it takes place, the best scores, player names,
 * visitors and their homes, and the three games built on it. Each game gets a back-reference to
 * this object in the constructor, so all three read and write these same maps. The session keeps
 * one instance in the static current field. It saves the instance with toJson and reloads it with
 * readJson after a restart. Every map and set is capped, so a crowded Fair cannot grow memory
 * without bound.
 */
package com.solvinix.events.ritual.fair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.data.GameEvent;
import com.solvinix.network.EventZonePacket;
import com.solvinix.network.RequestDeathDetailPacket;
import com.solvinix.social.AddressHash;
import com.solvinix.town.Bourg;
import com.solvinix.town.TownCapital;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Une Foire en cours : le tir, la course et le marche ; scores et visiteurs y sont serialises. */
public final class FairRuntime {
    /** Plafonds des scores et des visiteurs gardes en memoire. */
    static final int MAX_PLAYERS = 500;
    /**
     * Visitor-side collections (visitors, homes, synced) are capped here, while per-player maps
     * use MAX_PLAYERS.
     */
    static final int MAX_VISITORS = 2000;
    /** Vert de la zone de la Foire. */
    public static final int COLOR = 0x7FE0A0;
    public static final String ZONE_KIND = "foire";
    public static final String TARGET_KIND = "foire_target";
    public static final String STALL_KIND = "foire_stall";

    final UUID event;
    final int bourg;
    final String dim;
    final String place;
    /**
     * Centre of the Fair; when a town is known, x and z are shifted by 0.5 to the middle of its
     * block.
     */
    final double cx, cy, cz;
    final int radius;           // rayon du village
    final UUID host;            // l'hote de la Foire
    final long startAt, endAt;
    boolean orderOpen;          // la commande de la Foire est ouverte

    // Scores en memoire, relus a la fin de la Foire.
    final Map<UUID, Integer> tirBest = new HashMap<>();
    final Map<UUID, Long> raceBest = new HashMap<>();        // meilleur tour
    final Map<UUID, String> names = new HashMap<>();
    final Map<UUID, String> homeOf = new HashMap<>();        // empreinte d'adresse du joueur
    /** Visiteurs distincts du village (spectateurs exclus). */
    final Set<UUID> visitors = new LinkedHashSet<>();
    final Set<String> homes = new LinkedHashSet<>();
    /**
     * readJson caps this map at 96 entries instead of MAX_PLAYERS.
     */
    final Map<UUID, Integer> stallHomes = new HashMap<>();   // par marchand : foyers venus a son etal
    /** Marchands deja credites pour leur etal. */
    final Set<UUID> merchantsCredited = new LinkedHashSet<>();
    /**
     * Players already sent the stalls; toJson does not write this set, so after a reload every
     * present player is treated as new and gets the stalls again.
     */
    final Set<UUID> synced = new HashSet<>();

    final FairTargets tir;
    final FairRace race;
    final FairMarket market;

    /**
     * The one Fair currently driven; null when none is running.
     */
    static FairRuntime current;

    FairRuntime(GameEvent e, Bourg v) {
        event = e.id;
        // Without a town, the event's own position and label are used, with bourg -1 and a default
        // radius of 32.
        bourg = v == null ? -1 : v.id;
        dim = v == null ? e.dim : v.dim;
        cx = v == null ? e.x : v.x + 0.5;
        cy = v == null ? e.y : v.y;
        cz = v == null ? e.z : v.z + 0.5;
        // A town radius below 16 is raised to 16.
        radius = v == null ? 32 : Math.max(16, v.radius);
        place = v == null ? (e.placeLabel == null ? "" : e.placeLabel) : TownCapital.label(v);
        host = e.hostUuid;
        startAt = e.startAt;
        endAt = e.endAt;
        tir = new FairTargets(this);
        race = new FairRace(this);
        market = new FairMarket(this);
    }

    /** Rayon de la place centrale, entre 10 et 18 blocs. */
    double plaza() { return Math.max(10, Math.min(18, radius * 0.45)); }

    /**
     * Checks only the horizontal distance and the dimension id string, so height is ignored; for
     * radius 32 the test is dx²+dz² <= 48² = 2304.
     */
    boolean inVillage(ServerPlayer p) {
        if (!p.serverLevel().dimension().location().toString().equals(dim)) return false;
        double dx = p.getX() - cx, dz = p.getZ() - cz;
        double r = radius + 16;       // marge de 16 blocs autour du village
        return dx * dx + dz * dz <= r * r;
    }

    /**
     * Squared horizontal distance to the centre, with no dimension check, so callers must make
     * sure the player is in the Fair's dimension.
     */
    double dist2(ServerPlayer p) {
        double dx = p.getX() - cx, dz = p.getZ() - cz;
        return dx * dx + dz * dz;
    }

    /**
     * Falls back to the shared name lookup for players who were never seen at this Fair.
     */
    String name(UUID u) { String n = names.get(u); return n != null ? n : RequestDeathDetailPacket.nameOf(u); }

    void noteName(ServerPlayer p) {
        // Once the cap is reached, known players still get their name refreshed, but no new
        // players are added.
        if (names.size() < MAX_PLAYERS || names.containsKey(p.getUUID()))
            names.put(p.getUUID(), p.getName().getString());
        // L'empreinte d'adresse est figee a la premiere vue : les badges exigent plusieurs foyers distincts.
        if (homeOf.size() < MAX_PLAYERS && !homeOf.containsKey(p.getUUID())) {
            String h = AddressHash.noteHash(p);
            // A null or proxy hash is not stored, so the player is hashed again on the next call
            // until a usable one turns up.
            if (h != null && !AddressHash.isProxy(h)) homeOf.put(p.getUUID(), h);
        }
    }

    EventZonePacket zonePacket(int op) {
        // The zone sent to clients uses the plaza radius, not the village radius.
        return new EventZonePacket(op, event, ZONE_KIND, dim, cx, cy, cz, plaza(), COLOR, place);
    }

    void sendZone(MinecraftServer server, int op) {
        // With no server there is no one to send to, so the call does nothing.
        if (server == null) return;
        EventZonePacket pkt = zonePacket(op);
        // Sends to every online player, in any dimension.
        for (ServerPlayer p : server.getPlayerList().getPlayers())
            PacketDistributor.sendToPlayer(p, pkt);
    }

    /** Envoie a un joueur la zone, les etals et la course. */
    void sendTo(ServerPlayer p) {
        // Op 0 is the same value begin uses to open the zone.
        PacketDistributor.sendToPlayer(p, zonePacket(0));
        market.sendStalls(p);
        race.resend(p);
    }

    /* ---------------- Persistance : la Foire survit a un redemarrage ---------------- */

    JsonObject toJson() {
        // UUIDs are written as string keys or array items, because JSON object keys must be
        // strings.
        JsonObject o = new JsonObject();
        o.addProperty("event", event.toString());
        o.addProperty("orderOpen", orderOpen);
        JsonObject tb = new JsonObject();
        for (var en : tirBest.entrySet()) tb.addProperty(en.getKey().toString(), en.getValue());
        o.add("tirBest", tb);
        JsonObject rb = new JsonObject();
        for (var en : raceBest.entrySet()) rb.addProperty(en.getKey().toString(), en.getValue());
        o.add("raceBest", rb);
        JsonObject nm = new JsonObject();
        for (var en : names.entrySet()) nm.addProperty(en.getKey().toString(), en.getValue());
        o.add("names", nm);
        JsonObject ho = new JsonObject();
        for (var en : homeOf.entrySet()) ho.addProperty(en.getKey().toString(), en.getValue());
        o.add("homeOf", ho);
        JsonArray vs = new JsonArray();
        for (UUID u : visitors) vs.add(u.toString());
        o.add("visitors", vs);
        JsonArray hs = new JsonArray();
        for (String h : homes) hs.add(h);
        o.add("homes", hs);
        JsonObject sh = new JsonObject();
        for (var en : stallHomes.entrySet()) sh.addProperty(en.getKey().toString(), en.getValue());
        o.add("stallHomes", sh);
        JsonArray mc = new JsonArray();
        for (UUID u : merchantsCredited) mc.add(u.toString());
        o.add("merchantsCredited", mc);
        return o;
    }

    void readJson(JsonObject o) {
        // State saved for another event is ignored, so one Fair's scores never leak into the next.
        if (o == null || !o.has("event") || !event.toString().equals(o.get("event").getAsString())) return;
        try {
            // Missing means the order was never opened.
            orderOpen = o.has("orderOpen") && o.get("orderOpen").getAsBoolean();
            if (o.has("tirBest"))
                for (var en : o.getAsJsonObject("tirBest").entrySet())
                    if (tirBest.size() < MAX_PLAYERS)
                        tirBest.put(UUID.fromString(en.getKey()), en.getValue().getAsInt());
            if (o.has("raceBest"))
                for (var en : o.getAsJsonObject("raceBest").entrySet())
                    if (raceBest.size() < MAX_PLAYERS)
                        raceBest.put(UUID.fromString(en.getKey()), en.getValue().getAsLong());
            if (o.has("names"))
                for (var en : o.getAsJsonObject("names").entrySet())
                    if (names.size() < MAX_PLAYERS) names.put(UUID.fromString(en.getKey()), en.getValue().getAsString());
            if (o.has("homeOf"))
                for (var en : o.getAsJsonObject("homeOf").entrySet())
                    if (homeOf.size() < MAX_PLAYERS) homeOf.put(UUID.fromString(en.getKey()), en.getValue().getAsString());
            if (o.has("visitors"))
                for (var el : o.getAsJsonArray("visitors"))
                    if (visitors.size() < MAX_VISITORS) visitors.add(UUID.fromString(el.getAsString()));
            if (o.has("homes"))
                for (var el : o.getAsJsonArray("homes"))
                    if (homes.size() < MAX_VISITORS) homes.add(el.getAsString());
            if (o.has("stallHomes"))
                for (var en : o.getAsJsonObject("stallHomes").entrySet())
                    if (stallHomes.size() < 96)
                        stallHomes.put(UUID.fromString(en.getKey()), en.getValue().getAsInt());
            if (o.has("merchantsCredited"))
                for (var el : o.getAsJsonArray("merchantsCredited"))
                    if (merchantsCredited.size() < 96)
                        merchantsCredited.add(UUID.fromString(el.getAsString()));
        } catch (RuntimeException ignored) {
            // un etat illisible est lu au mieux
        }
    }
}
