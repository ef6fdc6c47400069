package com.solvinix.client.companion.species;

/**
 * RIG PHYSIQUE PARTAGÉ — 4 ressorts amortis avancés à chaque tick et lus
 * interpolés au rendu.
 *
 * <ul>
 *   <li>{@link #SWAY} — traîne latérale dans les virages</li>
 *   <li>{@link #SWAY_TIP} — second ordre : suit {@link #SWAY} avec un gain
 *       plus grand et de l'overshoot</li>
 *   <li>{@link #BOB} — rebond vertical (accélération verticale, réception)</li>
 *   <li>{@link #SURGE} — poussée AVANT selon la vitesse et ses variations</li>
 * </ul>
 *
 * Les valeurs sont lues via {@link #fill} avec le partialTick (interpolation
 * xo→x).
 */
public final class Springs {

    public static final int SWAY = 0;
    public static final int SWAY_TIP = 1;
    public static final int BOB = 2;
    public static final int SURGE = 3;
    public static final int N = 4;

    private final float[] x = new float[N];
    private final float[] xo = new float[N];
    private final float[] v = new float[N];
    private float lastVy;
    private float lastSpeed;

    /**
     * Avance les ressorts d'un tick et mémorise l'état précédent pour
     * l'interpolation. À appeler UNE fois par tick de l'entité.
     *
     * @param bulk volume/masse de la créature (1 = normal) — inertie (lourd =
     *             ressorts plus lents)
     */
    public void tick(float turn, float vy, float speed, boolean grounded, float bulk) {
        // Copy before stepping so that `xo` holds the previous tick for `fill` interpolation.
        System.arraycopy(x, 0, xo, 0, N);
        // Gains scale by 1/√bulk, never above 1: bulk 4 halves them, and bulk ≤ 1 leaves them
        // unchanged.
        float heavy = 1f / Math.max(1f, (float) Math.sqrt(bulk));
        // These are per-tick differences. The first tick after `reset` compares against 0.
        float ay = vy - lastVy;
        float af = speed - lastSpeed;
        lastVy = vy;
        lastSpeed = speed;
        // traîne latérale : tire dans le sens OPPOSÉ au virage
        step(SWAY, clamp(-turn * 3.2f, -0.9f, 0.9f), 0.26f * heavy, 0.26f);
        // pointe réactive qui poursuit le corps avec overshoot
        step(SWAY_TIP, x[SWAY] * 1.35f, 0.16f * heavy, 0.20f);
        // impulsion d'accélération verticale et de réception, retour vers 0
        v[BOB] += clamp(-ay * 5f, -0.35f, 0.35f) + (grounded ? -0.32f : 0f);
        // While grounded, a -0.32 kick is added every tick before the spring pulls back to 0.
        step(BOB, 0f, 0.32f * heavy, 0.22f);
        // poussée avant au départ / freinage
        v[SURGE] += clamp(af * 6f, -0.30f, 0.30f);
        step(SURGE, clamp(speed * 1.6f, 0f, 0.5f), 0.24f * heavy, 0.25f);
    }

    private void step(int i, float impulse, float gain, float damp) {
        // Velocity is updated before position. Only the position is clamped to ±1.2; velocity is
        // not bounded.
        v[i] += (impulse - x[i]) * gain - v[i] * damp;
        x[i] = clamp(x[i] + v[i], -1.2f, 1.2f);
    }

    /** Remplit {@code out} (longueur {@link #N}) interpolé à {@code partial}. */
    public void fill(float partial, float[] out) {
        for (int i = 0; i < N; i++) {
            // A `partial` of 0 gives last tick's value and 1 gives the current one.
            out[i] = xo[i] + (x[i] - xo[i]) * partial;
        }
    }

    public void reset() {
        for (int i = 0; i < N; i++) {
            x[i] = xo[i] = v[i] = 0f;
        }
        lastSpeed = lastVy = 0f;
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
}
