/*
 * Carries the result of probing one bourg building: the door position, status and state, cell,
 * bed, light and capacity counts, up to MAX_POINTS blocking points with have/need amounts, and a
 * what byte. Encode treats null points as empty and truncates them to the ceiling. Decode rejects
 * larger counts and turns any what outside 0..63 or the target kinds into T_UNKNOWN. handle defers
 * the packet to TownNet.onProbe through the context's work queue.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.TownNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Result of probing a bourg building: its status and state, bed/light/capacity counts, up to
 * {@link #MAX_POINTS} blocking points, and the target kind in {@code what}.
 */
public record BourgProbePacket(int bourgId, BlockPos door, byte status, byte state,
                               short cells, byte beds, byte lights, byte capacity,
                               List<Point> points, byte what)
        implements CustomPacketPayload {

    /** {@code what} value when no target kind is known. */
    public static final byte T_UNKNOWN = -1;

    /** Target kinds for {@code what}. */
    public static final byte T_HOUSE = 100;
    public static final byte T_FIELD = 101;
    public static final byte T_SITE  = 102;
    public static final byte T_PEN   = 103;
    public static final byte T_WATER = 104;

    /** Overlay kinds for {@code what}. */
    public static final byte P_SHOW_MIN = 60;
    public static final byte P_SHOW_MAX = 61;
    public static final byte P_SHOW_ANIMAL = 62;
    public static final byte P_SHOW_ZONE = 63;

    /**
     * True for the four overlay kinds 60..63, which are all inside the 0..63 range that decode
     * keeps.
     */
    public static boolean overlay(byte kind) {
        return kind >= P_SHOW_MIN && kind <= P_SHOW_ZONE;
    }

    /** Most blocking points carried on the wire. */
    public static final int MAX_POINTS = 12;

    public static final int SHOW_TICKS = 600;

    public static final byte STATE_NONE       = 0;
    public static final byte STATE_INSPECTION = 1;
    public static final byte STATE_VALID      = 2;

    /**
     * One blocking point: a kind and item byte, its position, and have/need amounts sent as
     * shorts.
     */
    public record Point(byte kind, byte item, BlockPos pos, short have, short need) {}

    /** Probe with no target kind. */
    public BourgProbePacket(int bourgId, BlockPos door, byte status, byte state,
                            short cells, byte beds, byte lights, byte capacity,
                            List<Point> points) {
        // Delegates with T_UNKNOWN, so what is sent as -1.
        this(bourgId, door, status, state, cells, beds, lights, capacity, points, T_UNKNOWN);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgProbePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownNet.onProbe(msg));
    }

    private static BourgProbePacket decode(RegistryFriendlyByteBuf buf) {
        int bourgId = buf.readInt();
        BlockPos door = buf.readBlockPos();
        byte status = buf.readByte();
        byte state  = buf.readByte();
        short cells = buf.readShort();
        byte beds   = buf.readByte();
        byte lights = buf.readByte();
        byte cap    = buf.readByte();
        // Read as an unsigned byte (0..255), then checked against MAX_POINTS before the list is
        // allocated.
        int n = buf.readUnsignedByte();
        if (n > MAX_POINTS) throw new IllegalArgumentException("Too many blocking points: " + n);
        ArrayList<Point> pts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            pts.add(new Point(buf.readByte(), buf.readByte(), buf.readBlockPos(),
                    buf.readShort(), buf.readShort()));
        }
        // what is the last field on the wire and is read only after every point.
        byte type = buf.readByte();
        // Only 0..63 and the target kinds are accepted; anything else is unknown.
        if (!((type >= 0 && type < 64)
                || (type >= T_HOUSE && type <= T_WATER))) type = T_UNKNOWN;
        return new BourgProbePacket(bourgId, door, status, state, cells, beds, lights, cap,
                java.util.List.copyOf(pts), type);
    }

    private static void encode(RegistryFriendlyByteBuf buf, BourgProbePacket p) {
        buf.writeInt(p.bourgId());
        buf.writeBlockPos(p.door());
        buf.writeByte(p.status());
        buf.writeByte(p.state());
        buf.writeShort(p.cells());
        buf.writeByte(p.beds());
        buf.writeByte(p.lights());
        buf.writeByte(p.capacity());
        // Null points are sent as an empty list.
        java.util.List<Point> pts = p.points() == null ? java.util.List.of() : p.points();
        int n = Math.min(MAX_POINTS, pts.size());
        // The count is at most 12, so it fits the unsigned byte decode reads.
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            Point pt = pts.get(i);
            buf.writeByte(pt.kind());
            buf.writeByte(pt.item());
            buf.writeBlockPos(pt.pos());
            buf.writeShort(pt.have());
            buf.writeShort(pt.need());
        }
        // Sent unchecked. Decode maps, for example, 99 or -5 to T_UNKNOWN, and keeps 62 and 103.
        buf.writeByte(p.what());
    }

    public static final CustomPacketPayload.Type<BourgProbePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_probe"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BourgProbePacket> STREAM_CODEC =
            StreamCodec.of(BourgProbePacket::encode, BourgProbePacket::decode);
}
