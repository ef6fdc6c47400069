/*
 * Shows a village garrison's settings on three scrollable tabs (troop, supply, uniform), with a
 * fourth tab button that opens the guide, and sends the player's edits to the server through a
 * static, rate-limited queue. Each frame, render calls refresh. refresh takes the latest page from
 * TownGarrisonClient and lays pending or unconfirmed values over it. It reruns build, which caches
 * strings and rows, only when a signature of revision, width and shown settings changes. The tab
 * renderers lay out top-down, return the next y, and record clickable rectangles in per-frame hit
 * arrays that mouseClicked walks backwards. Queued actions leave only when tickQueue is called, at
 * most one per second, and are resent once if the next page does not reflect them.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.client.theme.ThemeScope;
import com.solvinix.network.town.BourgGarrisonPacket;
import com.solvinix.network.town.BourgGarrisonPagePacket;
import com.solvinix.network.town.BourgRivalryPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.lwjgl.glfw.GLFW;

/**
 * Écran de la garnison d'un village : onglets Troupe, Intendance et Uniforme,
 * plus un onglet "?" qui ouvre le guide.
 */
public class BourgGarrisonScreen extends Screen {

    // ═════════════════════════════════════════════ File d'envoi ════════
    // Les actions partent une par une, espacées d'une seconde, et on attend la page suivante pour les vérifier.
    private record Pending(int bourgId, byte action, int value, String text, long at, boolean retried) {}
    /**
     * Sent keeps the page object that was current when the action left (before), so tickQueue can
     * spot a newer page by reference. Pending.at is the earliest send time, while Sent.at is the
     * send time used for the 15 s timeout. retried marks the single permitted resend, so a resent
     * action is never resent again.
     */
    private record Sent(int bourgId, byte action, int value, String text, long at, BourgGarrisonPagePacket before,
            boolean retried) {}
    /**
     * Static, so queued actions outlive the screen and still leave after it closes (chest picking
     * closes the screen right after queuing). queue keeps at most one entry per village and
     * action.
     */
    private static final List<Pending> QUEUE = new ArrayList<>();
    /**
     * Actions already sent whose effect has not yet been checked against a newer page. There is
     * one entry per village and action, and at most 16 entries.
     */
    private static final List<Sent> AWAIT = new ArrayList<>();
    /**
     * SPACING_MS is the minimum gap between two sends. AWAIT_MS is how long tickQueue waits for a
     * new page before it stops checking an action.
     */
    private static final long SPACING_MS = 1000, AWAIT_MS = 15_000;
    private static final int QUEUE_MAX = 24, AWAIT_MAX = 16;
    /**
     * Half of Long.MIN_VALUE keeps now - lastSendMs from overflowing. It yields about now + 2^62,
     * which is positive and above SPACING_MS. Long.MIN_VALUE itself would wrap to a negative
     * difference and block the first send.
     */
    private static long lastSendMs = Long.MIN_VALUE / 2; // premier clic non retardé

    /**
     * Queues a fresh action. Only tickQueue passes retried = true, through the other overload.
     */
    private static void queue(int bourgId, byte action, int value, String text, long delayMs) {
        queue(bourgId, action, value, text, delayMs, false);
    }

    /**
     * Drops any earlier pending entry for the same village and action, so only the latest value is
     * sent. The send time is pushed back on every call. For example, three + clicks 200 ms apart
     * with a 600 ms delay leave one entry, due 600 ms after the last click. Once at 24 entries,
     * the oldest go first. Null text is stored as empty so that matches can call isEmpty/equals on
     * it.
     */
    private static void queue(int bourgId, byte action, int value, String text, long delayMs, boolean retried) {
        QUEUE.removeIf(p -> p.bourgId == bourgId
                && p.action == action);
        while (QUEUE.size() >= QUEUE_MAX) QUEUE.remove(0);
        QUEUE.add(new Pending(bourgId, action, value, text == null ? "" : text,
                Util.getMillis() + delayMs, retried));
    }

    /** Envoie au plus une action par intervalle et vérifie les réponses reçues. */
    static void tickQueue() {
        // Cheap exit on most ticks when nothing is queued or awaited.
        if (QUEUE.isEmpty() && AWAIT.isEmpty()) return;
        // Without a connection nothing can be sent or answered, so both lists are cleared rather
        // than kept for a later session.
        if (Minecraft.getInstance().getConnection() == null) {
            QUEUE.clear();
            AWAIT.clear();
            return;
        }
        long now = Util.getMillis();
        // Walks backwards because entries are removed by index inside the loop.
        for (int i = AWAIT.size() - 1; i >= 0; i--) {
            Sent a = AWAIT.get(i);
            BourgGarrisonPagePacket pg = TownGarrisonClient.page(a.bourgId);
            // Any new page object counts as the reply, even if another action or a server refresh
            // produced it. matches then decides whether this action took effect.
            if (pg != null && pg != a.before) { // une nouvelle page est arrivée depuis l'envoi
                AWAIT.remove(i);
                // Resends only if this is not already a resend, no newer value for the same action
                // is queued (it would supersede this one), and the page does not show the change.
                // The resend uses delay 0 and retried = true.
                if (!a.retried && pending(a.bourgId, a.action) == null && !matches(pg, a)) {
                    // La page ne reflète pas l'action : on la renvoie une seule fois.
                    queue(a.bourgId, a.action, a.value, a.text, 0, true);
                }
            }
            else if (now - a.at > AWAIT_MS) AWAIT.remove(i); // pas de réponse : on cesse d'attendre
        }
        // Enforces the spacing: after a send at 5000 ms, nothing more leaves before 6000 ms.
        // Checking of awaited actions above still runs every tick.
        if (QUEUE.isEmpty() || now - lastSendMs < SPACING_MS) return;
        // Takes the first entry whose time has come, in queue order. An entry queued with a 600 ms
        // delay can therefore be overtaken by a later entry queued with delay 0.
        for (int i = 0; i < QUEUE.size(); i++) {
            Pending p = QUEUE.get(i);
            if (now < p.at) continue;
            QUEUE.remove(i);
            // Cape déjà dans l'état voulu : rien à envoyer.
            BourgGarrisonPagePacket pg = TownGarrisonClient.page(p.bourgId);
            // Action 10 carries the cape flag. If the page already shows that state, the entry is
            // dropped without using up the interval. i-- compensates for the removal so the next
            // entry is not skipped.
            if (p.action == 10 && pg != null && pg.uniform() != null
                    && pg.uniform().cape() == (p.value != 0)) {
                i--;
                continue;
            }
            TownGarrisonClient.send(p.bourgId, p.action, p.value, p.text);
            // Replaces any earlier awaited send of the same action, then trims to AWAIT_MAX before
            // adding, so the list never exceeds 16.
            AWAIT.removeIf(a -> a.bourgId == p.bourgId && a.action == p.action);
            while (AWAIT.size() >= AWAIT_MAX) AWAIT.remove(0);
            // pg, the page seen just before sending, becomes before. Only a page object different
            // from it counts as an answer.
            AWAIT.add(new Sent(p.bourgId, p.action, p.value, p.text, now, pg, p.retried));
            lastSendMs = now;
            // Stops after one send so that each SPACING_MS window carries at most one action.
            break;                                      // une seule action par intervalle
        }
    }

    /** La page reflète-t-elle l'action envoyée ? (une valeur au-dessus du plafond compte comme appliquée) */
    private static boolean matches(BourgGarrisonPagePacket pg, Sent a) {
        // Compares the newest page with the value that was sent. For size (2) and archers (3), a
        // value above the current maximum counts as applied. For example, target 9 with sizeMax 8
        // is not resent. The name action (11) counts empty text as applied. Action codes without a
        // case return true and are never resent.
        return switch (a.action) {
            case 1 -> pg.enabled() == true;
            case 2 -> pg.troop().target() == a.value || a.value > pg.troop().sizeMax();
            case 3 -> pg.troop().archers() == a.value || a.value > pg.troop().archersMax();
            case 4 -> pg.troop().order() == a.value;
            case 8 -> pg.uniform().pattern() == a.value;
            case 9 -> pg.uniform().helmet() == a.value;
            case 10 -> pg.uniform().cape() == (a.value != 0);
            case 11 -> a.text.isEmpty() || a.text.equals(pg.name());
            case 12 -> pg.cry() == a.value;
            case 15 -> pg.enabled() == false;
            default -> true;
        };
    }

    /** Demande la page à l'ouverture de l'écran. */
    private static void sendOpen(int bourgId) {
        // Action 0 with no value or text is the request for the page itself. It bypasses the queue
        // and is not checked by tickQueue.
        TownGarrisonClient.send(bourgId, 0, 0, "");
        // Makes the first queued action wait a full SPACING_MS after the open request instead of
        // leaving in the same instant.
        lastSendMs = Util.getMillis();                  // les envois suivants restent espacés
    }

    /** Oublie toutes les actions en attente ou envoyées. */
    static void clearQueue() { QUEUE.clear(); AWAIT.clear(); }

    /**
     * Searches from the end, though queue already keeps at most one entry per village and action.
     * Returns null if nothing is waiting.
     */
    private static Pending pending(int bourgId, byte action) {
        for (int i = QUEUE.size() - 1; i >= 0; i--) {
            Pending p = QUEUE.get(i);
            if (p.bourgId == bourgId && p.action == action) return p;
        }
        return null;
    }

    /**
     * Same lookup over actions already sent. Used by eff and overridden to keep showing the sent
     * value until a newer page is checked or the 15 s timeout drops it.
     */
    private static Sent awaiting(int bourgId, byte action) {
        for (int i = AWAIT.size() - 1; i >= 0; i--) {
            Sent a = AWAIT.get(i);
            if (a.bourgId == bourgId && a.action == action) return a;
        }
        return null;
    }

    // ═════════════════════════════════════════════ Onglets ═════════════
    private static final String[] TABS = {"Troupe", "Intendance", "Uniforme", "?"};
    /**
     * Index-aligned with TABS. render shows entry i while the mouse is over tab i.
     */
    private static final String[] TAB_TIPS = {
            "Effectif, consigne du jour, moral et liste des soldats.",
            "Grenier, vivres et armurerie de la garnison.",
            "Tabard, casque, cape, nom et cri de guerre.",
            "Guide du village : les regles de la garnison."};

    /** Consignes du jour. */
    private static final String[] ORDERS = {"Patrouille", "Entrainement", "Repos", "Parade"};
    /**
     * Index-aligned with ORDERS. The index of an order is the value sent with action 4 and
     * compared with troop().order().
     */
    private static final String[] ORDER_TIPS = {
            "Patrouille : sentinelles aux portes et rondes, ils saluent les visiteurs (consigne par defaut).",
            "Entrainement : passes d'armes, salves et mannequin plus souvent ; +1 etat de service par jour.",
            "Repos : taverne, jeux et siestes au soleil ; moral +4 par jour en plus du repas.",
            "Parade : defile autour de la place une fois par jour (6 soldats au moins), avec etendard et tambour."};

    // ─── Uniforme ────────────────────────────────────────────────────
    /** Motifs du tabard et casques. */
    private static final String[] PATTERNS = {"Croix", "Parti", "Chevron", "Ecartele"};
    /**
     * HELMS[i] is sent as helmet value i + 1 (see renderUniform), so the first helmet is 1, not 0.
     */
    private static final String[] HELMS = {"Chapel", "Nasal", "Camail"};
    private static final String[] HELM_TIPS = {
            "Chapel : casque a large bord, l'allure des sergents d'armes.",
            "Nasal : casque conique avec sa barre sur le nez.",
            "Camail : coiffe de mailles qui couvre le cou."};
    /** Grades montrés en aperçu ; les points sont rappelés dans la bulle. */
    private static final String[] PREVIEW_GRADES = {"Recrue", "Soldat", "Sergent", "Capitaine"};
    /**
     * Indexed by previewGrade (0 to 3), the same index as PREVIEW_GRADES.
     */
    private static final String[] PREVIEW_TIPS = {
            "Recrue : gambison matelasse, pas encore de tabard (0 point).",
            "Soldat : tabard aux couleurs et casque choisi (3 points).",
            "Sergent : brassard a chevron et baudrier (15 points, un sergent pour 4 soldats).",
            "Capitaine : cape, plumet et echarpe (40 points, un seul, des 6 soldats)."};

    // ─── Bulle du jour de service ────────────────────────────────────
    private static final String SERVICE_DAY_TIP =
            "Un jour de service = un jour de jeu ou le village est eveille (quelqu'un est la). Les jours ou personne n'est la ne coutent rien.";

    // ═════════════════════════════════════════════ Actions hit-test ════
    private static final int A_BACK = 1, A_TAB = 2, A_RAISE = 3;
    /**
     * Click codes stored in the per-frame hit table and dispatched by click. They are local to
     * this screen and separate from the byte action codes sent to the server.
     */
    private static final int A_SIZE_M = 4, A_SIZE_P = 5, A_SIZE_BAR = 6;
    private static final int A_ARCH_M = 7, A_ARCH_P = 8, A_ORDER = 9, A_DISBAND = 10;
    private static final int A_PICK = 11, A_SHOW = 12, A_REFRESH = 13, A_CLEAR_ARMORY = 14;
    private static final int A_PATTERN = 15, A_HELM = 16, A_CAPE = 17;
    private static final int A_CRY_PREV = 18, A_CRY_NEXT = 19;
    private static final int A_GRADE_PREV = 20, A_GRADE_NEXT = 21, A_ROLE = 22;

    /**
     * Styles passed to pbtn. A disabled button registers no hit area. A selected one registers
     * none either, except the raise button.
     */
    private static final int B_NORMAL = 0, B_SELECTED = 1, B_DANGER = 2, B_DISABLED = 3;

    // Couleurs des jauges et des états :
    private static final int GREEN = 0xFF2E7D3A, RED_INK = 0xFFB0302A, GOLD_BAR = 0xFFC9A227, BLUE_BAR = 0xFF4A6FA5;

    /**
     * Static, so reopening the screen returns to the last tab. The field initializer clamps it to
     * 0..2, so the guide tab is never restored.
     */
    private static int lastTab; // dernier onglet ouvert

    /**
     * Screen shown again by onClose.
     */
    private final Screen back;
    private final int bourgId;
    private final String bourgName;
    /**
     * Owner right given by the caller. edit() also requires a page whose garrison is enabled
     * before settings become clickable.
     */
    private final boolean canEdit;

    /**
     * Current tab, 0 to 2. Index 3 never becomes the tab because its click opens the guide screen
     * instead.
     */
    private int tab = Math.max(0, Math.min(2, lastTab));
    /**
     * init runs again on every resize, so this flag limits the open request to once per screen
     * instance.
     */
    private boolean opened;
    private final ScrollBar bar = new ScrollBar();

    /**
     * px0/px1 and py0/py1 bound the paper panel. top and bottom bound the scissored, scrollable
     * content. contentH is the laid-out height of the last frame, passed to the scroll bar.
     */
    private int px0, px1, py0, py1, top, bottom, contentH;
    /**
     * Each entry is x, y, width, height of a tab button, computed in init.
     */
    private final int[][] tabRects = new int[TABS.length][4];

    private EditBox nameBox;
    private String nameServer = ""; // dernier nom reçu, pour n'envoyer que les vrais changements

    // Page affichée et signature du dernier build : on reconstruit si la page, la largeur ou un réglage change.
    private BourgGarrisonPagePacket page;
    /**
     * Impossible start values (MIN_VALUE, -1) force the first refresh to call build.
     */
    private int builtRev = Integer.MIN_VALUE, builtW = -1, builtSig = Integer.MIN_VALUE;
    /**
     * Time the current page object arrived. refreshLeft counts down the server's refreshIn from
     * here.
     */
    private long pageAtMs;

    // Confirmation de la dissolution
    private long disbandArmUntil;

    // État d'aperçu (non conservé entre deux sessions)
    private int previewGrade = 1, previewRole;
    /**
     * Set by a press on the size slider and cleared on release. While it is set, every drag moves
     * the size, wherever the pointer goes.
     */
    private boolean dragSize;
    /**
     * Slider position and width from the last renderTroop. dragSizeTo maps the mouse x into
     * 1..sizeMax with these.
     */
    private int sizeBarX, sizeBarW;

    // Valeurs affichées, en avance sur le serveur tant qu'une action est en attente
    private int target, archers, order, pattern, helm, cry;
    /**
     * Like the integers before it, cape is rewritten every frame by refresh through eff. click
     * also sets it directly so the button changes before refresh runs.
     */
    private boolean cape;

    // Hit-test par frame
    private static final int HMAX = 96;
    /**
     * Parallel arrays of hit rectangles stored as x1, y1, x2, y2 (exclusive). Rectangles beyond
     * HMAX in one frame are silently not recorded.
     */
    private final int[] hx1 = new int[HMAX], hy1 = new int[HMAX], hx2 = new int[HMAX], hy2 = new int[HMAX];
    /**
     * ha holds the click code and hi the index passed to click (tab, order, pattern, and so on).
     */
    private final int[] ha = new int[HMAX], hi = new int[HMAX];
    /**
     * A scrolled rectangle only reacts when the pointer is also within top..bottom. A rectangle
     * inside the panel can lie partly under the header once scrolled.
     */
    private final boolean[] hs = new boolean[HMAX];
    /**
     * Count of rectangles recorded this frame. render resets it before drawing.
     */
    private int hn;
    /**
     * Tooltip for this frame. Later assignments overwrite earlier ones, so the last hovered
     * element drawn wins.
     */
    private String tip;

    /**
     * A null village name is stored as empty. build and the name tooltip test or concatenate it
     * without a null check.
     */
    public BourgGarrisonScreen(Screen back, int bourgId, String bourgName, boolean canEdit) {
        super(Component.literal("Garnison"));
        this.back = back;
        this.bourgId = bourgId;
        this.bourgName = bourgName == null ? "" : bourgName;
        this.canEdit = canEdit;
    }

    /**
     * The game is not paused while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Le fond est dessiné dans render.
    }

    /**
     * Runs on first open and again on every resize, so all layout derived from width and height is
     * recomputed here.
     */
    @Override
    protected void init() {
        super.init();
        // Panel width is 470 at most and leaves at least 12 px on each side of narrower windows.
        int w = Math.min(470, width - 24);
        px0 = (width - w) / 2;
        px1 = px0 + w;

        // Tabs sit side by side at y 32, 3 px apart. The "?" tab gets 12 px of padding instead of
        // 14.
        int tx = px0;
        for (int i = 0; i < TABS.length; i++) {
            int tw = font.width(TABS[i]) + (i == 3 ? 12 : 14);
            tabRects[i] = new int[]{tx, 32, tw, 15};
            tx += tw + 3;
        }
        // The panel starts just below the tab row (32 + 15) and ends 10 px above the bottom. The
        // content area is inset 6 px inside it.
        py0 = 50;
        py1 = height - 10;
        top = py0 + 6;
        bottom = py1 - 6;

        // Champ du nom recréé à chaque init, en gardant le texte saisi et le focus.
        String typed = nameBox != null ? nameBox.getValue() : nameServer;
        boolean focused = nameBox != null && nameBox.isFocused();
        nameBox = new EditBox(font, 0, 0, 140, 14, Component.literal("Nom de la garnison"));
        nameBox.setMaxLength(24);
        nameBox.setHint(Component.literal("Nom de la garnison..."));
        nameBox.setValue(typed);
        // Hidden until renderUniform positions it. render hides it again on frames where it was
        // not drawn.
        nameBox.visible = false;
        // addWidget registers the box for input and focus but not for drawing. render draws it
        // itself inside the scissor.
        addWidget(nameBox);
        if (focused) setFocused(nameBox);

        // A changed width must rebuild the cached, width-ellipsized strings. -1 never equals a
        // real width.
        builtW = -1; // reconstruction à la frame suivante

        // Guards the open request because init repeats on resize.
        if (!opened) {
            opened = true;
            sendOpen(bourgId); // une seule fois par écran
        }
    }

    /**
     * True while the action is queued or unconfirmed. Renderers use it to draw the displayed value
     * in the darker orange ink.
     */
    private boolean overridden(byte action) {
        return pending(bourgId, action) != null || awaiting(bourgId, action) != null;
    }

    /** Valeur affichée : l'action en attente ou envoyée prime sur la page. */
    private int eff(byte action, int pageValue) {
        Pending p = pending(bourgId, action);
        if (p != null) return p.value;
        Sent sent = awaiting(bourgId, action);
        return sent != null ? sent.value : pageValue;
    }

    /**
     * Settings are editable only by the owner, once the page has arrived and the garrison exists.
     */
    private boolean edit() { return canEdit && page != null && page.enabled(); }

    /**
     * Detects a new page by reference. TownGarrisonClient.page returns the stored object, so
     * identity changes only when a new one is stored.
     */
    private void refresh() {
        BourgGarrisonPagePacket p = TownGarrisonClient.page(bourgId);
        if (p != page) {
            page = p;
            pageAtMs = Util.getMillis();
            if (p != null) {
                String n = p.name() == null ? "" : p.name();
                if (!n.equals(nameServer)) {
                    nameServer = n;
                    // Replaces the box text with the server name only when the box is not focused,
                    // so typing is not overwritten by an incoming page.
                    if (nameBox != null && !nameBox.isFocused()) nameBox.setValue(n);
                }
            }
        }
        // No page yet: the displayed values keep their defaults and build is not called, since
        // build reads page without a null check.
        if (page == null) return;
        var t = page.troop();
        var u = page.uniform();
        // The byte codes match those queued by click/setSize/setArchers, so a pending change shows
        // at once.
        target = eff((byte) 2, t.target());
        archers = eff((byte) 3, t.archers());
        order = eff((byte) 4, t.order());
        pattern = eff((byte) 8, u.pattern());
        helm = eff((byte) 9, u.helmet());
        cape = eff((byte) 10, u.cape() ? 1 : 0) != 0;
        cry = eff((byte) 12, page.cry());

        // Combines every shown setting with a factor-31 hash. Including refreshLeft makes the
        // countdown label rebuild once per second while it runs.
        int sig = target;
        sig = sig * 31 + archers;
        sig = sig * 31 + order;
        sig = sig * 31 + pattern;
        sig = sig * 31 + helm;
        sig = sig * 31 + (cape ? 1 : 0);
        sig = sig * 31 + cry;
        sig = sig * 31 + previewGrade;
        sig = sig * 31 + previewRole;
        sig = sig * 31 + refreshLeft();
        int w = px1 - px0;
        // Rebuilds when the client's revision counter, the panel width or the signature changes.
        // Otherwise the cached strings and rows are reused every frame.
        if (builtRev != TownGarrisonClient.rev() || builtW != w || builtSig != sig) {
            builtRev = TownGarrisonClient.rev();
            builtW = w;
            builtSig = sig;
            build();
        }
    }

    /** Secondes restantes avant la prochaine relecture possible, décomptées depuis l'arrivée de la page. */
    private int refreshLeft() {
        // Rounds up to whole seconds. For example, refreshIn 60 with 1.5 s elapsed leaves 58 500
        // ms, shown as 59. At 0 or below the result is 0, which enables the reread button.
        if (page != null && page.supply() != null) {
            long left = page.supply().refreshIn() * 1000L - (Util.getMillis() - pageAtMs);
            return left <= 0L ? 0 : (int) ((left + 999L) / 1000L);
        }
        return 0;
    }

    // ═════════════════════════════════════════════ Construction ════════

    /** Ligne de la liste des soldats. */
    private record SRow(String name, String role, String pill, int pillColor,
                        String progress, float frac, int grade, ItemStack weapon, boolean shield,
                        String tip) {}

    /** Ligne du contenu du grenier : icône, nom et quantité (ou refus), avec sa bulle. */
    private record FRow(ItemStack stack, String left, String right, boolean refused, String tip) {}

    /**
     * Strings cached by build. Each is already ellipsized to the width it is drawn at, so render
     * only draws them.
     */
    private String title = "", subtitle = "", cryLine = "";
    private String sizeText = "", capText = "", capTip = "";
    private String rosterLine = "", rosterTip = "", capLine = "";
    private String fantText = "", archText = "", archMaxText = "";
    private String staffLine = "", staffTip = "";
    private String moralText = "", statesLine = "", vigorText = "", vigorTip = "";
    private String notice = "", listTitle = "";
    private int statesColor, moralColor;
    /**
     * Text pre-wrapped by font.split to the content width. inkSeq draws these lines one by one, 10
     * px apart.
     */
    private List<FormattedCharSequence> raiseLines = List.of(), footLines = List.of();
    private final List<SRow> rows = new ArrayList<>();
    private String[] vigorItems = {}, vigorTips = {};

    private String granaryLine = "", granaryHelp = "", armoryLine = "", foodBig = "";
    private String needLine = "", stockLine = "", varietyLine = "";
    private String ignoredLine = "", equippedLine = "", refreshLabel = "";
    private int granaryColor, armoryColor, foodColor, varietyColor;
    private final List<FRow> foods = new ArrayList<>();
    private final String[] gearLabels = new String[7];
    private String gradeLabel = "", roleLabel = "", cryText = "", colourLine = "", vigorShort = "";
    private String fantLabel = "", archLabel = "", motifLine = "", capeHint = "";
    private String cryShort = "", freeHint = "", diamondLine = "";
    /**
     * Inputs for TownRenderer.renderGui, chosen in build from the preview grade, role and existing
     * soldiers.
     */
    private long previewKey;
    private int previewSeed, previewMetier, previewGear;

    // Géométrie des lignes de soldats.
    private static final int ROW_NAME = 12, ROW_ROLE = 60, ROW_ROLE_W = 104, ROW_BAR = 44;

    /**
     * Requires a non-null page (refresh checks). w is the same content width render passes to the
     * tab renderers, so cached ellipsized text fits the drawn layout.
     */
    private void build() {
        BourgGarrisonPagePacket p = page;
        var t = p.troop();
        var s = p.supply();
        var gear = p.gear();
        var u = p.uniform();
        int w = px1 - px0 - 26;

        // An empty or null server name falls back to a default title.
        String name = (p.name() != null && !p.name().isEmpty()) ? p.name() : "La garnison";
        title = Ui.ellipsize(font, name, w);
        subtitle = bourgName.isEmpty() ? "la garde de ton village" : "la garde de " + bourgName;
        // cryText is reused by the cry box, its tooltip and the title line, so the lookup happens
        // once per build.
        cryText = BourgGarrisonPacket.cry(cry, bourgName);
        cryLine = "« " + cryText + " »";

        // ─── Troupe ──────────────────────────────────────────────────
        int sizeMax = Math.max(0, t.sizeMax());
        // Negative sizes from the page are floored to 0 before any arithmetic below.
        int size = Math.max(0, t.size());
        sizeText = target + " / " + sizeMax;
        capText = "plafond " + sizeMax + " ?";
        capTip = "Plafond " + sizeMax + " = le plus petit de : part des habitants (" + t.capPop()
                + "), places de caserne (" + t.capBarracks() + "), plafond du serveur (" + t.capHard()
                + "). " + (t.capLine() == null ? "" : t.capLine());
        // Seats without a volunteer. For example, size 3 with target 5 gives "3/5 : 2 places sans
        // volontaire". With size at or above target the line reads "au complet".
        int missing = Math.max(0, target - size);
        rosterLine = size + "/" + target
                + (missing > 0 ? " : " + missing + (missing > 1 ? " places sans volontaire" : " place sans volontaire")
                : " : au complet");
        rosterTip = "Soldats sur le registre / effectif voulu. Chaque soldat est un habitant du village : "
                + "un habitant s'engage toutes les 10 s tant qu'il y en a de disponibles (paysans d'abord). "
                + "Plus d'habitants dehors = plus de volontaires.";
        // The cap explanation line is empty when the server sends none. renderTroop then skips it.
        capLine = t.capLine() == null ? "" : Ui.ellipsize(font, t.capLine(), w);

        int am = Math.max(0, t.archersMax());
        // Infantry count is what remains after archers and the instructor, floored at 0. For
        // example, size 8, 2 archers and an instructor give 5.
        int fant = Math.max(0, size - Math.max(0, t.archers()) - (t.instructor() ? 1 : 0));
        fantText = "Fantassins " + fant;
        archText = String.valueOf(archers);
        archMaxText = "max " + am;

        staffLine = "Maitre d'armes " + (t.instructor() ? "✔ (mannequin)" : "✘")
                + " · Intendant " + (t.steward() ? "✔" : "✘");
        staffTip = "Maitre d'armes : un instructeur si un mannequin est recense (il compte dans l'effectif). "
                + "Intendant : sert les rations, ne combat pas, des 4 soldats avec un grenier designe.";

        // Moral is clamped to 0..100. Word and colour use different bands: 40 reads "Las" in gold,
        // while 60 reads "Contents" in green.
        int moral = Math.max(0, Math.min(100, t.moral()));
        String word = moral >= 80 ? "Fiers"
                : moral >= 50 ? "Contents"
                : moral >= 35 ? "Las" : "Moroses";
        moralText = moral + " · " + word + (t.trend() > 0 ? " ▲" : t.trend() < 0 ? " ▼" : "");
        moralColor = moral >= 50 ? GREEN
                : moral >= 35 ? GOLD_BAR : RED_INK;
        statesLine = Ui.ellipsize(font, t.fed() + " bien nourris · " + t.sated() + " rassasies · "
                + t.hungry() + " affames · " + t.away() + " en permission", w);
        // Red as soon as one soldier is hungry or away, otherwise green.
        statesColor = t.hungry() > 0 || t.away() > 0 ? RED_INK : GREEN;

        vigorText = "Vigueur en joute : Garnison " + p.vigor();
        // A missing vigor list counts as empty. vt builds the tooltip with commas, and vs builds
        // the short uniform-tab line with separators.
        List<BourgRivalryPacket.VigorLine> vl = p.vigorLines() == null ? List.of() : p.vigorLines();
        vigorItems = new String[vl.size()];
        vigorTips = new String[vl.size()];
        StringBuilder vt = new StringBuilder("Garnison " + p.vigor() + " :");
        StringBuilder vs = new StringBuilder();
        for (int i = 0; i < vl.size(); i++) {
            var l = vl.get(i);
            vigorItems[i] = l.label() + " " + l.pts();
            vigorTips[i] = l.label() + " " + l.pts() + " : " + l.tip();
            vt.append(i == 0 ? " " : ", ").append(l.label().toLowerCase()).append(' ').append(l.pts());
            vs.append(i == 0 ? "" : " · ").append(l.label().toLowerCase()).append(' ').append(l.pts());
        }
        vigorTip = vt + ". Nourris et equipe ta garnison ; une garnison affamee vaut toujours au "
                + "moins ta milice (plafond 14).";
        vigorShort = Ui.ellipsize(font, "Vigueur en joute : Garnison " + p.vigor()
                + (vs.isEmpty() ? "" : " (" + vs + ")"), w);
        notice = p.notice() == null || p.notice().isEmpty()
                ? "" : Ui.ellipsize(font, "⚠ " + p.notice(), w);

        // Wrapped only when build runs, so raise text and footer follow the current sizeMax and
        // width.
        raiseLines = font.split(Component.literal("Ton village n'a qu'une milice. "
                + "Une garnison, ce sont des habitants qui deviennent soldats : nourris au "
                + "grenier, equipes par ton armurerie, ils gagnent des grades et comptent en "
                + "joute. Jusqu'a " + sizeMax + " soldats ici. Chaque soldat est un habitant : "
                + "8 soldats = 8 habitants qui ne font pas un autre metier."), w);
        footLines = font.split(Component.literal("? " + SERVICE_DAY_TIP), w);

        rows.clear();
        List<BourgGarrisonPagePacket.SoldierRow> list = p.soldiers() == null ? List.of() : p.soldiers();
        listTitle = "SOLDATS (" + list.size() + ")";
        // Same 400 px threshold as renderTroop, so progress text is cut for the layout actually
        // drawn.
        boolean wide = w >= 400;
        // Position of the state pill: icon offset plus the 13 px icon and 1 px gap.
        int pillOff = rowIconOff(wide) + 14; // icône de 13 px + 1
        for (var r : list) {
            // Only the low three bits are a grade (0 to 7). Grades 6 and 7 read the same as 4 and
            // 5 in gradeName.
            int grade = r.grade() & 7;
            String role = gradeName(grade) + " · " + tradeName(r.trade());
            String pill = switch (r.state()) {
                case 0 -> "bien nourri";
                case 1 -> "rassasie";
                case 2 -> "affame";
                default -> "en permission";
            };
            int pc = switch (r.state()) {
                case 0 -> GREEN;
                case 1 -> 0xFF6E7F2A;
                case 2 -> RED_INK;
                default -> 0xFF6A7488;
            };
            String prog;
            float frac;
            // A non-positive threshold means no further grade. The bar is shown full.
            if (r.nextAt() <= 0) {
                prog = "grade maximal";
                frac = 1f;
            } else {
                prog = Math.max(0, r.points()) + "/" + r.nextAt() + " vers " + nextGradeName(grade);
                // Share of the way to the next grade, clamped to 0..1. For example, 6 of 15 points
                // gives 0.4.
                frac = Math.max(0f, Math.min(1f, (float) r.points() / r.nextAt()));
            }
            // Gear bits: the low three bits pick the weapon, bit value 8 adds a shield and 16 a
            // quiver.
            String gearText = weaponName(r.gear() & 7)
                    + ((r.gear() & 8) != 0 ? ", bouclier" : "")
                    + ((r.gear() & 16) != 0 ? ", carquois" : "");
            String rowTip = r.name() + " · " + role + " · " + pill + " · " + prog
                    + " · " + r.days() + " jour(s) de service · " + gearText;
            // Repeats the x position renderTroop computes for the progress text. It adds 49 on
            // wide layouts for the 44 px bar and its 5 px gap, so the text is cut to the space
            // left on the row.
            int progX = pillOff + Math.max(font.width(pill) + 6, 62) + 6 + (wide ? 49 : 0);
            rows.add(new SRow(Ui.ellipsize(font, r.name(), 56),
                    Ui.ellipsize(font, role, 104), pill, pc,
                    Ui.ellipsize(font, prog, Math.max(10, w - progX)),
                    frac, grade, weaponStack(r.gear() & 7),
                    (r.gear() & 8) != 0, rowTip));
        }

        // ─── Intendance : grenier ────────────────────────────────────
        int gs = s.granaryState();
        // A null detail line becomes empty so the state strings below concatenate cleanly.
        String gl = s.granaryLine() == null ? "" : s.granaryLine();
        // Granary state 1 is found, 2 is missing, 3 is in an unloaded chunk, 4 is too large. Any
        // other value reads as no granary.
        granaryLine = Ui.ellipsize(font, switch (gs) {
            case 1 -> "✔ Grenier : " + gl;
            case 2 -> "✘ Grenier introuvable : " + gl;
            case 3 -> "Grenier : chunk non charge";
            case 4 -> "✘ Grenier trop gros";
            default -> "✘ Aucun grenier";
        }, w);
        // Found granary in green, unloaded chunk in brown, every other state in red.
        granaryColor = gs == 1 ? GREEN
                : gs == 3 ? 0xFF7A6650 : RED_INK;
        granaryHelp = Ui.ellipsize(font, switch (gs) {
            case 1 -> "Remplis-le a la main ou avec Create (tapis, entonnoir, train).";
            case 2 -> "La garnison fait comme si le grenier etait vide : pas d'autre penalite.";
            case 3 -> "Il sera lu des que quelqu'un s'approche du village (" + gl + ").";
            case 4 -> "Trop d'emplacements : la lecture est abandonnee, prends un coffre plus petit.";
            default -> "Un coffre, un tonneau ou un coffre-fort de ton claim, dans la zone du village.";
        }, w);

        // ─── Intendance : état de l'armurerie ────────────────────────
        int as = s.armoryState();
        // Armory state 0 means the granary serves as armory. The text is cut to the supply column
        // width, which is half the width when two columns fit.
        String al = s.armoryLine() == null ? "" : s.armoryLine();
        // Column width shared by the food list, the armory block and the gear grid in
        // renderSupply.
        int cw = supplyCw(w);
        armoryLine = Ui.ellipsize(font, switch (as) {
            case 0 -> "Armurerie = le grenier";
            case 1 -> "Armurerie : " + al;
            case 2 -> "Armurerie introuvable : " + al;
            case 3 -> "Armurerie : chunk non charge";
            default -> "Armurerie trop grosse";
        }, cw);
        armoryColor = as == 1 || as == 0
                ? 0xFF3B2A1A : as == 3 ? 0xFF7A6650 : RED_INK;

        // ─── Intendance : vivres ─────────────────────────────────────
        int d10 = Math.max(0, s.daysLeftX10());
        // Days of food arrive in tenths. present is floored at 0 for the ration division below.
        int present = Math.max(0, t.present());
        // x10 renders tenths with a decimal comma. For example, 25 gives "2,5 jours de service",
        // and values under 20 take the singular.
        foodBig = "Vivres : " + x10(d10) + (d10 < 20 ? " jour de service" : " jours de service");
        foodColor = d10 < 10 ? RED_INK : 0xFF7A3E1A;
        // The ration per soldier is the daily need shared among present soldiers, at least 1. With
        // no one present the line shows 3.
        int ration = present > 0 ? Math.max(1, s.need() / present) : 3;
        needLine = Ui.ellipsize(font, "Besoin : " + s.need() + " vivres par jour (" + present
                + " soldats x " + ration + ")", w);
        // gameTime converts the same tenths into minutes and hours of play.
        stockLine = Ui.ellipsize(font, "Stock : " + Math.max(0, s.food()) + " vivres · environ "
                + gameTime(d10) + " de jeu dans le village", w);
        int kinds = Math.max(0, s.varietyKinds());
        // Fewer than three kinds prompts for the next one. For example, 2 kinds reads "ajoute une
        // 3e sorte".
        varietyLine = Ui.ellipsize(font, kinds >= 3
                        ? "Variete : " + kinds + " sortes cette semaine ✔"
                        : "Variete : " + kinds + (kinds > 1 ? " sortes" : " sorte")
                        + " cette semaine · ajoute une " + (kinds + 1)
                        + "e sorte d'aliment pour qu'ils soient bien nourris", w);
        varietyColor = kinds >= 3 ? GREEN : 0xFF7A6650;

        // ─── Intendance : contenu du grenier ─────────────────────────
        foods.clear();
        // A null food list leaves the section empty. An unknown item id shows its raw id as name
        // and the paper FALLBACK as icon.
        if (s.foods() != null) for (var f : s.foods()) {
            ItemStack st = stackOf(f.itemId());
            String nm = st.isEmpty() ? f.itemId() : st.getHoverName().getString();
            int count = Math.max(0, f.count());
            int nut = Math.max(0, f.nutrition());
            if (st.isEmpty()) st = FALLBACK;
            if (f.refused()) {
                foods.add(new FRow(st, Ui.ellipsize(font, "Refuse : " + nm + " x" + count, cw - 14),
                        "(n'en veulent pas)", true,
                        nm + " : les soldats n'en veulent pas (aliment nocif ou refuse par le serveur)."
                                + " Il reste dans le coffre."));
            } else {
                // Food value of the row is count times nutrition. For example, 12 items worth 5
                // give "60 vivres".
                String right = (count * nut) + " vivres";
                // The name is cut to leave room for the 13 px icon, the right-hand value and a 6
                // px gap.
                foods.add(new FRow(st, Ui.ellipsize(font, nm + " x" + count, cw - 14 - font.width(right) - 6),
                        right, false, nm + " : " + nut + " vivres chacun (valeur nourrissante),"
                        + " " + count + " dans le grenier."));
            }
        }
        ignoredLine = "Autres objets ignores : " + Math.max(0, s.ignored());

        // ─── Intendance : armurerie ──────────────────────────────────
        gearLabels[0] = "Armes " + gear.melee();
        gearLabels[1] = "Arcs " + gear.ranged();
        gearLabels[2] = "Boucliers " + gear.shields();
        gearLabels[3] = "Fleches " + gear.arrows();
        gearLabels[4] = "Casques " + gear.helmets();
        gearLabels[5] = "Plastrons " + gear.chests();
        gearLabels[6] = "Jambes " + gear.legs();
        // The gear grid has two columns per supply column. Labels leave 14 px for the icon.
        int colW = (cw - 4) / 2;
        for (int i = 0; i < gearLabels.length; i++) {
            gearLabels[i] = Ui.ellipsize(font, gearLabels[i], colW - 14);
        }
        equippedLine = Ui.ellipsize(font, "Equipes : " + gear.equipped() + "/" + present
                + " · niveau moyen " + x10(Math.max(0, gear.avgTierX10())), cw);
        diamondLine = Ui.ellipsize(font, "« Le diamant brille mais ne frappe pas plus fort. »", cw);

        // ─── Relecture (compteur en secondes) ────────────────────────
        int left = refreshLeft();
        // The label follows the countdown. The signature in refresh rebuilds it each second.
        refreshLabel = left > 0 ? "Relire (" + left + " s)" : "Relire maintenant";

        // ─── Uniforme ────────────────────────────────────────────────
        int pg = Math.max(0, Math.min(3, previewGrade));
        // Preview column width and controls column width. Below 250 px both equal w because the
        // layout stacks.
        int upw = uniPw(w);
        int ucw = uniCw(w);
        int rw = (upw - 3) / 2;

        gradeLabel = Ui.ellipsize(font, PREVIEW_GRADES[pg], upw - 26);
        roleLabel = previewRole == 0 ? "Fantassin" : "Archer";
        fantLabel = Ui.ellipsize(font, "Fantassin", rw - 4);
        archLabel = Ui.ellipsize(font, "Archer", rw - 4);
        motifLine = Ui.ellipsize(font, "Motif du tabard (et des boucliers)", ucw);
        capeHint = Ui.ellipsize(font, "(courte : sergents · longue : capitaine)", ucw);
        cryShort = Ui.ellipsize(font, cryText, cryBoxW(ucw) - 6);
        freeHint = Ui.ellipsize(font, "Pas de texte libre pour le cri : rien a moderer.", ucw);

        int bg = u.bg() & 15, fg = u.fg() & 15;
        // Colours are masked to 0..15 before indexing the 16 dye names, so out-of-range values
        // cannot overflow the array.
        colourLine = Ui.ellipsize(font, "Les couleurs viennent du drapeau du mat ("
                + BourgScreen.DYE_NAMES[bg] + " / " + BourgScreen.DYE_NAMES[fg] + ").", w);

        // Aperçu : grade, métier, torse et équipement par défaut du rang choisi.
        int grade = switch (pg) {
            // Maps the preview class to a grade, the inverse of previewClass. With the cape
            // setting on, sergeant and captain use grades 6 and 7 instead of 4 and 5.
            case 0 -> 1;
            case 1 -> 2;
            case 2 -> cape ? 6 : 4;
            default -> cape ? 7 : 5;
        };
        // Trade 18 is the one tradeName calls archer. The infantry preview uses trade 6.
        int metier = previewRole == 0 ? 6 : 18;
        int torso = switch (pg) {
            case 0 -> 0;
            case 3 -> 3;
            default -> 2;
        };
        // Default gear bits: 9 is weapon 1 (sword) plus the shield bit 8, and 19 is weapon 3 (bow)
        // plus the quiver bit 16. An infantry recruit gets 0, the wooden spear.
        int g = previewRole == 0
                ? (pg == 0 ? 0 : 9)
                : 19;

        // Si un soldat de ce grade et de ce rôle existe, l'aperçu reprend son apparence.
        int seed = (TownIds.mix(bourgId * 31 + pg * 7 + previewRole) & 0xFFFF) << 16 | 5;
        // Without a match, the seed derived from village, class and role keeps the same look on
        // every build. The first soldier whose grade falls in the chosen class, and whose trade-18
        // status matches the role, supplies seed, trade, torso and gear.
        for (var r : list) {
            if (previewClass(r.grade() & 7) != pg
                    || (r.trade() == 18) != (previewRole == 1)) continue;
            seed = r.seed();
            metier = r.trade();
            int sk = r.skin() & 0x3FF;
            // The torso is read from the soldier's skin only when the skin carries a grade.
            // Otherwise the class default stays.
            if (BourgGarrisonPacket.gradeOf(sk) != 0) torso = BourgGarrisonPacket.torsoOf(sk);
            // Uses the soldier's gear, masked to the five gear bits, unless it is empty for a
            // recruit. In that case the recruit default stays.
            g = r.gear() != 0 || pg > 0 ? r.gear() & 0b11111 : g;
            break;
        }
        previewSeed = seed;
        previewMetier = metier;
        previewGear = g;
        // The recruit class is previewed with helmet 0. Other classes use the displayed helmet,
        // which may still be pending.
        previewKey = TownGarrisonClient.previewKey(seed, metier, grade, torso,
                pg == 0 ? 0 : helm, pattern, bg, fg);
    }

    /** Décalage de l'icône d'arme dans une ligne de soldat. */
    private static int rowIconOff(boolean wide) { return wide ? 180 : 72; }

    /**
     * Two supply columns from 330 px. For example, w 444 gives (444 - 10) / 2 = 217 per column.
     */
    private static int supplyCw(int w) { return w >= 330 ? (w - 10) / 2 : w; }

    /**
     * Preview width is 30 % of w, clamped to 74..110. For example, w 300 gives 90 and w 444 gives
     * 110.
     */
    private static int uniPw(int w) {
        return w < 250 ? w : Math.max(74, Math.min(110, w * 3 / 10));
    }

    /**
     * Controls take what is left after the preview and a 10 px gap. For example, w 444 gives 444 -
     * 110 - 10 = 324.
     */
    private static int uniCw(int w) {
        return w < 250 ? w : w - uniPw(w) - 10;
    }

    /**
     * Cry box is the controls width minus room for both arrow buttons, kept within 40..200 px.
     */
    private static int cryBoxW(int cw) { return Math.max(40, Math.min(200, cw - 28)); }

    /**
     * Grade to preview class (0 recruit to 3 captain). Grade 0 and unknown values give -1, which
     * never equals a class, so such soldiers are never used for the preview.
     */
    private static int previewClass(int grade) {
        return switch (grade) {
            case 1 -> 0;
            case 2, 3 -> 1;
            case 4, 6 -> 2;
            case 5, 7 -> 3;
            default -> -1;
        };
    }

    /**
     * Package-visible, used here for soldier roles. Grades 6/7 share names with 4/5.
     */
    static String gradeName(int grade) {
        return switch (grade) {
            case 1 -> "recrue";
            case 2 -> "soldat";
            case 3 -> "soldat veteran";
            case 4, 6 -> "sergent";
            case 5, 7 -> "capitaine";
            default -> "habitant";
        };
    }

    /**
     * Any grade from 4 up, and unknown grades, read as heading for Capitaine.
     */
    private static String nextGradeName(int grade) {
        return switch (grade) {
            case 1 -> "Soldat";
            case 2, 3 -> "Sergent";
            default -> "Capitaine";
        };
    }

    /**
     * Trades 18, 32 and 36 have names. Every other trade reads as infantry.
     */
    private static String tradeName(int trade) {
        return trade == 18 ? "archer"
                : trade == 32 ? "maitre d'armes"
                : trade == 36 ? "intendant"
                : "fantassin";
    }

    /**
     * Uses the low three bits of the gear field. 0 and 7 both read as the wooden spear.
     */
    private static String weaponName(int w) {
        return switch (w) {
            case 1 -> "epee";
            case 2 -> "hache";
            case 3 -> "arc";
            case 4 -> "arbalete";
            case 5 -> "trident";
            case 6 -> "masse";
            default -> "lance de bois";
        };
    }

    // ─── Icônes : créées à la première utilisation.
    private static ItemStack FALLBACK, I_SPEAR, I_SWORD, I_AXE, I_BOW, I_CROSSBOW,
            I_TRIDENT, I_MACE, I_SHIELD, I_ARROW, I_HELMET, I_CHEST, I_LEGS;
    /**
     * Order matches gearLabels 0..6, so index i of the gear grid pairs icon and label.
     */
    private static ItemStack[] GEAR_ICONS;

    /**
     * FALLBACK is assigned first, and every stack is set in the same call, so a non-null FALLBACK
     * means all icons exist.
     */
    private static void icons() {
        if (FALLBACK != null) return;
        FALLBACK = new ItemStack(Items.PAPER);
        I_SPEAR = new ItemStack(Items.STICK);
        I_SWORD = new ItemStack(Items.IRON_SWORD);
        I_AXE = new ItemStack(Items.IRON_AXE);
        I_BOW = new ItemStack(Items.BOW);
        I_CROSSBOW = new ItemStack(Items.CROSSBOW);
        I_TRIDENT = new ItemStack(Items.TRIDENT);
        I_MACE = new ItemStack(Items.MACE);
        I_SHIELD = new ItemStack(Items.SHIELD);
        I_ARROW = new ItemStack(Items.ARROW);
        I_HELMET = new ItemStack(Items.IRON_HELMET);
        I_CHEST = new ItemStack(Items.IRON_CHESTPLATE);
        I_LEGS = new ItemStack(Items.IRON_LEGGINGS);
        GEAR_ICONS = new ItemStack[]{I_SWORD, I_BOW, I_SHIELD, I_ARROW, I_HELMET, I_CHEST, I_LEGS};
    }

    /**
     * Same weapon numbering as weaponName. 0 and 7 show a stick.
     */
    private static ItemStack weaponStack(int w) {
        icons();
        return switch (w) {
            case 1 -> I_SWORD;
            case 2 -> I_AXE;
            case 3 -> I_BOW;
            case 4 -> I_CROSSBOW;
            case 5 -> I_TRIDENT;
            case 6 -> I_MACE;
            default -> I_SPEAR;
        };
    }

    /** Objet du registre, sinon stack vide : l'appelant affiche l'icône de repli. */
    private static ItemStack stackOf(String id) {
        // Builds the icons first so the caller can swap in FALLBACK. A malformed id makes tryParse
        // return null, and an unknown or air item gives an empty stack.
        icons();
        ResourceLocation rl = id == null ? null : ResourceLocation.tryParse(id);
        if (rl == null) return ItemStack.EMPTY;
        Item it = BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
        return it == null || it == Items.AIR ? ItemStack.EMPTY : new ItemStack(it);
    }

    /** Valeur en dixièmes, écrite avec une virgule décimale. */
    private static String x10(int v) { return v % 10 == 0 ? String.valueOf(v / 10) : (v / 10) + "," + (v % 10); }

    private static String gameTime(int d10) {
        // Converts tenths of a day to play time. For example, 37 tenths give 74 min, shown "1 h
        // 14". 30 give "1 h", and 31 give 62 min, shown "1 h 02".
        int min = d10 * 2; // un dixième de jour de service = 2 minutes de jeu
        if (min < 60) return min + " min";
        int h = min / 60, m = min % 60;
        return m == 0 ? h + " h" : h + " h " + (m < 10 ? "0" + m : String.valueOf(m));
    }

    // ═════════════════════════════════════════════ Rendu ═══════════════

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Clicks always use the hit table from the last drawn frame, so it is emptied before this
        // frame registers its rectangles.
        hn = 0;
        tip = null;
        // Runs before drawing so header subtitle, tab content and cached rows reflect this frame's
        // page and pending values.
        refresh();

        Hud.renderPanelBackground(this, g);

        String backL = "◀ Retour";
        int bw = font.width(backL) + 14;
        // The header leaves room on the right for the back button, whose width follows its label.
        Ui.pageHeaderBare(g, font, 14, 12, width - 28, "⚔ Garnison", subtitle, width - 16 - bw);
        Ui.headerButton(g, font, width - 16 - bw, 12, bw, backL, Ui.Kind.SECONDARY, mouseX, mouseY);
        // Not marked scrolled: the header sits outside the content area and stays clickable at any
        // scroll offset.
        hit(width - 16 - bw, 12, bw, 14, A_BACK, 0, false);

        for (int i = 0; i < TABS.length; i++) {
            int[] r = tabRects[i];
            Ui.button(g, font, r[0], r[1], r[2], r[3], TABS[i],
                    i == tab ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY, mouseX, mouseY);
            hit(r[0], r[1], r[2], r[3], A_TAB, i, false);
            // Uses inside rather than hov because tabs lie above top, where hov always returns
            // false.
            if (inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) tip = TAB_TIPS[i];
        }

        CarnetUi.paper(g, px0, py0, px1, py1);

        boolean nameShown = false;
        // Until the first page arrives only a reading notice is shown, and no tab content or
        // scroll bar is drawn.
        if (page == null) {
            CarnetUi.ink(g, font, "Lecture de la garnison...", px0 + 10, py0 + 10, 0xFF7A6650);
        } else {
            int x = px0 + 10, w = px1 - px0 - 26;
            // Content is clipped to the content area and shifted up by the scroll offset. Each
            // renderer returns the y just after its last line.
            g.enableScissor(px0 + 2, top, px1 - 2, bottom);
            int y0 = top - bar.offset;
            int y = switch (tab) {
                case 1 -> renderSupply(g, x, y0, w, mouseX, mouseY);
                case 2 -> renderUniform(g, x, y0, w, mouseX, mouseY, pt);
                default -> renderTroop(g, x, y0, w, mouseX, mouseY);
            };
            // The name box is drawn here, inside the scissor, because it is not registered as a
            // renderable widget.
            if (tab == 2 && nameBox.visible) {
                nameBox.render(g, mouseX, mouseY, pt);
                nameShown = true;
            }
            // Laid-out height plus 6 px margin. The scroll bar uses it to size the thumb and limit
            // offset.
            contentH = y - y0 + 6;
            g.disableScissor();
            bar.render(g, px1 - 9, top, bottom, contentH, mouseX, mouseY);
        }
        if (!nameShown && nameBox != null) nameBox.visible = false; // jamais de rendu hors scissor

        // Drawn after the panel. The tooltip comes last so it overlaps everything else.
        super.render(g, mouseX, mouseY, pt);
        if (tip != null) CarnetUi.tip(g, font, mouseX, mouseY, width, tip, null);
    }

    // ─── Onglet Troupe ───────────────────────────────────────────────

    private int renderTroop(GuiGraphics g, int x, int y, int w, int mx, int my) {
        // Troop tab. Controls only take clicks when edit() is true. The raise button instead
        // depends on canEdit alone, since the garrison does not exist yet.
        var t = page.troop();
        boolean edit = edit();

        CarnetUi.ink(g, font, title, x, y, 0xFF7A3E1A);
        int cx = x + font.width(title) + 8;
        // The war cry follows the title on the same line only when it fits. Otherwise it is left
        // out here.
        if (cx + font.width(cryLine) <= x + w) {
            CarnetUi.ink(g, font, cryLine, cx, y, 0xFF7A6650);
            if (hov(mx, my, cx, y, font.width(cryLine), 9))
                tip = "Cri de guerre de la garnison (onglet Uniforme).";
        }
        y += 12;

        // Without a garrison, only the explanation, the raise button and the server's cap or
        // notice lines are shown.
        if (!page.enabled()) {
            for (var l : raiseLines) { inkSeq(g, l, x, y, 0xFF3B2A1A); y += 10; }
            y += 4;
            String l = "Lever une garnison";
            int bw = font.width(l) + 16;
            // The raise button uses the selected style but still registers a hit area, because
            // pbtn exempts A_RAISE.
            pbtn(g, x, y, bw, 15, l, canEdit ? B_SELECTED : B_DISABLED, mx, my, A_RAISE, 0,
                    canEdit ? "Lever une garnison : des habitants deviennent soldats (jusqu'a 4 pour commencer). "
                            + "Designe ensuite un grenier."
                            : "Seul le proprietaire du village peut lever une garnison.");
            y += 20;
            if (!capLine.isEmpty()) { CarnetUi.ink(g, font, capLine, x, y, 0xFF7A6650); y += 10; }
            if (!notice.isEmpty()) { CarnetUi.ink(g, font, notice, x, y, RED_INK); y += 10; }
            return y;
        }

        // ── Effectif voulu ──
        int sizeMax = Math.max(1, t.sizeMax());
        // From here the garrison exists, and sizeMax is at least 1 so the slider division below
        // never divides by zero.
        CarnetUi.ink(g, font, "Soldats", x, y + 3, 0xFF3B2A1A);
        int bx = x + font.width("Soldats") + 6;
        // Minus is disabled at target 1, since setSize never goes below 1.
        pbtn(g, bx, y, 12, 13, "-", edit && target > 1 ? B_NORMAL : B_DISABLED, mx, my, A_SIZE_M, 0,
                "Un soldat de moins (effectif voulu).");
        int tw = Math.max(36, font.width(sizeText) + 8);
        // The size text is centred in a box at least 36 px wide, tinted orange while a size change
        // is unconfirmed.
        CarnetUi.ink(g, font, sizeText, bx + 12 + (tw - font.width(sizeText)) / 2, y + 3,
                overridden((byte) 2) ? 0xFF7A3E1A : 0xFF3B2A1A);
        if (hov(mx, my, bx + 12, y, tw, 13))
            tip = "Effectif voulu / plafond. Les soldats arrivent un par un (un toutes les 10 s).";
        pbtn(g, bx + 12 + tw, y, 12, 13, "+", edit && target < sizeMax ? B_NORMAL : B_DISABLED,
                mx, my, A_SIZE_P, 0, "Un soldat de plus (dans le plafond).");

        // Curseur 1..sizeMax, suivi du plafond et de sa bulle d'explication.
        int sx = bx + 12 + tw + 18;
        int capW = font.width(capText);
        // The slider takes what is left before the cap text, at most 110 px. Under 30 px it is
        // dropped and only the cap text is drawn.
        int sw = Math.max(0, Math.min(110, x + w - sx - capW - 8));
        sizeBarX = sx;
        sizeBarW = sw;
        if (sw >= 30) {
            // Slider fill maps 1..sizeMax onto 0..1. For example, target 5 with sizeMax 9 gives 4
            // / 8 = 0.5.
            bar(g, sx, y + 4, sw, 5, sizeMax <= 1 ? 1f : (float) (target - 1) / (sizeMax - 1), BLUE_BAR);
            // The hit area is padded 2 px on each side. The press starts a drag handled by
            // dragSizeTo.
            if (edit) hit(sx - 2, y + 1, sw + 4, 11, A_SIZE_BAR, 0, true);
            if (hov(mx, my, sx - 2, y + 1, sw + 4, 11)) tip = "Glisse pour choisir l'effectif (1 a " + sizeMax + ").";
            CarnetUi.ink(g, font, capText, sx + sw + 6, y + 3, 0xFF7A6650);
            if (hov(mx, my, sx + sw + 6, y + 1, capW, 11)) tip = capTip;
        } else if (sx + capW <= x + w) {
            CarnetUi.ink(g, font, capText, sx, y + 3, 0xFF7A6650);
            if (hov(mx, my, sx, y + 1, capW, 11)) tip = capTip;
        }
        y += 16;

        // Compares the real roster with the displayed target, so a raised target turns the line
        // orange until volunteers arrive.
        boolean full = t.size() >= target;
        CarnetUi.ink(g, font, rosterLine, x, y, full ? 0xFF3B2A1A : 0xFF7A3E1A);
        if (hov(mx, my, x, y, font.width(rosterLine), 9)) tip = rosterTip;
        y += 10;
        if (!capLine.isEmpty()) {
            CarnetUi.ink(g, font, capLine, x, y, 0xFF7A6650);
            if (hov(mx, my, x, y, w, 9)) tip = capTip;
            y += 10;
        }
        y += 2;

        // ── Répartition ──
        var tr = t;
        // The archer counter follows the infantry text. Plus is disabled at the archer maximum
        // from the page.
        CarnetUi.ink(g, font, fantText, x, y + 3, 0xFF3B2A1A);
        if (hov(mx, my, x, y, font.width(fantText), 13))
            tip = "Fantassins : lance ou arme du ratelier, bouclier. Ils gardent la porte.";
        int ax = x + font.width(fantText) + 10;
        CarnetUi.ink(g, font, "Archers", ax, y + 3, 0xFF3B2A1A);
        ax += font.width("Archers") + 4;
        int am = Math.max(0, tr.archersMax());
        pbtn(g, ax, y, 12, 13, "-", edit && archers > 0 ? B_NORMAL : B_DISABLED, mx, my, A_ARCH_M, 0, "Un archer de moins.");
        int aw = Math.max(16, font.width(archText) + 6);
        CarnetUi.ink(g, font, archText, ax + 12 + (aw - font.width(archText)) / 2, y + 3,
                overridden((byte) 3) ? 0xFF7A3E1A : 0xFF3B2A1A);
        pbtn(g, ax + 12 + aw, y, 12, 13, "+", edit && archers < am ? B_NORMAL : B_DISABLED, mx, my, A_ARCH_P, 0,
                "Un archer de plus : 2 par cible ou table d'archerie (3 de chaque au plus), il reste toujours un fantassin.");
        int mxx = ax + 12 + aw + 16;
        // The archer maximum is shown only if it fits on the line.
        if (mxx + font.width(archMaxText) <= x + w) {
            CarnetUi.ink(g, font, archMaxText, mxx, y + 3, 0xFF7A6650);
            if (hov(mx, my, mxx, y, font.width(archMaxText), 13))
                tip = "Archers possibles : 2 par cible ou table d'archerie (3 de chaque sorte au plus), et un fantassin au moins.";
        }
        y += 16;

        CarnetUi.ink(g, font, staffLine, x, y, 0xFF3B2A1A);
        if (hov(mx, my, x, y, font.width(staffLine), 9)) tip = staffTip;
        y += 13;

        // ── Consigne du jour ──
        String ol = "Consigne du jour";
        CarnetUi.ink(g, font, ol, x, y + 3, 0xFF3B2A1A);
        int ox = x + font.width(ol) + 6;
        // Total width of all order buttons (label + 14 padding + 3 gap). If they do not fit beside
        // the label, they start on a new line.
        int needed = 0; for (String o : ORDERS) needed += font.width(o) + 14 + 3;
        if (ox + needed > x + w) { ox = x; y += 15; } // pas la place : les consignes passent à la ligne
        for (int i = 0; i < ORDERS.length; i++) {
            int ow = font.width(ORDERS[i]) + 14;
            // Orders also wrap individually when one does not fit, but never when already at the
            // line start.
            if (ox + ow > x + w && ox > x) { ox = x; y += 16; }
            // The current order is drawn selected, and pbtn gives it no hit area, so clicking it
            // again sends nothing.
            pbtn(g, ox, y, ow, 13, ORDERS[i], i == order ? B_SELECTED : (edit ? B_NORMAL : B_DISABLED),
                    mx, my, A_ORDER, i, ORDER_TIPS[i]);
            ox += ow + 3;
        }
        y += 18;

        // ── Moral ──
        CarnetUi.ink(g, font, "Moral", x, y, 0xFF3B2A1A);
        int mbx = x + font.width("Moral") + 6;
        // Moral bar is a quarter of the width, kept within 30..90 px.
        int mbw = Math.min(90, Math.max(30, w / 4));
        bar(g, mbx, y + 1, mbw, 6, Math.max(0, Math.min(100, t.moral())) / 100.0f, moralColor);
        CarnetUi.ink(g, font, moralText, mbx + mbw + 6, y, 0xFF3B2A1A);
        // One hover area covers the label, bar and value.
        if (hov(mx, my, x, y - 1, mbw + 12 + font.width("Moral") + font.width(moralText), 11))
            tip = "Moral 0 a 100 (jamais sous 20) : bien nourris +12, "
                    + "rassasies +6 (jusqu'a 80), affames -10 / -20, entrainement +2, repos +4, "
                    + "joute gagnee +10. Fiers 80+, Contents 50+, Las 35+, Moroses en dessous.";
        y += 11;

        CarnetUi.ink(g, font, statesLine, x, y, statesColor);
        if (hov(mx, my, x, y, w, 9))
            tip = "Etats de la derniere revue. Affames 2 jours de suite, un soldat part en permission ; "
                    + "il revient des que le grenier est rempli. Personne ne meurt, personne ne perd son grade.";
        y += 12;

        // ── Vigueur ──
        CarnetUi.ink(g, font, vigorText, x, y, 0xFF3B2A1A);
        if (hov(mx, my, x, y, font.width(vigorText), 9)) tip = vigorTip;
        int vx = x + font.width(vigorText) + 8;
        // Vigor items wrap to new lines indented 10 px when they overflow the width.
        for (int i = 0; i < vigorItems.length; i++) {
            int iw = font.width(vigorItems[i]);
            if (vx + iw > x + w) { vx = x + 10; y += 10; }
            CarnetUi.ink(g, font, vigorItems[i], vx, y, 0xFF7A6650);
            if (hov(mx, my, vx, y, iw, 9)) tip = vigorTips[i];
            vx += iw + 8;
        }
        y += 12;

        if (!notice.isEmpty()) {
            CarnetUi.ink(g, font, notice, x, y, 0xFF7A3E1A);
            if (hov(mx, my, x, y, w, 9)) tip = page.notice();
            y += 12;
        }

        // ── Liste des soldats ──
        g.fill(x, y, x + w, y + 1, 0xFFB8A27A);
        y += 4;
        CarnetUi.ink(g, font, listTitle, x, y, 0xFF7A3E1A);
        y += 11;
        if (rows.isEmpty()) {
            CarnetUi.ink(g, font, "Aucun soldat pour l'instant : un habitant s'engage toutes les 10 s.", x, y, 0xFF7A6650);
            y += 12;
        }
        // Chevrons, nom, rôle (si large), arme, état et progression vers le grade suivant.
        boolean wide = w >= 400;
        boolean mid = w >= 300;
        int nameX = x + 12, roleX = nameX + ROW_ROLE;
        int iconX = x + rowIconOff(wide), pillX = iconX + 14;
        for (int i = 0; i < rows.size(); i++) {
            var r = rows.get(i);
            // Rows outside the visible area are skipped but still advance y, so contentH and
            // scrolling stay correct.
            if (y + 12 >= top && y <= bottom) {
                // Every other row gets a faint translucent stripe.
                if ((i & 1) == 0) g.fill(x - 2, y - 1, x + w, y + 11, 0x18000000); // rayures de papier
                chevrons(g, x, y + 1, r.grade());
                CarnetUi.ink(g, font, r.name(), nameX, y + 1, 0xFF3B2A1A);
                if (wide) CarnetUi.ink(g, font, r.role(), roleX, y + 1, 0xFF7A6650);
                icon(g, r.weapon(), iconX, y, 0.625f);
                // The shield is drawn smaller over the weapon icon, offset 5 px right and 3 px
                // down.
                if (r.shield()) icon(g, I_SHIELD, iconX + 5, y + 3, 0.45f);
                int pw = font.width(r.pill()) + 6;
                g.fill(pillX, y - 1, pillX + pw, y + 10, r.pillColor());
                CarnetUi.ink(g, font, r.pill(), pillX + 3, y + 1, 0xFFFFF6E6);
                // The progress text needs at least 300 px. The gold bar only appears from 400 px.
                if (mid) {
                    int px = pillX + Math.max(pw, 62) + 6;
                    int bw = wide ? 44 : 0;
                    if (wide) bar(g, px, y + 2, bw, 5, r.frac(), GOLD_BAR);
                    CarnetUi.ink(g, font, r.progress(), px + bw + (wide ? 5 : 0), y + 1, 0xFF7A6650);
                }
                if (hov(mx, my, x - 2, y - 1, w + 2, 12)) tip = r.tip();
            }
            y += 12;
        }
        y += 8;

        // ── Dissoudre : deux clics à moins de 4 s d'intervalle ──
        boolean armed = Util.getMillis() < disbandArmUntil;
        // Disbanding takes two clicks. The first sets disbandArmUntil, and a second click before
        // it passes queues the action.
        String dl = armed ? "Confirmer : dissoudre ?" : "Dissoudre la garnison";
        int dw = font.width(dl) + 14;
        // Shown in danger style to the owner even when edit() is false. This tab only reaches here
        // with an enabled garrison.
        pbtn(g, x, y, dw, 14, dl, canEdit ? B_DANGER : B_DISABLED, mx, my, A_DISBAND, 0,
                armed ? "Clique encore pour dissoudre : les soldats redeviennent habitants, leurs etats de "
                        + "service sont gardes 30 jours."
                        : "Retour a la milice (deux clics). Les etats de service sont gardes 30 jours.");
        return y + 18;
    }

    // ─── Onglet Intendance ───────────────────────────────────────────

    private int renderSupply(GuiGraphics g, int x, int y, int w, int mx, int my) {
        // Supply tab. Everything below needs an existing garrison, so without one only a hint is
        // shown.
        var s = page.supply();
        page.gear();
        boolean edit = edit();
        if (!page.enabled()) {
            CarnetUi.ink(g, font, "Leve d'abord une garnison (onglet Troupe).", x, y, 0xFF7A6650);
            return y + 12;
        }

        // ── Grenier ──
        int gs = s.granaryState();
        CarnetUi.ink(g, font, granaryLine, x, y, granaryColor);
        if (hov(mx, my, x, y, w, 9))
            tip = "Le grenier nourrit la garnison : coffre, tonneau ou coffre-fort, meme rempli par Create.";
        y += 11;
        // Only missing states (none designated, or designated but not found) paint the designate
        // button in danger style.
        boolean missing = gs == 0 || gs == 2;
        int bx = x;
        String l1 = "Designer le grenier";
        int w1 = font.width(l1) + 12;
        pbtn(g, bx, y, w1, 13, l1, !edit ? B_DISABLED : missing ? B_DANGER : B_NORMAL,
                mx, my, A_PICK, 0, "Puis clic droit sur un coffre, un tonneau ou un coffre-fort de ton claim, "
                + "dans la zone du village (60 s).");
        bx += w1 + 3;
        String l2 = "Montrer";
        int w2 = font.width(l2) + 12;
        // Show needs a stored position and some granary state. A zero position is treated as none.
        boolean canShow = s.granaryPos() != 0L && gs != 0;
        // The second and third buttons wrap to a new line when they would pass the right edge.
        if (bx + w2 > x + w) { bx = x; y += 16; }
        pbtn(g, bx, y, w2, 13, l2, canShow ? B_NORMAL : B_DISABLED, mx, my, A_SHOW, 0,
                "Une colonne de lumiere sur le grenier pendant 10 s.");
        bx += w2 + 3;
        int w3 = font.width(refreshLabel) + 12;
        if (bx + w3 > x + w) { bx = x; y += 16; }
        // Reread is enabled only for editors, after the countdown, and when a granary is
        // designated.
        boolean canRefresh = edit && refreshLeft() == 0 && gs != 0;
        pbtn(g, bx, y, w3, 13, refreshLabel, canRefresh ? B_NORMAL : B_DISABLED, mx, my, A_REFRESH, 0,
                "Relit le grenier et l'armurerie tout de suite (une fois par minute) ; sinon a l'appel du "
                        + "matin et toutes les 5 min.");
        y += 16;
        CarnetUi.ink(g, font, granaryHelp, x, y, 0xFF7A6650);
        y += 12;

        g.fill(x, y, x + w, y + 1, 0xFFB8A27A);
        y += 5;

        // ── Vivres ──
        float k = w >= 300 ? 1.5f : 1f; // grand chiffre ; sa hauteur compte dans le flux
        // The food total is drawn 1.5 times larger on wide layouts by scaling the pose. The scaled
        // height is added to y below so the next line does not overlap.
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(k, k, 1f);
        CarnetUi.ink(g, font, foodBig, 0, 0, foodColor);
        g.pose().popPose();
        // The hover box is scaled the same way as the text.
        if (hov(mx, my, x, y, (int) (font.width(foodBig) * k), (int) (9f * k))) tip = SERVICE_DAY_TIP;
        y += (int) (9f * k) + 4;

        CarnetUi.ink(g, font, needLine, x, y, 0xFF7A6650);
        if (hov(mx, my, x, y, w, 9))
            tip = "Chaque soldat present mange 3 vivres par jour de service (la valeur nourrissante "
                    + "de l'aliment : pain 5, steak 8, carotte 3).";
        y += 10;
        CarnetUi.ink(g, font, stockLine, x, y, 0xFF7A6650);
        if (hov(mx, my, x, y, w, 9)) tip = SERVICE_DAY_TIP;
        y += 10;
        CarnetUi.ink(g, font, varietyLine, x, y, varietyColor);
        if (hov(mx, my, x, y, w, 9))
            tip = "Ration complete et 3 sortes d'aliments dans la semaine : bien nourris (moral +12). "
                    + "Une sorte compte si elle a fourni une ration complete et vaut 2 vivres ou plus.";
        y += 12;

        g.fill(x, y, x + w, y + 1, 0xFFB8A27A);
        y += 5;

        // ── Contenu du grenier + Armurerie (2 colonnes si ça passe) ──
        boolean two = w >= 330;
        // Food contents go left and armory right when two columns fit. Otherwise the armory block
        // follows below the food list.
        int cw = supplyCw(w);
        int lx = x, rx = two ? x + cw + 10 : x;
        int ly = y;

        CarnetUi.ink(g, font, "CONTENU DU GRENIER", lx, ly, 0xFF7A3E1A);
        ly += 11;
        if (foods.isEmpty()) { CarnetUi.ink(g, font, "Aucun aliment.", lx, ly, 0xFF7A6650); ly += 11; }
        for (var f : foods) {
            icon(g, f.stack(), lx, ly - 1, 0.625f);
            CarnetUi.ink(g, font, f.left(), lx + 13, ly,
                    f.refused() ? RED_INK : 0xFF3B2A1A);
            // Refused foods show the refusal in the name and no food value on the right.
            if (!f.refused())
                CarnetUi.ink(g, font, f.right(), lx + cw - font.width(f.right()), ly, 0xFF7A6650);
            if (hov(mx, my, lx, ly - 1, cw, 11)) tip = f.tip();
            ly += 11;
        }
        CarnetUi.ink(g, font, ignoredLine, lx, ly, 0xFF7A6650);
        if (hov(mx, my, lx, ly, cw, 9))
            tip = "Objets ni comestibles ni equipement : ignores, jamais retires du coffre.";
        ly += 12;

        // In two-column mode the armory starts level with the food list. Otherwise it starts 6 px
        // below it.
        int ry = two ? y : ly + 6;
        CarnetUi.ink(g, font, armoryLine, rx, ry, armoryColor);
        if (hov(mx, my, rx, ry, cw, 9))
            tip = "L'equipement est compte dans l'armurerie (ou le grenier) a chaque revue, jamais retire : "
                    + "il reste a toi.";
        ry += 11;
        int abx = rx;
        String a1 = "Designer l'armurerie";
        int aw1 = font.width(a1) + 12;
        pbtn(g, abx, ry, aw1, 13, a1, edit ? B_NORMAL : B_DISABLED, mx, my, A_PICK, 1,
                "Optionnel : un coffre a part pour les armes et armures (sinon elles sont lues dans le grenier).");
        abx += aw1 + 3;
        // Show and remove appear only for a separate armory (state not 0) with a stored position.
        boolean hasArmory = s.armoryState() != 0
                && s.armoryPos() != 0L;
        if (hasArmory) {
            String a2 = "Montrer", a3 = "Retirer";
            int aw2 = font.width(a2) + 12, aw3 = font.width(a3) + 12;
            // The armory buttons wrap within the column width, not the full content width.
            if (abx + aw2 > rx + cw) { abx = rx; ry += 16; }
            pbtn(g, abx, ry, aw2, 13, a2, B_NORMAL, mx, my, A_SHOW, 1,
                    "Une colonne de lumiere sur l'armurerie pendant 10 s.");
            abx += aw2 + 3;
            if (abx + aw3 > rx + cw) { abx = rx; ry += 16; }
            pbtn(g, abx, ry, aw3, 13, a3, edit ? B_NORMAL : B_DISABLED, mx, my, A_CLEAR_ARMORY, 0,
                    "L'equipement sera de nouveau lu dans le grenier.");
        }
        ry += 17;

        // Équipement compté à la dernière revue, sur deux colonnes.
        icons();
        // Seven gear entries in a 2-column grid: entry i goes to column i % 2, row i / 2, giving 4
        // rows of 11 px. The hover box of 44 px and the 46 px step cover them.
        int colW = (cw - 4) / 2;
        for (int i = 0; i < gearLabels.length; i++) {
            int gx = rx + (i % 2) * (colW + 4);
            int gy = ry + (i / 2) * 11;
            icon(g, GEAR_ICONS[i], gx, gy - 1, 0.625f);
            CarnetUi.ink(g, font, gearLabels[i], gx + 13, gy, 0xFF3B2A1A);
        }
        if (hov(mx, my, rx, ry - 1, cw, 44))
            tip = "Comptes a la derniere revue : epees, haches, arcs, arbaletes, boucliers, "
                    + "fleches (16 par archer), casques, plastrons, jambieres et bottes. "
                    + "Tags compatibles avec les mods.";
        ry += 46;
        CarnetUi.ink(g, font, equippedLine, rx, ry, 0xFF3B2A1A);
        if (hov(mx, my, rx, ry, cw, 9))
            tip = "Niveau d'un soldat 0 a 4 : arme 1, bouclier ou fleches 1, plastron 1, casque 0,5, "
                    + "jambes 0,5. Mis a jour a l'appel du matin.";
        ry += 10;
        CarnetUi.ink(g, font, diamondLine, rx, ry, 0xFF7A6650);
        if (hov(mx, my, rx, ry, cw, 9))
            tip = "Le cuir compte autant que le fer, le diamant autant que la maille : le materiau ne "
                    + "change que l'allure.";
        ry += 12;

        // Continues below whichever column ended lower.
        y = Math.max(ly, ry) + 4;
        g.fill(x, y, x + w, y + 1, 0xFFB8A27A);
        y += 5;
        for (var l : footLines) { inkSeq(g, l, x, y, 0xFF7A6650); y += 10; }
        return y;
    }

    // ─── Onglet Uniforme ─────────────────────────────────────────────

    private int renderUniform(GuiGraphics g, int x, int y, int w, int mx, int my, float pt) {
        // Uniform tab. The preview, grade and role buttons stay usable without edit rights.
        // Pattern, helmet, cape, name and cry need edit().
        boolean edit = edit();
        var u = page.uniform();

        // Same 250 px threshold as uniPw and uniCw: below it the preview sits above the controls
        // instead of beside them.
        boolean stacked = w < 250;
        int pw = uniPw(w);
        int ph = stacked ? 100 : 128;

        // Aperçu du soldat qui tourne sur lui-même.
        g.fill(x, y, x + pw, y + ph, 0xFF5A4630);
        g.fill(x + 1, y + 1, x + pw - 1, y + ph - 1, 0xFFE9DDBE);
        // The 3D preview is drawn only when its box overlaps the visible area.
        if (y + ph > top && y < bottom) {
            // Turns 1.6 degrees per tick, a full turn in 225 ticks. The partial tick smooths
            // motion between ticks.
            float yaw = (float) ((TownClient.localTicks() + pt) * 1.6 % 360.0);
            float size = (ph - 16) / 2.15f;
            TownRenderer.renderGui(g, x + pw / 2, y + ph - 8, size,
                    previewSeed, previewMetier, previewKey, previewGear, yaw);
        }
        if (hov(mx, my, x, y, pw, ph))
            tip = PREVIEW_TIPS[Math.max(0, Math.min(3, previewGrade))];
        int by = y + ph + 4;
        // Grade label is centred between the two 12 px arrow buttons.
        int gw = pw - 24;
        pbtn(g, x, by, 12, 13, "<", B_NORMAL, mx, my, A_GRADE_PREV, 0, "Grade precedent.");
        CarnetUi.ink(g, font, gradeLabel, x + 12 + (gw - font.width(gradeLabel)) / 2, by + 3, 0xFF3B2A1A);
        pbtn(g, x + pw - 12, by, 12, 13, ">", B_NORMAL, mx, my, A_GRADE_NEXT, 0, "Grade suivant.");
        by += 16;
        int rw = (pw - 3) / 2;
        pbtn(g, x, by, rw, 13, fantLabel,
                previewRole == 0 ? B_SELECTED : B_NORMAL, mx, my, A_ROLE, 0,
                "Apercu d'un fantassin (lance ou epee, bouclier).");
        pbtn(g, x + rw + 3, by, rw, 13, archLabel,
                previewRole == 1 ? B_SELECTED : B_NORMAL, mx, my, A_ROLE, 1,
                "Apercu d'un archer (arc et carquois).");
        by += 16;

        // The controls column sits to the right of the preview, or below the role buttons when
        // stacked.
        int cx = stacked ? x : x + pw + 10, cw = uniCw(w), cy = stacked ? by + 4 : y;

        // Motifs aux couleurs du drapeau du mât
        CarnetUi.ink(g, font, motifLine, cx, cy, 0xFF3B2A1A);
        cy += 11;
        // & binds tighter than |, so the dye's RGB is masked first and then given full alpha.
        int bgc = 0xFF000000 | DyeColor.byId(u.bg() & 15).getTextureDiffuseColor() & 0xFFFFFF;
        int fgc = 0xFF000000 | DyeColor.byId(u.fg() & 15).getTextureDiffuseColor() & 0xFFFFFF;
        // Four tabard swatches, 22 px apart. Each is 16 × 22 px with a 1 px dark frame, drawn by
        // tabard.
        for (int i = 0; i < 4; i++) {
            int sx = cx + i * 22;
            boolean sel = i == pattern;
            if (sel) g.fill(sx - 2, cy - 2, sx + 18, cy + 24, GOLD_BAR);
            g.fill(sx - 1, cy - 1, sx + 17, cy + 23, 0xFF5A4630);
            tabard(g, sx, cy, i, bgc, fgc);
            // Unlike pbtn buttons, the selected pattern keeps its hit area. Clicking it again
            // queues the same value.
            if (edit) hit(sx - 2, cy - 2, 20, 26, A_PATTERN, i, true);
            if (hov(mx, my, sx - 2, cy - 2, 20, 26))
                tip = PATTERNS[i] + " : le tabard et les boucliers des soldats, aux couleurs du village.";
        }
        cy += 30;

        // Casque
        CarnetUi.ink(g, font, "Casque", cx, cy + 3, 0xFF3B2A1A);
        int hx = cx + font.width("Capes des officiers") + 6;
        // The helmet row wraps below its label when less than 150 px remain.
        if (hx + 150 > cx + cw) { hx = cx; cy += 13; }
        for (int i = 0; i < 3; i++) {
            int hw = font.width(HELMS[i]) + 14;
            if (hx + hw > cx + cw && hx > cx) { hx = cx; cy += 16; }
            // Helmet values are 1..3. The button whose value equals the displayed helm is
            // selected.
            pbtn(g, hx, cy, hw, 13, HELMS[i], helm == i + 1 ? B_SELECTED : (edit ? B_NORMAL : B_DISABLED),
                    mx, my, A_HELM, i + 1, HELM_TIPS[i]);
            hx += hw + 3;
        }
        cy += 17;

        CarnetUi.ink(g, font, "Capes des officiers", cx, cy + 3, 0xFF3B2A1A);
        int ox = cx + font.width("Capes des officiers") + 6;
        // Oui/Non need about 60 px. Without them they move below the label.
        if (ox + 60 > cx + cw) { ox = cx; cy += 13; } // pas la place : les boutons passent à la ligne
        pbtn(g, ox, cy, 26, 13, "Oui", cape ? B_SELECTED : (edit ? B_NORMAL : B_DISABLED), mx, my, A_CAPE, 1,
                "Cape courte pour les sergents, longue pour le capitaine, aux couleurs du village.");
        pbtn(g, ox + 29, cy, 26, 13, "Non", !cape ? B_SELECTED : (edit ? B_NORMAL : B_DISABLED), mx, my, A_CAPE, 0,
                "Pas de cape : les officiers se reconnaissent a leurs chevrons et a leur plumet.");
        cy += 15;
        CarnetUi.ink(g, font, capeHint, cx, cy, 0xFF7A6650);
        cy += 13;

        // Nom de la garnison + cri de guerre, en colonne.
        CarnetUi.ink(g, font, "Nom de la garnison", cx, cy, 0xFF3B2A1A);
        cy += 11;
        // The name box is 60..160 px wide. Its position is set here each frame because it is drawn
        // separately in render.
        int nw = Math.max(60, Math.min(160, cw - 4));
        nameBox.setX(cx + 1);
        nameBox.setY(cy);
        nameBox.setWidth(nw);
        nameBox.setEditable(edit);
        // Hidden when it would stick out of the scroll area by more than 2 px, so render neither
        // draws it nor lets it take clicks.
        boolean visible = cy >= top - 2 && cy + 14 <= bottom + 2; // masqué s'il sort de la zone visible
        nameBox.visible = visible;
        // The length hint appears only if it fits after the box.
        if (cx + nw + 8 + font.width("24 max") <= cx + cw)
            CarnetUi.ink(g, font, "24 max", cx + nw + 8, cy + 3, 0xFF7A6650);
        if (hov(mx, my, cx, cy, nw + 2, 14))
            tip = "Le nom de ta garnison (24 lettres au plus) : ecran, crieur, joutes. "
                    + "Entree pour valider ; vide = « La Garde de " + bourgName + " ».";
        cy += 18;

        CarnetUi.ink(g, font, "Cri de guerre (liste de 12)",
                cx, cy, 0xFF3B2A1A);
        cy += 11;
        // The cry text box sits between the two arrow buttons and is tinted while a cry change is
        // unconfirmed.
        int cryW = cryBoxW(cw);
        pbtn(g, cx, cy, 12, 13, "<", edit ? B_NORMAL : B_DISABLED, mx, my, A_CRY_PREV, 0, "Cri precedent.");
        g.fill(cx + 13, cy, cx + 13 + cryW, cy + 13, 0xFFB8A27A);
        g.fill(cx + 14, cy + 1, cx + 12 + cryW, cy + 12, 0xFFFBF4E2);
        CarnetUi.ink(g, font, cryShort, cx + 16, cy + 3,
                overridden((byte) 12) ? 0xFF7A3E1A : 0xFF3B2A1A);
        // The tooltip shows the cry's 1-based position out of the full list.
        if (hov(mx, my, cx + 13, cy, cryW, 13))
            tip = "« " + cryText + " » : crie a l'appel, en joute et au defile. Cri "
                    + (cry + 1) + " sur " + BourgGarrisonPacket.CRIES.length + ".";
        pbtn(g, cx + 14 + cryW, cy, 12, 13, ">", edit ? B_NORMAL : B_DISABLED, mx, my, A_CRY_NEXT, 0, "Cri suivant.");
        cy += 16;
        CarnetUi.ink(g, font, freeHint, cx, cy, 0xFF7A6650);
        cy += 12;

        // Shared lines continue below whichever is taller, the preview column or the controls.
        int yy = Math.max(cy, by) + 4;
        g.fill(x, yy, x + w, yy + 1, 0xFFB8A27A);
        yy += 5;
        CarnetUi.ink(g, font, colourLine, x, yy, 0xFF7A6650);
        if (hov(mx, my, x, yy, w, 9))
            tip = "Change les couleurs dans l'onglet Reglages : le tabard, les boucliers et les capes suivent.";
        yy += 10;
        CarnetUi.ink(g, font, vigorShort, x, yy, 0xFF7A6650);
        if (hov(mx, my, x, yy, w, 9)) tip = vigorTip;
        yy += 10;
        // Without a garrison, the tab still shows the controls but adds a red hint. edit() keeps
        // them disabled.
        if (!page.enabled()) {
            CarnetUi.ink(g, font, "Leve d'abord une garnison (onglet Troupe) pour regler l'uniforme.",
                    x, yy, RED_INK);
            yy += 10;
        }
        return yy;
    }

    /** Tabard 8×11 dessiné en carrés de 2 px. 0 croix · 1 parti · 2 chevron · 3 écartelé. */
    private static void tabard(GuiGraphics g, int x, int y, int pat, int a, int b) {
        // The tabard is 8 columns by 11 rows of 2 px cells (16 × 22 px). z true paints colour b.
        // For the chevron at column 0 the offset is |0 - 7| / 2 = 3, giving rows 6..8. At column 3
        // the offset is |6 - 7| / 2 = 0, giving rows 3..5, so a V peaks in the middle.
        for (int r = 0; r < 11; r++)
            for (int c = 0; c < 8; c++) {
                boolean z = switch (pat) {
                    case 1 -> c < 4;
                    case 2 -> r >= 3 + Math.abs(c * 2 - 7) / 2 && r <= 5 + Math.abs(c * 2 - 7) / 2;
                    // Quartered is true in the top-left and bottom-right quarters before the
                    // inversion below.
                    case 3 -> (c < 4) == (r < 6);
                    default -> c == 3 || c == 4 || r == 4 || r == 5;
                };
                if (pat == 1 || pat == 3) z = !z; // parti et écartelé : couleurs inversées
                g.fill(x + c * 2, y + r * 2, x + c * 2 + 2, y + r * 2 + 2, z ? b : a);
            }
    }

    /** Marque de grade : un point pour la recrue, puis un à trois chevrons selon le grade. */
    private static void chevrons(GuiGraphics g, int x, int y, int grade) {
        // Recruits get a 2 px dot. Other grades get n chevrons, 3 px apart, each two 4-step
        // diagonals meeting at the centre. Grades 0 and unknown draw nothing.
        int n, c;
        switch (grade) {
            case 1 -> {
                g.fill(x + 3, y + 3, x + 5, y + 5, 0xFF7A6650);
                return;
            }
            case 2 -> { n = 1; c = 0xFF3E5F96; }
            case 3 -> { n = 1; c = 0xFF9AA4B0; }
            case 4, 6 -> { n = 2; c = 0xFFC9A227; }
            case 5, 7 -> { n = 3; c = 0xFFD9A400; }
            default -> { return; }
        }
        for (int k = 0; k < n; k++) {
            int yy = y + k * 3;
            for (int i = 0; i < 4; i++) {
                g.fill(x + i, yy + i, x + i + 1, yy + i + 2, c);
                g.fill(x + 7 - i, yy + i, x + 8 - i, yy + i + 2, c);
            }
        }
    }

    /** Jauge encadrée, remplie selon f (0 à 1). */
    private static void bar(GuiGraphics g, int x, int y, int w, int h, float f, int fill) {
        // A 1 px frame around the background. The fill width is truncated. For example, w 44 and f
        // 0.4 give (44 - 2) × 0.4 = 16 px.
        g.fill(x, y, x + w, y + h, 0xFF8A7454);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFE2D6BC);
        int fw = (int) ((w - 2) * Math.max(0f, Math.min(1f, f)));
        if (fw > 0) g.fill(x + 1, y + 1, x + 1 + fw, y + h - 1, fill);
    }

    /**
     * Items render at 16 px, so scale 0.625 gives a 10 px icon. Null or empty stacks draw nothing.
     */
    private static void icon(GuiGraphics g, ItemStack st, int x, int y, float v) {
        if (st == null || st.isEmpty()) return;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(v, v, 1f);
        g.renderItem(st, 0, 0);
        g.pose().popPose();
    }

    /** Dessine une ligne déjà découpée, sans la teinte du thème. */
    private void inkSeq(GuiGraphics g, FormattedCharSequence s, int x, int y, int color) {
        // Raw mode is switched back off right after the call, so later text gets the theme again.
        ThemeScope.raw(true);
        g.drawString(font, s, x, y, color, false);
        ThemeScope.raw(false);
    }

    /**
     * Draws a button and records its hit area when clickable. The tooltip is set even on disabled
     * buttons so they can explain why.
     */
    private void pbtn(GuiGraphics g, int x, int y, int w, int h, String label, int style,
                      int mx, int my, int action, int index, String tipText) {
        // Disabled buttons never show the hover colour.
        boolean hv = style != B_DISABLED && hov(mx, my, x, y, w, h);
        int border, fill, ink;
        switch (style) {
            case B_SELECTED -> { border = 0xFF6B5034; fill = hv ? 0xFFE6C25A : 0xFFD9B24A; ink = 0xFF3B2A1A; }
            case B_DANGER -> { border = 0xFF6E1E18; fill = hv ? 0xFFCC3B33 : 0xFFB8302A; ink = 0xFFFFF4E6; }
            case B_DISABLED -> { border = 0xFFB8A27A; fill = 0xFFE2D6BC; ink = 0xFFA89880; }
            default -> { border = 0xFF6B5034; fill = hv ? 0xFFF6E7B8 : 0xFFEBD9A4; ink = 0xFF3B2A1A; }
        }
        g.fill(x, y, x + w, y + h, border);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        int lw = font.width(label);
        CarnetUi.ink(g, font, label, x + (w - lw) / 2, y + (h - 8) / 2, ink);
        // Pas de zone pour les boutons désactivés ni sélectionnés, sauf le bouton de levée.
        if (style != B_DISABLED && style != B_SELECTED
                || (style == B_SELECTED && action == A_RAISE))
            hit(x, y, w, h, action, index, true);
        // Tooltip uses hov, so it only appears while the pointer is inside the content area.
        if (tipText != null && hov(mx, my, x, y, w, h)) tip = tipText;
    }

    // ═════════════════════════════════════════════ Entrées ═════════════

    private void hit(int x, int y, int w, int h, int action, int index, boolean scrolled) {
        // Past 96 rectangles in one frame, extra areas are ignored and those elements cannot be
        // clicked.
        if (hn >= HMAX) return;
        hx1[hn] = x; hy1[hn] = y; hx2[hn] = x + w; hy2[hn] = y + h;
        ha[hn] = action; hi[hn] = index; hs[hn] = scrolled;
        hn++;
    }

    /**
     * Hover only counts within the visible content area. This keeps scrolled-out elements from
     * showing tooltips under the header.
     */
    private boolean hov(int mx, int my, int x, int y, int w, int h) {
        return my >= top && my <= bottom && inside(mx, my, x, y, w, h);
    }

    /**
     * Half-open test: the right and bottom edges fall outside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Commits a focused name when the click lands elsewhere. It then offers the click to the
     * scroll bar, then to the hit table, then to the default handler, which focuses the name box.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Clic hors du champ du nom : il perd le focus et le nom est envoyé.
        if (nameBox != null && nameBox.isFocused() && !nameBox.isMouseOver(mx, my)) {
            nameBox.setFocused(false);
            saveName();
        }
        // The scroll bar gets left clicks first, and only once a page is shown.
        if (btn == 0 && page != null && bar.mouseClicked(mx, my, btn)) return true;
        // Searched newest first, so elements drawn later, and thus on top, win overlapping clicks.
        for (int i = hn - 1; i >= 0; i--) {
            if (mx < hx1[i] || mx >= hx2[i] || my < hy1[i] || my >= hy2[i]) continue;
            // Scrolled areas are ignored outside top..bottom, even if their rectangle extends
            // there.
            if (hs[i] && (my < top || my > bottom)) continue;
            // Right and middle clicks on a hit area are consumed without acting.
            if (btn != 0) return true; // autre bouton : absorbé sans action
            click(ha[i], hi[i], mx);
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    /**
     * Carries out a click code. Most settings are set locally first, so the screen changes at
     * once, then queued for the server.
     */
    private void click(int action, int index, double mx) {
        Minecraft mc = Minecraft.getInstance();
        var p = page;
        switch (action) {
            case A_BACK -> onClose();
            case A_TAB -> {
                // The guide opens with this screen as its parent, and the current tab stays
                // unchanged.
                if (index == 3) { mc.setScreen(new BourgGuideScreen(this, 8)); return; }
                // Switching to another tab resets the scroll. Clicking the current tab keeps the
                // offset.
                if (tab != index) bar.offset = 0;
                lastTab = index;
                tab = index;
                // Leaving the uniform tab unfocuses the name box and commits its text.
                if (tab != 2 && nameBox != null) {
                    nameBox.setFocused(false);
                    saveName();
                }
            }
            // Raise is action 1. matches then waits for a page with the garrison enabled.
            case A_RAISE -> queue(bourgId, (byte) 1, 0, "", 0);
            case A_SIZE_M -> setSize(target - 1);
            case A_SIZE_P -> setSize(target + 1);
            // Pressing the slider jumps to the clicked value and starts the drag.
            case A_SIZE_BAR -> {
                dragSize = true;
                dragSizeTo(mx);
            }
            case A_ARCH_M -> setArchers(archers - 1);
            case A_ARCH_P -> setArchers(archers + 1);
            case A_ORDER -> {
                // Orders, patterns, helmets and cape go out with no delay. Only size, archers and
                // cry wait 600 ms to merge repeated clicks.
                order = index;
                queue(bourgId, (byte) 4, index, "", 0);
            }
            case A_DISBAND -> {
                // Disband is action 15 and needs two clicks 4 s apart at most. A click after
                // expiry re-arms instead.
                long now = Util.getMillis();
                if (now < disbandArmUntil) {
                    disbandArmUntil = 0;
                    queue(bourgId, (byte) 15, 0, "", 0);
                } else {
                    disbandArmUntil = now + 4000; // second clic attendu dans les 4 s
                }
            }
            // Designation queues action 5 (granary) or 6 (armory) and closes the screen so the
            // player can right-click a chest. The static queue still sends it later.
            case A_PICK -> {
                if (p == null) return;
                boolean armory = index == 1;
                queue(bourgId, armory ? (byte) 6 : (byte) 5, 0, "", 0);
                // The current position of the granary or armory is passed along with the pick
                // request.
                TownGarrisonMarkFx.awaitPick(bourgId, armory, armory ? p.supply().armoryPos() : p.supply().granaryPos());
                saveName();
                mc.setScreen(null); // l'écran se ferme pour laisser choisir le coffre
            }
            case A_SHOW -> {
                if (p == null) return;
                boolean armory = index == 1;
                // Only showing the granary also queues action 14. The armory column is shown
                // client-side only.
                TownGarrisonMarkFx.show(armory ? p.supply().armoryPos() : p.supply().granaryPos(), armory, 200);
                if (!armory) queue(bourgId, (byte) 14, 0, "", 0);
                saveName();
                mc.setScreen(null);
            }
            case A_REFRESH -> queue(bourgId, (byte) 13, 0, "", 0);
            case A_CLEAR_ARMORY -> queue(bourgId, (byte) 7, 0, "", 0);
            case A_PATTERN -> {
                pattern = index;
                queue(bourgId, (byte) 8, index, "", 0);
            }
            case A_HELM -> {
                helm = index;
                queue(bourgId, (byte) 9, index, "", 0);
            }
            case A_CAPE -> {
                cape = index != 0;
                queue(bourgId, (byte) 10, index, "", 0);
            }
            // Wraps through the cry list. For example, previous from cry 0 with 12 cries gives 11.
            case A_CRY_PREV, A_CRY_NEXT -> {
                int n = BourgGarrisonPacket.CRIES.length;
                cry = Math.floorMod(cry + (action == A_CRY_NEXT ? 1 : -1), n);
                queue(bourgId, (byte) 12, cry, "", 600);
            }
            // Preview grade wraps through 0..3. It is local to this screen and never sent.
            case A_GRADE_PREV -> previewGrade = Math.floorMod(previewGrade - 1, 4);
            case A_GRADE_NEXT -> previewGrade = Math.floorMod(previewGrade + 1, 4);
            case A_ROLE -> previewRole = index;
            default -> {
            }
        }
    }

    /**
     * Clamps to 1..sizeMax. Values equal to the displayed target are ignored, so drags that stay
     * on one value send nothing.
     */
    private void setSize(int v) {
        if (page == null) return;
        int max = Math.max(1, page.troop().sizeMax());
        int nv = Math.max(1, Math.min(max, v));
        if (nv == target) return; // inchangé après bornage : pas d'envoi inutile
        target = nv;
        // The 600 ms delay lets rapid clicks or drags collapse into one queued value.
        queue(bourgId, (byte) 2, nv, "", 600);
    }

    /**
     * Clamps archers to 0..archersMax, with a negative maximum treated as 0.
     */
    private void setArchers(int v) {
        if (page == null) return;
        int nv = Math.max(0, Math.min(Math.max(0, page.troop().archersMax()), v));
        if (nv == archers) return;
        archers = nv;
        queue(bourgId, (byte) 3, nv, "", 600);
    }

    /**
     * Maps x on the slider to 1..sizeMax. For example, slider at x 200, width 100, pointer 275 and
     * max 9 give f 0.75, and 1 + round(0.75 × 8) = 7.
     */
    private void dragSizeTo(double mx) {
        if (page == null || sizeBarW <= 0) return;
        int max = Math.max(1, page.troop().sizeMax());
        double f = Math.max(0, Math.min(1, (mx - sizeBarX) / (double) sizeBarW));
        setSize(1 + (int) Math.round(f * (max - 1)));
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // While a slider drag is active it takes every drag event, even past the slider's ends,
        // where f is clamped.
        if (dragSize) {
            dragSizeTo(mx);
            return true;
        }
        if (bar.mouseDragged(mx, my, btn)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        // Ending a slider drag swallows the release so the scroll bar does not see it.
        if (dragSize) {
            dragSize = false;
            return true;
        }
        if (bar.mouseReleased(btn)) return true;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Scrolling is always consumed and moves 20 units per notch, wherever the pointer is.
        bar.scroll(dy, 20);
        return true;
    }

    /** Envoi du nom au changement réel seulement (pas à chaque frappe). */
    private void saveName() {
        // Does nothing without edit rights. The trimmed text is compared with the last server
        // name, and an empty result is still sent.
        if (nameBox == null || !edit()) return;
        String n = nameBox.getValue().trim();
        if (!n.equals(nameServer)) queue(bourgId, (byte) 11, 0, n, 0);
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        // Escape goes through onClose, so the name is committed and the previous screen returns.
        if (k == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // Enter in the name box commits it instead of reaching the box.
        if ((k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) && nameBox != null && nameBox.isFocused()) {
            nameBox.setFocused(false); // Entrée = valider le nom
            saveName();
            return true;
        }
        // While typing, all keys go to the default handling so arrow keys move the cursor instead
        // of switching tabs.
        if (nameBox != null && nameBox.isFocused()) return super.keyPressed(k, sc, mod);
        if (k == GLFW.GLFW_KEY_LEFT) {
            // Arrows cycle through the three content tabs only. (tab + 2) % 3 steps back, so 0
            // goes to 2, and the guide tab is skipped.
            tab = lastTab = (tab + 2) % 3;
            bar.offset = 0;
            return true;
        }
        if (k == GLFW.GLFW_KEY_RIGHT) {
            tab = lastTab = (tab + 1) % 3;
            bar.offset = 0;
            return true;
        }
        return super.keyPressed(k, sc, mod);
    }

    /**
     * removed also runs when pick or show close the screen and when onClose switches to back, so
     * saveName can run twice. queue keeps only one name entry per village.
     */
    @Override
    public void removed() {
        saveName(); // le nom saisi part aussi à la fermeture
        super.removed();
    }

    /**
     * Replaces the screen with the previous one rather than closing to the game.
     */
    @Override
    public void onClose() {
        saveName();
        if (minecraft != null) minecraft.setScreen(back); // retour à l'écran précédent
    }
}
