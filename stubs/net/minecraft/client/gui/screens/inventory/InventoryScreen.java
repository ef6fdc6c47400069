// Stand-in for Minecraft's InventoryScreen (not the real class): the player's inventory screen,
// and its helper that draws an entity in a GUI box (nothing is drawn here).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(InventoryMenu menu, Inventory inventory) {
        super(menu, inventory, Component.translatable("container.crafting"));
    }

    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale, Vector3f translation,
                                               Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
    }
}
