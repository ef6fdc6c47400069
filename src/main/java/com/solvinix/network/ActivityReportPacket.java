/*
 * Client-to-server report of an activity state and a set of flag bits, each sent as one byte. The
 * handler runs on the main thread and passes both values unchecked to the server-side activity
 * tracker, and only when the sender is a server player.
 */
package com.solvinix.network;

import com.solvinix.activity.ActivityTracker;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Le client signale son etat d'activite et ses flags.
 * Champs bruts; la validation se fait cote serveur (cf. ActivityTracker).
 */
public record ActivityReportPacket(int state, int flags) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ActivityReportPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("ranks", "activity_report"));

    /**
     * writeByte keeps only the low 8 bits and both reads are unsigned, so each value arrives in
     * 0..255; for example, a state of 300 arrives as 44.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ActivityReportPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> { buf.writeByte(v.state()); buf.writeByte(v.flags()); },
                    buf -> new ActivityReportPacket(buf.readUnsignedByte(), buf.readUnsignedByte())
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ActivityReportPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Etat/flags arbitraires : ActivityTracker.report se charge de la validation.
            Player player = ctx.player();
            // The call is skipped when the context player is not a ServerPlayer.
            if (player instanceof ServerPlayer p) {
                com.solvinix.activity.ActivityTracker.report(p, msg.state(), msg.flags());
            }
        });
    }
}
