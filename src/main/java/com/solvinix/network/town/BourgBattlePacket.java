/*
 * Carries a snapshot of one bourg battle from the server to the client, where handle queues it
 * with enqueueWork and hands it to the diplomacy receiver's onBattle. The STREAM_CODEC is built
 * from write and read, which must walk the fields in the same order and with the same widths. The
 * layout is a fixed header, then a bounded list of finished rounds, then a bounded list of vigour
 * lines, and then the trailing line, yaw, war tally, flag offset and server clock. Strings go
 * through WarWire.str with a per-field length cap, and list lengths go through WarWire.count with
 * ROUNDS_MAX or VIGOR_MAX, so any new field must be placed identically on both sides.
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
 * Server -> client: a snapshot of a bourg battle's state (phase, round, scores,
 * orders, cue, finished rounds and vigour lines), handed to the client's
 * diplomacy receiver.
 */
public record BourgBattlePacket(int warId, int bourgId, int mastX, int mastY, int mastZ, byte radius,
                                byte circle, String attacker, String defender,
                                byte bgA, byte fgA, byte bgD, byte fgD,
                                byte phase, byte round, long phaseEndsAt,
                                byte scoreA, byte scoreD, byte gauge,
                                short holdA, short holdD, byte orderA, byte orderD,
                                byte mySide, byte myOrder, boolean registered,
                                byte palisade, byte ramHits, byte ladders,
                                byte cue, int cueSeq,
                                List<RoundView> rounds, List<VigorView> vigor,
                                String line, byte attackYaw, boolean contested,
                                byte warWinsA, byte warWinsD, byte warWinsNeeded,
                                short fanionDX, short fanionDZ,
                                long serverNow) implements CustomPacketPayload {

    // ---- phases -------------------------------------------------------------------
    public static final byte GATHER = 0, ORDERS = 1, ROUND = 2, ROUND_END = 3, END = 4, DONE = 5;
    /**
     * Round kinds start at 1, so 0 names no round kind in the round field.
     */
    public static final byte R_AVANT_GARDE = 1, R_ASSAUT = 2, R_FANION = 3, R_DUEL = 4;

    // ---- cue lane -------------------------------------------------------------------
    public static final byte CUE_NONE = 0, CUE_VOLLEY = 1, CUE_BOUM = 2, CUE_PAF = 3,
            CUE_STARS = 4, CUE_BONG = 5, CUE_CHEER = 6, CUE_ROUND_END = 7,
            CUE_ORDERS = 8, CUE_KO = 9, CUE_SHIELDS = 10, CUE_LADDER = 11;

    /**
     * These caps are passed on both write and read: at most 4 round lines and 16 vigour lines,
     * team names of 32 characters, the free line and each round's reason of 120 characters, and
     * vigour labels of 40.
     */
    public static final int ROUNDS_MAX = 4;
    public static final int VIGOR_MAX = 16;
    public static final int NAME_MAX = 32;
    public static final int LINE_MAX = 120;
    public static final int LABEL_MAX = 40;

    /** One finished round's score line: [round, ptsA, ptsD, "why"]. */
    public record RoundView(byte round, byte ptsA, byte ptsD, String why) {
    }

    /** One vigour line: side, label and points. */
    public record VigorView(byte side, String label, short pts) {
    }

    public static final Type<BourgBattlePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_battle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgBattlePacket> STREAM_CODEC =
            StreamCodec.of(BourgBattlePacket::write, BourgBattlePacket::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork defers the call to the client's main thread, so onBattle never runs on the
     * network thread.
     */
    public static void handle(BourgBattlePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownDiplomacyReceiver.get().onBattle(msg));
    }

    /**
     * The order of these calls defines the wire layout, and read must consume exactly the same
     * sequence. warId and cueSeq go as varints, so values under 128 take one byte, while the bourg
     * id and mast coordinates always take four bytes each.
     */
    private static void write(RegistryFriendlyByteBuf b, BourgBattlePacket v) {
        b.writeVarInt(v.warId());
        b.writeInt(v.bourgId());
        b.writeInt(v.mastX());
        b.writeInt(v.mastY());
        b.writeInt(v.mastZ());
        b.writeByte(v.radius());
        b.writeByte(v.circle());
        // Both team names are bounded by NAME_MAX through WarWire.str, and read passes the same
        // cap.
        WarWire.str(b, v.attacker(), NAME_MAX);
        WarWire.str(b, v.defender(), NAME_MAX);
        b.writeByte(v.bgA());
        b.writeByte(v.fgA());
        b.writeByte(v.bgD());
        b.writeByte(v.fgD());
        b.writeByte(v.phase());
        b.writeByte(v.round());
        b.writeLong(v.phaseEndsAt());
        b.writeByte(v.scoreA());
        b.writeByte(v.scoreD());
        b.writeByte(v.gauge());
        b.writeShort(v.holdA());
        b.writeShort(v.holdD());
        b.writeByte(v.orderA());
        b.writeByte(v.orderD());
        b.writeByte(v.mySide());
        b.writeByte(v.myOrder());
        b.writeBoolean(v.registered());
        b.writeByte(v.palisade());
        b.writeByte(v.ramHits());
        b.writeByte(v.ladders());
        b.writeByte(v.cue());
        b.writeVarInt(v.cueSeq());
        // n comes from WarWire.count, given the list and ROUNDS_MAX. Exactly n entries follow,
        // each as round, ptsA, ptsD and a reason of up to LINE_MAX characters, and read pairs this
        // with WarWire.count(b, ROUNDS_MAX, ...).
        int n = WarWire.count(b, v.rounds(), ROUNDS_MAX);
        for (int i = 0; i < n; i++) {
            RoundView r = v.rounds().get(i);
            b.writeByte(r.round());
            b.writeByte(r.ptsA());
            b.writeByte(r.ptsD());
            WarWire.str(b, r.why(), LINE_MAX);
        }
        // Each vigour entry is written as a side byte, a label of up to LABEL_MAX characters and a
        // short of points, which is the order the VigorView constructor call in read consumes.
        n = WarWire.count(b, v.vigor(), VIGOR_MAX);
        for (int i = 0; i < n; i++) {
            VigorView g = v.vigor().get(i);
            b.writeByte(g.side());
            WarWire.str(b, g.label(), LABEL_MAX);
            b.writeShort(g.pts());
        }
        // The trailing fields after the two lists must stay in this order, because read takes them
        // inline in its final constructor call.
        WarWire.str(b, v.line(), LINE_MAX);
        b.writeByte(v.attackYaw());
        b.writeBoolean(v.contested());
        b.writeByte(v.warWinsA());
        b.writeByte(v.warWinsD());
        b.writeByte(v.warWinsNeeded());
        b.writeShort(v.fanionDX());
        b.writeShort(v.fanionDZ());
        b.writeLong(v.serverNow());
    }

    /**
     * Fields up to the lists are read into locals in write's order. The fields after the vigour
     * list are read inside the constructor call, which only works because Java evaluates arguments
     * left to right.
     */
    private static BourgBattlePacket read(RegistryFriendlyByteBuf b) {
        int war = b.readVarInt();
        int bourg = b.readInt();
        int x = b.readInt(), y = b.readInt(), z = b.readInt();
        byte radius = b.readByte();
        byte circle = b.readByte();
        String an = WarWire.str(b, NAME_MAX);
        String dn = WarWire.str(b, NAME_MAX);
        // The four colour bytes are read through WarWire.col in the order bgA, fgA, bgD, fgD,
        // matching the four writeByte calls in write.
        byte bga = WarWire.col(b), fga = WarWire.col(b), bgd = WarWire.col(b), fgd = WarWire.col(b);
        byte phase = b.readByte();
        byte round = b.readByte();
        long ends = b.readLong();
        byte sa = b.readByte(), sd = b.readByte(), gauge = b.readByte();
        short ha = b.readShort(), hd = b.readShort();
        byte oa = b.readByte(), od = b.readByte();
        byte side = b.readByte(), mine = b.readByte();
        boolean reg = b.readBoolean();
        byte pal = b.readByte(), ram = b.readByte(), lad = b.readByte();
        byte cue = b.readByte();
        int seq = b.readVarInt();
        // The round count is read back through WarWire.count with the same ROUNDS_MAX bound, and
        // the list is presized to that count.
        int n = WarWire.count(b, ROUNDS_MAX, "battle rounds");
        List<RoundView> rounds = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            rounds.add(new RoundView(b.readByte(), b.readByte(), b.readByte(), WarWire.str(b, LINE_MAX)));
        }
        n = WarWire.count(b, VIGOR_MAX, "battle vigour");
        List<VigorView> vig = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            vig.add(new VigorView(b.readByte(), WarWire.str(b, LABEL_MAX), b.readShort()));
        }
        // Argument order here doubles as read order: line, attackYaw, contested, the three war-win
        // bytes, fanionDX, fanionDZ and serverNow, exactly as write emits them.
        return new BourgBattlePacket(war, bourg, x, y, z, radius, circle, an, dn, bga, fga, bgd, fgd,
                phase, round, ends, sa, sd, gauge, ha, hd, oa, od, side, mine, reg,
                pal, ram, lad, cue, seq, rounds, vig, WarWire.str(b, LINE_MAX), b.readByte(),
                b.readBoolean(), b.readByte(), b.readByte(), b.readByte(),
                b.readShort(), b.readShort(), b.readLong());
    }
}
