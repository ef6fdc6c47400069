/*
 * Carries a player's request about a bourg's production stock to the server, where handle routes
 * it by action. TEACH goes only to TownEvolution.handle. Every other action goes to
 * TownProduction.handleAction, and HELP then also reaches TownEvolution.onHelp. Work is queued on
 * the server thread and dropped when the sender is not a ServerPlayer.
 */
package com.solvinix.network.town;

import com.solvinix.town.TownEvolution;
import com.solvinix.town.TownProduction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * ──────────────────────────────────────────────────────────────────────────────
 *  Joueur → serveur : actions sur le stock de production du bourg. L'autorité
 *  reste au serveur, le client ne fait que demander.
 * ──────────────────────────────────────────────────────────────────────────────
 */
public record BourgStockActionPacket(int bourgId, byte action, int value, String item) implements CustomPacketPayload {

    /**
     * Action codes; the codec does not check them, so an unknown value reaches
     * TownProduction.handleAction unchanged.
     */
    public static final byte OPEN = 0;
    public static final byte CLOSE = 1;
    public static final byte COLLECT_ALL = 2;
    public static final byte COLLECT = 3;
    public static final byte TOGGLE = 4;
    /** Traité par la production, puis aussi par {@link TownEvolution#onHelp}. */
    public static final byte HELP = 5;
    /** Traité par {@link TownEvolution#handle} seul, sans passer par la production. */
    public static final byte TEACH = 6;
    public static final int FLAG_GARRISON = 0;

    public static final CustomPacketPayload.Type<BourgStockActionPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_stock_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgStockActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeInt(v.bourgId());
                        buf.writeByte(v.action());
                        // value goes as a varint; a negative value takes five bytes.
                        buf.writeVarInt(v.value());
                        // item is clipped to 96 characters and read back with the same limit.
                        buf.writeUtf(TownFigure.clip(v.item(), 96), 96);
                    },
                    buf -> new BourgStockActionPacket(buf.readInt(), buf.readByte(), buf.readVarInt(), buf.readUtf(96)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgStockActionPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (player instanceof ServerPlayer p) {
                // TEACH returns before production, so TownProduction never sees it.
                if (msg.action() == TEACH) {
                    TownEvolution.handle(p, msg);
                    return;
                }
                TownProduction.handleAction(p, msg);
                // onHelp runs after handleAction, so it sees whatever state production left.
                if (msg.action() == HELP) TownEvolution.onHelp(p, msg);
            }
        });
    }
}
