/*
 * Server-to-client result of opening an armor crate, made up of the crate id, the strip of ids,
 * the index of the winning entry, the won skin, whether it was a duplicate, how many fragments
 * were gained, and the physical flag. The codec uses write and read, and handle passes the decoded
 * result to ArmorCrateClient.onResult on the main thread.
 */
package com.solvinix.network;

import com.solvinix.client.armorskin.ArmorCrateClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ArmorCrateResultPacket(
        String crateId,
        List<String> strip,
        int winIndex,
        String skinId,
        boolean duplicate,
        int fragmentsGained,
        boolean physical
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ArmorCrateResultPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "armor_crate_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ArmorCrateResultPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, val) -> val.write(buf),
                    buf -> read(buf));

    // Sans `physical` : vaut false.
    public ArmorCrateResultPacket(String crateId, List<String> strip, int winIndex,
                                  String skinId, boolean duplicate, int fragmentsGained) {
        this(crateId, strip, winIndex, skinId, duplicate, fragmentsGained, false);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Fields are written in a fixed order that read mirrors. strip is prefixed by its size, and
     * its strings use writeUtf's default length limit.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(crateId);
        buf.writeVarInt(strip.size());
        for (String s : strip) buf.writeUtf(s);
        buf.writeVarInt(winIndex);
        buf.writeUtf(skinId);
        buf.writeBoolean(duplicate);
        buf.writeVarInt(fragmentsGained);
        buf.writeBoolean(physical);
    }

    /**
     * n comes straight from the buffer and sizes the ArrayList. strip keeps its order, so the
     * winIndex read next refers to the same position the sender used.
     */
    public static ArmorCrateResultPacket read(RegistryFriendlyByteBuf buf) {
        String crateId = buf.readUtf();
        int n = buf.readVarInt();
        List<String> strip = new ArrayList<>(n);
        for (int i = 0; i < n; i++) strip.add(buf.readUtf());
        int winIndex = buf.readVarInt();
        String skinId = buf.readUtf();
        boolean duplicate = buf.readBoolean();
        int fragmentsGained = buf.readVarInt();
        boolean physical = buf.readBoolean();
        return new ArmorCrateResultPacket(crateId, strip, winIndex, skinId,
                duplicate, fragmentsGained, physical);
    }

    /**
     * Defers the call so the client code runs on the main thread.
     */
    public static void handle(ArmorCrateResultPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ArmorCrateClient.onResult(msg));
    }
}
