package com.solvinix.events;

import com.solvinix.Ranks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/** Safe-ish surface spawn selection + chunk loading helpers for events. */
public final class EventSpawns {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private EventSpawns() {}

    /** Tag marking a mob as owned by an event. */
    public static final String EVENT_MOB_TAG = "ranks_event_mob";

    /* ---------------------------------------------------- surface spots */

    /** Offsets sorted by squared distance so we prefer the spot right under
     *  the anchor and only wander out when the local surface is bad. */
    private static final int[][] OFFSETS;
    static {
        // All 441 offsets of the 21x21 square around the anchor, so no search can reach past 10
        // blocks on either axis.
        List<int[]> list = new ArrayList<>();
        for (int dx = -10; dx <= 10; dx++)
            for (int dz = -10; dz <= 10; dz++)
                list.add(new int[]{dx, dz});
        // The sort is stable, so equal distances keep insertion order. The result starts (0,0),
        // then the four offsets at distance 1.
        list.sort((a, b) -> Integer.compare(a[0]*a[0] + a[1]*a[1], b[0]*b[0] + b[1]*b[1]));
        OFFSETS = list.toArray(new int[0][]);
    }

    /** Y of a "good" standing spot for one column: solid ground headroom-checked
     *  (2 free blocks), not a leaf/log top, not in a fluid, in-world. Scans up to
     *  6 blocks down from the heightmap. -1 = no. */
    private static int columnY(ServerLevel lvl, int x, int z) {
        // The heightmap gives the first free Y above the top solid non-leaf block, so y starts as
        // a feet candidate with y-1 as the ground.
        int y = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Keeps the ground below and the head above inside the build range for the first
        // candidate.
        if (y <= lvl.getMinBuildHeight() + 1 || y >= lvl.getMaxBuildHeight() - 2) return -1;
        // Tries feet Y values y, y-1 … y-5 and returns the first that passes.
        for (int tries = 0; tries < 6; tries++, y--) {
            BlockPos ground = new BlockPos(x, y - 1, z);
            BlockPos feet = new BlockPos(x, y, z);
            BlockPos head = new BlockPos(x, y + 1, z);
            BlockState g = lvl.getBlockState(ground);
            if (!g.blocksMotion() || g.liquid()) continue;
            // Tree tops are refused even though they block motion.
            if (g.is(BlockTags.LEAVES) || g.is(BlockTags.LOGS)) continue;
            // Catches waterlogged ground, which blockstate liquid() alone does not.
            if (!lvl.getFluidState(ground).isEmpty()) continue;
            BlockState f = lvl.getBlockState(feet), h = lvl.getBlockState(head);
            if (f.blocksMotion() || h.blocksMotion()) continue;
            if (!lvl.getFluidState(feet).isEmpty() || !lvl.getFluidState(head).isEmpty()) continue;
            return y;
        }
        return -1;
    }

    /**
     * A safe surface spot near ({@code x},{@code z}) within {@code search}
     * blocks: prefers an open (sky-visible) patch on solid ground, else any
     * sane column. Feet position (air block). Never returns null.
     */
    public static BlockPos surfaceSpot(ServerLevel lvl, int x, int z, int search) {
        BlockPos fallback = null;
        int s2 = search * search;
        for (int[] o : OFFSETS) {
            // With search 10 the square's corners (100 < 200) are cut off, giving a circle. Any
            // search of 15 or more scans the whole square.
            if (o[0] * o[0] + o[1] * o[1] > s2) break; // sorted: nothing closer
            int cx = x + o[0], cz = z + o[1];
            int y = columnY(lvl, cx, cz);
            if (y < 0) continue;
            BlockPos p = new BlockPos(cx, y, cz);
            // The first sky-visible hit is also the nearest one, because OFFSETS is sorted.
            if (lvl.canSeeSky(p)) return p; // ideal: nearest, in the open
            if (fallback == null) fallback = p;
        }
        if (fallback != null) return fallback;
        // Last resort is the raw heightmap Y at the anchor, without the headroom or fluid checks.
        return new BlockPos(x, lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    /** A spot near a known feet Y ({@code y}): the nearest walkable column around
     *  the given column within {@code search}, checking up to 4 blocks below and
     *  above; falls back to {@link #surfaceSpot}. */
    public static BlockPos nearSpot(ServerLevel lvl, int x, int y, int z, int search) {
        int s2 = search * search;
        for (int[] o : OFFSETS) {
            if (o[0] * o[0] + o[1] * o[1] > s2) break;
            int cx = x + o[0], cz = z + o[1];
            // Order per column is y, y-1, y+1, y-2, y+2 … y-4, y+4. Lower spots win ties.
            for (int dy = 0; dy <= 4; dy++) { // same level, then below and above
                for (int sgn : new int[]{-1, 1}) {
                    int cy = y + dy * sgn;
                    // dy = 0 would test y twice.
                    if (dy == 0 && sgn == 1) continue;
                    BlockPos ground = new BlockPos(cx, cy - 1, cz);
                    BlockPos feet = new BlockPos(cx, cy, cz);
                    BlockPos head = new BlockPos(cx, cy + 1, cz);
                    BlockState g = lvl.getBlockState(ground);
                    // Unlike columnY, leaves, logs and waterlogged ground are accepted here.
                    if (!g.blocksMotion() || g.liquid()) continue;
                    if (lvl.getBlockState(feet).blocksMotion()
                            || lvl.getBlockState(head).blocksMotion()) continue;
                    if (!lvl.getFluidState(feet).isEmpty()
                            || !lvl.getFluidState(head).isEmpty()) continue;
                    return feet;
                }
            }
        }
        return surfaceSpot(lvl, x, z, search);
    }

    /* ------------------------------------------------------- chunk keeper */

    /** Registers our TicketController. */
    public static void registerTickets(RegisterTicketControllersEvent event) {
        // Must run during RegisterTicketControllersEvent; forceChunk on an unregistered controller
        // is refused.
        event.register(TICKETS);
    }

    /**
     * The chunk ticket controller for event areas. When tickets are loaded it
     * drops every ticket left over from a previous run.
     */
    public static final TicketController TICKETS = new TicketController(
            ResourceLocation.fromNamespaceAndPath("ranks", "event_keeper"),
            (level, ticketHelper) -> {
                // FORCED starts empty after a restart, so any ticket restored from disk would have
                // no owner left to release it. All of them are dropped.
                int released = 0;
                // The keys are copied because removeAllTickets changes the map being iterated.
                for (UUID id : new ArrayList<>(ticketHelper.getEntityTickets().keySet())) {
                    ticketHelper.removeAllTickets(id);
                    // This counts owners and positions, not chunks.
                    released++;
                }
                for (BlockPos pos : new ArrayList<>(ticketHelper.getBlockTickets().keySet())) {
                    ticketHelper.removeAllTickets(pos);
                    released++;
                }
                if (released > 0) {
                    Ranks.LOGGER.info("[Ranks] Released {} stale event chunk keeper(s) in {}",
                            released, level.dimension().location());
                }
            });

    /* ------------------------------------------------ safe chunk forcing */

    /** key = owner uuid -> chunk keys, and per-owner the level. */
    private static final Map<UUID, Set<Long>> FORCED = new HashMap<>();
    /**
     * These are plain HashMaps, so keep, release and releaseAll must all run on one thread.
     */
    private static final Map<UUID, ServerLevel> FORCED_LEVEL = new HashMap<>();

    private static void force(ServerLevel lvl, UUID id, long key, boolean on) {
        // A failure on one chunk is logged and the rest of the delta still runs. The key is still
        // recorded as held.
        try {
            TICKETS.forceChunk(lvl, id, ChunkPos.getX(key), ChunkPos.getZ(key), on, true);
        } catch (Throwable t) {
            Ranks.LOGGER.warn("[Ranks] Chunk keeper {} failed at {}",
                    on ? "force" : "release", new ChunkPos(key), t);
        }
    }

    /**
     * Keep the (2*radiusChunks+1)^2 chunks around ({@code x},{@code z}) ticking
     * under owner id {@code id}, releasing any previously kept area.
     * May be called every tick for the same owner as the target moves; we skip
     * when the wanted set and level are unchanged.
     */
    public static void keep(ServerLevel lvl, UUID id, double x, double z, int radiusChunks) {
        // floor before >> 4 keeps negative coordinates in the right chunk. For example, x = -0.5
        // floors to -1 and gives chunk -1, where a cast alone would give chunk 0.
        int cx = (int) Math.floor(x) >> 4, cz = (int) Math.floor(z) >> 4;
        // radiusChunks 2 gives 5x5 = 25 keys. A negative radius gives an empty set, which releases
        // the old area.
        Set<Long> want = new HashSet<>();
        for (int dx = -radiusChunks; dx <= radiusChunks; dx++)
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++)
                want.add(ChunkPos.asLong(cx + dx, cz + dz));

        Set<Long> have = FORCED.get(id);
        ServerLevel prev = FORCED_LEVEL.get(id);
        // Dedupe: same owner +level + wanted chunk set -> nothing to change.
        if (have != null && prev == lvl && have.equals(want)) return;
        // Add/remove only the delta.
        for (long key : want) {
            // On a level change nothing counts as already held, so every wanted chunk is forced in
            // the new level.
            if (have != null && prev == lvl && have.contains(key)) continue;
            force(lvl, id, key, true);
        }
        if (have != null && prev != null) {
            for (long key : have) {
                // Old keys are released in the level they were forced in, which covers a dimension
                // change.
                if (prev == lvl && want.contains(key)) continue; // still wanted in same level
                force(prev, id, key, false);
            }
        }
        FORCED.put(id, want);
        FORCED_LEVEL.put(id, lvl);
    }

    /** Release all chunks kept for owner {@code id}. */
    public static void release(UUID id) {
        // The entries are removed before releasing, so a second release is a no-op.
        Set<Long> have = FORCED.remove(id);
        ServerLevel lvl = FORCED_LEVEL.remove(id);
        if (have == null || lvl == null) return;
        for (long key : have) force(lvl, id, key, false);
    }

    /** Release every kept area. */
    public static void releaseAll() {
        // The keys are copied because release removes entries from FORCED.
        for (UUID id : new ArrayList<>(FORCED.keySet())) release(id);
    }
}
