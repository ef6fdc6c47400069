package com.solvinix.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A size made of radius ({@code r}), height ({@code h}) and push ({@code p}, per tick,
 * converted to b/s by {@link #speedBps()}). Clamped on {@link #of} into
 * {@code [MIN_RADIUS, MAX_RADIUS] × [MIN_HEIGHT, MAX_HEIGHT] × [MIN_PUSH, MAX_PUSH]}.
 */
public record CurrentSize(double radius, double height, double push) {
    public static final double MIN_RADIUS = 6;
    public static final double MAX_RADIUS = 10;
    public static final double MIN_HEIGHT = 16;
    public static final double MAX_HEIGHT = 64;
    public static final double MIN_PUSH = 0;
    public static final double MAX_PUSH = 5;

    /** A sized phase: the phase it starts at and its size. */
    public record Tier(int phase, CurrentSize size) {}

    /** The width of the radius range. */
    public static final double GAP = MAX_RADIUS - MIN_RADIUS;

    public static CurrentSize of(double radius, double height, double push) {
        return new CurrentSize(clamp(radius, MIN_RADIUS, MAX_RADIUS),
                clamp(height, MIN_HEIGHT, MAX_HEIGHT), clamp(push, MIN_PUSH, MAX_PUSH));
    }

    /** Clamps into [lo, hi]; NaN or infinity becomes {@code lo}. */
    public static double clamp(double v, double lo, double hi) {
        // Even positive infinity maps to the minimum, not the maximum.
        return Double.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : lo;
    }

    /**
     * This size capped by {@code max}: each component can only shrink, and the result
     * is clamped into the limits again.
     */
    public CurrentSize capTo(CurrentSize max) {
        // Re-clamping means a cap below a minimum still yields that minimum. A cap radius of 4
        // gives 6, which is above the cap.
        return of(Math.min(radius, max.radius), Math.min(height, max.height),
                Math.min(push, max.push));
    }

    /** Whether this size already sits inside the cap. */
    public boolean within(CurrentSize max) {
        // The 1e-6 margin absorbs floating noise, so a size already capped to max counts as within
        // it.
        return radius <= max.radius + 1e-6 && height <= max.height + 1e-6
                && push <= max.push + 1e-6;
    }

    /** The JSON form: only the three sizes, under "r", "h" and "p". */
    public JsonObject toJson() {
        var c = new JsonObject();
        c.addProperty("r", radius);
        c.addProperty("h", height);
        c.addProperty("p", push);
        return c;
    }

    /**
     * The size read from JSON, clamped into the limits, or null when absent or malformed.
     */
    public static CurrentSize fromJson(JsonElement el) {
        try {
            if (el == null || !el.isJsonObject()) return null;
            var c = el.getAsJsonObject();
            // A missing key makes get return null and the call throw, and a non-numeric value
            // throws too. Both end in the catch.
            return of(c.get("r").getAsDouble(), c.get("h").getAsDouble(), c.get("p").getAsDouble());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * {@code p} converted in b/s (blocks per second): per tick × 20, so a push of 2
     * gives 40 b/s.
     */
    public int speedBps() {
        // Rounded to whole blocks per second: push 5, the maximum, gives 100.
        return (int) Math.round(push * 20);
    }

    /**
     * Facets that grew from this size to {@code next} ("largeur 6, hauteur 48, force
     * 100 b/s") — {@code next.describe()} when nothing strictly grew.
     */
    public String growthTo(CurrentSize next) {
        var sb = new StringBuilder();
        // Only facets that grew by more than 1e-6 are listed; shrunk or equal ones are left out.
        if (next.radius > radius + 1e-6) sb.append("largeur ").append((int) Math.round(next.radius));
        if (next.height > height + 1e-6)
            sb.append(sb.isEmpty() ? "" : ", ").append("hauteur ").append((int) Math.round(next.height));
        if (next.push > push + 1e-6)
            sb.append(sb.isEmpty() ? "" : ", ").append("force ").append(next.speedBps()).append(" b/s");
        return sb.isEmpty() ? next.describe() : sb.toString();
    }

    /** The size ("largeur 6, hauteur 48, force 100 b/s") for player messages. */
    public String describe() {
        return "largeur " + (int) Math.round(radius) + ", hauteur " + (int) Math.round(height)
                + ", force " + speedBps() + " b/s";
    }
}
