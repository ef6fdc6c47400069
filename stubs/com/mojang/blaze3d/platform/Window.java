// Stand-in for Minecraft's Window (not the real class): a fixed 1920x1080 window at GUI scale 4,
// so the GUI is 480x270; there is no native window (its handle is 0).
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width = 1920;
    private final int height = 1080;
    private double guiScale = 4;

    public long getWindow() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
    }

    public int getGuiScaledWidth() {
        int w = (int) (width / guiScale);
        return width / guiScale > w ? w + 1 : w;
    }

    public int getGuiScaledHeight() {
        int h = (int) (height / guiScale);
        return height / guiScale > h ? h + 1 : h;
    }
}
