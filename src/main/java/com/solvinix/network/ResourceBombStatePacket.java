/*
 * Carries the player's three bomb reserve counts and up to eight running bombs to the client,
 * where the handler stores them in ResourceBombClient. write clamps the counts to zero or more,
 * caps the list and trims names before encoding. read takes the fields in exactly the same order
 * and rejects a list length outside 0 to 8.
 */
package com.solvinix.network;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.ResourceBombClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Réserve du joueur (petite / moyenne / grosse) + jusqu'à 8 bombes actives.
 */
public record ResourceBombStatePacket(int petite, int moyenne, int grosse,
                                      List<Run> running) implements CustomPacketPayload {

    /** Une bombe en cours. */
    public record Run(int kind, int power, String by, int secondsLeft, int queued, int count) {}

    public static final Type<ResourceBombStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "resource_bomb_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ResourceBombStatePacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), ResourceBombStatePacket::read);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(Math.max(0, petite));
        buf.writeVarInt(Math.max(0, moyenne));
        buf.writeVarInt(Math.max(0, grosse));
        // A null list is sent as empty, and only the first 8 runs go out, so a list of 10 sends 8.
        int n = running == null ? 0 : Math.min(8, running.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            Run r = running.get(i);
            buf.writeVarInt(r.kind());
            buf.writeVarInt(r.power());
            String by = r.by() == null ? "" : r.by();
            // A 40-character name keeps its first 32 characters, which fits the 32 limit the
            // reader passes to readUtf.
            buf.writeUtf(by.length() <= 32 ? by : by.substring(0, 32), 32);
            buf.writeVarInt(Math.max(0, r.secondsLeft()));
            buf.writeVarInt(Math.max(0, r.queued()));
            buf.writeVarInt(Math.max(0, r.count()));
        }
    }

    public static ResourceBombStatePacket read(RegistryFriendlyByteBuf buf) {
        int p = buf.readVarInt();
        int m = buf.readVarInt();
        int g = buf.readVarInt();
        int n = buf.readVarInt();
        // Throwing here fails decoding of the whole packet rather than allocating for an oversized
        // count.
        if (n < 0 || n > 8) throw new IllegalArgumentException("too many running bombs: " + n);
        List<Run> runs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            runs.add(new Run(buf.readVarInt(), buf.readVarInt(), buf.readUtf(32),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        }
        // Reserve counts are clamped again on read, while run fields other than the list length
        // are kept as received.
        return new ResourceBombStatePacket(Math.max(0, p), Math.max(0, m), Math.max(0, g), runs);
    }

    public static void handle(ResourceBombStatePacket msg, IPayloadContext ctx) {
        // enqueueWork runs the update on the main client thread, and the state is stored before
        // ClientRankData.bumpVersion is called.
        ctx.enqueueWork(() -> {
            ResourceBombClient.set(msg);
            ClientRankData.bumpVersion();
        });
    }
}
