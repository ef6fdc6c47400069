/*
 * Registers the animation post block and its item under one id on the mod event bus, then adds one
 * post stack per preset to the operator blocks creative tab. Blocks are registered before items,
 * so the item callback wraps a block that already exists. Both static fields stay null until those
 * callbacks run, and every reader of them has to allow for that.
 */
package com.solvinix.town.anim;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Enregistrement du poste d'animation (bloc + item) et ajout des postes préréglés à l'onglet
 * créatif des blocs d'opérateur.
 */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
public final class AnimBlocks {

    /** Identifiant du bloc et de l'item : {@code ranks:poste_animation}. */
    public static final ResourceLocation POST_ID = ResourceLocation.fromNamespaceAndPath(
            "ranks", "poste_animation");

    /**
     * Assigned only inside onRegister, so block(), item() and the creative tab handler can all see
     * null before registration.
     */
    private static AnimPostBlock BLOCK;
    private static AnimPostItem ITEM;

    private AnimBlocks() {
    }

    /** Le bloc du poste, null avant enregistrement. */
    public static AnimPostBlock block() {
        return BLOCK;
    }

    /** L'item du poste, null avant enregistrement. */
    public static AnimPostItem item() {
        return ITEM;
    }

    /**
     * No collision, occlusion or loot, no mob spawns, no redstone conduction and no suffocation;
     * PushReaction.BLOCK stops pistons from moving it.
     */
    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.NONE)
                .sound(SoundType.WOOD)
                .strength(-1.0F, 3_600_000.0F) // incassable au survival
                .pushReaction(PushReaction.BLOCK)
                .noCollission()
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
            BLOCK = new AnimPostBlock(props());
            helper.register(POST_ID, BLOCK);
        });
        event.register(Registries.ITEM, helper -> {
            // Reads BLOCK, so it relies on the block callback having already run; a stack holds at
            // most 16 posts.
            ITEM = new AnimPostItem(BLOCK, new Item.Properties().stacksTo(16).rarity(Rarity.EPIC));
            helper.register(POST_ID, ITEM);
        });
    }

    /**
     * Runs for every creative tab; it ignores any tab other than operator blocks, and any call
     * made before the item exists.
     */
    @SubscribeEvent
    public static void onCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // un poste par préréglage de métier dans l'onglet des blocs d'opérateur
        if (event.getTabKey() != CreativeModeTabs.OP_BLOCKS || ITEM == null) return;
        for (String preset : AnimPresets.ALL) {
            ItemStack st = AnimPostItem.create(preset, 1);
            // A preset for which create returns an empty stack is left out of the tab.
            if (!st.isEmpty()) event.accept(st);
        }
    }
}
