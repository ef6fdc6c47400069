// Stand-in for Minecraft's MaceItem (not the real class): a mace.
package net.minecraft.world.item;

/**
 * No overrides here, unlike Minecraft's MaceItem, which adds fall-based smash damage.
 */
public class MaceItem extends Item {
    public MaceItem(Properties properties) {
        super(properties);
    }
}
