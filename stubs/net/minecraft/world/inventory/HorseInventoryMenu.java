// Stand-in for Minecraft's HorseInventoryMenu (not the real class): the mod only tells menus apart by class, so it
// holds no slots of its own.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class HorseInventoryMenu extends AbstractContainerMenu {
    public HorseInventoryMenu(int containerId) {
        super(null, containerId);
    }

    /**
     * Always true here; Minecraft's requires the player within reach.
     */
    @Override
    public boolean stillValid(Player player) { return true; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
