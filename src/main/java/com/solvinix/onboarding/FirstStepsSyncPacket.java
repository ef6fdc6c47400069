/*
 * Carries one player's first-steps card from server to client: the ticked and visible box masks,
 * whether it is closed, up to three emote offers, the box just ticked, an arrival flag, the HUD
 * lock minutes and a tutorial byte. The encoder and decoder walk the fields in the same fixed
 * order, so any field added or moved must change on both sides together. The handler hands the
 * decoded record to the client code, and the nested registration makes the payload client-bound
 * under version "1".
 */
package com.solvinix.onboarding;

import com.solvinix.client.onboarding.FirstStepsClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Serveur → client : où en est la carte de ce joueur.
 *
 *  <p>Émis à la connexion, à l'arrivée au bourg et à chaque case cochée.</p>
 *
 *  <p>{@code offers} porte au plus trois ids d'émotes, bornés à 48 caractères.</p> */
public record FirstStepsSyncPacket(boolean present, int mask, int visible, boolean rewarded,
        String[] offers, int justTicked, boolean arrival, int hudLockMinutes,
        byte tutorial) implements CustomPacketPayload {

    /**
     * FirstSteps.load also uses this cap when it reads saved offers back.
     */
    public static final int MAX_OFFERS = 3;
    private static final int MAX_ID = 48;

    public static final Type<FirstStepsSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "first_steps"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FirstStepsSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeBoolean(v.present());
                        buf.writeVarInt(v.mask());
                        buf.writeVarInt(v.visible());
                        buf.writeBoolean(v.rewarded());
                        // Null offers go out as zero entries, and extra ones are dropped: five
                        // offers send only the first three.
                        int n = v.offers() == null ? 0 : Math.min(MAX_OFFERS, v.offers().length);
                        buf.writeByte(n);
                        // Clipping first keeps writeUtf from rejecting an id longer than 48
                        // characters.
                        for (int i = 0; i < n; i++) buf.writeUtf(clip(v.offers()[i]), MAX_ID);
                        // Clamped to -1..31 so it fits a signed byte; -1 is what FirstSteps sends
                        // when no box was just ticked.
                        buf.writeByte(Math.max(-1, Math.min(31, v.justTicked())));
                        buf.writeBoolean(v.arrival());
                        // A negative value goes out as 0, which FirstSteps uses to mean the HUD
                        // lock is off.
                        buf.writeVarInt(Math.max(0, v.hudLockMinutes()));
                        buf.writeByte(v.tutorial());
                    },
                    buf -> {
                        boolean present = buf.readBoolean();
                        int mask = buf.readVarInt(), visible = buf.readVarInt();
                        boolean rewarded = buf.readBoolean();
                        // readByte is signed, so the clamp keeps a bad count from giving a
                        // negative array size.
                        int n = Math.max(0, Math.min(MAX_OFFERS, buf.readByte()));
                        String[] offers = new String[n];
                        for (int i = 0; i < n; i++) offers[i] = buf.readUtf(MAX_ID);
                        int just = buf.readByte();
                        boolean arrival = buf.readBoolean();
                        int lock = buf.readVarInt();
                        return new FirstStepsSyncPacket(present, mask, visible, rewarded, offers,
                                just, arrival, lock, buf.readByte());
                    });

    private static String clip(String s) {
        if (s == null) return "";
        return s.length() > MAX_ID ? s.substring(0, MAX_ID) : s;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FirstStepsSyncPacket msg, IPayloadContext ctx) {
        // enqueueWork runs the client update on the main thread instead of the network thread.
        ctx.enqueueWork(() -> FirstStepsClient.onSync(msg));
    }

    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
            event.registrar("ranks").versioned("1").playToClient(TYPE, STREAM_CODEC,
                    FirstStepsSyncPacket::handle);
        }
    }
}
