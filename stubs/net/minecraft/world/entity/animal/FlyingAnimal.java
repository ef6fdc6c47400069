// Stand-in for Minecraft's FlyingAnimal (not the real class): marks animals that fly.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
    boolean isFlying();
}
