/*
 * Carries the super key state (an enabled flag, a key count, a shop URL and up to 256 offers, each
 * with an id, a price and a lock reason) and applies it through `handle`. `write` clamps negative
 * numbers, replaces nulls with empty values and truncates strings and the offer list. `read`
 * consumes the same fields in the same order with the same length limits, and rejects offer counts
 * outside 0..256. `handle` stores the decoded packet in `SuperKeyClient` on the context's work
 * queue, then bumps `ClientRankData`'s version.
 */
package com.solvinix.network;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.SuperKeyClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SuperKeyStatePacket(boolean enabled, long keys, String shopUrl, List<Offer> offers) implements CustomPacketPayload {

    /**
     * Shared limit: `write` truncates to it and `read` rejects larger counts, so both sides must
     * keep the same value.
     */
    public static final int MAX_OFFERS = 256;
    public static final Type<SuperKeyStatePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "super_key_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SuperKeyStatePacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), buf -> read(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        // A negative count goes out as 0, for example -5 becomes 0.
        buf.writeVarLong(Math.max(0, keys));
        // Truncating to 256 characters first keeps `writeUtf`'s 256 limit from throwing, and a
        // null URL is sent as "".
        buf.writeUtf(shopUrl == null ? "" : cap(shopUrl, 256), 256);
        // A null list sends 0 offers, and a list of 300 sends only its first 256.
        int n = offers == null ? 0 : Math.min(MAX_OFFERS, offers.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            Offer o = offers.get(i);
            buf.writeUtf(cap(o.offerId(), 64), 64);
            buf.writeVarInt(Math.max(0, o.price()));
            buf.writeUtf(cap(o.lockReason(), 256), 256);
        }
    }

    public static SuperKeyStatePacket read(RegistryFriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        long keys = Math.max(0, buf.readVarLong());
        String url = buf.readUtf(256);
        int n = buf.readVarInt();
        // The count is checked before it sizes the `ArrayList`, so a malformed count fails at
        // once.
        if (n < 0 || n > MAX_OFFERS) throw new IllegalArgumentException("too many super key offers: " + n);
        List<Offer> offers = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Arguments are evaluated left to right, which matches the write order of id, price,
            // then lock reason.
            offers.add(new Offer(buf.readUtf(64), Math.max(0, buf.readVarInt()), buf.readUtf(256)));
        }
        return new SuperKeyStatePacket(enabled, keys, url, offers);
    }

    /**
     * Truncates by `char` count and turns null into "".
     */
    private static String cap(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    public static void handle(SuperKeyStatePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            SuperKeyClient.set(msg);
            // The version is bumped only after the new state has been stored.
            ClientRankData.bumpVersion();
        });
    }

    public record Offer(String offerId, int price, String lockReason) {}
}
