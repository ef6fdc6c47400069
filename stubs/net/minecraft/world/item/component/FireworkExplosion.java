// Stand-in for Minecraft's FireworkExplosion (not the real class): one firework star.
package net.minecraft.world.item.component;

import it.unimi.dsi.fastutil.ints.IntList;

public record FireworkExplosion(Shape shape, IntList colors, IntList fadeColors, boolean hasTrail, boolean hasTwinkle) {
    public enum Shape {
        SMALL_BALL, LARGE_BALL, STAR, CREEPER, BURST;

        public int getId() { return ordinal(); }

        public static Shape byId(int id) { return id >= 0 && id < values().length ? values()[id] : SMALL_BALL; }
    }
}
