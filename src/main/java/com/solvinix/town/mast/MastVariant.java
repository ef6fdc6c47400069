/*
 * Defines three mast variants with lower-case serialized keys, and byName maps a key back to its
 * constant.
 */
package com.solvinix.town.mast;

import net.minecraft.util.StringRepresentable;

public enum MastVariant implements StringRepresentable {
    C1("c1"), C2("c2"), C3("c3");

    private final String name;

    MastVariant(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public static MastVariant byName(String name) {
        if (name != null) {
            for (MastVariant v : values()) {
                if (v.name.equals(name)) return v;
            }
        }
        // A null or unknown name yields C1 rather than failing.
        return C1;
    }
}
