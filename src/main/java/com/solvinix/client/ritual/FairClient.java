/*
 * Builds and draws the client side of a fair event and plays its ambient sound. Packets whose kind
 * starts with "foire" go through apply into three insertion-ordered maps: plazas, shooting targets
 * and stalls. A plaza starts as an octagon of post points. fit later settles them on the terrain
 * once all eight post chunks are loaded, and bunting then fills the rope and pennant arrays that
 * garlands reads. At the AFTER_ENTITIES stage, baked block-model quads are emitted into the cutout
 * block sheet. AFTER_PARTICLES adds additive halos, countdown rings and labels. The client tick
 * refreshes stall light, drops expired targets and plays tunes near the first plaza in reach, and
 * logout clears everything.
 */
package com.solvinix.client.ritual;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxRenderTypes;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.EventZonePacket;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client de la Foire : la place distribue ses mâts en couronne autour du centre,
 * étend un guirlandage entre les mâts — des fanions et une vraie chaînette, des fils
 * de laine brune qui plongent aux creux et montent vers les sommets —, dresse
 * l'auvent de chaque étal et pose la cible de tir, dont l'anneau se vide avec le
 * temps qu'il reste. Quatre foires peuvent être connues à la fois.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class FairClient {
    private FairClient() {}

    /**
     * Sizes every per-post array and sets the angular spacing (2π/8) of the octagon.
     */
    private static final int POSTS = 8;
    /**
     * Caps both the pennant and the rope arrays. With the largest radius of 24, an octagon side is
     * about 2·24·sin(π/8) ≈ 18.4, giving n = 21 ropes and 20 pennants per side, so 168 ropes and
     * 160 pennants, both under the cap.
     */
    private static final int MAX_PENNANTS = 220;
    private static final int MAX_TARGETS = 16;
    private static final int MAX_STALLS = 64;
    /**
     * Posts are three fence blocks high; the rope ends hang 0.15 below that top and the lantern
     * sits right above it.
     */
    private static final double POST_H = 3.0;
    /**
     * Largest drop of the rope below its straight chord, reached at t = 0.5, where 4·t·(1−t)
     * equals 1.
     */
    private static final double SAG = 0.9;
    private static final double PENNANT_STEP = 0.85;
    /**
     * Horizontal draw distance, in blocks, for plazas (plus their radius) and stalls; far()
     * ignores height.
     */
    private static final double RANGE = 128.0;

    /** Les couleurs qui tournent sur le guirlandage. */
    private static final int[] BUNTING = {0xE05A5A, 0xFFD24A, 0x5A8CE0, 0xF2F2F2, 0x7FE0A0};

    /**
     * One known fair: its centre, clamped radius, label and the geometry precomputed from them.
     * The post arrays hold valid ground values only once fitted is true.
     */
    private static final class Plaza {
        final UUID id;
        final String dim;
        final String title;
        final String label;
        final double x, y, z, r;

        // les POSTS points de l'octogone, ancrés au sol, et leur lumière.
        final double[] px = new double[POSTS];
        final double[] pz = new double[POSTS];
        final double[] py = new double[POSTS];
        /**
         * Set by fit; false for a post over fluid or more than 4 blocks from the plaza height, and
         * also false for every post before the first fit.
         */
        final boolean[] ok = new boolean[POSTS];
        /**
         * Packed block and sky light sampled one block above each post's base.
         */
        final int[] postLight = new int[POSTS];
        /**
         * Becomes true once, when all eight post chunks were loaded at one attempt; nothing sets
         * it back.
         */
        boolean fitted;
        /**
         * Starts at 0, so the first fit call decrements it to −1 and tries right away.
         */
        int nextFit;

        // toutes les chaînes de guirlandage, déjà posées, prêtes à dessiner.
        final float[] penX = new float[MAX_PENNANTS];
        final float[] penY = new float[MAX_PENNANTS];
        final float[] penZ = new float[MAX_PENNANTS];
        final float[] penYaw = new float[MAX_PENNANTS];
        final int[] penCol = new int[MAX_PENNANTS];
        final int[] penLight = new int[MAX_PENNANTS];
        /**
         * Number of filled pennant entries; entries past it are stale.
         */
        int penN;
        // les fils de la chaînette — un par petit saut.
        final float[] ropeX = new float[MAX_PENNANTS];
        final float[] ropeY = new float[MAX_PENNANTS];
        final float[] ropeZ = new float[MAX_PENNANTS];
        final float[] ropeYaw = new float[MAX_PENNANTS];
        final float[] ropePitch = new float[MAX_PENNANTS];
        final float[] ropeLen = new float[MAX_PENNANTS];
        /**
         * Number of filled rope entries. Each side adds n ropes but only n−1 pennants, so this can
         * exceed penN.
         */
        int ropeN;

        Plaza(EventZonePacket m) {
            this.id = m.id();
            this.dim = m.dim();
            this.x = m.x();
            this.y = m.y();
            this.z = m.z();
            // The packet radius is clamped to 6..24 blocks.
            this.r = Math.max(6, Math.min(24, m.radius()));
            this.title = m.title() == null ? "" : m.title();
            this.label = this.title.isEmpty() ? "La Foire" : "La Foire · " + this.title;
            // une rotation stable d'une foire à l'autre, fixée par l'id.
            double off = (id.getLeastSignificantBits() & 0xFF) / 255.0 * Math.PI / POSTS;
            for (int i = 0; i < POSTS; i++) {
                double a = off + 2.0 * Math.PI * i / POSTS;
                px[i] = x + Math.cos(a) * r;
                pz[i] = z + Math.sin(a) * r;
                // Plaza height stands in until fit replaces it with the heightmap value.
                py[i] = y;
            }
        }
    }

    /**
     * A shooting target: a spinning target block plus a ring that empties over its life. Its life
     * comes from the packet title as an integer in ClientFx.time units.
     */
    private static final class Target {
        final double x, y, z, r;
        final int color, life;
        final float born;

        Target(EventZonePacket m, float now) {
            this.x = m.x();
            this.y = m.y();
            this.z = m.z();
            // Radius is clamped to 0.3..1.5.
            this.r = Math.max(0.3, Math.min(1.5, m.radius()));
            // Only the RGB bits are kept; the ring supplies its own alpha.
            this.color = m.color() & 0xFFFFFF;
            this.born = now;
            int l = 120;
            try {
                // A null or non-numeric title throws a NumberFormatException, which is caught, so
                // the default of 120 stays.
                l = Integer.parseInt(m.title());
            } catch (RuntimeException ignored) {
            }
            // Life is clamped to 20..400. A title of "1000" gives 400, and "5" gives 20.
            this.life = Math.max(20, Math.min(400, l));
        }
    }

    /**
     * A stall: a striped awning and a label. Its light starts at full brightness until the client
     * tick first samples it.
     */
    private static final class Stall {
        final double x, y, z;
        final String dim, label;
        int light = LightTexture.FULL_BRIGHT;

        Stall(EventZonePacket m) {
            this.x = m.x();
            this.y = m.y();
            this.z = m.z();
            this.dim = m.dim();
            this.label = m.title() == null || m.title().isEmpty() ? "Etal" : "Etal de " + m.title();
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so keySet().iterator().next() in apply is always the
     * oldest entry, which is the one evicted.
     */
    private static final Map<UUID, Plaza> PLAZAS = new LinkedHashMap<>();
    private static final Map<UUID, Target> TARGETS = new LinkedHashMap<>();
    private static final Map<UUID, Stall> STALLS = new LinkedHashMap<>();
    /**
     * One dimension shared by all targets, set by the latest target packet. Targets are drawn only
     * when the client is in that dimension.
     */
    private static String targetDim = "";

    /**
     * The prefix check admits kinds apply does not list; those fall to its empty default. apply
     * switches on msg.kind(), so a null kind must be filtered by this check first.
     */
    public static boolean handles(String kind) {
        return kind != null && kind.startsWith("foire");
    }

    public static void apply(EventZonePacket msg) {
        switch (msg.kind()) {
            case "foire" -> {
                // Op 1 removes one plaza, and it also wipes every target and stall, whichever
                // plaza they belonged to.
                if (msg.op() == 1) {
                    PLAZAS.remove(msg.id());
                    TARGETS.clear();
                    STALLS.clear();
                    return;
                }
                // A repeated plaza id is ignored, so a later packet cannot move or retitle an
                // existing plaza.
                if (PLAZAS.containsKey(msg.id())) return;
                while (PLAZAS.size() >= 4) PLAZAS.remove(PLAZAS.keySet().iterator().next());
                PLAZAS.put(msg.id(), new Plaza(msg));
            }
            case "foire_target" -> {
                if (msg.op() == 1) {
                    TARGETS.remove(msg.id());
                    return;
                }
                while (TARGETS.size() >= MAX_TARGETS) TARGETS.remove(TARGETS.keySet().iterator().next());
                TARGETS.put(msg.id(), new Target(msg, ClientFx.time(0f)));
                targetDim = msg.dim();
            }
            case "foire_stall" -> {
                if (msg.op() == 1) {
                    STALLS.remove(msg.id());
                    return;
                }
                while (STALLS.size() >= MAX_STALLS) STALLS.remove(STALLS.keySet().iterator().next());
                STALLS.put(msg.id(), new Stall(msg));
            }
            default -> {
            }
        }
    }

    /**
     * Also empties the baked-quad cache, so models are fetched again after the next login.
     */
    public static void clear() {
        PLAZAS.clear();
        TARGETS.clear();
        STALLS.clear();
        QUADS.clear();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        clear();
    }

    // ---------------------------------------------------------------- placement

    /** Tics entre deux tentatives d'ancrage d'une même foire. */
    private static final int FIT_PERIOD = 40;

    /** Repose les mâts d'une foire sur le sol, et noue toutes les chaînes — une fois
     *  que les tronçons des huit mâts sont tous chargés. */
    private static void fit(Minecraft mc, Plaza p) {
        // The counter drops once per call. solid calls this once per frame while the plaza is in
        // range, so the retry period is 40 drawn frames.
        if (p.fitted || --p.nextFit > 0) return;
        p.nextFit = FIT_PERIOD;
        boolean all = true;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 0; i < POSTS; i++) {
            int bx = (int) Math.floor(p.px[i]);
            int bz = (int) Math.floor(p.pz[i]);
            // A shift right by 4 turns block coordinates into chunk coordinates. A post in an
            // unloaded chunk leaves the whole plaza unfitted for this attempt.
            if (!mc.level.hasChunk(bx >> 4, bz >> 4)) {
                all = false;
                continue;
            }
            // This heightmap gives the first free block above the surface, so the surface block is
            // gy − 1 and the post base is at gy.
            int gy = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            // un relief trop franc, ou l'eau, et ce mât n'a pas de sol à lui.
            p.ok[i] = Math.abs(gy - p.y) <= 4
                    && mc.level.getBlockState(m.set(bx, gy - 1, bz)).getFluidState().isEmpty();
            // Height is stored even for a rejected post, but only ok posts are drawn or linked.
            p.py[i] = gy;
            p.postLight[i] = light(mc, m.set(bx, gy + 1, bz));
        }
        // Values already written for loaded posts are simply written again at the next attempt.
        if (!all) return;
        p.fitted = true;
        bunting(mc, p, m);
    }

    /**
     * Packs block and sky light into the lightmap value that emit and putBulkData expect.
     */
    private static int light(Minecraft mc, BlockPos pos) {
        return LightTexture.pack(mc.level.getBrightness(LightLayer.BLOCK, pos),
                mc.level.getBrightness(LightLayer.SKY, pos));
    }

    /**
     * Noue le guirlandage d'une place. Chaque mât tient ses deux voisins — les huit bouts se
     * rejoignent en couronne. Un mât sans point d'ancrage casse la chaîne de part et d'autre,
     * sinon la chaînette tirerait un fil dans le vide.
     */
    private static void bunting(Minecraft mc, Plaza p, BlockPos.MutableBlockPos m) {
        // Resetting both counts lets a rebuild start from empty arrays.
        p.penN = 0;
        p.ropeN = 0;
        int colorIdx = 0;
        for (int i = 0; i < POSTS; i++) {
            // The modulo links post 7 back to post 0, which closes the ring.
            int j = (i + 1) % POSTS;
            if (!p.ok[i] || !p.ok[j]) continue;
            double ax = p.px[i], ay = p.py[i] + POST_H - 0.15, az = p.pz[i];
            double bx = p.px[j], by = p.py[j] + POST_H - 0.15, bz = p.pz[j];
            double len = Math.hypot(bx - ax, bz - az);
            // At radius 6, a side is about 4.6 blocks, so n = (int)(4.6/0.85) = 5. The floor of 2
            // keeps at least one interior pennant.
            int n = Math.max(2, (int) (len / PENNANT_STEP));
            // Horizontal heading of the whole side; all its ropes and pennants share it.
            float yaw = (float) Math.atan2(bz - az, bx - ax);
            final double sag = SAG;
            // la corde — les petits sauts s'empilent tant qu'il reste de la place.
            double prevX = ax, prevY = ay, prevZ = az;
            for (int k = 1; k <= n; k++) {
                double t = (double) k / n;
                double cx = ax + (bx - ax) * t;
                double cz = az + (bz - az) * t;
                // Linear height between both ends, minus the sag parabola. At t = 0.5 and equal
                // ends, this is 0.9 below the attachment height.
                double cy = ay + (by - ay) * t - sag * 4.0 * t * (1.0 - t);
                if (p.ropeN < MAX_PENNANTS) {
                    double dx = cx - prevX, dy = cy - prevY, dz = cz - prevZ;
                    double h = Math.hypot(dx, dz);
                    int q = p.ropeN++;
                    // Each rope piece is stored at its midpoint, because box centres the block on
                    // the given point.
                    p.ropeX[q] = (float) ((cx + prevX) / 2);
                    p.ropeY[q] = (float) ((cy + prevY) / 2);
                    p.ropeZ[q] = (float) ((cz + prevZ) / 2);
                    p.ropeYaw[q] = yaw;
                    // Pitch comes from the vertical change over the horizontal span of this one
                    // piece, so pieces tilt down before the middle and up after it.
                    p.ropePitch[q] = (float) Math.atan2(dy, h);
                    p.ropeLen[q] = (float) Math.sqrt(h * h + dy * dy);
                }
                // un fanion à chaque nœud intérieur — pas aux deux bouts, ce sont les mâts.
                if (k < n && p.penN < MAX_PENNANTS) {
                    int q = p.penN++;
                    p.penX[q] = (float) cx;
                    // Pennants hang 0.24 below the rope node.
                    p.penY[q] = (float) (cy - 0.24);
                    p.penZ[q] = (float) cz;
                    p.penYaw[q] = yaw;
                    // The colour index keeps counting across sides, so the colour cycle does not
                    // restart at each post.
                    p.penCol[q] = BUNTING[colorIdx++ % BUNTING.length];
                    p.penLight[q] = light(mc, m.set((int) Math.floor(cx), (int) Math.floor(cy), (int) Math.floor(cz)));
                }
                prevX = cx;
                prevY = cy;
                prevZ = cz;
            }
        }
    }

    // -------------------------------------------------------------- geometry

    private record Quads(BakedModel model, BakedQuad[] quads) {}

    /**
     * Keyed by state identity, with the model kept beside the quads so a changed model rebuilds
     * the entry.
     */
    private static final Map<BlockState, Quads> QUADS = new IdentityHashMap<>();
    /**
     * A fixed seed makes models with random variants give the same quads on every call.
     */
    private static final RandomSource RNG = RandomSource.create(42);
    private static final Direction[] DIRS = Direction.values();

    private static BakedQuad[] quads(Minecraft mc, BlockState s) {
        // l'identité de l'état ne suffit pas — si le modèle change, les quads sont refaits.
        var model = mc.getBlockRenderer().getBlockModel(s);
        Quads q = QUADS.get(s);
        if (q != null && q.model() == model) return q.quads();
        List<BakedQuad> all = new ArrayList<>();
        for (Direction d : DIRS) {
            // Reseeding before each face and the unculled list gives every list the same random
            // sequence.
            RNG.setSeed(42);
            all.addAll(model.getQuads(s, d, RNG));
        }
        RNG.setSeed(42);
        all.addAll(model.getQuads(s, null, RNG));
        BakedQuad[] arr = all.toArray(new BakedQuad[0]);
        // Past 32 entries the whole cache is emptied before inserting, rather than evicting single
        // entries.
        if (QUADS.size() > 32) QUADS.clear();
        QUADS.put(s, new Quads(model, arr));
        return arr;
    }

    /**
     * Camera pose captured in solid. box rebuilds the shared Pose matrices from it for each block.
     */
    private static final Matrix4f BASE = new Matrix4f();
    private static final Matrix3f BASE_N = new Matrix3f();

    /**
     * Emits the quads with a white tint, the given packed light and no overlay.
     */
    private static void emit(VertexConsumer vc, PoseStack.Pose last, BakedQuad[] qs, int light) {
        for (BakedQuad q : qs) vc.putBulkData(last, q, 1f, 1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY);
    }

    /** Un bloc étiré et tourné, centré sur (x, y, z). */
    private static void box(
            PoseStack.Pose last, double x, double y, double z, float yaw, float roll, float sx, float sy, float sz) {
        // Transforms, read from the model outwards: shift the 0..1 block by −0.5 to centre it,
        // scale it, roll it about Z, turn it about Y, then move it to the point.
        last.pose().set(BASE).translate((float) x, (float) y, (float) z)
                .rotateY(-yaw).rotateZ(roll).scale(sx, sy, sz).translate(-.5f, -.5f, -.5f);
        // The normal matrix gets the rotations only, without the scale.
        last.normal().set(BASE_N).rotateY(-yaw).rotateZ(roll);
    }

    // ---------------------------------------------------------------- render

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Skips all work, including the level lookup, when nothing is known.
        if (PLAZAS.isEmpty() && TARGETS.isEmpty() && STALLS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            solid(mc, event.getPoseStack(), event.getCamera());
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            glow(mc, event.getPoseStack(), event.getCamera(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }
    }

    private static void solid(Minecraft mc, PoseStack pose, Camera camera) {
        String dim = mc.level.dimension().location().toString();
        Vec3 cam = camera.getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // All solid geometry shares one cutout block-sheet buffer. It is not ended here.
        VertexConsumer vc = buffers.getBuffer(Sheets.cutoutBlockSheet());

        // box overwrites the matrices of pose.last(), and popPose discards those changes.
        pose.pushPose();
        PoseStack.Pose last = pose.last();
        BASE.set(last.pose());
        BASE_N.set(last.normal());
        float t = ClientFx.time(0f);

        for (Plaza p : PLAZAS.values()) {
            // fit only runs while the plaza is in the client's dimension and within range.
            if (!p.dim.equals(dim) || far(cam, p.x, p.z, RANGE + p.r)) continue;
            fit(mc, p);
            posts(mc, vc, last, p, cam);
            if (p.fitted) garlands(mc, vc, last, p, cam);
        }
        // Targets are not culled by distance, only by the shared target dimension.
        if (dim.equals(targetDim)) {
            for (Target tg : TARGETS.values()) target(mc, vc, last, tg, cam, t);
        }
        for (Stall s : STALLS.values()) {
            if (!s.dim.equals(dim) || far(cam, s.x, s.z, RANGE)) continue;
            awning(mc, vc, last, s, cam);
        }
        pose.popPose();
    }

    /**
     * Compares squared horizontal distances. A camera 150 blocks away against 128 + 24 = 152
     * counts as near.
     */
    private static boolean far(Vec3 cam, double x, double z, double r) {
        double dx = cam.x - x;
        double dz = cam.z - z;
        return dx * dx + dz * dz > r * r;
    }

    private static void posts(Minecraft mc, VertexConsumer vc, PoseStack.Pose last, Plaza p, Vec3 cam) {
        // The quads are fetched before the fitted check, so the cache is filled even while the
        // plaza is unfitted.
        BakedQuad[] fence = quads(mc, Blocks.OAK_FENCE.defaultBlockState());
        BakedQuad[] lantern = quads(mc, Blocks.LANTERN.defaultBlockState());
        BakedQuad[] cloth0 = quads(mc, Blocks.RED_WOOL.defaultBlockState());
        BakedQuad[] cloth1 = quads(mc, Blocks.BLUE_WOOL.defaultBlockState());
        BakedQuad[] band = quads(mc, Blocks.YELLOW_WOOL.defaultBlockState());

        if (!p.fitted) return;
        for (int i = 0; i < POSTS; i++) {
            if (!p.ok[i]) continue;
            double x = p.px[i] - cam.x;
            double y = p.py[i] - cam.y;
            double z = p.pz[i] - cam.z;
            // Three fence blocks with centres at 0.5, 1.5 and 2.5 above the base.
            for (int k = 0; k < 3; k++) {
                box(last, x, y + k + .5, z, 0, 0, 1, 1, 1);
                emit(vc, last, fence, p.postLight[i]);
            }
            // la lanterne du sommet luit en pleine lumière.
            box(last, x, y + POST_H + .5, z, 0, 0, 1, 1, 1);
            emit(vc, last, lantern, LightTexture.FULL_BRIGHT);
            // un mât sur deux porte un drapeau, rouge ou bleu en alternance.
            if ((i & 1) == 0) {
                // Outward angle from the plaza centre. The flag sits 0.32 outwards and is turned a
                // quarter turn to lie along the ring.
                double a = Math.atan2(p.pz[i] - p.z, p.px[i] - p.x);
                double ox = Math.cos(a) * .32;
                double oz = Math.sin(a) * .32;
                float tan = (float) (a + Math.PI / 2);
                // la bande jaune au-dessus du drapeau.
                box(last, x + ox, y + POST_H - .26, z + oz, tan, 0, .8f, .16f, .07f);
                emit(vc, last, band, p.postLight[i]);
                box(last, x + ox, y + POST_H - 1.16, z + oz, tan, 0, .7f, 1.6f, .05f);
                // Posts 0 and 4 get red cloth, and posts 2 and 6 get blue.
                emit(vc, last, (i & 2) == 0 ? cloth0 : cloth1, p.postLight[i]);
            }
        }
    }

    private static void garlands(Minecraft mc, VertexConsumer vc, PoseStack.Pose last, Plaza p, Vec3 cam) {
        // la chaînette n'est dessinée que de près, les fanions de plus loin.
        boolean near = !far(cam, p.x, p.z, 56 + p.r);
        if (near) {
            BakedQuad[] rope = quads(mc, Blocks.BROWN_WOOL.defaultBlockState());
            for (int q = 0; q < p.ropeN; q++) {
                box(
                        last,
                        p.ropeX[q] - cam.x,
                        p.ropeY[q] - cam.y,
                        p.ropeZ[q] - cam.z,
                        p.ropeYaw[q],
                        p.ropePitch[q],
                        p.ropeLen[q] + .02f,
                        .04f,
                        .04f);
                // Ropes have no light of their own and borrow the pennant light at the same index.
                // The index is clamped to the last pennant because ropeN can exceed penN.
                emit(vc, last, rope, p.penLight[Math.min(q, Math.max(0, p.penN - 1))]);
            }
        }
        // A 45° roll turns the square pennant into a diamond.
        float roll = (float) (Math.PI / 4);
        for (int q = 0; q < p.penN; q++) {
            box(last, p.penX[q] - cam.x, p.penY[q] - cam.y, p.penZ[q] - cam.z, p.penYaw[q], roll, .3f, .3f, .05f);
            emit(vc, last, quads(mc, wool(p.penCol[q])), p.penLight[q]);
        }
    }

    /**
     * Matches the BUNTING colours. 0xF2F2F2, and any colour not listed, falls to white wool.
     */
    private static net.minecraft.world.level.block.state.BlockState wool(int rgb) {
        return switch (rgb) {
            case 0xE05A5A -> Blocks.RED_WOOL.defaultBlockState();
            case 0xFFD24A -> Blocks.YELLOW_WOOL.defaultBlockState();
            case 0x5A8CE0 -> Blocks.LIGHT_BLUE_WOOL.defaultBlockState();
            case 0x7FE0A0 -> Blocks.LIME_WOOL.defaultBlockState();
            default -> Blocks.WHITE_WOOL.defaultBlockState();
        };
    }

    private static void target(Minecraft mc, VertexConsumer vc, PoseStack.Pose last, Target tg, Vec3 cam, float t) {
        float age = t - tg.born;
        // Grows from 5% to full size over the first 6 time units. With a radius of 1, the block is
        // finally 1.5 blocks wide.
        float pop = Math.min(1f, Math.max(0.05f, age / 6f));
        float s = (float) (tg.r * 1.5) * pop;
        // Gentle bob with an amplitude of 0.08. Adding born shifts the phase, so targets do not
        // bob in step.
        double bob = Math.sin((t + tg.born) * 0.08) * 0.08;
        // Spin angle wraps near 2π.
        box(last, tg.x - cam.x, tg.y + bob - cam.y, tg.z - cam.z, (t * 0.02f) % 6.2832f, 0, s, s, s);
        emit(vc, last, quads(mc, Blocks.TARGET.defaultBlockState()), LightTexture.pack(15, 15));
    }

    private static void awning(Minecraft mc, VertexConsumer vc, PoseStack.Pose last, Stall s, Vec3 cam) {
        // un auvent rayé rouge et blanc en quatre bandes, celles des bouts un peu plus bas.
        BakedQuad[] red = quads(mc, Blocks.RED_WOOL.defaultBlockState());
        BakedQuad[] white = quads(mc, Blocks.WHITE_WOOL.defaultBlockState());
        // Stripe centres at −0.75, −0.25, 0.25 and 0.75, each 0.5 wide, so the awning spans 2
        // blocks along x, is 2 deep in z and hangs 2.7 above the stall.
        double x = s.x - cam.x, y = s.y + 2.7 - cam.y, z = s.z - cam.z;
        for (int k = 0; k < 4; k++) {
            box(last, x - .75 + k * .5, y + (k == 0 || k == 3 ? -.04 : 0), z, 0, 0, .5f, .08f, 2f);
            emit(vc, last, (k & 1) == 0 ? red : white, s.light);
        }
    }

    // ----------------------------------------------- glow, labels, gizmo

    private static final Vector3f LEFT = new Vector3f();
    /**
     * LEFT and UP are copied from the camera at the start of glow. halo and targetRing build
     * camera-facing shapes from them, so they are only valid after that copy.
     */
    private static final Vector3f UP = new Vector3f();
    private static final int HALO_SEGS = 8;

    private static void glow(Minecraft mc, PoseStack pose, Camera camera, float partial) {
        String dim = mc.level.dimension().location().toString();
        Vec3 cam = camera.getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Additive geometry goes to its own buffer, which is ended explicitly at the end of this
        // method.
        VertexConsumer add = buffers.getBuffer(FxRenderTypes.ADDITIVE);
        LEFT.set(camera.getLeftVector());
        UP.set(camera.getUpVector());
        float t = ClientFx.time(partial);
        Matrix4f m = pose.last().pose();
        boolean text = false;

        for (Plaza p : PLAZAS.values()) {
            if (!p.dim.equals(dim) || far(cam, p.x, p.z, RANGE + p.r)) continue;
            for (int i = 0; i < POSTS && p.fitted; i++) {
                if (!p.ok[i]) continue;
                // Halo alpha flickers between 0.24 and 0.36, each post out of phase by 1.7
                // radians.
                float flick = 0.30f + 0.06f * (float) Math.sin(t * 0.21 + i * 1.7);
                halo(
                        add,
                        m,
                        p.px[i] - cam.x,
                        p.py[i] + POST_H + .45 - cam.y,
                        p.pz[i] - cam.z,
                        .75f,
                        0xFFB040,
                        flick);
            }
            // Labels are drawn only within 64 blocks, though halos go out to the full range.
            if (far(cam, p.x, p.z, 64)) continue;
            // Sits 9 blocks above the plaza and is drawn see-through, so it stays readable behind
            // blocks.
            label(mc, pose, buffers, p.x - cam.x, p.y + POST_H + 6 - cam.y, p.z - cam.z, p.label, 0x7FE0A0, 2.2f, true);
            text = true;
        }
        if (dim.equals(targetDim)) {
            for (Target tg : TARGETS.values()) targetRing(add, m, tg, cam, t);
        }
        for (Stall s : STALLS.values()) {
            if (!s.dim.equals(dim) || far(cam, s.x, s.z, 32)) continue;
            label(mc, pose, buffers, s.x - cam.x, s.y + 3.25 - cam.y, s.z - cam.z, s.label, 0xE3A857, 1.3f, false);
            text = true;
        }
        buffers.endBatch(FxRenderTypes.ADDITIVE);
        // The no-argument endBatch ends every pending batch, including the text.
        if (text) buffers.endBatch();
    }

    /** Les huit secteurs du halo, précalculés. */
    private static final float[] HALO_COS = new float[HALO_SEGS + 1];

    /**
     * Holds HALO_SEGS + 1 entries, so index i + 1 is valid for the last segment. Entry 8 repeats
     * the angle of entry 0.
     */
    private static final float[] HALO_SIN = new float[HALO_SEGS + 1];

    static {
        for (int i = 0; i <= HALO_SEGS; i++) {
            HALO_COS[i] = (float) Math.cos(2 * Math.PI * i / HALO_SEGS);
            HALO_SIN[i] = (float) Math.sin(2 * Math.PI * i / HALO_SEGS);
        }
    }

    /** Un halo tourné vers la caméra : plein au centre, transparent au bord. */
    private static void halo(VertexConsumer vc, Matrix4f m, double x, double y, double z, float hs, int rgb, float a) {
        // Each segment is a quad with two vertices at the centre, which makes a triangle. Alpha
        // fades from al at the centre to 0 at the rim.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Alpha is clamped to 0..1 before scaling. An input of 0.30 gives 76.
        int al = (int) (Math.max(0f, Math.min(1f, a)) * 255);
        float fx = (float) x, fy = (float) y, fz = (float) z;
        for (int i = 0; i < HALO_SEGS; i++) {
            float c0 = HALO_COS[i] * hs, s0 = HALO_SIN[i] * hs;
            float c1 = HALO_COS[i + 1] * hs, s1 = HALO_SIN[i + 1] * hs;
            vc.addVertex(m, fx, fy, fz).setColor(r, g, b, al);
            vc.addVertex(m, fx, fy, fz).setColor(r, g, b, al);
            vc.addVertex(m, fx + LEFT.x * c1 + UP.x * s1, fy + LEFT.y * c1 + UP.y * s1, fz + LEFT.z * c1 + UP.z * s1)
                    .setColor(r, g, b, 0);
            vc.addVertex(m, fx + LEFT.x * c0 + UP.x * s0, fy + LEFT.y * c0 + UP.y * s0, fz + LEFT.z * c0 + UP.z * s0)
                    .setColor(r, g, b, 0);
        }
    }

    /** L'anneau qui se vide à mesure que le temps s'épuise : ce que l'œil compte
     *  au lieu de lire. */
    private static void targetRing(VertexConsumer vc, Matrix4f m, Target tg, Vec3 cam, float t) {
        // Fraction of life left, floored at 0. With life 120 and 30 elapsed, this is 0.75, and lit
        // = round(28 · 0.75) = 21.
        float left = 1f - Math.min(1f, (t - tg.born) / tg.life);
        int segs = 28;
        int lit = Math.round(segs * left);
        double R = tg.r * 1.35;
        double th = .07;
        float cx = (float) (tg.x - cam.x), cy = (float) (tg.y - cam.y), cz = (float) (tg.z - cam.z);
        int r = (tg.color >> 16) & 0xFF, g = (tg.color >> 8) & 0xFF, b = tg.color & 0xFF;
        for (int i = 0; i < segs; i++) {
            // Starts at the top of the ring (sin = 1 along UP) and moves clockwise as seen by the
            // camera, since cos runs along LEFT. The remaining lit arc therefore begins at the
            // top.
            double a0 = Math.PI / 2 + 2 * Math.PI * i / segs;
            double a1 = Math.PI / 2 + 2 * Math.PI * (i + 1) / segs;
            // Lit segments are drawn at alpha 200, and spent ones stay faintly visible at 40.
            int al = i < lit ? 200 : 40;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // A band 0.14 thick around a radius of 1.35 times the target radius.
            float ri = (float) (R - th), ro = (float) (R + th);
            vc.addVertex(m, cx + (LEFT.x * c0 + UP.x * s0) * ri, cy + (LEFT.y * c0 + UP.y * s0) * ri,
                            cz + (LEFT.z * c0 + UP.z * s0) * ri)
                    .setColor(r, g, b, al);
            vc.addVertex(m, cx + (LEFT.x * c0 + UP.x * s0) * ro, cy + (LEFT.y * c0 + UP.y * s0) * ro,
                            cz + (LEFT.z * c0 + UP.z * s0) * ro)
                    .setColor(r, g, b, al);
            vc.addVertex(m, cx + (LEFT.x * c1 + UP.x * s1) * ro, cy + (LEFT.y * c1 + UP.y * s1) * ro,
                            cz + (LEFT.z * c1 + UP.z * s1) * ro)
                    .setColor(r, g, b, al);
            vc.addVertex(m, cx + (LEFT.x * c1 + UP.x * s1) * ri, cy + (LEFT.y * c1 + UP.y * s1) * ri,
                            cz + (LEFT.z * c1 + UP.z * s1) * ri)
                    .setColor(r, g, b, al);
        }
    }

    private static void label(
            Minecraft mc,
            PoseStack pose,
            MultiBufferSource buffers,
            double x,
            double y,
            double z,
            String text,
            int rgb,
            float scale,
            boolean through) {
        pose.pushPose();
        pose.translate(x, y, z);
        // Turns the text to face the camera. The negative y scale then keeps it upright.
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        float s = 0.025f * scale;
        pose.scale(s, -s, s);
        Font font = mc.font;
        font.drawInBatch(
                text,
                -font.width(text) / 2f,
                0,
                0xFF000000 | rgb,
                false,
                pose.last().pose(),
                buffers,
                through ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL,
                0,
                LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    // ---------------------------------------------------------------- sound

    /** Gamme pentatonique, en demi-tons. */
    private static final int[] SCALE = {0, 2, 4, 7, 9, 12, 14};

    /**
     * The four semitone offsets of the tune in progress, picked from SCALE.
     */
    private static final int[] TUNE = new int[4];
    /**
     * −1 means no tune is playing. Otherwise it holds the tick the tune started.
     */
    private static int tuneAt = -1;
    private static int tuneStep;

    /** Compteur de tics, qui avance tant qu'une foire ou un étal est connu. */
    private static int tick;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        // The counter advances before the pause check, so it keeps counting while paused as long
        // as plazas or stalls exist.
        if (PLAZAS.isEmpty() && STALLS.isEmpty()) return;
        tick++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        // la lumière sous chaque auvent est relevée tous les 40 tics, en décalé d'un étal à l'autre.
        for (Stall s : STALLS.values()) {
            // Stalls are staggered by the integer part of their x, so their samples spread across
            // the 40-tick cycle. Light is sampled at awning height.
            if ((tick + (int) s.x) % 40 == 0) s.light = light(mc, BlockPos.containing(s.x, s.y + 2.7, s.z));
        }
        // les cibles expirées sont retirées.
        if (!TARGETS.isEmpty() && tick % 20 == 0) {
            float now = ClientFx.time(0f);
            // A target is removed 40 units after its life ends, once its ring is already empty.
            TARGETS.values().removeIf(tg -> now - tg.born > tg.life + 40);
        }
        if (!RanksClientConfig.sounds()) return;
        String dim = mc.level.dimension().location().toString();
        for (Plaza p : PLAZAS.values()) {
            if (!p.dim.equals(dim)) continue;
            // Reach is 3.5 times the radius. Volume runs from 0.6 at the centre to 0.05 at the
            // edge: with r = 10 and d = 17.5, it is 0.55 · 0.5 + 0.05 = 0.325.
            double d = Math.sqrt(mc.player.distanceToSqr(p.x, p.y, p.z));
            double reach = p.r * 3.5;
            if (d > reach) continue;
            ambience(mc, p, (float) (0.55 * (1.0 - d / reach)) + 0.05f);
            break; // une place à la fois — la première venue

        }
    }

    private static void ambience(Minecraft mc, Plaza p, float vol) {
        RandomSource r = mc.level.random;
        // un air de quatre notes espacées de cinq tics, lancé de temps en temps.
        if (tuneAt < 0 && tick % 20 == 0 && r.nextInt(4) == 0) {
            for (int i = 0; i < TUNE.length; i++) TUNE[i] = SCALE[r.nextInt(SCALE.length)];
            tuneAt = tick;
            tuneStep = 0;
            SoundEvent event =
                    switch (r.nextInt(3)) {
                        case 0 -> SoundEvents.NOTE_BLOCK_FLUTE.value();
                        case 1 -> SoundEvents.NOTE_BLOCK_BELL.value();
                        default -> SoundEvents.NOTE_BLOCK_HARP.value();
                    };
            tuneSound = event;
            double a = r.nextDouble() * Math.PI * 2;
            tuneX = p.x + Math.cos(a) * p.r * 0.5;
            tuneY = p.y + 2;
            tuneZ = p.z + Math.sin(a) * p.r * 0.5;
            tuneVol = vol;
        }
        // Notes fall at 0, 5, 10 and 15 ticks after the start. ambience only runs while a plaza is
        // in reach, so a tune halts when the player leaves.
        if (tuneAt >= 0 && tick - tuneAt >= tuneStep * 5) {
            // Offset 12 gives pitch 1.0, offset 0 gives 0.5, and offset 14 gives about 1.12.
            float pitch = (float) Math.pow(2, (TUNE[tuneStep] - 12) / 12.0);
            play(mc, tuneX, tuneY, tuneZ, tuneSound, tuneVol * 0.6f, pitch);
            if (++tuneStep >= TUNE.length) tuneAt = -1;
        }
        // une rumeur de voix, de temps en temps.
        if (tick % 70 == 0 && r.nextInt(3) == 0) {
            double a = r.nextDouble() * Math.PI * 2;
            play(
                    mc,
                    p.x + Math.cos(a) * p.r,
                    p.y + 1,
                    p.z + Math.sin(a) * p.r,
                    SoundEvents.VILLAGER_AMBIENT,
                    vol * 0.35f,
                    0.9f + r.nextFloat() * 0.3f);
        }
    }

    /**
     * Instrument, position and volume chosen when a tune starts. Later notes reuse them, so the
     * whole tune comes from one spot.
     */
    private static SoundEvent tuneSound;
    private static double tuneX, tuneY, tuneZ;
    private static float tuneVol;

    /**
     * Scaled by the configured volume and dropped below 0.01. The false flag plays the sound
     * without distance delay.
     */
    private static void play(Minecraft mc, double x, double y, double z, SoundEvent s, float vol, float pitch) {
        float v = vol * RanksClientConfig.soundVolume();
        if (v > 0.01f) mc.level.playLocalSound(x, y, z, s, SoundSource.AMBIENT, v, pitch, false);
    }
}
