// Stand-in for Sodium's ConfigEntryPoint (not the real class): adds a mod's pages to Sodium's options screen.
package net.caffeinemc.mods.sodium.api.config;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;

public interface ConfigEntryPoint {
    void registerConfigLate(ConfigBuilder builder);
}
