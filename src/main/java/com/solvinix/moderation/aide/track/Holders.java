/*
 * Models each kind of thing that can hold tracked items as a Holder subclass: a block entity with
 * an inventory, a block placed from a tracked item, an entity, and the slots of an open menu. The
 * tracker rereads each holder through read(). read() builds fresh Counts, mostly through
 * TrackDeep, or returns null when the holder can't be read right now. Each read also sets the flag
 * that gone() later reports. Ids join a prefix letter to a level identity hash and packed
 * position, an entity UUID or a storage identity hash. Two identity-keyed caches hold reflective
 * lookups per class and fill lazily on first use.
 */
package com.solvinix.moderation.aide.track;

import com.solvinix.moderation.aide.AideQueue;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Détenteurs d'items suivis : blocs, entités, écrans.
 */
final class Holders {
    private Holders() {}

    /**
     * Quantités marquées par objet, réparties sur deux côtés (indice 0 ou 1).
     */
    static final class Taint {
        /** Restant marqué, par objet, pour chacun des deux côtés. */
        final Map<ItemKey, int[]> n = new HashMap<>();
        /** Exemplaire représentatif (premier vu), par objet. */
        final Map<ItemKey, ItemStack> samples = new HashMap<>();

        /** Ajoute `count` items du côté donné. */
        void add(int side, ItemKey key, int count, ItemStack sample) {
            // Counts of zero or less are dropped, so no all-zero pair is ever created. The sample
            // is kept once per key as a one-item copy, so later samples of the same key are
            // ignored.
            if (count <= 0) return;
            // The side indexes the pair directly, so it must be 0 or 1; any other value throws
            // ArrayIndexOutOfBoundsException.
            n.computeIfAbsent(key, k -> new int[2])[side] += count;
            if (sample != null) samples.putIfAbsent(key, sample.copyWithCount(1));
        }

        /** Consomme jusqu'à `count` du côté demandé ; renvoie combien a vraiment été pris. */
        int take(int side, ItemKey key, int count) {
            int[] pair = n.get(key);
            if (pair == null || count <= 0) return 0;
            // Example: with pair {5, 2}, take(1, key, 4) takes min(4, 2) = 2 and leaves {5, 0}.
            // The key stays because side 0 still holds 5.
            int taken = Math.min(count, pair[side]);
            pair[side] -= taken;
            // The entry is removed only once both sides are spent. Because add never stores
            // non-positive counts, any() becomes false exactly when every key has been fully
            // consumed.
            if (pair[0] <= 0 && pair[1] <= 0) n.remove(key);
            return taken;
        }

        /**
         * An unknown key reads as zero rather than failing.
         */
        int get(int side, ItemKey key) {
            int[] pair = n.get(key);
            return pair == null ? 0 : pair[side];
        }

        boolean any() { return !n.isEmpty(); }
    }

    /** Un détenteur d'items suivi. */
    abstract static class Holder {
        final String id;
        Counts base;
        final Taint taint = new Taint();
        /** Qui l'a posé. */
        java.util.UUID placedBy;
        boolean fresh;
        boolean pinned;
        /**
         * Last known place starts at the origin with an empty dimension id until a subclass
         * constructor sets it. where() formats these two fields.
         */
        Vec3 lastPos = Vec3.ZERO;
        String lastDim = "";
        String sentTo;

        Holder(String id) { this.id = id; }

        /**
         * Returns current contents, or null when the holder can't be read now. Implementations
         * update the state that gone() returns.
         */
        abstract Counts read(HolderLookup.Provider reg);

        abstract boolean gone();

        abstract String label();

        /** Usage final du contenu quand le détenteur disparaît, ou null. */
        String usageAtEnd() { return null; }

        String where() {
            // Coordinates are floored before the int cast so negatives round down: x = -0.5 gives
            // -1, not 0.
            return AideQueue.dimName(lastDim) + " " + (int) Math.floor(lastPos.x) + " "
                    + (int) Math.floor(lastPos.y) + " " + (int) Math.floor(lastPos.z);
        }
    }

    /** Résout le monde d'un nœud stocké par l'id string de sa dimension. */
    static ServerLevel levelOf(MinecraftServer server, String dim) {
        // Linear scan over all loaded levels, comparing each dimension's string id; returns null
        // when no level matches.
        for (ServerLevel level : server.getAllLevels())
            if (level.dimension().location().toString().equals(dim)) return level;
        return null;
    }

    static String blockId(Level level, BlockPos pos) {
        // identité de l'instance du monde, pas sa dimension
        return "b:" + System.identityHashCode(level) + ":" + pos.asLong();
    }

    /**
     * Bloc avec un BlockEntity exposant des items.
     */
    static final class BlockHolder extends Holder {
        /**
         * Held weakly so a tracked block doesn't keep its level reachable; read() returns null
         * once the reference is cleared.
         */
        final WeakReference<Level> level;
        final net.minecraft.core.BlockPos pos;
        private Block block;
        private boolean gone;

        BlockHolder(Level level, net.minecraft.core.BlockPos pos) {
            super(blockId(level, pos));
            this.level = new WeakReference<>(level);
            // Stored as an immutable copy because callers may pass a mutable position that moves
            // after construction.
            this.pos = pos.immutable();
            this.lastPos = Vec3.atCenterOf(pos);
            this.lastDim = level.dimension().location().toString();
            // Captured here for label() and refreshed on every successful read, so the label
            // follows a block that was replaced in place.
            this.block = level.getBlockState(pos).getBlock();
        }

        @Override
        Counts read(HolderLookup.Provider reg) {
            Level lvl = level.get();
            // An unloaded level or chunk returns null and leaves the gone flag at its previous
            // value.
            if (lvl == null || !lvl.isLoaded(pos)) return null;
            BlockEntity be = lvl.getBlockEntity(pos);
            Counts counts = new Counts();
            // A missing block entity, or one that no longer exposes items, marks the holder gone
            // and returns empty counts rather than null.
            if (be == null || !readBlockEntity(be, counts, reg)) {
                gone = true;
                return counts;
            }
            gone = false;
            this.block = be.getBlockState().getBlock();
            return counts;
        }

        @Override
        boolean gone() {
            return gone;
        }

        @Override
        String label() {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            return Labels.block(id) + " (" + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ")";
        }
    }

    /**
     * Lit le contenu tenu par un BlockEntity ; false s'il n'expose pas d'items.
     * Les Container, pupitres et feux de camp sont lus directement, les autres
     * passent par leur capability.
     */
    static boolean readBlockEntity(BlockEntity be, Counts counts, HolderLookup.Provider reg) {
        // A fresh seen set per call is shared by every TrackDeep call made here.
        Set<UUID> seen = new HashSet<>();
        // The direct cases are tested before the capability, so these block entities never go
        // through the item-handler lookup.
        if (be instanceof Container container) {
            TrackDeep.container(counts, container, seen, reg);
            return true;
        }
        if (be instanceof LecternBlockEntity lectern) {
            TrackDeep.stack(counts, lectern.getBook(), 1, 0, seen, reg);
            return true;
        }
        if (be instanceof CampfireBlockEntity campfire) {
            for (ItemStack item : campfire.getItems()) TrackDeep.stack(counts, item, 1, 0, seen, reg);
            return true;
        }
        Level lvl = be.getLevel();
        if (lvl == null) return false;
        IItemHandler handler;
        try {
            // Capability lookup with a null side. A runtime exception from a provider is treated
            // as no handler, so the block entity counts as holding no items.
            handler = lvl.getCapability(Capabilities.ItemHandler.BLOCK,
                    be.getBlockPos(), be.getBlockState(), be, null);
        } catch (RuntimeException ex) {
            handler = null;
        }
        if (handler == null) return false;
        TrackDeep.handler(counts, handler, seen, reg);
        // un stockage posé compte aussi lui-même comme item
        ItemStack self = placedStack(be);
        // placedStack returns null for classes without the expected reflective pair, so only such
        // storages add themselves to the counts.
        if (self != null && !self.isEmpty())
            counts.add(ItemKey.of(self), self, self.getCount());
        return true;
    }

    /** Accès réflexifs au stack d'un stockage posé, par classe. */
    private static final Map<Class<?>, Method[]> PLACED = new IdentityHashMap<>();

    static ItemStack placedStack(BlockEntity be) {
        // sac à dos posé : getBackpackWrapper().getBackpack()
        Method[] m = PLACED.get(be.getClass());
        // The first call for a class resolves both methods; every later call reuses the cached
        // array.
        if (m == null) {
            m = new Method[2];
            try {
                m[0] = be.getClass().getMethod("getBackpackWrapper");
                m[1] = m[0].getReturnType().getMethod("getBackpack");
                // Only a getBackpack method returning exactly ItemStack is accepted. Otherwise
                // slot 0 is cleared to mark the class as unsupported.
                if (m[1].getReturnType() != ItemStack.class) m[0] = null;
            } catch (NoSuchMethodException | RuntimeException ex) {
                m[0] = null;
            }
            PLACED.put(be.getClass(), m);
        }
        if (m[0] == null) return null;
        try {
            Object wrapper = m[0].invoke(be);
            // A null wrapper, or any reflective or runtime failure during the calls, yields null
            // instead of propagating.
            return wrapper == null ? null : (ItemStack) m[1].invoke(wrapper);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }

    /** Un BlockEntity porte-t-il des items ? */
    static boolean holdsItems(BlockEntity be) {
        // Same test order as readBlockEntity, but without reading contents, so both agree on which
        // block entities carry items.
        if (be instanceof Container || be instanceof LecternBlockEntity
                || be instanceof CampfireBlockEntity)
            return true;
        Level lvl = be.getLevel();
        if (lvl == null) return false; // pas encore dans un monde
        try {
            return lvl.getCapability(
                    Capabilities.ItemHandler.BLOCK, be.getBlockPos(), be.getBlockState(), be, null) != null;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Bloc posé depuis un item suivi : compte l'item tant que le bloc reste en place.
     */
    static final class PlacedBlock extends Holder {
        final WeakReference<Level> level;
        final net.minecraft.core.BlockPos pos;
        final Block block;
        final ItemKey key;
        final ItemStack sample;
        private boolean gone;

        PlacedBlock(Level level, net.minecraft.core.BlockPos pos, Block block,
                    ItemKey key, ItemStack sample) {
            // The p: prefix keeps this id distinct from a BlockHolder id at the same position in
            // the same level.
            super("p:" + System.identityHashCode(level) + ":" + pos.asLong());
            this.level = new WeakReference<>(level);
            this.pos = pos.immutable();
            this.block = block;
            this.key = key;
            // A one-item copy, so later changes to the caller's stack don't alter what is counted.
            this.sample = sample.copyWithCount(1);
            this.lastPos = Vec3.atCenterOf(pos);
            this.lastDim = level.dimension().location().toString();
        }

        @Override
        Counts read(HolderLookup.Provider reg) {
            Level lvl = level.get();
            // An unloaded level or chunk returns null and leaves the gone flag unchanged.
            if (lvl == null || !lvl.isLoaded(pos)) return null;
            Counts counts = new Counts();
            Block now = lvl.getBlockState(pos).getBlock();
            // Example: placed copper now found as exposed copper still counts 1. Air at the
            // position marks the holder gone and yields empty counts.
            gone = now != block && !sameInPlace(block, now);
            if (!gone) counts.add(key, sample, 1);
            return counts;
        }

        /**
         * Le bloc a-t-il évolué seul sur place ? Terre devenue herbe, champ ou
         * chemin, et cuivre oxydé comptent comme le même bloc.
         */
        static boolean sameInPlace(Block placed, Block now) {
            if (dirtLike(placed) && dirtLike(now)) return true;
            Block cur = placed;
            // Walks at most four weathering steps forward from the placed block; getNext is empty
            // at the last stage, which ends the walk early. Only forward steps match, so placed
            // exposed copper later found as plain copper counts as gone.
            for (int i = 0; i < 4 && cur != null; i++) { // cuivre brut → patiné
                cur = WeatheringCopper.getNext(cur).orElse(null);
                if (cur == now) return true;
            }
            return false;
        }

        private static boolean dirtLike(Block b) {
            // Farmland and dirt path are tested by identity in addition to the dirt tag, so a
            // block tilled or flattened from tagged dirt still matches.
            return b.defaultBlockState().is(BlockTags.DIRT)
                    || b == Blocks.FARMLAND || b == Blocks.DIRT_PATH;
        }

        @Override
        boolean gone() {
            return gone;
        }

        @Override
        String label() {
            return "bloc pose (" + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ")";
        }

        @Override
        String usageAtEnd() {
            return "pose";
        }
    }

    // ───── Entités

    static String entityId(Entity entity) {
        // Built from the UUID alone, so the id stays the same as the entity moves or changes
        // dimension.
        return "e:" + entity.getUUID();
    }

    /** Porte des items dans le monde. On exclut les joueurs. */
    static boolean holdsItems(Entity entity) {
        // Players are rejected before any other test, even though they are living entities.
        if (entity instanceof Player) return false;
        if (entity instanceof ItemEntity || entity instanceof ItemFrame
                || entity instanceof ContainerEntity) return true;
        // Arrows count only when players may pick them up; other pickup modes hold nothing.
        if (entity instanceof net.minecraft.world.entity.projectile.AbstractArrow arrow)
            return arrow.pickup == net.minecraft.world.entity.projectile.AbstractArrow.Pickup.ALLOWED;
        // Any other living entity counts even without a handler; EntityHolder reads its contents
        // through the capability and reflective fields.
        if (entity instanceof net.minecraft.world.entity.LivingEntity) return true;
        // repli capability pour les autres entités
        try {
            // Capability fallback with a null side; a runtime failure is treated as not holding
            // items.
            return entity.getCapability(
                    net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.ENTITY, null) != null;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Champs d'instance de type ItemStack, Container ou IItemHandler déclarés hors
     * des classes net.minecraft, mis en cache par classe.
     */
    private static final Map<Class<?>, List<Field>> MOD_FIELDS = new IdentityHashMap<>();

    /** Remonte la hiérarchie jusqu'aux classes net.minecraft au premier appel pour une classe. */
    static List<Field> modStackFields(Class<?> c) {
        // The cache is checked first, so the hierarchy walk runs once per class.
        List<Field> cached = MOD_FIELDS.get(c);
        if (cached != null) return cached;
        List<Field> out = new ArrayList<>();
        // The walk stops at the first net.minecraft class, so only fields declared above it are
        // collected. For example, a subclass of a vanilla mob contributes only its own fields.
        for (Class<?> k = c; k != null && !k.getName().startsWith("net.minecraft."); k = k.getSuperclass())
            for (Field f : k.getDeclaredFields()) {
                Class<?> t = f.getType();
                if (t != ItemStack.class && !Container.class.isAssignableFrom(t)
                        && !IItemHandler.class.isAssignableFrom(t))
                    continue;
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    out.add(f);
                } catch (RuntimeException ex) { /* module fermé : on passe */ }
            }
        // An empty list is cached too, so classes without matching fields aren't rescanned.
        MOD_FIELDS.put(c, out);
        return out;
    }

    /** Une entité porteuse d'items, relue à chaque lecture. */
    static final class EntityHolder extends Holder {
        Entity entity;
        private boolean gone;

        EntityHolder(Entity e) {
            super(entityId(e));
            this.entity = e;
            this.lastPos = e.position();
            this.lastDim = e.level().dimension().location().toString();
        }

        @Override
        Counts read(HolderLookup.Provider reg) {
            // A null or destroying removal reason marks the holder gone with empty counts. A
            // non-destroying removal, such as unloading to a chunk, returns null with no reading.
            if (entity.isRemoved()) {
                // retrait sans destruction : pas de lecture
                Entity.RemovalReason reason = entity.getRemovalReason();
                if (reason != null && !reason.shouldDestroy()) return null;
                gone = true;
                return new Counts();
            }
            // Position and dimension are refreshed only while the entity is present, so where()
            // keeps the last place it was seen.
            lastPos = entity.position();
            lastDim = entity.level().dimension().location().toString();
            Counts counts = new Counts();
            Set<UUID> seen = new HashSet<>();
            // Entity types with a single known slot or container are read directly; every other
            // entity falls through to the generic branch below.
            if (entity instanceof ItemEntity item) {
                TrackDeep.stack(counts, item.getItem(), 1, 0, seen, reg);
            } else if (entity instanceof ItemFrame frame) {
                TrackDeep.stack(counts, frame.getItem(), 1, 0, seen, reg);
            } else if (entity instanceof net.minecraft.world.entity.projectile.AbstractArrow arrow) {
                // A non-pickup arrow yields empty counts but is not marked gone.
                if (arrow.pickup == net.minecraft.world.entity.projectile.AbstractArrow.Pickup.ALLOWED)
                    TrackDeep.stack(counts, arrow.getPickupItemStackOrigin(), 1, 0, seen, reg);
            } else if (entity instanceof ContainerEntity cart) {
                TrackDeep.container(counts, cart, seen, reg);
            } else {
                // dédup par référence : un même stack peut être exposé par
                // plusieurs sources (capability, inventaire, champs)
                Set<ItemStack> once = java.util.Collections.newSetFromMap(
                        new java.util.IdentityHashMap<>());
                // capability en premier, puis inventaire d'allay et champs
                IItemHandler apartments;
                try {
                    apartments = entity.getCapability(
                            Capabilities.ItemHandler.ENTITY, null);
                } catch (RuntimeException ex) {
                    apartments = null;
                }
                // Every slot's stack goes into the identity set. Only the same stack object seen
                // from another source collapses.
                if (apartments != null)
                    for (int slot = 0; slot < apartments.getSlots(); slot++)
                        once.add(apartments.getStackInSlot(slot));
                if (entity instanceof Allay allay)
                    for (int slot = 0; slot < allay.getInventory().getContainerSize(); slot++)
                        once.add(allay.getInventory().getItem(slot));
                // Reflective fields come from modStackFields, so only instance fields of type
                // ItemStack, Container or IItemHandler declared outside net.minecraft classes are
                // read.
                for (Field f : modStackFields(entity.getClass()))
                    try {
                        Object v = f.get(entity);
                        if (v instanceof ItemStack s) {
                            once.add(s);
                        } else if (v instanceof Container c) {
                            for (int slot = 0; slot < c.getContainerSize(); slot++)
                                once.add(c.getItem(slot));
                        } else if (v instanceof IItemHandler h) {
                            for (int slot = 0; slot < h.getSlots(); slot++)
                                once.add(h.getStackInSlot(slot));
                        }
                    } catch (IllegalAccessException | RuntimeException ex) {
                        // un champ qui refuse la lecture est ignoré
                    }
                // Each distinct stack object is passed to TrackDeep once, whichever sources
                // exposed it.
                for (ItemStack item : once) {
                    TrackDeep.stack(counts, item, 1, 0, seen, reg);
                }
            }
            return counts;
        }

        @Override
        boolean gone() {
            return gone;
        }

        @Override
        String label() {
            // A dropped item names the dropping player when its owner resolves to a Player; every
            // other entity uses its registry label.
            if (entity instanceof ItemEntity item) {
                Entity owner = item.getOwner();
                return owner instanceof Player p
                        ? "au sol (lache par " + p.getGameProfile().getName() + ")"
                        : "au sol";
            }
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            return Labels.entity(id);
        }

        @Override
        String usageAtEnd() {
            // Only arrows report an end use; every other entity returns null.
            return entity instanceof net.minecraft.world.entity.projectile.AbstractArrow ? "tir" : null;
        }
    }

    // ───── Écrans de menu

    /**
     * Une interface de stockage ouverte, suivie par référence faible et lue par ses slots.
     */
    static final class MenuHolder extends Holder {
        /**
         * Held weakly so the menu's backing object can be collected; read() returns null once it
         * is.
         */
        private final WeakReference<Object> storage;
        private final List<Slot> slots;
        private final String name;

        MenuHolder(Object storage, List<Slot> slots, String name, Vec3 pos, String dim) {
            // Based on the storage's identity hash, so every MenuHolder built for the same storage
            // object gets the same id.
            super("m:" + System.identityHashCode(storage));
            this.storage = new WeakReference<>(storage);
            this.slots = slots;
            this.name = name;
            this.lastPos = pos;
            this.lastDim = dim;
        }

        @Override
        Counts read(HolderLookup.Provider reg) {
            if (storage.get() == null) return null;
            Counts counts = new Counts();
            Set<UUID> seen = new HashSet<>();
            // Slots are read in list order with a seen set scoped to this one read.
            for (Slot s : slots)
                TrackDeep.stack(counts, s.getItem(), 1, 0, seen, reg);
            return counts;
        }

        @Override
        boolean gone() {
            // Always false; clearing of the storage shows up only as read() returning null.
            return false;
        }

        @Override
        String label() {
            return name;
        }
    }
}
