// Stand-in for Minecraft's GuiMessage (not the real class): a chat message, and one laid-out
// line of it as the chat draws it.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public record GuiMessage(int addedTime, Component content, GuiMessageTag tag) {
    /** One line of a chat message, as laid out to the chat width. */
    public record Line(int addedTime, FormattedCharSequence content, GuiMessageTag tag, boolean endOfEntry) {
    }
}
