package com.solvinix.data;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;

import java.util.List;

/**
 * Reputation de validateur et ce qu'elle debloque.
 *
 * Recompense : des emplacements /warp. Le 1er warp des
 * {@link #WARP_UNLOCK}, un de plus par palier de {@link #WARP_SLOT_STEP}
 * points, jusqu'au plafond serveur ({@link #warpCap()}).
 */
public final class Reputation {

    private Reputation() {}

    /** Cap de reputation. */
    public static final int MAX = 1000;
    /** Reputation de depart d'un profil neuf. */
    public static final int START = 100;
    /** En dessous, pas de warp. */
    public static final int WARP_UNLOCK = 250;
    /** Un emplacement de plus par palier de ce nombre de points. */
    public static final int WARP_SLOT_STEP = 250;

    /** Emplacements /warp debloques, plafonnes par {@link #warpCap()} :
     *  a 1000 de reputation on a 1 + (1000-250)/250 = 4 avant plafond. */
    public static int warpSlots(int reputation) {
        if (reputation < WARP_UNLOCK) return 0;
        // 249 gives 0, 250 gives 1, 499 gives 1, 500 gives 2, 1000 gives 4. The result is then
        // limited to warpCap().
        return Math.min(warpCap(), 1 + (reputation - WARP_UNLOCK) / WARP_SLOT_STEP);
    }

    /** Emplacements avant le plafond serveur. */
    public static int uncappedWarpSlots(int reputation) {
        if (reputation < WARP_UNLOCK) return 0;
        // Same formula without the cap, so callers can compare it with warpSlots to see what the
        // cap withholds.
        return 1 + (reputation - WARP_UNLOCK) / WARP_SLOT_STEP;
    }

    /** Plafond serveur de warps par joueur, lu a chaque appel (1 sans config). */
    public static int warpCap() {
        RanksConfig cfg = Ranks.getConfig();
        // Falls back to 1 while no config is loaded.
        return cfg != null ? cfg.getWarpMaxPerPlayer() : 1;
    }

    /** Slots pour un profil (profil absent = reputation de depart). */
    public static int warpSlots(PlayerRankData d) {
        // A null profile counts as START (100), which is below WARP_UNLOCK and so gives 0 slots.
        if (d == null) return warpSlots(START);
        return warpSlots(d.getValidatorReputation());
    }

    // ----- Grades ------------------------------------------------------------

    /** Grade d'un palier de reputation. */
    public record Tier(String name, int color, int minRep) {}

    /**
     * Must stay in ascending minRep order. tier() keeps the last match, and tierIndex only equals
     * the tier's position + 1 when the order is ascending. Colors are ARGB with full alpha.
     */
    private static final Tier[] TIERS = {
        new Tier("Estime",    0xFF8FE36F, 250),
        new Tier("Confiance", 0xFF6FC8E3, 500),
        new Tier("Pilier",    0xFFC9A227, 750),
        new Tier("Legende",   0xFFE36FD8, 1000),
    };

    /**
     * List.of copies the array into an immutable list, so callers cannot change TIERS.
     */
    public static List<Tier> tiers() { return List.of(TIERS); }

    /** Palier atteint par une reputation ; null sous le 1er grade. */
    public static Tier tier(int reputation) {
        Tier found = null;
        // e.g. 800 gives "Pilier" and 1000 gives "Legende".
        for (Tier t : TIERS) if (reputation >= t.minRep) found = t;
        return found;
    }

    /** Rangs franchis (0 a TIERS.length). */
    public static int tierIndex(int reputation) {
        int n = 0;
        // e.g. 800 gives 3 and 100 gives 0.
        for (Tier t : TIERS) if (reputation >= t.minRep) n++;
        return n;
    }

    /** Palier de reputation pour epingler un warp. */
    public static final int WARP_PIN_REP = 750;
}
