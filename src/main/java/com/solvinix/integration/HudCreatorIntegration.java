/*
 * Decides whether economy stats run: whether the optional economy mod is loaded is checked once
 * and cached in a static field, and that result is combined with a config switch that is read
 * again on every call.
 */
package com.solvinix.integration;

import com.solvinix.Ranks;

import net.neoforged.fml.ModList;

/**
 * HUD Creator (optional economy mod): when it is loaded, the economy statistics (money earned
 * and spent) are shown and count toward grades; otherwise they are hidden and ignored.
 */
public final class HudCreatorIntegration {

    private HudCreatorIntegration() {}

    /** Mod id of HUD Creator. */
    public static final String MOD_ID = "hudcreator";

    /**
     * Null until the first isAvailable call, then holds the cached mod-load result for the rest of
     * the run.
     */
    private static Boolean available;

    /**
     * Whether HUD Creator is loaded and the economy integration is on in config.json. The mod
     * check is done once; the config switch is read each time.
     */
    public static boolean isAvailable() {
        if (available == null) {
            boolean loaded;
            try {
                // A missing mod list or any runtime failure from the loader counts as not loaded,
                // so the check never throws.
                loaded = ModList.get() != null && ModList.get().isLoaded(MOD_ID);
            } catch (RuntimeException e) {
                loaded = false;
            }
            available = loaded;
            if (loaded) Ranks.LOGGER.info("HUD Creator integration enabled - economy stats active");
        }
        // A null config counts as enabled, so once the mod is loaded only an existing config that
        // turns the switch off hides the economy stats.
        return available && (Ranks.getConfig() == null || Ranks.getConfig().isEconomyIntegrationEnabled());
    }
}
