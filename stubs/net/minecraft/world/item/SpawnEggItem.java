// Stand-in for Minecraft's SpawnEggItem (not the real class): the spawn egg of an entity type; used on a
// spawner it sets the spawner's mob (its use elsewhere is not kept here).
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();

    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type, int background, int highlight, Properties properties) {
        super(properties);
        this.type = type;
        BY_ID.put(type, this);
    }

    /** The egg of that type, or null (the stand-in registers eggs for the mobs it has). */
    public static SpawnEggItem byId(EntityType<?> type) { return BY_ID.get(type); }

    public EntityType<?> getType() { return type; }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // Client side and non-spawner blocks give PASS here, while Minecraft's spawn egg returns
        // SUCCESS on the client and spawns the mob on other blocks.
        if (level.isClientSide || !(level.getBlockEntity(ctx.getClickedPos()) instanceof SpawnerBlockEntity spawner)) return InteractionResult.PASS;
        spawner.setEntityId(type, level.getRandom());
        BlockState state = level.getBlockState(ctx.getClickedPos());
        level.sendBlockUpdated(ctx.getClickedPos(), state, state, 3);
        ctx.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
