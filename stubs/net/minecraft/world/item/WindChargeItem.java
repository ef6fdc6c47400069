// Stand-in for Minecraft's WindChargeItem (not the real class): a thrown item.
package net.minecraft.world.item;

/**
 * No use override, unlike Minecraft's, which throws a wind charge.
 */
public class WindChargeItem extends Item implements ProjectileItem {
    public WindChargeItem(Properties properties) {
        super(properties);
    }
}
