package com.solvinix.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.FxBurstPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Like claire façon ranks : un COEUR VOXEL (bloc pixel) qui jaillit de la tête,
 *  se soulève et flotte, s'entoure de petits cœurs, avec anneau de choc + étincelles.
 *  Tout ce qui bouge = FxEffect (anchor + self/local) → reste sur la cible et ne
 *  traîne jamais en l'air si elle saute. Client only. */
public final class LikeFx {
    private LikeFx() {}

    /** NON déterministe (seed dérivé du temps) : chaque burst diffère. */
    private static long seed() { return System.nanoTime(); }

    private static final int PINK = 0xFF4D7A;

    public static void play(FxBurstPacket msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 source = new Vec3(msg.x(), msg.y(), msg.z());
        double acquiredHeight = 1.8;
        UUID actor = msg.actor();
        // When the actor is loaded in this level, its live position and hitbox height replace the
        // packet coordinates and the 1.8 default.
        Player ent = actor != null ? mc.level.getPlayerByUUID(actor) : null;
        if (ent != null) {
            source = ent.position();
            acquiredHeight = ent.getBbHeight();
        }

        // A colour of 0 means "not set" and falls back to PINK, so pure black can never be
        // requested.
        int color = msg.color() == 0 ? PINK : msg.color();
        int q = RanksClientConfig.quality();
        Vec3 head = source.add(0, acquiredHeight + 0.15, 0);
        // A null name becomes empty, and an empty name drops the "de …" subtitle below.
        String likerName = msg.text() == null ? "" : msg.text();

        add(actor, source, new FxEffects.Flash(head,
                FxGeom.lighten(color, 0.5f), 7, 0.9, seed()));
        add(actor, source, new FxEffects.Ring(source, color, 20, 0.25, 1.5, 0.09, seed()));
        // Quality 1 or higher gives 9 hearts; otherwise 5.
        add(actor, source, new Hearts(head.add(0, -0.25, 0), color, 40, q >= 1 ? 9 : 5, seed()));
        add(actor, source, new FxEffects.HoloText(head.add(0, 0.55, 0), "§d§l❤ +1",
                likerName.isEmpty() ? null : "de " + likerName, color, 44, 1.7f, 0.7, seed()));
        if (q >= 1) add(actor, source, new FxEffects.Sparkles(source,
                FxGeom.lighten(color, 0.55f), 36, 10, 0.6, acquiredHeight + 0.6, seed()));
        FxSounds.like(head);
    }

    private static void add(UUID actor, Vec3 source, FxEffect effect) {
        // With no actor, the effect stays fixed at its world position; with one, it is wrapped so
        // it follows that player.
        ClientFx.add(actor == null ? effect : new PeerValidationFx.Follow(actor, source, effect));
    }

    /** CŒUR VOXEL : grille pixel-art 9×7 → du code, pas un asset. */
    private static final int[][] GRID = {
            {0,1,1,0,1,1,0,0,0},
            {1,4,2,1,2,2,1,0,0},
            {1,4,2,2,2,2,2,1,0},
            {1,2,2,2,2,2,3,1,0},
            {0,1,2,2,2,3,1,0,0},
            {0,0,1,2,3,1,0,0,0},
            {0,0,0,1,1,0,0,0,0}};
    /** Triplets (x, y, teinte) des pixels non vides ;
     *  4 : reflet clair · 2 : couleur principale · 3 : ombre · 1 : bordure foncée */
    private static final int[] PIX;
    static {
        // The first pass counts non-empty cells to size PIX exactly. This grid has 39, so PIX
        // holds 117 ints.
        int n = 0;
        for (int[] row : GRID) for (int v : row) if (v != 0) n++;
        PIX = new int[n * 3];
        // The second pass fills triplets in row-major order.
        int i = 0;
        for (int y = 0; y < GRID.length; y++)
            for (int x = 0; x < GRID[y].length; x++)
                if (GRID[y][x] != 0) { PIX[i++] = x; PIX[i++] = y; PIX[i++] = GRID[y][x]; }
    }

    /** GERBE de cœurs pixel qui s'élève : un gros cœur d'impact puis des cœurs
     *  plus petits qui jaillissent et se soulèvent, avec léger décalage/dérive. */
    public static final class Hearts extends FxEffect {
        private final int count; private final int[] palette;
        private final double[] ox, oz, rise; private final float[] delay, phase, size;

        public Hearts(Vec3 at, int color, int life, int count, long seed) {
            super(at, life, seed);
            this.count = count;
            // Index 0 is never read because empty cells are not in PIX. Indices 1 to 4 must match
            // the tint values used in GRID.
            palette = new int[] {0,
                    FxGeom.darken(color, 0.55f), color, FxGeom.darken(color, 0.22f),
                    FxGeom.lighten(color, 0.7f)};
            ox = new double[count]; oz = new double[count]; rise = new double[count];
            delay = new float[count]; phase = new float[count]; size = new float[count];
            for (int i = 0; i < count; i++) {
                // gerbe : un peu d'angle + élan vertical, le gros cœur (0) part droit devant
                double ang = Math.PI * 2 * i / count + rng.nextDouble() * 0.5;
                double out = 0.25 + rng.nextDouble() * 0.35;
                ox[i] = Math.cos(ang) * out;
                oz[i] = Math.sin(ang) * out;
                rise[i] = 0.9 + rng.nextDouble() * 0.8;
                // The delay is at most 0.35, so the divisor (1 - delay) in render stays at least
                // 0.65.
                delay[i] = i == 0 ? 0 : rng.nextFloat() * 0.35f;
                phase[i] = rng.nextFloat() * 6.28f;
                size[i] = i == 0 ? 0.05f : 0.022f + rng.nextFloat() * 0.016f;
            }
            // Heart 0 still draws its random numbers in the loop, so the other hearts get the same
            // sequence they would otherwise.
            ox[0] = 0; oz[0] = 0; rise[0] = 0.7; // le gros cœur reste près de la source
        }

        @Override public void render(FxContext c) {
            float t0 = progress(c.partial);
            // At low LOD only the first half is drawn, with at least one heart. Heart 0 is always
            // included; for example, 5 hearts become 2.
            int drawn = lod > 0.75f ? count : Math.max(1, count / 2);
            Matrix4f m = c.matrix; VertexConsumer vc = c.translucent;
            double lx = c.camLeft.x, ly = c.camLeft.y, lz = c.camLeft.z;
            double ux = c.camUp.x, uy = c.camUp.y, uz = c.camUp.z;
            for (int k = 0; k < drawn; k++) {
                // This maps global progress into the heart's own window after its delay. For
                // example, with delay 0.2 and t0 0.6, t is 0.5.
                float t = (t0 - delay[k]) / (1f - delay[k]);
                if (t <= 0 || t >= 1) continue;
                // Pop-in: scale goes from 0.4 to 1.25 by t=0.12, then settles to 1 by t=0.22.
                float pop = t < 0.12f ? 0.4f + 0.85f * (t / 0.12f)
                        : t < 0.22f ? 1.25f - 0.25f * ((t - 0.12f) / 0.1f) : 1f;
                // Alpha fades linearly over the last 30% of the heart's life.
                float a = t > 0.7f ? (1 - t) / 0.3f : 1f;
                // This is an ease-out curve: at t=0.5 the heart has already risen 75% of its
                // height.
                double rs = 1 - (1 - t) * (1 - t); // jaillit vite puis freine
                double wob = Math.sin(t * 7.0 + phase[k]) * 0.12 * (k == 0 ? 0.3 : 1);
                double cx = anchor.x + ox[k] * (1 + t * 0.6) + lx * wob;
                double cy = anchor.y + rise[k] * rs;
                double cz = anchor.z + oz[k] * (1 + t * 0.6) + lz * wob;
                float rot = (float) (Math.sin(t * 5.0 + phase[k]) * 0.25);
                double s = size[k] * pop;
                double cs = Math.cos(rot), sn = Math.sin(rot);
                // These are pixel axes in the screen plane, rotated by rot and scaled to one
                // pixel. X points along -camLeft, that is, screen right.
                double rxx = (-lx * cs + ux * sn) * s, rxy = (-ly * cs + uy * sn) * s,
                        rxz = (-lz * cs + uz * sn) * s;
                double ryx = (lx * sn + ux * cs) * s, ryy = (ly * sn + uy * cs) * s,
                        ryz = (lz * sn + uz * cs) * s; // pixels sur le plan écran
                int al = (int) (Math.max(0f, Math.min(1f, a)) * 255);
                for (int i = 0; i < PIX.length; i += 3) {
                    // This centres the grid: columns 0..8 become -4..4, and rows are flipped so
                    // row 0 is on top (3 down to -3).
                    double px = PIX[i] - 4, pyy = 3 - PIX[i + 1];
                    int col = palette[PIX[i + 2]];
                    int cr = (col >> 16) & 255, cg = (col >> 8) & 255, cb = col & 255;
                    double qx = cx + rxx * px + ryx * pyy;
                    double qy = cy + rxy * px + ryy * pyy;
                    double qz = cz + rxz * px + ryz * pyy;
                    // chaque pixel est un petit quad face caméra
                    vc.addVertex(m, (float) qx, (float) qy, (float) qz).setColor(cr, cg, cb, al);
                    vc.addVertex(m, (float) (qx + rxx), (float) (qy + rxy), (float) (qz + rxz))
                            .setColor(cr, cg, cb, al);
                    vc.addVertex(m, (float) (qx + rxx + ryx), (float) (qy + rxy + ryy), (float) (qz + rxz + ryz))
                            .setColor(cr, cg, cb, al);
                    vc.addVertex(m, (float) (qx + ryx), (float) (qy + ryy), (float) (qz + ryz))
                            .setColor(cr, cg, cb, al);
                }
            }
        }
    }

}
