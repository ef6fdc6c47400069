package com.solvinix.network;

import com.solvinix.client.StaffStatus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Résultat textuel d'une action staff (succès ou erreur), affiché côté client
 * via {@link StaffStatus}.
 */
public record StaffResultPacket(boolean ok, String message) implements CustomPacketPayload {

    /**
     * This limit is shared by the writer and reader. A longer message makes writeUtf throw.
     */
    private static final int MAX_LEN = 512;

    public static final CustomPacketPayload.Type<StaffResultPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "staff_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StaffResultPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeBoolean(p.ok());
                buf.writeUtf(p.message(), MAX_LEN);
            }, buf -> new StaffResultPacket(buf.readBoolean(), buf.readUtf(MAX_LEN)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Notifie {@code staff} du résultat d'une action (succès true / erreur false).
     * On tronque le message à la limite du codec pour qu'un long message ne
     * déclenche pas un {@code EncoderException} à l'envoi.
     */
    public static void send(ServerPlayer staff, boolean ok, String message) {
        // Null or empty messages are dropped silently, and nothing is sent.
        if (staff == null || message == null || message.isEmpty()) return;
        // This keeps the result at exactly MAX_LEN chars. For example, 600 chars become 511 plus
        // "…", which is 512.
        String m = message.length() > MAX_LEN ? message.substring(0, MAX_LEN - 1) + "…" : message;
        PacketDistributor.sendToPlayer(staff, new StaffResultPacket(ok, m));
    }

    public static void handle(StaffResultPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> StaffStatus.show(msg.ok(), msg.message()));
    }
}
