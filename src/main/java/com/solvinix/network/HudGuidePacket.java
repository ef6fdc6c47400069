/*
 * Tells a client to show a named guide page in its HUD for a number of seconds. Server code calls
 * the static helpers, which build the packet with a page name and send it to one player or to all
 * players. On the client, handle passes the page and duration to HudGuide on the main thread.
 */
package com.solvinix.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Serveur -> client : affiche une page du guide dans le HUD pendant N secondes.
 */
public record HudGuidePacket(String page, int seconds) implements CustomPacketPayload {

    public static final Type<HudGuidePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "hud_guide"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HudGuidePacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> { buf.writeUtf(v.page(), 16); buf.writeVarInt(Math.max(0, Math.min(600, v.seconds()))); },
            buf -> new HudGuidePacket(buf.readUtf(16), buf.readVarInt()));

    /**
     * Default display time used by both agenda helpers.
     */
    public static final int SECONDS = 60;

    /** Page "agenda" pour un joueur. */
    public static void agenda(ServerPlayer p) {
        if (p != null) PacketDistributor.sendToPlayer(p, new HudGuidePacket("agenda", SECONDS));
    }
    public static void agendaAll(MinecraftServer server) {
        // The server argument is only null-checked. PacketDistributor sends to every connected
        // player.
        if (server != null) PacketDistributor.sendToAllPlayers(new HudGuidePacket("agenda", SECONDS));
    }
    /** Page "direct" pour un joueur, N secondes. */
    public static void direct(ServerPlayer p, int seconds) {
        // seconds is passed through as given and only clamped when the packet is encoded.
        if (p != null) PacketDistributor.sendToPlayer(p, new HudGuidePacket("direct", seconds));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(HudGuidePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> com.solvinix.client.HudGuide.set(msg.page(), msg.seconds()));
    }
}
