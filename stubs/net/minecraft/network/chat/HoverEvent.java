// Stand-in for Minecraft's HoverEvent (not the real class): what hovering a piece of chat text shows.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.world.item.ItemStack;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) { return this.action == a ? (T) value : null; }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value));
    }

    @Override public int hashCode() { return Objects.hash(action, value); }

    @Override public String toString() { return "HoverEvent{action=" + action + ", value='" + value + "'}"; }

    /**
     * Offers only SHOW_TEXT and SHOW_ITEM; Minecraft's HoverEvent also has SHOW_ENTITY.
     */
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        public static final Action<ItemStackInfo> SHOW_ITEM = new Action<>("show_item");

        private final String name;

        private Action(String name) { this.name = name; }

        public String getSerializedName() { return name; }

        @Override public String toString() { return "<action " + name + ">"; }
    }

    /** The item a SHOW_ITEM hover shows. */
    public static class ItemStackInfo {
        private final ItemStack stack;

        public ItemStackInfo(ItemStack stack) { this.stack = stack; }

        public ItemStack getItemStack() { return stack; }
    }
}
