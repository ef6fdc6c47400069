// Stand-in for Minecraft's ConfirmLinkScreen (not the real class): asks before opening a web
// link. There is no browser here: every choice returns to the previous screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen lastScreen;
    private final String url;

    private ConfirmLinkScreen(Screen lastScreen, String url) {
        super(Component.translatable("chat.link.confirmTrusted"));
        this.lastScreen = lastScreen;
        this.url = url;
    }

    public static void confirmLinkNow(Screen lastScreen, String url) {
        Minecraft.getInstance().setScreen(new ConfirmLinkScreen(lastScreen, url));
    }

    @Override
    protected void init() {
        int y = height / 6 + 96;
        // Open and Copy only go back here, while in Minecraft Open hands the link to the system
        // browser and Copy puts it on the clipboard.
        addRenderableWidget(Button.builder(Component.translatable("chat.link.open"), b -> back()).bounds(width / 2 - 155, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("chat.copy"), b -> back()).bounds(width / 2 - 50, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> back()).bounds(width / 2 + 55, y, 100, 20).build());
    }

    private void back() {
        minecraft.setScreen(lastScreen);
    }

    @Override
    public void onClose() {
        back();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
        graphics.drawCenteredString(font, url, width / 2, 90, 0xFFFFFF);
    }
}
