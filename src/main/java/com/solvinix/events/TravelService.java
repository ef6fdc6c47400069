package com.solvinix.events;

import com.solvinix.Ranks;
import com.solvinix.api.fx.RanksPopups;
import com.solvinix.data.Belvedere;
import com.solvinix.data.BelvedereRegistry;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.EventReward;
import com.solvinix.data.GameEvent;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StatType;
import com.solvinix.data.TravelLog;
import com.solvinix.data.TravelPlace;
import com.solvinix.data.Warp;
import com.solvinix.data.WarpRegistry;
import com.solvinix.gesture.GestureService;
import com.solvinix.mount.MountEntity;
import com.solvinix.network.CompassPacket;
import com.solvinix.network.StampGrantedPacket;
import com.solvinix.network.TravelLogSyncPacket;
import com.solvinix.network.WarpNet;
import com.solvinix.network.WarpsListResponsePacket;
import com.solvinix.onboarding.CapitalStep;
import com.solvinix.onboarding.OnboardingConfig;
import com.solvinix.permission.RanksPermissionHandler;
import com.solvinix.promotion.ValidationChat;
import com.solvinix.social.NewcomerTag;
import com.solvinix.town.TownLetters;
import com.solvinix.town.TownWelcome;
import com.solvinix.tracking.AfkDetector;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ranks")
public final class TravelService {

    /**
     * Permission qui dispense du carnet et du cooldown pour se teleporter a un warp.
     * Les operateurs (niveau 2) l'ont d'office.
     */
    public static final String BYPASS_NODE = "ranks.warp.bypass";

    /** Duree d'un taint (dur, flou ou strict) : aucune decouverte pendant ce delai. */
    private static final long TAINT_MS = 30_000L;

    /** Duree pendant laquelle le mode du dernier vehicule reste attribue a une decouverte. */
    private static final long VEHICLE_MEMORY_MS = 20_000L;

    /** Deplacement horizontal en une seconde au-dela duquel on considere un teleport. */
    private static final double JUMP_BLOCKS = 100.0;

    /** Vitesse (blocs/s) au-dela de laquelle un deplacement sans vehicule connu compte comme transport. */
    private static final double STRUCTURE_SPEED = 14.0;

    // Taille des cellules de la grille des lieux (2^6 = 64 blocs).
    private static final int CELL_SHIFT = 6;

    // Borne de la liste des lieux bloques d'un joueur (blocked + blockedTp).
    private static final int MAX_BLOCKED = 128;

    private TravelService() {}

    /**
     * These two arrays run in parallel: tier i needs BADGE_THRESHOLDS[i] on-site stamps to earn
     * BADGE_IDS[i].
     */
    private static final int[] BADGE_THRESHOLDS = {10, 25, 50};
    private static final String[] BADGE_IDS = {"grand_voyageur", "grand_voyageur_argent", "grand_voyageur_or"};

    private static final int GUIDE_COLOR = 0xC9A227; // ambre

    static final int TP_MOVE_SECONDS = 20; // secondes de mouvement pour lever les lieux bloques par un teleport
    static final int ACTIVE_NEED = 3;     // activite minimale pour decouvrir un lieu
    private static final int ACTIVE_CAP = 30;
    private static final double ACTIVE_MOVE = 0.6; // blocs/s
    private static final float ACTIVE_TURN = 12f;  // degres/s

    private static final class State {
        boolean init;
        ResourceLocation dim;
        double x;
        double y;
        double z;
        /**
         * Every taint timestamp starts at Long.MIN_VALUE / 2 so that now - at stays a large
         * positive number and the taint counts as expired until it is first set. Starting from
         * Long.MIN_VALUE itself would overflow to a negative difference, and the taint would look
         * permanently active.
         */
        long hardTaintAt = Long.MIN_VALUE / 2;
        long softTaintAt = Long.MIN_VALUE / 2;
        int lastVehicleMode = -1;
        long lastVehicleAt;
        // Lieux vus pendant un taint : ils ne se decouvrent qu'apres etre sortis de portee.
        final ArrayList<TravelPlace> blocked = new ArrayList<>(MAX_BLOCKED);
        int vehicleAirborne; // releves consecutifs d'un vehicule en l'air
        // Lieu vers lequel la boussole guide le joueur.
        UUID guide;
        long remindedReturnAt; // echeance du retour deja rappelee
        long portalAt = Long.MIN_VALUE / 2; // derniere traversee de portail en vehicule
        long strictTaintAt = Long.MIN_VALUE / 2;
        // Lieux vus pendant un taint dur non strict : leves aussi par assez de mouvement.
        final ArrayList<TravelPlace> blockedTp = new ArrayList<>(MAX_BLOCKED);
        int tpMoveSecs; // secondes de mouvement accumulees depuis le dernier teleport
        int activity;
        float yaw;
        // true si la boussole montre une zone approximative plutot que le point exact.
        boolean guideApprox;
        // true si le guide a ete pose automatiquement (suggestion), false s'il a ete demande.
        boolean guideAuto;
        // Lieux deja proposes par la boussole de decouverte.
        final HashSet<UUID> suggested = new HashSet<>();
        int newcomerSuggested;
        int villageSuggested;
        // Regard tenu vers un panorama officiel + indices deja envoyes (par lieu).
        final CapitalTour.Gaze gaze = new CapitalTour.Gaze();
        final HashSet<UUID> gazeHinted = new HashSet<>();
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    private static State state(UUID id) {
        return STATES.computeIfAbsent(id, x -> new State());
    }

    /** A appeler apres tout teleport du joueur : taint dur et remise a zero de la position de reference. */
    public static void markTeleported(ServerPlayer p) {
        if (p == null) return;
        GestureService.dropCarry(p);
        State s = state(p.getUUID());
        s.hardTaintAt = System.currentTimeMillis();
        s.tpMoveSecs = 0;
        // La position suivante servira de nouvelle reference.
        s.init = false;
        TownLetters.onTeleport(p);
    }

    /** Un lieu deplace ne doit pas etre decouvert par les joueurs deja presents a son nouvel emplacement. */
    public static void onPlaceMoved(TravelPlace place, MinecraftServer server) {
        // Players already within reach of the new location, other than the owner, get the place
        // added to blocked, so they discover it only after leaving its range. At the 128 cap it is
        // silently not added.
        if (place == null || server == null || Ranks.getConfig() == null) return;
        ResourceLocation dim = ResourceLocation.tryParse(place.placeDim() == null ? "" : place.placeDim());
        if (dim == null) return;
        double r = Ranks.getConfig().getWarpDiscoveryRadius();
        double r2 = reach2(place, r * r);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getUUID().equals(place.placeOwner())) continue;
            if (!inRange(place, p.level().dimension().location(), p.getX(), p.getY(), p.getZ(), r2)) continue;
            State s = state(p.getUUID());
            if (!s.blocked.contains(place) && s.blocked.size() + s.blockedTp.size() < MAX_BLOCKED) {
                s.blocked.add(place);
            }
        }
    }

    // ── Grille des lieux decouvrables par dimension, reconstruite quand les registres changent ──

    private static final Map<ResourceLocation, Long2ObjectOpenHashMap<TravelPlace[]>> INDEX = new HashMap<>();
    private static int indexedWarps = Integer.MIN_VALUE;
    private static int indexedBelvederes = Integer.MIN_VALUE;

    private static final TravelPlace[] NO_PLACES = new TravelPlace[0];

    private static long cellKey(int cx, int cz) {
        // cx goes in the high 32 bits and cz in the low 32 bits. cz is masked so that a negative
        // value does not sign-extend over cx. For example, (0, -1) gives 0x00000000FFFFFFFF and
        // (-1, -1) gives 0xFFFFFFFFFFFFFFFF, so the two cells stay distinct.
        return ((long) cx << 32) | (cz & 0xffffffffL);
    }

    private static void ensureIndex() {
        WarpRegistry warps = Ranks.getWarps();
        BelvedereRegistry belv = BelvedereRegistry.get();
        int wv = warps != null ? warps.version() : -1;
        int bv = belv != null ? belv.version() : -1;
        // The index is rebuilt only when either registry version changes. A missing registry
        // counts as version -1, and Integer.MIN_VALUE forces a rebuild on the first call.
        if (wv == indexedWarps && bv == indexedBelvederes) return;
        indexedWarps = wv;
        indexedBelvederes = bv;

        Map<ResourceLocation, Map<Long, List<TravelPlace>>> tmp = new HashMap<>();
        if (warps != null) {
            for (Warp w : warps.all()) put(tmp, w);
        }
        if (belv != null) {
            // Only discoverable belvederes are indexed, while every warp is. check still tests
            // discoverable() per place.
            for (Belvedere b : belv.all()) if (b.discoverable()) put(tmp, b);
        }
        INDEX.clear();
        for (Map.Entry<ResourceLocation, Map<Long, List<TravelPlace>>> e : tmp.entrySet()) {
            Long2ObjectOpenHashMap<TravelPlace[]> cells = new Long2ObjectOpenHashMap<>();
            for (Map.Entry<Long, List<TravelPlace>> c : e.getValue().entrySet()) {
                cells.put(c.getKey().longValue(), c.getValue().toArray(NO_PLACES));
            }
            INDEX.put(e.getKey(), cells);
        }
    }

    private static void put(Map<ResourceLocation, Map<Long, List<TravelPlace>>> tmp, TravelPlace p) {
        ResourceLocation dim = ResourceLocation.tryParse(p.placeDim() == null ? "" : p.placeDim());
        if (dim == null) return;
        // The coordinate is floored before the arithmetic shift, so cells round toward negative
        // infinity. For example, x = -0.5 floors to -1 and -1 >> 6 = -1, while x = 63.9 gives cell
        // 0. A plain (int) cast would put -0.5 into cell 0.
        long key = cellKey((int) Math.floor(p.placeX()) >> CELL_SHIFT, (int) Math.floor(p.placeZ()) >> CELL_SHIFT);
        tmp.computeIfAbsent(dim, k -> new HashMap<>()).computeIfAbsent(key, k -> new ArrayList<>()).add(p);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onServerStarted(ServerStartedEvent event) {
        // A new registry is loaded for each server start. Player states and the index are reset
        // with it.
        BelvedereRegistry reg = new BelvedereRegistry();
        reg.init(event.getServer().getWorldPath(LevelResource.ROOT));
        BelvedereRegistry.setInstance(reg);
        STATES.clear();
        INDEX.clear();
        indexedWarps = indexedBelvederes = Integer.MIN_VALUE; // force la reconstruction de l'index au premier tick
        TravelGradient.init(event.getServer());
        CapitalTour.load();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The registry is saved before its instance is dropped.
        BelvedereRegistry reg = BelvedereRegistry.get();
        if (reg != null) reg.save();
        BelvedereRegistry.setInstance(null);
        TravelGradient.reset();
        STATES.clear();
        INDEX.clear();
        indexedWarps = indexedBelvederes = Integer.MIN_VALUE;
    }

    /** Verification de chaque joueur une fois par seconde, etalee sur les ticks. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        RanksDatabase db = Ranks.getDatabase();
        if (server == null || db == null || Ranks.getConfig() == null) return;

        BelvedereRegistry belv = BelvedereRegistry.get();
        if (belv != null) belv.tick();

        ensureIndex();
        int tick = server.getTickCount();
        long now = System.currentTimeMillis();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer p = players.get(i);
            // Decale par id d'entite pour repartir la charge sur les 20 ticks de la seconde
            if ((p.getId() + tick) % 20 != 0) continue;
            PlayerRankData d = db.get(p.getUUID());
            if (d != null) check(p, d, now);
        }
        if (tick % 20 == 0) tickSecond(server, db, now);
        // At 20 ticks per second, 600 ticks means the tour file is checked every 30 s.
        if (tick % 600 == 0) CapitalTour.reloadIfChanged();
    }

    // ── Connexion / deconnexion ──

    /** Connexion : execute un retour en attente, puis reconcilie le carnet et l'envoie au client. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;

        // Session neuve : l'etat ne survit pas a une deconnexion
        STATES.remove(p.getUUID());
        // STATES was just cleared for this id, so this creates a fresh state.
        State st = state(p.getUUID());
        // A fresh login sets both the hard and strict taints, so places around the login spot go
        // to blocked and are found only after leaving and returning.
        st.hardTaintAt = st.strictTaintAt = System.currentTimeMillis();

        if (d == null) return;
        if (d.hasReturnPoint() && !d.isEventReturn()) {
            returnToPoint(p, d);
            ValidationChat.send(p, ValidationChat.line().append(ValidationChat.good(
                    "Validation interrompue : retour a ton point de depart.")));
        }

        VoteShopService.refundWarpSlots(p, d);
        BelvedereService.reconcile(p, d);
        TravelGradient.reconcilePostcards(d);
        TravelGradient.grantGift(p, d);
        checkBadges(p, d); // rattrape un palier atteint hors ligne
        CapitalTour.check(p, d, true);

        PacketDistributor.sendToPlayer(p, TravelLogSyncPacket.buildFor(p));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        STATES.remove(id);
    }

    // ── Taint ──

    /**
     * Changement de dimension : taint flou si le joueur sort d'un portail (cooldown arme, ou
     * vehicule passe par un portail dans la derniere seconde), taint dur sinon.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State s = state(p.getUUID());
        long now = System.currentTimeMillis();
        // The soft taint applies when the player carries a portal cooldown, or when a vehicle
        // carrying them crossed a portal less than 1000 ms ago, as recorded by
        // onTravelToDimension. Any other dimension change is a hard taint.
        if (p.isOnPortalCooldown() || (now - s.portalAt < 1000L)) {
            s.softTaintAt = now;
        } else {
            s.hardTaintAt = now;
        }
    }

    /** Vehicule qui passe un portail : note l'instant pour ses passagers joueurs. */
    @SubscribeEvent
    public static void onTravelToDimension(EntityTravelToDimensionEvent event) {
        Entity e = event.getEntity();
        if (e instanceof ServerPlayer) return;
        if (e.isOnPortalCooldown() && e.isVehicle()) {
            long now = System.currentTimeMillis();
            // getIndirectPassengers includes nested riders, so a player on a mount inside a
            // vehicle is stamped too.
            for (Entity passenger : e.getIndirectPassengers()) {
                if (passenger instanceof ServerPlayer sp) state(sp.getUUID()).portalAt = now;
            }
        }
    }

    /** Teleport par commande (/tp, /spreadplayers) : taint dur. */
    @SubscribeEvent
    public static void onTeleportCommand(EntityTeleportEvent.TeleportCommand event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        markTeleported(p);
    }

    @SubscribeEvent
    public static void onSpreadPlayers(EntityTeleportEvent.SpreadPlayersCommand event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        markTeleported(p);
    }

    /**
     * Mode de voyage selon le vehicule monte, identifie en partie par nom de classe
     * (contraptions de Create) ; -1 si aucun vehicule reconnu.
     */
    private static int vehicleMode(ServerPlayer p) {
        Entity v = p.getRootVehicle();
        if (v == null || v == p) return -1;
        String cn = v.getClass().getName();
        // The carriage test must run before the generic "Contraption" match, because that class
        // name also contains "Contraption". Carriages get mode 2 like minecarts, and other
        // contraptions get mode 4.
        if (cn.contains("CarriageContraptionEntity")) return 2;
        if (cn.contains("Contraption")) return 4;
        // Player is a LivingEntity, so this test must come before the LivingEntity check. Riding
        // another player yields no travel mode.
        if (v instanceof Player) return -1;
        if (v instanceof Boat) return 3;
        if (v instanceof AbstractMinecart) return 2;
        if (v instanceof LivingEntity || v instanceof MountEntity) return 1;
        return -1;
    }

    /**
     * Le vehicule monte vole-t-il ? Vrai tout de suite pour une entite sans gravite ou volante,
     * sinon apres deux releves consecutifs hors du sol et hors de l'eau ou de la lave.
     */
    private static boolean flyingMount(ServerPlayer p, State s) {
        Entity v = p.getRootVehicle();
        if (v == null || v == p) { s.vehicleAirborne = 0; return false; }
        String cn = v.getClass().getName();
        if (cn.contains("Contraption") || v instanceof Boat || v instanceof AbstractMinecart) {
            s.vehicleAirborne = 0;
            return false;
        }
        if (v.isNoGravity() || v instanceof FlyingAnimal || v instanceof FlyingMob) return true;
        // Mounts without a flying type or no-gravity flag count as airborne only after two
        // consecutive checks, about two seconds, away from ground, water and lava. A single jump
        // or fall therefore does not taint.
        if (v.onGround() || v.isInWater() || v.isInLava()) s.vehicleAirborne = 0;
        else s.vehicleAirborne++;
        return s.vehicleAirborne >= 2;
    }

    // ── Detection ──

    /**
     * Releve d'une seconde pour un joueur : met a jour les taints et l'activite, purge les lieux
     * bloques hors de portee, puis decouvre les lieux a portee quand aucun taint ne s'applique.
     */
    private static void check(ServerPlayer p, PlayerRankData d, long now) {
        State s = state(p.getUUID());
        s.gaze.beginCheck(now);
        ResourceLocation dim = p.level().dimension().location();
        double x = p.getX(), y = p.getY(), z = p.getZ();

        double speed = 0.0;
        boolean jumped = false;
        // Sans releve precedent, la vitesse n'est pas mesurable.
        boolean based = s.init;
        if (!s.init) {
            s.init = true;
            s.softTaintAt = now;
        } else if (!dim.equals(s.dim)) {
            s.softTaintAt = now;
        } else {
            double dx = x - s.x, dz = z - s.z;
            double h2 = dx * dx + dz * dz;
            // More than 100 horizontal blocks between two checks about a second apart is treated
            // as a teleport: hard taint, move counter reset, and speed left at 0.
            if (h2 > JUMP_BLOCKS * JUMP_BLOCKS) { // saut impossible en une seconde : teleport
                s.hardTaintAt = now;
                s.tpMoveSecs = 0;
                jumped = true;
            } else speed = Math.sqrt(h2);
        }
        // Activite : mouvement ou rotation, hors AFK ; monte d'un cran par seconde active, descend sinon.
        float yaw = p.getYRot();
        float turn = Math.abs(Mth.wrapDegrees(yaw - s.yaw));
        s.yaw = yaw;
        AfkDetector afk = Ranks.getAfkDetector();
        // A second counts as active only when a previous position exists, no jump happened, the
        // player moved at least 0.6 blocks or turned at least 12 degrees, and the AFK detector (if
        // present) does not flag them. speed is in blocks per second because checks run 20 ticks
        // apart.
        boolean active = based && !jumped && (speed >= ACTIVE_MOVE || turn >= ACTIVE_TURN)
                && (afk == null || !afk.isAfk(p.getUUID()));
        // Activity rises by 1 per active second up to 30 and falls by 1 otherwise, never below 0.
        // Discovery needs 3, so a player starting from 0 needs three active seconds. A player at
        // the cap can still discover for about 27 idle seconds, until activity drops from 30 to 2.
        s.activity = active ? Math.min(ACTIVE_CAP, s.activity + 1) : Math.max(0, s.activity - 1);
        s.dim = dim; s.x = x; s.y = y; s.z = z;

        boolean airborne = p.isFallFlying() || p.getAbilities().flying || p.isCreative()
                || p.isSpectator() || flyingMount(p, s);
        // While a return point exists, or while airborne by any means, both the strict and hard
        // taints are renewed each second. Every place in range then lands in blocked and is freed
        // only by leaving its range.
        if (airborne || d.hasReturnPoint()) {
            s.strictTaintAt = now;
            s.hardTaintAt = now;
        }
        // Porte par un autre joueur
        if (p.isPassenger() && p.getRootVehicle() instanceof Player) {
            s.strictTaintAt = now;
            s.hardTaintAt = now;
        }
        int vmode = vehicleMode(p);
        // Moving faster than 14 blocks/s on foot, not airborne and outside a hard taint, is
        // recorded as mode 4, the same as a contraption.
        if (vmode < 0 && !airborne && speed > STRUCTURE_SPEED && now - s.hardTaintAt >= TAINT_MS) {
            vmode = 4; // trop rapide pour la marche sans vehicule reconnu
        }
        if (vmode >= 0) {
            s.lastVehicleMode = vmode;
            s.lastVehicleAt = now;
        }

        double r = Ranks.getConfig().getWarpDiscoveryRadius();
        double r2 = r * r;

        // Les lieux bloques ne se liberent qu'une fois sortis de portee.
        for (int i = s.blocked.size() - 1; i >= 0; i--) {
            // The loop walks backwards so that remove(i) does not shift entries not yet visited.
            // Entries for another dimension are kept, since they can only be freed in their own
            // dimension.
            TravelPlace b = s.blocked.get(i);
            if (sameDim(dim, b.placeDim()) && !inRange(b, dim, x, y, z, reach2(b, r2))) s.blocked.remove(i);
        }
        for (int i = s.blockedTp.size() - 1; i >= 0; i--) {
            TravelPlace b = s.blockedTp.get(i);
            if (sameDim(dim, b.placeDim()) && !inRange(b, dim, x, y, z, reach2(b, r2))) s.blockedTp.remove(i);
        }
        // blockedTp empties by leaving range or by movement. The counter rises only on active
        // seconds with at least 0.6 blocks/s, because the && chain short-circuits, and idle
        // seconds do not reset it. Clearing also waits for the hard taint to expire. For example,
        // after a teleport followed by nonstop walking, the count reaches 20 at about 20 s, but
        // the list clears only at 30 s.
        if (s.blockedTp.isEmpty()) {
            s.tpMoveSecs = 0;
        } else if (active && speed >= ACTIVE_MOVE && ++s.tpMoveSecs >= TP_MOVE_SECONDS && now - s.hardTaintAt >= TAINT_MS) {
            // Assez de mouvement reel depuis le teleport : les lieux bloques par celui-ci redeviennent decouvrables.
            s.blockedTp.clear();
            s.tpMoveSecs = 0;
        }

        Long2ObjectOpenHashMap<TravelPlace[]> cells = INDEX.get(dim);
        if (cells == null) return;

        // Each taint lasts 30 s from its last renewal. A soft taint blocks discovery without
        // parking places, so a place still in range is found as soon as the soft taint ends.
        boolean hard = now - s.hardTaintAt < TAINT_MS;
        boolean soft = now - s.softTaintAt < TAINT_MS;
        boolean strict = now - s.strictTaintAt < TAINT_MS;
        TravelLog log = d.getTravelLog();
        UUID self = p.getUUID();
        // The scan covers ceil(r / 64) cells on each side of the player's cell, which always
        // reaches at least r blocks in every direction from anywhere inside that cell. For
        // example, r = 100 gives 2, so a 5 x 5 block of cells is scanned. reach2 can only shrink
        // the radius, so official panoramas are still covered.
        int range = (int) Math.ceil(r / (1 << CELL_SHIFT)); // cellules a couvrir autour du joueur
        int pcx = (int) Math.floor(x) >> CELL_SHIFT;
        int pcz = (int) Math.floor(z) >> CELL_SHIFT;
        for (int cx = pcx - range; cx <= pcx + range; cx++) {
            for (int cz = pcz - range; cz <= pcz + range; cz++) {
                TravelPlace[] places = cells.get(cellKey(cx, cz));
                if (places == null) continue;
                for (TravelPlace place : places) {
                    if (self.equals(place.placeOwner())) continue;  // ses propres lieux n'entrent jamais au carnet
                    if (!place.discoverable()) continue;
                    if (log.has(place.placeId())) continue;         // deja decouvert
                    if (!inRange(place, dim, x, y, z, reach2(place, r2))) continue;

                    // Places seen during a hard taint are parked instead of discovered. Under a
                    // strict taint they go to blocked, which empties only by leaving range.
                    // Otherwise they go to blockedTp, which movement can also clear. A place
                    // already in blockedTp moves to blocked if a strict taint applies later.
                    if (hard) {
                        if (!s.blocked.contains(place) && !s.blockedTp.contains(place)) {
                            if (s.blocked.size() + s.blockedTp.size() < MAX_BLOCKED) {
                                (strict ? s.blocked : s.blockedTp).add(place);
                            } else {
                                // Borne atteinte : on prolonge le taint plutot que d'oublier des lieux.
                                s.strictTaintAt = now;
                                // When the two lists together hold 128 entries, both the strict
                                // and the hard taint are renewed. This keeps discovery off instead
                                // of letting a place slip through unparked.
                                s.hardTaintAt = now;
                            }
                        } else if (strict && s.blockedTp.remove(place)) {
                            s.blocked.add(place);
                        }
                    } else if (!soft && s.activity >= ACTIVE_NEED
                            && !s.blocked.contains(place) && !s.blockedTp.contains(place)
                            && (!(place instanceof Belvedere ob) || !ob.official || gazing(p, s, ob, now))) {
                        // The travel mode comes from the current vehicle. If there is none, it
                        // falls back to the last vehicle seen within 20 s, and otherwise to 0. A
                        // discovery made right after dismounting therefore still counts the
                        // vehicle.
                        int mode = vmode >= 0 ? vmode
                                : s.lastVehicleMode >= 0 && now - s.lastVehicleAt < VEHICLE_MEMORY_MS ? s.lastVehicleMode
                                : 0;
                        discover(p, d, place, mode, now);
                        if (place.placeId().equals(s.guide)) s.guide = null;
                    }
                }
            }
        }
    }

    /** Portee (au carre) d'un lieu : un panorama officiel se decouvre dans un rayon plus petit. */
    private static double reach2(TravelPlace place, double r2) {
        // An official panorama's reach is the smaller of the discovery radius and the official
        // radius, never larger.
        if (place instanceof Belvedere b && b.official)
            return Math.min(r2, CapitalTour.officialRadius() * CapitalTour.officialRadius());
        return r2;
    }

    /** Panorama officiel : il faut regarder dans sa direction assez longtemps ; sinon un indice est envoye une fois. */
    private static boolean gazing(ServerPlayer p, State s, Belvedere b, long now) {
        float off = Math.abs(Mth.wrapDegrees(p.getYRot() - b.yaw));
        if (off > CapitalTour.gazeAngle()) {
            // A hint is shown once per panorama per session, because add returns false for a
            // repeat. The set is bounded at 64.
            if (s.gazeHinted.size() < 64 && s.gazeHinted.add(b.id)) {
                RanksPopups.toast(p, RanksPopups.glyphIcon("\u26f0", 0xE8C25A),
                        Component.literal("Panorama officiel \u00ab " + b.name + " \u00bb")
                                .withStyle(st -> st.withColor(0xE8C25A)),
                        Component.literal("Regarde vers " + viewOctant(b.yaw) + " quelques secondes")
                                .withStyle(ChatFormatting.GRAY), 0xE8C25A);
            }
            return false;
        }
        return s.gaze.look(now, CapitalTour.gazeSeconds());
    }

    private static final String[] VIEW_OCTANTS = {
            "le nord", "le nord-est", "l'est", "le sud-est", "le sud", "le sud-ouest", "l'ouest", "le nord-ouest"
    };

    /** Octant lisible d'un yaw Minecraft. */
    static String viewOctant(float yaw) {
        double rad = Math.toRadians(yaw);
        double dx = -Math.sin(rad), dz = Math.cos(rad);
        // Minecraft yaw 0 faces +z (south) and 90 faces -x (west), so atan2(dx, -dz) measures the
        // angle from north. For example, yaw 90 gives dx = -1 and dz = 0, so the angle is -90,
        // rounding gives -2, and floorMod gives 6, which is west.
        double deg = Math.toDegrees(Math.atan2(dx, -dz)); // 0 = nord, +90 = est
        int oct = (int) Math.floorMod(Math.round(deg / 45.0), 8L);
        return VIEW_OCTANTS[oct];
    }

    private static boolean inRange(TravelPlace place, ResourceLocation dim, double x, double y, double z, double r2) {
        if (!sameDim(dim, place.placeDim())) return false;
        double dx = place.placeX() - x, dy = place.placeY() - y, dz = place.placeZ() - z;
        // Reach is a sphere, so height difference counts too.
        return dx * dx + dy * dy + dz * dz <= r2;
    }

    /** Compare une dimension a son identifiant texte "namespace:path" sans allouer de chaine. */
    private static boolean sameDim(ResourceLocation dim, String id) {
        if (id == null) return false;
        String ns = dim.getNamespace();
        String path = dim.getPath();
        // With the total length fixed to ns + 1 + path, the prefix, colon and suffix checks
        // together are equivalent to equality with "namespace:path".
        return id.length() == ns.length() + 1 + path.length() && id.startsWith(ns)
                && id.charAt(ns.length()) == ':' && id.endsWith(path);
    }

    /** Tamponne un lieu dans le carnet du joueur, recompense le proprietaire et le previent. */
    private static void discover(ServerPlayer p, PlayerRankData d, TravelPlace place, int mode, long now) {
        String name = p.getName().getString();
        // The player becomes a pioneer when fewer than three pioneers were recorded before them.
        boolean pioneer = place.stats().pioneers().size() < 3;
        boolean welcome = d.getTravelLog().hasPostcard(place.placeId())
                && TravelGradient.consumePostcard(d.getTravelLog(), place.placeId(), now);
        TravelLog.Stamp stamp = new TravelLog.Stamp(mode, now, pioneer, place.isBelvedere(), place.kindOrdinal(),
                place.placeName(), place.placeOwnerName(), false, welcome);
        // A place already in the log ends here, before stats, visits or reputation are touched, so
        // nothing is counted twice.
        if (!d.getTravelLog().add(place.placeId(), stamp)) return;
        place.stats().record(p.getUUID(), name, mode, now);

        int rep = 0;
        if (place instanceof Warp w) {
            boolean newVisitor = w.addVisit(p.getUUID());
            if (Ranks.getWarps() != null) Ranks.getWarps().markDirty();
            // Warp owners earn reputation only for a first-time visitor. Official panoramas give
            // none.
            if (newVisitor) rep = WarpNet.awardOwnerReputationQuiet(w.ownerUuid, Ranks.getConfig().getWarpVisitReputation());
        } else if (place instanceof Belvedere b) {
            BelvedereRegistry reg = BelvedereRegistry.get();
            if (reg != null) reg.markDirty();
            if (!b.official) rep = WarpNet.awardOwnerReputationQuiet(b.ownerUuid, Ranks.getConfig().getWarpVisitReputation());
        }

        PacketDistributor.sendToPlayer(p, StampGrantedPacket.of(place, d.getTravelLog().get(place.placeId()),
                countDiscovered(d.getTravelLog()), countDiscoverable(p.getUUID())));
        checkBadges(p, d);
        if (place instanceof Belvedere ob && ob.official) CapitalTour.check(p, d, true);
        TownLetters.onDiscovered(p, place.placeId());
        Ranks.LOGGER.info("[carnet] {} discovered {} '{}' ({}{})", name, place.isBelvedere() ? "belvedere" : "warp",
                place.placeName(), TravelLog.MODE_IDS[TravelLog.clampMode(mode)], pioneer ? ", pioneer" : "");

        MinecraftServer server = p.getServer();
        ServerPlayer owner = server != null ? server.getPlayerList().getPlayer(place.placeOwner()) : null;
        if (owner != null) {
            Component line2 = Component.literal(name + " \u00b7 " + TravelLog.MODE_LABELS[TravelLog.clampMode(mode)]
                    + (pioneer ? " \u00b7 pionnier" : "") + (rep > 0 ? " \u00b7 +" + rep + " rep" : ""))
                    .withStyle(ChatFormatting.GRAY);
            RanksPopups.toast(owner, RanksPopups.glyphIcon("\u2709", GUIDE_COLOR),
                    Component.literal("Nouveau voyageur a \u00ab " + place.placeName() + " \u00bb"), line2, GUIDE_COLOR);
        }
    }

    /** Nombre de tampons du carnet dont le lieu existe encore. */
    public static int countDiscovered(TravelLog log) {
        if (log == null) return 0;
        int n = 0;
        for (UUID id : log.stamps().keySet()) {
            if (place(id) != null) n++;
        }
        return n;
    }

    private static void checkBadges(ServerPlayer p, PlayerRankData d) {
        TravelGradient.checkPaliers(p, d);
        int n = d.getTravelLog().onSiteCount();
        MinecraftServer server = p.getServer();
        if (server == null) return;
        for (int i = 0; i < BADGE_THRESHOLDS.length; i++) {
            // Each missing tier is granted independently. A player reaching 50 with no badge gets
            // all three in one call.
            if (n >= BADGE_THRESHOLDS[i] && d.getEventBadges().getOrDefault(BADGE_IDS[i], 0) <= 0) {
                EventReward r = new EventReward();
                r.badge = BADGE_IDS[i];
                EventRewards.grant(server, p.getUUID(), r, "carnet de voyage : " + n + " lieux decouverts sur place");
            }
        }
    }

    /** Renvoie le joueur a son point de retour (ou a son lit / au spawn si la dimension n'existe plus). */
    public static void returnToPoint(ServerPlayer p, PlayerRankData d) {
        MinecraftServer server = p.getServer();
        ServerLevel lvl = Ranks.levelByDim(d.getReturnDim());
        if (lvl != null) {
            p.teleportTo(lvl, d.getReturnX(), d.getReturnY(), d.getReturnZ(), d.getReturnYaw(), d.getReturnPitch());
        } else if (server != null) {
            // Fallback order is the respawn position (centred, one block up), then the overworld
            // shared spawn raised to the top motion-blocking non-leaf block.
            BlockPos bed = p.getRespawnPosition();
            ServerLevel bedLevel = bed != null ? server.getLevel(p.getRespawnDimension()) : null;
            if (bedLevel != null) {
                p.teleportTo(bedLevel, bed.getX() + 0.5, bed.getY() + 1.0, bed.getZ() + 0.5, p.getYRot(), p.getXRot());
            } else {
                ServerLevel ow = server.overworld();
                BlockPos spawn = ow.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ow.getSharedSpawnPos());
                p.teleportTo(ow, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, p.getYRot(), p.getXRot());
            }
            Ranks.LOGGER.warn("[carnet] return dimension {} of {} is gone: sent to the respawn point / spawn",
                    d.getReturnDim(), p.getName().getString());
        }
        // The taint is set after the teleport, so places around the destination are parked, not
        // discovered. Return, goto and scheduled-return data are cleared in every case.
        markTeleported(p);
        d.clearReturnPoint();
        d.clearGotoTarget();
        d.clearScheduledReturn();
    }

    /** Nombre de lieux que ce joueur peut decouvrir (ceux des autres). */
    public static int countDiscoverable(UUID viewer) {
        int n = 0;
        WarpRegistry warps = Ranks.getWarps();
        if (warps != null) {
            for (Warp w : warps.all()) if (!w.ownerUuid.equals(viewer)) n++;
        }
        BelvedereRegistry belv = BelvedereRegistry.get();
        if (belv != null) {
            for (Belvedere b : belv.all()) if (b.discoverable() && !b.ownerUuid.equals(viewer)) n++;
        }
        return n;
    }

    /** Warp ou panorama par identifiant, ou null. */
    public static TravelPlace place(UUID id) {
        if (id == null) return null;
        WarpRegistry warps = Ranks.getWarps();
        Warp w = warps != null ? warps.get(id) : null;
        if (w != null) return w;
        BelvedereRegistry belv = BelvedereRegistry.get();
        return belv != null ? belv.get(id) : null;
    }

    /** Distance arrondie jusqu'au lieu, -1 dans une autre dimension. */
    public static int distance(ServerPlayer p, TravelPlace place) {
        if (!p.level().dimension().location().toString().equals(place.placeDim())) return -1;
        double dx = place.placeX() - p.getX(), dy = place.placeY() - p.getY(), dz = place.placeZ() - p.getZ();
        return (int) Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    private static final String[] OCTANTS = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};
    private static final int NEWCOMER_SUGGESTIONS = 3;
    private static final int VILLAGE_AFTER_MINUTES = 20;

    /** Direction cardinale du lieu depuis le joueur, vide dans une autre dimension ou sur place. */
    public static String direction(ServerPlayer p, TravelPlace place) {
        if (!p.level().dimension().location().toString().equals(place.placeDim())) return "";
        double dx = place.placeX() - p.getX(), dz = place.placeZ() - p.getZ();
        if (dx * dx + dz * dz < 1.0) return "";
        double deg = Math.toDegrees(Math.atan2(dx, -dz)); // 0 = nord, +90 = est
        int oct = (int) Math.floorMod(Math.round(deg / 45.0), 8L);
        return OCTANTS[oct];
    }

    public static boolean canBypass(ServerPlayer p) {
        if (p == null) return false;
        if (p.hasPermissions(2)) return true;
        return RanksPermissionHandler.grants(p, BYPASS_NODE);
    }

    /** Temps restant avant le prochain voyage par warp, 0 si disponible. */
    public static long cooldownRemainingMs(PlayerRankData d, long now) {
        if (d == null) return 0L;
        // The cooldown is configured in minutes. A last time of 0 means no warp trip yet. For
        // example, a 30 min cooldown with a trip 10 min ago leaves 1 200 000 ms.
        long cd = Ranks.getConfig() != null ? Ranks.getConfig().getWarpTeleportCooldownMinutes() * 60_000L : 0L;
        long last = d.getTravelLog().getLastWarpTeleportAt();
        if (cd > 0L && last > 0L) return Math.max(0L, last + cd - now);
        return 0L;
    }

    /** Delai lisible, arrondi a la seconde ou a la minute superieure. */
    public static String formatDelay(long ms) {
        // Both steps round up. For example, 1 ms gives "1 s", 61 000 ms gives 61 s and then "2
        // min", and 5 400 000 ms gives "1 h 30". Negative input clamps to "0 s".
        long sec = Math.max(0L, (ms + 999L) / 1000L);
        if (sec < 60L) return sec + " s";
        long min = (sec + 59L) / 60L;
        if (min < 60L) return min + " min";
        long h = min / 60L, m = min % 60L;
        return h + " h " + (m < 10L ? "0" : "") + m;
    }

    private static void fail(ServerPlayer p, String message) {
        p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(message).withStyle(ChatFormatting.RED)));
    }

    /** Teleporte le joueur a un warp : il doit l'avoir decouvert et respecter le cooldown, sauf proprietaire ou bypass. */
    public static boolean teleportToWarp(ServerPlayer p, Warp w) {
        if (p == null) return false;
        if (w == null) {
            fail(p, "Ce warp n'existe plus.");
            return false;
        }
        ServerLevel level = Ranks.levelByDim(w.dim);
        if (level == null) {
            fail(p, "La dimension de ce warp est indisponible.");
            return false;
        }
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (d == null) return false;

        // Owners skip both the log and cooldown checks, and bypass is only evaluated for
        // non-owners. Only ordinary trips record the shared cooldown, which covers every warp at
        // once.
        boolean own = p.getUUID().equals(w.ownerUuid);
        boolean bypass = !own && canBypass(p);
        long now = System.currentTimeMillis();
        if (!own && !bypass) {
            if (!d.getTravelLog().has(w.id)) {
                fail(p, "Tu n'as pas encore decouvert \u00ab " + w.name
                        + " \u00bb : vas-y une premiere fois (bouton Guider), a pied, a cheval, en train ou en bateau.");
                return false;
            }
            long left = cooldownRemainingMs(d, now);
            if (left > 0L) {
                fail(p, "Prochain voyage dans " + formatDelay(left) + " (un voyage par warp toutes les "
                        + formatDelay(Ranks.getConfig().getWarpTeleportCooldownMinutes() * 60_000L) + ").");
                return false;
            }
        }
        p.teleportTo(level, w.x, w.y, w.z, w.yaw, w.pitch);
        markTeleported(p);
        // This is recorded before the confirmation message, so the message shows the full new
        // cooldown.
        if (!own && !bypass) d.getTravelLog().setLastWarpTeleportAt(now);

        p.sendSystemMessage(Component.literal("[Ranks] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(own ? "Teleporte a ton warp " : "Teleporte au warp ").withStyle(ChatFormatting.GREEN))
                .append(Component.literal(w.name).withStyle(ChatFormatting.WHITE))
                .append(own ? Component.empty() : Component.literal(" de " + w.ownerName).withStyle(ChatFormatting.GRAY))
                .append(!own && !bypass
                        ? Component.literal("  \u00b7 prochain voyage dans " + formatDelay(cooldownRemainingMs(d, now)))
                                .withStyle(ChatFormatting.DARK_GRAY)
                        : Component.empty()));
        PacketDistributor.sendToPlayer(p, WarpsListResponsePacket.buildFor(p));
        sync(p);
        return true;
    }

    /** Vrai si le joueur suit un guide demande (pas une suggestion automatique) ou un guidage de ville. */
    public static boolean isGuiding(UUID player) {
        if (TownWelcome.ownerGuiding(player)) return true;
        State s = player == null ? null : STATES.get(player);
        return s != null && s.guide != null && !s.guideAuto;
    }

    public static void guide(ServerPlayer p, UUID placeId) {
        guide(p, placeId, false);
    }

    /** Pose (ou retire si placeId est null) le guide de boussole vers un lieu. */
    public static void guide(ServerPlayer p, UUID placeId, boolean approx) {
        if (p == null) return;
        State s = state(p.getUUID());
        if (placeId == null) {
            s.guide = null;
            return;
        }
        TravelPlace place = place(placeId);
        if (place == null || !(place.discoverable() || p.getUUID().equals(place.placeOwner()))) {
            s.guide = null;
            fail(p, "Ce lieu n'existe plus.");
            return;
        }
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        s.guide = placeId;
        s.guideAuto = false;
        // A player with no data always gets the approximate zone.
        s.guideApprox = d == null || TravelGradient.fuzzyFor(p.getUUID(), place, d.getTravelLog());
        sendGuide(p, place, s.guideApprox);
    }

    private static void sendGuide(ServerPlayer p, TravelPlace place, boolean approx) {
        if (approx) {
            PacketDistributor.sendToPlayer(p, CompassPacket.one(place.placeDim(), TravelGradient.blurX(place),
                    TravelGradient.blurY(p.serverLevel(), place) + 1.5, TravelGradient.blurZ(place), GUIDE_COLOR,
                    Component.literal("? " + place.placeName()).withStyle(ChatFormatting.GOLD),
                    Component.literal(" (zone)").withStyle(ChatFormatting.GRAY),
                    Component.literal("\u2709 C'est dans le coin : explore les environs").withStyle(ChatFormatting.GOLD),
                    16.0F));
            return;
        }
        // The exact guide's last argument is the square root of reach2 with the radius capped at
        // 32. For example, a radius of 48 yields 32.
        int cap = Math.min(Ranks.getConfig().getWarpDiscoveryRadius(), 32);
        PacketDistributor.sendToPlayer(p, CompassPacket.one(place.placeDim(), place.placeX(), place.placeY() + 1.5,
                place.placeZ(), GUIDE_COLOR,
                Component.literal(place.placeName()).withStyle(ChatFormatting.GOLD), Component.empty(),
                Component.literal(place instanceof Belvedere ob && ob.official
                        ? "\u26f0 Monte sur le panorama et regarde la vue"
                        : "\u2709 Tu y es presque : approche-toi pour le tampon").withStyle(ChatFormatting.GOLD),
                (float) Math.sqrt(reach2(place, (double) cap * cap))));
    }

    // ── Boucle 1 s : boussole-guide, suggestions et rappel de retour ──

    private static void tickSecond(MinecraftServer server, RanksDatabase db, long now) {
        // Pendant un rallye actif, la boussole lui est reservee.
        boolean rallyRunning = false;
        EventRegistry events = Ranks.getEvents();
        if (events != null) {
            for (GameEvent e : events.all()) {
                if (e.state == GameEvent.State.ACTIVE && RallyEngine.isRally(e)) {
                    rallyRunning = true;
                    break;
                }
            }
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer p = players.get(i);
            State s = STATES.get(p.getUUID());
            if (s == null) continue;
            boolean ownerGuide = TownWelcome.ownerGuiding(p.getUUID());
            // The guide is resent every second while the target is out of reach. It is cleared
            // once the target is reached or no longer resolves. Village places use their own
            // reach.
            if (s.guide != null && !rallyRunning && !ownerGuide && !HappeningScheduler.compassedThisSecond(p.getUUID())) {
                TravelPlace place = guidePlace(s.guide);
                double r = place instanceof TownWelcome.VillagePlace vp ? vp.reach()
                        : Ranks.getConfig().getWarpDiscoveryRadius();
                if (place != null && !inRange(place, p.level().dimension().location(), p.getX(), p.getY(), p.getZ(),
                        reach2(place, r * r))) {
                    sendGuide(p, place, s.guideApprox);
                } else {
                    s.guide = null; // lieu disparu ou atteint
                }
            }
            PlayerRankData d = db.get(p.getUUID());
            // Suggestions are tried once every five seconds per player, staggered by entity id,
            // and only when no guide is set.
            if (d != null && s.guide == null && !rallyRunning && !ownerGuide
                    && (p.getId() + server.getTickCount() / 20) % 5 == 0
                    && !HappeningScheduler.compassedThisSecond(p.getUUID())) {
                suggestPostcard(p, d, s);
            }
            if (d != null && d.hasReturnPoint()) {
                long at = d.getScheduledReturnAt();
                // A reminder is sent once per scheduled return time, when 60 s or less remain. If
                // fewer than 20 s remain at that point, it is marked as sent without any message.
                if (at > 0L && at != s.remindedReturnAt && at - now <= 60_000L) {
                    s.remindedReturnAt = at;
                    if (at - now > 20_000L) {
                        ValidationChat.send(p, ValidationChat.line()
                                .append(ValidationChat.text("Retour automatique dans 1 min "))
                                .append(ValidationChat.backButton("\u21a9 Maintenant")));
                    }
                }
                // At the scheduled time the player is taken back as /rank retour does it.
                if (at > 0L && now >= at) com.solvinix.command.RankCommand.backHome(p.createCommandSourceStack());
            }
        }
    }

    /** Guide vers le panorama de carte postale le plus proche, sinon vers une suggestion pour nouveau venu. */
    private static void suggestPostcard(ServerPlayer p, PlayerRankData d, State s) {
        Belvedere b = TravelGradient.nearestPostcard(p, d.getTravelLog(), s.suggested);
        if (b == null) {
            suggestForNewcomer(p, d, s);
            return;
        }
        double r = Ranks.getConfig().getWarpDiscoveryRadius();
        // A place already in range is not suggested.
        if (inRange(b, p.level().dimension().location(), p.getX(), p.getY(), p.getZ(), r * r)) return;
        // This set is bounded here at 16 entries, and at 64 in the newcomer paths.
        if (s.suggested.size() < 16) s.suggested.add(b.id);
        s.guide = b.id;
        s.guideAuto = true;
        s.guideApprox = false;
        sendGuide(p, b, false);
        // The distance is rounded to the nearest 10 by integer division. For example, 123 gives
        // 120 and 125 gives 130.
        int dist = Math.max(0, distance(p, b));
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u26f0", 0xE3C77A), Component.literal("Un panorama est tout pres"),
                Component.literal("\u00ab " + b.name + " \u00bb \u00b7 " + (dist + 5) / 10 * 10
                        + " blocs \u00b7 suis la boussole").withStyle(ChatFormatting.GRAY), 0xE3C77A);
    }

    /** Nouveaux venus : quelques suggestions d'un village accueillant puis de lieux proches non decouverts. */
    private static void suggestForNewcomer(ServerPlayer p, PlayerRankData d, State s) {
        if (CapitalStep.guiding(p.getUUID())) return;
        int radius = OnboardingConfig.newcomerCompassRadius;
        if (radius <= 0) return;
        // Villages come first, up to three, once villageReady holds. Undiscovered places come
        // after that, also up to three.
        if (s.villageSuggested < NEWCOMER_SUGGESTIONS && TownWelcome.isNewcomer(d) && villageReady(d)
                && suggestVillage(p, s, radius)) return;
        if (s.newcomerSuggested >= NEWCOMER_SUGGESTIONS || !NewcomerTag.isNewcomer(d)) return;

        TravelPlace t = TravelGradient.nearestUndiscovered(p, d.getTravelLog(), s.suggested, radius);
        if (t == null) return;
        double r = Ranks.getConfig().getWarpDiscoveryRadius();
        if (inRange(t, p.level().dimension().location(), p.getX(), p.getY(), p.getZ(), r * r)) return;
        s.newcomerSuggested++;
        if (s.suggested.size() < 64) s.suggested.add(t.placeId());
        s.guide = t.placeId();
        s.guideAuto = true;
        s.guideApprox = TravelGradient.fuzzyFor(p.getUUID(), t, d.getTravelLog());
        sendGuide(p, t, s.guideApprox);
        // The distance is shown as at least 50.
        int dist = Math.max(50, TravelGradient.shownDistance(p, t, d.getTravelLog()));
        RanksPopups.toast(p, RanksPopups.glyphIcon("\ud83e\udded", 0xE3C77A),
                Component.literal(t.isBelvedere() ? "Un panorama est tout pres" : "Un lieu a decouvrir est tout pres"),
                Component.literal("\u2248" + dist + " blocs \u00b7 suis la boussole (a pied !)")
                        .withStyle(ChatFormatting.GRAY), 0xE3C77A);
    }

    private static boolean suggestVillage(ServerPlayer p, State s, int radius) {
        TravelPlace v = TownWelcome.nearestWelcoming(p, s.suggested, radius);
        if (v == null) return false;
        s.villageSuggested++;
        if (s.suggested.size() < 64) s.suggested.add(v.placeId());
        s.guide = v.placeId();
        s.guideAuto = true;
        s.guideApprox = true;
        sendGuide(p, v, true);
        double dx = TravelGradient.blurX(v) - p.getX(), dz = TravelGradient.blurZ(v) - p.getZ();
        // Blurred coordinates are used, as for the compass. For example, 130 blocks rounds to 150,
        // and anything under 75 shows as 50.
        int dist = (int) Math.max(50L, Math.round(Math.sqrt(dx * dx + dz * dz) / 50.0) * 50L); // arrondi a 50 blocs
        RanksPopups.toast(p, RanksPopups.glyphIcon("\u2302", 0x7FE0A0),
                Component.literal("Village qui accueille les nouveaux"),
                Component.literal("\u00ab " + v.placeName() + " \u00bb \u00b7 \u2248" + dist
                        + " blocs \u00b7 le plus proche").withStyle(ChatFormatting.GRAY), 0x7FE0A0);
        return true;
    }

    private static boolean villageReady(PlayerRankData d) {
        // A player is ready after 20 active minutes or after one on-site stamp.
        return d.getStat(StatType.ACTIVE_PLAYTIME_MINUTES) >= VILLAGE_AFTER_MINUTES || d.getTravelLog().onSiteCount() > 0;
    }

    /** Lieu du carnet, ou a defaut village d'accueil (jamais ecrit au carnet). */
    private static TravelPlace guidePlace(UUID id) {
        TravelPlace t = place(id);
        return t != null ? t : TownWelcome.place(id);
    }

    public static void sync(ServerPlayer p) {
        if (p != null) PacketDistributor.sendToPlayer(p, TravelLogSyncPacket.buildFor(p));
    }

}
