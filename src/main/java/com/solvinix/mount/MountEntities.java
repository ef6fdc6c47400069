/*
 * Registers the one entity type used for mounts while the entity type registry is being filled,
 * and keeps it in a static field that mount() returns. Until that event has run, mount() returns
 * null.
 */
package com.solvinix.mount;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Enregistrement du type d'entite unique de la monture. */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
public final class MountEntities {
    private MountEntities() {
    }

    public static final ResourceLocation MOUNT_ID = ResourceLocation.fromNamespaceAndPath("ranks", "mount");

    /**
     * Set only inside onRegister.
     */
    private static EntityType<MountEntity> mount;

    public static EntityType<MountEntity> mount() {
        return mount;
    }

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        // The callback runs only for the entity type registry.
        event.register(Registries.ENTITY_TYPE, helper -> {
            // The hitbox is 1.45 blocks wide and 2.7 high. Clients track the entity within 10
            // chunks and get updates every tick.
            mount = EntityType.Builder.of(MountEntity::new, MobCategory.MISC)
                    .sized(1.45f, 2.7f)
                    // Jamais sauvegardee, jamais invocable par commande.
                    .noSave()
                    .noSummon()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build(MOUNT_ID.toString());
            helper.register(MOUNT_ID, mount);
        });
    }
}
