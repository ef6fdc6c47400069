package com.solvinix.town.sim;

/**
 * Le format d'un mot de cache de marche : la hauteur dans les 6 bits bas ({@link #TOP_MASK},
 * valeur 0-63), les drapeaux au-dessus.
 */
public final class WalkBits {
    private WalkBits() {}

    /** À éviter aux alentours. */
    public static final int AVOID_AROUND = 1 << 10;
    /**
     * Flag bits run from 6 to 18, all above the height field.
     */
    public static final int LEAVES = 1 << 11;
    /** Fluide. */
    public static final int FLUID = 1 << 12;
    /** Eau. */
    public static final int WATER = 1 << 13;
    /** Sol en bois. */
    public static final int WOOD_FLOOR = 1 << 14;
    /** Cellule déjà inspectée. */
    public static final int KNOWN = 1 << 15;
    /** Porte : franchissable de corps (voir {@link #blocksBody}). */
    public static final int DOOR = 1 << 16;
    public static final int STREET = 1 << 17;
    /** Plantes basses. */
    public static final int FLORA = 1 << 18;

    /**
     * 0x3F keeps bits 0-5, heights 0 to 63.
     */
    public static final int TOP_MASK = 0x3F;
    public static final int NONAIR = 1 << 6;
    public static final int FORBID_FLOOR = 1 << 7;
    public static final int FORBID_FEET = 1 << 8;
    public static final int RAIL = 1 << 9;
    /** Repli : connu, non vide, hauteur 16. */
    public static final int FULL_FALLBACK = 0x8050;

    public static int top16(int p) {
        return p & TOP_MASK;
    }

    /**
     * Solid means a nonzero height; NONAIR is not consulted.
     */
    public static boolean solid(int p) {
        return (p & TOP_MASK) != 0;
    }

    /** Solide et pas une porte. */
    public static boolean blocksBody(int p) {
        return (p & TOP_MASK) != 0 && (p & DOOR) == 0;
    }
}
