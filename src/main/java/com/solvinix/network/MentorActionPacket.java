/*
 * Carries every mentoring action from client to server as one payload, where the op field selects
 * the action. It also registers that payload and the MentorStatePacket reply on the versioned
 * "ranks" channel. On receipt the handler moves to the server thread and passes op, target and arg
 * unchanged to MentorService, which interprets them.
 */
package com.solvinix.network;

import com.solvinix.social.MentorService;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Gestes du mentorat : un seul paquet, l'operation (op) dit quoi faire,
 *  la cible et l'argument sont optionnels selon l'operation. */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
public record MentorActionPacket(int op, UUID target, int arg) implements CustomPacketPayload {
    /**
     * Op codes 0 to 9 travel as a single signed byte, so any new code must stay below 128.
     */
    public static final int STATE = 0;
    public static final int CHOOSE = 1;
    public static final int ACCEPT = 2;
    public static final int REFUSE = 3;
    public static final int JOIN = 4;
    public static final int LEAVE = 5;
    public static final int MEETING = 6;
    public static final int ANSWER = 7;
    public static final int OFFERS = 8;
    public static final int CANCEL = 9;

    /**
     * Written in place of a null target, because writeUUID needs a value, and mapped back to null
     * when read.
     */
    private static final UUID NONE = new UUID(0L, 0L);

    public static final Type<MentorActionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "mentor_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MentorActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        // The reader below must use the same field order: op as a byte, then the
                        // target UUID, then arg as a VarInt.
                        buf.writeByte(v.op);
                        buf.writeUUID(v.target == null ? NONE : v.target);
                        buf.writeVarInt(v.arg);
                    },
                    buf -> {
                        int op = buf.readByte();
                        UUID t = buf.readUUID();
                        return new MentorActionPacket(op, NONE.equals(t) ? null : t, buf.readVarInt());
                    });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final MentorActionPacket msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer p)) return;
            // A sender that is not a ServerPlayer is ignored. MentorService decides what each op
            // does with target and arg.
            MentorService.onAction(p, msg.op, msg.target, msg.arg);
        });
    }

    /** Canaux separes : packets de client, reponse de serveur. */
    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        // Both payloads share one channel version from RanksNetwork, so client and server must
        // agree on it for either payload to be accepted.
        PayloadRegistrar r = event.registrar("ranks").versioned(RanksNetwork.channelVersion());
        r.playToServer(TYPE, STREAM_CODEC, MentorActionPacket::handle);
        r.playToClient(MentorStatePacket.TYPE, MentorStatePacket.STREAM_CODEC, MentorStatePacket::handle);
    }
}
