/*
 * Builds and draws a temporary client-side overlay of a town plan around an origin block. The two
 * entry points call build, which turns a walkability bitset over a square of (2r+1) by (2r+1)
 * cells into stand heights in sixteenths of a block. It merges each row into flat runs, adds
 * vertical stitches between neighbouring cells a small step apart, samples a radius ring and
 * pillar bases, and, for the plan view with places, collects place tiles and work marks in Geo.
 * The finished arrays go into one TownPlanFx registered with ClientFx. render replays them every
 * frame, scaling only alpha and some heights by fade-in, fade-out and pulse.
 */
package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxContext;
import com.solvinix.client.fx.FxEffect;
import com.solvinix.network.town.BourgPlanPacket;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Lingering projection of a town plan: a grid floats over the walkable cells
 * (flat runs merged into quads plus slope stitches), zone-tinted tiles and
 * marks show the places, a ring traces the radius, and pillars of light stand
 * at the centre or at each corridor end.
 */
final class TownPlanFx extends FxEffect {
    /**
     * Lifetime handed to FxEffect for the corridor view and for a plan without place details.
     */
    private static final int LIFE = 200;

    /**
     * Each run array is sized to the cell count, but only the first runs entries are filled; runX1
     * is the exclusive end x, runZ the row's block z, runY the stand height in blocks.
     */
    private final float[] runX0, runX1, runZ, runY; // greedy-merged flat runs
    /**
     * True where the run's cells are street cells; such runs are drawn in aqua instead of
     * cellColor.
     */
    private final boolean[] runStreet;
    private final int runs;
    /**
     * Exactly six floats per stitch: both end points of the wall's base line, then its lower and
     * upper height in blocks.
     */
    private final float[] rise;                    // slope stitches: x0,z0,x1,z1,y0,y1
    private final int risers;
    /**
     * Empty in the corridor view, so render draws no ring; otherwise segs + 1 points whose last
     * repeats the first angle to close the loop.
     */
    private final float[] ringX, ringZ, ringY;     // the radius ring
    private final double ox, oy, oz;
    /**
     * CELL for the plan view, CORRIDOR for the corridor view; it tints both the flat runs and the
     * slope stitches.
     */
    private final int cellColor;
    /**
     * One base at the origin centre for the plan view, one per corridor end otherwise; render
     * reads it three floats at a time.
     */
    private final float[] columns;                 // pillar bases (x,y,z * n)
    private final float[] tileX, tileZ, tileY;     // place tiles
    /**
     * tileAlpha holds each tile's alpha before fade: 0x96 for worked places, 0x37 for the rest.
     */
    private final int[] tileRgb, tileAlpha;
    private final int tiles;
    private final float[] markX, markZ, markY;     // work-spot marks
    private final int[] markRgb;
    private final int marks;
    /**
     * Used instead of LIFE whenever Geo is built, and also passed to the legend, so tiles and
     * legend last equally long.
     */
    static final int LIFE_PLACES = 300;            // primary plan with places only

    /** Lift of the place tiles above their floor. */
    private static final float TILE_LIFT = 0.1F;
    /** Marks sit slightly above the tiles. */
    private static final float MARK_LIFT = 0.18F;

    private static final int CELL = 0xE8C060;
    private static final int EDGE = 0xFFD27A;
    private static final int COLUMN = 0xFFE6A0;
    private static final int CORRIDOR = 0xFFB040;
    /**
     * Sideways shift of each stitch wall off the shared face, toward the lower of the two cells.
     */
    private static final float RISE_OFF = 0.04F;
    /**
     * Smallest height step, in sixteenths, that gets a stitch; riser caps the step at 18
     * sixteenths.
     */
    private static final int RISE_MIN16 = 3;

    /**
     * Only stores references; build fills the arrays once and render only reads them.
     */
    private TownPlanFx(Vec3 center, float[] rx0, float[] rx1, float[] rz, float[] ry, boolean[] rs, int runs,
            float[] rise, int risers, float[] ringX, float[] ringZ, float[] ringY, int cellColor,
            float[] columns, int life, Geo geo) {
        super(center, life, 0L);
        this.runX0 = rx0;
        this.runX1 = rx1;
        this.runZ = rz;
        this.runY = ry;
        this.runStreet = rs;
        this.runs = runs;
        this.rise = rise;
        this.risers = risers;
        this.ringX = ringX;
        this.ringZ = ringZ;
        this.ringY = ringY;
        this.ox = center.x;
        this.oy = center.y;
        this.oz = center.z;
        this.cellColor = cellColor;
        this.columns = columns;
        this.tileX = geo.tileX;
        this.tileZ = geo.tileZ;
        this.tileY = geo.tileY;
        this.tileRgb = geo.tileRgb;
        this.tileAlpha = geo.tileAlpha;
        this.tiles = geo.tiles;
        this.markX = geo.markX;
        this.markZ = geo.markZ;
        this.markY = geo.markY;
        this.markRgb = geo.markRgb;
        this.marks = geo.marks;
    }

    /**
     * Place tiles and work-spot marks inside the radius, tinted by the
     * legend family of each place.
     */
    private static final class Geo {
        /**
         * A null Places gives zero-length arrays and zero counts, so this shared instance draws
         * nothing.
         */
        static final Geo NONE = new Geo(null, 0, 0, 0);

        final float[] tileX, tileZ, tileY, markX, markZ, markY;
        final int[] tileRgb, tileAlpha, markRgb;
        /**
         * Counts of filled entries; marks never exceeds tiles, since a mark is only added for an
         * accepted place.
         */
        int tiles, marks;

        Geo(BourgPlanPacket.Places p, int cx, int cz, int r) {
            List<BourgPlanPacket.Place> list = p == null || p.list() == null ? List.of() : p.list();
            // At most 1664 places are read; places later rejected by the radius test leave the
            // tail of each array unused.
            int cap = Math.min(1664, list.size());
            tileX = new float[cap];
            tileZ = new float[cap];
            tileY = new float[cap];
            tileRgb = new int[cap];
            tileAlpha = new int[cap];
            markX = new float[cap];
            markZ = new float[cap];
            markY = new float[cap];
            markRgb = new int[cap];
            for (int i = 0; i < cap; i++) {
                BourgPlanPacket.Place pl = list.get(i);
                // Offsets are relative to the origin block, and the test is a square of side 2r+1,
                // not a circle, so corner places still get tiles.
                if (Math.abs(pl.dx()) > r || Math.abs(pl.dz()) > r) continue;
                int rgb = TownPlanLegend.COLORS[TownPlanLegend.family(pl.kind())];
                boolean worked = pl.worked();
                // When the work spot is the place's own cell, the tile sits at the work height,
                // e.g. wy16 = 72 gives 4.5 + 0.1 = 4.6; otherwise it sits at y + 1.1.
                boolean standHere = worked && pl.dx() == pl.wdx() && pl.dz() == pl.wdz();
                tileX[tiles] = cx + pl.dx();
                tileZ[tiles] = cz + pl.dz();
                tileY[tiles] = (standHere ? pl.wy16() / 16.0F : pl.y() + 1) + TILE_LIFT;
                tileRgb[tiles] = rgb;
                tileAlpha[tiles] = worked ? 0x96 : 0x37;
                tiles++;
                // Marks only where the work spot lies inside the radius.
                if (worked && Math.abs(pl.wdx()) <= r && Math.abs(pl.wdz()) <= r) {
                    // Marks are centred in their block, while tile x and z are block corners.
                    markX[marks] = cx + pl.wdx() + 0.5F;
                    markZ[marks] = cz + pl.wdz() + 0.5F;
                    markY[marks] = pl.wy16() / 16.0F + MARK_LIFT;
                    markRgb[marks] = rgb;
                    marks++;
                }
            }
        }
    }

    /**
     * Plan view: ring, one centre pillar, and streets, place details and legend as far as places
     * carries them; aids are optional exact heights.
     */
    static void show(BlockPos placeOrigin, int radius, long[] bits, BourgPlanPacket.Places places, int[] aids) {
        build(placeOrigin, radius, bits, false, null, places, aids);
    }

    /**
     * Corridor view: no ring, streets, place tiles or legend, corridor-tinted cells, and one
     * pillar per given corridor end.
     */
    static void showCorridor(BlockPos placeOrigin, int radius, long[] bits, BlockPos[] corridors) {
        build(placeOrigin, radius, bits, true, corridors, null, null);
    }

    /**
     * Every height, including the world probes, is gathered here once, so render does no level
     * lookups.
     */
    private static void build(BlockPos placeOrigin, int radius, long[] bits, boolean corridor,
            BlockPos[] corridors, BourgPlanPacket.Places places, int[] aids) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        // Without a level or an origin, no effect is created.
        if (level == null || placeOrigin == null) return;
        // Radius is clamped to 1..64, e.g. 0 becomes 1 and 100 becomes 64, so the grid is at most
        // 129 by 129 cells.
        int r = Math.max(1, Math.min(64, radius));
        int diameter = 2 * r + 1;
        // Cell index c = x + z * diameter counts from the square's minimum corner; with r = 2, c =
        // 7 is x = 2, z = 1, the origin's x one block toward -z.
        int cells = diameter * diameter;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        // Stand height per cell in sixteenths of a block; Integer.MIN_VALUE marks a cell that is
        // not walkable, and every later pass skips it.
        int[] surf = new int[cells];
        Arrays.fill(surf, Integer.MIN_VALUE);
        int walk = 0;
        // Counting the walkable bits first lets aids be matched one-to-one with them in index
        // order.
        for (int c = 0; c < cells; c++) if (bit(bits, c)) walk++;
        // Exact stand heights (in 1/16 block) in bitset order, used only when
        // the array matches the walkable cell count; values far from the
        // origin fall back to the surface probe.
        final boolean exact = aids != null && aids.length == walk && walk > 0;
        int k = 0;
        for (int c = 0; c < cells; c++) {
            if (!bit(bits, c)) continue;
            int s = exact ? aids[k++] : Integer.MIN_VALUE;
            // A value more than 1024 sixteenths (64 blocks) from the origin height is replaced by
            // a probe; with origin y 70, only 96..2144 is kept.
            if (s == Integer.MIN_VALUE || Math.abs(s - placeOrigin.getY() * 16) > 1024) {
                s = Math.round(surface(level, mp, placeOrigin.getX() - r + c % diameter, placeOrigin.getY(),
                        placeOrigin.getZ() - r + c / diameter) * 16.0F);
            }
            surf[c] = s;
        }
        // Each run covers at least one cell, so arrays of cells entries always suffice.
        float[] rx0 = new float[cells];
        float[] rx1 = new float[cells];
        float[] rz = new float[cells];
        float[] runYv = new float[cells];
        boolean[] runStreet = new boolean[cells];
        // The realized street only paints on the primary composition.
        boolean streets = !corridor && places != null && places.streetCount() > 0;
        int runs = 0;
        for (int z = 0; z < diameter; z++) {
            int start = -1;
            float startY = 0.0F;
            boolean startStreet = false;
            // one extra pseudo-cell past the edge to close the last run
            for (int x = 0; x <= diameter; x++) {
                boolean on = false;
                boolean street = false;
                float y = 0.0F;
                if (x < diameter) {
                    int c = x + z * diameter;
                    on = surf[c] != Integer.MIN_VALUE;
                    if (on) y = surf[c] / 16.0F;
                    // places.street is indexed by the same cell index as the bitset.
                    street = on && streets && places.street(c);
                }
                // A run continues only across cells within 0.01 block of its first height and with
                // the same street flag; heights 4, 4, 4.5 give a two-cell run, then a new one.
                boolean sameRun = on && start >= 0 && Math.abs(y - startY) < 0.01F && street == startStreet;
                if (start >= 0 && !sameRun) {
                    rx0[runs] = placeOrigin.getX() - r + start;
                    // End x is exclusive: the x of the first cell past the run.
                    rx1[runs] = placeOrigin.getX() - r + x;
                    rz[runs] = placeOrigin.getZ() - r + z;
                    runYv[runs] = startY;
                    runStreet[runs] = startStreet;
                    runs++;
                    start = -1;
                }
                if (on && start < 0) {
                    start = x;
                    startY = y;
                    startStreet = street;
                }
            }
        }
        // Slope stitches: neighbouring cells a step apart read as connected walk.
        int nrise = 0;
        // This pass only counts stitches to size the array; it checks the +x and +z neighbours, so
        // each adjacent pair is seen once and rows do not wrap.
        for (int c = 0; c < cells; c++) {
            if (surf[c] == Integer.MIN_VALUE) continue;
            if (c % diameter + 1 < diameter && riser(surf[c], surf[c + 1])) nrise++;
            if (c / diameter + 1 < diameter && riser(surf[c], surf[c + diameter])) nrise++;
        }
        float[] rise = new float[nrise * 6];
        int risers = 0;
        for (int c = 0; c < cells; c++) {
            if (surf[c] == Integer.MIN_VALUE) continue;
            int y = surf[c];
            float cx = placeOrigin.getX() - r + c % diameter;
            float cz = placeOrigin.getZ() - r + c / diameter;
            // The tests match the counting pass, so the counts agree, and the risers < nrise bound
            // keeps writes inside the array.
            for (int d = 0; d < 2 && risers < nrise; d++) {
                boolean xa = d == 0;
                if (xa ? c % diameter + 1 >= diameter : c / diameter + 1 >= diameter) continue;
                int ny = surf[xa ? c + 1 : c + diameter];
                if (!riser(y, ny)) continue;
                // Shifts the wall toward the lower of the two cells, off the higher cell's side of
                // the face.
                float off = ny > y ? -RISE_OFF : RISE_OFF;
                int o = risers * 6;
                // One wall of the step, at the face shared by the two cells.
                if (xa) {
                    float xf = cx + 1.0F + off;
                    rise[o] = xf;
                    // The wall spans 0.06..0.94 along the face, matching the inset of the run
                    // quads.
                    rise[o + 1] = cz + 0.06F;
                    rise[o + 2] = xf;
                    rise[o + 3] = cz + 0.94F;
                } else {
                    float zf = cz + 1.0F + off;
                    rise[o] = cx + 0.06F;
                    rise[o + 1] = zf;
                    rise[o + 2] = cx + 0.94F;
                    rise[o + 3] = zf;
                }
                // Heights are stored low then high, e.g. 64 and 72 sixteenths give 4.0 and 4.5.
                rise[o + 4] = Math.min(y, ny) / 16.0F;
                rise[o + 5] = Math.max(y, ny) / 16.0F;
                risers++;
            }
        }
        // -1 for the corridor composition: no ring is drawn.
        int segs = corridor ? -1 : Math.max(48, r * 6);
        // With segs at -1 these arrays have length 0 and the loop below does not run.
        float[] ringX = new float[segs + 1];
        float[] ringZ = new float[segs + 1];
        float[] ringY = new float[segs + 1];
        for (int i = 0; i <= segs; i++) {
            // Segment count is at least 48 and grows as 6r, e.g. r = 10 gives 60; the ring has
            // radius r + 0.5 around the origin block's centre.
            double a = Math.PI * 2 * i / segs;
            double rx = placeOrigin.getX() + 0.5 + Math.cos(a) * (r + 0.5);
            double rz2 = placeOrigin.getZ() + 0.5 + Math.sin(a) * (r + 0.5);
            ringX[i] = (float) rx;
            ringZ[i] = (float) rz2;
            // Each ring point takes its height from the block column it falls in.
            ringY[i] = surface(level, mp, (int) Math.floor(rx), placeOrigin.getY(), (int) Math.floor(rz2));
        }
        // The centre is the origin block's x/z middle at its base y; it is also the plan view's
        // pillar base.
        Vec3 center = new Vec3(placeOrigin.getX() + 0.5, placeOrigin.getY(), placeOrigin.getZ() + 0.5);
        float[] columns;
        if (corridor) {
            int n = corridors == null ? 0 : corridors.length;
            columns = new float[n * 3];
            for (int i = 0; i < n; i++) {
                // Each corridor pillar stands at its block's x/z centre.
                columns[i * 3] = corridors[i].getX() + 0.5F;
                columns[i * 3 + 1] = corridors[i].getY();
                columns[i * 3 + 2] = corridors[i].getZ() + 0.5F;
            }
        } else {
            columns = new float[]{(float) center.x, (float) center.y, (float) center.z};
        }
        // Place details only on the primary composition, and only when places came along.
        boolean legend = !corridor && places != null && places.list() != null && !places.list().isEmpty();
        // Geo gets the clamped radius, so tiles stay inside the same square as the grid.
        Geo geo = legend ? new Geo(places, placeOrigin.getX(), placeOrigin.getZ(), r) : Geo.NONE;
        int life = legend ? LIFE_PLACES : LIFE;
        ClientFx.add(new TownPlanFx(center, rx0, rx1, rz, runYv, runStreet, runs, rise, risers,
                ringX, ringZ, ringY, corridor ? CORRIDOR : CELL, columns, life, geo), 1.0F);
        // The legend shares the effect's lifetime.
        if (!corridor) TownPlanLegend.show(places, life);
    }

    private static boolean bit(long[] bits, int idx) {
        // Bit idx lives in word idx >> 6 at position idx & 63, e.g. 70 is bit 6 of word 1; a null
        // or too-short array reads as not walkable.
        return bits != null && (idx >> 6) < bits.length && (bits[idx >> 6] & (1L << (idx & 63))) != 0L;
    }

    /**
     * A pair is stitched only when the neighbour is walkable and the step is 3 to 18 sixteenths;
     * smaller steps show as flat, larger ones stay unconnected.
     */
    private static boolean riser(int a, int b) {
        if (b == Integer.MIN_VALUE) return false;
        int d = Math.abs(a - b);
        return d >= RISE_MIN16 && d <= 18;
    }

    /**
     * Returns a whole-block stand height in the window baseY - 16..baseY + 24, or baseY itself
     * when the chunk is not loaded or nothing in the window fits.
     */
    private static float surface(Level level, BlockPos.MutableBlockPos mp, int x, int baseY, int z) {
        mp.set(x, baseY, z);
        if (!level.hasChunkAt(mp)) return baseY;
        // MOTION_BLOCKING gives the y just above the top motion-blocking block, accepted only
        // inside the same window the scan uses.
        int motion = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        if (motion >= baseY - 16 && motion <= baseY + 24) return motion;
        // heightmap out of range: scan down for the first solid block with free space above
        for (int y = baseY + 24; y >= baseY - 16; y--) {
            mp.set(x, y, z);
            // A block with a collision shape under one with an empty shape is a standing spot; the
            // scan runs top-down, so the highest one in the window wins.
            if (!level.getBlockState(mp).getCollisionShape(level, mp).isEmpty()) {
                mp.set(x, y + 1, z);
                if (level.getBlockState(mp).getCollisionShape(level, mp).isEmpty()) return y + 1;
            }
        }
        return baseY;
    }

    /**
     * Draws, in order, runs, stitches, tiles, marks, ring and pillars; tiles and mark diamonds go
     * to the translucent buffer, the rest to the additive one.
     */
    @Override
    public void render(FxContext ctx) {
        float p = progress(ctx.partial);
        // fade rises over the first eighth of progress and falls over the last sixth; p = 0.05
        // gives 0.4, p = 0.95 gives 0.3.
        float fade = Math.min(1.0F, p * 8.0F) * Math.min(1.0F, (1.0F - p) * 6.0F);
        // pulse swings between 0.5 and 1.0 as ctx.time advances.
        float pulse = 0.75F + 0.25F * (float) Math.sin(ctx.time * 0.25);
        VertexConsumer vc = ctx.additive;
        Matrix4f m = ctx.matrix;
        // Floor grid — one flat quad per run, inset so the runs read as tiles.
        int ca = (int) (90 * fade * pulse);
        int cr = (cellColor >> 16) & 0xFF, cg = (cellColor >> 8) & 0xFF, cb = cellColor & 0xFF;
        // Street runs glint aqua.
        int sa0 = (int) (150 * fade * pulse);
        int sr = 0x3F, sg = 0xBF, sb = 0xAA;
        for (int i = 0; i < runs; i++) {
            // The 0.04 lift keeps the grid above its surface; stitches use the same lift, so they
            // meet the runs.
            float y = runY[i] + 0.04F;
            // The quad covers the run from x0 to x1 and one block in z, shrunk by 0.06 on each
            // side.
            float x0 = runX0[i] + 0.06F, x1 = runX1[i] - 0.06F, z0 = runZ[i] + 0.06F, z1 = runZ[i] + 0.94F;
            if (runStreet[i]) {
                vc.addVertex(m, x0, y, z0).setColor(sr, sg, sb, sa0);
                vc.addVertex(m, x0, y, z1).setColor(sr, sg, sb, sa0);
                vc.addVertex(m, x1, y, z1).setColor(sr, sg, sb, sa0);
                vc.addVertex(m, x1, y, z0).setColor(sr, sg, sb, sa0);
                continue;
            }
            vc.addVertex(m, x0, y, z0).setColor(cr, cg, cb, ca);
            vc.addVertex(m, x0, y, z1).setColor(cr, cg, cb, ca);
            vc.addVertex(m, x1, y, z1).setColor(cr, cg, cb, ca);
            vc.addVertex(m, x1, y, z0).setColor(cr, cg, cb, ca);
        }
        // Slope stitches — a vertical quad between the flat runs.
        int sa = (int) (70 * fade * pulse);
        for (int i = 0; i < risers; i++) {
            int o = i * 6;
            float x0 = rise[o], z0 = rise[o + 1], x1 = rise[o + 2], z1 = rise[o + 3];
            float y0 = rise[o + 4] + 0.04F, y1 = rise[o + 5] + 0.04F;
            vc.addVertex(m, x0, y0, z0).setColor(cr, cg, cb, sa);
            vc.addVertex(m, x1, y0, z1).setColor(cr, cg, cb, sa);
            vc.addVertex(m, x1, y1, z1).setColor(cr, cg, cb, sa);
            vc.addVertex(m, x0, y1, z0).setColor(cr, cg, cb, sa);
        }
        // Place tiles — zone-tinted squares on the translucent layer.
        VertexConsumer tc = ctx.translucent;
        for (int i = 0; i < tiles; i++) {
            // At full fade a worked tile has alpha 150; tiles whose alpha falls to zero are
            // skipped.
            int a = (int) (tileAlpha[i] * fade);
            int rgb = tileRgb[i];
            if (a <= 0) continue;
            int rr = (rgb >> 16) & 0xFF, gg = (rgb >> 8) & 0xFF, bb = rgb & 0xFF;
            float y = tileY[i];
            float x0 = tileX[i] + 0.08F, x1 = tileX[i] + 0.92F, z0 = tileZ[i] + 0.08F, z1 = tileZ[i] + 0.92F;
            tc.addVertex(m, x0, y, z0).setColor(rr, gg, bb, a);
            tc.addVertex(m, x0, y, z1).setColor(rr, gg, bb, a);
            tc.addVertex(m, x1, y, z1).setColor(rr, gg, bb, a);
            tc.addVertex(m, x1, y, z0).setColor(rr, gg, bb, a);
        }
        // Work-spot marks — a zone-tinted translucent diamond plus a small
        // additive shaft above it.
        int ma = (int) (230 * fade);
        int pa = (int) (170 * fade * pulse);
        // Mark shafts grow to 1.3 blocks over the first sixth of progress, then hold.
        float ph = 1.3F * Math.min(1.0F, p * 6.0F);
        for (int i = 0; i < marks; i++) {
            int rgb = markRgb[i];
            int rr = (rgb >> 16) & 0xFF, gg = (rgb >> 8) & 0xFF, bb = rgb & 0xFF;
            float x = markX[i], y = markY[i], z = markZ[i];
            // Diamond corners lie 0.26 from the spot centre along x and z.
            float d = 0.26F;
            tc.addVertex(m, x, y, z - d).setColor(rr, gg, bb, ma);
            tc.addVertex(m, x - d, y, z).setColor(rr, gg, bb, ma);
            tc.addVertex(m, x, y, z + d).setColor(rr, gg, bb, ma);
            tc.addVertex(m, x + d, y, z).setColor(rr, gg, bb, ma);
            columnQuad(vc, m, x, y, z, 0.06F, ph, rr, gg, bb, pa);
        }
        // Radius ring — warm ground beacon wall.
        int er = 0xFF, eg = 0xD2, eb = 0x7A;
        int ea = (int) (200 * fade);
        // Each pair of consecutive ring points forms a wall 0.9 high, opaque at the ground and
        // fully transparent at the top.
        for (int i = 0; i + 1 < ringX.length; i++) {
            float ya = ringY[i] + 0.05F, yb = ringY[i + 1] + 0.05F;
            vc.addVertex(m, ringX[i], ya, ringZ[i]).setColor(er, eg, eb, ea);
            vc.addVertex(m, ringX[i + 1], yb, ringZ[i + 1]).setColor(er, eg, eb, ea);
            vc.addVertex(m, ringX[i + 1], yb + 0.9F, ringZ[i + 1]).setColor(er, eg, eb, 0);
            vc.addVertex(m, ringX[i], ya + 0.9F, ringZ[i]).setColor(er, eg, eb, 0);
        }
        // Pillars — a wide faint crossed shaft around a brighter core.
        float h = 72.0F * Math.min(1.0F, p * 5.0F);
        int kr = 0xFF, kg = 0xE6, kb = 0xA0;
        int ka = (int) (150 * fade * pulse);
        for (int i = 0; i + 2 < columns.length; i += 3) {
            float x = columns[i], y = columns[i + 1], z = columns[i + 2];
            float w = 0.45F;
            // Outer shaft at half alpha, then a narrower near-white core at full alpha.
            columnQuad(vc, m, x, y, z, w, h, kr, kg, kb, ka / 2);
            float bw = 0.16F;
            columnQuad(vc, m, x, y, z, bw, h, 0xFF, 0xFA, 0xE6, ka);
        }
    }

    /** Two perpendicular faded planes — a cheap crossed beacon around a post. */
    private static void columnQuad(VertexConsumer vc, Matrix4f m, float x, float y, float z,
            float w, float h, int r, int g, int b, int a) {
        // The base edge carries alpha a and the top edge alpha 0, so each plane fades upward; the
        // second plane repeats this along z.
        vc.addVertex(m, x - w, y, z).setColor(r, g, b, a);
        vc.addVertex(m, x + w, y, z).setColor(r, g, b, a);
        vc.addVertex(m, x + w, y + h, z).setColor(r, g, b, 0);
        vc.addVertex(m, x - w, y + h, z).setColor(r, g, b, 0);
        vc.addVertex(m, x, y, z - w).setColor(r, g, b, a);
        vc.addVertex(m, x, y, z + w).setColor(r, g, b, a);
        vc.addVertex(m, x, y + h, z + w).setColor(r, g, b, 0);
        vc.addVertex(m, x, y + h, z - w).setColor(r, g, b, 0);
    }
}
