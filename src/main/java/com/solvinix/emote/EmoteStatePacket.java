package com.solvinix.emote;

import com.solvinix.client.emote.EmoteCollectionClient;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.events.ArmorCrateService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Synchronisation serveur -> client de la collection d'emotes d'un joueur.
 *
 * Le message transporte aussi la table Raretes/Base du serveur, pour que le client
 * affiche l'etat avec la config du serveur.
 */
public record EmoteStatePacket(
        boolean locked,                     // verrou actif et caisses activees
        List<String> base,                  // le pack de base (jamais cadenasse)
        Map<String, Integer> rarity,        // entrée de caisse -> ordinal de Rarity
        List<String> owned                  // emotes possedees de la caisse ou premium
) implements CustomPacketPayload {

    /** Bornes du protocole : nombre d'ids par liste et longueur d'un id. */
    private static final int MAX_IDS = 512;
    private static final int MAX_ID = 64;

    public static final CustomPacketPayload.Type<EmoteStatePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "emote_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EmoteStatePacket> STREAM_CODEC =
            StreamCodec.of((buf, val) -> val.write(buf), buf -> read(buf));

    /**
     * d may be null, which gives an empty owned list. locked needs both the table lock and enabled
     * crates, as in the launch check.
     */
    public static EmoteStatePacket create(PlayerRankData d) {
        EmoteCatalog.Table t = EmoteCatalog.table();
        // LinkedHashMap keeps the table order, so truncation on write always drops the same
        // trailing entries.
        Map<String, Integer> rarity = new LinkedHashMap<>();
        for (Map.Entry<String, ArmorSkins.Rarity> e : t.rarity().entrySet()) {
            // Rarity is sent as its ordinal. Reordering the Rarity enum changes what the client
            // shows unless client and server are updated together.
            rarity.put(e.getKey(), e.getValue().ordinal());
        }
        List<String> owned = new ArrayList<>();
        if (d != null) {
            for (String id : d.getEmotesOwned()) {
                // N'envoyer que les emotes de la caisse ou premium.
                if (t.rarity().containsKey(id) || PremiumCatalog.isPremiumEmote(id)) owned.add(id);
            }
        }
        // locked = false quand les caisses sont desactivees : aucun cadenas affiche.
        return new EmoteStatePacket(t.locked() && ArmorCrateService.isEnabled(),
                new ArrayList<>(t.base()), rarity, owned);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(locked);
        writeList(buf, base);
        // Both lists and this map are cut to MAX_IDS on write, because read throws on any larger
        // count.
        int n = Math.min(MAX_IDS, rarity.size());
        buf.writeVarInt(n);
        int i = 0;
        for (Map.Entry<String, Integer> e : rarity.entrySet()) {
            if (i++ >= n) break;
            // writeUtf fails on an id longer than MAX_ID characters rather than cutting it, so ids
            // in the table must stay within 64.
            buf.writeUtf(e.getKey(), MAX_ID);
            buf.writeVarInt(e.getValue());
        }
        writeList(buf, owned);
    }

    private static void writeList(RegistryFriendlyByteBuf buf, List<String> l) {
        int n = Math.min(MAX_IDS, l.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) buf.writeUtf(l.get(i), MAX_ID);
    }

    private static List<String> readList(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Negative or oversized counts are refused before the list is allocated.
        if (n < 0 || n > MAX_IDS) throw new IllegalArgumentException("emote_state: bad list size " + n);
        List<String> l = new ArrayList<>(n);
        for (int i = 0; i < n; i++) l.add(buf.readUtf(MAX_ID));
        return l;
    }

    private static EmoteStatePacket read(RegistryFriendlyByteBuf buf) {
        boolean locked = buf.readBoolean();
        List<String> base = readList(buf);
        int n = buf.readVarInt();
        if (n < 0 || n > MAX_IDS) throw new IllegalArgumentException("emote_state: bad rarity count " + n);
        Map<String, Integer> rarity = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String id = buf.readUtf(MAX_ID);
            rarity.put(id, buf.readVarInt()); // ordinal relu tel quel
        }
        return new EmoteStatePacket(locked, base, rarity, readList(buf));
    }

    public static void handle(EmoteStatePacket msg, IPayloadContext ctx) {
        // The client collection is updated on the main thread through enqueueWork.
        ctx.enqueueWork(() -> EmoteCollectionClient.set(msg));
    }

    /** Payload purement client-bound : le serveur n'a besoin d'aucun handler. */
    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
            // Any change to the wire format needs this version raised, so a mismatched client and
            // server refuse each other.
            event.registrar("ranks").versioned("1")
                    .playToClient(TYPE, STREAM_CODEC, EmoteStatePacket::handle);
        }
    }
}
