/*
 * Sends the complete set of muted players to the client, which replaces VoiceState's muted set
 * with it. Both sides cap the set at MAX entries: the encoder truncates, and the decoder rejects
 * any larger count.
 */
package com.solvinix.network;

import com.solvinix.client.voice.VoiceState;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Serveur → client : l'ensemble COMPLET des joueurs actuellement mutés
 *  (au plus {@link #MAX} entrées). */
public record VoiceMutedPacket(Set<UUID> muted) implements CustomPacketPayload {

    public static final int MAX = 4096;

    public static final Type<VoiceMutedPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "voice_muted"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceMutedPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        // Entries beyond MAX are dropped in the set's iteration order. With 5000
                        // muted players, the count written is 4096, and only the first 4096 UUIDs
                        // the iterator yields are sent.
                        int n = Math.min(MAX, v.muted.size()), k = 0;
                        buf.writeVarInt(n);
                        for (UUID id : v.muted) {
                            if (k++ >= n) break;
                            buf.writeUUID(id);
                        }
                    },
                    buf -> {
                        int n = buf.readVarInt();
                        // A count outside 0..MAX throws, so decoding fails instead of allocating
                        // for a negative or huge length.
                        if (n < 0 || n > MAX) throw new IllegalArgumentException("voice_muted: " + n + " entries");
                        // Capacity n*2 keeps the set under the default load factor, so it never
                        // resizes while filling. Duplicate UUIDs in the stream collapse, so the
                        // result can hold fewer than n entries. Set.copyOf then makes the set
                        // unmodifiable.
                        HashSet<UUID> s = new HashSet<>(n * 2);
                        for (int i = 0; i < n; i++) s.add(buf.readUUID());
                        return new VoiceMutedPacket(Set.copyOf(s));
                    }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final VoiceMutedPacket msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> VoiceState.setMuted(msg.muted));
    }
}
