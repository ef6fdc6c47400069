// Stand-in for Minecraft's SkullBlockRenderer (not the real class): mob head models and textures
// by skull type, and drawing one head.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SkullModel;
import net.minecraft.client.model.SkullModelBase;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.SkullBlock;

public class SkullBlockRenderer {
    public static final Map<SkullBlock.Type, ResourceLocation> SKIN_BY_TYPE = new HashMap<>();

    static {
        for (SkullBlock.Types t : SkullBlock.Types.values()) {
            String n = t.name().toLowerCase(Locale.ROOT);
            // Paths come from the type's name alone, unlike some of Minecraft's.
            SKIN_BY_TYPE.put(t, ResourceLocation.withDefaultNamespace("textures/entity/" + n + "/" + n + ".png"));
        }
    }

    public static Map<SkullBlock.Type, SkullModelBase> createSkullRenderers(EntityModelSet models) {
        Map<SkullBlock.Type, SkullModelBase> out = new HashMap<>();
        for (SkullBlock.Types t : SkullBlock.Types.values()) {
            // Every type gets the mob head model; Minecraft has its own models for dragon, piglin
            // and player heads.
            out.put(t, new SkullModel(SkullModel.createMobHeadLayer().bakeRoot()));
        }
        return out;
    }

    public static void renderSkull(Direction facing, float yRot, float mouthAnimation, PoseStack pose,
                                   MultiBufferSource buffers, int light, SkullModelBase model, RenderType type) {
        pose.pushPose();
        if (facing == null) {
            pose.translate(0.5F, 0.0F, 0.5F);
        } else {
            pose.translate(0.5F - facing.getStepX() * 0.25F, 0.25F, 0.5F - facing.getStepZ() * 0.25F);
        }
        pose.scale(-1.0F, -1.0F, 1.0F);
        model.setupAnim(mouthAnimation, yRot, 0.0F);
        model.renderToBuffer(pose, buffers.getBuffer(type), light, OverlayTexture.NO_OVERLAY, -1);
        pose.popPose();
    }
}
