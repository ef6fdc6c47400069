// Stand-in for Minecraft's Equipable (not the real class): an item worn in an equipment slot.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.SkullBlock;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    /** The stack's item as an Equipable (armour, shield, elytra, heads, pumpkins), or null. */
    static Equipable get(ItemStack stack) {
        if (stack.getItem() instanceof Equipable e) return e;
        // Minecraft takes any Equipable block, such as carved pumpkins; only skulls count here.
        if (stack.getItem() instanceof BlockItem b && b.getBlock() instanceof SkullBlock) return () -> EquipmentSlot.HEAD;
        if (stack.is(Items.ELYTRA)) return () -> EquipmentSlot.CHEST;
        return null;
    }
}
