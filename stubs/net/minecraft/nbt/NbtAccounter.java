// Stand-in for Minecraft's NbtAccounter (not the real class): a byte budget for reading NBT.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, 512); }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota, 512); }

    public void accountBytes(long bytes) {
        usage += bytes;
        // Adds before checking and throws RuntimeException; the game checks first and throws
        // NbtAccounterException.
        if (usage > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }

    public int getMaxDepth() { return maxDepth; }

    public long getUsage() { return usage; }
}
