/*
 * Sends a race course from server to client: an op code, event id, dimension, colour, radius,
 * progress counter and a flat float array of x, y, z points. Both codec directions clamp the point
 * count to MAX_POINTS. On the client thread the decoded packet goes to RaceTrack.apply. The
 * progress factory builds an op 1 packet with an empty dimension and no points, for updates that
 * only move the progress.
 */
package com.solvinix.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C : le parcours d'une course (op 1 = progression seule).
 * <p>Les points sont des triplets x, y, z ; leur nombre est borné à {@link #MAX_POINTS} en écriture
 * comme en lecture (jamais d'allocation sur une taille non bornée).
 */
public record RaceCoursePacket(int op, UUID eventId, String dim, int color, float radius, int progress,
        float[] pts) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RaceCoursePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "race_course"));
    private static final int MAX_POINTS = 64;

    public static final StreamCodec<RegistryFriendlyByteBuf, RaceCoursePacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeVarInt(v.op()); buf.writeUUID(v.eventId()); buf.writeUtf(v.dim());
                buf.writeInt(v.color()); buf.writeFloat(v.radius()); buf.writeVarInt(v.progress());
                // Counts whole triplets, so trailing floats that don't complete a triplet are not
                // sent. Example: 200 floats give 66 triplets, clamped to 64, so 192 floats are
                // written.
                int n = Math.min(MAX_POINTS, v.pts().length / 3);
                buf.writeVarInt(n);
                for (int i = 0; i < n * 3; i++) buf.writeFloat(v.pts()[i]);
            },
            buf -> {
                int op = buf.readVarInt(); UUID id = buf.readUUID(); String dim = buf.readUtf();
                int color = buf.readInt(); float radius = buf.readFloat(); int progress = buf.readVarInt();
                // The clamp caps the array at 64 triplets (192 floats), whatever count was
                // written.
                int n = Math.min(MAX_POINTS, buf.readVarInt());
                float[] pts = new float[n * 3];
                for (int i = 0; i < n * 3; i++) pts[i] = buf.readFloat();
                return new RaceCoursePacket(op, id, dim, color, radius, progress, pts);
            });

    public static RaceCoursePacket progress(UUID eventId, int progress) {
        // Only op and progress carry meaning here; the colour, radius and dimension are
        // placeholders of zero and empty.
        return new RaceCoursePacket(1, eventId, "", 0, 0, progress, new float[0]);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RaceCoursePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> com.solvinix.client.fx.RaceTrack.apply(msg));
    }
}
