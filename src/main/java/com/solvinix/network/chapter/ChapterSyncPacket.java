/*
 * Carries one player's full view of the current Chapter from server to client, then passes it to
 * ChapterClient.set on the main thread. write and read walk the fields in exactly the same order,
 * so adding, removing or reordering a field means changing both together. str cuts every string to
 * a per-field limit, and every list count is clamped, both when writing and again when reading,
 * using the wire caps declared here. An inactive packet is a single false boolean on the wire, and
 * reading it yields none().
 */
package com.solvinix.network.chapter;

import com.solvinix.client.chapter.ChapterClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the Chapter as one player should see it, including their Saison Pass.
 */
public record ChapterSyncPacket(
        boolean active,            // false = no Chapter; see none()
        int number,
        String title,
        int status,                // 1 running · 2 paused · 3 ended
        int act,                   // current act
        List<String> actTitles,    // the acts' titles
        String actDesc,            // the current act's description
        long actEnd,               // the current act's end time
        String news,
        String goalName,
        boolean goalReached,
        int goalPct,
        String capLabel,
        String chantier,
        List<Line> lines,          // the Saison Pass rows
        List<Track> track,         // the track's milestones
        boolean boardsOn,          // whether boards are on
        List<Board> boards,        // the leaderboard panel's entries
        int laurelBoard,           // the board the viewer ranks on (-1 in none())…
        int laurelRank,            // …and at what rank
        int laurelFrom) implements CustomPacketPayload {

    /** One row of the Saison Pass. */
    public record Line(String label, String icon, int progress, int target, int mine, int cap, int rewardAt) {}

    /** One milestone of a track. */
    public record Track(String name, String how, String shape, String icon, String color, int act, long earnedAt) {}

    /**
     * names and values are parallel lists, so name j goes with value j. writeBoard sends only as
     * many pairs as the shorter list holds, up to MAX_NAMES, and sends own and ownRank after the
     * pairs.
     */
    public record Board(String title, String what, List<String> names, List<Integer> values, int own, int ownRank) {}

    // Wire caps, so a hostile packet can't make us allocate without limit.
    public static final int STR = 160;
    /**
     * This is the limit for shorter strings such as titles, labels and goal names; track shape,
     * icon and colour, and board names, use a tighter inline limit of 16.
     */
    public static final int SHORT = 48;
    /**
     * Each of these count caps fits in the single byte that its list count is written as.
     */
    public static final int MAX_LINES = 8;
    public static final int MAX_TRACK = 16;
    public static final int MAX_BOARDS = 4;
    public static final int MAX_NAMES = 5;

    // Values of status.
    public static final int RUNNING = 1;
    public static final int PAUSED = 2;
    public static final int ENDED = 3;

    /**
     * This is the inactive placeholder, with laurelBoard set to -1. Because write stops after the
     * false flag, none of these values go on the wire.
     */
    public static ChapterSyncPacket none() {
        return new ChapterSyncPacket(false, 0, "", 0, 0, List.of(), "", 0L, "", "", false, 0, "", "",
                List.of(), List.of(), false, List.of(), -1, 0, 0);
    }

    public static final CustomPacketPayload.Type<ChapterSyncPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "chapter_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChapterSyncPacket> STREAM_CODEC =
            StreamCodec.of(ChapterSyncPacket::write, ChapterSyncPacket::read);

    private static void write(RegistryFriendlyByteBuf buf, ChapterSyncPacket v) {
        buf.writeBoolean(v.active);
        // Nothing after the flag is sent for an inactive chapter, and read mirrors this by
        // returning none() as soon as it sees false.
        if (!v.active) return;
        buf.writeVarInt(v.number);
        str(buf, v.title, SHORT);
        buf.writeByte(v.status);
        buf.writeByte(v.act);
        // At most four act titles are sent, with no named constant for the limit; read applies the
        // same limit of 4.
        int na = Math.min(4, v.actTitles.size());
        buf.writeByte(na);
        for (int i = 0; i < na; i++) str(buf, v.actTitles.get(i), SHORT);
        str(buf, v.actDesc, STR);
        buf.writeLong(v.actEnd);
        str(buf, v.news, STR);
        str(buf, v.goalName, SHORT);
        buf.writeBoolean(v.goalReached);
        buf.writeVarInt(v.goalPct);
        str(buf, v.capLabel, SHORT);
        str(buf, v.chantier, SHORT);

        int nl = Math.min(MAX_LINES, v.lines.size());
        buf.writeByte(nl);
        for (int i = 0; i < nl; i++) {
            Line l = v.lines.get(i);
            str(buf, l.label, SHORT);
            str(buf, l.icon, SHORT);
            buf.writeVarInt(l.progress);
            buf.writeVarInt(l.target);
            buf.writeVarInt(l.mine);
            buf.writeVarInt(l.cap);
            buf.writeVarInt(l.rewardAt);
        }

        int nt = Math.min(MAX_TRACK, v.track.size());
        buf.writeByte(nt);
        for (int i = 0; i < nt; i++) {
            Track t = v.track.get(i);
            str(buf, t.name, SHORT);
            str(buf, t.how, STR);
            // Shape, icon and colour are limited to 16 chars, matching the readUtf(16) calls in
            // read.
            str(buf, t.shape, 16);
            str(buf, t.icon, 16);
            str(buf, t.color, 16);
            buf.writeByte(t.act);
            buf.writeLong(t.earnedAt);
        }

        buf.writeBoolean(v.boardsOn);
        int nb = Math.min(MAX_BOARDS, v.boards.size());
        buf.writeByte(nb);
        for (int i = 0; i < nb; i++) writeBoard(buf, v.boards.get(i));

        // writeByte keeps the low eight bits and readByte sign-extends them, so the -1 from none()
        // round-trips as -1.
        buf.writeByte(v.laurelBoard);
        buf.writeByte(v.laurelRank);
        buf.writeVarInt(v.laurelFrom);
    }

    private static void writeBoard(RegistryFriendlyByteBuf buf, Board b) {
        str(buf, b.title, SHORT);
        str(buf, b.what, SHORT);
        // Mismatched lists are cut to the shorter one: three names with five values send three
        // pairs.
        int n = Math.min(MAX_NAMES, Math.min(b.names.size(), b.values.size()));
        buf.writeByte(n);
        for (int j = 0; j < n; j++) {
            str(buf, b.names.get(j), 16);
            buf.writeVarInt(b.values.get(j));
        }
        buf.writeVarInt(b.own);
        buf.writeVarInt(b.ownRank);
    }

    private static ChapterSyncPacket read(RegistryFriendlyByteBuf buf) {
        if (!buf.readBoolean()) return none();

        int number = buf.readVarInt();
        String title = buf.readUtf(SHORT);
        int status = buf.readByte();
        int act = buf.readByte();
        int na = Math.min(4, buf.readByte());
        List<String> acts = new ArrayList<>(na);
        for (int i = 0; i < na; i++) acts.add(buf.readUtf(SHORT));
        String actDesc = buf.readUtf(STR);
        long actEnd = buf.readLong();
        String news = buf.readUtf(STR);
        String goalName = buf.readUtf(SHORT);
        boolean reached = buf.readBoolean();
        int pct = buf.readVarInt();
        String cap = buf.readUtf(SHORT);
        String chantier = buf.readUtf(SHORT);

        // The reader repeats the writer's cap, so a count above MAX_LINES from any sender cannot
        // grow the list past it.
        int nl = Math.min(MAX_LINES, buf.readByte());
        List<Line> lines = new ArrayList<>(nl);
        for (int i = 0; i < nl; i++) {
            // target, cap and rewardAt are raised to at least 1 on arrival, so a row sent with
            // target 0 arrives with target 1. progress and mine are taken as sent.
            lines.add(new Line(buf.readUtf(SHORT), buf.readUtf(SHORT),
                    buf.readVarInt(), Math.max(1, buf.readVarInt()), buf.readVarInt(),
                    Math.max(1, buf.readVarInt()), Math.max(1, buf.readVarInt())));
        }

        int nt = Math.min(MAX_TRACK, buf.readByte());
        List<Track> track = new ArrayList<>(nt);
        for (int i = 0; i < nt; i++) {
            track.add(new Track(buf.readUtf(SHORT), buf.readUtf(STR), buf.readUtf(16),
                    buf.readUtf(16), buf.readUtf(16), buf.readByte(), buf.readLong()));
        }

        boolean boardsOn = buf.readBoolean();
        int nb = Math.min(MAX_BOARDS, buf.readByte());
        List<Board> boards = new ArrayList<>(nb);
        for (int i = 0; i < nb; i++) boards.add(readBoard(buf));

        // Java evaluates arguments left to right, so the last three reads take laurelBoard,
        // laurelRank and laurelFrom in the order write sent them.
        return new ChapterSyncPacket(true, number, title, status, act, acts, actDesc, actEnd, news,
                goalName, reached, pct, cap, chantier,
                lines, track, boardsOn, boards, buf.readByte(), buf.readByte(), buf.readVarInt());
    }

    private static Board readBoard(RegistryFriendlyByteBuf buf) {
        String title = buf.readUtf(SHORT);
        String what = buf.readUtf(SHORT);
        int n = Math.min(MAX_NAMES, buf.readByte());
        List<String> names = new ArrayList<>(n);
        List<Integer> values = new ArrayList<>(n);
        for (int j = 0; j < n; j++) {
            names.add(buf.readUtf(16));
            values.add(buf.readVarInt());
        }
        // The two trailing reads fill own and then ownRank, in the order writeBoard wrote them.
        return new Board(title, what, names, values, buf.readVarInt(), buf.readVarInt());
    }

    /** Writes s cut to at most max chars; null is written as an empty string. */
    private static void str(RegistryFriendlyByteBuf buf, String s, int max) {
        // Cutting the string beforehand keeps it within writeUtf's max-length check, which would
        // otherwise fail the encode; the reader's readUtf with the same max then accepts what is
        // sent.
        String t = s == null ? "" : s.length() > max ? s.substring(0, max) : s;
        buf.writeUtf(t, max);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ChapterSyncPacket msg, IPayloadContext ctx) {
        // enqueueWork passes the whole decoded record to ChapterClient.set on the main thread.
        ctx.enqueueWork(() -> ChapterClient.set(msg));
    }
}
