// Stand-in for Minecraft's Mth (not the real class): the game's math helpers, computed.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
    public static final float EPSILON = 1.0E-5F;
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2.0);

    /**
     * The game's Mth.sin reads a precomputed sine table, so its results can differ slightly from
     * this stub's exact Math.sin.
     */
    public static float sin(float v) { return (float) Math.sin(v); }

    public static float sin(double v) { return (float) Math.sin(v); }

    /**
     * This is an exact Math.cos; the game's Mth.cos uses the same table as its sin, so small
     * differences are possible.
     */
    public static float cos(float v) { return (float) Math.cos(v); }

    public static float cos(double v) { return (float) Math.cos(v); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static long lfloor(double v) { return (long) Math.floor(v); }

    public static int ceil(float v) { return (int) Math.ceil(v); }

    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static float abs(float v) { return Math.abs(v); }

    public static int abs(int v) { return Math.abs(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static int lerpInt(float t, int a, int b) { return a + floor(t * (float) (b - a)); }

    public static double lerp2(double tx, double ty, double a, double b, double c, double d) {
        return lerp(ty, lerp(tx, a, b), lerp(tx, c, d));
    }

    public static double clampedLerp(double a, double b, double t) {
        return t < 0.0 ? a : (t > 1.0 ? b : lerp(t, a, b));
    }

    public static float clampedLerp(float a, float b, float t) {
        return t < 0.0F ? a : (t > 1.0F ? b : lerp(t, a, b));
    }

    public static double inverseLerp(double v, double a, double b) { return (v - a) / (b - a); }

    public static float inverseLerp(float v, float a, float b) { return (v - a) / (b - a); }

    public static double map(double v, double a0, double b0, double a1, double b1) {
        return lerp(inverseLerp(v, a0, b0), a1, b1);
    }

    public static float map(float v, float a0, float b0, float a1, float b1) {
        return lerp(inverseLerp(v, a0, b0), a1, b1);
    }

    /**
     * The game's Mth.atan2 is a table-based approximation; this stub returns the exact Math.atan2.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static float frac(float v) { return v - (float) floor(v); }

    public static double frac(double v) { return v - (double) lfloor(v); }

    public static float square(float v) { return v * v; }

    public static double square(double v) { return v * v; }

    public static int square(int v) { return v * v; }

    public static int positiveModulo(int a, int b) { return Math.floorMod(a, b); }

    public static float positiveModulo(float a, float b) { return (a % b + b) % b; }

    public static double positiveModulo(double a, double b) { return (a % b + b) % b; }

    public static double length(double x, double y) { return Math.sqrt(x * x + y * y); }

    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }

    public static int wrapDegrees(int deg) {
        int d = deg % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    public static float wrapDegrees(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }

    public static float degreesDifferenceAbs(float a, float b) { return Math.abs(degreesDifference(a, b)); }

    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }

    public static float rotateIfNecessary(float angle, float target, float max) {
        float d = degreesDifference(angle, target);
        float c = clamp(d, -max, max);
        return target - c;
    }

    /** Moves value toward target by at most step. */
    public static float approach(float value, float target, float step) {
        step = Math.abs(step);
        return value < target ? clamp(value + step, value, target) : clamp(value - step, target, value);
    }

    public static float approachDegrees(float value, float target, float step) {
        float d = degreesDifference(value, target);
        return approach(value, value + d, step);
    }

    public static boolean equal(float a, float b) { return Math.abs(b - a) < EPSILON; }

    public static boolean equal(double a, double b) { return Math.abs(b - a) < EPSILON; }

    public static int sign(double v) { return v == 0.0 ? 0 : (v > 0.0 ? 1 : -1); }

    public static float smoothstep(float t) { return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F); }

    public static int floorDiv(int a, int b) { return Math.floorDiv(a, b); }

    public static int roundToward(int v, int step) { return (v + step - 1) / step * step; }

    /** Packed 0xRRGGBB from hue, saturation, value each in [0, 1]. */
    public static int hsvToRgb(float hue, float saturation, float value) {
        int i = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) i;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r, g, b;
        switch (i) {
            case 0: r = value; g = t; b = p; break;
            case 1: r = q; g = value; b = p; break;
            case 2: r = p; g = value; b = t; break;
            case 3: r = p; g = q; b = value; break;
            case 4: r = t; g = p; b = value; break;
            case 5: r = value; g = p; b = q; break;
            default: throw new RuntimeException("Something went wrong when converting from HSV to RGB. Input was " + hue + ", " + saturation + ", " + value);
        }
        return clamp((int) (r * 255.0F), 0, 255) << 16 | clamp((int) (g * 255.0F), 0, 255) << 8 | clamp((int) (b * 255.0F), 0, 255);
    }

    public static int hsvToArgb(float hue, float saturation, float value, int alpha) {
        return (alpha & 0xFF) << 24 | hsvToRgb(hue, saturation, value);
    }

    public static int nextInt(RandomSource r, int min, int max) { return min >= max ? min : r.nextInt(max - min + 1) + min; }

    public static float nextFloat(RandomSource r, float min, float max) { return min >= max ? min : r.nextFloat() * (max - min) + min; }

    public static double nextDouble(RandomSource r, double min, double max) { return min >= max ? min : r.nextDouble() * (max - min) + min; }
}
