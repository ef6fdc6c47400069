package com.solvinix.tracking;

import com.solvinix.Ranks;
import com.solvinix.config.ActivityConfig;
import com.solvinix.config.RanksConfig;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.moderation.VanishService;
import com.solvinix.network.AfkStatePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * AFK = absence d'activité <em>réelle et volontaire</em>. Les entrées ne comptent
 * pas toutes pareil.
 *
 * <p>Les signaux ont des poids différents :
 * <ul>
 *   <li>{@code strong} (remet l'AFK à zéro) : rotation caméra réelle, action
 *   (clic, inventaire, touche), interaction, geste, commande, chat, voix ;</li>
 *   <li>{@code move} : déplacement <em>actif</em> uniquement (au sol, en élytre
 *   ou en échelle), commandes de monture, saut ;</li>
 *   <li>aucun compté : déplacement <em>passif</em> (passager d'un véhicule, porté
 *   par un fluide, debout sur un support d'entité).</li>
 * </ul>
 *
 * <p>Un AFK historique (déplacement seul) reste calculé à part ; le badge AFK est
 * diffusé aux joueurs via {@link AfkStatePacket}.
 */
public class AfkDetector {

    // ---- types d'entrée (libellés dans KIND_LABELS) ----
    public static final byte K_JOIN = 0, K_ROTATION = 1, K_MOVE = 2, K_RIDE = 3, K_JUMP = 4,
            K_ACTION = 5, K_INTERACT = 6, K_CHAT = 7, K_COMMAND = 8, K_GESTURE = 9, K_VOICE = 10;
    /**
     * Indexed by the K_ constants; the order must match them.
     */
    public static final String[] KIND_LABELS = {"connexion", "rotation camera", "deplacement a pied / elytre",
            "commandes de monture / vehicule", "saut", "action (clic, inventaire, touches)", "interaction",
            "chat", "commande", "geste", "voix (Simple Voice Chat)"};

    // ---- mouvements ignorés ----
    public static final byte M_NONE = 0, M_VEHICLE = 1, M_FLUID = 2, M_DECK = 3;

    /** Libellés des raisons pour lesquelles un mouvement est ignoré. */
    public static final String[] MOVE_LABELS = {"", "passager d'un vehicule", "porte par un fluide",
            "sur une contraption / un pont d'entite"};

    private final RanksConfig config;

    /**
     * État exposé EN LECTURE SEULE.
     * <b>Toutes les décisions passent par {@link AfkDetector}</b>.
     */
    public static final class State {
        UUID id;
        boolean sentAfk;
        /** Instant ({@link System#currentTimeMillis}) de la dernière trame de voix reçue (Simple Voice Chat). */
        volatile long voiceAtMs;

        // --- AFK historique (déplacement seul) ---
        double lx, ly, lz; long legacyLast;

        // ---- horodatages d'entrée officiels ----
        long joinTick;
        long lastStrong;
        long lastMove;           // seulement le mouvement ACTIF
        long lastInput;
        byte lastKind = K_JOIN;
        byte lastIgnored = M_NONE;
        long ignoredMoves;

        // ---- rotation ----
        float yaw, pitch;
        /**
         * The last two rotation deltas, most recent in d1.
         */
        float d1y, d1p, d2y, d2p;
        int rotRun;
        boolean rotFlag;

        // ---- position ----
        double px, py, pz;

        // ---- actions ----
        long actLast = Long.MIN_VALUE / 4;
        long actRunStart;
        int actInterval, actRun;
        long actKey;
        boolean actFlag;

        boolean afk;

        // ---- lecture seule ----
        public boolean afk() { return afk; }
        public long lastStrongTick() { return lastStrong; }
        public long lastMoveTick() { return lastMove; }
        public long lastInputTick() { return lastInput; }
        public byte lastKind() { return lastKind; }
        /** Dernière raison de mouvement ignoré, ou {@link AfkDetector#M_NONE}. */
        public byte lastIgnoredMove() { return lastIgnored; }
        public long ignoredMoves() { return ignoredMoves; }
        public boolean rotationFlagged() { return rotFlag; }
        public boolean clicksFlagged() { return actFlag; }
        public int clickRun() { return actRun; }
        public int clickInterval() { return actInterval; }
        public long joinTick() { return joinTick; }
    }

    /**
     * Concurrent because noteVoice looks players up without a lock; voiceAtMs is volatile for the
     * same reason.
     */
    private final Map<UUID, State> states = new ConcurrentHashMap<>();
    private int sampleCounter = 0;
    private int legacyCounter = 0;
    /**
     * Starts true so that, with the marker off at startup, the first sample still sends one
     * clearing packet.
     */
    private boolean markerWasOn = true;

    public AfkDetector(RanksConfig config) { this.config = config; }

    private ActivityConfig act() { return config.getActivity(); }
    /**
     * Seconds to ticks at 20 per second, never under 20. 300 s gives 6000 ticks, and 0 gives 20.
     */
    private long timeoutTicks() { return Math.max(20L, config.getAfkTimeoutSeconds() * 20L); }

    private static long now() {
        MinecraftServer s = Ranks.getServer();
        return s != null ? s.getTickCount() : 0L;
    }

    // =====================================================================
    // Tick serveur
    // =====================================================================

    /** Échantillonne les joueurs au rythme configuré. */
    public void tick(Iterable<ServerPlayer> players, long currentTick) {
        if (++sampleCounter < act().sampleTicks()) return;
        sampleCounter = 0;
        markerToggle();
        // The legacy interval is counted in whole samples, so it rounds up to a multiple of
        // sampleTicks. With 10-tick samples and a 25-tick interval, legacy runs every 30 ticks.
        legacyCounter += act().sampleTicks();
        boolean legacy = legacyCounter >= Math.max(1, config.getAfkCheckIntervalTicks());
        if (legacy) legacyCounter = 0;
        long nowMs = System.currentTimeMillis();
        // One tick is 50 ms, so the window spans one sample interval plus 500 ms of slack. With
        // 10-tick samples it is 1000 ms, and frames arriving between samples are not missed.
        long voiceWindow = act().sampleTicks() * 50L + 500L;

        for (ServerPlayer p : players) {
            if (p instanceof FakePlayer) continue;
            State s = states.get(p.getUUID());
            // A player without state is registered here and sampled only from the next round on.
            if (s == null) { onPlayerJoin(p, currentTick); continue; }
            // Voix récente : entrée forte, remet l'AFK à zéro.
            if (nowMs - s.voiceAtMs < voiceWindow) strong(s, currentTick, K_VOICE);
            sampleRotation(p, s, currentTick);
            sampleMovement(p, s, currentTick);
            if (legacy) sampleLegacy(p, s, currentTick);
            refresh(p, s, currentTick);
        }
    }

    /** AFK historique (déplacement seul). */
    private void sampleLegacy(ServerPlayer p, State s, long t) {
        double dx = p.getX() - s.lx, dy = p.getY() - s.ly, dz = p.getZ() - s.lz;
        double th = config.getAfkMovementThreshold();
        if (dx * dx + dy * dy + dz * dz > th * th) s.legacyLast = t;
        s.lx = p.getX(); s.ly = p.getY(); s.lz = p.getZ();
    }

    /** Désactivation du marqueur AFK par la config : on efface le badge chez tout le monde. */
    private void markerToggle() {
        boolean on = act().afkMarkerEnabled();
        if (markerWasOn && !on) {
            // Clearing sentAfk lets sync resend badges once the marker is enabled again.
            for (State o : states.values()) o.sentAfk = false;
            if (Ranks.getServer() != null)
                PacketDistributor.sendToAllPlayers(
                        new AfkStatePacket(true, List.of(), List.of()));
        }
        markerWasOn = on;
    }

    /**
     * Note la dernière trame de voix reçue (Simple Voice Chat) ; elle est traitée
     * comme une activité forte au prochain échantillon. Écriture volatile, aucun verrou.
     */
    public static void noteVoice(UUID player) {
        AfkDetector d = Ranks.getAfkDetector();
        State s = d != null && player != null ? d.states.get(player) : null;
        if (s != null) s.voiceAtMs = System.currentTimeMillis();
    }

    private void sampleRotation(ServerPlayer p, State s, long t) {
        float y = p.getYRot(), x = p.getXRot();
        // Yaw wraps into [-180, 180), so turning from 359 to 1 reads as 2 degrees, not -358.
        float dy = Mth.wrapDegrees(y - s.yaw);
        float dp = x - s.pitch;
        s.yaw = y; s.pitch = x;

        // Passager sans contrôle du véhicule : seul le tangage compte, le lacet
        // peut suivre le véhicule.
        Entity v = p.getVehicle();
        // Only the controlling passenger's yaw counts; for others, only pitch does.
        boolean steering = v == null || v.getControllingPassenger() == p;
        float mag = steering ? Math.abs(dy) + Math.abs(dp) : Math.abs(dp);
        if (mag < act().rotationMinDegrees()) return;
        if (!steering) dy = 0F;

        // Comparing with the last two deltas also catches an alternating pattern (A, B, A, B), not
        // only a constant one.
        boolean same = near(dy, dp, s.d1y, s.d1p) || near(dy, dp, s.d2y, s.d2p);
        s.d2y = s.d1y; s.d2p = s.d1p; s.d1y = dy; s.d1p = dp;
        s.rotRun = same ? s.rotRun + 1 : 0;

        boolean flagged = s.rotRun >= act().rotationRepeatCount();
        // The weekly flag and the log fire once per run, on the rising edge only.
        if (flagged && !s.rotFlag) {
            weeklyFlag(p, 0);
            Ranks.LOGGER.debug("[activite] {}: identical camera deltas x{} (jiggler?)",
                    p.getGameProfile().getName(), s.rotRun);
        }
        s.rotFlag = flagged;
        // A repeating rotation keeps being flagged without resetting AFK, so a jiggler cannot hold
        // the player active.
        if (!flagged) strong(s, t, K_ROTATION);
    }

    private static boolean near(float ay, float ap, float by, float bp) {
        // Tolerance of 0.05 degrees on each axis.
        return Math.abs(ay - by) < 0.05F && Math.abs(ap - bp) < 0.05F;
    }

    private void sampleMovement(ServerPlayer p, State s, long t) {
        double x = p.getX(), y = p.getY(), z = p.getZ();
        double dx = x - s.px, dz = z - s.pz;
        // Positions are stored on every sample, even for ignored moves, so each delta covers one
        // sample interval.
        s.px = x; s.py = y; s.pz = z;

        if (p.isPassenger()) {
            // Passager : seules les entrées directionnelles comptent ; sinon le
            // déplacement est celui du véhicule et il est ignoré.
            if (Math.abs(p.zza) > 0.01F || Math.abs(p.xxa) > 0.01F) {
                move(s, t, K_RIDE);
            } else if (dx * dx + dz * dz >= 1.0) {
                ignored(s, M_VEHICLE);
            }
            return;
        }

        double min = act().moveMinBlocks();
        // Compared squared: a moveMinBlocks of 0.5 needs dx² + dz² of at least 0.25.
        if (dx * dx + dz * dz < min * min) return;

        byte why = passiveMove(p);
        if (why != M_NONE) { ignored(s, why); return; }
        // Actif : élytre, échelle ou au sol.
        if (p.isFallFlying() || p.onClimbable() || p.onGround()) move(s, t, K_MOVE);
    }

    /**
     * Déplacement PASSIF = déplacement sans intention : passager d'un véhicule,
     * dans un fluide sans nager, ou au sol sans bloc porteur (support d'entité).
     */
    public static byte passiveMove(ServerPlayer p) {
        if (p.isPassenger()) return M_VEHICLE;
        // Tested before fluid and support so an elytra flight is never passive.
        if (p.isFallFlying()) return M_NONE; // élytre : actif
        if (p.isInFluidType() && !p.isSwimming()) return M_FLUID;
        // On ground with no supporting block means standing on an entity's collision box.
        if (p.onGround() && p.mainSupportingBlockPos.isEmpty()) return M_DECK;
        return M_NONE;
    }

    /** Note un mouvement ignoré. */
    private static void ignored(State s, byte why) {
        s.lastIgnored = why;
        // Saturates instead of wrapping.
        if (s.ignoredMoves < Long.MAX_VALUE) s.ignoredMoves++;
    }

    private void refresh(ServerPlayer p, State s, long t) {
        long timeout = timeoutTicks();
        // Actif = une entrée forte récente, ou un déplacement actif récent tant que
        // la dernière entrée forte date de moins de moveOnlyMinutes.
        long sinceStrong = t - s.lastStrong;
        long sinceMove = t - s.lastMove;
        boolean active = sinceStrong < timeout
                || (sinceMove < timeout && sinceStrong < act().moveOnlyMinutes() * 1200L);
        // afk equal to active means the state is about to flip, so this logs only transitions.
        if (s.afk == active) {
            Ranks.LOGGER.debug("[activite] {} -> {} (input {} il y a {} s)",
                    p.getGameProfile().getName(), active ? "actif" : "AFK",
                    KIND_LABELS[s.lastKind], (t - s.lastInput) / 20);
        }
        s.afk = !active;
        sync(s);
    }

    /** Diffuse le badge AFK si l'état affiché a changé. */
    private static void sync(State s) {
        // Skips every lookup when nothing is displayed and nothing needs removing.
        if (!s.afk && !s.sentAfk) return; // rien d'affiché, rien à retirer
        RanksConfig cfg = Ranks.getConfig();
        MinecraftServer server = Ranks.getServer();
        if (server == null) return;
        ServerPlayer p = server.getPlayerList().getPlayer(s.id);
        // Shown only when AFK, the marker is on, and the player is online and not vanished.
        // Vanishing removes a shown badge.
        boolean shown = s.afk && cfg != null && cfg.getActivity().afkMarkerEnabled()
                && p != null && !VanishService.isVanished(p);
        // A packet goes out only when the displayed state changes.
        if (shown == s.sentAfk) return;
        s.sentAfk = shown;
        PacketDistributor.sendToAllPlayers(
                AfkStatePacket.change(s.id, shown));
    }

    // =====================================================================
    // Remises à zéro
    // =====================================================================

    private static void strong(State s, long t, byte kind) {
        s.legacyLast = t;
        s.lastStrong = t;
        s.lastInput = t;
        s.lastKind = kind;
        // A strong input clears AFK at once and updates the badge without waiting for a sample.
        s.afk = false;
        sync(s);
    }

    /**
     * afk is left untouched: the next refresh decides, since movement counts only within
     * moveOnlyMinutes of a strong input.
     */
    private static void move(State s, long t, byte kind) {
        s.legacyLast = t;
        s.lastMove = t;
        s.lastInput = t;
        s.lastKind = kind;
    }

    // =====================================================================
    // Entrées challengeables
    // =====================================================================

    /**
     * Action du joueur (clic, inventaire, touche). Un intervalle répété à ±1 tick
     * allonge la série ; la série sert à détecter les macros.
     */
    public void onAction(ServerPlayer p) {
        // Actions reported off the server thread are dropped.
        if (p instanceof FakePlayer || !p.server.isSameThread()) return;
        State s = states.get(p.getUUID());
        if (s == null) return;
        long t = p.server.getTickCount();
        if (t == s.actLast) return; // plusieurs actions dans le même tick : comptent comme une
        long gap = t - s.actLast;
        // Clamped so the int cast cannot overflow.
        int iv = (int) Math.min(gap, 1_000_000L);
        s.actLast = t;
        // Tolerance of ±1 tick, so intervals of 20, 21, 20 keep one run going.
        if (Math.abs(iv - s.actInterval) <= 1) {
            // On the first repeat the run is dated from the previous action. With actions at ticks
            // 100, 120 and 140, the 140 action starts a run at 120.
            if (s.actRun++ == 0) s.actRunStart = t - iv;
        } else {
            // Intervalle cassé : nouvelle série.
            s.actRun = 0;
            s.actRunStart = t;
        }
        s.actInterval = iv;
        updateClickFlag(p, s, t);
        // While the macro flag is up, actions do not reset AFK.
        if (!s.actFlag) strong(s, t, K_ACTION); // action normale : AFK remis à zéro
    }

    /**
     * Le flag est levé tant que la série dure : au moins N actions au même
     * intervalle, sur au moins S secondes depuis le début de la série.
     */
    private void updateClickFlag(ServerPlayer p, State s, long t) {
        // Both must hold. With repeatMinCount 20 and repeatMinSeconds 30, 20 repeats must span at
        // least 600 ticks.
        boolean flagged = s.actRun >= act().repeatMinCount()
                && (t - s.actRunStart) >= act().repeatMinSeconds() * 20L;
        if (flagged && !s.actFlag) {
            weeklyFlag(p, 1);
            Ranks.LOGGER.debug("[activite] {}: {} actions every {} ticks on the same target (macro?)",
                    p.getGameProfile().getName(), s.actRun, s.actInterval);
        }
        s.actFlag = flagged;
    }

    /**
     * Interaction avec une cible (bloc, item, entité). Un macro reste sur sa cible :
     * changer de cible remet la série à zéro.
     */
    private void interact(ServerPlayer p, long key) {
        if (p instanceof FakePlayer) return;
        State s = states.get(p.getUUID());
        if (s == null) return;
        if (key != s.actKey) {
            s.actKey = key; s.actRun = 0; s.actRunStart = p.server.getTickCount();
            // Nouvelle cible : un flag de macro tombe et compte comme entrée forte.
            if (s.actFlag) { s.actFlag = false; strong(s, s.actRunStart, K_INTERACT); }
        } else if (!s.actFlag) {
            // On the same target only the label changes; onAction handles the timestamps.
            s.lastKind = K_INTERACT;
        }
    }

    /** Une entrée purement volontaire et non challengeable (chat, commande, geste). */
    public void onInput(ServerPlayer p, byte kind) {
        if (p == null || p instanceof FakePlayer) return;
        State s = states.get(p.getUUID());
        if (s == null) return;
        strong(s, p.server.getTickCount(), kind);
    }

    /**
     * The kind separates different interactions at the same position. Items, entities and attacks
     * key on the player's own block, so stepping to another block is a new target.
     */
    private static long posKey(long blockPos, int kind) { return blockPos * 31L + kind; }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!e.getLevel().isClientSide() && e.getEntity() instanceof ServerPlayer p)
            interact(p, posKey(e.getPos().asLong(), 1));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock e) {
        if (!e.getLevel().isClientSide() && e.getEntity() instanceof ServerPlayer p)
            interact(p, posKey(e.getPos().asLong(), 2));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRightClickItem(PlayerInteractEvent.RightClickItem e) {
        if (!e.getLevel().isClientSide() && e.getEntity() instanceof ServerPlayer p)
            interact(p, posKey(p.blockPosition().asLong(), 3));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onEntityInteract(PlayerInteractEvent.EntityInteract e) {
        if (!e.getLevel().isClientSide() && e.getEntity() instanceof ServerPlayer p)
            interact(p, posKey(p.blockPosition().asLong(), 4));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onAttack(AttackEntityEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            interact(p, posKey(p.blockPosition().asLong(), 5));
    }

    @SubscribeEvent
    public void onJump(LivingEvent.LivingJumpEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && !(p instanceof FakePlayer)
                && !p.isPassenger() && passiveMove(p) == M_NONE) { // saut sur un support passif : ignoré
            State s = states.get(p.getUUID());
            if (s != null) move(s, p.server.getTickCount(), K_JUMP);
        }
    }

    @SubscribeEvent
    public void onChat(ServerChatEvent e) {
        onInput(e.getPlayer(), K_CHAT);
    }

    @SubscribeEvent
    public void onCommand(CommandEvent e) {
        CommandSourceStack src = e.getParseResults().getContext().getSource();
        // Only commands whose source entity is a player count.
        if (src.getEntity() instanceof ServerPlayer p) onInput(p, K_COMMAND);
    }

    // =====================================================================
    // Interrogation
    // =====================================================================

    /** AFK officiel. */
    public boolean isAfk(UUID uuid) {
        State s = states.get(uuid);
        return s != null && s.afk;
    }

    /** AFK historique (déplacement seul). */
    public boolean isAfkLegacy(UUID uuid) {
        State s = states.get(uuid);
        // Legacy AFK compares the last legacy reset with the current tick, using the same timeout.
        return s != null && (now() - s.legacyLast) >= timeoutTicks();
    }

    /** AFK pour les stats : officiel si la config l'active, sinon historique. */
    public boolean isAfkForRewards(UUID uuid) {
        return act().afkGatesStats() ? isAfk(uuid) : isAfkLegacy(uuid);
    }

    /** AFK pour les événements : officiel si la config l'active, sinon historique. */
    public boolean isAfkForEvents(UUID uuid) {
        return act().afkGatesEvents() ? isAfk(uuid) : isAfkLegacy(uuid);
    }

    /** Actif maintenant : pas AFK officiellement. */
    public boolean isActive(ServerPlayer p) {
        return p != null && !(p instanceof FakePlayer) && !isAfk(p.getUUID());
    }

    /** Activité volontaire récente (entrée forte, ou frais mouvement actif). */
    public boolean activeWithin(UUID uuid, int seconds) {
        State s = states.get(uuid);
        if (s == null) return false;
        long t = now();
        long w = seconds * 20L;
        // A player marked AFK never qualifies, whatever the window.
        return !s.afk && (t - s.lastStrong < w || t - s.lastMove < w);
    }

    /** L'état brut d'un joueur. */
    public State state(UUID uuid) { return states.get(uuid); }

    /** Lève un flag hebdomadaire sur les données du joueur, si la base est chargée. */
    private static void weeklyFlag(ServerPlayer p, int flag) {
        RanksDatabase db = Ranks.getDatabase();
        PlayerRankData d = db != null ? db.get(p.getUUID()) : null;
        if (d != null) d.weekly().flag(flag);
    }

    // =====================================================================
    // Cycle de vie
    // =====================================================================

    public void onPlayerJoin(ServerPlayer player, long currentTick) {
        if (player instanceof FakePlayer) return;
        State s = new State();
        s.id = player.getUUID();
        s.lastInput = currentTick;
        s.joinTick = currentTick;
        // One minute of grace. With a 6000-tick timeout, lastStrong is set 4800 ticks back, so the
        // player turns AFK after 1200 ticks without input. A timeout of one minute or less gets no
        // offset.
        s.lastStrong = currentTick - Math.max(0L, timeoutTicks() - 1200L); // grâce d'une minute
        // Pas de grâce mouvement : le déplacement seul ne garde pas actif à l'arrivée.
        s.lastMove = currentTick - timeoutTicks();
        s.yaw = player.getYRot(); s.pitch = player.getXRot();
        // Every baseline starts at the join position, so the first sample measures no jump.
        s.px = s.lx = player.getX(); s.py = s.ly = player.getY(); s.pz = s.lz = player.getZ();
        s.legacyLast = currentTick;
        states.put(player.getUUID(), s);
        // The newcomer receives every badge currently shown.
        sendFullList(player);
    }

    private void sendFullList(ServerPlayer to) {
        if (!act().afkMarkerEnabled()) return;
        List<UUID> ids = new ArrayList<>();
        for (State o : states.values()) {
            // Only broadcast badges, with vanished players filtered again.
            if (!o.sentAfk) continue;
            ServerPlayer op = to.server.getPlayerList().getPlayer(o.id);
            if (op != null && !VanishService.isVanished(op)) ids.add(o.id);
        }
        PacketDistributor.sendToPlayer(to,
                new AfkStatePacket(true, ids, List.of()));
    }

    public void onPlayerLeave(UUID uuid) {
        State s = states.remove(uuid);
        MinecraftServer server = Ranks.getServer();
        // A removal goes out only for a badge that was actually shown.
        if (s != null && s.sentAfk && server != null && act().afkMarkerEnabled()) {
            PacketDistributor.sendToAllPlayers(
                    AfkStatePacket.change(uuid, false));
        }
    }
}
