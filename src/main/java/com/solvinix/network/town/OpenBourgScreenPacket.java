/*
 * Carries the hall screen's data as one custom payload. It covers identity and team, population,
 * the pool split into its parts, colours, build state, reputation, donations, description and tag
 * bits, the team's other bourgs and several permission flags. The encoder clips each string to its
 * own limit and clamps cells and chantierUntil to non-negative values. The decoder rebuilds the
 * record purely by position, so the two lambdas and the record's component order must stay in
 * lockstep. handle passes the result to TownNet.onOpenScreen on the game thread.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.TownNet;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Everything the bourg screen shows, handed over when the hall is used. */
public record OpenBourgScreenPacket(
        int bourgId,
        String name,
        String teamName,
        byte radius,
        byte population,
        byte popMax,
        // The bourg's pool and its parts.
        short poolTotal,
        short poolBase,
        short poolBuild,
        short poolGroup,
        short poolFame,
        short poolUsedElsewhere,
        String nextTier,
        byte ambiance,
        byte colorBg,
        byte colorFg,
        int cells,
        byte houses,
        String places,
        byte metiersUnlocked,
        long chantierUntil,
        boolean canEdit,
        String warning,
        List<BourgSummary> teamBourgs,
        boolean open,
        short repAverage,
        short poolGrade,
        String repNext,
        short donations,
        boolean canCollect,
        String tradeHint,
        boolean dev,
        String description,
        short tags,
        boolean staffView,
        boolean editDescription,
        boolean clientSim,
        boolean staffRadius) implements CustomPacketPayload {

    /**
     * Per-field string limits; each one is applied both by clip when writing and by readUtf when
     * reading.
     */
    public static final int NAME_MAX = 32;
    public static final int TEAM_MAX = 48;
    public static final int TEXT_MAX = 160;
    public static final int HINT_MAX = 80;
    public static final int DESC_MAX = 240;

    /**
     * The payload id open_bourg_screen in the ranks namespace identifies this packet on the wire.
     */
    public static final Type<OpenBourgScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "open_bourg_screen"));

    /**
     * There is no version or field tag anywhere in the layout, so inserting a field means changing
     * the writer, the reader and the record together at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenBourgScreenPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeInt(v.bourgId());
                        buf.writeUtf(TownFigure.clip(v.name(), NAME_MAX), NAME_MAX);
                        buf.writeUtf(TownFigure.clip(v.teamName(), TEAM_MAX), TEAM_MAX);
                        buf.writeByte(v.radius());
                        buf.writeByte(v.population());
                        buf.writeByte(v.popMax());
                        buf.writeShort(v.poolTotal());
                        buf.writeShort(v.poolBase());
                        buf.writeShort(v.poolBuild());
                        buf.writeShort(v.poolGroup());
                        buf.writeShort(v.poolFame());
                        buf.writeShort(v.poolUsedElsewhere());
                        // nextTier, places, warning and repNext all share TEXT_MAX, while
                        // tradeHint and description have their own smaller or larger limits.
                        buf.writeUtf(TownFigure.clip(v.nextTier(), TEXT_MAX), TEXT_MAX);
                        buf.writeByte(v.ambiance());
                        buf.writeByte(v.colorBg());
                        buf.writeByte(v.colorFg());
                        // cells and chantierUntil are clamped at zero before varint encoding, so
                        // the client never receives negative values for them.
                        buf.writeVarInt(Math.max(0, v.cells()));
                        buf.writeByte(v.houses());
                        buf.writeUtf(TownFigure.clip(v.places(), TEXT_MAX), TEXT_MAX);
                        buf.writeByte(v.metiersUnlocked());
                        buf.writeVarLong(Math.max(0, v.chantierUntil()));
                        buf.writeBoolean(v.canEdit());
                        buf.writeUtf(TownFigure.clip(v.warning(), TEXT_MAX), TEXT_MAX);
                        // BourgSummary writes the team list at exactly this position, and its
                        // readList is called at the matching spot in the decoder.
                        BourgSummary.writeList(buf, v.teamBourgs());
                        buf.writeBoolean(v.open());
                        buf.writeShort(v.repAverage());
                        buf.writeShort(v.poolGrade());
                        buf.writeUtf(TownFigure.clip(v.repNext(), TEXT_MAX), TEXT_MAX);
                        buf.writeShort(v.donations());
                        buf.writeBoolean(v.canCollect());
                        buf.writeUtf(TownFigure.clip(v.tradeHint(), HINT_MAX), HINT_MAX);
                        buf.writeBoolean(v.dev());
                        buf.writeUtf(TownFigure.clip(v.description(),
                                DESC_MAX), DESC_MAX);
                        // Tags are masked to ALL_TAGS here and cleaned again on read.
                        buf.writeShort(v.tags() & BourgDescription.ALL_TAGS);
                        buf.writeBoolean(v.staffView());
                        buf.writeBoolean(v.editDescription());
                        buf.writeBoolean(v.clientSim());
                        // The four trailing flags depend on their order: staffView,
                        // editDescription, clientSim, staffRadius.
                        buf.writeBoolean(v.staffRadius());
                    },
                    buf -> new OpenBourgScreenPacket(
                            buf.readInt(), buf.readUtf(NAME_MAX), buf.readUtf(TEAM_MAX),
                            buf.readByte(), buf.readByte(), buf.readByte(),
                            buf.readShort(), buf.readShort(), buf.readShort(), buf.readShort(),
                            buf.readShort(), buf.readShort(),
                            buf.readUtf(TEXT_MAX),
                            buf.readByte(), buf.readByte(), buf.readByte(),
                            buf.readVarInt(),
                            buf.readByte(),
                            buf.readUtf(TEXT_MAX),
                            buf.readByte(),
                            buf.readVarLong(),
                            buf.readBoolean(),
                            buf.readUtf(TEXT_MAX),
                            BourgSummary.readList(buf),
                            buf.readBoolean(),
                            buf.readShort(), buf.readShort(),
                            buf.readUtf(TEXT_MAX),
                            buf.readShort(),
                            buf.readBoolean(),
                            buf.readUtf(HINT_MAX),
                            buf.readBoolean(),
                            buf.readUtf(DESC_MAX),
                            (short) BourgDescription.cleanTags(buf.readShort()),
                            buf.readBoolean(),
                            buf.readBoolean(),
                            buf.readBoolean(),
                            buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Queued with enqueueWork so that TownNet opens the screen on the game thread.
     */
    public static void handle(OpenBourgScreenPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownNet.onOpenScreen(msg));
    }
}
