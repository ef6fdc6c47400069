package com.solvinix.client;

import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.config.GradeDefinition;
import com.solvinix.data.StatType;
import com.solvinix.network.LikePlayerPacket;
import com.solvinix.network.RanksTopResponsePacket;
import com.solvinix.network.RequestRanksTopPacket;
import com.solvinix.social.RankGlyphs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Column-aligned leaderboard. Category chips choose grade / reputation / likes / votes; each row shows a bar
 * on a shared axis, the online players follow below. Clicking a row opens the profile; the heart button likes.
 */
public class RanksTopScreen extends Screen {

    private static final int HEART = 0xFFE36FA5;
    private static final int AMBER = 0xFFE3C56F;
    /**
     * Category index 0..3 selects from CAT_LABELS, CHART_TITLE, UNIT, BAR_DARK and BAR_LIGHT, so
     * all five arrays must keep the same length and order.
     */
    private static final String[] CAT_LABELS = {"🏅 Grade", "⚖ Reputation", "♥ Likes", "🗳 Votes"};
    private static final String[] CHART_TITLE = {"🏅 Progression (grade)", "⚖ Reputation (pts)", "♥ Likes recus", "🗳 Votes"};
    private static final String[] UNIT = {"grade", "pts", "♥", "votes"};
    // bar fill colours per category, for dark and light themes.
    private static final int[] BAR_DARK = {0xFF6FE36F, 0xFF6FB8E8, HEART, AMBER};
    private static final int[] BAR_LIGHT = {0xFF2E6A22, 0xFF2F6E9A, 0xFF8A1E50, 0xFF7A5C00};

    /**
     * ROW_STEP is 2 px taller than ROW_H, which leaves a gap between stacked rows.
     */
    private static final int ROW_H = 16, ROW_STEP = 18, HEADER_H = 18;

    private int category = 0;
    private final ScrollBar bar = new ScrollBar();
    private int scrollTop, scrollBottom;

    private int wx, wWidth;
    private int cRank, cName, cGradeR, cChart, chartW, cLike, rowW;
    private boolean small;
    private long likeAnimStart = 0L;            // "+1 like" flair anchored at the clicked heart
    private int likeAnimX, likeAnimY;
    private record Hit(int x1, int y1, int x2, int y2, UUID uuid) {}
    private final List<Hit> likeHits = new ArrayList<>();
    private record RowHit(int x1, int y1, int x2, int y2, UUID uuid, String name) {}
    private final List<RowHit> rowHits = new ArrayList<>();   // whole-row click -> profile
    private final HelpOverlay help = new HelpOverlay();
    /**
     * -1 never equals a real row width, so the first render always splits the hint.
     */
    private int likeHintW = -1;
    private List<net.minecraft.util.FormattedCharSequence> likeHint = java.util.List.of();
    private static final String HELP_LABEL = "❔";
    private int helpX, helpY, helpW;
    /** Like quota remaining today, shown as a badge (refreshed live while open). */
    private String quotaLabel = "";
    /**
     * -1 forces the quota label to be built the first time a quota is seen.
     */
    private int quotaRem = -1, quotaMax = -1;
    private int[][] catLayout;
    private final java.util.Set<java.util.UUID> onlineSet = new java.util.HashSet<>();
    private long onlineAt;

    // Perf: everything render() would otherwise recompute is cached and refreshed only when its inputs change.
    private List<RanksTopResponsePacket.Entry> cachedTop, cachedOnline;
    /**
     * -1 and the null list refs force ensureCache to compute on its first call.
     */
    private int cachedCat = -1, cachedGrades = -1;
    private String[] topValues = new String[0], onlineValues = new String[0];   // per-row right-aligned value text
    private int vmax = 1, step = 1, ticks = 2, axisW = -1;
    /**
     * At most 8 tick labels. The axis loop allows at most 4 intervals (5 ticks), and the fallback
     * uses 2.
     */
    private final String[] tickLabels = new String[8];
    private String totalLabel = "", onlineTitle = "";

    public RanksTopScreen() { super(Component.literal("Classement")); }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty so the default screen background is not drawn; Hud.renderBackdrop paints it
     * instead.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        super.init();
        // Request fresh leaderboard data from the server on every open.
        PacketDistributor.sendToServer(new RequestRanksTopPacket());
    }

    /** Space-separated thousands: 1234567 -> "1 234 567". */
    static String num(long v) {
        String s = Long.toString(Math.abs(v));
        StringBuilder b = new StringBuilder(s.length() + 4);
        if (v < 0) b.append('-');
        for (int i = 0; i < s.length(); i++) {
            // Inserts a space whenever the remaining digit count is a multiple of 3, e.g. "1234"
            // gets one at i=1, giving "1 234".
            if (i > 0 && (s.length() - i) % 3 == 0) b.append(' ');
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    /** Raw value the selected category ranks and plots a bar for. */
    private int value(RanksTopResponsePacket.Entry e) {
        return switch (category) {
            case 1 -> e.reputation();
            case 2 -> e.likes();
            case 3 -> e.votes();
            // A gradeIndex of -1 (no grade) plots as 0 rather than a negative bar.
            default -> Math.max(0, e.gradeIndex() + 1);   // grades are 0-based
        };
    }

    /** Right-aligned label shown next to the bar; grade shows "rank/total", others the raw number. */
    private String valueText(RanksTopResponsePacket.Entry e, int grades) {
        return category == 0 ? (e.gradeIndex() + 1) + "/" + grades : num(value(e));
    }

    /** (Re)compute the per-row value strings and the shared axis for the current data + category. Cheap no-op
     *  while the data refs, category, grade count and axis width are unchanged -- so nothing runs per frame. */
    private void ensureCache(List<RanksTopResponsePacket.Entry> top,
                             List<RanksTopResponsePacket.Entry> online, int grades, int aw) {
        // Lists are compared by reference, not content, so only a new list object triggers a
        // rebuild. Changing the same list in place would not.
        if (top == cachedTop && online == cachedOnline && category == cachedCat && grades == cachedGrades
                && aw == axisW) return;
        cachedTop = top; cachedOnline = online; cachedCat = category; cachedGrades = grades; axisW = aw;
        topValues = new String[top.size()];
        int max = 0;
        for (int i = 0; i < top.size(); i++) {
            topValues[i] = valueText(top.get(i), grades);
            max = Math.max(max, value(top.get(i)));
        }
        onlineValues = new String[online.size()];
        for (int i = 0; i < online.size(); i++) {
            onlineValues[i] = valueText(online.get(i), grades);
            max = Math.max(max, value(online.get(i)));
        }
        if (category == 1) max = Math.max(max, 1000);     // reputation axis spans at least 1000
        else if (category == 0) max = Math.max(1, grades);// grade bars scale to the number of grades
        max = Math.max(1, max);

        // One shared axis: tick spacing of 1..2..5 x10^k, at most 4 intervals, skipping spacings whose label can't fit.
        long st = 1; int pick = 0;
        while (true) {
            long s = st * (pick == 0 ? 1 : pick == 1 ? 2 : 5);
            // Rounds max up to a multiple of s. Example: max 1234 with s 500 gives vm 1500 and n
            // 3.
            long vm = (max + s - 1) / s * s;
            int n = (int) (vm / s);
            int lw = font.width(num(vm)) + 6;
            // Tries spacings 1, 2, 5, 10, 20, 50, ... and rejects one that yields more than 4
            // intervals or whose widest label is wider than its interval. Beyond 10^9 it gives up
            // with a single interval of max.
            if (n > 4 || (n != 0 && aw / Math.max(1, n) < lw)) { if (++pick == 3) { pick = 0; st *= 10; } if (st > 1_000_000_000L) { step = max; vmax = max; break; } continue; }
            // With max 1234 and a wide enough axis, this settles on step 500 and vmax 1500, giving
            // ticks 0 / 500 / 1000 / 1500.
            step = (int) s; vmax = (int) Math.max(s, vm); break;
        }
        ticks = Math.min(tickLabels.length, vmax / step + 1);
        for (int k = 0; k < ticks; k++) tickLabels[k] = num((long) k * step);
        int total = ClientRankData.getRanksTopTotal();
        // Adds the plural "s" only when total is above 1.
        totalLabel = total + " joueur" + (total > 1 ? "s" : "") + " classe" + (total > 1 ? "s" : "");
        onlineTitle = "Connectes  " + online.size();
    }

    @Override
    public void render(GuiGraphics g, int realMouseX, int realMouseY, float pt) {
        // While help is open, hover is disabled underneath it by feeding -1. The overlay itself
        // still gets the real coordinates.
        int mouseX = help.isOpen() ? -1 : realMouseX;
        int mouseY = help.isOpen() ? -1 : realMouseY;
        // Hit areas are rebuilt each frame from what was drawn, so clicks always use the last
        // frame's layout.
        likeHits.clear();
        rowHits.clear();
        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mouseX, mouseY, 2);

        UiTheme t = Themes.current();
        small = Hud.small(this);

        int x = Hud.innerLeft(this), w = Hud.innerWidth(this);
        // Help button top-right; measured first so it reserves its slot along the title row.
        String helpBtn = HELP_LABEL;
        helpW = font.width(helpBtn) + 12;
        helpX = x + w - helpW;
        helpY = Ui.contentTop(this) + 1;                     // aligned with the title text
        boolean helpHov = Ui.headerButton(g, font, helpX, helpY, helpW, helpBtn, Ui.Kind.SECONDARY, mouseX, mouseY);

        int y = Ui.pageHeaderBare(g, font, x, Ui.contentTop(this), w, "Classement",
                "Clique un joueur pour voir sa carte, ♥ pour aimer.", helpX - 4);

        // Like-quota badge: shown in the header row when the category chips leave room (only likes are limited).
        // Measured on its own so the chips are never shifted; otherwise it moves into the well.
        var vinfo = ClientRankData.getValidationInfo();
        // Category selector: a wrapping chip row, so "♥ Likes" stays whole at small GUI scale.
        catLayout = Ui.layoutChips(font, CAT_LABELS, x, y, x + w);
        // End x of the last chip (x plus width). Further down, comparing the first and last chips'
        // second field checks that they share one row.
        int chipsEnd = catLayout[catLayout.length - 1][0] + catLayout[catLayout.length - 1][2];
        boolean quotaInWell = false;
        int quotaColor = HEART;
        if (vinfo != null && vinfo.likeQuota() > 0) {
            int rem = Math.max(0, vinfo.likeQuota() - vinfo.likesGivenToday());
            if (rem != quotaRem || vinfo.likeQuota() != quotaMax) {
                quotaRem = rem; quotaMax = vinfo.likeQuota();
                quotaLabel = "♥ " + rem + "/" + quotaMax + " aujourd'hui";
            }
            // The badge turns red once today's quota is used up.
            quotaColor = rem > 0 ? HEART : 0xFFE05A5A;
            // Badge sits right after the chips on the first row only; if it wouldn't fit or the chips wrapped, fall
            // back to the online section header in the well so it never overlaps/truncates the category row.
            if (chipsEnd + 6 + font.width(quotaLabel) + 8 <= x + w
                    && catLayout[0][1] == catLayout[catLayout.length - 1][1]) {
                Ui.badge(g, font, x + w, y + 1, quotaLabel, quotaColor);
            } else quotaInWell = true;
        }
        Ui.chips(g, font, catLayout, CAT_LABELS, category, mouseX, mouseY);
        y += Math.max(13, Ui.chipsHeight(catLayout, y)) + 4;

        int bottom = Hud.innerBottom(this);
        t.well(g, x, y, w, bottom - y);

        wx = x + 1; wWidth = w - 2;
        rowW = wWidth - 14;   // content width, leaving room for the scrollbar at wx+wWidth-9
        // Columns are offsets from wx, laid out right to left from the heart. Example: rowW 300 at
        // small scale gives cLike 278, cChart 144, cGradeR 134.
        cRank = 6; cName = 34; cLike = rowW - 22; chartW = small ? 126 : 176; cChart = cLike - 8 - chartW; cGradeR = cChart - 10;
        List<GradeDefinition> grades = ClientRankData.getGrades();

        List<RanksTopResponsePacket.Entry> top = ClientRankData.getRanksTop(category);
        List<RanksTopResponsePacket.Entry> online = ClientRankData.getRanksTopOnline();   // connectes

        // Refresh the per-row text + shared axis only when the data/category/axis changed -- kept out of the per-frame path.
        ensureCache(top, online, grades.size(), chartW - 34);

        // column header
        int hy = y + 5;
        UiTheme.text(g, font, "#", wx + cRank, hy, t.tSection, false);
        UiTheme.text(g, font, "Joueur", wx + cName + 9, hy, t.tSection, false);
        UiTheme.text(g, font, "Grade", wx + cGradeR - font.width("Grade"), hy, t.tSection, false);
        // Chart title is re-ellipsized only when the category or chart width changes.
        if (chartTitleM.stale(null, category, chartW, 0))
            chartTitleM.set(Ui.ellipsize(font, CHART_TITLE[category], chartW + 4));
        UiTheme.text(g, font, chartTitleM.get(), wx + cChart, hy, t.tSection, false);
        UiTheme.text(g, font, "♥", wx + cLike + 7, hy, t.tSection, false);
        UiTheme.rect(g, wx + 4, y + 16, rowW, 1, t.rule);

        // online presence -- refreshed at most once a second, or when the player count changes
        var conn = Minecraft.getInstance().getConnection();
        long nowMs = System.currentTimeMillis();
        // Also refreshes immediately when the player count changes, so a join or leave shows
        // without the one-second wait.
        if (conn != null && (nowMs - onlineAt > 1000L || conn.getOnlinePlayers().size() != onlineSet.size())) {
            onlineAt = nowMs; onlineSet.clear();
            for (var pi : conn.getOnlinePlayers()) onlineSet.add(pi.getProfile().getId());
        }
        java.util.UUID self = (Minecraft.getInstance().player != null)
                ? Minecraft.getInstance().player.getUUID() : null;

        // ---------- scrolling body: ranked board + axis + online ----------
        scrollTop = y + HEADER_H; scrollBottom = bottom - 2;
        // Clips the scrolling body. It must be disabled before the scrollbar and the overlays
        // draw.
        g.enableScissor(wx, scrollTop, wx + wWidth, scrollBottom);
        int yy = scrollTop + 2 - bar.offset;
        // With no grade definitions, grade bars are suppressed, since value() would have nothing
        // to scale against.
        boolean barRows = category != 0 || grades.size() > 0;   // grade bars need at least one grade

        if (top.isEmpty()) {
            Ui.hint(g, font, wx + 8, yy + 4, "(chargement...)"); yy += ROW_STEP;
        } else {
            for (int i = 0; i < top.size(); i++) { renderRow(g, t, top.get(i), topValues[i], yy, i + 1, mouseX, mouseY, self, grades, barRows); yy += ROW_STEP; }
        }

        // shared x-axis below the bars: one hairline, tick marks with their labels, then the unit after the last tick.
        int aw = chartW - 34, ax = wx + cChart;
        UiTheme.rect(g, ax, yy, aw, 1, t.tWellDim);
        for (int k = 0; k < ticks; k++) {
            // Tick x is proportional to k*step/vmax, computed in long. Example: aw 142, step 500,
            // vmax 1500, k 2 gives x + 94.
            int tx = ax + (int) ((long) aw * k * step / Math.max(1, vmax));
            UiTheme.rect(g, tx, yy, 1, 3, t.tWellDim);
            String lab = tickLabels[k];
            // The first label starts at its tick instead of being centered, so it never spills
            // left of the axis.
            int lx = (k == 0) ? tx : tx - font.width(lab) / 2;
            g.drawString(font, lab, lx, yy + 4, Hud.TEXT_DARK, false);
        }
        // ticks is always at least 1, so tickLabels[ticks - 1] exists; the unit sits past the last
        // label's right half.
        g.drawString(font, UNIT[category], ax + aw + font.width(tickLabels[ticks - 1]) / 2 + 4, yy + 4, Hud.TEXT_DARK, false);
        g.drawString(font, totalLabel, wx + 6, yy + 4, Hud.TEXT_DARK, false);
        yy += 16;

        // online section
        int sectionY = yy;
        // When the quota badge moves into the well, the section title is narrowed by the badge
        // width so they don't overlap.
        int qw = quotaInWell ? font.width(quotaLabel) + 14 : 0;
        yy = t.section(g, font, wx + 6, yy, rowW - 2 - qw, onlineTitle);
        if (quotaInWell) Ui.badge(g, font, wx + 4 + rowW, sectionY - 1, quotaLabel, quotaColor);
        if (online.isEmpty()) { Ui.hint(g, font, wx + 8, yy + 2, "(personne connecte)"); yy += ROW_H - 2; }
        else for (int i = 0; i < online.size(); i++) { renderRow(g, t, online.get(i), onlineValues[i], yy, 0, mouseX, mouseY, self, grades, barRows); yy += ROW_STEP; }

        // below: the category's own tail (grade distribution / vote rewards) or the like hint
        yy += 6;
        if (category == 0) {
            yy = renderDistribution(g, t, yy, grades);
        } else if (category == 3) {
            yy = renderVoteRewards(g, t, yy);
        } else {
            // The hint is re-split only when the row width changes.
            if (likeHintW != rowW) { likeHintW = rowW; likeHint = font.split(
                    Component.literal("Clique sur ♥ pour aimer un joueur (cumulable, dans la limite du quota)."),
                    Math.max(20, rowW - 4)); }
            for (int i = 0; i < likeHint.size(); i++) g.drawString(font, likeHint.get(i), wx + 6, yy + i * 9, Hud.TEXT_DARK, false);
            yy += likeHint.size() * 9; yy += 4;
        }

        // Adds the scroll offset back to get the full content height regardless of how far it is
        // scrolled.
        int content = (yy + bar.offset) - scrollTop;
        g.disableScissor();
        bar.render(g, x + w - 10, scrollTop, bottom - 3, content, mouseX, mouseY);
        renderLikeAnim(g);

        Hud.renderHint(this, g, font);
        super.render(g, mouseX, mouseY, pt);
        if (helpHov) Hud.tooltip(g, font, "Comment marche le classement", mouseX, mouseY);
        help.render(g, font, width, height, realMouseX, realMouseY);   // drawn last, on top of everything
    }

    /** The ❔ help text: what each ranking measures plus the like rules. */
    private static java.util.List<String> helpLines() {
        java.util.List<String> l = new java.util.ArrayList<>();
        var vinfo = com.solvinix.client.ClientRankData.getValidationInfo();
        l.add("§6LES CLASSEMENTS");
        l.add("§f• 🏅 Grade : la progression de chacun. ⚖ Reputation : la confiance de validateur. "
                + "♥ Likes : les likes recus. 🗳 Votes : les votes pour le serveur.");
        l.add("§f• La barre de chaque ligne compare le joueur aux autres, dans l'unite de la categorie (graduations en bas).");
        l.add("§f• Sous le classement : les joueurs connectes, meme s'ils ne sont pas dans le haut du tableau.");
        l.add("§f• Clique sur un joueur pour ouvrir sa carte de profil (meme hors ligne), Echap pour revenir.");
        l.add("§f• En Grade : la repartition des joueurs par grade. En Votes : combien de votes avant tes prochains lots.");
        l.add("");
        l.add("§6LES LIKES ♥");
        l.add("§f• Clique sur ♥ au bout d'une ligne pour feliciter un joueur."
                + (vinfo != null && vinfo.likeQuota() > 0
                ? " Tu en as " + vinfo.likeQuota() + " par jour (compteur ♥ x/y)." : ""));
        l.add("§f• Les likes sont une popularite, separee de ta reputation. Le grade Patron donne 2 likes de plus par jour.");
        l.add("§f• Le detail de la reputation est dans Communaute › Reputation.");
        return l;
    }

    /** One ranked row: optional rank label, online dot, icon, name, grade, value bar, like heart. */
    private void renderRow(GuiGraphics g, UiTheme t, RanksTopResponsePacket.Entry e, String value, int yy, int rank, int mouseX, int mouseY,
                           java.util.UUID self, List<GradeDefinition> grades, boolean withBar) {
        // Rows wholly outside the clip are skipped before their hit areas are registered, so
        // hidden rows can't be clicked. The row hit is also clamped to the visible band.
        if (yy + ROW_H < scrollTop || yy > scrollBottom) return;
        // Hover counts only inside the scroll band, so a row partly under the header doesn't light
        // up from the header.
        boolean inArea = mouseY >= scrollTop && mouseY <= scrollBottom;
        int x0 = wx + 4;
        boolean hov = inArea && mouseX >= x0 && mouseX < x0 + rowW && mouseY >= yy && mouseY < yy + ROW_H;
        int medal = rank == 1 ? 0xFFFFD700 : rank == 2 ? 0xFFC0C0C0 : rank == 3 ? 0xFFCD7F32 : 0;
        Ui.row(g, x0, yy, x0 + rowW, yy + ROW_H, false, hov, medal);
        // whole row opens the profile (the like heart below has its own, narrower hit and wins the click)
        rowHits.add(new RowHit(x0, Math.max(yy, scrollTop), x0 + rowW, Math.min(yy + ROW_H, scrollBottom),
                e.uuid(), e.name()));

        // Online-section rows are passed rank 0.
        if (rank > 0) {   // online-section rows show no number
            int mc = rank == 1 ? 0xFFFFD700 : rank == 2 ? 0xFFD8D8D8 : rank == 3 ? 0xFFE8A060 : Hud.TEXT_GRAY;
            g.drawString(font, rankLabel(rank), wx + cRank + 4, yy + 4, mc, false);
        }

        int xx = wx + cName;
        if (onlineSet.contains(e.uuid())) t.onlineDot(g, xx, yy + 5);
        xx += 9;
        // An out-of-range gradeIndex gives gd null, which shows "-" in gray and no phase icon.
        GradeDefinition gd = (e.gradeIndex() >= 0 && e.gradeIndex() < grades.size()) ? grades.get(e.gradeIndex()) : null;
        boolean isSelf = self != null && self.equals(e.uuid());
        // Per-row text is cached instead of re-measured and re-truncated every frame.
        RowText rt = rowText(e, gd, xx + 15, isSelf);
        // The StaffRank colour tints icons that have a role shape.
        int iconRgb = rt.icon != null && rt.icon.roleShape() >= 0
                ? com.solvinix.data.StaffRank.fromOrdinal(e.staffOrdinal()).getColor() : 0;
        com.solvinix.client.RankIcons.draw(g, rt.icon, iconRgb, xx, yy + 2, 12);
        xx += 15;
        int gx = wx + cGradeR - rt.gnameW;
        g.drawString(font, rt.gname, gx, yy + 4, gd != null ? t.style(0xFF000000 | gd.color()) : Hud.TEXT_GRAY, false);
        if (gd != null) com.solvinix.client.RankIcons.draw(g, rt.phaseIcon, gx - 11, yy + 3, 9);   // grade phase icon
        String nm = rt.name;
        g.drawString(font, nm, xx, yy + 4, Hud.TEXT_WHITE, false);
        // The "toi" width plus padding matches the space rowText subtracted from nameMax for the
        // viewer's own row.
        if (isSelf) Ui.badge(g, font, xx + font.width(nm) + 6 + font.width("toi") + 8, yy + 3,
                "toi", t.dark ? 0xFF8FF0B4 : 0xFF175A17);

        int bw = chartW - 34, bx = wx + cChart;
        if (withBar) {
            UiTheme.sunken(g, bx, yy + 5, bw, 6, t.barTrack);
            int v = value(e);
            // Value is clamped to 0..vmax, and the multiply is done in long. Example: inner width
            // 140, v 750, vmax 1500 gives fw 70.
            int fw = (int) ((long) (bw - 2) * Math.max(0, Math.min(vmax, v)) / Math.max(1, vmax));
            if (fw > 0) {
                int c = t.dark ? BAR_DARK[category] : BAR_LIGHT[category];
                UiTheme.rect(g, bx + 1, yy + 6, fw, 4, c);
                // top highlight so the fill reads as a lit tube, not a flat wash
                UiTheme.rect(g, bx + 1, yy + 6, fw, 1, UiTheme.lighten(c, 0.40f));
            }
        }
        // The value text is right-aligned to the chart column's end, in the 34 px beyond the bar
        // track.
        g.drawString(font, value, bx + chartW - font.width(value), yy + 4, Hud.TEXT_WHITE, false);

        // Like heart on every row except your own.
        if (!isSelf) {
            int lx = wx + cLike, ly = yy + 2, lw = 20, lh = 12;
            boolean lhov = Ui.button(g, font, lx, ly, lw, lh, "", Ui.Kind.SECONDARY,
                    inArea ? mouseX : -1, inArea ? mouseY : -1);
            String heart = e.likedByViewer() ? "♥" : "♡";
            // Liked hearts draw bright (tinted on copper_rail); others follow the button text colour.
            UiTheme.text(g, font, heart, lx + lw / 2 - font.width(heart) / 2, ly + 2,
                    e.likedByViewer() ? t.key.equals("copper_rail") ? 0xFFFFC4D2 : 0xFFFFFFFF
                            : (lhov ? 0xFFFFFFFF : t.tBtn), true);
            // Strict bounds: a heart is clickable only while its row actually overlaps the visible
            // band.
            if (yy + ROW_H > scrollTop && yy < scrollBottom) likeHits.add(new Hit(lx, ly, lx + lw, ly + lh, e.uuid()));
        }
    }

    /** Per-row cached text (phase glyph, role icon, grade name and the truncated name). Rebuilt only when the
     *  row's grade or the layout key changes; the layout values are folded into the key. */
    private static final class RowText {
        GradeDefinition gd; int key;
        RankGlyphs.Icon icon, phaseIcon;
        String gname = "", name = ""; int gnameW;
    }
    private final java.util.IdentityHashMap<RanksTopResponsePacket.Entry, RowText> rowTexts = new java.util.IdentityHashMap<>();

    private RowText rowText(RanksTopResponsePacket.Entry e, GradeDefinition gd, int nameX, boolean isSelf) {
        // The low two bits hold small (1) and isSelf (2); the layout positions fill the bits
        // above. Any layout shift changes the key and rebuilds the text.
        int key = ((((wx * 31 + cGradeR) * 31 + nameX) * 4) + (small ? 1 : 0)) + (isSelf ? 2 : 0);
        // Keyed by Entry identity, so entries from a new response get fresh cache slots even with
        // equal content.
        RowText r = rowTexts.get(e);
        if (r != null && r.key == key && r.gd == gd) return r;
        if (r == null) {
            // bound the cache so it doesn't pin every row ever shown
            if (rowTexts.size() > 512) rowTexts.clear();
            r = new RowText(); rowTexts.put(e, r);
        }
        r.key = key; r.gd = gd;
        int phase = gd != null ? gd.phase() : 1;
        r.icon = com.solvinix.social.ChatFormat.badge(
                com.solvinix.data.StaffRank.fromOrdinal(e.staffOrdinal()),
                com.solvinix.data.VipTier.fromOrdinal(e.vipOrdinal()), "", 0, phase).icon();
        r.phaseIcon = gd != null ? com.solvinix.social.RankGlyphs.phase(gd.phase()) : null;
        r.gname = Ui.ellipsize(font, gd != null ? gd.displayName() : "-", small ? 70 : 110);
        r.gnameW = font.width(r.gname);
        int gx = wx + cGradeR - r.gnameW;
        // The name must end 4 px before the phase icon (gx - 11), and also leave room for the
        // "toi" badge on the viewer's row.
        int nameMax = gx - 11 - 4 - nameX - (isSelf ? font.width("toi") + 14 : 0);
        r.name = Ui.ellipsize(font, e.name(), Math.max(20, nameMax));
        return r;
    }

    /** "#N" labels interned by rank, so the render path doesn't rebuild them. */
    private static final String[] RANK_LABELS = new String[32];
    private static String rankLabel(int r) {
        // Labels for ranks below 32 are built once and reused; higher ranks are built on every
        // call.
        if (r < RANK_LABELS.length) return RANK_LABELS[r] != null ? RANK_LABELS[r] : (RANK_LABELS[r] = "#" + r);
        return "#" + r;
    }

    /** Repartition par grade : une barre par grade qui compte des joueurs. */
    private int renderDistribution(GuiGraphics g, UiTheme t, int yy, List<GradeDefinition> grades) {
        yy = t.section(g, font, wx + 6, yy, rowW - 2, "Repartition par grade");
        int[] counts = ClientRankData.getRanksTopCounts();
        int maxCount = 1;
        // maxCount starts at 1, so the progress fraction never divides by zero.
        for (int c : counts) if (c > maxCount) maxCount = c;
        int barX = wx + 4 + (small ? 96 : 120), barW = (wx + 4 + rowW - 30) - barX;
        // Highest grade first. Empty grades, and counts past the known grade list, are skipped.
        for (int i = counts.length - 1; i >= 0; i--) {
            if (counts[i] <= 0 || i >= grades.size()) continue;
            // Off-screen rows still advance yy so the scroll content height stays right.
            if (yy + 14 <= scrollTop || yy >= scrollBottom) { yy += 14; continue; }
            GradeDefinition gd = grades.get(i);
            // grade names and counts are memoized instead of truncated/formatted every frame
            TextMemo dm = TextMemo.of(distNames, gd.id(), 64);
            if (dm.stale(gd, barX - wx - 14, 0, 0)) dm.set(Ui.ellipsize(font, gd.displayName(), barX - wx - 14));
            g.drawString(font, dm.get(), wx + 8, yy + 3, t.style(0xFF000000 | gd.color()), false);
            TextMemo cm = TextMemo.of(distCounts, gd.id(), 64);
            if (cm.stale(null, counts[i], 0, 0)) cm.set(String.valueOf(counts[i]));
            String cnt = cm.get();
            g.drawString(font, cnt, wx + 4 + rowW - 4 - font.width(cnt), yy + 3, Hud.TEXT_WHITE, false);
            // The bar is omitted when the column is too narrow to read.
            if (barW > 10) {
                t.progress(g, barX, yy + 3, barW, 7, counts[i] / (float) maxCount, gd.color());
            }
            yy += 14;
        }
        return yy + 4;
    }

    /** Tes votes + prochaines recompenses. */
    private int renderVoteRewards(GuiGraphics g, UiTheme t, int yy) {
        long myVotes = ClientRankData.getStat(StatType.VOTES);
        int small = ClientRankData.getVoteRewardEverySmall();
        int big = ClientRankData.getVoteRewardEvery();
        // Lines are rebuilt only when votes, thresholds or width change. votesFor starts at
        // Long.MIN_VALUE so the first call always builds.
        if (votesFor != myVotes || votesSmall != small || votesBig != big || votesW != rowW) {
            votesFor = myVotes; votesSmall = small; votesBig = big; votesW = rowW;
            votesTitle = "Tes votes : " + num(myVotes);
            // Votes left until the next reward: small - votes % small. Example: every 5 with 12
            // votes gives 3, and an exact multiple shows the full 5. The small > 0 guard keeps the
            // modulo from dividing by zero.
            votesSmallLines = small > 0 ? font.split(Component.literal("• Petit lot (tous les " + small + " votes) : plus que "
                    + (small - (myVotes % small)) + " vote(s)."), rowW - 8) : java.util.List.of();
            votesBigLines = big > 0 ? font.split(Component.literal("• Gros lot (tous les " + big + " votes) : plus que "
                    + (big - (myVotes % big)) + " vote(s)."), rowW - 8) : java.util.List.of();
        }
        yy = t.section(g, font, wx + 6, yy, rowW - 2, votesTitle);
        yy = wrapped(g, yy, votesSmallLines, 0xFF6FE36F);
        yy = wrapped(g, yy, votesBigLines, AMBER);
        return yy + 4;
    }
    private long votesFor = Long.MIN_VALUE;
    private int votesSmall, votesBig, votesW;
    private String votesTitle = "";
    private java.util.List<net.minecraft.util.FormattedCharSequence> votesSmallLines = java.util.List.of(), votesBigLines = java.util.List.of();
    private final Map<String, TextMemo> distNames = TextMemo.map(), distCounts = TextMemo.map();
    private final TextMemo chartTitleM = new TextMemo();

    private int wrapped(GuiGraphics g, int yy, java.util.List<net.minecraft.util.FormattedCharSequence> lines, int color) {
        for (int i = 0; i < lines.size(); i++) { g.drawString(font, lines.get(i), wx + 8, yy, color, false); yy += 10; }
        return yy;
    }

    /** Fading "+1 ♥" rising off the heart you just clicked. */
    private void renderLikeAnim(GuiGraphics g) {
        if (likeAnimStart <= 0) return;
        long dt = System.currentTimeMillis() - likeAnimStart;
        // After 700 ms the animation is cleared and stops drawing.
        if (dt >= 700) { likeAnimStart = 0; return; }
        float p = dt / 700f;
        // Alpha falls linearly from 255. Example: at 350 ms p is 0.5, alpha 127, and the text has
        // risen 8 px.
        int a = ((int) (255 * (1f - p))) & 0xFF;
        // Nearly transparent text is skipped.
        if (a < 8) return;
        int yOff = (int) (-16f * p);
        g.drawString(font, "+1 ♥", likeAnimX - 8, likeAnimY + yOff, (a << 24) | 0xE36FA5, true);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (help.mouseScrolled(sy)) return true;
        // Scroll is always consumed, even when the bar can't move.
        bar.scroll(sy, 12); return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        if (help.mouseClicked(mx, my, btn)) return true;
        int tab = Hud.tabAt(this, mx, my);
        // Tab 2 is this screen; clicking it is consumed without reopening.
        if (tab >= 0) { if (tab != 2) ClientRankData.openHudPage(tab); return true; }
        if (btn == 0 && mx >= helpX && mx <= helpX + helpW && my >= helpY && my <= helpY + 14) {
            help.open("Classement : comment ca marche ?", helpLines()); return true;
        }
        if (bar.mouseClicked(mx, my, btn)) return true;
        int chip = Ui.chipAt(catLayout, mx, my);
        // Switching category resets scroll to the top, since the row count can differ.
        if (chip >= 0) { if (category != chip) { category = chip; bar.offset = 0; } return true; }

        // Hearts are tested before rows, so a heart click likes the player instead of opening the
        // profile.
        for (Hit h : likeHits) {
            if (mx >= h.x1() && mx <= h.x2() && my >= h.y1() && my <= h.y2()) {
                likeAnimStart = System.currentTimeMillis();
                likeAnimX = (h.x1() + h.x2()) / 2; likeAnimY = h.y1();
                PacketDistributor.sendToServer(new LikePlayerPacket(h.uuid()));
                return true;
            }
        }
        // Anywhere on the row opens that player's profile (works for offline players too).
        if (btn == 0) {
            for (RowHit r : rowHits) {
                // Half-open bounds match the clamped row rectangles, so adjacent rows never both
                // match.
                if (mx >= r.x1() && mx < r.x2() && my >= r.y1() && my < r.y2()) {
                    Minecraft.getInstance().getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                            .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f));
                    Minecraft.getInstance().setScreen(PlayerProfileScreen.over(r.uuid(), r.name(), this));
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (help.mouseDragged(mx, my, btn)) return true;
        if (bar.mouseDragged(mx, my, btn)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (help.mouseReleased(btn)) return true;
        if (bar.mouseReleased(btn)) return true;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        if (help.keyPressed(k)) return true;
        // Cycles to the HUD page after this screen's tab index 2.
        if (RankKeyBindings.matchesRankKey(k, sc)) { ClientRankData.openHudPage(Hud.nextPage(2)); return true; }
        // 256 is the GLFW Escape key code.
        if (k == 256) { onClose(); return true; }
        return super.keyPressed(k, sc, mod);
    }
}
