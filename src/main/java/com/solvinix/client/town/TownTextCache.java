package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.compat.sodium.SodiumBulk;

import java.nio.ByteOrder;
import java.util.Arrays;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Caches the rendered vertices of a string, then writes them into the plates' buffers directly.
 *
 * &lt;p&gt;The first time a text is drawn with a given set of arguments we record the vertex calls the
 * vanilla draw makes. Every later draw replays that array into the target buffers, with the
 * per-frame matrix applied to each vertex as it goes. When Sodium is present and accepts the
 * consumer, quads are pushed in bulk instead of vertex by vertex.
 */
final class TownTextCache {

    private TownTextCache() {}

    /**
     * Decides whether the packed colour must be byte-reversed before the bulk write.
     */
    private static final boolean LE = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    /** Sodium present. */
    private static final boolean SODIUM = ModList.get() != null && ModList.get().isLoaded("sodium");

    /** Stride of one bulk vertex: xyz + packed colour + uv + uv2 light = 28 bytes. */
    private static final int STRIDE = 28;

    /** Size at which {@link #MAP} and {@link #WIDTH} are cleared. */
    private static final int MAX = 512;

    private static final class Entry {
        Font font; float x, y; int color; Font.DisplayMode mode; int bg; int light;
        Entry next; // next entry for the same text with other draw arguments
        RenderType[] types; // buffer() calls, in call order
        int[] runs;         // vertices written per call
        float[] pos;        // 5 floats per vertex: x, y, z, u, v
        int[] col;          // 0xRRGGBBAA, as packed by setColor
        int[] lt;          // light: u in the low 16 bits, v in the high 16 bits
        int effect;         // first vertex of the background quad, or -1
        /** Exact equality on the draw arguments. */
        boolean matches(Font f, float px, float py, int c, Font.DisplayMode m, int b, int l) {
            // Raw bits, so 0.0 and -0.0 are different keys and a NaN matches a NaN with the same
            // bits.
            return font == f && Float.floatToRawIntBits(x) == Float.floatToRawIntBits(px)
                    && Float.floatToRawIntBits(y) == Float.floatToRawIntBits(py)
                    && color == c && mode == m && bg == b && light == l;
        }
    }

    /** Keyed by the text object; entries for other draw arguments chain through {@code next}. */
    private static final java.util.Map<Object, Entry> MAP = new java.util.HashMap<>();
    /** One recorder, allocations kept. */
    private static final Recorder REC = new Recorder();

    static void draw(Font font, Object text, float x, float y, int color, Matrix4f m,
            MultiBufferSource out, Font.DisplayMode mode, int bg, int light) {
        Entry head = MAP.get(text);
        Entry e = head;
        while (e != null && !e.matches(font, x, y, color, mode, bg, light)) e = e.next;
        if (e == null) {
            e = record(font, text, x, y, color, mode, bg, light);
            if (e == null) {
                plain(font, text, x, y, color, m, out, mode, bg, light);
                return;
            }
            // The limit counts distinct text objects, not chained entries. Clearing also drops the
            // old head, so the new entry does not chain onto discarded ones.
            if (MAP.size() >= MAX) { MAP.clear(); head = null; }
            e.next = head;
            MAP.put(text, e);
        }
        replay(e, m, out);
    }

    /** A vanilla draw. Reached only when {@link #record} gives up. */
    private static void plain(Font font, Object text, float x, float y, int color, Matrix4f m,
            MultiBufferSource out, Font.DisplayMode mode, int bg, int light) {
        if (text instanceof FormattedCharSequence s) font.drawInBatch(s, x, y, color, false, m, out, mode, bg, light);
        else font.drawInBatch(String.valueOf(text), x, y, color, false, m, out, mode, bg, light);
    }

    /** Matrix used while recording; the real one is applied on replay. */
    private static final Matrix4f IDENTITY = new Matrix4f();

    /**
     * Draws once through the recorder and keeps the {@code VertexConsumer} calls the vanilla draw makes.
     *
     * &lt;p&gt;Returns {@code null} when:
     * &lt;ul&gt;
     * &lt;li&gt;the text is obfuscated, underlined or struck through;&lt;/li&gt;
     * &lt;li&gt;the text is neither a {@code FormattedCharSequence} nor a {@code String};&lt;/li&gt;
     * &lt;li&gt;a render type cannot consolidate geometry, or nothing was written;&lt;/li&gt;
     * &lt;li&gt;a run of vertices is not a whole number of quads.&lt;/li&gt;
     * &lt;/ul&gt;
     * The caller then draws plain.
     */
    private static Entry record(Font font, Object text, float x, float y, int color, Font.DisplayMode mode,
            int bg, int light) {
        if (text instanceof FormattedCharSequence s && obfuscated(s)) return null;
        REC.reset();
        // Recorded positions stay untransformed; replay applies the caller's matrix to each
        // vertex.
        IDENTITY.identity();
        if (text instanceof FormattedCharSequence s) font.drawInBatch(s, x, y, color, false, IDENTITY, REC, mode, bg, light);
        else if (text instanceof String s) font.drawInBatch(s, x, y, color, false, IDENTITY, REC, mode, bg, light);
        else return null;
        // Broken means a non-mergeable type was requested; a null last means no vertex was
        // written.
        if (REC.broken || REC.last == null) return null;
        // The replay works in quads: every run must be a multiple of 4 vertices.
        for (int t = 0; t < REC.segN; t++)
            if ((REC.segCount[t] & 3) != 0) return null;
        Entry e = new Entry();
        e.font = font; e.x = x; e.y = y; e.color = color; e.mode = mode; e.bg = bg; e.light = light;
        REC.copyTo(e);
        // The background quad is taken as the last four recorded vertices. With 12 vertices, it
        // starts at 8.
        e.effect = bg != 0 ? e.col.length - 4 : -1;
        return e;
    }

    private static boolean obfuscated(FormattedCharSequence s) {
        // One-element array, because the lambda cannot assign a local. Returning false stops the
        // walk at the first hit.
        final boolean[] found = {false};
        s.accept((index, style, cp) -> {
            if (style.isObfuscated() || style.isUnderlined() || style.isStrikethrough()) found[0] = true;
            return !found[0];
        });
        return found[0];
    }

    /** Replays the recorded buffer calls in their original order. */
    private static void replay(Entry e, Matrix4f m, MultiBufferSource out) {
        // v runs across all segments, because pos, col and lt are concatenated in segment order.
        int v = 0;
        for (int t = 0; t < e.types.length; t++) {
            VertexConsumer vc = out.getBuffer(e.types[t]);
            int end = v + e.runs[t];
            // Bulk is decided per segment. Once noBulk is set it stays set, since nothing here
            // clears it.
            boolean bulk = SODIUM && !noBulk && bulkOk(vc);
            while (v < end) {
                // The background quad always goes vertex by vertex. Starts are multiples of 4, so
                // v lands exactly on effect.
                if (bulk && v != e.effect && bulkQuad(vc, e, m, v)) { v += 4; continue; }
                // The fallback writes one quad only, so bulk is tried again at the next quad.
                int q = v + 4;
                for (; v < q; v++) {
                    // Unpacks 0xRRGGBBAA. For example, 0xFF8000C0 gives r 255, g 128, b 0, a 192.
                    int c = e.col[v]; int l = e.lt[v];
                    vc.addVertex(m, e.pos[v * 5], e.pos[v * 5 + 1], e.pos[v * 5 + 2])
                            .setColor(c >>> 24, (c >> 16) & 255, (c >> 8) & 255, c & 255)
                            .setUv(e.pos[v * 5 + 3], e.pos[v * 5 + 4])
                            .setUv2(l & 0xFFFF, l >>> 16);
                }
            }
        }
    }

    private static boolean noBulk;
    /**
     * Any failure, including a missing class, turns bulk off for the rest of the session.
     */
    private static boolean bulkOk(VertexConsumer vc) {
        try { return SodiumBulk.accepts(vc); } catch (Throwable t) { noBulk = true; return false; }
    }

    /**
     * Writes one quad into native scratch memory and pushes it to Sodium. Colour becomes ABGR.
     * Any failure sets {@link #noBulk} and the caller falls back to per-vertex writes.
     */
    private static boolean bulkQuad(VertexConsumer vc, Entry e, Matrix4f m, int from) {
        try {
            int n = 4;
            // Allocated lazily, 4 × 28 = 112 bytes, and reused for every quad afterwards.
            if (scratch == 0) { scratch = org.lwjgl.system.MemoryUtil.nmemAlloc(n * (long) STRIDE); scratchCap = n; }
            for (int i = 0; i < n; i++) {
                int v = from + i; long p = scratch + (long) i * STRIDE;
                // The bulk path bypasses addVertex(m, ...), so the matrix is applied here.
                m.transformPosition(e.pos[v * 5], e.pos[v * 5 + 1], e.pos[v * 5 + 2], V);
                org.lwjgl.system.MemoryUtil.memPutFloat(p, V.x);
                org.lwjgl.system.MemoryUtil.memPutFloat(p + 4, V.y);
                org.lwjgl.system.MemoryUtil.memPutFloat(p + 8, V.z);
                int c = e.col[v];
                // RRGGBBAA to ABGR. For example, 0xFF8000C0 becomes 0xC00080FF.
                int abgr = net.minecraft.util.FastColor.ABGR32.color(c & 255, (c >> 8) & 255, (c >> 16) & 255, c >>> 24);
                // memPutInt writes in native order; reversing on big-endian keeps the same byte
                // sequence in memory.
                org.lwjgl.system.MemoryUtil.memPutInt(p + 12, LE ? abgr : Integer.reverseBytes(abgr));
                org.lwjgl.system.MemoryUtil.memPutFloat(p + 16, e.pos[v * 5 + 3]);
                org.lwjgl.system.MemoryUtil.memPutFloat(p + 20, e.pos[v * 5 + 4]);
                int l = e.lt[v];
                // Light as two shorts: u at offset 24, v at offset 26.
                org.lwjgl.system.MemoryUtil.memPutShort(p + 24, (short) (l & 0xFFFF));
                org.lwjgl.system.MemoryUtil.memPutShort(p + 26, (short) (l >>> 16));
            }
            SodiumBulk.pushText(vc, scratch, n);
            return true;
        } catch (Throwable t) { noBulk = true; return false; }
    }

    /**
     * Shared scratch state, so all draws must stay on one thread.
     */
    private static final Vector3f V = new Vector3f();
    private static long scratch; private static int scratchCap;

    /** Cached widths per text object, cleared when the font changes. */
    private static final java.util.Map<Object, Integer> WIDTH = new java.util.HashMap<>();
    private static net.minecraft.client.gui.Font widthFont;

    static int width(net.minecraft.client.gui.Font font, Object text) {
        // A different font object invalidates every cached width.
        if (font != widthFont) { WIDTH.clear(); widthFont = font; }
        Integer w = WIDTH.get(text);
        if (w == null) {
            w = text instanceof FormattedCharSequence s ? font.width(s) : font.width(String.valueOf(text));
            // Whole-map clear at 512 entries, with no per-entry eviction.
            if (WIDTH.size() >= MAX) WIDTH.clear();
            WIDTH.put(text, w);
        }
        return w;
    }

    /** Resource reload: forget everything recorded and measured so far. */
    static void clear() {
        MAP.clear();
        WIDTH.clear();
    }

    /**
     * The recorder: a {@link MultiBufferSource} that hands out one {@link Run} per render type and
     * notes, in call order, which run each vertex went to.
     */
    private static final class Recorder implements MultiBufferSource {
        RenderType[] types = new RenderType[8]; Run[] runs = new Run[8]; int count;
        boolean broken; Run last;
        /** Interleaving: which writes belong to which type, in call order. */
        int[] segRun = new int[16]; int[] segCount = new int[16]; int segN;

        /**
         * Runs keep their arrays; only counts and markers are reset, so later recordings reuse the
         * allocations.
         */
        void reset() { for (int i = 0; i < count; i++) { types[i] = null; runs[i].n = 0; } count = 0; broken = false; last = null; segN = 0; }

        /** Extend the current segment or open a new one. Runs on every added vertex. */
        void wrote(Run r) {
            // A new segment starts whenever a vertex goes to a different run. For example, A×4,
            // B×4, A×4 makes three segments.
            if (r != last) {
                if (segN == segRun.length) { segRun = Arrays.copyOf(segRun, segN * 2); segCount = Arrays.copyOf(segCount, segN * 2); }
                // Identity search. Every Run comes from getBuffer, so one is always found.
                int idx = 0; while (runs[idx] != r) idx++; // found by identity
                segRun[segN] = idx; segCount[segN++] = 0; last = r;
            }
            segCount[segN - 1]++;
        }

        @Override public VertexConsumer getBuffer(RenderType type) {
            // Equal types share one run; segments keep the interleaving that the shared run loses.
            for (int i = 0; i < count; i++) if (types[i].equals(type)) return runs[i];
            if (count == types.length) { types = Arrays.copyOf(types, count * 2); runs = Arrays.copyOf(runs, count * 2); }
            if (runs[count] == null) runs[count] = new Run();
            types[count] = type;
            // A type that cannot consolidate geometry makes the draw uncacheable.
            if (!type.canConsolidateConsecutiveGeometry()) broken = true;
            return runs[count++];
        }

        void copyTo(Entry e) {
            int total = 0; for (int i = 0; i < count; i++) total += runs[i].n;
            e.types = new RenderType[segN]; e.runs = new int[segN];
            e.pos = new float[total * 5]; e.col = new int[total]; e.lt = new int[total];
            // Segments come out in call order: copy each one at its render type's read cursor, so a
            // replay keeps the exact ordering the recorded draw produced.
            int[] read = new int[count]; int v = 0;
            for (int sgm = 0; sgm < segN; sgm++) {
                int ri = segRun[sgm], n = segCount[sgm]; int from = read[ri];
                Run r = runs[ri];
                e.types[sgm] = types[ri]; e.runs[sgm] = n;
                System.arraycopy(r.pos, from * 5, e.pos, v * 5, n * 5);
                System.arraycopy(r.col, from, e.col, v, n);
                System.arraycopy(r.lt, from, e.lt, v, n);
                read[ri] = from + n; v += n;
            }
        }
    }

    /** One render type's recorded vertices: position, uv, colour and light. */
    private static final class Run implements VertexConsumer {
        float[] pos = new float[64 * 5]; int[] col = new int[64]; int[] lt = new int[64]; int n;

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // Capacity starts at 64 vertices and doubles when full.
            if (n == col.length) { pos = Arrays.copyOf(pos, pos.length * 2); col = Arrays.copyOf(col, col.length * 2); lt = Arrays.copyOf(lt, lt.length * 2); }
            pos[n * 5] = x; pos[n * 5 + 1] = y; pos[n * 5 + 2] = z;
            // Defaults of opaque white and light 0 apply when the draw sets no colour or light.
            col[n] = 0xFFFFFFFF; lt[n] = 0; n++;
            REC.wrote(this);
            return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { col[n - 1] = (r & 255) << 24 | (g & 255) << 16 | (b & 255) << 8 | a & 255; return this; }
        @Override public VertexConsumer setUv(float u, float v) { pos[(n - 1) * 5 + 3] = u; pos[(n - 1) * 5 + 4] = v; return this; }
        /**
         * uv1 and normals are dropped, so replay never writes them.
         */
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { lt[n - 1] = (u & 0xFFFF) | (v & 0xFFFF) << 16; return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    @net.neoforged.fml.common.EventBusSubscriber(modid = "ranks", bus = net.neoforged.fml.common.EventBusSubscriber.Bus.MOD, value = net.neoforged.api.distmarker.Dist.CLIENT)
    public static final class Reload {
        private Reload() {}
        @net.neoforged.bus.api.SubscribeEvent
        public static void onRegister(net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent event) {
            // Any resource reload drops every recording and width.
            event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener) rm -> TownTextCache.clear());
        }
    }
}
