package com.solvinix.client.carnet;

import com.mojang.blaze3d.platform.NativeImage;
import com.solvinix.Ranks;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Client-only source of the art for the procedural stamp composer: the outer
 * masks, strap rings, inner icons and ribbon patterns of
 * textures/gui/stamps/shapes|icons|band, plus the wear layers of wear/
 * (grain 128x128 grayscale, chips 128x128 masks of the erased notches,
 * pressure 128x128 grayscale). A missing outer mask falls back to a solid
 * disc, missing gray layers to a uniform value and missing chips to "nothing
 * erased"; the other layers come back as null. A missing file is logged once.
 *
 * Files are fully decoded to boolean[]/float[] and closed: no NativeImage
 * ever stays open, no GPU texture is allocated.
 */
final class StampArt {

    private StampArt() {}

    /** Layer set handed to the composer, backed by the static loaders below. */
    static final StampComposer.Layers LAYERS = new StampComposer.Layers() {
        @Override public StampComposer.Mask outer(String shape, int size) { return StampArt.outer(shape, size); }
        @Override public StampComposer.Mask rings(String shape, int size) { return StampArt.rings(shape, size); }
        @Override public StampComposer.Mask icon(String name) { return StampArt.icon(name); }
        @Override public StampComposer.Mask ribbon(int height) { return StampArt.ribbon(height); }
        @Override public float[] grain() { return StampArt.grain(); }
        @Override public float[] pressure(int idx) { return StampArt.pressure(idx); }
        @Override public boolean[] chips(int idx) { return StampArt.chips(idx); }
    };

    static final int WEAR = 128;

    /** Negative-cache marker for files that could not be loaded, so they are
     *  not looked up again every frame. */
    private static final Object MISSING = new Object();
    private static final Map<String, Object> CACHE = new HashMap<>();
    private static boolean warned = false;

    /** Drops every cached layer, so the cache does not outlive a resource reload. */
    static void clear() {
        CACHE.clear();
    }

    /** Outer silhouette: shapes/{shape}_{size}_outer(.png), or the solid disc
     *  when the file is missing (or has another size): cached by size. */
    static StampComposer.Mask outer(String shape, int size) {
        StampComposer.Mask m = mask("shapes/" + shape + "_" + size + "_outer.png");
        // A file of any other size is ignored, so the composer always gets a size×size mask.
        if (m != null && m.w == size && m.h == size) return m;
        // The '#' prefix keeps synthetic keys apart from resource paths, which start with a folder
        // name.
        String key = "#disc" + size;
        Object hit = CACHE.get(key);
        if (hit instanceof StampComposer.Mask disc) return disc;
        boolean[] b = new boolean[size * size];
        // The disc is centred on the grid, with a radius of 47% of the size. For size 48: c = 24
        // and r = 22.56, leaving about 1.4 px of empty margin on each side.
        float c = size / 2f, r = size * 0.47f;
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                // The test measures from pixel centres, so the disc stays symmetric.
                float dx = x + 0.5f - c, dy = y + 0.5f - c;
                b[y * size + x] = dx * dx + dy * dy <= r * r;
            }
        StampComposer.Mask disc = new StampComposer.Mask(size, size, b);
        CACHE.put(key, disc);
        return disc;
    }

    /** Strap rings: _rings(.png), null if absent or size mismatch. */
    static StampComposer.Mask rings(String shape, int size) {
        StampComposer.Mask m = mask("shapes/" + shape + "_" + size + "_rings.png");
        return m != null && m.w == size && m.h == size ? m : null;
    }

    /** Flag/icon silhouette: icons/{name}.png, null if there is none. */
    static StampComposer.Mask icon(String name) {
        // A null or empty name returns before any lookup, so no MISSING entry is cached for it.
        if (name == null || name.isEmpty()) return null;
        return mask("icons/" + name + ".png");
    }

    /** Ribbon glyph strip: band/ribbon_h{H}(.png), null if absent or of another height. */
    static StampComposer.Mask ribbon(int height) {
        StampComposer.Mask m = mask("band/ribbon_h" + height + ".png");
        // Only the height is checked; the strip may be any width.
        return m != null && m.h == height ? m : null;
    }

    static float[] grain() {
        return gray("wear/grain.png", 0.3f);
    }

    static float[] pressure(int variant) {
        // Masking with 3 maps any variant, negatives included, onto files 0..3. For example, -1 &
        // 3 = 3.
        return gray("wear/pressure_" + (variant & 3) + ".png", 0.8f);
    }

    /** Erased notches: true = torn away (chips absent = nothing erases,
     *  the ink survives whole). */
    static boolean[] chips(int variant) {
        StampComposer.Mask m = mask("wear/chips_" + (variant & 3) + ".png");
        // The returned arrays are shared cache entries, so a write into one would be seen by every
        // later caller until clear().
        if (m != null && m.w == WEAR && m.h == WEAR) return m.bits;
        Object hit = CACHE.get("#nochips");
        if (hit instanceof boolean[] b) return b;
        boolean[] none = new boolean[WEAR * WEAR];
        CACHE.put("#nochips", none);
        return none;
    }

    // ------------------------------------------------------------- decoding

    /** Alpha and red channel above 127 = filled. Full decode then immediate
     *  close, so no NativeImage ever stays open. */
    private static StampComposer.Mask mask(String path) {
        Object hit = CACHE.get(path);
        // MISSING is compared by identity, so it is tested before the type check.
        if (hit == MISSING) return null;
        if (hit instanceof StampComposer.Mask m) return m;
        NativeImage img = load(path);
        if (img == null) {
            CACHE.put(path, MISSING);
            return null;
        }
        try {
            int w = img.getWidth(), h = img.getHeight();
            boolean[] b = new boolean[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    // The pixel comes back packed with alpha in the top byte and red in the low
                    // byte.
                    int abgr = img.getPixelRGBA(x, y);
                    int a = abgr >>> 24 & 0xFF;
                    int r = abgr & 0xFF; // tinted grays store their luminance in the red channel
                    // Both values must be 128 or more. Anything lighter than that, or more
                    // transparent, stays unfilled.
                    b[y * w + x] = a > 127 && r > 127;
                }
            StampComposer.Mask decoded = new StampComposer.Mask(w, h, b);
            CACHE.put(path, decoded);
            return decoded;
        } finally {
            img.close();
        }
    }

    private static float[] gray(String path, float fallback) {
        Object hit = CACHE.get(path);
        if (hit instanceof float[] f) return f;
        // A MISSING marker left by mask() for the same path skips the load.
        NativeImage img = hit == MISSING ? null : load(path);
        float[] v = new float[WEAR * WEAR];
        if (img != null && img.getWidth() == WEAR && img.getHeight() == WEAR) {
            try {
                // the red channel alone holds the gray value
                for (int y = 0; y < WEAR; y++)
                    for (int x = 0; x < WEAR; x++)
                        v[y * WEAR + x] = (img.getPixelRGBA(x, y) & 0xFF) / 255f;
            } finally {
                img.close();
            }
        } else {
            // A wrongly sized image still has to be closed before it is dropped.
            if (img != null) img.close();
            Arrays.fill(v, fallback); // missing or wrongly sized layer: uniform value
        }
        // The fallback is cached too, so a missing layer is looked up only once until clear().
        CACHE.put(path, v);
        return v;
    }

    private static NativeImage load(String path) {
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(
                "ranks", "textures/gui/stamps/" + path);
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(rl);
        if (res.isEmpty()) {
            // The flag is never reset, not even by clear(), so only the first missing layer of the
            // session is logged.
            if (!warned) {
                warned = true; // warn only once
                Ranks.LOGGER.warn("[carnet] stamp layer {} missing: procedural fallback (logged once)", rl);
            }
            return null;
        }
        try (InputStream in = res.get().open()) {
            return NativeImage.read(NativeImage.Format.RGBA, in);
        } catch (Exception e) {
            Ranks.LOGGER.warn("[carnet] stamp layer {} unreadable: {}", rl, e.toString());
            return null;
        }
    }
}
