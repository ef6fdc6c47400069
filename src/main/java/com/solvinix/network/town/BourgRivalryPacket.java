/*
 * Carries one bourg's rivalry screen from server to client as a single payload, serialized by
 * write and rebuilt by read through STREAM_CODEC. write emits the fields in a fixed order: header,
 * vigor lines, champion and its choices, rivalries, proposals, joutes, candidates, palmares, arena
 * line, notice and flags. Each list is prefixed by a one-byte count that cap checks. read must
 * consume exactly that order, checks each count with count before allocating, and clamps colours,
 * level, friendship, fanion, kind and state bytes into their ranges. handle then queues the
 * decoded packet to TownRivalReceiver.
 */
package com.solvinix.network.town;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * ──────────────────────────────────────────────────────────────────────────────
 *  Serveur → client : la rivalité d'un bourg en un coup d'œil — sa vigueur et
 *  son détail, son champion et les choix possibles, les rivalités en cours,
 *  les propositions, les joutes, les bourgs candidats, le palmarès, la ligne
 *  d'arène, une notice et des {@link #flags}.
 *  Chaque liste est bornée à l'écriture comme à la lecture.
 * ──────────────────────────────────────────────────────────────────────────────
 */
public record BourgRivalryPacket(
        int bourgId,
        boolean viewerIsOwner,
        short vigueur,
        List<VigorLine> vigor,
        String champion,
        List<ChampionChoice> champions,
        List<RivalryView> rivals,
        List<ProposalView> proposals,
        List<JouteView> joutes,
        List<CandidateView> candidates,
        List<String> palmares,
        String arenaLine,
        String notice,
        byte flags                          // F_CAN_HOST | F_SKIRMISH | F_ARENA_OK | F_BEST_ENEMIES
) implements CustomPacketPayload {

    /**
     * Bits of flags are powers of two so several can share the one byte, e.g. F_CAN_HOST |
     * F_ARENA_OK gives 5; the codec copies the byte as is, unknown bits included.
     */
    public static final byte F_CAN_HOST       = 1;
    public static final byte F_SKIRMISH       = 2;
    public static final byte F_ARENA_OK       = 4;
    public static final byte F_BEST_ENEMIES   = 8;

    /**
     * Per-list ceilings used by cap on write and by count on read; each must stay at or below 255
     * because the count travels as one byte and is read back unsigned.
     */
    public static final int VIGOR_MAX        = 8;
    public static final int CHAMPIONS_MAX   = 8;
    public static final int RIVALS_MAX      = 3;
    public static final int PROPOSALS_MAX   = 6;
    public static final int JOUTES_MAX      = 4;
    public static final int CANDIDATES_MAX  = 8;
    public static final int PALMARES_MAX    = 6;

    /** Une ligne de la vigueur : libellé, points et infobulle. */
    public record VigorLine(String label, short pts, String tip) {}

    /**
     * A champion option: figId is copied byte for byte, label is bounded to 40 characters on both
     * sides.
     */
    public record ChampionChoice(byte figId, String label) {}

    /**
     * Une rivalité vue du joueur. [bg,fg] : les couleurs de l'AUTRE bourg.
     */
    public record RivalryView(
            UUID other, String otherBourg, String otherOwner, byte bg, byte fg,
            byte level, short pts, short nextAt,          // niveau borné à 0..5 au décodage
            byte winsMe, byte winsThem, byte skMe, byte skThem,
            byte streak,
            byte fanion,                                   // 0..2
            String fanionLine,
            long nextJouteAt,
            boolean canRevanche,
            byte friendship,                               // 0..5
            boolean ranked
    ) {}

    /** Une proposition ; [bg,fg] : les couleurs de l'autre bourg. */
    public record ProposalView(
            byte kind,                          // 0..3
            UUID other,                         // null si absent
            String otherBourg, String otherOwner,
            byte bg, byte fg,
            long at, long expires,
            int jouteId,
            boolean atHome
    ) {}

    /** Une joute, avec les couleurs de l'hôte et de l'invité. */
    public record JouteView(
            int id, String hostBourg, String guestBourg,
            byte hbg, byte hfg, byte gbg, byte gfg,
            long at, byte state,                // 0..4
            String line
    ) {}

    /** Un bourg candidat, sa distance et sa direction. */
    public record CandidateView(int bourgId, String name, String owner,
            byte bg, byte fg, int dist, String dir, byte friendship, byte state) {}

    /**
     * Payload id ranks:bourg_rivalry, returned by type(); both sides must use this same id to pair
     * the payload with STREAM_CODEC.
     */
    public static final CustomPacketPayload.Type<BourgRivalryPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("ranks", "bourg_rivalry"));

    /**
     * Binds write and read, which must stay field-for-field in the same order, or every field
     * after the first mismatch is decoded from the wrong bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BourgRivalryPacket> STREAM_CODEC =
            StreamCodec.of(BourgRivalryPacket::write, BourgRivalryPacket::read);

    /**
     * Clips the string with TownFigure.clip and passes the same max to writeUtf, which refuses
     * longer strings; the matching readUtf calls in read use the same limit per field.
     */
    private static void str(FriendlyByteBuf b, String s, int max) { b.writeUtf(TownFigure.clip(s, max), max); }

    /**
     * Nullable UUID: a presence boolean, then the UUID only when present, so null costs a single
     * byte.
     */
    private static void uuid(FriendlyByteBuf b, UUID u) {
        b.writeBoolean(u != null);
        if (u != null) b.writeUUID(u);
    }

    /**
     * Mirror of the writer: reads the presence flag first and returns null when it is false,
     * leaving the buffer just after that flag.
     */
    private static UUID uuid(FriendlyByteBuf b) {
        return b.readBoolean() ? b.readUUID() : null;
    }

    /** Couleur du wire bornée à 0..15. */
    private static byte col(FriendlyByteBuf b) {
        // floorMod keeps the result in 0..15 even for negative bytes: -1 becomes 15, 20 becomes 4.
        return (byte) Math.floorMod(b.readByte(), 16);
    }

    /**
     * Lit le compteur d'une liste et le borne : un compte hors limite (paquet
     * forgé) est refusé avant toute allocation.
     */
    private static int count(FriendlyByteBuf b, int max, String what) {
        // Read unsigned as 0..255, so a count byte of 200 stays 200 and is rejected here instead
        // of turning negative and slipping past the check.
        int n = b.readUnsignedByte();
        if (n > max) throw new IllegalArgumentException(
                "Too many rivalry " + what + ": " + n);
        return n;
    }

    /**
     * Valide une liste à l'écriture : null donne une liste vide, une liste
     * plus longue que le max lève une exception.
     */
    private static <T> java.util.List<T> cap(java.util.List<T> l, int max, String what) {
        // A null list is sent as an empty one: count byte 0, and read yields an empty list.
        if (l == null) return java.util.List.of();
        // Throws instead of truncating, so an oversized list fails while encoding; e.g. four
        // rivals against RIVALS_MAX 3 throws.
        if (l.size() > max) throw new IllegalArgumentException(
                "Rivalry " + what + " list of " + l.size() + " (max " + max + ")");
        return l;
    }

    /**
     * Every scalar and string is written in the order read consumes it; colours and small enum
     * bytes go out raw and are bounded only on read.
     */
    private static void write(RegistryFriendlyByteBuf b, BourgRivalryPacket v) {
        b.writeInt(v.bourgId());
        b.writeBoolean(v.viewerIsOwner());
        b.writeShort(v.vigueur());
        java.util.List<VigorLine> vg = cap(v.vigor(), VIGOR_MAX, "vigor");
        b.writeByte(vg.size());
        for (VigorLine l : vg) {
            // Label up to 24 characters, tip up to 80; read uses the same limits.
            str(b, l.label(), 24);
            b.writeShort(l.pts());
            str(b, l.tip(), 80);
        }

        // The current champion is a single string outside the list, bounded to 48.
        str(b, v.champion(), 48);
        java.util.List<ChampionChoice> ch = cap(v.champions(), CHAMPIONS_MAX, "champions");
        b.writeByte(ch.size());
        for (ChampionChoice c : ch) { b.writeByte(c.figId()); str(b, c.label(), 40); }

        java.util.List<RivalryView> rv = cap(v.rivals(), RIVALS_MAX, "rivals");
        b.writeByte(rv.size());
        for (RivalryView r : rv) {
            // Rivalry entry order is UUID, names, colours, level, points, threshold, four win
            // counters, streak, fanion and its line, next joute time, revanche, friendship,
            // ranked; read depends on it.
            uuid(b, r.other());
            str(b, r.otherBourg(), 32);
            str(b, r.otherOwner(), 16);
            b.writeByte(r.bg());
            b.writeByte(r.fg());
            b.writeByte(r.level());
            b.writeShort(r.pts());
            b.writeShort(r.nextAt());
            b.writeByte(r.winsMe());
            b.writeByte(r.winsThem());
            b.writeByte(r.skMe());
            b.writeByte(r.skThem());
            b.writeByte(r.streak());
            b.writeByte(r.fanion());
            str(b, r.fanionLine(), 60);
            b.writeLong(r.nextJouteAt());
            b.writeBoolean(r.canRevanche());
            b.writeByte(r.friendship());
            b.writeBoolean(r.ranked());
        }

        java.util.List<ProposalView> pv = cap(v.proposals(), PROPOSALS_MAX, "proposals");
        b.writeByte(pv.size());
        for (ProposalView p : pv) {
            // For a proposal, kind comes before the UUID, unlike a rivalry entry where the UUID
            // comes first.
            b.writeByte(p.kind());
            uuid(b, p.other());
            str(b, p.otherBourg(), 32);
            str(b, p.otherOwner(), 16);
            b.writeByte(p.bg());
            b.writeByte(p.fg());
            b.writeLong(p.at());
            b.writeLong(p.expires());
            b.writeInt(p.jouteId());
            b.writeBoolean(p.atHome());
        }

        java.util.List<JouteView> jv = cap(v.joutes(), JOUTES_MAX, "joutes");
        b.writeByte(jv.size());
        for (JouteView j : jv) {
            b.writeInt(j.id());
            str(b, j.hostBourg(), 32);
            str(b, j.guestBourg(), 32);
            b.writeByte(j.hbg());
            b.writeByte(j.hfg());
            b.writeByte(j.gbg());
            b.writeByte(j.gfg());
            b.writeLong(j.at());
            // state is sent raw; read maps anything outside 0..4 to 4.
            b.writeByte(j.state());
            str(b, j.line(), 80);
        }

        java.util.List<CandidateView> cv = cap(v.candidates(), CANDIDATES_MAX, "candidates");
        b.writeByte(cv.size());
        for (CandidateView c : cv) {
            b.writeInt(c.bourgId());
            str(b, c.name(), 32);
            str(b, c.owner(), 16);
            b.writeByte(c.bg());
            b.writeByte(c.fg());
            // A negative distance is sent as 0, e.g. -7 becomes 0, so dist decoded from this
            // writer is never negative.
            b.writeVarInt(Math.max(0, c.dist()));
            str(b, c.dir(), 12);
            b.writeByte(c.friendship());
            b.writeByte(c.state());
        }

        // Each palmares entry is bounded to 60 characters; arenaLine (60) and notice (80) follow
        // as single strings, and flags ends the payload.
        java.util.List<String> pal = cap(v.palmares(), PALMARES_MAX, "palmares");
        b.writeByte(pal.size());
        for (String s : pal) str(b, s, 60);
        str(b, v.arenaLine(), 60);
        str(b, v.notice(), 80);
        b.writeByte(v.flags());
    }

    /**
     * Rebuilds the packet in write's order; any count above its ceiling or string past its limit
     * throws, aborting decoding of the whole packet.
     */
    private static BourgRivalryPacket read(RegistryFriendlyByteBuf b) {
        int id = b.readInt();
        boolean owner = b.readBoolean();
        short vig = b.readShort();
        int n = count(b, VIGOR_MAX, "vigor");
        // Capacity comes from the already bounded count, so a forged count cannot force a large
        // allocation.
        java.util.List<VigorLine> vg = new java.util.ArrayList<>(n);
        // Constructor arguments are evaluated left to right, so label, pts and tip are read in the
        // order write emitted them.
        for (int i = 0; i < n; i++) vg.add(new VigorLine(b.readUtf(24), b.readShort(), b.readUtf(80)));
        String champion = b.readUtf(48);
        n = count(b, CHAMPIONS_MAX, "champions");
        java.util.List<ChampionChoice> ch = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) ch.add(new ChampionChoice(b.readByte(), b.readUtf(40)));
        n = count(b, RIVALS_MAX, "rivals");
        java.util.List<RivalryView> rv = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID other = uuid(b);
            String ob = b.readUtf(32);
            String oo = b.readUtf(16);
            // couleurs bornées à 0..15 au décodage
            byte bg = col(b);
            byte fg = col(b);
            // Level clamped to 0..5: 9 becomes 5, -3 becomes 0.
            byte level = (byte) Math.max(0, Math.min(5, b.readByte())); // niveau borné à 0..5
            short pts = b.readShort();
            short next = b.readShort();
            byte wm = b.readByte();
            byte wt = b.readByte();
            byte sm = b.readByte();
            byte st = b.readByte();
            byte streak = b.readByte();
            byte fan = b.readByte();
            if (fan < 0 || fan > 2) fan = 0; // fanion hors plage ⇒ 0
            String fl = b.readUtf(60);
            long nj = b.readLong();
            boolean rev = b.readBoolean();
            // Friendship is clamped like level, to 0..5.
            byte fr = (byte) Math.max(0, Math.min(5, b.readByte()));
            // The readBoolean in the argument list reads ranked, the last field written for a
            // rivalry; moving it ahead of the earlier reads would shift every later field.
            rv.add(new RivalryView(other, ob, oo, bg, fg, level, pts, next,
                    wm, wt, sm, st, streak, fan, fl, nj, rev, fr, b.readBoolean()));
        }
        n = count(b, PROPOSALS_MAX, "proposals");
        java.util.List<ProposalView> pv = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            byte k = b.readByte();
            if (k < 0 || k > 3) k = 0; // genre hors plage ⇒ 0
            UUID other = uuid(b);
            String ob = b.readUtf(32);
            String oo = b.readUtf(16);
            byte bg = col(b);
            byte fg = col(b);
            // at, expires, jouteId and atHome are read inline; left-to-right argument evaluation
            // keeps them in write order.
            pv.add(new ProposalView(k, other, ob, oo, bg, fg, b.readLong(), b.readLong(), b.readInt(), b.readBoolean()));
        }
        n = count(b, JOUTES_MAX, "joutes");
        java.util.List<JouteView> jv = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int id2 = b.readInt();
            String hb = b.readUtf(32);
            String gb = b.readUtf(32);
            byte hbg = col(b);
            byte hfg = col(b);
            byte gbg = col(b);
            byte gfg = col(b);
            long at = b.readLong();
            byte st = b.readByte();
            if (st < 0 || st > 4) st = 4; // état hors plage ⇒ 4
            jv.add(new JouteView(id2, hb, gb, hbg, hfg, gbg, gfg, at, st, b.readUtf(80)));
        }
        n = count(b, CANDIDATES_MAX, "candidates");
        java.util.List<CandidateView> cv = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int bid = b.readInt();
            String name = b.readUtf(32);
            String ow = b.readUtf(16);
            byte bg = col(b);
            byte fg = col(b);
            int dist = b.readVarInt();
            String dir = b.readUtf(12);
            // Candidate friendship uses the same 0..5 clamp as a rivalry.
            byte fr = (byte) Math.max(0, Math.min(5, b.readByte()));
            byte st = b.readByte();
            if (st < 0 || st > 4) st = 0; // état hors plage ⇒ 0
            cv.add(new CandidateView(bid, name, ow, bg, fg, dist, dir, fr, st));
        }
        n = count(b, PALMARES_MAX, "palmares");
        java.util.List<String> pal = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) pal.add(b.readUtf(60));
        String arena = b.readUtf(60);
        String notice = b.readUtf(80);
        byte flags = b.readByte();
        // Every list is wrapped with List.copyOf, so the receiver gets unmodifiable lists.
        return new BourgRivalryPacket(id, owner, vig, java.util.List.copyOf(vg), champion,
                java.util.List.copyOf(ch), java.util.List.copyOf(rv), java.util.List.copyOf(pv),
                java.util.List.copyOf(jv), java.util.List.copyOf(cv), java.util.List.copyOf(pal),
                arena, notice, flags);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgRivalryPacket msg, IPayloadContext ctx) {
        // enqueueWork runs the callback on the receiving side's main thread rather than the
        // network thread, where TownRivalReceiver.get() takes the packet.
        ctx.enqueueWork(() -> TownRivalReceiver.get().onRivalry(msg));
    }
}
