/*
 * Carries a newcomer welcome toast from the server to one player and shows it on the client
 * through Popups.morph. send() wraps the fields in a record and hands it to the distributor. The
 * codec writes the tag and icon clipped to their caps, then the two text components with null
 * replaced by empty, the colour as a fixed int and the tick count floored at zero. The decoder
 * reads them back in that same order, so both sides must change together. handle() defers the
 * display to the client's main thread, and Registration declares the payload as server-to-client
 * only.
 */
package com.solvinix.onboarding;

import com.solvinix.client.hud.Popups;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server→client : toast d'accueil du nouveau, affiché via {@link Popups#morph}.
 */
public record WelcomeToastPacket(String tag, String icon,
                                  Component title, Component line2,
                                  int color, int ticks) implements CustomPacketPayload {

    /**
     * These caps are shared by the encoder and the decoder. writeUtf rejects a longer string, so
     * the writer clips to the same values first instead of failing the encode.
     */
    private static final int MAX_TAG = 64;
    private static final int MAX_ICON = 128;

    /**
     * This id must be the same on client and server for the payload to be matched.
     */
    public static final Type<WelcomeToastPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "welcome_toast"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WelcomeToastPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeUtf(clip(v.tag(), MAX_TAG), MAX_TAG);
                        buf.writeUtf(clip(v.icon(), MAX_ICON), MAX_ICON);
                        // Null components are sent as empty ones, so the decoded title and line2
                        // are never null.
                        ComponentSerialization.STREAM_CODEC.encode(buf, v.title() == null ? Component.empty() : v.title());
                        ComponentSerialization.STREAM_CODEC.encode(buf, v.line2() == null ? Component.empty() : v.line2());
                        buf.writeInt(v.color());
                        // Negative durations go out as 0; for example, -5 becomes 0.
                        buf.writeVarInt(Math.max(0, v.ticks()));
                    },
                    buf -> new WelcomeToastPacket(buf.readUtf(MAX_TAG), buf.readUtf(MAX_ICON),
                            ComponentSerialization.STREAM_CODEC.decode(buf),
                            ComponentSerialization.STREAM_CODEC.decode(buf),
                            buf.readInt(), buf.readVarInt()));

    /**
     * Null becomes empty, and longer text keeps its first max characters; for example, a
     * 70-character tag is sent as its first 64.
     */
    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    public static void send(ServerPlayer p, String tag, String icon, Component title, Component line2, int color, int ticks) {
        if (p == null) return;
        PacketDistributor.sendToPlayer(p, new WelcomeToastPacket(tag, icon, title, line2, color, ticks));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(WelcomeToastPacket msg, IPayloadContext ctx) {
        // enqueueWork moves the call off the network thread onto the client's main thread, where
        // the popup UI is updated.
        ctx.enqueueWork(() -> Popups.morph(msg.tag(), null, msg.icon(),
                msg.title(), msg.line2(), msg.color(), msg.ticks(), 0));
    }

    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
            // The registrar version must match on both sides.
            event.registrar("ranks")
                    .versioned("1")
                    .playToClient(TYPE, STREAM_CODEC, WelcomeToastPacket::handle);
        }
    }
}
