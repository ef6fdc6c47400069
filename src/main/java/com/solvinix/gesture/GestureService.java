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
 * clips ({@link GestureStatePacket}), la fin des gestes, et les aides de placement au sol
 * communes aux duos, portages ({@link GestureCarry}) et scenes ({@link GestureScenes}).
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

    private static final Map<Integer, Pending> PENDING = new HashMap<>();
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

    private static int nextId = 1;
    private static MinecraftServer server;

    /** 1 = pas de sol, 2 = place occupee, pour la derniere recherche de {@link #ground}. */
    static int groundFail;

    // =====================================================================
    // Horloge, identifiants
    // =====================================================================

    static long now(ServerPlayer p) {
        return p.level().getGameTime();
    }

    static long now(MinecraftServer s) {
        return s.overworld().getGameTime();
    }

    static int newRequestId() {
        int id = nextId++;
        if (nextId >= 1_000_000_000) nextId = 1;
        return id;
    }

    static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static void send(ServerPlayer p, CustomPacketPayload payload) {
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
        if (p == null || p.hasDisconnected() || !p.isAlive()) return "Pas maintenant";
        if (p.isSpectator()) return "Pas en spectateur";
        if (p.isSleeping()) return "Pas en dormant";
        if (p.isFallFlying() || (strict && p.getAbilities().flying)) return "Pas en vol";
        if (strict && p.isPassenger() && !(p.getVehicle() instanceof SeatEntity)) return "Descends d'abord";
        if (EventLive.isMasked(p.getUUID())) return "Gestes desactives pendant cet event";
        Active a = ACTIVE.get(p.getUUID());
        if (a != null && (a.scene != null || a.carry != null || a.partner != null)) return "Geste deja en cours";
        return null;
    }

    /** {@code o} accepte-t-il les demandes de {@code from} (blocage et preferences) ? */
    static boolean acceptsFrom(ServerPlayer o, ServerPlayer from) {
        if (o == null || from == null) return false;
        if (GestureStore.isBlocked(o.getUUID(), from.getUUID())) return false;
        int mode = PREFS.getOrDefault(o.getUUID(), GestureRequestPacket.PREF_ALL) & 3;
        return switch (mode) {
            case GestureRequestPacket.PREF_NOBODY -> false;
            case GestureRequestPacket.PREF_TEAM -> GestureTeams.sameTeam(o.getUUID(), from.getUUID());
            default -> true;
        };
    }

    private static boolean autoAccepts(ServerPlayer o, ServerPlayer from) {
        int pref = PREFS.getOrDefault(o.getUUID(), GestureRequestPacket.PREF_ALL);
        return (pref & GestureRequestPacket.PREF_AUTO_TEAM) != 0 && GestureTeams.sameTeam(o.getUUID(), from.getUUID());
    }

    static void clearCooldown(ServerPlayer a, ServerPlayer b) {
        if (a == null || b == null) return;
        COOLDOWN.remove(GestureStore.pairKey(a.getUUID(), b.getUUID()));
    }

    /** Journal (debug) d'un refus, au plus une ligne par seconde et par joueur. */
    static void logRefusal(ServerPlayer p, String gesture, String why) {
        if (p == null) return;
        long t = System.currentTimeMillis();
        Long last = LAST_LOG.get(p.getUUID());
        if (last != null && t - last < 1000L) return;
        LAST_LOG.put(p.getUUID(), t);
        Ranks.LOGGER.debug("[gestes] {} '{}' refused: {}", p.getGameProfile().getName(), gesture, why);
    }

    /** Toast d'information sur un geste. */
    static void notice(ServerPlayer p, GestureDefs.Def def, String text) {
        if (p == null || text == null) return;
        SocialToasts.show(p, def == null ? "✋" : def.glyph(), def == null ? "Geste" : def.name(), text,
                def == null ? SocialToasts.INFO : def.color(), false);
    }

    /** Ferme une invitation devenue caduque chez le client. */
    static void stale(ServerPlayer p, int id) {
        send(p, new GesturePromptPacket(GesturePromptPacket.CLOSE, id, p.getUUID(), "", "",
                GesturePromptPacket.R_STALE));
    }

    // =====================================================================
    // Sol et placement
    // =====================================================================

    /** Hauteur du sol sous les pieds (jusqu'a 3 blocs plus bas), ou null. */
    static Double floorY(ServerPlayer p) {
        Vec3 feet = p.position();
        for (double d = 0; d <= 3.0 + 1e-6; d += 0.0625) {
            Vec3 at = new Vec3(feet.x, feet.y - d, feet.z);
            if (SeatSpots.realGround(p, at)) return top(p, at);
        }
        return null;
    }

    /** Le dessus exact des collisions juste sous {@code at}. */
    private static double top(ServerPlayer p, Vec3 at) {
        AABB box = p.getDimensions(Pose.STANDING).makeBoundingBox(at).deflate(1.0e-4);
        double best = Double.NEGATIVE_INFINITY;
        for (var shape : p.serverLevel().getBlockCollisions(p,
                new AABB(box.minX, at.y - 0.1, box.minZ, box.maxX, at.y + 0.01, box.maxZ))) {
            best = Math.max(best, shape.max(net.minecraft.core.Direction.Axis.Y));
        }
        return Double.isFinite(best) ? best : at.y;
    }

    /** Pieds debout au point (x, z) pres de {@code y} : 1.5 bloc plus bas, une marche plus haut. */
    static Vec3 ground(ServerPlayer p, double x, double y, double z) {
        return ground(p, x, y, z, 1.5, 0.6);
    }

    /**
     * Une position ou {@code p} tient debout sur un bloc, en (x, z), entre {@code y - down} et
     * {@code y + up} (la plus proche de {@code y}), ou null ({@link #groundFail} dit pourquoi).
     */
    static Vec3 ground(ServerPlayer p, double x, double y, double z, double down, double up) {
        groundFail = 1;
        boolean blocked = false;
        Vec3 best = null;
        for (double dy = up; dy >= -down - 1e-6; dy -= 0.0625) {
            Vec3 probe = new Vec3(x, y + dy, z);
            if (!SeatSpots.realGround(p, probe)) continue;
            Vec3 feet = new Vec3(x, top(p, probe), z);
            if (feet.y < y - down - 1e-6 || feet.y > y + up + 1e-6) continue;
            if (!SeatSpots.standable(p, feet)) { blocked = true; continue; }
            if (best == null || Math.abs(feet.y - y) < Math.abs(best.y - y)) best = feet;
        }
        if (best != null) { groundFail = 0; return best; }
        groundFail = blocked ? 2 : 1;
        return null;
    }

    /** Texte du dernier echec de {@link #ground} pour ce joueur. */
    static String groundWhy(ServerPlayer p) {
        return groundFail == 2 ? "Pas assez de place pour " + p.getGameProfile().getName()
                : "Pas de sol praticable pour " + p.getGameProfile().getName();
    }

    /** Aucun bloc entre {@code from} et {@code to}. */
    static boolean clear(ServerPlayer p, Vec3 from, Vec3 to) {
        BlockHitResult hit = p.serverLevel().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.MISS;
    }

    /** A moins de 0.3 bloc (horizontal) et 0.6 (vertical) de {@code at}. */
    static boolean near(ServerPlayer p, Vec3 at) {
        double dx = p.getX() - at.x, dz = p.getZ() - at.z;
        return dx * dx + dz * dz <= 0.09 && Math.abs(p.getY() - at.y) <= 0.6;
    }

    /** S'est eloigne de son ancre de plus de {@link #MOVE_TOLERANCE}. */
    static boolean movedFrom(ServerPlayer p, Vec3 anchor) {
        if (anchor == null) return false;
        double dx = p.getX() - anchor.x, dz = p.getZ() - anchor.z;
        return dx * dx + dz * dz > MOVE_TOLERANCE * MOVE_TOLERANCE || Math.abs(p.getY() - anchor.y) > 1.0;
    }

    /** Debout sur une entite (vaisseau, bateau...) plutot que sur un bloc du monde. */
    static boolean onEntityDeck(ServerPlayer p) {
        if (p.isPassenger() && !(p.getVehicle() instanceof SeatEntity)) return true;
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
        a.clip = clip == null ? "" : clip;
        a.role = role == null ? "" : role;
        a.clipStart = start;
        a.showAt = start;
        a.next = next == null ? "" : next;
        if (!Float.isNaN(yaw)) a.yaw = yaw;
        broadcast(a.player, new GestureStatePacket(GestureStatePacket.START, a.player.getId(), a.clip, a.role,
                start, a.next, 0, yaw, false, 0, 0, 0, 0f, 0f));
    }

    /** Lance {@code clip} visible au tick {@code at}, deja avance de {@code offset} ticks. */
    static void broadcastStartAt(Active a, String clip, String role, long at, int offset, float yaw) {
        a.clip = clip == null ? "" : clip;
        a.role = role == null ? "" : role;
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
        broadcast(a.player, GestureStatePacket.stop(a.player.getId(), fade));
    }

    private static void broadcast(ServerPlayer p, CustomPacketPayload pkt) {
        if (p == null || p.hasDisconnected()) return;
        PacketDistributor.sendToPlayer(p, pkt);
        PacketDistributor.sendToPlayersTrackingEntity(p, pkt);
    }

    /** Interrompt un geste (avec un toast si {@code notice}) et previent portage, scene et duo. */
    static void abort(Active a, int fade, String notice) {
        if (a == null) return;
        if (ACTIVE.get(a.player.getUUID()) == a) ACTIVE.remove(a.player.getUUID());
        stopVisual(a, fade);
        release(a);
        if (notice != null && !a.player.hasDisconnected()) notice(a.player, a.def, notice);
        if (a.carry != null) GestureCarry.aborted(a, notice);
        if (a.scene != null) GestureScenes.left(a);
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
        if (ACTIVE.get(a.player.getUUID()) == a) ACTIVE.remove(a.player.getUUID());
        stopVisual(a, 4);
        release(a);
        if (a.carry != null) GestureCarry.finished(a);
    }

    private static void release(Active a) {
        if (a.seat != null) {
            SeatEntity s = a.seat;
            a.seat = null;
            if (a.player.getVehicle() == s) a.player.stopRiding();
            s.discard();
        }
    }

    /** Termine un geste solo en boucle (avant un duo, une scene, un portage). */
    static void endLoopingSolo(ServerPlayer p) {
        Active a = p == null ? null : ACTIVE.get(p.getUUID());
        if (a == null || a.scene != null || a.carry != null || a.partner != null) return;
        abort(a, 4, null);
    }

    // =====================================================================
    // Demandes
    // =====================================================================

    public static void onRequest(ServerPlayer p, GestureRequestPacket msg) {
        if (p == null || msg == null) return;
        Active a = ACTIVE.get(p.getUUID());
        switch (msg.action()) {
            case GestureRequestPacket.PLAY -> play(p, msg);
            case GestureRequestPacket.SIT -> sit(p, msg);
            case GestureRequestPacket.STOP -> { if (a != null) stop(a); }
            case GestureRequestPacket.PERFECT -> perfect(p, a);
            case GestureRequestPacket.PREFS -> PREFS.put(p.getUUID(), msg.arg());
            case GestureRequestPacket.BLOCK -> block(p, msg.target());
            case GestureRequestPacket.UNBLOCK -> unblock(p, msg.gesture());
            case GestureRequestPacket.PUSH -> { if (a != null && a.scene != null) GestureScenes.push(a, msg.arg()); }
            case GestureRequestPacket.WALK -> { if (a != null && a.scene != null) GestureScenes.leaderWalk(a, msg.arg() != 0); }
            case GestureRequestPacket.JOIN -> GestureScenes.join(p, msg.target());
            // Duel mini-game inputs (arm wrestling arrows, rope beats, Simon, cannon): the clips run
            // on their own; the inputs only feed the duel score, which is not kept server-side.
            default -> logRefusal(p, a == null ? "" : a.def.id(), "input " + msg.action() + " ignored");
        }
    }

    private static void play(ServerPlayer p, GestureRequestPacket msg) {
        GestureDefs.Def def = GestureDefs.get(msg.gesture());
        if (def == null) return;
        if (!EmoteService.checkLaunch(p, def)) return;
        if (def.scene()) {
            GestureScenes.request(p, def);
            return;
        }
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
        if (GestureDefs.MONTRER.equals(def.id()) && (msg.x() != 0 || msg.y() != 0 || msg.z() != 0)) {
            ping(p, def, msg.x(), msg.y(), msg.z());
        }
    }

    private static Active startSolo(ServerPlayer p, GestureDefs.Def def) {
        Active old = ACTIVE.get(p.getUUID());
        if (old != null) abort(old, 4, null);
        Active a = new Active(p, def);
        long start = now(p) + 3;
        a.anchor = def.fullSolo() ? p.position() : null;
        a.endAt = def.duration() > 0 && !def.loops() ? start + def.duration() : -1;
        ACTIVE.put(p.getUUID(), a);
        broadcastStart(a, def.clip(), "initiator", start, "", Float.NaN);
        return a;
    }

    /** « Montrer » : un marqueur au point vise chez les joueurs proches qui acceptent ses gestes. */
    private static void ping(ServerPlayer p, GestureDefs.Def def, double x, double y, double z) {
        PingMarkerPacket pkt = new PingMarkerPacket(Mth.floor(x), Mth.floor(y), Mth.floor(z), p.getUUID(),
                p.getGameProfile().getName(), def.color(), now(p) + 3);
        for (ServerPlayer o : p.serverLevel().players()) {
            if (o != p && (o.distanceToSqr(p) > PING_RANGE * PING_RANGE || !acceptsFrom(o, p))) continue;
            send(o, pkt);
        }
    }

    // ----- duos -----

    private static void requestDuo(ServerPlayer p, UUID targetId, GestureDefs.Def def) {
        ServerPlayer t = targetId == null || p.getServer() == null ? null
                : p.getServer().getPlayerList().getPlayer(targetId);
        String why = null;
        if (t == null || t == p || t.level() != p.level() || VanishService.isVanished(t)) why = "Joueur introuvable";
        else if (t.distanceToSqr(p) > DUO_RANGE * DUO_RANGE) why = "Trop loin (" + (int) DUO_RANGE + " blocs max)";
        else if (!acceptsFrom(t, p)) why = t.getGameProfile().getName() + " n'accepte pas tes gestes";
        else if (refusal(t, true) != null) why = t.getGameProfile().getName() + " est occupe";
        long now = now(p);
        String key = why == null ? GestureStore.pairKey(p.getUUID(), t.getUUID()) : null;
        Long last = key == null ? null : COOLDOWN.get(key);
        if (why == null && last != null && now - last < DUO_COOLDOWN) why = "Attends un peu avant de redemander";
        if (why != null) {
            logRefusal(p, def.id(), why);
            SocialToasts.error(p, def.name(), why);
            return;
        }
        COOLDOWN.put(key, now);
        if (!def.consentEveryTime() && autoAccepts(t, p)) {
            startDuo(p, t, def);
            return;
        }
        int id = newRequestId();
        PENDING.put(id, new Pending(id, p, t, def, now + PROMPT_TICKS));
        send(t, new GesturePromptPacket(GesturePromptPacket.SHOW, id, p.getUUID(), p.getGameProfile().getName(),
                def.id(), PROMPT_TICKS));
        SocialToasts.show(p, def.glyph(), def.name(), "Demande envoyee a " + t.getGameProfile().getName(),
                def.color(), false);
    }

    public static void onAnswer(ServerPlayer p, int requestId, int answer) {
        if (p == null) return;
        Pending r = PENDING.get(requestId);
        if (r == null) {
            if (!GestureScenes.onAnswer(p, requestId, answer)) stale(p, requestId);
            return;
        }
        if (r.to() != p) {
            stale(p, requestId);
            return;
        }
        PENDING.remove(requestId);
        send(p, new GesturePromptPacket(GesturePromptPacket.CLOSE, requestId, r.from().getUUID(),
                r.from().getGameProfile().getName(), r.def().id(), GesturePromptPacket.R_ANSWERED));
        String name = p.getGameProfile().getName();
        if (REPLIES.remove(requestId)) {
            reply(r.from(), p, answer == GestureAnswerPacket.ACCEPT);
            return;
        }
        switch (answer) {
            case GestureAnswerPacket.ACCEPT -> {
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
        if (def.script() == GestureDefs.Script.PORTER) {
            GestureCarry.start(a, b, def);
            return;
        }
        endLoopingSolo(a);
        endLoopingSolo(b);
        long now = now(a);
        Vec3 bp = b.position();
        Vec3 dir = new Vec3(a.getX() - bp.x, 0, a.getZ() - bp.z);
        if (dir.lengthSqr() < 1e-6) dir = new Vec3(0, 0, 1);
        dir = dir.normalize();
        double dist = def.distance() > 0 ? def.distance() : 1.0;
        Vec3 want = bp.add(dir.scale(dist));
        Vec3 feet = ground(a, want.x, bp.y, want.z, 1.0, 0.6);
        if (feet == null) feet = a.position();
        float yawA = (float) (Mth.atan2(bp.z - feet.z, bp.x - feet.x) * (180.0 / Math.PI)) - 90f;
        float yawB = Mth.wrapDegrees(yawA + 180f);
        int walk = Mth.clamp((int) Math.ceil(a.position().distanceTo(feet) / 0.2), Math.max(1, def.stepTicks()), 16);
        long arrive = now + 3 + walk;
        long start = arrive + 3;

        Active x = new Active(a, def);
        Active y = new Active(b, def);
        x.partner = y;
        y.partner = x;
        x.anchor = feet;
        y.anchor = bp;
        x.anchorAt = y.anchorAt = start;
        long end = def.duration() > 0 && !def.loops() ? start + def.duration() : -1;
        x.endAt = y.endAt = end;
        ACTIVE.put(a.getUUID(), x);
        ACTIVE.put(b.getUUID(), y);
        send(a, new GestureAlignPacket(1, feet.x, feet.y, feet.z, yawA, arrive, -1L, false));
        send(b, new GestureAlignPacket(1, bp.x, bp.y, bp.z, yawB, arrive, -1L, false));
        broadcastStart(x, def.clip(), "initiator", start, "", yawA);
        broadcastStart(y, def.clip(), "partner", start, "", yawB);
        if (GestureDefs.TRINQUER.equals(def.id())) RoleShows.onToast(a, b);
        if (def.script() == GestureDefs.Script.DEMANDE) {
            // Le partenaire repond oui ou non pendant que l'autre attend a genoux.
            int id = newRequestId();
            PENDING.put(id, new Pending(id, a, b, def, now + PROMPT_TICKS));
            REPLIES.add(id);
            send(b, new GesturePromptPacket(GesturePromptPacket.SHOW, id, a.getUUID(), a.getGameProfile().getName(),
                    GestureDefs.DEMANDE_REPONSE, PROMPT_TICKS));
        }
    }

    /** Reponse a une demande en mariage : clip oui ou non pour les deux, puis fin du duo. */
    private static void reply(ServerPlayer from, ServerPlayer p, boolean yes) {
        Active x = ACTIVE.get(from.getUUID());
        if (x == null || x.partner == null || x.partner.player != p) return;
        long at = now(p) + 3;
        for (Active s : new Active[]{x, x.partner}) {
            s.yes = yes;
            broadcastStart(s, yes ? GestureDefs.CLIP_DEMANDE_OUI : GestureDefs.CLIP_DEMANDE_NON, s.role, at, "", s.yaw);
            s.endAt = at + (yes ? GestureDefs.DEMANDE_OUI_TICKS : GestureDefs.DEMANDE_NON_TICKS);
        }
    }

    /** Fin d'un duo arrive a son terme : badges, partenaires, suites. */
    private static void duoDone(Active x) {
        Active y = x.partner;
        if (y == null) return;
        ServerPlayer a = x.player, b = y.player;
        x.partner = null;
        y.partner = null;
        finish(x);
        if (ACTIVE.get(b.getUUID()) == y) finish(y);
        if (server != null) {
            GestureBadges.onShared(server, a, b, x.def.id());
            if (x.perfect && y.perfect) GestureBadges.onShared(server, a, b, GestureStore.P_PERFECT);
        }
        if (x.def.script() == GestureDefs.Script.DEMANDE && x.yes) MarriageService.propose(a, b);
    }

    private static void perfect(ServerPlayer p, Active a) {
        if (a == null || a.partner == null || !a.def.hasPerfect()) return;
        long rel = now(p) - a.clipStart;
        if (rel >= a.def.perfectFrom() - 2 && rel <= a.def.perfectTo() + 2) a.perfect = true;
    }

    // ----- assis -----

    private static void sit(ServerPlayer p, GestureRequestPacket msg) {
        GestureDefs.Def def = GestureDefs.get(GestureDefs.ASSIS);
        if (def == null) return;
        Active cur = ACTIVE.get(p.getUUID());
        if (cur != null && cur.seat != null) {
            abort(cur, 4, null);
            return;
        }
        String why = refusal(p, true);
        if (why != null) {
            SocialToasts.error(p, def.name(), why);
            return;
        }
        BlockPos look = msg.arg() != 0 ? BlockPos.containing(msg.x(), msg.y(), msg.z()) : null;
        SeatSpots.Spot spot = SeatSpots.find(p, look);
        if (spot == null) {
            logRefusal(p, def.id(), SeatSpots.reason);
            SocialToasts.error(p, def.name(), SeatSpots.reason);
            return;
        }
        if (GestureEntities.seat() == null) return;
        if (cur != null) abort(cur, 4, null);
        ServerLevel level = p.serverLevel();
        SeatEntity seat = new SeatEntity(GestureEntities.seat(), level);
        seat.setPos(spot.stand());
        seat.setup(spot.support(), spot.supportState(), spot.stand(), spot.yaw(), !spot.floor());
        if (!level.addFreshEntity(seat) || !p.startRiding(seat, true)) {
            seat.discard();
            SocialToasts.error(p, def.name(), "Pas de place pour s'asseoir ici");
            return;
        }
        if (spot.glides()) seat.glide(spot.sit(), 8);
        Active a = new Active(p, def);
        a.seat = seat;
        ACTIVE.put(p.getUUID(), a);
        broadcastStart(a, def.clip(), "initiator", now(p) + 3, "", spot.yaw());
    }

    // ----- arret -----

    private static void stop(Active a) {
        if (a.scene != null) {
            GestureScenes.stop(a);
            return;
        }
        if (a.carry != null) {
            GestureCarry.stop(a);
            return;
        }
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
        if (target == null || target.equals(p.getUUID())) return;
        if (GestureStore.block(p.getUUID(), target)) {
            String name = nameOf(p.getServer(), target);
            SocialToasts.show(p, "⛔", "Gestes de " + name + " bloques",
                    "/rank geste debloquer " + name + " pour annuler", SocialToasts.INFO, false);
        }
    }

    private static void unblock(ServerPlayer p, String name) {
        if (name == null || name.isBlank()) return;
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
        PlayerRankData d = Ranks.getDatabase() == null ? null : Ranks.getDatabase().loadOffline(id);
        return d != null && d.getPlayerName() != null ? d.getPlayerName() : id.toString();
    }

    // =====================================================================
    // Cycle de vie
    // =====================================================================

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        server = e.getServer();
        ACTIVE.clear();
        PENDING.clear();
        REPLIES.clear();
        COOLDOWN.clear();
        GestureScenes.clear();
        GestureStore.init(server.getWorldPath(LevelResource.ROOT));
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        for (Active a : new ArrayList<>(ACTIVE.values())) abort(a, 1, null);
        ACTIVE.clear();
        PENDING.clear();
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
        PENDING.values().removeIf(r -> r.from() == p || r.to() == p);
        PREFS.remove(p.getUUID());
        LAST_LOG.remove(p.getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        if (s == null) return;
        long now = now(s);
        GestureScenes.tick(s, now);
        for (Active a : new ArrayList<>(ACTIVE.values())) {
            if (ACTIVE.get(a.player.getUUID()) != a) continue;
            if (a.player.hasDisconnected() || !a.player.isAlive()) {
                abort(a, 1, null);
                continue;
            }
            if (a.scene != null) continue;
            if (a.carry != null) {
                if (a == (a.carry.scene ? a.carry.ap : a.carry.ac)) GestureCarry.tick(a, now);
                continue;
            }
            if (a.seat != null) {
                if (a.player.getVehicle() != a.seat) {
                    a.seat = null;
                    abort(a, 4, null);
                }
                continue;
            }
            // Anchored gestures stop when the player walks away.
            if (a.anchor != null && now >= a.anchorAt + 4 && movedFrom(a.player, a.anchor)) {
                abort(a, 6, a.partner != null ? "Geste interrompu" : null);
                continue;
            }
            if (a.endAt >= 0 && now >= a.endAt) {
                if (a.partner != null) duoDone(a);
                else finish(a);
            }
        }
        if (!PENDING.isEmpty()) {
            for (Iterator<Pending> it = PENDING.values().iterator(); it.hasNext(); ) {
                Pending r = it.next();
                if (now < r.expires()) continue;
                it.remove();
                send(r.to(), new GesturePromptPacket(GesturePromptPacket.CLOSE, r.id(), r.from().getUUID(),
                        r.from().getGameProfile().getName(), r.def().id(), GesturePromptPacket.R_EXPIRED));
            }
        }
        if (now % 1200 == 0) {
            COOLDOWN.values().removeIf(t -> now - t > DUO_COOLDOWN);
            GestureStore.saveIfDirty();
        }
    }
}
