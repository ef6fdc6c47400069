/*
 * Builds hashable counting keys from item stacks. Some stacks share one interned plain key per
 * item: those with an empty component patch, backpacks, and stacks carrying the storage-identity
 * component. Other stacks keep only the patched components that aren't damage, repair cost or
 * contents. Keys compare by item identity, the cached hash and the kept component map, so stacks
 * differing only in wear or contents count together.
 */
package com.solvinix.moderation.aide.track;

import com.solvinix.moderation.BackpackCompat;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Clé de comptage d'une pile : l'item et les composants qui la distinguent.
 */
final class ItemKey {
    final Item item;
    /** Composants gardés ; null si brut. */
    private final Map<DataComponentType<?>, Optional<?>> comps;
    private final int hash;

    private ItemKey(Item item, Map<DataComponentType<?>, Optional<?>> comps) {
        this.item = item;
        this.comps = comps;
        // Computed once from the item's identity hash and the map's hash; equals also compares it
        // as a quick reject.
        this.hash = System.identityHashCode(item) * 31
                + (comps == null ? 0 : comps.hashCode());
    }

    /** Clés sans composant, une par item. */
    private static final Map<Item, ItemKey> PLAIN = new IdentityHashMap<>();

    static ItemKey plain(Item item) {
        // Interned per item, so two plain keys for the same item are the same object.
        return PLAIN.computeIfAbsent(item, it -> new ItemKey(it, null));
    }

    static ItemKey of(ItemStack stack) {
        DataComponentPatch patch = stack.getComponentsPatch();
        // pile sans composant, ou sac à dos : clé nue
        if (patch.isEmpty() || BackpackCompat.kindOf(stack) != null) return plain(stack.getItem());

        Map<DataComponentType<?>, Optional<?>> kept = null;
        // Fetched once per call. When it is null the storage-identity check below is skipped.
        Object storageId = TrackDeep.storageUuidType();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            DataComponentType<?> type = e.getKey();
            // stockage à identité propre : clé nue
            if (storageId != null && type == storageId) return plain(stack.getItem());
            if (ignored(type, e.getValue())) continue;
            if (kept == null) kept = new HashMap<>(4);
            kept.put(type, e.getValue());
        }
        // When every component was ignored, the result is the plain key; for example, a stack
        // whose patch holds only damage equals an undamaged one.
        return kept == null ? plain(stack.getItem()) : new ItemKey(stack.getItem(), kept);
    }

    /**
     * Composants qui ne distinguent pas la pile : usure, coût de réparation et contenu.
     */
    private static boolean ignored(DataComponentType<?> type, Optional<?> value) {
        if (type == DataComponents.DAMAGE || type == DataComponents.REPAIR_COST) return true;
        // Only present values are checked for contents; a removed component (empty Optional) is
        // always kept.
        return value.isPresent() && TrackDeep.isContents(type, value.get());
    }

    boolean sameItem(ItemKey other) {
        return other != null && other.item == item;
    }

    String itemId() {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemKey k)) return false;
        // A null map equals only another null map; two non-null maps compare entry by entry.
        return k.item == item && k.hash == hash
                && (comps == null || k.comps == null ? comps == k.comps : comps.equals(k.comps));
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        // Lists only the kept component types, not their values, so two distinct keys can print
        // the same text.
        return itemId() + (comps == null ? "" : comps.keySet().toString());
    }
}
