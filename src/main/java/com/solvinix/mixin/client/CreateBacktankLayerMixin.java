/*
 * Reskins the backtank that Create draws on a worn entity. The first buffer fetched inside the
 * layer's render is wrapped, so vanilla's consumer passes through CreateArmorCompat.wrapBacktank
 * along with the entity and whether its chest item has a glint. A hook at the end of the same
 * render then hands the buffer source to flushBacktank. The two calls pair up within one render.
 * The wrap must come first so the flush has quads to redraw, and the flush runs before the next
 * entity's layer wraps its own buffer.
 */
package com.solvinix.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.armorskin.CreateArmorCompat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Create's backtank worn on the back: the buffer the backtank model is drawn into goes through
 * {@link CreateArmorCompat#wrapBacktank}, which holds back its quads on the backtank sprite, and
 * {@link CreateArmorCompat#flushBacktank} redraws them with the skin once the layer is done.
 *
 * {@code @Pseudo} with {@code require = 0}: inert when Create is not installed.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.equipment.armor.BacktankArmorLayer")
public class CreateBacktankLayerMixin {
    // the layer's render, with the entity erased to LivingEntity
    private static final String RENDER = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V";

    /** The first buffer fetched is the backtank's: only one backtank is wrapped at a time. */
    @WrapOperation(method = RENDER, require = 0, at = @At(value = "INVOKE", ordinal = 0,
            target = "Lnet/minecraft/client/renderer/MultiBufferSource;getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"))
    private VertexConsumer ranks$wrapBacktank(MultiBufferSource buffers, RenderType type,
            Operation<VertexConsumer> original, @Local(argsOnly = true) LivingEntity entity) {
        // The glint follows the worn chest piece, as it does on the armour layer.
        return CreateArmorCompat.wrapBacktank(entity, original.call(buffers, type),
                entity.getItemBySlot(EquipmentSlot.CHEST).hasFoil());
    }

    /** Draws the held-back backtank quads with the skin; nothing when nothing was held back. */
    @Inject(method = RENDER, require = 0, at = @At("TAIL"))
    private void ranks$flushBacktank(PoseStack pose, MultiBufferSource buffers, int light, LivingEntity entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
            float headPitch, CallbackInfo ci) {
        // Injected at the tail of render, so the backtank model has already been drawn into the
        // wrapped consumer by the time the held-back quads are redrawn through this same buffer
        // source.
        CreateArmorCompat.flushBacktank(buffers);
    }
}
