// Stand-in for Minecraft's Window (not the real class): a fixed 1920x1080 window at GUI scale 4,
// so the GUI is 480x270. There is no native window and GLFW is never initialised here: the handle is
// a non-null token (1) that names no window, so the GLFW calls the screens make with it (cursor
// position, mouse buttons) pass LWJGL's null-pointer check and native GLFW, not being initialised,
// returns at once (GLFW_NOT_INITIALIZED) without reading it: the cursor stays where the host put it.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width = 1920;
    private final int height = 1080;
    private double guiScale = 4;

    public long getWindow() {
        return 1L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Screen and framebuffer sizes are always the same here; in Minecraft they can differ on
     * high-DPI displays.
     */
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
