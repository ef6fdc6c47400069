// Stand-in for Minecraft's Explosion (not the real class): where an explosion is, what caused it.
package net.minecraft.world.level;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final ParticleOptions smallExplosionParticles;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, ParticleOptions small) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.smallExplosionParticles = small;
    }

    public Vec3 center() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public Entity getDirectSourceEntity() { return source; }

    /**
     * Gives the direct source only when it is living; Minecraft also follows the owners of TNT and
     * projectiles.
     */
    public LivingEntity getIndirectSourceEntity() { return source instanceof LivingEntity l ? l : null; }

    public ParticleOptions getSmallExplosionParticles() { return smallExplosionParticles; }

    public Level level() { return level; }
}
