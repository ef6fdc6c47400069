// Stand-in for NeoForge's ItemEntityPickupEvent (not the real class): a player touching an item
// on the ground. Pre may deny the pickup (setCanPickup FALSE); Post follows a pickup.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;
    private final ItemEntity itemEntity;

    protected ItemEntityPickupEvent(Player player, ItemEntity itemEntity) {
        this.player = player;
        this.itemEntity = itemEntity;
    }

    public Player getPlayer() { return player; }

    public ItemEntity getItemEntity() { return itemEntity; }

    public static class Pre extends ItemEntityPickupEvent {
        private TriState canPickup = TriState.DEFAULT;

        public Pre(Player player, ItemEntity itemEntity) {
            super(player, itemEntity);
        }

        public TriState canPickup() { return canPickup; }

        public void setCanPickup(TriState state) { this.canPickup = state; }
    }

    public static class Post extends ItemEntityPickupEvent {
        private final ItemStack originalStack;

        /**
         * Unlike NeoForge's Post, this offers no getCurrentStack() for what is left on the ground.
         */
        public Post(Player player, ItemEntity itemEntity, ItemStack originalStack) {
            super(player, itemEntity);
            this.originalStack = originalStack;
        }

        /** A copy of the stack as it was before the pickup. */
        public ItemStack getOriginalStack() { return originalStack; }
    }
}
