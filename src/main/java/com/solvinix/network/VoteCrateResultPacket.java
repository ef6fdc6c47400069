/*
 * Delivers the result of a Vote Crate draw to the client, which passes it to
 * VoteCrateClient.onResult on the client thread. write and read must keep the same field order:
 * icon, label, count, rarity, the announced flag, then a byte count and that many teaser lines.
 * Strings are clipped and counts clamped on both sides.
 */
package com.solvinix.network;

import com.solvinix.client.armorskin.VoteCrateClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Serveur → client : résultat du tirage d'une Vote Crate. */
public record VoteCrateResultPacket(String icon, String label, int count, int rarity,
                                    boolean announced, List<String> teaser)
        implements CustomPacketPayload {

    /**
     * This is the upper bound on teaser lines per packet. The writer drops any extras, and the
     * reader clamps the count to it.
     */
    public static final int MAX_TEASER = 12;

    public static final Type<VoteCrateResultPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "vote_crate_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoteCrateResultPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, val) -> val.write(buf),
                    VoteCrateResultPacket::read
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void write(RegistryFriendlyByteBuf buf) {
        // clip runs before writeUtf because writeUtf throws on strings longer than the given
        // limit. For example, a 200-character icon is cut to 128.
        buf.writeUtf(clip(icon, 128), 128);
        buf.writeUtf(clip(label, 96), 96);
        // The count is floored at zero, so -5 is sent as 0.
        buf.writeVarInt(Math.max(0, count));
        // rarity is written as one byte and read back with the signed readByte, so only values
        // from -128 to 127 come back unchanged.
        buf.writeByte(rarity);
        buf.writeBoolean(announced);
        int n = teaser == null ? 0 : Math.min(MAX_TEASER, teaser.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) buf.writeUtf(clip(teaser.get(i), 128), 128);
    }

    public static VoteCrateResultPacket read(RegistryFriendlyByteBuf buf) {
        String icon = buf.readUtf(128);
        String label = buf.readUtf(96);
        int count = buf.readVarInt();
        int rarity = buf.readByte();
        boolean announced = buf.readBoolean();
        // The teaser count is clamped to 0..MAX_TEASER, so a negative byte becomes 0.
        int n = Math.max(0, Math.min(MAX_TEASER, buf.readByte()));
        List<String> teaser = new ArrayList<>(n);
        for (int i = 0; i < n; i++) teaser.add(buf.readUtf(128));
        return new VoteCrateResultPacket(icon, label, count, rarity, announced, teaser);
    }

    private static String clip(String s, int max) {
        // Null becomes an empty string, which also covers null entries inside the teaser list.
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    public static void handle(final VoteCrateResultPacket msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> VoteCrateClient.onResult(msg));
    }
}
