// Stand-in for Minecraft's ThrownTridentRenderer (not the real class): draws a thrown trident with
// the trident entity texture. Drawing does nothing here.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.ThrownTrident;

public class ThrownTridentRenderer extends EntityRenderer<ThrownTrident> {
    private static final ResourceLocation TRIDENT_LOCATION =
            ResourceLocation.withDefaultNamespace("textures/entity/trident.png");

    public ThrownTridentRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownTrident entity) {
        return TRIDENT_LOCATION;
    }
}
