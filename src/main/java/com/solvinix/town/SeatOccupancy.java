/*
 * Decides whether a one-block seat position is occupied by listing the entities inside a box above
 * it and testing each with takes, which sorts entities into occupants and things that merely pass
 * through or decorate. The public off flag and the unloaded-chunk check make taken report the seat
 * as free instead of scanning. isStrawStatue and seatLike are helpers for takes.
 */
package com.solvinix.town;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.EyeOfEnder;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Occupancy scan for town seats.
 */
public final class SeatOccupancy {
    private SeatOccupancy() {}

    /** Entity type id of the straw statue. */
    public static final ResourceLocation STRAW_STATUE =
            ResourceLocation.fromNamespaceAndPath("strawstatues", "straw_statue");
    // When set, no seat is ever reported as taken.
    public static volatile boolean off = false;
    /**
     * The box leaves a 0.15 margin on each side and spans 0.25 to 2.0 above the seat; for a seat
     * at (10, 64, -3) it runs from (10.15, 64.25, -2.85) to (10.85, 66.0, -2.15).
     */
    static final double INSET = 0.15;
    static final double BOTTOM = 0.25;
    static final double TOP = 2.0;

    public static boolean taken(Level level, int x, int y, int z) {
        // A null level or an unloaded position counts as free, so the scan never reaches into an
        // unloaded chunk.
        if (off || level == null || !level.isLoaded(BlockPos.containing(x, y, z))) return false;
        AABB box = new AABB(x + INSET, y + BOTTOM, z + INSET,
                x + 1 - INSET, y + TOP, z + 1 - INSET);
        // A null entity argument excludes nothing, so every entity in the box is passed to takes.
        List<Entity> l = level.getEntities((Entity) null, box, SeatOccupancy::takes);
        return !l.isEmpty();
    }

    /** True when this intersecting entity makes the seat busy. */
    public static boolean takes(Entity e) {
        // Entities already removed from the world never occupy a seat.
        if (e == null || e.isRemoved()) return false;
        // Spectators move through blocks, so only non-spectator players count.
        if (e instanceof Player p) return !p.isSpectator();
        // Straw statues always occupy a seat.
        if (isStrawStatue(e)) return true;
        // Riders and ridden entities count as occupants.
        if (e.isVehicle() || e.isPassenger()) return true;
        // This exclusion runs after the riding check, so an item, projectile or other transient
        // entity that is riding or being ridden still counts as an occupant.
        if (e instanceof ItemEntity || e instanceof ExperienceOrb || e instanceof Projectile
                || e instanceof AreaEffectCloud || e instanceof Display || e instanceof Marker
                || e instanceof Interaction || e instanceof LightningBolt
                || e instanceof HangingEntity || e instanceof FallingBlockEntity
                || e instanceof PrimedTnt || e instanceof EyeOfEnder
                || e instanceof EvokerFangs) return false;
        // An armor stand counts unless it is both a marker and invisible; either property alone
        // still occupies the seat.
        if (e instanceof ArmorStand as) return !(as.isMarker() && as.isInvisible());
        // Mobs return here and never reach the name check: only mobs with AI disabled or tamed
        // animals in their sitting pose count, so a mob walking across the seat does not.
        if (e instanceof Mob m) {
            return m.isNoAi()
                    || (m instanceof TamableAnimal tame && tame.isInSittingPose());
        }
        // Non-living entities named like seats or chairs are seat helpers, not occupants.
        if (!(e instanceof LivingEntity) && seatLike(e)) return false;
        // Anything else counts as an occupant.
        return true;
    }

    /**
     * Compares the registry key of the entity type, so it matches by id without referencing a
     * straw statue class.
     */
    public static boolean isStrawStatue(Entity e) {
        return STRAW_STATUE.equals(EntityType.getKey(e.getType()));
    }

    private static boolean seatLike(Entity e) {
        // The simple class name is lowercased with the root locale so the match does not depend on
        // the server's language; a class named SeatEntity becomes seatentity and matches, while an
        // anonymous class has an empty simple name and never does.
        String n = e.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        return n.contains("seat") || n.contains("chair");
    }
}
