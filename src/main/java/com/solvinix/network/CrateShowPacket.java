/*
 * Describes a crate opening show at a block from server to client: the opener, start tick, lane
 * entries, winning index, display fields, motion seed and range, plus duplicate and refund values.
 * write clips every string to its wire limit and caps the lane at MAX_IDS entries; read takes the
 * same fields in the same order and rejects an entry count outside 0 to MAX_IDS. handle forwards
 * each decoded packet to CrateShowClient.onPacket on the client thread.
 */
package com.solvinix.network;

import com.solvinix.client.crate.CrateShowClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CrateShowPacket(BlockPos pos, String crateId, UUID opener, String openerName, int mode,
                              long startTick, int lane, List<String> ids, int win, String icon,
                              String label, int rarity, long motionSeed, int range,
                              boolean duplicate, int refund) implements CustomPacketPayload {
    /** Most lane entries sent in one packet. */
    public static final int MAX_IDS = 64;
    /**
     * Character limit for each lane entry, the icon and the label.
     */
    private static final int MAX_ID_LEN = 96;

    public static final CustomPacketPayload.Type<CrateShowPacket> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "crate_show"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CrateShowPacket> STREAM_CODEC =
        StreamCodec.of((buf, v) -> v.write(buf), CrateShowPacket::read);

    public CrateShowPacket(BlockPos pos, String crateId, UUID opener, String openerName, int mode,
                           long startTick, int lane, List<String> ids, int win, String icon,
                           String label, int rarity, long motionSeed, int range) {
        // The shorter constructor builds a show that is not a duplicate and has no refund.
        this(pos, crateId, opener, openerName, mode, startTick, lane, ids, win, icon, label,
                rarity, motionSeed, range, false, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // Strings are clipped before writeUtf so that an over-long value is truncated instead of
        // making writeUtf throw; for example, a 40-character opener name is sent as its first 32
        // characters.
        buf.writeUtf(clip(crateId, 64), 64);
        buf.writeUUID(opener);
        buf.writeUtf(clip(openerName, 32), 32);
        // Mode, lane and rarity are single signed bytes that read takes back with readByte, so
        // values from 128 to 255 would arrive negative.
        buf.writeByte(mode);
        buf.writeLong(startTick);
        buf.writeByte(lane);
        // Entries past the first 64 are dropped, and the count written matches the number of
        // strings that follow.
        int n = Math.min(MAX_IDS, ids.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) buf.writeUtf(clip(ids.get(i), MAX_ID_LEN), MAX_ID_LEN);
        buf.writeVarInt(win);
        buf.writeUtf(clip(icon, MAX_ID_LEN), MAX_ID_LEN);
        buf.writeUtf(clip(label, MAX_ID_LEN), MAX_ID_LEN);
        buf.writeByte(rarity);
        buf.writeLong(motionSeed);
        // Read back as an unsigned byte.
        buf.writeByte(range);
        // Refund is clamped at 0 both here and in read, so a negative refund is never sent or
        // received.
        buf.writeBoolean(duplicate);
        buf.writeVarInt(Math.max(0, refund));
    }

    public static CrateShowPacket read(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        String crateId = buf.readUtf(64);
        UUID opener = buf.readUUID();
        String name = buf.readUtf(32);
        int mode = buf.readByte();
        long start = buf.readLong();
        int lane = buf.readByte();
        int n = buf.readVarInt();
        // A count outside 0 to 64 throws, which makes decoding of this packet fail.
        if (n < 0 || n > MAX_IDS) throw new IllegalArgumentException("crate_show: " + n + " entries");
        List<String> ids = new ArrayList<>(n);
        for (int i = 0; i < n; i++) ids.add(buf.readUtf(MAX_ID_LEN));
        int win = buf.readVarInt();
        String icon = buf.readUtf(MAX_ID_LEN);
        String label = buf.readUtf(MAX_ID_LEN);
        int rarity = buf.readByte();
        long seed = buf.readLong();
        // Masking with 0xFF restores 0 to 255; for example, 200 is written as the byte -56 and
        // read back as 200, while 300 keeps only its low 8 bits and arrives as 44.
        int range = buf.readByte() & 0xFF;
        boolean dup = buf.readBoolean();
        int refund = Math.max(0, buf.readVarInt());
        return new CrateShowPacket(pos, crateId, opener, name, mode, start, lane, ids, win, icon, label, rarity, seed, range, dup, refund);
    }

    private static String clip(String s, int max) {
        // A null string becomes "", and a longer string keeps its first max characters.
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    public static void handle(CrateShowPacket msg, IPayloadContext ctx) {
        // CrateShowClient.onPacket runs on the client main thread rather than the network thread.
        ctx.enqueueWork(() -> CrateShowClient.onPacket(msg));
    }
}
