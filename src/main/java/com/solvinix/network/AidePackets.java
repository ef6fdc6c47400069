/*
 * Defines the three network payloads of a help-request feature. State and History go from server
 * to client and are passed to AideClient, while Action goes from client to server and reaches
 * AideSync.onAction only when the sender is a ServerPlayer. The nested records Entry, Mine, Open
 * and Running are row types encoded field by field through the shared writeList and readList
 * helpers. Those helpers cap each list, and every string is clipped to the same limit on the write
 * and read sides. register must receive the payload registrar before these payloads can be sent,
 * and each handler defers its work through enqueueWork.
 */
package com.solvinix.network;

import com.solvinix.client.aide.AideClient;
import com.solvinix.moderation.aide.AideSync;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class AidePackets {

    private AidePackets() {}

    /**
     * Caps the State queue and others lists and the History entries list. On write, rows past the
     * 64th are dropped, and on read, a larger announced count is cut down to 64.
     */
    public static final int MAX_ROWS = 64;

    /**
     * Values carried in State.open. Only the byte crosses the wire, so both sides must agree on
     * these numbers.
     */
    public static final byte OPEN_NONE  = 0;
    public static final byte OPEN_STAFF = 1;
    public static final byte OPEN_CALL  = 2;

    /**
     * Codes sent in Action.op and interpreted by the server side. Renumbering them changes the
     * meaning of what already-built clients send.
     */
    public static final byte OP_SYNC       = 0;
    public static final byte OP_ASK        = 1;
    public static final byte OP_CANCEL_OWN = 2;
    public static final byte OP_ACCEPT     = 3;
    public static final byte OP_REFUSE     = 4;
    public static final byte OP_FINISH     = 5;
    public static final byte OP_CANCEL     = 6;
    public static final byte OP_HISTORY    = 7;

    /**
     * Binds each TYPE to its codec and handler. Direction matters here: State and History are
     * registered client-bound and Action server-bound, so sending either the wrong way is not
     * accepted.
     */
    public static void register(PayloadRegistrar reg) {
        reg.playToClient(State.TYPE, State.STREAM_CODEC,
                (payload, ctx) -> State.handle(payload, ctx));
        reg.playToServer(Action.TYPE, Action.STREAM_CODEC,
                (payload, ctx) -> Action.handle(payload, ctx));
        reg.playToClient(History.TYPE, History.STREAM_CODEC,
                (payload, ctx) -> History.handle(payload, ctx));
    }

    /**
     * Null becomes an empty string, so the writers never pass null to writeUtf. Longer text is cut
     * to max characters, for example clip("abcdef", 4) gives "abcd". Clipping to the same limit
     * that is given to writeUtf keeps the write within its length check.
     */
    public static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * The announced count is limited with Math.min before it sizes the ArrayList, so a varint of
     * 1000 with max 64 reads at most 64 rows. A negative count makes the ArrayList constructor
     * throw IllegalArgumentException.
     */
    private static <T> List<T> readList(FriendlyByteBuf buf, int max,
                                        Function<FriendlyByteBuf, T> reader) {
        int n = Math.min(buf.readVarInt(), max);
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(reader.apply(buf));
        return out;
    }

    /**
     * A null list is written as count 0. A longer list is truncated to its first max elements, and
     * the count written always equals the number of elements written, which keeps readList
     * aligned.
     */
    private static <T> void writeList(FriendlyByteBuf buf, List<T> list, int max,
                                      BiConsumer<FriendlyByteBuf, T> writer) {
        int n = list == null ? 0 : Math.min(list.size(), max);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) writer.accept(buf, list.get(i));
    }

    /**
     * Limit on the changes and losses lines of an Entry. Each of those lines is also clipped to
     * 160 characters.
     */
    public static final int MAX_LINES = 24;

    /**
     * One history row. write and read must handle the fields in exactly the same order and with
     * the same string limits.
     */
    public record Entry(String player, String staff, String reason, String resolution,
                        String outcome, String where, long createdAt, long waitS, long durationS, int deaths,
                        List<String> changes, List<String> losses) {
        static void write(FriendlyByteBuf b, Entry e) {
            b.writeUtf(clip(e.player, 32), 32);
            b.writeUtf(clip(e.staff, 32), 32);
            b.writeUtf(clip(e.reason, 256), 256);
            b.writeUtf(clip(e.resolution, 256), 256);
            b.writeUtf(clip(e.outcome, 96), 96);
            b.writeUtf(clip(e.where, 96), 96);
            // createdAt, waitS and durationS go as fixed 8-byte longs without clamping, unlike the
            // varint fields that follow.
            b.writeLong(e.createdAt);
            b.writeLong(e.waitS);
            b.writeLong(e.durationS);
            b.writeVarInt(Math.max(0, e.deaths));
            writeList(b, e.changes, MAX_LINES, (bb, s) -> bb.writeUtf(clip(s, 160), 160));
            writeList(b, e.losses,  MAX_LINES, (bb, s) -> bb.writeUtf(clip(s, 160), 160));
        }

        /**
         * Java evaluates constructor arguments left to right, so the reads consume the buffer in
         * the order write produced it.
         */
        static Entry read(FriendlyByteBuf b) {
            return new Entry(b.readUtf(32), b.readUtf(32), b.readUtf(256), b.readUtf(256),
                    b.readUtf(96), b.readUtf(96), b.readLong(), b.readLong(),
                    b.readLong(), b.readVarInt(),
                    readList(b, MAX_LINES, bb -> bb.readUtf(160)),
                    readList(b, MAX_LINES, bb -> bb.readUtf(160)));
        }
    }

    /**
     * Row describing the receiving player's own pending request. The ages and counts are clamped
     * to zero before going out as varints.
     */
    public record Mine(String reason, long ageMs, int position, int waiting, String staffName, long takenAgoMs) {
        static void write(FriendlyByteBuf b, Mine m) {
            b.writeUtf(clip(m.reason, 256), 256);
            b.writeVarLong(Math.max(0L, m.ageMs));
            b.writeVarInt(Math.max(0, m.position));
            b.writeVarInt(Math.max(0, m.waiting));
            b.writeUtf(clip(m.staffName, 32), 32);
            b.writeVarLong(Math.max(0L, m.takenAgoMs));
        }

        static Mine read(FriendlyByteBuf b) {
            return new Mine(b.readUtf(256), b.readVarLong(), b.readVarInt(), b.readVarInt(),
                    b.readUtf(32), b.readVarLong());
        }
    }

    /**
     * Queue row. refusedByMe is written last, and read relies on that position.
     */
    public record Open(String player, String reason, long ageMs, long expiresInMs, String where, boolean refusedByMe) {
        static void write(FriendlyByteBuf b, Open o) {
            b.writeUtf(clip(o.player, 32), 32);
            b.writeUtf(clip(o.reason, 256), 256);
            b.writeVarLong(Math.max(0L, o.ageMs));
            b.writeVarLong(Math.max(0L, o.expiresInMs));
            b.writeUtf(clip(o.where, 96), 96);
            b.writeBoolean(o.refusedByMe);
        }

        static Open read(FriendlyByteBuf b) {
            return new Open(b.readUtf(32), b.readUtf(256), b.readVarLong(), b.readVarLong(),
                    b.readUtf(96), b.readBoolean());
        }
    }

    /**
     * Row for a request in progress. The two trailing booleans are read back in the same order:
     * staffOnline, then returned.
     */
    public record Running(String player, String staff, String reason, long takenAgoMs, String where, int deaths,
                          boolean staffOnline, boolean returned) {
        static void write(FriendlyByteBuf b, Running r) {
            b.writeUtf(clip(r.player, 32), 32);
            b.writeUtf(clip(r.staff, 32), 32);
            b.writeUtf(clip(r.reason, 256), 256);
            b.writeVarLong(Math.max(0L, r.takenAgoMs));
            b.writeUtf(clip(r.where, 96), 96);
            b.writeVarInt(Math.max(0, r.deaths));
            b.writeBoolean(r.staffOnline);
            b.writeBoolean(r.returned);
        }

        static Running read(FriendlyByteBuf b) {
            return new Running(b.readUtf(32), b.readUtf(32), b.readUtf(256),
                    b.readVarLong(), b.readUtf(96), b.readVarInt(), b.readBoolean(), b.readBoolean());
        }
    }

    /**
     * op picks the operation, and name, text and page are its arguments. page is clamped to at
     * least zero, and name and text are clipped to 32 and 256 characters.
     */
    public record Action(byte op, String name, String text, int page) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("ranks", "aide_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC =
                StreamCodec.of((b, v) -> { b.writeByte(v.op); b.writeUtf(clip(v.name, 32), 32);
                    b.writeUtf(clip(v.text, 256), 256); b.writeVarInt(Math.max(0, v.page)); },
                        b -> new Action(b.readByte(), b.readUtf(32), b.readUtf(256), b.readVarInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * Runs on the main thread. If the context's player is not a ServerPlayer, the action is
         * dropped without a reply.
         */
        public static void handle(Action msg, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                if (ctx.player() instanceof ServerPlayer p) AideSync.onAction(p, msg);
            });
        }
    }

    /**
     * filter, page, pages and total describe the page being shown. entries holds at most MAX_ROWS
     * rows.
     */
    public record History(String filter, int page, int pages, int total, List<Entry> entries)
            implements CustomPacketPayload {
        public static final Type<History> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("ranks", "aide_history"));
        public static final StreamCodec<RegistryFriendlyByteBuf, History> STREAM_CODEC =
                StreamCodec.of((b, v) -> { b.writeUtf(clip(v.filter, 32), 32); b.writeVarInt(Math.max(0, v.page));
                    b.writeVarInt(Math.max(0, v.pages)); b.writeVarInt(Math.max(0, v.total));
                    writeList(b, v.entries, AidePackets.MAX_ROWS, Entry::write); },
                        b -> new History(b.readUtf(32), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                                readList(b, AidePackets.MAX_ROWS, Entry::read)));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(History msg, IPayloadContext ctx) {
            ctx.enqueueWork(() -> AideClient.onHistory(msg));
        }
    }

    /**
     * request and mine are optional and may be null. queue and others are lists capped at
     * MAX_ROWS.
     */
    public record State(byte open, boolean staff, int minLen, int maxLen, long cooldownMs, int staffOnline,
                        Mine request, List<Open> queue, Running mine, List<Running> others)
            implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("ranks", "aide_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> STREAM_CODEC =
                StreamCodec.of(State::write, State::read);

        private static void write(RegistryFriendlyByteBuf b, State s) {
            b.writeByte(s.open);
            b.writeBoolean(s.staff);
            b.writeVarInt(Math.max(0, s.minLen));
            b.writeVarInt(Math.max(0, s.maxLen));
            b.writeVarLong(Math.max(0L, s.cooldownMs));
            b.writeVarInt(Math.max(0, s.staffOnline));
            // A presence flag precedes each optional record. Null is encoded as false with no
            // body, and read mirrors this.
            b.writeBoolean(s.request != null);
            if (s.request != null) Mine.write(b, s.request);
            writeList(b, s.queue, MAX_ROWS, Open::write);
            b.writeBoolean(s.mine != null);
            if (s.mine != null) Running.write(b, s.mine);
            writeList(b, s.others, MAX_ROWS, Running::write);
        }

        /**
         * Reads in the exact order write produced. For example, if request was null, the flag read
         * is false and the next bytes are already the queue count.
         */
        private static State read(RegistryFriendlyByteBuf b) {
            byte open = b.readByte();
            boolean staff = b.readBoolean();
            int min = b.readVarInt();
            int max = b.readVarInt();
            long cd = b.readVarLong();
            int online = b.readVarInt();
            Mine req = b.readBoolean() ? Mine.read(b) : null;
            List<Open> q = readList(b, MAX_ROWS, Open::read);
            Running mine = b.readBoolean() ? Running.read(b) : null;
            List<Running> others = readList(b, MAX_ROWS, Running::read);
            return new State(open, staff, min, max, cd, online, req, q, mine, others);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * Hands the decoded state to AideClient on the main thread instead of the network thread.
         */
        public static void handle(State msg, IPayloadContext ctx) {
            ctx.enqueueWork(() -> AideClient.onState(msg));
        }
    }
}
