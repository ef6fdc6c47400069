package com.solvinix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.solvinix.data.CardBackgrounds;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Animated profile-card wallpapers. Each wallpaper is a scene of independent layers, each with its
 * own horizontal scroll speed (parallax) or, for free layers, its own position and motion, plus
 * optional particle fields drawn over everything.
 *
 * <p>The art is painted at 160×103 pixels and doubled to fill the 320×206 card. Scrolled layers
 * wrap modulo the layer width, so any leftover strip is blitted from the far side. {@code speed}
 * is in art pixels per second; {@code pulse} breathes the layer's alpha.
 *
 * <p>Specs are read from {@code profil/fonds.json} and {@code profil/fonds_premium.json}; a
 * wallpaper is only shown when it also has a {@link CardBackgrounds} entry.
 */
public final class ProfileWallpapers {

    private ProfileWallpapers() {}

    static final int PX = 2; // art pixels -> screen pixels
    static final int ART_W = 160; // art pixels per canvas width
    static final int ART_H = 103;

    /**
     * One layer: a PNG with its horizontal scroll {@code speed} and an optional {@code pulse}
     * alpha breath ({period sec, min, max}; null = fully opaque). A {@code free} layer is instead
     * painted at art pixel ({@code x}, {@code y}) with an optional horizontal {@code sway}
     * ({amplitude px, period sec, phase rad}), an optional vertical {@code bob} (same shape) and
     * an optional vertical animation of {@code frames} cycling at {@code fps}, all on the shared
     * clock.
     */
    record Layer(String file, int w, int h, float speed, float[] pulse, boolean free, int x, int y,
            float[] sway, float[] bob, int frames, float fps) {}

    /** Particle field: {@code type}, {@code count} grains, {@code area} ({x,y,w,h} in art
     *  pixels, default the whole canvas), opaque palette {@code colors} and optional
     *  {@code emitters} ([x,y] anchors; null when absent). */
    record Particles(String type, int count, int[] area, int[] colors, int[][] emitters) {}

    /** {@code veil} (default 1) scales the panel veil shades drawn over the scene. */
    record Spec(String id, String dir, List<Layer> layers, List<Particles> particles, float veil) {}

    private static Map<String, Spec> specs;

    /** Specs loaded once, lazily, from the free and premium spec files. */
    private static synchronized Map<String, Spec> specs() {
        // specs is assigned before loading because load() puts into it. The premium file loads
        // second, so its ids replace free ones that share the same id.
        if (specs == null) {
            specs = new HashMap<>();
            load("profil/fonds.json", "profil");
            load("profil/fonds_premium.json", "profil_premium");
        }
        return specs;
    }

    private static void load(String path, String dir) {
        try {
            var rl = ResourceLocation.fromNamespaceAndPath("ranks", path);
            var res = Minecraft.getInstance().getResourceManager().getResource(rl);
            if (res.isPresent()) {
                try (var r = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
                    for (var el : JsonParser.parseReader(r).getAsJsonArray()) {
                        Spec s = parse(el.getAsJsonObject(), dir);
                        specs.put(s.id(), s);
                    }
                }
            }
        } catch (Exception e) {
            // Any bad entry aborts the rest of this file, but entries already put stay and the
            // other file still loads.
            LogUtils.getLogger().error("Ranks: profile wallpapers spec unreadable ({})", path, e);
        }
    }

    /** Optional JSON float array; null when the key is absent. */
    private static float[] floats(JsonObject o, String key) {
        // An absent key yields null. A present key that is not an array throws, which ends loading
        // of the whole file.
        if (!o.has(key)) return null;
        JsonArray a = o.getAsJsonArray(key);
        float[] f = new float[a.size()];
        for (int i = 0; i < f.length; i++) f[i] = a.get(i).getAsFloat();
        return f;
    }

    private static Layer layer(JsonObject l) {
        float[] pulse = floats(l, "pulse");
        float[] sway = floats(l, "sway");
        float[] bob = floats(l, "bob");
        // every free-mode key opts the layer in; a malformed sway/bob drops ONLY that motion
        // (keeping the element painted at its rest spot), never the whole layer
        boolean free = l.has("x") || l.has("y") || l.has("frames")
                || sway != null || bob != null;
        // free was decided above from the raw keys, so a short sway or bob still makes the layer
        // free while dropping just that motion.
        if (sway != null && sway.length < 3) sway = null;
        if (bob != null && bob.length < 3) bob = null;
        // A pulse with fewer than three values means fully opaque, and frames is at least 1, which
        // keeps the texture height and the frame modulo non-zero.
        return new Layer(
                l.get("file").getAsString(),
                l.get("w").getAsInt(), l.get("h").getAsInt(),
                l.has("speed") ? l.get("speed").getAsFloat() : 0f,
                pulse != null && pulse.length >= 3 ? pulse : null,
                free,
                l.has("x") ? l.get("x").getAsInt() : 0,
                l.has("y") ? l.get("y").getAsInt() : 0,
                sway, bob,
                l.has("frames") ? Math.max(1, l.get("frames").getAsInt()) : 1,
                l.has("fps") ? l.get("fps").getAsFloat() : 0f);
    }

    private static Spec parse(JsonObject o, String dir) {
        List<Layer> layers = new ArrayList<>();
        for (var le : o.getAsJsonArray("layers")) {
            layers.add(layer(le.getAsJsonObject()));
        }
        List<Particles> parts = new ArrayList<>();
        if (o.has("particles")) {
            for (var pe : o.getAsJsonArray("particles")) {
                var p = pe.getAsJsonObject();
                int[] area = new int[] {0, 0, ART_W, ART_H};
                if (p.has("area")) {
                    JsonArray a = p.getAsJsonArray("area");
                    area = new int[] {a.get(0).getAsInt(), a.get(1).getAsInt(),
                            a.get(2).getAsInt(), a.get(3).getAsInt()};
                }
                JsonArray ca = p.getAsJsonArray("colors");
                int[] c = new int[ca.size()];
                for (int i = 0; i < c.length; i++) {
                    // Colors are hex RGB strings, and the alpha is forced opaque. For example,
                    // "ffcc00" becomes 0xFFFFCC00.
                    c[i] = 0xFF000000 | Integer.parseInt(ca.get(i).getAsString(), 16);
                }
                // optional emitters: [x,y] anchors in art pixels
                int[][] em = null;
                if (p.has("emitters")) {
                    JsonArray ea = p.getAsJsonArray("emitters");
                    em = new int[ea.size()][];
                    for (int i = 0; i < em.length; i++) {
                        em[i] = new int[] {ea.get(i).getAsJsonArray().get(0).getAsInt(),
                                ea.get(i).getAsJsonArray().get(1).getAsInt()};
                    }
                }
                parts.add(new Particles(p.get("type").getAsString(), p.get("count").getAsInt(),
                        area, c, em));
            }
        }
        return new Spec(o.get("id").getAsString(), dir, layers, parts,
                o.has("veil") ? o.get("veil").getAsFloat() : 1f);
    }

    private static final Map<String, ResourceLocation> TEX = new HashMap<>();

    /** Cached texture location of a wallpaper file, under the set's own folder
     *  ({@code profil/} or {@code profil_premium/}). */
    private static ResourceLocation tex(String dir, String fond, String file) {
        // The key includes the set folder, so the same wallpaper id in both sets maps to separate
        // textures.
        return TEX.computeIfAbsent(dir + "/" + fond + "/" + file, k -> ResourceLocation
                .fromNamespaceAndPath("ranks", "textures/gui/" + k + ".png"));
    }

    /** Animation clock, seconds, wrapping every hour so float precision never degrades. */
    public static float now() {
        // Every motion restarts together when the hour wraps.
        return (Util.getMillis() % 3_600_000L) / 1000f;
    }

    /** Default header and footer heights of the panel. */
    public static final int PANEL_HEADER = 48;
    public static final int PANEL_FOOTER = 25;

    public static boolean has(String id) {
        // Shown only when both a CardBackgrounds entry and a parsed spec exist; a null id is
        // false.
        return id != null && CardBackgrounds.byId(id) != null && specs().containsKey(id);
    }

    /** Paints the animated scene into a {@code (x,y)-(x+320,y+206)} region for time {@code t}:
     *  scrolled layers wrap modulo their width, free layers are placed by {@link #freeLayer},
     *  particles are drawn last. {@code artY0} shifts the canvas up by that many art rows. */
    static void scene(GuiGraphics g, Spec f, int x, int y, float t, int artY0) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Moving the canvas up by artY0 rows means each row costs PX screen pixels.
        int y0 = y - artY0 * PX; // canvas top-left in screen space
        for (var l : f.layers()) {
            // alpha breathes between pulse min and max over its period
            float a = l.pulse() == null ? 1f
                    : l.pulse()[1] + (l.pulse()[2] - l.pulse()[1])
                    * (0.5f + 0.5f * (float) Math.sin(t * 2 * Math.PI / l.pulse()[0]));
            // The tint applies to every blit that follows until reset, which is why it is set per
            // layer.
            g.setColor(1f, 1f, 1f, a);
            var rl = tex(f.dir(), f.id(), l.file());
            if (l.free()) {
                freeLayer(g, l, rl, x, y0, t);
                continue;
            }
            int off = l.speed() == 0f ? 0
                    : Math.floorMod((int) Math.floor(l.speed() * t), l.w());
            // Width of the strip from off to the texture's right edge, capped at the canvas width.
            // For example, a 200-wide layer at off=150 gives first=50, and the remaining 110
            // columns come from the texture's left edge.
            int first = Math.min(ART_W, l.w() - off);
            g.blit(rl, x, y0, first * PX, l.h() * PX, off, 0, first, l.h(), l.w(), l.h());
            if (first < ART_W) {
                g.blit(rl, x + first * PX, y0, (ART_W - first) * PX, l.h() * PX,
                        0, 0, ART_W - first, l.h(), l.w(), l.h());
            }
        }
        // Reset so particles and the veil drawn afterward are not tinted by the last layer's
        // pulse.
        g.setColor(1f, 1f, 1f, 1f);
        for (var p : f.particles()) {
            WallpaperParticles.draw(g, p, x, y0, t);
        }
    }

    /** Free layer: painted whole at art pixel ({@code l.x()}, {@code l.y()}) on the 2×
     *  canvas anchored at ({@code x}, {@code y0}), offset by the sway/bob sinusoids, showing the
     *  current vertical animation frame. All motions share the one {@code t} clock. */
    private static void freeLayer(GuiGraphics g, Layer l, ResourceLocation rl, int x, int y0, float t) {
        // Amplitude is in art pixels, hence ×PX. The phase is added in radians, so layers sharing
        // a period can move out of step.
        int dx = l.sway() == null ? 0 : Math.round(l.sway()[0] * PX
                * (float) Math.sin(t * 2 * Math.PI / l.sway()[1] + l.sway()[2]));
        int dy = l.bob() == null ? 0 : Math.round(l.bob()[0] * PX
                * (float) Math.sin(t * 2 * Math.PI / l.bob()[1] + l.bob()[2]));
        // Frames are stacked vertically in one texture, and frame fi starts at v = fi·h. With fps
        // 0 the index stays 0.
        int fi = l.frames() > 1 ? Math.floorMod((int) Math.floor(t * l.fps()), l.frames()) : 0;
        g.blit(rl, x + l.x() * PX + dx, y0 + l.y() * PX + dy, l.w() * PX, l.h() * PX,
                0, fi * l.h(), l.w(), l.h(), l.w(), l.h() * l.frames());
    }

    /** A color with opacity baked in. */
    private static int alpha(int rgb, float a) {
        // Clamps the alpha byte to 0..255 before packing. For example, 0.55 gives (int) 140.25 =
        // 140.
        return (Math.max(0, Math.min(255, (int) (a * 255))) << 24) | (rgb & 0xFFFFFF);
    }

    /** Horizontal gradient, alpha ramping linearly left→right. */
    private static void hgrad(GuiGraphics g, int x1, int y1, int x2, int y2, int rgb,
            float l, float r) {
        for (int x = x1; x < x2; x++) {
            // Divides by width-1 so the last column reaches r exactly. max(1, …) avoids a division
            // by zero on a one- or two-column strip.
            float t = (float) (x - x1) / Math.max(1, x2 - x1 - 1);
            g.fill(x, y1, x + 1, y2, alpha(rgb, l + (r - l) * t));
        }
    }

    /** Panel with the default header/footer, scene clipped to its bounds. */
    public static boolean drawPanel(GuiGraphics g, String fond, String frame, int accent,
            int x, int y, int w, int h) {
        return drawPanel(g, fond, frame, accent, x, y, w, h, true);
    }

    /** Panel with the default header/footer; {@code clipScene} scissors the scene to the card. */
    public static boolean drawPanel(GuiGraphics g, String fond, String frame, int accent,
            int x, int y, int w, int h, boolean clipScene) {
        return drawCard(g, fond, frame, accent, x, y, w, h,
                PANEL_HEADER, PANEL_FOOTER, clipScene);
    }

    /**
     * Draws the card: the animated scene (full size on a 320×206 card, cover-scaled otherwise)
     * with a dark veil over the header and the two translucent plates, then the frame. Returns
     * whether a scene was drawn.
     */
    public static boolean drawCard(GuiGraphics g, String fond, String frame, int accent,
            int x, int y, int w, int h, int headerH, int footerH, boolean clipScene) {
        Spec f = has(fond) ? specs().get(fond) : null;
        if (f != null) {
            // coverScene crops only through this clip, so without clipScene a scaled scene can
            // spill past the card.
            if (clipScene) g.enableScissor(x, y, x + w, y + h);
            // The exact card size draws 1:1 with no pose scaling.
            if (w == 320 && h == 206) {
                scene(g, f, x, y, now(), 0);
            } else {
                coverScene(g, f, x, y, w, h);
            }
            float v = f.veil();
            // With veil 1 the header darkens from 0.10 at the top to 0.55 at the bottom.
            g.fillGradient(x, y, x + w, y + headerH - 1, alpha(0x0B0E13, 0.10f * v),
                    alpha(0x0B0E13, 0.55f * v));
            // side veil behind the header text, fading out to the right
            hgrad(g, x, y + 4, x + w * 262 / 320, y + headerH * 33 / 48, 0x0B0E13,
                    0.55f * v + 0.10f, 0f);
            // With veil 1 the plate alpha is 0.92, and it is capped at 0.94 once veil reaches
            // about 1.33.
            int plate = alpha(Hud.PLATE_DARK, Math.min(0.94f, 0.86f + 0.06f * v));
            int edge = alpha(Hud.STEEL_DARK, 0.90f);
            // body plate and footer plate
            int[][] plates = {{x + 5, y + headerH, x + w - 5, y + h - footerH - 2},
                    {x + 5, y + h - footerH, x + w - 5, y + h - 3}};
            for (int[] r : plates) {
                g.fill(r[0], r[1], r[2], r[3], plate);
                Hud.frame(g, r[0], r[1], r[2], r[3], edge);
            }
            // Must pair with the enableScissor above, under the same condition.
            if (clipScene) g.disableScissor();
        }
        // The frame is drawn even when no scene is, and the return value tells the caller which
        // case applied.
        CardFrames.draw(g, frame, x, y, w, h, accent);
        return f != null;
    }

    /**
     * Paints the scene scaled to cover a {@code w}×{@code h} card (the shorter axis fills, the
     * longer one is cropped by the caller's clip), horizontally centered.
     */
    private static void coverScene(GuiGraphics g, Spec f, int x, int y, int w, int h) {
        // the scale is snapped so one art pixel spans a whole number of physical screen pixels
        double gs = Math.max(1.0, Minecraft.getInstance().getWindow().getGuiScale());
        float cover = Math.max(w / 320f, h / 206f);
        // k is the number of physical pixels per art pixel, rounded up so the card stays covered.
        // For example, cover 1.2 at GUI scale 2 gives 1.2·2·2 = 4.8, so k=5 and s=1.25. The -1e-3
        // keeps an exact 4.0 from rising to 5 through float error.
        int k = Math.max(1, (int) Math.ceil(cover * PX * gs - 1e-3)); // fit in physical screen pixels
        float s = (float) (k / (PX * gs));
        // centering offset, snapped to the physical screen pixel as well
        float dx = (float) (Math.round((w - ART_W * PX * s) / 2f * gs) / gs);
        g.pose().pushPose();
        g.pose().translate(x + dx, y, 0f);
        g.pose().scale(s, s, 1f);
        scene(g, f, 0, 0, now(), 0);
        g.pose().popPose();
    }

    /** Live scene preview scaled to height {@code h}, centered and clipped to the box. */
    public static boolean preview(GuiGraphics g, String fond, int x, int y, int w, int h) {
        Spec f = has(fond) ? specs().get(fond) : null;
        if (f == null) return false;
        // Scaled to height only, so a box narrower than the scaled width is cropped by the
        // scissor. For example, h=103 gives s=0.5.
        float s = h / 206f;
        g.enableScissor(x, y, x + w, y + h);
        g.pose().pushPose();
        g.pose().translate(x + (w - ART_W * PX * s) / 2f, y, 0f);
        g.pose().scale(s, s, 1f);
        scene(g, f, 0, 0, now(), 0);
        g.pose().popPose();
        g.disableScissor();
        return true;
    }

    /** Static thumbnail: the pre-baked vignette texture. */
    public static void thumb(GuiGraphics g, String fond, int x, int y) {
        // Uses the spec only for its folder. Without a spec the thumbnail is looked up under
        // profil.
        Spec f = specs().get(fond);
        g.blit(tex(f != null ? f.dir() : "profil", fond, "vignette"), x, y, 0f, 0f, 80, 51, 80, 51);
    }
}
