/*
 * Replaces each texture layer of a worn armour piece with its skin frame. The wrap sits on every
 * renderModel call inside renderArmorPiece, reads the stack in the slot being drawn, and asks
 * ArmorSkinRender whether a skin applies. If one does, it resolves the baked texture and draws it
 * with Iris's item id cleared between begin and end. It then adds an emissive glow pass when one
 * exists and, for Create's layered armour, draws the inner twin texture on the shadowed inner
 * model.
 */
package com.solvinix.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.solvinix.client.armorskin.ArmorSkinRender;
import com.solvinix.client.armorskin.ArmorSkinTextures;
import com.solvinix.client.armorskin.CreateArmorCompat;
import com.solvinix.client.armorskin.IrisSkinCompat;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Worn armour skins: each armour layer texture of a skinned piece is swapped for the baked
 * skin frame ({@link ArmorSkinTextures#resolve(String, ResourceLocation, boolean)}), drawn with
 * Iris's item id cleared, plus the skin's glow layer. Create's layered armour also gets its
 * {@code _layer_2} twin skinned on the inner model.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class HumanoidArmorLayerMixin {

    /**
     * Vanilla's inner model, used for the Create twin even when the current piece is drawn on the
     * outer model.
     */
    @Shadow @Final private HumanoidModel<?> innerModel;

    @Shadow
    private boolean usesInnerModel(EquipmentSlot slot) {
        // Never runs: the shadow binds this to vanilla's usesInnerModel, which picks the inner
        // model for the slot.
        throw new AssertionError("shadowed");
    }

    @WrapOperation(method = "renderArmorPiece", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/layers/HumanoidArmorLayer;renderModel(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/client/model/Model;ILnet/minecraft/resources/ResourceLocation;)V"))
    private void ranks$armorSkin(HumanoidArmorLayer<?, ?, ?> self, PoseStack pose, MultiBufferSource buffers,
            int light, Model model, int color, ResourceLocation texture, Operation<Void> original,
            @Local(argsOnly = true) LivingEntity entity, @Local(argsOnly = true) EquipmentSlot slot) {
        ItemStack stack = entity.getItemBySlot(slot);
        String skin = ArmorSkinRender.skinFor(entity, stack);
        // No skin (or a masked player): vanilla draws the piece unchanged.
        if (skin == null) { original.call(self, pose, buffers, light, model, color, texture); return; }
        // Passed to resolve so the frame matches the model the piece is drawn on; it also limits
        // the twin step below to outer-model pieces.
        boolean inner = usesInnerModel(slot);
        // The original texture comes back while the skin is still baking.
        ResourceLocation tex = ArmorSkinTextures.resolve(skin, texture, inner);
        // The value returned by begin is handed back to end in the finally block, so Iris's state
        // is restored even when a draw throws.
        int iris = IrisSkinCompat.begin();
        try {
            // A baked skin carries its own colours, so it is drawn untinted.
            original.call(self, pose, buffers, light, model, tex == texture ? color : -1, tex);
            ResourceLocation glow = ArmorSkinTextures.glowFor(tex);
            if (glow != null) {
                // 15728880 is full block and sky light: the glow ignores world lighting.
                model.renderToBuffer(pose, buffers.getBuffer(RenderType.eyes(glow)), 15728880,
                        OverlayTexture.NO_OVERLAY, -1);
            }
            // Only an outer-model piece of a layered Create item gets a twin. innerTexture gives
            // null when the texture has no second layer, and then nothing extra is drawn.
            if (!inner && CreateArmorCompat.isLayered(stack.getItem())) {
                ResourceLocation twin = CreateArmorCompat.innerTexture(texture);
                if (twin != null) {
                    // The twin is not followed by vanilla's glint pass, so it draws its own.
                    CreateArmorCompat.renderSkinnedModel(pose, buffers, light, innerModel,
                            ArmorSkinTextures.resolve(skin, twin, true), stack.hasFoil());
                }
            }
        } finally {
            IrisSkinCompat.end(iris);
        }
    }
}
