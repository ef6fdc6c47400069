// Stand-in for Minecraft's FireworkRocketItem (not the real class): a thrown item.
package net.minecraft.world.item;

public class FireworkRocketItem extends Item implements ProjectileItem {
    public FireworkRocketItem(Properties properties) {
        super(properties);
    }
}
