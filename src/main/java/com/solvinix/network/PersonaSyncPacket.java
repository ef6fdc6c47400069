/*
 * Encodes a list of persona entries for the client and decodes it there. The codec calls write on
 * the sender and read on the receiver, which must consume fields in the same order. An absent
 * entry carries only its UUID and flag, and the handler passes the decoded packet to
 * PersonaClient.accept on the game thread.
 */
package com.solvinix.network;

import com.solvinix.client.persona.PersonaClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Synchro des personas vers le client (PersonaClient). Au plus
 * {@link #MAX_ENTRIES} entrees sont ecrites ou lues par paquet.
 */
public record PersonaSyncPacket(List<Entry> entries) implements CustomPacketPayload {

    public static final int MAX_ENTRIES = 256;

    public static final Type<PersonaSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "persona_sync"));

    /**
     * {@code present=false}: seul l'UUID est transmis, les autres champs
     * sont vides a la lecture.
     */
    public record Entry(UUID uuid, boolean present, String name, String metier,
                        String motto, String village, int rp, String role) {}

    public static final StreamCodec<RegistryFriendlyByteBuf, PersonaSyncPacket> STREAM_CODEC =
            StreamCodec.of((buf, value) -> value.write(buf), buf -> read(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    private void write(RegistryFriendlyByteBuf buf) {
        // Extra entries are silently dropped: a 300-entry list sends only the first 256.
        int n = Math.min(MAX_ENTRIES, entries.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            Entry e = entries.get(i);
            buf.writeUUID(e.uuid());
            buf.writeBoolean(e.present());
            if (!e.present()) {
                continue;
            }
            // Each string has a maximum length that read repeats exactly; a longer string makes
            // encoding fail.
            buf.writeUtf(e.name(), 64);
            buf.writeUtf(e.metier(), 32);
            buf.writeUtf(e.motto(), 96);
            buf.writeUtf(e.village(), 64);
            // rp is sent as one signed byte, so it comes back unchanged only within -128..127; for
            // example, 200 reads back as -56.
            buf.writeByte(e.rp());
            buf.writeUtf(e.role(), 32);
        }
    }

    private static PersonaSyncPacket read(RegistryFriendlyByteBuf buf) {
        // The declared count is capped, so a count of 10000 reads only 256 entries. A negative
        // count makes the ArrayList constructor throw.
        int n = Math.min(MAX_ENTRIES, buf.readVarInt());
        List<Entry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID u = buf.readUUID();
            boolean present = buf.readBoolean();
            if (!present) {
                // Absent entries are rebuilt with empty strings and rp 0, so the client never sees
                // null fields.
                out.add(new Entry(u, false, "", "", "", "", 0, ""));
                continue;
            }
            String name = buf.readUtf(64);
            String metier = buf.readUtf(32);
            String motto = buf.readUtf(96);
            String village = buf.readUtf(64);
            int rp = buf.readByte();
            String role = buf.readUtf(32);
            out.add(new Entry(u, true, name, metier, motto, village, rp, role));
        }
        return new PersonaSyncPacket(out);
    }

    public static void handle(PersonaSyncPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> PersonaClient.accept(msg));
    }
}
