package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.Cube;
import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;

/**
 * Contributions BIBLIOTHÈQUE pour les créatures « hors-norme » de la
 * fantastique : envol par battements, chaînes qui ondulent, événements
 * périodiques, particules.
 *
 * <p>Même contrat que {@link Rigs} : méthodes {@code static} sans état, qui
 * posent des rotations / translations / échelles sur une {@link Pose} depuis
 * la méthode {@code animate()} d'une espèce.
 */
public final class RigsFantastique {

    private RigsFantastique() {}

    // ═════════════════════════════════════════════════════════════════
    //  ÉVÉNEMENTS PÉRIODIQUES
    // ═════════════════════════════════════════════════════════════════

    /**
     * Générateur périodique sans état mutable (les modèles sont partagés) :
     * période (±20 %) et phase sont tirées de façon déterministe du seed.
     *
     * @return progression 0..1 pendant l'événement, {@code -1} sinon — à passer
     *         à {@link #envelope} pour le profil d'impulsion.
     */
    public static float event(float time, int seed, int salt, float period, float len) {
        // With a `Rigs.rand` value in 0..1, the period spans 0.8 to 1.2 times `period`; for
        // example, 100 gives 80..120.
        float p = period * (0.8f + Rigs.rand(seed, salt) * 0.4f);
        // The seed-derived phase offset is up to one full period. Java `%` keeps the sign of the
        // dividend, so a negative time gives a negative `t`.
        float t = (time + Rigs.rand(seed, salt + 7) * p) % p;
        // This folds a negative remainder back into 0..p, so negative clocks still land inside the
        // cycle.
        if (t < 0) t += p;
        // The event is active for the first `len` units of each cycle. A `len` of 0 is never
        // active, and `len >= p` is always active.
        return t < len ? t / len : -1f;
    }

    /**
     * Enveloppe d'impulsion : 0 hors de 0..1, montée ease jusqu'à
     * {@code attack}, plateau plein jusqu'à 1−{@code release}, puis descente
     * à 0.
     */
    public static float envelope(float u, float attack, float release) {
        // The `-1` returned by `event` falls here, so it gives 0 with no extra check.
        if (u < 0 || u > 1) return 0;
        // A zero `attack` or `release` never reaches its division, so the ramp is skipped. If
        // `attack + release > 1`, the attack branch wins where they overlap.
        if (u < attack) return Rigs.ease(u / attack);
        if (u > 1 - release) return Rigs.ease((1 - u) / release);
        return 1;
    }

    // ═════════════════════════════════════════════════════════════════
    //  OSCILLATEURS DE MOBILITÉ
    // ═════════════════════════════════════════════════════════════════

    /**
     * Poids de battement : alterne phases de battement et de plané sur un
     * cycle de 150 unités de temps, déphasé par le seed. Filet planeur à haute
     * vitesse ({@code walkSpeed}).
     *
     * @param time      horloge globale (modèle)
     * @param seed      seed de la créature (déphase)
     * @param walkSpeed vitesse de déplacement
     */
    public static float flapWeight(float time, int seed, float walkSpeed) {
        // Cycle position is in 0..1. The seed shifts it by up to 400 time units. A negative
        // remainder only flips the sign, which the even cosine ignores.
        float c = ((time + Rigs.rand(seed, 91) * 400f) % 150f) / 150f;
        // Before clamping, the value runs from -1.05 to 1.75. About 35 % of the cycle is full
        // flapping (cos ≥ 0.464) and about 42 % is pure gliding (cos ≤ -0.25).
        float w = Rigs.clamp(0.35f + 1.4f * Rigs.cos(6.2831855f * c), 0f, 1f);
        // filet planeur : à grande vitesse, le poids de battement ne retombe plus à 0
        return Math.max(w, Rigs.clamp((walkSpeed - 0.7f) * 1.5f, 0f, 1f));
    }

    /**
     * Onde par articulation le long d'une chaîne debout : chaque segment i
     * reçoit une rotation Y + X déphasée le long de la chaîne et croissante
     * vers la pointe.
     *
     * @param grow facteur de croissance d'amplitude par segment (0 = uniforme)
     * @param ph0  déphasage global
     */
    public static void wave(Pose p, Part[] s, float t, float speed, float yAmp, float xAmp,
                             float lag, float grow, float ph0) {
        if (s == null) return;
        for (int i = 0; i < s.length; i++) {
            // Amplitude grows linearly toward the tip; with `grow` 0.3, segment 4 swings 2.2×.
            float k = 1f + i * grow;
            p.rotY(s[i], Rigs.sin(t * speed - i * lag + ph0) * yAmp * k);
            // The 0.83 frequency ratio and the +1.3 phase keep the X sway out of step with Y, so
            // the tip traces a loop instead of a line.
            p.rotX(s[i], Rigs.sin(t * speed * 0.83f - i * lag + ph0 + 1.3f) * xAmp * k);
        }
    }

    /**
     * Onde pour chaîne PENDUE (tentacules, trompe) : rotZ (balancement
     * latéral) + rotX au lieu du rotY + rotX debout de {@link #wave}.
     *
     * @param zAmp amplitude de balancement latéral (rotZ)
     * @param xAmp amplitude avant/arrière (rotX)
     */
    public static void waveHanging(Pose p, Part[] s, float t, float speed, float zAmp, float xAmp,
                                    float lag, float grow, float ph0) {
        if (s == null) return;
        for (int i = 0; i < s.length; i++) {
            float k = 1f + i * grow;
            p.rotZ(s[i], Rigs.sin(t * speed - i * lag + ph0) * zAmp * k);
            // Same scheme as `wave`, with a 0.9 ratio and +1.7 phase for the hanging axes.
            p.rotX(s[i], Rigs.sin(t * speed * 0.9f - i * lag + ph0 + 1.7f) * xAmp * k);
        }
    }

    /**
     * La chaîne arrière traîne derrière le mouvement : virage → rotY, vitesse
     * verticale → rotX, en gradient croissant vers la pointe, plus une
     * inclinaison répartie selon l'allure.
     */
    public static void trail(Pose p, Part[] chain, AnimState s,
                              float rollGain, float tiltGain, float moveGain) {
        if (chain == null) return;
        // `n` is a float so that `(i+1)/n` is not integer division. An empty chain skips the loop,
        // so nothing is divided.
        float n = chain.length;
        float spd = Rigs.clamp(s.walkSpeed, 0f, 2f);
        for (int i = 0; i < chain.length; i++) {
            // The weight goes from 1/n at the base to 1 at the tip.
            float w = (i + 1f) / n;
            p.rotY(chain[i], Rigs.clamp(-s.turn * rollGain, -0.45f, 0.45f) * w);
            // The pace term is the same for every segment; summed along the chain it gives
            // `moveGain * spd * 0.5`.
            p.rotX(chain[i], Rigs.clamp(-s.vy * tiltGain, -0.4f, 0.4f) * w + moveGain * spd * 0.5f / n);
        }
    }

    /**
     * Variante PENDUE de {@link #trail} : l'allure incline la chaîne en X
     * (gain ÷n par segment), le virage la fait rouler en Z en gradient
     * croissant vers la pointe, la base restant presque fixe.
     */
    public static void trailHanging(Pose p, Part[] chain, AnimState s,
                                     float pitchGain, float rollGain) {
        if (chain == null) return;
        float n = chain.length;
        float spd = Rigs.clamp(s.walkSpeed, 0f, 2f);
        for (int i = 0; i < chain.length; i++) {
            float w = (i + 1f) / n;
            // Each segment gets `(0.6 + w)/n` of the pitch. For n = 4 the shares run from 0.85/4
            // to 1.6/4.
            p.rotX(chain[i], spd * pitchGain / n * (0.6f + w));
            p.rotZ(chain[i], -Rigs.clamp(s.turn * rollGain, -0.4f, 0.4f) * w); // pointe lourde
        }
    }

    /**
     * Panache à bouffées étagées : {@code puffs.length} nuages partent décalés
     * le long d'un cycle, montent en {@code (dx,dy,dz)} et s'évaporent, chacun
     * avec sa dérive latérale et sa rotation propres. {@code u} = progression
     * globale du cycle (négatif = tout caché), {@code stagger} = décalage entre
     * bouffées, {@code life} = durée de vie d'une bouffée, {@code size} = taille.
     */
    public static void puffs(Pose p, Part[] puffs, float u, float stagger, float life,
                              float dx, float dy, float dz, float size) {
        if (puffs == null) return;
        for (int j = 0; j < puffs.length; j++) {
            // This is the local life of puff j, which starts at `u = j*stagger`. With stagger 0.2
            // and life 0.5, puff 2 is visible for u in 0.4..0.9.
            float k = (u - j * stagger) / life;
            if (u < 0 || k <= 0 || k >= 1) { p.show(puffs[j], false); continue; }
            float wob = Rigs.sin(k * 9f + j * 2.1f) * 0.35f;
            p.show(puffs[j], true);
            // Even and odd puffs drift to opposite sides.
            p.move(puffs[j], dx * k + wob * (j % 2 == 0 ? 1f : -1f),
                   dy * k + wob * 0.5f, dz * k);
            // Size peaks at k = 0.4 and reaches sin(π) at k ≥ 0.8. It then holds at the 0.08 floor
            // for the last fifth of its life, never at zero.
            float s = Math.max(0.08f, Rigs.sin(3.1415927f * Math.min(1f, k * 1.25f)) * size * (1f + k * 0.4f));
            p.scale(puffs[j], s);
            p.rotY(puffs[j], k * 2.4f + j);
            p.rotX(puffs[j], k * 1.7f);
        }
    }

    /**
     * Particules qui montent en spirale et s'évanouissent : chacune suit son
     * propre cycle 0..1, à une cadence légèrement variée par le seed.
     */
    public static void motes(Pose p, Part[] motes, float time, float rate, float height, float radius,
                              float size, int seed) {
        if (motes == null) return;
        for (int i = 0; i < motes.length; i++) {
            // Cadence varies by ±20 % per mote. The `i/n` term spreads the motes evenly around the
            // cycle.
            float u = time * rate * (0.8f + Rigs.rand(seed, 300 + i) * 0.4f) + (float) i / motes.length;
            // `floor` keeps `u` in 0..1 even for negative values, unlike `%`.
            u -= (float) Math.floor(u);
            float a = u * 5f + i * 2.4f;
            // Spiral radius widens from 0.4× to 1.4× as the mote rises.
            p.move(motes[i], Rigs.sin(a) * radius * (0.4f + u), u * height, Rigs.cos(a) * radius * (0.4f + u));
            // Size follows a sine that is zero at both cycle ends, clamped to a 0.05 floor.
            p.scale(motes[i], Math.max(0.05f, Rigs.sin(3.1415927f * u) * size));
            p.rotY(motes[i], u * 6f);
        }
    }

    /**
     * Orbite de particules : les parts tournent, réparties à intervalles
     * égaux, autour de leur centre, avec flottement vertical ({@code bob}) et
     * respiration de taille indépendante.
     */
    public static void orbit(Pose p, Part[] motes, float t, float speed, float r, float bob) {
        if (motes == null) return;
        for (int i = 0; i < motes.length; i++) {
            // Motes sit 2π/n apart. An empty array never enters the loop, so the division never
            // runs.
            float a = t * speed + i * 6.2831855f / motes.length;
            p.move(motes[i], Rigs.sin(a) * r,
                   Rigs.sin(t * speed * 2.3f + i * 1.7f) * bob, Rigs.cos(a) * r);
            p.scale(motes[i], 0.85f + 0.2f * Rigs.sin(t * 0.31f + i * 2f));
            p.rotY(motes[i], a);
        }
    }

    // ═════════════════════════════════════════════════════════════════
    //  GÉOMÉTRIE
    // ═════════════════════════════════════════════════════════════════

    /**
     * Pointe en losange : cube carré centré sur un pivot tourné de 45° en X.
     * {@code share} non null = réutilise ce cube au lieu d'en créer un.
     */
    public static Cube spike(Part parent, String name, float x, float y, float z, float size, float thick,
                              Cube share) {
        // Rotating the pivot 45° in X turns the square YZ face into a diamond.
        Part sp = parent.child(name, x, y, z).rot(45f, 0f, 0f);
        float h = size / 2f;
        // Both branches use the same offsets, centring the block on the pivot.
        return share == null ? sp.cube(name, -thick / 2f, -h, -h, thick, size, size)
                : sp.share(share, -thick / 2f, -h, -h);
    }

    /** Montée verticale du pivot de la patte arrière quand le corps bascule de {@code theta} en X. */
    public static float rearLift(Part hindLeg, float theta) {
        float hy = hindLeg.pivotY();
        float hz = hindLeg.pivotZ();
        // This is the pivot's Y after rotating (y, z) by `theta` about X. `theta` 0 gives no lift.
        float y2 = hy * Rigs.cos(theta) + hz * Rigs.sin(theta);
        return hy - y2;
    }

    /** Rig commun des créatures ailées : ailes repliées au sol, battement / plané en vol. */
    public static final class Winged {
        public Part root;
        public Part body;
        public Part neck;
        public Part head;
        public Part wingL;
        public Part wingR;
        public Part handL;
        public Part handR;
        public Part legFL;
        public Part legFR;
        public Part legBL;
        public Part legBR;
        public Part lidsClosed;
        public Part lidsHappy;
        public Part[] tail;
        public float flapAmp = 0.85f;
        public float flapSpeed = 0.55f;
        public float glideLift = 0.7f;
        public float flapBias = 0.4f;
        public float glideDroop = 0.2f;
        public float foldZ = 1.25f;
        public float foldY = 1.1f;
        public float handFoldZ = -0.2f;
        public float handFoldY = 2.5f;
        public float tuckFront = 0.9f;
        public float tuckBack = 1.1f;
        public float tailFly = -0.15f;
        public float sitDrop = 2f;
        public boolean reachFront = false;

        public void animate(Pose p, AnimState s) {
            // `rest` is the complement of `fly`, so ground and air poses cross-fade and sum to a
            // full weight.
            float fly = Rigs.clamp(s.fly, 0f, 1f);
            float rest = 1f - fly;
            // Sleep counts only on the ground. Sitting is at least as strong as sleep, so a
            // sleeper is always seated.
            float sleepW = Rigs.ease(s.sleep) * rest;
            float sitW = Math.max(Rigs.ease(s.sit), sleepW) * rest;
            float t = s.time;
            float speed = Rigs.clamp(s.walkSpeed, 0f, 2f);
            float flapW = RigsFantastique.flapWeight(t, s.seed, speed);
            float awake = 1f - sleepW;
            float ph = t * flapSpeed;
            float beat = Rigs.sin(ph);
            // The hand lags the arm by 0.9 rad, so the wingtips follow the stroke.
            float beatHand = Rigs.sin(ph - 0.9f);
            float glide = 1f - flapW;
            float glideSway = Rigs.sin(t * 0.07f + s.seed) * 0.06f * glide;

            // vol : battement + plané
            float arm = (beat * flapAmp * flapW + glideLift * glide + flapBias * flapW) * fly;
            float hand = (beatHand * flapAmp * 0.7f * flapW - glideDroop * glide) * fly;
            p.rotZ(wingL, arm + glideSway).rotZ(wingR, -arm + glideSway);
            p.rotZ(handL, hand).rotZ(handR, -hand);
            p.rotY(wingL, -beat * 0.12f * flapW * fly).rotY(wingR, beat * 0.12f * flapW * fly);
            p.rotX(wingL, -0.06f * fly).rotX(wingR, -0.06f * fly);

            // au repos : ailes repliées
            p.rotZ(wingL, foldZ * rest).rotZ(wingR, -foldZ * rest);
            p.rotY(wingL, foldY * rest).rotY(wingR, -foldY * rest);
            p.rotZ(handL, handFoldZ * rest).rotZ(handR, -handFoldZ * rest);
            p.rotY(handL, handFoldY * rest).rotY(handR, -handFoldY * rest);

            p.move(body, 0f, -beat * 0.7f * flapW * fly + Rigs.sin(t * 0.09f) * 0.5f * glide * fly, 0f);
            p.rotX(body, (speed * 0.2f + glide * 0.05f) * fly);
            // Without a neck, the head takes the counter-pitch.
            p.rotX(neck != null ? neck : head, -(speed * 0.14f) * fly);
            p.rotZ(body, -Rigs.clamp(s.turn * 3f, -0.4f, 0.4f) * fly + glideSway * 0.8f);

            // pattes rentrées en vol
            float tf = tuckFront * fly;
            float tb = tuckBack * fly;
            if (reachFront) {
                // `reachFront` replaces the tuck: front legs reach forward and bob with the beat.
                tf = -0.5f * fly - beat * 0.1f * flapW * fly;
            }
            p.rotX(legFL, tf).rotX(legFR, tf).rotX(legBL, tb).rotX(legBR, tb);

            if (tail != null && tail.length > 0) {
                p.rotX(tail[0], tailFly * fly);
                // The wag grows with `happy` (up to 1.8× at happy 1) and shrinks while asleep.
                float wagA = Rigs.lerp(0.12f, 0.04f, sleepW) * (1f + s.happy * 0.8f);
                float hw = Rigs.clamp(s.happy, 0f, 1f);
                // The slow (0.08) and fast (0.2) waves are weighted by `1-hw` and `hw`, so they
                // hand over as `happy` rises.
                RigsFantastique.wave(p, tail, t, 0.08f, wagA * (1f - hw), (0.04f * fly + 0.02f) * (1f - hw), 0.75f,
                        0.3f, 0f);
                RigsFantastique.wave(p, tail, t, 0.2f, wagA * hw, (0.04f * fly + 0.02f) * hw, 0.75f, 0.3f, 0f);
                RigsFantastique.trail(p, tail, s, 2.5f, 1.4f, 0.25f * fly);
                // The tail echoes the wingbeat only while flapping in flight.
                RigsFantastique.wave(p, tail, t, flapSpeed, 0f, 0.05f * flapW * fly, 0.6f, 0.4f, 0f);
            }

            Rigs.breatheBlend(p, body, t, 0.1f, 0.018f, 0.055f, 0.035f, sleepW);
            Part look = head;
            // Head tilt is computed only when `s.detail` is set, and it is stronger at rest.
            float tilt = s.detail ? Rigs.curiousTilt(t, s.seed) * (0.6f + rest) : 0f;
            Rigs.headLook(p, look, s, 0.75f * awake, 0.55f * awake, tilt * awake);
            if (neck != null) {
                p.rotY(neck, Rigs.clamp(s.headYaw, -1.2f, 1.2f) * 0.25f * awake);
                p.rotX(neck, Rigs.sin(t * 0.1f) * 0.03f);
            }

            // frisson d'ailes occasionnel au repos
            if (s.detail && rest > 0.01f) {
                // The wing shiver is scaled by both rest and awake, so it never plays in flight or
                // in sleep.
                float sh = Rigs.pulse(t, s.seed, 83, 220f, 10f) * rest * awake;
                p.rotZ(wingL, sh * 0.3f).rotZ(wingR, -sh * 0.3f).rotZ(handL, -sh * 0.2f).rotZ(handR, sh * 0.2f);
            }

            // Near-zero weights skip the block.
            if (sitW > 0.001f) {
                p.move(body, 0f, -sitDrop * sitW, 0f);
                p.rotX(legFL, -1.2f * sitW).rotX(legFR, -1.2f * sitW);
                p.rotX(legBL, -1f * sitW).rotX(legBR, -1f * sitW);
                p.rotX(head, 0.1f * sitW);
                if (tail != null && tail.length > 0) {
                    p.rotX(tail[0], -0.25f * sitW);
                    for (Part seg : tail) {
                        p.rotY(seg, 0.32f * sitW);
                    }
                }
            }

            if (sleepW > 0.001f) {
                p.move(head, 0f, -1.4f * sleepW, 0f).rotX(head, 0.3f * sleepW).rotY(head, 0.5f * sleepW)
                        .rotZ(head, 0.15f * sleepW);
                if (neck != null) {
                    p.rotX(neck, 0.5f * sleepW).rotY(neck, 0.3f * sleepW);
                }
                p.rotZ(wingL, -0.35f * sleepW).rotZ(wingR, 0.35f * sleepW);
                if (tail != null) {
                    for (Part seg : tail) {
                        p.rotY(seg, 0.22f * sleepW);
                    }
                }
            }

            // Gestures run only when detail is enabled.
            if (s.detail) {
                actions(p, s, awake, fly);
            }
            Rigs.eyes(p, lidsClosed, lidsHappy, s);
        }

        /** Gestes ponctuels (regard, toilette, reniflement, étirement, joie, saut). */
        private void actions(Pose p, AnimState s, float w, float fly) {
            float t = s.time;
            float rest = 1f - fly;

            // `w` is the awake weight, so gestures fade out as the creature falls asleep.
            float look = s.act(2) * w;
            if (look > 0f) {
                p.rotY(head, Rigs.sin(6.2831855f * s.actionT) * 1f * look)
                        .rotZ(head, Rigs.sin(6.2831855f * s.actionT * 2f) * 0.2f * look);
            }

            // Grooming takes the stronger of its two actions and is limited to the ground.
            float groom = Math.max(s.act(8), s.act(1)) * w * rest;
            if (groom > 0f) {
                p.rotY(head, 1f * groom).rotX(head, (0.45f + Rigs.sin(t * 1.6f) * 0.12f) * groom)
                        .rotZ(head, 0.25f * groom);
                if (neck != null) {
                    p.rotY(neck, 0.5f * groom);
                }
                p.rotZ(wingL, -0.4f * groom).rotY(wingL, -0.3f * groom);
                p.show(lidsClosed, true);
            }

            float sniff = s.act(3) * w;
            if (sniff > 0f) {
                p.rotX(head, 0.45f * sniff).rotZ(head, Rigs.sin(t * 0.4f) * 0.3f * sniff);
            }

            float stretch = s.act(7) * w * rest;
            if (stretch > 0f) {
                // Stretching undoes 70 % of the fold, then opens the wings by 0.5 more.
                p.rotZ(wingL, -foldZ * 0.7f * stretch + 0.5f * stretch)
                        .rotZ(wingR, foldZ * 0.7f * stretch - 0.5f * stretch);
                p.rotY(wingL, -foldY * stretch).rotY(wingR, foldY * stretch);
                p.rotZ(handL, -handFoldZ * 0.85f * stretch).rotZ(handR, handFoldZ * 0.85f * stretch);
                p.rotY(handL, -handFoldY * 0.85f * stretch).rotY(handR, handFoldY * 0.85f * stretch);
                p.rotX(head, -0.35f * stretch).rotX(body, -0.12f * stretch);
                p.show(lidsClosed, true);
            }

            float wag = s.act(6) * w;
            if (wag > 0f) {
                float b = Rigs.sin(t * 1.3f);
                float k = rest * wag;
                // The right wing gets the same value negated, mirroring the left.
                p.rotZ(wingL, (-foldZ * 0.6f + 0.4f + b * 0.4f) * k).rotZ(wingR, -(-foldZ * 0.6f + 0.4f + b * 0.4f) * k);
                p.rotZ(handL, -handFoldZ * 0.6f * k).rotZ(handR, handFoldZ * 0.6f * k);
                p.rotY(handL, -handFoldY * 0.6f * k).rotY(handR, handFoldY * 0.6f * k);
                // The hop height is |sin|, up to 1.5.
                p.move(root, 0f, Math.abs(b) * 1.5f * wag, 0f);
            }

            Rigs.spin(p, root, s);
            float j = Rigs.jump(s, 5f);
            if (j > 0f) {
                p.move(root, 0f, j, 0f);
                // ailes entrouvertes pendant le saut
                float up = Rigs.clamp(j / 2.5f, 0f, 1f) * rest;
                p.rotZ(wingL, -foldZ * 0.5f * up).rotZ(wingR, foldZ * 0.5f * up);
                p.rotZ(handL, -handFoldZ * 0.5f * up).rotZ(handR, handFoldZ * 0.5f * up);
                p.rotY(handL, -handFoldY * 0.5f * up).rotY(handR, handFoldY * 0.5f * up);
            }
        }
    }
}
