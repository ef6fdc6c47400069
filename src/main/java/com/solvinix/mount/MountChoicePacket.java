/*
 * Carries a player's mount choice as three strings (action, mount id, coat) from client to server.
 * The codec bounds each string to 64 characters and writes a null coat as an empty string. The
 * handler runs on the main server thread and passes the three values to MountService.onChoice for
 * server players. The nested Registration class registers the payload as client-to-server only, at
 * version "1".
 */
package com.solvinix.mount;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Choix de monture du joueur (action, monture, pelage), joueur -> serveur ; le serveur
 * le traite via {@link MountService}.
 */
public record MountChoicePacket(String action, String kind, String coat) implements CustomPacketPayload {

    /**
     * Longest accepted string per field. The buffer rejects longer strings both when writing and
     * when reading.
     */
    private static final int MAX = 64;

    public static final CustomPacketPayload.Type<MountChoicePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "mount_choice"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MountChoicePacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> {
                        // action and kind are written as is, so both must be non-null.
                        buf.writeUtf(packet.action, MAX);
                        buf.writeUtf(packet.kind, MAX);
                        // A null coat is sent as "", so the server always sees "" rather than
                        // null.
                        buf.writeUtf(packet.coat == null ? "" : packet.coat, MAX);
                    },
                    buf -> new MountChoicePacket(buf.readUtf(MAX), buf.readUtf(MAX), buf.readUtf(MAX)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MountChoicePacket msg, IPayloadContext ctx) {
        // The choice is applied on the main server thread, not the network thread.
        ctx.enqueueWork(() -> {
            // Packets whose sender is not a ServerPlayer are dropped.
            if (ctx.player() instanceof ServerPlayer p) {
                MountService.onChoice(p, msg.action(), msg.kind(), msg.coat());
            }
        });
    }

    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
            event.registrar("ranks").versioned("1").playToServer(TYPE, STREAM_CODEC, MountChoicePacket::handle);
        }
    }
}
