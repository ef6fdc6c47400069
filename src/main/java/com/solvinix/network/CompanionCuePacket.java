/*
 * Sends one companion interaction cue from server to client. The packet holds the owner UUID, the
 * slot mask and the argument as varints, the cue kind and the flags as single bytes, and the x/y/z
 * position as doubles. The handler passes the decoded record to CompanionInteractClient.onCue on
 * the client thread. read must take the fields in exactly the order write emits them.
 */
package com.solvinix.network;

import com.solvinix.client.companion.interact.CompanionInteractClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: one companion interaction cue for {@link #owner}'s companions, with
 * the affected slots, an argument, flags and a position, handed to the client-side
 * interaction presenter.
 */
public record CompanionCuePacket(UUID owner, int slots, int cue, int arg, int flags,
                                 double x, double y, double z) implements CustomPacketPayload {

    /** {@link #cue}: gesture kind. */
    public static final int CUE_PET = 1;
    public static final int CUE_FEED = 2;
    public static final int CUE_FEED_FAV = 3;
    public static final int CUE_TRICK = 4;
    public static final int CUE_LOOK = 5;
    public static final int CUE_RECALL = 6;

    /** {@link #flags} bits. */
    public static final int FLAG_GAIN = 1;

    /** Relay radius around the cue position. */
    public static final double RADIUS = 64.0;

    public static final CustomPacketPayload.Type<CompanionCuePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "companion_cue"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionCuePacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), CompanionCuePacket::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUUID(owner);
        buf.writeVarInt(slots);
        // cue and flags are written as one byte and read back signed; every CUE_ constant and
        // FLAG_GAIN fits within that range.
        buf.writeByte(cue);
        buf.writeVarInt(arg);
        buf.writeByte(flags);
        // The position is sent as full doubles, so there is no rounding.
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public static CompanionCuePacket read(RegistryFriendlyByteBuf buf) {
        // The fields are read into locals one by one so the read order matches write exactly.
        UUID owner = buf.readUUID();
        int slots = buf.readVarInt();
        int cue = buf.readByte();
        int arg = buf.readVarInt();
        int flags = buf.readByte();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        return new CompanionCuePacket(owner, slots, cue, arg, flags, x, y, z);
    }

    public static void handle(CompanionCuePacket msg, IPayloadContext ctx) {
        // The cue is passed to the client's main thread, where the interaction presenter handles
        // it.
        ctx.enqueueWork(() -> CompanionInteractClient.onCue(msg));
    }
}
