// Stand-in for NeoForge's LivingDamageEvent (not the real class): Post is posted after a living
// entity took damage, with the damage dealt.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() { return source; }

    public static class Post extends LivingDamageEvent {
        private final float newDamage;

        /**
         * Keeps only the new damage, while NeoForge's Post also reports the original damage and
         * its reductions.
         */
        public Post(LivingEntity entity, DamageSource source, float newDamage) {
            super(entity, source);
            this.newDamage = newDamage;
        }

        /** The damage actually dealt. */
        public float getNewDamage() { return newDamage; }
    }
}
