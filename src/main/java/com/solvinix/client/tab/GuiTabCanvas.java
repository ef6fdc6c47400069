package com.solvinix.client.tab;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

import org.joml.Matrix4f;

/**
 * The screen side of the tab renderer, drawing onto a {@link GuiGraphics}.
 *
 * <p>Text arrives pre-shaped as {@link FormattedCharSequence} so a text slot
 * can carry a run with its own font: the default font for normal text, the
 * mini font otherwise.</p>
 *
 * <p>{@link #px} is the screen-pixel ratio, set by {@link #bind} before
 * drawing; it picks the art variant for the title and footer.</p>
 */
public final class GuiTabCanvas implements TabCanvas {
    /** Font of the mini text runs. */
    public static final ResourceLocation MINI_FONT =
            ResourceLocation.fromNamespaceAndPath("ranks", "tab_mini");
    /**
     * Style that routes glyphs to MINI_FONT.
     */
    private static final Style MINI = Style.EMPTY.withFont(MINI_FONT);

    private GuiGraphics gg;

    /** Screen pixels per GUI pixel, at least 1. */
    private int px = 2;

    void bind(GuiGraphics g, int screenPx) {
        gg = g;
        // The clamp keeps image() from indexing set[-1].
        px = Math.max(1, screenPx);
    }

    private static Font font() { return Minecraft.getInstance().font; }

    @Override
    public Object text(boolean mini, String s) {
        // Normal text is shaped with an empty style and so uses the default font. Mini text goes
        // through a Component so it can carry its font.
        return mini ? Component.literal(s).withStyle(MINI).getVisualOrderText()
                : FormattedCharSequence.forward(s, net.minecraft.network.chat.Style.EMPTY);
    }

    @Override
    public int width(boolean mini, String s) {
        // Measures the same sequence that draw() receives, so the measured width matches the drawn
        // width.
        return font().width((FormattedCharSequence)text(mini, s));
    }

    @Override
    public Object roleGlyph(com.solvinix.data.StaffRank role) {
        return com.solvinix.social.RankGlyphs.staffComponent(role).getVisualOrderText();
    }

    @Override public void fill(int x1, int y1, int x2, int y2, int argb) {
        gg.fill(x1, y1, x2, y2, argb);
    }

    @Override public void draw(Object text, int x, int y, int rgb, boolean shadow) {
        // Handles that are not a FormattedCharSequence, such as a null icon, draw nothing. The
        // alpha byte is forced to FF.
        if (text instanceof FormattedCharSequence s)
            gg.drawString(font(), s, x, y, 0xFF000000 | rgb, shadow);
    }

    @Override public void head(Object skin, int x, int y) {
        // Accepts a listed PlayerInfo or a bare PlayerSkin. Anything else draws nothing.
        if (skin instanceof PlayerInfo p) {
            PlayerFaceRenderer.draw(gg, p.getSkin(), x, y, 8);
        } else if (skin instanceof PlayerSkin s) {
            PlayerFaceRenderer.draw(gg, s, x, y, 8);
        }
    }

    @Override public void voice(int sprite, int x, int y) {
        ResourceLocation rl = com.solvinix.client.voice.VoicePastille.sprite(sprite);
        // Sprite numbers without a sprite give null and draw nothing.
        if (rl != null) gg.blitSprite(rl, x, y, 8, 8);
    }

    @Override public Object icon(com.solvinix.social.RankGlyphs.Icon icon) {
        return icon == null ? null
                : com.solvinix.social.RankGlyphs.component(icon).getVisualOrderText();
    }

    @Override public int iconWidth(Object icon) {
        // 9 is the advance for handles that are not text.
        return icon instanceof FormattedCharSequence s ? font().width(s) : 9;
    }

    /** The 128x64 nameplate atlas: mic sprites and the slate texture. */
    private static final ResourceLocation PLATE_ATLAS =
            ResourceLocation.fromNamespaceAndPath("ranks", "textures/misc/nameplate.png");
    // Atlas regions as {u, v, width, height}.
    private static final int[] S_MIC = {16, 0, 5, 9};
    private static final int[] S_MIC_OFF = {22, 0, 7, 9};
    /** Talking is green, a whisper blue, the flag 0x10 state red. */
    private static final int GREEN = 0x5BE38A;
    private static final int BLUE  = 0x78CDE6;
    private static final int RED   = 0xFF5A52;

    /** 0 = draw the atlas sprites; anything else = draw the level bars and
     *  the struck line. */
    private int micPhase;

    @Override public void micPhase(int phase) { micPhase = phase; }

    @Override public void mic(int flags, float amount, float level, int x, int y, long now) {
        boolean talking = amount > 0f;
        boolean whisper = (flags & 2) != 0;
        boolean sprites = micPhase == 0;
        if (!talking) {
            // When silent, flag 0x10 is checked before 0x4 and 0x8, so it takes precedence.
            if ((flags & 16) != 0) {
                // A red mic sprite, or a diagonal stroke without sprites.
                if (sprites) {
                    // Shifted 2 right, because this sprite is 5 wide while the 7-wide off sprite
                    // is drawn at x.
                    tint(S_MIC, x + 2, y, RED, 1f);
                } else {
                    for (int k = 0; k < 9; k++) {
                        // Nine 1x1 cells climbing from (x+1, y+8) to (x+8, y). k*7/8 steps x
                        // through 0..7 while y rises one per cell.
                        gg.fill(x + 1 + k * 7 / 8, y + 8 - k,
                                x + 2 + k * 7 / 8, y + 9 - k, 0xFFF2F4F8);
                    }
                }
            } else if (sprites && (flags & 0xC) != 0) {
                tint(S_MIC_OFF, x, y, 0xFFFFFF, 1f);
            }
            return;
        }
        int col = whisper ? BLUE : GREEN;
        // Reaches full opacity at amount 0.5, so an amount of 0.25 gives half opacity.
        float a = Math.min(1f, amount * 2f);
        if (sprites) {
            // Colour pulled 10% towards white.
            tint(S_MIC, x, y, lerp(col, 0xFFFFFF, 0.1f), a);
            return;
        }
        // Two bars whose heights follow the level, each wiggling at its own rate.
        for (int b = 0; b < 2; b++) {
            // The x term shifts the phase, so mics at different x positions do not wiggle in step.
            float wig = Math.abs((float)Math.sin(now * 0.017 + b * 1.9 + x * 0.37))
                    * (0.55f + 0.45f * (float)Math.sin(now * 0.0053 + b));
            // The level is boosted 1.5x and capped at 1. The wiggle keeps the bar between 45% and
            // 100% of that.
            float lvl = Math.min(1f, level * 1.5f) * (0.45f + 0.55f * Math.max(0f, wig));
            // Height runs from 2 to 7 px and is scaled by 0.6 for a whisper. Level 1 gives 7, or 4
            // when whispered.
            int bh = Math.round((2f + 5f * lvl) * (whisper ? 0.6f : 1f));
            // Centres the bar near y+5. bh 7 spans y+1..y+8, and bh 2 spans y+4..y+6.
            int top = y + 5 - (bh + 1) / 2;
            int c = b == 0 ? col : lerp(col, 0xFFFFFF, 0.35f);
            // The alpha comes from a in the top byte, and c carries no alpha.
            gg.fill(x + 6 + b * 2, top, x + 7 + b * 2, top + bh, (int)(a * 255) << 24 | c);
        }
    }

    // Title and footer art: 1x/2x/3x variants plus the native one.

    private static final ResourceLocation[] TITLE = images("tab_title");
    private static final ResourceLocation[] V6 = images("tab_v6");

    private static ResourceLocation[] images(String base) {
        return new ResourceLocation[]{
                ResourceLocation.fromNamespaceAndPath("ranks", "textures/gui/" + base + "_1x.png"),
                ResourceLocation.fromNamespaceAndPath("ranks", "textures/gui/" + base + "_2x.png"),
                ResourceLocation.fromNamespaceAndPath("ranks", "textures/gui/" + base + "_3x.png"),
                ResourceLocation.fromNamespaceAndPath("ranks", "textures/gui/" + base + ".png")};
    }

    /** Draws the variant for {@link #px} (capped at 4) into the given rect;
     *  the texture is smooth-filtered only above 4. */
    private void image(ResourceLocation[] set, int slot, int x, int y, int w, int h) {
        // px 1..3 picks the 1x..3x file, and px 4 or above picks the native one.
        int v = Math.min(4, px);
        int tw = w * v, th = h * v;               // texel extent of that variant
        ResourceLocation rl = set[v - 1];
        boolean smooth = px > 4;
        // The filter is set on the shared texture on every draw, so it follows the current px.
        // Mipmapping stays off.
        Minecraft.getInstance().getTextureManager().getTexture(rl).setFilter(smooth, false);
        // Recorded for lastImages().
        if (slot == 0) lastTitleW = tw; else lastV6W = tw;
        lastSmooth = smooth;
        RenderSystem.enableBlend();
        // The whole variant is scaled into w x h GUI pixels, giving one texel per screen pixel for
        // px 1..4. At px 2, a 100x20 rect samples a 200x40 texture.
        gg.blit(rl, x, y, w, h, 0, 0, tw, th, tw, th);
    }

    @Override public void titleImage(int x, int y, int w, int h) {
        image(TITLE, 0, x, y, w, h);
    }

    @Override public void footerImage(int x, int y, int w, int h) {
        image(V6, 1, x, y, w, h);
    }

    /** Texel widths of the title and footer art drawn last (0 before any),
     *  and whether the filter was smooth. */
    private static int lastTitleW, lastV6W;
    private static boolean lastSmooth;

    /** {titleW, v6W, smooth}. */
    public static int[] lastImages() {
        return new int[]{lastTitleW, lastV6W, lastSmooth ? 1 : 0};
    }

    @Override public void flights(TabModel m, TabLayout l) {
        TabPulses.draw(gg, m, l);
    }

    /** Tiles the atlas's 64x24 slate region over the rect. */
    @Override public void slate(int x1, int y1, int x2, int y2) {
        for (int y = y1; y < y2; y += 24) {
            for (int x = x1; x < x2; x += 64) {
                // Edge tiles are cropped through w and h, not stretched.
                int w = Math.min(64, x2 - x);
                int h = Math.min(24, y2 - y);
                // v 32 is the slate's top row in the 128x64 atlas.
                gg.blit(PLATE_ATLAS, x, y, w, h, 0f, 32f, w, h, 128, 64);
            }
        }
    }

    /** Text render type over the atlas, used for the tinted sprite quads. */
    private static final RenderType MIC_TYPE = RenderType.text(PLATE_ATLAS);

    /** Size of the colour ring baked per palette. */
    private static final int RING = 64;
    /** Ring steps between neighbouring glyphs. */
    private static final int STEP = 5;

    /** Draws atlas region {@code s} as one quad, tinted {@code rgb} at
     *  opacity {@code a} (clamped to 0..1), fully lit. */
    private void tint(int[] s, int x, int y, int rgb, float a) {
        VertexConsumer buf = gg.bufferSource().getBuffer(MIC_TYPE);
        Matrix4f pose = gg.pose().last().pose();
        // Alpha is clamped before scaling, so an opacity above 1 cannot spill into the sign bit.
        int argb = (int)(Math.max(0f, Math.min(1f, a)) * 255f) << 24 | rgb & 0xFFFFFF;
        // UVs normalised by the 128x64 atlas size.
        float u0 = s[0] / 128f, v0 = s[1] / 64f;
        float u1 = (s[0] + s[2]) / 128f, v1 = (s[1] + s[3]) / 64f;
        int right = x + s[2], bottom = y + s[3];
        // Vertices go top-left, bottom-left, bottom-right, top-right, each at full light 0xF000F0.
        buf.addVertex(pose, x, y, 0f).setColor(argb).setUv(u0, v0).setLight(0xF000F0);
        buf.addVertex(pose, x, bottom, 0f).setColor(argb).setUv(u0, v1).setLight(0xF000F0);
        buf.addVertex(pose, right, bottom, 0f).setColor(argb).setUv(u1, v1).setLight(0xF000F0);
        buf.addVertex(pose, right, y, 0f).setColor(argb).setUv(u1, v0).setLight(0xF000F0);
    }

    /** Per-palette colour rings: Cosmetics.animatedColor sampled at
     *  {@link #RING} even steps, baked once into a style table. */
    private static final java.util.Map<String, Style[]> RINGS = new java.util.HashMap<>();

    private static Style[] ring(int[] palette) {
        // Keyed by array contents, so equal palettes held in different arrays share one ring.
        String key = palette == null ? "" : java.util.Arrays.toString(palette);
        Style[] r = RINGS.get(key);
        if (r == null) {
            // The cap bounds the cache when many distinct palettes turn up.
            if (RINGS.size() > 64) RINGS.clear();
            r = new Style[RING];
            for (int i = 0; i < RING; i++) {
                r[i] = Style.EMPTY.withColor(TextColor.fromRgb(
                        com.solvinix.data.Cosmetics.animatedColor((float)i / RING, palette)));
            }
            RINGS.put(key, r);
        }
        return r;
    }

    /** A name whose glyphs take their colours from the ring, starting at
     *  {@code base} and moving {@link #STEP} entries per glyph. */
    private static final class AnimName implements FormattedCharSequence {
        final int[] cps; final Style[] ring; int base;

        AnimName(String s, int[] palette) {
            // Split by code point, so a character outside the BMP stays one glyph with one colour
            // step.
            cps = s.codePoints().toArray();
            ring = GuiTabCanvas.ring(palette);
        }

        @Override
        public boolean accept(FormattedCharSink sink) {
            for (int k = 0; k < cps.length; k++) {
                // The index advances 5 per glyph and wraps at 64. With base 60, glyph 2 uses entry
                // 6. A false from the sink stops the walk.
                if (!sink.accept(k, ring[(base + k * STEP) % RING], cps[k])) return false;
            }
            return true;
        }
    }

    @Override public Object animatedName(String name, int[] palette) {
        // An empty name yields null, which drawAnimated ignores.
        return name.isEmpty() ? null : new AnimName(name, palette);
    }

    @Override public void drawAnimated(Object name, int x, int y, long now) {
        if (name instanceof AnimName a) {
            // The phase in [0,1) is scaled to a ring index. A full cycle takes about 1667 units of
            // now.
            a.base = (int)((now * 0.0006 % 1f) * RING);
            gg.drawString(font(), a, x, y, 0xFFFFFFFF, true);
            return;
        }
    }


    private static int lerp(int a, int b, float t) {
        // Per-channel linear blend, rounded. Red 91 blended 0.1 towards 255 gives 107.
        int r = Math.round(((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t));
        int g = Math.round(((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t));
        int bb = Math.round(((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t));
        return r << 16 | g << 8 | bb;
    }
}
