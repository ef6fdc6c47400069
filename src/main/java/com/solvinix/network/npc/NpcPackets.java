/*
 * Defines the NPC network payloads exchanged between a NeoForge server and its clients: the player
 * window, item hand-outs, per-dimension NPC sync, and the admin list, editor and actions, each
 * with its stream codec. register binds each payload type to a handler that defers to the game
 * thread and then calls the current Receiver on the client or Server on the server. Those
 * callbacks live in two volatile static fields that setReceiver and setServer replace. Writers
 * truncate strings to STR characters and lists to per-list maxima, while readers throw on counts
 * above the same maxima. Each codec must read its fields in exactly the order they are written.
 */
package com.solvinix.network.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NpcPackets {
    /**
     * Caps the NPC views in Sync and the rows in AdminList: writers keep the first 64, and readers
     * reject larger counts.
     */
    public static final int MAX_NPCS = 64;
    /**
     * Shared cap for Window and AdminEdit item lists and for the entries of an Admin plan.
     */
    public static final int MAX_ITEMS = 18;
    /**
     * Cap for the aside stacks carried by Window.
     */
    public static final int MAX_ASIDE = 36;
    /**
     * Cap for the journal lines of AdminEdit.
     */
    public static final int MAX_LINES = 60;
    /**
     * Maximum characters per string; s() trims to it before writing, and every readUtf call
     * enforces it on receipt.
     */
    public static final int STR = 160;
    /**
     * Cap for the grade lines of AdminEdit.
     */
    public static final int MAX_GRADES = 64;

    /* Statuts d'un PNJ */
    public static final byte READY = 0, WAIT = 1, DONE = 2, LOCKED = 3, ASIDE = 4, OFF = 5, EMPTY = 6;
    /* Actions joueur */
    public static final byte OPEN = 0, CLAIM = 1, TAKE = 2;
    /* Actions administrateur */
    public static final byte A_LIST = 0, A_OPEN = 1, A_SAVE = 2, A_TOGGLE = 3, A_TP = 4,
            A_REMOVE = 5, A_ROTATE = 6;
    /* Mode d'orientation */
    public static final int ROT_SET = 0, ROT_ME = 1;

    /**
     * Starts as an implementation whose methods all do nothing, so client packets arriving before
     * setReceiver are dropped. It is volatile so a receiver set on one thread is seen by the
     * thread that runs the handlers.
     */
    private static volatile Receiver receiver = new Receiver() {};
    /**
     * Same pattern as receiver, for server-bound actions.
     */
    private static volatile Server server = new Server() {};

    /**
     * Holder of static members and nested types only, so it is never instantiated.
     */
    private NpcPackets() {
    }

    public static void setReceiver(final Receiver r) {
        // Passing null restores the do-nothing receiver, so handlers never call through a null
        // reference.
        receiver = r == null ? new Receiver() {} : r;
    }

    /* Client -> serveur : action d'un joueur sur un PNJ */
    public record Act(byte action, String id) implements CustomPacketPayload {
        /**
         * Resolves to the id "ranks:npc_act" through typeOf, like every payload type here.
         */
        public static final Type<Act> TYPE = typeOf("npc_act");
        public static final StreamCodec<RegistryFriendlyByteBuf, Act> CODEC = StreamCodec.of(
                (b, m) -> {
                    b.writeByte(m.action);
                    // Only the action byte and the id are sent; the id goes through s() so the
                    // write stays within the limit the reader enforces.
                    b.writeUtf(s(m.id), STR);
                },
                b -> new Act(b.readByte(), b.readUtf(STR)));

        public CustomPacketPayload.Type<Act> type() {
            return TYPE;
        }
    }

    /* Serveur -> client : la fenetre du PNJ */
    public record Window(String id, String name, byte look, String message, List<ItemStack> items,
            byte state, long remaining, long period, String hint,
            List<ItemStack> aside) implements CustomPacketPayload {
        public static final Type<Window> TYPE = typeOf("npc_window");
        public static final StreamCodec<RegistryFriendlyByteBuf, Window> CODEC = StreamCodec.of(
                (b, m) -> {
                    b.writeUtf(s(m.id), STR);
                    b.writeUtf(s(m.name), STR);
                    b.writeByte(m.look);
                    b.writeUtf(s(m.message), STR);
                    writeStacks(b, m.items, MAX_ITEMS);
                    b.writeByte(m.state);
                    // Remaining and period are clamped at zero before writing, so the client never
                    // decodes a negative duration.
                    b.writeVarLong(Math.max(0, m.remaining));
                    b.writeVarLong(Math.max(0, m.period));
                    b.writeUtf(s(m.hint), STR);
                    // Aside is the last field, matching the last readStacks call in the decoder.
                    writeStacks(b, m.aside, MAX_ASIDE);
                },
                b -> new Window(b.readUtf(STR), b.readUtf(STR), b.readByte(), b.readUtf(STR),
                        readStacks(b, MAX_ITEMS), b.readByte(), b.readVarLong(),
                        b.readVarLong(), b.readUtf(STR), readStacks(b, MAX_ASIDE)));

        public CustomPacketPayload.Type<Window> type() {
            return TYPE;
        }
    }

    /* Serveur -> client : donnees de l'editeur d'un PNJ */
    public record AdminEdit(String id, Settings settings, List<ItemStack> items, int broken,
            String meta, int total, List<String> journal,
            List<String> grades) implements CustomPacketPayload {
        public static final Type<AdminEdit> TYPE = typeOf("npc_admin_edit");
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminEdit> CODEC =
                StreamCodec.of(
                (b, m) -> {
                    b.writeUtf(s(m.id), STR);
                    // Settings is embedded with no presence flag here, unlike Admin, so the editor
                    // payload always carries one.
                    Settings.write(b, m.settings);
                    writeStacks(b, m.items, MAX_ITEMS);
                    // broken and total are clamped at zero, like the other counters sent as
                    // varints.
                    b.writeVarInt(Math.max(0, m.broken));
                    b.writeUtf(s(m.meta), STR);
                    b.writeVarInt(Math.max(0, m.total));
                    // Journal and grade lists are null-tolerant and truncated to their caps,
                    // MAX_LINES and MAX_GRADES.
                    writeLines(b, m.journal, MAX_LINES);
                    writeLines(b, m.grades, MAX_GRADES);
                },
                b -> new AdminEdit(b.readUtf(STR), Settings.read(b),
                        readStacks(b, MAX_ITEMS), b.readVarInt(), b.readUtf(STR),
                        b.readVarInt(), readLines(b, MAX_LINES),
                        readLines(b, MAX_GRADES)));

        public CustomPacketPayload.Type<AdminEdit> type() {
            return TYPE;
        }
    }

    /* Serveur -> client : remise d'un objet a un joueur */
    public record Give(String id, UUID who, ItemStack shown, String message)
            implements CustomPacketPayload {
        public static final Type<Give> TYPE = typeOf("npc_give");
        public static final StreamCodec<RegistryFriendlyByteBuf, Give> CODEC = StreamCodec.of(
                (b, m) -> {
                    b.writeUtf(s(m.id), STR);
                    b.writeUUID(m.who);
                    // The optional codec accepts an empty stack, so shown may be ItemStack.EMPTY.
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(b, m.shown);
                    b.writeUtf(s(m.message), STR);
                },
                b -> new Give(b.readUtf(STR), b.readUUID(),
                        ItemStack.OPTIONAL_STREAM_CODEC.decode(b), b.readUtf(STR)));

        public CustomPacketPayload.Type<Give> type() {
            return TYPE;
        }
    }

    /* Client -> serveur : action administrateur */
    public record Admin(byte action, String id, Settings settings,
            List<int[]> plan) implements CustomPacketPayload {
        public static final Type<Admin> TYPE = typeOf("npc_admin");
        public static final StreamCodec<RegistryFriendlyByteBuf, Admin> CODEC = StreamCodec.of(
                (b, m) -> {
                    b.writeByte(m.action);
                    b.writeUtf(s(m.id), STR);
                    // The presence flag lets settings be null; the decoder reads Settings only
                    // when the flag is true.
                    b.writeBoolean(m.settings != null);
                    if (m.settings != null) {
                        Settings.write(b, m.settings);
                    }
                    // A null plan is sent as zero entries, and longer plans are cut to MAX_ITEMS.
                    int n = m.plan == null ? 0 : Math.min(MAX_ITEMS, m.plan.size());
                    b.writeVarInt(n);
                    for (int i = 0; i < n; i++) {
                        // Each entry must hold at least three ints. p[0] travels as a single byte,
                        // so only its low 8 bits survive; p[1] and p[2] are clamped at zero.
                        int[] p = m.plan.get(i);
                        b.writeByte(p[0]);
                        b.writeVarInt(Math.max(0, p[1]));
                        b.writeVarInt(Math.max(0, p[2]));
                    }
                },
                b -> {
                    byte action = b.readByte();
                    String id = b.readUtf(STR);
                    Settings st = b.readBoolean() ? Settings.read(b) : null;
                    int n = b.readVarInt();
                    // The count is checked before allocating, so a malformed count cannot size the
                    // list.
                    if (n < 0 || n > MAX_ITEMS) {
                        throw new IllegalArgumentException("pnj: plan trop long " + n);
                    }
                    List<int[]> plan = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        // Array initializer elements are evaluated left to right, which matches
                        // the byte, varint, varint write order.
                        plan.add(new int[] { b.readByte(), b.readVarInt(), b.readVarInt() });
                    }
                    return new Admin(action, id, st, plan);
                });

        public CustomPacketPayload.Type<Admin> type() {
            return TYPE;
        }
    }

    /**
     * Server-side callbacks; each gets the payload context along with the decoded message, and the
     * defaults ignore the packet.
     */
    public interface Server {
        default void act(IPayloadContext c, Act m) {
        }

        default void admin(IPayloadContext c, Admin m) {
        }
    }

    /**
     * Client-side callbacks, one per server-to-client payload; the defaults ignore the packet.
     */
    public interface Receiver {
        default void sync(Sync m) {
        }

        default void window(Window m) {
        }

        default void give(Give m) {
        }

        default void adminList(AdminList m) {
        }

        default void adminEdit(AdminEdit m) {
        }
    }

    public static void setServer(final Server s) {
        // Null restores the do-nothing server, in the same way setReceiver does.
        server = s == null ? new Server() {} : s;
    }

    public static void register(final PayloadRegistrar r) {
        // Each handler hands work to enqueueWork so callbacks run on the game thread. Each lambda
        // reads the field when it runs, so a receiver set after registration still takes effect.
        r.playToClient(Sync.TYPE, Sync.CODEC, (m, c) -> c.enqueueWork(() -> receiver.sync(m)));
        r.playToClient(Window.TYPE, Window.CODEC, (m, c) -> c.enqueueWork(() -> receiver.window(m)));
        r.playToClient(Give.TYPE, Give.CODEC, (m, c) -> c.enqueueWork(() -> receiver.give(m)));
        r.playToClient(AdminList.TYPE, AdminList.CODEC,
                (m, c) -> c.enqueueWork(() -> receiver.adminList(m)));
        r.playToClient(AdminEdit.TYPE, AdminEdit.CODEC,
                (m, c) -> c.enqueueWork(() -> receiver.adminEdit(m)));
        // The two server-bound payloads go to the Server callbacks together with their context.
        r.playToServer(Act.TYPE, Act.CODEC, (m, c) -> c.enqueueWork(() -> server.act(c, m)));
        r.playToServer(Admin.TYPE, Admin.CODEC, (m, c) -> c.enqueueWork(() -> server.admin(c, m)));
    }

    /* Serveur -> client : PNJ visibles dans une dimension */
    public record Sync(String dim, List<View> views) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = typeOf("npc_sync");
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC = StreamCodec.of(
                (b, m) -> {
                    b.writeUtf(s(m.dim), STR);
                    // views must be non-null here because only the first MAX_NPCS entries are
                    // written; for example, 70 views are sent as 64.
                    int n = Math.min(MAX_NPCS, m.views.size());
                    b.writeVarInt(n);
                    for (int i = 0; i < n; i++) {
                        View.write(b, m.views.get(i));
                    }
                },
                b -> {
                    String dim = b.readUtf(STR);
                    int n = b.readVarInt();
                    // A negative count or one above 64 aborts decoding with an exception.
                    if (n < 0 || n > MAX_NPCS) {
                        throw new IllegalArgumentException("pnj: trop de PNJ " + n);
                    }
                    List<View> l = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        l.add(View.read(b));
                    }
                    return new Sync(dim, l);
                });

        public CustomPacketPayload.Type<Sync> type() {
            return TYPE;
        }
    }

    /* Un PNJ tel que le client l'affiche */
    public record View(String id, String name, byte look, int face, double x, double y,
            double z, float yaw, byte state, long remaining,
            String line) {
        /**
         * Field order must stay identical to read below.
         */
        static void write(final RegistryFriendlyByteBuf b, final View v) {
            b.writeUtf(s(v.id), STR);
            b.writeUtf(s(v.name), STR);
            b.writeByte(v.look);
            // face is written without clamping, unlike in Settings.
            b.writeVarInt(v.face);
            b.writeDouble(v.x);
            b.writeDouble(v.y);
            b.writeDouble(v.z);
            b.writeFloat(v.yaw);
            b.writeByte(v.state);
            // remaining is clamped at zero, as in Window.
            b.writeVarLong(Math.max(0, v.remaining));
            b.writeUtf(s(v.line), STR);
        }

        static View read(final RegistryFriendlyByteBuf b) {
            // Constructor arguments are evaluated left to right, which reproduces the write order
            // exactly.
            return new View(b.readUtf(STR), b.readUtf(STR), b.readByte(), b.readVarInt(),
                    b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readFloat(), b.readByte(), b.readVarLong(), b.readUtf(STR));
        }
    }

    /* Configuration d'un PNJ */
    public record Settings(String name, byte look, int face, int amount, byte unit, boolean global,
            byte cond, String condValue, String message, boolean keepAside,
            boolean active) {
        /**
         * face and amount are clamped at zero; read expects the same eleven fields in the same
         * order.
         */
        static void write(final RegistryFriendlyByteBuf b, final Settings v) {
            b.writeUtf(s(v.name), STR);
            b.writeByte(v.look);
            b.writeVarInt(Math.max(0, v.face));
            b.writeVarInt(Math.max(0, v.amount));
            b.writeByte(v.unit);
            b.writeBoolean(v.global);
            b.writeByte(v.cond);
            b.writeUtf(s(v.condValue), STR);
            b.writeUtf(s(v.message), STR);
            b.writeBoolean(v.keepAside);
            b.writeBoolean(v.active);
        }

        static Settings read(final RegistryFriendlyByteBuf b) {
            return new Settings(b.readUtf(STR), b.readByte(), b.readVarInt(), b.readVarInt(),
                    b.readByte(), b.readBoolean(), b.readByte(),
                    b.readUtf(STR), b.readUtf(STR), b.readBoolean(), b.readBoolean());
        }
    }

    /* Ligne de la liste admin */
    public record Row(String id, String name, byte look, String rhythm, String pos,
            boolean active, int total) {
    }

    /* Serveur -> client : liste admin des PNJ */
    public record AdminList(List<Row> rows) implements CustomPacketPayload {
        public static final Type<AdminList> TYPE = typeOf("npc_admin_list");
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminList> CODEC =
                StreamCodec.of(
                (b, m) -> {
                    // rows must be non-null; only the first MAX_NPCS rows are sent.
                    int n = Math.min(MAX_NPCS, m.rows.size());
                    b.writeVarInt(n);
                    for (int i = 0; i < n; i++) {
                        Row r = m.rows.get(i);
                        b.writeUtf(s(r.id), STR);
                        b.writeUtf(s(r.name), STR);
                        b.writeByte(r.look);
                        b.writeUtf(s(r.rhythm), STR);
                        b.writeUtf(s(r.pos), STR);
                        b.writeBoolean(r.active);
                        // total is clamped at zero and is the row's last field, matching the final
                        // readVarInt.
                        b.writeVarInt(Math.max(0, r.total));
                    }
                },
                b -> {
                    int n = b.readVarInt();
                    if (n < 0 || n > MAX_NPCS) {
                        throw new IllegalArgumentException("pnj: trop de lignes " + n);
                    }
                    List<Row> l = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        l.add(new Row(b.readUtf(STR), b.readUtf(STR),
                                b.readByte(), b.readUtf(STR), b.readUtf(STR),
                                b.readBoolean(), b.readVarInt()));
                    }
                    return new AdminList(l);
                });

        public CustomPacketPayload.Type<AdminList> type() {
            return TYPE;
        }
    }

    /* Duree lisible : "2h30", "45 min" ou "1j 4h" */
    public static String duration(final long ms) {
        // Rounds up to whole minutes. For example, 61,000 ms gives (61,000 + 59,999) / 60,000 = 2.
        long m = (ms + 59_999) / 60_000;
        // Checked against the raw milliseconds, so zero and negative inputs also return this text.
        if (ms < 60_000) {
            return "moins d'une minute";
        }
        // Up to 59 rounded minutes, the result is plain minutes, for example "45 min".
        if (m < 60) {
            return m + " min";
        }
        long h = m / 60;
        long mm = m % 60;
        // Below 48 hours it shows hours and zero-padded minutes: 125 minutes gives "2h05", and
        // 9,000,000 ms gives 150 minutes, which is "2h30".
        if (h < 48) {
            return h + "h" + (mm < 10 ? "0" : "") + mm;
        }
        // From 48 hours up, it shows days and leftover hours and drops the minutes: 3,000 minutes
        // is 50 h, which gives "2j 2h", while exactly 48 h gives "2j".
        long d = h / 24;
        long hh = h % 24;
        return d + "j" + (hh > 0 ? " " + hh + "h" : "");
    }

    /* Helpers internes */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(final String id) {
        // Every payload id shares the "ranks" namespace and differs only by path.
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", id));
    }

    static String s(final String v) {
        // Null becomes the empty string, and longer strings keep their first STR characters, so
        // writeUtf never exceeds its limit.
        return v == null ? "" : (v.length() > STR ? v.substring(0, STR) : v);
    }

    static void writeStacks(final RegistryFriendlyByteBuf b, final List<ItemStack> l,
            final int max) {
        // A null list is sent as empty, and a longer one is cut to max. The optional codec lets
        // empty stacks occupy slots.
        int n = l == null ? 0 : Math.min(max, l.size());
        b.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(b, l.get(i));
        }
    }

    static List<ItemStack> readStacks(final RegistryFriendlyByteBuf b, final int max) {
        int n = b.readVarInt();
        // Rejects negative or oversized counts before allocating, mirroring the writer's cap.
        if (n < 0 || n > max) {
            throw new IllegalArgumentException("pnj: trop d'objets " + n);
        }
        List<ItemStack> l = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            l.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(b));
        }
        return l;
    }

    static void writeLines(final RegistryFriendlyByteBuf b, final List<String> l,
            final int max) {
        // Same null and cap handling as writeStacks; each line is also trimmed by s().
        int n = l == null ? 0 : Math.min(max, l.size());
        b.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            b.writeUtf(s(l.get(i)), STR);
        }
    }

    static List<String> readLines(final RegistryFriendlyByteBuf b, final int max) {
        int n = b.readVarInt();
        // Same count check as readStacks, applied to string lines.
        if (n < 0 || n > max) {
            throw new IllegalArgumentException("pnj: trop de lignes " + n);
        }
        List<String> l = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            l.add(b.readUtf(STR));
        }
        return l;
    }
}
