/*
 * Only hosts the nested Unused marker type; both classes have private constructors, so neither can
 * be instantiated from outside.
 */
package com.solvinix.client.armorskin;

/**
 * Holder type of the arm glow texture handed to the Create backtank arm hook. The glow itself is
 * read back through {@link CreateArmorCompat#armGlow()}; {@link Unused} only names the marker type
 * returned by {@link CreateArmorCompat#unusedMarker()}.
 */
public final class ArmorGlowHolder {
    private ArmorGlowHolder() {}

    /** Marker type with no instances. */
    public static final class Unused {
        private Unused() {}
    }
}
