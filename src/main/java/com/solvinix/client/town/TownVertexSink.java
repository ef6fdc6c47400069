package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.lwjgl.system.MemoryUtil;

/**
 * Consommateur de vertex intermédiaire. Quand Sodium est chargé et que le consommateur cible
 * l'accepte, les sommets complets sont écrits dans un tampon natif de stride 36 puis poussés
 * en bloc via {@code SodiumBulk}&nbsp;; sinon ils sont relayés tels quels à la cible.
 */
final class TownVertexSink implements VertexConsumer {
    static final TownVertexSink SINK = new TownVertexSink();

    /**
     * Each vertex takes 36 bytes: position floats at 0, 4 and 8, colour at 12, u and v at 16 and
     * 20, overlay shorts at 24 and 26, light shorts at 28 and 30, normal bytes at 32 to 34, and
     * one zero pad byte at 35.
     */
    private static final int STRIDE = 36;
    private static final boolean LE = java.nio.ByteOrder.nativeOrder()
            == java.nio.ByteOrder.LITTLE_ENDIAN;
    private static final boolean SODIUM =
        net.neoforged.fml.ModList.get() != null
            && net.neoforged.fml.ModList.get().isLoaded("sodium");
    /**
     * This is null between end and the next begin, so any relayed call in that window throws
     * NullPointerException.
     */
    private VertexConsumer d;
    private boolean bulk;
    /** Quand vrai, {@link #begin} n'active pas le chemin bulk&nbsp;: les vertex vont à
     *  {@code d} tels quels. */
    boolean pack;
    /** Mise en tampon-tout bulk native. {@code n} sommets à {@code base + i*36}. */
    private long base;
    private int cap;
    private int n;
    private static boolean noBulk;

    /** État du quad pour le vertex rapide partiel. */
    private int fColor;
    private long fOverlayLight;

    private TownVertexSink() {}

    /**
     * Each begin must be paired with end. Only end flushes, and begin resets the count without
     * pushing.
     */
    VertexConsumer begin(VertexConsumer target) {
        this.d = target;
        this.n = 0;
        this.bulk = SODIUM && !pack && bulkOk(target);
        return this;
    }

    private static boolean bulkOk(VertexConsumer target) {
        try {
            return com.solvinix.client.compat.sodium.SodiumBulk.accepts(target);
        } catch (Throwable t) {
            // This flag stays set from then on. It turns off the bulk path for every later begin,
            // and also for the target in use.
            noBulk = true;
            return false;
        }
    }

    void end() {
        flush();
        // With no target, fastOk returns false until the next begin.
        this.d = null;
    }

    private void flush() {
        if (n == 0) return;
        int count = n;
        // The count is reset before the push, so a push that throws does not resend the same
        // vertices.
        n = 0;
        if (bulk && !noBulk) {
            com.solvinix.client.compat.sodium.SodiumBulk.push(d, base, count);
        }
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v,
                          int overlay, int light, float nx, float ny, float nz) {
        if (!bulk || noBulk) {
            // Chemin bulk inactif : vertex relayé directement à la cible.
            d.addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz);
            return;
        }
        if (n == cap) grow();
        // The long cast keeps n * 36 from overflowing int when the buffer grows large.
        long p = base + (long) n * STRIDE;
        MemoryUtil.memPutFloat(p, x);
        MemoryUtil.memPutFloat(p + 4, y);
        MemoryUtil.memPutFloat(p + 8, z);
        int abgr = net.minecraft.util.FastColor.ABGR32.fromArgb32(color);
        // On a big-endian host the reversed int puts the same byte order in memory as the
        // little-endian store.
        MemoryUtil.memPutInt(p + 12, LE ? abgr : Integer.reverseBytes(abgr));
        MemoryUtil.memPutFloat(p + 16, u);
        MemoryUtil.memPutFloat(p + 20, v);
        MemoryUtil.memPutShort(p + 24, (short) (overlay & 0xFFFF));
        MemoryUtil.memPutShort(p + 26, (short) ((overlay >> 16) & 0xFFFF));
        MemoryUtil.memPutShort(p + 28, (short) (light & 0xFFFF));
        MemoryUtil.memPutShort(p + 30, (short) ((light >> 16) & 0xFFFF));
        MemoryUtil.memPutByte(p + 32, normal(nx));
        MemoryUtil.memPutByte(p + 33, normal(ny));
        MemoryUtil.memPutByte(p + 34, normal(nz));
        MemoryUtil.memPutByte(p + 35, (byte) 0);
        n++;
        // Vidage seulement en fin de quad complet.
        if ((n & 3) == 0 && n >= 4096) flush();
    }

    /**
     * true si le chemin bulk est actif, en little-endian, avec une cible posée&nbsp;: l'appelant
     * peut alors utiliser {@link #fast} à la place du {@code addVertex} générique, et se rabat
     * sur l'appel générique si false.
     */
    boolean fastOk() {
        // fast stores colour, normal and the position pairs as little-endian words, so it is only
        // offered on little-endian hosts.
        return bulk && !noBulk && LE && d != null;
    }

    /**
     * Pose les champs constants du quad, à appeler une fois avant de pomper ses
     * vertex via {@link #fast}.
     */
    void fastBegin(int color, int overlay, int light) {
        fColor = net.minecraft.util.FastColor.ABGR32.fromArgb32(color);
        // Overlay goes in the low half and light in the high half. A little-endian store at offset
        // 24 then matches the short layout used by addVertex.
        fOverlayLight = (overlay & 0xFFFFFFFFL) | ((light & 0xFFFFFFFFL) << 32);
    }

    /** Normale empaquetée en little-endian (x, y, z, 0) pour {@link #fast}. */
    static int packNormal(float nx, float ny, float nz) {
        // The top byte stays 0 and becomes the pad byte at offset 35.
        return (normal(nx) & 0xFF) | ((normal(ny) & 0xFF) << 8) | ((normal(nz) & 0xFF) << 16);
    }

    /**
     * Écrit un sommet complet dans le tampon natif à partir de la position, de u et v, et de
     * la normale empaquetée à l'avance par {@link #packNormal}&nbsp;; couleur, overlay et
     * lumière viennent de {@link #fastBegin}.
     */
    void fast(float x, float y, float z, float u, float v, int packedNormal) {
        if (n == cap) grow();
        long p = base + (long) n * STRIDE;
        // x goes in the low half so that, in little-endian order, it lands at p and y lands at p +
        // 4.
        MemoryUtil.memPutLong(p, (java.lang.Float.floatToRawIntBits(x) & 0xFFFFFFFFL)
                | ((long) java.lang.Float.floatToRawIntBits(y) << 32));
        MemoryUtil.memPutFloat(p + 8, z);
        MemoryUtil.memPutInt(p + 12, fColor);
        MemoryUtil.memPutLong(p + 16, (java.lang.Float.floatToRawIntBits(u) & 0xFFFFFFFFL)
                | ((long) java.lang.Float.floatToRawIntBits(v) << 32));
        MemoryUtil.memPutLong(p + 24, fOverlayLight);
        MemoryUtil.memPutInt(p + 32, packedNormal);
        n++;
        // Vidage seulement en fin de quad complet.
        if ((n & 3) == 0 && n >= 4096) flush();
    }

    private static byte normal(float f) {
        // Values are clamped, then truncated toward zero: 1.0 gives 127, -1.0 gives -127, and 0.5
        // gives 63.
        return (byte) ((int) (Mth.clamp(f, -1.0f, 1.0f) * 127.0f) & 0xFF);
    }

    private void grow() {
        // The first allocation holds 1024 vertices (36864 bytes), and each later one doubles.
        int c = cap == 0 ? 1024 : cap * 2;
        long b = base == 0
                ? MemoryUtil.nmemAlloc((long) c * STRIDE)
                : MemoryUtil.nmemRealloc(base, (long) c * STRIDE);
        // On failure nothing is assigned, so base and cap keep their old values.
        if (b == 0) throw new OutOfMemoryError("TownVertexSink");
        base = b;
        cap = c;
    }

    // Méthodes du consommateur par attribut : le tampon bulk est vidé, puis l'appel est
    // relayé directement à la cible.
    @Override public VertexConsumer addVertex(float x, float y, float z) { flush(); return d.addVertex(x, y, z); }
    /**
     * Flushing first keeps vertices that are already buffered ahead of the relayed call.
     */
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { flush(); return d.setColor(r, g, b, a); }
    @Override public VertexConsumer setUv(float u, float v) { flush(); return d.setUv(u, v); }
    @Override public VertexConsumer setUv1(int u, int v) { flush(); return d.setUv1(u, v); }
    @Override public VertexConsumer setUv2(int u, int v) { flush(); return d.setUv2(u, v); }
    @Override public VertexConsumer setNormal(float x, float y, float z) { flush(); return d.setNormal(x, y, z); }
}
