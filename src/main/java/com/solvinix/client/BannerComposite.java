package com.solvinix.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.solvinix.Ranks;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.DyeColor;

/**
 * Composite une bannière 20×40 à partir des textures de motif du jeu : chaque couche est un
 * masque (ombrage, alpha) teinté de sa couleur. La base peut porter son propre masque d'ombrage.
 *
 * {@code getPixelRGBA} de {@link NativeImage} rend de l'ABGR : l'octet bas est le rouge.
 */
public final class BannerComposite {

    private BannerComposite() {}

    /** Largeur du motif de bannière. */
    public static final int W = 20;
    /** Hauteur du motif de bannière. */
    public static final int H = 40;
    /** Plafond de couches dessinées. */
    public static final int MAX_LAYERS = 16;

    private static final String BASE = "minecraft:base";

    /** Masque = W×H valeurs (ombrage<<8 | alpha), {@link #NO_MASK} si la texture manque. */
    private static final ConcurrentHashMap<String, int[]> MASKS = new ConcurrentHashMap<>();
    /**
     * This is a sentinel compared by identity. Any other empty array would not be treated as "no
     * mask".
     */
    private static final int[] NO_MASK = new int[0];

    /** Vide le cache des masques. */
    public static void clear() { MASKS.clear(); }

    /** RGB d'une teinture (0..15) ou d'une couleur RGB directe. */
    public static int rgbOf(int dyeColor) {
        return dyeColor >= 0 && dyeColor <= 15
                ? DyeColor.byId(dyeColor).getTextureDiffuseColor() & 0xFFFFFF
                : dyeColor & 0xFFFFFF;
    }

    /**
     * Peint {@code out} ({@link #W}×{@link #H} RGB) : fond de {@code baseRgb}, ombré par le masque
     * {@link #BASE} si {@code shadeBase}, puis chaque couche teinte de sa couleur en surimpression.
     * @return nombre de couches dessinées
     */
    public static int paint(int baseRgb, String[] assets, int[] colors, int count, boolean shadeBase, int[] out) {
        int bg = baseRgb & 0xFFFFFF;
        int[] base = shadeBase ? mask(BASE) : NO_MASK;
        // The flat fill covers both cases: shading is turned off, or the base texture is missing.
        if (base == NO_MASK) Arrays.fill(out, 0, W * H, bg);
        else for (int i = 0; i < W * H; i++) out[i] = mul(bg, base[i] >>> 8 & 0xFF);
        int drawn = 0;
        // Layers are capped by count, MAX_LAYERS and both array lengths. out must hold at least
        // W×H entries.
        int n = Math.min(Math.min(count, MAX_LAYERS), Math.min(assets.length, colors.length));
        for (int l = 0; l < n; l++) {
            int[] m = mask(assets[l]);
            if (m == NO_MASK) continue;          // motif introuvable : sa couche saute
            drawn++;
            int tint = rgbOf(colors[l]);
            for (int i = 0; i < W * H; i++) {
                int a = m[i] & 0xFF;
                if (a == 0) continue;
                int src = mul(tint, m[i] >>> 8 & 0xFF);
                // Partial alpha blends over what is already there. For example, a = 128 mixes at
                // about 0.50.
                out[i] = a >= 255 ? src : lerp(out[i], src, a / 255f);
            }
        }
        return drawn;
    }

    /** Masque (mis en cache) du motif {@code assetId} : 20×40, ombrage<<8 | alpha. {@link #NO_MASK}
     * si la texture manque, est trop petite ou illisible. */
    public static int[] mask(String assetId) {
        if (assetId == null || assetId.isEmpty()) return NO_MASK;
        int[] m = MASKS.get(assetId);
        if (m != null) return m;
        m = load(assetId);
        // The whole cache is dropped past 96 entries, so it holds at most 97. Missing textures are
        // cached as NO_MASK and never reloaded.
        if (MASKS.size() > 96) MASKS.clear();    // plafond du cache
        MASKS.put(assetId, m);
        return m;
    }

    private static int[] load(String assetId) {
        ResourceLocation id = ResourceLocation.tryParse(assetId);
        if (id == null) return NO_MASK;
        // "minecraft:creeper" → textures/entity/banner/creeper.png
        ResourceLocation tex = ResourceLocation.fromNamespaceAndPath(
                id.getNamespace(), "textures/entity/banner/" + id.getPath() + ".png");
        // Throwable : une erreur de lecture native ne doit pas faire planter le rendu.
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(tex);
            if (res.isEmpty()) return NO_MASK;
            try (InputStream in = res.get().open(); NativeImage img = NativeImage.read(in)) {
                // sc follows higher-resolution packs: 64 px wide gives 1, 128 gives 2. Sampling
                // starts one source pixel in, so at least 21×41 pixels are needed at sc 1.
                int sc = Math.max(1, img.getWidth() / 64);
                if (img.getHeight() < (H + 1) * sc || img.getWidth() < (W + 1) * sc) return NO_MASK;
                int[] m = new int[W * H];
                for (int y = 0; y < H; y++) {
                    for (int x = 0; x < W; x++) {
                        int abgr = img.getPixelRGBA((1 + x) * sc, (1 + y) * sc);
                        int a = abgr >>> 24, r = abgr & 0xFF, g = (abgr >> 8) & 0xFF, b = (abgr >> 16) & 0xFF;
                        // The weights add up to 256, so pure white gives 255.
                        int gray = (r * 77 + g * 151 + b * 28) >> 8;   // luma → ombrage
                        m[y * W + x] = gray << 8 | a;
                    }
                }
                return m;
            }
        } catch (Throwable t) {                  // texture illisible : couche muette
            Ranks.LOGGER.debug("[Ranks] Banner pattern texture {} unreadable: {}", tex, t.toString());
            return NO_MASK;
        }
    }

    /** Produit teinte × ombrage. */
    public static int mul(int rgb, int gray) {
        // Example: 0xFF8000 with gray 128 gives 0x804000.
        return ((rgb >> 16) & 0xFF) * gray / 255 << 16
                | ((rgb >> 8) & 0xFF) * gray / 255 << 8
                | (rgb & 0xFF) * gray / 255;
    }

    /** Fondu {@code a}→{@code b} à k (0..1). */
    public static int lerp(int a, int b, float k) {
        // The float result is truncated toward zero, so a channel never overshoots the range
        // between a and b.
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * k);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * k);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * k);
        return r << 16 | g << 8 | bl;
    }
}
