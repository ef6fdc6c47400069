/*
 * Sends the whole list of standing monuments and current honours from server to client in one
 * payload, replacing what the client zone renderer holds. write emits a var-int count and the
 * monuments, then a var-int count and the honours. read consumes exactly that sequence and
 * rebuilds both lists. The codec only delegates to these two methods, and handle passes both lists
 * to the client renderer on its main thread.
 */
package com.solvinix.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C : la chronique partagee, soit chaque monument encore debout et les honneurs vivants.
 * <p>Un monument dont {@code expiry} vaut {@link Long#MAX_VALUE} est permanent (monument de village).
 */
public record MonumentsSyncPacket(List<MonumentView> monuments, List<HonorView> honors)
        implements CustomPacketPayload {

    /** Un monument : position, titre, sous-titre, fin de vie (ms epoch) et couleur. */
    public record MonumentView(String dim, double x, double y, double z, String title, String sub,
                               long expiry, int color) {}

    /** Un honneur : qui, quoi, quand (ms epoch). */
    public record HonorView(String name, String title, long when) {}

    public static final CustomPacketPayload.Type<MonumentsSyncPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "monuments_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MonumentsSyncPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> v.write(buf),
            buf -> read(buf));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Field order here must match read() exactly. Each list is a var-int count then its entries. */
    public void write(RegistryFriendlyByteBuf buf) {
        // An empty list costs one byte, a count of 0 with no entries, and read then returns an
        // empty list.
        buf.writeVarInt(monuments.size());
        for (MonumentView m : monuments) {
            buf.writeUtf(m.dim()); buf.writeDouble(m.x()); buf.writeDouble(m.y()); buf.writeDouble(m.z());
            // expiry is a fixed 8-byte long, so Long.MAX_VALUE for a permanent monument arrives
            // unchanged.
            buf.writeUtf(m.title()); buf.writeUtf(m.sub()); buf.writeLong(m.expiry()); buf.writeInt(m.color());
        }
        buf.writeVarInt(honors.size());
        for (HonorView h : honors) {
            buf.writeUtf(h.name()); buf.writeUtf(h.title()); buf.writeLong(h.when());
        }
    }

    public static MonumentsSyncPacket read(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // The decoded count sizes the list up front. Each iteration then reads eight fields in the
        // order write produced them.
        List<MonumentView> monuments = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            monuments.add(new MonumentView(buf.readUtf(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readUtf(), buf.readUtf(), buf.readLong(), buf.readInt()));
        }
        // The honours count is read only after every monument has been consumed, so the two lists
        // cannot be reordered on one side alone.
        int h = buf.readVarInt();
        List<HonorView> honors = new ArrayList<>(h);
        for (int i = 0; i < h; i++) honors.add(new HonorView(buf.readUtf(), buf.readUtf(), buf.readLong()));
        return new MonumentsSyncPacket(monuments, honors);
    }

    public static void handle(MonumentsSyncPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> com.solvinix.client.fx.EventZoneClient.setMonuments(msg.monuments(), msg.honors()));
    }
}
