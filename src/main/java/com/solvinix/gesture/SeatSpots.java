package com.solvinix.gesture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cherche où un joueur peut s'asseoir : au bord d'une marche, d'une dalle ou
 * d'un bloc plein visé, sinon au sol sous ses pieds, ou à côté d'un ami assis.
 */
final class SeatSpots {
    private SeatSpots() {
    }

    /** Distance des hanches au point d'assise, vers l'avant. */
    static final double FEET_FORWARD = 0.4375;

    /** Les hanches se placent à 0.25 du centre du bloc, vers l'avant. */
    private static final double HIPS_INSET = 0.25;
    private static final double MAX_WALK = 2.5;
    /** Siège au sol : les hanches sont 0.1875 derrière les pieds. */
    private static final double FLOOR_HIPS_BACK = 0.1875;
    /** Longueur des zones libres au sol, devant (jambes) et derrière (mains). */
    private static final double FLOOR_LEGS = 0.65;
    private static final double FLOOR_HANDS = 0.7;

    /** Résultat : bloc support, hanches, hauteur du siège, position assise, position debout et orientation. */
    record Spot(BlockPos support, BlockState supportState, Vec3 hips, double top,
            Vec3 sit, Vec3 stand, float yaw, boolean floor) {
        /** Vrai si le joueur doit glisser de la position debout à la position assise. */
        boolean glides() {
            // A squared distance above 1e-6 is a gap of more than 0.001 block.
            return stand.distanceToSqr(sit) > 1e-6;
        }
    }

    /** Dernier motif d'échec, pour le dire au joueur. */
    static String reason = "";
    private static final String BACK_BLOCKED = "Pas assez de place derriere toi";

    /**
     * Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0), matching Direction.toYRot (SOUTH is 0, WEST
     * is 90).
     */
    static Vec3 forward(float yaw) {
        float r = yaw * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(r), 0, Mth.cos(r));
    }

    /**
     * Unit vector along the seat's width, perpendicular to forward. Yaw 0 gives (1,0,0).
     */
    static Vec3 left(float yaw) {
        float r = yaw * Mth.DEG_TO_RAD;
        return new Vec3(Mth.cos(r), 0, Mth.sin(r));
    }

    static float yawOf(Direction d) {
        return d.toYRot();
    }

    /** Où s'asseoir : bord de marche/toit visé, sinon le sol sous les pieds. */
    static Spot find(ServerPlayer p, BlockPos look) {
        reason = "Pas de place pour s'asseoir ici";
        ServerLevel lv = p.serverLevel();
        // Reach is compared squared: the eyes must be within 4.5 blocks of the centre of the
        // targeted block.
        if (look != null && p.getEyePosition().distanceToSqr(Vec3.atCenterOf(look)) <= 4.5 * 4.5
                && lv.isLoaded(look)) {
            BlockState st = lv.getBlockState(look);
            Spot s = null;
            // Only bottom-half stairs take a seat; their seat surface is half a block up, so top
            // is the block Y plus 0.5.
            if (st.getBlock() instanceof StairBlock && st.hasProperty(StairBlock.HALF)
                    && st.getValue(StairBlock.HALF) == Half.BOTTOM) {
                // L'avant du siège est à l'opposé de la face de l'escalier.
                Direction front = st.getValue(StairBlock.FACING).getOpposite();
                s = edgeSeat(p, look, st, look.getY() + 0.5, front);
            } else if (st.getBlock() instanceof SlabBlock && st.getValue(SlabBlock.TYPE) == SlabType.BOTTOM) {
                Vec3 c = Vec3.atCenterOf(look);
                // The seat faces the side of the slab the player stands on, using only the
                // horizontal offset from the slab centre.
                Direction front = Direction.getNearest(p.getX() - c.x, 0, p.getZ() - c.z);
                // If the nearest direction comes out vertical, the seat faces opposite the
                // player's own facing instead.
                if (front.getAxis().isVertical())
                    front = p.getDirection().getOpposite();
                s = edgeSeat(p, look, st, look.getY() + 0.5, front);
            } else if (fullTop(lv, look) && Math.abs(p.getY() - (look.getY() + 1.0)) < 0.6) {
                // Bloc plein : on s'assoit au bord, face à la direction du joueur.
                Direction d = p.getDirection();
                BlockPos front = look.relative(d);
                // The cell in front, the cell above and the one above that must all have empty
                // collision shapes.
                if (free(lv, front) && free(lv, look.above()) && free(lv, look.above(2)))
                    s = edgeSeat(p, look, st, look.getY() + 1.0, d);
            }
            if (s != null)
                return s;
            // Sinon, on s'assoit au sol.
        }
        return floor(p);
    }

    /**
     * Hips sit 0.25 from the block centre toward the front, halfway to the edge. The knee box in
     * resolve is centred another 0.25 ahead, which puts it on the edge itself.
     */
    private static Spot edgeSeat(ServerPlayer p, BlockPos support, BlockState st, double top, Direction front) {
        float yaw = yawOf(front);
        Vec3 f = forward(yaw);
        Vec3 c = Vec3.atBottomCenterOf(support);
        Vec3 hips = new Vec3(c.x + f.x * HIPS_INSET, top, c.z + f.z * HIPS_INSET);
        return resolve(p, support, st, hips, top, yaw);
    }

    /** Siège au sol, aux pieds du joueur. */
    private static Spot floor(ServerPlayer p) {
        // A null floor height, or a drop of more than 1.25 below the player, means there is no
        // floor seat.
        Double fy = GestureService.floorY(p);
        if (fy == null || p.getY() - fy > 1.25) {
            reason = "Pose-toi d'abord au sol";
            return null;
        }
        Vec3 feet = new Vec3(p.getX(), fy, p.getZ());
        Spot s = floorSpot(p, feet, p.getYRot());
        // Dos contre un obstacle : on essaie en avançant jusqu'à 0.5 bloc.
        if (s == null && BACK_BLOCKED.equals(reason)) {
            Vec3 f = forward(p.getYRot());
            // The 1e-6 margin keeps the 0.5 step even when the repeated 0.1 additions add up to
            // slightly more than 0.5.
            for (double d = 0.1; d <= 0.5 + 1e-6; d += 0.1) {
                s = floorSpot(p, feet.add(f.scale(d)), p.getYRot());
                if (s != null)
                    return s;
            }
            // The retries overwrite reason with other messages, so the back-blocked message is put
            // back.
            reason = BACK_BLOCKED;
        }
        return s;
    }

    /** Siège au sol aux pieds donnés, dans la direction donnée. */
    private static Spot floorSpot(ServerPlayer p, Vec3 feet, float yaw) {
        ServerLevel lv = p.serverLevel();
        // Probing 0.05 below the feet finds the block under them when the feet sit exactly on a
        // whole Y.
        BlockPos support = BlockPos.containing(feet.x, feet.y - 0.05, feet.z);
        if (!lv.isLoaded(support) || !standable(p, feet)) {
            reason = "Pas assez de place pour s'asseoir";
            return null;
        }
        // Il faut un vrai bloc sous les pieds.
        if (!realGround(p, feet)) {
            reason = "Pas sur un vaisseau : pose-toi sur un bloc du monde";
            return null;
        }
        Vec3 f = forward(yaw);
        Vec3 l = left(yaw);
        double y0 = feet.y + 0.13;
        double y1 = feet.y + 0.35;
        // Leg zone: 0.1 to 0.65 ahead of the feet, 0.44 wide, from 0.13 to 0.35 above them.
        if (!lv.noCollision(p, strip(feet, f, l, 0.1, FLOOR_LEGS, 0.22, y0, y1))) {
            reason = "Pas assez de place devant pour les jambes";
            return null;
        }
        // Derrière : place pour les mains et le buste.
        if (!lv.noCollision(p, strip(feet, f, l, -FLOOR_HANDS, -0.1, 0.3, y0, feet.y + 0.8))) {
            reason = BACK_BLOCKED;
            return null;
        }
        // Distance is checked after space, so a cramped spot reports space rather than distance.
        if (p.position().distanceTo(feet) > MAX_WALK) {
            reason = "Approche-toi";
            return null;
        }
        Vec3 hips = feet.subtract(f.scale(FLOOR_HIPS_BACK));
        // On the floor, sit and stand are the same point, so glides() is false.
        return new Spot(support, lv.getBlockState(support), hips, feet.y, feet, feet, yaw, true);
    }

    /** Boîte allant de a à b le long de f, large de 2*half selon l, entre y0 et y1. */
    private static AABB strip(Vec3 o, Vec3 f, Vec3 l, double a, double b, double half, double y0, double y1) {
        // The width uses the absolute values of l, so the box stays axis-aligned. At yaw 0, f is
        // (0,0,1) and l is (1,0,0): a=0.1, b=0.65, half=0.22 gives x from -0.22 to 0.22 and z from
        // 0.1 to 0.65 around o.
        double ax = o.x + f.x * a;
        double az = o.z + f.z * a;
        double bx = o.x + f.x * b;
        double bz = o.z + f.z * b;
        double hx = Math.abs(l.x) * half;
        double hz = Math.abs(l.z) * half;
        return new AABB(Math.min(ax, bx) - hx, y0, Math.min(az, bz) - hz,
                Math.max(ax, bx) + hx, y1, Math.max(az, bz) + hz);
    }

    /**
     * Place à côté d'un ami assis, du côté le plus proche du joueur d'abord.
     * outLeft[0] indique si la place trouvée est à gauche de l'ami.
     */
    static Spot beside(ServerPlayer p, Spot friend, boolean[] outLeft) {
        reason = "Pas de place a cote";
        Vec3 l = left(friend.yaw());
        if (friend.floor())
            return besideFloor(p, friend, l, outLeft);
        Vec3[] cands = new Vec3[] { friend.hips().add(l), friend.hips().subtract(l) };
        // The candidate nearer the player is tried first.
        if (p.position().distanceToSqr(cands[1]) < p.position().distanceToSqr(cands[0])) {
            Vec3 t = cands[0];
            cands[0] = cands[1];
            cands[1] = t;
        }
        ServerLevel lv = p.serverLevel();
        for (Vec3 hips : cands) {
            // Probing 0.01 below the friend's seat height finds the block whose top forms that
            // seat.
            BlockPos support = BlockPos.containing(hips.x, friend.top() - 0.01, hips.z);
            if (!lv.isLoaded(support))
                continue;
            // La surface doit être à la même hauteur que celle de l'ami.
            if (Math.abs(surfaceTop(lv, support, hips) - friend.top()) > 0.02)
                continue;
            Spot s = resolve(p, support, lv.getBlockState(support), hips, friend.top(), friend.yaw());
            if (s != null) {
                outLeft[0] = hips.subtract(friend.hips()).dot(l) > 0;
                return s;
            }
        }
        // resolve may have overwritten reason, so the generic message is restored.
        reason = "Pas de place a cote";
        return null;
    }

    /** Variante au sol de beside. */
    private static Spot besideFloor(ServerPlayer p, Spot friend, Vec3 l, boolean[] outLeft) {
        Vec3[] cands = new Vec3[] { friend.sit().add(l), friend.sit().subtract(l) };
        if (p.position().distanceToSqr(cands[1]) < p.position().distanceToSqr(cands[0])) {
            Vec3 t = cands[0];
            cands[0] = cands[1];
            cands[1] = t;
        }
        ServerLevel lv = p.serverLevel();
        String why = "Pas de place a cote";
        for (Vec3 feet : cands) {
            BlockPos support = BlockPos.containing(feet.x, friend.top() - 0.01, feet.z);
            if (!lv.isLoaded(support))
                continue;
            // Floor seats allow a 0.13 height difference, much looser than the 0.02 used for edge
            // seats.
            if (Math.abs(surfaceTop(lv, support, feet) - friend.top()) > 0.13)
                continue;
            Spot s = floorSpot(p, feet, friend.yaw());
            if (s != null) {
                outLeft[0] = feet.subtract(friend.sit()).dot(l) > 0;
                return s;
            }
            // Keeps the last failure from floorSpot so the player sees why the final candidate
            // failed.
            why = reason;
        }
        reason = why;
        return null;
    }

    /** Vérifie la place des jambes et trouve où le joueur se tient avant de s'asseoir. */
    private static Spot resolve(ServerPlayer p, BlockPos support, BlockState st, Vec3 hips, double top, float yaw) {
        ServerLevel lv = p.serverLevel();
        Vec3 f = forward(yaw);
        // Feet land 0.4375 ahead of the hips and half a block below the seat. With hips at 0.25
        // from centre, they reach 0.6875, just past the edge.
        Vec3 sit = new Vec3(hips.x + f.x * FEET_FORWARD, top - 0.5, hips.z + f.z * FEET_FORWARD);
        // Les genoux ne doivent pas entrer dans un bloc devant les hanches.
        AABB knees = new AABB(hips.x + f.x * HIPS_INSET - 0.15, top + 0.02,
                hips.z + f.z * HIPS_INSET - 0.15,
                hips.x + f.x * HIPS_INSET + 0.15, top + 0.30,
                hips.z + f.z * HIPS_INSET + 0.15);
        if (!lv.noCollision(p, knees)) {
            // Sinon, il suffit de place pour les cuisses juste au-dessus du siège.
            AABB thighs = new AABB(knees.minX, top + 0.02, knees.minZ, knees.maxX, top + 0.12, knees.maxZ);
            if (!lv.noCollision(p, thighs)) {
                reason = "Pas assez de place devant";
                return null;
            }
        }
        Vec3 stand = null;
        // Standing spots are tried in order: the feet point, then 0.12 and 0.2 further forward,
        // then raised to seat height.
        for (Vec3 c : new Vec3[] { sit, sit.add(f.scale(0.12)), sit.add(f.scale(0.2)),
                new Vec3(sit.x, top, sit.z) }) {
            if (standable(p, c)) {
                stand = c;
                break;
            }
        }
        // À défaut, la position actuelle du joueur s'il est au sol près du siège.
        if (stand == null && p.onGround() && p.position().distanceTo(sit) <= 1.2
                && standable(p, p.position()))
            stand = p.position();
        if (stand == null) {
            reason = "Pas assez de place pour s'asseoir";
            return null;
        }
        if (!realGround(p, stand)) {
            reason = "Pas sur un vaisseau : pose-toi sur un bloc du monde";
            return null;
        }
        if (p.position().distanceTo(stand) > MAX_WALK) {
            reason = "Approche-toi du siege";
            return null;
        }
        return new Spot(support, st, hips, top, sit, stand, yaw, false);
    }

    /** Vrai si un bloc réel se trouve juste sous les pieds. */
    static boolean realGround(ServerPlayer p, Vec3 feet) {
        // Shrinking by 1e-4 keeps blocks that only touch the sides from counting. The probe runs
        // from 0.1 below the feet to 0.01 above them.
        AABB box = p.getDimensions(Pose.STANDING).makeBoundingBox(feet).deflate(1.0e-4);
        return p.serverLevel().getBlockCollisions(p,
                new AABB(box.minX, feet.y - 0.1, box.minZ, box.maxX, feet.y + 0.01, box.maxZ)).iterator().hasNext();
    }

    /** Le corps debout tient là sans collision et repose sur un bloc. */
    static boolean standable(ServerPlayer p, Vec3 feet) {
        AABB box = p.getDimensions(Pose.STANDING).makeBoundingBox(feet).deflate(1.0e-4);
        ServerLevel lv = p.serverLevel();
        if (!lv.noCollision(p, box))
            return false;
        // Needs a block within 0.08 below the feet, and no higher than them.
        return lv.getBlockCollisions(p, box.move(0, -0.08, 0).setMaxY(feet.y)).iterator().hasNext();
    }

    private static boolean free(ServerLevel lv, BlockPos pos) {
        return lv.getBlockState(pos).getCollisionShape(lv, pos).isEmpty();
    }

    private static boolean fullTop(ServerLevel lv, BlockPos pos) {
        BlockState st = lv.getBlockState(pos);
        VoxelShape s = st.getCollisionShape(lv, pos);
        // 0.999 allows for rounding in shapes that reach the block top.
        return !s.isEmpty() && s.max(Direction.Axis.Y) >= 0.999
                && st.isFaceSturdy(lv, pos, Direction.UP);
    }

    /** -infinity s'il n'y a pas de surface à cette position (trou, porte ouverte). */
    private static double surfaceTop(ServerLevel lv, BlockPos pos, Vec3 at) {
        VoxelShape s = lv.getBlockState(pos).getCollisionShape(lv, pos);
        if (s.isEmpty())
            return Double.NEGATIVE_INFINITY;
        double lx = at.x - pos.getX();
        double lz = at.z - pos.getZ();
        double top = Double.NEGATIVE_INFINITY;
        for (AABB b : s.toAabbs())
            if (lx >= b.minX && lx <= b.maxX && lz >= b.minZ && lz <= b.maxZ)
                top = Math.max(top, pos.getY() + b.maxY);
        return top;
    }
}
