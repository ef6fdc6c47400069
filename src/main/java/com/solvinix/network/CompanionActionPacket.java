/*
 * Sends a companion action from client to server as three short strings: an action, a value and an
 * extra argument. write clips each string to its cap (32, 64, 64) before writeUtf, and read uses
 * the same caps. The handler forwards the strings to CompanionService.handleAction on the server
 * thread, and only when the sender is a ServerPlayer.
 */
package com.solvinix.network;

import com.solvinix.events.CompanionService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: one companion action with its value and an extra argument, handed
 * to {@link CompanionService} for server-side players only.
 */
public record CompanionActionPacket(String action, String value, String extra) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CompanionActionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "companion_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionActionPacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), CompanionActionPacket::read);

    /** Two-argument form with an empty extra. */
    public CompanionActionPacket(String action, String value) {
        // Fills the third field with "" so callers with no extra argument still send a complete
        // packet.
        this(action, value, "");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void write(RegistryFriendlyByteBuf buf) {
        // The caps here must match those in read; a 40-character action is cut to its first 32
        // characters.
        buf.writeUtf(clip(action, 32), 32);
        buf.writeUtf(clip(value, 64), 64);
        buf.writeUtf(clip(extra, 64), 64);
    }

    /**
     * Maps null to "" and keeps the first max characters of longer strings.
     */
    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    public static CompanionActionPacket read(RegistryFriendlyByteBuf buf) {
        return new CompanionActionPacket(buf.readUtf(32), buf.readUtf(64), buf.readUtf(64));
    }

    public static void handle(CompanionActionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player user = ctx.player();
            // The packet is dropped unless the context player is a ServerPlayer.
            if (user instanceof ServerPlayer p) {
                CompanionService.handleAction(p, msg.action(), msg.value(), msg.extra());
            }
        });
    }
}
