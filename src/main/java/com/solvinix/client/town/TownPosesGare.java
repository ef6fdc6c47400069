package com.solvinix.client.town;

import net.minecraft.util.Mth;

/** Poses de gare (kinds 62 et 63).
 *  Deux couches mêlées par le poids TownGareClient.near :
 *   — près de la voie : signal au train (mouchoir agité, sifflet, regard vers le train) ;
 *   — sinon : 62 regarde d'un côté puis de l'autre du quai, 63 consulte sa montre. */
final class TownPosesGare {

    /**
     * Kinds 62 to 63 inclusive belong to this class.
     */
    static final int FIRST = 62, LAST = 63;

    // quai — kind 62
    static final double LOOK_P = 9.0;              // cycle du regard le long du quai
    // quai — kind 63
    static final double WATCH_P = 8.0;             // cycle de la montre
    static final double WATCH_IN = 1.0;            // début de la tenue de la montre dans le cycle
    /**
     * 4.6 is the end of the hold window used by watch().
     */
    static final double WATCH_OUT = 4.0 + 0.6;     // fin de la tenue de la montre dans le cycle
    // près de la voie
    static final double WHISTLE_P = 6.0;           // cycle du sifflet
    static final double WAVE_P = 0.8;              // période du mouchoir agité

    private TownPosesGare() {}

    private static float win(double c, double a, double b, double r) {
        // Rises over r after a and falls over r before b. The value is the product of the two
        // edges.
        return TownClient.ease((float) ((c - a) / r)) * TownClient.ease((float) ((b - c) / r));
    }

    /** La montre est-elle en main (tenue du cycle de la montre) ? */
    static boolean watchInHand(double u) { double c = TownPoses.cyc(u, WATCH_P); return c >= 0.85 && c < 4.85; }

    /** Le sifflet est-il à la bouche (cycle du signal) ? */
    static boolean whistling(double u) {
        // Same bounds as the blow window in signal(), so the whistle shows exactly while the arm
        // is raised.
        double c = TownPoses.cyc(u, WHISTLE_P); return c >= 0.1 && c < 1.5;
    }

    /** Activité du figurant. Près de la voie : signal au train.
     *  Sinon : 62 regarde le long du quai ; 63 consulte sa montre. */
    static void activity(TownClient.Fig f, int a, double t, double u, float w) {
        // The track-side layer gets weight k and the platform layer 1 - k, so together they always
        // weigh w.
        float k = TownGareClient.near(f);
        float idle = 1f - k;
        // Any kind other than LAST gets the platform look.
        if (idle > 0) { if (a == LAST) watch(u, w * idle); else platform(u, w * idle); }
        if (k > 0) signal(f, u, w * k);
    }

    /** Quai, kind 62 — regarde d'un côté puis de l'autre du quai sur un cycle LOOK_P, tête un peu baissée. */
    private static void platform(double u, float w) {
        double c = TownPoses.cyc(u, LOOK_P);
        float left = win(c, 1.2, 3.4, 0.5);                               // regard à gauche
        float right = win(c, 5.2, 7.4, 0.5);                              // regard à droite
        TownPose.rAP += w * -16f; TownPose.rAR += w * 10f;
        TownPose.lAP += w * 16f; TownPose.lAR += w * -4f;
        TownPose.lean += w * -2f;
        TownPose.hY += w * (48f * left - 48f * right);
        TownPose.hP += w * (2f - 4f * (left + right));                    // tête relevée en regardant de côté
    }

    /** Quai, kind 63 — tend le bras gauche, tient la montre devant les yeux, la range,
     *  puis jette des coups d'œil alentour. */
    private static void watch(double u, float w) {
        double c = TownPoses.cyc(u, WATCH_P);
        float reach = win(c, 0.2, 1.2, 0.3);                              // sortir la montre
        float hold = win(c, 1.0, 4.6, 0.35);                              // montre tenue devant les yeux
        float back = win(c, 4.5, 5.4, 0.25);                              // ranger la montre
        float look = win(c, 5.6, 7.7, 0.45);                              // coups d'œil alentour
        TownPose.lAP += w * (42f * reach + 96f * hold + 40f * back + 10f * look);
        TownPose.lAR += w * (-10f * reach - 12f * hold - 10f * back);
        TownPose.lAY += w * 26f * hold;                                   // main ramenée dans l'axe du regard
        TownPose.rAP += w * (-14f * (1f - hold) + 10f * hold);            // l'autre bras pend
        TownPose.rAR += w * 10f;
        TownPose.hP += w * (8f * hold + 8f * reach - 2f * look);          // tête baissée vers la montre
        // The sine argument spans 4π over one 8-unit cycle, giving two back-and-forth glances.
        TownPose.hY += w * (-12f * hold + 46f * look * (float) Math.sin(Math.PI * 2 * c / WATCH_P * 2));   // deux allers-retours du regard par cycle
        TownPose.lean += w * (4f * hold - 2f * look);
    }

    /** Signal au train : mouchoir agité du bras gauche, sifflet du bras droit, regard vers le train
     *  (borné à ±70° du corps). */
    private static void signal(TownClient.Fig f, double u, float w) {
        // One handkerchief wave every 0.8 units of u.
        float wave = (float) Math.sin(u * Math.PI * 2 / WAVE_P);
        TownPose.lAP += w * 150f;  TownPose.lAR += w * (-24f + 14f * wave);        // bras gauche = mouchoir
        double c = TownPoses.cyc(u, WHISTLE_P);
        float blow = win(c, 0.1, 1.5, 0.2);                               // sifflet porté à la bouche
        TownPose.rAP += w * (24f + 96f * blow); TownPose.rAY += w * -28f * blow;
        TownPose.rAR += w * (6f - 10f * blow);
        // tête tournée vers le train, relue à chaque pose
        float toTrain = (float) Math.toDegrees(Math.atan2(-TownGareClient.lastDx, TownGareClient.lastDz));
        // Wrapped to -180–180 first, so a train behind the body turns the head at most 70° rather
        // than all the way around.
        float rel = Mth.clamp(Mth.wrapDegrees(toTrain - f.bodyYaw), -70f, 70f);
        TownPose.hY += w * rel;
        TownPose.hP += w * (-4f + 6f * blow);
        TownPose.lean += w * -3f;
    }
}
