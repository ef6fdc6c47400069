package com.solvinix.town;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.economy.EconomyJournal;
import com.solvinix.economy.VoteKeyWallet;
import com.solvinix.network.SyncValidationInfoPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Custody of war stakes on the player side.
 *
 * Stakes are taken from the player's inventory or vote keys, paid out to
 * the recipients, and whatever cannot be handed over right away is parked
 * in the recipient's war chest (<code>claims</code>) and delivered later.
 * Every custody movement sets a flag that the caller reads through
 * {@link #flush()}.
 */
public final class WarEscrow {
    /** Reserved currency for vote keys (not an item). */
    static final String KEYS = "VOTE_KEYS";

    /**
     * One flag shared by every player and every call; it stays set until flush() reads it.
     */
    private static boolean moved;

    private WarEscrow() {}

    /** True once (resets the flag) if a custody movement has occurred. */
    static boolean flush() {
        boolean m = moved;
        moved = false;
        return m;
    }

    static Item item(String id) {
        ResourceLocation rl = id == null ? null : ResourceLocation.tryParse(id);
        if (rl == null) return null;
        Item it = BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
        // Air and unparsable ids are both treated as unknown currencies.
        return it == null || it == Items.AIR ? null : it;
    }

    static long count(ServerPlayer p, Item it) {
        long n = 0;
        // Only the main item list is counted; armor and offhand slots are not.
        for (ItemStack st : p.getInventory().items)
            if (!st.isEmpty() && st.is(it)) n += st.getCount();
        return n;
    }

    /** Sums the positive lines per currency. */
    static Map<String, Long> sum(List<DiplomacyStore.StakeLine> lines) {
        Map<String, Long> m = new LinkedHashMap<>();
        if (lines != null)
            for (DiplomacyStore.StakeLine l : lines)
                if (l.amount > 0) m.merge(l.cur, l.amount, WarStakes::sat);
        return m;
    }

    /** What the player lacks, or null if it can be covered. */
    static String missing(ServerPlayer p, List<DiplomacyStore.StakeLine> lines) {
        PlayerRankData d = TownDiplomacy.profile(p.getUUID());
        for (Map.Entry<String, Long> e : sum(lines).entrySet()) {
            long have;
            if (KEYS.equals(e.getKey()))
                have = d != null ? VoteKeyWallet.balance(p, d).total() : 0;
            else {
                Item it = item(e.getKey());
                if (it == null) return "Monnaie inconnue : " + e.getKey() + ".";
                have = count(p, it);
            }
            if (have < e.getValue())
                return "Il te manque " + (e.getValue() - have) + " "
                        + WarStakes.name(e.getKey()) + ".";
        }
        return null;
    }

    /**
     * Removes the lines from the player, after checking he can cover them.
     * Null if everything is taken, otherwise the reason.
     */
    static String take(ServerPlayer p, List<DiplomacyStore.StakeLine> lines, String why) {
        if (p.isCreative()) return "Impossible en mode creatif.";
        if (!p.isAlive()) return "Impossible pour l'instant.";
        // The whole check runs before anything is removed, so a refusal leaves the player
        // untouched.
        String miss = missing(p, lines);
        if (miss != null) return miss;
        Map<String, Long> m = sum(lines);
        PlayerRankData d = TownDiplomacy.profile(p.getUUID());
        for (Map.Entry<String, Long> e : m.entrySet()) {
            // The deposit is journaled before removal, so a later shortfall is only logged and the
            // journal keeps the full amount.
            EconomyJournal.noteWar("depot", e.getKey(), e.getValue());
            if (KEYS.equals(e.getKey())) {
                if (d != null && VoteKeyWallet.pay(p, d, e.getValue(), "guerre") == null)
                    Ranks.LOGGER.error("[guerre] {} : {} clefs not taken after the check",
                            p.getName().getString(), e.getValue());
                continue;
            }
            Item it = item(e.getKey());
            long left = e.getValue();
            Inventory inv = p.getInventory();
            // Items are removed from the earliest inventory slots first.
            for (int i = 0; i < inv.items.size() && left > 0; i++) {
                ItemStack st = inv.items.get(i);
                if (st.isEmpty() || !st.is(it)) continue;
                int n = (int) Math.min(left, st.getCount());
                st.shrink(n);
                left -= n;
            }
            if (left > 0) // The inventory changed since the check: log it
                Ranks.LOGGER.error("[guerre] {} : {} x{} not removed after the check (inventory changed?)",
                        p.getName().getString(), e.getKey(), left);
        }
        p.getInventory().setChanged();
        // The profile is saved and synced only when keys were part of the stakes.
        if (d != null && m.containsKey(KEYS)) {
            TownDiplomacy.saveProfile(d);
            PacketDistributor.sendToPlayer(p, SyncValidationInfoPacket.create(d));
        }
        moved = true;
        Ranks.LOGGER.info("[guerre] depot {} : {} ({})",
                p.getName().getString(), WarStakes.line(lines), why);
        return null;
    }

    /**
     * Pays one line to a recipient: gives the items if he is online and has
     * room, parks whatever remains in his war chest (<code>claims</code>).
     */
    static void pay(UUID who, String cur, long amount, String why) {
        if (who == null || amount <= 0) return;
        // The flag is set even when everything ends up in the war chest.
        moved = true;
        // Reasons starting with "rendu" are journaled as returns; everything else is journaled as
        // payouts.
        String op = why != null && why.startsWith("rendu") ? "rendu" : "versement";
        EconomyJournal.noteWar(op, cur, amount);
        if (KEYS.equals(cur)) {
            PlayerRankData d = TownDiplomacy.profile(who);
            if (d == null) {
                addClaim(who, cur, amount); // Kept in the chest for later
                Ranks.LOGGER.warn("[guerre] no profile for {}: {} keys kept in his war chest ({})",
                        who, amount, why);
                return;
            }
            d.addVoteKeys(amount);
            TownDiplomacy.saveProfile(d);
            ServerPlayer p = TownPacts.online(who);
            if (p != null)
                PacketDistributor.sendToPlayer(p, SyncValidationInfoPacket.create(d));
            Ranks.LOGGER.info("[guerre] {} {} : {} clefs ({})", op, who, amount, why);
            return;
        }
        Item it = item(cur);
        if (it == null) // Unknown id: the whole amount is kept as a claim
            Ranks.LOGGER.error("[guerre] unknown item {}: x{} for {} kept as a claim ({})", cur, amount, who, why);
        ServerPlayer p = TownPacts.online(who);
        // Offline, dead or creative recipients, and unknown items, receive nothing directly; the
        // whole amount goes to the chest.
        boolean direct = p != null && it != null && p.isAlive() && !p.isCreative();
        long left = direct ? give(p, it, amount) : amount;
        if (left > 0) {
            addClaim(who, cur, left);
            // Only the parked remainder is journaled as "coffre".
            EconomyJournal.noteWar("coffre", cur, left);
        }
        Ranks.LOGGER.info("[guerre] {} {} : {} x{} ({} en coffre de guerre) ({})",
                op, who, cur, amount, left, why);
    }

    /** Gives by complete stacks, returns what did not fit. */
    static long give(ServerPlayer p, Item it, long amount) {
        long left = amount;
        // A stack size of at least 1 keeps each step from trying to hand over an empty stack.
        int max = Math.max(1, new ItemStack(it).getMaxStackSize());
        while (left > 0) {
            int n = (int) Math.min(max, left);
            ItemStack st = new ItemStack(it, n);
            // Inventory.add shrinks the stack passed in by the amount it placed.
            p.getInventory().add(st); // moves the part that fits
            int placed = n - st.getCount();
            left -= placed;
            // Stops when nothing was placed or part of the stack was left over, meaning the
            // inventory is full.
            if (placed <= 0 || !st.isEmpty()) break;
        }
        p.getInventory().setChanged();
        return left;
    }

    /** Adds an amount to a player's war chest, merging with an existing line. */
    static void addClaim(UUID who, String cur, long amount) {
        moved = true;
        DiplomacyStore s = TownDiplomacy.STORE;
        for (DiplomacyStore.Claim c : s.claims)
            if (c.owner.equals(who) && c.item.equals(cur)) {
                c.amount = WarStakes.sat(c.amount, amount);
                return;
            }
        // The soft bound is TownDiplomacy.num(67), never above 65536. Past it, new claims are
        // still stored and only logged.
        if (s.claims.size() >= Math.min(65536, TownDiplomacy.num(67))) {
            // Over the configured bound the claim is still kept, only logged.
            Ranks.LOGGER.error("[guerre] war chest claims table full ({}): {} x{} for {} added beyond the bound",
                    s.claims.size(), cur, amount, who);
        }
        // At 65536 entries a new claim is lost. Amounts that merge into an existing claim are
        // still kept, because merging returns above.
        if (s.claims.size() >= 65536) { // Hard bound: the claim is dropped and logged
            Ranks.LOGGER.error("[guerre] LOST: {} x{} for {} (claims hard bound reached)", cur, amount, who);
            return;
        }
        DiplomacyStore.Claim c = new DiplomacyStore.Claim();
        c.owner = who;
        c.item = cur;
        c.amount = amount;
        c.at = System.currentTimeMillis();
        s.claims.add(c);
    }

    /** Up to `max` lines of a player's war chest. */
    static List<DiplomacyStore.StakeLine> claims(UUID who, int max) {
        List<DiplomacyStore.StakeLine> out = new ArrayList<>(2);
        for (DiplomacyStore.Claim c : TownDiplomacy.STORE.claims) {
            // Only the first `max` matching claims are returned; a `max` of zero or less yields an
            // empty list.
            if (out.size() >= max) break;
            if (c.owner.equals(who)) out.add(new DiplomacyStore.StakeLine(c.item, c.amount));
        }
        return out;
    }

    /** Hands his war chest to the player: returns the units delivered (0 = nothing). */
    static long deliver(ServerPlayer p) {
        // Creative or dead players receive nothing, and their claims stay untouched.
        if (p.isCreative() || !p.isAlive()) return 0; // Keeps the entitlement
        long done = 0;
        Iterator<DiplomacyStore.Claim> it = TownDiplomacy.STORE.claims.iterator();
        while (it.hasNext()) {
            DiplomacyStore.Claim c = it.next();
            if (!c.owner.equals(p.getUUID())) continue;
            if (KEYS.equals(c.item)) {
                PlayerRankData d = TownDiplomacy.profile(p.getUUID());
                // Key claims stay in the chest while the player has no profile.
                if (d == null) continue;
                d.addVoteKeys(c.amount);
                TownDiplomacy.saveProfile(d);
                PacketDistributor.sendToPlayer(p, SyncValidationInfoPacket.create(d));
                done += c.amount;
                it.remove();
                continue;
            }
            Item item = item(c.item);
            if (item == null) continue; // Unknown id: the claim is kept
            // Whatever did not fit stays in the claim for the next delivery.
            long left = give(p, item, c.amount);
            done += c.amount - left;
            c.amount = left;
            if (c.amount <= 0) it.remove();
        }
        if (done > 0) {
            moved = true;
            Ranks.LOGGER.info("[guerre] coffre de guerre de {} : {} unite(s) remise(s)",
                    p.getName().getString(), done);
        }
        return done;
    }

    /** Destroys a stake: it leaves circulation and is noted in the journal. */
    static void sink(String cur, long n, String why) {
        if (n <= 0) return;
        moved = true;
        // Stakes destroyed for a declaration are journaled as a cost; any other reason is
        // journaled as a sink.
        EconomyJournal.noteWar("declaration".equals(why) ? "cout" : "puits", cur, n);
        // Only keys, diamonds and diamond blocks also reach the dedicated spending journals.
        if (KEYS.equals(cur)) {
            EconomyJournal.noteKeysSpent("guerre_" + why, n);
        } else if ("minecraft:diamond".equals(cur)) {
            EconomyJournal.noteDiamondsOut("guerre_" + why, n);
        } else if ("minecraft:diamond_block".equals(cur)) {
            EconomyJournal.noteDiamondsOut("guerre_" + why,
                    WarStakes.sat(n, n * 8L));
        }
        Ranks.LOGGER.info("[guerre] puits {} : {} x{}", why, cur, n);
    }
}
