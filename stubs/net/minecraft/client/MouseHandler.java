// Stand-in for Minecraft's MouseHandler (not the real class): the pointer position in window
// pixels, as the host last moved it.
package net.minecraft.client;

/**
 * Moves only through setPosition, not through cursor events as in the game.
 */
public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** Host hook: moves the pointer (window pixels). */
    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
