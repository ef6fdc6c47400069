/*
 * Carries one letter action from the client to the server. The codec writes the record's six
 * fields in declaration order and reads them back in that same order. On arrival the handler
 * passes the packet to TownLetters on the main game thread, but only when the sender is a server
 * player. The action byte is one of the five constants below; arg, fx and fz pass through the
 * codec unchanged for TownLetters to interpret.
 */
package com.solvinix.network.town;

import com.solvinix.town.TownLetters;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: an action on a town letter — take one, deliver it,
 *  open the board, or take one from the board or a rumor. */
public record BourgLetterActionPacket(int bourgId, byte figId, byte action,
                                      int arg, double fx, double fz)
        implements CustomPacketPayload {

    public static final byte TAKE = 0, DELIVER = 1, OPEN_BOARD = 2,
            BOARD_TAKE = 3;
    public static final byte RUMOR_TAKE = 4;

    public static final Type<BourgLetterActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_letter_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgLetterActionPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> {
                buf.writeInt(v.bourgId());
                buf.writeByte(v.figId());
                buf.writeByte(v.action());
                // arg is written as a VarInt, so a small non-negative value takes one byte and a
                // negative one takes five. The reader must use readVarInt at the same position to
                // stay aligned.
                buf.writeVarInt(v.arg());
                buf.writeDouble(v.fx());
                buf.writeDouble(v.fz());
            }, buf -> new BourgLetterActionPacket(
                    buf.readInt(), buf.readByte(), buf.readByte(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgLetterActionPacket msg, IPayloadContext ctx) {
        // enqueueWork runs the action on the main game thread, alongside the rest of the world
        // logic. A context whose player is not a ServerPlayer is dropped without effect.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp)
                TownLetters.handleAction(sp, msg);
        });
    }
}
