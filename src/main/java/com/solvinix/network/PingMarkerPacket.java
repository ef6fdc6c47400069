/*
 * Carries a gesture ping from the server to the client: integer block coordinates, the sender's
 * UUID and name, a colour and a start tick. The codec writes and reads these fields in the same
 * order, and the handler passes the packet to GestureClient.onPing on the client thread.
 */
package com.solvinix.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * WHAT: Ping de gesture transmis au client. Le payload porte les coordonnees
 *       (entieres), l'UUID + nom de l'envoyeur, une couleur et le tick de
 *       depart (jamais negatif a l'ecriture).
 * HOW:  on(s2c "ping_marker"), traite par GestureClient.onPing.
 */
public record PingMarkerPacket(int x, int y, int z, UUID from, String fromName, int color, long startTick)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PingMarkerPacket> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "ping_marker"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PingMarkerPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, v) -> {
                buf.writeInt(v.x());
                buf.writeInt(v.y());
                buf.writeInt(v.z());
                buf.writeUUID(v.from());
                // A null name is sent as an empty string. Names over 32 characters fail both to
                // encode and to decode.
                buf.writeUtf(v.fromName() == null ? "" : v.fromName(), 32);
                buf.writeInt(v.color());
                // A negative tick is clamped to 0 before the variable-length write, so -5 arrives
                // as 0.
                buf.writeVarLong(Math.max(0, v.startTick()));
            },
            buf -> new PingMarkerPacket(
                buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readUUID(),
                buf.readUtf(32),
                buf.readInt(),
                buf.readVarLong()
            )
        );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PingMarkerPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> com.solvinix.client.gesture.GestureClient.onPing(msg));
    }
}
