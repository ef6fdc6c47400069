/*
 * Carries a rivalry action from the client to the server. The fields are a town id, an action
 * code, an optional other player, a reference number, a time and one argument byte. The other
 * player is written only after a true presence flag, so a null UUID costs one byte and decodes
 * back to null. The handler runs on the main thread and calls TownRivalries.handleAction only when
 * the sender is a ServerPlayer.
 */
package com.solvinix.network.town;

import com.solvinix.town.TownRivalries;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: a rivalry action for a town. The other player is optional
 * and is preceded by a presence flag on the wire.
 */
public record BourgRivalActionPacket(int bourgId, byte action, UUID other, int ref, long when, byte arg)
        implements CustomPacketPayload {
    /**
     * Codes 0 to 20 for the action field; the codec sends any byte unchanged.
     */
    public static final byte OPEN = 0, PROPOSE = 1, ACCEPT_RIVALRY = 2,
            DECLINE = 3, LATER = 4, BLOCK = 5, UNBLOCK = 6, CANCEL_PROPOSAL = 7,
            MAKE_PEACE = 8, CHALLENGE = 9, ACCEPT_JOUTE = 10, RESCHEDULE = 11,
            DECLINE_JOUTE = 12, CANCEL_JOUTE = 13, REVANCHE = 14,
            TOGGLE_SKIRMISH = 15, SET_CHAMPION = 16, ARM_ARENA = 17,
            ARM_TROPHY_WALL = 18, GUIDE = 19, CHEER_SIDE = 20;

    public static final Type<BourgRivalActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_rival_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BourgRivalActionPacket> STREAM_CODEC =
            StreamCodec.of((buf, v) -> {
                buf.writeInt(v.bourgId()); buf.writeByte(v.action());
                // The presence flag comes first so the reader knows whether 16 UUID bytes follow;
                // without it, null could not be sent.
                buf.writeBoolean(v.other() != null);
                if (v.other() != null) buf.writeUUID(v.other());
                // ref is written as a VarInt, so small values take fewer bytes than a fixed int,
                // and the reader must use readVarInt to match.
                buf.writeVarInt(v.ref());
                buf.writeLong(v.when()); buf.writeByte(v.arg());
            }, buf -> {
                int id = buf.readInt(); byte action = buf.readByte();
                // The flag is read before the UUID, mirroring the writer; when the flag is false,
                // other is null.
                UUID other = buf.readBoolean() ? buf.readUUID() : null;
                return new BourgRivalActionPacket(id, action, other, buf.readVarInt(),
                        buf.readLong(), buf.readByte());
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgRivalActionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // Packets whose context player is not a ServerPlayer are skipped without effect.
            if (player instanceof ServerPlayer p)
                TownRivalries.handleAction(p, msg);
        });
    }
}
