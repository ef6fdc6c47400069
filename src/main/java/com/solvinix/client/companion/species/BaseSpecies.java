package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.CompanionModel;

/**
 * Common scaffold for a {@link Species}: the model is built lazily on first ask, at the
 * species' {@link #density()}, then packed and shared by every instance.
 */
public abstract class BaseSpecies implements Species {

    private final String id;
    /**
     * Volatile so the unlocked first read in model() sees only a fully built and packed model, or
     * null.
     */
    private volatile CompanionModel model;

    protected BaseSpecies(String id) { this.id = id; }

    @Override public final String id() { return id; }

    /** Density passed to {@link CompanionModel#create}. */
    protected int density() { return 2; }

    /** Builds the model's shape. Runs once; every instance shares the result. */
    protected abstract void build(CompanionModel m);

    /** Build + freeze the shared model on first ask (volatile double-check, one clean publish); then
     *  a plain read. */
    @Override public final CompanionModel model() {
        CompanionModel m = model;
        if (m == null) synchronized (this) {
            // Re-read under the lock so a thread that waited behind the builder reuses its model
            // instead of building a second one.
            m = model;
            if (m == null) {
                CompanionModel made = CompanionModel.create(density());
                build(made);
                made.pack();              // frozen and shared by every instance
                // Published only after build and pack, so readers never observe a half-built or
                // unpacked model.
                model = m = made;
        }   }
        return m;
    }
}
