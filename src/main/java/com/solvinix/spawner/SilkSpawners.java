package com.solvinix.spawner;

import com.solvinix.Ranks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * Module « générateurs de monstres ». Deux comportements :
 *
 * <ul>
 *   <li><b>Toucher de soie</b> — avec le réglage actif ({@link SilkSpawnerConfig}), un joueur en
 *       survie (hors fake players) qui casse un générateur avec une pioche Toucher de soie obtient
 *       le bloc {@code minecraft:spawner} avec les données de son monstre, sans XP.</li>
 *   <li><b>Pose de générateur avec monstre</b> — quand un joueur en survie sans droits de
 *       blocs de maître du jeu pose un {@code minecraft:spawner} portant des données, le monstre
 *       est rechargé depuis ces données nettoyées par {@link SpawnerNbt#sanitize}, limité aux
 *       monstres autorisés ({@link #allowedMob}).</li>
 * </ul>
 */
@EventBusSubscriber(modid = "ranks")
public final class SilkSpawners {

    private SilkSpawners() { }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent e) {
        // Re-reads the file at every server start, so manual edits take effect then.
        SilkSpawnerConfig.reload();
    }

    // ------------------------------------------------------------------
    // Toucher de soie : récupérer le bloc avec son monstre
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDrops(BlockDropsEvent e) {
        // Low priority, so drops added by normal-priority handlers are already present for the
        // duplicate check below.
        if (!e.getState().is(Blocks.SPAWNER)) return;
        // Only real survival or adventure players qualify. Fake players used by machines, creative
        // and spectator are excluded.
        if (!(e.getBreaker() instanceof ServerPlayer p) || p instanceof FakePlayer
                || p.isCreative() || p.isSpectator()) return;
        if (!(e.getBlockEntity() instanceof SpawnerBlockEntity be)) return;
        if (!SilkSpawnerConfig.silkTouchEnabled()) return; // défaut vanilla : rien
        ServerLevel level = e.getLevel();
        if (!hasSilkTouch(level, e.getTool())) return;
        // Si quelqu'un d'autre a déjà ajouté une copie dans les drops, ne pas en doubler.
        for (ItemEntity it : e.getDrops()) if (it.getItem().is(Items.SPAWNER)) return;

        // Dropped at the centre of the broken block.
        BlockPos pos = e.getPos();
        ItemEntity drop = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                spawnerItem(be, level.registryAccess()));
        // Standard pickup delay, as for a normal block drop.
        drop.setDefaultPickUpDelay();
        e.getDrops().add(drop);
        // Le générateur récupéré ne donne pas d'XP.
        e.setDroppedExperience(0);
    }

    /**
     * False for a null or empty tool. Throws if Silk Touch is missing from the enchantment
     * registry.
     */
    static boolean hasSilkTouch(ServerLevel level, ItemStack tool) {
        return tool != null && !tool.isEmpty() && EnchantmentHelper.getItemEnchantmentLevel(
                level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH),
                tool) > 0;
    }

    /** L'objet « générateur avec ce monstre », délai ramené à 20 ticks. */
    public static ItemStack spawnerItem(SpawnerBlockEntity be, HolderLookup.Provider registries) {
        ItemStack stack = new ItemStack(Items.SPAWNER);
        be.saveToItem(stack, registries); // écrit les données du bloc (monstres, délais)
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        // Without block entity data the item is a plain spawner.
        if (data != null) {
            CompoundTag t = data.copyTag();
            // Délai court : le générateur reposé se déclenche peu après la pose.
            t.putShort("Delay", (short) 20);
            // copyTag returns a copy, so the edited tag has to be stored back.
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(t));
        }
        return stack;
    }

    // ------------------------------------------------------------------
    // Pose : un générateur posé depuis un objet rend son monstre
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        // Players who can use game-master blocks are left to vanilla placement.
        BlockState state = e.getPlacedBlock();
        if (!state.is(Blocks.SPAWNER)) return;
        if (!(e.getEntity() instanceof Player p) || p.isCreative()
                || p.isSpectator() || p.canUseGameMasterBlocks()) return;
        if (!(e.getLevel() instanceof ServerLevel level)) return;

        // The main hand wins when both hands hold a spawner.
        ItemStack stack = p.getItemInHand(InteractionHand.MAIN_HAND);
        if (!stack.is(Items.SPAWNER)) stack = p.getItemInHand(InteractionHand.OFF_HAND);
        if (!stack.is(Items.SPAWNER)) return;
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data == null || data.isEmpty()) return; // bloc vierge : rien à restaurer (et pas d'alerte)

        BlockPos pos = e.getPos();
        if (!(level.getBlockEntity(pos) instanceof SpawnerBlockEntity be)) return;
        // Sanitizes a copy, so the item's component is never modified.
        CompoundTag clean = SpawnerNbt.sanitize(data.copyTag(), SilkSpawners::allowedMob);
        if (clean == null) {
            // Aucun monstre autorisé dans les données : la cage reste vide, on le signale.
            Ranks.LOGGER.warn("Spawner placed by {} at {}: item data without an allowed mob ({}), left empty",
                    p.getName().getString(), pos, SpawnerNbt.mobId(data.copyTag()));
            return;
        }
        // Replaces the spawner state. setChanged persists it, and flag 3 pushes the update to
        // clients so the cage shows the mob.
        be.getSpawner().load(level, pos, clean);
        be.setChanged();
        level.sendBlockUpdated(pos, state, state, 3);
    }

    /** Monstre autorisé à la pose : connu, invocable, hors catégorie MISC et pas un boss. */
    static boolean allowedMob(String id) {
        // Unparsable or unregistered ids are refused. minecraft:pig passes, and
        // minecraft:armor_stand is refused as MISC.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) return false;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(rl);
        return type.canSummon() && type.getCategory() != MobCategory.MISC
                && !type.is(Tags.EntityTypes.BOSSES);
    }
}
