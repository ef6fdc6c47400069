// Stand-in for Minecraft's FilterMask (not the real class): which parts of a chat message a filter hid.
package net.minecraft.network.chat;

public class FilterMask {
    public static final FilterMask PASS_THROUGH = new FilterMask(false);
    public static final FilterMask FULLY_FILTERED = new FilterMask(true);

    /**
     * A single flag, whereas Minecraft's FilterMask can also hide only parts of a message through
     * a bit set.
     */
    private final boolean filtered;

    private FilterMask(boolean filtered) { this.filtered = filtered; }

    public boolean isEmpty() { return !filtered; }

    public boolean isFullyFiltered() { return filtered; }
}
