// Stand-in for Minecraft's DamageSource (not the real class): a kind of damage with the entity that
// caused it and the one that dealt it.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 position;

    public DamageSource(ResourceKey<DamageType> type, Entity direct, Entity causing) {
        this(type, direct, causing, null);
    }

    public DamageSource(ResourceKey<DamageType> type, Entity direct, Entity causing, Vec3 position) {
        this.type = type;
        this.directEntity = direct;
        this.causingEntity = causing;
        this.position = position;
    }

    public DamageSource(ResourceKey<DamageType> type) { this(type, null, null, null); }

    public boolean is(ResourceKey<DamageType> key) { return type == key || type.location().equals(key.location()); }

    public ResourceKey<DamageType> typeKey() { return type; }

    /** The message id: the damage type's path, in camel case as the game's death messages use. */
    public String getMsgId() {
        // The game reads the registered DamageType's msgId; this stub camel-cases the key path
        // instead, so in_wall gives inWall.
        String p = type.location().getPath();
        StringBuilder b = new StringBuilder();
        boolean up = false;
        for (char c : p.toCharArray()) {
            if (c == '_') up = true;
            else {
                b.append(up ? Character.toUpperCase(c) : c);
                up = false;
            }
        }
        return b.toString();
    }

    public Entity getEntity() { return causingEntity; }

    public Entity getDirectEntity() { return directEntity; }

    public boolean isDirect() { return causingEntity == directEntity; }

    public Vec3 getSourcePosition() {
        return position != null ? position : directEntity != null ? directEntity.position() : null;
    }

    public Component getLocalizedDeathMessage(LivingEntity victim) {
        // The game adds .player only for kill credit when no entity is set; this stub adds it for
        // any killer.
        String key = "death.attack." + getMsgId();
        Entity killer = causingEntity != null ? causingEntity : directEntity;
        return killer == null ? Component.translatable(key, victim.getDisplayName())
                : Component.translatable(key + ".player", victim.getDisplayName(), killer.getDisplayName());
    }

    @Override
    public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
