// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent (not the real class): posted on the
// mod bus while a creative tab's contents are built; accepted stacks are kept in order.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }

    /**
     * Every stack given is kept here, duplicates too, and no visibility is taken, where NeoForge's
     * event throws on a stack already in the tab.
     */
    public void accept(ItemStack stack) { entries.add(stack); }

    /** The stacks accepted so far. */
    public List<ItemStack> getEntries() { return entries; }
}
