/*
 * Sends a player's reply to a gesture request from client to server as two VarInts, a request id
 * and an answer code. On the server, handle runs queued on the main thread. It reports activity
 * first and then forwards both values unchanged to GestureService.onAnswer.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.gesture.GestureService;
import com.solvinix.tracking.AfkDetector;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// Any answer also counts as player input for the AFK detector.
public record GestureAnswerPacket(int requestId, int answer) implements CustomPacketPayload {
    /**
     * Answer codes run from 0 to 4, and PICK stands apart at 10, clear of that range.
     */
    public static final int ACCEPT = 0;
    public static final int REFUSE = 1;
    public static final int BLOCK = 2;
    public static final int LEAVE = 3;
    public static final int LAUNCH = 4;

    public static final int PICK = 10;

    public static final Type<GestureAnswerPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "gesture_answer"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GestureAnswerPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        buf.writeVarInt(value.requestId);
                        buf.writeVarInt(value.answer);
                    },
                    buf -> new GestureAnswerPacket(buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GestureAnswerPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A packet with no server player attached is ignored entirely.
            if (ctx.player() instanceof ServerPlayer player) {
                AfkDetector afk = Ranks.getAfkDetector();
                // The detector may be null, in which case only the gesture answer is processed.
                if (afk != null) afk.onInput(player, (byte) 9);
                GestureService.onAnswer(player, msg.requestId, msg.answer);
            }
        });
    }
}
