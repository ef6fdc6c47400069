package com.solvinix.client.gesture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.chat.ChatHeads;

import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvents;

import org.joml.Matrix4f;

/**
 * Shared drawing helpers for the gesture HUD and wheel: the palette, plates, compositable
 * rich-text rows, vector rings and spokes, and the UI sounds. Animations read one clock
 * (Util.getMillis).
 */
final class GestureUi {

    private GestureUi() {}

    /* ---------------- palette ---------------- */

    static final int RECESS   = 0xFF2E211A;
    static final int BORDER   = 0xFF523B2C;
    static final int CREAM    = 0xFFF4ECD8;
    static final int DIM      = 0xFFE0D4C0;
    static final int DIS      = 0xFF8C7E6A;
    static final int NUM      = 0xFFB0A595;
    static final int BRASS_L  = 0xFFF2C96A;
    static final int BRASS    = 0xFF8E5F1A;
    static final int MINT     = 0xFF7FE0A0;
    static final int GREY     = 0xFFAAB3C2;
    static final int RED      = 0xFFE06A50;
    static final int RED2     = 0xFFD0563E;
    static final int OUTL     = 0xFF07080B;
    static final int LIP      = 0xFF1C1410;
    static final int KEY_FACE = 0xFF3A2C22;
    static final int KEY_HI   = 0xFF5A4636;
    /** Wheel slice natural: translucent recess tone. */
    static final int SEC      = 0xE62E211A;
    static final int SEC_PAGE = 0xE63A2A20;  // page variant of SEC
    /** Wheel slice hovered. */
    static final int SEC_HOV  = 0xFF5F4B2E;
    /** Wheel slice Shift-held. */
    static final int SEC_OFF  = 0xC045392F;
    /** Selector hub natural fill. */
    static final int HUB_FILL = 0xF22E211A;
    /** Hub click-dim backdrop. */
    static final int DIM_BG   = 0x59000000;
    /** Ring slice ACCEPT: translucent green glass. */
    static final int ACC_FILL = 0xF02F4A38;
    static final int ACC_HOV  = 0xFF3C6A4E;
    /** Ring slice REFUSE. */
    static final int REF_FILL = 0xF03A3A3E;
    static final int REF_HOV  = 0xFF50505A;
    /** Ring slice BLOCK. */
    static final int BLK_FILL = 0xF04A2620;
    static final int BLK_HOV  = 0xFF66332A;
    /** Gold frame and slate lip colours. */
    static final int GOLD_FRAME  = 0xFFE2B23A;
    static final int SLATE_LIP   = 0xFF3D4553;
    /** Label of the Tab keycap. */
    static final String KEY_TAB  = "Tab";

    /* ---------------- clock and maths ---------------- */

    /** Current time in ms from Util.getMillis, the clock every tween reads. */
    static long ms() { return Util.getMillis(); }

    /**
     * NaN fails both comparisons, so it passes through unclamped.
     */
    static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    /** Cubic ease-out over p (clamped); the default settle for an opening element. */
    static float easeOut(float p) { p = clamp01(p); float q = 1f - p; return 1f - q * q * q; }

    /** Channel-wise lerp between two packed colours. */
    static int lerpCol(int a, int b, float t) {
        t = clamp01(t);
        int out = 0;
        // Covers all four 8-bit channels, shift 0 to 24, so alpha is blended too. The unsigned
        // shift keeps alpha's high bit from spreading.
        for (int sh = 0; sh <= 24; sh += 8) {
            int ca = (a >>> sh) & 0xFF, cb = (b >>> sh) & 0xFF;
            // Truncates toward zero. For example, 0x00 to 0xFF at t = 0.5 gives 127, not 128.
            out |= ((int) (ca + (cb - ca) * t) & 0xFF) << sh;
        }
        return out;
    }

    /** Multiply a packed colour's alpha by k. */
    static int withAlpha(int argb, float k) {
        // k is clamped, so alpha stays in 0..255. For example, alpha 0xE6 (230) with k = 0.5 gives
        // 115.
        int a = (int) (((argb >>> 24) & 0xFF) * clamp01(k));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Countdown colour ladder: mint, then brass, then coral as the clock runs down. */
    static int countdownCol(float seconds) {
        // Below 2 s is red, 2 s up to 5 s is brass, and 5 s or more is mint.
        return seconds < 2f ? RED : seconds < 5f ? BRASS_L : MINT;
    }

    /* ---------------- drawing primitives ---------------- */

    /** Open a whole-element alpha fade on GuiGraphics. Every fill and glyph inside is multiplied
     *  by this until {@link #endAlpha}, which resets the colour. */
    static void beginAlpha(GuiGraphics g, float a) {
        // Flush first so geometry already batched is drawn before the new shader colour takes
        // effect and is not faded with this element.
        g.flush();
        RenderSystem.setShaderColor(1f, 1f, 1f, clamp01(a));
    }

    static void endAlpha(GuiGraphics g) {
        // Flush again so the faded contents draw under the alpha before the colour returns to
        // opaque white.
        g.flush();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** The one bordered recess panel: 1px outline, coloured frame, recess fill, lip band. */
    static void plate(GuiGraphics g, int x0, int y0, int x1, int y1, int frame) {
        // Each fill paints over the previous one, so the order builds the rings inward: outline,
        // 1px frame, recess, then the lip on the recess's top row.
        g.fill(x0, y0, x1, y1, OUTL);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, frame);
        g.fill(x0 + 2, y0 + 2, x1 - 2, y1 - 2, RECESS);
        g.fill(x0 + 2, y0 + 2, x1 - 2, y0 + 3, LIP);
    }

    /** A thin 2px timer bar: LIP track, filled in col across frac of width w. */
    static void bar(GuiGraphics g, int x, int y, int w, float frac, int col) {
        g.fill(x, y, x + w, y + 2, LIP);
        // For example, w = 40 and frac = 0.26 gives 10px. A zero-width fill is skipped.
        int fw = Math.round(w * clamp01(frac));
        if (fw > 0) g.fill(x, y, x + fw, y + 2, col);
    }

    /** Pose scale for tiny keycap glyphs: about 1.7x the GUI scale, floored to whole screen
     *  pixels (at least 1), expressed in GUI units. */
    static float keyScale() {
        double gs = Minecraft.getInstance().getWindow().getGuiScale();
        // The multiplier is floored in screen pixels, then divided back into GUI units. GUI scale
        // 2 gives 3/2 = 1.5, scale 3 gives 5/3 ≈ 1.667, and scale 1 gives 1.0.
        int s = (int) Math.max(1.0, Math.floor(1.7 * gs));
        return (float) (s / gs);
    }

    /** Cap glyphs too small to read at 1x (superscript two, backtick, caret, apostrophe)
     *  render via pose scale instead. */
    private static boolean tinyKey(String label) {
        return "\u00B2".equals(label) || "`".equals(label)
                || "^".equals(label) || "'".equals(label);
    }

    /**
     * Inked height used for vertical centring: 5 for the superscript two, 2 for the short marks.
     */
    private static int tinyH(String label) { return "\u00B2".equals(label) ? 5 : 2; }

    /** Width of a keycap plate, matching {@link #keycap}. The small variant hugs the glyph
     *  tight; the full variant gives squarer caps. */
    static int keycapW(Font f, String label, boolean small) {
        // The minus one drops the trailing spacing column counted in the font width. Tiny glyphs
        // are measured at their pose scale and rounded up.
        int tw = tinyKey(label)
                ? (int) Math.ceil((f.width(label) - 1) * keyScale())
                : f.width(label) - 1;
        // Padding is 4px small and 6px full, with minimum widths 9 and 11. For example, a 15px
        // glyph gives 19 small and 21 full.
        return small ? Math.max(9, tw + 4) : Math.max(11, tw + 6);
    }

    /** One keycap at top-left (x,y): 9px tall when small, else 11px, with the label centred in
     *  cream. Returns its width. */
    static int keycap(GuiGraphics g, Font f, int x, int y, String label, boolean pressed, boolean small) {
        int h = small ? 9 : 11;
        int w = keycapW(f, label, small);
        // Pressing sinks the body by 1px and drops the sheen row.
        int d = pressed ? 1 : 0;
        g.fill(x, y, x + w, y + h, OUTL);                 // outline
        g.fill(x + 1, y + 1 + d, x + w - 1, y + h - 1, KEY_FACE);     // key body
        if (!pressed) g.fill(x + 1, y + 1, x + w - 1, y + 2, KEY_HI); // top sheen
        int sh = small ? 1 : 2;
        g.fill(x + 1, y + h - 1 - sh, x + w - 1, y + h - 1, LIP);      // lip shadow
        // Centre of the face area between sheen and lip shadow. For example, small and unpressed
        // at y = 0: top 2, bottom 7, centre 4.5, and the text lands at round(4.5 - 3.5) = 1.
        float top = y + 1 + d + (pressed ? 0 : 1);
        float bot = y + h - 1 - sh;
        float cyf = (top + bot) / 2f;                      // exact centre line
        if (tinyKey(label)) {
            float s = keyScale();
            float gw = (f.width(label) - 1) * s;
            float gh = tinyH(label) * s;
            g.pose().pushPose();
            // Centred on the scaled ink box. The origin is snapped so the scaled glyph lands on
            // whole screen pixels.
            g.pose().translate(snap(x + (w - gw) / 2f), snap(cyf - gh / 2f), 0);
            g.pose().scale(s, s, 1f);
            g.drawString(f, label, 0, 0, CREAM, false);
            g.pose().popPose();
        } else {
            int tw = f.width(label) - 1;
            // Integer division puts an odd spare pixel on the right.
            g.drawString(f, label, x + (w - tw) / 2, Math.round(cyf - 3.5f), CREAM, false);
        }
        return w;
    }

    /** Snap a screen-space coordinate to the gui-scale pixel grid (for pose-baked glyphs). */
    static float snap(float v) {
        double gs = Minecraft.getInstance().getWindow().getGuiScale();
        // For example, GUI scale 3 and v = 10.4 gives round(31.2) = 31, so the result is 10.333.
        return (float) (Math.round(v * gs) / gs);
    }

    /** A short glyph centred on (cx,cy) at an integer scale, coloured. Scale 1 lands
     *  pixel-exact; larger scales snap their origin to screen pixels. */
    static void glyph(GuiGraphics g, Font f, String ch, float cx, float cy, int scale, int col) {
        float w = (f.width(ch) - 1) * scale;
        // Glyph height is taken as 7px per scale step.
        float h = 7 * scale;
        if (scale == 1) {
            g.drawString(f, ch, Math.round(cx - w / 2f), Math.round(cy - h / 2f), col, false);
        } else {
            g.pose().pushPose();
            g.pose().translate(snap(cx - w / 2f), snap(cy - h / 2f), 0);
            g.pose().scale(scale, scale, 1f);
            g.drawString(f, ch, 0, 0, col, false);
            g.pose().popPose();
        }
    }

    /** A skin face at (x,y), size px square; no-ops for a null uuid. */
    static void face(GuiGraphics g, UUID id, int x, int y, int size) {
        if (id == null) return;
        PlayerFaceRenderer.draw(g, ChatHeads.skin(id), x, y, size);
    }

    /** Trim s to w pixels with an ellipsis; the shared width rule for every name on screen. */
    static String ellipsize(Font f, String s, int w) {
        if (s == null) return "";
        if (f.width(s) <= w) return s;
        // The ellipsis width is reserved first. When w is narrower than the ellipsis, only the
        // ellipsis is returned.
        return f.plainSubstrByWidth(s, Math.max(0, w - f.width("\u2026"))) + "\u2026";
    }

    /* ---------------- vector geometry ---------------- */

    /** Filled annular sector ring[r0,r1] between a0..a1 (straight up is angle 0, clockwise),
     *  split into segments of at most 0.09 rad. */
    static void ring(VertexConsumer vc, Matrix4f m, float cx, float cy,
                     double r0, double r1, double a0, double a1, int argb) {
        // An empty or inverted radius or angle range draws nothing.
        if (r1 <= r0 || a1 <= a0) return;
        // For example, a full circle (6.283 rad) gives 70 segments and a quarter circle (1.571
        // rad) gives 18.
        int seg = Math.max(1, (int) Math.ceil((a1 - a0) / 0.09));
        double step = (a1 - a0) / seg;
        for (int s = 0; s < seg; s++) {
            double b0 = a0 + s * step, b1 = b0 + step;
            float s0 = (float) Math.sin(b0), c0 = (float) Math.cos(b0);
            float s1 = (float) Math.sin(b1), c1 = (float) Math.cos(b1);
            // Each segment emits four vertices: outer start, inner start, inner end, outer end. x
            // uses sin and y subtracts cos, so angle 0 points up on the y-down screen and angles
            // grow clockwise.
            vc.addVertex(m, cx + s0 * (float) r1, cy - c0 * (float) r1, 0f).setColor(argb);
            vc.addVertex(m, cx + s0 * (float) r0, cy - c0 * (float) r0, 0f).setColor(argb);
            vc.addVertex(m, cx + s1 * (float) r0, cy - c1 * (float) r0, 0f).setColor(argb);
            vc.addVertex(m, cx + s1 * (float) r1, cy - c1 * (float) r1, 0f).setColor(argb);
        }
    }

    /** Thin spoke rectangle from r0 to r1 along angle a, w px wide: the dividing spokes. */
    static void spoke(VertexConsumer vc, Matrix4f m, float cx, float cy, double a,
                      double r0, double r1, float w, int argb) {
        // (sn, cs) is the outward direction. (cos a, sin a) is perpendicular to it and is scaled
        // to half the width.
        float sn = (float) Math.sin(a), cs = (float) -Math.cos(a);
        float px = (float) Math.cos(a) * w / 2f, py = (float) Math.sin(a) * w / 2f;
        float x0 = cx + sn * (float) r0, y0 = cy + cs * (float) r0;
        float x1 = cx + sn * (float) r1, y1 = cy + cs * (float) r1;
        vc.addVertex(m, x0 - px, y0 - py, 0f).setColor(argb);
        vc.addVertex(m, x0 + px, y0 + py, 0f).setColor(argb);
        vc.addVertex(m, x1 + px, y1 + py, 0f).setColor(argb);
        vc.addVertex(m, x1 - px, y1 - py, 0f).setColor(argb);
    }

    /** Small notch chevron pointing outward at angle a, radius r. */
    static void chevron(VertexConsumer vc, Matrix4f m, float cx, float cy, double a,
                        double r, int argb) {
        float sn = (float) Math.sin(a), cs = (float) -Math.cos(a);
        float px = (float) Math.cos(a), py = (float) Math.sin(a);
        // Back corners just inside the radius and the tip just outside it.
        float bx = cx + sn * (float) (r - 1.5), by = cy + cs * (float) (r - 1.5);
        float tx = cx + sn * (float) (r + 1.5), ty = cy + cs * (float) (r + 1.5);
        // The base is 5px across (±2.5) and the tip sits 3px further out.
        vc.addVertex(m, bx - px * 2.5f, by - py * 2.5f, 0f).setColor(argb);
        vc.addVertex(m, bx + px * 2.5f, by + py * 2.5f, 0f).setColor(argb);
        // The tip is emitted twice so the four-vertex quad collapses to a triangle.
        vc.addVertex(m, tx, ty, 0f).setColor(argb);
        vc.addVertex(m, tx, ty, 0f).setColor(argb);
    }

    /* ---------------- sounds ---------------- */

    private static long lastTick;

    /** Cursor-crossing tick, throttled to one per 60 ms so a fast sweep doesn't spam clicks. */
    static void tickSound() {
        long now = ms();
        // lastTick is static, so the 60 ms gap is shared by every caller. The first call always
        // plays.
        if (now - lastTick < 60L) return;
        lastTick = now;
        // forUI takes pitch, then volume: a high, quiet click.
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.9f, 0.12f));
    }

    /** Soft amethyst chime. */
    static void chime() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.7f, 0.45f));
    }

    /** Accept confirmation: an amethyst chime plus a softer bell on top. */
    static void acceptChime() {
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        sm.play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f, 0.5f));
        sm.play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BELL.value(), 1.6f, 0.25f));
    }

    /** Join tick: a note-block pling. */
    static void joinTick() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(), 1.5f, 0.3f));
    }

    /** Countdown tick; the final tick sounds higher. */
    static void countdownTick(boolean last) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(),
                        last ? 1.6f : 1.2f, 0.35f));
    }

    /* ---------------- rich compositable text ---------------- */

    /**
     * A flat list of draw ops (text runs, keycaps, faces, bars, gaps) that share one width
     * measure and one draw path, so a row can be measured and drawn consistently. A fixed
     * capacity and integer type discriminators keep it allocation-free.
     */
    static final class Rich {
        /**
         * Type codes stored in the type array and dispatched by width() and draw().
         */
        static final int T_TEXT = 0, T_KEY = 1, T_FACE = 2, T_BAR = 3, T_GAP = 4;
        /**
         * Ops past the twelfth are silently dropped by add().
         */
        private static final int MAX = 12;
        final int[] type = new int[MAX], col = new int[MAX], num = new int[MAX];
        final String[] str = new String[MAX];
        final float[] frac = new float[MAX];
        /**
         * One id per row. A second face() overwrites it, so every face op draws the last id set.
         */
        UUID faceId;
        int n;
        /**
         * Only the count and face are reset. Stale slots are overwritten by later adds.
         */
        Rich clear() { n = 0; faceId = null; return this; }
        boolean isEmpty() { return n == 0; }

        private Rich add(int t, String s, int c, int v, float f) {
            if (n < MAX) {
                type[n] = t; str[n] = s; col[n] = c; num[n] = v; frac[n] = f; n++;
            }
            return this;
        }

        Rich text(String s, int c) {
            // Null or empty text takes no slot.
            return s == null || s.isEmpty() ? this : add(T_TEXT, s, c, 0, 0f);
        }

        Rich key(String label) { return add(T_KEY, label, 0, 0, 0f); }

        Rich face(UUID id) { faceId = id; return add(T_FACE, null, 0, 0, 0f); }

        /** barW is the rail width, deltaCol the fill colour, frac the starting fill. */
        Rich bar(int barW, float frac, int deltaCol) { return add(T_BAR, null, deltaCol, barW, frac); }

        Rich gap(int px) { return add(T_GAP, null, 0, px, 0f); }

        /**
         * Updates every bar op in the row.
         */
        void setBar(float frac, int deltaCol) {
            for (int i = 0; i < n; i++)
                if (type[i] == T_BAR) { this.frac[i] = frac; this.col[i] = deltaCol; }
        }

        /** The row's pixel width. One source of truth: every measure goes through this. */
        int width(Font f) {
            // Text adds its full font width, including trailing spacing. A key adds its cap plus
            // 1px. A face adds 10 (8px head plus 2px). Gaps and bars add num.
            int w = 0;
            for (int i = 0; i < n; i++) {
                switch (type[i]) {
                    case T_TEXT: w += f.width(str[i]); break;
                    case T_KEY:  w += keycapW(f, str[i], false) + 1; break;
                    case T_FACE: w += 10; break;
                    default: w += num[i];            // gap / bar use their px width
                }
            }
            // An empty row measures 0. For example, gap 4 plus face gives 14 - 1 = 13.
            return Math.max(0, w - 1);               // drop the trailing 1px spacing
        }

        /** Draw the ops left to right from x at glyph top ty; returns the end x. */
        int draw(GuiGraphics g, Font f, int x, int ty) {
            for (int i = 0; i < n; i++) {
                switch (type[i]) {
                    case T_TEXT:
                        // drawString returns the end x, so this sets x to it.
                        x += g.drawString(f, str[i], x, ty, col[i], false) - x;
                        break;
                    case T_KEY:
                        // A full-size 11px cap starts 2px above the glyph top, spanning ty-2 to
                        // ty+9.
                        x += keycap(g, f, x, ty - 2, str[i], false, false) + 1;
                        break;
                    case T_FACE:
                        GestureUi.face(g, faceId, x, ty, 8);
                        x += 10;
                        break;
                    case T_BAR:
                        // The rail sits 3px down and is 3px shorter than its slot, which leaves
                        // spacing after it.
                        GestureUi.bar(g, x, ty + 3, num[i] - 3, frac[i], col[i]);
                        x += num[i];
                        break;
                    default:
                        x += num[i];
                }
            }
            return x;
        }

        /**
         * Draws this row inside a plate with pad px on each side, optionally centred on x, with
         * the name at glyph top ty and, when barFrac >= 0, a timer bar under the plate.
         * Returns the plate's left x.
         */
        int plate(GuiGraphics g, Font f, int x, int ty, int frame, boolean centred,
                  float barFrac, int barCol, int pad) {
            int w = width(f);
            // For example, w = 40, pad = 4, centred on x = 100: content starts at 80, the plate
            // spans 76..124, and the bar is 46px wide from 77.
            if (centred) x -= w / 2;
            int x0 = x - pad, x1 = x + w + pad;
            // The plate spans ty-3 to ty+10 around a row.
            GestureUi.plate(g, x0, ty - 3, x1, ty + 10, frame);
            draw(g, f, x, ty);
            // A negative barFrac draws no bar. The bar sits 1px below the plate, inset 1px per
            // side.
            if (barFrac >= 0f) GestureUi.bar(g, x0 + 1, ty + 11, (x1 - x0) - 2, barFrac, barCol);
            return x0;
        }

        /** Pixel width the plate occupies for content of this rich row (content + 2*pad). */
        int plateWidth(Font f, int pad) { return width(f) + 2 * pad; }
    }
}
