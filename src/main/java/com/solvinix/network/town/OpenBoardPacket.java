/*
 * Carries the bulletin board's contents as one custom payload: the bourg id and name, up to four
 * offers, three rumours and eight letters, the daily counters, a description and tag bits. The
 * encoder caps each list, clips the strings and clamps the distances before writing. The decoder
 * reads the same fields in the same order, rejects counts above the caps and returns unmodifiable
 * lists. handle passes the decoded packet to TownLetterReceiver on the game thread.
 */
package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Everything the bulletin board shows, handed over when it is used:
 * the open offers, the rumours, the letters of yours waiting for a
 * courier, and the day's budget. */
public record OpenBoardPacket(
        int bourgId,
        String bourgName,
        List<BoardOffer> offers,
        List<BoardRumor> rumors,
        List<MyLetter> letters,
        byte todayGained,
        byte todayCap,
        short delivered,
        short distinct,
        String description,
        short tags) implements CustomPacketPayload {

    /**
     * Per-list caps. The encoder silently drops entries past them, while the decoder throws if a
     * received count exceeds them.
     */
    public static final int MAX_OFFERS = 4;
    public static final int MAX_RUMORS = 3;
    public static final int MAX_LETTERS = 8;
    /**
     * Length limit for every offer, rumour and letter string, applied both by clip on write and by
     * readUtf on read.
     */
    public static final int TEXT_MAX = 40;

    /**
     * The payload id open_board in the ranks namespace identifies this packet on the wire.
     */
    public static final Type<OpenBoardPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "open_board"));

    /**
     * A fixed positional layout with no field tags; any new field has to be added to the writer,
     * the reader and the record together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenBoardPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeInt(v.bourgId());
                        buf.writeUtf(TownFigure.clip(v.bourgName(), 32), 32);
                        // A null list is sent as empty, so the decoder always has a count to read.
                        List<BoardOffer> o = v.offers() == null ? List.of() : v.offers();
                        // Extra entries are cut rather than rejected; for example, six offers
                        // arrive as the first four.
                        int no = Math.min(MAX_OFFERS, o.size());
                        buf.writeByte(no);
                        for (int i = 0; i < no; i++) {
                            BoardOffer e = o.get(i);
                            buf.writeVarInt(e.idx());
                            buf.writeUtf(clip(e.from()), TEXT_MAX);
                            buf.writeUtf(clip(e.fromTrade()), TEXT_MAX);
                            buf.writeUtf(clip(e.toBourg()), TEXT_MAX);
                            buf.writeUtf(clip(e.toName()), TEXT_MAX);
                            buf.writeUtf(clip(e.toTrade()), TEXT_MAX);
                            // Distances are clamped at zero before varint encoding; the reader
                            // takes them back unchecked.
                            buf.writeVarInt(Math.max(0, e.dist()));
                            buf.writeByte(e.dir8());
                            buf.writeByte(e.reward());
                        }
                        List<BoardRumor> r = v.rumors() == null ? List.of() : v.rumors();
                        int nr = Math.min(MAX_RUMORS, r.size());
                        buf.writeByte(nr);
                        for (int i = 0; i < nr; i++) {
                            BoardRumor e = r.get(i);
                            buf.writeVarInt(e.idx());
                            buf.writeUtf(clip(e.place()), TEXT_MAX);
                            buf.writeVarInt(Math.max(0, e.dist()));
                            buf.writeByte(e.dir8());
                            buf.writeByte(e.reward());
                            buf.writeBoolean(e.taken());
                        }
                        List<MyLetter> l = v.letters() == null ? List.of() : v.letters();
                        int nl = Math.min(MAX_LETTERS, l.size());
                        buf.writeByte(nl);
                        for (int i = 0; i < nl; i++) {
                            MyLetter e = l.get(i);
                            buf.writeUtf(clip(e.toBourg()), TEXT_MAX);
                            buf.writeUtf(clip(e.toName()), TEXT_MAX);
                            buf.writeVarInt(Math.max(0, e.dist()));
                            buf.writeByte(e.dir8());
                            buf.writeBoolean(e.crumpled());
                        }
                        // The daily budget and delivery counters go out raw, with no clamping on
                        // either side.
                        buf.writeByte(v.todayGained());
                        buf.writeByte(v.todayCap());
                        buf.writeShort(v.delivered());
                        buf.writeShort(v.distinct());
                        // The description has its own 240-character limit, separate from TEXT_MAX,
                        // and the reader uses the same 240.
                        buf.writeUtf(TownFigure.clip(v.description(),
                                240), 240);
                        // Only bits inside ALL_TAGS are sent; the reader still passes the value
                        // through cleanTags.
                        buf.writeShort(v.tags() & BourgDescription.ALL_TAGS);
                    },
                    buf -> {
                        // Must read the fields in exactly the order the encoder wrote them; each
                        // list is a count followed by its entries.
                        int id = buf.readInt();
                        String name = buf.readUtf(32);
                        int no = buf.readUnsignedByte();
                        // A count above the cap means the buffer does not match this layout, and
                        // the decode aborts with an exception.
                        if (no > MAX_OFFERS) throw new IllegalArgumentException("Too many board offers: " + no);
                        List<BoardOffer> o = new ArrayList<>(no);
                        // Constructor arguments are evaluated left to right, so the nested read
                        // calls consume the buffer in BoardOffer's field order, matching the
                        // writes above.
                        for (int i = 0; i < no; i++) o.add(new BoardOffer(
                                buf.readVarInt(), buf.readUtf(TEXT_MAX), buf.readUtf(TEXT_MAX),
                                buf.readUtf(TEXT_MAX), buf.readUtf(TEXT_MAX),
                                buf.readUtf(TEXT_MAX),
                                buf.readVarInt(), buf.readByte(), buf.readByte()));
                        int nr = buf.readUnsignedByte();
                        if (nr > MAX_RUMORS) throw new IllegalArgumentException("Too many board rumours: " + nr);
                        List<BoardRumor> r = new ArrayList<>(nr);
                        for (int i = 0; i < nr; i++) r.add(new BoardRumor(
                                buf.readVarInt(), buf.readUtf(TEXT_MAX), buf.readVarInt(),
                                buf.readByte(), buf.readByte(), buf.readBoolean()));
                        int nl = buf.readUnsignedByte();
                        if (nl > MAX_LETTERS) throw new IllegalArgumentException("Too many board letters: " + nl);
                        List<MyLetter> l = new ArrayList<>(nl);
                        for (int i = 0; i < nl; i++) l.add(new MyLetter(
                                buf.readUtf(TEXT_MAX), buf.readUtf(TEXT_MAX),
                                buf.readVarInt(), buf.readByte(), buf.readBoolean()));
                        // The lists are frozen with List.copyOf. The trailing reads fill
                        // todayGained, todayCap, delivered, distinct, description and tags in the
                        // order they were written.
                        return new OpenBoardPacket(id, name, List.copyOf(o), List.copyOf(r), List.copyOf(l),
                                buf.readByte(), buf.readByte(), buf.readShort(), buf.readShort(),
                                buf.readUtf(240),
                                (short) BourgDescription.cleanTags(buf.readShort()));
                    });

    /**
     * Shorthand for clipping to TEXT_MAX, used for every list string.
     */
    private static String clip(String s) {
        return TownFigure.clip(s, TEXT_MAX);
    }

    /** An open delivery offer shown on the board. */
    public record BoardOffer(int idx, String from, String fromTrade, String toBourg,
                             String toName, String toTrade, int dist, byte dir8, byte reward) {
    }

    /** A rumoured place shown on the board; {@code taken} marks one already claimed. */
    public record BoardRumor(int idx, String place, int dist, byte dir8, byte reward,
                             boolean taken) {
    }

    /** A letter of yours waiting for a courier. */
    public record MyLetter(String toBourg, String toName, int dist, byte dir8, boolean crumpled) {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Defers the work with enqueueWork so that TownLetterReceiver handles the board on the game
     * thread and not on the network thread.
     */
    public static void handle(OpenBoardPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownLetterReceiver.get().onBoard(msg));
    }
}
