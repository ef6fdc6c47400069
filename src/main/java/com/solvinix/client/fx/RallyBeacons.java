/*
 * Keeps a client-side table of rally waypoint beacons keyed by zone id. apply fills it from
 * event-zone packets whose kind passes handles, and clear empties it. Each frame, render walks the
 * table, skips beacons in other dimensions or beyond the horizontal range, and hands each one to
 * beacon. beacon picks colour, height, pulse and beam width from the kind and the distance, then
 * draws two beams, ground rings and a label. The map is static, so apply, clear, any and render
 * all share it.
 */
package com.solvinix.client.fx;

import com.solvinix.network.EventZonePacket;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Rally course beacons: one per waypoint, sent by the server as event zones of kind
 * {@code rally_wp_done}, {@code rally_wp_next} or {@code rally_wp_todo} and redrawn as the player
 * progresses. The next waypoint stands out as a tall pulsing gold beam with its label; the ones to
 * come are quiet blue beams and the ones passed fade to a low green glow.
 */
public final class RallyBeacons {
    private RallyBeacons() {}

    private record Beacon(String kind, String dim, double x, double y, double z, double radius, String title) {}

    /**
     * Insertion order decides draw order; putting an existing id replaces its beacon but keeps its
     * original place in the order.
     */
    private static final Map<UUID, Beacon> BEACONS = new LinkedHashMap<>();

    /** Beyond this horizontal distance a beacon is not drawn. */
    private static final double RANGE = 256;

    public static boolean handles(String kind) {
        return kind != null && kind.startsWith("rally_wp");
    }

    /** op 1 removes the beacon; any other op adds or replaces it. */
    public static void apply(EventZonePacket msg) {
        if (msg.op() == 1) {
            BEACONS.remove(msg.id());
            return;
        }
        BEACONS.put(msg.id(), new Beacon(msg.kind(), msg.dim(), msg.x(), msg.y(), msg.z(),
                msg.radius(), msg.title()));
    }

    public static void clear() {
        BEACONS.clear();
    }

    /** True when at least one beacon stands in dimension {@code dim}. */
    public static boolean any(String dim) {
        for (Beacon b : BEACONS.values()) if (b.dim.equals(dim)) return true;
        return false;
    }

    public static void render(FxContext ctx, String dim, Vec3 cam, float t) {
        for (Beacon b : BEACONS.values()) {
            if (!b.dim.equals(dim)) continue;
            double dx = cam.x - b.x, dz = cam.z - b.z;
            double d2 = dx * dx + dz * dz;
            // Squared distances are compared so the square root is only taken for beacons in
            // range. Height is ignored, so a beacon far below but horizontally close is still
            // drawn.
            if (d2 > RANGE * RANGE) continue;
            beacon(ctx, b, t, Math.sqrt(d2));
        }
    }

    private static void beacon(FxContext ctx, Beacon b, float t, double dist) {
        Vec3 base = new Vec3(b.x, b.y, b.z);
        boolean next = "rally_wp_next".equals(b.kind);
        boolean done = "rally_wp_done".equals(b.kind);
        int color = next ? 0xFFD24A : done ? 0x5ADC7A : 0x5AA8FF;
        // At t = 0 the pulse is 0.75 and it peaks at 1.0, so the next beacon's alpha swings
        // between 0.675 and 0.9, once every 2π/0.15 ≈ 42 units of t.
        float pulse = next ? 0.75f + 0.25f * (float) Math.sin(t * 0.15) : 1f;
        double height = next ? 40 : done ? 4 : 18;
        float alpha = (next ? 0.9f : done ? 0.35f : 0.5f) * pulse;
        // The radius is floored at 0.5, so a zero or negative radius still gives a visible ring.
        double r = Math.max(0.5, b.radius);
        // A wider beam far away keeps it readable at a distance.
        double width = (next ? 0.35 : 0.22) * Math.max(1, dist / 48);
        Vec3 top = base.add(0, height, 0);
        // The wide glow, at 2.5 times the core width and 30% alpha, is drawn before the lighter
        // core. At 96 blocks the width doubles: a next beam's core is 0.7 wide and its glow 1.75.
        FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, base, top, width * 2.5, color, alpha * 0.3f, 0f);
        FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, base, top, width, FxGeom.lighten(color, 0.5f), alpha, 0f);
        // Beacons nearer than 48 blocks get 48 ring segments; farther ones get 24.
        int segs = dist < 48 ? 48 : 24;
        // The outer ring is lifted 0.05 off the base and the inner ring 0.06, so the inner ring
        // lies above the outer.
        FxGeom.ringFlat(ctx.additive, ctx.matrix, base.add(0, 0.05, 0), r, 0.15, color, alpha * 0.8f, segs);
        if (next) {
            // A second ring breathing inside the first.
            double rr = r * (0.5 + 0.5 * ((t * 0.03) % 1.0));
            FxGeom.ringFlat(ctx.additive, ctx.matrix, base.add(0, 0.06, 0), rr, 0.08, 0xFFFFFF, alpha * 0.5f, segs);
        }
        // Labels are shown only for waypoints not yet passed, with a non-empty title, within 96
        // blocks. The next waypoint's label sits higher and is drawn larger.
        if (!done && b.title != null && !b.title.isEmpty() && dist < 96)
            EventZoneClient.holoScaled(ctx, base.add(0, next ? 3.2 : 2.4, 0), b.title, null, color, next ? 1.6f : 1.1f);
    }
}
