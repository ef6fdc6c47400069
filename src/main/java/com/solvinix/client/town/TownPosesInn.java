package com.solvinix.client.town;

/** Inn and chapel activity poses (ids 240-247): seated drinkers, serving,
    the counter, seated prayer and study, preaching, teaching and the
    bellows. Each pose adds its arm, head and lean offsets into TownPose,
    scaled by the blend weight. */
final class TownPosesInn {
    static final int INN_SEAT    = 240;  // seated drinker: sip, laugh, toast
    static final int INN_SERVE   = 241;  // two-hand tray carry
    static final int INN_COUNTER = 242;  // wiping the bar, looking up now and then
    static final int PRAY_SEAT   = 243;  // seated prayer, head lifts once a cycle
    static final int STUDY_SEAT  = 244;  // seated writing, hand raised now and then
    static final int PREACH      = 245;  // standing sermon, right hand raised
    static final int TEACH       = 246;  // pointing and turning a page
    static final int INN_BELLOWS = 247;  // pumping the bellows

    /**
     * FIRST and LAST bound the id range 240..247. A new pose id past 247 needs LAST moved.
     */
    static final int FIRST = INN_SEAT;
    static final int LAST  = INN_BELLOWS;

    static final double SIP_P   = 9.0;   // sip cycle length
    static final double LAUGH_P = 13.0;  // laugh cycle length

    private TownPosesInn() {}

    /** The poses in which the figure sits: 240, 243 and 244. */
    static boolean seated(int pose) {
        // This list must stay in step with the cases that set TownPose.sitting: INN_SEAT,
        // PRAY_SEAT and STUDY_SEAT.
        return pose == INN_SEAT || pose == PRAY_SEAT || pose == STUDY_SEAT;
    }

    /** Whether a studying figure has its hand raised: in one 14s cycle out of
        three, staggered by figure id, between 3s and 5.5s of the cycle. */
    static boolean handUp(TownClient.Fig fig, double u) {
        // k is the index of the 14s cycle. It must use the same period as cyc below, so that the
        // stagger changes exactly when c wraps to 0.
        int k = (int) Math.floor(u / 14.0);
        double c = TownPoses.cyc(u, 14.0);
        // floorMod keeps the result in 0..2 even when k + fig.id is negative. The 3.0 and 5.5
        // bounds must match the win() call in STUDY_SEAT.
        return Math.floorMod(k + fig.id, 3) == 0 && c >= 3.0 && c < 5.5;
    }

    /**
     * Returns a window weight that rises as c passes lo and falls as c nears hi, each ramp lasting
     * span seconds. For the sip (5.0, 6.6, span 0.35), the rising argument reaches 1 at 5.35 and
     * the falling one is still 1 at 6.25.
     */
    private static float win(double c, double lo, double hi, double span) {
        return TownClient.ease((float) ((c - lo) / span))
             * TownClient.ease((float) ((hi - c) / span));
    }

    /** Sip weight: the drink comes up at 5s of a 9s cycle and is down again
        by 6.6s. */
    static float sip(double u) {
        return win(TownPoses.cyc(u, 9.0), 5.0, 6.6, 0.35);
    }

    /** Adds the offsets of the given activity pose, scaled by weight. */
    static void activity(TownClient.Fig fig, int pose, double t, double u, float weight) {
        switch (pose) {
        case INN_SEAT: {
            seat(fig, t, u, weight);
            break;

        } case INN_SERVE: {          // tray carry, 4s cycle: the tray dips 0.6-2.4s
            double c = TownPoses.cyc(u, 4.0);
            float step = win(c, 0.6, 2.4, 0.4);
            // The tray arms drop from 52 to 38 at the bottom of the dip.
            TownPose.rAP += weight * (52 - 14 * step); TownPose.lAP += weight * (52 - 14 * step);
            TownPose.rAR += weight * -10;   TownPose.lAR += weight * 10;       // both hands under the tray
            TownPose.lean += weight * 16 * step;                               // steady the tray
            TownPose.hP += weight * (10 + 14 * step);                          // glances at the tray
            TownPose.hY += weight * 14 * (float) Math.sin(u * 0.9);
            break;

        } case INN_COUNTER: {        // wiping the bar, 8s cycle: looks up 5.5-7.6s
            double c = TownPoses.cyc(u, 8.0);
            float pull = win(c, 5.5, 7.6, 0.4), wipe = 1 - pull;
            double ph = u * Math.PI * 2 / 1.6;       // 0.625/s — cloth circles the bar
            TownPose.rAP += weight * (44 + 8 * (float) Math.sin(ph)) * wipe + weight * 20 * pull;
            TownPose.rAY += weight * 14 * (float) Math.cos(ph) * wipe;         // circling polish
            TownPose.lAP += weight * 26;
            TownPose.lAR += weight * 6;
            TownPose.lean += weight * 10 * wipe;                               // over the work
            TownPose.hP += weight * (18 * wipe - 4 * pull);                    // the bar, then the room
            TownPose.hY += weight * 28 * pull * (float) Math.sin(u * 0.5);
            break;

        } case PRAY_SEAT: {          // 20s cycle: head bowed, lifted 12-16s
            double c = TownPoses.cyc(u, 20.0);
            float up = win(c, 12.0, 16.0, 0.6);
            TownPose.sitting = true;
            TownPose.rLP = 84; TownPose.lLP = 84;
            TownPose.rLR = 4;  TownPose.lLR = -4;
            TownPose.rAP += weight * 48; TownPose.lAP += weight * 48;          // hands joined in front
            TownPose.rAR += weight * -24; TownPose.lAR += weight * -24;
            // At full lift the head pitch goes from 24 to -6, past level.
            TownPose.hP += weight * (24 - 30 * up);
            TownPose.lean += weight * (6 - 4 * up);
            break;

        } case STUDY_SEAT: {         // writing, hand up while handUp holds
            double c = TownPoses.cyc(u, 14.0);
            float hand = handUp(fig, u) ? win(c, 3.0, 5.5, 0.3) : 0;
            float write = 1 - hand;
            TownPose.sitting = true;
            TownPose.rLP = 84; TownPose.lLP = 84;
            TownPose.rLR = 4;  TownPose.lLR = -4;
            TownPose.lAP += weight * 40;                                       // hand on the book
            TownPose.lAR += weight * -14;
            // The 1.5 Hz pen stroke plus a 0.75 Hz sideways drift, both faded out as the hand
            // rises to 168.
            TownPose.rAP += weight * (write * (44 + 4 * (float) Math.sin(u * Math.PI * 2 * 1.5))
                    + hand * 168);
            TownPose.rAY += weight * write * 6 * (float) Math.sin(u * Math.PI * 2 * 0.75);
            TownPose.rAR += weight * (write * -10 + hand * 6);
            TownPose.hP += weight * (write * 26 - hand * 4);
            TownPose.lean += weight * write * 8;
            break;

        } case PREACH: {             // 6s cycle: hand raised 3-5s
            double c = TownPoses.cyc(u, 6.0);
            float point = win(c, 3.0, 5.0, 0.4);
            // At the peak the right arm reaches 110 and the inward roll goes to 0.
            TownPose.rAP += weight * (50 + 60 * point); TownPose.rAR += weight * -8 * (1 - point);
            TownPose.lAP += weight * 50;  TownPose.lAR += weight * -8;         // book hand
            TownPose.hY += weight * 26 * (float) Math.sin(u * 0.5);            // the room, left/right
            TownPose.hP += weight * (8 - 10 * point);                          // head up with the hand
            break;

        } case TEACH: {              // 7s cycle: point 0.5-3s, page turn 4.5-6s
            double c = TownPoses.cyc(u, 7.0);
            float point = win(c, 0.5, 3.0, 0.4);
            float page = win(c, 4.5, 6.0, 0.3);
            TownPose.rAP += weight * (30 + 62 * point + 20 * page);
            TownPose.rAY += weight * 18 * point * (float) Math.sin(u * 0.8);
            TownPose.lAP += weight * (34 + 30 * page);
            TownPose.lAR += weight * -6;
            TownPose.hP += weight * (4 + 18 * page);
            TownPose.hY += weight * 20 * point * (float) Math.sin(u * 0.7);
            break;

        } case INN_BELLOWS: {        // 1.5s pump
            float s = (float) Math.sin(u * Math.PI * 2 / 1.5);
            TownPose.rAP += weight * (48 + 24 * s); TownPose.lAP += weight * (48 + 24 * s);
            TownPose.rAR += weight * -10;  TownPose.lAR += weight * -10;
            TownPose.lean += weight * (14 + 6 * s);
            TownPose.hP += weight * 16;
            break;
        }
        // Ids outside 240..247 add nothing.
        default:
            break;
        }
    }

    /** Seated posture with the drinking arm: a sip, a laugh on a 13s cycle
        offset by 3s, and the inn's toast blended over both. */
    private static void seat(TownClient.Fig fig, double t, double u, float weight) {
        // Seated poses set the legs with = rather than +=. The bench fold therefore applies at
        // full value whatever the weight, and the last seated pose applied wins.
        TownPose.sitting = true;
        TownPose.rLP = 84; TownPose.lLP = 84;  // the bench fold
        TownPose.rLR = 4;  TownPose.lLR = -4;
        float s = sip(u);
        // The laugh comes in one cycle out of three, staggered by the figure's seed
        double lc = TownPoses.cyc(u + 3, 13.0);
        // The +3 and the 13s period here must match lc above, or the cycle index and the phase
        // drift apart. seed & 7 gives a 0..7 stagger.
        boolean laughCycle = Math.floorMod((int) Math.floor((u + 3) / 13.0) + (fig.seed & 7), 3) == 0;
        float laugh = laughCycle ? win(lc, 8.0, 9.8, 0.3) : 0;
        float toast = TownInnClient.toast(fig.inn, TownClock.now());
        // rest and toast sum to 1, so the toast replaces the drinking arm instead of adding to it.
        float rest = 1 - toast;
        float r = 58 + 52 * s, rr = -10 - 22 * s;
        TownPose.rAP += weight * (rest * r + toast * 112);                     // drink up on the sip, high on the toast
        TownPose.rAR += weight * (rest * rr + toast * -26);
        TownPose.lAP += weight * (rest * (54 - 10 * laugh) + toast * 40);
        TownPose.lAR += weight * (rest * -10 + toast * -6);
        TownPose.hY += weight * rest * 24 * (float) Math.sin(u * 0.35 + (fig.id & 3));
        TownPose.hP += weight * (rest * (8 - 16 * s - 18 * laugh) - toast * 6); // head back on the sip and the laugh
        TownPose.lean += weight * (rest * (6 - 12 * laugh) + toast * 12);
        // A 3 Hz shoulder shake of up to 5, added only while the laugh window is open.
        if (laugh > 0) TownPose.twist += weight * rest * laugh * 5 * (float) Math.sin(u * Math.PI * 2 * 3.0);
    }
}
