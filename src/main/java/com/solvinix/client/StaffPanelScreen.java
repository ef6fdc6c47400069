/*
 * Shows a staff panel for the players in the server's latest snapshot: the players that pass the
 * active filter chip are split into an online column and an offline column, each scrolling on its
 * own. The snapshot arrives through the constructor and then through updateList. Each call
 * replaces it, re-splits the lists and clamps the scroll bars. tick() asks the server for a new
 * snapshot with the current query, either after a short pause in typing or on a periodic timer.
 * rebuildPanelWidgets fixes the toolbar, chip and list positions, and render, clicks and scrolling
 * all reuse them, so hit-testing always matches what is drawn. Clicking a row sends an inspect
 * request with that player's uuid, and the vanish button sends a chat command instead of changing
 * state locally.
 */
package com.solvinix.client;

import com.solvinix.config.GradeDefinition;
import com.solvinix.data.Civisme;
import com.solvinix.data.Sanction;
import com.solvinix.data.StaffRank;
import com.solvinix.data.VipTier;
import com.solvinix.network.RequestInspectPacket;
import com.solvinix.network.RequestStaffPanelPacket;
import com.solvinix.network.StaffPanelResponsePacket;
import com.solvinix.social.RankGlyphs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The "big screen" staff panel: everyone the server has ever seen, with their grade/rank,
 * reputation, civisme, sanction state, and — online — where exactly they are.
 *
 * <p>Opened with its first page of data, refreshed every few seconds in place, and
 * searchable. Clicking a row asks the server for that player's inspect sheet.
 */
public class StaffPanelScreen extends Screen {
    /**
     * Row height in pixels, and also the unit of scrolling: bar offsets are pixels, and firstRow
     * divides by this to get back a row index.
     */
    private static final int ROW_H = 24;
    private static final int TOOL_H = 16;
    /**
     * The tick() counter is reset to 0 on each periodic refresh. The vanish click sets it to 90,
     * so the next refresh comes 10 ticks later.
     */
    private static final int REFRESH_TICKS = 100;   // ~5 s between auto-refreshes
    private static final int VANISH_W = 90;
    private static final int ICON_W = 22;
    private static final int RED = 0xFFFF5555;
    private static final int AQUA = 0xFF55FFFF;
    private static final int PURPLE = 0xFFD58CFF;
    /**
     * 24 * 60 = 1440 minutes, compared with playMinutes using a strict less-than by the NEWCOMERS
     * filter.
     */
    private static final long NEWCOMER_MINUTES = 24 * 60; // < 24 h played
    /**
     * The comparison is strict, so a player with exactly 50 civisme is not listed under the
     * LOW_CIVISME filter.
     */
    private static final int LOW_CIVISME = 50;

    // ── Filter chips ──
    private enum Filter {
        ALL("Tous"),
        SANCTIONED("Sanctionnes"),
        STAFF("Staff"),
        VIP("VIP"),
        NEWCOMERS("Nouveaux (< 24 h)"),
        LOW_CIVISME("Civisme < 50");

        final String label;
        Filter(String label) { this.label = label; }
    }

    /**
     * Labels are indexed by ordinal, so a chip index returned by Ui.chipAt maps straight back to
     * Filter.values()[chip]; the enum order is the chip order.
     */
    private static final String[] FILTER_LABELS = new String[Filter.values().length];
    static {
        for (Filter f : Filter.values()) FILTER_LABELS[f.ordinal()] = f.label;
    }

    private final Screen parent;

    /**
     * The latest server snapshot, replaced as a whole by updateList; online and offline are
     * derived from it.
     */
    private StaffPanelResponsePacket data;
    /**
     * Rebuilt by split() from data and filter, so it must be re-split whenever either of them
     * changes.
     */
    private final List<StaffPanelResponsePacket.PlayerSummary> online = new ArrayList<>();
    private final List<StaffPanelResponsePacket.PlayerSummary> offline = new ArrayList<>();
    /**
     * Scroll offset in pixels, kept separately for each column and bounded by clampBar.
     */
    private final ScrollBar barOnline = new ScrollBar();
    private final ScrollBar barOffline = new ScrollBar();

    private Filter filter = Filter.ALL;
    private String query = "";          // live filter (what the box shows)
    private String sentQuery = "";      // what the server last searched for
    private EditBox searchBox;
    private int ticks = 0;
    /**
     * -1 means no search is pending. Each keystroke sets it to 8 and tick() counts it down, so
     * continued typing keeps pushing the request back. While it is positive, the periodic refresh
     * is held back.
     */
    private int queryDebounce = -1;

    /**
     * Chip rectangles read as x at [0], y at [1] and width at [2]; the array is empty until the
     * first layout.
     */
    private int[][] filterChips = new int[0][];
    private int listTop;    // top of the section header row
    private int toolbarY;   // search box + toolbar buttons row
    /**
     * Records whether the layout was computed with the sub-tab row; render rebuilds the layout
     * when Hud.hasSubTabs(7) no longer matches.
     */
    private boolean laidOutWithSubTabs;

    public StaffPanelScreen(StaffPanelResponsePacket data, Screen parent) {
        super(Component.literal("Panneau staff"));
        this.parent = parent;
        this.data = data;
        this.sentQuery = data.query();
        this.query = data.query();
        // The server may already consider us vanished.
        StaffCaps.setVanished(data.selfVanished());
        // split() runs here so the columns are ready before init(). Scroll clamping waits for
        // layout, because visibleRows depends on listTop.
        split();
    }

    /** The screen the player opened the panel from. */
    public Screen parentScreen() {
        return parent;
    }

    // ── Data ───────────────────────────────────────────────────────────────

    /** Fresh data from the server: re-split and keep the scroll spot (clamping on shrink). */
    public void updateList(StaffPanelResponsePacket fresh) {
        // Checked before data is replaced. Toggling canVanish changes actionsWidth and so the
        // search box width, and only that case needs the widgets rebuilt.
        boolean layoutChanged = fresh.canVanish() != data.canVanish();
        data = fresh;
        StaffCaps.setVanished(fresh.selfVanished());
        split();
        // Clamped after the re-split, so if a column shrinks from 30 rows to 5 with 10 visible,
        // its offset falls back to 0.
        clampScroll();
        if (layoutChanged) rebuildPanelWidgets();
    }

    private void split() {
        online.clear();
        offline.clear();
        for (var p : data.players()) {
            // Filtered-out players appear in neither column; the header count shown in render
            // comes from the server's totalKnown and is not affected.
            if (!passesFilter(p)) continue;
            (p.online() ? online : offline).add(p);
        }
    }

    private boolean passesFilter(StaffPanelResponsePacket.PlayerSummary p) {
        return switch (filter) {
            case ALL -> true;
            // A negative activeSanction means no sanction; any index from 0 upward counts as
            // sanctioned.
            case SANCTIONED -> p.activeSanction() >= 0;
            case STAFF -> StaffRank.fromOrdinal(p.staffOrdinal()).isStaff();
            // VIP ordinal 0 is treated as no VIP tier.
            case VIP -> p.vipOrdinal() > 0;
            case NEWCOMERS -> p.playMinutes() < NEWCOMER_MINUTES;
            case LOW_CIVISME -> p.civisme() < LOW_CIVISME;
        };
    }

    // ── Render skeleton ────────────────────────────────────────────────────

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Left empty because render draws Hud.renderBackdrop itself.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void init() {
        super.init();
        // Widgets are built here rather than in the constructor, because positions depend on the
        // screen size set before init().
        rebuildPanelWidgets();
    }

    /** Width of the panel-controlled right cluster (vanish + refresh + close). */
    private int actionsWidth() {
        // With vanish: 90 + 4 + 22 + 4 + 22 = 142 px; without it: 22 + 4 + 22 = 48 px.
        return (data.canVanish() ? VANISH_W + 4 : 0) + ICON_W + 4 + ICON_W;
    }

    private void rebuildPanelWidgets() {
        clearWidgets();
        clearFocus();
        // 7 is this panel's tab index, the same value passed to renderTabs and checked against
        // tabAt in mouseClicked.
        laidOutWithSubTabs = Hud.hasSubTabs(7);
        int contentTop = Hud.contentTop(laidOutWithSubTabs);

        // The toolbar row sits 27 px below the content top, leaving room for the page header drawn
        // in render.
        toolbarY = contentTop + 22 + 5;
        // The search box gets the inner width minus the right button cluster and a 6 px gap,
        // clamped to 80..220. For example, 400 - 142 - 6 = 252 becomes 220.
        int searchW = Math.max(80, Math.min(220, Hud.innerWidth(this) - actionsWidth() - 6));
        searchBox = new EditBox(font, Hud.innerLeft(this), toolbarY, searchW, TOOL_H,
                Component.literal("Recherche"));
        searchBox.setMaxLength(32);
        searchBox.setHint(Component.literal("Rechercher un joueur..."));
        // Restores the typed text, because clearWidgets dropped the previous box.
        searchBox.setValue(query);
        searchBox.setResponder(text -> {
            query = text;
            queryDebounce = 8; // ~0.4 s, then one request to the server
            split();           // instant local filter meanwhile
        });
        addRenderableWidget(searchBox);

        // Chips start 4 px under the toolbar row; render uses the same y as a fallback when there
        // are no chips.
        int chipsY = toolbarY + TOOL_H + 4;
        filterChips = Ui.layoutChips(font, FILTER_LABELS, Hud.innerLeft(this), chipsY,
                Hud.innerRight(this));
        // Chips can wrap onto several rows, so the list top depends on the measured chip height,
        // not a fixed offset.
        listTop = chipsY + Ui.chipsHeight(filterChips, chipsY) + 6;
        // The visible row count depends on listTop, which has just moved, so the bars are
        // re-bounded.
        clampScroll();
    }

    private void requestList() {
        // Records what was sent, so the debounce check in tick() skips a request when the text
        // ends up unchanged.
        sentQuery = query;
        PacketDistributor.sendToServer(new RequestStaffPanelPacket(query));
    }

    @Override
    public void tick() {
        super.tick();
        // Pre-decrement, so with 8 the request fires on the eighth tick after the last keystroke,
        // and only if the query differs from the last one sent.
        if (queryDebounce > 0 && --queryDebounce == 0) {
            queryDebounce = -1;
            if (!query.equals(sentQuery)) requestList();
        }
        // The counter keeps running during a debounce. If it reaches 100 then, it resets without
        // sending, which delays the next periodic refresh by a full cycle.
        if (++ticks >= REFRESH_TICKS) {
            ticks = 0;
            if (queryDebounce < 0) requestList();
        }
    }

    // ── Layout ─────────────────────────────────────────────────────────────

    private int columnWidth() {
        // The two columns share the inner width around a 6 px gutter. With 400 px each gets 197,
        // and the right column starts 203 px in.
        return (Hud.innerWidth(this) - 6) / 2;
    }

    private int leftX() { return Hud.innerLeft(this); }
    private int rightX() { return Hud.innerLeft(this) + columnWidth() + 6; }

    private int listBottom() {
        return Ui.contentBottom(this);
    }

    private int rowsTop() {
        return listTop + 12; // under the section header text
    }

    private int visibleRows() {
        // At least 1 even when the list area is tiny, so scroll bounds and drawing never work with
        // zero rows.
        return Math.max(1, (listBottom() - rowsTop()) / ROW_H);
    }

    // ── Toolbar button geometry (right-aligned in the inner panel edge) ───

    private int closeX() {
        // The buttons are laid out right to left: close at the inner edge, refresh 4 px left of
        // it, vanish 4 px further left. These widths must match actionsWidth.
        return Hud.innerRight(this) - ICON_W;
    }

    private int refreshX() {
        return closeX() - 4 - ICON_W;
    }

    private int vanishX() {
        return refreshX() - 4 - VANISH_W;
    }

    private void clampScroll() {
        clampBar(barOnline, online.size());
        clampBar(barOffline, offline.size());
    }

    private void clampBar(ScrollBar bar, int rows) {
        // The largest offset is (rows - visible) * ROW_H. For 15 rows with 10 visible that is 120
        // px; with fewer rows than visible it is 0.
        bar.offset = Math.max(0, Math.min(bar.offset,
                Math.max(0, rows - visibleRows()) * ROW_H));
    }

    private static int firstRow(ScrollBar bar) {
        // Rounds to the nearest row: an offset of 11 gives row 0, and 12 gives (12 + 12) / 24 =
        // row 1.
        return (bar.offset + ROW_H / 2) / ROW_H;
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Both edges are inclusive, so a point exactly on x + w or y + h still hits.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    // ── Rendering ──────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Hud.renderBackdrop(this, g);
        // The sub-tab row can appear or disappear while the panel is open, and the toolbar and
        // list positions must follow it.
        if (Hud.hasSubTabs(7) != laidOutWithSubTabs) rebuildPanelWidgets();
        Hud.renderTabs(this, g, font, mouseX, mouseY, 7);

        Ui.pageHeader(g, font, Hud.innerLeft(this), Ui.contentTop(this), Hud.innerWidth(this),
                "\uD83D\uDEE1 Panneau staff",
                "Tous les joueurs du serveur. Clic sur un joueur = sa fiche complete.");

        // Only one tooltip is shown; toolbar tips are set first and take precedence over the row
        // location below.
        String tip = null;

        // Right-aligned toolbar buttons.
        if (data.canVanish()) {
            String label = data.selfVanished() ? "\uD83D\uDC41 Vanish : ON" : "\uD83D\uDC41 Vanish : OFF";
            // The button's true result is used here only to pick a tooltip. The clicks themselves
            // are handled in mouseClicked with the same rectangles.
            if (Ui.button(g, font, vanishX(), toolbarY, VANISH_W, TOOL_H, label,
                    data.selfVanished() ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY, mouseX, mouseY)) {
                tip = data.selfVanished()
                        ? "Tu es invisible (TAB + entite) pour les joueurs. Clic pour reapparaitre."
                        : "Devenir invisible : retire du TAB, entite masquee, pas de message de "
                          + "connexion, mobs passifs.";
            }
        }
        if (Ui.button(g, font, refreshX(), toolbarY, ICON_W, TOOL_H, "\u27F3",
                Ui.Kind.SECONDARY, mouseX, mouseY)) {
            tip = "Rafraichir la liste";
        }
        if (Ui.button(g, font, closeX(), toolbarY, ICON_W, TOOL_H, "\u2715",
                Ui.Kind.SECONDARY, mouseX, mouseY)) {
            tip = "Fermer (Echap)";
        }

        // Filter chips + count.
        Ui.chips(g, font, filterChips, FILTER_LABELS, filter.ordinal(), mouseX, mouseY);
        String sub = data.totalKnown() + " joueur(s) connu(s)"
                + (data.truncated() ? " \u00b7 liste tronquee, affine la recherche" : "");
        int chipsRight = Hud.innerLeft(this);
        // Finds the rightmost chip edge, so the count text is shortened to fit in the space to its
        // right.
        for (int[] c : filterChips) chipsRight = Math.max(chipsRight, c[0] + c[2]);
        int lastChipY = filterChips.length > 0 ? filterChips[filterChips.length - 1][1] : toolbarY + TOOL_H + 4;
        sub = Ui.ellipsize(font, sub, Hud.innerRight(this) - chipsRight - 6);
        Ui.hint(g, font, Hud.innerRight(this) - font.width(sub), lastChipY + 3, sub);

        // Two columns of rows.
        hoverWhere = null;
        // hoverWhere is cleared first, so a location does not linger after the mouse leaves the
        // rows.
        renderColumn(g, leftX(), "Connectes (" + online.size() + ")", online, barOnline,
                mouseX, mouseY, true);
        renderColumn(g, rightX(), "Deconnectes (" + offline.size() + ")", offline, barOffline,
                mouseX, mouseY, false);

        if (tip == null && hoverWhere != null) tip = hoverWhere;

        // A pending status message replaces the footer hint rather than being drawn on top of it.
        String st = Ui.statusText(font, this.width - 20);
        if (st != null) {
            g.drawString(this.font, st, this.width / 2 - this.font.width(st) / 2,
                    this.height - 11, Ui.statusColor(), false);
        } else {
            String hint = footerHint();
            Ui.hint(g, font, this.width / 2 - this.font.width(hint) / 2, this.height - 11, hint);
        }

        // Widgets such as the search box are drawn after the custom content, and the tooltip last
        // so it stays on top.
        super.render(g, mouseX, mouseY, partialTick);
        if (tip != null) {
            g.renderTooltip(this.font, this.font.split(Component.literal(tip), 220), mouseX, mouseY);
        }
    }

    // The footer is cached against the key name and only rebuilt when that name changes.
    private String footer = "";
    /**
     * Starts as null, so the first call always builds both texts.
     */
    private String footerKey = null;
    private String footerShort = "";

    private String footerHint() {
        String key = RankKeyBindings.rankKeyName();
        if (!key.equals(footerKey)) {
            footerKey = key;
            footer = "Clic sur un joueur = fiche complete \u00b7 molette = defiler \u00b7 ["
                    + key + "] retour a la Progression \u00b7 [Echap] fermer";
            footerShort = "Clic = fiche \u00b7 molette = defiler \u00b7 [" + key
                    + "] Progression \u00b7 [Echap] fermer";
        }
        // The short variant is used when the full text would not fit within the screen width minus
        // 12 px.
        return this.font.width(footer) <= this.width - 12 ? footer : footerShort;
    }

    // Location of the hovered online player, set while rendering the rows and shown as a tooltip.
    private String hoverWhere;

    private void renderColumn(GuiGraphics g, int x, String title,
                              List<StaffPanelResponsePacket.PlayerSummary> rows,
                              ScrollBar bar, int mouseX, int mouseY, boolean isOnline) {
        int w = columnWidth();
        Ui.section(g, font, x, listTop, w, title);

        int top = rowsTop();
        int bottom = listBottom();
        // 7 px are kept clear on the right for the scroll bar drawn at x + w - 4.
        int rowRight = x + w - 7;
        int y = top;
        int visible = visibleRows();
        int scroll = firstRow(bar);

        // The scissor clips the extra row drawn below; the loop draws visible + 1 rows so the area
        // stays filled.
        g.enableScissor(x, top, x + w, bottom);
        if (rows.isEmpty()) {
            Ui.hint(g, font, x + 4, y + 4,
                    isOnline ? "Personne en ligne." : "Aucun profil.");
        }
        // Rows start at the rounded first row and at y = top, so the list snaps to whole rows
        // whatever the pixel offset.
        for (int i = scroll; i < rows.size() && i < scroll + visible + 1; i++) {
            var p = rows.get(i);
            // Also bounded by the list area, so a row clipped below the bottom cannot be hovered.
            boolean hovered = mouseX >= x && mouseX < rowRight
                    && mouseY >= y && mouseY < y + ROW_H && mouseY >= top && mouseY < bottom;
            Ui.row(g, x, y, rowRight, y + ROW_H - 2, false, hovered, rowBar(p));
            renderRow(g, x + 6, y + 3, rowRight - x - 12, p);
            if (hovered && p.online()) {
                hoverWhere = dimName(p.dim()) + " " + p.x() + " " + p.y() + " " + p.z();
            }
            y += ROW_H;
        }
        g.disableScissor();

        // Total scroll height is the overflow plus the viewport. For 15 rows, 10 visible and a 250
        // px viewport: 120 + 250 = 370.
        int content = (rows.size() - visible) * ROW_H + (bottom - top);
        bar.render(g, x + w - 4, top, bottom, content, mouseX, mouseY);
    }

    /** Row accent-bar colour, HUD-style: sanction > staff > VIP > online. */
    private static int rowBar(StaffPanelResponsePacket.PlayerSummary p) {
        // Colour priority: sanction, then staff rank, then VIP, then a green bar for online
        // players.
        if (p.activeSanction() >= 0) return RED;
        StaffRank sr = StaffRank.fromOrdinal(p.staffOrdinal());
        // The OR adds full alpha to the rank's colour value.
        if (sr != StaffRank.NONE) return 0xFF000000 | sr.getColor();
        VipTier vip = VipTier.fromOrdinal(p.vipOrdinal());
        if (vip != VipTier.NONE) return 0xFF000000 | vip.getColor();
        // 0 means no accent bar for offline players without rank, VIP or sanction.
        return p.online() ? 0xFF6FE36F : 0;
    }

    private static String sanctionLeft(long endsAt) {
        // A negative end time is shown as permanent, and 0 adds no suffix.
        if (endsAt < 0) return " def.";
        if (endsAt == 0) return "";
        // Rounds up to whole minutes with a minimum of 1: 61 s left gives 2 min. Hours and days
        // then round down, so 150 min gives 2 h and 50 h gives 2 j.
        long mins = Math.max(1, (endsAt - System.currentTimeMillis() + 59_999) / 60_000);
        if (mins < 60) return " " + mins + " min";
        long hours = mins / 60;
        if (hours < 24) return " " + hours + " h";
        return " " + (hours / 24) + " j";
    }

    /** Status badges (right-to-left), grade line, and the where/when line. */
    private void renderRow(GuiGraphics g, int x, int y, int w,
                           StaffPanelResponsePacket.PlayerSummary p) {
        int right = x + w;
        int bx = right;

        // Right-aligned state badges, packed right-to-left, each followed by a gap.
        if (p.activeSanction() >= 0) {
            // The sanction index is capped at the last Type, so an unknown index picks the last
            // type instead of going out of bounds.
            Sanction.Type t = Sanction.Type.values()[
                    Math.min(p.activeSanction(), Sanction.Type.values().length - 1)];
            String left = sanctionLeft(p.sanctionEndsAt());
            String s = switch (t) {
                case MUTE -> "\uD83D\uDD07 mute" + left;
                case TEMPBAN -> "\u26D4 ban" + left;
                // Any other type shows the remaining time when it has a future end, and reads as a
                // permanent ban otherwise.
                default -> p.sanctionEndsAt() > 0 ? "\u26D4 ban" + left : "\u26D4 banni";
            };
            // Moves the cursor left by the value Ui.badge returns plus a 2 px gap, so the next
            // badge packs to its left.
            bx -= Ui.badge(g, font, bx, y - 1, s, RED) + 2;
        }
        if (p.vanished()) bx -= Ui.badge(g, font, bx, y - 1, "\uD83D\uDC41 vanish", PURPLE) + 2;
        // AFK is shown only for online players.
        if (p.online() && p.afk()) bx -= Ui.badge(g, font, bx, y - 1, "AFK", Hud.TEXT_GRAY) + 2;

        // Name (rank/VIP-coloured) + rank/VIP glyph.
        int nameColor = Hud.TEXT_WHITE;
        StaffRank sr = StaffRank.fromOrdinal(p.staffOrdinal());
        VipTier vip = VipTier.fromOrdinal(p.vipOrdinal());
        RankGlyphs.Icon icon = null;
        // A staff rank takes precedence over VIP for both the name colour and the glyph.
        if (sr != StaffRank.NONE) {
            nameColor = 0xFF000000 | sr.getColor();
            icon = RankGlyphs.staff(sr);
        } else if (vip != VipTier.NONE) {
            nameColor = 0xFF000000 | vip.getColor();
            icon = RankGlyphs.vip(vip);
        }
        int nx = x;
        if (icon != null) {
            RankIcons.draw(g, icon, nameColor & 0xFFFFFF, x, y - 1, 9);
            nx += 11;
        }
        // The name is shortened to end 4 px before the leftmost badge.
        g.drawString(font, trim(p.name(), bx - 4 - nx), nx, y, nameColor, false);

        // Line 2 — grade/rank, reputation + civisme, where/when.
        List<GradeDefinition> grades = ClientRankData.getGrades();
        // The index is checked against the client's grade list; out-of-range indices show a gray
        // "?".
        boolean known = p.gradeIndex() >= 0 && p.gradeIndex() < grades.size();
        String grade = known ? grades.get(p.gradeIndex()).displayName() : "?";
        int gradeColor = known ? 0xFF000000 | grades.get(p.gradeIndex()).color() : Hud.TEXT_GRAY;

        int ly = y + 11;
        g.drawString(font, grade, x, ly, gradeColor, false);
        int tx = x + font.width(grade) + 4 + 2;

        String rep = String.valueOf(p.reputation());
        String civ = "\u263A" + p.civisme();
        RankIcons.drawReputation(g, p.reputation(), tx, ly - 1, 9);
        tx += 10;
        g.drawString(font, rep, tx, ly, AQUA, false);
        tx += font.width(rep) + 4;
        g.drawString(font, civ, tx, ly, Civisme.color(p.civisme()), false);
        tx += font.width(civ) + 6;

        String where;
        if (p.online()) {
            where = dimName(p.dim()) + distanceLabel(p);
        } else {
            where = "vu " + ago(p.lastLogout() > 0 ? p.lastLogout() : p.lastLogin())
                    + " \u00b7 " + (p.playMinutes() / 60) + "h de jeu";
        }
        where = trim(where, right - tx);
        g.drawString(font, where, right - font.width(where), ly, Hud.TEXT_DARK, false);
    }

    /** " · 42 m" when both of us are in the same dimension — approximate, server-reported pos. */
    private String distanceLabel(StaffPanelResponsePacket.PlayerSummary p) {
        LocalPlayer me = minecraft != null ? minecraft.player : null;
        // Empty when there is no local player, and for the viewer's own row.
        if (me == null || me.getUUID().equals(p.uuid())) return "";
        // Compares the local dimension id string with the server-reported one; in a different
        // dimension no distance is shown.
        if (!me.level().dimension().location().toString().equals(p.dim())) return "";
        double dx = me.getX() - p.x();
        double dz = me.getZ() - p.z();
        double dy = me.getY() - p.y();
        long m = Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
        if (m < 1000) return " \u00b7 " + m + " m";
        // Kilometres with one decimal and a comma: 1250 m gives 13 tenths, shown as "1,3 km".
        long tenths = Math.round(m / 100.0);
        return " \u00b7 " + (tenths / 10) + ("," + tenths % 10) + " km";
    }

    static String dimName(String dim) {
        if (dim == null || dim.isEmpty()) return "?";
        return switch (dim) {
            case "minecraft:overworld" -> "Surface";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            // Other dimensions show the part after the first colon, so "mod:caves" becomes
            // "caves".
            default -> dim.contains(":") ? dim.substring(dim.indexOf(':') + 1) : dim;
        };
    }

    static String ago(long epochMs) {
        // Zero or negative times are shown as never.
        if (epochMs <= 0) return "jamais";
        long d = System.currentTimeMillis() - epochMs;
        if (d < 60_000) return "a l'instant";
        long min = d / 60_000;
        if (min < 60) return "il y a " + min + " min";
        long h = min / 60;
        // Under 48 h stays in hours, then days. From 60 days on, 30-day months are used: 75 days
        // gives 2 mois.
        if (h < 48) return "il y a " + h + " h";
        long days = h / 24;
        if (days < 60) return "il y a " + days + " j";
        return "il y a " + (days / 30) + " mois";
    }

    private String trim(String s, int maxWidth) {
        // No space returns an empty string without calling Ui.ellipsize.
        if (maxWidth <= 0) return "";
        return Ui.ellipsize(font, s, maxWidth);
    }

    // ── Input ──────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int tab = Hud.tabAt(this, mouseX, mouseY);
        if (tab >= 0) {
            // Clicking this panel's own tab is consumed without doing anything.
            if (tab != 7) ClientRankData.openHudPage(tab);
            return true;
        }
        // The scroll bars get the click before the buttons, so starting a drag on a bar is never
        // taken as another action.
        if (barOnline.mouseClicked(mouseX, mouseY, button)
                || barOffline.mouseClicked(mouseX, mouseY, button)) return true;

        if (button == 0) {
            if (in(mouseX, mouseY, closeX(), toolbarY, ICON_W, TOOL_H)) {
                onClose();
                return true;
            }
            if (in(mouseX, mouseY, refreshX(), toolbarY, ICON_W, TOOL_H)) {
                requestList();
                return true;
            }
            if (data.canVanish() && in(mouseX, mouseY, vanishX(), toolbarY, VANISH_W, TOOL_H)) {
                // The server owns the state: send the command and bring the next refresh forward.
                if (minecraft != null && minecraft.player != null) {
                    minecraft.player.connection.sendCommand("vanish");
                    // Brings the next periodic refresh to 10 ticks away, so the server's new
                    // vanish state shows up quickly.
                    ticks = REFRESH_TICKS - 10;
                }
                return true;
            }
            int chip = Ui.chipAt(filterChips, mouseX, mouseY);
            if (chip >= 0) {
                filter = Filter.values()[chip];
                split();
                clampScroll();
                return true;
            }
        }
        // Widgets such as the search box handle the click before the rows are hit-tested.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (button != 0) return false;

        var hit = rowAt(mouseX, mouseY);
        if (hit != null) {
            // Only asks the server; the inspect sheet arrives separately.
            PacketDistributor.sendToServer(new RequestInspectPacket(hit.uuid()));
            return true;
        }
        return false;
    }

    private StaffPanelResponsePacket.PlayerSummary rowAt(double mx, double my) {
        // Uses the same rowsTop, column bounds and firstRow math as renderColumn, so the clicked
        // row is the drawn one. The gutter between columns hits nothing.
        if (my < rowsTop() || my >= listBottom()) return null;
        int w = columnWidth();
        List<StaffPanelResponsePacket.PlayerSummary> rows;
        int scroll;
        if (mx >= leftX() && mx < leftX() + w) {
            rows = online;
            scroll = firstRow(barOnline);
        } else if (mx >= rightX() && mx < rightX() + w) {
            rows = offline;
            scroll = firstRow(barOffline);
        } else {
            return null;
        }
        // For example, rowsTop 100, a click at y 150 and first row 2 give 2 + 2 = index 4.
        int idx = scroll + (int) ((my - rowsTop()) / ROW_H);
        return idx >= 0 && idx < rows.size() ? rows.get(idx) : null;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int w = columnWidth();
        // A positive scrollY (wheel up) moves one row up.
        int step = scrollY > 0 ? -1 : 1;
        ScrollBar bar;
        if (mouseX >= leftX() && mouseX < leftX() + w) {
            bar = barOnline;
        } else if (mouseX >= rightX() && mouseX < rightX() + w) {
            bar = barOffline;
        } else {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // Moves one whole row from the current rounded row; clampScroll then keeps both bars in
        // range.
        bar.offset = (firstRow(bar) + step) * ROW_H;
        clampScroll();
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        return barOnline.mouseDragged(mx, my, btn)
                || barOffline.mouseDragged(mx, my, btn)
                || super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        // Both bars are released without short-circuiting, so neither stays in a dragging state.
        boolean a = barOnline.mouseReleased(btn);
        boolean b = barOffline.mouseReleased(btn);
        return a || b || super.mouseReleased(mx, my, btn);
    }

    /** The rank key opens the first HUD page, unless the search box is being typed in. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Ignored while the search box has focus, so the key's character goes into the query
        // instead.
        if (RankKeyBindings.matchesRankKey(keyCode, scanCode)
                && (searchBox == null || !searchBox.isFocused())) {
            ClientRankData.openHudPage(0);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void resize(Minecraft mc, int w, int h) {
        // Keep the typed query across the widget rebuild.
        String q = query;
        super.resize(mc, w, h);
        // Put back after super.resize, which rebuilds the widgets.
        if (searchBox != null) searchBox.setValue(q);
    }

    /**
     * Lower-cased with Locale.ROOT, so case folding does not depend on the user's locale.
     */
    String currentQuery() { return query.toLowerCase(Locale.ROOT); }
}
