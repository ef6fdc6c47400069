// Stand-in for Minecraft's ClientboundSetTitleTextPacket (not the real class): shows a title.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
    public Component getText() { return text; }

    @Override public String describe() { return "[title] " + (text == null ? "" : text.getString()); }
}
