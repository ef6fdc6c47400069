// Stand-in for Minecraft's ThrownTrident (not the real class): a thrown trident; its weapon is the
// trident stack itself.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    @Override
    public ItemStack getWeaponItem() { return getPickupItemStackOrigin(); }
}
