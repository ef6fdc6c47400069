package com.solvinix.client.companion.model;

/**
 * A mutable per-part excursion over a {@link CompanionModel}'s fixed rest pose. Excursion is
 * rotation + offset + scale, and the rest pose is the fallback for every unset channel.
 */
public final class Pose {
    public final CompanionModel model;

    // Base channels, indexed by Part.index.
    public final float[] rx, ry, rz;      // excursion rotation (radians)
    public final float[] ox, oy, oz;      // excursion offset
    public final float[] sx, sy, sz;      // excursion scale (1 = rest)
    public final boolean[] visible;       // per-part visibility

    public Pose(CompanionModel model) {
        this.model = model;
        int n = model.partCount();
        // Arrays are sized from partCount once, so only parts that exist at construction get
        // channels.
        rx = new float[n]; ry = new float[n]; rz = new float[n];
        ox = new float[n]; oy = new float[n]; oz = new float[n];
        sx = new float[n]; sy = new float[n]; sz = new float[n];
        visible = new boolean[n];
        reset();
    }

    /** Back to bind pose: all excursion zero, scale 1, every part visible except default-hidden ones. */
    public Pose reset() {
        for (int i = 0, n = rx.length; i < n; i++) {
            rx[i] = ry[i] = rz[i] = 0f;
            ox[i] = oy[i] = oz[i] = 0f;
            sx[i] = sy[i] = sz[i] = 1f;
            // Reads the part at list position i, which relies on list position matching
            // Part.index.
            visible[i] = !model.parts.get(i).hiddenByDefault;
        }
        return this;
    }

    // Base channel setters; a null part is ignored.

    public Pose rot(Part p, float xRad, float yRad, float zRad) {
        if (p == null) return this;
        // Setters accumulate onto the current value. Calling rot twice adds both angles; only
        // reset clears them.
        rx[p.index] += xRad; ry[p.index] += yRad; rz[p.index] += zRad;
        return this;
    }

    public Pose rotX(Part p, float a) { if (p != null) rx[p.index] += a; return this; }
    public Pose rotY(Part p, float a) { if (p != null) ry[p.index] += a; return this; }
    public Pose rotZ(Part p, float a) { if (p != null) rz[p.index] += a; return this; }

    public Pose move(Part p, float xMm, float yMm, float zMm) {
        if (p == null) return this;
        ox[p.index] += xMm; oy[p.index] += yMm; oz[p.index] += zMm;
        return this;
    }

    /** Uniform scale multiply (1 = rest). */
    public Pose scale(Part p, float s) { return scale(p, s, s, s); }

    /** Per-axis scale multiply (1 = rest), applied on top of {@link Part#scale}. */
    public Pose scale(Part p, float x, float y, float z) {
        if (p == null) return this;
        // Scale multiplies, so 2 then 0.5 returns to 1. A zero sticks until reset.
        sx[p.index] *= x; sy[p.index] *= y; sz[p.index] *= z;
        return this;
    }

    /**
     * Overwrites rather than accumulates. Ancestors' flags are still ANDed in by
     * ModelWalker.compute.
     */
    public Pose show(Part p, boolean v) { if (p != null) visible[p.index] = v; return this; }
}
