// Stand-in for NeoForge's IClientItemExtensions (not the real class): client rendering hooks an
// item may supply. No item supplies any here, so every stack has DEFAULT.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    /**
     * NeoForge returns the item's registered extensions instead.
     */
    static IClientItemExtensions of(ItemStack stack) {
        return DEFAULT;
    }
}
