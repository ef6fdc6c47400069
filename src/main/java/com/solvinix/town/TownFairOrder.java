package com.solvinix.town;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvinix.Ranks;
import com.solvinix.economy.EconomyJournal;
import com.solvinix.network.town.BourgOrdersPacket;
import com.solvinix.social.AddressHash;
import com.solvinix.town.sim.OrderRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Fair order of a village: players deliver items at the village mast, one
 * fair per bourg, each household limited to its share of a line. Persisted
 * under the "fairs" section.
 */
final class TownFairOrder {

    /**
     * Fairs are keyed by bourg id, so a bourg holds at most one fair; opening another fair for the
     * same bourg replaces it.
     */
    private TownFairOrder() {}

    static final long KEY = 9171104867518054401L;
    /** Maximum number of fairs kept (also bounds what is read back). */
    private static final int MAX = 64;
    // Time after closing before an expired fair is dropped.
    private static final long GRACE_MS = 600_000L;

    static final class Fair {
        UUID id;
        String title = "";
        long closesAt;
        OrderRules.Order o;
    }

    /**
     * Insertion order matters: when the map is full, open evicts the first key, which is the
     * oldest bourg still present. Re-putting an existing key keeps that key's original position.
     */
    static final Map<Integer, Fair> FAIRS = new LinkedHashMap<>();

    // Sentinel for "this click is not the fair's business".
    static final String NONE = "\0";

    static void clear() { FAIRS.clear(); }

    /** The bourg's fair while it is still open, else null. */
    static Fair of(Bourg b, long nowMs) {
        Fair f = (b == null) ? null : FAIRS.get(b.id);
        // A fair past closesAt reads as absent here but stays in FAIRS until expire drops it after
        // GRACE_MS, so progress and close can still find it.
        return (f != null && nowMs <= f.closesAt) ? f : null;
    }

    // -- Opening ---------------------------------------------------------------

    /**
     * Opens the fair at Bourg b. Idempotent on the fair id.
     *
     * @param fairId unique fair identifier
     * @param title short name
     * @param encodedLines encoded order lines, parsed by OrderRules
     * @param closesAt closing time (epoch ms)
     */
    static boolean open(Bourg b, UUID fairId, String title,
                        List<String> encodedLines, long closesAt) {
        if (b == null || fairId == null || encodedLines == null || encodedLines.isEmpty()) {
            return false;
        }
        var now = System.currentTimeMillis();
        // A closing time already reached is refused, so a fair is never opened closed.
        if (closesAt <= now) return false;
        var cur = FAIRS.get(b.id);
        // Returning early keeps the delivered progress. A different id for the same bourg rebuilds
        // the order from zero.
        if (cur != null && fairId.equals(cur.id)) return true; // idempotent
        var order = new OrderRules.Order(KEY, 0b1111111, 1, now);
        for (var enc : encodedLines) {
            var d = OrderRules.parse(enc, id -> TownProduction.item(id) != null);
            // Lines that fail to parse or name an item unknown to TownProduction are dropped. Only
            // the first 8 valid lines are kept and the rest are ignored.
            if (d != null && order.lines.size() < 8) {
                order.lines.add(new OrderRules.Line(d.item(), d.count(), 1));
            }
        }
        // Nothing is stored when no line survives, and any fair already open for this bourg is
        // left as it was.
        if (order.lines.isEmpty()) return false;
        // Eviction only happens when adding a new bourg; replacing an existing entry does not grow
        // the map.
        if (cur == null && FAIRS.size() >= MAX) FAIRS.remove(FAIRS.keySet().iterator().next());
        var f = new Fair();
        f.id = fairId;
        f.title = title == null ? "" : (title.length() > 48 ? title.substring(0, 48) : title);
        f.closesAt = closesAt;
        f.o = order;
        FAIRS.put(b.id, f);
        TownJournal.add(b, "✎", "Commande de la Foire : "
            + (f.title.isEmpty() ? "les provisions de la fete" : f.title) + ".");
        TownOrders.fairChanged(b);
        return true;
    }

    // -- Progress / closing ---------------------------------------------------

    /** {delivered, needed, households} over all lines, or null if absent. */
    static int[] progress(Bourg b, UUID fairId) {
        var f = (b == null) ? null : FAIRS.get(b.id);
        if (f == null || fairId == null || !fairId.equals(f.id)) return null;
        int have = 0, need = 0;
        for (var l : f.o.lines) {
            have += Math.min(l.have, l.need); // an overfilled line counts only up to its need
            need += l.need;
        }
        return new int[] { have, need, f.o.visitors.size() };
    }

    /** Closes the fair and returns its final tally; null if absent. */
    static int[] close(Bourg b, UUID fairId) {
        var p = progress(b, fairId);
        if (p == null) return null;
        // progress does not check closesAt, so a fair still in its grace period can be closed and
        // tallied.
        FAIRS.remove(b.id);
        TownJournal.add(b, "✎", "Commande de la Foire close : " + p[0] + " / " + p[1]
            + " objets, " + p[2] + " foyer(s).");
        TownOrders.fairChanged(b);
        return p;
    }

    /** Expiration. */
    static boolean expire(long nowMs) {
        // For example, closesAt 1,000,000 is removed once nowMs exceeds 1,600,000. Returns true if
        // any fair was dropped.
        return FAIRS.values().removeIf(f -> nowMs > f.closesAt + GRACE_MS);
    }

    // -- Delivery (mast) ---------------------------------------------------

    /**
     * Delivers the hand into the fair order. Returns NONE when no open line
     * takes this item, a message when the delivery is refused, null on success.
     */
    static String deliver(ServerPlayer p, Bourg b, Fair f, int li, ItemStack hand,
                          String id, boolean inZone, long now) {
        var order = f.o;
        int line = -1;
        // An explicit line index, or the first open line for this item.
        for (int i = 0; i < order.lines.size(); i++) {
            var l = order.lines.get(i);
            // A full line is skipped, so a later line for the same item can take the delivery. If
            // li names a full line or a line for another item, the result is NONE.
            if ((li < 0 || i == li) && !l.full() && l.item.equals(id)) { line = i; break; }
        }
        if (line < 0) return NONE; // not the fair's business
        // The zone check comes after the line match, so an item the fair does not want still
        // yields NONE outside the zone.
        if (!inZone) return "Livre dans le village : approche-toi du mat de « " + b.name + " ».";
        // Household key: the address hash, else the player's own UUID.
        String hash = AddressHash.hash(p);
        // The "h:" prefix keeps hash keys apart from bare UUID strings. view derives the same key,
        // so the two must stay alike.
        String house = (hash != null) ? "h:" + hash : p.getUUID().toString();
        int delivered = OrderRules.deliver(order, line, p.getUUID().toString(), house,
            p.getGameProfile().getName(), false, hand.getCount(), now);
        if (delivered <= 0) {
            return "Ton foyer a deja donne sa part de cette ligne (1/8) : laisse la place aux autres.";
        }
        // Only the accepted count leaves the hand; the rest of the stack stays.
        hand.shrink(delivered);
        p.containerMenu.broadcastChanges();
        EconomyJournal.noteCommonsOut("commande", delivered);
        var l = order.lines.get(line);
        TownJournal.add(b, "✎", p.getGameProfile().getName() + " a livre " + delivered
            + " " + TownProduction.word(id) + " pour la Foire.");
        TownBuildings.tell(p, "✔ Foire : " + delivered + " " + TownProduction.word(id)
            + " (" + l.have + " / " + l.need + ").", ChatFormatting.GREEN);
        Ranks.LOGGER.info("[commandes] fair order of village {} : {} x{} by {}",
            b.id, id, delivered, p.getGameProfile().getName());
        return null;
    }

    // -- View + persistence ---------------------------------------------------

    /** View for the UI, with this player's share and remaining room per line. */
    static BourgOrdersPacket.View view(Fair f, ServerPlayer p, long now) {
        String me = p.getUUID().toString();
        String hash = AddressHash.hash(p);
        String house = (hash != null) ? "h:" + hash : me;
        List<BourgOrdersPacket.Line> lines = new ArrayList<>();
        for (var l : f.o.lines) {
            // left goes negative on an overfilled line; the max below turns room into 0.
            int left = l.need - l.have;
            int mine = l.by.getOrDefault(me, 0);
            // For example, if playerCap were 8, the household had given 5 and left were 14, room
            // would be 3.
            int room = Math.max(0, Math.min(left, OrderRules.playerCap(l.need)
                - l.byHouse.getOrDefault(house, 0)));
            // fair lines carry no reward
            lines.add(new BourgOrdersPacket.Line(l.item, l.need, l.have, 0, (byte) 1, mine, room));
        }
        List<String> names = new ArrayList<>();
        for (var u : OrderRules.benefactors(f.o, f.closesAt)) {
            names.add(f.o.names.getOrDefault(u, "?"));
        }
        // This rounds up: 1 ms left shows 1 hour, 3,600,001 ms shows 2 hours, and past closing
        // shows 0.
        long hoursLeft = Math.max(0L, (f.closesAt - now + 3_599_999L) / 3_600_000L);
        return new BourgOrdersPacket.View(KEY, (byte) 0b1111111, (byte) 0,
            (byte) Math.min(127, f.o.visitors.size()), (byte) 0, true,
            (short) Math.min(32767, hoursLeft), false, lines, names);
    }

    /** Serializes the fairs into the "fairs" section. */
    static void write(JsonObject root) {
        // With no fairs, no "fairs" section is written, and read then loads nothing.
        if (FAIRS.isEmpty()) return;
        var fairs = new JsonArray();
        for (var e : FAIRS.entrySet()) {
            var f = e.getValue();
            var j = new JsonObject();
            j.addProperty("bourg", e.getKey());
            j.addProperty("id", f.id.toString());
            j.addProperty("title", f.title);
            j.addProperty("closes", f.closesAt);
            j.add("order", OrderRules.toJson(f.o));
            fairs.add(j);
        }
        root.add("fairs", fairs);
    }

    static void read(JsonObject root) {
        if (!root.has("fairs") || !root.get("fairs").isJsonArray()) return;
        long now = System.currentTimeMillis();
        for (JsonElement el : root.getAsJsonArray("fairs")) {
            try {
                var j = el.getAsJsonObject();
                var f = new Fair();
                f.id = UUID.fromString(j.get("id").getAsString());
                f.title = j.has("title") ? j.get("title").getAsString() : "";
                f.closesAt = j.get("closes").getAsLong();
                f.o = OrderRules.fromJson(j.getAsJsonObject("order"));
                // Read applies the same grace as expire and keeps at most MAX entries in file
                // order; later ones are dropped.
                if (f.o != null && now <= f.closesAt + GRACE_MS && FAIRS.size() < MAX) {
                    FAIRS.put(j.get("bourg").getAsInt(), f);
                }
            } catch (RuntimeException ignored) {
                // malformed entry: skipped
            }
        }
    }
}
