/*
 * Swaps the textures of held tridents and shields that carry a weapon skin by hooking the built-in
 * item renderer's renderByItem. Both texture hooks ask WeaponSkinRender.skinOf for the stack's
 * skin and keep the vanilla argument when there is none. Shields need a second step: the same
 * shield check decides whether the sprite wrap gets a remapping buffer. Because of this, the
 * texture swap and the UV remap always agree for a given stack.
 */
package com.solvinix.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.armorskin.WeaponSkinRender;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Held tridents and shields (drawn by the item's built-in renderer, not from quads): a skinned
 * one is drawn with {@link WeaponSkinRender#tridentTexture} / {@link WeaponSkinRender#shieldTexture}.
 */
@Mixin(BlockEntityWithoutLevelRenderer.class)
public class BlockEntityWithoutLevelRendererMixin {

    /** Trident model texture. */
    @ModifyArg(method = "renderByItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/model/TridentModel;renderType(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/RenderType;"))
    private ResourceLocation ranks$tridentSkin(ResourceLocation texture, @Local(argsOnly = true) ItemStack stack) {
        // Only trident stacks are asked for a skin; any other item, or a trident with no skin,
        // keeps the vanilla texture.
        String skin = stack.is(Items.TRIDENT) ? WeaponSkinRender.skinOf(stack) : null;
        return skin == null ? texture : WeaponSkinRender.tridentTexture(skin);
    }

    /** Shield model texture: the atlas is swapped for the skin once it is baked. */
    @ModifyArg(method = "renderByItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/model/ShieldModel;renderType(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/RenderType;"))
    private ResourceLocation ranks$shieldSkin(ResourceLocation atlas, @Local(argsOnly = true) ItemStack stack) {
        // Null means not a shield or no skin, so the atlas passes through untouched.
        ResourceLocation skinned = ranks$shieldTexture(stack);
        return skinned == null ? atlas : skinned;
    }

    /** The shield's sprite wrap turns model UVs into atlas UVs; with the skin texture they are
     *  mapped back to the whole texture. */
    @WrapOperation(method = "renderByItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/texture/TextureAtlasSprite;wrap(Lcom/mojang/blaze3d/vertex/VertexConsumer;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"))
    private VertexConsumer ranks$shieldUv(TextureAtlasSprite sprite, VertexConsumer buffer,
            Operation<VertexConsumer> original, @Local(argsOnly = true) ItemStack stack) {
        // Unskinned shields keep plain atlas UVs. This must match the texture hook, since atlas
        // UVs on the skin texture, or remapped UVs on the atlas, would sample the wrong area.
        if (ranks$shieldTexture(stack) == null) return original.call(sprite, buffer);
        // Vanilla's sprite wrap still runs on top and converts model UVs to atlas UVs, and the
        // remapping buffer beneath it maps those back to the whole skin texture.
        return original.call(sprite, WeaponSkinRender.remap(buffer, sprite));
    }

    /** The baked skin texture of a skinned shield, or null. */
    @Unique
    private static ResourceLocation ranks$shieldTexture(ItemStack stack) {
        // Shared by both shield hooks, so the texture choice and the UV choice are made by the
        // same test.
        String skin = stack.is(Items.SHIELD) ? WeaponSkinRender.skinOf(stack) : null;
        return skin == null ? null : WeaponSkinRender.shieldTexture(skin);
    }
}
