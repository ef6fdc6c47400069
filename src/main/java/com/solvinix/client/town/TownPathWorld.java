package com.solvinix.client.town;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision des trajectoires pietonnes contre les blocs du monde client : la boite
 * du corps pieton est comparee aux formes de collision des blocs. Utilisable depuis
 * le thread client uniquement.
 */
final class TownPathWorld implements TownPath.Clearance {

  /**
   * A single instance shares the mutable position mp, so calls must stay on one thread.
   */
  static final TownPathWorld INSTANCE = new TownPathWorld();

  private static final double EPS = 0.01;
  private final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

  private TownPathWorld() {
  }

  /** Monde reel, si l'appelant est le thread client avec un monde charge. */
  static TownPath.Clearance current() {
    Minecraft mc = Minecraft.getInstance();
    // Off the client thread this gives null, so TownPath rounds corners without testing the world.
    return mc.level != null && mc.isSameThread() ? INSTANCE : null;
  }

  @Override
  public double floor(double x, double hintY, double z) {
    Level level = Minecraft.getInstance().level;
    // NaN with no level makes clearRound keep the full radius.
    return level == null ? Double.NaN : TownClient.ground(level, x, hintY, z);
  }

  @Override
  public boolean bodyClear(double x, double feetY, double z) {
    Level level = Minecraft.getInstance().level;
    if (level == null)
      return true;
    double x0 = x - TownPath.BODY_HALF, x1 = x + TownPath.BODY_HALF,
        z0 = z - TownPath.BODY_HALF, z1 = z + TownPath.BODY_HALF;
    double y0 = feetY + TownPath.BODY_LO, y1 = feetY + TownPath.BODY_HI;
    // The y scan starts one block below the body, so a collision shape taller than its block still
    // counts.
    for (int bx = (int) Math.floor(x0); bx <= (int) Math.floor(x1); bx++)
      for (int bz = (int) Math.floor(z0); bz <= (int) Math.floor(z1); bz++)
        for (int by = (int) Math.floor(y0) - 1; by <= (int) Math.floor(y1); by++) {
          mp.set(bx, by, bz);
          // Any unloaded chunk makes the whole test pass, even when blocks already checked were
          // solid.
          if (!level.hasChunkAt(mp))
            return true; // chunk non charge : considere libre
          BlockState state = level.getBlockState(mp);
          if (state.isAir())
            continue;
          VoxelShape shape = state.getCollisionShape(level, mp);
          if (shape.isEmpty())
            continue;
          // All three overlaps must exceed EPS, so faces that merely touch do not block.
          for (AABB box : shape.toAabbs())
            if (Math.min(x1, bx + box.maxX) - Math.max(x0, bx + box.minX) > EPS
                && Math.min(y1, by + box.maxY) - Math.max(y0, by + box.minY) > EPS
                && Math.min(z1, bz + box.maxZ) - Math.max(z0, bz + box.minZ) > EPS)
              return false;
        }
    return true;
  }
}
