/*
 * Defines materials as a name, a surface kind and a ramp of colour tones ordered darkest to
 * lightest. The factory methods fix the kind and keep the given tones as the ramp. derived builds
 * a ramp by shading one base colour through Col.shade. tone reads the ramp with its index clamped
 * to 0..4, and the static presets supply ready-made ramps of exactly five tones each.
 */
package com.solvinix.client.companion.paint;

/**
 * A MATERIAL: a 5-tone ramp, darkest to lightest, plus the {@link Kind} of
 * surface it is.
 */
public record Mat(String name, Kind kind, int[] t) {

    /** The kind of surface a material is. */
    public enum Kind {
        FUR,
        FEATHER,
        HARD,
        METAL,
        CLOTH,
        EYE;
    }

    /** Factory: a fur material. Order darkest -> lightest. */
    public static Mat fur(String name, int... tones) {
        // The varargs array becomes the ramp itself, and the count of tones is not checked here.
        // When a caller passes an existing int[], the material shares that array, so later writes
        // to it change the tones.
        return new Mat(name, Kind.FUR, tones);
    }

    public static Mat feather(String name, int... tones) {
        return new Mat(name, Kind.FEATHER, tones);
    }

    public static Mat hard(String name, int... tones) {
        return new Mat(name, Kind.HARD, tones);
    }

    public static Mat metal(String name, int... tones) {
        return new Mat(name, Kind.METAL, tones);
    }

    public static Mat cloth(String name, int... tones) {
        return new Mat(name, Kind.CLOTH, tones);
    }

    /** Tone {@code i} (0 = darkest .. 4 = lightest) of this material; clamped. */
    public int tone(int i) {
        // Clamping makes tone(-1) read t[0] and tone(7) read t[4], so callers can offset a shade
        // index without range checks. The ramp still needs at least five entries, or a high index
        // throws ArrayIndexOutOfBoundsException.
        return t[Math.max(0, Math.min(4, i))];
    }

    /**
     * A material derived from one colour: the colour becomes tone 3, with
     * three darker shades below it and one lighter shade above.
     */
    public static Mat derived(String name, Kind kind, int base) {
        // The shade factors rise through 0.48, 0.64 and 0.81, then the unshaded base, then 1.14.
        // So tone(3) returns base exactly, and only tone(4) is shaded above it.
        return new Mat(name, kind, new int[]{
            Col.shade(base, 0.48f), Col.shade(base, 0.64f), Col.shade(base, 0.81f),
            base, Col.shade(base, 1.14f)
        });
    }

    /**
     * Every preset below passes five tones, so each index 0..4 of tone maps to one listed colour
     * in order.
     */
    public static final Mat SNOW = fur("snow", 0xA7A3B6, 0xC9C6D2, 0xE4E1E6, 0xF6F4F0, 0xFFFFFF);
    public static final Mat CREAM = fur("cream", 0xA39484, 0xC8B9A6, 0xE2D5C2, 0xF4EBDC, 0xFFFAF0);
    public static final Mat SOOT = fur("soot", 0x120C10, 0x1E1518, 0x2E2120, 0x40302A, 0x56443A);
    public static final Mat NOSE = hard("nose", 0x0C080C, 0x161018, 0x221A22, 0x342A32, 0x5E525A);
    public static final Mat PINK = fur("pink", 0x8A4E5A, 0xB06A76, 0xCE8C94, 0xE6AAB0, 0xF6CACC);
    public static final Mat CLAW = hard("claw", 0x5E5650, 0x8A8076, 0xB2A898, 0xD2C8B6, 0xEEE6D6);

    public static final Mat TINT = cloth("tint", 0x48445A, 0x6C6A80, 0x9C9CAE, 0xD0D0D8, 0xFFFFFF);
    public static final Mat GOLD = metal("gold", 0x5E3610, 0x8E5A16, 0xC08A24, 0xE6B83C, 0xFFEC96);

    /** Polished brass. */
    public static final Mat BRASS = metal("brass", 0x4E3214, 0x7C5420, 0xAE7E2E, 0xD8A848, 0xF6DA8A);
    public static final Mat SCARF = cloth("scarf", 0x4E1218, 0x781C20, 0xA22A2A, 0xC63E34, 0xE0644E);
    /** Embroidery thread. */
    public static final Mat THREAD = cloth("thread", 0x8E6418, 0xBA8A22, 0xE0B23A, 0xF6D26A, 0xFFF0B0);
    public static final Mat TRIM = cloth("trim", 0x6E4A10, 0x9C6E1A, 0xC8982E, 0xE8C04A, 0xFFE68C);

    public static final Mat IRON = metal("iron", 0x3E3E48, 0x60606A, 0x8A8A90, 0xB4B2B0, 0xE2E0DA);
    public static final Mat IRON_DARK = metal("ironDark", 0x1E1E26, 0x2E2E38, 0x42424C, 0x585862, 0x76767E);
    /** Hammered copper. */
    public static final Mat COPPER = metal("copper", 0x4A1E14, 0x74301C, 0xA04A26, 0xC86C38, 0xEE9A5C);
    /** Copper's green patina. */
    public static final Mat VERDIGRIS = metal("verdigris", 0x1E4A44, 0x2C6A5E, 0x3E8C78, 0x5CAE92, 0x8CD2B2);
    public static final Mat OAK = hard("oak", 0x3E2614, 0x5C3A1E, 0x7E5430, 0xA07444, 0xBE9460);
    public static final Mat DARK_OAK = hard("darkOak", 0x1E120C, 0x2E1C12, 0x42291A, 0x573822, 0x704C30);

    public static final Mat ANDESITE = hard("andesite", 0x4A4C52, 0x6A6C70, 0x86888A, 0xA2A4A2, 0xC0C2BC);
    /** Sackcloth. */
    public static final Mat CANVAS = cloth("canvas", 0x8C8070, 0xB0A48E, 0xCEC2A8, 0xE6DCC2, 0xF8F0DA);
    /** Tanned hide. */
    public static final Mat LEATHER = cloth("leather", 0x2C160E, 0x46241A, 0x643624, 0x864C30, 0xA6683E);

    public static final Mat GLASS = hard("glass", 0x1E3A4C, 0x2E5A70, 0x46829A, 0x6AAEC2, 0xB8E6EE);

    public static final Mat MOSS = fur("moss", 0x1E3418, 0x2E4C1E, 0x426828, 0x5A8432, 0x7CA444);

    public static final Mat POPPY = cloth("poppy", 0x5E0E12, 0x8E1A1A, 0xB82822, 0xDC3C2C, 0xF4705A);
    public static final Mat EMBER = cloth("ember", 0x6A1E08, 0xA83A0C, 0xE06A14, 0xFFA030, 0xFFE08A);
}
