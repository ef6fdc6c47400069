/*
 * Sends the client everything needed to open the editing drawer for one post. The codec writes the
 * dimension, the full entry through AnimPostEntry, the trimmed author and the token, then four
 * counts kept in 0..100000. After those come up to MAX_SUMMARY summary lines, up to MAX_WARNINGS
 * warning lines, and the refresh flag. The reader takes them back in the same order and applies
 * the same bounds, and the handler passes the packet to the current AnimPostReceiver on the main
 * thread.
 */
package com.solvinix.network.town.anim;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * SERVER -> client: open the drawer for one animation post. Carries
 * the complete entry, the author name, a token, group and region
 * counts, summary and warning lines, and a refresh flag.
 *
 * <p>Counts are clamped on both sides; line counts and lengths are
 * bounded on the wire.
 */
public record AnimPostOpenPacket(ResourceLocation dim, AnimPostEntry post,
                                 String author,
                                 int token,
                                 int groupOthers,
                                 int groupMax,
                                 int regionPosts,
                                 int regionMax,
                                 List<String> summary,
                                 List<String> warnings,
                                 boolean refresh)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AnimPostOpenPacket> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ranks", "anim_post_open"));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Maximum summary lines on the wire. */
    public static final int MAX_SUMMARY = 6;
    /** Maximum warning lines on the wire. */
    public static final int MAX_WARNINGS = 3;
    /** Maximum characters per line. */
    public static final int LINE_MAX = 96;
    /** Bounds the author name on the wire. */
    public static final int AUTHOR_MAX = 32;

    public static final StreamCodec<RegistryFriendlyByteBuf,
            AnimPostOpenPacket> STREAM_CODEC = StreamCodec.of(
        (buf, v) -> {
            buf.writeResourceLocation(v.dim());
            // The entry's own codec runs in the middle of the frame, so its read must consume
            // exactly what write produced, or every field after it is misread.
            AnimPostEntry.write(buf, v.post());
            buf.writeUtf(AnimPostEntry.trim(v.author(), AUTHOR_MAX),
                         AUTHOR_MAX);
            buf.writeInt(v.token());
            // Counts are clamped before sending so a negative one never becomes a five-byte
            // var-int: -5 goes out as 0 and 250000 as 100000. The reader clamps again whatever
            // arrives.
            buf.writeVarInt(bounded(v.groupOthers()));
            buf.writeVarInt(bounded(v.groupMax()));
            buf.writeVarInt(bounded(v.regionPosts()));
            buf.writeVarInt(bounded(v.regionMax()));
            writeLines(buf, v.summary(), MAX_SUMMARY);
            writeLines(buf, v.warnings(), MAX_WARNINGS);
            buf.writeBoolean(v.refresh());
        },
        buf -> new AnimPostOpenPacket(buf.readResourceLocation(),
            AnimPostEntry.read(buf),
            buf.readUtf(AUTHOR_MAX), buf.readInt(),
            bounded(buf.readVarInt()), bounded(buf.readVarInt()),
            bounded(buf.readVarInt()), bounded(buf.readVarInt()),
            readLines(buf, MAX_SUMMARY),
            readLines(buf, MAX_WARNINGS),
            buf.readBoolean()));

    /** Clamps a count into 0..100000. */
    private static int bounded(int v) { return AnimPostEntry.clamp(v, 0, 100_000); }

    /**
     * Null author and line lists become empty; the lists are kept as passed, not copied.
     */
    public AnimPostOpenPacket {
        author = author == null ? "" : author;
        summary = summary == null ? List.of() : summary;
        warnings = warnings == null ? List.of() : warnings;
    }

    public static void handle(AnimPostOpenPacket msg, IPayloadContext ctx) {
        // The receiver is fetched when the queued work runs, so NONE ignores the open until a
        // client receiver is set.
        ctx.enqueueWork(() -> AnimPostReceiver.get().onOpen(msg));
    }

    private static void writeLines(RegistryFriendlyByteBuf buf,
                                   List<String> lines, int maxRows) {
        // Lines beyond maxRows are dropped, and each line is cut to LINE_MAX characters so
        // writeUtf's bound is met.
        int n = lines == null ? 0 : Math.min(lines.size(), maxRows);
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            buf.writeUtf(AnimPostEntry.trim(lines.get(i), LINE_MAX),
                         LINE_MAX);
        }
    }

    private static List<String> readLines(RegistryFriendlyByteBuf buf,
                                          int maxRows) {
        // A row count above maxRows throws instead of being cut, and the returned list is
        // unmodifiable.
        int n = buf.readUnsignedByte();
        if (n > maxRows) {
            throw new IllegalArgumentException(
                "Too many animation post lines: " + n);
        }
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.readUtf(LINE_MAX));
        return List.copyOf(out);
    }
}
