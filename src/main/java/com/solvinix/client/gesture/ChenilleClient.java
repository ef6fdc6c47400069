package com.solvinix.client.gesture;

import com.solvinix.network.GestureRequestPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client state of the conga line ("chenille").
 *
 * <p>The head (index 0) steers with its own input: the forward key walks, the facing steers at a capped
 * turn rate. Every follower records its leader's position samples into a <b>trail</b> and walks to the
 * trail point {@code index * spacing} behind the leader's latest sample, via {@code setDeltaMovement} +
 * {@code setYBodyRot}.</p>
 *
 * <p>A follower that stays more than 1.2 blocks away from its trail point for too long requests a
 * stop.</p>
 */
final class ChenilleClient {

    private ChenilleClient() {}

    /** Leader walk speed (blocks/tick) and turn cap (deg/tick). */
    private static final double PACE = 0.0234375;
    private static final float TURN = 0.573f;
    /** Max one-tick displacement a follower may apply. */
    private static final double MAX_STEP = 0.15;
    /** Capacity of the leader position trail (ring buffer). */
    private static final int CAP = 2048;
    /**
     * A follower must stay over 1.2 blocks from its trail point for more than 20 consecutive ticks
     * before a stop is requested.
     */
    private static final int JAM_TICKS = 20;

    private static boolean active;
    /** Last walk state reported to the server by the leader. */
    private static boolean walking;
    private static int leaderId;
    private static int index;
    private static double spacing;
    private static long from;
    private static float heading;

    /**
     * Parallel ring buffers: TX/TZ hold positions and TS the cumulative arc length since the first
     * sample. head is the next write slot and count never exceeds CAP. Once the ring is full, the
     * oldest sample is overwritten.
     */
    private static final double[] TX = new double[CAP];
    private static final double[] TZ = new double[CAP];
    private static final double[] TS = new double[CAP];
    private static int head;
    private static int count;
    private static int jam;
    private static double px;
    private static double pz;

    /** Tick of the last walk-state packet and of the last "path blocked" hint. */
    private static long lastSent;
    private static long lastHint;

    static void start(int leader, int idx, double space, float yaw, long fromTick) {
        Minecraft mc = Minecraft.getInstance();
        active = true;
        walking = true;
        leaderId = leader;
        index = idx;
        // Input clamp: the follower only ever steers a bounded distance along the leader's trail.
        spacing = Mth.clamp(space, 0.2, 2.0);
        from = fromTick;
        heading = yaw;
        jam = 0;
        // Fresh trail. Seed it with a straight line behind the leader so followers have a path to
        // follow right away instead of waiting for the trail to refill from zero.
        count = 0;
        head = 0;
        Entity leaderEntity = mc.level == null ? null : mc.level.getEntity(leader);
        if (idx > 0 && leaderEntity != null) {
            double fx = -Mth.sin(yaw * Mth.DEG_TO_RAD);
            double fz = Mth.cos(yaw * Mth.DEG_TO_RAD);
            // The seed reaches two spacings past this follower's target. For example, idx 3 and
            // spacing 1.0 give 5 blocks, about 50 samples at 0.1 steps, written far-to-near so TS
            // rises toward the leader.
            double back = (idx + 2) * spacing;
            for (double d = back; d > 0; d -= 0.1) {
                push(leaderEntity.getX() - fx * d, leaderEntity.getZ() - fz * d);
            }
            // The leader's own point ends the seed. If it lies within 0.01 of the last seeded
            // sample, push drops it.
            push(leaderEntity.getX(), leaderEntity.getZ());
        }
    }

    static void stop() {
        active = false;
        count = 0;
    }

    static boolean active() {
        return active;
    }

    /** True while this client is the head of an active line. */
    static boolean leader() {
        return active && index == 0;
    }

    private static void push(double x, double z) {
        if (count > 0) {
            int last = (head - 1 + CAP) % CAP;
            double d = Math.hypot(x - TX[last], z - TZ[last]);
            // Dropping near-duplicates keeps TS strictly increasing, which the binary search in
            // at() relies on. It also stops a standing leader from flooding the ring.
            if (d < 0.01) {
                return; // hovering — no new sample, the trail must keep real spacing
            }
            TS[head] = TS[last] + d;
        } else {
            TS[head] = 0;
        }
        TX[head] = x;
        TZ[head] = z;
        head = (head + 1) % CAP;
        if (count < CAP) {
            count++;
        }
    }

    /** Position on the trail at arc-length s (clamped to the recorded span), lerped between samples. */
    private static void at(double s) {
        int oldest = (head - count + CAP) % CAP;
        // An s before the oldest sample clamps to it. An s past the newest ends the search at
        // count-1, and u clamps to 1, which yields the newest sample.
        if (s <= TS[oldest]) {
            px = TX[oldest];
            pz = TZ[oldest];
            return;
        }
        // Binary-search the bracketing pair.
        int lo = 0;
        int hi = count - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (TS[(oldest + mid) % CAP] < s) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        int after = (oldest + lo) % CAP;
        // lo is at least 1 here, because s <= TS[oldest] already returned above.
        int before = (oldest + Math.max(0, lo - 1)) % CAP;
        double span = TS[after] - TS[before];
        // Guards the division when two samples share the same arc length.
        double u = span > 1e-9 ? (s - TS[before]) / span : 1.0;
        px = TX[before] + (TX[after] - TX[before]) * Mth.clamp(u, 0, 1);
        pz = TZ[before] + (TZ[after] - TZ[before]) * Mth.clamp(u, 0, 1);
    }

    /**
     * Probes 0.4 blocks ahead along the given direction: unsafe if there is no ground within 0.6 blocks
     * below the shifted bounding box, or if the target (or the block below it) holds fluid.
     */
    private static boolean safeAhead(LocalPlayer p, double fx, double fz) {
        double ax = fx * 0.4;
        double az = fz * 0.4;
        AABB box = p.getBoundingBox().move(ax, 0.0, az);
        // Probes a 0.6-tall slab directly under the shifted box. If it is empty, there is no
        // ground ahead.
        if (p.level().noCollision(p, box.move(0, -0.6, 0).setMaxY(box.minY))) {
            return false; // nothing to stand on ahead
        }
        BlockPos feet = BlockPos.containing(p.getX() + ax, p.getY() + 0.1, p.getZ() + az);
        return p.level().getFluidState(feet).isEmpty() && p.level().getFluidState(feet.below()).isEmpty();
    }

    /** Per-tick drive of the local player. */
    static void tick(LocalPlayer p) {
        if (!active) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The conga clip is no longer playing on our layer: end once the line has started.
        if (!"chenille".equals(ClientGestures.current(p))) {
            if (GestureClock.now() > from) {
                stop();
            }
            return;
        }
        long gt = GestureClock.now();
        // ---------- Leader: forward key walks, the facing steers ----------
        if (index == 0) {
            if (gt < from) {
                return; // the line forms on the start tick: the head stands still until then
            }
            boolean walk = mc.options.keyUp.isDown();
            // The facing steers at a capped turn rate around the current heading.
            float h = heading;
            if (walk) {
                // Steering applies only while walking. For example, with heading 0 and yaw 90 the
                // heading moves just 0.573 degrees this tick.
                h += Mth.clamp(Mth.wrapDegrees(p.getYRot() - heading), -TURN, TURN);
            }
            double fx = -Mth.sin(h * Mth.DEG_TO_RAD);
            double fz = Mth.cos(h * Mth.DEG_TO_RAD);
            // A blocked path (hole or fluid ahead) stops the line, with a hint at most every 40 ticks.
            if (walk && !safeAhead(p, fx, fz)) {
                walk = false;
                if (gt - lastHint > 40) {
                    lastHint = gt;
                    p.displayClientMessage(Component.literal("Chemin bloque"), true);
                }
            }
            // Report the walk state on a change (at most every 5 ticks) and at least every 20 ticks.
            if ((walk != walking && gt - lastSent >= 5) || gt - lastSent >= 20) {
                walking = walk;
                lastSent = gt;
                PacketDistributor.sendToServer(
                        new GestureRequestPacket(8, "", null, walk ? 1 : 0, 0.0, 0.0, 0.0));
            }
            // heading is left untouched while standing, so steering accumulates only during
            // movement.
            if (!walk) {
                p.setDeltaMovement(0.0, p.getDeltaMovement().y, 0.0); // hold position, fall normally
                return;
            }
            heading = h;
            p.setDeltaMovement(fx * PACE, p.getDeltaMovement().y, fz * PACE);
            p.setYBodyRot(heading);
            return;
        }
        // ---------- Follower: walk toward the interpolated trail point, turn ----------
        Entity leaderEntity = mc.level == null ? null : mc.level.getEntity(leaderId);
        if (leaderEntity == null) {
            return; // leader not loaded: do nothing
        }
        // Sampling happens before the start-tick check, so the trail already records the leader's
        // motion while followers wait.
        push(leaderEntity.getX(), leaderEntity.getZ());
        if (gt < from || count < 2) {
            return; // the line forms on the start tick: followers wait until then
        }
        double sHead = TS[(head - 1 + CAP) % CAP];
        // The target is measured by arc length along the trail rather than straight-line distance,
        // so followers retrace the leader's corners.
        at(sHead - index * spacing);
        double dx = px - p.getX();
        double dz = pz - p.getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Safety net: too far from the trail point for too long → request a stop.
        if (d > 1.2) {
            if (++jam > JAM_TICKS) {
                // The counter resets after each request, so a persistent gap repeats the request
                // every 21 ticks.
                jam = 0;
                GestureClient.requestStop(1);
            }
        } else {
            jam = 0;
        }
        if (d > MAX_STEP) {
            // For example, d = 0.6 scales the step by 0.25, down to 0.15 blocks.
            dx *= MAX_STEP / d;
            dz *= MAX_STEP / d;
        }
        p.setDeltaMovement(dx, p.getDeltaMovement().y, dz);
        // Skips the rotation when the step is near zero, where atan2 would only turn on noise.
        if (d > 1.0e-4) {
            // Vanilla yaw convention: 0° = +Z, so the facing f = (-sin(yaw), cos(yaw)).
            p.setYBodyRot((float) (Mth.atan2(-dx, dz) * Mth.RAD_TO_DEG));
        }
    }
}
