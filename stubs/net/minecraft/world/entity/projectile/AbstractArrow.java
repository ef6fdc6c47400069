// Stand-in for Minecraft's AbstractArrow (not the real class): an arrow or trident, with whether it
// may be picked up and the stack it gives back.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    public Pickup pickup = Pickup.DISALLOWED;
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }

    /**
     * An empty stack stays empty here; the game falls back to the arrow's default pickup item.
     */
    public void setPickupItemStack(ItemStack stack) { pickupItemStack = stack.copy(); }

    public ItemStack getWeaponItem() { return firedFromWeapon; }

    public void setWeaponItem(ItemStack stack) { firedFromWeapon = stack == null ? null : stack.copy(); }
}
