/*
 * Sends one decor group of a bourg's spots from the server to the client, where handle queues it
 * for TownDecorFx.onDecor. The codec writes the bourg id, group and lifetime, then a one-byte
 * count and up to SPOTS_MAX spots, each as kind, three int coordinates, yaw and n. read mirrors
 * that order and throws when the count exceeds the cap.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.TownDecorFx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: one decor group ({@link #PLAQUES}, {@link #FAIR} or
 * {@link #GROUPS}) of a bourg, as a bounded list of spots with a lifetime in
 * seconds. Handed to {@link TownDecorFx} on the client.
 */
public record BourgDecorPacket(int bourgId, byte group, short lifeS,
                               List<Spot> spots) implements CustomPacketPayload {

    /**
     * These are the values of the group field, and each packet carries exactly one group.
     */
    public static final byte PLAQUES = 0;
    public static final byte FAIR = 1;
    public static final byte GROUPS = 2;

    /** Spot kinds. */
    public static final byte K_PLAQUE = 0;
    /**
     * These are the values of Spot.kind.
     */
    public static final byte K_STALL = 1;

    /**
     * Per-packet cap: write sends only the first 16 spots, and read refuses a larger count.
     */
    public static final int SPOTS_MAX = 16;

    /** One server-sent spot. */
    public record Spot(byte kind, int x, int y, int z, byte yaw, byte n) {
    }

    public static final Type<BourgDecorPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_decor"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgDecorPacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeInt(value.bourgId());
                buf.writeByte(value.group());
                // A negative lifetime goes out as 0. Math.max widens to int and writeShort keeps
                // the low 16 bits, so a short input stays within 0..32767.
                buf.writeShort(Math.max(0, value.lifeS()));
                // A null list sends a count of zero. With 20 spots, n is 16 and the last four are
                // never written.
                List<Spot> s = value.spots() == null ? List.of() : value.spots();
                int n = Math.min(SPOTS_MAX, s.size());
                buf.writeByte(n);
                for (int i = 0; i < n; i++) {
                    Spot p = s.get(i);
                    buf.writeByte(p.kind());
                    buf.writeInt(p.x());
                    buf.writeInt(p.y());
                    buf.writeInt(p.z());
                    buf.writeByte(p.yaw());
                    buf.writeByte(p.n());
                }
            }, buf -> {
                int id = buf.readInt();
                byte group = buf.readByte();
                short life = buf.readShort();
                // The count is read unsigned, so it lands in 0..255 before being compared with the
                // cap.
                int n = buf.readUnsignedByte();
                if (n > SPOTS_MAX) {
                    throw new IllegalArgumentException("Too many decor spots: " + n);
                }
                List<Spot> s = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    s.add(new Spot(buf.readByte(), buf.readInt(), buf.readInt(),
                            buf.readInt(), buf.readByte(), buf.readByte()));
                }
                // The lifetime is clamped again here, so a negative value read off the wire also
                // becomes 0.
                return new BourgDecorPacket(id, group, (short) Math.max(0, life), s);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgDecorPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownDecorFx.onDecor(msg));
    }
}
