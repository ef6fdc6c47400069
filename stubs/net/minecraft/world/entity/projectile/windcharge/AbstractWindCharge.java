// Stand-in for Minecraft's AbstractWindCharge (not the real class): a wind charge projectile.
package net.minecraft.world.entity.projectile.windcharge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * Adds no impact burst, unlike Minecraft's class.
 */
public abstract class AbstractWindCharge extends Projectile {
    protected AbstractWindCharge(EntityType<? extends AbstractWindCharge> type, Level level) {
        super(type, level);
    }
}
