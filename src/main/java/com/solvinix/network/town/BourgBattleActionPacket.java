package com.solvinix.network.town;

import com.solvinix.town.TownBattle;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: a player's action in a bourg battle. {@code action} is one
 * of {@link #OPEN}, {@link #ORDER}, {@link #JOIN} or {@link #LEAVE};
 * {@code arg} is the action's argument. Handled server-side by
 * {@link TownBattle#handleAction}.
 */
public record BourgBattleActionPacket(int warId, byte action, byte arg)
        implements CustomPacketPayload {

    /**
     * Action codes, sent as a single byte.
     */
    public static final byte OPEN = 0;
    public static final byte ORDER = 1;
    public static final byte JOIN = 2;
    public static final byte LEAVE = 3;

    public static final Type<BourgBattleActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_battle_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgBattleActionPacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> {
                // The writer and reader both use the order warId (varint), action, arg. A change
                // on one side must be made on the other.
                buf.writeVarInt(value.warId());
                buf.writeByte(value.action());
                buf.writeByte(value.arg());
            }, buf -> new BourgBattleActionPacket(buf.readVarInt(), buf.readByte(), buf.readByte()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgBattleActionPacket msg, IPayloadContext ctx) {
        // The work runs on the main thread. Only a ServerPlayer sender is passed to TownBattle;
        // any other player yields nothing.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                TownBattle.handleAction(sp, msg);
            }
        });
    }
}
