/*
 * Finds where a figure should stand and which way it should face to use a nearby station block,
 * then stores that answer on the figure. sample checks that the chunks around the figure are
 * loaded and calls aim against the live client level through WORLD. aim scans a 7×7 block area for
 * station faces allowed by sidesOf, works out a standing spot in front of each, and keeps the one
 * with the lowest cost, made of walking distance plus turning. When the straight line to a spot is
 * blocked, way runs a grid search and reduces its route to at most two waypoints. Results pass
 * through static scratch arrays, PICK and owner, so one call must finish before the next starts.
 */
package com.solvinix.client.town;

import com.solvinix.town.sim.BlockRules;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

final class TownStationAim {
    private TownStationAim() {
    }

    static boolean acts(int act) {
        return act == 2 || act == 27
                || act == 26 || act == 38
                || act == 5;
    }

    /**
     * Maps the station acts to indexes 0..4 into HIT_F and HIT_R; any other act gives -1, which
     * makes aim return false.
     */
    static int slot(int act) {
        return act == 2 ? 0
                : act == 27 ? 1
                : act == 26 ? 2
                : act == 38 ? 3
                : act == 5 ? 4 : -1;
    }

    /**
     * HIT_F is how far the standing spot sits in front of the block centre and HIT_R how far it
     * sits sideways, per slot.
     */
    static final float[] HIT_F = {1.115f, 1.91f, 1.085f, 1.05f, 0.84f};
    static final float[] HIT_R = {0.345f, 0.30f, 0.345f, 0.32f, 0.0f};
    /**
     * MAX_MOVE limits the straight-line distance to a spot; MAX_WAY limits the walked length
     * including waypoints.
     */
    static final float MAX_MOVE = 3.5f;
    static final float MAX_WAY = 5.5f;
    static final double BODY = 0.30;
    static final int[] NX = {1, -1, 0, 0};
    static final int[] NZ = {0, 0, 1, -1};
    /**
     * Yaw a figure needs when standing on side s of a block, in the side order used by side():
     * east, west, south, north.
     */
    static final float[] SIDE_YAW = {90, 270, 180, 0};

    private static final int SPAN = 7, HALF = 3;

    /**
     * sides returns a bitmask of usable block faces for slot k, free whether a figure fits at a
     * point, and taken whether another figure already uses that point.
     */
    interface Cells { int sides(int k, int x, int y, int z); boolean free(double x, int fy, double z); boolean taken(double x, double z); }

    /**
     * A NaN yaw means no spot was found; wn counts the stored waypoints, at most two.
     */
    static final class Pick { double x, z; float yaw = Float.NaN; int bx, by, bz, wn; final double[] wx = new double[2], wz = new double[2]; }

    static boolean clear(Cells c, int fy, double ax, double az, double bx, double bz) {
        // Samples about every 0.2 blocks but skips both ends: a 1.0 segment checks 4 interior
        // points, and one shorter than 0.2 checks none.
        int n = Math.max(1, (int) Math.ceil(Math.hypot(bx - ax, bz - az) / 0.2));
        for (int i = 1; i < n; i++) {
            if (!c.free(ax + (bx - ax) * i / (double) n, fy, az + (bz - az) * i / (double) n)) return false;
        }
        return true;
    }

    private static final int[] prev = new int[SPAN * SPAN], queue = new int[SPAN * SPAN], path = new int[SPAN * SPAN];
    private static final double[] wayX = new double[2], wayZ = new double[2];
    private static int wayCount;

    // Breadth-first search over a SPAN x SPAN grid around (x, z), then shortcut to at most two waypoints.
    static double way(Cells c, int fy, double x, double z, double px, double pz) {
        // The grid origin is 3 blocks below the start cell on each axis, so the start is always
        // the centre cell, index 3 + 3 * 7 = 24.
        int ox = (int) Math.floor(x) - HALF, oz = (int) Math.floor(z) - HALF;
        int start = HALF + HALF * SPAN;
        int gi = (int) Math.floor(px) - ox, gj = (int) Math.floor(pz) - oz;
        if (gi < 0 || gj < 0 || gi >= SPAN || gj >= SPAN) return -1;
        int goal = gi + gj * SPAN;
        // prev holds -2 for unvisited cells, -1 for the start and otherwise the cell it was
        // reached from.
        Arrays.fill(prev, -2);
        prev[start] = -1;
        int head = 0, tail = 0;
        queue[tail++] = start;
        while (head < tail && prev[goal] == -2) {
            int cur = queue[head++], ci = cur % SPAN, cj = cur / SPAN;
            for (int di = -1; di <= 1; di++) {
                for (int dj = -1; dj <= 1; dj++) {
                    int ni = ci + di, nj = cj + dj, nc = ni + nj * SPAN;
                    if ((di | dj) == 0 || ni < 0 || nj < 0 || ni >= SPAN || nj >= SPAN
                            || prev[nc] != -2) continue;
                    // The goal cell is exempt from the free test, and a diagonal move needs both
                    // orthogonal neighbours free so corners are not cut.
                    if (nc != goal && !c.free(ox + ni + 0.5, fy, oz + nj + 0.5)) continue;
                    if (di != 0 && dj != 0 && !(c.free(ox + ci + di + 0.5, fy, oz + cj + 0.5)
                            && c.free(ox + ci + 0.5, fy, oz + cj + dj + 0.5))) continue;
                    prev[nc] = cur;
                    queue[tail++] = nc;
                }
            }
        }
        if (prev[goal] == -2) return -1;
        int n = 0;
        // The path excludes start and goal and runs backwards, so path[0] is the cell next to the
        // goal.
        for (int k = prev[goal]; k >= 0 && k != start && n < path.length; k = prev[k]) path[n++] = k;
        double cx = x, cz = z, len = 0;
        int w = 0, from = n - 1;
        while (!clear(c, fy, cx, cz, px, pz)) {
            int pick = -1;
            // Scanning from the goal end picks the farthest path cell still in a clear line from
            // the current point.
            for (int k = 0; k <= from; k++) {
                double tx = ox + path[k] % SPAN + 0.5, tz = oz + path[k] / SPAN + 0.5;
                if (clear(c, fy, cx, cz, tx, tz)) { pick = k; break; }
            }
            // More than two waypoints, or no visible cell, rejects the route.
            if (pick < 0 || w >= 2) return -1;
            double tx = ox + path[pick] % SPAN + 0.5, tz = oz + path[pick] / SPAN + 0.5;
            len += Math.hypot(tx - cx, tz - cz);
            wayX[w] = tx;
            wayZ[w] = tz;
            w++;
            cx = tx;
            cz = tz;
            from = pick - 1;
            wayCount = w;
        }
        // Returns the summed length of all legs, ending with the straight leg to the target.
        return len + Math.hypot(px - cx, pz - cz);
    }

    static boolean aim(Cells c, int k, double x, double y, double z, float yawDeg, Pick out) {
        out.yaw = Float.NaN;
        out.wn = 0;
        if (k < 0) return false;
        // The 0.05 lift keeps a figure standing exactly on a block top from being floored into the
        // block below.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z), fy = (int) Math.floor(y + 0.05);
        double best = Double.MAX_VALUE;
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                int sx = bx + dx, sz = bz + dz;
                int sides = c.sides(k, sx, fy, sz);
                if (sides == 0) continue;
                for (int s = 0; s < 4; s++) {
                    if ((sides & 1 << s) == 0) continue;
                    float yaw = SIDE_YAW[s];
                    double a = Math.toRadians(yaw), fx = -Math.sin(a), fz = Math.cos(a);
                    double rx = -Math.cos(a), rz = -Math.sin(a);
                    // Example: slot 0 on the east face (yaw 90) gives the spot (sx + 1.615, sz +
                    // 0.845).
                    double px = sx + 0.5 - fx * HIT_F[k] - rx * HIT_R[k];
                    double pz = sz + 0.5 - fz * HIT_F[k] - rz * HIT_R[k];
                    if (Math.hypot(px - x, pz - z) > MAX_MOVE || !c.free(px, fy, pz) || c.taken(px, pz)) continue;
                    // way only writes wayCount when it adds a waypoint, so it is reset here for
                    // direct routes.
                    wayCount = 0;
                    double move = clear(c, fy, x, z, px, pz) ? Math.hypot(px - x, pz - z) : way(c, fy, x, z, px, pz);
                    if (move < 0 || move > MAX_WAY) continue;
                    // A 180 degree turn costs as much as 0.4 blocks of walking: a 2.0 walk with a
                    // 90 degree turn costs 2.2.
                    double cost = move + 0.4 * Math.abs(TownClient.wrap(yaw - yawDeg)) / 180.0;
                    if (cost < best) {
                        out.wn = wayCount;
                        for (int q = 0; q < wayCount; q++) {
                            out.wx[q] = wayX[q];
                            out.wz[q] = wayZ[q];
                        }
                        best = cost;
                        out.x = px;
                        out.z = pz;
                        out.yaw = yaw;
                        out.bx = sx;
                        out.by = fy;
                        out.bz = sz;
                    }
                }
            }
        }
        return !Float.isNaN(out.yaw);
    }

    private static final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private static final Pick PICK = new Pick();
    /**
     * Set by sample around the search so taken ignores the figure being placed.
     */
    private static TownClient.Fig owner;

    static int sidesOf(BlockState st, int k) {
        int kind = BlockRules.blockPoi(st);
        boolean ok = switch (k) {
            case 0 -> kind == 3 || kind == 40;
            case 1 -> kind == 23;
            case 2 -> kind == 22;
            case 3 -> kind == 34;
            case 4 -> kind == 5;
            default -> false;
        };
        if (!ok) return 0;
        // Blocks without a horizontal facing can be used from all four sides.
        if (!st.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return 0b1111;
        Direction d = st.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // Anvils are used along their long sides, so the facing is turned clockwise and both it
        // and its opposite are allowed.
        if (st.getBlock() instanceof AnvilBlock || st.is(BlockTags.ANVIL)) d = d.getClockWise();
        int s = side(d);
        return st.getBlock() instanceof AnvilBlock || st.is(BlockTags.ANVIL)
                ? 1 << s | 1 << side(d.getOpposite()) : 1 << s;
    }

    private static int side(Direction d) {
        return d == Direction.EAST ? 0 : d == Direction.WEST ? 1 : d == Direction.SOUTH ? 2 : 3;
    }

    private static final Cells WORLD = new Cells() {
        @Override
        public int sides(int k, int x, int y, int z) {
            ClientLevel l = Minecraft.getInstance().level;
            return l == null ? 0 : sidesOf(l.getBlockState(pos.set(x, y, z)), k);
        }

        @Override
        public boolean free(double x, int fy, double z) {
            ClientLevel l = Minecraft.getInstance().level;
            if (l == null) return false;
            for (int q = 0; q < 4; q++) {
                int cx = (int) Math.floor(x + ((q & 1) == 0 ? -BODY : BODY));
                int cz = (int) Math.floor(z + ((q & 2) == 0 ? -BODY : BODY));
                if (blocks(l, cx, fy, cz) || blocks(l, cx, fy + 1, cz)) return false;
            }
            // Besides a clear body box at two heights, the spot needs a blocking block under it.
            return blocks(l, (int) Math.floor(x), fy - 1, (int) Math.floor(z));
        }

        @Override
        public boolean taken(double x, double z) {
            for (TownClient.Bourg b : TownClient.bourgs()) {
                for (TownClient.Fig o : b.figs) {
                    if (o == owner || !o.placed || !o.visible()) continue;
                    double ox = o.px, oz = o.pz;
                    // A figure already at a station is tested at its stored standing spot, rebuilt
                    // from mineBack and mineSide the same way sample encodes them.
                    if (!Float.isNaN(o.mineYaw) && (o.act == 52
                            || o.act == 56 || acts(o.act))) {
                        double a = Math.toRadians(o.mineDir);
                        ox += Math.sin(a) * o.mineBack - Math.cos(a) * o.mineSide;
                        oz -= Math.cos(a) * o.mineBack + Math.sin(a) * o.mineSide;
                    }
                    // Spots within 0.6 on both axes of another figure count as taken.
                    if (Math.abs(ox - x) < 0.6 && Math.abs(oz - z) < 0.6) return true;
                }
            }
            return false;
        }
    };

    private static boolean blocks(ClientLevel l, int x, int y, int z) {
        BlockState s = l.getBlockState(pos.set(x, y, z));
        // Station blocks count as blocking even when they do not block motion; leaves never block
        // unless they are a station.
        return s.blocksMotion() && !s.is(BlockTags.LEAVES)
                || sidesOf(s, 0) + sidesOf(s, 1) + sidesOf(s, 2) + sidesOf(s, 3) + sidesOf(s, 4) != 0;
    }

    static boolean sample(TownClient.Fig f, double x, double y, double z, float yawDeg, int act) {
        f.mineBack = 0;
        f.mineSide = 0;
        f.mineYaw = Float.NaN;
        f.mineDir = yawDeg;
        f.mineRgb = -1;
        f.viaN = 0;
        f.viaI = 0;
        ClientLevel l = Minecraft.getInstance().level;
        if (l == null) return false;
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // All four corners of the search area must be in loaded chunks, otherwise the result is
        // false and no search runs.
        if (!l.hasChunk(bx - HALF >> 4, bz - HALF >> 4)
                || !l.hasChunk(bx + HALF >> 4, bz + HALF >> 4)
                || !l.hasChunk(bx - HALF >> 4, bz + HALF >> 4)
                || !l.hasChunk(bx + HALF >> 4, bz - HALF >> 4)) return false;
        owner = f;
        boolean found = aim(WORLD, slot(act), x, y, z, yawDeg, PICK);
        owner = null;
        // true with a NaN mineYaw means the search ran and found nothing.
        if (!found) return true;
        double a = Math.toRadians(PICK.yaw), fx = -Math.sin(a), fz = Math.cos(a);
        double rx = -Math.cos(a), rz = -Math.sin(a);
        double ox = PICK.x - x, oz = PICK.z - z;
        f.mineYaw = f.mineDir = PICK.yaw;
        // The spot is stored relative to the figure in its new facing frame, back and side;
        // example at yaw 0: offset (0.3, -1.0) gives mineBack 1.0 and mineSide -0.3.
        f.mineBack = (float) -(ox * fx + oz * fz);
        f.mineSide = (float) (ox * rx + oz * rz);
        for (int q = 0; q < PICK.wn; q++) {
            double wx = PICK.wx[q] - x, wz = PICK.wz[q] - z;
            f.viaB[q] = (float) -(wx * fx + wz * fz);
            f.viaS[q] = (float) (wx * rx + wz * rz);
        }
        f.viaN = (byte) PICK.wn;
        return true;
    }
}
