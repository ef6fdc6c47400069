/*
 * Server-to-client animation state for one entity: op selects starting a clip, stopping with a
 * fade, or a one-shot effect. GestureClient.onState receives it on the client main thread.
 * Factories build the stop and effect forms with unused fields zeroed and bodyYaw set to NaN.
 */
package com.solvinix.network;

import com.solvinix.client.gesture.GestureClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GestureStatePacket(
        int op, int entityId, String clip, String role, long startTick,
        String next, int fade, float bodyYaw, boolean hasAim, double ax, double ay, double az,
        float turn, float pivot)
        implements CustomPacketPayload {
    public static final int START = 0;
    public static final int STOP = 1;
    public static final int FX = 2; // effet ponctuel

    public static final Type<GestureStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "gesture_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GestureStatePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeByte(v.op);
                        buf.writeVarInt(v.entityId);
                        // Null strings go out empty, capped at 48, 24 and 48 characters for clip,
                        // role and next.
                        buf.writeUtf(v.clip == null ? "" : v.clip, 48);
                        buf.writeUtf(v.role == null ? "" : v.role, 24);
                        // Negative start ticks and fades are sent as 0.
                        buf.writeVarLong(Math.max(0L, v.startTick));
                        buf.writeUtf(v.next == null ? "" : v.next, 48);
                        buf.writeVarInt(Math.max(0, v.fade));
                        buf.writeFloat(v.bodyYaw);
                        // On the wire, turn and pivot follow bodyYaw and come before the aim
                        // block, although they are the last record components. The reader passes
                        // them back into those last constructor positions.
                        buf.writeFloat(v.turn);
                        buf.writeFloat(v.pivot);
                        buf.writeBoolean(v.hasAim);
                        // The three aim coordinates are written only when hasAim is true;
                        // otherwise the reader leaves them at 0.
                        if (v.hasAim) {
                            buf.writeDouble(v.ax);
                            buf.writeDouble(v.ay);
                            buf.writeDouble(v.az);
                        }
                    },
                    buf -> {
                        int op = buf.readByte();
                        int entityId = buf.readVarInt();
                        String clip = buf.readUtf(48);
                        String role = buf.readUtf(24);
                        long startTick = buf.readVarLong();
                        String next = buf.readUtf(48);
                        int fade = buf.readVarInt();
                        float bodyYaw = buf.readFloat();
                        float turn = buf.readFloat();
                        float pivot = buf.readFloat();
                        boolean hasAim = buf.readBoolean();
                        double ax = 0, ay = 0, az = 0;
                        if (hasAim) {
                            ax = buf.readDouble();
                            ay = buf.readDouble();
                            az = buf.readDouble();
                        }
                        return new GestureStatePacket(
                                op, entityId, clip, role, startTick, next, fade,
                                bodyYaw, hasAim, ax, ay, az, turn, pivot);
                    });

    public static GestureStatePacket stop(int entityId, int fade) {
        return new GestureStatePacket(
                STOP, entityId, "", "", 0L, "", fade, Float.NaN, false, 0, 0, 0, 0, 0);
    }

    // Effet ponctuel : le nom passe dans clip, la valeur dans turn.
    public static GestureStatePacket fx(int entityId, String type, float range) {
        // With no fade, a zero start tick and no aim, only the entity, clip and turn carry data,
        // and clip still passes through the 48-character cap.
        return new GestureStatePacket(
                FX, entityId, type, "", 0L, "", 0, Float.NaN, false, 0, 0, 0, range, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GestureStatePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> GestureClient.onState(msg));
    }
}
