package com.solvinix.client;

import com.google.gson.JsonObject;
import com.solvinix.client.carnet.TravelLogScreen;
import com.solvinix.client.live.LiveUi;
import com.solvinix.client.ritual.RitualClient;
import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.data.EventBadges;
import com.solvinix.network.DeleteEventPacket;
import com.solvinix.network.EventSubscribePacket;
import com.solvinix.network.EventsListResponsePacket;
import com.solvinix.network.ForceHappeningPacket;
import com.solvinix.network.RequestEventsPacket;
import com.solvinix.network.VisitEventPacket;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/** Agenda : vues (chips) « Le fil » (a venir, maintenant, en cours, journal), « Objectifs »
 *  et « Badges ». Detail des evenements en accordeon. Les comptes a rebours se calent sur
 *  l'horloge serveur ; l'ecran s'auto-actualise. Layout fige avec caches bornes. */
public class EventsScreen extends Screen {

    // Couleurs hors-theme (ambre/vert/rouge/orange de statut).
    private static final int AMBER = 0xFFE0A845;
    /**
     * Status colours fixed in ARGB with full alpha, so they do not follow the theme.
     */
    private static final int GREEN = 0xFF6FE36F;
    private static final int RED   = 0xFFE36F6F;
    private static final int ORANGE = 0xFFE8A04A;

    // Niveaux de difficulte des happenings (ids serveur / libelles affiches, indexes de meme).
    private static final String[] DIFF_IDS    = {"facile", "normal", "difficile", "cauchemar"};
    /**
     * Same index as DIFF_IDS and DIFF_COLORS. The three arrays must stay the same length and
     * order, because diffIndex returns a position used in all three.
     */
    private static final String[] DIFF_LABELS = {"Facile", "Normal", "Difficile", "Cauchemar"};
    private static final int[] DIFF_COLORS = {GREEN, AMBER, ORANGE, RED};

    /** Une chip = une vue. « Le fil » regroupe a venir / en cours / passe. */
    private static final int VIEW_FIL = 0, VIEW_GOALS = 1, VIEW_BADGES = 2;
    /** Vue affichee. */
    private int view = VIEW_FIL;
    /**
     * Index 1 is rewritten with the goal count in render(), so the Goals chip must stay at
     * position 1.
     */
    private final String[] viewLabels = {"🧵 Le fil", "🎯 Objectifs", "🏅 Badges"};
    /**
     * Chip rectangles from Ui.layoutChips. Null forces a new layout on the next frame.
     */
    private int[][] viewChips;
    /** Dernier compte d'objectifs vu : sert a rafraichir l'etiquette de la chip. -1 = pas encore compte. */
    private int chipGoals = -1;
    /** Identifiant de l'evenement dont le détail est déplié (null = aucun). */
    private UUID expanded = null;
    /** Prochain clic sur la corbeille doit confirmer (2 clics = supprimer un evenement). */
    private UUID pendingDelete = null;

    // Géométrie du panneau et de la liste défilable.
    /** Si non-null, evenement deplie a la prochaine ouverture de l'ecran. */
    public static java.util.UUID expandOnOpen = null;
    /**
     * Text bounds of the current view. They are set on every frame before the model is built, and
     * rebuild reads them, so a view change also changes the card widths.
     */
    private int left;
    private int right;

    // Défilement de la liste.
    private final ScrollBar bar = new ScrollBar();
    /** Hauteur totale du contenu (pour la barre de defilement). */
    private int totalContentHeight = 0;
    // Zones de dessin + cache de liste.
    private int scrollableTop    = 60;
    /**
     * Vertical bounds of the scrolled list. Click testing reuses the values from the last frame.
     */
    private int scrollableBottom = 0;

    /** Auto-actualisation : relance RequestEventsPacket 20 s apres la derniere requete. */
    private long lastRequestAt;

    /** Actions des zones cliquables. */
    private static final int A_CREATE = 1, A_HAPPENING = 2, A_RALLIES = 3, A_JOIN = 4,
            A_DETAILS = 5, A_DELETE = 6, A_VISIT = 7, A_GOALS = 8, A_SOIREE = 9, A_GAZETTE = 10,
            A_HELP = 11, A_EDIT = 12, A_LIVE = 13, A_CHAPTER = 14,
    /** Menu deroulant (choisir le type du happening). */
            A_KIND = 15, A_KIND_CLOSE = 16;
    /** Menu de choix du type de happening ouvert ? (bouton « ⚡ Happening » deroule). */
    private boolean kindMenu;
    /**
     * Anchor of the happening menu, taken from the button position while the header is drawn. The
     * menu opens under that button.
     */
    private int kindMenuX, kindMenuY;
    /**
     * Each entry is {id, label, "1"|"0"}, where "1" means the kind is enabled for automatic
     * happenings.
     */
    private final java.util.List<String[]> kindChoices = new java.util.ArrayList<>();
    private static final String HELP_ICON = "❔";
    /**
     * Tooltips are reset at the start of every frame. The last writer during the frame wins,
     * except that the order in render() gives them priority.
     */
    private String toolTip;
    private final HelpOverlay help = new HelpOverlay();

    // --- Zones cliquables du tour courant ---
    private static final int MAX_HITS = 256;
    /**
     * Parallel arrays filled again on every frame. Index i describes one clickable rectangle, with
     * inclusive bounds.
     */
    private final int[] hx1 = new int[MAX_HITS], hy1 = new int[MAX_HITS];
    private final int[] hx2 = new int[MAX_HITS], hy2 = new int[MAX_HITS];
    private final int[] hAction = new int[MAX_HITS];
    private final UUID[] hEvent = new UUID[MAX_HITS];
    /**
     * True for zones inside the scrolled list. A click on them only counts if it also falls inside
     * the visible band.
     */
    private final boolean[] hScrolled = new boolean[MAX_HITS];
    private int hits;

    // --- Modele du « fil » = une liste.
    // Hauteurs fixes (px) des composants du fil (construction et rendu lisent la meme valeur).
    private static final int DIRECT_H = 18, CHAPTER_H = 28, PRIVATE_H = 22;
    /**
     * Builder and renderer both read these heights. Changing one moves every later card, the trunk
     * and the "now" centring.
     */
    private static final int UP_H = 40, LIVE_H = 80, EMPTY_H = 30, JOUR_H = 30, NOW_H = 13, GOAL_H = 16;

    /**
     * Row kinds of the feed. One Item per row, laid out once and then drawn on every frame.
     */
    private enum Kind { UPCOMING, LIVE, EMPTY, JOURNAL, NOW, HEADER, GOAL, HINT, DIRECT, CHAPTER, PRIVATE }

    /**
     * A row of the feed with its text already shortened to width. y is relative to the top of the
     * content, not to the screen.
     */
    private static final class Item {
        Kind kind;
        int y, h;
        EventsListResponsePacket.EventView e;
        int color;
        // Textes pre-formates (l'encre se fixe au rendu, selon le theme).
        String t1 = "", t2 = "", t3 = "", t4 = "", t5 = "", badge = "";
        /**
         * Text colours that go with t2 to t5. For HEADER, c2 holds the horizontal indent instead.
         */
        int c2, c3, c4, c5;
        // Difficulte des happenings : texte colore, tooltip = le detail.
        String diff = "";
        /**
         * diffW is also reused by HEADER rows for the width of the title text.
         */
        int diffColor, diffX, diffW;
        int diffLine;
        ItemStack icon;
        float elapsed;
        boolean staffDelete, canVisit, canEdit, guide;
        String visitLabel = "";
        java.util.List<FormattedCharSequence> body;
        java.util.List<Component> tipJoin;
        java.util.List<Component> tipVisit;
        java.util.List<FormattedCharSequence> tipDiff;
        /** Biseau teinte du kind (cartes en cours) ; null = pas de biseau propre. */
        com.solvinix.client.theme.UiTheme.Bevel bevel;
        /**
         * Goal progress as a whole percent. It is drawn as pct / 100 on the progress bar.
         */
        int pct;
    }
    private final java.util.List<Item> model = new java.util.ArrayList<>();
    private EventsListResponsePacket builtFrom;
    private int builtWidth = -1, builtHeight = -1;
    /**
     * Second of client time at the last build. A new second forces a rebuild so the countdowns
     * move forward.
     */
    private long builtSecond = -1;
    private UUID builtExpanded;
    /** Decalage (serverNow - clientLocal) mesure a l'arrivee du paquet : tout le compte a rebours
     *  se cale sur l'horloge serveur, immunisee au decalage de l'horloge de la machine du joueur. */
    private long clockOffset;
    /**
     * Versions of the live and rendezvous data at the last build. -1 forces the first build.
     */
    private int builtLive = -1;
    /** Version des donnees rendez-vous « agenda » a la derniere construction. */
    private int builtRdv = -1;
    /** Centrage une seule fois : la page s'ouvre sur « maintenant », pas au sommet. */
    private boolean centred = false;
    /**
     * nowY is the y of the "now" marker in content coordinates, and -1 until the first build.
     * filTop and filBottom bound the trunk. filHeight is the full height of the feed.
     */
    private int nowY = -1, filTop, filBottom, filHeight;
    private String sectionUp = "", sectionJournal = "";
    private List<Component> tipComponents;
    private java.util.List<FormattedCharSequence> tipSequences;
    private java.util.List<Component> badgeTooltip;
    /** Cache tooltips de badges (composants avec style couleur), pour ne pas les reconstruire
     *  a chaque frame. Borne : vide au depassement. */
    private static final java.util.Map<String, java.util.List<Component>> BADGE_TIPS = new java.util.HashMap<>();
    /** Cache d'icones d'evenement (evite de resoudre le registre a chaque frame). */
    private static final java.util.Map<String, ItemStack> ICONS = new java.util.HashMap<>();

    /**
     * Asks for the list at once and starts the 20 s auto-refresh timer from this moment.
     */
    public EventsScreen() {
        super(Component.literal("Agenda"));
        PacketDistributor.sendToServer(new RequestEventsPacket());
        lastRequestAt = System.currentTimeMillis();
        // Donnees rendez-vous de l'agenda (parrainage, soiree, chapitre).
        com.solvinix.client.ritual.RdvClient.request("agenda");
        // Evenement a deplier a l'ouverture, consomme une seule fois.
        expanded = expandOnOpen;
        // Static and consumed once: only the next opened screen sees it.
        expandOnOpen = null;
        // Staff : charge aussi les donnees staff (types de happening).
        if (com.solvinix.client.StaffCaps.canManageEvents())
            com.solvinix.client.ritual.RdvClient.request("staff");
    }

    /**
     * The game keeps running while the agenda is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Pas de flou : le fond est pose par Hud.renderBackdrop.
    }

    private static boolean staff() {
        return ClientRankData.getOwnStaffRank().isStaff();
    }

    private void addHit(int x1, int y1, int x2, int y2, int action, UUID event, boolean scrolled) {
        if (hits >= MAX_HITS) return;
        hx1[hits] = x1; hy1[hits] = y1; hx2[hits] = x2; hy2[hits] = y2;
        hAction[hits] = action; hEvent[hits] = event; hScrolled[hits] = scrolled;
        hits++;
    }

    @Override
    public void render(GuiGraphics g, int realMouseX, int realMouseY, float pt) {
        // Hit zones and tooltips come from the frame being drawn. Resetting them here stops stale
        // zones from the last frame from catching clicks.
        hits = 0;
        tipComponents = null;
        tipSequences = null;
        badgeTooltip = null;
        toolTip = null;
        // While help is open, the screen below gets an impossible mouse position so that nothing
        // under the overlay shows hover. The overlay itself still gets the real coordinates.
        int mouseX = help.isOpen() ? -1 : realMouseX;
        int mouseY = help.isOpen() ? -1 : realMouseY;

        // Cadre de la page : fond, onglets (6 = page Agenda).
        Hud.renderBackdrop(this, g);
        // 6 is the index of the Agenda tab. mouseClicked and keyPressed use the same value.
        Hud.renderTabs(this, g, font, mouseX, mouseY, 6);
        int x = Hud.innerLeft(this), w = Hud.innerWidth(this);
        int hy = Ui.contentTop(this);
        // Outils a droite (boutons + aide), depuis le bord du panneau.
        int pageRight = x + w;
        // Buttons are laid out from the right edge of the panel, minus the width computed by
        // toolsWidth. Button order and toolsWidth must cover the same set of buttons.
        if (toolsWidth() > 0) {
            boolean icons = Hud.small(this);
            int bx = x + w - toolsWidth();
            pageRight = bx;
            bx = toolButton(g, bx, hy, icons ? "📰" : "📰 Gazette",
                    Ui.Kind.SECONDARY, A_GAZETTE, mouseX, mouseY, "Gazette du dimanche");
            bx = toolButton(g, bx, hy, icons ? "🎤" : "🎤 Soiree",
                    Ui.Kind.SECONDARY, A_SOIREE, mouseX, mouseY, "Proposer une soiree des joueurs");
            if (com.solvinix.client.StaffCaps.canManageEvents())
                bx = toolButton(g, bx, hy, icons ? "🏁" : "🏁 Rallyes",
                        Ui.Kind.SECONDARY, A_RALLIES, mouseX, mouseY, "Rallyes (staff)");
            if (com.solvinix.client.StaffCaps.canManageEvents()) {
                // The menu is anchored under the Happening button: its x before the button is
                // drawn, and its y 15 px below the header.
                kindMenuX = bx; kindMenuY = hy + 15; // menu choix du type, accroche sous le bouton
                bx = toolButton(g, bx, hy, icons ? "⚡" : "⚡ Happening",
                        Ui.Kind.SECONDARY, A_HAPPENING, mouseX, mouseY,
                        com.solvinix.client.StaffCaps.happeningsAuto()
                        ? "Lancer un happening : choisis le type (staff)"
                        : "Lancer un happening : choisis le type (staff) · les happenings automatiques sont coupes");
            }
            if (com.solvinix.client.StaffCaps.canManageEvents()) {
                bx = toolButton(g, bx, hy, "+ Creer", Ui.Kind.PRIMARY, A_CREATE, mouseX, mouseY,
                        "Creer un evenement a ta position (staff)");
            }
            toolButton(g, bx, hy, HELP_ICON, Ui.Kind.SECONDARY, A_HELP, mouseX, mouseY,
                    "Comment marche l'agenda");
        }
        // En-tete : titre et sous-titre, bornes a gauche des outils.
        int y = Ui.pageHeaderBare(g, font, x, hy, w,
                "Agenda", "Le fil des evenements : a venir, en cours, termines.", pageRight);

        EventsListResponsePacket data = ClientRankData.getEvents();

        // Auto-actualisation : toutes les 20 s, on relance la liste et les donnees rendez-vous.
        long clientNow = System.currentTimeMillis();
        // Auto-refresh: at most one request per 20 s, measured on the client clock.
        if (clientNow - lastRequestAt > 20_000L) {
            lastRequestAt = clientNow;
            PacketDistributor.sendToServer(new RequestEventsPacket());
            com.solvinix.client.ritual.RdvClient.request("agenda");
        }
        com.solvinix.client.ritual.RdvClient.tick();

        // Compteur d'objectifs dans l'etiquette de la chip : « Objectifs (3) ».
        if (data != null && data.goals().size() != chipGoals) {
            chipGoals = data.goals().size();
            viewLabels[1] = chipGoals > 0 ? "🎯 Objectifs (" + chipGoals + ")" : "🎯 Objectifs";
            viewChips = null; // recalcule la largeur des chips au prochain rendu
        }
        // Also lays out the chips again when the header moves, for example after a resize, because
        // the cached rectangles hold absolute positions.
        if (viewChips == null || viewChips.length == 0
                || viewChips[0][0] != x || viewChips[0][1] != y) {
            viewChips = Ui.layoutChips(font, viewLabels, x, y, x + w);
        }
        Ui.chips(g, font, viewChips, viewLabels, view, mouseX, mouseY);
        // Reserves at least 13 px for the chip row, plus a 4 px gap.
        y += Math.max(13, Ui.chipsHeight(viewChips, y)) + 4;

        int bottom = Hud.innerBottom(this);
        // Zone de contenu encadree sous les chips.
        Ui.well(g, x, y, x + w, bottom);
        // Vue « Le fil » : plus large (le tronc longe le bord gauche). Autres vues : marges normales.
        if (view == VIEW_FIL) { left = x + 1; right = x + w - 15; }
        else { left = x + 6; right = x + w - 13; }

        scrollableTop = y + 1;
        scrollableBottom = bottom - 1;
        int visible = scrollableBottom - scrollableTop;

        // No packet yet: only the frame, the loading hint and the overlays are drawn. The scissor
        // is never opened on this path.
        if (data == null) {
            Ui.hint(g, font, x + 8, y + 6, "(chargement...)");
            Hud.renderHint(this, g, font);
            super.render(g, mouseX, mouseY, pt);
            Hud.tooltip(g, font, toolTip, mouseX, mouseY);
            help.render(g, font, width, height, realMouseX, realMouseY);
            return;
        }

        // Clips list drawing to the framed area. It must be closed before the scrollbar and the
        // overlays are drawn.
        g.enableScissor(x + 1, scrollableTop, x + w - 1, scrollableBottom);
        // yy is the screen y of the content top after scrolling. The 3 px pad is added here and in
        // totalContentHeight.
        int yy = scrollableTop + 3 - bar.offset;

        long now = clientNow;
        if (view == VIEW_FIL) {
            ensureModel(data, now);
            // La page s'ouvre sur « maintenant » : centrage unique a l'ouverture.
            if (!centred && nowY >= 0) {
                centred = true;
                bar.offset = Math.max(0, nowY - Math.min(visible / 3, 56));
                yy = scrollableTop + 3 - bar.offset;
            }
            renderFil(g, yy, mouseX, mouseY);
        } else if (view == VIEW_BADGES) {
            // Ma collection : vignettes des badges, groupees par categorie, en 2 colonnes.
            yy = renderBadgeCollection(g, yy, mouseX, mouseY);
            // Derniers rallyes gagnes : on montre QUI a gagne et quand,
            // meme pour les rallyes ou tu n'as pas decroche.
            java.util.List<EventsListResponsePacket.EventView> won = wonRallies(data);
            if (!won.isEmpty()) {
                yy += 6;
                yy = Ui.section(g, font, left, yy, right - left, "🏁 Derniers rallyes gagnes");
                // Lets the cached rally rows line up with the list returned just above, before the
                // rows are indexed.
                ensureRallyRows(won);
                for (int ri = 0; ri < won.size(); ri++) {
                    int h = 22;
                    // Culls rows that are fully outside the clip, but still advances yy so the
                    // content height stays right.
                    if (yy + h > scrollableTop && yy < scrollableBottom)
                        renderRallyRow(g, won.get(ri), ri, yy);
                    yy += h + 4;
                }
            }
        } else {
            // Objectifs communautaires : une carte par objectif.
            java.util.List<EventsListResponsePacket.GoalView> gl = data.goals();
            // Goal countdowns use server time, like the feed.
            ensureGoalTexts(data, now + clockOffset);
            yy = Ui.section(g, font, left, yy, right - left, goalsTitle);
            if (gl.isEmpty())
                Ui.hint(g, font, left + 2, yy + 2, "Aucun objectif communautaire en cours.");
            // Also limited by the length of the cached text arrays, so a row never reads an index
            // that was not prepared.
            for (int gi = 0; gi < gl.size() && gi < goalTitle.length; gi++) {
                // Card height: title line, bar and personal line, plus a description line at 43.
                int h = 56; // titre + barre + ligne perso (vert si accompli)
                if (yy + h > scrollableTop && yy < scrollableBottom)
                    renderGoalCard(g, gl.get(gi), gi, yy);
                yy += h + 4;
            }
        }

        // Hauteur du contenu pour le défilement.
        totalContentHeight = view == VIEW_FIL ? (filHeight + 6) : (yy + bar.offset - scrollableTop + 3);
        g.disableScissor();
        // The scrollbar is drawn after the scissor is closed, so it is not clipped.
        bar.render(g, x + w - 9, y + 3, bottom - 3, totalContentHeight, mouseX, mouseY);
        Hud.renderHint(this, g, font);

        super.render(g, mouseX, mouseY, pt);
        // The happening menu is drawn after the list and the widgets so it sits on top. Its hits
        // are registered last, so they win in mouseClicked.
        if (kindMenu) renderKindMenu(g, mouseX, mouseY);
        // Only one tooltip per frame, in this priority: badge, then component list, then wrapped
        // lines, then plain text.
        if (badgeTooltip != null) g.renderComponentTooltip(font, badgeTooltip, mouseX, mouseY);
        else if (tipComponents != null) g.renderComponentTooltip(font, tipComponents, mouseX, mouseY);
        else if (tipSequences != null) g.renderTooltip(font, tipSequences, mouseX, mouseY);
        else Hud.tooltip(g, font, toolTip, mouseX, mouseY);
        help.render(g, font, width, height, realMouseX, realMouseY);
    }

    /**
     * Help text lines. The "§" codes are Minecraft formatting codes read by HelpOverlay.
     */
    private static java.util.List<String> helpLines() {
        java.util.List<String> l = new java.util.ArrayList<>();
        l.add("§6LE FIL");
        l.add("§f• En haut ce qui arrive, au milieu ce qui se joue maintenant, en bas le journal "
                + "des evenements termines. La page s'ouvre sur « maintenant ».");
        l.add("§f• §eJe viens§f : tu t'inscris et tu recois un rappel 5 min et 1 min avant le "
                + "lancement. Re-clic pour te desinscrire.");
        l.add("§f• 🎚 Difficulte des happenings : calculee au lancement selon les inscrits "
                + "« Je viens » en ligne (et leur phase) et les autres joueurs connectes. "
                + "Survole-la pour le detail.");
        l.add("§f• En cours : le bouton de visite te teleporte vers l'evenement ; pour un "
                + "happening, il montre le lieu et la boussole en haut de l'ecran te guide.");
        l.add("§f• §eDetails§f : deplie la description de l'evenement.");
        l.add("§f• Avant un rendez-vous ou un event du staff, §eY aller§f s'ouvre 10 min avant "
                + "le debut (comme « J'y vais » dans le tchat).");
        l.add("§f• ⚑ Une carte jouee sur un lieu d'event : §eRejoindre§f passe par l'invitation "
                + "(stuff mis de cote, regles), jamais une teleportation directe.");
        l.add("§f• ⚑ Chapitre : les actes et leurs dates ; §eCarnet ›§f ouvre ta piste du chapitre.");
        l.add("");
        l.add("§6⚑ EN DIRECT");
        l.add("§f• L'onglet §e⚑ En direct§f (en haut) : les invitations des events du staff, "
                + "l'event ou tu es, ta consigne.");
        l.add("§f• Une invitation : §eRejoindre§f puis §eConfirmer§f (ton inventaire peut etre mis "
                + "de cote et rendu a la sortie), ou §eRefuser§f. Pendant l'event : §eDemander a "
                + "partir§f.");
        l.add("§f• La touche §eR§f t'y amene directement tant qu'une invitation attend ta reponse "
                + "ou que tu es dans l'event ; un point orange sur l'onglet Agenda te le rappelle.");
        l.add("");
        l.add("§6LES VUES");
        l.add("§f• 🧵 Le fil : l'agenda complet.");
        l.add("§f• 🎯 Objectifs : les objectifs communautaires en cours, que tout le serveur "
                + "remplit ensemble.");
        l.add("§f• 🏅 Badges : ta collection. Survole un badge pour savoir comment l'obtenir.");
        l.add("");
        l.add("§6LES BOUTONS DU HAUT");
        l.add("§f• 📰 Gazette du dimanche : la lire, ses archives, proposer ton mot de la semaine.");
        l.add("§f• 🎤 Proposer une soiree des joueurs, ou annuler ta proposition (le serveur "
                + "verifie les regles).");
        l.add("§f• Staff : 🏁 Rallyes, ⚡ lancer un happening (au choix du type), + Creer un evenement, ✎ Modifier (dans Details), 🗑 supprimer (2 clics). "
                + "Soirees, Foire, Gazette, objectifs : Staff › Rendez-vous.");
        return l;
    }


    /** Largeur reelle d'un badge (texte + lampe si le theme en a). */
    private int tagW(String badge) {
        // 12 px are reserved for the status lamp only when the theme draws one.
        int lamp = com.solvinix.client.theme.Themes.current().hasLamps() ? 12 : 0;
        // Text width plus 8 px padding and a 4 px gap. An empty badge takes no space except the
        // lamp.
        return (badge.isEmpty() ? 0 : font.width(badge) + 8 + 4) + lamp;
    }

    /** Largeur occupee par les boutons du haut (Gazette, Soiree, Rallyes, Happening, Creer, ?). */
    private int toolsWidth() {
        // Must match the buttons drawn in render(). Each button is text width plus 12, with 4 px
        // gaps. Example: Gazette, Soiree and help give 3 × 12 = 36 extra, plus 2 gaps of 4.
        boolean icons = Hud.small(this);
        int w = font.width(icons ? "📰" : "📰 Gazette")
                + font.width(icons ? "🎤" : "🎤 Soiree")
                + font.width(HELP_ICON) + 36;
        int n = 3;
        if (com.solvinix.client.StaffCaps.canManageEvents()) {
            // Rallies and Create add 2 × 12 px of padding.
            w += font.width(icons ? "🏁" : "🏁 Rallyes") + font.width("+ Creer") + 24;
            n += 2;
        }
        // Happening : reserve au staff.
        if (com.solvinix.client.StaffCaps.canManageEvents()) {
            w += font.width(icons ? "⚡" : "⚡ Happening") + 12; n++;
        }
        // The gap after the last button is not counted, because toolButton returns x + w + 4.
        return n == 0 ? 0 : w + (n - 1) * 4;
    }

    /** Bouton de l'en-tete : s'enregistre dans les hits et garde l'info-bulle. */
    private int toolButton(GuiGraphics g, int x, int y, String label, Ui.Kind kind,
                           int action, int mx, int my, String tip) {
        // Fixed 14 px height. The zone is registered unscrolled, so it can be clicked from
        // anywhere on the screen.
        int w = font.width(label) + 12;
        if (Ui.button(g, font, x, y, w, 14, label, kind, mx, my)) toolTip = tip;
        addHit(x, y, x + w, y + 14, action, null, false);
        return x + w + 4;
    }

    /** Souris exploitable uniquement au-dessus de la liste visible ; -1 sinon (un bouton
     *  defile hors de la zone ne se survole pas). */
    private int maskX(int mx, int my) { return my >= scrollableTop && my <= scrollableBottom ? mx : -1; }
    /**
     * Used only for hover in the list. Clicks are filtered separately through hScrolled.
     */
    private int maskY(int my) { return my >= scrollableTop && my <= scrollableBottom ? my : -1; }

    /**
     * Bounds are inclusive on every side. A -1 mouse position from maskX/maskY never falls inside.
     */
    private static boolean in(int mx, int my, int x1, int y1, int x2, int y2) {
        return mx >= x1 && mx <= x2 && my >= y1 && my <= y2;
    }

    // =================================================================
    //  Vue « Le fil » : modele + rendu
    // =================================================================

    /** Rendu du « fil » : tronc vertical, jalons, et une carte par entree du modele
     *  (seules les entrees visibles sont dessinees). */
    private void renderFil(GuiGraphics g, int top, int mouseX, int mouseY) {
        // Hover position restricted to the visible list, so a card scrolled under the header does
        // not light up.
        int hx = maskX(mouseX, mouseY), hy = maskY(mouseY);
        int filX = left + 6;
        int cx1 = left + 16;
        com.solvinix.client.theme.UiTheme t = com.solvinix.client.theme.Themes.current();
        // Tronc : du haut jusqu'a « maintenant », puis jusqu'au bas dans une autre teinte.
        if (nowY >= 0) {
            g.fill(filX, top + filTop, filX + 2, top + nowY, t.dark ? 0xFF8C6A23 : 0xFFB89A5A);
            g.fill(filX, top + nowY, filX + 2, top + filBottom, t.dark ? t.rule : 0xFFB8A27E);
        }

        for (Item it : model) {
            int y = top + it.y;
            // Culls rows outside the clip, with an 8 px margin so node markers that stick out at
            // the edges are still drawn.
            if (y + it.h < scrollableTop - 8 || y > scrollableBottom + 8) continue;
            switch (it.kind) {
                // The node y offsets (20, 40, 15, 11) centre each marker on the first block of its
                // card.
                case UPCOMING -> { node(g, filX, y + 20, it.color, true);
                                      renderUpcoming(g, t, it, cx1, y, hx, hy); }
                case LIVE     -> { node(g, filX, y + 40, it.color, true);
                                      renderLive(g, t, it, cx1, y, hx, hy); }
                case JOURNAL  -> { node(g, filX, y + 15, it.color, false);
                                      renderJournal(g, it, cx1, y, hx, hy); }
                case NOW      -> renderNow(g, it, filX, cx1, y);
                case EMPTY    -> renderEmpty(g, it, cx1, y);
                case HEADER   -> { // titre de section + filet jusqu'au bord droit
                    int sx = left + it.c2;
                    UiTheme.text(g, font, it.t1, sx, y, t.tSection, false);
                    // it.diffW here holds the title width measured in section(). The rule starts 6
                    // px after the title.
                    int lx = sx + it.diffW + 6;
                    if (lx < right) g.fill(lx, y + 4, right, y + 5, t.rule);
                }
                case GOAL     -> renderGoalStrip(g, it, cx1, y, hx, hy);
                case HINT     -> Ui.hint(g, font, cx1 + 2, y + 2, it.t1);
                case DIRECT   -> renderDirect(g, it, cx1, y, hx, hy);
                case CHAPTER  -> renderChapter(g, it, cx1, y, hx, hy);
                case PRIVATE  -> { node(g, filX, y + 11, it.color, false);
                                      renderPrivate(g, it, cx1, y); }
            }
        }
    }

    /** Jalon sur le tronc : carre borde de sombre (carte) ou petit point assombri. */
    private static void node(GuiGraphics g, int filX, int cy, int color, boolean big) {
        // A big marker is a 6 px dark square with a 4 px colour square inside. A small one is just
        // the 4 px square, darkened by 30%.
        if (big) {
            g.fill(filX - 2, cy - 2, filX + 4, cy + 4, 0xFF080A0E);
            g.fill(filX - 1, cy - 1, filX + 3, cy + 3, color);
        } else {
            g.fill(filX - 1, cy - 1, filX + 3, cy + 3, Hud.darken(color, 0.3f));
        }
    }

    /** Pastille « MAINTENANT » et sa ligne fine qui traverse vers la droite ;
     *  un petit carre d'accent marque le point sur le tronc. */
    private void renderNow(GuiGraphics g, Item it, int filX, int cx1, int y) {
        int acc = Hud.accent();
        // Ligne « maintenant » fine, sous la pastille.
        g.fill(left, y + 6, right, y + 7, Hud.darken(acc, 0.2f));
        int lw = font.width(it.t1) + 10;
        Hud.bevel(g, cx1, y, cx1 + lw, y + 13,
                Hud.darken(acc, 0.45f), acc, Hud.darken(acc, 0.7f));
        UiTheme.text(g, font, it.t1, cx1 + 5, y + 3, 0xFFFFFFFF, false);
        Hud.bevel(g, filX - 3, y + 3, filX + 5, y + 11,
                acc, Hud.lighten(acc, 0.3f), Hud.darken(acc, 0.4f));
    }

    /** Barre fine « Objectifs » en tete du fil. Clic ouvre la vue 🎯 Objectifs. */
    private void renderGoalStrip(GuiGraphics g, Item it, int x1, int y, int hx, int hy) {
        boolean hov = in(hx, hy, x1, y, right, y + GOAL_H);
        int acc = Hud.accent();
        Ui.row(g, x1, y, right, y + GOAL_H, false, hov, acc);
        int mw = font.width(it.t3);
        int barW = 64;
        int pw = font.width(it.t2);
        // Same formula as in rebuild. The title was shortened to fit left of barX, so both must
        // change together.
        int barX = right - 6 - mw - 6 - pw - 4 - barW;
        g.drawString(font, it.t1, x1 + 6, y + 4, Hud.TEXT_GRAY, false);
        var thR = com.solvinix.client.theme.Themes.current();
        thR.progress(g, barX, y + 5, barW, 6, it.pct / 100f, acc);
        g.drawString(font, it.t2, barX + barW + 4, y + 4, Hud.TEXT_WHITE, false);
        g.drawString(font, it.t3, right - 6 - mw, y + 4, hov ? Hud.TEXT_WHITE : Hud.accentSoft(), false);
        // Zone over the whole strip. It switches to the Goals view.
        addHit(x1, y, right, y + GOAL_H, A_GOALS, null, true);
    }

    /** Vignette d'evenement : photo si presente, sinon l'icone (agrandie si la vignette est grande). */
    private void iconBox(GuiGraphics g, Item it, int x, int y, int s) {
        var thB = com.solvinix.client.theme.Themes.current();
        thB.slot(g, x, y, s, s);
        // A photo takes precedence over the item icon when the event has one and EventImages
        // returns a texture. If it returns null, the icon is drawn instead.
        net.minecraft.resources.ResourceLocation tex = (it.e.hasPhoto())
                ? EventImages.get(it.e.id()) : null;
        if (tex != null) {
            // Image 768x432 etiree dans la vignette (le boitier est le bord).
            g.blit(tex, x + 1, y + 1, s - 2, s - 2, 0f, 0f, 768, 432, 768, 432);
        } else if (it.icon != null) {
            g.pose().pushPose();
            // From 42 px up, the 16 px item is drawn at twice its size and centred (32 px). Below
            // that it is centred at normal size.
            if (s >= 42) {
                g.pose().translate(x + s / 2.0 - 16, y + s / 2.0 - 16, 0);
                g.pose().scale(2f, 2f, 1f);
            } else {
                g.pose().translate(x + s / 2.0 - 8, y + s / 2.0 - 8, 0);
            }
            g.renderItem(it.icon, 0, 0);
            g.pose().popPose();
        }
    }

    /** Carte evenement a venir (icone · titre + badge · minutage · inscrits · Je viens). */
    private void renderUpcoming(GuiGraphics g, com.solvinix.client.theme.UiTheme t, Item it, int x1, int y, int hx, int hy) {
        EventsListResponsePacket.EventView e = it.e;
        int x2 = right;
        boolean exp = e.id().equals(expanded);
        boolean hov = in(hx, hy, x1, y, x2, y + it.h);

        // Boutons a droite : Je viens au-dessus de Details ; Y aller (si possible) a leur gauche.
        int btnW = 66;
        int btnX = x2 - 6 - btnW;
        int textR = btnX - 6; // bord droit des textes
        int baseH = UP_H;

        Ui.row(g, x1, y, x2, y + it.h, exp, hov, it.color);
        // Visite : bouton primaire sur toute la hauteur de la carte.
        if (it.canVisit) {
            // The visit button sits left of the Je viens / Details column and spans both rows (5
            // to 36). The text edge moves left by 70 px.
            int vx = btnX - 4 - btnW;
            Ui.button(g, font, vx, y + 5, btnW, 31,
                    it.visitLabel, Ui.Kind.PRIMARY, hx, hy);
            addHit(vx, y + 5, vx + btnW, y + 36, A_VISIT, e.id(), true);
            if (in(hx, hy, vx, y + 5, vx + btnW, y + 36)) tipComponents = it.tipVisit;
            textR = vx - 6;
        }
        iconBox(g, it, x1 + 6, y + 6, 28);

        int tx = x1 + 40;
        // Badge du type : teinte eclaircie en theme sombre, assombrie en theme clair.
        int bw = it.badge.isEmpty() ? 0 : Ui.badge(g, font, textR, y + 3, it.badge,
                t.dark ? Hud.lighten(it.color, 0.45f) : Hud.darken(it.color, 0.62f));
        // Lampe d'attente (a venir).
        t.statusLamp(g, bw > 0 ? textR - bw - 14 : textR - 18, y + 2, com.solvinix.client.theme.UiTheme.Lamp.WAIT);
        g.drawString(font, it.t1, tx, y + 5, Hud.TEXT_WHITE, false);
        g.drawString(font, it.t2, tx, y + 16, AMBER, false);
        drawDiffLine(g, it, tx, y + 27, hx, hy);

        boolean mine = e.subscribed();
        // Bouton classique : label court (l'etat porte la couleur).
        Ui.button(g, font, btnX, y + 5, btnW, 14,
                mine ? "✔ Je viens" : "Je viens", mine ? Ui.Kind.SUCCESS : Ui.Kind.SECONDARY, hx, hy);
        addHit(btnX, y + 5, btnX + btnW, y + 19, A_JOIN, e.id(), true);
        // The tooltip components were built in upcomingItem. Nothing is allocated here per frame.
        if (in(hx, hy, btnX, y + 5, btnX + btnW, y + 19)) tipComponents = it.tipJoin;

        detailButtons(g, it, btnX, y + 22, btnW, 14, hx, hy);

        if (exp && it.body != null) drawBody(g, it, x1 + 40, y + baseH, hx, hy);
    }

    /** Ligne difficulte d'un happening (icone + libelle), tooltip au survol = le détail. */
    private void drawDiffLine(GuiGraphics g, Item it, int tx, int y, int hx, int hy) {
        if (!it.diff.isEmpty()) {
            g.drawString(font, it.diff, tx, y, it.diffColor, false);
            // The hover box covers only the difficulty label, one pixel taller than the text. The
            // rest of the line has no tooltip.
            if (in(hx, hy, tx, y - 1, tx + it.diffW, y + 9) && it.tipDiff != null)
                tipSequences = it.tipDiff;
        }
        // The rest of the line starts right after the difficulty label. diffW is 0 when there is
        // no difficulty.
        if (!it.t4.isEmpty()) g.drawString(font, it.t4, tx + it.diffW, y, Hud.TEXT_GRAY, false);
    }

    /** Bouton Details (+ corbeille en 2 clics pour le staff). */
    private void detailButtons(GuiGraphics g, Item it, int x, int y, int w, int h, int hx, int hy) {
        UUID id = it.e.id();
        // The label depends on the expanded state read now, so it changes on the next frame after
        // a click.
        String det = id.equals(expanded) ? "Reduire" : "Details";
        if (it.staffDelete) {
            // With a bin, Details gives up 22 px: a 2 px gap and a 20 px bin.
            int dw = w - 22;
            Ui.button(g, font, x, y, dw, h, det, Ui.Kind.SECONDARY, hx, hy);
            addHit(x, y, x + dw, y + h, A_DETAILS, id, true);
            // Arming is per event. A second click on the same bin deletes. A click on another
            // event's bin arms that one instead.
            boolean armed = id.equals(pendingDelete);
            if (Ui.button(g, font, x + dw + 2, y, w - dw - 2, h,
                    armed ? "OK?" : "🗑", Ui.Kind.DANGER, hx, hy))
                toolTip = armed ? "Clique encore pour supprimer l'evenement" : "Supprimer l'evenement (2 clics)";
            addHit(x + dw + 2, y, x + w, y + h, A_DELETE, id, true);
        } else {
            Ui.button(g, font, x, y, w, h, det, Ui.Kind.SECONDARY, hx, hy);
            addHit(x, y, x + w, y + h, A_DETAILS, id, true);
        }
    }

    /** Description depliee + bouton Modifier (staff, événements modifiables uniquement). */
    private void drawBody(GuiGraphics g, Item it, int x, int y, int mx, int my) {
        int dy = y;
        // 10 px per line. body() reserves the same 10 px per line when it computes the card
        // height.
        for (var seq : it.body) { g.drawString(font, seq, x, dy, Hud.TEXT_GRAY, false); dy += 10; }
        if (it.canEdit) {
            String l = "✎ Modifier";
            int w = font.width(l) + 12;
            // The button goes 1 px under the last line. That matches the 17 px body() reserves: 1
            // + 14 + 2.
            if (Ui.button(g, font, x, dy + 1, w, 14, l, Ui.Kind.SECONDARY, mx, my))
                toolTip = "Modifier cette carte (titre, date, duree, recompense, lieu)";
            addHit(x, dy + 1, x + w, dy + 15, A_EDIT, it.e.id(), true);
        }
    }

    private void renderLive(GuiGraphics g, com.solvinix.client.theme.UiTheme t, Item it, int x1,
                            int y, int mx, int my) {
        int x2 = right;
        int col = it.color;
        boolean exp = it.e.id().equals(expanded);

        // Biseau teinte du kind, prepare a la construction.
        if (it.bevel != null) UiTheme.raised(g, x1, y, x2 - x1, it.h, it.bevel);
        // Detail deplie : cadre a la couleur d'accent.
        if (exp) Hud.frame(g, x1, y, x2, y + it.h, Hud.accent());
        g.fill(x1, y, x1 + 3, y + it.h, col); // bande d'accent gauche

        // Geometrie du gabarit : icone 42px + bouton d'action a droite.
        int btnW = 74;
        int btnX = x2 - 6 - btnW;
        int textR = btnX - 6; // bord droit des textes
        int tx = x1 + 56;

        t.slot(g, x1 + 6, y + 6, 42, 42);
        iconInLive(g, it, x1 + 7, y + 7);
        // Badge du type : teinte eclaircie en theme sombre, assombrie en theme clair.
        if (!it.badge.isEmpty())
            Ui.badge(g, font, textR, y + 5, it.badge,
                    t.dark ? Hud.lighten(col, 0.2f) : Hud.darken(col, 0.62f));

        // The lamp goes under the 42 px icon slot, in the left column.
        t.statusLamp(g, x1 + 8, y + 56, com.solvinix.client.theme.UiTheme.Lamp.LIVE);
        g.drawString(font, it.t1, tx, y + 6, Hud.TEXT_WHITE, true);
        g.drawString(font, it.t2, tx, y + 18, it.c2, false);
        // Difficulte a la suite de la ligne d'etat.
        if (!it.diff.isEmpty()) {
            // The difficulty is appended right after the status text on the same line. The hover
            // box follows that offset.
            int dx = tx + font.width(it.t2);
            g.drawString(font, it.diff, dx, y + 18, it.diffColor, false);
            if (in(mx, my, dx, y + 17, dx + it.diffW, y + 27) && it.tipDiff != null)
                tipSequences = it.tipDiff;
        }
        g.drawString(font, it.t3, tx, y + 30, Hud.TEXT_GRAY, false);
        var thL = com.solvinix.client.theme.Themes.current();
        // elapsed is clamped to 0..1. In the light theme the kind colour is darkened 45% so it
        // shows on a pale track.
        thL.progress(g, tx, y + 42, textR - tx, 6, it.elapsed, t.dark ? col : Hud.darken(col, 0.45f));
        g.drawString(font, it.t4, tx, y + 53, Hud.TEXT_DARK, false);
        g.drawString(font, it.t5, tx, y + 65, it.c5, false);

        // Y aller / Guider (grise si la visite n'est pas possible).
        Ui.button(g, font, btnX, y + 6, btnW, 16, it.visitLabel,
                it.canVisit ? (it.guide ? Ui.Kind.SECONDARY : Ui.Kind.PRIMARY) : Ui.Kind.DISABLED, mx, my);
        // No zone when the visit is impossible, so the greyed button cannot be clicked. Its
        // tooltip still shows.
        if (it.canVisit) addHit(btnX, y + 6, btnX + btnW, y + 22, A_VISIT, it.e.id(), true);
        if (in(mx, my, btnX, y + 6, btnX + btnW, y + 22)) tipComponents = it.tipVisit;
        detailButtons(g, it, btnX, y + 26, btnW, 14, mx, my);

        // Detail plie en accordeon (comme les autres cartes) : description, etc.
        if (exp && it.body != null) drawBody(g, it, tx, y + 80, mx, my);
    }

    /** Vignette 40px d'un evenement en cours (meme regle que iconBox : photo, sinon icone ×2). */
    private void iconInLive(GuiGraphics g, Item it, int x, int y) {
        net.minecraft.resources.ResourceLocation tex = (it.e.hasPhoto())
                ? EventImages.get(it.e.id()) : null;
        if (tex != null) {
            // The whole texture is squeezed into 40×40. The slot was drawn 1 px larger around it.
            g.blit(tex, x, y, 40, 40, 0f, 0f, 768, 432, 768, 432);
        } else if (it.icon != null) {
            g.pose().pushPose();
            // Item drawn at twice its size (32 px) with a 4 px inset, centred in the 40 px box.
            g.pose().translate(x + 4, y + 4, 0);
            g.pose().scale(2f, 2f, 1f);
            g.renderItem(it.icon, 0, 0);
            g.pose().popPose();
        }
    }

    private void renderEmpty(GuiGraphics g, Item it, int x1, int y) {
        Ui.row(g, x1, y, right, y + EMPTY_H, false, false, 0);
        g.drawString(font, it.t1, x1 + 8, y + 5, Hud.TEXT_GRAY, false);
        g.drawString(font, it.t2, x1 + 8, y + 17, Hud.TEXT_DARK, false);
    }

    /** Ligne du journal (date · resultat · titre · badges) depliable sur la description. */
    private void renderJournal(GuiGraphics g, Item it, int x1, int y, int mx, int my) {
        EventsListResponsePacket.EventView e = it.e;
        int x2 = right;
        boolean exp = e.id().equals(expanded);
        boolean hov = in(mx, my, x1, y, x2, y + it.h);
        Ui.row(g, x1, y, x2, y + it.h, exp, hov, it.color);
        if (it.icon != null) g.renderItem(it.icon, x1 + 10, y + 7);

        int tx = x1 + 36;
        int tw = font.width(it.t3);
        g.drawString(font, it.t3, x2 - 6 - tw, y + 4, Hud.TEXT_DARK, false);
        g.drawString(font, it.t2, tx, y + 4,
                !e.resultKnown() ? Hud.TEXT_DARK : (e.success() ? GREEN : RED), false);
        g.drawString(font, it.t1, tx, y + 16, Hud.TEXT_WHITE, false);

        java.util.List<String> badges = e.badges();
        int n = badges.size();
        // Badges are 16 px wide with 2 px gaps. Example: 3 badges give 3 × 16 + 2 × 2 = 52 px.
        // journalItem reserves the same width.
        int bwid = n * 16 + Math.max(0, n - 1) * 2;
        int bx = x2 - 6 - bwid;
        // Badges de l'evenement alignes a droite, tooltip au survol.
        for (int i = 0; i < n; i++) {
            int x = bx + i * 18;
            BadgeIcons.draw(g, badges.get(i), x, y + 13, 16, true);
            if (in(mx, my, x, y + 13, x + 16, y + 29))
                badgeTooltip = badgeTip(badges.get(i));
        }

        // The whole row toggles the details. It is registered after the badges, so it is on top in
        // the hit list, and badges only add a tooltip.
        addHit(x1, y, x2, y + JOUR_H, A_DETAILS, e.id(), true);
        if (exp && it.body != null) drawBody(g, it, tx, y + 30, mx, my);
    }

    /** Tooltip d'un badge survole dans le journal, en cache : les composants ne se
     *  reconstruisent pas a chaque frame. */
    private static java.util.List<Component> badgeTip(String id) {
        java.util.List<Component> t = BADGE_TIPS.get(id);
        if (t == null) {
            // Size kept small by clearing everything once 64 entries are passed, so at most 65
            // entries stay between clears.
            if (BADGE_TIPS.size() > 64) BADGE_TIPS.clear(); // borne : les ids changent rarement
            t = com.solvinix.client.BadgeIcons.tooltip(id, 1);
            BADGE_TIPS.put(id, t);
        }
        return t;
    }

    // =================================================================
    //  Construction du modèle de la liste (faite une fois, puis rejouee
    //  a chaque frame)
    // =================================================================

    /** Reconstruit le modele si l'agenda a recu un nouveau paquet, si l'ecran change de taille,
     *  si le detail deplie ou les donnees direct/rendez-vous changent, OU si une seconde s'est
     *  ecoulee (les compte-a-rebours avancent). */
    private void ensureModel(EventsListResponsePacket data, long now) {
        // Cache key. The build only runs again when one of these inputs changes, at most about
        // once a second when idle.
        long sec = now / 1000L;
        int live = com.solvinix.client.live.EventLiveClient.version();
        int rdv = com.solvinix.client.ritual.RdvClient.version("agenda");
        if (data == builtFrom && width == builtWidth && height == builtHeight
                && sec == builtSecond && java.util.Objects.equals(expanded, builtExpanded)
                && live == builtLive && rdv == builtRdv) return;
        builtLive = live;
        builtRdv = rdv;
        // Calage sur l'horloge serveur seulement a l'arrivee d'un nouveau paquet,
        // jamais sur un simple tick de seconde.
        if (data != builtFrom) {
            long at = ClientRankData.getEventsReceivedAt();
            // Offset = server time minus the client time when the packet was received. It falls
            // back to now when the receive time is not recorded, and is 0 when the server sent no
            // time. Example: serverNow 1 000 500 received at 1 000 000 gives +500 ms.
            clockOffset = data.serverNow() > 0 ? data.serverNow() - (at > 0 ? at : now) : 0L;
        }
        builtFrom = data; builtWidth = width; builtHeight = height;
        builtSecond = sec; builtExpanded = expanded;
        // All times in the model are shown on server time (client now plus offset).
        rebuild(data, now + clockOffset);
    }

    /** Le « fil » : a venir (le plus proche juste au-dessus de « maintenant ») · Maintenant ·
     *  en cours · journal. Un evenement vit a UN seul endroit. */
    private void rebuild(EventsListResponsePacket data, long now) {
        // Rebuilt from scratch. Each Item gets a y relative to the feed top, and renderFil adds
        // the scroll position.
        model.clear();
        boolean staff = staff();
        // Same value as in renderFil, so the text widths measured here match the drawn positions.
        int cx1 = left + 16; // texte le long du tronc
        int y = 0;

        java.util.List<EventsListResponsePacket.EventView> upcoming = new java.util.ArrayList<>();
        java.util.List<EventsListResponsePacket.EventView> live = new java.util.ArrayList<>();
        java.util.List<EventsListResponsePacket.EventView> journal = new java.util.ArrayList<>();
        // Etats : 0 = a venir, 1 = en cours, 2 = resolution, au-dela = termine.
        for (EventsListResponsePacket.EventView e : data.events()) {
            if (e.state() == 0) upcoming.add(e);
            else if (e.state() == 1 || e.state() == 2) live.add(e);
            else journal.add(e);
        }
        // Latest start first, so the nearest event ends up at the bottom, just above the "now"
        // marker.
        upcoming.sort((a, b) -> Long.compare(b.startAt(), a.startAt()));
        journal.sort((a, b) -> Long.compare(b.endAt(), a.endAt()));

        // Objectifs communautaires : UN seul a afficher — un objectif en cours de preference,
        // celui qui finit le plus tot. Le compteur (+N) dit qu'il y en a d'autres.
        // La liste complete vit dans la vue 🎯 Objectifs.
        EventsListResponsePacket.GoalView goal = null;
        // One goal is chosen: any unfinished goal beats a finished one, and among goals with the
        // same status the one that ends first wins. Example: a finished goal ending at 10 loses to
        // an unfinished one ending at 50.
        for (EventsListResponsePacket.GoalView gv : data.goals()) {
            if (goal == null
                    || (goal.completed() && !gv.completed())
                    || (goal.completed() == gv.completed() && gv.endAt() < goal.endAt()))
                goal = gv;
        }
        if (goal != null) {
            Item it = new Item();
            it.kind = Kind.GOAL; it.y = y; it.h = GOAL_H;
            it.pct = goal.percent();
            it.t2 = it.pct + "%";
            // Count of the other goals, shown as "(+N)" when above zero.
            int more = data.goals().size() - 1;
            it.t3 = (more > 0 ? "(+" + more + ")  " : "") + "Objectifs ›";
            // Titre tronque sur la largeur reellement dispo (entre le titre et la barre).
            int barX = right - 6 - font.width(it.t3) - 6 - font.width(it.t2) - 4 - 64;
            it.t1 = Ui.ellipsize(font, (goal.completed() ? "✔ " : "🎯 ") + goal.title(),
                    barX - 6 - (cx1 + 6));
            model.add(it);
            y += GOAL_H + 6;
        }

        // Piece « ⚑ En direct » : invitations a un event du staff en attente / l'event ou tu es
        // / consigne a recuperer. Clic ouvre l'onglet.
        y = directItem(y, cx1);

        // Piece « ⚑ Chapitre » : le chapitre en cours, ses actes et leurs dates.
        y = chapterItem(y, cx1, now);

        JsonObject rdv = com.solvinix.client.ritual.RdvClient.view("agenda");
        // The mentoring entry is optional. Without an "at" field, mentorAt is 0 and the entry
        // counts as not upcoming.
        JsonObject mentor = rdv.has("parrain") && rdv.get("parrain").isJsonObject()
                ? rdv.getAsJsonObject("parrain") : null;
        long mentorAt = mentor != null && mentor.has("at") ? mentor.get("at").getAsLong() : 0L;
        boolean mentorUp = mentorAt > now;
        boolean mentorDone = false;

        // --- A venir ---
        y = section(y, "A venir (" + (upcoming.size() + (mentorUp ? 1 : 0)) + ")", false);
        // The top of the trunk starts under the "A venir" heading.
        filTop = y; // haut du tronc
        y = soirHint(y, rdv); // proposition de soiree en attente du staff
        if (upcoming.isEmpty() && !mentorUp) y = hint(y, "Aucun evenement programme pour l'instant.");
        for (EventsListResponsePacket.EventView e : upcoming) {
            // Keeps the descending order: the mentoring entry goes just before the first public
            // event that starts earlier than it.
            if (mentorUp && !mentorDone && mentorAt > e.startAt()) {
                y = privateItem(y, mentor, mentorAt, now);
                mentorDone = true;
            }
            Item it = upcomingItem(e, now, staff, cx1);
            it.y = y;
            model.add(it);
            y += it.h + 4;
        }
        // Placed last, nearest to "now", when it is earlier than every public event or when there
        // are none.
        if (mentorUp && !mentorDone) y = privateItem(y, mentor, mentorAt, now); // plus proche que tout le public

        // --- Maintenant (pastille + ligne qui traverse le fil) ---
        Item nowItem = new Item();
        nowItem.kind = Kind.NOW; nowItem.y = y + 2; nowItem.h = NOW_H;
        // Clock shown on server time, formatted in the client's time zone.
        nowItem.t1 = "● MAINTENANT · " + hhmm(now);
        model.add(nowItem);
        // Centre of the 13 px badge. The trunk tint changes here and the open-screen centring aims
        // at it.
        nowY = y + 2 + 6;
        y += NOW_H + 6;

        // --- Ce qui se joue en ce moment (milieu du fil) ---
        if (live.isEmpty()) {
            Item it = new Item();
            it.kind = Kind.EMPTY; it.y = y; it.h = EMPTY_H;
            it.t1 = "Rien en cours pour l'instant.";
            // Because of the descending sort, the last entry is the nearest upcoming event.
            EventsListResponsePacket.EventView next = upcoming.isEmpty() ? null : upcoming.get(upcoming.size() - 1);
            it.t2 = Ui.ellipsize(font, next == null
                    ? "Les evenements du staff et les rallyes apparaitront ici."
                    : "Prochain : " + displayTitle(next) + " — " + countdown(next.startAt() - now),
                    right - cx1 - 16);
            model.add(it);
            y += EMPTY_H + 4;
        }
        for (EventsListResponsePacket.EventView e : live) {
            Item it = liveItem(e, now, staff, cx1);
            it.y = y;
            model.add(it);
            y += it.h + 4;
        }

        y += 2;

        // --- Journal ---
        y = section(y, "Journal (" + journal.size() + ")", true);
        if (journal.isEmpty()) y = hint(y, "Aucun evenement termine pour l'instant.");
        for (EventsListResponsePacket.EventView e : journal) {
            Item it = journalItem(e, cx1);
            it.y = y;
            model.add(it);
            y += it.h + 4;
        }
        // Keeps the lower trunk from running upward when nothing sits below "now".
        filBottom = Math.max(nowY, y - 4);
        filHeight = y;
    }

    // --- Emetteurs d'entrees de modele (y = position, h = hauteur reelle de la carte) ---

    private int section(int y, String label, boolean indent) {
        Item it = new Item();
        it.kind = Kind.HEADER; it.y = y; it.h = 12;
        // Headings are shown in upper case using Locale.ROOT, so the result does not depend on the
        // player's locale.
        it.t1 = label.toUpperCase(Locale.ROOT);
        it.diffW = font.width(it.t1); // mesure du titre (le kind HEADER n'utilise pas la difficulte)
        // 11 px for the journal and 13 px for "A venir".
        it.c2 = indent ? 11 : 13; // retrait horizontal du titre
        model.add(it);
        return y + 12;
    }

    /**
     * HINT rows are 14 px with no gap after them.
     */
    private int hint(int y, String text) {
        Item it = new Item();
        it.kind = Kind.HINT; it.y = y; it.h = 14;
        it.t1 = text;
        model.add(it);
        return y + 14;
    }

    /** Couleur de kind pleine opacite ; 0 = defaut. */
    private static int opaque(int rgb, int fallback) {
        // Forces full alpha on a server RGB. Example: 0x3366CC becomes 0xFF3366CC. 0 means no
        // colour, so the fallback is used, which makes pure black impossible.
        return rgb == 0 ? fallback : 0xFF000000 | (rgb & 0x00FFFFFF);
    }

    /** Index d'un niveau de difficulte par son id serveur (repli Normal si inconnu/vide). */
    private static int diffIndex(String id) {
        for (int i = 0; i < DIFF_IDS.length; i++)
            if (DIFF_IDS[i].equals(id)) return i;
        return 1;
    }

    /** Titre affiche d'un evenement. */
    private static String displayTitle(EventsListResponsePacket.EventView e) {
        return e.title();
    }

    private void fillIcon(Item it) {
        it.icon = iconStack(it.e.iconItem());
    }

    // --- Constructeurs de cartes ---------------------------------------

    /** Carte d'un evenement a venir (bouton Je viens). */
    private Item upcomingItem(EventsListResponsePacket.EventView e, long now, boolean staff, int x1) {
        Item it = new Item();
        it.e = e; it.kind = Kind.UPCOMING; it.color = opaque(e.kindColor(), AMBER);
        fillIcon(it);
        // The delete bin is for staff who can manage events, and never for "bourg_bataille"
        // events.
        it.staffDelete = staff && com.solvinix.client.StaffCaps.canManageEvents() && !"bourg_bataille".equals(e.kind());
        it.canEdit = staff && com.solvinix.client.StaffCaps.canManageEvents() && editable(e);
        it.canVisit = e.canVisit();
        it.visitLabel = e.linked() ? "⚑ Rejoindre" : "➜ Y aller";

        int btnX = right - 6 - 66;
        // Same geometry as renderUpcoming: the 66 px column, then 70 px (4 + 66) when the visit
        // button is shown.
        int textR = btnX - 6 - (it.canVisit ? 70 : 0);
        // An event still in state 0 whose start has passed is shown as imminent instead of a zero
        // countdown.
        String when = "⏳ " + (e.startAt() <= now
                ? "imminent (en attente de joueurs)"
                : countdown(e.startAt() - now) + " · " + whenFmt(e.startAt(), now));
        String subs = "👥 " + e.subscribers() + (e.subscribers() > 1 ? " viennent" : " vient")
                + (e.linked()
                ? " · ⚑ sur « " + e.linkedPlace() + " » : invitation au lancement" : "");
        it.tipVisit = visitTip(e, staff);

        int tx = x1 + 40;
        it.badge = Hud.small(this) ? "" : e.kindLabel();
        // The title is shortened so that the badge, and the lamp if the theme has one, still fit.
        it.t1 = Ui.ellipsize(font, displayTitle(e), textR - tagW(it.badge) - tx);
        it.t2 = Ui.ellipsize(font, when, textR - tx);
        diffAndRest(it, e, subs, textR - tx);
        it.h = UP_H;

        // Tooltip du bouton Je viens : etat d'inscription + rappels.
        boolean happening = e.happening();
        int n = e.subscribers();
        // Built once per rebuild, so the button tooltip allocates nothing per frame.
        it.tipJoin = new java.util.ArrayList<>(4);
        if (e.subscribed()) {
            it.tipJoin.add(Component.literal("✔ Tu viens a cet evenement").withStyle(s -> s.withColor(0x6FE36F)));
            it.tipJoin.add(Component.literal("Rappels 5 min et 1 min avant le lancement."));
            if (happening)
                it.tipJoin.add(Component.literal(n + " inscrit(s) : la difficulte s'adapte (auto)."));
            it.tipJoin.add(Component.literal("Clique pour te desinscrire.").withStyle(s -> s.withColor(0x6E7787)));
        } else {
            it.tipJoin.add(Component.literal("Je viens"));
            it.tipJoin.add(Component.literal("Rappels 5 min et 1 min avant le lancement."));
            if (happening) it.tipJoin.add(Component.literal("Ton inscription compte pour la difficulte automatique."));
            it.tipJoin.add(Component.literal(n + " inscrit(s) pour l'instant.").withStyle(s -> s.withColor(0x6E7787)));
        }

        // The body height is added only for the expanded card, so every card below it moves down.
        if (e.id().equals(expanded)) it.h += body(it, e, x1 + 40, false);
        return it;
    }

    /** Ligne sous le minutage : difficulte (happenings) puis le reste (inscrits, lieu). */
    private void diffAndRest(Item it, EventsListResponsePacket.EventView e, String rest, int w) {
        // For happenings, the coloured difficulty comes first and the rest follows only in the
        // width left over. If the label fills the width, the rest is dropped.
        if (e.happening()) {
            int di = diffIndex(e.difficulty());
            // "(auto)" only before launch, when the level is still an estimate.
            it.diff = Ui.ellipsize(font, "🎚 " + DIFF_LABELS[di] + (e.state() == 0 ? " (auto)" : ""), w);
            it.diffColor = DIFF_COLORS[di];
            it.diffW = font.width(it.diff);
            it.t4 = it.diffW >= w ? "" : Ui.ellipsize(font, " · " + rest, w - it.diffW);
            it.tipDiff = diffTooltip(e, di);
        } else {
            it.diff = "";
            it.diffW = 0;
            it.t4 = Ui.ellipsize(font, rest, w);
        }
    }

    /** Tooltip de la difficulte : niveau, base du calcul, regle et precisions du serveur. */
    private java.util.List<FormattedCharSequence> diffTooltip(EventsListResponsePacket.EventView e, int di) {
        java.util.List<FormattedCharSequence> out = new java.util.ArrayList<>();
        // Chat styles take RGB, so the alpha byte is masked off the ARGB colour.
        out.add(Component.literal("🎚 Difficulte " + (e.state() == 0 ? "prevue" : "automatique") + " : "
                + DIFF_LABELS[di]).withStyle(s -> s.withColor(DIFF_COLORS[di] & 0xFFFFFF))
                .getVisualOrderText());
        if (!e.difficultyBasis().isEmpty())
            out.addAll(font.split(Component.literal("D'apres : " + e.difficultyBasis())
                    .withStyle(s -> s.withColor(0xAAB3C2)), 240));
        if (e.state() == 0)
            out.addAll(font.split(Component.literal("Calculee au lancement selon les inscrits « Je viens » en ligne (et leur phase) et les autres joueurs connectes.")
                    .withStyle(s -> s.withColor(0x6E7787)), 240));
        if (!e.difficultyInfo().isEmpty())
            out.addAll(font.split(Component.literal(e.difficultyInfo()), 240));
        return out;
    }

    /** Carte d'un evenement en cours (etat, objectif, progression, participants, recompense). */
    private Item liveItem(EventsListResponsePacket.EventView e, long now, boolean staff, int x1) {
        Item it = new Item();
        it.e = e; it.kind = Kind.LIVE; it.color = opaque(e.kindColor(), GREEN);
        fillIcon(it);
        it.staffDelete = staff && com.solvinix.client.StaffCaps.canManageEvents() && !"bourg_bataille".equals(e.kind());
        it.canEdit = staff && com.solvinix.client.StaffCaps.canManageEvents() && editable(e);
        // Evenements de village : pas de teleportation, la boussole guide.
        boolean village = "bourg_joute".equals(e.kind()) || "bourg_bataille".equals(e.kind());
        it.guide = village;
        it.canVisit = e.canVisit() || village;
        // The label priority is: village, then linked place, then teleport. It ends on "Partout"
        // when none of them applies.
        it.visitLabel = village ? "➤ Guider"
                : e.linked() ? (e.canVisit() ? "⚑ Rejoindre" : "⚑ A venir")
                : e.canVisit() ? "➜ Y aller" : "🌍 Partout";

        int btnX = right - 6 - 74;
        int textR = btnX - 6;
        int tx = x1 + 56;
        int full = right - 6 - tx;
        it.badge = Hud.small(this) ? "" : e.kindLabel();
        it.t1 = Ui.ellipsize(font, displayTitle(e),
                textR - (it.badge.isEmpty() ? 0 : font.width(it.badge) + 8 + 4) - tx);
        com.solvinix.client.theme.UiTheme th = Themes.current();
        // The bevel is computed once per build: a darkened edge in the kind colour over the
        // theme's row colours, tinted 10% toward the kind.
        it.bevel = new UiTheme.Bevel(th.dark ? Hud.darken(it.color, 0.2f) : Hud.darken(it.color, 0.5f),
                Hud.lighten(th.row.light(), 0.1f), Hud.blend(th.row.fill(), it.color, 0.1f), th.row.shadow());
        it.t2 = e.state() == 2 ? "Resolution en cours..." : "● En cours · reste " + shortLeft(e.endAt() - now);
        it.c2 = e.state() == 2 ? Hud.TEXT_GRAY : GREEN;
        int w2 = textR - tx - font.width(it.t2);
        // The difficulty is only added when more than 20 px remain after the status text.
        if (e.happening() && w2 > 20) {
            int di = diffIndex(e.difficulty());
            it.diff = Ui.ellipsize(font, "  🎚 " + DIFF_LABELS[di] + " (auto)", w2);
            it.diffColor = DIFF_COLORS[di];
            it.diffW = font.width(it.diff);
            it.tipDiff = diffTooltip(e, di);
        }
        // Objectif : ligne du direct, sinon premiere phrase de la description.
        String objective = e.liveLine();
        if (objective.isEmpty()) objective = firstSentence(e.description());
        it.t3 = Ui.ellipsize(font, objective, textR - tx);
        it.elapsed = elapsed(e, now);

        // A global happening has no place, so no coordinates or compass are shown.
        boolean global = e.happening() && "global".equals(e.kind());
        String where;
        if (global) where = " · 🌍 partout";
        else if (e.x() == 0 && e.y() == 0 && e.z() == 0) where = "";
        else if (e.linked()) where = " · ⚑ sur « " + e.linkedPlace() + " »"
                + (e.linkedLive() ? " · en direct" : " · invitation au lancement");
        else where = (e.happening() ? " · 🧭 suis la boussole" : "") + " · " + locationText(e);
        it.t4 = Ui.ellipsize(font,
                "👥 " + e.participants() + " participant" + (e.participants() > 1 ? "s" : "") + where, full);
        // The label "(aucune)" counts as no reward. The line then shows the difficulty basis, or
        // stays empty.
        boolean reward = !e.rewardLabel().isEmpty() && !"(aucune)".equals(e.rewardLabel());
        it.t5 = Ui.ellipsize(font, reward ? "🎁 Recompense : " + e.rewardLabel()
                : e.difficultyBasis().isEmpty() ? "" : "🎚 Difficulte d'apres : " + e.difficultyBasis(), full);
        it.c5 = reward ? GREEN : Hud.TEXT_DARK;

        if (village) {
            it.tipVisit = new java.util.ArrayList<>(2);
            it.tipVisit.add(Component.literal("➤ Guider"));
            it.tipVisit.add(Component.literal("Pas de teleportation : la boussole te guide vers la place du village.")
                    .withStyle(s -> s.withColor(0xAAB3C2)));
        } else if (!it.canVisit && !e.linked()) {
            it.tipVisit = new java.util.ArrayList<>(2);
            it.tipVisit.add(Component.literal(global ? "Pas de lieu precis" : "Pas accessible pour le moment"));
            it.tipVisit.add(Component.literal(global ? "L'evenement se joue partout : reste connecte !"
                    : "La file est fermee ou l'evenement se termine.")
                    .withStyle(s -> s.withColor(0xAAB3C2)));
        } else {
            it.tipVisit = visitTip(e, staff);
        }

        it.h = LIVE_H;
        if (e.id().equals(expanded)) it.h += body(it, e, tx, false);
        return it;
    }

    /** Ligne du journal d'un evenement termine (date, resultat, vainqueurs, badges). */
    private Item journalItem(EventsListResponsePacket.EventView e, int x1) {
        Item it = new Item();
        it.e = e; it.kind = Kind.JOURNAL;
        // Colour follows the result: dark when unknown, green for success, red for failure.
        it.color = !e.resultKnown() ? Hud.TEXT_DARK : e.success() ? GREEN : 0xFFE05A5A;
        fillIcon(it);
        // Journal rows always show an icon. The clock is used when no item resolves.
        if (it.icon == null) it.icon = new ItemStack(Items.CLOCK);
        int tx = x1 + 36;
        it.t3 = dateFmt(e.endAt());
        StringBuilder sb = new StringBuilder(!e.resultKnown() ? "—" : e.success() ? "Termine" : "Echoue");
        // An MVP replaces the winners list. Only one of the two is shown.
        if (!e.mvpName().isEmpty()) sb.append(" · MVP ").append(e.mvpName());
        else if (!e.winners().isEmpty())
            sb.append(" · ").append(e.success() ? "Vainqueur(s) : " : "").append(e.winners());
        if (!e.result().isEmpty()) sb.append(" · ").append(e.result());
        if (e.happening() && !e.difficulty().isEmpty())
            sb.append(" · ").append(DIFF_LABELS[diffIndex(e.difficulty())]);
        // Largeur reservee aux badges a droite du titre.
        int n = e.badges().size();
        int bw = n * 16 + Math.max(0, n - 1) * 2;
        it.t2 = Ui.ellipsize(font, sb.toString(), right - 6 - font.width(it.t3) - 6 - tx);
        // The title leaves room for the badges on the right, plus 6 px when there are any.
        it.t1 = Ui.ellipsize(font, displayTitle(e), right - 6 - bw - (n > 0 ? 6 : 0) - tx);
        it.h = JOUR_H;
        if (e.id().equals(expanded)) it.h += body(it, e, tx, true);
        return it;
    }

    /** Prepare le detail deplie d'une carte ; retourne la hauteur ajoutee (0 si rien a montrer). */
    private int body(Item it, EventsListResponsePacket.EventView e, int textX, boolean journal) {
        int w = right - textX - 6;
        java.util.List<FormattedCharSequence> lines = new java.util.ArrayList<>();
        if (journal) {
            if (!e.result().isEmpty())
                lines.addAll(font.split(Component.literal("Resultat : " + e.result()), w));
            if (!e.winners().isEmpty())
                lines.addAll(font.split(Component.literal((e.winners().startsWith("Podium") ? "" : "Recompense(s) : ")
                        + e.winners()).withStyle(s -> s.withColor(0x6FE36F)), w));
            if (e.happening() && !e.difficulty().isEmpty())
                lines.add(Component.literal("🎚 Joue en " + DIFF_LABELS[diffIndex(e.difficulty())])
                        .getVisualOrderText());
        }
        if (!e.description().isEmpty())
            lines.addAll(font.split(Component.literal(e.description()), w));
        if (!journal && !e.rewardLabel().isEmpty() && !"(aucune)".equals(e.rewardLabel()))
            lines.addAll(font.split(Component.literal("🎁 Recompense : " + e.rewardLabel())
                    .withStyle(s -> s.withColor(0x6FE36F)), w));
        if (!journal && e.happening() && !e.difficultyInfo().isEmpty()) {
            int di = diffIndex(e.difficulty());
            lines.addAll(font.split(Component.literal("🎚 " + DIFF_LABELS[di] + " : " + e.difficultyInfo())
                    .withStyle(s -> s.withColor(DIFF_COLORS[di] & 0xFFFFFF)), w));
        }
        // Nothing to show and nothing to edit: the height added is 0 and it.body stays null, so
        // the renderers skip the body.
        if (lines.isEmpty() && !it.canEdit) return 0;
        it.body = lines;
        // 10 px per line plus 6 px of padding, plus 17 px for the Edit button. Example: 3 lines
        // with the button give 30 + 6 + 17 = 53.
        return lines.size() * 10 + 6 + (it.canEdit ? 17 : 0);
    }

    /** Evenement modifiable par le staff : ni happening, ni village, ni event live, pas termine. */
    private static boolean editable(EventsListResponsePacket.EventView e) {
        // Only states 0 and 1 can be edited. Happenings, "bourg_" kinds and "Event live" never
        // can.
        return !e.happening() && (e.state() == 0 || e.state() == 1) && !e.kind().startsWith("bourg_")
                && !"Event live".equals(e.kind());
    }

    /** Tooltip du bouton de visite : invitation pour un event sur un lieu lie, sinon
     *  teleportation ou boussole selon le cas. */
    private static java.util.List<Component> visitTip(
            EventsListResponsePacket.EventView e, boolean staff) {
        java.util.List<Component> t = new java.util.ArrayList<>(3);
        // Event sur un lieu lie : on passe par l'invitation, jamais de teleportation directe.
        if (e.linked()) {
            t.add(Component.literal("⚑ Event sur « " + e.linkedPlace() + " »"));
            t.add(Component.literal(e.linkedLive()
                    ? "Passe par l'invitation : Rejoindre puis Confirmer dans ⚑ En direct."
                    : "Le staff enverra l'invitation au lancement (⚑ En direct).")
                    .withStyle(s -> s.withColor(0xAAB3C2)));
            t.add(Component.literal("Ton inventaire peut etre mis de cote et rendu a la sortie.")
                    .withStyle(s -> s.withColor(0x6E7787)));
            return t;
        }
        // Effet du bouton : teleportation (ouverte 10 min avant pour un event a venir) ou boussole.
        t.add(Component.literal("➜ Y aller"));
        // A non-happening event that is still to come shows a teleport window. A happening
        // teleports staff and only shows the place to everyone else.
        String how = !e.happening()
                ? (e.state() == 0
                    ? "Teleportation : ouverte 10 min avant le debut." : "Teleportation vers l'evenement.")
                : staff ? "Teleportation (staff)."
                : "Affiche le lieu : suis la boussole en haut de l'ecran.";
        t.add(Component.literal(how).withStyle(s -> s.withColor(0xAAB3C2)));
        return t;
    }

    /** Piece d'invitation/consigne en tete du fil (clic ouvre l'onglet ⚑ En direct). */
    private int directItem(int y, int cx1) {
        int n = com.solvinix.client.live.EventLiveClient.inviteCount();
        JsonObject in = com.solvinix.client.live.EventLiveClient.in();
        int consigne = com.solvinix.client.live.EventLiveClient.consigne();
        // The row only appears when there is an invite, a live event or items in the consigne.
        if (n == 0 && in == null && consigne == 0) return y;
        Item it = new Item();
        it.kind = Kind.DIRECT; it.y = y; it.h = DIRECT_H;
        it.color = 0xFFFF9A3C;
        it.t3 = "Ouvrir ›";
        // The counter is at least 1 while inside an event, even with no pending invite.
        String head = "⚑ En direct (" + Math.max(n, in != null ? 1 : 0) + ") · ";
        // Priority: inside an event, then invites (one title or a count), then items in the
        // consigne.
        String what = in != null
                ? "tu es dans « " + LiveUi.s(in, "title") + " »"
                : (n > 0
                        ? (n > 1 ? n + " invitations a un event du staff"
                                 : "invitation : « " + firstInviteTitle() + " »")
                        : consigne + " objet" + (consigne > 1 ? "s" : "") + " en consigne a recuperer");
        it.t1 = Ui.ellipsize(font, head + what, right - 6 - font.width(it.t3) - 6 - (cx1 + 8));
        model.add(it);
        return y + DIRECT_H + 6;
    }

    private static String firstInviteTitle() {
        com.google.gson.JsonArray a = com.solvinix.client.live.EventLiveClient.invites();
        // Empty title when the invite list is empty or its first entry is not an object.
        JsonObject o = a.size() > 0 && a.get(0).isJsonObject() ? a.get(0).getAsJsonObject() : null;
        return o == null ? "" : LiveUi.s(o, "title");
    }

    private void renderDirect(GuiGraphics g, Item it, int x1, int y, int mx, int my) {
        boolean hov = in(mx, my, x1, y, right, y + DIRECT_H);
        Ui.row(g, x1, y, right, y + DIRECT_H, false, hov, it.color);
        g.drawString(font, it.t1, x1 + 8, y + 5, Hud.TEXT_WHITE, false);
        int w = font.width(it.t3);
        g.drawString(font, it.t3, right - 6 - w, y + 5, hov ? Hud.TEXT_WHITE : 0xFFFFB46A, false);
        addHit(x1, y, right, y + DIRECT_H, A_LIVE, null, true);
    }

    /** Piece de chapitre (bandeau discret entre directs et « A venir ») : le chapitre en cours
     *  avec ses actes + leurs dates. Action : « Carnet › » (ta piste de chapitre). */
    private int chapterItem(int y, int cx1, long now) {
        JsonObject c = com.solvinix.client.ritual.RdvClient.view("agenda");
        // Only shown when the agenda data has a chapter object with an "active" key.
        c = c.has("chapter") && c.get("chapter").isJsonObject() ? c.getAsJsonObject("chapter") : null;
        if (c == null || !c.has("active")) return y;
        Item it = new Item();
        it.kind = Kind.CHAPTER; it.y = y; it.h = CHAPTER_H;
        it.color = 0xFFC9A227;
        it.t3 = "Carnet ›";
        // The act defaults to 1. Its title is only read when the act number is inside the acts
        // array.
        int act = c.has("act") ? c.get("act").getAsInt() : 1;
        com.google.gson.JsonArray acts = c.has("acts") ? c.getAsJsonArray("acts") : new com.google.gson.JsonArray();
        String actTitle = act >= 1 && act <= acts.size()
                ? LiveUi.s(acts.get(act - 1).getAsJsonObject(), "title") : "";
        boolean paused = c.has("paused") && c.get("paused").getAsBoolean();
        String l1 = "⚑ " + LiveUi.s(c, "label") + " « " + LiveUi.s(c, "title") + " » · Acte " + roman(act)
                + (actTitle.isEmpty() ? "" : " : " + actTitle) + (paused ? " (en pause)" : "");
        StringBuilder l2 = new StringBuilder("Actes :");
        for (int i = 0; i < acts.size(); i++) {
            // An act with no start time is shown as "?".
            long st = acts.get(i).getAsJsonObject().has("start")
                    ? acts.get(i).getAsJsonObject().get("start").getAsLong() : 0L;
            l2.append(i == 0 ? " " : " · ").append(i + 1 == act ? "▶ " : "")
                    .append(roman(i + 1)).append(' ').append(st > 0 ? dayFmt(st) : "?");
        }
        long end = c.has("end") ? c.get("end").getAsLong() : 0L;
        if (end > 0) l2.append(" · fin ").append(dayFmt(end));
        if (c.has("forced") && c.get("forced").getAsBoolean()) l2.append(" · acte fixe par le staff");
        int w = right - 6 - font.width(it.t3) - 6 - (cx1 + 8);
        it.t1 = Ui.ellipsize(font, l1, w);
        it.t2 = Ui.ellipsize(font, l2.toString(), w);
        model.add(it);
        return y + CHAPTER_H + 6;
    }

    /**
     * Roman numerals only for 1 to 4. Other values are shown as digits.
     */
    private static String roman(int n) {
        return switch (n) {
            case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV";
            default -> String.valueOf(n);
        };
    }

    private static final java.time.format.DateTimeFormatter DAY =
            java.time.format.DateTimeFormatter.ofPattern("dd/MM");
    /**
     * Day and month in the client's time zone.
     */
    private static String dayFmt(long ms) {
        return java.time.Instant.ofEpochMilli(ms)
                .atZone(java.time.ZoneId.systemDefault()).format(DAY);
    }

    private void renderChapter(GuiGraphics g, Item it, int x1, int y, int mx, int my) {
        boolean hov = in(mx, my, x1, y, right, y + CHAPTER_H);
        Ui.row(g, x1, y, right, y + CHAPTER_H, false, hov, it.color);
        g.drawString(font, it.t1, x1 + 8, y + 4, Hud.TEXT_WHITE, false);
        g.drawString(font, it.t2, x1 + 8, y + 15, Hud.TEXT_GRAY, false);
        int w = font.width(it.t3);
        g.drawString(font, it.t3, right - 6 - w, y + 10, hov ? Hud.TEXT_WHITE : Hud.accentSoft(), false);
        addHit(x1, y, right, y + CHAPTER_H, A_CHAPTER, null, true);
    }

    /** Piece « Rendez-vous de parrainage » : prive, sans bouton ; rappel 5 min avant. */
    private int privateItem(int y, JsonObject m, long at, long now) {
        Item it = new Item();
        it.kind = Kind.PRIVATE; it.y = y; it.h = PRIVATE_H;
        it.color = 0xFFF08A9A;
        // The name is optional. Without it, the line stops after the label.
        String name = LiveUi.s(m, "name");
        it.t1 = Ui.ellipsize(font, "🤝 Rendez-vous de parrainage"
                + (name.isEmpty() ? "" : " avec " + name), right - 6 - (left + 24));
        it.t2 = Ui.ellipsize(font, "⏳ " + countdown(at - now) + " · "
                + whenFmt(at, now) + " · prive, rappel 5 min avant",
                right - 6 - (left + 24));
        model.add(it);
        return y + PRIVATE_H + 4;
    }

    private void renderPrivate(GuiGraphics g, Item it, int x1, int y) {
        Ui.row(g, x1, y, right, y + PRIVATE_H, false, false, it.color);
        g.drawString(font, it.t1, x1 + 8, y + 3, Hud.TEXT_WHITE, false);
        g.drawString(font, it.t2, x1 + 8, y + 12, AMBER, false);
    }

    /** Ligne « Soiree des joueurs » en tete de « A venir » : ta proposition en attente du staff.
     *  Sans proposition, rien. */
    private int soirHint(int y, JsonObject rdv) {
        JsonObject s = rdv.has("soir") && rdv.get("soir").isJsonObject()
                ? rdv.getAsJsonObject("soir") : null;
        if (s == null) return y;
        // Proposition deposee en attente du staff : etat + retrait.
        if (s.has("proposal")) {
            JsonObject p = s.getAsJsonObject("proposal");
            return hint(y, Ui.ellipsize(font, "🎤 Ta proposition « " + LiveUi.s(p, "title")
                    + " » (" + LiveUi.s(p, "when") + ") attend le staff · 🎤 Soiree pour l'annuler",
                    right - left - 24));
        }
        return y;
    }

    /** Largeur du menu de types de happening (plus longue etiquette + marge). */
    private int menuW() {
        int w = font.width("Au hasard");
        for (String[] k : kindChoices)
            w = Math.max(w, font.width(k[1] + (k[2].equals("1") ? "" : " (auto off)")));
        return w + 16;
    }

    /** Charge les types disponibles depuis les donnees staff (id, libelle, auto). */
    private void loadKinds() {
        kindChoices.clear();
        // Reads the cached staff view. The list stays empty until that data has arrived.
        JsonObject st = com.solvinix.client.ritual.RdvClient.view("staff");
        if (!st.has("kinds")) return;
        for (com.google.gson.JsonElement el : st.getAsJsonArray("kinds")) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            kindChoices.add(new String[]{LiveUi.s(o, "id"), LiveUi.s(o, "label"),
                    LiveUi.b(o, "auto") ? "1" : "0"});
        }
    }

    private void renderKindMenu(GuiGraphics g, int mx, int my) {
        // Loads again on every frame while the list is empty, so the menu fills once the staff
        // data arrives.
        if (kindChoices.isEmpty()) loadKinds();
        int w = menuW();
        // Clamped so the menu keeps a 4 px margin from the right edge of the screen.
        int x = Math.min(kindMenuX, width - w - 4), y = kindMenuY;
        // 16 px for the header and padding, plus 15 px per row, counting the "Au hasard" row.
        int h = 16 + 15 * (kindChoices.size() + 1);
        g.pose().pushPose();
        // Raised to z 300 so it is drawn above items and other widgets already on screen.
        g.pose().translate(0, 0, 300);
        Ui.panel(g, x, y, x + w, y + h);
        g.drawString(font, "Type du happening", x + 6, y + 4, Hud.TEXT_GRAY, false);
        int yy = y + 14;
        if (Ui.button(g, font, x + 3, yy, w - 6, 14, "Au hasard", Ui.Kind.PRIMARY, mx, my))
            toolTip = "Parmi les types actives en config (sinon tous)";
        // "Au hasard" carries a null UUID, which mouseClicked sends as an empty kind.
        addHit(x + 3, yy, x + w - 3, yy + 14, A_KIND, null, false);
        yy += 15;
        for (int i = 0; i < kindChoices.size(); i++) {
            String[] k = kindChoices.get(i);
            Ui.button(g, font, x + 3, yy, w - 6, 14,
                    k[1] + (k[2].equals("1") ? "" : " (auto off)"), Ui.Kind.SECONDARY, mx, my);
            // Each kind carries its list index in a synthetic UUID. mouseClicked reads it back
            // from the low bits.
            addHit(x + 3, yy, x + w - 3, yy + 14, A_KIND, kindUuid(i), false);
            yy += 15;
        }
        g.pose().popPose();
    }

    /** Index du type encode dans un UUID synthetique (le modele de hits ne porte qu'un UUID). */
    private static UUID kindUuid(int i) { return new UUID(0x6B696E64L, i); }

    // --- Helpers ------------------------------------------------------

    /** Première phrase d'une description (jusqu'au premier « . »). */
    private static String firstSentence(String s) {
        if (s == null) return "";
        // Cuts at the first ". " and keeps the dot. Example: "Tiens bon. Puis fuis." gives "Tiens
        // bon.". With no ". ", or one at index 0, the whole string is returned.
        int dot = s.indexOf(". ");
        return dot > 0 ? s.substring(0, dot + 1) : s;
    }

    private static float elapsed(EventsListResponsePacket.EventView e, long now) {
        long span = e.endAt() - e.startAt();
        // An event with no positive duration shows an empty bar instead of dividing by zero or a
        // negative span.
        if (span <= 0) return 0f;
        // Clamped to 0..1. Example: start 0, end 600 000, now 150 000 gives 0.25.
        return Math.max(0f, Math.min(1f, (now - e.startAt()) / (float) span));
    }


    /** Libelle du lieu : coordonnees + distance a la position courante si meme dimension. */
    private String locationText(EventsListResponsePacket.EventView e) {
        Minecraft mc = Minecraft.getInstance();
        String coords = "📍 " + (int) e.x() + ", " + (int) e.y() + ", " + (int) e.z();
        // The distance is only shown in the same dimension, matched by its id string. It is
        // horizontal only (x and z).
        if (mc.player != null && mc.player.level().dimension().location().toString().equals(e.dim())) {
            double dx = mc.player.getX() - e.x();
            double dz = mc.player.getZ() - e.z();
            int d = (int) Math.sqrt(dx * dx + dz * dz);
            return coords + " · a " + d + " m";
        }
        // The namespace before ':' is dropped. An id with no ':' is shown whole.
        String dim = e.dim().substring(e.dim().indexOf(':') + 1);
        return coords + " (" + dim + ")";
    }

    /** Compte a rebours avec « dans » (« dans 3h 12min », « dans 2j 4h », « dans 45 s »). */
    private static String countdown(long deltaMs) {
        // Negative deltas count as 0. Example: 11 520 000 ms is 3 h 12 min and prints "dans 3h
        // 12min". 187 200 s prints "dans 2j 4h".
        long s = Math.max(0, deltaMs) / 1000;
        long d = s / 86400, h = (s % 86400) / 3600, m = (s % 3600) / 60;
        if (d > 0) return "dans " + d + "j " + h + "h";
        // Minutes padded to two digits when hours are shown, for example "1h 05min".
        if (h > 0) return "dans " + h + "h " + (m < 10 ? "0" : "") + m + "min";
        if (m > 0) return "dans " + m + "min";
        return "dans " + s + " s";
    }

    /** Reste court d'un evenement en cours (« 2h 14min », « 38min », « 45 s »). */
    private static String shortLeft(long ms) {
        // Same as countdown without days, so 26 h prints "26h 00min".
        long s = Math.max(0, ms) / 1000;
        long h = s / 3600, m = (s % 3600) / 60;
        if (h > 0) return h + "h " + (m < 10 ? "0" : "") + m + "min";
        if (m > 0) return m + "min";
        return s + " s";
    }

    private static final java.time.format.DateTimeFormatter HHMM =
            java.time.format.DateTimeFormatter.ofPattern("HH:mm");
    private static final java.time.format.DateTimeFormatter DAY_HHMM =
            java.time.format.DateTimeFormatter.ofPattern("dd/MM HH:mm");

    private static String hhmm(long ms) {
        return java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()).format(HHMM);
    }

    private static String dateFmt(long ms) {
        return java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()).format(DAY_HHMM);
    }

    /** Horaire seul si le jour est aujourd'hui, sinon date + horaire. */
    private static String whenFmt(long ms, long now) {
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        java.time.LocalDate a = java.time.Instant.ofEpochMilli(ms).atZone(zone).toLocalDate();
        java.time.LocalDate b = java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        return a.equals(b) ? hhmm(ms) : dateFmt(ms);
    }

    private static ItemStack iconStack(String id) {
        // A null id is looked up under null, but stored under "".
        ItemStack s = ICONS.get(id);
        if (s != null) return s;
        // Size kept small by clearing all entries once past 64.
        if (ICONS.size() > 64) ICONS.clear();
        ResourceLocation rl = id == null ? null : ResourceLocation.tryParse(id);
        // Ids that fail to parse, or that are missing from the item registry, fall back to the
        // compass.
        s = new ItemStack(rl == null ? Items.COMPASS
                : BuiltInRegistries.ITEM.getOptional(rl).orElse(Items.COMPASS));
        // An item that resolves to an empty stack, such as air, also falls back to the compass.
        if (s.isEmpty()) s = new ItemStack(Items.COMPASS);
        ICONS.put(id == null ? "" : id, s);
        return s;
    }

    // =================================================================
    //  Vue « Objectifs » : un objectif par carte (progression + etapes)
    // =================================================================

    /** Libelles des metriques d'objectif. */
    private static final String[] METRIC_LABELS = {"Stat", "Votes", "Events", "Reputation"};

    /** Textes prepares des cartes « Objectifs », indexes par position. Reconstruits
     *  seulement quand le paquet, la largeur ou la seconde change. */
    private String[] goalTitle = new String[0];
    private String[] goalCap = new String[0];   // « cur / cible   %  »
    private String[] goalFoot = new String[0];  // « Ta contribution … » ou « ✔ accompli »
    private String[] goalDesc = new String[0];  // description sur une ligne (vide = aucune)
    private String goalsTitle = "";
    private EventsListResponsePacket goalsFrom;
    private int goalsW = -1;
    private long goalsSecond = -1;

    /**
     * Cache key: the packet identity, the panel width and the current server second, so "finit
     * dans" stays in step.
     */
    private void ensureGoalTexts(EventsListResponsePacket data, long now) {
        int w = right - left;
        long sec = now / 1000L;
        if (data == goalsFrom && w == goalsW && sec == goalsSecond) return;
        goalsFrom = data; goalsW = w; goalsSecond = sec;

        java.util.List<EventsListResponsePacket.GoalView> gl = data.goals();
        int n = gl.size();
        goalsTitle = "Objectifs communautaires (" + n + ")";
        goalTitle = new String[n]; goalCap = new String[n];
        goalFoot = new String[n]; goalDesc = new String[n];
        for (int i = 0; i < n; i++) {
            EventsListResponsePacket.GoalView gv = gl.get(i);
            String badge = gv.metric() >= 0 && gv.metric() < METRIC_LABELS.length
                    ? METRIC_LABELS[gv.metric()] : "?";
            // The badge width is reserved so the title does not run under it.
            int bw = font.width(badge) + 8; // largeur du badge (pour reserver le titre)
            goalTitle[i] = Ui.ellipsize(font, gv.title(), (right - 6 - bw - 4) - (left + 8));
            goalCap[i] = gv.current() + " / " + gv.target() + "   " + gv.percent() + "%";

            String foot = gv.completed() ? "✔ Objectif accompli !"
                    : "Ta contribution : " + gv.ownContribution()
                        + "   •   finit " + (gv.endAt() > now ? countdown(gv.endAt() - now) : "bientot");
            goalFoot[i] = Ui.ellipsize(font, foot, w - 16);
            goalDesc[i] = gv.description().isEmpty() ? ""
                    : Ui.ellipsize(font, gv.description(), w - 16);
        }
    }

    /** Carte « Objectif » : badge metrique + titre sur une ligne, barre + % au centre,
     *  ligne « Ta contribution » / « ✔ accompli » ; description sur une ligne si presente. */
    private void renderGoalCard(GuiGraphics g, EventsListResponsePacket.GoalView gv, int gi, int yy) {
        int h = 56;

        int accent = gv.completed() ? GREEN : Hud.accent();
        Ui.row(g, left, yy, right, yy + h, false, false, accent);

        // En-tete : metrique (badge) a droite, titre dominant a gauche.
        String badge = gv.metric() >= 0 && gv.metric() < METRIC_LABELS.length
                ? METRIC_LABELS[gv.metric()] : "?";
        Ui.badge(g, font, right - 6, yy + 3, badge, 0xFF6FB6E3);
        g.drawString(font, goalTitle[gi], left + 8, yy + 4, Hud.TEXT_WHITE, false);

        // Barre de progression (avec les points d'etape) + label centre.
        int barX = left + 8, barW = (right - left) - 16, barY = yy + 17;
        Hud.bevel(g, barX, barY, barX + barW, barY + 10, Hud.BAR_BG, Hud.PANEL_LO, Hud.PANEL_HI);
        int pct = gv.percent();
        // Clamped to the bar width. Example: barW 200 at 150% is still 200, and at -5% it is 0.
        int filled = Math.max(0, Math.min(barW, barW * pct / 100));
        Hud.glossBar(g, barX, barY, filled, 10, gv.completed() ? GREEN : Hud.accentSoft());
        if (gv.milestonePcts() != null) {
            for (int i = 0; i < gv.milestonePcts().length; i++) {
                int mp = gv.milestonePcts()[i];
                // Milestones at 0 or 100 are not marked, because they would sit on the ends of the
                // bar.
                if (mp <= 0 || mp >= 100) continue;
                int tx = barX + barW * mp / 100;
                // milestoneReached is read with the same index as milestonePcts, so both arrays
                // must be the same length.
                g.fill(tx, barY - 1, tx + 1, barY + 11,
                        gv.milestoneReached()[i] ? GREEN : Hud.TEXT_DARK);
            }
        }
        String cap = goalCap[gi];
        // The caption is centred on the bar, using the half-widths of the bar and the text.
        g.drawString(font, cap, barX + barW / 2 - font.width(cap) / 2, barY + 1, Hud.TEXT_WHITE, true);

        // Pied : contribution personnelle (ou accompli).
        g.drawString(font, goalFoot[gi], left + 8, yy + 31,
                gv.completed() ? GREEN : Hud.TEXT_GRAY, false);
        // Description sur une ligne (indicative).
        if (!goalDesc[gi].isEmpty()) Ui.hint(g, font, left + 8, yy + 43, goalDesc[gi]);
    }

    // =================================================================
    //  🏅 Ma collection : les badges du joueur, en vignettes
    //  groupees par categorie.
    // =================================================================

    /** Un groupe de la collection : categorie, ids, compteurs et textes prepares. */
    private static final class BadgeCat {
        EventBadges.Category cat;
        String head = "", counts = "";
        int headW;
        final java.util.List<String> ids = new java.util.ArrayList<>();
        int[] own = new int[0];
        String[] labels = new String[0];
        String[] descs = new String[0];
    }

    private final java.util.List<BadgeCat> badgeModel = new java.util.ArrayList<>();
    private String badgeTitle = "";
    private String badgeHint = "";
    private java.util.Map<String, Integer> badgeFrom;
    private int badgeSize = -1, badgeTotal = -1, badgeW = -1;
    /** Derniere reconstruction (throttle de 2 s quand rien d'autre ne change). */
    private long badgeAt;
    /**
     * Categories in declaration order. Groups are shown in this order.
     */
    private static final EventBadges.Category[] BADGE_CATS =
            EventBadges.Category.values();
    private static final int TILE_H = 30;
    /** Rallyes gagnes affiches au plus (les plus recents). */
    private static final int MAX_WON_RALLIES = 5;

    private void ensureBadges(java.util.Map<String, Integer> own, int total, int panelW) {
        // Reconstruit si les compteurs ou la largeur changent, sinon au plus toutes les 2 s.
        long now = System.currentTimeMillis();
        // Map identity, size and total catch most changes. A map changed in place with the same
        // size and total is only caught by the 2 s refresh.
        if (own == badgeFrom && own.size() == badgeSize && total == badgeTotal
                && panelW == badgeW && now - badgeAt < 2000L) return;
        badgeFrom = own; badgeSize = own.size(); badgeTotal = total; badgeW = panelW;
        badgeAt = now;
        // Titre de section : badges obtenus / badges definis. Les badges legacy jamais gagnes
        // ne comptent pas au « / total ».
        int known = 0, got = 0;
        for (EventBadges.Badge b : EventBadges.all()) {
            boolean earned = own.getOrDefault(b.id(), 0) > 0;
            if (earned) got++;
            // Legacy badges only count in the total once earned.
            if (earned || !com.solvinix.client.BadgeIcons.legacyNow(b.id())) known++;
        }
        badgeTitle = "Mes badges · " + got + "/" + known + " · "
                + total + " participation" + (total > 1 ? "s" : "");
        // Remarque d'usage sous le titre : le tooltip d'un badge survole explique comment l'obtenir.
        badgeHint = Ui.ellipsize(font, "Survole un badge pour savoir comment l'obtenir.",
                panelW - 4);
        // Text width in a tile: half the panel, minus the 34 px icon column and a 4 px margin.
        // Example: panelW 300 gives 148 - 38 = 110.
        int tw = (panelW - 4) / 2 - 34 - 4;
        badgeModel.clear();
        for (EventBadges.Category cat : BADGE_CATS) {
            BadgeCat bc = new BadgeCat();
            bc.cat = cat;
            for (EventBadges.Badge b : EventBadges.byCategory(cat)) {
                // Badge legacy : present seulement s'il est gagne.
                if (com.solvinix.client.BadgeIcons.legacyNow(b.id())
                        && own.getOrDefault(b.id(), 0) <= 0) continue;
                bc.ids.add(b.id());
            }
            // Badges gagnes inconnus du registre (et non retires) : ranges sous « Evenement ».
            if (cat == EventBadges.Category.EVENEMENT) {
                // Earned ids that are neither in the registry nor retired are appended under
                // EVENEMENT, so they still appear somewhere.
                for (java.util.Map.Entry<String, Integer> en : own.entrySet())
                    if (en.getValue() > 0 && !EventBadges.isKnown(en.getKey())
                            && !EventBadges.RETIRED.contains(en.getKey()))
                        bc.ids.add(en.getKey());
            }
            // Empty categories are left out entirely, heading included.
            if (bc.ids.isEmpty()) continue;
            int n = bc.ids.size();
            int catGot = 0;
            bc.own = new int[n]; bc.labels = new String[n]; bc.descs = new String[n];
            for (int i = 0; i < n; i++) {
                String id = bc.ids.get(i);
                int c = own.getOrDefault(id, 0);
                bc.own[i] = c;
                if (c > 0) catGot++;
                bc.labels[i] = Ui.ellipsize(font, com.solvinix.client.BadgeIcons.label(id, c > 0), tw);
                bc.descs[i] = Ui.ellipsize(font,
                        com.solvinix.client.BadgeIcons.description(id, c > 0), tw);
            }
            bc.head = "◆ " + cat.label;
            bc.headW = font.width(bc.head);
            bc.counts = catGot + "/" + n;
            badgeModel.add(bc);
        }
    }

    /** Rendu de la collection : titre, remarque, puis les badges groupes par categorie
     *  en 2 colonnes. Retourne la nouvelle ordonnee. */
    private int renderBadgeCollection(GuiGraphics g, int yy, int mouseX, int mouseY) {
        java.util.Map<String, Integer> own = ClientRankData.getOwnEventBadges();
        int total = 0;
        // Total participations: the sum of all badge counts.
        for (java.util.Map.Entry<String, Integer> en : own.entrySet()) total += en.getValue();

        int panelW = right - left;
        ensureBadges(own, total, panelW);
        // En-tete : « Mes badges · x/y · n participations ».
        yy = Ui.section(g, font, left, yy, panelW, badgeTitle);
        // Remarque d'usage sous le titre, dessinee seulement si visible.
        if (yy + 10 > scrollableTop && yy < scrollableBottom)
            Ui.hint(g, font, left + 2, yy, badgeHint);
        yy += 12;

        int hx = maskX(mouseX, mouseY), hy = maskY(mouseY);
        int colW = (panelW - 4) / 2;
        for (int c = 0; c < badgeModel.size(); c++) {
            BadgeCat bc = badgeModel.get(c);
            // Entete de categorie a sa couleur, suivi du compte obtenus/total.
            if (yy + 10 > scrollableTop && yy < scrollableBottom) {
                g.drawString(font, bc.head, left + 2, yy, 0xFF000000 | bc.cat.color, false);
                g.drawString(font, bc.counts, left + 2 + bc.headW + 6, yy, Hud.TEXT_DARK, false);
            }
            yy += 12;

            int n = bc.ids.size();
            for (int i = 0; i < n; i++) {
                // Two columns with a 4 px gap. Index parity picks the column and i / 2 picks the
                // row.
                int tx = left + (i % 2) * (colW + 4);
                int ty = yy + (i / 2) * (TILE_H + 4);
                // Tiles outside the clip are skipped. Their position still counts toward the block
                // height.
                if (ty + TILE_H <= scrollableTop || ty >= scrollableBottom) continue;
                String id = bc.ids.get(i);
                int count = bc.own[i];
                boolean hov = hx >= tx && hx < tx + colW && hy >= ty && hy < ty + TILE_H;
                renderBadgeTile(g, id, count, bc.cat, bc.labels[i], bc.descs[i],
                        tx, ty, colW, hov);
                // Tuile survolee : tooltip du badge avec son compteur.
                if (hov) badgeTooltip = com.solvinix.client.BadgeIcons.tooltip(id, count);
            }
            // Rows rounded up. Example: 5 badges give 3 rows, so 3 × 34 + 4 = 106 px.
            yy += ((n + 1) / 2) * (TILE_H + 4) + 4;
        }
        return yy;
    }

    /** Vignette de badge : icone avec son compteur, libelle et description a droite. */
    private void renderBadgeTile(GuiGraphics g, String id, int count,
            EventBadges.Category cat, String label, String desc,
            int x, int y, int w, boolean hov) {
        boolean earned = count > 0;
        // Unearned tiles use the neutral row colour. Earned tiles take the category colour at full
        // alpha.
        Ui.row(g, x, y, x + w, y + TILE_H, false, hov, earned ? 0xFF000000 | cat.color : 0);
        // Icone 24px avec le compteur.
        com.solvinix.client.BadgeIcons.drawWithCount(g, font, id, x + 5, y + 3, 24, count);
        // Colonne texte a droite.
        int tx = x + 34;
        g.drawString(font, label, tx, y + 6, earned ? Hud.TEXT_WHITE : Hud.TEXT_DARK, false);
        g.drawString(font, desc, tx, y + 17, earned ? Hud.TEXT_GRAY
                : Hud.darken(Hud.TEXT_DARK, 0.2f), false);
    }

    // =================================================================
    //  🏅 Derniers rallyes gagnes (section de la collection)
    // =================================================================

    /** Les rallyes termines les plus récents qui ont des vainqueurs, dérivés de la liste
     *  d'événements. Recalculé seulement quand le paquet change. */
    private final java.util.List<EventsListResponsePacket.EventView> wonRallies = new java.util.ArrayList<>();
    private EventsListResponsePacket wonFrom;

    private java.util.List<EventsListResponsePacket.EventView> wonRallies(EventsListResponsePacket data) {
        // Computed again only when a new packet object arrives.
        if (data == wonFrom) return wonRallies;
        wonFrom = data;
        wonRallies.clear();
        for (EventsListResponsePacket.EventView e : data.events()) {
            // Keeps only finished events (state above 2) of kind "rallye" that name winners.
            if (e.state() > 2
                    && "rallye".equals(e.kind()) && !e.winners().isEmpty())
                wonRallies.add(e);
        }
        wonRallies.sort((a, b) -> Long.compare(b.endAt(), a.endAt())); // plus récent d'abord
        while (wonRallies.size() > MAX_WON_RALLIES) wonRallies.remove(wonRallies.size() - 1);
        return wonRallies;
    }

    /** Cache pre-formate des lignes de rallyes gagnes. */
    private String[] rallyWhen = new String[0], rallyTitle = new String[0], rallyWinners = new String[0];
    private EventsListResponsePacket rallyData; private int rallyW = -1;

    private void ensureRallyRows(java.util.List<EventsListResponsePacket.EventView> won) {
        int w = right - left;
        // Also runs again when the list length differs from the cached arrays, so renderRallyRow
        // never reads out of range.
        if (rallyData == wonFrom && w == rallyW && rallyTitle.length == won.size()) return;
        rallyData = wonFrom; rallyW = w;
        int n = won.size();
        rallyWhen = new String[n]; rallyTitle = new String[n]; rallyWinners = new String[n];
        for (int i = 0; i < n; i++) {
            EventsListResponsePacket.EventView e = won.get(i);
            rallyWhen[i] = dateFmt(e.endAt());
            int ww = font.width(rallyWhen[i]);
            rallyTitle[i] = Ui.ellipsize(font, "🏁 " + e.title(), (right - 8 - ww - 6) - (left + 8));
            rallyWinners[i] = Ui.ellipsize(font, e.winners(), w - 16);
        }
    }

    private void renderRallyRow(GuiGraphics g, EventsListResponsePacket.EventView e, int i, int yy) {
        int h = 22;
        // The kind colour is forced to full alpha.
        Ui.row(g, left, yy, right, yy + h, false, false, 0xFF000000 | e.kindColor());
        String when = rallyWhen[i]; int ww = font.width(when);
        g.drawString(font, rallyTitle[i], left + 8, yy + 3, Hud.TEXT_WHITE, false);
        Ui.hint(g, font, left + 8, yy + 12, rallyWinners[i]);
        g.drawString(font, when, right - 8 - ww, yy + 7, Hud.TEXT_GRAY, false);
    }

    // --- Evenements ---------------------------------------------------

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (help.mouseScrolled(sy)) return true;
        // Each wheel notch scrolls 16 px. The help overlay takes the wheel first when it handles
        // it.
        bar.scroll(sy, 16);
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Order matters: help overlay, tabs, scrollbar, chips, happening menu, then hit zones. The
        // first to handle the click stops it.
        if (help.mouseClicked(mx, my, btn)) return true;
        // Onglets : l'onglet courant (6 = Agenda) ne se rouvre pas.
        int tab = Hud.tabAt(this, mx, my);
        if (tab >= 0) {
            if (tab != 6) ClientRankData.openHudPage(tab);
            return true;
        }
        if (bar.mouseClicked(mx, my, btn)) return true;

        int chip = Ui.chipAt(viewChips, mx, my);
        if (chip >= 0) {
            // Switching view scrolls back to the top. Coming back to the feed allows the "now"
            // centring to run again.
            if (chip != view) { view = chip; bar.offset = 0; centred = view != VIEW_FIL; } // vue fil : remet le centrage auto
            return true;
        }

        // Menu de choix du type : un clic choisit, un clic ailleurs ferme.
        if (kindMenu) {
            // While the menu is open, only menu zones count. Any click closes the menu, and a
            // click on a choice also sends it.
            for (int i = hits - 1; i >= 0; i--) {
                if (hAction[i] != A_KIND) continue;
                if (mx < hx1[i] || mx > hx2[i] || my < hy1[i] || my > hy2[i]) continue;
                UUID k = hEvent[i];
                // A null UUID ("Au hasard") sends an empty kind. Otherwise the list index is read
                // back from the low bits.
                String kind = k == null ? "" : kindChoices.get((int) k.getLeastSignificantBits())[0];
                PacketDistributor.sendToServer(new ForceHappeningPacket(kind));
                break;
            }
            kindMenu = false;
            return true;
        }

        // Zones enregistrees pendant le dernier rendu, du dessus vers le dessous ; les zones
        // de la liste ne comptent que dans la partie visible.
        for (int i = hits - 1; i >= 0; i--) {
            // A list zone under the header or footer does not count, even when its rectangle
            // reaches there.
            if ((hScrolled[i] && (my < scrollableTop || my > scrollableBottom))
                    || mx < hx1[i] || mx > hx2[i] || my < hy1[i] || my > hy2[i]) continue;
            UUID id = hEvent[i];
            switch (hAction[i]) {
                case A_CREATE -> { if (minecraft != null) minecraft.setScreen(new EventCreateScreen()); }
                case A_HAPPENING -> {
                    com.solvinix.client.ritual.RdvClient.request("staff");
                    // Loads the kinds from the cached staff data right away. renderKindMenu fills
                    // the list later if the data has not arrived yet.
                    loadKinds();
                    kindMenu = true; // choix du type
                }
                case A_RALLIES -> { if (minecraft != null) minecraft.setScreen(new RallyCoursesScreen()); } // rallyes (staff)
                case A_JOIN -> PacketDistributor.sendToServer(new EventSubscribePacket(id));
                // Toggling the expanded card changes the ensureModel key, so the feed is built
                // again on the next frame.
                case A_DETAILS -> expanded = id.equals(expanded) ? null : id;
                case A_DELETE -> {
                    if (id.equals(pendingDelete)) {
                        PacketDistributor.sendToServer(new DeleteEventPacket(id));
                        pendingDelete = null;
                    } else pendingDelete = id;
                }
                case A_VISIT -> {
                    PacketDistributor.sendToServer(new VisitEventPacket(id));
                    EventsListResponsePacket.EventView ev = find(id);
                    // Linked places go through the invitation, so the live tab opens. Otherwise
                    // the screen closes after the teleport request.
                    if (ev != null && ev.linked()) // sur un lieu d'events : on passe par l'invitation
                        com.solvinix.client.HudGuide.open("direct");
                    else onClose(); // teleporte : on ferme l'ecran
                }
                case A_GOALS -> { view = VIEW_GOALS; bar.offset = 0; } // barre des objectifs
                case A_SOIREE -> RitualClient.command("rank soiree"); // propose / annule selon l'etat
                case A_GAZETTE -> { if (minecraft != null) minecraft.setScreen(new com.solvinix.client.ritual.GazetteScreen(this)); }
                case A_HELP -> help.open("Agenda : comment ca marche ?", helpLines());
                case A_EDIT -> { // modifier une carte d'evenement (staff)
                    EventsListResponsePacket.EventView ev = find(id);
                    if (ev != null && minecraft != null)
                        minecraft.setScreen(new EventCreateScreen(ev));
                }
                case A_LIVE -> com.solvinix.client.HudGuide.open("direct");
                case A_CHAPTER -> { if (minecraft != null)
                    minecraft.setScreen(TravelLogScreen.chapterPage()); } // le carnet, page du chapitre
                default -> { }
            }
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    /**
     * Reads the current packet, which may be newer than the one used for the last frame's hits.
     * Returns null when the event is gone.
     */
    private static EventsListResponsePacket.EventView find(UUID id) {
        EventsListResponsePacket d = ClientRankData.getEvents();
        if (d == null || id == null) return null;
        for (EventsListResponsePacket.EventView e : d.events())
            if (id.equals(e.id())) return e;
        return null;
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
        // Escape closes the happening menu first, without closing the screen.
        if (kindMenu && k == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) { kindMenu = false; return true; }
        if (RankKeyBindings.matchesRankKey(k, sc)) {
            // The rank key moves to the next HUD page after Agenda (6).
            ClientRankData.openHudPage(Hud.nextPage(6));
            return true;
        }
        if (k == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        return super.keyPressed(k, sc, mod);
    }
}
