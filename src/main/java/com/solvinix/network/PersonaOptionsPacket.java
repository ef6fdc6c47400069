/*
 * Sends the persona screen's state from server to client: current title and allowed titles,
 * current village and choosable villages, name and motto lock delays, and the outcome of the last
 * change. Lists are truncated to MAX_LIST on writing and capped again on reading. The client
 * thread passes the decoded record to PersonaClient.acceptOptions.
 */
package com.solvinix.network;

import com.solvinix.client.persona.PersonaClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Serveur -> client : options de l'interface de Persona (titres, villages), delais de
 * verrouillage du nom et de la citation, et resultat eventuel d'un changement.
 */
public record PersonaOptionsPacket(boolean open, String titleId, List<String> titles, int villageId,
                                   List<Integer> villageIds, List<String> villageNames,
                                   long nameLockMs, long mottoLockMs, boolean ok, String result) implements CustomPacketPayload {

    /**
     * Cap applied to both the title list and the village pairs, on encode and on decode.
     */
    public static final int MAX_LIST = 64;

    public static final CustomPacketPayload.Type<PersonaOptionsPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "persona_options"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PersonaOptionsPacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), PersonaOptionsPacket::read);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.writeUtf(titleId, 64);
        // Titles beyond the first 64 are dropped; the count written always matches the entries
        // that follow.
        int nt = Math.min(MAX_LIST, titles.size());
        buf.writeVarInt(nt);
        for (int i = 0; i < nt; i++) buf.writeUtf(titles.get(i), 64);
        buf.writeVarInt(villageId);
        // The shorter of the two village lists sets the count, so ids and names stay paired; e.g.
        // 3 ids and 2 names send 2 pairs.
        int nv = Math.min(MAX_LIST, Math.min(villageIds.size(), villageNames.size()));
        buf.writeVarInt(nv);
        for (int i = 0; i < nv; i++) {
            buf.writeVarInt(villageIds.get(i));
            buf.writeUtf(villageNames.get(i), 64);
        }
        // Negative lock delays go out as 0, e.g. -5000 becomes 0.
        buf.writeVarLong(Math.max(0, nameLockMs));
        buf.writeVarLong(Math.max(0, mottoLockMs));
        buf.writeBoolean(ok);
        buf.writeUtf(result, 128);
    }

    private static PersonaOptionsPacket read(RegistryFriendlyByteBuf buf) {
        boolean open = buf.readBoolean();
        String title = buf.readUtf(64);
        // The read side caps the count too, so at most 64 entries are allocated per list.
        int nt = Math.min(MAX_LIST, buf.readVarInt());
        List<String> titles = new ArrayList<>(nt);
        for (int i = 0; i < nt; i++) titles.add(buf.readUtf(64));
        int village = buf.readVarInt();
        int nv = Math.min(MAX_LIST, buf.readVarInt());
        List<Integer> ids = new ArrayList<>(nv);
        List<String> names = new ArrayList<>(nv);
        for (int i = 0; i < nv; i++) {
            ids.add(buf.readVarInt());
            names.add(buf.readUtf(64));
        }
        long nl = buf.readVarLong();
        long ml = buf.readVarLong();
        boolean ok = buf.readBoolean();
        String result = buf.readUtf(128);
        return new PersonaOptionsPacket(open, title, titles, village, ids, names, nl, ml, ok, result);
    }

    public static void handle(PersonaOptionsPacket msg, IPayloadContext ctx) {
        // Runs on the client's main thread, since the handler hands the record to client-side
        // persona code.
        ctx.enqueueWork(() -> PersonaClient.acceptOptions(msg));
    }
}
