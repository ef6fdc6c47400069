/*
 * Sends an inn's full state from server to client and hands the decoded record to
 * TownInnClient.onPacket on the main thread. Header fields go out first. A counted list of cells
 * follows, four bytes each: three position bytes from cells and one from kinds. Then come start
 * and seed, then a counted list of members. The encoder trims both lists to MAX_CELLS and
 * MAX_MEMBERS, while the decoder throws on counts above them, so the two limits must change
 * together. Decoded records always hold non-null arrays and an immutable member list.
 */
package com.solvinix.network.town;

import com.solvinix.client.town.TownInnClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client : l'état d'une auberge d'un bourg (disposition optionnelle, porte, figurines).
 *
 * <p>Les cellules ne sont écrites que si {@code layout} est vrai ; longueurs de listes bornées
 * explicitement et validées au décodage. Chemin : {@link com.solvinix.client.town.TownInnClient#onPacket}.
 */
public record BourgInnPacket(int bourgId, byte kind, long key, int rev, boolean layout,
                             int doorX, int doorY, int doorZ,
                             byte[] cells, byte[] kinds, long start, int seed,
                             List<Member> members) implements CustomPacketPayload {

    /** Cellules max par auberge. */
    public static final int MAX_CELLS = 256;
    /** Figurines max par auberge. */
    public static final int MAX_MEMBERS = 16;

    /**
     * Role byte values carried in Member.role; the decoder passes role through unchecked, so
     * receivers may see values other than these three.
     */
    public static final byte ROLE_PATRON = 0;
    public static final byte ROLE_TAVERNIER = 1;
    public static final byte ROLE_HELPER = 2;

    /**
     * Une figurine de l'auberge : {@code fig} = rang (0..127) ; {@code seed} = tirage propre ;
     * {@code metier} = métier ; {@code role} = patron/tavernier/aide ; {@code seat} = place ;
     * {@code arrive}/{@code leave} = fenêtre de présence.
     */
    public record Member(byte fig, int seed, byte metier, byte role, byte seat,
                         long arrive, long leave) {}

    public static final Type<BourgInnPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_inn"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgInnPacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeInt(v.bourgId());
                buf.writeByte(v.kind());
                buf.writeLong(v.key());
                // rev, the cell count, start, arrive and leave use variable-length encoding, which
                // is short for small non-negative values; a negative long takes the full ten
                // bytes.
                buf.writeVarInt(v.rev());
                buf.writeBoolean(v.layout());
                buf.writeInt(v.doorX());
                buf.writeInt(v.doorY());
                buf.writeInt(v.doorZ());
                // The cell count is the smallest of MAX_CELLS, kinds.length and cells.length / 3,
                // or 0 when layout is false or kinds is null; for example, 10 cell bytes and 5
                // kinds give min(256, min(5, 3)) = 3 cells, and the leftover cell byte is dropped.
                int n = (v.layout() && v.kinds() != null) ? Math.min(MAX_CELLS, Math.min(v.kinds().length, v.cells().length / 3)) : 0;
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) {
                    buf.writeByte(v.cells()[i * 3]);
                    buf.writeByte(v.cells()[i * 3 + 1]);
                    buf.writeByte(v.cells()[i * 3 + 2]);
                    buf.writeByte(v.kinds()[i]);
                }
                buf.writeVarLong(v.start());
                buf.writeInt(v.seed());
                List<Member> ms = v.members() == null ? List.of() : v.members();
                int m = Math.min(MAX_MEMBERS, ms.size());
                // m is at most 16, so a single byte holds it; the decoder reads it back unsigned.
                buf.writeByte(m);
                for (int i = 0; i < m; i++) {
                    Member e = ms.get(i);
                    buf.writeByte(e.fig());
                    buf.writeInt(e.seed());
                    buf.writeByte(e.metier());
                    buf.writeByte(e.role());
                    buf.writeByte(e.seat());
                    buf.writeVarLong(e.arrive());
                    buf.writeVarLong(e.leave());
                }
            },
            buf -> {
                int id = buf.readInt();
                byte kind = buf.readByte();
                long key = buf.readLong();
                int rev = buf.readVarInt();
                boolean layout = buf.readBoolean();
                int dx = buf.readInt();
                int dy = buf.readInt();
                int dz = buf.readInt();
                int n = buf.readVarInt();
                // A count outside 0..MAX_CELLS aborts decoding before the arrays are allocated.
                if (n < 0 || n > MAX_CELLS) {
                    throw new IllegalArgumentException("Too many inn cells: " + n);
                }
                // With layout false the sender wrote 0, so both arrays come out empty rather than
                // null.
                byte[] cells = new byte[n * 3];
                byte[] kinds = new byte[n];
                for (int i = 0; i < n; i++) {
                    cells[i * 3] = buf.readByte();
                    cells[i * 3 + 1] = buf.readByte();
                    cells[i * 3 + 2] = buf.readByte();
                    kinds[i] = buf.readByte();
                }
                long start = buf.readVarLong();
                int seed = buf.readInt();
                int m = buf.readUnsignedByte();
                if (m > MAX_MEMBERS) {
                    throw new IllegalArgumentException("Too many inn members: " + m);
                }
                List<Member> ms = new ArrayList<>(m);
                for (int i = 0; i < m; i++) {
                    // Masking keeps fig in 0..127 whatever the byte; for example, a received 200
                    // becomes 72.
                    byte fig = (byte) (buf.readUnsignedByte() & 127);
                    int sd = buf.readInt();
                    // Read as unsigned 0..255 before TownFigure.metierOrDefault turns it into the
                    // stored byte.
                    byte metier = TownFigure.metierOrDefault(buf.readUnsignedByte());
                    byte role = buf.readByte();
                    byte seat = buf.readByte();
                    long arrive = buf.readVarLong();
                    long leave = buf.readVarLong();
                    // Fenêtre cohérente côté codec (leave >= arrive).
                    ms.add(new Member(fig, sd, metier, role, seat, arrive, Math.max(arrive, leave)));
                }
                // List.copyOf gives an immutable member list, so handlers cannot modify it.
                return new BourgInnPacket(id, kind, key, rev, layout, dx, dy, dz, cells, kinds, start, seed, List.copyOf(ms));
            }
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BourgInnPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownInnClient.onPacket(msg));
    }
}
