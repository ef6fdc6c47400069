/*
 * Each client tick keeps a State per visible player and compares the player's ground, water and
 * crouch flags with the stored ones to find transitions. A transition calls demo with a kind, the
 * resolved action style, a palette and a size factor; demo picks colours and hands effects to
 * ClientFx.add, using puff for the style's cloud. States are pruned periodically and wiped when
 * there is no level or player.
 */
package com.solvinix.client.fx;

import com.solvinix.client.ClientRankData;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.data.Cosmetics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Movement effects ("Mouvements"): each tick the visible players are watched for a jump, a
 * landing, sprint strides, a dive into water and a crouch, and the matching puff is played in the
 * player's action style and colours. {@link #demo} plays the same puffs for the previews.
 */
public final class ActionFx {
    private ActionFx() {}

    /** Kinds of movement, as passed to {@link #demo}. */
    public static final int JUMP = 0, LAND = 1, SPRINT = 2, SPLASH = 3, CROUCH = 4;

    private static final class State {
        boolean onGround = true, inWater, crouching;
        double peakY = Double.NaN;   // highest point since leaving the ground
        Vec3 last;
        /**
         * Counts grounded sprinting ticks; only every fourth one can play a stride.
         */
        int stride;
        /**
         * Tick at which the player last passed every filter; pruning compares against it.
         */
        long seen;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Advances only on unpaused ticks with a level, so pruning ages count played ticks.
     */
    private static long tick;

    public static void clear() {
        STATES.clear();
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            clear();
            return;
        }
        // Pausing leaves states untouched and last unchanged, so the first motion after a pause is
        // measured from the pre-pause position.
        if (mc.isPaused()) return;
        tick++;
        boolean showOthers = RanksClientConfig.showOthers();
        boolean showSelf = RanksClientConfig.showSelf();
        double maxD = RanksClientConfig.maxDistance();
        float time = ClientFx.time(0f);
        for (AbstractClientPlayer p : mc.level.players()) {
            boolean self = p == mc.player;
            // Players dropped by any filter keep their old State, including last.
            if (self ? !showSelf : !showOthers) continue;
            if (p.isSpectator() || p.isInvisible() || p.isDeadOrDying()) continue;
            double d2 = p.distanceToSqr(mc.player);
            if (d2 > maxD * maxD) continue;
            UUID id = p.getUUID();
            if (!ClientRankData.getPlayerParticles(id)) continue;
            int phase = ClientRankData.cosmeticPhaseOfPlayer(id);
            if (phase <= 0) continue;
            String style = Cosmetics.resolveAction(ClientRankData.getPlayerAction(id), phase);
            float lod = ClientFx.lodFor(d2);
            if (lod <= 0f) continue;

            State s = STATES.computeIfAbsent(id, k -> new State());
            s.seen = tick;
            Vec3 pos = p.position();
            // Displacement in blocks since the last processed tick; zero on the first sighting.
            Vec3 vel = s.last == null ? Vec3.ZERO : pos.subtract(s.last);
            s.last = pos;
            boolean ground = p.onGround();
            boolean water = p.isInWater();
            boolean crouch = p.isCrouching();
            // A squared length above 16 means more than 4 blocks in one step, which also catches a
            // player who was filtered out for a while and moved meanwhile.
            if (vel.lengthSqr() > 16) { // teleport: re-sync without effects
                s.onGround = ground; s.inWater = water; s.crouching = crouch; s.peakY = Double.NaN;
                continue;
            }
            int color = ClientRankData.auraColorOfPlayer(id);
            // A negative aura colour falls back to white as the palette base.
            FxPalette pal = new FxPalette(color < 0 ? 0xFFFFFF : color, ClientRankData.getPlayerActionColors(id),
                    ClientRankData.getPlayerActionRainbow(id));
            // Bigger effects for higher phases, as in the cosmetics preview.
            float k = 0.75f + Math.min(10, phase) * 0.05f;

            // A jump is the tick the player leaves the ground rising faster than 0.2 blocks per
            // tick outside water; the classique style plays no jump sound.
            if (s.onGround && !ground && vel.y > 0.2 && !water) {
                demo(JUMP, style, pal, pos, vel, 0, k, time);
                if (!"classique".equals(style)) FxSounds.jump(style, pos);
            }
            if (!ground) s.peakY = Double.isNaN(s.peakY) ? pos.y : Math.max(s.peakY, pos.y);
            if (!s.onGround && ground) {
                // Fall is measured from the peak, not from the take-off: a peak at 70 landing at
                // 64 gives fall 6, a landing with sound tier 1 (above 4 is 1, above 8 is 2); 1
                // block or less plays nothing.
                double fall = Double.isNaN(s.peakY) ? 0 : s.peakY - pos.y;
                if (fall > 1.0) {
                    demo(LAND, style, pal, pos, vel, fall, k, time);
                    FxSounds.landing(style, pos, fall > 8 ? 2 : fall > 4 ? 1 : 0);
                }
                s.peakY = Double.NaN;
            }
            if (!s.inWater && water && vel.y < -0.2) demo(SPLASH, style, pal, pos, vel, 0, k, time);
            // Short-circuiting advances stride only on grounded sprinting ticks, and strides
            // skipped for low detail (0.4 or less) still count.
            if (ground && p.isSprinting() && ++s.stride % 4 == 0 && lod > 0.4f)
                demo(SPRINT, style, pal, pos, vel, 0, k, time);
            if (!s.crouching && crouch && ground) demo(CROUCH, style, pal, pos, null, 0, k, time);
            // The flags are stored last so every check above compares with the previous tick.
            s.onGround = ground;
            s.inWater = water;
            s.crouching = crouch;
        }
        // Every 40 ticks, states not refreshed for over 100 ticks are removed.
        if (tick % 40L == 0L) STATES.values().removeIf(s -> tick - s.seen > 100L);
    }

    /** Built-in colour of each style, used when the palette is not custom. */
    private static int styleColor(String style) {
        return switch (style == null ? "" : style) {
            case "poussiere" -> 0xB8A486;
            case "etincelles" -> 0xFFD24A;
            case "petales" -> 0xFF9AC0;
            case "flammes" -> 0xFF7A2A;
            case "givre" -> 0xA8E8FF;
            case "arcane" -> 0xB060FF;
            case "cosmique" -> 0x7A8CFF;
            default -> 0xE8E4DA;
        };
    }

    private static long seed() { return System.nanoTime(); }

    /**
     * Plays movement {@code kind} ({@link #JUMP} … {@link #CROUCH}) at the feet {@code at}.
     * {@code vel} is the movement (sprint direction, impact speed) or null; {@code fall} the
     * height of a landing; {@code k} the size.
     */
    public static void demo(int kind, String style, FxPalette pal, Vec3 at, Vec3 vel, double fall, float k, float time) {
        // A custom palette supplies both colours; otherwise c is the style colour and c2 that
        // colour lightened by 0.45.
        int c = pal.custom() ? pal.main(time) : styleColor(style);
        int c2 = pal.custom() ? pal.pick(1, 2, time) : FxGeom.lighten(c, 0.45f);
        boolean soft = "poussiere".equals(style) || "classique".equals(style);
        switch (kind) {
            case JUMP -> {
                ClientFx.add(new FxEffects.Ring(at.add(0, 0.05, 0), c, 12, 0.15, 0.8 * k, 0.05, seed()));
                puff(style, at.add(0, 0.1, 0), c, c2, k, 4);
            }
            case LAND -> {
                // Higher falls give a wider ring and, past 4 blocks, a splat and debris.
                double f = Math.max(1, Math.min(12, fall));
                // f is clamped to 1..12, so r tops out at 2.04 k. Example: fall 6, k 1 gives r =
                // 1.32, puff count 10, and, as f exceeds 4, debris plus two shock rings; above 8
                // there are three.
                double r = (0.6 + f * 0.12) * k;
                ClientFx.add(new FxEffects.Ring(at.add(0, 0.04, 0), c, 16, 0.2, r, 0.08, seed()));
                puff(style, at.add(0, 0.1, 0), c, c2, k, (int) (4 + f));
                if (f > 4) {
                    ClientFx.add(new FxEffects.Debris(at.add(0, 0.05, 0), soft ? 0x7A6A54 : c, 24, (int) (6 + f), 0.06 * k, seed()));
                    ClientFx.add(new FxEffects.ShockRings(at, c2, 24, r * 1.5, f > 8 ? 3 : 2, seed()));
                    FxSounds.splat(at, f > 8);
                }
            }
            case SPRINT -> {
                // The drift points against the horizontal motion with length 0.02; a null or
                // near-zero vel gets none, since a zero vector has no direction to normalize.
                Vec3 back = vel == null || vel.lengthSqr() < 1e-6 ? Vec3.ZERO
                        : new Vec3(-vel.x, 0, -vel.z).normalize().scale(0.02);
                if (soft) ClientFx.add(new FxEffects.Puff(at.add(0, 0.1, 0), c, 18, 0.18 * k, back, true, 0.35f, seed()));
                else ClientFx.add(new FxEffects.SparkBurst(at.add(0, 0.1, 0), c, 12, 3, 0.1, 0.04 * k, 0.3, seed()));
            }
            case SPLASH -> {
                // The downward speed is capped at 1.5, or taken as 0.5 when vel is null, and both
                // effects grow with it.
                double speed = vel == null ? 0.5 : Math.min(1.5, Math.abs(vel.y));
                ClientFx.add(new FxEffects.ShockRings(at, FxGeom.mix(c, 0xA8D8FF, 0.5f), 30, (1.0 + speed) * k, 2, seed()));
                ClientFx.add(new FxEffects.SparkBurst(at, c2, 18, (int) (8 + 8 * speed), 0.2, 0.1 * k, 1.0, seed()));
            }
            case CROUCH -> {
                ClientFx.add(new FxEffects.Sparkles(at, c, 26, (int) (6 * k), 0.5 * k, 1.0, seed()));
                ClientFx.add(new FxEffects.Ring(at.add(0, 0.05, 0), c2, 16, 0.6 * k, 0.2, 0.04, seed()));
            }
            default -> { }
        }
    }

    /** The style's own puff for jumps and landings. */
    private static void puff(String style, Vec3 at, int c, int c2, float k, int n) {
        switch (style == null ? "classique" : style) {
            case "petales" -> ClientFx.add(new FxEffects.Petals(at, c, 30, n + 2, 0.05 * k, seed()));
            case "etincelles", "flammes", "arcane" ->
                    ClientFx.add(new FxEffects.SparkBurst(at, c, 16, n + 2, 0.2, 0.08 * k, 0.5, seed()));
            case "givre" -> ClientFx.add(new FxEffects.SparkBurst(at, c2, 18, n + 2, 0.25, 0.05 * k, 0.2, seed()));
            case "cosmique" -> ClientFx.add(new FxEffects.Sparkles(at, c, 30, n + 2, 0.6 * k, 1.2, seed()));
            default -> {
                // At most six puffs, spaced evenly round a circle: n = 4 gives four puffs 90
                // degrees apart drifting outward.
                for (int i = 0; i < Math.min(6, n); i++) {
                    double a = i * Math.PI * 2 / Math.min(6, n);
                    ClientFx.add(new FxEffects.Puff(at, c, 20, 0.2 * k,
                            new Vec3(Math.cos(a) * 0.03, 0.004, Math.sin(a) * 0.03), true, 0.4f, seed()));
                }
            }
        }
    }
}
