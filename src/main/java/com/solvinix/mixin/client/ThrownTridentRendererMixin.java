/*
 * Replaces the texture of a thrown trident with its skin texture, using the skin name the client
 * has stored under the entity's network id.
 */
package com.solvinix.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.armorskin.WeaponSkinRender;

import net.minecraft.client.renderer.entity.ThrownTridentRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.ThrownTrident;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Thrown tridents: the client does not see the thrown stack, so the skin comes from the one the
 * server sent for the entity ({@code WeaponSkinEntityPacket}, "" for none).
 */
@Mixin(ThrownTridentRenderer.class)
public class ThrownTridentRendererMixin {

    @ModifyReturnValue(method = "getTextureLocation(Lnet/minecraft/world/entity/projectile/ThrownTrident;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("RETURN"))
    private ResourceLocation ranks$tridentSkin(ResourceLocation original, ThrownTrident trident) {
        String skin = ClientRankData.getEntityWeaponSkin(trident.getId());
        // An empty string means no skin and keeps the texture the renderer returned. Any other
        // name is turned into a trident texture, for this entity only.
        return skin.isEmpty() ? original : WeaponSkinRender.tridentTexture(skin);
    }
}
