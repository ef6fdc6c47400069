/*
 * Creates the two portal blocks, registers them in the block registry during mod loading, and
 * exposes them through static accessors alongside their registry ids and block tag keys. Both
 * blocks share one property set that differs only in map color. The accessors return null until
 * the registration event has run.
 */
package com.solvinix.portal;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Portal blocks, registered on the mod bus. Each portal has its own block;
 * per-portal colors provide the visual differentiation and both glow.
 */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD)
public final class PortalBlocks {
	private PortalBlocks() {
	}

	public static final ResourceLocation MINING_PORTAL_ID = ResourceLocation.fromNamespaceAndPath("ranks",
			"mining_portal");
	public static final ResourceLocation DUNGEON_PORTAL_ID = ResourceLocation.fromNamespaceAndPath("ranks",
			"dungeon_portal");

	/**
	 * These tag keys only name the tags; which blocks belong to them comes from tag data.
	 */
	public static final TagKey<Block> MINING_PORTALS = TagKey.create(Registries.BLOCK,
			ResourceLocation.fromNamespaceAndPath("ranks", "mining_portals"));
	public static final TagKey<Block> DUNGEON_PORTALS = TagKey.create(Registries.BLOCK,
			ResourceLocation.fromNamespaceAndPath("ranks", "dungeon_portals"));

	private static MiningPortalBlock miningPortal;
	private static DungeonPortalBlock dungeonPortal;

	public static MiningPortalBlock miningPortal() {
		return miningPortal;
	}

	public static DungeonPortalBlock dungeonPortal() {
		return dungeonPortal;
	}

	/**
	 * Negative strength makes the block unbreakable, and noCollission lets entities move into it.
	 * PushReaction.BLOCK keeps pistons from moving it, and every state emits light level 11.
	 */
	private static BlockBehaviour.Properties portalProps(net.minecraft.world.level.material.MapColor color) {
		return BlockBehaviour.Properties.of()
				.mapColor(color)
				.noCollission()
				.strength(-1.0F)
				.sound(SoundType.GLASS)
				.lightLevel(s -> 11)
				.pushReaction(PushReaction.BLOCK)
				.noLootTable();
	}

	@SubscribeEvent
	public static void onRegister(RegisterEvent event) {
		// The callback runs only for the block registry, so the fields are set exactly when that
		// registry is open.
		event.register(Registries.BLOCK, helper -> {
			miningPortal = new MiningPortalBlock(portalProps(net.minecraft.world.level.material.MapColor.GOLD));
			dungeonPortal = new DungeonPortalBlock(portalProps(net.minecraft.world.level.material.MapColor.CRIMSON_HYPHAE));
			helper.register(MINING_PORTAL_ID, miningPortal);
			helper.register(DUNGEON_PORTAL_ID, dungeonPortal);
		});
	}
}
