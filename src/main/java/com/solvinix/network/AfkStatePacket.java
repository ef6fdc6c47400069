/*
 * Server-to-client AFK broadcast that carries either the full set of AFK players or a delta of
 * players who went AFK and players who came back. Each list is encoded as a varint count followed
 * by UUIDs. write caps each list at MAX, and read rejects any count outside 0..MAX, so a bad count
 * fails decoding before anything is allocated. handle passes the three fields to the client AFK
 * state on the main thread.
 */
package com.solvinix.network;

import com.solvinix.client.AfkClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Diffusion des passages AFK (S2C). {@link #full()} vrai : etat complet des AFK.
 * Faux : delta ({@code afk} = joueurs passes AFK, {@code back} = joueurs revenus).
 */
public record AfkStatePacket(boolean full, List<UUID> afk, List<UUID> back) implements CustomPacketPayload {

    /**
     * This cap is shared by write and read, and write drops any entries beyond it.
     */
    private static final int MAX = 4096;

    public static final CustomPacketPayload.Type<AfkStatePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "afk_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AfkStatePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> { buf.writeBoolean(v.full()); write(buf, v.afk()); write(buf, v.back()); },
                    buf -> new AfkStatePacket(buf.readBoolean(), read(buf), read(buf)));

    /** Delta d'une seule personne. */
    public static AfkStatePacket change(UUID id, boolean afk) {
        // A single-player delta puts the UUID in exactly one list and leaves the other empty; for
        // example, change(id, false) gives afk = [] and back = [id].
        return afk ? new AfkStatePacket(false, List.of(id), List.of())
                   : new AfkStatePacket(false, List.of(), List.of(id));
    }

    private static void write(RegistryFriendlyByteBuf buf, List<UUID> ids) {
        int n = Math.min(MAX, ids.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) buf.writeUUID(ids.get(i));
    }

    private static List<UUID> read(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Throwing here aborts decoding of the whole packet.
        if (n < 0 || n > MAX) throw new IllegalArgumentException("afk_state: bad size " + n);
        List<UUID> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.readUUID());
        return out;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(AfkStatePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> com.solvinix.client.AfkClient.apply(msg.full(), msg.afk(), msg.back()));
    }
}
