package com.solvinix.tracking;

import com.solvinix.Ranks;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.config.ActivityConfig;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StatType;
import com.solvinix.data.WeeklyCounters;
import com.solvinix.events.ArmorCrateService;
import com.solvinix.mount.MountEntity;
import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Server-side stat credit pipeline. Every increment flows through {@link ActivityLedger}; the
 * filters here (same-block ring, crafting and kill windows, spawner/egg flags) gate or weight the
 * raw signal, and passive signals (playtime, distance, chunk exploration) are AFK-gated.
 *
 * <p>Per-player filter contexts are kept in a concurrent map keyed by player UUID.
 */
public class StatisticsTracker {

    /** Recent-position ring for the repetition filter. */
    private static final int RING = 64;

    /** Recently crafted items tracked per player (item id + window start + count). */
    private static final int CRAFT_SLOTS = 8;

    private final RanksDatabase database;
    private final RanksConfig config;
    private final AfkDetector afkDetector;

    private final Map<UUID, Ctx> contexts = new ConcurrentHashMap<>();

    private int distanceTickCounter = 0;
    private int playtimeTickCounter = 0;
    private int bourgTickCounter = 0;
    private static final int BOURG_CHECK_TICKS = 200;

    /** Per-player anti-cheat working state, allocated at join. */
    private static final class Ctx {
        double x, y, z;
        boolean hasPos;
        /**
         * No real packed chunk is expected to match this start value, so the first tick always
         * treats the player as entering a new chunk.
         */
        long chunk = Long.MIN_VALUE;

        final long[] ringPos = new long[RING];
        final long[] ringTick = new long[RING];
        int ringNext;

        // crafting window per recently crafted item type
        final int[] craftItem = new int[CRAFT_SLOTS];   // item registry id, -1 = empty
        final long[] craftStart = new long[CRAFT_SLOTS];
        final int[] craftCount = new int[CRAFT_SLOTS];
        int craftNext;

        // spatially-clustered kills, tracked in 8-block cells
        long killCell = Long.MIN_VALUE;
        long killStart;
        int killCount;

        /** Bourg the player was standing in at the previous check, or -1. A visit is only
         *  credited when the same bourg is seen on two consecutive checks. */
        int bourgCandidate = -1;

        Ctx() {
            // Dividing by 4 keeps t - ringTick from overflowing, so empty slots read as far
            // outside any window. An unused ringPos slot holds 0, which equals a real packed
            // position, so this fill is what stops a false hit there.
            Arrays.fill(ringTick, Long.MIN_VALUE / 4); // never within a window
            Arrays.fill(craftItem, -1);
        }
    }

    public StatisticsTracker(RanksDatabase database, RanksConfig config, AfkDetector afkDetector) {
        this.database = database;
        this.config = config;
        this.afkDetector = afkDetector;
    }

    private ActivityConfig act() {
        return config.getActivity();
    }

    private Ctx ctx(ServerPlayer p) {
        return contexts.computeIfAbsent(p.getUUID(), k -> new Ctx());
    }

    private boolean filters() {
        return act().loopFilters();
    }

    /**
     * Data of the acting player. FakePlayer actions flag the matching data and are dropped when
     * the loop filters are on.
     */
    private PlayerRankData real(Player pl) {
        // Only a ServerPlayer ever yields non-null data, which is why callers can cast after a
        // null check.
        if (!(pl instanceof ServerPlayer p)) return null;
        if (p instanceof FakePlayer) {
            PlayerRankData owner = database.get(p.getUUID());
            if (owner != null) owner.weekly().flag(6);
            // A FakePlayer gets past this point only when the loop filters are off.
            return filters() ? null : owner;
        }
        return database.get(p.getUUID());
    }

    /**
     * Returns true when this action re-hits a position already counted within the repetition
     * window and the loop filters are on — the event then credits nothing.
     */
    private boolean skipRepeat(PlayerRankData data, ServerPlayer player, BlockPos pos) {
        if (player instanceof FakePlayer) return false; // fakers already flagged in real()
        if (!repeated(ctx(player), pos, player.server.getTickCount())) return false;
        data.weekly().flag(5);
        return filters();
    }

    /** True if {@code pos} was already recorded within the repetition window (still records it). */
    private boolean repeated(Ctx c, BlockPos pos, long t) {
        long key = pos.asLong();
        long window = act().blockRepeatWindowSeconds() * 20L;
        for (int i = 0; i < RING; i++) {
            // A hit refreshes the slot's tick, so a position re-hit more often than once per
            // window stays flagged indefinitely.
            if (c.ringPos[i] == key && t - c.ringTick[i] < window) {
                c.ringTick[i] = t;
                return true;
            }
        }
        // Only misses are recorded. Slots are overwritten oldest-first, so about 64 distinct
        // positions are remembered. For example, a 10-second window gives 200 ticks.
        c.ringPos[c.ringNext] = key;
        c.ringTick[c.ringNext] = t;
        c.ringNext = (c.ringNext + 1) % RING;
        return false;
    }

    // --- Pipeline-routed gameplay stats ---

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        PlayerRankData data = real(event.getPlayer());
        if (data == null) return;
        // The cast cannot fail because real() returned non-null.
        if (skipRepeat(data, (ServerPlayer) event.getPlayer(), event.getPos())) return;
        ActivityLedger.credit(data, StatType.BLOCKS_BROKEN, 1.0, true);

        // crop harvest counts only fully grown crops
        BlockState state = event.getState();
        if (state.getBlock() instanceof CropBlock crop) {
            if (crop.isMaxAge(state)) ActivityLedger.credit(data, StatType.CROPS_HARVESTED, 1.0, true);
        } else if (state.getBlock() instanceof NetherWartBlock) {
            // Age 3 is the nether wart's final growth stage.
            if (state.getValue(NetherWartBlock.AGE) >= 3) ActivityLedger.credit(data, StatType.CROPS_HARVESTED, 1.0, true);
        }
    }

    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof Player pl)) return;
        PlayerRankData data = real(pl);
        if (data == null) return;
        if (skipRepeat(data, (ServerPlayer) pl, event.getPos())) return;
        ActivityLedger.credit(data, StatType.BLOCKS_PLACED, 1.0, true);
    }

    @SubscribeEvent
    public void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        PlayerRankData data = real(event.getEntity());
        if (data == null) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        // This is reached only with the filters off, and it bypasses the crafting window entirely.
        if (player instanceof FakePlayer) {
            ActivityLedger.credit(data, StatType.ITEMS_CRAFTED, 1.0, true);
            return;
        }
        // crafts classified as no-credit loops are flagged, and dropped when the filters are on
        if (CraftLoops.noCredit(player.server, event.getCrafting(), event.getInventory())) {
            data.weekly().flag(4);
            if (filters()) return;
        }
        // The weight is computed even with the filters off, so the window counts stay current if
        // the filters are turned on.
        double w = craftWeight(ctx(player), event.getCrafting(), player.server.getTickCount());
        ActivityLedger.credit(data, StatType.ITEMS_CRAFTED, filters() ? w : 1.0, true);
    }

    /**
     * Graded check for rapid identical crafts: the first {@code craftFullPerWindow} per item per
     * window are full weight, up to 4x that is soft, beyond is nothing. Returns the credit weight.
     */
    private double craftWeight(Ctx c, ItemStack result, long t) {
        int id = BuiltInRegistries.ITEM.getId(result.getItem());
        long window = act().craftWindowSeconds() * 20L;
        int slot = -1;
        for (int i = 0; i < CRAFT_SLOTS; i++) {
            if (c.craftItem[i] == id) { slot = i; break; }
        }
        // The window is fixed from the first craft, not sliding. A tracked item keeps its slot,
        // while an untracked one evicts slots round-robin, not by recency.
        if (slot < 0 || t - c.craftStart[slot] >= window) {
            if (slot < 0) {
                slot = c.craftNext;
                c.craftNext = (c.craftNext + 1) % CRAFT_SLOTS;
            }
            c.craftItem[slot] = id;
            c.craftStart[slot] = t;
            c.craftCount[slot] = 0;
        }
        int n = ++c.craftCount[slot];
        int full = act().craftFullPerWindow();
        // With craftFullPerWindow = 16, crafts 1–16 get 1.0, crafts 17–64 get softFactor, and
        // craft 65 onward gets 0.
        return n <= full ? 1.0 : (n <= full * 4 ? act().softFactor() : 0.0);
    }

    @SubscribeEvent
    public void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player means a full datapack reload for everyone, rather than one player's join
        // sync.
        if (event.getPlayer() == null) CraftLoops.invalidate(); // full reload: auto-craft classification may have changed
    }

    // --- Mob kills ---

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        PlayerRankData data = real(player);
        if (data == null) return;
        // farm filters: spawner, egg and dispenser mobs are flagged; kills clustered in one small
        // area are weighted down
        MobSpawnType st = mob.getSpawnType();
        if (st == MobSpawnType.SPAWNER || st == MobSpawnType.TRIAL_SPAWNER
                || st == MobSpawnType.SPAWN_EGG || st == MobSpawnType.DISPENSER) {
            data.weekly().flag(3);
            if (filters()) return;
        }
        // A FakePlayer arriving here means the filters are off, so no cluster tracking is applied.
        double w = (player instanceof FakePlayer) ? 1.0 // fakers already flagged in real()
                : killWeight(ctx(player), mob.blockPosition(), player.server.getTickCount());
        // Any reduced weight is flagged even when the filters are off and the full 1.0 is
        // credited.
        if (w < 1.0) data.weekly().flag(2);
        ActivityLedger.credit(data, StatType.MOB_KILLS, filters() ? w : 1.0, true);
    }

    /**
     * Graded tight-cluster tracking: kills falling in one 8-block cell within the window. The
     * first {@code killFarmFull} per cell are full weight, up to 3x that is soft, beyond is
     * nothing. Returns the credit weight.
     */
    private double killWeight(Ctx c, BlockPos at, long t) {
        // The arithmetic shift floors negative coordinates, e.g. x = -1 gives cell -1, not 0.
        long cell = BlockPos.asLong(at.getX() >> 3, at.getY() >> 3, at.getZ() >> 3);
        // Only one cell is tracked, so a kill in another cell resets the count. With killFarmFull
        // = 5, kills 1–5 get 1.0, kills 6–15 get softFactor, and kill 16 onward gets 0.
        if (cell != c.killCell || t - c.killStart >= act().killFarmWindowSeconds() * 20L) {
            c.killCell = cell;
            c.killStart = t;
            c.killCount = 0;
        }
        int n = ++c.killCount;
        int full = act().killFarmFull();
        return n <= full ? 1.0 : (n <= full * 3 ? act().softFactor() : 0.0);
    }

    // --- Villager trades ---

    /** Credits one completed trade per event. */
    @SubscribeEvent
    public void onTradeWithVillager(TradeWithVillagerEvent event) {
        PlayerRankData data = real(event.getEntity());
        if (data == null) return;
        ActivityLedger.credit(data, StatType.TRADES_COMPLETED, 1.0, true);
    }

    // --- Ongoing ticks (distance, playtime) ---

    public void tick(Iterable<ServerPlayer> players, long currentTick) {
        // Each counter advances once per call, so the intervals below assume one call per server
        // tick.
        distanceTickCounter++;
        playtimeTickCounter++;
        bourgTickCounter++;

        boolean checkDistance = distanceTickCounter >= config.getDistanceCheckIntervalTicks();
        if (checkDistance) distanceTickCounter = 0;

        // 1200 ticks is one minute at 20 ticks per second, which matches the one-minute playtime
        // credit.
        boolean checkPlaytime = playtimeTickCounter >= 1200;
        if (checkPlaytime) playtimeTickCounter = 0;

        boolean checkBourgs = bourgTickCounter >= BOURG_CHECK_TICKS;
        if (checkBourgs) bourgTickCounter = 0;

        for (ServerPlayer player : players) {
            if (player instanceof FakePlayer) continue;
            UUID uuid = player.getUUID();
            PlayerRankData data = database.get(uuid);
            if (data == null) continue;
            Ctx c = ctx(player);
            boolean active = afkDetector.isActive(player);

            // Activity gating for the movement-derived signals: distance, exploration, playtime.
            boolean counts = active || !act().afkGatesStats();

            if (checkDistance) distance(player, data, c, counts);

            // Visited-chunk exploration (movement-derived)
            long chunk = ChunkPos.asLong(player.getBlockX() >> 4, player.getBlockZ() >> 4);
            if (chunk != c.chunk) {
                // This is updated even when nothing is credited, so a chunk entered while AFK
                // isn't credited on becoming active unless the player leaves and re-enters.
                c.chunk = chunk;
                if (counts && (act().passiveMovementCounts() || explores(player))) {
                    // The chunk is stored only after the ledger actually credited something, so a
                    // capped or refused credit leaves it creditable on a later entry.
                    if (!data.getVisitedChunks().contains(chunk)
                            && ActivityLedger.credit(data, StatType.UNIQUE_CHUNKS_VISITED, 1.0, false) > 0) {
                        data.addVisitedChunk(chunk);
                    }
                }
            }

            if (checkPlaytime && counts) {
                ActivityLedger.credit(data, StatType.ACTIVE_PLAYTIME_MINUTES, 1.0, true);
            }

            // Armor crate: notified of each active minute
            if (checkPlaytime && active) {
                ArmorCrateService.onActiveMinute(player, data);
            }

            // Bourg site visits: standing inside another's bourg on two consecutive checks logs a visit.
            if (checkBourgs) WeeklyBourgVisits.check(player, data, c, active);
        }
    }

    /** Distance credit with the elytra weighting; weekly travel is recorded independently of it. */
    private void distance(ServerPlayer player, PlayerRankData data, Ctx c, boolean counts) {
        double x = player.getX(), y = player.getY(), z = player.getZ();
        double dx = x - c.x, dy = y - c.y, dz = z - c.z;
        // The baseline moves on every check, even when nothing counts, so movement while AFK never
        // accumulates into a later check.
        boolean had = c.hasPos;
        c.x = x;
        c.y = y;
        c.z = z;
        c.hasPos = true;
        if (!had) return;
        double max = config.getDistanceMaxPerCheck();
        double flat = Math.sqrt(dx * dx + dz * dz);
        // weekly travel counts own-input movement only; runs regardless of activity or caps
        boolean own = ownTravel(player);
        // A sample beyond the cap, such as a teleport, is dropped whole rather than clamped.
        // Movement of 0.1 or less is treated as jitter.
        if (own && flat > 0.1 && flat <= max) data.weekly().travel += flat;
        if (!counts) return;
        // Passive mode credits any movement within the cap, even ridden.
        if (act().passiveMovementCounts()) {
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // This includes vertical movement and truncates to whole blocks, so 0.9 credits 0 and
            // 2.7 credits 2.
            if (dist <= max && dist > 0.1) ActivityLedger.credit(data, StatType.DISTANCE_TRAVELED, (long) dist, true);
            return;
        }
        // Default: only own-input horizontal movement within the cap. Elytra flight is weighted
        // by the ledger when weekly caps are enabled.
        if (flat <= 0.1 || flat > max || !own) return;
        double amount = (player.isFallFlying() && act().weeklyCapsEnabled())
                ? ActivityLedger.elytraWeight(data, flat) : flat;
        ActivityLedger.credit(data, StatType.DISTANCE_TRAVELED, amount, true);
    }

    /** Own-input status for travel. A vehicle counts only when it is a living entity or mount
     *  driven by the player; without a vehicle the passive-movement test decides. */
    static boolean ownTravel(ServerPlayer p) {
        Entity v = p.getVehicle();
        if (v == null) return AfkDetector.passiveMove(p) == 0;
        // Other vehicles, such as those that are neither living nor a mount, never count here even
        // when the player steers them. explores() accepts them.
        return (v instanceof LivingEntity || v instanceof MountEntity)
                && v.getControllingPassenger() == p;
    }

    /** Exploration status: any vehicle driven by the player counts; without a vehicle the
     *  passive-movement test decides. */
    static boolean explores(ServerPlayer p) {
        Entity v = p.getVehicle();
        if (v == null) return AfkDetector.passiveMove(p) == 0;
        return v.getControllingPassenger() == p;
    }

    /** Logs which bourgs, not belonging to the player, this player stands inside each week. */
    private static final class WeeklyBourgVisits {
        /**
         * The mod-loaded check runs once and is then cached for all players.
         */
        private static Boolean ftb;

        static void check(ServerPlayer p, PlayerRankData d, Ctx c, boolean active) {
            var cfg = Ranks.getConfig();
            var reg = BourgRegistry.get();
            // Resetting the candidate means two consecutive checks must both be active.
            if (!active || cfg == null || !cfg.isTownLifeEnabled() || reg == null || reg.size() == 0) {
                c.bourgCandidate = -1;
                return;
            }
            // find the bourg the player is currently standing in
            Bourg in = null;
            String dim = null;
            double px = p.getX(), py = p.getY(), pz = p.getZ();
            for (Bourg b : reg.all()) {
                // The 4-block margin widens the radius. The 48-block vertical limit is checked
                // before the dimension string is built, so that string is only made when a bourg
                // is in range.
                double r = b.radius + 4.0;
                double dx = px - b.x, dz = pz - b.z;
                if (dx * dx + dz * dz > r * r || Math.abs(py - b.y) > 48.0) continue;
                if (dim == null) dim = p.level().dimension().location().toString();
                // The first matching bourg in iteration order wins when bourgs overlap.
                if (dim.equals(b.dim)) { in = b; break; }
            }
            if (in == null) {
                c.bourgCandidate = -1;
                return;
            }
            WeeklyCounters w = d.weekly();
            // The candidate is left as is, so a bourg already credited this week keeps returning
            // here.
            if (w.bourgs.contains(in.id)) return; // already credited this week
            // must be seen on two consecutive checks (checks run every BOURG_CHECK_TICKS ticks)
            if (c.bourgCandidate != in.id) { c.bourgCandidate = in.id; return; }
            // This runs after the candidate is confirmed, so standing in an own bourg returns here
            // on every check.
            if (member(in, p)) return; // own bourg does not count
            w.addBourg(in.id);
        }

        /** Whether the player is the bourg's founder or on its FTB Chunks team. */
        private static boolean member(Bourg b, ServerPlayer p) {
            if (p.getUUID().equals(b.founder)) return true;
            if (b.team == null) return false;
            if (ftb == null) ftb = ModList.get().isLoaded("ftbchunks");
            return ftb && b.team.equals(FtbClaims.teamOf(p.getUUID()));
        }
    }

    // --- Join/Leave lifecycle ---

    public void onPlayerJoin(ServerPlayer player) {
        if (player instanceof FakePlayer) return;
        // This replaces any context created lazily by ctx(). Such a context starts with hasPos
        // false, so its first distance check only sets the baseline.
        Ctx c = new Ctx();
        // baseline position so the first tick doesn't register the whole join teleport as distance
        c.x = player.getX();
        c.y = player.getY();
        c.z = player.getZ();
        c.hasPos = true;
        contexts.put(player.getUUID(), c);
    }

    public void onPlayerLeave(UUID uuid) {
        // A rejoin starts with empty ring, crafting and kill windows.
        contexts.remove(uuid);
    }
}
