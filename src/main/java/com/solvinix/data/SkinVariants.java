/*
 * Builds, at class load, one read-only list of every armour skin variant from thirteen group
 * lists, plus a map from skin id to variant. all and byId read these two structures; v builds a
 * Variant from flat arguments for the group lists.
 */
package com.solvinix.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Catalogue des variantes de skins d'armure, regroupees par famille.
 * Liste statique assemblee a partir des listes de chaque groupe.
 */
public final class SkinVariants {

    /** Variante = un {@link ArmorSkins.Skin} + sa famille + une palette
     *  (base, secondaire, tertiaire, accent, glow) + un parametre. */
    public record Variant(ArmorSkins.Skin skin, String family, int[] palette, float param) {}

    private static final List<Variant> ALL;

    static {
        // Groups are added in this order, which sets the order of all().
        List<Variant> all = new ArrayList<>();
        all.addAll(SkinVariantsA.list());
        all.addAll(SkinVariantsB.list());
        all.addAll(SkinVariantsC.list());
        all.addAll(SkinVariantsD.list());
        all.addAll(SkinVariantsShop.list());
        all.addAll(SkinVariantsPierre.list());
        all.addAll(SkinVariantsAutomates.list());
        all.addAll(SkinVariantsRuche.list());
        all.addAll(SkinVariantsMorts.list());
        all.addAll(SkinVariantsDemons.list());
        all.addAll(SkinVariantsGivre.list());
        all.addAll(SkinVariantsForet.list());
        all.addAll(SkinVariantsAbysses.list());
        ALL = Collections.unmodifiableList(all);
    }

    private static final Map<String, Variant> BY_ID = new HashMap<>();
    static {
        // If two variants share an id, put keeps the one that comes later in ALL.
        for (Variant v : ALL) BY_ID.put(v.skin().id(), v);
    }

    private SkinVariants() {}

    public static List<Variant> all() { return ALL; }

    public static Variant byId(String id) {
        // A null id returns null without a lookup; an unknown id also gives null.
        return id == null ? null : BY_ID.get(id);
    }

    /** Helper de construction compact. */
    static Variant v(String id, String name, ArmorSkins.Rarity rarity, boolean animated, boolean glow,
                     String description, String family, float param, int base, int secondary, int tertiary, int accent, int glowColor) {
        // The palette array always holds five colours in this order: base, secondary, tertiary,
        // accent, glowColor.
        return new Variant(new ArmorSkins.Skin(id, name, rarity, animated, glow, description), family,
            new int[]{base, secondary, tertiary, accent, glowColor}, param);
    }
}
