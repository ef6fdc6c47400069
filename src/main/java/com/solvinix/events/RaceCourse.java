package com.solvinix.events;

import com.solvinix.network.RaceCoursePacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Planification d'un parcours de course : une boucle elliptique aléatoire qui
 * part du point de départ, avec un léger zigzag entre bouées. Chaque bouée est
 * ensuite ajustée au terrain réel (colonne marchable ou eau à ciel ouvert)
 * selon son style (normal / relief / creux / aquatique).
 */
final class RaceCourse {

    /** Espacement visé entre bouées : le premier essai qui l'atteint est retenu. */
    static final double MIN_SPACING = 25.0;

    // Styles de slot.
    private static final byte PLAIN = 0;
    private static final byte HILL = 1;
    private static final byte VALLEY = 2;
    private static final byte WATER = 3;

    /** Rayon (blocs) scanné autour de chaque bouée. */
    private static final int SEARCH = 12;
    /** Pas du scan (blocs). */
    private static final int STEP = 3;

    private static final Random RNG = new Random();

    final UUID eventId;
    /** Points (x, y, z) — mutables : {@link #fit} ré-ancre la bouée sur le terrain. */
    final double[][] pts;
    /** Bouées déjà ajustées au terrain. */
    final boolean[] fitted;
    /** Style par slot (PLAIN/HILL/VALLEY/WATER) ; le final n'est jamais WATER. */
    private final byte[] style;
    /** Rayon des bouées en blocs. */
    final double radius;
    private final double startX, startZ;

    private RaceCourse(UUID eventId, double[][] pts, byte[] style, double radius, double sx, double sz) {
        this.eventId = eventId;
        this.pts = pts;
        this.style = style;
        this.fitted = new boolean[pts.length];
        this.radius = radius;
        this.startX = sx;
        this.startZ = sz;
    }

    int size() {
        return pts.length;
    }

    /** Longueur horizontale totale du parcours, départ inclus. */
    double length() {
        // Counts the leg from the start to the first buoy and each later leg, but not the return
        // from the last buoy to the start.
        double l = 0;
        double px = startX, pz = startZ;
        for (double[] p : pts) {
            l += Math.hypot(p[0] - px, p[2] - pz);
            px = p[0];
            pz = p[2];
        }
        return l;
    }

    /** {@code half} = demi-côté du carré jouable autour de l'origine. */
    static RaceCourse plan(UUID eventId, double azx, double azy, double azz,
                           int n, double space, double radius, int half) {
        // Maximiser-le-min sur plusieurs essais aléatoires : on garde le parcours
        // dont l'espacement minimal est le plus grand, le premier >= MIN_SPACING gagne.
        double[][] best = null;
        double bestMin = -1;
        // At most 16 tries. The candidate with the largest minimum spacing is kept, and the loop
        // stops at the first one reaching 25 blocks. best is set on the first try, since any
        // spacing beats -1.
        for (int i = 0; i < 16; i++) {
            double[][] cand = loop(azx, azy, azz, n, space, half);
            double m = minSpacing(cand);
            if (m > bestMin) {
                bestMin = m;
                best = cand;
            }
            if (m >= MIN_SPACING) break;
        }
        // Tirage des styles : 38 % PLAIN, 28 % HILL, 22 % VALLEY, 12 % WATER.
        byte[] styles = new byte[n];
        for (int s = 0; s < n; s++) {
            int r = RNG.nextInt(100);
            // r runs from 0 to 99: below 38 gives PLAIN, 38 to 65 HILL, 66 to 87 VALLEY, and 88 to
            // 99 WATER.
            styles[s] = r < 38 ? PLAIN : r < 66 ? HILL : r < 88 ? VALLEY : WATER;
        }
        // n must be at least 1. The last buoy is redrawn as PLAIN or HILL, never WATER or VALLEY.
        styles[n - 1] = RNG.nextBoolean() ? PLAIN : HILL; // final toujours sec
        return new RaceCourse(eventId, best, styles, radius, azx, azz);
    }

    /** Une boucle elliptique aléatoire dont le départ est sur l'ellipse. */
    private static double[][] loop(double bx, double by, double bz, int n, double leg, int half) {
        // The n buoys plus the start split the loop into n+1 legs, and r is the radius of a circle
        // with that perimeter. For n = 7 and leg = 40 the perimeter is 320 blocks and r ≈ 50.9.
        double perimeter = (n + 1) * leg;
        double r = perimeter / (2 * Math.PI);
        double aspect = 0.75 + RNG.nextDouble() * 0.5;
        // aspect lies in [0.75, 1.25). a times b stays r², so the ellipse keeps the circle's area.
        double a = r * aspect, b = r / aspect;
        double rot = RNG.nextDouble() * Math.PI;
        double cos = Math.cos(rot), sin = Math.sin(rot);
        double dir = RNG.nextBoolean() ? 1.0 : -1.0;
        double baseAng = RNG.nextDouble() * Math.PI * 2;
        // Centre choisi pour que le départ tombe sur l'ellipse tournée.
        double ox = a * Math.cos(baseAng), oz = b * Math.sin(baseAng);
        // Subtracting the rotated offset at baseAng puts the start on the ellipse, as long as the
        // center is not clamped.
        double cx = bx - (ox * cos - oz * sin);
        double cz = bz - (ox * sin + oz * cos);
        // Garder l'ellipse dans le carré jouable quand elle y tient.
        double ext = Math.max(a, b) * 1.25;
        // A clamped center leaves the start off the ellipse. When the square is too small, only
        // the buoys are clamped below.
        if (half > ext) {
            cx = Math.max(-half + ext, Math.min(half - ext, cx));
            cz = Math.max(-half + ext, Math.min(half - ext, cz));
        }
        double step = 2 * Math.PI / (n + 1);
        double[][] pts = new double[n][3];
        for (int i = 0; i < n; i++) {
            // Buoy i sits i+1 steps from the start, so the last one leaves a single step back to
            // it. The jitter is at most 17.5% of a step either way.
            double th = baseAng + dir * step * (i + 1) + (RNG.nextDouble() - 0.5) * step * 0.35;
            // zigzag : une bouée sur deux vers l'extérieur, l'autre vers l'intérieur
            double zig = 1.0 + (i % 2 == 0 ? 0.22 : -0.22) * (0.6 + RNG.nextDouble() * 0.8);
            double px = a * Math.cos(th) * zig;
            double pz = b * Math.sin(th) * zig;
            int x = clamp((int) Math.round(cx + px * cos - pz * sin), half);
            int z = clamp((int) Math.round(cz + px * sin + pz * cos), half);
            pts[i][0] = x + 0.5;
            pts[i][1] = by;
            pts[i][2] = z + 0.5;
        }
        return pts;
    }

    private static int clamp(int v, int half) {
        return Math.max(-half, Math.min(half, v));
    }

    /** Plus petite distance horizontale entre deux bouées. */
    private static double minSpacing(double[][] pts) {
        // With fewer than two buoys this stays at MAX_VALUE, so the first try wins.
        double min = Double.MAX_VALUE;
        for (int i = 0; i < pts.length; i++) {
            for (int j = i + 1; j < pts.length; j++) {
                min = Math.min(min, Math.hypot(pts[i][0] - pts[j][0], pts[i][2] - pts[j][2]));
            }
        }
        return min;
    }

    private UUID keeperId(int i) {
        // Derived from the event id and the buoy index, so keep and release refer to the same
        // holder.
        return EventStaging.subId(eventId, 400 + i);
    }

    /** Charge le chunk de la bouée puis l'ajuste immédiatement. */
    void fitNow(ServerLevel lvl, int i) {
        int x = (int) Math.floor(pts[i][0]);
        int z = (int) Math.floor(pts[i][2]);
        // Loads the buoy's own chunk so fit cannot return false. Neighbouring chunks inside the
        // disk may still be missing; they are skipped.
        lvl.getChunk(x >> 4, z >> 4);
        fit(lvl, i);
    }

    /** Ajuste les bouées dont le chunk est chargé ; garde les autres chunks en attente. */
    boolean fitPending(ServerLevel lvl) {
        boolean wrote = false;
        for (int i = 0; i < pts.length; i++) {
            if (!fitted[i]) {
                // A buoy whose chunk is not loaded yet gets a keep request, which fit releases
                // once the buoy is placed.
                if (fit(lvl, i)) wrote = true;
                else EventSpawns.keep(lvl, keeperId(i), pts[i][0], pts[i][2], 0);
            }
        }
        return wrote;
    }

    boolean allFitted() {
        for (boolean f : fitted) {
            if (!f) return false;
        }
        return true;
    }

    void releaseKeepers() {
        for (int i = 0; i < pts.length; i++) EventSpawns.release(keeperId(i));
    }

    private record Cand(int x, int y, int z, boolean wet, boolean sky) {}

    /** Ré-ancre la bouée {@code i} sur la meilleure colonne du disque selon son style. */
    private boolean fit(ServerLevel lvl, int i) {
        int x = (int) Math.floor(pts[i][0]);
        int z = (int) Math.floor(pts[i][2]);
        if (!lvl.hasChunk(x >> 4, z >> 4)) return false;
        List<Cand> cands = new ArrayList<>();
        for (int dx = -SEARCH; dx <= SEARCH; dx += STEP) {
            for (int dz = -SEARCH; dz <= SEARCH; dz += STEP) {
                // A 9 by 9 grid of offsets in steps of 3, trimmed to the disk of radius 12.
                if (dx * dx + dz * dz > SEARCH * SEARCH) continue;
                int cx = x + dx, cz = z + dz;
                if (!lvl.hasChunk(cx >> 4, cz >> 4)) continue;
                Cand c = column(lvl, cx, cz);
                if (c != null) cands.add(c);
            }
        }
        if (cands.isEmpty()) {
            // With no usable column, x and z stay as planned, and y comes from the heightmap but
            // is at least two above the minimum build height.
            int y = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            pts[i][1] = Math.max(lvl.getMinBuildHeight() + 2, y);
        } else {
            int[] ys = new int[cands.size()];
            for (int k = 0; k < ys.length; k++) ys[k] = cands.get(k).y;
            Arrays.sort(ys);
            int median = ys[ys.length / 2];
            Cand best = null;
            double bestScore = -Double.MAX_VALUE;
            for (Cand c : cands) {
                // proche du point prévu, à ciel ouvert, puis bonus selon le style
                double s = -Math.hypot(c.x - x, c.z - z) * 0.5;
                if (!c.sky) s -= 40.0;
                switch (style[i]) {
                    case HILL -> s += (c.y - median) * 3.0;
                    // VALLEY rewards lower columns but rules out those more than 20 below the
                    // median with a -1000 score.
                    case VALLEY -> s += c.y < median - 20 ? -1000.0 : (median - c.y) * 3.0;
                    case WATER -> s += c.wet ? 60.0 : 0.0;
                    default -> { }
                }
                if (c.wet && style[i] != WATER) s -= 30.0;
                if (s > bestScore) {
                    bestScore = s;
                    best = c;
                }
            }
            // best cannot be null here, because cands is not empty and every score beats
            // -MAX_VALUE.
            pts[i][0] = best.x + 0.5;
            pts[i][1] = best.y;
            pts[i][2] = best.z + 0.5;
        }
        fitted[i] = true;
        EventSpawns.release(keeperId(i));
        return true;
    }

    /** Colonne marchable (ou surface d'eau à ciel ouvert) en x/z, ou null. */
    private static Cand column(ServerLevel lvl, int x, int z) {
        int y = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Rejects columns at the bottom of the world or within 16 blocks of the build limit.
        if (y <= lvl.getMinBuildHeight() + 1 || y >= lvl.getMaxBuildHeight() - 16) {
            return null;
        }

        // The heightmap gives the first free y, so the top block is at y - 1.
        BlockState top = lvl.getBlockState(new BlockPos(x, y - 1, z));
        // Lave : jamais.
        if (top.getFluidState().is(FluidTags.LAVA)) return null;
        // An open water surface: the top block is non-solid water, and the block above holds no
        // fluid and sees the sky. It is returned without the ground checks.
        if (top.getFluidState().is(FluidTags.WATER) && !top.blocksMotion()) {
            BlockPos at = new BlockPos(x, y, z);
            if (!lvl.getFluidState(at).isEmpty() || !lvl.canSeeSky(at)) return null;
            return new Cand(x, y, z, true, true);
        }
        // Descend jusqu'à 6 blocs pour trouver un sol sûr avec 2 blocs libres au-dessus.
        for (int d = 0; d < 6; d++) {
            BlockPos ground = new BlockPos(x, y - 1, z);
            BlockPos feet = new BlockPos(x, y, z);
            BlockPos head = new BlockPos(x, y + 1, z);
            BlockState g = lvl.getBlockState(ground);
            if (g.blocksMotion() && !g.is(BlockTags.LEAVES) && !g.is(BlockTags.LOGS) && !dangerous(g)
                    && lvl.getFluidState(ground).isEmpty()) {
                BlockState f = lvl.getBlockState(feet);
                BlockState h = lvl.getBlockState(head);
                if (!f.blocksMotion() && !h.blocksMotion()
                        && !dangerous(f) && lvl.getFluidState(feet).isEmpty()
                        && lvl.getFluidState(head).isEmpty()) {
                    return new Cand(x, y, z, false, lvl.canSeeSky(feet));
                }
            }
            y--;
        }
        return null;
    }

    RaceCoursePacket packet(String dim, int color, int progress) {
        float[] f = new float[pts.length * 3];
        for (int i = 0; i < pts.length; i++) {
            f[i * 3] = (float) pts[i][0];
            f[i * 3 + 1] = (float) pts[i][1];
            f[i * 3 + 2] = (float) pts[i][2];
        }
        return new RaceCoursePacket(0, eventId, dim, color,
                (float) radius, progress, f);
    }

    /** Blocs qui blessent ou piègent un joueur posé dessus ou dedans. */
    private static boolean dangerous(BlockState s) {
        return s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.CACTUS) || s.is(BlockTags.CAMPFIRES)
                || s.is(Blocks.POWDER_SNOW) || s.is(BlockTags.FIRE) || s.is(Blocks.SWEET_BERRY_BUSH)
                || s.is(Blocks.WITHER_ROSE) || s.is(Blocks.POINTED_DRIPSTONE) || s.is(Blocks.COBWEB)
                || s.getFluidState().is(FluidTags.LAVA);
    }

}
