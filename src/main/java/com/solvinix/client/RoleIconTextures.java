package com.solvinix.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.solvinix.Ranks;
import com.solvinix.social.RankGlyphs;
import com.solvinix.social.RoleIconPalette;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.FastColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * Role glyphs baked from one template, recoloured once per role colour.
 *
 * <p>The template ({@code assets/ranks/textures/gui/role_icons.png}) is at least 128 × 144: a plate
 * layer and two deco layers, each {@value #LAYER_H} px tall. Every tint gets its own 128 × 48
 * texture, cached up to {@link #MAX} entries (least recently used dropped first) and released on
 * logout or resource reload.
 *
 * <p><b>Layout</b> — one shape per 16 px column; inside a layer, three size bands:
 * <pre>
 *   y  0–15   16 px band
 *   y 16–31   12 px band
 *   y 32–47    9 px band
 * </pre>
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class RoleIconTextures {

    private RoleIconTextures() {}

    private static final ResourceLocation TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("ranks", "textures/gui/role_icons.png");

    public static final int TEX_W = 128;
    /** Height of one baked texture. */
    public static final int TEX_H = 48;
    /** One glyph cell. */
    public static final int CELL = 16;
    public static final int LAYER_H = 48;

    /** Precomposed glyph sizes, largest first. */
    private static final int[] SIZES = {16, 12, 9};
    /** Top row of each size band. */
    private static final int[] BAND_Y = {0, 16, 32};

    /** Top row of the 9 px band. */
    public static final int BAND9_Y = LAYER_H * 2 / 3;

    /**
     * Baked textures keyed by tint ({@code RoleIconPalette.tint(rgb)}), access-ordered so
     * {@link #trim} drops the least recently used first.
     */
    private record Entry(ResourceLocation id, DynamicTexture tex) {}
    /**
     * The true flag makes the map access-ordered: get() and put() move an entry to the end, so
     * iteration starts at the least recently used tint.
     */
    private static final Map<Integer, Entry> BAKED = new LinkedHashMap<>(16, 0.75f, true);

    /** Most baked textures kept at once. */
    static final int MAX = 16;

    /** Bumped whenever baked textures are released. */
    public static int generation() { return generation; }
    /**
     * Only ever grows: once per texture evicted by trim() and once per clear(). A changed value
     * means an earlier id may have been released.
     */
    private static int generation;

    public static int size() { return BAKED.size(); }

    // ---- lookup ------------------------------------------------------------------------

    /** The baked texture for {@code base}'s effective colour, registering it on first use.
     *  Null when the template is missing or unreadable. */
    public static @Nullable ResourceLocation texture(int base) {
        // Different base colours that map to the same tint share one baked texture.
        int tint = RoleIconPalette.tint(base);
        Entry e = BAKED.get(tint);
        if (e != null) return e.id();
        NativeImage tpl = template();
        if (tpl == null) return null;
        NativeImage img = bake(tpl, tint);
        DynamicTexture tex = new DynamicTexture(img);
        // The serial keeps ids unique, so a tint baked again after eviction or clear() never
        // reuses a released location. Tint 0xFF3366CC with serial 4 gives "role_icon/ff3366cc_4".
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("ranks",
                "role_icon/" + Integer.toHexString(tint) + "_" + (serial++));
        Minecraft.getInstance().getTextureManager().register(id, tex);
        BAKED.put(tint, new Entry(id, tex));
        // Trimming after the put keeps the new entry, because it is the most recent. The 17th
        // distinct tint drops the least recently used one.
        trim();
        return id;
    }

    /**
     * Never reset, not even by clear(), so ids stay unique across reloads and logouts.
     */
    private static int serial;

    /** Release the least recently used textures past {@link #MAX}. */
    private static void trim() {
        // Removal goes through the iterator, since removing through the map while iterating would
        // throw ConcurrentModificationException.
        Iterator<Map.Entry<Integer, Entry>> it = BAKED.entrySet().iterator();
        while (BAKED.size() > MAX && it.hasNext()) {
            Entry old = it.next().getValue(); // access-ordered ⇒ eldest first
            it.remove();
            Minecraft.getInstance().getTextureManager().release(old.id());
            generation++;
        }
    }

    // ---- the bake ----------------------------------------------------------------------

    private static @Nullable NativeImage template;
    private static boolean templateMissing;

    private static @Nullable NativeImage template() {
        // Caches failure as well as success. Once the template is missing, loading is not retried
        // until clear() resets the flag.
        if (template != null || templateMissing) return template;
        try {
            // An empty Optional leaves template null, and the size check below then marks it
            // missing.
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(TEMPLATE);
            if (res.isPresent()) {
                try (InputStream in = res.get().open()) {
                    template = NativeImage.read(in);
                }
            }
        } catch (Exception ex) {
            Ranks.LOGGER.warn("Role icon template unreadable: {}", ex.toString());
        }
        // The bake reads the plate and both deco layers, so all three must be there.
        if (template == null || template.getWidth() < TEX_W || template.getHeight() < LAYER_H * 3) {
            // An undersized image is closed here because it is never kept.
            if (template != null) template.close();
            template = null;
            templateMissing = true;
        }
        return template;
    }

    /** Bake one tint. */
    static NativeImage bake(NativeImage tpl, int tint) {
        // Dark ink takes its deco from the third layer, any other tint from the second.
        int decoY = (RoleIconPalette.darkInk(tint) ? 2 : 1) * LAYER_H;
        // One layer tall: only the plate rows are baked, with the chosen deco layer folded in.
        NativeImage out = new NativeImage(TEX_W, LAYER_H, true);
        for (int y = 0; y < LAYER_H; y++) {
            for (int x = 0; x < TEX_W; x++) {
                // Only the red and alpha channels of the plate pixel reach composite().
                int b = tpl.getPixelRGBA(x, y);
                // Template pixels are ABGR; composite() takes the deco as packed ARGB.
                int d = tpl.getPixelRGBA(x, decoY + y);
                // Reorders channels: ABGR 0xAABBGGRR becomes ARGB 0xAARRGGBB.
                int deco = FastColor.ABGR32.alpha(d) << 24 | FastColor.ABGR32.red(d) << 16
                        | FastColor.ABGR32.green(d) << 8 | FastColor.ABGR32.blue(d);
                int argb = RoleIconPalette.composite(
                        FastColor.ABGR32.red(b), FastColor.ABGR32.alpha(b), deco, tint);
                // Back to ABGR for the texture.
                out.setPixelRGBA(x, y, FastColor.ABGR32.fromArgb32(argb));
            }
        }
        return out;
    }

    // ---- lookup ------------------------------------------------------------------------

    /**
     * The cell a shape at the given screen size samples: {@code {u, v, bandSize}}. Picks the largest
     * band not bigger than {@code size}, or the smallest band when none fits.
     */
    public static int[] cell(int shape, int size) {
        // Defaults to the 9 px band for sizes below 9. Size 20 picks 16 (v 0), size 14 picks 12 (v
        // 16), size 5 picks 9 (v 32). Shape 3 gives u 48.
        int band = 2;
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i] <= size) { band = i; break; }
        }
        return new int[] {shape * CELL, BAND_Y[band], SIZES[band]};
    }

    /** Draw the role's shape at {@code (x, y)}. False = nothing was drawn because the template is
     *  missing; an out-of-range shape or size draws nothing and returns true. */
    public static boolean draw(GuiGraphics g, int shape, int base, int x, int y, int size) {
        if (shape < 0 || shape >= RankGlyphs.ROLE_SHAPES.length || size <= 0) return true;
        ResourceLocation tex = texture(base);
        if (tex == null) return false;
        int[] c = cell(shape, size);
        int n = c[2];
        // Blending is needed for the glyph alpha, and it is switched off again after the draw.
        RenderSystem.enableBlend();
        // Only sizes below 9 land here, since cell() otherwise picks a band no bigger than size.
        if (size < n) {
            // Below the band: scale it down to the requested size.
            g.blit(tex, x, y, size, size, c[0], c[1], n, n, TEX_W, LAYER_H);
        } else if (size == n) {
            g.blit(tex, x, y, c[0], c[1], n, n, TEX_W, LAYER_H);
        } else {
            // Above every band: a whole-number scale of the largest, centred.
            int k = size / n;
            // Size 14 draws the 12 band at 12 px with offset 1. Size 32 draws 16 at 32 px with
            // offset 0. Size 40 draws 16 at 32 px with offset 4.
            int s = (k >= 1 && size % n == 0) ? size : n * Math.max(1, k);
            int off = (size - s) / 2;
            g.blit(tex, x + off, y + off, s, s, c[0], c[1], n, n, TEX_W, LAYER_H);
        }
        RenderSystem.disableBlend();
        return true;
    }

    // ---- cleanup ------------------------------------------------------------------------

    public static void clear() {
        Minecraft mc = Minecraft.getInstance();
        // Release every baked texture so its image is freed.
        for (Entry e : BAKED.values()) mc.getTextureManager().release(e.id());
        BAKED.clear();
        generation++;
        if (template != null) template.close();
        template = null;
        // Clearing the missing flag lets the next texture() call retry the template.
        templateMissing = false;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /** Drops the baked textures and the template on every client resource reload. */
    @EventBusSubscriber(modid = "ranks", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        private Reload() {}

        @SubscribeEvent
        public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
            // The cast gives the lambda a listener type. clear() runs on every reload, so glyphs
            // rebake from the reloaded template.
            event.registerReloadListener((ResourceManagerReloadListener) rm -> clear());
        }
    }
}
