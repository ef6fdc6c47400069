// Stand-in for Minecraft's Inventory (not the real class): a player's 36 main slots (0-8 hotbar),
// 4 armour slots (feet to head) and the off hand, seen as one 41-slot container.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public ItemStack getArmor(int i) { return armor.get(i); }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack have, ItemStack add) {
        return !have.isEmpty() && ItemStack.isSameItemSameComponents(have, add) && have.isStackable()
                && have.getCount() < getMaxStackSize(have);
    }

    /** Puts the stack into the inventory, shrinking it by what fitted; true when all fitted. */
    public boolean add(ItemStack stack) { return add(-1, stack); }

    /**
     * Unlike the game, a player with infinite materials keeps what does not fit instead of having
     * the stack emptied. A fixed slot that already holds items is never merged into.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot == -1) {
            while (!stack.isEmpty()) {
                int target = getSlotWithRemainingSpace(stack);
                if (target == -1) target = getFreeSlot();
                if (target == -1) break;
                ItemStack have = getItem(target);
                if (have.isEmpty()) {
                    int n = Math.min(stack.getCount(), getMaxStackSize(stack));
                    setItem(target, stack.split(n));
                } else {
                    int n = Math.min(stack.getCount(), getMaxStackSize(have) - have.getCount());
                    have.grow(n);
                    stack.shrink(n);
                }
            }
            setChanged();
            return stack.isEmpty();
        }
        if (getItem(slot).isEmpty()) {
            setItem(slot, stack.copyAndClear());
            return true;
        }
        return false;
    }

    /** Adds the stack; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    private NonNullList<ItemStack> listOf(int[] slot) {
        for (NonNullList<ItemStack> l : compartments) {
            if (slot[0] < l.size()) return l;
            slot[0] -= l.size();
        }
        return null;
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override public boolean isEmpty() {
        for (NonNullList<ItemStack> l : compartments) for (ItemStack s : l) if (!s.isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) {
        int[] s = {slot};
        NonNullList<ItemStack> l = slot < 0 ? null : listOf(s);
        return l == null ? ItemStack.EMPTY : l.get(s[0]);
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        int[] s = {slot};
        NonNullList<ItemStack> l = slot < 0 ? null : listOf(s);
        return l != null && !l.get(s[0]).isEmpty() ? l.get(s[0]).split(amount) : ItemStack.EMPTY;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        int[] s = {slot};
        NonNullList<ItemStack> l = slot < 0 ? null : listOf(s);
        if (l == null) return ItemStack.EMPTY;
        ItemStack old = l.get(s[0]);
        l.set(s[0], ItemStack.EMPTY);
        return old;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        int[] s = {slot};
        NonNullList<ItemStack> l = slot < 0 ? null : listOf(s);
        if (l != null) l.set(s[0], stack);
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> l : compartments)
            for (int i = 0; i < l.size(); i++) if (l.get(i) == stack) { l.set(i, ItemStack.EMPTY); return; }
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        return -1;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? getSelected() : offhand.get(0);
            case HUMANOID_ARMOR -> armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    public int getTimesChanged() { return timesChanged; }

    @Override public void setChanged() { timesChanged++; }

    @Override public boolean stillValid(Player p) { return p == player || p.distanceToSqr(player) <= 64; }

    @Override public void clearContent() {
        for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) l.set(i, ItemStack.EMPTY);
    }

    /**
     * Each stack is thrown forward along the look here, with the player as thrower; the game
     * scatters the stacks around the player.
     */
    public void dropAll() {
        for (NonNullList<ItemStack> l : compartments) {
            for (int i = 0; i < l.size(); i++) {
                ItemStack s = l.get(i);
                if (!s.isEmpty()) {
                    player.drop(s, true);
                    l.set(i, ItemStack.EMPTY);
                }
            }
        }
    }

    /** The filled slots as the player's file keeps them: main 0-35, armour 100-103 (feet to head), off hand 150. */
    public net.minecraft.nbt.ListTag save(net.minecraft.nbt.ListTag list) {
        int[] base = {0, 100, 150};
        for (int c = 0; c < 3; c++) {
            NonNullList<ItemStack> l = compartments.get(c);
            for (int i = 0; i < l.size(); i++) {
                if (l.get(i).isEmpty()) continue;
                net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
                t.putByte("Slot", (byte) (base[c] + i));
                list.add(l.get(i).save(player.registryAccess(), t));
            }
        }
        return list;
    }

    public void load(net.minecraft.nbt.ListTag list) {
        clearContent();
        for (int k = 0; k < list.size(); k++) {
            net.minecraft.nbt.CompoundTag t = list.getCompound(k);
            int slot = t.getByte("Slot") & 255;
            ItemStack s = ItemStack.parseOptional(player.registryAccess(), t);
            if (slot < items.size()) items.set(slot, s);
            else if (slot >= 100 && slot < 104) armor.set(slot - 100, s);
            else if (slot == 150) offhand.set(0, s);
        }
    }
}
