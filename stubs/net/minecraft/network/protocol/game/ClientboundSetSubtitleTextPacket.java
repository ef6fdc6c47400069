// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket (not the real class): shows a subtitle.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
    public Component getText() { return text; }

    @Override public String describe() { return "[subtitle] " + (text == null ? "" : text.getString()); }
}
