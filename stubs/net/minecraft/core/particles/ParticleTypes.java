// Stand-in for Minecraft's ParticleTypes (not the real class): the particle kinds the mod names,
// registered by id; particles themselves are never drawn here.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType PORTAL = register("portal");
    public static final SimpleParticleType GUST_EMITTER_SMALL = register("gust_emitter_small");
    public static final SimpleParticleType GUST_EMITTER_LARGE = register("gust_emitter_large");
    public static final SimpleParticleType EXPLOSION = register("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter");

    private static SimpleParticleType register(String id) {
        // Every kind here gets overrideLimiter false, while Minecraft registers explosion and
        // explosion_emitter with it true.
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(id), new SimpleParticleType(false));
    }
}
