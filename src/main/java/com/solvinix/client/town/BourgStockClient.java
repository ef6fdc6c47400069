package com.solvinix.client.town;

import com.solvinix.network.town.BourgOrdersPacket;
import com.solvinix.network.town.BourgPilesPacket;
import com.solvinix.network.town.BourgStockActionPacket;
import com.solvinix.network.town.BourgStockPacket;
import com.solvinix.network.town.BourgStockReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the bourg's public stock page (send + receive + open the screen).
 *
 * <p>Also caches the piles seen around the town and the builders' order books, and sends the
 * order actions (open, bump, deliver) for them.</p>
 */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BourgStockClient {

    private BourgStockClient() {
    }

    /** The last stock page received, else null. */
    private static BourgStockPacket last;

    /** Bumped on every stock arrival. */
    private static int rev;

    /**
     * The piles seen around the town, keyed by bourg, replaced on the bourg's re-send. Ordered so
     * eviction drops the oldest entry. A bourg that sends an empty pile drops out.
     */
    private static final Map<Integer, BourgPilesPacket> PILES = new LinkedHashMap<>();
    // Piles with a negative id, kept apart with their own cap.
    private static final Map<Integer, BourgPilesPacket> ORDER_PILES = new LinkedHashMap<>();
    // The instant each cached pile's last sample arrived — the expiry clock.
    private static final Map<Integer, Long> PILE_SEEN = new HashMap<>();
    private static final List<BourgPilesPacket> PILE_LIST = new ArrayList<>();
    private static final Collection<BourgPilesPacket> PILE_VIEW = Collections.unmodifiableCollection(PILE_LIST);
    private static final int PILES_KEEP = 32;
    private static final int ORDER_PILES_KEEP = 64;
    // A pile whose last sample is older than this is dropped.
    private static final long PILE_TTL_MS = 90_000L;
    private static int pilesRev;

    /**
     * This does not sweep; expired piles stay visible until pilesRev() runs. The returned
     * read-only view is shared and refilled in place. It lists PILES, then ORDER_PILES, each
     * oldest first.
     */
    public static Collection<BourgPilesPacket> piles() {
        // Rebuilt only when the caches change.
        if (PILE_LIST_REV != pilesRev) {
            PILE_LIST_REV = pilesRev;
            PILE_LIST.clear();
            PILE_LIST.addAll(PILES.values());
            PILE_LIST.addAll(ORDER_PILES.values());
        }
        return PILE_VIEW;
    }

    /**
     * This starts at -1 while pilesRev starts at 0, so the first piles() call always builds the
     * list.
     */
    private static int PILE_LIST_REV = -1;
    private static long pilesSweptAt;

    public static int pilesRev() {
        // Callers that poll this drive expiry.
        sweepPiles();
        return pilesRev;
    }

    /**
     * Drops piles whose last sample is older than {@link #PILE_TTL_MS}. Runs at most once a second,
     * and again at once if the clock went backwards.
     */
    private static void sweepPiles() {
        long now = Util.getMillis();
        // The second test catches a clock that went backwards, so a sweep then runs at once
        // instead of waiting for the gap to close.
        if (now - pilesSweptAt < 1000L && now >= pilesSweptAt) {
            return;
        }
        pilesSweptAt = now;
        if (PILE_SEEN.isEmpty()) {
            return;
        }
        boolean gone = false;
        Iterator<Map.Entry<Integer, Long>> it = PILE_SEEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> e = it.next();
            // A pile is kept only if its stamp is younger than the TTL and not ahead of now. A
            // stamp from before a backwards clock jump counts as expired.
            if (now - e.getValue() < PILE_TTL_MS && now >= e.getValue()) {
                continue;
            }
            it.remove();
            // The sign of the key picks the map, the same routing onPiles uses. Both maps share
            // PILE_SEEN without clashing because the sign keeps their ids apart.
            gone |= (e.getKey() < 0 ? ORDER_PILES : PILES).remove(e.getKey()) != null;
        }
        if (gone) {
            pilesRev++;
        }
    }

    /** Order books by bourg, oldest evicted first. */
    private static final Map<Integer, BourgOrdersPacket> ORDERS = new LinkedHashMap<>();
    // When we last asked each bourg for its orders, so a lead that stays in view is not re-asked
    // all the time. Cleared once it reaches 64 entries.
    private static final Map<Integer, Long> ORDERS_ASKED = new HashMap<>();
    private static int ordersRev;

    /** The bourg whose orders we last asked for. */
    private static int lastAskBourg = Integer.MIN_VALUE;
    private static long lastAskAt;

    /** Order books kept at most. */
    private static final int ORDERS_KEEP = 16;

    /** Minimum time between order requests for one bourg. */
    private static final long FETCH_MS = 60_000L;

    /** Minimum time between open requests; one inside the gap is kept pending instead of sent. */
    private static final long OPEN_GAP_MS = 2_000L;
    /** Order action for delivering the held item to a builder. */
    static final byte DELIVER_BUILDER = 3;

    private static long lastOpenAt;
    /**
     * MIN_VALUE means none pending, so a bourg with that id can never be held pending.
     */
    private static int pendingOpen = Integer.MIN_VALUE;

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registration is deferred to the main thread after parallel setup.
        event.enqueueWork(() -> {
            BourgStockReceiver.set(new BourgStockReceiver() {
                @Override
                public void onStock(BourgStockPacket msg) {
                    BourgStockClient.onStock(msg);
                }

                @Override
                public void onPiles(BourgPilesPacket msg) {
                    BourgStockClient.onPiles(msg);
                }

                @Override
                public void onOrders(BourgOrdersPacket msg) {
                    BourgStockClient.onOrders(msg);
                }
            });
            // Revision counters are bumped, not reset, so anything holding an old revision
            // rebuilds.
            NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
                last = null;
                rev++;
                PILES.clear();
                ORDER_PILES.clear();
                PILE_SEEN.clear();
                pilesRev++;
                ORDERS.clear();
                ORDERS_ASKED.clear();
                lastAskBourg = Integer.MIN_VALUE;
                pendingOpen = Integer.MIN_VALUE;
                ordersRev++;
            });
        });
    }

    static void onStock(BourgStockPacket msg) {
        if (msg == null) {
            return;
        }
        // Every page is cached, even one that is not opened.
        last = msg;
        rev++;
        if (!msg.has(16)) {
            // Not a page to open: only cached.
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // A page for the screen already open reuses it rather than stacking a copy.
        if (mc.screen instanceof BourgStockScreen s && s.bourgId() == msg.bourgId()) {
            return;
        }
        // Chat is not returned to when the page closes.
        Screen back = mc.screen instanceof ChatScreen ? null : mc.screen;
        mc.setScreen(new BourgStockScreen(back, msg.bourgId()));
    }

    static void onPiles(BourgPilesPacket msg) {
        if (msg == null) {
            return;
        }
        boolean order = msg.bourgId() < 0;
        Map<Integer, BourgPilesPacket> map = order ? ORDER_PILES : PILES;
        Integer id = msg.bourgId();
        // An empty sample erases that spot's marker — it really is gone, so no expiry is needed.
        boolean empty = true;
        // Levels 0 to 6 are checked; any positive level makes the sample non-empty.
        for (int k = 0; k < 7; k++) {
            if (msg.level(k) > 0) {
                empty = false;
                break;
            }
        }
        if (empty) {
            if (map.remove(id) != null) {
                pilesRev++;
            }
            PILE_SEEN.remove(id);
            return;
        }
        // Eviction only happens for a new id at the cap. LinkedHashMap keeps a re-sent key in its
        // first slot, so "oldest" means first arrived, not least recently updated.
        if (!map.containsKey(id) && map.size() >= (order ? ORDER_PILES_KEEP : PILES_KEEP)) {
            Integer old = map.keySet().iterator().next();
            map.remove(old);
            // The evicted id's timestamp goes too, so PILE_SEEN never outlives its pile.
            PILE_SEEN.remove(old);
        }
        map.put(id, msg);
        // Any accepted sample bumps pilesRev, even if it equals the cached one.
        PILE_SEEN.put(id, Util.getMillis());
        pilesRev++;
    }

    static void onOrders(BourgOrdersPacket msg) {
        if (msg == null) {
            return;
        }
        // Order books never expire. They leave only by this first-arrived eviction at ORDERS_KEEP
        // or by logout.
        if (!ORDERS.containsKey(msg.bourgId()) && ORDERS.size() >= ORDERS_KEEP) {
            ORDERS.remove(ORDERS.keySet().iterator().next());
        }
        ORDERS.put(msg.bourgId(), msg);
        ordersRev++;
    }

    static BourgOrdersPacket orders(int bourgId) {
        return ORDERS.get(bourgId);
    }

    static int ordersRev() {
        return ordersRev;
    }

    /**
     * Sends one order action. Open requests (action 0) are paced by {@link #OPEN_GAP_MS}; one that
     * comes too early is remembered as pending and not sent. Returns whether the packet went out.
     */
    static boolean ordersAction(int bourgId, byte action, long key, int line) {
        if (Minecraft.getInstance().getConnection() == null) {
            return false;
        }
        if (action == 0) {
            long now = Util.getMillis();
            // Only one open can be pending. A later early open for another bourg replaces it. A
            // backwards clock counts as the gap having passed.
            if (now - lastOpenAt < OPEN_GAP_MS && now >= lastOpenAt) {
                pendingOpen = bourgId;
                return false;
            }
            lastOpenAt = now;
            pendingOpen = Integer.MIN_VALUE;
        } else if (action == 1 && pendingOpen == bourgId) {
            // An action 1 for the same bourg drops its pending open.
            pendingOpen = Integer.MIN_VALUE;
        }
        PacketDistributor.sendToServer(new BourgOrdersPacket.Action(bourgId, action, key, line));
        return true;
    }

    /** Sends a pending open once the gap has passed. */
    static void flushOpen() {
        if (pendingOpen == Integer.MIN_VALUE) {
            return;
        }
        long now = Util.getMillis();
        // Someone must call this regularly, or a deferred open is never sent. If it goes out,
        // ordersAction clears pendingOpen. With no connection it stays pending.
        if (now - lastOpenAt >= OPEN_GAP_MS || now < lastOpenAt) {
            ordersAction(pendingOpen, (byte) 0, 0L, 0);
        }
    }

    /**
     * Feed a builder one good in hand. The order and line are named only when exactly one open order
     * wants the good; otherwise no key is sent.
     */
    static void deliver(int bourgId, byte action, Item item) {
        BourgOrdersPacket o = ORDERS.get(bourgId);
        long key = 0L;
        int line = -1;
        if (o != null && item != null) {
            int found = 0;
            for (BourgOrdersPacket.View v : o.orders()) {
                if (v.done()) {
                    continue;
                }
                int li = wanted(v, item);
                if (li < 0) {
                    continue;
                }
                // Only the first matching order is recorded; later matches only raise the count.
                if (++found == 1) {
                    key = v.key();
                    line = li;
                }
            }
            // This also covers unknown orders or a null item, which fall through with key 0 and
            // line -1.
            if (found != 1) {
                // None or several open orders want it: no key.
                key = 0L;
                line = -1;
            }
        }
        ordersAction(bourgId, action, key, line);
    }

    /**
     * The line this good would fill on one queue, or -1. Only a line with room that is still short
     * counts.
     */
    private static int wanted(BourgOrdersPacket.View v, Item item) {
        String id = null;
        for (int i = 0; i < v.lines().size(); i++) {
            BourgOrdersPacket.Line l = v.lines().get(i);
            // A line with have 5 and need 5, or with room 0, is never chosen.
            if (l.room() <= 0 || l.have() >= l.need()) {
                continue;
            }
            if (id == null) {
                // The registry key is built once, and only if some line qualifies. It is compared
                // in its "namespace:path" text form, e.g. "minecraft:oak_planks".
                id = BuiltInRegistries.ITEM.getKey(item).toString();
            }
            if (id.equals(l.itemId())) {
                return i;
            }
        }
        return -1;
    }

    private static boolean builder(TownClient.Fig f) {
        // bourg must be non-null because every caller reads f.bourg.id after this check.
        return f != null && f.bourg != null && f.id < 100 && TownIds.metier(f.metier) == 34;
    }

    /**
     * Asks for a hovered builder's orders, at most once per {@link #FETCH_MS} per bourg, then bumps
     * them.
     */
    static void hovered(TownClient.Fig f) {
        if (!builder(f)) {
            return;
        }
        long now = Util.getMillis();
        if (f.bourg.id == lastAskBourg && now - lastAskAt < FETCH_MS && now >= lastAskAt) {
            return;
        }
        lastAskBourg = f.bourg.id;
        lastAskAt = now;
        Long at = ORDERS_ASKED.get(f.bourg.id);
        if (at != null && now - at < FETCH_MS && now >= at) {
            return;
        }
        // A refused open is either unconnected or inside the open gap. The pending open it may
        // leave is cancelled so a hover never sends a deferred one.
        if (!ordersAction(f.bourg.id, (byte) 0, 0L, 0)) {
            // The request was not sent, so this bourg is not marked asked and a later hover retries.
            if (pendingOpen == f.bourg.id) {
                pendingOpen = Integer.MIN_VALUE;
            }
            lastAskBourg = Integer.MIN_VALUE;
            return;
        }
        // Clearing the whole map lets every bourg be asked again at once. It only bounds the size.
        if (ORDERS_ASKED.size() >= 64) {
            ORDERS_ASKED.clear();
        }
        ORDERS_ASKED.put(f.bourg.id, now);
        // The bump goes right after the open. Action 1 is not paced, and its result is ignored.
        ordersAction(f.bourg.id, (byte) 1, 0L, 0);
    }

    /** A stackable, undamaged stack with no component changes. */
    private static boolean singleItemGood(ItemStack held) {
        return held.getMaxStackSize() > 1 && !held.isDamaged() && held.isComponentsPatchEmpty();
    }

    /**
     * Will this press feed a builder's order? Other stacks than plain ones only count when sneaking.
     * Delivers the item when {@code send} is set.
     */
    static boolean deliverOn(TownClient.Fig f, ItemStack held, boolean sneak, boolean send) {
        if (!builder(f) || held == null || held.isEmpty()) {
            return false;
        }
        boolean plain = singleItemGood(held);
        if (!plain && !sneak) {
            return false;
        }
        BourgOrdersPacket o = ORDERS.get(f.bourg.id);
        if (o == null) {
            // Orders not known yet.
            return false;
        }
        boolean any = false;
        for (BourgOrdersPacket.View v : o.orders()) {
            // This is the test deliver uses, so a true result means at least one order wants the
            // item. deliver may still send no key if several do.
            if (!v.done() && wanted(v, held.getItem()) >= 0) {
                any = true;
                break;
            }
        }
        if (!any) {
            return false;
        }
        if (send) {
            // With send false this only answers whether the press would deliver.
            deliver(f.bourg.id, DELIVER_BUILDER, held.getItem());
        }
        return true;
    }

    /** Opens the register on this builder's orders if one is still open; returns whether it did. */
    static boolean showOrders(TownClient.Fig f) {
        if (!builder(f)) {
            return false;
        }
        BourgOrdersPacket o = ORDERS.get(f.bourg.id);
        boolean open = false;
        if (o != null) {
            for (BourgOrdersPacket.View v : o.orders()) {
                open |= !v.done();
            }
        }
        if (!open) {
            return false;
        }
        Minecraft.getInstance().setScreen(BourgRegisterScreen.local(f.bourg.id, 2, -1));
        return true;
    }

    /** The last stock page if it belongs to this bourg, else null. */
    static BourgStockPacket page(int bourgId) {
        // last is read once, so the id check and the return refer to the same packet.
        BourgStockPacket p = last;
        return p != null && p.bourgId() == bourgId ? p : null;
    }

    static int rev() {
        return rev;
    }

    // ---- Client send helpers -------------------------------------

    /** Whether a figure of this trade can be helped. */
    public static boolean helpable(int trade) {
        // The cast wraps the trade, so 256 acts as 0 and returns true.
        return switch ((byte) trade) {
            case 0, 1, 11, 24, 25, 26, 38, 39 -> true;
            default -> false;
        };
    }

    /** Ask to help this figure. */
    public static void help(int bourgId, int figId) {
        act(bourgId, (byte) 5, figId, null);
    }

    /** Ask to be taught by this figure. */
    public static void teach(int bourgId, int figId) {
        act(bourgId, (byte) 6, figId, null);
    }

    static void act(int bourgId, byte action, int value, String item) {
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        // A null item is sent as an empty string, so the packet never carries null.
        PacketDistributor.sendToServer(new BourgStockActionPacket(bourgId, action, value, item == null ? "" : item));
    }

}
