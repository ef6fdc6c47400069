// Stand-in for Minecraft's AbstractContainerScreen (not the real class): a screen over a container
// menu (chest, furnace...), giving access to its menu. Closing it closes the menu: the client's side
// (the screen), then the server's, as the close packet does there.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;

    /**
     * The player inventory argument is ignored here; the game's screen keeps it to take the
     * inventory's display name as a second title.
     */
    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    public void onClose() {
        super.onClose();
        net.minecraft.server.level.ServerPlayer sp = net.neoforged.neoforge.network.registration.NetworkRegistry.localServerPlayer();
        if (sp != null && sp.containerMenu == menu) sp.doCloseContainer();
    }
}
