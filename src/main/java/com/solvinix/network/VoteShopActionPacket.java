/*
 * Sends a vote shop action and an offer id from the client to the server. On the server thread,
 * VoteShopService.handleAction receives them, but only when the sender is a ServerPlayer. The two
 * strings make up the whole payload.
 */
package com.solvinix.network;

import com.solvinix.events.VoteShopService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VoteShopActionPacket(String action, String offerId) implements CustomPacketPayload {
    public static final Type<VoteShopActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "vote_shop_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoteShopActionPacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), VoteShopActionPacket::read);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void write(RegistryFriendlyByteBuf buf) {
        // Null fields are sent as empty strings, so read always builds non-null values. Strings
        // longer than 32 and 64 characters make writeUtf throw, and readUtf enforces the same
        // limits.
        buf.writeUtf(action == null ? "" : action, 32);
        buf.writeUtf(offerId == null ? "" : offerId, 64);
    }

    public static VoteShopActionPacket read(RegistryFriendlyByteBuf buf) {
        return new VoteShopActionPacket(buf.readUtf(32), buf.readUtf(64));
    }

    public static void handle(final VoteShopActionPacket msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // If the context player is not a ServerPlayer, the action is dropped silently.
            if (ctx.player() instanceof ServerPlayer player) {
                VoteShopService.handleAction(player, msg.action(), msg.offerId());
            }
        });
    }
}
