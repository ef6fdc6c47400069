/*
 * Builds the vote key's icon ItemStack once and caches it in a static field; while the item is
 * unavailable, each call returns a fresh uncached vanilla trial key, retrying the lookup next
 * time.
 */
package com.solvinix.client;

import com.solvinix.item.VoteKeyItem;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class VoteKeyModel {
    private static ItemStack icon;

    private VoteKeyModel() {
    }

    public static ItemStack icon() {
        if (icon == null) {
            VoteKeyItem item = VoteKeyItem.get();
            if (item == null) {
                // item not available: fall back to a vanilla key, uncached
                return new ItemStack(Items.TRIAL_KEY);
            }
            icon = new ItemStack(item);
        }
        return icon;
    }
}
