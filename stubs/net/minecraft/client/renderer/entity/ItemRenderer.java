// Stand-in for Minecraft's ItemRenderer (not the real class): draws items from their baked
// models. Items have no models here (an empty model), and drawing writes nothing.
package net.minecraft.client.renderer.entity;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private static final BakedModel EMPTY = (state, side, random) -> List.of();

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return EMPTY;
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) {
    }

    public void renderQuadList(PoseStack pose, VertexConsumer consumer, List<BakedQuad> quads, ItemStack stack,
                               int light, int overlay) {
        // Quads stay untinted here, while Minecraft tints tinted quads with the item's colour.
        for (BakedQuad quad : quads) consumer.putBulkData(pose.last(), quad, 1f, 1f, 1f, 1f, light, overlay);
    }

    public static VertexConsumer getFoilBuffer(MultiBufferSource buffers, RenderType type, boolean isItem, boolean glint) {
        // isItem and glint are ignored here; Minecraft adds the enchantment glint buffer when
        // glint is true.
        return buffers.getBuffer(type);
    }

    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffers, RenderType type, boolean noEntity, boolean glint) {
        return buffers.getBuffer(type);
    }
}
