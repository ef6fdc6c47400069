// Stand-in for Minecraft's PartDefinition (not the real class): a model part before baking: its
// boxes, rest pose and named children.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

public class PartDefinition {
    private final CubeListBuilder cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(CubeListBuilder cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes, pose);
        children.put(name, child);
        return child;
    }

    ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(texWidth, texHeight)));
        List<ModelPart.Cube> boxes = cubes.bake(texWidth, texHeight);
        ModelPart part = new ModelPart(boxes, baked);
        // Only the offset reaches the baked part; Minecraft also bakes the pose's rotations, which
        // this stub's PartPose lacks.
        part.x = pose.x();
        part.y = pose.y();
        part.z = pose.z();
        return part;
    }
}
