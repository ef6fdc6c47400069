/*
 * Keeps a client-side cache of inn interiors, keyed by bourg and inn kind, and turns each inn
 * member into TownFigure trips that it applies to town figures through TownClient. onPacket
 * rebuilds the layout and reconciles members, keeping existing ones that match on fig, arrive,
 * role and seat, and releases figures whose members drop out. tick then calls drive for every
 * member each frame; drive recomputes a phase and reapplies a trip only when the phase, or the
 * figure's start, state or activity, differs from what was last applied. place sets figure heights
 * inside the layout, and life plays toasts, laughs and serving lines near a taverne. The static
 * scratch buffers CS and MP are shared by all these methods, so calls must stay on one thread, and
 * each path result must be read before the next path call.
 */
package com.solvinix.client.town;

import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.network.town.BourgInnAskPacket;
import com.solvinix.network.town.BourgInnPacket;
import com.solvinix.network.town.TownFigure;
import com.solvinix.town.sim.BlockRules;
import com.solvinix.town.sim.InnRules;
import com.solvinix.town.sim.SimHash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TownInnClient {

    /**
     * Cap on cached inns; when it is reached, onPacket evicts the earliest-inserted entry of the
     * insertion-ordered map.
     */
    static final int MAX_INNS = 32;
    /**
     * Horizontal radius in blocks around the door; tick compares it squared against the player's
     * distance to decide whether life runs.
     */
    private static final double NEAR = 24.0;

    private TownInnClient() {}

    /**
     * One member's schedule plus a snapshot of what drive last applied to its figure; fig is
     * masked to 7 bits and metier to 0..255.
     */
    static final class Mem {
        final Inn inn;
        final int fig;
        final int seed;
        final int metier;
        final int role;
        final int seat;
        long arrive;
        /**
         * leave can be moved by a later packet, which resets the exit fields in onPacket.
         */
        long leave;
        /**
         * Long.MIN_VALUE never equals a computed phase, so the first drive call always applies a
         * trip.
         */
        long phase = Long.MIN_VALUE;
        long appliedStart = Long.MIN_VALUE;
        int appliedState = -1;
        int appliedAct = -1;
        /**
         * Once set, drive skips the member and letGo no longer sends a stop trip for it.
         */
        boolean done;
        /**
         * Recomputed by drive for patrons; read by place, life and toast.
         */
        boolean seated;
        float tableFwd;
        float tableUp = Float.NaN;
        /**
         * Cell the exit walk starts from; -1 until computed at leave time.
         */
        int outFrom = -1;
        /**
         * Integer.MIN_VALUE means not yet computed; for patrons a negative seatWalk result means
         * the seat is unreachable and drive marks the member done.
         */
        int walk = Integer.MIN_VALUE;
        int walkOut = Integer.MIN_VALUE;

        Mem(Inn inn, BourgInnPacket.Member m) {
            this.inn = inn;
            this.fig = m.fig() & 0x7f;
            this.seed = m.seed();
            this.metier = m.metier() & 0xFF;
            this.role = m.role();
            this.seat = m.seat();
            this.arrive = m.arrive();
            this.leave = m.leave();
        }
    }

    /**
     * Interior of one inn kind in one bourg; a change of rev drops all members, and the three
     * fields ending the class remember the last effect slot so each effect fires once per slot.
     */
    static final class Inn {
        final int bourgId;
        final int kind;
        long key;
        int rev = -1;
        InnRules.Layout layout;
        long start;
        int seed;
        final List<Mem> mems = new ArrayList<>(12);
        long clinkRound = Long.MIN_VALUE;
        long laughSlot = Long.MIN_VALUE;
        long serveLeg = Long.MIN_VALUE;

        Inn(int bourgId, int kind) {
            this.bourgId = bourgId;
            this.kind = kind;
        }

        /**
         * Kind 0 alone gets toasts, table rounds and table-height measuring.
         */
        boolean taverne() {
            return kind == 0;
        }
    }

    private static final Map<Integer, Inn> INNS = new LinkedHashMap<>();

    public static void onPacket(BourgInnPacket msg) {
        int kind = msg.kind();

        if (!InnRules.interior(kind)) {
            return;
        }
        // Packs bourg and kind into one key, which stays unique while kind is below 16; for
        // example bourg 3, kind 2 gives 50.
        int k = msg.bourgId() * 16 + kind;
        Inn inn = INNS.get(k);
        if (inn == null) {
            // A packet with a zero key and no members creates no entry for an inn not already
            // cached.
            if (msg.key() == 0L && msg.members().isEmpty()) {
                return;
            }

            // Evicting releases the old inn's members, so their figures get a stop trip instead of
            // staying attached to a dead inn.
            if (INNS.size() >= MAX_INNS) {
                Iterator<Integer> it = INNS.keySet().iterator();
                Inn old = INNS.get(it.next());
                it.remove();

                if (old != null) {
                    for (Mem m : old.mems) {
                        letGo(old, m);
                    }
                }
            }
            inn = new Inn(msg.bourgId(), kind);
            INNS.put(k, inn);
        }

        if (msg.layout()) {
            // cells holds x,y,z offsets from the door in triples; n takes the shorter of kinds and
            // cells/3, so 10 cell values with 4 kinds gives n = 3.
            int n = Math.min(msg.kinds().length, msg.cells().length / 3);
            int[] xs = new int[n], ys = new int[n], zs = new int[n];
            for (int i = 0; i < n; i++) {
                xs[i] = msg.doorX() + msg.cells()[i * 3];
                ys[i] = msg.doorY() + msg.cells()[i * 3 + 1];
                zs[i] = msg.doorZ() + msg.cells()[i * 3 + 2];
            }

            // An empty layout is stored as null, which makes tick skip the inn.
            inn.layout = n > 0
                ? InnRules.build(kind, msg.doorX(), msg.doorY(), msg.doorZ(), n, xs, ys, zs, msg.kinds())
                : null;

            // Both rev checks run before rev is updated, so on a new rev the figures are released
            // first and then the list is emptied.
            if (inn.rev != msg.rev()) {
                for (Mem m : inn.mems) {
                    letGo(inn, m);
                }
            }

            if (inn.rev != msg.rev()) {
                inn.mems.clear();
            }
            inn.rev = msg.rev();
        }
        // Members are applied only with a built, usable layout of the same rev as the packet.
        boolean layoutOk = inn.layout != null && inn.rev == msg.rev() && inn.layout.usable();

        // Members arrived without a usable layout, so the layout is requested from the server,
        // rate-limited by ask.
        if (!layoutOk && !msg.layout() && !msg.members().isEmpty()) {
            ask(msg.bourgId());
        }

        inn.key = msg.key();
        inn.start = msg.start();
        inn.seed = msg.seed();
        List<Mem> next = new ArrayList<>(msg.members().size());
        for (BourgInnPacket.Member m : msg.members()) {
            // Without a usable layout, next stays empty and every current member is released
            // below.
            if (!layoutOk) {
                break;
            }
            Mem kept = null;
            // A member counts as the same one when fig, arrive, role and seat all match; leave may
            // differ.
            for (Mem o : inn.mems) {
                if (o.fig == (m.fig() & 0x7f) && o.arrive == m.arrive()
                        && o.role == m.role() && o.seat == m.seat()) {
                    kept = o;
                    break;
                }
            }

            if (kept != null) {
                // A moved leave time clears the exit state, so drive recomputes the exit from the
                // new leave.
                if (kept.leave != m.leave()) {
                    kept.leave = m.leave();
                    kept.phase = Long.MIN_VALUE;
                    kept.outFrom = -1;
                    kept.walkOut = Integer.MIN_VALUE;
                }
                next.add(kept);
            } else {
                next.add(new Mem(inn, m));
            }
        }

        // Mem keeps reference equality, so contains finds exactly the objects carried into next.
        for (Mem o : inn.mems) {
            if (!next.contains(o)) {
                letGo(inn, o);
            }
        }
        inn.mems.clear();
        inn.mems.addAll(next);

        // An inn with a zero key and no members is dropped from the cache.
        if (inn.key == 0L && inn.mems.isEmpty()) {
            INNS.remove(k);
        }
    }

    /**
     * Acts only while the figure still points at this member; an unfinished member whose trip is
     * still the one drive applied gets a stop trip at its current cell, lasting from now to now +
     * 10.
     */
    private static void letGo(Inn inn, Mem m) {
        TownClient.Bourg b = TownClient.bourg(inn.bourgId);
        TownClient.Fig f = b == null ? null : b.find(m.fig);

        if (f == null || f.inn != m) {
            return;
        }
        f.inn = null;

        // If startTick differs, something else has replaced the trip, so the figure is only
        // detached.
        if (m.done || f.startTick != m.appliedStart) return;

        // Rounding up starts the stop at or after the current clock.
        long now = (long) Math.ceil(TownClock.now());
        // Snaps to the layout cell under the figure when there is one, otherwise uses the floored
        // position and hintY.
        int c = inn.layout == null ? -1 : inn.layout.at((int) Math.floor(f.px), (int) Math.floor(f.pz));
        int x = c >= 0 ? inn.layout.x[c] : (int) Math.floor(f.px);
        int y = c >= 0 ? inn.layout.y[c] : (int) Math.floor(f.hintY);
        int z = c >= 0 ? inn.layout.z[c] : (int) Math.floor(f.pz);
        // Point coordinates are relative to the bourg origin ox, oy, oz.
        TownFigure stop = new TownFigure((byte) m.fig, m.seed, (byte) m.metier,
            (byte) 2, (byte) 0, now, (byte) 7,
            List.of(TownFigure.Point.of(x - b.ox, y - b.oy, z - b.oz)), (byte) 15,
            (byte) 0, now + 10L, (byte) -1);
        TownClient.apply(b, stop);
    }

    /**
     * Starts at -1000 so the first ask is never blocked.
     */
    private static long lastAsk = -1000L;

    private static void ask(int bourgId) {
        long now = TownClient.localTicks();
        // At most one request per 20 local ticks, shared across all bourgs, so an ask for one
        // bourg can suppress another within that window.
        if (now - lastAsk < 20L) {
            return;
        }
        lastAsk = now;
        PacketDistributor.sendToServer(new BourgInnAskPacket(bourgId));
    }

    /**
     * A negative id clears every inn; otherwise removes that bourg's inns without passing their
     * members to letGo.
     */
    static void forget(int bourgId) {
        if (bourgId < 0) {
            clear();
            return;
        }
        INNS.values().removeIf(i -> i.bourgId == bourgId);
    }

    static void clear() {
        INNS.clear();
    }
    /**
     * Skips inns whose bourg is unknown or whose layout is null, drives every member, then runs
     * life when the player is within NEAR of the door.
     */
    static void tick(Player self, double T) {
        if (INNS.isEmpty()) return;
        for (Iterator<Inn> it = INNS.values().iterator(); it.hasNext(); ) {
            Inn inn = it.next();
            TownClient.Bourg b = TownClient.bourg(inn.bourgId);
            if (b == null) continue;

            if (inn.layout == null) continue;
            for (Mem m : inn.mems) {
                drive(b, inn, m, T);
            }

            InnRules.Layout l = inn.layout;
            double dx = l.doorX + 0.5 - self.getX();
            double dz = l.doorZ + 0.5 - self.getZ();
            if (dx * dx + dz * dz < NEAR * NEAR) {
                life(b, inn, T);
            }
        }
    }

    /**
     * Path buffer filled by the InnRules path functions; only the first k entries returned by each
     * call are valid.
     */
    private static final int[] CS = new int[256];

    private static void drive(TownClient.Bourg b, Inn inn, Mem m, double T) {
        // Members are ignored until one tick before arrival.
        if (m.done || T < m.arrive - 1) return;

        TownClient.Fig f = b.find(m.fig);
        InnRules.Layout l = inn.layout;

        TownFigure tf;
        long phase;
        // Roles 1 and 2 follow the staff schedule; any other role is a patron walking to a seat.
        if (m.role == 1 || m.role == 2) {
            phase = tavPhase(inn, m, T);
            // Nothing is reapplied while the figure still carries this member's trip unchanged;
            // any drift in phase, start, state or activity triggers a rebuild.
            if (f != null && f.inn == m && phase == m.phase && f.startTick == m.appliedStart
                && f.state == m.appliedState && f.activity == m.appliedAct) {
                return;
            }
            tf = tavTrip(b, inn, m, phase);
        } else {

            // A seat index outside the layout ends the member.
            if (m.seat < 0 || m.seat >= l.seats) {
                m.done = true;
                return;
            }
            if (m.walk == Integer.MIN_VALUE) {
                // The walk-in time is computed once and cached.
                m.walk = InnRules.seatWalk(l, m.seat, CS);
            }
            int walk = m.walk;
            if (walk < 0) {
                m.done = true;
                return;
            }
            // The exit start cell and exit walk time are fixed once, at the first frame past
            // leave.
            if (T >= m.leave && m.walkOut == Integer.MIN_VALUE) {
                outOf(inn, m, walk);
            }

            // Phase 1 before leave, 2 during the exit walk plus a 12-tick margin, 3 afterwards;
            // with leave 1000 and walkOut 30, phase 2 lasts from T 1000 to 1042.
            phase = T < m.leave ? 1L
                : T < m.leave + Math.max(0, m.walkOut) + 12L ? 2L : 3L;
            m.seated = phase == 1L && T >= m.arrive + walk;
            if (f != null && f.inn == m && phase == m.phase && f.startTick == m.appliedStart
                && f.state == m.appliedState && f.activity == m.appliedAct) {
                return;
            }
            tf = patronTrip(b, inn, m, (int) phase, walk);
        }
        if (tf == null) return;

        // A trip that already carries activity 15 keeps it; otherwise actOf picks one.
        int act = tf.activity() == 15 ? 15 : actOf(inn, m, phase);
        TownClient.apply(b, tf);
        // Looked up again because apply may create or replace the figure.
        f = b.find(m.fig);
        if (f == null) return;

        if (tf.state() != 0 && tf.activity() != 15) f.activity = act;
        // tableUp is NaN until the table height has been measured
        if (m.tableUp != m.tableUp && m.role == 0) {
            // Only taverne patrons measure a table height; -1 means none.
            if (inn.taverne()) tableSetting(m);
            else m.tableUp = -1F;
        }
        // A state-0 trip detaches the figure and finishes the member.
        f.inn = tf.state() == 0 ? null : m;
        m.phase = phase;
        // Snapshot compared by the early-out checks on later frames.
        m.appliedStart = f.startTick;
        m.appliedState = f.state;
        m.appliedAct = f.activity;
        if (tf.state() == 0) m.done = true;
    }

    /**
     * Maps role and inn kind to an activity code; role 1 in kinds other than 2, 3 and 4 uses 242
     * at home or on return legs and 241 on outbound table legs.
     */
    private static int actOf(Inn inn, Mem m, long phase) {
        if (m.role == 2) return 247;
        if (m.role != 1) switch (inn.kind) {
            case 3: return 243;
            case 4: return 244;
            default: return 240;
        }
        switch (inn.kind) {
            case 2: return 2;
            case 3: return 245;
            case 4: return 246;
            default: return phase == 1L ? 242 : (phase & 1L) == 0 ? 241 : 242;
        }
    }

    /**
     * Fixes the exit start cell and exit walk time; a patron leaving before reaching its seat
     * starts from its estimated spot on the door-to-seat path.
     */
    private static void outOf(Inn inn, Mem m, int walk) {
        InnRules.Layout l = inn.layout;
        int seatCell = l.seat[m.seat];
        m.outFrom = seatCell;
        long into = m.leave - m.arrive;
        if (into < walk) {
            int k = InnRules.path(l, l.door, seatCell, CS);
            // Distance covered is into * 7 / 100 blocks, so 50 ticks in gives 3.5 blocks along the
            // path.
            double d = Math.max(0L, into) * 7L / 100.0;
            double px = l.doorX, pz = l.doorZ;
            int at = l.door;
            for (int i = 0; i < k; i++) {
                int c = CS[i];
                double seg = Math.hypot(l.x[c] - px, l.z[c] - pz);
                // The point where d falls inside a segment is interpolated and rounded to a cell;
                // a non-floor cell falls back to the previous path cell or the door.
                if (d <= seg && seg > 1e-9) {
                    double u = d / seg;
                    int hit = l.at((int) Math.floor(px + (l.x[c] - px) * u + 0.5),
                        (int) Math.floor(pz + (l.z[c] - pz) * u + 0.5));

                    at = l.floor(hit) ? hit : (i > 0 ? CS[i - 1] : l.door);
                    break;
                }
                d -= seg;
                px = l.x[c];
                pz = l.z[c];
                // Only floor cells become the fallback position.
                at = l.floor(c) ? c : at;
            }
            m.outFrom = at;
        }
        // Starting at the door counts as a one-block walk; when no path is found, the walk-in time
        // is reused.
        int k = m.outFrom == l.door ? 1 : InnRules.path(l, m.outFrom, l.door, CS);
        m.walkOut = k == 0 ? walk : InnRules.walkTicks(
            k == 1 ? 1.0 : InnRules.length(l, CS, k, false, true), 7);
    }

    /**
     * Phase 3 ends the member at leave + walkOut + 12; phase 1 walks door to seat from arrive to
     * leave facing the seat yaw; phase 2 walks to the door and ends two ticks before phase 3.
     */
    private static TownFigure patronTrip(TownClient.Bourg b, Inn inn, Mem m, int phase, int walk) {
        InnRules.Layout l = inn.layout;
        int seatCell = l.seat[m.seat];
        if (phase == 3) return inside(m, m.leave + Math.max(0, m.walkOut) + 12L);
        int k = phase == 1 ? InnRules.path(l, l.door, seatCell, CS)
            : (m.outFrom == l.door ? 0 : InnRules.path(l, l.safe(m.outFrom), l.door, CS));
        // With no path to the seat, drive gets null and applies nothing.
        if (k == 0 && phase == 1) return null;
        List<TownFigure.Point> pts = new ArrayList<>(k + 2);
        if (phase == 1) {
            pts.add(doorPoint(b, l));
            for (int i = 0; i < k; i++) {
                pts.add(cellPoint(b, l, CS[i]));
            }
            return new TownFigure((byte) m.fig, m.seed, (byte) m.metier, (byte) 1,
                (byte) 1, m.arrive, (byte) 7, pts,
                (byte) 1, (byte) l.seatYaw[m.seat], m.leave, (byte) -1);
        } else {
            // Already at the door, the trip is the door cell followed by the door point.
            if (k == 0) pts.add(cellPoint(b, l, l.door));
            for (int i = 0; i < k; i++) pts.add(cellPoint(b, l, CS[i]));
            pts.add(doorPoint(b, l));
            return new TownFigure((byte) m.fig, m.seed, (byte) m.metier, (byte) 1,
                (byte) 0, m.leave, (byte) 7, pts,
                (byte) 15, (byte) 0, m.leave + Math.max(0, m.walkOut) + 10L, (byte) -1);
        }
    }

    /**
     * Time the first table round starts: arrive plus walk to home plus 40; arrive 100 with walk 25
     * gives 165, and the walk is cached in m.walk.
     */
    private static long rounds(Inn inn, Mem m) {
        if (m.walk == Integer.MIN_VALUE) {
            InnRules.Layout l = inn.layout;
            int home = home(inn, m);
            int k = home < 0 ? 0 : InnRules.path(l, l.door, home, CS);
            m.walk = k == 0 ? 0 : InnRules.walkTicks(InnRules.length(l, CS, k, true, false), 7);
        }
        return m.arrive + Math.max(0, m.walk) + 40L;
    }

    private static int home(Inn inn, Mem m) {
        InnRules.Layout l = inn.layout;
        // Role 2 stays at the extra cell; other staff stay at the counter.
        return m.role == 2 ? l.extra : l.counter;
    }

    private static boolean rounder(Inn inn, Mem m) {
        // Only role 1 in a taverne with at least one table makes table rounds.
        return inn.taverne() && m.role == 1 && inn.layout.tables > 0;
    }
    /**
     * Each round lasts 600 ticks: the first 280 carry the leg out to a table, the rest the leg
     * back to the counter.
     */
    private static final long RUSH_PERIOD = 600L;
    private static final long RUSH_SERVE = 280L;

    /**
     * Phase codes: -1 exiting, -2 gone, 1 at home, 2 + 2k outbound in round k, 3 + 2k returning;
     * with r0 165, T 1000 gives k 1 and in 235, so phase 4.
     */
    private static long tavPhase(Inn inn, Mem m, double T) {
        InnRules.Layout l = inn.layout;
        if (T >= m.leave) {
            // The exit starts from the cell the schedule assigns at the leave time.
            if (m.outFrom < 0) m.outFrom = tavCellAt(inn, m, m.leave);
            if (m.walkOut == Integer.MIN_VALUE) {
                int k = m.outFrom < 0 ? 0 : InnRules.path(l, m.outFrom, l.door, CS);
                m.walkOut = k == 0 ? 0 : InnRules.walkTicks(
                    InnRules.length(l, CS, k, false, true), 7);
            }
            return T < m.leave + m.walkOut + 12L ? -1L : -2L;
        }
        long r0 = rounds(inn, m);
        if (T < r0 || !rounder(inn, m)) return 1L;
        long k = (long) Math.floor((T - r0) / (double) RUSH_PERIOD);
        double in = T - r0 - k * RUSH_PERIOD;
        return 2L + 2L * k + (in >= RUSH_SERVE ? 1 : 0);
    }

    /**
     * Returns the target cell of the leg active at time t: counter on the way back, table spot on
     * the way out, home otherwise.
     */
    private static int tavCellAt(Inn inn, Mem m, long t) {
        InnRules.Layout l = inn.layout;
        long r0 = rounds(inn, m);
        if (t >= r0 && rounder(inn, m)) {
            long k = Math.floorDiv(t - r0, RUSH_PERIOD);
            long in = t - r0 - k * RUSH_PERIOD;
            if (in >= RUSH_SERVE) return l.counter;
            // The table for round k comes from the inn seed, so every member uses the same pick;
            // -1 falls back to the counter.
            int tb = InnRules.tavernTable(inn.seed, k, l.tables);
            return tb >= 0 ? l.tableSpot[tb] : l.counter;
        }
        return home(inn, m);
    }

    private static TownFigure tavTrip(TownClient.Bourg b, Inn inn, Mem m, long phase) {
        InnRules.Layout l = inn.layout;
        // Phase -2 ends the member 400 ticks after leave.
        if (phase == -2L) return inside(m, m.leave + 400L);
        int from, to;
        boolean fromDoor = false, toDoor = false;
        long start, end;
        int act, yaw;
        if (phase == -1L) {
            from = l.safe(m.outFrom >= 0 ? m.outFrom : home(inn, m));
            to = l.door;
            toDoor = true;
            start = m.leave;
            end = m.leave + 400L;
            act = 15;
            yaw = 0;
        } else if (phase == 1L) {
            from = l.door;
            to = l.safe(home(inn, m));
            fromDoor = true;
            start = m.arrive;
            end = m.leave;
            act = 1;
            yaw = m.role == 2 ? l.extraYaw : l.counterYaw;
        } else {
            // Decodes the phase back into round k and direction; phase 5 gives k 1 and back 1.
            long k = (phase - 2) / 2, back = (phase - 2) & 1L;
            int tb = InnRules.tavernTable(inn.seed, k, l.tables);
            int spot = tb >= 0 ? l.tableSpot[tb] : l.counter;
            long cs = rounds(inn, m) + k * RUSH_PERIOD;
            from = back == 1 ? spot : l.counter;
            to = back == 1 ? l.counter : spot;
            start = back == 1 ? cs + RUSH_SERVE : cs;
            end = back == 1 ? cs + RUSH_PERIOD : cs + RUSH_SERVE;
            act = 1;
            yaw = back == 1 ? l.counterYaw : (tb >= 0 ? l.tableYaw[tb] : l.counterYaw);
        }
        // Identical endpoints need no path, and the trip is a single point.
        int k = from == to ? 0 : InnRules.path(l, from, to, CS);
        List<TownFigure.Point> pts = new ArrayList<>(k + 2);
        if (fromDoor) pts.add(doorPoint(b, l));
        if (k == 0) {
            // An exit with no path stands on its start cell before the door point is added.
            pts.add(cellPoint(b, l, (to == l.door && toDoor) ? from : to));
        } else for (int i = 0; i < k; i++) pts.add(cellPoint(b, l, CS[i]));
        if (toDoor) pts.add(doorPoint(b, l));
        double len = k == 0 ? 0 : InnRules.length(l, CS, k, fromDoor, toDoor);
        // Table legs take their speed from the leg length; other trips use 7.
        int speed = phase >= 2 ? InnRules.legSpeed(len) : 7;
        // The exit ends 10 ticks after the measured walk instead of the 400-tick default.
        if (phase == -1L) end = start + InnRules.walkTicks(len, speed) + 10L;
        return new TownFigure((byte) m.fig, m.seed, (byte) m.metier,
            pts.size() > 1 ? (byte) 1 : (byte) 2,
            fromDoor ? (byte) 1 : (byte) 0,
            start, (byte) speed, pts, (byte) act, (byte) yaw, end, (byte) -1);
    }

    /**
     * A pointless state-0 trip, which makes drive detach the figure and finish the member.
     */
    private static TownFigure inside(Mem m, long at) {
        return new TownFigure((byte) m.fig, m.seed, (byte) m.metier, (byte) 0,
            (byte) 0, at, (byte) 7, List.of(), (byte) 0,
            (byte) 0, at, (byte) -1);
    }

    private static TownFigure.Point cellPoint(TownClient.Bourg b, InnRules.Layout l, int c) {
        // Cell indices outside the layout fall back to the door.
        if (c < 0 || c >= l.n) return doorPoint(b, l);
        return TownFigure.Point.of(l.x[c] - b.ox, l.y[c] - b.oy, l.z[c] - b.oz);
    }

    private static TownFigure.Point doorPoint(TownClient.Bourg b, InnRules.Layout l) {
        return TownFigure.Point.of(l.doorX - b.ox, l.doorY - b.oy, l.doorZ - b.oz);
    }

    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();

    /**
     * Horizontal seat-to-table distance goes into tableFwd; tableUp is the table top above seat
     * level + 0.5, so a full table block at the seat's height gives 0.5, and values outside
     * 0.1..1.2 become -1.
     */
    private static void tableSetting(Mem m) {
        InnRules.Layout l = m.inn.layout;
        int t = l.seatTable[m.seat];
        Level level = Minecraft.getInstance().level;
        if (t < 0 || level == null) {
            m.tableUp = -1F;
            return;
        }
        int s = l.seat[m.seat];
        m.tableFwd = (float) Math.sqrt((l.x[t] - l.x[s]) * (l.x[t] - l.x[s])
            + (l.z[t] - l.z[s]) * (l.z[t] - l.z[s]));
        // With an empty collision shape, the top stays a full block above the table cell.
        double top = l.y[t] + 1.0;
        MP.set(l.x[t], l.y[t], l.z[t]);
        var st = level.getBlockState(MP);
        var sh = st.getCollisionShape(level, MP);
        if (!sh.isEmpty()) top = l.y[t] + Math.min(1.0, sh.max(net.minecraft.core.Direction.Axis.Y));
        MP.set(l.x[t], l.y[t] + 1, l.z[t]);
        var cover = level.getBlockState(MP);
        if (!cover.isAir()) {
            var cs = cover.getShape(level, MP);
            // A thin block up to 0.2 high on the table raises the top by its height.
            if (!cs.isEmpty() && cs.max(net.minecraft.core.Direction.Axis.Y) <= 0.2)
                top = l.y[t] + 1 + cs.max(net.minecraft.core.Direction.Axis.Y);
        }
        m.tableUp = (float) (top - (l.y[s] + 0.5));
        if (m.tableUp < 0.1F || m.tableUp > 1.2F) m.tableUp = -1F;
    }

    /**
     * Clears the link when the member or its inn has gone; over a layout cell, uses seat height or
     * a nearby ground probe; off the layout, only the door column is placed.
     */
    static void place(Level level, TownClient.Fig f, double T) {
        Mem m = f.inn;
        if (m == null) return;
        if (m.done || m.inn.layout == null || TownClient.bourg(m.inn.bourgId) == null) {
            f.inn = null;
            return;
        }

        InnRules.Layout l = m.inn.layout;
        int bx = (int) Math.floor(f.x), bz = (int) Math.floor(f.z);
        int c = l.at(bx, bz);
        double y;
        if (c >= 0) {
            MP.set(bx, l.y[c], bz);
            BlockState st = level.getBlockState(MP);
            boolean seat = l.kind[c] == 1;
            float sh = (m.seated || seat) ? BlockRules.seatHeight(st) : Float.NaN;
            if (!Float.isNaN(sh)) { y = l.y[c] + sh; }
            else {
                double g = TownClient.ground(level, f.x, l.y[c] - 1, f.z);
                // A missing ground, or one more than 1.01 away from the cell floor, falls back to
                // the cell's y.
                y = (Double.isNaN(g) || g > l.y[c] + 1.01 || g < l.y[c] - 1.01) ? l.y[c] : g;
            }
        } else {
            if (bx != l.doorX || bz != l.doorZ) return;
            y = l.doorY;
        }

        // yo is also set to y on first placement or on a jump over 0.75 blocks, so both agree
        // after such a jump.
        if (!f.placed || Math.abs(y - f.y) > 0.75) f.yo = y;
        f.y = y;
        f.groundY = y;
        f.inSolid = false;
    }

    private static final String[] TOASTS = { "A la sante du tavernier !", "Sante !", "A notre village !",
        "Et une tournee !", "A la tienne !", "Cul sec !", "Aux amis !" };
    private static final String[] LAUGHS = { "Ha ha ha !", "Hi hi !", "Elle est bonne celle-la !",
        "Raconte encore !", "Ho ho, quelle histoire !" };
    private static final String[] SERVES = { "Et voila !", "Une tournee pour la table !",
        "Attention, c'est plein !", "Qui a commande la soupe ?", "Servi chaud !" };

    /**
     * Non-taverne kinds are handled by TownInnLife; a taverne gets toasts every 900 ticks, laughs
     * in 400-tick slots and serving lines on table legs.
     */
    private static void life(TownClient.Bourg b, Inn inn, double T) {
        long since = (long) Math.floor(T - inn.start);
        if (since < 0) return;

        if (!inn.taverne()) {
            TownInnLife.life(b, inn, T, since);
            return;
        }

        long round = Math.floorDiv(since, 900);
        long in = since - round * 900L;
        // The round is marked even when in is already past 70, so a late arrival skips that
        // round's toast.
        if (in >= 38 && round != inn.clinkRound) {
            inn.clinkRound = round;
            int seated = 0;
            Mem pick = null;                                   // on tire UN choque
            long h = SimHash.mix(inn.seed, round, 11L);
            for (Mem m : inn.mems) {
                if (!m.seated) continue;
                seated++;
                // The nth seated member replaces the pick when the hash mod n is 0, so each seated
                // member is picked with equal chance, reproducibly from seed and round.
                if (SimHash.mod(SimHash.mix(h, m.fig), seated) == 0) pick = m;
            }
            // Flashes and the toast need at least two seated members and only play before tick 70
            // of the round.
            if (seated >= 2 && in < 70) {
                for (Mem m : inn.mems) {
                    if (!m.seated) continue;
                    TownClient.Fig f = b.find(m.fig);
                    if (f == null || f.alpha < 0.5f) continue;
                    Vec3 mug = TownSceneFx.body(f, f.bodyYaw, -2.0, 26.0, 9.0);
                    ClientFx.add(new FxEffects.Flash(mug, 0xFFE9B0, 6, 0.22, h ^ m.fig));
                }
                TownClient.Fig f = pick == null ? null : b.find(pick.fig);
                if (f != null) {
                    TownClient.say(f, TOASTS[SimHash.mod(h, TOASTS.length)], null, 70);
                    play(f, SoundEvents.GLASS_HIT, 0.6f, 1.6f);
                    play(f, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.8f);
                    play(f, SoundEvents.VILLAGER_CELEBRATE, 0.4f, 1.1f);
                }
            }
        }

        // Offset by 200: since 150 is slot 0 and since 200 is slot 1.
        long slot = Math.floorDiv(since + 200, 400);
        if (slot != inn.laughSlot) {
            inn.laughSlot = slot;
            long h = SimHash.mix(inn.seed, slot, 23L);
            if ((h & 1) == 0) {                                   // 50 % du temps
                int n = 0;
                Mem pick = null;
                for (Mem m : inn.mems) {
                    if (m.seated && SimHash.mod(SimHash.mix(h, m.fig), ++n) == 0) pick = m;
                }
                TownClient.Fig f = pick == null ? null : b.find(pick.fig);
                // A figure already showing a bubble is not interrupted.
                if (f != null && f.bubble == null) {
                    TownClient.say(f, LAUGHS[SimHash.mod(h >>> 8, LAUGHS.length)], null, 60);
                    play(f, SoundEvents.WITCH_CELEBRATE, 0.3f, 1.5f);
                }
            }
        }

        // Only role 1 outbound table legs (even phases from 2), once per phase value per inn, with
        // a line in one case out of three by hash.
        for (Mem m : inn.mems) {
            if (m.role != 1 || m.phase < 2 || (m.phase & 1L) != 0
                || m.phase == inn.serveLeg) {
                continue;
            }
            inn.serveLeg = m.phase;
            long h = SimHash.mix(inn.seed, m.phase, 0x1FL);
            TownClient.Fig f = b.find(m.fig);
            if (f != null && SimHash.mod(h, 3) == 0 && f.bubble == null) {
                TownClient.say(f, SERVES[SimHash.mod(h >>> 8, SERVES.length)], null, 60);
            }
        }
    }

    /**
     * Sound plays 1.2 blocks above the figure's y and does nothing without a loaded level.
     */
    static void play(TownClient.Fig f, SoundEvent s, float vol, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || s == null) return;
        mc.level.playLocalSound(f.x, f.y + 1.2, f.z, s, SoundSource.NEUTRAL, vol, pitch, false);
    }

    /**
     * Weight for the toast window of each 900-tick round, the product of ease ramps of in/12 and
     * (70 - in)/12; 0 for non-seated or non-taverne members and from tick 70 on.
     */
    static float toast(Mem m, double T) {
        if (m == null || !m.seated || !m.inn.taverne()) return 0f;
        double since = T - m.inn.start;
        if (since < 0) return 0f;
        double in = since - Math.floor(since / 900.0) * 900.0;
        if (in >= 70.0) return 0f;
        return TownClient.ease((float) (in / 12.0))
            * TownClient.ease((float) ((70.0 - in) / 12.0));
    }

}
