package com.solvinix.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.solvinix.client.chat.ChatStyle;
import com.solvinix.client.chat.PlayerActionUi;
import com.solvinix.client.chat.PlayerActions;
import com.solvinix.client.chat.PlayerCardRenderer;
import com.solvinix.client.chat.PlayerCards;
import com.solvinix.client.persona.PersonaEditor;
import com.solvinix.client.persona.PersonaView;
import com.solvinix.data.Reputation;
import com.solvinix.data.Titles;
import com.solvinix.network.PersonaOptionsPacket;
import com.solvinix.network.PlayerCardPacket;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Fenêtre de profil : un joueur, SON cadre, et tout ce qu'on sait de lui — badges, grade,
 * réputation, époux.
 *
 * <p>Tout le contenu vient du {@link PlayerCardPacket} : le client ne fait que dessiner.
 *
 * <p>Mise en page, de haut en bas :
 * <pre>
 *   tête   nom · grade · pastilles, onglets et bouton d'écriture à droite
 *   corps  gauche : progression, réputation, titre
 *          droite : grille des badges (6 colonnes, 3 lignes)
 *          bas    : époux + date
 *   pied   [Message][♥ like][Tp][Demander tp]  [Fermer]
 * </pre>
 *
 * <p>Peut être dessinée en surimpression de l'écran précédent, assombri derrière.
 */
public class PlayerProfileScreen extends Screen {

    /**
     * Fixed panel size, centred by left() and top(). On a 480 px wide window, left() = (480 - 320)
     * / 2 = 80.
     */
    private static final int PW = 320;
    private static final int PH = 206;
    /** Bleu de repli, avant que le serveur ait envoyé la carte. */
    private static final int ACCENT = 0xFF4A9EFF;
    /** Couleur du cadre du joueur, lue dans sa carte. */
    private int accent = ACCENT;
    /** Cadre posé ? Le cadre prend tout le panneau, le corps passe par-dessus. */
    private boolean wallpaper;
    /**
     * Pink used for the spouse line, below the badges.
     */
    private static final int LIKE = 0xFFFF7A9A;
    /** Largeur de la lanterne dessinée à droite de l'en-tête Réputation. */
    private static final int LANTERN_W = 72;

    /** Infobulle de la lanterne, indexée par flammes (0..5), réutilisée au lieu d'allouée à
     *  chaque image. */
    @SuppressWarnings("unchecked")
    private static final List<Component>[] LANTERN_TIP = new List[6];
    static {
        // Exactly six entries, 0 to 5. MentorClient.flames() must stay in that range for the
        // lookup in render().
        for (int i = 0; i <= 5; i++) {
            LANTERN_TIP[i] = List.of(
                    Component.literal("Lanterne de repos : " + i + "/5"),
                    Component.literal("1 flamme = un acte valide compte double")
                            .withStyle(ChatFormatting.GRAY));
        }
    }

    /** Onglets : le profil et la FEUILLE DE PERSONNAGE, dans le même panneau. */
    public static final int TAB_PROFILE = 0;
    /**
     * Tab indices also index TAB_LABELS and tabBox().
     */
    public static final int TAB_SHEET   = 1;
    private static final String[] TAB_LABELS = {"Profil", "Personnage"};

    private final UUID   uuid;
    private final String fallbackName;
    @Nullable private final Screen parent;
    /** Voile transparent : l'écran précédent reste dessiné derrière. */
    private boolean overParent;

    /** Instant du dernier like envoyé (ms), pour l'animation du cœur. 0 = aucun. */
    private long likedAt;
    /** Horloge des mises à jour. */
    private int  ticks;

    /** Onglet affiché (voir {@code TAB_*}). */
    private int tab = TAB_PROFILE;
    /** Vrai jusqu'à la première passe d'{@link #init()} : les suivantes (changement de taille de
     *  fenêtre, d'onglet) ne se comportent plus en passe d'ouverture. */
    private boolean firstInit = true;
    /** Affichage de la feuille en lecture seule, créé à la demande. */
    @Nullable private PersonaView view;
    /** Éditeur de la feuille de "soi", créé à la première ouverture de l'onglet. */
    @Nullable private PersonaEditor editor;

    private static final int TAB_Y = 5;
    private static final int TAB_H = 13;
    /** Bouton qui envoie une lettre au joueur. */
    private static final String WRITE = "\u2709 Ecrire";
    /** Pour soi-même, le bouton ouvre SA CARTE. Même zone, autre nom. */
    private static final String  CARD   = "\uD83D\uDDBC Carte";
    private static final int WRITE_Y = 20;
    private static final int WRITE_H = 11;

    public PlayerProfileScreen(UUID uuid, String fallbackName, @Nullable Screen parent) {
        this(uuid, fallbackName, parent, TAB_PROFILE);
    }

    /** Ouverture directe à un onglet donné. */
    public PlayerProfileScreen(UUID uuid, String fallbackName, @Nullable Screen parent, int tab) {
        super(Component.literal("Profil de " + fallbackName));
        this.uuid = uuid;
        this.fallbackName = fallbackName;
        this.parent = parent;
        // Any value other than TAB_SHEET opens the profile tab.
        this.tab = (tab == TAB_SHEET) ? TAB_SHEET : TAB_PROFILE;
    }

    /** Même écran, posé sur l'écran d'origine. */
    public static PlayerProfileScreen over(UUID uuid, String fallbackName, Screen parent) {
        PlayerProfileScreen s = new PlayerProfileScreen(uuid, fallbackName, parent);
        s.overParent = true;
        return s;
    }

    @Override
    protected void init() {
        // Suit l'écran de derrière s'il a changé de taille pendant qu'on regardait le profil.
        if (overParent && parent != null && minecraft != null
            && (parent.width != width || parent.height != height)) {
            // Keeps the screen behind in step with this one, because it is drawn at this screen's
            // size in renderBackground().
            parent.resize(minecraft, width, height);
        }

        // init() runs again on every resize and every rebuildWidgets() after a tab change. The
        // forced requests happen only on the first pass.
        if (firstInit) {
            firstInit = false;
            // Carte fraîche à l'ouverture, puis l'état des actions (ou du mentor pour soi-même).
            PlayerCards.request(uuid, true);
            // Another player's action state is queried. For oneself the mentor state is refreshed
            // instead, which the lantern needs.
            if (!isSelf()) PlayerActions.query(uuid, true);
            else MentorClient.refresh();
        }

        // The editor outlives init() passes, so edits survive resizes and tab switches. Its
        // widgets are added again each time, because rebuildWidgets() drops them.
        if (tab == TAB_SHEET && isSelf()) {
            if (editor == null) editor = new PersonaEditor(uuid);
            editor.init(font, left(), top(), PW,
                    w -> { EditBox edit = addRenderableWidget(w); });
        }
    }

    private PersonaView view() {
        // The staff flag is read once, when the view is first created.
        if (view == null) view = new PersonaView(uuid, StaffCaps.canOpenPanel() || StaffCaps.isAdmin());
        return view;
    }

    /** La feuille est ici, éditable : SOI-MÊME et pas en lecture seule. */
    private boolean editing() { return tab == TAB_SHEET && isSelf() && editor != null; }

    @Override
    public void tick() {
        // A non-forced refresh every 60 ticks, about 3 s at 20 ticks per second. Never sent for
        // one's own profile.
        if (++ticks % 60 == 0 && !isSelf()) PlayerActions.query(uuid, false);
    }

    @Override public void onClose()   { if (minecraft != null) minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }

    private int left() { return (width - PW) / 2; }
    private int top()  { return (height - PH) / 2; }
    private boolean isSelf() {
        return minecraft != null && minecraft.player != null && minecraft.player.getUUID().equals(uuid);
    }

    /** Nom affiché : la carte fait foi quand elle est là, sinon ce qu'on savait du clic. */
    private String name(@Nullable PlayerCardPacket c) {
        return c != null ? c.name() : fallbackName;
    }

    // ─── Rendu ───────────────────────────────────────────────────────────────────

    /**
     * Fond : l'écran d'origine (en surimpression), le voile, puis le panneau, sa bande de couleur
     * et le cadre du joueur s'il en a un.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // L'écran d'origine d'abord, puis on vide la profondeur pour dessiner par-dessus.
        if (overParent && parent != null) {
            // The parent gets -1, -1 as the mouse position so nothing in it shows hover. Its
            // batched drawing is flushed before the depth clear, so the panel always lands on top.
            parent.render(g, -1, -1, partialTick);
            g.flush();
            RenderSystem.clear(256, Minecraft.ON_OSX);
        }
        // A lighter veil when the parent screen shows through.
        g.fill(0, 0, width, height, overParent ? 0xB0101318 : 0xD0101318);

        PlayerCardPacket c = PlayerCards.get(uuid);
        int x = left();
        int y = top();
        // The badge colour comes without alpha; OR-ing 0xFF000000 makes it opaque.
        int main = c != null ? 0xFF000000 | com.solvinix.client.chat.PlayerCardRenderer.badge(c).color() : ACCENT;
        g.fill(x, y, x + PW, y + PH, Hud.PLATE_DARK);
        Hud.frame(g, x, y, x + PW, y + PH, Hud.STEEL_DARK);
        g.fill(x, y, x + PW, y + 2, main);

        // Le cadre prête sa couleur aux boutons et aux en-têtes.
        accent = c != null ? com.solvinix.client.chat.PlayerCardRenderer.accent(c) : ACCENT;
        // accent and wallpaper are set here and read later in render(); super.render() draws the
        // background first.
        wallpaper = c != null && com.solvinix.client.chat.PlayerCardRenderer.drawLook(
                g, c, main, x, y, PW, PH, 48, 25);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        PlayerCardPacket c = PlayerCards.get(uuid);
        int x = left();
        int y = top();
        int main = c != null ? 0xFF000000 | com.solvinix.client.chat.PlayerCardRenderer.badge(c).color() : ACCENT;

        // ── Tête ──
        g.fill(x + 9, y + 9, x + 43, y + 43, Hud.darken(main, 0.3f));
        ChatStyle.drawFace(g, uuid, x + 10, y + 10, 32, 1f);

        renderTabs(g, mouseX, mouseY);

        int nx = x + 50;
        if (c == null) {
            g.drawString(font, fallbackName, nx, y + 11, Hud.TEXT_WHITE, true);
            g.drawString(font, "Chargement du profil...", nx, y + 23, Hud.TEXT_DARK, false);
            // Without a card the footer still works, with fallbackName standing in for the name.
            renderButtons(g, null, mouseX, mouseY);   // le pied est là malgré tout
            return;
        }

        // En-tête : nom, grade, pastilles.
        g.drawString(font, com.solvinix.client.chat.PlayerCardRenderer.name(c),
                nx, y + 11, 0xFFFFFFFF, true);
        // La ligne de statut s'arrête avant le bouton d'écriture, à droite.
        com.solvinix.client.chat.PlayerCardRenderer.statusRow(
                g, font, c, nx, y + 22, x + PW - 6 - (writeW() + 4), wallpaper);
        renderWrite(g, mouseX, mouseY);

        int cx = nx;
        for (com.solvinix.client.chat.PlayerCardRenderer.Chip chip
                : com.solvinix.client.chat.PlayerCardRenderer.chips(c, true)) {
            // Chips stop at the first one that does not fit. Later, narrower chips are not tried.
            if (cx + com.solvinix.client.chat.PlayerCardRenderer.chipWidth(font, chip) > x + PW - 6) break;
            cx += com.solvinix.client.chat.PlayerCardRenderer.chip(g, font, cx, y + 32, chip) + 3;
        }

        // The sheet tab skips both columns, the spouse line and the footer below, and draws its
        // own footer in renderSheet().
        if (tab == TAB_SHEET) { renderSheet(g, c, mouseX, mouseY); return; }

        // ── Colonne gauche : progression · réputation · titre ──
        int lx = x + 10;
        int lw = 146;
        int yy = section(g, lx, y + 52, lw, "Progression");
        yy = com.solvinix.client.chat.PlayerCardRenderer.gradeProgress(g, font, c, lx, yy, lw);
        if (c.nextGradeName().isEmpty()) {
            g.drawString(font, "Grade maximal atteint", lx, yy, Hud.TEXT_DARK, false);
        } else {
            g.drawString(font, "Prochain : ", lx, yy, Hud.TEXT_DARK, false);
            g.drawString(font, c.nextGradeName(), lx + font.width("Prochain : "), yy, Hud.TEXT_GRAY, false);
        }
        yy += 14;

        int repHeaderY = yy;   // on garde le repère : la lanterne s'y ancre
        yy = section(g, lx, yy, lw, "Reputation");
        yy = com.solvinix.client.chat.PlayerCardRenderer.reputationGauge(
                g, font, c.reputation(), lx, yy, lw, "Sans palier");
        Reputation.Tier next = com.solvinix.client.chat.PlayerCardRenderer.nextTier(c.reputation());
        g.drawString(font,
                next == null ? "Palier maximal atteint" : "Prochain palier : " + next.name() + " (" + next.minRep() + ")",
                lx, yy, Hud.TEXT_DARK, false);
        yy += 14;

        yy = section(g, lx, yy, lw, "Titre");
        Titles.TitleDef title = Titles.byId(c.titleId());
        if (title != null) {
            g.drawString(font, "\u00AB" + title.displayName() + "\u00BB", lx, yy, 0xFF000000 | title.color(), true);
        } else {
            g.drawString(font, "Aucun titre affiche", lx, yy, Hud.TEXT_DARK, false);
        }

        // La lanterne de repos, seulement sur son propre profil et une fois l'état du mentor reçu.
        List<Component> lanternTip = null;
        if (isSelf() && MentorClient.state() != null) {
            // The lantern is right-aligned in the left column: lx0 = lx + 146 - 72 = lx + 74.
            int lx0 = lx + lw - LANTERN_W;
            // Fond repeint sous la lanterne pour masquer la fin de l'en-tête Réputation.
            g.fill(lx0 - 3, repHeaderY, lx + lw, repHeaderY + 10, Hud.PLATE_DARK);
            MentorSection.drawLantern(g, font, lx0, repHeaderY - 1, MentorClient.flames());
            if (mouseX >= lx0 && mouseX < lx + lw
                    && mouseY >= repHeaderY - 1 && mouseY < repHeaderY + 9) {
                lanternTip = LANTERN_TIP[MentorClient.flames()];
            }
        }

        // ── Colonne droite : badges ──
        //
        // Le total affiché est la somme des compteurs, pas le nombre de badges distincts.
        int rx = x + 166;
        int rw = 144;
        int total = 0;
        for (int n : c.badgeCounts()) total += n;
        yy = section(g, rx, y + 52, rw, "Badges  (" + total + ")");
        List<Component> hoveredBadge = null;
        // At most 18 tiles. Six columns at a 24 px pitch fill exactly rw = 144, and each 22 px
        // tile leaves a 2 px gap.
        int n = Math.min(18, c.badgeIds().size());   // 6×3 : au-delà, on le DIT
        for (int i = 0; i < n; i++) {
            int bx = rx + (i % 6) * 24;
            int by = yy + (i / 6) * 24;
            boolean hov = mouseX >= bx && mouseX < bx + 22 && mouseY >= by && mouseY < by + 22;
            com.solvinix.client.chat.PlayerCardRenderer.badgeTile(g, font, c.badgeIds().get(i),
                    c.badgeCounts().get(i), bx, by, hov, accent);
            if (hov) hoveredBadge = BadgeIcons.tooltip(c.badgeIds().get(i), c.badgeCounts().get(i));
        }
        if (n == 0) {
            g.drawString(font, "Aucun badge pour l'instant", rx, yy, Hud.TEXT_DARK, false);
        } else {
            // Rounds up: 7 badges give 2 rows, so the hint sits 50 px below yy.
            int rows = (n + 5) / 6;
            // With 20 badges, 18 show and the hint reads "+2 autres".
            String more = c.badgeIds().size() > n ? "+" + (c.badgeIds().size() - n) + " autres  \u00B7  " : "";
            g.drawString(font, more + "Survole un badge", rx, yy + rows * 24 + 2, Hud.TEXT_DARK, false);
        }

        // ── Bas : époux ──
        if (!c.spouse().isEmpty()) {
            g.drawString(font, Ui.ellipsize(font, com.solvinix.client.chat.PlayerCardRenderer.marriedLabel(c), rw),
                    rx, y + 149, LIKE, false);
            g.drawString(font, com.solvinix.client.chat.PlayerCardRenderer.marriedSince(c),
                    rx, y + 159, Hud.TEXT_DARK, false);
        }

        renderButtons(g, c, mouseX, mouseY);

        // A badge tooltip wins over the lantern tooltip. Both are drawn last, so they sit above
        // the footer.
        if (hoveredBadge != null) g.renderComponentTooltip(font, hoveredBadge, mouseX, mouseY);
        else if (lanternTip != null) g.renderComponentTooltip(font, lanternTip, mouseX, mouseY);
    }

    /** Soi-même, ce bouton ouvre la CARTE. Même zone, autre nom. */
    private String writeLabel() { return isSelf() ? CARD : WRITE; }

    /**
     * 5 px padding each side; the label is drawn at bx + 5.
     */
    private int writeW() { return font.width(writeLabel()) + 10; }

    /**
     * Bouton "Écrire" en haut à droite du panneau, au-dessus des pastilles.
     */
    private void renderWrite(GuiGraphics g, int mouseX, int mouseY) {
        int w = writeW();
        // Right edge 6 px inside the panel, shared with the tabs and the chip row limit.
        int bx = left() + PW - 6 - w;
        int by = top() + WRITE_Y;
        boolean hov = mouseX >= bx && mouseX < bx + w && mouseY >= by && mouseY < by + WRITE_H;
        g.fill(bx, by, bx + w, by + WRITE_H, hov ? Hud.PANEL_HI : Hud.PANEL);
        Hud.frame(g, bx, by, bx + w, by + WRITE_H, hov ? accent : Hud.STEEL_DARK);
        g.drawString(font, writeLabel(), bx + 5, by + 2, hov ? Hud.TEXT_WHITE : Hud.TEXT_GRAY, false);
    }

    /** Un clic sur le bouton envoie la commande de lettre au joueur, ou ouvre sa propre carte. */
    private boolean clickWrite(double mouseX, double mouseY) {
        if (minecraft == null || minecraft.player == null) return false;
        int w = writeW();
        int bx = left() + PW - 6 - w;
        int by = top() + WRITE_Y;
        // Half-open bounds, the same test as the hover check in renderWrite().
        if (mouseX < bx || mouseX >= bx + w || mouseY < by || mouseY >= by + WRITE_H) return false;
        if (isSelf()) {
            // Soi-même : même geste, même zone — mais l'action est d'ouvrir sa carte.
            CosmeticsScreen.openCard();
            return true;
        }
        // The letter goes to the card's name when known, otherwise to fallbackName.
        minecraft.player.connection.sendCommand("rank lettre " + name(PlayerCards.get(uuid)));
        return true;
    }

    /** {x, largeur} de l'onglet {@code i}. Droite à gauche : "Personnage" se tient au bord, et
     *  "Profil" s'accroche à sa gauche. */
    private int[] tabBox(int i) {
        // Offsets are relative to the panel's left edge. The sheet tab ends at PW - 6, and the
        // profile tab sits 3 px to its left.
        int w1 = font.width(TAB_LABELS[1]) + 12;
        int w0 = font.width(TAB_LABELS[0]) + 12;
        int x1 = (PW - 6) - w1;
        return i == TAB_SHEET ? new int[]{x1, w1} : new int[]{x1 - 3 - w0, w0};
    }

    /** Les onglets, en haut à droite du panneau. */
    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        int x = left();
        int y = top() + TAB_Y;
        for (int i = 0; i < TAB_LABELS.length; i++) {
            int[] b = tabBox(i);
            int bx = x + b[0];
            boolean sel = tab == i;
            boolean hov = mouseX >= bx && mouseX < bx + b[1] && mouseY >= y && mouseY < y + TAB_H;
            g.fill(bx, y, bx + b[1], y + TAB_H, sel ? Hud.darken(accent, 0.6f) : (hov ? Hud.PANEL_HI : Hud.PANEL));
            Hud.frame(g, bx, y, bx + b[1], y + TAB_H, sel ? accent : Hud.STEEL_DARK);
            g.drawString(font, TAB_LABELS[i], bx + 6, y + 3, sel ? Hud.TEXT_WHITE : Hud.TEXT_GRAY, false);
        }
    }

    private boolean clickTab(double mouseX, double mouseY) {
        int x = left();
        int y = top() + TAB_Y;
        if (mouseY < y || mouseY >= y + TAB_H) return false;
        for (int i = 0; i < TAB_LABELS.length; i++) {
            int[] b = tabBox(i);
            if (mouseX >= x + b[0] && mouseX < x + b[0] + b[1]) {
                // Switching tabs reruns init() so the editor's widgets come and go. Clicking the
                // current tab is consumed without a rebuild.
                if (tab != i) { tab = i; rebuildWidgets(); }
                return true;
            }
        }
        return false;
    }

    /** Infobulle de la feuille sous la souris, ou {@code null}. */
    @Nullable private String sheetTip;

    /** L'onglet PERSONNAGE : la feuille, puis le pied, puis l'infobulle éventuelle. */
    private void renderSheet(GuiGraphics g, PlayerCardPacket c, int mouseX, int mouseY) {
        // In editing mode the editor draws itself. Otherwise the read-only view draws, including
        // on one's own sheet while the editor is still null.
        sheetTip = editing()
                ? editor.render(g, font, mouseX, mouseY)
                : view().render(g, font, left(), top(), PW, c.titleId(), mouseX, mouseY);
        renderButtons(g, c, mouseX, mouseY);
        if (sheetTip != null) g.renderTooltip(font, Component.literal(sheetTip), mouseX, mouseY);
    }

    /** En-tête de section ; renvoie l'y où commence le contenu de la section. */
    private int section(GuiGraphics g, int x, int y, int w, String label) {
        return com.solvinix.client.chat.PlayerCardRenderer.section(
                g, font, x, y, w, label.toUpperCase(java.util.Locale.ROOT), accent);
    }

    // ─── Pied ────────────────────────────────────────────────────────────────────

    // Positions et largeurs des boutons du pied : Message, Like, Tp, Demander tp, Fermer.
    private static final int[] BX = {10, 63, 138, 191, 264};
    private static final int[] BW = {48,  70,  48,  68,  46};

    // L'éditeur n'offre que deux boutons : Enregistrer, et le même Fermer.
    private static final int   SAVE_X = 10;
    private static final int   SAVE_W = 96;

    /**
     * 16 px buttons at PH - 22 end 6 px above the panel bottom.
     */
    private int buttonsY() { return top() + PH - 22; }

    private void renderEditorButtons(GuiGraphics g, int mouseX, int mouseY) {
        int x = left();
        int by = buttonsY();
        g.fill(x + 1, by - 5, x + PW - 1, by - 4, Hud.STEEL_DARK);

        // The save button shows as disabled until the editor reports ready.
        boolean ready = editor.ready();
        Ui.button(g, font, x + SAVE_X, by, SAVE_W, 16, "Enregistrer",
                ready ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, mouseX, mouseY);
        Ui.button(g, font, x + BX[4], by, BW[4], 16, "Fermer", Ui.Kind.SECONDARY, mouseX, mouseY);

        PersonaOptionsPacket r = editor.result();
        String info = r != null ? (r.ok() ? "\u2714 " : "\u2718 ") + r.result() : editor.idleHint();
        int color = r != null ? (r.ok() ? 0xFF6FE36F : 0xFFFF7A7A) : Hud.TEXT_DARK;
        g.drawString(font, Ui.ellipsize(font, info, PW - 20), x + 10, by - 16, color, false);
    }

    private void renderButtons(GuiGraphics g, @Nullable PlayerCardPacket c, int mouseX, int mouseY) {
        if (editing()) { renderEditorButtons(g, mouseX, mouseY); return; }

        int x = left();
        int by = buttonsY();
        // Le filet qui sépare le corps du pied.
        g.fill(x + 1, by - 5, x + PW - 1, by - 4, Hud.STEEL_DARK);

        String name = name(c);
        String info = null;
        boolean bad = false;

        PlayerActionUi.Btn[] b = {
                PlayerActionUi.message(uuid, name, c),
                PlayerActionUi.like(uuid, name),
                PlayerActionUi.teleport(uuid, name, c, false),
                PlayerActionUi.teleport(uuid, name, c, true)
        };
        for (int i = 0; i < b.length; i++) {
            // The like button, index 1, has its own drawing so the heart fits. Every call returns
            // whether it is hovered.
            boolean hov = i == 1
                    ? PlayerActionUi.drawLike(g, font, x + BX[i], by, BW[i], 16, b[i], "", mouseX, mouseY)
                    : PlayerActionUi.drawAction(g, font, x + BX[i], by, BW[i], 16, b[i], mouseX, mouseY);
            // A hovered disabled button shows its reason in red.
            if (hov) { info = b[i].info(); bad = !b[i].enabled(); }
        }
        Ui.button(g, font, x + BX[4], by, BW[4], 16, "Fermer", Ui.Kind.SECONDARY, mouseX, mouseY);

        // Le cœur qui s'élève sur le bouton après un like.
        PlayerActionUi.heartPop(g, x + BX[1] + BW[1] / 2, by, likedAt);

        int color = bad ? 0xFFFF7A7A : Hud.TEXT_GRAY;

        // Au-dessus du pied : l'info du bouton survolé, sinon le dernier résultat, sinon les
        // likes restants.
        if (info == null) {
            PlayerActions.Result r = PlayerActions.result(uuid);
            if (r != null) {
                info = (r.ok() ? "\u2714 " : "\u2718 ") + r.text();
                color = r.ok() ? 0xFF6FE36F : 0xFFFF7A7A;
            } else if (!isSelf()) {
                String left = PlayerActionUi.likesLeftLabel(PlayerActions.get(uuid));
                info = left.isEmpty() ? null : "Likes restants aujourd'hui : " + left;
                color = Hud.TEXT_DARK;
            }
        }
        if (info != null) g.drawString(font, Ui.ellipsize(font, info, PW - 20), x + 10, by - 16, color, false);
    }

    // ─── Entrées ─────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Tabs and the write button come first, and only for the left button, so the sheet and the
        // footer never see those clicks.
        if (button == 0 && (clickTab(mx, my) || clickWrite(mx, my))) return true;
        if (tab == TAB_SHEET && sheetClicked(mx, my, button)) return true;   // la feuille d'abord :
        if (button == 0 && !editing()) {                   // sinon le pied rattraperait ses boutons
            int x = left();
            int by = buttonsY();
            // Outside the footer row, clicks go to the widgets. hit() tests only x, so this row
            // check must come first.
            if (my < by || my > by + 16) return super.mouseClicked(mx, my, button);

            PlayerCardPacket c = PlayerCards.get(uuid);
            String name = name(c);
            // A click on a disabled button is still consumed, so it never falls through to
            // widgets.
            if (hit(mx, x, 0)) { if (PlayerActionUi.message(uuid, name, c).enabled())
                minecraft.setScreen(new ChatScreen("/msg " + name + " ")); return true; }
            // The heart animation starts only when PlayerActions.like() returns true.
            if (hit(mx, x, 1)) { if (PlayerActionUi.like(uuid, name).enabled() && PlayerActions.like(uuid))
                likedAt = System.currentTimeMillis(); return true; }
            // Indices 2 and 3 share the teleport action; index 3 is the request variant.
            if (hit(mx, x, 2) || hit(mx, x, 3)) { boolean here = hit(mx, x, 3);
                if (PlayerActionUi.teleport(uuid, name, c, here).enabled()) PlayerActions.teleport(uuid, here); return true; }
            if (hit(mx, x, 4)) { onClose(); return true; }
        }
        return super.mouseClicked(mx, my, button);
    }

    /** Les clics DE LA FEUILLE : ses boutons, puis la vue ou l'éditeur lui-même. */
    private boolean sheetClicked(double mx, double my, int button) {
        // On a read-only sheet only the left button reaches the view, and the footer is left to
        // mouseClicked().
        if (!editing()) return button == 0 && view().mouseClicked(mx, my);

        int x = left();
        int by = buttonsY();
        // Save and Close are tested before the editor, so those footer clicks never reach it.
        if (button == 0 && my >= by && my <= by + 16) {
            if (mx >= x + SAVE_X && mx <= x + SAVE_X + SAVE_W) { editor.save(); return true; }
            if (hit(mx, x, 4)) { onClose(); return true; }
        }
        // Once the editor takes the click, the screen's focused widget is cleared.
        if (editor.mouseClicked(font, mx, my, button)) { setFocused(null); return true; }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // L'éditeur défile avant l'écran.
        if (editing() && editor.mouseScrolled(mx, my, dy)) return true;
        return super.mouseScrolled(mx, my, dx, dy);
    }

    /**
     * Inclusive on both ends, unlike the half-open hover tests, so a click on the right edge still
     * counts.
     */
    private static boolean hit(double mx, int x, int i) {
        return mx >= x + BX[i] && mx <= x + BX[i] + BW[i];
    }

    // ─── Accès rapide ────────────────────────────────────────────────────────────

    /** Ouvre le profil de {@code uuid} au-dessus de l'écran courant. */
    public static void open(UUID uuid, String name) {
        Minecraft mc = Minecraft.getInstance();
        // The current screen becomes the parent that onClose() returns to. The veil is opaque
        // here, unlike over().
        mc.setScreen(new PlayerProfileScreen(uuid, name, mc.screen));
    }

    /**
     * Déduit le nom d'un joueur du texte de survol d'un composant du chat : on ne garde que la
     * première ligne. Repli {@code "?"} si rien n'est survolé.
     */
    public static String nameFromHover(@Nullable Component hover) {
        // Keeps only the first line, trimmed: "name\nmore" gives "name". A hover text with no
        // newline is used whole.
        if (hover == null) return "?";
        String s = hover.getString();
        int nl = s.indexOf('\n');
        return (nl >= 0 ? s.substring(0, nl) : s).trim();
    }
}
