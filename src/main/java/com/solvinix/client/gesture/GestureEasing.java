/*
 * Turns easing names into byte ids with byName, then evaluates a curve by id with apply, which
 * holds one switch case per constant below. The outCubic, inOutCubic and inOutSine helpers are
 * also callable directly. Values are only guaranteed to run from 0 to 1 at the ends; the back
 * curves leave that range in between.
 */
package com.solvinix.client.gesture;

import net.minecraft.util.Mth;

/** 15 named easings, pure functions over t ∈ [0,1]. Ids by index:
 *  LINEAR..IN_OUT_BACK. STEP stays at 0 until t reaches 1. */
final class GestureEasing {

    private GestureEasing() {}

    static final byte LINEAR = 0, STEP = 1, IN_SINE = 2, OUT_SINE = 3, IN_OUT_SINE = 4,
            IN_QUAD = 5, OUT_QUAD = 6, IN_OUT_QUAD = 7, IN_CUBIC = 8, OUT_CUBIC = 9,
            IN_OUT_CUBIC = 10, IN_BACK = 11, OUT_BACK = 12, OUT_BACK_SOFT = 13,
            IN_OUT_BACK = 14;

    /** Inverse name→index lookup. Null and unknown names fall back to IN_OUT_CUBIC. */
    static byte byName(String name) {
        if (name == null) return IN_OUT_CUBIC;
        // "easeInOutCubic" has no case of its own and reaches IN_OUT_CUBIC through default, as
        // does any misspelled name.
        return switch (name) {
            case "linear" -> LINEAR;
            case "step" -> STEP;
            case "easeInSine" -> IN_SINE;
            case "easeOutSine" -> OUT_SINE;
            case "easeInOutSine" -> IN_OUT_SINE;
            case "easeInQuad" -> IN_QUAD;
            case "easeOutQuad" -> OUT_QUAD;
            case "easeInOutQuad" -> IN_OUT_QUAD;
            case "easeInCubic" -> IN_CUBIC;
            case "easeOutCubic" -> OUT_CUBIC;
            case "easeInBack" -> IN_BACK;
            case "easeOutBack" -> OUT_BACK;
            case "easeOutBackSoft" -> OUT_BACK_SOFT;
            case "easeInOutBack" -> IN_OUT_BACK;
            default -> IN_OUT_CUBIC;
        };
    }

    private static final float C1 = 1.70158f;
    private static final float C1B = 2.5949f;

    /**
     * Returns 0 at t=0 and 1 at t=1, but goes negative while t < s/(s+1). With s=C1 and t=0.5:
     * 0.25*(1.35079-1.70158) ≈ -0.088.
     */
    private static float back(float t, float s) {
        return t * t * ((s + 1f) * t - s);
    }

    static float apply(byte id, float t) {
        return switch (id) {
            case LINEAR -> t;
            case STEP -> t < 1f ? 0f : 1f;
            case IN_SINE -> 1f - Mth.cos(t * Mth.HALF_PI);
            case OUT_SINE -> Mth.sin(t * Mth.HALF_PI);
            case IN_OUT_SINE -> inOutSine(t);
            case IN_QUAD -> t * t;
            case OUT_QUAD -> 1f - (1f - t) * (1f - t);
            case IN_OUT_QUAD -> t < 0.5f ? 2f * t * t : 1f - (-2f * t + 2f) * (-2f * t + 2f) / 2f;
            case IN_CUBIC -> t * t * t;
            case OUT_CUBIC -> outCubic(t);
            case IN_BACK -> back(t, C1);
            // Mirroring back around 1 gives an overshoot above 1 near the end; the 0.9 in
            // OUT_BACK_SOFT makes that overshoot smaller.
            case OUT_BACK -> 1f - back(1f - t, C1);
            case OUT_BACK_SOFT -> 1f - back(1f - t, 0.9f);
            // Both halves give 0.5 at t=0.5, since back(1, s) is 1, so the curve has no jump.
            case IN_OUT_BACK -> t < 0.5f ? back(2f * t, C1B) / 2f
                    : 1f - back(2f - 2f * t, C1B) / 2f;
            // Any id outside 0..14 also falls here.
            default -> inOutCubic(t);  // IN_OUT_CUBIC = default
        };
    }

    static float outCubic(float t) {
        float u = 1f - t;
        return 1f - u * u * u;
    }

    static float inOutCubic(float t) {
        // At t=0.75, u=0.5, giving 1-0.0625=0.9375.
        if (t < 0.5f) return 4f * t * t * t;
        float u = -2f * t + 2f;
        return 1f - u * u * u / 2f;
    }

    static float inOutSine(float t) {
        return -(Mth.cos(Mth.PI * t) - 1f) / 2f;
    }
}
