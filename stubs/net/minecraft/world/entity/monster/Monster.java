// Stand-in for Minecraft's Monster (not the real class): a hostile mob. The stand-in's hostile
// entity types (zombie, skeleton, creeper...) all make plain Monsters.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Concrete here, while the game's Monster is abstract.
 */
public class Monster extends PathfinderMob implements Enemy {
    public Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
