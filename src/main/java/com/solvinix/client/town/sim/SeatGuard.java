/*
 * Stops two figures from using the same seat POI (POI kind 9). guard screens each new sit intent.
 * If the seat is free, it books the seat on the figure through seatPoi, seatFrom and seatUntil. If
 * not, it tries the nearest free seats in range. Failing that, it turns the intent into a kind-2
 * intent next to the original POI. recheck runs every RECHECK ticks per town. It drops a held seat
 * found occupied and resubmits the current intent to leave on the next tick with flag bit 0
 * cleared.
 */
package com.solvinix.client.town.sim;

import com.solvinix.client.town.TownSimBridge;
import com.solvinix.town.SeatOccupancy;
import com.solvinix.town.sim.PoiTable;

import java.util.Arrays;

final class SeatGuard {
    static final int RECHECK = 20;
    static final int REACH = 24;
    static final int PROBES = 6;
    static final int MIN_LEFT = 40;

    private SeatGuard() {}

    static SimIntent guard(ClientBourg b, ClientBourg.Fig f, SimIntent in) {
        // Any existing booking is cut to end at the new departure, so the old and new seat windows
        // cannot overlap.
        if (f.seatPoi >= 0) f.seatUntil = Math.min(f.seatUntil, in.depart());
        if (in.kind() != 1 || in.poiId() < 0) return in;
        PoiTable t = b.town.pois;
        int i = t.indexOf(in.poiId());
        if (i < 0 || t.kind(i) != 9) return in;
        if (SeatOccupancy.off || !taken(b, f, i, in.depart(), in.actEnd(), false)) {
            book(f, t.id(i), in.depart(), in.actEnd());
            return in;
        }
        var other = other(b, f, i, in);
        return other != null ? other : beside(b, f, in);
    }

    static void recheck(ClientBourg b, long now, long local) {
        // Adding b.id spreads towns across different ticks of each 20-tick cycle.
        if (SeatOccupancy.off || Math.floorMod(local + b.id, RECHECK) != 0) return;
        PoiTable t = b.town.pois;
        for (var f : b.figs) {
            // Skips figures not yet seated, with fewer than MIN_LEFT ticks left, or with queued,
            // repath, held or missing current work.
            if (f == null || f.seatPoi < 0 || now < f.seatFrom || now + MIN_LEFT >= f.seatUntil
                    || !f.sched.isEmpty() || f.repath != null || f.held != null || f.cur == null) continue;
            var cur = f.cur.in;
            if (cur.kind() != 1 || cur.poiId() != f.seatPoi) continue;
            int i = t.indexOf(f.seatPoi);
            if (i < 0 || !taken(b, f, i, now, now + 1, true)) continue;
            f.seatPoi = -1;
            b.submit(f, new SimIntent(cur.figId(), cur.kind(), cur.poiId(), cur.ring(),
                    cur.dx(), cur.dz(), now + 1, cur.actEnd(), cur.activity(),
                    cur.flags() & ~1, cur.facing(), cur.speed()));
        }
    }

    private static boolean taken(ClientBourg b, ClientBourg.Fig self, int i, long from, long until, boolean recheck) {
        PoiTable t = b.town.pois;
        int id = t.id(i);
        // Other figures' bookings count only on first placement and use half-open windows. A
        // recheck goes straight to the position probes.
        if (!recheck) {
            for (var o : b.figs) {
                if (o != null && o != self && o.seatPoi == id && o.seatFrom < until && o.seatUntil > from)
                    return true;
            }
        }
        int x = t.x(i), y = t.y(i), z = t.z(i);
        return TownSimBridge.figureOn(b.dim, x, y, z, b.id, recheck)
                || SeatOccupancy.taken(b.level, x, y, z);
    }

    private static SimIntent other(ClientBourg b, ClientBourg.Fig f, int i, SimIntent in) {
        PoiTable t = b.town.pois;
        boolean anim = TownClientSim.isAnim(b.id);
        int x0 = t.x(i), z0 = t.z(i), k = 0;
        long[] cand = new long[t.size()];
        for (int j = 0; j < t.size(); j++) {
            // Candidates are other seat POIs alive at departure. When the town is animated, POIs
            // whose id low byte is 200 or more are also skipped.
            if (j == i || t.kind(j) != 9 || !t.alive(j, in.depart()) || anim && (t.id(j) & 0xFF) >= 200) continue;
            long dx = t.x(j) - x0, dz = t.z(j) - z0, d = dx * dx + dz * dz;
            // squared distance in the high bits, table index in the low 24 bits, so sorting orders by distance
            if (d <= (long) REACH * REACH) cand[k++] = (d << 24) | (long) j;
        }
        Arrays.sort(cand, 0, k);
        int probes = 0;
        // At most PROBES (6) candidates are tested, nearest first. Each occupied one still uses up
        // a probe.
        for (int q = 0; q < k && probes < PROBES; q++) {
            // Keeps the low 24 bits to get the table index back. For example, d 9 and j 5 encode
            // as 9<<24|5, which gives 5.
            int j = (int) (cand[q] & 0xFFFFFF);
            probes++;
            if (taken(b, f, j, in.depart(), in.actEnd(), false)) continue;
            book(f, t.id(j), in.depart(), in.actEnd());
            // Ring -1 and an offset from the town origin, clamped to the byte range, aim the
            // figure at the new seat. Facing comes from the seat's yaw.
            return new SimIntent(in.figId(), 1, t.id(j), -1,
                    clamp(t.x(j) - b.ox), clamp(t.z(j) - b.oz), in.depart(), in.actEnd(),
                    in.activity(), in.flags(), t.yaw(j) & 0xFF, in.speed());
        }
        return null;
    }

    private static SimIntent beside(ClientBourg b, ClientBourg.Fig f, SimIntent in) {
        f.seatPoi = -1;
        // Because + binds tighter than &, the ring is (id*5+3)&7. For example, id 2 gives ring 5.
        // Activity is forced to 1 and the booking is already cleared.
        return new SimIntent(in.figId(), 2, in.poiId(), f.id * 5 + 3 & 7,
                in.dx(), in.dz(), in.depart(), in.actEnd(), 1,
                in.flags(), in.facing(), in.speed());
    }

    private static void book(ClientBourg.Fig f, int poiId, long from, long until) {
        f.seatPoi = poiId;
        f.seatFrom = from;
        f.seatUntil = until;
    }

    private static int clamp(int d) {
        // Keeps offsets within -127..127 so they fit a signed byte.
        return Math.max(-127, Math.min(127, d));
    }
}
