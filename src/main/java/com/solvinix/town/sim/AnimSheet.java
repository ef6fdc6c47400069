package com.solvinix.town.sim;

/**
 * Mutable model of one town animator. Pure data + logique
 * (pas de ServerLevel).
 */
public final class AnimSheet {
    /** Animator type. */
    public static final byte METIER = 0, FOULE = 1, RUE = 2;

    /** Schedule: Jour / Soir / Toujours. */
    public static final byte JOUR = 0, SOIR = 1, TOUJOURS = 2;

    /** Rythme = intervalle entre deux figures. */
    public static final byte CALME = 0, NORMAL = 1, VIF = 2;

    /** Ticks between two figures, by CALME/NORMAL/VIF. */
    public static final int[] RHYTHM_TICKS = {900, 600, 400};

    // --- flag bits ---
    /** Disabled: no figures are counted. */
    public static final int F_OFF = 0x80;
    /**
     * Flag bits kept by clamp together with F_OFF; clamp drops every other bit.
     */
    public static final int F_CHILDREN = 1, F_NOBLES = 2;

    // --- mutable model ---
    public byte type = 1;  public byte trade = 0;
    /** Figure count: FOULE 1..32, METIER 1..8, RUE 1..6. */
    public int count = 10; public int radius = 8;
    public byte schedule = JOUR; public byte rhythm = NORMAL; public int variant = 0;
    public int flags = 0; public int up = 24; public int down = 16;
    public long createdAt = 0L;  public long key = 0L;  public long detectedAt = 0L;

    // --- position and detection fields ---
    public int x, y, z;
    /** Detected spots (max 32). */
    public int nSpots;
    /**
     * Fixed-capacity parallel arrays. Only indexes below nSpots hold live entries.
     */
    public final int[] spotX = new int[SPOTS_MAX], spotY = new int[SPOTS_MAX], spotZ = new int[SPOTS_MAX];
    /** Detected work stations (max 24): kind, facing and position. */
    public int nWork;
    public final byte[] workKind = new byte[WORK_MAX];
    public final byte[] workYaw = new byte[WORK_MAX];
    public final int[] workX = new int[WORK_MAX], workY = new int[WORK_MAX], workZ = new int[WORK_MAX];
    /** Detected trees (max 8). */
    public int nTrees;
    public final int[] treeX = new int[TREES_MAX], treeY = new int[TREES_MAX], treeZ = new int[TREES_MAX];
    /**
     * Per spot, the {@link OreRules} or {@link FishRules} code from {@link #spotCode}.
     * Parallel to spotX/Y/Z.
     */
    public final byte[] spotWay = new byte[SPOTS_MAX];
    public static final int
            SPOTS_MAX = 32, TREES_MAX = 8, WORK_MAX = 24,
            UP_MIN = 1, UP_MAX = 24, DOWN_MIN = 1, DOWN_MAX = 16;

    /** Placement radius bounds and default. */
    public static final int RADIUS_MIN = 3, RADIUS_MAX = 24, RADIUS_MAX_FOULE = 48, RADIUS_DEF = 8;

    public static final int VARIANT_MAX = 999;
    /** Count bounds and default, per type. */
    public static int countMin(byte type) { return 1; }
    public static int countMax(byte type) { return type == METIER ? 8 : type == RUE ? 6 : 32; }
    public static int countDef(byte type) { return type == FOULE ? 10 : 2; }
    public static int radiusMax(byte type) { return type == FOULE ? RADIUS_MAX_FOULE : RADIUS_MAX; }
    public boolean enabled() { return (flags & F_OFF) == 0; }
    /**
     * True only when both heights are at their maximum (24 up, 16 down). Larger values that have
     * not been clamped also count.
     */
    public boolean heightsDefault() { return up >= UP_MAX && down >= DOWN_MAX; }

    /**
     * A disabled animator contributes no figures, whatever its count.
     */
    public int figures() { return enabled() ? count : 0; }

    /** Tick cadence between two figures of this animator. */
    public int slotTicks() {
        // An out-of-range rhythm is clamped to the nearest entry instead of throwing: 5 gives 400
        // ticks and -1 gives 900.
        return RHYTHM_TICKS[Math.max(0, Math.min(RHYTHM_TICKS.length - 1, rhythm))];
    }

    /**
     * Clamp vers les bornes. Type inconnu = FOULE; schedule/rythme inconnus = valeurs
     * par defaut.
     */
    public AnimSheet clamp() {
        // Type is fixed first because the count and radius bounds below depend on it.
        if (type != METIER && type != FOULE && type != RUE) type = FOULE;
        count = Math.max(countMin(type), Math.min(countMax(type), count));
        radius = Math.max(3, Math.min(radiusMax(type), radius));
        if (schedule < 0 || schedule > TOUJOURS) schedule = JOUR;
        // Unlike slotTicks, an out-of-range rhythm resets to NORMAL here, so a rhythm of 5 ends at
        // 600 ticks, not 400.
        if (rhythm < 0 || rhythm >= RHYTHM_TICKS.length) rhythm = NORMAL;
        variant = Math.max(0, Math.min(VARIANT_MAX, variant));
        flags &= (F_CHILDREN | F_NOBLES | F_OFF);   // seuls bits definis
        up = Math.max(UP_MIN, Math.min(UP_MAX, up));
        down = Math.max(DOWN_MIN, Math.min(DOWN_MAX, down));
        // Counts are bounded by array capacity so loops over 0..n-1 stay in range. The array
        // contents are left as they are.
        nWork = Math.max(0, Math.min(WORK_MAX, nWork));
        nTrees = Math.max(0, Math.min(TREES_MAX, nTrees));
        nSpots = Math.max(0, Math.min(SPOTS_MAX, nSpots));
        return this;
    }

    /** Appends one work station; false when full. */
    public boolean addWork(int kind, int x, int y, int z, int yaw) {
        if (nWork >= WORK_MAX) return false;
        // Kind and yaw are narrowed to byte, so values above 127 wrap: 200 is stored as -56.
        workKind[nWork] = (byte) kind;
        workX[nWork] = x; workY[nWork] = y; workZ[nWork] = z; workYaw[nWork] = (byte) yaw;
        nWork++; return true;
    }

    public boolean addTree(int x, int y, int z) {
        if (nTrees >= TREES_MAX) return false;
        treeX[nTrees] = x; treeY[nTrees] = y; treeZ[nTrees] = z; nTrees++;
        return true;
    }

    public boolean addSpot(int x, int y, int z) { return addSpot(x, y, z, -1); }

    /**
     * @param way code passed through {@link #spotCode}, or -1 when unknown.
     */
    public boolean addSpot(int x, int y, int z, int way) {
        if (nSpots >= SPOTS_MAX) return false;
        spotX[nSpots] = x; spotY[nSpots] = y; spotZ[nSpots] = z;
        // Stored narrowed to a byte, at the same index as the coordinates.
        spotWay[nSpots] = (byte) spotCode(way);
        nSpots++; return true;
    }

    /** The {@link OreRules} code if valid, otherwise the {@link FishRules} code. */
    public static int spotCode(int way) {
        // An ore code of 0 or more wins. The fish check runs only otherwise.
        int ore = OreRules.valid(way);
        return ore >= 0 ? ore : FishRules.valid(way);
    }

    /** Drops all detected stations, trees and spots. */
    public void clearDetection() { nSpots = 0; nTrees = 0; nWork = 0; }

}
