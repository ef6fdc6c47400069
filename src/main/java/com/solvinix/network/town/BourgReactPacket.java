/*
 * Sends one town figure's short reaction to the client: the bourg and figure ids, a kind code,
 * optional text and player name, a target entity id and a duration in ticks. Encode passes both
 * strings through TownFigure.clip with their limits before writing, and sends negative durations
 * as 0. Decode reads the strings with the same limits and clamps the duration to 0..1200. handle
 * defers the packet to TownNet.onReact through the context's work queue.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.TownNet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A short-lived reaction by one town figure, with optional text, player name, target entity
 * and duration.  Decoded strings are length-capped and the duration is clamped.
 */
public record BourgReactPacket(int bourgId, byte figId, byte kind, String text,
                               String playerName, int entityId, int durationTicks)
        implements CustomPacketPayload {

    public static final byte THANKS = 0;
    public static final byte HIT    = 1;
    public static final byte CRIER_ADMIRE = 2;
    public static final byte CRIER_WARY = 3;
    public static final byte GUARD_WATCH = 4;
    /**
     * LETTER_CRIER and CRIER_LINE both have the value 64, so a receiver gets the same kind byte
     * for either.
     */
    public static final byte LETTER_CRIER = (byte) 64;
    public static final byte LETTER_CALL = (byte) 65;
    public static final byte CRIER_LINE = (byte) 64;
    // rival reactions
    public static final byte RIVAL_HERALD = (byte) 72;
    public static final byte RIVAL_GAUNTLET = (byte) 73;
    public static final byte RIVAL_SCORE = (byte) 74;
    public static final byte RIVAL_CHEER_ACK = (byte) 75;
    public static final byte RIVAL_VICTORY = (byte) 76;
    public static final byte RIVAL_TROPHY = (byte) 77;
    public static final byte RIVAL_TAUNT = (byte) 78;
    public static final byte RIVAL_PEACE = (byte) 79;
    // garrison reactions
    public static final byte GARRISON_HUNGRY = (byte) 80;
    public static final byte GARRISON_MEAL = (byte) 81;
    public static final byte GARRISON_PROMOTED = (byte) 82;
    public static final byte GARRISON_LEAVE = (byte) 83;
    public static final byte GARRISON_RETURN = (byte) 84;
    public static final byte GARRISON_SALUTE = (byte) 85;
    public static final byte GARRISON_ROLLCALL = (byte) 86;
    public static final byte GARRISON_REFUSE = (byte) 87;
    /**
     * Character limits shared by encode and decode. readUtf throws when a string exceeds its
     * limit.
     */
    public static final int NAME_MAX = 16;
    public static final int TEXT_MAX = 80;

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgReactPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownNet.onReact(msg));
    }

    private static BourgReactPacket decode(RegistryFriendlyByteBuf buf) {
        // Arguments are evaluated left to right, which matches the wire order of encode.
        return new BourgReactPacket(buf.readInt(), buf.readByte(), buf.readByte(),
                buf.readUtf(TEXT_MAX),
                buf.readUtf(NAME_MAX), buf.readInt(),
                Math.min(1200, Math.max(0, buf.readVarInt())));
    }

    private static void encode(RegistryFriendlyByteBuf buf, BourgReactPacket p) {
        buf.writeInt(p.bourgId());
        buf.writeByte(p.figId());
        buf.writeByte(p.kind());
        // writeUtf rejects strings longer than its limit, so the text goes through TownFigure.clip
        // with the same TEXT_MAX first.
        buf.writeUtf(TownFigure.clip(p.text(), TEXT_MAX), TEXT_MAX);
        buf.writeUtf(TownFigure.clip(p.playerName(), NAME_MAX), NAME_MAX);
        buf.writeInt(p.entityId());
        // Only the lower bound is applied here; decode caps the duration at 1200.
        buf.writeVarInt(Math.max(0, p.durationTicks()));
    }

    public static final CustomPacketPayload.Type<BourgReactPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_react"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BourgReactPacket> STREAM_CODEC =
            StreamCodec.of(BourgReactPacket::encode, BourgReactPacket::decode);
}
