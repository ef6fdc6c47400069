package com.solvinix.client.fx;

import com.solvinix.client.ClientRankData;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.data.Cosmetics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Trails et empreintes « pixel », émis sur tick :
 * <ul>
 *   <li>meule  : étincelles sous le pied, en alternant les côtés, quand on court au sol ;</li>
 *   <li>cerisier : pétales autour du joueur, plus fréquents en mouvement ;</li>
 *   <li>redstone : poudre rouge au sol quand on marche.</li>
 * </ul>
 *
 * <p>Empreintes, déclenchées à la <em>distance parcourue</em> (pas au temps), dans la
 * <b>couleur de la surface</b> via {@link PixelFx#groundColor}, orientées selon le pas :
 * <ul>
 *   <li>empreintes : trace des pieds chaque foulée ;</li>
 *   <li>sculk : tache de sculk à chaque foulée.</li>
 * </ul>
 *
 * <p>Le mouvement et l'orientation viennent de la différence de position entre deux ticks.
 */
public final class PixelTrailTicker {
    private PixelTrailTicker() {
    }

    /** État par joueur conservé entre les ticks. */
    static final class State {
        Vec3 last;          // position du tick précédent (détection immobilité + direction)
        double odo;         // distance cumulée
        double next = 0.3;  // distance d'armement du prochain « pas »
        int side = 1;       // alternance gauche/droite
        long seen;          // dernier tick vu (élagage)
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    /** État dédié à l'aperçu (jamais élagué). */
    private static final State PREVIEW = new State();
    private static long tick;

    /** Efface les états quand le monde ou le joueur n'est plus là. */
    public static void clear() {
        STATES.clear();
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            clear();
            return;
        }
        if (mc.isPaused()) {
            // While paused the counter stops and states are kept, so cadences resume where they
            // left off.
            return;
        }
        tick++;
        boolean showOthers = RanksClientConfig.showOthers();
        boolean showSelf = RanksClientConfig.showSelf();
        double maxD = RanksClientConfig.maxDistance();
        for (AbstractClientPlayer p : mc.level.players()) {
            boolean self = p == mc.player;
            // In test mode the local player ignores the show settings and the particle opt-out.
            boolean test = self && FxTestMode.active();
            if (!test && (self ? !showSelf : !showOthers)) continue;
            if (p.isSpectator() || p.isInvisible() || p.isDeadOrDying()) continue;
            double d2 = p.distanceToSqr(mc.player);
            if (d2 > maxD * maxD) continue;
            UUID id = p.getUUID();
            if (!test && !ClientRankData.getPlayerParticles(id)) continue; // opt-out des particules

            int phase = ClientRankData.cosmeticPhaseOfPlayer(id);
            if (phase <= 0) {
                if (!test) continue;
                phase = 1; // mode test : phase minimale forcée
            }
            String trail = Cosmetics.resolveTrail(ClientRankData.getPlayerTrail(id), phase);
            String ground = Cosmetics.resolveGround(ClientRankData.getPlayerGround(id), phase);
            if (test) {
                // Mode test : le cosmétique affiché peut être remplacé.
                trail = FxTestMode.override("trail", trail);
                ground = FxTestMode.override("ground", ground);
            }
            boolean sculk = "sculk".equals(ground);
            if (!tickTrail(trail) && !sculk) continue;

            float lod = ClientFx.lodFor(d2);
            if (lod <= 0.0f) continue;
            // seen is stamped only for players that pass every filter, so the rest age out through
            // pruning.
            State s = STATES.computeIfAbsent(id, k -> new State());
            s.seen = tick;

            Vec3 pos = p.position();
            if (s.last == null) {
                s.last = pos;
                // The first sighting only records the position. Velocity needs two samples, so
                // nothing is emitted this tick.
                continue;
            }
            Vec3 vel = pos.subtract(s.last);
            s.last = pos;
            double speed = Math.sqrt(vel.x * vel.x + vel.z * vel.z); // /tick, horizontal
            // Over 4 blocks horizontally in one tick is treated as a teleport. s.last has already
            // moved to the new spot, so the next tick measures from there.
            if (speed > 4.0) continue; // téléport, pas une foulée

            boolean firstPerson = self && mc.options.getCameraType().isFirstPerson();
            double gy = PixelFx.groundAt(pos.x, pos.z, pos.y + 0.1);
            emit(trail, sculk, pos, vel, speed, p.onGround(), p.isSprinting(), gy, s, lod, firstPerson);
        }
        // Élagage des départs (une fois de temps en temps).
        if (tick % 40L == 0L) {
            Iterator<Map.Entry<UUID, State>> it = STATES.entrySet().iterator();
            while (it.hasNext()) {
                // Checked every 40 ticks with a 100-tick limit, so a player no longer eligible
                // keeps its state for up to 140 ticks.
                if (tick - it.next().getValue().seen > 100L) it.remove();
            }
        }
    }

    /** {@code true} si ce trail est géré ici. */
    public static boolean tickTrail(String trail) {
        return "meule".equals(trail) || "cerisier".equals(trail) || "empreintes".equals(trail)
                || "redstone".equals(trail);
    }

    /**
     * Aperçu : émet l'effet pour une position et un mouvement simulés, au tick simulé.
     */
    static void previewStep(String trail, String ground, Vec3 feet, Vec3 fwd, double speed, long simTick) {
        boolean sculk = "sculk".equals(ground);
        if (!tickTrail(trail) && !sculk) return;
        // The preview drives the shared tick counter so the modulo cadences below behave as in
        // play. It never moves the counter backward.
        tick = Math.max(tick, simTick);
        Vec3 vel = fwd.scale(speed); // même grandeur que le mouvement par tick
        // The preview counts feet at y <= 0.001 as grounded and speed over 0.25 as sprinting. It
        // uses ground height 0, full detail and the shared PREVIEW state.
        emit(trail, sculk, feet, vel, speed, feet.y <= 0.001, speed > 0.25, 0.0, PREVIEW, 1.0f, false);
    }

    /** Émission commune (tick réel et simulation d'aperçu). */
    private static void emit(String trail, boolean sculk, Vec3 pos, Vec3 vel, double speed,
            boolean ground, boolean sprint, double gy, State s, float lod, boolean firstPerson) {
        // Unit horizontal heading, or zero when nearly still, which avoids dividing by a speed
        // close to 0.
        Vec3 dir = speed > 1.0e-4 ? new Vec3(vel.x / speed, 0.0, vel.z / speed) : Vec3.ZERO;
        // The seed is deterministic per tick and position. With tick 10, x 2.5 and z 1, it is
        // 79190 + 327 + 197 = 79714.
        long seed = tick * 7919L + (long) (pos.x * 131) + (long) (pos.z * 197);

        switch (trail) {
            case "meule" -> {
                // Étincelles au sol seulement en courant, sous un pied puis l'autre,
                // projetées vers l'arrière.
                if (ground && speed > 0.12 && (sprint || speed > 0.2)) {
                    // (-dir.z, 0, dir.x) is perpendicular to the heading, and the foot sits 0.13
                    // blocks to one side.
                    s.side = -s.side;
                    Vec3 foot = pos.add(new Vec3(-dir.z, 0, dir.x).scale(0.13 * s.side))
                            .add(0, 0.04, 0); // pied
                    ClientFx.add(PixelBursts.sparks(foot, dir.scale(-1), gy, seed, lod), lod);
                }
            }
            case "cerisier" -> {
                // Pétales tous les 2 ticks en mouvement, tous les 8 ticks à l'arrêt.
                boolean moving = speed > 0.05;
                // tick % 8 == 0 is also even, so a moving player never gets an extra petal from
                // the rest cadence.
                if ((moving && tick % 2L == 0L) || tick % 8L == 0L) {
                    // Below 0.75 detail only ticks divisible by 4 pass. Moving emission drops to
                    // every 4 ticks, and the every-8-ticks rate at rest is unchanged.
                    if (lod < 0.75f && tick % 4L != 0L) { /* densité réduite */ }
                    else {
                        Random r = new Random(seed);
                        Vec3 at = pos.add((r.nextDouble() - 0.5) * 0.9, 0.7 + r.nextDouble() * 1.3,
                                (r.nextDouble() - 0.5) * 0.9);
                        if (firstPerson) at = at.subtract(dir.scale(0.9)); // canopée derrière
                        ClientFx.add(PixelBursts.petal(at, gy, seed), lod);
                    }
                }
            }
            case "redstone" -> {
                // Poudre au sol tous les 3 ticks pendant la marche.
                if (ground && speed > 0.05 && tick % 3L == 0L) {
                    ClientFx.add(PixelBursts.redDust(new Vec3(pos.x, gy + 0.05, pos.z), seed), lod);
                }
            }
            default -> { /* empreintes / sculk gérés à part */ }
        }

        // The sculk ground effect works with any trail, so it can run alongside meule or cerisier.
        if (("empreintes".equals(trail) || sculk) && ground) {
            steps(pos, vel, speed, gy, s, "empreintes".equals(trail), sculk, seed, lod);
        }
    }

    /**
     * Émetteur d'empreintes : un « pas » par distance parcourue, orienté selon la direction
     * du mouvement, en alternant gauche et droite.
     */
    private static void steps(Vec3 pos, Vec3 vel, double speed, double gy, State s,
            boolean print, boolean sculk, long seed, float lod) {
        // Only called while on the ground, so distance covered in the air never counts toward a
        // step.
        s.odo += speed;
        if (s.odo < s.next) return;
        // The next step is armed from the current odometer, so any overshoot is dropped and at
        // most one step fires per tick. For example, with next = 0.3 and odo going from 0.2 to
        // 0.35, a step fires and next becomes 0.9.
        s.next = s.odo + 0.55; // un pas = ~55 cm
        // s.side is also flipped by meule sparks, so with both active the alternation is shared.
        s.side = s.side >= 0 ? -1 : 1;
        // r = (cos yaw, 0, sin yaw) is perpendicular to the movement. Moving along +z gives yaw 0
        // and r = (1, 0, 0).
        double yaw = Math.atan2(-vel.x, vel.z); // cap du pas (convention Minecraft)
        Vec3 r = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 at = new Vec3(pos.x, gy + 0.006, pos.z).add(r.scale(0.13 * s.side));
        if (print) {
            ClientFx.add(new PixelBursts.Footprint(at, yaw, PixelFx.groundColor(at.x, gy, at.z), seed), lod);
        }
        if (sculk) {
            // Offset seed so the patch does not reuse the footprint's random sequence.
            ClientFx.add(PixelBursts.sculkPatch(at, gy + 0.006, seed + 1L), lod);
        }
    }
}
