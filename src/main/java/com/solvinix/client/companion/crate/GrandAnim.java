package com.solvinix.client.companion.crate;

import com.solvinix.client.companion.model.Pose;

/** Séquenceur des animations du Grand Coffre : pose idle, puis ouverture en phases
 *  anticipation (secouage + tension), burst (couvercle + pop), hold, reveal (beams). */
final class GrandAnim {

    /**
     * Multiply degrees by this to get radians.
     */
    static final float DEG = ((float) Math.PI) / 180f;

    /** Sorties écrites par l'animation pour la scène (glow, beams, fuite, ouverture, frame de shimmer). */
    static final class Out {
        float glow, beams, leak, open;
        int frame;
    }

    /** Instants de l'ouverture, en secondes :
     *  - antic = fin de l'anticipation
     *  - burst = fin du pop d'ouverture
     *  - reveal = début de l'apaisement des beams
     *  - end = fin totale de l'ouverture */
    record Timeline(float antic, float burst, float reveal, float end) {
        /**
         * Example for BOIS at rarity 0, not prestige: antic 0.75, burst 1.10, reveal 1.85, end
         * 2.75.
         */
        static Timeline of(GrandStyle s, int rarity) {
            float a = switch (s.category) {
                case BOIS -> 0.75f;
                case FER -> 0.90f;
                case OR -> 1.10f;
                case DIAMANT -> 1.35f;
                case PRESTIGE -> 2.10f;
            };
            // Coffres create : l'anticipation s'allonge avec le niveau.
            if (s.isCreate()) a = 1.2f + 0.25f * s.level();
            // The pop always lasts 0.35s, so opening never divides by zero on burst - antic.
            float b = a + 0.35f;
            // Hold min = 0.75s, allongé par la rareté.
            float rv = b + 0.75f + 0.20f * rarity;
            float e = rv + 0.90f + 0.18f * rarity + (s.prestige() ? 0.35f : 0f);
            return new Timeline(a, b, rv, e);
        }
    }

    private GrandAnim() {}

    // ================= pose idle =================

    static void idle(GrandModel m, Pose pose, float t, boolean grounded, Out o) {
        // The pose is rebuilt from scratch every frame, so transforms never pile up between
        // frames.
        pose.reset();
        if (!grounded) {
            // Hors sol : le coffre flotte (bob + léger roulis).
            float hov = 0.40f + 0.45f * (1f + sin(t * 2f));
            pose.move(m.crate, 0f, hov, 0f);
            pose.rotZ(m.crate, 0.025f * sin(t * 1.3f + 0.5f));
        }
        wingsBreath(m, pose, t, 1f);
        // Aura continue : base par palier + pulsation.
        float base = 0.78f + 0.04f * m.st.level();
        o.glow = clamp(base + 0.10f * sin(t * 2.4f));
        o.beams = 0f;
        // Fuite d'ombre à l'idle pour le prestige seulement.
        o.leak = m.st.prestige() ? 0.15f + 0.10f * sin(t * 2.4f) : 0f;
        o.open = 0f;
        // Prestige chests shimmer more often (every 2.4s instead of 3.4s).
        o.frame = shimmer(t, m.st.prestige() ? 2.4f : 3.4f);
    }

    // ================= timeline d'ouverture =================

    static void opening(GrandModel m, Pose pose, float t, float s, Timeline tl, Out o) {
        pose.reset();
        wingsBreath(m, pose, t, 1f);
        o.frame = shimmer(t, 1.2f);

        // Anticipation also writes glow, leak, beams and open, so returning early leaves Out
        // complete.
        if (s < tl.antic) {                      // ---- ANTICIPATION (tension montante)
            anticipation(m, pose, t, s / tl.antic, o);
            return;
        }

        // Progression du pop, de la fin de l'anticipation jusqu'au burst.
        float rise = Math.min(1f, (s - tl.antic) / (tl.burst - tl.antic));
        float after = Math.max(0f, s - tl.burst);        // secondes écoulées depuis le pop
        // easeOutCubic : le couvercle part vite puis freine.
        float e = 1f - (1f - rise) * (1f - rise) * (1f - rise);
        lid(m, pose, t, e, after);
        // Keeps the padlock hidden after the pop even if anticipation never reached the point
        // where it hides it.
        if (m.padlock != null) pose.show(m.padlock, false);

        // Saut du coffre pendant le pop ; les styles toon rebondissent plus fort et s'écrasent après.
        float pitch = rise < 1f ? sin(3.1415927f * rise) : 0f;
        // Example: level 0 gives 0.6, or 1.02 on toon styles.
        float ksq = (0.6f + 0.15f * m.st.level()) * (m.st.isToon() ? 1.7f : 1f);
        if (m.st.isToon() && after > 0f && after < 0.5f) {
            float q = after / 0.5f;
            float os = (float) Math.exp(-5f * q) * (float) Math.sin(q * 14f);
            pose.scale(m.crate, 1f + 0.12f * os, 1f - 0.18f * os, 1f + 0.12f * os);
        }
        pose.scale(m.crate, 1f - 0.07f * pitch * ksq, 1f + 0.16f * pitch * ksq, 1f - 0.07f * pitch * ksq);
        // lift(m, 1f) holds the prestige chest at the full 1.6 reached when anticipation ends, so
        // it does not drop.
        pose.move(m.crate, 0f, 2.2f * pitch * ksq + lift(m, 1f), 0f);
        // Léger gonflement amorti après le pop.
        float bounce = after > 0f
                ? sin(3.1415927f * Math.min(1f, after / 0.6f)) * (float) Math.exp(-2f * after)
                : 0f;
        pose.scale(m.crate, 1f + 0.06f * bounce);
        // Ailes écartées à l'ouverture.
        if (m.wingL != null) {
            float wing = (m.st.prestige() ? 14f : 8f) * DEG * e;
            if (m.lidKind == GrandModel.Lid.DOORS) wing *= 0.6f;
            pose.rotY(m.wingL, -wing);
            pose.rotY(m.wingR, wing);
        }
        lockSpin(m, pose, t, after);

        // Beams : suivent l'ouverture, s'apaisent après le reveal et s'estompent en fin de timeline.
        float fade = s > tl.end - 0.40f ? Math.max(0f, (tl.end - s) / 0.40f) : 1f;
        float beamAt = rise;
        float hold = s > tl.reveal ? Math.max(0.30f, 1f - (s - tl.reveal) / 0.60f) : 1f;
        o.beams = beamAt * (0.75f + 0.25f * fade) * hold;
        o.glow = 1f;
        o.leak = 0f;
        o.open = e;
        // At exactly s == antic, rise is 0 and the beams stay hidden.
        if (o.beams > 0f) {
            pose.show(m.beams, true);
            float flick = 1f + 0.04f * sin(t * 11f);
            pose.scale(m.beams, (0.80f + 0.2f * beamAt) * flick, (0.25f + 0.85f * beamAt) * flick,
                    (0.80f + 0.2f * beamAt) * flick);
            pose.rotY(m.beams, t * 0.6f);
        }
    }

    // -------- anticipation : le coffre vit avant de s'ouvrir --------

    private static void anticipation(GrandModel m, Pose pose, float t, float k, Out o) {
        // Power 1.5 keeps the start calm: k 0.25 gives about 0.125.
        float e = (float) Math.pow(k, 1.5);
        float sv = m.st.shape == GrandStyle.Shape.ARCANE ? 0.35f
                : m.st.shape == GrandStyle.Shape.CELESTE ? 0.5f : 0.7f + 0.1f * m.st.level();
        if (m.st.prestige()) sv *= 0.8f;    // prestige : tension retenue
        pose.rotZ(m.crate, e * 0.10f * sv * sin(t * 47f));
        pose.rotY(m.crate, e * 0.06f * sv * sin(t * 31f + 1f));
        // lift(m, k) reaches 1.6 at k = 1, the same value opening uses, so the handoff at antic is
        // seamless.
        pose.move(m.crate, 0f, e * 0.5f * sv * Math.abs(sin(t * 23f)) + lift(m, k), 0f);
        pose.scale(m.crate, 1f + 0.04f * e, 1f - 0.06f * e, 1f + 0.04f * e);  // pré-écrasement
        if (m.st.isToon()) toonAnticipation(m, pose, t, k, e);
        // Tremblement du couvercle.
        switch (m.lidKind) {
            case FLAT, RIDGE, DOME -> pose.rotX(m.lid, -e * (2f + 5f * (0.5f + 0.5f * sin(t * 37f))) * DEG);
            case STEPS -> {
                // Non-hinged steps rise instead of tilting, matching their path in lid().
                if (m.stepsHinged) pose.rotX(m.lid, -e * (2f + 4f * (0.5f + 0.5f * sin(t * 37f))) * DEG);
                else pose.move(m.lid, 0f, 1.6f * e + 0.3f * e * sin(t * 9f), 0f);
            }
            case DOORS -> {
                float sw = e * (2f + 3f * (0.5f + 0.5f * sin(t * 29f))) * DEG;
                pose.rotZ(m.lid, -sw);
                // lidB is only touched for DOORS lids.
                pose.rotZ(m.lidB, sw);
            }
        }
        lockTurn(m, pose, t, k);
        // Ailes qui frémissent.
        if (m.wingL != null) {
            // Only wingL is null-checked; wingR is driven alongside it.
            float wq = e * 6f * DEG * sin(t * 18f);
            pose.rotZ(m.wingL, wq);
            pose.rotZ(m.wingR, -wq);
        }
        // 0.80 + 0.25 exceeds 1 near the end, so clamp caps glow at 1.
        o.glow = clamp(0.80f + 0.25f * e);
        o.leak = e;
        o.beams = 0f;
        o.open = 0f;
    }

    /** Anticipation des styles toon : vibration, gonflement et petits sauts avant le pop. */
    private static void toonAnticipation(GrandModel m, Pose pose, float t, float k, float e) {
        // Vibration rapide.
        float jig = 0.5f + 0.5f * sin(t * 15f);
        // Petits sauts à des instants fixes de la progression, avec étirement vertical.
        float hop = bump(k, 0.30f) + bump(k, 0.62f) + (k > 0.85f ? bump(k, 0.86f) : 0f);
        pose.scale(m.crate, 1f + 0.10f * e * jig - 0.06f * hop, 1f - 0.13f * e * jig + 0.16f * hop,
                1f + 0.10f * e * jig - 0.06f * hop);
        pose.move(m.crate, 0f, 2.6f * hop, 0f);
        // Le couvercle tape en rythme.
        pose.rotX(m.lid, -e * 6f * Math.abs(sin(t * 21f)) * DEG);
    }

    /** Cloche lisse sur la progression à partir de {@code at} (largeur fixe 0.14). */
    private static float bump(float k, float at) {
        // Zero outside (at, at + 0.14), peaking at 1 at at + 0.07.
        float r = (k - at) / 0.14f;
        return (r <= 0f || r >= 1f) ? 0f : sin(3.1415927f * r);
    }

    /** Soulèvement prestige : le coffre monte au-dessus du socle. */
    private static float lift(GrandModel m, float k) {
        if (!m.st.prestige()) return 0f;
        // Smoothstep: k 0.5 gives 0.5, so lift is 0.8.
        float q = k * k * (3f - 2f * k);
        return 1.6f * q;
    }

    // -------- la serrure au fil du temps --------

    /** Pendant l'anticipation : la serrure tourne selon la shape ; le cadenas tremble puis
     *  se décroche et tombe. */
    private static void lockTurn(GrandModel m, Pose pose, float t, float k) {
        if (m.lock == null) return;
        float q = k * k * (3f - 2f * k);
        switch (m.st.shape) {
            // Two full turns for ARCANE and one for CELESTE. Both end at a whole turn, so lockSpin
            // can restart from 0.
            case ARCANE -> pose.rotZ(m.lock, q * 4f * (float) Math.PI);          // rotation soutenue
            case CELESTE -> pose.rotZ(m.lock, q * 2f * (float) Math.PI);
            // A single sine swing that returns to 0 at k = 1, matching the untouched lock in
            // lockSpin.
            case SAFE, PLANKS, BARREL -> pose.rotZ(m.lock, 2.6f * sin(k * 2f * (float) Math.PI)); // va-et-vient
            // Two 45° clicks at k 0.30 and 0.62 add up to -90°, the angle lockSpin holds after the
            // pop.
            default -> pose.rotZ(m.lock, -(click(k, 0.30f) + click(k, 0.62f)) * 45f * DEG);       // 2 cliquets nets
        }
        if (m.padlock != null) {
            // Tremble grows with k until 0.7, then the padlock falls over the remaining 30%.
            if (k < 0.7f) {
                pose.rotZ(m.padlock, k * 0.25f * sin(t * 40f));               // cadenas qui tremble
            } else {
                float pop = (k - 0.7f) / 0.3f;                                // décroché qui plonge
                pose.move(m.padlock, 0.8f * pop, -6f * pop * pop, 1.5f * pop);
                pose.rotZ(m.padlock, -1.4f * pop);
                // Hidden once k passes about 0.976.
                if (pop > 0.92f) pose.show(m.padlock, false);
            }
        }
    }

    /** Après le pop : position finale de la serrure selon la shape. */
    private static void lockSpin(GrandModel m, Pose pose, float t, float after) {
        if (m.lock == null) return;
        switch (m.st.shape) {
            // ARCANE starts at 0 after the pop and keeps spinning at 1.5 rad/s.
            case ARCANE -> pose.rotZ(m.lock, after * 1.5f);
            case CELESTE, SAFE, PLANKS, BARREL -> {}
            default -> pose.rotZ(m.lock, -(float) Math.PI / 2f);
        }
    }

    // -------- le couvercle --------

    private static void lid(GrandModel m, Pose pose, float t, float e, float after) {
        // Rebond amorti du couvercle après le pop.
        float bob = after > 0f ? (float) Math.exp(-4.5f * after) * (float) Math.cos(10f * after) : 0f;
        switch (m.lidKind) {
            // The damped bounce adds up to 14° past the 115° open angle, then settles.
            case FLAT, RIDGE -> pose.rotX(m.lid, (-115f * e - 14f * bob) * DEG);
            case DOME -> {
                // Toon : le couvercle va plus loin et rebondit plus fort.
                if (m.st.isToon()) {
                    // Slower decay and larger amplitude (34°) than bob give toon domes a stronger
                    // bounce.
                    float nb = after > 0f ? (float) Math.exp(-3f * after) * (float) Math.cos(9f * after) : 0f;
                    pose.rotX(m.lid, (-128f * e - 34f * nb) * DEG);
                } else pose.rotX(m.lid, (-138f * e - 10f * bob) * DEG);
            }
            case STEPS -> {
                if (m.stepsHinged) pose.rotX(m.lid, (-112f * e - 12f * bob) * DEG); // charnière
                else {                          // sans charnière : le couvercle s'élève et tourne
                    pose.move(m.lid, 0f, 10f * e + 0.6f * sin(t * 2.2f) * e + 1.5f * bob, 0f);
                    pose.rotY(m.lid, after * 0.9f + e * 0.6f);
                    pose.rotX(m.lid, 0.08f * e * sin(t * 1.7f));
                }
            }
            case DOORS -> {
                float sw = (105f * e + 12f * bob) * DEG;
                pose.rotZ(m.lid, -sw);
                pose.rotZ(m.lidB, sw);
            }
        }
    }

    // -------- respiration ambiante --------

    private static void wingsBreath(GrandModel m, Pose pose, float t, float k) {
        if (m.wingL == null) return;
        // All callers pass k = 1, so the sway is always ±2.5°.
        float w = k * 2.5f * DEG * sin(t * 1.4f);
        pose.rotZ(m.wingL, w);
        pose.rotZ(m.wingR, -w);
    }

    // ================= utilitaires =================

    /** Montée lisse de 0 à 1 sur une courte fenêtre à partir de {@code at}. */
    private static float click(float k, float at) {
        // 0.08-wide smoothstep window: 0 before at, 1 from at + 0.08 onwards.
        float r = (k - at) / 0.08f;
        if (r <= 0f) return 0f;
        if (r >= 1f) return 1f;
        return r * r * (3f - 2f * r);
    }

    /** Reflet qui balaie pendant 0.6s à chaque cycle : renvoie la frame 1-6, ou 0 le reste du temps. */
    static int shimmer(float t, float cycle) {
        float dur = 0.6f;
        float ph = t % cycle;
        // Java's % keeps the sign of t, so negative times are wrapped back into [0, cycle).
        if (ph < 0f) ph += cycle;
        if (ph >= dur) return 0;
        // ph / dur × 6 lies in [0, 6), so frames are 1 to 6. The min guards float rounding.
        return 1 + Math.min(5, (int) (ph / dur * 6f));
    }

    static float sin(float r) { return (float) Math.sin(r); }

    static float clamp(float v) { return v < 0f ? 0f : Math.min(v, 1f); }
}
