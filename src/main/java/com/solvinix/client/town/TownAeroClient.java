/*
 * Keeps up to eight airship bounding boxes near the camera and turns the distance from a figure's
 * eye to the nearest one into a 0..1 closeness factor. The cache refreshes at most once per
 * SCAN_TICKS local ticks, or sooner when the level changes. Boxes come first from
 * TownAerodrome.Ships.sable, and then from rendered entities whose type Ships.entity accepts. They
 * are packed six doubles each into BOX, and near also leaves the offset to the nearest box centre
 * in lastDx, lastDy and lastDz.
 */
package com.solvinix.client.town;

import com.solvinix.town.TownAerodrome;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class TownAeroClient {

    private TownAeroClient() {}

    static final int MAX = 8;
    /**
     * Six doubles per box: min x, y, z, then max x, y, z. Only the first count boxes are valid.
     */
    private static final double[] BOX = new double[MAX * 6];
    private static int count;

    static final int SCAN_TICKS = 10;
    static final double NEAR = 24.0;
    static final double FAR = 32.0;
    static final double RANGE = 96.0;

    /**
     * Long.MIN_VALUE guarantees that the first scan runs.
     */
    private static long scannedAt = Long.MIN_VALUE;
    private static ClientLevel scannedLevel;

    /** Vector từ tầm mắt của fig tới tâm hull gần nhất, đặt bởi {@link #near}. */
    static double lastDx, lastDy, lastDz;

    private static void scan() {
        long now = TownClient.localTicks();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // The cache is reused for under 10 ticks within the same level, and a clock reading
        // earlier than scannedAt forces a rescan.
        if (level == scannedLevel && now >= scannedAt && now - scannedAt < SCAN_TICKS) return;
        scannedAt = now;
        scannedLevel = level;
        count = 0;
        // Count is reset before this return, so having no level or no ship support leaves no
        // boxes.
        if (level == null || !TownAerodrome.Ships.present()) return;

        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        count = TownAerodrome.Ships.sable(level,
                cam.x - RANGE, cam.y - RANGE, cam.z - RANGE,
                cam.x + RANGE, cam.y + RANGE, cam.z + RANGE,
                BOX, null, MAX);
        // The entity pass only fills slots that sable left free.
        if (count >= MAX) return;
        for (Entity e : level.entitiesForRendering()) {
            if (!TownAerodrome.Ships.entity(e.getType())) continue;
            double dx = e.getX() - cam.x;
            double dz = e.getZ() - cam.z;
            // Entities are filtered by horizontal distance within RANGE only, unlike the cube
            // passed to sable.
            if (dx * dx + dz * dz > RANGE * RANGE) continue;
            AABB box = e.getBoundingBox();
            int k = count * 6;
            BOX[k] = box.minX;
            BOX[k + 1] = box.minY;
            BOX[k + 2] = box.minZ;
            BOX[k + 3] = box.maxX;
            BOX[k + 4] = box.maxY;
            BOX[k + 5] = box.maxZ;
            if (++count >= MAX) break;
        }
    }

    /** Xóa cache quét. */
    static void clear() {
        count = 0;
        scannedLevel = null;
        scannedAt = Long.MIN_VALUE;
    }

    /**
     * Cường độ gần [0,1] của thuyền gần nhất tính tại vị trí {@code fig}: 1 trong {@link #NEAR},
     * giảm dần tới 0 tại {@link #FAR}. Đồng thời đặt lastDx, lastDy, lastDz tới tâm hull gần nhất.
     */
    static float near(TownClient.Fig fig) {
        scan();
        double best = Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            int k = i * 6;
            // Clamping the eye point (fig.y + 1.6) into the box gives the nearest point on the
            // box, at distance 0 when the eye is inside.
            double px = Math.max(BOX[k], Math.min(fig.x, BOX[k + 3]));
            double py = Math.max(BOX[k + 1], Math.min(fig.y + 1.6, BOX[k + 4]));
            double pz = Math.max(BOX[k + 2], Math.min(fig.z, BOX[k + 5]));
            double dx = px - fig.x, dy = py - (fig.y + 1.6), dz = pz - fig.z;
            double d = dx * dx + dy * dy + dz * dz;
            if (d < best) {
                best = d;
                // The centre offset is updated only when a box is closer than every earlier one,
                // so with no boxes it keeps its old value.
                lastDx = (BOX[k] + BOX[k + 3]) * 0.5 - fig.x;
                lastDy = (BOX[k + 1] + BOX[k + 4]) * 0.5 - (fig.y + 1.6);
                lastDz = (BOX[k + 2] + BOX[k + 5]) * 0.5 - fig.z;
            }
        }
        if (best > FAR * FAR) return 0f;
        double dist = Math.sqrt(best);
        // Distances between NEAR and FAR fall off linearly; e.g. a distance of 28 gives (32 - 28)
        // / 8 = 0.5.
        return dist <= NEAR ? 1f : (float) ((FAR - dist) / (FAR - NEAR));
    }
}
