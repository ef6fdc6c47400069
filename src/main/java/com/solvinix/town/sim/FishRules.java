package com.solvinix.town.sim;

/**
 * <p>Pure rules for fishing spots: where a villager standing on a floor can
 * cast, packed into a small code (side, drop and sit bit), plus the yaw and
 * step helpers that go with it.
 *
 * <p>Side indices follow OreRules' SIDE_DX/SIDE_DZ tables. Nothing is
 * remembered here: every answer is derived from the block codes given.
 */
public final class FishRules {
    /**
     * Holds only static rules and constants, so it is never instantiated.
     */
    private FishRules() {}

    /** Base bit of every spot code. */
    public static final int BASE = 64;
    /** Sit bit of a spot code. */
    public static final int SIT = 32;
    /** Deepest drop a spot may have. */
    public static final int DROP_MAX = 4;
    /** Open surface cells needed around a landing. */
    public static final int SQUARE_MIN = 4;

    /** Salt of the side hash in {@link #spot}. */
    private static final long T_SIDE = 61790L;

    /**
     * <p>True when a position is within {@link #POST_ROOM} of the post
     * (Chebyshev distance).
     */
    public static boolean nearPost(int x, int z, int postX, int postZ) {
        // Offsets (3, 3) are in reach and (4, 0) are not.
        return Math.max(Math.abs(x - postX), Math.abs(z - postZ)) <= POST_ROOM;
    }

    /** Chebyshev reach around the post. */
    public static final int POST_ROOM = 3;

    /**
     * <p>The stored spot code if it is well formed (64..127 with a drop of at
     * most {@link #DROP_MAX}), else -1.
     */
    public static int valid(int code) {
        // Bit 6 is BASE, bit 5 is sit, bits 2-4 the drop and bits 0-1 the side, so 127 has every
        // field full. The drop field holds up to 7, but only 0..DROP_MAX is valid.
        if (code < BASE || code > 127) return -1;
        return drop(code) > DROP_MAX ? -1 : code;
    }

    /** Pack a side (wrapped to 0..3), drop (clamped) and sit bit. */
    public static int code(int side, int drop, boolean sit) {
        // Side 5, drop 2 and sit give 64 | 1 | 8 | 32 = 105.
        return BASE | (side & 3) | (Math.max(0, Math.min(DROP_MAX, drop)) << 2)
                | (sit ? SIT : 0);
    }

    /** The side of a spot code. */
    public static int side(int code) {
        return code & 3;
    }

    /** The drop of a spot code: how far the surface lies below the floor. */
    public static int drop(int code) {
        return (code >> 2) & 7;
    }

    public static boolean sit(int code) {
        return (code & SIT) != 0;
    }

    /** Yaw in degrees the body faces for a side. */
    public static int yawDeg(int side) {
        switch (side & 3) {
            case 0: return 270;
            case 1: return 90;
            case 2: return 0;
            default: return 180;
        }
    }

    /**
     * <p>The spot code for a villager standing at x, y, z, or -1 when none
     * exists. Sides are tried from a hashed start, and the first whose
     * neighbour cell drops to an open surface within {@link #DROP_MAX} wins.
     */
    public static int spot(ProdWorld w, int x, int y, int z) {
        if (!stand(w, x, y, z)) return -1;
        // Hashing the start from the position keeps one tile's side order fixed while neighbouring
        // tiles differ.
        int first = SimHash.mod(SimHash.mix(x, y, z, T_SIDE), 4);
        for (int s = 0; s < 4; s++) {
            int side = (first + s) & 3;
            int dx = OreRules.SIDE_DX[side], dz = OreRules.SIDE_DZ[side];
            int d = drop(w, x + dx, y, z + dz);
            if (d < 0) continue;
            // The landing lies d cells below the floor, which is at y - 1.
            int wy = y - 1 - d;
            if (open(w, x + dx, wy, z + dz, dx, dz)) return code(side, d, false);
        }
        return -1;
    }

    /**
     * <p>A fishing stand: {@code OreRules.stand} holds, the floor below is not
     * of kind 6, 2 or 3, and the feet and head cells are clear.
     */
    static boolean stand(ProdWorld w, int x, int y, int z) {
        if (!OreRules.stand(w, x, y, z)) return false;
        int f = ProdWorld.kind(w.code(x, y - 1, z));
        // Floors of kinds 6, 2 and 3 do not hold a fishing stand.
        if (f == 6 || f == 2 || f == 3) return false;
        return air(w.code(x, y, z)) && air(w.code(x, y + 1, z));
    }

    private static boolean air(int code) {
        int k = ProdWorld.kind(code);
        // Kinds 0 and 10 count as clear.
        return k == 0 || k == 10;
    }

    /**
     * <p>The walk-grid cell for a tile, snapped through the cached
     * {@link WalkGrid}.
     */
    public static int cell(WalkGrid g, int x, int z) {
        return g.snap(x, z, 0, false, false);
    }

    /** Unit step of a yaw byte (0=south 1=west 2=north 3=east). */
    public static int stepX(int yawByte) {
        // 256 per turn; adding 32 rounds to the nearest quarter. 200 gives 3 (east, +1) and 250
        // wraps to 0 (south).
        int q = ((yawByte & 0xFF) + 32) >> 6 & 3;
        return q == 1 ? -1 : q == 3 ? 1 : 0;
    }

    public static int stepZ(int yawByte) {
        int q = ((yawByte & 0xFF) + 32) >> 6 & 3;
        return q == 0 ? 1 : q == 2 ? -1 : 0;
    }

    /** Depth below the floor of the first kind-8 cell under walkable ones,
     *  at most {@link #DROP_MAX}, or -1. */
    static int drop(ProdWorld w, int x, int y, int z) {
        // Scans from head height down to DROP_MAX below the floor.
        for (int yy = y + 1; yy >= y - 1 - DROP_MAX; yy--) {
            int c = w.code(x, yy, z);
            // The Integer.MIN_VALUE code ends the search with no drop.
            if (c == Integer.MIN_VALUE) return -1;
            if (ProdWorld.walk(c)) continue;
            // A kind-8 cell at floor height or above does not count as a drop.
            if (ProdWorld.kind(c) != 8 || yy > y - 1) return -1;
            // Floor at 69 (y = 70) and kind 8 at 67 give a drop of 2.
            return y - 1 - yy;
        }
        return -1;
    }

    /** A landing qualifies when the cell one further out is an open surface,
     *  or when at least {@link #SQUARE_MIN} cells of the 3x3 around it are. */
    static boolean open(ProdWorld w, int x, int wy, int z, int dx, int dz) {
        if (surface(w, x + dx, wy, z + dz)) return true;
        int k = 0;
        for (int j = -1; j <= 1; j++)
            for (int i = -1; i <= 1; i++)
                if (surface(w, x + i, wy, z + j) && ++k >= SQUARE_MIN) return true;
        return false;
    }

    static boolean surface(ProdWorld w, int x, int wy, int z) {
        // A surface is a kind-8 cell with a walkable cell above it.
        return ProdWorld.kind(w.code(x, wy, z)) == 8
                && ProdWorld.walk(w.code(x, wy + 1, z));
    }
}
