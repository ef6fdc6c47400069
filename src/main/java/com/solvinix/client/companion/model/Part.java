package com.solvinix.client.companion.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One rigid jointed segment in the companion's skeleton.
 *
 * <p>A part groups cubes that never separate, so posing a part poses all of them at once. The part's
 * pivot is its joint, and its rest rotation and per-axis rest scale form its rest transform; per-frame
 * excursion is stored in {@link Pose}, never in the model.
 */
public final class Part {
    public final String name;
    public final int index;
    public final Part parent;

    /**
     * Back-reference used for the open check and for registering cubes in the model-wide list.
     */
    final CompanionModel model;

    float px, py, pz;        // rest pivot = joint
    float rx, ry, rz;        // rest rotation, radians

    // Per-axis rest scale, default 1, baked into the rest matrix.
    float sx = 1f, sy = 1f, sz = 1f;

    /** Decorative part that starts hidden in a freshly reset pose. */
    boolean hiddenByDefault;

    /** Level-of-detail floor for a decorative part, 0..1. */
    float minLod;

    /** Whether this part takes its alt's tint. */
    boolean tint;

    final List<Cube> cubes = new ArrayList<>();
    final List<Part> children = new ArrayList<>();

    /**
     * index is the part's slot in every Pose array and in ModelWalker's matrix buffer.
     */
    Part(CompanionModel model, Part parent, String name, int index, float px, float py, float pz) {
        this.model = model;
        this.parent = parent;
        this.name = name;
        this.index = index;
        this.px = px;
        this.py = py;
        this.pz = pz;
    }

    // readers

    public float pivotX() { return px; }
    public float pivotY() { return py; }
    public float pivotZ() { return pz; }
    public float restX() { return rx; }
    public float restY() { return ry; }
    public float restZ() { return rz; }
    public boolean hiddenByDefault() { return hiddenByDefault; }
    public float minLod() { return minLod; }
    public boolean tinted() { return tint; }
    /**
     * Read-only views; cubes and children change only through the builders.
     */
    public List<Cube> cubes() { return Collections.unmodifiableList(cubes); }
    public List<Part> children() { return Collections.unmodifiableList(children); }

    // Fluent builders; each checks that the model is still open.

    /** A child jointed at pivot {@code (x, y, z)} in this part's space. */
    public Part child(String name, float x, float y, float z) {
        return model.addPart(this, name, x, y, z);
    }

    public Part rot(float xDeg, float yDeg, float zDeg) {
        model.checkOpen();
        // Builders take degrees but store radians, the same unit Pose's rotation channels use.
        rx = (float) Math.toRadians(xDeg);
        ry = (float) Math.toRadians(yDeg);
        rz = (float) Math.toRadians(zDeg);
        return this;
    }

    /** Per-axis rest scale (default 1), baked into this part's rest matrix. */
    public Part scale(float x, float y, float z) {
        model.checkOpen();
        // Multiplied with Pose's scale in ModelWalker.local; a zero here flattens the box whatever
        // the pose does.
        sx = x; sy = y; sz = z;
        return this;
    }

    /** Mark this decorative part default-hidden. */
    public Part hidden() {
        model.checkOpen();
        hiddenByDefault = true;
        return this;
    }

    /** LoD floor of 1: shows only at full size. */
    public Part detail() { return detail(1f); }

    /** LoD floor: this part is hidden once the companion drops below {@code minLod}. */
    public Part detail(float minLod) {
        model.checkOpen();
        this.minLod = minLod;
        return this;
    }

    /** The part takes its alt's tint. */
    public Part tint() {
        model.checkOpen();
        tint = true;
        return this;
    }

    /** An unnamed cube at part-local {@code (x, y, z)} with the model's density. */
    public Part box(float x, float y, float z, float w, float h, float d) {
        cube(null, x, y, z, w, h, d, 0f, model.density);
        return this;
    }

    /** {@link #box} with a uniform {@code inflate}. */
    public Part box(float x, float y, float z, float w, float h, float d, float inflate) {
        cube(null, x, y, z, w, h, d, inflate, model.density);
        return this;
    }

    /** A named cube at part-local {@code (x, y, z)} with the model's density and no inflate. */
    public Cube cube(String name, float x, float y, float z, float w, float h, float d) {
        return cube(name, x, y, z, w, h, d, 0f, model.density);
    }

    /**
     * The general cube: position, size, uniform {@code inflate} and a texel {@code density}
     * (clamped to at least 1).
     */
    public Cube cube(String name, float x, float y, float z, float w, float h, float d,
            float inflate, int density) {
        model.checkOpen();
        // uvSource null and mirror false mark a cube with its own texels. A density of 0 or below
        // becomes 1.
        Cube c = new Cube(this, name, x, y, z, w, h, d, inflate, Math.max(1, density), null, false);
        // Registered in both the part's list and the model's flat list.
        cubes.add(c);
        model.cubes.add(c);
        return c;
    }

    /** A cube that shares {@code src}'s texels, at a new position in this part's own space. */
    public Cube share(Cube src, float x, float y, float z) {
        return copyOf(src, x, y, z, false);
    }

    /** As {@link #share} but mirrored relative to the source. */
    public Cube mirror(Cube src, float x, float y, float z) {
        return copyOf(src, x, y, z, true);
    }

    private Cube copyOf(Cube src, float x, float y, float z, boolean mirror) {
        model.checkOpen();
        // Borrow the source's texel set; a mirror composes with the source's own mirroring.
        Cube root = src.uvSource;
        // XOR composes mirroring: mirroring a cube that is already mirrored gives an unmirrored
        // copy (true ^ true = false).
        boolean m = mirror ^ src.mirror;
        // Name, size, inflate and density come from src; only the position and owning part are
        // new.
        Cube c = new Cube(this, src.name, x, y, z, src.w, src.h, src.d, src.inflate, src.density, root, m);
        cubes.add(c);
        model.cubes.add(c);
        return c;
    }

    @Override
    public String toString() {
        return name;
    }
}
