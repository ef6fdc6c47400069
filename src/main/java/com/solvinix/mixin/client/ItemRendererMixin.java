/*
 * Applies weapon and tool skins wherever ItemRenderer.render draws an item. Baked models with a
 * skin go to WeaponSkinRender.renderModel in place of renderModelLists. Stacks drawn by a
 * BlockEntityWithoutLevelRenderer are stamped with beginCustom around renderByItem. While the
 * stamp is active, each renderQuadList call is first offered to interceptQuads, which can draw the
 * quads itself and cancel the vanilla pass. The stamp is state shared between these hooks, so
 * begin and end must bracket exactly one renderer call.
 */
package com.solvinix.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.armorskin.WeaponSkinRender;

import java.util.List;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Weapon and tool skins on items: a skinned stack's model quads are drawn through
 * {@link WeaponSkinRender#renderModel}; items drawn by a custom renderer are stamped
 * ({@link WeaponSkinRender#beginCustom}) so the quads they emit through
 * {@code renderQuadList} are skinned by {@link WeaponSkinRender#interceptQuads}. Trident and
 * shield have their own paths ({@link WeaponSkinRender#customQuads}).
 */
@Mixin(ItemRenderer.class)
public class ItemRendererMixin {

    /** Baked item models: the whole model goes through the skinned quad renderer. */
    @WrapOperation(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderModelLists(Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/item/ItemStack;IILcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V"))
    private void ranks$skinnedModel(ItemRenderer self, BakedModel model, ItemStack stack, int light, int overlay,
            PoseStack pose, VertexConsumer buffer, Operation<Void> original,
            @Local(argsOnly = true) MultiBufferSource buffers) {
        // renderModel is given both the buffer source, captured from render's own arguments, and
        // vanilla's consumer, so skinned quads and plain quads can go to different buffers.
        String skin = WeaponSkinRender.skinOf(stack);
        if (skin == null) { original.call(self, model, stack, light, overlay, pose, buffer); return; }
        // Quads without a skin texture still go to vanilla's consumer (buffer).
        WeaponSkinRender.renderModel(self, model, stack, skin, light, overlay, pose, buffers, buffer);
    }

    /** Custom-rendered items: stamped for the length of their renderer's draw. */
    @WrapOperation(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/BlockEntityWithoutLevelRenderer;renderByItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V"))
    private void ranks$stampCustom(BlockEntityWithoutLevelRenderer renderer, ItemStack stack,
            ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            Operation<Void> original) {
        // Only stacks that customQuads accepts are looked up for a skin; any other custom-rendered
        // item runs untouched.
        String skin = WeaponSkinRender.customQuads(stack) ? WeaponSkinRender.skinOf(stack) : null;
        if (skin == null) { original.call(renderer, stack, context, pose, buffers, light, overlay); return; }
        // beginCustom returns the stamp that was active before, and it is kept so endCustom can
        // put it back. An item drawn inside another's renderer thus stamps over the outer one and
        // restores it afterwards.
        Object[] prev = WeaponSkinRender.beginCustom(stack, skin, buffers);
        try {
            original.call(renderer, stack, context, pose, buffers, light, overlay);
        } finally {
            // Restores the outer stamp, so nested items unstamp in stack order.
            WeaponSkinRender.endCustom(prev);
        }
    }

    /** Quads of the stamped item are drawn skinned instead of plain. */
    @Inject(method = "renderQuadList", at = @At("HEAD"), cancellable = true)
    private void ranks$interceptQuads(PoseStack pose, VertexConsumer buffer, List<BakedQuad> quads, ItemStack stack,
            int light, int overlay, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not an ItemRenderer at compile
        // time.
        if (WeaponSkinRender.interceptQuads((ItemRenderer) (Object) this, pose, buffer, quads, stack, light, overlay)) {
            // interceptQuads returning true means it has already drawn these quads skinned, so
            // cancelling stops vanilla from drawing them a second time unskinned; on false vanilla
            // draws as usual.
            ci.cancel();
        }
    }
}
