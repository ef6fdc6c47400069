package com.solvinix.client.town.sim;

/**
 * One destination request for a figure. {@code kind} is one of the
 * {@link #INSIDE}/{@link #AT_POI}/{@link #NEAR_POI}/{@link #POINT}/{@link #HOME} constants below.
 */
public record SimIntent(int figId, int kind, int poiId, int ring, int dx, int dz,
                        long depart, long actEnd, int activity, int flags, int facing, int speed) {
    /** Inside a building, no grid destination. */
    public static final int INSIDE = 0;
    /** Stand at the POI's work cell. */
    public static final int AT_POI = 1;
    /** Near the POI, offset by a ring slot. */
    public static final int NEAR_POI = 2;
    /** A block point, optionally offset by a ring slot. */
    public static final int POINT = 3;
    /** Go home. */
    public static final int HOME = 4;

    /** Raw kind → a known kind; unknown values map to {@link #INSIDE}. */
    public static int kindOrDefault(int k) { return k >= INSIDE && k <= HOME ? k : INSIDE; }

    /** Ring index 0..15, or -1 when absent. */
    public int slot() { return ring >= 0 && ring <= 15 ? ring : -1; }
}
