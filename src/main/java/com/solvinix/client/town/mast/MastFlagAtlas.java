/*
 * Maps each banner look hash to a cell of one shared 512 x 512 dynamic texture. The cell is
 * painted the first time its look is asked for and kept until it is evicted. slot is the entry
 * point: it advances a logical clock, then returns a cached cell or takes a free or least recently
 * used one and paints it from the banner composite. covered defines both cloth shapes, and both
 * painting and edges rely on it, so the texels drawn and the edge caps reported always agree.
 */
package com.solvinix.client.town.mast;

import com.mojang.blaze3d.platform.NativeImage;
import com.solvinix.client.BannerComposite;
import com.solvinix.town.Bourg;

import java.util.List;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The texture atlas of the village masts' flags. Each distinct banner look (base colour plus
 * pattern layers, keyed by the mast's look hash) gets one 64 x 32 cell holding the long flame
 * (40 x 20 px at the cell's corner + 1) and the pennant (20 x 10 px at + 43), both painted from the
 * banner composite turned on its side, with the flame cut as a swallowtail and the pennant as a
 * triangle. Cells are reused least recently used first.
 */
public final class MastFlagAtlas {
    private MastFlagAtlas() {}

    /**
     * The id the dynamic texture is registered under when it is first created.
     */
    public static final ResourceLocation ATLAS_ID = ResourceLocation.fromNamespaceAndPath("ranks", "mast/flags");

    private static final int SIZE = 512, CELL_W = 64, CELL_H = 32;
    /**
     * 8 columns by 16 rows, 128 cells in all.
     */
    private static final int COLS = SIZE / CELL_W, SLOTS = COLS * (SIZE / CELL_H);
    /** Flame and pennant sizes in texels, and their spans at full resolution (as MastRenderer draws them). */
    private static final int FLAME_W = 40, FLAME_H = 20, FLAME_N = 20;
    private static final int PEN_W = 20, PEN_H = 10, PEN_N = 10;

    private static DynamicTexture atlas;
    /**
     * BY_HASH maps a look hash to its slot. HASH, USED and TAKEN hold each slot's owner, last use
     * and whether it is in use, and slot keeps them consistent with the map.
     */
    private static final Int2IntOpenHashMap BY_HASH = new Int2IntOpenHashMap();
    private static final int[] HASH = new int[SLOTS];
    private static final long[] USED = new long[SLOTS];
    private static final boolean[] TAKEN = new boolean[SLOTS];
    /**
     * Logical clock, advanced once per slot call and used as the recency stamp.
     */
    private static long clock;
    /**
     * Scratch buffer for the banner composite, shared by every paint.
     */
    private static final int[] BANNER = new int[BannerComposite.W * BannerComposite.H];

    static {
        // Makes a miss in slot return -1, which no real slot index can equal.
        BY_HASH.defaultReturnValue(-1);
    }

    /**
     * Slot 10 lies at column 2, row 1, so its cell starts at texel (128, 32).
     */
    public static int cellX(int slot) { return (slot % COLS) * CELL_W; }

    public static int cellY(int slot) { return (slot / COLS) * CELL_H; }

    /** The cell of this look, painting it on first use; -1 when the atlas is unavailable. */
    public static int slot(int lookHash, int base, List<Bourg.BannerLayer> layers) {
        clock++;
        int s = BY_HASH.get(lookHash);
        if (s >= 0) {
            USED[s] = clock;
            return s;
        }
        // The atlas is created on the first miss; if that fails, no mapping is made.
        if (!ensureAtlas()) return -1;
        s = victim();
        // Drops the evicted look's mapping so that look is repainted if it is asked for again.
        if (TAKEN[s]) BY_HASH.remove(HASH[s]);
        TAKEN[s] = true;
        HASH[s] = lookHash;
        USED[s] = clock;
        BY_HASH.put(lookHash, s);
        paint(s, base, layers);
        return s;
    }

    /** A free cell, else the least recently used one. */
    private static int victim() {
        // Linear scan over all 128 slots: the first free one wins, and on equal USED stamps the
        // lowest index is kept.
        int best = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (!TAKEN[i]) return i;
            if (USED[i] < USED[best]) best = i;
        }
        return best;
    }

    private static boolean ensureAtlas() {
        if (atlas != null) return true;
        try {
            atlas = new DynamicTexture(SIZE, SIZE, true);
            Minecraft.getInstance().getTextureManager().register(ATLAS_ID, atlas);
            return true;
        } catch (Throwable t) {
            atlas = null;
            return false;
        }
    }

    /** True where the cloth covers texel (col, row) of the flame or the pennant. */
    static boolean covered(boolean pennant, int col, int row) {
        if (pennant) {
            // Triangle: full height at the hoist, a point at the fly.
            int cut = col * PEN_H / (2 * PEN_W);
            return row >= cut && row < PEN_H - cut;
        }
        // Swallowtail: a V notch over the last 8 texels, opening toward the fly.
        int start = FLAME_W - 8;
        if (col < start) return true;
        // half grows from 1 at column 32 to 10 at column 39, so column 32 leaves rows 9 and 10
        // bare and column 39 has no cloth.
        int half = (col - start + 1) * (FLAME_H / 2) / 8;
        return row < FLAME_H / 2 - half || row >= FLAME_H / 2 + half;
    }

    /**
     * Edge caps of span {@code i} (of the full-resolution span count): writes up to
     * {@code edges.length} entries {@code row << 1 | under}, where the cloth starts (top cap) or
     * ends (underside cap) at {@code row}, and returns how many.
     */
    public static int edges(boolean pennant, int i, int[] edges) {
        int w = pennant ? PEN_W : FLAME_W, h = pennant ? PEN_H : FLAME_H, n = pennant ? PEN_N : FLAME_N;
        // Samples the texel column at the span's centre; for the flame (40 texels over 20 spans),
        // span 0 reads column 1 and span 19 reads column 39.
        int col = Math.min(w - 1, (int) ((i + 0.5f) * w / n));
        int k = 0;
        // Runs to row h inclusive so cloth reaching the last row still gets its underside cap, and
        // stops once edges is full. For example, flame span 17 reads column 35, covered on rows 0
        // to 4 and 15 to 19, and yields 0, 11, 30 and 41.
        for (int row = 0; row <= h && k < edges.length; row++) {
            boolean above = row > 0 && covered(pennant, col, row - 1);
            boolean here = row < h && covered(pennant, col, row);
            if (here && !above) edges[k++] = row << 1;
            else if (above && !here) edges[k++] = row << 1 | 1;
        }
        return k;
    }

    private static void paint(int slot, int base, List<Bourg.BannerLayer> layers) {
        NativeImage img = atlas.getPixels();
        // Without pixels, the cell is left unpainted but stays mapped to this look.
        if (img == null) return;
        // Layers beyond BannerComposite.MAX_LAYERS are dropped.
        int n = layers == null ? 0 : Math.min(layers.size(), BannerComposite.MAX_LAYERS);
        String[] assets = new String[n];
        int[] colors = new int[n];
        for (int i = 0; i < n; i++) {
            assets[i] = layers.get(i).assetId();
            colors[i] = layers.get(i).dye();
        }
        BannerComposite.paint(BannerComposite.rgbOf(base), assets, colors, n, true, BANNER);
        int x0 = cellX(slot), y0 = cellY(slot);
        // Clears the whole cell to transparent first, so texels outside the new shapes don't keep
        // the evicted look.
        img.fillRect(x0, y0, CELL_W, CELL_H, 0);
        // The flame spans x0 + 1 to x0 + 40 and the pennant x0 + 43 to x0 + 62, leaving
        // transparent margins around and between them.
        cloth(img, false, x0 + 1, y0 + 1, FLAME_W, FLAME_H);
        cloth(img, true, x0 + 43, y0 + 1, PEN_W, PEN_H);
        // Uploads the whole atlas after each newly painted cell.
        atlas.upload();
    }

    /** The banner turned on its side: its top at the hoist, its width across the cloth. */
    private static void cloth(NativeImage img, boolean pennant, int x0, int y0, int w, int h) {
        for (int col = 0; col < w; col++) {
            for (int row = 0; row < h; row++) {
                if (!covered(pennant, col, row)) continue;
                // Rows across the cloth sample the banner's width, and columns from hoist to fly
                // sample its height; flame row 10 of 20 reads banner column W / 2.
                int bx = Math.min(BannerComposite.W - 1, row * BannerComposite.W / h);
                int by = Math.min(BannerComposite.H - 1, col * BannerComposite.H / w);
                int rgb = BANNER[by * BannerComposite.W + bx];
                // NativeImage pixels are ABGR.
                int abgr = 0xFF000000 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF);
                img.setPixelRGBA(x0 + col, y0 + row, abgr);
            }
        }
    }
}
