package com.solvinix.client.town;

import com.solvinix.client.Hud;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.network.town.BourgRegisterPacket;
import com.solvinix.network.town.BourgSettingsPacket;
import com.solvinix.network.town.OpenBourgScreenPacket;
import com.solvinix.network.town.TownFigure;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.DyeColor;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Le registre du village. Huit onglets selon le role : Vue, Habitants, Projets,
 * Liens, Annonces, Garnison, Reglages, Relations. Certains onglets sont des
 * screens enfants plaques dans le corps ({@link RegisterHost}).
 */
public class BourgRegisterScreen extends Screen {
    // Vue | Habitants | Projets | Liens | Annonces | Garnison | Reglages | Relations
    static final int T_VUE = 0, T_HAB = 1, T_PROJ = 2, T_LIENS = 3, T_ANN = 4,
            T_GARN = 5, T_REGL = 6, T_REL = 7;

    /**
     * TAB_LABELS, TAB_GLYPHS, TAB_TIPS and GUIDE_TAB are indexed by the T_ constants and must keep
     * the same order and length.
     */
    static final String[] TAB_LABELS = {"Vue", "Habitants", "Projets", "Liens", "Annonces", "Garnison", "Reglages", "Relations"};
    static final String[] TAB_GLYPHS = {"⚑", "☺", "⚒", "\u26ad", "✉", "⚔", "⚙", "♥"};
    private static final String[] TAB_TIPS = {
            "Ou en est le village, que faire maintenant.",
            "Qui vit ici, ou, et de quoi ils ont besoin.",
            "Ce que les habitants reclament, comment le construire, l'inspection, commandes des batiments, inaugurations.",
            "Jumelage avec les villages voisins, voyageurs et courrier.",
            "Le tableau d'annonces : lettres, rumeurs, tes lettres.",
            "La garde du village.",
            "Rayon, habitants dehors, ambiance, nom, couleurs.",
            "Les autres villages : amis, rivaux, allies et guerres."};
    /** Libelles complets, precalcules (rien ne se concatene par frame). */
    private static final String[] TAB_FULL = new String[TAB_LABELS.length];
    /** Bulle d'onglet replie : la phrase prefixee du nom complet. Precalculee. */
    private static final String[] TAB_SHORT_TIPS = new String[TAB_LABELS.length];

    static {
        // Labels and tooltips are built once, so rendering never concatenates strings.
        for (int i = 0; i < TAB_LABELS.length; i++) {
            TAB_FULL[i] = TAB_GLYPHS[i] + " " + TAB_LABELS[i];
            TAB_SHORT_TIPS[i] = TAB_LABELS[i] + " : " + TAB_TIPS[i];
        }
    }

    /** Chiffres precalcules pour les pastilles d'onglets (10 et plus = "+"). */
    private static final String[] DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "+"};

    private static final String OPEN_LABEL = "Ouvert aux voyageurs et au courrier";
    private static final String OPEN_TIP = "Ouvert : tes habitants voyagent, des voyageurs et caravanes viennent, ton tableau propose des lettres.";

    /** Page du guide ouverte par la '?' de chaque onglet (Relations choisit la sienne). */
    private static final int[] GUIDE_TAB = {10, 10, 9, 6, 5, 8, 0, 6};

    /** Onglets visibles selon le role : visiteur, echevin, proprietaire ou staff. */
    private static final int[] TABS_VISITOR = {T_VUE, T_HAB, T_PROJ, T_ANN};
    /**
     * Array order sets the left-to-right tab order, which differs from the T_ constant values. All
     * per-tab arrays are indexed by the constant, not by position.
     */
    private static final int[] TABS_ECHEVIN = {T_VUE, T_HAB, T_PROJ, T_REL, T_LIENS, T_ANN, T_GARN};
    private static final int[] TABS_ALL = {T_VUE, T_HAB, T_PROJ, T_REL, T_LIENS, T_ANN, T_GARN, T_REGL};

    final int bourgId;
    OpenBourgScreenPacket msg;     // panneau du village (peut etre absent)
    BourgRegisterPacket reg;       // registre serveur (role + donnees vivantes)
    BourgBoardScreen.Data board;   // annonces, si deja recues
    int tab;
    int selectedFig = -1;                                      // saut vers Habitants
    int filter;
    boolean foyers;
    boolean journalAll;
    String name = "";
    private String title = "";
    private int[] tabs = TABS_VISITOR;
    /** {x, y, w, h} par index d'onglet. */
    private final int[][] tabRect = new int[TAB_LABELS.length][4];
    /** Ce que l'onglet affiche en texte complet (sinon son glyphe seul). */
    private final boolean[] tabFull = new boolean[TAB_LABELS.length];
    /** Cadre de la page et zone de contenu (coordonnees d'ecran). */
    int sx0, sy0, sx1, sy1, cx0, cy0, cx1, cy1;

    final RegisterKit kit = new RegisterKit();
    private final RegisterHost host = new RegisterHost();  // onglet enfant affiche
    private final RegisterHost guide = new RegisterHost(); // guide de l'onglet (panneau)
    private int hostedTab = -1, hostedSub = -1, hostedTop = -1; // onglet affiche + sous-page/position d'hote figes
    private boolean guideOpen;
    private boolean boardAsked;       // une demande d'annonces a ete envoyee
    private boolean seenSent;
    // La carte du village n'est demandee qu'une fois par ouverture.
    private boolean mapAsked;

    final RegisterVue vue = new RegisterVue(this);
    /** Page de stock du village, affichee dans l'onglet Vue. */
    BourgStockPage stock;
    private boolean stockOpen;
    private boolean ordersOpen;    // commandes suivies (onglet Projets)
    private int ordersTicks;

    final RegisterProjets projets = new RegisterProjets(this);
    final RegisterHabitants habitants = new RegisterHabitants(this);
    final RelationsTab relations = new RelationsTab(this);
    final RegisterGuide build = new RegisterGuide();
    private boolean autoDesc;      // description a saisir a l'ouverture
    EditBox echevinBox;
    boolean echevinEditing;

    private String purpose = "";
    private String statusLeft = "";
    private int purposeRev = Integer.MIN_VALUE;
    private int flagBg = -1, flagFg = -1;

    // ---- actions ----
    static final int A_TAB = 1;
    static final int A_CLOSE = 2;
    static final int A_GUIDE = 3;
    static final int A_DESC = 4;
    /** Ouvre l'onglet donne : ARG = onglet cible. */
    static final int A_GOTO = 5;
    static final int A_VERIFY = 6;
    static final int A_SHOW = 7;
    static final int A_INAUG_NOW = 8;
    static final int A_INAUG_AT = 9;
    static final int A_COLLECT = 10;
    /** Ouvre la fiche d'un habitant : ARG = identifiant. */
    static final int A_FIG = 11;
    /** Filtre de la liste Habitants : ARG = filtre. */
    static final int A_FILTER = 12;
    /** Bascule de la vue Habitants : ARG 1 = foyers. */
    static final int A_VIEW = 13;
    static final int A_ECH_ADD = 14;
    static final int A_ECH_DEL = 15;
    /** Valide la saisie de l'echevin (Entree). */
    static final int A_ECH_OK = 16;
    static final int A_LIENS = 17;
    /** Bascule du journal : tout ou partie de l'activite. */
    static final int A_JOURNAL = 18;
    static final int A_HELP = 19;
    /** Montrer le batiment en jeu : ARG = index. */
    static final int A_SHOW_OBJ = 20;
    static final int A_TEACH = 21;
    /** Ouvre le panneau de la capitale sur le village courant. */
    static final int A_CAPITAL = 22;
    /** Bascule du drapeau "Ouvert" de la page Liens. */
    static final int A_OPEN_TOGGLE = 23;

    public BourgRegisterScreen(OpenBourgScreenPacket msg, int tab) {
        super(Component.literal("Registre du village"));
        this.bourgId = msg.bourgId();
        this.msg = msg;
        this.reg = TownRegisterClient.register(bourgId);
        this.tab = tab;
        this.selectedFig = TownRegisterClient.takeFig(bourgId);
        this.stock = new BourgStockPage(bourgId);
        this.autoDesc = msg.editDescription();
        TwinRequestNav.takeTwinPage(bourgId);
        // Sous-page Relations demandee : appliquee avant la construction des onglets.
        int sub = DiplomacyClient.takeSub(bourgId);
        if (sub >= 0) relations.select(sub);
        refreshTabs();
    }

    /** Ouverture sans paquet du serveur : la page se remplit depuis le cache local. */
    private BourgRegisterScreen(int bourgId, int tab) {
        super(Component.literal("Registre du village"));
        this.bourgId = bourgId;
        this.stock = new BourgStockPage(bourgId);
        this.tab = tab;
        // With no msg and no reg, role() is 0 here, so a tab outside TABS_VISITOR falls back to
        // Vue before the register arrives.
        refreshTabs();
    }

    /** Ouverture locale sur un onglet, avec un habitant preselectionne. */
    static BourgRegisterScreen local(int bourgId, int tab, int figId) {
        BourgRegisterScreen s = new BourgRegisterScreen(bourgId, tab);
        s.selectedFig = figId;
        return s;
    }

    /** Ouverture sur l'onglet Annonces depuis un tableau deja recu. */
    static BourgRegisterScreen fromBoard(BourgBoardScreen.Data d) {
        BourgRegisterScreen s = new BourgRegisterScreen(d.bourgId(), T_ANN);
        s.board = d;
        s.boardAsked = true; // le tableau est deja la, pas d'aller-retour
        return s;
    }

    int bourgId() { return bourgId; }

    /** Role : 0 visiteur, 1 echevin, 2 proprietaire, 3 staff. Le registre serveur
     *  prime ; a defaut, il se deduit du paquet d'ouverture. */
    byte role() {
        // A cached register for another village is ignored.
        if (reg != null && reg.bourgId() == bourgId) return reg.role();
        if (msg == null) return 0;
        // With an opening packet but neither flag, the role is echevin (1), not visitor. Visitor
        // (0) only comes from the register or a missing packet.
        return msg.canEdit() ? (byte) 2
                : msg.staffView() ? (byte) 3 : (byte) 1;
    }

    /** Le stock du village : visible du proprietaire et du staff. */
    boolean showStock() { return role() == 2 || role() == 3; }

    /** Reglage administratif : proprietaire ou echevin (le serveur tranche en dernier). */
    boolean manager() { return role() == 2 || role() == 1; }

    /** Seul le proprietaire peut deleguer. */
    boolean mine() { return role() == 2; }

    /** Proprietaire, ou staff avec droit d'edition. */
    boolean ownerView() {
        // && binds before ||: staff counts as owner only with a packet that allows editing.
        return role() == 2
                || role() == 3 && msg != null && msg.canEdit();
    }

    /** Le joueur est assez pres pour agir ; sans registre, seul le droit d'edition compte. */
    boolean near() { return reg != null ? reg.near() : msg != null && msg.canEdit(); }

    private void refreshTabs() {
        byte r = role();
        // The current tab survives only if the new role can see it; otherwise it becomes Vue.
        tabs = r == 0 ? TABS_VISITOR
                : r == 1 ? TABS_ECHEVIN : TABS_ALL;
        boolean ok = false;
        for (int t : tabs) if (t == tab) ok = true;
        if (!ok) tab = T_VUE;
        TownClient.Bourg cb = TownClient.bourg(bourgId);
        // The name comes from the opening packet, then the local cache, then the board. "Village"
        // is the placeholder that refreshTitleFromBoard looks for.
        name = msg != null && msg.name() != null && !msg.name().isEmpty() ? msg.name()
                : cb != null && !cb.name.isEmpty() ? cb.name
                : board != null ? board.bourgName() : "Village";
        flagBg = msg != null ? msg.colorBg() : (cb != null ? cb.bg : -1);
        flagFg = msg != null ? msg.colorFg() : (cb != null ? cb.fg : -1);
        // MIN_VALUE never equals a computed revision, so the header title and line are rebuilt on
        // the next frame.
        purposeRev = Integer.MIN_VALUE;
    }

    /** Nouveau paquet du panneau : met a jour la page et l'onglet demande. */
    void refresh(OpenBourgScreenPacket m) {
        this.msg = m;
        if (m.editDescription()) this.autoDesc = true;
        this.tab = TownRegisterClient.takeTab(bourgId, tab);
        refreshTabs();
        if (host.child instanceof BourgScreen bs) bs.refresh(m);
    }

    /** Tableau d'annonces recu : met a jour la page hotee, et y bascule si demande. */
    void onBoard(BourgBoardScreen.Data d, boolean switchTab) {
        this.board = d;
        // Sans panneau, le nom du village vient du tableau.
        if (refreshTitleFromBoard()) refreshTabs();
        if (host.child instanceof BourgBoardScreen b) b.refresh(d);
        if (switchTab) selectTab(T_ANN);
    }

    /** Vrai si le nom provisoire peut etre remplace par celui du tableau. */
    private boolean refreshTitleFromBoard() {
        return msg == null && board != null && "Village".equals(name);
    }

    public boolean isPauseScreen() { return false; }

    /**
     * Empty so Screen's default background is not drawn; render draws its own panel background.
     */
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) { }

    // =======================================================================
    // Mise en page
    // =======================================================================

    @Override
    protected void init() {
        super.init();
        // sy0 = 46 leaves room for the header and the tab bar, which sits 15 px above the page.
        // cy1 leaves 14 px for the status line.
        sx0 = 8;
        sx1 = width - 8;
        sy0 = 46;
        sy1 = height - 8;
        cx0 = sx0 + 8;
        cx1 = sx1 - 8;
        cy0 = sy0 + 6;
        cy1 = sy1 - 14;
        // Le texte saisi survit au redimensionnement.
        String typed = echevinBox != null ? echevinBox.getValue() : "";
        echevinBox = new EditBox(font, 0, 0, 110, 13, Component.literal("Echevin"));
        // 16 is the longest Minecraft player name.
        echevinBox.setMaxLength(16);
        echevinBox.setHint(Component.literal("pseudo du joueur"));
        echevinBox.setValue(typed);
        echevinBox.visible = false;
        // The box is added as a widget only for input. render draws it itself, and only while it
        // is visible.
        addWidget(echevinBox);
        layoutTabs();
        // Forces hostPage on the next frame with the new geometry.
        hostedTab = -1; // l'onglet affiche se recale sur la nouvelle geometrie
        // An open guide is re-hosted at the new size.
        if (guideOpen) openGuide();
        vue.invalidate();
        projets.invalidate();
        habitants.invalidate();
        relations.invalidate();
    }

    /** Redistribue les onglets sur la barre : libelles complets tant que la
     *  barre y tient, sinon glyphes seuls (sauf l'onglet courant). */
    private void layoutTabs() {
        // A full tab costs its label width plus 12 px padding and a 2 px gap. Available width is
        // the bar minus 40 px. Example: 8 labels of 50 px need 512 px; on a 384 px bar (avail
        // 344), the bar goes compact.
        int x = sx0 + 4, avail = sx1 - sx0 - 40;
        int total = 0;
        for (int t : tabs) total += font.width(TAB_FULL[t]) + 12 + 2;
        boolean compact = total > avail;
        for (int t : tabs) {
            // In compact mode the current tab keeps its full label and the others shrink to 18 px
            // glyphs. This is why selectTab lays the bar out again.
            boolean full = !compact || t == tab;
            int w = full ? font.width(TAB_FULL[t]) + 12 : 18;
            // Only visible tabs get a rectangle. Entries for hidden tabs are never read, because
            // renderTabs walks the same tabs array.
            tabRect[t][0] = x;
            tabRect[t][1] = sy0 - 15; // barre d'onglets posee sur le haut de la page
            tabRect[t][2] = w;
            tabRect[t][3] = 15;
            tabFull[t] = full;
            x += w + 2;
        }
    }

    /** Change d'onglet : son de feuillet, coupe l'edition en cours. */
    void selectTab(int t) {
        boolean ok = false;
        for (int x : tabs) if (x == t) ok = true;
        if (!ok || t == tab) return;
        tab = t;
        // enter runs only on switching into Relations, not on every frame.
        if (t == T_REL) relations.enter();
        echevinEditing = false;
        if (echevinBox != null) {
            echevinBox.setFocused(false);
            echevinBox.visible = false;
        }
        layoutTabs();
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.playSound(SoundEvents.BOOK_PAGE_TURN, 0.5f, 1f);
        }
    }

    // =======================================================================
    // Rendu
    // =======================================================================

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Registre mis a jour : les onglets suivent un changement de role.
        BourgRegisterPacket r = TownRegisterClient.register(bourgId);
        // A reference change means a new register packet. The tabs are rebuilt only when the role
        // actually changed, and the current tab may fall back to Vue.
        if (r != reg) {
            byte before = role();
            reg = r;
            if (role() != before) { refreshTabs(); layoutTabs(); }
        }
        // Panneau de construction ouvert : la page dessous ne reagit pas a la souris.
        boolean pop = build.isOpen();
        // While the build panel is open, the page gets a mouse position far off screen, so nothing
        // beneath it shows hover or tips. The real position is restored at the build panel step.
        kit.begin(font, pop ? -10000 : mouseX, pop ? -10000 : mouseY);
        vue.stockTip = null;

        Hud.renderPanelBackground(this, g);
        renderHeader(g, mouseX, mouseY);
        CarnetUi.paper(g, sx0, sy0, sx1, sy1);
        renderTabs(g, mouseX, mouseY);

        if (isHosted(tab)) {
            renderHosted(g, mouseX, mouseY, pt);
        } else {
            // Leaving a hosted tab drops the child and clears hostedTab, so coming back rebuilds
            // it.
            if (host.active()) { host.drop(); hostedTab = -1; }
            switch (tab) {
                case T_HAB -> habitants.render(g, kit, cx0, cy0, cx1 - cx0, cy1 - cy0, pt);
                case T_PROJ -> projets.render(g, kit, cx0, cy0, cx1 - cx0, cy1 - cy0);
                case T_REL -> relations.render(g, kit, cx0, cy0, cx1 - cx0, cy1 - cy0);
                default -> renderVue(g);
            }
        }
        if (echevinBox.visible) echevinBox.render(g, mouseX, mouseY, pt);
        // Ligne d'etat en bas de page.
        kit.noClip();
        kit.ink(g, statusLeft(), cx0, sy1 - 11, 0xFF7A6650);
        // The stock and order tracking follow the visible tab. They are checked every frame after
        // the page is drawn.
        stockState(tab == T_VUE && showStock());
        ordersState(tab == T_PROJ);
        // Le guide par-dessus tout, avant la bulle.
        if (guideOpen) renderGuide(g, mouseX, mouseY, pt);
        // Panneau de construction : au-dessus de la page.
        if (pop) {
            // The page's tip is cleared so only the build panel's own tip is shown over it.
            kit.mx = mouseX;
            kit.my = mouseY;
            kit.tip = null;
            build.render(g, kit, width, height);
        }
        // The stock tooltip shows only when no other tip claimed the frame.
        if (vue.stockTip != null && kit.tip == null) {
            CarnetUi.tip(g, font, mouseX, mouseY, width, vue.stockTip, stock.tip2());
        } else {
            CarnetUi.tip(g, font, mouseX, mouseY, width, kit.tip, null);
        }
    }

    /** Ouvre ou ferme la page de stock selon l'onglet affiche. */
    private void stockState(boolean want) {
        // This is called every frame; it acts only when the wanted state changes.
        if (want == stockOpen) return;
        stockOpen = want;
        if (want) stock.open();
        else stock.close();
    }

    /** Ouvre ou ferme le suivi des commandes aupres du serveur. */
    private void ordersState(boolean want) {
        if (want == ordersOpen) return;
        ordersOpen = want;
        ordersTicks = 0;
        // 0 starts order tracking and 1 stops it; the tick counter restarts either way.
        BourgStockClient.ordersAction(bourgId, want ? (byte) 0 : (byte) 1, 0L, 0);
    }

    /** L'onglet Vue ; demande la carte une fois, et marque les nouvelles comme lues. */
    private void renderVue(GuiGraphics g) {
        // The map is asked for at most once per screen, and only by a manager or staff.
        if (!mapAsked && manager() || !mapAsked && role() == 3) { mapAsked = true; TownRegisterClient.send(bourgId, (byte) 2, 0L, ""); }
        vue.render(g, kit, cx0, cy0, cx1 - cx0, cy1 - cy0);
        // The read mark is sent once per screen, only by a manager, and only if something is
        // unread.
        if (!seenSent && manager() && reg != null && reg.unread() > 0) {
            seenSent = true;
            TownRegisterClient.send(bourgId, (byte) 8, 0L, "");
        }
    }

    /** Aide courte de l'onglet, en bas de page. */
    private String statusLeft() {
        String s = switch (tab) {
            case T_VUE -> "clic sur un habitant de la carte : sa fiche";
            case T_HAB -> "clic sur un visage : sa fiche";
            case T_PROJ -> role() == 0
                    ? "Livrer : l'objet en main, a 8 blocs de la porte du batiment"
                    : "« ? » : comment construire · Faire inspecter : le maitre d'oeuvre controle ce que TU as construit";
            case T_REL -> relations.sub == 3
                    ? "Chaque guerre doit etre acceptee · refuser ne coute rien · rien n'est jamais casse"
                    : relations.sub == 2
                    ? "Pactes defensifs seulement : on n'entraine jamais un ami dans une guerre" : "";
            default -> "";
        };
        // A distance, un gestionnaire ne fait que regarder.
        if (!near() && manager()) s = "A distance : regarde seulement (inspection et reglages au mat)";
        return s;
    }

    // =======================================================================
    // En-tete et onglets
    // =======================================================================

    private void renderHeader(GuiGraphics g, int mouseX, int mouseY) {
        // Le titre et la ligne d'en-tete dependent du registre et de la capitale.
        int rev = TownRegisterClient.rev() * 31 + CapitalClient.rev();
        if (rev != purposeRev) {
            purposeRev = rev;
            purpose = buildPurpose();
            title = CapitalClient.label(bourgId, name);
        }
        // Drapeau du village a gauche du titre.
        int fx = 14, fy = 9;
        // A negative background colour means no flag is drawn.
        if (flagBg >= 0) {
            g.fill(fx - 1, fy - 1, fx + 11, fy + 1, 0xFF6B4A2A);
            // The colour id is masked to 0..15 for DyeColor.byId, and the alpha byte is forced
            // opaque. A negative foreground is clamped to id 0 first.
            g.fill(fx, fy, fx + 10, fy + 16, 0xFF000000 | DyeColor.byId(flagBg & 0xF).getTextureDiffuseColor());
            g.fill(fx + 3, fy + 5, fx + 7, fy + 9,
                    0xFF000000 | DyeColor.byId(Math.max(0, flagFg) & 0xF).getTextureDiffuseColor());
        }
        int bx = width - 16 - 14;
        // Village officiel : bouton du panneau de capitale, cote staff.
        boolean official = CapitalClient.isStaffVillage(bourgId);
        // The header text stops before the buttons: 2 slots of 18 px, or 3 when the staff capital
        // button is shown.
        Ui.pageHeaderBare(g, font, 30, 8, width - 46, title, purpose, bx - (official && CapitalClient.staffView() ? 3 : 2) * 18);
        Ui.headerButton(g, font, bx, 8, 14, "✕", Ui.Kind.SECONDARY, mouseX, mouseY);
        kit.hit(bx, 8, 14, 14, A_CLOSE, 0);
        kit.tipIf(bx, 8, 14, 14, "Fermer (Echap)");
        Ui.headerButton(g, font, bx - 18, 8, 14, "?", guideOpen ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY, mouseX, mouseY);
        kit.hit(bx - 18, 8, 14, 14, A_GUIDE, 0);
        kit.tipIf(bx - 18, 8, 14, 14, "Guide de cet onglet (panneau lateral)");
        if (official && CapitalClient.staffView()) {
            Ui.headerButton(g, font, bx - 36, 8, 14, "★", Ui.Kind.PRIMARY, mouseX, mouseY);
            kit.hit(bx - 36, 8, 14, 14, A_CAPITAL, 0);
            kit.tipIf(bx - 36, 8, 14, 14, "Capitale : quartiers, nom, marche du soir, bal, crieur (staff)");
        }
    }

    /** Ligne sous le titre : statut, rang, habitants, proprietaire, titre. */
    private String buildPurpose() {
        StringBuilder sb = new StringBuilder();
        String official = CapitalClient.tag(bourgId);
        if (!official.isEmpty()) sb.append("★").append(' ').append(official).append(" · ");
        if (reg != null && !reg.tier().isEmpty()) sb.append(reg.tier()).append(" · ");
        int n = reg != null ? reg.settled() : countResidents();
        if (n > 0) sb.append(n).append(n > 1 ? " habitants" : " habitant").append(" · ");
        TownClient.Bourg cb = TownClient.bourg(bourgId);
        String owner = msg != null && msg.teamName() != null && !msg.teamName().isEmpty() ? msg.teamName()
                : cb != null ? cb.founder : "";
        if (!owner.isEmpty()) sb.append("village de ").append(owner);
        if (reg != null && !reg.title().isEmpty()) sb.append(" · ★ ").append(reg.title());
        String s = sb.toString();
        // Drops the trailing separator left by the last appended part.
        return s.endsWith(" · ") ? s.substring(0, s.length() - 3) : s;
    }

    /** Habitants du cache local, retires exclus, ids de 100 et plus exclus. */
    int countResidents() {
        TownClient.Bourg cb = TownClient.bourg(bourgId);
        if (cb == null) return 0;
        int n = 0;
        for (TownClient.Fig f : cb.figs) {
            if (!f.removed && f.id < 100) n++;
        }
        return n;
    }

    /** Nom du metier d'un id. */
    static String trade(int t) {
        return TownFigure.metierName(t);
    }

    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        for (int t : tabs) {
            int[] r = tabRect[t];
            boolean on = t == tab;
            // Inactive tabs sit 1 px lower. The active tab reaches 1 px into the page so it joins
            // the paper.
            int y = r[1] + (on ? 0 : 1);
            g.fill(r[0], y, r[0] + r[2], sy0 + (on ? 1 : 0), 0xFF5A4630);
            g.fill(r[0] + 1, y + 1, r[0] + r[2] - 1, sy0 + (on ? 1 : 0), on ? 0xFFEFE4C9 : 0xFFB8A27A);
            String label = tabFull[t] ? TAB_FULL[t] : TAB_GLYPHS[t];
            int lw = font.width(label); // libelle centre
            kit.ink(g, label, r[0] + (r[2] - lw) / 2, y + 4, on ? 0xFF7A3E1A : 0xFF7A6650);
            // Pastille : non-lus pour la Vue, demandes et inaugurations pour les
            // Projets, affaires en attente pour les Relations.
            int badge = t == T_VUE && reg != null ? reg.unread()
                    : t == T_PROJ && reg != null ? reg.requests().size() + reg.inaugs().size()
                    : t == T_REL && mine() ? DiplomacyClient.pending() : 0;
            if (badge > 0) {
                int bx = r[0] + r[2] - 5;
                g.fill(bx, y - 3, bx + 8, y + 6, 0xFFB0302A);
                // Any count of 10 or more uses the "+" entry at index 10.
                kit.ink(g, DIGITS[Math.min(10, badge)], bx + 2, y - 2, 0xFFFFFFFF);
            }
            kit.hit(r[0], r[1], r[2], 15, A_TAB, t);
            kit.tipIf(r[0], r[1], r[2], 15, tabFull[t] ? TAB_TIPS[t] : TAB_SHORT_TIPS[t]);
        }
    }

    private boolean isHosted(int t) {
        // Relations is hosted only while it does not draw its current sub-page itself.
        return t == T_ANN || t == T_LIENS || t == T_GARN || t == T_REGL
                || t == T_REL && !relations.drawn();
    }

    private void renderHosted(GuiGraphics g, int mouseX, int mouseY, float pt) {
        int top = cy0;
        if (tab == T_LIENS) top = liensOpenRow(g);
        if (tab == T_REL) top = relations.header(g, kit, cx0, cy0, cx1 - cx0);
        // Un changement de sous-page reconstruit la page hotee.
        int sub = tab == T_REL ? relations.sub : 0;
        // The hosted page is rebuilt when the tab or the Relations sub-page changes. It is also
        // rebuilt when Annonces has no page yet and a board has since arrived.
        if (hostedTab != tab || hostedSub != sub || (tab == T_ANN && !host.active() && board != null)) {
            hostPage(top);
        } else if (top != hostedTop && host.active()) {
            // L'en-tete a change de hauteur : la page hotee se recale dessous.
            hostedTop = top;
            // Only the position changes; the same child and cut are kept.
            host.place(sx0 + 2, top, sx1 - sx0 - 4, sy1 - 2 - top, host.cut);
        }
        if (host.active()) {
            host.render(g, mouseX, mouseY, pt);
        } else {
            String wait = tab == T_ANN ? "Lecture du tableau d'annonces..."
                    : tab == T_LIENS ? "Les liens du village sont geres par son proprietaire."
                    : tab == T_REL ? "Les relations du village sont gerees par son proprietaire."
                    : "Seul le proprietaire du village regle sa garde.";
            kit.ink(g, wait, cx0 + 4, top + 6, 0xFF7A6650);
        }
    }

    /** La case "Ouvert" de la page Liens : lisible par tous, modifiable par le
     *  proprietaire. Renvoie le haut de la page hotee dessous. */
    private int liensOpenRow(GuiGraphics g) {
        int x = cx0, y = cy0 + 1;
        // Editing needs both the owner view and canEdit on the opening packet.
        boolean can = ownerView() && msg != null && msg.canEdit();
        g.fill(x, y, x + 9, y + 9, 0xFF3B2A1A);
        g.fill(x + 1, y + 1, x + 8, y + 8, 0xFFFBF4E2);
        if (TownRelationsClient.open()) kit.ink(g, "✔", x + 1, y, 0xFF2E7D3A);
        kit.ink(g, OPEN_LABEL, x + 14, y + 1, can ? 0xFF3B2A1A : 0xFF7A6650);
        int w = 14 + font.width(OPEN_LABEL);
        // Everyone gets the tip, but only an editor gets the clickable region.
        if (can) kit.hit(x, y - 1, w, 11, A_OPEN_TOGGLE, 0);
        kit.tipIf(x, y - 1, w, 11, can ? OPEN_TIP
                : OPEN_TIP + " (reglage du proprietaire)");
        // The Ouvert row is 13 px high, plus a 4 px gap before the hosted page.
        return cy0 + 13 + 4;
    }

    /** Construit la page hotee de l'onglet courant. */
    private void hostPage(int top) {
        hostedTab = tab;
        hostedSub = tab == T_REL ? relations.sub : 0;
        hostedTop = top;
        Screen page = null;
        boolean owner = role() == 2
                || role() == 3 && msg != null && msg.canEdit();
        switch (tab) {
            case T_ANN -> {
                // A board for another village is not shown.
                if (board != null && board.bourgId() == bourgId) {
                    BourgBoardScreen bb = new BourgBoardScreen(board, this);
                    bb.embedded = true;
                    page = bb;
                } else if (!boardAsked) {
                    boardAsked = true;
                    // The board request is sent once per screen. The answer arrives through
                    // onBoard.
                    TownLetterClient.send(bourgId, -1, 2, 0, 0.0, 0.0);
                }
            }
            case T_LIENS -> { if (owner) page = new BourgTwinScreen(this, bourgId, name); }
            case T_GARN -> { if (role() != 0)
                page = new BourgGarrisonScreen(this, bourgId, name, msg != null && msg.canEdit()); }
            case T_REGL -> { if (msg != null) {
                BourgScreen bs = new BourgScreen(msg);
                bs.embedded = true;
                bs.autoEdit = false;
                page = bs;
            } }
            case T_REL -> { if (owner) page = new BourgRelationsScreen(this, bourgId, name,
                    msg != null && msg.canEdit(), relations.sub); }
            default -> { }
        }
        // With no page for Annonces, hostedTab goes back to -1, so every frame retries hostPage
        // until the board comes in. boardAsked keeps the request from being resent.
        if (page == null) { host.drop(); if (tab == T_ANN) hostedTab = -1; return; }
        // La page hotee perd sa propre barre de titre, sauf les annonces.
        int cut = tab == T_ANN ? 0 : 30;
        host.host(page, sx0 + 2, top, sx1 - sx0 - 4, sy1 - 2 - top, cut);
    }

    /** Ouvre le guide de l'onglet courant dans un panneau lateral. */
    private void openGuide() {
        int page = tab == T_REL ? relations.guidePage() : GUIDE_TAB[tab];
        openGuide(page);
    }

    /** Ouvre le guide sur une page precise. */
    private void openGuide(int page) {
        // The guide is 3/5 of the usable width, clamped to 220..330. Example: width 400 gives 230;
        // width 800 gives 330.
        int pw = Math.min(330, Math.max(220, (width - 16) * 3 / 5));
        BourgGuideScreen gs = new BourgGuideScreen(this, page);
        gs.panel = true;
        guide.host(gs, width - 8 - pw, sy0, pw, sy1 - sy0, 30);
    }

    private void renderGuide(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Cadre du panneau, dessine au-dessus de la page.
        g.pose().pushPose();
        // The frame is drawn at z 290 and the guide at z 300, so both sit above the page and the
        // frame stays behind the guide.
        g.pose().translate(0, 0, 290);
        g.fill(guide.x - 2, guide.y - 2, guide.x + guide.w + 1, guide.y + guide.h + 1, 0xFF5A4630);
        g.pose().popPose();
        guide.z = 300f;
        guide.render(g, mouseX, mouseY, pt);
    }

    // =======================================================================
    // Entrees
    // =======================================================================

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Panneau de construction ouvert : seuls ses boutons agissent ; un clic
        // hors du panneau le ferme.
        if (build.isOpen()) {
            int i = kit.find(mx, my);
            int a = i >= 0 ? kit.act[i] : -1;
            // With the build panel open, only actions 51 and 52 (its buttons) run. Any other click
            // outside it closes it, and every click is consumed.
            if (a == 51 || a == 52) {
                act(a, kit.arg[i]);
            } else if (!build.inside(mx, my)) {
                build.close();
            }
            return true;
        }
        // Guide ouvert : un clic dedans est pour lui ; un clic dehors le ferme,
        // sauf sur la croix ou la '?' qui agissent normalement.
        if (guideOpen) {
            // A click inside the guide is always consumed, whether or not it handled it.
            if (guide.inside(mx, my)) { if (!guide.mouseClicked(mx, my, btn)) { } return true; }
            int i = kit.find(mx, my);
            // A click outside the guide closes it and is consumed. The close and guide buttons are
            // the exception and fall through to run their actions.
            if (i < 0 || (kit.act[i] != A_GUIDE && kit.act[i] != A_CLOSE)) {
                guideOpen = false;
                guide.drop();
                return true;
            }
        }
        if (echevinBox.visible && echevinBox.mouseClicked(mx, my, btn)) {
            setFocused(echevinBox);
            return true;
        }
        // Actions de l'en-tete et de la barre d'onglets : prioritaires sur la page hotee.
        int i = kit.find(mx, my);
        // Header, tab bar, Liens row and Relations header (70, 71) hits are handled before the
        // hosted page, which would otherwise take the click.
        if (i >= 0 && (kit.act[i] == A_TAB || kit.act[i] == A_CLOSE || kit.act[i] == A_GUIDE
                || kit.act[i] == A_LIENS || kit.act[i] == A_CAPITAL || kit.act[i] == A_OPEN_TOGGLE
                || kit.act[i] == 70 || kit.act[i] == 71)) {
            act(kit.act[i], kit.arg[i]);
            return true;
        }
        if (isHosted(tab) && host.active()) {
            // The hosted page gets the click first, then the Screen default.
            return host.mouseClicked(mx, my, btn) || super.mouseClicked(mx, my, btn);
        }
        ScrollBar bar = tabBar();
        if (bar != null && bar.mouseClicked(mx, my, btn)) return true;
        if (tab == T_VUE && vue.stockShown(my) && stock.click(mx, my)) return true;
        if (i >= 0) {
            act(kit.act[i], kit.arg[i]);
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    private ScrollBar tabBar() {
        return switch (tab) {
            case T_VUE -> vue.bar();
            case T_HAB -> habitants.bar();
            case T_PROJ -> projets.bar();
            case T_REL -> relations.bar();
            default -> null;
        };
    }

    void act(int action, int arg) {
        // Tab changes get no click sound, since selectTab plays the page-turn sound itself.
        if (minecraft != null && minecraft.player != null && action != A_TAB) {
            minecraft.player.playSound(SoundEvents.WOODEN_BUTTON_CLICK_ON, 0.30f, 1.0f);
        }
        switch (action) {
            case A_CLOSE, A_JOURNAL -> { if (action == A_CLOSE) onClose(); else { journalAll = !journalAll; vue.invalidate(); } }
            case A_CAPITAL -> { if (minecraft != null) minecraft.setScreen(new CapitalPanelScreen(this, bourgId)); }
            case A_OPEN_TOGGLE -> TownRelationsClient.act(bourgId, 0, 3);
            // A_GOTO goes through selectTab, so a target the role cannot see, or the current tab,
            // does nothing.
            case A_TAB, A_GOTO -> selectTab(arg);
            case A_LIENS -> { }
            case A_GUIDE -> {
                // arg is the guide page plus 1, so that 0 can mean "toggle the guide on the
                // current tab's page".
                if (arg > 0) {
                    guideOpen = true;
                    openGuide(arg - 1);
                } else {
                    guideOpen = !guideOpen;
                    if (guideOpen) openGuide(); else guide.drop();
                }
            }
            case A_FIG -> { selectedFig = arg; selectTab(T_HAB); }
            case A_FILTER -> { filter = arg; habitants.invalidate(); }
            case A_VIEW -> { foyers = arg == 1; habitants.invalidate(); }
            case A_DESC -> {
                if (minecraft != null && msg != null) {
                    minecraft.setScreen(new BourgDescriptionScreen(this, bourgId, msg.description(), msg.tags()));
                }
            }
            case A_SHOW -> onClose();
            case A_VERIFY -> PacketDistributor.sendToServer(
                    new BourgSettingsPacket(bourgId, (byte) 40, arg, ""));
            // Montrer le batiment en jeu : le registre se ferme.
            case A_SHOW_OBJ, 52 -> {
                build.close();
                PacketDistributor.sendToServer(
                        new BourgSettingsPacket(bourgId, (byte) 40, arg, "montrer"));
                onClose();
            }
            case 51 -> build.close();
            case A_COLLECT -> PacketDistributor.sendToServer(
                    new BourgSettingsPacket(bourgId, (byte) 8, 0, ""));
            // Panneau de construction : modifiable seulement par un gestionnaire present.
            case 50 -> build.open(arg, manager() && near());
            case 42 -> vue.fold(arg);
            case 70 -> relations.select(arg);
            case 71 -> relations.toggleFold();
            default -> {
                // Actions 80 a 129 : onglet Relations ; le reste aux Projets et Habitants.
                if (action >= 80 && action < 130) {
                    relations.act(action, arg);
                } else { projets.act(action, arg); habitants.act(action, arg); }
            }
        }
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (guideOpen && guide.mouseReleased(mx, my, btn)) return true;
        ScrollBar bar = tabBar();
        if (bar != null && bar.mouseReleased(btn)) return true;
        if (isHosted(tab) && host.mouseReleased(mx, my, btn)) return true;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (guideOpen && guide.mouseDragged(mx, my, btn, dx, dy)) return true;
        ScrollBar bar = tabBar();
        if (bar != null && bar.mouseDragged(mx, my, btn)) return true;
        if (isHosted(tab) && host.mouseDragged(mx, my, btn, dx, dy)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Panneau de construction ouvert : la page ne defile pas derriere.
        if (build.isOpen()) return true;
        if (guideOpen && guide.mouseScrolled(mx, my, sx, sy)) return true;
        // On hosted tabs the hosted page's answer is returned. Elsewhere scrolling is always
        // consumed.
        if (isHosted(tab)) return host.mouseScrolled(mx, my, sx, sy);
        switch (tab) {
            case T_HAB -> habitants.scroll(mx, my, sy);
            case T_PROJ -> projets.scroll(sy);
            case T_REL -> relations.scroll(sy);
            default -> vue.scroll(mx, sy);
        }
        return true;
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        // 256 is Escape. It closes, in order: build panel, guide, echevin focus, a focused hosted
        // field, then the registry.
        if (k == 256) {
            if (build.isOpen()) { build.close(); return true; }
            // Echap ferme d'abord le guide, pas le registre.
            if (guideOpen) { guideOpen = false; guide.drop(); return true; }
            // Puis retire le focus du champ echevin.
            if (echevinBox.isFocused()) {
                echevinBox.setFocused(false);
                echevinEditing = false;
                return true;
            }
            // Puis celui d'un champ de la page hotee.
            if (isHosted(tab) && host.child != null
                    && host.child.getFocused() instanceof EditBox eb && eb.isFocused()) {
                eb.setFocused(false);
                host.child.setFocused(null);
                return true;
            }
            onClose();
            return true;
        }
        if (echevinBox.isFocused()) {
            // 257 and 335 are Enter and keypad Enter; they confirm the echevin name.
            if (k == 257 || k == 335) { habitants.act(A_ECH_OK, 0); return true; }
            return echevinBox.keyPressed(k, sc, mod);
        }
        if (guideOpen && guide.keyPressed(k, sc, mod)) return true;
        if (isHosted(tab) && host.keyPressed(k, sc, mod)) return true;
        return super.keyPressed(k, sc, mod);
    }

    @Override
    public boolean charTyped(char c, int mod) {
        if (echevinBox.isFocused()) return echevinBox.charTyped(c, mod);
        if (isHosted(tab) && host.charTyped(c, mod)) return true;
        return super.charTyped(c, mod);
    }

    @Override
    public void tick() {
        super.tick();
        // Description demandee a l'ouverture : un gestionnaire la saisit tout de suite.
        if (autoDesc) {
            autoDesc = false;
            if (msg != null && manager() && minecraft != null) {
                minecraft.setScreen(new BourgDescriptionScreen(this, bourgId, msg.description(), msg.tags()));
                return;
            }
        }
        host.tick();
        guide.tick();
        if (ordersOpen) BourgStockClient.flushOpen();
        // Le suivi des commandes est renouvele toutes les 4 minutes.
        if (ordersOpen && ++ordersTicks >= 20 * 240) {
            ordersTicks = 0;
            BourgStockClient.ordersAction(bourgId, (byte) 0, 0L, 0);
        }
    }

    @Override
    public void removed() {
        // Closing the stock page and the order tracking here also resets stockOpen and ordersOpen.
        // When this screen comes back after a child screen (description, capital panel), render
        // sees the change again and reopens them. hostedTab = -1 makes the hosted page rebuild.
        stockState(false);
        ordersState(false);
        host.drop();
        guide.drop();
        hostedTab = -1;
        RegisterMap.release();
        super.removed();
    }
}
