package com.solvinix.client.town;

import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.client.hud.Popups;
import com.solvinix.client.live.EventLiveClient;
import com.solvinix.network.town.GuestInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Client side of the town rivalries: cached joutes and trophy walls, the rivalry page,
 * outgoing actions and the joute HUD panel.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "ranks")
public final class TownRivalClient {

    // ============================== joute states ==============================
    public static final int ANNOUNCED = 0;
    public static final int GATHER = 1;
    public static final int RUNNING = 2;
    public static final int SUSPENDED = 3;
    public static final int DONE = 4;
    public static final int CANCELLED = 5;

    // ============================== page actions ==============================
    public static final int A_OPEN = 0;
    public static final int A_PROPOSE = 1;
    public static final int A_ACCEPT_RIVALRY = 2;
    public static final int A_DECLINE = 3;
    public static final int A_LATER = 4;
    public static final int A_BLOCK = 5;
    public static final int A_UNBLOCK = 6;
    public static final int A_CANCEL_PROPOSAL = 7;
    public static final int A_MAKE_PEACE = 8;
    public static final int A_CHALLENGE = 9;
    public static final int A_ACCEPT_JOUTE = 10;
    public static final int A_RESCHEDULE = 11;
    public static final int A_DECLINE_JOUTE = 12;
    public static final int A_CANCEL_JOUTE = 13;
    public static final int A_REVANCHE = 14;
    public static final int A_TOGGLE_SKIRMISH = 15;
    public static final int A_SET_CHAMPION = 16;
    public static final int A_ARM_ARENA = 17;
    public static final int A_ARM_TROPHY_WALL = 18;
    public static final int A_GUIDE = 19;
    /** Support the clicked side of a live joute. */
    public static final int A_CHEER_SIDE = 20;

    /** Human-readable round name (French UI), shared by the HUD and chat lines. */
    static String roundName(int kind) {
        // Any unlisted kind falls back to the generic "Epreuve".
        return switch (kind) {
            case TownRivalIds.K_TIR_CORDE -> "Tir a la corde";
            case TownRivalIds.K_TONNEAUX -> "Quilles humaines";
            case TownRivalIds.K_TOMATES -> "Tomates";
            case TownRivalIds.K_POLOCHONS -> "Polochons";
            case TownRivalIds.K_NUAGE -> "Melee du nuage";
            case TownRivalIds.K_DUEL -> "Duel des champions";
            default -> "Epreuve";
        };
    }

    static String keyName(int kind) {
        return switch (kind) {
            case TownRivalIds.K_TIR_CORDE -> "La force du nombre !";
            case TownRivalIds.K_TOMATES -> "Place au public !";
            case TownRivalIds.K_NUAGE -> "Aux gardes de jouer !";
            case TownRivalIds.K_DUEL -> "Le meilleur champion !";
            default -> "";
        };
    }

    // ============================== world types ==============================

    /** A live joute. */
    public record Joute(int bourgId, int jouteId, int state,
                        int ax, int az, int ay, int yaw, int w, int d, int bx, int bz,
                        String hostName, String guestName, int hostBg, int hostFg, int guestBg, int guestFg,
                        String hostChampion, String guestChampion,
                        int scoreHost, int scoreGuest, int round, int rounds, byte[] roundKinds,
                        int pctHost, int supportHost, int supportGuest, int viewerSide,
                        long nextTick, String line) {}

    /** A trophy mounted on a bourg wall. */
    public record Trophy(int kind, String otherName, int otherBg, int otherFg, String line) {}

    public record Wall(int bourgId, int wx, int wy, int wz, int facing, List<Trophy> trophies) {}

    /** One line of the vigor breakdown. */
    public record VigorLine(String label, int pts, String tip) {}

    /** Champion designation candidate. */
    public record ChampionChoice(int figId, String label) {}

    /** One rivalry tile (standings). */
    public record RivalryView(UUID other, String otherBourg, String otherOwner, int bg, int fg,
                              int level, int pts, int nextAt,
                              int winsMe, int winsThem, int skMe, int skThem, int streak, int fanion,
                              String fanionLine, long nextJouteAt, boolean canRevanche, int friendship,
                              boolean ranked) {}

    /** A pending rivalry proposal. */
    public record ProposalView(int kind, UUID other, String otherBourg, String otherOwner,
                               int bg, int fg, long at, long expires, int jouteId, boolean atHome) {}

    /** A joute listed on the page. */
    public record JouteView(int id, String hostBourg, String guestBourg, int hbg, int hfg, int gbg, int gfg,
                            long at, int state, String line) {}

    public record CandidateView(int bourgId, String name, String owner, int bg, int fg,
                                int dist, String dir, int friendship, int state) {}

    public record Page(int bourgId, boolean viewerIsOwner, int vigueur, List<VigorLine> vigor,
                       String champion, List<ChampionChoice> champions,
                       List<RivalryView> rivals, List<ProposalView> proposals,
                       List<JouteView> joutes, List<CandidateView> candidates,
                       List<String> palmares, String arenaLine, String notice, int flags) {
        /**
         * Page flags: bit 1 host, bit 2 skirmishes, bit 4 arena, bit 8 best enemies.
         */
        boolean canHost() { return (flags & 1) != 0; }

        boolean skirmishes() { return (flags & 2) != 0; }

        boolean arenaOk() { return (flags & 4) != 0; }

        boolean bestEnemies() { return (flags & 8) != 0; }
    }

    /** Injectable action sender (null = actions unavailable). */
    public interface Sender {
        void send(int bourgId, int action, UUID other, int ref, long when, int arg);
    }

    private TownRivalClient() {}

    //region cache

    private static final Map<Integer, Joute> JOUTES = new HashMap<>();
    private static final Map<Integer, Wall> WALLS = new HashMap<>();
    private static Page page;
    private static Sender sender;
    /** Bumped on every change so array views rebuild without per-frame allocation. */
    private static int rev;

    /** Caps: world maps are tiny in practice but bounded explicitly (no unbounded growth). */
    private static final int MAX = 32;

    /**
     * Passing null turns actions off, and act() then prints the unavailable message.
     */
    public static void install(Sender s) { sender = s; }

    static int rev() { return rev; }

    static Page page() { return page; }

    static Joute joute(int bourgId) { return JOUTES.get(bourgId); }

    private static Joute[] jouteArr = new Joute[0];

    private static Wall[] wallArr = new Wall[0];

    private static int arrRev = -1;

    static Joute[] joutes() {
        // Arrays are rebuilt lazily, at most once per rev. Every caller shares the same array
        // until the next change.
        if (arrRev != rev) refreshArrays();
        return jouteArr;
    }

    static Wall[] walls() {
        if (arrRev != rev) refreshArrays();
        return wallArr;
    }

    private static void refreshArrays() {
        arrRev = rev;
        jouteArr = JOUTES.values().toArray(new Joute[0]);
        wallArr = WALLS.values().toArray(new Wall[0]);
    }

    /** True when any joute or trophy wall is cached. */
    static boolean anyWorld() {
        return !JOUTES.isEmpty() || !WALLS.isEmpty();
    }

    public static void onJoute(Joute j) {
        if (j == null) return;
        Joute old = JOUTES.get(j.bourgId());
        // A negative jouteId marks a skirmish.
        boolean skirmish = j.jouteId() < 0;
        // A CANCELLED joute is always dropped. A DONE joute for a bourg not yet cached is never
        // stored, so only finished joutes that were seen live stay on screen. The cancel popup
        // shows only when a known, unfinished, non-skirmish joute is cancelled.
        if (j.state() == CANCELLED || (j.state() == DONE && old == null)) {
            JOUTES.remove(j.bourgId());
            DONE_AT.remove(j.bourgId());
            clearWorn(j.bourgId());
            if (old != null && j.state() == CANCELLED && old.state() != DONE && !skirmish)
                popup(j, "Joute annulee", j.line(), 0xB8A27A);
            rev++;
            return;
        }
        // Ignore new bourgs once the cache is full.
        if (old == null && JOUTES.size() >= MAX) {
            return;
        }
        // An already cached bourg is always replaced. Below, putIfAbsent keeps the first DONE
        // tick, so repeated DONE updates never stretch the keep window.
        JOUTES.put(j.bourgId(), j);
        // Finished joutes stay cached for DONE_KEEP ticks before being dropped.
        if (j.state() == DONE) DONE_AT.putIfAbsent(j.bourgId(), TownClient.localTicks());
        else DONE_AT.remove(j.bourgId());
        // Score, side and end popups compare only against the same jouteId. A new joute replacing
        // an old one on the same bourg raises none of them.
        boolean same = old != null && old.jouteId() == j.jouteId();
        // Skirmishes (negative jouteId) never raise the start/end announcements or the panel.
        if (!skirmish && (!same || old.state() < GATHER) && (j.state() == GATHER || j.state() == RUNNING)) {
            // Fires once per joute: when a different joute arrives already gathering or running,
            // or when the same one leaves ANNOUNCED. A later GATHER to RUNNING step does not fire
            // again.
            popup(j, "Une joute commence sur la place de " + name(j.hostName()) + " !",
                    "Clique un porte-etendard pour choisir ton camp.", 0xE8C66A);
            showPanel(j, 300);
        }
        if (same && (j.scoreHost() != old.scoreHost() || j.scoreGuest() != old.scoreGuest())) {
            // The side whose score rose takes the point. If both scores rose in one update, the
            // host is credited.
            boolean host = j.scoreHost() > old.scoreHost();
            // The point belongs to the round that was playing before this update, so the kind is
            // read at old.round(). The byte is masked to read it unsigned. An out-of-range round
            // gives -1, and the title then has no round name.
            int k = old.round() >= 0 && old.round() < j.roundKinds().length ? j.roundKinds()[old.round()] & 0xFF : -1;
            String title = (k >= 0 ? roundName(k) + " : " : "") + name(host ? j.hostName() : j.guestName()) + " gagne !";
            popup(j, title, "Score " + j.scoreHost() + "-" + j.scoreGuest(),
                    host ? dye(j.hostBg()) : dye(j.guestBg()));
            showPanel(j, 160);
        }
        // The viewer just picked a side: tell them how to cheer along.
        if (same && old.viewerSide() == 0 && j.viewerSide() != 0) {
            popup(j, "Tu soutiens " + name(j.viewerSide() == 1 ? j.hostName() : j.guestName()) + " !",
                    "Applaudis, fais la ola ou le cri d'equipe pendant les epreuves.", 0xE8C66A);
        }
        if (!skirmish && same && old.state() != DONE && j.state() == DONE) {
            // A tie is announced as a guest win, since the host needs a strictly higher score.
            boolean host = j.scoreHost() > j.scoreGuest();
            popup(j, name(host ? j.hostName() : j.guestName()) + " remporte la joute, "
                    + j.scoreHost() + "-" + j.scoreGuest() + " !",
                    j.line() != null && !j.line().isEmpty() ? j.line() : "Merci pour le spectacle !",
                    host ? dye(j.hostBg()) : dye(j.guestBg()));
        }
        rev++;
    }

    /** bourg -> local tick at which its joute reached DONE. */
    private static final java.util.Map<Integer, Long> DONE_AT = new HashMap<>();

    /** How long a finished joute stays cached, in client ticks. */
    static final long DONE_KEEP = 900L;

    /** Throttle for outgoing actions (anti accidental key-repeat). */
    private static long lastActMs;

    /** The briefly-opened side panel for the most recent live joute + when it fades. */
    private static Joute panelJoute;

    private static final int PANEL_X = 6;

    private static final int PANEL_Y = 40;

    private static final int PANEL_W = 190;

    /** Widest the panel may grow. */
    private static final int PANEL_MAX = 340;

    private static long panelUntil;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // Expire DONE joutes after the keep window — coarse (1 Hz) and only when any exist.
        if (DONE_AT.isEmpty() || TownClient.localTicks() % 20 != 0) return;
        long now = TownClient.localTicks();
        Iterator<Map.Entry<Integer, Long>> it = DONE_AT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> e = it.next();
            // With the check run every 20 ticks, removal lands 900 to 919 ticks after DONE. For
            // DONE at tick 105, the check at 1000 keeps it (895) and the check at 1020 drops it
            // (915).
            if (now - e.getValue() < DONE_KEEP) continue;
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // loop walks DONE_AT.
            it.remove();
            JOUTES.remove(e.getKey());
            clearWorn(e.getKey());
            rev++;
        }
    }

    /** Reset the props worn for the joute by the bourg's spawned figures. */
    private static void clearWorn(int bourgId) {
        TownClient.Bourg b = TownClient.bourg(bourgId);
        if (b == null) return;
        for (TownClient.Fig f : b.figs) {
            if (f.scene == null) continue;
            // Every figure that has a scene loses its worn state, whatever its prop.
            f.scene.worn = 0;
            // Joute props (32..39) go with the joute.
            if (f.scene.prop >= 0x20 && f.scene.prop <= 0x27) f.scene.prop = 0;
        }
        TownRivalFx.clearAnchored(bourgId);
    }

    /** Replace or drop a bourg's trophy wall mount. */
    public static void onWall(Wall w) {
        if (w == null) return;
        // A null or empty trophy list removes the mount. Updates to a cached bourg are always
        // kept, and only new bourgs are refused at MAX.
        if (w.trophies() == null || w.trophies().isEmpty())
            WALLS.remove(w.bourgId());
        else if (WALLS.size() < MAX || WALLS.containsKey(w.bourgId()))
            WALLS.put(w.bourgId(), w);
        rev++;
    }

    /** Replace the current bourg page. */
    public static void onPage(Page p) {
        page = p;
        rev++;
    }

    /** Drop one bourg's data (or everything when the id is negative). */
    static void forget(int bourgId) {
        // Joutes dropped here keep their worn props. An open panel closes on its next render once
        // its bourg is gone from the cache.
        if (bourgId < 0) {
            JOUTES.clear();
            WALLS.clear();
            DONE_AT.clear();
        } else {
            JOUTES.remove(bourgId);
            WALLS.remove(bourgId);
            DONE_AT.remove(bourgId);
        }
        rev++;
    }

    // ============================== outgoing ==============================

    /** Send an action upstream; returns false when offline/throttled/uninstalled. */
    static boolean act(int bourgId, int action, UUID other, int ref, long when, int arg) {
        Minecraft mc = Minecraft.getInstance();
        if (sender == null || mc.getConnection() == null) {
            if (mc.player != null) mc.player.displayClientMessage(
                    Component.literal("Les rivalites ne sont pas disponibles sur ce serveur.")
                            .withStyle(ChatFormatting.GRAY), false);
            return false;
        }
        long now = System.currentTimeMillis();
        // The 500 ms window is measured from the last send that went through, so refused calls
        // never extend it. A throttled call fails silently, unlike the unavailable case.
        if (now - lastActMs < 500L) return false;
        lastActMs = now;
        sender.send(bourgId, action, other, ref, when, arg);
        return true;
    }

    /** Crowd click on a citizen/standard during a live joute: support the clicked side. */
    static boolean trySide(TownClient.Fig f) {
        Joute j = JOUTES.get(f.bourg.id);
        // && binds tighter than ||. The side click is refused when there is no joute, when it is
        // neither gathering nor running, or when the viewer already picked a side.
        if (j == null || j.state() != GATHER && j.state() != RUNNING || j.viewerSide() != 0)
            return false;
        GuestInfo g = TownGuestsClient.info(f);
        if (j.jouteId() < 0) return false; // Skirmish: spectators may only watch, not side.
        boolean bearer = f.rawAct == TownRivalIds.BANNER_WAVE
                || (g != null && g.source() == 4 && g.role() == 2);
        // Only figures with ids below 100 are checked for the host team. Any other figure must be
        // a bearer.
        boolean hostTeam = f.id < 100 && teamOf(f);
        if (!(bearer || hostTeam)) return false;
        // Returns true even when act() throttled or refused the send. The click is still consumed.
        act(f.bourg.id, A_CHEER_SIDE, null, f.id, 0L, 0);
        return true;
    }

    /** Whether this figure plays on the host team of its current joute scene. */
    static boolean teamOf(TownClient.Fig f) {
        if (!TownSceneClient.any()) return false;
        TownSceneClient.Known k = TownSceneClient.sceneOf(f.bourg.id, f.id, TownClock.now());
        if (k == null || !TownRivalIds.jouteKind(k.scene.kind())) return false;
        // memberOf is indexed by figure id, and the member index is bounds-checked. A clear bit 2
        // in the member flags means host team.
        int mi = k.memberOf[f.id];
        return mi >= 0 && mi < k.mems.length && (k.mems[mi].flags & 2) == 0;
    }

    // ============================== text/colors ==============================

    static String name(String s) {
        return s == null || s.isEmpty() ? "?" : s;
    }

    /** RGB of a vanilla dye id, neutral grey for out-of-range ids. */
    static int dye(int id) {
        // DyeColor ids run 0..15. The alpha byte is masked off, so callers OR in 0xFF000000
        // themselves.
        if (id < 0 || id > 15) return 0x9A9488;
        return DyeColor.byId(id).getTextureDiffuseColor() & 0x00FFFFFF;
    }

    // ============================== announcement popup ==============================

    private static void popup(Joute j, String title, String line, int color) {
        int[] seal = { 0xFF000000 | dye(j.hostBg()), 0xFF000000 | dye(j.guestBg()) };
        Popups.custom(TownRivalClient::seal, seal,
                Component.literal(title),
                line == null ? null : Component.literal(line),
                "", color, 120);
    }

    /** Popup glyph: the two sides' square seals (host left, guest right). */
    private static void seal(GuiGraphics g, Object data, int x, int y, float age) {
        // Two overlapping dark rectangles make a 14 px frame with clipped corners. Each inner half
        // is split at x+8.
        int[] c = (int[]) data;
        g.fill(x + 2, y + 1, x + 14, y + 15, 0xFF3B2A1A);
        g.fill(x + 3, y + 2, x + 8, y + 14, c[0]);
        g.fill(x + 8, y + 2, x + 13, y + 14, c[1]);
        g.fill(x + 1, y + 3, x + 15, y + 13, 0xFF3B2A1A);
        g.fill(x + 2, y + 4, x + 8, y + 12, c[0]);
        g.fill(x + 8, y + 4, x + 14, y + 12, c[1]);
    }

    //endregion
    //region side panel

    static boolean panelShown() { return panelJoute != null; }

    /** Right edge of the panel (default width until it has been fitted). */
    static int panelRight() { return PANEL_X + (fitW > 0 ? fitW : PANEL_W); }

    /** Bottom edge of the panel at its last rendered position. */
    static int panelBottom() { return panelY + 52 + pVigor.length * 9; }

    /** Top edge of the panel at its last rendered position. */
    static int panelTop() { return panelY; }

    /** Rev the source strings were built for (-1 = rebuild). */
    private static int panelRev = -1;

    /** Strings fitted to the rendered width. */
    private static String pTitle = "", pProno = "", pSupport = "";

    private static String[] pVigor = new String[0];

    /** Source strings, before fitting. */
    private static String rTitle = "", rProno = "", rSupport = "";
    private static String[] rVigor = new String[0];

    /** Width wanted by the source strings. */
    private static int wantW = PANEL_W;

    /** Last fitted width (-1 = refit on next render). */
    private static int fitW = -1;

    /** Panel top at the last render. */
    private static int panelY = PANEL_Y;

    private static void showPanel(Joute j, int ticks) {
        panelJoute = j;
        panelUntil = TownClient.localTicks() + ticks;
        panelRev = -1; // rebuild source strings; fitW is decided by the GUI width at render
    }

    /** Draws the joute panel, pushed below the live event band when they would overlap. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Joute j = panelJoute;
        if (j == null) return;
        long now = TownClient.localTicks();
        // Also closes once the joute is no longer cached.
        if (now > panelUntil || JOUTES.get(j.bourgId()) == null) { panelJoute = null; return; }
        // Re-read the cache so the panel shows the latest scores, not the snapshot taken in
        // showPanel.
        j = JOUTES.get(j.bourgId());
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null) return;
        Font font = mc.font;
        // Any rev bump rebuilds the strings, even one caused by another bourg.
        if (panelRev != rev) build(j);
        GuiGraphics g = event.getGuiGraphics();
        Ui.hudOnTop(g);
        int w = fitPanel(font, g.guiWidth());
        int x = PANEL_X;
        int band = EventLiveClient.bandBottom();
        // The panel moves below the live band only when a band is shown and its left edge reaches
        // into the panel's span plus a 4 px gap. panelY is kept for panelTop() and panelBottom().
        int y = panelY = band > 0
                && EventLiveClient.bandLeft() < x + w + 4
                ? Math.max(PANEL_Y, band + 4) : PANEL_Y;
        // This height must match panelBottom(), which other HUD code reads to avoid the panel.
        int h = 52 + pVigor.length * 9;
        CarnetUi.paper(g, x, y, x + w, y + h);
        CarnetUi.ink(g, font, pTitle, x + 8, y + 5, 0xFF7A3E1A);
        // Best-of-five score: host pips from the left, guest pips from the right.
        int tx = x + 8, ty = y + 17;
        // Example: at 2-1, pips 0 and 1 take the host colour, pip 4 the guest colour, and 2 and 3
        // stay empty. If the scores add up to more than five, the host colour wins the shared
        // pips.
        for (int i = 0; i < 5; i++) {
            int bx = tx + i * 14;
            int col = i < j.scoreHost() ? 0xFF000000 | dye(j.hostBg())
                    : (4 - i) < j.scoreGuest() ? 0xFF000000 | dye(j.guestBg()) : 0xFFD8C8A4;
            g.fill(bx, ty, bx + 11, ty + 8, 0xFF3B2A1A);
            g.fill(bx + 1, ty + 1, bx + 10, ty + 7, col);
        }
        // The score text starts just past the fifth pip, which ends at 4*14+11 = 67.
        CarnetUi.ink(g, font, j.scoreHost() + " - " + j.scoreGuest(), tx + 76, ty, 0xFF3B2A1A);
        CarnetUi.ink(g, font, pProno, x + 8, y + 29, 0xFF7A6650);
        CarnetUi.ink(g, font, pSupport, x + 8, y + 39, 0xFF7A6650);
        for (int i = 0; i < pVigor.length; i++)
            CarnetUi.ink(g, font, pVigor[i], x + 8, y + 50 + i * 9, 0xFF7A6650);
    }

    /** Builds the panel's source strings and the width they want. */
    private static void build(Joute j) {
        panelRev = rev;
        rTitle = name(j.hostName()) + " contre " + name(j.guestName());
        // The guest share is 100 minus the host share clamped to 0..100. Example: 62 gives "62 % /
        // 38 %".
        rProno = "Pronostic : " + j.pctHost() + " % / "
                + (100 - Math.max(0, Math.min(100, j.pctHost()))) + " %";
        rSupport = "Supporters : " + j.supportHost() + " / " + j.supportGuest()
                + (j.viewerSide() == 1 ? " \u00b7 tu soutiens l'hote"
                        : j.viewerSide() == 2 ? " \u00b7 tu soutiens le defi" : "");
        Page p = page;
        // Vigor lines appear only when the cached page is for this joute's bourg: a header plus at
        // most 6 lines. Otherwise the round list fills one line.
        if (p != null && p.bourgId() == j.bourgId() && p.vigor() != null) {
            int n = Math.min(6, p.vigor().size());
            rVigor = new String[n + 1];
            rVigor[0] = "Vigueur de " + name(j.hostName()) + " : " + p.vigueur();
            for (int i = 0; i < n; i++)
                rVigor[i + 1] = "  " + p.vigor().get(i).label() + " " + p.vigor().get(i).pts();
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < j.roundKinds().length; i++) {
                if (sb.length() > 0) sb.append(" \u00b7 ");
                sb.append(roundName(j.roundKinds()[i] & 0xFF));
            }
            // No round kinds means no extra line, and the panel height stays 52.
            rVigor = sb.length() == 0 ? new String[0] : new String[] { sb.toString() };
        }
        Font font = Minecraft.getInstance().font;
        int need = Math.max(font.width(rTitle), Math.max(font.width(rProno), font.width(rSupport)));
        for (String v : rVigor) need = Math.max(need, font.width(v));
        // The 14 is the 8 px left inset plus 6 px on the right. fitPanel subtracts the same 14.
        wantW = Math.max(PANEL_W, need + 14);
        fitW = -1; // refit on the next render
    }

    /** Picks the panel width for the current GUI width and truncates the strings to it. */
    private static int fitPanel(Font font, int guiW) {
        // The width is at least min(190, guiW-12) and grows toward wantW, capped by 340 and
        // guiW-12. Example: want 250 at guiW 480 gives 250, and at guiW 160 gives 148.
        int w = Math.max(Math.min(PANEL_W, guiW - 12),
                Math.min(wantW, Math.min(PANEL_MAX, guiW - 12)));
        // build() sets fitW to -1, which never equals w, so new source strings are always
        // refitted.
        if (w == fitW) return w;
        fitW = w;
        pTitle = fit(font, rTitle, w - 14);
        pProno = fit(font, rProno, w - 14);
        pSupport = fit(font, rSupport, w - 14);
        pVigor = new String[rVigor.length];
        for (int i = 0; i < rVigor.length; i++) pVigor[i] = fit(font, rVigor[i], w - 14);
        return w;
    }

    private static String fit(Font font, String s, int w) {
        // The ellipsis width is reserved first, so a cut string plus "..." stays within w.
        return font.width(s) <= w ? s : font.plainSubstrByWidth(s, w - font.width("...")) + "...";
    }

    //endregion
    //region lifecycle

    /** Disconnect: drop every server-fed view so nothing stale survives a rejoin. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        DONE_AT.clear();
        JOUTES.clear();
        WALLS.clear();
        page = null;
        panelJoute = null;
        rev++;
    }

    //endregion
}
