// Stand-in for Minecraft's GuiMessageTag (not the real class): the marker beside a chat message
// (system, single-player system...).
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public record GuiMessageTag(int indicatorColor, Icon icon, Component text, String logTag) {
    private static final GuiMessageTag SYSTEM = new GuiMessageTag(0xA0A0A0, null, null, "System");
    /**
     * The text is null here, while Minecraft's single-player system tag carries a translated
     * label.
     */
    private static final GuiMessageTag SYSTEM_SINGLE_PLAYER = new GuiMessageTag(0xA0A0A0, null, null, "System");

    public static GuiMessageTag system() {
        return SYSTEM;
    }

    public static GuiMessageTag systemSinglePlayer() {
        return SYSTEM_SINGLE_PLAYER;
    }

    /** A small icon drawn with the tag. */
    public enum Icon {
        CHAT_MODIFIED
    }
}
