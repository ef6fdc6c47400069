/*
 * Bakes recoloured armour textures on a background thread and hands the client thread a list of
 * texture locations to cycle through. A caller asks `resolve`, `resolveOrNull` or `swatch`; the
 * first request for a key creates an `Entry` and queues a bake on `BAKER`. The bake reads the base
 * texture, runs each pixel through a `SkinShader` for one or `FRAMES` frames, and passes the
 * images to `upload` on the client thread. `upload` registers the images as textures and publishes
 * them in the entry. `tick` must be called regularly to release entries left unused for
 * `IDLE_RELEASE_MS`, and `clear` drops everything.
 */
package com.solvinix.client.armorskin;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.solvinix.Ranks;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.WeaponSkins;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Textures d'armure recolorees par procede : chaque texture d'origine est cuite en arriere-plan
 * a travers un {@link SkinShader}, une ou {@link #FRAMES} frames, avec un jumeau emissif
 * optionnel. Les entrees inutilisees sont liberees apres un delai.
 */
public final class ArmorSkinTextures {

    /**
     * 40 frames over a 3600 ms loop gives 90 ms per frame.
     */
    public static final int FRAMES = 40;
    public static final long LOOP_MS = 3600L;
    /**
     * An entry that has not been requested for this long is released by `tick`, unless it is still
     * baking.
     */
    private static final long IDLE_RELEASE_MS = 45_000L;

    // Taille de la vignette, en pixels.
    private static final int SWATCH = 48;

    /** Construit la carte de texels d'une texture de base (pixels ABGR a l'echelle donnee). */
    @FunctionalInterface
    public interface MapSource {
        /**
         * Returns `w*h` texels indexed `y*w+x`; an entry may be the `KEEP` instance to copy the
         * source pixel, or null to use a texel placed from the pixel's UV.
         */
        SkinShader.Texel[] map(int[] pixels, int w, int h, int scale);
    }

    /** Les frames cuites d'une texture, et leurs jumeaux emissifs s'il y en a. */
    private static final class Entry {
        /**
         * Stays null until `upload` publishes it; readers treat null as "not ready or failed".
         * Written on the client thread and read by callers, hence volatile.
         */
        volatile ResourceLocation[] frames;
        volatile ResourceLocation[] glow;
        /**
         * Refreshed on every request and compared by `tick` against `IDLE_RELEASE_MS`.
         */
        volatile long lastUsed = Util.getMillis();
        /**
         * Set by the baker thread when a bake throws; lets `tick` drop the entry even though
         * `frames` never became non-null.
         */
        volatile boolean failed;
    }

    /**
     * Keyed by `skinId|mapKind|original` for armour and `swatch|skinId` for swatches. The key does
     * not include the `MapSource`, so two callers using the same `mapKind` share whichever bake
     * was queued first.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    // Texture de skin -> son jumeau emissif.
    private static final Map<ResourceLocation, ResourceLocation> GLOW_OF = new ConcurrentHashMap<>();

    /**
     * Single low-priority daemon thread: bakes run one at a time in request order and do not keep
     * the JVM alive.
     */
    private static final ExecutorService BAKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ranks-ArmorSkin-Baker");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * Only incremented inside `upload` on the client thread; gives each upload a fresh path so a
     * rebake never reuses a location that has just been released.
     */
    private static int serial = 0;
    private ArmorSkinTextures() {
    }

    /** Marqueur de carte : pixel recopie tel quel depuis la texture d'origine. */
    public static final SkinShader.Texel KEEP = new SkinShader.Texel();

    /**
     * La texture a poser pour cette portion, frame courante. Sur l'original tant que ca n'est pas
     * pret.
     */
    public static ResourceLocation resolve(String skinId, ResourceLocation original, boolean inner) {
        // The inner and outer layers get separate cache keys ("armori"/"armoro"). The map ignores
        // the base pixels and scale and depends only on the layer and the scaled size.
        return resolve(skinId, original, "armor" + (inner ? 'i' : 'o'),
                (base, w, h, scale) -> ArmorBodyMap.get(inner, w, h));
    }

    /** Meme chose, avec une carte fournie par l'appelant. */
    public static ResourceLocation resolve(String skinId, ResourceLocation original, String mapKind, MapSource source) {
        ResourceLocation[] frames = framesOf(skinId, original, mapKind, source);
        return frames == null ? original : frames[frameIndex(frames.length)];
    }

    /** {@code null} si le skin est absent ou encore en cuisson. */
    public static ResourceLocation resolveOrNull(String skinId, ResourceLocation original, String mapKind, MapSource source) {
        // Unlike `resolve`, this lets the caller tell "not ready or failed" apart from a finished
        // skin.
        ResourceLocation[] frames = framesOf(skinId, original, mapKind, source);
        return frames == null ? null : frames[frameIndex(frames.length)];
    }

    /**
     * Returns null when the skin id is unknown or the bake has not finished. A failed bake also
     * keeps returning null until `tick` drops the entry after 45 s without requests; the next
     * request then rebakes.
     */
    private static ResourceLocation[] framesOf(String skinId, ResourceLocation original, String mapKind, MapSource source) {
        ArmorSkins.Skin skin = WeaponSkins.byId(skinId);
        if (skin == null) return null;

        String key = skinId + "|" + mapKind + "|" + original;
        Entry e = ENTRIES.get(key);
        if (e == null) {
            Entry fresh = new Entry();
            // `putIfAbsent` ensures only the thread that inserted the entry queues a bake, so
            // concurrent first requests bake once.
            e = ENTRIES.putIfAbsent(key, fresh);
            if (e == null) {
                e = fresh;
                final Entry job = fresh;
                BAKER.execute(() -> bake(key, job, skin, original, source));
            }
        }
        e.lastUsed = Util.getMillis();
        return e.frames;
    }

    /** Vrai pour nos textures generees. */
    public static boolean isSkinTexture(ResourceLocation texture) {
        return texture != null && "ranks".equals(texture.getNamespace())
                && texture.getPath().startsWith("armorskin/");
    }

    /** Le jumeau emissif d'une texture de skin, ou {@code null}. */
    public static ResourceLocation glowFor(ResourceLocation texture) {
        return GLOW_OF.get(texture);
    }

    /**
     * Vignette du skin : le motif rendu sur une face de buste a plat, avec un degrade pour
     * suggerer le volume. {@code null} tant que ca n'est pas pret.
     */
    public static ResourceLocation swatch(String skinId) {
        // The "swatch|" prefix keeps swatch entries apart from armour keys, which start with the
        // skin id.
        ArmorSkins.Skin skin = WeaponSkins.byId(skinId);
        if (skin == null) return null;
        String key = "swatch|" + skinId;
        Entry e = ENTRIES.get(key);
        if (e == null) {
            Entry fresh = new Entry();
            e = ENTRIES.putIfAbsent(key, fresh);
            if (e == null) {
                e = fresh;
                final Entry job = fresh;
                BAKER.execute(() -> bakeSwatch(key, job, skin));
            }
        }
        e.lastUsed = Util.getMillis();
        ResourceLocation[] frames = e.frames;
        return frames == null ? null : frames[frameIndex(frames.length)];
    }

    /** La frame courante du cycle de {@link #LOOP_MS}, commune a tous les skins. */
    private static int frameIndex(int n) {
        if (n <= 1) return 0;
        // Elapsed time is taken modulo the loop, then scaled to n. At millis 1800 with n=40:
        // 1800*40/3600 = 20. The result stays in 0..n-1, and every skin shows the same frame at
        // the same moment.
        return (int) (Util.getMillis() % LOOP_MS * n / LOOP_MS);
    }

    private static void bakeSwatch(String key, Entry e, ArmorSkins.Skin skin) {
        try {
            SkinPixel.beginBake(16);
            SkinShader shader = SkinPatterns.forBake(skin.id());
            // Same frame count as `FRAMES` for animated skins.
            int n = skin.animated() ? 40 : 1;
            NativeImage[] frames = new NativeImage[n];
            SkinShader.Out out = new SkinShader.Out();
            SkinShader.Texel tx = new SkinShader.Texel();
            for (int f = 0; f < n; f++) {
                NativeImage img = new NativeImage(SWATCH, SWATCH, true);
                for (int y = 0; y < SWATCH; y++) {
                    for (int x = 0; x < SWATCH; x++) {
                        // Samples pixel centres, so fx and fy run from about 0.01 to 0.99.
                        float fx = (x + 0.5f) / SWATCH;
                        float fy = (y + 0.5f) / SWATCH;
                        // Position sur la face avant d'un buste.
                        tx.x = -6.0f + fx * 12.0f;
                        tx.y = 0.0f + fy * 12.0f;
                        tx.z = -3.0f;
                        tx.nx = 0.0f; tx.ny = 0.0f; tx.nz = -1.0f;
                        tx.part = 1; tx.edge = 3.0f;
                        tx.u = fx; tx.v = fy;

                        out.reset();
                        shader.shade(tx, (float) f / n, out);
                        // Degrade diagonal pour suggerer le volume.
                        float s = 1.12f - 0.28f * (fx * 0.4f + fy * 0.6f);
                        int rgb = scaleRgb(out.rgb, s);
                        // The swatch has no separate emissive layer, so the glow colour is added
                        // straight onto the pixel and capped at 255 per channel.
                        if (skin.glow() && out.glow > 0.01f) {
                            rgb = addRgb(rgb, scaleRgb(out.glowRgb, clampF(out.glow, 0f, 1f)));
                        }
                        img.setPixelRGBA(x, y, abgr(255, rgb, 1f));
                    }
                }
                frames[f] = img;
            }
            // Texture registration happens on the client thread; the swatch passes null glows.
            Minecraft.getInstance().execute(() -> upload(key, e, skin.id() + "_swatch", frames, null));
        } catch (Exception ex) {
            e.failed = true;
            Ranks.LOGGER.warn("[Ranks] Armor skin swatch bake failed for {}: {}", skin.id(), ex.toString());
        }
    }

    /**
     * Runs on `BAKER`. Any exception, including a missing resource, marks the entry failed, and
     * `resolve` keeps returning the original texture.
     */
    private static void bake(String key, Entry e, ArmorSkins.Skin skin, ResourceLocation original, MapSource source) {
        try {
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            NativeImage base;
            try (InputStream in = rm.getResourceOrThrow(original).open()) {
                base = NativeImage.read(in);
            }
            // NativeImage est en ABGR.
            int bw = base.getWidth(), bh = base.getHeight();
            boolean anim = skin.animated();
            boolean vanilla = SkinVanillaStyles.treated(skin.id());

            // Agrandissement de la texture pour plus de detail, sauf pour les styles vanilla.
            int scale = vanilla ? 1 : clamp((anim ? 128 : 256) / Math.max(1, Math.max(bw, bh)), 1, 4);
            SkinPixel.beginBake(Math.max(bw, bh));

            int w = bw * scale, h = bh * scale;
            int[] baseAbgr = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    baseAbgr[y * w + x] = base.getPixelRGBA(x / scale, y / scale);
            base.close();

            // Computed once per bake and shared by every frame, so each pixel's brightness
            // relative to this median is kept.
            float median = medianLuminance(baseAbgr);
            SkinShader.Texel[] map = source.map(baseAbgr, w, h, scale);
            SkinShader shader = SkinPatterns.forBake(skin.id());
            int n = anim ? FRAMES : 1;

            NativeImage[] frames = new NativeImage[n];
            NativeImage[] glows = skin.glow() ? new NativeImage[n] : null;
            SkinShader.Out out = new SkinShader.Out();
            SkinShader.Texel fallback = new SkinShader.Texel();

            for (int f = 0; f < n; f++) {
                float t = (float) f / n;
                NativeImage img = new NativeImage(w, h, true);
                NativeImage glow = glows != null ? new NativeImage(w, h, true) : null;

                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int src = baseAbgr[y * w + x];
                        int a = (src >>> 24) & 0xFF;
                        // Fully transparent pixels stay transparent in both the colour and glow
                        // images.
                        if (a == 0) { img.setPixelRGBA(x, y, 0); if (glow != null) glow.setPixelRGBA(x, y, 0); continue; }

                        SkinShader.Texel tx = map[y * w + x];
                        // `KEEP` is matched by identity, so a map must use this exact instance.
                        if (tx == KEEP) {
                            img.setPixelRGBA(x, y, src);
                            if (glow != null) glow.setPixelRGBA(x, y, 0);
                            continue;
                        } else if (tx == null) {
                            // The single `fallback` texel is overwritten for each uncovered pixel.
                            tx = fallbackTexel(fallback, (x + 0.5f) / w, (y + 0.5f) / h);
                        }

                        out.reset();
                        shader.shade(tx, t, out);

                        // On conserve l'ecart de luminosite de l'original a sa mediane.
                        float ratio = luminance(src) / median;
                        float s = clampF(1.0f + (ratio - 1.0f) * 0.8f, 0.4f, 1.6f);

                        // Rehausse pres des bords.
                        if (!vanilla && tx.edge < 0.4f) {
                            // With edge 0.1: s += 0.14*(1-0.25) = 0.105. The boost fades to zero
                            // at edge 0.4.
                            s += 0.14f * (1f - tx.edge / 0.4f);
                        }

                        img.setPixelRGBA(x, y, abgr(a, out.rgb, s));
                        if (glow != null) {
                            float gl = clampF(out.glow, 0f, 1f);
                            // The glow image is opaque where glow exceeds 0.01, tinted by
                            // strength, and transparent elsewhere.
                            glow.setPixelRGBA(x, y, gl > 0.01f ? abgr(255, out.glowRgb, gl) : 0);
                        }
                    }
                }
                frames[f] = img;
                if (glows != null) glows[f] = glow;
            }

            Minecraft.getInstance().execute(() -> upload(key, e, skin.id(), frames, glows));

        } catch (Exception ex) {
            e.failed = true;
            Ranks.LOGGER.warn("[Ranks] Skin bake failed for {} over {}: {}", skin.id(), original, ex.toString());
        }
    }

    private static void upload(String key, Entry e, String name, NativeImage[] frames, NativeImage[] glows) {
        // `clear` or `tick` may have removed or replaced the entry while it baked; such images are
        // closed instead of registered.
        if (ENTRIES.get(key) != e) {
            // L'entree a ete oubliee pendant la cuisson : on libere les images sans les enregistrer.
            for (NativeImage img : frames) img.close();
            if (glows != null) for (NativeImage img : glows) img.close();
            return;
        }
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        int id = ++serial;
        ResourceLocation[] rls = new ResourceLocation[frames.length];
        ResourceLocation[] glowRls = glows != null ? new ResourceLocation[glows.length] : null;
        for (int i = 0; i < frames.length; i++) {
            rls[i] = ResourceLocation.fromNamespaceAndPath("ranks", "armorskin/" + name + "/" + id + "/" + i);
            // Each frame gets its own texture registered under the "ranks" namespace and
            // "armorskin/" path that `isSkinTexture` recognises.
            tm.register(rls[i], new BakedTexture(frames[i]));
            if (glowRls != null) {
                glowRls[i] = ResourceLocation.fromNamespaceAndPath("ranks", "armorskin/" + name + "/" + id + "/g" + i);
                tm.register(glowRls[i], new BakedTexture(glows[i]));
                // Lets a renderer that only holds the current frame location find its emissive
                // twin through `glowFor`.
                GLOW_OF.put(rls[i], glowRls[i]);
            }
        }
        e.glow = glowRls; // glow avant frames : frames != null signale une entree prete
        e.frames = rls;
    }

    /** Texture GPU remplie une fois depuis une image cuite ; rien a recharger. */
    private static final class BakedTexture extends AbstractTexture {
        /**
         * Uploads the image into a new GPU texture as soon as it is constructed.
         */
        BakedTexture(NativeImage img) {
            TextureUtil.prepareImage(getId(), img.getWidth(), img.getHeight());
            img.upload(0, 0, 0, true);
        }

        /**
         * Nothing to reload from resources: the content exists only as the baked image.
         */
        @Override
        public void load(ResourceManager rm) {
        }
    }

    /**
     * Must be called regularly from the client. Entries still baking are kept whatever their age;
     * failed entries are dropped once idle, which allows a later retry.
     */
    public static void tick() {
        // Le toggle des styles vanilla change les teintes : on vide le cache pour tout recuire.
        if (SkinVanillaStyles.checkToggle()) clear();

        if (ENTRIES.isEmpty()) return;
        long now = Util.getMillis();
        var it = ENTRIES.entrySet().iterator();
        while (it.hasNext()) {
            Entry e = it.next().getValue();
            if (now - e.lastUsed < IDLE_RELEASE_MS) continue;
            if (e.frames == null && !e.failed) continue;
            it.remove();
            release(e);
        }
    }

    /**
     * Releases every texture, including entries still baking, whose later `upload` then closes its
     * images. It also clears the caches of `ArmorBodyMap` and `CreateArmorCompat`.
     */
    public static void clear() {
        for (Entry e : ENTRIES.values()) release(e);
        ENTRIES.clear();
        GLOW_OF.clear();
        ArmorBodyMap.clear();
        CreateArmorCompat.clear();
    }

    /**
     * Removes the frames' `GLOW_OF` mappings and releases both the frame and glow textures from
     * the texture manager.
     */
    private static void release(Entry e) {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        ResourceLocation[] frames = e.frames, glow = e.glow;
        if (frames != null) for (ResourceLocation rl : frames) { GLOW_OF.remove(rl); tm.release(rl); }
        if (glow != null) for (ResourceLocation rl : glow) tm.release(rl);
    }

    /**
     * Counts entries with published frames, and their textures including glow twins, against the
     * total number of entries.
     */
    public static String stats() {
        int ready = 0, textures = 0;
        for (Entry e : ENTRIES.values()) if (e.frames != null) { ready++; textures += e.frames.length + (e.glow != null ? e.glow.length : 0); }
        return ready + " skin(s) prets / " + ENTRIES.size() + ", " + textures + " textures";
    }

    /** Texel de repli pour un pixel que la carte n'a pas couvert, place selon ses UV. */
    private static SkinShader.Texel fallbackTexel(SkinShader.Texel t, float u, float v) {
        // Spreads u over x -8..8 and v over y -8..24, facing -z.
        t.x = u * 16f - 8f;
        t.y = v * 32f - 8f;
        t.z = 0f;
        t.nx = 0f; t.ny = 0f; t.nz = -1f;
        t.part = 4;
        t.edge = 2f; t.u = u; t.v = v;
        return t;
    }

    /** Luminance mediane des pixels opaques, 0.5 s'il n'y en a aucun. */
    private static float medianLuminance(int[] abgr) {
        // Only pixels with non-zero alpha count, so transparent areas do not pull the median down.
        float[] luminances = new float[abgr.length];
        int n = 0;
        for (int p : abgr) {
            if (((p >>> 24) & 0xFF) > 0) luminances[n++] = luminance(p);
        }
        if (n == 0) return 0.5f;
        Arrays.sort(luminances, 0, n);
        // Takes the upper middle value for even counts. The 0.05 floor keeps the `luminance(src) /
        // median` ratio in `bake` bounded on very dark textures.
        return Math.max(0.05f, luminances[n / 2]);
    }

    private static float luminance(int abgr) {
        // Reads channels in ABGR order (red in the low byte) and applies Rec. 709 weights, giving
        // 0..1.
        int r = abgr & 0xFF, g = (abgr >> 8) & 0xFF, b = (abgr >> 16) & 0xFF;
        return (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f;
    }

    /**
     * Takes 0xRRGGBB, scales each channel by s with clamping to 0..255, and repacks it as ABGR for
     * `NativeImage`.
     */
    private static int abgr(int a, int rgb, float s) {
        int r = clamp((int) (((rgb >> 16) & 0xFF) * s), 0, 255);
        int g = clamp((int) (((rgb >> 8) & 0xFF) * s), 0, 255);
        int b = clamp((int) ((rgb & 0xFF) * s), 0, 255);
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /**
     * Same scaling as `abgr`, but keeps the 0xRRGGBB layout with no alpha.
     */
    private static int scaleRgb(int rgb, float s) {
        int r = clamp((int) (((rgb >> 16) & 0xFF) * s), 0, 255);
        int g = clamp((int) (((rgb >> 8) & 0xFF) * s), 0, 255);
        int b = clamp((int) ((rgb & 0xFF) * s), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Adds two 0xRRGGBB colours channel by channel, capping each at 255.
     */
    private static int addRgb(int a, int b) {
        int r = Math.min(255, ((a >> 16) & 0xFF) + ((b >> 16) & 0xFF));
        int g = Math.min(255, ((a >> 8) & 0xFF) + ((b >> 8) & 0xFF));
        int bl = Math.min(255, (a & 0xFF) + (b & 0xFF));
        return (r << 16) | (g << 8) | bl;
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    private static float clampF(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
}
