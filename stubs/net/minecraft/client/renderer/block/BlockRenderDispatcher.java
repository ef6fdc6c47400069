// Stand-in for Minecraft's BlockRenderDispatcher (not the real class): draws block models; nothing
// is drawn here.
package net.minecraft.client.renderer.block;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /** The block's baked model: blocks have no models here (no quads). */
    public BakedModel getBlockModel(BlockState state) {
        return (s, side, random) -> List.of();
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }
}
