/*
 * Runs multi-player gesture scenes on the server, from a lobby that gathers players through to a
 * timed, placed performance. A leader's request opens a lobby, invites the nearest eligible
 * players through prompt packets and collects their answers; the lobby launches when it fills,
 * when the leader asks again, or when its timer runs out. Launching plans pixel-layout slots
 * around the leader, trying several yaws and origin shifts and dropping at most two players, then
 * sends align packets and schedules every member's clips from one shared t0. The static maps
 * LOBBIES, INVITES and SCENES hold all shared state. They change through tick, which advances
 * lobbies and then scenes, and through the callbacks stop, left, push, leaderWalk and onLogout. A
 * scene is removed once none of its members still owns their Active in GestureService.ACTIVE.
 */
package com.solvinix.gesture;

import com.solvinix.api.fx.RanksPopups;
import com.solvinix.moderation.VanishService;
import com.solvinix.network.GestureAlignPacket;
import com.solvinix.network.GesturePromptPacket;
import com.solvinix.network.GestureStatePacket;
import com.solvinix.social.SocialToasts;
import com.solvinix.town.TownRivalries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Multi-player scenes: the lobby / invite handshake, leader-anchored
 * placement, and the scene ticker with its per-scene lifecycles.
 *
 * <p>Layout geometry is authored in pixels (1/16 block); contact scenes are
 * scaled by {@link #MODEL}, runtime placement is in blocks.
 */
public final class GestureScenes {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private GestureScenes() {}

    /**
     * One value per scene animation. SPECS links gesture def ids to these values, and layout,
     * start and tickScene branch on them.
     */
    enum Kind {
        OLA, CALIN, CRI, PYRAMIDE, FLASHMOB, BATTLE, TOAST, DEFILE,
        HAIE, TIR, VEILLEE, CONCERT, POLOCHONS, EPEES, SAUTE, PHOTO,
        CHENILLE, TRIOMPHE
    }

    /** Inclusive player-count bounds a scene animation supports. */
    record Spec(Kind kind, int min, int max) {}

    /**
     * Keyed by def.id(), in insertion order. request ignores any def whose id has no entry here.
     */
    private static final Map<String, Spec> SPECS = new LinkedHashMap<>();
    /**
     * Lobby lifetime in ticks from the request. On expiry tickLobbies either launches the lobby or
     * extends it once by LOBBY_EXTEND.
     */
    static final int LOBBY_TICKS = 400;
    static final int LOBBY_EXTEND = 200;
    /**
     * A lobby that has reached its minimum enters countdown state once at most this many ticks
     * remain.
     */
    static final int LOBBY_COUNTDOWN = 60;
    /**
     * Minimum gap in ticks between resends of a dirty lobby's status to its members.
     */
    static final int LOBBY_UPDATE = 5;
    /**
     * prune runs only on ticks where now is a multiple of this value.
     */
    static final int LOBBY_PRUNE = 20;
    /**
     * Also serves as the age after which tick drops LAST_LAUNCH entries.
     */
    static final int LAUNCH_COOLDOWN = 400;
    /**
     * Passed to plan as cap. plan rejects a layout whose longest walk exceeds cap * 0.25 blocks,
     * so 64 allows 16 blocks and OLA_MAX_WALK allows 20. start also uses cap as the upper clamp on
     * walk ticks.
     */
    static final int MAX_WALK = 64;
    static final int OLA_MAX_WALK = 80;
    /**
     * Extra ticks after arrival plus 3 before the first placement check.
     */
    static final int VERIFY_AFTER = 4;
    /**
     * Upper bound on invites for the long-line kinds (OLA and CHENILLE), whose max * 2 would
     * otherwise reach 60.
     */
    static final int MAX_FANOUT = 20;
    /**
     * INVITE_RANGE limits who is invited or can join. LOBBY_RANGE is the looser distance from the
     * leader that a joined member must keep to stay eligible.
     */
    static final double INVITE_RANGE = 12.0;
    static final double LOBBY_RANGE = 16.0;
    /**
     * Horizontal tolerance in blocks between a member's position and target at verification. The
     * vertical tolerance is 0.6.
     */
    static final double ARRIVE = 0.3;
    /**
     * Radius around the prop centre or speaker within which rope, prop and bubble packets are
     * sent.
     */
    static final double FX_RANGE = 64.0;
    static final int OLA_L = 20;
    /**
     * Distance in pixels from the rope centre to each team's first puller. push also uses it as
     * the tick count after t0 before presses count.
     */
    static final int TIR_FROM = 17;
    static final int TIR_TO = 82;
    static final int TIR_DECIDE = 84;
    /**
     * A hedge pair's clip runs from its startAt, and the member is aborted at startAt + HAIE_PAIR
     * + 2.
     */
    static final int HAIE_PAIR = 92;
    static final int OLA_MAX = 2400;
    static final int FLASHMOB_MAX = 3600;
    static final int EPEES_PAIR = 110;
    static final int VEILLEE_MAX = 6000;
    static final int POLOCHONS_MAX = 3600;
    static final int POLOCHONS_FIGHT_MAX = 900;
    /**
     * The TRIOMPHE carrier role that GestureCarry.scene anchors the carried hero to. start falls
     * back to member 1 when no member has this role.
     */
    static final String TRIOMPHE_ANCHOR = "porteur_avant_g";
    /**
     * Step for the hero's headroom probe in plan, which samples every half of this distance.
     */
    static final double TRIOMPHE_WALK = 1.171875;
    static final double PATH_TOL = 0.5;
    /**
     * Factor applied to the pixel layouts of the contact kinds, so 16 px becomes 15 px before
     * conversion to blocks.
     */
    static final double MODEL = 0.9375;
    /**
     * Tug-of-war timing in ticks: entry before holding, the hold between exchanges, the length of
     * a pull, and the end clip.
     */
    static final int TIR_ENTRY = 16;
    static final int TIR_HOLD = 20;
    static final int TIR_PULL = 16;
    static final int TIR_END = 40;
    /**
     * Pulls needed to win. TIR_CAP is the tick limit after entry, and TIR_MAX_TIES the number of
     * consecutive tied exchanges, after which the match is forced to a result.
     */
    static final int TIR_WINS = 3;
    static final int TIR_CAP = 2400;
    static final int TIR_MAX_TIES = 6;
    /**
     * Rope shift in pixels per pull, and the absolute rope offset that forces the final.
     */
    static final double TIR_PULL_PX = 4.0;
    static final double TIR_MAX_PX = 24.0;
    /**
     * Values of Scene.tirStage, which tickTir walks in order. From hold and pull it can switch
     * back and forth until the final.
     */
    static final int TIR_ENTRY_STAGE = 0;
    static final int TIR_TENIR = 1;
    static final int TIR_TRACTION = 2;
    static final int TIR_FINAL = 3;
    /**
     * Chenille clip layout in ticks: an entry of 16, a loop of 80 after it, beats every 10 for
     * pausing, and an exit of 12.
     */
    static final int CHENILLE_ENTRY = 16;
    static final int CHENILLE_EXIT = 12;
    static final int CHENILLE_LOOP = 80;
    static final int CHENILLE_BEAT = 10;
    /**
     * Saute-mouton place length in blocks. A hop covers 4 places, and the scene repeats every
     * SAUTE_PERIOD ticks per member.
     */
    static final double SAUTE_PLACE = 2.109375;
    static final int SAUTE_HOP_TICK = 74;
    static final int SAUTE_PERIOD = 320;
    static final int SAUTE_RUNUP = 66;

    /** Calin ring radius (pixels) per player count. */
    private static final double[][] CALIN_R = {{3.0, 10.04}, {4.0, 10.97}, {5.0, 13.59}, {6.0, 17.3},
            {7.0, 17.56}, {8.0, 19.34}};
    /**
     * Flashmob spots in pixels as a wedge of rows of 1, 2, 3 and 4. Its 10 entries match the
     * flashmob maximum, because layout indexes this table for every member.
     */
    private static final double[][] FLASH_POS = {{0.0, 0.0}, {-24.0, -24.0}, {24.0, -24.0}, {-48.0, -48.0},
            {0.0, -48.0}, {48.0, -48.0}, {-72.0, -72.0}, {-24.0, -72.0}, {24.0, -72.0}, {72.0, -72.0}};
    /** Origin shifts (left, forward) in blocks tried for each candidate yaw. */
    private static final double[][] SCENE_SHIFTS = {{0.0, 0.0}, {0.5, 0.0}, {-0.5, 0.0}, {0.0, 0.5},
            {0.0, -0.5}, {1.0, 0.0}, {-1.0, 0.0}};

    static {
        // Bounds are checked against lobby counts at launch. They also keep layout inside its
        // fixed tables: BATTLE has 2 duelists plus 4 spectator spots, CONCERT 7 fixed spots plus
        // 5, and PYRAMIDE, POLOCHONS, SAUTE and TRIOMPHE have exactly as many slots as their min
        // and max.
        SPECS.put("ola", new Spec(Kind.OLA, 3, 30));
        SPECS.put("calin_groupe", new Spec(Kind.CALIN, 3, 8));
        SPECS.put("cri_equipe", new Spec(Kind.CRI, 3, 5));
        SPECS.put("pyramide", new Spec(Kind.PYRAMIDE, 3, 3));
        SPECS.put("flashmob", new Spec(Kind.FLASHMOB, 2, 10));
        SPECS.put("battle_danse", new Spec(Kind.BATTLE, 2, 6));
        SPECS.put("toast_groupe", new Spec(Kind.TOAST, 6, 6));
        SPECS.put("defile", new Spec(Kind.DEFILE, 2, 12));
        SPECS.put("haie_honneur", new Spec(Kind.HAIE, 5, 13));
        SPECS.put("tir_corde", new Spec(Kind.TIR, 2, 12));
        SPECS.put("veillee", new Spec(Kind.VEILLEE, 2, 8));
        SPECS.put("concert", new Spec(Kind.CONCERT, 7, 12));
        SPECS.put("bataille_polochons", new Spec(Kind.POLOCHONS, 4, 4));
        SPECS.put("haie_honneur_epees", new Spec(Kind.EPEES, 5, 13));
        SPECS.put("chenille", new Spec(Kind.CHENILLE, 3, 30));
        SPECS.put("photo_groupe", new Spec(Kind.PHOTO, 3, 13));
        SPECS.put("saute_mouton", new Spec(Kind.SAUTE, 4, 4));
        SPECS.put("porter_triomphe", new Spec(Kind.TRIOMPHE, 5, 5));
    }

    // ---------- lobby ----------

    static final class Lobby {
        /**
         * Request id shared by every lobby-level prompt. onLobbyAnswer finds the lobby by scanning
         * for this id.
         */
        final int id;
        final ServerPlayer leader;
        /** The leader's level at creation: a leader changing level closes the lobby. */
        final ServerLevel level;
        final GestureDefs.Def def;
        final Spec spec;
        /**
         * The leader is added first by request. leave and prune never remove the leader, so the
         * leader stays at index 0 and survives the trim in launch.
         */
        final List<ServerPlayer> joined = new ArrayList<>();
        /**
         * Invite request id mapped to the invitee's UUID. It mirrors the entries in the global
         * INVITES map and is emptied by closeLobby.
         */
        final Map<Integer, UUID> invites = new HashMap<>();
        /**
         * Absolute lobby-clock tick at which tickLobbies acts on expiry. Both the extension and
         * the popups' time left derive from it.
         */
        long expires;
        /**
         * Set once, on the first expiry without enough players. The next expiry launches
         * regardless, and launch itself closes the lobby if the minimum is still not met.
         */
        boolean extended;
        boolean countdown;
        /**
         * Marks a membership or state change that tickLobbies still has to send, throttled by
         * LOBBY_UPDATE.
         */
        boolean dirty;
        /**
         * Half of Long.MIN_VALUE, so that now - lastSent cannot overflow and the first dirty check
         * always passes.
         */
        long lastSent = Long.MIN_VALUE / 2;
        /** Joined count shown on the current invite popups; a change triggers a re-show. */
        int shownN = 1;

        Lobby(int id, ServerPlayer leader, GestureDefs.Def def, Spec spec) {
            this.id = id;
            this.leader = leader;
            // Captured once here. tickLobbies treats any later difference from the leader's level
            // as the leader leaving.
            this.level = leader.serverLevel();
            this.def = def;
            this.spec = spec;
        }
    }

    /** A layout spot (pixels, relative to the scene origin) and its animation role. */
    record Slot(double x, double z, float orient, String role) {}

    /** One scene player's plan. */
    static final class Member {
        /**
         * index is the slot index in the layout, not the position in Scene.members. Scene code
         * such as the hedge pairing, the tug-of-war team depth and the saute lag keys off it.
         */
        final ServerPlayer p;
        final int index;
        Slot slot;
        GestureService.Active active;
        /**
         * Ground-snapped feet position of the slot, which the align packets target and
         * verification compares against.
         */
        Vec3 target;
        /**
         * World yaw for the member: the scene yaw minus the slot's orient, wrapped.
         */
        float yaw;
        /** Position checked at verification: drifting away from it aborts. */
        Vec3 anchor;
        /**
         * Set once the member has left, finished or lost their Active. No code sets it back to
         * false.
         */
        boolean gone;
        /**
         * Flashmob only: the dancer reached the main loop, which decides whether the finale plays
         * for them.
         */
        boolean joined;
        /**
         * Saute-mouton landing spot, computed before the run-up and checked after the hop.
         */
        Vec3 dest;
        /** Tir de corde team: 0 or 1. */
        int team;
        /**
         * Per-member schedule ticks, with -1 meaning none. tickScene compares them against now or
         * now + 3 depending on the kind.
         */
        long startAt = -1;
        long endAt = -1;

        Member(ServerPlayer p, int index) {
            this.p = p;
            this.index = index;
        }
    }

    /** A running scene: knows its members, its t0 and its current phase. */
    public static final class Scene {
        final GestureDefs.Def def;
        final Spec spec;
        final ServerPlayer leader;
        final List<Member> members = new ArrayList<>();
        /**
         * Player count the layout was built for. It equals members.size() once placement succeeds.
         */
        final int n;
        /**
         * World yaw of the layout frame after candidate selection (flipped by 180 for TRIOMPHE).
         */
        float yaw;
        /**
         * Point that props and rope packets are centred on and that distance checks for FX use. It
         * starts equal to origin.
         */
        Vec3 centre;
        /** World position of the layout origin. */
        Vec3 origin;
        /** The longest initial walk, measured at placement. */
        double maxWalk;
        /**
         * Half the rope length in blocks, sent with the rope packets.
         */
        float ropeHalf;
        /** Players already sent the scene's prop geometry. */
        final Set<UUID> ropeSent = new HashSet<>();
        /** Shared clip start. */
        long t0;
        /** When positions are checked. */
        long verifyAt;
        /** End of the scene, or -1. */
        long endAt = -1;
        /** Centrally scheduled finish, or -1. */
        long finAt = -1;
        boolean verified;
        boolean ending;
        boolean stopping;
        /** The placement was redone once. */
        boolean realigned;
        /** Tir de corde push counters per team. */
        int pushA;
        int pushB;
        boolean bWins;
        boolean decided;
        /** Chenille loop clock origin. */
        long lineStart;
        /**
         * Current tug-of-war stage (the TIR_* stage constants). tirNext is the tick of the next
         * exchange or of the end.
         */
        int tirStage;
        /**
         * Pulls won per team, which decide the winner in tirFinal. ropeBase is the net rope offset
         * in pixels, positive toward team 0.
         */
        int pullsA;
        int pullsB;
        /**
         * Last rope segment sent (name, start and direction), kept so that late viewers can be
         * sent the same segment.
         */
        int ropeSegDir;
        int tirTies;
        long tirNext;
        long ropeSegStart;
        double ropeBase;
        String ropeSegName = "";
        /** Chenille leader-walk pause and its frozen frame. */
        boolean linePaused;
        int lineFrame;
        /**
         * Last tick a leaderWalk call was processed. The half-minimum start value lets the first
         * call pass the 4-tick throttle without overflow.
         */
        long lastWalk = Long.MIN_VALUE / 2;
        /**
         * TRIOMPHE carry state from GestureCarry.scene, mounted and dismounted by tickScene.
         */
        GestureCarry.Carry carry;

        Scene(GestureDefs.Def def, Spec spec, ServerPlayer leader, int n) {
            this.def = def;
            this.spec = spec;
            this.leader = leader;
            this.n = n;
        }
    }

    // ---------- state ----------

    /** Open lobbies keyed by leader uuid: one per leader. */
    private static final Map<UUID, Lobby> LOBBIES = new HashMap<>();
    /**
     * Invite request id mapped to the lobby that sent it, so that onAnswer can resolve a popup
     * answer. Entries go away when answered, in closeLobby, or in onLogout.
     */
    private static final Map<Integer, Lobby> INVITES = new HashMap<>();
    /**
     * Running scenes. tick walks this list backwards because ticking a scene can remove it or
     * others.
     */
    private static final List<Scene> SCENES = new ArrayList<>();
    /**
     * Leader UUID mapped to the tick of their last request that invited at least one player.
     */
    private static final Map<UUID, Long> LAST_LAUNCH = new HashMap<>();
    /** Reused buffers. */
    private static final List<Member> TMP = new ArrayList<>();
    /**
     * Snapshot of LOBBIES for tickLobbies, so that launching or closing a lobby during the pass
     * does not modify the map being iterated.
     */
    private static final List<Lobby> DUE = new ArrayList<>();
    /**
     * Key is "leaderUUID|inviteeUUID". The value holds the decline count at index 0 and the tick
     * until which invites are locked at index 1, which stays 0 until a first lock.
     */
    private static final Map<String, long[]> REFUSED = new HashMap<>();
    static final int REFUSALS_TO_LOCK = 2;
    static final int LOCK_TICKS = 36000;

    /**
     * Drops every lobby, invite, scene, cooldown and lock without sending any close packet to
     * players.
     */
    static void clear() {
        LOBBIES.clear();
        INVITES.clear();
        DUE.clear();
        SCENES.clear();
        LAST_LAUNCH.clear();
        REFUSED.clear();
    }

    /** A player's lobby, led or joined. */
    private static Lobby lobbyOf(ServerPlayer p) {
        // The player's own lobby wins; otherwise this scans every lobby's joined list, so the cost
        // grows with the number of open lobbies.
        Lobby own = LOBBIES.get(p.getUUID());
        if (own != null) return own;
        for (Lobby l : LOBBIES.values()) {
            if (l.joined.contains(p)) return l;
        }
        return null;
    }

    /** Whether {@code p} leads an open lobby for {@code def}. */
    static boolean leadsLobby(ServerPlayer p, GestureDefs.Def def) {
        // Compares the def by identity, as request does when it decides whether a repeated request
        // means go.
        Lobby own = LOBBIES.get(p.getUUID());
        return own != null && own.def == def;
    }

    /** Lobby clock: the server's when available, otherwise the player's. */
    private static long lobbyNow(ServerPlayer p) {
        // Falls back to the player's clock when the player is not attached to a server.
        MinecraftServer server = p.getServer();
        return server != null ? GestureService.now(server) : GestureService.now(p);
    }

    /**
     * Leader requests a scene. Re-requesting the same one launches the open
     * lobby immediately, another one cancels it; otherwise a lobby opens and
     * the nearest players within {@link #INVITE_RANGE} are invited.
     */
    static void request(ServerPlayer p, GestureDefs.Def def) {
        // Kinds not listed in SPECS are ignored silently, with no toast.
        Spec spec = SPECS.get(def.id());
        if (spec == null) return;
        long now = lobbyNow(p);
        Lobby own = LOBBIES.get(p.getUUID());
        // A leader with an open lobby never opens a second one in this call: the same def launches
        // it, and any other def cancels it.
        if (own != null) {
            if (own.def == def) launchNow(own, now);
            else cancelLobby(own);
            return;
        }
        // The checks run in order and the first reason found wins. Each later check runs only
        // while why is still null.
        String why = GestureService.refusal(p, true);
        Double fy = GestureService.floorY(p);
        // The leader must stand on found ground, at most 1.25 blocks above the floor, and out of
        // water. A null floor refuses too.
        if (why == null && (fy == null || p.getY() - fy > 1.25 || p.isInWater()))
            why = "Pose-toi d'abord au sol";
        if (why == null && GestureService.onEntityDeck(p))
            why = "Pas sur un vaisseau : pose-toi sur un bloc du monde";
        // The cooldown counts only from requests that invited someone (see below), so a refused or
        // empty request does not start it.
        Long last = LAST_LAUNCH.get(p.getUUID());
        if (why == null && last != null && now - last < LAUNCH_COOLDOWN)
            why = "Attends un peu avant de relancer";
        if (why != null) {
            GestureService.logRefusal(p, def.id(), why);
            SocialToasts.error(p, def.name(), why);
            return;
        }
        List<ServerPlayer> near = new ArrayList<>();
        // Skips anyone beyond 12 blocks (144 squared), vanished, not accepting gestures from p,
        // busy, already in any lobby, or locked out by earlier declines of p.
        for (ServerPlayer o : p.serverLevel().players()) {
            if (o == p || o.distanceToSqr(p) > INVITE_RANGE * INVITE_RANGE
                    || VanishService.isVanished(o) || !GestureService.acceptsFrom(o, p)
                    || GestureService.refusal(o, true) != null || lobbyOf(o) != null
                    || locked(p, o, now)) continue;
            near.add(o);
        }
        // Nearest first, so the cap below keeps the closest players.
        near.sort(Comparator.comparingDouble(o -> o.distanceToSqr(p)));
        // Invites up to twice the maximum, because some will decline. For example, calin_groupe
        // (max 8) invites up to 16, while ola (max 30) is held to MAX_FANOUT, 20.
        int cap = spec.max() * 2;
        if (spec.kind() == Kind.OLA || spec.kind() == Kind.CHENILLE) {
            cap = Math.min(cap, MAX_FANOUT);
        }
        int invited = Math.min(cap, near.size());
        // Every spec here has a minimum of at least 2, so finding nobody to invite always refuses.
        if (invited == 0 && spec.min() > 1) {
            GestureService.logRefusal(p, def.id(), "scene: nobody to invite within " + (int) INVITE_RANGE);
            SocialToasts.error(p, def.name(), "Personne a proximite (" + (int) INVITE_RANGE + " blocs)");
            return;
        }
        // p may still be a plain member of someone else's lobby; it leaves that lobby before
        // leading a new one.
        Lobby other = lobbyOf(p);
        if (other != null) leave(other, p);
        Lobby lb = new Lobby(GestureService.newRequestId(), p, def, spec);
        lb.joined.add(p);
        lb.expires = now + LOBBY_TICKS;
        // The popup info starts at 1 joined, the leader alone.
        int info = GesturePromptPacket.sceneInfo(1, spec.max(), spec.min());
        for (int i = 0; i < invited; i++) {
            ServerPlayer o = near.get(i);
            // Each invitee gets its own request id, registered both globally and in the lobby, so
            // that each answer can be matched to exactly one invitee.
            int id = GestureService.newRequestId();
            INVITES.put(id, lb);
            lb.invites.put(id, o.getUUID());
            PacketDistributor.sendToPlayer(o, new GesturePromptPacket(
                    0, id, p.getUUID(), p.getGameProfile().getName(),
                    def.id(), LOBBY_TICKS, info));
        }
        if (invited > 0) LAST_LAUNCH.put(p.getUUID(), now);
        LOBBIES.put(p.getUUID(), lb);
        // Sends the status to the leader. With one joined and shownN at 1, no invite reshow
        // follows.
        sendLobbyAll(lb, now);
        lobbyToast(lb, invited + " invite" + (invited > 1 ? "s" : "") + " \u00b7 relance = go");
    }

    /**
     * Leader-only status toast. Its header reads name : joined/max (min m), using the counts at
     * the time of the call.
     */
    private static void lobbyToast(Lobby lb, String line) {
        RanksPopups.toast(lb.leader, RanksPopups.Toast.of(
                        RanksPopups.glyphIcon(lb.def.glyph(), lb.def.color()),
                        Component.literal(lb.def.name() + " : " + lb.joined.size() + "/" + lb.spec.max()
                                + " (min " + lb.spec.min() + ")"),
                        Component.literal(line), lb.def.color())
                .ticks(100));
    }

    // ---------- refusal lock ----------

    private static boolean locked(ServerPlayer leader, ServerPlayer o, long now) {
        // Locked only while now is before the stored tick. An entry that has counted a decline but
        // never locked has 0 there, so it never blocks.
        long[] r = REFUSED.get(leader.getUUID() + "|" + o.getUUID());
        return r != null && now < r[1];
    }

    private static void refusedBy(Lobby lb, ServerPlayer o, long now) {
        // The whole map is dropped above 4096 entries, which also lifts every active lock.
        if (REFUSED.size() > 4096) REFUSED.clear();
        long[] r = REFUSED.computeIfAbsent(lb.leader.getUUID() + "|" + o.getUUID(), k -> new long[2]);
        // Each second decline locks the pair for LOCK_TICKS and resets the count. For example, a
        // second no at tick 1000 locks until 37000, and a third later no counts as 1 again.
        if (++r[0] >= REFUSALS_TO_LOCK) {
            r[0] = 0;
            r[1] = now + LOCK_TICKS;
        }
    }

    /**
     * Prompt mode 1 tells the client to close popup id with a reason code. Null or disconnected
     * players are skipped.
     */
    private static void close(ServerPlayer o, int id, Lobby lb, int reason) {
        if (o == null || o.hasDisconnected()) return;
        PacketDistributor.sendToPlayer(o, new GesturePromptPacket(
                1, id, lb.leader.getUUID(),
                lb.leader.getGameProfile().getName(), lb.def.id(), reason));
    }

    /**
     * Prompt mode 2 carries the lobby status for one player.
     */
    private static void sendLobby(Lobby lb, ServerPlayer o, long now) {
        if (o.hasDisconnected()) return;
        // Countdown takes precedence over extended: 1 means countdown, 2 extended, 0 neither. Role
        // is 2 for the leader and 1 for a member.
        int state = lb.countdown ? 1 : lb.extended ? 2 : 0;
        int role = o == lb.leader ? 2 : 1;
        PacketDistributor.sendToPlayer(o, new GesturePromptPacket(
                2, lb.id, lb.leader.getUUID(),
                lb.leader.getGameProfile().getName(), lb.def.id(),
                (int) Mth.clamp(lb.expires - now, 0, Integer.MAX_VALUE),
                GesturePromptPacket.lobbyInfo(lb.joined.size(), lb.spec.max(), lb.spec.min(), role, state)));
    }

    /**
     * Resets the dirty flag and throttle clock. When the joined count has changed since the invite
     * popups were shown, it re-shows them.
     */
    private static void sendLobbyAll(Lobby lb, long now) {
        for (ServerPlayer o : lb.joined) sendLobby(lb, o, now);
        lb.lastSent = now;
        lb.dirty = false;
        if (lb.joined.size() != lb.shownN) reshowInvites(lb, now);
    }

    /** Re-sends every outstanding invite popup with the current count and time left. */
    private static void reshowInvites(Lobby lb, long now) {
        // shownN is updated even when no popup can be sent, so the same count does not trigger
        // another reshow.
        lb.shownN = lb.joined.size();
        MinecraftServer server = lb.leader.getServer();
        if (server == null || lb.invites.isEmpty()) return;
        // Time left is clamped at zero, since expires can already be past when this runs during an
        // extension.
        int left = (int) Mth.clamp(lb.expires - now, 0, Integer.MAX_VALUE);
        int info = GesturePromptPacket.sceneInfo(lb.joined.size(), lb.spec.max(), lb.spec.min());
        for (Map.Entry<Integer, UUID> e : lb.invites.entrySet()) {
            ServerPlayer o = server.getPlayerList().getPlayer(e.getValue());
            if (o == null) continue;
            PacketDistributor.sendToPlayer(o, new GesturePromptPacket(
                    0, e.getKey(), lb.leader.getUUID(),
                    lb.leader.getGameProfile().getName(), lb.def.id(), left, info));
        }
    }

    /**
     * Closes the outstanding invites and then every joined player, leader included, all with
     * reason 3.
     */
    private static void cancelLobby(Lobby lb) {
        closeLobby(lb, 3);
        for (ServerPlayer o : lb.joined)
            close(o, lb.id, lb, 3);
    }

    /** The leader died, disconnected or changed level: everyone is told. */
    private static void leaderGone(Lobby lb) {
        // Invitees and members get reason 5, and the leader alone gets 6.
        closeLobby(lb, 5);
        for (ServerPlayer o : lb.joined) {
            if (o != lb.leader)
                close(o, lb.id, lb, 5);
        }
        close(lb.leader, lb.id, lb, 6);
    }

    private static void leave(Lobby lb, ServerPlayer p) {
        // The leader cannot leave this way; cancelLobby is the leader's exit. A player who is not
        // a member is ignored without a packet.
        if (p == lb.leader || !lb.joined.remove(p)) return;
        close(p, lb.id, lb, 9);
        lb.dirty = true;
    }

    // ---------- invite answers ----------

    static boolean onAnswer(ServerPlayer p, int id, int answer) {
        // An id that is not a pending invite may be a lobby id (leave or launch); onLobbyAnswer
        // returns false when it is neither.
        Lobby lb = INVITES.get(id);
        if (lb == null) return onLobbyAnswer(p, id, answer);
        UUID to = lb.invites.get(id);
        // An id addressed to another player counts as stale and is consumed without changing
        // anything.
        if (to == null || !to.equals(p.getUUID())) {
            GestureService.stale(p, id);
            return true;
        }
        // The invite is removed before any other check, so every answer, including a failed
        // accept, uses it up.
        INVITES.remove(id);
        lb.invites.remove(id);
        long now = lobbyNow(p);
        String leaderName = lb.leader.getGameProfile().getName();
        // Answer 2 blocks the leader through GestureStore. Unlike a decline, it does not count
        // toward the refusal lock.
        if (answer == 2) {
            // Block the leader's gestures.
            close(p, id, lb, 0);
            if (GestureStore.block(p.getUUID(), lb.leader.getUUID())) {
                SocialToasts.show(p, "\u26d4", "Gestes de " + leaderName + " bloques",
                        "/rank geste debloquer " + leaderName + " pour annuler",
                        0x8FD3FF, false);
            }
            return true;
        }
        // Any answer other than 0 or 2 is a decline.
        if (answer != 0) {
            // Decline counts toward the refusal lock.
            close(p, id, lb, 0);
            refusedBy(lb, p, now);
            return true;
        }
        // Re-validate: the lobby may have closed, filled up, or p may have become busy.
        Lobby mine = lobbyOf(p);
        // Reason 7 means the lobby is no longer the leader's open one, 4 that it is full, and 6
        // that the player is busy or now leads a lobby.
        int reason = 0;
        if (LOBBIES.get(lb.leader.getUUID()) != lb) reason = 7;
        else if (lb.joined.size() >= lb.spec.max()) reason = 4;
        else if (GestureService.refusal(p, true) != null
                || (mine != null && mine.leader == p))
            reason = 6;
        // The invite popup is closed in every case; reason 0 accompanies a successful join.
        close(p, id, lb, reason);
        if (reason != 0) return true;
        // A member of another lobby switches over: the old lobby is told, then the player joins
        // this one.
        if (mine != null) leave(mine, p);
        addMember(lb, p, now);
        return true;
    }

    /**
     * Lobby-level answers: 3 = cancel (leader) or leave (member);
     * 4 = launch (leader) or resync (member).
     */
    private static boolean onLobbyAnswer(ServerPlayer p, int id, int answer) {
        if (answer != 3 && answer != 4) return false;
        Lobby lb = null;
        // Lobby ids are not indexed, so this scans every open lobby.
        for (Lobby l : LOBBIES.values()) if (l.id == id) { lb = l; break; }
        if (lb == null || !lb.joined.contains(p)) {
            GestureService.stale(p, id);
            return true;
        }
        long now = lobbyNow(p);
        if (p == lb.leader) {
            if (answer == 3) cancelLobby(lb);
            else launchNow(lb, now);
        } else if (answer == 3) {
            leave(lb, p);
        } else {
            sendLobby(lb, p, now);
        }
        return true;
    }

    /**
     * Reaching the maximum launches at once with reason 4 for the remaining invites.
     */
    private static void addMember(Lobby lb, ServerPlayer p, long now) {
        lb.joined.add(p);
        sendLobby(lb, p, now);
        lb.dirty = true;
        if (lb.joined.size() >= lb.spec.max()) {
            launch(lb, now, 4);
        }
    }

    /**
     * A player asks to join the open lobby of {@code targetId}'s group
     * directly, with the same checks as an invite.
     */
    static void join(ServerPlayer p, UUID targetId) {
        // Missing, self, cross-level or vanished targets return without any feedback.
        MinecraftServer server = p.getServer();
        if (server == null || targetId == null || targetId.equals(p.getUUID())) return;
        ServerPlayer t = server.getPlayerList().getPlayer(targetId);
        if (t == null || t.level() != p.level() || VanishService.isVanished(t)) return;
        Lobby lb = lobbyOf(t);
        // The lobby found must still be the leader's registered one, since a stale entry could
        // otherwise be joined.
        if (lb == null || LOBBIES.get(lb.leader.getUUID()) != lb) {
            RanksPopups.toast(p, RanksPopups.Toast.of(RanksPopups.glyphIcon("\u2026", 0xAAB3C2),
                    Component.literal(t.getGameProfile().getName() + " n'a pas de groupe ouvert"),
                    Component.literal("Rejoindre un groupe"), 0xAAB3C2)
                    .ticks(50));
            return;
        }
        if (lb.joined.contains(p)) return;
        // An outstanding invite from this lobby is answered as-is.
        for (Map.Entry<Integer, UUID> e : lb.invites.entrySet()) {
            // A pending invite to p is accepted through onAnswer, so both invite maps are cleaned
            // and the accept rules apply.
            if (p.getUUID().equals(e.getValue())) {
                onAnswer(p, e.getKey(), 0);
                return;
            }
        }
        ServerPlayer leader = lb.leader;
        // The first matching reason wins. The generic refusal check runs only when all of these
        // pass.
        String why = null;
        if (VanishService.isVanished(p) || VanishService.isVanished(leader)
                || GestureStore.isBlocked(leader.getUUID(), p.getUUID()))
            why = "Indisponible";
        else if (leader.level() != p.level()
                || p.distanceToSqr(leader) > INVITE_RANGE * INVITE_RANGE)
            why = "Trop loin (" + (int) INVITE_RANGE + " blocs)";
        else if (!GestureService.acceptsFrom(p, leader))
            why = "Bloque par tes reglages de gestes";
        else if (lobbyOf(p) != null)
            why = "Deja dans un groupe";
        else if (lb.joined.size() >= lb.spec.max())
            why = "Complet";
        if (why == null) why = GestureService.refusal(p, true);
        if (why != null) {
            GestureService.logRefusal(p, lb.def.id(), "join: " + why);
            SocialToasts.error(p, lb.def.name(), why);
            return;
        }
        // Asking to join clears any refusal lock against this leader.
        REFUSED.remove(leader.getUUID() + "|" + p.getUUID());
        // The removal above clears both the count and any lock, so the leader can invite p again
        // at once.
        addMember(lb, p, lobbyNow(p));
    }

    private static void closeLobby(Lobby lb, int inviteReason) {
        // Removes only when this exact lobby is still registered, leaving a newer lobby of the
        // same leader untouched.
        if (LOBBIES.get(lb.leader.getUUID()) == lb) LOBBIES.remove(lb.leader.getUUID());
        MinecraftServer server = lb.leader.getServer();
        // Joined players are not notified here; each caller sends their close reasons.
        for (Map.Entry<Integer, UUID> e : lb.invites.entrySet()) {
            INVITES.remove(e.getKey());
            ServerPlayer o = server == null ? null
                    : server.getPlayerList().getPlayer(e.getValue());
            close(o, e.getKey(), lb, inviteReason);
        }
        // Emptied so that a later call to closeLobby for this lobby sends nothing to invitees.
        lb.invites.clear();
    }

    // ---------- launch ----------

    private static boolean eligible(Lobby lb, ServerPlayer o) {
        // Out of range is measured from the leader (16 blocks, 256 squared). The leader is exempt
        // from the range check but must still be connected, alive and free.
        ServerPlayer leader = lb.leader;
        if (o.hasDisconnected() || !o.isAlive() || o.level() != leader.level()) return false;
        if (o != leader && o.distanceToSqr(leader) > LOBBY_RANGE * LOBBY_RANGE) return false;
        return GestureService.refusal(o, true) == null;
    }

    /** The leader asked to launch now: only if the minimum is reached. */
    private static void launchNow(Lobby lb, long now) {
        // Counts eligible players, leader included.
        int n = 0;
        for (ServerPlayer o : lb.joined) if (eligible(lb, o)) n++;
        // Refuses only while the leader is eligible. With an ineligible leader the call falls
        // through to launch, which closes everyone with reasons 6 and 5.
        if (n < lb.spec.min() && eligible(lb, lb.leader)) {
            GestureService.logRefusal(lb.leader, lb.def.id(), "scene: " + n + " eligible < min " + lb.spec.min());
            SocialToasts.error(lb.leader, lb.def.name(), "Pas assez de joueurs (min " + lb.spec.min() + ")");
            return;
        }
        launch(lb, now, 2);
    }

    private static void launch(Lobby lb, long now, int inviteReason) {
        // The lobby is unregistered first, so it is gone whatever happens next.
        closeLobby(lb, inviteReason);
        ServerPlayer leader = lb.leader;
        List<ServerPlayer> ok = new ArrayList<>();
        // ok keeps the joined order, which starts with the leader.
        for (ServerPlayer o : lb.joined) if (eligible(lb, o)) ok.add(o);
        // Nothing runs without the leader: the leader gets reason 6 and everyone else 5.
        if (!ok.contains(leader)) {
            for (ServerPlayer o : lb.joined) {
                close(o, lb.id, lb, o == leader ? 6 : 5);
            }
            return;
        }
        // Below the minimum, every joined player is closed with reason 8.
        if (ok.size() < lb.spec.min()) {
            for (ServerPlayer o : lb.joined) close(o, lb.id, lb, 8);
            return;
        }
        // Keeps the first max players, which keeps the leader at index 0.
        if (ok.size() > lb.spec.max()) ok = new ArrayList<>(ok.subList(0, lb.spec.max()));
        List<ServerPlayer> started = start(lb.def, lb.spec, leader, ok, now);
        // After a started scene, the kept players get 2 and anyone start left out gets 10. If
        // start failed, members of ok get 2 and the rest 6.
        for (ServerPlayer o : lb.joined) {
            int r;
            if (started != null) {
                r = started.contains(o) ? 2 : 10;
            } else {
                r = ok.contains(o) ? 2 : 6;
            }
            close(o, lb.id, lb, r);
        }
    }

    // ---------- lobby ticker ----------

    /** Drops members who are no longer eligible. */
    private static void prune(Lobby lb) {
        // The leader is never pruned here; tickLobbies checks the leader separately.
        for (Iterator<ServerPlayer> it = lb.joined.iterator(); it.hasNext(); ) {
            ServerPlayer o = it.next();
            if (o == lb.leader || eligible(lb, o)) continue;
            it.remove();
            close(o, lb.id, lb, 6);
            lb.dirty = true;
        }
    }

    private static void tickLobbies(long now) {
        // Works on a copy so that launch and closeLobby can remove entries from LOBBIES during the
        // pass.
        DUE.clear();
        DUE.addAll(LOBBIES.values());
        for (Lobby lb : DUE) {
            // Skips lobbies already closed earlier in this same pass.
            if (LOBBIES.get(lb.leader.getUUID()) != lb) continue;
            ServerPlayer leader = lb.leader;
            // A leader who left, died or changed level closes the lobby for everyone.
            if (leader.hasDisconnected() || !leader.isAlive() || leader.serverLevel() != lb.level) {
                leaderGone(lb);
                continue;
            }
            // Prunes at most once every 20 ticks.
            if ((now % LOBBY_PRUNE) == 0) prune(lb);
            int n = lb.joined.size();
            // At expiry, a lobby with enough players, or one already extended once, launches with
            // reason 1.
            if (now >= lb.expires) {
                if (n >= lb.spec.min() || lb.extended) {
                    launch(lb, now, 1);
                    continue;
                }
                // Otherwise it is extended once by 200 ticks, the countdown is cleared, and the
                // invites are re-shown with the new time left.
                lb.extended = true;
                lb.countdown = false;
                lb.expires = now + LOBBY_EXTEND;
                lb.dirty = true;
                reshowInvites(lb, now);
            } else if (!lb.countdown && n >= lb.spec.min()
                    && lb.expires - now <= LOBBY_COUNTDOWN) {
                // For example, with min 3 and 3 joined, countdown state starts 60 ticks before
                // expiry, which is tick 340 of a fresh 400-tick lobby.
                lb.countdown = true;
                lb.dirty = true;
            } else if (lb.countdown && n < lb.spec.min()) {
                // Leaves countdown if members drop below the minimum before expiry.
                lb.countdown = false;
                lb.dirty = true;
            }
            // Sends pending changes at most every 5 ticks, so several joins in a row go out
            // together.
            if (lb.dirty && now - lb.lastSent >= LOBBY_UPDATE) sendLobbyAll(lb, now);
        }
        DUE.clear();
    }

    // ---------- layouts ----------

    /** Veillee ring radius (pixels): 24 up to 6 players, then widened with the count. */
    static double veilleeRadius(int n) {
        // From 7 players up, the ring widens to keep 25 px between neighbours, since the chord
        // 2r·sin(π/n) equals 25. For example, n = 8 gives 12.5 / 0.3827 ≈ 32.7 px.
        return n <= 6 ? 24.0 : 12.5 / Math.sin(Math.PI / n);
    }

    /**
     * Looks the count up in CALIN_R and falls back to the 3-player radius of 10.04 px.
     */
    private static double calinRadius(int n) {
        for (double[] r : CALIN_R) if ((int) r[0] == n) return r[1];
        return 10.04;
    }

    /**
     * Returns slots in pixels in the layout frame: x along the scene's left axis and z along its
     * forward axis, with orient subtracted from the scene yaw for each member.
     */
    private static List<Slot> layout(Kind kind, int n) {
        List<Slot> s = new ArrayList<>();
        switch (kind) {
            case OLA -> {
                for (int k = 0; k < n; k++)
                    s.add(new Slot((k - (n - 1) / 2.0) * 18.0, 0, 0f, "initiator"));
            }
            case CALIN, CRI, TOAST -> {
                // Ring radius: per-count for calin, 22 px for toast, and 11.5, 13 or 15 px for cri
                // at 3, 4 or 5 players.
                double r = kind == Kind.CALIN ? calinRadius(n)
                        : kind == Kind.TOAST ? 22.0 : (n == 3 ? 11.5 : n == 4 ? 13.0 : 15.0);
                for (int k = 0; k < n; k++) {
                    // Player k sits at angle 360k/n. With x = -sin·r and z = -cos·r, slot 0 lies r
                    // behind the origin, and orient matches the angle so the ring faces inward.
                    double a = Math.toRadians(360.0 * k / n);
                    s.add(new Slot(-Math.sin(a) * r, -Math.cos(a) * r,
                            (float) (360.0 * k / n), "n" + n));
                }
            }
            case PYRAMIDE -> {
                s.add(new Slot(8.8, 0, 0f, "base_g"));
                s.add(new Slot(-8.8, 0, 0f, "base_d"));
                s.add(new Slot(0, -22.0, 0f, "haut"));
            }
            case FLASHMOB -> {
                // Indexes FLASH_POS directly, which bounds n at 10.
                for (int k = 0; k < n; k++)
                    s.add(new Slot(FLASH_POS[k][0], FLASH_POS[k][1], 0f, "danseur"));
            }
            case BATTLE -> {
                s.add(new Slot(0, -20.0, 0f, "duelliste_a"));
                s.add(new Slot(0, 20.0, 180f, "duelliste_b"));
                // At most four spectator spots, so n - 2 must stay at most 4, matching the battle
                // max of 6.
                double[][] pub = {{44, -16}, {44, 16}, {-44, -16}, {-44, 16}};
                for (int k = 0; k < n - 2; k++) {
                    double x = pub[k][0], z = pub[k][1];
                    // Spectators face the centre of the duel.
                    float o = (float) Math.toDegrees(Math.atan2(-x, -z));
                    s.add(new Slot(x, z, o, (k % 2 == 0) ? "public_clap" : "public_poing"));
                }
            }
            case DEFILE -> {
                // Rows of three, 24 px apart and 28 px deep. For example, k = 4 gives x 0 and z
                // -28, in the second row.
                for (int k = 0; k < n; k++)
                    s.add(new Slot((k % 3 - 1) * 24, -(k / 3) * 28.0, 0f, "marcheur"));
            }
            case HAIE -> {
                s.add(new Slot(0, -46.0, 0f, "invite"));
                for (int k = 0; k < n - 1; k++) {
                    // Hedge members fill pairs: even k goes left and odd k right, with pair j =
                    // k/2 at 20 px per pair along z. The invitee starts 46 px behind the first
                    // pair.
                    int j = k / 2;
                    boolean left = (k % 2 == 0);
                    s.add(new Slot(left ? 13.0 : -13.0, 20.0 * j,
                            left ? 270f : 90f, left ? "haie_gauche" : "haie_droite"));
                }
            }
            case TIR -> {
                // Alternate teams; each team's k-th puller stands deeper along the rope.
                for (int i = 0; i < n; i++) {
                    // Even indices form team 0 on negative z and odd indices team 1 mirrored on
                    // positive z. Depth grows 24 px per pair. For example, i = 2 is team 0 at x
                    // -6, z -41, role gagnant_g.
                    int team = i % 2, k = i / 2;
                    String side = (k % 2 == 0) ? "_d" : "_g";
                    double x = (k % 2 == 0) ? 6.0 : -6.0;
                    double z = -(TIR_FROM + 24.0 * k);
                    if (team == 0) s.add(new Slot(x, z, 0f, "gagnant" + side));
                    else s.add(new Slot(-x, -z, 180f, "perdant" + side));
                }
            }
            case VEILLEE -> {
                String[] roles = {"conteur", "rechauffe", "guimauve", "ecoute", "rechauffe_b", "ecoute"};
                for (int k = 0; k < n; k++) {
                    double a = Math.toRadians(360.0 * k / n);
                    // Slot 2 always stays at 24 px, even when the ring widens for larger counts.
                    double r = k == 2 ? 24.0 : veilleeRadius(n);
                    s.add(new Slot(-Math.sin(a) * r, -Math.cos(a) * r,
                            (float) (360.0 * k / n),
                            k < roles.length ? roles[k] : "ecoute"));
                }
            }
            case CONCERT -> {
                // One surfer, three rows of porter pairs, then the audience.
                s.add(new Slot(0, -16.0, 180f, "surfeur"));
                for (int r = 0; r < 3; r++) {
                    // The first porter row is 16 px off centre and the next two 14.5 px. Rows lie
                    // 22 px apart behind the surfer.
                    double cx = r == 0 ? 16.0 : 14.5;
                    s.add(new Slot(cx, 22.0 * r, 0f, "porteur_r" + r));
                    s.add(new Slot(-cx, 22.0 * r, 0f, "porteur_r" + r + "_d"));
                }
                double[][] pub = {{38, 22}, {-38, 22}, {38, 0}, {-38, 0}, {38, 44}};
                // Up to five audience spots, matching the concert max of 7 + 5 = 12.
                for (int k = 0; k < n - 7; k++)
                    s.add(new Slot(pub[k][0], pub[k][1], 0f, "public"));
            }
            case POLOCHONS -> {
                for (int k = 0; k < 4; k++) {
                    double a = Math.toRadians(90.0 * k);
                    // Four players at 19 px, a quarter turn apart, facing inward.
                    s.add(new Slot(-Math.sin(a) * 19.0, -Math.cos(a) * 19.0, 90.0f * k, "joueur"));
                }
            }
            case EPEES -> {
                s.add(new Slot(0, -46.0, 0f, "invite"));
                for (int k = 0; k < n - 1; k++) {
                    int j = k / 2;
                    boolean left = (k % 2 == 0);
                    s.add(new Slot(left ? 14.5 : -14.5, 20.0 * j,
                            left ? 270f : 90f, left ? "haie_gauche" : "haie_droite"));
                }
            }
            case SAUTE -> {
                // A single file 36 px apart, with slot 3 at the front end (z -108).
                for (int k = 0; k < 4; k++) s.add(new Slot(0, -36.0 * k, 0f, "joueur"));
            }
            case PHOTO -> photoLayout(s, n);
            case CHENILLE -> {
                // A 10 px spacing, the same spacing that start sends to followers in the chenille
                // align packets.
                for (int k = 0; k < n; k++)
                    s.add(new Slot(0, -10.0 * k, 0f, k == 0 ? "meneur" : "suiveur"));
            }
            case TRIOMPHE -> {
                // The carried hero at the origin facing back, and two carrier pairs in front of
                // the hero.
                s.add(new Slot(0, 0, 180f, "porte"));
                s.add(new Slot(12, 17.0, 0f, "porteur_avant_g"));
                s.add(new Slot(-12, 17.0, 0f, "porteur_avant_d"));
                s.add(new Slot(12.25, 8.0, 0f, "porteur_arriere_g"));
                s.add(new Slot(-12.25, 8.0, 0f, "porteur_arriere_d"));
            }
        }
        return s;
    }

    /** The leader's slot index for this scene. */
    private static int leaderSlot(Kind kind, int n) {
        // OLA's middle slot is replaced in plan by the leader's rank along the line. DEFILE puts
        // the leader on slot 1, the centre of the front row, when there are at least two players.
        return switch (kind) {
            case OLA -> n / 2;
            case DEFILE -> Math.min(1, n - 1);
            default -> 0;
        };
    }

    /** Layout point (pixels) rotated by {@code yaw} around {@code origin}, in world blocks. */
    private static Vec3 world(Vec3 origin, float yaw, double x, double z) {
        // The left axis is (cos, sin) and forward is (-sin, cos) of the yaw, with pixels divided
        // by 16. For example, at yaw 90, slot (16, 0) lands 1 block toward +z from the origin. y
        // is copied unchanged.
        float r = yaw * Mth.DEG_TO_RAD;
        double lx = Mth.cos(r), lz = Mth.sin(r);
        double fx = -Mth.sin(r), fz = Mth.cos(r);
        return new Vec3(origin.x + (lx * x + fx * z) / 16.0, origin.y,
                origin.z + (lz * x + fz * z) / 16.0);
    }

    /**
     * A candidate placement of {@code players} around {@code leader}, or null
     * when a spot has no ground, required space is blocked, a path is not
     * walkable, or the longest walk exceeds {@code cap}. {@code failWhy} gets
     * the reason, {@code failFar} the player walking too far (not the leader),
     * {@code failBad} the player whose spot failed.
     */
    private static Scene plan(GestureDefs.Def def, Spec spec, ServerPlayer leader,
                              List<ServerPlayer> players, int cap, String[] failWhy,
                              ServerPlayer[] failFar, ServerPlayer[] failBad, float look, double shiftL, double shiftF) {
        // Candidate yaw and shifts are supplied by start. The three fail arrays are out-parameters
        // reset by the caller before each try.
        int n = players.size();
        Kind kind = spec.kind();
        List<Slot> slots = layout(kind, n);
        // Contact kinds shrink the layout by MODEL, so a 16 px gap becomes 15 px.
        if (contacts(kind)) {
            List<Slot> scaled = new ArrayList<>(slots.size());
            for (Slot sl : slots)
                scaled.add(new Slot(sl.x() * MODEL,
                        sl.z() * MODEL, sl.orient(), sl.role()));
            slots = scaled;
        }
        float yaw = Mth.wrapDegrees(look);
        // TRIOMPHE's frame is flipped so the carriers, in front of the hero in the layout, end up
        // facing the leader's look direction.
        if (kind == Kind.TRIOMPHE) yaw = Mth.wrapDegrees(yaw + 180f);
        Double fy = GestureService.floorY(leader);
        // The leader's anchor point, shifted in blocks along the candidate's left and forward axes
        // at floor height, is where the leader's slot will sit.
        Vec3 fl = SeatSpots.forward(yaw), ll = SeatSpots.left(yaw);
        Vec3 lp = new Vec3(leader.getX() + ll.x * shiftL + fl.x * shiftF,
                fy == null ? leader.getY() : fy,
                leader.getZ() + ll.z * shiftL + fl.z * shiftF);
        List<ServerPlayer> order = players;
        int ls = leaderSlot(kind, n);
        // In an ola, sorting by the projection on the left axis gives slot indices in line order.
        // For example, the leftmost player takes slot 0.
        if (kind == Kind.OLA) {
            // Ola: players take slots in their order along the line, so nobody crosses.
            float r = yaw * Mth.DEG_TO_RAD;
            double lx = Mth.cos(r), lz = Mth.sin(r);
            order = new ArrayList<>(players);
            order.sort((a, c) -> Double.compare(
                    (a.getX() - lp.x) * lx + (a.getZ() - lp.z) * lz,
                    (c.getX() - lp.x) * lx + (c.getZ() - lp.z) * lz));
            ls = order.indexOf(leader);
        }
        // The leader's slot sits on the leader's spot.
        Slot lslot = slots.get(ls);
        // Computes the origin so that the leader's slot maps exactly onto the anchor point.
        Vec3 zero = world(Vec3.ZERO, yaw, lslot.x(), lslot.z());
        Vec3 origin = new Vec3(lp.x - zero.x, lp.y, lp.z - zero.z);
        Scene sc = new Scene(def, spec, leader, n);
        sc.yaw = yaw;
        sc.origin = origin;
        sc.centre = origin;
        // Others take the nearest free slot.
        boolean[] used = new boolean[n];
        // The leader's slot is reserved first; the other players follow in list order.
        used[ls] = true;
        Member lm = new Member(leader, ls);
        lm.slot = lslot;
        sc.members.add(lm);
        for (int i = 0; i < order.size(); i++) {
            ServerPlayer o = order.get(i);
            if (o == leader) continue;
            int best = -1;
            // In an ola, each player keeps their sorted index as their slot, which the ordering
            // above made crossing-free.
            if (kind == Kind.OLA) {
                best = i;
            } else {
                // Greedy nearest free slot in list order. Earlier players choose first, so the
                // result is not globally minimal.
                double bd = Double.MAX_VALUE;
                for (int k = 0; k < n; k++) {
                    if (used[k]) continue;
                    Vec3 w = world(origin, yaw, slots.get(k).x(), slots.get(k).z());
                    double d = w.distanceToSqr(o.position());
                    if (d < bd) {
                        bd = d;
                        best = k;
                    }
                }
            }
            used[best] = true;
            Member m = new Member(o, best);
            m.slot = slots.get(best);
            sc.members.add(m);
        }
        double maxWalk = 0;
        Member farthest = null;
        // Contact kinds accept a smaller drop to the found ground (0.6 instead of 1.0 blocks).
        double down = contacts(kind) ? 0.6 : 1.0;
        for (Member m : sc.members) {
            Vec3 w = world(origin, yaw, m.slot.x(), m.slot.z());
            // A slot with no ground fails the whole candidate and names this member as the one
            // whose spot failed.
            Vec3 feet = GestureService.ground(m.p, w.x, lp.y, w.z, down, 0.6);
            if (feet == null) {
                failWhy[0] = GestureService.groundWhy(m.p);
                failBad[0] = m.p;
                return null;
            }
            m.target = feet;
            // Member yaw is the scene yaw minus the slot orient. For example, a ring slot at 90°
            // faces 90° less than the scene.
            m.yaw = Mth.wrapDegrees(yaw - m.slot.orient());
            double walk = m.p.position().distanceTo(feet);
            if (walk > maxWalk) {
                maxWalk = walk;
                farthest = m;
            }
            // The per-kind space checks below only record a reason; they are all evaluated, so a
            // later failure overwrites an earlier message before the single check at the end of
            // the loop.
            if (kind == Kind.DEFILE && !pathFree(m.p, feet, m.yaw, 4.375, PATH_TOL))
                failWhy[0] = "Il faut 6 blocs libres devant";
            if ((kind == Kind.HAIE || kind == Kind.EPEES) && m.index == 0
                    && !pathFree(m.p, feet, m.yaw, 8.75, PATH_TOL))
                failWhy[0] = "Le couloir doit etre libre";
            if (kind == Kind.SAUTE && m.index == 3
                    && !pathFree(m.p, feet, m.yaw, 6 * SAUTE_PLACE, 0.13))
                failWhy[0] = "Il faut 7 places libres et plates devant la file";
            // The photographer must see every poser's head.
            if (kind == Kind.PHOTO && m.index > 0) {
                // Members are added leader-first, and the leader holds photo slot 0, so the
                // photographer's target is already set when the posers are checked.
                Member ph = sc.members.get(0);
                Vec3 eye = ph.target != null ? ph.target.add(0, 1.62, 0)
                        : leader.getEyePosition();
                // Front-row heads are checked at 1 block up and the others at 1.5, against an eye
                // 1.62 above the photographer's feet.
                Vec3 head = feet.add(0, m.slot.role().startsWith("rang_avant") ? 1.0 : 1.5, 0);
                if (!GestureService.clear(leader, eye, head))
                    failWhy[0] = "Le photographe ne voit pas tout le groupe";
            }
            // The surfer's corridor is checked behind the slot (yaw + 180).
            if (kind == Kind.CONCERT && m.index == 0
                    && !pathFree(m.p, feet, m.yaw + 180f, 3.7734375000000004, PATH_TOL))
                failWhy[0] = "Le couloir du slam doit etre libre";
            if (kind == Kind.TRIOMPHE && m.index > 0
                    && !pathFree(m.p, feet, m.yaw, 1.671875, PATH_TOL))
                failWhy[0] = "Il faut 2 blocs libres et plats devant les porteurs";
            // The carried hero needs headroom along the march.
            if (kind == Kind.TRIOMPHE && m.index == 0) {
                Vec3 f = SeatSpots.forward(yaw);
                // Samples d = 0, 0.5859375 and 1.171875 blocks ahead, each a 1 × 3.8 block box
                // above the hero's feet.
                for (double d = 0.0; d <= 1.172875; d += TRIOMPHE_WALK / 2.0) {
                    double x = feet.x + f.x * d, z = feet.z + f.z * d;
                    if (!m.p.serverLevel().noCollision(m.p, new AABB(x - 0.5, feet.y,
                            z - 0.5, x + 0.5, feet.y + 3.8, z + 0.5)))
                        failWhy[0] = "Il faut 2 blocs libres au-dessus";
                }
            }
            // The pyramid top needs a 0.8-wide, 3.8-high clear column above its spot.
            if (kind == Kind.PYRAMIDE && m.slot.role().equals("haut")
                    && !m.p.serverLevel().noCollision(m.p, new AABB(feet.x - 0.4,
                    feet.y, feet.z - 0.4, feet.x + 0.4, feet.y + 3.8, feet.z + 0.4)))
                failWhy[0] = "Il faut 2 blocs libres au-dessus";
            // Path walking is tested only when no other reason exists and the walk exceeds 1
            // block.
            if (failWhy[0] == null && walk > 1.0
                    && !walkable(m.p, m.p.position(), feet))
                failWhy[0] = "Chemin bloque : " + m.p.getGameProfile().getName() + " doit se rapprocher";
            if (failWhy[0] != null) {
                failBad[0] = m.p;
                return null;
            }
        }
        // For example, cap 64 rejects any walk over 16 blocks. The farthest player is reported for
        // dropping unless it is the leader.
        if (maxWalk > cap * 0.25) {
            failWhy[0] = farthest != null
                    ? "Trop loin : " + farthest.p.getGameProfile().getName() + " doit se rapprocher"
                    : "Trop loin les uns des autres";
            if (farthest != null && farthest.p != leader) failFar[0] = farthest.p;
            return null;
        }
        sc.maxWalk = maxWalk;
        return sc;
    }

    /**
     * Places everybody, broadcasts their starts sharing t0, and schedules the
     * per-scene follow-ups. Returns the players kept, or null if placement failed.
     */
    private static List<ServerPlayer> start(GestureDefs.Def def, Spec spec, ServerPlayer leader,
                                            List<ServerPlayer> players, long now) {
        Kind kind = spec.kind();
        // Long-line kinds get the larger walk cap (80, which allows 20 blocks).
        int cap = (kind == Kind.OLA || kind == Kind.CHENILLE) ? OLA_MAX_WALK : MAX_WALK;
        List<ServerPlayer> pl = new ArrayList<>(players);
        Scene sc = null;
        // Candidate yaws: the leader's look, snapped to a cardinal, then the other axes.
        float look = Mth.wrapDegrees(leader.getYRot());
        // For example, looking at 37° tries 37, 0, 127, -53 and 217. Each yaw is combined with all
        // seven SCENE_SHIFTS, for at most 35 plans per round.
        float[] yaws = {look, Math.round(look / 90f) * 90f,
                look + 90f, look - 90f, look + 180f};
        // Counts dropped players. At most two are dropped before the launch gives up.
        int drops = 0;
        while (true) {
            String[] failWhy = new String[1];
            String[] firstWhy = new String[1];
            ServerPlayer[] failFar = new ServerPlayer[1];
            ServerPlayer[] failBad = new ServerPlayer[1];
            ServerPlayer[] firstFar = new ServerPlayer[1];
            ServerPlayer[] firstBad = new ServerPlayer[1];
            tries:
            for (float yw : yaws) {
                for (double[] sh : SCENE_SHIFTS) {
                    failWhy[0] = null;
                    failBad[0] = null;
                    failFar[0] = null;
                    sc = plan(def, spec, leader, pl, cap, failWhy, failFar, failBad,
                            yw, sh[0], sh[1]);
                    if (sc != null) break tries;
                    // The reported reason and drop candidates come from the first failed try,
                    // which uses the plain look and no shift.
                    if (firstWhy[0] == null) {
                        firstWhy[0] = failWhy[0];
                        firstFar[0] = failFar[0];
                        firstBad[0] = failBad[0];
                    }
                    // A too-far walk ends the search for this round, since other yaws and shifts
                    // are not tried once it appears.
                    if (failFar[0] != null) break tries;
                }
            }
            if (sc != null) break;
            // Leave out the player who walks too far or whose spot failed, then retry.
            ServerPlayer drop = firstFar[0] != null ? firstFar[0]
                    : tight(kind) ? null
                    : (firstBad[0] != null && firstBad[0] != leader ? firstBad[0] : null);
            // The drop order is the far walker first. Tight kinds never drop the player whose spot
            // failed, and the leader is never dropped. Refusal also happens if dropping would fall
            // below min, or after two drops.
            if (drop == null || pl.size() - 1 < spec.min() || drops++ >= 2) {
                GestureService.logRefusal(leader, def.id(), "scene " + kind + " ("
                        + pl.size() + " players): " + firstWhy[0]
                        + " | leader y=" + GestureService.fmt(leader.getY()));
                // Every originally kept player, including those dropped earlier in the loop, gets
                // the failure toast.
                for (ServerPlayer o : players)
                    SocialToasts.error(o, def.name(), firstWhy[0]);
                return null;
            }
            // The dropped player only gets a log line here; launch sends them reason 10.
            GestureService.logRefusal(drop, def.id(), "scene: left out (" + firstWhy[0] + ")");
            pl.remove(drop);
        }

        // Solo looping gestures are ended before the scene's Active replaces them.
        for (Member m : sc.members) GestureService.endLoopingSolo(m.p);
        Vec3 origin = sc.origin;
        float yaw = sc.yaw;
        double maxWalk = sc.maxWalk;
        // Walk time assumes 0.25 blocks per tick, clamped to [8, cap]. For example, a 3-block walk
        // gives 12 ticks, arrival at now + 15, t0 at now + 18 (now + 28 for flashmob) and
        // verification at now + 22.
        int wt = Mth.clamp((int) Math.ceil(maxWalk / 0.25), 8, cap);
        long arrive = now + 3 + wt;
        sc.t0 = arrive + 3 + (kind == Kind.FLASHMOB ? 10 : 0);
        sc.verifyAt = arrive + 3 + VERIFY_AFTER;
        if (kind == Kind.PYRAMIDE || kind == Kind.TIR)
            sc.centre = world(origin, yaw, 0, 0);
        for (Member m : sc.members) {
            // Each member gets a fresh Active tied to this scene, which replaces any previous
            // entry in ACTIVE. alive and the gone checks compare against it.
            GestureService.Active active = new GestureService.Active(m.p, def);
            active.scene = sc;
            active.role = m.slot.role();
            active.yaw = m.yaw;
            m.active = active;
            GestureService.ACTIVE.put(m.p.getUUID(), active);
            // Align mode 5 walks the member to the target and faces them to the member yaw by the
            // arrive tick.
            PacketDistributor.sendToPlayer(m.p, new GestureAlignPacket(
                    5, m.target.x, m.target.y, m.target.z,
                    m.yaw, arrive, -1L, false));
        }
        // Registered before the per-kind schedules so that tick handles the scene from the next
        // tick on.
        SCENES.add(sc);

        switch (kind) {
            case CALIN, CRI, PYRAMIDE, BATTLE, TOAST, DEFILE, TIR -> {
                for (Member m : sc.members) {
                    // The pyramid base holds its pose while the top climbs.
                    boolean hold = kind == Kind.PYRAMIDE && m.slot.role().startsWith("base");
                    // These kinds all start their own role's clip at t0. The pyramid base gets
                    // @hold so it keeps its pose.
                    GestureService.broadcastStart(m.active, def.clip(), m.slot.role(),
                            sc.t0, hold ? "@hold" : "", m.yaw);
                }
            }
            case FLASHMOB -> {
                // Flashmob dancers join 40 ticks apart by slot index; tickFlashmob plays their
                // entries.
                for (Member m : sc.members) m.startAt = sc.t0 + 40L * m.index;
            }
            case HAIE -> {
                // The hedge's invitee walks at t0 and finishes one tick after the clip. Each pair
                // member's clip is timed by haieTrigger for its pair j.
                Member inv = sc.members.get(0);
                GestureService.broadcastStart(inv.active, def.clip(), "invite", sc.t0, "", inv.yaw);
                inv.endAt = sc.t0 + def.duration() + 1;
                for (Member m : sc.members) {
                    if (m.index == 0) continue;
                    // Slots 1 and 2 form pair 0, slots 3 and 4 pair 1, and so on.
                    int j = (m.index - 1) / 2;
                    m.startAt = sc.t0 + haieTrigger(j);
                    m.endAt = m.startAt + HAIE_PAIR + 2;
                }
            }
            case VEILLEE -> {
                for (Member m : sc.members) {
                    // Everyone first plays the tailleur clip. tickScene switches them to the
                    // veillee clip at t0 + 16.
                    GestureService.broadcastStart(m.active, "tailleur", "initiator", sc.t0, "", m.yaw);
                    m.startAt = sc.t0 + 16;
                }
                // Clears the sent set and sends the campfire to everyone in range.
                propFx(sc, "campfire");
            }
            case CONCERT -> {
                for (Member m : sc.members)
                    GestureService.broadcastStart(m.active, def.clip(), m.slot.role(), sc.t0, "", m.yaw);
            }
            case POLOCHONS -> {
                for (Member m : sc.members) {
                    // Staggered loop offsets in an 80-tick cycle. Indices 0 to 3 give 0, 46, 12
                    // and 58.
                    int offset = (int) Math.floorMod(-34L * m.index, 80L);
                    GestureService.broadcastStartAt(m.active, def.clip(), "joueur",
                            sc.t0, offset, m.yaw);
                }
            }
            case EPEES -> {
                Member inv = sc.members.get(0);
                GestureService.broadcastStart(inv.active, def.clip(), "invite", sc.t0, "", inv.yaw);
                inv.endAt = sc.t0 + def.duration() + 1;
                for (Member m : sc.members) {
                    if (m.index == 0) continue;
                    int j = (m.index - 1) / 2;
                    // Hedge members hold their attente pose until their pair's trigger, then play
                    // the pair clip for EPEES_PAIR ticks.
                    GestureService.broadcastStart(m.active, def.clip(), attente(m), sc.t0, "@hold", m.yaw);
                    m.startAt = sc.t0 + epeesTrigger(j);
                    m.endAt = m.startAt + EPEES_PAIR;
                }
            }
            case SAUTE -> {
                for (Member m : sc.members) {
                    // The front of the file (index 3) hops first. Each member behind waits 80
                    // ticks more, so index 0 has a lag of 240.
                    long lag = (3L - m.index) * 80L;
                    // The clip offset in the 320-tick period is the negative lag, so indices 0 to
                    // 3 start at 80, 160, 240 and 0.
                    GestureService.broadcastStartAt(m.active, def.clip(), "joueur",
                            sc.t0, (int) Math.floorMod(-lag, (long) SAUTE_PERIOD), m.yaw);
                    // The first hop tick; tickSaute checks space 66 ticks before it.
                    m.startAt = sc.t0 + lag + SAUTE_HOP_TICK;
                }
            }
            case PHOTO -> {
                for (Member m : sc.members)
                    GestureService.broadcastStart(m.active, def.clip(), m.slot.role(), sc.t0, "", m.yaw);
            }
            case CHENILLE -> {
                sc.lineStart = sc.t0;
                // Follower spacing in blocks: 10 px × 0.9375 / 16 = 0.5859375.
                double spacing = 10 * MODEL / 16.0;
                for (Member m : sc.members) {
                    GestureService.broadcastStart(m.active, def.clip(), m.slot.role(), sc.t0, "", sc.yaw);
                    // Each follower trails the leader at its place in the line.
                    PacketDistributor.sendToPlayer(m.p, new GestureAlignPacket(
                            7, sc.leader.getId(), m.index, spacing,
                            sc.yaw, sc.t0 + CHENILLE_ENTRY, -1L, false));
                }
            }
            case TRIOMPHE -> {
                Member hero = sc.members.get(0);
                Member anchor = null;
                for (Member m : sc.members)
                    if (TRIOMPHE_ANCHOR.equals(m.slot.role())) anchor = m;
                // Without the named carrier role, member 1 is used as the anchor.
                if (anchor == null) anchor = sc.members.get(1);
                sc.carry = GestureCarry.scene(hero.active, anchor.p, sc.yaw);
                for (Member m : sc.members) {
                    // The hero plays the role that the carry maps from its slot role; carriers
                    // play their own.
                    String role = m == hero ? sc.carry.carriedRole(m.slot.role()) : m.slot.role();
                    GestureService.broadcastStart(m.active, def.clip(), role, sc.t0, "", m.yaw);
                }
            }
            default -> {}
        }
        if (kind == Kind.TIR) {
            // Team follows the side of the rope: negative z is team 0, which is even layout
            // indices.
            for (Member m : sc.members) m.team = m.slot.z() < 0 ? 0 : 1;
            // The rope spans the deepest puller of either team.
            int na = 0, nb = 0;
            // Depth in pairs of each team's deepest puller. For example, 4 players give 2 for each
            // team.
            for (Member m : sc.members) if (m.team == 0) na = Math.max(na, m.index / 2 + 1);
            for (Member m : sc.members) if (m.team == 1) nb = Math.max(nb, m.index / 2 + 1);
            // For that 4-player example, (17 + 48 + 10) × 0.9375 / 16 ≈ 4.39 blocks each way.
            sc.ropeHalf = (float) ((TIR_FROM + 24.0 * Math.max(na, nb)
                    + 10.0) * MODEL / 16.0);
            ropeFx(sc, "rope", sc.ropeHalf);
        }

        // Only the players actually kept are credited.
        for (ServerPlayer o : pl)
            TownRivalries.onPlayerGesture(o, def.id());
        Scene scene = sc;
        // Fixed-length kinds end at the clip length. The hedges end at their last member's end.
        // The others have no fixed end and stop through stop calls or the caps in tickScene.
        long end = switch (kind) {
            case CRI, PYRAMIDE, BATTLE, TOAST, DEFILE, CONCERT, PHOTO, TRIOMPHE -> sc.t0 + def.duration();
            case HAIE, EPEES -> {
                long last = sc.t0 + def.duration();
                for (Member m : sc.members) last = Math.max(last, m.endAt);
                yield last;
            }
            default -> -1L;
        };
        scene.endAt = end;
        return pl;
    }

    /**
     * Picks the waiting pose for the member's hedge side.
     */
    private static String attente(Member m) {
        return m.slot.role().endsWith("gauche") ? "attente_gauche" : "attente_droite";
    }

    /** Ticks after t0 until the invite's walk reaches pair {@code j} (accelerating, then steady). */
    private static int epeesTrigger(int j) {
        // For example, pair 0 needs 12 px, giving 16 + ceil(6.928 / 1.0145) = 23 ticks; pair 1
        // gives 43.
        double need = 20.0 * j + 12.0;
        if (need <= 5.072)
            return 6 + (int) Math.ceil(Math.sqrt(need / 0.0507));
        return 16 + (int) Math.ceil((need - 5.072) / 1.0145);
    }

    /** Ticks after t0 until the invite's walk reaches pair {@code j} (accelerating, then steady). */
    private static int haieTrigger(int j) {
        // Same curve as epeesTrigger, but 8 px further per pair. For example, pair 0 needs 20 px,
        // giving 16 + ceil(14.928 / 1.0145) = 31 ticks; pair 1 gives 51.
        double need = 20.0 * j + 20.0;
        if (need <= 5.072)
            return 6 + (int) Math.ceil(Math.sqrt(need / 0.0507));
        return 16 + (int) Math.ceil((need - 5.072) / 1.0145);
    }

    /** Whether the ground ahead stays within {@code tol} of the feet height over {@code dist} blocks. */
    private static boolean pathFree(ServerPlayer p, Vec3 feet, float yaw, double dist, double tol) {
        // Samples every half block from 0.5 to dist + 0.5. For example, dist 4.375 checks 9
        // points. Each found ground must be within tol (plus 0.001) of the feet height.
        Vec3 f = SeatSpots.forward(yaw);
        for (double d = 0.5; d <= dist + 0.5; d += 0.5) {
            Vec3 g = GestureService.ground(p, feet.x + f.x * d, feet.y, feet.z + f.z * d);
            if (g == null || Math.abs(g.y - feet.y) > tol + 0.001) return false;
        }
        return true;
    }

    /** Whether a straight walk finds ground every half block and no fluid. */
    private static boolean walkable(ServerPlayer p, Vec3 from, Vec3 to) {
        // Samples only interior points, ceil(length / 0.5) - 1 of them. For example, a 2.2-block
        // walk tests 4. Each sample searches from the previous ground height, so gradual steps
        // pass.
        double dx = to.x - from.x, dz = to.z - from.z;
        int n = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / 0.5);
        ServerLevel lv = p.serverLevel();
        Double fy = GestureService.floorY(p);
        double y = fy == null ? from.y : fy;
        for (int i = 1; i < n; i++) {
            double t = i / (double) n;
            double x = from.x + dx * t;
            double z = from.z + dz * t;
            Vec3 g = GestureService.ground(p, x, y, z, 1.0, 0.6);
            if (g == null) return false;
            BlockPos at = BlockPos.containing(x, g.y + 0.05, z);
            if (!lv.getFluidState(at).isEmpty()) return false;
            // Follows the terrain so that the next sample searches around this height.
            y = g.y;
        }
        return true;
    }

    /**
     * Sends a fresh prop to everyone within 64 blocks of the centre and records them. The last
     * value tells the client which side won, -1 when team 1 did.
     */
    private static void ropeFx(Scene sc, String op, float half) {
        GestureStatePacket pkt = new GestureStatePacket(2, sc.leader.getId(),
                op, "", sc.t0, "", 0, sc.yaw, true,
                sc.centre.x, sc.centre.y, sc.centre.z, half, sc.bWins ? -1f : 1f);
        for (ServerPlayer o : sc.leader.serverLevel().players()) {
            if (o.distanceToSqr(sc.centre) <= FX_RANGE * FX_RANGE) {
                PacketDistributor.sendToPlayer(o, pkt);
                sc.ropeSent.add(o.getUUID());
            }
        }
    }

    /** Sends the rope (and its current segment) to players in range who have not got it yet. */
    private static void ropeFxNew(Scene sc) {
        // Drops recipients who left range first, so that anyone who returns is sent the prop
        // again.
        forgetFar(sc);
        // While a rope segment is active, newcomers also get that segment so their rope matches
        // the others.
        if (!sc.ropeSegName.isEmpty()) {
            GestureStatePacket rope = null, seg = null;
            for (ServerPlayer o : sc.leader.serverLevel().players()) {
                if (o.distanceToSqr(sc.centre) > FX_RANGE * FX_RANGE
                        || sc.ropeSent.contains(o.getUUID())) continue;
                if (rope == null) {
                    rope = new GestureStatePacket(2,
                            sc.leader.getId(), "rope", "", sc.t0, "", 0, sc.yaw,
                            true, sc.centre.x, sc.centre.y, sc.centre.z, sc.ropeHalf, 1f);
                    // A pull segment starts from the base before its pull.
                    double base = sc.ropeBase - (sc.ropeSegName.equals("t")
                            ? sc.ropeSegDir * TIR_PULL_PX : 0);
                    // ropeBase already includes the pull that ropeSeg announced, so the pull's own
                    // shift is taken off. For example, after team 0's first pull, ropeBase 4 with
                    // dir 1 replays from 0.
                    seg = new GestureStatePacket(2,
                            sc.leader.getId(), "rope_seg", sc.ropeSegName,
                            sc.ropeSegStart, "", 0, sc.yaw, true, sc.centre.x,
                            sc.centre.y, sc.centre.z, (float) base,
                            sc.ropeSegDir);
                }
                PacketDistributor.sendToPlayer(o, rope);
                PacketDistributor.sendToPlayer(o, seg);
                sc.ropeSent.add(o.getUUID());
            }
            return;
        }
        GestureStatePacket pkt = null;
        for (ServerPlayer o : sc.leader.serverLevel().players()) {
            if (o.distanceToSqr(sc.centre) > FX_RANGE * FX_RANGE
                    || sc.ropeSent.contains(o.getUUID())) continue;
            if (pkt == null) {
                pkt = new GestureStatePacket(2,
                        sc.leader.getId(), "rope", "", sc.t0, "", 0, sc.yaw,
                        true, sc.centre.x, sc.centre.y, sc.centre.z, sc.ropeHalf,
                        sc.bWins ? -1f : 1f);
            }
            PacketDistributor.sendToPlayer(o, pkt);
            sc.ropeSent.add(o.getUUID());
        }
    }

    /** Forgets players who left, changed level or went out of range, so they get the prop again. */
    private static void forgetFar(Scene sc) {
        // Forgets players who are offline, on another level, or more than 64 blocks from the
        // centre.
        MinecraftServer server = sc.leader.getServer();
        if (server == null) return;
        sc.ropeSent.removeIf(id -> {
            ServerPlayer o = server.getPlayerList().getPlayer(id);
            return o == null || o.level() != sc.leader.level()
                    || o.distanceToSqr(sc.centre) > FX_RANGE * FX_RANGE;
        });
    }

    // ---------- ticker ----------

    static void tick(MinecraftServer server, long now) {
        // Lobbies advance before scenes, so a scene launched this tick is first ticked on the next
        // one.
        if (!LOBBIES.isEmpty()) tickLobbies(now);
        if (SCENES.isEmpty()) return;
        for (int i = SCENES.size() - 1; i >= 0; i--) {
            // Ticking a scene may remove others.
            if (i >= SCENES.size()) continue;
            Scene sc = SCENES.get(i);
            tickScene(sc, now);
            // A scene with no member still owning its Active is dropped without any end packets.
            if (alive(sc) == 0) SCENES.remove(sc);
        }
        // Every 1200 ticks, expired cooldowns are dropped, along with locks that have run out and
        // hold no pending decline.
        if ((now % 1200) == 0) {
            LAST_LAUNCH.values().removeIf(t -> now - t > LAUNCH_COOLDOWN);
            REFUSED.values().removeIf(r -> now > r[1] && r[0] == 0);
        }
    }

    /**
     * Counts members not yet gone whose Active is still the scene's registered one.
     */
    private static int alive(Scene sc) {
        int c = 0;
        for (Member m : sc.members)
            if (!m.gone && GestureService.ACTIVE.get(m.p.getUUID()) == m.active) c++;
        return c;
    }

    /** One scene step: placement verification, drift checks, per-kind schedules and the end. */
    private static void tickScene(Scene sc, long now) {
        Kind kind = sc.spec.kind();
        // Another gesture replacing a member's Active counts as that member leaving.
        for (Member m : sc.members)
            if (!m.gone && GestureService.ACTIVE.get(m.p.getUUID()) != m.active) m.gone = true;

        // Runs once at verifyAt, or twice when the one retry is used.
        if (!sc.verified && now >= sc.verifyAt) {
            sc.verified = true;
            TMP.clear();
            for (Member m : sc.members) {
                if (m.gone) continue;
                Vec3 pos = m.p.position();
                double dx = pos.x - m.target.x, dz = pos.z - m.target.z;
                // Misplaced means more than 0.3 blocks away horizontally or more than 0.6
                // vertically. A well-placed member records its anchor for the drift check.
                if (dx * dx + dz * dz > ARRIVE * ARRIVE
                        || Math.abs(pos.y - m.target.y) > 0.6)
                    TMP.add(m);
                else
                    m.anchor = pos;
            }
            // The first failure re-sends the walk to misplaced players only and verifies again 17
            // ticks later.
            if (!TMP.isEmpty() && !sc.realigned) {
                // One retry for the misplaced players.
                sc.realigned = true;
                sc.verified = false;
                long arrive = now + 3 + 10;
                sc.verifyAt = arrive + VERIFY_AFTER;
                for (Member m : TMP) {
                    GestureService.logRefusal(m.p, sc.def.id(), "scene placement retry (off by "
                            + GestureService.fmt(m.p.position().distanceTo(m.target)) + ")");
                    PacketDistributor.sendToPlayer(m.p, new GestureAlignPacket(
                            5, m.target.x, m.target.y, m.target.z,
                            m.yaw, arrive, -1L, false));
                }
                TMP.clear();
            }
            if (!TMP.isEmpty()) {
                for (Member m : TMP) GestureService.logRefusal(m.p, sc.def.id(),
                        "scene placement failed (off by "
                                + GestureService.fmt(m.p.position().distanceTo(m.target)) + ")");
                // A second failure ends the scene for tight kinds, if the leader is misplaced, or
                // if fewer than min would remain; otherwise only the misplaced players are
                // aborted.
                boolean fatal = tight(kind) || TMP.stream().anyMatch(m -> m.p == sc.leader)
                        || alive(sc) - TMP.size() < sc.spec.min();
                if (fatal) {
                    endAll(sc, "Placement impossible");
                    return;
                }
                for (Member m : TMP) GestureService.abort(m.active, 6, "Placement impossible");
            }
            TMP.clear();
        }

        // Players in fixed spots who move away drop out.
        if (sc.verified) {
            // Members in fixed spots with an anchor abort when they move away from it.
            for (Member m : sc.members) {
                if (m.gone || m.anchor == null || moves(sc, m)) continue;
                if (GestureService.movedFrom(m.p, m.anchor))
                    GestureService.abort(m.active, 6, null);
            }
        }

        // Schedules run 3 ticks ahead: a clip for tick start is broadcast now, so packets arrive
        // first.
        long start = now + 3;
        // Ticks relative to the shared clip start, as of start.
        long rel = start - sc.t0;
        switch (kind) {
            case OLA -> tickOla(sc, now, rel);
            case FLASHMOB -> tickFlashmob(sc, now, rel);
            case HAIE -> {
                for (Member m : sc.members) {
                    if (m.gone) continue;
                    if (m.index == 0) {
                        if (m.endAt >= 0 && now >= m.endAt) {
                            m.gone = true;
                            GestureService.finish(m.active);
                        }
                        continue;
                    }
                    // Matched exactly, so a hedge member's clip starts only if the scene is ticked
                    // on that very tick.
                    if (now + 3 == m.startAt)
                        GestureService.broadcastStart(m.active, sc.def.clip(), m.slot.role(), m.startAt, "", m.yaw);
                    if (m.endAt >= 0 && now >= m.endAt)
                        GestureService.abort(m.active, 6, null);
                }
                // The invitee's bubble shows once, at relative tick 164.
                if (rel == 164) bubble(sc, sc.members.get(0).p, "Merci !");
            }
            case TIR -> {
                if (tickTir(sc, now, rel)) return;
                // Late viewers get the rope every 20 ticks until the final stage.
                if ((now % 20) == 0 && sc.tirStage != TIR_FINAL) ropeFxNew(sc);
            }
            case VEILLEE -> {
                long lead = now + 3;
                for (Member m : sc.members) {
                    if (m.gone) continue;
                    // Switches from the tailleur clip to the veillee clip once the sit-down is
                    // done. veilleeLeave cancels this by setting startAt to -1.
                    if (lead == m.startAt)
                        GestureService.broadcastStart(m.active, "veillee", m.slot.role(), m.startAt, "", m.yaw);
                    if (m.endAt >= 0 && now >= m.endAt) {
                        m.gone = true;
                        GestureService.finish(m.active);
                    }
                }
                // Sends the campfire to newcomers in range.
                if ((now % 20) == 0) propFxNew(sc, "campfire");
                // After 6000 relative ticks everyone stands up, once, because stopping is set.
                if (rel > VEILLEE_MAX && !sc.stopping) veilleeLeave(sc, null);
            }
            case POLOCHONS -> {
                // The pillow fight ends all members after 900 relative ticks.
                if (rel > POLOCHONS_FIGHT_MAX) {
                    endAll(sc, null);
                    return;
                }
            }
            case EPEES -> {
                for (Member m : sc.members) {
                    if (m.gone) continue;
                    if (m.index == 0) {
                        if (m.endAt >= 0 && now >= m.endAt) {
                            m.gone = true;
                            GestureService.finish(m.active);
                        }
                        continue;
                    }
                    long step = now + 3;
                    // A hedge member plays the pair clip at its startAt, then returns to its
                    // attente hold at endAt.
                    if (step == m.startAt)
                        GestureService.broadcastStart(m.active, sc.def.clip(), m.slot.role(), m.startAt, "", m.yaw);
                    else if (step == m.endAt)
                        GestureService.broadcastStart(m.active, sc.def.clip(), attente(m), m.endAt, "@hold", m.yaw);
                }
            }
            case SAUTE -> {
                if (tickSaute(sc, now)) return;
                // Saute-mouton ends everyone after 3600 relative ticks.
                if (rel > 3600) {
                    endAll(sc, null);
                    return;
                }
            }
            case CHENILLE -> {
                for (Member m : sc.members) {
                    if (m.gone) continue;
                    // Members already leaving finish at their endAt. A follower not yet leaving,
                    // 56 ticks into the scene, leaves on their own when farther from the leader
                    // than their line offset plus 4 blocks. For example, index 3 leaves past 5.76
                    // blocks.
                    if (m.endAt >= 0 && now >= m.endAt) {
                        m.gone = true;
                        GestureService.finish(m.active);
                    } else if (m.index > 0 && m.endAt < 0 && rel > 56
                            && m.p.distanceTo(sc.leader) > m.index * 10.0 * MODEL / 16.0 + 4.0) {
                        // A follower too far behind the leader leaves the line.
                        chenilleLeave(sc, m);
                    }
                }
                // After 6000 relative ticks, the whole line leaves.
                if (rel > 6000 && !sc.stopping) chenilleLeave(sc, null);
            }
            case TRIOMPHE -> {
                GestureCarry.Carry c = sc.carry;
                // The hero is mounted 12 ticks after t0; a refused mount ends the scene.
                if (c != null && !c.mounted && !c.dismounted
                        && now >= sc.t0 + 12 && !GestureCarry.mount(c)) {
                    GestureService.logRefusal(sc.leader, sc.def.id(), "triomphe: hero mount refused");
                    endAll(sc, "Placement impossible");
                    return;
                }
                // The hero is dismounted from t0 + 153 on.
                if (c != null && c.mounted && !c.dismounted
                        && now >= sc.t0 + 153) GestureCarry.dismount(c);
            }
            default -> {}
        }

        // A finish scheduled by stop or tickFlashmob takes precedence over endAt.
        if (sc.finAt >= 0 && now >= sc.finAt) {
            finishAll(sc);
            return;
        }
        if (sc.endAt >= 0) {
            // The pyramid and tug of war switch to follow-up poses 3 ticks before endAt; other
            // kinds finish one tick after it.
            if (kind == Kind.PYRAMIDE || kind == Kind.TIR) {
                if (start >= sc.endAt) followUps(sc, sc.endAt);
            } else if (now >= sc.endAt + 1) {
                finishAll(sc);
            }
        }
    }

    /** Scenes whose layout is scaled to the model size. */
    private static boolean contacts(Kind kind) {
        // These kinds use MODEL-scaled layouts and the smaller ground drop in plan.
        return switch (kind) {
            case CALIN, CRI, PYRAMIDE, TOAST, TIR, CONCERT,
                 POLOCHONS, EPEES, SAUTE, CHENILLE, TRIOMPHE -> true;
            default -> false;
        };
    }

    /** Scenes that cannot go on without every member. */
    private static boolean tight(Kind kind) {
        // Used in three places: a tight kind never drops the player whose spot failed in start,
        // makes a second placement failure fatal, and ends the scene when any member leaves.
        return kind == Kind.CALIN || kind == Kind.CRI || kind == Kind.PYRAMIDE || kind == Kind.TOAST
                || kind == Kind.POLOCHONS || kind == Kind.SAUTE || kind == Kind.TRIOMPHE;
    }

    /** Members whose scene moves them, exempt from the drift check. */
    private static boolean moves(Scene sc, Member m) {
        // Exempt from drift aborts: everyone in moving scenes, and the walker of hedge and concert
        // scenes.
        Kind k = sc.spec.kind();
        return k == Kind.DEFILE || k == Kind.CHENILLE || k == Kind.TRIOMPHE || k == Kind.TIR
                || ((k == Kind.HAIE || k == Kind.EPEES || k == Kind.CONCERT)
                && m.index == 0);
    }

    /**
     * The wave runs along the line and back; each player rises when the crest
     * reaches them. Once stopping or past {@link #OLA_MAX}, the scene ends at
     * the end of a period.
     */
    private static void tickOla(Scene sc, long now, long rel) {
        // Nothing happens before t0.
        if (rel < 0) return;
        int n = sc.n;
        // The crest takes 3 ticks per player up to 12 players, and 2 beyond.
        int d = n <= 12 ? 3 : 2;
        // A full wave goes out and back. For example, n = 5 gives 2 × (12 + 20) = 64 ticks.
        long period = 2L * ((n - 1) * d + OLA_L);
        if (sc.stopping || rel > OLA_MAX) {
            // Once stopping, the scene finishes on the next period boundary, or at the latest one
            // period after OLA_MAX.
            if (rel % period == 0 || rel > OLA_MAX + period) finishAll(sc);
            return;
        }
        // For example, with n = 5, player 0 rises at 0 and 44 and player 4 at 12 and 32 in each
        // period.
        long r = rel % period;
        for (Member m : sc.members) {
            if (m.gone) continue;
            int k = m.index;
            long out = (long) k * d;
            long back = (long) (n - 1) * d + OLA_L + (long) (n - 1 - k) * d;
            if (r == out || r == back)
                GestureService.broadcastStart(m.active, "ola", "initiator", now + 3, "@hold", m.yaw);
        }
    }

    private static void tickFlashmob(Scene sc, long now, long rel) {
        long at = now + 3;
        // Past FLASHMOB_MAX, the scene stops as if the leader had asked.
        if (!sc.stopping && rel > FLASHMOB_MAX) sc.stopping = true;
        if (sc.stopping && sc.finAt < 0) {
            // The finale starts on the next loop boundary.
            long b = sc.t0 + 160L * Math.max(1L, (long) Math.ceil(
                    (at + 1 - sc.t0) / 160.0));
            // Dancers in the loop play the finale at boundary b, where b is the next multiple of
            // 160 after t0 that lies beyond the next tick. For example, t0 1000 and at 1250 give b
            // 1320 and finAt 1350. Dancers not yet joined simply finish.
            for (Member m : sc.members) {
                if (m.gone) continue;
                if (m.joined) GestureService.broadcastStart(m.active, "flashmob_fin", "danseur", b, "", m.yaw);
                else GestureService.finish(m.active);
            }
            sc.finAt = b + 30;
            return;
        }
        // Once the finale is scheduled, no more entries start.
        if (sc.finAt >= 0) return;
        for (Member m : sc.members) {
            if (m.gone || m.startAt < 0) continue;
            // Each dancer joins the loop at its own phase.
            int phase = (int) (40L * m.index % 160L);
            // The entry clip begins 10 ticks before the dancer joins the loop.
            if (at == m.startAt - 10) {
                GestureService.broadcastStart(m.active, "flashmob_entree",
                        "p" + phase, m.startAt - 10, "", m.yaw);
            } else if (at == m.startAt) {
                m.joined = true;
                GestureService.broadcastStartAt(m.active, "flashmob", "danseur", m.startAt, phase, m.yaw);
            }
        }
    }

    /**
     * Picks the puller clip side from the slot role's suffix.
     */
    private static String tirRole(Member m) {
        return m.slot.role().endsWith("_d") ? "tireur_d" : "tireur_g";
    }

    /**
     * Tug of war: teams hold, then the team with the higher average push
     * since the last exchange pulls. Returns {@code true} if the scene ended.
     */
    private static boolean tickTir(Scene sc, long now, long rel) {
        long at = now + 3;
        // Entry ends 16 ticks after t0. Everyone then holds, and the first exchange is 20 ticks
        // later.
        if (sc.tirStage == TIR_ENTRY_STAGE && at == sc.t0 + TIR_ENTRY) {
            for (Member m : sc.members) {
                if (!m.gone)
                    GestureService.broadcastStart(m.active, "tir_corde_tenir", tirRole(m), at, "", m.yaw);
            }
            sc.tirStage = TIR_TENIR;
            sc.tirNext = at + TIR_HOLD;
            ropeSeg(sc, "h", at, 0);
        } else if ((sc.tirStage == TIR_TENIR || sc.tirStage == TIR_TRACTION)
                && at == sc.tirNext) {
            // Counts the active pullers per team. An empty team ends the match.
            int na = 0, nb = 0;
            for (Member m : sc.members)
                if (!m.gone) {
                    if (m.team == 0) na++;
                    else nb++;
                }
            if (na == 0 || nb == 0) {
                endAll(sc, null);
                return true;
            }
            // Capped means more than 2400 ticks after entry, or 6 tied exchanges in a row.
            boolean capped = (at - (sc.t0 + TIR_ENTRY)) > TIR_CAP || sc.tirTies >= TIR_MAX_TIES;
            // A capped match with equal pulls and a centred rope ends as a draw with a message.
            if (capped && sc.pullsA == sc.pullsB && sc.ropeBase == 0) {
                endAll(sc, "Egalite : personne ne tire");
                return true;
            }
            // Enough pulls, a rope 24 px off centre, or a cap sends the match to the final.
            if (sc.pullsA >= TIR_WINS || sc.pullsB >= TIR_WINS
                    || Math.abs(sc.ropeBase) >= TIR_MAX_PX || capped) {
                tirFinal(sc, at);
            } else {
                // Pushes are compared per member. For example, 30 presses by 3 players (10 each)
                // against 24 by 2 (12 each) gives -2, so team 1 pulls.
                double diff = sc.pushA / (double) na - sc.pushB / (double) nb;
                // Push counters cover only one exchange interval.
                sc.pushB = 0;
                sc.pushA = 0;
                if (Math.abs(diff) > 1e-9) sc.tirTies = 0;
                else sc.tirTies++;
                if (Math.abs(diff) > 1e-9) {
                    int side = diff > 0 ? 0 : 1;
                    // Every member needs flat ground one pull step away; otherwise the scene ends.
                    if (!tirGround(sc, side, TIR_PULL_PX)) {
                        endAll(sc, "Plus de place pour tirer");
                        return true;
                    }
                    for (Member m : sc.members) {
                        if (m.gone) continue;
                        String seg = m.team == side ? "tir_corde_traction_gagne" : "tir_corde_traction_recule";
                        GestureService.broadcastStart(m.active, seg, tirRole(m), at, "", m.yaw);
                    }
                    // Sent before ropeBase changes, so the segment carries the base from before
                    // the pull.
                    ropeSeg(sc, "t", at, side == 0 ? 1 : -1);
                    sc.ropeBase += side == 0 ? TIR_PULL_PX : -TIR_PULL_PX;
                    if (side == 0) sc.pullsA++;
                    else sc.pullsB++;
                    sc.tirStage = TIR_TRACTION;
                    sc.tirNext = at + TIR_PULL;
                } else if (sc.tirStage == TIR_TRACTION) {
                    // A tie right after a pull sends everyone back to holding.
                    for (Member m : sc.members) {
                        if (!m.gone)
                            GestureService.broadcastStart(m.active, "tir_corde_tenir", tirRole(m), at, "", m.yaw);
                    }
                    sc.tirStage = TIR_TENIR;
                    sc.tirNext = at + TIR_HOLD;
                    ropeSeg(sc, "h", at, 0);
                } else {
                    // A tie while holding keeps the hold and delays the next exchange by 20 ticks.
                    sc.tirNext += TIR_HOLD;
                }
            }
        } else if (sc.tirStage == TIR_FINAL && now >= sc.tirNext) {
            // The final stage ends one tick after the end clip.
            finishAll(sc);
            return true;
        }
        // The key prompt shows at relative tick 14, before pushes count.
        if (rel == 14) {
            for (Member m : sc.members) {
                if (m.gone) continue;
                RanksPopups.toast(m.p, RanksPopups.Toast.of(RanksPopups.glyphIcon("\u21c4", sc.def.color()),
                                Component.literal("Tirez !"), Component.literal("Martele ta touche !"),
                                sc.def.color())
                        .ticks(70));
            }
        }
        return false;
    }

    /** The winner has more pulls, or on a tie the side the rope leans to. */
    private static void tirFinal(Scene sc, long at) {
        // More pulls wins. With equal pulls, a rope at or above 0 gives team 0.
        int w = sc.pullsA != sc.pullsB ? (sc.pullsA > sc.pullsB ? 0 : 1)
                : (sc.ropeBase >= 0 ? 0 : 1);
        // bWins feeds the sign sent in rope packets and the follow-up test.
        sc.bWins = w == 1;
        // Without room for the final step, the end clips play in place.
        boolean room = tirGround(sc, w, 8.0);
        // Without room for an 8 px step, the end clips play with @still.
        for (Member m : sc.members) {
            if (m.gone) continue;
            boolean win = m.team == w;
            GestureService.broadcastStart(m.active, win ? "tir_corde_victoire" : "tir_corde_defaite",
                    tirRole(m), at, room ? "" : "@still", m.yaw);
            RanksPopups.toast(m.p, RanksPopups.Toast.of(RanksPopups.glyphIcon("\u21c4", win ? 0xFFD24A : 0xAAB3C2),
                            Component.literal(win ? "Ton equipe l'emporte !" : "L'autre equipe a gagne..."),
                            Component.literal(sc.pullsA + " - " + sc.pullsB), win ? 0xFFD24A : 0xAAB3C2)
                    .ticks(80));
        }
        ropeSeg(sc, "v", at, w == 0 ? 1 : -1);
        sc.tirStage = TIR_FINAL;
        // tickTir finishes the scene once now reaches this tick.
        sc.tirNext = at + TIR_END + 1;
    }

    /** Whether every member has flat ground {@code px} pixels along their pull direction. */
    private static boolean tirGround(Scene sc, int winner, double px) {
        // For example, 4 px gives 0.234375 blocks and 8 px gives 0.46875.
        double d = px * MODEL / 16.0;
        for (Member m : sc.members) {
            if (m.gone) continue;
            Vec3 f = SeatSpots.forward(m.yaw);
            // Members of the pulling side step backward along their facing, and the others
            // forward.
            double s = m.team == winner ? -d : d;
            Vec3 p = m.p.position(), g = GestureService.ground(m.p, p.x + f.x * s,
                    p.y, p.z + f.z * s);
            // Requires exactly the same ground height, within 0.001.
            if (g == null || Math.abs(g.y - p.y) > 0.001) return false;
        }
        return true;
    }

    /** Broadcasts a rope segment ("h" hold, "t" pull, "v" victory) and remembers it for late viewers. */
    private static void ropeSeg(Scene sc, String seg, long start, int dir) {
        // Sent to everyone within 64 blocks of the centre, with the current ropeBase.
        GestureStatePacket pkt = new GestureStatePacket(2,
                sc.leader.getId(), "rope_seg", seg, start, "", 0, sc.yaw, true,
                sc.centre.x, sc.centre.y, sc.centre.z, (float) sc.ropeBase, dir);
        for (ServerPlayer o : sc.leader.serverLevel().players()) {
            if (o.distanceToSqr(sc.centre) <= FX_RANGE * FX_RANGE)
                PacketDistributor.sendToPlayer(o, pkt);
        }
        // Remembered so that ropeFxNew can replay this segment to late viewers.
        sc.ropeSegName = seg;
        sc.ropeSegStart = start;
        sc.ropeSegDir = dir;
    }

    /**
     * End poses: the pyramid top plays dead and the base keeps its pose; in
     * the tug of war the losing team sits down, the winners finish.
     */
    private static void followUps(Scene sc, long at) {
        // Runs once per scene, because ending is set.
        if (sc.ending) return;
        sc.ending = true;
        for (Member m : sc.members) {
            // Members whose Active was replaced or who have left are skipped.
            if (m.gone || GestureService.ACTIVE.get(m.p.getUUID()) != m.active) continue;
            String role = m.slot.role();
            GestureDefs.Def pose = null;
            int offset = 0;
            String clip = null;
            if (sc.spec.kind() == Kind.PYRAMIDE) {
                // The top switches to faire_le_mort, looping from its loop start.
                if (role.equals("haut")) {
                    pose = GestureDefs.get("faire_le_mort");
                    clip = pose == null ? null : pose.clip();
                    offset = pose == null ? 0 : pose.loopStart();
                } else {
                    // The base gets the pyramide_base def but no new clip, so it keeps holding
                    // below.
                    pose = GestureDefs.get("pyramide_base");
                }
            } else if ((m.team == 1) == sc.bWins) {
                // Tug-of-war members for whom (team == 1) equals bWins switch to tir_assis; the
                // rest finish.
                pose = GestureDefs.get("tir_assis");
                clip = pose == null ? null : pose.clip();
                offset = pose == null ? 0 : pose.loopStart();
            }
            // Marking gone lets the scene empty out, since the new Active no longer belongs to it.
            m.gone = true;
            if (pose == null) {
                GestureService.finish(m.active);
                continue;
            }
            GestureService.Active nx = new GestureService.Active(m.p, pose);
            nx.yaw = m.yaw;
            // The follow-up pose anchors 4 ticks after at.
            nx.anchorAt = at + 4;
            nx.role = clip == null ? role : "initiator";
            GestureService.ACTIVE.put(m.p.getUUID(), nx);
            // With a new clip, it starts at the pose's loop offset.
            if (clip != null) {
                GestureService.broadcastStartAt(nx, clip, "initiator", at, offset, m.yaw);
            } else {
                // Keep holding the scene clip's last frame.
                nx.clip = m.active.clip;
                // Keeps the scene clip's timing so the held frame does not jump.
                nx.clipStart = m.active.clipStart;
                nx.next = "@hold";
            }
        }
    }

    // ---------- callbacks ----------

    /** A member asks to stop. */
    static void stop(GestureService.Active a) {
        // Ignored for non-members and once the scene is ending.
        Scene sc = a.scene;
        Member m = memberOf(sc, a);
        if (m == null || sc.ending) return;
        Kind kind = sc.spec.kind();
        // In chenille and veillee, the leader's stop sends everyone out; a member's stop removes
        // only that member.
        if (kind == Kind.CHENILLE) {
            chenilleLeave(sc, m.p == sc.leader ? null : m);
            return;
        }
        if (kind == Kind.VEILLEE) {
            veilleeLeave(sc, m.p == sc.leader ? null : m);
            return;
        }
        // The hug ends together for everyone.
        if (kind == Kind.CALIN) {
            // Any member's stop plays the group exit for all, and later stops are ignored once
            // finAt is set.
            if (sc.finAt >= 0) return;
            // Scheduled 3 ticks ahead; the scene finishes 18 ticks later through finAt.
            long at = GestureService.now(a.player) + 3;
            for (Member o : sc.members) {
                if (o.gone) continue;
                GestureService.broadcastStart(o.active, "calin_groupe_sortie",
                        o.slot.role(), at, "", o.yaw);
            }
            sc.finAt = at + 18;
            return;
        }
        // A leader's stop in a flashmob or ola lets the current wave or loop end; the toast goes
        // out only on the first stop.
        if (m.p == sc.leader && (kind == Kind.FLASHMOB || kind == Kind.OLA)) {
            if (!sc.stopping)
                for (Member o : sc.members) {
                    if (o.gone) continue;
                    RanksPopups.toast(o.p, RanksPopups.Toast.of(RanksPopups.glyphIcon(sc.def.glyph(), sc.def.color()),
                                    Component.literal(kind == Kind.OLA ? "La vague se termine..." : "Derniere boucle..."),
                                    Component.literal(sc.def.name()), sc.def.color())
                            .ticks(50));
                }
            // Everyone else who stops is aborted alone with code 8.
            sc.stopping = true;
        } else
            GestureService.abort(a, 8, null);
    }

    /** A member left the scene. */
    static void left(GestureService.Active a) {
        Scene sc = a.scene;
        Member m = memberOf(sc, a);
        // Runs at most once per member.
        if (m == null || m.gone) return;
        m.gone = true;
        // Leaving during the end does not affect the others.
        if (sc.ending) return;
        Kind k = sc.spec.kind();
        // The leader, a member of a tight scene, or a duelist ends the whole scene.
        boolean all = m.p == sc.leader || tight(k) && !sc.ending
                || (k == Kind.BATTLE && m.index <= 1);
        // The leader, any member of a tight kind, or a battle duelist (slot 0 or 1) ends the scene
        // for all. Otherwise the scene is only dropped once nobody is left.
        if (all) endAll(sc, null);
        else if (alive(sc) < 1) SCENES.remove(sc);
    }

    /**
     * Matches the Active by identity, since a member's Active is unique to it.
     */
    private static Member memberOf(Scene sc, GestureService.Active a) {
        if (sc == null) return null;
        for (Member m : sc.members) if (m.active == a) return m;
        return null;
    }

    /**
     * Idempotent through ending. It aborts the remaining members with code 8 and the given
     * message, which may be null.
     */
    private static void endAll(Scene sc, String reason) {
        if (sc.ending) return;
        sc.ending = true;
        for (Member m : sc.members) {
            if (m.gone) continue;
            m.gone = true;
            GestureService.abort(m.active, 8, reason);
        }
        SCENES.remove(sc);
    }

    /**
     * Ola and epees members are aborted with code 6 instead of finished. Members whose Active was
     * replaced are only marked gone.
     */
    private static void finishAll(Scene sc) {
        sc.ending = true;
        for (Member m : sc.members) {
            if (m.gone) continue;
            m.gone = true;
            if (GestureService.ACTIVE.get(m.p.getUUID()) != m.active) continue;
            Kind k = sc.spec.kind();
            if (k == Kind.OLA || k == Kind.EPEES) {
                GestureService.abort(m.active, 6, null);
            } else {
                GestureService.finish(m.active);
            }
        }
        SCENES.remove(sc);
    }

    /** Tug of war key presses, credited to the member's team. */
    static void push(GestureService.Active a, int n) {
        // Ignored outside a tug of war, after the final starts, and in the first 17 ticks after
        // t0.
        Scene sc = a.scene;
        Member m = memberOf(sc, a);
        if (m == null || sc.spec.kind() != Kind.TIR || sc.tirStage == TIR_FINAL) return;
        long rel = GestureService.now(a.player) - sc.t0;
        if (rel < TIR_FROM) return;
        // Presses accumulate per team until the next exchange resets them.
        if (m.team == 0) sc.pushA += n;
        else sc.pushB += n;
    }

    /**
     * The text appears 2.4 blocks above the speaker's feet, for players within 64 blocks of the
     * speaker.
     */
    private static void bubble(Scene sc, ServerPlayer over, String text) {
        GestureStatePacket pkt = new GestureStatePacket(2, over.getId(), "bubble", text, 0L, "", 0, Float.NaN, true,
                over.getX(), over.getY() + 2.4, over.getZ(), 0f, 0f);
        for (ServerPlayer o : over.serverLevel().players()) {
            if (o.distanceToSqr(over) <= FX_RANGE * FX_RANGE)
                PacketDistributor.sendToPlayer(o, pkt);
        }
    }

    /**
     * Chenille: the line freezes on a beat when the leader stops walking and
     * resumes from that frame when they walk again.
     */
    static void leaderWalk(GestureService.Active a, boolean walk) {
        // Ignored unless it comes from the chenille leader in a running line.
        Scene sc = a.scene;
        if (sc == null || sc.spec.kind() != Kind.CHENILLE || a.player != sc.leader
                || sc.stopping || sc.ending) return;
        long now = GestureService.now(sc.leader);
        // Walk changes are accepted at most every 4 ticks.
        if (now - sc.lastWalk < 4) return;
        sc.lastWalk = now;
        long at = now + 3;
        // Ignored during the 16-tick entry.
        if (at < sc.t0 + CHENILLE_ENTRY) return;
        if (!walk && !sc.linePaused) {
            // Finds the current clip time and rounds it up to the next 10-tick beat. For example,
            // 50 ticks into the line gives c 50, frame 56 and a freeze 6 ticks after at.
            float c = loopTime(at - sc.lineStart);
            int frame = CHENILLE_ENTRY + CHENILLE_BEAT * (int) Math.ceil((c - CHENILLE_ENTRY) / (float) CHENILLE_BEAT);
            long sw = at + Math.max(0, Math.round(frame - c));
            // Frame 96 is one full loop after 16, so it is stored as 16. The switch tick was
            // already taken from the unwrapped value.
            if (frame >= CHENILLE_ENTRY + CHENILLE_LOOP) frame = CHENILLE_ENTRY;
            sc.linePaused = true;
            sc.lineFrame = frame;
            for (Member m : sc.members) {
                if (!m.gone && m.endAt < 0) {
                    // Setting clipStart to sw - frame makes the clip reach frame exactly at sw,
                    // where it freezes.
                    m.active.clipStart = sw - frame;
                    m.active.showAt = sw;
                    m.active.next = "@freeze";
                    GestureService.send(m.p, freezePacket(m, sw, frame));
                }
            }
        } else if (walk && sc.linePaused) {
            sc.linePaused = false;
            // Resumes the line clock from the frozen frame: loopTime(at - lineStart) then equals
            // lineFrame.
            sc.lineStart = at - sc.lineFrame;
            for (Member m : sc.members) {
                // Resumes from the frozen frame only for members not leaving. NaN keeps each
                // member's current facing.
                if (!m.gone && m.endAt < 0)
                    GestureService.broadcastStartAt(m.active, sc.def.clip(), m.slot.role(), at, sc.lineFrame, Float.NaN);
            }
        }
    }

    /** Clip time for {@code e} ticks since the line start: entry, then the loop. */
    private static float loopTime(long e) {
        // Negative e gives 0. For example, e = 100 gives 16 + 84 % 80 = 20.
        if (e < CHENILLE_ENTRY) return Math.max(0L, e);
        return CHENILLE_ENTRY + (e - CHENILLE_ENTRY) % CHENILLE_LOOP;
    }

    private static GestureStatePacket freezePacket(Member m, long sw, int frame) {
        return new GestureStatePacket(0, m.p.getId(), m.active.clip, m.active.role, sw, "@freeze", frame,
                Float.NaN, false, 0.0, 0.0, 0.0, 0f, 0f);
    }

    /** Plays the exit clip for {@code who}, or for everyone when null. */
    private static void chenilleLeave(Scene sc, Member who) {
        // Members already leaving keep their exit. Others play the exit 3 ticks ahead and finish
        // 12 ticks later in tickScene.
        long at = GestureService.now(sc.leader) + 3;
        if (who == null) sc.stopping = true;
        for (Member m : sc.members) {
            if (m.gone) continue;
            if (who != null && m != who) continue;
            if (m.endAt >= 0) continue;
            GestureService.broadcastStart(m.active, "chenille_sortie", m.slot.role(), at, "", Float.NaN);
            m.endAt = at + CHENILLE_EXIT;
        }
    }

    /** Plays the stand-up clip for {@code who}, or for everyone when null. */
    private static void veilleeLeave(Scene sc, Member who) {
        // Cancels any pending switch to the veillee clip, then plays the stand-up; the member
        // finishes 14 ticks later.
        long at = GestureService.now(sc.leader) + 3;
        if (who == null) sc.stopping = true;
        for (Member m : sc.members) {
            if (m.gone) continue;
            if (who != null && m != who) continue;
            if (m.endAt >= 0) continue;
            m.startAt = -1;
            GestureService.broadcastStart(m.active, "tailleur_sortie", "initiator", at, "", m.yaw);
            m.endAt = at + 14;
        }
    }

    /**
     * Clears the sent set so that everyone in range gets the prop again. The set is shared with
     * the rope props.
     */
    private static void propFx(Scene sc, String op) {
        sc.ropeSent.clear();
        propFxNew(sc, op);
    }

    private static void propFxNew(Scene sc, String op) {
        // Sends the prop only to players in range who have not had it, building the packet once.
        forgetFar(sc);
        GestureStatePacket pkt = null;
        for (ServerPlayer o : sc.leader.serverLevel().players()) {
            if (o.distanceToSqr(sc.centre) > FX_RANGE * FX_RANGE) continue;
            if (sc.ropeSent.contains(o.getUUID())) continue;
            if (pkt == null)
                pkt = new GestureStatePacket(2, sc.leader.getId(),
                        op, "", sc.t0, "", 0, sc.yaw, true, sc.centre.x, sc.centre.y, sc.centre.z, 0f, 0f);
            PacketDistributor.sendToPlayer(o, pkt);
            sc.ropeSent.add(o.getUUID());
        }
    }

    // ---------- photo ----------

    private static final String[] PHOTO_BACK = {"v", "pouce", "muscles", "coeur"};
    /**
     * Pose suffixes for the back and front rows, cycled by position in the row.
     */
    private static final String[] PHOTO_FRONT = {"grimace", "pouce!", "coeur!", "v!"};

    /** Photographer in front, posers in a back and a front row; "muscles" poses get extra width. */
    private static void photoLayout(List<Slot> s, int n) {
        // The back row gets ceil(rest/2) posers and the front row the remainder. For example, 6
        // players give 3 and 2.
        s.add(new Slot(0, -72.0, 0f, "photographe"));
        int rest = n - 1;
        int arr = (rest + 1) / 2;
        int avt = rest / 2;
        for (int row = 0; row < 2; row++) {
            int m = row == 0 ? arr : avt;
            String[] poses = row == 0 ? PHOTO_BACK : PHOTO_FRONT;
            double[] px = new double[m];
            double x = 0;
            for (int k = 0; k < m; k++) {
                boolean muscles = poses[k % poses.length].startsWith("muscles");
                // Posers stand 18 px apart, plus 3 px for each neighbour with a muscles pose. Back
                // poses v, pouce and muscles give 0, 18 and 39.
                if (k > 0) x += 18 + (muscles ? 3 : 0)
                        + (poses[(k - 1) % poses.length].startsWith("muscles") ? 3 : 0);
                px[k] = x;
            }
            // Centres the row. For example, 0, 18 and 39 become -19.5, -1.5 and 19.5.
            double c = m > 0 ? px[m - 1] / 2 : 0;
            // Equal rows: the front row is offset half a spot.
            if (row == 1 && avt == arr) c -= 9.0;
            for (int k = 0; k < m; k++) {
                String role = row == 0 ? "rang_arriere"
                        : (k % 2 == 0 ? "rang_avant" : "rang_avant_b");
                // The back row stands at z 0 and the front row 15 px nearer the photographer, all
                // facing opposite the photographer's slot.
                s.add(new Slot(px[k] - c, row == 0 ? 0 : -15.0,
                        180f, role + "+" + poses[k % poses.length]));
            }
        }
    }

    // ---------- saute-mouton ----------

    /**
     * Each jumper checks the landing spot before the run-up, then is moved
     * there at the hop tick; a missing or missed spot ends the scene.
     * Returns {@code true} if the scene ended.
     */
    private static boolean tickSaute(Scene sc, long now) {
        // Uses now, not now + 3, for its exact-tick checks, so each must fall on a ticked tick.
        for (Member m : sc.members) {
            if (m.gone) continue;
            // Six ticks after a hop, a player more than 0.5 blocks from the landing spot ends the
            // scene.
            if (m.endAt >= 0 && now >= m.endAt) {
                m.endAt = -1;
                if (m.dest != null && m.p.position().distanceToSqr(m.dest) > 0.25) {
                    endAll(sc, "Saut perdu");
                    return true;
                }
            }
            // 66 ticks before the hop, the landing spot is picked 4 places ahead (8.4375 blocks).
            if (now == m.startAt - SAUTE_RUNUP) {
                Vec3 f = SeatSpots.forward(m.yaw);
                Vec3 pos = m.p.position();
                double hop = 4 * SAUTE_PLACE;
                Vec3 dest = GestureService.ground(m.p, pos.x + f.x * hop, pos.y, pos.z + f.z * hop);
                // The landing must be within 0.131 blocks of the current height, with flat ground
                // for 5 places (10.546875 blocks) ahead.
                if (dest == null || Math.abs(dest.y - pos.y) > 0.131
                        || !pathFree(m.p, pos, m.yaw, hop + SAUTE_PLACE, 0.13)) {
                    endAll(sc, "Plus de place devant la file");
                    return true;
                }
                m.dest = dest;
                // Align mode 6 tells the client where and when the hop lands.
                PacketDistributor.sendToPlayer(m.p, new GestureAlignPacket(
                        6, dest.x, dest.y, dest.z, m.yaw, m.startAt, -1L, false));
            }
            if (now == m.startAt && m.dest != null) {
                Vec3 d = m.dest;
                Vec3 again = GestureService.ground(m.p, d.x, d.y, d.z);
                // At the hop tick, the landing must still have the exact ground height and room
                // for a standing player.
                if (again != null && Math.abs(again.y - d.y) <= 0.001
                        && m.p.serverLevel().noCollision(m.p, m.p.getDimensions(Pose.STANDING).makeBoundingBox(d))) {
                    // Teleports the player and moves the drift anchor, so the hop does not count
                    // as drifting.
                    m.p.connection.teleport(d.x, d.y, d.z, m.p.getYRot(), m.p.getXRot());
                    m.active.lastPos = d;
                    m.anchor = d;
                    // endAt is set from this hop's tick before startAt moves on to the next hop
                    // 320 ticks later.
                    m.endAt = m.startAt + 6;
                    m.startAt += SAUTE_PERIOD;
                    continue;
                }
                endAll(sc, "Plus de place devant la file");
                return true;
            }
        }
        return false;
    }

    // ---------- logout ----------

    static void onLogout(ServerPlayer p) {
        Lobby own = LOBBIES.get(p.getUUID());
        // A leader logging out closes their lobby for everyone first.
        if (own != null) leaderGone(own);
        for (Lobby lb : LOBBIES.values()) {
            // Removes the player from every other lobby, letting the next status update show the
            // new count.
            if (lb.joined.remove(p)) lb.dirty = true;
        }
        // Invites addressed to the player are dropped from both maps without close packets.
        for (Iterator<Map.Entry<Integer, Lobby>> it = INVITES.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Lobby> e = it.next();
            if (p.getUUID().equals(e.getValue().invites.get(e.getKey()))) {
                e.getValue().invites.remove(e.getKey());
                it.remove();
            }
        }
    }
}
