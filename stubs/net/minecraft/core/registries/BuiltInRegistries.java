// Stand-in for Minecraft's BuiltInRegistries (not the real class): map-backed registries that the
// game objects (items, blocks, entity types, sounds, particles...) register themselves into.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Map<ResourceLocation, Registry<?>> ALL = new ConcurrentHashMap<>();

    /** The registry of registries, keyed by each registry's name. */
    public static final Registry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));

    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedRegistry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air")));
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedRegistry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air")));
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = add(new DefaultedRegistry<>(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("pig")));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final Registry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(new MappedRegistry<>(Registries.PARTICLE_TYPE));
    public static final Registry<MobEffect> MOB_EFFECT = add(new MappedRegistry<>(Registries.MOB_EFFECT));
    public static final Registry<MenuType<?>> MENU = add(new MappedRegistry<>(Registries.MENU));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE));

    private static <R extends Registry<?>> R add(R r) {
        ALL.put(r.key().location(), r);
        Registry.register(REGISTRY, r.key().location(), r);
        return r;
    }

    /** The registry named by key; one not built in (enchantments, biomes, dimensions...) is made empty on first use. */
    @SuppressWarnings("unchecked")
    public static <E> Registry<E> getOrCreate(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> r = ALL.get(key.location());
        if (r == null) {
            synchronized (ALL) {
                r = ALL.get(key.location());
                // Minecraft's BuiltInRegistries holds no such registries; data-driven ones such as
                // enchantments and biomes live in a world's registry access, not here.
                if (r == null) r = add(new MappedRegistry<>((ResourceKey<Registry<Object>>) (ResourceKey<?>) key));
            }
        }
        return (Registry<E>) r;
    }

    private static volatile boolean bootstrapped;

    /**
     * Loads the classes whose static fields register the game's objects (items, blocks, entity
     * types, sounds, particles, enchantments), so that lookups by id find them. Missing classes are skipped.
     */
    public static void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        // Minecraft's bootStrap also freezes the registries once filled, so later registration
        // fails; this stub only loads the classes and never freezes anything.
        for (String c : new String[] {"net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes",
                "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.item.enchantment.Enchantments"}) {
            try {
                Class.forName(c, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError ignored) {
                // not present in this build
            }
        }
    }
}
