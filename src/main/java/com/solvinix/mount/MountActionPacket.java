/*
 * Carries a direct mount action and its value from client to server. The codec writes each field
 * as a single byte. On receipt, the handler moves onto the server's main thread and passes the
 * action and value to MountService for server players. The nested Registration class registers the
 * payload under the "ranks" namespace as client-to-server only, at protocol version "1".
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
 * Action directe sur la monture (cri, accroupissement, bond...), joueur -> serveur
 * seulement ; le serveur la traite via {@link MountService}. Action et valeur
 * transitent chacune sur un octet.
 */
public record MountActionPacket(int action, int value) implements CustomPacketPayload {

    /**
     * Action codes sent in the action field; each must fit in one byte.
     */
    public static final int CRY = 1;
    public static final int CROUCH = 2;
    public static final int POUNCE = 3;
    public static final int BOUND = 4;

    public static final CustomPacketPayload.Type<MountActionPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "mount_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MountActionPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> {
                        // writeByte keeps only the low 8 bits and readByte returns a signed byte,
                        // so values round-trip only within -128..127: a value of 200 is read back
                        // as -56.
                        buf.writeByte(packet.action);
                        buf.writeByte(packet.value);
                    },
                    buf -> new MountActionPacket(buf.readByte(), buf.readByte()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MountActionPacket msg, IPayloadContext ctx) {
        // Deferring the work runs MountService on the main server thread instead of the network
        // thread.
        ctx.enqueueWork(() -> {
            // Only a ServerPlayer sender is forwarded; any other context is ignored.
            if (ctx.player() instanceof ServerPlayer p) {
                MountService.onActionPacket(p, msg.action(), msg.value());
            }
        });
    }

    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
            // The version string must match on both sides for the channel to accept the payload.
            event.registrar("ranks").versioned("1").playToServer(TYPE, STREAM_CODEC, MountActionPacket::handle);
        }
    }
}
