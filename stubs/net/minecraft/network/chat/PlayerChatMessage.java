// Stand-in for Minecraft's PlayerChatMessage (not the real class): a chat message a player sent, its
// text as sent and as shown, and what a filter hid.
package net.minecraft.network.chat;

import java.util.UUID;

public record PlayerChatMessage(UUID sender, String signedContent, Component unsignedContent, FilterMask filterMask) {
    /**
     * Takes a sender here, while the game's system() takes only the text.
     */
    public static PlayerChatMessage system(UUID sender, String text) {
        return new PlayerChatMessage(sender, text, null, FilterMask.PASS_THROUGH);
    }

    /** What is shown: the decorated text if there is one, else the text as sent. */
    public Component decoratedContent() { return unsignedContent != null ? unsignedContent : Component.literal(signedContent); }
}
