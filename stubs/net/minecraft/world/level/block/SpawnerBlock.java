// Stand-in for Minecraft's SpawnerBlock (not the real class): the monster spawner, holding its block entity;
// the spawner item's tooltip names the mob that its block entity data holds.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gives no ticker for its block entity, unlike Minecraft's SpawnerBlock.
 */
public class SpawnerBlock extends Block implements EntityBlock {
    public SpawnerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SpawnerBlockEntity(pos, state); }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        CompoundTag data = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY).getUnsafe();
        ResourceLocation id = ResourceLocation.tryParse(data.getCompound("SpawnData").getCompound("entity").getString("id"));
        if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id))
            lines.add(Component.translatable(BuiltInRegistries.ENTITY_TYPE.get(id).getDescriptionId()).withStyle(net.minecraft.ChatFormatting.GRAY));
    }
}
