package com.solvinix.client.armorskin;

import java.util.HashMap;
import java.util.Map;

/**
 * The shader families selectable for armor skins, by id.
 */
public final class SkinFamilies {

    private SkinFamilies() {}

    /**
     * Filled once by the static block; an id registered twice keeps the later group's entry (D
     * over A).
     */
    private static final Map<String, SkinFamily> FAMILIES = new HashMap<>();

    static {
        SkinFamiliesA.register(FAMILIES);
        SkinFamiliesB.register(FAMILIES);
        SkinFamiliesC.register(FAMILIES);
        SkinFamiliesD.register(FAMILIES);
    }

    /** The family for {@code id}, or null for an unknown one. */
    public static SkinFamily get(String id) {
        return FAMILIES.get(id);
    }
}
