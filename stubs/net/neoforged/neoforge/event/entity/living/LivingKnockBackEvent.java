// Stand-in for NeoForge's LivingKnockBackEvent (not the real class): posted before a living
// entity is knocked back; cancelling stops the knockback.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingKnockBackEvent extends LivingEvent implements ICancellableEvent {
    /**
     * Carries no strength or direction, unlike NeoForge's, which lets listeners change them.
     */
    public LivingKnockBackEvent(LivingEntity entity) {
        super(entity);
    }
}
