/*
 * Creates and registers the crate block, its item and its block-entity type from one mod-bus
 * RegisterEvent handler, all under one id. Each object is built inside its registry's callback and
 * kept in a static field. The public suppliers read those fields when called, so other code can
 * hold a supplier before registration and get the object afterwards.
 */
package com.solvinix.crate;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registration of the physical crate: the block, its item and its BlockEntity, all under
 * {@code ranks:physical_crate}.
 */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
public final class PhysicalCrateBlocks {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("ranks", "physical_crate");

    private static PhysicalCrateBlock block;
    private static PhysicalCrateItem item;
    /**
     * Written only by onRegister and read only through the suppliers below.
     */
    private static BlockEntityType<PhysicalCrateBlockEntity> beType;

    /**
     * Each gives null until onRegister has filled its registry.
     */
    public static final Supplier<PhysicalCrateBlock> BLOCK = () -> block;
    public static final Supplier<PhysicalCrateItem> ITEM = () -> item;
    public static final Supplier<BlockEntityType<PhysicalCrateBlockEntity>> BLOCK_ENTITY = () -> beType;

    private PhysicalCrateBlocks() {}

    /**
     * A new Properties is built on each call; it is used once, for the single block.
     */
    private static BlockBehaviour.Properties props() {
        // Hardness -1: no survival break; removal is for staff in creative (see PhysicalCrates).
        // PushReaction.BLOCK keeps pistons from moving a crate, and breaking drops nothing.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.WOOD)
                .sound(SoundType.WOOD)
                .strength(-1f, 3_600_000.0f)
                .pushReaction(PushReaction.BLOCK)
                .noOcclusion()
                .noLootTable()
                .isValidSpawn((s, l, p, e) -> false)
                .isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false);
    }

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            block = new PhysicalCrateBlock(props());
            helper.register(ID, block);
        });
        // The ITEM and BLOCK_ENTITY_TYPE callbacks read block, so blocks are registered first.
        event.register(Registries.ITEM, helper -> {
            // The item is tied to block, so using it places a crate; one stack holds at most 16.
            item = new PhysicalCrateItem(block, new Item.Properties()
                    .stacksTo(16)
                    .rarity(Rarity.UNCOMMON));
            helper.register(ID, item);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // The type lists only this block, so this entity is attached only at positions holding
            // a PhysicalCrateBlock.
            beType = BlockEntityType.Builder
                    .of(PhysicalCrateBlockEntity::new, block)
                    .build(null);
            helper.register(ID, beType);
        });
    }
}
