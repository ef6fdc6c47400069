/*
 * Runs the village race at the moments the fair schedules. `second` gives a one-minute warning
 * before each scheduled start and launches the race when that moment comes. `start` enrolls the
 * players near the mast and lays out the gates. `tick` moves each runner through the gates in
 * order and disqualifies anyone who glides, flies, rides or jumps too far. `finish` records each
 * arrival, and `end` clears the course from clients and announces the three fastest. A non-null
 * `raceId` marks a running race; `pts`, `progress`, `times`, `out` and `last` belong to that race
 * and are reset by `start`.
 */
package com.solvinix.events.ritual.fair;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.events.EventStaging;
import com.solvinix.network.FxBurstPacket;
import com.solvinix.network.RaceCoursePacket;
import com.solvinix.tracking.AfkDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.network.PacketDistributor;

/** Course du village : une boucle de portes autour du mat, départ et arrivée au mat, lancée aux moments prévus de la foire. */
final class FairRace {

    /**
     * One colour shared by every banner, toast, burst and course packet of the race.
     */
    private static final int COLOR = 0x8AF0FF;
    private final FairRuntime fair;
    /**
     * Per scheduled slot, `at` records that the warning was shown and `go` that the start moment
     * was consumed, so each slot fires once even when nobody shows up.
     */
    private final boolean[] at = new boolean[FairRules.RACE_AT.length];
    private final boolean[] go = new boolean[FairRules.RACE_AT.length];
    /**
     * `pts` holds the gates in order, and its last entry is the mast; `raceNo` grows only when a
     * race really starts and feeds both the sub-id and the course seed.
     */
    private UUID raceId; private double[][] pts; private long raceStart; private int raceNo;
    /**
     * Runner to index of the next gate in `pts`, equal to `pts.length` once finished; insertion
     * order keeps enrollment order.
     */
    private final Map<UUID, Integer> progress = new LinkedHashMap<>();
    private final Map<UUID, Long> times = new LinkedHashMap<>();
    private final Set<UUID> out = new HashSet<>();
    private final Map<UUID, double[]> last = new HashMap<>();

    FairRace(FairRuntime fair) { this.fair = fair; }

    /**
     * Example: a fair from 0 to 1,000,000 ms with a fraction of 0.35 starts its race at 350,000
     * ms.
     */
    private long at(int i) { return fair.startAt + (long) ((fair.endAt - fair.startAt) * FairRules.RACE_AT[i]); }

    /** Vrai pendant une course, ou autour d'un départ prévu qui n'a pas encore été donné. */
    boolean busy(long now) {
        if (raceId != null) return true;
        for (int i = 0; i < at.length; i++) {
            long t0 = at(i);
            // The window runs from three minutes before an unstarted slot to 30 s after it, so
            // with t0 = 350,000 the fair is busy from 170,000 to 379,999.
            if (!go[i] && now >= t0 - 120_000L - 60_000L && now < t0 + 30_000L) return true;
        }
        return false;
    }

    void second(ServerLevel sl, long now) {
        if (raceId != null) {
            // Ends at the time limit or when every runner is either finished or out; a runner who
            // went offline counts as neither, so only the limit ends that race.
            if (now - raceStart > FairRules.RACE_LIMIT_SECS * 1000L || times.size() + out.size() >= progress.size()) end(sl);
            return;
        }
        for (int i = 0; i < at.length; i++) {
            long t0 = at(i);
            // Warn once, during the last minute before the slot.
            if (!at[i] && now >= t0 - 60_000L && now < t0) {
                at[i] = true;
                RanksPopups.banner(villagers(sl), "🏃", Component.literal("Course du village dans 1 min")
                        .withStyle(s -> s.withColor(COLOR)), Component.literal("Rendez-vous au mat pour prendre le depart")
                        .withStyle(s -> s.withColor(0xAAB3C2)), COLOR, 120);
            }
            if (!go[i] && now >= t0) {
                go[i] = true;
                // The slot is consumed even when the start comes more than two minutes late; in
                // that case no race is run for it.
                if (now - t0 < 120_000L) start(sl, now);
            }
        }
    }

    private List<ServerPlayer> villagers(ServerLevel sl) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : sl.players()) if (!p.isSpectator() && fair.inVillage(p)) out.add(p);
        return out;
    }

    private void start(ServerLevel sl, long now) {
        // Les joueurs inactifs ne prennent pas le départ.
        AfkDetector afk = Ranks.getAfkDetector();
        // Squared radius, compared against `fair.dist2`; 10 blocks gives 100.
        double r2 = FairRules.RACE_START_R * FairRules.RACE_START_R;
        // Drops everything left over from the previous race before enrolling.
        progress.clear(); times.clear(); out.clear(); last.clear();
        for (ServerPlayer p : sl.players()) {
            // At most MAX_RUNNERS take part, taken in the level's player order.
            if (progress.size() >= FairRules.MAX_RUNNERS) break;
            // Without an AFK detector, no one is filtered out for inactivity.
            if (p.isSpectator() || fair.dist2(p) > r2 || (afk != null && !afk.isActive(p))) continue;
            progress.put(p.getUUID(), 0); fair.noteName(p);
        }
        // `raceId` stays null here, so the consumed slot simply produces no race.
        if (progress.isEmpty()) {
            RanksPopups.banner(villagers(sl), "🏃", Component.literal("Personne au depart de la course")
                    .withStyle(s -> s.withColor(COLOR)), null, COLOR, 70);
            return;
        }
        raceNo++;
        raceId = EventStaging.subId(fair.event, 900 + raceNo);
        raceStart = now;
        // The seed mixes the event hash with the race number, so two races of one fair get
        // different loops.
        pts = FairRules.raceLoop(fair.cx, fair.cz, FairRules.raceRing(fair.radius), FairRules.RACE_CHECKPOINTS,
                fair.event.hashCode() * 31L + raceNo);
        // Puts each gate on the ground height at its x,z before the mast overrides the last one.
        for (double[] p : pts) p[1] = ground(sl, p[0], p[2]);
        pts[pts.length - 1][1] = fair.cy;            // le mat : l'arrivée est à la hauteur du mat
        // Built once with progress 0 and sent to every runner.
        var pkt = packet(0);
        for (UUID u : progress.keySet()) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(u);
            if (p == null) continue;
            PacketDistributor.sendToPlayer(p, pkt);
            RanksPopups.banner(p, "🏃", Component.literal("Partez !").withStyle(s -> s.withColor(COLOR)),
                    Component.literal("5 portes puis retour au mat · " + progress.size() + " coureurs"), COLOR, 70);
            p.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.MASTER, 0.9f, 1.6f);
        }
    }

    private double ground(ServerLevel sl, double x, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Unloaded column: fall back to the mast height.
        if (!sl.hasChunk(bx >> 4, bz >> 4)) return fair.cy;
        int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        // A height at or just above the bottom of the world means an empty column, so the mast
        // height is used instead.
        return y <= sl.getMinBuildHeight() + 1 ? fair.cy : y;
    }

    private RaceCoursePacket packet(int progressIdx) {
        // Flattens the gates into x,y,z triples; six points give 18 floats.
        float[] f2 = new float[pts.length * 3];
        for (int i = 0; i < pts.length; i++) { f2[i * 3] = (float) pts[i][0]; f2[i * 3 + 1] = (float) pts[i][1]; f2[i * 3 + 2] = (float) pts[i][2]; }
        return new RaceCoursePacket(0, raceId, fair.dim, COLOR, (float) FairRules.RACE_GATE_R, progressIdx, f2);
    }

    /** Renvoie le tracé de la course en cours à un coureur encore en lice. */
    void resend(ServerPlayer p) {
        Integer next = progress.get(p.getUUID());
        // Only a runner of the current race who is neither out nor finished gets the course back,
        // resumed at their next gate.
        if (raceId != null && next != null && !out.contains(p.getUUID()) && next < pts.length)
            PacketDistributor.sendToPlayer(p, packet(next));
    }

    private void disqualify(ServerPlayer p, String why) {
        // Being in `out` makes `tick` skip this runner and lets `second` count them as done.
        out.add(p.getUUID());
        PacketDistributor.sendToPlayer(p, new RaceCoursePacket(2, raceId, fair.dim, COLOR, 0, 0, new float[0]));
        RanksPopups.banner(p, "🏃", Component.literal("Hors course").withStyle(s -> s.withColor(0xE05A5A)),
                Component.literal(why + " : la course se fait a pied"), 0xE05A5A, 80);
    }

    void tick(ServerLevel sl) {
        if (raceId == null) return;
        double r2 = FairRules.RACE_GATE_R * FairRules.RACE_GATE_R;
        for (var en : progress.entrySet()) {
            int next = en.getValue();
            if (next >= pts.length || out.contains(en.getKey())) continue;
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(en.getKey());
            // Forgetting the last position means a runner coming back is not judged on the gap
            // since they left.
            if (p == null || p.serverLevel() != sl) { last.remove(en.getKey()); continue; }
            double[] seen = last.get(en.getKey());
            String why = FairRules.raceCheat(p.isFallFlying(), p.getAbilities().flying, p.isPassenger(),
                    seen, p.getX(), p.getZ());
            // Stored after `raceCheat` has used it, so each check compares against the previous
            // tick; the first tick has no teleport check.
            if (seen == null) last.put(en.getKey(), new double[]{p.getX(), p.getZ()});
            else { seen[0] = p.getX(); seen[1] = p.getZ(); }
            if (why != null) { disqualify(p, why); continue; }
            double dx = p.getX() - pts[next][0], dz = p.getZ() - pts[next][2], dy = p.getY() - pts[next][1];
            // A gate is a cylinder: within 3.5 blocks horizontally (12.25 squared) and 6 blocks
            // vertically.
            if (dx * dx + dz * dz > r2 || Math.abs(dy) > 6.0) continue;
            en.setValue(next + 1);
            PacketDistributor.sendToPlayer(p, RaceCoursePacket.progress(raceId, next + 1));
            // With six points, gates 0 to 4 show "1/5" to "5/5" and reaching index 5, the mast,
            // finishes; the chime pitch climbs 0.08 per gate, from 1.2 to 1.52.
            if (next + 1 < pts.length) {
                FxBurstPacket.sendAt(sl, pts[next][0], pts[next][1], pts[next][2], 48, "checkpoint", COLOR,
                        (next + 1) + "/" + (pts.length - 1), 0);
                p.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.MASTER, 0.7f, 1.2f + next * 0.08f);
            } else finish(sl, p);
        }
    }

    private void finish(ServerLevel sl, ServerPlayer p) {
        long ms = System.currentTimeMillis() - raceStart;
        times.put(p.getUUID(), ms);
        // Best times persist in `fair.raceBest` across races, for at most 500 players.
        FairRules.keepBestTime(fair.raceBest, p.getUUID(), ms, 500);
        // `times` gains exactly one entry per arrival, so its size is the arrival rank.
        int rank = times.size();
        FxBurstPacket.sendAround(p, "rally_finish", COLOR, p.getName().getString(), rank);
        RanksPopups.toast(p, RanksPopups.Toast.of(RanksPopups.glyphIcon("🏃", COLOR),
                Component.literal("Arrivee ! " + rank + (rank == 1 ? "er" : "e")).withStyle(s -> s.withColor(COLOR)),
                Component.literal("Course du village en " + FairRules.clock(ms)), COLOR).ticks(120));
    }

    private void end(ServerLevel sl) {
        // Three shortest positive times, ties broken by UUID text.
        List<Map.Entry<UUID, Long>> top = FairRules.topTimes(times, 3);
        List<ServerPlayer> audience = villagers(sl);
        var flush = new RaceCoursePacket(2, raceId, fair.dim, COLOR, 0, 0, new float[0]);
        for (UUID u : progress.keySet()) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(u);
            if (p == null) continue;
            PacketDistributor.sendToPlayer(p, flush);
            // Runners outside the village still receive the result, without being listed twice.
            if (!audience.contains(p)) audience.add(p);
        }
        // Cleared before the announcements, so `busy` and `second` see no race from here on.
        raceId = null;
        if (top.isEmpty()) {
            RanksPopups.toast(audience, RanksPopups.Toast.of(RanksPopups.glyphIcon("🏃", COLOR),
                    Component.literal("Course du village").withStyle(s -> s.withColor(COLOR)),
                    Component.literal("Personne n'a boucle le tour cette fois"), COLOR));
            return;
        }
        String[] names = new String[top.size()];
        int[] bars = new int[top.size()];
        StringBuilder clocks = new StringBuilder("Temps : ");
        for (int i = 0; i < names.length; i++) {
            names[i] = fair.name(top.get(i).getKey());
            // Shorter times give longer bars: 60,000 ms gives (240,000 − 60,000) / 100 = 1800.
            bars[i] = FairRules.raceBar(top.get(i).getValue());
            clocks.append(i == 0 ? "" : " · ").append(FairRules.clock(top.get(i).getValue()));
        }
        RanksPopups.toast(audience, RanksPopups.Toast.of(RanksPopups.glyphIcon("🏃", COLOR),
                Component.literal("Course n°" + raceNo + " · " + names[0] + " gagne").withStyle(s -> s.withColor(COLOR)),
                Component.literal(clocks.toString()), COLOR).rows(names, bars).ticks(200).summary());
    }

    /** Termine la course en cours, s'il y en a une. */
    void stop(ServerLevel sl) {
        // Without a level the race is dropped without clearing the course on clients or announcing
        // results.
        if (raceId != null && sl != null) end(sl);
        raceId = null;
    }
}
