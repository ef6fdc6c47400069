/*
 * Client-side staff screen that shows one inspected player's snapshot across five tabs and turns
 * clicks into network requests. The snapshot in data comes from an InspectResponsePacket and can
 * be replaced by updateSnapshot. Journal pages arrive separately through onJournalPage and are
 * kept only when they match the current target and sub-tab. rebuildButtons recreates every vanilla
 * widget for the current tab and scroll offset, while render draws everything else by hand and
 * records clickable rectangles in hits for mouseClicked to test. Each tab has its own ScrollBar,
 * so scrolling, dragging or switching tabs triggers a rebuild that keeps widgets aligned with the
 * drawn rows, and Tempban, Ban and a permanent mute need a second click within CONFIRM_MS.
 */
package com.solvinix.client;

import com.solvinix.client.theme.UiTheme;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.data.Civisme;
import com.solvinix.data.EventBadges;
import com.solvinix.data.Sanction;
import com.solvinix.data.StaffRank;
import com.solvinix.data.StatType;
import com.solvinix.data.VipTier;
import com.solvinix.moderation.ModerationService;
import com.solvinix.network.InspectActionPacket;
import com.solvinix.network.InspectResponsePacket;
import com.solvinix.network.JournalResponsePacket;
import com.solvinix.network.RequestDeathDetailPacket;
import com.solvinix.network.RequestInspectPacket;
import com.solvinix.network.RequestJournalPacket;
import com.solvinix.network.StaffActionPacket;
import com.solvinix.social.RankGlyphs;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Fiche joueur en 5 onglets scrollables (profil / sanctions / historique /
 * homes / objets), avec sous-onglets d'historique pagines et filtrables.
 */
public class InspectScreen extends Screen {

    /**
     * ARGB colours for journal prefixes: PURPLE marks audit lines and YELLOW marks note authors in
     * renderJournal.
     */
    private static final int PURPLE = 0xFFD58CFF;
    private static final int YELLOW = 0xFFFFFF55;

    /**
     * Fixed vertical anchors in screen pixels: the close, refresh and back buttons sit at
     * TOP_BTN_Y, the tab chips at TABS_Y, and SCROLLABLE_TOP is where the scroll band starts on
     * every tab except History, whose contentTop moves it down to 136.
     */
    private static final int TOP_BTN_Y = 10;
    private static final int TABS_Y = 72;
    private static final int SCROLLABLE_TOP = 92;

    // hauteurs des lignes (element + marge), communes aux rendus et aux widgets
    private static final int STAT_ROW = 11;
    /**
     * Each render method advances y by these amounts per row. A sanction row holds a head line and
     * a meta line drawn at y + 11. A home row holds the name at y + 2 and the coordinates at y +
     * 12. The widget builders step by the same values so their buttons stay on the drawn rows.
     */
    private static final int BADGE_ROW = 18;
    private static final int SECTION_HEADER = 14;
    private static final int SANCTION_ROW = 24;
    private static final int HOME_ROW = 22;

    // 0 Profil, 1 Sanctions, 2 Historique, 3 Homes, 4 Objets
    private static final String[] TABS = {"Profil", "Sanctions", "Historique", "Homes", "Objets"};
    /**
     * Indices into TABS and into bars; they must follow the order of the TABS array, because
     * tabChips is built from that array and Ui.chipAt returns a position in it.
     */
    private static final int TAB_PROFILE = 0;
    private static final int TAB_SANCTIONS = 1;
    private static final int TAB_HISTORY = 2;
    private static final int TAB_HOMES = 3;
    private static final int TAB_ITEMS = 4;

    // Une barre de defilement par onglet.
    private final ScrollBar[] bars = new ScrollBar[TABS.length];
    /**
     * Measured by render as the distance between contentStartY and the y returned by the tab's
     * renderer, then passed to the scroll bar so it knows how far the content can scroll.
     */
    private int totalContentHeight = 0;

    // --- panneau d'actions sanction (onglet Sanctions) ---
    private static final long[] MUTE_DURATIONS = {
            10 * 60_000L,
            3_600_000L,
            24 * 3_600_000L,
            -1L
    };
    /**
     * Parallel to MUTE_DURATIONS by index, and muteDurationIndex selects one entry of each.
     * Durations are in milliseconds, so 10 * 60_000 gives 600,000 ms for the first chip. The -1
     * entry is the one the Mute button treats as permanent and routes through confirmation.
     */
    private static final String[] MUTE_LABELS = {"10 min", "1 h", "1 j", "perm"};

    /**
     * Tempban durations in milliseconds, picked by banDurationIndex and parallel to BAN_LABELS.
     * For example, 7 * 24 * 3_600_000 gives 604,800,000 ms. The Ban action does not use this
     * table, because fire sends -1 for it.
     */
    private static final long[] BAN_DURATIONS = {
            3_600_000L,
            24 * 3_600_000L,
            7 * 24 * 3_600_000L,
            30 * 24 * 3_600_000L
    };
    private static final String[] BAN_LABELS = {"1 h", "1 j", "7 j", "30 j"};

    /**
     * ACTION_GAP separates buttons in the hand-drawn sanction bar. CONFIRM_MS is how long an armed
     * action waits for its second click; the info line shows it as 4_000 / 1000 = 4 s.
     */
    private static final int ACTION_GAP = 12;
    private static final long CONFIRM_MS = 4_000L;

    // --- journaux du serveur (onglet Historique) ---
    // ordre des sous-onglets (ids de journal envoyes dans RequestJournalPacket)
    private static final int[] JOURNAL_KINDS = {0, 1, 2, 3, 4, 5};
    /**
     * Parallel to JOURNAL_KINDS. The kind is both sent in RequestJournalPacket and compared with
     * page.kind() in onJournalPage. Kind 3 gets the note composer and delete buttons, and kind 5
     * gets death cards.
     */
    private static final String[] JOURNAL_LABELS = {"Chat", "MP", "Commandes", "Notes", "Audit", "\u2620 Morts"};

    /**
     * Screen reopened by goBack; when it is null, Escape and Retour simply close.
     */
    private final Screen parent;
    /**
     * Not final, because updateSnapshot swaps in a fresh packet while the screen stays open.
     */
    private InspectResponsePacket data;
    /**
     * Starts on Profile; the constructor switches to Sanctions when an openSanctions request is
     * still pending for this player.
     */
    private int tab = TAB_PROFILE;

    // libelles et positions des onglets, recalcules par rebuildButtons
    private final String[] tabLabels = new String[TABS.length];
    /**
     * Filled by Ui.layoutChips; this code reads each entry as x at index 0, y at index 1 and width
     * at index 2.
     */
    private int[][] tabChips;

    // Ouverture differee sur l'onglet Sanctions, raison pre-remplie (voir openSanctions).
    private static UUID pendingSanctionsFor;
    /**
     * Static, so the request made in openSanctions is still known when the server's response
     * builds a new InspectScreen. The constructor consumes and clears it.
     */
    private static String pendingReason = "";
    private static long pendingAt;

    /** Demande la fiche au serveur ; elle s'ouvrira sur l'onglet Sanctions, raison pre-remplie. */
    public static void openSanctions(UUID target, String reason) {
        pendingSanctionsFor = target;
        // A null reason becomes empty, and surrounding spaces are dropped before the length check.
        String r = reason == null ? "" : reason.trim();
        // Clipped to 120 characters, the same maximum the reason EditBox enforces, so a
        // 150-character reason keeps its first 120.
        pendingReason = r.length() > 120 ? r.substring(0, 120) : r;
        // Timestamp for the 15-second window the constructor checks; a response arriving later
        // opens on the default tab.
        pendingAt = System.currentTimeMillis();
        PacketDistributor.sendToServer(new RequestInspectPacket(target));
    }
    /**
     * Index into MUTE_DURATIONS, so 1 gives 3_600_000 ms.
     */
    private int muteDurationIndex = 1; // 1 h par défaut
    /**
     * Index into BAN_DURATIONS, so 1 gives 24 * 3_600_000 ms.
     */
    private int banDurationIndex = 1;  // 1 j par défaut
    /**
     * Holds the authoritative reason text. reasonBox is recreated on every rebuild and reloaded
     * from this field, so typed text survives scrolling and tab changes.
     */
    private String reasonText = "";
    private EditBox reasonBox;
    private int[][] muteChips;
    private int[][] banChips;
    /**
     * Absolute screen positions written by layoutSanctionBar and read by renderSanctionBar to
     * place labels, chips, buttons and the info line.
     */
    private int muteLabelX, banLabelX, muteChipsY, banChipsY, sanctionButtonsY, sanctionInfoY;

    /**
     * -1 means nothing is armed; otherwise it holds the action code that the confirm button passes
     * to fire. It expires when the time passes armedUntil, and armedLabel is the text of the
     * confirm button.
     */
    private int armedAction = -1;
    private long armedUntil;
    private String armedLabel = "";

    // --- journaux du serveur (onglet Historique) ---
    private int journalKind = -1;
    /**
     * Zero-based; the pager shows journalPage + 1.
     */
    private int journalPage;
    private String journalQuery = "";
    private String journalSentQuery = "";
    /**
     * -1 means idle, and a positive value counts down in tick.
     */
    private int journalDebounce = -1;     // ticks avant l'envoi de la recherche saisie
    /**
     * Last accepted page, or null before the first answer and right after a sub-tab switch.
     */
    private JournalResponsePacket journal;
    /**
     * Set by requestJournal and cleared by onJournalPage; it only chooses between a loading
     * message and blank text.
     */
    private boolean journalLoading;
    private EditBox journalSearchBox;
    private EditBox noteBox;
    private String noteText = "";
    private Button prevPageButton;
    private Button nextPageButton;

    // Zones cliquables dessinees a la main, reconstruites a chaque frame.
    private record Hit(int x1, int y1, int x2, int y2, Runnable action) {}
    /**
     * Cleared at the start of each render and filled while drawing, so it always matches the last
     * frame. mouseClicked tests the entries in insertion order and runs only the first match, with
     * inclusive edges.
     */
    private final List<Hit> hits = new ArrayList<>();

    // --- journal des morts (kind 5) ---

    private static final int DEATH_ROW = 16;      // hauteur d'un enregistrement de mort
    /**
     * Height of the TP button inside a death card, 4 px less than DEATH_ROW so it fits with a 2 px
     * top offset.
     */
    private static final int DEATH_BTN_H = 12;
    /**
     * renderDeathRow uses the long label when at least 100 px remain for the cause, and the short
     * one otherwise.
     */
    private static final String TP_LABEL = "\u21e2 Teleporter";
    private static final String TP_LABEL_SHORT = "\u21e2 TP";

    /** Recapitulatif d'un enregistrement de mort : label/couleur/infobulles precalcules
     *  une fois. Le libelle de cause tronque, lui, se recalcule a la mise en page
     *  (largeur dispo). Hors kind 5 la liste reste vide, sans cout. */
    private static final class DeathRow {
        /**
         * Strings shown on a death card, computed once per journal page in the constructor.
         */
        final String count;
        final String date;
        final String status;
        final String cause;
        final String coords;
        final int statusColor;
        final boolean teleport;

        /** Infobulles, memoisees au premier survol. */
        List<FormattedCharSequence> coordsTip;
        List<FormattedCharSequence> causeTip;

        /** Cause tronquee a la largeur courante (recalculee quand elle change). */
        String causeShown = "";
        int causeW = -1;

        /**
         * at is the line's timestamp. canTp is computed once per page in rebuildDeathRows from the
         * tp and journal caps.
         */
        DeathRow(JournalResponsePacket.Death d, long at, boolean canTp) {
            this.count = d.items() + " obj.";
            this.date = fmtDate(at);
            String s = d.status();
            // Anything after the first " (" is dropped; cut > 0 requires at least one character
            // before it, so a status that starts with " (" stays whole.
            int cut = s.indexOf(" (");
            if (cut > 0) {
                s = s.substring(0, cut);
            }
            // The shortening runs after the cut. For example, "partiellement rembourse (x)" is cut
            // to "partiellement rembourse" and becomes "partiel".
            this.status = s.replace("partiellement rembourse", "partiel");
            // Tested on the cut string; a status starting with the given mark gets the first
            // colour and every other status gets TEXT_GRAY.
            this.statusColor = (s.startsWith("\u2714") ? 0xFF6FE36F : Hud.TEXT_GRAY);
            this.cause = d.cause().isEmpty() ? "(cause inconnue)" : d.cause();
            // Empty when the death has no position; teleport also needs a position, so a card
            // without coordinates never gets a TP button.
            this.coords = d.hasPos()
                    ? "X " + d.x() + "  Y " + d.y() + "  Z " + d.z() + " \u00b7 " + StaffPanelScreen.dimName(d.dim())
                    : "";
            this.teleport = canTp && d.hasPos();
        }
    }

    /**
     * Index-aligned with journal.lines(). Lines without death detail get a null entry so that
     * renderJournal's counter finds the right card for each line.
     */
    private final List<DeathRow> deathRows = new ArrayList<>();

    /** Infobulle a afficher en fin de frame (une ligne de mort survolee). */
    private List<FormattedCharSequence> pendingTip;

    /** Hauteur de la barre de sanctions, calculee par layoutSanctionBar. */
    private int sanctionBarH = 4;

    /**
     * Space kept below the bottom bar when actionsTop is computed.
     */
    private static final int BOTTOM_MARGIN = 9;

    /** Fiche sans ecran parent. */
    public InspectScreen(InspectResponsePacket data) {
        // Delegates with a null parent, so Escape falls through to the default Screen handling and
        // Retour is not built.
        this(data, null);
    }

    /** parent : l'ecran rouvert par Retour ; null ferme simplement la fiche. */
    public InspectScreen(InspectResponsePacket data, Screen parent) {
        // The title is built once from the first snapshot's name.
        super(Component.literal("Fiche - " + data.name()));
        // One ScrollBar per tab is created before anything reads bars[tab].offset, so each tab
        // keeps its own scroll position.
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new ScrollBar();
        }
        this.data = data;
        this.parent = parent;
        // Ouverture demandee par openSanctions il y a moins de 15 s.
        if (data.uuid().equals(pendingSanctionsFor)
                && System.currentTimeMillis() - pendingAt < 15_000L) {
            // Only when the UUIDs match and the request is under 15 s old; reasonText then takes
            // the prepared reason, which buildSanctionWidgets loads into the box.
            tab = TAB_SANCTIONS;
            reasonText = pendingReason;
        }
        // Cleared whether or not it matched, so a later fiche for the same player does not jump to
        // Sanctions again.
        pendingSanctionsFor = null;
        pendingReason = "";
    }

    /** Player UUID this fiche was opened for. */
    public java.util.UUID targetUuid() { return data.uuid(); }

    /** The screen shown behind the fiche (Retour), or null. */
    public Screen parentScreen() { return parent; }

    /** Refresh with a new snapshot while keeping the tab and the reason text. */
    public void updateSnapshot(InspectResponsePacket fresh) {
        // tab, reasonText, the journal and the scroll offsets stay as they are. Death rows are
        // rebuilt because their TP flag depends on the new caps, and the widgets are rebuilt
        // because tab counts and permissions may have changed.
        this.data = fresh;
        rebuildDeathRows();
        rebuildButtons();
    }

    /** Re-request the snapshot from the server; on the history tab the current
     *  journal page is requested again too. */
    public void requestRefresh() {
        // Asks for a new snapshot; it arrives through updateSnapshot. The journal page is
        // requested again only on the History tab, because other tabs do not show it.
        PacketDistributor.sendToServer(new RequestInspectPacket(data.uuid()));
        if (tab == TAB_HISTORY) {
            requestJournal();
        }
    }

    /** Page de journal recue. Gardee seulement si elle correspond a la cible de
     *  cette fiche et au sous-onglet courant. */
    public void onJournalPage(JournalResponsePacket page) {
        // Drops stale answers, for example a Chat page arriving after the user already switched to
        // MP.
        if (!page.target().equals(data.uuid()) || page.kind() != journalKind) {
            return;
        }
        this.journal = page;
        this.journalLoading = false;
        // Must run after journal is assigned, because rebuildDeathRows reads journal.lines() and
        // journal.kind().
        this.rebuildDeathRows();
        // Takes the page number from the response rather than from the request.
        this.journalPage = page.page();
        // A new page always starts scrolled to the top of the History tab.
        this.bars[TAB_HISTORY].offset = 0;
        // Rebuilds so the pagination buttons reflect the new page count and note delete buttons
        // match the new lines.
        rebuildButtons();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means that, in single player, opening the screen does not pause the
        // game.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // pas de fond assombri : le panneau est dessine par render()
    }

    @Override
    protected void init() {
        // init also runs on every resize, so the journalKind check keeps the sub-tab the user
        // picked.
        super.init();
        // Par defaut le premier sous-onglet d'historique autorise.
        if (journalKind < 0) {
            // Can return -1 when no journal cap is granted; requestJournal then sends nothing and
            // renderJournal shows the no-permission message.
            journalKind = firstJournalKind();
        }
        rebuildButtons();
    }

    /** Debounce de la recherche dans les journaux : on n'envoie qu'au calme. */
    @Override
    public void tick() {
        super.tick();
        // The search responder resets the counter to 8 on every keystroke, so this fires only
        // after 8 quiet ticks. Typing "abc" quickly sends one request, 8 ticks after the "c". The
        // > 0 test skips the idle value -1.
        if (journalDebounce > 0 && --journalDebounce == 0) {
            journalDebounce = -1;
            // If the text was edited back to what was last sent, no request goes out.
            if (!journalQuery.equals(journalSentQuery)) {
                // A changed filter restarts at the first page, because the old page number may not
                // exist in the filtered result.
                journalPage = 0;
                requestJournal();
            }
        }
    }

    private int panelWidth() {
        // Capped at 520 px with at least 20 px of margin on each side; a 400 px wide screen gives
        // 360.
        return Math.min(520, this.width - 40);
    }

    private int panelLeft() {
        // Centres the panel; with width 400 the panel runs from 20 to 380.
        return this.width / 2 - panelWidth() / 2;
    }

    private int panelRight() {
        return panelLeft() + panelWidth();
    }

    /** L'onglet Historique reserve deux rangees (sous-onglets, recherche et pagination). */
    private int contentTop() {
        // On History the band starts at 136, below the sub-tab row at 92 and the search and
        // pagination row at 114.
        return tab == TAB_HISTORY ? 136 : SCROLLABLE_TOP;
    }

    /** Barre de sanctions : seulement si la cible n'est pas protegee et qu'au
     *  moins une sanction est permise. */
    private boolean hasSanctionBar() {
        // The bar needs an unprotected target and at least one sanction cap. Pardon is checked
        // separately, so Lever can still appear without this bar.
        return !data.targetProtected() && data.caps().anySanction();
    }

    private boolean canPardon() {
        // Requires both the snapshot flag and the client-side StaffCaps check.
        return data.canPardon() && StaffCaps.canPardon();
    }

    private boolean canTempban() {
        return data.caps().tempban();
    }

    private boolean canBan() {
        // Requires both the snapshot cap and the client-side StaffCaps check, while canTempban
        // reads the cap alone.
        return data.caps().ban() && StaffCaps.canBan();
    }

    /** La boite de raison existe des que la barre de sanctions OU la levee
     *  ("Lever", "Lever tout") est disponible. */
    private boolean hasReasonBox() {
        return hasSanctionBar() || canPardon();
    }

    /** Hauteur mesuree de la barre d'actions (les chips peuvent passer sur deux
     *  rangees), calculee par layoutSanctionBar. */
    private int sanctionBarHeight() {
        // Returns the height measured by layoutSanctionBar only when the reason box exists;
        // otherwise 4.
        return hasReasonBox() ? sanctionBarH : 4;
    }

    /** Hauteur des rangees sous la bande scrollable, selon l'onglet. */
    private int bottomBarHeight() {
        // Per-tab height of the rows under the band. On Profile it is 26 for the action row plus
        // 22 when a civisme or reputation cap allows the admin row and the target is not
        // protected, so 48. History reserves 26 only for the notes composer, and other tabs
        // reserve 4.
        return switch (tab) {
            // rangee d'actions, plus une rangee civisme/reputation si permise
            case TAB_PROFILE -> 26 + (!data.caps().civisme() && !data.caps().reputation() || data.targetProtected() ? 0 : 22);
            // Uses the measured sanction bar height, which layoutSanctionBar updates before it
            // reads barTop.
            case TAB_SANCTIONS -> sanctionBarHeight();
            case TAB_HISTORY -> journalKind == 3 && data.caps().notes() ? 26 : 4;
            default -> 4;
        };
    }

    /** Y de la ligne de statut, juste sous la bande scrollable. */
    private int actionsTop() {
        // The status line sits 11 px above the bottom bar and BOTTOM_MARGIN below the band. With
        // height 240 on Profile with the admin row: 240 - 48 - 11 - 9 = 172.
        return this.height - bottomBarHeight() - 11 - BOTTOM_MARGIN;
    }

    /** Y du haut de la barre d'actions, sous la ligne de statut. */
    private int barTop() {
        // Following the example, the bar starts at 183.
        return actionsTop() + 11;
    }

    private int scrollableBottom() {
        // Leaves a 4 px gap above the status line; in the example the band ends at 168.
        return actionsTop() - 4;
    }

    /** Y of the first scrollable row on the current tab, after scrolling. */
    private int contentStartY() {
        // Adds 4 px padding and subtracts the scroll offset. On History with offset 30 this gives
        // 110, above contentTop, and the scissor in render hides the rows that fall above the
        // band.
        return contentTop() + 4 - bars[tab].offset;
    }

    private int activeStatCount() {
        int n = 0;
        for (StatType t : StatType.values()) {
            if (ClientRankData.isStatActive(t)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Recreates every vanilla widget from scratch. It is called on init, tab and sub-tab changes,
     * new snapshots and pages, and after any scroll change, because buttons inside the band are
     * positioned from the current offset.
     */
    private void rebuildButtons() {
        // Memorise quelle EditBox avait le focus pour le rendre apres reconstruction.
        boolean reasonFocused = reasonBox != null && reasonBox.isFocused();
        boolean noteFocused = noteBox != null && noteBox.isFocused();
        boolean searchFocused = journalSearchBox != null && journalSearchBox.isFocused();
        // Both clears are needed: the removed widgets must not stay focused or be reachable
        // through the screen's child list.
        this.clearWidgets();
        this.clearFocus();
        // recrees par le build*Widgets de l'onglet courant
        this.nextPageButton = null;
        this.prevPageButton = null;
        this.reasonBox = null;
        this.journalSearchBox = null;
        this.noteBox = null;
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        int panelWidth = panelWidth();

        // Sanctions and Homes show their counts, for example "Sanctions (3)", so the chip widths
        // change with the data.
        for (int i = 0; i < TABS.length; i++) {
            String label = TABS[i];
            if (i == TAB_SANCTIONS) {
                label += " (" + data.sanctions().size() + ")";
            }
            if (i == TAB_HOMES) {
                label += " (" + data.homes().size() + ")";
            }
            this.tabLabels[i] = label;
        }
        // The chip layout is recomputed from the labels on every rebuild, because counts and panel
        // width can change.
        tabChips = Ui.layoutChips(font, this.tabLabels, panelLeft, TABS_Y, panelRight);
        // Runs on every tab, not only Sanctions, so the chip and button positions are ready
        // whenever the tab switches.
        layoutSanctionBar(panelLeft, panelRight);

        // [X], Rafraichir et [Retour] en haut a droite.
        int hx = panelRight;
        // Placed from the right edge leftwards: close at panelRight - 22, refresh 24 px further
        // left, and Retour 66 px further still, only when a parent exists.
        hx -= 22;
        this.addRenderableWidget(Button.builder(Component.literal("\u2715"), b -> this.onClose())
                .bounds(hx, TOP_BTN_Y, 20, 16)
                .tooltip(Tooltip.create(Component.literal("Fermer")))
                .build());
        hx -= 24;
        this.addRenderableWidget(Button.builder(Component.literal("\u27f3"), b -> requestRefresh())
                .bounds(hx, TOP_BTN_Y, 20, 16)
                .tooltip(Tooltip.create(Component.literal("Rafraichir")))
                .build());
        if (parent != null) {
            hx -= 66;
            this.addRenderableWidget(Button.builder(Component.literal("\u25c0 Retour"),
                            b -> goBack())
                    .bounds(hx, TOP_BTN_Y, 62, 16)
                    .build());
        }
        // Exactly one builder runs, so only the current tab's widgets exist.
        switch (tab) {
            case TAB_PROFILE -> buildProfileWidgets(panelLeft, panelRight, panelWidth);
            case TAB_SANCTIONS -> buildSanctionWidgets(panelLeft, panelRight, panelWidth);
            case TAB_HISTORY -> buildHistoryWidgets(panelLeft, panelRight, panelWidth);
            case TAB_HOMES -> buildHomeWidgets(panelLeft, panelRight, panelWidth);
            case TAB_ITEMS -> buildItemWidgets(panelLeft, panelRight, panelWidth);
            default -> {
            }
        }
        // Retablir le focus des EditBox recreees (voir haut de methode).
        if (reasonFocused && reasonBox != null) {
            this.setFocused(reasonBox);
        } else if (noteFocused && noteBox != null) {
            this.setFocused(noteBox);
        } else if (searchFocused && journalSearchBox != null) {
            this.setFocused(journalSearchBox);
        }
    }

    /** Chips mute/tempban et rangee de boutons de sanction : calcules relatifs au
     *  haut de la barre, puis decales de barTop(). */
    private void layoutSanctionBar(int panelLeft, int panelRight) {
        // Chips are reset so a tab or permission set without mute or tempban keeps no stale chips.
        // Positions are first computed relative to the bar top, where the 18 px reason box
        // occupies y 0 to 18, so chips start at y 22.
        muteChips = banChips = null;
        boolean bar = hasSanctionBar();
        int y = 22;
        int x = panelLeft;
        int rowY = y;
        // The Mute group is laid out first; the chips begin after the "Mute" label width plus 4
        // px.
        if (bar && data.caps().mute()) {
            // libelle "Mute" a gauche des chips de duree
            muteLabelX = x;
            x += font.width("Mute") + 4;
            muteChips = Ui.layoutChips(font, MUTE_LABELS, x, rowY, panelRight);
            muteChipsY = rowY;
            // The last mute chip gives where the Tempban group may start (its x plus width plus
            // ACTION_GAP + 4) and its row, because the mute chips themselves may have wrapped.
            int[] last = muteChips[muteChips.length - 1];
            x = last[0] + last[2] + ACTION_GAP + 4;
            rowY = last[1];
        }
        if (bar && canTempban()) {
            // Width of the whole Tempban group: label plus every chip, each followed by 4 px.
            int need = font.width("Tempban") + 4;
            for (String l : BAN_LABELS) {
                need += Ui.chipWidth(font, l) + 4;
            }
            // Wraps to a new row 17 px lower only when a Mute group precedes it and the group
            // would pass panelRight; on its own it starts at panelLeft and lets Ui.layoutChips
            // wrap.
            if (muteChips != null && x + need > panelRight) {
                x = panelLeft;
                rowY += 17; // Ui.CHIP_H + 1
            }
            banLabelX = x;
            x += font.width("Tempban") + 4;
            banChips = Ui.layoutChips(font, BAN_LABELS, x, rowY, panelRight);
            banChipsY = rowY;
        }
        // la ligne de chips la plus basse donne le haut des boutons (+5 de marge)
        if (muteChips != null || banChips != null) {
            // The action buttons go 5 px below the lowest chip row; Ui.chipsHeight gives each
            // group's height from its start row.
            int bottom = y;
            if (muteChips != null) {
                bottom = Math.max(bottom, muteChipsY + Ui.chipsHeight(muteChips, muteChipsY));
            }
            if (banChips != null) {
                bottom = Math.max(bottom, banChipsY + Ui.chipsHeight(banChips, banChipsY));
            }
            y = bottom + 5;
        }
        // 20 = rangee de boutons, 13 = ligne d'info
        sanctionButtonsY = y;
        sanctionInfoY = y + 20;
        this.sanctionBarH = sanctionInfoY + 13;
        // sanctionBarH is assigned just above so that barTop, which goes through bottomBarHeight
        // and sanctionBarHeight, already uses the new height when the relative positions are
        // converted to screen coordinates.
        int base = barTop();
        if (muteChips != null) {
            for (int[] c : muteChips) {
                c[1] += base;
            }
        }
        if (banChips != null) {
            for (int[] c : banChips) {
                c[1] += base;
            }
        }
        // Every stored y becomes absolute here; the chip arrays are shifted in place because
        // Ui.chips and Ui.chipAt read them directly.
        muteChipsY += base;
        banChipsY += base;
        sanctionButtonsY += base;
        sanctionInfoY += base;
    }

    /**
     * Returns to the parent when there is one, otherwise closes.
     */
    private void goBack() {
        if (parent != null) {
            this.minecraft.setScreen(parent);
        } else {
            this.onClose();
        }
    }

    /** Bouton d'action (hauteur 18) avec infobulle, actif ou grise. */
    private Button quick(int x, int y, int w, String label, String tooltip, boolean enabled, Runnable action) {
        // All quick buttons are 18 px high and carry a tooltip. Disabled ones are still added, but
        // with active set to false.
        Button b = Button.builder(Component.literal(label), btn -> action.run())
                .bounds(x, y, w, 18)
                .tooltip(Tooltip.create(Component.literal(tooltip)))
                .build();
        b.active = enabled;
        this.addRenderableWidget(b);
        return b;
    }

    private void buildProfileWidgets(int panelLeft, int panelRight, int panelWidth) {
        // The Profile action row starts 4 px below the bar top, under the status line. Each button
        // that is present moves x by its width plus 4, so missing caps leave no gaps.
        int y = barTop() + 4;
        int x = panelLeft;
        InspectResponsePacket.Caps c = data.caps();
        boolean self = isSelf();
        if (c.tp()) {
            // Staff op 0. It is enabled online, or offline when a last position is known.
            quick(x, y, 70, "\u21e2 TP vers", data.online() ? "Se teleporter au joueur"
                            : "Se teleporter a sa derniere position connue",
                    data.online() || data.hasPosition(), () -> staffAction(0, "", 0L));
            x += 74;
        }
        if (c.tpHere()) {
            // Staff op 1. It needs the target online, not the viewer themselves, and not
            // protected.
            quick(x, y, 70, "\u21e0 Amener", "Teleporter le joueur a moi",
                    data.online() && !self && !data.targetProtected(), () -> staffAction(1, "", 0L));
            x += 74;
        }
        if (c.invsee()) {
            // Opens the inventory through openInventory with op 3 and the edit cap. It is enabled
            // when the target is online or has offline data.
            quick(x, y, 78, "\u25a6 Inventaire", inventoryTooltip(false), data.online() || data.hasOfflineData(),
                    () -> openInventory(false, c.invseeEdit()));
            x += 82;
        }
        if (c.enderchest()) {
            quick(x, y, 78, "\u25c8 Enderchest", inventoryTooltip(true), data.online() || data.hasOfflineData(),
                    () -> openInventory(true, c.enderchestEdit()));
            x += 82;
        }
        if (c.audit()) {
            // Sends a chat command instead of a packet and closes the screen. It is enabled only
            // while the target is online.
            Button audit = quick(x, y, 50, "Audit",
                    data.online() ? "Audit de validation (/rank admin objectif audit)"
                            : "Cible hors ligne", data.online(), () -> {
                if (minecraft != null && minecraft.player != null) {
                    minecraft.player.connection.sendCommand("rank admin objectif audit " + data.name());
                    onClose();
                }
            });
            audit.active = data.online();
        }
        // Rangee administrative : civisme par pas de 10, reputation par pas de 10 et 50.
        if ((c.civisme() || c.reputation()) && !data.targetProtected()) {
            int ay = y + 22;
            int ax = panelLeft;
            if (c.civisme()) {
                // Each addAdminButton call returns the next x; an 8 px gap separates the civisme
                // and reputation groups.
                ax = addAdminButton(ax, ay, "Civ -10", () -> sendCivisme(-10));
                ax = addAdminButton(ax, ay, "Civ +10", () -> sendCivisme(10));
                ax += 8;
            }
            if (c.reputation()) {
                // Reputation changes go as InspectActionPacket action 4, with the signed delta in
                // the value field.
                ax = addAdminButton(ax, ay, "Rep -50", () -> sendAction(4, "", 0L, -50L));
                ax = addAdminButton(ax, ay, "Rep -10", () -> sendAction(4, "", 0L, -10L));
                ax = addAdminButton(ax, ay, "Rep +10", () -> sendAction(4, "", 0L, 10L));
                addAdminButton(ax, ay, "Rep +50", () -> sendAction(4, "", 0L, 50L));
            }
        }
    }

    /** Infobulle des boutons inventaire/enderchest : en direct, hors ligne depuis
     *  le fichier joueur, ou indisponible. */
    private String inventoryTooltip(boolean ender) {
        // Reads the edit cap of the chosen container, so the tooltip says whether it can be
        // modified.
        boolean edit = ender ? data.caps().enderchestEdit() : data.caps().invseeEdit();
        String what = ender ? "l'enderchest" : "l'inventaire";
        if (data.online()) {
            return "Ouvrir " + what + " en direct" + (edit ? " (modifiable)" : " (lecture seule)");
        }
        if (data.hasOfflineData()) {
            return "Ouvrir " + what + " hors ligne depuis le fichier joueur"
                    + (edit ? " (modifiable)" : " (lecture seule)");
        }
        return "Aucune donnee d'inventaire pour ce joueur";
    }

    /** Ouvre inventaire/enderchest ; on memorise la fiche pour y revenir a la
     *  fermeture du coffre. */
    private void openInventory(boolean ender, boolean edit) {
        // The return target is registered before the request, so this screen can come back when
        // the container is closed.
        ClientRankData.setReturnAfterContainer(this);
        // Op 4 for the enderchest and op 3 for the inventory; a value of 1 asks for edit mode and
        // 0 for read only.
        staffAction(ender ? 4 : 3, "", edit ? 1L : 0L);
    }

    private void buildSanctionWidgets(int panelLeft, int panelRight, int panelWidth) {
        // boîte de raison affichée aussi pour la seule levée (voir hasReasonBox)
        if (!hasReasonBox()) {
            return;
        }
        // Sits at the bar top, which is why layoutSanctionBar starts the chips 22 px lower.
        reasonBox = new EditBox(font, panelLeft, barTop(), panelWidth - 4, 18, Component.literal("Raison"));
        // The same 120-character limit that openSanctions applies to a prepared reason.
        reasonBox.setMaxLength(120);
        reasonBox.setHint(Component.literal("Raison (obligatoire, sauf Kick)..."));
        // Reloaded from reasonText, and the responder writes every edit back, so the text survives
        // rebuilds.
        reasonBox.setValue(reasonText);
        reasonBox.setResponder(s -> reasonText = s);
        this.addRenderableWidget(reasonBox);
    }

    private void buildHistoryWidgets(int panelLeft, int panelRight, int panelWidth) {
        // rangée 1 : sous-onglets. Le sous-onglet deja choisi est grise.
        int x = panelLeft;
        int y = SCROLLABLE_TOP;
        for (int i = 0; i < JOURNAL_KINDS.length; i++) {
            int kind = JOURNAL_KINDS[i];
            // Kinds without permission get no button, so the row closes up.
            if (!journalAllowed(kind)) {
                continue;
            }
            // Button width is the label width plus 14 px of padding; x moves by the width plus 4.
            int w = font.width(JOURNAL_LABELS[i]) + 14;
            Button b = Button.builder(Component.literal(JOURNAL_LABELS[i]), btn -> {
                // Clicking the current sub-tab does nothing. Switching resets the page and clears
                // journal so the old kind's lines are not shown, then requests the new page and
                // rebuilds so the new button turns grey and the notes widgets appear or disappear.
                if (journalKind != kind) {
                    journalKind = kind;
                    journalPage = 0;
                    journal = null;
                    requestJournal();
                    rebuildButtons();
                }
            }).bounds(x, y, w, 18).build();
            b.active = journalKind != kind;
            this.addRenderableWidget(b);
            x += w + 4;
        }

        // rangée 2 : recherche + pagination
        int y2 = y + 22;
        // The box is at most 180 px and leaves 130 px for the pager and arrows; a 300 px panel
        // gives 170.
        int searchW = Math.min(180, panelWidth - 130);
        journalSearchBox = new EditBox(font, panelLeft, y2, searchW, 18, Component.literal("Filtre"));
        journalSearchBox.setMaxLength(48);
        journalSearchBox.setHint(Component.literal("Filtrer le texte..."));
        journalSearchBox.setValue(journalQuery);
        journalSearchBox.setResponder(s -> {
            journalQuery = s;
            // 8 ticks at 20 ticks per second is about 0.4 s of quiet before tick sends the filter.
            journalDebounce = 8; // ~0,4 s de calme
        });
        this.addRenderableWidget(journalSearchBox);

        // Computed once for the active state; the next-page click checks journalPages again when
        // it runs.
        int pages = journalPages();
        prevPageButton = Button.builder(Component.literal("\u25c0"), b -> {
                    if (journalPage > 0) {
                        journalPage--;
                        requestJournal();
                    }
                }).bounds(panelRight - 96, y2, 20, 18).build();
        nextPageButton = Button.builder(Component.literal("\u25b6"), b -> {
                    // Rechecked when clicked, because a page received since the rebuild may have
                    // changed the total.
                    if (journalPage + 1 < journalPages()) {
                        journalPage++;
                        requestJournal();
                    }
                }).bounds(panelRight - 20, y2, 20, 18).build();
        // Greyed at the first page and at the last page; with no journal yet journalPages is 1, so
        // both arrows are grey.
        prevPageButton.active = journalPage > 0;
        nextPageButton.active = journalPage + 1 < pages;
        this.addRenderableWidget(prevPageButton);
        this.addRenderableWidget(nextPageButton);

        // bouton de suppression a droite de chaque note (identifiee par sa date)
        if (journalKind == 3 && data.caps().notes() && journal != null) {
            // Delete buttons walk the lines with lineHeight plus the author line, from the same
            // scrolled origin as the list.
            int ly = contentStartY();
            // Walks the lines from contentStartY, the same origin renderJournal receives from
            // render, using the same text width of panelWidth - 40.
            int textW = panelWidth - 40;
            for (JournalResponsePacket.Line l : journal.lines()) {
                // A note with a one-line body has h = 14; renderJournal draws its author prefix on
                // an extra 10 px line, so it advances 24 px, the same h + 10 used below.
                int h = lineHeight(l, textW);
                int btnY = ly + 1;
                // A button is created when it overlaps the band, but is visible only when fully
                // inside it. Invisible vanilla buttons do not take clicks, so a half-hidden button
                // cannot be pressed.
                if (btnY + 14 > contentTop() && btnY < scrollableBottom()) {
                    // The note is identified to the server by its timestamp, sent as op 7.
                    long at = l.at();
                    Button del = Button.builder(Component.literal("\u2715"),
                                    b -> staffAction(7, "", at))
                            .bounds(panelRight - 20, btnY, 16, 14)
                            .tooltip(Tooltip.create(Component.literal("Supprimer la note")))
                            .build();
                    del.visible = btnY >= contentTop() && btnY + 14 <= scrollableBottom();
                    this.addRenderableWidget(del);
                }
                // renderJournal draws the author prefix on its own 10-pixel line above the body.
                ly += h + 10;
            }
        }

        // onglet Notes : composeur en bas de la barre d'actions
        if (journalKind == 3 && data.caps().notes()) {
            // The composer sits 4 px below the bar top, inside the 26 px that bottomBarHeight
            // reserves for notes.
            int barY = barTop() + 4;
            noteBox = new EditBox(font, panelLeft, barY, panelWidth - 70, 18, Component.literal("Note"));
            // Notes may be up to 200 characters, longer than a sanction reason.
            noteBox.setMaxLength(200);
            noteBox.setHint(Component.literal("Nouvelle note staff..."));
            noteBox.setValue(noteText);
            noteBox.setResponder(s -> noteText = s);
            this.addRenderableWidget(noteBox);
            this.addRenderableWidget(Button.builder(Component.literal("Ajouter"), b -> {
                        // Blank notes are ignored. After sending as op 6, the text is cleared both
                        // in the field and in the box.
                        if (!noteText.trim().isEmpty()) {
                            staffAction(6, noteText.trim(), 0L);
                            noteText = "";
                            if (noteBox != null) {
                                noteBox.setValue("");
                            }
                        }
                    }).bounds(panelRight - 64, barY, 64, 18).build());
        }
    }

    private void buildHomeWidgets(int panelLeft, int panelRight, int panelWidth) {
        // No buttons without the homes cap; renderHomes then shows a permission message instead.
        if (!data.caps().homes()) {
            return;
        }
        // Mirrors renderHomes: the first row starts SECTION_HEADER below the scrolled origin, and
        // each button sits 1 px into its row.
        int y = contentStartY() + SECTION_HEADER;
        for (InspectResponsePacket.HomeEntry h : data.homes()) {
            int btnY = y + 1;
            if (btnY + 16 > contentTop() && btnY < scrollableBottom()) {
                final boolean vis = btnY >= contentTop() && btnY + 16 <= scrollableBottom();
                String name = h.name();
                // Op 2 with the home name. The button moves from panelRight - 70 to panelRight -
                // 132 when a delete button needs the right-hand slot.
                Button go = Button.builder(Component.literal("\u21e2 Y aller"),
                                b -> staffAction(2, name, 0L))
                        .bounds(panelRight - (data.caps().homesDelete() ? 132 : 70), btnY, 66, 16)
                        .build();
                go.visible = vis;
                this.addRenderableWidget(go);
                if (data.caps().homesDelete()) {
                    // Op 5 deletes the home by name; it only exists with the homesDelete cap.
                    Button del = Button.builder(Component.literal("\ud83d\uddd1 Suppr."),
                                    b -> staffAction(5, name, 0L))
                            .bounds(panelRight - 62, btnY, 58, 16)
                            .tooltip(Tooltip.create(Component.literal("Supprimer ce home"))).build();
                    del.visible = vis;
                    this.addRenderableWidget(del);
                }
            }
            // y advances for every home, visible or not, so later buttons stay aligned with their
            // drawn rows.
            y += HOME_ROW;
        }
    }

    /** Onglet Objets : inventaire, enderchest (lecture, et modification si permise)
     *  et Curios en lecture quand le mod est installe. */
    private void buildItemWidgets(int panelLeft, int panelRight, int panelWidth) {
        // These buttons are placed from contentTop() rather than contentStartY(), so they do not
        // follow the scroll offset. renderItems reserves 48 or 70 px under its header for them.
        InspectResponsePacket.Caps c = data.caps();
        boolean available = data.online() || data.hasOfflineData();
        int y = contentTop() + SECTION_HEADER + 4;
        int x = panelLeft + 4;
        if (c.invsee()) {
            quick(x, y, 120, "\u25a6 Voir l'inventaire", "Lecture seule", available, () -> openInventory(false, false));
            if (c.invseeEdit()) {
                // Edit is enabled when data is available and the target is unprotected, or when
                // the target is the viewer.
                quick(x + 124, y, 120, "\u270e Modifier l'inventaire", "Deplacer / retirer / ajouter des objets",
                        available && (!data.targetProtected() || isSelf()), () -> openInventory(false, true));
            }
            y += 22;
        }
        if (c.enderchest()) {
            quick(x, y, 120, "\u25c8 Voir l'enderchest", "Lecture seule", available, () -> openInventory(true, false));
            if (c.enderchestEdit()) {
                quick(x + 124, y, 120, "\u270e Modifier l'enderchest", "Deplacer / retirer / ajouter des objets",
                        available && (!data.targetProtected() || isSelf()), () -> openInventory(true, true));
            }
            y += 22;
        }
        // The Curios row needs both the invsee cap and the mod loaded, the same condition
        // renderItems uses to reserve the third row.
        if (c.invsee() && curiosInstalled()) {
            quick(x, y, 120, "\u25ce Voir les Curios", "Emplacements Curios (anneaux, ceinture, dos...) : lecture seule",
                    available, this::openCurios);
        }
    }

    /** Vrai si le joueur inspecte est celui-la meme (ton propre inventaire). */
    private boolean isSelf() {
        // False while minecraft or its player is not set.
        return minecraft != null && minecraft.player != null
                && minecraft.player.getUUID().equals(data.uuid());
    }

    /** Ajoute un petit bouton d'action (largeur 50) et renvoie la prochaine x. */
    private int addAdminButton(int x, int y, String label, Runnable action) {
        // Buttons are 50 px wide with a 3 px gap, so the next one starts 53 px further right.
        this.addRenderableWidget(Button.builder(Component.literal(label), b -> action.run())
                .bounds(x, y, 50, 18).build());
        return x + 53;
    }

    /** Vide la raison saisie (texte et boite). */
    private void clearReason() {
        // Clears both the field and the box; the box may be null off the Sanctions tab.
        reasonText = "";
        if (reasonBox != null) {
            reasonBox.setValue("");
        }
    }

    /** Raison d'au moins 3 caracteres, exigee pour sanctionner ou lever (pas pour Kick). */
    private boolean hasReason() {
        // Trimmed length of at least 3, so "  ab " counts as 2 and is rejected.
        return reasonText.trim().length() >= 3;
    }

    private void fire(int action) {
        // Action codes match the bar buttons: 1 mute uses the selected mute duration, 6 tempban
        // the selected ban duration, and 7 ban is sent as -1. Warn (0) and kick (5) send 0.
        long duration = switch (action) {
            case 1 -> MUTE_DURATIONS[muteDurationIndex];
            case 6 -> BAN_DURATIONS[banDurationIndex];
            case 7 -> -1L;
            default -> 0L;
        };
        // The reason is trimmed; kick can send an empty one.
        sendAction(action, reasonText.trim(), duration, 0L);
        // Disarms and clears the reason after every send, so a second sanction needs a fresh
        // reason.
        armedAction = -1;
        clearReason();
    }

    private void arm(int action, String label) {
        // Only stores the action; nothing is sent until fire runs from the confirm button.
        armedAction = action;
        armedLabel = label;
        armedUntil = System.currentTimeMillis() + CONFIRM_MS;
    }

    private void sendAction(int action, String reason, long durationMs, long value) {
        // The value field carries the reputation delta or the sanction id to pardon; it is 0 for
        // plain sanctions.
        PacketDistributor.sendToServer(
                new InspectActionPacket(data.uuid(), action, reason, durationMs, value));
    }

    /** Action staff (TP, coffres, homes, notes) sur la cible. */
    private void staffAction(int op, String text, long value) {
        // A null text is sent as an empty string, so the packet never carries null.
        PacketDistributor.sendToServer(new StaffActionPacket(data.uuid(), op, text == null ? "" : text, value));
    }

    /** Ajuste le civisme de la cible de delta points. */
    private void sendCivisme(int delta) {
        // Uses the packet's six-argument form with action 3, and the civisme delta in the last
        // position.
        PacketDistributor.sendToServer(new InspectActionPacket(
                data.uuid(), 3, "", 0L, 0L, delta));
    }

    private boolean journalAllowed(int kind) {
        InspectResponsePacket.Caps c = data.caps();
        // Chat, commands and deaths share the journal cap; the others each have their own cap, and
        // unknown kinds are refused.
        return switch (kind) {
            case 0, 2, 5 -> c.journal();
            case 1 -> c.journalPm();
            case 3 -> c.notes();
            case 4 -> c.auditLog();
            default -> false;
        };
    }

    private int firstJournalKind() {
        // The first allowed kind in JOURNAL_KINDS order, or -1 when none is allowed.
        for (int k : JOURNAL_KINDS) {
            if (journalAllowed(k)) {
                return k;
            }
        }
        return -1;
    }

    private void requestJournal() {
        // Nothing is sent until an allowed kind exists.
        if (journalKind < 0) {
            return;
        }
        journalLoading = true;
        // Records the filter that was sent, so tick can tell whether the text changed since.
        journalSentQuery = journalQuery;
        PacketDistributor.sendToServer(new RequestJournalPacket(data.uuid(), journalKind, journalPage, journalQuery));
    }

    private int journalPages() {
        if (journal == null || journal.pageSize() <= 0) {
            return 1;
        }
        // Ceiling division: 45 lines with pageSize 20 give (45 + 19) / 20 = 3 pages, while 0 lines
        // still give 1 page. Without a page or with a non-positive size it is 1.
        return Math.max(1, (journal.total() + journal.pageSize() - 1) / journal.pageSize());
    }

    // --- rendu ---

    /** Recalcule les lignes-cartes de la page de morts. Vide hors kind 5. */
    private void rebuildDeathRows() {
        // Cleared first, so any page other than a death page leaves the list empty.
        deathRows.clear();
        if (journal == null || journal.kind() != 5) {
            return;
        }
        // The TP button needs both the teleport cap and the journal cap.
        boolean canTp = data.caps().tp() && data.caps().journal();
        for (JournalResponsePacket.Line l : journal.lines()) {
            // Null placeholders keep the index equal to the line's position in journal.lines().
            deathRows.add(l.death() == null ? null : new DeathRow(l.death(), l.at(), canTp));
        }
    }

    /** Ligne de mort d'une ligne du kind 5, ou null sans detail de mort. */
    private DeathRow deathRow(int index) {
        // Out-of-range indices return null, which renderJournal treats as a line without detail.
        return index >= 0 && index < deathRows.size() ? deathRows.get(index) : null;
    }

    /** Hauteur d'un enregistrement de mort en kind 5 (carte), ou d'une ligne du
     *  journal pour les autres sous-onglets (wrapping). Sert aussi au placement
     *  des boutons de suppression des notes. */
    private int lineHeight(JournalResponsePacket.Line l, int textW) {
        // A death with detail is a fixed-height card. Every other line wraps at textW and takes 2
        // px padding above and below plus 10 px per wrapped line.
        if (journalKind == 5 && l.death() != null) {
            return DEATH_ROW;
        }
        if (journalKind == 5) {
            // On the death sub-tab the prefix sits inline, so its width comes off the wrap width.
            textW -= font.width("\u2620 ");
        }
        int lines = font.split(FormattedText.of(lineText(l)), textW).size();
        // An empty text still counts as one line, so the smallest height is 14.
        return 2 + Math.max(1, lines) * 10 + 2;
    }

    private String lineText(JournalResponsePacket.Line l) {
        // Command lines are shown with a leading slash; other kinds use the text unchanged.
        return switch (journalKind) {
            case 2 -> "/" + l.text();
            default -> l.text();
        };
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The hit list and the tooltip are rebuilt from scratch every frame.
        hits.clear();
        pendingTip = null;
        Hud.renderPanelBackground(this, g);
        int panelLeft = panelLeft();
        int panelRight = panelRight();
        int panelWidth = panelWidth();
        int scrollableBottom = scrollableBottom();

        renderHeader(g, panelLeft, panelRight, panelWidth);
        renderTabs(g, panelLeft, mouseX, mouseY);

        int top = contentTop();
        // ruban d'acier entre le header et la zone scrollable (voir Hud)
        g.fill(panelLeft, top - 2, panelRight, top - 1, Hud.STEEL_DARK);
        if (tab == TAB_HISTORY) {
            // The pager is drawn outside the scissor, in the reserved History rows.
            renderHistoryHeader(g, panelLeft, panelRight);
        }

        // Seule la zone scrollable est decoupee au scissor.
        g.enableScissor(panelLeft - 2, top, panelRight + 2, scrollableBottom);
        // The renderer returns the y after its last row.
        int y = contentStartY();
        switch (tab) {
            case TAB_PROFILE -> {
                y = renderStats(g, panelLeft, panelRight, y);
                y = renderBadgesAndSubmissions(g, panelLeft, panelRight, y);
            }
            case TAB_SANCTIONS -> y = renderSanctions(g, panelLeft, panelRight, y, mouseX, mouseY);
            case TAB_HISTORY -> y = renderJournal(g, panelLeft, panelRight, y, mouseX, mouseY);
            case TAB_HOMES -> y = renderHomes(g, panelLeft, panelRight, y);
            case TAB_ITEMS -> y = renderItems(g, panelLeft, panelRight, y);
            default -> {
            }
        }
        // The content height excludes the offset, so it stays the same as the user scrolls.
        totalContentHeight = y - contentStartY();
        g.disableScissor();
        // The scroll bar may change the offset while rendering; when it does, the widgets are
        // rebuilt to follow.
        int before = bars[tab].offset;
        // The bar is drawn 4 px right of the panel, over the full band height.
        bars[tab].render(g, panelRight + 4, top, scrollableBottom,
                totalContentHeight, mouseX, mouseY);
        if (bars[tab].offset != before) {
            // Les boutons de la zone scrollable suivent le defilement : on les replace.
            rebuildButtons();
        }
        // ligne d'acier refermant le bas de la zone scrollable au-dessus de
        // la status line et des boutons d'action (voir Hud)
        g.fill(panelLeft, scrollableBottom + 1, panelRight, scrollableBottom + 2, Hud.STEEL_DARK);
        // Status line drawn at actionsTop + 1, between the band and the bottom bar.
        Ui.status(g, font, panelLeft, actionsTop() + 1, panelWidth);

        // Barre d'actions dessinee a la main : seul l'onglet Sanctions en a une.
        if (tab == TAB_SANCTIONS && hasReasonBox()) {
            renderSanctionBar(g, panelLeft, panelRight, mouseX, mouseY);
        }

        // Widgets are drawn after the hand-drawn content so they sit on top of it.
        super.render(g, mouseX, mouseY, partialTick);
        if (pendingTip != null) {
            // The tooltip is drawn last so nothing covers it.
            g.renderTooltip(font, pendingTip, mouseX, mouseY);
        }
    }

    private void renderTabs(GuiGraphics g, int panelLeft, int mouseX, int mouseY) {
        // tabChips is null until the first rebuildButtons.
        if (tabChips != null) {
            Ui.chips(g, font, tabChips, tabLabels, tab, mouseX, mouseY);
        }
    }

    private void renderSanctionBar(GuiGraphics g, int panelLeft, int panelRight, int mouseX, int mouseY) {
        // The expiry is checked while drawing, so an armed action drops back to the normal buttons
        // 4 s after arming, even without input.
        if (armedAction >= 0 && System.currentTimeMillis() > armedUntil) {
            armedAction = -1;
        }
        // Read once per frame; every button that needs a reason is greyed from this value.
        boolean reason = hasReason();
        if (muteChips != null) {
            // libellés en Ui.hint, plus discrets que les chips de durée
            Ui.hint(g, font, muteLabelX, muteChipsY + 3, "Mute");
            Ui.chips(g, font, muteChips, MUTE_LABELS, muteDurationIndex, mouseX, mouseY);
        }
        if (banChips != null) {
            Ui.hint(g, font, banLabelX, banChipsY + 3, "Tempban");
            Ui.chips(g, font, banChips, BAN_LABELS, banDurationIndex, mouseX, mouseY);
        }
        int y = sanctionButtonsY;
        int h = 16;
        // While armed, only the confirm button and Annuler are shown, so no other sanction can
        // start during confirmation.
        if (armedAction >= 0) {
            int w = font.width(armedLabel) + 16;
            Ui.button(g, font, panelLeft, y, w, h, armedLabel, Ui.Kind.DANGER, mouseX, mouseY);
            // Copied to a local so the hit runs the action that was armed when this frame was
            // drawn.
            int action = armedAction;
            hits.add(new Hit(panelLeft, y, panelLeft + w, y + h, () -> fire(action)));
            int cx = panelLeft + w + ACTION_GAP;
            int cw = font.width("Annuler") + 16;
            Ui.button(g, font, cx, y, cw, h, "Annuler", Ui.Kind.SECONDARY, mouseX, mouseY);
            // Cancelling only disarms; the reason stays.
            hits.add(new Hit(cx, y, cx + cw, y + h, () -> armedAction = -1));
        } else {
            InspectResponsePacket.Caps c = data.caps();
            int x = panelLeft;
            String name = data.name();
            // Sanction buttons need the bar; the pardon button below depends only on canPardon.
            if (hasSanctionBar()) {
                if (c.warn()) {
                    // Warn is sent immediately with action 0. It is enabled only when a reason is
                    // present.
                    x = actionButton(g, x, y, "Warn", reason ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED,
                            () -> fire(0), mouseX, mouseY);
                }
                if (c.mute()) {
                    x = actionButton(g, x, y, "Mute", reason ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, () -> {
                        // Only the permanent duration (-1) asks for confirmation; timed mutes are
                        // sent at once.
                        if (MUTE_DURATIONS[muteDurationIndex] < 0) {
                            arm(1, "Confirmer : muter " + name + " definitivement ?");
                        } else {
                            fire(1);
                        }
                    }, mouseX, mouseY);
                }
                // Kick : raison facultative, actif seulement si la cible est en ligne.
                if (c.kick()) {
                    // Kick ignores the reason rule and only needs the target online.
                    x = actionButton(g, x, y, "Kick", data.online() ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED,
                            () -> fire(5), mouseX, mouseY);
                }
                if (canTempban()) {
                    // Tempban always asks for confirmation, and the label shows the selected
                    // duration.
                    x = actionButton(g, x, y, "Tempban", reason ? Ui.Kind.DANGER : Ui.Kind.DISABLED,
                            () -> arm(6, "Confirmer : bannir " + name
                                    + " " + BAN_LABELS[banDurationIndex] + " ?"), mouseX, mouseY);
                }
                if (canBan()) {
                    x = actionButton(g, x, y, "Ban", reason ? Ui.Kind.DANGER : Ui.Kind.DISABLED,
                            () -> arm(7, "Confirmer : bannir "
                                    + name + " definitivement ?"), mouseX, mouseY);
                }
            }
            // "Lever tout" is right-aligned, independent of the sanction buttons.
            if (canPardon()) {
                // "Lever tout" : actif seulement si une sanction est encore active.
                boolean anyActive = false;
                // Scans every sanction; anyActive becomes true if any one is unpardoned and active
                // now.
                for (InspectResponsePacket.SanctionEntry s : data.sanctions()) {
                    if (!s.pardoned() && s.activeNow()) {
                        anyActive = true;
                    }
                }
                String label = "Lever tout";
                int w = font.width(label) + 16;
                int lx = panelRight - w;
                if (Ui.button(g, font, lx, y, w, h, label,
                        anyActive && reason ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mouseX, mouseY)) {
                    hits.add(new Hit(lx, y, lx + w, y + h, () -> {
                        // A value of -1 asks to lift all sanctions, whereas a single Lever sends
                        // the sanction's id.
                        sendAction(2, reasonText.trim(), 0L, -1L);
                        clearReason();
                    }));
                }
            }
        }
        String info;
        // The info line explains, in order of priority, a pending confirmation, a missing reason,
        // or else the target's civisme.
        if (armedAction >= 0) {
            info = "Clique a nouveau pour confirmer (" + (CONFIRM_MS / 1000)
                    + " s), Echap ou Annuler pour renoncer.";
        } else if (!reason) {
            info = "Raison obligatoire (3 caracteres min.) pour sanctionner ou lever (Kick : facultative).";
        } else {
            info = "Civisme de " + data.name() + " : " + data.civisme() + "/100 ("
                    + Civisme.label(data.civisme()) + ")"
                    + (data.civismeFrozen() ? " \u00b7 privileges geles" : "")
                    + " \u00b7 le cout augmente avec la recidive";
        }
        // Ellipsized to the panel width so a long name cannot run past the panel.
        Ui.hint(g, font, panelLeft, sanctionInfoY, Ui.ellipsize(font, info, panelRight - panelLeft));
    }

    /** Un bouton d'action compact de la barre ; renvoie le x du suivant. */
    private int actionButton(GuiGraphics g, int x, int y, String label, Ui.Kind kind,
                             Runnable action, int mouseX, int mouseY) {
        // Width is the label width plus 16. A hit is registered only when Ui.button returns true,
        // and the return value is the next x after ACTION_GAP.
        int w = font.width(label) + 16;
        if (Ui.button(g, font, x, y, w, 16, label, kind, mouseX, mouseY)) {
            hits.add(new Hit(x, y, x + w, y + 16, action));
        }
        return x + w + ACTION_GAP;
    }

    // --- sections ---

    private void selectTab(int idx) {
        // Reselecting the current tab does nothing.
        if (idx == tab) {
            return;
        }
        tab = idx;
        // The journal is requested only on the first visit to History; later visits reuse the
        // loaded page.
        if (tab == TAB_HISTORY && journal == null) {
            requestJournal();
        }
        rebuildButtons();
    }

    private void renderHeader(GuiGraphics g, int panelLeft, int panelRight, int panelWidth) {
        // ligne 1 : nom, etat de presence
        String title = "Fiche de " + data.name();
        // Name on the first line, with the presence status drawn 10 px to its right.
        g.drawString(font, title, panelLeft, 14, Hud.TEXT_WHITE, false);
        // Offline time is counted from the last logout when it is known, otherwise from the last
        // login.
        String status = data.online()
                ? "\u25cf en ligne" + (data.afk() ? " (AFK)" : "")
                : "\u25cb hors ligne \u00b7 " + StaffPanelScreen.ago(
                        data.lastLogout() > 0 ? data.lastLogout() : data.lastLogin());
        g.drawString(font, status, panelLeft + font.width(title) + 10, 14,
                data.online() ? 0xFF6FE36F : Hud.TEXT_DARK, false);

        // ligne 2 : grade, place dans la progression, rang staff, VIP
        List<GradeDefinition> grades = ClientRankData.getGrades();
        StringBuilder ident = new StringBuilder();
        int gradeColor = Hud.TEXT_GRAY;
        // An index out of range for the client's grade list shows "Grade inconnu" in grey. In
        // range, the text reads like "(phase 2, 4/10)" with a 1-based position.
        if (data.gradeIndex() >= 0 && data.gradeIndex() < grades.size()) {
            GradeDefinition gd = grades.get(data.gradeIndex());
            ident.append(gd.displayName()).append(" (phase ").append(gd.phase())
                    .append(", ").append(data.gradeIndex() + 1).append("/").append(grades.size()).append(")");
            // The top byte is ORed in so the grade's colour is drawn fully opaque.
            gradeColor = 0xFF000000 | gd.color();
        } else {
            ident.append("Grade inconnu");
        }
        // icone de phase seule, rang staff et VIP avec icone suivie du libelle
        int x = panelLeft;
        // The phase icon takes 9 px plus a 2 px gap before the grade text.
        if (data.gradeIndex() >= 0 && data.gradeIndex() < grades.size()) {
            RankIcons.drawPhase(g, grades.get(data.gradeIndex()).phase(), x, 27, 9);
            x += 11;
        }
        g.drawString(font, ident.toString(), x, 28, gradeColor, false);
        x += font.width(ident.toString()) + 8;
        // The staff rank and VIP labels each appear only when they are not NONE, every item moving
        // x right by its width plus 8.
        StaffRank sr = StaffRank.fromOrdinal(data.staffRankOrdinal());
        if (sr != StaffRank.NONE) {
            x = RankIcons.drawLabeled(g, font, RankGlyphs.staff(sr), sr.getDisplayName(),
                    x, 28, 0xFF000000 | sr.getColor(), false) + 8;
        }
        VipTier vip = VipTier.fromOrdinal(data.vipOrdinal());
        if (vip != VipTier.NONE) {
            RankIcons.drawLabeled(g, font, RankGlyphs.vip(vip), vip.getDisplayName(),
                    x, 28, 0xFF000000 | vip.getColor(), false);
        }
        // Right-aligned on the same row as the grade.
        if (data.targetProtected()) {
            String prot = "[PROTEGE]";
            g.drawString(font, prot, panelRight - font.width(prot), 28, Hud.TEXT_DARK, false);
        }

        // ligne 3 : activite de jeu, position
        long playMin = data.stats()[StatType.ACTIVE_PLAYTIME_MINUTES.ordinal()];
        // Read by enum ordinal from the stats array.
        long days = data.stats()[StatType.DISTINCT_LOGIN_DAYS.ordinal()];
        // Minutes become hours and two-digit minutes: 135 gives "2h15" and 65 gives "1h05".
        String activity = "Jeu " + (playMin / 60) + "h" + String.format("%02d", playMin % 60)
                + " \u00b7 " + days + " jours"
                + " \u00b7 Vu " + fmtDate(data.lastLogin())
                + " \u00b7 Likes " + data.likes();
        if (data.hasPosition()) {
            activity += " \u00b7 " + StaffPanelScreen.dimName(data.dim())
                    + " " + data.posX() + " " + data.posY() + " " + data.posZ()
                    + (data.online() ? "" : " (derniere pos.)");
        }
        // Trimmed with "..." to the panel width, because position and dimension can make this line
        // long.
        g.drawString(font, trim(activity, panelWidth), panelLeft, 40, Hud.TEXT_GRAY, false);

        // jauges : reputation et civisme
        int gaugeY = 52;
        // Two side-by-side gauges with a 12 px gap; a 360 px panel gives 174 px each.
        int gaugeW = (panelWidth - 12) / 2;
        // Reputation is scaled over 1000 and civisme over 100; drawGauge clamps the fill, so 1200
        // reputation shows a full bar.
        drawGauge(g, panelLeft, gaugeY, gaugeW,
                "Reputation " + data.reputation() + "/1000", data.reputation() / 1000.0F, Hud.accentSoft());
        String civLabel = "Civisme " + data.civisme() + "/100"
                + " (" + Civisme.label(data.civisme()) + ")"
                + (data.civismeFrozen() ? " [GELE]" : "");
        drawGauge(g, panelLeft + gaugeW + 12, gaugeY, gaugeW, civLabel,
                data.civisme() / 100.0F, Civisme.color(data.civisme()));
    }

    private void drawGauge(GuiGraphics g, int x, int y, int w, String label, float progress, int color) {
        // Fill clamped to [0, 1]; on a light theme the colour is darkened by 0.35 to stay visible.
        UiTheme t = Hud.theme();
        // barre bornee a [0, 1] ; couleur assombrie sur theme clair
        t.progress(g, x, y + 10, w, 6, Math.min(1f, Math.max(0f, progress)),
                t.dark ? color : UiTheme.darken(color, 0.35f));
        g.drawString(font, label, x, y, Hud.TEXT_WHITE, false);
    }

    private int renderStats(GuiGraphics g, int panelLeft, int panelRight, int y) {
        // Only stats that ClientRankData marks active are listed, each on an 11 px row.
        y = sectionHeader(g, panelLeft, panelRight, y, "STATISTIQUES");
        List<GradeDefinition> grades = ClientRankData.getGrades();
        // At the last grade there is no next grade, so every threshold is 0 and every stat counts
        // as met.
        GradeDefinition next = data.gradeIndex() + 1 < grades.size() ? grades.get(data.gradeIndex() + 1) : null;
        StatType[] types = StatType.values();
        for (int i = 0; i < types.length; i++) {
            StatType t = types[i];
            if (!ClientRankData.isStatActive(t)) {
                continue;
            }
            // A stat missing from the array reads as 0.
            long value = i < data.stats().length ? data.stats()[i] : 0;
            long threshold = next != null ? next.getThreshold(t) : 0;
            // With threshold 100 and value 40 the stat is not met, unless its alternative
            // criterion passes below.
            boolean met = threshold <= 0 || value >= threshold;
            // critere alternatif du prochain grade : compte comme rempli en vert
            StatType alt = (!met && next != null) ? next.alternativeOf(t) : null;
            // The alternative stat is compared with its own threshold; for example, alt value 60
            // against an alt threshold of 50 marks the row met.
            if (alt != null) {
                met = (alt.ordinal() < data.stats().length ? data.stats()[alt.ordinal()] : 0)
                        >= next.getThreshold(alt);
            }
            g.drawString(font, RankScreen.axisLabel(t), panelLeft + 4, y,
                    met ? 0xFF6FE36F : Hud.TEXT_GRAY, false);
            // Shows "value / threshold" with grouping separators when there is a threshold, and
            // only the value otherwise.
            String val = threshold > 0
                    ? String.format("%,d / %,d", value, threshold)
                    : String.format("%,d", value);
            g.drawString(font, val, panelRight - font.width(val) - 4, y,
                    met ? 0xFF6FE36F : Hud.TEXT_WHITE, false);
            y += STAT_ROW;
        }
        return y;
    }

    private int renderSanctions(GuiGraphics g, int panelLeft, int panelRight, int y, int mouseX, int mouseY) {
        // The header shows the total number of sanctions, including lifted ones.
        y = sectionHeader(g, panelLeft, panelRight, y, "CASIER (" + data.sanctions().size() + ")");
        // An empty record gets one line and skips the pardon logic.
        if (data.sanctions().isEmpty()) {
            g.drawString(font, "Aucune sanction.", panelLeft + 4, y, 0xFF6FE36F, false);
            return y + 11;
        }
        int bandTop = contentTop();
        int bandBottom = scrollableBottom();
        boolean pardon = canPardon();
        boolean reason = hasReason();
        int liftW = font.width("Lever") + 14;
        // souris hors de la bande scrollable : pas de survol des boutons Lever
        int hmx = mouseY >= bandTop && mouseY < bandBottom ? mouseX : -1;
        // Outside the band both coordinates become -1, so a Lever button hidden by the scissor
        // does not react to the cursor.
        int hmy = hmx < 0 ? -1 : mouseY;
        for (InspectResponsePacket.SanctionEntry s : data.sanctions()) {
            // typeOf falls back to WARN for an unknown ordinal.
            Sanction.Type type = typeOf(s.typeOrdinal());
            // Lifted wins over everything; duration types are ACTIF or expire; other types show
            // "-".
            String status = s.pardoned() ? "leve"
                    : type.durationBased ? (s.activeNow() ? "ACTIF" : "expire")
                    : "-";
            int statusColor = s.pardoned() ? Hud.accentSoft() : "ACTIF".equals(status)
                    ? 0xFFE05A5A : Hud.TEXT_DARK;
            // The sanction id, type label and, for duration types, the formatted duration.
            String head = "#" + s.id() + " " + type.label
                    + (type.durationBased ? " " + ModerationService.durationLabel(s.durationMs()) : "");
            g.drawString(font, head, panelLeft + 4, y, Hud.TEXT_WHITE, false);
            int x = panelLeft + 4 + font.width(head) + 6;
            g.drawString(font, "[" + status + "]", x, y, statusColor, false);
            // [Lever] a droite si la sanction n'est pas deja levee
            if (pardon && !s.pardoned()) {
                // Right-aligned 12 px button, 2 px above the head line so it centres on the text.
                int bx = panelRight - 4 - liftW;
                int by = y - 2;
                // A hit is added only when Ui.button returns true and the button lies fully inside
                // the band.
                if (Ui.button(g, font, bx, by, liftW, 12, "Lever",
                        reason ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, hmx, hmy)
                        && by >= bandTop && by + 12 <= bandBottom) {
                    // Captured so the lambda lifts this sanction by id with action 2 and the
                    // current reason.
                    long sanctionId = s.id();
                    hits.add(new Hit(bx, by, bx + liftW, by + 12,
                            () -> {
                                sendAction(2, reasonText.trim(), 0L, sanctionId);
                                clearReason();
                            }));
                }
            }
            // Date and issuer, right-aligned on the second line. An empty staff name is shown as
            // Console, and a civisme cost is appended when positive.
            String meta = fmtDate(s.issuedAt()) + " par " + (s.staffName().isEmpty() ? "Console" : s.staffName())
                    + (s.civismeCost() > 0 ? "  (civisme -" + s.civismeCost() + ")" : "");
            int metaX = panelRight - font.width(meta) - 4;
            g.drawString(font, meta, metaX, y + 11, Hud.TEXT_DARK, false);
            String why = s.reason().isEmpty() ? "(sans raison)" : s.reason();
            // The reason fills the space from panelLeft + 12 up to 6 px before the meta text,
            // trimmed with "...".
            g.drawString(font, trim(why, metaX - 6 - (panelLeft + 12)), panelLeft + 12, y + 11, Hud.TEXT_GRAY, false);
            y += SANCTION_ROW;
        }
        return y;
    }

    private int renderBadgesAndSubmissions(GuiGraphics g, int panelLeft, int panelRight, int y) {
        // Badges and then pending submissions are drawn in one pass on the Profile tab, below the
        // stats.
        y = sectionHeader(g, panelLeft, panelRight, y, "BADGES (" + data.badges().size() + ")");
        if (data.badges().isEmpty()) {
            g.drawString(font, "Aucun badge.", panelLeft + 4, y, Hud.TEXT_DARK, false);
            y += STAT_ROW;
        } else {
            for (InspectResponsePacket.BadgeEntry b : data.badges()) {
                // Each badge row shows the icon with its count, the label in its category colour,
                // a trimmed description and a right-aligned count.
                EventBadges.Badge def = EventBadges.get(b.id());
                BadgeIcons.drawWithCount(g, font, b.id(), panelLeft + 4, y, 16, b.count());
                g.drawString(font, def.label(), panelLeft + 24, y + 4, 0xFF000000 | def.category().color, false);
                int dx = panelLeft + 24 + font.width(def.label()) + 8;
                String desc = def.category().label + " \u00b7 " + def.description();
                // 34 px are kept at the right for the count.
                g.drawString(font, trim(desc, panelRight - dx - 34), dx, y + 4, Hud.TEXT_DARK, false);
                String cnt = "\u00d7" + b.count();
                g.drawString(font, cnt, panelRight - font.width(cnt) - 4, y + 4, Hud.TEXT_WHITE, false);
                y += BADGE_ROW;
            }
        }
        y = sectionHeader(g, panelLeft, panelRight, y, "SOUMISSIONS EN COURS (" + data.submissions().size() + ")");
        if (data.submissions().isEmpty()) {
            g.drawString(font, "Aucune soumission en attente.", panelLeft + 4, y, Hud.TEXT_DARK, false);
            y += STAT_ROW;
        } else {
            for (InspectResponsePacket.SubmissionEntry s : data.submissions()) {
                // nom affiche de l'objectif, sinon son id
                String name = s.objectiveId();
                // Linear search of the client's objective list; without a match the raw id is
                // shown.
                for (ObjectiveDefinition o : ClientRankData.getObjectives()) {
                    if (o.id().equals(s.objectiveId())) {
                        name = o.displayName();
                        break;
                    }
                }
                g.drawString(font, name, panelLeft + 4, y, Hud.TEXT_WHITE, false);
                String votes = s.approvals() + " pour / " + s.rejections() + " contre \u00b7 " + fmtDate(s.createdAt());
                g.drawString(font, votes, panelRight - font.width(votes) - 4, y, Hud.TEXT_GRAY, false);
                y += STAT_ROW;
            }
        }
        // 4 px bottom padding before the content height is measured.
        return y + 4;
    }

    // --- onglet Historique ---

    /** Compteur de l'onglet Historique (page, lignes, chargement), sur la
     *  rangee de recherche, a gauche des boutons de pagination. */
    private void renderHistoryHeader(GuiGraphics g, int panelLeft, int panelRight) {
        // 114 is SCROLLABLE_TOP + 22, the same search row used by buildHistoryWidgets.
        int y2 = 114;
        String pager;
        // Before the first page it shows a loading text only while a request is pending.
        if (journal == null) {
            pager = journalLoading ? "chargement..." : "";
        } else {
            pager = "page " + (journalPage + 1) + "/" + journalPages()
                    + " \u00b7 " + journal.total() + " ligne(s)";
        }
        // Right edge at panelRight - 100, just left of the previous-page button at panelRight -
        // 96.
        g.drawString(font, pager, panelRight - 100 - font.width(pager), y2 + 5, Hud.TEXT_GRAY, false);
    }

    /** Liste de la page courante. Les lignes multi-lignes se decalent seules. */
    private int renderJournal(GuiGraphics g, int panelLeft, int panelRight, int y, int mouseX, int mouseY) {
        // 40 px less than the panel, matching the width buildHistoryWidgets uses for note heights.
        int textW = panelRight - panelLeft - 40;
        // Each empty state returns one padded 15 px line so the scroll height stays small.
        if (journalKind < 0) {
            g.drawString(font, "Aucun historique accessible avec tes permissions.",
                    panelLeft + 4, y + 4, Hud.TEXT_DARK, false);
            return y + 11 + 4;
        }
        if (journal == null) {
            g.drawString(font, journalLoading ? "Chargement..." : "", panelLeft + 4, y + 4, Hud.TEXT_DARK, false);
            return y + 11 + 4;
        }
        // An empty page gives a different message when a filter is active.
        if (journal.lines().isEmpty()) {
            g.drawString(font, journalQuery.isEmpty() ? "Rien a afficher." : "Aucune ligne ne correspond au filtre.",
                    panelLeft + 4, y + 4, Hud.TEXT_DARK, false);
            return y + 11 + 4;
        }
        // The death sub-tab begins with a one-line hint, which moves every row down 11 px.
        if (journalKind == 5) {
            g.drawString(font, "Clique sur une mort pour voir tout le stuff porte a ce moment-la.",
                    panelLeft + 4, y + 2, Hud.TEXT_DARK, false);
            y += 11;
        }
        // i both indexes deathRows and decides the row striping, so it advances for every line.
        int i = 0;
        for (JournalResponsePacket.Line l : journal.lines()) {
            // A card is drawn only for lines with death detail.
            DeathRow dr = journalKind == 5 ? deathRow(i) : null;
            if (dr != null) {
                renderDeathRow(g, dr, l.at(), panelLeft, panelRight, y, mouseX, mouseY);
                y += DEATH_ROW;
                i++;
                continue;
            }
            // hauteur variable : les lignes longues passent a la ligne
            int h = lineHeight(l, textW);
            // mort sans detail : fond au survol et toute la ligne ouvre le detail
            if (journalKind == 5) {
                // Hover is tested against the visible part of the row, clamped to the band.
                boolean hov = mouseX >= panelLeft && mouseX <= panelRight
                        && mouseY >= Math.max(y, contentTop()) && mouseY < Math.min(y + h, scrollableBottom());
                Ui.row(g, panelLeft, y, panelRight, y + h - 1, false, hov, 0xFFE05A5A);
                // The click area is clipped to the band, and no hit is added when the row is fully
                // hidden.
                int y1 = Math.max(y, contentTop());
                int y2 = Math.min(y + h, scrollableBottom());
                if (y2 > y1) {
                    long at = l.at();
                    hits.add(new Hit(panelLeft, y1, panelRight, y2,
                            () -> PacketDistributor.sendToServer(new RequestDeathDetailPacket(data.uuid(), at))));
                }
                i++;
            } else if ((i++ & 1) == 0) {
                g.fill(panelLeft, y, panelRight, y + h, Hud.PLATE_DARK);
            }
            String date = fmtDate(l.at());
            g.drawString(font, date, panelLeft + 2, y + 2, Hud.TEXT_DARK, false);
            // The body column starts after the width of a sample date plus 6 px, so every row's
            // text lines up.
            int tx = panelLeft + 2 + font.width("00/00 00:00") + 6;
            int color = Hud.TEXT_WHITE;
            String prefix = "";
            int prefixColor = Hud.TEXT_GRAY;
            // MP lines show direction and the other party; notes show the author; audit lines show
            // "sur" or "par" and the other party; commands use a grey body; deaths use an inline
            // mark.
            switch (journalKind) {
                case 1 -> {
                    prefix = (l.outgoing() ? "\u2192 " : "\u2190 ") + l.other() + " : ";
                    prefixColor = l.outgoing() ? Hud.accentSoft() : 0xFF6FE36F;
                }
                case 3 -> {
                    prefix = l.other() + " : ";
                    prefixColor = YELLOW;
                }
                case 4 -> {
                    prefix = (l.outgoing() ? "sur " : "par ") + l.other() + " : ";
                    prefixColor = PURPLE;
                }
                case 2 -> color = Hud.TEXT_GRAY;
                case 5 -> {
                    prefix = "\u2620 ";
                    prefixColor = 0xFFE05A5A;
                }
                default -> {
                }
            }
            int ty = y + 2;
            // kind 5 : le corps suit le prefixe sur la meme ligne ; sinon le
            // prefixe a sa propre ligne et le corps est decale.
            boolean inlinePrefix = journalKind == 5;
            if (!prefix.isEmpty()) {
                g.drawString(font, prefix, tx, ty, prefixColor, false);
                if (!inlinePrefix) {
                    ty += 10;
                }
            }
            // An inline prefix takes width from the body; a prefix on its own line does not.
            int wrapW = inlinePrefix ? textW - font.width(prefix) : textW;
            List<FormattedCharSequence> wrapped = font.split(FormattedText.of(lineText(l)), wrapW);
            for (FormattedCharSequence seq : wrapped) {
                // The body starts at tx without a prefix, right after an inline prefix, or
                // indented 8 px under a prefix line.
                g.drawString(font, seq, prefix.isEmpty() ? tx : inlinePrefix ? tx + font.width(prefix) : tx + 8, ty, color, false);
                ty += 10;
            }
            // Advances by whichever is larger, the measured height or the drawn height, so the
            // prefix line is counted. For a note this gives h + 10.
            y += Math.max(h, ty - y + 2);
        }
        return y + 4;
    }

    /** Une mort : nombre d'objets, date, cause (tronquee a la place libre),
     *  etat du remboursement et, a droite, un bouton TP dont l'infobulle donne
     *  les coordonnees. Toute la ligne ouvre le detail. */
    private void renderDeathRow(GuiGraphics g, DeathRow dr, long at, int panelLeft, int panelRight,
            int y, int mouseX, int mouseY) {
        // The visible part of the card, clamped to the band; visible is false when none of it
        // shows.
        int y1 = Math.max(y, contentTop());
        int y2 = Math.min(y + DEATH_ROW, scrollableBottom());
        boolean visible = y2 > y1;
        // Hover counts only inside the visible part.
        boolean inRow = visible && mouseX >= panelLeft && mouseX <= panelRight && mouseY >= y1 && mouseY < y2;
        Ui.row(g, panelLeft, y, panelRight, y + DEATH_ROW - 1, false, inRow, 0xFFE05A5A);
        int ty = y + 4;
        int x = panelLeft + 6;
        g.drawString(font, dr.count, x, ty, Hud.TEXT_WHITE, false);
        // Fixed-width columns for count and date, measured from sample strings.
        x += font.width("000 obj.") + 8;
        g.drawString(font, dr.date, x, ty, Hud.TEXT_GRAY, false);
        int causeX = x + font.width("00/00 00:00") + 8;
        int right = panelRight - 4;
        // Colonne droite : TP (quand dispo) puis statut, libelle court si la place manque.
        int btnX = right;
        int btnW = 0;
        if (dr.teleport) {
            int full = font.width(TP_LABEL) + 10;
            int statusW = dr.status.isEmpty() ? 0 : font.width(dr.status) + 6;
            // The full label is used when at least 100 px remain for the cause. With right 376,
            // full 80, statusW 50 and causeX 150, 376 - 80 - 50 - 150 = 96, so the short label is
            // chosen.
            boolean wide = right - full - statusW - causeX >= 100;
            String label = wide ? TP_LABEL : TP_LABEL_SHORT;
            btnW = wide ? full : font.width(TP_LABEL_SHORT) + 10;
            btnX = right - btnW;
            int by = y + 2;
            boolean hov = Ui.button(g, font, btnX, by, btnW, DEATH_BTN_H, label,
                    Ui.Kind.SECONDARY, mouseX, mouseY) && inRow;
            // cliquable seulement si le bouton est entierement dans la bande
            if (by >= contentTop() && by + DEATH_BTN_H <= scrollableBottom()) {
                // The TP hit is added before the whole-row hit, so mouseClicked runs the teleport
                // with op 8 rather than the detail request.
                hits.add(new Hit(btnX, by, btnX + btnW, by + DEATH_BTN_H,
                        () -> staffAction(8, "", at)));
            }
            // infobulle des coordonnees au survol du bouton
            if (hov) {
                // The coordinates tooltip is built on the first hover and reused afterwards.
                if (dr.coordsTip == null) {
                    dr.coordsTip = List.of(Component.literal(dr.coords).getVisualOrderText());
                }
                pendingTip = dr.coordsTip;
            }
        }
        // Statut : juste a gauche du bouton TP.
        int statusRight = btnW > 0 ? btnX - 6 : right;
        int statusX = statusRight;
        if (!dr.status.isEmpty()) {
            statusX = statusRight - font.width(dr.status);
            g.drawString(font, dr.status, statusX, ty, dr.statusColor, false);
        }
        // Cause tronquee pour tenir entre la date et le statut.
        int causeW = Math.max(10, statusX - 6 - causeX);
        // The cause is ellipsized again only when its available width changes, for example after a
        // resize.
        if (dr.causeW != causeW) {
            dr.causeShown = Ui.ellipsize(font, dr.cause, causeW);
            dr.causeW = causeW;
        }
        g.drawString(font, dr.causeShown, causeX, ty, Hud.TEXT_WHITE, false);
        // Cards outside the band get neither a tooltip nor a row hit.
        if (!visible) {
            return; // hors de la bande : pas d'infobulle, pas de clic
        }
        String status = dr.status;
        String coords = dr.coords;
        // Survol de la cause : infobulle complete (cause, coordonnees, statut).
        boolean causeHov = inRow && mouseX >= causeX && mouseX < statusRight;
        // The TP tooltip takes priority; the cause tooltip is used only when none is set yet.
        if (causeHov && pendingTip == null) {
            if (dr.causeTip == null) {
                // The full cause is wrapped at 240 px, followed by the coordinates and status in
                // grey when present.
                List<FormattedCharSequence> tip = new ArrayList<>(font.split(Component.literal(dr.cause), 240));
                if (!coords.isEmpty()) {
                    tip.add(Component.literal(coords).withStyle(ChatFormatting.GRAY).getVisualOrderText());
                }
                if (!status.isEmpty()) {
                    tip.add(Component.literal(status).withStyle(ChatFormatting.GRAY).getVisualOrderText());
                }
                dr.causeTip = tip;
            }
            pendingTip = dr.causeTip;
        }
        // Clicking anywhere else on the visible card asks the server for the death detail by
        // timestamp.
        hits.add(new Hit(panelLeft, y1, panelRight, y2,
                () -> PacketDistributor.sendToServer(new RequestDeathDetailPacket(data.uuid(), at))));
    }

    // --- onglet Homes ---

    private int renderHomes(GuiGraphics g, int panelLeft, int panelRight, int y) {
        y = sectionHeader(g, panelLeft, panelRight, y, "HOMES (" + data.homes().size() + ")");
        // Without the homes cap the list is hidden, though the count is still in the header.
        if (!data.caps().homes()) {
            g.drawString(font, "Tu n'as pas la permission de voir les homes (ranks.mod.homes).",
                    panelLeft + 4, y, Hud.TEXT_DARK, false);
            return y + 11;
        }
        if (data.homes().isEmpty()) {
            g.drawString(font, "Aucun home.", panelLeft + 4, y, Hud.TEXT_DARK, false);
            return y + 11;
        }
        int i = 0;
        for (InspectResponsePacket.HomeEntry h : data.homes()) {
            // Even rows get the darker plate, starting 1 px above the row.
            if ((i++ & 1) == 0) {
                g.fill(panelLeft, y - 1, panelRight, y + HOME_ROW - 1, Hud.PLATE_DARK);
            }
            g.drawString(font, "\u2302 " + h.name(), panelLeft + 4, y + 2, Hud.accentSoft(), false);
            String where = StaffPanelScreen.dimName(h.dim()) + "  " + h.x() + " " + h.y() + " " + h.z();
            g.drawString(font, where, panelLeft + 4, y + 12, Hud.TEXT_GRAY, false);
            y += HOME_ROW;
        }
        return y;
    }

    // --- onglet Objets : inventaire / enderchest / Curios ---
    private static boolean curiosInstalled() {
        // Checks whether a mod with the id "curios" is loaded.
        return ModList.get().isLoaded("curios");
    }

    private void openCurios() {
        // Registers the return target and then sends op 9, following the same pattern as
        // openInventory.
        ClientRankData.setReturnAfterContainer(this);
        staffAction(9, "", 0L);
    }

    private int renderItems(GuiGraphics g, int panelLeft, int panelRight, int y) {
        // The header wording follows whether Curios is loaded.
        y = sectionHeader(g, panelLeft, panelRight, y,
                curiosInstalled() ? "INVENTAIRE, ENDERCHEST ET CURIOS" : "INVENTAIRE ET ENDERCHEST");
        // place des rangees de boutons (une de plus pour Curios)
        y += data.caps().invsee() && curiosInstalled() ? 70 : 48;

        // --- explication des modes live vs hors ligne --
        String mode;
        if (data.online()) {
            mode = "Joueur en ligne : vue en direct, les changements sont immediats.";
        } else if (data.hasOfflineData()) {
            mode = "Joueur hors ligne : lecture du fichier joueur ; les modifications sont ecrites a la fermeture du coffre.";
        } else {
            mode = "Aucune donnee d'inventaire (jamais connecte sur ce serveur).";
        }
        // The explanation is wrapped to the panel width minus 8 px, on 10 px lines.
        for (FormattedCharSequence seq : font.split(FormattedText.of(mode), panelRight - panelLeft - 8)) {
            g.drawString(font, seq, panelLeft + 4, y, Hud.TEXT_GRAY, false);
            y += 10;
        }
        y += 6;

        // --- tes droits --
        InspectResponsePacket.Caps c = data.caps();
        // Summarises each container cap as modification, lecture or aucun; Curios follows the
        // invsee cap.
        String rights = "Tes droits : inventaire "
                + (c.invsee() ? (c.invseeEdit() ? "modification" : "lecture") : "aucun")
                + " \u00b7 enderchest "
                + (c.enderchest() ? (c.enderchestEdit() ? "modification" : "lecture") : "aucun")
                + (curiosInstalled() ? " \u00b7 Curios " + (c.invsee() ? "lecture" : "aucun") : "");
        g.drawString(font, rights, panelLeft + 4, y, Hud.TEXT_DARK, false);
        y += 12;

        // --- cible protegee --
        if (data.targetProtected() && !isSelf()) {
            // The warning is not shown when the viewer inspects themselves.
            g.drawString(font, "Cible protegee : lecture seule (staff de rang egal ou superieur).",
                    panelLeft + 4, y, 0xFFE05A5A, false);
            y += 12;
        }

        // --- rappel du retour --
        g.drawString(font, "A la fermeture du coffre, cette fiche se rouvre automatiquement.",
                panelLeft + 4, y, Hud.TEXT_DARK, false);
        return y + 14;
    }

    /** Bandeau de section ; renvoie le y sous le bandeau. */
    private int sectionHeader(GuiGraphics g, int panelLeft, int panelRight, int y, String label) {
        // The band is drawn 1 px below y and the caller continues SECTION_HEADER lower.
        Ui.section(g, font, panelLeft, y + 1, panelRight - panelLeft, label);
        return y + SECTION_HEADER;
    }

    /** Ordinal recu du reseau : un type inconnu retombe sur WARN. */
    private static Sanction.Type typeOf(int ordinal) {
        Sanction.Type[] values = Sanction.Type.values();
        // Ordinals outside the enum range fall back to WARN.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Sanction.Type.WARN;
    }

    private String trim(String s, int maxWidth) {
        // Text that fits is returned unchanged; otherwise it is cut to leave room for "...", never
        // below zero width.
        if (font.width(s) <= maxWidth) {
            return s;
        }
        return font.plainSubstrByWidth(s, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    private static String fmtDate(long epochMs) {
        // Zero or negative timestamps show "-"; others use the system time zone as "dd/MM HH:mm".
        if (epochMs <= 0) {
            return "-";
        }
        return Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd/MM HH:mm"));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Un clic pris par la barre de defilement ne descend pas aux widgets.
        int before = bars[tab].offset;
        // The scroll bar is asked first. If it takes the click, widgets are rebuilt only when the
        // offset moved, and nothing else sees the click.
        if (bars[tab].mouseClicked(mouseX, mouseY, button)) {
            if (bars[tab].offset != before) {
                rebuildButtons();
            }
            return true;
        }
        // Custom areas react only to the left button; other buttons go straight to the widgets.
        if (button == 0) {
            // A click on a tab chip selects that tab.
            int t = Ui.chipAt(tabChips, mouseX, mouseY);
            if (t >= 0) {
                selectTab(t);
                return true;
            }
            // Duration chips are locked while an action is armed, so the duration shown in the
            // confirm label is the one fire sends.
            if (tab == TAB_SANCTIONS && armedAction < 0) {
                int m = Ui.chipAt(muteChips, mouseX, mouseY);
                if (m >= 0) {
                    muteDurationIndex = m;
                    return true;
                }
                int b = Ui.chipAt(banChips, mouseX, mouseY);
                if (b >= 0) {
                    banDurationIndex = b;
                    return true;
                }
            }
            // First matching hit wins, in the order render added them.
            for (Hit h : hits) {
                if (mouseX >= h.x1() && mouseX <= h.x2() && mouseY >= h.y1() && mouseY <= h.y2()) {
                    h.action().run();
                    return true;
                }
            }
        }
        // Anything not handled here goes to the vanilla widgets.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // La molette ne defile que dans la bande scrollable.
        if (!(mouseY >= actionsTop()) && !(mouseY < contentTop())) {
            // The wheel scrolls only when the pointer is between contentTop and actionsTop, by 12
            // px per step, and then rebuilds the widgets.
            bars[tab].scroll(scrollY, 12);
            rebuildButtons();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        int before = bars[tab].offset;
        // Dragging the scroll bar rebuilds the widgets only when the offset actually moved.
        if (bars[tab].mouseDragged(mouseX, mouseY, button)) {
            if (bars[tab].offset != before) {
                rebuildButtons();
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Ends a scroll bar drag before any widget sees the release.
        if (bars[tab].mouseReleased(button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape first leaves a focused text box, then cancels an armed action, then goes back to
        // the parent. Without a parent it falls through to the default Screen handling.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            // Echap retire d'abord le focus d'une saisie, puis annule une
            // confirmation en cours, puis revient a l'ecran parent.
            boolean typing = (reasonBox != null && reasonBox.isFocused())
                    || (journalSearchBox != null && journalSearchBox.isFocused())
                    || (noteBox != null && noteBox.isFocused());
            if (typing) {
                clearFocus();
                return true;
            }
            if (armedAction >= 0) {
                armedAction = -1;
                return true;
            }
            if (parent != null) {
                goBack();
                return true;
            }
        }
        // Enter in a non-blank note box sends the note as op 6 and clears it, the same as the
        // Ajouter button.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER
                && noteBox != null && noteBox.isFocused() && !noteText.trim().isEmpty()) {
            staffAction(6, noteText.trim(), 0L);
            noteText = "";
            noteBox.setValue("");
            return true;
        }
        // All other keys, including typing into focused boxes, go to the default handling.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
