/*
 * Network record for one shop offer. write and read must keep the same thirteen fields in
 * declaration order, with matching string limits on both sides.
 */
package com.solvinix.data;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record VoteShopOffer(String id, String category, String name, String description, String icon,
                            int price, int maxPerPlayer, int weeklyLimit, int purchased,
                            int purchasedThisWeek, String skinId, boolean available, String lockReason) {
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(id, 64);
        buf.writeUtf(category, 64);
        buf.writeUtf(name, 128);
        buf.writeUtf(description, 512);
        buf.writeUtf(icon, 128);
        // Price and counts are sent as VarInts, which take fewer bytes for small values.
        buf.writeVarInt(price);
        buf.writeVarInt(maxPerPlayer);
        buf.writeVarInt(weeklyLimit);
        buf.writeVarInt(purchased);
        buf.writeVarInt(purchasedThisWeek);
        // A null skinId or lockReason is sent as an empty string, so the reading side gets ""
        // rather than null.
        buf.writeUtf(skinId == null ? "" : skinId, 64);
        buf.writeBoolean(available);
        buf.writeUtf(lockReason == null ? "" : lockReason, 256);
    }
    public static VoteShopOffer read(RegistryFriendlyByteBuf buf) {
        return new VoteShopOffer(buf.readUtf(64), buf.readUtf(64), buf.readUtf(128), buf.readUtf(512),
                buf.readUtf(128), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readUtf(64), buf.readBoolean(), buf.readUtf(256));
    }
}
