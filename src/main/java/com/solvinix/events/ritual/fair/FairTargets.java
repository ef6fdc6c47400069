/*
 * Runs a timed shooting contest around the fair's mast. `second` drives the round cycle on a
 * millisecond clock, the same one `endRound` reads through `System.currentTimeMillis`. `tick` runs
 * on game ticks: it expires targets, spawns new ones and follows the arrows that `onArrow`
 * registered. Targets, tracked shots and round scores are held as instance state. `endRound` and
 * `stop` clear that state and fold each shooter's round total into `fair.tirBest`.
 */
package com.solvinix.events.ritual.fair;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.events.EventStaging;
import com.solvinix.network.EventZonePacket;
import com.solvinix.network.FxBurstPacket;
import com.solvinix.tracking.AfkDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.neoforged.neoforge.network.PacketDistributor;

/** Le tir à la cible de la foire : des cibles apparaissent autour du mât pendant des manches de deux minutes,
    les petites valent double. À la fin de chaque manche, le podium est annoncé et les meilleurs scores retenus. */
final class FairTargets {
    /**
     * Cap on tracked shots; once it is reached, `onArrow` ignores new arrows until a tracked shot
     * is dropped.
     */
    private static final int MAX_ARROWS = 48;
    /**
     * At 20 ticks per second, an arrow is followed for at most six seconds.
     */
    private static final int ARROW_TICKS = 120;   // durée maximale de suivi d'une flèche

    /**
     * `r` is the hit radius in blocks and `until` is the game tick at which the target expires;
     * `id` identifies the target in the zone packets sent to clients.
     */
    private record Target(UUID id, double x, double y, double z, double r, boolean small, long until) {
    }

    private static final int BIG_COLOR = 0xE05A5A;     // la cible ordinaire
    private static final int SMALL_COLOR = 0xFFD24A;    // le double : petite, lumineuse

    private final FairRuntime fair;
    private final List<Target> targets = new ArrayList<>(3);
    private long lastSpawnTick;
    /**
     * Counts targets spawned this round; it is reset at round start and feeds the target sub-id.
     */
    private int spawned;

    /**
     * Keeps the shooter's eye position at launch so that `arrows` can reject hits taken from too
     * close.
     */
    private static final class Shot {
        final AbstractArrow arrow;
        final UUID shooter;
        final double sx;
        final double sy;
        final double sz;
        int ticks;

        Shot(AbstractArrow arrow, ServerPlayer shooter) {
            this.arrow = arrow;
            this.shooter = shooter.getUUID();
            this.sx = shooter.getX();
            this.sy = shooter.getEyeY();
            this.sz = shooter.getZ();
        }
    }

    private final List<Shot> shots;

    // --- La joute, manches de deux minutes ------------------------------------------------
    private final Map<UUID, Integer> round = new HashMap<>();
    private final Random rng = new Random();
    private boolean running;
    /**
     * `roundEnd` and `nextRound` are millisecond timestamps, compared with the `now` given to
     * `second`.
     */
    private long roundEnd;
    private long nextRound;
    private int roundNo;

    FairTargets(FairRuntime fair) {
        this.fair = fair;
        this.shots = new ArrayList<>();
        // Une minute avant la première manche : le temps d'atteindre le mât.
        this.nextRound = System.currentTimeMillis() + 60_000L;
    }

    boolean running() {
        return running;
    }

    /** Rythme de la joute : deux minutes de tir, puis 75 s de pause avant la manche suivante. */
    void second(ServerLevel level, long now) {
        if (running) {
            if (now >= roundEnd) {
                endRound(level);
            }
            return;
        }
        // No round starts before the pause ends or while the race is busy. None starts either if
        // the fair ends within two minutes, since a full round would overrun `endAt`.
        if (now < nextRound || fair.race.busy(now) || now > fair.endAt - 120_000L) {
            return;
        }
        List<ServerPlayer> near = nearMast(level);
        if (near.isEmpty()) {
            // Nobody near the mast pushes the next check back 15 s instead of starting an empty
            // round.
            nextRound = now + 15_000L;   // personne autour du mât, on retente un peu plus tard
            return;
        }
        running = true;
        roundNo++;
        spawned = 0;
        round.clear();
        roundEnd = now + 120_000L;
        RanksPopups.banner(near, "🎯", Component.literal("Tir a la cible · manche " + roundNo)
                        .withStyle(s -> s.withColor(0xFFD24A)),
                Component.literal("Vise les cibles autour du mat : petites cibles x2")
                        .withStyle(s -> s.withColor(0xAAB3C2)),
                0xFFD24A, 90);
        for (ServerPlayer p : near) {
            p.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.MASTER, 0.6f, 1.4f);
        }
    }

    private List<ServerPlayer> nearMast(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        AfkDetector afk = Ranks.getAfkDetector();
        // 48 blocks, squared to 2304 so it can be compared with `dist2` without a square root.
        double r2 = 48.0 * 48.0;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || fair.dist2(p) > r2) {
                continue;
            }
            // With no AFK detector available, every non-spectator in range counts as present.
            if (afk == null || afk.isActive(p)) {
                out.add(p);
            }
        }
        return out;
    }

    private void endRound(ServerLevel level) {
        running = false;
        nextRound = System.currentTimeMillis() + 75_000L;   // 75 s de pause
        for (Target t : targets) {
            // Op 1 tells nearby clients to remove each target that is still standing.
            send(level, t, 1);
        }
        targets.clear();
        shots.clear();
        for (Map.Entry<UUID, Integer> e : round.entrySet()) {
            FairRules.keepBest(fair.tirBest, e.getKey(), e.getValue(), 500);
        }
        List<Map.Entry<UUID, Integer>> top = FairRules.topInts(round, 3);
        List<ServerPlayer> near = nearMast(level);
        // Shooters who scored but walked away still get the results; `getPlayer` gives null for
        // those who are offline, and `contains` prevents duplicates.
        for (UUID u : round.keySet()) {   // les tireurs éloignés reçoivent aussi le résultat
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(u);
            if (p != null && !near.contains(p)) {
                near.add(p);
            }
        }
        // An empty score map gives an empty podium, so a plain notice replaces the ranking.
        if (top.isEmpty()) {
            RanksPopups.toast(near, RanksPopups.Toast.of(
                    RanksPopups.glyphIcon("🎯", 0xFFD24A),
                    Component.literal("Tir a la cible · manche " + roundNo).withStyle(s -> s.withColor(0xFFD24A)),
                    Component.literal("Aucune cible touchee : la prochaine manche dans 75 s"),
                    0xFFD24A));
            return;
        }
        String[] names = new String[top.size()];
        int[] values = new int[top.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fair.name(top.get(i).getKey());
            values[i] = top.get(i).getValue();
        }
        RanksPopups.toast(near, RanksPopups.Toast.of(
                        RanksPopups.glyphIcon("🎯", 0xFFD24A),
                        Component.literal("Tir a la cible · manche " + roundNo).withStyle(s -> s.withColor(0xFFD24A)),
                        Component.literal(names[0] + " gagne avec " + values[0] + " pts"), 0xFFD24A)
                .rows(names, values).ticks(200).summary());
        round.clear();
    }

    void tick(ServerLevel level, long gameTick) {
        if (!running) {
            return;
        }
        // Péremption.
        Iterator<Target> it = targets.iterator();
        while (it.hasNext()) {
            Target t = it.next();
            // Targets expire on the game-tick clock, which is separate from the millisecond clock
            // that times the round.
            if (gameTick >= t.until) {
                send(level, t, 1);
                it.remove();
            }
        }
        // At most three targets stand at once. `lastSpawnTick` is updated even when all eight
        // placement tries fail, so the next attempt waits another 30 ticks.
        if (targets.size() < 3 && gameTick - lastSpawnTick >= 30) {
            lastSpawnTick = gameTick;
            spawn(level, gameTick);
        }
        if (!shots.isEmpty()) {
            arrows(level);
        }
    }

    private void spawn(ServerLevel level, long gameTick) {
        for (int tries = 0; tries < 8; tries++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            // Targets land 8 to 14 blocks from the mast horizontally and 3 to 7 blocks above `cy`.
            double dist = 8 + rng.nextDouble() * 6;
            double x = fair.cx + Math.cos(angle) * dist;
            double z = fair.cz + Math.sin(angle) * dist;
            double y = fair.cy + 3 + rng.nextDouble() * 4;
            if (!free(level, x, y, z) || crowded(x, y, z)) {
                continue;
            }
            // About one target in three is small (radius 0.55 instead of 0.9).
            boolean small = rng.nextInt(3) == 0;
            // `nextInt(61)` gives 0 to 60, so a target lives 100 to 160 ticks.
            int life = 100 + rng.nextInt(61);   // cinq a huit secondes
            // The sub-id offset runs from 1000 to 50 999 and wraps after 50 000 spawns in one
            // round.
            Target t = new Target(EventStaging.subId(fair.event, 1000 + (spawned++ % 50_000)),
                    x, y, z, small ? 0.55 : 0.9, small, gameTick + life);
            targets.add(t);
            send(level, t, 0);
            return;
        }
    }

    /**
     * A spot is usable only if its chunk is loaded and the block there, plus the blocks above and
     * below it, are air.
     */
    private static boolean free(ServerLevel level, double x, double y, double z) {
        BlockPos c = BlockPos.containing(x, y, z);
        if (!level.hasChunkAt(c)) {
            return false;
        }
        return level.getBlockState(c).isAir() && level.getBlockState(c.above()).isAir()
                && level.getBlockState(c.below()).isAir();
    }

    private boolean crowded(double x, double y, double z) {
        for (Target t : targets) {
            double dx = t.x - x;
            double dy = t.y - y;
            double dz = t.z - z;
            // Targets must be at least 3 blocks apart (squared distance 9).
            if (dx * dx + dy * dy + dz * dz < 3 * 3) {
                return true;
            }
        }
        return false;
    }

    private void send(ServerLevel level, Target t, int op) {
        // Remaining life in server ticks, clamped to at least 1. For example, a target expiring 40
        // ticks from now sends "40", and an already expired one sends "1".
        int life = (int) Math.max(1, t.until - level.getServer().getTickCount());
        // Only players within 128 blocks of the target receive the packet.
        PacketDistributor.sendToPlayersNear(level, null, t.x, t.y, t.z, 128.0,
                new EventZonePacket(op, t.id, "foire_target",
                        fair.dim, t.x, t.y, t.z, t.r, t.small ? SMALL_COLOR : BIG_COLOR,
                        String.valueOf(life)));
    }

    /** Appelé au lancer : une flèche de joueur près du mât est suivie pendant la manche. */
    void onArrow(AbstractArrow arrow, ServerPlayer shooter) {
        // Arrows are ignored outside a round, once 48 are tracked, or when the shooter stands more
        // than 48 blocks from the mast.
        if (!running || shots.size() >= MAX_ARROWS || fair.dist2(shooter) > 48.0 * 48.0) {
            return;
        }
        shots.add(new Shot(arrow, shooter));
    }

    private void arrows(ServerLevel level) {
        Iterator<Shot> it = shots.iterator();
        while (it.hasNext()) {
            Shot s = it.next();
            AbstractArrow a = s.arrow;
            // An arrow that despawned or changed level can no longer hit a target here.
            if (a.isRemoved() || a.level() != level) {
                it.remove();
                continue;
            }
            // The counter is raised before the check, so a shot is tested on at most `ARROW_TICKS`
            // ticks.
            if (++s.ticks > ARROW_TICKS) {
                it.remove();
                continue;
            }
            // La cible la plus proche du segment parcouru par la flèche pendant ce tick.
            Target hit = null;
            double hitD = 0;
            for (Target t : targets) {
                // Distance from the target centre to the segment the arrow covered this tick (old
                // to new position). This catches fast arrows that pass through a target between
                // two ticks.
                double dist = FairRules.segmentDistance(a.xo, a.yo, a.zo, a.getX(), a.getY(), a.getZ(), t.x, t.y, t.z);
                // When several targets are within their radius, the one closest to the path wins.
                if (dist <= t.r && (hit == null || dist < hitD)) {
                    hit = t;
                    hitD = dist;
                }
            }
            if (hit != null) {
                // Un tir lancé à moins de 6 blocs de la cible ne compte pas.
                double sdx = s.sx - hit.x;
                double sdy = s.sy - hit.y;
                double sdz = s.sz - hit.z;
                // 36 is 6 squared: a hit scores only if the launch point was at least 6 blocks
                // from the target centre.
                if (sdx * sdx + sdy * sdy + sdz * sdz >= 36.0) {
                    score(level, s, hit, hitD);
                }
                // A shot is dropped after its first hit, scored or not, so one arrow never counts
                // twice.
                it.remove();
            } else if (a.getDeltaMovement().lengthSqr() < 1.0E-4 && s.ticks > 2) {
                it.remove();   // immobile : plus suivie
            }
        }
    }

    private void score(ServerLevel level, Shot s, Target t, double dist) {
        int pts = FairRules.points(dist, t.r, t.small);
        // When `points` gives zero or less, the target stays up and can still be hit by another
        // arrow.
        if (pts <= 0) {
            return;   // bord de cible : la flèche reste plantée mais ne marque pas
        }
        // The arrow and the target are both removed, and clients are told, even if the shooter
        // turns out to be offline.
        s.arrow.discard();
        targets.remove(t);
        send(level, t, 1);
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(s.shooter);
        if (p == null) {
            return;
        }
        fair.noteName(p);
        // Score tracking holds at most 500 shooters per round. Players already in the map keep
        // adding points, while newcomers past the cap get no score and no feedback.
        if (!round.containsKey(s.shooter) && round.size() >= 500) {
            return;
        }
        // `merge` returns the shooter's new round total, which is shown in the banner.
        int total = round.merge(s.shooter, pts, Integer::sum);
        FxBurstPacket.sendAt(level, t.x, t.y - 0.6, t.z, 64, "checkpoint",
                t.small ? SMALL_COLOR : BIG_COLOR, "+" + pts, 0);
        // The pitch rises with points: 1 point gives 1.02, 3 points give 1.26.
        p.playNotifySound(SoundEvents.ARROW_HIT_PLAYER, SoundSource.PLAYERS, 0.8f, 0.9f + pts * 0.12f);
        RanksPopups.bannerKeyed(p, "foire_tir", "🎯",
                Component.literal("+" + pts + (pts >= 3 ? " · en plein centre !" : ""))
                        .withStyle(st -> st.withColor(0xFFD24A)),
                Component.literal(total + " pts cette manche"), 0xFFD24A, 40);
    }

    /**
     * Stops the contest at once. Round scores are saved only when a round was running and a level
     * is given; with a null level, no removal packets are sent either.
     */
    void stop(ServerLevel level) {
        if (level != null) {
            for (Target t : targets) {
                send(level, t, 1);
            }
        }
        targets.clear();
        shots.clear();
        if (running && level != null) {
            // Fermeture en pleine joute : le meilleur score tient quand même.
            for (Map.Entry<UUID, Integer> e : round.entrySet()) {
                FairRules.keepBest(fair.tirBest, e.getKey(), e.getValue(), 500);
            }
        }
        running = false;
    }
}
