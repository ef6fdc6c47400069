/*
 * Encodes the diplomacy state sent from server to client: a filter byte, a timestamp, then six
 * lists in a fixed order: pacts, rivals, wars, truces, statuses, map nodes. write handles the
 * first three and calls writeTail for the rest; read consumes all six in the same order, so each
 * entry layout must match field for field on both sides. Each list is prefixed by a count handled
 * through WarWire.count with LINES_MAX, and strings pass through WarWire.str with a per-field
 * bound. The pair helper writes the id, name and colour block that pacts, rivals and wars share.
 * handle passes the decoded packet to the current TownDiplomacyReceiver on the main thread.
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
 * <b>Serveur → client</b> — l'état diplomatique :
 * <ul>
 *   <li>les pactes et les rivalités ;</li>
 *   <li>les guerres, avec leur issue, leur rapport et leur ligne de coffre ;</li>
 *   <li>les trêves en cours (avec leur cause) et les statuts de bourg ;</li>
 *   <li>les nœuds de la carte.</li>
 * </ul>
 * Chaque liste est bornée à {@link #LINES_MAX} lignes.
 */
public record BourgTreatiesPacket(
        byte filter,                            // FILTER_ALL / FILTER_MINE
        long at,
        List<PactLine> pacts,
        List<RivalLine> rivals,
        List<WarLine> wars,
        List<TruceLine> truces,
        List<StatusLine> statuses,
        List<MapNode> map
) implements CustomPacketPayload {

    /**
     * Values for the filter byte, which is copied to and from the wire unchanged.
     */
    public static final byte FILTER_ALL = 0, FILTER_MINE = 1;

    /**
     * Bound for each of the six lists, applied separately, so one packet holds at most 6 × 64 =
     * 384 entries.
     */
    public static final int LINES_MAX = 64;
    /**
     * String bounds; each is passed to WarWire.str on both write and read, and the two calls for
     * one field must use the same constant.
     */
    public static final int NAME_MAX = 32;
    public static final int OWNER_MAX = 16;
    public static final int MOTIVE_MAX = 60;
    public static final int LINE_MAX = 120;

    // Issue d'une guerre sur le fil.
    public static final byte WL_ONGOING = 0;
    /**
     * These codes and WL_ONGOING above fill WarLine.outcome, which is written and read as a raw
     * byte with no range check.
     */
    public static final byte WL_WHITE_PEACE = 1;
    public static final byte WL_ATTACKER_WON = 2;
    public static final byte WL_DEFENDER_WON = 3;
    public static final byte WL_ATTACKER_SURRENDERED = 4;
    public static final byte WL_DEFENDER_SURRENDERED = 5;
    public static final byte WL_CANCELLED = 6;
    public static final byte WL_ATTACKER_FORFEIT = 7;
    public static final byte WL_DECLINED = 8;

    public static final byte S_BANNER_RAISING = 0, S_BANNER_RAISED = 1, S_PARJURE = 2, S_BELLICISTE = 3;

    public record PactLine(int id, int bourgA, int bourgB,
                           String nameA, String nameB, byte bgA, byte fgA, byte bgB, byte fgB,
                           long since, byte state, long noticeEndsAt, boolean mine) {}

    public record RivalLine(int bourgA, int bourgB,
                            String nameA, String nameB, byte bgA, byte fgA, byte bgB, byte fgB,
                            byte level, boolean mine) {}

    public record WarLine(int warId, int bourgA, int bourgD,
                          String nameA, String nameD, byte bgA, byte fgA, byte bgD, byte fgD,
                          String motive, byte winsA, byte winsD, long nextBattleAt, long deadline,
                          byte outcome, boolean retribution, String report,
                          boolean mine, String chestLine) {}

    public record TruceLine(int bourgA, int bourgB, String nameA, String nameB,
                            long until, byte cause, boolean mine) {}

    public record StatusLine(int bourgId, String bourg, String owner, byte kind, long until) {}

    public record MapNode(int bourgId, String name, byte bg, byte fg, short x500, short z500) {}

    /**
     * Channel id bound to STREAM_CODEC and handle when the packet type is registered.
     */
    public static final Type<BourgTreatiesPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_treaties"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgTreatiesPacket> STREAM_CODEC =
            StreamCodec.of(BourgTreatiesPacket::write, BourgTreatiesPacket::read);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgTreatiesPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownDiplomacyReceiver.get().onTreaties(msg));
    }

    // --- paire [id id nom nom bgA fgA bgB fgB] — la morphologie récurrente ---

    private static void pair(RegistryFriendlyByteBuf b,
                             int ia, int ib, String na, String nb, byte bga, byte fga, byte bgb, byte fgb) {
        // Order is both ids, both names, then four colour bytes: bg A, fg A, bg B, fg B. The
        // reader matches this with two readInt, two WarWire.str and four WarWire.col calls.
        b.writeInt(ia); b.writeInt(ib);
        WarWire.str(b, na, NAME_MAX); WarWire.str(b, nb, NAME_MAX);
        b.writeByte(bga); b.writeByte(fga); b.writeByte(bgb); b.writeByte(fgb);
    }

    private static void write(RegistryFriendlyByteBuf b, BourgTreatiesPacket v) {
        b.writeByte(v.filter);
        b.writeLong(v.at);
        // n is the number of pacts this loop writes; it comes from WarWire.count with LINES_MAX,
        // and the reader takes its own count from WarWire.count(b, LINES_MAX, "pacts").
        int n = WarWire.count(b, v.pacts, LINES_MAX);
        for (int k = 0; k < n; k++) {
            PactLine p = v.pacts.get(k);
            // Pact and war ids go out as VarInt while bourg ids inside pair are fixed four-byte
            // ints; the reader mirrors each choice.
            b.writeVarInt(p.id());
            pair(b, p.bourgA(), p.bourgB(), p.nameA(), p.nameB(), p.bgA(), p.fgA(), p.bgB(), p.fgB());
            b.writeLong(p.since());
            b.writeByte(p.state());
            b.writeLong(p.noticeEndsAt());
            b.writeBoolean(p.mine());
        }
        n = WarWire.count(b, v.rivals, LINES_MAX);
        for (int k = 0; k < n; k++) {
            RivalLine r = v.rivals.get(k);
            pair(b, r.bourgA(), r.bourgB(), r.nameA(), r.nameB(), r.bgA(), r.fgA(), r.bgB(), r.fgB());
            b.writeByte(r.level());
            b.writeBoolean(r.mine());
        }
        n = WarWire.count(b, v.wars, LINES_MAX);
        for (int k = 0; k < n; k++) {
            WarLine w = v.wars.get(k);
            b.writeVarInt(w.warId());
            pair(b, w.bourgA(), w.bourgD(), w.nameA(), w.nameD(), w.bgA(), w.fgA(), w.bgD(), w.fgD());
            WarWire.str(b, w.motive(), MOTIVE_MAX);
            b.writeByte(w.winsA()); b.writeByte(w.winsD());
            b.writeLong(w.nextBattleAt()); b.writeLong(w.deadline());
            b.writeByte(w.outcome());
            b.writeBoolean(w.retribution());
            WarWire.str(b, w.report(), LINE_MAX);
            b.writeBoolean(w.mine());
            WarWire.str(b, w.chestLine(), LINE_MAX);
        }
        // Truces, statuses and the map follow the three lists above, in that order.
        writeTail(b, v);
    }

    private static void writeTail(RegistryFriendlyByteBuf b, BourgTreatiesPacket v) {
        int n = WarWire.count(b, v.truces, LINES_MAX);
        for (int k = 0; k < n; k++) {
            TruceLine t = v.truces.get(k);
            // Truces repeat the id and name layout of pair without the colour bytes, so pair
            // cannot be reused here.
            b.writeInt(t.bourgA()); b.writeInt(t.bourgB());
            WarWire.str(b, t.nameA(), NAME_MAX); WarWire.str(b, t.nameB(), NAME_MAX);
            b.writeLong(t.until());
            b.writeByte(t.cause());
            b.writeBoolean(t.mine());
        }
        n = WarWire.count(b, v.statuses, LINES_MAX);
        for (int k = 0; k < n; k++) {
            StatusLine s = v.statuses.get(k);
            b.writeInt(s.bourgId());
            WarWire.str(b, s.bourg(), NAME_MAX); WarWire.str(b, s.owner(), OWNER_MAX);
            b.writeByte(s.kind());
            b.writeLong(s.until());
        }
        n = WarWire.count(b, v.map, LINES_MAX);
        for (int k = 0; k < n; k++) {
            MapNode m = v.map.get(k);
            b.writeInt(m.bourgId());
            WarWire.str(b, m.name(), NAME_MAX);
            b.writeByte(m.bg()); b.writeByte(m.fg());
            // Map coordinates are written as shorts, so only values in -32768..32767 survive
            // unchanged.
            b.writeShort(m.x500()); b.writeShort(m.z500());
        }
    }

    /**
     * Rebuilds the packet by reading in write's order; within each constructor call Java evaluates
     * arguments left to right, which is what keeps the reads aligned with the writes.
     */
    private static BourgTreatiesPacket read(RegistryFriendlyByteBuf b) {
        byte filter = b.readByte();
        long at = b.readLong();
        int n = WarWire.count(b, LINES_MAX, "pacts");
        List<PactLine> pacts = new ArrayList<>(n);
        for (int k = 0; k < n; k++)
            pacts.add(new PactLine(b.readVarInt(), b.readInt(), b.readInt(),
                    WarWire.str(b, NAME_MAX), WarWire.str(b, NAME_MAX),
                    WarWire.col(b), WarWire.col(b), WarWire.col(b), WarWire.col(b),
                    b.readLong(), b.readByte(), b.readLong(), b.readBoolean()));
        n = WarWire.count(b, LINES_MAX, "rivals");
        List<RivalLine> rivals = new ArrayList<>(n);
        for (int k = 0; k < n; k++)
            rivals.add(new RivalLine(b.readInt(), b.readInt(),
                    WarWire.str(b, NAME_MAX), WarWire.str(b, NAME_MAX),
                    WarWire.col(b), WarWire.col(b), WarWire.col(b), WarWire.col(b),
                    b.readByte(), b.readBoolean()));
        // A war line holds nineteen fields; after the pair block, the order motive, wins A, wins
        // D, next battle, deadline, outcome, retribution, report, mine, chest line must match the
        // writer's loop.
        n = WarWire.count(b, LINES_MAX, "wars");
        List<WarLine> wars = new ArrayList<>(n);
        for (int k = 0; k < n; k++)
            wars.add(new WarLine(b.readVarInt(), b.readInt(), b.readInt(),
                    WarWire.str(b, NAME_MAX), WarWire.str(b, NAME_MAX),
                    WarWire.col(b), WarWire.col(b), WarWire.col(b), WarWire.col(b),
                    WarWire.str(b, MOTIVE_MAX), b.readByte(), b.readByte(),
                    b.readLong(), b.readLong(), b.readByte(), b.readBoolean(),
                    WarWire.str(b, LINE_MAX), b.readBoolean(), WarWire.str(b, LINE_MAX)));
        n = WarWire.count(b, LINES_MAX, "truces");
        List<TruceLine> truces = new ArrayList<>(n);
        for (int k = 0; k < n; k++)
            truces.add(new TruceLine(b.readInt(), b.readInt(),
                    WarWire.str(b, NAME_MAX), WarWire.str(b, NAME_MAX),
                    b.readLong(), b.readByte(), b.readBoolean()));
        n = WarWire.count(b, LINES_MAX, "statuses");
        List<StatusLine> statuses = new ArrayList<>(n);
        for (int k = 0; k < n; k++)
            statuses.add(new StatusLine(b.readInt(), WarWire.str(b, NAME_MAX), WarWire.str(b, OWNER_MAX),
                    b.readByte(), b.readLong()));
        n = WarWire.count(b, LINES_MAX, "map");
        List<MapNode> map = new ArrayList<>(n);
        for (int k = 0; k < n; k++)
            map.add(new MapNode(b.readInt(), WarWire.str(b, NAME_MAX),
                    WarWire.col(b), WarWire.col(b), b.readShort(), b.readShort()));
        return new BourgTreatiesPacket(filter, at, pacts, rivals, wars, truces, statuses, map);
    }

}
