package com.solvinix.client.town;

import java.lang.reflect.Field;

import net.neoforged.fml.ModList;

/**
 * Optional reader for Create Tick Controller's client distance settings, by reflection.
 * Any failure disables it for the rest of the session and the town keeps its own distances.
 */
final class TownTiersCtc {

    private static final String CLASS = "com.example.createtickcontroller.config.TickControllerClientConfig";

    private TownTiersCtc() {}

    private static Field fEnabled, fFull, fReduced, fMid, fFar;
    private static boolean looked, broken;
    static int fullRate, reducedRate;
    /** Divisors; midDivisor falls back to 2 when the field does not exist. */
    static int midDivisor = 2, farDivisor = 4;

    /** True when the mod is present, its distance reduction is enabled, and both distances are positive. */
    static boolean read() {
        // Once broken, never tried again this session.
        if (broken) return false;
        try {
            if (!looked) {
                looked = true;
                // Mod absent: marked broken, so the lookup is never repeated.
                if (!ModList.get().isLoaded("createtickcontroller")) { broken = true; return false; }
                Class<?> c = Class.forName(CLASS);
                fEnabled = c.getField("distanceTickReduction");
                fFull = c.getField("fullRateDistance");
                fReduced = c.getField("reducedRateDistance");
                fFar = c.getField("farDivisor");
                // midDivisor is optional; its absence does not disable the reader.
                try { fMid = c.getField("midDivisor"); } catch (NoSuchFieldException ignored) { fMid = null; }
            }
            // Disabled returns false without marking broken, so it is re-checked on every call.
            if (!fEnabled.getBoolean(null)) return false;
            fullRate = fFull.getInt(null);
            reducedRate = fReduced.getInt(null);
            midDivisor = fMid != null ? fMid.getInt(null) : 2;
            farDivisor = fFar.getInt(null);
            // Values are stored even when this returns false; callers use them only on true.
            return fullRate > 0 && reducedRate > 0;
        } catch (Throwable t) {
            // Not readable: stop trying for this session.
            broken = true;
            com.solvinix.Ranks.LOGGER.info("[Ranks] Create Tick Controller distances not readable ({}), bourg keeps its own", t.toString());
            return false;
        }
    }
}
