package com.solvinix.town;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Probes the world around a site: farm zones (farmland columns flood-filled into
 * plots), animal pens and water sources. Reads go through {@link RoomProbe.Source},
 * so the class has no Minecraft imports.
 *
 * <p>Unloaded chunks are counted, never read as air: a zone with no soil found and
 * some unloaded chunks is reported as unknown rather than absent.
 */
public final class SiteProbe {
    public static final int FIELD_MIN = 1;     // soil cells a zone needs to count as a field
    public static final int PEN_R = 6;         // pen half-width around its anchor
    public static final int ANIMALS_MIN = 2;   // animals a pen needs
    public static final int FIND = 8;          // horizontal search radius for pen / water anchors
    public static final int ZONE_DY = 32;      // ±Y range scanned around the zone centre
    public static final int PLOT_GAP = 4;
    public static final int PLOT_JOIN = 5;     // Chebyshev distance joining columns into one plot
    public static final int ZONE_R_MAX = 64;   // largest zone radius
    /** Side of the square column grid covering the largest zone. */
    private static final int ZW = 2 * ZONE_R_MAX + 1;

    public static final class Site {
        public boolean ok, unknown;
        public int ax, ay, az;
        public int cells, crops, mature, animals, watered, unloaded, fields;
        /** Per-crop census (parallel arrays), capped at {@value #CROP_KINDS} crop codes. */
        public static final int CROP_KINDS = 8;
        public final int[] cropCode = new int[CROP_KINDS];
        public final int[] cropCells = new int[CROP_KINDS];
        public int cropKinds;
        void tally(int code) {
            for (int i = 0; i < cropKinds; i++)
                if (cropCode[i] == code) { cropCells[i]++; return; }
            if (cropKinds < CROP_KINDS) { cropCode[cropKinds] = code; cropCells[cropKinds++] = 1; }
        }
        void add(RoomProbe.Point p) { if (points.size() < 12) points.add(p); } // keeps at most 12 points
        /** Bounds of the site (or of the plot). */
        public int minX, minZ, maxX, maxZ;
        /** Smallest packed position of the site's soil. */
        public long key;
        public final List<Site> plots = new ArrayList<>(0);
        public final List<RoomProbe.Point> points = new ArrayList<>();
    }

    // Per-column accumulators over the zone's square grid, indexed (x - zx) + (z - zz) * zn.
    private final byte[] cSoil = new byte[ZW * ZW];
    private final byte[] cCrops = new byte[ZW * ZW];
    private final byte[] cMature = new byte[ZW * ZW];
    private final byte[] cCrop = new byte[ZW * ZW];
    private final byte[] cMark = new byte[ZW * ZW];
    private final short[] cY = new short[ZW * ZW];
    private final int[] qStk = new int[ZW * ZW];
    // soil counts per Y level over the whole zone / over one plot
    private final int[] hSoil = new int[2 * ZONE_DY + 2];
    private final int[] plotHist = new int[2 * ZONE_DY + 2];
    private int zx, zz, zn;
    private int zcx, zcy, zcz, zr;
    private int zUnloaded;

    public void zoneBegin(int cx, int cy, int cz, int radius) {
        // Radius is clamped to 1..ZONE_R_MAX so zn never exceeds ZW and the fixed arrays fit. For
        // example, radius 100 gives zr 64 and zn 129.
        zr = Math.max(1, Math.min(ZONE_R_MAX, radius));
        zcx = cx; zcy = cy; zcz = cz;
        zn = 2 * zr + 1;
        zx = cx - zr; zz = cz - zr;
        int len = zn * zn;
        // Only the first zn*zn entries are cleared. cY and cCrop are not cleared: cY is
        // overwritten on a column's first soil hit, and cCrop is read only where cCrops is
        // nonzero.
        Arrays.fill(cSoil, 0, len, (byte) 0);
        Arrays.fill(cCrops, 0, len, (byte) 0);
        Arrays.fill(cMature, 0, len, (byte) 0);
        zUnloaded = 0;
    }

    public int zoneChunkX0() { return zx >> 4; }
    /**
     * The shift binds looser than the addition, so this is the chunk of the last column.
     * Arithmetic shift floors negatives, so -1 >> 4 is -1.
     */
    public int zoneChunkX1() { return zx + zn - 1 >> 4; }
    public int zoneChunkZ0() { return zz >> 4; }
    public int zoneChunkZ1() { return zz + zn - 1 >> 4; }

    private boolean inDisc(int x, int z) {
        double dx = x - zcx, dz = z - zcz;
        return dx * dx + dz * dz <= (double) zr * zr;
    }

    /** Accumulates one chunk's farmland into the zone; -1 if the chunk is unloaded. */
    public int zoneChunk(RoomProbe.Source src, int chunkX, int chunkZ) {
        int x0 = chunkX << 4, z0 = chunkZ << 4;
        // clip the chunk to the zone's bounding square
        int ix0 = Math.max(x0, zx), ix1 = Math.min(x0 + 15, zx + zn - 1);
        int iz0 = Math.max(z0, zz), iz1 = Math.min(z0 + 15, zz + zn - 1);
        if (ix0 > ix1 || iz0 > iz1) return 0;
        // an unloaded chunk is counted, not read as air
        if (src.word(ix0, zcy, iz0) == Integer.MIN_VALUE) { zUnloaded++; return -1; }
        int ylo = zcy - ZONE_DY, yhi = zcy + ZONE_DY;
        int n = 0;
        // only the sections the ±ZONE_DY band touches
        for (int sy = ylo >> 4; sy <= yhi >> 4; sy++) {
            int wy = sy << 4;
            // A false result skips the whole 16-block section for this chunk.
            if (!src.mayHaveFarmland(x0, wy, z0)) continue;
            int wyLo = Math.max(wy, ylo), wyHi = Math.min(wy + 15, yhi);
            for (int z = iz0; z <= iz1; z++)
                for (int x = ix0; x <= ix1; x++) {
                    if (!inDisc(x, z)) continue;
                    int c = x - zx + (z - zz) * zn;
                    for (int y = wyLo; y <= wyHi; y++) {
                        int b = src.word(x, y, z);
                        if (b == Integer.MIN_VALUE || (b & 0x100000) == 0) continue; // not soil
                        // cY keeps the lowest soil Y of the column. The first hit always resets
                        // it, so a value left from an earlier zone is never kept.
                        if (cSoil[c] == 0 || y < cY[c]) cY[c] = (short) y;
                        // Per-column counts saturate at 127 instead of wrapping negative.
                        if (cSoil[c] < Byte.MAX_VALUE) cSoil[c]++;
                        n++;
                        int cw = src.word(x, y + 1, z);
                        if (cw == Integer.MIN_VALUE || (cw & 0x200000) == 0) continue; // no crop on top
                        if (cCrops[c] < Byte.MAX_VALUE) cCrops[c]++;
                        if ((cw & 0x20000000) != 0 && cMature[c] < Byte.MAX_VALUE) cMature[c]++;
                        cCrop[c] = (byte) RoomProbe.thing(cw);
                    }
                }
        }
        return n;
    }

    /** Flood-fills the accumulated columns into plots and reduces them into one site. */
    public Site zoneEnd() {
        final Site s = new Site();
        s.unloaded = zUnloaded;
        final int tN = zn * zn;
        java.util.Arrays.fill(cMark, 0, tN, (byte) 0);
        java.util.Arrays.fill(hSoil, 0);
        int unionMinX = Integer.MAX_VALUE, unionMinZ = Integer.MAX_VALUE;
        int unionMaxX = Integer.MIN_VALUE, unionMaxZ = Integer.MIN_VALUE;
        for (int seed = 0; seed < tN; seed++) {
            if (cSoil[seed] == 0 || cMark[seed] != 0) continue;
            final Site p = new Site();
            int qh = 0, qt = 0;
            qStk[qt++] = seed; cMark[seed] = 1;
            p.minZ = p.minX = Integer.MAX_VALUE;
            p.maxZ = p.maxX = Integer.MIN_VALUE;
            p.key = Long.MAX_VALUE;
            java.util.Arrays.fill(plotHist, 0);
            while (qh < qt) {
                final int c = qStk[qh++];
                // This inverts c = i + j * zn. With zn 129, c 260 gives i 2 and j 2.
                final int i = c % zn, j = c / zn;
                final int x = zx + i, z = zz + j;
                p.cells += cSoil[c];
                p.crops += cCrops[c];
                p.mature += cMature[c];
                for (int mi = 0; mi < cCrops[c]; mi++) { p.tally(cCrop[c] & 0xff); s.tally(cCrop[c] & 0xff); }
                // This is the offset from the band bottom. The histograms have 66 slots, one more
                // than the 65 levels in the band. Levels outside the band are skipped.
                final int he = (cY[c] - (zcy - ZONE_DY));
                if (he >= 0 && he < plotHist.length) { plotHist[he] += cSoil[c]; hSoil[he] += cSoil[c]; }
                p.key = Math.min(p.key, RoomProbe.pack(x, cY[c], z));
                if (x < p.minX) p.minX = x; if (x > p.maxX) p.maxX = x;
                if (z < p.minZ) p.minZ = z; if (z > p.maxZ) p.maxZ = z;
                // columns within PLOT_JOIN (Chebyshev) belong to the same plot
                for (int vj = -PLOT_JOIN; vj <= PLOT_JOIN; vj++) {
                    int nj = j + vj; if (nj < 0 || nj >= zn) continue;
                    for (int vi = -PLOT_JOIN; vi <= PLOT_JOIN; vi++) {
                        int ni = i + vi; if (ni < 0 || ni >= zn) continue;
                        int neighborCell = ni + nj * zn;
                        if (cSoil[neighborCell] != 0 && cMark[neighborCell] == 0) {
                            cMark[neighborCell] = 1; qStk[qt++] = neighborCell;
                        }
                    }
                }
            }
            // plot height is the most populated soil level
            p.ay = (zcy - ZONE_DY) + argMax(plotHist);
            // The midpoint uses >> 1, which rounds toward negative infinity.
            p.ax = (p.minX + p.maxX) >> 1; p.az = (p.minZ + p.maxZ) >> 1;
            p.ok = true;
            s.cells += p.cells;
            s.crops += p.crops;
            s.mature += p.mature;
            unionMinX = Math.min(unionMinX, p.minX); unionMaxX = Math.max(unionMaxX, p.maxX);
            unionMinZ = Math.min(unionMinZ, p.minZ); unionMaxZ = Math.max(unionMaxZ, p.maxZ);
            s.plots.add(p);
        }
        // Plots are ordered largest first. Equal sizes are ordered by smallest key, so the order
        // does not depend on scan order.
        s.plots.sort((a, b) -> a.cells != b.cells ? Integer.compare(b.cells, a.cells) : java.lang.Long.compare(a.key, b.key));
        // With no soil, the site collapses onto the zone centre.
        if (s.plots.isEmpty()) {
            s.ax = zcx; s.ay = zcy; s.az = zcz;
            s.minX = s.maxX = zcx; s.minZ = s.maxZ = zcz;
            s.key = RoomProbe.pack(zcx, zcy, zcz);
        } else {
            s.minX = unionMinX; s.maxX = unionMaxX; s.minZ = unionMinZ; s.maxZ = unionMaxZ;
            s.ax = (unionMinX + unionMaxX) >> 1; s.az = (unionMinZ + unionMaxZ) >> 1;
            s.ay = (zcy - ZONE_DY) + argMax(hSoil);
            // smallest packed key over all plots
            s.key = java.lang.Long.MAX_VALUE;
            for (Site p : s.plots) s.key = Math.min(s.key, p.key);
        }
        s.fields = s.plots.size();
        s.ok = s.cells >= FIELD_MIN;
        s.unknown = !s.ok && s.unloaded > 0; // "unknown", not "absent"
        // A point is added only when no soil was found and every touched chunk was loaded.
        if (!s.unknown && !s.ok)
            s.add(new RoomProbe.Point((byte) 12, (byte) 0, zcx, zcy, zcz, 0, 1));
        return s;
    }
    private static int argMax(int[] h) { int bi = 0; for (int i = 1; i < h.length; i++) if (h[i] > h[bi]) bi = i; return bi; }

    public Site zone(RoomProbe.Source src, int cx, int cy, int cz, int radius) {
        zoneBegin(cx, cy, cz, radius);
        for (int gz = zoneChunkZ0(); gz <= zoneChunkZ1(); gz++)
            for (int gx = zoneChunkX0(); gx <= zoneChunkX1(); gx++)
                zoneChunk(src, gx, gz);
        return zoneEnd();
    }

    /** Anchors a pen at the nearest matching block and counts the animals inside it. */
    public Site pen(RoomProbe.Source src, int px, int py, int pz, List<int[]> animals) {
        Site s = new Site();
        long best = Long.MAX_VALUE;
        // This scans 17 by 17 columns over dy -3..1 and compares squared distances. The strict <
        // keeps the first of equally near blocks.
        for (int dx = -FIND; dx <= FIND; dx++)
            for (int dz = -FIND; dz <= FIND; dz++)
                for (int dy = -3; dy <= 1; dy++) {
                    int w = src.word(px + dx, py + dy, pz + dz);
                    if (w == Integer.MIN_VALUE || RoomProbe.thing(w) != 12) continue;
                    long d = (long) dx * dx + (long) dz * dz + (long) dy * dy;
                    if (d < best) { best = d; s.ax = px + dx; s.ay = py + dy; s.az = pz + dz; }
                }
        if (best == Long.MAX_VALUE) {
            s.ax = px; s.ay = py; s.az = pz;
            // Clearing the anchor makes inPen false after a failed search.
            penX = Integer.MIN_VALUE;
            s.add(new RoomProbe.Point((byte) 16, (byte) 0, px, py, pz, 0, 2));
            return s;
        }
        // inPen reads this anchor, so each pen() call replaces the previous pen for later inPen
        // calls.
        penX = s.ax; penY = s.ay; penZ = s.az;
        s.minX = s.ax - PEN_R; s.maxX = s.ax + PEN_R;
        s.minZ = s.az - PEN_R; s.maxZ = s.az + PEN_R;
        for (int[] a : animals) if (inPen(a[0], a[1], a[2])) s.animals++;
        // 169 is 13 * 13 and matches only PEN_R = 6.
        s.cells = 169; // (2 * PEN_R + 1)²
        if (s.animals < ANIMALS_MIN)
            s.add(new RoomProbe.Point((byte) 18, (byte) 0, s.ax, s.ay + 1, s.az, s.animals, 2));
        s.ok = s.animals >= ANIMALS_MIN;
        return s;
    }

    /** Finds the nearest water block around the given position. */
    public Site water(RoomProbe.Source src, int px, int py, int pz) {
        Site s = new Site();
        long best = Long.MAX_VALUE;
        for (int dx = -FIND; dx <= FIND; dx++)
            for (int dz = -FIND; dz <= FIND; dz++)
                for (int dy = -3; dy <= 1; dy++) {
                    int w = src.word(px + dx, py + dy, pz + dz);
                    if (w == Integer.MIN_VALUE || (w & 0x22000) == 0) continue;
                    long d = (long) dx * dx + (long) dz * dz + (long) dy * dy;
                    if (d < best) { best = d; s.ax = px + dx; s.ay = py + dy; s.az = pz + dz; }
                }
        // On a miss, the anchor falls back to the query position.
        s.ok = best != Long.MAX_VALUE;
        if (!s.ok) {
            s.ax = px; s.ay = py; s.az = pz;
            s.add(new RoomProbe.Point((byte) 14, (byte) 0, px, py, pz, 0, 1));
        }
        return s;
    }

    // anchor of the last pen found; penX == Integer.MIN_VALUE means none
    private int penX = Integer.MIN_VALUE;
    private int penY, penZ;

    /**
     * The pen is a square of ±PEN_R horizontally with a ±2 vertical tolerance.
     */
    public boolean inPen(int x, int y, int z) {
        return penX != Integer.MIN_VALUE && Math.abs(x - penX) <= PEN_R && Math.abs(z - penZ) <= PEN_R
            && Math.abs(y - penY) <= 2;
    }
}
