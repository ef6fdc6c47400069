/*
 * Tells whether a stack is the Pocket Link tablet by comparing its item's registry key with the id
 * held by PocketLinkServer. Null and empty stacks are never tablets.
 */
package com.solvinix.client.gesture;

import com.solvinix.compat.pocketlink.PocketLinkServer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** The phone prop of the body-language layer: which held stacks are a Pocket Link tablet. */
public final class PhoneProp {
    private PhoneProp() {}

    /** True when {@code stack} is the Pocket Link tablet item (absent when that mod is not loaded). */
    public static boolean isTablet(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        return PocketLinkServer.PHONE_ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
}
