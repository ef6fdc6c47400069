/*
 * Describes each supporter tier by a stored id, a display name, a colour, a chat symbol and a home
 * allowance, with NONE standing for no tier. fromId and fromOrdinal map stored or received values
 * back to a constant, falling back to NONE instead of failing.
 */
package com.solvinix.data;

import java.util.Locale;

/**
 * The paid supporter tiers (bought on the server shop, or Mecene granted by sponsorship).
 * <p>
 * Declaration order is load-bearing: {@link VipPerks} compares ordinals (MECENE = 1,
 * BIENFAITEUR = 2, PATRON = 3), and the sync packets send the ordinal. The id is what player
 * files, the delivery queue and {@code vipPermissions} in config.json use.
 */
public enum VipTier {
    /**
     * NONE has an empty name and symbol but the same home limit of 1 as MECENE.
     */
    NONE       ("none",        "",            0xFFFFFF, "",  1),
    MECENE     ("mecene",      "Mecene",      0x55FF55, "✦", 1),
    BIENFAITEUR("bienfaiteur", "Bienfaiteur", 0x55FFFF, "❖", 3),
    PATRON     ("patron",      "Patron",      0xFFAA00, "♛", 5);

    private final String id;
    private final String displayName;
    private final int color;
    private final String symbol;
    /** Homes allowed at this tier (the {@code ranks.home.limit.N} default of its permission list). */
    private final int homeLimit;

    VipTier(String id, String displayName, int color, String symbol, int homeLimit) {
        this.id = id;
        this.displayName = displayName;
        this.color = color;
        this.symbol = symbol;
        this.homeLimit = homeLimit;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    /** 0xRRGGBB. */
    public int getColor() { return color; }
    public String getSymbol() { return symbol; }
    public int getHomeLimit() { return homeLimit; }

    /** Case-insensitive; a null or unknown id gives NONE rather than null. */
    public static VipTier fromId(String id) {
        if (id == null) return NONE;
        // Trimming and lowercasing with Locale.ROOT makes " Patron " and "PATRON" both resolve to
        // PATRON, whatever the default locale.
        String k = id.trim().toLowerCase(Locale.ROOT);
        for (VipTier t : values()) if (t.id.equals(k)) return t;
        return NONE;
    }

    /** An out-of-range ordinal gives NONE rather than throwing. */
    public static VipTier fromOrdinal(int ordinal) {
        VipTier[] v = values();
        // A negative or too large ordinal, such as -1 or 4, gives NONE.
        return ordinal >= 0 && ordinal < v.length ? v[ordinal] : NONE;
    }
}
