/*
 * Turns the bourg pile packets held by BourgStockClient into small box meshes drawn in the world
 * each frame. render checks the store's revision and, when it has moved, sync mirrors the packets
 * into a fixed pool of Village records and marks changed ones dirty. A dirty village is resolved
 * during a later render. Each pile with a positive level searches ring cells around the market for
 * free ground and claims one through PileSlots, then build fills its box list from a per-kind
 * shape method through a shared scratch buffer. render culls each placed pile by distance and
 * frustum, turns it by its quarter rotation and emits its boxes into one cutout batch.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.Ranks;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.town.BourgPilesPacket;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Client renderer for the goods piles heaped around each bourg's market. Each
 * (bourg, good) pile level from BourgPilesPacket becomes a small procedural box
 * mesh placed on free ground in a ring around the market. Placement is
 * recomputed when the packet changes; a village whose chunks have not arrived
 * yet retries every RETRY_TICKS.
 */
final class TownStockFx {

    /** Draw distance; inside DETAIL_D every box is drawn, beyond it only the bulk boxes. */
    static final double DRAW_D = 48.0;
    /**
     * Compared squared in render: 24 squared is 576, against 2304 for DRAW_D.
     */
    static final double DETAIL_D = 24.0;
    /** Box capacity of one pile. */
    private static final int MAX_BOXES = 24;
    /**
     * Pool size; packets for further bourgs are skipped in sync until a slot frees.
     */
    private static final int MAX_VILLAGES = 96;
    /** Retry cadence for an unresolved village (chunks not arrived), client ticks. */
    private static final int RETRY_TICKS = 40;
    /** Volume (cubic px) at which a box counts as bulk and is drawn at every range. */
    private static final float BULK = 30f;
    /**
     * Added to y0 and y1 of every box in add, in the same local units as the shapes.
     */
    private static final float LIFT = 0.1F;

    /**
     * Holds static state and methods only; never instantiated.
     */
    private TownStockFx() {
    }

    /** One resolved pile: its placement plus a bounded box list (6 floats each,
     *  lifted slightly off the surface below). */
    private static final class Pile {
        /**
         * Index 0-6 into build's shape switch and into pkt.level; set once by Village's
         * constructor.
         */
        int kind;
        /**
         * Copied from the packet on each resolve; zero or below means the pile is neither placed
         * nor drawn.
         */
        int level;
        /**
         * Cleared at the start of resolve, so taken() only sees piles already placed earlier in
         * the same pass.
         */
        boolean placed;
        // stone at level 3+ may also claim the neighbouring cell for a barrow
        boolean barrow;
        /**
         * Cell the heap stands in; by is the standing height from PileSlots.claim, and render
         * draws from the floor of that cell.
         */
        int bx;
        int by;
        int bz;
        /**
         * Quarter turn 0-3 from quarter(); render rotates by it around Y, and qx/qz map it to the
         * barrow's neighbouring cell.
         */
        int quarter;
        /**
         * Six floats per box in add's order x0, x1, y0, y1, z0, z1, with room for 24 boxes,
         * matching add's cap.
         */
        final float[] box = new float[24 * 6];
        /**
         * 24-bit RGB per box; render ORs in full alpha.
         */
        final int[] col = new int[24];
        /**
         * Boxes in use; render skips the pile when this is zero.
         */
        int n;
        /** The first nBulk boxes are the shape's bulk, drawn alone at distance. */
        int nBulk;
        /**
         * Culling box built by resolve for each placed pile; render tests it only for placed
         * piles.
         */
        AABB bounds;
    }

    /** One village (bourg): the packet it mirrors and its seven piles (one per
     *  kind). The packet object is the change detector. */
    private static final class Village {
        /**
         * Key used by find; it also seeds the ring bearing in resolve.
         */
        int bourgId;
        /**
         * Compared by reference in sync, so only a new packet object re-triggers placement.
         */
        BourgPilesPacket pkt;
        /**
         * The ClientLevel current when the packet last changed, held as Object and compared by
         * identity; render resolves and draws only villages whose level matches.
         */
        Object level;
        /**
         * Set by sync on a new packet; resolve leaves it set while any candidate cell lay in an
         * unloaded chunk.
         */
        boolean dirty;
        /**
         * Mark flag for sync: cleared for every live village, set for each one still listed, and
         * unset ones are swept out.
         */
        boolean seen;
        /**
         * Earliest localTicks value for the next resolve; zero lets a freshly changed village
         * resolve on the next frame.
         */
        long retryAt;
        /**
         * Indexed by kind, so piles[k].kind == k.
         */
        final Pile[] piles = new Pile[7];

        Village() {
            for (int k = 0; k < piles.length; k++) {
                piles[k] = new Pile();
                piles[k].kind = k;
            }
        }
    }

    /**
     * Live villages occupy indices below villages; slots above may hold retired Village objects
     * that sync reuses.
     */
    private static final Village[] VILLAGES = new Village[MAX_VILLAGES];
    private static int villages;
    /**
     * Last revision mirrored; starts at Integer.MIN_VALUE so the first render syncs unless the
     * revision equals that value.
     */
    private static int seenRev = Integer.MIN_VALUE;
    /**
     * Keeps the render failure warning to a single log entry.
     */
    private static boolean loggedError;

    /**
     * Reused cursor for chunk checks and the light lookup; free() and clear() use MP2 instead, so
     * probing ground does not move this one.
     */
    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos MP2 = new BlockPos.MutableBlockPos();
    /**
     * Reused rotation, reset by rotationY for each pile.
     */
    private static final Quaternionf Q = new Quaternionf();

    /**
     * All translations are camera-relative. Any exception is swallowed after one warning, so a
     * failing pile ends drawing for that frame without breaking it.
     */
    static void render(MultiBufferSource.BufferSource buffers, PoseStack pose, Camera camera, Frustum frustum) {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        try {
            // A moved revision means the packet list changed; syncing first keeps removed villages
            // from being drawn.
            if (BourgStockClient.pilesRev() != seenRev) {
                sync(level);
            }
            // Sync runs even with display off, so the pool stays current while hidden.
            if (villages == 0 || !RanksClientConfig.bourgShow()) {
                return;
            }
            final long now = TownClient.localTicks();
            final Vec3 cam = camera.getPosition();
            // The buffer is fetched lazily on the first visible pile, so a frame with nothing to
            // draw neither opens nor ends a batch.
            RenderType rt = null;
            VertexConsumer vc = null;
            for (int i = 0; i < villages; i++) {
                final Village v = VILLAGES[i];
                if (v.level != level) {
                    continue;
                }
                // Placement happens here, inside rendering, at most once per RETRY_TICKS for each
                // dirty village.
                if (v.dirty && now >= v.retryAt) {
                    resolve(v, level, now);
                }
                for (final Pile p : v.piles) {
                    if (!p.placed || p.level <= 0 || p.n == 0) {
                        continue;
                    }
                    // Offset from the camera to the centre of the pile's cell.
                    final double cx = p.bx + 0.5 - cam.x;
                    final double cy = p.by + 0.5 - cam.y;
                    final double cz = p.bz + 0.5 - cam.z;
                    final double d2 = cx * cx + cy * cy + cz * cz;
                    // Squared compare: beyond 48 blocks d2 exceeds 2304.
                    if (d2 > DRAW_D * DRAW_D) {
                        continue;
                    }
                    // A null frustum draws without frustum culling.
                    if (frustum != null && !frustum.isVisible(p.bounds)) {
                        continue;
                    }
                    if (vc == null) {
                        rt = RenderType.entityCutoutNoCull(TownSkins.ATLAS);
                        vc = buffers.getBuffer(rt);
                    }
                    MP.set(p.bx, p.by, p.bz);
                    // Light is sampled once at the pile's own cell and shared by all its boxes.
                    final int light = LevelRenderer.getLightColor(level, MP);
                    // Distance LOD: past the detail distance a pile draws only its bulk boxes.
                    final int count = d2 > DETAIL_D * DETAIL_D ? p.nBulk : p.n;
                    pose.pushPose();
                    // Origin at the centre of the cell's floor, so shape coordinates are centred
                    // on x and z and start at y 0.
                    pose.translate(p.bx + 0.5 - cam.x, p.by - cam.y, p.bz + 0.5 - cam.z);
                    if (p.quarter != 0) {
                        // Quarter 1 turns by pi/2 around Y; turning about the cell centre keeps
                        // the heap in its cell.
                        pose.mulPose(Q.rotationY(p.quarter * ((float) Math.PI / 2F)));
                    }
                    final PoseStack.Pose last = pose.last();
                    final float[] b = p.box;
                    for (int k = 0; k < count; k++) {
                        final int o = k * 6;
                        // Alpha forced opaque since col holds only RGB.
                        TownModel.box(vc, last, b[o], b[o + 1], b[o + 2], b[o + 3], b[o + 4], b[o + 5],
                                0xFF000000 | p.col[k], light);
                    }
                    pose.popPose();
                }
            }
            if (rt != null) {
                // Flushes this batch now rather than leaving it to the buffer source's own end.
                buffers.endBatch(rt);
            }
        } catch (Throwable t) {
            if (!loggedError) {
                loggedError = true;
                Ranks.LOGGER.warn("[bourg] village piles render failed (logged once)", t);
            }
        }
    }

    /**
     * Mirrors BourgStockClient.piles() into the pool by bourg id: unknown ids take the next slot,
     * known ones are marked dirty only when their packet object changed, and ids no longer listed
     * are swept out. The given level is recorded only for villages whose packet changed.
     */
    private static void sync(ClientLevel level) {
        seenRev = BourgStockClient.pilesRev();
        for (int i = 0; i < villages; i++) {
            VILLAGES[i].seen = false;
        }
        for (final BourgPilesPacket pkt : BourgStockClient.piles()) {
            Village v = find(pkt.bourgId());
            if (v == null) {
                // Pool full: this bourg is skipped until a later sync finds room.
                if (villages >= MAX_VILLAGES) {
                    continue;
                }
                // Reuses a retired Village left above the live range by an earlier sweep.
                v = VILLAGES[villages] != null ? VILLAGES[villages] : new Village();
                VILLAGES[villages++] = v;
                v.bourgId = pkt.bourgId();
                // Clears any packet from the slot's past use so the reference check below marks it
                // dirty.
                v.pkt = null;
            }
            v.seen = true;
            if (v.pkt != pkt) {
                v.pkt = pkt;
                v.level = level;
                v.dirty = true;
                v.retryAt = 0L;
            }
        }
        // Swap-remove: the last live village moves into slot i and i is checked again, since the
        // moved one has not been tested yet. With A, B, C and B unseen, the pool becomes A, C and
        // B parks at index 2.
        int i = 0;
        while (i < villages) {
            if (VILLAGES[i].seen) {
                i++;
                continue;
            }
            final Village gone = VILLAGES[i];
            VILLAGES[i] = VILLAGES[--villages];
            VILLAGES[villages] = gone;
            // Releases the packet and level references of the parked object.
            gone.pkt = null;
            gone.level = null;
        }
    }

    /**
     * Linear search over live villages only.
     */
    private static Village find(int bourgId) {
        for (int i = 0; i < villages; i++) {
            if (VILLAGES[i].bourgId == bourgId) {
                return VILLAGES[i];
            }
        }
        return null;
    }

    /** Place this village's piles at ring slots around the market: the bearing
     *  derives from the bourg id, so the same village gets the same layout. */
    private static void resolve(Village v, ClientLevel level, long now) {
        final BourgPilesPacket pkt = v.pkt;
        // No packet: nothing to place, so clear dirty and stop retrying.
        if (pkt == null) {
            v.dirty = false;
            return;
        }
        final int mx = pkt.x();
        final int my = pkt.y();
        final int mz = pkt.z();
        boolean missing = false;
        // Scrambled bourg id; only its low 16 bits feed the bearing.
        final int salt = TownIds.mix(v.bourgId * (int) 0x9E3779B1L);
        // Low 16 bits scaled to a full turn: 0x4000 (16384) gives 0.25 of 2 pi, a bearing of pi/2.
        final double base = (salt & 0xFFFF) / 65536.0 * Math.PI * 2.0;
        // Refresh every pile's level and drop its old placement.
        for (final Pile p : v.piles) {
            // Clearing every pile first lets earlier kinds claim cells before later ones in this
            // pass, and leaves a level-0 pile with no stale placement or boxes.
            p.placed = false;
            p.nBulk = 0;
            p.n = 0;
            p.level = pkt.level(p.kind);
        }
        // Each kind tries radii 3-6 at its own bearing and four bearings beside
        // it, and takes the first slot it can claim.
        for (final Pile p : v.piles) {
            if (p.level <= 0) {
                continue;
            }
            // Each kind starts at its own fixed angular offset from the village bearing, spreading
            // kinds around the ring.
            final double a0 = base + p.kind * 0.8975979010256552;
            for (int r = 3; r <= 6; r++) {
                boolean done = false;
                for (int t = 0; t < 5; t++) {
                    // Offsets for t = 0..4 are 0, +0.3, -0.3, +0.6 and -0.6 radians, alternating
                    // sides and widening.
                    final double a = a0 + (t == 0 ? 0.0 : ((t % 2 == 1) ? 1 : -1) * ((t + 1) / 2) * 0.3);
                    // Measured from the centre of the market cell and floored to the cell it lands
                    // in: r 3 at angle 0 from market x 10 gives floor(13.5) = 13.
                    final int bx = Mth.floor(mx + 0.5 + Math.cos(a) * r);
                    final int bz = Mth.floor(mz + 0.5 + Math.sin(a) * r);
                    // stay at least two blocks off the market and off every other pile
                    if (Math.max(Math.abs(bx - mx), Math.abs(bz - mz)) < 2 || taken(v, p, bx, bz)
                            || PileSlots.taken(level, p, bx, bz)) {
                        continue;
                    }
                    MP.set(bx, my, bz);
                    if (!level.hasChunkAt(MP)) {
                        // An unloaded candidate sets missing so the village retries later; the
                        // search goes on and may still place the pile elsewhere.
                        missing = true;
                        continue;
                    }
                    // ground looks for standing height near the market's y; the lambda reports
                    // whether this pile still holds the cell, true only while the village has a
                    // packet and the pile is placed at exactly bx, bz. Integer.MIN_VALUE back
                    // means no claim.
                    final int y = PileSlots.claim(level, p, bx, bz, ground(level, bx, my, bz),
                            () -> v.pkt != null && p.placed && p.bx == bx && p.bz == bz);
                    if (y != Integer.MIN_VALUE) {
                        p.bx = bx;
                        p.by = y;
                        p.bz = bz;
                        // Direction from this cell toward the market, turned into a quarter
                        // rotation.
                        p.quarter = quarter(mx + 0.5 - (bx + 0.5), mz + 0.5 - (bz + 0.5));
                        p.placed = true;
                        done = true;
                    }
                    if (done) {
                        break;
                    }
                }
                if (done) {
                    break;
                }
            }
            // All of the up to 20 candidates (4 radii by 5 bearings) failed; the pile stays hidden
            // until the next resolve.
            if (!p.placed) {
                continue;
            }
            // Reset on each placement; it is read below and by taken() for later piles.
            p.barrow = false;
            // stone at level 3+ also claims the cell beside the heap for its barrow
            if (p.kind == 5 && p.level >= 3) {
                // The cell the quarter points to, the same cell the rotated barrow geometry covers
                // at local x 16.
                final int ex = p.bx + qx(p.quarter);
                final int ez = p.bz + qz(p.quarter);
                MP.set(ex, p.by, ez);
                // claimIf gets the eligibility as one boolean: chunk loaded, cell not used by
                // another pile here or in PileSlots, standable at the heap's height, and at least
                // two blocks from the market. The lambda tells whether the barrow still holds the
                // cell.
                p.barrow = PileSlots.claimIf(level, p, ex, ez,
                        level.hasChunkAt(MP) && !taken(v, p, ex, ez) && !PileSlots.taken(level, p, ex, ez)
                                && free(level, ex, p.by, ez) && Math.max(Math.abs(ex - mx), Math.abs(ez - mz)) >= 2,
                        () -> v.pkt != null && p.placed && p.barrow
                                && p.bx + qx(p.quarter) == ex && p.bz + qz(p.quarter) == ez);
            }
            // Built after barrow is settled, because stone() adds the barrow only when it was
            // claimed.
            build(p);
            // culling box, wider when the barrow stands beside the heap
            final double reach = p.barrow ? 1.6 : 0.8;
            // A reach of 1.6 covers the neighbour cell on whichever side the barrow stands.
            p.bounds = new AABB(p.bx + 0.5 - reach, p.by, p.bz + 0.5 - reach,
                    p.bx + 0.5 + reach, p.by + 1.4, p.bz + 0.5 + reach);
        }
        // Stays dirty if a candidate chunk was missing; retryAt spaces the next attempt by
        // RETRY_TICKS either way.
        v.dirty = missing;
        v.retryAt = now + RETRY_TICKS;
    }

    /** True when another placed pile, or its barrow cell, already occupies (bx,bz). */
    private static boolean taken(Village v, Pile self, int bx, int bz) {
        for (final Pile o : v.piles) {
            if (o == self || !o.placed) {
                continue;
            }
            if (o.bx == bx && o.bz == bz) {
                return true;
            }
            if (o.barrow && o.bx + qx(o.quarter) == bx && o.bz + qz(o.quarter) == bz) {
                return true;
            }
        }
        return false;
    }

    /** Nearest free standing height within three blocks of y, or Integer.MIN_VALUE. */
    private static int ground(ClientLevel level, int bx, int y, int bz) {
        // Tries y, then y+1 and y-1, y+2 and y-2, y+3 and y-3, so at equal distance the higher
        // cell wins.
        for (int d = 0; d <= 3; d++) {
            if (free(level, bx, y + d, bz)) {
                return y + d;
            }
            if (d > 0 && free(level, bx, y - d, bz)) {
                return y - d;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Standable when this cell and the one above are passable and the block below has no fluid and
     * a sturdy top face.
     */
    private static boolean free(ClientLevel level, int bx, int y, int bz) {
        MP2.set(bx, y, bz);
        if (!clear(level.getBlockState(MP2), level)) {
            return false;
        }
        MP2.setY(y + 1);
        if (!clear(level.getBlockState(MP2), level)) {
            return false;
        }
        MP2.setY(y - 1);
        final BlockState below = level.getBlockState(MP2);
        return below.getFluidState().isEmpty() && below.isFaceSturdy(level, MP2, Direction.UP);
    }

    private static boolean clear(BlockState s, ClientLevel level) {
        // Passable means no fluid, and either air or a replaceable block with no collision shape;
        // the shape lookup reads MP2, so MP2 must already point at this block.
        return s.getFluidState().isEmpty() && (s.isAir() || s.canBeReplaced() && s.getCollisionShape(level, MP2).isEmpty());
    }

    /** Quarter turn (0-3) nearest to the direction (dx,dz). */
    private static int quarter(double dx, double dz) {
        // atan2(dx, dz) measures from +z toward +x: (0,1) gives 0, (1,0) gives 90 degrees and 1,
        // (0,-1) gives 180 and 2, (-1,0) gives -90, rounded to -1 and wrapped to 3.
        return Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(dx, dz)) / 90.0), 4);
    }

    /**
     * With qz this yields (1,0), (0,-1), (-1,0), (0,1) for quarters 0 to 3, the directions
     * render's Y rotation turns local +x into.
     */
    private static int qx(int q) {
        return q == 0 ? 1 : q == 2 ? -1 : 0;
    }

    private static int qz(int q) {
        return q == 1 ? -1 : q == 3 ? 1 : 0;
    }

    /**
     * 24-bit RGB values for the shape methods.
     */
    private static final int BARK = 0x6B4B2E;
    private static final int BARK_D = 0x5A3E26;
    private static final int BARK_L = 0x7A5836;
    private static final int HEART = 0xD2AE72;   // cut-end heartwood
    private static final int STAKE = 0x5C4026;
    private static final int BURLAP = 0xB29868;
    private static final int BURLAP_D = 0x9A8058;
    private static final int BURLAP_L = 0xC2A878;
    private static final int STRAW = 0xCCB05C;
    private static final int GRAIN = 0xE0C060;
    private static final int TWINE = 0x8E7A56;
    private static final int WOOL = 0xECE8DC;
    private static final int WOOL_C = 0xE2DAC6;
    private static final int WOOL_G = 0xBDB8AE;
    private static final int WOOD = 0x7A5834;
    private static final int WOOD_D = 0x5C4026;
    private static final int WOOD_L = 0xA8743C;
    private static final int ICE = 0xE6EEF0;
    private static final int FISH = 0x8AA8B8;
    private static final int FISH_D = 0x6C8A9A;
    private static final int FISH_L = 0x9AB4C2;
    private static final int HOOP = 0x585A60;
    private static final int SALT = 0xF2F0EA;
    private static final int COMB = 0xE0A830;
    private static final int HONEY = 0xD88A1E;
    private static final int CLOTH = 0xD8CCAE;
    private static final int STONE = 0x8E8E8A;
    private static final int STONE_D = 0x747472;
    private static final int STONE_L = 0xA4A4A0;
    private static final int COBBLE = 0x7E7C78;
    private static final int WICKER = 0xAA8046;
    private static final int WICKER_D = 0x8C6436;
    private static final int CRUST = 0xC08A4A;
    private static final int CRUST_L = 0xD8A660;
    private static final int FLOUR = 0xE6DCC4;
    private static final int IRON_D = 0x585A60;
    private static Pile cur;
    /**
     * Boxes written to TMP for the pile being built; build resets it.
     */
    private static int tmpN;
    /**
     * Scratch list of seven floats per box, the six bounds plus the colour, so build can reorder
     * boxes before copying them into the pile.
     */
    private static final float[] TMP = new float[24 * 7];

    /**
     * Records one box in local units; boxes past the 24th are dropped silently, so a shape's last
     * boxes are the ones that can be lost.
     */
    private static void add(float x0, float x1, float y0, float y1, float z0, float z1, int rgb) {
        if (tmpN >= 24) {
            return;
        }
        final int o = tmpN++ * 7;
        TMP[o] = x0;
        TMP[o + 1] = x1;
        TMP[o + 2] = y0 + LIFT;
        TMP[o + 3] = y1 + LIFT;
        TMP[o + 4] = z0;
        TMP[o + 5] = z1;
        // Colour kept as a float; every 24-bit value fits the float mantissa exactly, so build's
        // int cast returns it unchanged.
        TMP[o + 6] = rgb;
    }

    /** Assemble this pile's box list, then split it: volume >= BULK boxes first
        (see Pile.nBulk), each group in build order. */
    private static void build(Pile p) {
        cur = p;
        tmpN = 0;
        // Shapes know levels 1-4 only: zero or below becomes 1, above 4 becomes 4.
        final int l = Math.max(1, Math.min(4, p.level));
        switch (p.kind) {
            case 0 -> wood(l);
            case 1 -> sheaves(l);
            case 2 -> wool(l);
            case 3 -> fish(l);
            case 4 -> honey(l);
            case 5 -> stone(l, p.barrow);
            case 6 -> bread(l);
            default -> {
            }
        }
        int n = 0;
        // Pass 0 copies bulk boxes and pass 1 the rest, each in build order. A sack body of 6 by 7
        // by 5 (210) is bulk; its neck of 2.4 by 1.5 by 2.4 (8.64) is detail.
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < tmpN; k++) {
                final int o = k * 7;
                final float vol = (TMP[o + 1] - TMP[o]) * (TMP[o + 3] - TMP[o + 2]) * (TMP[o + 5] - TMP[o + 4]);
                if ((vol >= BULK) == (pass == 0)) {
                    System.arraycopy(TMP, o, p.box, n * 6, 6);
                    p.col[n++] = (int) TMP[o + 6];
                }
            }
            if (pass == 0) {
                // The pass-0 count is the prefix render draws beyond DETAIL_D.
                p.nBulk = n;
            }
        }
        p.n = n;
        cur = null;
    }

    // -- kind 0: timber --------------------------------------------------------

    private static void wood(int l) {
        // Logs per row from the bottom up; level 4 gives 10 logs at two boxes each plus 4 stakes,
        // exactly the 24-box cap.
        final int[] rows = l == 1 ? new int[]{3}
                : l == 2 ? new int[]{3, 2}
                : l == 3 ? new int[]{4, 3, 2}
                : new int[]{4, 3, 2, 1};
        final int[] bark = {BARK, BARK_D, BARK_L};
        for (int r = 0; r < rows.length; r++) {
            final int n = rows[r];
            // Rows step 2.35 while logs are 2.6 tall, so each row sinks slightly into the one
            // below.
            final float y0 = r * 2.35F;
            final float half = (r & 1) == 0 ? 6.5F : 6.3F; // alternate rows stagger their ends
            for (int i = 0; i < n; i++) {
                // Logs centred on z at 2.9 spacing; a row of 4 has centres from -4.35 to 4.35.
                final float zc = (i - (n - 1) * 0.5F) * 2.9F;
                add(-half, half, y0, y0 + 2.6F, zc - 1.3F, zc + 1.3F, bark[(i + r) % 3]);
                // the cut ends show heartwood
                add(-half - 0.5F, half + 0.5F, y0 + 0.4F, y0 + 2.2F, zc - 0.9F, zc + 0.9F, HEART);
            }
        }
        if (l >= 3) { // stakes at the corners of the stack
            // Follows the bottom row's width; for 4 logs edge is 6.2, and the stakes stand just
            // outside it on z.
            final float edge = rows[0] * 1.45F + 0.4F;
            // Stakes rise 1.2 past the top row's base: three rows give 8.25.
            final float top = rows.length * 2.35F + 1.2F;
            for (int s = 0; s < 4; s++) {
                final float x = s < 2 ? -4.2F : 4.2F;
                final float z = (s & 1) == 0 ? -edge - 1.1F : edge;
                add(x - 0.6F, x + 0.6F, 0.0F, top, z, z + 1.1F, STAKE);
            }
        }
    }
    // -- kind 1: sacks and sheaves -------------------------------------------

    private static void sack(float cx, float cz, float y, int rgb) {
        // Two boxes per sack: body and neck.
        add(cx - 3.0F, cx + 3.0F, y, y + 7.0F, cz - 2.5F, cz + 2.5F, rgb);
        add(cx - 1.2F, cx + 1.2F, y + 6.9F, y + 8.4F, cz - 1.2F, cz + 1.2F, BURLAP_D); // gathered neck
    }

    private static void sheaf(float cx, float cz) {
        add(cx - 2.0F, cx + 2.0F, 0.0F, 6.0F, cz - 2.0F, cz + 2.0F, STRAW);
        add(cx - 2.6F, cx + 2.6F, 6.0F, 9.0F, cz - 2.6F, cz + 2.6F, GRAIN); // ears on top
        add(cx - 2.3F, cx + 2.3F, 2.4F, 3.2F, cz - 2.3F, cz + 2.3F, TWINE); // tie band
    }

    /**
     * Box counts by level: 5, 10, 12, then 17.
     */
    private static void sheaves(int l) {
        sack(-4.0F, -2.8F, 0.0F, BURLAP);
        sheaf(5.8F, 2.6F);
        if (l >= 2) {
            sack(2.2F, -2.8F, 0.0F, BURLAP_L);
            sheaf(-5.8F, 2.8F);
        }
        if (l >= 3) {
            sack(0.0F, 2.6F, 0.0F, BURLAP_D);
        }
        if (l >= 4) {
            sack(0.0F, 2.6F, 7.1F, BURLAP); // stacked on the third sack
            // a sheaf lying across the back sacks
            add(-5.0F, 1.0F, 7.0F, 10.2F, -4.4F, -1.2F, STRAW);
            add(1.0F, 3.6F, 6.7F, 10.5F, -4.7F, -0.9F, GRAIN);
            add(-3.4F, -2.6F, 6.8F, 10.4F, -4.6F, -1F, TWINE);
        }
    }
    // -- kind 2: wool bales ----------------------------------------------------

    private static void bale(float cx, float cz, float y, int rgb) {
        // Three boxes per bale; the straps stand proud of the top and of both z faces.
        add(cx - 3.5F, cx + 3.5F, y, y + 5.0F, cz - 3.0F, cz + 3.0F, rgb);
        // two straps around the bale
        add(cx - 2.2F, cx - 1.4F, y + 0.1F, y + 5.2F, cz - 3.2F, cz + 3.2F, TWINE);
        add(cx + 1.4F, cx + 2.2F, y + 0.1F, y + 5.2F, cz - 3.2F, cz + 3.2F, TWINE);
    }

    /**
     * One, two, three, then five bales.
     */
    private static void wool(int l) {
        if (l == 1) {
            bale(0.0F, -2.5F, 0.0F, WOOL);
            return;
        }
        bale(-3.7F, -2.5F, 0.0F, WOOL);
        bale(3.7F, -2.5F, 0.0F, WOOL_C);
        if (l >= 3) {
            // 5.1 sits just above the 5.0 bale height.
            bale(0.0F, -2.5F, 5.1F, WOOL); // stacked on the first two
        }
        if (l >= 4) {
            bale(-3.7F, 3.7F, 0.0F, WOOL_G);
            bale(3.7F, 3.7F, 0.0F, WOOL);
        }
    }

    // -- kind 3: fish crates ---------------------------------------------------

    private static void crate(float cx, float cz, float y) {
        // Six boxes per crate, topping out at y + 5.8.
        add(cx - 4.0F, cx + 4.0F, y, y + 4.5F, cz - 3.0F, cz + 3.0F, WOOD);
        add(cx - 4.2F, cx + 4.2F, y + 1.4F, y + 2.2F, cz - 3.2F, cz + 3.2F, WOOD_D); // cleats
        add(cx - 3.4F, cx + 3.4F, y + 4.4F, y + 4.9F, cz - 2.4F, cz + 2.4F, ICE);
        // fish laid on the ice
        add(cx - 3.0F, cx + 0.6F, y + 4.8F, y + 5.8F, cz - 2.0F, cz - 0.6F, FISH);
        add(cx - 0.4F, cx + 3.0F, y + 4.8F, y + 5.8F, cz - 0.4F, cz + 1.0F, FISH_D);
        add(cx - 2.6F, cx + 1.0F, y + 4.8F, y + 5.6F, cz + 1.2F, cz + 2.2F, FISH_L);
    }

    /**
     * Level 4 reaches 22 boxes: three crates plus the four-box barrel.
     */
    private static void fish(int l) {
        if (l == 1) {
            crate(0.0F, -2.0F, 0.0F);
            return;
        }
        crate(-4.2F, -2.0F, 0.0F);
        crate(4.2F, -2.0F, 0.0F);
        if (l >= 3) {
            // 5.9 clears the lower crates' fish tops at 5.8.
            crate(0.0F, -2.0F, 5.9F);
        }
        if (l >= 4) {
            // a hooped salt barrel
            final float cx = 5.2F;
            final float cz = 4.2F;
            add(cx - 2.6F, cx + 2.6F, 0.0F, 7.0F, cz - 2.6F, cz + 2.6F, WOOD);
            add(cx - 2.8F, cx + 2.8F, 1.2F, 1.8F, cz - 2.8F, cz + 2.8F, HOOP);
            add(cx - 2.8F, cx + 2.8F, 5.2F, 5.8F, cz - 2.8F, cz + 2.8F, HOOP);
            add(cx - 2.2F, cx + 2.2F, 6.9F, 7.3F, cz - 2.2F, cz + 2.2F, SALT);
        }
    }

    // -- kind 4: honey ---------------------------------------------------------

    private static void jar(float cx, float cz) {
        // Two boxes per jar: body and cloth cover.
        add(cx - 1.4F, cx + 1.4F, 0.0F, 3.0F, cz - 1.4F, cz + 1.4F, HONEY);
        add(cx - 1.0F, cx + 1.0F, 2.9F, 3.6F, cz - 1.0F, cz + 1.0F, CLOTH);
    }

    private static void honey(int l) {
        // the low hive base with comb frames standing in it
        add(-4.0F, 4.0F, 0.0F, 2.6F, -3.2F, 3.2F, WOOD);
        final float[] fz = {-2.1F, -0.7F, 0.7F, 2.1F};
        // After build's clamp the frame count equals l; each frame is two boxes.
        final int frames = l == 1 ? 1 : l == 2 ? 2 : l == 3 ? 3 : 4;
        for (int i = 0; i < frames; i++) {
            final float z = fz[i];
            add(-3.4F, 3.4F, 2.7F, 9.1F, z - 0.3F, z + 0.3F, WOOD_L);
            add(-3.0F, 3.0F, 3.1F, 8.7F, z - 0.45F, z + 0.45F, COMB);
        }
        // jars on the ground beside the hive
        final float[][] jars = {
                {-0.8F, 5.4F}, {2.4F, 5.4F}, {-4.0F, 5.4F},
                {-3.0F, -5.2F}, {1.0F, -5.2F}, {4.6F, -5.2F}
        };
        // Jar count 1, 2, 4 or 6; level 4 totals 1 + 8 + 12 = 21 boxes.
        final int n = l == 1 ? 1 : l == 2 ? 2 : l == 3 ? 4 : 6;
        for (int i = 0; i < n; i++) {
            jar(jars[i][0], jars[i][1]);
        }
    }

    // -- kind 5: stone ---------------------------------------------------------

    private static final float[][] STONES = {
            {-6.0F, -1.5F, 0.0F, 3.0F, -5.0F, -0.5F},
            {-1.3F, 3.5F, 0.0F, 2.6F, -5.5F, -1.0F},
            {-5.5F, -0.8F, 0.0F, 2.8F, -0.3F, 4.5F},
            {-0.6F, 4.2F, 0.0F, 3.2F, -0.8F, 3.8F},
            {-4.6F, -1.2F, 3.1F, 5.4F, -3.6F, 1.2F},
            {-0.8F, 2.8F, 3.3F, 5.2F, -3.8F, 0.6F},
            {4.4F, 7.2F, 0.0F, 2.0F, -3.6F, 0.2F},
            {-3.2F, 0.6F, 5.5F, 7.4F, -2.6F, 0.8F},
            {-7.4F, -4.4F, 0.0F, 2.2F, 4.7F, 7.4F},
            {1.0F, 4.6F, 0.0F, 2.2F, 4.0F, 7.0F},
            {-2.4F, 1.6F, 7.5F, 9.2F, -1.8F, 0.2F},
            {4.6F, 7.4F, 2.1F, 3.8F, -3.2F, -0.4F},
            {-5.4F, -2.6F, 2.9F, 4.6F, 1.6F, 4.2F},
    };
    /**
     * Colour for each STONES row by the same index; both hold 13 entries.
     */
    private static final int[] STONE_COL = {
            STONE, STONE_D, COBBLE, STONE_L, STONE, STONE_D, COBBLE, STONE_L,
            STONE, STONE_D, COBBLE, STONE_L, STONE_D
    };

    private static void stone(int l, boolean barrow) {
        // Stones come from the start of STONES, so smaller piles are subsets of larger ones; level
        // 4 with a barrow totals 13 + 8 + 2 = 23 boxes.
        final int n = l == 1 ? 4 : l == 2 ? 7 : l == 3 ? 10 : 13;
        for (int i = 0; i < n; i++) {
            final float[] s = STONES[i];
            add(s[0], s[1], s[2], s[3], s[4], s[5], STONE_COL[i]);
        }
        // resolve sets barrow only for level 3 or more, and only when the neighbouring cell was
        // claimed.
        if (!barrow) {
            return;
        }
        // a wheelbarrow standing in the neighbouring cell
        final float cx = 16F;
        add(cx - 4.5F, cx + 4.5F, 4.0F, 8.0F, -5.0F, 3.5F, WOOD); // tub
        add(cx - 4.9F, cx + 4.9F, 7.6F, 8.4F, -5.4F, 3.9F, STAKE); // rim
        add(cx - 0.7F, cx + 0.7F, 0.1F, 5.1F, 3.7F, 7.7F, STAKE);
        add(cx - 1.0F, cx + 1.0F, 2.0F, 3.2F, 5.1F, 6.3F, IRON_D); // wheel
        add(cx - 3.8F, cx - 3.0F, 0.1F, 4.1F, -4.4F, -3.6F, STAKE); // legs
        add(cx + 3.0F, cx + 3.8F, 0.1F, 4.1F, -4.4F, -3.6F, STAKE);
        add(cx - 4.2F, cx - 3.4F, 5.0F, 5.8F, -7.8F, -5.2F, WOOD); // handles
        add(cx + 3.4F, cx + 4.2F, 5.0F, 5.8F, -7.8F, -5.2F, WOOD);
        // Needs level 4, while the barrow itself appears from level 3.
        if (l >= 4) { // stones loaded in the barrow
            add(cx - 3.0F, cx + 0.2F, 8.1F, 9.6F, -3.5F, 0.0F, STONE);
            add(cx + 0.4F, cx + 3.2F, 8.1F, 9.2F, -1.0F, 2.5F, STONE_D);
        }
    }

    // -- kind 6: bread ---------------------------------------------------------

    private static void loaf(float x, float z, float y) {
        // Two boxes per loaf: crust and a lighter top.
        add(x - 1.4F, x + 1.4F, y, y + 2.2F, z - 2.6F, z + 2.6F, CRUST);
        add(x - 1.0F, x + 1.0F, y + 2.1F, y + 2.5F, z - 2.0F, z + 2.0F, CRUST_L);
    }

    private static void bread(int l) {
        final float bx = -1.6F;
        final float bz = -3.2F;
        // wicker basket holding the loaves
        add(bx - 4.0F, bx + 4.0F, 0.0F, 3.5F, bz - 3.0F, bz + 3.0F, WICKER);
        add(bx - 4.4F, bx + 4.4F, 3.0F, 3.8F, bz - 3.4F, bz + 3.4F, WICKER_D); // basket rim
        // Level 1 uses i = 0 and 1, offsets -2.9 and 0; from level 2 a third loaf sits at +2.9.
        final int loaves = l == 1 ? 2 : 3;
        for (int i = 0; i < loaves; i++) {
            loaf(bx + (i - 1) * 2.9F, bz, 3.0F);
        }
        if (l >= 2) {
            sack(-4.2F, 3.6F, 0.0F, FLOUR); // flour sack
        }
        if (l >= 3) {
            sack(2.2F, 3.6F, 0.0F, BURLAP_L); // grain sack
        }
        if (l >= 4) {
            // 5.6 is just above the lower loaves' tops at 3.0 + 2.5 = 5.5.
            loaf(bx - 1.45F, bz, 5.6F); // loaves stacked on top
            loaf(bx + 1.45F, bz, 5.6F);
            sack(6.2F, -3.0F, 0.0F, FLOUR);
        }
    }
}
