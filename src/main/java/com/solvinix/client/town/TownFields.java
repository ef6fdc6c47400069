package com.solvinix.client.town;

import com.solvinix.town.sim.BlockRules;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Field-work animation for the client figures: picks what a figure does over each slot of its
 *  trip - an occasional break (a glance up, straightening the back, a crow) or work that fits the
 *  adjacent field: bare farmland is sown or hoed, young crops watered or weeded, ripe ones reaped,
 *  pulled or picked. Every decision is seeded by the figure. */
final class TownFields {
    /* Pose ids returned by desired(). */
    static final int V_NONE = 0, V_SOW = 1, V_HOE = 2, V_WATER = 3;
    static final int V_WEED = 4, V_REAP = 5, V_SHEAF = 6, V_PULL = 7;
    static final int V_COMPOST = 8;                       // work the compost heap: pitch forward
    static final int V_BROW = 9, V_BACK = 10, V_CROW = 11; // glance up, straighten, animated wariness
    static final int V_GLEAN = 12;                         // crouch in a harvested field for fallen grain
    static final int V_PICK = 13;                          // reach-crouch for a vine crop (tomatoes, berries)

    /* Field kinds read from the blocks around the figure. */
    static final int K_NONE = 0, K_EMPTY = 1, K_YOUNG = 2, K_WHEAT = 3, K_ROOT = 4;
    static final int K_COMPOST = 5, K_GLEAN = 6, K_PICK = 7;

    /* Crop variety read off the ripe plant. */
    static final int R_CARROT = 0, R_POTATO = 1, R_BEET = 2, R_OTHER = 3;
    static final int R_TOMATO = 4, R_CABBAGE = 5, R_ONION = 6, R_BERRY = 7;

    /**
     * At 20 local ticks a second, this is a read every 2 s.
     */
    static final long REREAD = 40;       // local ticks between reads of the field
    static final double BLEND = 0.8;     // seconds easing the figure into a new pose
    static final double BREAK_LEN = 7;   // seconds a break lasts
    static final double SHEAF_LEN = 8;   // seconds at the end of a slot spent binding sheaves

    private TownFields() {}

    static final class St {
        long trip = Long.MIN_VALUE, readAt = Long.MIN_VALUE;
        int tripAct = -1;
        int kind = K_NONE, root = R_OTHER;
        boolean paddy;
        double groundY = Double.NaN; // top surface of the ground block found by read()
        int cur = V_NONE, prev = V_NONE;
        double switchU = -1e9, lastU = -1e9, breakU;
        boolean fresh = true, crowDue; // crowDue: set when the pose switches to V_CROW
        /* Anchor position and yaw of the figure while it farms. */
        double ax = Double.NaN, ay, az;
        float ayaw, wantYaw = Float.NaN;
        /* The farmland cell in front of the figure and the step into it. */
        boolean cell, goIn, claim, pathOk;
        int cx, cy, cz, turnWait;
        long pathKey = Long.MIN_VALUE, enterAt;
        double pathBx, pathBy, pathBz, tx, ty, tz, hop, rate;
        float prog, rowYaw;
        final double[] prof = new double[17];
    }

    private static final Map<TownClient.Fig, St> STATES = new WeakHashMap<>();
    /* One reusable pos for all block reads here. */
    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();
    /* The figure's own block and its eight neighbours. */
    private static final int[] RING_X = {0, 1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] RING_Z = {0, 0, 0, 1, -1, 1, -1, 1, -1};

    /* Bounds, in seconds, of the step into a farmland cell. */
    static final double STEP_MIN = 0.8, STEP_MAX = 1.2;
    static final double HOP_MAX = 1.0;
    /* Ticks to wait for the body to face the travel direction before stepping anyway. */
    private static final int TURN_WAIT = 8;
    /* Ticks before the activity ends at which a figure in a cell stops holding it. */
    private static final double OUT_LEAD = 38.0;
    /* Position computed by the last step() that returned true. */
    static double outX, outY, outZ;
    private static final int PN = 16;

    /* Figures doing field work (act 6) and children in act 1. */
    static boolean concerned(TownClient.Fig f) {
        // && binds tighter than ||: act 6 for anyone, act 1 only for children, and never while
        // walking.
        return !f.walking && (f.act == 6 || f.act == 1 && f.child());
    }

    /* Per-figure field state: re-reads the field every REREAD ticks and advances the pose to time u. */
    static St state(TownClient.Fig f, double u) {
        if (!concerned(f)) return null;
        St st = obtain(f);
        // A change of start tick or act marks a new trip.
        if (st.trip != f.startTick || st.tripAct != f.act) { // a new trip: dump the old crop's decisions
            st.trip = f.startTick; st.tripAct = f.act;
            st.readAt = Long.MIN_VALUE;
            st.fresh = true; st.crowDue = false;             // the new trip's first draw settles
            st.lastU = -1e9;
            /* Keep the validated path only while the figure is in a cell from the same anchor. */
            if (st.prog <= 0f || Double.isNaN(st.ax)
                    || Math.abs(st.ax - st.pathBx) + Math.abs(st.az - st.pathBz) > 0.30) st.pathKey = Long.MIN_VALUE;
            /* Stagger the first step into a cell per figure. */
            st.enterAt = TownClient.localTicks() + 8L + (f.seed >>> 9 & 15);
        }
        long now = TownClient.localTicks();
        if (st.readAt == Long.MIN_VALUE || now - st.readAt >= REREAD) {
            st.readAt = now;
            read(f, st);
        }
        // Poses only advance with increasing u. A repeated or earlier u returns the cached pose,
        // and lastU is reset on a new trip so its first call always draws.
        if (u > st.lastU) {
            st.lastU = u;
            int want = desired(f, st, u);
            // The first draw of a trip sets both poses and leaves switchU far in the past, so no
            // blend plays.
            if (st.fresh) { st.prev = want; st.cur = want; st.switchU = -1e9; st.fresh = false; }
            else if (want != st.cur) {
                st.prev = st.cur; st.cur = want; st.switchU = u;
                if (want == V_CROW) st.crowDue = true;
            }
        }
        return st;
    }

    /* Bound the cache: past CAP entries, drop the states of figures not standing in a cell. */
    private static final int CAP = 256;
    private static St obtain(TownClient.Fig f) {
        St st = STATES.get(f);
        if (st == null) {
            // Only states of figures outside a cell are dropped, so the map can exceed CAP while
            // many figures stand in cells. The WeakHashMap also drops figures no longer
            // referenced.
            if (STATES.size() >= CAP) STATES.values().removeIf(s -> s.prog <= 0f);
            st = new St();
            STATES.put(f, st);
        }
        return st;
    }

    /* Eased progress of the switch into the current pose. */
    static float blend(St st, double u) {
        return TownClient.ease((float)((u - st.switchU) / BLEND));
    }

    /** Whether the figure is gleaning on nearby farmland. */
    static boolean gleaning(TownClient.Fig f, double u) {
        St st = state(f, u);
        return st != null && st.kind == K_GLEAN;
    }

    /* Slot length in seconds, 24 to 39 by seed. */
    static double slot(TownClient.Fig f) {
        // seed bits 4..7 give 0..15.
        return 24 + (f.seed >>> 4 & 0xf);
    }

    private static int desired(TownClient.Fig f, St st, double u) {
        /* Nothing to do for a figure without a field. */
        if (st.kind == K_NONE) return V_NONE;
        if (st.kind == K_GLEAN) return V_GLEAN;
        double p = slot(f);
        // k is the slot index and c the seconds into it. floor keeps negative u correct; for p =
        // 30 and u = 95, k = 3 and c = 5.
        int k = (int)Math.floor(u / p);
        double c = u - k * p;
        /* A seeded break at some point in one slot out of three. */
        int h = TownIds.mix(f.seed * 31 + k * 0x9E3779B1 + st.kind * 0x51ED27);
        if (Math.floorMod(h >>> 8, 3) == 0) {
            // The break start runs from 6 s to p - 9 s, so a 7 s break always ends at least 2 s
            // before the slot does. For p = 30, s0 lies in 6..21 and the break ends by 28.
            double s0 = 6 + ((h >>> 12) & 0xff) / 255.0 * (p - 15);
            if (c >= s0 && c < s0 + BREAK_LEN) {
                st.breakU = k * p + s0; // start of the break
                // b is 0..3: 0 and 2 give V_BROW, 1 gives V_BACK, 3 gives V_CROW. Over a compost
                // heap, b = 3 falls through to V_BACK.
                int b = h >>> 22 & 3;
                if (b == 3 && st.kind != K_COMPOST) return V_CROW; // no crow over an active heap
                return (b & 1) == 0 ? V_BROW : V_BACK;
            }
        }
        boolean alt = ((h >>> 4) & 1) == 0;
        switch (st.kind) {
            case K_EMPTY: return alt ? V_SOW : V_HOE;
            case K_YOUNG: return alt && !st.paddy ? V_WATER : V_WEED;
            // Sheaves come only on alternate slots and only in the last 8 s of a slot.
            case K_WHEAT: return alt && c >= p - SHEAF_LEN ? V_SHEAF : V_REAP; // sheaves at the slot's end
            case K_ROOT: return V_PULL;
            case K_COMPOST: return V_COMPOST;
            case K_PICK: return V_PICK;
            default: return V_NONE;
        }
    }

    /* Yaw step() wants the body to face, or NaN. */
    static float stepYaw(TownClient.Fig f) {
        St st = STATES.get(f);
        return st == null ? Float.NaN : st.wantYaw;
    }

    /* Moves a farming figure from its base position into the farmland cell in front of it and
     * back. Returns true, with outX/outY/outZ set, while the figure is in or stepping through the
     * cell. */
    static boolean step(Level level, TownClient.Fig f, double bx, double by, double bz, double T,
            boolean due, boolean blocked, boolean hit) {
        // Only farming figures create state here; others use whatever state they already have.
        boolean farm = f.act == 6 && !f.walking;
        St st = farm ? obtain(f) : STATES.get(f);
        if (st == null) return false;
        if (farm) {
            st.ax = bx; st.ay = by; st.az = bz; st.ayaw = f.facing;
            /* Keep the field state current from the farming anchor. */
            state(f, TownClient.localTicks() / 20.0 + TownPoses.sp(f));
        }
        // On a hit, a missing level or a NaN height, the figure leaves the cell at once rather
        // than stepping back.
        if (hit || level == null || Double.isNaN(by)) {
            st.prog = 0f; st.goIn = st.claim = false; st.wantYaw = Float.NaN; st.turnWait = 0;
            return false;
        }
        // Hysteresis: a figure still at its base needs 98 ticks left before starting into the
        // cell, but once inside it stays until 38 ticks before the end.
        double lead = st.prog > 0f ? OUT_LEAD : 98.0;
        boolean in = farm && !blocked && st.cell &&
            (f.activityEndTick <= 0 || T < f.activityEndTick - lead);
        long key = in ? BlockPos.asLong(st.cx, st.cy, st.cz) : Long.MIN_VALUE;
        /* Revalidate the path when the cell or the base position changed. */
        if (in && st.prog <= 0f && (st.pathKey != key ||
            Math.abs(bx - st.pathBx) + Math.abs(bz - st.pathBz) > 0.30))
            validate(level, f, st, key, bx, by, bz, claimed(f, key));
        /* Give up the cell when something now blocks the space above it. */
        if (in && st.prog > 0f && due && st.pathOk && !room(level, st.cx, st.cy, st.cz)) st.pathOk = false;
        in = in && st.pathKey == key && st.pathOk;
        // The claim is published before the enterAt stagger so other figures already see the cell
        // as taken while this one waits to step in.
        st.claim = in;
        /* Unplaced or invisible figures jump straight to the goal. */
        boolean snap = !f.placed || f.alphaO <= 0.02f;
        // The stagger delays only a start from the base; a figure already stepping is not held
        // back.
        if (in && !snap && st.prog <= 0f && TownClient.localTicks() < st.enterAt) in = false;
        st.goIn = in;
        float goal = in ? 1f : 0f;
        boolean moving = false;
        if (snap) { st.prog = goal; st.turnWait = 0; st.wantYaw = goal > 0f ? st.rowYaw : Float.NaN; }
        else if (st.prog != goal) {
            // Going in faces the cell; coming out faces the base.
            float travel = (float)(in ? TownPath.yawOf(st.tx - bx, st.tz - bz)
                : TownPath.yawOf(bx - st.tx, bz - st.tz));
            boolean atEnd = st.prog <= 0f || st.prog >= 1f;
            /* Hold in place for a few ticks while the body turns to the travel direction. */
            if (atEnd && !f.walking && st.turnWait < TURN_WAIT &&
                Math.abs(TownClient.wrap(travel - f.bodyYaw)) > 35f) {
                st.turnWait++;
                f.actW = Math.max(0f, f.actW - 0.25f);
            } else { st.prog = (float)Math.max(0.0, Math.min(1.0, st.prog + (in ? st.rate : -st.rate))); moving = true; }
            st.wantYaw = f.walking ? Float.NaN : travel;
        } else {
            st.turnWait = 0;
            st.wantYaw = st.prog >= 1f ? st.rowYaw : Float.NaN;
        }
        if (st.prog <= 0f) return false;
        float e = TownClient.ease(st.prog);
        // q runs 0..16 and i is capped at 15 so that prof[i + 1] stays in range. At e = 1, i = 15
        // and q - i = 1, which yields prof[16].
        double q = e * 16f; int i = Math.min(15, (int)q);
        outX = bx + (st.tx - bx) * e;
        outZ = bz + (st.tz - bz) * e;
        // Profile height plus a hop arc that is zero at both ends. The last term moves the start
        // to wherever the base now is relative to validation, fading out at the cell.
        outY = st.prof[i] + (st.prof[i + 1] - st.prof[i]) * (q - i) + st.hop * Math.sin(Math.PI * e) +
            (by - st.pathBy) * (1f - e);
        /* Drive the walk cycle from the displayed movement. */
        if (moving && !f.walking) {
            double moved = Math.hypot(outX - f.xo, outZ - f.zo);
            // Very small moves and jumps of a block or more do not drive the walk cycle.
            if (moved > 0.005 && moved < 1.0) {
                // One full walk cycle per 1.4 blocks displayed.
                f.walkPhase += moved / 1.4 * Math.PI * 2.0;
                f.walkAmp = Math.min(f.look == null || !f.look.elder ? 28f : 20f, f.walkAmp + 8f);
            }
            f.actW = 0f;
        }
        return true;
    }

    private static boolean claimed(TownClient.Fig f, long key) {
        for (TownClient.Fig o : f.bourg.figs) {
            if (o == f) continue;
            St os = STATES.get(o);
            if (os != null && os.pathKey == key && os.pathOk && (os.claim || os.goIn || os.prog > 0f)) return true;
        }
        return false;
    }

    /**
     * Scratch arrays shared by every validate() call.
     */
    private static final double[] RAW = new double[17], WIDE = new double[17];

    /* Checks the step from the base position into the cell and builds its height profile over 16
     * slots: a wide smoothed envelope, raised to a narrower raw maximum. */
    private static boolean validate(Level level, TownClient.Fig f, St st, long key,
            double bx, double by, double bz, boolean occupied) {
        // The key and base are stored even when the check fails, so a rejected cell is not
        // rechecked every tick until the cell or the base moves.
        st.pathKey = key; st.pathBx = bx; st.pathBy = by; st.pathBz = bz;
        if (occupied) { st.pathOk = false; return false; }
        // MP is shared by every helper here, so each block read finishes before the next call
        // resets it.
        MP.set(st.cx, st.cy, st.cz);
        if (!level.hasChunkAt(MP)) { st.pathOk = false; return false; }
        VoxelShape soil = level.getBlockState(MP).getCollisionShape(level, MP);
        double tx = st.cx + 0.5, tz = st.cz + 0.5;
        // A cell with no collision shape is taken as farmland height, 15/16.
        double ty = st.cy + (soil.isEmpty() ? 15.0 / 16.0 : soil.max(Direction.Axis.Y));
        double dx = tx - bx, dz = tz - bz, dist = Math.sqrt(dx * dx + dz * dz);
        // The target must be 0.30..3.2 blocks away, within 1.3 blocks in height, and have two free
        // blocks above it.
        if (dist < 0.30 || dist > 3.2 || Math.abs(ty - by) > 1.3 || !room(level, st.cx, st.cy, st.cz)) {
            st.pathOk = false; return false;
        }
        double lo = Math.min(by, ty), hi = Math.max(by, ty), top = hi;
        for (int i = 0; i <= 16; i++) {
            double s = i / 16.0;
            // Endpoints are pinned to the base and target heights. Interior samples take the
            // highest obstacle in their column, never below the straight line between the ends.
            double raw = i == 0 ? by : i == 16 ? ty : obstacle(level, bx + dx * s, bz + dz * s, lo, hi);
            if (Double.isNaN(raw)) { st.pathOk = false; return false; }
            RAW[i] = i != 0 && i != 16 ? Math.max(raw, by + (ty - by) * s) : raw;
        }
        double pitch = dist / 16.0;
        // Window half-widths in samples, about 0.30 and 0.18 blocks. For dist = 1.6 the pitch is
        // 0.1, so kw = 3 and kn = 2.
        int kw = Math.max(1, (int)Math.round(0.30 / pitch));
        int kn = Math.max(1, (int)Math.round(0.18 / pitch));
        double[] p = st.prof;
        for (int i = 0; i <= 16; i++) WIDE[i] = i == 0 || i == 16 ? RAW[i] : windowMax(RAW, i, kw);
        // Two 1-2-1 passes, using p as scratch; the result ends in WIDE and p is overwritten
        // below.
        smooth(WIDE, p); smooth(p, WIDE);
        for (int i = 0; i <= 16; i++) {
            // Taking the max with the narrow raw window keeps the final profile from dipping below
            // any obstacle within kn samples.
            p[i] = i == 0 || i == 16 ? RAW[i] : Math.max(WIDE[i], windowMax(RAW, i, kn));
            top = Math.max(top, p[i]);
        }
        // climb is capped at one block, so the hop ranges from 0.05 to 0.20.
        double climb = Math.min(1.0, top - lo);
        st.tx = tx; st.ty = ty; st.tz = tz; st.hop = (0.05 + 0.15 * climb) * 1.0;
        /* The step takes longer with distance and climb, clamped to STEP_MIN..STEP_MAX seconds. */
        double seconds = Math.max(STEP_MIN, Math.min(STEP_MAX, 0.5 + 0.22 * dist + 0.25 * climb));
        st.rate = 1.0 / (seconds * 20.0);
        st.rowYaw = rowYaw(level, f, st, dx, dz);
        st.pathOk = true;
        return true;
    }

    private static double windowMax(double[] a, int i, int k) {
        double m = a[i];
        for (int j = Math.max(0, i - k); j <= Math.min(16, i + k); j++) m = Math.max(m, a[j]);
        return m;
    }

    private static void smooth(double[] in, double[] out) {
        out[0] = in[0]; out[16] = in[16];
        for (int i = 1; i < 16; i++) out[i] = 0.25 * in[i - 1] + 0.5 * in[i] + 0.25 * in[i + 1];
    }

    /* Highest collision top in the column at (x, z) above lo, or NaN when the chunk is missing or
     * a block rises more than one block above hi. */
    private static double obstacle(Level level, double x, double z, double lo, double hi) {
        int bx = (int)Math.floor(x), bz = (int)Math.floor(z);
        double best = lo;
        // The scan reaches about 2.9 blocks above hi so that a tall block rising past hi + 1 is
        // caught and rejects the path.
        int y0 = (int)Math.floor(lo - 0.01), y1 = (int)Math.floor(hi + 1.0 + 1.9);
        for (int y = y0; y <= y1; y++) {
            MP.set(bx, y, bz);
            if (!level.hasChunkAt(MP)) return Double.NaN;
            VoxelShape sh = level.getBlockState(MP).getCollisionShape(level, MP);
            if (sh.isEmpty()) continue;
            double top = y + sh.max(Direction.Axis.Y);
            // Surfaces at or just above the lower end do not count as obstacles.
            if (top <= lo + 0.01) continue;
            if (top > hi + 1.0) return Double.NaN;
            best = Math.max(best, top);
        }
        return best;
    }

    private static boolean room(Level level, int x, int y, int z) {
        for (int dy = 1; dy <= 2; dy++) {
            MP.set(x, y + dy, z);
            if (!level.hasChunkAt(MP)) return false;
            if (!level.getBlockState(MP).getCollisionShape(level, MP).isEmpty()) return false;
        }
        return true;
    }

    /* Yaw along the crop row: toward neighbouring farmland on either side or ahead of the cell. */
    private static float rowYaw(Level level, TownClient.Fig f, St st, double dx, double dz) {
        int ax, az;
        if (Math.abs(dx) >= Math.abs(dz)) { ax = dx >= 0 ? 1 : -1; az = 0; }
        else { ax = 0; az = dz >= 0 ? 1 : -1; }
        int side = (f.seed >>> 13 & 1) == 0 ? 1 : -1;
        for (int k = 0; k < 3; k++) {
            // k = 0 and k = 1 are the two sides of the step axis, with the seed choosing which is
            // tried first; k = 2 is straight ahead.
            int px = k == 2 ? ax : (k == 0 ? -az * side : az * side);
            int pz = k == 2 ? az : (k == 0 ? ax * side : -ax * side);
            MP.set(st.cx + px, st.cy, st.cz + pz);
            if (level.hasChunkAt(MP) && BlockRules.farmland(level.getBlockState(MP)))
                return (float)TownPath.yawOf(px, pz);
        }
        /* No farmland beside the cell: face the direction of the step. */
        return (float)TownPath.yawOf(ax, az);
    }

    /** Reads the kind of field the figure works from the blocks around it, or K_NONE. */
    private static void read(TownClient.Fig f, St st) {
        Level level = Minecraft.getInstance().level;
        // Everything is reset first, so a missing chunk or level leaves K_NONE with no cell.
        st.kind = K_NONE; st.paddy = false; st.cell = false;
        if (level == null) return;
        /* Use the farming anchor once step() has set it. */
        boolean based = !Double.isNaN(st.ax);
        double px = based ? st.ax : f.x, py = based ? st.ay : f.y, pz = based ? st.az : f.z;
        double yr = Math.toRadians(based ? (double)st.ayaw : f.bodyYaw), fx = -Math.sin(yr), fz = Math.cos(yr);
        // The +0.05 keeps a figure standing exactly on a block top from reading the block below as
        // its feet.
        int footY = (int)Math.floor(py + 0.05);
        if (f.act == 1) {
            /* Children glean on any farmland just below their own or a neighbouring block. */
            int bx = (int)Math.floor(px), bz = (int)Math.floor(pz);
            for (int i = 0; i < RING_X.length; i++) for (int dy = -1; dy >= -2; dy--) {
                MP.set(bx + RING_X[i], footY + dy, bz + RING_Z[i]);
                if (!level.hasChunkAt(MP)) return;
                if (BlockRules.farmland(level.getBlockState(MP))) {
                    st.kind = K_GLEAN; st.groundY = MP.getY() + 15.0 / 16.0; return;
                }
            }
            return;
        }
        int bx = (int)Math.floor(px), bz = (int)Math.floor(pz);
        /* Probe the block ahead, two blocks ahead and two blocks diagonally ahead before the ring
         * around the figure. */
        int packed = fx > 0.38 ? 1 : fx < -0.38 ? -1 : 0;
        int packedZ = fz > 0.38 ? 1 : fz < -0.38 ? -1 : 0;
        int frontX = (int)Math.floor(px + fx * 0.90), frontZ = (int)Math.floor(pz + fz * 0.90);
        int farX = (int)Math.floor(px + fx * 1.90), farZ = (int)Math.floor(pz + fz * 1.90);
        int diagX = bx + 2 * packed, diagZ = bz + 2 * packedZ;
        // i = -2..0 are the forward probes and 1..8 the ring. The first match in probe order, top
        // down within a column, decides the kind.
        for (int i = -2; i < RING_X.length; i++) {
            int x = i == -2 ? frontX : i == -1 ? farX : i == 0 ? diagX : bx + RING_X[i];
            int z = i == -2 ? frontZ : i == -1 ? farZ : i == 0 ? diagZ : bz + RING_Z[i];
            /* Scan from one block above to two below the feet. */
            if (i >= 0 && x == bx && z == bz || i == 0 && x == farX && z == farZ) continue;
            for (int dy = 1; dy >= -2; dy--) {
                MP.set(x, footY + dy, z);
                if (!level.hasChunkAt(MP)) return;
        BlockState bs = level.getBlockState(MP);
        if (BlockRules.compost(bs)) {
            st.kind = K_COMPOST; st.groundY = MP.getY() + 1.0; return;
        }
        if (BlockRules.farmland(bs)) {
            st.groundY = MP.getY() + 15.0 / 16.0;
            // Only farmland sets a cell, so a paddy is worked from the base without stepping in.
            st.cell = true; st.cx = x; st.cy = MP.getY(); st.cz = z;
            MP.setY(MP.getY() + 1);
            BlockState crop = level.getBlockState(MP);
            classify(crop, st);
            if (st.kind == K_YOUNG && isTomato(crop)) {
                /* Tomatoes grow two blocks tall; a ripe upper block makes the plant ripe. */
                MP.setY(MP.getY() + 1);
                BlockState up = level.getBlockState(MP);
                if (isTomato(up) && ripeness(up) == 1) classify(up, st);
            }
            return;
        }
        if (BlockRules.paddyCrop(bs)) {
            /* A paddy counts as young unless a crop above it says otherwise; it is never bare. */
            st.groundY = MP.getY() + 14.0 / 16.0;
            st.paddy = true;
            MP.setY(MP.getY() + 1);
            BlockState up = level.getBlockState(MP);
            if (up.getBlock() instanceof CropBlock) classify(up, st);
            else st.kind = K_YOUNG;
            if (st.kind == K_EMPTY) st.kind = K_YOUNG;
            return;
        }
            }
        }
    }

    private static void classify(BlockState crop, St st) {
        Block b = crop.getBlock();
        if (crop.isAir()) { st.kind = K_EMPTY; return; }
        int ripe = ripeness(crop);
        String path = BuiltInRegistries.BLOCK.getKey(b).getPath();
        if (!(b instanceof CropBlock)) {
            // Replaceable non-crop blocks such as grass count as bare farmland.
            if (crop.canBeReplaced()) { st.kind = K_EMPTY; return; }
            /* A ripe plant that isn't a CropBlock: berries and tomatoes get the V_PICK reach-crouch. */
            if (ripe == 1 && !path.contains("budding") && (b instanceof SweetBerryBushBlock || path.contains("berr") || path.contains("tomato"))) {
                st.kind = K_PICK;
                st.root = path.contains("tomato") ? R_TOMATO : R_BERRY;
            } else st.kind = K_YOUNG;
            return;
        }
        if (ripe != 1) { st.kind = K_YOUNG; return; }
        /* Vanilla crops by block, modded ones by the name in their registry path. */
        if (b == Blocks.WHEAT) st.kind = K_WHEAT;
        else {
            st.kind = K_ROOT;
            if (b == Blocks.CARROTS) st.root = R_CARROT;
            else if (b == Blocks.POTATOES) st.root = R_POTATO;
            else if (b == Blocks.BEETROOTS) st.root = R_BEET;
            else if (path.contains("wheat") || path.contains("rice") || path.contains("barley") || path.contains("oat") || path.contains("rye")) st.kind = K_WHEAT;
            else if (path.contains("tomato") || path.contains("berr") || path.contains("pepper") || path.contains("grape")) {
                st.kind = K_PICK; st.root = path.contains("tomato") || path.contains("pepper") ? R_TOMATO : R_BERRY;
            } else if (path.contains("cabbage") || path.contains("lettuce")) st.root = R_CABBAGE;
            else if (path.contains("onion") || path.contains("garlic") || path.contains("leek")) st.root = R_ONION;
            else if (path.contains("carrot")) st.root = R_CARROT;
            else if (path.contains("potato")) st.root = R_POTATO;
            else if (path.contains("beet") || path.contains("radish")) st.root = R_BEET;
            else st.root = R_OTHER;
        }
    }

    private static boolean isTomato(BlockState st) {
        return !st.isAir() && BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath().contains("tomato");
    }

    /* 1 when the plant is at its max age, 0 when younger, -1 when it has no age property. The
     * "age" property is looked up once per block. */
    static int ripeness(BlockState st) {
        Block b = st.getBlock();
        if (b instanceof CropBlock cb) {
            // isMaxAge may throw on some crops; the age-property lookup is the fallback.
            try { return cb.isMaxAge(st) ? 1 : 0; } catch (RuntimeException skip) {}
        }
        return ripe_age(st);
    }

    private static final Map<Block, Object> AGE = new IdentityHashMap<>();
    private static final Object NO_AGE = new Object();
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int ripe_age(BlockState st) {
        Block b = st.getBlock();
        Object p = AGE.get(b);
        // NO_AGE records blocks without an age property so the property scan runs once per block.
        if (p == null) {
            p = NO_AGE;
            for (Property<?> q : b.getStateDefinition().getProperties())
                if (q instanceof IntegerProperty ip && "age".equals(q.getName())) { p = ip; break; }
            // When full, the cache is cleared wholesale and refilled on demand.
            if (AGE.size() >= 256) AGE.clear(); // bounded like STATES
            AGE.put(b, p);
        }
        if (p instanceof IntegerProperty ip && st.hasProperty(ip)) {
            int max = 0;
            // The maximum is taken over the allowed values, with no assumption about where they
            // start.
            for (int v : ip.getPossibleValues()) max = Math.max(max, v);
            return st.getValue(ip) >= max ? 1 : 0;
        }
        return -1;
    }

    static void clear() { STATES.clear(); AGE.clear(); }
}
