// Stand-in for Minecraft's PlayerEnderChestContainer (not the real class): a player's 27 ender
// chest slots.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    /**
     * Has no link to an open chest; Minecraft's class also tracks the active ender chest block and
     * checks stillValid against it.
     */
    public PlayerEnderChestContainer() {
        super(27);
    }

    /** The filled slots (0-26) as the player's file keeps them ("EnderItems"). */
    public net.minecraft.nbt.ListTag createTag(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i).isEmpty()) continue;
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            t.putByte("Slot", (byte) i);
            list.add(getItem(i).save(registries, t));
        }
        return list;
    }

    public void fromTag(net.minecraft.nbt.ListTag list, net.minecraft.core.HolderLookup.Provider registries) {
        clearContent();
        for (int k = 0; k < list.size(); k++) {
            int slot = list.getCompound(k).getByte("Slot") & 255;
            if (slot < getContainerSize()) setItem(slot, net.minecraft.world.item.ItemStack.parseOptional(registries, list.getCompound(k)));
        }
    }
}
