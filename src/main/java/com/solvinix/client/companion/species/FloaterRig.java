package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;

/**
 * Mouvement d'une créature qui flotte. {@link #animate} pose le corps, les bras, la jupe et le regard depuis le
 * temps et l'état ; {@code head} et {@code skirt} peuvent rester nuls.
 */
public final class FloaterRig {

    /**
     * root, body, armL and armR are used without a null check. Only head and skirt may be null.
     */
    public Part root;           // racine du modèle (élève/abaisse l'espèce)
    public Part body;           // torse
    public Part head;           // tête (null si fondue dans le torse)
    public Part armL, armR;
    public Part lidsClosed, lidsHappy;   // paupières fermées / heureuses
    public Part[] skirt;        // panneaux qui ondulent

    /** Amplitude et rythme de flottaison, ondulation de la jupe, propres à l'espèce. */
    public float bobAmp = 1.1F, bobRate = 0.085F, ripple = 0.22F;

    /** Pose complète d'un frame. */
    public void animate(Pose p, AnimState s) {
        float sleepW = Rigs.ease(s.sleep);
        // Sleeping counts as at least as much sitting, so sitW is always ≥ sleepW.
        float sitW = Math.max(Rigs.ease(s.sit), sleepW);    // dormir compte comme être accroupi
        float t = s.time;
        float moving = Rigs.clamp(s.walkSpeed, 0, 2);

        // Corps qui flotte — plus ample quand éveillé, ralenti quand accroupi / endormi.
        float bob = Rigs.sin(t * bobRate) * (1 - sleepW) + Rigs.sin(t * bobRate * 0.6F) * sleepW;
        // Fully sitting cuts the bob to 40%. For example, sitW 0.5 gives 0.7 × bobAmp.
        p.move(root, 0, bob * bobAmp * Rigs.lerp(1, 0.4F, sitW), 0);
        p.rotZ(body, Rigs.sin(t * bobRate * 0.6F + 1) * 0.05F - Rigs.clamp(s.turn * 2.5F, -0.25F, 0.25F));
        p.rotX(body, moving * 0.16F);
        Rigs.breatheBlend(p, body, t, 0.09F, 0.02F, 0.05F, 0.02F, sleepW);

        // Jupe ou bord qui ondule.
        if (skirt != null) for (int i = 0; i < skirt.length; i++) {
            // Fully asleep, the skirt ripple drops to 40%.
            float w = Rigs.sin(t * 0.17F + i * 1.1F) * ripple * Rigs.lerp(1, 0.4F, sleepW);
            p.rotX(skirt[i], w - moving * 0.12F).rotZ(skirt[i], Rigs.sin(t * 0.13F + i * 0.7F) * ripple * 0.5F);
        }

        // Bras — retombent, se balancent au mouvement.
        float wave = Rigs.sin(t * 0.12F) * 0.15F;
        p.rotZ(armL, 0.25F + wave - moving * 0.1F).rotZ(armR, -0.25F - wave + moving * 0.1F);
        p.rotX(armL, moving * 0.5F).rotX(armR, moving * 0.5F);

        // Regard.
        Part look = head != null ? head : body;
        // With no head, the body turns to look with a weaker yaw weight (0.5 instead of 0.9).
        Rigs.headLook(p, look, s, (head != null ? 0.9F : 0.5F) * (1 - sleepW), 0.5F * (1 - sleepW),
                s.detail ? Rigs.curiousTilt(t, s.seed) * (1 - sleepW) : 0);

        // Accroupi : s'affaisser.
        if (sitW > 0.001F) {
            p.scale(body, 1 + 0.05F * sitW, 1 - 0.06F * sitW, 1 + 0.05F * sitW);
            p.rotZ(armL, -0.2F * sitW).rotZ(armR, 0.2F * sitW);
        }
        // Sommeil — tête penchée, bras rentrés, légère inclinaison.
        if (sleepW > 0.001F) {
            p.rotX(look, 0.25F * sleepW).rotZ(body, 0.1F * sleepW);
            p.rotX(armL, 0.3F * sleepW).rotX(armR, 0.3F * sleepW);
        }

        Rigs.eyes(p, lidsClosed, lidsHappy, s);

        // Actions fade with both sleep and sitting. For example, sitW 0.5 awake gives w 0.5, and
        // any sleep also reduces w because sitW ≥ sleepW.
        if (s.detail) actions(p, s, (1 - sleepW) * (1 - sitW));
    }

    /** Poses des actions, pondérées par {@code w}. */
    private void actions(Pose p, AnimState s, float w) {
        float t = s.time;

        // Regarde autour de lui.
        float look = s.act(2) * w;
        if (look > 0) p.rotY(head != null ? head : body, Rigs.sin(6.2831855F * s.actionT) * 0.8F * look);

        // Bras levés, corps gonflé.
        float boo = Math.max(s.act(1), s.act(8)) * w;
        if (boo > 0) {
            p.rotZ(armL, 1.6F * boo).rotZ(armR, -1.6F * boo);
            p.rotX(armL, -0.6F * boo).rotX(armR, -0.6F * boo);
            p.scale(body, 1 + 0.12F * boo);
            p.show(lidsHappy, true);
        }

        // S'étire.
        float stretch = s.act(7) * w;
        if (stretch > 0) {
            p.scale(body, 1 - 0.06F * stretch, 1 + 0.14F * stretch, 1 - 0.06F * stretch);
            p.rotZ(armL, 2.2F * stretch).rotZ(armR, -2.2F * stretch);
            p.show(lidsClosed, true);
        }

        // Renifle — se penche et descend un peu.
        float sniff = s.act(3) * w;
        if (sniff > 0) {
            p.rotX(body, 0.3F * sniff);
            p.move(root, 0, -1.2F * sniff, 0);
        }

        // Se dandine, bras qui battent.
        float wag = s.act(6) * w;
        if (wag > 0) {
            p.rotZ(body, Rigs.sin(t * 0.9F) * 0.22F * wag);
            p.rotZ(armL, (0.9F + Rigs.sin(t * 0.9F) * 0.4F) * wag).rotZ(armR, -(0.9F - Rigs.sin(t * 0.9F) * 0.4F) * wag);
        }

        // The spin is not weighted by w.
        Rigs.spin(p, root, s);

        // Saut avec salto arrière.
        if (s.action == 5) {
            float k = Rigs.ease(s.actionT);
            p.move(root, 0, Rigs.sin(3.1415927F * s.actionT) * 5, 0);
            p.rotX(body, -k * 6.2831855F);
        }
    }
}
