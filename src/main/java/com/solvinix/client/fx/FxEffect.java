/*
 * Holds the lifecycle every effect shares: tick advances age and runs the per-tick hook, progress
 * turns age plus the frame's partial tick into a 0..1 fraction for drawing, and onFinish hands
 * back follow-up effects once tick reports the end. Subclasses supply render and, where they need
 * them, onTick and onFinish.
 */
package com.solvinix.client.fx;

import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Base of every world effect run by {@link ClientFx}: an anchor point, a lifetime in ticks, an
 * age advanced once per client tick, a seeded random source and the distance level of detail set
 * when the effect is added.
 */
public abstract class FxEffect {
    /** World point the effect is built around; the distance LOD is measured from it. */
    protected final Vec3 anchor;
    /** Lifetime in ticks. */
    protected final int life;
    /** Ticks lived so far. */
    protected int age;
    /** Seeded source, so an effect replayed with the same seed looks the same. */
    protected final Random rng;
    /** Level of detail: 1 full, 0.5 / 0.25 farther away. Read by subclasses when choosing counts. */
    protected float lod = 1f;

    protected FxEffect(Vec3 at, int life, long seed) {
        this.anchor = at;
        this.life = life;
        this.rng = new Random(seed);
    }

    public Vec3 anchor() {
        return anchor;
    }

    public void setLod(float lod) {
        this.lod = lod;
    }

    /**
     * Advances one tick. Returns false once the lifetime is over, and {@link ClientFx} then drops
     * the effect and adds what {@link #onFinish()} returns.
     */
    public boolean tick() {
        age++;
        onTick();
        // Age rises before the check, so with life 5 ticks one to four return true and the fifth
        // returns false. A life of 0 or 1 ends on the first tick.
        return age < life;
    }

    /** Per-tick hook for effects that move or track something; nothing by default. */
    protected void onTick() {
    }

    /** Effects spawned when this one ends, or null for none. */
    public List<FxEffect> onFinish() {
        return null;
    }

    /** Life fraction 0..1 at the frame's partial tick; a lifetime of 0 or less reads as done. */
    protected float progress(float partial) {
        if (life <= 0) return 1f;
        // Example: age 3, partial 0.5 and life 10 give 0.35. The clamp keeps the result within
        // 0..1 whatever age and partial are.
        float p = (age + partial) / life;
        return p < 0f ? 0f : Math.min(1f, p);
    }

    public abstract void render(FxContext ctx);
}
