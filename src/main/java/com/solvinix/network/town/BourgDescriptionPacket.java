/*
 * Carries a player's request to edit or staff-clear a bourg's description from the client to the
 * server. There, handle queues it and calls TownDescription.handle only when the sender is a
 * ServerPlayer. The codec sends the bourg id, action, text and tag mask, in that order.
 */
package com.solvinix.network.town;

import com.solvinix.town.TownDescription;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: edit ({@link #EDIT}) or staff-clear ({@link #STAFF_CLEAR})
 * a bourg's public description and tags. Handled server-side by
 * {@link TownDescription#handle}.
 */
public record BourgDescriptionPacket(int bourgId, byte action, String text,
                                     int tags) implements CustomPacketPayload {

    /**
     * These are the values of the action field.
     */
    public static final byte EDIT = 0;
    public static final byte STAFF_CLEAR = 1;

    /** Wire bound on the free-text payload. */
    public static final int WIRE_MAX = 320;

    public static final Type<BourgDescriptionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_description"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgDescriptionPacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeInt(value.bourgId());
                buf.writeByte(value.action());
                // The text is clipped to WIRE_MAX with TownFigure.clip before writeUtf, whose 320
                // cap matches readUtf(WIRE_MAX) on the receiving side.
                buf.writeUtf(TownFigure.clip(value.text(), WIRE_MAX), WIRE_MAX);
                // Masking with ALL_TAGS, which is 255 for eight tags, drops unknown bits: a mask
                // of 0x1FF goes out as 0xFF.
                buf.writeVarInt(value.tags() & BourgDescription.ALL_TAGS);
            }, buf -> new BourgDescriptionPacket(buf.readInt(), buf.readByte(),
                    buf.readUtf(WIRE_MAX), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgDescriptionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Work from a sender that is not a ServerPlayer is silently dropped.
            if (ctx.player() instanceof ServerPlayer sp) {
                TownDescription.handle(sp, msg);
            }
        });
    }
}
