/*
 * Server-to-client prompt for gestures: op selects showing a request, closing it, a lobby update
 * or a PFC pick. The info field packs small counters and flags into one int. Static helpers build
 * info in a lobby layout or a PFC layout and decode it again. The client receives the packet
 * through GestureClient.onPrompt on its main thread.
 */
package com.solvinix.network;

import com.solvinix.client.gesture.GestureClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GesturePromptPacket(int op, int requestId, UUID from, String fromName, String gesture, int ticks, int info)
        implements CustomPacketPayload {
    public static final int SHOW = 0;
    public static final int CLOSE = 1;
    public static final int LOBBY = 2;
    public static final int PFC_PICK = 3;
    public static final int R_ANSWERED = 0;
    public static final int R_EXPIRED = 1;
    public static final int R_LAUNCHED = 2;
    public static final int R_CANCELLED = 3;
    public static final int R_FULL = 4;
    public static final int R_LEADER_GONE = 5;
    public static final int R_UNAVAILABLE = 6;
    public static final int R_STALE = 7;
    public static final int R_NOT_ENOUGH = 8;
    public static final int R_LEFT = 9;
    public static final int R_STARTED_WITHOUT = 10;
    public static final int ROLE_MEMBER = 1;
    public static final int ROLE_LEADER = 2;
    public static final int STATE_WAITING = 0;
    public static final int STATE_COUNTDOWN = 1;
    public static final int STATE_EXTENDED = 2;

    // Bits 24-25 du champ info : drapeaux de revanche.
    public static final int INFO_REMATCH = 1 << 24;
    /**
     * Both flags lie above bit 21, the highest bit the packers below use, so they can be ORed onto
     * lobby or PFC info without overlap.
     */
    public static final int INFO_REMATCH_WANTED = 1 << 25;

    // info vaut 0 par defaut.
    public GesturePromptPacket(int op, int requestId, UUID from, String fromName, String gesture, int ticks) {
        this(op, requestId, from, fromName, gesture, ticks, 0);
    }

    public static boolean rematch(int info) { return (info & INFO_REMATCH) != 0; }
    public static boolean rematchWanted(int info) { return (info & INFO_REMATCH_WANTED) != 0; }

    // Empaquetage du champ info d'un LOBBY :
    // n 6 bits | max 6 bits | min 6 bits | role 2 | etat 2.
    public static int sceneInfo(int n, int max, int min) {
        // Each count is capped at 63 and then masked to 6 bits; for example, n=5, max=8, min=2
        // gives 5 + 8*64 + 2*4096 = 8709.
        return (Math.min(63, n) & 63) | ((Math.min(63, max) & 63) << 6) | ((Math.min(63, min) & 63) << 12);
    }

    public static int lobbyInfo(int n, int max, int min, int role, int state) {
        // Role goes to bits 18-19 and state to bits 20-21, so ROLE_LEADER with STATE_COUNTDOWN
        // adds 524288 + 1048576 on top of the scene bits.
        return sceneInfo(n, max, min) | ((role & 3) << 18) | ((state & 3) << 20);
    }

    // Packed PFC state: round, scores, target, opponent lock flag and own sign.
    public static int pfcInfo(int round, int me, int opp, int target, boolean oppLocked, int mySign) {
        // Unlike sceneInfo, the 4-bit fields are masked without clamping, so a score of 17 reads
        // back as 1. The lock flag is bit 16 and the sign occupies bits 17-18.
        return (round & 15) | ((me & 15) << 4) | ((opp & 15) << 8) | ((target & 15) << 12)
                | ((oppLocked ? 1 : 0) << 16) | ((mySign & 3) << 17);
    }

    /**
     * The lobby readers here and the PFC readers below both start at bit 0 with different field
     * widths, so only the set matching the packer that built info gives sensible values.
     */
    public static int n(int info) { return info & 63; }
    public static int max(int info) { return (info >> 6) & 63; }
    public static int min(int info) { return (info >> 12) & 63; }
    public static int role(int info) { return (info >> 18) & 3; }
    public static int state(int info) { return (info >> 20) & 3; }

    public static int round(int info) { return info & 15; }
    public static int myScore(int info) { return (info >> 4) & 15; }
    public static int oppScore(int info) { return (info >> 8) & 15; }
    public static int target(int info) { return (info >> 12) & 15; }
    public static boolean oppLocked(int info) { return ((info >> 16) & 1) != 0; }
    public static int mySign(int info) { return (info >> 17) & 3; }

    public static final Type<GesturePromptPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "gesture_prompt"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GesturePromptPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        buf.writeByte(value.op);
                        buf.writeVarInt(value.requestId);
                        buf.writeUUID(value.from);
                        // Null names become empty strings capped at 32 characters, so the decoded
                        // packet never carries null here. The from UUID is written with no such
                        // fallback.
                        buf.writeUtf(value.fromName == null ? "" : value.fromName, 32);
                        buf.writeUtf(value.gesture == null ? "" : value.gesture, 32);
                        // Ticks and info are clamped to non-negative values; the packers never set
                        // bit 31, so packed info passes through unchanged.
                        buf.writeVarInt(Math.max(0, value.ticks));
                        buf.writeVarInt(Math.max(0, value.info));
                    },
                    buf -> new GesturePromptPacket(
                            buf.readByte(), buf.readVarInt(), buf.readUUID(),
                            buf.readUtf(32), buf.readUtf(32), buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GesturePromptPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> GestureClient.onPrompt(msg));
    }
}
