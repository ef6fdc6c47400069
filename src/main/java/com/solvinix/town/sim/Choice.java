/*
 * A mutable, reusable record of one settler's next intent: reset() restores the defaults and
 * copyFrom() copies another instance, and both return this so calls can be chained.
 */
package com.solvinix.town.sim;

/** What a settler wants to do next. */
public final class Choice {
    /**
     * type takes one of these codes; NONE is both the initial value and the value reset()
     * restores.
     */
    public static final byte NONE = 0, AT_POI = 1, NEAR_POI = 2, POINT = 3, HOME = 4, INSIDE = 5;

    public byte type = NONE;
    public int poiId = -1;
    public byte poiKind = 0;
    public int x, z;
    public int slot = -1; public byte activity = 0; public int yaw = 0, faceZ, faceX;
    public int duration = 0;
    // Aim override: aimY == NO_AIM means no override.
    public static final int NO_AIM = Integer.MIN_VALUE;
    public int aimY = NO_AIM;
    public byte aimH = 1;

    /**
     * Restores the same defaults the field initializers set, so a new field must be added here and
     * in copyFrom.
     */
    public Choice reset() {
        type = NONE; poiId = -1; poiKind = 0; x = z = 0; slot = -1; activity = 0; yaw = faceZ = faceX = 0; duration = 0;
        aimY = NO_AIM; aimH = 1;
        return this;
    }

    /**
     * Copies all thirteen instance fields from o; the two instances then share no state.
     */
    public Choice copyFrom(Choice o) {
        type = o.type; poiId = o.poiId; poiKind = o.poiKind; x = o.x; z = o.z; slot = o.slot;
        activity = o.activity; yaw = o.yaw; faceX = o.faceX; faceZ = o.faceZ; duration = o.duration;
        aimY = o.aimY; aimH = o.aimH;
        return this;
    }
}
