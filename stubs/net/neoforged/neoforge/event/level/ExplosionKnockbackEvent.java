// Stand-in for NeoForge's ExplosionKnockbackEvent (not the real class): posted with the push an
// explosion gives one entity; the velocity can be replaced.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExplosionKnockbackEvent extends ExplosionEvent {
    private final Entity affectedEntity;
    private Vec3 knockbackVelocity;

    public ExplosionKnockbackEvent(Level level, Explosion explosion, Entity affectedEntity, Vec3 knockbackVelocity) {
        super(level, explosion);
        this.affectedEntity = affectedEntity;
        this.knockbackVelocity = knockbackVelocity;
    }

    public Entity getAffectedEntity() { return affectedEntity; }

    public Vec3 getKnockbackVelocity() { return knockbackVelocity; }

    public void setKnockbackVelocity(Vec3 velocity) { this.knockbackVelocity = velocity; }
}
