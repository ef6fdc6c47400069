/*
 * Draws every visible companion each frame in a collect-then-draw sequence. Collection
 * interpolates each companion's position, applies visibility filters, distance LOD, frustum
 * culling and texture checks, and fills pooled Item records. It then sorts own companions first
 * and the rest by distance, and trims the list with a global cap, a per-owner cap and a quad
 * budget. Drawing animates bones, emits body and glow geometry grouped by render type, adds ground
 * shadows, and flushes each used batch. Name tags and sleep letters go last, through a separate
 * immediate text buffer. The static lists and pool are shared across frames and assume
 * single-threaded use from the render call.
 */
package com.solvinix.client.companion;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.companion.model.CompanionModel;
import com.solvinix.client.companion.model.Pose;
import com.solvinix.client.companion.species.Species;
import com.solvinix.client.companion.species.VanillaSpecies;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.live.EventLiveClient;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.data.Companions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * All companions in one buffer flush: items sharing a render type are drawn
 * through a single consumer, sleep z's billboard with the name tags, and a
 * faint round shadow is projected to the ground under every grounded
 * companion.
 *
 * Per-item precomputed cull box + owner facts, an owner-priority comparator,
 * a surface-distance LOD from ClientFx, per-player and global companion caps,
 * and a quad budget that lowers the mesh LOD before dropping companions.
 * Draw candidates are pooled.
 */
public final class CompanionRenderer {
    private CompanionRenderer() { }

    /**
     * Ground texture fed to the entityShadow render type for the quads built in shadow().
     */
    private static final ResourceLocation SHADOW_TEX =
            ResourceLocation.withDefaultNamespace("textures/misc/shadow.png");
    /** Base distance beyond which name tags hide (grows with companion height). */
    private static final double NAME_D = 8.0;

    /** Per-frame draw candidate; pooled (never reallocated in steady state). */
    private static final class Item {
        /**
         * Reference to the source companion; the same brain receives drawnFrame and the animation
         * state written in draw().
         */
        CompanionBrain brain;
        Player owner;
        /**
         * Interpolated world position for this frame; ground is the Y the shadow sits at, and d2
         * is the squared camera distance to the companion's mid-height, used for sorting and the
         * name range.
         */
        double x, y, z, ground, d2;
        /**
         * lod is the ClientFx factor from surface distance; meshLod is the mesh tier picked by
         * quadBudget (1, 0.5, 0.25, or 0 meaning dropped).
         */
        float yaw, lod, meshLod;
        CompanionTextures.Baked baked;
        /**
         * Reassigned per pass: the body type in pass 2, then the glow type or null in pass 3.
         */
        RenderType type;
        /**
         * light is the packed light sampled in collect, quads is the quad count at meshLod, and
         * tint is the RGB used only on the vanilla mesh path.
         */
        int light, quads, tint;
        /**
         * done marks items already emitted (or with no type) within one emitGrouped call.
         */
        boolean vanilla, done;
    }

    /**
     * POOL only grows; each frame ITEMS refers to a prefix of its entries, so Items are reused
     * instead of allocated.
     */
    private static final List<Item> POOL = new ArrayList<>();
    private static final List<Item> ITEMS = new ArrayList<>();
    /**
     * Every render type fetched this frame, across body, glow and shadow passes, so each can be
     * ended explicitly.
     */
    private static final List<RenderType> USED = new ArrayList<>();
    /**
     * Scratch output for CompanionBrain.shoulder, overwritten for each perched companion.
     */
    private static final double[] SHOULDER = new double[3];

    /**
     * Lazily created immediate buffer for text, kept separate from the world buffer source and
     * reused across frames.
     */
    private static MultiBufferSource.BufferSource textSource;
    /**
     * Latches after the first failure so a per-frame error logs only once.
     */
    private static boolean loggedError;
    /** Frame counter + last drawn vertex count. */
    private static long frame;
    /**
     * Written only at the end of draw, so frames that return early keep the previous value.
     */
    private static int lastVertices;

    /** Above this many drawn companions the quad budget is scaled down proportionally. */
    private static final int CROWD = 24;

    public static int lastVertices() { return lastVertices; }
    public static long frame() { return frame; }
    /** True if the companion was drawn within the last three frames. */
    public static boolean drawnRecently(CompanionBrain b) { return b.drawnFrame >= frame - 3; }

    /** Fallback grade colour when the owner's grade is unknown. */
    public static final int DEFAULT_TINT = 0x3A5AC0;

    /**
     * frame advances before any early return, so drawnRecently ages out companions even on frames
     * that draw nothing.
     */
    public static void render(PoseStack pose, Camera camera, Frustum frustum, float partial) {
        frame++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (CompanionWorld.brains().isEmpty()) return;
        try {
            // Any Throwable from collecting or drawing is caught below, so a render failure skips
            // the companions for that frame rather than propagating.
            collect(mc, camera, frustum, partial);
            if (ITEMS.isEmpty()) return;
            draw(mc, pose, camera, partial);
        } catch (Throwable t) {
            if (!loggedError) {
                loggedError = true;
                LogUtils.getLogger().error("Ranks companion render error", t);
            }
        }
    }

    /**
     * Rebuilds ITEMS from all brains, then applies the caps in order: global, per-owner, quad
     * budget.
     */
    private static void collect(Minecraft mc, Camera camera, Frustum frustum, float partial) {
        // Only the list is cleared; the pooled Items are reused from index 0 via the used counter.
        ITEMS.clear();
        boolean showSelf = RanksClientConfig.showSelf();
        boolean showOthers = RanksClientConfig.showOthers();
        Vec3 cam = camera.getPosition();
        int used = 0;
        for (CompanionBrain b : CompanionWorld.brains()) {
            if (b.hidden || b.away) continue;
            Player owner = CompanionWorld.ownerOf(b);
            // Companions without a loaded owner, or whose owner is masked, are never drawn.
            if (owner == null || EventLiveClient.masked(owner.getUUID())) continue;
            boolean self = owner == mc.player;
            if (self ? !showSelf : !showOthers) continue;

            double x, y, z;
            float yaw;
            // Perched companions follow the owner's interpolated position and body yaw instead of
            // their own motion.
            if (b.perched) {
                double ox = Mth.lerp(partial, owner.xo, owner.getX());
                double oy = Mth.lerp(partial, owner.yo, owner.getY());
                double oz = Mth.lerp(partial, owner.zo, owner.getZ());
                float by = Mth.rotLerp(partial, owner.yBodyRotO, owner.yBodyRot);
                CompanionBrain.shoulder(owner, ox, oy, oz, by, b.wr, SHOULDER);
                x = SHOULDER[0]; y = SHOULDER[1]; z = SHOULDER[2]; yaw = by;
                // Own first-person view: hide the shoulder companion entirely;
                // third-person and other players still see it on the shoulder.
                if (self && mc.options.getCameraType().isFirstPerson()) continue;
            } else {
                x = Mth.lerp(partial, b.xo, b.x);
                y = Mth.lerp(partial, b.yo, b.y);
                z = Mth.lerp(partial, b.zo, b.z);
                yaw = Mth.rotLerp(partial, b.yawO, b.yaw);
            }

            // Distance is taken to the companion's mid-height rather than its feet.
            double cy = y + b.wh * 0.5;
            double d2 = (x - cam.x) * (x - cam.x) + (cy - cam.y) * (cy - cam.y) + (z - cam.z) * (z - cam.z);
            // LOD on surface distance rather than centre distance.
            double surf = Math.max(0.0, Math.sqrt(d2) - (b.wr + b.wh * 0.5));
            // Subtracting the rough body extent gives surface distance; e.g. wr 0.5, wh 1.0 at
            // centre distance 10 gives surf = 10 - 1.0 = 9, and lodFor receives 81.
            float lod = ClientFx.lodFor(surf * surf);
            // A zero LOD means too far away, so the companion is skipped before culling or texture
            // lookup.
            if (lod <= 0.0f) continue;

            // Padded cull box; e.g. wr 0.4, wh 2 gives r = max(0.4, 1.2) + 0.3 = 1.5 and a box
            // from y-0.3 to y+2.7. A null frustum skips culling.
            double r = Math.max(b.wr, b.wh * 0.6) + 0.3;
            double h = b.wh * 1.2 + 0.3;
            if (frustum != null && !frustum.isVisible(new AABB(x - r, y - 0.3, z - r, x + r, y + h, z + r))) continue;

            // Companions whose texture is not yet baked are skipped this frame.
            CompanionTextures.Baked baked = CompanionTextures.get(b.companionId);
            if (baked == null) continue;

            Item it = used < POOL.size() ? POOL.get(used) : null;
            if (it == null) { it = new Item(); POOL.add(it); }
            used++;
            it.brain = b; it.owner = owner;
            it.x = x; it.y = y; it.z = z; it.yaw = yaw; it.d2 = d2; it.lod = lod;
            it.baked = baked;
            // Perched companions shadow at their own y; others use the lower of y and groundY, so
            // the shadow never sits above the body.
            it.ground = b.perched ? y : Math.min(y, Mth.lerp(partial, b.groundY, b.groundY));
            it.vanilla = b.species instanceof VanillaSpecies;
            // Only vanilla species are tinted with the owner's grade colour; custom species stay
            // untinted white.
            it.tint = it.vanilla ? gradeColor(owner, mc.player) : 0xFFFFFF;
            // Light is sampled at most 1.1 above the feet; e.g. wh 3 samples the block at y+1.1,
            // while wh 0.5 samples at y+0.35.
            it.light = LevelRenderer.getLightColor(mc.level,
                    BlockPos.containing(x, y + Math.min(b.wh * 0.5, 1.0) + 0.1, z));
            ITEMS.add(it);
        }

        // Own companions first, proximity second.
        Player self = mc.player;
        // Items owned by the local player sort before all others; any other pair, including two of
        // the local player's, compares by squared distance.
        ITEMS.sort((p, q) -> {
            if (p.owner != q.owner && (p.owner == self || q.owner == self)) {
                return p.owner == self ? -1 : 1;
            }
            return Double.compare(p.d2, q.d2);
        });
        // Global cap scaled by the configured player count; farthest dropped first.
        int budget = RanksClientConfig.maxPlayers() * 9;
        while (ITEMS.size() > budget) ITEMS.remove(ITEMS.size() - 1);
        // The global cap (maxPlayers × 9, e.g. 4 gives 36) has already trimmed from the far end,
        // so own companions survive it first; capPerOwner then thins other owners.
        capPerOwner(mc.player);
        // Runs last so the quad total is computed over the final set of companions.
        quadBudget();
        // Stamp whoever survived the caps as drawn this frame.
        for (Item it : ITEMS) it.brain.drawnFrame = frame;
    }

    /** Per-player cap for other owners, stable in proximity order (own
     *  companions uncapped). Counts already kept items, so no allocation. */
    private static void capPerOwner(Player self) {
        // Integer.MAX_VALUE means no per-owner cap, so the list is left untouched.
        int cap = RanksClientConfig.companionOthersCap();
        if (cap == Integer.MAX_VALUE) return;
        // In-place compaction: w is the write index and never passes i, so set(w++) only
        // overwrites already-visited slots.
        int w = 0;
        for (int i = 0; i < ITEMS.size(); i++) {
            Item it = ITEMS.get(i);
            boolean keep = it.owner == self;
            if (!keep) {
                int n = 0;
                // Counts this owner's items already kept ahead of it; since the list is
                // nearest-first, each other owner keeps its cap nearest companions (e.g. cap 2
                // drops a third, farther one).
                for (int j = 0; j < w; j++) if (ITEMS.get(j).owner == it.owner) n++;
                keep = n < cap;
            }
            if (keep) ITEMS.set(w++, it);
        }
        while (ITEMS.size() > w) ITEMS.remove(ITEMS.size() - 1);
    }

    /** Spend the frame's quad budget nearest-first; over-budget companions
     *  cut a mesh tier and, past the floor, hide (farthest first). */
    private static void quadBudget() {
        int total = 0;
        for (Item it : ITEMS) {
            // Initial tier from LOD: 0.8 gives 1.0, 0.6 gives 0.5, 0.3 gives 0.25.
            it.meshLod = it.lod >= 0.75f ? 1.0f : it.lod >= 0.5f ? 0.5f : 0.25f;
            it.quads = it.brain.species.model().quadCount(it.meshLod);
            total += it.quads;
        }
        int budget = RanksClientConfig.companionQuadBudget();
        // Crowds shrink the budget proportionally; e.g. 12000 with 30 items becomes 12000 × 24 /
        // 30 = 9600. The long cast keeps the product from overflowing.
        if (ITEMS.size() > CROWD) budget = (int) (budget * (long) CROWD / ITEMS.size());
        // Farthest first, one resolution tier per pass.
        for (int pass = 0; pass < 3 && total > budget; pass++) {
            // Each pass walks from the farthest item toward the nearest, dropping one tier at a
            // time until the total fits. Three passes can take a full-detail item down through 0.5
            // and 0.25 to 0.
            for (int i = ITEMS.size() - 1; i >= 0 && total > budget; i--) {
                Item it = ITEMS.get(i);
                // Items already at 0 have nothing left to give.
                if (it.meshLod <= 0.0f) continue;
                float lower = it.meshLod >= 1.0f ? 0.5f : it.meshLod >= 0.5f ? 0.25f : 0.0f;
                // A tier of 0 counts as zero quads without querying the model.
                int q = lower > 0.0f ? it.brain.species.model().quadCount(lower) : 0;
                // The total drops by exactly the quads saved on this item.
                total -= it.quads - q;
                it.quads = q;
                it.meshLod = lower;
            }
        }
        // Removes items whose tier reached 0, keeping the nearest-first order.
        int w = 0;
        for (int i = 0; i < ITEMS.size(); i++) {
            Item it = ITEMS.get(i);
            if (it.meshLod > 0.0f) ITEMS.set(w++, it);
        }
        while (ITEMS.size() > w) ITEMS.remove(ITEMS.size() - 1);
    }

    /**
     * The local player's grade comes from getGradeIndex and others' from their UUID. Any index
     * outside the grade list (e.g. -1) falls back to DEFAULT_TINT, and the alpha byte is masked
     * off.
     */
    private static int gradeColor(Player owner, Player self) {
        int gi = owner == self ? ClientRankData.getGradeIndex() : ClientRankData.getPlayerGrade(owner.getUUID());
        List<GradeDefinition> g = ClientRankData.getGrades();
        int c = gi >= 0 && gi < g.size() ? g.get(gi).color() : DEFAULT_TINT;
        return c & 0xFFFFFF;
    }

    /**
     * Animation must run before emission, because both emit passes read the same bone matrices and
     * visibility flags.
     */
    private static void draw(Minecraft mc, PoseStack pose, Camera camera, float partial) {
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Vec3 cam = camera.getPosition();

        // Pass 1: animate every bone matrix.
        for (Item it : ITEMS) {
            CompanionBrain b = it.brain;
            CompanionModel model = b.species.model();
            // Pose and buffers are rebuilt when missing or when the species' model changed: 16
            // floats (one 4×4 matrix) and one visibility flag per part.
            if (b.pose == null || b.pose.model != model) {
                b.pose = new Pose(model);
                b.mats = new float[model.partCount() * 16];
                b.vis = new boolean[model.partCount()];
            }
            // The third argument is true only for near companions (lod ≥ 0.75).
            b.fill(b.anim, partial, it.lod >= 0.75f);
            b.anim.hearts = CompanionBondView.hearts(b.owner, b.slot);
            // Writes bone matrices into b.mats and part visibility into b.vis for both emit
            // passes.
            CompanionMesh.animate(b.species, b.pose, b.anim, b.mats, b.vis);
        }

        // Cleared once per frame; the body, glow and shadow passes all append to it before the
        // flush.
        USED.clear();
        int verts = 0;
        // Pass 2: solid + alpha geometry, one consumer per render type
        // (grouped by reference).
        for (Item it : ITEMS) {
            ResourceLocation tex = it.baked.texture();
            // Translucent species use a culled translucent type; all others use the cutout type
            // without culling.
            it.type = it.brain.species.translucent()
                    ? RenderType.itemEntityTranslucentCull(tex)
                    : RenderType.entityCutoutNoCull(tex);
        }
        verts += emitGrouped(buffers, pose, cam, false);

        // Pass 3: luminous channels — fullbright.
        for (Item it : ITEMS) {
            ResourceLocation glow = it.baked.glowTexture();
            // Items without a glow texture get a null type and are skipped by emitGrouped.
            it.type = glow == null ? null : RenderType.eyes(glow);
        }
        verts += emitGrouped(buffers, pose, cam, true);

        // Faint grounding shadows (only the nearby ones get one).
        boolean anyShadow = false;
        for (Item it : ITEMS) {
            // This pre-check uses the same condition as the loop below, so the shadow buffer is
            // fetched only when at least one quad qualifies.
            if (it.lod >= 0.5f && !it.brain.perched) { anyShadow = true; break; }
        }
        if (anyShadow) {
            RenderType st = RenderType.entityShadow(SHADOW_TEX);
            VertexConsumer vc = buffers.getBuffer(st);
            USED.add(st);
            // No per-item transform is pushed: shadow() already builds camera-relative
            // coordinates.
            Matrix4f m = pose.last().pose();
            for (Item it : ITEMS) {
                if (it.lod < 0.5f || it.brain.perched) continue;
                shadow(vc, m, cam, it);
                verts += 4;
            }
        }
        // Flush each used batch on its own.
        for (RenderType t : USED) buffers.endBatch(t);
        // Vertex count reported through lastVertices() for the frame just flushed.
        lastVertices = verts;

        // Text is drawn after the world batches are ended, through its own buffer.
        drawText(mc, pose, camera);
    }

    /** Emit one channel (body, or glow) for every item that owns a texture
     *  for it. {@code glow=false} lights with the sampled block/sky light and
     *  draws translucent species two-sided; {@code glow=true} uses full
     *  brightness. Returns verts. */
    private static int emitGrouped(MultiBufferSource.BufferSource buffers, PoseStack pose, Vec3 cam, boolean glow) {
        int verts = 0;
        // Items with no type for this channel count as already done.
        for (Item it : ITEMS) it.done = it.type == null;
        // The first undone item picks a render type; the inner loop gathers every later item with
        // that same type reference into one consumer, then the outer loop moves on to the next
        // ungrouped type.
        for (int i = 0; i < ITEMS.size(); i++) {
            Item first = ITEMS.get(i);
            if (first.done) continue;
            RenderType t = first.type;
            VertexConsumer vc = buffers.getBuffer(t);
            USED.add(t);
            for (int j = i; j < ITEMS.size(); j++) {
                Item it = ITEMS.get(j);
                if (it.done || it.type != t) continue;
                it.done = true;
                verts += glow
                        ? emitItem(vc, pose, cam, it, 15728880, false)
                        : emitItem(vc, pose, cam, it, it.light, it.brain.species.translucent());
            }
        }
        return verts;
    }

    /**
     * Places the mesh camera-relative, turns it by the negated yaw, and scales by ws/16 (e.g. ws 3
     * gives 0.1875). Returns the vertex count reported by CompanionMesh.emit.
     */
    private static int emitItem(VertexConsumer vc, PoseStack pose, Vec3 cam, Item it, int light, boolean twoSided) {
        CompanionBrain b = it.brain;
        Species sp = b.species;
        float s = b.ws / 16.0f;
        pose.pushPose();
        pose.translate(it.x - cam.x, it.y - cam.y, it.z - cam.z);
        pose.mulPose(Axis.YP.rotationDegrees(-it.yaw));
        pose.scale(s, s, s);
        // Only the vanilla path passes tint, overlay and meshLod; the other path takes only the
        // two-sided flag.
        int n = it.vanilla
                ? CompanionMesh.emit(vc, pose.last(), sp.model(), b.mats, b.vis, -1,
                        it.tint, light, OverlayTexture.NO_OVERLAY, false, it.meshLod, true)
                : CompanionMesh.emit(vc, pose.last(), sp.model(), b.mats, b.vis, -1, light, twoSided);
        pose.popPose();
        return n;
    }

    private static void shadow(VertexConsumer vc, Matrix4f m, Vec3 cam, Item it) {
        // The shadow square extends 1.25 × the body radius on each side of the centre.
        float r = it.brain.wr * 1.25f;
        double h = Math.max(0.0, it.y - it.ground);
        // Fades with height above ground; e.g. wh 1 at h 1 gives 1 - 1/3.5 ≈ 0.714, so a ≈ 0.39,
        // and reaches 0 at h ≥ 2.5 + wh.
        float a = 0.55f * (float) Mth.clamp(1.0 - h / (2.5 + it.brain.wh), 0.0, 1.0);
        Companions.Locomotion mv = it.brain.move;
        // Flying or floating companions get a further 0.6 factor; the 0.39 above becomes about
        // 0.24.
        if (mv == Companions.Locomotion.FLY || mv == Companions.Locomotion.FLOAT) a *= 0.6f;
        // Nearly invisible shadows emit no vertices.
        if (a < 0.02f) return;
        float x0 = (float) (it.x - cam.x) - r, x1 = (float) (it.x - cam.x) + r;
        float z0 = (float) (it.z - cam.z) - r, z1 = (float) (it.z - cam.z) + r;
        // The small lift keeps the quad above the ground surface so the two do not z-fight.
        float y = (float) (it.ground - cam.y) + 0.015f;
        // Alpha goes in the top byte over white RGB; a ≈ 0.39 gives 100, i.e. 0x64FFFFFF.
        int col = (int) (a * 255f) << 24 | 0xFFFFFF;
        // Index 0 is the low-u/low-v corner.
        vc.addVertex(m, x0, y, z0).setColor(col).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880).setNormal(0, 1, 0);
        vc.addVertex(m, x0, y, z1).setColor(col).setUv(0, 1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880).setNormal(0, 1, 0);
        vc.addVertex(m, x1, y, z1).setColor(col).setUv(1, 1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880).setNormal(0, 1, 0);
        vc.addVertex(m, x1, y, z0).setColor(col).setUv(1, 0).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880).setNormal(0, 1, 0);
    }

    private static void drawText(Minecraft mc, PoseStack pose, Camera camera) {
        Vec3 cam = camera.getPosition();
        Font font = mc.font;
        boolean any = false;
        // Background alpha comes from the client's text background opacity option, with 0.25 as
        // the fallback.
        int bg = (int) (mc.options.getBackgroundOpacity(0.25f) * 255f) << 24;
        for (Item it : ITEMS) {
            // Only companions with lod ≥ 0.5 get labels or sleep letters.
            if (it.lod < 0.5f) continue;
            CompanionBrain b = it.brain;
            // Big creatures are named from further away, and their labels
            // scale with them.
            double top = b.wh;
            // Taller creatures are named from farther away with larger labels; e.g. wh 3 gives
            // nameD 14 and tsc 1.2, and tsc stops growing at 1.6 from wh 7 up.
            double nameD = NAME_D + top * 2.0;
            float tsc = (float) Math.min(1.6, 1.0 + Math.max(0.0, top - 1.0) * 0.1);
            // Name lookup only for items within name distance.
            String name = it.d2 <= nameD * nameD
                    ? ClientRankData.getPlayerCompanionName(b.owner, b.companionId) : null;
            // Sleep letters need both a deep sleep value and a near LOD.
            boolean sleeping = b.anim.sleep > 0.8f && it.lod >= 0.75f;
            if ((name == null || name.isEmpty()) && !sleeping) continue;
            // Created on first need with a 2048-byte buffer.
            if (textSource == null) textSource = MultiBufferSource.immediate(new ByteBufferBuilder(2048));
            any = true;
            if (name != null && !name.isEmpty()) {
                pose.pushPose();
                // The label sits 0.22 × tsc above the companion's top.
                pose.translate(it.x - cam.x, it.y - cam.y + top + 0.22 * tsc, it.z - cam.z);
                // Applying the camera rotation billboards the text toward the viewer; the negative
                // Y scale then keeps the glyphs upright.
                pose.mulPose(camera.rotation());
                pose.scale(0.016f * tsc, -0.016f * tsc, 0.016f * tsc);
                Matrix4f m = pose.last().pose();
                float w = -font.width(name) / 2f;
                // A faint see-through pass with background is drawn first, then an opaque normal
                // pass, so the name shows dimly through blocks and fully when in view.
                font.drawInBatch(name, w, 0, 0x20FFFFFF, false, m, textSource, Font.DisplayMode.SEE_THROUGH, bg, it.light);
                font.drawInBatch(name, w, 0, 0xFFFFFFFF, false, m, textSource, Font.DisplayMode.NORMAL, 0, it.light);
                pose.popPose();
            }
            if (sleeping) {
                // Two letters run half a cycle apart with phase (t × 0.018 + i × 0.5) mod 1. Alpha
                // is sin(π·ph) × 220, peaking mid-cycle; e.g. t = 100 gives phases 0.8 and 0.3,
                // with alphas about 129 and 178.
                float t = b.anim.time;
                for (int i = 0; i < 2; i++) {
                    float ph = ((t * 0.018f) + i * 0.5f) % 1.0f;
                    int alpha = (int) (Math.sin(Math.PI * ph) * 220);
                    // Letters near the start or end of their cycle are too faint and are skipped.
                    if (alpha < 10) continue;
                    pose.pushPose();
                    // As the phase grows, each letter drifts up and to the side of the body.
                    pose.translate(it.x - cam.x + 0.12 + b.wr * 0.4 + ph * 0.18 * tsc,
                            it.y - cam.y + top * 0.75 + ph * 0.45 * tsc,
                            it.z - cam.z);
                    pose.mulPose(camera.rotation());
                    // Letters also grow slightly across their cycle.
                    float sc = (0.01f + ph * 0.008f) * tsc;
                    pose.scale(sc, -sc, sc);
                    font.drawInBatch(i == 0 ? "z" : "Z", 0, 0, (alpha << 24) | 0xD8E8FF,
                            false, pose.last().pose(), textSource, Font.DisplayMode.NORMAL, 0, 15728880);
                    pose.popPose();
                }
            }
        }
        // The text buffer is ended only when something was queued this frame.
        if (any) textSource.endBatch();
    }
}
