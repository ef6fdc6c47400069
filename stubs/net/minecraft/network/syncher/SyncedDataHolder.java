// Stand-in for Minecraft's SyncedDataHolder (not the real class): an object told when its synced values change.
package net.minecraft.network.syncher;

/**
 * Lacks the game's callback for a list of values.
 */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
