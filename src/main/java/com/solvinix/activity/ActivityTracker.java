package com.solvinix.activity;

import com.solvinix.Ranks;
import com.solvinix.compat.pocketlink.PocketLinkServer;
import com.solvinix.compat.voicechat.VoiceMic;
import com.solvinix.config.RanksConfig;
import com.solvinix.moderation.VanishService;
import com.solvinix.network.ActivityStatePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Rastreo server-side del estado de actividad de cada jugador y su
 * sincronización a quienes lo ven.
 *
 * El cliente declara UI y flags (acceptClientFlags + isClientReportable);
 * menús, llamadas, teléfono y música cercana los resuelve el SERVER.
 */
@EventBusSubscriber(modid = "ranks")
public final class ActivityTracker {

    private ActivityTracker() {}

    /** Distancia máxima a la mira, al cuadrado. */
    private static final double MAX_DIST_SQ = 64.0; // 8 bloques

    /** Ticks que la mira sigue valiendo tras el click. */
    private static final int CLICK_WINDOW = 10;
    /** Ticks mínimos entre dos envíos del mismo jugador. */
    private static final int MIN_SEND_GAP = 4;
    /** Cota de reports del cliente por jugador y tick. */
    private static final int MAX_REPORTS_PER_TICK = 4;
    /** Cada cuántos ticks se lee PocketLink. */
    private static final int POLL_EVERY = 5;
    /** Cada cuántos ticks se vuelve a comprobar el teléfono. */
    private static final int PHONE_CHECK = 20;

    /**
     * Per-player state. Long.MIN_VALUE marks "no position" in clickPos, menuPos and sentPos.
     */
    private static final class Entry {
        long clickPos = Long.MIN_VALUE;
        ResourceKey<Level> clickDim;
        long clickTick;
        /** Entidad-contenedor clicada (minecart con cofre/tolva); la
         *  posición sale de ella. */
        Entity clickEntity;
        AbstractContainerMenu menu;
        int menuState = ActivityState.NONE;
        long menuPos = Long.MIN_VALUE;
        /** Último estado client-reportable. */
        int reported = ActivityState.NONE;
        /** Flags del último report, ya filtrados por acceptClientFlags. */
        int reportedFlags;
        /** El último report traía CALL_VOICE. */
        boolean callVoiceOk;
        /** Rate-limit de reports. */
        long reportTick = Long.MIN_VALUE;
        int reportsThisTick;
        /** Estado de llamada (NONE/CALL_DIAL/CALL_RING/CALL_TALK). */
        int call = ActivityState.NONE;
        /** Tiene el Pocket Phone. */
        boolean phone;
        /** Hay alguien compartiendo música cerca. */
        boolean hears;
        /** En CALL_TALK con micrófono reciente. */
        boolean talking;
        /** Tick de la última comprobación del teléfono. Mitad de MIN_VALUE
         *  para que la resta con el tick actual no desborde. */
        long phoneTick = Long.MIN_VALUE / 2;
        /** Último estado ENVIADO al resto del mundo. */
        int sentState = ActivityState.NONE;
        int sentFlags;
        long sentPos = Long.MIN_VALUE;
        /**
         * Half of Long.MIN_VALUE so the first send passes the MIN_SEND_GAP check: now -
         * Long.MIN_VALUE would overflow to a negative value, stay below the gap and block every
         * send.
         */
        long sentTick = Long.MIN_VALUE / 2;

        void clearMenu() {
            menu = null;
            menuState = ActivityState.NONE;
            menuPos = Long.MIN_VALUE;
        }

        void clearClick() {
            clickPos = Long.MIN_VALUE;
            clickDim = null;
            clickEntity = null;
        }
    }

    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();
    /** Scratch de jugadores que comparten música, reusado en cada poll. */
    private static final ArrayList<ServerPlayer> SHARERS = new ArrayList<>();

    private static Entry entry(ServerPlayer p) {
        return ENTRIES.computeIfAbsent(p.getUUID(), k -> new Entry());
    }

    // --- opt-outs, releídos en vivo a cada gate (nunca cacheados) ---

    private static boolean enabled() {
        RanksConfig cfg = Ranks.getConfig();
        // A missing config counts as enabled.
        return cfg == null || cfg.getActivity().contextSyncEnabled();
    }

    private static boolean pocketEnabled() {
        RanksConfig cfg = Ranks.getConfig();
        return (cfg == null || cfg.getActivity().pocketLinkSync()) && PocketLinkServer.loaded();
    }

    // --- ingesta client-reportable (disparada por packet del cliente) ---

    /** Entrada del ActivityStatePacket: guarda el estado y los flags
     *  aceptados. */
    public static void report(ServerPlayer p, int state, int flags) {
        // Non-reportable states are dropped whole, keeping the previous report.
        if (p == null || p instanceof FakePlayer
                || !ActivityState.isClientReportable(state))
            return;
        Entry e = entry(p);
        long now = p.server.getTickCount();
        if (e.reportTick != now) {
            e.reportTick = now;
            e.reportsThisTick = 0;
        }
        // Por encima de la cota el report se descarta.
        if (++e.reportsThisTick > MAX_REPORTS_PER_TICK) return;
        e.reported = state;
        e.reportedFlags = ActivityState.acceptClientFlags(state, flags);
        // Read from the raw flags because acceptClientFlags strips CALL_VOICE. It only gates
        // talking in pollPocket and never reaches the broadcast mask directly.
        e.callVoiceOk = (flags & ActivityState.CALL_VOICE) != 0;
    }

    // --- container-tracking ---

    /** Guarda el bloque clicado como mira para el próximo Open. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        // LOWEST priority lets this see the use-block decision left by other listeners.
        if (e.getLevel().isClientSide() || !(e.getEntity() instanceof ServerPlayer p)
                || p instanceof FakePlayer)
            return;
        // Uso del bloque denegado: no se abre nada.
        if (e.getUseBlock() == TriState.FALSE) return;
        Entry en = entry(p);
        en.clickPos = e.getPos().asLong();
        en.clickDim = p.level().dimension();
        en.clickTick = p.server.getTickCount();
        // Cleared so that an earlier entity click cannot take over this block click in validClick.
        en.clickEntity = null;
    }

    /** Guarda la mira para entidades-contenedor (minecart con cofre/tolva). */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract e) {
        if (e.getLevel().isClientSide() || !(e.getEntity() instanceof ServerPlayer p)
                || p instanceof FakePlayer)
            return;
        if (!(e.getTarget() instanceof ContainerEntity))
            return;
        Entry en = entry(p);
        en.clickEntity = e.getTarget();
        // Kept for the broadcast position. validClick measures the live entity instead.
        en.clickPos = e.getTarget().blockPosition().asLong();
        en.clickDim = p.level().dimension();
        en.clickTick = p.server.getTickCount();
    }

    @SubscribeEvent
    public static void onOpen(PlayerContainerEvent.Open e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p instanceof FakePlayer)
            return;
        AbstractContainerMenu menu = e.getContainer();

        Entry en = entry(p);
        int cls = ActivityState.classifyMenu(menu);
        // The click is checked at open time and spent even if invalid, so it cannot apply to a
        // later menu.
        long pos = validClick(p, en) ? en.clickPos : Long.MIN_VALUE;
        en.clearClick();   // la mira se gasta con esta apertura
        // Menus that do not count still clear the tracked menu, so the previous menu state is not
        // shown.
        if (cls == ActivityState.NONE) { en.clearMenu(); return; }
        int state = ActivityState.resolveMenu(cls, pos != Long.MIN_VALUE);

        en.menu = menu;
        en.menuState = state;
        // BROWSE never carries a position, even when a valid click existed.
        en.menuPos = state == ActivityState.BROWSE ? Long.MIN_VALUE : pos;
    }

    @SubscribeEvent
    public static void onClose(PlayerContainerEvent.Close e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Uses get rather than entry so closing a menu never creates an entry.
        Entry en = ENTRIES.get(p.getUUID());
        // Solo el menú trackeado (o ninguno).
        if (en != null && (en.menu == null || en.menu == e.getContainer()))
            en.clearMenu();
    }

    /** La mira vale si es reciente, de la misma dimensión, está cargada, a
     *  <= 8 bloques y tiene BlockEntity o MenuProvider. */
    private static boolean validClick(ServerPlayer p, Entry en) {
        if (en.clickPos == Long.MIN_VALUE || en.clickDim == null) return false;
        // CLICK_WINDOW is 10 ticks. Example: a click at 100 and an open at 111 gives 11 > 10, so
        // it is rejected.
        if (p.server.getTickCount() - en.clickTick > CLICK_WINDOW) return false;
        if (!(p.level() instanceof ServerLevel level)
                || level.dimension() != en.clickDim) return false;
        try {
            if (en.clickEntity != null) {
                var ent = en.clickEntity;
                // MAX_DIST_SQ 64 is 8 blocks squared, measured to the eye position.
                return ent.isAlive() && ent.level() == level
                        && ent.distanceToSqr(p.getEyePosition()) <= MAX_DIST_SQ;
            }
            BlockPos pos = BlockPos.of(en.clickPos);
            // Unloaded positions are rejected before any block lookup.
            if (!level.isLoaded(pos)) return false;
            if (pos.getCenter().distanceToSqr(p.getEyePosition()) > MAX_DIST_SQ) return false;
            // BlockEntity o MenuProvider: algo que realmente abre un menú.
            return level.getBlockEntity(pos) != null
                    || level.getBlockState(pos).getMenuProvider(level, pos) != null;
        } catch (Throwable t) {
            // Any exception means no valid click, so the menu resolves as if no block were aimed
            // at.
            return false;
        }
    }

    // --- limpieza y sync ---

    /** Al empezar a ver a un jugador se le manda su último estado enviado. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking e) {
        if (!(e.getTarget() instanceof ServerPlayer target)
                || !(e.getEntity() instanceof ServerPlayer viewer)) return;
        Entry en = ENTRIES.get(target.getUUID());
        // Viewers get the last sent values. A pending change reaches them with the next broadcast.
        int state = en == null ? ActivityState.NONE : en.sentState;
        int flags = en == null ? 0 : en.sentFlags;
        long pos = en == null ? Long.MIN_VALUE : en.sentPos;
        PacketDistributor.sendToPlayer(viewer, new ActivityStatePacket(
                target.getId(), state, flags, pos));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        ENTRIES.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        Entry en = ENTRIES.get(e.getEntity().getUUID());
        if (en == null) return;
        en.clearMenu();
        en.clearClick();
        en.talking = false;
        en.hears = false;
        en.phoneTick = Long.MIN_VALUE / 2;
        // reported, reportedFlags, call and phone survive a respawn. The sent values reset so the
        // next tick compares against NONE.
        en.sentState = ActivityState.NONE;
        en.sentFlags = 0;
        en.sentPos = Long.MIN_VALUE;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        ENTRIES.clear();
    }

    // --- el tick: derivados + rate-limit + sync ---

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        long now = e.getServer().getTickCount();
        boolean on = enabled();
        boolean pocket = on && pocketEnabled();
        // Polled on ticks divisible by POLL_EVERY (5). This runs before the ENTRIES check because
        // pollPocket can create entries.
        if (pocket && now % POLL_EVERY == 0L)
            pollPocket(e.getServer().getPlayerList().getPlayers(), now);
        if (ENTRIES.isEmpty()) return;
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            Entry en = ENTRIES.get(p.getUUID());
            if (en == null) continue;

            // Menú trackeado cerrado por otra vía que no pasó por Close.
            if (en.menu != null && (p.containerMenu == p.inventoryMenu
                    || p.containerMenu != en.menu)) {
                en.clearMenu();
            }

            // Expirar la mira vieja.
            if (en.clickPos != Long.MIN_VALUE && now - en.clickTick > CLICK_WINDOW)
                en.clearClick();

            int state, flags;
            long pos;
            // Spectators, dead or vanished players, or a disabled sync broadcast NONE with no
            // flags.
            if (on && !p.isSpectator() && p.isAlive() && !p.isDeadOrDying()
                    && !VanishService.isVanished(p)) {
                boolean menu = en.menuState != ActivityState.NONE;
                // Order of precedence: a tracked menu, then a PocketLink call, then the last
                // client report.
                state = menu ? en.menuState
                        : (pocket && en.call != ActivityState.NONE ? en.call : en.reported);
                // Sin PocketLink no se muestran teléfono ni llamadas.
                if (!pocket && (state == ActivityState.PHONE || ActivityState.isCall(state)))
                    state = ActivityState.NONE;
                pos = menu ? en.menuPos : Long.MIN_VALUE;
                // Sin PocketLink se descartan los flags que dependen de él.
                int accepted = pocket ? en.reportedFlags
                        : en.reportedFlags & ~ActivityState.POCKET_FLAGS;
                flags = ActivityState.finalFlags(state, accepted,
                        en.phone, en.hears, en.talking);
            } else { state = ActivityState.NONE; flags = 0; pos = Long.MIN_VALUE; }

            // Only changes are sent.
            if (state == en.sentState && flags == en.sentFlags && pos == en.sentPos) continue;
            // Espacio mínimo entre envíos; el cambio sale en un tick posterior.
            if (now - en.sentTick < MIN_SEND_GAP) continue;
            en.sentState = state;
            en.sentFlags = flags;
            en.sentPos = pos;
            en.sentTick = now;
            PacketDistributor.sendToPlayersTrackingEntity(p, new ActivityStatePacket(p.getId(), state, flags, pos));
        }
    }

    // --- lectura de PocketLink: llamada, teléfono y música cercana ---

    /** Lee de PocketLink el estado de llamada y el teléfono, y resuelve quién
     *  comparte y quién oye música. */
    private static void pollPocket(List<ServerPlayer> players, long now) {
        boolean calls = PocketLinkServer.callsAvailable();
        // Wall-clock milliseconds, since CALL_VOICE_MS is compared against VoiceMic timestamps.
        long ms = System.currentTimeMillis();
        boolean anyHears = false;
        for (int i = 0, n = players.size(); i < n; i++) {
            ServerPlayer p = players.get(i);
            Entry en = ENTRIES.get(p.getUUID());
            // With calls unavailable, call is forced to NONE, which clears any earlier call.
            int call = calls ? ActivityState.fromPocketCall(PocketLinkServer.callState(p))
                    : ActivityState.NONE;
            // Sin entrada y sin llamada no hay nada que hacer.
            if (en == null) {
                if (call == ActivityState.NONE) continue;
                // Entries are created here only for players in a call, so onTick can sync them
                // even if they never reported.
                en = entry(p);
            }
            en.call = call;
            // Hablando solo si el cliente lo marcó y el micrófono es reciente.
            en.talking = call == ActivityState.CALL_TALK
                    && en.callVoiceOk && ms - VoiceMic.lastMicMs(
                       p.getUUID()) < ActivityState.CALL_VOICE_MS;
            // PocketLinkServer.hasPhone is queried at most every PHONE_CHECK (20) ticks, and only
            // while MUSIC is reported. Otherwise phone keeps its last value. The initial phoneTick
            // makes the first check immediate.
            if ((en.reportedFlags & ActivityState.MUSIC) != 0 && now - en.phoneTick >= PHONE_CHECK) {
                en.phoneTick = now;
                en.phone = PocketLinkServer.hasPhone(p);
            }
            // Quien comparte, tiene teléfono y es visible entra al scan.
            if ((en.reportedFlags & ActivityState.SHARED) != 0 && en.phone && visible(p))
                SHARERS.add(p);
            // Players not declaring HEARS lose it here. Those declaring it keep the old value
            // until the second pass.
            if ((en.reportedFlags & ActivityState.HEARS) != 0) anyHears = true;
                else en.hears = false;
        }
        // Segunda pasada solo si alguien declaró HEARS.
        if (anyHears) for (int i = 0, n = players.size(); i < n; i++) {
            ServerPlayer p = players.get(i);
            Entry en = ENTRIES.get(p.getUUID());
            // Needs SHARERS filled by the whole first pass, which is why there are two loops.
            if (en != null && (en.reportedFlags & ActivityState.HEARS) != 0)
                en.hears = sharerNear(p);
        }
        // Emptied after every poll so no player is held between polls.
        SHARERS.clear();
    }

    /** Visible para el resto del mundo. */
    private static boolean visible(ServerPlayer p) {
        return !p.isSpectator() && p.isAlive()
                && !VanishService.isVanished(p);
    }

    /** True si otro jugador que comparte música está en el mismo nivel y a
     *  <= MUSIC_RANGE. */
    private static boolean sharerNear(ServerPlayer p) {
        Level lv = p.level();
        for (int i = 0, n = SHARERS.size(); i < n; i++) {
            ServerPlayer s = SHARERS.get(i);
            // A player never hears their own music, and sharers in another level are skipped.
            if (s == p || s.level() != lv) continue;
            if (ActivityState.inMusicRange(s.getX() - p.getX(),
                    s.getY() - p.getY(), s.getZ() - p.getZ())) return true;
        }
        return false;
    }

    // --- getters ---

    /** Último estado enviado al resto del mundo. */
    public static int stateOf(ServerPlayer p) {
        // Returns the sent state, which can lag the computed one by up to MIN_SEND_GAP ticks.
        Entry en = p == null ? null : ENTRIES.get(p.getUUID());
        return en == null ? ActivityState.NONE : en.sentState;
    }

    /** Flags del último envío. */
    public static int flagsOf(ServerPlayer p) {
        Entry en = p == null ? null : ENTRIES.get(p.getUUID());
        return en == null ? 0 : en.sentFlags;
    }
}
