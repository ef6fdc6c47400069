// Stand-in for Minecraft's Sheep (not the real class): a farm animal with a wool colour.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private DyeColor color = DyeColor.WHITE;
    private boolean sheared;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    public DyeColor getColor() { return color; }

    public void setColor(DyeColor c) { color = c; }

    public boolean isSheared() { return sheared; }

    public void setSheared(boolean b) { sheared = b; }
}
