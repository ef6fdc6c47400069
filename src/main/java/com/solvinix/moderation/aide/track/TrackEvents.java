/*
 * Listens to server game events and turns item-relevant ones into updates on the active tracking
 * sessions held by AideTrack. Most handlers only look up the sessions that concern a player,
 * either as a participant or because the player stands in a session's zone, set the session's
 * dirty flag and sometimes a gesture hint, so that the session's own check loop later compares
 * holder contents. Join, container-open and block-place events also register new holders: item
 * entities, storage entities, block entities, placed blocks, or anonymous menu containers. Modded
 * menus and storages are inspected by reflection, with the reflected field lists cached per class
 * in a shared map. Every handler returns at once when tracking is inactive, and several wrap their
 * work in a catch that only logs, so a failure never interrupts the game event.
 */
package com.solvinix.moderation.aide.track;

import com.solvinix.Ranks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Capture des mutations d'items : chaque evenement concerne marque la session dirty
 * pour la boucle de check et enregistre les holders touches.
 */
@EventBusSubscriber(modid = "ranks")
public final class TrackEvents {

    /**
     * Only static event handlers live here, so the class is never instantiated.
     */
    private TrackEvents() {
    }

    // ----- entree dans le monde : marquage des items et arrivee sur zone ----------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent e) {
        // Client-side levels and cancelled joins are ignored; the pattern binding also gives the
        // ServerLevel that the zone and pinned-holder tests below need.
        if (!AideTrack.active() || e.isCanceled() || !(e.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity ent = e.getEntity();
        try {
            // Item entities take three paths in a fixed order: reloaded from disk, dropped by a
            // tracked staff member or player, or simply appearing near a session; each earlier
            // path returns so an item is never handled twice.
            if (ent instanceof ItemEntity ie) {
                // item recharge depuis le disque : marquage et rattachement
                if (e.loadedFromDisk()) {
                    // The reload path also goes through relink, so a session that already knew
                    // this entity swaps in the new instance and a pending taint is attached.
                    AideTrack.loadedMarked(ie);
                    relink(ie);
                    return;
                }

                // item lache par le staff ou le joueur aide : rattache a sa session
                Entity owner = ie.getOwner();
                // AideTrack.of is keyed by the owner's UUID, so only the owner's own session is
                // considered, and only when that owner is the session's staff or its helped
                // player.
                TrackSession s = owner == null ? null : AideTrack.of(owner.getUUID());
                // A session found for some other participant role fails this test, and the item
                // falls through to the zone scan instead.
                if (s != null && (owner.getUUID().equals(s.staff) || owner.getUUID().equals(s.player))) {
                    // The owner's UUID is passed as the source of the fresh holder, unlike the
                    // zone path below, which passes null because nobody is known to have produced
                    // the item.
                    s.addFresh(new Holders.EntityHolder(ie), owner.getUUID());
                    AideTrack.mark(ie, s.requestId);
                    s.dirty = true;
                    return;
                }

                // item apparu dans la zone ou pres d'un holder epingle
                for (TrackSession t : AideTrack.sessions()) {
                    // An item can match several sessions; each gets its own EntityHolder and is
                    // flagged dirty.
                    if (t.inZone(level, ie.position()) || t.nearPinned(level, ie.position())) {
                        t.addFresh(new Holders.EntityHolder(ie), null);
                        t.dirty = true;
                    }
                }
            } else if (ent instanceof AbstractArrow arrow && arrow.pickup == AbstractArrow.Pickup.ALLOWED
                    && arrow.getOwner() != null) {
                // fleche ramassable tiree par un joueur suivi
                TrackSession s = AideTrack.of(arrow.getOwner().getUUID());
                // No zone fallback for arrows: an arrow from an untracked shooter is ignored.
                if (s != null) {
                    s.addFresh(new Holders.EntityHolder(arrow), arrow.getOwner().getUUID());
                    s.dirty = true;
                }
            } else if (e.loadedFromDisk()) {
                // entite rechargee depuis le disque
                relink(ent);
            } else if (!(ent instanceof Player) && Holders.holdsItems(ent)) {
                // entite a stockage (hors joueurs) apparue dans la zone ou pres d'un
                // holder epingle
                for (TrackSession t : AideTrack.sessions()) {
                    if (t.inZone(level, ent.position()) || t.nearPinned(level, ent.position())) {
                        t.addFresh(new Holders.EntityHolder(ent), null);
                        t.dirty = true;
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable keeps a bug in the tracking code from breaking the entity join
            // itself.
            Ranks.LOGGER.warn("Aide track join hook failed", t);
        }
    }

    /** Rattache une entite rechargee du disque aux sessions qui la suivent ou l'attendent. */
    static void relink(Entity ent) {
        // The string id is the key used in each session's holders map, so a reloaded entity is
        // found again even though it is a new Java object.
        String id = Holders.entityId(ent);
        for (TrackSession s : AideTrack.sessions()) {
            // Only EntityHolder values are updated; a different holder type under the same id is
            // left as it is.
            if (s.holders.get(id) instanceof Holders.EntityHolder eh) {
                eh.entity = ent; // nouvelle instance apres rechargement
            }
            // Removing the pending taint makes the attach happen once; a second reload of the same
            // entity finds nothing pending.
            Holders.Taint t = s.pendingEntities.remove(ent.getUUID());
            // The server is needed for the registry access used to read counts, so without it the
            // taint is dropped rather than attached.
            if (t != null && ent.getServer() != null) {
                Holders.EntityHolder h = new Holders.EntityHolder(ent);
                // Both the per-item counts and the samples of the pending taint are copied onto
                // the fresh holder before it is read.
                h.taint.n.putAll(t.n);
                h.taint.samples.putAll(t.samples);
                h.pinned = true;
                Counts now = h.read(ent.getServer().registryAccess());
                // A null read means the contents could not be read; an empty Counts is used so the
                // holder is still registered.
                s.addHolder(h, now == null ? new Counts() : now);
                // Only item entities carry the request mark, mirroring the marking done in onJoin.
                if (ent instanceof ItemEntity ie) {
                    AideTrack.mark(ie, s.requestId);
                }
            }
        }
    }

    // ----- joueurs suivis : mort, drops, ramassage ---------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent e) {
        // Lowest priority lets other listeners change or cancel the drop list first, so only drops
        // that really spawn are touched.
        if (!AideTrack.active() || e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Only players who have their own session have their drops attributed.
        if (AideTrack.of(p.getUUID()) == null) {
            return;
        }
        // les drops sans lanceur sont attribues au joueur mort
        for (ItemEntity ie : e.getDrops()) {
            if (ie.getOwner() == null) {
                // Giving ownerless drops a thrower means that, when each ItemEntity later joins
                // the level, onJoin's owner lookup can resolve this player and attach the drop to
                // the player's session.
                ie.setThrower(p);
            }
        }
    }

    /**
     * Runs at highest priority and does not check cancellation, so the participant is registered
     * even if a later listener refuses the pickup.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPickup(ItemEntityPickupEvent.Pre e) {
        if (!AideTrack.active() || !(e.getPlayer() instanceof ServerPlayer p)) {
            return;
        }
        // ramasser un item suivi rend le joueur participant de la session
        String id = Holders.entityId(e.getItemEntity());
        for (TrackSession s : AideTrack.sessions()) {
            // The part lookup is only done when the item is not already tracked by this session;
            // the combined test below is true when the item is tracked or the player is already a
            // participant.
            TrackSession.Part pt = s.holders.containsKey(id) ? null : s.part(p.getUUID());
            if (s.holders.containsKey(id) || pt != null) {
                // ensurePart is idempotent in effect here: an existing participant keeps its
                // entry, a new picker of a tracked item becomes one.
                s.ensurePart(p);
                s.dirty = true;
            }
        }
    }

    // ----- inventaires et ecrans : ouvertures, jets, fermetures --------------------

    @SubscribeEvent
    public static void onToss(ItemTossEvent e) {
        // Only the tosser's own session is flagged; the dropped ItemEntity itself is registered
        // later by onJoin through its owner.
        if (!AideTrack.active() || !(e.getPlayer() instanceof ServerPlayer p)) {
            return;
        }
        dirty(p);
    }

    /**
     * Lowest priority so the menu is inspected after other listeners have run, and cancelled opens
     * are not filtered here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOpen(PlayerContainerEvent.Open e) {
        if (!AideTrack.active() || !(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // menus moddes lus par reflexion : une erreur est journalisee sans interrompre
        // l'ouverture
        try {
            AbstractContainerMenu menu = e.getContainer();

            // sac a dos d'un autre joueur : ouverture refusee pendant une assistance
            if (refuseOtherBackpack(p, menu)) {
                return;
            }

            // enregistre les stockages du menu dans chaque session qui concerne le joueur
            for (TrackSession s : AideTrack.sessions()) {
                // A player counts when already a participant, or when standing in the session's
                // zone at the moment of opening.
                boolean mine = s.part(p.getUUID()) != null;
                if (!mine && !s.inZone(p.serverLevel(), p.position())) {
                    continue;
                }
                TrackSession.Part pt = s.ensurePart(p);
                // For role 0 the use hint is reset on open, so a later right-click can set it
                // again; a menu open is not treated as a use.
                if (pt.role == 0) {
                    s.hints.use = false;
                }
                registerMenu(s, p, menu);
                // Each matching session registers the menu's storages independently, so one
                // container can be pinned in several sessions.
                s.dirty = true;
            }
        } catch (Throwable t) {
            // Reflection on modded menus can fail in many ways; the failure is logged and the open
            // proceeds.
            Ranks.LOGGER.warn("Aide track menu hook failed", t);
        }
    }

    @SubscribeEvent
    public static void onClose(PlayerContainerEvent.Close e) {
        // Closing a menu only flags sessions where the player already participates; it registers
        // nothing.
        if (!AideTrack.active() || !(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        for (TrackSession s : AideTrack.sessions()) {
            if (s.part(p.getUUID()) != null) {
                s.dirty = true;
            }
        }
    }

    /**
     * Enregistre comme tenu sous surveillance tout stockage touche par le menu : blocs via
     * le contexte backpack ou le BlockEntity (coffres doubles y compris), entites et
     * containers anonymes via les champs du menu et de ses stockages.
     */
    private static void registerMenu(TrackSession s, ServerPlayer p, AbstractContainerMenu menu) {
        // The player's own inventory menu holds no foreign storage, so nothing is registered for
        // it.
        if (menu == p.inventoryMenu) {
            return; // inventaire du joueur lui-meme
        }
        MinecraftServer server = p.server;

        // Sophisticated Backpacks : sac porte ignore, sac pose suivi comme bloc
        Object sb = sbContext(menu);
        if (sb != null) {
            String type = sbType(sb);
            // A worn backpack is an item inside a player inventory, which the participant tracking
            // already covers, so it is not registered as a holder.
            if (type.startsWith("ITEM")) {
                return;
            }
            // An unreadable context yields "" from sbType, matching neither prefix, and falls
            // through to the generic slot scan below.
            if (type.startsWith("BLOCK")) {
                BlockPos pos = sbPos(sb, p);
                if (pos != null) {
                    addBlock(s, p.serverLevel(), pos, server);
                }
                // Returns even when no position was found, so a placed backpack never falls back
                // to the slot scan.
                return;
            }
        }

        // stockages distincts touches par le menu (hors inventaire et coffre d'ender du joueur)
        Map<Object, List<Slot>> foreign = new LinkedHashMap<>();
        for (Slot slot : menu.slots) {
            // Slots backed by an item handler are grouped by that handler, which is the real
            // storage; the slot's own container field is used otherwise.
            Object store = slot instanceof SlotItemHandler sih ? sih.getItemHandler() : slot.container;
            // The opener's inventory and ender chest are skipped because the menu also shows them
            // and they are tracked as the player, not as storage.
            if (store == null || store == p.getInventory() || store == p.getEnderChestInventory()) {
                continue;
            }
            foreign.computeIfAbsent(store, k -> new ArrayList<>()).add(slot);
        }
        if (foreign.isEmpty()) {
            return;
        }

        // Menu fields are read once here and serve as a fallback for stores that expose no owner
        // of their own.
        BlockEntity menuBe = valueOf(menu, BlockEntity.class);
        Entity menuEntity = valueOf(menu, Entity.class);

        for (Map.Entry<Object, List<Slot>> en : foreign.entrySet()) {
            Object store = en.getKey();
            // A store owned by another online player is that player's inventory or ender chest, or
            // references that player in a field.
            ServerPlayer owner = playerBehind(store, server);
            if (owner != null) {
                // Stores of other players add that player as a participant; stores of the opener
                // are skipped because the opener is already tracked.
                if (owner != p) {
                    // stockage d'un autre joueur connecte : il devient participant
                    s.ensurePart(owner);
                }
                continue;
            }
            // The owner is taken from the store itself when it is a block entity or entity,
            // otherwise from its first field of that type.
            BlockEntity ownerBe = store instanceof BlockEntity b ? b : fieldOf(store, BlockEntity.class);
            Entity ownerEntity = store instanceof Entity e2 ? e2 : fieldOf(store, Entity.class);

            // Resolution order: a block entity in a level, then a non-player entity, then each
            // half of a double chest, then the store as an entity, then the menu's own block
            // entity or entity, and finally an anonymous menu holder.
            if (ownerBe != null && ownerBe.getLevel() != null) {
                addBlock(s, ownerBe.getLevel(), ownerBe.getBlockPos(), server);
            } else if (ownerEntity != null && !(ownerEntity instanceof Player)) {
                addEntity(s, ownerEntity, server);
            } else if (store instanceof CompoundContainer cc) {
                // Each half of a compound container is registered as its own block, so a double
                // chest becomes two block holders.
                for (Container half : halves(cc)) {
                    if (half instanceof BlockEntity b && b.getLevel() != null) {
                        addBlock(s, b.getLevel(), b.getBlockPos(), server);
                    }
                }
            } else if (store instanceof Entity ent) {
                addEntity(s, ent, server);
            } else if (menuBe != null && menuBe.getLevel() != null) {
                addBlock(s, menuBe.getLevel(), menuBe.getBlockPos(), server);
            } else if (menuEntity != null && !(menuEntity instanceof Player)) {
                addEntity(s, menuEntity, server);
            } else {
                // Reached only when no block entity or entity could be found for the store, which
                // is where storages mounted on moving structures end up.
                TrackSession.Part pt = s.part(p.getUUID());
                // stockage d'une contraption en mouvement : impossible a suivre, le menu
                // est ferme (sauf pour le role 2)
                if (pt != null && pt.role != 2 && contraption(menu, store)) {
                    p.closeContainer();
                    AideTrack.warn(p, "Assistance en cours : le stockage d'une contraption en "
                            + "mouvement ne peut pas etre suivi et reste ferme. Arrete / demonte "
                            + "la contraption (les coffres redeviennent des blocs) ou termine "
                            + "l'assistance.");
                    AideTrack.blocked(s, p, "ouvrir le stockage d'une contraption en mouvement");
                    // Returning here stops the whole registration, so later stores of the same
                    // menu are not registered either.
                    return;
                }
                // container anonyme : suivi a travers les slots du menu
                Holders.MenuHolder h = new Holders.MenuHolder(store, en.getValue(), menuName(menu),
                        p.position(), p.level().dimension().location().toString());
                Holders.Holder old = s.holders.get(h.id);
                // An existing holder with the same id is kept untouched, so reopening the same
                // anonymous container does not reset its baseline counts.
                if (old == null) {
                    h.pinned = true;
                    s.addHolder(h, h.read(server.registryAccess()));
                }
            }
        }
    }

    /** Menu ouvert sur une contraption en mouvement, reconnu au nom de classe. */
    private static boolean contraption(AbstractContainerMenu menu, Object store) {
        // Matching is done on lower-cased class names only; a menu or store class whose name
        // contains one of these words counts as a moving structure.
        String menuClass = menu.getClass().getName().toLowerCase(Locale.ROOT);
        String storeClass = store.getClass().getName().toLowerCase(Locale.ROOT);
        return menuClass.contains("contraption") || storeClass.contains("contraption")
                || storeClass.contains("mountedstorage") || storeClass.contains("mounteditem");
    }

    private static void addBlock(TrackSession s, Level level, BlockPos pos, MinecraftServer server) {
        // An already tracked block is only re-pinned; its recorded counts are kept as the
        // baseline.
        Holders.Holder h = s.holders.get(Holders.blockId(level, pos));
        if (h != null) {
            h.pinned = true;
            return;
        }
        Holders.BlockHolder b = new Holders.BlockHolder(level, pos);
        Counts now = b.read(server.registryAccess());
        // If the block's contents cannot be read, nothing is registered and the block stays
        // untracked.
        if (now == null) {
            return;
        }
        b.pinned = true;
        s.addHolder(b, now);
    }

    private static void addEntity(TrackSession s, Entity ent, MinecraftServer server) {
        // Same rule as addBlock: re-pin an existing holder, or register a new one only when its
        // contents can be read.
        Holders.Holder h = s.holders.get(Holders.entityId(ent));
        if (h != null) {
            h.pinned = true;
            return;
        }
        Holders.EntityHolder eh = new Holders.EntityHolder(ent);
        Counts now = eh.read(server.registryAccess());
        if (now == null) {
            return;
        }
        eh.pinned = true;
        s.addHolder(eh, now);
    }

    private static String menuName(AbstractContainerMenu menu) {
        try {
            // The key comes from the built-in menu registry; an unregistered type gives null and
            // is shown as "?".
            ResourceLocation id = BuiltInRegistries.MENU.getKey(menu.getType());
            // les types generic_* sont partages par de nombreux menus : pas de type affiche
            if (id != null && id.getPath().startsWith("generic")) {
                return "Conteneur ouvert";
            }
            return "Conteneur ouvert (" + (id == null ? "?" : id) + ")";
        } catch (RuntimeException e) {
            return "Conteneur ouvert";
        }
    }

    // Champs reflechis mis en cache une fois par classe
    private static final Map<Class<?>, List<Field>> FIELDS = new IdentityHashMap<>();

    private static List<Field> fields(Class<?> c, Class<?> stop) {
        List<Field> cached = FIELDS.get(c);
        if (cached != null) {
            return cached;
        }
        List<Field> out = new ArrayList<>();
        // Walks from the class up through its superclasses, stopping before the stop class or
        // Object, so base fields of the stop class are left out.
        for (Class<?> k = c; k != null && k != stop && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                // Static fields and primitives can never hold a storage, entity or player, so they
                // are skipped.
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                    continue;
                }
                try {
                    // Fields that refuse to be made accessible, for example in closed modules, are
                    // dropped and never read.
                    f.setAccessible(true);
                    out.add(f);
                } catch (RuntimeException ignored) {
                    // champ non accessible
                }
            }
        }
        FIELDS.put(c, out);
        return out;
    }

    /** Premier champ instance du menu assignable au type demande. */
    private static <T> T valueOf(AbstractContainerMenu menu, Class<T> type) {
        // Stopping at AbstractContainerMenu keeps the base menu fields out, so only the mod's own
        // menu fields are searched; the first match in subclass-first declaration order wins.
        for (Field f : fields(menu.getClass(), AbstractContainerMenu.class)) {
            try {
                Object v = f.get(menu);
                if (type.isInstance(v)) {
                    return type.cast(v);
                }
            } catch (IllegalAccessException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /** Premier champ instance du handler assignable au type demande (BlockEntity, Entity). */
    private static <T> T fieldOf(Object store, Class<T> type) {
        // No stop class is given, so every superclass field of the store, up to Object, is
        // searched.
        for (Field f : fields(store.getClass(), null)) {
            try {
                Object v = f.get(store);
                if (type.isInstance(v)) {
                    return type.cast(v);
                }
            } catch (IllegalAccessException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /** Joueur connecte auquel appartient ce stockage (inventaire, coffre d'ender), sinon null. */
    private static ServerPlayer playerBehind(Object store, MinecraftServer server) {
        // Identity comparison against every online player's inventory and ender chest finds the
        // owner without reflection.
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (store == sp.getInventory() || store == sp.getEnderChestInventory()) {
                return sp;
            }
        }
        // conteneur qui reference un joueur dans l'un de ses champs
        if (store instanceof Container) {
            for (Field f : fields(store.getClass(), null)) {
                try {
                    Object v = f.get(store);
                    if (v instanceof ServerPlayer sp2) {
                        return sp2;
                    }
                } catch (IllegalAccessException | RuntimeException ignored) {
                }
            }
        }
        return null;
    }

    private static List<Container> halves(CompoundContainer cc) {
        List<Container> out = new ArrayList<>();
        // Both halves are read from the compound container's own fields; a field that does not
        // hold a Container is skipped.
        for (Field f : fields(CompoundContainer.class, null)) {
            try {
                if (f.get(cc) instanceof Container c) {
                    out.add(c);
                }
            } catch (IllegalAccessException | RuntimeException ignored) {
            }
        }
        return out;
    }

    // ----- Sophisticated Backpacks (optionnel, reflexion pure) ----------------------

    private static final String SB_MENU = "net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer";

    /** Contexte du sac a dos ouvert (BackpackContainer), ou null si absent / autre conteneur. */
    private static Object sbContext(AbstractContainerMenu menu) {
        // A class-name prefix test also accepts nested classes whose name starts with this one.
        if (!menu.getClass().getName().startsWith(SB_MENU)) {
            return null;
        }
        try {
            // getMethod finds public methods only; any missing method or invocation failure gives
            // null, which makes the menu be treated as ordinary.
            Method m = menu.getClass().getMethod("getBackpackContext");
            return m.invoke(menu);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Nom du type de contexte ; "" si illisible. */
    private static String sbType(Object ctx) {
        try {
            Object t = ctx.getClass().getMethod("getType").invoke(ctx);
            // Enum constants give their name; any other value is turned into text with
            // String.valueOf.
            return t instanceof Enum<?> en ? en.name() : String.valueOf(t);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    private static BlockPos sbPos(Object ctx, Player p) {
        try {
            // The position is only accepted when the call returns a BlockPos; any other value or
            // failure gives null.
            Method m = ctx.getClass().getMethod("getBackpackPosition", Player.class);
            return m.invoke(ctx, p) instanceof BlockPos bp ? bp : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Proprietaire du sac via getOwnerPlayer, sinon premier autre Player trouve dans ses champs. */
    private static UUID sbOwner(Object ctx, Player p) {
        try {
            // The owner is accepted only when the method returns a present Optional holding an
            // entity.
            Object o = ctx.getClass().getMethod("getOwnerPlayer", Player.class).invoke(ctx, p);
            if (o instanceof Optional<?> opt && opt.isPresent() && opt.get() instanceof Entity en) {
                return en.getUUID();
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        // The fallback skips the opener, so a context that only references the opener yields null.
        for (Field f : fields(ctx.getClass(), null)) {
            try {
                Object v = f.get(ctx);
                if (v instanceof Player other && other != p) {
                    return other.getUUID();
                }
            } catch (IllegalAccessException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Refuse l'ouverture du sac a dos d'un autre joueur quand l'ouvreur ou le proprietaire
     * est dans une session d'assistance : son contenu ne peut pas etre suivi.
     */
    private static boolean refuseOtherBackpack(ServerPlayer p, AbstractContainerMenu menu) {
        Object ctx = sbContext(menu);
        // Only contexts of the other-player type are considered; own worn or placed backpacks are
        // handled in registerMenu.
        if (ctx == null || !sbType(ctx).startsWith("ANOTHER_PLAYER")) {
            return false;
        }
        UUID owner = sbOwner(ctx, p);
        // The opener's session is checked first; the owner's session is used only when the opener
        // has none.
        TrackSession s = AideTrack.of(p.getUUID());
        if (s == null && owner != null) {
            s = AideTrack.of(owner); // session du proprietaire du sac
        }
        // Neither side is in a session, so the open is allowed.
        if (s == null) {
            return false;
        }
        // Closing the menu before warning means the contents are never shown to the opener.
        p.closeContainer();
        AideTrack.warn(p, "Assistance en cours : ouvrir le sac a dos d'un autre joueur est "
                + "bloque (son contenu ne peut pas etre suivi). Demande-lui de te le donner "
                + "ou de le poser au sol.");
        AideTrack.blocked(s, p, "ouvrir le sac a dos d'un autre joueur");
        return true;
    }

    private static TrackSession dirty(ServerPlayer p) {
        // Only the session keyed by this player's UUID is flagged; zone sessions are not scanned
        // here.
        TrackSession s = AideTrack.of(p.getUUID());
        if (s != null) {
            s.dirty = true;
        }
        return s;
    }

    // Indices de geste du staff de la session du joueur (la session est aussi marquee
    // dirty) ; null si le joueur n'est pas ce staff.
    private static TrackSession.Hints staffHints(Player pl) {
        if (pl instanceof ServerPlayer p) {
            TrackSession s = dirty(p);
            // The dirty flag is set even when the player turns out not to be the staff, because
            // dirty runs first.
            return s != null && s.staff.equals(p.getUUID()) ? s.hints : null;
        }
        return null;
    }

    // Interaction d'un participant ou d'un joueur dans la zone : la session est marquee
    // dirty ; pour le role 0, l'indice d'usage et les mains sont memorises.
    private static void interact(Player pl, boolean use) {
        if (!(pl instanceof ServerPlayer p)) {
            return;
        }
        for (TrackSession s : AideTrack.sessions()) {
            TrackSession.Part pt = s.part(p.getUUID());
            // The same participant-or-in-zone rule as onOpen; a player in the zone becomes a
            // participant.
            if (pt == null && !s.inZone(p.serverLevel(), p.position())) {
                continue;
            }
            TrackSession.Part part = s.ensurePart(p);
            if (part.role == 0) {
                if (use) {
                    s.hints.use = true;
                }
                // Copies freeze the hands at interaction time, so later changes to the held stacks
                // do not alter what handFor sees on the next block placement.
                s.lastHand = p.getMainHandItem().copy();
                s.lastOffHand = p.getOffhandItem().copy();
            }
            // Every matching session is flagged, whatever the role.
            s.dirty = true;
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        if (AideTrack.active()) {
            // Right-clicks on blocks, on items in hand and on entities all count as use;
            // left-clicks and attacks below pass false, which flags the session without setting
            // the use hint.
            interact(e.getEntity(), true);
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem e) {
        if (AideTrack.active()) {
            interact(e.getEntity(), true);
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract e) {
        if (AideTrack.active()) {
            interact(e.getEntity(), true);
        }
    }

    @SubscribeEvent
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific e) {
        if (AideTrack.active()) {
            interact(e.getEntity(), true);
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock e) {
        if (AideTrack.active()) {
            interact(e.getEntity(), false);
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent e) {
        if (AideTrack.active()) {
            interact(e.getEntity(), false);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        // Lowest priority and the cancel check mean only placements that survive other listeners
        // are tracked.
        if (!AideTrack.active() || e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        TrackSession s = AideTrack.of(p.getUUID());
        // Only the placer's own session is used; a placement by someone merely in the zone is
        // ignored here.
        if (s == null || !(e.getLevel() instanceof ServerLevel level)) {
            return;
        }
        try {
            // Flagged before any lookup, so the session is checked even if the block-entity read
            // below fails.
            s.dirty = true;

            BlockPos pos = e.getPos();
            BlockState st = e.getPlacedBlock();

            // bloc a contenu pose par un participant : suivi des sa pose, en reprenant
            // les marques d'un ancien holder a cette position
            BlockEntity be = level.getBlockEntity(pos);
            // The block entity is read after placement, so only blocks that store items are
            // registered as holders.
            if (be != null && Holders.holdsItems(be)) {
                // Removing any older holder at the same id lets the previous per-item counts of
                // the taint carry over to the new block; the old samples are not copied.
                Holders.Holder old = s.holders.remove(Holders.blockId(level, pos));
                Holders.BlockHolder h = new Holders.BlockHolder(level, pos);
                if (old != null) {
                    h.taint.n.putAll(old.taint.n);
                }
                s.addFresh(h, p.getUUID());
            }

            // seul le staff enregistre le bloc pose lui-meme
            if (!p.getUUID().equals(s.staff)) {
                return;
            }
            ItemStack hand = handFor(s, st);
            // An empty stack comes back only for blocks whose item is AIR, such as blocks with no
            // item form, so nothing is recorded.
            if (hand.isEmpty()) {
                return;
            }
            s.addFresh(
                    new Holders.PlacedBlock(level, pos, st.getBlock(), ItemKey.of(hand), hand),
                    p.getUUID());
        } catch (Throwable t) {
            Ranks.LOGGER.warn("Aide track place hook failed", t);
        }
    }

    /**
     * Stack ayant servi a poser le bloc : main principale puis secondaire si elles tiennent
     * l'item du bloc, sinon une main du meme namespace moddé que le bloc, sinon un stack
     * neuf de l'item du bloc (vide pour AIR).
     */
    private static ItemStack handFor(TrackSession s, BlockState st) {
        // asItem maps the block to its item; blocks without one give AIR.
        Item item = st.getBlock().asItem();
        if (s.lastHand != null && s.lastHand.is(item)) {
            return s.lastHand;
        }
        if (s.lastOffHand != null && s.lastOffHand.is(item)) {
            return s.lastOffHand;
        }
        ResourceLocation bid = BuiltInRegistries.BLOCK.getKey(st.getBlock());
        // For a modded block whose item differs from what is held, a held stack from the same mod
        // namespace is taken, main hand first; vanilla blocks never use this path.
        for (ItemStack h : new ItemStack[] { s.lastHand, s.lastOffHand }) {
            if (h != null && !h.isEmpty()
                    && BuiltInRegistries.ITEM.getKey(h.getItem()).getNamespace().equals(bid.getNamespace())
                    && !"minecraft".equals(bid.getNamespace())) {
                return h;
            }
        }
        // With no matching hand, a fresh one-item stack stands for the placed block.
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent e) {
        // The breaker becomes a participant of each session he belongs to or whose zone he stands
        // in.
        if (!AideTrack.active() || e.isCanceled() || !(e.getPlayer() instanceof ServerPlayer p)) {
            return;
        }
        for (TrackSession s : AideTrack.sessions()) {
            TrackSession.Part pt = s.part(p.getUUID());
            if (pt == null && !s.inZone(p.serverLevel(), p.position())) {
                continue;
            }
            TrackSession.Part part = s.ensurePart(p);
            // For role 0 the break hint is set in addition to the dirty flag.
            if (part.role == 0) {
                s.hints.breakBlock = true;
            }
            s.dirty = true;
        }
    }

    @SubscribeEvent
    public static void onUseFinish(LivingEntityUseItemEvent.Finish e) {
        // Only players reach staffHints, which further filters to server players.
        if (!AideTrack.active() || !(e.getEntity() instanceof Player p)) {
            return;
        }
        TrackSession.Hints h = staffHints(p);
        if (h != null) {
            // The consume hint is set only for the staff of the player's own session.
            h.consume = true;
        }
    }

    @SubscribeEvent
    public static void onCraft(PlayerEvent.ItemCraftedEvent e) {
        if (!AideTrack.active()) {
            return;
        }
        TrackSession.Hints h = staffHints(e.getEntity());
        if (h != null) {
            // Crafting, trading, enchanting, anvil use and tool breaking each set one hint for the
            // staff in the same way.
            h.craft = true;
        }
    }

    @SubscribeEvent
    public static void onTrade(TradeWithVillagerEvent e) {
        if (!AideTrack.active()) {
            return;
        }
        TrackSession.Hints h = staffHints(e.getEntity());
        if (h != null) {
            h.trade = true;
        }
    }

    @SubscribeEvent
    public static void onEnchant(PlayerEnchantItemEvent e) {
        if (!AideTrack.active()) {
            return;
        }
        TrackSession.Hints h = staffHints(e.getEntity());
        if (h != null) {
            h.enchant = true;
        }
    }

    @SubscribeEvent
    public static void onAnvil(AnvilRepairEvent e) {
        if (!AideTrack.active()) {
            return;
        }
        TrackSession.Hints h = staffHints(e.getEntity());
        if (h != null) {
            // Anvil repairs share the enchant hint with enchanting-table use.
            h.enchant = true;
        }
    }

    @SubscribeEvent
    public static void onToolBreak(PlayerDestroyItemEvent e) {
        if (!AideTrack.active()) {
            return;
        }
        TrackSession.Hints h = staffHints(e.getEntity());
        if (h != null) {
            // Triggered when a held item of the staff breaks from use.
            h.toolBroke = true;
        }
    }

    // ----- commandes du staff -------------------------------------------------------

    @SubscribeEvent
    public static void onCommand(CommandEvent e) {
        if (!AideTrack.active()) {
            return;
        }
        try {
            // Commands typed by a player have a ServerPlayer source; console and command-block
            // commands return here.
            CommandSourceStack src = e.getParseResults().getContext().getSource();
            if (!(src.getEntity() instanceof ServerPlayer p)) {
                return;
            }
            TrackSession s = AideTrack.of(p.getUUID());
            // seules les commandes du staff de la session comptent
            if (s == null || !s.staff.equals(p.getUUID())) {
                return;
            }
            // The raw input text is used, so aliases are compared as typed, not as resolved by the
            // dispatcher.
            String cmd = e.getParseResults().getReader().getString().trim();
            if (cmd.startsWith("/")) {
                cmd = cmd.substring(1);
            }
            // racine de la commande, lue au texte brut
            String root = cmd.split(" ", 2)[0].toLowerCase(Locale.ROOT);
            // A root still starting with "/" means the input began with "//", which is listed like
            // item commands.
            boolean listed = ITEM_COMMANDS.contains(root) || root.startsWith("/");
            // For rank and staff the listed flag is recomputed from the whole command, replacing
            // their entry in ITEM_COMMANDS.
            if (root.equals("rank") || root.equals("staff")) {
                // rank/staff : seules les sous-commandes de distribution sont journalisees
                String sub = cmd.toLowerCase(Locale.ROOT);
                // "staff aide list" returns with no hint and no entry, while "staff aide give ..."
                // passes because it contains "give".
                if (sub.contains(" aide") && !sub.contains("donne") && !sub.contains("give")) {
                    return; // /staff aide, /rank aide : pas des distributions
                }
                // The word-boundary regex lists, for example, "rank give <player> key 3" through
                // "give" or "key", but not "rank info <player>".
                listed = sub.matches(
                        ".*\\b(give|donne|donner|cle|cles|key|keys|caisse|caisses|crate|crates"
                        + "|kit|kits|rembours\\w*|refund|inv|ender|item|shop|boutique|bombe\\w*)\\b.*");
            }
            // Every staff command reaching this point sets the command hint and flags the session,
            // listed or not.
            s.hints.command = true;
            // Text over 80 characters keeps its first 79 plus an ellipsis, so a 100-character
            // command is stored as "/" plus 80 characters.
            s.hints.commandText = "/" + (cmd.length() > 80 ? cmd.substring(0, 79) + "\u2026" : cmd);
            s.dirty = true;
            // Only listed commands add a move entry, carrying the staff name, the command text, an
            // empty stack and a zero count, plus location and nearby text.
            if (listed) {
                // entree de journal pour la commande
                s.addMove("commande", s.staffName, "", s.hints.commandText, null, ItemStack.EMPTY, 0,
                        TrackSession.where(p.level().dimension().location().toString(), p.position()),
                        s.near(p.server, p.level().dimension().location().toString(), p.position()));
            }
        } catch (Throwable t) {
            Ranks.LOGGER.warn("Aide track command hook failed", t);
        }
    }

    /** Racines de commandes journalisees comme pouvant toucher aux items. */
    private static final Set<String> ITEM_COMMANDS = Set.of(
            "give", "item", "clear", "loot", "summon", "setblock", "fill", "clone",
            "data", "place", "enchant", "replaceitem", "kit", "kits", "invsee",
            "endersee", "rank", "staff", "caisse", "caisses");

    // ----- deconnexion d'un participant : verification finale -----------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Highest priority runs the final check ahead of lower-priority logout listeners.
        if (!AideTrack.active() || !(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // verification forcee de chaque session dont le joueur fait partie
        for (TrackSession s : AideTrack.sessions()) {
            if (s.part(p.getUUID()) == null) {
                continue;
            }
            // Each session has its own try so that a failure in one check does not skip the
            // remaining sessions.
            try {
                s.check(p.server, true);
            } catch (Throwable t) {
                Ranks.LOGGER.warn("Aide track logout check failed", t);
            }
        }
    }

}
