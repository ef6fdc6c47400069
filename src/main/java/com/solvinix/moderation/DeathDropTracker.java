/*
 * Tags a dead player's dropped item entities with the owner, the death time and an index into that
 * death's record, so later pickups and sweeps can find the matching entry. onRecorded parks the
 * record in awaitingDrops. onDrops takes it back out and writes a compound under TAG into each
 * matched drop's persistent data. The pickup handlers read that compound back through resolve: the
 * Pre handler destroys drops whose entry counts as given back, and the Post handler marks entries
 * as recovered. sweepRefunded discards given-back tagged drops near the death position.
 */
package com.solvinix.moderation;

import com.solvinix.Ranks;
import com.solvinix.data.DeathRecord;
import com.solvinix.data.PlayerJournal;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

@EventBusSubscriber(modid = "ranks")
public final class DeathDropTracker {

    private DeathDropTracker() {}

    /**
     * Key of the compound stored in each tagged ItemEntity's persistent data, holding "o" (owner
     * UUID), "at" (death time) and "i" (entry index).
     */
    private static final String TAG = "ranks_death";

    /**
     * Holds at most one pending record per player UUID; a newer record for the same player
     * replaces the older one.
     */
    private static final Map<UUID, DeathRecord> awaitingDrops = new ConcurrentHashMap<>();

    static void onRecorded(ServerPlayer dead, DeathRecord rec) {
        // When items stayed with the player, no drops are expected, so any pending record is
        // removed rather than left to tag a later death's drops.
        if (rec.kept() || rec.keepInventory()) awaitingDrops.remove(dead.getUUID());
        else awaitingDrops.put(dead.getUUID(), rec);
    }

    /**
     * LOWEST priority with receiveCanceled lets this run after other listeners have emptied or
     * cancelled the drops, and still see the cancelled case.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer dead)) return;
        // Removing the record, not just reading it, means each recorded death tags drops at most
        // once.
        DeathRecord rec = awaitingDrops.remove(dead.getUUID());
        if (rec == null) return;
        // A record made at 1,000,000 ms and seen at 1,012,000 ms gives 12,000 > 10,000, so the
        // drops stay untagged.
        if (System.currentTimeMillis() - rec.at() > 10_000) return;

        boolean hadItems = false;
        // Only top-level, non-curio entries count, so a death recording only curios with empty
        // drops is not taken as a grave.
        for (var e : rec.items()) if (e.topLevel() && !e.isCurio()) { hadItems = true; break; }

        // Drops were cancelled or emptied by another mod: the items went to a grave.
        if (event.isCanceled() || (hadItems && event.getDrops().isEmpty())) {
            rec.markGrave();
            JournalService.get(dead.getUUID(), dead.getName().getString()).touch();
            return;
        }
        try {
            // Indices already handed out, so two identical drops get two distinct entries instead
            // of both pointing at one.
            Set<Integer> used = new HashSet<>();
            for (ItemEntity ie : event.getDrops()) {
                ItemStack st = ie.getItem();
                if (st.isEmpty()) continue;
                int idx = match(rec, st, used);
                // A negative index means no unused entry has this item id, and the drop is left
                // untagged.
                if (idx < 0) continue;
                used.add(idx);
                var t = new CompoundTag();
                t.putUUID("o", dead.getUUID());
                t.putLong("at", rec.at());
                t.putInt("i", idx);
                ie.getPersistentData().put(TAG, t);
            }
        } catch (Throwable t) {
            Ranks.LOGGER.debug("Death drop tagging failed for {}", dead.getName().getString(), t);
        }
    }

    // Prefers an unused top-level entry with the same item and count, else the first with the same item.
    private static int match(DeathRecord rec, ItemStack st, Set<Integer> used) {
        String id = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
        int sameItem = -1;
        // With unused top-level entries 0 = stone x64 and 1 = stone x10, a stone x10 drop sees
        // entry 0 first (count differs, so sameItem = 0), then returns 1 on the exact count; a
        // stone x5 drop returns 0.
        for (int i = 0; i < rec.items().size(); i++) {
            var e = rec.items().get(i);
            if (!e.topLevel() || used.contains(i) || !e.id().equals(id)) continue;
            if (e.count() == st.getCount()) return i;
            if (sameItem < 0) sameItem = i;
        }
        return sameItem;
    }

    private record Tagged(UUID owner, PlayerJournal journal, DeathRecord rec, int index) {}

    /**
     * Returns null if the compound, the owner, the owner's journal or a death at that exact
     * timestamp is missing, or if the index falls outside the record's items. The existence check
     * runs before get.
     */
    private static Tagged resolve(ItemEntity ie, String nameIfOwner) {
        var pd = ie.getPersistentData();
        if (!pd.contains(TAG, net.minecraft.nbt.Tag.TAG_COMPOUND)) return null;
        var t = pd.getCompound(TAG);
        if (!t.hasUUID("o")) return null;
        UUID owner = t.getUUID("o");
        if (!JournalService.exists(owner)) return null;
        PlayerJournal j = JournalService.get(owner, nameIfOwner);
        DeathRecord rec = j.deathAt(t.getLong("at"));
        int idx = t.getInt("i");
        if (rec == null || idx < 0 || idx >= rec.items().size()) return null;
        return new Tagged(owner, j, rec, idx);
    }

    /**
     * An entry counts as given back if it is refunded or partial itself, or if any index from
     * rec.ancestors or rec.descendants is refunded.
     */
    private static boolean alreadyGivenBack(DeathRecord rec, int idx) {
        var e = rec.items().get(idx);
        if (e.refunded() || e.partial()) return true;
        for (int a : rec.ancestors(idx)) if (rec.items().get(a).refunded()) return true;
        for (int d : rec.descendants(idx)) if (rec.items().get(d).refunded()) return true;
        return false;
    }

    @SubscribeEvent
    public static void onPickupPre(ItemEntityPickupEvent.Pre event) {
        Player picker = event.getPlayer();
        // Tags and journals are only handled on the server side.
        if (picker.level().isClientSide()) return;
        ItemEntity ie = event.getItemEntity();
        if (!ie.getPersistentData().contains(TAG, net.minecraft.nbt.Tag.TAG_COMPOUND)) return;
        Tagged tg = resolve(ie, "");
        if (tg == null || !alreadyGivenBack(tg.rec(), tg.index())) return;
        // Besides refusing the pickup, the entity is discarded so no other player can pick it up
        // later.
        event.setCanPickup(TriState.FALSE);
        ie.discard();
        if (picker instanceof ServerPlayer sp) {
            sp.sendSystemMessage(Component.literal("[Staff] ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(
                            "Cet objet a deja ete rendu par le staff (remboursement) : il disparait.")
                            .withStyle(ChatFormatting.YELLOW)));
        }
    }

    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        Player picker = event.getPlayer();
        if (picker.level().isClientSide()) return;
        ItemEntity ie = event.getItemEntity();
        if (!ie.getPersistentData().contains(TAG, net.minecraft.nbt.Tag.TAG_COMPOUND)) return;
        Tagged tg = resolve(ie, "");
        if (tg == null) return;
        DeathRecord rec = tg.rec();
        int idx = tg.index();
        boolean byOwner = tg.owner().equals(picker.getUUID());
        long now = System.currentTimeMillis();
        String by = picker.getName().getString();
        var e = rec.items().get(idx);
        // Only the first pickup stamps the entry. Its descendants are marked only when the owner
        // picks it up.
        if (!e.recovered()) {
            e.markRecovered(now, by, byOwner);
            if (byOwner) for (int k : rec.descendants(idx)) rec.items().get(k).markRecovered(now, by, true);
        }
        if (byOwner) {
            // The owner may pick up merged stacks: mark matching untagged entries as recovered too.
            ItemStack picked = event.getOriginalStack();
            var regs = picker.registryAccess();
            for (int i = 0; i < rec.items().size(); i++) {
                var o = rec.items().get(i);
                // Entries that are nested, refunded or already recovered are left alone, and so is
                // the tagged entry itself.
                if (i == idx || !o.topLevel() || o.refunded() || o.recovered()) continue;
                if (!o.id().equals(e.id())) continue;
                if (!picked.isEmpty() && !ItemStack.isSameItemSameComponents(
                        DeathLogService.toStack(o, regs), picked)) continue;
                o.markRecovered(now, by, true);
                for (int k : rec.descendants(i)) rec.items().get(k).markRecovered(now, by, true);
            }
        }
        tg.journal().touch();
    }

    public static void sweepRefunded(MinecraftServer server,
                                     UUID owner, DeathRecord rec) {
        try {
            var level = Ranks.levelByDim(rec.dim());
            if (level == null) return;
            // A cube reaching 96 blocks each way from the death position, 192 blocks wide.
            var box = new AABB(
                    rec.x() - 96, rec.y() - 96, rec.z() - 96,
                    rec.x() + 96, rec.y() + 96, rec.z() + 96);
            for (ItemEntity ie : level.getEntitiesOfClass(ItemEntity.class, box,
                    it -> it.getPersistentData().contains(TAG, net.minecraft.nbt.Tag.TAG_COMPOUND))) {
                var t = ie.getPersistentData().getCompound(TAG);
                // Only drops from this owner's death at this exact timestamp are considered.
                if (!t.hasUUID("o") || !owner.equals(t.getUUID("o")) || t.getLong("at") != rec.at()) continue;
                int idx = t.getInt("i");
                if (idx >= 0 && idx < rec.items().size() && alreadyGivenBack(rec, idx)) ie.discard();
            }
        } catch (Throwable t) {
            Ranks.LOGGER.debug("Refunded drop sweep failed", t);
        }
    }
}
