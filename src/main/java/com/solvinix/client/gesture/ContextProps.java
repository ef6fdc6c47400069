/*
 * Draws the props a player holds during a contextual gesture (a typing bubble, an anvil and ingot,
 * a held ingot or coal lump, a pouring vial, an open book and a folding map) as 3D geometry in
 * world space around that player. After entities are rendered, onRender selects the nearby visible
 * players whose ContextLayer was updated for the current ContextClient frame, and draw dispatches
 * on the layer's clip id. Each prop enters a pose frame (feet and yaw, optionally followed by the
 * arm matrix from the layer), emits quads from one shared texture atlas or renders vanilla items
 * and blocks, then pops that frame. Timing comes from the layer's propCt counter, and propScale
 * shrinks or grows every prop.
 */
package com.solvinix.client.gesture;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Les objets qu'un joueur tient pendant un geste contextuel, dessinés en
 * trois dimensions dans l'espace du joueur.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class ContextProps {

    private ContextProps() {}

    private static final ResourceLocation ATLAS =
        ResourceLocation.fromNamespaceAndPath("ranks", "textures/gesture/ctx_props.png");
    private static final float AW = 128f;
    private static final float AH = 64f;

    /** Échelle d'un pixel du modèle. */
    private static final float PX = 0.05859375f;
    private static final float Z0 = 5f;

    private static ItemStack ingot;
    private static ItemStack coal;
    private static ItemStack potion;

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Runs once per frame, at the stage where world-space entity rendering is finished.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        long f = ContextClient.frame();
        PoseStack pose = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        // The false argument asks for the delta without regard to the freeze state; it
        // interpolates player positions between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        for (AbstractClientPlayer p : mc.level.players()) {
            if (p.isInvisible()) continue;
            ContextLayer l = ContextClient.layer(p);
            // Only layers stamped with the current frame number and holding a clip are drawn, so a
            // player whose gesture data was not refreshed this frame shows nothing.
            if (l == null || l.propFrame != f || l.propClip == null) continue;
            // The local player's own props are hidden in first person, where they would be drawn
            // around the camera.
            if (p == mc.player && mc.options.getCameraType().isFirstPerson()) continue;
            // Cuts off beyond 32 blocks; the comparison is squared (1024) to avoid a square root.
            if (p.distanceToSqr(cam) > 32d * 32d) continue;
            draw(mc, pose, buffers, cam, p, l, partial);
        }
    }

    private static void draw(Minecraft mc, PoseStack pose, MultiBufferSource buffers, Vec3 cam,
                             AbstractClientPlayer p, ContextLayer l, float partial) {
        // Light is sampled at the block holding the player's eyes, so all props share one light
        // value whatever their height.
        int light = LevelRenderer.getLightColor(mc.level,
            BlockPos.containing(p.getX(), p.getEyeY(), p.getZ()));
        float ct = l.propCt;

        // Clip ids not listed here draw nothing.
        switch (l.propClip.id) {
            case "ctx_chat" -> {
                if (l.propTyping) bubble(mc, pose, buffers, cam, p, l, partial, light);
            }
            case "ctx_enclume" -> anvil(mc, pose, buffers, cam, p, l, partial, light);
            case "ctx_coffre" -> {
                // The ingot shows only between ticks 31 and 52, both inclusive, and only when the
                // right-side hand is empty.
                if (ct >= 31f && ct <= 52f && freeHand(p, true)) {
                    handItem(mc, pose, buffers, cam, p, l, partial, light, ingot(), 4.5f);
                }
            }
            case "ctx_four" -> {
                // Repeats every 50 ticks and shows the coal outside 19..44; for example ct 70
                // gives t 20, so it is hidden.
                float t = ct % 50f;
                if ((t < 19f || t > 44f) && freeHand(p, true)) {
                    handItem(mc, pose, buffers, cam, p, l, partial, light, coal(), 4f);
                }
            }
            case "ctx_alambic" -> {
                if (freeHand(p, true)) vial(mc, pose, buffers, cam, p, l, partial, light, ct % 60f);
            }
            case "ctx_carnet" -> {
                float t = ct % 60f;
                // A value of -1 tells book there is no turning page; inside the window seg gives
                // 0..1, e.g. t 37 gives 0.5.
                float turn = t >= 30f && t <= 44f ? seg(t, 30f, 44f) : -1f;
                enterBody(pose, cam, p, l, partial);
                book(pose, buffers, light, 0.30f, 15.4f, 5.8f, 0f, 34f, 160f, 3.8f, 5f, turn, false, l.propScale);
                pose.popPose();
            }
            case "ctx_enchantement" -> {
                float t = ct % 60f;
                float turn = t >= 28f && t <= 44f ? seg(t, 28f, 44f) : -1f;
                // One full sine period per 60-tick cycle with an amplitude of half a model unit; t
                // 15 gives a bob of 0.5.
                float bob = 0.5f * Mth.sin(t / 60f * Mth.TWO_PI);
                enterBody(pose, cam, p, l, partial);
                book(pose, buffers, light, 0f, 15f + bob, 11f, 0f, 40f, 140f, 4f, 5f, turn, true, l.propScale);
                pose.popPose();
            }
            case "ctx_carte" -> map(pose, buffers, cam, p, l, partial, light, ct);
        }
    }

    private static boolean freeHand(AbstractClientPlayer p, boolean right) {
        // Resolves the side to a hand: with a right main arm, asking for right checks the main
        // hand; for a left-handed player, the right side is the offhand.
        boolean main = (p.getMainArm() == HumanoidArm.RIGHT) == right;
        return (main ? p.getMainHandItem() : p.getOffhandItem()).isEmpty();
    }

    // ---------------------------------------------------------------------
    //  Repères
    // ---------------------------------------------------------------------

    /** Corps : pieds du joueur, tourné selon son yaw, à l'échelle du modèle. */
    private static void enterBody(PoseStack pose, Vec3 cam, AbstractClientPlayer p,
                                  ContextLayer l, float partial) {
        // The position is interpolated between the previous and current tick so the props do not
        // jitter between ticks.
        double x = Mth.lerp(partial, p.xo, p.getX());
        double y = Mth.lerp(partial, p.yo, p.getY());
        double z = Mth.lerp(partial, p.zo, p.getZ());
        // Pushes a pose that the caller must pop once its drawing is done; each prop here pairs
        // one enterBody or enterArm with one final popPose.
        pose.pushPose();
        pose.translate(x - cam.x, y - cam.y, z - cam.z);
        // Rotates by the layer's yaw, not the entity's, so props follow the gesture's recorded
        // facing.
        pose.mulPose(Axis.YP.rotationDegrees(-l.propYaw));
        pose.scale(PX, PX, PX);
    }

    /** La main : le repère du corps suivi de la matrice du bras. */
    private static void enterArm(PoseStack pose, Vec3 cam, AbstractClientPlayer p,
                                 ContextLayer l, float partial, boolean right) {
        enterBody(pose, cam, p, l, partial);
        // The layer's hand matrix is applied in body model units, after the PX scale.
        pose.mulPose(right ? l.handR : l.handL);
    }

    // ---------------------------------------------------------------------
    //  Billboard : la bulle fait face à la caméra.
    // ---------------------------------------------------------------------

    private static void bubble(Minecraft mc, PoseStack pose, MultiBufferSource buffers, Vec3 cam,
                             AbstractClientPlayer p, ContextLayer l, float partial, int light) {
        double dx = Mth.lerp(partial, p.xo, p.getX()) - cam.x;
        double dz = Mth.lerp(partial, p.zo, p.getZ()) - cam.z;
        double dy = Mth.lerp(partial, p.yo, p.getY()) + p.getEyeHeight() - cam.y;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Masquée quand la tête est vue sous un angle de plus de 55° de l'horizontale.
        if (Math.abs(dy) > horiz * TAN_55) return;

        // The return above comes before this push, so the early exit leaves the pose stack
        // balanced.
        enterBody(pose, cam, p, l, partial);
        pose.translate(l.propHeadX, l.propHeadY + 4f, l.propHeadZ);
        pose.scale(17.066668f, 17.066668f, 17.066668f);
        // Cancels the body yaw applied in enterBody so the camera orientation below is taken
        // against world axes, turning the quad toward the camera.
        pose.mulPose(Axis.YP.rotationDegrees(l.propYaw));
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        pose.scale(PX, PX, PX);
        // Shifts the bubble to one side of and a little below the head point, then applies
        // propScale about that point.
        pose.translate(9f, -2.5f, 0f);
        pose.scale(l.propScale, l.propScale, l.propScale);

        // Trois images de points de suspension, aux lignes 0, 15 et 30 de l'atlas.
        int dots = (int) (GestureClock.now() / 10L % 3L);
        float v0 = dots * 15f;
        // Keeps the block-light part at 13 or more while keeping the sky part, so the bubble is
        // not drawn darker than that in dark places.
        int bright = LightTexture.pack(Math.max(LightTexture.block(light), 13), LightTexture.sky(light));
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS));
        PoseStack.Pose e = pose.last();
        // The quad is 12 by 7.5 units and maps 24 by 15 atlas pixels.
        float hw = 6f, hh = 3.75f;
        vertex(vc, e, -hw,  hh,  0f,   0f, v0,        bright, 0, 0, 1);
        vertex(vc, e, -hw, -hh,  0f,   0f, v0 + 15f,  bright, 0, 0, 1);
        vertex(vc, e,  hw, -hh,  0f,  24f, v0 + 15f,  bright, 0, 0, 1);
        vertex(vc, e,  hw,  hh,  0f,  24f, v0,        bright, 0, 0, 1);
        pose.popPose();
    }

    /**
     * Computed once; about 1.428.
     */
    private static final double TAN_55 = Math.tan(Math.toRadians(55.0));

    private static void vertex(VertexConsumer vc, PoseStack.Pose e, float x, float y, float z,
                               float u, float v, int light, float nx, float ny, float nz) {
        // u and v are atlas pixel coordinates divided by 128 and 64, so u 24 becomes 0.1875; the
        // white colour leaves the texture untinted.
        vc.addVertex(e, x, y, z).setColor(-1).setUv(u / 128f, v / 64f).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light).setNormal(e, nx, ny, nz);
    }

    // ---------------------------------------------------------------------
    //  Dans la main
    // ---------------------------------------------------------------------

    private static ItemStack ingot() {
        // Created once and reused on every later frame, as is coal.
        if (ingot == null) ingot = new ItemStack(Items.IRON_INGOT);
        return ingot;
    }

    private static ItemStack coal() {
        if (coal == null) coal = new ItemStack(Items.COAL);
        return coal;
    }

    private static void handItem(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
                                 Vec3 cam, AbstractClientPlayer p, ContextLayer l,
                                 float partial, int light, ItemStack stack, float size) {
        enterArm(pose, cam, p, l, partial, true);
        // Moves from the arm origin to the hand, then turns the item 180 degrees about Z before
        // scaling.
        pose.translate(-1.0f, -10.6f, 0.6f);
        pose.mulPose(Axis.ZP.rotationDegrees(180f));
        // The size is multiplied by propScale, so the coal (4) and ingot (4.5) both shrink
        // together with the gesture.
        float k =  size * l.propScale;
        pose.scale(k, k, k);

        mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.NONE, light,
            OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
        // Pops the pose pushed by enterArm.
        pose.popPose();
    }

    // ---------------------------------------------------------------------
    //  L'enclume et sa pièce : de simples blocs.
    // ---------------------------------------------------------------------

    /**
     * Une enclume miniature dans la main droite si elle est libre, et un
     * lingot posé sur le bloc visé ou, à défaut, devant le joueur.
     */
    private static void anvil(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
                              Vec3 cam, AbstractClientPlayer p, ContextLayer l,
                              float partial, int light) {
        // The anvil shows only when the right-side hand is empty; the ingot below is drawn in
        // either case.
        if (freeHand(p, true)) {
            enterArm(pose, cam, p, l, partial, true);
            pose.translate(-1f, -9f, 0f);
            pose.scale(l.propScale, l.propScale, l.propScale);
            // Le socle puis la masse de l'enclume
            box(mc, pose, buffers, Blocks.STRIPPED_OAK_LOG.defaultBlockState(),
                light, -0.5f, 0.5f, -0.5f, 0.5f, -2f, 6.5f);
            box(mc, pose, buffers, Blocks.IRON_BLOCK.defaultBlockState(),
                light, -1.3f, 1.3f, -1.3f, 1.3f, 6f, 9f);
            pose.popPose();
        }
        // propBlock chooses between the stored block position and a spot in front of the player's
        // feet.
        if (l.propBlock) {
            // Posé sur le dessus du bloc.
            pose.pushPose();
            // Lifted 0.5 plus 0.02 above propBY, and turned to the gesture yaw.
            pose.translate(l.propBX - cam.x, l.propBY + 0.5 + 0.02 - cam.y, l.propBZ - cam.z);
            pose.mulPose(Axis.YP.rotationDegrees(-l.propYaw));
            pose.scale(0.0625f, 0.0625f, 0.0625f);
        } else {
            // Sans bloc, la pièce se place devant le joueur.
            double x = Mth.lerp(partial, p.xo, p.getX());
            double y = Mth.lerp(partial, p.yo, p.getY());
            double z = Mth.lerp(partial, p.zo, p.getZ());
            pose.pushPose();
            pose.translate(x - cam.x, y - cam.y, z - cam.z);
            pose.mulPose(Axis.YP.rotationDegrees(-l.propYaw));
            pose.scale(0.0625f, 0.0625f, 0.0625f);
            // In sixteenths of a block, this places the ingot about one block up and about 0.76 of
            // a block forward.
            pose.translate(-1f, 16.35f, 12.2f);
        }
        // Turns the item's flat XY rendering by -90 degrees about X so it lies in the horizontal
        // plane.
        pose.mulPose(Axis.XP.rotationDegrees(-90f));
        float k = 5f * l.propScale;
        pose.scale(k, k, k);
        mc.getItemRenderer().renderStatic(ingot(), ItemDisplayContext.NONE, light,
            OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
        pose.popPose();
    }

    /** Un bloc étiré entre les bornes données. */
    private static void box(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
                            BlockState state, int light,
                            float x0, float x1, float y0, float y1, float z0, float z1) {
        pose.pushPose();
        // renderSingleBlock draws a unit cube, so translating to the low corner and scaling by
        // each extent stretches it exactly over the given bounds.
        pose.translate(x0, y0, z0);
        pose.scale(x1 - x0, y1 - y0, z1 - z0);
        mc.getBlockRenderer().renderSingleBlock(state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    // ---------------------------------------------------------------------
    //  Alambic : la fiole qu'on verse
    // ---------------------------------------------------------------------

    /** La fiole s'incline pendant le cycle ; un filet coule quand elle est presque renversée. */
    private static void vial(Minecraft mc, PoseStack pose, MultiBufferSource buffers,
                             Vec3 cam, AbstractClientPlayer p, ContextLayer l,
                             float partial, int light, float t) {
        // Rises from 0 to 1 over ticks 10..22 and falls back over 40..52; at t 16 it is 0.5,
        // giving an angle of 72.5 degrees.
        float pour = seg(t, 10f, 22f) * (1f - seg(t, 40f, 52f));
        float ang = 25f + 95f * pour;

        // L'embouchure au bout du bras, calculée et non posée en dur : elle
        // suit la montée du geste.
        l.handR.transformPosition(-1f, -11.2f, 0.4f, V);

        enterBody(pose, cam, p, l, partial);
        pose.pushPose();
        pose.translate(V.x, V.y, V.z);
        pose.mulPose(Axis.XP.rotationDegrees(ang));
        float k = 6f * l.propScale;
        pose.scale(k, k, k);
        mc.getItemRenderer().renderStatic(potion(), ItemDisplayContext.NONE, light,
            OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
        pose.popPose();

        // The stream appears only when the vial is tilted past 85% of its range and the props are
        // at full scale.
        if (pour > 0.85f && l.propScale >= 0.99f) {
            float a = ang * Mth.DEG_TO_RAD;
            float mx = V.x;
            // The stream starts 3 units from the hand point along the vial's tilt, and column
            // draws it only if that start lies above y 14.
            float my = V.y + Mth.cos(a) * 3f;
            float mz = V.z + Mth.sin(a) * 3f;
            column(pose, buffers, light, mx, my, mz, 0f, 14f, 13f);
        }
        pose.popPose();
    }

    private static ItemStack potion() {
        if (potion == null) {
            potion = new ItemStack(Items.POTION);
        }
        return potion;
    }

    /**
     * Scratch vector reused on every call, so its contents are only valid within one vial call.
     */
    private static final Vector3f V = new Vector3f();

    /**
     * Filet de liquide entre deux points, seulement s'il descend : deux quads
     * croisés à 90° pour être visible sous tous les angles.
     */
    private static void column(PoseStack pose, MultiBufferSource buffers, int light,
                               float x0, float y0, float z0, float x1, float y1, float z1) {
        // Returns when the end point is not lower than the start, including when they are level.
        if (y0 <= y1) return;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS));
        PoseStack.Pose e = pose.last();
        // Each quad is 0.7 wide; the first spreads along x and the second along z, crossing at
        // right angles.
        float r = 0.35f;
        // A 3 by 3 atlas patch inset by half a pixel on each side.
        float u0 = 60.5f, u1 = 63.5f;
        float v0 = 0.5f, v1 = 3.5f;
        for (int k = 0; k < 2; k++) {
            float ax = k == 0 ? r : 0f;
            float az = k == 0 ? 0f : r;
            vertex(vc, e, x0 - ax, y0, z0 - az,  u0, v0, light, 0, 0, 1);
            vertex(vc, e, x1 - ax, y1, z1 - az,  u0, v1, light, 0, 0, 1);
            vertex(vc, e, x1 + ax, y1, z1 + az,  u1, v1, light, 0, 0, 1);
            vertex(vc, e, x0 + ax, y0, z0 + az,  u1, v0, light, 0, 0, 1);
        }
    }

    // ---------------------------------------------------------------------
    //  Carnet, grimoire et carte
    // ---------------------------------------------------------------------

    private static final Matrix4f BOOK = new Matrix4f();

    /**
     * Un livre ouvert : deux couvertures et leurs blocs de pages. «open» est
     * l'angle d'ouverture en degrés, «turn» l'avancée de la page qui se
     * tourne (hors de ]0, 1[ : aucune).
     */
    private static void book(PoseStack pose, MultiBufferSource buffers, int light,
                             float cx, float cy, float cz, float yaw, float tilt, float open,
                             float w, float h, float turn, boolean leather, float scale) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS));
        // Each cover leans back from flat by half of what open lacks from 180; open 160 gives 10
        // degrees per cover.
        float half = (180f - open) / 2f;
        // Selects the atlas column for the cover: 40 when leather is true, 24 otherwise.
        float cu = leather ? 40f : 24f;
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            pose.pushPose();
            bookFrame(pose, cx, cy, cz, yaw, tilt);
            pose.scale(scale, scale, scale);
            // sgn -1 and +1 tilt the left and right halves in opposite directions about the spine.
            pose.mulPose(Axis.YP.rotationDegrees(-sgn * half));
            PoseStack.Pose e = pose.last();
            // Couverture
            float xo = sgn * (w + 0.3f);
            quadXY(vc, e, 0f, xo, -h - 0.3f, h + 0.3f, -0.7f, cu, 20f, cu + 16f, 40f, light, -1f);
            // Bloc de pages
            float xa = Math.min(0f, sgn * (w - 0.4f));
            float xb = Math.max(0f, sgn * (w - 0.4f));
            // The right page block uses atlas column 24 and the left column 40.
            pageBlock(vc, e, xa, xb, -h + 0.4f, h - 0.4f, -0.3f, 0.5f, sgn > 0 ? 24f : 40f, light);
            pose.popPose();
        }
        // La page en train de tourner.
        if (turn > 0f && turn < 1f && scale >= 0.99f) {
            pose.pushPose();
            bookFrame(pose, cx, cy, cz, yaw, tilt);
            // Sweeps from one cover to the other; with half 10 and turn 0.5 the page stands at 90
            // degrees.
            float ang = half + turn * (180f - 2f * half);
            pose.mulPose(Axis.YP.rotationDegrees(-ang));
            // The free edge lifts by up to 1.2 extra units midway, since the sine peaks at turn
            // 0.5.
            float lift = 0.9f + 1.2f * Mth.sin(turn * Mth.PI);
            PoseStack.Pose e = pose.last();
            // Goes from +1 to -1, so the page's depth flips sign as it crosses to the other side.
            float side = 1f - 2f * turn;
            float z = 0.7f * side;
            float zf = (0.7f + lift * 0.2f) * side;
            vertex(vc, e, 0f, h - 0.5f, z, 24f, 0f, light, 0, 0, 1);
            vertex(vc, e, 0f, -h + 0.5f, z, 24f, 20f, light, 0, 0, 1);
            vertex(vc, e, w - 0.5f, -h + 0.5f, zf, 40f, 20f, light, 0, 0, 1);
            vertex(vc, e, w - 0.5f, h - 0.5f, zf, 40f, 0f, light, 0, 0, 1);
            pose.popPose();
        }
    }

    private static void bookFrame(PoseStack pose, float cx, float cy, float cz,
                                  float yaw, float tilt) {
        // Translates to the book centre, applies yaw and tilt, then turns 180 degrees about Y and
        // -90 degrees about X.
        BOOK.translation(cx, cy, cz)
            .rotateY(yaw * Mth.DEG_TO_RAD)
            .rotateX(-tilt * Mth.DEG_TO_RAD)
            .rotateY(Mth.PI)
            .rotateX(-Mth.HALF_PI);
        // This multiplies onto the current pose, so callers must push first and pop afterwards.
        pose.mulPose(BOOK);
    }

    private static void quadXY(VertexConsumer vc, PoseStack.Pose e, float x0, float x1,
                               float y0, float y1, float z, float u0, float v0,
                               float u1, float v1, int light, float nz) {
        // Vertices go top-left, bottom-left, bottom-right, top-right, with v0 at the top edge.
        vertex(vc, e, x0, y1, z, u0, v0, light, 0, 0, nz);
        vertex(vc, e, x0, y0, z, u0, v1, light, 0, 0, nz);
        vertex(vc, e, x1, y0, z, u1, v1, light, 0, 0, nz);
        vertex(vc, e, x1, y1, z, u1, v0, light, 0, 0, nz);
    }

    private static void pageBlock(VertexConsumer vc, PoseStack.Pose e, float x0, float x1,
                                  float y0, float y1, float z0, float z1, float pageU,
                                  int light) {
        // The page face at z1 faces +z; the back and the four sides below reuse one small edge
        // patch.
        quadXY(vc, e, x0, x1, y0, y1, z1, pageU, 0f, pageU + 16f, 20f, light, 1f);
        float eu0 = 56.5f, eu1 = 59.5f, ev0 = 0.5f, ev1 = 3.5f;
        quadXY(vc, e, x0, x1, y0, y1, z0, eu0, ev0, eu1, ev1, light, -1f);
        side(vc, e, x0, y0, x1, y0, z0, z1, eu0, ev0, eu1, ev1, light, 0f, -1f);
        side(vc, e, x0, y1, x1, y1, z0, z1, eu0, ev0, eu1, ev1, light, 0f, 1f);
        side(vc, e, x0, y0, x0, y1, z0, z1, eu0, ev0, eu1, ev1, light, -1f, 0f);
        side(vc, e, x1, y0, x1, y1, z0, z1, eu0, ev0, eu1, ev1, light, 1f, 0f);
    }

    private static void side(VertexConsumer vc, PoseStack.Pose e, float xa, float ya,
                             float xb, float yb, float z0, float z1,
                             float u0, float v0, float u1, float v1, int light,
                             float nx, float ny) {
        // Builds a quad from edge a to edge b, spanning the depth from z1 to z0, with an in-plane
        // normal.
        vertex(vc, e, xa, ya, z1, u0, v0, light, nx, ny, 0);
        vertex(vc, e, xa, ya, z0, u0, v1, light, nx, ny, 0);
        vertex(vc, e, xb, yb, z0, u1, v1, light, nx, ny, 0);
        vertex(vc, e, xb, yb, z1, u1, v0, light, nx, ny, 0);
    }

    /**
     * Carte en deux volets : elle se déplie pendant les 16 premiers tics,
     * puis oscille légèrement sur un cycle de 60.
     */
    private static void map(PoseStack pose, MultiBufferSource buffers, Vec3 cam,
                            AbstractClientPlayer p, ContextLayer l, float partial,
                            int light, float ct) {
        float unfold;
        float f;
        // Before tick 16 the flaps unfold along a smoothstep; ct 8 gives u 0.5 and unfold 0.5, and
        // the sway phase stays at 0.
        if (ct < 16f) {
            float u = Mth.clamp(ct / 16f, 0f, 1f);
            unfold = u * u * (3f - 2f * u);
            f = 0f;
        } else {
            unfold = 1f;
            // After unfolding the phase loops every 60 ticks; ct 31 gives pi/2, so tilt is 58.5
            // and yaw is 3.
            f = (ct - 16f) % 60f / 60f * Mth.TWO_PI;
        }
        float tilt = 56f + 2.5f * Mth.sin(f);
        float yaw = 3f * Mth.sin(f);
        float hw = 5f;

        // This render type culls back faces, unlike the others here, so the recto and verso quads,
        // wound in opposite directions, each show from one side only.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutout(ATLAS));
        enterBody(pose, cam, p, l, partial);
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            pose.pushPose();
            bookFrame(pose, 0f, 17f, 6f, yaw, tilt);
            pose.scale(l.propScale, l.propScale, l.propScale);
            // At unfold 0 each flap is turned 90 degrees, in opposite directions, so both stand
            // folded; at 1 they lie flat side by side.
            pose.mulPose(Axis.YP.rotationDegrees(-sgn * 90f * (1f - unfold)));
            PoseStack.Pose e = pose.last();
            // Recto
            float xa = sgn < 0 ? -hw : 0f;
            float xb = sgn < 0 ? 0f : hw;
            float fu0 = sgn < 0 ? 64f : 80f;
            vertex(vc, e, xa, hw, 0f,  fu0, 0f, light, 0, 0, 1);
            vertex(vc, e, xa, -hw, 0f, fu0, 32f, light, 0, 0, 1);
            vertex(vc, e, xb, -hw, 0f, fu0 + 16f, 32f, light, 0, 0, 1);
            vertex(vc, e, xb, hw, 0f,  fu0 + 16f, 0f, light, 0, 0, 1);
            // Verso
            float bu0 = sgn < 0 ? 112f : 96f;
            vertex(vc, e, xb, hw, 0f,  bu0, 0f, light, 0, 0, -1);
            vertex(vc, e, xb, -hw, 0f, bu0, 32f, light, 0, 0, -1);
            vertex(vc, e, xa, -hw, 0f, bu0 + 16f, 32f, light, 0, 0, -1);
            vertex(vc, e, xa, hw, 0f,  bu0 + 16f, 0f, light, 0, 0, -1);
            pose.popPose();
        }
        // Pops the pose pushed by enterBody.
        pose.popPose();
    }

    /** Rampe smoothstep bornée entre a et b. */
    private static float seg(float t, float a, float b) {
        // Assumes a differs from b; for example t 16, a 10, b 22 gives u 0.5 and a result of 0.5.
        float u = Mth.clamp((t - a) / (b - a), 0f, 1f);
        return u * u * (3f - 2f * u);
    }
}
