// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket (not the real class): drops players from the tab list.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<ClientGamePacketListener> {
    @Override public String describe() { return "[tab list] remove " + profileIds; }
}
