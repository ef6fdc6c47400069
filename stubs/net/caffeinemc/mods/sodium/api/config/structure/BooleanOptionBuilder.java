// Stand-in for Sodium's BooleanOptionBuilder (not the real class): an on/off option.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface BooleanOptionBuilder extends OptionBuilder {
    BooleanOptionBuilder setName(Component name);

    BooleanOptionBuilder setTooltip(Component tooltip);

    BooleanOptionBuilder setImpact(OptionImpact impact);

    BooleanOptionBuilder setEnabled(boolean enabled);

    BooleanOptionBuilder setDefaultValue(Boolean value);

    BooleanOptionBuilder setBinding(Consumer<Boolean> save, Supplier<Boolean> load);

    BooleanOptionBuilder setStorageHandler(StorageEventHandler handler);
}
