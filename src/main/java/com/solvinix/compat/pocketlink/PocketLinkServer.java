package com.solvinix.compat.pocketlink;

import com.solvinix.Ranks;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Server-side Pocket Link integration: live call states and phone presence.
 *
 * <p>Every Pocket Link type is resolved reflectively, so a pack without the
 * mod just gets 0 / false; nothing hard-fails. Mirrors
 * {@link PocketLinkClient}'s approach for the same jar.</p>
 */
public final class PocketLinkServer {
    private PocketLinkServer() {}

    public static final String MODID = "createpad";

    /** The carrier item (Pocket Link's own registry name). */
    public static final ResourceLocation PHONE_ID = ResourceLocation.fromNamespaceAndPath(MODID, "link_tablet");

    private static boolean loadedKnown, loaded;

    /**
     * Cached after the first call; a throw from ModList counts as not loaded.
     */
    public static boolean loaded() {
        if (!loadedKnown) {
            loadedKnown = true;
            try { loaded = ModList.get() != null && ModList.get().isLoaded(MODID); }
            catch (Throwable t) { loaded = false; }
        }
        return loaded;
    }

    // ---- live call state ----------------------------------------------------

    private static boolean callResolved, callOn, callLogged;
    private static MethodHandle inCall, stateFor, stateOf;
    // Call sync is disabled only after this many consecutive read failures,
    // so a one-off glitch does not turn it off.
    private static final int MAX_CALL_FAILURES = 20;
    private static int callFailures;

    private static void resolveCalls() {
        // Set before the load check so an absent mod is checked only once.
        callResolved = true;
        if (!loaded()) return; // no hard dep: stay silent
        try {
            MethodHandles.Lookup lk = MethodHandles.publicLookup();
            ClassLoader cl = PocketLinkServer.class.getClassLoader();
            Class<?> service = Class.forName("fr.createpad.server.CallService", false, cl);
            Class<?> callCls = Class.forName("fr.createpad.network.Packets$CallState", false, cl);
            inCall   = lk.findStatic(service, "inCall", MethodType.methodType(boolean.class, ServerPlayer.class));
            stateFor = lk.findStatic(service, "stateFor", MethodType.methodType(callCls, ServerPlayer.class))
                    .asType(MethodType.methodType(Object.class, ServerPlayer.class));
            stateOf  = lk.findVirtual(callCls, "state", MethodType.methodType(int.class))
                    .asType(MethodType.methodType(int.class, Object.class));
            callOn = true;
            Ranks.LOGGER.info("[Ranks] Pocket Link detected (server): call states shown to the players around");
        } catch (Throwable t) {
            disableCalls(t);
        }
    }

    private static void disableCalls(Throwable t) {
        callOn = false;
        if (!callLogged) {
            callLogged = true;
            Ranks.LOGGER.warn("[Ranks] Pocket Link call sync disabled ({})", t.toString());
        }
    }

    /**
     * The player's live call state as Pocket Link reports it; 0 when not in
     * a call, when Pocket Link is absent, or when the read fails. Disables
     * only after {@link #MAX_CALL_FAILURES} failures in a row.
     */
    public static int callState(ServerPlayer p) {
        if (p == null) return 0;
        if (!callsAvailable()) return 0;
        try {
            int s;
            // stateFor is asked only while inCall is true.
            if (!(boolean) inCall.invokeExact(p)) {
                s = 0;
            } else {
                Object st = stateFor.invokeExact(p);
                s = (st == null) ? 0 : (int) stateOf.invokeExact(st);
            }
            // A success resets the streak, so 19 failures followed by one success leaves the count
            // at 0.
            callFailures = 0;
            return s;
        } catch (Throwable t) {
            // Once disabled, callResolved stays true, so reads never turn back on this run.
            if (++callFailures >= MAX_CALL_FAILURES) disableCalls(t);
            return 0;
        }
    }

    /** True if Pocket Link's call state can be read. */
    public static boolean callsAvailable() {
        if (!callResolved) resolveCalls();
        return callOn;
    }

    // ---- phone presence ------------------------------------------------------

    private static Item phoneItem;
    private static boolean phoneResolved;

    private static Item phone() {
        if (!phoneResolved) {
            phoneResolved = true;
            try {
                if (loaded()) { // resolve only AFTER the mod is confirmed present
                    Item it = BuiltInRegistries.ITEM.get(PHONE_ID);
                    // An unknown id can come back as air from the item registry; treat that as
                    // missing.
                    phoneItem = (it != null && it != Items.AIR) ? it : null;
                }
            } catch (Throwable t) {
                phoneItem = null;
            }
            // Warns once, since phoneResolved is already set.
            if (loaded() && phoneItem == null) {
                Ranks.LOGGER.warn("[Ranks] Pocket Link item {} not found: music flags ignored", PHONE_ID);
            }
        }
        return phoneItem;
    }

    // Checks the main inventory, offhand, armor slots, the carried cursor
    // stack and the Curios belt slot. Any failure counts as no phone.
    public static boolean hasPhone(ServerPlayer p) {
        Item ph = phone();
        if (ph == null || p == null) return false;
        try {
            Inventory inv = p.getInventory();
            if (contains(inv.items, ph) || contains(inv.offhand, ph) || contains(inv.armor, ph)) return true;
            // A stack held on the cursor while a menu is open still counts.
            if (p.containerMenu != null && p.containerMenu.getCarried().is(ph)) return true;
        } catch (Throwable t) {
            return false;
        }
        // Runs outside the try above; inBelt handles its own failures.
        return inBelt(p, ph); // Curios belt slot
    }

    private static boolean contains(List<ItemStack> list, Item item) {
        int n = list.size();
        for (int i = 0; i < n; i++) if (list.get(i).is(item)) return true;
        return false;
    }

    // ---- Curios belt ---------------------------------------------------------
    //
    // Resolved fully by name, like PocketLinkClient. Soft-fails to "no phone
    // in belt".
    private static boolean curiosResolved, curiosOn;
    private static MethodHandle curiosInventory, stacksHandler, stacks;

    private static void resolveCurios() {
        curiosResolved = true;
        try {
            // No Curios leaves curiosOn false without logging.
            if (ModList.get() == null || !ModList.get().isLoaded("curios")) return; // silent off
            MethodHandles.Lookup lk = MethodHandles.publicLookup();
            ClassLoader cl = PocketLinkServer.class.getClassLoader();
            Class<?> api     = Class.forName("top.theillusivec4.curios.api.CuriosApi", false, cl);
            Class<?> handler = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler", false, cl);
            Class<?> stacksCls = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler", false, cl);

            curiosInventory = lk.findStatic(api, "getCuriosInventory",
                    MethodType.methodType(Optional.class, LivingEntity.class))
                    .asType(MethodType.methodType(Optional.class, ServerPlayer.class));
            stacksHandler = lk.findVirtual(handler, "getStacksHandler",
                    MethodType.methodType(Optional.class, String.class))
                    .asType(MethodType.methodType(Optional.class, Object.class, String.class));
            MethodHandle get = lk.findVirtual(stacksCls, "getStacks",
                    MethodType.methodType(stacksCls.getMethod("getStacks").getReturnType()));
            stacks = get.asType(MethodType.methodType(Object.class, Object.class));
            curiosOn = true;
        } catch (Throwable t) {
            curiosOn = false;
            Ranks.LOGGER.debug("[Ranks] Curios belt scan off for the phone check ({})", t.toString());
        }
    }

    /** Phone slotted in the "belt" Curios slot? Read-only; a backing store
     *  that is not an {@link IItemHandler} counts as no phone. */
    private static boolean inBelt(ServerPlayer p, Item ph) {
        if (!curiosResolved) resolveCurios();
        if (!curiosOn) return false;
        try {
            Optional<?> inv = (Optional<?>) curiosInventory.invokeExact(p); // Optional<ICuriosItemHandler>
            if (inv.isEmpty()) return false;
            // The (Object) cast makes the call site match (Object, String) -> Optional exactly.
            Optional<?> belt = (Optional<?>) stacksHandler.invokeExact((Object) inv.get(), "belt"); // Optional<ICurioStacksHandler>
            if (belt.isEmpty()) return false;
            Object h = stacks.invokeExact((Object) belt.get());
            if (h instanceof IItemHandler items) {
                for (int i = 0, n = items.getSlots(); i < n; i++)
                    if (items.getStackInSlot(i).is(ph)) return true;
            }
            return false;
        } catch (Throwable t) {
            // Unlike call reads, one failure here turns the belt scan off for the rest of the run.
            curiosOn = false;
            Ranks.LOGGER.warn("[Ranks] Curios belt scan disabled for the phone check ({})", t.toString());
            return false;
        }
    }
}
