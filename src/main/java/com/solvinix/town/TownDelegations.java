package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.network.town.BourgReactPacket;
import com.solvinix.network.town.Intent;
import com.solvinix.town.sim.Choice;
import com.solvinix.town.sim.SimEnv;
import com.solvinix.town.sim.SimHash;
import com.solvinix.town.sim.TownRules;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Delegations between villages: starting due invites, running the visit
 *  as a sequence of phases, and detecting milestones that earn a visit.
 *  Server hosts move guests through TownSim; client hosts get planned
 *  intents through simTo. */
final class TownDelegations {

    private TownDelegations() {}

    /** Ticks between the crier's announcement and the planned arrival (60 s). */
    private static final long HERALD_TICKS = 1200L;

    /** Longest wait for the arrival phase, and for a running scene. */
    private static final long ARRIVE_MAX = 900, SCENE_MAX = 1800;

    // Phases of a delegation visit, stored in the journey's `dStep`.
    // `dAt` holds the current phase's deadline (0 = phase not started yet).
    private static final int S_ARRIVE = 0, S_ACCUEIL = 1, S_HAIE = 2,
            S_TOUR = 3, S_TOAST = 4, S_ADIEUX = 5, S_LEAVE = 6, S_DONE = 7;

    /** Pass counter for the milestone sweep, run every 60 passes. */
    private static int pass;

    static void second(long now) {
        if (!TownRelations.delegationsOn()) return;
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return;
        // Milestones are swept on every 60th pass that gets past the two early returns.
        if (++pass % 60 == 0) milestones(reg);
        startDue(reg, now);
        for (TownGuests.Journey j : TownGuests.delegations())
            if (j.state == 1) visit(reg, j, now); // visit() tolerates absence
    }

    /** Start every due invite whose target owner is home, that has no
     *  delegation already there, passes the cooldown (milestone invites
     *  skip it) and whose host is ready. Invites that cannot start yet stay
     *  pending and are re-checked next pass; invites whose villages no
     *  longer exist are dropped. */
    private static void startDue(BourgRegistry reg, long now) {
        List<TownRelations.Invite> all = TownRelations.invites();
        // Stepping i back after a removal keeps the next invite, which shifts into slot i, from
        // being skipped.
        for (int i = 0; i < all.size(); i++) {
            TownRelations.Invite in = all.get(i);
            if (in.state != 2) continue;
            Bourg a = reg.get(in.from), b = reg.get(in.to);
            if (a == null || b == null) { // dissolved meanwhile
                TownRelations.removeInvite(in);
                i--; continue;
            }
            if (TownGuests.delegationAt(b.id)) continue; // one at a time
            if (!ownerHome(b)) continue; // wait for the owner to come home
            if (!in.milestone && TownRelations.cooldownUntil(a, b) != 0L)
                continue; // still in cooldown
            String why = ready(b, now);
            // start() can still return null. The invite is then kept and retried, the same as a
            // refusal.
            if (why == null && start(a, b, now, in.id) != null) {
                TownRelations.removeInvite(in); // launched
                i--;
            }
            // Refused (why != null): invite waits, re-checked next pass.
        }
    }

    /** null = ready; else the refusal reason shown to the player. */
    private static String ready(Bourg b, long now) {
        TownState s = TownGuests.serverHostOf(b.id);
        SimBourg c = s == null ? TownGuests.clientHostOf(b.id) : null;
        if (s == null && c == null) return "« " + b.name + " » dort (personne autour)";
        // Server hosts also refuse on nearby hostiles; client hosts only check hidden and thunder.
        if (s != null && (TownSim.hiddenNow(s, now)
                || s.thunder || s.hostileNear))
            return "« " + b.name + " » est cache (evenement, chantier, orage, monstres)";
        if (c != null && (c.hidden || c.thunder))
            return "« " + b.name + " » est cache (evenement, chantier, orage)";
        // This check matters for staff launches; startDue has already skipped targets that have a
        // delegation.
        if (TownGuests.delegationAt(b.id)) return "une delegation est deja la";
        return null;
    }

    /** The owner must be online in B's dimension, not ignored, and inside
     *  the radius. */
    private static boolean ownerHome(Bourg b) {
        net.minecraft.server.MinecraftServer server = TownService.server();
        if (server == null || b.founder == null) return false;
        ServerPlayer p = server.getPlayerList().getPlayer(b.founder);
        if (p == null || !TownService.sameDim(p, b) || TownService.ignored(p))
            return false;
        // The squared distance is compared with the squared radius, which avoids a square root.
        return b.dist2(p.getX(), p.getZ()) <= (double) b.radius * b.radius;
    }

    /** Launch the journey (same path for invites and the staff tool): the
     *  crier announces it and the target's owner gets a toast. Returns
     *  null without marking anything when no journey could be created, so
     *  the caller's invite stays pending. */
    private static TownGuests.Journey start(Bourg a, Bourg b, long now, long inviteId) {
        TownGuests.Journey j = TownGuests.newDelegation(a, b, now,
                now + HERALD_TICKS, inviteId);
        if (j == null) return null; // nothing marked or shown
        // The cooldown stamp is wall-clock milliseconds, not ticks, and is set only after a
        // journey exists.
        TownRelations.markDelegation(a, b, System.currentTimeMillis());

        String dir = dir8(b, j.homeX, j.homeZ);
        // Names over 26 characters become 25 characters plus a dot. For example, a 30-character
        // name is shown as 26 characters.
        String home = j.homeName.length() > 26
                ? j.homeName.substring(0, 25) + "." : j.homeName;
        String text = "Oyez ! Une delegation de " + home
                + " approche par le " + dir + " !";
        crier(b, text, now); // arrival a minute later

        net.minecraft.server.MinecraftServer server = TownService.server();
        ServerPlayer owner = server == null || b.founder == null ? null
                : server.getPlayerList().getPlayer(b.founder);
        int col = 0xC9A227;
        if (owner != null) {
            RanksPopups.toast(owner, RanksPopups.glyphIcon("\u2691", col),
                    Component.literal("La delegation de « " + j.homeName + " » approche !"),
                    Component.literal("Par le " + dir + ", dans une minute : attends-la a ton mat")
                            .withStyle(net.minecraft.ChatFormatting.GRAY), col);
        }
        Ranks.LOGGER.info("[bourg] delegation journey #{} from {} to bourg #{}",
                j.id, a != null ? "#" + a.id : "(made up)", b.id);
        return j;
    }

    /** The crier (or greeter on a client host) speaks the announcement;
     *  skipped when there is none. */
    private static void crier(Bourg b, String text, long now) {
        TownState s = TownGuests.serverHostOf(b.id);
        if (s != null) {
            int id = TownGuests.crierOf(s);
            if (id >= 0) TownRequests.react(s, new BourgReactPacket(b.id,
                    (byte) id, (byte) 64, text, "", -1, 120));
            return;
        }
        SimBourg c = TownGuests.clientHostOf(b.id);
        if (c != null) {
            int id = TownSimInteract.greeter(c, now);
            if (id >= 0) TownSimInteract.react(c, new BourgReactPacket(b.id,
                    (byte) id, (byte) 64, text, "", -1, 120));
        }
    }

    /** 8-point French compass direction of (x, z) as seen from B. */
    static String dir8(Bourg b, double x, double z) {
        // North is negative z, so negating dz puts 0° at north and 90° at east. For example, a
        // point 10 blocks east gives atan2(10, 0) = 90°, i = 2, "est". A point 10 blocks south
        // gives 180°, i = 4, "sud".
        double ang = Math.toDegrees(Math.atan2(x - b.x, -(z - b.z))); // 0=n
        String[] d = {"nord", "nord-est", "est", "sud-est",
                "sud", "sud-ouest", "ouest", "nord-ouest"};
        int i = (int) Math.round(ang / 45);
        // Angles run from -180 to 180, so i can be negative. floorMod maps -45° (i = -1) to 7,
        // "nord-ouest", and -180° (i = -4) to 4, "sud".
        return d[Math.floorMod(i, 8)];
    }

    /** Milestone detector: three thresholds (10 letters received, 20 and
     *  40 inhabitants) each earn one delegation from the nearest staff
     *  village in the same dimension. */
    private static void milestones(BourgRegistry reg) {
        long ms = System.currentTimeMillis();
        for (Bourg b : reg.all()) {
            if (b.staff || b.founder == null) continue;
            if (TownGuests.serverHostOf(b.id) == null
                    && TownGuests.clientHostOf(b.id) == null) continue;
            int[] m = TownRelations.milestones(b);
            int pop = TownPool.effective(b);
            // Bit 8 marks a village as already observed; bits 1, 2 and 4 record the letter,
            // 20-inhabitant and 40-inhabitant tiers. On the first sweep, tiers already reached are
            // marked without firing, so existing villages earn nothing backdated. For example, 3
            // letters and 25 inhabitants give m[1] = 8 | 2 = 10.
            if ((m[1] & 8) == 0) {
                // First observation: mark the tiers already reached as
                // seen and fire nothing.
                m[1] |= 8 | (m[0] >= 10 ? 1 : 0) | (pop >= 20 ? 2 : 0)
                        | (pop >= 40 ? 4 : 0);
                TownRelations.markDirty();
                continue;
            }
            // Only the lowest unmet tier fires per sweep. A village that jumps past both
            // population tiers gets the 20 flag now and the 40 flag on a later sweep, once its
            // pending milestone invite is gone.
            int flag = (m[1] & 1) == 0 && m[0] >= 10 ? 1
                    : (m[1] & 2) == 0 && pop >= 20 ? 2 : (m[1] & 4) == 0 && pop >= 40 ? 4 : 0;
            if (flag == 0) continue;
            boolean pending = false;
            for (TownRelations.Invite in : TownRelations.invites())
                if (in.to == b.id && in.milestone) { pending = true; break; }
            // A milestone invite already pending for this village blocks the next tier until it is
            // consumed.
            if (pending) continue; // one milestone invite at a time
            // The sender is the staff village closest to B in the same
            // dimension.
            Bourg spawn = null;
            double best = Double.MAX_VALUE;
            for (Bourg o : reg.all()) {
                // The sender must be another staff village in the same dimension; ties keep the
                // first one found.
                if (!o.staff || o.id == b.id || !o.dim.equals(b.dim)) continue;
                double d = b.dist2(o.x, o.z);
                if (d < best) { best = d; spawn = o; }
            }
            // The tier flag is not set when no sender exists, so the same tier is tried again on
            // the next sweep.
            if (spawn == null) continue; // no sender yet, retry next sweep
            String reason = flag == 1 ? "tes 10 premieres lettres recues"
                    : flag == 2 ? "tes 20 habitants" : "tes 40 habitants";
            // The tier is marked seen before the invite is added, so the next sweep cannot fire it
            // again.
            m[1] |= flag;
            TownRelations.markDirty();
            TownRelations.addMilestone(spawn, b, reason, ms);
            net.minecraft.server.MinecraftServer server = TownService.server();
            ServerPlayer owner = server == null ? null
                    : server.getPlayerList().getPlayer(b.founder);
            if (owner != null) {
                int col = 0xC9A227;
                RanksPopups.toast(owner, RanksPopups.glyphIcon("\u2691", col),
                        Component.literal("« " + spawn.name + " » t'enverra une delegation"),
                        Component.literal("Pour feter " + reason
                                + " : elle viendra quand tu seras dans « "
                                + b.name + " »")
                                .withStyle(net.minecraft.ChatFormatting.GRAY), col);
            }
        }
    }

    /**
     * Staff launch: immediate, without the owner-home or cooldown checks.
     * Returns the summary or refusal line for the user.
     */
    static String staffStart(Bourg from, Bourg to, long now) {
        if (!TownRelations.delegationsOn())
            return "Les delegations sont desactivees (config townLifeDelegations / townLifeFriendships).";
        if (from != null && from.id == to.id)
            return "Choisis un autre village que celui-ci.";
        if (from != null && !from.dim.equals(to.dim))
            return "Les deux villages doivent etre dans la meme dimension.";
        String why = ready(to, now);
        if (why != null) return "Impossible maintenant : " + why + ".";
        // Staff launches carry no invite, so the invite id is -1.
        TownGuests.Journey j = start(from, to, now, -1L);
        if (j == null)
            return "Trop de voyages en cours.";
        return "Delegation de « " + j.homeName + " » annoncee : elle arrive dans "
                + (HERALD_TICKS / 20) + " s par le " + dir8(to, j.homeX, j.homeZ) + ".";
    }

    /** Advance one delegation's visit by one pass: arrival, welcome scene,
     *  hedge scene, village tour, toasts, farewells, then departure. Does
     *  nothing while the host is not loaded. When no members remain the
     *  visit is marked done. */
    private static void visit(BourgRegistry reg, TownGuests.Journey j, long now) {
        TownState s = TownGuests.serverHostOf(j.to);
        SimBourg c = s == null ? TownGuests.clientHostOf(j.to) : null;
        if (s == null && c == null) return; // host not loaded
        // Finished journeys are ignored until they are removed from the list.
        if (j.dStep >= S_DONE) return;
        List<TownGuests.Guest> gs = TownGuests.members(j);
        Bourg b = s != null ? s.b : c.b;
        Bourg a = reg.get(j.from);

        if (gs.isEmpty()) { // all members gone
            j.dStep = S_DONE;
            // The farewell is only sent for visits that were welcomed; a delegation that vanished
            // before the welcome gets none.
            if (j.welcomed) farewell(a, b, j);
            return;
        }

        // Past the leave time: go straight to departure, dropping any scene.
        if (now >= j.leaveAt && j.dStep < S_LEAVE) { j.dStep = S_LEAVE; j.sceneId = -1; }

        // Without a role-1 member, the first listed member leads.
        TownGuests.Guest lead = gs.get(0); // prefer the role-1 member as lead
        for (TownGuests.Guest g : gs) if (g.m.role == 1) { lead = g; break; }

        switch (j.dStep) {
            case S_ARRIVE: {
                // dAt == 0 marks the phase's first pass. Only client hosts get intents here;
                // members are staggered 12 ticks apart.
                if (j.dAt == 0L) { // first pass: everyone walks to the banner
                    j.dAt = now + ARRIVE_MAX;
                    if (c != null)
                        for (int k = 0; k < gs.size(); k++)
                            simTo(c, gs.get(k), bannerRing(c, k),
                                    (byte) 1, 2400, now, k * 12);
                }
                // The phase ends on the deadline even if some members never report arrival.
                if (now < j.dAt && !allArrived(s, c, gs, now)) break;
                next(j);
                break;
            }
            case S_ACCUEIL: {
                // The welcomed flag keeps the friendship update and the toasts to one run per
                // journey.
                if (!j.welcomed) { // the welcome toast comes with the guests
                    j.welcomed = true;
                    welcome(a, b, j);
                }
                if (scene(s, c, j, gs, gs, 14, true, now, () -> {
                    for (TownGuests.Guest g : gs) {
                        byte act = g.m.role == 1
                                ? (byte) 71
                                : g.m.role == 2
                                ? (byte) 73 : (byte) 14;
                        standHere(s, c, g, act, 200, now);
                    }
                    return 200;
                })) next(j);
                break;
            }
            case S_HAIE: { // scene for the lead alone
                // The lead's scene fallback returns 0, so without a scene this phase ends on the
                // next pass.
                if (scene(s, c, j, gs, java.util.List.of(lead),
                        10, true, now, () -> 0)) next(j);
                break;
            }
            case S_TOUR: {
                if (j.dAt == 0L) { j.dAt = now + 600L; tour(s, c, gs, lead, now); }
                if (now >= j.dAt) next(j);
                break;
            }
            case S_TOAST: {
                // Kind 0 is not anchored at the banner, and a toast walk replaces it when no scene
                // starts.
                if (scene(s, c, j, gs, gs, 0, false, now, () -> {
                    toastFallback(s, c, gs, now);
                    return 400;
                })) next(j);
                break;
            }
            case S_ADIEUX: {
                if (scene(s, c, j, gs, gs, 15, true, now, () -> {
                    for (TownGuests.Guest g : gs)
                        standHere(s, c, g, g.m.role == 2
                                ? (byte) 73 : (byte) 71, 120, now);
                    return 120;
                })) next(j);
                break;
            }
            case S_LEAVE: { // members still held by a scene leave later
                for (TownGuests.Guest g : gs) {
                    // Server and client hosts track scene holds in different fields. Both release
                    // the member once now reaches heldUntil.
                    boolean held = s != null
                            ? (g.fig != null && g.fig.holder == 1 && now < g.fig.heldUntil)
                            : (g.sf != null && g.sf.sceneHeld && now < g.sf.heldUntil);
                    if (!held) TownGuests.startLeave(s, c, g, now);
                }
                // Members are listed again because startLeave may have removed some this pass.
                if (TownGuests.members(j).isEmpty()) {
                    j.dStep = S_DONE;
                    farewell(a, b, j); // sent once the last member is gone
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Every phase starts with no deadline and no scene attempt, which the dAt == 0 and sceneTried
     * checks rely on.
     */
    private static void next(TownGuests.Journey j) {
        j.dStep++;
        j.dAt = 0L;
        j.sceneId = -1;
        j.sceneTried = false;
    }

    /**
     * One catalog scene for the cast. Returns true when it is done
     * (finished, timed out, or the fallback's timer fired). The first call
     * submits the request or runs the fallback; later calls only poll, so
     * the timer is never reset. On a client host whose grid is not at the
     * banner the request waits up to 200 ticks, then the fallback runs.
     */
    private static boolean scene(TownState s, SimBourg c, TownGuests.Journey j,
                                 List<TownGuests.Guest> gs, List<TownGuests.Guest> cast,
                                 int kind, boolean atBanner, long now,
                                 java.util.function.IntSupplier fallback) {
        // On a client host, scenes run against the shadow state. st becomes null below when the
        // fallback must run instead.
        TownState st = s != null ? s : c.shadow;
        if (!j.sceneTried) {
            if (c != null && !TownSimScenes.gridAtBanner(c, now)) {
                // Grid not at the banner: wait a little, then fall back.
                if (j.dAt == 0L) j.dAt = now + 200L;
                if (now < j.dAt) return false;
                st = null;
            }
            j.sceneTried = true;
            j.sceneId = -1;
            if (st != null) {
                List<TownSim.Fig> fr = new ArrayList<>(cast.size());
                for (TownGuests.Guest g : cast) {
                    // Client figures are indexed by the low byte of the guest id.
                    TownSim.Fig f = s != null ? g.fig : c.sceneFigs[g.gid & 0xFF];
                    if (f != null && f.outside()) fr.add(f);
                }
                // Banner scenes anchor on the banner cell, or the start cell if that cell is
                // off-grid or blocked. Other scenes pass -1 as the anchor.
                int anchor = atBanner ? st.grid.cellAt(st.b.x, st.b.z) : -1;
                if (atBanner && (anchor < 0 || !st.grid.walkable(anchor)))
                    anchor = st.grid.startCell;
                // The cast faces from the banner toward the delegation's home village; the +.5
                // terms use block centers.
                byte yaw = TownGrid.yawByte(TownGrid.yawTowards(
                        st.b.x + .5, st.b.z + .5, j.homeX + .5, j.homeZ + .5));
                if (!fr.isEmpty()) // only a present cast gets a scene
                    j.sceneId = TownScenes.request(st, kind, anchor, yaw, fr, now);
            }
            if (j.sceneId >= 0) {
                j.dAt = now + SCENE_MAX; // the scene's time limit
                Ranks.LOGGER.debug("[bourg] delegation #{}: scene {} #{}",
                        j.id, TownSceneCatalog.key(kind), j.sceneId);
            } else j.dAt = now + Math.max(0, fallback.getAsInt());
            return false;
        }
        if (j.sceneId >= 0) {
            TownState sh = s != null ? s : c.shadow;
            // A vanished shadow state also ends the scene, so the phase cannot stall.
            return sh == null || TownScenes.status(sh, j.sceneId) < 0
                    || now >= j.dAt; // negative status: scene over
        }
        return now >= j.dAt;
    }

    /** Every member reached its target (a member without a figure counts
     *  as arrived; the phase deadline covers the rest). */
    private static boolean allArrived(TownState s, SimBourg c,
                                      List<TownGuests.Guest> gs, long now) {
        for (TownGuests.Guest g : gs) {
            if (s != null && g.fig != null) {
                // A server figure in state 1 counts as not yet arrived until its arrival tick.
                if (g.fig.state == 1 && now < g.fig.arrivalTick) return false;
                continue;
            }
            if (g.sf != null) {
                Intent in = g.sf.cur;
                // A client member counts as arrived once its current intent's departure plus
                // travel has passed, unless the intent's activity is 65. A member with a figure
                // but no intent blocks arrival.
                if (in != null && in.activity() != 65
                        && now >= in.depart() + g.sf.travel) continue;
                return false;
            }
        }
        return true;
    }

    /** Arrival target: a spot beside the banner cell (or the grid's start
     *  cell), else a random spot. */
    static TownSim.Target arrivalTarget(TownState s, TownSim.Fig f) {
        TownGrid g = s.grid;
        int c = g.cellAt(s.b.x, s.b.z);
        if (c < 0 || !g.walkable(c)) c = g.startCell;
        TownSim.Target t = c >= 0 ? TownSim.beside(s, f, c,
                (byte) 1, 2400, 2401) : null;
        return t != null ? t : TownSim.randomSpot(s, f, (byte) 1, 2400, 2401);
    }

    /** Ring slot around the client map's origin, facing it. */
    private static Choice bannerRing(SimBourg c, int k) {
        Choice ch = new Choice();
        ch.type = 3;
        ch.x = ch.faceX = c.ox;
        ch.z = ch.faceZ = c.oz;
        // Members use ring slots 8 to 15. From the ninth member on, slots repeat; k = 9 shares
        // slot 9 with k = 1.
        ch.slot = 8 + Math.floorMod(k, 8);
        ch.yaw = -1;
        return ch;
    }

    /** Keep one member where it stands, doing `act` for `ticks`. */
    private static void standHere(TownState s, SimBourg c,
                                  TownGuests.Guest g, byte act, int ticks, long now) {
        if (s != null) {
            if (g.fig == null || !g.fig.outside()) return;
            int here = TownSim.currentCell(s.grid, g.fig, now);
            if (here >= 0) TownSim.standAt(s, g.fig, here, act, g.fig.facing, ticks, now);
        } else if (c != null) {
            if (g.sf == null) return;
            SimBourg.SimFig f = g.sf;
            Choice ch = new Choice();
            ch.type = 3;
            ch.x = f.px;
            ch.z = f.pz;
            // Masking with 0xFF keeps the stored facing non-negative, so simTo reuses it instead
            // of recomputing one from faceX/faceZ.
            ch.yaw = f.cur != null ? f.cur.facing() & 0xFF : 0;
            simTo(c, g, ch, act, ticks, now, 0); // stay put
        }
    }

    /** Send a guest's next intent toward a chosen target on a client host. */
    static void simTo(SimBourg c, TownGuests.Guest g, Choice ch, byte act,
                      int dur, long now, int delay) {
        SimBourg.SimFig f = g.sf;
        if (f == null) return; // no figure for this guest
        int spd = TownGuests.speed(g.j, f);
        int travel = TownGuests.allowance(f, ch.x, ch.z, spd);
        // Departure is 20 ticks plus the stagger delay from now. The end adds the travel allowance
        // and at least 10 ticks of activity. For example, now = 1000, delay = 24, travel = 80 and
        // dur = 200 give dep = 1044 and end = 1324.
        long dep = now + 20L + delay;
        long end = dep + travel + Math.max(10, dur);
        byte kind = ch.type == 1 ? (byte) 1
                : ch.type == 2 ? (byte) 2 : (byte) 3;
        // A yaw of -1 means "face (faceX, faceZ)". Any value of 0 or more is sent as the facing
        // byte unchanged.
        byte facing = ch.yaw >= 0 ? (byte) ch.yaw
                : TownIntents.yawToward(ch.x, ch.z, ch.faceX, ch.faceZ);
        // Only kinds 2 and 3 carry a ring slot; every other case sends -1.
        byte ring = (byte) ((kind == 2 || kind == 3)
                && ch.slot >= 0 ? ch.slot : -1);
        int ri = TownIntents.ri(c, f);
        SimEnv env = new SimEnv(Math.max(0, c.slot), c.raining, c.thunder,
                c.hidden);
        // trip flags with bit 1 cleared
        byte flags = ri >= 0 ? (byte) (TownRules.tripFlags(c.town, ri, env, false) & ~1) : 0;
        Intent in = new Intent((byte) f.id, kind,
                kind == 3 ? -1 : ch.poiId, ring,
                (short) TownGuests.clampS(ch.x - c.ox), (short) TownGuests.clampS(ch.z - c.oz),
                dep, end, act, flags, facing, (byte) spd);
        TownIntents.send(c, f, in, travel);
        f.px = ch.x;
        f.pz = ch.z;
        // nextAt only ever moves later, never earlier than an intent already sent.
        f.nextAt = Math.max(f.nextAt, end);
        TownIntents.recomputeMin(c);
    }

    // ── Phase execution ────────────────────────────────────────────────

    /** Village tour: the lead walks to a point of interest (or the
     *  square), the others gather beside it. */
    private static void tour(TownState s, SimBourg c,
                             List<TownGuests.Guest> gs, TownGuests.Guest lead, long now) {
        if (s != null) {
            TownSim.Fig lf = lead.fig;
            TownSim.Target t = TownSim.nearPoi(s, lf, (byte) 8,
                    (byte) 1, 300, 400);
            if (t == null) t = TownSim.nearPoi(s, lf, (byte) 10,
                    (byte) 1, 300, 400);
            if (t == null) t = TownSim.square(s, lf, (byte) 1);
            if (t == null) return; // no target found
            int k = 0;
            for (TownGuests.Guest g : gs) {
                TownSim.Fig f = g.fig;
                // The tour is planned once per phase (dAt is set on the same pass). A member
                // skipped here for lack of pathfinder budget gets no tour trip at all.
                if (f == null || !f.outside() || TownPathfinder.hasBudget() == false)
                    continue;
                TownSim.Target tg = g == lead ? t
                        : TownSim.beside(s, f, t.cell(),
                        g.m.role == 2
                                ? (byte) 73 : (byte) 1,
                        300, 400);
                if (tg == null) continue;
                TownSim.Trip trip = TownSim.planTrip(s, f, tg.cell(), now);
                // k++ is only evaluated when a trip was planned, so the 12-tick stagger counts
                // started members, not list position.
                if (trip != null && TownSim.startTrip(s, f, trip, tg.activity(),
                        tg.yaw(), tg.duration(), now, 0, k++ * 12) >= 0L)
                    f.nextDecision = Math.max(f.nextDecision, now + 600L);
            }
            return;
        }
        // Client host: one shared choice, spread over ring slots.
        long h = SimHash.mix(c.town.salt, lead.sf.seed, now, 41L);
        Choice ch = new Choice();
        if (!TownRules.nearPoi(c.town, 8,
                (byte) 1, 300, 400, h, now, ch)
                && !TownRules.nearPoi(c.town, 10,
                (byte) 1, 300, 400, h, now, ch))
            TownRules.square(c.town, (byte) 1, h, now, ch);
        for (int k = 0; k < gs.size(); k++) {
            TownGuests.Guest g = gs.get(k);
            Choice cg = new Choice().copyFrom(ch);
            if (cg.type == 2 || cg.type == 3) // spread the members apart
                cg.slot = Math.floorMod((cg.slot < 0 ? 0 : cg.slot) + k * 3, 16);
            if (cg.type == 2 && cg.slot < 0) cg.slot = k;
            simTo(c, g, cg, g.m.role == 2
                    ? (byte) 73 : (byte) 1, 300, now, k * 12);
        }
    }

    /** Fallback for the toast scene: each guest walks to a nearby point of
     *  interest (or the square) to raise a toast. */
    private static void toastFallback(TownState s, SimBourg c,
                                      List<TownGuests.Guest> gs, long now) {
        if (s != null) for (TownGuests.Guest g : gs) {
            TownSim.Fig f = g.fig;
            if (f == null || !f.outside() || !TownPathfinder.hasBudget()) continue;
            TownSim.Target t = TownSim.nearPoi(s, f, (byte) 4,
                    (byte) 72, 300, 400);
            if (t == null) t = TownSim.nearPoi(s, f, (byte) 11,
                    (byte) 72, 300, 400);
            if (t == null) t = TownSim.square(s, f, (byte) 72);
            if (t == null) continue;
            TownSim.Trip trip = TownSim.planTrip(s, f, t.cell(), now);
            if (trip != null) TownSim.startTrip(s, f, trip, (byte) 72,
                    t.yaw(), t.duration(), now, 0, 0);
        }
        else {
            long h = SimHash.mix(c.town.salt, now, 43L);
            Choice ch = new Choice();
            if (!TownRules.nearPoi(c.town, 4,
                    (byte) 72, 300, 400, h, now, ch)
                    && !TownRules.nearPoi(c.town, 11,
                    (byte) 72, 300, 400, h, now, ch))
                TownRules.square(c.town, (byte) 72, h, now, ch);
            for (int k = 0; k < gs.size(); k++) {
                Choice cg = new Choice().copyFrom(ch);
                if (cg.type == 2 || cg.type == 3)
                    cg.slot = Math.floorMod((cg.slot < 0 ? 0 : cg.slot) + k * 3, 16);
                simTo(c, gs.get(k), cg, (byte) 72, 300, now, k * 10);
            }
        }
    }

    // ── Welcome and farewell ───────────────────────────────────────────

    private static void welcome(Bourg a, Bourg b, TownGuests.Journey j) {
        TownRelations.onDelegation(a, b);
        net.minecraft.server.MinecraftServer server = TownService.server();
        if (server == null) return;
        int col = 0xC9A227;
        String icon = RanksPopups.glyphIcon("\u2691", col);
        ServerPlayer bo = b.founder == null ? null : server.getPlayerList().getPlayer(b.founder);
        // The friendship line is shown only when both villages have an owner.
        boolean friends = TownRelations.owner(a) != null && TownRelations.owner(b) != null;
        if (bo != null) RanksPopups.toast(bo, icon,
                Component.literal("La delegation de « " + j.homeName + " » est arrivee !"),
                Component.literal("« " + b.name + " »" + (friends ? " · amitie +5" : ""))
                        .withStyle(net.minecraft.ChatFormatting.GRAY), col);
        // Staff villages have no founder to notify. The ap != bo check keeps one player owning
        // both villages from getting two toasts.
        UUID ao = a == null || a.staff ? null : a.founder;
        ServerPlayer ap = ao == null ? null : server.getPlayerList().getPlayer(ao);
        if (ap != null && ap != bo) RanksPopups.toast(ap, icon,
                Component.literal("Ta delegation est arrivee a « " + b.name + " »"),
                Component.literal("amitie +5").withStyle(net.minecraft.ChatFormatting.GRAY), col);
        Ranks.LOGGER.info("[bourg] delegation journey #{} welcomed at bourg #{}",
                j.id, b.id);
    }

    private static void farewell(Bourg a, Bourg b, TownGuests.Journey j) {
        net.minecraft.server.MinecraftServer server = TownService.server();
        if (server == null) return;
        UUID ao = a == null || a.staff ? null : a.founder;
        ServerPlayer ap = ao == null ? null : server.getPlayerList().getPlayer(ao);
        if (ap != null) {
            int col = 0xC9A227;
            RanksPopups.toast(ap, RanksPopups.glyphIcon("\u2691", col),
                    Component.literal("Ta delegation rentre de « " + b.name + " »"),
                    Component.literal("Une prochaine visite dans une semaine")
                            .withStyle(net.minecraft.ChatFormatting.GRAY), col);
        }
    }
}
