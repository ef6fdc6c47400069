package com.solvinix.client.town;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/**
 * Quality levels for BOURG (town plate) figures: how far away they keep their full body, and how many
 * exist at once. Levels "bas" through "ultra"; in auto mode derived from the render distance, the
 * entity distance scaling, and the shared quality tier.
 *
 * &lt;p&gt;Band rule with hysteresis: a figure changes band only when it crosses its boundary's rim
 * ({@link #HYST} blocks), so nobody pumps back and forth on the spot.
 */
public final class TownTiers {

    private TownTiers() {}

    /** The three body tiers of a figure. */
    public static final byte A = 0, B = 1, C = 2;
    /** Beyond the far edge. */
    public static final byte NONE = 3;

    /** Hysteresis rim around a band edge, in blocks. */
    static final double HYST = 1.0;

    // Indexed per level 0..3 (bas, moyen, normal, ultra).
    private static final int[]    P_FULL_N   = {24, 40, 64, 80};
    private static final int[]    P_SIMPLE_N = {60, 100, 160, 200};
    private static final int[]    P_TOTAL    = {150, 250, 400, 600};
    private static final int[]    P_FULL_D   = {24, 32, 32, 32};
    private static final int[]    P_SIMPLE_D = {48, 64, 64, 64};
    private static final int[]    P_FAR_D    = {64, 80, 96, 128};
    private static final String[] LEVEL_NAMES = {"bas", "moyen", "normal", "ultra"};

    /** Resolved values, valid after {@link #refresh} has run. */
    static int fullN = 40, simpleN = 100, total = 250;
    static int composePerFrame = 4;
    static double fullD = 32, simpleD = 64, farD = 80;
    static int level = 1;
    static boolean auto = true;

    /** Tick bands, taken from Create Tick Controller when it is followed. */
    static double tickFullD = 32, tickSimpleD = 64;
    static int divB = 2, divC = 4;
    static boolean ctcFollowed;
    /** Values are re-read at most twice a second. */
    private static long nextRefresh;

    static void refresh(Minecraft mc) {
        long now = net.minecraft.Util.getMillis();
        // Throttled to one re-read every 500 ms.
        if (now < nextRefresh) return;
        nextRefresh = now + 500;
        int preset = com.solvinix.config.RanksClientConfig.bourgPreset();
        int rd = 12; double eds = 1.0;
        // If the options cannot be read, render distance 12 and scaling 1.0 are used.
        try { rd = mc.options.getEffectiveRenderDistance(); eds = mc.options.entityDistanceScaling().get(); }
        catch (Throwable ignored) {}

        auto = preset == 0;
        int lvl;
        if (auto) {
            // Level derived from the single Ranks quality tier + view distance.
            int q = com.solvinix.config.RanksClientConfig.quality();
            // Quality 0–1 gives bas, 2 gives moyen, and 3 or more gives normal.
            lvl = q <= 1 ? 0 : (q == 2 ? 1 : 2);
            if (rd <= 5) lvl = 0;                                   // short distance: sparse town
            else if (q >= 3 && rd >= 20) lvl = 3;                   // max quality + wide: ultra
        } else {
            // Presets 1..4 map to levels 0..3; the clamp below bounds other values.
            lvl = preset - 1;
        }
        level = lvl = Math.max(0, Math.min(3, lvl));

        // Distance: preset table, then entity scaling in auto, then config overrides.
        double far = P_FAR_D[lvl];
        // Scaling is clamped to 0.75..1.6. For example, moyen's 80 × 1.6 = 128.
        if (auto) far *= Math.max(0.75, Math.min(1.6, eds));
        int o;
        if ((o = com.solvinix.config.RanksClientConfig.intOf(com.solvinix.config.RanksClientConfig.BOURG_FAR_DISTANCE, 0)) > 0)
            far = Math.max(32, o);
        // Never beyond the render distance, with a floor of 32 blocks.
        far = Math.min(far, Math.max(32, rd * 16.0));
        // The final far distance always lies between 16 and 160.
        far = Math.max(16, Math.min(160, far));
        double simple = P_SIMPLE_D[lvl], full = P_FULL_D[lvl];
        if ((o = com.solvinix.config.RanksClientConfig.intOf(com.solvinix.config.RanksClientConfig.BOURG_SIMPLE_DISTANCE, 0)) > 0)
            simple = o;
        if ((o = com.solvinix.config.RanksClientConfig.intOf(com.solvinix.config.RanksClientConfig.BOURG_FULL_DISTANCE, 0)) > 0)
            full = o;
        // Keeps full ≤ simple ≤ far, even when overrides disagree.
        simple = Math.min(simple, far);
        full = Math.min(full, simple);
        farD = far; simpleD = simple; fullD = full;

        // Counts: preset table, then per-count overrides.
        int n;
        fullN   = (n = com.solvinix.config.RanksClientConfig.intOf(com.solvinix.config.RanksClientConfig.BOURG_FULL_COUNT, 0)) > 0 ? n : P_FULL_N[lvl];
        simpleN = (n = com.solvinix.config.RanksClientConfig.intOf(com.solvinix.config.RanksClientConfig.BOURG_SIMPLE_COUNT, 0)) > 0 ? n : P_SIMPLE_N[lvl];
        total   = (n = com.solvinix.config.RanksClientConfig.intOf(com.solvinix.config.RanksClientConfig.BOURG_FIGURES_MAX, 0)) > 0 ? n : P_TOTAL[lvl];
        // Capped at 511 whatever the preset or override.
        total = Math.min(total, 511);
        composePerFrame = com.solvinix.config.RanksClientConfig.intOf(com.solvinix.config.RanksClientConfig.BOURG_COMPOSE_PER_FRAME, 4);
        // Follow Create Tick Controller's tick distances and divisors when enabled.
        ctcFollowed = false;
        if (com.solvinix.config.RanksClientConfig.bourgFollowCtc() && TownTiersCtc.read()) {
            ctcFollowed = true;
            tickFullD = Math.max(8, Math.min(64, TownTiersCtc.fullRate));
            // The reduced distance stays at least 8 above the full one. For example, full 64 gives
            // at least 72.
            tickSimpleD = Math.max(tickFullD + 8, Math.min(160, TownTiersCtc.reducedRate));
            divB = Math.max(1, Math.min(4, TownTiersCtc.midDivisor));
            divC = Math.max(2, Math.min(8, TownTiersCtc.farDivisor));
        } else {
            // Without Create Tick Controller, tick bands equal the body bands and the divisors are
            // 2 and 4.
            tickFullD = fullD; tickSimpleD = simpleD; divB = 2; divC = 4;
        }
    }

    /** The tier's outer edge in blocks. */
    private static double edge(int tier) {
        // NONE has no outer edge, so the upward walk stops there.
        return tier == A ? fullD : tier == B ? simpleD : tier == C ? farD : Double.MAX_VALUE;
    }

    /**
     * Distance body tier A..NONE with hysteresis: starts from the previous tier and steps one edge
     * at a time, in either direction.
     */
    static byte distTier(byte prev, double d) {
        // An invalid prev starts at NONE. With fullD 32, A becomes B only past 33, and B returns
        // to A only below 31.
        int t = prev >= A && prev <= NONE ? prev : NONE;
        while (t > A && d < edge(t - 1) - HYST) t--;
        while (t < NONE && d > edge(t) + HYST) t++;
        return (byte) t;
    }

    /** Tick tier A..C with hysteresis, on the tick distances. */
    static byte tickTier(byte prev, double d) {
        // An invalid prev starts at tier 0.
        int t = prev >= 0 && prev <= 2 ? prev : 0;
        while (t > 0 && d < ((t - 1 == 0 ? tickFullD : tickSimpleD) - HYST)) t--;
        while (t < 2 && d > ((t == 0 ? tickFullD : tickSimpleD) + HYST)) t++;
        return (byte) t;
    }

    /** Tick divisor of a tick tier. */
    static int divisor(byte tickTier) {
        return tickTier == A ? 1 : (tickTier == B ? divB : divC);
    }

    /** Ground probe cached on a half-block grid: recomputed when due or when the cell changes. */
    static double groundCached(Level level, TownClient.Fig f, double x, double z, boolean due) {
        // Half-block cells in x and z and whole blocks in y. For example, x 10.3 falls in cell 20.
        int bx = (int) Math.floor(x * 2), bz = (int) Math.floor(z * 2), by = (int) Math.floor(f.hintY);
        if (!due && bx == f.gColX && bz == f.gColZ && by == f.gColY) return f.gCol;
        double g = TownClient.ground(level, x, f.hintY, z);
        f.gColX = bx; f.gColZ = bz; f.gColY = by; f.gCol = g;
        return g;
    }

    public static String levelName() { return LEVEL_NAMES[Math.max(0, Math.min(3, level))]; }

    /** Resolved values (which: 0 = total, 1 = full count, 2 = full distance, 3 = simple
     *  count, 4 = simple distance, anything else = far distance). */
    public static int resolved(int which) {
        // Refreshes first, subject to the 500 ms throttle.
        refresh(Minecraft.getInstance());
        switch (which) {
            case 0: return total;
            case 1: return fullN;
            case 2: return (int) fullD;
            case 3: return simpleN;
            case 4: return (int) simpleD;
            default: return (int) farD;
        }
    }
    /** Force the next refresh to re-read the values. */
    public static void invalidate() { nextRefresh = 0L; }
}
