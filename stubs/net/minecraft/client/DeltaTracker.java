// Stand-in for Minecraft's DeltaTracker (not the real class): the partial tick between two game
// ticks; the host runs whole ticks, so it stays as set (0 unless the host sets it).
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick;

    /**
     * ignoreFrozen is ignored here, while Minecraft's tracker can give a different value when
     * ticking is frozen.
     */
    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) {
        return partialTick;
    }

    /** Host hook: sets the partial tick reported to renderers. */
    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }
}
