// Stand-in for Minecraft's Gui (not the real class): the in-game HUD: the chat and the line over
// the hotbar. What they show is printed for the local player (host.Out).
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        // Printed at once instead of shown for a while; animateColor is ignored.
        host.Out.line(ChatComponent.viewer(), "[action bar] " + message.getString());
    }
}
