package com.solvinix.data;

import com.solvinix.config.CommunityConfig;

public final class VipPerks {
    private VipPerks() {
    }

    /**
     * A null tier counts as level 0. Every perk depends on the VipTier declaration order, so
     * reordering the enum changes them.
     */
    private static int lvl(VipTier tier) {
        return tier == null ? 0 : tier.ordinal();
    }

    public static boolean isVip(VipTier tier) {
        return lvl(tier) >= 1;
    }

    /** Phase affichée : un VIP apparaît en phase 10. */
    public static int effectivePhase(VipTier tier, int rankPhase) {
        return isVip(tier) ? 10 : rankPhase;
    }

    /**
     * This compares ordinals directly, so a required ordinal of 0 is met by every tier, including
     * null.
     */
    public static boolean meetsVipRequirement(VipTier tier, int requiredOrdinal) {
        return lvl(tier) >= requiredOrdinal;
    }

    // ---- Avantages ----

    /** Point(s) additionnel(s) par validation pour un VIP. */
    public static int validationPointsBonus(VipTier tier) {
        // The config switch gates this perk, the regen multiplier and the reputation floor.
        // canFly, extraHomes and dailyLikeBonus ignore it.
        if (!CommunityConfig.vipValidationPerks()) return 0;
        return switch (lvl(tier)) {
            case 2 -> 1; // BIENFAITEUR
            case 3 -> 2; // PATRON
            default -> 0;
        };
    }

    /** Multiplicateur de la récupération de réputation. */
    public static double reputationRegenMultiplier(VipTier tier) {
        if (!CommunityConfig.vipValidationPerks()) return 1.0;
        return switch (lvl(tier)) {
            case 2 -> 1.5;
            case 3 -> 2.0;  // PATRON : reprise deux fois plus rapide
            default -> 1.0;
        };
    }

    /** Le plancher de réputation protège le Patron. */
    public static boolean protectsReputationFloor(VipTier tier) {
        return CommunityConfig.vipValidationPerks() && lvl(tier) >= 3;
    }

    public static boolean canFly(VipTier tier) {
        return lvl(tier) >= 3;
    }

    /** Foyers supplémentaires selon le palier VIP. */
    public static int extraHomes(VipTier tier) {
        return switch (lvl(tier)) {
            case 2 -> CommunityConfig.vipExtraHomesBienfaiteur();
            case 3 -> CommunityConfig.vipExtraHomesPatron();
            default -> 0;
        };
    }

    /** Likes quotidiens supplémentaires pour le Patron. */
    public static int dailyLikeBonus(VipTier tier) {
        return lvl(tier) >= 3 ? 2 : 0;
    }
}
