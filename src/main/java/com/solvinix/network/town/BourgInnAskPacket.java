/*
 * A one-field client-to-server request: the bourg id travels as a plain int, and handle runs
 * TownInns.ask for the sending player on the main thread, dropping the request when the sender is
 * not a ServerPlayer.
 */
package com.solvinix.network.town;

import com.solvinix.town.TownInns;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server : le joueur demande l'auberge du bourg {@code bourgId}.
 * Chemin : {@link TownInns#ask}.
 */
public record BourgInnAskPacket(int bourgId) implements CustomPacketPayload {

    public static final Type<BourgInnAskPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_inn_ask"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgInnAskPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> buf.writeInt(v.bourgId()),
            buf -> new BourgInnAskPacket(buf.readInt())
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgInnAskPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player sender = ctx.player();
            // The id is passed on exactly as decoded, with no range check at this layer.
            if (sender instanceof ServerPlayer p) TownInns.ask(p, msg.bourgId());
        });
    }
}
