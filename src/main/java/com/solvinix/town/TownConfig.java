package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;

/**
 * Applique la config aux modules du bourg ; une erreur est journalisee sans interrompre.
 */
public final class TownConfig
{
    private TownConfig() {}

    public static void apply(RanksConfig cfg)
    {
        // Only the scene catalog is configured here, and a RuntimeException is logged and not
        // rethrown.
        try { TownSceneCatalog.applyConfig(cfg); } catch (RuntimeException e) { Ranks.LOGGER.warn("[bourg] scene config not applied", e); }
    }
}
