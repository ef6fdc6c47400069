// Stand-in for Sodium's OptionGroupBuilder (not the real class): a titled group of options.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.network.chat.Component;

public interface OptionGroupBuilder {
    OptionGroupBuilder setName(Component name);

    OptionGroupBuilder addOption(OptionBuilder option);
}
