// Stand-in for Sodium's IntegerOptionBuilder (not the real class): a slider over a stepped int range.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public interface IntegerOptionBuilder extends OptionBuilder {
    IntegerOptionBuilder setName(Component name);

    IntegerOptionBuilder setTooltip(Component tooltip);

    IntegerOptionBuilder setImpact(OptionImpact impact);

    IntegerOptionBuilder setDefaultValue(Integer value);

    IntegerOptionBuilder setRange(int min, int max, int step);

    IntegerOptionBuilder setValueFormatter(Function<Integer, Component> formatter);

    IntegerOptionBuilder setBinding(Consumer<Integer> save, Supplier<Integer> load);

    IntegerOptionBuilder setStorageHandler(StorageEventHandler handler);
}
