// Stand-in for Sodium's ModOptionsBuilder (not the real class): the options section of one mod.
package net.caffeinemc.mods.sodium.api.config.structure;

public interface ModOptionsBuilder {
    ModOptionsBuilder addPage(OptionPageBuilder page);
}
