// Stand-in for Minecraft's SpawnEggItem (not the real class): the spawn egg of an entity type.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();

    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type, int background, int highlight, Properties properties) {
        super(properties);
        this.type = type;
        BY_ID.put(type, this);
    }

    /** The egg of that type, or null (the stand-in registers eggs for sheep and horses only). */
    public static SpawnEggItem byId(EntityType<?> type) { return BY_ID.get(type); }

    public EntityType<?> getType() { return type; }
}
