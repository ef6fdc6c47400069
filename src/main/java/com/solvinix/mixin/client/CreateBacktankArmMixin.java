package com.solvinix.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.armorskin.CreateArmorCompat;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderArmEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Create's netherite backtank first-person arm: the arm texture goes through
 * {@link CreateArmorCompat}, and a glow layer is drawn when it supplies one.
 *
 * {@code @Pseudo} with {@code require = 0}: inert when Create is not installed.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.equipment.armor.NetheriteBacktankFirstPersonRenderer")
public class CreateBacktankArmMixin {
    // the hand render handler targeted by both injections
    private static final String HAND = "onRenderPlayerHand(Lnet/neoforged/neoforge/client/event/RenderArmEvent;)V";

    /** Swaps the arm texture for the one CreateArmorCompat maps it to. */
    @WrapOperation(method = HAND, require = 0,
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;entitySolid(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/RenderType;"))
    private static RenderType ranks$skinSleeve(ResourceLocation texture, Operation<RenderType> original) {
        // Only the texture argument changes; Create's own entitySolid call still builds the
        // RenderType.
        return original.call(CreateArmorCompat.armTexture(texture));
    }

    /** Draws the part as usual, then again as a fullbright eyes layer with the glow
     *  texture, if there is one. */
    @WrapOperation(method = HAND, require = 0,
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/geom/ModelPart;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II)V"))
    private static void ranks$sleeveGlow(ModelPart part, PoseStack poseStack,
            VertexConsumer buffer, int light, int overlay,
            Operation<Void> original, @Local(argsOnly = true) RenderArmEvent event) {
        // The normal pass is drawn first so the glow pass layers on top of it.
        original.call(part, poseStack, buffer, light, overlay);
        ResourceLocation glow = CreateArmorCompat.armGlow();
        if (glow != null) {
            // 15728880 is 0xF000F0, block and sky light both at 15, so the glow ignores world
            // lighting. It draws into the event's buffer source, not the buffer passed in.
            part.render(poseStack, event.getMultiBufferSource().getBuffer(RenderType.eyes(glow)),
                    15728880, OverlayTexture.NO_OVERLAY);
        }
    }
}
