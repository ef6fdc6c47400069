/*
 * Draws the settlement's figures each world frame, after the sky, stock and decor effects. collect
 * gathers the placed, visible figures of the bourgs in the current dimension into pooled items,
 * sorts them nearest first and gives each a distance tier under per-tier budgets, then samples
 * light, skin slot, work prop and scene clip. draw emits full and simple meshes and impostor cards
 * in separate opaque and fading batches, then shadows, halos, letter marks and the text stack that
 * layoutText places. All per-frame state sits in static pools and scratch vectors, so the calls
 * must run on one thread in the order render, collect, draw, layoutText, marks, drawText.
 * renderGui poses one reusable preview figure in a GUI pose, and clear drops the pooled figure
 * references.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.solvinix.client.compat.IrisState;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxRenderTypes;
import com.solvinix.client.gesture.GestureFlatPose;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.town.sim.BlockRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The settlement's render pass: every bourg's figures, drawn by distance tier
 * (full mesh, simple mesh, impostor billboard), with shadows, halos, marks and
 * the text stack above the heads.
 */
public final class TownRenderer {
    private TownRenderer() {}

    /**
     * The game's own shadow texture; shadow() maps all of it onto each shadow quad.
     */
    private static final ResourceLocation SHADOW_TEX =
        ResourceLocation.withDefaultNamespace("textures/misc/shadow.png");

    static final double DRAW_D = 64.0;

    static final double LABEL_D = 6.0;

    // Figure size: adults and children.
    private static final float SCALE = 0.9375F;
    /**
     * scaleOf picks this for children; meshes, impostor cards, sit drops and GUI previews all
     * scale by it, while the shadow radius and head height use their own child values.
     */
    private static final float CHILD_SCALE = 0.62F;

    // Scene clips: range and per-frame count.
    static final double CLIP_D = 32.0;
    /**
     * collect gives clips to at most this many full-tier figures within CLIP_D; because ITEMS is
     * already sorted by then, these are the nearest ones.
     */
    static final int CLIP_MAX = 16;

    // Pooled per-frame draw items; only the references are reused.
    private static final class Item {
        /**
         * The figure this item draws this frame; clear() nulls it on every pooled item so the pool
         * keeps no figure alive.
         */
        TownClient.Fig f;
        /**
         * Interpolated world position, and the squared distance from the camera to a point 0.9
         * above the feet.
         */
        double x, y, z, d2;
        /**
         * Body yaw interpolated with rotLerp, and the fade alpha interpolated from alphaO; 0.99
         * and above counts as opaque.
         */
        float yaw, alpha;
        /**
         * Pose the rig in simple mode: true on any non-full tier, at low quality, or when
         * ClientFx's LOD factor is under 0.5; a scene clip sets it back to false.
         */
        boolean simple;
        byte tier;                  // LOD rung: 0 full, 1 simple, 2 impostor
        /**
         * Packed light after the light-carrier boost, used by mesh, impostor and shadow passes.
         */
        int light;
        int slot;                   // atlas slot
        /**
         * The work prop from TownProps.propOf, for the full tier only; 0 on other tiers.
         */
        int prop;
        GestureFlatPose.Out clip;   // scene clip driving the rig, clipW its weight
        float clipW;
        /**
         * World y of the head top: y + 2.05 for adults and y + 1.3 for children, set by
         * layoutText.
         */
        double headTop;
        /**
         * World y of the top of the whole text stack; marks bob above it.
         */
        double stackTop;
        /**
         * World y bases for the name tag, the request plate and the bubble; plate and bubble share
         * one base because only one of them shows.
         */
        double yTag, yReq, yBub;
        /**
         * tag: the hovered name tag shows; tagReqLine: the tag carries a second line with the
         * request; reqWant: the plate won one of the PLATE_MAX slots this frame.
         */
        boolean tag, tagReqLine, reqWant;
        /**
         * reqAll is the figure's request whatever its fade; req is set only once the plate fade
         * passes 0.02, and drawText reads req.
         */
        TownClient.RequestView reqAll, req;
        TownClient.Bubble bub;
        float capK, reqK, bubK;     // distance scale, request fade, bubble fade
    }
    /**
     * Grows to the largest figure count ever collected; collect reuses entries by index, so it
     * allocates only when a frame has more figures than any before.
     */
    private static final List<Item> POOL = new ArrayList<>();
    /**
     * This frame's drawn items, nearest first after collect; every pass in draw and layoutText
     * iterates it.
     */
    private static final List<Item> ITEMS = new ArrayList<>();
    /**
     * Used only by renderGui, to remap the preview rig's skin UVs into its atlas slot.
     */
    private static final SlotConsumer SLOT = new SlotConsumer();

    // Scratch, reused.
    private static final Quaternionf Q = new Quaternionf();
    /**
     * Shared centre vector: marks, halos and glow wedges read it, and vert() overwrites it, so no
     * caller may hold a value in it across those calls.
     */
    private static final Vector3f V = new Vector3f();
    /**
     * Half-size left and up offsets of the current card or glow, scaled copies of the camera's
     * axes.
     */
    private static final Vector3f L = new Vector3f();
    /**
     * Paired with L: the up half-extent of the current card or glow.
     */
    private static final Vector3f U = new Vector3f();
    /**
     * Mutable block position for light sampling and for the seat lookup in sitDrop.
     */
    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();
    /**
     * A private pose stack for halo, so the light prop's position is found without touching the
     * frame's pose stack.
     */
    private static final PoseStack LOCAL = new PoseStack();

    /** The frame's projection and view composition, for the frustum reject. */
    private static final Matrix4f CULL = new Matrix4f();
    /**
     * Set from CULL only when render gets a frustum; it tests camera-relative boxes, matching how
     * collect and bourgOut build theirs.
     */
    private static final FrustumIntersection CULL_TEST = new FrustumIntersection();

    /**
     * The default text target; fence() flushes it between layers so see-through backings and fills
     * land in order.
     */
    private static final TownTextBatch TEXT_BATCH = new TownTextBatch();
    /**
     * Created on the first frame that has a shader pack, with a 4096-byte buffer, and reused from
     * then on.
     */
    private static MultiBufferSource.BufferSource textImmediate;
    /**
     * The target drawText picks each frame; tagLine, request and bubble all write through it.
     */
    private static MultiBufferSource textSource = TEXT_BATCH;

    // A shader pack is in use this frame.
    private static boolean pack;

    // Render errors are logged once.
    private static boolean loggedError;

    /**
     * The dimension id of dimLevel as a string; rebuilt only when the level object changes, and
     * bourgs are matched against it by equals.
     */
    private static String dimCache = "";
    /**
     * Compared by identity, so a new level object, even of the same dimension, refreshes dimCache.
     */
    private static Object dimLevel;

    // Bench timing, read once per frame.
    private static boolean timing;

    /** The last frame's counts per tier. */
    private static int known, countA, countB, countC;
    /** The last frame's nanoseconds per tier. */
    private static long nsA, nsB, nsC;

    // Per-figure light sampling: resampled on a staggered clock, or every frame
    // for a short while after a block change.
    private static final long LIGHT_MS = 500;
    /**
     * After onBlockChanged, every figure resamples its light on each frame for this long.
     */
    private static final long LIGHT_DIRTY_MS = 300;
    /**
     * Millisecond clock until which light is resampled every frame; starting at 0, nothing is
     * forced before the first block change.
     */
    private static long lightDirtyUntil;

    // bourgOut results.
    private static final int B_IN = 0;
    /**
     * bourgOut returns these values as literals; collect treats 1 as range, which marks visible
     * figures not drawn, while 2 only resets their stacks.
     */
    private static final int B_FAR = 1;
    private static final int B_HIDDEN = 2;

    /** Range within which offer marks show. */
    static final double MARK_OFFER_D = 24;

    /**
     * @param frustum the frame's frustum, or null to skip frustum culling
     */
    public static void render(PoseStack pose, Camera camera, Frustum frustum, float pt) {
        final Minecraft mc = Minecraft.getInstance();
        // Without a level and a player nothing draws, not even the sky.
        if (mc.level != null && mc.player != null) {
            TownSky.render(pose, camera, frustum != null, pt);
            TownStockFx.render(mc.renderBuffers().bufferSource(), pose, camera, frustum);
            TownDecorFx.render(mc.renderBuffers().bufferSource(), pose, camera, frustum);
            // With no bourg at all, the figure passes and the rival and battle effects are skipped
            // too.
            if (!TownClient.any()) return;
            try {
                // Without a frustum CULL_TEST keeps the previous frame's planes, but then collect
                // and bourgOut never consult it.
                if (frustum != null) {
                    // Projection times model-view times the current pose, so boxes given relative
                    // to the camera test straight against the clip planes.
                    CULL.set(RenderSystem.getProjectionMatrix())
                        .mul(RenderSystem.getModelViewMatrix())
                        .mul(pose.last().pose());
                    CULL_TEST.set(CULL);
                }
                // Read once per frame so that the vertex sink and the text routing agree for the
                // whole frame.
                pack = IrisState.packInUse();
                TownVertexSink.SINK.pack = pack;
                // Timing is sampled once, so a toggle mid-frame cannot leave counters half-filled.
                timing = TownBenchClient.ON;
                long t0 = timing ? System.nanoTime() : 0L;
                // The partial tick is published for TownProps before collect asks it for any prop.
                TownProps.framePartial = pt;
                collect(mc, camera, frustum, pt);
                long dispatch = timing ? System.nanoTime() - t0 : 0L;
                // Rival and battle effects draw after collect, and also when ITEMS turns out
                // empty.
                TownRivalFx.render(mc.renderBuffers().bufferSource(), pose, camera, pt);
                TownBattleRenderer.render(mc.renderBuffers().bufferSource(), pose, camera, pt);
                // Per-tier nanoseconds are summed inside draw, so they restart at zero on each
                // frame.
                nsC = nsB = nsA = 0L;
                if (ITEMS.isEmpty()) {
                    lastTextMs = 0L;   // the next text frame starts with no elapsed time
                    // Reports the count of known figures but zero for each tier, plus the
                    // collection time.
                    if (timing) TownBenchClient.H.frame(known, 0, 0, 0, dispatch, 0L, 0L, 0L);
                    return;
                }
                final long t1 = timing ? System.nanoTime() : 0L;
                // draw then runs shadows, halos, text layout, marks and text after the meshes.
                draw(mc, pose, camera, pt);
                if (timing) TownBenchClient.H.frame(known, countA, countB, countC,
                    dispatch + System.nanoTime() - t1, nsA, nsB, nsC);
            } catch (final Throwable t) {
                if (!loggedError) {
                    loggedError = true;
                    LogUtils.getLogger().error("Ranks bourg render error", t);
                }
            }
        }
    }

    /**
     * Fills ITEMS with this frame's drawn figures and their tier, light, slot, prop and clip; it
     * also writes drawTier and stackH back onto the figures, so next frame's tier choice and text
     * layout see the decision.
     */
    private static void collect(Minecraft mc, Camera camera, Frustum frustum, float pt) {
        // Counts restart each frame; known counts every placed figure of a matching bourg,
        // including rejected ones.
        ITEMS.clear();
        countA = countB = countC = known = 0;
        // With bourgs hidden, ITEMS stays empty and render returns after the rival and battle
        // passes.
        if (!RanksClientConfig.bourgShow()) return;
        TownTiers.refresh(mc);
        // A total cap of zero or less draws no figure at all.
        final int cap = TownTiers.total;   // per-frame figure cap
        if (cap <= 0) return;
        // The dimension string is cached per level object rather than rebuilt each frame.
        if (dimLevel != mc.level) {
            dimLevel = mc.level;
            dimCache = mc.level.dimension().location().toString();
        }
        final Vec3 cam = camera.getPosition();
        final boolean lowQ = RanksClientConfig.quality() <= 0;
        // The collection cut-off: farD plus one block; a figure farther than this is marked not
        // drawn without ever reaching distTier.
        final double maxD = TownTiers.farD + 1.0;

        int used = 0;
        for (final TownClient.Bourg b : TownClient.bourgs()) {
            // Bourgs of other dimensions are skipped entirely and do not count as known.
            if (!b.dim.equals(dimCache)) continue;
            final int out = bourgOut(b, cam, maxD, frustum != null);
            // A non-zero result rejects the whole bourg: 1 (range) marks its visible figures tier
            // 3, and 2 (frustum) leaves their tiers as they were.
            if (out != 0) {
                skipBourg(b, pt, out == 1);
                continue;
            }
            for (final TownClient.Fig f : b.figs) {
                // Unplaced figures are ignored and not counted.
                if (!f.placed) continue;
                known++;
                final float alpha = Mth.lerp(pt, f.alphaO, f.alpha);
                // Fully faded figures: the stack is reset but drawTier is left untouched.
                if (alpha <= 0.01F) { f.stackH = 0.0F; continue; }
                final double x = Mth.lerp(pt, f.xo, f.x);
                final double y = Mth.lerp(pt, f.yo, f.y);
                final double z = Mth.lerp(pt, f.zo, f.z);
                // dy is measured from 0.9 above the feet, the offset the bourg boxes also use.
                final double dx = x - cam.x, dy = y + 0.9 - cam.y, dz = z - cam.z;
                final double d2 = dx * dx + dy * dy + dz * dz;
                if (d2 > maxD * maxD) { f.drawTier = 3; f.stackH = 0.0F; continue; }
                // A box 1.8 wide, from 0.2 below the feet to 2.6 above, relative to the camera;
                // figures outside it keep their previous drawTier.
                if (frustum != null && !CULL_TEST.testAab(
                    (float) (dx - 0.9), (float) (y - 0.2 - cam.y), (float) (dz - 0.9),
                    (float) (dx + 0.9), (float) (y + 2.6 - cam.y), (float) (dz + 0.9))) {
                    f.stackH = 0.0F;                       // off-screen
                    continue;
                }
                // Reuse the pooled item at this index, or grow the pool by one.
                Item it = used < POOL.size() ? POOL.get(used) : null;
                if (it == null) { it = new Item(); POOL.add(it); }
                used++;
                it.f = f; it.x = x; it.y = y; it.z = z; it.d2 = d2; it.alpha = alpha;
                // rotLerp interpolates across the ±180° wrap, so a turn from 179 to −179 goes
                // through 180 rather than 0.
                it.yaw = Mth.rotLerp(pt, f.bodyYawO, f.bodyYaw);
                ITEMS.add(it);
            }
        }
        // Tiers are given nearest first, so budgets go to the closest figures; the stable sort
        // keeps bourg order among equal distances.
        sortByDist();

        // Assign tiers nearest first; a full or simple rung that is over its
        // budget drops one rung, with some slack for figures already on it.
        int nA = 0, nB = 0, c = 0;
        // With fullN 32, slackA is 4: a figure already on the full tier keeps it until 36 full
        // figures are counted, while a newcomer is demoted at 32, so figures near the limit do not
        // flicker between rungs.
        final int slackA = 2 + TownTiers.fullN / 16, slackB = 2 + TownTiers.simpleN / 16;
        for (int idx = 0, n = ITEMS.size(); idx < n; idx++) {
            final Item it = ITEMS.get(idx);
            final TownClient.Fig f = it.f;
            final byte prev = f.drawTier;
            // distTier gets the previous tier as well as the distance.
            byte t = TownTiers.distTier(prev, Math.sqrt(it.d2));
            if (t == 0 && nA >= TownTiers.fullN && (prev != 0 || nA >= TownTiers.fullN + slackA)) t = 1;
            // A figure demoted from full can drop again to the impostor rung here when the simple
            // budget is spent too.
            if (t == 1 && nB >= TownTiers.simpleN && (prev != 1 || nB >= TownTiers.simpleN + slackB)) t = 2;
            // Past the total cap, every remaining figure is hidden, impostors included.
            if (t >= 3 || c >= cap) {
                // not drawn this frame
                f.drawTier = 3;
                continue;
            }
            // Impostors are counted directly; the full and simple totals are copied out after the
            // loop.
            if (t == 0) nA++; else if (t == 1) nB++; else countC++;
            f.drawTier = t;
            it.tier = t;
            // Only full-tier figures can pose fully, and low quality or a low LOD factor still
            // simplifies them.
            it.simple = t != 0 || lowQ || ClientFx.lodFor(it.d2) < 0.5F;
            // Compacts kept items toward the front in place; c never passes idx, so no item not
            // yet visited is overwritten.
            ITEMS.set(c++, it);
        }
        // Trailing entries are removed from the end, so each removal shifts nothing.
        for (int i = ITEMS.size() - 1; i >= c; i--) ITEMS.remove(i);
        countA = nA;
        countB = nB;

        // Light and skin slot, once per figure.
        TownSkins.beginFrame(TownTiers.composePerFrame);
        // One clock read serves every figure's light check this frame.
        final long now = Util.getMillis();
        // True while a recent block change still forces resampling.
        final boolean lightDirty = now < lightDirtyUntil;
        for (final Item it : ITEMS) {
            final TownClient.Fig f = it.f;
            // Light is sampled at the block one above the feet.
            final int lx = Mth.floor(it.x), ly = Mth.floor(it.y + 1.0), lz = Mth.floor(it.z);
            final long lp = BlockPos.asLong(lx, ly, lz);
            // Resample when the figure moves into another block, its staggered timer runs out, or
            // a block changed recently.
            if (lp != f.lightPos || now >= f.lightUntil || lightDirty) {
                MP.set(lx, ly, lz);
                f.lightRaw = LevelRenderer.getLightColor(mc.level, MP);
                f.lightPos = lp;
                // The id's low four bits add 0 to 240 ms; for example id 0x23 adds 3 × 16 = 48,
                // giving a 548 ms wait, so figures resample on different frames.
                f.lightUntil = now + LIGHT_MS + ((f.id & 0xF) * 16L);
            }
            // The raw sample stays cached on the figure; the carrier boost is applied again each
            // frame, so a flag change shows without resampling.
            int light = f.lightRaw;
            if ((f.flags & 0xC) != 0)                      // light carriers: block light at least 13
                light = LightTexture.pack(Math.max(LightTexture.block(light), 13), LightTexture.sky(light));
            it.light = light;
            // Long.MIN_VALUE marks a figure without a skin key; it draws from slot 0.
            if (f.skinKey == Long.MIN_VALUE) {
                it.slot = 0;
            } else if (TownSkins.touch(f.slot, f.skinKey, it.tier)) {
                it.slot = f.slot;                          // cached slot still valid
            } else {
                // Otherwise a slot is requested for the key at this tier and cached on the figure.
                it.slot = f.slot = TownSkins.slot(f.skinKey, it.tier);
            }
            // Only full-tier figures carry a work prop.
            it.prop = it.tier == 0 ? TownProps.propOf(f) : 0;
        }

        // Scene clips, for a limited number of near full-tier figures.
        int clips = 0;
        for (final Item it : ITEMS) {
            it.clip = null;
            it.clipW = 0.0F;
            // ITEMS is nearest first, so clips go to the closest full-tier figures within 32
            // blocks.
            if (clips >= CLIP_MAX || it.tier != 0 || it.d2 > CLIP_D * CLIP_D) continue;
            final GestureFlatPose.Out o = TownScenePlayer.rootOf(it.f);
            if (o == null) continue;
            // A weight of 0.001 or less counts as no clip; higher weights are capped at 1.
            final float w = TownScenePlayer.rootWeight(it.f);
            if (w <= 0.001F) continue;
            it.clip = o;
            it.clipW = Math.min(1.0F, w);
            // A clip needs the full rig, so the low-LOD simple flag is cancelled for this figure.
            it.simple = false;
            clips++;
        }
    }

    /**
     * A block changed: resample every figure's light for a short while instead
     * of waiting for the staggered clock.
     */
    public static void onBlockChanged() {
        // Each call moves the end to 300 ms after the latest change rather than adding time.
        lightDirtyUntil = Util.getMillis() + LIGHT_DIRTY_MS;
    }

    /** Whole-bourg rejection by box: 0 draw, 1 range, 2 frustum. */
    private static int bourgOut(TownClient.Bourg b, Vec3 cam, double maxD, boolean cull) {
        // A bourg without a box is never rejected here; its figures go through the per-figure
        // tests.
        if (!b.boxed) return 0;
        // Per axis, the distance from the camera to the nearest point of the box, 0 when the
        // camera is inside it on that axis; y is shifted by 0.9 as figure centres are.
        final double ex = Math.max(0.0, Math.max(b.bx0 - cam.x, cam.x - b.bx1));
        final double ez = Math.max(0.0, Math.max(b.bz0 - cam.z, cam.z - b.bz1));
        final double ey = Math.max(0.0, Math.max(b.by0 + 0.9 - cam.y, cam.y - (b.by1 + 0.9)));
        // A small relative and absolute slack keeps a box that touches exactly maxD from being
        // rejected by rounding.
        if (ex * ex + ey * ey + ez * ez > maxD * maxD * 1.0001 + 1.0e-6) return 1;
        if (!cull) return 0;
        // The frustum test on the box is only made when the whole box lies within range.
        final double fx = Math.max(Math.abs(b.bx0 - cam.x), Math.abs(b.bx1 - cam.x));
        final double fz = Math.max(Math.abs(b.bz0 - cam.z), Math.abs(b.bz1 - cam.z));
        final double fy = Math.max(Math.abs(b.by0 + 0.9 - cam.y), Math.abs(b.by1 + 0.9 - cam.y));
        // When part of the box lies past range, 0 is returned and each figure gets its own frustum
        // test instead.
        if (fx * fx + fy * fy + fz * fz > maxD * maxD * 0.9999 - 1.0e-6) return 0;
        // Padded by the same margins as each figure's box (0.9 sideways, 0.2 below, 2.6 above), so
        // this test never rejects a figure that the per-figure test would pass.
        return CULL_TEST.testAab((float) (b.bx0 - cam.x - 0.9), (float) (b.by0 - 0.2 - cam.y), (float) (b.bz0 - cam.z - 0.9),
            (float) (b.bx1 - cam.x + 0.9), (float) (b.by1 + 2.6 - cam.y), (float) (b.bz1 - cam.z + 0.9)) ? 0 : 2;
    }

    /** A rejected bourg: figures still count as known; their stacks reset. */
    private static void skipBourg(TownClient.Bourg b, float pt, boolean far) {
        // Unplaced figures are skipped as in collect, so known matches what collect would have
        // counted.
        for (final TownClient.Fig f : b.figs) {
            if (!f.placed) continue;
            known++;
            f.stackH = 0.0F;
            // Only a range reject sets tier 3, and only for figures not already faded; a frustum
            // reject keeps the tier, so the figure comes back on its rung.
            if (far && Mth.lerp(pt, f.alphaO, f.alpha) > 0.01F) f.drawTier = 3;
        }
    }

    /**
     * Bottom-up merge sort over {@link #ITEMS}, ascending by d2: two reusable arrays,
     * no allocation after the arrays reach capacity, and stable.
     */
    private static Item[] sortA = new Item[64], sortB = new Item[64];

    /**
     * Sorts ITEMS in place by d2, ascending.
     */
    private static void sortByDist() {
        final int n = ITEMS.size();
        // Empty or single lists are already sorted.
        if (n < 2) return;
        if (sortA.length < n) {
            // Capacity is the next power of two above n's top bit; for example n 100 gives 64 × 2
            // = 128, so the arrays grow only when the count passes a power of two.
            sortA = new Item[Integer.highestOneBit(n) << 1];
            sortB = new Item[sortA.length];
        }
        // Each pass merges from src into dst, then the two swap roles.
        Item[] src = sortA, dst = sortB;
        for (int i = 0; i < n; i++) src[i] = ITEMS.get(i);
        // Run width doubles each pass: runs of 1, 2, 4 and so on are merged in pairs.
        for (int w = 1; w < n; w <<= 1) {
            for (int lo = 0; lo < n; lo += w << 1) {
                // mid and hi are clamped to n, so the last run may be short or have no right half.
                final int mid = Math.min(lo + w, n);
                final int hi = Math.min(lo + (w << 1), n);
                // The right item is taken only when strictly closer, so equal distances keep their
                // original order, which makes the sort stable.
                int i = lo, j = mid, k = lo;
                while (i < mid && j < hi) dst[k++] = src[j].d2 < src[i].d2 ? src[j++] : src[i++];
                while (i < mid) dst[k++] = src[i++];
                while (j < hi) dst[k++] = src[j++];
            }
            // After the swap, src holds this pass's merged output.
            final Item[] t = src; src = dst; dst = t;
        }
        // Restore ITEMS and clear the scratch so it holds no items between frames.
        for (int i = 0; i < n; i++) { ITEMS.set(i, src[i]); src[i] = null; dst[i] = null; }
    }

    /** The posed rig, segmented when bent or driven by a scene clip. */
    private static TownModel.Rig posedRig(Item it, float pt, double t) {
        // Builds the rig that emit and halo both draw from.
        final TownClient.Fig f = it.f;
        final boolean slim = f.look != null && f.look.slim;
        // A scene clip always uses the segmented rig; otherwise the plain rig is tried first.
        TownModel.Rig r = it.clip != null ? TownModel.rigSeg(slim) : TownModel.rig(slim);
        TownModel.pose(r, f, pt, t, it.simple);
        // A plain rig that TownModel reports as bent after posing is rebuilt as a segmented rig; a
        // simple pose skips this.
        if (it.clip == null && !it.simple && TownModel.bent()) r = TownModel.segmented(TownModel.rigSeg(slim), it.f.child());
        // The last argument is false exactly when the clip is head-locked.
        if (it.clip != null) TownModel.applyClip(r, it.clip, it.clipW, it.clip.headLocked ? false : true);
        return r;
    }

    /**
     * Emits every batch for the items collect left, then lays out and draws marks and text.
     */
    private static void draw(Minecraft mc, PoseStack pose, Camera camera, float pt) {
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        final Vec3 cam = camera.getPosition();
        // Seconds of local client time at 20 ticks per second, with the partial tick; for example
        // 410 ticks and pt 0.5 give 20.525.
        final double t = (TownClient.localTicks() + pt) / 20.0;

        // Opaque and fading figures go in separate batches, meshes and impostors apart.
        boolean anyOpaque = false, anyFade = false, anyImp = false, anyImpFade = false;
        // The same 0.99 alpha threshold as emitTiers and the impostor loops splits opaque from
        // fading.
        for (final Item it : ITEMS) {
            final boolean op = it.alpha >= 0.99F;
            if (it.tier == 2) { if (op) anyImp = true; else anyImpFade = true; }
            else if (op) anyOpaque = true; else anyFade = true;
        }
        // Each batch ends right after it is emitted, so the cutout atlas draw finishes before the
        // translucent one starts.
        if (anyOpaque) {
            final RenderType rt = RenderType.entityCutoutNoCull(TownSkins.ATLAS);
            final VertexConsumer vc = buffers.getBuffer(rt);
            emitTiers(vc, pose, cam, pt, t, mc, true);
            buffers.endBatch(rt);
        }
        if (anyFade) {
            final RenderType rt = RenderType.entityTranslucent(TownSkins.ATLAS);
            final VertexConsumer vc = buffers.getBuffer(rt);
            emitTiers(vc, pose, cam, pt, t, mc, false);
            buffers.endBatch(rt);
        }
        // Impostor time is timed as a whole and added to the impostor tier.
        if (anyImp || anyImpFade) {
            final long c0 = timing ? System.nanoTime() : 0L;
            if (anyImp) {
                final RenderType rt = RenderType.entityCutoutNoCull(TownSkins.IMPOSTORS);
                final VertexConsumer vc = buffers.getBuffer(rt);
                for (final Item it : ITEMS) if (it.tier == 2 && it.alpha >= 0.99F) impostor(vc, pose.last(), cam, it, pt);
                buffers.endBatch(rt);
            }
            if (anyImpFade) {
                final RenderType rt = RenderType.entityTranslucent(TownSkins.IMPOSTORS);
                final VertexConsumer vc = buffers.getBuffer(rt);
                for (final Item it : ITEMS) if (it.tier == 2 && it.alpha < 0.99F) impostor(vc, pose.last(), cam, it, pt);
                buffers.endBatch(rt);
            }
            // Only the impostor passes are timed here; mesh tiers are timed inside emitTiers.
            if (timing) nsC += System.nanoTime() - c0;
        }

        // The mule draws between the figure meshes and the shadows.
        TownMule.render(buffers, pose, cam, pt, t);

        // Shadows: full tier, and simple tier within 40 blocks.
        final RenderType st = RenderType.entityShadow(SHADOW_TEX);
        // One shadow batch serves every shadowed figure.
        final VertexConsumer svc = buffers.getBuffer(st);
        // The frame's pose matrix; shadows, halos and marks all use it directly, without a push.
        final org.joml.Matrix4f m = pose.last().pose();
        for (final Item it : ITEMS) {
            // Simple figures farther than 40 blocks cast no shadow, and impostors never do.
            if (it.tier != 0 && !(it.tier == 1 && it.d2 < 40 * 40)) continue;
            shadow(svc, m, cam, it);
        }
        buffers.endBatch(st);

        // Halos around light carriers.
        boolean anyHalo = false;
        // Halos need the posed rig, so figures posed in simple mode are skipped; 0xC is the same
        // carrier mask as the light boost.
        for (final Item it : ITEMS) if (!it.simple && (it.f.flags & 0xC) != 0) { anyHalo = true; break; }
        if (anyHalo) {
            final VertexConsumer avc = buffers.getBuffer(FxRenderTypes.ADDITIVE);
            // Halo wedges are spread along the camera's left and up axes, so they always face the
            // viewer.
            final Vector3f left = camera.getLeftVector(), up = camera.getUpVector();
            for (final Item it : ITEMS) {
                if (!it.simple && (it.f.flags & 0xC) != 0) halo(avc, m, cam, it, left, up, t, pt);
            }
            buffers.endBatch(FxRenderTypes.ADDITIVE);
        }

        // Layout must come first: marks read stackTop, and drawText reads the positions and fades
        // it sets.
        layoutText(mc, camera);
        if (TownLetterClient.anyMarks()) marks(buffers, m, camera, cam, t);
        drawText(mc, pose, camera, pt);
    }

    /**
     * Letter marks above the figures: a small card plus an additive glow behind
     * it. Offer marks (kind 1) only show within {@link #MARK_OFFER_D}.
     */
    private static void marks(MultiBufferSource.BufferSource buffers,
                              org.joml.Matrix4f m, Camera camera, Vec3 cam, double t) {
        // A pre-scan opens no buffer when no mark would show: kind 2 always shows, and kind 1 only
        // within MARK_OFFER_D.
        boolean any = false;
        for (final Item it : ITEMS) {
            final byte k = TownLetterClient.markOf(it.f);
            if (k != 0 && (k == 2 || it.d2 <= MARK_OFFER_D * MARK_OFFER_D)) { any = true; break; }
        }
        if (!any) return;
        final Vector3f left = camera.getLeftVector(), up = camera.getUpVector();
        final RenderType rt = RenderType.entityCutoutNoCull(TownSkins.ATLAS);
        final VertexConsumer vc = buffers.getBuffer(rt);
        for (final Item it : ITEMS) {
            final byte k = TownLetterClient.markOf(it.f);
            if (k == 0 || (k == 1 && it.d2 > MARK_OFFER_D * MARK_OFFER_D)) continue;
            markCenter(it, cam, t);
            // A card 0.35 blocks across.
            final float hs = 0.175F;
            L.set(left).mul(hs); U.set(up).mul(hs);
            // One cell 1 texel wide and 2 tall in a 256-texel atlas: column 3 for kind 1, column 4
            // otherwise.
            final float u0 = k == 1 ? 3.0F / 256 : 4.0F / 256, u1 = u0 + 1.0F / 256;
            final float v0 = 0.0F, v1 = v0 + 2.0F / 256;
            // Alpha clamped to 0 to 255 in the top byte over white.
            final int a = Math.max(0, Math.min(255, (int) (it.alpha * 255))) << 24 | 0xFFFFFF;
            // Corners go left-up, right-up, right-down, left-down in the camera-facing plane.
            card(vc, m, V.x + L.x + U.x, V.y + L.y + U.y, V.z + L.z + U.z, u0, v0, a);
            card(vc, m, V.x - L.x + U.x, V.y - L.y + U.y, V.z - L.z + U.z, u1, v0, a);
            card(vc, m, V.x - L.x - U.x, V.y - L.y - U.y, V.z - L.z - U.z, u1, v1, a);
            card(vc, m, V.x + L.x - U.x, V.y + L.y - U.y, V.z + L.z - U.z, u0, v1, a);
        }
        // The card batch ends before the glow batch opens.
        buffers.endBatch(rt);
        // ...and the glow behind it, a little wider.
        final VertexConsumer avc = buffers.getBuffer(FxRenderTypes.ADDITIVE);
        for (final Item it : ITEMS) {
            final byte k = TownLetterClient.markOf(it.f);
            if (k == 0 || (k == 1 && it.d2 > MARK_OFFER_D * MARK_OFFER_D)) continue;
            // The centre is recomputed per item, since behind() changes V for each glow.
            markCenter(it, cam, t);
            behind();
            // Kind 2 glows wider than an offer mark.
            final float hs = k == 2 ? 0.42F : 0.30F;
            L.set(left).mul(hs); U.set(up).mul(hs);
            // The glow uses 40% of the figure's alpha for kind 2 and 25% for offers; for example
            // 1.0 gives 102 or 63.
            final int alpha = (int) (Math.min(1.0F, it.alpha) * (k == 2 ? 0.40F : 0.25F) * 255);
            // The four wedges around the centre form a diamond whose tips are the left, up, right
            // and down points.
            quadV(avc, m, V.x - L.x, V.y - L.y, V.z - L.z, V.x - U.x, V.y - U.y, V.z - U.z, 255, 205, 90, alpha);
            quadV(avc, m, V.x + U.x, V.y + U.y, V.z + U.z, V.x - L.x, V.y - L.y, V.z - L.z, 255, 205, 90, alpha);
            quadV(avc, m, V.x + L.x, V.y + L.y, V.z + L.z, V.x + U.x, V.y + U.y, V.z + U.z, 255, 205, 90, alpha);
            quadV(avc, m, V.x - U.x, V.y - U.y, V.z - U.z, V.x + L.x, V.y + L.y, V.z + L.z, 255, 205, 90, alpha);
        }
        buffers.endBatch(FxRenderTypes.ADDITIVE);
    }

    /** The mark's camera-relative centre, bobbing above the figure's text stack. */
    private static void markCenter(Item it, Vec3 cam, double t) {
        // Bobs by 0.05 blocks at 2.2 radians per second, with the phase offset by the figure id;
        // for example stackTop 66.0 puts the centre at 66.25 ± 0.05.
        final double top = it.stackTop + 0.25 + 0.05 * Math.sin(t * 2.2 + it.f.id);
        // Camera-relative, like every other vertex in these passes.
        V.set((float) (it.x - cam.x), (float) (top - cam.y), (float) (it.z - cam.z));
    }

    /** Push the centre slightly away from the eye, so the glow sits behind the card. */
    private static void behind() {
        // Scales V by 1 + 0.03 / len, which moves it 0.03 blocks farther along the eye ray; a
        // near-zero length is left alone to avoid dividing by it.
        final float len = V.length();
        if (len > 1.0e-4F) V.mul(1.0F + 0.03F / len);
    }

    /**
     * Scratch for transformed card and impostor vertices, kept apart from V so that transforming
     * does not overwrite the centre.
     */
    private static final Vector3f CV = new Vector3f();
    /**
     * One full-bright card vertex with an upward normal.
     */
    private static void card(VertexConsumer vc, org.joml.Matrix4f m,
                             float x, float y, float z, float u, float v, int argb) {
        m.transformPosition(x, y, z, CV);
        // 0xF000F0 is full block and sky light, so marks ignore world light.
        vc.addVertex(CV.x, CV.y, CV.z, argb, u, v, OverlayTexture.NO_OVERLAY, 0xF000F0, 0.0F, 1.0F, 0.0F);
    }

    private static float scaleOf(TownClient.Fig f) {
        // Adults 0.9375, children 0.62.
        return f.child() ? CHILD_SCALE : SCALE;
    }

    /**
     * Figure space to camera-relative world space; {@code yDrop} shifts the
     * figure vertically (used for sitting).
     */
    private static void transform(PoseStack pose, Vec3 cam, Item it, double yDrop) {
        // Shared by emit, emitSimple and halo, so props, halos and meshes all line up.
        final float s = scaleOf(it.f);
        // yDrop is negative when the figure sits, lowering it onto the seat.
        pose.translate(it.x - cam.x, it.y - cam.y + yDrop, it.z - cam.z);
        pose.mulPose(Q.rotationY((180.0F - it.yaw) * Mth.DEG_TO_RAD));
        // Mirrors x and y as the game's entity renderer does before drawing models; with the
        // −1.501 shift that follows, the model's origin lands at the feet.
        pose.scale(-s, -s, s);
        pose.translate(0.0F, -1.501F, 0.0F);
    }

    /** A full-tier figure with its brim, props and stripes; alpha rides the vertex colour. */
    private static void emit(VertexConsumer vc, PoseStack pose, Vec3 cam, Item it, float pt, double t, Minecraft mc) {
        final TownClient.Fig f = it.f;
        // The clip, bend and simple flags all come from posedRig.
        TownModel.Rig r = posedRig(it, pt, t);
        // Sitting drop, faded out as a scene clip takes over.
        final double drop = TownPose.sitting ? sitDrop(mc, it) * TownPose.sitK * (1.0F - it.clipW) : 0.0;
        // Alpha clamped to 0 to 255; it also goes to the brim, props and stripes.
        final int a = Math.max(0, Math.min(255, (int) (it.alpha * 255)));
        final int color = (a << 24) | 0xFFFFFF;
        // Every transform below is undone by the matching pop.
        pose.pushPose();
        transform(pose, cam, it, drop);
        final VertexConsumer batch = vc;
        // The shared vertex sink wraps the batch consumer; begin and end bracket every vertex of
        // this figure.
        vc = TownVertexSink.SINK.begin(batch);
        // Segmented rigs, bent or clip-driven, go through their own mesh path.
        if (r.segmented) TownFigureMesh.renderSeg(r, pose, vc, it.slot, it.light, OverlayTexture.NO_OVERLAY, color);
        else TownFigureMesh.render(r.root, pose, vc, it.slot, it.light, OverlayTexture.NO_OVERLAY, color);
        TownModel.emitBrim(vc, pose, r, f, it.light, a);
        // Counts the props drawn: a clip uses only its scene props, and otherwise garrison and war
        // props add up.
        final int sceneProps = it.clip != null
            ? TownSceneFx.emitProps(vc, pose, r, f, it.light, a)
            : TownGarrisonFx.emitProp(vc, pose, r, f, it.light, a)
                + TownPropsWar.emit(vc, pose, r, f, it.light, a);
        // The work prop only when no scene or garrison prop was drawn.
        if (it.prop != 0 && sceneProps == 0) TownProps.emitProp(vc, pose, r, f, it.prop, it.light, a);
        // Garrison gear, stripes and rival marks draw after the props, on every full-tier figure.
        TownProps.emitGarrison(vc, pose, r, f, it.light, a);
        TownStripes.emit(vc, pose, r, f, it.light, a);
        TownRivalFx.emitFigure(vc, pose, r, f, it.light, a);
        TownVertexSink.SINK.end();
        pose.popPose();
    }

    /** Full and simple tiers, either the opaque or the fading ones. */
    private static void emitTiers(VertexConsumer vc, PoseStack pose, Vec3 cam, float pt, double t, Minecraft mc, boolean opaque) {
        // Full-tier figures emit before simple ones in each batch; timing splits the time between
        // the two rungs and sums it over the opaque and fading calls.
        final long a0 = timing ? System.nanoTime() : 0L;
        for (final Item it : ITEMS) if (it.tier == 0 && (it.alpha >= 0.99F) == opaque) emit(vc, pose, cam, it, pt, t, mc);
        final long b0 = timing ? System.nanoTime() : 0L;
        for (final Item it : ITEMS) if (it.tier == 1 && (it.alpha >= 0.99F) == opaque) emitSimple(vc, pose, cam, it, pt, t, mc);
        if (timing) { final long b1 = System.nanoTime(); nsA += b0 - a0; nsB += b1 - b0; }
    }

    /** The simple tier: the posed rig through the simple mesh, no props. */
    private static void emitSimple(VertexConsumer vc, PoseStack pose, Vec3 cam, Item it, float pt, double t, Minecraft mc) {
        final TownClient.Fig f = it.f;
        // Always the plain rig in simple pose: never segmented and never clip-driven.
        final TownModel.Rig r = TownModel.rig(f.look != null && f.look.slim);
        TownModel.pose(r, f, pt, t, true);
        // Unlike emit, the sit drop is not scaled by clip weight, since simple figures never get a
        // clip.
        final double drop = TownPose.sitting ? sitDrop(mc, it) * TownPose.sitK : 0.0;
        final int a = Math.max(0, Math.min(255, (int) (it.alpha * 255)));
        pose.pushPose();
        transform(pose, cam, it, drop);
        // TownTiersMesh draws straight from the pose, with no brim or props.
        TownTiersMesh.emit(TownVertexSink.SINK.begin(vc), pose.last(), r, it.slot, it.light, (a << 24) | 0xFFFFFF);
        TownVertexSink.SINK.end();
        pose.popPose();
    }

    // The impostor's transformed normal, shared by impVert.
    private static final Vector3f IN = new Vector3f();

    /** A camera-facing impostor card, front or back sprite by the figure's heading. */
    private static void impostor(VertexConsumer vc, PoseStack.Pose p, Vec3 cam, Item it, float pt) {
        final TownClient.Fig f = it.f;
        // Horizontal offset from the camera to the figure.
        final float cx = (float) (it.x - cam.x), cz = (float) (it.z - cam.z);
        final float len = Mth.sqrt(cx * cx + cz * cz);
        // A figure straight above or below the camera has no horizontal direction, so no card is
        // drawn.
        if (len < 0.001F) return;
        final float vx = cx / len, vz = cz / len;
        // The card's right axis lies perpendicular to the view direction in the xz plane.
        final float rx = -vz, rz = vx;
        final float yr = it.yaw * Mth.DEG_TO_RAD;
        // The sign of the dot between the yaw heading (sin, −cos) and the view direction picks the
        // front sprite when it is not negative.
        final boolean front = Mth.sin(yr) * vx - Mth.cos(yr) * vz >= 0.0F;
        final float s = scaleOf(f);
        // Half-width 0.5 and height 2 blocks before scaling; for an adult that is 0.469 by 1.875.
        final float hw = 0.5F * s, h = 2.0F * s;
        final float amp = Mth.lerp(pt, f.walkAmpO, f.walkAmp);
        final double phase = f.walkPhaseO + (f.walkPhase - f.walkPhaseO) * pt;
        // The bob is half of |cos phase| times amplitude, divided by 28 and 16, then scaled; for
        // example amplitude 1 at the peak gives about 0.001 blocks for an adult, and amplitudes
        // under 0.01 give none.
        final float bob = amp > 0.01F ? 0.5F * (float) Math.abs(Math.cos(phase)) * amp / 28.0F / 16.0F * s : 0.0F;
        // The bob lowers the card's bottom and top together.
        final float y0 = (float) (it.y - cam.y) - bob, y1 = y0 + h;
        // Each slot cell holds the front and back sprites side by side, each 1/64 wide and 1/16
        // tall.
        final float u0 = TownSkins.impU(it.slot) + (front ? 0.0F : 1.0F / 64), u1 = u0 + 1.0F / 64;
        final float v0 = TownSkins.impV(it.slot), v1 = v0 + 1.0F / 16;
        final int a = Math.max(0, Math.min(255, (int) (it.alpha * 255)));
        final int color = (a << 24) | 0xFFFFFF;
        // The normal points horizontally back toward the camera, transformed once for all four
        // vertices.
        p.normal().transform(-vx, 0.0F, -vz, IN);
        final org.joml.Matrix4f m = p.pose();
        // The left and right bottom edges of the card, around the figure's centre.
        final float lx = cx - rx * hw, lz = cz - rz * hw;
        final float gx = cx + rx * hw, gz = cz + rz * hw;
        // Vertices go top-left, bottom-left, bottom-right, top-right.
        impVert(vc, m, lx, y1, lz, u0, v0, color, it.light);
        impVert(vc, m, lx, y0, lz, u0, v1, color, it.light);
        impVert(vc, m, gx, y0, gz, u1, v1, color, it.light);
        impVert(vc, m, gx, y1, gz, u1, v0, color, it.light);
    }

    private static void impVert(VertexConsumer vc, org.joml.Matrix4f m, float x, float y, float z, float u, float v, int color, int light) {
        m.transformPosition(x, y, z, CV);
        // Every impostor vertex shares the normal in IN.
        vc.addVertex(CV.x, CV.y, CV.z, color, u, v, OverlayTexture.NO_OVERLAY, light, IN.x, IN.y, IN.z);
    }

    /** How far to move the figure so its hips rest on the seat below it. */
    private static double sitDrop(Minecraft mc, Item it) {
        // The hips sit 0.75 model-heights up, scaled for children.
        final float s = scaleOf(it.f);
        final double hips = 0.75 * s;
        // Looks at the block half a block below the feet, where the seat would be.
        MP.set(Mth.floor(it.x), Mth.floor(it.y - 0.5), Mth.floor(it.z));
        final BlockState bs = mc.level.getBlockState(MP);
        final float sh = BlockRules.seatHeight(bs);
        // NaN means not a seat: the seat defaults to the feet, which gives a drop of −0.75·s +
        // 0.06.
        final double seat = Float.isNaN(sh) ? it.y : MP.getY() + sh;
        // Example: an adult at y 65.0 over a block at 64 with seat height 0.5 gives 64.5 − 65 −
        // 0.703 + 0.06 ≈ −1.14, before sitK scales it.
        return seat - it.y - hips + 0.06;
    }

    private static void shadow(VertexConsumer vc, org.joml.Matrix4f m, Vec3 cam, Item it) {
        // Shadow half-size in blocks: 0.3 for children, 0.42 for adults.
        final float r = it.f.child() ? 0.3F : 0.42F;
        // Half the figure's alpha; below 0.02 no quad is emitted.
        final float a = 0.5F * it.alpha;
        if (a < 0.02F) return;
        final float x0 = (float) (it.x - cam.x) - r, x1 = (float) (it.x - cam.x) + r;
        final float z0 = (float) (it.z - cam.z) - r, z1 = (float) (it.z - cam.z) + r;
        // Lifted 0.015 above the feet so the quad does not share depth with the ground.
        final float y = (float) (it.y - cam.y) + 0.015F;
        // Alpha in the top byte over white, so the texture supplies the darkness.
        final int col = (int) (a * 255.0F) << 24 | 0xFFFFFF;
        // Full bright with an upward normal; the texture's corners map to the quad's corners.
        vc.addVertex(m, x0, y, z0).setColor(col).setUv(0.0F, 0.0F).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT).setNormal(0.0F, 1.0F, 0.0F);
        vc.addVertex(m, x0, y, z1).setColor(col).setUv(0.0F, 1.0F).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT).setNormal(0.0F, 1.0F, 0.0F);
        vc.addVertex(m, x1, y, z1).setColor(col).setUv(1.0F, 1.0F).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT).setNormal(0.0F, 1.0F, 0.0F);
        vc.addVertex(m, x1, y, z0).setColor(col).setUv(1.0F, 0.0F).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT).setNormal(0.0F, 1.0F, 0.0F);
    }

    /** A flickering additive glow at the figure's light prop; torches (flag 8) burn larger and warmer. */
    private static void halo(VertexConsumer vc, org.joml.Matrix4f m, Vec3 cam, Item it, Vector3f left, Vector3f up, double t, float pt) {
        final TownClient.Fig f = it.f;
        // The rig is posed again here, apart from emit, to find where the light prop is held.
        final TownModel.Rig r = posedRig(it, pt, t);
        // LOCAL starts fresh for each figure, so one figure's transform never stacks on another's.
        LOCAL.setIdentity();
        transform(LOCAL, cam, it, 0.0);
        final boolean torch = (f.flags & 8) != 0;
        // Writes the light point, camera-relative, into V for the wedges below.
        TownProps.lightPos(LOCAL, r, torch, V);
        // Flicker of 0.85 ± 0.15 for torches and ± 0.045 otherwise, at 9 radians per second with
        // the phase offset by id.
        final float flick = 0.85F + 0.15F * (float) Math.sin(t * 9.0 + f.id) * (torch ? 1.0F : 0.3F);
        // Half-size in blocks: 0.55 for a torch, 0.42 otherwise, times the flicker.
        final float hs = (torch ? 0.55F : 0.42F) * flick;
        final int col = torch ? 0xFF9A3C : 0xFFC060;
        // Centre alpha; for example an opaque torch gets 0.42 × 255 = 107.
        final int alpha = (int) (Math.min(1.0F, it.alpha) * (torch ? 0.42F : 0.34F) * 255.0F);
        // Splits the RGB colour into channels for setColor.
        final int cr = col >> 16 & 0xFF, cg = col >> 8 & 0xFF, cb = col & 0xFF;
        L.set(left).mul(hs); U.set(up).mul(hs);
        quadV(vc, m, V.x - L.x, V.y - L.y, V.z - L.z, V.x - U.x, V.y - U.y, V.z - U.z, cr, cg, cb, alpha);
        quadV(vc, m, V.x + U.x, V.y + U.y, V.z + U.z, V.x - L.x, V.y - L.y, V.z - L.z, cr, cg, cb, alpha);
        quadV(vc, m, V.x + L.x, V.y + L.y, V.z + L.z, V.x + U.x, V.y + U.y, V.z + U.z, cr, cg, cb, alpha);
        quadV(vc, m, V.x - U.x, V.y - U.y, V.z - U.z, V.x + L.x, V.y + L.y, V.z + L.z, cr, cg, cb, alpha);
    }

    /** One glow wedge: solid at the centre V, fading to zero at the two outer points. */
    private static void quadV(VertexConsumer vc, org.joml.Matrix4f m, float ax, float ay, float az, float bx, float by, float bz,
                              int r, int g, int b, int a) {
        // The centre is emitted twice, as first and fourth corner, so each quad collapses to a
        // triangle fanning from V.
        vc.addVertex(m, V.x, V.y, V.z).setColor(r, g, b, a);
        vc.addVertex(m, ax, ay, az).setColor(r, g, b, 0);
        vc.addVertex(m, bx, by, bz).setColor(r, g, b, 0);
        vc.addVertex(m, V.x, V.y, V.z).setColor(r, g, b, a);
    }

    // Plate and bubble colours.
    private static final int PARCHMENT = 0xFFE9DCB8;
    private static final int PARCH_EDGE = 0xFF6B5034;
    private static final int INK = 0xFF3B2A1A;
    private static final int INK_GUIDE = 0xFF2F6B2A;
    private static final int INK_GUIDE_HI = 0xFF1E8A1E;
    /**
     * Wrap width in font pixels for bubble text.
     */
    private static final int BUBBLE_W = 150;
    // Requests not open to visitors are drawn grey.
    private static final int PARCH_GREY = 0xFFB9B4AA;
    /**
     * Ink for the count and visitors line on grey plates.
     */
    private static final int INK_DIM = 0xFF6E6252;

    /**
     * The second plate line for requests not open to visitors; plateBox widens the plate to fit
     * it.
     */
    private static final String FOR_VISITORS = "pour les visiteurs";
    /**
     * bubbleBox makes rumor bubbles fit the wider of the two guide labels, so switching label
     * never overflows.
     */
    private static final String GUIDE_ON = "[ Guider ]";
    private static final String GUIDE_DONE = "\u2714 Boussole reglee";

    // Request plates: candidate range when not aimed at, full range, and how many show at once.
    static final double PLATE_NEAR = 8.0, PLATE_FAR = 16.0;
    /**
     * At most this many request plates show at once, best candidates first.
     */
    static final int PLATE_MAX = 3;

    /**
     * Text scale reaches 1 at 4.5 blocks from the head and shrinks linearly when closer, down to
     * 0.15.
     */
    private static final double NEAR_CAP = 4.5;
    /**
     * Both gaps scale with capK, so the stack shrinks as the camera nears.
     */
    private static final double GAP0 = 0.04, GAP = 0.05;   // relative gap below head / between stacked lines

    // Request plate fade in and out, in milliseconds.
    private static final float FADE_IN_MS = 180, FADE_OUT_MS = 140;

    // Text scales per block, before the distance factor.
    private static final float S_TAG = 0.018F, S_PLATE = 0.020F, S_BUBBLE = 0.020F;

    /**
     * Layout counter; a figure whose textFrame is one behind was laid out on the previous frame.
     */
    private static int textFrame;
    /**
     * Zero means the next layout takes no elapsed time, so fades do not jump after a pause.
     */
    private static long lastTextMs;

    // Request plate candidates and the screen rects already occupied this frame.
    private static final int CAND_MAX = 8, OCC_MAX = 24;
    /**
     * Plate candidates sorted by key, lowest first; slots are nulled after each layout.
     */
    private static final Item[] CAND = new Item[CAND_MAX];
    /**
     * Sort keys parallel to CAND.
     */
    private static final double[] CAND_KEY = new double[CAND_MAX];
    /**
     * Live count of CAND entries.
     */
    private static int candN;
    /**
     * Screen rects as centre and half-extents, in units of distance over depth.
     */
    private static final float[] OCC = new float[OCC_MAX * 4];   // cx, cy, hw, hh per occupied rect
    /**
     * The owner of each rect, so a figure's own rects never block its plate.
     */
    private static final TownClient.Fig[] OCC_FIG = new TownClient.Fig[OCC_MAX];
    /**
     * Live count of occupied rects, up to OCC_MAX.
     */
    private static int occN;
    /**
     * Output of project(), read by overlaps() and occupy().
     */
    private static float bx, by, bw, bh;   // the last rect the projection wrote

    // Running joust scenes: figures near one show no request plate.
    private static final int JOUST_MAX = 8;
    /**
     * Figures within 8 blocks horizontally of a joust anchor get no plate.
     */
    private static final double JOUST_R = 8.0;
    /**
     * Anchor x and z pairs.
     */
    private static final double[] JOUST = new double[JOUST_MAX * 2];
    /**
     * Live count of anchors, up to JOUST_MAX.
     */
    private static int joustN;
    /**
     * The one reusable figure renderGui poses; clear() drops it.
     */
    private static TownClient.Fig preview;

    /**
     * Decide what each figure writes this frame: which line draws, where, and
     * how tall the stack is.
     */
    private static void layoutText(Minecraft mc, Camera camera) {
        // Sets every full-tier figure's stack positions, chooses which plates show, and steps the
        // plate fades.
        final Vec3 cam = camera.getPosition();
        final Font font = mc.font;
        final long now = Util.getMillis();
        // Elapsed time since the last text frame, clamped.
        final float dt = lastTextMs == 0L ? 0.0F : Math.max(0.0F, Math.min(34.0F, (float) (now - lastTextMs)));
        lastTextMs = now;
        // Pre-incremented, so the first frame is 1 and a new figure's zero never looks fresh.
        final int frame = ++textFrame;
        // Only the hovered figure gets a name tag.
        final TownClient.Fig hovered = TownInteract.hovered();
        final Vector3f fwd = camera.getLookVector();
        final Vector3f left = camera.getLeftVector();
        final Vector3f up = camera.getUpVector();
        candN = 0; occN = 0;
        // Anchors are gathered before the loop, which checks inJoust.
        joustAnchors();
        for (final Item it : ITEMS) {
            final TownClient.Fig f = it.f;
            // Head top is 2.05 above the feet for adults and 1.3 for children.
            it.headTop = it.y + (f.child() ? 1.3 : 2.05);
            it.stackTop = it.headTop;
            it.reqWant = false; it.tagReqLine = false; it.tag = false;
            it.req = null; it.reqAll = null; it.bub = null; it.reqK = 0.0F;
            // A figure missing from the last layout (culled, faded or on another tier) loses its
            // plate fade and selection, so its plate fades in again.
            final boolean fresh = f.textFrame == frame - 1;   // laid out last frame too
            f.textFrame = frame;
            // Only full-tier figures carry text, and others reset their text state.
            if (it.tier != 0) {
                f.reqFade = 0.0F; f.reqSel = false; f.stackH = 0.0F;
                continue;
            }
            if (!fresh) { f.reqFade = 0.0F; f.reqSel = false; }
            final double hx = it.x - cam.x, hy = it.headTop - cam.y, hz = it.z - cam.z;
            final double dist = Math.sqrt(hx * hx + hy * hy + hz * hz);
            // For example 2.25 blocks gives 0.5 and anything beyond 4.5 gives 1; under 0.675
            // blocks the scale clamps at 0.15.
            final float capK = (float) Math.max(0.15, Math.min(1.0, dist / NEAR_CAP));
            it.capK = capK;

            // Name tag only for the hovered figure within 7 blocks (49 = 7²) and only if it has a
            // label.
            it.tag = f == hovered && it.d2 <= 49.0 && f.label != null;
            final TownClient.Bubble b = f.bubble;
            // Bubbles within 20 blocks (400 = 20²), once their fade passes 0.02; the box is
            // measured once and cached.
            if (b != null && it.d2 <= 400.0) {
                final float k = bubbleK(b);
                if (k > 0.02F) { it.bub = b; it.bubK = k; bubbleBox(font, b); }
            }
            // Skips the lookup when the bourg has no requests.
            it.reqAll = (f.bourg.requests.isEmpty() ? null : TownClient.requestOf(f));
            // Plate size is measured once and cached on the request view.
            if (it.reqAll != null) plateBox(font, it.reqAll);

            // The stack climbs from the head: tag, then plate or bubble.
            double y = it.headTop + GAP0 * capK;
            // The tag's base sits just above the head.
            it.yTag = y;
            // The request rides as a second tag line whenever both a tag and a request exist.
            it.tagReqLine = it.tag && it.reqAll != null;
            if (it.tag) {
                y += tagH(it) + GAP * capK;
                int tw = font.width(f.label);
                if (it.tagReqLine) tw = Math.max(tw, font.width(it.reqAll.line));
                // Occupied width in blocks: the widest line plus 2 pixels, at tag scale.
                occupy(f, fwd, left, up, cam, it, it.yTag, tagH(it), (tw + 2) * S_TAG * capK);
            }
            // Plate and bubble start where the tag ends, or at the first gap if no tag shows.
            it.yReq = y; it.yBub = y;
            if (it.bub != null) {
                // A speaking figure shows its bubble instead of a plate.
                occupy(f, fwd, left, up, cam, it, it.yBub, bubbleH(it), (it.bub.boxW + 10) * bubbleS(it));
            } else if (it.reqAll != null && !(it.d2 > PLATE_FAR * PLATE_FAR) && (f.scene == null || f.scene.k == null) && !inJoust(it)) {
                final boolean aimed = f == hovered || aimed(it, cam, fwd);
                // Unaimed figures must be within 8 blocks to compete.
                if (aimed || it.d2 <= PLATE_NEAR * PLATE_NEAR) {
                    // Key is distance minus bonuses: hovered −1000, aimed −100, shown last frame
                    // −1.5; for example an aimed figure 12 blocks away keys −88 and beats an
                    // unaimed one at 3.
                    addCandidate(it, Math.sqrt(it.d2) - (f == hovered ? 1000.0 : aimed ? 100.0 : 0.0) - (f.reqSel ? 1.5 : 0.0));
                }
            }
        }

        // Best candidates first; a plate shows unless it overlaps a rect already taken.
        int shown = 0;
        for (int i = 0; i < candN && shown < PLATE_MAX; i++) {
            final Item it = CAND[i];
            final TownClient.RequestView r = it.reqAll;
            final float h = (r.plateH + 2) * S_PLATE * it.capK;
            final float w = (r.plateW + 2) * S_PLATE * it.capK;
            // A plate shows when its rect cannot be projected (behind the camera) or overlaps no
            // other figure's rect; for an unprojectable plate, occupy records nothing.
            if (!project(fwd, left, up, cam, it, it.yReq, h, w) || !overlaps(it.f)) {
                occupy(it.f, fwd, left, up, cam, it, it.yReq, h, w);
                it.reqWant = true;
                shown++;
            }
        }
        for (int i = 0; i < candN; i++) CAND[i] = null;   // hold no figure between frames
        // The occupier array is cleared too, so it holds no figure between frames.
        for (int i = 0; i < occN; i++) OCC_FIG[i] = null;

        // Fade the plates, then set each figure's stack top.
        for (final Item it : ITEMS) {
            // Non-full tiers were reset in the first loop.
            if (it.tier != 0) continue;
            final TownClient.Fig f = it.f;
            // Remembered for the next frame's candidate key and aim width.
            f.reqSel = it.reqWant;
            // A bubble or a missing request drops the fade to zero at once instead of fading out.
            if (it.reqAll != null && it.bub == null) {
                // At 16 ms frames the plate fades in over about 12 frames and out over about 9.
                if (it.reqWant) f.reqFade = Math.min(1.0F, f.reqFade + dt / FADE_IN_MS);
                else f.reqFade = Math.max(0.0F, f.reqFade - dt / FADE_OUT_MS);
            } else f.reqFade = 0.0F;
            // Smoothstep of the fade: 0.5 stays 0.5 and 0.25 becomes 0.156; req is set only once
            // the fade passes 0.02.
            if (f.reqFade > 0.02F) { final float e = f.reqFade; it.reqK = e * e * (3.0F - 2.0F * e); it.req = it.reqAll; }

            // Without tag, bubble or plate the stack height is zero.
            double top = it.headTop;
            if (it.tag) top = it.yTag + tagH(it);
            if (it.bub != null) top = it.yBub + bubbleH(it);
            else if (it.req != null) top = it.yReq + (it.req.plateH + 2) * plateS(it);
            it.stackTop = top;
            // stackH is read by aimed() on the next frame and reset to 0 whenever a figure is
            // skipped.
            f.stackH = (float) (top - it.headTop);
        }
    }

    /** Anchors of the running joust scenes (kinds 32 to 47) in this dimension. */
    private static void joustAnchors() {
        // Rebuilt on each layout from the current scene list.
        joustN = 0;
        // Without scenes or a synced clock, no figure is kept from its plate by a joust.
        if (!TownSceneClient.any() || !TownClock.synced()) return;
        final double T = TownClock.now();
        for (final TownClient.Bourg b : TownClient.bourgs()) {
            if (!b.dim.equals(dimCache)) continue;
            final List<TownSceneClient.Known> l = TownSceneClient.of(b.id);
            for (int i = 0; i < l.size() && joustN < JOUST_MAX; i++) {
                final TownSceneClient.Known k = l.get(i);
                final int kind = k.scene.kind();
                // Only kinds 32 through 47 count as jousts.
                if (kind < 32 || kind > 47) continue;
                // A scene counts from its start, or earlier when firstAt is negative, until its
                // end.
                if (T > k.end || T < k.scene.t0() + Math.min(0, k.firstAt)) continue;
                // Anchors past JOUST_MAX are dropped.
                JOUST[joustN * 2] = k.ax(b); JOUST[joustN * 2 + 1] = k.az(b); joustN++;
            }
        }
    }

    private static boolean inJoust(Item it) {
        for (int i = 0; i < joustN; i++) {
            // Horizontal distance only; height is ignored.
            final double dx = it.x - JOUST[i * 2], dz = it.z - JOUST[i * 2 + 1];
            if (dx * dx + dz * dz <= JOUST_R * JOUST_R) return true;
        }
        return false;
    }

    /** The bubble's fade: in over 4 ticks, out over the last 6. */
    private static float bubbleK(TownClient.Bubble b) {
        final long lt = TownClient.localTicks();
        // Local ticks are whole numbers, so the fade moves in steps; for example 2 ticks after
        // start gives 0.5.
        final float in = Math.min(1.0F, (lt - b.start) / 4.0F);
        final float out = Math.min(1.0F, (b.until - lt) / 6.0F);
        // The smaller of fade-in and fade-out wins, clamped at 0 after the end.
        return Math.max(0.0F, Math.min(in, out));
    }

    /** Wrap the bubble once (cached on it), sized to the widest line. */
    @SuppressWarnings("unchecked")
    private static void bubbleBox(Font font, TownClient.Bubble b) {
        // A negative boxW means not yet measured; the result stays cached on the bubble.
        if (b.boxW >= 0) return;
        // Wrapping is cached too, so bubble() reuses the same lines.
        if (b.wrapped == null) b.wrapped = font.split(FormattedText.of(b.text), BUBBLE_W);
        final List<FormattedCharSequence> lines = (List<FormattedCharSequence>) b.wrapped;
        int w = 0;
        for (final FormattedCharSequence l : lines) w = Math.max(w, font.width(l));
        // The guide line sits inside the bubble and is never wider than it.
        if (b.rumorPlace != null) w = Math.max(w, Math.max(font.width(GUIDE_ON), font.width(GUIDE_DONE)));
        // 10 pixels per line plus 12 for the guide line; for example 3 lines with a rumor give 42.
        b.boxH = lines.size() * 10 + (b.rumorPlace != null ? 12 : 0);
        b.boxW = w;
    }

    private static void plateBox(Font font, TownClient.RequestView r) {
        // A negative plateW means not yet measured.
        if (r.plateW >= 0) return;
        // 21 pixels for the icon, then the count text and 4 of margin; for example a 20-pixel
        // count gives 45.
        int pw = 21 + font.width(r.countText) + 4, ph = 20;
        if (!r.forVisitors) {
            pw = Math.max(pw, font.width(FOR_VISITORS) + 6);   // the second line must fit
            // A second line raises the plate from 20 to 30 pixels.
            ph = 30;
        }
        r.plateH = ph; r.plateW = pw;
    }

    /**
     * Height in blocks: 10 pixels, or 20 with the request line, at tag scale.
     */
    private static double tagH(Item it) { return (it.tagReqLine ? 20 : 10) * S_TAG * it.capK; }

    /**
     * The bubble grows from 85% to full size as it fades in.
     */
    private static float bubbleS(Item it) { return S_BUBBLE * (0.85F + 0.15F * it.bubK) * it.capK; }

    /**
     * Adds 11 pixels to boxH for the bubble's padding and tail.
     */
    private static double bubbleH(Item it) { return (it.bub.boxH + 11) * bubbleS(it); }

    /**
     * Includes the fade, so a fading plate shrinks as well as dims.
     */
    private static float plateS(Item it) { return S_PLATE * it.capK * it.reqK; }

    /**
     * Whether the view ray passes through the figure's body column (at least
     * 0.5 blocks wide, wider when its plate shows), with a tolerance growing
     * with distance.
     */
    private static boolean aimed(Item it, Vec3 cam, Vector3f fwd) {
        final TownClient.Fig f = it.f;
        double top = it.headTop;
        double half = 0.5;
        // A shown plate widens the column to half its plate width and raises the top by last
        // frame's stack height.
        if (f.reqSel) { top += f.stackH; half = Math.max(half, (it.reqAll.plateW + 2) * S_PLATE * it.capK * 0.5); }
        // Half the column height, so the test aims at the column's middle.
        final double mid = (top - it.y) * 0.5;
        final double cx = it.x - cam.x, cy = it.y + mid - cam.y, cz = it.z - cam.z;
        // t is the distance along the view ray to the column's middle.
        final double t = cx * fwd.x() + cy * fwd.y() + cz * fwd.z();
        // Targets within half a block of the camera plane, or behind it, never count.
        if (t <= 0.5) return false;
        // The offset from the ray to the column's middle, at right angles to the ray.
        final double px = cx - fwd.x() * t, py = cy - fwd.y() * t, pz = cz - fwd.z() * t;
        // Tolerance grows 0.02 per block; for example 0.3 at 15 blocks.
        final double tol = 0.02 * t;
        final double r = half + tol;
        // The horizontal miss must fall within the radius, and the vertical within half height
        // plus 0.2.
        return px * px + pz * pz <= r * r && Math.abs(py) <= mid + 0.2 + tol;
    }

    // Keeps the CAND_MAX lowest keys, sorted by insertion.
    private static void addCandidate(Item it, double key) {
        int i;
        if (candN == CAND_MAX) {
            // When the list is full, a key no lower than the worst is dropped; otherwise the worst
            // is replaced.
            if (CAND_KEY[CAND_MAX - 1] <= key) return;
            i = CAND_MAX - 1;
        } else i = candN++;
        // Shifts larger keys right; equal keys keep earlier candidates first.
        for (; i > 0 && CAND_KEY[i - 1] > key; i--) { CAND[i] = CAND[i - 1]; CAND_KEY[i] = CAND_KEY[i - 1]; }
        CAND[i] = it; CAND_KEY[i] = key;
    }

    /**
     * Project one cell to view space; writes {@code bx, by, bw, bh} (centre and
     * half-extents divided by depth). False when the cell is behind the camera.
     */
    private static boolean project(Vector3f fwd, Vector3f left, Vector3f up, Vec3 cam, Item it, double y0, double h, double w) {
        // The cell's centre, relative to the camera, halfway up its height.
        final double cx = it.x - cam.x, cy = y0 + h * 0.5 - cam.y, cz = it.z - cam.z;
        final double depth = cx * fwd.x() + cy * fwd.y() + cz * fwd.z();
        if (depth < 0.2) return false;   // behind, or essentially on the plane
        // Screen position is left and up over depth, a perspective divide with no field-of-view
        // scale; rects are only compared with each other, so that shared scale does not matter.
        bx = (float) ((cx * left.x() + cy * left.y() + cz * left.z()) / depth);
        by = (float) ((cx * up.x() + cy * up.y() + cz * up.z()) / depth);
        // Half-extents shrink with depth, like the centre.
        bw = (float) (w * 0.5 / depth);
        bh = (float) (h * 0.5 / depth);
        return true;
    }

    // The last projected rect against every other figure's occupied rect.
    private static boolean overlaps(TownClient.Fig self) {
        for (int i = 0; i < occN; i++) {
            // A figure's own tag or bubble never blocks its plate.
            if (OCC_FIG[i] == self) continue;
            final int o = i * 4;
            // Two rects overlap when their centre distance is less than the sum of half-extents on
            // both axes.
            if (Math.abs(bx - OCC[o]) < bw + OCC[o + 2] && Math.abs(by - OCC[o + 1]) < bh + OCC[o + 3]) return true;
        }
        return false;
    }

    private static void occupy(TownClient.Fig f, Vector3f fwd, Vector3f left, Vector3f up, Vec3 cam, Item it, double y0, double h, double w) {
        // Rects past OCC_MAX or behind the camera are not recorded, so they block nothing.
        if (occN >= OCC_MAX || !project(fwd, left, up, cam, it, y0, h, w)) return;
        final int o = occN * 4;
        OCC[o] = bx; OCC[o + 1] = by; OCC[o + 2] = bw; OCC[o + 3] = bh;
        OCC_FIG[occN++] = f;
    }

    /** The figures' text stacks: name tags, request plates and bubbles. */
    private static void drawText(Minecraft mc, PoseStack pose, Camera camera, float pt) {
        final Vec3 cam = camera.getPosition();
        final Font font = mc.font;
        boolean any = false;
        // Under a shader pack the text goes through its own immediate buffer.
        if (pack && textImmediate == null)
            textImmediate = MultiBufferSource.immediate(new ByteBufferBuilder(4096));
        // Text batches and fences follow the source chosen here for the whole frame.
        textSource = pack ? textImmediate : TEXT_BATCH;
        for (final Item it : ITEMS) {
            if (it.tier != 0) continue;
            // Figures with no tag, visible plate or bubble draw no text.
            if (!it.tag && it.req == null && it.bub == null) continue;
            any = true;
            if (it.tag) {
                // Fences flush batched text between the backing pass, the fill and the second
                // line, so each layer lands in order.
                fence();
                final float s = S_TAG * it.capK;
                pose.pushPose();
                // The origin is lifted by 9 text pixels at tag scale.
                pose.translate(it.x - cam.x, it.yTag + s * 9.0F - cam.y, it.z - cam.z);
                pose.mulPose(camera.rotation());
                // y is flipped so text runs downward in pixels, as the font draws it.
                pose.scale(s, -s, s);
                final org.joml.Matrix4f m = pose.last().pose();
                final int a = (int) (it.alpha * 255);
                // With a request line, the name moves up one line (−10) and the request takes y 0.
                tagLine(font, m, it.f.label, it.tagReqLine ? -10 : 0, a);
                fence();
                if (it.tagReqLine) { tagLine(font, m, it.reqAll.line, 0, a); fence(); }
                pose.popPose();
            }
            if (it.req != null) request(mc, font, pose, camera, cam, it, it.req);
            if (it.bub != null) bubble(font, pose, camera, cam, it, it.bub);
        }
        // The final flush happens only if some figure wrote text.
        if (any) {
            if (textSource == TEXT_BATCH) TEXT_BATCH.endBatch();
            else textImmediate.endBatch();
        }
    }

    // Flushes the batched text; the immediate buffer needs no fence.
    private static void fence() {
        // With a shader pack, drawText's single endBatch flushes everything at the end.
        if (textSource == TEXT_BATCH) TEXT_BATCH.endBatch();
    }

    /** One name tag line: a see-through backing pass, then the normal fill. */
    private static void tagLine(Font font, org.joml.Matrix4f m, String s, int y, int a) {
        // Centred: the line starts half its cached width left of the origin.
        final float w = -TownTextCache.width(font, s) / 2.0F;
        // See-through pass at a sixth of the alpha, with a parchment backing capped at 216 alpha,
        // so the tag shows through blocks.
        TownTextCache.draw(font, s, w, y, (a / 6 << 24) | 0x3B2A1A, m, textSource, Font.DisplayMode.SEE_THROUGH, (Math.min(a, 216) << 24) | 0xE9DCB8, LightTexture.FULL_BRIGHT);
        // The normal pass then draws full-alpha ink with no backing.
        TownTextCache.draw(font, s, w, y, (a << 24) | 0x3B2A1A, m, textSource, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
    }

    /** The request plate: icon, count, and the visitors line when not open to visitors. */
    private static void request(Minecraft mc, Font font, PoseStack pose, Camera camera, Vec3 cam, Item it, TownClient.RequestView req) {
        // plateS includes the fade, so a fading plate shrinks.
        final float sc = plateS(it);
        // Nearly faded plates draw nothing.
        if (sc <= 0.0005F) return;
        final int pw = req.plateW, ph = req.plateH;
        pose.pushPose();
        // The plate's bottom sits one scaled pixel above yReq.
        pose.translate(it.x - cam.x, it.yReq + sc - cam.y, it.z - cam.z);
        pose.mulPose(camera.rotation());
        pose.scale(sc, -sc, sc);
        final org.joml.Matrix4f m = pose.last().pose();

        // Plate in pixels, centred on x, spanning from −ph up to 0.
        final float x0 = -pw / 2.0F, x1 = pw / 2.0F;
        final float y0 = -ph, y1 = 0.0F;
        final int plate = req.forVisitors ? PARCHMENT : PARCH_GREY;
        final VertexConsumer bg = textSource.getBuffer(RenderType.textBackground());
        // The edge is one pixel larger and sits further back (z −1.2) than the fill (−0.8), so it
        // shows only as a border.
        rect(bg, m, x0 - 1, x1 + 1, y0 - 1, y1 + 1, -1.2F, PARCH_EDGE);
        rect(bg, m, x0, x1, y0, y1, -0.8F, plate);

        // The icon's top-left corner, 2 pixels inside the plate.
        final int iconX = (int) x0 + 2, iconY = (int) y0 + 2;
        // The count text sits to the right of the 16-pixel icon.
        TownTextCache.draw(font, req.countText, iconX + 19, iconY + 5, req.forVisitors ? INK : INK_DIM, m, textSource, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        if (!req.forVisitors) TownTextCache.draw(font, FOR_VISITORS, -TownTextCache.width(font, FOR_VISITORS) / 2.0F, iconY + 18, INK_DIM, m, textSource, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);

        // The item icon, drawn into the same buffer as the text.
        pose.translate(iconX + 8, iconY + 8, 0.5F);
        // A 16-pixel icon centred on (iconX + 8, iconY + 8), y flipped back for the item renderer
        // and nearly flat in depth.
        pose.scale(16, -16, 0.5F);
        // Rendered into textSource, so it flushes with the text.
        mc.getItemRenderer().renderStatic(req.icon, ItemDisplayContext.GUI, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, pose, textSource, mc.level, 0);
        pose.popPose();
    }

    /** The wrapped bubble with its tail and, for a rumor, the guide line inside it. */
    @SuppressWarnings("unchecked")
    private static void bubble(Font font, PoseStack pose, Camera camera, Vec3 cam, Item it, TownClient.Bubble b) {
        final List<FormattedCharSequence> lines = (List<FormattedCharSequence>) b.wrapped;
        // The label reflects whether the guide is already set.
        final String guide = b.rumorPlace == null ? null : b.guided ? GUIDE_DONE : GUIDE_ON;
        final int w = b.boxW, h = b.boxH;
        final float s = bubbleS(it);
        // One scale for drawing and for the guide's hit box.
        final float sc = s;
        // The origin is 7 scaled pixels above yBub.
        final double y = it.yBub + s * 7.0F;

        pose.pushPose();
        pose.translate(it.x - cam.x, y - cam.y, it.z - cam.z);
        pose.mulPose(camera.rotation());
        pose.scale(sc, -sc, sc);
        final org.joml.Matrix4f m = pose.last().pose();

        // 4 pixels of side padding; 3 above the text and 3 below.
        final float x0 = -w / 2.0F - 4, x1 = w / 2.0F + 4;
        final float y0 = -h - 3, y1 = 3.0F;
        final VertexConsumer bg = textSource.getBuffer(RenderType.textBackground());
        rect(bg, m, x0 - 1, x1 + 1, y0 - 1, y1 + 1, -1.2F, PARCH_EDGE);
        rect(bg, m, -3.0F, 3.0F, y1, y1 + 4, -1.2F, PARCH_EDGE);     // the tail
        rect(bg, m, x0, x1, y0, y1, -0.8F, PARCHMENT);
        // The inner tail in parchment over the edge-coloured tail closes the border where the tail
        // meets the box.
        rect(bg, m, -2.0F, 2.0F, y1, y1 + 3, -0.8F, PARCHMENT);

        // Text starts 3 pixels below the box top.
        int ty = (int) y0 + 3;
        // The guide line's pixel row, right after the wrapped lines.
        final int gty = ty + lines.size() * 10;
        final int gw = guide == null ? 0 : TownTextCache.width(font, guide);
        if (guide != null && b.guideHover && !b.guided)          // hovered guide link gets a highlight
            rect(bg, m, -gw / 2.0F - 2, gw / 2.0F + 2, gty + 1, gty + 11, -0.4F, 0xFFD6E8B0);
        for (final FormattedCharSequence l : lines) {
            TownTextCache.draw(font, l, -TownTextCache.width(font, l) / 2.0F, ty, INK, m, textSource, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            ty += 10;
        }
        if (guide != null) {
            // Once guided, the plain guide ink; hover brightens only a link that is not yet
            // guided.
            final int col = b.guided ? INK_GUIDE : b.guideHover ? INK_GUIDE_HI : INK_GUIDE;
            TownTextCache.draw(font, guide, -gw / 2.0F, ty + 2, col, m, textSource, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            // The guide line's hit box in world space, along the camera's up vector.
            final Vector3f up = camera.getUpVector();
            // Centre of the guide line in pixels: ty + 2 + 4.5.
            final float cy = ty + 6.5F;
            // The hit box centre is offset from the text origin along camera up by −cy pixels at
            // scale; pixel y grows downward, hence the sign.
            b.guideX = it.x + up.x() * (-cy * sc);
            b.guideY = y + up.y() * (-cy * sc);
            b.guideZ = it.z + up.z() * (-cy * sc);
            // Half-width with 3 pixels of margin, in blocks.
            b.guideHalfW = (gw / 2.0F + 3.0F) * sc;
            b.guideHalfH = 6.5F * sc;
        }
        pose.popPose();
    }

    private static void rect(VertexConsumer vc, org.joml.Matrix4f m, float x0, float x1, float y0, float y1, float z, int argb) {
        // Four corners in order around the rectangle; only position, colour and light are written.
        vert(vc, m, x0, y1, z, argb);
        vert(vc, m, x1, y1, z, argb);
        vert(vc, m, x1, y0, z, argb);
        vert(vc, m, x0, y0, z, argb);
    }

    private static void vert(VertexConsumer vc, org.joml.Matrix4f m, float x, float y, float z, int argb) {
        // Uses V as scratch, so any value a caller left in V is lost.
        m.transformPosition(x, y, z, V);
        vc.addVertex(V.x, V.y, V.z).setColor(argb).setLight(LightTexture.FULL_BRIGHT);
    }

    /** Draw one settlement figure in the current GUI pose. */
    public static void renderGui(net.minecraft.client.gui.GuiGraphics g,
                                 int x, int y, float size, int seed, int metier, int bg, int fg, float yaw) {
        // Builds a skin key from seed, trade and colours, with no gear.
        renderGui(g, x, y, size, seed, metier, TownSkins.key(seed, metier, false, bg, fg), 0, yaw);
    }

    /** Draw one settlement figure in the current GUI pose, by skin key and gear. */
    static void renderGui(net.minecraft.client.gui.GuiGraphics g, int x, int y, float size, int seed, int metier, long key, int gear, float yaw) {
        // One preview figure is reused, tied to a dummy bourg with id Integer.MIN_VALUE.
        if (preview == null) preview = new TownClient.Fig(new TownClient.Bourg(Integer.MIN_VALUE), 0);
        final TownClient.Fig f = preview;
        // A non-zero uniform enables garrison gear.
        final int uniform = TownSkins.garrisonOf(key);
        f.gSkin = (short) uniform;
        // Gear keeps its low five bits only when there is a uniform.
        f.gGear = uniform != 0 ? gear & 0x1F : 0;
        f.gState = -1;
        // Look params are recomputed only when the key changes.
        if (f.skinKey != key) {
            f.skinKey = key;
            f.seed = seed;
            f.metier = TownIds.metier(metier);
            f.look = TownSkins.params(key);
        }
        // Activity 12 for trade 6 or a uniform, 14 otherwise.
        f.act = metier == 6 || uniform != 0 ? 12 : 14;
        f.actWO = 1.0F; f.actW = 1.0F;
        // Standing still, so posing adds no walk swing.
        f.walking = false; f.walkAmpO = 0.0F; f.walkAmp = 0.0F;
        final int slot = TownSkins.slotGui(key);
        final TownModel.Rig r = TownModel.rig(f.look.slim);
        // Seconds with the frame's partial tick, as in draw.
        final double t = (TownClient.localTicks() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false)) / 20.0;
        // Posed with partial 1, so current values are used instead of interpolated ones.
        TownModel.pose(r, f, 1.0F, t, false);

        final PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 120.0F);
        // z is negated and a half turn about Z follows, turning the figure upright in GUI
        // coordinates.
        pose.scale(size, size, -size);
        pose.mulPose(Q.rotationZ((float) Math.PI));
        final float s = scaleOf(f);
        pose.mulPose(Q.rotationY((180.0F - yaw) * Mth.DEG_TO_RAD));
        // Then the same mirror and foot shift as transform.
        pose.scale(-s, -s, s);
        pose.translate(0.0F, -1.501F, 0.0F);

        // Inventory-style lighting for the duration of the draw.
        Lighting.setupForEntityInInventory();
        final MultiBufferSource.BufferSource src = g.bufferSource();
        final VertexConsumer vc = src.getBuffer(RenderType.entityCutoutNoCull(TownSkins.ATLAS));
        // SLOT remaps the rig's skin UVs into the GUI slot; brim, props and stripes write to vc
        // directly.
        SLOT.target(vc, slot);
        // Full bright and opaque white.
        r.root.render(pose, SLOT, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        TownModel.emitBrim(vc, pose, r, f, 0xF000F0, 255);
        final int prop = TownProps.propOf(f);
        if (prop != 0) TownProps.emitProp(vc, pose, r, f, prop, 0xF000F0, 255);
        TownProps.emitGarrison(vc, pose, r, f, 0xF000F0, 255);
        TownStripes.emit(vc, pose, r, f, 0xF000F0, 255);
        // Detaches, so SLOT holds no buffer after the call.
        SLOT.target(null, 0);
        // Flushes now, before the lighting is switched back.
        g.flush();

        // Switches lighting back to the 3D item setup.
        Lighting.setupFor3DItems();
        pose.popPose();
    }

    static void clear() {
        // Drops this frame's items and cached text.
        ITEMS.clear();
        TownTextCache.clear();
        // Pooled items must not keep figures alive.
        for (final Item it : POOL) it.f = null;
        // Forces the dimension string to be rebuilt for the next level.
        dimLevel = null;
        preview = null;
        TownTiersMesh.clear();
        TownFigureMesh.clear();
    }

    /** Remaps a skin UV onto one atlas slot. */
    private static final class SlotConsumer implements VertexConsumer {
        /**
         * The consumer that vertices are forwarded to; null between GUI draws.
         */
        private VertexConsumer d;
        private float u0, v0;
        /**
         * One slot is 1/32 of the atlas wide and 1/16 tall; for example u 0.5 in a slot at u0 0.25
         * maps to 0.265625.
         */
        private static final float KU = 0.03125F;
        private static final float KV = 0.0625F;

        /**
         * Must be called before rendering through this consumer; renderGui detaches it afterwards.
         */
        void target(VertexConsumer d, int slot) {
            this.d = d;
            this.u0 = TownSkins.slotU(slot);
            this.v0 = TownSkins.slotV(slot);
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int o, int l, float nx, float ny, float nz) {
            // Only u and v are remapped; position, colour, overlay, light and normal pass through
            // unchanged.
            d.addVertex(x, y, z, color, u0 + u * KU, v0 + v * KV, o, l, nx, ny, nz);
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) { d.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { d.setColor(r, g, b, a); return this; }
        /**
         * The builder-style UV is remapped the same way as the bulk call.
         */
        @Override public VertexConsumer setUv(float u, float v) { d.setUv(u0 + u * KU, v0 + v * KV); return this; }
        /**
         * Overlay and light coordinates pass through unchanged.
         */
        @Override public VertexConsumer setUv1(int u, int v) { d.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { d.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { d.setNormal(x, y, z); return this; }
    }
}
