package com.solvinix.onboarding;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → serveur : choix d'émote, déclaration d'habitant ou rapport du
 *  tutoriel. Le serveur revérifie tout, voir {@link FirstSteps#onAction}.
 *  <ul>
 *      <li>{@link #CHOOSE_EMOTE} : {@code arg} = index dans les offres
 *      servies — l'id de l'émote ne transite pas</li>
 *      <li>{@link #TUTORIAL} : transmis à {@link Tutorial#onReport}</li>
 *  </ul> */
public record FirstStepsActionPacket(byte action, int arg) implements CustomPacketPayload {

    public static final byte CHOOSE_EMOTE = 0;
    /**
     * {@code arg} = id du bourg. Le serveur vérifie la dimension, la distance
     * et que le joueur n'est ni le fondateur ni de son équipe.
     */
    public static final byte TALKED_INHABITANT = 1;
    public static final byte TUTORIAL = 2;

    public static final Type<FirstStepsActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "first_steps_action"));

    /**
     * One byte for the action and a VarInt for arg. The reader takes them in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FirstStepsActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeByte(v.action());
                        buf.writeVarInt(v.arg());
                    },
                    buf -> new FirstStepsActionPacket(buf.readByte(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FirstStepsActionPacket msg, IPayloadContext ctx) {
        // Runs on the main server thread, where FirstSteps keeps its maps.
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // Anything other than a server player is ignored.
            if (player instanceof ServerPlayer sp) FirstSteps.onAction(sp, msg.action(), msg.arg());
        });
    }

    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
            // Client and server must register the same version string for this channel.
            event.registrar("ranks").versioned("1").playToServer(TYPE, STREAM_CODEC,
                    FirstStepsActionPacket::handle);
        }
    }
}
