package com.solvinix.social;

/**
 * Palette et composition pures des icones de roles : une teinte trop sombre
 * pour etre lue est relevee (teinte conservee), le choix de l'encre suit la
 * luminance de la teinte, et le corps teinte est compose avec la deco.
 */
public final class RoleIconPalette {
    private RoleIconPalette() {
    }

    /** Crete de teinte visee : 0x50 assez sombre pour etre coloree, pas noire. */
    public static final int MIN_MAX_CHANNEL = 80;

    /** Luminance (Rec.709) au-dessus de laquelle une teinte demande une encre sombre. */
    public static final double DARK_INK_LUMA = 153.0;

    /**
     * La teinte VIP effective : la couleur configuree, remontee a
     * {@link #MIN_MAX_CHANNEL} si elle est trop sombre pour etre vue (le
     * blanc pur et toute couleur deja vive passent inchanges). Les ratios
     * r-g-b sont conserves.
     */
    public static int tint(int rgb) {
        // The alpha byte is ignored on input, and the mask at the return drops it from the result.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int m = Math.max(r, Math.max(g, b));
        if (m >= MIN_MAX_CHANNEL) {
            return rgb & 0xFFFFFF;
        }
        // Pure black has no channel ratio to scale up (k would divide by zero), so it becomes a
        // neutral grey at the target peak.
        if (m == 0) {
            return 0x505050; // le noir pur : crete grise
        }
        // Scales the brightest channel to exactly 80 and keeps the ratios. Example: 0x281408
        // (40,20,8) gives k=2 and returns 0x502810. No channel can exceed 80 after rounding, so no
        // channel overflows into the next.
        double k = (double) MIN_MAX_CHANNEL / m;
        return ((int) (r * k + 0.5) << 16) | ((int) (g * k + 0.5) << 8) | (int) (b * k + 0.5);
    }

    /** Vrai si la luminance percue (Rec.709) de la teinte depasse {@link #DARK_INK_LUMA}. */
    public static boolean darkInk(int tint) {
        int r = (tint >> 16) & 0xFF, g = (tint >> 8) & 0xFF, b = tint & 0xFF;
        return 0.2126 * r + 0.7152 * g + 0.0722 * b > DARK_INK_LUMA;
    }

    /**
     * Composition corps x deco : corps transparent -> pixel transparent ;
     * sinon la deco est melangee selon son alpha sur le corps teinte (gris
     * du corps x teinte), et l'alpha du corps est conserve.
     */
    public static int composite(int bodyGray, int bodyAlpha, int decoArgb, int tint) {
        if (bodyAlpha == 0) {
            return 0;
        }
        double r = ((tint >> 16) & 0xFF) * bodyGray / 255.0;
        double g = ((tint >> 8) & 0xFF) * bodyGray / 255.0;
        double b = (tint & 0xFF) * bodyGray / 255.0;
        double a = ((decoArgb >>> 24) & 0xFF) / 255.0;
        // Deco alpha 0 keeps the tinted body and 255 replaces it. Example: gray 128 under tint
        // 0xFF0000 gives a body red of about 128.5.
        int or = (int) Math.round(((decoArgb >> 16) & 0xFF) * a + r * (1 - a));
        int og = (int) Math.round(((decoArgb >> 8) & 0xFF) * a + g * (1 - a));
        int ob = (int) Math.round((decoArgb & 0xFF) * a + b * (1 - a));
        // The output alpha comes only from the body; the deco alpha is used only as a blend
        // weight.
        return (bodyAlpha << 24) | (or << 16) | (og << 8) | ob;
    }
}
