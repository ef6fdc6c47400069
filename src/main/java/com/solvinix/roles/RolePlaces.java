package com.solvinix.roles;

import com.solvinix.events.ritual.FoireService;
import com.solvinix.gesture.SeatEntity;
import com.solvinix.town.Bourg;
import com.solvinix.town.BourgRegistry;
import com.solvinix.town.RoomProbe;
import com.solvinix.town.TownCouncil;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * La géographie des métiers : bâtiments validés des villages, étals, scènes et sièges.
 */
final class RolePlaces {

    private RolePlaces() {}

    /** Marge horizontale autour de l'emprise du bâtiment. */
    private static final int BOX_MARGIN = 1;
    /** Rayon horizontal d'une scène autour de l'ancre d'un bâtiment. */
    static final int STAGE_R = 8;

    /** Bâtiment validé d'un type donné contenant/avoisinant le point, nul sinon. */
    @Nullable
    static Bourg.DevSpecial buildingAt(Bourg b, int type, double x, double y, double z) {
        for (Bourg.DevSpecial h : b.devSpecials) {
            if (!h.valid || h.type != type) continue;
            // Bounds are block coordinates, so the +1 makes maxX inclusive. With minX 10, maxX 14
            // and a margin of 1, x runs over [9, 16). Height allows 2 blocks on either side.
            if (x >= h.minX - BOX_MARGIN && x < h.maxX + 1 + BOX_MARGIN
                    && z >= h.minZ - BOX_MARGIN && z < h.maxZ + 1 + BOX_MARGIN
                    && y >= h.minY - 2 && y <= h.maxY + 2) return h;
        }
        return null;
    }

    /** Le village dont la position du joueur est dans l'enceinte élargie, nul sinon. */
    @Nullable
    static Bourg villageAt(ServerPlayer p) {
        BourgRegistry reg = BourgRegistry.get();
        if (reg == null) return null;
        String dim = p.serverLevel().dimension().location().toString();
        Bourg best = null;
        double bestD = Double.MAX_VALUE;
        for (Bourg b : reg.all()) {
            if (!dim.equals(b.dim)) continue;
            // The radius is widened by 16 blocks. When enclosures overlap, the nearest center
            // wins.
            double r = b.radius + 16.0;
            double d = b.dist2(p.getX(), p.getZ());
            if (d <= r * r && d < bestD) { best = b; bestD = d; }
        }
        return best;
    }

    /** La taverne (bâtiment validé de type 0) où se trouve le joueur, nul sinon. */
    @Nullable
    static Bourg.DevSpecial taverneAt(Bourg b, ServerPlayer p) {
        // A null village gives null rather than an error.
        return b == null ? null : buildingAt(b, 0, p.getX(), p.getY(), p.getZ());
    }

    /** Fondateur, échevin ou propriétaire de CE village. */
    static boolean keeps(Bourg b, UUID player) {
        if (b == null || player == null) return false;
        if (player.equals(b.founder) || TownCouncil.isEchevin(b, player)) return true;
        // Villages are compared by id, not by reference.
        for (Bourg o : FoireService.ownedVillages(player)) if (o.id == b.id) return true;
        return false;
    }

    /** Fondateur ou propriétaire de CE village. */
    static boolean owns(Bourg b, UUID player) {
        if (b == null || player == null) return false;
        if (player.equals(b.founder)) return true;
        for (Bourg o : FoireService.ownedVillages(player)) if (o.id == b.id) return true;
        return false;
    }

    /**
     * Premier emplacement d'étal (clé {@link RoomProbe} packée) à moins de {@code reach}
     * blocs du joueur ; l'écart vertical ne compte que pour un quart.
     * Rend Long.MIN_VALUE si aucun.
     */
    static long stallNear(Bourg b, ServerPlayer p, double reach) {
        // dy² is weighted 0.25, so height counts at half. With reach 4, a claim 6 blocks straight
        // up matches (0.25 × 36 = 9 ≤ 16). The first match is returned, not the nearest.
        double r2 = reach * reach;
        for (Bourg.DevSpecial h : b.devSpecials) {
            if (!h.valid || h.type != 1) continue;
            for (int i = 0; i < h.claims.size(); i++) {
                long c = h.claims.get(i);
                double dx = RoomProbe.unpackX(c) + 0.5 - p.getX();
                double dy = RoomProbe.unpackY(c) + 0.5 - p.getY();
                double dz = RoomProbe.unpackZ(c) + 0.5 - p.getZ();
                if (dx * dx + dy * dy * 0.25 + dz * dz <= r2) return c;
            }
        }
        // Callers must test for Long.MIN_VALUE, not 0.
        return Long.MIN_VALUE;
    }

    /** Distance horizontale² entre le joueur et un emplacement packé. */
    static double dist2(ServerPlayer p, long packed) {
        // Horizontal only; height is ignored.
        double dx = RoomProbe.unpackX(packed) + 0.5 - p.getX();
        double dz = RoomProbe.unpackZ(packed) + 0.5 - p.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Où le joueur parle : clé de la taverne où il se trouve (1 si elle n'a pas de clé),
     * sinon clé d'un bâtiment de type 1 ou 8 proche (2 si sans clé), sinon 0.
     */
    static long stageAt(Bourg b, ServerPlayer p) {
        if (b == null) return 0;
        Bourg.DevSpecial t = taverneAt(b, p);
        // 1 and 2 stand in for a missing key so that 0 always means no stage.
        if (t != null) return t.key != 0 ? t.key : 1L;
        double r2 = STAGE_R * STAGE_R;
        for (Bourg.DevSpecial h : b.devSpecials) {
            if (!h.valid || (h.type != 1 && h.type != 8)) continue;
            // Proche de l'ancre à l'horizontale, et au plus 6 blocs d'écart vertical.
            double dx = h.ax + 0.5 - p.getX();
            double dz = h.az + 0.5 - p.getZ();
            double dy = h.ay - p.getY();
            if (dx * dx + dz * dz <= r2 && Math.abs(dy) <= 6)
                return h.key != 0 ? h.key : 2L;
        }
        return 0;
    }

    /**
     * Le joueur est-il assis sur une entité non vivante servant de siège : une
     * {@link SeatEntity}, ou un type dont le nom évoque un siège (seat, chair, sit) ?
     */
    static boolean seated(ServerPlayer p) {
        Entity v = p.getVehicle();
        if (v == null) return false;
        // Living mounts never count as seats.
        if (v instanceof LivingEntity) return false;
        if (v instanceof SeatEntity) return true;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(v.getType());
        // An unregistered type gives an empty path, which matches nothing.
        String path = id == null ? "" : id.getPath();
        return path.contains("seat") || path.contains("chair") || path.equals("sit") || path.endsWith("_sit");
    }
}
