package com.solvinix.events;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.EventReward;
import com.solvinix.data.GameEvent;
import com.solvinix.data.RallyCourse;
import com.solvinix.data.RallyCourseRegistry;
import com.solvinix.network.CompassPacket;
import com.solvinix.tracking.ActivityLedger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Moteur du rallye : un parcours ordonne de points a rallier dans l'ordre. Tant que le rallye court :
 * <ul>
 *   <li>la BOUSSOLE guide chaque pilote vers son prochain point (et le suivant) ;</li>
 *   <li>un point atteint = point valide + activite comptee ;</li>
 *   <li>le tout premier a l'arrivee est declare vainqueur (recompense doublee, badge, cosmetique) — les
 *       autres gagnent "Finisseur" et un tirage de caisse de blindage ;</li>
 *   <li>le rallye reste ouvert jusqu'a la fin. A la fin : bilan annonce et carte envoyee aux participants.</li>
 * </ul>
 * Etat runtime (progression, qui a fini) en memoire, sans effet de bord persistant.
 */
public final class RallyEngine {

    public static final String KIND = "rallye";
    public static final String BADGE_FIRST = "as_du_rallye";
    public static final String BADGE_FINISHER = "finisseur";

    private RallyEngine() {}

    /** eventId -> (joueur -> index du prochain point a atteindre). */
    private static final Map<UUID, Map<UUID, Integer>> progress = new HashMap<>();
    /** eventId -> joueurs arrives, dans l'ordre d'arrivee. */
    private static final Map<UUID, Set<UUID>> finishers = new HashMap<>();
    /** eventId -> (joueur -> [dernier index synce, timestamp]) pour le re-sync rate-limite des balises. */
    private static final Map<UUID, Map<UUID, long[]>> synced = new HashMap<>();
    /** eventId -> nombre de points du parcours (pour effacer les balises) a la fin / l'annulation. */
    private static final Map<UUID, Integer> waypointCount = new HashMap<>();
    /** Minimum delay between two beacon re-sends to the same player at the same progress. */
    private static final long RESYNC_MS = 5 * 1000L;

    /** Players who were sent the rally compass during the current second. */
    private static final java.util.Set<UUID> COMPASSED = new java.util.HashSet<>();
    public static boolean compassedThisSecond(UUID player) { return COMPASSED.contains(player); }

    /** Cyan pour les balises + boussole. */
    private static final int COLOR = 0x40E0FF;

    /**
     * A rally is a scheduled event whose kind is "rallye"; a null event is never one.
     */
    public static boolean isRally(GameEvent e) {
        return e != null && e.type == GameEvent.Type.SCHEDULED && KIND.equals(e.kind);
    }

    // =================== Ouverture ===================

    public static void onStart(MinecraftServer server, GameEvent e) {
        RallyCourse c = course(e);
        if (c == null) return;
        // course() only returns courses with at least two waypoints, so index 0 is always present.
        double[] start = c.waypoints.get(0);
        String coords = "\uD83D\uDCCD Depart : " + (int) start[0] + ", " + (int) start[1] + ", " + (int) start[2];
        RanksPopups.logAll(server, Component.literal(coords
                + "  —  \uD83E\uDDED suis la boussole de point en point jusqu'a l'arrivee !").withStyle(ChatFormatting.AQUA));
        String left = "\u23F1 " + shortRemaining(e.endAt - System.currentTimeMillis());
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            String dist = EventStaging.distanceTo(p, c.dim, start[0], start[2]);
            RanksPopups.toast(p,
                    RanksPopups.Toast.of(EventStaging.iconOf(e), EventStaging.col(e.title, COLOR),
                            EventStaging.col("Chrono lance ", 0xEEF1F6).append(EventStaging.grey("\u00b7 " + c.waypoints.size() + " pts"
                                    + (dist.isEmpty() ? "" : " \u00b7 " + dist))), COLOR)
                            .ticks(160).right(left));
            p.playNotifySound(net.minecraft.sounds.SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(0).value(),
                    net.minecraft.sounds.SoundSource.RECORDS, 0.9F, 1.0F);
        }
    }

    // =================== Tick ===================

    /** Tick 1 Hz : avance chaque pilote balise par balise, compte les activites, guide la boussole et synce les balises. */
    public static void tickSecond(MinecraftServer server) {
        // Cleared at the start of each 1 Hz pass, so compassedThisSecond only reflects players
        // guided during the current second.
        COMPASSED.clear();
        EventRegistry reg = Ranks.getEvents();
        RallyCourseRegistry courses = Ranks.getRallyCourses();
        if (reg == null || courses == null) return;
        long now = System.currentTimeMillis();

        // Iterates over a copy, so events changing state or being archived here do not disturb the
        // registry's own collection.
        for (GameEvent e : new ArrayList<>(reg.all())) {
            if (!isRally(e) || e.state != GameEvent.State.ACTIVE) continue;
            RallyCourse c = courses.get(courseId(e));
            // A course that was removed or cut below two points cannot be run. The event is
            // archived and its beacons and progress are cleared instead.
            if (c == null || c.waypoints.size() < 2) {
                e.state = GameEvent.State.ARCHIVED; reg.markDirty(); cleanup(e.id);
                announce(server, "\u2718 « " + e.title + " » annule : le parcours n'existe plus.");
                RanksPopups.toastAll(server, RanksPopups.Toast.of(EventStaging.iconOf(e),
                        EventStaging.col("Annule", 0xE05A5A).append(EventStaging.grey(" \u00b7 " + e.title)),
                        EventStaging.grey("Le parcours n'existe plus"), 0xE05A5A));
                continue;
            }
            tickPlayers(server, e, c, now);
            syncBeacons(server, e, c, now);
        }
    }

    private static void tickPlayers(MinecraftServer server, GameEvent e, RallyCourse c, long now) {
        int n = c.waypoints.size();
        double r2 = c.radius * c.radius;
        Map<UUID, Integer> prog = progress.computeIfAbsent(e.id, k -> new HashMap<>());
        Set<UUID> done = finishers.computeIfAbsent(e.id, k -> new LinkedHashSet<>());
        // Static per-second parts hoisted out of the player loop.
        Component tail = EventStaging.grey("  \u00b7  " + shortRemaining(e.endAt - now));

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Only players in the course dimension can validate points or receive the compass.
            // Beacons are still synced to everyone.
            if (!p.level().dimension().location().toString().equals(c.dim)) continue;
            boolean happening = HappeningScheduler.compassedThisSecond(p.getUUID());
            // This check must stay before the waypoint lookup: a finisher's stored progress equals
            // the waypoint count, so reading their waypoint would run past the end of the list.
            if (done.contains(p.getUUID())) continue; // deja arrive
            int idx = Math.min(prog.getOrDefault(p.getUUID(), 0), n - 1);
            double[] wp = c.waypoints.get(idx);
            double dx = wp[0] - p.getX();
            double dz = wp[2] - p.getZ();
            // Only horizontal distance counts: height is ignored, so a point is reached anywhere
            // in the vertical column within the radius. AFK players are never advanced while the
            // config gates events on AFK.
            if (dx * dx + dz * dz <= r2 && !afkGated(p)) {
                idx++;
                // Reaching the last waypoint ends the course. The player is added to the finishers
                // inside onPlayerFinished before their progress is set to n, so later ticks skip
                // them.
                if (idx >= n) {
                    onPlayerFinished(server, e, p, done);
                    com.solvinix.network.FxBurstPacket.sendAround(p, "rally_finish", 0x55FF88, e.title, Math.max(1, done.size()));
                    prog.put(p.getUUID(), idx);
                    continue;
                }
                prog.put(p.getUUID(), idx);
                // idx - 1 is the waypoint just validated, so the burst is labelled with it and
                // placed at its coordinates.
                com.solvinix.network.FxBurstPacket.sendAt(p.serverLevel(), wp[0], wp[1], wp[2], "rally_checkpoint", COLOR, waypointLabel(idx - 1, n), idx);
                // A validated waypoint counts as taking part in the event.
                ActivityLedger.onEventTaken(p.getUUID(), e.id);
                // add returns true only the first time, so the registry is marked dirty once per
                // new participant.
                if (e.participants.add(p.getUUID())) {
                    EventRegistry r = Ranks.getEvents();
                    if (r != null) r.markDirty();
                }
                p.playNotifySound(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP,
                        net.minecraft.sounds.SoundSource.RECORDS, 0.8F, 1.2F);
                // Keyed per event, so each new checkpoint banner takes the place of the previous
                // one for this rally.
                RanksPopups.bannerKeyed(p, "rally:" + e.id, "✔", EventStaging.col(waypointLabel(idx - 1, n) + " valide", 0x6FE36F),
                        EventStaging.grey("En route : " + waypointLabel(idx, n)), COLOR, 50);
                RanksPopups.log(p, Component.literal("[Rallye] ").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(waypointLabel(idx, n) + " — en route !").withStyle(ChatFormatting.GREEN)));
            }
            // While a happening compass guides this player and they have not started the course yet,
            // the happening compass keeps priority.
            if (happening && idx == 0 && !e.participants.contains(p.getUUID())) continue; // happening priority
            // Shows the next waypoint and the one after it, or only the finish when one point is
            // left. The idx < n rule holds here because finishers were skipped above.
            int m = Math.min(2, n - idx);
            double[] xyz = new double[m * 3];
            int[] cols = new int[m];
            for (int i = 0; i < m; i++) {
                double[] w = c.waypoints.get(idx + i);
                xyz[i * 3] = w[0]; xyz[i * 3 + 1] = w[1]; xyz[i * 3 + 2] = w[2];
                cols[i] = i == 0 ? COLOR : 0x2A6A80;
            }
            COMPASSED.add(p.getUUID());
            PacketDistributor.sendToPlayer(p, new CompassPacket(c.dim, xyz, cols, 0,
                    EventStaging.col(waypointLabel(idx, n), 0x7FD8FF), tail,
                    EventStaging.col(waypointLabel(idx, n) + " : tu y es !", 0x6FE36F), (float) c.radius));
        }
    }

    /** Un joueur AFK ne valide aucun point (si la config le demande). */
    private static boolean afkGated(ServerPlayer p) {
        com.solvinix.tracking.AfkDetector a = Ranks.getAfkDetector();
        com.solvinix.config.RanksConfig cfg = Ranks.getConfig();
        return a != null && cfg != null && cfg.getActivity().afkGatesEvents() && a.isAfk(p.getUUID());
    }

    private static void onPlayerFinished(MinecraftServer server, GameEvent e, ServerPlayer p, Set<UUID> done) {
        // Must be read before the add: only the very first arrival per event becomes the winner.
        // Later finishers are ranked by the insertion order of the LinkedHashSet.
        boolean first = done.isEmpty();
        done.add(p.getUUID());
        EventRegistry reg = Ranks.getEvents();
        // Reaching the finish counts as taking part in the event.
        ActivityLedger.onEventTaken(p.getUUID(), e.id);
        if (e.participants.add(p.getUUID()) && reg != null) reg.markDirty();
        p.playNotifySound(net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                net.minecraft.sounds.SoundSource.RECORDS, 0.9F, 1.0F);
        if (first) {
            e.winner = p.getUUID();
            if (reg != null) reg.markDirty();
            EventReward r = new EventReward();
            // The winner's reputation is doubled and civisme is not; for example, a base of 10
            // reputation and 4 civisme gives 20 and 4. With no configured reward, both are 0.
            r.reputation = (e.reward != null ? e.reward.reputation : 0) * 2;
            r.civisme = e.reward != null ? e.reward.civisme : 0;
            r.badge = BADGE_FIRST;
            r.cosmeticType = "body";
            r.cosmeticId = "lauriers";
            EventRewards.grant(server, p.getUUID(), r, "1er a l'arrivee du rallye", e.id.toString());
            java.util.UUID cid = courseId(e);
            // Falls back to the raw variant string when it does not parse as a UUID.
            ArmorCrateService.onRallyWinner(server, p.getUUID(), cid != null ? cid.toString() : e.variant, e.title);
            announce(server, "\uD83C\uDFC1 " + p.getName().getString() + " remporte « " + e.title + " » ! Le rallye reste ouvert jusqu'a la fin.");
            RanksPopups.toastAll(server, RanksPopups.Toast.of(RanksPopups.badgeIcon(BADGE_FIRST),
                    EventStaging.col(p.getName().getString(), 0xFFD24A).append(EventStaging.col(" remporte le rallye !", 0xEEF1F6)),
                    EventStaging.grey(e.title + " \u00b7 encore ouvert jusqu'a la fin"), COLOR)
                    .ticks(130));
        } else {
            EventReward r = new EventReward();
            r.reputation = e.reward != null ? e.reward.reputation : 0;
            r.civisme = e.reward != null ? e.reward.civisme : 0;
            r.badge = BADGE_FINISHER;
            EventRewards.grant(server, p.getUUID(), r, "rallye termine", e.id.toString());
            ArmorCrateService.rollParticipants(server, java.util.List.of(p.getUUID()), null, "rallye « " + e.title + " » termine");
            announce(server, "\uD83C\uDFC1 " + p.getName().getString() + " franchit l'arrivee de « " + e.title + " » !");
            RanksPopups.banner(p, "⚑", EventStaging.col("Arrivee franchie !", 0x6FE36F),
                    EventStaging.grey(done.size() + "e a l'arrivee · " + e.title), COLOR, 70);
        }
    }

    // =================== Fin ===================

    /** Annonce le bilan, envoie la carte de fin aux participants, puis nettoie. */
    public static void onEnd(MinecraftServer server, GameEvent e) {
        Set<UUID> done = finishers.get(e.id);
        int n = done == null ? 0 : done.size();
        announce(server, n == 0
                ? "\u23F9 « " + e.title + " » est termine : personne n'a rallie l'arrivee."
                : "\u23F9 « " + e.title + " » est termine : " + n + " pilote(s) a l'arrivee. Bravo !");
        // One summary card for each online participant.
        RanksPopups.Toast card = RanksPopups.Toast.of(EventStaging.iconOf(e),
                EventStaging.col("Termine", 0xEEF1F6).append(EventStaging.grey(" \u00b7 " + e.title)),
                EventStaging.grey(n == 0 ? "Personne n'a rallie l'arrivee" : n + " pilote(s) a l'arrivee"), COLOR).summary();
        // Only participants who are online get the card. Offline ones receive nothing.
        for (UUID u : e.participants) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) RanksPopups.toast(p, card);
        }
        cleanup(e.id);
    }

    /** Efface l'etat runtime d'un rallye (fin normale ou annulation). */
    public static void cleanup(UUID eventId) {
        progress.remove(eventId);
        finishers.remove(eventId);
        synced.remove(eventId);
        // The count exists only after at least one syncBeacons pass. Without it, no beacon ends
        // are sent.
        Integer n = waypointCount.remove(eventId);
        if (n != null) {
            // The sub-id offset 100 + i must match the one used in syncBeacons, or the client
            // keeps stale beacons.
            for (int i = 0; i < n; i++) EventStaging.zoneEndAll(EventStaging.subId(eventId, 100 + i), "rally_wp_done");
        }
    }

    // =================== Balises 3D (/event-zone, figure le parcours) ===================
    // Each course waypoint is one /event-zone the client draws as a colored beacon (done / next / todo),
    // so the whole route is visible at once.

    /** Re-send every waypoint to each player: done ones, the next one, and the ones still to reach.
     *  Rate-limited per player unless their progress changed. */
    private static void syncBeacons(MinecraftServer server, GameEvent e, RallyCourse c, long now) {
        int n = c.waypoints.size();
        // Recorded on every pass so cleanup can end the same number of beacons that were drawn,
        // even after the course is deleted.
        waypointCount.put(e.id, n);
        Map<UUID, Integer> prog = progress.computeIfAbsent(e.id, k -> new HashMap<>());
        Set<UUID> done = finishers.computeIfAbsent(e.id, k -> new LinkedHashSet<>());
        Map<UUID, long[]> sync = synced.computeIfAbsent(e.id, k -> new HashMap<>());
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Finishers are shown with every waypoint marked done.
            int idx = done.contains(p.getUUID()) ? n : prog.getOrDefault(p.getUUID(), 0);
            long[] st = sync.get(p.getUUID());
            // Resends only when this player's progress changed or at least 5 s passed. For
            // example, the same index synced 3 s ago is skipped.
            if (st != null && st[0] == idx && now - st[1] < RESYNC_MS) continue;
            sync.put(p.getUUID(), new long[]{idx, now});
            for (int i = 0; i < n; i++) {
                double[] wp = c.waypoints.get(i);
                String kind = i < idx ? "rally_wp_done" : i == idx ? "rally_wp_next" : "rally_wp_todo";
                EventStaging.zoneSendTo(p, EventStaging.subId(e.id, 100 + i), kind, c.dim,
                        c.radius, wp[0], wp[1], wp[2], 0, waypointLabel(i, n));
            }
        }
    }

    // =================== Utilitaires ===================

    public static UUID courseId(GameEvent e) {
        // The variant is expected to hold a course UUID. Any other text yields null rather than an
        // exception.
        try { return UUID.fromString(e.variant); } catch (IllegalArgumentException ex) { return null; }
    }

    private static RallyCourse course(GameEvent e) {
        RallyCourseRegistry courses = Ranks.getRallyCourses();
        RallyCourse c = courses != null ? courses.get(courseId(e)) : null;
        return c != null && c.waypoints.size() >= 2 ? c : null;
    }

    /**
     * Index 0 is the start, and the last index or beyond is the finish. Otherwise the label is
     * 1-based: for n = 5 and idx = 2, it gives "Point 3/5".
     */
    private static String waypointLabel(int idx, int n) {
        if (idx <= 0) return "Depart";
        if (idx >= n - 1) return "Arrivee";
        return "Point " + (idx + 1) + "/" + n;
    }

    /** Duree restante courte pour la barre d'infos. */
    private static String shortRemaining(long ms) {
        // Negative time is clamped to 0. Only the two largest units are kept: 3,725,000 ms gives
        // "1h 2min", 90,000 ms gives "1min", and 59,000 ms gives "59s".
        if (ms < 0L) ms = 0L;
        long s = ms / 1000L;
        long h = s / 3600L, m = (s % 3600L) / 60L, sec = s % 60L;
        if (h > 0L) return h + "h " + m + "min";
        if (m > 0L) return m + "min";
        return sec + "s";
    }

    private static void announce(MinecraftServer server, String msg) {
        EventStaging.logAll(server, msg);
    }
}
