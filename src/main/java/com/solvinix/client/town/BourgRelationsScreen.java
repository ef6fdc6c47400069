/*
 * Shows one village's relations screen with two tabs. The friendship tab is drawn from the
 * TownRelationsClient cache, and the rivalry tab is handed to BourgRivalPage. build() turns the
 * cached relations into Line rows and footer text, and redoes this only when the cache revision or
 * the panel width changes. Each render clears and refills the buttons list with the rectangles it
 * draws, and mouseClicked hit-tests that list to send actions, then forces a rebuild. A fixed tab
 * hides the header, the tab bar and the open/closed checkbox. The static lastTab carries the
 * chosen tab from one screen instance to the next.
 */
package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Relations du village : onglet « Amities » (coeurs et palier par village, invitation de delegations,
 * delegations recues Oui / Apres, case ouvert / ferme aux voyageurs et au courrier) et onglet
 * « Rivalites » ({@link BourgRivalPage}).
 */
public class BourgRelationsScreen extends Screen {
    /** Tooltip de la case ouvert/fermé. */
    private static final String OPEN_TIP = "Ouvert : tes habitants voyagent, des voyageurs et caravanes viennent, ton tableau propose des lettres.";
    /**
     * Read-only variant, shown when canEdit is false.
     */
    private static final String OPEN_TIP_RO = OPEN_TIP + " (reglage du proprietaire)";

    /**
     * Screen restored by onClose, on Escape or on the back button.
     */
    private final Screen back;
    private final int bourgId;
    private final String bourgName;
    /**
     * Gates the Inviter button, the Oui / Apres buttons and the open/closed toggle.
     */
    private final boolean canEdit;

    /**
     * Panel bounds, computed in init and used by both render and build.
     */
    private int px0, py0, px1, py1;
    /**
     * Cache keys checked by build; -1 forces a rebuild on the first frame and after any click.
     */
    private int builtRev = -1;
    private int builtW = -1;
    /**
     * BTN_W sets both the drawn button width and the text budget in build, so the two stay
     * aligned. contentH is the scroll height of the list.
     */
    private final ScrollBar bar = new ScrollBar(); private int contentH; private static final int BTN_W = 84;

    /** Une ligne de relation : nom + coeurs, sous-ligne tier, badge d'action. */
    private record Line(String name, String hearts, String sub, int subColor,
                        String button, boolean enabled, String tip, int seal, int sealFg, int otherId, boolean received) {}
    /**
     * Rebuilt only by build; empty for any village other than the player's own.
     */
    private final List<Line> lines = new ArrayList<>();
    private String title = "", footer1 = "", footer2 = "", inviteLine = "";
    /** Boutons cliquables (en pixels) : [x0,y0,x1,y1, genre(0=action,1=recevoir,2=plus-tard,3=ouvert,4=oui,5=apres), autre]. */
    private final List<int[]> buttons = new ArrayList<>();
    /** Onglet imposé (0 ou 1), -1 sinon : pas de barre d'onglets quand il est imposé. */
    private final int fixed;
    /** Onglet choisi (0 = « Amities », 1 = « Rivalites »), mémorisé entre deux ouvertures. */
    private static int lastTab = 0;
    /**
     * Starts from the remembered tab; a fixed tab overrides it in the constructor.
     */
    private int tab = lastTab;

    private static final String[] TABS = {"Amities", "Rivalites"};
    /**
     * Per tab: x, y, width and height, filled in init and read by render and mouseClicked.
     */
    private final int[][] tabRects = new int[TABS.length][4];
    /**
     * Owns all drawing, clicks and scrolling of tab 1.
     */
    private final BourgRivalPage rival;

    public BourgRelationsScreen(Screen back, int bourgId, String bourgName, boolean canEdit) {
        // -1 means no fixed tab, so the header and tab bar are shown.
        this(back, bourgId, bourgName, canEdit, -1);
    }
    /** Onglet imposé : seul l'onglet demandé s'affiche. */
    BourgRelationsScreen(Screen back, int bourgId, String bourgName, boolean canEdit, int fixedTab) {
        super(Component.literal("Relations"));
        bar.paper = true;
        this.back = back;
        this.bourgId = bourgId;
        this.bourgName = bourgName == null ? "" : bourgName;
        this.canEdit = canEdit;
        this.rival = new BourgRivalPage(this, bourgId);
        // Any value other than 0 or 1 becomes -1, the normal two-tab mode.
        this.fixed = fixedTab == 0 || fixedTab == 1 ? fixedTab : -1;
        // The fixed tab wins over lastTab without overwriting it, so the next unfixed screen still
        // opens on the remembered tab.
        if (fixed >= 0) tab = fixed;
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { /* monde visible derrière */ }

    @Override
    protected void init() {
        super.init();
        // A fixed tab uses almost the full width. Otherwise the width is capped at 380, e.g. a
        // width of 480 gives min(380, 448) = 380, so px0 = 50 and px1 = 430.
        int w = fixed >= 0 ? width - 12 : Math.min(380, width - 32);
        px0 = (width - w) / 2; px1 = px0 + w;
        int tx = px0;
        for (int i = 0; i < TABS.length; i++) {
            // Each tab is its label width plus 14 of padding, 15 tall at y = 32, with a 3 px gap
            // to the next tab.
            int w2 = font.width(TABS[i]) + 14;
            tabRects[i][0] = tx; tabRects[i][1] = 32; tabRects[i][2] = w2; tabRects[i][3] = 15;
            tx += w2 + 3;
        }
        // Without header or tabs, a fixed tab lets the panel start at y = 32 and leaves a smaller
        // bottom margin.
        py0 = fixed >= 0 ? 32 : 50; py1 = height - (fixed >= 0 ? 4 : 12);
        // init also runs on resize, and the ellipsized names depend on the width, so a rebuild is
        // forced.
        builtW = -1;
        // The rival page is reopened whenever the screen is (re)initialised while on tab 1.
        if (tab == 1) rival.open();
    }

    /** Reconstruit les lignes + le pied depuis {@link TownRelationsClient} (cache). */
    private void build() {
        int w = px1 - px0;
        // Both the cache revision and the width must match to skip; a change in either rebuilds
        // every row.
        if (builtRev == TownRelationsClient.rev() && builtW == w) return; // rien ne bouge depuis le dernier rendu
        builtRev = TownRelationsClient.rev();
        builtW = w;
        lines.clear();

        List<TownRelationsClient.Rel> rels = TownRelationsClient.relations();
        // Les relations reçues sont celles de ton propre village : on ne les liste que pour lui.
        boolean mine = TownRelationsClient.myBourgId() == bourgId;
        title = "Relations · " + (bourgName.isEmpty() ? "ton village" : bourgName);
        long now = System.currentTimeMillis();
        if (mine) for (TownRelationsClient.Rel r : rels) {
            // Hearts are clamped to 0..5. In the non-max branch h is at most 4, so TIER_POINTS[h +
            // 1] and tier(h + 1) stay within 0..5.
            int h = Math.max(0, Math.min(5, r.hearts()));
            String name = (r.name() != null && !r.name().isEmpty() ? r.name() : "village")
                    + (r.owner() != null && !r.owner().isEmpty() ? " (" + r.owner() + ")" : "");
            // Sous-ligne : tier + coeurs, et le prochain palier si pas au max.
            String sub; int subColor = 0xFF7A6650;
            if (h >= 5) {
                sub = TownRelationsClient.tier(5) + " 5/5 · palier maximal"; subColor = 0xFFB08A10;
            } else {
                // The server's nextAt is used when it is positive; otherwise the threshold comes
                // from the local tier table.
                int next = r.nextAt() > 0 ? r.nextAt() : TownRelationsClient.TIER_POINTS[h + 1];
                sub = TownRelationsClient.tier(h) + " " + h + "/5 · " + Math.max(0, r.points()) + " / " + next
                        + " pts vers " + TownRelationsClient.tier(h + 1);
                if (h < 3) sub += " · delegations a 3 ♥";
            }
            String contact = r.lastContact() > 0 ? "Dernier contact : " + CarnetUi.ago(r.lastContact()) : "Pas encore de contact";
            String button; boolean enabled = false; String tip; boolean received = false;
            // Branch order sets the priority: received (2), sent (1), accepted (3), then too few
            // hearts, cooldown and canInvite. Only the last branch can enable the button, and only
            // for an editor.
            if (r.inviteState() == 2) {
                // Delegation proposee a ce village : Oui / Apres a la place du bouton.
                button = ""; received = true;
                tip = "Delegation de " + r.name() + " : la recevoir quand " + r.owner() + " sera la, ou plus tard. " + contact + ".";
            } else if (r.inviteState() == 1) {
                button = "Invitee";
                tip = "Invitation envoyee : en attente de la reponse de " + r.owner() + ". " + contact + ".";
            } else if (r.inviteState() == 3) {
                // Invitation acceptee ici : la delegation est en route, on l'attend.
                button = "En route";
                tip = "Invitation acceptee : la delegation viendra quand son proprietaire sera la. " + contact + ".";
            } else if (h < 3) {
                button = "Inviter (3♥)";
                tip = "Il faut 3 coeurs (Amis) pour inviter une delegation. " + contact + ".";
            } else if (r.inviteCooldownUntil() > now) {
                // The remaining cooldown shows as whole hours, at least 1, and switches to whole
                // days from 48 h. For example, 50 h shows "2 j" and 30 minutes shows "1 h".
                button = "Inviter (" + waitText(r.inviteCooldownUntil() - now) + ")";
                tip = "Une delegation par paire de villages et par semaine, une par village tous les 3 jours. " + contact + ".";
            } else if (!r.canInvite()) {
                button = "Inviter";
                tip = "Invitation impossible pour l'instant (delegation en cours ou deja invitee). " + contact + ".";
            } else {
                button = "Inviter";
                enabled = canEdit;
                tip = canEdit ? "Inviter une delegation de " + r.name() + " : emissaire, porte-etendards et valets viennent en visite. " + contact + "."
                        : "Seul le proprietaire du village peut inviter. " + contact + ".";
            }
            String hearts = TownRelationsClient.hearts(h);
            // Zones fixes (le bouton reste aligné en marge droite) : le NOM adopte le reste de la place.
            int textMax = w - 24 - BTN_W - 22; // marges + bouton + sceau
            // The name gets whatever the hearts leave, but never less than 30 px.
            name = Ui.ellipsize(font, name, Math.max(30, textMax - font.width(hearts) - 4));
            sub = Ui.ellipsize(font, sub, textMax);
            // Sceau du village relié (fond + motif).
            lines.add(new Line(name, hearts, sub, subColor, button, enabled, tip,
                    TownRelationsClient.sealBg(r), TownRelationsClient.sealFg(r), r.bourgId(), received));
        }

        // Invitation reçue (pas encore répondue) : la ligne au-dessus de la liste.
        TownRelationsClient.Invite inv = TownRelationsClient.invite();
        // Only an invitation addressed to this village produces the line; an empty string hides it
        // in render.
        inviteLine = inv != null && inv.toBourgId() == bourgId
                ? "Delegation de " + (inv.name() != null && !inv.name().isEmpty() ? inv.name() : "un village ami") + " en attente" : "";

        // Pied : dernière délégation reçue + le cap semaine.
        long last = TownRelationsClient.lastDelegation();
        // Both branches give two footer lines; with no delegation received yet, the caps are
        // spelled out across them.
        footer1 = last > 0 ? "Derniere delegation recue : " + CarnetUi.ago(last) : "Delegations : 1 par village tous les 3 jours,";
        footer2 = last > 0 ? "(1 par village / 3 jours · 1 par paire / semaine)" : "1 par paire de villages et par semaine.";
        // Rows are 30 px apart, plus 8 of padding, e.g. 4 relations give 128.
        contentH = lines.size() * 30 + 8; // recalcul de la scrollbar uniquement quand ça bouge
    }

    /** « Utilisable dans N h/j » depuis un cooldown restant. */
    private static String waitText(long ms) { long h = Math.max(1, ms / 3_600_000L); return h >= 48 ? (h / 24) + " j" : h + " h"; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Cheap when nothing changed, thanks to the cache check in build.
        build();
        // Clickable rectangles are rebuilt while drawing, so clicks always match the last frame
        // drawn.
        buttons.clear();
        if (fixed < 0) {
            // Fond + en-tête + onglets.
            Hud.renderPanelBackground(this, g);
            String backL = "◀ Retour";
            int bw = font.width(backL) + 14;
            Ui.pageHeaderBare(g, font, 14, 12, width - 28, "Relations", "amities entre villages et delegations", width - 16 - bw);
            Ui.headerButton(g, font, width - 16 - bw, 12, bw, backL, Ui.Kind.SECONDARY, mouseX, mouseY);
            for (int i = 0; i < TABS.length; i++) {
                int[] r = tabRects[i];
                Ui.button(g, font, r[0], r[1], r[2], r[3], TABS[i], i == tab ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY, mouseX, mouseY);
            }
        }
        // Parchemin.
        CarnetUi.paper(g, px0, py0, px1, py1);
        if (tab == 1) {
            // The rival page returns its hovered tooltip. It is drawn after super.render so that
            // it sits on top.
            String rtip = rival.render(g, font, px0 + 2, py0 + 4, px1 - 2, py1 - 4, mouseX, mouseY);
            super.render(g, mouseX, mouseY, pt);
            if (rtip != null) CarnetUi.tip(g, font, mouseX, mouseY, width, rtip, null);
            return;
        }
        int x = px0 + 10, y = py0 + 8;

        // En-tête de section + trait.
        CarnetUi.ink(g, font, title, x, y, 0xFF7A3E1A); y += 12;
        g.fill(x, y, px1 - 10, y + 1, 0xFFB8A27A); y += 5;

        String tip = null;

        // Invitation reçue (pas encore répondue) : ligne + Recevoir / Plus tard, au-dessus de la liste.
        if (!inviteLine.isEmpty()) {
            CarnetUi.ink(g, font, inviteLine, x, y + 2, 0xFF3B2A1A);
            // Two 62 px buttons with a 4 px gap, right-aligned to the panel's inner margin.
            int bx = px1 - 10 - 62 * 2 - 4;
            tip = paperButton(g, bx, y, 62, "Recevoir", true, mouseX, mouseY, 1, 0, null, tip);
            tip = paperButton(g, bx + 66, y, 62, "Plus tard", true, mouseX, mouseY, 2, 0, null, tip);
            y += 18;
        }

        // The footer is taller in normal mode to fit the checkbox above the two information lines.
        int footerTop = py1 - (fixed >= 0 ? 28 : 40);

        int top = y, bottom = footerTop - 4;
        bar.clamp();
        if (lines.isEmpty()) {
            // Rows are only built for the player's own village, so any other village always shows
            // the waiting message here.
            CarnetUi.ink(g, font, TownRelationsClient.myBourgId() == bourgId ? "Aucun village connu pour l'instant." : "Relations en attente du serveur...", x, y + 4, 0xFF7A6650);
            int ly = y + 16;
            for (FormattedCharSequence line : font.split(Component.literal("Visites du proprietaire, dons et lettres entre deux villages creent des amities."), Math.max(40, px1 - 10 - x))) {
                CarnetUi.ink(g, font, line, x, ly, 0xFF7A6650); ly += 10;
            }
        }

        // Liste défilante : sceau, nom + coeurs, sous-ligne de palier, bouton.
        g.enableScissor(px0 + 2, top, px1 - 2, bottom);
        // The first row starts above top by the scroll offset.
        int ry = top - bar.offset, bwid = BTN_W;
        for (Line l : lines) {
            // Rows entirely outside the visible band are skipped but still advance ry, so later
            // rows keep their positions.
            if (ry + 28 >= top && ry <= bottom) {
                // Sceau du village pair.
                g.fill(x + 1, ry + 3, x + 8, ry + 10, l.seal());
                g.fill(x, ry + 4, x + 9, ry + 9, l.seal());
                g.fill(x + 3, ry + 5, x + 6, ry + 8, l.sealFg());
                CarnetUi.ink(g, font, l.name(), x + 14, ry + 2, 0xFF3B2A1A);
                // Hearts follow the ellipsized name with a 4 px gap after the name's start offset
                // of 14.
                int hx = x + 18 + font.width(l.name());
                CarnetUi.ink(g, font, l.hearts(), hx, ry + 2, 0xFFB8302A);
                CarnetUi.ink(g, font, l.sub(), x + 14, ry + 13, l.subColor());
                // A row counts as in view only when its first text line is fully visible. This
                // gates the tooltips and the Oui / Apres buttons.
                boolean inView = ry >= top - 2 && ry + 14 <= bottom;
                if (l.received()) {
                    // With BTN_W 84 each half is 40 px, so Oui and Apres fill the same column as a
                    // single button with a 4 px gap.
                    int half = (bwid - 4) / 2;
                    tip = paperButton(g, px1 - 12 - bwid, ry + 2, half, "Oui", inView && canEdit, mouseX, mouseY, 4, l.otherId(), inView ? l.tip() : null, tip);
                    tip = paperButton(g, px1 - 12 - half, ry + 2, half, "Apres", inView && canEdit, mouseX, mouseY, 5, l.otherId(), inView ? l.tip() : null, tip);
                } else {
                    tip = paperButton(g, px1 - 12 - bwid, ry + 2, bwid, l.button(), l.enabled(), mouseX, mouseY, 0, l.otherId(), inView ? l.tip() : null, tip);
                }
            }
            ry += 30;
        }
        g.disableScissor();
        // Uses the contentH computed in build, not recomputed here.
        bar.render(g, px1 - 10, top, bottom, contentH, mouseX, mouseY);

        // Pied : trait de séparation puis les lignes d'information.
        g.fill(x, footerTop, px1 - 10, footerTop + 1, 0xFFB8A27A);
        int cy = footerTop + 6;
        // In fixed mode the footer has no checkbox, so render ends early after the two lines.
        if (fixed >= 0) {
            // Onglet imposé : pas de case ouvert/fermé, juste les deux lignes d'information.
            CarnetUi.ink(g, font, footer1, x, cy, 0xFF7A6650);
            CarnetUi.ink(g, font, footer2, x, cy + 10, 0xFF7A6650);
            super.render(g, mouseX, mouseY, pt);
            if (tip != null) CarnetUi.tip(g, font, mouseX, mouseY, width, tip, null);
            return;
        }
        // Case à cocher ouvert / fermé (état lu depuis TownRelationsClient.open()).
        boolean open = TownRelationsClient.open();
        // Dark 9x9 square with a light 7x7 inside, forming a checkbox frame.
        g.fill(x, cy, x + 9, cy + 9, 0xFF3B2A1A);
        g.fill(x + 1, cy + 1, x + 8, cy + 8, 0xFFFBF4E2);
        if (open) CarnetUi.ink(g, font, "✔", x + 1, cy, 0xFF2E6B3A);
        CarnetUi.ink(g, font, OPEN_LABEL, x + 14, cy + 1, canEdit ? 0xFF3B2A1A : 0xFF7A6650);
        // The click zone covers the box and its label, and is registered only for an editor. Kind
        // 3 carries no other village.
        if (canEdit) {
            int lw = font.width(OPEN_LABEL);
            buttons.add(new int[]{x, cy, x + 14 + lw, cy + 10, 3, 0});
        }
        // The hover zone runs the full row width to the right margin, so the tooltip also shows
        // for readers who cannot toggle.
        if (mouseX >= x && mouseX <= px1 - 10 && mouseY >= cy && mouseY <= cy + 10) {
            tip = canEdit ? OPEN_TIP : OPEN_TIP_RO;
        }
        CarnetUi.ink(g, font, footer1, x, cy + 13, 0xFF7A6650);
        CarnetUi.ink(g, font, footer2, x, cy + 23, 0xFF7A6650);

        super.render(g, mouseX, mouseY, pt);
        // Tooltip last, so it is drawn over the widgets.
        if (tip != null) CarnetUi.tip(g, font, mouseX, mouseY, width, tip, null);
    }

    private static final String OPEN_LABEL = "Ouvert aux voyageurs et au courrier";

    /** Bouton papier, cliquable seulement si {@code enabled} ; rend le tooltip survolé, sinon {@code tip}. */
    private String paperButton(GuiGraphics g, int x, int y, int w, String label, boolean enabled,
                               int mx, int my, int kind, int other, String hoverTip, String tip) {
        // Bounds are inclusive on both ends; each button is 13 px tall.
        boolean hover = mx >= x && mx <= x + w && my >= y && my <= y + 13;
        // Bordure + fond (plus clair au survol), grisé si inactif.
        g.fill(x, y, x + w, y + 13, enabled ? 0xFF6B5034 : 0xFFB8A27A);
        g.fill(x + 1, y + 1, x + w - 1, y + 12, enabled ? (hover ? 0xFFF6E7B8 : 0xFFEBD9A4) : 0xFFE2D6BC);
        int lw = font.width(label);
        CarnetUi.ink(g, font, label, x + (w - lw) / 2, y + 3, enabled ? 0xFF3B2A1A : 0xFFA89880);
        // Disabled buttons are drawn but never registered, so they cannot be clicked.
        if (enabled) buttons.add(new int[]{x, y, x + w, y + 13, kind, other});
        // Tooltips are chained through the calls: a hovered button replaces the tip passed in,
        // otherwise that tip passes through unchanged.
        return hover && hoverTip != null ? hoverTip : tip;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Back button geometry is recomputed to match what render draws.
        String backL = "◀ Retour";
        int bw = font.width(backL) + 14;
        if (fixed < 0 && mx >= width - 16 - bw && mx <= width - 16 && my >= 12 && my <= 26) { onClose(); return true; }
        if (fixed < 0) for (int i = 0; i < TABS.length; i++) {
            int[] r = tabRects[i];
            // Tab hit-testing uses half-open bounds, unlike the paper buttons.
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                // The rival page is opened only when switching into tab 1, not when clicking the
                // tab that is already active.
                if (tab != i && i == 1) rival.open();
                tab = i; lastTab = i; // mémorisé entre deux ouvertures
                return true;
            }
        }
        // On the rival tab, the page gets the click first; the friendship buttons are ignored.
        if (tab == 1) return rival.click(mx, my) || super.mouseClicked(mx, my, btn);
        // The scrollbar takes priority over the row buttons beneath it.
        if (bar.mouseClicked(mx, my, btn)) return true;
        // Uses the rectangles from the last render; the first matching one handles the click.
        for (int[] b : buttons) {
            if (mx < b[0] || mx > b[2] || my < b[1] || my > b[3]) continue;
            switch (b[4]) {
                case 0 -> TownRelationsClient.act(bourgId, b[5], 0); // inviter ce village
                case 1 -> TownRelationsClient.answer(true);   // recevoir la délégation entrante
                case 2 -> TownRelationsClient.answer(false);  // plus tard
                case 3 -> TownRelationsClient.act(bourgId, 0, 3);   // bascule ouvert / fermé
                case 4 -> TownRelationsClient.act(bourgId, b[5], 1); // délégation reçue, oui
                case 5 -> TownRelationsClient.act(bourgId, b[5], 2); // délégation reçue, plus tard
            }
            builtRev = -1; // relit la reponse / le cache tout de suite
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // The list scrolls 15 px per wheel step; the rival page handles its own scrolling.
        if (tab == 1) rival.scroll(dy);
        else bar.scroll(dy, 15);
        // Scroll is always consumed, even outside the panel.
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // Dragging moves the list scrollbar only outside the rival tab.
        return (tab != 1 && bar.mouseDragged(mx, my, btn)) || super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        // Release always reaches the bar, so a drag started before a tab switch still ends.
        return bar.mouseReleased(btn) || super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        // 256 is the GLFW Escape key code; it returns to the back screen rather than the default
        // close.
        if (k == 256) { onClose(); return true; } // Échap
        return super.keyPressed(k, sc, mod);
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(back);
    }
}
