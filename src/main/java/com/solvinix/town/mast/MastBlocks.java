/*
 * Registers the mast block, the part block, the item and the block entity type when RegisterEvent
 * fires on the mod bus, keeping each in a static field that the accessors return. The item and the
 * block entity type are both built from the mast field, so this relies on the block registry
 * callback running first. Until registration runs, every accessor returns null, which
 * BourgMastItem.create checks for.
 */
package com.solvinix.town.mast;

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
 * Enregistrement du mât : le bloc principal, ses blocs d'assemblage, son item
 * et son BlockEntity.
 */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
public final class MastBlocks {
    /** Bloc principal du mât (l'ancre). */
    public static final ResourceLocation MAST_ID =
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_mast");
    /** Blocs d'assemblage du mât. */
    public static final ResourceLocation PART_ID =
            ResourceLocation.fromNamespaceAndPath("ranks", "bourg_mast_part");

    /**
     * These fields are set inside the registry callbacks and stay null until then.
     */
    private static BourgMastBlock mast;
    private static BourgMastPartBlock part;
    private static BourgMastItem item;
    private static BlockEntityType<BourgMastBlockEntity> beType;

    private MastBlocks() {}

    public static BourgMastBlock mastBlock() { return mast; }
    public static BourgMastPartBlock partBlock() { return part; }
    public static BourgMastItem mastItem() { return item; }
    public static BlockEntityType<BourgMastBlockEntity> blockEntityType() { return beType; }

    /**
     * Builds a fresh Properties on each call, with settings shared by both blocks: strength -1
     * makes them unbreakable by mining, with very high blast resistance, no drops, no mob spawns,
     * no piston pushing and no suffocation.
     */
    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.STONE)
                .sound(SoundType.STONE)
                .strength(-1f, 3_600_000.0f)   // indestructible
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
            // Both blocks get equal settings, but each receives its own Properties instance.
            mast = new BourgMastBlock(props());
            part = new BourgMastPartBlock(props());
            helper.register(MAST_ID, mast);
            helper.register(PART_ID, part);
        });
        event.register(Registries.ITEM, helper -> {
            // The item places the mast block, so mast must already be set here; stacks hold at
            // most 16.
            item = new BourgMastItem(mast, new Item.Properties()
                    .stacksTo(16)
                    .rarity(Rarity.UNCOMMON));
            helper.register(MAST_ID, item);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // Only the anchor block gets this block entity type, because the parts have none;
            // build(null) passes no data-fixer type.
            beType = BlockEntityType.Builder
                    .of(BourgMastBlockEntity::new, mast)
                    .build(null);
            helper.register(MAST_ID, beType);
        });
    }
}
