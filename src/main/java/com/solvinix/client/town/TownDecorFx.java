/*
 * Keeps client-side decoration entries, one per (bourgId, group) pair, fills them from decoration
 * packets, places each prop on nearby ground and draws it as coloured boxes in the world pass.
 * onDecor stores or refreshes an entry and marks it dirty when any spot changed. render drops
 * expired entries, runs resolve for dirty entries of the current level at most once per retry
 * delay, then draws the placed props that are within DRAW_D and the frustum. All state lives in
 * static arrays and shared scratch objects, so these methods are not meant to run at the same
 * time.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.Ranks;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.town.BourgDecorPacket;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Client-side village decorations (signs and stalls) received through
 * {@link BourgDecorPacket}. Each prop is drawn as a set of coloured boxes;
 * signs claim distinct ground through {@link PileSlots}.
 */
public final class TownDecorFx {
    /** Draw distance in blocks. */
    static final double DRAW_D = 40D;

    /**
     * When all slots are live, onDecor evicts the entry that expires soonest before adding one.
     */
    private static final int MAX_ENTRIES = 64;
    /**
     * Per-prop box capacity; a sign uses at most 14 boxes and a stall 28, and add ignores anything
     * past this cap.
     */
    private static final int MAX_BOXES = 40;
    /**
     * Delay in ticks before resolve may run again for the same entry.
     */
    private static final int RETRY_TICKS = 40;
    /** Vertical lift in model px added to every box. */
    private static final float LIFT = 0.1f;

    private TownDecorFx() {
    }

    /** One packet's worth of decoration, resolved to world positions. */
    private static final class Entry {
        int bourgId;
        byte group;
        /**
         * Level the data arrived in, compared by identity; null marks a cleared or removed entry.
         */
        Object level;
        /**
         * Expiry tick on the TownClient.localTicks clock.
         */
        long until;
        /**
         * Set while some prop still needs a placement attempt.
         */
        boolean dirty;
        long retryAt;
        /**
         * Count of valid props, 0 to 16; props past it hold kind -1.
         */
        int n;
        final Prop[] props = new Prop[16];

        Entry() {
            for (int i = 0; i < props.length; i++) {
                props[i] = new Prop();
            }
        }
    }

    private static final class Prop {
        /**
         * 0 is a sign, 1 is a stall, -1 is an unused slot.
         */
        byte kind;
        /**
         * Ink line count for a sign, or the stripe pair index for a stall.
         */
        byte n;
        int x;
        int y;
        int z;
        /**
         * Packet yaw masked to 0..255.
         */
        int yaw;
        boolean placed;
        /**
         * bx, by and bz are the resolved block; they are meaningful only while placed is true.
         */
        int bx;
        int by;
        int bz;
        float rotDeg;
        /**
         * Six floats per box in the order x0, x1, y0, y1, z0, z1, in model px.
         */
        final float[] box = new float[MAX_BOXES * 6];
        final int[] col = new int[MAX_BOXES];
        int count;
        /**
         * World-space box used for frustum culling, rebuilt with the shape.
         */
        AABB bounds;
    }

    /**
     * Slots below entries are live; slots past that keep removed Entry objects so they can be
     * reused without allocation.
     */
    private static final Entry[] ENTRIES = new Entry[MAX_ENTRIES];
    private static int entries;
    private static boolean loggedError;

    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos MP2 = new BlockPos.MutableBlockPos();
    private static final Quaternionf Q = new Quaternionf();

    /**
     * Keeps the Entry objects for reuse, but unbinds their level and resets all their props.
     */
    public static void clear() {
        for (int i = 0; i < ENTRIES.length; i++) {
            Entry e = ENTRIES[i];
            if (e != null) {
                e.level = null;
                e.n = 0;
                for (Prop p : e.props) {
                    p.placed = false;
                    p.kind = -1;
                }
            }
        }
        entries = 0;
    }

    // ── data in ───────────────────────────────────────────────────────────────

    public static void onDecor(BourgDecorPacket msg) {
        Minecraft mc = Minecraft.getInstance();
        if (msg == null || mc.level == null) {
            return;
        }
        // An existing entry for the same bourgId and group is refreshed in place.
        Entry e = find(msg.bourgId(), msg.group());
        if (e == null) {
            // An empty spot list with no matching entry has nothing to add or remove.
            if (msg.spots().isEmpty()) {
                return;
            }
            if (entries >= MAX_ENTRIES) {
                // Evict the entry expiring soonest.
                dropOldest();
            }
            // Reuses the recycled Entry parked just past the live range, if there is one.
            e = ENTRIES[entries] != null ? ENTRIES[entries] : new Entry();
            ENTRIES[entries++] = e;
            e.bourgId = msg.bourgId();
            e.group = msg.group();
        }
        e.level = mc.level;
        // Lifetime in seconds becomes ticks with a 20-tick floor, so lifeS 30 gives now + 600 and
        // lifeS 0 gives now + 20.
        e.until = TownClient.localTicks() + Math.max(20L, msg.lifeS() * 20L);
        // Only the first 16 spots fit the preallocated props; the rest are ignored.
        e.n = Math.min(16, msg.spots().size());
        boolean changed = false;
        for (int i = 0; i < e.n; i++) {
            BourgDecorPacket.Spot s = msg.spots().get(i);
            Prop p = e.props[i];
            // Only props whose data differ lose their placement, so unchanged props keep their
            // spot. The yaw is masked before the compare, so a byte of -128 is stored and compared
            // as 128.
            if (p.kind != s.kind() || p.x != s.x() || p.y != s.y() || p.z != s.z()
                    || p.n != s.n() || p.yaw != (s.yaw() & 0xFF)) {
                p.kind = s.kind();
                p.x = s.x();
                p.y = s.y();
                p.z = s.z();
                p.n = s.n();
                p.yaw = s.yaw() & 0xFF;
                p.placed = false;
                changed = true;
            }
        }
        // Slots the new list no longer covers are cleared, which also ends their sign claims.
        for (int i = e.n; i < e.props.length; i++) {
            e.props[i].placed = false;
            e.props[i].kind = -1;
        }
        if (changed) {
            e.dirty = true;
            // A retryAt of 0 lets the next render resolve at once.
            e.retryAt = 0L;
        }
        if (e.n == 0) {
            // An existing entry that receives an empty list is removed.
            remove(e);
        }
    }

    private static Entry find(int bourgId, byte group) {
        for (int i = 0; i < entries; i++) {
            if (ENTRIES[i].bourgId == bourgId && ENTRIES[i].group == group) {
                return ENTRIES[i];
            }
        }
        return null;
    }

    /**
     * Swaps the last live entry into this slot and parks the removed one just past the range, so
     * entry order is not kept.
     */
    private static void remove(Entry e) {
        for (int i = 0; i < entries; i++) {
            if (ENTRIES[i] == e) {
                ENTRIES[i] = ENTRIES[--entries];
                ENTRIES[entries] = e;
                for (Prop p : e.props) {
                    p.placed = false;
                    p.kind = -1;
                }
                e.level = null;
                return;
            }
        }
    }

    /**
     * Picks the smallest until; on a tie the earlier slot wins.
     */
    private static void dropOldest() {
        Entry old = null;
        for (int i = 0; i < entries; i++) {
            if (old == null || ENTRIES[i].until < old.until) {
                old = ENTRIES[i];
            }
        }
        if (old != null) {
            remove(old);
        }
    }

    // ── render ────────────────────────────────────────────────────────────────

    public static void render(MultiBufferSource.BufferSource buffers, PoseStack pose,
            Camera camera, Frustum frustum) {
        if (entries == 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        try {
            // Checked inside the try, so a config failure is logged like any render failure.
            if (!RanksClientConfig.bourgShow()) {
                return;
            }
            long now = TownClient.localTicks();
            Vec3 cam = camera.getPosition();
            RenderType rt = null;
            VertexConsumer vc = null;
            // i advances only when an entry is kept, because remove moves the last entry into slot
            // i and that entry must be checked next.
            for (int i = 0; i < entries; ) {
                Entry e = ENTRIES[i];
                // Drop expired entries; entries of another level go 20 ticks early.
                if (now > e.until
                        || (e.level != null && e.level != level && now > e.until - 20L)) {
                    remove(e);
                    continue;
                }
                i++;
                // Entries of another level are kept until their early cut-off but are not drawn.
                if (e.level != level) {
                    continue;
                }
                if (e.dirty && now >= e.retryAt) {
                    resolve(e, level, now);
                }
                for (int k = 0; k < e.n; k++) {
                    Prop p = e.props[k];
                    if (!p.placed || p.count == 0) {
                        continue;
                    }
                    // Distance is taken from the block centre and compared squared, so props
                    // beyond 40 blocks are skipped.
                    double cx = p.bx + 0.5 - cam.x;
                    double cy = p.by + 0.5 - cam.y;
                    double cz = p.bz + 0.5 - cam.z;
                    if (cx * cx + cy * cy + cz * cz > DRAW_D * DRAW_D) {
                        continue;
                    }
                    // A null frustum turns off culling.
                    if (frustum != null && !frustum.isVisible(p.bounds)) {
                        continue;
                    }
                    // The buffer is fetched only when a prop is actually drawn, and rt then tells
                    // whether the batch needs flushing.
                    if (vc == null) {
                        rt = RenderType.entityCutoutNoCull(TownSkins.ATLAS);
                        vc = buffers.getBuffer(rt);
                    }
                    MP.set(p.bx, p.by, p.bz);
                    int light = LevelRenderer.getLightColor(level, MP);
                    pose.pushPose();
                    // Camera-relative origin at the block's horizontal centre and floor height, so
                    // the rotation turns the prop about its own centre.
                    pose.translate(p.bx + 0.5 - cam.x, p.by - cam.y,
                            p.bz + 0.5 - cam.z);
                    if (p.rotDeg != 0f) {
                        pose.mulPose(Q.rotationY((float) Math.toRadians(p.rotDeg)));
                    }
                    PoseStack.Pose last = pose.last();
                    float[] b = p.box;
                    for (int j = 0; j < p.count; j++) {
                        int o = j * 6;
                        // The colour is forced opaque.
                        TownModel.box(vc, last, b[o], b[o + 1], b[o + 2],
                                b[o + 3], b[o + 4], b[o + 5], 0xFF000000 | p.col[j], light);
                    }
                    pose.popPose();
                }
            }
            if (rt != null) {
                buffers.endBatch(rt);
            }
        } catch (Throwable t) {
            if (!loggedError) {
                loggedError = true;
                Ranks.LOGGER.warn("[bourg] village decorations render failed (logged once)", t);
            }
        }
    }

    // ── placement ─────────────────────────────────────────────────────────────

    /** Candidate offsets from the anchor for signs, axis-aligned ones first. */
    private static final int[][] AROUND = {
            {2, 0}, {-2, 0}, {0, 2}, {0, -2},
            {2, 1}, {-2, 1}, {2, -1}, {-2, -1},
            {1, 2}, {-1, 2}, {1, -2}, {-1, -2},
            {2, 2}, {-2, 2}, {2, -2}, {-2, -2}
    };

    /**
     * Props already placed are skipped and props in unloaded chunks keep the entry dirty. A prop
     * in a loaded chunk that finds no ground stays unplaced and does not keep the entry dirty.
     */
    private static void resolve(Entry e, ClientLevel level, long now) {
        boolean missing = false;
        for (int k = 0; k < e.n; k++) {
            Prop p = e.props[k];
            if (p.placed) {
                continue;
            }
            MP.set(p.x, p.y, p.z);
            if (!level.hasChunkAt(MP)) {
                missing = true;
                continue;
            }
            if (p.kind == 0) {
                placeSign(e, p, level);
            } else if (p.kind == 1) {
                placeStall(p, level);
            }
        }
        e.dirty = missing;
        e.retryAt = now + RETRY_TICKS;
    }

    /**
     * Tries the AROUND offsets in order, skipping columns PileSlots reports as taken, and searches
     * ground within 2 blocks of the anchor height.
     */
    private static void placeSign(Entry e, Prop p, ClientLevel level) {
        for (int[] d : AROUND) {
            int bx = p.x + d[0];
            int bz = p.z + d[1];
            if (PileSlots.taken(level, p, bx, bz)) {
                continue;
            }
            int y = ground(level, bx, p.y, bz, 2);
            if (y == Integer.MIN_VALUE) {
                continue;
            }
            // Claim exactly this ground until the owning decoration changes.
            PileSlots.claim(level, p, bx, bz, y,
                    () -> e.level != null && p.placed && p.bx == bx && p.bz == bz);
            p.bx = bx;
            p.by = y;
            p.bz = bz;
            // Turn the board according to the dominant offset axis.
            p.rotDeg = Math.abs(d[0]) >= Math.abs(d[1]) ? 90f : 0f;
            sign(p);
            p.placed = true;
            return;
        }
    }

    /**
     * A stall stands on its own anchor column and may move up to 3 blocks vertically.
     */
    private static void placeStall(Prop p, ClientLevel level) {
        int y = ground(level, p.x, p.y, p.z, 3);
        if (y == Integer.MIN_VALUE) {
            return;
        }
        p.bx = p.x;
        p.by = y;
        p.bz = p.z;
        // Packet yaw is in 256 steps per full turn.
        p.rotDeg = 180f - p.yaw * 360f / 256f;
        stall(p);
        p.placed = true;
    }

    /** Adds a box in model px, lifted by LIFT; ignored once the prop is full. */
    private static void add(Prop p, float x0, float x1, float y0, float y1,
            float z0, float z1, int rgb) {
        if (p.count >= MAX_BOXES) {
            return;
        }
        // Each box takes six floats, so box j starts at index j * 6.
        int o = p.count * 6;
        p.box[o] = x0;
        p.box[o + 1] = x1;
        p.box[o + 2] = y0 + LIFT;
        p.box[o + 3] = y1 + LIFT;
        p.box[o + 4] = z0;
        p.box[o + 5] = z1;
        // Alpha bits are stripped; render adds full alpha back.
        p.col[p.count++] = rgb & 0xFFFFFF;
    }

    /** Sign on a post: board, frame bands, cap and ink rows. */
    private static void sign(Prop p) {
        // The count is reset so that a new placement rebuilds the shape instead of appending to
        // it.
        p.count = 0;
        // Thin post.
        add(p, -1f, 1f, 0f, 15.5f, -0.7f, 0.7f, 0x4E321D);
        // Board.
        add(p, -7f, 7f, 15f, 25.5f, -0.9f, 0.9f, 0x9C7448);
        // Top and side frame bands.
        add(p, -7.6f, 7.6f, 25.3f, 26.3f, -1.2f, 1.2f, 0xC9A227);
        add(p, -7.6f, -6.8f, 14.8f, 25.5f, -1.2f, 1.2f, 0xB08A2A);
        add(p, 6.8f, 7.6f, 14.8f, 25.5f, -1.2f, 1.2f, 0xB08A2A);
        // Cap.
        add(p, -1.2f, 1.2f, 26.1f, 27.5f, -0.6f, 0.6f, 0xE0BC48);
        // Ink rows, one per line (1 to 4), on both faces.
        int lines = Math.max(1, Math.min(4, p.n));
        for (int i = 0; i < lines; i++) {
            // Rows sit at 23.2, 21.1, 19.0 and 16.9 with half-widths 5.2, 3.5, 4.4 and 3.5; the
            // first row is gold and the rest are dark.
            float y = 23.2f - i * 2.1f;
            float w = i == 0 ? 5.2f : 4.4f - (i % 2) * 0.9f;
            int ink = i == 0 ? 0xD8B040 : 0x3B2614;
            // The ink lies outside the board's ±0.9 depth, so it shows on both faces.
            add(p, -w, w, y - 0.7f, y, -1.5f, -0.7f, ink);
            add(p, -w, w, y - 0.7f, y, 0.7f, 1.5f, ink);
        }
        // The bounds reach at least 0.475 blocks from the centre in x and z, which covers the
        // board at either rotation.
        p.bounds = new AABB(p.bx - 0.1, p.by, p.bz - 0.1,
                p.bx + 1.1, p.by + 1.9, p.bz + 1.1);
    }

    /** Striped market stall: posts, counter, goods, rear poles and awning. */
    private static void stall(Prop p) {
        p.count = 0;
        // Stripe colour pair chosen by the prop's n.
        int[] st = STRIPES[Math.floorMod(p.n, STRIPES.length)];
        // Four counter posts.
        for (float lx : new float[]{-6.2f, 4.7f}) {
            for (float lz : new float[]{-4f, 2.5f}) {
                add(p, lx, lx + 1.5f, 0f, 11.4f, lz, lz + 1.5f, 0x6B4A2E);
            }
        }
        // Counter top and striped front valance.
        add(p, -7.5f, 7.5f, 11f, 12.5f, -5f, 5f, 0x8E6A44);
        // Five 3 px segments span -7.5 to 7.5 and alternate the two stripe colours.
        for (int i = 0; i < 5; i++) {
            float x0 = -7.5f + i * 3f;
            add(p, x0, x0 + 3f, 6f, 12.2f, -5.6f, -4.8f, st[i % 2]);
        }
        // Goods on the counter.
        add(p, -6f, -2f, 12.3f, 15f, -3.5f, 0f, 0xC8903C);
        add(p, -1.5f, 1.5f, 12.3f, 14.5f, -3f, 0f, 0xB83A2A);
        add(p, 2.5f, 6.5f, 12.3f, 16f, -3.5f, -0.5f, 0xE6E0D2);
        add(p, -1f, 1f, 14.3f, 15.3f, -2.5f, -0.5f, 0xD9463A);
        // Tall rear poles.
        add(p, -7.9f, -6.4f, 0f, 30.4f, 3.5f, 5.4f, 0x5A3A22);
        add(p, 6.4f, 7.9f, 0f, 30.4f, 3.5f, 5.4f, 0x5A3A22);
        // Two-layer striped awning.
        for (int i = 0; i < 6; i++) {
            // Six segments span -8.5 to 8.5; the lower layer swaps the colour order, so the
            // stripes alternate between the two layers.
            float x0 = -8.5f + i * (17f / 6f);
            float x1 = x0 + 17f / 6f;
            add(p, x0, x1, 30f, 31.2f, -1f, 5.6f, st[i % 2]);
            add(p, x0, x1, 28.4f, 29.6f, -6.2f, -0.7f, st[(i + 1) % 2]);
        }
        p.bounds = new AABB(p.bx - 0.6, p.by, p.bz - 0.6,
                p.bx + 1.6, p.by + 2.2, p.bz + 1.6);
    }

    private static final int[][] STRIPES = {
            {0xB8322C, 0xEDE4D0},
            {0x2F5E9E, 0xEDE4D0},
            {0x3C7A3A, 0xE8D27A},
            {0x7A3F8C, 0xEDE4D0}
    };

    /** First free (foot and head clear, sturdy floor) y near {@code y} within {@code reach}, or MIN_VALUE. */
    private static int ground(ClientLevel level, int bx, int y, int bz, int reach) {
        // Tries y, then y + 1, y - 1, y + 2, y - 2, and so on, upward first at each distance, so
        // reach 2 tests five heights.
        for (int d = 0; d <= reach; d++) {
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
     * MP2 is moved before each lookup, and clear reads MP2 for the collision shape, so it must
     * still point at the block being tested.
     */
    private static boolean free(ClientLevel level, int bx, int y, int bz) {
        MP2.set(bx, y, bz);
        BlockState foot = level.getBlockState(MP2);
        if (!clear(foot, level)) {
            return false;
        }
        MP2.setY(y + 1);
        if (!clear(level.getBlockState(MP2), level)) {
            return false;
        }
        MP2.setY(y - 1);
        BlockState below = level.getBlockState(MP2);
        return below.getFluidState().isEmpty()
                && below.isFaceSturdy(level, MP2, Direction.UP);
    }

    /**
     * Passes air, or a replaceable block with no collision, as long as neither holds fluid.
     */
    private static boolean clear(BlockState s, ClientLevel level) {
        return s.getFluidState().isEmpty()
                && (s.isAir() || (s.canBeReplaced() && s.getCollisionShape(level, MP2).isEmpty()));
    }
}
