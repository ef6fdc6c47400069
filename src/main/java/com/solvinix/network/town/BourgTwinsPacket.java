/*
 * Sends one bourg's twinning panel from server to client. The header holds the bourg id, position,
 * enabled flag, maximum and edit right. Each row that follows describes one other bourg with its
 * status, link state, counters, banner colours, note and a short caravan trade log. View
 * normalises its trade log to non-null, so the codec can always call trades().size(). The encoder
 * trims rows to MAX_ROWS and trades to TRADES_MAX and clips text, while the decoder rejects larger
 * counts; both lambdas must keep the same field order.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.TownTwinsClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * State of one bourg's twinning, server to client: whether twinning is enabled,
 * the maximum, whether the viewer may edit, and one row per other bourg.
 */
public record BourgTwinsPacket(int bourgId, BlockPos pos, boolean enabled, byte max,
                               boolean canEdit, List<View> rows) implements CustomPacketPayload {

    /** Values of a row's {@code status}. */
    public static final byte CANDIDATE = 0;
    public static final byte SENT = 1;
    public static final byte RECEIVED = 2;
    public static final byte LINKED = 3;
    public static final byte AUTO = 4;

    /** Values of a row's {@code link}. */
    public static final byte OPEN = 0;
    public static final byte BROKEN = 1;
    public static final byte APART = 2;
    public static final byte CLAIM = 3;
    public static final byte ASLEEP = 4;

    public static final int MAX_ROWS = 12;
    public static final int NAME_MAX = 32;
    public static final int OWNER_MAX = 16;
    public static final int NOTE_MAX = 96;
    /** Caravan trade lines per row and the length cap of each. */
    public static final int TRADES_MAX = 4;
    public static final int TRADE_MAX = 64;

    public static final CustomPacketPayload.Type<BourgTwinsPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_twins"));

    /** One twin row. */
    public record View(int bourgId, String name, String ownerName, byte status, byte link,
                       byte gap, int visits, int expiresMin, boolean canAct, BlockPos pos,
                       byte bg, byte fg, String note, List<String> trades) {
        /** Convenience form for rows that carry no trade log. */
        public View(int bourgId, String name, String ownerName, byte status, byte link,
                    byte gap, int visits, int expiresMin, boolean canAct, BlockPos pos,
                    byte bg, byte fg, String note) {
            // Delegates with an empty list, so rows built without trades encode a trade count of
            // 0.
            this(bourgId, name, ownerName, status, link, gap, visits, expiresMin,
                    canAct, pos, bg, fg, note, List.of());
        }

        /** Normalising form: a null trade log means none. */
        public View {
            // This compact constructor runs for every construction path, including the decoder, so
            // trades is never null afterwards.
            trades = trades == null ? List.of() : trades;
        }

        /** This view with the given trade log attached, capped at {@link #TRADES_MAX} lines. */
        public View withTrades(List<String> list) {
            // Copies at most the first TRADES_MAX lines into a new list; given six lines, the
            // first four are kept. list itself must be non-null because its size is read directly.
            List<String> t = new ArrayList<>(Math.min(TRADES_MAX, list.size()));
            for (int i = 0; i < list.size() && t.size() < TRADES_MAX; i++) t.add(list.get(i));
            return new View(bourgId, name, ownerName, status, link, gap, visits,
                    expiresMin, canAct, pos, bg, fg, note, t);
        }
    }

    /** A null {@code pos} is written as {@link BlockPos#ZERO}, null {@code rows} as none. */
    public static final StreamCodec<RegistryFriendlyByteBuf, BourgTwinsPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeInt(v.bourgId());
                        // A missing position is sent as BlockPos.ZERO, which the client reads back
                        // as the origin rather than null.
                        buf.writeBlockPos(v.pos() == null ? BlockPos.ZERO : v.pos());
                        buf.writeBoolean(v.enabled());
                        buf.writeByte(v.max());
                        buf.writeBoolean(v.canEdit());
                        List<View> rows = v.rows() == null ? List.of() : v.rows();
                        // Extra rows are dropped rather than rejected: a list of 15 rows sends
                        // only the first 12.
                        int n = Math.min(MAX_ROWS, rows.size());
                        buf.writeByte(n);
                        for (int i = 0; i < n; i++) {
                            View r = rows.get(i);
                            buf.writeInt(r.bourgId());
                            // Each text field is clipped to the same cap that writeUtf enforces
                            // here and readUtf expects on the other side.
                            buf.writeUtf(TownFigure.clip(r.name(), NAME_MAX), NAME_MAX);
                            buf.writeUtf(TownFigure.clip(r.ownerName(), OWNER_MAX), OWNER_MAX);
                            buf.writeByte(r.status());
                            buf.writeByte(r.link());
                            buf.writeByte(r.gap());
                            buf.writeInt(r.visits());
                            buf.writeInt(r.expiresMin());
                            buf.writeBoolean(r.canAct());
                            buf.writeBlockPos(r.pos() == null ? BlockPos.ZERO : r.pos());
                            buf.writeByte(r.bg());
                            buf.writeByte(r.fg());
                            buf.writeUtf(TownFigure.clip(r.note(), NOTE_MAX), NOTE_MAX);
                            // Trade lines are trimmed the same way rows are; trades() is non-null
                            // thanks to the compact constructor.
                            int t = Math.min(TRADES_MAX, r.trades().size());
                            buf.writeByte(t);
                            for (int k = 0; k < t; k++)
                                buf.writeUtf(TownFigure.clip(r.trades().get(k), TRADE_MAX), TRADE_MAX);
                        }
                    },
                    buf -> {
                        int id = buf.readInt();
                        BlockPos pos = buf.readBlockPos();
                        boolean enabled = buf.readBoolean();
                        byte max = buf.readByte();
                        boolean canEdit = buf.readBoolean();
                        int n = buf.readUnsignedByte();
                        // A count above the caps the encoder applies can only come from a
                        // malformed buffer, so decoding fails instead of trusting it.
                        if (n > MAX_ROWS)
                            throw new IllegalArgumentException("Too many twin rows: " + n);
                        List<View> rows = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            int other = buf.readInt();
                            String name = buf.readUtf(NAME_MAX);
                            String owner = buf.readUtf(OWNER_MAX);
                            byte status = buf.readByte();
                            byte link = buf.readByte();
                            byte gap = buf.readByte();
                            int visits = buf.readInt();
                            int exp = buf.readInt();
                            boolean act = buf.readBoolean();
                            BlockPos p = buf.readBlockPos();
                            byte bg = buf.readByte();
                            byte fg = buf.readByte();
                            String note = buf.readUtf(NOTE_MAX);
                            int t = buf.readUnsignedByte();
                            if (t > TRADES_MAX)
                                throw new IllegalArgumentException("Too many caravan trades: " + t);
                            List<String> trades = new ArrayList<>(t);
                            for (int k = 0; k < t; k++) trades.add(buf.readUtf(TRADE_MAX));
                            // Both checks run after every byte of the row has been read, so the
                            // buffer stays aligned. An unknown status such as 9 is shown as
                            // CANDIDATE.
                            if (status < CANDIDATE || status > AUTO) status = CANDIDATE;
                            // A link byte outside 0..4 is replaced by AUTO, whose value 4 equals
                            // ASLEEP.
                            if (link < OPEN || link > AUTO) link = AUTO;
                            rows.add(new View(other, name, owner, status, link, gap,
                                    visits, exp, act, p, bg, fg, note, trades));
                        }
                        return new BourgTwinsPacket(id, pos, enabled, max, canEdit, rows);
                    });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgTwinsPacket msg, IPayloadContext ctx) {
        // The client-side update runs on the main thread through enqueueWork.
        ctx.enqueueWork(() -> TownTwinsClient.onTwins(msg));
    }
}
