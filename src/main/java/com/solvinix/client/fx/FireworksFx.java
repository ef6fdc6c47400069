/*
 * Schedules fireworks for visible players wearing a fireworks trail, keeping a State per player
 * with the tick of their next rocket and any salvo in progress. When that tick is due, launch
 * turns the player's palette into shell colours and launchWith adds a Rocket. The Rocket's
 * onFinish returns the burst (Flash, Shell, a delayed second Shell through Delay, and EmberRain),
 * whose Shell and EmberRain animate themselves from their age.
 */
package com.solvinix.client.fx;

import com.solvinix.client.ClientRankData;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.data.Cosmetics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Fireworks: the "artifices" and "mega_artifices" trails launch rockets above their wearers at a
 * cadence set by the wearer's FX rate, and bursts can launch rockets directly. A rocket climbs,
 * then bursts into a shell of sparks and, on higher quality, a slow rain of embers.
 */
public final class FireworksFx {
    private FireworksFx() {}

    /** Cadence multiplier per FX rate setting 0..4 (Min … Folie). */
    private static final float[] RATE = {0.35f, 0.6f, 1.0f, 1.6f, 2.5f};

    private static final class State {
        long next;      // tick of the next rocket
        int salvoLeft;  // extra rockets of a running salvo
        /**
         * Tick at which the player last passed every filter; pruning compares against it.
         */
        long seen;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * One shared generator drives scheduling, launch offsets and rocket seeds.
     */
    private static final Random RNG = new Random();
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
        if (mc.isPaused()) return;
        tick++;
        boolean showOthers = RanksClientConfig.showOthers();
        boolean showSelf = RanksClientConfig.showSelf();
        double maxD = RanksClientConfig.maxDistance();
        for (AbstractClientPlayer p : mc.level.players()) {
            boolean self = p == mc.player;
            // Test mode only concerns the local player: it bypasses the show and particles
            // settings, raises the phase to 1 and lets FxTestMode override the trail.
            boolean test = self && FxTestMode.active();
            if (!test && (self ? !showSelf : !showOthers)) continue;
            if (p.isSpectator() || p.isInvisible() || p.isDeadOrDying()) continue;
            if (p.distanceToSqr(mc.player) > maxD * maxD) continue;
            UUID id = p.getUUID();
            if (!test && !ClientRankData.getPlayerParticles(id)) continue;
            int phase = ClientRankData.cosmeticPhaseOfPlayer(id);
            if (phase <= 0) {
                if (!test) continue;
                phase = 1;
            }
            String trail = Cosmetics.resolveTrail(ClientRankData.getPlayerTrail(id), phase);
            if (test) trail = FxTestMode.override("trail", trail);
            boolean mega = "mega_artifices".equals(trail);
            // Any other trail is skipped before a State is created.
            if (!mega && !"artifices".equals(trail)) continue;

            State s = STATES.computeIfAbsent(id, k -> {
                State n = new State();
                // A new wearer's first rocket comes 10 to 29 ticks after being first seen.
                n.next = tick + 10 + RNG.nextInt(20);
                return n;
            });
            s.seen = tick;
            if (tick < s.next) continue;
            // The rate is clamped into the five RATE entries, so out-of-range settings act as Min
            // or Folie.
            float rate = RATE[Math.max(0, Math.min(4, ClientRankData.getPlayerFxRate(id)))];
            int color = ClientRankData.auraColorOfPlayer(id);
            FxPalette pal = new FxPalette(color < 0 ? 0xFFD24A : color, ClientRankData.getPlayerTrailColors(id),
                    ClientRankData.getPlayerTrailRainbow(id));
            // Up to 0.3 blocks off centre on x and z, and 0.4 above the top of the bounding box.
            Vec3 from = p.position().add((RNG.nextDouble() - 0.5) * 0.6, p.getBbHeight() + 0.4,
                    (RNG.nextDouble() - 0.5) * 0.6);
            launch(from, pal, ClientFx.time(0f), RanksClientConfig.quality(), RNG.nextLong(), mega);
            // Mega fireworks fire salvos; otherwise the gap is (40..70) / rate ticks.
            if (s.salvoLeft > 0) {
                s.salvoLeft--;
                s.next = tick + 3 + RNG.nextInt(4);
            } else {
                if (mega && RNG.nextFloat() < Math.min(0.9f, 0.5f * rate)) s.salvoLeft = 2 + RNG.nextInt(4);
                s.next = tick + (s.salvoLeft > 0 ? 3 : (int) ((40 + RNG.nextInt(31)) / rate));
            }
        }
        // Forget players no longer seen for 100 ticks.
        if (tick % 40L == 0L) STATES.values().removeIf(s -> tick - s.seen > 100L);
    }

    /**
     * Launches one rocket coloured from {@code pal} at animation time {@code time}. Mega rockets
     * climb higher and burst bigger, with a second split shell.
     */
    public static void launch(Vec3 from, FxPalette pal, float time, int quality, long seed, boolean mega) {
        // Without a custom palette the third colour is white; mega rockets use tier 2, others tier
        // 0.
        int[] cols = {pal.pick(0, 3, time), pal.pick(1, 3, time), pal.custom() ? pal.pick(2, 3, time) : 0xFFFFFF};
        launchWith(from, cols, quality, seed, mega ? 2 : 0);
    }

    /**
     * Launches one rocket with explicit shell colours. {@code tier} 0..3 scales the height, the
     * shell size and the sound; quality 1+ adds embers.
     */
    public static void launchWith(Vec3 from, int[] cols, int quality, long seed, int tier) {
        // Tier 0 gives a 16-tick climb to 9 blocks, tier 2 a 24-tick climb to 17 blocks.
        int t = Math.max(0, Math.min(3, tier));
        FxSounds.fireworkLaunch(from, t);
        ClientFx.add(new Rocket(from, cols, 16 + 4 * t, 9.0 + 4.0 * t, quality, t, seed));
    }

    /** Runs {@code action} after {@code delay} ticks and adds the effects it returns. */
    public static class Delay extends FxEffect {
        private final Supplier<List<FxEffect>> action;

        public Delay(Vec3 at, int delay, Supplier<List<FxEffect>> action, long seed) {
            // The life is at least 1, so a zero or negative delay still defers the action by one
            // tick.
            super(at, Math.max(1, delay), seed);
            this.action = action;
        }

        @Override
        public void render(FxContext ctx) {
        }

        @Override
        public List<FxEffect> onFinish() {
            return action == null ? null : action.get();
        }
    }

    /** A rising rocket: a bright head with a sparkling tail, bursting at the top. */
    static final class Rocket extends FxEffect {
        private final int[] cols;
        private final double height;
        private final int quality, tier;
        private final double driftX, driftZ;

        Rocket(Vec3 from, int[] cols, int life, double height, int quality, int tier, long seed) {
            super(from, life, seed);
            // Falling back to white keeps the first-colour and last-colour reads in onFinish
            // within the array.
            this.cols = cols.length == 0 ? new int[]{0xFFFFFF} : cols;
            this.height = height;
            this.quality = quality;
            this.tier = tier;
            // The drift is sideways offset per block climbed, up to 0.06 either way, so a 9-block
            // climb leans at most 0.54 blocks.
            this.driftX = (rng.nextDouble() - 0.5) * 0.12;
            this.driftZ = (rng.nextDouble() - 0.5) * 0.12;
        }

        private Vec3 at(float p) {
            // Decelerating climb: fast off the ground, slowing at the apex.
            double h = height * (1 - (1 - p) * (1 - p));
            // p = 0.5 already reaches three quarters of the height; p = 1 gives the top where
            // onFinish bursts.
            return anchor.add(driftX * h, h, driftZ * h);
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            Vec3 head = at(p);
            // The tail trails 0.12 of progress behind the head, clamped at the launch point.
            Vec3 tail = at(Math.max(0f, p - 0.12f));
            FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, tail, head, 0.05, 0xFFE8B0, 0f, 0.8f);
            FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, head, 0.12, 0f, 0xFFF4D0, 1f);
        }

        @Override
        public List<FxEffect> onFinish() {
            Vec3 top = at(1f);
            FxSounds.fireworkBurst(top, rng.nextInt(3), tier);
            List<FxEffect> out = new ArrayList<>();
            // All child seeds come from this one draw, offset by 0 to 4, so each follow-up effect
            // differs.
            long s = rng.nextLong();
            int main = cols[0];
            // Tier 2 gives k = 1.9, so at quality 2 the main shell has 68 sparks at speed 0.608.
            double k = 1.0 + 0.45 * tier;
            out.add(new FxEffects.Flash(top, FxGeom.lighten(main, 0.6f), 6, 1.2 * k, s));
            out.add(new Shell(top, cols, 34 + 6 * tier, (int) ((quality >= 2 ? 36 : 20) * k), 0.32 * k, s + 1));
            // Tier 2 and above adds a smaller second shell 8 ticks later, in the last and first
            // colours.
            if (tier >= 2) out.add(new FireworksFx.Delay(top, 8, () -> {
                FxSounds.fireworkSplit(top);
                return List.of(new Shell(top, new int[]{cols[cols.length - 1], main}, 28, 18, 0.22 * k, s + 2));
            }, s + 3));
            // Quality 1 gives 10 embers, quality 2 gives 18.
            if (quality >= 1) out.add(new EmberRain(top, main, 60 + 10 * tier, quality >= 2 ? 18 : 10, 0.9 * k, s + 4));
            return out;
        }
    }

    /** The burst: sparks flung evenly on a sphere, slowed by drag and pulled down, each with a tail. */
    static final class Shell extends FxEffect {
        private final int[] cols;
        private final Vec3[] dirs;
        private final double speed;

        Shell(Vec3 at, int[] cols, int life, int count, double speed, long seed) {
            super(at, life, seed);
            this.cols = cols;
            this.speed = speed;
            // A zero or negative count still makes one spark.
            int n = Math.max(1, count);
            dirs = new Vec3[n];
            // Fibonacci sphere so the sparks spread evenly.
            double golden = Math.PI * (3 - Math.sqrt(5));
            for (int i = 0; i < n; i++) {
                // y steps evenly from just below 1 to just above -1 and r is the circle radius at
                // that height, so each direction lies on the unit sphere before the 0.85 to 1.15
                // length jitter; each spark turns by the golden angle plus up to 0.2 radians.
                double y = 1 - 2.0 * (i + 0.5) / n;
                double r = Math.sqrt(1 - y * y);
                double th = golden * i + rng.nextDouble() * 0.2;
                dirs[i] = new Vec3(Math.cos(th) * r, y, Math.sin(th) * r).scale(0.85 + rng.nextDouble() * 0.3);
            }
        }

        private Vec3 at(int i, float t) {
            // drag integrates a speed decaying as e^(-0.12 t), so a spark travels at most speed /
            // 0.12 (0.32 gives about 2.67 blocks); gravity drops it 0.0025 t², 2.89 blocks at t =
            // 34.
            double drag = (1 - Math.exp(-t * 0.12)) / 0.12;
            return anchor.add(dirs[i].scale(speed * drag)).add(0, -0.0025 * t * t, 0);
        }

        @Override
        public void render(FxContext ctx) {
            float t = age + ctx.partial;
            float p = progress(ctx.partial);
            // Full alpha for the first half of the life, then a linear fade to 0.
            float a = p < 0.5f ? 1f : (1f - p) / 0.5f;
            // Since y falls with the index, drawing only the first half at lod 0.75 or less shows
            // the upper half of the sphere.
            int n = lod > 0.75f ? dirs.length : dirs.length / 2;
            for (int i = 0; i < n; i++) {
                Vec3 c = at(i, t);
                // Each tail reaches back 3 ticks along the spark's own path.
                Vec3 tail = at(i, Math.max(0f, t - 3f));
                // Colours cycle through cols by index, and the twinkle keeps each head between 0.7
                // and 1 of a.
                int col = cols[i % cols.length];
                float tw = 0.7f + 0.3f * (float) Math.sin(t * 0.9 + i);
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, tail, c, 0.06, col, 0f, a * 0.7f);
                FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, c, 0.09, 0f,
                        FxGeom.lighten(col, 0.5f), a * tw);
            }
        }
    }

    /** Slow glowing embers drifting down after a burst. */
    public static final class EmberRain extends FxEffect {
        private final int color;
        private final Vec3[] start;
        private final float[] phase;

        public EmberRain(Vec3 at, int color, int life, int count, double radius, long seed) {
            super(at, life, seed);
            this.color = color;
            int n = Math.max(1, count);
            start = new Vec3[n];
            phase = new float[n];
            for (int i = 0; i < n; i++) {
                // The square root spreads embers evenly over a disc of radius 4 × radius; heights
                // vary by up to radius either way.
                double a = rng.nextDouble() * Math.PI * 2, r = radius * Math.sqrt(rng.nextDouble()) * 4;
                start[i] = at.add(Math.cos(a) * r, (rng.nextDouble() - 0.5) * radius * 2, Math.sin(a) * r);
                phase[i] = rng.nextFloat() * 6.28f;
            }
        }

        @Override
        protected void onTick() {
            // Fires once, on the tick age reaches 4.
            if (age == 4) FxSounds.emberCrackle(anchor);
        }

        @Override
        public void render(FxContext ctx) {
            float t = age + ctx.partial;
            float p = progress(ctx.partial);
            float a = (1f - p) * 0.9f;
            // As in Shell, lod 0.75 or less halves the embers drawn.
            int n = lod > 0.75f ? start.length : start.length / 2;
            for (int i = 0; i < n; i++) {
                // Each ember sways up to 0.3 blocks on x and z and falls 0.04 blocks per tick;
                // alpha fades from 0.9 to 0 with a flicker between 0 and 1.
                Vec3 c = start[i].add(Math.sin(t * 0.08 + phase[i]) * 0.3, -0.04 * t, Math.cos(t * 0.07 + phase[i]) * 0.3);
                float flick = 0.5f + 0.5f * (float) Math.sin(t * 0.6 + phase[i] * 3);
                FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, c, 0.06, 0f,
                        FxGeom.mix(color, 0xFFB040, 0.5f), a * flick);
            }
        }
    }
}
