package com.solvinix.town;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Observe les modifications de blocs et les chargements de chunks, et signale les villes dont
 * l'empreinte recouvre la position touchee.
 *
 * Routage : {@link #ROUTES} mappe (dimension, colonne de chunk) vers les villes dont l'empreinte
 * la couvre. Reconstruit seulement quand {@code routesDirty} est leve.
 */
@EventBusSubscriber(modid = "ranks")
public final class TownChangeWatcher
{
    private TownChangeWatcher() {}

    /** Colonne de chunk → villes couvrantes, par dimension. */
    private static final Map<ResourceKey<Level>, Long2ObjectOpenHashMap<TownState[]>> ROUTES = new HashMap<>();
    private record ChunkLoad(ResourceKey<Level> dim, int cx, int cz) {}
    /** Alimentee au chargement de chunk ; drainee par {@link #drain()}. */
    private static final ConcurrentLinkedQueue<ChunkLoad> LOADS = new ConcurrentLinkedQueue<>();
    /**
     * Starts raised so the first rebuildRoutes call fills the routes.
     */
    private static boolean routesDirty = true;

    /**
     * The column goes in the high 32 bits and the row in the low 32. The mask keeps a negative cz
     * from overwriting cx. Example: cx 1 and cz -1 give 0x00000001_FFFFFFFF.
     */
    private static long key(int cx, int cz) { return ((long)cx << 32) | (cz & 0xFFFF_FFFFL); }

    /** La couverture des chunks n'est plus valable. */
    static void markRoutesDirty() { routesDirty = true; }

    /**
     * Raising the flag makes the next rebuildRoutes repopulate from scratch.
     */
    static void clear() { ROUTES.clear(); LOADS.clear(); routesDirty = true; }

    /**
     * Reconstruit {@link #ROUTES} depuis les villes eveillees, si la couverture a ete marquee invalide.
     */
    static void rebuildRoutes(Iterable<TownState> awake)
    {
        if (!routesDirty) return;
        // The flag is cleared before rebuilding, so a town whose level is missing stays unrouted
        // until the routes are marked dirty again.
        routesDirty = false;
        ROUTES.clear();
        // Listes intermediaires, figees en tableaux a la fin.
        Map<ResourceKey<Level>, Long2ObjectOpenHashMap<List<TownState>>> tmp = new HashMap<>();
        for (TownState s : awake)
        {
            ServerLevel level = TownService.levelOf(s.b.dim);
            if (level == null) continue;
            var cols = tmp.computeIfAbsent(level.dimension(), k -> new Long2ObjectOpenHashMap<>());
            int r = s.b.radius;
            // The >>4 shift floors negative coordinates. Example: x -5 with radius 10 covers
            // columns (-15)>>4 = -1 through 5>>4 = 0. A town is listed under every column it
            // overlaps, and a column can list several towns.
            for (int cx = (s.b.x - r) >> 4; cx <= (s.b.x + r) >> 4; cx++)
                for (int cz = (s.b.z - r) >> 4; cz <= (s.b.z + r) >> 4; cz++)
                    cols.computeIfAbsent(key(cx, cz), k -> new ArrayList<>(1)).add(s);
        }
        for (var e : tmp.entrySet())
        {
            var out = new Long2ObjectOpenHashMap<TownState[]>();
            for (var en : e.getValue().long2ObjectEntrySet()) out.put(en.getLongKey(), en.getValue().toArray(new TownState[0]));
            ROUTES.put(e.getKey(), out);
        }
    }

    /**
     * Modification detectee a (x,y,z) : previent les sims et les batiments, puis marque la colonne
     * des villes routees.
     */
    private static void touch(Level level, int x, int y, int z)
    {
        TownSimServer.touch(level, x, z);
        TownBuildings.touch(level, x, y, z);
        // Sims and buildings have already been told by this point, so this early return only skips
        // the town columns.
        if (ROUTES.isEmpty()) return;
        var cols = ROUTES.get(level.dimension());
        if (cols == null) return;
        TownState[] hit = cols.get(key(x >> 4, z >> 4));
        if (hit == null) return;
        long now = TownService.now();
        for (TownState s : hit) s.markColumn(x, z, now);
    }

    /** Vrai seulement pour un niveau serveur, sur le thread du serveur. */
    private static boolean serverThread(Level level)
    {
        return level instanceof ServerLevel sl && sl.getServer().isSameThread();
    }

    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event)
    {
        // This skips all work while neither towns nor sims have any routes.
        if (!ROUTES.isEmpty() || TownSimServer.hasRoutes())
        {
            if (event.getLevel() instanceof Level level && serverThread(level))
            {
                BlockPos p = event.getPos();
                touch(level, p.getX(), p.getY(), p.getZ());
            }
        }
    }

    @SubscribeEvent
    public static void onGameEvent(VanillaGameEvent event)
    {
        if (ROUTES.isEmpty() && !TownSimServer.hasRoutes()) return;
        GameEvent ev = event.getVanillaEvent().value();
        // Only block and fluid place, remove or change events count as a modification.
        if (ev != GameEvent.BLOCK_PLACE.value() && ev != GameEvent.BLOCK_DESTROY.value()
            && ev != GameEvent.BLOCK_CHANGE.value() && ev != GameEvent.FLUID_PLACE.value() && ev != GameEvent.FLUID_PICKUP.value()) return;
        Level level = event.getLevel();
        if (!serverThread(level)) return;
        Vec3 v = event.getEventPosition();
        // floor rather than an int cast, because a cast rounds toward zero. A cast would send -0.5
        // to 0 instead of -1 and pick the wrong column for negative coordinates.
        touch(level, (int) Math.floor(v.x), (int) Math.floor(v.y), (int) Math.floor(v.z));
    }

    /** Explosion : protege banniere et mat, puis chaque bloc touche est route. */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event)
    {
        if (!(event.getLevel() instanceof ServerLevel level) || !serverThread(level)) return;
        // Banner and mast protection run before the route check, so they apply even when no town
        // is routed.
        TownBanner.protectFromExplosion(level, event.getAffectedBlocks());
        TownMast.protectFromExplosion(level, event.getExplosion().center(), event.getAffectedBlocks());
        if (ROUTES.isEmpty() && !TownSimServer.hasRoutes()) return;
        for (BlockPos p : event.getAffectedBlocks()) touch(level, p.getX(), p.getY(), p.getZ());
    }

    /** Chunk charge : mis en file pour {@link #drain()}. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event)
    {
        // The load is only queued here and the work happens in drain(). The queue is concurrent,
        // so this add need not run on the same thread as drain.
        if (event.getLevel() instanceof ServerLevel level) LOADS.add(new ChunkLoad(level.dimension(), event.getChunk().getPos().x, event.getChunk().getPos().z));
    }

    /** Draine les chunks charges (au plus 4096) et signale les villes posees dessus. */
    static void drain()
    {
        ChunkLoad load; int guard = 0;
        // At most 4096 loads are handled per call.
        while ((load = LOADS.poll()) != null && guard++ < 4096)
        {
            // When there is no server or the level is missing, the load is dropped rather than
            // requeued.
            ServerLevel level = TownService.server() != null ? TownService.server().getLevel(load.dim()) : null;
            if (level == null) continue;
            TownBanner.reconcileChunk(level, load.cx(), load.cz());
            TownSimServer.chunkLoaded(load.dim(), load.cx(), load.cz());
            var cols = ROUTES.get(load.dim());
            TownState[] hit = cols != null ? cols.get(key(load.cx(), load.cz())) : null;
            if (hit != null) for (TownState s : hit) s.markChunkDirty(load.cx(), load.cz());
        }
        // Loads left over once the limit is reached are discarded and never processed.
        if (guard >= 4096) LOADS.clear(); // au-dela de la borne, le reste de la file est abandonne
    }

}
