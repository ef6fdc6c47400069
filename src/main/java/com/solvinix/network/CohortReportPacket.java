/*
 * Sends a retention report from server to client: header counts, up to 26 weekly cohort rows with
 * twelve metric values and twelve pooled values each, a ten-step funnel, grade, box and session
 * histograms, and two trailing counts. The handler passes the report to RetourClient.onCohorts on
 * the client thread. write and read must walk the fields in exactly the same order. Every int
 * array goes through the ints pair, which shifts each value by one so -1 ("no value") is written
 * as 0. The row and grade lengths are sent as a leading byte and capped on both sides.
 */
package com.solvinix.network;

import com.solvinix.client.retour.RetourClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S→C — the weekly retention cohorts, the funnel and the grade, box and session
 *  histograms, shipped as one compact packet. -1 = no value. */
public record CohortReportPacket(long generatedAt, int tracked, int retro,
                                 List<Row> rows, int[] funnel, int d1Eligible,
                                 int[] grades, int[] boxes, int[] sessions,
                                 int dropN, int cardBoxes) implements CustomPacketPayload {

    public static final int MAX_ROWS = 26;     // ~half a year of weekly cohorts bounds the packet
    public static final int METRICS = 12;
    public static final int FUNNEL = 10;

    // Metric indices into a Row's values.
    public static final int M_N = 0, M_STAY2 = 1, M_BOX3 = 2, M_BOX5 = 3, M_BOXALL = 4,
            M_D1 = 5, M_D7 = 6, M_D30 = 7, M_FIRST_MED = 8, M_ECHOUE_MED = 9,
            M_WELCOME5 = 10, M_MENTOR = 11;
    /** Upper bound for the grade histogram. */
    public static final int MAX_GRADES = 40;
    /** Number of box buckets. */
    public static final int BOXES = 10;
    /** Number of session buckets. */
    public static final int SESSIONS = 6;

    /** One week cohort: its week, its METRICS values and its METRICS pooled values. */
    public record Row(long week, int[] values, int[] pooled) {}

    public static final CustomPacketPayload.Type<CohortReportPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("ranks", "cohort_report"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CohortReportPacket> STREAM_CODEC =
            StreamCodec.of(CohortReportPacket::write, CohortReportPacket::read);

    /**
     * Negative header and tail counts are clamped to 0 before they are written as varints.
     */
    private static void write(RegistryFriendlyByteBuf buf, CohortReportPacket v) {
        buf.writeLong(v.generatedAt());
        buf.writeVarInt(Math.max(0, v.tracked()));
        buf.writeVarInt(Math.max(0, v.retro()));
        // Rows past MAX_ROWS are dropped, and the first 26 are kept in order.
        int n = Math.min(MAX_ROWS, v.rows().size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            Row r = v.rows().get(i);
            buf.writeLong(r.week());
            // Each row always writes exactly METRICS values; a null or short array is padded with
            // -1.
            ints(buf, r.values(), METRICS);
            ints(buf, r.pooled(), METRICS);
        }
        ints(buf, v.funnel(), FUNNEL);
        buf.writeVarInt(Math.max(0, v.d1Eligible()));
        // A null grades array writes a count of 0 and no values. A 50-entry array sends only its
        // first 40.
        int g = v.grades() == null ? 0 : Math.min(MAX_GRADES, v.grades().length);
        buf.writeByte(g);
        ints(buf, v.grades(), g);
        ints(buf, v.boxes(), BOXES);
        ints(buf, v.sessions(), SESSIONS);
        buf.writeVarInt(Math.max(0, v.dropN()));
        // cardBoxes is clamped to 0..7 and written as one byte.
        buf.writeByte(Math.max(0, Math.min(7, v.cardBoxes())));
    }

    private static CohortReportPacket read(RegistryFriendlyByteBuf buf) {
        long at = buf.readLong();
        int tracked = buf.readVarInt(), retro = buf.readVarInt();
        // readByte is signed, so a negative count is treated as zero and a large one is capped at
        // 26.
        int n = Math.min(MAX_ROWS, Math.max(0, buf.readByte()));
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            rows.add(new Row(buf.readLong(), ints(buf, METRICS), ints(buf, METRICS)));
        int[] funnel = ints(buf, FUNNEL);
        int d1 = buf.readVarInt();
        // The grade count is bounded the same way, so the array allocated below never exceeds
        // MAX_GRADES.
        int g = Math.min(MAX_GRADES, Math.max(0, buf.readByte()));
        int[] grades = ints(buf, g);
        // Java evaluates arguments left to right, so boxes, sessions, dropN and cardBoxes are read
        // in the order write emits them.
        return new CohortReportPacket(at, tracked, retro, rows, funnel, d1, grades,
                ints(buf, BOXES), ints(buf, SESSIONS), buf.readVarInt(), buf.readByte());
    }

    /** Encodes -1..N as varint (+1 offset); missing entries pad to -1 so null or short
     *  arrays ship cleanly. */
    private static void ints(RegistryFriendlyByteBuf buf, int[] a, int count) {
        // Values below -1 are raised to -1 before the offset. For example {5,-3} with count 3 is
        // written as 6,0,0 and read back as {5,-1,-1}.
        for (int i = 0; i < count; i++)
            buf.writeVarInt(a != null && i < a.length ? Math.max(-1, a[i]) + 1 : 0);
    }

    private static int[] ints(RegistryFriendlyByteBuf buf, int count) {
        int[] a = new int[count];
        // Removes the +1 offset, so a 0 on the wire becomes -1.
        for (int i = 0; i < count; i++) a[i] = buf.readVarInt() - 1;
        return a;
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(CohortReportPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> RetourClient.onCohorts(msg));
    }
}
