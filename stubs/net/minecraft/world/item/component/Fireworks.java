// Stand-in for Minecraft's Fireworks (not the real class): a rocket's flight duration and stars.
package net.minecraft.world.item.component;

import java.util.List;

public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {
    public Fireworks(int flightDuration, List<FireworkExplosion> explosions) {
        this.flightDuration = flightDuration;
        this.explosions = List.copyOf(explosions);
    }
}
