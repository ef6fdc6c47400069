/*
 * Builds one figure's body pose by adding weighted angles and offsets into the shared static
 * fields of TownPose, for the figure's act and its tick count. activity splits the weight between
 * the figure's act and the conversation pose 10. weighted protects the leg fields when a seated
 * pose overwrites them. pose then routes the act by numeric range to garrison, work, work2, rival,
 * fieldPose, the other TownPoses* classes, or its own switch. Nearly every branch adds w times a
 * term, so several calls can be stacked and their weights sum, while a few branches assign or lerp
 * fields outright. posture runs separately and reshapes the result by group state, walking
 * activity and an active salute, using seed-derived helpers for stable per-figure timing.
 */
package com.solvinix.client.town;

/**
 * Composants de posture des figurants. Chaque activité ajoute ses angles à
 * {@link TownPose}, pondérés par son poids {@code w}.
 */
final class TownPoses {

    // -- Constantes des cycles ------------------------------------------------
    static final double FISH_PERIOD = 12.0;
    /**
     * DRY_HANG has to stay below DRY_PERIOD. Both dryHolding and dryCount compare the phase
     * cyc(ticks, DRY_PERIOD), which lies in [0, 8), against it, so a value of 8.0 or more would
     * never be reached.
     */
    static final double DRY_PERIOD = 8.0;
    static final double DRY_HANG = 5.6;          // linge à la corde
    /**
     * Sets the cycle length of garrison case 102. Its windows run up to 5.2 and its snap ends at
     * 4.5, so they fit inside one 6-tick volley.
     */
    static final double VOLLEY_P = 6.0;          // salve
    static final double VOLLEY_LOOSE = 3.6;
    /**
     * Sets the length of one sparring bout in garrison case 101. The attacker and defender roles
     * swap at every multiple of this value.
     */
    static final double SPAR_P = 1.6;            // sparring = corps-à-corps
    /**
     * Sets the cycle of fieldPose case 1. The throw ramp starts at 0.7 and the follow-through ramp
     * ends at 2.4, both inside the 2.4 period.
     */
    static final double SOW_P = 2.4;             // lancer de semence
    static final double SOW_THROW = 1.1;
    /**
     * fieldPose case 2 divides the phase by this value. Its breakpoints 0.45 and 0.53 are
     * therefore fractions of the 2.2-tick stroke, not ticks.
     */
    static final double HOE_P = 2.2;             // binage
    static final double HOE_HIT = 1.17;
    /**
     * Sets the cycle of fieldPose case 3, whose pour window runs from 1.0 to 4.8.
     */
    static final double WATER_P = 6.0;           // arrosage
    /**
     * Sets the cycle of fieldPose case 4. Its reach, yank and toss windows end by 3.0, which
     * leaves a short rest before the 3.6 wrap.
     */
    static final double WEED_P = 3.6;            // désherbage
    static final double WEED_TOSS = 2.4;         // lancer de la poignée
    /**
     * Used only as a sine period in fieldPose case 5 through wave, never as a phase window.
     */
    static final double REAP_P = 1.6;            // fauche
    /**
     * Sets the cycle of fieldPose case 7, whose grab, pull and drop windows end at 3.8.
     */
    static final double PULL_P = 4.0;            // arrachage de légumes
    static final double PULL_UP = 1.6;
    /**
     * Sets the cycle of fieldPose case 8. Its lift window runs from 1.2 to 5.2 and contains the
     * tip window.
     */
    static final double COMPOST_P = 7.0;         // apport de compost
    static final double COMPOST_TIP = 3.0;
    /**
     * Sets the cycle of fieldPose case 12, where the bend window covers 0.2 to 2.0 of the 3.0
     * ticks.
     */
    static final double GLEAN_P = 3.0;           // glanage
    /**
     * Sets the cycle of fieldPose case 13, whose windows all end by 2.9.
     */
    static final double PICK_P = 3.2;            // ramassage
    static final double PICK_UP = 1.1;

    /**
     * The constructor is private, so callers use the static members only and no instance exists.
     */
    private TownPoses() {}

    // -- Utilitaires ----------------------------------------------------------

    // Fenêtre de frappe de 10 sur 40 ; le décalage évite qu'une foule frappe
    // exactement à l'unisson.
    static boolean hammerOn(TownClient.Fig f, double c) {
        // Shifts the clock by 0.05 per unit of hammerSeqOffset, then tests the first 10 ticks of a
        // 40-tick loop. Example: c = 100 with offset 20 gives 101 % 40 = 21, so the result is
        // false. Java's % keeps the sign of the dividend, so a negative sum gives a negative
        // remainder, which also tests below 10.
        return (c + f.hammerSeqOffset * 0.05) % 40.0 < 10.0;
    }

    /**
     * Computes the same shifted 40-tick phase as hammerOn.
     */
    static float hammerW(TownClient.Fig f, double c) {
        double ph = (c + f.hammerSeqOffset * 0.05) % 40.0;
        // Multiplies two eased ramps. The first argument reaches 1 at ph = 0.35, and the second
        // falls back to 0 at ph = 10. At ph = 5 both arguments are about 14.3. Work cases 28 and
        // 29 use the result as on, with off = 1 - on.
        return TownClient.ease((float)(ph / 0.35)) * TownClient.ease((float)((10.0 - ph) / 0.35));
    }

    /** Décalage de phase stable (évite la synchro artificielle d'une foule). */
    static float sp(TownClient.Fig f) {
        // The low four seed bits give 0..15, and multiplying by 0.37 spreads the shift from 0 to
        // 5.55 ticks. Example: seed 43 has low bits 11, so the shift is 4.07.
        return (f.seed & 15) * 0.37F;
    }

    /** Phase cyclique dans [0, p). */
    static double cyc(double ticks, double p) {
        // Java % returns a negative remainder for negative ticks, so the next line adds p to bring
        // it back into range. Example: cyc(-1, 12) gives -1 % 12 = -1, which becomes 11.
        double x = ticks % p;
        return x < 0 ? x + p : x;
    }

    /** Index durable d'un cycle: ne change qu'à la frontière {@code p}. */
    static int cycIndex(double ticks, double p) {
        // floor keeps negative ticks consistent with cyc: ticks in (-p, 0) give -1, where a plain
        // int cast would give 0. Example: cycIndex(25, 12) = 2, and 25 - 2·12 = 1 equals cyc(25,
        // 12).
        return (int) Math.floor(ticks / p);
    }

    private static int hash(TownClient.Fig f, int salt) {
        // The salt is multiplied and added in int arithmetic, which wraps on overflow. The same
        // seed and salt therefore always feed the same value to TownIds.mix.
        return TownIds.mix(f.seed * 31 + salt * 0x9E3779B1);
    }

    /** Instant de la touche dans un cycle de pêche (5..8), stable par figurant. */
    static double fishBite(TownClient.Fig f, int k) {
        // Takes bits 8..23 of the hash, a value from 0 to 65535, and scales it to [0, 1]. Then 5 +
        // 3·that gives a bite time from 5.0 to 8.0 inside the 12-tick cycle. Example: bits 32768
        // give about 6.50. The same figure and cycle index k give the same value every frame.
        return 5.0 + 3.0 * ((hash(f, k) >>> 8) & 0xFFFF) / 65535.0;
    }

    /** ~1/5 des cycles de pêche sortent une prise : choix stable. */
    static boolean fishCatch(TownClient.Fig f, int k) {
        // floorMod keeps the remainder in 0..4 even for a negative hash, and the cycle counts as a
        // catch only when the remainder is 0.
        return Math.floorMod(hash(f, k), 5) == 0;
    }

    /**
     * Reports whether the fish is held up during the 12-tick cycle at ticks. The window matches
     * the show window of work cases 33 and 45, so callers must pass the same value those cases
     * receive as c for the two to agree.
     */
    static boolean fishShowing(TownClient.Fig f, double ticks) {
        int k = cycIndex(ticks, FISH_PERIOD);
        // For non-negative ticks, ticks - k·FISH_PERIOD gives the same phase as cyc. Keeping k
        // here lets the bite and catch lookups use the same cycle index.
        double ph = ticks - k * FISH_PERIOD;
        double bite = fishBite(f, k);
        // Example: with a bite at 6.5, the fish shows for 6.9 ≤ ph < 9.5. Even the latest bite,
        // 8.0, ends its window at 11.0, inside the 12-tick cycle.
        return fishCatch(f, k) && ph >= bite + 0.4 && ph < bite + 3.0;
    }

    /** Linge tenu en main entre 0,8 et l'étendage. */
    static boolean dryHolding(double ticks) {
        double ph = cyc(ticks, DRY_PERIOD);
        // True from 0.8 until DRY_HANG (5.6) of each 8-tick cycle. From 5.6 on, dryCount reports
        // the extra hung piece instead.
        return ph >= 0.8 && ph < DRY_HANG;
    }

    /** Pièces étendues dans le cycle : 1..3, plus une une fois le linge accroché. */
    static int dryCount(double ticks) {
        // The cycle index mod 3 plus 1 cycles 1, 2, 3 across successive 8-tick cycles, and
        // floorMod keeps negative indexes in that range. Example: ticks 20 gives index 2, so n = 3
        // at phase 4. At ticks 22 the phase is 6 ≥ 5.6, so the count becomes 4.
        int n = 1 + Math.floorMod(cycIndex(ticks, DRY_PERIOD), 3);
        return cyc(ticks, DRY_PERIOD) >= DRY_HANG ? n + 1 : n;
    }

    static boolean fishHawking(double ticks) {
        // Uses a fixed 7-tick cycle and is true from 1.0 up to, but not including, 3.6.
        double ph = cyc(ticks, 7.0);
        return ph >= 1.0 && ph < 3.6;
    }

    /** Gag du casque : une fois sur vingt par cycle. */
    static boolean helmetGag(TownClient.Fig f, int k) {
        // The salt k·7 + 3 gives a hash stream separate from fishBite and fishCatch, which use
        // salt k, and residue 0 mod 20 selects the gag. fitArmor passes the 6-tick cycle index, so
        // the choice holds for one whole cycle.
        return Math.floorMod(hash(f, k * 7 + 3), 20) == 0;
    }

    /** Posture d'attente : assise ou debout selon le seed. */
    static boolean seatedWait(TownClient.Fig f) {
        // Shift binds tighter than &, so this reads seed bit 3. A 0 bit gives the seated variant
        // of work2 case 35.
        return (f.seed >>> 3 & 1) == 0;
    }

    private static float win(double ph, double a, double b, double r) {
        // The first argument reaches 1 at a + r and the second falls to 0 at b, so r is the ramp
        // length at each end. Example: win(ph, 1.0, 4.8, 0.5) at ph = 1.25 passes 0.5 and 7.1 to
        // ease.
        return TownClient.ease((float)((ph - a) / r)) * TownClient.ease((float)((b - ph) / r));
    }

    private static float wave(double ticks, double period, double shift) {
        // shift is measured in whole cycles, so 0.25 gives a quarter-cycle lead, which callers use
        // as the cosine partner of shift 0. Example: wave(0.5, 2.0, 0) = sin(π/2) = 1.
        return (float) Math.sin((ticks / period + shift) * 2 * Math.PI);
    }

    static void crouch(float a) {
        // Clamping lets callers pass products such as w·0.9 or w·(0.8 − 0.3·pull) without range
        // checks. It also keeps acos below defined.
        a = Math.max(0, Math.min(1, a));
        float drop = 4 * a * a;
        // drop reaches at most 4 and acos receives 1 − drop/6, which never falls below 1/3.
        // Example: a = 1 gives drop 4 and acos(0.333) ≈ 70.5°. a = 0.5 gives drop 1 and
        // acos(0.833) ≈ 33.6°. lLP and lKnee get the same angle, while the right side only adds
        // 90·a to rKnee.
        float deg = (float) Math.toDegrees(Math.acos(1 - drop / 6));
        TownPose.lLP += deg;
        TownPose.lKnee += deg;
        TownPose.rKnee += 90 * a;
        TownPose.rootDy += drop;
    }

    static void kneel(float a) {
        // Clamps a to [0, 1], then adds 90·a to both knees and the same 4·a² root drop that crouch
        // uses. Example: a = 0.5 adds 45 to each knee and 1 to rootDy.
        a = Math.max(0, Math.min(1, a));
        TownPose.rKnee += 90 * a;
        TownPose.lKnee += 90 * a;
        TownPose.rootDy += 4 * a * a;
    }

    /** L'acte 95 s'affiche comme l'acte 1. */
    static int shown(int act) {
        // For an int, act > 94 && act <= 95 holds only for 95. Every other act is returned
        // unchanged.
        if (act > 94 && act <= 95) return 1;
        return act;
    }

    // -- Activité (avec fondu vers la conversation) ---------------------------

    static void activity(TownClient.Fig f, double ticks, float w, float sp) {
        // Act 16 is mapped to 10, so it goes through the conversation pose. The keepsPose check
        // below also sees the mapped value.
        int a = f.act;
        if (a == 16) a = 10;
        // tk interpolates talkWO to talkW by TownProps.framePartial and eases the result. It is
        // forced to 0 when the act is already conversation or keeps its pose, so those acts get
        // the full weight.
        float tk = a != 10 && !keepsPose(a)
                ? TownClient.ease(f.talkWO + (f.talkW - f.talkWO) * TownProps.framePartial) : 0;
        // The weights w·(1 − tk) and w·tk sum to w. Example: tk = 0.25 and w = 1 send 0.75 to the
        // act and 0.25 to conversation. At tk ≥ 1 only conversation runs, and at tk ≤ 0 only the
        // act runs.
        if (tk < 1) weighted(f, a, ticks, w * (1 - tk), sp);
        if (tk > 0) weighted(f, 10, ticks, w * tk, sp);
    }

    /** Activités dont la posture ne cède pas à la conversation. */
    private static boolean keepsPose(int a) {
        // && binds tighter than ||, so the range 45..51 without 48 forms one clause. In this file
        // acts 8, 33, 82, 89, 96 and 106 set TownPose.sitting.
        return a == 8 || TownPosesInn.seated(a) || a == 33 || a == 82 || a == 89 || a == 96 || a == 106
                || a >= 45 && a <= 51 && a != 48;
    }

    static void weighted(TownClient.Fig f, int a, double ticks, float w, float sp) {
        // A zero or negative weight adds nothing. Returning early also skips the sitting reset
        // below.
        if (w <= 0) return;
        // Saves the leg fields before pose runs, because seated branches assign them outright
        // rather than adding.
        float r = TownPose.rLP;
        float l = TownPose.lLP;
        float rr = TownPose.rLR;
        float lr = TownPose.lLR;
        // Remembers whether an earlier call in the frame was already seated, then clears the flag
        // so only this pose's own sitting is detected.
        boolean was = TownPose.sitting;
        TownPose.sitting = false;
        pose(f, a, ticks, w, sp);
        if (TownPose.sitting) {
            // les poses assises écrasent les jambes : on les ramène au poids
            TownPose.rLP = r + (TownPose.rLP - r) * w;
            TownPose.lLP = l + (TownPose.lLP - l) * w;
            TownPose.rLR = rr + (TownPose.rLR - rr) * w;
            TownPose.lLR = lr + (TownPose.lLR - lr) * w;
            // sitK keeps the largest seated weight seen so far, not the sum.
            TownPose.sitK = Math.max(TownPose.sitK, w);
        }
        // ORing restores an earlier seated blend, so a later non-seated call does not clear it.
        TownPose.sitting |= was;
    }

    private static void pose(TownClient.Fig f, int a, double ticks, float w, float sp) {
        // The ranges are disjoint, so the order of these tests does not change the result. Each
        // branch returns, and unmatched acts fall through to the switch. Most branches receive c =
        // ticks + sp, a per-figure phase shift, and some still get raw ticks for timing that
        // partners share.
        if (a >= 96 && a <= 108) {
            garrison(f, a, ticks, ticks + sp, w);
            return;
        }
        if (a >= 17 && a <= 51) {
            work(f, a, ticks, ticks + sp, w);
            return;
        }
        if (a >= 52 && a <= 57) {
            TownPosesProd.activity(f, a, ticks, ticks + sp, w);
            return;
        }
        if (a >= 240 && a <= 247) {
            TownPosesInn.activity(f, a, ticks, ticks + sp, w);
            return;
        }
        if (a >= 58 && a <= 61) {
            TownPosesStreet.activity(f, a, ticks, ticks + sp, w);
            return;
        }
        if (a >= 62 && a <= 63) {
            TownPosesGare.activity(f, a, ticks, ticks + sp, w);
            return;
        }
        if (a >= 124 && a <= 127) {
            TownPosesAero.activity(f, a, ticks, ticks + sp, w);
            return;
        }
        if (a == 79) {
            TownPosesGift.activity(f, ticks + sp, w);
            return;
        }
        if (a >= 112 && a <= 123) {
            TownPosesWar.activity(f, a, ticks, ticks + sp, w);
            return;
        }
        if (a >= 80 && a <= 94) {
            rival(f, a, ticks + sp, w);
            return;
        }
        switch (a) {
            case 1:
                // Children gleaning per TownFields at the shifted time reuse fieldPose gesture 12
                // with a null state. Gesture 12 never reads st, while gestures 9..11 do, so only a
                // gesture that ignores st can be called this way.
                if (f.child() && TownFields.gleaning(f, ticks + sp)) {
                    fieldPose(f, null, 12, ticks, ticks + sp, w);
                    break;
                }
                // Slow head sway. The 3·sp offset makes figures in act 1 turn their heads at
                // different moments.
                TownPose.hY += w * 22 * (float) Math.sin(ticks * 0.45 + sp * 3);
                break;
            case 2:
                TownPosesStation.hammer(f, ticks, w);
                break;
            case 3:
                // Fixed arm angles plus a head sway. Only the head term uses sp.
                TownPose.rAP += w * 48;
                TownPose.lAP += w * 48;
                TownPose.rAR += w * -8;
                TownPose.lAR += w * -8;
                TownPose.hY += w * 20 * (float) Math.sin(ticks * 0.8 + sp);
                break;
            case 4: {
                // The phase uses raw ticks % 7 with no sp, so every figure in act 4 runs this
                // gesture in step. The ramp rises from 1.0, reaching argument 1 at 1.4, and falls
                // from 3.0 to 0 at 3.4.
                double ph = ticks % 7.0;
                float g = TownClient.ease((float)((ph - 1.0) / 0.4)) * TownClient.ease((float)((3.4 - ph) / 0.4));
                TownPose.rAP += w * 62 * g;
                TownPose.rAR += w * -14 * g;
                // The left arm keeps a constant 10 even while g is 0.
                TownPose.lAP += w * (18 * g + 10);
                TownPose.hY += w * 18 * (float) Math.sin(ticks * 0.7);
                break;
            }
            case 5:
                TownPosesStation.read(f, ticks, w);
                break;
            case 6:
                // field returns false when there is no field state or its kind is 0, and then the
                // generic farmBend is used instead.
                if (!field(f, ticks, ticks + sp, w)) {
                    farmBend(ticks, w);
                }
                break;
            case 7: {
                // 3.5-tick cycle. up ramps in over 0..0.3 and back out over 1.9..2.2.
                double ph = ticks % 3.5;
                float up = TownClient.ease((float)(ph / 0.3)) * TownClient.ease((float)((2.2 - ph) / 0.3));
                // sin(ticks·2π·4) gives four shakes per tick, gated by up so they stop when the
                // arm is down.
                float shake = (float) Math.sin(ticks * Math.PI * 2 * 4) * 8 * up;
                // rAP goes from 24 at rest to 150 at up = 1, and the other terms blend between
                // their rest and raised values the same way.
                TownPose.rAP += w * (150 * up + 24 * (1 - up));
                TownPose.rAR += w * (-8 * up + 12 * (1 - up) + shake);
                TownPose.lAP += w * (30 * (1 - up) + 8);
                TownPose.lAR += w * (8 + 14 * (1 - up));
                TownPose.hP += w * (-10 * up);
                TownPose.lean += w * -3 * up;
                break;
            }
            case 8: {
                // 7-tick cycle on raw ticks. flip covers 5.0..6.0 with 0.3-tick ramps.
                double ph = ticks % 7.0;
                float flip = TownClient.ease((float)((ph - 5.0) / 0.3)) * TownClient.ease((float)((6.0 - ph) / 0.3));
                TownPose.sitting = true;
                // The leg fields are assigned rather than added. weighted then lerps them back by
                // w, since this branch sets sitting.
                TownPose.rLP = 84;
                TownPose.lLP = 84;
                TownPose.rLR = 4;
                TownPose.lLR = -4;
                TownPose.rAP += w * 46;
                TownPose.rAR += w * -12;
                TownPose.lAP += w * (46 + 18 * flip);
                TownPose.lAR += w * -12;
                TownPose.hP += w * (14 - 4 * flip);
                TownPose.lean += w * 4;
                break;
            }
            case 9: {
                // 3-tick cycle. d ramps in from 0.3 to 0.8 and out from 1.9 to 2.4.
                double ph = ticks % 3.0;
                float d = TownClient.ease((float)((ph - 0.3) / 0.5)) * TownClient.ease((float)((2.4 - ph) / 0.5));
                TownPose.lean += w * 28 * d;
                TownPose.rAP += w * (50 * d + 4);
                TownPose.lAP += w * 40 * d;
                TownPose.hP += w * 15 * d;
                break;
            }
            case 10: { // conversation : tours de parole
                // Each speaking turn lasts 3.5 ticks. turn - 1 is evaluated too, so the start of a
                // turn can fade from the previous speaker state.
                int turn = (int) Math.floor(ticks / 3.5);
                float now = speaks(f, turn) ? 1 : 0;
                float before = speaks(f, turn - 1) ? 1 : 0;
                // Fades s from the previous turn's state to the current one over the first 0.45
                // ticks of the turn. Example: previous 0 and current 1 at 0.225 ticks in pass 0.5
                // to ease.
                float s = before + (now - before) * TownClient.ease((float)((ticks - turn * 3.5) / 0.45));
                // Uses the same talk blend factor as activity to push s toward 1, so a figure
                // fading into conversation gestures even on a listening turn.
                s += (1 - s) * TownClient.ease(f.talkWO + (f.talkW - f.talkWO) * TownProps.framePartial);
                // id % 3 shifts the arm sine phases, so neighbouring speakers do not gesture
                // identically.
                int k = f.id % 3;
                TownPose.rAP += w * s * (38 + 22 * (float) Math.sin(ticks * 4.1 + k));
                TownPose.rAR += w * s * (-8 + 7 * (float) Math.sin(ticks * 2.3));
                TownPose.lAP += w * s * (24 + 16 * (float) Math.sin(ticks * 3.3 + 1.0 + k));
                TownPose.lAR += w * s * -8;
                TownPose.hP += w * s * (-2 + 5 * (float) Math.sin(ticks * 6.0));
                TownPose.twist += w * s * 5 * (float) Math.sin(ticks * 1.3);
                // q is the listening share. Metier 9 adds folded-looking arm offsets only while
                // listening, and every listener gets a slight head dip.
                float q = 1 - s;
                if (f.metier == 9) {
                    TownPose.rAP += w * q * 30;
                    TownPose.lAP += w * q * 30;
                    TownPose.rAR += w * q * -18;
                    TownPose.lAR += w * q * -18;
                }
                TownPose.hP += w * q * 3;
                break;
            }
            case 11: {
                // The twist and rAY swing together on one sine, and sp shifts the phase per
                // figure.
                float s = (float) Math.sin(ticks * 2.6 + sp);
                TownPose.lean += w * 12;
                TownPose.rAP += w * 42;
                TownPose.lAP += w * 30;
                TownPose.twist += w * 16 * s;
                TownPose.rAY += w * 10 * s;
                TownPose.hP += w * 14;
                break;
            }
            case 12:
                // Holds a small arm offset with a slow head sway at 0.8 rad per tick.
                TownPose.rAP += w * 18;
                TownPose.hY += w * 30 * (float) Math.sin(ticks * 0.8 + sp);
                break;
            case 13: {
                // 5-tick cycle. up rises over 0..0.6, and its falling argument reaches 1 at 3.0
                // and 0 at 3.5, so rAP swings from 20 to 160.
                double ph = ticks % 5.0;
                float up = TownClient.ease((float)(ph / 0.6)) * TownClient.ease((float)((3.5 - ph) / 0.5));
                TownPose.rAP += w * (20 + 140 * up);
                TownPose.hP += w * -25 * up;
                break;
            }
            default:
                break;
        }
    }

    // -- Posture de porteur ---------------------------------------------------

    /** Posture selon l'état du figurant, le port en marche et le salut. */
    static void posture(TownClient.Fig f, boolean walking, double ticks) {
        // A negative gState skips the whole state block. Values other than 0, 2 and 3 also change
        // nothing.
        int g = f.gState;
        if (g >= 0) {
            // idle holds only when standing still in act 14 or 1.
            boolean idle = !walking && (f.act == 14 || f.act == 1);
            if (g == 2 || g == 3) {
                if (walking) {
                    // Group states 2 and 3 shrink the walking arm swing to 60% and tilt the body
                    // and head forward.
                    TownPose.rAP *= 0.6F;
                    TownPose.lAP *= 0.6F;
                }
                TownPose.lean += 6; // front bas
                TownPose.hP += 10;
                if (idle) {
                    // actW is capped at 1 but has no lower clamp. The left arm is lerped toward
                    // 26/−34 by that weight. Example: actW 0.5 and lAP 10 give 18.
                    float w = Math.min(1, f.actW);
                    TownPose.lAP = TownPose.lAP * (1 - w) + 26 * w;
                    TownPose.lAR = TownPose.lAR * (1 - w) + -34 * w;
                }
            } else if (g == 0) {
                if (walking) {
                    // State 0 widens the walking swing by 15% and straightens the lean and head.
                    TownPose.rAP *= 1.15F;
                    TownPose.lAP *= 1.15F;
                }
                TownPose.lean -= 3;
                TownPose.hP -= 4;
            }
        }
        if (walking) {
            // Switches on f.activity, a different field from the f.act used above and in activity.
            switch (f.activity) {
                case 53:
                case 57:
                    TownPosesProd.carry(f);
                    break;
                case 104: {
                    // Widens the swing by 35%, zeroes both roll fields, and damps hY to 30%.
                    TownPose.rAP *= 1.35F;
                    TownPose.lAP *= 1.35F;
                    TownPose.rAR = 0;
                    TownPose.lAR = 0;
                    TownPose.hP -= 4;
                    TownPose.hY *= 0.3F;
                    break;
                }
                case 107: {
                    // Scales the blend by walkAmp/28, clamped to [0, 1], toward the same fixed
                    // angles as garrison case 107. Example: walkAmp 14 gives a = 0.5, so rAP 40
                    // becomes 40 + 0.5·78 = 79.
                    float a = Math.min(1, Math.max(0, f.walkAmp / 28f));
                    TownPose.rAP += a * (118 - TownPose.rAP);
                    TownPose.rAR += a * (-26 - TownPose.rAR);
                    TownPose.hP += 8 * a;
                    break;
                }
                case 108: {
                    // Uses the same walkAmp/28 clamp to blend toward the right-arm angles that
                    // garrison case 108 adds.
                    float ea = Math.min(1, Math.max(0, f.walkAmp / 28f));
                    TownPose.rAP += ea * (88 - TownPose.rAP);
                    TownPose.rAR += ea * (-4 - TownPose.rAR);
                    TownPose.lean += 4 * ea;
                    break;
                }
                default:
                    // Any other walking activity defers to TownPosesWar.walking.
                    TownPosesWar.walking(f);
                    break;
            }
        }
        // Salut : fondu d'entrée et de sortie sur 40 ticks.
        long now = TownClient.localTicks();
        if (f.saluteUntil > now) {
            // rem = saluteUntil − now. e takes the smaller of rem/6 and (40 − rem)/6 + 0.1, which
            // fades in over the first 6 ticks of a 40-tick salute and out over the last 6.
            // Example: rem 40 gives 0.1, rem 20 gives 3.33, and rem 3 gives 0.5.
            float e = TownClient.ease(Math.min((f.saluteUntil - now) / 6f, (40 - (f.saluteUntil - now)) / 6f + 0.1F));
            // Lerps toward a raised right arm and a slight head lift, and scales rAY down by the
            // same e.
            TownPose.rAP = TownPose.rAP * (1 - e) + 150 * e;
            TownPose.rAR = TownPose.rAR * (1 - e) + -48 * e;
            TownPose.rAY *= 1 - e;
            TownPose.hP = TownPose.hP * (1 - e) + -6 * e;
        }
    }

    // -- Primitives ------------------------------------------------------------

    private static void farmBend(double ticks, float w) {
        // 3.5-tick cycle on raw ticks. d ramps in from 0.4 to 1.0 and out from 2.0 to 2.6. The
        // arms keep a 4° floor when d is 0.
        double ph = ticks % 3.5;
        float d = TownClient.ease((float)((ph - 0.4) / 0.6)) * TownClient.ease((float)((2.6 - ph) / 0.6));
        TownPose.lean += w * 40 * d;
        TownPose.rAP += w * (70 * d + 4);
        TownPose.lAP += w * (55 * d + 4);
        TownPose.hP += w * 10 * d;
    }

    /** Geste de champ courant, fondu avec le précédent ; faux s'il n'y en a pas. */
    private static boolean field(TownClient.Fig f, double ticks, double c, float w) {
        // Reads the field state at the shifted time c. A null state or kind 0 reports false so the
        // caller can fall back.
        TownFields.St st = TownFields.state(f, c);
        if (st != null && st.kind != 0) {
            // Cross-fades the previous gesture out and the current one in with weights that sum to
            // w. Example: e = 0.3 and w = 1 give prev 0.7 and cur 0.3. When e reaches 1 the
            // previous gesture is skipped.
            float e = TownFields.blend(st, c);
            if (e < 1) {
                fieldPose(f, st, st.prev, ticks, c, w * (1 - e));
            }
            fieldPose(f, st, st.cur, ticks, c, w * e);
            return true;
        }
        return false;
    }

    /** Phase où l'arrosoir verse. */
    static boolean watering(double cyc) {
        // Takes a phase value in ticks within a cycle, not raw ticks, and is true from 1.2 up to
        // 4.6. fieldPose case 3 ramps its pour over 1.0..4.8 with 0.5-tick edges.
        return cyc >= 1.2 && cyc < 4.6;
    }

    // =========================================================================
    //  Champs data-driven (séquences déclarées dans TownFields)
    // =========================================================================

    /** Geste de champ {@code v}, pondéré par {@code w}. */
    private static void fieldPose(TownClient.Fig f, TownFields.St st, int v, double ticks,
                                  double c, float w) {
        // Skipping near-zero weights lets field call this for both gestures of a blend without
        // adding noise.
        if (w <= 0.001F) return;
        switch (v) {
            case 1: { // semis à la volée
                double ph = cyc(c, SOW_P);
                // st0 is a loading window over 0..0.75. throwIn ramps from 0.7, reaching argument
                // 1 at 1.5, and follow ramps from 1.5, reaching 1 at 2.4.
                float st0 = win(ph, 0.0, 0.75, 0.25);                    // chargement
                float throwIn = TownClient.ease((float)((ph - 0.7) / 0.8));
                float follow = TownClient.ease((float)((ph - 1.5) / 0.9));
                // sin(π·throwIn) peaks midway through the throw and returns to 0 when throwIn
                // reaches 1. (1 − follow) then silences anything left over.
                float flight = (float) Math.sin(Math.PI * throwIn) * (1 - follow);
                // With throwIn 0 and follow 0 the yaw is 30. With throwIn 1 and follow 0 it is
                // −40, and with both at 1 it returns to 30.
                float yaw = 30 - 70 * throwIn + 70 * follow;              // suit son jet des yeux
                TownPose.rAP += w * (8 + 62 * flight);
                TownPose.rAR += w * (-6 + 14 * st0);
                TownPose.rAY += w * yaw;
                TownPose.lAP += w * 20;
                TownPose.lAR += w * -12;
                TownPose.twist += w * (4 - 10 * (throwIn - follow));
                TownPose.lean += w * 8;
                TownPose.hP += w * (14 + 4 * flight); // regard au lancer
                break;
            }
            case 2: { // binage
                // Dividing by HOE_P turns the phase into a fraction from 0 to 1.
                double ph = cyc(c, HOE_P) / HOE_P;
                double swing;
                // Three pieces: an eased raise from 45 to 140 before 0.45, a quadratic fall from
                // 140 to 40 between 0.45 and 0.53, then a slow eased drift from 40 to 45. Example:
                // ph 0.49 gives s = 0.5 and a swing of 140 − 25 = 115.
                if (ph < 0.45) swing = 45 + 95 * TownClient.ease((float)(ph / 0.45));
                else if (ph < 0.53) {
                    double s = (ph - 0.45) / 0.08;
                    swing = 140 - 100 * s * s; // le tranchant mord
                } else swing = 40 + 5 * TownClient.ease((float)((ph - 0.53) / 0.47));
                TownPose.rAP += w * (float) swing;
                TownPose.rAR += w * -10;
                // The left arm follows the same swing 12° lower.
                TownPose.lAP += w * (float)(swing - 12); // senestre décalée
                TownPose.lAR += w * -16;
                // Lean grows as the blade comes down, adding 0.12 per degree below 140. A swing of
                // 40 adds 12 on top of the base 14.
                TownPose.lean += w * (14 + 0.12F * (float)(140 - swing));
                TownPose.hP += w * 18;
                TownPose.twist += w * -6;
                break;
            }
            case 3: { // arrosage
                double ph = cyc(c, WATER_P);
                // The pour window covers 1.0..4.8 with 0.5-tick ramps. The small wave terms only
                // move the arm while pouring.
                float pour = win(ph, 1.0, 4.8, 0.5);
                TownPose.rAP += w * (42 + 26 * pour + 4 * pour * wave(c, 1.9, 0));
                TownPose.rAR += w * -6;
                TownPose.rAY += w * 8 * pour * wave(c, 3.8, 0.1);
                TownPose.lAP += w * 12;
                TownPose.lAR += w * 14;
                TownPose.lean += w * (6 + 4 * pour);
                TownPose.hP += w * 22; // suit le pot des yeux
                break;
            }
            case 4: { // désherbage : saisie, arrachage, jet derrière l'épaule
                double ph = cyc(c, WEED_P);
                // reach, yank and toss follow each other over 0.2..3.0. yank's short 0.12 ramps
                // make the pull sharp.
                float reach = win(ph, 0.2, 1.6, 0.35);
                float yank = win(ph, 1.5, 2.0, 0.12);
                float toss = win(ph, 2.0, 3.0, 0.25);
                // crouch clamps, so a weight above about 1.1 still gives at most a full crouch.
                crouch(w * 0.9F);
                TownPose.lean += w * 36;
                TownPose.hP += w * 28;
                TownPose.lAP += w * (40 + 25 * reach + 30 * yank + 20 * toss);
                TownPose.lAR += w * (-6 + 38 * toss);
                TownPose.lAY += w * -18 * toss; // le jet part derrière l'épaule senestre
                TownPose.rAP += w * 28;
                TownPose.rAR += w * -14;
                TownPose.hY += w * -10 * toss; // regarde la mauvaise herbe partir
                break;
            }
            case 5: { // fauche, dos voûté
                // s2 leads sway by a quarter cycle, so the arm lifts slightly while sweeping
                // sideways.
                float sway = wave(c, REAP_P, 0);
                float s2 = wave(c, REAP_P, 0.25);
                crouch(w * 0.45F);
                TownPose.lean += w * 30;
                TownPose.hP += w * 24;
                TownPose.rAP += w * (48 + 8 * s2);
                TownPose.rAY += w * 42 * sway; // passes horizontales larges
                TownPose.rAR += w * -8;
                TownPose.lAP += w * (55 + 6 * s2);
                TownPose.lAR += w * -18;
                TownPose.lAY += w * 12 * sway;
                TownPose.twist += w * 14 * sway;
                break;
            }
            case 6:
                // A fixed pose with a slow 4-tick twist and a 5-tick head sway, both on c.
                TownPose.rAP += w * 88;
                TownPose.rAR += w * -4;
                TownPose.lAP += w * 18;
                TownPose.lAR += w * -6;
                TownPose.lean += w * -4;
                TownPose.hP += w * 4;
                TownPose.twist += w * 6 * wave(c, 4.0, 0);
                TownPose.hY += w * 16 * wave(c, 5.0, 0.3);
                break;
            case 7: { // arrachage : saisie, traction, dépôt
                double ph = cyc(c, PULL_P);
                // grab over 0..1.4, pull over 1.2..2.4, drop over 2.4..3.8, with neighbouring
                // windows overlapping slightly.
                float grab = win(ph, 0.0, 1.4, 0.3);
                float pull = win(ph, 1.2, 2.4, 0.3);
                float drop = win(ph, 2.4, 3.8, 0.35);
                // The crouch eases from 0.8 toward 0.5 as the pull rises. Example: w = 1 and pull
                // = 1 give crouch(0.5).
                crouch(w * (0.8F - 0.3F * pull));
                TownPose.lean += w * (40 - 14 * pull + 4 * drop);
                TownPose.hP += w * (26 - 8 * pull);
                TownPose.rAP += w * (55 + 10 * grab + 35 * pull - 10 * drop);
                TownPose.rAR += w * (-12 + 22 * drop);
                TownPose.lAP += w * (55 + 10 * grab + 30 * pull - 25 * drop);
                TownPose.lAR += w * -14;
                TownPose.twist += w * 16 * drop;
                break;
            }
            case 8: { // compost : soulève et renverse le seau
                double ph = cyc(c, COMPOST_P);
                // The tip window, 2.8..4.4, lies inside the lift window, 1.2..5.2. shake uses a
                // 0.35-tick period and only acts while tipping.
                float lift = win(ph, 1.2, 5.2, 0.6);
                float tip = win(ph, 2.8, 4.4, 0.4);
                float shake = tip * wave(c, 0.35, 0);
                TownPose.rAP += w * (46 + 50 * lift + 10 * tip + 3 * shake);
                TownPose.rAR += w * -12;
                TownPose.lAP += w * (46 + 50 * lift + 10 * tip + 3 * shake);
                TownPose.lAR += w * -12;
                TownPose.lean += w * (6 + 8 * tip);
                TownPose.hP += w * (10 + 14 * tip);
                break;
            }
            case 9: { // pause : s'essuie le front
                // Times the gesture from st.breakU rather than a cycle, so st must be non-null
                // here. Only field supplies a state, while case 1 in pose passes null with gesture
                // 12.
                double tt = c - st.breakU;
                // up covers 0.4..3.6 after the break starts. rAP rises from 8 to 150 and the head
                // tips back.
                float up = win(tt, 0.4, 3.6, 0.5);
                TownPose.rAP += w * (8 + 142 * up);
                TownPose.rAR += w * -34 * up;
                TownPose.rAY += w * -12 * up * wave(c, 1.1, 0);
                TownPose.lAP += w * -12;
                TownPose.lAR += w * 16;
                TownPose.hP += w * -14 * up;
                TownPose.lean += w * -5 * up;
                TownPose.hY += w * 18 * (1 - up) * wave(c, 6.0, 0.2);
                break;
            }
            case 10: { // pause : se cambre, mains aux reins
                // Also reads st.breakU. arch spans 0.5..6.0 with 0.8-tick ramps, and rub is a
                // 0.9-tick wobble scaled by arch.
                double tt = c - st.breakU;
                float arch = win(tt, 0.5, 6.0, 0.8);
                float rub = arch * wave(c, 0.9, 0);
                TownPose.rAP += w * (-40 * arch + 4 * rub);
                TownPose.rAR += w * -18 * arch;
                TownPose.lAP += w * (-38 * arch - 4 * rub);
                TownPose.lAR += w * -18 * arch;
                TownPose.lean += w * -14 * arch;
                TownPose.hP += w * -16 * arch;
                TownPose.twist += w * 5 * arch * wave(c, 3.0, 0);
                break;
            }
            case 11: { // pause : chasse les oiseaux puis les suit des yeux
                // Reads st.breakU too. look, shoo and watch overlap at 1.3..1.6 and 3.8..4.0, so
                // one phase hands over to the next without a gap.
                double tt = c - st.breakU;
                float look = win(tt, 0.0, 1.6, 0.3);
                float shoo = win(tt, 1.3, 4.0, 0.3);
                float watch = win(tt, 3.8, 7.0, 0.5);
                float flap = wave(c, 0.5, 0);
                // During shoo the two arms take flap with opposite signs, 140 ± 22·flap, so they
                // alternate.
                TownPose.rAP += w * (10 * look + shoo * (140 + 22 * flap) + 8 * watch);
                TownPose.rAR += w * -22 * shoo;
                TownPose.lAP += w * shoo * (140 - 22 * flap);
                TownPose.lAR += w * -22 * shoo;
                TownPose.hP += w * (14 * look - 6 * shoo - 24 * watch);
                TownPose.hY += w * 20 * watch;
                TownPose.lean += w * (6 * look - 4 * shoo);
                // Only the positive half of a quarter-shifted wave lifts the root, giving small
                // hops while shooing.
                TownPose.rootDy -= w * 0.8F * shoo * Math.max(0, wave(c, 0.5, 0.25));
                break;
            }
            case 12: { // glanage
                double ph = cyc(c, GLEAN_P);
                // bend covers 0.2..2.0 of the 3-tick cycle. pick uses only the positive half of a
                // 0.6-tick wave, scaled by bend, so it only pecks while bent.
                float bend = win(ph, 0.2, 2.0, 0.45);
                float pick = bend * Math.max(0, wave(c, 0.6, 0));
                crouch(w * 0.5F * bend);
                TownPose.lean += w * (10 + 30 * bend);
                TownPose.hP += w * (12 + 16 * bend);
                TownPose.rAP += w * (30 + 40 * bend + 8 * pick);
                TownPose.rAR += w * -8;
                TownPose.lAP += w * 36;
                TownPose.lAR += w * -16;
                break;
            }
            case 13: { // cueillette : tend le bras, tourne, dépose
                double ph = cyc(c, PICK_P);
                // reach covers 0..1.6, twistOff the short 0.8..1.3 turn, and drop 1.3..2.9. The
                // crouch follows drop only.
                float reach = win(ph, 0.0, 1.6, 0.3);
                float twistOff = win(ph, 0.8, 1.3, 0.12);
                float drop = win(ph, 1.3, 2.9, 0.35);
                crouch(w * 0.35F * drop);
                TownPose.lean += w * (8 + 6 * reach + 22 * drop);
                TownPose.hP += w * (6 + 4 * reach + 20 * drop);
                TownPose.rAP += w * (30 + 55 * reach + 15 * drop);
                TownPose.rAR += w * (-6 + 18 * drop);
                TownPose.rAY += w * 10 * twistOff;
                TownPose.lAP += w * (24 + 52 * reach - 14 * drop);
                TownPose.lAR += w * -10;
                TownPose.lAY += w * -6 * reach;
                TownPose.twist += w * 14 * drop;
                break;
            }
            default:
                // Unknown gesture codes, including 0, fall back to farmBend on raw ticks.
                farmBend(ticks, w);
                break;
        }
    }

    /** Gestes des rivaux (actes 80..94). */
    private static void rival(TownClient.Fig f, int act, double c, float w) {
        // Seed bits 5..7 give 0..7, mapped onto an amplitude from 0.6 to 1.0. Example: bits 7 give
        // 1.0 and bits 0 give 0.6.
        float wAmp = 0.6F + 0.4F * ((f.seed >>> 5) & 7) / 7f;
        switch (act) {
            case 80: { // les deux bras hauts
                float s1 = wave(c, 0.625, 0);
                float s2 = wave(c, 0.4347826086956522, 0.3);
                // s1 drives the two arms with opposite signs, so they wave in counterphase. s2
                // also lifts the root on its positive half.
                TownPose.rAP += w * (118 + 38 * wAmp * s1);
                TownPose.lAP += w * (118 - 38 * wAmp * s1);
                TownPose.rAR += w * (-18 + 4 * s2);
                TownPose.lAR += w * (-18 - 4 * s2);
                TownPose.rootDy -= w * 1.2F * wAmp * Math.max(0, s2);
                TownPose.hP += w * (-10 + 3 * s2); // regard au ciel
                TownPose.twist += w * 6 * s1;
                break;
            }
            case 81: {
                // Only the positive half of the 2.4-tick wave swells the lean and head.
                float swell = Math.max(0, wave(c, 2.4, 0));
                TownPose.rAP += w * 112;
                TownPose.lAP += w * 112;
                TownPose.rAR += w * -40;
                TownPose.lAR += w * -40;
                TownPose.lean += w * (8 + 10 * swell);
                TownPose.hP += w * (-6 - 4 * swell);
                TownPose.hY += w * 6 * wave(c, 4.8, 0.2);
                break;
            }
            case 82: {
                // Seated: the legs are assigned, and weighted lerps them back by w. co and s are a
                // quarter cycle apart.
                TownPose.sitting = true;
                TownPose.rLP = 82;
                TownPose.lLP = 82;
                TownPose.rLR = 10;
                TownPose.lLR = -10;
                TownPose.rAP += w * -32;
                TownPose.lAP += w * -32;
                TownPose.rAR += w * 16;
                TownPose.lAR += w * 16;
                float co = wave(c, 0.9090909090909091, 0);
                float s = wave(c, 0.9090909090909091, 0.25);
                TownPose.hY += w * 18 * co;
                TownPose.hP += w * (6 + 9 * s);
                TownPose.lean += w * (-6 + 3 * s);
                TownPose.twist += w * 4 * co;
                break;
            }
            case 83: {
                // rest = 1 − w, so these unweighted terms grow as w shrinks. At w = 1 they vanish.
                // At w = 0.5, crouch(0.5) runs and lean gets 15 + 6.
                float rest = 1 - w;
                crouch(rest);
                TownPose.lean += 30 * rest + w * 12;
                TownPose.hP += 10 * rest + w * 18;
                // The two arms use the same wave half a cycle apart, so they bob alternately.
                TownPose.rAP += rest * 40 + w * (26 + 8 * wave(c, 0.5, 0));
                TownPose.rAR += w * -2;
                TownPose.lAP += rest * 40 + w * (26 + 8 * wave(c, 0.5, 0.5));
                TownPose.lAR += w * -2;
                break;
            }
            case 84:
                // A fixed forward pose with a slow 6-tick head sway.
                TownPose.rAP += w * 62;
                TownPose.lAP += w * 62;
                TownPose.rAR += w * 22;
                TownPose.lAR += w * 22;
                TownPose.hY += w * 16 * wave(c, 6.0, 0);
                TownPose.hP += w * 4;
                TownPose.lean += w * 2;
                break;
            case 85: {
                // A 0.7 crouch. s1 and co are a quarter cycle apart, so rAP and rAY trace a loop.
                crouch(w * 0.7F);
                float s1 = wave(c, 0.45, 0);
                float co = wave(c, 0.45, 0.25);
                TownPose.lean += w * 30;
                TownPose.hP += w * 26;
                TownPose.rAP += w * (70 + 22 * s1);
                TownPose.rAY += w * 18 * co;
                TownPose.rAR += w * -6;
                TownPose.lAP += w * 32;
                TownPose.lAR += w * -8;
                break;
            }
            case 86: {
                // Holds a fixed crouch and twist with a small bob on the raised right arm.
                crouch(w * 0.55F);
                float bob = wave(c, 0.8, 0);
                TownPose.lean += w * 14;
                TownPose.twist += w * -18;
                TownPose.rAP += w * (148 + 6 * bob);
                TownPose.rAR += w * -18;
                TownPose.lAP += w * 80;
                TownPose.lAR += w * -10;
                TownPose.hP += w * -4;
                TownPose.hY += w * 14;
                break;
            }
            case 87: { // bras alternés
                // Half-wave arm pulses half a cycle apart. The legs do the same on a 1.2-tick
                // period.
                float r = Math.max(0, wave(c, 0.6, 0));
                float l = Math.max(0, wave(c, 0.6, 0.5));
                TownPose.rAP += w * (52 + 20 * r);
                TownPose.lAP += w * (52 + 20 * l);
                TownPose.rAR += w * -18;
                TownPose.lAR += w * -18;
                TownPose.rLP += w * 16 * Math.max(0, wave(c, 1.2, 0));
                TownPose.lLP += w * 16 * Math.max(0, wave(c, 1.2, 0.5));
                TownPose.hP += w * -4;
                TownPose.lean += w * -3;
                break;
            }
            case 88: {
                // s2 runs at twice the rate of s1, with a 0.1-cycle shift.
                float s1 = wave(c, 1.6, 0);
                float s2 = wave(c, 0.8, 0.1);
                TownPose.rAP += w * (128 + 22 * s1);
                TownPose.rAR += w * (-6 + 8 * s2);
                TownPose.rAY += w * 16 * s2;
                TownPose.lAP += w * (104 + 22 * s1);
                TownPose.lAR += w * -12;
                TownPose.twist += w * 10 * s1;
                TownPose.lean += w * -4;
                TownPose.hP += w * -14;
                break;
            }
            case 89: {
                // Seated, with assigned legs. raise covers 1.0..3.6 of a 6-tick cycle and lifts
                // rAP from 40 to 152.
                TownPose.sitting = true;
                TownPose.rLP = 84;
                TownPose.lLP = 84;
                TownPose.rLR = 3;
                TownPose.lLR = -3;
                double ph = cyc(c, 6.0);
                float raise = win(ph, 1.0, 3.6, 0.4);
                TownPose.rAP += w * (40 + 112 * raise);
                TownPose.rAR += w * (-12 + 8 * raise);
                TownPose.lAP += w * 40;
                TownPose.lAR += w * -12;
                TownPose.lean += w * -2;
                TownPose.hP += w * (4 - 8 * raise);
                TownPose.hY += w * 10 * wave(c, 6.0, 0.3);
                break;
            }
            case 90: { // élan, lancer, puis bras pointé
                // wind covers 0..1.0. thr is a plain half sine, not eased, between 1.0 and 1.3.
                // point covers 1.25..3.0. Example: ph 1.15 gives thr = sin(π/2) = 1.
                double ph = cyc(c, 3.0);
                float wind = win(ph, 0.0, 1.0, 0.35);
                float point = win(ph, 1.25, 3.0, 0.25);
                float thr = ph >= 1.0 && ph < 1.3 ? (float) Math.sin((ph - 1.0) / 0.3 * Math.PI) : 0;
                TownPose.rAP += w * (150 * wind + 70 * thr + 90 * point);
                TownPose.rAR += w * (10 * wind - 5 * point);
                TownPose.lAP += w * (20 + 10 * point);
                TownPose.lAR += w * 12;
                TownPose.lean += w * (-6 * wind + 16 * thr + 4 * point);
                TownPose.twist += w * (-14 * wind + 8 * thr);
                // The leg offsets follow thr + point, so the stance steps forward through the
                // throw and holds while pointing.
                TownPose.rLP += w * (18 * (thr + point));
                TownPose.lLP += w * (-10 * (thr + point));
                TownPose.hP += w * (-8 * point);
                break;
            }
            case 91: {
                double ph = cyc(c, 5.0);
                // The foot tap is active only during the first 3 ticks of each 5-tick cycle.
                float tap = ph < 3.0 ? Math.max(0, wave(c, 0.5, 0)) : 0;
                TownPose.rAP += w * 58;
                TownPose.lAP += w * 54;
                TownPose.rAR += w * -44;
                TownPose.lAR += w * -44;
                TownPose.hY += w * 32;
                TownPose.hP += w * 12;
                TownPose.lean += w * -3;
                TownPose.rLP += w * 7 * tap;
                break;
            }
            case 92: {
                // abs turns the 0.7-tick wave into two bounces per period.
                float b = Math.abs(wave(c, 0.7, 0));
                TownPose.rAP += w * (48 + 4 * b);
                TownPose.lAP += w * (48 + 4 * b);
                TownPose.rAR += w * -12;
                TownPose.lAR += w * -12;
                TownPose.lean += w * (6 + 2 * b);
                TownPose.hP += w * 6;
                break;
            }
            case 93: { // moulinet, révérence, relevé
                double ph = cyc(c, 4.0);
                // flourish covers 0..0.9, bow 0.6..2.8, and rise 2.8..4.0. At full bow the lean
                // reaches 52.
                float flourish = win(ph, 0.0, 0.9, 0.25);
                float bow = win(ph, 0.6, 2.8, 0.35);
                float rise = win(ph, 2.8, 4.0, 0.25);
                TownPose.rAP += w * (60 * flourish - 18 * bow);
                TownPose.rAR += w * (70 * flourish + 30 * bow);
                TownPose.lAP += w * (-28 * bow);
                TownPose.lAR += w * 10 * bow;
                TownPose.lean += w * 52 * bow;
                TownPose.hP += w * (20 * bow - 6 * rise);
                TownPose.lLP += w * -18 * bow;
                TownPose.rLP += w * 6 * bow;
                TownPose.hY += w * 12 * rise;
                TownPose.twist += w * 8 * flourish;
                break;
            }
            case 94: {
                // hop takes the positive half of a 1-tick wave to lift the root. s twists on a
                // 2-tick period.
                float s = wave(c, 2.0, 0);
                float hop = Math.max(0, wave(c, 1.0, 0.1));
                TownPose.rAP += w * 162;
                TownPose.lAP += w * 162;
                TownPose.rAR += w * -12;
                TownPose.lAR += w * -12;
                TownPose.twist += w * 8 * s;
                TownPose.hP += w * -14;
                TownPose.rootDy -= w * 0.8F * hop;
                break;
            }
            default:
                // Reached by no act in 80..94, since each has its own case, but kept as a slow
                // head sway.
                TownPose.hY += w * 22 * (float) Math.sin(c * 0.45);
                break;
        }
    }

    /** Tour de parole : alterné avec le partenaire, sinon deux tours sur trois. */
    private static boolean speaks(TownClient.Fig f, int turn) {
        // partner & 255 keeps its low 8 bits. The figure whose id is lower speaks on even turns
        // and the other on odd turns. Example: id 3 with partner 7 speaks on turn 4, and figure 7
        // speaks on turn 5.
        if (f.partner >= 0) {
            return ((turn + (f.id < (f.partner & 255) ? 0 : 1)) & 1) == 0;
        }
        // Alone, turns 0 and 1 of every three speak and turn 2 is silent. A negative turn gives a
        // negative remainder, which never equals 2.
        return turn % 3 != 2; // seul : causerie à soi + silence
    }

    // =========================================================================
    //  Garnison (actes 96..108)
    // =========================================================================

    private static void garrison(TownClient.Fig f, int a, double ticks, double c, float w) {
        switch (a) {
            case 96: { // assis, boit
                // Seated, with assigned legs. The sip covers 0.6..1.5 of a 2.4-tick cycle.
                double ph = cyc(c, 2.4);
                float sip = win(ph, 0.6, 1.5, 0.25);
                TownPose.sitting = true;
                TownPose.rLP = 84;
                TownPose.lLP = 84;
                TownPose.rLR = 4;
                TownPose.lLR = -4;
                TownPose.lAP += w * 46;
                TownPose.lAR += w * -16;
                TownPose.rAP += w * (44 + 62 * sip);
                TownPose.rAR += w * (-18 - 10 * sip);
                TownPose.hP += w * (16 - 14 * sip);
                TownPose.lean += w * (8 - 4 * sip);
                break;
            }
            case 97: {
                // peek covers 3.2..4.4 of a 5-tick cycle.
                double ph = cyc(c, 5.0);
                float peek = win(ph, 3.2, 4.4, 0.3);
                TownPose.rAP += w * 40;
                TownPose.lAP += w * 40;
                TownPose.rAR += w * -14;
                TownPose.lAR += w * -14;
                TownPose.twist += w * 4 * wave(c, 5.0, 0.1);
                TownPose.hY += w * 22 * peek;
                TownPose.hP += w * (6 - 6 * peek);
                TownPose.lean += w * 3 * peek;
                // Scales the whole accumulated hY, including earlier weighted calls, by 1 − w/2.
                TownPose.hY *= 1 - 0.5F * w;
                break;
            }
            case 98: {
                // dip covers 0.3..1.1 and pour 1.2..1.9 of a 2.2-tick cycle.
                double ph = cyc(c, 2.2);
                float dip = win(ph, 0.3, 1.1, 0.2);
                float pour = win(ph, 1.2, 1.9, 0.2);
                TownPose.rAP += w * (38 + 30 * dip + 22 * pour);
                TownPose.rAR += w * (-6 - 16 * pour);
                TownPose.lAP += w * (34 + 20 * pour);
                TownPose.lAR += w * -8;
                TownPose.lean += w * (10 + 8 * dip);
                TownPose.hP += w * (22 + 6 * dip);
                break;
            }
            case 99: // garde-à-vous
                // Lerps toward fixed values by w rather than adding, which damps what earlier
                // calls contributed. Example: rAP 40 with w = 0.5 gives 20 + 3 = 23.
                TownPose.rAP = TownPose.rAP * (1 - w) + w * 6;
                TownPose.lAP *= 1 - w;
                TownPose.rAR = TownPose.rAR * (1 - w) + w * -4;
                TownPose.lAR = TownPose.lAR * (1 - w) + w * -4;
                TownPose.hY *= 1 - w;
                TownPose.hP = TownPose.hP * (1 - w) + w * -6;
                TownPose.lean += w * -2;
                break;
            case 100: {
                // adjust covers 5.6..7.0 of an 8-tick cycle. rAP goes from −36 to 120, and the
                // head sway stops while it lasts.
                double ph = cyc(c, 8.0);
                float adjust = win(ph, 5.6, 7.0, 0.35);
                TownPose.rAP += w * (-36 * (1 - adjust) + 120 * adjust);
                TownPose.rAR += w * (-10 * (1 - adjust) - 10 * adjust);
                TownPose.lAP += w * -36;
                TownPose.lAR += w * -10;
                TownPose.hY += w * 30 * wave(c, 8.0, 0) * (1 - adjust);
                TownPose.hP += w * (4 + 12 * adjust);
                TownPose.lean += w * (2 + 9 * adjust);
                break;
            }
            case 101: { // sparring : attaquant et défenseur alternent à chaque passe
                // Uses raw ticks, not c, so two partners share bout boundaries. Example: ticks 5.0
                // gives bout 3 and ph 0.2.
                int bout = (int) Math.floor(ticks / SPAR_P);
                // The figure whose id is higher than its partner's low 8 bits is shifted one bout,
                // so partners take opposite roles. Without a partner the role follows bout parity
                // alone.
                boolean attacker = ((bout + (f.partner >= 0 && f.id > (f.partner & 255) ? 1 : 0)) & 1) == 0;
                double ph = ticks - bout * SPAR_P;
                // in ramps over the first 0.2 ticks, so out gives a brief role-dependent stance
                // offset at the start of each bout.
                float in = TownClient.ease((float)(ph / 0.2));
                float out = 1 - in;
                TownPose.rAP += w * out * (attacker ? 10 : -10);
                TownPose.rAR += w * out * (attacker ? 10 : -10);
                TownPose.lAP += w * out * (attacker ? 10 : -10);
                TownPose.lAR += w * out * (attacker ? 2 : -2);
                TownPose.lean += w * out * (attacker ? -4 : 4);
                // strike covers 0.2..0.75 and recover 0.85..1.45 inside the 1.6-tick bout.
                float strike = win(ph, 0.2, 0.75, 0.15);
                float recover = win(ph, 0.85, 1.45, 0.2);
                if (attacker) {
                    TownPose.rAP += w * (60 + 70 * strike + 20 * recover);
                    TownPose.rAR += w * (-10 - 14 * strike);
                    TownPose.lAP += w * 30;
                    TownPose.lAR += w * 8;
                    TownPose.rLP += w * (-18 * strike);
                    TownPose.lLP += w * (12 * strike);
                    TownPose.lean += w * (4 + 10 * strike);
                    TownPose.twist += w * -12 * strike;
                } else {
                    TownPose.rAP += w * (70 + 25 * strike);
                    TownPose.rAR += w * (-28 * strike);
                    TownPose.rAY += w * 24 * strike;
                    TownPose.lAP += w * (40 + 20 * strike);
                    TownPose.lAR += w * 10;
                    TownPose.lean += w * (-4 * strike);
                    TownPose.rLP += w * 10 * strike;
                }
                TownPose.hP += w * 4;
                break;
            }
            case 102: { // salve : lève l'arc, bande, lâche
                // Raw ticks keep every figure in this act loosing together.
                double ph = cyc(ticks, VOLLEY_P);
                float raise = win(ph, 0.6, 5.2, 0.6);
                // draw ramps up from 1.6, reaching argument 1 at 2.8, and is cut off at 3.7 over
                // 0.1 ticks. snap, 3.6..4.5, then carries the release.
                float draw = TownClient.ease((float)((ph - 1.6) / 1.2)) * TownClient.ease((float)((3.7 - ph) / 0.1));
                float snap = win(ph, 3.6, 4.5, 0.2);
                TownPose.lAP += w * 88 * raise;
                TownPose.lAR += w * 4;
                TownPose.rAP += w * (88 * raise + 6 * draw);
                TownPose.rAR += w * (-40 * draw + 12 * snap);
                TownPose.rAY += w * -12 * draw;
                TownPose.twist += w * -10 * raise;
                TownPose.hY += w * 8 * raise;
                TownPose.hP += w * 2;
                TownPose.rLP += w * -6;
                TownPose.lLP += w * 8;
                break;
            }
            case 103: // sentinelle : balaie l'horizon
                // Lerps hY toward a 42° sweep on a 9-tick wave, and damps lAP by 1 − w.
                TownPose.rAP += w * 14;
                TownPose.lAP *= 1 - w;
                TownPose.hY = TownPose.hY * (1 - w) + w * 42 * wave(c, 9.0, 0);
                TownPose.hP = TownPose.hP * (1 - w) + w * -3;
                TownPose.lean += w * -2;
                break;
            case 104: {
                // The sign of s picks which leg lifts, so the steps alternate. The roll fields and
                // hY are damped by 1 − w.
                float s = wave(c, 1.1, 0);
                TownPose.rLP += w * 26 * Math.max(0, s);
                TownPose.lLP += w * 26 * Math.max(0, -s);
                TownPose.rAP += w * -18 * s;
                TownPose.lAP += w * 18 * s;
                TownPose.rAR *= 1 - w;
                TownPose.lAR *= 1 - w;
                TownPose.hY *= 1 - w;
                TownPose.hP += w * -5;
                TownPose.lean += w * -2;
                break;
            }
            case 105: {
                // cx and cy are a quarter cycle apart, so the right arm traces a small circle
                // every 0.8 ticks.
                float cx = wave(c, 0.8, 0);
                float cy = wave(c, 0.8, 0.25);
                TownPose.lAP += w * 52;
                TownPose.lAR += w * -6;
                TownPose.rAP += w * (56 + 8 * cy);
                TownPose.rAR += w * (-20 + 6 * cx);
                TownPose.rAY += w * 6 * cx;
                TownPose.hP += w * 24;
                TownPose.lean += w * 6;
                break;
            }
            case 106: { // assis, soupire
                // Seated, with assigned legs. The sigh covers 2.4..4.0 of a 6-tick cycle and
                // slightly lifts the head and trunk.
                double ph = cyc(c, 6.0);
                float sigh = win(ph, 2.4, 4.0, 0.6);
                TownPose.sitting = true;
                TownPose.rLP = 80;
                TownPose.lLP = 80;
                TownPose.rLR = 6;
                TownPose.lLR = -6;
                TownPose.rAP += w * 28;
                TownPose.rAR += w * -34;
                TownPose.lAP += w * (34 - 6 * sigh);
                TownPose.lAR += w * -8;
                TownPose.hP += w * (26 - 10 * sigh);
                TownPose.lean += w * (12 - 6 * sigh);
                break;
            }
            case 107:
                // These static values are the same targets posture lerps rAP and rAR toward for
                // walking activity 107.
                TownPose.rAP += w * 118;
                TownPose.rAR += w * -26;
                TownPose.lAP += w * 6;
                TownPose.hP += w * 14;
                TownPose.lean += w * 5;
                break;
            case 108:
                // These right-arm values match the targets posture uses for walking activity 108.
                TownPose.rAP += w * 88;
                TownPose.rAR += w * -4;
                TownPose.lAP += w * 10;
                TownPose.lAR += w * 6;
                TownPose.lean += w * 7;
                TownPose.twist += w * 4;
                TownPose.hP += w * 4;
                TownPose.hY += w * 10;
                break;
            default:
                break;
        }
    }

    // =========================================================================
    //  Métiers (actes 17..51)
    // =========================================================================

    private static void work(TownClient.Fig f, int a, double ticks, double c, float w) {
        switch (a) {
            case 17: {
                // lift covers 0.3..4.8 and contains pour, 1.6..4.0, of a 6-tick cycle.
                double ph = cyc(c, 6.0);
                float lift = win(ph, 0.3, 4.8, 0.7);
                float pour = win(ph, 1.6, 4.0, 0.4);
                TownPose.lean += w * 14;
                TownPose.hP += w * (20 - 8 * lift);
                TownPose.rAP += w * (55 + 55 * lift);
                TownPose.rAR += w * -10;
                TownPose.rAY += w * -14 * pour;
                TownPose.lAP += w * (40 + 2 * wave(c, 0.6, 0));
                TownPose.lAR += w * -22;
                TownPose.lAY += w * 4 * wave(c, 0.9, 0.3);
                break;
            }
            case 18: {
                // A full crouch. pick covers 0.4..2.2 and put 2.4..3.6 of a 4-tick cycle.
                double ph = cyc(c, 4.0);
                float pick = win(ph, 0.4, 2.2, 0.5);
                float put = win(ph, 2.4, 3.6, 0.4);
                crouch(w);
                TownPose.lean += w * (34 + 6 * pick);
                TownPose.hP += w * (30 - 8 * put);
                TownPose.lAP += w * (40 + 28 * pick + 10 * put);
                TownPose.lAR += w * (-6 - 26 * put);
                TownPose.rAP += w * 30;
                TownPose.rAR += w * -12;
                TownPose.hY += w * 10 * pick;
                break;
            }
            case 19: {
                // s and co are a quarter cycle apart on 3 ticks, and both arms yaw together.
                float s = wave(c, 3.0, 0);
                float co = wave(c, 3.0, 0.25);
                TownPose.lean += w * (16 + 3 * s);
                TownPose.hP += w * 18;
                TownPose.rAP += w * (55 + 8 * co);
                TownPose.rAR += w * -18;
                TownPose.rAY += w * 14 * s;
                TownPose.lAP += w * (48 + 8 * co);
                TownPose.lAR += w * -12;
                TownPose.lAY += w * 14 * s;
                TownPose.twist += w * 6 * s;
                break;
            }
            case 20: { // écrit, puis lève la main
                // up covers 5.0..7.0, and write = 1 − up shares the weight with it. Small wave
                // terms jitter the hand only while writing.
                double ph = cyc(c, 7.0);
                float up = win(ph, 5.0, 7.0, 0.4);
                float write = 1 - up;
                TownPose.lean += w * 10 * write;
                TownPose.hP += w * (22 * write - 6 * up);
                TownPose.rAP += w * (52 * write + 108 * up);
                TownPose.rAR += w * (-16 * write - 38 * up);
                TownPose.rAY += w * write * 5 * wave(c, 0.62, 0);
                TownPose.rAP += w * write * 3 * wave(c, 0.62, 0.25);
                TownPose.rAR += w * up * 3 * wave(c, 0.25, 0);
                TownPose.lAP += w * 40;
                TownPose.lAR += w * -12;
                TownPose.hY += w * up * 10;
                break;
            }
            case 21: {
                // rise covers 4.4..6.6 of a 7-tick cycle.
                double ph = cyc(c, 7.0);
                float rise = win(ph, 4.4, 6.6, 0.5);
                TownPose.rAP += w * (100 + 36 * rise);
                TownPose.rAR += w * (-10 - 26 * rise);
                TownPose.rAY += w * (16 + 8 * wave(c, 3.5, 0));
                TownPose.lAP += w * 30;
                TownPose.lAR += w * 6;
                TownPose.hP += w * (15 - 18 * rise);
                TownPose.lean += w * -3 * rise;
                break;
            }
            case 22: { // un temps marqué tous les quatre
                float s = wave(c, 1.2, 0);
                // Only every fourth 1.2-tick cycle, with index & 3 equal to 3, gets the marked
                // beat. & also works for negative indexes.
                int k = cycIndex(c, 1.2);
                double ph = cyc(c, 1.2);
                float beat = (k & 3) == 3 ? win(ph, 0.1, 0.5, 0.12) : 0;
                TownPose.twist += w * 20;
                TownPose.lean += w * 12;
                TownPose.hP += w * 20;
                TownPose.hY += w * -14;
                TownPose.rAP += w * (68 - 18 * beat);
                TownPose.rAR += w * -10;
                TownPose.rAY += w * 22 * s;
                TownPose.lAP += w * (64 - 18 * beat);
                TownPose.lAR += w * -10;
                TownPose.lAY += w * 22 * s;
                break;
            }
            case 23: {
                // compass covers 3.0..4.5 and point 4.5..6.0, and hold = 1 − compass.
                double ph = cyc(c, 6.0);
                float compass = win(ph, 3.0, 4.5, 0.3);
                float point = win(ph, 4.5, 6.0, 0.3);
                float hold = 1 - compass;
                TownPose.lean += w * (8 + 4 * point);
                TownPose.hP += w * (24 - 6 * compass);
                TownPose.rAP += w * (60 * hold + 52 * compass + 18 * point);
                TownPose.rAR += w * (16 * hold - 10 * point);
                TownPose.lAP += w * (60 * hold + 100 * compass - 10 * point);
                TownPose.lAR += w * (16 * hold - 25 * compass);
                TownPose.twist += w * 8 * hold * wave(c, 6.0, 0.1);
                TownPose.hY += w * 15 * compass;
                break;
            }
            case 24: { // tir à l'arc, corde qui tremble en bandant
                double ph = cyc(c, 6.0);
                float raise = win(ph, 0.2, 5.4, 0.8);
                // draw ramps up from 1.2 and is cut off over 0.1 ticks at 4.1. snap covers
                // 4.0..4.9.
                float draw = TownClient.ease((float)((ph - 1.2) / 1.1)) * TownClient.ease((float)((4.1 - ph) / 0.1));
                float snap = win(ph, 4.0, 4.9, 0.2);
                // The tremble is active only while drawing, from 2.4 to 4.0, using a 0.11-tick
                // wave of amplitude 0.8.
                float tremble = ph > 2.4 && ph < 4.0 ? 0.8F * wave(c, 0.11, 0) : 0;
                TownPose.lAP += w * (88 * raise + tremble);
                TownPose.lAR += w * 4;
                TownPose.rAP += w * (88 * raise + 6 * draw);
                TownPose.rAR += w * (-40 * draw + 12 * snap);
                TownPose.rAY += w * (-12 * draw);
                TownPose.twist += w * -10 * raise;
                TownPose.hY += w * 8 * raise;
                TownPose.hP += w * 2;
                break;
            }
            case 25: {
                // A constant pose with a 1-tick right-arm oscillation.
                float s = wave(c, 1.0, 0);
                TownPose.lean += w * 16;
                TownPose.hP += w * 28;
                TownPose.rAP += w * (45 + 10 * s);
                TownPose.rAR += w * -20;
                TownPose.rAY += w * 6 * s;
                TownPose.lAP += w * 40;
                TownPose.lAR += w * -20;
                break;
            }
            case 26:
                TownPosesStation.chop(f, ticks, c, w);
                break;
            case 27:
                TownPosesStation.bake(f, ticks, c, w);
                break;
            case 28: { // accroupi, martèle par séries
                // The on/off weighting comes from hammerW on raw ticks, while the stroke phase
                // uses the shifted c.
                crouch(w);
                TownPose.lean += w * 30;
                TownPose.hP += w * 26;
                TownPose.lAP += w * 50;
                TownPose.lAR += w * -18;
                float on = hammerW(f, ticks);
                float off = 1 - on;
                double ph = cyc(c, 1.1) / 1.1;
                // Over 0..0.6 the arm eases up from 45 to 85. Over 0.6..0.7 it falls quadratically
                // back to 45, then holds. Example: ph 0.65 gives 85 − 40·0.25 = 75.
                double p = ph < 0.6 ? 45 + 40 * TownClient.ease((float)(ph / 0.6))
                        : ph < 0.7 ? 85 - 40 * ((ph - 0.6) / 0.1) * ((ph - 0.6) / 0.1) : 45;
                TownPose.rAP += w * (on * (float) p + off * 30);
                TownPose.rAR += w * (on * -14 + off * -10);
                TownPose.hY += w * off * 18 * wave(c, 5.0, 0);
                break;
            }
            case 29: {
                TownPose.lean += w * 12;
                TownPose.hP += w * 25;
                // The same burst gating as case 28. Off bursts move the arms to a resting pose.
                float on = hammerW(f, ticks);
                float off = 1 - on;
                float s = wave(c, 0.8, 0);
                float co = wave(c, 0.8, 0.25);
                TownPose.lAP += w * (on * (45 + 20 * s) + off * 60);
                TownPose.lAY += w * on * 15 * co;
                TownPose.lAR += w * (on * -6 + off * -30);
                TownPose.rAP += w * (on * 60 + off * 52);
                TownPose.rAR += w * (on * -14 + off * -24);
                TownPose.rLP += w * on * 14 * Math.max(0, s);
                TownPose.hP += w * off * 6;
                break;
            }
            case 30:
                fitArmor(f, c, w);
                break;
            case 31: {
                // squeeze opens at −1.0, so its rising argument is already 3.33 at ph = 0, and it
                // closes at 2.4. lift covers 2.5..4.5.
                double ph = cyc(c, 5.0);
                float lift = win(ph, 2.5, 4.5, 0.4);
                float squeeze = win(ph, -1.0, 2.4, 0.3) * Math.max(0, wave(c, 1.0, 0));
                TownPose.lean += w * (10 - 4 * lift);
                TownPose.hP += w * (18 - 12 * lift);
                TownPose.rAP += w * (70 * (1 - lift) + 88 * lift + 6 * squeeze);
                TownPose.rAR += w * (-8 - 10 * lift);
                TownPose.lAP += w * (30 * (1 - lift) + 88 * lift);
                TownPose.lAR += w * (-4 - 10 * lift);
                break;
            }
            case 32: { // compte, siffle, lève le bras un cycle sur deux
                double ph = cyc(c, 8.0);
                int k = cycIndex(c, 8.0);
                // count covers 0..4.6 and whistle 5.0..6.2. raise, 6.6..7.8, applies only on odd
                // cycle indexes.
                float count = win(ph, 0.0, 4.6, 0.3);
                float whistle = win(ph, 5.0, 6.2, 0.3);
                float raise = (k & 1) == 1 ? win(ph, 6.6, 7.8, 0.3) : 0;
                float nod = Math.max(0, wave(c, 0.8, 0));
                TownPose.rAP += w * (30 + 90 * raise);
                TownPose.rAR += w * -6;
                TownPose.lAP += w * (12 + 108 * whistle);
                TownPose.lAR += w * (24 * (1 - whistle) - 35 * whistle);
                TownPose.hP += w * (count * (8 + 6 * nod) - 4 * whistle);
                // hY sweeps linearly from −20 to +20 across the count window, as 40·(ph/4.6) − 20.
                TownPose.hY += w * count * (float)(40 * (ph / 4.6) - 20);
                TownPose.lean += w * 6 * (1 - raise);
                break;
            }
            case 33: { // pêche assise : lancer, touche, prise montrée
                // Seated, with assigned legs. The cycle index k and phase use the shifted c, so
                // the catch choice follows that time.
                TownPose.sitting = true;
                TownPose.rLP = 80;
                TownPose.lLP = 80;
                TownPose.rLR = 4;
                TownPose.lLR = -4;
                int k = cycIndex(c, FISH_PERIOD);
                double ph = c - k * FISH_PERIOD;
                double bite = fishBite(f, k);
                // cast is a half sine over the first 1.2 ticks. strike opens at the per-cycle bite
                // time, and show appears only on catch cycles, from bite + 0.4 to bite + 3.0.
                float cast = ph < 1.2 ? (float) Math.sin(ph / 1.2 * Math.PI) : 0;
                float strike = win(ph, bite, bite + 0.6, 0.15);
                float show = fishCatch(f, k) ? win(ph, bite + 0.4, bite + 3.0, 0.3) : 0;
                TownPose.rAP += w * (50 + 70 * cast + 35 * strike);
                TownPose.rAR += w * -12;
                // The left arm blends between 45 and 155 by show, lifting to display the catch.
                TownPose.lAP += w * (45 * (1 - show) + 60 * cast + 110 * show);
                TownPose.lAR += w * (-12 * (1 - show) + 8 * show);
                TownPose.hP += w * (14 - 20 * show);
                TownPose.lean += w * (6 + 2 * wave(c, 4.0, 0));
                break;
            }
            default:
                work2(f, a, ticks, c, w);
                break;
        }
    }

    /** Ajustage d'armure : tourne, frotte, tapote ; parfois essaie le casque. */
    private static void fitArmor(TownClient.Fig f, double c, float w) {
        double ph = cyc(c, 6.0);
        // On gag cycles, on covers 0.6..4.6. work = w·(1 − on) fades the normal routine out under
        // the gag.
        float on = helmetGag(f, cycIndex(c, 6.0)) ? win(ph, 0.6, 4.6, 0.5) : 0;
        float work = w * (1 - on);
        // b, d and e step up over 1.85..2.15, 3.85..4.15 and 5.7..6.0. turn = 1 − b + e, rub = b −
        // d and tap = d − e then mark three phases. Example: b = 1 with d = e = 0 gives turn 0,
        // rub 1 and tap 0.
        float b = TownClient.ease((float)((ph - 1.85) / 0.3));
        float d = TownClient.ease((float)((ph - 3.85) / 0.3));
        float e = TownClient.ease((float)((ph - 5.7) / 0.3));
        float turn = 1 - b + e;
        float rub = b - d;
        float tap = d - e;
        float s = wave(c, 2.0, 0);
        TownPose.rAP += work * (turn * 60 + rub * (62 + 6 * wave(c, 0.66, 0.25))
                + tap * (55 + 12 * Math.abs(wave(c, 1.0, 0))));
        TownPose.rAR += work * (turn * -18 + rub * -24 + tap * -22);
        TownPose.rAY += work * (turn * 12 * s + rub * 8 * wave(c, 0.66, 0));
        TownPose.lAP += work * (turn * 60 + (rub + tap) * 55);
        TownPose.lAR += work * (turn * -18 + (rub + tap) * -10);
        TownPose.lAY += work * turn * 12 * s;
        TownPose.hP += work * (turn * 22 + (rub + tap) * 26);
        // Cycles without the gag stop here.
        if (on <= 0) return;
        // settle covers 0.6..1.6, and belly is whatever part of on exceeds settle.
        float settle = win(ph, 0.6, 1.6, 0.3);
        float belly = Math.max(0, on - settle);
        float arm = w * (on * 40 + 112 * settle + 10 * belly);
        TownPose.rAP += arm;
        TownPose.lAP += arm;
        TownPose.rAR += w * on * (20 - 10 * belly);
        TownPose.lAR += w * on * (20 - 10 * belly);
        TownPose.hP += w * (-12 * on + 4 * wave(c, 0.35, 0) * on);
        TownPose.lean += w * -6 * on;
        TownPose.twist += w * 6 * on * wave(c, 0.7, 0);
    }

    private static void work2(TownClient.Fig f, int a, double ticks, double c, float w) {
        switch (a) {
            case 34: {
                // low covers 0..3.0 and think 3.4..6.0 of a 6-tick cycle. The crouch follows low.
                double ph = cyc(c, 6.0);
                float low = win(ph, 0.0, 3.0, 0.6);
                float think = win(ph, 3.4, 6.0, 0.4);
                crouch(w * low);
                TownPose.lean += w * (34 * low);
                TownPose.hP += w * (16 * low - 4 * think);
                TownPose.hY += w * (36 * low + 8 * think);
                TownPose.rAP += w * (low * (70 + 10 * Math.abs(wave(c, 0.5, 0))) + think * 100);
                TownPose.rAR += w * (-10 * low - 34 * think);
                TownPose.lAP += w * (46 * low + 46 * think);
                TownPose.lAR += w * (-4 * low - 10 * think);
                break;
            }
            case 35: { // attente, assise ou debout selon le seed
                // look covers 3.6..6.2 of a 7-tick cycle in both variants.
                double ph = cyc(c, 7.0);
                float look = win(ph, 3.6, 6.2, 0.5);
                if (seatedWait(f)) {
                    // The seated variant adds leg and root offsets but never sets
                    // TownPose.sitting, so weighted does not rescale its legs.
                    TownPose.rootDy += 4.6F * w;
                    TownPose.rLP += w * 88;
                    TownPose.lLP += w * 88;
                    TownPose.rKnee += w * 80;
                    TownPose.lKnee += w * 80;
                    TownPose.rLR += w * 6;
                    TownPose.lLR += w * -6;
                    TownPose.rAP += w * 40;
                    TownPose.lAP += w * 40;
                    TownPose.rAR += w * -10;
                    TownPose.lAR += w * -10;
                    TownPose.lean += w * 6;
                    TownPose.hY += w * 50 * look;
                    TownPose.hP += w * (6 - 4 * look);
                    break;
                }
                // The foot tap is active only during the first 3 ticks of the 7-tick cycle.
                float tap = ph < 3.0 ? Math.max(0, wave(c, 0.4, 0)) : 0;
                TownPose.rLP += w * 6 * tap;
                TownPose.rAP += w * 50;
                TownPose.lAP += w * 50;
                TownPose.rAR += w * -35;
                TownPose.lAR += w * -35;
                TownPose.hY += w * 50 * look;
                TownPose.hP += w * (8 * (1 - look) - 2);
                break;
            }
            case 36: {
                // A 0.25-tick strum wave drives a small rAP motion, with a fixed rElbow bend and
                // rAY.
                float strum = wave(c, 0.25, 0);
                TownPose.rAP += w * (14 + 5 * strum);
                TownPose.rElbow += w * 52;
                TownPose.rAR += w * 4;
                TownPose.rAY += w * -40;
                TownPose.lAP += w * 24;
                TownPose.lAR += w * 2;
                TownPose.twist += w * 5 * wave(c, 2.0, 0);
                TownPose.lean += w * 2;
                TownPose.hP += w * 10;
                TownPose.hY += w * 8 * wave(c, 4.0, 0.2);
                break;
            }
            case 37: {
                double ph = cyc(c, 0.6) / 0.6;
                // A linear pulse: it rises to 1 over the first quarter of the 0.6-tick cycle, then
                // decays to 0. Example: ph 0.5 gives 1 − 0.25/0.75 ≈ 0.667.
                float hit = ph < 0.25 ? (float)(ph / 0.25) : (float) Math.max(0.0, 1.0 - (ph - 0.25) / 0.75);
                TownPose.lAP += w * 60;
                TownPose.lAR += w * -10;
                TownPose.rAP += w * (46 + 18 * hit);
                TownPose.rAR += w * -22;
                TownPose.hP += w * (4 + 4 * hit);
                TownPose.lean += w * 3 * wave(c, 1.2, 0);
                break;
            }
            case 38:
                TownPosesStation.saw(f, ticks, c, w);
                break;
            case 39: { // à genoux : lisse, puis essuie
                // wipe covers 3.0..4.0, and smooth = 1 − wipe shares the weight with it.
                double ph = cyc(c, 4.0);
                float wipe = win(ph, 3.0, 4.0, 0.25);
                float smooth = 1 - wipe;
                kneel(w);
                TownPose.lean += w * 32;
                TownPose.hP += w * 28;
                float s = wave(c, 2.0, 0);
                TownPose.rAP += w * (smooth * (40 + 8 * s) + wipe * 12);
                TownPose.rAR += w * (-26 * smooth + 6 * wipe);
                TownPose.lAP += w * (smooth * (40 + 8 * s) + wipe * 12);
                TownPose.lAR += w * (-26 * smooth + 6 * wipe);
                break;
            }
            case 40: { // trois coups, garde, salut
                double ph = cyc(c, 4.0);
                // The three strike windows, 0..0.6, 0.8..1.4 and 1.6..2.2, do not overlap. guard
                // and salute follow on 2.4..3.1 and 3.2..4.0.
                float s1 = win(ph, 0.0, 0.6, 0.18);
                float s2 = win(ph, 0.8, 1.4, 0.18);
                float s3 = win(ph, 1.6, 2.2, 0.18);
                float guard = win(ph, 2.4, 3.1, 0.2);
                float salute = win(ph, 3.2, 4.0, 0.2);
                float strike = s1 + s2 + s3;
                TownPose.rAP += w * (55 + 55 * strike + 45 * guard + 40 * salute);
                TownPose.rAR += w * (-10 - 18 * guard - 24 * salute);
                TownPose.lAP += w * (25 + 10 * guard);
                TownPose.lAR += w * 10;
                TownPose.rLP += w * 18;
                TownPose.lLP += w * -12;
                TownPose.rootDy += w * 0.4F;
                TownPose.lean += w * (6 + 8 * strike - 6 * salute);
                TownPose.twist += w * (-8 * strike);
                TownPose.hP += w * (2 - 6 * salute);
                break;
            }
            case 41: {
                // The pat covers 2.3..3.0 and is modulated by a 0.25-tick abs wave.
                double ph = cyc(c, 3.0);
                float pat = win(ph, 2.3, 3.0, 0.15);
                TownPose.rAP += w * (72 + 20 * wave(c, 1.5, 0));
                TownPose.rAR += w * -8;
                TownPose.twist += w * 8 * wave(c, 1.5, 0);
                TownPose.lAP += w * (84 + 20 * pat * Math.abs(wave(c, 0.25, 0)));
                TownPose.lAR += w * 10;
                TownPose.hP += w * 8;
                TownPose.lean += w * 6;
                break;
            }
            case 42: {
                // Over 0..0.45 the arm eases from 120 to 170. It then drops linearly back to 120
                // by 0.52 and holds.
                double ph = cyc(c, 2.0) / 2.0;
                double p = ph < 0.45 ? 120 + 50 * TownClient.ease((float)(ph / 0.45))
                        : ph < 0.52 ? 170 - 50 * ((ph - 0.45) / 0.07) : 120;
                TownPose.rAP += w * (float) p;
                TownPose.rAR += w * -8;
                TownPose.lAP += w * 100;
                TownPose.lAR += w * 8;
                TownPose.hP += w * -22;
                TownPose.lean += w * -4;
                break;
            }
            case 43: { // assis, somnole
                // Seated, with assigned legs. A 3-tick breath nods the head and trunk.
                TownPose.sitting = true;
                TownPose.rLP = 82;
                TownPose.lLP = 82;
                TownPose.rLR = 6;
                TownPose.lLR = -6;
                float breath = wave(c, 3.0, 0);
                TownPose.rAP += w * 42;
                TownPose.lAP += w * 42;
                TownPose.rAR += w * -4;
                TownPose.lAR += w * -4;
                TownPose.hP += w * (34 + 3 * breath);
                TownPose.lean += w * (-8 + 3 * breath);
                break;
            }
            case 44: {
                // Arms in counterphase on a 1-tick wave. The root lifts only on the positive half.
                float s = wave(c, 1.0, 0);
                TownPose.rAP += w * (150 + 15 * s);
                TownPose.lAP += w * (150 - 15 * s);
                TownPose.rAR += w * -22;
                TownPose.lAR += w * -22;
                TownPose.rootDy -= w * 1.5F * Math.max(0, s);
                TownPose.hP += w * -8;
                break;
            }
            case 45: { // pêche debout : lancer, touche, prise montrée
                // Uses the same cycle index, bite and catch lookups as case 33. The standing cast
                // is longer, 1.4 ticks, and the head turns while showing.
                int k = cycIndex(c, FISH_PERIOD);
                double ph = c - k * FISH_PERIOD;
                double bite = fishBite(f, k);
                float cast = ph < 1.4 ? (float) Math.sin(ph / 1.4 * Math.PI) : 0;
                float strike = win(ph, bite, bite + 0.6, 0.15);
                float show = fishCatch(f, k) ? win(ph, bite + 0.4, bite + 3.0, 0.3) : 0;
                TownPose.rLP += w * -8;
                TownPose.lLP += w * 10;
                TownPose.rAP += w * (46 + 100 * cast + 38 * strike);
                TownPose.rAR += w * -10;
                TownPose.lAP += w * (34 * (1 - show) + 40 * cast + 110 * show);
                TownPose.lAR += w * (-14 * (1 - show) + 8 * show);
                TownPose.lean += w * (3 + 6 * cast - 5 * strike + 2 * wave(c, 4.0, 0));
                TownPose.twist += w * -8 * cast;
                TownPose.hP += w * (16 - 22 * show);
                TownPose.hY += w * 10 * show;
                break;
            }
            case 46: {
                // Seated, with assigned legs. lift covers 6.6..8.6 of a 9-tick cycle, and the loop
                // motions fade out as it rises.
                TownPose.sitting = true;
                TownPose.rLP = 82;
                TownPose.lLP = 82;
                TownPose.rLR = 5;
                TownPose.lLR = -5;
                double ph = cyc(c, 9.0);
                float lift = win(ph, 6.6, 8.6, 0.45);
                float loop = (1 - lift) * wave(c, 1.1, 0);
                float loop2 = (1 - lift) * wave(c, 1.1, 0.25);
                float tug = lift * Math.max(0, wave(c, 0.5, 0));
                TownPose.rAP += w * (50 + 6 * loop + 40 * lift + 6 * tug);
                TownPose.rAR += w * (-18 + 4 * loop2);
                TownPose.rAY += w * 12 * loop2;
                TownPose.lAP += w * (50 + 40 * lift);
                TownPose.lAR += w * (-10 + 6 * lift);
                TownPose.hP += w * (28 - 16 * lift);
                TownPose.lean += w * (10 - 6 * lift);
                break;
            }
            case 47: { // se baisse, accroche au séchoir, admire
                // bend covers 0..1.8, hang 2.6..5.4 and admire 6.0..7.8 of an 8-tick cycle.
                double ph = cyc(c, 8.0);
                float bend = win(ph, 0.0, 1.8, 0.4);
                float hang = win(ph, 2.6, 5.4, 0.5);
                float admire = win(ph, 6.0, 7.8, 0.4);
                boolean side = TownProps.rackSide(f);
                crouch(w * 0.45F * bend);
                TownPose.lean += w * (30 * bend - 4 * hang - 6 * admire);
                TownPose.hP += w * (26 * bend - 18 * hang + 6 * admire);
                TownPose.rAP += w * (40 * bend + 98 * hang + 10 * wave(c, 0.6, 0) * hang);
                TownPose.rAR += w * (-8 + 10 * admire);
                TownPose.lAP += w * (20 * bend + 90 * hang);
                TownPose.lAR += w * (-6 + 2 * admire);
                TownPose.rAP += w * -34 * admire;
                TownPose.lAP += w * -30 * admire;
                TownPose.rAR += w * -12 * admire;
                // Only when TownProps.rackSide holds does the figure twist and turn its head
                // toward the side.
                if (side) {
                    TownPose.twist += w * 30 * (hang + 0.5F * bend);
                    TownPose.hY += w * 24 * (hang + admire);
                }
                break;
            }
            case 48: { // montre la marchandise puis désigne la caisse
                double ph = cyc(c, 7.0);
                // show covers 1.0..3.6 and point 4.2..6.2. TownProps.crateRight flips the sign of
                // the pointing roll, yaw and head turn.
                float show = win(ph, 1.0, 3.6, 0.35);
                float point = win(ph, 4.2, 6.2, 0.4);
                boolean right = TownProps.crateRight(f);
                TownPose.lAP += w * (24 + 92 * show);
                TownPose.lAR += w * (-8 + 6 * show);
                TownPose.rAP += w * (30 + 30 * point + 20 * show);
                TownPose.rAR += w * (-10 + (right ? 12 : -22) * point);
                TownPose.rAY += w * (right ? -18 : 18) * point;
                TownPose.hP += w * (6 - 10 * show + 14 * point);
                TownPose.hY += w * ((right ? -26 : 26) * point + 14 * wave(c, 7.0, 0.1) * (1 - point));
                TownPose.lean += w * (2 + 4 * point);
                break;
            }
            case 49: { // tire sur une corde
                // Two half-wave tugs on different periods, a fast 0.18-tick shake, and a 1.2-tick
                // step that rocks the legs and the root.
                float tug = Math.max(0, wave(c, 1.6, 0));
                float tug2 = Math.max(0, wave(c, 2.3, 0.4));
                float shake = wave(c, 0.18, 0);
                float step = wave(c, 1.2, 0);
                TownPose.rLP += w * (-14 + 12 * step);
                TownPose.lLP += w * (18 - 12 * step);
                TownPose.rAP += w * (70 + 18 * tug + 3 * shake);
                TownPose.rAR += w * -12;
                TownPose.lAP += w * (62 + 18 * tug + 3 * shake);
                TownPose.lAR += w * 10;
                TownPose.lean += w * (-12 + 20 * tug - 6 * tug2);
                TownPose.twist += w * (6 * wave(c, 3.1, 0.2));
                TownPose.hP += w * (18 + 6 * tug);
                TownPose.hY += w * 6 * wave(c, 2.7, 0.3);
                TownPose.rootDy += w * 0.6F * Math.abs(step);
                break;
            }
            case 50: {
                // high covers 0..2.6 of a 6-tick cycle. The head sway runs only as high falls off.
                double ph = cyc(c, 6.0);
                float high = win(ph, 0.0, 2.6, 0.5);
                float s = wave(c, 2.0, 0);
                TownPose.rAP += w * (88 + 62 * high);
                TownPose.lAP += w * (88 + 62 * high);
                TownPose.rAR += w * -16;
                TownPose.lAR += w * -16;
                TownPose.lean += w * (-6 - 4 * high);
                TownPose.hP += w * (-8 - 10 * high);
                TownPose.twist += w * 6 * s;
                TownPose.hY += w * 22 * (1 - high) * wave(c, 6.0, 0.15);
                break;
            }
            case 51: { // saute en agitant les bras
                // hop takes the positive half of a 0.8-tick wave. It spreads the legs and lifts
                // the root by up to 3.2.
                float hop = Math.max(0, wave(c, 0.8, 0));
                float s = wave(c, 1.6, 0);
                TownPose.rAP += w * (150 + 20 * s);
                TownPose.lAP += w * (150 - 20 * s);
                TownPose.rAR += w * -22;
                TownPose.lAR += w * -22;
                TownPose.rLR += w * 6 * hop;
                TownPose.lLR += w * -6 * hop;
                TownPose.rLP += w * 8 * hop;
                TownPose.lLP += w * 8 * hop;
                TownPose.rootDy -= w * 3.2F * hop;
                TownPose.hP += w * -10;
                break;
            }
            default:
                // Unknown work acts get a slow head sway, with f.id as the phase.
                TownPose.hY += w * 22 * (float) Math.sin(ticks * 0.45 + f.id);
                break;
        }
    }
}
