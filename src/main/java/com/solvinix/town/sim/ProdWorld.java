package com.solvinix.town.sim;

/**
 * The world as the economy reads it: column tops and packed block codes.
 */
public interface ProdWorld {
    /** Not loaded or not probed. */
    int UNKNOWN = Integer.MIN_VALUE;

    // Block classes answered by code() (kind byte, packed kind | sub << 8).
    int AIR = 0;
    int LOG = 1;
    int LEAVES = 2;
    int LEAVES_PLACED = 3;
    int STONE = 4;
    int LIGHT = 5;
    int PROP = 6;
    int SOLID = 7;
    int WATER = 8;
    int SOIL = 9;
    int CAVE_AIR = 10;
    int CAVE = 11;
    int ORE = 12;

    /** Surface top at a column. */
    int top(int x, int z);

    /** Top where leaves count. */
    int topLeaves(int x, int z);

    /** Packed code at a position: class byte in the low 8 bits, sub value above. */
    int code(int x, int y, int z);

    // Code packing: the kind lives in the low byte, the sub value in the bits above.

    /** The class byte, or -1 for the UNKNOWN code. */
    static int kind(int code) {
        // The UNKNOWN check is needed because Integer.MIN_VALUE & 0xFF is 0, which would otherwise
        // read as AIR.
        return code == Integer.MIN_VALUE ? -1 : code & 0xFF;
    }

    /** The sub value above the class byte, 0 for the UNKNOWN code. */
    static int sub(int code) {
        // The unsigned shift keeps the sub value non-negative.
        return code == Integer.MIN_VALUE ? 0 : code >>> 8;
    }

    /** Packs a class byte and a sub value into a code. */
    static int of(int kind, int sub) {
        // Example: of(ORE, 5) = 12 | 1280 = 1292. A negative sub is stored as 0.
        return (kind & 0xFF) | (Math.max(0, sub) << 8);
    }

    /** Whether a code can be walked through: air, light or cave air. */
    static boolean walk(int code) {
        int k = kind(code);
        // UNKNOWN has kind -1, so an unloaded position is never walkable.
        return k == ProdWorld.AIR || k == ProdWorld.LIGHT || k == ProdWorld.CAVE_AIR;
    }
}
