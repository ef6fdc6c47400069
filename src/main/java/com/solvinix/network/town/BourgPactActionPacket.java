/*
 * Carries one pact action from client to server. The action byte is one of the eleven constants
 * below, other is a UUID written and read through WarWire.uuid, and ref and arg pass through
 * unchanged. The codec writes the fields in declaration order and reads them in that order. The
 * handler calls TownDiplomacy.handlePactAction on the main game thread when the sender is a server
 * player.
 */
package com.solvinix.network.town;

import com.solvinix.town.TownDiplomacy;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: an action on a pact — open, propose, sign, refuse,
 *  renew, break or resupply. */
public record BourgPactActionPacket(int bourgId, byte action, UUID other, int ref, byte arg)
        implements CustomPacketPayload {

    public static final byte OPEN = 0, OPEN_BOARD = 1, PROPOSE = 2, SIGN = 3, REFUSE = 4,
            LATER = 5, CANCEL_PROPOSAL = 6, RENEW = 7, BREAK = 8, CANCEL_BREAK = 9, RESUPPLY = 10;

    public static final Type<BourgPactActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_pact_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgPactActionPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> {
                buf.writeInt(v.bourgId());
                buf.writeByte(v.action());
                // The UUID sits between action and ref on the wire, and the reader calls
                // WarWire.uuid at that same position.
                WarWire.uuid(buf, v.other());
                buf.writeVarInt(v.ref());
                buf.writeByte(v.arg());
            }, buf -> new BourgPactActionPacket(buf.readInt(), buf.readByte(), WarWire.uuid(buf),
                    buf.readVarInt(), buf.readByte()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgPactActionPacket msg, IPayloadContext ctx) {
        // A context whose player is not a ServerPlayer is dropped without effect.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp)
                TownDiplomacy.handlePactAction(sp, msg);
        });
    }
}
