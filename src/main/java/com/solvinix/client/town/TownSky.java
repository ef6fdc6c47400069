/*
 * Renders the sky aviators every frame. render asks SkyClient how many aviators to draw and, when
 * frustum culling is on, builds a clip matrix. draw then gives each aviator a tier: 0 is the full
 * model, 1 a simplified mesh, 2 a flat silhouette and 3 means skipped. The tier comes from
 * distance, per-tier quotas and culling; draw also fades alpha near the far limit and samples
 * light. Bodies are batched in an opaque pass, then a translucent pass, then shadows, additive
 * trails, and finally the spyglass and speech bubbles. Scratch vectors, REMAP, LIGHT and the text
 * buffer are shared static state, so these methods are not reentrant.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.solvinix.client.fx.FxRenderTypes;
import com.solvinix.client.sky.SkyAviator;
import com.solvinix.client.sky.SkyClient;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Rendu client des aviateurs du ciel : corps par tiers de distance, ailes, ombres,
 * traînées, longue-vue et bulles de texte.
 */
public final class TownSky {
    /**
     * No instances; every member is static.
     */
    private TownSky() {}

    /** Échelle du corps. */
    private static final float SCALE = 0.9375F;

    /** Distances de tiers ; hystérésis de ±2 blocs appliquée dans draw. */
    static final double A_D = 32, B_D = 96, C_MAX = 192, FADE_D = 16;

    /**
     * At most 3 aviators per frame get tier 0 and 6 get tier 1, filled in list order; any further
     * aviator falls through to the next tier even when it is close enough.
     */
    static final int A_MAX = 3, B_MAX = 6;

    /**
     * Vanilla shadow texture, drawn with the entityShadow render type in the shadow pass.
     */
    private static final ResourceLocation SHADOW_TEX =
            ResourceLocation.withDefaultNamespace("textures/misc/shadow.png");

    /**
     * Reused scratch rotation; each rotationX/Y/Z call overwrites it before it is handed to
     * mulPose.
     */
    private static final Quaternionf ROT = new Quaternionf();
    /**
     * Output of transformPosition in vtx, ribbonVtx and rv, read right after each call.
     */
    private static final Vector3f VEC = new Vector3f();
    /**
     * Current vertex normal; quad, topQuad and scarf set it before calling vtx or ribbonVtx, which
     * read it, so that order must hold.
     */
    private static final Vector3f NRM = new Vector3f();
    /**
     * Block cell whose light is sampled for the aviator being processed.
     */
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();
    /**
     * Single shared UV-remapping consumer, retargeted for each part and reset to a null delegate
     * at the end of emit.
     */
    private static final Remap REMAP = new Remap();
    /**
     * Combined clip matrix, rebuilt in render only when frustum is true; draw tests CULL_TEST only
     * under the same flag.
     */
    private static final Matrix4f CULL = new Matrix4f();
    private static final FrustumIntersection CULL_TEST = new FrustumIntersection();
    /**
     * Created on first use by spyglass or bubble, with an 8192-byte builder; draw flushes it once,
     * and only when text or an item was queued this frame.
     */
    private static MultiBufferSource.BufferSource textSource;
    /**
     * Cached spyglass stack, dropped by clear() and rebuilt lazily.
     */
    private static ItemStack spyglass;
    /**
     * One-time latch so a repeated failure logs only its first stack trace; it is never reset.
     */
    private static boolean loggedError;

    /** Lumière échantillonnée par aviateur, indexée comme la liste dessinée. */
    private static final int[] LIGHT = new int[12];

    /**
     * Per-frame entry point; partial is the tick interpolation fraction. It returns without
     * drawing when there is no level or player, or when SkyClient reports no aviators.
     */
    static void render(PoseStack pose, Camera camera, boolean frustum, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        try {
        // frame must run before draw, since draw reads SkyClient.drawn() and uses n as the number
        // of valid entries.
        int n = SkyClient.frame(mc, camera, partial);
        if (n <= 0) return;

        if (frustum) {
            // Projection × model-view × current pose maps the camera-relative boxes tested in draw
            // to clip space; CULL_TEST extracts its planes from that product.
            CULL.set(RenderSystem.getProjectionMatrix())
                    .mul(RenderSystem.getModelViewMatrix())
                    .mul(pose.last().pose());
            CULL_TEST.set(CULL);
        }
        draw(mc, pose, camera, frustum, partial, n);
        } catch (Throwable t) {
            // La passe ne doit jamais throw ; une seule trace dans le journal.
            if (!loggedError) { loggedError = true;
                LogUtils.getLogger().error("Ranks sky render error", t); }
        }
    }

    /**
     * Three phases: choose tiers, resolve skins and light; emit geometry pass by pass; flush the
     * shared text buffer.
     */
    private static void draw(Minecraft mc, PoseStack pose, Camera camera, boolean frustum,
                             float partial, int n) {
        SkyAviator[] list = SkyClient.drawn();
        Vec3 cam = camera.getPosition();
        // Far limit is the render distance in blocks, clamped to [32, 192]. For example, 8 chunks
        // gives 128, 2 chunks gives 32, and 16 chunks gives 256, which is capped to 192.
        double far = Math.min(C_MAX, Math.max(A_D,
                mc.options.getEffectiveRenderDistance() * 16.0));

        int nA = 0, nB = 0;
        boolean anyOpaque = false, anyFade = false;
        // Called once per frame before any slot lookup in slots().
        TownSkins.beginFrame(2);
        for (int i = 0; i < n; i++) {
            SkyAviator a = list[i];
            double d = Math.sqrt(a.d2);
            byte prev = a.tier, tier;
            // Hysteresis stops flicker at the boundary. An aviator that was tier 0 stays there up
            // to 34 blocks, while one arriving needs 30 or less. For example, d = 33 with prev 0
            // gives tier 0; with prev 1 it fails 33 ≤ 30 and passes the tier 1 test 33 ≤ 98. Tier
            // 1 uses 98 or 94 the same way, and a full quota pushes the aviator down a tier.
            if (d <= A_D + (prev == 0 ? 2 : -2) && nA < A_MAX) tier = 0;
            else if (d <= B_D + (prev <= 1 ? 2 : -2) && nB < B_MAX) tier = 1;
            else if (d <= far) tier = 2;
            else tier = 3;
            // Box around the feet, ±1.6 horizontally and −1.0 to +2.8 vertically, in
            // camera-relative coordinates to match CULL. A culled aviator does not use up a quota,
            // because the counters are incremented afterwards.
            if (tier < 3 && frustum && !CULL_TEST.testAab(
                    (float) (a.x - cam.x - 1.6), (float) (a.y - cam.y - 1.0), (float) (a.z - cam.z - 1.6),
                    (float) (a.x - cam.x + 1.6), (float) (a.y - cam.y + 2.8), (float) (a.z - cam.z + 1.6))) {
                tier = 3;
            }
            // Stored on the aviator so the next frame's hysteresis and every later pass here can
            // read it.
            a.tier = tier;
            if (tier == 3) continue;
            if (tier == 0) nA++; else if (tier == 1) nB++;
            // Linear fade over the last 16 blocks before far, multiplied into alpha in place. For
            // example, with far 128 and d 120, fade is 8/16 = 0.5.
            float fade = (float) Mth.clamp((far - d) / FADE_D, 0, 1);
            a.alpha *= fade;
            // Nearly invisible aviators are set to tier 3, so every later pass skips them.
            if (a.alpha <= 0.01F) { a.tier = 3; continue; }
            // The 0.99 threshold matches the filters of the two body passes, so each visible
            // aviator lands in exactly one of them.
            if (a.alpha >= 0.99F) anyOpaque = true; else anyFade = true;

            // Slots must be resolved here, because emit and silhouette read a.slot and
            // a.canvasSlot.
            slots(a);
            // Light is sampled one block above the feet.
            POS.set(Mth.floor(a.x), Mth.floor(a.y + 1), Mth.floor(a.z));
            LIGHT[i] = LevelRenderer.getLightColor(mc.level, POS);
        }

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Seconds of game time, from 20 ticks per second plus the partial tick, used to animate
        // the rig.
        double time = (mc.level.getGameTime() + partial) / 20.0;

        // --- corps : atlas opaque, puis atlas translucide, puis ombres ---
        if (anyOpaque) {
            // Opaque bodies are flushed first so the translucent batch blends over them; endBatch
            // draws each batch immediately.
            RenderType rt = RenderType.entityCutoutNoCull(TownSkins.ATLAS);
            VertexConsumer vc = buffers.getBuffer(rt);
            for (int i = 0; i < n; i++) if (list[i].tier < 3 && list[i].alpha >= 0.99F)
                emit(vc, pose, cam, list[i], LIGHT[i], time);
            buffers.endBatch(rt);
        }
        if (anyFade) {
            RenderType rt = RenderType.entityTranslucent(TownSkins.ATLAS);
            VertexConsumer vc = buffers.getBuffer(rt);
            for (int i = 0; i < n; i++) if (list[i].tier < 3 && list[i].alpha < 0.99F)
                emit(vc, pose, cam, list[i], LIGHT[i], time);
            buffers.endBatch(rt);
        }

        boolean anyShadow = false;
        // Shadows are drawn only for tier 0 and 1 aviators that are in a visit; this scan avoids
        // opening the shadow buffer when there are none.
        for (int i = 0; i < n; i++) if (list[i].tier <= 1 && list[i].inVisit) { anyShadow = true; break; }
        if (anyShadow) {
            RenderType st = RenderType.entityShadow(SHADOW_TEX);
            VertexConsumer svc = buffers.getBuffer(st);
            Matrix4f m = pose.last().pose();
            for (int i = 0; i < n; i++) if (list[i].tier <= 1 && list[i].inVisit)
                shadow(svc, m, cam, list[i]);
            buffers.endBatch(st);
        }

        // --- traînées, au-delà de 40 blocs ---
        trails(buffers, pose.last().pose(), cam, list, n);

        // --- longue-vue + bulles ---
        boolean anyText = false;
        // Spyglass and bubbles are drawn only for tier 0 aviators.
        for (int i = 0; i < n; i++) {
            SkyAviator a = list[i];
            if (a.tier != 0) continue;
            // Spyglass only during activity 0 of a visit, once its appearance scale propK has
            // started.
            if (a.inVisit && a.activity == 0 && a.propK > 0.01F) {
                spyglass(mc, pose, cam, a, LIGHT[i], time);
                anyText = true;
            }
            // Bubbles within 24 blocks, compared as squared distance (576).
            if (a.bubble != null && a.d2 <= 24 * 24) {
                bubble(mc.font, pose, camera, cam, a);
                anyText = true;
            }
        }
        // A single flush serves both the spyglass items and the bubble quads and text.
        if (anyText && textSource != null) textSource.endBatch();
    }

    /**
     * The skin key combines seed, metier and livery dyes; dyes are zeroed when there is no livery
     * (bgDye < 0), so the key ignores fgDye then. look is recomputed and the slot reset only when
     * the key changes or look is missing.
     */
    private static void slots(SkyAviator a) {
        boolean livery = a.bgDye >= 0;
        long key = TownSkins.key(a.seed, a.metier, false,
                livery, livery ? a.bgDye : 0, livery ? a.fgDye : 0, 0);
        if (a.skinKey != key || a.look == null) {
            a.skinKey = key;
            a.look = TownSkins.params(key);
            a.slot = 0;
        }
        // When touch fails for the cached slot and key, a slot is requested again for this tier.
        if (!TownSkins.touch(a.slot, key, a.tier)) a.slot = TownSkins.slot(key, a.tier);

        // Canevas des ailes : slot distinct de celui du skin.
        long ck = TownSkins.canvasKey(a.canvasId);
        // The wing canvas gets its own slot, checked the same way with its own key.
        if (!TownSkins.touch(a.canvasSlot, ck, a.tier)) a.canvasSlot = TownSkins.slot(ck, a.tier);
    }

    /** Place le modèle : pieds à la position, yaw, roulis, tangage puis échelle. */
    private static void transform(PoseStack pose, Vec3 cam, SkyAviator a, float s, double drop) {
        // Raises the pivot 0.9·s above the feet (plus drop), so yaw, roll and tilt turn around
        // mid-body; the translate after them undoes the lift.
        pose.translate(a.x - cam.x, a.y - cam.y + 0.9 * s + drop, a.z - cam.z);
        pose.mulPose(ROT.rotationY((180 - a.yaw) * Mth.DEG_TO_RAD));
        if (a.roll != 0) pose.mulPose(ROT.rotationZ(-a.roll * Mth.DEG_TO_RAD));
        if (a.tilt != 0) pose.mulPose(ROT.rotationX(-a.tilt * Mth.DEG_TO_RAD));
        pose.translate(0, -0.9F * s, 0);
        // The negative x/y scale and the −1.501 shift put the frame in ModelPart space, y pointing
        // down, as in vanilla living-entity rendering.
        pose.scale(-s, -s, s);
        pose.translate(0, -1.501F, 0);
    }

    /**
     * Poses the rig and wings for this aviator, then draws props, body and wings according to
     * tier. It is called only for tiers 0 to 2.
     */
    private static void emit(VertexConsumer vc, PoseStack pose, Vec3 cam,
                             SkyAviator a, int light, double time) {
        TownOutfit.Params look = (TownOutfit.Params) a.look;
        boolean slim = look != null && look.slim;
        TownModel.Rig r = TownModel.rig(slim);
        TownModel.poseSky(r, a.mode, a.k, time, a.walkPhase, a.walkAmp, a.seed,
                a.wave, a.headYaw, a.prevMode, a.prevW);
        TownModel.Wings w = TownModel.wings();
        TownModel.poseWings(w, a.spread, a.crouch, a.flutter);

        float s = SCALE;
        // Mode 9 lowers the body by (−0.75·0.9375 + 0.06) = −0.643 blocks, scaled by (1 − prevW).
        // prevW 0 gives the full drop and prevW 1 gives none.
        double drop = a.mode == 9 ? (-0.75 * s + 0.06) * (1 - a.prevW) : 0;

        // Alpha is clamped to 0..255 and packed over a white tint. For example, alpha 0.5 gives
        // 127, so color is 0x7FFFFFFF.
        int al = Math.max(0, Math.min(255, (int) (a.alpha * 255)));
        int color = (al << 24) | 0xFFFFFF;

        // Accessoires au sol pendant une activité, tier 0 seulement.
        if (a.tier == 0 && a.inVisit && a.propK > 0.01F && a.activity >= 2)
            groundProps(vc, pose, cam, a, light, al);

        pose.pushPose();
        transform(pose, cam, a, s, drop);

        // The silhouette returns early, so it pops the pose itself.
        if (a.tier == 2) { // silhouette plate
            silhouette(vc, pose, r, w, a, light, color);
            pose.popPose();
            return;
        }

        // Tier 0 : modèle complet remappé sur le slot du skin.
        if (a.tier == 0) {
            // The tier 0 body goes through REMAP, so the model's own UVs land in this aviator's
            // atlas slot.
            REMAP.target(vc, a.slot, false);
            r.root.render(pose, REMAP, light, OverlayTexture.NO_OVERLAY, color);
            TownModel.emitBrim(vc, pose, r, look, light, al);
        } else {
            // Tier 1 : maillage simplifié.
            TownTiersMesh.emit(vc, pose.last(), r, a.slot, light, color);
        }

        // Ailes attachées au corps, décalées de 0.125 en z
        pose.pushPose();
        // Wings inherit the body part's pose, so they follow its bend.
        r.body.translateAndRotate(pose); // les ailes suivent le corps
        pose.translate(0, 0, 0.125F);
        // Sans canevas chargé : teinte de repli.
        int wingTint = a.canvasSlot > 0 ? color : (al << 24) | canvasFallback(a);
        if (a.tier == 0) {
            // Plain mode pins the UV when there is no canvas, so the fallback tint shows flat.
            REMAP.target(vc, a.canvasSlot, a.canvasSlot <= 0);
            w.root.render(pose, REMAP, light, OverlayTexture.NO_OVERLAY, wingTint);
            scarf(vc, pose, a, light, al);
        } else {
            wingQuad(vc, pose, w.left, false, a.canvasSlot, light, wingTint);
            wingQuad(vc, pose, w.right, true, a.canvasSlot, light, wingTint);
        }
        pose.popPose();

        pose.popPose();
        // Drops the delegate so REMAP keeps no consumer past this aviator.
        REMAP.target(null, 0, false);
    }

    /** Repli si aucun canevas chargé : couleur de bannière, sinon teinte par défaut. */
    private static int canvasFallback(SkyAviator a) {
        // Returns RGB with a zero alpha byte; callers OR in their own alpha.
        return a.bgDye >= 0 ? TownSkins.bannerRgb(a.bgDye) : 0x00B89A6E;
    }

    /** Une aile en quad unique, UV = sous-rect du canevas. Dans l'espace du corps. */
    private static void wingQuad(VertexConsumer vc, PoseStack pose, ModelPart wing,
                                 boolean mirror, int canvasSlot, int light, int color) {
        // Quad coordinates are in pixels in the wing part's space; quad divides by 16. The wing is
        // 11 px wide and 21 px tall, at z 0.75.
        pose.pushPose();
        wing.translateAndRotate(pose);
        // Aile gauche étendue en -x ; droite miroir.
        float x0 = mirror ? -0.5F : -10.5F, x1 = mirror ? 10.5F : 0.5F;
        float u0, u1, v0, v1;
        // With a canvas, the quad samples a 5 × 10 px region starting 1 px into the slot, with u
        // measured over 1024 and v over 512. Mirroring swaps u0 and u1 so the right wing shows the
        // image flipped.
        if (canvasSlot > 0) {
            float su = TownSkins.slotU(canvasSlot), sv = TownSkins.slotV(canvasSlot);
            float uA = su + 1f / 1024f, uB = su + 6f / 1024f;
            u0 = mirror ? uB : uA;
            u1 = mirror ? uA : uB;
            v0 = sv + 1f / 512f;
            v1 = sv + 11f / 512f;
        } else {
            // Without a canvas, both corners share one UV point, so the quad shows only its tint.
            u0 = u1 = 0.0017089844F;
            v0 = v1 = 0.0034179688F;
        }
        quad(vc, pose.last(), x0, -0.5F, x1, 20.5F, 0.75F, u0, v0, u1, v1, light, color);
        pose.popPose();
    }

    /**
     * Transforms the −z normal by the pose's normal matrix into NRM, then emits four corners in
     * order (x0,y0), (x1,y0), (x1,y1), (x0,y1). Coordinates are in pixels.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float x0, float y0, float x1, float y1, float z,
                             float u0, float v0, float u1, float v1, int light, int color) {
        Matrix4f m = p.pose();
        p.normal().transform(0, 0, -1, NRM);
        vtx(vc, m, x0, y0, z, u0, v0, light, color);
        vtx(vc, m, x1, y0, z, u1, v0, light, color);
        vtx(vc, m, x1, y1, z, u1, v1, light, color);
        vtx(vc, m, x0, y1, z, u0, v1, light, color);
    }

    private static void vtx(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                            float u, float v, int light, int color) {
        // Pixels to blocks, then through the pose matrix.
        m.transformPosition(x / 16, y / 16, z / 16, VEC);
        vc.addVertex(VEC.x, VEC.y, VEC.z, color, u, v, OverlayTexture.NO_OVERLAY,
                light, NRM.x, NRM.y, NRM.z);
    }

    /** Silhouette plate du tier 2 : un quad pour le corps, un par aile. */
    private static void silhouette(VertexConsumer vc, PoseStack pose, TownModel.Rig r,
                                   TownModel.Wings w, SkyAviator a, int light, int color) {
        // The body silhouette samples a 4 × 6 px region at offset (10, 10) of the skin slot,
        // stretched over an 8 × 32 px quad (half a block by two blocks).
        float su = TownSkins.slotU(a.slot), sv = TownSkins.slotV(a.slot);
        float u0 = su + 10f / 1024f, u1 = su + 14f / 1024f;
        float v0 = sv + 10f / 512f, v1 = sv + 16f / 512f;
        quad(vc, pose.last(), -4, -8, 4, 24, 0, u0, v0, u1, v1, light, color);

        pose.pushPose();
        r.body.translateAndRotate(pose);
        pose.translate(0, 0, 0.125F);
        // Unsigned shift recovers the 0..255 alpha from the packed color.
        int al = color >>> 24;
        int wingTint = a.canvasSlot > 0 ? color : (al << 24) | canvasFallback(a);
        wingQuad(vc, pose, w.left, false, a.canvasSlot, light, wingTint);
        wingQuad(vc, pose, w.right, true, a.canvasSlot, light, wingTint);
        pose.popPose();
    }

    /** Écharpe : 3 segments qui ondulent selon le vent. */
    private static void scarf(VertexConsumer vc, PoseStack pose, SkyAviator a, int light, int al) {
        // Three 8 px segments are chained, each starting where the previous ended. The angle is 4°
        // plus up to 20° with wind, swinging ±28°·wind. With wind 0 each segment hangs at 4°,
        // which in y-down model space is about +7.98 px in y and +0.56 px in z.
        int col = (al << 24) | (a.scarfRgb & 0x00FFFFFF);
        Matrix4f m = pose.last().pose();
        // One fixed +z normal, moved into view space, is shared by every ribbon vertex.
        NRM.set(0, 0, 1);
        pose.last().normal().transform(NRM);
        float u = 0.0017089844F, v = 0.0034179688F;
        float px = 0, py = 0.5F, pz = 0.4F;             // point d'attache
        float base = 4 + 20f * a.scarfWind;
        for (int i = 0; i < 3; i++) {
            float ang = (base + a.scarfWind * 28f * (float) Math.sin(a.scarfPhase - i * 0.9)) * Mth.DEG_TO_RAD;
            // The sideways sway grows with segment index, so the tip moves most.
            float side = a.scarfWind * 3f * (float) Math.sin(a.scarfPhase * 0.7 - i * 1.3);
            float qx = px + side * (i + 1) / 3f;
            float qy = py + 8 * Mth.cos(ang);
            float qz = pz + 8 * Mth.sin(ang);
            // quad de 2 px de large autour du segment
            ribbonVtx(vc, m, px - 1, py, pz, u, v, light, col);
            ribbonVtx(vc, m, px + 1, py, pz, u, v, light, col);
            ribbonVtx(vc, m, qx + 1, qy, qz, u, v, light, col);
            ribbonVtx(vc, m, qx - 1, qy, qz, u, v, light, col);
            px = qx; py = qy; pz = qz;
        }
    }

    /**
     * Same as vtx, but the scarf sets NRM once for all segments.
     */
    private static void ribbonVtx(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                                  float u, float v, int light, int color) {
        m.transformPosition(x / 16, y / 16, z / 16, VEC);
        vc.addVertex(VEC.x, VEC.y, VEC.z, color, u, v, OverlayTexture.NO_OVERLAY,
                light, NRM.x, NRM.y, NRM.z);
    }

    /**
     * Accessoires posés au sol selon l'activité : chevalet et toile (activité 2),
     * sinon nappe à carreaux et panier. Échelle d'apparition propK.
     */
    private static void groundProps(VertexConsumer vc, PoseStack pose, Vec3 cam,
                                    SkyAviator a, int light, int al) {
        // The easel grows in height by propK, while the blanket grows in width and depth, so both
        // props rise from the ground.
        float k = a.propK;
        pose.pushPose();
        pose.translate(a.x - cam.x, a.y - cam.y, a.z - cam.z);   // aux pieds
        pose.mulPose(ROT.rotationY((180 - a.yaw) * Mth.DEG_TO_RAD));
        // Same axis flip as the body, so the y-down box coordinates work here too.
        pose.scale(-1, -1, 1);
        int A = al << 24;
        if (a.activity == 2) { // chevalet
            pose.translate(0, 0, -0.875);
            pose.scale(1, k, 1);
            PoseStack.Pose p = pose.last();
            TownModel.box(vc, p, -6.5F, -5.5F, -21, 0, -0.5F, 0.5F, A | 0x7A5834, light); // pied
            TownModel.box(vc, p, 5.5F, 6.5F, -21, 0, -0.5F, 0.5F, A | 0x7A5834, light);
            TownModel.box(vc, p, -0.5F, 0.5F, -18, 0, 5, 6, A | 0x5C4026, light);        // montant arrière
            TownModel.box(vc, p, -7, 7, -9, -8, -1.5F, 1.5F, A | 0x5C4026, light);       // traverse
            TownModel.box(vc, p, -6, 6, -20, -9, 0.5F, 1, A | 0xEDE3CC, light);          // toile
            TownModel.box(vc, p, -5.5F, 5.5F, -19.5F, -16, 1, 1.4F, A | 0x8FB8DE, light);
            TownModel.box(vc, p, -5.5F, 5.5F, -16, -12.5F, 1, 1.4F, A | 0x6E9A4A, light);
            TownModel.box(vc, p, -5.5F, 5.5F, -12.5F, -9.5F, 1, 1.4F, A | 0xC9A86A, light);
        } else { // nappe à carreaux 8×6 + panier
            pose.scale(k, 1, k);
            PoseStack.Pose p = pose.last();
            float y = -0.4F;
            // An 8 × 6 checker of 4 px cells covering x −16..16 and z −14..10; cell colour
            // alternates with the parity of cx + cz.
            for (int cz = 0; cz < 6; cz++) for (int cx = 0; cx < 8; cx++) {
                float x0 = -16 + cx * 4, z0 = -14 + cz * 4;
                int c = ((cx + cz) & 1) == 0 ? 0x00B8302A : 0x00F2E2B0;
                topQuad(vc, p, x0, x0 + 4, z0, z0 + 4, y, A | c, light);
            }
            TownModel.box(vc, p, 9, 15, -5, 0, -9, -5, A | 0xA0703A, light);          // panier
            TownModel.box(vc, p, 9.5F, 14.5F, -5.6F, -5, -8.5F, -5.5F, A | 0xF2E2B0, light);
            TownModel.box(vc, p, 9.7F, 10.7F, -9, -5, -7.5F, -6.5F, A | 0x7A5228, light);     // anse
            TownModel.box(vc, p, 13.3F, 14.3F, -9, -5, -7.5F, -6.5F, A | 0x7A5228, light);
            TownModel.box(vc, p, 9.5F, 14.5F, -10, -9, -7.5F, -6.5F, A | 0x7A5228, light);
        }
        pose.popPose();
    }

    /** Quad horizontal tourné vers le haut, UV fixe. */
    private static void topQuad(VertexConsumer vc, PoseStack.Pose p,
                                float x0, float x1, float z0, float z1, float y, int argb, int light) {
        Matrix4f m = p.pose();
        // Upward normal for all four corners; the corners go around the cell in one direction.
        p.normal().transform(0, 1, 0, NRM);
        float u = 0.0017089844F, v = 0.0034179688F;
        vtx(vc, m, x0, y, z0, u, v, light, argb);
        vtx(vc, m, x0, y, z1, u, v, light, argb);
        vtx(vc, m, x1, y, z1, u, v, light, argb);
        vtx(vc, m, x1, y, z0, u, v, light, argb);
    }

    /** Longue-vue tenue en main droite, mise à l'échelle par propK. */
    private static void spyglass(Minecraft mc, PoseStack pose, Vec3 cam,
                                 SkyAviator a, int light, double time) {
        // Both shared objects are created lazily on first use.
        if (textSource == null) textSource = MultiBufferSource.immediate(new ByteBufferBuilder(8192));
        if (spyglass == null) spyglass = new ItemStack(Items.SPYGLASS);

        TownOutfit.Params look = (TownOutfit.Params) a.look;
        // The rig is posed again with this aviator's values, so the hand matches the body drawn in
        // emit.
        TownModel.Rig r = TownModel.rig(look != null && look.slim);
        TownModel.poseSky(r, a.mode, a.k, time, a.walkPhase, a.walkAmp, a.seed,
                a.wave, a.headYaw, a.prevMode, a.prevW);

        pose.pushPose();
        transform(pose, cam, a, SCALE, 0);
        r.rArm.translateAndRotate(pose);
        // Turns the item from hand orientation to held-out orientation, then offsets it in pixels
        // before scaling by 1.2·propK.
        pose.mulPose(ROT.rotationX(-Mth.HALF_PI));
        pose.mulPose(ROT.rotationY(Mth.PI));
        pose.translate(1.0F / 16, 2.0F / 16, -10.0F / 16);
        float sc = 1.2F * a.propK;
        pose.scale(sc, sc, sc);
        // The item is rendered into textSource; the flush at the end of draw draws it.
        mc.getItemRenderer().renderStatic(spyglass, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                light, OverlayTexture.NO_OVERLAY, pose, textSource, mc.level, 0);
        pose.popPose();
    }

    /**
     * A 0.84-block square on the ground at the feet. Its alpha is half the aviator's alpha, and it
     * is skipped below 0.02, that is, aviator alpha under 0.04. The +0.015 lift keeps it off the
     * ground plane, and it uses full-bright light.
     */
    private static void shadow(VertexConsumer vc, Matrix4f m, Vec3 cam, SkyAviator a) {
        float r = 0.42F;
        float al = 0.5F * a.alpha;
        if (al < 0.02F) return;
        float x0 = (float) (a.x - cam.x) - r, x1 = (float) (a.x - cam.x) + r;
        float z0 = (float) (a.z - cam.z) - r, z1 = (float) (a.z - cam.z) + r;
        float y = (float) (a.y - cam.y) + 0.015F;
        int col = ((int) (al * 255) << 24) | 0xFFFFFF;
        vc.addVertex(m, x0, y, z0).setColor(col).setUv(0, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
        vc.addVertex(m, x0, y, z1).setColor(col).setUv(0, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
        vc.addVertex(m, x1, y, z1).setColor(col).setUv(1, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
        vc.addVertex(m, x1, y, z0).setColor(col).setUv(1, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
    }

    private static void trails(MultiBufferSource.BufferSource buffers, Matrix4f m, Vec3 cam,
                               SkyAviator[] list, int n) {
        // SkyClient.dayFactor() scales trail brightness.
        float night = SkyClient.dayFactor();
        boolean any = false;
        // Pre-scan so the additive buffer is opened only when some trail qualifies: beyond 40
        // blocks with at least 2 points.
        for (int i = 0; i < n; i++) if (list[i].tier < 3 && list[i].d2 > 40 * 40
                && SkyClient.trailCount(list[i]) >= 2) { any = true; break; }
        if (!any) return;

        VertexConsumer vc = buffers.getBuffer(FxRenderTypes.ADDITIVE);
        for (int i = 0; i < n; i++) {
            SkyAviator a = list[i];
            if (a.tier >= 3 || a.d2 <= 40 * 40) continue;
            int cnt = SkyClient.trailCount(a);
            if (cnt < 2) continue;
            float base = 0.25F * night * a.alpha;
            for (int side = 0; side < 2; side++) {
                for (int j = 0; j + 1 < cnt; j++) {
                    double[] p0 = SkyClient.trailPoint(a, j, side);
                    double x0 = p0[0], y0 = p0[1], z0 = p0[2];
                    double[] q = SkyClient.trailPoint(a, j + 1, side);
                    double x1 = q[0], y1 = q[1], z1 = q[2];
                    // Alpha falls linearly along the trail. With cnt 4, the three segments run
                    // from 1 to 0.75, 0.75 to 0.5 and 0.5 to 0.25 of base.
                    float a0 = base * (1 - (float) j / cnt), a1 = base * (1 - (float) (j + 1) / cnt);
                    // Half-width grows with distance, 0.05 + 0.002·d; at 100 blocks it is 0.25.
                    strip(vc, m, cam, x0, y0, z0, x1, y1, z1, 0.05 + 0.002 * Math.sqrt(a.d2), a0, a1);
                }
            }
        }
        buffers.endBatch(FxRenderTypes.ADDITIVE);
    }

    /** Ruban face caméra, demi-largeur hw ; alpha de a0 à a1 le long du segment. */
    private static void strip(VertexConsumer vc, Matrix4f m, Vec3 cam,
                              double x0, double y0, double z0, double x1, double y1, double z1,
                              double hw, float a0, float a1) {
        // The side vector is the segment tangent crossed with the vector toward the camera,
        // normalised and scaled by hw, so the ribbon faces the viewer.
        double tx = x1 - x0, ty = y1 - y0, tz = z1 - z0;
        double vx = cam.x - x0, vy = cam.y - y0, vz = cam.z - z0;
        double sx = ty * vz - tz * vy, sy = tz * vx - tx * vz, sz = tx * vy - ty * vx;
        double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // Skips segments of zero length or ones aimed straight at the camera, where the cross
        // product vanishes.
        if (len < 1e-6) return;
        sx = sx / len * hw; sy = sy / len * hw; sz = sz / len * hw;
        int c0 = (int) (Mth.clamp(a0, 0, 1) * 255), c1 = (int) (Mth.clamp(a1, 0, 1) * 255);
        // positions relatives à la caméra
        float ox = (float) cam.x, oy = (float) cam.y, oz = (float) cam.z;
        vc.addVertex(m, (float) (x0 + sx) - ox, (float) (y0 + sy) - oy, (float) (z0 + sz) - oz)
                .setColor(0xE8, 0xF4, 0xFF, c0);
        vc.addVertex(m, (float) (x0 - sx) - ox, (float) (y0 - sy) - oy, (float) (z0 - sz) - oz)
                .setColor(0xE8, 0xF4, 0xFF, c0);
        vc.addVertex(m, (float) (x1 - sx) - ox, (float) (y1 - sy) - oy, (float) (z1 - sz) - oz)
                .setColor(0xE8, 0xF4, 0xFF, c1);
        vc.addVertex(m, (float) (x1 + sx) - ox, (float) (y1 + sy) - oy, (float) (z1 + sz) - oz)
                .setColor(0xE8, 0xF4, 0xFF, c1);
    }

    /** Bulle de texte sur parchemin ; lignes découpées mises en cache sur l'aviateur. */
    private static void bubble(Font font, PoseStack pose, Camera camera, Vec3 cam, SkyAviator a) {
        // Fades in over 4 ticks and out over the last 6; k is the smaller of the two. For example,
        // 2 ticks after start gives kin 0.5.
        long now = SkyClient.ticks();
        float kin = Math.min(1f, (now - a.bubbleStart) / 4f);
        float kout = Math.min(1f, (a.bubbleUntil - now) / 6f);
        float k = Math.max(0f, Math.min(kin, kout));
        if (k <= 0.02F) return;

        // Wrapping at 150 px is cached on the aviator with the widest line and a 10 px height per
        // line, so split runs only while wrapped is null.
        if (a.wrapped == null) {
            List<FormattedCharSequence> lines = font.split(FormattedText.of(a.bubble), 150);
            int w = 0;
            for (FormattedCharSequence l : lines) w = Math.max(w, font.width(l));
            a.wrapped = lines;
            a.boxW = w;
            a.boxH = lines.size() * 10;
        }
        if (textSource == null) textSource = MultiBufferSource.immediate(new ByteBufferBuilder(8192));

        @SuppressWarnings("unchecked")
        List<FormattedCharSequence> lines = (List<FormattedCharSequence>) a.wrapped;
        double hx = a.x - cam.x, hy = a.y + 2.05 - cam.y, hz = a.z - cam.z;
        // Échelle réduite de près, bornée à [0.15, 1].
        double dist = Math.sqrt(hx * hx + hy * hy + hz * hz);
        // Near the camera the bubble shrinks: capK = dist/4.5, clamped to [0.15, 1]. At 2.25
        // blocks capK is 0.5. With k = 1 and capK = 1, sc is 0.02.
        float capK = (float) Math.max(0.15, Math.min(1.0, dist / 4.5));
        float sc = 0.02F * (0.85F + 0.15F * k) * capK;
        pose.pushPose();
        // Lifts the anchor by 7 text pixels so the bubble's tail bottom sits at the height set by
        // capK.
        pose.translate(hx, a.y + 2.05 + 0.1 * capK + 7 * sc - cam.y, hz);   // ancre au bord inférieur
        pose.mulPose(camera.rotation());                                     // toujours de face
        // Negative y makes text rows run downward, as Font expects.
        pose.scale(sc, -sc, sc);
        Matrix4f m = pose.last().pose();

        int w = a.boxW, h = a.boxH;
        // Padding is 4 px on each side; the box spans −h−3 to 3, so text starts at y = −h.
        float x0 = -w / 2f - 4, x1 = w / 2f + 4, y0 = -h - 3, y1 = 3;
        VertexConsumer bg = textSource.getBuffer(RenderType.textBackground());
        // The border and tail sit at z −1.2, behind the fill at −0.8, so the brown shows only as a
        // 1 px rim.
        rect(bg, m, x0 - 1, x1 + 1, y0 - 1, y1 + 1, -1.2F, 0xFF6B5034);     // liseré
        rect(bg, m, -3, 3, y1, y1 + 4, -1.2F, 0xFF6B5034);     // queue
        rect(bg, m, x0, x1, y0, y1, -0.8F, 0xFFE9DCB8);        // fond parchemin
        rect(bg, m, -2, 2, y1, y1 + 3, -0.8F, 0xFFE9DCB8);

        int ty = (int) y0 + 3;
        for (FormattedCharSequence l : lines) {
            // Each line is centred on its own width and drawn full-bright, without shadow.
            font.drawInBatch(l, -font.width(l) / 2f, ty, 0xFF3B2A1A,
                    false, m, textSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            ty += 10;
        }
        pose.popPose();
    }

    private static void rect(VertexConsumer vc, Matrix4f m,
                             float x0, float x1, float y0, float y1, float z, int argb) {
        // Unlike vtx, no division by 16: the coordinates are text pixels already scaled by the
        // bubble pose.
        rv(vc, m, x0, y1, z, argb); rv(vc, m, x1, y1, z, argb);
        rv(vc, m, x1, y0, z, argb); rv(vc, m, x0, y0, z, argb);
    }

    private static void rv(VertexConsumer vc, Matrix4f m, float x, float y, float z, int argb) {
        m.transformPosition(x, y, z, VEC);
        vc.addVertex(VEC.x, VEC.y, VEC.z).setColor(argb).setLight(0xF000F0);
    }

    /**
     * Drops only the cached spyglass stack; textSource is kept.
     */
    public static void clear() {
        spyglass = null;
    }

    /**
     * VertexConsumer qui remappe les UV d'un ModelPart dans le sous-rect de l'atlas
     * du slot courant ; en mode plain, UV fixe sur un pixel neutre.
     */
    private static final class Remap implements VertexConsumer {
        private VertexConsumer d;
        private float u0, v0;
        private boolean plain;

        /**
         * The slot origin is looked up on every call, including the reset in emit with slot 0.
         */
        void target(VertexConsumer d, int slot, boolean plain) {
            this.d = d;
            this.plain = plain;
            this.u0 = TownSkins.slotU(slot);
            this.v0 = TownSkins.slotV(slot);
        }

        /**
         * Scales the part's 0..1 UV by 2/64 in u and 2/32 in v, then offsets by the slot origin.
         * For example, u 0.5 becomes u0 + 1/64.
         */
        private float u(float u) { return plain ? 0.0017089844F : u0 + u * 2f / 64f; }
        private float v(float v) { return plain ? 0.0034179688F : v0 + v * 2f / 32f; }

        /**
         * Only this bulk call and setUv remap UVs; every other override forwards unchanged.
         */
        @Override public void addVertex(float x, float y, float z, int color, float u, float v,
                int overlay, int light, float nx, float ny, float nz) {
            d.addVertex(x, y, z, color, u(u), v(v), overlay, light, nx, ny, nz);
        }
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            d.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            d.setColor(r, g, b, a); return this; }
        @Override public VertexConsumer setUv(float u, float v) {
            d.setUv(u(u), v(v)); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { d.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { d.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            d.setNormal(x, y, z); return this; }
    }
}
