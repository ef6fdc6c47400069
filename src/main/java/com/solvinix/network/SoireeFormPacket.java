/*
 * Carries the data for the soirée creation form from server to client: a blocking reason,
 * selectable places each with a key and a label, slot date strings and a minimum reputation. The
 * codec bounds the payload by capping list sizes and string lengths when writing and again when
 * reading, and the writer and reader must keep the same field order. On receipt, handle passes the
 * decoded packet to RitualClient on the client thread.
 */
package com.solvinix.network;

import com.solvinix.client.ritual.RitualClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Serveur → client : ouvre le formulaire de création de soirée (lieux, créneaux,
 * motif de blocage et réputation requise).
 */
public record SoireeFormPacket(String blocker, List<PlaceOpt> places,
                               List<String> slotDates, int minReputation)
        implements CustomPacketPayload {

    // Caps de lecture/écriture : bornent la taille du payload.
    private static final int MAX_PLACES = 150;
    private static final int MAX_SLOTS = 4;

    /**
     * Each key and label is limited to 64 characters on the wire.
     */
    public record PlaceOpt(String key, String label) {}

    public static final CustomPacketPayload.Type<SoireeFormPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "soiree_form"));

    // Tronque à l'écriture pour rester sous le cap d'encodage de writeUtf ; null → "".
    private static String clip(String s, int max) {
        // null becomes "" so writeUtf never receives null; a 70-character key, for example, keeps
        // its first 64 characters.
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, SoireeFormPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeUtf(clip(v.blocker(), 200), 200);
                        // The capped count is written so that the count and the entries agree; 200
                        // places send 150.
                        int pn = Math.min(MAX_PLACES, v.places().size());
                        buf.writeVarInt(pn);
                        for (int i = 0; i < pn; i++) {
                            buf.writeUtf(clip(v.places().get(i).key(), 64), 64);
                            buf.writeUtf(clip(v.places().get(i).label(), 64), 64);
                        }
                        int sn = Math.min(MAX_SLOTS, v.slotDates().size());
                        buf.writeVarInt(sn);
                        for (int i = 0; i < sn; i++) buf.writeUtf(clip(v.slotDates().get(i), 64), 64);
                        // A negative reputation is sent as 0.
                        buf.writeVarInt(Math.max(0, v.minReputation()));
                    },
                    buf -> {
                        String blocker = buf.readUtf(200);
                        // The reader applies the same caps, which bounds list allocation whatever
                        // count arrives.
                        int pn = Math.min(MAX_PLACES, buf.readVarInt());
                        List<PlaceOpt> places = new ArrayList<>(pn);
                        for (int i = 0; i < pn; i++) places.add(new PlaceOpt(buf.readUtf(64), buf.readUtf(64)));
                        int sn = Math.min(MAX_SLOTS, buf.readVarInt());
                        List<String> slots = new ArrayList<>(sn);
                        for (int i = 0; i < sn; i++) slots.add(buf.readUtf(64));
                        // minReputation is read last, matching the order in which it was written.
                        return new SoireeFormPacket(blocker, places, slots, buf.readVarInt());
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SoireeFormPacket msg, IPayloadContext ctx) {
        // Opening the form is deferred to the client's main thread.
        ctx.enqueueWork(() -> RitualClient.openSoireeForm(msg));
    }
}
