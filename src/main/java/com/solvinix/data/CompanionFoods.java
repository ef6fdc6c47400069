/*
 * Picks the item id a companion prefers by looking up the companion's species in a fixed table.
 * When the id is missing from the catalogue, or its species has no entry, it hashes the companion
 * id into a fixed list of foods instead. Both tables are immutable, so the answer depends only on
 * the id and the catalogue and is the same on every call and every run.
 */
package com.solvinix.data;

import java.util.List;
import java.util.Map;

/**
 * L'aliment prefere de chaque compagnon : le nourrir avec lui donne un bonus de lien
 * (CompanionBondService) et, une fois trouve, il s'affiche dans sa fiche. Choisi par famille quand
 * elle a un gout evident, sinon tire de facon stable dans une liste d'aliments selon l'id.
 */
public final class CompanionFoods {

    private CompanionFoods() {}

    /** Gouts evidents, par famille (species). */
    private static final Map<String, String> BY_SPECIES = Map.ofEntries(
            Map.entry("ours", "minecraft:honey_bottle"),
            Map.entry("grizzly", "minecraft:salmon"),
            Map.entry("bebe_larve", "minecraft:honey_bottle"),
            Map.entry("bebe_guepe", "minecraft:honey_bottle"),
            Map.entry("petite_reine", "minecraft:honey_bottle"),
            Map.entry("loup", "minecraft:cooked_beef"),
            Map.entry("petit_loup_givre", "minecraft:cooked_mutton"),
            Map.entry("louveteau_garou", "minecraft:rotten_flesh"),
            Map.entry("lion", "minecraft:cooked_beef"),
            Map.entry("trex", "minecraft:cooked_porkchop"),
            Map.entry("crocodile", "minecraft:cod"),
            Map.entry("pingouin", "minecraft:cod"),
            Map.entry("baleine", "minecraft:tropical_fish"),
            Map.entry("axolotl", "minecraft:tropical_fish"),
            Map.entry("tortue", "minecraft:melon_slice"),
            Map.entry("tortue_ile", "minecraft:melon_slice"),
            Map.entry("poney", "minecraft:apple"),
            Map.entry("cheval", "minecraft:golden_carrot"),
            Map.entry("licorne", "minecraft:golden_apple"),
            Map.entry("cerf", "minecraft:sweet_berries"),
            Map.entry("elan", "minecraft:sweet_berries"),
            Map.entry("girafe", "minecraft:apple"),
            Map.entry("elephant", "minecraft:melon_slice"),
            Map.entry("gorille", "minecraft:melon_slice"),
            Map.entry("capybara", "minecraft:melon_slice"),
            Map.entry("raton", "minecraft:cookie"),
            Map.entry("champignon", "minecraft:mushroom_stew"),
            Map.entry("bebe_spore", "minecraft:mushroom_stew"),
            Map.entry("mini_liche", "minecraft:rotten_flesh"),
            Map.entry("bebe_squelette", "minecraft:rotten_flesh"),
            Map.entry("dragon", "minecraft:cooked_beef"),
            Map.entry("phenix", "minecraft:glow_berries"),
            Map.entry("flocon_vivant", "minecraft:pumpkin_pie"),
            Map.entry("bebe_yeti", "minecraft:pumpkin_pie"));

    /** Aliments tires pour les autres familles (l'ordre fait partie du tirage). */
    private static final List<String> FOODS = List.of(
            "minecraft:apple", "minecraft:bread", "minecraft:carrot", "minecraft:cookie",
            "minecraft:sweet_berries", "minecraft:glow_berries", "minecraft:melon_slice",
            "minecraft:baked_potato", "minecraft:pumpkin_pie", "minecraft:cake",
            "minecraft:cooked_chicken", "minecraft:cooked_cod", "minecraft:golden_carrot",
            "minecraft:beetroot", "minecraft:honey_bottle", "minecraft:dried_kelp");

    /**
     * L'id d'item (ex "minecraft:apple") prefere par le compagnon {@code id}. Un id inconnu du
     * catalogue recoit quand meme un aliment stable ; un id null donne "".
     */
    public static String favouriteOfCompanion(String id) {
        // A null id returns the empty string before any lookup, so callers get a non-null result
        // for every input.
        if (id == null) return "";
        // An id missing from the catalogue gives null here and skips the species table entirely,
        // going straight to the hashed pick below.
        Companions.Companion c = Companions.byId(id);
        if (c != null) {
            // The key is the species, not the id, so every variant of a family (every id whose
            // species is "ours", say) gets the same food.
            String bySpecies = BY_SPECIES.get(c.species());
            if (bySpecies != null) return bySpecies;
        }
        // String.hashCode is fixed by the language for a given string, so the pick is stable
        // across restarts. floorMod keeps a negative hash in range: a hash of -3 gives
        // floorMod(-3, 16) = 13, the entry "minecraft:beetroot", where the % operator would give
        // -3 and get would throw. Reordering or resizing FOODS changes the food of every id that
        // reaches this line.
        return FOODS.get(Math.floorMod(id.hashCode(), FOODS.size()));
    }
}
