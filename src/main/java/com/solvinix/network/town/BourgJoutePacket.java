/*
 * Describes one joust between two bourgs for the client, covering state, arena geometry, team
 * names, colours, champions, score, round data, support values and a text line. Encoder and
 * decoder walk the fields in one fixed order. Strings are clipped and bounded, round kinds are
 * prefixed by their count, and the next tick goes out as a varlong. The decoder repairs bad state
 * and colour values rather than rejecting them, but throws on a round-kinds count above
 * ROUNDS_MAX. handle passes the record to the onJoute method of the TownRivalReceiver instance on
 * the main thread.
 */
package com.solvinix.network.town;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * État d'une joute entre deux bourgs : état, arène, noms et couleurs des deux camps, champions,
 * score, manches, soutiens, camp du joueur, prochain tick et ligne de texte (≤ 80).
 *
 * <p>Au décodage, un état hors {@link #ANNOUNCED}..{@link #CANCELLED} devient {@link #CANCELLED},
 * les couleurs sont ramenées à 0..15 et le nombre de manches est borné à {@link #ROUNDS_MAX}.
 * Chemin : {@code TownRivalReceiver#onJoute}.
 */
public record BourgJoutePacket(int bourgId, int jouteId, byte state,
                               short ax, short az, byte ay, byte yaw, byte w, byte d,
                               short bx, short bz,
                               String hostName, String guestName,
                               byte hostBg, byte hostFg, byte guestBg, byte guestFg,
                               String hostChampion, String guestChampion,
                               byte scoreHost, byte scoreGuest, byte round, byte rounds,
                               byte[] roundKinds,
                               byte pctHost, byte supportHost, byte supportGuest,
                               byte viewerSide, long nextTick, String line)
        implements CustomPacketPayload {

    /**
     * State codes in order; the decoder's range check relies on ANNOUNCED being the lowest and
     * CANCELLED the highest, so any new state must fall inside that range.
     */
    public static final byte ANNOUNCED = 0;
    public static final byte GATHER = 1;
    public static final byte RUNNING = 2;
    public static final byte SUSPENDED = 3;
    public static final byte DONE = 4;
    public static final byte CANCELLED = 5;

    public static final int NAME_MAX = 32;
    public static final int LINE_MAX = 80;
    /**
     * Caps the length of roundKinds on the wire, not the rounds field, which is sent as is.
     */
    public static final int ROUNDS_MAX = 4;

    public static final Type<BourgJoutePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_joute"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgJoutePacket> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeInt(v.bourgId());
                buf.writeInt(v.jouteId());
                buf.writeByte(v.state());
                buf.writeShort(v.ax());
                buf.writeShort(v.az());
                buf.writeByte(v.ay());
                buf.writeByte(v.yaw());
                buf.writeByte(v.w());
                buf.writeByte(v.d());
                buf.writeShort(v.bx());
                buf.writeShort(v.bz());
                buf.writeUtf(TownFigure.clip(v.hostName(), NAME_MAX), NAME_MAX);
                buf.writeUtf(TownFigure.clip(v.guestName(), NAME_MAX), NAME_MAX);
                buf.writeByte(v.hostBg());
                buf.writeByte(v.hostFg());
                buf.writeByte(v.guestBg());
                buf.writeByte(v.guestFg());
                buf.writeUtf(TownFigure.clip(v.hostChampion(), NAME_MAX), NAME_MAX);
                buf.writeUtf(TownFigure.clip(v.guestChampion(), NAME_MAX), NAME_MAX);
                buf.writeByte(v.scoreHost());
                buf.writeByte(v.scoreGuest());
                buf.writeByte(v.round());
                buf.writeByte(v.rounds());
                // A null roundKinds is sent as an empty list, and more than four kinds are cut to
                // the first four.
                byte[] k = v.roundKinds() == null ? new byte[0] : v.roundKinds();
                int n = Math.min(ROUNDS_MAX, k.length);
                buf.writeByte(n);
                for (int i = 0; i < n; i++) buf.writeByte(k[i]);
                buf.writeByte(v.pctHost());
                buf.writeByte(v.supportHost());
                buf.writeByte(v.supportGuest());
                buf.writeByte(v.viewerSide());
                // A negative next tick is sent as 0, which keeps the varlong short; the decoder
                // does not clamp it.
                buf.writeVarLong(Math.max(0, v.nextTick()));
                buf.writeUtf(TownFigure.clip(v.line(), LINE_MAX), LINE_MAX);
            },
            buf -> {
                int id = buf.readInt();
                int joute = buf.readInt();
                byte state = buf.readByte();
                // Mapping unknown codes to CANCELLED means a byte such as 9 or -1 reads as a
                // cancelled joust instead of failing the whole packet.
                if (state < ANNOUNCED || state > CANCELLED) state = CANCELLED; // état inconnu : annulée
                short ax = buf.readShort();
                short az = buf.readShort();
                byte ay = buf.readByte();
                byte yaw = buf.readByte();
                byte w = buf.readByte();
                byte d = buf.readByte();
                short bx = buf.readShort();
                short bz = buf.readShort();
                String hn = buf.readUtf(NAME_MAX);
                String gn = buf.readUtf(NAME_MAX);
                // floorMod keeps each colour in 0..15 even for negative bytes; for example, -1
                // becomes 15 and 20 becomes 4.
                byte hbg = (byte) Math.floorMod(buf.readByte(), 16);
                byte hfg = (byte) Math.floorMod(buf.readByte(), 16);
                byte gbg = (byte) Math.floorMod(buf.readByte(), 16);
                byte gfg = (byte) Math.floorMod(buf.readByte(), 16);
                String hc = buf.readUtf(NAME_MAX);
                String gc = buf.readUtf(NAME_MAX);
                byte sh = buf.readByte();
                byte sg = buf.readByte();
                // round and rounds are passed through unchecked and are not compared with the
                // length of roundKinds.
                byte round = buf.readByte();
                byte rounds = buf.readByte();
                // Read unsigned, so the count is in 0..255 before the check; the encoder never
                // writes more than ROUNDS_MAX.
                int n = buf.readUnsignedByte();
                if (n > ROUNDS_MAX) throw new IllegalArgumentException("Too many joute rounds: " + n);
                // The decoded array is never null, even when the sender had none.
                byte[] kinds = new byte[n];
                for (int i = 0; i < n; i++) kinds[i] = buf.readByte();
                byte pct = buf.readByte();
                byte suh = buf.readByte();
                byte sug = buf.readByte();
                byte side = buf.readByte();
                long next = buf.readVarLong();
                String line = buf.readUtf(LINE_MAX);
                // Constructor arguments follow the record component order, which matches the write
                // order above; any new field must be added to the encoder, the decoder and this
                // call at the same position.
                return new BourgJoutePacket(id, joute, state, ax, az, ay, yaw, w, d, bx, bz,
                        hn, gn, hbg, hfg, gbg, gfg, hc, gc, sh, sg, round, rounds, kinds,
                        pct, suh, sug, side, next, line);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgJoutePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TownRivalReceiver.get().onJoute(msg));
    }
}
