// Stand-in for Minecraft's MapColor (not the real class): a block's colour on maps (RGB in col).
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0x000000);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor GOLD = new MapColor(0xFAEE4D);
    public static final MapColor CRIMSON_HYPHAE = new MapColor(0x5C191D);

    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
