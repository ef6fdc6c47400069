package com.solvinix.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.solvinix.config.RanksClientConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side effect system: a list of active {@link FxEffect}s ticked on
 * client tick and rendered with the partial tick. Limits, distance and
 * quality come from {@link RanksClientConfig}.
 */
public final class ClientFx {
    private ClientFx() {
    }

    private static final List<FxEffect> EFFECTS = new ArrayList<>();
    /** Effects added since the last tick; merged into {@link #EFFECTS} at the start of the next tick. */
    private static final List<FxEffect> PENDING = new ArrayList<>();
    private static long tickCounter = 0;

    /**
     * Distance LOD multiplier from a squared distance: 0 beyond
     * {@link RanksClientConfig#maxDistance()}. Below ultra quality it is 1.0
     * within 40% of that distance, 0.5 within 70% and 0.25 beyond; at ultra
     * quality it is 1.0 within 70% and 0.5 beyond.
     */
    public static float lodFor(double distanceSq) {
        var maxD = com.solvinix.config.RanksClientConfig.maxDistance();
        // Comparing squared values avoids a square root. The argument must already be a squared
        // distance.
        if (distanceSq > maxD * maxD) {
            return 0f;
        }
        boolean ultra = com.solvinix.config.RanksClientConfig.quality() >= 3;
        // At ultra, full equals mid, so the 0.25 band never applies. Example with maxD 64 and
        // below ultra: 1.0 up to 25.6 blocks, 0.5 up to 44.8, 0.25 up to 64, and 0 beyond.
        double full = maxD * (ultra ? 0.7 : 0.4);
        double mid = maxD * 0.7;
        if (distanceSq <= full * full) {
            return 1f;
        }
        if (!ultra && !(distanceSq <= mid * mid)) {
            return 0.25f;
        }
        return 0.5f;
    }

    /**
     * Adds an effect with a LOD taken from the distance between the player
     * and the effect's anchor. {@code null} is ignored, as is any call made
     * without a level and player.
     *
     * <p>While a {@link #capture} is active, effects land in the capture
     * buffer at full LOD instead.</p>
     */
    public static void add(FxEffect e) {
        if (e == null) {
            return;
        }
        if (captureSink != null) {
            e.setLod(1f);
            captureSink.add(e);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        // LOD is fixed once here from the player's current position. It is not recomputed if the
        // player moves later.
        add(e, lodFor(mc.player.position().distanceToSqr(e.anchor())));
    }

    /**
     * Adds an effect at the given level-of-detail scale ({@code 0} skips it
     * entirely).
     */
    public static void add(FxEffect e, float lod) {
        if (e == null) {
            return;
        }
        if (captureSink != null) {
            e.setLod(1f);
            captureSink.add(e);
            return;
        }
        // Negative LODs are skipped too. While capturing, the lod argument is ignored and 1 is
        // used instead.
        if (lod <= 0f) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        e.setLod(lod);
        PENDING.add(e);
    }

    private static List<FxEffect> captureSink = null;
    private static Vec3[] captureBasis = null;

    /**
     * Runs {@code task} with every {@link #add} diverted into the returned
     * list instead of the active set; {@link #addAll} can add such a list
     * later. The (left, up) basis is exposed through {@link #captureBasis()}
     * for the duration of the task, or {@code null} if either is missing.
     */
    public static List<FxEffect> capture(Runnable task, Vec3 left, Vec3 up) {
        // Saving and restoring the previous sink and basis lets captures nest, and the finally
        // block means a throwing task never leaves later add calls diverted.
        List<FxEffect> prev = captureSink;
        Vec3[] prevBasis = captureBasis;
        List<FxEffect> out = new ArrayList<>();
        captureSink = out;
        captureBasis = left != null && up != null ? new Vec3[]{left, up} : null;
        try {
            task.run();
        } finally {
            captureSink = prev;
            captureBasis = prevBasis;
        }
        return out;
    }

    /** True while a {@link #capture} is collecting effects. */
    public static boolean capturing() {
        return captureSink != null;
    }

    /** The captured frame basis (left, up); non-null only while capturing with a basis. */
    public static Vec3[] captureBasis() {
        return captureBasis;
    }

    /** Adds every effect of the list; a {@code null} list is ignored. */
    public static void addAll(List<FxEffect> list) {
        if (list != null) {
            for (FxEffect e : list) {
                add(e);
            }
        }
    }

    public static void clear() {
        EFFECTS.clear();
        PENDING.clear();
    }

    public static int count() {
        return EFFECTS.size();
    }

    /**
     * The smooth client animation clock: ticks plus the frame's partial tick.
     */
    public static float time(float partialTick) {
        return tickCounter + partialTick;
    }

    public static void tick() {
        // The clock advances even while paused or without a level. time() keeps moving while
        // effects are frozen.
        tickCounter++;
        CameraShake.tick();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving a world drops both active and pending effects. tickCounter and capture state
            // are kept.
            clear();
            return;
        }
        // Effects don't advance while the game is paused.
        if (mc.isPaused()) {
            return;
        }

        int max = RanksClientConfig.maxEffects();
        // The merge happens before the cap, so a burst of new effects can push out older ones in
        // the same tick.
        if (!PENDING.isEmpty()) {
            EFFECTS.addAll(PENDING);
            PENDING.clear();
        }
        // Hard cap: drop the OLDEST effects so fresh ones keep animating.
        while (EFFECTS.size() > max) {
            // EFFECTS keeps insertion order, so index 0 is the oldest. A max of 0 or less empties
            // the list.
            EFFECTS.remove(0);
        }
        // Collect children into a pending buffer and only add them after the
        // iteration finishes, so adding a child can neither throw
        // ConcurrentModificationException nor be instantly ticked on the frame
        // it spawns.
        Iterator<FxEffect> it = EFFECTS.iterator();
        List<FxEffect> spawned = null;
        List<Float> spawnedLod = null;
        while (it.hasNext()) {
            FxEffect e = it.next();
            if (!e.tick()) {
                it.remove();
                // onFinish runs only after the effect has left EFFECTS. A null return means no
                // children.
                List<FxEffect> finished = e.onFinish();
                if (finished != null) {
                    if (spawned == null) {
                        spawned = new ArrayList<>();
                        spawnedLod = new ArrayList<>();
                    }
                for (FxEffect child : finished) {
                        spawned.add(child);
                        // Children inherit the parent's distance LOD.
                        spawnedLod.add(e.lod);
                    }
                }
            }
        }
        if (spawned != null) {
            for (int i = 0; i < spawned.size(); i++) {
                // Children go through add(e, lod), so they wait in PENDING and first tick on the
                // next tick. They are dropped if the player is gone.
                add(spawned.get(i), spawnedLod.get(i));
            }
        }
    }

    /**
     * Renders all active effects in one shared frame; an effect that throws
     * while rendering is removed and logged.
     */
    public static void render(PoseStack pose, Camera camera, float partialTick) {
        // With nothing to render, the pose push and batch flushes are skipped entirely.
        if (EFFECTS.isEmpty()) {
            return;
        }
        FxContext ctx = beginFrame(pose, camera, partialTick);
        Iterator<FxEffect> itFx = EFFECTS.iterator();
        while (itFx.hasNext()) {
            FxEffect e = itFx.next();
            try {
                // Only merged effects render. Anything still in PENDING appears after the next
                // unpaused tick.
                e.render(ctx);
            } catch (Throwable t) {
                // One bad effect must not break the whole overlay every frame.
                itFx.remove();
                LogUtils.getLogger().error("Ranks FX effect removed after a render error", t);
            }
        }
        // Balances the pushPose in beginFrame. Effects removed above still get the pop, because
        // removal happens inside the loop.
        pose.popPose();
        endFrame(ctx);
    }

    /**
     * Opens a shared FX render frame: pushes a camera-relative pose and
     * returns a context carrying the buffers, camera basis, quality and
     * animation clock. Pair with {@link #endFrame}; the caller pops the pose.
     */
    public static FxContext beginFrame(PoseStack pose, Camera camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Vec3 cam = camera.getPosition();
        Vector3f leftVec = camera.getLeftVector();
        Vector3f upVec = camera.getUpVector();
        Vec3 camLeft = new Vec3(leftVec.x(), leftVec.y(), leftVec.z());
        Vec3 camUp = new Vec3(upVec.x(), upVec.y(), upVec.z());
        pose.pushPose();
        // Shifting by the negative camera position lets effects draw in world coordinates.
        pose.translate(-cam.x, -cam.y, -cam.z);
        return new FxContext(pose, cam, camLeft, camUp, buffers, mc.font, partialTick,
                RanksClientConfig.quality(), RanksClientConfig.textured(), tickCounter + partialTick);
    }

    /**
     * Flushes the batches of a frame opened by {@link #beginFrame}: additive,
     * x-ray additive and translucent first, then the textured additive and
     * translucent batches used this frame, and finally any text.
     */
    public static void endFrame(FxContext ctx) {
        MultiBufferSource.BufferSource buffers = ctx.buffers;
        // Batches are drawn in flush order, so additive glow lands before translucent layers.
        buffers.endBatch(FxRenderTypes.ADDITIVE);
        buffers.endBatch(FxRenderTypes.ADDITIVE_XRAY);
        buffers.endBatch(FxRenderTypes.TRANSLUCENT);
        // Only textures recorded on the context are flushed here.
        for (ResourceLocation tex : ctx.usedTextures()) {
            buffers.endBatch(FxRenderTypes.additiveTex(tex));
        }
        for (ResourceLocation tex : ctx.usedSoftTextures()) {
            buffers.endBatch(FxRenderTypes.translucentTex(tex));
        }
        if (ctx.textUsed) {
            // The argument-less endBatch flushes everything still buffered, text included.
            buffers.endBatch();
        }
    }
}
