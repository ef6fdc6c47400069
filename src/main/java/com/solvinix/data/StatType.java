/*
 * Lists the tracked activity statistics, each with a French display label and a flag marking the
 * economy-based ones. The two accessors only expose those constructor values.
 */
package com.solvinix.data;

/**
 * The activity statistics counted for each player and compared against grade thresholds.
 * <p>
 * The declaration order is part of several formats: it is the bit index of a grade's
 * {@code anyOf} mask, the index into {@code GradeDefinition}'s JSON keys and the order in which
 * the rank sync packet writes one long per stat. Add new constants at the end only.
 * Player files store each stat under its {@link #name()}.
 */
public enum StatType {
    /** Minutes of non-AFK play (grades configure it in hours). */
    ACTIVE_PLAYTIME_MINUTES("Temps de jeu actif (min)", false),
    /** Different calendar days with at least one login. */
    DISTINCT_LOGIN_DAYS("Jours de connexion", false),
    BLOCKS_PLACED("Blocs poses", false),
    BLOCKS_BROKEN("Blocs casses", false),
    /** Blocks travelled. */
    DISTANCE_TRAVELED("Distance parcourue", false),
    MOB_KILLS("Monstres tues", false),
    ITEMS_CRAFTED("Objets fabriques", false),
    CROPS_HARVESTED("Recoltes", false),
    /** Counted only with the HUD Creator economy. */
    MONEY_EARNED("Argent gagne", true),
    /**
     * Flagged as an economy stat by its true second argument, like MONEY_EARNED.
     */
    MONEY_SPENT("Argent depense", true),
    TRADES_COMPLETED("Echanges", false),
    /** Distinct chunks visited (the size of the player's visited-chunk set). */
    UNIQUE_CHUNKS_VISITED("Chunks explores", false),
    /**
     * The last constant; under the ordering rule above, any new stat goes after it.
     */
    VOTES("Votes", false);

    /**
     * Fixed per constant; only used as a label, never as a storage key, which is name().
     */
    private final String displayName;
    /**
     * True only for MONEY_EARNED and MONEY_SPENT.
     */
    private final boolean economy;

    StatType(String displayName, boolean economy) {
        this.displayName = displayName;
        this.economy = economy;
    }

    /** Label shown in chat lines and tops. */
    public String getDisplayName() { return displayName; }

    /** An economy stat: hidden and ignored unless the HUD Creator economy is available. */
    public boolean isEconomy() { return economy; }
}
