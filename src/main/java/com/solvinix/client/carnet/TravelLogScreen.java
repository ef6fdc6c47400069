/*
 * A Minecraft client screen for the player's travel log, switched between a stamp grid, a
 * single-stamp page, distinctions, a map and a chapter view by one `mode` integer. Each frame,
 * render derives the panel width and column count, calls rebuild to refresh cached strings when
 * TravelLogClient's version or the cell width changes, then draws the header buttons and the view
 * for the current mode. While drawing, every clickable element adds a rectangle with an action
 * string to `hits`. mouseClicked walks the list from the last frame and turns the action into a
 * mode change, guidance, a packet or another screen. The constructor asks for a log refresh and
 * the warp list, and only a loading hint is drawn until TravelLogClient reports being synced.
 */
package com.solvinix.client.carnet;

import com.solvinix.client.BadgeIcons;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.HelpOverlay;
import com.solvinix.client.Hud;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.TextMemo;
import com.solvinix.client.TravelLogClient;
import com.solvinix.client.Ui;
import com.solvinix.client.WarpImages;
import com.solvinix.client.chapter.ChapterClient;
import com.solvinix.client.theme.ThemeScope;
import com.solvinix.data.TravelMilestones;
import com.solvinix.data.Warp;
import com.solvinix.network.RequestWarpsPacket;
import com.solvinix.network.TravelLogSyncPacket;
import com.solvinix.network.VisitWarpPacket;
import com.solvinix.network.WarpsListResponsePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Le carnet de voyage : grille de tampons (page 0), page d'un tampon (page 1),
 * distinctions du voyageur (page 2), carte des tampons (page 3) et chapitre
 * (page 4). Les cases encore vides montrent les lieux a decouvrir.
 */
public class TravelLogScreen extends Screen {

    /**
     * View codes stored in `mode`; render, the input handlers and the key handler compare against
     * these values, and clicks, keys and the tab bar set them.
     */
    private static final int MODE_GRID = 0;
    private static final int MODE_PAGE = 1;
    private static final int MODE_DIST = 2;
    private static final int MODE_MAP = 3;
    private static final int MODE_CHAP = 4;

    /**
     * Minimum cell width used with a 4 px gap to get the column count: a 440 px panel gives
     * (440+4)/(56+4) = 7 columns, then cellW = (440 - 4*6)/7 = 59.
     */
    private static final int CELL_MIN_W = 56;
    /** Hauteur d'une case, legende comprise. */
    private static final int CELL_H = 46;
    /**
     * Upper bound on placeholder cells, official tour slots included, so a server with many
     * undiscovered places cannot make the grid arbitrarily long.
     */
    private static final int MAX_EMPTY = 240;

    /** Seuils des medailles du voyageur. */
    static final int[] BADGE_AT = {10, 25, 50};
    /** Les badges du voyageur, du palier 1 au 3 (ClientRankData.getOwnEventBadges). */
    static final String[] BADGE_IDS = {"grand_voyageur", "grand_voyageur_argent", "grand_voyageur_or"};
    /**
     * Indexed in step with BADGE_AT, BADGE_IDS, BADGE_NUM and BADGE_LIEUX: entry i of each
     * describes the same medal.
     */
    private static final String[] BADGE_NAMES = {"Grand voyageur", "Grand voyageur II", "Grand voyageur III"};

    /** Motif de chaque medaille (0 rond, 1 hexagone, 2 etoile). */
    private static final String[] BADGE_SHAPES = {"rond", "hexagone", "etoile"};
    /** Glyphe de chaque medaille. */
    private static final String[] BADGE_ICONS = {"montagne", "phare", "mer"};
    /** Encre de chaque medaille. */
    private static final int[] BADGE_INKS = {11036974, 8293014, 0};
    /** Badges du juge de paix, par palier croissant. */
    private static final String[] JUGE = {"juge_de_paix", "juge_de_paix_argent", "juge_de_paix_or",
            "juge_de_paix_diamant", "juge_de_paix_legendaire"};

    /**
     * Current view. It starts on the grid, chapterPage sets it before the first frame, and rebuild
     * can switch it to the page view when `openPlace` matches a stamp.
     */
    private int mode = MODE_GRID;
    /**
     * Index into `stamps` for the page view; rebuild clamps it after new data and flip keeps it in
     * range.
     */
    private int pageIndex = 0;
    /**
     * While open, render hands the other views mouse coordinates of -1 so they show no hover, and
     * every input handler offers the event to it first.
     */
    private final HelpOverlay help = new HelpOverlay();

    /**
     * Each draw site that shortens text through cut has its own TextMemo, and arrays hold one per
     * column or slot, so sites never share a cached result.
     */
    private final TextMemo tourM = new TextMemo();
    private final TextMemo distPioneerM = new TextMemo();
    private final TextMemo[] pageM = TextMemo.row(6);
    private final TextMemo[] distM = TextMemo.row(3);
    private final TextMemo[] jugeM = TextMemo.row(JUGE.length);
    private final TextMemo[] palierM = TextMemo.row(5);
    /**
     * Width the empty-log body text was last split for; -1 forces the first split.
     */
    private int emptyW = -1;
    private List<FormattedCharSequence> emptyLines = List.of();
    /** Lieu a ouvrir des que les donnees du carnet arrivent. */
    private UUID openPlace;

    /**
     * Panel edges and width, recomputed at the start of every render and read by all the draw
     * helpers.
     */
    private int left, right, panelW;
    /**
     * Its offset shifts the grid rows upward; the wheel scrolls it only in grid mode, and a click
     * on the log's own tab resets it to 0.
     */
    private final ScrollBar bar = new ScrollBar();
    /**
     * Clip band for the scrolling grid, set by renderGrid and reused by renderEmpty to place the
     * empty-log message.
     */
    private int scrollTop, scrollBottom;

    /**
     * A clickable rectangle in screen coordinates. `index` is a stamp, postcard, cell or map index
     * depending on the action, or -1 when the action needs none.
     */
    private record Hit(int x1, int y1, int x2, int y2, String action, int index) {
    }

    /**
     * Cleared at the top of every render and refilled while drawing, so a click is tested against
     * exactly what the last frame showed.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Hover tooltip lines, reset each frame; the last element drawn under the mouse wins. They are
     * drawn after the view so they sit on top.
     */
    private String tip1, tip2;

    // Donnees posees une fois, au changement de donnees ou de colonnes, plutot
    // qu'a chaque image.
    private int builtVersion = -1;
    /**
     * Cell width the labels were last ellipsized for; with builtVersion it forms the key that lets
     * rebuild return early.
     */
    private int builtCellW = -1;
    /**
     * Copy of the synced stamps taken in rebuild; `labels`, `tips1` and `tips2` share its indexes,
     * and grid cells 0..size-1 are these stamps.
     */
    private List<TravelLogSyncPacket.StampView> stamps = List.of();
    private String[] labels = new String[0];
    private String[] tips1 = new String[0];
    private String[] tips2 = new String[0];
    /**
     * One entry per placeholder cell: either a place-kind ordinal or OFFICIAL_SLOT. Official slots
     * come first, then the kinds take turns.
     */
    private int[] emptyKinds = new int[0];
    /**
     * Postcards drawn after the stamps in the grid; a click guides the compass to one instead of
     * opening a page.
     */
    private java.util.List<TravelLogSyncPacket.PostcardView> cards = java.util.List.of();
    private String[] cardTips = new String[0];
    private String[] cardLabels = new String[0];
    /**
     * Second tooltip line shared by every postcard cell.
     */
    private static final String CARD_TIP2 = "A tamponner sur place \u00b7 encre doree de bienvenue \u00b7 clic = Guider";
    /**
     * Indexed by kind 0..7 (kind ordinals, then OFFICIAL_SLOT), so an entry of emptyKinds can look
     * up its label directly.
     */
    private String[] emptyLabels = new String[0];
    private String countLine = "";
    private String pioneerLine = "";
    private String pageCounter = "";
    private String[] emptyTips = new String[0];
    /**
     * One entry per traveller medal, rebuilt with the data.
     */
    private String[] badgeTip1 = new String[3], badgeTip2 = new String[3], badgeState = new String[3];
    private String distTitle = "";
    private String distPioneer = "";
    /** Numero de chaque medaille, construit une fois. */
    private static final String[] BADGE_NUM = {"10", "25", "50"};
    /**
     * Caption under each medal name in the distinctions view, in step with BADGE_AT.
     */
    private static final String[] BADGE_LIEUX = {"10 lieux", "25 lieux", "50 lieux"};
    /**
     * `total` is the denominator of the count line. `onSite` counts stamps that are neither gifts
     * nor souvenirs (kind 64 and up), and it drives the medal progress bars.
     */
    private int total, onSite;
    // Case vide d'un panorama officiel de la tournee.
    private static final int OFFICIAL_SLOT = 7;
    /**
     * Tour header text and tooltips, built in rebuild from the tour name and progress.
     */
    private String tourLine = "", tourTip1 = "", tourTip2 = "";
    private int tourDone, tourTotal;

    /**
     * Cache key for buildPage; -1 forces the next page view to rebuild its texts.
     */
    private int pageBuiltIndex = -1, pageBuiltVersion = -1;
    /**
     * Compared by reference with ClientRankData.getWarps(), so any new warp-list object rebuilds
     * the page even if its content is equal.
     */
    private Object pageBuiltWarps;
    private String pName = "", pOwner = "", pDate = "", pMode = "", pPioneer = "";
    private String pTravellers = "", pDesc = "";
    private List<FormattedCharSequence> pDescLines = List.of();
    /**
     * Widths the page texts were last built for. The description and facet widths are part of the
     * buildPage key, and pLineW belongs to travelLine.
     */
    private int pDescW = -1, pFactW = -1, pLineW = -1;
    private String pBelvOwner = "", pInk = "", pCount = "";
    /**
     * The source of the cached travel line, compared by reference in travelLine.
     */
    private String pLine = "", pLineSrc;
    /**
     * Replaces the cooldown line on a postcard page, because the page offers Guide and never Visit
     * there.
     */
    private static final String NO_TP = "Pas de teleportation : on y va par ses propres moyens";
    /**
     * False for postcards and vanished places. A stamp's page then shows no Visit button.
     */
    private boolean pTeleport;
    /**
     * Updated once per render; its line and button text fill the page's bottom bar while a travel
     * cooldown runs.
     */
    private final CarnetUi.Cooldown cooldown = new CarnetUi.Cooldown();

    /**
     * Draws the grid header progress and exposes its own tooltip fields, which renderGrid copies
     * into tip1/tip2.
     */
    private final CarnetProgress progress = new CarnetProgress();
    /**
     * Draws the map view; its clickable areas reach `hits` through mapHits.
     */
    private final CarnetMap map = new CarnetMap();
    /**
     * Chapter view; ensure builds its header texts and render draws the body.
     */
    private final CarnetChapter chapter = new CarnetChapter();
    /** Les zones cliquables de la carte rejoignent celles de l'ecran. */
    private final CarnetMap.Hits mapHits = (x1, y1, x2, y2, action, index) ->
            hits.add(new Hit(x1, y1, x2, y2, action, index));

    // paliers du carnet : seuils, etats et textes, construits au rebuild.
    private final String[] palierTip1 = new String[5];
    /**
     * Five palier slots filled by buildPaliers, one per TravelMilestones level.
     */
    private final String[] palierTip2 = new String[5];
    private final String[] palierState = new String[5];
    /**
     * Thresholds written by TravelMilestones.thresholds. A value of 0 or less means that level has
     * no threshold, and then no progress bar is drawn.
     */
    private final int[] palierTh = new int[5];

    /**
     * Opens on the grid with no stamp to jump to.
     */
    public TravelLogScreen() {
        this(null);
    }

    /** Le carnet ouvert directement sur la page du chapitre. */
    public static TravelLogScreen chapterPage() {
        // The mode is set before any frame is drawn, and chapter data is requested here because
        // the constructor only asks for log and warp data.
        TravelLogScreen s = new TravelLogScreen();
        s.mode = MODE_CHAP;
        ChapterClient.request();
        return s;
    }

    /**
     * Carnet ouvert directement sur l'un des tampons du joueur. Si ce lieu n'est
     * pas dans le carnet, il est ignore une fois les donnees recues.
     */
    public TravelLogScreen(UUID place) {
        // Keeps `place` until rebuild sees the data; the requests below start both data streams
        // the screen waits on.
        super(Component.literal("Carnet de voyage"));
        this.openPlace = place;
        // The answer bumps TravelLogClient's version, which makes the next render's rebuild pick
        // it up.
        TravelLogClient.requestRefresh();
        PacketDistributor.sendToServer(new RequestWarpsPacket());
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the log is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // le monde reste visible : le carnet, pas un menu
    }

    /**
     * Refreshes the cached display data. Everything derived from the synced log is rebuilt only
     * when TravelLogClient.version() changes, while the ellipsized labels are redone whenever
     * either the version or the cell width changes.
     */
    private void rebuild(int cellW) {
        int v = TravelLogClient.version();
        // Nothing changed since the last call, so every cached array is still valid.
        if (v == builtVersion && cellW == builtCellW) return;
        // A width-only change skips the whole data block and falls through to the label loops.
        boolean newData = v != builtVersion;
        builtVersion = v;
        builtCellW = cellW;
        if (newData) {
            this.stamps = new java.util.ArrayList<>(TravelLogClient.stamps());
            // Undiscovered place counts, one per kind ordinal.
            int[] by = TravelLogClient.undiscoveredByKind();
            this.cards = TravelLogClient.postcards();
            // Les cartes postales ont leur propre case : ne pas compter le meme lieu deux fois.
            by[6] = Math.max(0, by[6] - this.cards.size());
            this.cardTips = new String[this.cards.size()];
            for (int c = 0; c < this.cardTips.length; c++)
                this.cardTips[c] = "\u2709 Carte postale : " + this.cards.get(c).name() + " (par " + this.cards.get(c).ownerName() + ")";
            // Negative counts add nothing to the placeholder total.
            int n = 0;
            for (int c : by) n += Math.max(0, c);
            // Une tournee officielle reste un panorama a decouvrir : elle garde
            // sa place parmi les cases encore vides, avec son anneau dore.
            tourTotal = TravelLogClient.tourTotal();
            tourDone = TravelLogClient.tourDone();
            // Official panoramas still missing in the tour, each shown as a gold placeholder.
            int officialLeft = Math.max(0, tourTotal - tourDone);
            // The cap applies to the sum, so 230 undiscovered places plus 15 tour slots gives 240
            // cells, not 245.
            n = Math.min(n + officialLeft, MAX_EMPTY);
            this.emptyKinds = new int[n];
            int i = 0;
            // Official slots fill the front of the array, so they appear right after the
            // postcards, before ordinary placeholders.
            for (int o = 0; o < officialLeft && i < n; o++) emptyKinds[i++] = OFFICIAL_SLOT;

            String tn = TravelLogClient.tourName().isEmpty() ? "Tournee des panoramas de la Capitale" : TravelLogClient.tourName();
            // The check mark appears only when the tour has panoramas and all are done.
            tourLine = "⛰ " + tn + " · " + tourDone + "/" + tourTotal + (tourTotal > 0 && tourDone >= tourTotal ? "  ✔" : "");
            tourTip1 = tn + " : " + tourDone + " / " + tourTotal + " panoramas officiels";
            tourTip2 = (tourTotal > 0 && tourDone >= tourTotal)
                    ? "Tournee complete : badge et titre « Guide de la Capitale »"
                    : "Tamponne-les tous sur place (regarde la vue) : badge + titre « Guide de la Capitale »";
            // Repartis le reste sur les types encore manquants, a tour de role.
            boolean any = true;
            // Round-robin over a copy so the kinds interleave. For example, by = {2,0,1} with room
            // for 3 cells gives kinds 0, 2, 0.
            int[] remaining = by.clone();
            // Stops when the array is full or a full pass found no kind left.
            while (any && i < n) {
                any = false;
                for (int k = 0; k < remaining.length && i < n; k++) {
                    if (remaining[k] > 0) { emptyKinds[i++] = k; remaining[k]--; any = true; }
                }
            }
            int found = stamps.size();
            int counted = TravelLogClient.discoveredCount();
            // Le total ne descend jamais sous le nombre de lieux deja comptes.
            this.total = Math.max(TravelLogClient.discoverable(), counted);
            this.countLine = "\uD83D\uDCD6 " + counted + " / " + total + " lieux";
            // Done here because palier texts depend on the same counted and total values.
            buildPaliers(counted, total);
            int pioneers = TravelLogClient.pioneerCount();
            // Left empty when there are no pioneer stamps; renderGrid then skips drawing it.
            this.pioneerLine = pioneers <= 0 ? "" : "\u2605 " + pioneers + (pioneers > 1 ? " pionniers" : " pionnier");

            this.tips1 = new String[found];
            this.tips2 = new String[found];
            for (int j = 0; j < found; j++) {
                TravelLogSyncPacket.StampView s = stamps.get(j);
                // Kinds 64 and up are souvenirs, not places: only the name, date and a souvenir
                // tag are shown.
                if (s.kind() >= 64) {
                    tips1[j] = s.name();
                    tips2[j] = CarnetUi.day(s.at()) + " · souvenir";
                } else {
                    tips1[j] = s.name() + (s.official() ? "  · Officiel" : "")
                            + (s.gone() ? "  (lieu disparu)" : "");
                    tips2[j] = (s.official() ? "panorama officiel" : "par " + s.ownerName()) + " · "
                            + CarnetUi.day(s.at()) + " · "
                            + (s.gift() ? "tampon offert a ton arrivee"
                            : TravelLogClient.modeLabel(s.mode()))
                            + (s.welcome() ? " · encre de bienvenue" : "")
                            + (s.pioneer() ? " · pionnier" : "");
                }
            }

            // Medailles du voyageur : seuls les lieux tamponnes sur place comptent.
            this.onSite = 0;
            // Gifted stamps and souvenirs are excluded.
            for (TravelLogSyncPacket.StampView sv : stamps) {
                if (!sv.gift() && sv.kind() < 64) onSite++;
            }
            // Whether a medal is earned comes from the server's badge map, not from onSite, so the
            // shown progress can differ from the earned state. Progress is capped at the
            // threshold: 30 on-site stamps shows 25 / 25 for the second medal.
            for (int i2 = 0; i2 < 3; i2++) {
                boolean earned = badgeEarned(i2);
                this.badgeTip1[i2] = BADGE_NAMES[i2] + (earned ? "  \u2714" : "");
                this.badgeTip2[i2] = "Decouvrir " + BADGE_AT[i2] + " lieux sur place, hors offerts ("
                        + Math.min(onSite, BADGE_AT[i2]) + " / " + BADGE_AT[i2] + ")";
                this.badgeState[i2] = earned ? "\u2714 obtenu"
                        : Math.min(onSite, BADGE_AT[i2]) + " / " + BADGE_AT[i2];
            }
            // Uses the singular form for 0 or 1 place.
            this.distTitle = "VOYAGEUR — " + counted + (counted > 1 ? " LIEUX DECOUVERTS" : " LIEU DECOUVERT");
            this.distPioneer = pioneers <= 0
                    ? "Pionnier : sois parmi les 3 premiers a decouvrir un lieu (tampon dore)."
                    : "\u2605 " + pioneers + (pioneers > 1 ? " tampons dores de pionnier" : " tampon dore de pionnier") + " dans ton carnet.";
            // Lieu demande a l'ouverture : ouvert une seule fois.
            if (openPlace != null) {
                // No break, so if several stamps share the id, the last one is opened.
                boolean hit = false;
                for (int j = 0; j < found; j++) {
                    if (stamps.get(j).placeId().equals(openPlace)) {
                        mode = MODE_PAGE;
                        pageIndex = j;
                        hit = true;
                    }
                }
                // Kept while unsynced so a later data version can still open it; once synced, a
                // place absent from the log is dropped.
                if (hit || TravelLogClient.isSynced()) openPlace = null; // ignore si absent du carnet
            }
            // New data can shrink the list below the current page; an empty list clamps to 0.
            if (pageIndex >= found) pageIndex = Math.max(0, found - 1);
            // The page view needs at least one stamp, so the screen falls back to the grid.
            if (mode == MODE_PAGE && found == 0) mode = MODE_GRID;
            // Forces buildPage to rebuild, since the stamp at pageIndex may have changed.
            pageBuiltIndex = -1; // la page doit etre reconstruite
        }

        // Les libelles ellipsises dependent du nombre de colonnes : les refaire
        // ici, pas au changement de donnees uniquement.
        this.cardLabels = new String[cards.size()];
        for (int j = 0; j < cardLabels.length; j++)
            cardLabels[j] = Ui.ellipsize(font, cards.get(j).name(), cellW - 6);
        this.labels = new String[stamps.size()];
        for (int j = 0; j < labels.length; j++)
            labels[j] = Ui.ellipsize(font, stamps.get(j).name(), cellW - 6);
        this.emptyLabels = new String[8];
        for (int k = 0; k < emptyLabels.length; k++) {
            // Slots below the kind count use the kind's label; slot 7 is the official tour, and
            // any other index gets the generic panorama text.
            String l = k < Warp.Kind.values().length ? Warp.Kind.byOrdinal(k).label()
                    : k == OFFICIAL_SLOT ? "Officiel" : "Panorama";
            emptyLabels[k] = Ui.ellipsize(font, l, cellW - 6);
        }
        this.emptyTips = new String[8];
        for (int k = 0; k < emptyTips.length; k++) {
            this.emptyTips[k] = "A decouvrir : " + (k < Warp.Kind.values().length
                    ? Warp.Kind.byOrdinal(k).label()
                    : k == OFFICIAL_SLOT ? "panorama officiel de la Capitale" : "Panorama");
        }
    }

    /**
     * Draws one frame: layout, cache refresh, header, the current view, tooltip, then the help
     * overlay on top.
     */
    @Override
    public void render(GuiGraphics g, int realMouseX, int realMouseY, float pt) {
        // While help is open, the views see the mouse off-screen so nothing under the overlay
        // highlights or sets a tooltip; the overlay itself gets the real position.
        int mouseX = help.isOpen() ? -1 : realMouseX;
        int mouseY = help.isOpen() ? -1 : realMouseY;
        // Per-frame state is reset before anything is drawn, because the draw calls below refill
        // it.
        hits.clear();
        tip1 = null;
        tip2 = null;
        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mouseX, mouseY, 11);
        // Le cadre s'elargit pour loger les boutons de l'en-tete.
        panelW = Math.min(Hud.innerWidth(this) - 20, Math.max(440, gridHeaderNeed()));
        left = this.width / 2 - panelW / 2;
        right = left + panelW;
        // At least three columns, even on narrow screens, where cells then shrink below
        // CELL_MIN_W.
        int cols = Math.max(3, (panelW + 4) / (CELL_MIN_W + 4));
        int cellW = (panelW - 4 * (cols - 1)) / cols;
        // Must run before any view reads the cached arrays, since the cell width of this frame is
        // only known here.
        rebuild(cellW);
        cooldown.update();

        int top = Ui.contentTop(this);
        // Header buttons are placed right to left, and each call returns the new right edge.
        int bx = right;

        // -- En-tete : titre + mode + boutons commutateurs ----------------
        String title, purpose;
        if (mode == MODE_GRID) {
            title = "Carnet de voyage";
            purpose = "Un tampon par lieu decouvert sur place.";
            boolean compact = Hud.small(this);
            // L'aide d'abord, tout a droite.
            int qRight = bx;
            // headerButton returns x - 4, so the button spans from bx + 4 to the old right edge,
            // which is what the hover test below checks.
            bx = headerButton(g, bx, top, "\u2754", "help", mouseX, mouseY);
            if (mouseX >= bx + 4 && mouseX < qRight && mouseY >= top && mouseY < top + 14)
                tip1 = "Comment marche le carnet";
            bx = headerButton(g, bx, top, compact ? "\uD83C\uDFC5" : "\uD83C\uDFC5 Distinctions", "dist", mouseX, mouseY);
            bx = headerButton(g, bx, top, "\uD83D\uDDFA Carte", "map", mouseX, mouseY);
            // The chapter button exists only while a chapter is active, matching the extra width
            // gridHeaderNeed reserves.
            if (ChapterClient.hasChapter())
                bx = headerButton(g, bx, top, compact ? "\u2691" : "\u2691 Chapitre", "chap", mouseX, mouseY);
            TravelLogSyncPacket.BelvedereView own = TravelLogClient.ownBelvedere();
            String bl = compact ? "⛰ Panorama" : (own != null ? "⛰ Mon panorama" : "⛰ Creer un panorama");
            int belvRight = bx;
            // Same hover test as the help button, for the panorama button.
            bx = headerButton(g, bx, top, bl, "belvedere", mouseX, mouseY);
            if (mouseX >= bx + 4 && mouseX < belvRight && mouseY >= top
                    && mouseY < top + 14) tip1 = BelvedereHelp.when();
        } else if (mode == MODE_PAGE) {
            title = "Carnet de voyage";
            // Le compteur ne change qu'au feuilletage ou a l'arrivee de donnees.
            if (pageCounter.isEmpty() || pageBuiltIndex != pageIndex || pageBuiltVersion != builtVersion)
                pageCounter = "page " + (pageIndex + 1) + " / " + Math.max(1, stamps.size());
            purpose = pageCounter;
            bx = headerButton(g, bx, top, "\u25C0 Retour", "back", mouseX, mouseY);
        } else if (mode == MODE_CHAP) {
            // Builds the chapter header texts for this width before they are read.
            chapter.ensure(font, panelW);
            title = chapter.headTitle;
            purpose = chapter.headPurpose;
            bx = headerButton(g, bx, top, "\u25C0 Retour", "back", mouseX, mouseY);
        } else if (mode == MODE_MAP) {
            title = "Carte du carnet";
            purpose = "Les « ? » sont a decouvrir sur place (position approximative).";
            bx = headerButton(g, bx, top, "\u25C0 Retour", "back", mouseX, mouseY);
        } else {
            title = "Distinctions";
            purpose = "Les medailles du voyageur et du juge de paix.";
            bx = headerButton(g, bx, top, "\u25C0 Retour", "back", mouseX, mouseY);
        }
        // The title area stops 4 px short of the leftmost button; the returned y is where the view
        // starts.
        int hy = Ui.pageHeaderBare(g, font, left, top, panelW, title, purpose, bx - 4);
        Ui.pageWell(g, this, hy + 1);

        int y = hy + 5;
        // Until the first sync, every mode shows only the loading hint, whatever view was chosen.
        if (!TravelLogClient.isSynced()) {
            Ui.hint(g, font, left, y + 4, "(chargement du carnet...)");
        } else if (mode == MODE_GRID) {
            renderGrid(g, y, cols, cellW, mouseX, mouseY);
        } else if (mode == MODE_PAGE) {
            renderPage(g, y, mouseX, mouseY);
        } else if (mode == MODE_CHAP) {
            chapter.render(g, font, left, y + 2, right, Ui.contentBottom(this) - 2, mouseX, mouseY);
            // The chapter's tooltip replaces any set earlier this frame only when it has one.
            if (chapter.tip1 != null) { tip1 = chapter.tip1; tip2 = chapter.tip2; }
        } else if (mode == MODE_MAP) {
            // Map click areas are added to `hits` through mapHits, so mouseClicked handles them
            // like the screen's own.
            map.render(g, font, left, y + 2, right, Ui.contentBottom(this) - 2, mouseX, mouseY, mapHits);
            if (map.tip1 != null) { tip1 = map.tip1; tip2 = map.tip2; }
        } else {
            renderDistinctions(g, y, mouseX, mouseY);
        }

        // Tooltip after the view so it covers cells; the help overlay is drawn after super.render
        // so it covers everything.
        CarnetUi.tip(g, font, mouseX, mouseY, this.width, tip1, tip2);
        Hud.renderHint(this, g, font);
        super.render(g, mouseX, mouseY, pt);
        help.render(g, font, this.width, this.height, realMouseX, realMouseY);
    }

    /**
     * Le mode d'emploi du carnet : les actions qu'on ne devine pas d'un coup
     * d'oeil (tampon gagne sur place ; Guider pointe la boussole ; les cases
     * en pointilles sont les lieux a decouvrir ; pas de teleportation vers une
     * carte postale).
     */
    private static List<String> helpLines() {
        // Lines use Minecraft's section-sign colour codes (6 gold, f white, e yellow) for headings
        // and highlighted words.
        java.util.List<String> l = new java.util.ArrayList<>();
        l.add("\u00a76LES TAMPONS");
        l.add("\u00a7f\u2022 Va toi-meme jusqu'a un warp (a pied, a cheval, en train, en bateau...) : tu gagnes son tampon. Les cases en pointilles sont les lieux encore a decouvrir.");
        l.add("\u00a7f\u2022 Clic sur un tampon : sa page (photo, date, comment tu es arrive). \u00a7eGuider\u00a7f pointe la boussole vers le lieu.");
        l.add("\u00a7f\u2022 Tu ne peux te teleporter (\u00a7eVisiter\u00a7f) que vers un lieu deja tamponne, avec un delai entre deux voyages.");
        l.add("");
        l.add("\u00a76LES AUTRES PAGES");
        l.add("\u00a7f\u2022 \uD83D\uDDFA Carte : tes tampons autour de toi ; les « ? » sont a decouvrir, a une position approximative.");
        // Medal thresholds come from BADGE_AT, so the help text follows any change to those
        // values.
        l.add("\u00a7f\u2022 \uD83C\uDFC5 Distinctions : medailles du voyageur a " + BADGE_AT[0] + ", " + BADGE_AT[1]
                + " et " + BADGE_AT[2] + " tampons, et paliers de juge de paix.");
        l.add("\u00a7f\u2022 \u2691 Chapitre : le chapitre en cours du serveur et ses tampons, quand il y en a un.");
        l.add("\u00a7f\u2022 \u26F0 Panorama : ton point de vue a faire decouvrir. Une carte postale : on s'y rend, on ne s'y teleporte jamais.");
        l.add("");
        l.add("\u00a76LES WARPS");
        l.add("\u00a7f\u2022 La liste des warps de la communaute est dans Lieux \u203a Warps.");
        return l;
    }

    /** Largeur que demande l'en-tete de la grille : titre, sous-titre et boutons. */
    private int gridHeaderNeed() {
        // Uses the long button labels even on compact screens, and adds text width + 14 padding +
        // 4 gap per button, the same sizes headerButton uses.
        TravelLogSyncPacket.BelvedereView own = TravelLogClient.ownBelvedere();
        int w = font.width("Carnet de voyage") + 8 + font.width("Un tampon par lieu decouvert sur place.") + 6;
        String[] labels = {"\u2754", "\uD83C\uDFC5 Distinctions", "\uD83D\uDDFA Carte",
                own != null ? "⛰ Mon panorama" : "⛰ Creer un panorama"};
        for (String l : labels) w += font.width(l) + 14 + 4;
        if (ChapterClient.hasChapter()) w += font.width("\u2691 Chapitre") + 14 + 4;
        return w;
    }

    /** Bouton commutateur cale a droite ; renvoie le nouveau bord droit disponible. */
    private int headerButton(GuiGraphics g, int rightX, int y, String label, String action, int mouseX, int mouseY) {
        // 7 px padding on each side of the label.
        int w = font.width(label) + 14;
        int x = rightX - w;
        Ui.headerButton(g, font, x, y, w, label, Ui.Kind.SECONDARY, mouseX, mouseY);
        // Every header button is 14 px tall.
        hits.add(new Hit(x, y, x + w, y + 14, action, -1));
        // Leaves a 4 px gap before the next button.
        return x - 4;
    }

    // -- Page 0 : grille -------------------------------------------------

    private void renderGrid(GuiGraphics g, int y, int cols, int cellW, int mouseX, int mouseY) {
        // Draws the grid view: progress and medals, the optional tour bar, then the scrolling
        // cells (stamps, then postcards, then placeholders), each adding its hit.
        int found = stamps.size();
        int sy = y;
        // Page d'accueil : progression du voyageur.
        y = progress.render(g, font, left, y, right,
                TravelLogClient.discoveredCount(), total, cards.size(), mouseX, mouseY) + 4;
        if (progress.tip1 != null) { tip1 = progress.tip1; tip2 = progress.tip2; }
        // Medailles du voyageur, avec leur seuil.
        int mx = right - 6 - (3 * 30);
        for (int i = 0; i < 3; i++) {
            int x = mx + i * 30;
            boolean earned = badgeEarned(i);
            drawBadgeMedal(g, i, earned, x + 6, sy + 9, 13f);
            // Dark ink when earned, faded otherwise.
            CarnetUi.ink(g, font, BADGE_NUM[i], x + 14, sy + 5,
                    earned ? 0xFF3B2A1A : 0xFF7A6650);
            // A 28×14 hover box per medal.
            if (mouseX >= x && mouseX < x + 28 && mouseY >= sy + 1 && mouseY < sy + 15) {
                tip1 = badgeTip1[i];
                tip2 = badgeTip2[i];
            }
        }
        // Pionniers a cote des medailles.
        if (!pioneerLine.isEmpty())
            CarnetUi.ink(g, font, pioneerLine, mx - 8 - font.width(pioneerLine), sy + 5, 0xFFB08A10);

        // Une tournee officielle : X/Y sous l'en-tete.
        if (tourTotal > 0) y = renderTour(g, y, mouseX, mouseY) + 4;

        // The scroll band starts below everything drawn above and ends at the content bottom.
        scrollTop = y;
        scrollBottom = Ui.contentBottom(this);

        // The empty message replaces the grid only when there are neither stamps nor postcards, so
        // placeholders alone are never shown.
        if (found == 0 && cards.isEmpty()) {
            renderEmpty(g, mouseX, mouseY);
            return;
        }

        int nc = cards.size();
        // Row count is a ceiling division: 17 cells in 7 columns gives 3 rows and 3 × 50 = 150 px
        // of content.
        int cells = found + nc + emptyKinds.length;
        int rows = (cells + cols - 1) / cols;
        int contentH = rows * (CELL_H + 4);
        // Cells scrolled under the header are not hovered even if their rectangle reaches there.
        boolean inArea = mouseY >= scrollTop && mouseY < scrollBottom;

        // Clips drawing to the scroll band, with 2 px of slack for hover frames.
        g.enableScissor(left - 2, scrollTop, right + 2, scrollBottom);
        for (int idx = 0; idx < cells; idx++) {
            int r = idx / cols;
            int c = idx % cols;
            int x = left + c * (cellW + 4);
            int yy = scrollTop + r * (CELL_H + 4) - bar.offset;
            // Rows fully outside the band are skipped and add no hit.
            if (yy + CELL_H <= scrollTop || yy >= scrollBottom) continue;
            boolean hov = inArea && mouseX >= x && mouseX < x + cellW
                    && mouseY >= yy && mouseY < yy + CELL_H;
            float cx = x + cellW / 2f;

            if (idx < found) {
                // Tampon : bloc design centre, nom dessous.
                TravelLogSyncPacket.StampView s = stamps.get(idx);
                // Une case de papier, comme une page de carnet.
                CarnetUi.paper(g, x, yy, x + cellW, yy + CELL_H);
                if (hov) Hud.frame(g, x, yy, x + cellW, yy + CELL_H, Hud.accent());
                StampRenderer.drawStamp(g, s, cx, yy + 19f, 64, 32f);
                if (s.official()) CarnetUi.officialTag(g, font, x + 2, yy + 2);
                CarnetUi.ink(g, font, labels[idx], (int) cx - font.width(labels[idx]) / 2,
                        yy + CELL_H - 10, s.gone() ? 0xFF7A6650 : 0xFF3B2A1A);
                if (hov) {
                    tip1 = tips1[idx];
                    tip2 = tips2[idx];
                }
                // The hit is clipped to the band, so a partly hidden cell responds only in its
                // visible part.
                hits.add(new Hit(x, Math.max(yy, scrollTop), x + cellW,
                        Math.min(yy + CELL_H, scrollBottom), "page", idx));
            } else if (idx < found + nc) {
                // Carte postale : tampon d'encre dorée, même famille que le panorama.
                int ci = idx - found;
                int ink = 0xFFC9A54E;
                Ui.row(g, x, yy, x + cellW, yy + CELL_H, false, hov, ink);
                // Uses the same empty design as kind 6, tinted gold.
                StampRenderer.drawEmpty(g, 6, cx, yy + 19f, 64, 32f, ink);
                g.drawString(font, "\u2709", (int) cx - font.width("\u2709") / 2, yy + 15, ink, false);
                String l = cardLabels[ci];
                g.drawString(font, l, (int) cx - font.width(l) / 2, yy + CELL_H - 10, Hud.TEXT_GRAY, false);
                if (hov) {
                    tip1 = cardTips[ci];
                    tip2 = CARD_TIP2;
                }
                hits.add(new Hit(x, Math.max(yy, scrollTop), x + cellW,
                        Math.min(yy + CELL_H, scrollBottom), "postcard", ci));
            } else {
                // Case vide : un lieu a decouvrir, en pointilles.
                int k = emptyKinds[idx - found - nc];
                boolean off = k == OFFICIAL_SLOT; // tournee officielle : de l'or
                int ink = off ? 0xFFC9A227 : Hud.TEXT_DARK;
                Ui.row(g, x, yy, x + cellW, yy + CELL_H, false, hov, off ? 0xFFC9A227 : 0);
                // Official slots use design 6 in gold; other placeholders draw their own kind's
                // design.
                StampRenderer.drawEmpty(g, off ? 6 : k, cx, yy + 19f, 64, 32f, ink);
                g.drawString(font, "?", (int) cx - 2, yy + 15, ink, false);
                String l = emptyLabels[k];
                g.drawString(font, l, (int) cx - font.width(l) / 2, yy + CELL_H - 10, ink, false);
                if (hov) {
                    tip1 = emptyTips[k];
                    tip2 = off
                            ? "Suis la colonne doree, monte dessus et regarde la vue quelques secondes"
                            : "Va sur place (64 blocs) sans te teleporter";
                }
                // The "warps" action opens HUD page 4, whatever cell was clicked.
                hits.add(new Hit(x, Math.max(yy, scrollTop), x + cellW,
                        Math.min(yy + CELL_H, scrollBottom), "warps", idx));
            }
        }
        g.disableScissor();
        // Drawn after the clip is removed because the bar lies outside the panel's right edge.
        bar.render(g, right + 3, scrollTop, scrollBottom, contentH, mouseX, mouseY);
    }

    /**
     * Draws the tour strip with a text line and a progress bar, and returns the y below it.
     */
    private int renderTour(GuiGraphics g, int y, int mouseX, int mouseY) {
        int h = 18;
        CarnetUi.paper(g, left, y, right, y + h);
        boolean done = tourDone >= tourTotal;
        // Leaves 70 px on the right for the progress bar.
        String line = tourM.cut(font, tourLine, panelW - 12 - 70);
        CarnetUi.ink(g, font, line, left + 6, y + 5, done ? 0xFFB08A10 : 0xFF7A3E1A);
        // Barre de progression X/Y.
        int bx2 = right - 6, bx1 = bx2 - 64, by = y + 7;
        g.fill(bx1, by, bx2, by + 4, 0xFF7A6650);
        g.fill(bx1 + 1, by + 1, bx2 - 1, by + 3, 0xFFD8C9A6);
        // The long cast keeps the product from overflowing. Example: a 64 px bar has 62 px inside;
        // 3 of 8 done gives 62*3/8 = 23, so fx = bx1 + 24.
        int fx = bx1 + 1 + (int) ((long) (bx2 - bx1 - 2) * Math.min(tourDone, tourTotal) / Math.max(1, tourTotal));
        if (fx > bx1 + 1) g.fill(bx1 + 1, by + 1, fx, by + 3, 0xFFC9A227);
        if (mouseX >= left && mouseX < right && mouseY >= y && mouseY < y + h) {
            tip1 = tourTip1;
            tip2 = tourTip2;
        }
        return y + h;
    }

    /**
     * Empty-log message: an icon when space allows, a title, wrapped help text and a button to the
     * warp list.
     */
    private void renderEmpty(GuiGraphics g, int mouseX, int mouseY) {
        int cx = this.width / 2;
        String body = "Approche-toi a moins de 64 blocs d'un warp a pied, a cheval, "
                + "en train, en bateau ou en dirigeable : son tampon s'imprime ici. "
                + "Les elytres et la teleportation ne comptent pas.";
        int w = Math.min(panelW - 20, 300);
        // Splitting is redone only when the wrap width changes.
        if (w != emptyW) { emptyW = w; emptyLines = font.split(Component.literal(body), w); }
        // Height needed below the icon's centre: offsets and the button, plus 10 px per wrapped
        // line.
        int below = 43 + emptyLines.size() * 10 + 8 + 16;
        // Roughly centred in the band and at least 26 px below its top, but pushed up so the
        // button still fits above the bottom.
        int cy = Math.min(scrollTop + Math.max(26, (scrollBottom - scrollTop) / 2 - 40),
                scrollBottom - 2 - below);
        int y;
        // The icon is drawn only if its top half stays inside the band; otherwise the text starts
        // lower.
        if (cy - 24 >= scrollTop) {
            StampRenderer.drawEmpty(g, 6, cx, cy, 128, 46f, Hud.accentSoft());
            g.drawString(font, "\uD83D\uDCD6", cx - font.width("\uD83D\uDCD6") / 2, cy - 4, Hud.TEXT_GRAY, false);
            y = cy + 30;
        } else {
            // Without the icon the text block is placed against the bottom, but never above the
            // band's top.
            y = Math.max(scrollTop + 4, scrollBottom - 2 - (below - 30));
        }
        String t = "Ton carnet est vide";
        g.drawString(font, t, cx - font.width(t) / 2, y, Hud.TEXT_WHITE, false);
        y += 13;
        for (FormattedCharSequence line : emptyLines) { // FormattedCharSequence, pas Component
            g.drawString(font, line, cx - font.width(line) / 2, y, Hud.TEXT_GRAY, false);
            y += 10;
        }
        y += 8;
        String b = "\uD83E\uDded Voir les lieux a decouvrir";
        int bw = font.width(b) + 20;
        Ui.button(g, font, cx - bw / 2, y, bw, 16, b, Ui.Kind.PRIMARY, mouseX, mouseY);
        // Same "warps" action as the placeholder cells.
        hits.add(new Hit(cx - bw / 2, y, cx + bw / 2, y + 16, "warps", -1));
    }

    // -- Page 1 : page d'un tampon ---------------------------------------

    private void buildPage(int descW, int fw) {
        // Les textes de la page ne dependent que du tampon, des warps recus et des
        // largeurs : ils ne sont refaits que quand l'un d'eux change.
        Object warps = ClientRankData.getWarps();
        // All five inputs of the page texts must match the last build to skip it.
        if (pageBuiltIndex == pageIndex && pageBuiltVersion == builtVersion
                && pageBuiltWarps == warps && descW == pDescW && fw == pFactW) return;
        pFactW = fw;
        pageBuiltIndex = pageIndex;
        pageBuiltVersion = builtVersion;
        pageBuiltWarps = warps;
        pDescW = descW;
        pageCounter = "page " + (pageIndex + 1) + " / " + Math.max(1, stamps.size());
        // Requires pageIndex to be in range; renderPage returns early on an empty list and rebuild
        // clamps the index.
        TravelLogSyncPacket.StampView s = stamps.get(pageIndex);
        pName = s.name();
        // Un panorama officiel porte le nom de sa tournee.
        pOwner = s.official()
                ? "Panorama officiel \u00b7 " + (TravelLogClient.tourName().isEmpty()
                ? "la Capitale" : TravelLogClient.tourName())
                : "par " + s.ownerName();
        pDate = CarnetUi.full(s.at());
        // A gifted stamp says so instead of naming the arrival mode.
        pMode = s.gift() ? "offert a ton arrivee"
                : TravelLogClient.modeLabel(s)
                + (s.welcome() ? " \u00b7 encre de bienvenue" : "");
        pPioneer = s.pioneer() ? "un des 3 premiers voyageurs" : "";
        pDesc = "";
        pTravellers = "";
        // Postcards and vanished places never offer teleporting.
        pTeleport = !s.belvedere() && !s.gone();
        // Postcards are looked up among the belvederes and other stamps among the warps, by place
        // id; without a warp list both the description and the traveller count stay empty.
        WarpsListResponsePacket info = ClientRankData.getWarps();
        if (info != null) {
            if (s.belvedere()) {
                for (TravelLogSyncPacket.BelvedereView b : info.belvederes()) {
                    if (b.id().equals(s.placeId())) {
                        pDesc = b.description();
                        if (b.discoveries() > 0)
                            pTravellers = b.discoveries() + (b.discoveries() > 1
                                    ? " voyageurs l'ont decouvert" : " voyageur l'a decouvert");
                    }
                }
            } else {
                for (WarpsListResponsePacket.WarpView w : info.warps()) {
                    if (w.id().equals(s.placeId())) {
                        pDesc = w.description();
                        if (w.discoveries() > 0)
                            pTravellers = w.discoveries() + (w.discoveries() > 1
                                    ? " voyageurs l'ont decouvert" : " voyageur l'a decouvert");
                    }
                }
            }
        }
        // Overrides any description found above.
        if (s.gone()) pDesc = "Ce lieu a disparu depuis ton passage : le tampon reste dans ton carnet.";
        // Souvenirs replace owner, description and traveller count. Kinds 65 to 68 have their own
        // text, kind 68 shows ownerName as the chapter name, and any other souvenir kind gets the
        // default line.
        if (s.kind() >= 64) {
            pOwner = "Souvenir";
            pDesc = s.kind() == 65 ? "Trois jours de jeu dans la meme semaine."
                    : s.kind() == 67 ? "De retour au pays apres une longue absence."
                    : s.kind() == 66 ? "Tu as aide les habitants de ce village."
                    : s.kind() == 68 ? "Piste du chapitre « " + s.ownerName() + " »."
                    : "Tu etais au rendez-vous.";
            pTravellers = "";
        }
        // Wrap width is at least 40 px even when the page is very narrow.
        pDescLines = pDesc.isEmpty() ? List.of()
                : font.split(Component.literal(pDesc), Math.max(40, descW));
        pName = Ui.ellipsize(font, pName, descW);
        pOwner = Ui.ellipsize(font, pOwner, descW);
        pBelvOwner = pBelvOwner;
        pDate = pDate;
        pPioneer = pPioneer;
        pTravellers = pTravellers;
        pInk = pInk;
        // Shown between the arrows of the bottom bar.
        pCount = (pageIndex + 1) + " / " + stamps.size();
    }

    /** La ligne de balade ellipsisee, recoupee seulement quand sa source change. */
    private String travelLine(String src, int w) {
        // The reference comparison means a new string with equal content is still ellipsized
        // again.
        if (src != pLineSrc || w != pLineW) { pLineSrc = src; pLineW = w; pLine = Ui.ellipsize(font, src, w); }
        return pLine;
    }

    /**
     * Draws a two-page spread: photo and text on the left, the big stamp and facets on the right,
     * and a bottom bar for travel and page flips.
     */
    private void renderPage(GuiGraphics g, int y, int mouseX, int mouseY) {
        // The page view cannot show anything without stamps, so it falls back to the grid.
        if (stamps.isEmpty()) {
            mode = MODE_GRID;
            return;
        }
        int bottom = Ui.contentBottom(this) - 2;
        int x1 = left, x2 = right;
        int mid = (x1 + x2) / 2;
        int pageTop = y + 2;

        // Le carnet ouvert (reliure) : photo a gauche, facettes a droite.
        g.fill(x1 - 2, pageTop - 2, x2 + 2, bottom + 2, CarnetUi.cover());
        CarnetUi.paper(g, x1, pageTop, mid - 1, bottom);
        CarnetUi.paper(g, mid + 1, pageTop, x2, bottom);
        g.fill(mid - 1, pageTop, mid + 1, bottom, 0xFF8A7656);

        int lw = (mid - 1) - x1;
        int rx = mid + 1;
        int rw = x2 - rx;

        // Taille du tampon : bornee par la hauteur disponible et la largeur de la page droite.
        float stampGui = Math.max(40f, Math.min(64f, Math.min((bottom - pageTop - 40) - 6, rw * 0.42f)));
        float scx = rx + 10 + stampGui / 2f + 4f;
        float scy = pageTop + 8 + stampGui / 2f + 2f;
        // Les facettes commencent a droite du tampon.
        int fx = (int) (scx + stampGui / 2f + 12);
        int fw = x2 - 6 - fx;

        // The left page's text width and the facet width become part of the page cache key.
        buildPage(lw - 24, fw);
        TravelLogSyncPacket.StampView s = stamps.get(pageIndex);
        // Souvenirs get no photo, no postcard heading, and a disabled action button.
        final boolean ritual = s.kind() >= 64; // le souvenir n'a ni photo ni fiche

        // La photo laisse la place aux lignes de texte dessous.
        int textLines = 2 + Math.min(3, pDescLines.size()) + ((s.belvedere() && !ritual) ? 1 : 0);
        // The photo keeps 16:9 within the height left after the text. Example: 120 px of height
        // and a 200 px left page gives pw = min(176, 213) = 176 and ph = 99.
        int photoMaxH = (bottom - pageTop - 16) - textLines * 10;
        int pw = Math.max(48, Math.min(lw - 24, photoMaxH * 16 / 9));
        int ph = pw * 9 / 16;
        int px = x1 + (lw - pw) / 2;
        int py = pageTop + 8;
        // Cadre blanc pour un panorama, sombre pour les autres lieux.
        int frame = s.belvedere() ? 0xFFFFFFFF : 0xFF5A4630;
        g.fill(px - 2, py - 2, px + pw + 2, py + ph + 2, frame);

        // No texture for vanished places or stamps without a photo; a null from WarpImages also
        // falls back to the placeholder.
        ResourceLocation tex = (s.hasPhoto() && !s.gone()) ? WarpImages.get(s.placeId()) : null;
        if (tex != null) {
            // The whole 768×432 texture is scaled into the frame.
            g.blit(tex, px, py, pw, ph, 0f, 0f, 768, 432, 768, 432);
        } else {
            g.fill(px, py, px + pw, py + ph, 0xFFD8C9A6);
            String none = ritual ? "souvenir" : (s.gone() ? "lieu disparu" : "pas de photo");
            CarnetUi.ink(g, font, none, px + pw / 2 - font.width(none) / 2, py + ph / 2 - 4, 0xFF7A6650);
        }
        int ty = py + ph + 6;
        int tx = px;
        if (s.belvedere() && !ritual) {
            CarnetUi.ink(g, font, "CARTE POSTALE", tx, ty, 0xFF7A3E1A);
            ty += 11;
        }
        CarnetUi.ink(g, font, pName, tx, ty, 0xFF3B2A1A);
        ty += 10;
        CarnetUi.ink(g, font, pOwner, tx, ty, 0xFF3B2A1A);
        ty += 11;
        // Description lines stop once the next would pass the page bottom.
        for (int i = 0; i < pDescLines.size() && ty + 9 <= bottom - 2; i++, ty += 10) {
            ThemeScope.raw(true);
            g.drawString(font, pDescLines.get(i), tx, ty, 0xFF7A6650, false);
            ThemeScope.raw(false);
        }

        // Le tampon, en grand.
        StampRenderer.drawStamp(g, s, scx, scy, 128, stampGui);

        // Colonne de droite : les facettes de ce tampon.
        int fy = pageTop + 8;
        if (s.belvedere() && !ritual) {
            CarnetUi.ink(g, font, "Panorama", fx, fy, 0xFF7A3E1A);
            // Tampon trace du joueur créateur.
            if (pageM[0].stale(s, fw, 0L, 0L))
                pageM[0].set(Ui.ellipsize(font, "tampon de " + s.ownerName(), fw));
            CarnetUi.ink(g, font, pageM[0].get(), fx, fy + 10, 0xFF3B2A1A);
            fy += 24;
        }
        CarnetUi.ink(g, font, "Tamponne le", fx, fy, 0xFF7A6650);
        CarnetUi.ink(g, font, pageM[1].cut(font, pDate, fw), fx, fy + 10, 0xFF3B2A1A);
        fy += 24;
        CarnetUi.ink(g, font, ritual ? "Type" : (s.gift() ? "Tampon offert" : "Arrivee"), fx, fy, 0xFF7A6650);
        // The alpha byte is forced opaque because inkColor is combined here as a colour without
        // alpha.
        CarnetUi.ink(g, font, pageM[2].cut(font, pMode, fw), fx, fy + 10,
                0xFF000000 | (s.gift() || s.welcome() ? TravelLogClient.inkColor(s) : TravelLogClient.inkColor(s.mode(), false)));
        fy += 24;
        if (s.pioneer()) {
            CarnetUi.ink(g, font, "\u2605 Pionnier", fx, fy, 0xFFB08A10);
            CarnetUi.ink(g, font, pageM[3].cut(font, pPioneer, fw), fx, fy + 10, 0xFF3B2A1A);
            fy += 24;
        }
        // Skipped when it would crowd the bottom bar, which needs the last 44 px.
        if (!pTravellers.isEmpty() && fy + 10 < bottom - 44) {
            CarnetUi.ink(g, font, pageM[4].cut(font, pTravellers, fw), fx, fy, 0xFF7A6650);
            fy += 14;
        }
        if (fy + 10 < bottom - 44)
            CarnetUi.ink(g, font, pageM[5].cut(font, ritual ? "Souvenir : ne compte pas comme lieu"
                            : s.gift() ? "Compte dans ta collection" : "Encre = ta facon d'arriver", fw),
                    fx, fy, 0xFF7A6650);

        // Barre du bas : ligne de balade + Visiter + feuilletage.
        int by = bottom - 20;
        long cd = TravelLogClient.cooldownRemainingMs();
        // Souvenirs show nothing, postcards show NO_TP, and other stamps show the cooldown line.
        String l1 = ritual ? "" : s.belvedere() ? NO_TP : cooldown.line();
        CarnetUi.ink(g, font, travelLine(l1, rw - 14), rx + 7, by - 12, 0xFF7A6650);

        int ax2 = x2 - 7;
        // The next arrow sits 16 px left of the right margin, the page count left of it and the
        // previous arrow left of the count. The action button takes the rest, limited to 30..90
        // px.
        int nx = ax2 - 16, pxb = nx - 12 - font.width(pCount) - 16, aw = Math.max(30, Math.min(90, (pxb - (rx + 7) - 4)));
        // Checked in order: souvenir, postcard, vanished place, running cooldown, then Visit. Only
        // Guide and Visit add a hit.
        if (s.kind() >= 64) {
            Ui.button(g, font, rx + 7, by, aw, 16, "Souvenir", Ui.Kind.DISABLED, mouseX, mouseY);
        } else if (s.belvedere()) {
            // Jamais de Visiter sur une carte postale : on s'y rend, on ne s'y teleporte pas.
            Ui.button(g, font, rx + 7, by, aw, 16, "\uD83E\uDded Guider", Ui.Kind.SECONDARY, mouseX, mouseY);
            hits.add(new Hit(rx + 7, by, rx + 7 + aw, by + 16, "guide", pageIndex));
        } else if (!pTeleport) {
            Ui.button(g, font, rx + 7, by, aw, 16, "Lieu disparu", Ui.Kind.DISABLED, mouseX, mouseY);
        } else if (cd > 0) {
            Ui.button(g, font, rx + 7, by, aw, 16, cooldown.button(), Ui.Kind.DISABLED, mouseX, mouseY);
        } else {
            Ui.button(g, font, rx + 7, by, aw, 16, "Visiter", Ui.Kind.PRIMARY, mouseX, mouseY);
            hits.add(new Hit(rx + 7, by, rx + 7 + aw, by + 16, "visit", pageIndex));
        }
        // Les fleches ne s'allument que s'il y a encore une page de ce cote.
        boolean hasNext = pageIndex < stamps.size() - 1;
        boolean hasPrev = pageIndex > 0;
        Ui.button(g, font, nx, by, 16, 16, "\u25B6", hasNext ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mouseX, mouseY);
        if (hasNext) hits.add(new Hit(nx, by, nx + 16, by + 16, "next", -1));
        CarnetUi.ink(g, font, pCount, nx - 6 - font.width(pCount), by + 4, 0xFF3B2A1A);
        Ui.button(g, font, pxb, by, 16, 16, "\u25C0", hasPrev ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mouseX, mouseY);
        if (hasPrev) hits.add(new Hit(pxb, by, pxb + 16, by + 16, "prev", -1));
    }

    // -- Page 2 : distinctions ------------------------------------------

    /** Vrai si la medaille du voyageur {@code i} est obtenue. */
    private boolean badgeEarned(int i) {
        // Earned when the server's badge map has a count above 0 for that id.
        return ClientRankData.getOwnEventBadges().getOrDefault(BADGE_IDS[i], 0) > 0;
    }

    /** Les paliers du carnet (seuils de TravelMilestones selon le total). */
    private void buildPaliers(int counted, int total) {
        // Fills palierTh for this total; a threshold of 0 or less means the server has too few
        // places for that level.
        TravelMilestones.thresholds(total, palierTh);
        for (int i = 0; i < palierTh.length; i++) {
            boolean earned = palierEarned(i);
            int t = palierTh[i];
            palierTip1[i] = "Palier " + TravelMilestones.NAMES[i] + (earned ? "  \u2714" : "");
            palierTip2[i] = t > 0
                    ? (t + " lieux tamponnes (offerts compris) · couverture " + CarnetUi.COVER_NAMES[i])
                    : "Pas de palier a cette hauteur : le serveur manque encore de lieux";
            // Progress is capped at the threshold, and levels without a threshold show a dash.
            palierState[i] = earned ? "\u2714 obtenu" : (t > 0 ? Math.min(counted, t) + " / " + t : "\u2014");
        }
    }

    private boolean palierEarned(int i) {
        // Same rule as badgeEarned, for the log's palier badges.
        return ClientRankData.getOwnEventBadges().getOrDefault(TravelMilestones.BADGES[i], 0) > 0;
    }

    /**
     * Medaille du voyageur {@code i} dessinee dans une case carree de cote
     * {@code size}. Renvoie toujours {@code true}.
     */
    public static boolean drawBadgeMedalBox(GuiGraphics g, int i, boolean earned,
            int x, int y, int size) {
        // Centres the medal in the box at 90% of its side.
        drawBadgeMedal(g, i, earned, x + size / 2f, y + size / 2f, size * 0.9f);
        return true;
    }

    /**
     * Le rendu des medailles du voyageur : son tampon si elle est obtenue, une
     * case en pointilles sinon.
     */
    private static void drawBadgeMedal(GuiGraphics g, int i, boolean earned, float cx, float cy, float size) {
        // Earned medals draw a design from a fixed seed per medal, so each one looks the same
        // every frame; unearned medals draw a dashed empty outline.
        if (earned) {
            StampRenderer.drawDesign(g, 765408L + i, BADGE_SHAPES[i], BADGE_ICONS[i],
                    BADGE_INKS[i], i == 2, null, null, cx, cy, 48, size, false);
        } else {
            StampRenderer.drawEmpty(g, i == 0 ? 4 : (i == 1 ? 6 : 4), cx, cy, 48, size, Hud.TEXT_DARK);
        }
    }

    /**
     * Distinctions view: three traveller medals, the five paliers, the pioneer line, then the five
     * peace-judge badges.
     */
    private void renderDistinctions(GuiGraphics g, int y, int mouseX, int mouseY) {
        // -- Medailles du voyageur ---------------------------------------
        y = Ui.section(g, font, left, y, panelW, distTitle);
        // Three equal columns, one per medal.
        int colW = panelW / 3;
        for (int i = 0; i < 3; i++) {
            int x = left + i * colW;
            boolean earned = badgeEarned(i);
            Ui.row(g, x + 2, y, x + colW - 2, y + 62, false, false, earned ? 0xFFC9A227 : 0);
            // Fond de papier sous une medaille obtenue.
            if (earned) {
                CarnetUi.paper(g, x + 8, y + 5, x + 46, y + 43);
            }
            drawBadgeMedal(g, i, earned, x + 27, y + 24, 30);
            int tx = x + 52;
            g.drawString(font, distM[i].cut(font, BADGE_NAMES[i], colW - 58), tx, y + 8,
                    earned ? Hud.TEXT_WHITE : Hud.TEXT_GRAY, false);
            g.drawString(font, BADGE_LIEUX[i], tx, y + 19, Hud.TEXT_DARK, false);
            String st = badgeState[i];
            g.drawString(font, st, tx, y + 30, earned ? 0xFF3FB86A : Hud.TEXT_GRAY, false);
            // The bar fills with onSite over the threshold, capped at full; earned medals show no
            // bar.
            if (!earned) {
                Hud.theme().progress(g, x + 8, y + 50, colW - 18, 4,
                        Math.min(1f, (float) onSite / BADGE_AT[i]), Hud.accent());
            }
        }
        // The medal rows are 62 px tall plus a 6 px gap.
        y += 62 + 6;

        // -- Les paliers du carnet ---------------------------------------
        y = renderPaliers(g, y, mouseX, mouseY);

        // -- Pionnier ------------------------------------------------------
        Ui.hint(g, font, left + 2, y, distPioneerM.cut(font, distPioneer, panelW - 4));
        y += 14;

        // -- Juge de paix : les 5 medailles -------------------------------
        y = Ui.section(g, font, left, y, panelW, "JUGE DE PAIX — VALIDATIONS ACCEPTEES");
        Map<String, Integer> own = ClientRankData.getOwnEventBadges();
        // The peace-judge badges share the width equally.
        int jw = panelW / JUGE.length;
        for (int i = 0; i < JUGE.length; i++) {
            int x = left + i * jw;
            // Read from the same badge map as the other medals.
            boolean earned = own.getOrDefault(JUGE[i], 0) > 0;
            BadgeIcons.draw(g, JUGE[i], x + jw / 2 - 12, y, 24, earned);
            String l = jugeM[i].cut(font, BadgeIcons.label(JUGE[i], earned), jw - 4);
            g.drawString(font, l, x + jw / 2 - font.width(l) / 2, y + 27,
                    earned ? Hud.TEXT_WHITE : Hud.TEXT_DARK, false);
            if (mouseX >= x && mouseX < x + jw && mouseY >= y && mouseY < y + 36) {
                tip1 = BadgeIcons.label(JUGE[i], earned);
                tip2 = BadgeIcons.description(JUGE[i], earned);
            }
        }
    }

    /**
     * Les 5 paliers du carnet en bandeau, offerts compris, avec une barre de
     * progression pour ceux qui restent. Renvoie le y suivant.
     */
    private int renderPaliers(GuiGraphics g, int y, int mouseX, int mouseY) {
        y = Ui.section(g, font, left, y, panelW, "PALIERS DU CARNET — OFFERTS COMPRIS");
        // Five columns, one per palier.
        int n = 5, cw = panelW / n;
        // Bars use the live discovered count, while the state text was built from the count at the
        // last rebuild.
        int all = TravelLogClient.discoveredCount();
        for (int i = 0; i < n; i++) {
            int x = left + i * cw;
            boolean earned = palierEarned(i);
            // Medaille du palier, pleine si obtenue.
            CarnetUi.drawPalierMedal(g, i, earned, x + 13, y + 11, 20f);
            g.drawString(font, palierM[i].cut(font, TravelMilestones.NAMES[i], cw - 28), x + 26, y + 2,
                    earned ? Hud.TEXT_WHITE : Hud.TEXT_GRAY, false);
            g.drawString(font, palierState[i], x + 26, y + 12, earned ? 0xFF3FB86A : Hud.TEXT_DARK, false);
            if (!earned && palierTh[i] > 0) {
                Hud.theme().progress(g, x + 4, y + 24, cw - 10, 3,
                        Math.min(1f, (float) all / palierTh[i]), CarnetUi.COVERS[i] & 0xFFFFFF);
            }
            if (mouseX >= x && mouseX < x + cw && mouseY >= y && mouseY < y + 28) {
                tip1 = palierTip1[i];
                tip2 = palierTip2[i];
            }
        }
        // 28 px of row plus a 4 px gap.
        return y + 28 + 4;
    }

    // -- Interactions -----------------------------------------------------

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Always returns true, so the wheel never reaches the base screen.
        if (help.mouseScrolled(sy)) return true;
        // In the page view, scrolling down (negative sy) goes to the next page.
        if (mode == MODE_GRID) bar.scroll(sy, 16);
        else if (mode == MODE_PAGE) flip(sy < 0 ? 1 : -1);
        else if (mode == MODE_MAP) map.scroll(sy);
        else if (mode == MODE_CHAP) chapter.scroll(sy);
        return true;
    }

    private void flip(int d) {
        // Clamps instead of wrapping: flipping past either end stays on the first or last page.
        int n = stamps.size();
        if (n == 0) return;
        pageIndex = Math.max(0, Math.min(n - 1, pageIndex + d));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // The help overlay, tab bar, scrollbar and chapter view get the click before the hit list.
        if (help.mouseClicked(mx, my, btn)) return true;
        int tab = Hud.tabAt(this, mx, my);
        if (tab >= 0) {
            // Tab 11 is this screen's own tab (the one render passes to renderTabs): it returns to
            // the grid top instead of reopening the screen.
            if (tab != 11) ClientRankData.openHudPage(tab);
            else { mode = MODE_GRID; bar.offset = 0; }
            return true;
        }
        // The scrollbar is checked first in grid mode so dragging its thumb is not taken as a cell
        // click.
        if (mode == MODE_GRID && bar.mouseClicked(mx, my, btn)) return true;
        if (mode == MODE_CHAP && chapter.mouseClicked(mx, my, btn)) return true;
        // Bounds are inclusive and the first matching hit wins. Any match consumes the click, even
        // when its action does nothing.
        for (Hit h : hits) {
            if (mx < h.x1() || mx > h.x2() || my < h.y1() || my > h.y2()) continue;
            switch (h.action()) {
                case "back" -> mode = MODE_GRID;
                case "dist" -> mode = MODE_DIST;
                case "map" -> mode = MODE_MAP;
                case "chap" -> { mode = MODE_CHAP; ChapterClient.request(); }
                case "postcard" -> {
                    // Checked again because `cards` may have been rebuilt since the frame that
                    // recorded the hit.
                    if (h.index() >= 0 && h.index() < cards.size()) {
                        TravelLogClient.guide(cards.get(h.index()).id());
                        onClose();
                    }
                }
                case "guide_near" -> {
                    // The map turns the hit index into a place id, or null when there is none.
                    UUID id = map.placeAt(h.index());
                    if (id != null) { TravelLogClient.guideApprox(id); onClose(); }
                }
                case "guide_week" -> {
                    TravelLogSyncPacket.MapPlaceView wk = TravelLogClient.weekly();
                    if (wk != null) { TravelLogClient.guideApprox(wk.id()); onClose(); }
                }
                case "help" -> help.open("Carnet de voyage : comment ca marche ?", helpLines());
                // The current screen is handed to BelvedereScreen.
                case "belvedere" -> { if (minecraft != null) minecraft.setScreen(new BelvedereScreen(this)); }
                // Opens the clicked stamp's page directly.
                case "page" -> { pageIndex = h.index(); mode = MODE_PAGE; }
                case "warps" -> ClientRankData.openHudPage(4);
                case "next" -> flip(1);
                case "prev" -> flip(-1);
                case "visit" -> {
                    // Out-of-range indexes do nothing. Otherwise the visit request is sent and the
                    // log closes.
                    if (h.index() < 0 || h.index() >= stamps.size()) { } else {
                        PacketDistributor.sendToServer(new VisitWarpPacket(stamps.get(h.index()).placeId()));
                        onClose(); // on est teleporte : on referme tout
                    }
                }
                case "guide" -> {
                    if (h.index() >= 0 && h.index() < stamps.size()) {
                        TravelLogClient.guide(stamps.get(h.index()).placeId());
                        onClose();
                    }
                }
                default -> {}
            }
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // Drags go to the scrollbar first and reach the chapter only if the scrollbar declines.
        if (help.mouseDragged(mx, my, btn)) return true;
        if (bar.mouseDragged(mx, my, btn) || chapter.mouseDragged(mx, my, btn)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (help.mouseReleased(btn)) return true;
        // The non-short-circuit | makes both the scrollbar and the chapter see every release, so
        // neither stays in a dragging state.
        if (bar.mouseReleased(btn) | chapter.mouseReleased(btn)) return true;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        // The help overlay gets keys first, so Escape closes it before leaving a view.
        if (help.keyPressed(k)) return true;
        // La touche du HUD passe a la page suivante. « Echap » remonte d'abord a
        // la grille avant de fermer le carnet.
        if (RankKeyBindings.matchesRankKey(k, sc)) {
            // Moves to the HUD page after this screen's page 11.
            ClientRankData.openHudPage(Hud.nextPage(11));
            return true;
        }
        if (k == GLFW.GLFW_KEY_ESCAPE) {
            // Escape steps back to the grid from any other view, and only closes the log from the
            // grid.
            if (mode != MODE_GRID) { mode = MODE_GRID; return true; }
            onClose();
            return true;
        }
        // Arrow keys flip pages in the page view only.
        if (mode == MODE_PAGE && (k == GLFW.GLFW_KEY_RIGHT || k == GLFW.GLFW_KEY_LEFT)) {
            flip(k == GLFW.GLFW_KEY_RIGHT ? 1 : -1);
            return true;
        }
        return super.keyPressed(k, sc, mod);
    }

}
