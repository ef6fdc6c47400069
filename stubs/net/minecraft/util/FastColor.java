// Stand-in for Minecraft's FastColor (not the real class): packing and unpacking of 32-bit colours.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {}

    /** Colours packed as 0xAARRGGBB. */
    public static final class ARGB32 {
        private ARGB32() {}

        public static int alpha(int c) { return c >>> 24; }

        public static int red(int c) { return c >> 16 & 0xFF; }

        public static int green(int c) { return c >> 8 & 0xFF; }

        public static int blue(int c) { return c & 0xFF; }

        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }

        public static int color(int r, int g, int b) { return color(0xFF, r, g, b); }

        public static int opaque(int c) { return c | 0xFF000000; }

        public static int lerp(float t, int a, int b) {
            return color(Mth.lerpInt(t, alpha(a), alpha(b)), Mth.lerpInt(t, red(a), red(b)),
                    Mth.lerpInt(t, green(a), green(b)), Mth.lerpInt(t, blue(a), blue(b)));
        }
    }

    /** Colours packed as 0xAABBGGRR. */
    public static final class ABGR32 {
        private ABGR32() {}

        public static int alpha(int c) { return c >>> 24; }

        public static int red(int c) { return c & 0xFF; }

        public static int green(int c) { return c >> 8 & 0xFF; }

        public static int blue(int c) { return c >> 16 & 0xFF; }

        public static int color(int a, int b, int g, int r) { return a << 24 | b << 16 | g << 8 | r; }

        public static int fromArgb32(int argb) { return argb & 0xFF00FF00 | (argb & 0xFF0000) >> 16 | (argb & 0xFF) << 16; }
    }
}
