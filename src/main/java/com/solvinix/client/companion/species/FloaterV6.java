package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;

/**
 * Base des espèces qui flottent sans jambe. Le corps ondule lentement et chaque maillon d'un pan en chaîne suit
 * avec un retard de phase sur le précédent ; les descendants règlent l'anatomie par les champs protégés et
 * ajoutent leurs poses dans {@link #extras}.
 */
public abstract class FloaterV6 extends VanillaSpecies {

    protected Part body;
    protected Part head;
    protected Part armR, armL;

    /** Pans en chaîne et leur traîne au déplacement (1 par défaut). */
    protected Part[][] chains = {};
    /**
     * Chains beyond the end of chainTrail use a trail of 1.
     */
    protected float[] chainTrail = {};
    protected Eye eyeR, eyeL;
    /** Amplitude du rebond de base. */
    protected float bobAmt = 1.1F;
    protected float lean = 0.28F;
    protected float chainCalm = 0.10F, chainJoy = 0.20F;
    protected float sinkSleep = 2.5F, joyLift = 1.5F;

    /**
     * This rest angle is for the right arm. The left arm uses its negation.
     */
    protected float armRest = rad(-20), armJoy = 1.6F;

    protected FloaterV6(String id) {
        super(id);
    }

    private final float[] lids = new float[2];

    /** Poids de ce frame transmis à {@link #extras} : éveil, sommeil, dérive, joie et fête. */
    protected static final class Mix {
        public float awake, sleep, drift, happy, cheer;
    }

    /** Scratch, le même objet à chaque frame ; ne pas le stocker. */
    private final Mix mix = new Mix();

    @Override
    public void animate(Pose p, AnimState s) {
        float t = s.time;
        boolean d = s.detail;
        int cur = d ? s.current() : 0;
        // Action 27 also puts the creature to sleep, reaching full weight once play(27) ≥ 1/3. For
        // example, 0.2 gives 0.6.
        float sleep = Math.max(Rigs.ease(s.sleep), d ? Math.min(1, s.play(27) * 3) : 0);
        float awake = 1 - sleep;
        float drift = Rigs.clamp(s.walkSpeed, 0, 1.6F) * awake;
        float happy = s.happy * awake, cheer = d ? s.play(21) : 0;

        // Rebond suspendu — s'enfonce en dormant, s'élève avec la joie, bondit à la fête.
        float bob = Rigs.sin(t * 0.08F + s.seed) * bobAmt * awake + Rigs.sin(t * 0.05F) * 0.4F * sleep
                - sinkSleep * sleep;
        p.move(body, 0, bob + joyLift * happy + Math.abs(Rigs.sin(t * 0.5F)) * 4 * cheer, 0);
        p.rotX(body, lean * drift + 0.12F * sleep + s.spring[3] * 0.2F);
        p.rotZ(body, Rigs.sin(t * 0.06F) * 0.05F * awake - Rigs.clamp(s.turn * 2, -0.2F, 0.2F)
                + s.spring[0] * 0.1F);
        // During cheer, the full turn completes once actionT reaches 1/1.3 ≈ 0.77, scaled by
        // cheer.
        if (cheer > 0) p.rotY(body, Rigs.ease(Math.min(1, s.actionT * 1.3F)) * (float) Math.PI * 2 * cheer);

        // head may be null. The body still moves, but no head look or tilt is applied.
        if (head != null) {
            p.rotY(head, Rigs.clamp(s.headYaw, -1, 1) * 0.6F * awake)
                    .rotX(head, Rigs.clamp(s.headPitch, -0.5F, 0.5F) * 0.4F * awake);
            p.rotZ(head, (d ? Rigs.curiousTilt(t, s.seed) : 0) * awake + rad(-14) * sleep);
        }

        // Les chaînes. Chaque maillon est déphasé du précédent ; la joie ajoute une houle rapide.
        float calm = chainCalm * awake + 0.04F * sleep;
        float brisk = chainJoy * Rigs.clamp(happy + cheer, 0, 1);
        for (int c = 0; c < chains.length; c++) {
            Part[] ch = chains[c];
            float trail = c < chainTrail.length ? chainTrail[c] : 1;
            for (int i = 0; i < ch.length; i++) {
                // For example, link 2 gets k = 1.7, so swing and trail grow towards the bottom.
                float k = 1 + i * 0.35F;            // le bas du pan oscille plus loin que son haut
                // Each link lags the one above it by 0.7 rad, and each chain is shifted 1.3 rad
                // from the previous one.
                float w = Rigs.sin(t * 0.12F + c * 1.3F - i * 0.7F) * calm
                        + Rigs.sin(t * 0.42F + c * 1.3F - i * 0.7F) * brisk;
                p.rotX(ch[i], (w + 0.22F * drift * trail) * k + s.spring[2] * 0.2F);
                p.rotZ(ch[i], Rigs.sin(t * 0.1F + c * 2.1F - i * 0.7F) * calm * 0.6F * k + s.spring[0] * 0.2F);
            }
        }

        float up = Rigs.clamp(happy + cheer, 0, 1), wave = Rigs.sin(t * 0.5F) * 0.35F * up;
        p.rotZ(armR, armRest - Rigs.sin(t * 0.1F) * 0.15F * awake - armJoy * up - wave + 0.6F * sleep);
        p.rotZ(armL, -armRest + Rigs.sin(t * 0.1F + 1) * 0.15F * awake + armJoy * up + wave - 0.6F * sleep);
        p.rotX(armR, -0.4F * drift).rotX(armL, -0.4F * drift);

        float hide = d ? s.play(20) : 0;
        if (hide > 0) {
            p.rotX(armR, -1.4F * hide).rotZ(armR, 0.5F * hide).rotX(armL, -1.4F * hide).rotZ(armL, -0.5F * hide);
            p.move(body, 0, -1.5F * hide, 0);
        }
        // States 4, 26 and 23 make one full turn as actionT eases from 0 to 1.
        if (cur == 4 || cur == 26 || cur == 23)
            p.rotY(body, Rigs.ease(s.actionT) * (float) Math.PI * 2);
        float j = cur == 5 ? Rigs.jump(s, 5) : 0;
        if (j > 0) p.move(body, 0, j, 0);

        mix.awake = awake;
        mix.sleep = sleep;
        mix.drift = drift;
        mix.happy = happy;
        mix.cheer = cheer;
        // extras runs after the body, chains, arms, spin and jump, but before the eyes and gear,
        // so it can override the first group but not the second.
        extras(p, s, mix);

        expression(s, lids);
        float blink = lids[0], squint = lids[1];
        // Only states 12 and 25 force a blink here.
        if (cur == 12 || cur == 25) blink = 1;

        int g = gaze(s);
        poseEye(p, eyeR, blink, squint, g);
        poseEye(p, eyeL, blink, squint, g);
        poseGear(p, s, 0);
    }

    /** Poses propres à l'espèce, appliquées après le corps, les chaînes et les bras. */
    protected void extras(Pose p, AnimState s, Mix m) {
    }

    @Override
    public float hover() {
        return 0.35F;
    }
}
