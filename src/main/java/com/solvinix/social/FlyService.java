/*
 * Lets a player fly with /fly only inside a claim of their own FTB Chunks team, by adding a
 * transient +1 modifier to the creative-flight attribute. enable records a Flight per player in
 * ACTIVE. The tick handler re-checks that player whenever they change chunk or dimension, or at
 * least every 10 ticks, and re-checks permission every 100 ticks. Any failed check calls cut. cut
 * removes the modifier and, when the player was airborne and nothing else grants flight, arms a
 * FallGuard in FALL_GUARD that cancels their next fall. Logout and login carry that mid-air state
 * across sessions through a persistent-data flag.
 */
package com.solvinix.social;

import com.solvinix.Ranks;
import com.solvinix.compat.ftbchunks.FtbClaims;
import com.solvinix.config.GradeLoader;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.VipPerks;
import com.solvinix.permission.RanksPermissionHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

@EventBusSubscriber(modid = "ranks")
public final class FlyService {
    /**
     * Node name checked through RanksPermissionHandler in hasPermission; FLY_NODE is the separate
     * node resolved by the NeoForge permission API.
     */
    public static final String NODE = "ranks.fly";

    /**
     * Even a player who stays in one chunk has the claim re-queried every 10 ticks.
     */
    private static final int RECHECK_TICKS = 10;
    /**
     * Permission is only re-tested inside check, so it runs on the first claim check at or after
     * this many ticks.
     */
    private static final int PERM_RECHECK_TICKS = 100;

    /**
     * A guard armed at tick T protects falls until tick T + 300, after which onFall ignores it.
     */
    private static final int FALL_GUARD_TICKS = 300;
    /**
     * The tick handler drops a guard for a grounded player only once this many ticks have passed
     * since arming: armed at 1000, a ground contact at 1003 keeps it and one at 1005 drops it.
     */
    private static final int FALL_GUARD_GRACE = 5;

    private static final String FTB_CHUNKS = "ftbchunks";
    /**
     * Persistent NBT flag written on logout for a player left mid-air, consumed on the next login
     * to re-arm the fall guard.
     */
    private static final String TAG = "ranks_fly_guard";

    private static final int COLOR_ON = 0x8FD3FF;
    private static final int COLOR_OFF = 0xA8B0BE;
    private static final int COLOR_CUT = 0xFFB050;
    private static final String GLYPH = "\u2708";

    private FlyService() {}

    // Transient creative-flight modifier granted while /fly is active.
    private static final ResourceLocation FLY_MODIFIER_ID =
        ResourceLocation.fromNamespaceAndPath("ranks", "fly");
    /**
     * Transient modifiers are not saved with the player, so flight never survives a logout;
     * onLogout also clears ACTIVE to match.
     */
    private static final AttributeModifier FLY_MODIFIER =
        new AttributeModifier(FLY_MODIFIER_ID, 1.0D, AttributeModifier.Operation.ADD_VALUE);

    /**
     * The default resolver returns false, so this node grants nothing unless a permission handler
     * overrides it.
     */
    public static final PermissionNode<Boolean> FLY_NODE =
        new PermissionNode<>("ranks", "fly", PermissionTypes.BOOLEAN, (p, id, ctx) -> false);

    /**
     * Last seen chunk (packed long) and dimension detect movement; nextCheck and nextPerm are the
     * server ticks of the next claim and permission checks.
     */
    private static final class Flight {
        long chunk;
        ResourceKey<Level> dim;
        int nextCheck;
        int nextPerm;
    }

    /**
     * start feeds the landing grace period; until is the last tick on which the guard still
     * cancels a fall.
     */
    private record FallGuard(int start, int until) {}

    /**
     * A player can sit in FALL_GUARD without being in ACTIVE, since cut removes them from ACTIVE
     * while arming the guard.
     */
    private static final Map<UUID, Flight> ACTIVE = new HashMap<>();
    private static final Map<UUID, FallGuard> FALL_GUARD = new HashMap<>();

    /**
     * Null until ftbAvailable first asks ModList, then cached for the rest of the run.
     */
    private static Boolean ftbLoaded;
    /**
     * Set after a LinkageError from the FTB claim lookup; nothing here resets it, so /fly stays
     * unavailable from then on.
     */
    private static boolean ftbBroken;

    public static boolean isFlying(UUID id) {
        return ACTIVE.containsKey(id);
    }

    /**
     * Returns the command result of whichever branch runs: 1 on success, 0 on refusal.
     */
    public static int toggle(ServerPlayer p) {
        return ACTIVE.containsKey(p.getUUID()) ? disable(p) : enable(p);
    }

    public static int enable(ServerPlayer p) {
        UUID id = p.getUUID();
        if (ACTIVE.containsKey(id)) {
            SocialToasts.show(p, GLYPH, "Vol deja actif", "/fly off pour le couper", COLOR_ON, false);
            return 1;
        }

        if (!ftbAvailable()) {
            SocialToasts.error(p, "Vol indisponible", "Claims FTB absents du serveur");
            return 0;
        }

        AttributeInstance attr = p.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (attr == null) {
            SocialToasts.error(p, "Vol indisponible", "Attribut de vol absent");
            return 0;
        }

        // Refused when flight already comes from another source, since the modifier would add
        // nothing and cut would later leave abilities untouched.
        if (p.mayFly()) {
            SocialToasts.error(p, "Vol deja disponible", "Tu peux deja voler en ce moment");
            return 0;
        }
        if (!hasPermission(p)) {
            SocialToasts.error(p, "Vol impossible", "Patron ou dernier grade");
            return 0;
        }
        if (!inOwnClaim(p)) {
            SocialToasts.error(p, "Vol impossible", "Tu dois etre dans un claim de ton equipe");
            return 0;
        }

        // onUpdateAbilities sends the new ability state to the client so the player can take off.
        attr.addOrUpdateTransientModifier(FLY_MODIFIER);
        p.onUpdateAbilities();

        // Example: enabled at tick 1000, the first claim check is due at 1010 and the first
        // permission check at 1100.
        int now = p.server.getTickCount();
        Flight f = new Flight();
        f.chunk = p.chunkPosition().toLong();
        f.dim = p.level().dimension();
        f.nextCheck = now + RECHECK_TICKS;
        f.nextPerm = now + PERM_RECHECK_TICKS;
        ACTIVE.put(id, f);
        // Drops any guard left over from an earlier cut, because the player can fly again.
        FALL_GUARD.remove(id);
        SocialToasts.show(p, GLYPH, "Vol active", "Double saut pour decoller", COLOR_ON, true);
        return 1;
    }

    public static int disable(ServerPlayer p) {
        if (!ACTIVE.containsKey(p.getUUID())) {
            SocialToasts.show(p, GLYPH, "Vol deja coupe", "/fly pour l'activer dans ton claim", COLOR_OFF, false);
            return 0;
        }
        cut(p, Cut.MANUAL);
        return 1;
    }

    /**
     * Sources are tried in order and the first true wins: the rank handler for ranks.fly, an
     * unexpired VIP tier VipPerks allows to fly, the last grade, then FLY_NODE. A missing database
     * skips the two data-based tests, and a RuntimeException from the permission API counts as
     * denied.
     */
    public static boolean hasPermission(ServerPlayer p) {
        if (RanksPermissionHandler.grants(p, NODE)) {
            return true;
        }
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (d != null && !d.isVipExpired() && VipPerks.canFly(d.getVipTier())) {
            return true;
        }
        if (d != null && lastGrade(d)) {
            return true;
        }
        try {
            return Boolean.TRUE.equals(PermissionAPI.getPermission(p, FLY_NODE));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * With 5 grades, index 4 or higher qualifies; no loader or zero grades never does.
     */
    private static boolean lastGrade(PlayerRankData d) {
        GradeLoader gl = Ranks.getGradeLoader();
        return gl != null && gl.getGradeCount() > 0
            && d.getGradeIndex() >= gl.getGradeCount() - 1;
    }

    private static boolean ftbAvailable() {
        if (ftbLoaded == null) {
            ftbLoaded = ModList.get().isLoaded(FTB_CHUNKS);
        }
        return ftbLoaded && !ftbBroken;
    }

    /**
     * A LinkageError means the FTB API does not match, so ftbBroken disables /fly; any
     * RuntimeException only fails this one lookup.
     */
    private static boolean inOwnClaim(ServerPlayer p) {
        if (!ftbAvailable()) {
            return false;
        }
        try {
            return FtbClaims.inOwnTeamClaim(p);
        } catch (LinkageError e) {
            ftbBroken = true;
            Ranks.LOGGER.warn("[Fly] FTB Chunks API mismatch, /fly disabled: {}", e.toString());
            return false;
        } catch (RuntimeException e) {
            Ranks.LOGGER.debug("[Fly] FTB claim lookup failed: {}", e.toString());
            return false;
        }
    }

    /**
     * Position and next claim tick are refreshed before any cut, so the tick handler's fast path
     * compares against where the player is now. The claim is checked on every call, and permission
     * only once nextPerm has passed.
     */
    private static void check(ServerPlayer p, Flight f, int now) {
        f.chunk = p.chunkPosition().toLong();
        f.dim = p.level().dimension();
        f.nextCheck = now + RECHECK_TICKS;

        if (!inOwnClaim(p)) {
            cut(p, Cut.LEFT_CLAIM);
            return;
        }
        if (now >= f.nextPerm) {
            f.nextPerm = now + PERM_RECHECK_TICKS;
            if (!hasPermission(p)) {
                cut(p, Cut.NO_PERMISSION);
            }
        }
    }

    /**
     * The player leaves ACTIVE before the modifier is removed; the toast text gets a suffix when
     * removeFlight armed a fall guard, and only manual cuts use the off colour.
     */
    private static void cut(ServerPlayer p, Cut why) {
        ACTIVE.remove(p.getUUID());
        boolean guarded = removeFlight(p);
        String guard = guarded ? " \u00b7 chute amortie" : "";
        switch (why) {
            case MANUAL -> SocialToasts.show(p, GLYPH, "Vol coupe", "Tu as desactive le vol" + guard, COLOR_OFF, false);
            case LEFT_CLAIM -> SocialToasts.show(p, GLYPH, "Vol coupe", "Tu as quitte ton claim" + guard, COLOR_CUT, true);
            case NO_PERMISSION -> SocialToasts.show(p, GLYPH, "Vol coupe", "Patron ou dernier grade" + guard, COLOR_CUT, true);
        }
    }

    private enum Cut { MANUAL, LEFT_CLAIM, NO_PERMISSION }

    /**
     * Returns true only when a fall guard was armed. If mayFly is still true after the modifier
     * goes, another source grants flight, so nothing else changes.
     */
    private static boolean removeFlight(ServerPlayer p) {
        AttributeInstance attr = p.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (attr != null) {
            attr.removeModifier(FLY_MODIFIER_ID);
        }
        if (p.mayFly()) {
            // flight still granted by another source, leave the abilities alone
            return false;
        }

        Abilities a = p.getAbilities();
        // Only a flight cut in mid-air arms the fall guard.
        boolean airborne = a.flying || !p.onGround();
        a.flying = false;
        p.onUpdateAbilities();
        // Fall damage is then counted only from the height at which flight stopped.
        p.resetFallDistance();

        if (!airborne) {
            return false;
        }
        int now = p.server.getTickCount();
        FALL_GUARD.put(p.getUUID(), new FallGuard(now, now + FALL_GUARD_TICKS));
        return true;
    }

    /**
     * Lets callers see when the modifier vanished without cut, in which case ACTIVE is dropped
     * silently.
     */
    private static boolean hasOurModifier(ServerPlayer p) {
        AttributeInstance attr = p.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        return attr != null && attr.hasModifier(FLY_MODIFIER_ID);
    }

    /**
     * /fly toggles and /fly off only disables; getPlayerOrException makes both fail for non-player
     * sources.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("fly")
                .executes(c -> toggle(c.getSource().getPlayerOrException()))
                .then(Commands.literal("off")
                        .executes(c -> disable(c.getSource().getPlayerOrException()))));
    }

    @SubscribeEvent
    public static void onGatherNodes(PermissionGatherEvent.Nodes e) {
        // Registering the node lets PermissionAPI.getPermission resolve FLY_NODE in hasPermission.
        e.addNodes(FLY_NODE);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        // Cheap exit taken on most ticks, when nobody is flying or guarded.
        if (ACTIVE.isEmpty() && FALL_GUARD.isEmpty()) {
            return;
        }
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        UUID id = p.getUUID();
        int now = p.server.getTickCount();

        if (!FALL_GUARD.isEmpty()) {
            FallGuard g = FALL_GUARD.get(id);
            // Armed at 1000, until 1300: at 1002 on the ground it stays, at 1200 grounded with no
            // fall distance it goes, at 1301 it goes regardless.
            if (g != null
                && (now > g.until()
                    || now - g.start() >= FALL_GUARD_GRACE && p.onGround() && p.fallDistance <= 0)) {
                // guard expired, or the player landed safely after the grace period
                FALL_GUARD.remove(id);
            }
        }

        Flight f = ACTIVE.get(id);
        if (f == null) {
            return;
        }
        // Without the modifier the player can no longer fly through /fly, so tracking stops with
        // no toast.
        if (!hasOurModifier(p)) {
            ACTIVE.remove(id);
            return;
        }
        // Fast path: before nextCheck and still in the same dimension and chunk, nothing is
        // queried; crossing a chunk border forces check at once.
        if (now < f.nextCheck && f.dim == p.level().dimension() && f.chunk == p.chunkPosition().toLong()) {
            return;
        }
        check(p, f, now);
    }

    /**
     * A guard covers a single fall: it is removed even when expired, and an expired one lets
     * damage through.
     */
    @SubscribeEvent
    public static void onFall(LivingFallEvent e) {
        if (FALL_GUARD.isEmpty() || !(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        FallGuard g = FALL_GUARD.remove(p.getUUID());
        if (g == null || p.server.getTickCount() > g.until()) {
            return;
        }
        // Zero distance and multiplier plus cancellation keep the fall from dealing damage.
        e.setDistance(0f);
        e.setDamageMultiplier(0f);
        e.setCanceled(true);
    }

    /**
     * A dimension change checks the claim immediately instead of waiting for the tick handler to
     * notice.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Flight f = ACTIVE.get(p.getUUID());
        if (f != null) {
            check(p, f, p.server.getTickCount());
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Flight f = ACTIVE.get(p.getUUID());
        if (f == null) {
            return;
        }
        // Same silent drop as in the tick handler when the modifier did not survive the respawn.
        if (!hasOurModifier(p)) {
            ACTIVE.remove(p.getUUID());
            return;
        }
        check(p, f, p.server.getTickCount());
    }

    /**
     * Lowest priority plus the isCanceled test means it acts only on deaths no other handler
     * cancelled; dying also ends any pending fall, so the guard goes too.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent e) {
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        UUID id = p.getUUID();
        if (ACTIVE.remove(id) != null) {
            removeFlight(p);
        }
        FALL_GUARD.remove(id);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        UUID id = p.getUUID();
        boolean guarded = FALL_GUARD.remove(id) != null;
        boolean wasActive = ACTIVE.remove(id) != null;
        if (!wasActive && !guarded) {
            return;
        }

        // Taken before any ability change, otherwise clearing flying below would hide a player who
        // was flying.
        boolean airborne = p.getAbilities().flying || !p.onGround();
        if (wasActive) {
            // Disarm now, never leave the stat boosted while offline.
            AttributeInstance attr = p.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
            if (attr != null) {
                attr.removeModifier(FLY_MODIFIER_ID);
            }
        }
        // Another flight source remains, so abilities stay as they are and no flag is written.
        if (p.mayFly()) {
            return;
        }
        p.getAbilities().flying = false;
        // Only a player leaving mid-air gets the flag, so onLogin arms a guard just for them.
        if (airborne) {
            p.getPersistentData().putBoolean(TAG, true);
        }
    }

    /**
     * The flag is consumed once. A player who can fly on login gets no guard; otherwise fall
     * distance is reset and a fresh 300-tick guard starts at the login tick.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        CompoundTag tag = p.getPersistentData();
        if (!tag.contains(TAG)) {
            return;
        }
        tag.remove(TAG);
        if (p.mayFly()) {
            return;
        }
        // Re-arm the fall guard for a player who logged out mid-air.
        p.resetFallDistance();
        int now = p.server.getTickCount();
        FALL_GUARD.put(p.getUUID(), new FallGuard(now, now + FALL_GUARD_TICKS));
    }

    /**
     * Both maps are static, so clearing them keeps players from an earlier server run out of the
     * next one in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        ACTIVE.clear();
        FALL_GUARD.clear();
    }
}
