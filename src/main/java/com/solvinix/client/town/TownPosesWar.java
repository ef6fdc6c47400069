/*
 * Turns a figure's war activity id into offsets on the shared static TownPose fields, mostly added
 * with += and scaled by the blend weight s. activity is the entry point: it finds the figure's
 * battle slot, lifts walkway figures, then dispatches to one pose routine. Each routine is driven
 * either by looping time t or by ticks since a battle cue read from BattleClient, so figures in
 * the same role react together. walking is a separate hook that keeps ram carriers' arms on the
 * beam while they move.
 */
package com.solvinix.client.town;

final class TownPosesWar {

    static final int ARCHER_VOLLEY = 112;
    static final int SHIELD_WALL = 113;
    static final int LADDER_CLIMB = 114;
    static final int RAM_PUSH = 115;
    static final int RAMPART_HOLD = 116;
    static final int FLAG_HOLD = 117;
    static final int KO_DOWN = 118;
    static final int BANDAGED = 119;
    static final int SALUTE_ENEMY = 120;
    static final int DUEL_GUARD = 121;
    static final int WAR_CHEER = 122;
    static final int HELP_UP = 123;

    /**
     * The ids from ARCHER_VOLLEY to HELP_UP run without gaps from 112 to 123, so FIRST and LAST
     * bound the whole range.
     */
    static final int FIRST = ARCHER_VOLLEY;
    static final int LAST = HELP_UP;

    private TownPosesWar() {
    }


    /**
     * The second argument acts as the period rather than a frequency: t equal to hz gives one full
     * cycle, and ph shifts the phase by a fraction of a cycle, so ph 0.25 is a quarter-cycle
     * offset.
     */
    private static float wave(double t, double hz, double ph) {
        return (float) Math.sin((t / hz + ph) * Math.PI * 2.0);
    }

    // Smooth window that is ~1 between a and b and fades over edge at both ends.
    private static float win(double t, double a, double b, double edge) {
        float k = (float) ((t - a) / edge);
        return TownClient.ease(k) * TownClient.ease((float) ((b - t) / edge));
    }

    // Ticks since the role's cue; figures without a battle role loop on their own cycle instead.
    private static float since(int slot, double t, double hz) {
        // For slot -1 the cue-based count is replaced by the position within an hz-long cycle,
        // scaled by 20.
        if (slot >= 0) return BattleClient.since(BattleCast.actAt(slot), 0f);
        double p = TownPoses.cyc(t, hz);
        return (float) (p * 20.0);
    }

    private static final float WALK_LIFT = 11.2f;
    private static final float PX = 1.0666667f;

    static void activity(TownClient.Fig f, int activity, double timeSec, double t, float s) {
        int slot = BattleCast.roleOf(f);
        // The walkway lift is applied before the switch, so it stacks with any rootDy change made
        // by the chosen pose.
        if (BattleCast.walkway(slot)) TownPose.rootDy -= s * WALK_LIFT;
        switch (activity) {
            case ARCHER_VOLLEY -> archer(slot, t, s);
            case SHIELD_WALL -> shields(slot, t, s);
            case LADDER_CLIMB -> climb(slot, t, s);
            case RAM_PUSH -> ram(t, s);
            case RAMPART_HOLD -> rampart(slot, t, s);
            case FLAG_HOLD -> flag(t, s);
            case KO_DOWN -> ko(since(slot, t, 9.0), t, s);
            case BANDAGED -> bandaged(t, s);
            case SALUTE_ENEMY -> salute(t, s);
            case DUEL_GUARD -> duel(slot, t, s);
            case WAR_CHEER -> cheer(t, s);
            // Besides HELP_UP, any id not listed above also ends up here.
            default -> helpUp(since(slot, t, 6.0), s);
        }
    }

    // Ram carriers keep their grip on the beam while walking, scaled by walk amplitude.
    static void walking(TownClient.Fig f) {
        if (f.activity != RAM_PUSH) return;
        // k is walkAmp/28 clamped to 0..1, so walkAmp 14 gives k 0.5 and moves each arm halfway
        // toward the 74 and -6 targets. These are blends toward fixed values, not plain additions.
        float k = Math.min(1f, Math.max(0f, f.walkAmp / 28f));
        final float rest = 74f;
        TownPose.rAP += k * (rest - TownPose.rAP);
        TownPose.lAP += k * (rest - TownPose.lAP);
        TownPose.rAR += k * (-6f - TownPose.rAR);
        TownPose.lAR += k * (-6f - TownPose.lAR);
        TownPose.lean += 18f * k;
        TownPose.hP -= 14f * k;
        TownPose.rElbow += 34f * k;
        TownPose.lElbow += 34f * k;
    }


    private static long volleyOf(int slot) {
        // Side 1 reads volleyA, and every other side, including slot -1, reads volleyD. incoming
        // below uses the opposite pairing, so a figure reacts to the other side's volley.
        return slot >= 0 && BattleCast.side(slot) == 1
                ? BattleClient.volleyA : BattleClient.volleyD;
    }

    private static float incoming(int slot) {
        long at = slot >= 0 && BattleCast.side(slot) == 1
                ? BattleClient.volleyD : BattleClient.volleyA;
        // The window opens 10 ticks after the enemy volley and closes at 46, with 4-tick fades, so
        // shields rise only while arrows are in the air.
        return win(BattleClient.since(at, 0f), 10f, 46f, 4f);
    }

    private static void archer(int slot, double t, float s) {
        float since = BattleClient.since(volleyOf(slot), 0f);
        // draw ramps from 0 to 1 over the first 16 ticks after the volley and is 0 at any other
        // time.
        float draw = since >= 0 && since < 16f ? since / 16f : 0f;
        // The window starts at -6 so the aim pose opens before the volley tick itself. With full
        // aim, the right-arm pitch goes from 118.8 to 108.8 as draw reaches 1.
        float aim = win(since, -6.0, 24.0, 5.0);
        float rest = 1f - aim;
        float idle = 2f * wave(t, 4.0, 0.0);
        TownPose.lAP += s * (aim * 122f + rest * (28f + idle));
        TownPose.lAR += s * -4f * aim;
        TownPose.lAY += s * -12f * aim;
        TownPose.rAP += s * (aim * (90f + 32f * 0.9f - 10f * draw) + rest * 12f);
        TownPose.rAR += s * (10f * aim + 4f * rest);
        TownPose.rAY += s * 34f * aim;
        TownPose.rElbow += s * (aim * (20f + 100f * draw) + rest * 10f);
        TownPose.twist += s * -20f * aim;
        TownPose.hY += s * 14f * aim;
        TownPose.hP += s * -32f * 0.6f * aim;
    }

    private static void shields(int slot, double t, float s) {
        float imp = incoming(slot);
        // g and imp always sum to 1, so the left arm moves from the guard pitch 92 toward 150 as
        // the volley arrives.
        float g = 1f - imp;
        TownPose.lAP += s * (g * 92f + imp * 150f);
        TownPose.lAR += s * (g * 14f - imp * 8f);
        TownPose.lAY += s * 26f * g;
        TownPose.lElbow += s * (g * 30f + imp * 10f);
        TownPose.rAP += s * (30f + 3f * wave(t, 3.1, 0));
        TownPose.rAR += s * -6f;
        TownPose.rElbow += s * 30f;
        TownPose.rLP += s * 14f;
        TownPose.lLP += s * -6f;
        TownPose.rootDy += s * 0.8f;
        TownPose.lean += s * (6f + 4f * imp);
        TownPose.hP += s * (-4f + 8f * imp);
    }

    private static void climb(int slot, double t, float s) {
        float h = BattleCast.climbLift(slot, 0f), maxH = 27f;
        boolean top = BattleCast.onTop(slot, 0f);
        // Limbs cycle fully only between lift 0.5 and 25.5, which is maxH minus 1.5. At the foot
        // or the top of the ladder they move at a quarter amplitude.
        float g = h > 0.5f && h < maxH - 1.5f ? 1f : 0.25f;
        float phase = wave(t, 0.7142857142857143, 0.0) * g;
        TownPose.rootDy -= s * h * PX;
        TownPose.rAP += s * (150f + 22f * phase);
        TownPose.rAR += s * -6f;
        TownPose.rElbow += s * (30f - 20f * phase);
        TownPose.lAP += s * (150f - 22f * phase);
        TownPose.lAR += s * -6f;
        TownPose.lElbow += s * (30f + 20f * phase);
        // Each leg lifts only on its half of the wave: negative phase drives the right leg and
        // positive phase the left, so the legs alternate.
        TownPose.rLP += s * (40f + 30f * Math.max(0f, -phase));
        TownPose.rKnee += s * (10f + 60f * Math.max(0f, -phase));
        TownPose.lLP += s * (40f + 30f * Math.max(0f, phase));
        TownPose.lKnee += s * (10f + 60f * Math.max(0f, phase));
        TownPose.lean += s * -6f;
        TownPose.hP += s * -24f;
        // Once on top, the right arm gains an extra waving motion over the climbing pose.
        if (top) {
            TownPose.rAP += s * (10f + 10f * wave(t, 1.0, 0.0));
            TownPose.rAR += s * -16f;
            TownPose.rElbow += s * -20f;
            TownPose.hP += s * 18f;
        }
    }

    private static void ram(double t, float s) {
        float since = BattleClient.since(BattleClient.boumAt, 0f);
        // cock rises 0→1 over the 12 ticks after boumAt, then falls back to 0 over ticks 12 to 14.
        // thrust is a half sine from 12 to 22 that peaks at 17. At since 6, spread is 81. At since
        // 17, it is 68.
        float cock = since < 12f ? since / 12f
                : since < 14f ? 1f - (since - 12f) / 2f : 0f;
        float thrust = since >= 12f && since < 22f
                ? (float) Math.sin((since - 12f) / 10f * Math.PI) : 0f;
        float spread = 74f + 14f * cock - 6f * thrust;
        TownPose.rAP += s * spread;
        TownPose.lAP += s * spread;
        TownPose.rAR += s * -6f;
        TownPose.lAR += s * -6f;
        TownPose.rElbow += s * (34f + 20f * cock - 24f * thrust);
        TownPose.lElbow += s * (34f + 20f * cock - 24f * thrust);
        TownPose.lean += s * (18f - 8f * cock + 8f * thrust);
        TownPose.hP += s * (-14f + 4f * cock);
        TownPose.rLP += s * (18f + 6f * thrust);
        TownPose.lLP += s * (-16f - 6f * thrust);
        TownPose.rootDy += s * 1.5f;
        TownPose.hY += s * 3f * wave(t, 5.0, 0);
    }

    private static void rampart(int slot, double t, float s) {
        float prod = BattleCast.pushK(slot, 0f);
        // imp is scaled down by (1 - prod), so at full push (prod 1) the figure ignores volleys,
        // and its hold pitch reaches 100 with the elbows nearly straight at 6.
        float imp = incoming(slot) * (1f - prod), r = 1f - imp;
        float hold = 60f + 40f * prod + 4f * wave(t, 4.8, 0.0);
        TownPose.rAP += s * (r * hold + imp * 40f);
        TownPose.rAR += s * -4f;
        TownPose.rElbow += s * (r * (50f - 44f * prod) + imp * 30f);
        TownPose.lAP += s * (r * (60f + 40f * prod - 4f * wave(t, 4.8, 0.0)) + imp * 150f);
        TownPose.lAR += s * (r * -4f + imp * -8f);
        TownPose.lElbow += s * (r * (50f - 44f * prod) + imp * 10f);
        TownPose.lean += s * (14f + 10f * prod - 8f * imp);
        TownPose.hP += s * (12f - 10f * imp);
    }

    private static void flag(double t, float s) {
        // The same ±4 flutter is added to both arms, so they move together with the flagpole.
        float f = wave(t, 0.625, 0.0) * 4f;
        TownPose.rAP += s * (62f + f);
        TownPose.rAR += s * -4f;
        TownPose.rAY += s * 12f;
        TownPose.rElbow += s * 38f;
        TownPose.lAP += s * (96f + f);
        TownPose.lAR += s * 4f;
        TownPose.lAY += s * 22f;
        TownPose.lElbow += s * 26f;
        TownPose.twist += s * 8f;
        TownPose.hP += s * -4f;
        TownPose.hY += s * 10f * wave(t, 6.0, 0.2);
    }

    private static void ko(float since, double t, float s) {
        // The stages are a flinch over ticks 0–12 that peaks at tick 6, a downed stage until 110,
        // getting up until 140, and then a recovered idle.
        if (since < 12f) {
            float k = (float) Math.sin(Math.PI * since / 12.0);
            TownPose.rAP += s * (40f + 90f * k);
            TownPose.rAR += s * (-4f - 30f * k);
            TownPose.lAP += s * (30f + 110f * k);
            TownPose.lAR += s * (10f + 40f * k);
            TownPose.lean += s * -16f * k;
            TownPose.hP += s * -20f * k;
            TownPose.rLP += s * -14f * k;
            TownPose.lLP += s * 20f * k;
            return;
        }
        if (since < 110f) {
            // k reaches 0.5 at tick 16. After that, the leg fields are assigned outright rather
            // than added, and they are not scaled by s.
            float k = Math.min(1f, (since - 12f) / 8f);
            if (k > 0.5f) {
                TownPose.sitting = true;
                TownPose.rLP = 82f;
                TownPose.lLP = 82f;
                TownPose.rLR = 10f;
                TownPose.lLR = -10f;
            } else crouch(k * 1.4f);
            TownPose.rAP += s * -32f * k;
            TownPose.lAP += s * -32f * k;
            TownPose.rAR += s * 16f * k;
            TownPose.lAR += s * 16f * k;
            float breath = wave(t, 0.9090909090909091, 0.0), sway = wave(t, 0.9090909090909091, 0.25);
            TownPose.hY += s * 18f * breath * k;
            TownPose.hP += s * (6f + 9f * sway) * k;
            TownPose.lean += s * (-6f + 3f * sway) * k;
            TownPose.twist += s * 4f * breath * k;
            return;
        }
        if (since < 140f) {
            // k falls from 1 to 0 over ticks 110 to 140, so the crouch unwinds as the figure
            // stands.
            float k = 1f - (since - 110f) / 30f;
            crouch(k);
            TownPose.lean += s * (30f * k + 8f);
            TownPose.hP += s * (10f * k + 12f);
            TownPose.rAP += s * (20f + 40f * k);
            TownPose.lAP += s * (20f + 40f * k);
            return;
        }
        float hop = wave(t, 0.5, 0.0);
        TownPose.rAP += s * (22f + 10f * hop);
        TownPose.lAP += s * (22f - 10f * hop);
        TownPose.rAR += s * -10f;
        TownPose.lAR += s * -10f;
        TownPose.lean += s * 10f;
        TownPose.hP += s * 16f;
    }

    private static void crouch(float k) {
        TownPoses.crouch(k);
    }

    private static void bandaged(double t, float s) {
        double p = TownPoses.cyc(t, 6.0);
        // The right arm is lifted to bandage the head only within the window from 1 to 3 of the
        // 6-long cycle, peaking at a pitch of 148.
        float b2 = win(p, 1.0, 3.0, 0.4);
        TownPose.rAP += s * (8f + 140f * b2);
        TownPose.rAR += s * -30f * b2;
        TownPose.rElbow += s * 100f * b2;
        TownPose.rAY += s * 20f * b2;
        TownPose.lAP += s * 8f;
        TownPose.lean += s * 4f;
        TownPose.hP += s * (6f + 6f * b2);
        TownPose.hY += s * 8f * wave(t, 7.0, 0.0);
    }

    private static void salute(double t, float s) {
        double p = TownPoses.cyc(t, 4.0);
        // The arm salute occupies 0–2 of the 4-long cycle, and the bow follows in 2–3.2. The two
        // have 0.3 fades and do not overlap at full strength.
        float arm = win(p, 0.0, 2.0, 0.3);
        float bow = win(p, 2.0, 3.2, 0.3);
        TownPose.rAP += s * (140f * arm + 20f * bow);
        TownPose.rAR += s * -40f * arm;
        TownPose.rAY += s * 30f * arm;
        TownPose.rElbow += s * 110f * arm;
        TownPose.lean += s * 26f * bow;
        TownPose.hP += s * (6f * arm + 10f * bow);
        TownPose.lAP += s * 6f;
    }

    private static void duel(int slot, double t, float s) {
        boolean att = slot >= 0 && BattleCast.side(slot) == 1;
        // Attackers are offset by 1.2, half of the 2.4 period, so the two sides' strikes and
        // parries alternate.
        double p = TownPoses.cyc(t + (att ? 1.2 : 0), 2.4);
        float guard = wave(t, 0.8333333333333334, 0.0);
        // strike is a half sine over p 0.3–0.9 that peaks at 0.6, and parade is one over 1.5–1.9
        // that peaks at 1.7. Outside these ranges both are 0.
        float strike = p >= 0.3 && p < 0.9 ? (float) Math.sin((p - 0.3) / 0.6 * Math.PI) : 0f;
        float parade = p >= 1.5 && p < 1.9 ? (float) Math.sin((p - 1.5) / 0.4 * Math.PI) : 0f;
        TownPose.rAP += s * (58f + 4f * guard + 36f * strike + 70f * parade);
        TownPose.rAR += s * (-4f - 30f * parade);
        TownPose.rAY += s * (6f - 6f * strike + 30f * parade);
        TownPose.rElbow += s * 26f * (1f - strike);
        TownPose.lAP += s * (24f - 30f * strike);
        TownPose.lAR += s * (34f + 10f * strike);
        TownPose.lElbow += s * 40f;
        TownPose.rLP += s * (16f + 14f * strike - 8f * parade);
        TownPose.lLP += s * (-16f - 6f * strike - 6f * parade);
        TownPose.twist += s * (-14f - 6f * strike);
        TownPose.lean += s * (4f + 10f * strike - 8f * parade);
        TownPose.hY += s * 12f;
        TownPose.hP += s * -6f * parade;
        TownPose.rootDy += s * (1.2f - 0.5f * guard + 2.4f * strike);
        // Only slots 0 and 7 react to the bong cue, and only when their side matches bongVictim.
        // They recoil over 16 ticks, peaking at tick 8.
        if (slot == 0 || slot == 7) {
            float since = BattleClient.since(BattleClient.bongAt, 0f);
            if (since < 16f && BattleCast.side(slot) == BattleCast.bongVictim()) {
                float k = (float) Math.sin(Math.PI * since / 16.0);
                TownPose.hP += s * -24f * k;
                TownPose.lean += s * -14f * k;
                TownPose.lAP += s * 60f * k;
                TownPose.lAR += s * 30f * k;
            }
        }
    }

    private static void cheer(double t, float s) {
        float hop = wave(t, 0.625, 0.0);
        // push keeps only the positive half of a quarter-offset wave, so rootDy shifts by up to
        // 1.4 once per cycle.
        float push = Math.max(0f, wave(t, 0.625, 0.25));
        TownPose.rAP += s * (150f + 20f * hop);
        TownPose.rAR += s * -10f;
        TownPose.lAP += s * (110f - 20f * hop);
        TownPose.lAR += s * 14f;
        TownPose.rootDy -= s * 1.4f * push;
        TownPose.hP += s * -12f;
        TownPose.twist += s * 6f * hop;
    }

    private static void helpUp(float since, float s) {
        float down = Math.min(1f, since / 12f);
        float offer = since < 30f ? 0f : Math.min(1f, (since - 30f) / 30f);
        // lift is down times (1 - offer). At since 45, down is 1 and offer is 0.5, so lift is 0.5
        // and the figure half-rises as it reaches out.
        float lift = down * (1f - offer);
        TownPose.lean += s * (4f + 34f * lift);
        TownPose.hP += s * (4f + 20f * lift);
        TownPose.rAP += s * (50f + 30f * offer);
        TownPose.rAR += s * -6f;
        // offer*(1-offer) peaks at 0.25 when offer is 0.5, giving an elbow bump of 7.5 that
        // returns to 10 once offer reaches 1.
        TownPose.rElbow += s * (10f + 30f * offer * (1f - offer));
        TownPose.lAP += s * (10f);
        TownPose.rLP += s * 12f * lift;
        TownPose.lLP += s * -8f * lift;
    }
}
