package com.solvinix.client.town;

import net.minecraft.util.Mth;

/** Airfield poses: idle gestures for the activities {@link #FIRST} to {@link #LAST}, blended into
 *  marshalling signals as a ship comes near ({@link #activity}). */
final class TownPosesAero {

    /**
     * In activity, 124 is the windsock, 126 is flags down plus a sky scan, and 127 is the goggles.
     * Any other value, 125 included, scans the sky with the hand shading the eyes.
     */
    static final int FIRST = 124, LAST = 127;
    static final double SOCK_P = 8, SKY_P = 10, GOGGLES_P = 7;
    /**
     * RAG_IN and RAG_OUT are positions within the GOGGLES_P cycle, in the same units as u.
     */
    static final double RAG_IN = 0.8, RAG_OUT = 5.2, RUB_P = 0.45;
    /** period of the beckoning gesture. */
    static final double BECKON_P = 1.2;

    private TownPosesAero() {}

    /** Smooth window over [a, b] with ramps of length r. */
    private static float win(double c, double a, double b, double r) {
        // The result is the product of two eases: one of the distance past a and one of the
        // distance before b, each divided by the ramp length r.
        return TownClient.ease((float) ((c - a) / r)) * TownClient.ease((float) ((b - c) / r));
    }

    /** A sine of the given period evaluated at {@code u}. */
    private static float wave(double u, double period) {
        return (float) Math.sin(u * Math.PI * 2 / period);
    }

    /** True while the rag is held during the goggles-wiping cycle. */
    static boolean ragInHand(double u) {
        double c = TownPoses.cyc(u, GOGGLES_P);
        // The rag spans 0.65 to 5.45, slightly wider than the 0.8 to 5.2 hold window in goggles,
        // so it is in hand before the hand arrives and until it has left.
        return c >= RAG_IN - 0.15 && c < RAG_OUT + 0.25;
    }

    /** True when a {@link #BECKON_P} beat boundary lies between {@code from} and {@code to}. */
    static boolean beat(double from, double to) {
        // True when a multiple of 1.2 is crossed, for example from 1.1 to 1.3. A step across
        // several boundaries still reports only once.
        return Math.floor(from / BECKON_P) != Math.floor(to / BECKON_P);
    }

    /** Adds the airfield pose for activity {@code kind}: the idle gesture fades out as a ship comes
     *  near, and marshalling fades in. */
    static void activity(TownClient.Fig f, int kind, double t, double u, float w) {
        float k = TownAeroClient.near(f);
        // The idle gesture gets weight w times (1 - k) and marshalling gets w times k, so the two
        // cross-fade and their sum is w.
        float idle = 1f - k;
        if (idle > 0f) {
            float wi = w * idle;
            switch (kind) {
                case 124 -> windsock(u, wi);
                case 126 -> {
                    flagsDown(wi);
                    sky(u, wi, false);
                }
                case 127 -> goggles(u, wi);
                default -> sky(u, wi, true);
            }
        }
        if (k > 0f) marshal(f, u, w * k);
    }

    /** Looks up at the windsock, feels the wind with the right hand, nods, looks across. */
    private static void windsock(double u, float w) {
        double c = TownPoses.cyc(u, SOCK_P);
        float look = win(c, 0.3, 5.2, 0.6);
        float feel = win(c, 1.2, 4.0, 0.5);
        float nod = win(c, 5.4, 6.2, 0.25);
        float across = win(c, 6.3, 7.8, 0.4);
        float sway = wave(u, 1.7);
        TownPose.hP += w * (-26f * look + 10f * nod - 4f * across);
        TownPose.hY += w * (22f * look - 40f * across);
        TownPose.rAP += w * (62f * feel + 4f * sway * feel);
        TownPose.rAR += w * (78f * feel + 6f * sway * feel);
        TownPose.rAY += w * 30f * feel;
        TownPose.lAP += w * 8f;
        TownPose.lAR += w * -6f;
        TownPose.lean += w * (-3f * look);
    }

    /** Scans the sky, panning the head; with {@code shade} the right hand shades the eyes. */
    private static void sky(double u, float w, boolean shade) {
        double c = TownPoses.cyc(u, SKY_P);
        float up = win(c, 0.4, 8.8, 0.8);
        // The pan is divided by SKY_P, so it completes one full sway per sky cycle.
        float pan = (float) Math.sin(Math.PI * 2 * c / SKY_P);
        if (shade) {
            TownPose.rAP += w * 148f * up;
            TownPose.rAR += w * -46f * up;
            TownPose.rAY += w * -6f * up;
            TownPose.lAP += w * -10f;
            TownPose.lAR += w * 8f;
        }
        TownPose.hP += w * -22f * up;
        TownPose.hY += w * 38f * pan * up;
        TownPose.twist += w * 6f * pan * up;
        TownPose.lean += w * -2f * up;
    }

    /** Both arms held low and slightly out. */
    private static void flagsDown(float w) {
        TownPose.rAP += w * 10f;
        TownPose.rAR += w * 14f;
        TownPose.lAP += w * 10f;
        TownPose.lAR += w * 14f;
    }

    /** Reaches up, wipes the goggles with small circles, then looks aside. */
    private static void goggles(double u, float w) {
        double c = TownPoses.cyc(u, GOGGLES_P);
        float reach = win(c, 0.1, 1.0, 0.3);
        float hold = win(c, 0.8, 5.2, 0.35);
        float look = win(c, 5.5, 6.8, 0.35);
        float rub = wave(u, RUB_P);
        // A cosine paired with the sine of the same period moves the hand in small circles.
        float rub2 = (float) Math.cos(u * Math.PI * 2 / RUB_P);
        TownPose.rAP += w * (40f * reach + 150f * hold + 5f * rub * hold);
        TownPose.rAR += w * (-20f * reach - 40f * hold + 5f * rub2 * hold);
        TownPose.lAP += w * (142f * hold);
        TownPose.lAR += w * (-36f * hold);
        TownPose.hP += w * (6f * hold - 14f * look);
        TownPose.hY += w * 24f * look;
        TownPose.lean += w * 2f * hold;
    }

    /** Beckons with both arms and turns the head toward the approaching ship. */
    private static void marshal(TownClient.Fig f, double u, float w) {
        float beck = wave(u, BECKON_P);
        // Maps the sine from the range -1 to 1 onto the range 0 to 1.
        float b2 = 0.5f + 0.5f * beck;
        TownPose.rAP += w * (122f + 52f * b2);
        TownPose.rAR += w * (-16f - 10f * b2);
        TownPose.lAP += w * (122f + 52f * b2);
        TownPose.lAR += w * (-16f - 10f * b2);
        TownPose.lean += w * (-4f + 2f * b2);
        TownPose.rootDy += w * 0.3f * b2;
        // Minecraft yaw convention: yaw 0 faces +z, so the heading toward the ship is atan2(-dx,
        // dz).
        float toShip = (float) Math.toDegrees(Math.atan2(-TownAeroClient.lastDx, TownAeroClient.lastDz));
        // Wrapped to the range -180 to 180 before clamping, so the head turns at most 70 degrees
        // from the body.
        float rel = Mth.clamp(Mth.wrapDegrees(toShip - f.bodyYaw), -70f, 70f);
        double flat = Math.sqrt(TownAeroClient.lastDx * TownAeroClient.lastDx
                + TownAeroClient.lastDz * TownAeroClient.lastDz);
        // horizontal distance floored at 1 so a ship overhead does not snap the head straight up
        float pitch = Mth.clamp((float) -Math.toDegrees(Math.atan2(TownAeroClient.lastDy, Math.max(1.0, flat))), -40f, 10f);
        TownPose.hY += w * rel;
        // A negative pitch looks up. For a ship 10 up and 5 away, atan2(10, 5) is about 63
        // degrees, giving a pitch of -63 that is clamped to -40.
        TownPose.hP += w * pitch;
    }
}
