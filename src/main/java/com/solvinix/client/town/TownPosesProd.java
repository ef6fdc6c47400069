/*
 * Builds the work animations of town figures from a phase value u. activity picks a routine by
 * activity code and adds that routine's joint angles, scaled by weight w, to the shared static
 * fields of TownPose. Several routines can therefore be blended by calling it with weights that
 * share the total. Each routine cuts u into a repeating sequence with TownPoses.cyc and fades
 * between sub-actions with win windows. The predicates test the same timing constants, so callers
 * can line events up with the motion. Pickaxe poses interpolate between stored wind-up and strike
 * keys through static scratch state (KEY1, KEY2, blendA, blendB) that pick refills on each call.
 */
package com.solvinix.client.town;

final class TownPosesProd {
    private TownPosesProd() {}

    /**
     * True in the felling pause, from 8.2 to 11.8 of the 12-unit sequence, keeping 0.2 clear of
     * the last swing and of the loop back.
     */
    static boolean fellResting(double u)                { double c = TownPoses.cyc(u, FELL_SEQ); return c >= FELL_SWINGS_END + 0.2 && c < FELL_SEQ - 0.2; }
    /** vrai si un coup de hache tombe entre up et u */
    static boolean fellHit(double u, double up)         { for (int k = 0; k < 5; k++) if (crossed(u, up, FELL_SEQ, FELL_HIT + k * FELL_P)) return true; return false; }
    /**
     * Strike points fall at 1.15, 2.95, 4.75, 6.55 and 8.35 of each 14-unit sequence, one per 1.8
     * swing and all before the swings end at 9.0.
     */
    static boolean pickHit(double u, double up)         { for (int k = 0; k < 5; k++) if (crossed(u, up, PICK_SEQ, PICK_HIT + k * PICK_P)) return true; return false; }
    /**
     * True from 10.2 to 12.8, inside the rest part after the swings.
     */
    static boolean pickInspect(double u)                { double c = TownPoses.cyc(u, PICK_SEQ); return c >= PICK_SWINGS_END + 1.2 && c < PICK_SEQ - 1.2; }
    /**
     * True from 6.2 to 8.0 of the 9-unit shearing cycle.
     */
    static boolean shearShowing(double u)               { double c = TownPoses.cyc(u, SHEAR_P); return c >= SHEAR_COMB_END + 0.2 && c < SHEAR_P - 1.0; }
    /** vrai si un coup de peigne tombe entre up et u, pendant la phase de peignage */
    static boolean combStroke(double u, double up)      { return TownPoses.cyc(u, SHEAR_P) < SHEAR_COMB_END - 0.2 && crossed(u, up, COMB_P, 0); }
    /**
     * True from the pick at 2.0 to the drop at 3.4 of the 5-unit cycle.
     */
    static boolean eggInHand(double u)                  { double c = TownPoses.cyc(u, EGG_P); return c >= EGG_PICK && c < EGG_DROP; }
    /**
     * True from the lift at 0.9 to the set-down at 3.4 of the 6-unit cycle.
     */
    static boolean stackHolding(double u)               { double c = TownPoses.cyc(u, STACK_P); return c >= STACK_LIFT && c < STACK_SET; }
    /**
     * Compares the period slots of u and up after shifting by at, so it is true when some at +
     * n·period lies in (up, u], or the reverse span if up is larger. Example: period 12, at 1.0,
     * up 0.9, u 1.1 gives floors -1 and 0. Any jump of a whole period or more always counts.
     */
    static boolean crossed(double u, double up, double period, double at) { return Math.floor((u - at) / period) != Math.floor((up - at) / period); }
    /**
     * Weight for the span a to b, built as the product of an eased ramp starting at a and another
     * ending at b, each r wide. It fades in after a and out before b, with the exact shape set by
     * TownClient.ease.
     */
    private static float win(double c, double a, double b, double r) { return TownClient.ease((float) ((c - a) / r)) * TownClient.ease((float) ((b - c) / r)); }
    /**
     * Sine of u with the given period; phase is a fraction of a period, so 0.25 shifts it by a
     * quarter cycle.
     */
    private static float wave(double u, double period, double phase) { return (float) Math.sin((u / period + phase) * Math.PI * 2); }
    private static void crouch(float k) { TownPoses.crouch(k); }

    /**
     * Timings are in units of u. Five felling swings of 1.6 fill 0 to 8.0 of a 12-unit sequence,
     * and the rest is a pause.
     */
    static final double FELL_SEQ = 12;
    static final double FELL_P = 1.6;
    static final double FELL_HIT = 1.0;
    static final double FELL_SWINGS_END = 8.0;
    /**
     * Five pickaxe swings of 1.8 fill exactly 0 to 9.0 of a 14-unit sequence.
     */
    static final double PICK_SEQ = 14;
    static final double PICK_P = 1.8;
    static final double PICK_HIT = 1.15;
    static final double PICK_SWINGS_END = 9.0;
    /**
     * Combing lasts until 6.0 of a 9-unit cycle, with a stroke every 1.4.
     */
    static final double SHEAR_P = 9.0;
    static final double COMB_P = 1.4;
    static final double SHEAR_COMB_END = 6.0;
    static final double SHEAR_DROP = 8.0;
    static final double EGG_P = 5.0;
    static final double EGG_PICK = 2.0;
    static final double EGG_DROP = 3.4;
    static final double STACK_P = 6.0;
    static final double STACK_LIFT = 0.9;
    static final double STACK_SET = 3.4;

    /**
     * Five codes 0 to 4, the same range pick accepts for mineH.
     */
    static final byte PV_SOL = 0;
    static final byte PV_FACE = 1;
    static final byte PV_FACE_BAS = 2;
    static final byte PV_HAUT = 3;
    static final byte PV_PLAFOND = 4;

    /**
     * Time after a pick strike during which both keys stay at full weight, so the strike pose
     * holds before recovery.
     */
    static final double PICK_BITE = 0.10;
    private static final float PICK_GARDE = 0.30f;

    /** ajoute à la pose courante l'activité a, pondérée par w */
    static void activity(TownClient.Fig f, int a, double t, double u, float w) {
        // Codes outside 52 to 57 add nothing.
        switch (a) {
            case 52: fell(f, t, u, w); break;
            case 53:
                // Profession 39 holds both arms low and rolled out, the same targets carry uses
                // for it. Other professions raise the right arm to 86 and let the left arm sway
                // slowly.
                if (TownIds.metier(f.metier) == 39) {
                    TownPose.rAP += w * 28f; TownPose.rAR += w * -30f;
                    TownPose.lAP += w * 28f; TownPose.lAR += w * -30f;
                    TownPose.lean += w * 8f;
                } else {
                    TownPose.rAP += w * 86f; TownPose.rAR += w * -4f;
                    TownPose.lAP += w * (12f + 4f * wave(u, 6.0, 0)); TownPose.lAR += w * 4f;
                    TownPose.lean += w * 6f;
                }
                // Head pitch, twist and head yaw follow 6- and 7-unit waves for every profession.
                TownPose.hP += w * 4f;
                TownPose.twist += w * 4f * wave(u, 6.0, 0.25);
                TownPose.hY += w * 18f * wave(u, 7.0, 0.2);
                break;
            case 54: shear(u, w); break;
            case 55: eggs(u, w); break;
            case 56: pick(f, t, u, w); break;
            case 57: stack(u, w); break;
            default: break;
        }
    }

    private static void fell(TownClient.Fig f, double t, double u, float w) {
        // sw fades the swinging in and out over 0 to 8; rest is its complement and drives the
        // pause.
        double cs = TownPoses.cyc(u, FELL_SEQ);
        float sw = win(cs, 0, FELL_SWINGS_END, 0.35);
        float rest = 1 - sw;
        // Each 1.6 swing has three parts: wind-up to 0.85, strike to FELL_HIT, then recovery.
        double c = cs % FELL_P;
        float arm, tw, ln;
        // armé, frappe, puis retour à la garde
        if (c < 0.85) {
            float e = TownClient.ease((float) (c / 0.85));
            arm = 55f + 100f * e; tw = 22f * e; ln = -4f * e;
        } else if (c < FELL_HIT) {
            float k = (float) ((c - 0.85) / (FELL_HIT - 0.85));
            arm = 155f - 95f * k * k; tw = 22f - 40f * k; ln = -4f + 20f * k;
        } else {
            float k = (float) ((c - FELL_HIT) / (FELL_P - FELL_HIT));
            float e = TownClient.ease(k);
            // Recovery eases the arm from 60 to 55 with a 3-degree sine dip mid-way, and returns
            // twist and lean to zero.
            arm = 60f - 5f * e - 3f * (float) Math.sin(k * Math.PI);
            tw = -18f + 18f * e; ln = 16f - 16f * e;
        }
        // The leg stagger applies for the whole activity, not only during swings.
        TownPose.rLP += w * -10f; TownPose.lLP += w * 12f;
        TownPose.rAP += w * sw * arm; TownPose.rAR += w * sw * -22f;
        TownPose.lAP += w * sw * (arm - 8f); TownPose.lAR += w * sw * -30f;
        TownPose.twist += w * sw * tw; TownPose.lean += w * sw * ln;
        TownPose.hP += w * sw * 14f; TownPose.hY += w * sw * -8f;
        pickSteady(f, t, w * sw);

        // In the pause, the left arm rises to wipe from 9.0 to 10.4. The head then looks up from
        // 10.4 to 11.6, reaching a pitch of 6 - 34 = -28 at full look.
        float wipe = win(cs, 9.0, 10.4, 0.3);
        float look = win(cs, 10.4, 11.6, 0.3);
        TownPose.rAP += w * rest * 32f; TownPose.rAR += w * rest * -10f;
        TownPose.lAP += w * rest * (30f + 120f * wipe); TownPose.lAR += w * rest * (-28f - 14f * wipe);
        TownPose.lean += w * rest * (8f - 6f * look);
        TownPose.hP += w * rest * (6f - 34f * look + 8f * wipe);
        TownPose.hY += w * rest * 10f * look;
    }

    private static void shear(double u, float w) {
        // Three windows: comb 0 to 6, show 6 to 7.6, put down 7.6 to 9.
        double c = TownPoses.cyc(u, SHEAR_P);
        float comb = win(c, 0, SHEAR_COMB_END, 0.35), show = win(c, 6.0, 7.6, 0.3), put = win(c, 7.6, 9.0, 0.3);
        // side runs a quarter period ahead of stroke, so the right arm's yaw and pitch trace a
        // loop while combing.
        float stroke = wave(u, COMB_P, 0), side = wave(u, COMB_P, 0.25);
        crouch(w * (0.55f * comb + 0.3f * put));
        TownPose.lean += w * (28f * comb + 4f * show + 30f * put);
        TownPose.hP += w * (30f * comb - 6f * show + 24f * put);
        TownPose.lAP += w * (62f * comb + 20f * show + 20f * put);
        TownPose.lAR += w * -8f * comb;
        TownPose.rAP += w * (comb * (58f + 14f * stroke) + 95f * show + 40f * put);
        TownPose.rAR += w * (-12f * comb - 10f * show + 10f * put);
        TownPose.rAY += w * comb * 8f * side;
        TownPose.twist += w * (comb * 6f * stroke - 14f * put);
        TownPose.hY += w * (6f * show - 14f * put);
    }

    private static void eggs(double u, float w) {
        double c = TownPoses.cyc(u, EGG_P);
        // bend and reach stoop to the egg between 0.4 and 2.4; put sets it down from 2.6 to 3.6;
        // look turns the head from 3.8 to 5.0.
        float bend = win(c, 0.4, 2.4, 0.4), reach = win(c, 1.2, 2.2, 0.25);
        float put = win(c, 2.6, 3.6, 0.3), look = win(c, 3.8, 5.0, 0.3);
        crouch(w * 0.5f * bend);
        TownPose.lean += w * 48f * bend;
        TownPose.hP += w * (28f * bend + 10f * put);
        // The left arm stays 26 forward through the whole cycle.
        TownPose.lAP += w * (26f + 10f * put);
        TownPose.lAR += w * 4f;
        TownPose.rAP += w * (bend * (60f + 20f * reach) + 45f * put);
        TownPose.rAR += w * (-6f * bend - 40f * put);
        TownPose.hY += w * 26f * look * wave(u, EGG_P, 0.1);
    }

    // deux clés (armé, frappe) de 11 canaux par hauteur de veine
    private static final float[][][] PICK_KEYS = {
        {
          {74.3f, -0.8f, -17.3f, 92.4f, -1.9f, 64.7f, 3.5f, 15.9f, 8.2f, 19.8f, 34.7f}, {49.3f, -16.1f, 41.8f, 51.0f, -21.2f, 87.0f, 20.0f, -31.8f, 37.9f, 22.3f, 171.0f}
        },
        {
          {33.7f, 78.7f, -39.3f, 83.8f, 1.3f, 11.7f, -14.5f, 40.3f, -1.3f, 19.3f, 99.9f}, {22.5f, 100.0f, 5.3f, 96.5f, -29.1f, 50.6f, -10.5f, -0.7f, -0.1f, 20.9f, 64.3f}
        },
        {
          {20.5f, 86.0f, -63.7f, 74.0f, -4.9f, 20.1f, -1.0f, 31.4f, 9.1f, 26.7f, 77.1f}, {40.9f, 89.5f, -46.1f, 74.2f, -9.8f, 45.0f, -5.9f, 16.8f, 20.3f, 29.1f, 85.9f}
        },
        {
          {74.5f, 13.4f, 84.4f, 149.4f, -12.0f, 64.6f, -19.5f, 44.9f, -30.9f, 24.0f, 81.6f}, {84.6f, 48.8f, 7.1f, 90.8f, -10.7f, 40.8f, -3.4f, 22.2f, -39.3f, 17.6f, 112.6f}
        },
        {
          {-6.8f, 7.1f, 1.9f, 36.8f, -17.1f, 80.0f, 11.9f, 9.6f, -23.3f, 22.2f, 104.1f}, {131.5f, 1.9f, 1.8f, 105.6f, -10.2f, 75.0f, -7.9f, -10.7f, -43.2f, 22.2f, 229.9f}
        }
    };

    // variantes pour un mineur collé à la paroi (voir tight)
    private static final float[][][] PICK_KEYS_TIGHT = {
        PICK_KEYS[0],
        {
          {-42.2f, 64.3f, -57.5f, 76.1f, 5.3f, 13.0f, -18.7f, 44.1f, 4.7f, 21.0f, 48.3f}, {30.5f, 103.9f, -5.2f, 111.3f, -45.2f, 41.0f, -19.9f, 33.1f, -5.2f, 35.2f, 95.9f}
        },
        {
          {-48.1f, 117.0f, -72.9f, 115.8f, -0.7f, 7.6f, -16.0f, 45.0f, 15.3f, 18.5f, 43.7f}, {9.7f, 62.3f, -43.5f, 27.6f, 0.5f, 36.4f, -13.0f, 12.5f, 25.9f, 37.0f, 63.0f}
        },
        {
          {-13.0f, 20.0f, 142.9f, 146.9f, -0.5f, 64.4f, -20.0f, 45.1f, -25.8f, 27.2f, 53.3f}, {25.2f, 127.9f, -0.7f, 96.6f, -5.0f, 42.3f, -18.8f, 27.6f, -36.1f, 15.1f, 107.3f}
        },
        PICK_KEYS[4]
    };

    /**
     * Scratch keys that pick rebuilds in full on each call before reading them. They are shared
     * static state, so one pick call must finish before the next starts.
     */
    private static final float[] KEY1 = new float[11], KEY2 = new float[11];
    /**
     * Five entries each, indexed like the height rows. The _TIGHT arrays below match them in rows
     * 0 and 4, as the tight keys do.
     */
    static final float[] PICK_IMPACT_F = {0.98f, 0.95f, 0.95f, 0.95f, 1.14f};
    static final float[] PICK_IMPACT_R = {0.07f, 0.39f, 0.39f, 0.36f, 0.14f};
    static final float[] PICK_IMPACT_U = {0.00f, 1.43f, 0.74f, 2.08f, 2.00f};
    static final float[] PICK_IMPACT_R_TIGHT = {0.07f, 0.41f, 0.35f, 0.39f, 0.14f};
    static final float[] PICK_IMPACT_U_TIGHT = {0.00f, 1.90f, 0.69f, 2.08f, 2.00f};
    /**
     * Tool tilt in the low rest pose for each height. PICK_TILT_SHARED is the standing rest tilt
     * used for every height.
     */
    private static final float[] PICK_TILT_REST = {110f, 45f, 45f, 45f, 110f};
    private static final float PICK_TILT_SHARED = 70f;

    /**
     * Right-arm pitch for each height when lowered at rest.
     */
    private static final float[] PICK_ARM_LOW   = {36f, -20f, -20f, -20f, 36f};

    /**
     * Standing rest pitch of the right arm, moved by tight from -8 toward -20; k = 0.5 gives -14.
     */
    private static final float REST_ARM = -8f, REST_ARM_TIGHT = -20f;

    // poids des deux clés dans un coup : armé (blendA), frappe (blendB), puis retour
    private static float blendA, blendB;
    /**
     * Sets blendA and blendB for a phase c within one 1.8 swing, and must run before pickCh reads
     * them. A eases up to 1.0, then B squares from 0 to 1 by PICK_HIT. Both stay at 1 for
     * PICK_BITE and then ease back to 0 together by 1.8.
     */
    private static void pickBlend(double c) {
        if (c < 1.0) { blendA = TownClient.ease((float) c); blendB = 0; }
        else if (c < PICK_HIT) { float k = (float) ((c - 1.0) / (PICK_HIT - 1.0)); blendA = 1; blendB = k * k; }
        else if (c < PICK_HIT + PICK_BITE) { blendB = 1; blendA = 1; }
        else { blendA = blendB = 1 - TownClient.ease((float) ((c - PICK_HIT - PICK_BITE) / (PICK_P - PICK_HIT - PICK_BITE))); }
    }

    /**
     * Clamps (0.45 - mineBack)/0.25 to the range 0 to 1. mineBack 0.45 or more gives 0, 0.20 or
     * less gives 1, and 0.325 gives 0.5.
     */
    static float tight(TownClient.Fig f) { return Math.max(0f, Math.min(1f, (0.45f - f.mineBack) / 0.24999999f)); }

    /**
     * With A = B = 0 it returns base, 30% of the way from strike p2 toward wind-up p1. A = 1, B =
     * 0 gives p1, and A = B = 1 gives p2. Equal A and B during recovery slide from p2 back to
     * base. In row 0, channel 0, p1 74.3 and p2 49.3 give a base of 56.8.
     */
    private static float pickCh(float[] p1, float[] p2, int i) {
        float base = p2[i] + 0.3f * (p1[i] - p2[i]);
        return base + blendA * (p1[i] - base) + blendB * (p2[i] - p1[i]);
    }

    private static void pick(TownClient.Fig f, double t, double u, float w) {
        // Heights outside 0 to 4 fall back to row 1.
        int v = f.mineH >= 0 && f.mineH <= 4 ? (int) f.mineH : 1;
        double cs = TownPoses.cyc(u, PICK_SEQ);
        float sw = win(cs, 0, PICK_SWINGS_END, 0.35);
        float rest = 1 - sw;
        float ws = w * sw;
        // 1.8 equals PICK_P, so each swing restarts the key blend.
        pickBlend(cs % 1.8);

        // Each channel moves toward its tight value by k. Rows 0 and 4 of PICK_KEYS_TIGHT are the
        // same arrays as in PICK_KEYS, so tightness changes nothing there.
        float k = tight(f);
        float[] p1 = KEY1, p2 = KEY2;
        for (int i = 0; i < 11; i++) {
            p1[i] = PICK_KEYS[v][0][i] + k * (PICK_KEYS_TIGHT[v][0][i] - PICK_KEYS[v][0][i]);
            p2[i] = PICK_KEYS[v][1][i] + k * (PICK_KEYS_TIGHT[v][1][i] - PICK_KEYS[v][1][i]);
        }
        // Channels 0 to 8 drive the arms, lean, twist and head pitch; the left-arm yaw is scaled
        // to 60%.
        TownPose.rAP += ws * pickCh(p1, p2, 0); TownPose.rAR += ws * pickCh(p1, p2, 1); TownPose.rAY += ws * pickCh(p1, p2, 2);
        TownPose.lAP += ws * pickCh(p1, p2, 3); TownPose.lAR += ws * pickCh(p1, p2, 4); TownPose.lAY += ws * 0.6f * pickCh(p1, p2, 5);
        TownPose.lean += ws * pickCh(p1, p2, 6); TownPose.twist += ws * pickCh(p1, p2, 7); TownPose.hP += ws * pickCh(p1, p2, 8);
        pickSteady(f, t, ws);

        // Rest windows: lower from 9.3 to 12.0, hold from 10.6 to 12.8, wipe from 12.8 to 14.
        float low = win(cs, PICK_SWINGS_END + 0.3, PICK_SEQ - 2.0, 0.4);
        float hold = win(cs, PICK_SWINGS_END + 1.6, PICK_SEQ - 1.2, 0.3);
        float wipe = win(cs, PICK_SEQ - 1.2, PICK_SEQ, 0.3);
        crouch(w * rest * 0.8f * low);
        // écart des jambes (canal 9), avec l'abaissement du bassin qui va avec
        float spread = -0.5f * ws * pickCh(p1, p2, 9);
        TownPose.rLP += spread; TownPose.lLP -= spread;
        // 12(1 - cos spread) is zero with no spread and the same for either sign; a 10-degree
        // spread adds about 0.18.
        TownPose.rootDy += 12f - 12f * (float) Math.cos(Math.toRadians(spread));
        // A tight miner bows less: at k = 1 the rest lean keeps only 15%.
        float bow = 1 - 0.85f * k;
        TownPose.lean += w * rest * (34f * bow * low - 4f * wipe);
        TownPose.hP += w * rest * (34f * low - 24f * hold + 6f * wipe);
        TownPose.lAP += w * rest * (40f * low + 45f * hold + 150f * wipe);
        TownPose.lAR += w * rest * (-10f * hold - 40f * wipe);
        TownPose.lAY -= w * rest * 18f * hold;
        float stand = REST_ARM + k * (REST_ARM_TIGHT - REST_ARM);
        TownPose.rAP += w * rest * (stand + (PICK_ARM_LOW[v] - stand) * low);
        TownPose.rAR += w * rest * -2f;

        // Tool tilt uses channel 10 during swings. At rest it is 70 when standing and
        // PICK_TILT_REST[v] when fully low.
        float work = sw * pickCh(p1, p2, 10) + rest * (PICK_TILT_SHARED + low * (PICK_TILT_REST[v] - PICK_TILT_SHARED));
        // Assigned rather than added: at w = 0 the tool stays at 85, and a later activity call
        // replaces the value instead of blending with it.
        TownPose.tool = 85f + w * (work - 85f);
    }

    private static void pickSteady(TownClient.Fig f, double t, float ws) {
        // tremblé des bras à deux fréquences et tête qui balance
        float sp = TownPoses.sp(f);
        // The sp term staggers the tremor phase between figures. roll spans 0 to about 5.7 degrees
        // and pitch about ±2.9, with the two arms pitching in opposite directions.
        double age = t * 20 + sp * 37f;
        float roll = (float) Math.toDegrees(Math.cos(age * 0.09) * 0.05 + 0.05);
        float pitch = (float) Math.toDegrees(Math.sin(age * 0.067) * 0.05);
        TownPose.rAR -= ws * roll; TownPose.lAR -= ws * roll;
        TownPose.rAP -= ws * pitch; TownPose.lAP += ws * pitch;
        TownPose.hY -= ws * 16f * (float) Math.sin(t * 0.7 + sp);
        // Figures whose look is elder get lean -13 and both arm pitches -6.
        if (f.look != null && f.look.elder) { TownPose.lean -= ws * 13f; TownPose.rAP -= ws * 6f; TownPose.lAP -= ws * 6f; }
        // Assigned with the current weight, so the last caller decides aimLock.
        TownPose.aimLock = ws;
    }

    private static void stack(double u, float w) {
        // lift picks up from 0 to 1.4, raise sets down from 1.2 to 3.6, and pat taps with the free
        // right arm from 4.2 to 5.4.
        double c = TownPoses.cyc(u, STACK_P);
        float lift = win(c, 0, 1.4, 0.3), raise = win(c, STACK_LIFT + 0.3, STACK_SET + 0.2, 0.3);
        float pat = win(c, STACK_SET + 0.8, STACK_P - 0.6, 0.25);
        // A fast 0.35-period jiggle of up to 5 degrees while placing, from 2.7 to 3.6.
        float push = 5f * win(c, 2.7, STACK_SET + 0.2, 0.2) * wave(u, 0.35, 0);
        crouch(w * 0.4f * lift);
        TownPose.lean += w * (42f * lift + 4f * raise - 2f * pat);
        TownPose.hP += w * (30f * lift - 10f * raise - 4f * pat);
        // bras chargés pendant la levée et la pose, libres sinon
        float load = Math.min(1f, lift + raise), free = 1f - load;
        // Both arms share this pitch: 70 while lifting and about 100 while raising.
        float both = 70f * lift + (100f + push) * raise;
        TownPose.rAP += w * (both + free * (20f + 50f * pat + 6f * pat * wave(u, 0.5, 0)));
        TownPose.rAR += w * (-18f * load - 6f * free);
        TownPose.lAP += w * (both + free * 16f);
        TownPose.lAR += w * -18f * load;
    }

    /** transport : les bras maintiennent le chargement, selon le porteur */
    static void carry(TownClient.Fig f) {
        // k grows with walking amplitude: 0 when standing, 0.5 at 14, and 1 from 28 up.
        float k = Math.min(1f, Math.max(0f, f.walkAmp / 28f));
        int m = TownIds.metier(f.metier);
        if (m == 39) {
            // Lerps the current arm angles toward fixed targets instead of adding, so at k = 1 the
            // arms take exactly the target values whatever pose was there.
            TownPose.rAP += k * (28f - TownPose.rAP); TownPose.rAR += k * (-30f - TownPose.rAR);
            TownPose.lAP += k * (28f - TownPose.lAP); TownPose.lAR += k * (-30f - TownPose.lAR);
            TownPose.lean += 8f * k;
        } else if (m == 38) {
            TownPose.rAP += k * (86f - TownPose.rAP); TownPose.rAR += k * (-4f - TownPose.rAR);
            TownPose.lean += 4f * k;
        } else {
            TownPose.rAP += k * (86f - TownPose.rAP); TownPose.rAR += k * (-4f - TownPose.rAR);
            TownPose.lean += 4f * k;
        }
    }

}
