/*
 * Carries one bourg's stock view from server to client: a header of scalars, up to ITEMS_MAX stock
 * lines and up to LOG_MAX log lines. The writer lambda emits fields in a fixed order and the
 * reader lambda consumes them in exactly that order, so any field added, removed or retyped must
 * change both sides together. Each list goes out as a VarInt count followed by its entries. handle
 * defers the decoded payload to the main thread and hands it to whatever BourgStockReceiver is
 * installed at that moment.
 */
package com.solvinix.network.town;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * <b>Serveur → client</b> — la réserve d'un bourg : l'en-tête (nom, flags de
 * rôle, motif, note, réglages), les lignes de réserve et le journal des
 * derniers mouvements. Consommée par {@link BourgStockReceiver}.
 *
 * <p>Les champs sont écrits/lus dans un ordre fixe ; les listes sont bornées
 * à {@link #ITEMS_MAX} et {@link #LOG_MAX} lignes, les textes tronqués.
 */
public record BourgStockPacket(
        int bourgId,
        String name,
        int flags,
        String reason,
        String note,
        short percent,
        byte restDays,
        byte stacks,
        byte pausedMask,
        short garrisonToday,
        List<Line> items,
        List<Log> log
) implements CustomPacketPayload {

    /** Bits de {@link #flags}. */
    public static final int F_MEMBER = 1, F_CAN_COLLECT = 1 << 1, F_GARRISON_FEED = 1 << 2,
            F_RUNNING = 1 << 3, F_OPEN = 1 << 4, F_HAS_GARRISON = 1 << 5, F_EDITOR = 1 << 6;
    /** Octets d'état d'une ligne de réserve. */
    public static final byte S_OK = 0, S_PAUSED = 1, S_FULL = 2, S_OLD = 3;

    /**
     * Upper bound on stock lines, applied when writing, where extra lines are dropped, and again
     * to the count read back.
     */
    public static final int ITEMS_MAX = 40;
    public static final int LOG_MAX = 12;
    /**
     * Shared bound for reason and note; the name uses 64 and a log author 32, written inline. Each
     * bound is given both to clip and to writeUtf, and readUtf must use the same value or it
     * rejects a string the writer accepted.
     */
    public static final int TEXT_MAX = 160;
    public static final int ID_MAX = 96;

    /** Une ligne de réserve : un item, son compte, son plafond, sa production et son état. */
    public record Line(String itemId, int count, int cap, int made, int perDay, byte state) {}

    /** Une ligne du journal des mouvements. */
    public record Log(long at, byte kind, String who, String itemId, int n) {}

    /**
     * Channel id that BourgStockReceiver.register pairs with STREAM_CODEC and handle.
     */
    public static final Type<BourgStockPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_stock"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgStockPacket> STREAM_CODEC =
            StreamCodec.of(
                    (RegistryFriendlyByteBuf buf, BourgStockPacket v) -> {
                        buf.writeInt(v.bourgId);
                        buf.writeUtf(TownFigure.clip(v.name, 64), 64);
                        buf.writeVarInt(v.flags);
                        buf.writeUtf(TownFigure.clip(v.reason, TEXT_MAX), TEXT_MAX);
                        buf.writeUtf(TownFigure.clip(v.note, TEXT_MAX), TEXT_MAX);
                        buf.writeShort(v.percent);
                        buf.writeByte(v.restDays);
                        buf.writeByte(v.stacks);
                        buf.writeByte(v.pausedMask);
                        buf.writeShort(v.garrisonToday);
                        int n = Math.min(ITEMS_MAX, v.items.size());
                        buf.writeVarInt(n);
                        for (int i = 0; i < n; i++) {
                            Line it = v.items.get(i);
                            buf.writeUtf(TownFigure.clip(it.itemId, ID_MAX), ID_MAX);
                            // Negative numbers go out as 0, so the VarInt stays short and the
                            // client never sees a negative value; a count of -3 arrives as 0. The
                            // state byte is written raw.
                            buf.writeVarInt(Math.max(0, it.count));
                            buf.writeVarInt(Math.max(0, it.cap));
                            buf.writeVarInt(Math.max(0, it.made));
                            buf.writeVarInt(Math.max(0, it.perDay));
                            buf.writeByte(it.state);
                        }
                        int m = Math.min(LOG_MAX, v.log.size());
                        buf.writeVarInt(m);
                        for (int i = 0; i < m; i++) {
                            Log l = v.log.get(i);
                            buf.writeLong(l.at);
                            buf.writeByte(l.kind);
                            buf.writeUtf(TownFigure.clip(l.who, 32), 32);
                            buf.writeUtf(TownFigure.clip(l.itemId, ID_MAX), ID_MAX);
                            buf.writeVarInt(Math.max(0, l.n));
                        }
                    },
                    buf -> {
                        int id = buf.readInt();
                        String name = buf.readUtf(64);
                        int flags = buf.readVarInt();
                        String reason = buf.readUtf(TEXT_MAX);
                        String note = buf.readUtf(TEXT_MAX);
                        short pct = buf.readShort();
                        byte rest = buf.readByte();
                        byte stacks = buf.readByte();
                        byte paused = buf.readByte();
                        short gar = buf.readShort();
                        // The count read is held to 0..ITEMS_MAX before it sizes the list, so a
                        // negative prefix yields an empty list.
                        int n = Math.min(ITEMS_MAX, Math.max(0, buf.readVarInt()));
                        List<Line> items = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            // Java evaluates these arguments left to right, which matches the
                            // writer's order: id, count, cap, made, perDay, state.
                            items.add(new Line(buf.readUtf(ID_MAX), buf.readVarInt(), buf.readVarInt(),
                                    buf.readVarInt(), buf.readVarInt(), buf.readByte()));
                        }
                        int m = Math.min(LOG_MAX, Math.max(0, buf.readVarInt()));
                        List<Log> log = new ArrayList<>(m);
                        for (int i = 0; i < m; i++) {
                            log.add(new Log(buf.readLong(), buf.readByte(), buf.readUtf(32),
                                    buf.readUtf(ID_MAX), buf.readVarInt()));
                        }
                        return new BourgStockPacket(id, name, flags, reason, note, pct, rest, stacks,
                                paused, gar, items, log);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * True when any bit of the given mask is set: with flags 9 (F_MEMBER plus F_RUNNING),
     * has(F_RUNNING) gives 9 & 8 = 8, so true, and has(F_OPEN) gives 9 & 16 = 0, so false.
     */
    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public static void handle(BourgStockPacket msg, IPayloadContext ctx) {
        // The receiver is looked up when the queued work runs, not at decode time, so the one
        // installed then gets the packet; until one is set, NONE drops it.
        ctx.enqueueWork(() -> BourgStockReceiver.get().onStock(msg));
    }
}
