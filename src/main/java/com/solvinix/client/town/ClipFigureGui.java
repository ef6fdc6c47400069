package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.gesture.GestureFlatPose;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Rendu « à plat » d'un clip dans la GUI : la pose vient de
 * {@link GestureFlatPose}, appliquée au rig segmenté, puis dessinée avec
 * {@link TownModel#renderSeg}.
 */
public final class ClipFigureGui {

    private ClipFigureGui() {
    }

    /**
     * Dessine la figure posée par le clip dans {@code pose}.
     *
     * @return la tête du rig joué
     */
    public static ModelPart draw(PoseStack pose, VertexConsumer consumer,
                                 GestureFlatPose.Out clip, boolean slim, int light, int argb) {
        TownModel.Rig rig = posed(clip, slim);
        TownModel.renderSeg(rig, pose, consumer, light, OverlayTexture.NO_OVERLAY, argb);
        return rig.head;
    }

    /**
     * Redessine le rig segmenté du skin, teinté {@code argb}, sans appliquer de clip.
     */
    public static void redraw(PoseStack pose, VertexConsumer consumer, boolean slim,
                              int light, int argb) {
        // The rig is drawn as rigSeg(slim) returns it, with no reset and no clip applied.
        TownModel.renderSeg(TownModel.rigSeg(slim), pose, consumer, light,
                OverlayTexture.NO_OVERLAY, argb);
    }

    private static TownModel.Rig posed(GestureFlatPose.Out clip, boolean slim) {
        // Runs before every rig build, so each draw starts from the same base pose.
        TownPose.reset();
        TownModel.Rig rig = TownModel.segmented(TownModel.rigSeg(slim), false);
        // Weight 1 applies the clip fully.
        TownModel.applyClip(rig, clip, 1f, false);
        return rig;
    }
}
