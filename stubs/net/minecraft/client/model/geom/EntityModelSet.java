// Stand-in for Minecraft's EntityModelSet (not the real class): bakes model layers. The player
// layers give the humanoid part tree (head, body, arms, legs and their outer layers); the other
// layers have no geometry here (an empty root).
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        if (layer.equals(ModelLayers.PLAYER)) {
            return LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64).bakeRoot();
        }
        if (layer.equals(ModelLayers.PLAYER_INNER_ARMOR)) {
            return LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5F), 0.0F), 64, 32).bakeRoot();
        }
        if (layer.equals(ModelLayers.PLAYER_OUTER_ARMOR)) {
            return LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32).bakeRoot();
        }
        return new ModelPart(List.of(), Map.of());
    }
}
