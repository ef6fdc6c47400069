/*
 * Sends data for the on-screen compass from server to client: a dimension string, up to eight
 * markers with a position and color each, a focus index, three text components and a radius.
 * STREAM_CODEC writes and reads these in one fixed order and trims the marker count to what both
 * arrays can supply. handle passes each decoded packet to Compass.onPacket on the client thread,
 * and one and labelOnly build the two common shapes.
 */
package com.solvinix.network;

import com.solvinix.client.hud.Compass;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Data for the on-screen compass: {@code xyz.length / 3} marker positions with
 * their colors, which of them is focused, and the labels to show.
 */
public record CompassPacket(String dim, double[] xyz, int[] colors, int focus,
                            Component name, Component tail, Component near,
                            float nearRadius) implements CustomPacketPayload {
    /** Up to this many markers at once. */
    public static final int MAX_TARGETS = 8;

    /**
     * Maximum length of the dimension string in characters, used for both writing and reading.
     */
    private static final int MAX_DIM = 128;

    public static final CustomPacketPayload.Type<CompassPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "compass"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CompassPacket> STREAM_CODEC =
        StreamCodec.of((buf, p) -> {
            buf.writeUtf(p.dim() == null ? "" : p.dim(), MAX_DIM);
            // n is the number of complete triples, limited by the number of colors and by 8, and
            // null arrays give 0. For example, 10 doubles and 5 colors give n = 3, and the extra
            // double and colors are dropped.
            int n = p.xyz() == null || p.colors() == null ? 0
                    : Math.min(MAX_TARGETS, Math.min(p.xyz().length / 3, p.colors().length));
            buf.writeByte(n);
            for (int i = 0; i < n; i++) {
                buf.writeDouble(p.xyz()[i * 3]);
                buf.writeDouble(p.xyz()[i * 3 + 1]);
                buf.writeDouble(p.xyz()[i * 3 + 2]);
                buf.writeInt(p.colors()[i]);
            }
            // Focus is clamped into 0 to n, so a negative focus is sent as 0 and a focus of 5 with
            // n = 3 is sent as 3.
            buf.writeByte(Math.max(0, Math.min(n, p.focus())));
            // A null component is replaced by an empty one, because the component codec needs a
            // value.
            ComponentSerialization.STREAM_CODEC.encode(buf, p.name() == null ? Component.empty() : p.name());
            ComponentSerialization.STREAM_CODEC.encode(buf, p.tail() == null ? Component.empty() : p.tail());
            ComponentSerialization.STREAM_CODEC.encode(buf, p.near() == null ? Component.empty() : p.near());
            buf.writeFloat(p.nearRadius());
        }, buf -> {
            String dim = buf.readUtf(MAX_DIM);
            // readByte is signed, so a negative count becomes 0, and any count above 8 becomes 8.
            int n = Math.max(0, Math.min(MAX_TARGETS, buf.readByte()));
            double[] xyz = new double[n * 3];
            int[] colors = new int[n];
            for (int i = 0; i < n; i++) {
                xyz[i * 3] = buf.readDouble();
                xyz[i * 3 + 1] = buf.readDouble();
                xyz[i * 3 + 2] = buf.readDouble();
                colors[i] = buf.readInt();
            }
            int focus = buf.readByte();
            // Java evaluates arguments left to right, so name, tail and near are decoded, and the
            // radius is read, in the order they were written.
            return new CompassPacket(dim, xyz, colors, focus,
                    ComponentSerialization.STREAM_CODEC.decode(buf),
                    ComponentSerialization.STREAM_CODEC.decode(buf),
                    ComponentSerialization.STREAM_CODEC.decode(buf), buf.readFloat());
        });

    /** Convenience for a single marker. */
    public static CompassPacket one(String dim, double x, double y, double z, int color,
                                    Component name, Component tail, Component near, float nearRadius) {
        // Focus 0 selects the single marker.
        return new CompassPacket(dim, new double[]{x, y, z}, new int[]{color}, 0, name, tail, near, nearRadius);
    }

    /** A label-only compass with no markers. */
    public static CompassPacket labelOnly(Component name, Component tail) {
        // An empty dimension, no markers, an empty near label and a zero radius leave only the
        // name and tail to show.
        return new CompassPacket("", new double[0], new int[0], 0, name, tail, Component.empty(), 0f);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(CompassPacket packet, IPayloadContext ctx) {
        // Compass.onPacket runs on the client main thread rather than the network thread.
        ctx.enqueueWork(() -> Compass.onPacket(packet));
    }
}
