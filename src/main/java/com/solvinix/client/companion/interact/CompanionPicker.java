package com.solvinix.client.companion.interact;

import com.solvinix.client.companion.CompanionBrain;
import com.solvinix.client.companion.CompanionRenderer;
import com.solvinix.client.companion.CompanionWorld;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves which companion the player is aiming at by clipping the view ray against a padded box
 * around each recently drawn companion.
 */
public final class CompanionPicker {

  private CompanionPicker() {
  }

  /**
   * Every pick resets this value, so it always describes the most recent pickOwn or pickAny call.
   */
  private static double lastDist = Double.POSITIVE_INFINITY;

  /** The aimed-at companion among the player's own, or null. */
  public static CompanionBrain pickOwn(double reach, boolean ignoreVanilla) {
    return pick(reach, ignoreVanilla, true);
  }

  /** The aimed-at companion of any owner, or null. */
  public static CompanionBrain pickAny(double reach, boolean ignoreVanilla) {
    return pick(reach, ignoreVanilla, false);
  }

  /** Distance from the eye to the last pick's hit, or infinity when nothing was picked. */
  public static double lastDist() {
    return lastDist;
  }

  private static CompanionBrain pick(double reach, boolean ignoreVanilla, boolean ownOnly) {
    lastDist = Double.POSITIVE_INFINITY;
    Minecraft mc = Minecraft.getInstance();
    Player self = mc.player;
    if (self == null || mc.level == null) {
      return null;
    }
    UUID me = self.getUUID();
    Vec3 eye = self.getEyePosition(1F);
    Vec3 dir = self.getViewVector(1F);

    // unless ignored, the vanilla hit shortens the ray
    double limit = reach;
    if (!ignoreVanilla) {
      HitResult hr = mc.hitResult;
      if (hr != null && hr.getType() != HitResult.Type.MISS) {
        // A vanilla hit shortens the ray, for example from 4.5 to 2.0 for a block 2 blocks away,
        // so companions behind it cannot be picked.
        limit = Math.min(limit, hr.getLocation().distanceTo(eye));
      }
    }
    Vec3 end = eye.add(dir.scale(limit));
    CompanionBrain best = null;
    double bd = Double.MAX_VALUE;
    for (CompanionBrain b : CompanionWorld.brains()) {
      // skip others' companions when only own ones count, and any hidden, away or perched one
      if ((ownOnly && !me.equals(b.owner)) || b.hidden || b.away || b.perched) {
        continue;
      }
      // This is a cheap horizontal rejection before any box is built. The margin adds the width
      // plus one block to the ray length.
      if (!CompanionRenderer.drawnRecently(b)
          || Math.abs(b.x - eye.x) > limit + b.wr + 1 || Math.abs(b.z - eye.z) > limit + b.wr + 1) {
        continue;
      }
      // her body box, padded a little on every side
      AABB box = new AABB(b.x - b.wr - 0.12, b.y - 0.06, b.z - b.wr - 0.12,
                          b.x + b.wr + 0.12, b.y + b.wh + 0.12, b.z + b.wr + 0.12);
      if (box.contains(eye)) {
        continue; // the eye inside her box is not an aim
      }
      Optional<Vec3> hit = box.clip(eye, end);
      if (hit.isEmpty()) {
        continue;
      }
      // Squared distances are compared, and the square root is taken once for the winner.
      double d = hit.get().distanceToSqr(eye);
      if (d < bd) {
        bd = d;
        best = b;
      }
    }
    if (best != null) {
      lastDist = Math.sqrt(bd);
    }
    return best;
  }

  /**
   * Nearest of the player's own companions that is neither hidden nor away, or null.
   */
  public static CompanionBrain nearestOwn() {
    Minecraft mc = Minecraft.getInstance();
    Player self = mc.player;
    if (self == null) {
      return null;
    }
    UUID me = self.getUUID();
    CompanionBrain best = null;
    double bd = Double.MAX_VALUE;
    for (CompanionBrain b : CompanionWorld.brains()) {
      if (!me.equals(b.owner) || b.hidden || b.away) {
        continue;
      }
      // Unlike pick, this ignores aim, reach and whether she was drawn recently.
      double d = self.distanceToSqr(b.x, b.y, b.z);
      if (d < bd) {
        bd = d;
        best = b;
      }
    }
    return best;
  }

}
