/*
 * Sends batched bomb pulses from server to client: four counters and at most eight recent catches,
 * each with a player UUID, a kind and an item id. The handler passes them to TabPulses.accept on
 * the client thread. Counters are sent with a +1 offset, so the -1 "none" value is written as the
 * varint 0, and any missing counter decodes as -1.
 */
package com.solvinix.network;

import com.solvinix.client.tab.TabPulses;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C — batched bomb pulses for the Ranks tab: four counters (-1 = none) and the
 * bounded list of most recent catches.
 */
public record BombPulsePacket(int[] counts, List<Catch> catches)
        implements CustomPacketPayload {

    /** The client keeps a small window; no need to send more. */
    public static final int MAX_CATCHES = 8;
    public static final int ID_MAX = 96;

    public record Catch(UUID player, int kind, String item) {}

    public static final CustomPacketPayload.Type<BombPulsePacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("ranks", "bomb_pulse"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BombPulsePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        // Always writes four counters. A shorter array pads with 0, which decodes
                        // to -1, and entries past index 3 are ignored; for example {3} is written
                        // as 4,0,0,0 and read back as {3,-1,-1,-1}.
                        for (int k = 0; k < 4; k++) buf.writeVarInt(v.counts.length > k ? v.counts[k] + 1 : 0);
                        // Only the first MAX_CATCHES entries, in list order, are sent; the count
                        // fits in one byte.
                        int n = Math.min(MAX_CATCHES, v.catches.size());
                        buf.writeByte(n);
                        for (int i = 0; i < n; i++) {
                            Catch c = v.catches.get(i);
                            // An item id that is null or longer than ID_MAX is sent as an empty
                            // string rather than cut short.
                            String it = c.item != null && c.item.length() <= ID_MAX ? c.item : "";
                            buf.writeUUID(c.player);
                            buf.writeByte(c.kind);
                            buf.writeUtf(it, ID_MAX);
                        }
                    },
                    buf -> {
                        int[] counts = new int[4];
                        // Subtracts the +1 offset that the writer adds.
                        for (int k = 0; k < 4; k++) counts[k] = buf.readVarInt() - 1;
                        // The reader applies the same cap of 8 to the count it reads.
                        int n = Math.min(MAX_CATCHES, buf.readUnsignedByte());
                        List<Catch> list = new ArrayList<>(n);
                        for (int i = 0; i < n; i++)
                            list.add(new Catch(buf.readUUID(), buf.readByte(), buf.readUtf(ID_MAX)));
                        return new BombPulsePacket(counts, list);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BombPulsePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TabPulses.accept(msg.counts, msg.catches));
    }
}
