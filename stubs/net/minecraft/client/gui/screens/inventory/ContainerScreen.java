// Stand-in for Minecraft's ContainerScreen (not the real class): the chest screen the client opens when
// the server opens a chest menu for it. The stand-in shows the server's menu itself (the game keeps a
// client copy in step with it); a render pass draws the title and, at each filled slot, its number,
// count and item id.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int left = (width - 176) / 2, top = (height - 114 - menu.getRowCount() * 18) / 2;
        g.drawString(font, title, left + 8, top + 6, 0x404040, false);
        for (Slot s : menu.slots) {
            if (!s.hasItem()) continue;
            // Each filled slot gets only a text label at its corner; the game instead draws the
            // chest background texture and each item's icon with its count.
            g.drawString(font, "#" + s.index + " " + s.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem().getItem()),
                    left + s.x, top + s.y, 0xFFFFFF, true);
        }
    }
}
