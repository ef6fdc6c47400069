// Stand-in for Sodium's StorageEventHandler (not the real class): called after changed options are applied, to save them.
package net.caffeinemc.mods.sodium.api.config;

@FunctionalInterface
public interface StorageEventHandler {
    void afterSave();
}
