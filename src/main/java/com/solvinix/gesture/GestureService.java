/*
 * Runs the server side of gestures: it takes wheel requests and invitation answers, starts clips
 * by storing their timing on an Active and broadcasting GestureStatePacket to the player and its
 * trackers, and runs the duo mini-games through a Duel shared by both players. ACTIVE holds at
 * most one Active per player; a duo links two Actives through partner and, for mini-games, the
 * same Duel, which only the initiator's entry advances. onServerTick drives everything by game
 * tick: it aborts dead or moved gestures, ticks duels, finishes gestures at endAt and expires
 * PENDING invitations and REMATCHES. onServerStarted must run first, since it stores the server
 * used for badges and initialises GestureStore.
 */
package com.solvinix.gesture;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.emote.EmoteService;
import com.solvinix.events.live.EventLive;
import com.solvinix.moderation.VanishService;
import com.solvinix.network.GestureAlignPacket;
import com.solvinix.network.GestureAnswerPacket;
import com.solvinix.network.GesturePromptPacket;
import com.solvinix.network.GestureRequestPacket;
import com.solvinix.network.GestureStatePacket;
import com.solvinix.network.PingMarkerPacket;
import com.solvinix.roles.RoleShows;
import com.solvinix.social.MarriageService;
import com.solvinix.social.SocialToasts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Le cote serveur des gestes : les demandes de la roue (solo, duo, scene, assis, arret,
 * preferences, blocage), les reponses aux invitations de duo, le lancement et la diffusion des
 * clips ({@link GestureStatePacket}), les mini-jeux des duos ({@link Duel} : pierre-feuille-ciseaux,
 * bras de fer, tir a la corde, poignee secrete, roulette, bataille pour rire, fin de valse), la fin
 * des gestes, et les aides de placement au sol communes aux duos, portages ({@link GestureCarry}) et
 * scenes ({@link GestureScenes}).
 *
 * <p>Chaque joueur a au plus un geste en cours ({@link #ACTIVE}). Les horloges sont en ticks de
 * jeu ({@link #now}) ; les clients sont adresses 3 ticks en avance pour que tous demarrent
 * ensemble. Les preferences sociales persistantes vivent dans {@link GestureStore}.</p>
 */
@EventBusSubscriber(modid = "ranks")
public final class GestureService {

    private GestureService() {}

    /** Un geste en cours pour un joueur. */
    public static final class Active {
        /**
         * Player and definition never change for an Active; each new gesture builds a new Active,
         * and the code tests ACTIVE.get(uuid) == a to know whether this one is still the player's
         * current gesture.
         */
        public final ServerPlayer player;
        public final GestureDefs.Def def;
        /** Role joue dans le clip ("initiator", "partner", role de scene...). */
        public String role = "initiator";
        /** Clip en cours. */
        public String clip = "";
        /** Tick de jeu ou l'image 0 du clip tombe. */
        public long clipStart;
        /** Tick de jeu ou le clip devient visible. */
        public long showAt;
        /** Ce qui suit le clip ("", "@hold", "@freeze", ou un autre clip). */
        public String next = "";
        /** Orientation du corps (NaN = libre). */
        public float yaw = Float.NaN;
        /** Tick a partir duquel la position d'ancrage compte. */
        public long anchorAt;
        /** Derniere position connue (portages, scenes). */
        public Vec3 lastPos;
        /** Sortie en cours (clip de sortie lance). */
        public boolean exiting;
        /**
         * A non-null carry or scene hands the Active to GestureCarry or GestureScenes:
         * onServerTick skips its own checks for it, and refusal treats either as a gesture already
         * in progress.
         */
        GestureCarry.Carry carry;
        GestureScenes.Scene scene;
        /** Duo : l'autre joueur et son geste. */
        Active partner;
        /** Fin prevue (tick de jeu), -1 = pas de fin fixe. */
        long endAt = -1;
        /** Point quitte = geste interrompu (duos, assis). */
        Vec3 anchor;
        /** Siege occupe (assis). */
        SeatEntity seat;
        /** Contact parfait annonce par le client (tape-la). */
        boolean perfect;
        /** Demande en mariage : le partenaire a repondu oui. */
        boolean yes;
        /** Mini-jeu de duo en cours (commun aux deux joueurs). */
        Duel duel;

        /**
         * lastPos starts at the player's position at creation; anchor stays null, so a plain
         * Active is never stopped by movement until a caller sets anchor.
         */
        public Active(ServerPlayer player, GestureDefs.Def def) {
            this.player = player;
            this.def = def;
            this.lastPos = player.position();
        }
    }

    /** Geste en cours, par joueur. */
    public static final Map<UUID, Active> ACTIVE = new HashMap<>();

    /** Une invitation de duo en attente de reponse. */
    private record Pending(int id, ServerPlayer from, ServerPlayer to, GestureDefs.Def def, long expires) {}

    /**
     * Duo invitations waiting for an answer, keyed by request id; an entry leaves the map on
     * answer, on expiry in onServerTick, or when either player logs out. Ids also listed in
     * REPLIES are marriage-answer prompts that reuse this map.
     */
    private static final Map<Integer, Pending> PENDING = new HashMap<>();
    /** Une revanche proposee aux deux joueurs d'un PFC fini ; {@code wants} a deja dit oui (null = personne). */
    private record Rematch(int id, ServerPlayer a, ServerPlayer b, GestureDefs.Def def, long expires, ServerPlayer wants) {}

    /**
     * Rematch offers keyed by the one id both players share; the record is replaced in place when
     * the first yes is stored.
     */
    private static final Map<Integer, Rematch> REMATCHES = new HashMap<>();
    /** Invitations "demande_reponse" : la reponse oui/non du partenaire d'une demande en mariage. */
    private static final java.util.Set<Integer> REPLIES = new java.util.HashSet<>();
    /** Preferences de demandes : mode (PREF_*) | PREF_AUTO_TEAM. */
    private static final Map<UUID, Integer> PREFS = new HashMap<>();
    /** Dernier duo par paire (anti-spam). */
    private static final Map<String, Long> COOLDOWN = new HashMap<>();
    /** Derniere refusal notee, par joueur (anti-spam du journal). */
    private static final Map<UUID, Long> LAST_LOG = new HashMap<>();

    /** Duree de vie d'une invitation de duo. */
    static final int PROMPT_TICKS = 200;
    /** Delai entre deux demandes vers le meme joueur. */
    static final int DUO_COOLDOWN = 60;
    /** Portee d'une demande de duo. */
    static final double DUO_RANGE = 8.0;
    /** Portee du marqueur « montrer ». */
    static final double PING_RANGE = 64.0;
    /** Deplacement qui interrompt un geste ancre. */
    static final double MOVE_TOLERANCE = 0.35;

    /**
     * Counter behind newRequestId; invitations, rematches, duel ids and marriage replies all draw
     * from this one sequence.
     */
    private static int nextId = 1;
    /**
     * Set on server start and cleared on stop; duoDone awards shared badges only while it is
     * non-null.
     */
    private static MinecraftServer server;

    /** 1 = pas de sol, 2 = place occupee, pour la derniere recherche de {@link #ground}. */
    static int groundFail;

    // =====================================================================
    // Horloge, identifiants
    // =====================================================================

    static long now(ServerPlayer p) {
        // Game time of the player's own level; Active timing set from a player is read on this
        // clock.
        return p.level().getGameTime();
    }

    static long now(MinecraftServer s) {
        // Overworld game time, used by onServerTick as the current tick for every gesture,
        // invitation and rematch.
        return s.overworld().getGameTime();
    }

    static int newRequestId() {
        // Ids run from 1 to 999 999 999 and then start again at 1, so they stay positive and never
        // overflow: after returning 999 999 999, nextId becomes 1 000 000 000, which resets it to
        // 1.
        int id = nextId++;
        if (nextId >= 1_000_000_000) nextId = 1;
        return id;
    }

    static String fmt(double v) {
        // Locale.ROOT keeps a dot as decimal separator whatever the server locale, so 1.5 becomes
        // "1.50".
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static void send(ServerPlayer p, CustomPacketPayload payload) {
        // Packets to a null or disconnected player are dropped without error.
        if (p != null && !p.hasDisconnected()) PacketDistributor.sendToPlayer(p, payload);
    }

    // =====================================================================
    // Etat
    // =====================================================================

    public static boolean isGesturing(UUID id) {
        return id != null && ACTIVE.containsKey(id);
    }

    /** Un spectacle : danse, geste du corps entier ou scene. */
    public static boolean isPerforming(UUID id) {
        Active a = id == null ? null : ACTIVE.get(id);
        // A scene always counts as a performance; otherwise only definitions flagged fullSolo do.
        return a != null && (a.scene != null || a.def.fullSolo());
    }

    /** Interrompt un portage (teleportation, changement de monde). */
    public static void dropCarry(ServerPlayer p) {
        if (p != null) GestureCarry.drop(p);
    }

    /**
     * Pourquoi {@code p} ne peut pas faire de geste maintenant, ou null. {@code strict} ajoute le
     * vol en creatif et les montures (hors siege de geste).
     */
    static String refusal(ServerPlayer p, boolean strict) {
        // Checks run in order and the first match is returned, so a dead player in spectator mode
        // gets "Pas maintenant".
        if (p == null || p.hasDisconnected() || !p.isAlive()) return "Pas maintenant";
        if (p.isSpectator()) return "Pas en spectateur";
        if (p.isSleeping()) return "Pas en dormant";
        if (p.isFallFlying() || (strict && p.getAbilities().flying)) return "Pas en vol";
        // With strict, riding is allowed only on a gesture SeatEntity, so a seated player can
        // still start a strict gesture.
        if (strict && p.isPassenger() && !(p.getVehicle() instanceof SeatEntity)) return "Descends d'abord";
        if (EventLive.isMasked(p.getUUID())) return "Gestes desactives pendant cet event";
        Active a = ACTIVE.get(p.getUUID());
        // A plain looping solo does not block, because starting a new gesture aborts it; scenes,
        // carries and duos must end first.
        if (a != null && (a.scene != null || a.carry != null || a.partner != null)) return "Geste deja en cours";
        return null;
    }

    /** {@code o} accepte-t-il les demandes de {@code from} (blocage et preferences) ? */
    static boolean acceptsFrom(ServerPlayer o, ServerPlayer from) {
        if (o == null || from == null) return false;
        if (GestureStore.isBlocked(o.getUUID(), from.getUUID())) return false;
        // Masking with 3 keeps only the two low bits as the mode; a player with no stored
        // preference counts as PREF_ALL.
        int mode = PREFS.getOrDefault(o.getUUID(), GestureRequestPacket.PREF_ALL) & 3;
        return switch (mode) {
            case GestureRequestPacket.PREF_NOBODY -> false;
            case GestureRequestPacket.PREF_TEAM -> GestureTeams.sameTeam(o.getUUID(), from.getUUID());
            // Any other mode value, PREF_ALL included, accepts everyone not blocked.
            default -> true;
        };
    }

    private static boolean autoAccepts(ServerPlayer o, ServerPlayer from) {
        int pref = PREFS.getOrDefault(o.getUUID(), GestureRequestPacket.PREF_ALL);
        // Auto-accept needs both the PREF_AUTO_TEAM bit and a shared team; requestDuo only asks
        // after acceptsFrom has already passed.
        return (pref & GestureRequestPacket.PREF_AUTO_TEAM) != 0 && GestureTeams.sameTeam(o.getUUID(), from.getUUID());
    }

    static void clearCooldown(ServerPlayer a, ServerPlayer b) {
        if (a == null || b == null) return;
        // Removes the entry under the same pair key requestDuo stamps, so the next request between
        // these two is not held back by DUO_COOLDOWN.
        COOLDOWN.remove(GestureStore.pairKey(a.getUUID(), b.getUUID()));
    }

    /** Journal (debug) d'un refus, au plus une ligne par seconde et par joueur. */
    static void logRefusal(ServerPlayer p, String gesture, String why) {
        if (p == null) return;
        long t = System.currentTimeMillis();
        Long last = LAST_LOG.get(p.getUUID());
        // Wall-clock throttle: a refusal within 1 000 ms of the last logged one for the same
        // player is not logged.
        if (last != null && t - last < 1000L) return;
        LAST_LOG.put(p.getUUID(), t);
        Ranks.LOGGER.debug("[gestes] {} '{}' refused: {}", p.getGameProfile().getName(), gesture, why);
    }

    /** Toast d'information sur un geste. */
    static void notice(ServerPlayer p, GestureDefs.Def def, String text) {
        if (p == null || text == null) return;
        // Without a definition, a generic hand glyph, the title "Geste" and the INFO color are
        // used.
        SocialToasts.show(p, def == null ? "✋" : def.glyph(), def == null ? "Geste" : def.name(), text,
                def == null ? SocialToasts.INFO : def.color(), false);
    }

    /** Ferme une invitation devenue caduque chez le client. */
    static void stale(ServerPlayer p, int id) {
        // Closes the client's card for this id with R_STALE; used when an answer names an
        // invitation the server no longer holds or that was not sent to p.
        send(p, new GesturePromptPacket(GesturePromptPacket.CLOSE, id, p.getUUID(), "", "",
                GesturePromptPacket.R_STALE));
    }

    // =====================================================================
    // Sol et placement
    // =====================================================================

    /** Hauteur du sol sous les pieds (jusqu'a 3 blocs plus bas), ou null. */
    static Double floorY(ServerPlayer p) {
        Vec3 feet = p.position();
        // Probes downward in 1/16-block steps from the feet to 3 blocks below (49 probes) and
        // returns the collision top under the first real ground; the 1e-6 slack keeps the 3.0
        // probe in the loop.
        for (double d = 0; d <= 3.0 + 1e-6; d += 0.0625) {
            Vec3 at = new Vec3(feet.x, feet.y - d, feet.z);
            if (SeatSpots.realGround(p, at)) return top(p, at);
        }
        return null;
    }

    /** Le dessus exact des collisions juste sous {@code at}. */
    private static double top(ServerPlayer p, Vec3 at) {
        // Standing hitbox at the probe, shrunk by 1e-4 so blocks that only touch its sides are not
        // counted.
        AABB box = p.getDimensions(Pose.STANDING).makeBoundingBox(at).deflate(1.0e-4);
        double best = Double.NEGATIVE_INFINITY;
        // Only collisions in a thin slab from 0.1 below to 0.01 above the probe are read, and the
        // highest top face among them wins.
        for (var shape : p.serverLevel().getBlockCollisions(p,
                new AABB(box.minX, at.y - 0.1, box.minZ, box.maxX, at.y + 0.01, box.maxZ))) {
            best = Math.max(best, shape.max(net.minecraft.core.Direction.Axis.Y));
        }
        // With no collision in the slab, the probe height itself is returned.
        return Double.isFinite(best) ? best : at.y;
    }

    /** Pieds debout au point (x, z) pres de {@code y} : 1.5 bloc plus bas, une marche plus haut. */
    static Vec3 ground(ServerPlayer p, double x, double y, double z) {
        // Searches from 1.5 blocks below y up to 0.6 above it.
        return ground(p, x, y, z, 1.5, 0.6);
    }

    /**
     * Une position ou {@code p} tient debout sur un bloc, en (x, z), entre {@code y - down} et
     * {@code y + up} (la plus proche de {@code y}), ou null ({@link #groundFail} dit pourquoi).
     */
    static Vec3 ground(ServerPlayer p, double x, double y, double z, double down, double up) {
        // groundFail is one static shared by every caller, so groundWhy must be read right after
        // this search, before any other ground call.
        groundFail = 1;
        boolean blocked = false;
        Vec3 best = null;
        // Scans from the top of the range down in 1/16 steps; with up 0.6 and down 1.5 that is dy
        // = 0.6, 0.5375, ... down to -1.4625, 34 probes.
        for (double dy = up; dy >= -down - 1e-6; dy -= 0.0625) {
            Vec3 probe = new Vec3(x, y + dy, z);
            if (!SeatSpots.realGround(p, probe)) continue;
            Vec3 feet = new Vec3(x, top(p, probe), z);
            // The real top surface can fall outside the range even when the probe is inside it, so
            // it is checked again.
            if (feet.y < y - down - 1e-6 || feet.y > y + up + 1e-6) continue;
            // Ground where the player cannot stand marks the search as blocked, which turns the
            // failure code from 1 into 2.
            if (!SeatSpots.standable(p, feet)) { blocked = true; continue; }
            // Keeps the candidate closest to y; on a tie the higher one wins, because it is met
            // first and the comparison is strict.
            if (best == null || Math.abs(feet.y - y) < Math.abs(best.y - y)) best = feet;
        }
        if (best != null) { groundFail = 0; return best; }
        groundFail = blocked ? 2 : 1;
        return null;
    }

    /** Texte du dernier echec de {@link #ground} pour ce joueur. */
    static String groundWhy(ServerPlayer p) {
        // Any code other than 2 reads as "no ground", including 0 after a success.
        return groundFail == 2 ? "Pas assez de place pour " + p.getGameProfile().getName()
                : "Pas de sol praticable pour " + p.getGameProfile().getName();
    }

    /** Aucun bloc entre {@code from} et {@code to}. */
    static boolean clear(ServerPlayer p, Vec3 from, Vec3 to) {
        // Raytrace against block collision shapes only, ignoring fluids; any hit means something
        // stands between the two points.
        BlockHitResult hit = p.serverLevel().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.MISS;
    }

    /** A moins de 0.3 bloc (horizontal) et 0.6 (vertical) de {@code at}. */
    static boolean near(ServerPlayer p, Vec3 at) {
        double dx = p.getX() - at.x, dz = p.getZ() - at.z;
        // Squared horizontal distance is compared with 0.09, which is 0.3 squared.
        return dx * dx + dz * dz <= 0.09 && Math.abs(p.getY() - at.y) <= 0.6;
    }

    /** S'est eloigne de son ancre de plus de {@link #MOVE_TOLERANCE}. */
    static boolean movedFrom(ServerPlayer p, Vec3 anchor) {
        if (anchor == null) return false;
        double dx = p.getX() - anchor.x, dz = p.getZ() - anchor.z;
        // Horizontal drift over 0.35 blocks (compared squared, 0.1225) or a height change over 1
        // block counts as leaving; a null anchor never does.
        return dx * dx + dz * dz > MOVE_TOLERANCE * MOVE_TOLERANCE || Math.abs(p.getY() - anchor.y) > 1.0;
    }

    /** Debout sur une entite (vaisseau, bateau...) plutot que sur un bloc du monde. */
    static boolean onEntityDeck(ServerPlayer p) {
        // Riding anything but a gesture seat counts as standing on an entity.
        if (p.isPassenger() && !(p.getVehicle() instanceof SeatEntity)) return true;
        // Looks from 0.2 blocks under the feet to just above them for any collidable entity that
        // is not a player or a seat.
        AABB below = p.getBoundingBox().move(0, -0.2, 0).setMaxY(p.getY() + 0.01);
        for (Entity e : p.level().getEntities(p, below)) {
            if (e instanceof ServerPlayer || e instanceof SeatEntity) continue;
            if (e.canBeCollidedWith()) return true;
        }
        return false;
    }

    // =====================================================================
    // Lecture des clips
    // =====================================================================

    /** Lance {@code clip} au tick {@code start} et le diffuse au joueur et a ceux qui le voient. */
    static void broadcastStart(Active a, String clip, String role, long start, String next, float yaw) {
        // Null clip, role and follow-up become empty strings, so the packet and later comparisons
        // never see null.
        a.clip = clip == null ? "" : clip;
        a.role = role == null ? "" : role;
        a.clipStart = start;
        // showAt equals clipStart here, unlike broadcastStartAt, which can start a clip part-way.
        a.showAt = start;
        a.next = next == null ? "" : next;
        // A NaN yaw keeps the previous orientation stored on the Active, but the packet still
        // carries NaN.
        if (!Float.isNaN(yaw)) a.yaw = yaw;
        broadcast(a.player, new GestureStatePacket(GestureStatePacket.START, a.player.getId(), a.clip, a.role,
                start, a.next, 0, yaw, false, 0, 0, 0, 0f, 0f));
    }

    /** Lance {@code clip} visible au tick {@code at}, deja avance de {@code offset} ticks. */
    static void broadcastStartAt(Active a, String clip, String role, long at, int offset, float yaw) {
        a.clip = clip == null ? "" : clip;
        a.role = role == null ? "" : role;
        // clipStart is moved back by the offset so the clip counts as already advanced: at 100
        // with offset 20 gives clipStart 80 and showAt 100; a negative offset counts as 0.
        a.clipStart = at - Math.max(0, offset);
        a.showAt = at;
        a.next = "";
        if (!Float.isNaN(yaw)) a.yaw = yaw;
        broadcast(a.player, new GestureStatePacket(GestureStatePacket.START, a.player.getId(), a.clip, a.role,
                at, "", Math.max(0, offset), yaw, false, 0, 0, 0, 0f, 0f));
    }

    /** Arrete l'affichage du geste, sans toucher a l'etat. */
    static void stopVisual(Active a, int fade) {
        if (a == null) return;
        // Only the display stops; ACTIVE, timers, seat and partner links are left untouched.
        broadcast(a.player, GestureStatePacket.stop(a.player.getId(), fade));
    }

    private static void broadcast(ServerPlayer p, CustomPacketPayload pkt) {
        if (p == null || p.hasDisconnected()) return;
        PacketDistributor.sendToPlayer(p, pkt);
        // sendToPlayersTrackingEntity reaches only the other players tracking the entity, so the
        // player gets its own copy by the direct send.
        PacketDistributor.sendToPlayersTrackingEntity(p, pkt);
    }

    /** Interrompt un geste (avec un toast si {@code notice}) et previent portage, scene et duo. */
    static void abort(Active a, int fade, String notice) {
        if (a == null) return;
        // The entry is removed only if this Active is still current, so aborting an outdated
        // Active never drops a newer gesture.
        if (ACTIVE.get(a.player.getUUID()) == a) ACTIVE.remove(a.player.getUUID());
        stopVisual(a, fade);
        release(a);
        if (notice != null && !a.player.hasDisconnected()) notice(a.player, a.def, notice);
        // A PFC player also needs the sign-picking wheel closed, with R_CANCELLED.
        if (a.duel != null && a.duel.script == GestureDefs.Script.PFC) {
            send(a.player, new GesturePromptPacket(GesturePromptPacket.CLOSE, a.duel.id, a.player.getUUID(), "", "",
                    GesturePromptPacket.R_CANCELLED));
        }
        if (a.carry != null) GestureCarry.aborted(a, notice);
        if (a.scene != null) GestureScenes.left(a);
        // Partner links are cut on both sides before the recursive call, so the partner's abort
        // sees no partner and the recursion stops after one step; the partner is aborted with the
        // same fade and notice only if it is still current.
        Active o = a.partner;
        if (o != null) {
            a.partner = null;
            o.partner = null;
            if (ACTIVE.get(o.player.getUUID()) == o) abort(o, fade, notice);
        }
    }

    /** Fin naturelle d'un geste. */
    static void finish(Active a) {
        if (a == null) return;
        // Same guard as abort: an outdated Active is cleaned up without removing the player's
        // newer gesture.
        if (ACTIVE.get(a.player.getUUID()) == a) ACTIVE.remove(a.player.getUUID());
        stopVisual(a, 4);
        release(a);
        // Unlike abort, partners, scenes and duels are not touched here; duoDone cuts partner
        // links before calling finish.
        if (a.carry != null) GestureCarry.finished(a);
    }

    private static void release(Active a) {
        if (a.seat != null) {
            SeatEntity s = a.seat;
            // The seat entity is always discarded, and the player is dismounted only if still
            // riding that very seat.
            a.seat = null;
            if (a.player.getVehicle() == s) a.player.stopRiding();
            s.discard();
        }
    }

    /** Termine un geste solo en boucle (avant un duo, une scene, un portage). */
    static void endLoopingSolo(ServerPlayer p) {
        Active a = p == null ? null : ACTIVE.get(p.getUUID());
        // Only a plain solo is aborted; scenes, carries and duos are left as they are.
        if (a == null || a.scene != null || a.carry != null || a.partner != null) return;
        abort(a, 4, null);
    }

    // =====================================================================
    // Demandes
    // =====================================================================

    public static void onRequest(ServerPlayer p, GestureRequestPacket msg) {
        if (p == null || msg == null) return;
        Active a = ACTIVE.get(p.getUUID());
        // a is the current gesture and may be null; actions that need one ignore the request when
        // it is missing.
        switch (msg.action()) {
            case GestureRequestPacket.PLAY -> play(p, msg);
            case GestureRequestPacket.SIT -> sit(p, msg);
            case GestureRequestPacket.STOP -> { if (a != null) stop(a); }
            case GestureRequestPacket.PERFECT -> perfect(p, a);
            // Stored as sent, mode bits plus flags, in memory only; the entry is dropped on
            // logout.
            case GestureRequestPacket.PREFS -> PREFS.put(p.getUUID(), msg.arg());
            case GestureRequestPacket.BLOCK -> block(p, msg.target());
            case GestureRequestPacket.UNBLOCK -> unblock(p, msg.gesture());
            case GestureRequestPacket.PUSH -> { if (a != null && a.scene != null) GestureScenes.push(a, msg.arg()); }
            case GestureRequestPacket.WALK -> { if (a != null && a.scene != null) GestureScenes.leaderWalk(a, msg.arg() != 0); }
            case GestureRequestPacket.JOIN -> GestureScenes.join(p, msg.target());
            case GestureRequestPacket.ARROW, GestureRequestPacket.ROPE, GestureRequestPacket.SIMON,
                 GestureRequestPacket.CANON -> duelInput(p, a, msg.action(), msg.arg());
            // Unknown action codes are only logged, through the throttled refusal log.
            default -> logRefusal(p, a == null ? "" : a.def.id(), "input " + msg.action() + " ignored");
        }
    }

    private static void play(ServerPlayer p, GestureRequestPacket msg) {
        GestureDefs.Def def = GestureDefs.get(msg.gesture());
        if (def == null) return;
        // EmoteService.checkLaunch can veto first; scenes skip the refusal checks here and are
        // handed whole to GestureScenes.
        if (!EmoteService.checkLaunch(p, def)) return;
        if (def.scene()) {
            GestureScenes.request(p, def);
            return;
        }
        // Duos and full-body solos use the strict check, which also rejects creative flight and
        // non-seat vehicles.
        String why = refusal(p, def.duo() || def.fullSolo());
        if (why != null) {
            logRefusal(p, def.id(), why);
            SocialToasts.error(p, def.name(), why);
            return;
        }
        if (def.duo()) {
            requestDuo(p, msg.target(), def);
            return;
        }
        startSolo(p, def);
        // The marker is sent only for the "montrer" gesture and only when a target point came with
        // the request; a point at exactly (0, 0, 0) counts as no target.
        if (GestureDefs.MONTRER.equals(def.id()) && (msg.x() != 0 || msg.y() != 0 || msg.z() != 0)) {
            ping(p, def, msg.x(), msg.y(), msg.z());
        }
    }

    private static Active startSolo(ServerPlayer p, GestureDefs.Def def) {
        Active old = ACTIVE.get(p.getUUID());
        // Any current gesture is aborted first, keeping one Active per player.
        if (old != null) abort(old, 4, null);
        Active a = new Active(p, def);
        // Starts three ticks ahead so the player and trackers get the packet before frame 0.
        long start = now(p) + 3;
        // Full-body solos are anchored, so walking away stops them; other solos allow movement.
        a.anchor = def.fullSolo() ? p.position() : null;
        // Looping or zero-length gestures get no fixed end (-1) and run until stopped; a 40-tick
        // non-looping clip started at tick 1003 ends at 1043.
        a.endAt = def.duration() > 0 && !def.loops() ? start + def.duration() : -1;
        ACTIVE.put(p.getUUID(), a);
        broadcastStart(a, def.clip(), "initiator", start, "", Float.NaN);
        return a;
    }

    /** « Montrer » : un marqueur au point vise chez les joueurs proches qui acceptent ses gestes. */
    private static void ping(ServerPlayer p, GestureDefs.Def def, double x, double y, double z) {
        // Coordinates are floored to the block, and the marker's display tick is three ticks
        // ahead, like clips.
        PingMarkerPacket pkt = new PingMarkerPacket(Mth.floor(x), Mth.floor(y), Mth.floor(z), p.getUUID(),
                p.getGameProfile().getName(), def.color(), now(p) + 3);
        for (ServerPlayer o : p.serverLevel().players()) {
            // The sender always gets its own marker; others must be within 64 blocks (compared
            // squared, 4 096) and accept the sender's gestures.
            if (o != p && (o.distanceToSqr(p) > PING_RANGE * PING_RANGE || !acceptsFrom(o, p))) continue;
            send(o, pkt);
        }
    }

    // ----- duos -----

    private static void requestDuo(ServerPlayer p, UUID targetId, GestureDefs.Def def) {
        // The target is looked up among online players by UUID; a null id or missing server reads
        // as not found.
        ServerPlayer t = targetId == null || p.getServer() == null ? null
                : p.getServer().getPlayerList().getPlayer(targetId);
        String why = null;
        // Checks run in order and only the first reason is kept; a vanished target reads exactly
        // like an absent one.
        if (t == null || t == p || t.level() != p.level() || VanishService.isVanished(t)) why = "Joueur introuvable";
        else if (t.distanceToSqr(p) > DUO_RANGE * DUO_RANGE) why = "Trop loin (" + (int) DUO_RANGE + " blocs max)";
        else if (!acceptsFrom(t, p)) why = t.getGameProfile().getName() + " n'accepte pas tes gestes";
        else if (refusal(t, true) != null) why = t.getGameProfile().getName() + " est occupe";
        else if (GestureDefs.POIGNEE_REJOUER.equals(def.id()) && storedPoignee(p, t) == null) {
            why = "Pas encore de poignee secrete avec " + t.getGameProfile().getName() + " ("
                    + GestureDefs.SIMON_MIN_RECORD + " gestes ou plus)";
        }
        long now = now(p);
        // The pair key is built only when every check passed, since t may be null otherwise.
        String key = why == null ? GestureStore.pairKey(p.getUUID(), t.getUUID()) : null;
        Long last = key == null ? null : COOLDOWN.get(key);
        // A new request within DUO_COOLDOWN (60) ticks of the last one for the same pair is
        // refused: a request at tick 500 holds another back until tick 560.
        if (why == null && last != null && now - last < DUO_COOLDOWN) why = "Attends un peu avant de redemander";
        if (why != null) {
            logRefusal(p, def.id(), why);
            SocialToasts.error(p, def.name(), why);
            return;
        }
        // The cooldown is stamped before auto-accept or the prompt, so it counts attempts, not
        // answers.
        COOLDOWN.put(key, now);
        // Definitions that want consent every time always prompt, even teammates who auto-accept.
        if (!def.consentEveryTime() && autoAccepts(t, p)) {
            startDuo(p, t, def);
            return;
        }
        int id = newRequestId();
        // The invitation expires PROMPT_TICKS (200) ticks later, measured on p's level clock;
        // onServerTick then closes it with R_EXPIRED.
        PENDING.put(id, new Pending(id, p, t, def, now + PROMPT_TICKS));
        send(t, new GesturePromptPacket(GesturePromptPacket.SHOW, id, p.getUUID(), p.getGameProfile().getName(),
                def.id(), PROMPT_TICKS));
        SocialToasts.show(p, def.glyph(), def.name(), "Demande envoyee a " + t.getGameProfile().getName(),
                def.color(), false);
    }

    public static void onAnswer(ServerPlayer p, int requestId, int answer) {
        if (p == null) return;
        // Answers above PICK carry a PFC sign (answer - PICK); when it is not p's game, pfcPick
        // returns false and the answer goes on to the other handlers.
        if (answer > GestureAnswerPacket.PICK && pfcPick(p, requestId, answer - GestureAnswerPacket.PICK)) return;
        // Handlers are tried in order: PFC sign, rematch, duo invitation, then scene invitation.
        if (rematchAnswer(p, requestId, answer)) return;
        Pending r = PENDING.get(requestId);
        if (r == null) {
            // An id unknown here may belong to a scene invitation; if GestureScenes does not claim
            // it either, the client's card is closed as stale.
            if (!GestureScenes.onAnswer(p, requestId, answer)) stale(p, requestId);
            return;
        }
        // Only the invited player may answer; anyone else just gets the card closed.
        if (r.to() != p) {
            stale(p, requestId);
            return;
        }
        // Removed before acting, so a repeated answer finds nothing and gets a stale close.
        PENDING.remove(requestId);
        send(p, new GesturePromptPacket(GesturePromptPacket.CLOSE, requestId, r.from().getUUID(),
                r.from().getGameProfile().getName(), r.def().id(), GesturePromptPacket.R_ANSWERED));
        String name = p.getGameProfile().getName();
        // A marriage-reply id skips the duo switch, and any answer other than ACCEPT counts as no.
        if (REPLIES.remove(requestId)) {
            reply(r.from(), p, answer == GestureAnswerPacket.ACCEPT);
            return;
        }
        switch (answer) {
            case GestureAnswerPacket.ACCEPT -> {
                // Both players are checked again because the invitation may be up to 200 ticks
                // old; any reason is shown to both of them.
                String why = r.from().hasDisconnected() ? "Parti" : refusal(r.from(), true);
                if (why == null) why = refusal(p, true);
                if (why == null && r.from().distanceToSqr(p) > DUO_RANGE * DUO_RANGE) why = "Trop loin";
                if (why != null) {
                    SocialToasts.error(p, r.def().name(), why);
                    SocialToasts.error(r.from(), r.def().name(), why);
                    return;
                }
                startDuo(r.from(), p, r.def());
            }
            case GestureAnswerPacket.BLOCK -> {
                // Blocking also refuses the invitation; the block toast appears only when
                // GestureStore.block returns true.
                if (GestureStore.block(p.getUUID(), r.from().getUUID())) {
                    SocialToasts.show(p, "⛔", "Gestes de " + r.from().getGameProfile().getName() + " bloques",
                            "/rank geste debloquer " + r.from().getGameProfile().getName() + " pour annuler",
                            SocialToasts.INFO, false);
                }
                SocialToasts.error(r.from(), r.def().name(), name + " a refuse");
            }
            default -> SocialToasts.error(r.from(), r.def().name(), name + " a refuse");
        }
    }

    /** Lance un duo : {@code a} rejoint {@code b} a la distance du geste, face a face. */
    private static void startDuo(ServerPlayer a, ServerPlayer b, GestureDefs.Def def) {
        // Carries go to GestureCarry and skip all the placement below.
        if (def.script() == GestureDefs.Script.PORTER) {
            GestureCarry.start(a, b, def);
            return;
        }
        // Plain looping solos of both players are aborted first, so their display and seats are
        // released before the duo Actives take their place.
        endLoopingSolo(a);
        endLoopingSolo(b);
        long now = now(a);
        Vec3 bp = b.position();
        // a's spot lies on the line from b toward a at the gesture's distance (1 block by
        // default), using +Z if they share a spot: b at (0,64,0), a at (3,64,4), distance 1 gives
        // dir (0.6,0,0.8) and target (0.6,64,0.8).
        Vec3 dir = new Vec3(a.getX() - bp.x, 0, a.getZ() - bp.z);
        if (dir.lengthSqr() < 1e-6) dir = new Vec3(0, 0, 1);
        dir = dir.normalize();
        double dist = def.distance() > 0 ? def.distance() : 1.0;
        Vec3 want = bp.add(dir.scale(dist));
        // Ground is searched from 1 block below to 0.6 above b's height; without any, a stays
        // where it stands.
        Vec3 feet = ground(a, want.x, bp.y, want.z, 1.0, 0.6);
        if (feet == null) feet = a.position();
        // atan2 gives the mathematical angle toward b, and subtracting 90 turns it into Minecraft
        // yaw, so b straight along +Z gives 0; b faces the opposite way.
        float yawA = (float) (Mth.atan2(bp.z - feet.z, bp.x - feet.x) * (180.0 / Math.PI)) - 90f;
        float yawB = Mth.wrapDegrees(yawA + 180f);
        // Walk time assumes 0.2 blocks per tick, clamped between the gesture's stepTicks (at least
        // 1) and 16: a 1.0-block walk gives 5 ticks when stepTicks is 5 or less.
        int walk = Mth.clamp((int) Math.ceil(a.position().distanceTo(feet) / 0.2), Math.max(1, def.stepTicks()), 16);
        // Align packets aim at arrival after the walk, and the clip starts 3 ticks later: now 1000
        // with walk 5 gives arrive 1008 and start 1011.
        long arrive = now + 3 + walk;
        long start = arrive + 3;

        Active x = new Active(a, def);
        Active y = new Active(b, def);
        x.partner = y;
        y.partner = x;
        x.anchor = feet;
        // a is anchored at the spot it walks to and b where it stands; onServerTick only checks
        // movement from 4 ticks after start (anchorAt).
        y.anchor = bp;
        x.anchorAt = y.anchorAt = start;
        long end = def.duration() > 0 && !def.loops() ? start + def.duration() : -1;
        // Both share one end tick; startGame resets it to -1 for mini-games, which set it later
        // through duelOver.
        x.endAt = y.endAt = end;
        ACTIVE.put(a.getUUID(), x);
        ACTIVE.put(b.getUUID(), y);
        send(a, new GestureAlignPacket(1, feet.x, feet.y, feet.z, yawA, arrive, -1L, false));
        send(b, new GestureAlignPacket(1, bp.x, bp.y, bp.z, yawB, arrive, -1L, false));
        // Mini-game scripts hold an idle clip after the entry clip; other duos have no follow-up.
        String idle = idleClip(def.script());
        broadcastStart(x, def.clip(), "initiator", start, idle, yawA);
        broadcastStart(y, def.clip(), "partner", start, idle, yawB);
        // Sets up the mini-game when the script has one, timed from the same start tick as the
        // clips.
        startGame(x, y, start);
        if (GestureDefs.TRINQUER.equals(def.id())) RoleShows.onToast(a, b);
        if (def.script() == GestureDefs.Script.DEMANDE) {
            // Le partenaire repond oui ou non pendant que l'autre attend a genoux.
            int id = newRequestId();
            // The answer prompt is kept as a Pending from a to b, and REPLIES marks it so onAnswer
            // sends it to reply instead of starting another duo.
            PENDING.put(id, new Pending(id, a, b, def, now + PROMPT_TICKS));
            REPLIES.add(id);
            send(b, new GesturePromptPacket(GesturePromptPacket.SHOW, id, a.getUUID(), a.getGameProfile().getName(),
                    GestureDefs.DEMANDE_REPONSE, PROMPT_TICKS));
        }
    }

    /** Reponse a une demande en mariage : clip oui ou non pour les deux, puis fin du duo. */
    private static void reply(ServerPlayer from, ServerPlayer p, boolean yes) {
        Active x = ACTIVE.get(from.getUUID());
        // Ignored unless from's current gesture is still a duo with p.
        if (x == null || x.partner == null || x.partner.player != p) return;
        long at = now(p) + 3;
        for (Active s : new Active[]{x, x.partner}) {
            s.yes = yes;
            broadcastStart(s, yes ? GestureDefs.CLIP_DEMANDE_OUI : GestureDefs.CLIP_DEMANDE_NON, s.role, at, "", s.yaw);
            // The duo now ends a fixed time after the answer clip, and yes stays stored so duoDone
            // can pass the proposal on.
            s.endAt = at + (yes ? GestureDefs.DEMANDE_OUI_TICKS : GestureDefs.DEMANDE_NON_TICKS);
        }
    }

    /** Fin d'un duo arrive a son terme : badges, partenaires, suites. */
    private static void duoDone(Active x) {
        Active y = x.partner;
        if (y == null) return;
        // Puts the initiator in x: duel side 0, or otherwise the Active whose role is not
        // "partner", so badges and proposals always get (initiator, partner).
        if (x.duel != null ? x.duel.p[0] != x : "partner".equals(x.role)) {
            Active t = x;
            x = y;
            y = t;
        }
        ServerPlayer a = x.player, b = y.player;
        // Links are cut before finishing, so neither finish nor a later tick tries to end the
        // partner again.
        x.partner = null;
        y.partner = null;
        finish(x);
        // The partner is finished only if still current, for example not already replaced by a new
        // gesture.
        if (ACTIVE.get(b.getUUID()) == y) finish(y);
        if (server != null) {
            GestureBadges.onShared(server, a, b, x.def.id());
            // The shared perfect badge needs both sides to have reported a contact inside the
            // window.
            if (x.perfect && y.perfect) GestureBadges.onShared(server, a, b, GestureStore.P_PERFECT);
        }
        if (x.def.script() == GestureDefs.Script.DEMANDE && x.yes) MarriageService.propose(a, b);
        // A finished PFC always offers a rematch, whatever the result.
        if (x.def.script() == GestureDefs.Script.PFC) offerRematch(a, b, x.def);
    }

    /** Fin d'un PFC : chacun recoit une carte « Revanche ? » (le meme id pour les deux). */
    private static void offerRematch(ServerPlayer a, ServerPlayer b, GestureDefs.Def def) {
        if (a.hasDisconnected() || b.hasDisconnected()) return;
        int id = newRequestId();
        // One Rematch record and one id serve both cards, which expire PFC_REMATCH_TICKS later.
        REMATCHES.put(id, new Rematch(id, a, b, def, now(a) + GestureDefs.PFC_REMATCH_TICKS, null));
        send(a, new GesturePromptPacket(GesturePromptPacket.SHOW, id, b.getUUID(), b.getGameProfile().getName(),
                def.id(), GestureDefs.PFC_REMATCH_TICKS, GesturePromptPacket.INFO_REMATCH));
        send(b, new GesturePromptPacket(GesturePromptPacket.SHOW, id, a.getUUID(), a.getGameProfile().getName(),
                def.id(), GestureDefs.PFC_REMATCH_TICKS, GesturePromptPacket.INFO_REMATCH));
    }

    /**
     * Reponse a une revanche : le premier oui attend l'autre (sa carte devient « X veut une revanche »),
     * le second relance le duel, dans les memes roles ; un non ferme la carte de l'autre. Faux si {@code requestId} n'est pas
     * une revanche de {@code p}.
     */
    private static boolean rematchAnswer(ServerPlayer p, int requestId, int answer) {
        Rematch r = REMATCHES.get(requestId);
        // Returns false for ids that are not a rematch involving p, so onAnswer can try other
        // handlers.
        if (r == null || (r.a() != p && r.b() != p)) return false;
        ServerPlayer o = r.a() == p ? r.b() : r.a();
        String name = p.getGameProfile().getName();
        // p's own card is closed whatever the answer.
        send(p, new GesturePromptPacket(GesturePromptPacket.CLOSE, requestId, o.getUUID(), o.getGameProfile().getName(),
                r.def().id(), GesturePromptPacket.R_ANSWERED));
        if (answer != GestureAnswerPacket.ACCEPT) {
            REMATCHES.remove(requestId);
            send(o, new GesturePromptPacket(GesturePromptPacket.CLOSE, requestId, p.getUUID(), name, r.def().id(),
                    GesturePromptPacket.R_CANCELLED));
            return true;
        }
        // The first yes stores p as wants and shows o's card again with the time left (at least 1
        // tick), flagged as wanted by the other player.
        if (r.wants() == null) {
            REMATCHES.put(requestId, new Rematch(r.id(), r.a(), r.b(), r.def(), r.expires(), p));
            send(o, new GesturePromptPacket(GesturePromptPacket.SHOW, requestId, p.getUUID(), name, r.def().id(),
                    (int) Math.max(1, r.expires() - now(p)),
                    GesturePromptPacket.INFO_REMATCH | GesturePromptPacket.INFO_REMATCH_WANTED));
            return true;
        }
        // A repeated yes from the same player changes nothing beyond closing its card again.
        if (r.wants() == p) return true;
        REMATCHES.remove(requestId);
        String why = o.hasDisconnected() ? "Parti" : refusal(o, true);
        if (why == null) why = refusal(p, true);
        if (why == null && o.distanceToSqr(p) > DUO_RANGE * DUO_RANGE) why = "Trop loin";
        if (why != null) {
            SocialToasts.error(p, r.def().name(), why);
            SocialToasts.error(o, r.def().name(), why);
            return true;
        }
        SocialToasts.show(o, r.def().glyph(), name + " accepte !", "Revanche !", r.def().color(), false);
        // The rematch restarts with the original a as initiator, whoever accepted last.
        startDuo(r.a(), r.b(), r.def());
        return true;
    }

    private static void perfect(ServerPlayer p, Active a) {
        if (a == null || a.partner == null || !a.def.hasPerfect()) return;
        // Contact counts as perfect if reported within 2 ticks either side of the definition's
        // window, measured from clip start: a window of 20..24 accepts 18..26; once set, later
        // reports never clear it.
        long rel = now(p) - a.clipStart;
        if (rel >= a.def.perfectFrom() - 2 && rel <= a.def.perfectTo() + 2) a.perfect = true;
    }

    // ----- mini-jeux de duo -----

    /** Temps de jeu du bras de fer (la duree que le client prend par defaut). */
    static final int ARM_TICKS = 400;
    /** Avance, en fleches justes, qui gagne le bras de fer avant la fin du temps. */
    static final int ARM_LEAD = 10;
    /** Evenements de la poignee secrete (meme vocabulaire que le client). */
    static final int SIMON_GOOD = 1, SIMON_TURN = 2, SIMON_MISS = 3, SIMON_LATE = 4, SIMON_RECORD = 5, SIMON_START = 6;
    /** Evenements de la roulette (meme vocabulaire que le client). */
    static final int CANON_TURN = 0, CANON_FIRE = 1, CANON_CLIC = 2, CANON_BOUM = 3;

    /**
     * Shared randomness for arm-wrestling seeds, PFC timeout signs, the loser of the mock battle
     * and the loaded chamber.
     */
    private static final java.util.Random RNG = new java.util.Random();

    /**
     * Un mini-jeu entre les deux joueurs d'un duo : {@code p[0]} a lance le duo (initiator),
     * {@code p[1]} l'a accepte (partner). Le serveur tient le score et juge les entrees.
     */
    static final class Duel {
        /**
         * The duel's own request id; PFC sign prompts carry it, and pfcPick accepts a sign only
         * when the id matches.
         */
        final int id = newRequestId();
        final Active[] p;
        final GestureDefs.Script script;
        /** Prochaine etape programmee (tick de jeu), -1 = aucune. */
        long at = -1;
        /**
         * Step within the script: PFC 0 picking, 1 throwing, 2 between rounds; mock battle 0
         * fighting, 1 playing dead; roulette 0 waiting for a shot, 1 shot in flight.
         */
        int phase;
        /** Depart et fin du temps de jeu. */
        long go, end;
        /** Partie jouee : plus d'entree, le duo finit a {@code endAt}. */
        boolean over;
        /** PFC : manche en cours. */
        int round;
        /** PFC : manches gagnees ; bras de fer : fleches justes. */
        final int[] score = new int[2];
        /** PFC : signe choisi (0 = pas encore) et delais depasses. */
        final int[] sign = new int[2], missed = new int[2];
        /** Bras de fer : bloque jusqu'a (faute). */
        final long[] block = new long[2];
        /** Corde : battements deja joues, par joueur. */
        final long[][] beats = new long[2][2];
        /** Bras de fer, corde : avantage vu par l'initiator (-1..1). */
        float adv;
        /** Bras de fer : suite de fleches ; poignee : suite de gestes. */
        byte[] seq;
        /** Poignee : longueur de la suite, position, joueur au tour, record du couple, dernier geste. */
        int len, idx, turn, record, last = -1, event;
        /**
         * True when replaying a stored handshake: the server plays the moves itself and ignores
         * player input.
         */
        boolean replay;
        /** Roulette : chambre chargee, coup en cours, vise l'autre, retourner encore possible. */
        int loaded, shot;
        boolean aimedOther;
        /**
         * Each player may turn the cannon on the other once per game.
         */
        final boolean[] flip = {true, true};
        /** Echeance du choix (poignee, roulette, PFC). */
        long deadline;

        /**
         * The script comes from the initiator's definition; both Actives of a duo are built with
         * the same definition.
         */
        Duel(Active a, Active b) {
            p = new Active[]{a, b};
            script = a.def.script();
        }

        /**
         * Any Active other than p[0] counts as side 1.
         */
        int side(Active a) {
            return a == p[0] ? 0 : 1;
        }

        String name(int i) {
            return p[i].player.getGameProfile().getName();
        }
    }

    /** Le clip qui tient entre deux actions d'un mini-jeu (joue apres le clip d'entree). */
    private static String idleClip(GestureDefs.Script s) {
        return switch (s) {
            case CORDE -> GestureDefs.CLIP_CORDE_GARDE;
            case SIMON -> GestureDefs.CLIP_SIMON_ATTENTE;
            case CANON -> GestureDefs.CLIP_CANON_TENIR;
            default -> "";
        };
    }

    private static GestureStatePacket fx(Active a, String type, String role, long tick, String next, int fade,
                                         float turn, float pivot) {
        return new GestureStatePacket(GestureStatePacket.FX, a.player.getId(), type, role, tick, next, fade,
                Float.NaN, false, 0, 0, 0, turn, pivot);
    }

    private static String baseRole(int i) {
        return i == 0 ? "initiator" : "partner";
    }

    /** Lance le mini-jeu d'un duo qui vient de demarrer (clip d'entree au tick {@code start}). */
    private static void startGame(Active x, Active y, long start) {
        GestureDefs.Script s = x.def.script();
        // Other scripts have no mini-game and keep the endAt set by startDuo.
        if (s != GestureDefs.Script.PFC && s != GestureDefs.Script.BATAILLE && s != GestureDefs.Script.BRAS_DE_FER
                && s != GestureDefs.Script.CORDE && s != GestureDefs.Script.SIMON && s != GestureDefs.Script.CANON) {
            return;
        }
        Duel d = new Duel(x, y);
        x.duel = d;
        y.duel = d;
        // Mini-games clear the fixed end; the duo then ends only at the endAt later set by
        // duelOver.
        x.endAt = -1;
        y.endAt = -1;
        switch (s) {
            case PFC -> {
                d.round = 1;
                pfcOpen(d, start);
            }
            // The fight clip runs for the definition's duration before batailleTick picks a loser.
            case BATAILLE -> d.at = start + x.def.duration();
            case BRAS_DE_FER -> {
                d.seq = new byte[GestureDefs.ARM_SEQ];
                // One random seed builds the arrow sequence here; it goes to each client in the
                // fade slot of the fx packet, with the opponent's name in next.
                int seed = RNG.nextInt(Integer.MAX_VALUE);
                GestureDefs.armSequence(seed, d.seq);
                // Arrow presses count only from go, after the countdown, until end = go + 400
                // ticks.
                d.go = start + GestureDefs.ARM_COUNT_TICKS;
                d.end = d.go + ARM_TICKS;
                for (int i = 0; i < 2; i++) {
                    send(d.p[i].player, fx(d.p[i], "arm_qte", baseRole(i), d.go, d.name(1 - i), seed, ARM_TICKS, 0f));
                }
                armAdv(d);
            }
            case CORDE -> {
                // Pulling opens after the entry clip and the countdown, and runs for CORDE_LIMIT
                // ticks before duelTick decides by advantage.
                d.go = start + GestureDefs.CORDE_ENTRY_TICKS + GestureDefs.CORDE_COUNT_TICKS;
                d.end = d.go + GestureDefs.CORDE_LIMIT;
                for (int i = 0; i < 2; i++) {
                    send(d.p[i].player, fx(d.p[i], "rope_qte", baseRole(i), d.go, d.name(1 - i), 1000,
                            GestureDefs.CORDE_LIMIT, 0f));
                }
                ropeAdv(d);
            }
            case SIMON -> {
                // The pair's stored sequence, if it has at least SIMON_MIN_RECORD moves, gives the
                // record length to beat.
                GestureStore.Poignee rec = storedPoignee(x.player, y.player);
                d.record = rec == null ? 0 : rec.seq().length;
                d.seq = new byte[GestureDefs.SIMON_MAX];
                d.go = start + GestureDefs.SIMON_ENTRY_TICKS;
                // A replay copies the stored sequence (capped at SIMON_MAX) for simonTick to play
                // from go; otherwise the initiator (turn 0) starts an empty sequence with
                // SIMON_TIME to add the first move.
                if (GestureDefs.POIGNEE_REJOUER.equals(x.def.id()) && rec != null) {
                    d.replay = true;
                    d.len = Math.min(rec.seq().length, GestureDefs.SIMON_MAX);
                    System.arraycopy(rec.seq(), 0, d.seq, 0, d.len);
                    d.at = d.go;
                    d.deadline = d.go;
                } else {
                    d.event = SIMON_START;
                    d.deadline = d.go + GestureDefs.SIMON_TIME;
                }
                simonSend(d, -1);
            }
            case CANON -> {
                // The loaded chamber is drawn from 0 to CANON_SHOTS - 1; shot starts at 0 and the
                // initiator fires first.
                d.loaded = RNG.nextInt(GestureDefs.CANON_SHOTS);
                d.go = start + GestureDefs.CANON_ENTRY_TICKS;
                d.deadline = d.go + GestureDefs.CANON_TIME;
                d.event = CANON_TURN;
                canonSend(d);
            }
            default -> { }
        }
    }

    /** Entree d'un joueur dans son mini-jeu (fleche, traction, geste de poignee, coup de roulette). */
    private static void duelInput(ServerPlayer p, Active a, int action, int arg) {
        Duel d = a == null ? null : a.duel;
        // Input is ignored once the game is over or the duo has split, and each script accepts
        // only its own action code.
        if (d == null || d.over || a.partner == null) {
            logRefusal(p, a == null ? "" : a.def.id(), "input " + action + " ignored");
            return;
        }
        int i = d.side(a);
        long now = now(p);
        switch (d.script) {
            case BRAS_DE_FER -> { if (action == GestureRequestPacket.ARROW) armInput(d, i, arg, now); }
            case CORDE -> { if (action == GestureRequestPacket.ROPE) ropeInput(d, i, arg, now); }
            case SIMON -> { if (action == GestureRequestPacket.SIMON) simonInput(d, i, arg, now); }
            case CANON -> { if (action == GestureRequestPacket.CANON) canonInput(d, i, arg, now); }
            default -> { }
        }
    }

    /** Etapes programmees et echeances du mini-jeu. */
    private static void duelTick(Duel d, long now) {
        switch (d.script) {
            case PFC -> pfcTick(d, now);
            case BATAILLE -> batailleTick(d, now);
            case BRAS_DE_FER -> { if (!d.over && now > d.end) armEnd(d, leader(d), now); }
            // When time runs out on the rope, a positive advantage means the initiator wins, a
            // negative one the partner, and exactly 0 a draw.
            case CORDE -> { if (!d.over && now > d.end) ropeEnd(d, d.adv > 0 ? 0 : d.adv < 0 ? 1 : -1, now); }
            case SIMON -> simonTick(d, now);
            case CANON -> canonTick(d, now);
            default -> { }
        }
    }

    /** Le joueur devant au score (0 ou 1), -1 a egalite. */
    private static int leader(Duel d) {
        // Compares scores only, so equal scores give -1 whatever the timing.
        return d.score[0] > d.score[1] ? 0 : d.score[1] > d.score[0] ? 1 : -1;
    }

    /**
     * Fin de partie : le duo finit a {@code endAt} et chacun apprend le resultat ({@code w} : gagnant,
     * -1 egalite, -2 pas de vainqueur a annoncer). Le PFC ajoute le score, vu de chaque cote.
     */
    private static void duelOver(Duel d, int w, long endAt, String why) {
        // Marks the game over and clears the next step so no tick handler acts again; endAt
        // becomes the duo's end on both sides.
        d.over = true;
        d.at = -1;
        for (int i = 0; i < 2; i++) {
            Active a = d.p[i];
            a.endAt = endAt;
            // w = -2 ends without any result toast.
            if (w == -2) continue;
            String o = d.name(1 - i);
            // The PFC score is shown from each player's side: 2-1 for the winner, 1-2 for the
            // loser.
            String score = d.script == GestureDefs.Script.PFC ? " " + d.score[i] + "-" + d.score[1 - i] : "";
            notice(a.player, a.def, (w < 0 ? "Egalite avec " + o : w == i ? "Victoire contre " + o
                    : "Defaite contre " + o) + score + (why == null ? "" : " " + why));
        }
    }

    // PFC : manches au meilleur de PFC_TARGET_WINS, PFC_MAX_ROUNDS au plus, PFC_MAX_TIMEOUTS oublis = forfait.

    private static void pfcOpen(Duel d, long from) {
        d.phase = 0;
        d.sign[0] = 0;
        d.sign[1] = 0;
        // A round opens with both signs cleared and PFC_PICK_TICKS to choose.
        d.deadline = from + GestureDefs.PFC_PICK_TICKS;
        pfcSend(d);
    }

    private static void pfcSend(Duel d) {
        for (int i = 0; i < 2; i++) {
            ServerPlayer me = d.p[i].player, o = d.p[1 - i].player;
            // Each side learns the round, both scores, whether the opponent has picked (not which
            // sign) and its own sign.
            int info = GesturePromptPacket.pfcInfo(d.round, d.score[i], d.score[1 - i], GestureDefs.PFC_TARGET_WINS,
                    d.sign[1 - i] != 0, d.sign[i]);
            send(me, new GesturePromptPacket(GesturePromptPacket.PFC_PICK, d.id, o.getUUID(),
                    o.getGameProfile().getName(), GestureDefs.PFC, (int) Math.max(1, d.deadline - now(me)), info));
        }
    }

    /** Le signe choisi (reponse PICK + signe) ; faux si {@code requestId} n'est pas la partie de {@code p}. */
    private static boolean pfcPick(ServerPlayer p, int requestId, int sign) {
        Active a = ACTIVE.get(p.getUUID());
        Duel d = a == null ? null : a.duel;
        if (d == null || d.id != requestId || d.script != GestureDefs.Script.PFC) return false;
        int i = d.side(a);
        // Returns true even when the pick is ignored (game over, wrong phase, already picked, sign
        // outside 1..3), so the answer is used up here.
        if (d.over || d.phase != 0 || d.sign[i] != 0 || sign < 1 || sign > 3) return true;
        d.sign[i] = sign;
        pfcSend(d);
        // The second pick throws at once, without waiting for the deadline.
        if (d.sign[1 - i] != 0) pfcThrow(d, now(p));
        return true;
    }

    /** Les deux signes sont la : decompte, puis chacun montre le sien. */
    private static void pfcThrow(Duel d, long now) {
        d.phase = 1;
        long at = now + 3;
        for (int i = 0; i < 2; i++) {
            Active a = d.p[i];
            // The entry clip plays again as the countdown, followed by the throw clip for the
            // chosen sign.
            broadcastStart(a, a.def.clip(), baseRole(i), at, GestureDefs.PFC_THROWS[d.sign[i]], a.yaw);
        }
        // The round is judged once countdown, throw and reveal have passed.
        d.at = at + GestureDefs.PFC_COUNT_TICKS + GestureDefs.PFC_THROW_TICKS + GestureDefs.PFC_REVEAL_TICKS;
    }

    private static void pfcTick(Duel d, long now) {
        if (d.over) return;
        if (d.phase == 0 && now >= d.deadline) {
            // Signe au hasard pour qui n'a pas choisi ; au second oubli, forfait.
            for (int i = 0; i < 2; i++) {
                if (d.sign[i] != 0) continue;
                d.missed[i]++;
                d.sign[i] = 1 + RNG.nextInt(3);
            }
            // Timeouts add up across rounds; if both players reach the limit it is a draw,
            // otherwise the other player wins.
            boolean out0 = d.missed[0] >= GestureDefs.PFC_MAX_TIMEOUTS, out1 = d.missed[1] >= GestureDefs.PFC_MAX_TIMEOUTS;
            if (out0 || out1) {
                pfcEnd(d, out0 && out1 ? -1 : out0 ? 1 : 0, now, "(forfait : " + GestureDefs.PFC_MAX_TIMEOUTS + " oublis)");
                return;
            }
            pfcThrow(d, now);
            return;
        }
        // Outside picking, only a due scheduled step does anything.
        if (d.at < 0 || now < d.at) return;
        // Phase 2 is the pause after a result; when it is due, the next round opens.
        if (d.phase == 2) {
            d.round++;
            pfcOpen(d, now);
            d.at = -1;
            return;
        }
        // Pierre (1) bat ciseaux (3), feuille (2) bat pierre, ciseaux bat feuille.
        int diff = Math.floorMod(d.sign[0] - d.sign[1], 3);
        // floorMod keeps diff in 0..2: rock 1 against scissors 3 gives (1 - 3) mod 3 = 1, so side
        // 0 wins; 2 means side 1 wins.
        int w = diff == 0 ? -1 : diff == 1 ? 0 : 1;
        long next = now + GestureDefs.PFC_REVEAL_TICKS;
        if (w >= 0) {
            d.score[w]++;
            long at = now + 3;
            for (int i = 0; i < 2; i++) {
                broadcastStart(d.p[i], i == w ? GestureDefs.CLIP_PFC_WIN : GestureDefs.CLIP_PFC_LOSE, baseRole(i), at, "",
                        d.p[i].yaw);
            }
            // A decided round adds result clips and waits PFC_RESULT_TICKS after them; a draw
            // waits only PFC_REVEAL_TICKS.
            next = at + GestureDefs.PFC_RESULT_TICKS;
        }
        // The match ends at the target wins or the round cap, and leader decides the winner, a
        // draw on equal scores.
        if ((w >= 0 && d.score[w] >= GestureDefs.PFC_TARGET_WINS) || d.round >= GestureDefs.PFC_MAX_ROUNDS) {
            pfcEnd(d, leader(d), next, null);
            return;
        }
        // Otherwise wait in phase 2, and send the state again so clients see the new score.
        d.phase = 2;
        d.at = next;
        pfcSend(d);
    }

    /** Fin du match ({@code w} : gagnant, -1 egalite) : la roue se ferme chez les deux. */
    private static void pfcEnd(Duel d, int w, long endAt, String why) {
        for (int i = 0; i < 2; i++) {
            // Closes the sign wheel on both sides, using the duel id as the prompt id.
            send(d.p[i].player, new GesturePromptPacket(GesturePromptPacket.CLOSE, d.id, d.p[i].player.getUUID(), "", "",
                    GesturePromptPacket.R_ANSWERED));
        }
        duelOver(d, w, endAt, why);
    }

    // Bataille pour rire : apres le combat, l'un fait le mort, l'autre rit.

    private static void batailleTick(Duel d, long now) {
        if (d.at < 0 || now < d.at) return;
        GestureDefs.Def dead = GestureDefs.get(GestureDefs.FAIRE_LE_MORT);
        GestureDefs.Def laugh = GestureDefs.get(GestureDefs.RIRE);
        long at = now + 3;
        if (d.phase == 0) {
            // loaded is reused here to hold the losing side, drawn at random.
            d.loaded = RNG.nextInt(2);
            Active lo = d.p[d.loaded], wi = d.p[1 - d.loaded];
            broadcastStart(lo, dead.clip(), "initiator", at, "", lo.yaw);
            broadcastStart(wi, laugh.clip(), "initiator", at, "", wi.yaw);
            d.phase = 1;
            // The second stage comes when the play-dead clip ends.
            d.at = at + dead.duration();
            return;
        }
        Active lo = d.p[d.loaded];
        broadcastStart(lo, dead.exitClip(), "initiator", at, "", lo.yaw);
        // Only the loser plays an exit clip; the duo ends when it finishes, with no result toast.
        duelOver(d, -2, at + dead.exitTicks(), null);
    }

    // Bras de fer : la meme suite de fleches pour les deux ; une fleche juste avance, une faute bloque.

    private static void armAdv(Duel d) {
        // The advantage goes to both players and everyone tracking them.
        for (Active a : d.p) broadcast(a.player, fx(a, "arm_adv", "", 0L, "", 0, d.adv, 0f));
    }

    private static void armInput(Duel d, int i, int arg, long now) {
        if (now < d.go || now > d.end) return;
        int want = d.score[i];
        // A press counts only when the player is not blocked and its low two bits match the next
        // arrow of the shared sequence at the player's own progress.
        if (now >= d.block[i] && (arg & 3) == GestureDefs.armArrow(d.seq, want)) {
            d.score[i]++;
            // Advantage is the score gap over ARM_LEAD, clamped to -1..1: 7 against 3 gives 0.4.
            d.adv = Mth.clamp((d.score[0] - d.score[1]) / (float) ARM_LEAD, -1f, 1f);
            armAdv(d);
            // Leading by ARM_LEAD (10) arrows wins before the time is up.
            if (Math.abs(d.score[0] - d.score[1]) >= ARM_LEAD) {
                armEnd(d, i, now);
                return;
            }
            // The upper bits carry the client's index; when it matches the index just played, no
            // correction is sent.
            if ((arg >> 2) == want) return;
        } else if (now >= d.block[i]) {
            // A wrong arrow blocks input for ARM_MISS_TICKS; presses during a block do not extend
            // it.
            d.block[i] = now + GestureDefs.ARM_MISS_TICKS;
        }
        // Sends the player its block end and score, to bring its client back in line.
        send(d.p[i].player, fx(d.p[i], "arm_me", "", d.block[i], "", d.score[i], 0f, 0f));
    }

    /** {@code w} : gagnant, -1 egalite. */
    private static void armEnd(Duel d, int w, long now) {
        // The final bar snaps fully to the winner's side, or to the centre on a draw.
        d.adv = w < 0 ? 0f : w == 0 ? 1f : -1f;
        armAdv(d);
        long at = now + 3;
        for (int i = 0; i < 2; i++) broadcastStart(d.p[i], GestureDefs.CLIP_BRAS_FIN, baseRole(i), at, "", d.p[i].yaw);
        duelOver(d, w, at + GestureDefs.BRAS_FIN_TICKS, null);
    }

    // Tir a la corde : une traction par battement, forte dans la fenetre, faible hors rythme, glissade
    // sur la mauvaise touche.

    private static void ropeAdv(Duel d) {
        for (int i = 0; i < 2; i++) {
            Active a = d.p[i];
            // The opponent's entity id goes in the fade slot, and 1f in the pivot slot.
            broadcast(a.player, fx(a, "rope_adv", "", 0L, "", d.p[1 - i].player.getId(), d.adv, 1f));
        }
    }

    private static void ropeInput(Duel d, int i, int arg, long now) {
        // Pulls are accepted from 5 ticks before go.
        if (now < d.go - 5 || now > d.end) return;
        // Packed input: bit 0 key, bits 1-7 beat index, bits 8 and up the timing offset plus 16;
        // arg 0x1305 gives key 1, beat 2, offset 3.
        int key = arg & 1, beat = (arg >> 1) & 127, off = (arg >> 8) - 16;
        if (beat > GestureDefs.CORDE_LAST) return;
        // Beats played are kept in a 128-bit set of two longs, so each beat counts once per
        // player: beat 70 sets bit 6 of the second long.
        long bit = 1L << (beat & 63);
        if ((d.beats[i][beat >> 6] & bit) != 0) return;
        d.beats[i][beat >> 6] |= bit;
        // A wrong key slips backward, the right key within CORDE_WINDOW pulls strongly, otherwise
        // weakly.
        float pull = key != GestureDefs.cordeKey(beat) ? -GestureDefs.CORDE_SLIP
                : Math.abs(off) <= GestureDefs.CORDE_WINDOW ? GestureDefs.CORDE_STRONG : GestureDefs.CORDE_WEAK;
        // Positive advantage favours the initiator, so the partner's pull is negated.
        d.adv = Mth.clamp(d.adv + (i == 0 ? pull : -pull), -1f, 1f);
        ropeAdv(d);
        // Reaching 0.999 either way wins before time runs out.
        if (Math.abs(d.adv) >= 0.999f) ropeEnd(d, d.adv > 0 ? 0 : 1, now);
    }

    private static void ropeEnd(Duel d, int w, long now) {
        long at = now + 3;
        // A draw plays no result clips.
        if (w < 0) {
            duelOver(d, -1, at, null);
            return;
        }
        broadcastStart(d.p[w], GestureDefs.CLIP_CORDE_VICTOIRE, baseRole(w), at, "", d.p[w].yaw);
        broadcastStart(d.p[1 - w], GestureDefs.CLIP_CORDE_DEFAITE, baseRole(1 - w), at, "", d.p[1 - w].yaw);
        // The duo ends when the longer of the two result clips finishes.
        duelOver(d, w, at + Math.max(GestureDefs.CORDE_VICTOIRE_TICKS, GestureDefs.CORDE_DEFAITE_TICKS), null);
    }

    // Poignee secrete : chacun son tour refait la suite et ajoute un geste ; une suite de
    // SIMON_MIN_RECORD gestes ou plus qui bat le record du couple est enregistree.

    static GestureStore.Poignee storedPoignee(ServerPlayer a, ServerPlayer b) {
        GestureStore.Poignee rec = GestureStore.poignee(a.getUUID(), b.getUUID());
        // Stored sequences shorter than SIMON_MIN_RECORD count as none.
        return rec != null && rec.seq().length >= GestureDefs.SIMON_MIN_RECORD ? rec : null;
    }

    /** L'etat complet a chacun ; {@code resyncFor} (0/1) ajoute le drapeau de recalage pour ce joueur. */
    private static void simonSend(Duel d, int resyncFor) {
        StringBuilder seq = new StringBuilder(d.len);
        // Moves are written as letters, 0 as 'A', 1 as 'B' and so on.
        for (int k = 0; k < d.len; k++) seq.append((char) ('A' + d.seq[k]));
        for (int i = 0; i < 2; i++) {
            // Packing: len bits 0-5, idx 6-11, record 12-17 (capped at 63), turn flag 18 (never
            // set during replay), event 19-22, last + 1 in 23-25, replay 26, resync 27.
            int packed = (d.len & 63) | ((d.idx & 63) << 6) | ((Math.min(63, d.record) & 63) << 12)
                    | ((d.turn == i && !d.replay ? 1 : 0) << 18) | ((d.event & 15) << 19) | (((d.last + 1) & 7) << 23)
                    | ((d.replay ? 1 : 0) << 26) | ((resyncFor == i ? 1 : 0) << 27);
            send(d.p[i].player, fx(d.p[i], "simon", d.name(1 - i), d.deadline, seq.toString(), packed, 0f, 0f));
        }
    }

    /** Les deux font le geste {@code code} ensemble, puis se remettent en attente. */
    private static void simonMove(Duel d, int code, long at) {
        for (int i = 0; i < 2; i++) {
            broadcastStart(d.p[i], GestureDefs.SIMON_CLIPS[code], baseRole(i), at, GestureDefs.CLIP_SIMON_ATTENTE,
                    d.p[i].yaw);
        }
    }

    private static void simonInput(Duel d, int i, int arg, long now) {
        // Only the player on turn may play, never during a replay, and no later than SIMON_MARGIN
        // after the deadline.
        if (d.replay || i != d.turn || now > d.deadline + GestureDefs.SIMON_MARGIN) return;
        // The low three bits are the move, the rest the position the client believes it has
        // reached.
        int code = arg & 7, pos = arg >> 3;
        if (code >= GestureDefs.SIMON_CLIPS.length) return;
        // A position mismatch is not a miss; the player gets a full resync state instead.
        if (pos != d.idx) {
            simonSend(d, i);
            return;
        }
        d.last = code;
        // While repeating the sequence a wrong move ends the game; past its end, any move becomes
        // the new addition.
        if (d.idx < d.len && d.seq[d.idx] != code) {
            simonEnd(d, SIMON_MISS, now);
            return;
        }
        simonMove(d, code, now + 3);
        // Each accepted move gives SIMON_TIME more for the next one.
        d.deadline = now + GestureDefs.SIMON_TIME;
        if (d.idx < d.len) {
            d.idx++;
            d.event = SIMON_GOOD;
        } else {
            // Appends the new move, then passes the turn with the position back at 0; filling
            // SIMON_MAX ends the game at once.
            d.seq[d.len++] = (byte) code;
            if (d.len >= GestureDefs.SIMON_MAX) {
                simonEnd(d, SIMON_RECORD, now);
                return;
            }
            d.idx = 0;
            d.turn = 1 - d.turn;
            d.event = SIMON_TURN;
        }
        simonSend(d, -1);
    }

    private static void simonTick(Duel d, long now) {
        if (d.over) return;
        if (!d.replay) {
            // Live play only watches the deadline; going past it plus the margin ends the game as
            // SIMON_LATE.
            if (now > d.deadline + GestureDefs.SIMON_MARGIN) simonEnd(d, SIMON_LATE, now);
            return;
        }
        if (d.at < 0 || now < d.at) return;
        if (d.idx < d.len) {
            // A replay plays one stored move per step, waiting that move's SIMON_TICKS before the
            // next.
            int code = d.seq[d.idx++];
            d.last = code;
            simonMove(d, code, now + 3);
            d.at = now + GestureDefs.SIMON_TICKS[code];
            d.deadline = d.at;
            simonSend(d, -1);
            return;
        }
        // After the whole sequence, the replay is recorded for the pair and both nod before the
        // duo ends silently.
        GestureStore.replayed(d.p[0].player.getUUID(), d.p[1].player.getUUID());
        long at = now + 3;
        for (int i = 0; i < 2; i++) broadcastStart(d.p[i], GestureDefs.CLIP_SIMON_HOCHE, baseRole(i), at, "", d.p[i].yaw);
        duelOver(d, -2, at + GestureDefs.SIMON_HOCHE_TICKS, null);
    }

    /** Fin de la poignee (rate, trop lent, suite pleine) : record du couple s'il est battu. */
    private static void simonEnd(Duel d, int event, long now) {
        // A record needs at least SIMON_MIN_RECORD moves and more than the pair's best: with a
        // best of 6, a 7-move sequence is saved, and the event is then reported as SIMON_RECORD
        // whatever ended the game.
        boolean record = d.len >= GestureDefs.SIMON_MIN_RECORD && d.len > d.record;
        if (record) {
            GestureStore.setPoignee(d.p[0].player.getUUID(), d.p[1].player.getUUID(), d.seq, d.len);
            d.record = d.len;
        }
        d.event = record ? SIMON_RECORD : event;
        long at = now + 3;
        String clip = record ? GestureDefs.CLIP_SIMON_RECORD : GestureDefs.CLIP_SIMON_RATE;
        int ticks = record ? GestureDefs.SIMON_RECORD_TICKS : GestureDefs.SIMON_RATE_TICKS;
        for (int i = 0; i < 2; i++) broadcastStart(d.p[i], clip, baseRole(i), at, "", d.p[i].yaw);
        d.deadline = at + ticks;
        duelOver(d, -2, at + ticks, null);
        // The state goes out after duelOver, so clients see the final event and the clip's end as
        // deadline.
        simonSend(d, -1);
    }

    // Roulette confettis : six chambres, une seule chargee ; chacun son tour tire sur soi, ou une
    // fois par partie retourne le canon sur l'autre. Celui que le BOUM vise a perdu.

    private static void canonSend(Duel d) {
        for (int i = 0; i < 2; i++) {
            // Packing: shot bits 0-2, turn flag 3, flip still available 4, aimed at the other 5,
            // event 6-8.
            int packed = (d.shot & 7) | ((d.turn == i ? 1 : 0) << 3) | ((d.flip[i] ? 1 : 0) << 4)
                    | ((d.aimedOther ? 1 : 0) << 5) | ((d.event & 7) << 6);
            send(d.p[i].player, fx(d.p[i], "canon", d.name(1 - i), d.deadline, "", packed, 0f, 0f));
        }
    }

    private static void canonInput(Duel d, int i, int arg, long now) {
        // Input must come from the player on turn, in phase 0, for the current shot number (arg >>
        // 1), and not before the choice window opens at deadline - CANON_TIME.
        if (d.phase != 0 || i != d.turn || (arg >> 1) != d.shot || now < d.deadline - GestureDefs.CANON_TIME) return;
        // Bit 0 asks to turn the cannon on the opponent, which each player may do once.
        boolean other = (arg & 1) != 0;
        if (other && !d.flip[i]) return;
        if (other) d.flip[i] = false;
        canonFire(d, other, now);
    }

    private static void canonFire(Duel d, boolean other, long now) {
        d.aimedOther = other;
        d.phase = 1;
        long at = now + 3;
        // It goes off when the shot number reaches the loaded chamber.
        boolean boum = d.shot == d.loaded;
        String clip = boum ? (other ? GestureDefs.CLIP_CANON_BOUM_AUTRE : GestureDefs.CLIP_CANON_BOUM)
                : (other ? GestureDefs.CLIP_CANON_CLIC_AUTRE : GestureDefs.CLIP_CANON_CLIC);
        for (int i = 0; i < 2; i++) {
            // The shooter always plays the initiator role, whichever side it is on.
            broadcastStart(d.p[i], clip, i == d.turn ? "initiator" : "partner", at, boum ? "" : GestureDefs.CLIP_CANON_TENIR,
                    d.p[i].yaw);
        }
        d.event = CANON_FIRE;
        // The outcome is settled CANON_HIT ticks after the shot clip starts.
        d.at = at + GestureDefs.CANON_HIT;
        canonSend(d);
    }

    private static void canonTick(Duel d, long now) {
        if (d.over) return;
        if (d.phase == 0) {
            // Pas de choix a temps : le coup part sur soi.
            if (now > d.deadline) canonFire(d, false, now);
            return;
        }
        if (now < d.at) return;
        // shotAt gets back the tick the shot clip started.
        long shotAt = d.at - GestureDefs.CANON_HIT;
        if (d.shot == d.loaded) {
            d.event = CANON_BOUM;
            // The loser is whoever was aimed at, the shooter or, when turned, the opponent: side 1
            // turning the cannon on side 0 at the loaded chamber makes side 1 the winner.
            int loser = d.aimedOther ? 1 - d.turn : d.turn;
            canonSend(d);
            duelOver(d, 1 - loser, shotAt + GestureDefs.CANON_BOUM_TICKS, null);
            return;
        }
        d.shot++;
        d.turn = 1 - d.turn;
        d.aimedOther = false;
        d.phase = 0;
        d.event = CANON_CLIC;
        // The next shot passes the turn, and its deadline counts from the end of the click clip
        // plus CANON_TIME.
        d.deadline = shotAt + GestureDefs.CANON_CLIC_TICKS + GestureDefs.CANON_TIME;
        canonSend(d);
    }

    // Valse : un arret finit la mesure en cours, puis les deux saluent.

    private static void valseEnd(Active a) {
        // Rounds the stop, taken 3 ticks ahead, up to the next measure boundary after the loop
        // start: loopStart 20, measure 40, rel 75 give k = 2 and the exit at clipStart + 100.
        long rel = now(a.player) + 3 - a.clipStart;
        int lo = Math.max(0, a.def.loopStart());
        long k = rel <= lo ? 0 : (rel - lo + GestureDefs.VALSE_MEASURE - 1) / GestureDefs.VALSE_MEASURE;
        long at = a.clipStart + lo + k * GestureDefs.VALSE_MEASURE;
        // Even and odd measures get different exit clips.
        String clip = k % 2 == 0 ? GestureDefs.CLIP_VALSE_EXIT : GestureDefs.CLIP_VALSE_EXIT_B;
        // Both dancers play the same exit clip and end together.
        for (Active s : new Active[]{a, a.partner}) {
            s.exiting = true;
            broadcastStart(s, clip, s.role, at, "", s.yaw);
            s.endAt = at + GestureDefs.VALSE_EXIT_TICKS;
        }
    }

    // ----- assis -----

    private static void sit(ServerPlayer p, GestureRequestPacket msg) {
        GestureDefs.Def def = GestureDefs.get(GestureDefs.ASSIS);
        if (def == null) return;
        Active cur = ACTIVE.get(p.getUUID());
        // Asking to sit while seated stands the player up instead.
        if (cur != null && cur.seat != null) {
            abort(cur, 4, null);
            return;
        }
        String why = refusal(p, true);
        if (why != null) {
            SocialToasts.error(p, def.name(), why);
            return;
        }
        // A looked-at block is used only when arg is non-zero.
        BlockPos look = msg.arg() != 0 ? BlockPos.containing(msg.x(), msg.y(), msg.z()) : null;
        SeatSpots.Spot spot = SeatSpots.find(p, look);
        if (spot == null) {
            // SeatSpots.reason is read right after find fails, before anything else can change it.
            logRefusal(p, def.id(), SeatSpots.reason);
            SocialToasts.error(p, def.name(), SeatSpots.reason);
            return;
        }
        if (GestureEntities.seat() == null) return;
        // The current gesture is aborted only once a spot is found, so a failed sit leaves it
        // running.
        if (cur != null) abort(cur, 4, null);
        ServerLevel level = p.serverLevel();
        SeatEntity seat = new SeatEntity(GestureEntities.seat(), level);
        seat.setPos(spot.stand());
        seat.setup(spot.support(), spot.supportState(), spot.stand(), spot.yaw(), !spot.floor());
        // If spawning or mounting fails, the new seat is removed at once.
        if (!level.addFreshEntity(seat) || !p.startRiding(seat, true)) {
            seat.discard();
            SocialToasts.error(p, def.name(), "Pas de place pour s'asseoir ici");
            return;
        }
        if (spot.glides()) seat.glide(spot.sit(), 8);
        Active a = new Active(p, def);
        a.seat = seat;
        // The Active has no anchor and no end; it lasts until the player leaves the seat, which
        // onServerTick detects.
        ACTIVE.put(p.getUUID(), a);
        broadcastStart(a, def.clip(), "initiator", now(p) + 3, "", spot.yaw());
    }

    // ----- arret -----

    private static void stop(Active a) {
        // A waltz stop finishes the current measure; further stops during the exit are ignored.
        if (a.partner != null && a.def.script() == GestureDefs.Script.VALSE) {
            if (!a.exiting) valseEnd(a);
            return;
        }
        if (a.scene != null) {
            GestureScenes.stop(a);
            return;
        }
        if (a.carry != null) {
            GestureCarry.stop(a);
            return;
        }
        // A solo with an exit clip plays it once and ends after exitTicks (at least 1); a second
        // stop, or any duo, aborts with fade 6.
        if (!a.exiting && !a.def.exitClip().isEmpty() && a.partner == null) {
            a.exiting = true;
            long at = now(a.player) + 3;
            broadcastStart(a, a.def.exitClip(), a.role, at, "", a.yaw);
            a.endAt = at + Math.max(1, a.def.exitTicks());
            return;
        }
        abort(a, 6, null);
    }

    // ----- blocage -----

    private static void block(ServerPlayer p, UUID target) {
        // Blocking oneself or a null target is ignored.
        if (target == null || target.equals(p.getUUID())) return;
        if (GestureStore.block(p.getUUID(), target)) {
            String name = nameOf(p.getServer(), target);
            SocialToasts.show(p, "⛔", "Gestes de " + name + " bloques",
                    "/rank geste debloquer " + name + " pour annuler", SocialToasts.INFO, false);
        }
    }

    private static void unblock(ServerPlayer p, String name) {
        if (name == null || name.isBlank()) return;
        // Iterates a copy so unblocking inside the loop does not change the set being walked;
        // matches the UUID text or the player name, ignoring case, and unblocks only the first
        // match.
        for (UUID u : new ArrayList<>(GestureStore.blocked(p.getUUID()))) {
            if (u.toString().equalsIgnoreCase(name) || name.equalsIgnoreCase(nameOf(p.getServer(), u))) {
                GestureStore.unblock(p.getUUID(), u);
                SocialToasts.show(p, "✔", "Gestes de " + name + " debloques", "", SocialToasts.INFO, false);
                return;
            }
        }
        SocialToasts.error(p, "Gestes", name + " n'est pas bloque");
    }

    private static String nameOf(MinecraftServer s, UUID id) {
        ServerPlayer on = s == null ? null : s.getPlayerList().getPlayer(id);
        if (on != null) return on.getGameProfile().getName();
        // Falls back to the stored offline name, then to the UUID text.
        PlayerRankData d = Ranks.getDatabase() == null ? null : Ranks.getDatabase().loadOffline(id);
        return d != null && d.getPlayerName() != null ? d.getPlayerName() : id.toString();
    }

    // =====================================================================
    // Cycle de vie
    // =====================================================================

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        server = e.getServer();
        // Memory state is cleared for the new server; PREFS and LAST_LOG are dropped only per
        // player on logout.
        ACTIVE.clear();
        PENDING.clear();
        REMATCHES.clear();
        REPLIES.clear();
        COOLDOWN.clear();
        GestureScenes.clear();
        GestureStore.init(server.getWorldPath(LevelResource.ROOT));
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        // Aborts run on a copy because abort removes entries from ACTIVE.
        for (Active a : new ArrayList<>(ACTIVE.values())) abort(a, 1, null);
        ACTIVE.clear();
        PENDING.clear();
        REMATCHES.clear();
        GestureScenes.clear();
        GestureStore.shutdown();
        server = null;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        GestureScenes.onLogout(p);
        Active a = ACTIVE.get(p.getUUID());
        if (a != null) abort(a, 1, null);
        // Invitations and rematches are dropped when the leaving player is either side, compared
        // by object identity.
        PENDING.values().removeIf(r -> r.from() == p || r.to() == p);
        REMATCHES.values().removeIf(r -> r.a() == p || r.b() == p);
        PREFS.remove(p.getUUID());
        LAST_LOG.remove(p.getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        if (s == null) return;
        long now = now(s);
        GestureScenes.tick(s, now);
        // Walks a copy because aborts and finishes remove entries; the identity check skips
        // Actives already removed or replaced earlier in this pass, such as a partner aborted
        // along with its duo.
        for (Active a : new ArrayList<>(ACTIVE.values())) {
            if (ACTIVE.get(a.player.getUUID()) != a) continue;
            if (a.player.hasDisconnected() || !a.player.isAlive()) {
                abort(a, 1, null);
                continue;
            }
            // Scene members are driven by GestureScenes.tick above.
            if (a.scene != null) continue;
            if (a.carry != null) {
                // Only the controlling Active of a carry ticks it, so each carry advances once per
                // tick.
                if (a == (a.carry.scene ? a.carry.ap : a.carry.ac)) GestureCarry.tick(a, now);
                continue;
            }
            if (a.seat != null) {
                // Leaving the seat by any means ends sitting; the field is cleared first, so
                // abort's release step skips the seat.
                if (a.player.getVehicle() != a.seat) {
                    a.seat = null;
                    abort(a, 4, null);
                }
                continue;
            }
            // Anchored gestures stop when the player walks away.
            if (a.anchor != null && now >= a.anchorAt + 4 && movedFrom(a.player, a.anchor)) {
                // Movement is checked from 4 ticks after anchorAt; only duos get the interruption
                // toast.
                abort(a, 6, a.partner != null ? "Geste interrompu" : null);
                continue;
            }
            // A duel is advanced once per tick, through the initiator only.
            if (a.duel != null && a == a.duel.p[0] && a.partner != null) duelTick(a.duel, now);
            if (a.endAt >= 0 && now >= a.endAt) {
                // Duos end through duoDone, which finishes both sides and hands out badges,
                // rematches and proposals.
                if (a.partner != null) duoDone(a);
                else finish(a);
            }
        }
        if (!PENDING.isEmpty()) {
            for (Iterator<Pending> it = PENDING.values().iterator(); it.hasNext(); ) {
                Pending r = it.next();
                // Invitations are closed as expired on the invited player's side only.
                if (now < r.expires()) continue;
                it.remove();
                send(r.to(), new GesturePromptPacket(GesturePromptPacket.CLOSE, r.id(), r.from().getUUID(),
                        r.from().getGameProfile().getName(), r.def().id(), GesturePromptPacket.R_EXPIRED));
            }
        }
        if (!REMATCHES.isEmpty()) {
            for (Iterator<Rematch> it = REMATCHES.values().iterator(); it.hasNext(); ) {
                Rematch r = it.next();
                if (now < r.expires()) continue;
                it.remove();
                send(r.a(), new GesturePromptPacket(GesturePromptPacket.CLOSE, r.id(), r.b().getUUID(),
                        r.b().getGameProfile().getName(), r.def().id(), GesturePromptPacket.R_EXPIRED));
                send(r.b(), new GesturePromptPacket(GesturePromptPacket.CLOSE, r.id(), r.a().getUUID(),
                        r.a().getGameProfile().getName(), r.def().id(), GesturePromptPacket.R_EXPIRED));
            }
        }
        // Every 1200 ticks of the overworld clock, cooldowns older than DUO_COOLDOWN are removed
        // and GestureStore is saved if it has changes.
        if (now % 1200 == 0) {
            COOLDOWN.values().removeIf(t -> now - t > DUO_COOLDOWN);
            GestureStore.saveIfDirty();
        }
    }
}
