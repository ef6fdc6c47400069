// Stand-in for Minecraft's MultiPlayerGameMode (not the real class): the local player's mining
// and using state; nothing is being mined here unless the host says so.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private boolean destroying;

    public boolean isDestroying() {
        return destroying;
    }

    /** Host hook: whether the local player is breaking a block. */
    public void setDestroying(boolean destroying) {
        this.destroying = destroying;
    }
}
