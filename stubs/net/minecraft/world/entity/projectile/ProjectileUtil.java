// Stand-in for Minecraft's ProjectileUtil (not the real class): finds the entity a ray hits.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The nearest entity (other than {@code shooter}) whose box the segment crosses, within maxDistSqr. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area,
                                                     Predicate<Entity> test, double maxDistSqr) {
        Level level = shooter.level();
        double best = maxDistSqr;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(shooter, area, test)) {
            AABB box = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> c = box.clip(from, to);
            if (box.contains(from)) {
                if (best >= 0) {
                    hit = e;
                    at = c.orElse(from);
                    best = 0;
                }
            } else if (c.isPresent()) {
                double d = from.distanceToSqr(c.get());
                // This stub does not single out entities sharing the shooter's root vehicle;
                // Minecraft takes those only while no other hit has been found.
                if (d < best || best == 0 && hit == null) {
                    hit = e;
                    at = c.get();
                    best = d;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }
}
