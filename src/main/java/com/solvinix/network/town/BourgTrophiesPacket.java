/*
 * Carries a bourg's trophy display from server to client. It sends a header with the bourg id,
 * block coordinates and facing, then up to MAX trophy slots. STREAM_CODEC writes and reads the
 * fields in one fixed order, so a field added to one lambda must go at the same place in the
 * other. Decoding normalises what it reads: facing is folded into [0,4), colours into [0,16),
 * unknown kinds become PLAQUE, and the resulting list is immutable. handle hands the decoded
 * packet to TownRivalReceiver on the game thread.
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
 * Trophies shown for a bourg, server to client. The display's block position
 * (wx, wz, wy) and its facing in [0,4) travel as plain numbers.
 */
public record BourgTrophiesPacket(int bourgId, short wx, short wz, byte wy, byte facing,
                                  List<TrophyView> trophies) implements CustomPacketPayload {

    /** Most trophies one packet carries. */
    public static final int MAX = 9;
    /** Length caps of the text fields on the wire. */
    public static final int NAME_MAX = 32;
    public static final int LINE_MAX = 40;

    /** Trophy kinds. */
    public static final byte FANION = 0;
    public static final byte PLAQUE = 1;
    public static final byte EMPTY = 2;
    public static final byte WAR_STANDARD = 3;
    public static final byte WHITE_FLAG = 4;

    public static final CustomPacketPayload.Type<BourgTrophiesPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("ranks", "bourg_trophies"));

    /**
     * One trophy slot. {@code kind} is one of the kind bytes above;
     * {@code otherName}/{@code otherBg}/{@code otherFg} describe the other bourg's
     * banner, its colours clamped to [0,16) on decode; {@code line} is the engraved line.
     */
    public record TrophyView(byte kind, String otherName, byte otherBg, byte otherFg,
                             String line) {
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, BourgTrophiesPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeInt(v.bourgId());
                        buf.writeShort(v.wx());
                        buf.writeShort(v.wz());
                        buf.writeByte(v.wy());
                        buf.writeByte(v.facing());
                        // A null trophy list is sent as zero trophies rather than failing.
                        List<TrophyView> list = v.trophies() == null ? List.of() : v.trophies();
                        // The encoder refuses an over-long list instead of trimming it, so callers
                        // must cap their lists at MAX themselves. The count then fits in the
                        // single byte written next.
                        if (list.size() > MAX)
                            throw new IllegalArgumentException("Trophy list of " + list.size() + " (max " + MAX + ")");
                        buf.writeByte(list.size());
                        for (TrophyView t : list) {
                            buf.writeByte(t.kind());
                            // Text is clipped with TownFigure.clip before writeUtf, whose length
                            // cap would otherwise reject a name longer than NAME_MAX; the engraved
                            // line below is handled the same way with LINE_MAX.
                            buf.writeUtf(TownFigure.clip(t.otherName(), NAME_MAX), NAME_MAX);
                            buf.writeByte(t.otherBg());
                            buf.writeByte(t.otherFg());
                            buf.writeUtf(TownFigure.clip(t.line(), LINE_MAX), LINE_MAX);
                        }
                    },
                    buf -> {
                        int id = buf.readInt();
                        short wx = buf.readShort();
                        short wz = buf.readShort();
                        byte wy = buf.readByte();
                        // floorMod keeps the result in [0,4) even for a negative byte: a received
                        // -1 becomes 3 and a received 6 becomes 2.
                        byte facing = (byte) Math.floorMod(buf.readByte(), 4);
                        int n = buf.readUnsignedByte();
                        // Counts above MAX cannot come from this encoder, so they are rejected
                        // rather than letting the client allocate and parse up to 255 slots.
                        if (n > MAX) throw new IllegalArgumentException("Too many trophies: " + n);
                        List<TrophyView> out = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            byte k = buf.readByte();
                            // Any kind byte outside FANION..WHITE_FLAG, for example 7 or -1, is
                            // shown as a PLAQUE.
                            if (k < FANION || k > WHITE_FLAG) k = PLAQUE;
                            String name = buf.readUtf(NAME_MAX);
                            // Colours are folded into [0,16): a received 18 becomes 2 and -3
                            // becomes 13.
                            byte bg = (byte) Math.floorMod(buf.readByte(), 16);
                            byte fg = (byte) Math.floorMod(buf.readByte(), 16);
                            out.add(new TrophyView(k, name, bg, fg, buf.readUtf(LINE_MAX)));
                        }
                        return new BourgTrophiesPacket(id, wx, wz, wy, facing, List.copyOf(out));
                    }
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BourgTrophiesPacket msg, IPayloadContext ctx) {
        // enqueueWork runs the update on the client's main thread rather than on the network
        // thread.
        ctx.enqueueWork(() -> TownRivalReceiver.get().onTrophies(msg));
    }
}
