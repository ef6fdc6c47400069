// Stand-in for Minecraft's TickRateManager (not the real class): the tick rate and whether the game
// is frozen.
package net.minecraft.world;

public class TickRateManager {
    protected float tickrate = 20.0F;
    protected boolean isFrozen;

    public float tickrate() { return tickrate; }

    public void setTickRate(float rate) { tickrate = Math.max(rate, 1.0F); }

    public long nanosecondsPerTick() { return (long) (1.0E9 / tickrate); }

    public boolean isFrozen() { return isFrozen; }

    public void setFrozen(boolean frozen) { isFrozen = frozen; }

    /**
     * The game's also runs while frozen steps remain.
     */
    public boolean runsNormally() { return !isFrozen; }
}
