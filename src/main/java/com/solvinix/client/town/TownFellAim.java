package com.solvinix.client.town;

import com.solvinix.town.sim.TreeProbe;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client side of the shared {@link TreeProbe.Fell} solver: finds a fellable
 * tree near a fig and stores where to stand in the fig's own frame
 * (yaw, back, side).
 */
final class TownFellAim {
    private TownFellAim() {}

    /** Reach passed to the solver. */
    static final float REACH = 1.66f;
    /** Strike offsets passed to the solver (right, up). */
    static final float HIT_R = -0.17f, HIT_U = 1.07f;
    /** Maximum move passed to the solver. */
    static final float MAX_MOVE = 2.5f;

    private static final TagKey<Block> C_LOGS = TagKey.create(Registries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("c", "logs"));
    /** Reused position for block lookups. */
    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();
    /** Reusable solver, also holding the result. */
    private static final TreeProbe.Fell FELL = new TreeProbe.Fell();
    /** Reusable block reader. */
    private static final Reader CELLS = new Reader();

    private static final class Reader implements TreeProbe.Fell.Cells {
        ClientLevel l;
        TownClient.Fig self;

        /** Cell flags: 1 log, 2 leaves, 4 solid non-leaf block. */
        @Override
        public int at(int x, int y, int z) {
            BlockState s = l.getBlockState(MP.set(x, y, z));
            boolean leaves = s.is(BlockTags.LEAVES);
            // Blocks in either log tag count as logs. The flags combine, and leaves never get the
            // solid flag.
            return (s.is(BlockTags.LOGS) || s.is(C_LOGS) ? 1 : 0)
                | (leaves ? 2 : 0)
                | (s.blocksMotion() && !leaves ? 4 : 0);
        }

        @Override
        public boolean taken(double x, double z) {
            return TownFellAim.taken(self, x, z);
        }
    }

    /**
     * Aims the fig at a fellable tree within reach, in its own frame. With
     * nothing found the aim stays cleared (mineYaw is NaN). Returns false while
     * the level or the surrounding chunks aren't loaded.
     */
    static boolean sample(TownClient.Fig f, double x, double y, double z, float yawDeg) {
        // The aim is cleared first, so both early returns leave mineYaw as NaN.
        f.mineBack = 0;
        f.mineSide = 0;
        f.mineYaw = Float.NaN;
        f.mineDir = yawDeg;
        f.mineRgb = 0xFFFFFFFF;
        ClientLevel l = Minecraft.getInstance().level;
        if (l == null) return false;
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // the chunks at the four corners around the fig must be loaded
        if (!l.hasChunk((bx - 4) >> 4, (bz - 4) >> 4) || !l.hasChunk((bx + 4) >> 4, (bz + 4) >> 4)
                || !l.hasChunk((bx - 4) >> 4, (bz + 4) >> 4) || !l.hasChunk((bx + 4) >> 4, (bz - 4) >> 4)) {
            return false;
        }
        CELLS.l = l;
        CELLS.self = f;
        boolean found = FELL.aim(CELLS, x, y, z, yawDeg, REACH, HIT_R, HIT_U, MAX_MOVE);
        // The reader holds the level and fig only during the solver call.
        CELLS.l = null;
        CELLS.self = null;
        if (!found) return true; // chunks were there: nothing fellable in reach
        double a = Math.toRadians(FELL.yaw);
        // Yaw 0 faces +z: forward is (0, 1) and right is (-1, 0).
        double fx = -Math.sin(a), fz = Math.cos(a);      // own frame forward
        double rx = -Math.cos(a), rz = -Math.sin(a);     // own frame right
        double ox = FELL.x - x, oz = FELL.z - z;
        f.mineYaw = f.mineDir = FELL.yaw;
        // A spot behind the fig gives a positive back, a spot to its right a positive side.
        f.mineBack = (float) -(ox * fx + oz * fz);
        f.mineSide = (float) (ox * rx + oz * rz);
        return true;
    }

    /** Whether another placed fig that is felling (act 52) already stands at
     *  this spot. */
    private static boolean taken(TownClient.Fig self, double x, double z) {
        for (TownClient.Bourg b : TownClient.bourgs()) {
            for (TownClient.Fig o : b.figs) {
                if (o == self || !o.placed || o.act != 52) continue;
                double ox = o.px, oz = o.pz;
                if (!Float.isNaN(o.mineYaw)) {
                    // rebuild its strike spot from its stored aim
                    double a = Math.toRadians(o.mineDir);
                    // Inverse of the projection in sample: offset = side · right − back · forward,
                    // using the fig's mineDir.
                    ox += Math.sin(a) * o.mineBack - Math.cos(a) * o.mineSide;
                    oz -= Math.cos(a) * o.mineBack + Math.sin(a) * o.mineSide;
                }
                // Spots count as equal within 0.7 blocks on both axes, a square rather than a
                // circle.
                if (Math.abs(ox - x) < 0.7 && Math.abs(oz - z) < 0.7) return true;
            }
        }
        return false;
    }
}
