/*
 * Holds ground-height offsets for 124 fixed sample points of the battle ground layout, grouped as
 * wall stakes, corners, gate, walk, ram path, ladders, ring centre and pegs, fanion, board and
 * tent. plan lays the points out in a local frame measured in sixteenths of a block, and wx and wz
 * rotate and offset them into the world using the BattleClient centre and facing. tick replans
 * when the layout key changes and measures unmeasured points up to 24 at a time. Readers get
 * offsets through dy, stake, wall, ram and peg.
 */
package com.solvinix.client.town;

import net.minecraft.world.level.Level;

final class TownBattleGround {

    private TownBattleGround() {}

    /**
     * Start indices into the shared arrays: 96 stakes (4 walls × 24), 4 corners, 8 ram points from
     * 102, 2 ladders, 8 pegs from 113, ending at N = 124.
     */
    static final int STAKES = 0;
    static final int CORNERS = 96;
    static final int GATE = 100;
    static final int WALK = 101;
    static final int RAM = 102;
    static final int LADDERS = 110;
    static final int RING_C = 112;
    static final int PEGS = 113;
    static final int FANION = 121;
    static final int BOARD = 122;
    static final int TENT = 123;
    static final int N = 124;

    private static final float[] PX = new float[N];
    private static final float[] PZ = new float[N];
    /** Độ lệch bề mặt; {@code NaN} nghĩa là chưa đo. */
    private static final float[] DY = new float[N];
    /**
     * Attempts per point, capped at 8 by tick.
     */
    private static final byte[] TRIES = new byte[N];

    private static long key = Long.MIN_VALUE;
    /**
     * Number of points still waiting for a measurement.
     */
    private static int pending;

    static float dy(int i) {
        float v = DY[i];
        // An unmeasured point reads as 0.
        return Float.isNaN(v) ? 0f : v;
    }

    /**
     * Stake k of wall w sits at index w * 24 + k.
     */
    static float stake(int w, int k) { return dy(STAKES + w * 24 + k); }

    static float wall(int w) {
        float sum = 0f;
        for (int k = 0; k < 24; k++) sum += stake(w, k);
        return sum / 24f;
    }

    /**
     * Ram points are 16 units apart starting at z = 64, and values between them are interpolated
     * linearly. For example, z = 88 gives u = 1.5, so the result averages RAM+1 and RAM+2. Values
     * past either end clamp to the end point.
     */
    static float ram(float z) {
        float u = (z - 64f) / 16f;
        int i = Math.max(0, Math.min(RAM_N - 2, (int) Math.floor(u)));
        float t = Math.max(0f, Math.min(1f, u - i));
        return dy(RAM + i) * (1f - t) + dy(RAM + i + 1) * t;
    }

    static float peg(float angle) {
        // Rounds the angle to the nearest of 8 pegs, and floorMod maps negative indices and 8 back
        // into 0..7. For example, π/2 gives peg 2.
        int k = Math.floorMod(Math.round(angle / (float) (2 * Math.PI) * PEG_N), PEG_N);
        return dy(PEGS + k);
    }

    private static final int RAM_N = 8;
    private static final int PEG_N = 8;

    /** Đo mặt đất cho các điểm còn thiếu, tối đa 24 lần mỗi tick. */
    static void tick(Level level) {
        if (level == null || !BattleClient.ready()) return;
        long k = frameKey();
        // Any change in centre, facing, ring or fanion position replans every point and discards
        // earlier measurements.
        if (k != key) { key = k; plan(); }
        if (pending <= 0) return;
        int budget = 24;
        for (int i = 0; i < N && budget > 0; i++) {
            // Skips points that are already measured and points that have used all 8 tries.
            if (!Float.isNaN(DY[i]) || TRIES[i] >= 8) continue;
            budget--;
            TRIES[i]++;
            double x = wx(PX[i], PZ[i]), z = wz(PX[i], PZ[i]);
            // The probe starts 1.5 blocks above the battle centre height.
            double ground = TownClient.ground(level, x, BattleClient.cy + 1.5, z);
            if (Double.isNaN(ground)) {
                // After 8 failed tries the point becomes 0 and counts as done.
                if (TRIES[i] >= 8) { DY[i] = 0f; pending--; }
                continue;
            }
            // The offset is stored in sixteenths of a block and clamped to ±48 (3 blocks). For
            // example, ground 1.25 above cy gives 20.
            DY[i] = (float) Math.max(-48.0, Math.min(48.0, (ground - BattleClient.cy) * 16.0));
            pending--;
        }
    }

    /** Buộc lập lại kế hoạch ở lần tick sau. */
    static void clear() { key = Long.MIN_VALUE; }

    private static long frameKey() {
        long h = Double.doubleToLongBits(BattleClient.cx) * 31L + Double.doubleToLongBits(BattleClient.cz);
        h = h * 31L + Double.doubleToLongBits(BattleClient.cy);
        h = h * 31L + BattleClient.fx * 3 + BattleClient.fz;
        h = h * 31L + Double.doubleToLongBits(BattleClient.ringLx()) + 7L * Double.doubleToLongBits(BattleClient.ringLz());
        return h * 31L + Double.doubleToLongBits(BattleClient.fanLx) + 13L * Double.doubleToLongBits(BattleClient.fanLz);
    }

    static double wx(float px, float pz) {
        // Rotates the local point by the facing components and scales sixteenths to blocks. For
        // example, fx = 0, fz = 1 gives cx + px / 16.
        return BattleClient.cx + (px * BattleClient.fz + pz * BattleClient.fx) / 16.0;
    }

    static double wz(float px, float pz) {
        return BattleClient.cz + (-px * BattleClient.fx + pz * BattleClient.fz) / 16.0;
    }

    private static void plan() {
        // Vòng cọc 96 cây: bốn mặt tường.
        for (int w = 0; w < 4; w++) {
            for (int k = 0; k < 24; k++) {
                // Stakes are centred 4 units apart along each 96-unit wall, running from -46 to
                // 46.
                float t = -48f + (k + 0.5f) * (96f / 24f);
                int i = STAKES + w * 24 + k;
                switch (w) {
                    case 0 -> set(i, t, 48f);
                    case 1 -> set(i, 48f, t);
                    case 2 -> set(i, t, -48f);
                    default -> set(i, -48f, t);
                }
            }
        }
        // Bốn góc.
        set(CORNERS + 0, -48f, -48f);
        set(CORNERS + 1, 48f, -48f);
        set(CORNERS + 2, 48f, 48f);
        set(CORNERS + 3, -48f, 48f);
        // Cổng, lối đi và đường húc.
        set(GATE, 0f, 50f);
        set(WALK, 0f, 36f);
        // The ram path runs from z = 64 to z = 176 in steps of 16.
        for (int i = 0; i < RAM_N; i++) set(RAM + i, 0f, 64f + i * 16f);
        // Hai thang.
        set(LADDERS + 0, 32f, 60f);
        set(LADDERS + 1, -32f, 60f);
        // Vòng đấu: tâm và các cọc quanh vòng.
        float cxp = (float) (-BattleClient.ringLx() * 16.0);
        float czp = (float) (BattleClient.ringLz() * 16.0);
        // Pegs sit 96 units, or 6 blocks, from the ring centre.
        float r = 96f;
        set(RING_C, cxp, czp);
        for (int k = 0; k < PEG_N; k++) {
            float a = (float) (2 * Math.PI * k / PEG_N);
            set(PEGS + k, cxp + (float) Math.sin(a) * r, czp + (float) Math.cos(a) * r);
        }
        // Fanion, bảng và lều.
        set(FANION, (float) (-BattleClient.fanLx * 16.0), (float) (BattleClient.fanLz * 16.0));
        set(BOARD, 73.6f, 99.2f);
        set(TENT, -84.8f, 161.6f);
        // Every point starts unmeasured, since set stores NaN for each one.
        pending = N;
    }

    private static void set(int i, float x, float z) {
        PX[i] = x;
        PZ[i] = z;
        // NaN marks the point as unmeasured for tick and dy.
        DY[i] = Float.NaN;
        TRIES[i] = 0;
    }
}
