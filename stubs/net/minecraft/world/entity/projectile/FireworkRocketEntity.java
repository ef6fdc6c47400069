// Stand-in for Minecraft's FireworkRocketEntity (not the real class): a rocket that flies for its
// flight duration and then goes off (no particles in the stand-in).
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile implements com.solvinix.mixin.FireworkRocketEntityAccessor {
    private ItemStack item = ItemStack.EMPTY;
    private int life;
    private int lifetime;
    /**
     * Never set here, so the rocket never rides along with a gliding player.
     */
    private net.minecraft.world.entity.LivingEntity attachedToEntity;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.FIREWORK_ROCKET, level);
        setPos(x, y, z);
        this.item = stack.copy();
        Fireworks f = stack.get(DataComponents.FIREWORKS);
        int flight = 1 + (f == null ? 0 : f.flightDuration());
        this.lifetime = 10 * flight + random.nextInt(6) + random.nextInt(7);
        setDeltaMovement(random.nextGaussian() * 0.001, 0.05, random.nextGaussian() * 0.001);
    }

    public ItemStack getItem() { return item; }

    /** The mod's accessor mixin (FireworkRocketEntityAccessor): the mixin runtime is not here, so the stand-in implements it. */
    @Override
    public net.minecraft.world.entity.LivingEntity ranks$getAttachedToEntity() { return attachedToEntity; }

    @Override
    public void tick() {
        super.tick();
        setDeltaMovement(getDeltaMovement().multiply(1.15, 1.0, 1.15).add(0, 0.04, 0));
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        // Past its lifetime the stub only discards the rocket; Minecraft first explodes it,
        // hurting nearby entities.
        if (++life > lifetime && !level().isClientSide) discard();
    }
}
