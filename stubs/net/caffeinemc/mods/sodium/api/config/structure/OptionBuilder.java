// Stand-in for Sodium's OptionBuilder (not the real class): any option being built.
package net.caffeinemc.mods.sodium.api.config.structure;

public interface OptionBuilder {
}
