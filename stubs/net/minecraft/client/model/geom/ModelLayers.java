// Stand-in for Minecraft's ModelLayers (not the real class): the model layers the mod names.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    private ModelLayers() {}

    public static final ModelLayerLocation PLAYER = of("player", "main");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = of("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = of("player", "outer_armor");
    public static final ModelLayerLocation ELYTRA = of("elytra", "main");
    public static final ModelLayerLocation SHIELD = of("shield", "main");
    public static final ModelLayerLocation TRIDENT = of("trident", "main");

    /**
     * Minecraft records each layer it registers and throws on a duplicate, but this stub only
     * builds the location.
     */
    private static ModelLayerLocation of(String model, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(model), layer);
    }
}
