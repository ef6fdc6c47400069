/*
 * Client-to-server gesture request: action picks the operation, and arg carries an action-specific
 * packed value alongside an optional target UUID and a position. Helpers pack the rope and arrow
 * arguments, and the codec sends the target behind a presence flag. The server handler records AFK
 * input and refuses requests from players masked by a live event. It passes all other requests to
 * GestureService.onRequest.
 */
package com.solvinix.network;

import com.solvinix.Ranks;
import com.solvinix.events.live.EventLive;
import com.solvinix.gesture.GestureService;
import com.solvinix.tracking.AfkDetector;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GestureRequestPacket(int action, String gesture, UUID target, int arg, double x, double y, double z)
        implements CustomPacketPayload {

    public static final int PLAY = 0;
    public static final int SIT = 1;
    public static final int STOP = 2;
    public static final int PERFECT = 3;
    public static final int PREFS = 4;
    public static final int BLOCK = 5;
    public static final int UNBLOCK = 6;
    public static final int PUSH = 7;
    public static final int WALK = 8;
    public static final int JOIN = 9;
    public static final int ARROW = 10;
    public static final int ROPE = 11;
    public static final int SIMON = 12;
    public static final int CANON = 13;

    public static final int STOP_MANUAL = 0;
    public static final int STOP_MOVE = 1;
    public static final int STOP_SCREEN = 2;

    public static final int PREF_ALL = 0;
    public static final int PREF_TEAM = 1;
    public static final int PREF_NOBODY = 2;
    /**
     * Bit 2 sits above the values 0-2 of the three base preferences, so it can be ORed onto any of
     * them without collision.
     */
    public static final int PREF_AUTO_TEAM = 1 << 2;

    // arg = cle (1 bit) | temps (7 bits) << 1 | (decalage + 16) << 8,
    // avec le decalage borne a [-16, 15].
    public static int ropeArg(int key, int beat, int offset) {
        // The offset is clamped and then shifted up by 16 to stay non-negative. For example,
        // key=1, beat=10, offset=-3 gives 1 + 20 + 13*256 = 3349, and a beat of 130 wraps to 2
        // under the 7-bit mask.
        return (key & 1) | ((beat & 127) << 1) | ((Math.max(-16, Math.min(15, offset)) + 16) << 8);
    }

    // arg = direction | index << 2.
    public static int arrowArg(int dir, int index) { return (dir & 3) | (Math.max(0, index) << 2); }

    public static final Type<GestureRequestPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "gesture_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GestureRequestPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        buf.writeVarInt(value.action);
                        // A null gesture is sent as an empty string and therefore decodes as
                        // empty, not null.
                        buf.writeUtf(value.gesture == null ? "" : value.gesture, 32);
                        // A boolean flag precedes the UUID, so a null target costs one byte and
                        // decodes back to null.
                        buf.writeBoolean(value.target != null);
                        if (value.target != null) buf.writeUUID(value.target);
                        buf.writeVarInt(value.arg);
                        buf.writeDouble(value.x);
                        buf.writeDouble(value.y);
                        buf.writeDouble(value.z);
                    },
                    buf -> {
                        int action = buf.readVarInt();
                        String gesture = buf.readUtf(32);
                        UUID target = buf.readBoolean() ? buf.readUUID() : null;
                        int arg = buf.readVarInt();
                        double x = buf.readDouble();
                        double y = buf.readDouble();
                        double z = buf.readDouble();
                        return new GestureRequestPacket(action, gesture, target, arg, x, y, z);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GestureRequestPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            AfkDetector afk = Ranks.getAfkDetector();
            // Activity is recorded before the event check, so even a refused request counts as
            // input.
            if (afk != null) afk.onInput(player, (byte) 9);
            if (EventLive.isMasked(player.getUUID())) { // gestes bloques pendant l'event
                // The overlay flag is true, so the notice goes to the action bar rather than chat,
                // and the request is not forwarded.
                player.displayClientMessage(
                        Component.literal(
                                        "\u2691 Gestes et emotes desactives pendant cet event")
                                .withStyle(ChatFormatting.GRAY), true);
                return;
            }
            GestureService.onRequest(player, msg);
        });
    }
}
