// Stand-in for Minecraft's ShieldItem (not the real class): a shield, held in the off hand.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * No use override, unlike Minecraft's ShieldItem, whose use starts blocking.
 */
public class ShieldItem extends Item implements Equipable {
    public ShieldItem(Properties properties) {
        super(properties);
    }

    @Override
    public EquipmentSlot getEquipmentSlot() { return EquipmentSlot.OFFHAND; }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BLOCK; }
}
