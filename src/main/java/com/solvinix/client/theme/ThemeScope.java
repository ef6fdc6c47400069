package com.solvinix.client.theme;

import java.util.IdentityHashMap;

import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;

/**
 * Scoped re-skinning of the vanilla font/widget helpers. While a theme scope is open,
 * {@link UiTheme}'s text helpers route colours through the theme, text drops its shadow under
 * a light theme, and widgets read {@link #widgetTheme()}.
 *
 * <p>Scope lifetime is the responsibility of the caller (opened at the top of a panel's
 * {@code render}, closed at the bottom) - with {@link ThemeClientEvents} as the failsafe.
 * Outside a scope every call is a pass-through, so calling the same helpers from any other
 * screen is identical to calling them directly.
 */
public final class ThemeScope {

    /**
     * There is one global scope with no stack. begin() replaces whatever is open, and end() closes
     * it no matter what opened it.
     */
    private static boolean active;
    private static boolean light;
    private static boolean plate;
    private static boolean voice;
    private static UiTheme theme;
    // Nesting depth of raw sections; colours pass through untouched while it is above zero.
    private static int rawDepth;

    private ThemeScope() {
    }

    public static void begin(UiTheme t) {
        theme = t;
        active = true;
        light = t != null && !t.dark;
        // A fresh scope starts outside any raw section and not as a plate.
        plate = false;
        rawDepth = 0;
        // The screen style memo survives reopening with the same theme and is flushed only when
        // the theme changes.
        if (SCREEN_STYLES_OF != t) {
            SCREEN_STYLES.clear();
            SCREEN_STYLES_OF = t;
        }
    }

    /**
     * Scope for the plate contexts: text inks go through {@link UiTheme#toastAccent(int)} and
     * widgets are not re-skinned.
     */
    public static void beginPlate(UiTheme t) {
        begin(t);
        plate = t != null;
        if (PLATE_STYLES_OF != t) {
            PLATE_STYLES.clear();
            PLATE_STYLES_OF = t;
        }
    }

    /**
     * Theme-less scope in which dark, nearly neutral text is swapped for a light ink
     * (see {@link #voiceText(int)}).
     */
    public static void beginVoice() {
        // With no theme, text() only swaps inks through voiceText, widgetTheme() is null and
        // remapStyles() is false.
        begin(null);
        voice = true;
    }

    public static void end() {
        voice = false;
        active = false;
        light = false;
        plate = false;
        rawDepth = 0;
        SEQUENCE.src = null; // don't pin the last wrapped sequence between panels
    }

    public static boolean active() {
        return active && rawDepth == 0;
    }

    /** Theme for widget re-skinning, or null when inactive. */
    public static UiTheme widgetTheme() {
        // A plate scope returns null, so its widgets keep their vanilla look.
        return active && !plate ? theme : null;
    }

    /**
     * Open/close a RAW section: scope off, so literal colours pass through untouched, then
     * restored. Sections nest.
     */
    public static void raw(boolean on) {
        // Clamped at zero so an unmatched close cannot leave the depth negative and switch
        // active() off.
        rawDepth = Math.max(0, rawDepth + (on ? 1 : -1));
    }

    /**
     * Remap a text colour under the active scope. The light scheme goes through
     * {@link #lightRemap(int)}, a PLATE re-inks via {@link UiTheme#toastAccent(int)}; outside a
     * scope this is the identity.
     */
    public static int text(int argb) {
        // Checked first because a voice scope has no theme and would otherwise pass colours
        // through.
        if (voice && active && rawDepth == 0) return voiceText(argb);
        if (!active || rawDepth > 0 || theme == null) return argb;
        // A plate takes precedence over the light remap, even under a light theme.
        if (plate) return theme.toastAccent(argb);
        if (light) return lightRemap(argb);
        return theme.style(argb);
    }

    /**
     * The voice ink: dark, nearly neutral colours become a light cream, everything else keeps
     * its colour.
     */
    static int voiceText(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        int mx = Math.max(r, Math.max(g, b));
        int mn = Math.min(r, Math.min(g, b));
        // For example, 0x303030 (max 0x30, spread 0) becomes 0xE8DCC4 with its alpha kept, while
        // 0x406040 has a spread of 0x20 and stays as it is.
        return (mx < 0x70 && mx - mn < 0x18) ? (argb & 0xFF000000 | 0xE8DCC4) : argb;
    }

    /** The shadow flag a text call should use (dropped while a light theme is active). */
    public static boolean shadow(boolean shadow) {
        if (active && rawDepth <= 0) return shadow && !light; // dark keeps it; light text doesn't want it
        return shadow;
    }

    // -- batch remap: a sequence is wrapped once and each glyph's style goes through the memo ----

    private static final StyleRemapSequence SEQUENCE = new StyleRemapSequence();

    /** Whether sequences should be style-remapped (light or plate scope, not raw). */
    public static boolean remapStyles() {
        return active && (light || plate) && rawDepth == 0 && theme != null;
    }

    public static FormattedCharSequence remapSequence(FormattedCharSequence text) {
        // There is one shared wrapper, so the next call overwrites a returned sequence, and after
        // end() it emits nothing.
        SEQUENCE.src = text;
        return SEQUENCE;
    }

    // Style memo per scope kind, keyed by identity; cleared on theme change or when it grows
    // past STYLE_CACHE entries.
    private static final int STYLE_CACHE = 256;
    /**
     * Sized above the 256-entry cap, so the map never grows before it is cleared.
     */
    private static final IdentityHashMap<Style, Style> SCREEN_STYLES = new IdentityHashMap<>(512);
    private static final IdentityHashMap<Style, Style> PLATE_STYLES = new IdentityHashMap<>(512);
    private static UiTheme SCREEN_STYLES_OF, PLATE_STYLES_OF;

    /**
     * Uncoloured styles pass through uncached. In a plate scope theme must be non-null, which
     * remapStyles() checks.
     */
    static Style style(Style style) {
        TextColor c = style.getColor();
        if (c == null) return style;
        IdentityHashMap<Style, Style> cache = plate ? PLATE_STYLES : SCREEN_STYLES;
        Style hit = cache.get(style);
        if (hit != null) return hit;
        // Alpha is forced opaque for the remap and stripped afterwards, since Style colours carry
        // RGB only.
        int v = c.getValue() & 0xFFFFFF;
        int nv = (plate ? theme.toastAccent(0xFF000000 | v) : lightRemap(0xFF000000 | v)) & 0xFFFFFF;
        // An unchanged colour keeps the same Style instance.
        Style out = nv == v ? style : style.withColor(nv);
        if (cache.size() >= STYLE_CACHE) cache.clear(); // a palette has a bounded colour set
        cache.put(style, out);
        return out;
    }

    private static final class StyleRemapSequence implements FormattedCharSequence, FormattedCharSink {
        FormattedCharSequence src;
        private FormattedCharSink sink;

        @Override
        public boolean accept(FormattedCharSink out) {
            // Reentrancy-safe rebind: a nested call swaps `sink`; the outer call restores it
            // afterwards
            FormattedCharSequence s = src;
            FormattedCharSink prev = sink;
            sink = out;
            try {
                // A null source emits nothing and reports that iteration may continue.
                return s == null || s.accept(this);
            } finally {
                sink = prev;
            }
        }

        @Override
        public boolean accept(int index, Style style, int codePoint) {
            // Uses the plate flag as it stands when each glyph is emitted.
            return sink.accept(index, style(style), codePoint);
        }
    }

    // -- light transform -------------------------------------------------------------------
    // Known palette colours are remapped by table, everything else is darkened down to the
    // luminance cap; results are memoised in a small direct-mapped cache.
    private static final int CACHE = 128;
    private static final int[] KEYS = new int[CACHE], VALUES = new int[CACHE];
    private static final boolean[] USED = new boolean[CACHE];

    /** Highest relative luminance a remapped light-scheme colour may keep. */
    private static final double MAX_LUM = 0.11;

    // Fibonacci hash of the RGB, top 7 bits -> one of the 128 cache slots.
    public static int lightRemap(int argb) {
        int rgb = argb & 0xFFFFFF;
        // A slot holds one colour. A colliding colour overwrites it, and the key check rejects
        // stale hits. USED tells an empty slot from a cached black, whose key is 0.
        int slot = (rgb * 0x9E3779B1 >>> 25) & 0x7F;
        // Only RGB is cached, and the caller's alpha is put back.
        if (USED[slot] && KEYS[slot] == rgb) return (argb & 0xFF000000) | VALUES[slot];
        int out = table(rgb);
        // table() returns -1 for unlisted colours, and a masked RGB is never negative.
        if (out < 0) {
            out = darkenToLimit(rgb);
        }
        KEYS[slot] = rgb;
        VALUES[slot] = out;
        USED[slot] = true;
        return (argb & 0xFF000000) | out;
    }

    private static int table(int rgb) {
        return switch (rgb) {
            case 0x5555FF -> 0x2A2AA0;
            case 0x5599FF -> 0x1F4A9A;
            case 0x55FF55, 0x6FE36F -> 0x175A17;
            case 0x55FFFF -> 0x17595A;
            case 0x6E7787 -> 0x6B5A45;
            case 0x9A9A9A -> 0x4E4E4E;
            case 0xAAAAAA, 0xAAB3C2, 0xB4B4B4 -> 0x5C4A36;
            case 0xC050E0 -> 0x6A1E8A;
            case 0xE05A5A, 0xFF5555 -> 0x9A1E1E;
            case 0xEEF1F6, 0xF4ECD8, 0xFFFFFF -> 0x404040;
            case 0xFF55FF -> 0x7A1E7A;
            case 0xFF66DD -> 0x8A1E6E;
            case 0xFFAA00, 0xFFC040 -> 0x6E4200;
            case 0xFFD700 -> 0x6E5200;
            case 0xFFFF55 -> 0x6A4C00;
            default -> -1;
        };
    }

    /** Lift/darken toward white or black until contrast with {@code bg} reaches {@code ratio}.
     *  Lightens on a dark background, darkens otherwise. */
    static int readableOn(int rgb, int bg, double ratio) {
        // Works on RGB only, and the result carries no alpha.
        rgb &= 0xFFFFFF;
        double lb = lum(bg & 0xFFFFFF);
        if (contrast(lum(rgb), lb) >= ratio) return rgb;
        // Below luminance 0.18 the background counts as dark, so the text is lightened.
        boolean lighten = lb < 0.18;
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        for (int i = 0; i < 24; i++) {
            if (lighten) { // 1/8 toward white, ceil so it terminates
                r += (255 - r + 7) / 8; g += (255 - g + 7) / 8; b += (255 - b + 7) / 8;
            } else {
                r = r * 7 / 8; g = g * 7 / 8; b = b * 7 / 8;
            }
            int c = Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
            if (contrast(lum(c), lb) >= ratio) return c;
        }
        // If 24 steps do not reach the ratio, it falls back to pure white or black.
        return lighten ? 0xFFFFFF : 0x000000;
    }

    /** WCAG contrast ratio between two opaque colours. */
    static double ratio(int a, int b) {
        return contrast(lum(a & 0xFFFFFF), lum(b & 0xFFFFFF));
    }

    private static double contrast(double la, double lb) {
        // WCAG ratio, from 1 for equal colours to 21 for black on white.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double lum(int rgb) {
        return (0.2126 * ch(rgb >> 16 & 0xFF) + 0.7152 * ch(rgb >> 8 & 0xFF) + 0.0722 * ch(rgb & 0xFF));
    }

    private static double ch(int v) {
        double c = v / 255.0;
        // sRGB linearisation with the WCAG 0.03928 threshold.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** Darken a colour step by step until its relative luminance is at most {@link #MAX_LUM}. */
    private static int darkenToLimit(int rgb) {
        // Each step keeps 7/8 of every channel, rounding down; 0xFFFFFF ends at 0x555555 after
        // eight steps.
        if (lum(rgb) <= MAX_LUM) return rgb;
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        for (int i = 0; i < 24; i++) {
            r = r * 7 / 8; g = g * 7 / 8; b = b * 7 / 8;
            int d = (r << 16) | (g << 8) | b;
            if (lum(d) <= MAX_LUM) return d;
        }
        return 0x404040;
    }
}
