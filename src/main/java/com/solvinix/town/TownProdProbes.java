/*
 * Runs periodic production probes for active villages from the server tick. Once per second, each
 * awake village counts its awake seconds; when its due time arrives it is queued for a tree census
 * and its recorded mine is re-probed at once. Each tick then advances at most one census, either a
 * player-requested recount or the head of the queue, in slices capped by a nanosecond budget, and
 * writes the result into the village's production record. Per-village runtime state lives in RT
 * and is cleared when the server stops; simulation code reads the stored sources through the
 * package-level helpers, and two player commands probe a mine or recount trees on demand.
 */
package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.network.town.BourgPilesPacket;
import com.solvinix.network.town.BourgProbePacket;
import com.solvinix.town.sim.Choice;
import com.solvinix.town.sim.MineProbe;
import com.solvinix.town.sim.ProdRules;
import com.solvinix.town.sim.ProdStore;
import com.solvinix.town.sim.ProdWorld;
import com.solvinix.town.sim.SimTown;
import com.solvinix.town.sim.TradeRules;
import com.solvinix.town.sim.TreeProbe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Production probes of the villages : a periodic tree census (sliced
 * with a wall-clock budget) and mine recheck for every awake village,
 * the pile overlays pushed to nearby players, the helpless verdict of a
 * worker without a source, the forced woodcutter/miner roster, and the
 * {@code /village mine verifier} and {@code /village arbres} commands.
 */
@EventBusSubscriber(modid = "ranks")
final class TownProdProbes {

    /** Per-tick time budget of a census slice (ns). */
    private static final long BUDGET_NS = 300_000;
    /** Interval between two pile overlay pushes (ms). */
    private static final long PILES_MS = 30_000;
    /** Cooldown of the /village player commands (ms). */
    private static final long VERIFY_MS = 3_000;
    /** Awake seconds between 2 tree censuses (per village). */
    private static final int CENSUS_AWAKE_S = 1200;
    /** Columns per census step. */
    private static final int COLUMNS_STEP = 48;
    /** Extra range beyond the village radius for the pile overlays (blocks). */
    private static final int PILE_RANGE = 64;
    /**
     * Accent colour for the toast shown when a mine is recognised.
     */
    private static final int GREEN = 0x6CC86C;

    private TownProdProbes() {}

    /**
     * In-memory runtime state of one village: awakeS counts only the seconds the village was
     * awake, and dueS is the awakeS value at which the next census gets queued.
     */
    private static final class Rt {
        boolean awake;
        boolean queued; // already in QUEUE
        int awakeS;
        int dueS;
        byte[] piles; // last sent pile levels
        /**
         * Wall-clock ms of the last pile push; pilesChanged sets it far in the past to force the
         * next push.
         */
        long pilesAt;
        // Memo of the forced roster.
        int[] forced;
        /**
         * -1 marks the roster memo as stale so forcedTrades rebuilds it; storeTrees, recheckMine
         * and verifyMine reset it when the sources change.
         */
        int forcedCount = -1;
        /**
         * Hash of the trade counts and garrison the memo was built from, compared on each call.
         */
        int forcedKey;
    }

    /**
     * Keyed by bourg id.
     */
    private static final Map<Integer, Rt> RT = new HashMap<>();
    /**
     * Bourg ids waiting for a census; Rt.queued stops an id from being added again while it waits.
     */
    private static final ArrayDeque<Integer> QUEUE = new ArrayDeque<>();
    /**
     * Player id mapped to the ms of their last accepted /village command.
     */
    private static final Map<UUID, Long> LAST_VERIFY = new HashMap<>();

    /**
     * Shared world view; every user points it at a level with at() before probing, because the
     * census, the recount and the mine probes may belong to different dimensions.
     */
    private static final TownProdWorld WORLD = new TownProdWorld();
    /**
     * Two separate jobs, so a player recount can run without overwriting the progress of a queued
     * census in flight.
     */
    private static final TreeProbe.Job JOB = new TreeProbe.Job();
    private static final TreeProbe.Job VJOB = new TreeProbe.Job();
    private static int jobBourg = -1; // census in flight (queue one)
    private static int verifyBourg = -1; // /village arbres in flight
    private static UUID verifyPlayer;

    /**
     * Returns the runtime entry of a bourg, creating it if needed. Past 1024 entries the whole map
     * is dropped, so every village loses its due time, pile memo and roster memo, and these are
     * rebuilt from scratch.
     */
    private static Rt rt(int id) {
        if (RT.size() > 1024) {
            RT.clear(); // bounded: reset when it grows too large
        }
        return RT.computeIfAbsent(id, k -> new Rt());
    }

    /**
     * Clears all static state at server stop, so a later server in the same JVM starts with no
     * queue and no job in flight; WORLD.at(null) detaches the level.
     */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        RT.clear();
        QUEUE.clear();
        LAST_VERIFY.clear();
        jobBourg = -1;
        verifyBourg = -1;
        WORLD.at(null);
    }

    /**
     * Only a server data load drops the TownProdWorld cache, so it is rebuilt against the reloaded
     * tags.
     */
    @SubscribeEvent
    public static void onTags(TagsUpdatedEvent e) {
        if (e.getUpdateCause() == TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) {
            TownProdWorld.clearCache();
        }
    }

    /**
     * Runs after each server tick while production is ready and enabled. A RuntimeException is
     * logged and both jobs are abandoned, so a failing probe is not resumed on every tick. A
     * village whose census was dropped this way is queued again at its next due time, since dueS
     * was already advanced.
     */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        if (!TownProduction.ready() || !TownProduction.enabled()) {
            return;
        }
        try {
            // Seconds first (cheap), then the queued census slice.
            if (e.getServer().getTickCount() % 20 == 3) {
                // Remainder 3 gives one fixed tick in every 20 (tick counts 3, 23, 43...) for the
                // per-second pass.
                second(e.getServer());
            }
            census();
        } catch (RuntimeException ex) {
            Ranks.LOGGER.error("[production] probes failed", ex);
            jobBourg = -1;
            verifyBourg = -1;
        }
    }

    /**
     * Per-second pass over every bourg. Inactive bourgs lose their Rt entry; the remove is skipped
     * when RT is empty. Sleeping bourgs are only marked not awake and keep awakeS, so awake time
     * accumulates across naps.
     */
    private static void second(MinecraftServer server) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) {
            return;
        }
        long ms = System.currentTimeMillis();
        for (Bourg b : reg.all()) {
            if (!TownDev.active(b)) {
                if (!RT.isEmpty()) {
                    RT.remove(b.id);
                }
                continue;
            }
            Rt rt = rt(b.id);
            boolean awake = TownDev.awake(b);
            if (!awake) {
                rt.awake = false;
                continue;
            }
            if (!rt.awake) { // just woke up
                rt.awake = true;
                // On waking, the first census comes 5 to 34 awake seconds later, staggered by id
                // so villages waking together don't queue on the same second. For example, id 47
                // waking at awakeS 100 is due at 100+5+17=122. floorMod keeps negative ids in
                // 0..29.
                rt.dueS = rt.awakeS + 5 + Math.floorMod(b.id, 30);
            }
            rt.awakeS++;
            if (rt.awakeS >= rt.dueS && !rt.queued) {
                rt.queued = true;
                // The next census follows after 1200 to 1259 awake seconds, again staggered by id;
                // id 47 queued at 122 is next due at 122+1200+47=1369.
                rt.dueS = rt.awakeS + CENSUS_AWAKE_S + Math.floorMod(b.id, 60);
                QUEUE.add(b.id);
                recheckMine(b, ms); // the mine is rechecked right away, not queued
            }
            // Piles are pushed every 30 s. The ms < pilesAt test also pushes when the wall clock
            // went backwards.
            if (ms - rt.pilesAt >= PILES_MS || ms < rt.pilesAt) {
                sendPiles(server, b, rt, ms, false);
            }
        }
    }

    /** Runs (at most) one census slice; called every tick. */
    private static void census() {
        // The player recount takes precedence; the queued census pauses until it finishes.
        if (verifySlice()) {
            return; // a player recount burns this tick first
        }
        // A new census starts only when none is in flight. The queued flag is cleared on poll,
        // even when the bourg is gone, so the id can be queued again.
        if (jobBourg < 0) {
            Integer next = QUEUE.poll();
            if (next == null) {
                return;
            }
            Bourg b = bourg(next);
            Rt rt = RT.get(next);
            if (rt != null) {
                rt.queued = false;
            }
            if (b == null) {
                return;
            }
            jobBourg = b.id;
            JOB.start(b.x, b.z, b.radius);
        }
        // The bourg and level are resolved again on every tick, so a removed bourg or an unloaded
        // dimension abandons the job.
        Bourg b = bourg(jobBourg);
        ServerLevel level = b != null ? TownService.levelOf(b.dim) : null;
        if (b == null || level == null) {
            jobBourg = -1;
            return;
        }
        WORLD.at(level);
        long t0 = System.nanoTime();
        // Steps 48 columns at a time until the job reports done or the elapsed time exceeds
        // 300,000 ns (0.3 ms). The budget is checked after each step, so a slice always does at
        // least one step and may run one step over.
        while (!TreeProbe.step(WORLD, JOB, COLUMNS_STEP)) {
            if (System.nanoTime() - t0 > BUDGET_NS) {
                return;
            }
        }
        // Clearing the job first frees the slot for the next queued village on the following tick.
        jobBourg = -1;
        storeTrees(b, JOB);
    }

    /**
     * Sources are announced as changed, and the roster memo is invalidated, only when the tree
     * count or the main species differs; new positions alone just mark the store dirty.
     */
    private static void storeTrees(Bourg b, TreeProbe.Job j) {
        ProdStore.Village v = TownProduction.record(b);
        if (v == null) {
            return;
        }
        // This census first, then the stored trees whose columns are not
        // loaded (they can't be judged now), up to the caps.
        int[] pos = j.pos.clone();
        int kept = j.kept;
        int trees = j.trees;
        // Stored trees are reconsidered only when the census itself met unloaded columns.
        if (j.unknown > 0) {
            ServerLevel level = TownService.levelOf(b.dim);
            if (level != null) {
                WORLD.at(level);
            }
            for (int i = 0; i < v.treeN && level != null; i++) {
                int x = v.treePos[i * 3];
                int z = v.treePos[i * 3 + 2];
                // A top of Integer.MIN_VALUE marks an unloaded column. Such a stored tree is
                // counted again while the total is below 12, and its position is kept while fewer
                // than 8 are held. For example, with 10 trees counted, 7 kept and 3 stored trees
                // unloaded, the count becomes 12 and only the first adds a position, giving 8.
                if (WORLD.top(x, z) == Integer.MIN_VALUE && trees < 12) {
                    trees++;
                    if (kept < 8) {
                        System.arraycopy(v.treePos, i * 3, pos, kept * 3, 3);
                        kept++;
                    }
                }
            }
        }
        boolean changed = v.trees != trees;
        v.trees = trees;
        v.treeN = kept;
        System.arraycopy(pos, 0, v.treePos, 0, kept * 3);
        // The main species, resolved to the string stored in treeLog; a change of species counts
        // as a source change just like a change of count.
        String log = TownProdWorld.species(j.mainSpecies());
        changed |= !log.equals(v.treeLog);
        v.treeLog = log;
        v.treesAt = System.currentTimeMillis();
        TownProduction.markDirty();
        if (changed) {
            TownProduction.sourcesChanged(b);
            Rt rt = RT.get(b.id);
            if (rt != null) {
                rt.forcedCount = -1; // the roster must follow the census
            }
        }
    }

    /** Re-probes the recorded mine and stores its verdict, rock and ores;
     *  the sources are announced as changed when the verdict or rock moved. */
    private static void recheckMine(Bourg b, long ms) {
        ProdStore.Village v = TownProduction.record(b);
        ServerLevel level = TownService.levelOf(b.dim);
        if (v == null || !v.mineSet || level == null) {
            return;
        }
        // Probes from the recorded mine seed, not from where any player stands.
        MineProbe.Result r = MineProbe.probe(WORLD.at(level), v.mineX, v.mineY, v.mineZ);
        if (r.unknown) {
            // A chunk not loaded — keep the last verdict, look again on
            // the next pass.
            return;
        }
        // A negative rock index means no rock was identified, so the stored rock is kept.
        String rock = r.rock >= 0 ? TownProdWorld.rockItem(r.rock) : v.rock;
        boolean changed = v.mine != r.ok || !rock.equals(v.rock);
        v.mine = r.ok;
        v.rock = rock;
        // Ores are refreshed on every conclusive probe, but only a change of verdict or rock
        // triggers sourcesChanged.
        keepOres(v, r);
        v.mineAt = ms;
        TownProduction.markDirty();
        if (changed) {
            TownProduction.sourcesChanged(b);
            Rt rt = RT.get(b.id);
            if (rt != null) {
                rt.forcedCount = -1;
            }
        }
    }

    /** Copies the probe's ores and their approach ways into the store,
     *  clamped to its capacity. */
    private static void keepOres(ProdStore.Village v, MineProbe.Result r) {
        // oreWay's length serves as the capacity; orePos takes three ints per ore, hence n * 3.
        int n = Math.min(r.oreN, v.oreWay.length);
        System.arraycopy(r.orePos, 0, v.orePos, 0, n * 3);
        System.arraycopy(r.oreWay, 0, v.oreWay, 0, n);
        v.oreN = n;
    }

    /**
     * Null when no registry is available.
     */
    private static Bourg bourg(int id) {
        BourgRegistry reg = BourgRegistry.get();
        return reg != null ? reg.get(id) : null;
    }

    // ---- census → simulation --------------------------------------------

    static void treesOf(Bourg b, ProdRules.Sources s) {
        ProdStore.Village v = TownProduction.peek(b);
        if (v == null || v.trees <= 0 || v.treeLog.isEmpty()) {
            return;
        }
        s.trees = v.trees;
        s.log = v.treeLog;
    }

    static void mineOf(Bourg b, ProdRules.Sources s) {
        ProdStore.Village v = TownProduction.peek(b);
        // A mine counts as a source only when the last verdict was positive.
        if (v == null || !v.mine) {
            return;
        }
        s.mine = true;
        // An empty stored rock falls back to cobblestone.
        s.rock = v.rock.isEmpty() ? "minecraft:cobblestone" : v.rock;
    }

    /** The roster with woodcutters and miners forced in when the village
     *  has trees or a mine; the garrison as is otherwise. */
    static int[] forcedTrades(Bourg b, int count, int[] garrison) {
        if (b == null || count <= 0 || !TownDev.active(b) || !TownProduction.enabled()) {
            return garrison;
        }
        ProdStore.Village v = TownProduction.peek(b);
        if (v == null || !v.on) {
            return garrison;
        }
        // 0 or 1 trees give no woodcutter, 2 to 7 give one, 8 or more give two; a positive mine
        // verdict gives one miner.
        int woodcutters = v.trees >= 8 ? 2 : v.trees >= 2 ? 1 : 0;
        int miners = v.mine ? 1 : 0;
        if (woodcutters + miners == 0) {
            return garrison;
        }
        Rt rt = rt(b.id);
        // The key mixes both counts with the garrison's content hash, so edited entries in the
        // same array are also seen as a change; the key and count together decide whether the memo
        // is reused.
        int key = woodcutters * 31 + miners * 7 + (garrison == null ? 0 : Arrays.hashCode(garrison));
        if (rt.forced != null && rt.forcedCount == count && rt.forcedKey == key) {
            return rt.forced;
        }
        // -1 marks a slot with no trade yet; slots past the garrison's length stay -1.
        int[] out = new int[count];
        Arrays.fill(out, -1);
        if (garrison != null) {
            System.arraycopy(garrison, 0, out, 0, Math.min(count, garrison.length));
        }
        // Residents already in the trade keep it, then free ones are taken.
        woodcutters = place(b, out, (byte) 38, woodcutters, true);
        place(b, out, (byte) 38, woodcutters, false);
        miners = place(b, out, (byte) 39, miners, true);
        place(b, out, (byte) 39, miners, false);
        // The memo array itself is returned, so every caller with the same key shares it.
        rt.forced = out;
        rt.forcedCount = count;
        rt.forcedKey = key;
        return out;
    }

    /** Assigns up to n unset slots (from the end) to the trade; returns
     *  how many are still missing. */
    private static int place(Bourg b, int[] out, byte trade, int n, boolean sticky) {
        // Walks from the last slot down and only touches slots still at -1, so trades copied from
        // the garrison are never replaced.
        for (int id = out.length - 1; id >= 0 && n > 0; id--) {
            if (out[id] >= 0) {
                continue;
            }
            int cur = id < b.roster.length ? b.roster[id] : -1;
            // The sticky pass takes slots whose current roster trade equals the target. The free
            // pass takes slots whose trade passes free() and whose index is at least 5, so slots 0
            // to 4 are never drafted from free residents. Slots past the roster's length count as
            // trade -1.
            if (sticky ? cur == trade : free(cur) && id >= 5) {
                out[id] = trade;
                n--;
            }
        }
        return n;
    }

    /**
     * A trade is free unless it is one of the listed ids or TradeRules reports it as military.
     */
    private static boolean free(int trade) {
        return trade != 8 && trade != 7 && trade != 5 && trade != 9 && trade != 34 && !TradeRules.military(trade);
    }

    /** Fills the production spots of one village from its store. */
    static void spots(Bourg b, SimTown town) {
        ProdStore.Village v = TownProduction.peek(b);
        int n = v == null ? 0 : v.treeN;
        // Outputs are only reallocated when too small.
        if (town.prodTrees.length < n * 2) {
            town.prodTrees = new int[16];
        }
        // Only x and z are copied; treePos keeps three ints per tree, and the y is dropped.
        for (int i = 0; i < n; i++) {
            town.prodTrees[i * 2] = v.treePos[i * 3];
            town.prodTrees[i * 2 + 1] = v.treePos[i * 3 + 2];
        }
        town.prodTreeCount = n;
        boolean mine = v != null && v.mine;
        if (mine && town.prodMine.length < 2) {
            town.prodMine = new int[2];
        }
        if (mine) {
            town.prodMine[0] = v.mineX;
            town.prodMine[1] = v.mineZ;
        }
        town.prodMineCount = mine ? 1 : 0;
        // The ores of the mine and their approach ways.
        int ores = mine ? v.oreN : 0;
        if (town.prodOres.length < ores * 3) {
            town.prodOres = new int[24];
        }
        if (town.prodOreWays.length < ores) {
            town.prodOreWays = new byte[8];
        }
        if (ores > 0) {
            System.arraycopy(v.orePos, 0, town.prodOres, 0, ores * 3);
            System.arraycopy(v.oreWay, 0, town.prodOreWays, 0, ores);
        }
        town.prodOreCount = ores;
        // Pens present in the village.
        town.penSheep = b.devPens.sheepTotal() > 0;
        town.penChickens = b.devPens.chickens > 0;
    }

    // ---- B : the helpless verdicts ---------------------------------------

    /** The production trade a worker can't do here for lack of a source,
     *  or -1. */
    static int missingTrade(Bourg b) {
        // A village with no record reports trade 38, the woodcutter trade as waitLine and workSpot
        // treat it.
        if (!TownProduction.enabled()) {
            return -1;
        }
        ProdStore.Village v = TownProduction.peek(b);
        if (v != null && !v.on) {
            return -1; // production switched off for this village
        }
        // Trees are judged first: fewer than 2 trees reports 38 even when a mine exists. With
        // enough trees, 39 is reported only when there is no mine. For example, 5 trees and no
        // mine give 39, and 1 tree with a mine gives 38.
        if (v != null && v.trees >= 2) {
            return v.mine ? -1 : 39;
        }
        return 38;
    }

    static String waitLine(int trade) {
        // Only trade 39 gets the miner line; every other value gets the woodcutter line.
        return trade == 39
                ? "Je suis mineur, mais il n'y a pas de mine ici."
                : "Je suis bucheron, mais il n'y a pas d'arbres ici.";
    }

    // ---- G : the actual workstation --------------------------------------

    private static final int[] TREES_TMP = new int[16];
    private static final int[] MINE_TMP = new int[2];
    /**
     * Static scratch buffers reused by every workSpot call; results are copied into a new array
     * before returning, so callers never hold them.
     */
    private static final Choice CHOICE = new Choice();

    /** Where a production worker works : a recorded tree for the
     *  woodcutter; for a miner an exposed ore he can stand near, else the
     *  mine entrance. Null when there is no such place. */
    static int[] workSpot(Bourg b, int trade, int roll, long h, TownGrid grid) {
        ProdStore.Village v = TownProduction.peek(b);
        if (v == null || !TradeRules.production(trade)) {
            return null;
        }
        boolean wood = trade == 38;
        int n = 0;
        if (wood) {
            // Copies one x, z pair per stored tree; stored y values are not used here.
            for (; n < v.treeN; n++) {
                TREES_TMP[n * 2] = v.treePos[n * 3];
                TREES_TMP[n * 2 + 1] = v.treePos[n * 3 + 2];
            }
        } else if (v.mine) {
            MINE_TMP[0] = v.mineX;
            MINE_TMP[1] = v.mineZ;
            n = 1;
        }
        // A known ore first, when one is reachable.
        if (!wood && v.mine && v.oreN > 0
                && TradeRules.minePick(v.orePos, v.oreWay, v.oreN,
                        b.x, b.z, b.radius, roll, h, CHOICE)
                && standsNear(grid, CHOICE)) {
            // The returned layout is x, z, activity, face x, face z, duration, the same as the
            // fallback below.
            return new int[]{CHOICE.x, CHOICE.z, CHOICE.activity,
                    CHOICE.faceX, CHOICE.faceZ, CHOICE.duration};
        }
        // The fallback picks among the trees or the mine entrance. n is 0 for a miner whose
        // village has no mine, and the outcome is then left to prodPick.
        if (!TradeRules.prodPick(trade, wood ? TREES_TMP : MINE_TMP, n,
                b.x, b.z, b.radius, roll, h, CHOICE)) {
            return null;
        }
        return new int[]{CHOICE.x, CHOICE.z, CHOICE.activity,
                CHOICE.faceX, CHOICE.faceZ, CHOICE.duration};
    }

    /** True when the chosen cell is walkable and its standing level is
     *  within 2 blocks of the feet height the aim asks for. */
    private static boolean standsNear(TownGrid grid, Choice c) {
        if (c.aimY == Integer.MIN_VALUE) {
            return true; // no aim height to check
        }
        if (grid == null) {
            return false;
        }
        int cell = grid.cellAt(c.x, c.z);
        if (!grid.walkable(cell)) {
            return false;
        }
        // aimH 0 puts the feet one above aimY, aimH 2 puts them two below, and any other value
        // puts them at aimY. For example, aimY 40 with aimH 2 gives feet 38, and a cell whose
        // standing level is 36 to 40 passes.
        int feet = c.aimY + (c.aimH == 0 ? 1 : c.aimH == 2 ? -2 : 0);
        return Math.abs(grid.standY(cell) - feet) <= 2.0;
    }

    // ---- player overlays --------------------------------------------------

    private static void sendPiles(MinecraftServer server, Bourg b, Rt rt, long ms, boolean force) {
        // The stamp is taken first, so a forced push from pilesChanged is used up even when no
        // player is near.
        rt.pilesAt = ms;
        byte[] levels = TownProduction.pileLevels(b);
        boolean changed = rt.piles == null || !Arrays.equals(rt.piles, levels);
        rt.piles = levels;
        // Built once, only when a player is in range.
        BourgPilesPacket pkt = null;
        // Computed in double before squaring. For example, radius 48 gives a reach of 112 blocks
        // and r2 = 12544.
        double r2 = (double) (b.radius + PILE_RANGE) * (b.radius + PILE_RANGE);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Fake players, other dimensions and players past radius + 64 get nothing; the packet
            // is built lazily and shared by all recipients.
            if (p instanceof FakePlayer || !TownService.sameDim(p, b) || b.dist2(p.getX(), p.getZ()) > r2) {
                continue;
            }
            if (pkt == null) {
                pkt = new BourgPilesPacket(b.id, b.x, b.y, b.z, levels);
            }
            PacketDistributor.sendToPlayer(p, pkt);
        }
        if (changed || force) {
            rt.pilesAt = ms;
        }
    }

    /** Makes the next second push the piles right away. */
    static void pilesChanged(Bourg b) {
        Rt rt = b != null ? RT.get(b.id) : null;
        if (rt != null) {
            // Long.MIN_VALUE / 2 makes ms - pilesAt exceed 30 s on the next second without
            // overflowing the subtraction, which Long.MIN_VALUE itself would. It only affects
            // villages that already have an Rt entry.
            rt.pilesAt = Long.MIN_VALUE / 2;
        }
    }

    // ---- commands -----------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        // Registered at LOWEST priority. Both commands need a player source; from the console they
        // return 0.
        e.getDispatcher().register(Commands.literal("village")
                .then(Commands.literal("mine").then(Commands.literal("verifier").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayer();
                    return p == null ? 0 : verifyMine(p);
                })))
                .then(Commands.literal("arbres").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayer();
                    return p == null ? 0 : verifyTrees(p);
                })));
    }

    /** The bourg in the player's dim whose zone they stand in and whose
     *  collect rights they hold. */
    private static Bourg ownedHere(ServerPlayer p) {
        // Returns the first matching bourg in registry order. The zone reaches radius + 8 blocks,
        // and the player must pass canCollect. Only a real player who matches nothing is told why;
        // fake players get null silently.
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null || p instanceof FakePlayer) {
            return null;
        }
        for (Bourg b : reg.all()) {
            if (!TownService.sameDim(p, b)) {
                continue;
            }
            double r = b.radius + 8;
            if (b.dist2(p.getX(), p.getZ()) > r * r || !TownService.canCollect(p, b)) {
                continue;
            }
            return b;
        }
        TownBuildings.tell(p, "Place-toi dans la zone de ton village (fondateur ou equipe).", ChatFormatting.RED);
        return null;
    }

    private static boolean throttled(ServerPlayer p) {
        long now = System.currentTimeMillis();
        Long last = LAST_VERIFY.get(p.getUUID());
        // Accepts one command per player every 3 s; the now >= last test lets a clock that went
        // backwards through. A refused call does not refresh the stamp.
        if (last != null && now >= last && now - last < VERIFY_MS) {
            return true;
        }
        // Clearing past 512 entries resets every player's cooldown at once.
        if (LAST_VERIFY.size() > 512) {
            LAST_VERIFY.clear();
        }
        LAST_VERIFY.put(p.getUUID(), now);
        return false;
    }

    private static int verifyMine(ServerPlayer p) {
        // The throttle stamp is taken before the ownership check, so a refused attempt still
        // starts the cooldown.
        if (throttled(p)) {
            return 0;
        }
        Bourg b = ownedHere(p);
        if (b == null) {
            return 0;
        }
        ServerLevel level = p.serverLevel();
        // With no standing spot in front of the player, no probe runs and a fixed hint is shown in
        // yellow.
        BlockPos seed = opening(p, level);
        MineProbe.Result r = seed == null ? null
                : MineProbe.probe(WORLD.at(level), seed.getX(), seed.getY(), seed.getZ());
        if (r == null) {
            TownBuildings.tell(p, MineProbe.text((byte) 47, 0, 2), ChatFormatting.YELLOW);
            return 0;
        }
        List<BourgProbePacket.Point> pts = new ArrayList<>();
        // Each failing point is reported in chat and becomes a marker in the overlay packet.
        for (MineProbe.Point pt : r.points) {
            TownBuildings.tell(p, "✘ " + MineProbe.text(pt.kind(), pt.have(), pt.need()), ChatFormatting.YELLOW);
            pts.add(marker(pt));
        }
        if (r.unknown) {
            TownBuildings.tell(p, "Une partie de la galerie n'est pas chargee : approche-toi.", ChatFormatting.YELLOW);
        }
        ProdStore.Village v = TownProduction.record(b);
        // Only a positive verdict records the mine; its seed becomes the position that the
        // periodic recheckMine probes from then on.
        if (r.ok && v != null) {
            v.mineSet = true;
            v.mine = true;
            v.mineX = seed.getX();
            v.mineY = seed.getY();
            v.mineZ = seed.getZ();
            v.rock = TownProdWorld.rockItem(r.rock);
            keepOres(v, r);
            v.mineAt = System.currentTimeMillis();
            TownProduction.markDirty();
            // The roster must follow the new mine.
            TownProduction.sourcesChanged(b);
            Rt rt = RT.get(b.id);
            if (rt != null) {
                rt.forcedCount = -1;
            }
            TownBuildings.tell(p, "✔ Mine reconnue : " + r.roofed + " cases sous la roche, "
                    + r.lights + " lumieres, " + r.props + " etais. Un mineur viendra y travailler.",
                    ChatFormatting.GREEN);
            TownBuildings.tell(p, r.oreN > 0
                    ? "⛏ " + r.oreN + (r.oreN > 1 ? " minerais a nu" : " minerai a nu")
                            + " pres de l'entree : il ira les miner (rien n'est casse)."
                    : "Aucun minerai a nu dans la galerie : il piochera la roche a l'entree.",
                    ChatFormatting.GRAY);
            RanksPopups.toast(p, RanksPopups.glyphIcon("⛏", GREEN),
                    Component.literal("Mine reconnue"),
                    Component.literal(b.name + " aura son mineur").withStyle(ChatFormatting.GRAY),
                    GREEN);
        }
        // The overlay is sent for both verdicts; cells are capped to a short and lights to 127 to
        // fit their fields.
        PacketDistributor.sendToPlayer(p, new BourgProbePacket(
                b.id, seed, (byte) (r.ok ? 0 : 1),
                r.ok ? (byte) 2 : (byte) 0,
                (short) Math.min(Short.MAX_VALUE, r.cells), (byte) 0,
                (byte) Math.min(127, r.lights), (byte) 0, pts));
        // Returns 1 as the command result on success.
        return r.ok ? 1 : 0;
    }

    private static BourgProbePacket.Point marker(MineProbe.Point pt) {
        // Maps probe point kinds to marker kinds, plus an item for two of them; any unlisted kind
        // becomes 11.
        byte kind;
        byte item = 0;
        switch (pt.kind()) {
            case 42 -> kind = 10;
            case 43 -> {
                kind = 6;
                item = 2;
            }
            case 44 -> {
                kind = 6;
                item = 54;
            }
            case 45 -> kind = 1;
            case 46 -> kind = 3;
            default -> kind = 11;
        }
        return new BourgProbePacket.Point(kind, item,
                new BlockPos(pt.x(), pt.y(), pt.z()), (short) pt.have(), (short) pt.need());
    }

    /** The open shaft the player points at : the block hit by the ray,
     *  or the end of the ray when nothing is hit. */
    private static BlockPos opening(ServerPlayer p, ServerLevel level) {
        Vec3 eye = p.getEyePosition();
        // The ray reaches 6 blocks along the view, ignores fluids and stops on collision shapes.
        Vec3 end = eye.add(p.getViewVector(1.0F).scale(6.0));
        BlockHitResult hit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // On a hit, the cell in front of the face that was hit is used; otherwise the block
        // containing the ray's end.
        BlockPos at = hit.getType() == HitResult.Type.BLOCK
                ? hit.getBlockPos().relative(hit.getDirection())
                : BlockPos.containing(end);
        // Up to two blocks down, the first spot with room to stand counts.
        WORLD.at(level);
        // Tests the aimed cell, then one and two below. A spot needs walkable blocks at feet and
        // head and a non-walkable block beneath; otherwise the result is null.
        for (int dy = 0; dy >= -2; dy--) {
            BlockPos c = at.offset(0, dy, 0);
            if (ProdWorld.walk(WORLD.code(c.getX(), c.getY(), c.getZ()))
                    && ProdWorld.walk(WORLD.code(c.getX(), c.getY() + 1, c.getZ()))
                    && !ProdWorld.walk(WORLD.code(c.getX(), c.getY() - 1, c.getZ()))) {
                return c;
            }
        }
        return null;
    }

    // ---- /village arbres ----------------------------------------------------

    private static int verifyTrees(ServerPlayer p) {
        if (throttled(p)) {
            return 0;
        }
        Bourg b = ownedHere(p);
        if (b == null) {
            return 0;
        }
        // Only one recount may run at a time across the whole server; a second player is turned
        // away rather than queued.
        if (verifyBourg >= 0) {
            TownBuildings.tell(p, "Un recensement des arbres est deja en cours : reessaie dans quelques secondes.",
                    ChatFormatting.YELLOW);
            return 0;
        }
        // The recount advances in verifySlice over the following ticks; the player's id is kept to
        // deliver the report at the end.
        verifyBourg = b.id;
        verifyPlayer = p.getUUID();
        VJOB.start(b.x, b.z, b.radius);
        TownBuildings.tell(p, "Recensement des arbres de la zone...", ChatFormatting.GRAY);
        return 1;
    }

    private static boolean verifySlice() {
        // Returns false when nothing is running, or when the bourg or level vanished, so the
        // queued census can use this tick. Otherwise it returns true, including on the finishing
        // tick.
        if (verifyBourg < 0) {
            return false;
        }
        Bourg b = bourg(verifyBourg);
        ServerLevel level = b != null ? TownService.levelOf(b.dim) : null;
        if (b == null || level == null) {
            verifyBourg = -1;
            return false;
        }
        WORLD.at(level);
        long t0 = System.nanoTime();
        while (!TreeProbe.step(WORLD, VJOB, COLUMNS_STEP)) {
            if (System.nanoTime() - t0 > BUDGET_NS) {
                return true;
            }
        }
        verifyBourg = -1;
        storeTrees(b, VJOB); // refresh the stored census too
        MinecraftServer server = TownService.server();
        // The player is looked up again by id; the report is dropped if they left.
        ServerPlayer p = server != null ? server.getPlayerList().getPlayer(verifyPlayer) : null;
        if (p != null) {
            reportTrees(p, b, VJOB);
        }
        return true;
    }

    private static void reportTrees(ServerPlayer p, Bourg b, TreeProbe.Job j) {
        List<BourgProbePacket.Point> pts = new ArrayList<>();
        // Up to 12 markers in all: counted trees first, then refused trunks with whatever room is
        // left. Each marker sits one block above the stored y.
        for (int i = 0; i < j.kept && pts.size() < 12; i++) {
            pts.add(new BourgProbePacket.Point((byte) 7, (byte) 0,
                    new BlockPos(j.pos[i * 3], j.pos[i * 3 + 1] + 1, j.pos[i * 3 + 2]), (short) 0, (short) 0));
        }
        for (int i = 0; i < j.fakeKept && pts.size() < 12; i++) {
            pts.add(new BourgProbePacket.Point((byte) 1, (byte) 0,
                    new BlockPos(j.fake[i * 3], j.fake[i * 3 + 1] + 1, j.fake[i * 3 + 2]), (short) 0, (short) 0));
        }
        // The next threshold is 2, 4 or 8. For example, 5 trees give need 8 and the line "5 arbres
        // : 3 de plus pour un 2e bucheron."
        int need = j.trees < 2 ? 2
                : j.trees < 4 ? 4 : 8;
        // What the count means for the woodcutters.
        String next = j.trees < 2
                ? TreeProbe.text((byte) 40, j.trees, 2)
                : j.trees < 4
                        ? j.trees + " arbres : un bucheron a mi-temps. "
                                + (4 - j.trees) + " de plus pour une journee pleine."
                        : j.trees < 8
                                ? j.trees + " arbres : " + (8 - j.trees)
                                        + " de plus pour un 2e bucheron."
                                : j.trees + " arbres : deux bucherons a plein temps.";
        TownBuildings.tell(p, (j.trees >= 2 ? "✔ " : "✘ ") + next + " (bleu = compte)",
                j.trees >= 2 ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
        if (j.fakes > 0) {
            TownBuildings.tell(p, "✘ " + j.fakes + " tronc(s) refuse(s) (rouge) : "
                    + TreeProbe.text((byte) 41, 0, 0), ChatFormatting.YELLOW);
        }
        if (j.unknown > 0) {
            TownBuildings.tell(p, "Une partie de la zone n'est pas chargee : approche-toi des arbres.",
                    ChatFormatting.GRAY);
        }
        // The overlay packet is anchored at the player's position and carries the count and the
        // next threshold.
        PacketDistributor.sendToPlayer(p, new BourgProbePacket(
                b.id, p.blockPosition(), (byte) 1, (byte) 0,
                (short) j.trees, (byte) 0, (byte) 0, (byte) need, pts));
    }
}
