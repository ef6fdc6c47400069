/*
 * Registers, from the mod event bus, a tiny misc entity type that is neither saved nor summonable,
 * and keeps it in a static field read by seat(); until the registry event fires, that field is
 * null.
 */
package com.solvinix.gesture;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Types d'entites des gestes : un siege minuscule, non sauvegarde et non invocable,
 * qui sert d'ancre de monture.
 */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
public final class GestureEntities {

    private GestureEntities() {}

    public static final ResourceLocation SEAT_ID = ResourceLocation.fromNamespaceAndPath("ranks", "seat");

    private static EntityType<SeatEntity> seat;

    /**
     * Returns null if called before onRegister has run, so callers must wait for registration.
     */
    public static EntityType<SeatEntity> seat() {
        return seat;
    }

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        // The lambda only runs for the entity-type registry; the same SEAT_ID is used to build and
        // to register, so both names match.
        event.register(Registries.ENTITY_TYPE, helper -> {
            // updateInterval(1) sends position updates every tick.
            seat = EntityType.Builder.of(SeatEntity::new, MobCategory.MISC)
                .sized(0.01f, 0.01f)
                .noSave()
                .noSummon()
                .fireImmune()
                .clientTrackingRange(10)
                .updateInterval(1)
                .build(SEAT_ID.toString());
            helper.register(SEAT_ID, seat);
        });
    }
}
