// Stand-in for Minecraft's BooleanOp (not the real class): how two shapes are combined.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    /**
     * Only OR is defined in this stub, while Minecraft's BooleanOp also has AND, ONLY_FIRST and
     * the other operations.
     */
    BooleanOp OR = (a, b) -> a || b;

    boolean apply(boolean a, boolean b);
}
