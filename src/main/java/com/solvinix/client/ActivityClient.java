package com.solvinix.client;

import com.solvinix.activity.ActivityState;
import com.solvinix.client.gesture.GestureContextMenu;
import com.solvinix.client.gesture.GesturePfcScreen;
import com.solvinix.client.gesture.GestureRadialScreen;
import com.solvinix.compat.pocketlink.PocketLinkClient;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.ActivityReportPacket;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Live activity statuses of visible players. Each entry packs state + flags into one int keyed by
 * entity id; positions are a sparse companion map (only entries with a non-zero state); entries
 * self-purge on entity removal. Also reports the local player's own activity to the server.
 *
 * Not thread-safe: read and written on the client thread only.
 *
 * Local state codes:
 *   0 none, 1 typing in chat, 2 in inventory, 3 viewing a book or a Ranks screen,
 *   10 in a gesture menu, 11 in the PocketLink pocket; container screens are resolved by
 *   {@link ActivityState}.
 * Flag bits:
 *   bit0 chat-live, bit1 music, bit2 dj, bit3 music-reactions,
 *   bit4 sharing-call-voice, bit5 call-video.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class ActivityClient {

    /** {@link #pos} miss sentinel; compare with == . */
    public static final long NO_POS = Long.MIN_VALUE;

    /**
     * Ticks unless noted. MAX caps tracked ids, PURGE_EVERY spaces purges, STABLE_TICKS and
     * MIN_GAP gate reports, and TYPING_HOLD keeps the typing flag alive after the last key.
     */
    private static final int MAX = 256, PURGE_EVERY = 100, STABLE_TICKS = 3, MIN_GAP = 5, TYPING_HOLD = 60;
    /**
     * Squared distance, so the reach is 8 blocks from the eye.
     */
    private static final double MAX_DIST_SQ = 64.0;

    private ActivityClient() {}

    /** { id → (flags << 8) | state }. */
    private static final Int2IntOpenHashMap STATES = new Int2IntOpenHashMap();
    /**
     * Defaults to NO_POS, so a missing id reads as the sentinel rather than 0.
     */
    private static final Int2LongOpenHashMap POSES = new Int2LongOpenHashMap();
    static { POSES.defaultReturnValue(NO_POS); }

    /** Level the map belongs to; a change of level clears it. */
    private static ClientLevel tableLevel;

    // ----- public query API ------------------------------------------------------

    /** State code for id, or 0 if unknown. */
    public static int state(int id) { return STATES.get(id) & 0xFF; }
    /** Flag bits for id, or 0 if unknown. */
    public static int flags(int id) { return (STATES.get(id) >>> 8) & 0xFF; }

    /** Public wrapper returning the state code. */
    public static int stateOf(int id) { return state(id); }
    /** Public wrapper returning the flags bitfield. */
    public static int flagsOf(int id) { return flags(id); }

    /** True if bit is set in id's flags. */
    public static boolean hasFlag(int id, int bit) { return (flags(id) & bit) == bit; }

    /** Packed position for id, or NO_POS when absent. */
    public static long pos(int id) { return POSES.get(id); }

    // ----- local reporter state (read by the HUD) ----------------------------------
    private static int localState, localFlags;
    private static long localPos = NO_POS;

    public static int localState() { return localState; }
    public static int localFlags() { return localFlags; }
    public static long localPos() { return localPos; }

    public static int size() { return STATES.size(); }

    // ----- apply -------------------------------------------------------------------

    /**
     * Apply one entry. State 0 with no flags removes. A full table only rejects a NEW key;
     * existing keys always update.
     * pos: the sender's packed position, or NO_POS when absent; stored only while the state is non-zero.
     */
    public static void apply(int id, int state, int flags, long pos) {
        // Runs before any write, so an entry arriving after a level change never lands in the
        // stale table.
        syncLevel(Minecraft.getInstance().level);
        state = ActivityState.sanitize(state);
        flags = ActivityState.sanitizeFlags(flags);
        // Only state 0 with no flags removes; state 0 with flags keeps a flags-only entry.
        if (state == 0 && flags == 0) {
            STATES.remove(id);
            POSES.remove(id);
            return;
        }
        // The cap applies only to new ids, so a full table still tracks changes of known players.
        if (!STATES.containsKey(id) && STATES.size() >= MAX) return;
        // State 2 with flags 0x05 packs to 0x0502.
        STATES.put(id, state | (flags << 8));
        // Drop the position when it is missing or the state is 0, so the companion map holds
        // no orphan position.
        if (pos != NO_POS && state != 0) POSES.put(id, pos);
        else                             POSES.remove(id);
    }

    // ----- level identity ---------------------------------------------------------

    /** Clears the table whenever the client level instance changes. */
    private static void syncLevel(ClientLevel level) {
        // Compared by reference; going to a null level also clears.
        if (level == tableLevel) return;
        tableLevel = level;
        STATES.clear();
        POSES.clear();
    }

    /**
     * Unlike syncLevel, this leaves tableLevel as it is.
     */
    private static void clearTable() {
        STATES.clear();
        POSES.clear();
    }

    /** Drops ids that no longer resolve to a live player. */
    private static void purge(ClientLevel level) {
        if (STATES.isEmpty()) return;
        // Removal goes through the iterator; removing from STATES directly during this loop would
        // break the iteration.
        IntIterator it = STATES.keySet().iterator();
        while (it.hasNext()) {
            int id = it.nextInt();
            Entity e = level.getEntity(id);
            // Keeps only live players; any other entity type under the id is dropped.
            if (e instanceof Player && !e.isRemoved()) continue;
            it.remove();
            POSES.remove(id);
        }
    }

    // ----- local reporter (classify open Screen -> debounce -> send) --------------

    private static Screen lastScreen;
    /**
     * False forces a classify on the next tick even when the screen is still null.
     */
    private static boolean screenKnown;
    private static int screenState;
    private static long screenPos = NO_POS;
    /** Far in the past so neither the typing window nor the send gate starts active. */
    private static int lastKeyTick = -1073741824, candidate, sent, candidateSince, sentAt = -1073741824, ticks;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Runs even with a null level, so leaving the world clears the table.
        syncLevel(level);
        ticks++;
        // resetLocal clears screenKnown, so the screen is classified again once a level returns.
        if (level == null || mc.player == null) { resetLocal(); return; }

        Screen s = mc.screen;
        // Classified only on a screen change, so a block position is captured when the screen
        // opens and is not updated while it stays open.
        if (!screenKnown || s != lastScreen) {
            lastScreen = s;
            screenKnown = true;
            // State and position are written together, so a transition never keeps the
            // previous screen's position.
            classify(mc, s);
        }
        // A key at tick 100 keeps typing true through tick 159.
        boolean typing = screenState == 1
                && (ticks - lastKeyTick) < TYPING_HOLD;
        boolean pocket = PocketLinkClient.enabled();
        // The call state wins over the screen state unless a block menu or gesture menu is open.
        int call = pocket ? ActivityState.fromPocketCall(PocketLinkClient.localCallState())
                          : 0;
        boolean menu = ActivityState.needsBlock(screenState) || screenState == 10;
        // Call state overrides the screen state only when no block or gesture menu is open.
        localState = !menu && call != 0 ? call : screenState;
        // The typing bit is kept only if the call did not replace state 1.
        localFlags = typing && localState == 1 ? 1 : 0;

        // These HUD flags ignore the sharing toggles, except music reactions; the toggles apply
        // only in report.
        if (pocket) {
            if (PocketLinkClient.musicPlaying()) localFlags |= 2;
            if (PocketLinkClient.musicShared())  localFlags |= 4;
            if (PocketLinkClient.hearsMusic() && RanksClientConfig.contextMusicReactions())
                localFlags |= 8;
            if (PocketLinkClient.videoOn() && call != 0)
                localFlags |= 0x20;
        }
        localPos = screenPos;
        // report works from screenState, so the call state reaches the server only through flag
        // bits.
        report(mc, typing, pocket);
        // Purges every 100th tick.
        if ((ticks % PURGE_EVERY) == 0) purge(level);
    }

    /**
     * Debounced report: a candidate must hold for STABLE_TICKS and the send must come at least
     * MIN_GAP ticks after the last one, so rapid transitions do not spam the server.
     * Every sharing toggle is applied here, before the value is packed.
     */
    private static void report(Minecraft mc, boolean typing, boolean pocket) {
        // Non-reportable states are sent as 0.
        int st = ActivityState.isClientReportable(screenState) ? screenState : 0;
        if (st == 1 && !RanksClientConfig.contextShareTyping()) st = 0;
        if ((st == 2 || st == 3
                || st == 11) && !RanksClientConfig.contextShareMenus()) st = 0;
        int fl = st == 1 && typing ? 1 : 0;
        if (pocket) fl |= pocketFlags();
        // Same layout as STATES: flags in the second byte, state in the low byte.
        int want = st | (fl << 8);

        // Any change restarts the stability timer.
        if (want != candidate) { candidate = want; candidateSince = ticks; }
        // If the candidate changes at tick 10, tick 13 is the earliest send.
        if (candidate == sent || (ticks - candidateSince) < STABLE_TICKS) return;
        // If a send happens at tick 13, the next one can happen at tick 18 at the earliest.
        if ((ticks - sentAt) < MIN_GAP) return;

        // Without the channel, sent stays unchanged, so the send is retried on later ticks.
        if (mc.getConnection() == null
                || !mc.getConnection().hasChannel(ActivityReportPacket.TYPE)) return;
        PacketDistributor.sendToServer(
                new ActivityReportPacket(candidate & 0xFF, candidate >>> 8));
        sent = candidate;
        sentAt = ticks;
    }

    /** Flag bits from the Pocket music/call state, each gated by its sharing toggle. */
    private static int pocketFlags() {
        int f = 0;
        if (RanksClientConfig.contextShareMusic() && PocketLinkClient.musicPlaying()) {
            f |= 2;
            // The dj bit is only set together with the music bit.
            if (PocketLinkClient.musicShared()) f |= 4;
        }
        if (RanksClientConfig.contextMusicReactions() && PocketLinkClient.hearsMusic())
            f |= 8;
        if (RanksClientConfig.contextShareCallVoice()) {
            f |= 0x10;
            // The video bit needs the voice toggle and an active call.
            if (PocketLinkClient.videoOn() && PocketLinkClient.localCallState() != 0)
                f |= 0x20;
        }
        return f;
    }

    /**
     * Map the open screen to a state code and, for block menus, the block position.
     */
    private static void classify(Minecraft mc, Screen s) {
        // Reset first, so every path except a block menu leaves NO_POS.
        screenPos = NO_POS;
        if (s == null) { screenState = 0; return; }
        // Checked before chat and inventory, so a pocket screen is always 11.
        if (isPocket(s)) { screenState = 11; return; }
        if (s instanceof ChatScreen) { screenState = 1; return; }
        if (s instanceof InventoryScreen || s instanceof CreativeModeInventoryScreen) {
            screenState = 2; return; }
        // Must precede the class-name prefix test below, since the gesture screens and
        // PhotoCaptureScreen also match "com.solvinix.client.".
        if (excluded(s)) { screenState = 0; return; }
        if (s instanceof AbstractContainerScreen<?> cs) {
            long pos = crosshairBlock(mc);
            // A found position tells resolveMenu the screen has a backing block or entity.
            screenState = ActivityState.resolveMenu(ActivityState.classifyMenu(cs.getMenu()), pos != NO_POS);
            if (ActivityState.needsBlock(screenState)) screenPos = pos;  // only meaningful for block screens
            return;
        }
        if (s instanceof BookViewScreen
                || s instanceof BookEditScreen) {
            screenState = 3; return; }
        // Ranks' own client screens report like a book.
        if (s.getClass().getName().startsWith("com.solvinix.client.")) {
            screenState = 3; return;
        }
        screenState = 0;
    }

    /** PocketLinkClient.isPocketScreen behind a guard; any failure counts as not a pocket screen. */
    private static boolean isPocket(Screen s) {
        // Catches Throwable, so errors are covered as well as exceptions.
        try { return PocketLinkClient.isPocketScreen(s); }
        catch (Throwable t) { return false; }
    }

    /** Local cosmetic screens that are never reported. */
    private static boolean excluded(Screen s) {
        return s instanceof GestureRadialScreen
                || s instanceof GestureContextMenu
                || s instanceof GesturePfcScreen
                || s instanceof PhotoCaptureScreen;
    }

    /**
     * The crosshair block if within range and it has a block entity or a menu provider, or the
     * position of a container entity within range; else NO_POS.
     */
    private static long crosshairBlock(Minecraft mc) {
        HitResult hr = mc.hitResult;
        if (hr == null || mc.player == null || mc.level == null) return NO_POS;
        Vec3 eye = mc.player.getEyePosition();
        try {
            if (hr.getType() == HitResult.Type.BLOCK
                    && hr instanceof BlockHitResult bh) {
                BlockPos p = bh.getBlockPos();
                // The distance is measured from the block center to the eye.
                if (p.getCenter().distanceToSqr(eye) > MAX_DIST_SQ) return NO_POS;
                // Plain blocks with neither a block entity nor a menu provider give no position.
                if (mc.level.getBlockEntity(p) == null
                        && mc.level.getBlockState(p).getMenuProvider(mc.level, p) == null) return NO_POS;
                return p.asLong();
            }
            if (hr.getType() == HitResult.Type.ENTITY
                    && hr instanceof EntityHitResult eh
                    && eh.getEntity() instanceof ContainerEntity
                    && eh.getEntity().distanceToSqr(eye) <= MAX_DIST_SQ) {
                // A container entity reports the block it stands in.
                return eh.getEntity().blockPosition().asLong();
            }
        } catch (Throwable t) {
            // Hit classes may come from other mods; any failure degrades to "no pos".
            return NO_POS;
        }
        return NO_POS;
    }

    // ----- typing detection -------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChar(ScreenEvent.CharacterTyped.Pre event) {
        // Only characters typed into chat refresh the typing window.
        if (event.getScreen() instanceof ChatScreen) lastKeyTick = ticks;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onKey(ScreenEvent.KeyPressed.Pre event) {
        if (!(event.getScreen() instanceof ChatScreen)) return;
        int k = event.getKeyCode();
        // Backspace and delete also count as typing.
        if (k == 259 || k == 261) lastKeyTick = ticks;
    }

    // ----- cleanup ----------------------------------------------------------------

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof Player) || !event.getLevel().isClientSide()) return;
        // Ids are per level, so events from a level other than the table's are ignored.
        if (event.getLevel() != tableLevel) return;
        int id = event.getEntity().getId();
        STATES.remove(id);
        POSES.remove(id);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clearTable();
        // A null tableLevel makes the next level clear the table again on its first sync.
        tableLevel = null;
        resetLocal();
        // Forget what was last sent so the current state is reported again on the next join.
        sent = 0;
        candidate = 0;
        // Resetting sentAt keeps MIN_GAP from delaying the first report after rejoining.
        sentAt = -1073741824;
    }

    /**
     * sent and candidate are left alone here; only logout forgets them.
     */
    private static void resetLocal() {
        lastScreen = null;
        screenKnown = false;
        screenState = 0;
        screenPos = NO_POS;
        localState = 0;
        localFlags = 0;
        localPos = NO_POS;
    }
}
