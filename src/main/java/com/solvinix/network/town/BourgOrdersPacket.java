/*
 * Carries a bourg's orders from server to client, each order with its item lines and benefactor
 * names, plus its plaques and a flags word tested through has. The nested Action record goes the
 * other way: it sends an order action by bourg, key and line, which TownOrders handles on the main
 * game thread when the sender is a server player. Every list is capped when written, and the
 * reader clamps each count to the same cap. Amounts are floored at zero before being written as
 * VarInts. Decoded packets go to BourgStockReceiver on the main game thread.
 */
package com.solvinix.network.town;

import com.solvinix.town.TownOrders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: a bourg's orders and plaques, with the receiver's flags. */
public record BourgOrdersPacket(int bourgId, int flags, List<View> orders,
                                List<Plaque> plaques) implements CustomPacketPayload {

    /**
     * Bit masks within flags. For example, flags 3 has both bits set, so has(F_MEMBER) and
     * has(F_AT_DOOR) are both true.
     */
    public static final int F_MEMBER = 1, F_AT_DOOR = 2;

    /** Order actions. */
    public static final byte OPEN = 0, CLOSE = 1;
    public static final byte DELIVER = 2;
    public static final byte DELIVER_BUILDER = 3;
    public static final byte FAIR_TYPE = 127;

    /**
     * Caps for orders per packet, lines per order, benefactor names per order, and item id length.
     * write and read use the same constants.
     */
    public static final int ORDERS_MAX = 16, LINES_MAX = 8, NAMES_MAX = 9, ID_MAX = 96;
    /** Plaques ride the same packet as the orders. */
    public static final int PLAQUES_MAX = 12, PLAQUE_NAMES = 5;

    /**
     * Builds a packet with no plaques by delegating with an empty list.
     */
    public BourgOrdersPacket(int bourgId, int flags, List<View> orders) {
        this(bourgId, flags, orders, List.of());
    }

    /**
     * The compact constructor replaces null plaques with an empty list, so write can call
     * plaques().size() directly.
     */
    public BourgOrdersPacket { plaques = plaques == null ? List.of() : plaques; }

    /** One plaque with its names and their units. */
    public record Plaque(byte type, long key, byte level,
                         List<String> names, List<Integer> units) {}

    /**
     * The writer floors need, have, byVillage, mine and room at zero, so a negative amount reaches
     * the client as 0.
     */
    public record Line(String itemId, int need, int have, int byVillage,
                       byte tag, int mine, int room) {}

    /**
     * Within one View, lines are capped at LINES_MAX and benefactors at NAMES_MAX when written.
     */
    public record View(long key, byte type, byte level, byte visitors, byte visitorsNeed,
                       boolean soloOpen, short soloDaysLeft, boolean done,
                       List<Line> lines, List<String> benefactors) {}

    public static final Type<BourgOrdersPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_orders"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgOrdersPacket> STREAM_CODEC =
            StreamCodec.of(BourgOrdersPacket::write, BourgOrdersPacket::read);

    /**
     * Layout: bourg id, flags, order count, then each order's fixed fields, its lines and its
     * benefactors, then the plaque count and the plaques. read must consume the same fields in the
     * same order.
     */
    private static void write(RegistryFriendlyByteBuf buf, BourgOrdersPacket v) {
        buf.writeInt(v.bourgId());
        buf.writeVarInt(v.flags());
        int n = Math.min(ORDERS_MAX, v.orders().size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            View o = v.orders().get(i);
            buf.writeLong(o.key());
            buf.writeByte(o.type());
            buf.writeByte(o.level());
            buf.writeByte(o.visitors());
            buf.writeByte(o.visitorsNeed());
            buf.writeBoolean(o.soloOpen());
            buf.writeShort(o.soloDaysLeft());
            buf.writeBoolean(o.done());
            // Lines past LINES_MAX are not sent, so an order with 11 lines sends 8.
            int m = Math.min(LINES_MAX, o.lines().size());
            buf.writeVarInt(m);
            for (int k = 0; k < m; k++) {
                Line l = o.lines().get(k);
                buf.writeUtf(TownFigure.clip(l.itemId(), ID_MAX), ID_MAX);
                // Negative amounts become 0, so the client only receives counts of zero or more.
                // This also avoids the five bytes a VarInt needs for a negative value.
                buf.writeVarInt(Math.max(0, l.need()));
                buf.writeVarInt(Math.max(0, l.have()));
                buf.writeVarInt(Math.max(0, l.byVillage()));
                buf.writeByte(l.tag());
                buf.writeVarInt(Math.max(0, l.mine()));
                buf.writeVarInt(Math.max(0, l.room()));
            }
            int b = Math.min(NAMES_MAX, o.benefactors().size());
            buf.writeVarInt(b);
            for (int k = 0; k < b; k++) {
                // Benefactor names pass through clip and a 16-character cap, matching readUtf(16)
                // in read.
                buf.writeUtf(TownFigure.clip(o.benefactors().get(k), 16), 16);
            }
        }
        int pn = Math.min(PLAQUES_MAX, v.plaques().size());
        buf.writeVarInt(pn);
        for (int i = 0; i < pn; i++) {
            Plaque q = v.plaques().get(i);
            buf.writeByte(q.type());
            buf.writeLong(q.key());
            buf.writeByte(q.level());
            // A plaque sends only as many name and unit pairs as both lists hold, up to
            // PLAQUE_NAMES. With 7 names and 3 units, 3 pairs go out.
            int m = Math.min(PLAQUE_NAMES, Math.min(q.names().size(), q.units().size()));
            buf.writeVarInt(m);
            for (int k = 0; k < m; k++) {
                buf.writeUtf(TownFigure.clip(q.names().get(k), 16), 16);
                buf.writeVarInt(Math.max(0, q.units().get(k)));
            }
        }
    }

    private static BourgOrdersPacket read(RegistryFriendlyByteBuf buf) {
        int id = buf.readInt();
        int flags = buf.readVarInt();
        // The count is floored at zero and capped at ORDERS_MAX, so a negative count reads no
        // orders.
        int n = Math.min(ORDERS_MAX, Math.max(0, buf.readVarInt()));
        List<View> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            long key = buf.readLong();
            // These four bytes arrive in the order the writer sent type, level, visitors and
            // visitorsNeed.
            byte type = buf.readByte(), level = buf.readByte(),
                    vis = buf.readByte(), need = buf.readByte();
            boolean solo = buf.readBoolean();
            short left = buf.readShort();
            boolean done = buf.readBoolean();
            int m = Math.min(LINES_MAX, Math.max(0, buf.readVarInt()));
            List<Line> lines = new ArrayList<>(m);
            for (int k = 0; k < m; k++) {
                // Constructor arguments are evaluated left to right, so the reads follow the write
                // order of the line's fields.
                lines.add(new Line(buf.readUtf(ID_MAX),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readByte(), buf.readVarInt(), buf.readVarInt()));
            }
            int b = Math.min(NAMES_MAX, Math.max(0, buf.readVarInt()));
            List<String> names = new ArrayList<>(b);
            for (int k = 0; k < b; k++) names.add(buf.readUtf(16));
            out.add(new View(key, type, level, vis, need, solo, left, done, lines, names));
        }
        int pn = Math.min(PLAQUES_MAX, Math.max(0, buf.readVarInt()));
        List<Plaque> plaques = new ArrayList<>(pn);
        for (int i = 0; i < pn; i++) {
            byte type = buf.readByte();
            long key = buf.readLong();
            byte level = buf.readByte();
            int m = Math.min(PLAQUE_NAMES, Math.max(0, buf.readVarInt()));
            List<String> names = new ArrayList<>(m);
            List<Integer> units = new ArrayList<>(m);
            for (int k = 0; k < m; k++) {
                // Each name is read just before its unit, so both lists grow together and index k
                // pairs a name with its unit.
                names.add(buf.readUtf(16));
                units.add(buf.readVarInt());
            }
            plaques.add(new Plaque(type, key, level, names, units));
        }
        return new BourgOrdersPacket(id, flags, out, plaques);
    }

    /**
     * True when any bit of f is set in flags. With a two-bit mask it does not require both bits.
     */
    public boolean has(int f) { return (flags & f) != 0; }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgOrdersPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> BourgStockReceiver.get().onOrders(msg));
    }

    /** Client → server: an action on an order, by key and line. */
    public record Action(int bourgId, byte action, long key, int line)
            implements CustomPacketPayload {

        public static final Type<Action> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("ranks", "bourg_order_action"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC =
                StreamCodec.of((buf, v) -> {
                    buf.writeInt(v.bourgId());
                    buf.writeByte(v.action());
                    buf.writeLong(v.key());
                    buf.writeVarInt(v.line());
                }, buf -> new Action(buf.readInt(), buf.readByte(),
                        buf.readLong(), buf.readVarInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static void handle(Action msg, IPayloadContext ctx) {
            // Runs on the main game thread. A context without a ServerPlayer is ignored.
            ctx.enqueueWork(() -> {
                if (ctx.player() instanceof ServerPlayer sp)
                    TownOrders.handleAction(sp, msg);
            });
        }
    }

}
