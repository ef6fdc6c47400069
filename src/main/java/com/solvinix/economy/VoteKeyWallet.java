package com.solvinix.economy;

import com.solvinix.data.PlayerRankData;

/**
 * The vote-key balance = the stored counter + the accepted key items
 * carried in the player's inventory (hotbar, main, offhand). A payment
 * takes from the counter first, then from the item stacks.
 *
 * <p>
 * Only stacks accepted by VoteShopService.keyStatus count.
 * {@link #pay} SHRINKS the matching stacks by exactly the needed amount
 * and journals the counter/item split; legacy keys spent are logged.
 */
public final class VoteKeyWallet {
    private VoteKeyWallet() {
    }

    /** Balance split into the stored counter and the carried items. */
    public record Balance(long counter, long items) {
        public long total() {
            return counter + items;
        }

        public boolean covers(long amount) {
            // A zero or negative amount is always covered, even when the balance is 0.
            return amount <= 0 || total() >= amount;
        }

        /** Itemized label for messages. */
        public String label() {
            // For example, counter 2 and items 3 gives "5 clefs (2 stockees + 3 dans
            // l'inventaire)". The split is shown only when both sources are nonzero.
            String head = total() + (total() > 1 ? " clefs" : " clef");
            if (items > 0 && counter > 0)
                return head + " (" + counter + " stockee" + (counter > 1 ? "s" : "") + " + " + items
                        + " dans l'inventaire)";
            return head;
        }
    }

    /**
     * Plans an all-or-nothing debit: given the stored counter and the
     * accepted key count per stack (non-accepted slots = 0), returns the
     * amounts LEFT per source — element 0 = counter, elements 1.. = the
     * stacks in input order — or null when the total is short and
     * NOTHING may be touched. Stacks are drained from the last one to the
     * first. Pure arithmetic, no game types.
     */
    public static long[] plan(long counter, int[] slots, long amount) {
        // A negative amount or counter is rejected as null rather than planned.
        if (amount < 0 || counter < 0)
            return null;
        long have = counter;
        // Negative stack counts are treated as 0, both here and in the drain loop below.
        for (int s : slots)
            have += Math.max(0, s);
        if (have < amount)
            return null;
        long[] out = new long[slots.length + 1];
        // The counter is used first. For example, counter 3, slots [5, 2], amount 6 leaves [0, 4,
        // 0]: 3 come from the counter, then 2 from the last stack and 1 from the first.
        long fromCounter = Math.min(counter, amount);
        out[0] = counter - fromCounter;
        long left = amount - fromCounter;
        // With the keySlots order, this spends the offhand first, then the main inventory from
        // slot 9 upward, then the hotbar from slot 8 down to 0.
        for (int i = slots.length - 1; i >= 0; i--) { // last stack first
            int s = Math.max(0, slots[i]);
            long take = Math.min(left, s);
            out[i + 1] = s - take;
            left -= take;
        }
        return left == 0 ? out : null; // left>0 cannot happen past the have check
    }

    /** All inventory stacks (empty ones included) in the order used by plan. */
    private static net.minecraft.world.item.ItemStack[] keySlots(net.minecraft.world.entity.player.Inventory inv) {
        // Armor slots are not part of the array, so keys worn there never count.
        net.minecraft.world.item.ItemStack[] out = new net.minecraft.world.item.ItemStack[inv.items.size()
                + inv.offhand.size()];
        int n = 0;
        for (int i = 0; i < 9 && i < inv.items.size(); i++) // hotbar ascending
            out[n++] = inv.items.get(i);
        // The main inventory is listed in reverse so that the reversed drain in plan takes the
        // lowest main slots first.
        for (int i = inv.items.size() - 1; i >= 9; i--) // main from the end
            out[n++] = inv.items.get(i);
        for (net.minecraft.world.item.ItemStack s : inv.offhand)
            out[n++] = s;
        return out;
    }

    private static boolean accepted(net.minecraft.world.item.ItemStack s) {
        int st = com.solvinix.events.VoteShopService.keyStatus(s);
        // Only statuses 1 and 2 count. Every other status is ignored for both the balance and
        // payment.
        return st == 1 || st == 2; // 2 = legacy (unmarked) key
    }

    /** Accepted key items carried; 0 in creative mode. */
    public static long items(net.minecraft.world.entity.player.Player p) {
        // Creative players never count or spend key items.
        if (p == null || p.isCreative())
            return 0;
        long n = 0;
        for (net.minecraft.world.item.ItemStack s : keySlots(p.getInventory()))
            if (accepted(s))
                n += s.getCount();
        return n;
    }

    public static Balance balance(net.minecraft.server.level.ServerPlayer p, PlayerRankData d) {
        return new Balance(d == null ? 0 : d.getVoteKeys(), items(p));
    }

    /**
     * All-or-nothing debit: no-op + null if the total is short; otherwise
     * the counter and/or item stacks shrink, the counter remainder is
     * written on PlayerRankData, the inventory is marked dirty and the
     * split is journaled. Returns the amounts taken from each source.
     */
    public static Balance pay(net.minecraft.server.level.ServerPlayer p, PlayerRankData d, long amount, String use) {
        if (p == null || d == null || amount < 0)
            return null;
        // In creative mode the slot list is empty, so only the stored counter can pay.
        net.minecraft.world.item.ItemStack[] slots = p.isCreative()
                ? new net.minecraft.world.item.ItemStack[0]
                : keySlots(p.getInventory());
        int[] counts = new int[slots.length]; // ONLY the accepted keys debit, per stack
        for (int i = 0; i < slots.length; i++)
            counts[i] = accepted(slots[i]) ? slots[i].getCount() : 0;
        long[] plan = plan(d.getVoteKeys(), counts, amount);
        if (plan == null)
            return null; // short: NOTHING touched (no counter, no item)
        long fromCounter = d.getVoteKeys() - plan[0];
        long fromItems = 0;
        long legacy = 0;
        for (int i = 0; i < slots.length; i++) {
            long take = counts[i] - plan[i + 1];
            if (take > 0) {
                // The status is read before shrink, because a shrunk stack may become empty.
                if (com.solvinix.events.VoteShopService.keyStatus(slots[i]) == 2)
                    legacy += take; // counted for the legacy warning below
                // The cast cannot lose data, because take never exceeds counts[i], which is an
                // int.
                slots[i].shrink((int) take);
                fromItems += take;
            }
        }
        d.setVoteKeys(plan[0]);
        if (fromItems > 0) {
            // Marks the inventory changed and pushes the slot changes to the client so the shrunk
            // stacks update there.
            p.getInventory().setChanged();
            p.inventoryMenu.broadcastChanges();
            if (p.containerMenu != p.inventoryMenu)
                p.containerMenu.broadcastChanges(); // an open container menu syncs too
        }
        if (legacy > 0)
            com.solvinix.Ranks.LOGGER.warn("{} paid with {} LEGACY (unmarked) vote key item(s)",
                    p.getName().getString(), legacy);
        // The source split is recorded only after both the counter and the stacks have changed.
        com.solvinix.economy.EconomyJournal.noteKeysSource(use, fromCounter, fromItems);
        return new Balance(fromCounter, fromItems);
    }

    /**
     * Client-side count of carried key items for display: new keys, or
     * marked stacks recognized as vote keys. 0 in creative mode.
     */
    public static long clientItems(net.minecraft.world.entity.player.Player p) {
        // This counts new keys, or marked stacks that isVoteKey accepts, as the display-side view
        // of the keys.
        if (p == null || p.isCreative()) // mirror of the server bypass
            return 0;
        long n = 0;
        for (net.minecraft.world.item.ItemStack s : keySlots(p.getInventory()))
            if (com.solvinix.events.VoteShopService.isNewKey(s)
                    || (com.solvinix.events.VoteShopService.isMarked(s)
                            && com.solvinix.events.VoteShopService.isVoteKey(s, true)))
                n += s.getCount();
        return n;
    }
}
