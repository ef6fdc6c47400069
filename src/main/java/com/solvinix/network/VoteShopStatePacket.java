/*
 * Pushes vote shop state from the server to the client: the key balance, the offer list, the item
 * and name that identify a key, and the Vote Crate loot table. On the client thread, the handler
 * stores each part in its client-side holder and bumps ClientRankData's version last. Offers and
 * loot use their own write and read methods for their layout.
 */
package com.solvinix.network;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.armorskin.VoteCrateClient;
import com.solvinix.data.VoteCrateLoot;
import com.solvinix.data.VoteShopOffer;
import com.solvinix.events.VoteShopService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VoteShopStatePacket(long keys, List<VoteShopOffer> offers, String keyItem,
                                  String keyName, List<VoteCrateLoot> voteCrateLoot)
        implements CustomPacketPayload {
    public static final Type<VoteShopStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "vote_shop_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoteShopStatePacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), VoteShopStatePacket::read);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void write(RegistryFriendlyByteBuf buf) {
        // keys is written as a VarLong, so small balances take few bytes.
        buf.writeVarLong(keys);
        // offers has no null fallback, unlike the string and loot fields, so it must be non-null
        // when writing.
        buf.writeVarInt(offers.size());
        for (VoteShopOffer o : offers) o.write(buf);
        buf.writeUtf(keyItem == null ? "" : keyItem, 128);
        buf.writeUtf(keyName == null ? "" : keyName, 128);
        // Loot is capped at 64 entries, the same bound read enforces. A 70-entry table sends only
        // its first 64.
        int n = voteCrateLoot == null ? 0 : Math.min(64, voteCrateLoot.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) voteCrateLoot.get(i).write(buf);
    }

    public static VoteShopStatePacket read(RegistryFriendlyByteBuf buf) {
        long keys = buf.readVarLong();
        int n = buf.readVarInt();
        // The initial capacity is limited to 256, while the loop still reads all n offers. A large
        // count therefore cannot preallocate a large list up front.
        List<VoteShopOffer> offers = new ArrayList<>(Math.min(n, 256));
        for (int i = 0; i < n; i++) offers.add(VoteShopOffer.read(buf));
        String keyItem = buf.readUtf(128);
        String keyName = buf.readUtf(128);
        int l = buf.readVarInt();
        // A loot count below zero or above 64 throws and fails the whole decode.
        if (l < 0 || l > 64) throw new IllegalArgumentException("vote crate loot table too long: " + l);
        List<VoteCrateLoot> loot = new ArrayList<>(l);
        for (int i = 0; i < l; i++) loot.add(VoteCrateLoot.read(buf));
        return new VoteShopStatePacket(keys, offers, keyItem, keyName, loot);
    }

    public static void handle(final VoteShopStatePacket msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            VoteShopService.setClientKeyMatcher(msg.keyItem(), msg.keyName());
            ClientRankData.setVoteShopState(msg.keys(), msg.offers());
            VoteCrateClient.setLoot(msg.voteCrateLoot());
            // bumpVersion is called only after the key matcher, the offers and the loot have all
            // been stored.
            ClientRankData.bumpVersion();
        });
    }
}
