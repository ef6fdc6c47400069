// Stand-in for Minecraft's CompassItem (not the real class): a compass.
package net.minecraft.world.item;

public class CompassItem extends Item {
    public CompassItem(Properties properties) {
        super(properties);
    }
}
