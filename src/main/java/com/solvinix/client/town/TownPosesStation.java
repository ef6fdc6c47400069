package com.solvinix.client.town;

/** Workstation motion: the activities whose pose IS a craft —
 *  hammering iron, chopping wood, baking at the oven facing the board, sawing at the
 *  cutter, reading at the station. Craftspeople hold poses; that stillness
 *  is what reads as WORK. */
final class TownPosesStation {
    /** Arm pitch where the hammer and the axe strike land, and the reading
     *  pose's arm pitch and lean. */
    static final float HAMMER_HIT = 70.5f, CHOP_HIT = 74.4f, READ_ARM = 66f, READ_LEAN = 4f;

    private TownPosesStation() {}

    /** Eased window: 1 between a and b, ramping over r at each end. */
    private static float win(double c, double a, double b, double r) {
        // Taking the product of the two ramps means a value between a and b is damped only near
        // the ends. If b - a is less than 2r, the two ramps overlap and the peak drops below 1.
        return TownClient.ease((float)((c - a) / r)) * TownClient.ease((float)((b - c) / r));
    }

    /** Sine wave of the given period (seconds), phase in cycles. */
    private static float wave(double t, double period, double phase) {
        // A phase of 0.25 turns the sine into a cosine. The bake pose relies on this so that its
        // push starts at 0 when t is 0.
        return (float)Math.sin((t / period + phase) * Math.PI * 2);
    }

    static void hammer(TownClient.Fig fig, double clock, float w) {
        // wk blends between working and idle. When not working, inv holds the arm still at
        // HAMMER_HIT.
        float wk = TownPoses.hammerW(fig, clock), inv = 1f - wk;
        // The 1.4 s beat runs on clock, not t, so it keeps time with the hammerW weighting.
        double hc = (clock % 1.4) / 1.4;
        double arm;
        if (hc < 0.5) {                         // lift overhead
            float e = TownClient.ease((float)(hc / 0.5));
            // 70.5 + 89.5 = 160 is the top of the lift. These literals must stay equal to
            // HAMMER_HIT, or the strike will no longer land where the lift starts.
            arm = 70.5f + 89.5f * e;
        } else if (hc < 0.62) {                 // the strike
            double f = (hc - 0.5) / 0.12;
            // The fall speeds up as it goes (f²). It lands at exactly 70.5 when hc reaches 0.62,
            // so there is no jump into the recover phase.
            arm = 160f - 89.5f * f * f;
        } else {                                // recover, light bounce at rest
            double f = (hc - 0.62) / 0.38;
            // The bounce fades to zero as hc nears 1. That ends the cycle at 70.5, which is where
            // the next lift starts.
            arm = 70.5f + 5f * Math.abs(Math.sin((hc - 0.62) * 20)) * (1 - f);
        }
        TownPose.rAP += w * (inv * 70.5f + wk * (float)arm);
        TownPose.rAR += w * wk * -6f;
        TownPose.lAP += w * (inv * 20f + wk * 42f);
        TownPose.lAR += w * wk * -4f;
        TownPose.lean += w * (inv * 5f + wk * 8f);
        TownPose.hP += w * (inv * 18f + wk * 22f);
        TownPose.hY += w * wk * -6f;
        // The rest pulse is scaled by wk, so it runs only while the figure works.
        steady(fig, clock, w * wk);
    }

    static void chop(TownClient.Fig fig, double clock, double t, float w) {
        float wk = TownPoses.hammerW(fig, clock), inv = 1f - wk;
        // Overhead chop on a 2 s cycle.
        double hc = TownPoses.cyc(t, 2.0) / 2.0;
        double arm;
        if (hc < 0.6) {
            float e = TownClient.ease((float)(hc / 0.6));
            // 74.4 + 77.6 = 152 at the top. The strike comes back down to exactly CHOP_HIT.
            arm = 74.4f + 77.6f * e;
        } else if (hc < 0.7) {
            double f = (hc - 0.6) / 0.1;
            arm = 152f - 77.6f * f * f;
        } else {
            double f = (hc - 0.7) / 0.3;
            arm = 74.4f + 3f * Math.abs(Math.sin((hc - 0.7) * 22)) * (1 - f);
        }
        TownPose.rAP += w * (inv * 74.4f + wk * (float)arm);
        TownPose.rAR += w * (inv * -16f + wk * -6f);
        TownPose.rAY += w * inv * 8f * wave(t, 0.7, 0);
        TownPose.lAP += w * (inv * 38f + wk * 45f);
        TownPose.lAR += w * (inv * -6f + wk * -14f);
        TownPose.lean += w * wk * 10f;
        TownPose.hP += w * (inv * 8f + wk * 24f);
        TownPose.hY += w * inv * 14f * wave(t, 6.0, 0);   // slow look around between chops
        steady(fig, clock, w * wk);
    }

    static void bake(TownClient.Fig fig, double clock, double t, float w) {
        // Facing the board: kneading, then on an 8 s cycle the loaf goes
        // in and out of the oven with the peel.
        double cyc = TownPoses.cyc(t, 8.0);
        // The peel phase covers 3.8–8.0 of the 8 s cycle. It ramps out at 8.0, so the next cycle
        // starts by kneading.
        float bk = win(cyc, 3.8, 8.0, 0.4);          // peel work
        float ki = 1f - bk;                          // knead
        float wq = 0.5f * (1f - wave(t, 1.0, 0.25)); // kneading push
        TownPose.lean += w * (ki * (10f + 10f * wq) + bk * (20f + 20f * win(cyc, 4.8, 6.4, 0.5)));
        TownPose.hP += w * (ki * 26f + bk * 10f);     // knead: eyes down on the dough
        float knk = 50f + 15f * wq;                           // kneading dough: hands low and working
        TownPose.rAP += w * (ki * knk + bk * 20f * win(cyc, 4.8, 6.4, 0.5));
        TownPose.rAR += w * (ki * -20f + bk * -6f);
        // Outside the 4.8–6.4 lift, the left arm rests at -6 during peel work.
        TownPose.lAP += w * (ki * knk + bk * (-6f + 20f * win(cyc, 4.8, 6.4, 0.5)));
        TownPose.lAR += w * (ki * -20f + bk * -10f);
        TownPoses.crouch(w * bk);
        // Kneading gets no pulse and sets no aimLock. Both come in only with the peel.
        steady(fig, clock, w * bk);
    }

    static void saw(TownClient.Fig fig, double clock, double t, float w) {
        // Arms braced along the jig, a standing stroke across the plank.
        float wk = TownPoses.hammerW(fig, clock), inv = 1f - wk;
        // wk picks the stroke period: a 0.9 s rock while working, a 2.5 s rip otherwise.
        float rock = wave(t, 0.9, 0), rip = wave(t, 2.5, 0);
        TownPose.lean += w * (25f + 15f * (wk * rock + inv * rip));
        TownPose.hP += w * 28f;
        TownPose.lAP += w * 75f;
        TownPose.lAR += w * -15f;
        TownPose.rAP += w * (92f + 12f * (wk * rock + inv * rip));
        TownPose.rAR += w * (inv * -8f + wk * -6f);
        steady(fig, clock, w);
    }

    static void read(TownClient.Fig fig, double t, float w) {
        // Head bowed to the page, a page turn every 6 s.
        // Sit pose supplies the base; this adds the bend.
        double cyc = t % 6.0;
        // This is win(cyc, 4.6, 5.4, 0.3) written inline, with the turn peaking near 5 s. The 66
        // and 4 below must stay equal to READ_ARM and READ_LEAN.
        float turn = TownClient.ease((float)((cyc - 4.6) / 0.3)) * TownClient.ease((float)((5.4 - cyc) / 0.3));
        TownPose.rAP += w * 66f;
        TownPose.lAP += w * (66f + 10f * turn);
        TownPose.rAR += w * -14f;
        TownPose.lAR += w * (-14f + 6f * turn);
        TownPose.hP += w * 26f;
        TownPose.lean += w * 4f;
        steady(fig, t, w);
    }

    /** The signature pulse at rest: small arm shifts phased per figure,
     *  plus the long idle head scan. */
    static void steady(TownClient.Fig fig, double t, float w) {
        float ph = TownPoses.sp(fig);
        // Multiplying ph by 37 spreads nearby per-figure phases apart, so figures standing
        // together don't pulse in step.
        double k = t * 20 + ph * 37;
        // 0.05·cos + 0.05 stays within 0–0.1 rad, about 0–5.7°. The roll never crosses zero, so it
        // only ever tips one way.
        float roll = (float)Math.toDegrees(Math.cos(k * 0.09) * 0.05 + 0.05);
        float pitch = (float)Math.toDegrees(Math.sin(k * 0.067) * 0.05);
        TownPose.rAR -= w * roll;
        TownPose.rAP -= w * pitch;
        TownPose.lAR -= w * roll;
        // The pitch is applied with opposite signs on each side, so the arms shift against each
        // other by up to about ±2.9°.
        TownPose.lAP += w * pitch;
        // At 0.7 rad/s, one full scan takes about 9 s.
        TownPose.hY -= w * 16f * (float)Math.sin(t * 0.7 + ph);   // scan ±16°
        // Elder carriage: less lean, arms lower.
        if (fig.look != null && fig.look.elder) {
            TownPose.lean -= w * 13f;
            TownPose.rAP -= w * 6f;
            TownPose.lAP -= w * 6f;
        }
        // Taking the max means a weaker pose blended later never lowers the lock.
        TownPose.aimLock = Math.max(TownPose.aimLock, w);
    }

}
