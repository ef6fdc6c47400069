// Stand-in for NeoForge's LivingEntityUseItemEvent (not the real class): Finish is posted when a
// living entity finishes using an item (eating, drinking...).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public abstract class LivingEntityUseItemEvent extends LivingEvent {
    private final ItemStack item;

    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item) {
        super(entity);
        this.item = item;
    }

    public ItemStack getItem() { return item; }

    public static class Finish extends LivingEntityUseItemEvent {
        /**
         * Unlike NeoForge's Finish, this holds no result stack to read or replace.
         */
        public Finish(LivingEntity entity, ItemStack item) { super(entity, item); }
    }
}
