// Stand-in for NeoForge's Capabilities (not the real class): the item-handler capabilities of
// blocks (sided), entities and item stacks.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.items.IItemHandler;

public final class Capabilities {
    private Capabilities() {}

    public static final class ItemHandler {
        private ItemHandler() {}

        public static final BlockCapability<IItemHandler, Direction> BLOCK =
                new BlockCapability<>(id("item_handler"), IItemHandler.class, Direction.class);
        public static final EntityCapability<IItemHandler, Void> ENTITY =
                new EntityCapability<>(id("item_handler"), IItemHandler.class, Void.class);
        public static final ItemCapability<IItemHandler, Void> ITEM =
                new ItemCapability<>(id("item_handler"), IItemHandler.class, Void.class);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("neoforge", path);
    }
}
