// Stand-in for Minecraft's AbstractContainerMenu (not the real class): the slots of an open
// container plus the stack on the cursor, with the plain click handling (pick up / put down /
// shift-move / throw).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;
    public final NonNullList<Slot> slots = NonNullList.create();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    public int getStateId() { return stateId; }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    public boolean canDragTo(Slot slot) { return true; }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }

    /** Sends changed slots to the viewer; the stand-in keeps no client copy, so nothing is sent. */
    public void broadcastChanges() {}

    /**
     * Does nothing here; Minecraft sends every slot, the cursor stack and data values to the
     * client.
     */
    public void sendAllDataToRemote() {}

    public void transferState(AbstractContainerMenu other) {}

    /**
     * SWAP, QUICK_CRAFT and PICKUP_ALL clicks do nothing in this stub; Minecraft handles hotbar
     * swaps, drag-splitting and double-click collecting.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (type == ClickType.QUICK_MOVE) {
            // This stub skips Minecraft's check that the slot allows pickup before shift-moving.
            if (slotId < 0 || slotId >= slots.size()) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slots.get(slotId).getItem(), moved)) {
                moved = quickMoveStack(player, slotId);
            }
        } else if (type == ClickType.PICKUP) {
            if (slotId == -999) {
                if (!carried.isEmpty()) {
                    player.drop(button == 0 ? carried : carried.split(1), true);
                    if (button == 0) carried = ItemStack.EMPTY;
                }
                return;
            }
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            ItemStack in = slot.getItem();
            if (in.isEmpty()) {
                if (!carried.isEmpty() && slot.mayPlace(carried)) {
                    int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                    slot.set(carried.split(n));
                }
            } else if (slot.mayPickup(player)) {
                if (carried.isEmpty()) {
                    int n = button == 0 ? in.getCount() : (in.getCount() + 1) / 2;
                    carried = slot.remove(n);
                } else if (ItemStack.isSameItemSameComponents(in, carried) && slot.mayPlace(carried)) {
                    int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(in) - in.getCount());
                    if (n > 0) {
                        in.grow(n);
                        carried.shrink(n);
                        slot.setChanged();
                    }
                } else if (slot.mayPlace(carried) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack old = in;
                    slot.set(carried);
                    carried = old;
                }
            }
        } else if (type == ClickType.THROW && slotId >= 0 && slotId < slots.size() && carried.isEmpty()) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem() && slot.mayPickup(player)) {
                player.drop(slot.remove(button == 0 ? 1 : slot.getItem().getCount()), true);
            }
        } else if (type == ClickType.CLONE && player.hasInfiniteMaterials() && carried.isEmpty()
                && slotId >= 0 && slotId < slots.size()) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) carried = slot.getItem().copyWithCount(slot.getItem().getMaxStackSize());
        }
    }

    /**
     * This stub always returns the cursor stack to the inventory; Minecraft drops it instead when
     * the player is dead or disconnected.
     */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Moves the stack into slots [start, end), filling matching stacks first; true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                int i = reverse ? end - 1 - k : start + k;
                Slot slot = slots.get(i);
                ItemStack in = slot.getItem();
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(stack, in)) {
                    int n = Math.min(stack.getCount(), slot.getMaxStackSize(in) - in.getCount());
                    if (n > 0) {
                        in.grow(n);
                        stack.shrink(n);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && in.isEmpty() && slot.mayPlace(stack)) {
                    // This stub keeps filling further empty slots; Minecraft stops after the first
                    // empty slot it fills.
                    slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    protected static void checkContainerSize(Container container, int min) {
        if (container.getContainerSize() < min)
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + min);
    }
}
