/*
 * Tells the server that a player muted or unmuted their own microphone. The single boolean is
 * forwarded to VoiceMuteService.report on the server thread.
 */
package com.solvinix.network;

import com.solvinix.social.VoiceMuteService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → serveur : le joueur a (dé)muté son propre micro. Voir
 *  {@link VoiceMuteService}. */
public record VoiceMutePacket(boolean muted) implements CustomPacketPayload {

    public static final Type<VoiceMutePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "voice_mute"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceMutePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeBoolean(v.muted),
                    buf -> new VoiceMutePacket(buf.readBoolean())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final VoiceMutePacket msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The pattern match guards the cast. If the context player is not a ServerPlayer, the
            // report is dropped without error, unlike the plain casts in the warp and event
            // handlers above.
            if (ctx.player() instanceof ServerPlayer p) {
                VoiceMuteService.report(p, msg.muted);
            }
        });
    }
}
