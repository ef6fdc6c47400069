// Stand-in for Minecraft's ArmorMaterial (not the real class): an armour material's defence per
// piece and enchantability.
package net.minecraft.world.item;

import java.util.Map;

/**
 * Lacks Minecraft's equip sound, repair ingredient and layers.
 */
public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, float toughness,
                            float knockbackResistance) {
    public int getDefense(ArmorItem.Type type) { return defense.getOrDefault(type, 0); }
}
