/*
 * Carries the viewer's pending twin requests from server to client as a custom payload with at
 * most MAX entries. The encoder quietly truncates a longer list, while the decoder throws on a
 * count above MAX, so well-formed traffic never trips the read check. Both encoding and decoding
 * clamp the timing fields to the same ranges. `handle` defers the decoded packet to
 * `GestureTwinRequests.onInbox` on the game thread.
 */
package com.solvinix.network.town;

import com.solvinix.client.gesture.GestureTwinRequests;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The pending twin requests for the viewer, at most {@link #MAX} per packet.
 * msLeft/totalMs let the prompt show the remaining time.
 */
public record TwinInboxPacket(List<Entry> entries) implements CustomPacketPayload {

    /**
     * Cap on entries per packet, enforced by truncation when writing and by an exception when
     * reading.
     */
    public static final int MAX = 4;
    public static final int NAME_MAX = 32;

    /**
     * Registered payload id under the "ranks" namespace; both sides must use the same id to match
     * this codec.
     */
    public static final Type<TwinInboxPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_twin_inbox"));

    /** Written in place of a missing {@code by} UUID. */
    private static final UUID NIL = new UUID(0L, 0L);

    /**
     * Each entry is laid out as fromId, toId, fromName, toName, by, msLeft, totalMs; reader and
     * writer must keep this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TwinInboxPacket> STREAM_CODEC =
            StreamCodec.of(
                    (RegistryFriendlyByteBuf buf, TwinInboxPacket v) -> {
                        List<Entry> list = v.entries() == null ? List.of() : v.entries();
                        // Extra entries are dropped rather than rejected: a list of 6 sends only
                        // the first 4.
                        int n = Math.min(MAX, list.size());
                        buf.writeByte(n);
                        for (int i = 0; i < n; i++) {
                            Entry e = list.get(i);
                            buf.writeInt(e.fromId());
                            buf.writeInt(e.toId());
                            buf.writeUtf(TownFigure.clip(e.fromName(), NAME_MAX), NAME_MAX);
                            buf.writeUtf(TownFigure.clip(e.toName(), NAME_MAX), NAME_MAX);
                            buf.writeUUID(e.by() == null ? NIL : e.by());
                            // msLeft is floored at 0 and totalMs at 1, so totalMs is never zero on
                            // the wire; for example totalMs 0 is sent as 1.
                            buf.writeLong(Math.max(0L, e.msLeft()));
                            buf.writeLong(Math.max(1L, e.totalMs()));
                        }
                    },
                    (RegistryFriendlyByteBuf buf) -> {
                        // The count is read unsigned (0..255) and anything above MAX aborts
                        // decoding.
                        int n = buf.readUnsignedByte();
                        if (n > MAX) {
                            throw new IllegalArgumentException("Too many twin requests: " + n);
                        }
                        List<Entry> list = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            int from = buf.readInt();
                            int to = buf.readInt();
                            String fn = buf.readUtf(NAME_MAX);
                            String tn = buf.readUtf(NAME_MAX);
                            UUID by = buf.readUUID();
                            long left = buf.readLong();
                            long total = buf.readLong();
                            // The same clamps are reapplied on read, so entries from any sender
                            // end up with msLeft at least 0 and totalMs at least 1.
                            list.add(new Entry(from, to, fn, tn, by,
                                    Math.max(0L, left), Math.max(1L, total)));
                        }
                        return new TwinInboxPacket(list);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TwinInboxPacket msg, IPayloadContext ctx) {
        // `enqueueWork` moves the call off the network thread, so `onInbox` runs on the main game
        // thread.
        ctx.enqueueWork(() -> GestureTwinRequests.onInbox(msg));
    }

    /** One request: the two sides' ids and names, who asked, and its timing. */
    public record Entry(int fromId, int toId, String fromName, String toName,
                        UUID by, long msLeft, long totalMs) {
    }
}
