// Stand-in for Sodium's EnumOptionBuilder (not the real class): a choice among an enum's constants.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public interface EnumOptionBuilder<E extends Enum<E>> extends OptionBuilder {
    EnumOptionBuilder<E> setName(Component name);

    EnumOptionBuilder<E> setTooltip(Component tooltip);

    EnumOptionBuilder<E> setImpact(OptionImpact impact);

    EnumOptionBuilder<E> setDefaultValue(E value);

    EnumOptionBuilder<E> setElementNameProvider(Function<E, Component> names);

    EnumOptionBuilder<E> setBinding(Consumer<E> save, Supplier<E> load);

    EnumOptionBuilder<E> setStorageHandler(StorageEventHandler handler);
}
