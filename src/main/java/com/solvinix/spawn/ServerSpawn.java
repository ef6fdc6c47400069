package com.solvinix.spawn;

import com.solvinix.Ranks;
import com.solvinix.events.TravelService;
import com.solvinix.moderation.StaffPerms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;

/**
 * Resolution du point « server spawn » et placement des joueurs dessus.
 *
 * <p><b>First join</b>: un joueur sans temps de jeu et sans .dat est place
 * sur le spawn serveur a la connexion.
 *
 * <p><b>Respawn</b>: quand le joueur retombe sur le spawn du monde (pas de
 * lit/ancre, bloc de respawn absent ou dimension non chargee), la
 * {@link DimensionTransition} de respawn est remplacee par le spawn serveur.
 */
@EventBusSubscriber(modid = "ranks")
public final class ServerSpawn {
    private ServerSpawn() {}

    /** Rayon (blocs) de recherche de la prochaine case libre autour du spawn obstrue. */
    static final int SEARCH_RADIUS = 8;
    /** Anti-spam de l'alerte staff/console: une occurrence / 10 min. */
    private static final long NOTICE_MS = 10L * 60_000L;
    private static long lastNotice;
    /** Evite de relogger le warn "dimension non chargee" pour la meme dimension. */
    private static String missingDimLogged;

    /**
     * Cible de spawn resolue. obstructed = pas sur le point exact,
     * found = une case libre a ete trouvee (sinon surface la plus haute).
     */
    public record Target(ServerLevel level, Vec3 pos, float yaw, float pitch,
                         boolean obstructed, boolean found) {}

    public static ServerSpawnData.Point point(MinecraftServer s) {
        return s == null ? null : ServerSpawnData.get(s).point();
    }

    /** Dimension du spawn, null si absente ou pas chargee ce boot. */
    public static ServerLevel level(MinecraftServer s, ServerSpawnData.Point p) {
        // An unparsable dimension id gives null, so it is handled exactly like an unloaded
        // dimension.
        ResourceLocation rl = p == null ? null : ResourceLocation.tryParse(p.dim());
        return rl == null ? null : s.getLevel(ResourceKey.create(Registries.DIMENSION, rl));
    }

    /**
     * Resolution avec recherche de la case libre la plus proche. Null seulement
     * s'il n'y a pas de spawn enregistre OU que sa dimension n'est pas chargee
     * (warn une fois par dimension; l'appelant retombe sur le spawn vanilla).
     */
    public static Target resolve(MinecraftServer s) {
        var p = point(s);
        if (p == null) return null;
        ServerLevel l = level(s, p);
        if (l == null) {
            // Only the last missing dimension is remembered, so two alternating missing dimensions
            // would each warn again.
            if (!p.dim().equals(missingDimLogged)) {
                missingDimLogged = p.dim();
                Ranks.LOGGER.warn("[spawn] the server spawn's dimension {} is not loaded: vanilla spawn used", p.dim());
            }
            return null;
        }
        Vec3 at = new Vec3(p.x(), p.y(), p.z());
        if (free(l, at)) {
            return new Target(l, at, p.yaw(), p.pitch(), false, true);
        }
        Vec3 alt = nearestFree(l, at, SEARCH_RADIUS);
        if (alt != null) {
            return new Target(l, alt, p.yaw(), p.pitch(), true, true);
        }
        // aucune case libre dans le rayon: surface la plus haute au-dessus du point
        BlockPos top = l.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.containing(at));
        // The fallback is the highest motion-blocking non-leaf block in the column above the
        // point, centred in that block. It is flagged obstructed and not found.
        return new Target(l, Vec3.atBottomCenterOf(top), p.yaw(), p.pitch(), true, false);
    }

    /**
     * Pose le spawn serveur. Le byUuid null = console. Les degres sont
     * normalises (yaw wrap, pitch clamp).
     */
    public static ServerSpawnData.Point set(ServerLevel level, Vec3 pos, float yaw, float pitch,
                                            String byName, UUID byUuid) {
        MinecraftServer s = level.getServer();
        // Yaw is wrapped into -180..180 (270 becomes -90). Pitch is clamped to -90..90. A null
        // byName is stored as "", which the log shows as Console.
        var p = new ServerSpawnData.Point(level.dimension().location().toString(),
                pos.x, pos.y, pos.z, Mth.wrapDegrees(yaw), Mth.clamp(pitch, -90f, 90f),
                byName == null ? "" : byName, byUuid, System.currentTimeMillis());
        ServerSpawnData.get(s).set(p);
        // spawn vanilla de l'overworld aligne sur le spawn serveur; yaw inclus
        if (level.dimension() == Level.OVERWORLD) {
            // Only overworld spawns move the vanilla world spawn. A spawn in another dimension
            // leaves it unchanged.
            level.setDefaultSpawnPos(BlockPos.containing(pos), p.yaw());
        }
        // Resetting this lets a later missing dimension warn even if it has the same name as the
        // one already logged.
        missingDimLogged = null;
        Ranks.LOGGER.info("[spawn] server spawn set by {}: {} {} {} {}",
                p.byName().isEmpty() ? "Console" : p.byName(),
                p.dim(), fmt(p.x()), fmt(p.y()), fmt(p.z()));
        return p;
    }

    public static boolean clear(MinecraftServer s) {
        var d = ServerSpawnData.get(s);
        // Nothing is marked dirty when there was no spawn.
        if (d.point() == null) return false;
        d.set(null);
        return true;
    }

    /** Teleporte le joueur au spawn serveur. Null = aucun spawn utilisable. */
    public static Target teleport(ServerPlayer p) {
        var t = resolve(p.server);
        if (t == null) return null;
        p.teleportTo(t.level(), t.pos().x, t.pos().y, t.pos().z, t.yaw(), t.pitch());
        TravelService.markTeleported(p);
        return t;
    }

    /** Verification apres coup: le joueur est bien sur la cible. */
    public static boolean arrived(ServerPlayer p, Target t) {
        // 0.01 squared is a tolerance of 0.1 blocks.
        return p.level() == t.level()
                && p.position().distanceToSqr(t.pos()) < 0.01;
    }

    // ---- first join ----------------------------------------------------------------

    /** HIGHEST: le newcomer est place avant les autres listeners de connexion. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && !(p instanceof FakePlayer) && isFirstJoin(p))
            placeNewcomer(p);
    }

    /** Premier join: aucun temps de jeu ET pas de .dat (ni .dat_old). */
    public static boolean isFirstJoin(ServerPlayer p) {
        // Both conditions must hold. A player whose stats were lost but who still has a player
        // file is not treated as new.
        if (p.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) > 0) return false;
        return !hasPlayerFile(p.server, p.getUUID());
    }

    /** Presence du fichier joueur (ou de sa copie _old) dans playerdata. */
    public static boolean hasPlayerFile(MinecraftServer s, UUID id) {
        Path dir = s.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        // The .dat_old backup also counts, so a player left with only that backup is not placed
        // again.
        return Files.exists(dir.resolve(id + ".dat")) || Files.exists(dir.resolve(id + ".dat_old"));
    }

    public static Target placeNewcomer(ServerPlayer p) {
        var t = teleport(p);
        if (t == null) return null; // resolve() a deja logge
        if (t.obstructed()) noticeStaff(p.server, t);
        // verification best-effort apres le teleport
        if (!arrived(p, t)) {
            Ranks.LOGGER.warn("[spawn] newcomer {} could not be placed on the server spawn",
                    p.getGameProfile().getName());
        }
        return t;
    }

    // ---- respawn a la mort ----------------------------------------------------------

    /**
     * LOW: ne remplace que la transition d'origine, et seulement quand le
     * joueur retomberait sur le spawn du monde.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRespawnPosition(PlayerRespawnPositionEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p instanceof FakePlayer) return;
        DimensionTransition orig = e.getOriginalDimensionTransition();
        // un autre listener a deja remplace la transition (egalite par reference): on n'y touche pas
        if (e.getDimensionTransition() != orig || !usesWorldSpawn(p, orig)) return;
        var t = resolve(p.server);
        if (t == null) return; // resolve() a deja logge
        // The velocity is zeroed. The missing-block flag and the post-transition action are copied
        // from the original so they behave as they would have.
        e.setDimensionTransition(new DimensionTransition(t.level(), t.pos(), Vec3.ZERO,
                t.yaw(), t.pitch(), orig.missingRespawnBlock(), orig.postDimensionTransition()));
        if (t.obstructed()) noticeStaff(p.server, t);
    }

    /** Vrai si le joueur n'a pas de respawn utilisable (pas de lit/ancre, bloc absent, dimension non chargee). */
    static boolean usesWorldSpawn(ServerPlayer p, DimensionTransition orig) {
        return p.getRespawnPosition() == null
                || orig.missingRespawnBlock()
                || p.server.getLevel(p.getRespawnDimension()) == null;
    }

    // ---- placement -------------------------------------------------------------------

    /** Case libre pour les pieds: dans le monde, sans collision, ni lave ni feu dans la hitbox. */
    public static boolean free(ServerLevel l, Vec3 feet) {
        // Feet outside the level's bounds never count as free, even when the box there would not
        // collide.
        if (!l.isInWorldBounds(BlockPos.containing(feet))) return false;
        AABB box = EntityType.PLAYER.getDimensions().makeBoundingBox(feet);
        if (!l.noCollision(box)) return false;
        // The box is shrunk slightly so blocks that only touch its faces are not scanned. For
        // example, feet at y 62.2 put the top of the 1.8-high box at exactly 64.0, and block 64
        // must not be tested for lava or fire.
        return BlockPos.betweenClosedStream(box.deflate(0.0001))
                .noneMatch(b -> l.getFluidState(b).is(FluidTags.LAVA) || l.getBlockState(b).is(BlockTags.FIRE));
    }

    /**
     * Case libre la plus proche dans un cube de rayon r autour du point. Une
     * case posee sur un sol est preferee; sinon la plus proche en l'air.
     */
    static Vec3 nearestFree(ServerLevel l, Vec3 at, int r) {
        BlockPos c = BlockPos.containing(at);
        BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
        Vec3 best = null;
        Vec3 bestAir = null;
        double bd = Double.MAX_VALUE;
        double ba = Double.MAX_VALUE;
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    Vec3 v = new Vec3(c.getX() + dx + 0.5, c.getY() + dy, c.getZ() + dz + 0.5);
                    double d = v.distanceToSqr(at);
                    // Distances are squared. Once a floored candidate exists, only closer
                    // positions are examined at all. For a point at 10.3 64 5.7, the candidate at
                    // offset 0 is 10.5 64 5.5 with d = 0.08.
                    if (d >= bd) continue;
                    below.set(c.getX() + dx, c.getY() + dy - 1, c.getZ() + dz);
                    // A floor is any block directly under the feet cell with a non-empty collision
                    // shape, not just full blocks.
                    boolean floor = !l.getBlockState(below).getCollisionShape(l, below).isEmpty();
                    // free() runs only for floored candidates, or for air candidates closer than
                    // the best air found so far. With r = 8 the cube holds 17³ = 4913 positions.
                    if ((floor || d < ba) && free(l, v)) {
                        if (floor) {
                            best = v;
                            bd = d;
                        } else {
                            bestAir = v;
                            ba = d;
                        }
                    }
                }
            }
        }
        // A floored position always wins, even when an air position is nearer.
        return best != null ? best : bestAir;
    }

    // ---- diagnostic --------------------------------------------------------------

    static void noticeStaff(MinecraftServer s, Target t) {
        long now = System.currentTimeMillis();
        // lastNotice starts at 0, so the first obstruction is always reported. The limit is shared
        // by every player and every cause.
        if (now - lastNotice < NOTICE_MS) return;
        lastNotice = now;
        String where = fmt(t.pos().x) + " " + fmt(t.pos().y) + " " + fmt(t.pos().z);
        Ranks.LOGGER.warn("[spawn] the server spawn is obstructed: players arrive at {} instead", where);
        Component msg = Component.literal("[Spawn] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Le point de spawn du serveur est obstrue : "
                        + "les joueurs arrivent sur la case libre la plus proche ("
                        + where + "). Degage-le ou refais /setspawn.")
                        .withStyle(ChatFormatting.YELLOW));
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            // Only online staff are told. The log line above is the only record for offline staff.
            if (StaffPerms.rankOf(p.getUUID()).isStaff()) p.sendSystemMessage(msg);
        }
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the server locale, for example 12.50.
     */
    static String fmt(double v) { return String.format(Locale.ROOT, "%.2f", v); }
}
