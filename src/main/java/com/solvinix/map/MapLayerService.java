package com.solvinix.map;

import com.solvinix.Ranks;
import com.solvinix.data.AerodromeRegistry;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;
import com.solvinix.events.live.EventWarp;
import com.solvinix.events.live.EventWarpRegistry;
import com.solvinix.network.map.MapLayerPacket;
import com.solvinix.spawn.ServerSpawnData;
import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Couche de carte (villes et lieux) : à l'abonnement, on envoie le paquet
 * courant, puis on n'en renvoie un nouveau que si la {@link #signature} a changé.
 *
 * <p>Serveur-only : on ne construit même pas le paquet si aucun joueur n'est abonné.
 */
@EventBusSubscriber(modid = "ranks")
public final class MapLayerService {
    private MapLayerService() {}

    /** Joueurs qu'on pousse. Server thread uniquement. */
    private static final Set<UUID> SUBSCRIBERS = new HashSet<>();
    private static MapLayerPacket last;
    private static long lastSig;

    /** Throttle : on ne recalcule la signature que tous les {@code CHECK_TICKS}. */
    static final int CHECK_TICKS = 100; // 5 s
    private static int ticks;
    /** Demande explicite : court-circuite le throttle au prochain tick. */
    private static boolean checkNow;

    /** Plafond du nombre de villes et de lieux envoyés. */
    static final int MAX_PLACES = 1024;

    /** Recharge les portails et les marqueurs du monde au démarrage. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        Path world = e.getServer().getWorldPath(LevelResource.ROOT);
        PortalSites.load(world);
        MapEventMarkers.load(world);
        // These fields are static and survive a server restart in the same JVM, so subscribers and
        // the cached packet of the previous server are dropped here.
        SUBSCRIBERS.clear();
        last = null;
        lastSig = 0L;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        PortalSites.unload();
        MapEventMarkers.unload();
        SUBSCRIBERS.clear();
        last = null;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // A player who logs back in receives nothing until subscribe is called again.
        SUBSCRIBERS.remove(e.getEntity().getUUID());
    }

    /** Un chunk vient de charger : lui seul est scanné à la recherche de portails. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load e) {
        // Only queues blocks. They join sites when drain runs on a later server tick.
        if (e.getLevel() instanceof ServerLevel level) PortalSites.scanChunk(level, e.getChunk());
    }

    /** Abonne le joueur et lui envoie immédiatement le paquet courant, construit
     *  à la volée s'il n'existe pas encore. */
    public static void subscribe(ServerPlayer p) {
        SUBSCRIBERS.add(p.getUUID());
        // The signature is taken together with the build, so the next pass does not rebuild an
        // identical packet.
        if (last == null) { last = build(p.getServer()); lastSig = signature(p.getServer()); }
        PacketDistributor.sendToPlayer(p, last);
    }

    /** Quelque chose vient de changer : la prochaine passe du tick vérifie sans
     *  attendre le throttle normal. */
    static void requestCheck() { checkNow = true; }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        // Les portails trouvés au chargement des chunks sont intégrés à chaque
        // tick, avant de juger de la signature.
        PortalSites.drain();
        // When checkNow is set the increment is skipped and the pass runs at once. Otherwise the
        // pass runs on every CHECK_TICKS-th tick, and the counter restarts from 0 either way.
        if (!checkNow && ++ticks < CHECK_TICKS) return;
        ticks = 0;
        checkNow = false;
        // Pruning and saving below run on every pass, ahead of the subscriber check, so they go on
        // with nobody subscribed.
        MinecraftServer srv = e.getServer();
        // Retire les marqueurs d'événement terminés.
        MapEventMarkers.pruneEnded();
        // Sauvegarde des portails, indépendamment des abonnés.
        PortalSites.saveIfDirty();
        // Dropping the packet makes the next subscribe build a fresh one instead of sending one
        // that went stale while nobody listened. lastSig is then ignored, because last is null.
        if (SUBSCRIBERS.isEmpty()) { last = null; return; } // rien à construire si personne n'écoute
        long sig = signature(srv);
        // A packet is rebuilt only when the signature changed or none exists. An equal signature
        // sends nothing.
        if (last != null && sig == lastSig) return;
        lastSig = sig;
        last = build(srv);
        for (UUID u : SUBSCRIBERS) {
            ServerPlayer p = srv.getPlayerList().getPlayer(u);
            if (p != null) PacketDistributor.sendToPlayer(p, last);
        }
    }

    /** Mélange de type FNV : chaque valeur envoyée entre dans la signature, pas
     *  seulement les ids, pour qu'un déplacement ou un renommage soit détecté. */
    private static long mix(long h, long v) {
        // 64-bit FNV prime. The shift by 29 folds high bits back into the low ones.
        h ^= v; h *= 1099511628211L;
        return h ^ (h >>> 29);
    }

    static long signature(MinecraftServer srv) {
        // 64-bit FNV offset basis. The result depends on iteration order, so reordering a registry
        // alone is enough to trigger a rebuild.
        long h = 0xcbf29ce484222325L;
        BourgRegistry br = BourgRegistry.get();
        if (br != null) {
            for (Bourg b : br.all()) {
                h = mix(h, b.id); h = mix(h, Objects.hashCode(b.dim));
                h = mix(h, BlockPos.asLong(b.x, b.y, b.z));
                h = mix(h, b.radius); h = mix(h, b.colorBg); h = mix(h, Objects.hashCode(b.name));
            }
        }
        // Le spawn configuré, à défaut celui du monde.
        ServerSpawnData.Point sp = srv == null ? null
                : ServerSpawnData.get(srv).point();
        if (sp != null) {
            h = mix(h, Objects.hashCode(sp.dim()));
            // Coordinates are floored exactly as place() does, so a move within the same block
            // leaves the signature and the packet unchanged.
            h = mix(h, BlockPos.asLong(
                    (int) Math.floor(sp.x()), (int) Math.floor(sp.y()), (int) Math.floor(sp.z())));
        } else if (srv != null) {
            // Same fallback as addSpawn, so the signature follows whichever spawn is sent.
            h = mix(h, srv.overworld().getSharedSpawnPos().asLong());
        }
        // Les warps-boutiques.
        WarpRegistry wr = Ranks.getWarps();
        if (wr != null) {
            for (Warp w : wr.all()) {
                if (w.kind != Warp.Kind.SHOP) continue;
                h = mix(h, w.id.hashCode());
                h = mix(h, Objects.hashCode(w.name));
                h = mix(h, Objects.hashCode(w.dim));
                h = mix(h, BlockPos.asLong(
                        (int) Math.floor(w.x), (int) Math.floor(w.y), (int) Math.floor(w.z)));
            }
        }
        // Warps d'événement : le nom affiché entre aussi dans la signature.
        for (EventWarp w : EventWarpRegistry.all()) {
            h = mix(h, Objects.hashCode(w.display()));
            if (w.pos != null) {
                h = mix(h, Objects.hashCode(w.pos.dim()));
                h = mix(h, BlockPos.asLong((int) Math.floor(w.pos.x()),
                        (int) Math.floor(w.pos.y()), (int) Math.floor(w.pos.z())));
            }
        }
        // Les aérodromes : nom et position.
        AerodromeRegistry ar = AerodromeRegistry.get();
        if (ar != null) {
            for (AerodromeRegistry.Aerodrome a : ar.all()) {
                h = mix(h, Objects.hashCode(a.name));
                h = mix(h, Objects.hashCode(a.dim));
                h = mix(h, BlockPos.asLong((int) Math.floor(a.x),
                        (int) Math.floor(a.y), (int) Math.floor(a.z)));
            }
        }
        // Les portails : un bloc posé ou cassé change ces compteurs.
        h = mix(h, PortalSites.version());
        h = mix(h, PortalSites.count());
        // Les marqueurs d'événement.
        h = mix(h, MapEventMarkers.version());
        return h;
    }

    /** Construit le paquet complet : villes avec couleur, puis autres lieux
     *  (marqueurs, spawn, portails, warps d'événement, aérodromes, boutiques). */
    static MapLayerPacket build(MinecraftServer srv) {
        List<MapLayerPacket.Town> towns = new ArrayList<>();
        BourgRegistry br = BourgRegistry.get();
        if (br != null) {
            for (Bourg b : br.all()) {
                // Towns have their own cap of MAX_PLACES, separate from places.
                if (towns.size() >= MAX_PLACES) break;
                // A town with no dimension is left out of the packet but still enters the
                // signature.
                if (b.dim == null || b.dim.isEmpty()) continue;
                towns.add(new MapLayerPacket.Town(b.dim, b.x, b.y, b.z, b.radius,
                        townRgb(b.colorBg), b.name == null ? "" : b.name));
            }
        }
        List<MapLayerPacket.Place> places = new ArrayList<>();
        // Insertion order decides what survives the shared cap: markers, spawn, portals, event
        // warps, aerodromes, then shops, which are the first to be dropped.
        MapEventMarkers.collect(places, MAX_PLACES);
        addSpawn(srv, places);
        PortalSites.collect(places, MAX_PLACES);
        // Warps d'événement (type 2), avec le nom affiché du warp.
        for (EventWarp w : EventWarpRegistry.all()) {
            if (places.size() >= MAX_PLACES) break;
            if (w.pos == null || w.pos.dim() == null) continue;
            places.add(place((byte) 2, w.pos.dim(),
                    w.pos.x(), w.pos.y(), w.pos.z(), w.display()));
        }
        // Aérodromes (type 3), avec leur nom.
        AerodromeRegistry ar = AerodromeRegistry.get();
        if (ar != null) {
            for (AerodromeRegistry.Aerodrome a : ar.all()) {
                if (places.size() >= MAX_PLACES) break;
                if (a.dim == null) continue;
                places.add(place((byte) 3, a.dim,
                        a.x, a.y, a.z, a.name));
            }
        }
        // Warps-boutiques (type 1), avec le nom du warp.
        WarpRegistry wr = Ranks.getWarps();
        if (wr != null) {
            for (Warp w : wr.all()) {
                if (places.size() >= MAX_PLACES) break;
                if (w.kind != Warp.Kind.SHOP || w.dim == null) continue;
                places.add(place((byte) 1, w.dim, w.x, w.y, w.z, w.name));
            }
        }
        return new MapLayerPacket(List.copyOf(towns), List.copyOf(places));
    }

    /** Le spawn (type 0) : celui configuré, à défaut le spawn partagé de l'overworld. */
    private static void addSpawn(MinecraftServer srv, List<MapLayerPacket.Place> places) {
        // No spawn entry once the list is full.
        if (srv == null || places.size() >= MAX_PLACES) return;
        ServerSpawnData.Point sp = ServerSpawnData.get(srv).point();
        if (sp != null && sp.dim() != null) {
            places.add(place((byte) 0, sp.dim(), sp.x(), sp.y(), sp.z(), ""));
            return;
        }
        net.minecraft.core.BlockPos p = srv.overworld().getSharedSpawnPos();
        // The shared spawn is read from the overworld, hence the fixed dimension id.
        places.add(new MapLayerPacket.Place((byte) 0, "minecraft:overworld",
                p.getX(), p.getY(), p.getZ(), ""));
    }

    /**
     * Floors rather than truncates: x = -0.5 gives -1, where an int cast would give 0. A null name
     * is sent as "".
     */
    private static MapLayerPacket.Place place(byte kind, String dim, double x, double y, double z, String name) {
        return new MapLayerPacket.Place(kind, dim,
                (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z),
                name == null ? "" : name);
    }

    /** Couleur RGB de la ville à partir de l'id de {@code DyeColor} ({@code colorBg}). */
    static int townRgb(int dyeId) {
        // Alpha is masked off, so only the 24-bit RGB is kept.
        int rgb = DyeColor.byId(dyeId).getTextureDiffuseColor() & 0xFFFFFF;
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Les teintes foncées sont éclaircies de 40 % vers le blanc pour rester lisibles.
        if (r * 3 + g * 6 + b < 600) {
            r += (255 - r) * 2 / 5; g += (255 - g) * 2 / 5; b += (255 - b) * 2 / 5;
        }
        return (r << 16) | (g << 8) | b;
    }

    public static String describe() {
        // Reads the cached packet only and never builds one.
        MapLayerPacket p = last;
        return SUBSCRIBERS.size() + " abonne(s), "
                + (p == null ? "aucun paquet"
                : p.towns().size() + " villes, " + p.places().size() + " lieux")
                + ", portails " + PortalSites.describe()
                + ", marqueurs " + MapEventMarkers.names();
    }
}
