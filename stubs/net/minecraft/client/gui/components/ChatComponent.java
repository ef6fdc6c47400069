// Stand-in for Minecraft's ChatComponent (not the real class): the chat box of the HUD. A message
// added here is shown to the local player, so it is printed (host.Out).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class ChatComponent {
    /** Height of the chat box in pixels (the focused height), read by getLinesPerPage. */
    private static final int HEIGHT = 180;

    /** The chat lines as laid out to the box width, newest first; nothing is laid out here. */
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    /** How many lines the chat is scrolled up. */
    private int chatScrollbarPos;

    /** Who sees the client's HUD: the local player's name. */
    public static String viewer() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null ? mc.player.getScoreboardName() : mc.getUser().getName();
    }

    public void addMessage(Component message) {
        host.Out.line(viewer(), message.getString());
    }

    /** The style of the text under the mouse in the chat box; nothing is laid out here. */
    public Style getClickedComponentStyleAt(double mouseX, double mouseY) {
        return null;
    }

    /** How many lines fit in the box: its height over the line height (9 px, widened by the
     *  chat line spacing option). */
    public int getLinesPerPage() {
        int lineHeight = (int) (9.0 * (Minecraft.getInstance().options.chatLineSpacing().get() + 1.0));
        // A fixed 180 px is used where Minecraft reads the focused or unfocused chat height
        // option, so those options change nothing here.
        return HEIGHT / lineHeight;
    }
}
