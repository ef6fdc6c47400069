package com.solvinix.client.town.anim;

import com.solvinix.Ranks;
import com.solvinix.client.town.TownMineAim;
import com.solvinix.client.town.TownSimBridge;
import com.solvinix.client.town.sim.SimIntent;
import com.solvinix.client.town.sim.TownClientSim;
import com.solvinix.network.town.TownFigure;
import com.solvinix.network.town.anim.AnimPostEntry;
import com.solvinix.town.sim.AnimRules;
import com.solvinix.town.sim.AnimSheet;
import com.solvinix.town.sim.Choice;
import com.solvinix.town.sim.OreRules;
import com.solvinix.town.sim.SimHash;
import com.solvinix.town.sim.SimTown;
import com.solvinix.town.sim.TownRules;
import com.solvinix.town.sim.TradeRules;
import com.solvinix.town.sim.WalkGrid;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The client end of the animated posts. Posts are grouped into clusters; the host wakes at most four clusters
 * nearest to the player, registers each as one descriptor with the client movement simulation, and from then on
 * feeds it intents once a second — only for figures whose planned slot changed. Clusters out of range or in another
 * dimension are put to sleep and dropped from the simulation.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class AnimHostClient {

    private AnimHostClient() {}

    /** Hosted clusters at once — the nearest to the player. */
    static final int MAX_HOSTS = 4;
    /** Wake when the viewer is within the claim's radius + this many blocks. */
    static final int WAKE = 32;
    /**
     * Sleep when the viewer is beyond the claim's radius + this many blocks — a wider band than WAKE, so a player
     * pacing near the edge does not flip-flop a host.
     */
    static final int SLEEP = 48;
    /** How many ticks ahead each agenda tick plans. */
    static final int LOOKAHEAD = 40;
    /** Ticks before a failed wake is tried again. */
    static final int RETRY = 200;
    /** Flat-id stride between posts, so one post's POI ids never collide with the next. */
    static final int POI_STRIDE = 256;

    /**
     * Distinct salts mixed into SimHash, so each use of the same key and index draws an
     * independent value.
     */
    private static final long T_SALT = 23063L, T_HOST = 2577L, T_GROUP = 1729L,
            T_CIRCLE = 1730L, T_SEAT = 1731L, T_RESEND = 1732L;

    private static final List<Host> HOSTS = new ArrayList<>();
    /**
     * MIN_VALUE forces a rebuild on the first tick, as long as version() differs from it. Logout
     * resets it for the same reason.
     */
    private static int seen = Integer.MIN_VALUE;
    private static long ticks;
    /**
     * These scratch objects are shared by every host. This relies on all callers running on the
     * single client tick thread.
     */
    private static final AnimRules.Plan PLAN = new AnimRules.Plan();
    private static final Choice CHOICE = new Choice();
    private static final List<SimIntent> OUT = new ArrayList<>();

    /** A scratch one-spot view for TradeRules.streetPick — reused, never retained. */
    private static final int[] SPOT = new int[2];
    /** Scratch for TradeRules.minePick — one spot per call. */
    private static final int[] ORE = new int[3];
    private static final byte[] ORE_WAY = new byte[1];
    /** The hosts the last wakeAndSleep() picked, nearest first — valid for the immediate describe(). */
    private static final Host[] PICK = new Host[MAX_HOSTS];

    /**
     * This is never reset, so only the first failure in the client run is logged.
     */
    private static boolean warned;

    /** Per-figure outcome of the last intent sent: nothing yet, out at a spot, walking home, inside. */
    private static final byte K_NONE = 0, K_OUT = 1, K_HOME = 2, K_INSIDE = 3;

    /** One hosted cluster — pure derived state, safe to throw away and rebuild. */
    static final class Host {
        final AnimRules.Cluster c;
        final int id;
        /** Signature over all cluster-relevant post fields — a change means rebuild + redescribe. */
        final long sig;
        final long salt;
        /** The sim origin: the cluster centre at the lowest post's height. */
        final int ox, oy, oz;
        /** The cluster radius, clamped to 1..127. */
        final int r;
        final LongOpenHashSet claims;
        /** Per-post views the planner chooses spots in. */
        final SimTown[] zone;
        /** Per-post private views over that post's own roster, refilled with one work POI at a time. */
        final SimTown[] single;
        /** flat figure idx → post index; flat idx → local roster idx. */
        final int[] figPost, figLocal;
        final int figs;
        /** Last slot start sent per figure (Long.MIN_VALUE = none) — a plan that did not change costs no bytes. */
        final long[] sentStart;
        /** Last K_* outcome per figure + its spot. */
        final byte[] lastKind;
        final int[] lastX, lastZ;
        boolean awake;
        long retryAt;

        Host(AnimRules.Cluster c, long sig) {
            this.c = c;
            this.id = c.id;
            this.sig = sig;
            this.salt = SimHash.mix(c.id, T_HOST);

            int y = Integer.MAX_VALUE;
            for (AnimSheet p : c.posts) y = Math.min(y, p.y);
            this.ox = c.cx;
            // A cluster without posts falls back to height 64.
            this.oy = y == Integer.MAX_VALUE ? 64 : y;
            this.oz = c.cz;
            this.r = Math.max(1, Math.min(127, c.radius));

            this.claims = new LongOpenHashSet();
            // AnimRules.chunks packs x high and z low. Entries are repacked into ChunkPos's own
            // long form.
            for (long k : AnimRules.chunks(c)) this.claims.add(ChunkPos.asLong((int) (k >> 32), (int) k));

            int n = c.posts.size();
            this.zone = new SimTown[n];
            this.single = new SimTown[n];
            int total = 0;
            for (AnimSheet p : c.posts) total += p.figures();
            // A cluster animates at most 100 figures. Figures past that get no flat index and are
            // never sent.
            this.figs = Math.min(total, 100);
            this.figPost = new int[figs];
            this.figLocal = new int[figs];
            for (int k = 0; k < n; k++) {
                AnimSheet p = c.posts.get(k);
                long s = SimHash.mix(p.key, p.variant, T_SALT);
                this.zone[k] = AnimRules.view(p, s);
                if (p.nTrees == 0) { // no trees: the post itself stands in as the tree patch
                    zone[k].prodTrees = new int[] {p.x, p.z};
                    zone[k].prodTreeCount = 1;
                }
                zone[k].prodMine = new int[] {p.x, p.z}; // the post itself is the mine patch
                zone[k].prodMineCount = 1;
                this.single[k] = new SimTown(s, p.x, p.y, p.z, p.radius);
                for (int i = 0; i < p.figures(); i++) {
                    single[k].roster.put(i, AnimRules.trade(p, i), AnimRules.seed(p, i));
                }
                for (int i = 0; i < p.figures(); i++) {
                    int f = c.firstFigure[k] + i;
                    // firstFigure gives post k's offset in the flat numbering. Indices outside
                    // 0..figs-1 are skipped.
                    if (f >= 0 && f < figs) {
                        figPost[f] = k;
                        figLocal[f] = i;
                    }
                }
            }
            this.sentStart = new long[figs];
            // MIN_VALUE means nothing has been sent yet, so the first agenda tick always sends.
            Arrays.fill(sentStart, Long.MIN_VALUE);
            this.lastKind = new byte[figs];
            this.lastX = new int[figs];
            this.lastZ = new int[figs];
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        try {
            tick();
        } catch (RuntimeException e) {
            if (!warned) {
                warned = true;
                Ranks.LOGGER.warn("[anim] animation host failed (logged once)", e);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Hosts are dropped without sleep(). The reset seen makes the next session rebuild from
        // scratch.
        HOSTS.clear();
        seen = Integer.MIN_VALUE;
    }

    public static int awakeCount() {
        int n = 0;
        for (Host h : HOSTS) if (h.awake) n++;
        return n;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Ticks do not advance while paused, so retry delays count only unpaused ticks.
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        ticks++;

        // The sim speaks level game time: push the clock once a second, and every tick until it is synced.
        if (AnimPostsClient.size() > 0 && (ticks % 20 == 0 || !TownSimBridge.synced())) {
            TownSimBridge.levelClock(mc.level.getGameTime());
        }

        int v = AnimPostsClient.version();
        // Post changes are picked up on any tick, not just on the once-a-second agenda tick.
        if (v != seen) {
            seen = v;
            rebuild(mc);
        }

        if (ticks % 20 != 0 || HOSTS.isEmpty()) return;
        ResourceLocation dim = AnimPostsClient.dimension();
        // In another dimension every host sleeps but is kept, so it can wake again on return.
        if (dim == null || !dim.equals(mc.level.dimension().location())) {
            for (Host h : HOSTS) if (h.awake) sleep(h);
            return;
        }

        wakeAndSleep(mc, mc.player);

        // One game-clock snapshot per agenda tick, shared by every woken host.
        long now = mc.level.getGameTime();
        long day = mc.level.getDayTime();
        for (Host h : HOSTS) if (h.awake) agenda(h, now, day);
    }

    /** Recompute the host set for new posts: carry unchanged hosts over, retire the rest. */
    private static void rebuild(Minecraft mc) {
        List<AnimPostEntry> posts = AnimPostsClient.posts();
        List<AnimSheet> sheets = new ArrayList<>(posts.size());
        for (AnimPostEntry e : posts) sheets.add(sheetOf(e));
        List<AnimRules.Cluster> groups = AnimRules.clusters(sheets);

        List<Host> next = new ArrayList<>(groups.size());
        List<Host> redo = new ArrayList<>();
        for (AnimRules.Cluster c : groups) {
            long sig = signature(c);
            // take() removes the match from HOSTS. After this loop, HOSTS holds only clusters that
            // no longer exist in the new grouping.
            Host prev = take(c.id);
            if (prev != null && prev.sig == sig) {
                next.add(prev); // unchanged — the sim already holds this descriptor
                continue;
            }
            Host h = new Host(c, sig);
            if (prev != null && prev.awake) {
                // The new Host inherits the old one's awake state and is redescribed without the
                // first-wake treatment.
                h.awake = true; // a changed cluster that was awake is redescribed at once
                redo.add(h);
            }
            next.add(h);
        }
        for (Host old : HOSTS) if (old.awake) sleep(old); // dropped or changed clusters
        HOSTS.clear();
        HOSTS.addAll(next);

        // No level: the changed hosts cannot be described, so they stay asleep.
        if (mc.level == null) {
            // These hosts keep retryAt 0, so the next wakeAndSleep() may pick them at once.
            for (Host h : redo) h.awake = false;
            return;
        }
        for (Host h : redo) describe(h, mc, false);
    }

    private static Host take(int id) {
        for (int i = 0; i < HOSTS.size(); i++) if (HOSTS.get(i).id == id) return HOSTS.remove(i);
        return null;
    }

    /** Pick the (at most four) nearest in-range, retry-eligible hosts, sleep the rest, wake the picks. */
    private static void wakeAndSleep(Minecraft mc, Player self) {
        double px = self.getX();
        double pz = self.getZ();
        int n = 0;
        Arrays.fill(PICK, null);
        for (Host h : HOSTS) {
            // The simulation dropped this host on its own. It is marked asleep and held off for
            // 100 ticks.
            if (h.awake && !TownClientSim.isClientSim(h.id)) { // no longer held by the client sim
                h.awake = false;
                h.retryAt = ticks + 100;
            }
            // Awake hosts use the wider SLEEP band. For example, with radius 20 a host wakes
            // within 52 blocks and stays awake out to 68.
            double reach = h.c.radius + (h.awake ? SLEEP : WAKE);
            double dx = px - h.c.cx;
            double dz = pz - h.c.cz;
            double d2 = dx * dx + dz * dz;
            if (d2 > reach * reach || (!h.awake && ticks < h.retryAt)) continue;
            // Insert into the (at most) four-entry nearest list; strict '>' keeps an already-picked, equally
            // close host ahead of a newcomer. PICK stays sorted nearest first.
            int at = n < MAX_HOSTS ? n : MAX_HOSTS;
            while (at > 0 && dist2(PICK[at - 1], px, pz) > d2) at--;
            // When the list is full and the newcomer is nearer, the shift below pushes the
            // farthest pick out. If that pick was awake, the loop after this one puts it to sleep.
            if (at >= MAX_HOSTS) continue;
            for (int k = Math.min(n, MAX_HOSTS - 1); k > at; k--) PICK[k] = PICK[k - 1];
            PICK[at] = h;
            n = Math.min(MAX_HOSTS, n + 1);
        }
        // Sleeping runs before waking, so the simulation drops old descriptors before new ones are
        // sent.
        for (Host h : HOSTS) if (h.awake && !picked(h, n)) sleep(h);
        for (int i = 0; i < n; i++) if (!PICK[i].awake) describe(PICK[i], mc, true);
    }

    private static boolean picked(Host h, int n) {
        for (int i = 0; i < n; i++) if (PICK[i] == h) return true;
        return false;
    }

    private static double dist2(Host h, double px, double pz) {
        double dx = px - h.c.cx;
        double dz = pz - h.c.cz;
        return dx * dx + dz * dz;
    }

    private static void sleep(Host h) {
        h.awake = false;
        TownClientSim.drop(h.id);
        TownSimBridge.forget(h.id);
        // Clearing sent state means a later wake resends every figure, and intentOf treats each
        // one as new.
        Arrays.fill(h.sentStart, Long.MIN_VALUE);
        Arrays.fill(h.lastKind, K_NONE);
    }

    /**
     * Send the full descriptor: POIs in every post's shared flat numbering, one roster line per figure, one
     * opening intent per figure, the claimed chunks, reference points and heights.
     */
    private static void describe(Host h, Minecraft mc, boolean firstWake) {
        if (mc.level == null) return;
        AnimRules.Cluster c = h.c;
        List<int[]> pois = new ArrayList<>();
        for (int k = 0; k < c.posts.size(); k++) {
            AnimSheet p = c.posts.get(k);
            // Work POIs get ids base+1..base+nWork, the post block gets base+200 and the hearth
            // gets base+201. For example, post 2's hearth is 713. Ids stay distinct only while
            // nWork is at most 199.
            int base = k * POI_STRIDE;
            for (int i = 0; i < p.nWork; i++) {
                pois.add(new int[] {base + 1 + i, p.workKind[i] & 0xFF,
                        p.workX[i], p.workY[i], p.workZ[i], p.workYaw[i] & 0xFF});
            }
            int kind = blockKind(p);
            if (kind > 0) pois.add(new int[] {base + 200, kind, p.x, p.y, p.z, 0});
            pois.add(new int[] {base + 201, 1, p.x, p.y, p.z, 0}); // the post's hearth
        }
        int[][] roster = new int[h.figs][];
        for (int f = 0; f < h.figs; f++) {
            AnimSheet p = c.posts.get(h.figPost[f]);
            int i = h.figLocal[f];
            roster[f] = new int[] {f, AnimRules.trade(p, i) & 0xFF, AnimRules.seed(p, i)};
        }
        long now = mc.level.getGameTime();
        long day = mc.level.getDayTime();
        List<SimIntent> intents = new ArrayList<>(h.figs);
        for (int f = 0; f < h.figs; f++) {
            AnimSheet p = c.posts.get(h.figPost[f]);
            int i = h.figLocal[f];
            AnimRules.slot(p, i, now, day, PLAN);
            // On a first wake every figure counts as already departed; a redescribe staggers departures
            // over the next second.
            long depart = firstWake ? now - LOOKAHEAD
                    : now + SimHash.mod(SimHash.mix(p.key, i, T_RESEND), 20);
            intents.add(intentOf(h, f, PLAN, depart, firstWake));
            // This records the start planned at now, while agenda() plans at now + LOOKAHEAD. A
            // figure whose slot differs there is sent again on the next agenda tick.
            h.sentStart[f] = PLAN.start;
        }

        String dim = mc.level.dimension().location().toString();
        boolean ok = TownClientSim.animDescriptor(h.id, dim, new BlockPos(h.ox, h.oy, h.oz), h.r, h.salt,
                pois.toArray(new int[0][]), roster, intents, h.claims, now,
                references(c, mc.level), AnimRules.heights(c.posts));
        h.awake = ok;
        // retryAt counts host ticks, so a refused wake is tried again after RETRY ticks.
        if (!ok) { // not accepted — retry later, and resend every figure then
            h.retryAt = ticks + RETRY;
            Arrays.fill(h.sentStart, Long.MIN_VALUE);
        }
    }

    /** Reference points for the cluster's posts, each told whether it is covered overhead. */
    private static int[][] references(AnimRules.Cluster c, Level level) {
        return AnimRules.references(c.posts, p -> covered(level, p));
    }

    private static final BlockPos.MutableBlockPos COVER = new BlockPos.MutableBlockPos();

    /** Is the post's own column covered by a solid, non-leaf block a few blocks overhead? */
    private static boolean covered(Level level, AnimSheet p) {
        // A post in an unloaded chunk counts as uncovered. The scan runs from two blocks above the
        // post up to the topmost motion-blocking block, at most 64 above.
        if (level == null || !level.hasChunkAt(COVER.set(p.x, p.y, p.z))) return false;
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, p.x, p.z) - 1;
        for (int y = p.y + 2; y <= Math.min(top, p.y + 64); y++) {
            BlockState st = level.getBlockState(COVER.set(p.x, y, p.z));
            if (st.blocksMotion() && !st.is(BlockTags.LEAVES)) return true;
        }
        return false;
    }

    /** The POI kind of the post block itself: the trade's work kind for type 0, 9 for type 1, else none. */
    private static int blockKind(AnimSheet p) {
        return p.type == 0 ? TradeRules.workKind(p.trade)
                : p.type == 1 ? 9 : -1;
    }

    /** Plan one host's figures ahead and send only what changed. */
    private static void agenda(Host h, long now, long day) {
        OUT.clear();
        for (int f = 0; f < h.figs; f++) {
            AnimSheet p = h.c.posts.get(h.figPost[f]);
            // Planning LOOKAHEAD ticks ahead lets intents reach the simulation before the slot
            // begins.
            AnimRules.slot(p, h.figLocal[f], now + LOOKAHEAD, day + LOOKAHEAD, PLAN);
            if (PLAN.start == h.sentStart[f]) continue; // unchanged — nothing to send
            h.sentStart[f] = PLAN.start;
            // The departure is never earlier than the current tick.
            OUT.add(intentOf(h, f, PLAN, Math.max(PLAN.depart, now), false));
        }
        if (!OUT.isEmpty()) TownClientSim.animIntents(h.id, OUT);
        OUT.clear();
    }

    /** Turn one planned slot into a wire intent, remembering the figure's outcome and spot. */
    private static SimIntent intentOf(Host h, int f, AnimRules.Plan pl, long depart, boolean firstWake) {
        int k = h.figPost[f];
        int i = h.figLocal[f];
        AnimSheet p = h.c.posts.get(k);
        int speed = TownRules.speedOf(AnimRules.trade(p, i));
        byte was = h.lastKind[f];
        boolean wasIn = was == K_HOME || was == K_INSIDE;
        // Plan kind 0 means indoors. Goal 0 keeps the figure inside, and goal 4 walks it to the
        // hearth, id base+201.
        if (pl.kind == 0) {
            // Indoors: on a first wake, with no earlier outcome or already home, simply stay in; a figure
            // that was out walks back to the post's hearth first.
            if (firstWake || was == K_NONE || wasIn) {
                h.lastKind[f] = K_INSIDE;
                return new SimIntent(f, 0, -1, -1, 0, 0,
                        depart, depart, 0, 0, 0, speed);
            }
            // This branch is reached only when the last outcome was K_OUT, so lastX and lastZ hold
            // that spot.
            int travel = allowance(h.lastX[f], h.lastZ[f], p.x, p.z, speed);
            h.lastKind[f] = K_HOME;
            h.lastX[f] = p.x;
            h.lastZ[f] = p.z;
            return new SimIntent(f, 4, k * POI_STRIDE + 201, -1,
                    p.x - h.ox, p.z - h.oz, depart, depart + travel + 10,
                    15, 0, 0, speed);
        }

        // Out: the spot is chosen once here and sent in full.
        Choice c = CHOICE.reset();
        place(h, k, i, pl, c);
        int goal;
        goal = switch (c.type) {
            case 1 -> 1;
            case 2 -> 2;
            default -> 3;
        };
        // Only goals 1 and 2 carry a POI, shifted into the post's flat id range.
        int poi = c.poiId >= 0 && goal != 3 ? k * POI_STRIDE + c.poiId : -1;
        int ring = (goal == 2 || goal == 3) && c.slot >= 0 ? c.slot & 0xF : -1;
        int facing = c.yaw >= 0 ? c.yaw & 0xFF : yawToward(c.x, c.z, c.faceX, c.faceZ);
        // Bit 4 marks a lantern. Bit 1 marks a figure leaving from indoors or the walk home, which
        // never applies on a first wake.
        int flags = (pl.lantern ? 4 : 0)
                | (!firstWake && wasIn ? 1 : 0);
        int travel = firstWake ? 0 : allowance(h.lastX[f], h.lastZ[f], c.x, c.z, speed);
        // Hold the spot past the window's end, and never end before the walk can have arrived.
        long end = Math.max(pl.end + 80, depart + travel + 60);
        h.lastKind[f] = K_OUT;
        h.lastX[f] = c.x;
        h.lastZ[f] = c.z;
        // Offsets from the origin are clamped to ±127, matching the clamp on r. lastX and lastZ
        // keep the unclamped spot.
        int dx = Math.max(-127, Math.min(127, c.x - h.ox));
        int dz = Math.max(-127, Math.min(127, c.z - h.oz));
        return new SimIntent(f, goal, poi, ring, dx, dz, depart, end,
                TownFigure.activityOrDefault(c.activity) & 0xFF, flags & 0x7F, facing, speed);
    }

    /** Scratch for the cells taken by earlier figures of the same post in this window. */
    private static final Choice TRY = new Choice();
    private static final AnimRules.Plan TRY_PLAN = new AnimRules.Plan();
    private static final long[] TAKEN = new long[64];
    private static final long T_FLORIST = 61921L;

    private static void place(Host h, int k, int i, AnimRules.Plan pl, Choice c) {
        AnimSheet p = h.c.posts.get(k);
        int n = 0;
        // TAKEN holds at most 63 earlier cells. A figure at index 64 or above is checked only
        // against figures 0..62.
        int last = Math.min(i, TAKEN.length - 1);
        for (int j = 0; j < last; j++) {
            // TRY_PLAN and TRY are separate scratch objects because pl is usually the shared PLAN
            // and c is CHOICE. Reusing either one here would overwrite the figure being placed.
            // Earlier figures are replanned at the same start and dayAt, so they share this
            // window.
            AnimRules.slot(p, j, pl.start, pl.dayAt, TRY_PLAN);
            if (TRY_PLAN.kind == 0) continue; // indoors never takes a cell
            TRY.reset();
            spread(h, k, j, TRY_PLAN, TRY, n);
            TAKEN[n++] = cell(TRY);
        }
        c.reset();
        spread(h, k, i, pl, c, n);
    }

    /** One figure's chosen spot, moved around its ring until the cell is not taken by an earlier figure. */
    private static void spread(Host h, int k, int i, AnimRules.Plan pl, Choice c, int n) {
        // If no behaviour fits, a random spot in the zone is used.
        if (!choose(h, k, i, pl, c)) TownRules.randomSpot(h.zone[k], (byte) 1, 200, 600, pl.h, c);
        // Work at a POI without a set target: later figures stand beside it by index.
        if (c.type == 1 && i > 0 && pl.kind == 1 && pl.target < 0) {
            // The first figure keeps the POI, and later ones stand on ring slot i mod 16 around
            // it.
            beside(c, i & 0xF);
        }
        if (!taken(cell(c), n)) return;
        // A figure pushed off its POI no longer does activity 8 there.
        if (c.type == 1 && c.activity == 8) c.activity = 10;
        int from = c.slot >= 0 ? c.slot : i & 7;
        // This tries all 16 ring slots. If every one is taken, the figure ends back on slot from
        // and shares that cell.
        for (int q = 1; q <= 16; q++) {
            beside(c, (from + q) & 0xF);
            if (!taken(cell(c), n)) return;
        }
    }

    /** Stand on a ring slot around the chosen spot instead of on it; a spot without a slot faces its centre. */
    private static void beside(Choice c, int slot) {
        if (c.type == 1) {
            c.type = 2;
        }
        // A spot without its own slot faces its centre once it becomes a ring anchor.
        if (c.slot < 0) {
            c.yaw = -1;
            c.faceX = c.x;
            c.faceZ = c.z;
        }
        c.slot = slot;
    }

    private static boolean taken(long cell, int n) {
        for (int q = 0; q < n; q++) if (TAKEN[q] == cell) return true;
        return false;
    }

    /** The grid cell a choice occupies, ring offset included. */
    private static long cell(Choice c) {
        boolean ring = c.type != 1 && c.slot >= 0;
        int x = c.x + (ring ? WalkGrid.ringDx(c.slot) : 0);
        int z = c.z + (ring ? WalkGrid.ringDz(c.slot) : 0);
        // The z mask stops a negative z from sign-extending over the x half. Without it, cells
        // such as (1, -1) and (0, -1) would pack to the same long.
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /** Where a slot's behaviour stands: fills c, false if nothing fitting was found. */
    private static boolean choose(Host h, int k, int i, AnimRules.Plan pl, Choice c) {
        AnimSheet p = h.c.posts.get(k);
        SimTown z = h.zone[k];
        long t = pl.start, hh = pl.h;
        switch (pl.kind) {
            case 1:
                return work(h, k, i, pl, c);
            case 2:
                return ore(p, pl, c)
                        || AnimRules.flowerPick(p, pl.target, hh, c)
                        || AnimRules.fishPick(p, pl.target, hh, c)
                        || TradeRules.pick(z, i, scale(pl.roll, 75), false, hh, t, c);
            case 3:
                return street(p, z, pl, c);
            case 4:
                return seat(z, hh, t, c) || talkNear(p, hh, c);
            case 5:
                return talkNear(p, hh, c);
            case 6:
                return circle(p, z, i, pl, c);
            case 7:
                return seat(z, hh, t, c) || circle(p, z, i, pl, c);
            case 8:
                return TownRules.nearPoi(z, 8, (byte) 1, 200, 600, hh, t, c);
            default:
                // About one window in three picks activity 14 instead of 1.
                return TownRules.randomSpot(z, SimHash.mod(hh, 3) == 0 ? (byte) 14 : (byte) 1, 200, 600, hh, c);
        }
    }

    private static int scale(int roll, int share) {
        // Roll is clamped to 0..99 first. For example, roll 99 with share 75 gives 74.
        return Math.max(0, Math.min(99, roll)) * share / 100;
    }

    /** Work: this post's planned work POI first, else any fitting POI in the post's zone. */
    private static boolean work(Host h, int k, int i, AnimRules.Plan pl, Choice c) {
        AnimSheet p = h.c.posts.get(k);
        if (p.trade == 35) return florist(h, k, i, pl, c);
        // A fisher with spots uses its own roll in place of the 60% share.
        int roll = p.trade == 26 && p.nSpots > 0
                ? AnimRules.fisherPostRoll(pl.h)
                : scale(pl.roll, 60);
        if (pl.target >= 0 && pl.target < p.nWork) {
            SimTown s = h.single[k];
            // The private view holds only the planned POI, so a successful pick can land only
            // there. Id 1 + w matches the local part of describe()'s numbering.
            s.pois.clear();
            int w = pl.target;
            s.pois.put(1 + w, p.workKind[w] & 0xFF, p.workX[w], p.workY[w], p.workZ[w], p.workYaw[w] & 0xFF,
                    Long.MIN_VALUE);
            if (TradeRules.pick(s, i, roll, false, pl.h, pl.start, c)) return true;
        }
        return TradeRules.pick(h.zone[k], i, roll, false, pl.h, pl.start, c);
    }

    /** Florist: work the planned kind-8 POI, else stand on a ring around the post. */
    private static boolean florist(Host h, int k, int i, AnimRules.Plan pl, Choice c) {
        AnimSheet p = h.c.posts.get(k);
        long hf = SimHash.mix(pl.h, T_FLORIST);
        // About one window in three, the florist composes on the ring and skips the POI.
        boolean compose = SimHash.mod(hf, 3) == 0;
        if (!compose && pl.target >= 0 && pl.target < p.nWork && p.workKind[pl.target] == 8) {
            SimTown s = h.single[k];
            s.pois.clear();
            int w = pl.target;
            s.pois.put(1 + w, p.workKind[w] & 0xFF, p.workX[w], p.workY[w], p.workZ[w], p.workYaw[w] & 0xFF,
                    Long.MIN_VALUE);
            if (TownRules.atPoi(s, 8, (byte) 4, 300, 900, pl.h, pl.start, c)) return true;
        }
        c.reset();
        c.type = 3;
        c.x = c.faceX = p.x;
        c.z = c.faceZ = p.z;
        c.slot = SimHash.mod(SimHash.mix(hf, i), 8);
        c.activity = compose ? (byte) 25 : (byte) 4;
        c.yaw = -1;
        c.duration = SimHash.range(SimHash.mix(hf, 1L), 300, 900);
        return true;
    }

    /** A miner at its planned ore spot, approached from the stored side or, if none is valid, a computed one. */
    private static boolean ore(AnimSheet p, AnimRules.Plan pl, Choice c) {
        if (p.trade != 39 || pl.target < 0 || pl.target >= p.nSpots) return false;
        ORE[0] = p.spotX[pl.target];
        ORE[1] = p.spotY[pl.target];
        ORE[2] = p.spotZ[pl.target];
        // A negative result means the stored side is invalid, so an approach is computed from the
        // spot.
        int way = OreRules.valid(p.spotWay[pl.target]);
        ORE_WAY[0] = (byte) (way >= 0 ? way : TownMineAim.approach(ORE[0], ORE[1], ORE[2]));
        return TradeRules.minePick(ORE, ORE_WAY, 1, p.x, p.z, p.radius,
                scale(pl.roll, 75), pl.h, c);
    }

    /** A street spot from the post's planned spot, else a random spot in the zone. */
    private static boolean street(AnimSheet p, SimTown z, AnimRules.Plan pl, Choice c) {
        if (pl.target >= 0 && pl.target < p.nSpots) {
            SPOT[0] = p.spotX[pl.target];
            SPOT[1] = p.spotZ[pl.target];
            if (TradeRules.streetPick(SPOT, 1, p.x, p.z, p.radius, scale(pl.roll, 85), pl.h, c)) return true;
        }
        return TownRules.randomSpot(z, (byte) 59, 300, 900, pl.h, c);
    }

    /** A kind-9 POI other than the post block's own, else a kind-4 POI. */
    private static boolean seat(SimTown z, long h, long t, Choice c) {
        long hs = SimHash.mix(h, T_SEAT);
        // A kind-9 pick carrying id 200, the id describe() gives the post block within its post,
        // is rejected in favour of a kind-4 POI.
        if (TownRules.atPoi(z, 9, (byte) 8, 300, 900, hs, t, c) && c.poiId != 200) return true;
        c.reset();
        return TownRules.atPoi(z, 4, (byte) 8, 300, 900, hs, t, c);
    }

    /** Stand on a ring slot around the post, talking. */
    private static boolean talkNear(AnimSheet p, long h, Choice c) {
        c.reset();
        c.type = 3;
        c.x = c.faceX = p.x;
        c.z = c.faceZ = p.z;
        c.slot = SimHash.mod(SimHash.mix(h, T_SEAT), 16);
        c.activity = 10;
        c.yaw = -1;
        return true;
    }

    /**
     * A talking circle: figures of the same group (about four per group) meet at a kind-10 or kind-11 POI, or at
     * a random spot, and stand around it facing the centre.
     */
    private static boolean circle(AnimSheet p, SimTown z, int i, AnimRules.Plan pl, Choice c) {
        // For example, count 10 gives 3 groups.
        int groups = Math.max(1, (p.count + 3) / 4);
        // Group membership is hashed with the window start, so groups re-form every window. Every
        // member of a group derives the same hc, and therefore the same centre.
        int g = SimHash.mod(SimHash.mix(p.key, pl.start, i, T_GROUP), groups);
        long hc = SimHash.mix(p.key, p.variant, pl.start, g, T_CIRCLE);
        // Only about half of all windows try a kind-10 or kind-11 POI first.
        boolean found = (hc & 1) == 0 && (TownRules.nearPoi(z, 10, (byte) 10, 200, 600, hc, pl.start, c)
                || TownRules.nearPoi(z, 11, (byte) 10, 200, 600, hc, pl.start, c));
        int cx, cz;
        if (found) {
            cx = c.x;
            cz = c.z;
        } else {
            TownRules.randomSpot(z, (byte) 10, 200, 600, hc, c);
            cx = c.x;
            cz = c.z;
            c.type = 3; // free ground, anchored at the circle centre
            c.poiId = -1;
        }
        // Operator precedence makes this (mod + offset) & 0xF. Circles at a POI use ring slots
        // 8..15 and free-ground circles use 0..7; for example, mod 5 gives slot 13 at a POI and
        // slot 5 on free ground.
        c.slot = SimHash.mod(SimHash.mix(hc, i), 8) + (found ? 8 : 0) & 0xF;
        c.activity = 10;
        c.yaw = -1;
        c.faceX = cx;
        c.faceZ = cz;
        return true;
    }

    /** Ticks allowed for a walk: distance at the figure's speed, rounded up, plus slack, capped at 2400. */
    private static int allowance(int fx, int fz, int tx, int tz, int speed) {
        long dx = tx - fx, dz = tz - fz;
        long dist = SimHash.isqrt(dx * dx + dz * dz);
        int v = Math.max(1, speed);
        // Worked example: distance 20 at speed 100 gives (3000 + 99) / 100 = 30, plus 30 slack, so
        // 60 ticks.
        return (int) Math.min(2400, (dist * 150 + v - 1) / v + 30);
    }

    /** The byte yaw facing from one point toward another. */
    private static int yawToward(int fx, int fz, int tx, int tz) {
        if (fx == tx && fz == tz) return 0;
        // atan2(-dx, dz) follows Minecraft's yaw convention, with 0 facing +z and 90 facing -x.
        // StrictMath gives the same result on every machine. For example, facing +x gives -90,
        // then 270, then byte 192.
        float y = (float) java.lang.StrictMath.toDegrees(
                java.lang.StrictMath.atan2(-(tx - fx), tz - fz)) % 360f;
        if (y < 0) y += 360f;
        // Rounding just under 360 gives 256, which the mask wraps to 0.
        return java.lang.Math.round(y / 360f * 256) & 0xFF;
    }

    /** The client-mirrored entry → sim sheet, clamped once. */
    public static AnimSheet sheetOf(AnimPostEntry e) {
        AnimSheet s = new AnimSheet();
        s.key = e.key();
        s.x = e.x();
        s.y = e.y();
        s.z = e.z();
        s.type = (byte) e.type();
        s.trade = (byte) e.trade();
        s.count = e.count();
        s.radius = e.radius();
        s.schedule = (byte) e.schedule();
        s.rhythm = (byte) e.rhythm();
        s.variant = e.variant();
        s.flags = e.flags();
        s.up = e.up();
        s.down = e.down();
        s.createdAt = e.createdAt();
        s.detectedAt = e.detectedAt();
        for (AnimPostEntry.Work w : e.works()) {
            // Degrees become a byte yaw of 256 steps per turn; for example, 90° gives 64.
            s.addWork(w.kind(), w.x(), w.y(), w.z(), Math.round(w.yaw() * 256f / 360f) & 0xFF);
        }
        for (long t : e.trees()) s.addTree(BlockPos.getX(t), BlockPos.getY(t), BlockPos.getZ(t));
        long[] sp = e.spots();
        byte[] ways = e.spotWays();
        for (int i = 0; i < sp.length; i++) {
            s.addSpot(BlockPos.getX(sp[i]), BlockPos.getY(sp[i]), BlockPos.getZ(sp[i]),
                    i < ways.length ? ways[i] : -1);
        }
        return s.clamp();
    }

    /** Signature over the cluster-relevant fields mirrored client-side; a change means rebuild. */
    private static long signature(AnimRules.Cluster c) {
        // detectedAt is left out of the signature, so a change to it alone keeps the host.
        long h = SimHash.mix(c.cx, c.cz, c.radius);
        for (AnimSheet p : c.posts) {
            h = SimHash.mix(h, p.key, p.type, p.trade, p.count, p.radius);
            h = SimHash.mix(h, p.schedule, p.rhythm, p.variant, p.flags, p.createdAt);
            h = SimHash.mix(h, p.nWork, p.nTrees, p.nSpots, p.y);
            h = SimHash.mix(h, p.up, p.down);
            for (int i = 0; i < p.nWork; i++) {
                h = SimHash.mix(h, p.workKind[i], p.workX[i], p.workY[i], p.workZ[i], p.workYaw[i]);
            }
            for (int i = 0; i < p.nTrees; i++) h = SimHash.mix(h, p.treeX[i], p.treeZ[i]);
            for (int i = 0; i < p.nSpots; i++) h = SimHash.mix(h, p.spotX[i], p.spotY[i], p.spotZ[i], p.spotWay[i]);
        }
        return h;
    }
}
