package com.solvinix.client;

import com.solvinix.client.carnet.BelvedereHelp;
import com.solvinix.client.carnet.BelvedereScreen;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.data.Belvedere;
import com.solvinix.data.StatType;
import com.solvinix.network.TravelLogSyncPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

/**
 * Écran Phase (plein écran, page HUD 0).
 *
 * <p>Un sélecteur de phases (10 segments) choisit la phase affichée ; les flèches
 * gauche/droite avancent d'une phase. Chaque grade de la phase est une carte avec un
 * <b>en-tête teinté par la couleur du grade</b>, ses <b>seuils</b> (valeur et barre de l'axe)
 * puis ses <b>objectifs</b> avec description enveloppée. La liste défile.</p>
 *
 * <p>Le modèle des cartes est mis en cache tant que les données, la phase choisie, la largeur
 * et le grade actuel ne changent pas.</p>
 */
public class PhaseScreen extends Screen {

    /**
     * The layout constants below must match the draw code. Card height comes from HEAD_H + 4, then
     * 11 for the "Seuils" label, then one AXIS_ROW per row of axes.
     */
    private static final int AXIS_ROW = 20;   // hauteur d'une rangée d'axe (icône+labels / barre)
    private static final int STRIP_H = 26;    // bande du sélecteur de phases
    private static final int HEAD_H = 16;     // en-tête de carte (couleur du grade)

    private static final StatType[] TYPES = StatType.values();

    private final Screen parent;
    private int phase;                  // phase actuellement consultée (1..10), déplaçable
    private final ScrollBar bar = new ScrollBar();
    private final List<Hit> hits = new ArrayList<>();   // zones cliquables du frame (recalculées chaque render)

    /** Zone cliquable de la liste (espace écran). */
    private record Hit(int x1, int y1, int x2, int y2, String kind, int value) {}
    // kinds : "back", "belvedere", "phase" (value = phase cible).

    /** Objectif d'un grade avec sa description pré-wrappée (une fois, au rebuild du modèle). */
    private record ObjRow(ObjectiveDefinition obj, List<FormattedCharSequence> desc, int height,
                          boolean belvedere) {}

    /** Grade d'une phase = en-tête + bloc seuils + liste d'objectifs (description déjà enveloppée). */
    private static final class Card {
        final int index;
        final GradeDefinition grade;
        final String header;
        final List<ObjRow> objs = new ArrayList<>();
        /** Cache des textes de valeur d'axe (évite le format numérique par frame). */
        final String[] valStr = new String[TYPES.length];
        final long[] valOf = new long[TYPES.length];
        final boolean[] valReached = new boolean[TYPES.length];
        final boolean[] valMet = new boolean[TYPES.length];
        Card(int index, GradeDefinition grade, String header) {
            this.index = index; this.grade = grade; this.header = header;
            // Long.MIN_VALUE is a sentinel that no real stat equals, so the first renderAxis call
            // for every axis always formats its value.
            java.util.Arrays.fill(valOf, Long.MIN_VALUE); // force un premier formatage
        }
    }

    // Modèle des cartes (reconstruit seulement si données, phase, largeur ou grade changent — jamais par frame).
    private final List<Card> cards = new ArrayList<>();
    private List<GradeDefinition> builtGrades;
    private List<ObjectiveDefinition> builtObjs;
    private int builtPhase = -1;
    private int builtW = -1;
    private int builtGi = Integer.MIN_VALUE;
    private String title = ""; private String status = ""; private int statusColor;

    public PhaseScreen(Screen parent, int phase) {
        super(Component.literal("Phase"));
        this.parent = parent;
        this.phase = clampPhase(phase);
    }

    private static int clampPhase(int p) { return Math.max(1, Math.min(10, p)); }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { /* no-op : pas de flou */ }

    /**
     * Tooltip du segment de phase : numéro, grades de la phase, statut du joueur et indice
     * d'interaction ; {@code null} hors plage. La liste de composants est <b>mise en cache par
     * phase</b> et invalidée quand la liste des grades ou la phase du joueur change.
     */
    private static List<GradeDefinition> tipGrades;
    private static int tipPhase = Integer.MIN_VALUE;
    /**
     * There are 11 slots so that phase p indexes slot p directly. Slot 0 is never filled.
     */
    private static final List<List<Component>> TIPS = new ArrayList<>(11);
    static {
        for (int i = 0; i <= 10; i++) TIPS.add(null);
    }

    /**
     * Returns null outside 1..10. Each phase's list is built once and then reused until the grade
     * list instance or the player's phase changes.
     */
    static List<Component> tooltip(int p) {
        if (p < 1 || p > 10) return null;
        List<GradeDefinition> grades = ClientRankData.getGrades();
        GradeDefinition cur = ClientRankData.getCurrentGrade();
        // With no current grade, curPhase is 0, so every phase from 1 to 10 falls into the locked
        // branch.
        int curPhase = cur != null ? cur.phase() : 0;
        // The grade list is compared by reference. The cache clears only when ClientRankData
        // returns a different list instance, so a list changed in place is not detected.
        if (grades != tipGrades || curPhase != tipPhase) {
            tipGrades = grades;
            tipPhase = curPhase;
            for (int i = 0; i < TIPS.size(); i++) TIPS.set(i, null);
        }
        List<Component> tip = TIPS.get(p);
        if (tip == null) {
            tip = new ArrayList<>(4);
            tip.add(Component.literal("Phase " + p).withStyle((UnaryOperator<Style>)
                s -> s.withColor(TextColor.fromRgb(RankScreen.PHASE_COLORS[p - 1])).withBold(true)));
            StringBuilder names = new StringBuilder();
            for (GradeDefinition gd : grades) {
                if (gd.phase() != p) continue;
                if (!names.isEmpty()) names.append(" · ");
                names.append(gd.displayName());
            }
            tip.add(Component.literal(names.isEmpty() ? "Aucun grade" : names.toString())
                .withStyle(ChatFormatting.GRAY));
            if (p < curPhase)
                tip.add(Component.literal("✔ Phase terminee").withStyle(ChatFormatting.GREEN));
            else if (p == curPhase)
                tip.add(Component.literal("★ Ta phase actuelle").withStyle(ChatFormatting.GOLD));
            else
                tip.add(Component.literal("🔒 Verrouillee").withStyle(ChatFormatting.RED));
            tip.add(Component.literal("Clic : voir les objectifs").withStyle(ChatFormatting.YELLOW));
            TIPS.set(p, tip);
        }
        return tip;
    }

    /** (Re)construit le modèle des cartes si données, phase choisie, grade ou largeur ont changé. */
    private void rebuild(int w) {
        List<GradeDefinition> grades = ClientRankData.getGrades();
        List<ObjectiveDefinition> objs = ClientRankData.getObjectives();
        int gi = ClientRankData.getGradeIndex();
        // This uses the same reference comparison as tooltip(). A change of width also forces the
        // descriptions to wrap again.
        if (grades == builtGrades && objs == builtObjs && phase == builtPhase && w == builtW
                && gi == builtGi) return;
        builtGrades = grades; builtObjs = objs; builtPhase = phase; builtW = w; builtGi = gi;
        cards.clear();
        // An out-of-range gi, such as -1, leaves curPhase at 0, and every phase then reads as
        // locked.
        GradeDefinition cur = gi >= 0 && gi < grades.size() ? grades.get(gi) : null;
        int curPhase = cur != null ? cur.phase() : 0;
        int count = 0;
        for (int i = 0; i < grades.size(); i++) {
            GradeDefinition gd = grades.get(i);
            if (gd.phase() != phase) continue;
            count++;
            // The header uses the grade's position in the full list, not in this phase. For
            // example, the third grade of twelve reads "Grade 3 / 12".
            Card c = new Card(i, gd, "Grade " + (i + 1) + " / " + grades.size());
            for (ObjectiveDefinition o : ClientRankData.getObjectivesForGrade(gd.id())) {
                boolean bel = "p4_belvedere".equals(o.id());
                String d = o.description() == null ? "" : o.description();
                // The "always open" note is added only once the grade containing this objective is
                // reached (i <= gi).
                if (bel && i <= gi) d = d.isEmpty() ? "Bonus : toujours ouvert." : d + " (Bonus : toujours ouvert.)";
                // The 68 px reserved here holds the 62 px belvedere button plus its margins. It
                // must match nameW in renderObjective and the button position there.
                int textW = w - 12 - (bel ? 68 : 0);
                List<FormattedCharSequence> desc = d.isEmpty() ? List.of()
                    : font.split(Component.literal(d), Math.max(40, textW));
                // Row height is 8 + (name line + description lines) * 10, with a minimum of 22.
                // Two description lines give 38; an empty description gives 18, which is raised to
                // 22.
                c.objs.add(new ObjRow(o, desc, Math.max(22, 8 + (1 + desc.size()) * 10), bel));
            }
            cards.add(c);
        }
        title = "Phase " + phase;
        // statusColor holds sentinels decoded in render(): 0 means the HUD accent, 0xFFFFFFFF
        // means the dim well text, and any other value is a themed colour.
        if (phase < curPhase) { status = "✔ Phase terminee — " + count + (count > 1 ? " grades" : " grade"); statusColor = 0xFF6FE36F; }
        else if (phase == curPhase) { status = "★ Ta phase actuelle — " + count + (count > 1 ? " grades" : " grade"); statusColor = 0; }
        else { status = "🔒 Phase verrouillee : lisible, a debloquer en montant de grade"; statusColor = 0xFFFFFFFF; }
    }

    private void setPhase(int p) {
        p = clampPhase(p);
        // The scroll position resets only on a real phase change, so re-clicking the shown phase
        // keeps the scroll.
        if (p != phase) { phase = p; bar.offset = 0; }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Clicks are tested against the zones of the last rendered frame. Zones are rebuilt from
        // scratch here.
        hits.clear();
        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mouseX, mouseY, 0);
        UiTheme t = Themes.current();

        int x = Hud.innerLeft(this);
        int w = Hud.innerWidth(this);
        int y = Ui.contentTop(this) + 1;
        int rowW = w - 4 - 6 - 4; // largeur utile à l'intérieur du puits de liste
        rebuild(rowW);

        // Bouton de retour.
        String back = "◀ Retour";
        int bw = font.width(back) + 14;
        int bx = x + w - bw;
        Ui.headerButton(g, font, bx, y, bw, back, Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(bx, y, bx + bw, y + 14, "back", 0));
        y = Ui.pageHeaderBare(g, font, x, y, w, title,
            "Grades, seuils et objectifs de la phase.", bx);

        // Sélecteur de phases. Les segments portent un tooltip (aperçu de la phase)
        // affiché via renderComponentTooltip en fin de render.
        t.well(g, x, y, w, STRIP_H);
        int gx = x + 6, gw = w - 12, gy = y + 5, gh = 14;
        GradeDefinition cur = ClientRankData.getCurrentGrade();
        RankScreen.drawPhaseGauge(g, font, t, gx, gy, gw, gh, cur != null ? cur.phase() : 0, phase, mouseX, mouseY);
        // With integer i * gw / 10, adjacent segments share their edges without gaps. For gw = 95,
        // the bounds are 0, 9, 19, 28, and so on.
        for (int i = 0; i < 10; i++) // segments dans le même échantillonnage que la jauge
            hits.add(new Hit(gx + i * gw / 10, gy - 1, gx + (i + 1) * gw / 10, gy + gh + 1, "phase", i + 1));
        y += STRIP_H + 5;

        // Liste scrollable (grades de la phase + objectifs).
        int bottom = Hud.innerBottom(this);
        t.well(g, x, y, w, bottom - y);
        int innerTop = y + 1, innerBottom = bottom - 1;
        g.enableScissor(x + 1, innerTop, x + w - 1, innerBottom);
        // cy starts shifted up by the scroll offset. Content above innerTop is hidden by the
        // scissor.
        int cy = (y + 5) - bar.offset;
        int rx = x + 2;

        int sc = statusColor == 0 ? Hud.accent() : statusColor == 0xFFFFFFFF ? t.tWellDim : t.style(statusColor);
        g.drawString(font, Ui.ellipsize(font, status, rowW - 8), x + 6, cy + 1, sc, false);
        cy += 14;

        if (cards.isEmpty()) {
            Ui.hint(g, font, x + 6, cy + 2,
                ClientRankData.getGrades().isEmpty() ? "(chargement...)" : "Aucun grade dans cette phase.");
            cy += 14;
        }

        int gi = ClientRankData.getGradeIndex();
        for (Card c : cards) {
            cy = renderCard(g, t, c, gi, rx, cy, rowW, innerTop, innerBottom, mouseX, mouseY) + 8;
        }
        // Adding bar.offset back gives the content height in unscrolled coordinates, plus 4 px of
        // bottom padding.
        int content = (cy + bar.offset) - (y + 5) + 4;
        g.disableScissor();
        // The scrollbar is drawn after disableScissor, so the clip does not cut it.
        bar.render(g, x + w - 3 - 6, y + 3, bottom - 3, content, mouseX, mouseY);

        Hud.renderHint(this, g, font);
        super.render(g, mouseX, mouseY, partialTick);

        // Tooltips en fin de render (au-dessus du contenu scrollé/clippé) : aperçu de phase
        // sur les segments, aide du belvédère sur son bouton.
        for (Hit h : hits) {
            // Only the first zone under the cursor shows a tooltip.
            if ("phase".equals(h.kind())
                    && mouseX >= h.x1() && mouseX < h.x2() && mouseY >= h.y1() && mouseY <= h.y2()) {
                List<Component> tip = tooltip(h.value());
                if (tip != null) g.renderComponentTooltip(font, tip, mouseX, mouseY);
                break;
            } else if ("belvedere".equals(h.kind())
                    && mouseX >= h.x1() && mouseX < h.x2() && mouseY >= h.y1() && mouseY <= h.y2()) {
                CarnetUi.tip(g, font, mouseX, mouseY, width, BelvedereHelp.when(), null);
                break;
            }
        }
    }

    /** Rend une carte grade : en-tête teinté, axes de seuils, objectifs. Retourne la nouvelle ligne. */
    private int renderCard(GuiGraphics g, UiTheme t, Card c, int gi, int x, int y, int w,
                           int clipTop, int clipBottom, int mouseX, int mouseY) {
        GradeDefinition gd = c.grade;
        // The states are relative to gi. When gi is -1, the first grade is "next" and all the
        // others are locked.
        boolean reached = c.index <= gi;
        boolean next = c.index == gi + 1;
        boolean locked = c.index > gi + 1;
        int green = t.style(0xFF6FE36F);

        // ── En-tête de carte teinté par la couleur du grade — clippé si hors vue ────
        if (y + HEAD_H > clipTop && y < clipBottom) {
            // Grade colours are RGB. OR-ing in 0xFF000000 makes them fully opaque.
            t.rowStrip(g, x, y, w, HEAD_H, 0xFF000000 | gd.color(), false, false);
            String badge = c.index == gi ? "★ Actuel" : reached ? "✔ Atteint"
                : next ? "➡ Prochain" : "🔒 Verrouille";
            int bc = c.index == gi ? Hud.accent() : reached ? green : next ? t.tWell : t.tWellDim;
            int bw = t.badge(g, font, x + w - 3, y + 3, badge, bc, t.row.fill());
            int tx = x + 6;
            RankIcons.drawPhase(g, gd.phase(), tx, y + 3, 9); tx += 13;
            int nameMax = (x + w - 3 - bw) - 6 - tx;
            String name = Ui.ellipsize(font, gd.displayName(), Math.max(20, nameMax));
            tx = g.drawString(font, name, tx, y + 4, t.style(0xFF000000 | gd.color()), t.dark);
            // The "Grade i / N" header is drawn only if it fits entirely before the badge.
            if (tx + 8 + font.width(c.header) < x + w - 3 - bw - 6) {
                g.drawString(font, c.header, tx + 8, y + 4, t.tWellDim, false);
            }
        }
        y += HEAD_H + 4;

        // ── Seuils d'axe (stats actives ayant un seuil requis) ──────────────────────
        int n = 0;
        // This count must use the same filter as the axis loop below. It decides both the empty
        // hint and the block height.
        for (StatType st : TYPES) if (ClientRankData.isStatActive(st) && gd.getThreshold(st) > 0L) n++;
        g.drawString(font, "Seuils a atteindre", x + 6, y, t.tWellDim, false);
        y += 11;
        if (n == 0) {
            Ui.hint(g, font, x + 6, y, "Aucun seuil pour ce grade.");
            y += 12;
        } else {
            // Two columns are used from 330 px wide. At w = 340, each column is (340 - 6) / 2 =
            // 167 px.
            int cols = w >= 330 ? 2 : 1;
            int colW = (w - (cols - 1) * 6) / cols;
            int k = 0;
            for (StatType st : TYPES) {
                long th = ClientRankData.isStatActive(st) ? gd.getThreshold(st) : 0L;
                if (th <= 0L) continue;
                int ax = x + (k % cols) * (colW + 6);
                int ay = y + (k / cols) * AXIS_ROW;
                // Off-screen axes are not drawn, but k still advances so that the visible ones
                // keep their grid position.
                if (ay + AXIS_ROW > clipTop && ay < clipBottom) {
                    renderAxis(g, t, c, st, th, reached, locked, ax, ay, colW);
                }
                k++;
            }
            // Rows = ceil(n / cols). Five axes in two columns give 3 rows, which is 60 px.
            y += ((n + cols - 1) / cols) * AXIS_ROW;
        }
        y += 2;

        // ── Objectifs ───────────────────────────────────────────────────────────────
        int done = 0;
        for (ObjRow r : c.objs) if (ClientRankData.isObjectiveValidated(r.obj().id())) done++;
        String oh = c.objs.isEmpty() ? "Objectifs" : "Objectifs  " + done + "/" + c.objs.size();
        g.drawString(font, oh, x + 6, y, t.tWellDim, false);
        y += 11;
        if (c.objs.isEmpty()) {
            Ui.hint(g, font, x + 6, y, "Aucun objectif pour ce grade.");
            y += 12;
        }
        for (ObjRow r : c.objs) {
            y = renderObjective(g, t, r, reached, next, locked, x, y, w, clipTop, clipBottom, mouseX, mouseY) + 2;
        }
        return y;
    }

    /** Une rangée d'axe : icône + nom + valeur, puis une barre remplie sur le seuil requis. */
    private void renderAxis(GuiGraphics g, UiTheme t, Card c, StatType st, long th, boolean reached, boolean locked,
                            int x, int y, int w) {
        long value = ClientRankData.getStat(st);
        // An axis counts as met if the grade is reached, the raw value meets the threshold, or the
        // grade's own statMet rule accepts it.
        boolean met = reached || value >= th
            || (c.grade != null && c.grade.statMet(st, ClientRankData::getStat, ClientRankData::isStatActive));
        // Texte de valeur d'axe (formaté une fois et caché tant que la donnée/l'état ne bouge pas).
        int i = st.ordinal();
        if (c.valStr[i] == null || c.valOf[i] != value || c.valReached[i] != reached || c.valMet[i] != met) {
            c.valOf[i] = value; c.valReached[i] = reached; c.valMet[i] = met;
            // Reached grades show only the target, without the current value.
            c.valStr[i] = reached ? "✔ " + RankScreen.axisValueNoTarget(st, th)
                : (met ? "✔ " : "") + RankScreen.axisValue(st, value, th);
        }
        String val = c.valStr[i];
        String name = RankScreen.axisLabel(st);
        // The " blocs" suffix is dropped only for the two block stats, and only when name, value
        // and 40 px of margin exceed the column width.
        if ((st == StatType.BLOCKS_PLACED || st == StatType.BLOCKS_BROKEN)
            && font.width(name) + font.width(val) + 40 > w && val.endsWith(" blocs")) {
            val = val.substring(0, val.length() - " blocs".length());
        }

        int green = t.style(0xFF6FE36F);
        g.renderItem(RankScreen.icon(st), x + 2, y + 1);
        int vw = font.width(val);
        g.drawString(font, Ui.ellipsize(font, name, w - 30 - vw), x + 22, y + 1,
            met ? green : t.tWellDim, false);
        g.drawString(font, val, x + w - 4 - vw, y + 1, met ? green : (locked ? t.tWellDim : t.tWell), false);

        // th is always > 0 here, because the caller skips non-positive thresholds. For example,
        // 150 / 600 fills the bar to 0.25.
        float frac = met ? 1.0F : Math.min(1.0F, value / (float) th);
        t.progress(g, x + 22, y + 11, w - 26, 5, frac, met ? 0x55C855 : 0xE8D040);
    }

    /** Une rangée d'objectif : statut + nom, puis description enveloppée (lisible). */
    private int renderObjective(GuiGraphics g, UiTheme t, ObjRow r, boolean reached, boolean next, boolean locked,
                                int x, int y, int w, int clipTop, int clipBottom, int mouseX, int mouseY) {
        int rh = r.height();
        // Skipped rows still advance by their cached height, so the layout below stays the same as
        // when everything is drawn.
        if (y + rh <= clipTop || y >= clipBottom) return y + rh; // hors vue : saute le dessin

        ObjectiveDefinition obj = r.obj();
        boolean validated = ClientRankData.isObjectiveValidated(obj.id());
        int green = t.style(0xFF6FE36F);

        // Strip colour priority: validated first, then next grade, then reached, then hint colour.
        int bar = validated ? green : next ? 0xFFE05A5A : reached ? Hud.accent() : t.tWellHint;
        t.rowStrip(g, x, y, w, rh, bar, false, false);

        String prefix = validated ? "✔ " : (locked ? "🔒 " : "• ");
        int nameW = w - 12 - (r.belvedere() ? 68 : 0);
        g.drawString(font, Ui.ellipsize(font, prefix + obj.displayName(), nameW), x + 6, y + 4,
            validated ? green : (locked ? t.tWellDim : t.tWell), false);
        int ty = y + 4 + 10;
        for (FormattedCharSequence line : r.desc()) {
            g.drawString(font, line, x + 6, ty, t.tWellHint, false);
            ty += 10;
        }

        // Objectif belvédère : bouton pour créer/voir son belvédère tant qu'il n'est pas validé.
        if (r.belvedere() && !validated) {
            TravelLogSyncPacket.BelvedereView own = TravelLogClient.ownBelvedere();
            Belvedere.Status st = own != null ? Belvedere.Status.byName(own.status()) : null;
            // The button is also hidden once the player's own belvedere has status VALIDATED, even
            // while the objective is not yet validated.
            if (st != Belvedere.Status.VALIDATED) {
                int bx = x + w - 4 - 62;
                int by = y + (rh - 16) / 2;
                // Outside the visible band, the mouse is passed as -1 so that a clipped button
                // never shows hover.
                boolean inBand = mouseY >= clipTop && mouseY <= clipBottom;
                Ui.button(g, font, bx, by, 62, 16, own == null ? "Creer" : "Voir",
                    own == null ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY,
                    inBand ? mouseX : -1, inBand ? mouseY : -1);
                // Seule la partie visible du bouton est cliquable.
                int h1 = Math.max(by, clipTop), h2 = Math.min(by + 16, clipBottom);
                if (h2 > h1) hits.add(new Hit(bx, h1, bx + 62, h2, "belvedere", 0));
            }
        }
        return y + rh;
    }

    private void back() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        bar.scroll(scrollY, 12);
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int tab = Hud.tabAt(this, mouseX, mouseY);
        // Tab 0 is this page, so clicking it returns to the parent screen.
        if (tab >= 0) { if (tab == 0) back(); else ClientRankData.openHudPage(tab); return true; }

        // The scrollbar takes the click before any hit zone does.
        if (bar.mouseClicked(mouseX, mouseY, button)) return true;

        for (Hit h : hits) {
            if (mouseX < h.x1() || mouseX > h.x2() || mouseY < h.y1() || mouseY > h.y2()) continue;
            switch (h.kind()) {
                case "back" -> back();
                case "phase" -> setPhase(h.value());
                case "belvedere" -> { if (minecraft != null) minecraft.setScreen(new BelvedereScreen(this)); }
                default -> { }
            }
            // Any matching zone consumes the click, whatever its kind.
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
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
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (RankKeyBindings.matchesRankKey(keyCode, scanCode)) {
            ClientRankData.openHudPage(Hud.nextPage(0)); return true;
        }
        // GLFW key codes: 256 is Escape, 263 is the left arrow, and 262 is the right arrow.
        if (keyCode == 256) { back(); return true; }
        // Flèches gauche/droite : phase précédente/suivante.
        if (keyCode == 263) { setPhase(phase - 1); return true; }
        if (keyCode == 262) { setPhase(phase + 1); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
