// Stand-in for Minecraft's ServerTickRateManager (not the real class): the server's target tick rate.
package net.minecraft.server;

/**
 * Unlike the game's manager, this has no freeze, step or sprint.
 */
public class ServerTickRateManager {
    private float tickrate = 20.0F;

    public float tickrate() { return tickrate; }

    public void setTickRate(float rate) { this.tickrate = Math.max(rate, 1.0F); }
}
