/*
 * Keeps nearby figures from overlapping on the client by giving each one a small horizontal offset
 * (sepX, sepZ) that is updated every tick. tick collects the placed figures of the current
 * dimension that are not faded or removed and lie within 96 blocks of the player, then sweeps them
 * in x order so pair can add opposing pushes into pushX/pushZ for each overlapping pair. move then
 * turns each figure's push into a bounded step of its offset, checked against blocks by free, or
 * eases the offset back toward zero when nothing pushes. The static near list is shared by tick
 * and move and must still hold the gathered figures while every move runs.
 */
package com.solvinix.client.town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

final class TownSpace {
    private TownSpace() {
    }

    /**
     * Clearance between two figure centres; it is multiplied by 0.8 for each child in the pair, so
     * two children need only 0.95 * 0.8 * 0.8 = 0.608.
     */
    private static final double ROOM = 0.95;
    /**
     * Cap on the offset length, so a figure is never shown more than 1.3 blocks from its own
     * position.
     */
    private static final double MAX = 1.3;
    private static final double NEAR = 96.0;
    /**
     * STEP is the longest offset change per tick; RETURN is how much the offset length shrinks per
     * tick once nothing pushes.
     */
    private static final float STEP = 0.12f;
    private static final float RETURN = 0.04f;
    private static final double SEAT_MIN = 0.5;

    private static final List<TownClient.Fig> near = new ArrayList<>();
    /**
     * When set, tick zeroes the offsets of the gathered figures and skips all separation.
     */
    static boolean off;

    static void tick(Level level, double px, double pz,
                     Iterable<TownClient.Bourg> bourgs, String dim) {
        near.clear();
        for (TownClient.Bourg b : bourgs) {
            if (!b.dim.equals(dim)) continue;
            for (TownClient.Fig f : b.figs) {
                if (!f.placed) continue;
                // Pushes are rebuilt from zero each tick, including for figures that are skipped
                // just below.
                f.pushZ = 0.0f;
                f.pushX = 0.0f;
                double dx = f.x - px;
                double dz = f.z - pz;
                // Skipped figures lose 10% of their offset per tick instead of snapping back.
                if (f.alpha <= 0.05f || f.removed || dx * dx + dz * dz >= NEAR * NEAR) {
                    f.sepX *= 0.90f;
                    f.sepZ *= 0.90f;
                    continue;
                }
                near.add(f);
            }
        }
        if (off) {
            for (TownClient.Fig f : near) {
                f.sepZ = 0.0f;
                f.sepX = 0.0f;
            }
            return;
        }

        // Sweep along x so only figures within ROOM on that axis are compared.
        near.sort((a, c) -> Double.compare(a.x, c.x));
        for (int i = 0; i < near.size(); i++) {
            TownClient.Fig a = near.get(i);
            for (int j = i + 1; j < near.size(); j++) {
                TownClient.Fig c = near.get(j);
                // near is sorted by x, so once the x gap alone exceeds ROOM no later figure can
                // overlap a.
                if (c.x - a.x > ROOM) break;
                pair(a, c);
            }
        }
        for (TownClient.Fig f : near) {
            move(level, f);
        }
        near.clear();
    }

    private static void pair(TownClient.Fig a, TownClient.Fig c) {
        // A height gap above 1.4 puts the figures on different levels, so they never push each
        // other.
        if (Math.abs(a.y - c.y) > 1.4) return;
        boolean sa = fixed(a);
        boolean sc = fixed(c);
        double dx = c.x - a.x;
        double dz = c.z - a.z;
        double room = ROOM * (a.child() ? 0.80 : 1.0) * (c.child() ? 0.80 : 1.0);
        double d2 = dx * dx + dz * dz;
        if (d2 >= room * room) return;
        // Two fixed figures are left alone if both are acting, or if both are seated and at least
        // 0.5 apart.
        if (sa && sc && (acting(a) && acting(c) || seated(a) && seated(c) && d2 >= 0.25)) return;

        double d = Math.sqrt(d2);
        if (d < 0.05) {
            // Since & binds looser than +, the sum is masked to 0..255 and mapped to an angle in
            // one turn; it depends only on the two seeds, so a stacked pair splits the same way
            // every tick.
            double ang = (a.seed * 31 + c.seed & 255) / 255.0 * 3.141592653589793 * 2.0;
            dx = Math.cos(ang);
            dz = Math.sin(ang);
        } else {
            dx /= d;
            dz /= d;
            if (a.walking || c.walking) {
                // Bend the push sideways so walkers slide past each other.
                double k = 0.6;
                // Example: unit direction (1, 0) becomes (1, 0.6), about (0.857, 0.514) after
                // normalising.
                double sx = -dz * k, sz = dx * k;
                dx += sx;
                dz += sz;
                double n = Math.hypot(dx, dz);
                dx /= n;
                dz /= n;
            }
        }
        // A free figure takes half the overlap when its partner is also free and all of it when
        // the partner is fixed; when both are fixed exactly one moves, preferring the one whose
        // partner is seated or acting, else the higher id.
        float ka = sa ? 0.0f : 0.5f;
        float kc = sc ? 0.0f : 0.5f;
        if (sa && sc) {
            boolean moveA = seated(c) || acting(c) || !seated(a) && !acting(a) && a.id > c.id;
            ka = moveA ? 1.0f : 0.0f;
            kc = moveA ? 0.0f : 1.0f;
        } else if (sa) {
            kc = 1.0f;
        } else if (sc) {
            ka = 1.0f;
        }
        // Example: room 0.95 and distance 0.55 give overlap 0.4, so two free figures each get 0.2
        // along the line.
        float o = (float) (room - d);
        a.pushX -= (float) dx * o * ka;
        a.pushZ -= (float) dz * o * ka;
        c.pushX += (float) dx * o * kc;
        c.pushZ += (float) dz * o * kc;
    }

    private static void move(Level level, TownClient.Fig f) {
        float len = (float) Math.hypot(f.pushX, f.pushZ);
        if (len > 0.02f) {
            // The step is half the push, capped at STEP: a 0.4 push moves 0.12, a 0.1 push moves
            // 0.05.
            float k = Math.min(STEP, len * 0.5f) / len;
            float nx = f.sepX + f.pushX * k;
            float nz = f.sepZ + f.pushZ * k;
            float l = (float) Math.hypot(nx, nz);
            if (l > MAX) {
                nx *= (float) (MAX / l);
                nz *= (float) (MAX / l);
            }
            if (free(level, f, nx, nz)) {
                f.sepX = nx;
                f.sepZ = nz;
                return;
            }

            // If the direct step is blocked, try the same step turned 90 degrees each way; these
            // are rejected rather than clamped when they exceed MAX.
            float tx = f.sepX - f.pushZ * k;
            float tz = f.sepZ + f.pushX * k;
            if (Math.hypot(tx, tz) <= MAX && free(level, f, tx, tz)) {
                f.sepX = tx;
                f.sepZ = tz;
                return;
            }
            tx = f.sepX + f.pushZ * k;
            tz = f.sepZ - f.pushX * k;
            if (Math.hypot(tx, tz) <= MAX && free(level, f, tx, tz)) {
                f.sepX = tx;
                f.sepZ = tz;
            }
            return;
        }

        float l = (float) Math.hypot(f.sepX, f.sepZ);
        if (l < 0.001f) {
            f.sepZ = 0.0f;
            f.sepX = 0.0f;
            return;
        }
        // Example: an offset of length 0.2 gives k = 0.8, so it shrinks by exactly 0.04; lengths
        // below 0.04 give k = 0 and reach zero.
        float k = Math.max(0.0f, 1.0f - RETURN / l);

        // (hx, hz) is where the figure would stand after shrinking; the shrink is skipped if that
        // spot is within clearance plus 0.02 of another gathered figure.
        double hx = f.x - f.sepX * (1.0f - k);
        double hz = f.z - f.sepZ * (1.0f - k);
        for (TownClient.Fig o : near) {
            if (o == f || Math.abs(o.y - f.y) > 1.4) continue;
            double room = ROOM * (o.child() ? 0.80 : 1.0) * (f.child() ? 0.80 : 1.0) + 0.02;
            if ((o.x - hx) * (o.x - hx) + (o.z - hz) * (o.z - hz) < room * room) return;
        }
        f.sepX *= k;
        f.sepZ *= k;
    }

    private static final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    private static boolean free(Level level, TownClient.Fig f, float nx, float nz) {
        // f.x already includes the current offset, so subtracting sepX gives the figure's own spot
        // before nx is added.
        double bx = f.x - f.sepX + nx;
        double bz = f.z - f.sepZ + nz;
        for (int i = 0; i < 4; i++) {
            double x = bx + ((i & 1) == 0 ? -0.25 : 0.25);
            double z = bz + ((i & 2) == 0 ? -0.25 : 0.25);
            if (TownClient.solid(level, x, f.y + 0.7, z)
                    || TownClient.solid(level, x, f.y + 1.6, z)) return false;
        }
        double g = TownClient.ground(level, bx, f.y, bz);
        // The candidate needs ground within 0.6 of the figure's height and no fluid in the block
        // at its feet.
        if (Double.isNaN(g) || Math.abs(g - f.y) > 0.6) return false;
        return level.getFluidState(pos.set(Mth.floor(bx), Mth.floor(f.y - 0.1), Mth.floor(bz))).isEmpty();
    }

    private static boolean acting(TownClient.Fig f) {
        // Acting covers the 0x20 flag, a scene with a k value, an inn link, or a hit timer that
        // has not yet run out.
        return (f.flags & 0x20) != 0
                || f.scene != null && f.scene.k != null
                || f.inn != null
                || f.hitUntil > TownClient.localTicks();
    }

    private static boolean seated(TownClient.Fig f) {
        int a = f.act;
        return !f.walking && (a == 8
                || a == 33
                || a == 46
                || a == 43
                || a == 96
                || a == 106
                || a == 89
                || a == 82
                || TownPosesInn.seated(a));
    }

    private static boolean fixed(TownClient.Fig f) {
        if (acting(f)) return true;
        if (f.walking) return false;
        int a = f.act;
        // A figure that is neither acting nor walking counts as fixed unless its act is negative
        // or one of 14, 1, 10, 12.
        return a != 14 && a != 1 && a != 10
                && a != 12 && a >= 0;
    }
}
