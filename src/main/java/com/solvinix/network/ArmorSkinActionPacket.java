/*
 * Client-to-server request naming an armor skin action and one argument. The handler forwards both
 * to ArmorCrateService.handleAction on the main thread when the sender is a ServerPlayer.
 */
package com.solvinix.network;

import com.solvinix.events.ArmorCrateService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ArmorSkinActionPacket(String action, String value) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ArmorSkinActionPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "armor_skin_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ArmorSkinActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, val) -> val.write(buf),
                    buf -> read(buf));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * A null value is written as an empty string, so the server never reads null. action gets no
     * such default. Text longer than 32 or 64 characters makes writeUtf fail rather than truncate.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(action, 32);
        buf.writeUtf(value == null ? "" : value, 64);
    }

    /**
     * These read limits match the write limits, so anything that encodes also decodes.
     */
    public static ArmorSkinActionPacket read(RegistryFriendlyByteBuf buf) {
        return new ArmorSkinActionPacket(buf.readUtf(32), buf.readUtf(64));
    }

    public static void handle(ArmorSkinActionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                ArmorCrateService.handleAction(player, msg.action(), msg.value());
            }
        });
    }
}
