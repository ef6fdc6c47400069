/*
 * Swaps the texture of a worn elytra for a skin texture when the chest item carries a weapon skin,
 * leaving the render type, model and glint to vanilla.
 */
package com.solvinix.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.solvinix.client.armorskin.WeaponSkinRender;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Worn elytra: a skinned elytra is drawn with {@link WeaponSkinRender#elytraTexture}. */
@Mixin(ElytraLayer.class)
public class ElytraLayerMixin {

    /** Only the texture argument changes; vanilla still builds the RenderType. */
    @WrapOperation(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/RenderType;armorCutoutNoCull(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/RenderType;"))
    private RenderType ranks$elytraSkin(ResourceLocation texture, Operation<RenderType> original,
            @Local(argsOnly = true) LivingEntity entity) {
        // The elytra is worn in the chest slot.
        String skin = WeaponSkinRender.skinOf(entity.getItemBySlot(EquipmentSlot.CHEST));
        // skinOf gives null for an unskinned item, which keeps vanilla's texture. Otherwise the
        // skin name is turned into an elytra texture, and original.call still builds
        // armorCutoutNoCull around whichever location was chosen.
        return original.call(skin == null ? texture : WeaponSkinRender.elytraTexture(skin));
    }
}
