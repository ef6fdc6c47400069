package com.solvinix.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.WalkAnimationState;

import org.joml.Quaternionf;

/**
 * Rendu d'une entité vivante dans la HUD 2D, via EntityRenderDispatcher.render.
 * <h2>Deux trucs indispensables</h2>
 * <ul>
 *   <li>{@link EntityRenderDispatcher#overrideCameraOrientation} : oriente
 *       l'entité selon la caméra fournie par l'appelant.</li>
 *   <li>Marcher : l'animation passe par walkAnimation.update() ; les valeurs
 *       d'origine sont remises après le rendu.</li>
 * </ul>
 */
public final class GuiEntity {

    private GuiEntity() {}

    /**
     * Dessine {@code e} centrée sur (0,0) dans le contexte de l'appelant
     * (pose/scissor déjà posés ; échelle et position viennent de son poseStack).
     * {@code cameraRot} oriente l'entité vers le joueur (null : pas de réorientation).
     */
    public static void draw(GuiGraphics g, LivingEntity e, Quaternionf cameraRot) {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderDispatcher d = mc.getEntityRenderDispatcher();
        Lighting.setupForEntityInInventory();
        if (cameraRot != null)
            d.overrideCameraOrientation(new Quaternionf(cameraRot).conjugate().rotateY((float) Math.PI));
        d.setRenderShadow(false);
        try {
            RenderSystem.runAsFancy(() -> d.render(e, 0, 0, 0, 0f, 1f, g.pose(),
                    g.bufferSource(), LightTexture.FULL_BRIGHT));
            g.flush(); // les buffers entités ne se peignent pas avant un flush
        } finally {
            d.setRenderShadow(true);
            Lighting.setupFor3DItems();
        }
    }

    /**
     * Règle la position et la vitesse de marche du sujet. Renvoie les compteurs
     * avant réglage ; {@link #restoreWalk} les remet après le rendu, pour ne pas
     * perturber l'animation de l'entité.
     */
    public static float[] setWalk(LivingEntity e, float position, float speed) {
        WalkAnimationState w = e.walkAnimation;
        // Index order read by restoreWalk: [0] position, [1] current speed, [2] previous speed.
        float[] saved = { w.position(), w.speed(), w.speed(0) }; // speed(0) renvoie l'ancienne vitesse
        // Chaque update() ajoute la vitesse à la position : on décale d'abord
        // pour que la position finale vaille {@code position}, puis on pose la vitesse voulue.
        w.update(position - w.position() - speed, 1f);
        w.update(speed, 1f);
        return saved;
    }

    public static void restoreWalk(LivingEntity e, float[] saved) {
        // A null array, as from a skipped setWalk, leaves the entity untouched.
        if (saved == null) return;
        WalkAnimationState w = e.walkAnimation;
        float oldSpeed = saved[2];
        float speed = saved[1];
        // opération inverse de setWalk : rembobine la position pour qu'elle
        // retombe sur sa valeur d'origine après les deux update() suivants
        w.update(saved[0] - w.position() - oldSpeed - speed, 1f);
        w.update(oldSpeed, 1f);
        w.update(speed, 1f); // puis rétablit la vitesse sauvegardée
    }
}
