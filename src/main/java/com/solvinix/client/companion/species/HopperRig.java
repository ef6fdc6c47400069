package com.solvinix.client.companion.species;

import com.solvinix.client.companion.model.Part;
import com.solvinix.client.companion.model.Pose;

/**
 * Shared rig for the hoppers: body, head, hind feet, fore-paws, ears with
 * tips, and an optional tail and nose. Variants set the parts, the
 * {@link #squash} strength and the {@link #loafDrop}; the rig poses the
 * lids itself.
 */
public final class HopperRig {

    public Part root, body, head;
    public Part footL, footR;       // pivots where the hind legs sprout from the body
    public Part pawL, pawR;         // forelegs
    public Part earL, earR;         // ears stream back in the air and settle at rest
    public Part earTipL, earTipR;   // ear tips
    public Part tail;               // null if the variant has no tail puff
    public Part nose;               // null if the variant has no nose
    public Part lidsClosed, lidsHappy;

    /** How far the body sinks when sitting. */
    public float loafDrop = 0.8f;

    /** Squash and stretch strength passed to {@link Rigs#squash}. */
    public float squash = 1f;

    public void animate(Pose p, AnimState s) {
        float sleepW = Rigs.ease(s.sleep);
        // Sleep implies the loaf. Sleeping at 0.7 with sit 0 still gives sitW 0.7, and the sleep
        // pose then layers on top of the loaf.
        float sitW = Math.max(Rigs.ease(s.sit), sleepW);
        float standW = 1f - sitW;
        float t = s.time;
        // Airborne is all or nothing, so the air pose snaps in and out with onGround.
        float air = s.onGround ? 0f : 1f;

        // Squash & stretch.
        Rigs.squash(p, root, s, squash);

        // Airborne pose: pitch with vertical speed, tuck the feet under.
        float pitch = Rigs.clamp(-s.vy * 1.3f, -0.35f, 0.4f) * air;
        // Pitch is asymmetric, -0.35 to 0.4, and the head takes back 60% of it to stay nearer
        // level.
        p.rotX(body, pitch);
        p.rotX(head, -pitch * 0.6f);
        // The landing value briefly pulls the feet forward on touchdown.
        p.rotX(footL, 0.9f * air - 0.2f * s.landing).rotX(footR, 0.9f * air - 0.2f * s.landing);
        // Fore-paws fold in while airborne.
        p.rotX(pawL, -0.7f * air).rotX(pawR, -0.7f * air);
        // Ears trail back in the slipstream, then settle.
        float stream = air * Rigs.clamp(0.3f + Math.abs(s.vy) * 2f, 0f, 0.9f);
        // The streaming starts at 0.3 in the air and grows with |vy|. Example: vy 0.2 gives 0.7,
        // and the cap of 0.9 is reached at |vy| 0.3.
        p.rotX(earL, -stream).rotX(earR, -stream);
        p.rotX(earTipL, -stream * 0.6f + s.landing * 0.5f).rotX(earTipR, -stream * 0.6f + s.landing * 0.5f);

        if (s.onGround) {
            // Tiny walk paw cycle underneath everything else.
            float sh = Rigs.sin(s.walkPhase) * Rigs.clamp(s.walkSpeed, 0f, 1f) * 0.35f * standW;
            // The paws swing in opposite directions. Speed above 1 adds nothing.
            p.rotX(pawL, sh).rotX(pawR, -sh);
        }

        // Breathing: slow and deep while asleep, light otherwise.
        Rigs.breathe(p, body, t, Rigs.lerp(0.14f, 0.07f, sleepW),
                Rigs.lerp(0.02f, 0.035f, sleepW));

        // The head looks around, easing off when asleep; the nose twitches on top.
        float awake = 1f - sleepW;
        Rigs.headLook(p, head, s, 0.8f * awake, 0.6f * awake, s.detail ? Rigs.curiousTilt(t, s.seed) * standW : 0f);
        if (s.detail && nose != null) {
            float tw = Rigs.pulse(t, s.seed, 51, 30f, 6f) * awake;
            p.scale(nose, 1f + tw * 0.12f, 1f - tw * 0.1f, 1f);
            p.move(nose, 0f, tw * 0.15f, 0f);
        }
        // Ears flick and swivel singly.
        if (s.detail) {
            // Distinct pulse channels and periods let each ear flick on its own schedule.
            float l = Rigs.pulse(t, s.seed, 61, 110f, 10f);
            float r = Rigs.pulse(t, s.seed, 63, 140f, 10f);
            p.rotZ(earL, -l * 0.25f * awake).rotZ(earR, r * 0.25f * awake);
            p.rotX(earTipL, l * 0.4f * awake).rotX(earTipR, r * 0.4f * awake);
        }
        // Two slightly detuned sways so the ears drift instead of hanging still.
        p.rotZ(earL, -Rigs.sin(t * 0.04f + 1f) * 0.04f).rotZ(earR, Rigs.sin(t * 0.045f) * 0.04f);
        // Tail puff twitches now and then.
        if (tail != null) p.rotY(tail, Rigs.sin(t * 0.5f) * 0.12f * Rigs.pulse(t, s.seed, 71, 90f, 20f));

        // Loaf — body lowered, paws tucked, ears back.
        if (sitW > 0.001f) {
            // The loaf adds on top of the air pose and breathing, so it must come after them.
            p.move(body, 0f, -loafDrop * sitW, 0f);
            p.rotX(pawL, -0.5f * sitW).rotX(pawR, -0.5f * sitW);
            p.rotX(earL, -0.25f * sitW).rotX(earR, -0.25f * sitW);
        }
        // Sleep — head dropping down, ears flopping apart.
        if (sleepW > 0.001f) {
            p.rotX(head, 0.2f * sleepW).move(head, 0f, -0.6f * sleepW, 0f);
            p.rotX(earL, -1.05f * sleepW).rotX(earR, -1.05f * sleepW);
            p.rotZ(earL, -0.25f * sleepW).rotZ(earR, 0.25f * sleepW);
        }

        // Eyes are set before the actions, so groom and stretch can still force the lids closed.
        Rigs.eyes(p, lidsClosed, lidsHappy, s);

        // Actions fade out in the air as well as when sitting.
        if (s.detail && standW > 0.01f) actions(p, s, standW * (1f - air));
    }

    /** Play actions — alert, groom, sniff, stretch, wiggle hop, spin and jump. */
    private void actions(Pose p, AnimState s, float w) {
        float t = s.time;

        // Alert upright — rears up on the hind legs and looks around.
        float look = s.act(2) * w;
        if (look > 0) {
            p.rotX(body, -0.75f * look).move(body, 0f, 1.2f * look, -0.6f * look);
            p.rotX(head, 0.6f * look).rotY(head, Rigs.sin((float) Math.PI * 2f * s.actionT) * 0.7f * look);
            p.rotX(pawL, 0.5f * look).rotX(pawR, 0.5f * look);
            p.rotX(footL, 0.75f * look).rotX(footR, 0.75f * look);
        }
        // Groom — paws worked over the face.
        float groom = Math.max(s.act(8), s.act(1)) * w;
        // Actions 8 and 1 share the groom pose. Taking the max keeps them from stacking.
        if (groom > 0) {
            p.rotX(body, -0.45f * groom).move(body, 0f, 0.6f * groom, 0f);
            p.rotX(head, 0.45f * groom + Rigs.sin(t * 1.5f) * 0.12f * groom);
            p.rotX(pawL, -1.3f * groom + Rigs.sin(t * 1.5f) * 0.3f * groom)
                    .rotX(pawR, -1.3f * groom + Rigs.sin(t * 1.5f + 1f) * 0.3f * groom);
            p.rotX(footL, 0.45f * groom).rotX(footR, 0.45f * groom);
            p.show(lidsClosed, true);   // eyes shut with contentment
        }
        // Sniff — head down, scenting the ground.
        float sniff = s.act(3) * w;
        if (sniff > 0) p.rotX(body, 0.2f * sniff).rotX(head, 0.3f * sniff + Rigs.sin(t * 1.8f) * 0.06f * sniff);
        // Stretch — long and low, paws forward, feet back.
        float stretch = s.act(7) * w;
        if (stretch > 0) {
            p.scale(body, 1f, 1f - 0.1f * stretch, 1f + 0.18f * stretch);
            p.rotX(pawL, -0.9f * stretch).rotX(pawR, -0.9f * stretch);
            p.rotX(footL, 0.8f * stretch).rotX(footR, 0.8f * stretch);
            p.show(lidsClosed, true);   // contented squint
        }
        // Wiggle hop — bouncing while the body twists side to side.
        float wag = s.act(6) * w;
        if (wag > 0) {
            // The absolute sine gives two bounces per action, and the twist below runs two full
            // cycles in the same time.
            float b = Math.abs(Rigs.sin((float) Math.PI * 2f * s.actionT));
            p.move(root, 0f, b * 3f * wag, 0f);
            p.rotY(body, Rigs.sin((float) Math.PI * 2f * s.actionT * 2f) * 0.4f * wag);
            p.rotZ(body, Rigs.sin((float) Math.PI * 2f * s.actionT * 2f) * 0.25f * wag);
        }
        // Spin.
        Rigs.spin(p, root, s);
        // Jump — feet tuck and ears fold back as it rises.
        float j = Rigs.jump(s, 6f);
        if (j > 0) {
            p.move(root, 0f, j, 0f);
            // The tuck reaches full once the jump passes 3, half its peak of 6.
            float up = Rigs.clamp(j / 3f, 0f, 1f);
            p.rotX(footL, 0.9f * up).rotX(footR, 0.9f * up).rotX(earL, -0.5f * up).rotX(earR, -0.5f * up);
        }
    }
}
