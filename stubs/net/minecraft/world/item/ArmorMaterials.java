// Stand-in for Minecraft's ArmorMaterials (not the real class): the vanilla armour materials.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class ArmorMaterials {
    private ArmorMaterials() {}

    public static final Holder<ArmorMaterial> LEATHER = register("leather", 1, 2, 3, 1, 15, 0);
    public static final Holder<ArmorMaterial> CHAIN = register("chainmail", 1, 4, 5, 2, 12, 0);
    public static final Holder<ArmorMaterial> IRON = register("iron", 2, 5, 6, 2, 9, 0);
    public static final Holder<ArmorMaterial> GOLD = register("gold", 1, 3, 5, 2, 25, 0);
    public static final Holder<ArmorMaterial> DIAMOND = register("diamond", 3, 6, 8, 3, 10, 2);
    public static final Holder<ArmorMaterial> NETHERITE = register("netherite", 3, 6, 8, 3, 15, 3);

    private static Holder<ArmorMaterial> register(String id, int feet, int legs, int chest, int head, int ench, float tough) {
        // Knockback resistance is always 0 and BODY gets no defence here, whereas Minecraft gives
        // netherite 0.1 and body armour its own values.
        ArmorMaterial m = new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, feet, ArmorItem.Type.LEGGINGS, legs,
                ArmorItem.Type.CHESTPLATE, chest, ArmorItem.Type.HELMET, head), ench, tough, 0.0F);
        Registry<ArmorMaterial> reg = BuiltInRegistries.getOrCreate(
                ResourceKey.<ArmorMaterial>createRegistryKey(ResourceLocation.withDefaultNamespace("armor_material")));
        return Registry.registerForHolder(reg, ResourceLocation.withDefaultNamespace(id), m);
    }
}
