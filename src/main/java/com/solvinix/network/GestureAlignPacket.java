/*
 * Tells the client to align a gesture session's player to a position and yaw by a given tick, or
 * to abort that session. The record is serialized field by field in declaration order. On the
 * client main thread it is handed to GestureClient.onAlign.
 */
package com.solvinix.network;

import com.solvinix.client.gesture.GestureClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// Alignment command for a gesture session; cancel=true aborts it.
public record GestureAlignPacket(
        int session, double x, double y, double z, float yaw, long arriveTick, long freezeUntil, boolean cancel)
        implements CustomPacketPayload {

    public static final Type<GestureAlignPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "gesture_align"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GestureAlignPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeVarInt(v.session);
                        buf.writeDouble(v.x);
                        buf.writeDouble(v.y);
                        buf.writeDouble(v.z);
                        buf.writeFloat(v.yaw);
                        // Negative arrival ticks are sent as 0, while freezeUntil is written as a
                        // fixed 8-byte long and keeps its sign.
                        buf.writeVarLong(Math.max(0L, v.arriveTick));
                        buf.writeLong(v.freezeUntil);
                        buf.writeBoolean(v.cancel);
                    },
                    buf -> new GestureAlignPacket(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat(), buf.readVarLong(), buf.readLong(), buf.readBoolean()));

    /**
     * This is the abort form: only the session id carries meaning, position, yaw and both ticks
     * are zero, and cancel is true.
     */
    public static GestureAlignPacket cancel(int session) {
        return new GestureAlignPacket(session, 0, 0, 0, 0, 0, 0, true);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GestureAlignPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> GestureClient.onAlign(msg));
    }
}
