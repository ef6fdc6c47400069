/*
 * Carries a relation action from the client to the server: two town ids as ints and an action code
 * as one byte, written and read in that order. The handler runs the action on the main thread and
 * passes it to TownRelations.handleAction only when the sender is a ServerPlayer. The action byte
 * is passed on as received.
 */
package com.solvinix.network.town;

import com.solvinix.town.TownRelations;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server: a relation action between the player's town and another town. */
public record BourgRelationActionPacket(int myBourgId, int otherBourgId, byte action)
        implements CustomPacketPayload {
    /**
     * Codes for the action field.
     */
    public static final byte INVITE = 0, ACCEPT = 1, LATER = 2, TOGGLE_OPEN = 3;

    public static final Type<BourgRelationActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_relation_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BourgRelationActionPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> {
                buf.writeInt(v.myBourgId());
                buf.writeInt(v.otherBourgId());
                buf.writeByte(v.action());
            }, buf -> new BourgRelationActionPacket(buf.readInt(), buf.readInt(), buf.readByte()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgRelationActionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // ctx.player() is checked with instanceof, so the action is skipped whenever the
            // context's player is not a ServerPlayer.
            if (player instanceof ServerPlayer p) {
                TownRelations.handleAction(p, msg);
            }
        });
    }
}
