package com.solvinix.moderation;

import com.solvinix.Ranks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Emplacements Curios d'un joueur, montres dans un coffre du panneau staff.
 *
 * <p>Lecture seule : le coffre sert a inspecter, jamais a modifier.
 */
final class StaffCurios {

    private StaffCurios() {}

    /**
     * Also the upper bound on a saved handler's size. 54 is six rows of nine, the largest chest.
     */
    static final int MAX = 54;

    /** Un emplacement : son identifiant, sa position ({@code index}/{@code size}), s'il est
     *  cosmetique, et un lecteur de son contenu. */
    private record Cell(String slot, int index, int size, boolean cosmetic, Supplier<ItemStack> stack) {}

    /** Emplacements du joueur connecte, lus en direct. */
    static View live(ServerPlayer target) {
        List<Cell> cells = new ArrayList<>();
        DeathLogService.forEachCurio(target, (slot, cosmetic, h) -> {
            for (int i = 0; i < h.getSlots(); i++) {
                // n is a per-iteration copy for the lambda. The supplier re-checks it against the
                // current slot count, so a handler that shrinks after the view is built reads as
                // empty instead of out of range.
                int n = i;
                // The size is fixed when the view is built and is used only for label numbering.
                cells.add(new Cell(slot, i, h.getSlots(), cosmetic,
                        () -> n < h.getSlots() ? h.getStackInSlot(n) : ItemStack.EMPTY));
            }
        });
        return new View(cells, target);
    }

    /** Emplacements du joueur tels que sauves (deconnecte), decodes depuis l'attachment
     *  "curios:inventory" de ses donnees. */
    static View saved(CompoundTag root, HolderLookup.Provider regs) {
        List<Cell> cells = new ArrayList<>();
        // Tag type 10 keeps only compound entries. A missing attachment or key yields an empty
        // compound or list, so a player without Curios data gives zero cells.
        ListTag list = root.getCompound("neoforge:attachments").getCompound("curios:inventory").getList("Curios", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            CompoundTag handler = e.getCompound("StacksHandler");
            // Pass 0 reads the normal stacks and pass 1 the cosmetic ones, both under the same
            // identifier.
            for (int pass = 0; pass < 2; pass++) {
                saved(cells, e.getString("Identifier"), handler.getCompound(pass == 0 ? "Stacks" : "Cosmetics"),
                        pass == 1, regs);
            }
        }
        return new View(cells, null);
    }

    /** Ajoute les emplacements d'un handler sauve comme cellules a contenu fige. */
    private static void saved(List<Cell> cells, String slot, CompoundTag stacks, boolean cosmetic,
                              HolderLookup.Provider regs) {
        // Clamped to 0..54 so a negative or oversized saved size cannot size the array. For
        // example, Size 80 gives 54 cells and Size -3 gives none.
        int size = Math.max(0, Math.min(MAX, stacks.getInt("Size")));
        ItemStack[] read = new ItemStack[size];
        Arrays.fill(read, ItemStack.EMPTY);
        ListTag items = stacks.getList("Items", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag t = items.getCompound(i);
            int n = t.getInt("Slot");
            // Out-of-range Slot values are dropped. A duplicate Slot keeps the last entry, and an
            // unparsable stack becomes empty.
            if (n >= 0 && n < size) read[n] = ItemStack.parse(regs, t).orElse(ItemStack.EMPTY);
        }
        for (int i = 0; i < size; i++) {
            ItemStack s = read[i];
            // The stack is frozen at load time. Offline cells never change.
            cells.add(new Cell(slot, i, size, cosmetic, () -> s));
        }
    }

    /**
     * Vue en lignes de 9 des emplacements : les emplacements normaux d'abord, puis les
     * cosmetiques occupes. Au-dela de 54 cases, les vides sont retires, puis la fin est coupee.
     */
    static final class View implements Container {
        private final List<Cell> cells = new ArrayList<>();
        private final ServerPlayer target; // null : snapshot hors-ligne
        final int slots;

        private View(List<Cell> all, ServerPlayer target) {
            this.target = target;
            // Counts every cell, including empty cosmetic ones and any cut by the 54 limit.
            this.slots = all.size();
            for (Cell c : all) if (!c.cosmetic) cells.add(c);
            // Cosmetic emptiness is checked once here. In a live view, a cosmetic slot filled
            // later stays hidden, and one emptied later shows as a pane.
            for (Cell c : all) if (c.cosmetic && !c.stack.get().isEmpty()) cells.add(c);
            // Le coffre est borne a 6x9 (54 cases) ; slots garde le total reel.
            if (cells.size() > MAX) cells.removeIf(c -> c.stack.get().isEmpty());
            while (cells.size() > MAX) cells.remove(cells.size() - 1);
        }

        /** Lignes de la vue : pleines (9 cases), au moins 1. */
        int rows() { return Math.max(1, (cells.size() + 8) / 9); }

        /**
         * Always whole rows. For example, 10 cells give 2 rows, which is 18 slots, and slots
         * 10..17 read as empty through getItem's bound check.
         */
        @Override public int getContainerSize() { return rows() * 9; }
        @Override public boolean isEmpty() { return cells.isEmpty(); }
        @Override public ItemStack getItem(int i) {
            if (i < 0 || i >= cells.size()) return ItemStack.EMPTY;
            Cell c = cells.get(i);
            try {
                return labelled(c, c.stack.get());
            } catch (RuntimeException e) {
                Ranks.LOGGER.debug("Curios view failed on slot {}", c.slot, e);
                return ItemStack.EMPTY; // emplacement en erreur => vide, on n'emporte pas le reste
            }
        }
        /**
         * Every mutator is a no-op and canPlaceItem is false, so nothing moves through this
         * container.
         */
        @Override public ItemStack removeItem(int slot, int amount) { return ItemStack.EMPTY; }
        @Override public ItemStack removeItemNoUpdate(int slot) { return ItemStack.EMPTY; }
        @Override public void setItem(int slot, ItemStack stack) {}
        @Override public void setChanged() {}
        @Override public boolean canPlaceItem(int slot, ItemStack stack) { return false; }
        @Override public void clearContent() {}
        /** Live : se ferme a la deconnexion ou a la mort de la cible. */
        @Override public boolean stillValid(Player player) {
            // An offline snapshot stays open indefinitely. A live view also closes once the player
            // list holds a different instance for this UUID.
            return target == null || !target.hasDisconnected() && target.isAlive()
                    && target.server.getPlayerList().getPlayer(target.getUUID()) == target;
        }
    }

    /** Emplacement occupe : copie de l'objet reel, avec l'emplacement en tete de la Lore.
     *  Emplacement vide : vitre grise portant le nom de l'emplacement. */
    private static ItemStack labelled(Cell c, ItemStack real) {
        // Falls back to the raw identifier when no translation exists.
        MutableComponent name =
                Component.translatableWithFallback("curios.identifier." + c.slot, c.slot);
        // The 1-based position is shown only when the handler has more than one slot, e.g. "ring
        // 2".
        if (c.size > 1) name.append(" " + (c.index + 1));
        if (c.cosmetic) name.append(" (cosmetique)");
        if (real.isEmpty()) {
            ItemStack pane = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
            pane.set(DataComponents.CUSTOM_NAME, name.append(" : vide")
                    .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GRAY)));
            return pane;
        }
        // The lore is added to a copy so the player's own stack is never modified.
        ItemStack copy = real.copy();
        List<Component> lines = new ArrayList<>(copy.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
        while (lines.size() >= 256) lines.remove(lines.size() - 1); // borne de lignes de la Lore
        // After the trim there are at most 255 lines, so the header brings the total to 256 at
        // most.
        lines.add(0, Component.literal("Emplacement Curios : ").append(name)
                .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GOLD)));
        copy.set(DataComponents.LORE, new ItemLore(lines));
        return copy;
    }

    /** Recoit chaque handler Curios d'un joueur. */
    interface Visitor { void visit(String slot, boolean cosmetic, IItemHandler handler); }

}
