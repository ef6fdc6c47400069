package com.solvinix.client.town;

/** Outdoor street-work poses: paver tamp, paver reset, swaying carry, barrow push. */
final class TownPosesStreet {
    private TownPosesStreet() {}
    /** The tamp cadence: one hit per 1.2 s during the first 6 s of each 9 s
     *  sequence. Shared with {@link #tampHit}. */
    static final double TAMP_SEQ = 9.0, TAMP_P = 1.2, TAMP_END = 6.0;
    /** The reset cadence: the paver is in hand from lift to set. */
    static final double RESET_P = 7.0, RESET_LIFT = 1.6, RESET_SET = 4.6;
    /** The barrow cadence. */
    static final double BARROW_P = 9.0;

    static final float TAMP_HIT = 12.7f, TAMP_TOP = 103.0f, TAMP_LEAN = 34.0f;
    /**
     * The same RESET_LIFT–RESET_SET span drives the hold ("back") window in case 60. Change the
     * two together.
     */
    static boolean paverInHands(double t) { double c = TownPoses.cyc(t, RESET_P); return c >= RESET_LIFT && c < RESET_SET; }
    private static float win(double c, double a, double b, double f) {
        return TownClient.ease((float)((c - a) / f)) * TownClient.ease((float)((b - c) / f));
    }

    /** Kneel pose at weight w. */
    private static void kneel(float w) { TownPoses.kneel(w); }

    static void activity(TownClient.Fig fig, int kind, double clock, double t, float w) {
        switch (kind) {
            case 58: {
                // Paver tamp: strikes for the first part of the sequence,
                // then a pause looking about.
                double seq = TownPoses.cyc(t, TAMP_SEQ);
                float work = win(seq, 0, TAMP_END, 0.35);
                float rest = 1 - work;
                double c = TownPoses.cyc(t, TAMP_P);
                float hit = TAMP_HIT, top = TAMP_TOP;
                // The 1.2 s beat has three parts. From 0 to 0.6 the arm lifts from 22.7 to 103.
                // From 0.6 to 0.75 it drops in a straight line to 12.7. From 0.75 to 1.2 it eases
                // back up to 22.7. The strike at 0.75 must match tampHit.
                float arm = c < 0.6 ? hit + 10 + (top - (hit + 10)) * TownClient.ease((float)(c / 0.6))
                        : c < 0.75 ? top - (top - hit) * (float)((c - 0.6) / 0.15)
                        : hit + 10 * TownClient.ease((float)((c - 0.75) / 0.45));
                kneel(w);                               // the stones are at the foot
                TownPose.lean += w * TAMP_LEAN;
                TownPose.hP += w * (26 + 8 * rest);
                // During the pause the arm holds at 28 instead of striking.
                TownPose.rAP += w * (work * arm + rest * 28);
                TownPose.rAR += w * -8;
                TownPose.lAP += w * (40 + 12 * rest);
                TownPose.lAR += w * 10;
                TownPose.hY += w * rest * 18 * (float)Math.sin(t * 0.6);
                break; }
            case 60: {
                // Paver reset: reach for a stone, hold and level it, set it
                // down and tap it in.
                double c = TownPoses.cyc(t, RESET_P);
                float go = win(c, 0.3, 1.8, 0.3), back = win(c, RESET_LIFT, RESET_SET, 0.3);
                float level = win(c, 2.2, 4.0, 0.3);
                // Setting begins 0.2 s before the hold ends, so the paver never leaves the hand
                // with no pose driving it. The tap (stilp) shakes at 3 Hz between 5.4 and 6.6.
                float set = win(c, RESET_SET - 0.2, 6.2, 0.3), stilp = win(c, 5.4, 6.6, 0.2);
                kneel(w);
                TownPose.lean += w * (40 * go + 18 * back + 38 * set);
                TownPose.hP += w * (30 * go + 20 * back + 30 * set);
                float arm = 70 * go + (64 - 10 * level) * back + 66 * set;
                // The 20·(1 - max) term fills the arm pitch when no phase is active, so it doesn't
                // fall to 0.
                TownPose.rAP += w * (arm + 20 * (1 - Math.max(go, Math.max(back, set))) + stilp * 14 * (float)Math.sin(t * Math.PI * 2 * 3));
                TownPose.lAP += w * (arm + 16);
                TownPose.rAR += w * -16 * back;
                TownPose.lAR += w * -16 * back;
                break; }
            case 61: {
                // Barrow push: handles held low, lifted to tip the load.
                double c = TownPoses.cyc(t, BARROW_P);
                // From 5.5 to 7.0 of the 9 s cycle the handles lift from 32 to 54.
                float idle = win(c, 5.5, 7.0, 0.35);
                TownPose.rAP += w * (32 + 22 * idle);
                TownPose.lAP += w * (32 + 22 * idle);
                TownPose.rAR += w * 6; TownPose.lAR += w * -6;
                TownPose.lean += w * (8 + 10 * idle);
                TownPose.hP += w * (10 + 8 * idle);
                break; }
            case 59: {
                // Swaying carry, stopping now and then to look around.
                double c = TownPoses.cyc(t, 10.0);
                float catchFull = win(c, 7.5, 9.6, 0.4), mid = 1 - catchFull;
                float rock = (float) Math.sin(t * 2.6);
                TownPose.lean += w * (12 * mid + 2 * catchFull);
                TownPose.rAP += w * 42; TownPose.lAP += w * 30;
                TownPose.twist += w * mid * 16 * rock;
                TownPose.rAY += w * mid * 10 * rock;
                TownPose.hP += w * (14 * mid - 4 * catchFull);
                TownPose.hY += w * catchFull * 30 * (float)Math.sin(t * 0.5);   // look around
                break; }
            default: break;
        }
    }

    /** Barrow grip held while walking: overrides the arm swing. */
    static void walk(TownClient.Fig fig, boolean moving) {
        if (moving && fig.activity == 61) {
            // These are plain assignments, so they throw away anything blended before; only the
            // lean adds. The values match the base grip in case 61.
            TownPose.rAP = 32; TownPose.lAP = 32;
            TownPose.rAR = 6; TownPose.lAR = -6;
            TownPose.lAY = 0; TownPose.rAY = 0;
            TownPose.lean += 8;
        }
    }

    static boolean tampHit(double t, double prev) {
        if (TownPoses.cyc(t, TAMP_SEQ) >= TAMP_END) return false;
        // True when a strike moment (0.75 s into each beat) fell between prev and t.
        return Math.floor((t - 0.75) / TAMP_P) > Math.floor((prev - 0.75) / TAMP_P);
    }

}
