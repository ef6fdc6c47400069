package com.solvinix.moderation;

import com.solvinix.Ranks;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.DeathRecord;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * Snapshots a dying player's whole inventory — hotbar, main grid, armor,
 * offhand and equipped curios — into a {@link DeathRecord}: every slot keeps
 * its position and the item's full SNBT, so a record can be rebuilt into an
 * {@code ItemStack} later. Items stored inside containers are flattened into
 * the same record under their own group, up to two levels deep. The cause
 * text comes from the damage source.
 */
public final class DeathLogService {

    private DeathLogService() {}

    /** Group labels of the top-level slots. */
    public static final String GROUP_HOTBAR = "Barre d'action";
    public static final String GROUP_INVENTORY = "Inventaire";
    public static final String GROUP_ARMOR = "Armure";
    public static final String GROUP_OFFHAND = "Main secondaire";
    public static final String GROUP_CURIOS = "Curios";

    /** Safety clamp: a modded handler reporting a silly slot count must not
     *  flood the record. */
    private static final int MAX_CONTAINER_SLOTS = 256;

    /** Container contents are flattened up to this many levels deep; past that
     *  the nested container itself is kept as a single entry. */
    private static final int MAX_DEPTH = 2;
    private static final String[] ARMOR_LABELS = {
        "Bottes", "Jambieres", "Plastron", "Casque"
    };

    /**
     * Records the death in the player's journal. Never throws — a journaling
     * bug must not interfere with the death itself.
     */
    public static void record(ServerPlayer dead, DamageSource source) {
        try {
            RanksConfig cfg = Ranks.getConfig();
            // A missing config or a death-journal size of 0 turns death journaling off, so no
            // snapshot is taken at all.
            if (cfg == null || cfg.getJournalDeathSize() <= 0) return;
            DeathRecord rec = snapshot(dead, source);
            JournalService.get(dead.getUUID(), dead.getName().getString())
                    .addDeath(rec, cfg.getJournalDeathSize());
            // Runs only after the record has been stored in the journal; an exception from either
            // step skips it.
            DeathDropTracker.onRecorded(dead, rec);
        } catch (Throwable t) {
            Ranks.LOGGER.warn("Death snapshot of {} failed",
                    dead.getName().getString(), t);
        }
    }

    public static DeathRecord snapshot(ServerPlayer dead, DamageSource source) {
        HolderLookup.Provider regs = dead.registryAccess();
        List<DeathRecord.ItemEntry> items = new ArrayList<>();
        List<Pending> containers = new ArrayList<>();

        Inventory inv = dead.getInventory();
        for (int i = 0; i < inv.items.size(); i++) {
            ItemStack s = inv.items.get(i);
            if (s.isEmpty()) continue;
            // Slots 0–8 are the hotbar and 9 onward the main grid, each numbered from 1: index 0 →
            // "Case 1", index 9 → "Case 1", index 35 → "Case 27".
            String group = i < 9 ? GROUP_HOTBAR : GROUP_INVENTORY;
            String label = i < 9 ? "Case " + (i + 1) : "Case " + (i - 8);
            DeathRecord.ItemEntry entry = add(items, group, label, s, regs, 0);
            // items.size() - 1 is the position of the entry just added; children later point back
            // to their holder through this index.
            collect(containers, s, label, entry, items.size() - 1);
        }
        for (int i = 0; i < inv.armor.size(); i++) {
            ItemStack s = inv.armor.get(i);
            if (s.isEmpty()) continue;
            // Labels follow the armor list order, feet first; any index past the fourth gets a
            // numbered fallback.
            String label = i < ARMOR_LABELS.length ? ARMOR_LABELS[i] : "Armure " + (i + 1);
            DeathRecord.ItemEntry entry = add(items, GROUP_ARMOR, label, s, regs, 0);
            collect(containers, s, label, entry, items.size() - 1);
        }
        for (int i = 0; i < inv.offhand.size(); i++) {
            ItemStack s = inv.offhand.get(i);
            if (s.isEmpty()) continue;
            DeathRecord.ItemEntry entry = add(items, GROUP_OFFHAND, GROUP_OFFHAND, s, regs, 0);
            // This lowercase label ends up in the nested group names, for example "Contenu de X
            // (main secondaire)".
            collect(containers, s, "main secondaire", entry, items.size() - 1);
        }
        // Curios are added last, so their entries follow the offhand in the record, and their
        // containers join the same pending list.
        curios(dead, items, containers, regs);

        // Flatten nested content level by level: each pending container's own
        // contents are one level deeper; past MAX_DEPTH a nested container is
        // kept whole.
        int depth = 1;
        // Depth 1 holds the contents of top-level items, depth 2 the contents of those. A
        // container found at depth 2 is queued into next, but the loop stops, so it stays a single
        // entry with its contents unopened.
        for (List<Pending> level = containers;
                depth <= MAX_DEPTH && !level.isEmpty();
                depth++) {
            List<Pending> next = new ArrayList<>();
            for (Pending p : level) {
                ItemStack holder = p.stack;
                String holderName = holder.getHoverName().getString();
                // The holder's slot label is part of the group, so two containers with the same
                // name still get separate groups.
                String group = "Contenu de " + holderName + " (" + p.label + ")";
                if (p.entry != null) p.entry.withContentsGroup(group);
                List<ItemStack> inside = contents(holder, regs);
                for (int j = 0; j < inside.size(); j++) {
                    ItemStack s = inside.get(j);
                    if (s.isEmpty()) continue;
                    String label = "Case " + (j + 1);
                    DeathRecord.ItemEntry entry =
                            add(items, group, label, s, regs, depth).withParent(p.index);
                    // The label builds a path such as "Sac › case 3", so a deeper container's
                    // group names where it sits.
                    collect(next, s, holderName + " › case " + (j + 1), entry, items.size() - 1);
                }
                // Backpack upgrade modules are snapshotted too.
                IItemHandler up = (p.entry != null && p.entry.isBackpack())
                        ? BackpackCompat.upgrades(holder, regs) : null;
                if (up != null) {
                    String ugroup = "Upgrades de " + holderName + " (" + p.label + ")";
                    for (int j = 0; j < Math.min(MAX_CONTAINER_SLOTS, up.getSlots()); j++) {
                        ItemStack s = up.getStackInSlot(j);
                        if (s.isEmpty()) continue;
                        // Upgrades are never passed to collect, so a module's own contents are not
                        // flattened.
                        add(items, ugroup, "Upgrade " + (j + 1), s, regs, depth).withParent(p.index);
                    }
                }
            }
            level = next;
        }

        String causeText = causeOf(dead, source);

        DeathRecord rec = new DeathRecord(
                System.currentTimeMillis(), causeText,
                dead.level().dimension().location().toString(),
                dead.getBlockX(), dead.getBlockY(), dead.getBlockZ(),
                dead.experienceLevel, items);
        // The flag only marks the record; the inventory contents above are captured either way.
        if (dead.serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            rec.markKeepInventory();
        }
        return rec;
    }

    private static String causeOf(ServerPlayer dead, DamageSource source) {
        // A null source records the fixed text "mort".
        if (source == null) return "mort";
        String msg;
        try {
            msg = source.getLocalizedDeathMessage(dead).getString();
        } catch (Throwable t) {
            // If building the localized death message throws, the raw message id is used as the
            // cause text.
            msg = source.getMsgId();
        }
        // Name a non-player killer if the death message doesn't already.
        Entity by = source.getEntity();
        // Player killers are left out, and the name is appended only when the message does not
        // already contain it, so it is never repeated.
        if (by != null && !(by instanceof ServerPlayer)
                && !msg.contains(by.getName().getString())) {
            msg += " (" + by.getName().getString() + ")";
        }
        return msg;
    }

    private static DeathRecord.ItemEntry add(List<DeathRecord.ItemEntry> out, String group,
                                             String label, ItemStack s,
                                             HolderLookup.Provider regs, int depth) {
        String id = BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
        String snbt;
        try {
            // Stacks with counts above 99 are saved as a single unit; the
            // real count is kept on the entry.
            ItemStack toSave = s.getCount() > 99 ? s.copyWithCount(1) : s;
            snbt = toSave.save(regs).toString();
        } catch (Throwable t) {
            // An empty SNBT makes toStack fall back to the barrier placeholder for this entry.
            snbt = "";
        }
        DeathRecord.ItemEntry e = new DeathRecord.ItemEntry(
                group, label, id, s.getCount(), snbt, depth);
        // Backpacks with shared storage also snapshot that storage.
        UUID bag = BackpackCompat.storageUuid(s);
        if (bag != null) {
            CompoundTag storage = BackpackCompat.storageSnapshot(s);
            // A null storage snapshot is stored as "{}", so the entry still carries the storage
            // UUID.
            e.withStorage(bag.toString(), storage != null ? storage.toString() : "{}");
        }
        out.add(e);
        // The entry is returned so callers can chain withParent or withCurio and hand it to
        // collect.
        return e;
    }

    /** A snapshotted item that can hold items, picked apart one level deeper.
     *  Carries the live stack; the entry lets the children be filed under its
     *  group, and the index records parentage. */
    private record Pending(ItemStack stack, String label,
                           DeathRecord.ItemEntry entry, int index) {}

    private static void collect(List<Pending> containers, ItemStack s, String label,
                                DeathRecord.ItemEntry entry, int index) {
        // Only stacks that look like storage are queued; others stay plain entries.
        if (hasContents(s)) containers.add(new Pending(s, label, entry, index));
    }

    private static boolean hasContents(ItemStack s) {
        if (BackpackCompat.kindOf(s) != null) return true;
        if (s.has(DataComponents.BUNDLE_CONTENTS)) return true;
        if (s.has(DataComponents.CONTAINER)) return true;
        // Items exposing ItemHandler caps (modded storage of any kind).
        try {
            // Capability lookups run mod code; an exception counts as "no contents" rather than
            // failing the snapshot.
            return s.getCapability(Capabilities.ItemHandler.ITEM) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Read a container's contents: its ITEM capability wins, then the
     *  backpack inventory, then the CONTAINER component, then the bundle
     *  format. Empty list for anything not recognisably storage. */
    private static List<ItemStack> contents(ItemStack holder, HolderLookup.Provider regs) {
        List<ItemStack> out = new ArrayList<>();
        // Falls back to the backpack inventory when there is no usable handler.
        IItemHandler h = null;
        try { h = holder.getCapability(Capabilities.ItemHandler.ITEM); } catch (Throwable ignored) {}
        // A handler that reports zero slots is treated as absent, so the backpack inventory gets a
        // chance.
        if (h == null || h.getSlots() == 0) h = BackpackCompat.inventory(holder, regs);
        if (h != null) {
            int n = Math.min(MAX_CONTAINER_SLOTS, h.getSlots());
            for (int i = 0; i < n; i++) {
                // A slot that throws is kept as EMPTY, so later slots keep their "Case n" numbers.
                try { out.add(h.getStackInSlot(i)); } catch (Throwable t) { out.add(ItemStack.EMPTY); }
            }
            // When the chosen handler yields no slots, the CONTAINER and bundle components are
            // tried next.
            if (!out.isEmpty()) return out;
        }
        ItemContainerContents cc = holder.get(DataComponents.CONTAINER);
        if (cc != null) {
            cc.stream().forEach(out::add);
            // A CONTAINER component ends the search even if empty; the bundle component is then
            // not read.
            return out;
        }
        BundleContents bc = holder.get(DataComponents.BUNDLE_CONTENTS);
        if (bc != null) {
            for (ItemStack s : bc.items()) out.add(s);
        }
        return out;
    }

    // ===== Curios (soft integration, reflection) =====

    private static Boolean curiosPresent;
    private static Method curiosGetInventory;   // CuriosApi.getCuriosInventory(LivingEntity)
    private static Method curiosGetCurios;      // ICuriosItemHandler.getCurios()
    private static Method curiosGetStacks;      // ICurioStacksHandler.getStacks()
    private static Method curiosGetCosmetic;    // ICurioStacksHandler.getCosmeticStacks()
    private static Method curiosSetEquipped;    // ICuriosItemHandler.setEquippedCurio(id, idx, stack)
    private static Method curiosGetStacksHandler; // ICuriosItemHandler.getStacksHandler(id)

    /** Callback target for {@link #curios}: one call per curio stack handler.
     *  Matches {@link StaffCurios.Visitor}. */
    public interface CurioSink {
        void visit(String slotId, boolean cosmetic, IItemHandler handler);
    }

    public static boolean curios() {
        // Detection runs once: null means not yet probed, and the result is cached for the rest of
        // the process.
        if (curiosPresent != null) return curiosPresent;
        try {
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            curiosGetInventory = api.getMethod("getCuriosInventory", LivingEntity.class);
            Class<?> handler = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            curiosGetCurios = handler.getMethod("getCurios");
            curiosSetEquipped = handler.getMethod("setEquippedCurio", String.class, int.class, ItemStack.class);
            curiosGetStacksHandler = handler.getMethod("getStacksHandler", String.class);
            Class<?> stacks = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
            curiosGetStacks = stacks.getMethod("getStacks");
            curiosGetCosmetic = stacks.getMethod("getCosmeticStacks");
            curiosPresent = true;
            Ranks.LOGGER.info("Curios API detected: equipped curios are included in death snapshots and refunds.");
        } catch (Throwable t) {
            // Any missing class or method disables every Curios feature with no retry.
            curiosPresent = false;
        }
        return curiosPresent;
    }

    /** Snapshot the player's equipped curios (and cosmetics) into the death
     *  record, with their container contents queued for nesting like the
     *  other slots. */
    private static void curios(ServerPlayer p, List<DeathRecord.ItemEntry> out,
                               List<Pending> containers,
                               HolderLookup.Provider regs) {
        if (!curios()) return;
        try {
            Object opt = curiosGetInventory.invoke(null, p);
            // The inventory call is expected to return an Optional; anything else, or an empty
            // one, means there are no curios to record.
            if (!(opt instanceof Optional<?> o) || o.isEmpty()) return;
            Object curiosMap = curiosGetCurios.invoke(o.get());
            if (!(curiosMap instanceof Map<?, ?> map)) return;
            for (Map.Entry<?, ?> en : map.entrySet()) {
                String slotId = String.valueOf(en.getKey());
                // Pass 0 reads the equipped stacks and pass 1 the cosmetic ones, in that order for
                // every slot type.
                for (int pass = 0; pass < 2; pass++) {
                    Object stacks = (pass == 0 ? curiosGetStacks : curiosGetCosmetic).invoke(en.getValue());
                    if (!(stacks instanceof IItemHandler h)) continue;
                    for (int i = 0; i < h.getSlots(); i++) {
                        ItemStack s = h.getStackInSlot(i);
                        if (s.isEmpty()) continue;
                        // The number is added only for slot types with several stacks: "ring 2
                        // (cosmetique)", but "necklace" for a single slot.
                        String label = slotId + (h.getSlots() > 1 ? " " + (i + 1) : "")
                                + (pass == 1 ? " (cosmetique)" : "");
                        // Slot id, index and cosmetic flag are stored so equipCurio can return the
                        // item to the same place.
                        DeathRecord.ItemEntry entry = add(out, GROUP_CURIOS, label, s, regs, 0)
                                .withCurio(slotId, i, pass == 1);
                        // Containers equipped as curios go through the usual
                        // nesting pipeline.
                        collect(containers, s, "curios " + label, entry, out.size() - 1);
                    }
                }
            }
        } catch (Throwable t) {
            // Logged at debug only; entries added before the failure stay in the record.
            Ranks.LOGGER.debug("Curios snapshot failed", t);
        }
    }

    /** Visit every stack handler of the player's curios inventory (equipped +
     *  cosmetic). */
    public static void curios(ServerPlayer p, CurioSink sink) {
        forEachCurio(p, sink::visit);
    }

    /** Package-local variant of {@link #curios(ServerPlayer, CurioSink)} taking
     *  a {@link StaffCurios.Visitor}. */
    static void forEachCurio(ServerPlayer p, StaffCurios.Visitor v) {
        if (!curios()) return;
        try {
            Object opt = curiosGetInventory.invoke(null, p);
            if (!(opt instanceof Optional<?> o) || o.isEmpty()) return;
            if (!(curiosGetCurios.invoke(o.get()) instanceof Map<?, ?> map)) return;
            for (Map.Entry<?, ?> en : map.entrySet()) {
                for (int pass = 0; pass < 2; pass++) {
                    Object stacks = (pass == 0 ? curiosGetStacks : curiosGetCosmetic).invoke(en.getValue());
                    // Results that are not item handlers are skipped without a visit.
                    if (stacks instanceof IItemHandler h)
                        v.visit(String.valueOf(en.getKey()), pass == 1, h);
                }
            }
        } catch (Throwable t) {
            Ranks.LOGGER.warn("Curios inventory of {} could not be read",
                    p.getGameProfile().getName(), t);
        }
    }

    /**
     * Put the rebuilt stack back into a curio slot. Fails (returns false) when
     * the slot is missing or no longer empty.
     */
    public static boolean equipCurio(ServerPlayer p, DeathRecord.ItemEntry e, ItemStack stack) {
        if (!curios() || !e.isCurio()) return false;
        try {
            Object opt = curiosGetInventory.invoke(null, p);
            if (!(opt instanceof Optional<?> o) || o.isEmpty()) return false;
            Object handler = o.get();
            Object sh = curiosGetStacksHandler.invoke(handler, e.curioSlot());
            if (!(sh instanceof Optional<?> so) || so.isEmpty()) return false;
            Object stacks = (e.curioCosmetic() ? curiosGetCosmetic : curiosGetStacks).invoke(so.get());
            // The slot count may have shrunk since the death; an index past the end is refused.
            if (!(stacks instanceof IItemHandler h) || e.curioIndex() >= h.getSlots()) return false;
            // An occupied slot is never overwritten.
            if (!h.getStackInSlot(e.curioIndex()).isEmpty()) return false;
            if (e.curioCosmetic()) {
                // Cosmetic stacks are written straight into the handler, which must be modifiable;
                // equipped ones go through setEquippedCurio below.
                if (h instanceof IItemHandlerModifiable m) {
                    m.setStackInSlot(e.curioIndex(), stack);
                    return true;
                }
                return false;
            }
            curiosSetEquipped.invoke(handler, e.curioSlot(), e.curioIndex(), stack);
            return true;
        } catch (Throwable t) {
            Ranks.LOGGER.debug("Curios equip failed", t);
            return false;
        }
    }

    /** Rebuild an ItemStack from a record entry. When the SNBT cannot be
     *  parsed, a placeholder barrier named after the item id is returned. */
    public static ItemStack toStack(DeathRecord.ItemEntry e, HolderLookup.Provider regs) {
        if (e.snbt() != null && !e.snbt().isEmpty()) {
            try {
                CompoundTag tag = TagParser.parseTag(e.snbt());
                Optional<ItemStack> parsed = ItemStack.parse(regs, tag);
                if (parsed.isPresent() && !parsed.get().isEmpty()) {
                    ItemStack stack = parsed.get();
                    // A count of 0 or less on the entry keeps the parsed count.
                    if (e.count() > 0 && stack.getCount() != e.count()) stack.setCount(e.count());
                    return stack;
                }
            } catch (Throwable ignored) {}
        }
        // At least 1, so the placeholder is never an empty stack even when the recorded count is
        // 0.
        ItemStack fallback = new ItemStack(Items.BARRIER, Math.max(1, e.count()));
        fallback.set(DataComponents.CUSTOM_NAME, Component.literal(e.id().isEmpty() ? "objet inconnu" : e.id()));
        return fallback;
    }

    /** Whether the entry can be rebuilt into a real item at all rather than a
     *  placeholder. */
    public static boolean rebuildable(DeathRecord.ItemEntry e, HolderLookup.Provider regs) {
        ItemStack s = toStack(e, regs);
        // A recorded barrier item rebuilds as a barrier, so the id check keeps it from being
        // counted as a placeholder.
        return !s.is(Items.BARRIER) || "minecraft:barrier".equals(e.id());
    }
}
