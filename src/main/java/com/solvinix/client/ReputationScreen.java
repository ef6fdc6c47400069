/*
 * Draws the reputation page as a header with a help button over a clipped, scrollable column of
 * sections, all built from the validation info synced by the server. Each section helper takes the
 * current y and returns the y below what it drew, so render stacks them in a fixed order and the
 * final y gives the content height the scrollbar uses. Panel edges and the help button box are
 * recomputed every frame and then read by the click handler. Input goes to the help overlay first,
 * then to tabs, the help button, the mentor section and the scrollbar. The help text is built from
 * the same synced values at the moment the overlay is opened.
 */
package com.solvinix.client;

import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.data.Civisme;
import com.solvinix.data.Reputation;
import com.solvinix.network.SyncValidationInfoPacket;
import com.solvinix.social.RankGlyphs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Écran Réputation : barre + paliers, civisme, points de validation et likes
 * restants du jour, et coût d'un vote selon l'écart de phase. Un bouton
 * « ❔ Comment ça marche ? » en haut ouvre l'aide avec les valeurs du serveur.
 */
public class ReputationScreen extends Screen {
    /**
     * Opaque ARGB colours (alpha byte 0xFF): red marks blocked or exhausted states, amber the
     * in-between bands, and pink the likes gauge.
     */
    private static final int RED = 0xFFE36F6F;
    private static final int AMBER = 0xFFE3C56F;
    private static final int HEART = 0xFFE36FA5;

    /**
     * Its offset shifts every section upward, and its range comes from totalContentHeight as
     * measured in the previous render.
     */
    private final ScrollBar bar = new ScrollBar();
    private final HelpOverlay help = new HelpOverlay();

    /**
     * Height of all sections measured from scrollableTop, independent of scrolling; it is
     * rewritten at the end of each render.
     */
    private int totalContentHeight = 0;
    private int scrollableTop = 40;

    /**
     * Written in render and read by the section helpers; mouseClicked hit-tests against the help
     * button box from the last frame, so before the first render that box is all zeros.
     */
    private int panelLeft, panelRight;
    private int helpX, helpY, helpW;
    private static final String HELP_LABEL = "❔ Comment ca marche ?";
    private static final String PURPOSE = "Ta confiance de validateur, ton civisme et le cout des votes.";

    public ReputationScreen() { super(Component.literal("Reputation")); }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty because render paints its own backdrop through Hud.renderBackdrop.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { }

    @Override
    protected void init() {
        super.init();
        // init runs again on every resize as well as on opening, so the mentor data is refreshed
        // each time.
        MentorClient.refresh();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mouseX, mouseY, 3);
        // While the help overlay is open, widgets underneath receive -1 coordinates so none of
        // them shows a hover state; the overlay itself is still given the real mouse position.
        int mx = help.isOpen() ? -1 : mouseX, my = help.isOpen() ? -1 : mouseY;
        int centerX = this.width / 2;

        // Width the header needs: title, gap, purpose text and help button with their spacing. The
        // panel is at least 420 wide, but Math.min lets the screen limit win: with an inner width
        // of 400 the panel is 380 even if head is larger.
        int head = font.width("Reputation") + 8 + font.width(PURPOSE)
                + 6 + 4 + font.width(HELP_LABEL) + 12;
        int panelW = Math.min(Hud.innerWidth(this) - 20, Math.max(420, head));
        panelLeft = centerX - panelW / 2;
        panelRight = panelLeft + panelW;

        int top = Ui.contentTop(this);
        helpW = font.width(HELP_LABEL) + 12;
        // The help button sits against the panel's right edge, and the header text is limited to
        // stop 4 px before it.
        helpX = panelRight - helpW;
        helpY = top + 1;
        int y = Ui.pageHeaderBare(g, font, panelLeft, top, panelW, "Reputation",
                PURPOSE, helpX - 4);
        Ui.headerButton(g, font, helpX, helpY, helpW, HELP_LABEL,
                Ui.Kind.SECONDARY, mx, my);

        // Puits de contenu sous l'en-tête.
        Ui.pageWell(g, this, y + 1);
        // Adds a small gap between the well's top edge and the first section.
        y += 5;

        scrollableTop = y;
        int scrollableBottom = Ui.contentBottom(this);
        int visible = scrollableBottom - scrollableTop;

        // The clip region is 4 px wider than the panel on each side, and the first section starts
        // at scrollableTop minus the scroll offset, so scrolling slides content up under the clip.
        g.enableScissor(panelLeft - 4, scrollableTop, panelRight + 4, scrollableBottom);
        int yy = scrollableTop - bar.offset;
        SyncValidationInfoPacket info = ClientRankData.getValidationInfo();
        // Called every frame before any of the mentor section's draw calls below.
        MentorSection.begin();

        // Until the server has sent validation info, only a placeholder line is shown, so the
        // content height is just that one line.
        if (info == null) {
            g.drawString(font, "(chargement...)", panelLeft, yy, Hud.TEXT_DARK, false);
            yy += 14;
        } else {
            // Réputation de validateur d'abord, puis le mentorat (lanterne et
            // parrains), le comportement, les paliers, les budgets et les coûts.
            yy = renderReputation(g, yy, info);
            yy = MentorSection.renderLantern(g, font, panelLeft, panelRight, yy);
            yy = MentorSection.renderParrains(g, font, panelLeft, panelRight, yy, mx, my,
                    scrollableTop, scrollableBottom);
            yy = renderCivisme(g, yy);
            yy = renderTiers(g, yy, info);
            yy = renderPoints(g, yy, info);
            yy = renderLikesGiven(g, yy, info);
            yy = renderCosts(g, yy, info);
        }

        // yy already includes the subtraction of the offset, so the offset is added back. Example:
        // top 60, offset 30, final yy 400 gives 400 + 30 - 60 = 370.
        totalContentHeight = yy + bar.offset - scrollableTop;
        g.disableScissor();

        // The scrollbar is placed 3 px right of the panel and covers exactly the clipped visible
        // range.
        bar.render(g, panelRight + 3, scrollableTop, scrollableTop + visible, totalContentHeight, mx, my);
        Hud.renderHint(this, g, font);
        super.render(g, mx, my, pt);
        // The overlay is drawn last so it appears above everything, including the widgets drawn by
        // super.render.
        help.render(g, font, this.width, this.height, mouseX, mouseY);
    }

    /** Titre de section sur toute la largeur du panneau. */
    private int sectionHeader(GuiGraphics g, int yy, String label) {
        return Ui.section(g, font, panelLeft, yy, panelRight - panelLeft, label);
    }

    /** Jauge fine + légende alignée à droite. */
    private void barWithCaption(GuiGraphics g, int x, int y, int w, int filledFrac, int color, String caption) {
        int tw = font.width(caption);
        // The gauge takes the width left after the right-aligned caption and a 6 px gap, with a 20
        // px minimum, so a very long caption can overlap the gauge.
        int bw = Math.max(20, w - tw - 6);
        UiTheme t = Themes.current();
        // The percentage is clamped to 0..100 before it becomes a 0..1 fraction, so callers may
        // pass values above 100. On light themes the colour is darkened by 0.35.
        t.progress(g, x, y + 1, bw, 8, Math.max(0, Math.min(100, filledFrac)) / 100.0f,
                t.dark ? color : UiTheme.darken(color, 0.35f));
        g.drawString(font, caption, x + w - tw, y + 1, Hud.TEXT_WHITE, false);
    }

    /** Ligne d'état, tronquée à la largeur du panneau. */
    private int status(GuiGraphics g, int yy, String text, int color) {
        // Text is cut to the panel width minus 4 px; each status line advances y by 10.
        g.drawString(font, Ui.ellipsize(font, text, panelRight - panelLeft - 4),
                panelLeft + 2, yy, color, false);
        return yy + 10;
    }

    private int renderReputation(GuiGraphics g, int yy, SyncValidationInfoPacket info) {
        yy = sectionHeader(g, yy, "Ma reputation");
        boolean ok = info.reputation() >= info.reputationThreshold();
        // Three bands relative to the threshold. With a threshold of 50: 85 is green (at least
        // 80), 60 is amber, 40 is red.
        int col = info.reputation() >= info.reputationThreshold() + 30 ? 0xFF6FE36F : (ok ? AMBER : RED);
        // A floor of 1 prevents division by zero. Example: reputation 150 of 500 fills 150*100/500
        // = 30 %.
        int maxRep = Math.max(1, info.maxReputation());
        barWithCaption(g, panelLeft, yy, panelRight - panelLeft, info.reputation() * 100 / maxRep, col,
                info.reputation() + " / " + maxRep + "  ·  ♥ " + info.likes());
        yy += 14;
        // Staff is checked first, so staff see the unrestricted line even when they are below the
        // threshold.
        if (info.isStaff()) {
            yy = status(g, yy, "✔ Staff : tu valides sans contrainte (pas de cout, pas de quota).", 0xFF6FE36F);
        } else if (ok) {
            yy = status(g, yy, "✔ Tu peux valider les objectifs des autres joueurs.", 0xFF6FE36F);
        } else {
            yy = status(g, yy, "✘ Vote bloque sous " + info.reputationThreshold()
                    + " : aide d'autres joueurs proprement.", RED);
        }
        return yy + 6;
    }

    /** Casier de civisme : remonte seul avec le temps, gèle si elle s'effondre. */
    private int renderCivisme(GuiGraphics g, int yy) {
        yy = sectionHeader(g, yy, "Mon comportement (civisme)");
        int civ = ClientRankData.getOwnCivisme();
        // The civisme scale is fixed at 100, so the gauge percentage equals the score itself.
        // Green starts at 70 and amber at 40.
        int max = 100;
        int col = civ >= 70 ? 0xFF6FE36F : (civ >= 40 ? AMBER : RED);
        barWithCaption(g, panelLeft, yy, panelRight - panelLeft, civ * 100 / max, col,
                civ + " / " + max + "  (" + Civisme.label(civ) + ")");
        yy += 14;
        // The frozen state takes precedence; the clean-record message needs a score of at least
        // 100.
        if (Civisme.isFrozen(civ)) {
            yy = status(g, yy, "✘ Validation et creation de warps gelees jusqu'a remontee.", RED);
        } else if (civ >= max) {
            yy = status(g, yy, "✔ Casier vierge. Continue comme ca !", 0xFF6FE36F);
        } else {
            yy = status(g, yy, "Reste clean : il remonte seul a chaque jour de connexion.", Hud.TEXT_GRAY);
        }
        return yy + 6;
    }

    private int renderTiers(GuiGraphics g, int yy, SyncValidationInfoPacket info) {
        yy = sectionHeader(g, yy, "Paliers & deblocables");
        int rep = info.reputation();
        int maxRep = Math.max(1, info.maxReputation());
        // Une ligne par palier : icône, nom et état (atteint ou seuil).
        java.util.List<com.solvinix.data.Reputation.Tier> tiers =
                com.solvinix.data.Reputation.tiers();
        for (var t : tiers) {
            // A tier counts as reached once reputation equals or exceeds its minimum. Each row is
            // 14 px tall plus a 2 px gap.
            boolean reached = rep >= t.minRep();
            int accent = reached ? t.color() : Hud.TEXT_DARK;
            Ui.row(g, panelLeft, yy, panelRight, yy + 14, false, false, accent);
            RankIcons.draw(g,
                    RankGlyphs.reputation(t.minRep()),
                    panelLeft + 6, yy + 1, 12);
            g.drawString(font, t.name(), panelLeft + 21, yy + 3,
                    reached ? Hud.TEXT_WHITE : Hud.TEXT_GRAY, false);
            Ui.badge(g, font, panelRight - 2, yy + 2,
                    reached ? "✔ atteint" : "🔒 " + t.minRep() + " rep",
                    reached ? 0xFF6FE36F : Hud.TEXT_DARK);
            yy += 16;
        }
        // Prochain palier.
        Reputation.Tier next = null;
        // The next tier is the first one, in the order tiers() returns them, whose minimum is
        // still above the reputation.
        for (var t : tiers) { if (rep < t.minRep()) { next = t; break; } }
        yy += 2;
        if (next != null) {
            Reputation.Tier cur = Reputation.tier(rep);
            // Progress is measured from the current tier's minimum, or from 0 when no tier
            // applies. Example: base 250, next 500, reputation 300 gives span 250 and frac 20.
            int base = cur != null ? cur.minRep() : 0;
            int span = Math.max(1, next.minRep() - base);
            int frac = Math.max(0, Math.min(100, (rep - base) * 100 / span));
            barWithCaption(g, panelLeft, yy, panelRight - panelLeft, frac, AMBER,
                    rep + " → " + next.minRep() + " (" + next.name() + ")");
            yy += 14;
            yy = status(g, yy, "Plus que " + (next.minRep() - rep)
                    + " reputation pour le palier «" + next.name() + "».", Hud.TEXT_GRAY);
        } else {
            // Reached when no tier has a minimum above the current reputation.
            yy = status(g, yy, "✦ Palier maximum atteint (" + rep + "/" + maxRep + "). Bravo !", 0xFF6FE36F);
        }
        return yy + 6;
    }

    private int renderPoints(GuiGraphics g, int yy, SyncValidationInfoPacket info) {
        yy = sectionHeader(g, yy, "Mes points de validation (aujourd'hui)");
        // Staff return before any budget arithmetic, so no gauge is drawn for them.
        if (info.isStaff()) {
            yy = status(g, yy, "Illimite pour le staff.", Hud.TEXT_GRAY);
            return yy + 6;
        }
        int budget = Math.max(1, info.dailyBudget());
        // The budget has a floor of 1 and usage is clamped to it, so remaining stays between 0 and
        // budget. Example: budget 10 with 12 used gives remaining 0, an empty red gauge.
        int used = Math.max(0, Math.min(budget, info.pointsUsedToday()));
        int remaining = budget - used;
        int frac = remaining * 100 / budget;
        int col = remaining > 0 ? 0xFF6FE36F : RED;
        barWithCaption(g, panelLeft, yy, panelRight - panelLeft, frac, col,
                remaining + " / " + budget + " points restants");
        yy += 14;
        yy = status(g, yy, "Recharge complete dans "
                + formatDuration(info.nextResetEpochMs() - System.currentTimeMillis()) + ".", Hud.TEXT_GRAY);
        return yy + 6;
    }

    /** Quota de likes à donner du jour — même logique que les points. */
    private int renderLikesGiven(GuiGraphics g, int yy, SyncValidationInfoPacket info) {
        yy = sectionHeader(g, yy, "Mes likes a donner (aujourd'hui)");
        int quota = info.likeQuota();
        // A quota of zero or less means likes are disabled, and returning here also avoids
        // dividing by the quota below.
        if (quota <= 0) {
            yy = status(g, yy, "Les likes sont desactives sur ce serveur.", Hud.TEXT_GRAY);
            return yy + 6;
        }
        int used = Math.max(0, Math.min(quota, info.likesGivenToday()));
        int remaining = quota - used;
        int frac = remaining * 100 / quota;
        int col = remaining > 0 ? HEART : RED;
        barWithCaption(g, panelLeft, yy, panelRight - panelLeft, frac, col,
                remaining + " / " + quota + " likes restants");
        yy += 14;
        String reset = formatDuration(info.nextResetEpochMs() - System.currentTimeMillis());
        if (remaining > 0) {
            yy = status(g, yy, "✔ Il te reste " + remaining
                    + " ♥ a distribuer · recharge dans " + reset + ".", HEART);
        } else {
            yy = status(g, yy, "✘ Tous tes likes du jour sont donnes · recharge dans "
                    + reset + ".", RED);
        }
        return yy + 6;
    }

    private int renderCosts(GuiGraphics g, int yy, SyncValidationInfoPacket info) {
        yy = sectionHeader(g, yy, "Cout d'un vote selon l'ecart de phase");
        // The band labels are built from the gap limits. With costFarGap 5 and costMidGap 2 the
        // rows read "≥ 5", "2 a 4" and "0 a 1". With costAboveFarGap 3 the upper rows read "1 a 2"
        // and "3+".
        yy = costRow(g, yy, "≥ " + info.costFarGap() + " phases d'avance", info.costFar(), 0xFF6FE36F);
        yy = costRow(g, yy, info.costMidGap() + " a " + (info.costFarGap() - 1) + " phases", info.costMid(), AMBER);
        yy = costRow(g, yy, "0 a " + (info.costMidGap() - 1) + " phase(s)", info.costNear(), Hud.accentSoft());
        yy = costRow(g, yy, "1 a " + (info.costAboveFarGap() - 1) + " phase(s) AU-DESSUS", info.costAboveMid(), RED);
        yy = costRow(g, yy, info.costAboveFarGap() + "+ phases AU-DESSUS", info.costAboveFar(), RED);
        return yy + 6;
    }

    private int costRow(GuiGraphics g, int yy, String label, int cost, int accent) {
        int rh = 14;
        Ui.row(g, panelLeft, yy, panelRight, yy + rh, false, false, accent);
        g.drawString(font, label, panelLeft + 8, yy + 3, Hud.TEXT_WHITE, false);
        Ui.badge(g, font, panelRight - 2, yy + 2,
                cost + (cost > 1 ? " pts" : " pt"), accent);
        return yy + rh + 2;
    }

    /** Contenu réel du système, tiré des valeurs synchronisées par le serveur. */
    private static List<String> helpLines() {
        List<String> l = new ArrayList<>();
        SyncValidationInfoPacket info = ClientRankData.getValidationInfo();
        if (info == null) {
            l.add("(chargement...)");
            return l;
        }
        int maxRep = Math.max(1, info.maxReputation());

        l.add("MA REPUTATION");
        l.add("• Tu perds de la reputation si le staff annule une validation que tu as donnee (-"
                + info.reputationPenalty() + "), ou si tu appelles un objectif que la communaute refuse (-"
                + info.rejectionPenalty() + "). N'appelle et ne valide que ce qui est vraiment fait.");
        // The faster regeneration clause appears only when the below-threshold rate is larger than
        // the normal rate.
        l.add("• Jusqu'a 100 (valeur de depart) elle se regenere seule : +"
                + info.repRegen() + "/jour de connexion"
                + (info.repRegenBelow() > info.repRegen()
                        ? " (+" + info.repRegenBelow() + "/jour tant que tu es sous " + info.reputationThreshold()
                                + ", pour te debloquer)" : "") + ".");
        l.add("• Au-dela de 100 (jusqu'a " + maxRep
                + "), elle se GAGNE : voter juste (ton vote = verdict de la communaute), l'activite quotidienne, et tes warps visites / aimes.");
        l.add("• ♥ Likes recus : " + info.likes() + ". Les autres joueurs t'apprecient pour tes actions.");

        l.add("");
        l.add("MON COMPORTEMENT (CIVISME)");
        l.add("• Jauge SEPAREE de ta reputation de validateur : c'est ta discipline. Elle baisse a chaque sanction du staff (avertissement, mute, kick, ban), d'autant plus que tu recidives.");
        l.add("• Sous 40, tu ne peux plus valider ni creer de warp tant que tu n'es pas remonte.");
        l.add("• Reste clean : elle remonte seule vers 100 a chaque jour de connexion.");

        l.add("");
        l.add("PALIERS & DEBLOCABLES");
        l.add("• Au-dela de 100, ta reputation debloque des avantages. Les warps s'ouvrent a 250.");
        for (var t : Reputation.tiers()) {
            // Warp slots and the daily bonus are looked up from each tier's minimum. The warp
            // creation text is added only for the tier at exactly 250, and the featured warp text
            // for tiers at 750 or more.
            int slots = Reputation.warpSlots(t.minRep());
            int bonus = Reputation.tierIndex(t.minRep());
            StringBuilder sb = new StringBuilder("• ").append(t.name()).append(" (")
                    .append(t.minRep()).append(") : ");
            if (t.minRep() == 250) sb.append("creation de warps, ");
            sb.append(slots).append(" emplacement").append(slots > 1 ? "s" : "").append(" de warp");
            sb.append(", badge «").append(t.name()).append("» (chat + plaque)");
            if (t.minRep() >= 750) sb.append(", warp en VEDETTE");
            sb.append(", +").append(bonus).append(" like/jour et +").append(bonus).append(" budget de validation/jour.");
            l.add(sb.toString());
        }

        l.add("");
        l.add("POINTS DE VALIDATION ET LIKES");
        l.add("• Ton budget de validation grandit avec ta reputation et ta phase (actuellement phase " + info.ownPhase() + ").");
        if (info.likeQuota() > 0) {
            l.add("• Donne un ♥ depuis l'onglet Classement pour feliciter un joueur (" + info.likeQuota() + "/jour). Aimer un nouveau joueur consomme 1 like ; retirer ton like est gratuit.");
            l.add("• Les likes sont une popularite, separee de ta reputation. Le grade Patron donne 2 likes de plus par jour.");
        }

        l.add("");
        l.add("COUT D'UN VOTE");
        l.add("• Valider un joueur bien en dessous de toi coute moins cher : tu peux en aider beaucoup plus. Valider quelqu'un de ton niveau coute plus cher, et valider plus haut que toi coute le plus cher (jusqu'a " + info.maxPhasesBelow() + " phases au-dessus de toi maximum).");

        l.add("");
        l.add("LES REGLES");
        l.add("• " + info.quorum() + " votes POUR valident l'objectif.");
        l.add("• " + info.rejectThreshold() + " votes CONTRE le rejettent (a re-soumettre).");
        l.add("• Tu dois etre a moins de " + info.presenceRadius() + " blocs du chantier.");
        l.add("• Pas de validation reciproque pendant " + info.reciprocityHours() + " h.");
        // When no minimum lead is required, the rule shown instead is the limit on validating
        // players above you.
        if (info.minPhaseDiff() > 0) {
            l.add("• Au moins " + info.minPhaseDiff() + " phase(s) d'avance sur la cible.");
        } else {
            l.add("• Tu peux valider quelqu'un au-dessus de toi (jusqu'a " + info.maxPhasesBelow()
                    + " phases), mais ca coute plus de points.");
        }

        l.add("");
        l.add("COMMENT CA MARCHE");
        l.add("1. Le joueur soumet un objectif depuis son chantier (bouton Appeler).");
        l.add("2. Tu voyages jusqu'au chantier (un anneau de lumiere doree le marque).");
        l.add("3. Sur place, tu votes POUR ou CONTRE (presence verifiee).");
        l.add("4. Au quorum de POUR : objectif valide. Au seuil de CONTRE : rejete.");
        return l;
    }

    private static String formatDuration(long ms) {
        if (ms <= 0) return "un instant";
        // Truncates to whole minutes. Example: 3,725,000 ms is 62 min and gives "1h 2m", while
        // 59,999 ms gives "0m".
        long totalMin = ms / 60000L;
        long h = totalMin / 60L;
        long m = totalMin % 60L;
        if (h > 0) return h + "h " + m + "m";
        return m + "m";
    }

    // ===== Interactions =====

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The overlay takes the wheel first; otherwise the content scrolls by 12 px per step, and
        // the event is always reported as handled.
        if (help.mouseScrolled(sy)) return true;
        bar.scroll(sy, 12);
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        if (help.mouseClicked(mx, my, btn)) return true;
        int tab = Hud.tabAt(this, mx, my);
        // Clicking this page's own tab (index 3) is consumed without reopening the page.
        if (tab >= 0) {
            if (tab != 3) ClientRankData.openHudPage(tab);
            return true;
        }
        // The box is 14 px tall, matching the header button drawn at helpY.
        if (btn == 0 && mx >= helpX && mx <= helpX + helpW
                && my >= helpY && my <= helpY + 14) {
            help.open("Reputation : comment ca marche ?", helpLines());
            return true;
        }
        // Clics de la section mentorat.
        if (btn == 0 && MentorSection.click(mx, my)) return true;
        if (bar.mouseClicked(mx, my, btn)) return true;
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // Drag and release follow the same order as clicks, so the overlay keeps the events while
        // it is open.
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
        if (com.solvinix.client.RankKeyBindings.matchesRankKey(k, sc)) {
            // The rank key cycles to the HUD page after this one.
            ClientRankData.openHudPage(Hud.nextPage(3));
            return true;
        }
        // 256 is the GLFW Escape key code; it closes the screen once the overlay has declined the
        // key.
        if (k == 256) { this.onClose(); return true; }
        return super.keyPressed(k, sc, mod);
    }
}
