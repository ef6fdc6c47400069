// Stand-in for Minecraft's TamableAnimal (not the real class): an animal with an owner that can sit.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID owner;
    private boolean sitting;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    public UUID getOwnerUUID() { return owner; }

    public void setOwnerUUID(UUID id) { owner = id; }

    /**
     * Only checks for an owner; in Minecraft, being tame is its own synced flag, set apart from
     * the owner.
     */
    public boolean isTame() { return owner != null; }

    public boolean isInSittingPose() { return sitting; }

    public void setInSittingPose(boolean b) { sitting = b; }
}
