/*
 * Builds and draws the notebook tab for the current chapter from the server snapshot returned by
 * ChapterClient.view(). ensure() rebuilds every width-dependent string (ellipsized labels, wrapped
 * lines, tooltips) only when the sync version or the available width has changed. render() then
 * calls the banner, track, goal and board painters top to bottom; each takes the running y and
 * returns the next one, inside a scissor shifted by the scroll bar offset. Hover tests fill
 * tip1/tip2, which render clears first, so the screen reads them after the frame. The built arrays
 * are indexed in step with the packet's lists.
 */
package com.solvinix.client.carnet;

import com.solvinix.chapter.ChapterBadges;
import com.solvinix.client.Hud;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.chapter.ChapterClient;
import com.solvinix.client.theme.ThemeScope;
import com.solvinix.network.chapter.ChapterSyncPacket;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Chapitre de jeu, onglet du carnet : l'evolution en cours.
 * <ul>
 *   <li>le rappel de l'acte (pastilles <b>I–IV</b> colorees, titre) ;</li>
 *   <li><b>ta piste</b> : les tampons qu'il faut decrocher dans ce chapitre ;</li>
 *   <li><b>le chantier</b> : l'objectif collectif, une ligne par objet demande
 *       avec la part du joueur marquee et le cran du tampon Batisseur ;</li>
 *   <li><b>les classements de saison</b> : le terrain des lauriers, et le
 *       laurier dont on profite en ce moment.</li>
 * </ul>
 * Tout est envoye par le serveur avec le chapitre.
 */
final class CarnetChapter {

    /**
     * GOLD marks the current act, its badges and the own-rank lines; GOLD_DIM marks past acts and
     * the player's share bar while it is below the reward notch.
     */
    private static final int GOLD = 0xFFD9A441;
    private static final int GOLD_DIM = 0xFF8A6A2A;
    /** Hauteurs des lignes du chantier, des cellules de la piste et des classements. */
    private static final int ROW_H = 26;
    /**
     * Track cells are stacked CELL_H + 4 apart, so eight stamps on six columns take two rows, 100
     * px.
     */
    private static final int CELL_H = 46;
    private static final int BOARD_H = 72;

    /**
     * Index 0 is an empty placeholder so that ROMAN[n] maps acts 1 to 4 directly; roman() sends
     * any other number to ChapterBadges.
     */
    private static final String[] ROMAN = {"", "I", "II", "III", "IV"};

    /**
     * Its offset shifts every section upward; render hands it the total content height each frame.
     */
    private final ScrollBar bar = new ScrollBar();
    // --- Infobulle (lue par l'ecran).
    String tip1, tip2;

    /**
     * Cache key for ensure(): the ChapterClient version and width the current strings were built
     * for; -1 forces a build on the first call for any real width.
     */
    private int builtVersion = -1, builtW = -1;

    // --- Bandeau : l'acte.
    String headTitle = "";      // "Chapitre II"
    String headPurpose = "";
    /**
     * Always four entries, one per act, filled even when the packet sends fewer act titles.
     */
    private String[] actLabels = new String[4];
    /**
     * At most two wrapped lines (see trim), drawn before the description.
     */
    private List<FormattedCharSequence> newsLines = List.of();
    /**
     * At most three wrapped lines of the current act's description.
     */
    private List<FormattedCharSequence> descLines = List.of();
    private String actWhen = "";     // "Acte suivant le ..." / "en pause"

    // --- La piste.
    private String trackTitle = "";
    /**
     * These track arrays run parallel to c.track() and are reallocated on every build.
     */
    private String[] trackLabels = new String[0];
    private String[] trackTip1 = new String[0];
    private String[] trackTip2 = new String[0];
    private String[] trackAct = new String[0];   // pastille acte ("" si aucun)
    /** Encre de chaque tampon, luminosite Belvedere. */
    private int[] trackInk = new int[0];
    /**
     * Recomputed in buildTrack from the width, between 3 and 6; renderTrack reuses it for the cell
     * grid.
     */
    private int cols = 6;

    // --- Le chantier.
    private String goalTitle = "", goalHint = "", goalHint2 = "";
    /**
     * Goal arrays run parallel to c.lines(); the labels are cut to leave room for the value and
     * the player's share on the same row.
     */
    private String[] lineLabels = new String[0], lineValues = new String[0],
            lineMine = new String[0];
    private String[] lineTip1 = new String[0], lineTip2 = new String[0];
    private ItemStack[] lineIcons = new ItemStack[0];

    // --- Les classements.
    private String laurelLine = "", laurelHint = "";
    /**
     * One row array per board, at most three entries each; boardRanks holds the matching 1-based
     * position.
     */
    private String[][] boardRows = new String[0][];     // lignes "name  valeur"
    private int[][] boardRanks = new int[0][];          // rang de chaque ligne (1-3)
    private String[] boardTitles = new String[0], boardWhat = new String[0],
            boardOwn = new String[0];
    private String[] boardTip = new String[0];

    /**
     * Wheel movement is passed straight to the scroll bar along with the value 16.
     */
    void scroll(double sy) {
        bar.scroll(sy, 16);
    }

    /**
     * Clicks and drags reach only the scroll bar; cells, lines and boards react to hover alone,
     * through the tooltips set in render.
     */
    boolean mouseClicked(double mx, double my, int btn) {
        return bar.mouseClicked(mx, my, btn);
    }

    boolean mouseDragged(double mx, double my, int btn) {
        return bar.mouseDragged(mx, my, btn);
    }

    boolean mouseReleased(int btn) {
        return bar.mouseReleased(btn);
    }

    /**
     * The version and width are stored before building, so a second call with the same pair during
     * the same sync returns at once.
     */
    void ensure(Font font, int w) {
        int v = ChapterClient.version();
        if (v == builtVersion && w == builtW) return;
        builtVersion = v;
        builtW = w;
        ChapterSyncPacket c = ChapterClient.view();
        // With no active chapter only the header is set; the other fields keep their earlier
        // contents, which render never draws since it stops at the same check.
        if (!c.active()) {
            headTitle = "Chapitre";
            headPurpose = "Aucun chapitre en cours.";
            return;
        }
        headTitle = "Chapitre " + roman(c.number());
        headPurpose = c.title() + " \u00b7 Acte " + roman(c.act())
                + (c.status() == 2 ? " (en pause)" : "");
        // Each builder overwrites only its own fields, so their order here does not matter.
        buildBanner(font, c, w);
        buildTrack(font, c, w);
        buildGoal(font, c, w);
        buildBoards(font, c, w);
    }

    private void buildBanner(Font font, ChapterSyncPacket c, int w) {
        // Width minus 16 px of margin and 6 px for the three 2 px gaps, split in four: w = 300
        // gives seg = 69, labels cut to 63 px. renderBanner recomputes the same segment and must
        // stay in step.
        int seg = (w - 16 - 6) / 4;
        for (int i = 0; i < 4; i++) {
            String t = i < c.actTitles().size() ? c.actTitles().get(i) : "";
            actLabels[i] = Ui.ellipsize(font, ROMAN[i + 1]
                    + (t.isEmpty() ? "" : " \u00b7 " + t), seg - 6);
        }
        // Au plus deux lignes d'actualite et trois de descriptif.
        newsLines = c.news().isEmpty() ? List.of()
                : trim(font.split(Component.literal("\u00ab " + c.news() + " \u00bb"),
                w - 20), 2);
        // Wrapped at w - 20 because the lines are drawn at x + 10.
        descLines = c.actDesc().isEmpty() ? List.of()
                : trim(font.split(Component.literal(c.actDesc()), w - 20), 3);
        // A paused chapter wins over the date; otherwise a date shows only when actEnd is
        // positive, worded as the end of the chapter during act 4.
        actWhen = c.status() == 2 ? "Chapitre en pause"
                : c.actEnd() > 0 ? (c.act() < 4 ? "Acte suivant le " : "Fin du chapitre le ")
                + CarnetUi.day(c.actEnd()) : "";
    }

    /** Garde au plus {@code max} lignes d'un texte. */
    private static List<FormattedCharSequence> trim(List<FormattedCharSequence> l, int max) {
        // Copies the first max lines rather than keeping a view onto the longer split result.
        return l.size() > max ? List.copyOf(l.subList(0, max)) : l;
    }

    private void buildTrack(Font font, ChapterSyncPacket c, int w) {
        List<ChapterSyncPacket.Track> t = c.track();
        // w = 300 gives (304 / 64) = 4 columns and cellW = (300 - 12) / 4 = 72; very narrow or
        // wide tabs are held to 3 or 6 columns.
        cols = Math.max(3, Math.min(6, (w + 4) / 64));
        int cellW = (w - (cols - 1) * 4) / cols;
        // Counts earned stamps for the title's "got / total".
        int got = 0;
        trackLabels = new String[t.size()];
        trackTip1 = new String[t.size()];
        trackTip2 = new String[t.size()];
        trackAct = new String[t.size()];
        trackInk = new int[t.size()];
        for (int i = 0; i < t.size(); i++) {
            ChapterSyncPacket.Track s = t.get(i);
            // A positive earnedAt means earned; renderTrack applies the same test to choose paper
            // or an empty slot.
            boolean earned = s.earnedAt() > 0;
            if (earned) got++;
            trackLabels[i] = Ui.ellipsize(font, s.name(), cellW - 6);
            trackTip1[i] = s.name() + (earned ? "  \u2714" : "");
            trackTip2[i] = (earned ? "Obtenu le " + CarnetUi.day(s.earnedAt()) + " \u00b7 " : "")
                    + s.how() + (s.act() > 0 ? " \u00b7 acte " + roman(s.act()) : "");
            trackAct[i] = s.act() > 0 ? roman(s.act()) : "";
            // Encre du tampon en luminosite Belvedere.
            trackInk[i] = StampRenderer.belvedereInk(s.color());
        }
        // Singular wording when the track holds one stamp or none.
        trackTitle = Ui.ellipsize(font, "PISTE DU CHAPITRE \u2014 " + got + " / " + t.size()
                + (t.size() > 1 ? " TAMPONS" : " TAMPON"), w - 24);
    }

    private void buildGoal(Font font, ChapterSyncPacket c, int w) {
        List<ChapterSyncPacket.Line> lines = c.lines();
        lineLabels = new String[lines.size()];
        lineValues = new String[lines.size()];
        lineMine = new String[lines.size()];
        lineTip1 = new String[lines.size()];
        lineTip2 = new String[lines.size()];
        lineIcons = new ItemStack[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            ChapterSyncPacket.Line l = lines.get(i);
            // Value and share strings are built first because the label's width budget subtracts
            // both widths (plus 40 px), never dropping below 20 px.
            lineValues[i] = num(l.progress()) + " / " + num(l.target());
            // The star appears once the player's share reaches rewardAt; the tooltip and
            // renderGoal repeat this test.
            lineMine[i] = l.mine() >= l.rewardAt()
                    ? "\u2605 toi " + l.mine() + " / " + l.cap()
                    : "toi " + l.mine() + " / " + l.cap();
            // La part du joueur se lit a ras de ligne : elle mange de la
            // place au label.
            lineLabels[i] = Ui.ellipsize(font, l.label(),
                    Math.max(20, w - 24 - font.width(lineValues[i])
                            - font.width(lineMine[i]) - 16));
            lineTip1[i] = l.label() + " \u00b7 " + lineValues[i];
            lineTip2[i] = "Ta part : " + l.mine() + " / " + l.cap()
                    + " \u00b7 tampon Batisseur des " + l.rewardAt()
                    + (l.mine() >= l.rewardAt() ? " \u2714" : "");
            // Icons are resolved once per build, not per frame.
            lineIcons[i] = stack(l.icon());
        }
        // Empty without lines, matching renderGoal, which then skips the whole section.
        goalTitle = lines.isEmpty() ? ""
                : Ui.ellipsize(font, ("CHANTIER COLLECTIF \u2014 " + c.goalName() + " \u00b7 "
                + (c.goalReached() ? "ACHEVE !" : c.goalPct() + " %")).toUpperCase(Locale.ROOT), w - 24);
        goalHint = Ui.ellipsize(font, c.capLabel() + " \u00b7 " + c.chantier(), w - 4);
        goalHint2 = Ui.ellipsize(font, c.goalReached()
                ? "Merci aux batisseurs : la plaque des bienfaiteurs est au chantier."
                : "Objet en main + clic droit sur le bloc du chantier (ou /rank chapitre contribuer).", w - 4);
    }

    /**
     * A null or unparseable id, or one not in the item registry, resolves to air and is shown as a
     * chest so the row always has an icon.
     */
    private static ItemStack stack(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id == null ? "" : id);
        Item item = rl == null ? Items.AIR
                : BuiltInRegistries.ITEM
                .getOptional(rl).orElse(Items.AIR);
        return new ItemStack(item == Items.AIR ? Items.CHEST : item);
    }

    private void buildBoards(Font font, ChapterSyncPacket c, int w) {
        // With boards switched off the list is empty, every board array gets length zero and
        // renderBoards returns early.
        List<ChapterSyncPacket.Board> b = c.boardsOn() ? c.boards() : List.of();
        int n = b.size();
        // The zero guard avoids dividing by n; e.g. w = 300 with three boards gives 100 px
        // columns, titles cut to 92 px.
        int colW = n == 0 ? w : w / n;
        boardTitles = new String[n];
        boardWhat = new String[n];
        boardOwn = new String[n];
        boardTip = new String[n];
        boardRows = new String[n][];
        boardRanks = new int[n][];
        for (int i = 0; i < n; i++) {
            ChapterSyncPacket.Board x = b.get(i);
            boardTitles[i] = Ui.ellipsize(font, x.title(), colW - 8);
            boardWhat[i] = Ui.ellipsize(font, x.what(), colW - 8);
            // Shows at most the first three names; fewer when the board has fewer.
            int rows = Math.min(3, x.names().size());
            boardRows[i] = new String[rows];
            boardRanks[i] = new int[rows];
            for (int j = 0; j < rows; j++) {
                // The value is measured first so the name alone is shortened to fit colW - 18
                // beside it.
                String v = " " + x.values().get(j);
                boardRows[i][j] = Ui.ellipsize(font, x.names().get(j),
                        colW - 18 - font.width(v)) + v;
                boardRanks[i][j] = j + 1;
            }
            // French ordinal: "1er" for first, "2e", "3e" and so on after.
            boardOwn[i] = Ui.ellipsize(font, x.ownRank() > 0
                    ? "toi : " + x.ownRank() + (x.ownRank() == 1 ? "er" : "e")
                    + " \u00b7 " + x.own() : "toi : pas encore classe", colW - 8);
            boardTip[i] = x.title() + " : " + x.what()
                    + ". Remis a zero a chaque chapitre (choses differentes seulement).";
        }
        laurelHint = Ui.ellipsize(font, "\u2e19 Les 3 premiers de chaque classement portent"
                + " un laurier sur leur plaque pendant le chapitre suivant.", w - 4);
        // The laurel line is set only for ranks 1 to 3 and board indexes 0 to 3; titleOf falls
        // back to "classements" if the index is past the boards list.
        laurelLine = c.laurelRank() >= 1 && c.laurelRank() <= 3
                && c.laurelBoard() >= 0 && c.laurelBoard() < 4
                ? Ui.ellipsize(font, "\u2e19 Tu portes le laurier " + ChapterClient.LAUREL_NAMES[c.laurelRank()]
                + " des " + titleOf(c, c.laurelBoard()) + " (chapitre "
                + roman(c.laurelFrom()) + ")", w - 4) : "";
    }

    /**
     * Reads the full boards list, so the title resolves even when boardsOn hides the columns.
     */
    private static String titleOf(ChapterSyncPacket c, int board) {
        return board < c.boards().size() ? c.boards().get(board).title() : "classements";
    }

    void render(GuiGraphics g, Font font, int left, int top, int right, int bottom,
                int mouseX, int mouseY) {
        // Cleared every frame so a tooltip disappears as soon as nothing is hovered.
        tip1 = tip2 = null;
        int w = right - left;
        ensure(font, w);
        ChapterSyncPacket c = ChapterClient.view();
        if (!c.active()) {
            Ui.hint(g, font, left + 2, top + 6,
                    "Aucun chapitre en cours : le staff annonce le prochain dans l'Agenda.");
            return;
        }
        // Outside the clipped height mouseX becomes -1, so no cell, row or column reports hover
        // while the pointer is above or below the tab.
        boolean in = mouseY >= top && mouseY < bottom;
        // The clip is 2 px wider on each side than the content area.
        g.enableScissor(left - 2, top, right + 2, bottom);
        // Content starts 2 px below the top, moved up by the scroll offset.
        int y = top + 2 - bar.offset;
        y = renderBanner(g, font, c, left, y, w);
        y = renderTrack(g, font, c, left, y, w, in ? mouseX : -1, mouseY);
        y = renderGoal(g, font, c, left, y, w, in ? mouseX : -1, mouseY);
        y = renderBoards(g, font, c, left, y, w, in ? mouseX : -1, mouseY);
        g.disableScissor();
        // Adding the offset back turns the final y into the full content height, plus 4 px of
        // bottom margin, for the bar.
        bar.render(g, right + 3, top, bottom, y + bar.offset - top + 4, mouseX, mouseY);
    }

    private int renderBanner(GuiGraphics g, Font font, ChapterSyncPacket c, int x, int y, int w) {
        // Base 26 px plus 10 per line: two news lines, three description lines and a date give 26
        // + 20 + 30 + 10 = 86 px.
        int h = 26 + newsLines.size() * 10 + descLines.size() * 10
                + (actWhen.isEmpty() ? 0 : 10);
        CarnetUi.paper(g, x, y, x + w, y + h);
        // Rappel des quatre actes : pastilles colorees (or = courant).
        int seg = (w - 16 - 6) / 4;
        for (int i = 0; i < 4; i++) {
            int sx = x + 8 + i * (seg + 2);
            int a = i + 1;
            // Past acts dim gold, the current act gold, later acts parchment; text colours follow
            // the same three cases.
            int fill = a < c.act() ? GOLD_DIM : a == c.act() ? GOLD : 0xFFD8C9A6;
            g.fill(sx, y + 6, sx + seg, y + 18, fill);
            CarnetUi.ink(g, font, actLabels[i], sx + 3, y + 8,
                    a == c.act() ? 0xFF2A1A08 : a < c.act() ? 0xFFF3E6C4 : 0xFF7A6650);
        }
        int ty = y + 22;
        // Actualite puis descriptif, en couleurs brutes (hors theme).
        for (FormattedCharSequence l : newsLines) {
            // Raw mode is switched on around each draw and off right after, so the theme never
            // recolours these lines and later drawing is unaffected.
            ThemeScope.raw(true);
            g.drawString(font, l, x + 10, ty, 0xFF7A3E1A, false);
            ThemeScope.raw(false);
            ty += 10;
        }
        for (FormattedCharSequence l : descLines) {
            ThemeScope.raw(true);
            g.drawString(font, l, x + 10, ty, 0xFF3B2A1A, false);
            ThemeScope.raw(false);
            ty += 10;
        }
        if (!actWhen.isEmpty()) CarnetUi.ink(g, font, actWhen, x + 10, ty, 0xFF7A6650);
        // 6 px gap before the next section.
        return y + h + 6;
    }

    private int renderTrack(GuiGraphics g, Font font, ChapterSyncPacket c, int x, int y,
                            int w, int mouseX, int mouseY) {
        List<ChapterSyncPacket.Track> t = c.track();
        // An empty track draws neither section header nor cells.
        if (t.isEmpty()) return y;
        y = Ui.section(g, font, x, y, w, trackTitle);
        int cellW = (w - (cols - 1) * 4) / cols;
        // Bounded by both lengths so a packet newer than the last build cannot index past the
        // built arrays.
        for (int i = 0; i < t.size() && i < trackLabels.length; i++) {
            ChapterSyncPacket.Track s = t.get(i);
            int cx = x + (i % cols) * (cellW + 4);
            int cy = y + (i / cols) * (CELL_H + 4);
            boolean hov = mouseX >= cx && mouseX < cx + cellW
                    && mouseY >= cy && mouseY < cy + CELL_H;
            // Horizontal centre of the cell, used for the stamp and the centred label.
            float mx = cx + cellW / 2f;
            if (s.earnedAt() > 0) {
                // Tampon obtenu : rendu sur papier.
                CarnetUi.paper(g, cx, cy, cx + cellW, cy + CELL_H);
                StampRenderer.drawDesign(g, 1_560_695L + i, s.shape(),
                        s.icon(), trackInk[i], false, null, null,
                        mx, cy + 18f, 64, 30f, true);
                CarnetUi.ink(g, font, trackLabels[i], (int) mx - font.width(trackLabels[i]) / 2,
                        cy + CELL_H - 10, 0xFF3B2A1A);
            } else {
                // A faire : emplacement vide avec un point d'interrogation.
                Ui.row(g, cx, cy, cx + cellW, cy + CELL_H, false, hov, 0);
                StampRenderer.drawEmpty(g, 6, mx, cy + 18f, 64, 30f, Hud.TEXT_DARK);
                g.drawString(font, "?", (int) mx - 2, cy + 14, Hud.TEXT_DARK, false);
                g.drawString(font, trackLabels[i], (int) mx - font.width(trackLabels[i]) / 2,
                        cy + CELL_H - 10, Hud.TEXT_GRAY, false);
            }
            // Pastille d'acte dans le coin (or pour l'acte courant).
            if (!trackAct[i].isEmpty()) {
                int aw = font.width(trackAct[i]);
                // Badge sized to its numeral and pinned to the cell's top-right corner.
                g.fill(cx + cellW - aw - 5, cy + 2, cx + cellW - 2, cy + 11,
                        s.act() == c.act() ? GOLD : 0xFF3A3F4A);
                g.drawString(font, trackAct[i], cx + cellW - aw - 3, cy + 3,
                        s.act() == c.act() ? 0xFF2A1A08 : Hud.TEXT_GRAY, false);
            }
            if (hov) {
                tip1 = trackTip1[i];
                tip2 = trackTip2[i];
            }
        }
        // Ceiling division: seven stamps on six columns make two rows, returning y + 104.
        int rows = (t.size() + cols - 1) / cols;
        return y + rows * (CELL_H + 4) + 4;
    }

    private int renderGoal(GuiGraphics g, Font font, ChapterSyncPacket c, int x, int y,
                           int w, int mouseX, int mouseY) {
        List<ChapterSyncPacket.Line> lines = c.lines();
        if (lines.isEmpty()) return y;
        y = Ui.section(g, font, x, y, w, goalTitle);
        for (int i = 0; i < lines.size() && i < lineLabels.length; i++) {
            ChapterSyncPacket.Line l = lines.get(i);
            // Rows sit ROW_H apart; hover and the row box stop 2 px short, leaving a gap between
            // rows.
            int ry = y + i * ROW_H;
            boolean hov = mouseX >= x && mouseX < x + w
                    && mouseY >= ry && mouseY < ry + ROW_H - 2;
            // The row accent turns green once progress reaches the target, gold before.
            Ui.row(g, x, ry, x + w, ry + ROW_H - 2, false, hov,
                    l.progress() >= l.target() ? 0xFF3FB86A : GOLD);
            g.renderItem(lineIcons[i], x + 5, ry + 3);
            g.drawString(font, lineLabels[i], x + 25, ry + 3, Hud.TEXT_WHITE, false);
            // The value is right-aligned 6 px from the edge and the share sits 10 px to its left.
            int vx = x + w - 6 - font.width(lineValues[i]);
            g.drawString(font, lineValues[i], vx, ry + 3, Hud.TEXT_GRAY, false);
            boolean star = l.mine() >= l.rewardAt();
            g.drawString(font, lineMine[i], vx - 10 - font.width(lineMine[i]), ry + 3,
                    star ? 0xFFFFD966 : Hud.TEXT_DARK, false);
            // Deux barres : le collectif puis la part du joueur, avec son
            // cran Batisseur.
            int bx = x + 25, bw = w - 31;
            // Capped at 1 so an overshooting collective total draws a full bar, not a longer one.
            float frac = Math.min(1f, (float) l.progress() / l.target());
            Hud.theme().progress(g, bx, ry + 13, bw, 5, frac,
                    l.progress() >= l.target() ? 0x3FB86A : 0xD9A441);
            // Second bar: the player's share of the cap, with a dark track under it and the fill
            // only when wider than zero.
            int mw = (int) (bw * Math.min(1f, (float) l.mine() / l.cap()));
            g.fill(bx, ry + 19, bx + bw, ry + 21, 0xFF0A0C10);
            if (mw > 0) g.fill(bx, ry + 19, bx + mw, ry + 21,
                    star ? 0xFFFFD966 : GOLD_DIM);
            // The notch marks rewardAt on that bar: bw = 269, cap 64, rewardAt 32 place it 134 px
            // in.
            int notch = bx + (int) (bw * Math.min(1f, (float) l.rewardAt() / l.cap()));
            g.fill(notch, ry + 18, notch + 1, ry + 22, 0xFFEEF1F6);
            if (hov) {
                tip1 = lineTip1[i];
                tip2 = lineTip2[i];
            }
        }
        y += lines.size() * ROW_H + 2;
        Ui.hint(g, font, x + 2, y, goalHint);
        Ui.hint(g, font, x + 2, y + 10, goalHint2);
        return y + ROW_H;
    }

    private int renderBoards(GuiGraphics g, Font font, ChapterSyncPacket c, int x, int y,
                             int w, int mouseX, int mouseY) {
        int n = boardTitles.length;
        if (n == 0) return y;
        y = Ui.section(g, font, x, y, w, "CLASSEMENTS DE SAISON");
        // Equal integer columns; any remainder pixels stay empty on the right.
        int colW = w / n;
        for (int i = 0; i < n; i++) {
            int cx = x + i * colW;
            boolean hov = mouseX >= cx && mouseX < cx + colW
                    && mouseY >= y && mouseY < y + BOARD_H;
            Ui.row(g, cx + 1, y, cx + colW - 1, y + BOARD_H, false, hov, 0);
            g.drawString(font, boardTitles[i], cx + 5, y + 4, Hud.TEXT_WHITE, false);
            g.drawString(font, boardWhat[i], cx + 5, y + 14, Hud.TEXT_DARK, false);
            for (int j = 0; j < boardRows[i].length; j++) {
                // Rank 1 to 3 indexes LAUREL_RGB for the laurel colour, and rank 1 also gets white
                // text.
                int rank = boardRanks[i][j];
                int ry = y + 26 + j * 10;
                // Le laurier devant les trois premiers.
                g.drawString(font, "\u2e19", cx + 5, ry,
                        0xFF000000 | ChapterClient.LAUREL_RGB[rank], false);
                g.drawString(font, boardRows[i][j], cx + 13, ry,
                        rank == 1 ? Hud.TEXT_WHITE : Hud.TEXT_GRAY, false);
            }
            // A board with no names shows a placeholder instead of an empty block.
            if (boardRows[i].length == 0) {
                g.drawString(font, "personne encore", cx + 5, y + 26, Hud.TEXT_DARK, false);
            }
            g.drawString(font, boardOwn[i], cx + 5, y + BOARD_H - 10, GOLD, false);
            if (hov) {
                // The hover title comes straight from the packet, uncut, while boardTip adds the
                // description.
                tip1 = c.boards().get(i).title();
                tip2 = boardTip[i];
            }
        }
        // Below the columns come the laurel hint and, only when set, the player's own laurel line.
        y += BOARD_H + 4;
        Ui.hint(g, font, x + 2, y, laurelHint);
        y += 10;
        if (!laurelLine.isEmpty()) {
            // The rank is clamped to 1..3 before indexing the colour table.
            g.drawString(font, laurelLine, x + 2, y,
                    0xFF000000 | ChapterClient.LAUREL_RGB[Math.max(1,
                            Math.min(3, c.laurelRank()))], false);
            y += 10;
        }
        return y;
    }

    private static String roman(int n) {
        // Acts 1 to 4 use the local table; other numbers go to ChapterBadges.
        return n >= 1 && n <= 4 ? ROMAN[n] : ChapterBadges.roman(n);
    }

    private static String num(int v) {
        // Values from 1000 up get a space before the last three digits, zero-padded: 12345 gives
        // "12 345", 1005 gives "1 005".
        if (v < 1000) return String.valueOf(v);
        return (v / 1000) + " " + String.format(Locale.ROOT, "%03d", v % 1000);
    }
}
