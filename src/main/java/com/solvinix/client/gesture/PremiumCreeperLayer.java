package com.solvinix.client.gesture;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.compat.IrisState;
import com.solvinix.client.fx.FxRenderTypes;
import com.solvinix.client.fx.PremiumFx2;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SkullModelBase;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.SkullBlockRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.SkullBlock;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Render layer for the prem_creeper gesture: while the clip plays, an empty head slot shows a
 * creeper head, and a white overlay flashes over the body on the additive FxRenderTypes buffer,
 * driven by PremiumFx2.creeperFlash. When a shader pack is in use (or FORCE_SHELL says so) the
 * overlay is drawn through a separately built, slightly inflated shell model instead of the
 * parent model. Skipped while the player is invisible.
 */
public final class PremiumCreeperLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final SkullModelBase skull;

    /**
     * Builds the creeper-head gesture layer.
     *
     * @param parent parent renderer layer context
     * @param models baked entity model roots used to create the skull model
     */
    private PremiumCreeperLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                                    EntityModelSet models) {
        super(parent);
        // May be null if the map has no creeper entry. render() then skips the skull.
        this.skull = SkullBlockRenderer.createSkullRenderers(models).get(SkullBlock.Types.CREEPER);
    }

    @EventBusSubscriber(modid = "ranks", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Register {
        /** Utility class for mod-bus event registration. */
        private Register() {}

        /**
         * Inserts the creeper layer into all relevant player skin renderers.
         *
         * @param event mod-bus layer-add event
         */
        @SubscribeEvent
        public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
            for (PlayerSkin.Model skin : event.getSkins()) {
                // Only PlayerRenderer skins get the layer. Each skin model gets its own instance,
                // and so its own shell cache.
                if (event.getSkin(skin) instanceof PlayerRenderer r) {
                    r.addLayer(new PremiumCreeperLayer(r, event.getEntityModels()));
                }
            }
        }
    }

    /**
     * Draws the replacement head under normal lighting, then the body glow on the additive FX
     * pass; both share one animation-time fetch.
     *
     * @param pose pose stack for local rendering
     * @param buffers shared vertex-consumer source
     * @param light packed light applied to the skull
     * @param p client player rendered by the layer
     * @param limbSwing vanilla limb-swing input
     * @param limbSwingAmount vanilla limb-swing amount
     * @param partial frame partial tick
     * @param age entity render age
     * @param headYaw head yaw angle
     * @param headPitch head pitch angle
     */
    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer p,
                       float limbSwing, float limbSwingAmount, float partial, float age, float headYaw, float headPitch) {
        GestureLayer layer = ClientGestures.layer(p);
        GestureClip clip = layer == null ? null : layer.clip();
        // Draws only for the prem_creeper clip on a visible player.
        if (clip == null || !"prem_creeper".equals(clip.id) || p.isInvisible()) return;
        float t = layer.clipTimeNow(partial);
        // Outside clip time [0, 52) nothing is drawn, neither the head nor the flash.
        if (t < 0f || t >= 52f) return;
        // The head is replaced only when the helmet slot is empty, so worn headgear is never
        // covered.
        boolean head = skull != null && p.getItemBySlot(EquipmentSlot.HEAD).isEmpty();
        if (head) {
            pose.pushPose();
            getParentModel().head.translateAndRotate(pose);
            // Skull placement in head space. The same steps appear in skullBlink so the flash
            // overlays the drawn skull exactly.
            pose.scale(1.1875F, -1.1875F, -1.1875F);
            pose.translate(-0.5, 0.0, -0.5);
            SkullBlockRenderer.renderSkull(null, 180.0F, 0.0F, pose, buffers, light, skull,
                    RenderType.entityCutoutNoCull(SkullBlockRenderer.SKIN_BY_TYPE.get(SkullBlock.Types.CREEPER)));
            pose.popPose();
        }
        float w = PremiumFx2.creeperFlash(t);
        // Flashes of weight 0.02 or less are skipped entirely.
        if (w <= 0.02f) return;
        // Capped at 62% opacity. For example, w = 1 gives alpha 158 and w = 0.5 gives 79.
        int a = (int) (Math.min(1f, w) * 0.62f * 255f);
        int white = (a << 24) | 0xFFFFFF;
        // White overlay on the additive FX buffer.
        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.ADDITIVE);
        if (shellPath()) {
            shell(pose, vc, light, white, p, head, limbSwing, limbSwingAmount, age, headYaw, headPitch);
        } else {
            // Non-shell path: the parent model itself is redrawn tinted white, with the skull
            // flash at its normal size.
            getParentModel().renderToBuffer(pose, vc, light, OverlayTexture.NO_OVERLAY, white);
            if (head) skullBlink(pose, vc, light, white, 1.0f);
        }
    }

    /**
     * Whether the body pass draws through the separate inflated shell model instead of the
     * parent model.
     *
     * @return FORCE_SHELL when set, otherwise whether a shader pack is in use
     */
    static boolean shellPath() {
        // An explicit config value wins over shader-pack detection.
        if (FORCE_SHELL != null) return FORCE_SHELL;
        return IrisState.packInUse();
    }

    /** Config-forced shell path; null follows the live detection. */
    static Boolean FORCE_SHELL;

    /** Cached shell models, built on first use. */
    private PlayerModel<AbstractClientPlayer> shellWide, shellSlim;

    /**
     * Shell model inflated by 0.9, built lazily and cached per arm style.
     *
     * @param slim whether to use the slim Alex-style arm model
     * @return shared reusable shell model instance
     */
    private PlayerModel<AbstractClientPlayer> shellModel(boolean slim) {
        PlayerModel<AbstractClientPlayer> m = slim ? shellSlim : shellWide;
        // Built once per arm style and reused. Each cube is inflated by 0.9 on a 64x64 texture.
        if (m == null) {
            m = new PlayerModel<>(LayerDefinition
                    .create(PlayerModel.createMesh(new CubeDeformation(0.9F), slim), 64, 64)
                    .bakeRoot(), slim);
            if (slim) shellSlim = m; else shellWide = m;
        }
        return m;
    }

    private void shell(PoseStack pose, VertexConsumer vc, int light, int white, AbstractClientPlayer p,
                       boolean head, float limbSwing, float limbSwingAmount, float age,
                       float headYaw, float headPitch) {
        boolean slim = p.getSkin().model() == PlayerSkin.Model.SLIM;
        PlayerModel<AbstractClientPlayer> m = shellModel(slim);
        // Copy state, then run setupAnim so the shell's pose matches this frame's parent.
        getParentModel().copyPropertiesTo(m);
        m.setupAnim(p, limbSwing, limbSwingAmount, age, headYaw, headPitch);
        // Outer skin layers are hidden so only the inflated base cubes glow.
        m.hat.visible = m.jacket.visible = m.leftSleeve.visible = m.rightSleeve.visible = false;
        m.leftPants.visible = m.rightPants.visible = false;
        // When the creeper skull is drawn, the shell head is hidden and the skull flash takes its
        // place.
        m.head.visible = !head;
        m.renderToBuffer(pose, vc, light, OverlayTexture.NO_OVERLAY, white);
        // Restored because the cached model is reused on later frames.
        m.head.visible = true;
        // Raises the skull scale from 1.1875 to about 1.2875 so the flash sits outside the drawn
        // skull like the rest of the shell.
        if (head) skullBlink(pose, vc, light, white, 1.0842105f);
    }

    private void skullBlink(PoseStack pose, VertexConsumer vc, int light, int white, float k) {
        pose.pushPose();
        getParentModel().head.translateAndRotate(pose);
        pose.scale(1.1875F * k, -1.1875F * k, -1.1875F * k);
        pose.translate(-0.5, 0.0, -0.5);
        // This undoes the -0.5 above. The next steps repeat renderSkull's own flip and rotation so
        // the flash lines up with the drawn skull.
        pose.translate(0.5F, 0.0F, 0.5F);
        pose.scale(-1.0F, -1.0F, 1.0F);
        skull.setupAnim(0.0F, 180.0F, 0.0F);
        skull.renderToBuffer(pose, vc, light, OverlayTexture.NO_OVERLAY, white);
        pose.popPose();
    }
}
