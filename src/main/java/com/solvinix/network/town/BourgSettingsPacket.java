package com.solvinix.network.town;

import com.solvinix.town.TownService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * ──────────────────────────────────────────────────────────────────────────────
 *  Joueur → serveur : réglages du bourg. L'autorité reste au serveur, le
 *  client ne fait que demander.
 * ──────────────────────────────────────────────────────────────────────────────
 */
public record BourgSettingsPacket(int bourgId, byte action, int value, String text) implements CustomPacketPayload {

    /**
     * These values are the wire codes for action. Changing one breaks clients and servers that do
     * not share the change.
     */
    public static final byte RADIUS = 0;
    public static final byte POPULATION = 1;
    public static final byte AMBIANCE = 2;
    public static final byte COLOR_BG = 3;
    public static final byte COLOR_FG = 4;
    /** Renomme le bourg ({@link #text}). */
    public static final byte NAME = 5;
    public static final byte CHANTIER_TOGGLE = 6;
    public static final byte SHOW_PLAN = 7;
    public static final byte COLLECT_DONATIONS = 8;
    /** Propose un jumelage. */
    public static final byte TWIN_PROPOSE = 9;
    /** Accepte une proposition de jumelage reçue. */
    public static final byte TWIN_ACCEPT = 10;
    /** Décline une proposition de jumelage reçue. */
    public static final byte TWIN_DECLINE = 11;
    /** Annule une proposition de jumelage émise. */
    public static final byte TWIN_CANCEL = 12;
    /** Révoque un jumelage établi. */
    public static final byte TWIN_REVOKE = 13;
    public static final byte SHOW_LINK = 14;
    public static final byte TWIN_LIST = 15;
    public static final byte DEV_VERIFY = 40;

    /** Longueur maximale de {@link #text}, à l'écriture comme à la lecture. */
    public static final int TEXT_MAX = 32;

    public static final CustomPacketPayload.Type<BourgSettingsPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgSettingsPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeInt(v.bourgId());
                        buf.writeByte(v.action());
                        // The value is sent as a raw four-byte int. No range check is applied
                        // here.
                        buf.writeInt(v.value());
                        // le texte est coupé à TEXT_MAX avant l'écriture
                        buf.writeUtf(TownFigure.clip(v.text(), TEXT_MAX), TEXT_MAX);
                    },
                    buf -> new BourgSettingsPacket(
                            buf.readInt(),
                            buf.readByte(),
                            buf.readInt(),
                            // même borne que l'écriture
                            buf.readUtf(TEXT_MAX)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgSettingsPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Only a ServerPlayer is processed. Without one the request is dropped, and
            // TownService.handleSettings decides whether to accept it.
            Player player = ctx.player();
            if (player instanceof ServerPlayer p) {
                TownService.handleSettings(p, msg);
            }
        });
    }
}
