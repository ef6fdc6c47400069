/*
 * Carries the server's full player-to-group map for voice listening, and the client thread
 * replaces VoiceState's groups with it. The map is sent as a VarInt count followed by that many
 * pairs of UUIDs.
 */
package com.solvinix.network;

import com.solvinix.client.voice.VoiceState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Serveur → client : cartographie complète des groupes d'écoute. */
public record VoiceGroupsPacket(Map<UUID, UUID> groups) implements CustomPacketPayload {

    public static final Type<VoiceGroupsPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "voice_groups"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceGroupsPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        // The count comes first so the decoder knows how many pairs follow. Each
                        // pair takes 32 bytes, so a 3-entry map is 96 bytes after the count.
                        buf.writeVarInt(v.groups.size());
                        for (Map.Entry<UUID, UUID> e : v.groups.entrySet()) {
                            buf.writeUUID(e.getKey());
                            buf.writeUUID(e.getValue());
                        }
                    },
                    buf -> {
                        int n = buf.readVarInt();
                        Map<UUID, UUID> m = new HashMap<>();
                        // The key is read before the value because Java evaluates arguments left
                        // to right, which matches the writer's key-then-value order. The count has
                        // no bound here, so a negative n simply yields an empty map.
                        for (int i = 0; i < n; i++) m.put(buf.readUUID(), buf.readUUID());
                        return new VoiceGroupsPacket(m);
                    }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final VoiceGroupsPacket msg, final IPayloadContext ctx) {
        // The decoded map is passed to VoiceState as is.
        ctx.enqueueWork(() -> VoiceState.setGroups(msg.groups));
    }
}
