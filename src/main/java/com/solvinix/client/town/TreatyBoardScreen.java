/*
 * Builds and draws a scrollable HUD page listing the treaties between villages, taken from the
 * last board packet held by DiplomacyClient, plus an optional relations map. render lays out the
 * geometry, then calls rebuild only when a revision counter, the width, the filter, the mine-only
 * toggle or the 20-second age has changed. rebuild flattens the packet into parallel row arrays
 * and map run arrays, which render, drawTie and mapFills then only read. The filter choice and the
 * mine-only toggle are static, so every instance shares them and they survive closing the page.
 * Clicks map kit hit zones back to action ids that either change those statics or call
 * DiplomacyClient.
 */
package com.solvinix.client.town;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.Hud;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.client.hud.HudBatch;
import com.solvinix.network.town.BourgTreatiesPacket;
import com.solvinix.network.town.BourgWarPacket;
import com.solvinix.network.town.TownDiplomacyReceiver;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * HUD page « ⚖ Traites »: the public board of pacts, rivalries, wars,
 * truces and statuses between villages, readable by everyone, with a
 * small relations map on the right when the width allows.
 */
public class TreatyBoardScreen extends Screen {

    /**
     * Serves as both the screen title and the key used to register and look up this extra HUD
     * page.
     */
    public static final String LABEL = "⚖ Traites";

    // --- Filters ---
    private static final String[] FILTERS = {"Tout", "Pactes", "Rivalites", "Guerres", "Treves"};
    /**
     * Index into FILTERS: 0 shows every section, 1 to 4 pick one, and 3 also brings the status
     * section. Being static, it persists between openings and is shared by all instances.
     */
    private static int filter;
    /**
     * When true, only lines the packet flags as mine are listed and mapped, and the status section
     * is hidden.
     */
    private static boolean mineOnly;

    // --- Kinds of lines ---
    private static final int K_PACT = 0, K_RIVALRY = 1, K_WAR = 2,
            K_TRUCE = 3, K_STATUS = 4;
    /**
     * The KIND_* arrays are indexed by the K_ constants, so their order must stay pact, rivalry,
     * war, truce, status.
     */
    private static final String[] KIND_TITLE =
            {"PACTES", "RIVALITES", "GUERRES", "TREVES", "STATUTS"};
    private static final String[] KIND_GLYPH = {"⛨", "✦", "⚔", "⚐", "⚑"};
    /**
     * Colour of the glyph drawn between the two seals of a tie.
     */
    private static final int[] KIND_COLOR =
            {0xFFB08A10, 0xFF9E2B25, 0xFFB0302A, 0xFF8A8270, 0xFFB0302A};
    /**
     * Colour of the rule under a section header, and of the left marker on the viewer's own rows.
     */
    private static final int[] KIND_RULE =
            {0xFFC9A227, 0xFF9E2B25, 0xFFB0302A, 0xFFE8E0CC, 0xFFB8A27A};

    // --- Toggle and action labels, click action ids ---
    private static final String MINE = "mes relations";
    private static final String OPEN = "Ouvrir le registre";
    private static final String CLAIM = "Recuperer";
    /**
     * Action ids stored with each kit hit zone and dispatched in mouseClicked; A_FILTER carries
     * the filter index as its argument.
     */
    private static final int A_FILTER = 1, A_MINE = 2, A_OPEN = 3, A_CLAIM = 4;

    /**
     * Ties are ROW_H pixels tall and headers 18. MAX_ROWS caps both kinds together, and rows past
     * the cap are simply not added.
     */
    private static final int ROW_H = 14, MAX_ROWS = 96;

    // --- Small map (arrondi 500 blocs) ---
    private static final int MAP_W = 150;
    /**
     * Caps on merged line runs and on town nodes; once either is full, further entries are not
     * recorded.
     */
    private static final int MAX_PTS = 3000, MAX_TOWNS = 64;

    // --- Build state ---
    private final RegisterKit kit = new RegisterKit();
    private final ScrollBar bar = new ScrollBar();
    /**
     * Snapshot of the inputs used by the last rebuild, which render compares against current
     * values. The -1 starts, and MIN_VALUE for battles, force the first rebuild.
     */
    private int builtRev = -1;
    private int builtW = -1;
    private int builtFilter = -1;
    private int builtDiploRev = -1;
    /**
     * Total pixel height of all rows, passed to the scroll bar.
     */
    private int contentH;
    private int builtBattleRev = Integer.MIN_VALUE;
    private boolean builtMine;
    /**
     * Wall-clock time of the last rebuild. Rows hold relative times such as "fin dans", so they
     * are rebuilt at least every 20 seconds.
     */
    private long builtAt;

    // rows: a header (single text) or a tie (seal A, glyph, seal B, state, tip)
    private int nRows;
    /**
     * Parallel arrays indexed by row number, filled in order by head and tie over the range 0 to
     * nRows.
     */
    private final boolean[] isHead = new boolean[MAX_ROWS];
    private final int[] rKind = new int[MAX_ROWS];
    /**
     * rA and rB are seal colours derived from the background colour, rA2 and rB2 from the
     * foreground colour. An rB of 0 marks a single-party row.
     */
    private final int[] rA = new int[MAX_ROWS], rA2 = new int[MAX_ROWS];
    private final int[] rB = new int[MAX_ROWS], rB2 = new int[MAX_ROWS];
    /**
     * rBx is the offset of the second seal from px+3. rStateX is the left edge of the
     * right-aligned state text. Both are relative to the list's left edge.
     */
    private final int[] rBx = new int[MAX_ROWS], rStateX = new int[MAX_ROWS];
    private final String[] rNameA = new String[MAX_ROWS];   // header rows keep their title here
    private final String[] rNameB = new String[MAX_ROWS];
    private final String[] rState = new String[MAX_ROWS];
    private final String[] rTip = new String[MAX_ROWS];
    private final boolean[] rMine = new boolean[MAX_ROWS];
    /**
     * The full panel width, or only the part left of the map strip when the map is shown.
     */
    private int listW;

    // Bandeau d'action : tes reponses en attente, le coffre a recuperer
    private String pendingLine = "", claimLine = "", emptyLine = "";

    // Small map (filled at build, drawn in mapFills)
    private int nPts, nTowns;
    /**
     * ptX/ptY and tX/tY are stored relative to this origin. render sets these before any rebuild,
     * because buildMap scales the map to mapW and mapH.
     */
    private int mapX0, mapY0, mapW, mapH;
    /**
     * Each entry is one filled rectangle of merged line pixels, with its colour.
     */
    private final int[] ptX = new int[MAX_PTS], ptY = new int[MAX_PTS],
            ptC = new int[MAX_PTS], ptW = new int[MAX_PTS], ptH = new int[MAX_PTS];
    /**
     * Holds the graphics context only while HudBatch runs mapSection; it is null otherwise.
     */
    private GuiGraphics mapG;
    /**
     * A single Runnable created once and passed to HudBatch.run on every frame.
     */
    private final Runnable mapSection = this::mapFills;
    private final int[] tX = new int[MAX_TOWNS], tY = new int[MAX_TOWNS],
            tC = new int[MAX_TOWNS];
    private final String[] tName = new String[MAX_TOWNS];
    /**
     * Midpoints of ongoing war links, where a sword glyph is drawn over the map.
     */
    private final int[] swordX = new int[MAX_ROWS], swordY = new int[MAX_ROWS];
    private int nSwords;
    /**
     * Flipping this forces a rebuild, since listW and the map contents depend on it.
     */
    private boolean showMap;

    public TreatyBoardScreen() { super(Component.literal(LABEL)); bar.paper = true; }

    /**
     * At client setup, enqueueWork defers to the main thread, which installs the diplomacy
     * receiver and adds the page to the HUD under "Communaute" with a factory for new instances.
     */
    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}
        @SubscribeEvent
        public static void onSetup(FMLClientSetupEvent event) {
            event.enqueueWork(() -> {
                TownDiplomacyReceiver.set(DiplomacyClient.RECEIVER);
                Hud.registerExtra("Communaute", LABEL, TreatyBoardScreen::new);
            });
        }
    }

    /**
     * The game keeps running while the page is open. The default background is suppressed because
     * render draws Hud.renderBackdrop instead.
     */
    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    /**
     * Runs on each opening or resize: asks for the current board and clears builtW, so the next
     * render rebuilds even if nothing else changed.
     */
    @Override
    protected void init() {
        super.init();
        DiplomacyClient.requestBoard();
        builtW = -1;
    }

    /**
     * Index of this page among the HUD pages; it may be negative, which keyPressed handles.
     */
    private static int page() { return Hud.extraPage(LABEL); }

    // ------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------

    private void rebuild(int w, long now) {
        builtRev = DiplomacyClient.boardRev();
        builtDiploRev = DiplomacyClient.rev();
        builtBattleRev = BattleClient.rev();
        builtW = w;
        builtFilter = filter;
        builtMine = mineOnly;
        builtAt = now;
        // Only the counters are reset; the arrays are overwritten in place rather than cleared.
        nRows = 0; nPts = 0; nTowns = 0; nSwords = 0;
        BourgTreatiesPacket b = DiplomacyClient.board();
        // the small map takes its strip on the right of the section when
        // the width allows (>= 520)
        listW = showMap ? w - MAP_W - 8 : w;

        if (b != null) {
            if (filter == 0 || filter == 1) pacts(b, now);
            if (filter == 0 || filter == 2) rivals(b);
            if (filter == 0 || filter == 3) wars(b, now);
            if (filter == 0 || filter == 4) truces(b, now);
            // Statuses go with the wars filter.
            if (filter == 0 || filter == 3) statuses(b, now);
            if (showMap) buildMap(b);
        }
        // Contenu sous le bandeau
        contentH = 0;
        // Example: one header and three ties give 18 + 3*14 + 6 = 66 pixels.
        for (int i = 0; i < nRows; i++) contentH += isHead[i] ? 18 : ROW_H;
        contentH += 6;

        // Example: 1 gives "1 reponse t'attend ...", and 3 gives "3 reponses t'attendent ...". The
        // width leaves room for the OPEN button plus margins.
        int pending = DiplomacyClient.pending();
        pendingLine = pending > 0
                ? Ui.ellipsize(font, pending + (pending > 1
                ? " reponses t'attendent" : " reponse t'attend")
                        + " : pactes, declarations, creneaux, appels.",
                        listW - kit.buttonW(OPEN) - 12)
                : "";
        // The claim banner appears only for the owner of the viewer's village, and only when there
        // are war-chest claims.
        BourgWarPacket mine = DiplomacyClient.state();
        claimLine = mine != null && mine.viewerIsOwner() && !mine.claims().isEmpty()
                ? Ui.ellipsize(font, "Coffre de guerre a recuperer : "
                        + DiplomacyClient.basketLine(mine.claims()),
                        listW - kit.buttonW(CLAIM) - 12) : "";
        // Three cases: board not received yet, nothing for the viewer in mine-only mode, or no
        // treaties at all.
        emptyLine = Ui.ellipsize(font, b == null
                ? "Lecture du tableau des traites... (ou pas encore ouvert sur ce serveur)"
                : mineOnly
                ? "Aucun traite te concernant pour l'instant."
                : "Aucun traite entre villages pour l'instant : la paix regne.", listW);
    }

    /**
     * Adds a section header with the kind and its count, and returns whether the section should be
     * filled. Under "Tout" an empty section is skipped entirely; under a single filter its header
     * stays, as in "PACTES (0)". It also returns false once the row cap is reached, which ends the
     * section.
     */
    private boolean head(int kind, int count) {
        if (count == 0 && filter == 0) return false;
        if (nRows >= MAX_ROWS) return false;
        int h = nRows++;
        isHead[h] = true;
        rKind[h] = kind;
        rNameA[h] = KIND_TITLE[kind] + " (" + count + ")";
        return true;
    }

    /**
     * Appends one tie row and precomputes its whole layout. A null bName makes a single-party row:
     * no second seal, and the first name gets the full name width.
     */
    private void tie(int kind, boolean mine, String a, int aBg, int aFg, String bName,
                     int bBg, int bFg, String state, String tip) {
        if (nRows >= MAX_ROWS) return;
        int i = nRows++;
        isHead[i] = false;
        rKind[i] = kind;
        rMine[i] = mine;
        // Empty tooltips become null, so the row shows no tooltip.
        rTip[i] = tip == null || tip.isEmpty() ? null : tip;
        rA[i] = DiplomacyClient.seal(aBg, a);
        // Appending '#' to the name, with the foreground colour, gives a separate colour for the
        // seal's inner square.
        rA2[i] = DiplomacyClient.seal(aFg, a + '#');
        rB[i] = bName == null ? 0 : DiplomacyClient.seal(bBg, bName);
        rB2[i] = bName == null ? 0 : DiplomacyClient.seal(bFg, bName + '#');
        // The state is capped at a third of the list width, and never below 40 pixels.
        rState[i] = Ui.ellipsize(font, state, Math.max(40, listW / 3));
        int stateW = font.width(rState[i]);
        // Width left for names after margins, seal, glyph gaps and the state. Example: listW 600
        // with a 100-pixel state gives 600-4-100-8-12-14-12 = 450, so each of two names gets up to
        // 225 pixels, never less than 24.
        int names = listW - 4 - stateW - 8 - 12 - 14 - 12;
        rNameA[i] = Ui.ellipsize(font, DiplomacyClient.name(a), Math.max(24, bName == null ? names : names / 2));
        rNameB[i] = bName == null ? "" : Ui.ellipsize(font, DiplomacyClient.name(bName), Math.max(24, names / 2));
        // 12 covers seal A and its gap, then name A, 4 pixels, the glyph and 4 more, so seal B
        // starts right after. drawTie relies on this offset to place the glyph and the second
        // name.
        rBx[i] = 12 + font.width(rNameA[i]) + 4 + font.width(KIND_GLYPH[kind]) + 4;
        rStateX[i] = listW - stateW - 4;
    }

    /**
     * Counting first lets the header show the number before the rows. Both loops apply the same
     * mine-only test, so the count and the rows agree.
     */
    private void pacts(BourgTreatiesPacket b, long now) {
        int n = 0;
        for (BourgTreatiesPacket.PactLine l : b.pacts()) {
            if (mineOnly && !l.mine()) continue;
            n++;
        }
        if (!head(K_PACT, n)) return;
        for (BourgTreatiesPacket.PactLine l : b.pacts()) {
            if (mineOnly && !l.mine()) continue;
            // State 1 shows the notice countdown, state 2 dormancy, and any other value the
            // alliance age.
            String st = l.state() == 1
                    ? "rupture · fin dans " + DiplomacyClient.left(l.noticeEndsAt(), now)
                    : l.state() == 2
                    ? "en sommeil" : "allies depuis " + DiplomacyClient.age(l.since(), now);
            tie(K_PACT, l.mine(), l.nameA(), l.bgA(), l.fgA(), l.nameB(), l.bgB(), l.fgB(), st,
                    "Pacte d'entraide defensif.");
        }
    }

    private void rivals(BourgTreatiesPacket b) {
        int n = 0;
        for (BourgTreatiesPacket.RivalLine l : b.rivals()) {
            if (mineOnly && !l.mine()) continue;
            n++;
        }
        if (!head(K_RIVALRY, n)) return;
        for (BourgTreatiesPacket.RivalLine l : b.rivals()) {
            if (mineOnly && !l.mine()) continue;
            // The level is clamped to 0..5 before indexing FERVOUR, so out-of-range levels show
            // the nearest end.
            tie(K_RIVALRY, l.mine(), l.nameA(), l.bgA(), l.fgA(), l.nameB(), l.bgB(), l.fgB(),
                    BourgRivalPage.FERVOUR[Math.max(0, Math.min(5, l.level()))],
                    "Rivalite pour rire : joutes, ferveur, Fanion.");
        }
    }

    private void wars(BourgTreatiesPacket b, long now) {
        int n = 0;
        for (BourgTreatiesPacket.WarLine l : b.wars()) {
            if (mineOnly && !l.mine()) continue;
            n++;
        }
        if (!head(K_WAR, n)) return;
        for (BourgTreatiesPacket.WarLine l : b.wars()) {
            if (mineOnly && !l.mine()) continue;
            // A negative warId forces case 8, which falls to "declinee" whatever the outcome.
            // Outcomes 1 to 7 are finished wars, shown with their final score winsA-winsD.
            String s = switch (l.warId() < 0 ? 8 : l.outcome()) {
                // Example: with no live battle, winsA 2, winsD 1 and a future nextBattleAt give
                // "2-1 · bataille ...". When both times are past, the state is just "2-1".
                case 0 ->
                    // ongoing war: live battle line if any, else next battle or deadline
                    BattleClient.liveLine(l.warId(), false) != null
                            ? BattleClient.liveLine(l.warId(), false)
                            + " · campagne " + l.winsA() + '-' + l.winsD()
                            : l.winsA() + "-" + l.winsD()
                            + (l.nextBattleAt() > now
                            ? " · bataille " + RelationsWar.when(l.nextBattleAt())
                            : l.deadline() > now
                            ? " · fin dans " + DiplomacyClient.left(l.deadline(), now) : "");
                case 1 -> "paix blanche " + l.winsA() + '-' + l.winsD();
                case 2 ->
                    "victoire de " + DiplomacyClient.name(l.nameA()) + ' ' + l.winsA() + '-' + l.winsD();
                case 3 ->
                    "victoire de " + DiplomacyClient.name(l.nameD()) + ' ' + l.winsA() + '-' + l.winsD();
                case 4 ->
                    DiplomacyClient.name(l.nameA()) + " s'est rendu";
                case 5 ->
                    DiplomacyClient.name(l.nameD()) + " s'est rendu";
                case 6 -> "annulee";
                case 7 ->
                    "forfait de " + DiplomacyClient.name(l.nameA());
                default -> "declinee";
            };
            // Retribution wars get a prefix. The suffix is the chest line, or " · honneur" when
            // there is none.
            String st = (l.retribution() ? "Retribution · " : "") + s
                    + (DiplomacyClient.nz(l.chestLine()).isEmpty()
                    ? " · honneur" : " · " + DiplomacyClient.nz(l.chestLine()));
            // The tooltip prefers the report, then the quoted motive, then nothing. The chest line
            // is appended in every case where it is present.
            String tip = DiplomacyClient.nz(l.report()).isEmpty()
                    ? (DiplomacyClient.nz(l.motive()).isEmpty() ? null : "Motif : « " + l.motive() + " »")
                    : l.report();
            if (!DiplomacyClient.nz(l.chestLine()).isEmpty())
                tip = (tip == null ? "" : tip + " · ") + DiplomacyClient.nz(l.chestLine());
            tie(K_WAR, l.mine(), l.nameA(), l.bgA(), l.fgA(), l.nameD(), l.bgD(), l.fgD(), st, tip);
        }
    }

    private void truces(BourgTreatiesPacket b, long now) {
        int n = 0;
        for (BourgTreatiesPacket.TruceLine l : b.truces()) {
            if (mineOnly && !l.mine()) continue;
            n++;
        }
        if (!head(K_TRUCE, n)) return;
        for (BourgTreatiesPacket.TruceLine l : b.truces()) {
            if (mineOnly && !l.mine()) continue;
            // Truces carry no colours (-1). A negative bourgB means a truce against everyone,
            // shown with "contre tous" as the second party.
            tie(K_TRUCE, l.mine(), l.nameA(), -1, -1,
                    l.bourgB() < 0 ? "contre tous" : l.nameB(), -1, -1,
                    "fin dans " + DiplomacyClient.left(l.until(), now),
                    l.bourgB() < 0 ? "Le vaincu est protege contre tous."
                            : "Personne ne peut declarer la guerre a l'autre.");
        }
    }

    /**
     * Statuses list single villages, so they are never marked mine and have no second seal.
     */
    private void statuses(BourgTreatiesPacket b, long now) {
        // statuses concern everyone: hidden only in "mes relations" mode
        if (mineOnly || b.statuses().isEmpty()) return;
        if (!head(K_STATUS, b.statuses().size())) return;
        for (BourgTreatiesPacket.StatusLine l : b.statuses()) {
            String s = switch (l.kind()) {
                case 0 -> "banniere levee dans "
                        + DiplomacyClient.left(l.until(), now);
                case 1 -> "⚔ banniere de guerre levee";
                case 2 ->
                        "Parjure · encore " + DiplomacyClient.left(l.until(), now);
                case 3 ->
                        "Belliciste · encore " + DiplomacyClient.left(l.until(), now);
                default -> "";
            };
            // a status shows the village (and its owner) alone, with no second party
            int c = node(b, l.bourgId());
            // Seal colours come from the village's map node, or -1 when the village is not on the
            // map. The owner is appended in parentheses when present.
            tie(K_STATUS, false, l.bourg() + (DiplomacyClient.nz(l.owner()).isEmpty()
                            ? "" : " (" + l.owner() + ")"),
                    c >= 0 ? b.map().get(c).bg() : -1, c >= 0 ? b.map().get(c).fg() : -1,
                    null, 0, 0, s, null);
        }
    }

    /**
     * Linear search for a village's index in the map list, returning -1 if absent. It runs once
     * per link and once per status row.
     */
    private static int node(BourgTreatiesPacket b, int bourgId) {
        for (int i = 0; i < b.map().size(); i++)
            if (b.map().get(i).bourgId() == bourgId) return i;
        return -1;
    }

    // ------------------------------------------------------------------
    // Small map : nodes + lines by kind
    // ------------------------------------------------------------------

    private void buildMap(BourgTreatiesPacket b) {
        // With no nodes, nothing is mapped, nTowns stays 0 and drawMap shows "aucun lien".
        if (b.map().isEmpty()) return;
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (BourgTreatiesPacket.MapNode m : b.map()) {
            minX = Math.min(minX, m.x500());
            maxX = Math.max(maxX, m.x500());
            minZ = Math.min(minZ, m.z500());
            maxZ = Math.max(maxZ, m.z500());
        }
        // The larger extent sets the scale, which keeps the aspect ratio. The minimum of 2 avoids
        // dividing by zero when every village shares one cell. inner keeps a 12-pixel margin on
        // each side.
        int span = Math.max(2, Math.max(maxX - minX, maxZ - minZ));
        int inner = Math.min(mapW, mapH) - 24;
        int cx = (minX + maxX) / 2, cz = (minZ + maxZ) / 2;
        int[] px = new int[b.map().size()], pz = new int[b.map().size()];
        for (int i = 0; i < b.map().size(); i++) {
            BourgTreatiesPacket.MapNode m = b.map().get(i);
            // Example: x500 values 0 and 10 on a 150x150 map give span 10, inner 126 and centre 5,
            // so the nodes land at 75-63 = 12 and 75+63 = 138.
            px[i] = mapW / 2 + (m.x500() - cx) * inner / span;
            pz[i] = mapH / 2 + (m.z500() - cz) * inner / span;
        }
        // Links: pacts solid, rivalries dashed, ongoing wars (+ sword), truces in thick dashes
        for (BourgTreatiesPacket.PactLine l : b.pacts()) {
            if (mineOnly && !l.mine()) continue;
            link(b, px, pz, l.bourgA(), l.bourgB(), K_PACT);
        }
        for (BourgTreatiesPacket.RivalLine l : b.rivals()) {
            if (mineOnly && !l.mine()) continue;
            link(b, px, pz, l.bourgA(), l.bourgB(), K_RIVALRY);
        }
        for (BourgTreatiesPacket.WarLine l : b.wars()) {
            // Only ongoing wars (outcome 0, warId not negative) get a line. Truces get one only
            // with a real second party, per the next loop.
            if (mineOnly && !l.mine() || l.warId() < 0) continue;
            if (l.outcome() != 0) continue;
            link(b, px, pz, l.bourgA(), l.bourgD(), K_WAR);
        }
        for (BourgTreatiesPacket.TruceLine l : b.truces()) {
            if (mineOnly && !l.mine() || l.bourgB() < 0) continue;
            link(b, px, pz, l.bourgA(), l.bourgB(), K_TRUCE);
        }
        // Nodes au-dessus des lignes
        for (int i = 0; i < b.map().size() && nTowns < MAX_TOWNS; i++) {
            BourgTreatiesPacket.MapNode m = b.map().get(i);
            tX[nTowns] = px[i];
            tY[nTowns] = pz[i];
            tC[nTowns] = DiplomacyClient.seal(m.bg(), m.name());
            // The tooltip turns the 500-block units back into blocks; for example, x500 3 shows as
            // 1500.
            tName[nTowns] = DiplomacyClient.name(m.name()) + " (" + m.x500() * 500 + ", " + m.z500() * 500 + ")";
            nTowns++;
        }
    }

    /**
     * Links two villages by id and skips the link if either is missing from the map. War links
     * also record their midpoint for a sword, up to MAX_ROWS swords.
     */
    private void link(BourgTreatiesPacket b, int[] px, int[] pz, int a, int d, int kind) {
        int ia = node(b, a), id = node(b, d);
        if (ia < 0 || id < 0) return;
        line(px[ia], pz[ia], px[id], pz[id], kind);
        if (kind == K_WAR && nSwords < MAX_ROWS) {
            swordX[nSwords] = (px[ia] + px[id]) / 2;
            swordY[nSwords] = (pz[ia] + pz[id]) / 2;
            nSwords++;
        }
    }

    /**
     * Rasterises with one sample per step along the longer axis, so every column or row between
     * the ends gets a pixel. Rivalries keep 2 samples of every 4, and truces 4 of every 6 as 2x2
     * blocks; other kinds are solid.
     */
    private void line(int x0, int y0, int x1, int y1, int kind) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        int c = switch (kind) {
            case K_PACT -> 0xFFC9A227;
            case K_RIVALRY -> 0xFF9E2B25;
            case K_WAR -> 0xFFB0302A;
            default -> 0xFFF4F0E6;
        };
        int size = kind == K_TRUCE ? 2 : 1;
        // merges consecutive pixels into horizontal or vertical runs to keep
        // the number of fills low
        int run = -1;
        for (int s = 0; s <= steps; s++) {
            if ((kind == K_RIVALRY && (s % 4) >= 2) || (kind == K_TRUCE && (s % 6) >= 4)) {
                // A gap ends the current run, so the next dash starts a new rectangle.
                run = -1;
                continue;
            }
            // Integer interpolation; max(1, steps) covers coinciding ends, where a single pixel is
            // produced.
            int px = x0 + (x1 - x0) * s / Math.max(1, steps);
            int py = y0 + (y1 - y0) * s / Math.max(1, steps);
            // Example: a pact from (0,0) to (5,0) grows one run to width 6, so it costs a single
            // fill. A 45-degree line matches none of the three cases and costs one fill per pixel.
            if (run >= 0 && ptH[run] == size && py == ptY[run] && px == ptX[run] + ptW[run]) {
                ptW[run]++;
            } else if (run >= 0 && ptW[run] == size && px == ptX[run] && py == ptY[run] + ptH[run]) {
                ptH[run]++;
            } else if (run >= 0 && px == ptX[run] + ptW[run] - size && py == ptY[run] + ptH[run] - size) {
                // already covered by the current run
            } else {
                // Once the run budget is full, the rest of this line is dropped, and each later
                // line stops at its first new run.
                if (nPts >= MAX_PTS) return;
                run = nPts++;
                ptX[run] = px; ptY[run] = py; ptW[run] = size; ptH[run] = size; ptC[run] = c;
            }
        }
    }

    // ------------------------------------------------------------------
    // Rendu
    // ------------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Order matters: the map geometry is set before the rebuild check because buildMap scales
        // to it, and the rebuild comes before the banners and rows that draw its results.
        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mouseX, mouseY, page());
        int x = Hud.innerLeft(this), w = Hud.innerWidth(this);
        int top = Ui.pageHeader(g, font, x, Ui.contentTop(this), w, LABEL,
                "Pactes, rivalites, guerres et treves entre villages : lisible par tous.");
        int bottom = Ui.contentBottom(this);
        kit.begin(font, mouseX, mouseY);

        CarnetUi.paper(g, x, top, x + w, bottom);
        int px = x + 8;
        // The subtraction leaves room for the scroll bar.
        int pw = w - 16 - 6 - 4;   // leaves room for the scroll bar
        // The map appears only when the usable width is at least 520 pixels.
        boolean wantMap = pw >= 520;
        long now = System.currentTimeMillis();

        mapX0 = px + pw - MAP_W;
        mapY0 = top + 6 + 13 + 6;
        mapW = MAP_W;
        // Map height stays between 60 and 150 pixels, shrinking to fit above the footer line.
        mapH = Math.max(60, Math.min(150, bottom - 14 - mapY0));

        if (wantMap != showMap) { showMap = wantMap; builtW = -1; }
        // Besides the data revisions, a 20-second age forces a rebuild so relative times stay
        // current.
        if (builtRev != DiplomacyClient.boardRev() || builtW != pw || builtFilter != filter
                || builtMine != mineOnly || builtDiploRev != DiplomacyClient.rev()
                || now - builtAt > 20000L || builtBattleRev != BattleClient.rev())
            rebuild(pw, now);

        // Filtres + toggle
        int fx = px, fy = top + 6;
        for (int i = 0; i < FILTERS.length; i++) {
            int bw = kit.buttonW(FILTERS[i]);
            // The current filter is drawn highlighted. The index passed here comes back as kit.arg
            // and sets filter in mouseClicked.
            kit.button(g, fx, fy, bw, FILTERS[i], i == filter ? 1 : 0, 1, i, null);
            fx += bw + 4;
        }
        // The mine-only checkbox is right-aligned: 14 pixels of box and gap, plus the label.
        int mw = 14 + font.width(MINE);
        int mx0 = px + pw - mw;
        g.fill(mx0, fy + 2, mx0 + 9, fy + 11, 0xFF3B2A1A);
        g.fill(mx0 + 1, fy + 3, mx0 + 8, fy + 10, 0xFFFBF4E2);
        if (mineOnly) kit.ink(g, "✔", mx0 + 1, fy + 2, 0xFF2E7D3A);
        kit.ink(g, MINE, mx0 + 13, fy + 3, 0xFF3B2A1A);
        // The whole box and its label form the click zone that toggles mineOnly.
        kit.hit(mx0, fy, mw, 13, A_MINE, 0);
        kit.tipIf(mx0, fy, mw, 13, "Seulement les traites de tes villages.");

        int y = fy + 13 + 6;
        // Bandeaux d'action
        if (!claimLine.isEmpty()) {
            int cw = kit.buttonW(CLAIM);
            g.fill(px, y, px + listW, y + 17, 0xFFFBF4E2);
            RegisterKit.frame(g, px, y, px + listW, y + 17, 0xFFC9A227);
            kit.ink(g, claimLine, px + 5, y + 5, 0xFFB08A10);
            kit.button(g, px + listW - cw - 2, y + 2, cw, CLAIM, 1, A_CLAIM, 0,
                    "Tout ce qui tient dans ton inventaire, maintenant ; le reste attend.");
            y += 21;
        }
        if (!pendingLine.isEmpty()) {
            int ow = kit.buttonW(OPEN);
            g.fill(px, y, px + listW, y + 17, 0xFFFBF4E2);
            RegisterKit.frame(g, px, y, px + listW, y + 17, 0xFFB0302A);
            kit.ink(g, pendingLine, px + 5, y + 5, 0xFFB0302A);
            kit.button(g, px + listW - ow - 2, y + 2, ow, OPEN, 1, A_OPEN, 0,
                    "Le registre de ton village, onglet Relations : signer, accepter, refuser, choisir le creneau.");
            y += 21;
        }

        int listTop = y;
        int listBottom = bottom - 14;
        // The empty-state text is drawn only when there are no rows at all.
        if (nRows == 0) kit.ink(g, emptyLine, px, listTop + 2, 0xFF7A6650);

        // Rows are clipped to the band from listTop to listBottom by the scissor. kit.clip gets
        // the same vertical bounds and is paired with noClip below.
        g.enableScissor(x + 1, listTop, px + listW + 2, listBottom);
        kit.clip(listTop, listBottom);
        // Rows start above the list top by the scroll offset.
        int cy = listTop - bar.offset;
        for (int i = 0; i < nRows; i++) {
            int rh = isHead[i] ? 18 : ROW_H;
            // Rows fully outside the visible band are skipped but still advance cy, so later rows
            // keep their positions.
            if (cy + rh <= listTop || cy >= listBottom) { cy += rh; continue; }
            if (isHead[i]) {
                // Every header after the first gets a 4-pixel gap above it.
                kit.section(g, px, cy + (i == 0 ? 0 : 4), listW, rNameA[i], KIND_RULE[rKind[i]]);
            } else {
                drawTie(g, i, px, cy);
                kit.tipIf(px, cy, listW, ROW_H, rTip[i]);
            }
            cy += rh;
        }
        kit.noClip();
        g.disableScissor();
        // With the map shown, the bar sits just right of the list; otherwise it sits at the
        // panel's right edge.
        bar.render(g, showMap ? px + listW + 1 : x + w - 6 - 4, listTop, listBottom, contentH,
                mouseX, mouseY);

        if (showMap) drawMap(g);
        kit.ink(g, "Rien n'est jamais casse : les guerres sont acceptees, les pactes defensifs.",
                px, bottom - 11, 0xFF7A6650);

        Hud.renderHint(this, g, font);
        // super.render draws the screen's widgets, and the tooltip comes after so it stays on top.
        super.render(g, mouseX, mouseY, pt);
        CarnetUi.tip(g, font, mouseX, mouseY, width, kit.tip, null);
    }

    /**
     * Draws seal and name A first. For two-party rows it then draws the glyph, seal B and name B
     * at the offsets computed in tie, and the right-aligned state last. Rows of the viewer's
     * villages get a coloured bar on the left edge.
     */
    private void drawTie(GuiGraphics g, int i, int px, int y) {
        if (rMine[i]) g.fill(px, y, px + 2, y + ROW_H - 2, KIND_RULE[rKind[i]]);
        sealAt(g, px + 3, y + 2, rA[i], rA2[i]);
        kit.ink(g, rNameA[i], px + 15, y + 3, 0xFF3B2A1A);
        // This places the glyph just before seal B, which is 4 pixels after name A.
        int gx = px + 3 + rBx[i] - font.width(KIND_GLYPH[rKind[i]]) - 4;
        if (rB[i] != 0) kit.ink(g, KIND_GLYPH[rKind[i]], gx, y + 3, KIND_COLOR[rKind[i]]);
        // Single-party rows stop after the state text.
        if (rB[i] == 0) {
            kit.ink(g, rState[i], px + rStateX[i], y + 3, 0xFF7A6650);
            return;
        }
        sealAt(g, px + 3 + rBx[i], y + 2, rB[i], rB2[i]);
        kit.ink(g, rNameB[i], px + 15 + rBx[i], y + 3, 0xFF3B2A1A);
        kit.ink(g, rState[i], px + rStateX[i], y + 3, 0xFF7A6650);
    }

    /**
     * Two overlapping 7x9 and 9x7 fills make a 9x9 square with cut corners in colour a, with a 3x3
     * centre in colour b.
     */
    private static void sealAt(GuiGraphics g, int x, int y, int a, int b) {
        g.fill(x + 1, y, x + 8, y + 9, a);
        g.fill(x, y + 1, x + 9, y + 8, a);
        g.fill(x + 3, y + 3, x + 6, y + 6, b);
    }

    /** Draws the small map: frame, links and towns, war swords and town tooltips. */
    private void drawMap(GuiGraphics g) {
        int x0 = mapX0, y0 = mapY0;
        g.fill(x0, y0, x0 + mapW, y0 + mapH, 0xFFE9DCBC);
        RegisterKit.frame(g, x0, y0, x0 + mapW, y0 + mapH, 0xFFB8A27A);
        kit.ink(g, "CARTE", x0 + 4, y0 + 3, 0xFF7A6650);
        // mapG is set only for HudBatch.run, which calls mapFills to draw the lines and town
        // squares. Swords and tooltips are drawn directly afterwards, so the swords sit over the
        // lines.
        mapG = g;
        HudBatch.run(g, mapSection);
        mapG = null;
        for (int i = 0; i < nSwords; i++)
            kit.ink(g, KIND_GLYPH[K_WAR], x0 + swordX[i] - 4, y0 + swordY[i] - 4, 0xFFB0302A);
        for (int i = 0; i < nTowns; i++)
            kit.tipIf(x0 + tX[i] - 4, y0 + tY[i] - 4, 9, 9, tName[i]);
        if (nTowns == 0) kit.ink(g, "aucun lien", x0 + 4, y0 + mapH / 2, 0xFF7A6650);
        kit.ink(g, "arrondi a 500 blocs", x0 + 4, y0 + mapH - 11, 0xFF7A6650);
    }

    /**
     * Draws the merged line rectangles first, then each town as a 7x7 dark square with a 5x5
     * centre in its seal colour.
     */
    private void mapFills() {
        GuiGraphics g = mapG;
        int x0 = mapX0, y0 = mapY0;
        for (int i = 0; i < nPts; i++)
            g.fill(x0 + ptX[i], y0 + ptY[i], x0 + ptX[i] + ptW[i], y0 + ptY[i] + ptH[i], ptC[i]);
        for (int i = 0; i < nTowns; i++) {
            int tx = x0 + tX[i], ty = y0 + tY[i];
            g.fill(tx - 3, ty - 3, tx + 4, ty + 4, 0xFF3B2A1A);
            g.fill(tx - 2, ty - 2, tx + 3, ty + 3, tC[i]);
        }
    }

    // ------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Tab clicks take priority over everything else; clicking the current tab is consumed
        // without reopening it.
        int tab = Hud.tabAt(this, mx, my);
        if (tab >= 0) {
            if (tab != page()) ClientRankData.openHudPage(tab);
            return true;
        }
        // Next come the scroll bar, then the kit hit zones recorded during the last render.
        if (bar.mouseClicked(mx, my, btn)) return true;
        int i = kit.find(mx, my);
        if (i >= 0) {
            switch (kit.act[i]) {
                // These only update the statics and reset scrolling; the next render sees the
                // change and rebuilds.
                case A_FILTER -> { filter = kit.arg[i]; bar.offset = 0; }
                case A_MINE -> { mineOnly = !mineOnly; bar.offset = 0; }
                case A_OPEN -> {
                    BourgWarPacket st = DiplomacyClient.state();
                    // Opens the relations register only for the owner of a known village, on tab 3
                    // when wars await an answer and tab 2 otherwise.
                    if (st != null && st.viewerIsOwner() && st.bourgId() >= 0)
                        DiplomacyClient.openRelations(st.bourgId(),
                                DiplomacyClient.pendingWars() > 0 ? 3 : 2);
                }
                case A_CLAIM -> {
                    BourgWarPacket st = DiplomacyClient.state();
                    // With no state available, -1 is sent as the village id.
                    DiplomacyClient.claimChest(st != null ? st.bourgId() : -1);
                }
                default -> {}
            }
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Every wheel event is consumed and scrolls in ROW_H-sized steps.
        bar.scroll(sy, ROW_H);
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (bar.mouseDragged(mx, my, btn)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (bar.mouseReleased(btn)) return true;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        // The rank key cycles to the next HUD page, or to page 0 when this page has no index.
        if (RankKeyBindings.matchesRankKey(k, sc)) {
            int p = page();
            ClientRankData.openHudPage(p >= 0 ? Hud.nextPage(p) : 0);
            return true;
        }
        // Key code 256 closes the page directly.
        if (k == 256) { onClose(); return true; }
        return super.keyPressed(k, sc, mod);
    }
}
