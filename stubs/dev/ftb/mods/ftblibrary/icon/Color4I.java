// Stand-in for FTB Library's Color4I (not the real class): a colour; rgb() gives its 0xRRGGBB value.
package dev.ftb.mods.ftblibrary.icon;

public class Color4I {
    private final int rgb;

    public Color4I(int rgb) {
        this.rgb = rgb & 0xFFFFFF;
    }

    public int rgb() {
        return rgb;
    }
}
