package com.solvinix.client.town;

/** Per-frame pose deltas added on top of a townsfolk figure's base pose. Angles are in degrees;
 *  {@link #reset()} clears them for a fresh frame. */
final class TownPose {

    /** Vertical offset of the root. */
    static float rootDy;
    /** Torso twist and forward lean. */
    static float twist; static float lean;
    /** Head pitch/yaw. */
    static float hP, hY;
    /** Leg roll and pitch, per side. */
    static float lLR, rLR, lLP, rLP;
    /** Arms: yaw / roll / pitch, per side. */
    static float lAY, lAR, lAP, rAY, rAR, rAP;
    /** Knee bends, per side. */
    static float lKnee, rKnee;
    /** Elbow bends, per side. */
    static float lElbow, rElbow;
    /** true while seated. */
    static boolean sitting;
    /** blend factor of the sit pose: 1 = seated. */
    static float sitK;

    /** Tool pose value for this frame; NaN when unset. */
    static float tool = Float.NaN;
    /** 1 = the aim is locked, 0 = normal aim. */
    static float aimLock;

    /**
     * Static holder only. The pose is shared scratch state, so only one figure can be posed at a
     * time.
     */
    private TownPose() {}

    /** Clear the deltas for a fresh frame. */
    static void reset() {
        // Pose code adds to these fields with +=, so skipping this reset would carry one figure's
        // pose into the next.
        rootDy = twist = lean = 0f;
        hP = hY = 0f;
        lLR = rLR = lLP = rLP = 0f;
        lAY = lAR = lAP = rAY = rAR = rAP = 0f;
        lKnee = rKnee = 0f;
        lElbow = rElbow = 0f;
        sitting = false;
        sitK = 0f;
        // NaN rather than 0, so a tool value of 0 stays distinguishable from unset. Test with
        // isNaN, because NaN never equals itself.
        tool = Float.NaN;
        aimLock = 0f;
    }
}
