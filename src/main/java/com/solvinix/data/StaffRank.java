package com.solvinix.data;

import java.util.Locale;

/**
 * Hierarchie staff du projet.
 *
 *   - {@link #displayName} : nom affiche (surchargeable via {@link #setOverride}).
 *   - {@link #color} : couleur d'identite (surchargeable).
 *   - {@link #symbol} : symbole du grade ; l'icone affichee suit {@link #iconRank()}.
 *     Heritage : FONDATEUR ⊃ DEVELOPPEUR ⊃ ADMIN ⊃ MODERATEUR ⊃ HELPER.
 *
 * Ordinals : NONE 0, HELPER 1, MODERATEUR 2, ADMIN 3,
 * DEVELOPPEUR 4, FONDATEUR 5, BUILDER 6 (NE PAS REORDONNER, cf. fromOrdinal).
 * BUILDER est un grade HONORIFIQUE, hors staff.
 */
public enum StaffRank {
    /**
     * Declaration order is load-bearing. Ordinals index the override arrays and drive fromOrdinal
     * and inherits. Authority values are not unique: ADMIN and DEVELOPPEUR both have 3.
     */
    NONE       ("none",       "",       0x000000, "",        0, false),
    HELPER     ("helper",     "Helper",      0x2EC4B6, "⚒", 1, false),
    MODERATEUR ("moderateur", "Moderateur",  0xFFAA00, "⚔", 2, false),
    ADMIN      ("admin",      "Admin",       0xFF55FF, "✪",  3, false),
    DEVELOPPEUR("developpeur","Developpeur",      0x6A5ACD, "⚙", 3, false),
    FONDATEUR  ("fondateur",  "Fondateur",   0xAA0000, "♔",   4, false),
    /** Grade honorifique, distinct du staff actif. */
    BUILDER    ("builder",    "Builder",     0x55FF55, "▣", 0, true);

    private final String id;
    private final String displayName;
    private final int color;
    private final String symbol;
    /** Niveau d'autorite. 0 = pas staff. */
    private final int authority;
    /** Grade honorifique : pas un grade staff, exclu de {@link #isStaff()}. */
    private final boolean honorary;

    /** Nombre d'entrees de l'enum (taille des tableaux d'override). */
    private static final int COUNT = 7;

    /** Overrides admin du nom et de la couleur, indexes par ordinal.
     *  null/<0 = defaut enum. */
    private static final String[] NAME_OVERRIDE = new String[COUNT];
    /**
     * -1 means "use the enum default". The length must equal COUNT and values().length, so adding
     * a constant means growing COUNT and both initialisers.
     */
    private static final int[] COLOR_OVERRIDE = new int[] { -1, -1, -1, -1, -1, -1, -1 };
    /** Overrides d'icone : ordinal du grade dont le symbole s'affiche a la place du defaut. */
    private static final int[] ICON_OVERRIDE = new int[] { -1, -1, -1, -1, -1, -1, -1 };

    /** +1 a chaque setOverride/clearOverrides -> les consommateurs invalident
     *  leurs caches sans relire l'etat. */
    private static long overrideRevision;

    /**
     * Shorthand for a non-honorary rank.
     */
    StaffRank(String id, String displayName, int color, String symbol, int authority) {
        this(id, displayName, color, symbol, authority, false);
    }

    StaffRank(String id, String displayName, int color, String symbol, int authority,
              boolean honorary) {
        this.id = id;
        this.displayName = displayName;
        this.color = color;
        this.symbol = symbol;
        this.authority = authority;
        this.honorary = honorary;
    }

    public String getId() { return id; }
    public String getDisplayName() {
        String o = NAME_OVERRIDE[ordinal()];
        return o != null ? o : displayName;
    }
    public int getColor() {
        int o = COLOR_OVERRIDE[ordinal()];
        // Stored overrides are always masked to 24 bits, so any value of 0 or above is a real
        // colour.
        return o >= 0 ? o : color;
    }
    /**
     * Returns the symbol of iconRank(), not this rank's own symbol.
     */
    public String getSymbol() { return iconRank().symbol; } // ICONE overridable (iconRank)
    public String getDefaultDisplayName() { return displayName; }
    public int getDefaultColor() { return color; }
    public int authority() { return authority; }
    /** Vrai grade staff. NONE et BUILDER non. */
    public boolean isStaff() { return this != NONE && !honorary; }
    /** Grade honorifique : pas un grade staff (cf. {@link #honorary}). */
    public boolean isHonorary() { return honorary; }
    /** A un grade quelconque ? (staff OU honorifique). */
    public boolean hasRole() { return this != NONE; }
    /** Heritage : ce grade inclut le perimetre de {@code lower}.
     *  FONDATEUR>=DEVELOPPEUR>=ADMIN>=MODERATEUR>=HELPER. Les rangs hors
     *  staff (NONE, BUILDER) n'heritent jamais. */
    public boolean inherits(StaffRank lower) {
        // Compares ordinals, not authority. FONDATEUR.inherits(HELPER) is true,
        // HELPER.inherits(ADMIN) is false, and a staff rank inherits itself. NONE and BUILDER
        // never inherit and are never inherited.
        return lower != null && isStaff() && lower.isStaff()
            && lower.ordinal() <= this.ordinal();
    }
    /** Grade dont l'ICONE s'affiche : suit l'override d'icone, defaut = soi-meme. */
    public StaffRank iconRank() {
        int o = ICON_OVERRIDE[ordinal()];
        // o > 0 rules out NONE as an icon source. The -1 default falls back to this rank.
        return (o > 0 && o < values().length) ? values()[o] : this;
    }
    /** Compteur de changements d'override (cf. {@link #overrideRevision}). */
    public static long overrideRevision() { return overrideRevision; }

    /** Pose / vide les overrides d'un grade. No-op pour null et NONE. */
    public static void setOverride(StaffRank r, String name, int color, int iconOrdinal) {
        // The revision is bumped even when the values end up unchanged.
        if (r == null || r == NONE) return;
        overrideRevision++;
        // A blank name, or one equal to the default, is stored as null so the default shows
        // through.
        String n = (name == null || name.isBlank() || name.equals(r.displayName)) ? null : name;
        NAME_OVERRIDE[r.ordinal()] = n;
        // Negative values, or one equal to the default, clear the override. Otherwise the value is
        // masked: 0x1FF0000 is stored as 0xFF0000.
        COLOR_OVERRIDE[r.ordinal()] = (color >= 0 && color != r.color) ? (color & 0xFFFFFF) : -1;
        // An icon pointing at NONE, at this rank itself or outside the enum clears the override.
        ICON_OVERRIDE[r.ordinal()] = (iconOrdinal > 0 && iconOrdinal != r.ordinal()
            && iconOrdinal < values().length) ? iconOrdinal : -1;
    }

    /** Vide tous les overrides. */
    public static void clearOverrides() {
        overrideRevision++;
        for (StaffRank r : values()) {
            NAME_OVERRIDE[r.ordinal()] = null;
            COLOR_OVERRIDE[r.ordinal()] = -1;
            ICON_OVERRIDE[r.ordinal()] = -1;
        }
    }

    public static StaffRank fromId(String id) {
        // Ids match case-insensitively. A null id matches nothing and ends as NONE.
        for (StaffRank r : values()) if (r.id.equalsIgnoreCase(id)) return r;
        // Alias acceptes en plus des ids
        if (id != null) switch (id.toLowerCase(Locale.ROOT)) {
            case "administrateur" -> { return ADMIN; }
            case "dev", "developer" -> { return DEVELOPPEUR; }
            case "fonda", "founder" -> { return FONDATEUR; }
            case "constructeur", "batisseur" -> { return BUILDER; }
            default -> { }
        }
        // Unknown ids and aliases give NONE rather than null.
        return NONE;
    }
    public static StaffRank fromOrdinal(int ordinal) {
        StaffRank[] v = values();
        // An out-of-range ordinal gives NONE rather than throwing.
        return (ordinal >= 0 && ordinal < v.length) ? v[ordinal] : NONE;
    }
}
