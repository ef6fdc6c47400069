package com.solvinix.client.town;

/** Pose « offrir » : bras droit tendu vers l'avant, main gauche près du corps, buste et tête penchés. */
final class TownPosesGift {

    private TownPosesGift() {}

    static final int GIVE = 79;
    static final float ARM = 82f;   // tangage du bras tendu

    static void activity(TownClient.Fig f, double u, float w) {
        // léger balancement du bras tendu et du buste
        float sway = (float) Math.sin(u * 2.6179938779914944);
        // Added on top of the current pose, scaled by w.
        TownPose.rAP += w * (ARM + 3f * sway); TownPose.rAR += w * -10f;
        TownPose.rElbow += w * 12f;
        TownPose.lAP += w * 38f; TownPose.lAR += w * 28f; TownPose.lElbow += w * 70f;  // l'autre main près du corps
        TownPose.lean += w * (9f + 1.5f * sway);
        TownPose.hP += w * 16f;
    }
}
