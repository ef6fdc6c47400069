/*
 * Network record for one display line. Name and icon are clipped before writing, and read clamps
 * the percent and rarity so received values stay in range.
 */
package com.solvinix.data;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record VoteCrateLoot(String name, String icon, float percent, int rarity) {
    public static final int MAX_LINES = 64;

    public void write(RegistryFriendlyByteBuf buf) {
        // Clipping to the same limit passed to writeUtf keeps an overlong string from failing the
        // write.
        buf.writeUtf(clip(name, 96), 96);
        buf.writeUtf(clip(icon, 128), 128);
        buf.writeFloat(percent);
        buf.writeByte(rarity);
    }

    public static VoteCrateLoot read(RegistryFriendlyByteBuf buf) {
        String name = buf.readUtf(96);
        String icon = buf.readUtf(128);
        float percent = buf.readFloat();
        int rarity = buf.readByte();
        // A NaN or infinite percent becomes 0, and other values are held to 0..100. readByte is
        // signed, so rarity is clamped to a valid ordinal, with negatives going to 0.
        return new VoteCrateLoot(name, icon,
                Float.isFinite(percent) ? Math.max(0f, Math.min(100f, percent)) : 0f,
                Math.max(0, Math.min(ArmorSkins.Rarity.values().length - 1, rarity)));
    }

    public ArmorSkins.Rarity rarityEnum() {
        // Clamped again because a record built directly, not through read, may hold any rarity
        // value.
        return ArmorSkins.Rarity.values()[Math.max(0, Math.min(ArmorSkins.Rarity.values().length - 1, rarity))];
    }

    static String clip(String value, int max) {
        if (value == null) return "";
        return value.length() > max ? value.substring(0, max) : value;
    }
}
