/*
 * Draws the Effects page of the HUD, where the player chooses visual effects and sees them on a
 * live preview. A chip row picks one of nine tabs. Layer tabs (trail, ground, body, kill, action)
 * show a style list and a right panel with preview, modes, palette and buttons. The settings,
 * colors and plate tabs show one list beside a look panel, and the card tab hands off to
 * ProfileCardPage. Each render clears and rebuilds a list of clickable rectangles and hover
 * fields; the preview reads those fields in the same frame, and mouseClicked walks the rectangles
 * from the last frame. Equip and color choices go to the server as a SetCosmeticPacket built from
 * the rectangle's kind and value.
 */
package com.solvinix.client;

import com.solvinix.client.fx.FxPalette;
import com.solvinix.client.fx.FxPreview;
import com.solvinix.client.fx.FxTestMode;
import com.solvinix.config.GradeDefinition;
import com.solvinix.data.Cosmetics;
import com.solvinix.network.SetCosmeticPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Onglet Effets : choisis tes effets (apercu sur ton personnage), reglages, couleurs, plaque.
 */
public class CosmeticsScreen extends Screen {
    private record Hit(int x1, int y1, int x2, int y2, String kind, String value) {}
    /**
     * Cleared at the start of every render and refilled while drawing, so clicks always match what
     * was last drawn. When rectangles overlap, mouseClicked uses the first one added.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * While the overlay is open, render passes -1 as the mouse position so nothing on the page
     * reacts to hover. Every input handler offers the event to the overlay first.
     */
    private final HelpOverlay help = new HelpOverlay();
    private static final String HELP_LABEL = "\u2754"; // ❔
    /**
     * Set during render from the header layout and read back by mouseClicked, which uses a fixed
     * height of 14 for the button's clickable area.
     */
    private int helpX, helpY, helpW;

    // Onglets internes ("couches").
    private static final int CAT_TOGGLES = 0, CAT_COLORS = 1, CAT_TRAIL = 2, CAT_GROUND = 3,
            CAT_BODY = 4, CAT_KILL = 5, CAT_ACTION = 6, CAT_PLATE = 7, CAT_CARD = 8;
    /**
     * Built fresh by styles() on each call. The phase is the phase needed to unlock the style, and
     * unlocked also accounts for per-player unlocks.
     */
    private record Style(String id, String label, int phase, boolean unlocked) {}

    /** Ouvre directement l'onglet Carte. */
    public static void openCard() {
        // The static category is set before the page is requested, so the next render of this
        // screen goes straight into the card branch.
        category = CAT_CARD;
        ClientRankData.openHudPage(1); // le menu Effets (page 1) s'ouvre sur la carte
    }

    /**
     * Nine labels, one per category constant, laid out as chips in render. A chip's index is the
     * category it selects.
     */
    private static final String[] CATS = {"Reglages", "Couleurs", "Trainee", "Aura de sol",
            "Corps", "Coup final", "Mouvements", "Plaque", "Carte"};
    /** Cle cote serveur pour chaque couche equipable (null = pas une couche style). */
    private static final String[] LAYER_KIND = {null, null, "trail", "ground", "body", "kill", "action", null, null};
    /** Description de chaque couche (bloc d'aide). */
    private static final String[] LAYER_DESC = {null, null,
            "Suit tes deplacements et s'efface derriere toi.",
            "Autour de toi, en permanence.",
            "Porte autour de toi : aureole, bouclier, notes, vapeur, cage...",
            "A chaque kill : monstre, animal, joueur.",
            "Saut, atterrissage, sprint, plongeon.", null, null};
    /** Modes disponibles par couche. */
    private static final String[][] MODE_LABELS = {null, null,
            {"Immobile", "Marche", "Course"}, {"Immobile", "Marche"},
            {"Immobile", "Marche"}, {"Monstre", "Animal", "Joueur"},
            {"Tout", "Sprint", "Saut", "Atterrissage", "Plongeon", "Repos"}, null, null};

    // Etat persistant (survit au changement d'onglet).
    private static int category = CAT_TOGGLES;
    /**
     * Only the layer indices (2 to 6) are ever written, by pick. The array is static and never
     * reset, so a previewed id outlives the screen. When it no longer names a style in the list,
     * renderLayer falls back to the equipped style.
     */
    private static final String[] previewIds = new String[CATS.length]; // null = style equipe
    private static final int[] modes = {0, 0, 1, 0, 0, 0, 0, 0, 0};

    /**
     * Draws, scrolls and handles clicks for the card tab; render, mouseScrolled and mouseClicked
     * hand off to it whenever category is CAT_CARD.
     */
    private final ProfileCardPage cardPage = new ProfileCardPage();
    /**
     * bar scrolls the left column on every tab except the card tab. panelBar scrolls only the
     * right panel of layer tabs, and both offsets go back to 0 when the tab changes.
     */
    private final ScrollBar bar = new ScrollBar();
    private final ScrollBar panelBar = new ScrollBar();

    /**
     * Holds 44 until the first render sets the real value. mouseClicked ignores hit rectangles for
     * clicks above bodyTop or below bodyBottom.
     */
    private int bodyTop = 44, bodyBottom;
    /**
     * The value Integer.MAX_VALUE means there is no right panel, as on the card tab or when there
     * is no player, so mouseScrolled sends every wheel event to the left bar.
     */
    private int panelX = Integer.MAX_VALUE;
    /**
     * The vertical band currently shown inside a scissor region, updated before each clipped area.
     * addHit clips rectangles to it, inBand limits hover to it, and drawStage skips a preview that
     * shows fewer than 4 pixels of it.
     */
    private int bandTop, bandBottom;
    /**
     * Chip rectangles from the last render; mouseClicked tests them with Ui.chipAt.
     */
    private int[][] chipLayout;
    /**
     * The last tipAt call whose rectangle holds the mouse wins. The tooltip is drawn after all the
     * page content.
     */
    private String tip;

    // Apercu partage.
    private static float stageYaw = 0f;
    private boolean draggingStage = false;
    private double lastDragX;
    /**
     * pick compares these with a new click to spot a double click: the same id again within 350
     * ms.
     */
    private long lastPickMs;
    private String lastPickId;

    // Apercu de survol (sans "Appliquer") : modifie le mannequin en direct.
    private String hoverToggle;     // reglage survole : "glow" | "particles" | "animname" | "bodyaura"
    private String hoverGem;         // gemme survolee
    /**
     * Like the other hover fields, cleared at the start of each render and filled by renderPlate.
     * renderLookPanel copies it into the nameplate preview.
     */
    private String hoverEmblem;
    private int hoverAura = -2;      // couleur (aura/halo) survolee, -2 = aucune
    private int[] hoverAnim;        // palette du nom anime survolee

    private static final int SW = 22, SH = 18;   // pastille de couleur
    private static final int PSW = 16, PSH = 14; // petite pastille (palette par couche)
    private static final int PGAP = 3;
    /**
     * styleRow moves down by ROW_H + ROW_GAP = 20 per row. drawToggle uses its own height of 20,
     * so it moves down 22 per row.
     */
    private static final int ROW_H = 18, ROW_GAP = 2;
    /**
     * GOLD tints event-exclusive styles and PREMIUM tints premium ones, in both row accents and
     * badges.
     */
    private static final int GOLD = 0xFFFFC23A, PREMIUM = 0xFFC77DFF;
    /**
     * A label's index is the rate value: it is sent as the "fxrate" hit value, and getPlayerFxRate
     * is used as the selected chip index.
     */
    private static final String[] RATE_LABELS = {"Discret", "Calme", "Normal", "Intense", "Deluge"};

    public CosmeticsScreen() {
        super(Component.literal("Cosmetiques"));
    }

    /**
     * Returning false means opening this page does not pause a single-player game.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Left empty so the base class draws nothing of its own behind the page.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) { /* le fond est dessine par Hud.renderBackdrop */ }

    /**
     * Any reported phase below 1 counts as phase 1. For example, a phase of 0 still meets a
     * requirement of phase 1.
     */
    private int ownPhase() {
        return Math.max(1, ClientRankData.getOwnCosmeticPhase());
    }

    /**
     * True only for categories 2 to 6 (trail, ground, body, kill, action), the ones with a
     * server-side layer key.
     */
    private static boolean isLayer(int cat) { return LAYER_KIND[cat] != null; }

    /**
     * Each frame resets the hit list, tooltip and hover fields, then draws the header and chips.
     * It then chooses one of three body layouts: card, layer, or single list with look panel.
     * Hover fields are filled while the list is drawn, and the preview is drawn later in the same
     * frame, so hovering shows on the mannequin at once. The help overlay is drawn last, on top,
     * with the real mouse position.
     */
    @Override
    public void render(GuiGraphics g, int realMouseX, int realMouseY, float pt) {
        // Souris "gelee" tant que l'aide est ouverte.
        int mouseX = help.isOpen() ? -1 : realMouseX, mouseY = help.isOpen() ? -1 : realMouseY;
        hits.clear();
        tip = null;
        // The value -2 for hoverAura means "no color hovered". Any value of 0 or more is a real
        // color, which is why 0 can't serve as the marker.
        hoverEmblem = null; hoverGem = null; hoverToggle = null; hoverAura = -2; hoverAnim = null;

        Hud.renderBackdrop(this, g);
        // Page index 1 is this screen in the HUD tab strip; mouseClicked treats a click on tab 1
        // as a no-op.
        Hud.renderTabs(this, g, font, mouseX, mouseY, 1);

        int centerX = width / 2;
        // The content is centred and capped at 600 pixels wide. On a narrow screen, Hud's inner
        // bounds take over.
        int left = Math.max(Hud.innerLeft(this), centerX - 300);
        int right = Math.min(Hud.innerRight(this), centerX + 300);
        // "❔" en haut a droite, comme les autres menus.
        helpW = font.width(HELP_LABEL) + 12;
        helpX = right - helpW;
        helpY = Ui.contentTop(this) + 1;
        // The header text is bounded by helpX - 4, so it never runs under the help button drawn
        // next.
        int y = Ui.pageHeaderBare(g, font, left, Ui.contentTop(this), right - left,
                "Effets", "Choisis tes effets visuels et leurs couleurs, couche par couche.", helpX - 4);
        // headerButton returns whether the mouse is over the button, which is used here only to
        // set the tooltip.
        if (Ui.headerButton(g, font, helpX, helpY, helpW, HELP_LABEL, Ui.Kind.SECONDARY, mouseX, mouseY)) {
            tip = "Comment marchent les effets";
        }
        Ui.pageWell(g, this, y + 1);

        // Onglets (panneaux beveles).
        y += 5;
        chipLayout = Ui.layoutChips(font, CATS, left, y, right);
        Ui.chips(g, font, chipLayout, CATS, category, mouseX, mouseY);
        // The chips may wrap onto several lines, so the body starts below whatever height they
        // actually took.
        y += Ui.chipsHeight(chipLayout, y) + 6;

        bodyTop = y;
        bodyBottom = Ui.contentBottom(this);
        // Reset every frame so mouseScrolled sees no panel unless a branch below sets panelX
        // again.
        panelX = Integer.MAX_VALUE;

        UUID self = Minecraft.getInstance().player != null
                ? Minecraft.getInstance().player.getUUID() : null;
        // Without a local player there is no UUID to read cosmetics for. Only the chrome and the
        // help overlay are drawn, and the body stays empty.
        if (self == null) {
            Hud.renderHint(this, g, font);
            super.render(g, mouseX, mouseY, pt);
            help.render(g, font, this.width, this.height, realMouseX, realMouseY);
            return;
        }
        int phase = ownPhase();

        if (category == CAT_CARD) {
            String t = cardPage.render(g, font, left, bodyTop, right, bodyBottom, mouseX, mouseY);
            // A null from the card page leaves any tooltip already set by the header untouched.
            if (t != null) tip = t;
        } else if (isLayer(category)) {
            // --- Couche equipable : liste a gauche + panneau apercu/options a droite.
            int listW = Math.max(150, (right - left - 8) * 42 / 100);
            int listR = left + listW;
            panelX = listR + 8;
            renderLayer(g, self, phase, left, listR, panelX, right, mouseX, mouseY);
        } else {
            // --- Reglages / Couleurs / Plaque : colonne unique + panneau apercu a droite.
            int listW = Math.max(170, (right - left - 8) * 56 / 100);
            int listR = left + listW;
            panelX = listR + 10;

            // The left list is clipped exactly to the body, so hits and hover are limited to that
            // band.
            bandTop = bodyTop; bandBottom = bodyBottom;
            g.enableScissor(left, bodyTop, listR, bodyBottom);
            // Drawing starts above bodyTop by the scroll offset. Rows scrolled out of view are
            // still drawn but clipped by the scissor and by addHit.
            int yy = bodyTop - bar.offset;
            // Each renderer returns the y just below its content. The default branch covers
            // CAT_TOGGLES.
            yy = switch (category) {
                case CAT_COLORS -> renderColors(g, self, phase, left, listR, yy, mouseX, mouseY);
                case CAT_PLATE -> renderPlate(g, self, phase, left, listR, yy, mouseX, mouseY);
                default -> renderToggles(g, self, phase, left, listR, yy, mouseX, mouseY);
            };
            // Undoing the offset gives the full content height. Example: bodyTop 80, offset 30 and
            // final yy 300 give 250.
            int content = yy + bar.offset - bodyTop;
            g.disableScissor();
            bar.render(g, listR + 1, bodyTop, bodyBottom, content, mouseX, mouseY);

            // Drawn after the scissor is turned off, so the look panel is never clipped by the
            // list region.
            renderLookPanel(g, self, phase, panelX, right, mouseX, mouseY);
        }

        Hud.renderHint(this, g, font);
        super.render(g, mouseX, mouseY, pt);
        // The tooltip follows the frozen mouse position, so it disappears while help is open.
        if (tip != null) Hud.tooltip(g, font, tip, mouseX, mouseY);
        help.render(g, font, this.width, this.height, realMouseX, realMouseY);
    }

    // ------------------------------------------------------------------ Aide

    private static List<String> helpLines() {
        // The lines use section-sign formatting codes at their start. An empty string gives a
        // blank line between the three sections.
        List<String> l = new ArrayList<>();
        l.add("\u00A76LES COUCHES");
        l.add("\u00A7f\u2022 Tes effets se superposent par couche : "
                + "Trainee (suit tes pas), Aura de sol (autour de tes pieds), "
                + "Corps (aureole, bouclier, dome...), Coup final (a chaque kill) "
                + "et Mouvements (saut, sprint, atterrissage, plongeon).");
        l.add("\u00A7f\u2022 Clic sur un style : apercu sur ton personnage (meme verrouille). "
                + "\u00A7eEquiper\u00A7f le porte, un double-clic aussi. "
                + "\u00A7eTester en jeu\u00A7f ferme la page pour l'essayer en vrai. "
                + "\u00A7eRetirer\u00A7f l'enleve.");
        l.add("\u00A7f\u2022 Fais glisser l'apercu a la souris pour tourner autour.");
        l.add("");
        l.add("\u00A76REGLAGES, COULEURS, PLAQUE");
        l.add("\u00A7f\u2022 Reglages : active ou coupe le halo de prestige, les effets, le nom anime et l'aura corps.");
        l.add("\u00A7f\u2022 Couleurs : la teinte du halo, de l'aura corps et les variations du nom anime. "
                + "Chaque couche a aussi sa propre palette sous son bouton Equiper.");
        l.add("\u00A7f\u2022 Plaque : la gemme et l'embleme affiches a cote de ton nom au-dessus de ta tete.");
        l.add("\u00A7f\u2022 Carte : le fond, le cadre et la couleur de ta carte de profil, "
                + "vus par tous (profil, survol du pseudo).");
        l.add("\u00A7f\u2022 Survoler une option l'essaie sur le mannequin, meme verrouillee.");
        l.add("");
        l.add("\u00A76DEBLOCAGE");
        l.add("\u00A7f\u2022 \uD83D\uDD12 phase N : le style se debloque quand tu atteins cette "
                + "phase de grade (onglet Progression). Les VIP ont tout le catalogue.");
        l.add("\u00A7f\u2022 \uD83C\uDFC6 evenement : style exclusif, gagne pendant un evenement.");
        l.add("\u00A7d\u2022 \u2666 premium : style de la Caisse Prestige, uniquement avec des Super clefs.");
        return l;
    }

    // ------------------------------------------------------------------ Reglages

    private int renderToggles(GuiGraphics g, UUID self, int phase, int left, int right,
                              int y, int mx, int my) {
        // Each toggle gets lockPhase equal to the phase it needs while the player is below that
        // phase, and 0 once reached. Glow needs 3, body aura 5 and the animated name 8; particles
        // are never locked. Example: at phase 4 glow gets 0, body aura 5 and animated name 8.
        y = Ui.section(g, font, left, y, right - left, "Activer / couper");
        y = drawToggle(g, left, right, y, "Halo de prestige", ClientRankData.getPlayerGlow(self),
                "glow", phase < 3 ? 3 : 0, mx, my);
        y = drawToggle(g, left, right, y, "Effets (trainee + aura de sol + actions)",
                ClientRankData.getPlayerParticles(self), "particles", 0, mx, my);
        y = drawToggle(g, left, right, y, "Nom anime (arc-en-ciel)", ClientRankData.getPlayerAnimatedName(self),
                "animname", phase < 8 ? 8 : 0, mx, my);
        y = drawToggle(g, left, right, y, "Aura corps (lueur coloree)", ClientRankData.getPlayerBodyAura(self),
                "bodyaura", phase < 5 ? 5 : 0, mx, my);
        y += 4;
        y += Ui.hintWrapped(g, font, left, y, right - left, "Survole un reglage pour voir l'effet sur l'apercu.");
        return y + 6;
    }

    // ------------------------------------------------------------------ Couleurs

    private int renderColors(GuiGraphics g, UUID self, int phase, int left, int right,
                             int y, int mx, int my) {
        y = Ui.section(g, font, left, y, right - left, "Couleur du halo & de l'aura corps");
        y += Ui.hintWrapped(g, font, left, y, right - left,
                "Couleur par defaut de tes effets. Iridescent = arc-en-ciel.") + 2;
        // A negative value means "use the grade color", which is shown by framing the G swatch.
        int curAura = ClientRankData.getPlayerAura(self);
        int sx = left;
        Hud.bevel(g, sx, y, sx + SW, y + SH, Hud.PANEL, Hud.PANEL_HI, Hud.PANEL_LO);
        g.drawString(font, "G", sx + SW / 2 - font.width("G") / 2, y + 5, Hud.TEXT_WHITE, false);
        if (curAura < 0) Hud.frame(g, sx, y, sx + SW, y + SH, Hud.accent());
        // The grade swatch always gets a hit with value "grade"; it has no phase lock.
        addHit(sx, y, sx + SW, y + SH, "aura", "grade");
        tipAt(sx, y, sx + SW, y + SH, "Couleur du grade", mx, my);
        // Hovering G previews the actual grade color, worked out on the client by gradeColor.
        if (hovering(sx, y, sx + SW, y + SH, mx, my)) hoverAura = gradeColor(self);
        sx += SW + 4;
        for (Cosmetics.AuraColor a : Cosmetics.auras()) {
            // Wraps to a new line when the next swatch would pass the right edge; each line is SH
            // + 4 tall.
            if (sx + SW > right) { sx = left; y += SH + 4; }
            boolean unlocked = a.phase() <= phase;
            drawColorSwatch(g, sx, y, SW, SH, a, unlocked, unlocked && curAura == a.color(), false);
            // A locked color is still drawn and still shows a tooltip with its phase, but it gets
            // no hit, so clicking it sends nothing.
            if (unlocked) addHit(sx, y, sx + SW, y + SH, "aura", a.id());
            tipAt(sx, y, sx + SW, y + SH, a.displayName() + (unlocked ? "" : "  (\uD83D\uDD12 phase " + a.phase() + ")"), mx, my);
            // Hovering works even for locked colors, so any color can be tried on the preview
            // before it is unlocked.
            if (hovering(sx, y, sx + SW, y + SH, mx, my)) hoverAura = a.color();
            sx += SW + 4;
        }
        y += SH + 10;

        // Below phase 8 the swatches are still drawn and can be hover-previewed, but none of them
        // gets a hit.
        boolean animUnlocked = phase >= 8;
        y = Ui.section(g, font, left, y, right - left, "Variations du nom anime");
        if (!animUnlocked) {
            y += Ui.hintWrapped(g, font, left, y, right - left,
                    "\uD83D\uDD12 Debloque en phase 8 (apercu possible).") + 2;
        }
        int[] palette = ClientRankData.getPlayerAnimatedColors(self);
        // An empty palette means full rainbow mode rather than "no colors".
        boolean rainbow = palette.length == 0;
        int asx = left;
        drawRainbowSwatch(g, asx, y, SW, SH, rainbow && animUnlocked);
        if (animUnlocked) addHit(asx, y, asx + SW, y + SH, "animcolor", "__rgb__");
        tipAt(asx, y, asx + SW, y + SH, "Arc-en-ciel RGB complet", mx, my);
        // An empty array tells the nameplate preview to use the full rainbow.
        if (hovering(asx, y, asx + SW, y + SH, mx, my)) hoverAnim = new int[0];
        asx += SW + 4;
        for (Cosmetics.AuraColor a : Cosmetics.auras()) {
            if (asx + SW > right) { asx = left; y += SH + 4; }
            // Drawn as unlocked whatever the phase; the check mark shows whether the color is
            // already in the cycle.
            drawColorSwatch(g, asx, y, SW, SH, a, true, false, containsColor(palette, a.color()));
            if (animUnlocked) addHit(asx, y, asx + SW, y + SH, "animcolor", a.id());
            tipAt(asx, y, asx + SW, y + SH, a.displayName(), mx, my);
            // Hover previews the palette as it would be after clicking: the color is removed if
            // present, or added if there is room.
            if (hovering(asx, y, asx + SW, y + SH, mx, my)) hoverAnim = toggled(palette, a.color());
            asx += SW + 4;
        }
        y += SH + 4;
        y += Ui.hintWrapped(g, font, left, y, right - left, rainbow
                ? "Mode arc-en-ciel RGB complet (coche des couleurs pour varier)."
                : "Cycle entre " + palette.length + " couleur(s) \u2014 re-coche pour retirer.");
        return y + 6;
    }

    // ------------------------------------------------------------------ Plaque

    private int renderPlate(GuiGraphics g, UUID self, int phase, int left, int right,
                            int y, int mx, int my) {
        y = Ui.section(g, font, left, y, right - left, "Gemmes (symbole du grade, plaque de nom)");
        String curGem = ClientRankData.getPlayerGem(self);
        for (Cosmetics.GemStyle gs : Cosmetics.gems()) {
            boolean unlocked = gs.phase() <= phase;
            // A gem with an empty symbol has no text to preview. It gets a blank prefix, and
            // RankIcons.drawPhase paints the phase icon into the prefix slot after the row is
            // drawn.
            boolean emblem = gs.symbol().isEmpty();
            String preview = emblem ? " " : Cosmetics.gemString(gs.id(), Math.max(phase, 1));
            // Tested with the same y the row is about to use, before styleRow moves y down.
            if (hovering(left, y, right, y + ROW_H, mx, my)) hoverGem = gs.id();
            boolean eq = gs.id().equals(curGem);
            // Saved because styleRow returns the next row's y, while the icon must go on this row.
            int rowY = y;
            // For plate rows, selected and equipped are the same flag. anyClick is false, so
            // locked gems get no hit.
            y = styleRow(g, left, right, y, preview, gs.displayName(), unlocked, eq, eq,
                    gs.phase(), "gem", gs.id(), false, mx, my);
            if (emblem) RankIcons.drawPhase(g, Math.max(phase, 1), left + 6, rowY + 4, 9);
        }

        y += 6;
        y = Ui.section(g, font, left, y, right - left, "Embleme (remplace la gemme a gauche du nom)");
        String curEmblem = ClientRankData.getPlayerEmblem(self);
        for (Cosmetics.Emblem em : Cosmetics.emblems()) {
            boolean unlocked = em.phase() <= phase;
            if (hovering(left, y, right, y + ROW_H, mx, my)) hoverEmblem = em.id();
            boolean eq = em.id().equals(curEmblem);
            // An emblem with an empty symbol gets a null prefix, so its label starts at the left
            // padding with no icon gap.
            y = styleRow(g, left, right, y, em.symbol().isEmpty() ? null : em.symbol(),
                    em.displayName(), unlocked, eq, eq, em.phase(), "emblem", em.id(), false, mx, my);
        }
        y += 4;
        y += Ui.hintWrapped(g, font, left, y, right - left, "Un seul symbole de grade : "
                + "l'embleme s'il est choisi, sinon la gemme (staff / VIP : symbole sur la 2e ligne). "
                + "Survole pour essayer, clique pour equiper.");
        return y + 6;
    }

    // ------------------------------------------------------------------ Panneau apercu (reglages/couleurs/plaque)

    /** Panneau de droite fixe : apercu du perso, a jour des survols. */
    private void renderLookPanel(GuiGraphics g, UUID self, int phase, int px1, int px2,
                                 int mx, int my) {
        Ui.panel(g, px1, bodyTop, px2, bodyBottom);
        int ix = px1 + 6;
        int iw = px2 - px1 - 12;
        int y = Ui.section(g, font, ix, bodyTop + 6, iw, "Apercu");
        // The preview needs more than 60 pixels between the section title and the 20 pixel hint
        // line. Otherwise only a message saying it is hidden is shown.
        int hintH = 20;
        int stageBottom = bodyBottom - 6 - hintH;
        if (stageBottom - y > 60) {
            FxPreview.Spec spec = lookSpec(self, phase);
            NameplateRenderer.Preview pv = new NameplateRenderer.Preview();
            pv.gem = hoverGem;
            pv.emblem = hoverEmblem;
            // Only a hovered color overrides the nameplate color, since -2 means nothing is
            // hovered.
            if (hoverAura >= 0) pv.aura = hoverAura;
            // Hovering a toggle previews the opposite of its current state, so the player sees
            // what the click would do.
            if ("glow".equals(hoverToggle)) pv.glow = !ClientRankData.getPlayerGlow(self);
            if ("animname".equals(hoverToggle)) pv.animated = !ClientRankData.getPlayerAnimatedName(self);
            // Hovering an animated-name color forces the animated name on, even when it is
            // switched off.
            if (hoverAnim != null) { pv.animated = true; pv.animColors = hoverAnim; }
            drawStage(g, ix, y, ix + iw, stageBottom, spec, pv);
            // On this panel the overlay has no title or badge. The bottom line reads "Essai" only
            // while some option is hovered.
            stageOverlay(g, ix, y, ix + iw, stageBottom, null, null, 0, hoverHintLabel());
            // Added straight to the list rather than through addHit, so it is not clipped. The
            // stage already lies within bodyTop to bodyBottom.
            hits.add(new Hit(ix, y, ix + iw, stageBottom, "@stage", ""));
        }
        Ui.hintWrapped(g, font, ix, bodyBottom - 6 - hintH + 3, iw, stageBottom - y > 60
                ? "Ton apparence actuelle. Glisse pour tourner."
                : "Apercu masque : GUI trop petit.");
    }

    /**
     * Non-null whenever any hover field is set, which marks the preview as a try-on rather than
     * the current look.
     */
    private String hoverHintLabel() {
        if (hoverGem != null || hoverEmblem != null || hoverAura >= 0
                || hoverAnim != null || hoverToggle != null) return "Essai";
        return null;
    }

    /** Apercu du joueur local : nameplate + effets reglages. */
    private FxPreview.Spec lookSpec(UUID self, int phase) {
        // Builds the look preview from the stored settings, with the current hover state applied
        // on top.
        FxPreview.Spec s = new FxPreview.Spec();
        s.phase = phase;
        s.userYaw = stageYaw;
        s.fxRate = ClientRankData.getPlayerFxRate(self);
        boolean particles = ClientRankData.getPlayerParticles(self);
        if ("particles".equals(hoverToggle)) particles = !particles;
        // A hovered color replaces the stored aura. When the stored raw color equals 0xFF6AD5,
        // base becomes the current rainbowNow() color instead.
        int raw = hoverAura >= 0 ? hoverAura : baseColor(self);
        int base = raw == 0xFF6AD5 ? rainbowNow() : raw;
        // With particles off, the trail, ground and body fields are left unset. Hovering the
        // particles toggle flips this flag for the preview only.
        if (particles) {
            s.trail = Cosmetics.resolveTrail(ClientRankData.getPlayerTrail(self), phase);
            // Fireworks trails get the raw color rather than the cycling one, matching the
            // one-shot rule in layerSpec.
            s.trailPal = palette(CAT_TRAIL, self, isFireworks(s.trail) ? raw : base);
            s.ground = Cosmetics.resolveGround(ClientRankData.getPlayerGround(self), phase);
            s.groundPal = palette(CAT_GROUND, self, base);
            s.body = Cosmetics.resolveBody(ClientRankData.getPlayerBody(self), phase);
            s.bodyPal = palette(CAT_BODY, self, base);
        }
        // motion is 0, with the turntable on, only when the trail is the string "none"; in every
        // other case the mannequin moves.
        s.motion = "none".equals(s.trail) ? 0 : 1;
        s.turntable = s.motion == 0;
        // Body aura shows only at phase 5 and above. Hovering its toggle previews the flipped
        // stored flag, with no phase check.
        boolean aura = ClientRankData.getPlayerBodyAura(self) && phase >= 5;
        if ("bodyaura".equals(hoverToggle)) aura = !ClientRankData.getPlayerBodyAura(self);
        // Hovering a color on the colors tab also sets the glow color, so the choice is visible
        // even when body aura is off.
        if (aura || (hoverAura >= 0 && category == CAT_COLORS)) s.glowColor = base;
        return s;
    }

    // ------------------------------------------------------------------ Couche equipable

    private void renderLayer(GuiGraphics g, UUID self, int phase, int left, int listR,
                             int px1, int px2, int mx, int my) {
        // Picks the layer's server key, its style list and the equipped id. shown is the previewed
        // style if it is in the list, otherwise the equipped one; both may be null.
        String kind = LAYER_KIND[category];
        List<Style> list = styles(category, phase);
        String cur = currentId(category, self);
        Style equipped = null, shown = null;
        String pid = previewIds[category] != null ? previewIds[category] : cur;
        for (Style s : list) {
            if (s.id().equals(cur)) equipped = s;
            if (s.id().equals(pid)) shown = s;
        }
        // shown stays null only when neither the previewed nor the equipped id matches an entry.
        if (shown == null) shown = equipped; // repli sur ce qui est equipe

        // --- Liste de gauche : toujours visible ---
        bandTop = bodyTop; bandBottom = bodyBottom;
        g.enableScissor(left, bodyTop, listR, bodyBottom);
        int y = bodyTop - bar.offset;
        for (Style s : list) {
            // anyClick is true, so every row, locked or not, gets a "@pick" hit and can be
            // previewed. The identity comparisons work because shown and equipped come from this
            // same list.
            y = styleRow(g, left, listR, y, null, s.label(), s.unlocked(),
                    s == shown, s == equipped, s.phase(), "@pick", s.id(), true, mx, my);
        }
        y += 4;
        y += Ui.hintWrapped(g, font, left, y, listR - left, "Clic : apercu. Double-clic : equiper.");
        int content = y + bar.offset - bodyTop;
        g.disableScissor();
        bar.render(g, listR + 1, bodyTop, bodyBottom, content, mx, my);

        // --- Panneau de droite : apercu en haut, details/actions sous ---
        Ui.panel(g, px1, bodyTop, px2, bodyBottom);
        int ix = px1 + 6;
        // The extra 4 pixels leave room for panelBar, drawn at px2 - 5.
        int iw = px2 - px1 - 12 - 4; // -4 : ascenseur
        // The panel band is 1 pixel inside its border, so the scrolled content, hits and hover
        // stop short of the frame.
        bandTop = bodyTop + 1; bandBottom = bodyBottom - 1;
        g.enableScissor(px1 + 1, bandTop, px2 - 1, bandBottom);
        int top = bodyTop + 6;
        y = top - panelBar.offset;

        // Treated as "no effect" when nothing is shown or the shown id is "none"; the modes and
        // palette are then hidden and the test button is disabled.
        boolean none = shown == null || shown.id().equals("none");
        String previewStyle = shown == null ? "none" : shown.id();
        // The "auto" trail is previewed as the best trail for the current phase, and that resolved
        // id is also what "Tester en jeu" plays.
        if (category == CAT_TRAIL && "auto".equals(previewStyle)) {
            previewStyle = Cosmetics.bestTrail(phase);
        }

        // Apercu (toujours une vraie simulation : c'est ce que reglent la couleur et le mode).
        int stageH = Math.max(100, Math.min(170, (bodyBottom - bodyTop) * 50 / 100));
        FxPreview.Spec spec = layerSpec(self, phase, previewStyle);
        NameplateRenderer.Preview pv = new NameplateRenderer.Preview();
        pv.hidden = true; // joueur cache : on ne voit que l'effet
        drawStage(g, ix, y, ix + iw, y + stageH, spec, pv);
        String badge = null;
        int badgeCol = 0;
        // For a locked style the badge shows the most specific reason: premium, then
        // event-exclusive, then phase. The equipped badge appears only for an unlocked style that
        // is the one equipped.
        boolean shownPremium = shown != null && Cosmetics.isPremium(kind, shown.id());
        if (shown != null && !shown.unlocked()) {
            badge = shownPremium ? "\u2666 verrouille"
                    : Cosmetics.isExclusive(shown.phase()) ? "\uD83C\uDFC6 verrouille" : "\uD83D\uDD12 verrouille";
            badgeCol = shownPremium ? PREMIUM : Cosmetics.isExclusive(shown.phase()) ? GOLD : Hud.TEXT_GRAY;
        } else if (shown != null && shown == equipped) {
            badge = "\u2714 equipe"; badgeCol = 0xFF6FE36F;
        }
        // The action tab shows FxPreview.demoLabel under the preview. The kill tab shows the
        // chosen target mode when a style is shown; other tabs show nothing.
        String bottom = category == CAT_ACTION ? FxPreview.demoLabel
                : category == CAT_KILL && !none ? "Sur : " + MODE_LABELS[CAT_KILL][modes[CAT_KILL]] : null;
        stageOverlay(g, ix, y, ix + iw, y + stageH, none ? "Aucun effet" : shown.label(), badge, badgeCol, bottom);
        // Goes through addHit because the panel scrolls, so the stage's hit is clipped to the band
        // like the rest of the panel.
        addHit(ix, y, ix + iw, y + stageH, "@stage", "");
        y += stageH + 4;

        // Modes de la couche.
        String[] ml = MODE_LABELS[category];
        if (ml != null && !none) {
            int[][] lay = Ui.layoutChips(font, ml, ix, y, ix + iw);
            boolean inBand = my >= bandTop && my <= bandBottom;
            // Mouse coordinates outside the band are replaced by -1, so chips scrolled under the
            // panel edge don't light up.
            Ui.chips(g, font, lay, ml, modes[category], inBand ? mx : -1, inBand ? my : -1);
            for (int i = 0; i < lay.length; i++) {
                int[] c = lay[i];
                // Each chip's hit is 13 pixels tall and carries its index, which mouseClicked
                // writes into modes[category].
                addHit(c[0], c[1], c[0] + c[2], c[1] + 13, "@mode", String.valueOf(i));
            }
            y += Ui.chipsHeight(lay, y) + 6;
        }

        // Actions : Equiper / Tester en jeu (partagent la ligne).
        if (shown != null) {
            boolean isEquipped = shown == equipped;
            String eqLabel = isEquipped ? "\u2714 Equipe" : "Equiper";
            String testLabel = "Tester en jeu";
            int tw = font.width(testLabel) + 14;
            // The equip button gets the width left after the test button and a 4 pixel gap, but
            // never less than its label plus 16. Example: iw = 200 and tw = 80 give max(label +
            // 16, 116).
            int ew = Math.max(font.width(eqLabel) + 16, iw - tw - 4);
            // Equip is active only for an unlocked style that isn't equipped. Its hit has the
            // layer key as kind, so a click sends that key and the style id to the server.
            Ui.Kind ek = !isEquipped && shown.unlocked() ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED;
            boolean inBand = my >= bandTop && my <= bandBottom;
            Ui.button(g, font, ix, y, ew, 16, eqLabel, ek, inBand ? mx : -1, my);
            if (ek == Ui.Kind.PRIMARY) addHit(ix, y, ix + ew, y + 16, kind, shown.id());
            int tx = ix + ew + 4;
            Ui.Kind tk = none ? Ui.Kind.DISABLED : Ui.Kind.SECONDARY;
            Ui.button(g, font, tx, y, ix + iw - tx, 16, testLabel, tk, inBand ? mx : -1, my);
            if (tk == Ui.Kind.SECONDARY) {
                // Carries previewStyle rather than shown.id(), so "auto" is tested as the trail it
                // resolves to.
                addHit(tx, y, ix + iw, y + 16, "@test", previewStyle);
                tipAt(tx, y, ix + iw, y + 16, "Ferme le menu et joue l'effet autour de toi"
                        + " pendant 6 s (vue a la 3e personne).", mx, my);
            }
            y += ROW_H;
            if (!shown.unlocked()) {
                // The reason line uses the same premium, then exclusive, then phase order as the
                // badge above.
                String why = shownPremium
                        ? "\u2666 Premium : uniquement dans la Caisse Prestige (Super clefs, Boutique > Caisse Prestige)."
                        : Cosmetics.isExclusive(shown.phase())
                        ? "\uD83C\uDFC6 Exclusif evenement : se gagne en participant aux evenements."
                        : "\uD83D\uDD12 Debloque en phase " + shown.phase() + " (tu es en phase " + phase + ").";
                y += Ui.hintWrapped(g, font, ix, y, iw, why);
            }
            y += 6;
        }

        // Couleurs (palette de la couche).
        if (!none) {
            y = Ui.section(g, font, ix, y, iw, "Couleurs");
            // The kind is the layer key plus "color", for example "trailcolor", so each layer's
            // palette clicks go to the server under its own kind.
            y = drawPalette(g, ix, y, ix + iw, phase, kind + "color", colorsOf(category, self),
                    rainbowOf(category, self), paletteHint(category, previewStyle), mx, my);
            y += 6;

            // Cadence des fusees (trainees feu d'artifice).
            if (category == CAT_TRAIL && (previewStyle.equals("artifices")
                    || previewStyle.equals("mega_artifices"))) {
                y = Ui.section(g, font, ix, y, iw, "Cadence des fusees");
                int[][] rateLayout = Ui.layoutChips(font, RATE_LABELS, ix, y, ix + iw);
                boolean inBand = my >= bandTop && my <= bandBottom;
                Ui.chips(g, font, rateLayout, RATE_LABELS, ClientRankData.getPlayerFxRate(self),
                        inBand ? mx : -1, inBand ? my : -1);
                for (int i = 0; i < rateLayout.length; i++) {
                    int[] c = rateLayout[i];
                    addHit(c[0], c[1], c[0] + c[2], c[1] + 13, "fxrate", String.valueOf(i));
                }
                y += Ui.chipsHeight(rateLayout, y) + 6;
            }
        }

        // Retirer / description.
        boolean hasNone = false;
        for (Style s : list) if (s.id().equals("none")) hasNone = true;
        boolean equippedNone = equipped == null || equipped.id().equals("none");
        // Shown only when the layer offers a "none" style and something else is equipped.
        // equippedNone being false also guarantees equipped is not null on the next line.
        if (hasNone && !equippedNone) {
            String rl = "Retirer (" + equipped.label() + ")";
            int bw = Math.min(iw, font.width(rl) + 24);
            Ui.button(g, font, ix, y, bw, 16, Ui.ellipsize(font, rl, bw - 8), Ui.Kind.DANGER, inBand(my) ? mx : -1, my);
            // Removing sends the layer key with value "none", the same message as equipping the
            // "none" style.
            addHit(ix, y, ix + bw, y + 16, kind, "none");
            y += 20;
        }
        y += 4;
        y += Ui.hintWrapped(g, font, ix, y, iw, LAYER_DESC[category]);

        // The content height is measured from the band top, plus a 6 pixel bottom margin, and is
        // then passed to panelBar.
        int panelContent = y + panelBar.offset - bandTop + 6;
        g.disableScissor();
        panelBar.render(g, px2 - 5, bandTop, bandBottom, panelContent, mx, my);
    }

    // ================================================================== Apercu partage

    /** Spec d'apercu pour la couche courante et le style previsualise. */
    private FxPreview.Spec layerSpec(UUID self, int phase, String style) {
        // Builds the preview for one layer in isolation: only the field for the current category
        // is filled, so the other layers stay empty.
        FxPreview.Spec s = new FxPreview.Spec();
        s.phase = phase;
        s.userYaw = stageYaw;
        s.fxRate = ClientRankData.getPlayerFxRate(self);
        // Effets ponctuels (coup final, mouvements, artifices) : couleur de base
        // gardee telle quelle au lieu de l'arc-en-ciel anime.
        int raw = baseColor(self);
        // Kill and action effects, and fireworks trails, keep the raw color. For all other effects
        // a raw 0xFF6AD5 is replaced by the current rainbowNow() color.
        boolean oneShot = category == CAT_KILL || category == CAT_ACTION
                || (category == CAT_TRAIL && isFireworks(style));
        int base = raw == 0xFF6AD5 && !oneShot ? rainbowNow() : raw;
        FxPalette pal = palette(category, self, base);
        int mode = modes[category];
        switch (category) {
            case CAT_TRAIL -> {
                s.trail = style; s.trailPal = pal;
                // Trail modes map directly: Immobile 0 to motion 0, Course 2 to motion 2, and
                // everything else to 1.
                s.motion = mode == 0 ? 0 : mode == 2 ? 2 : 1;
            }
            case CAT_GROUND -> {
                s.ground = style; s.groundPal = pal;
                // Ground and body use motion 1 only for Marche. The turntable is forced on so
                // these effects can be seen from every side.
                s.motion = mode == 1 ? 1 : 0;
                s.turntable = true;
            }
            case CAT_BODY -> {
                s.body = style; s.bodyPal = pal;
                s.motion = mode == 1 ? 1 : 0;
                s.turntable = true;
            }
            case CAT_KILL -> {
                // A "none" kill style becomes null, while the other layers keep the string.
                s.kill = "none".equals(style) ? null : style; s.killPal = pal;
                // The kill target mode is clamped to 0 through 2, the three entries of its mode
                // list.
                s.killCategory = Math.max(0, Math.min(2, mode));
            }
            case CAT_ACTION -> {
                s.action = style; s.actionPal = pal;
                // Mode 0 ("Tout") becomes -1; each later mode becomes its index minus one. For
                // example, Saut at mode 2 becomes demo 1.
                s.actionDemo = mode <= 0 ? -1 : mode - 1;
            }
            default -> { }
        }
        return s;
    }

    /** Cadre la viewport, puis y dessine le mannequin 3D. */
    private void drawStage(GuiGraphics g, int x1, int y1, int x2, int y2,
                           FxPreview.Spec spec, NameplateRenderer.Preview pv) {
        // Only the part of the stage inside the current band counts. If fewer than 4 pixels are
        // visible, the frame and 3D preview are skipped entirely.
        int vy1 = Math.max(y1, bandTop), vy2 = Math.min(y2, bandBottom);
        if (vy2 - vy1 < 4) return;
        Hud.bevel(g, x1 - 1, y1 - 1, x2 + 1, y2 + 1, Hud.PANEL_LO, Hud.STEEL_DARK, Hud.PANEL_HI);
        // The nameplate preview is set only around this call. The finally block clears it even if
        // rendering throws, so later nameplates aren't drawn with the page's overrides.
        NameplateRenderer.setPreview(pv);
        try {
            FxPreview.render(g, x1, y1, x2, y2, spec);
        } finally {
            NameplateRenderer.setPreview(null);
        }
    }

    /** Titre, badge et legendes dessines par-dessus l'apercu. */
    private void stageOverlay(GuiGraphics g, int x1, int y1, int x2, int y2,
                              String title, String badge, int badgeCol, String bottom) {
        g.pose().pushPose();
        g.pose().translate(0, 0, 350); // au-dessus du quad 3D
        if (title != null) {
            // The title is shortened to leave 80 pixels of the width for the badge on the same
            // line.
            g.drawString(font, Ui.ellipsize(font, title, x2 - x1 - 80), x1 + 4, y1 + 4, Hud.TEXT_WHITE, true);
        }
        if (badge != null) {
            Ui.badge(g, font, x2 - 3, y1 + 3, badge, badgeCol);
        }
        if (bottom != null) {
            g.drawString(font, bottom, x1 + 4, y2 - 12, Hud.accentSoft(), true);
        }
        // The drag hint is always drawn in the bottom right, so on the action tab it shares the
        // bottom line with the caption on the left.
        String drag = "\u27F2 glisser";
        g.drawString(font, drag, x2 - 4 - font.width(drag), y2 - 12, Hud.TEXT_DARK, false);
        g.pose().popPose();
    }

    // ------------------------------------------------------------------ Palette par couche

    /** Catalogue de styles de la couche courante, dans l'ordre d'affichage. */
    private List<Style> styles(int cat, int phase) {
        // Returns the given category's catalogue in the order of Cosmetics, each entry checked
        // with Cosmetics.canSelect using its phase, the player's phase and a per-player unlock key
        // such as "ground:" plus the id. Categories that are not layers give an empty list.
        List<Style> out = new ArrayList<>();
        switch (cat) {
            case CAT_TRAIL -> {
                for (Cosmetics.Trail t : Cosmetics.trails()) {
                    // "none" and "auto" can always be selected and skip the canSelect check.
                    boolean free = t.id().equals("none") || t.id().equals("auto");
                    boolean unlocked = free || Cosmetics.canSelect(t.phase(), phase,
                            ClientRankData.hasOwnUnlock("trail:" + t.id()));
                    String label = t.displayName();
                    if (t.id().equals("auto")) {
                        // The "auto" label adds the name of the trail it currently resolves to,
                        // which changes as the phase rises.
                        label = label + "  (" + Cosmetics.trailById(Cosmetics.bestTrail(phase)).displayName() + ")";
                    }
                    out.add(new Style(t.id(), label, t.phase(), unlocked));
                }
            }
            case CAT_GROUND -> {
                for (Cosmetics.Ground gr : Cosmetics.grounds()) {
                    out.add(new Style(gr.id(), gr.displayName(), gr.phase(),
                            Cosmetics.canSelect(gr.phase(), phase, ClientRankData.hasOwnUnlock("ground:" + gr.id()))));
                }
            }
            case CAT_BODY -> {
                for (Cosmetics.Body b : Cosmetics.bodies()) {
                    out.add(new Style(b.id(), b.displayName(), b.phase(),
                            Cosmetics.canSelect(b.phase(), phase, ClientRankData.hasOwnUnlock("body:" + b.id()))));
                }
            }
            case CAT_KILL -> {
                for (Cosmetics.Kill k : Cosmetics.kills()) {
                    out.add(new Style(k.id(), k.displayName(), k.phase(),
                            Cosmetics.canSelect(k.phase(), phase, ClientRankData.hasOwnUnlock("kill:" + k.id()))));
                }
            }
            case CAT_ACTION -> {
                for (Cosmetics.Action a : Cosmetics.actions()) {
                    out.add(new Style(a.id(), a.displayName(), a.phase(),
                            Cosmetics.canSelect(a.phase(), phase, ClientRankData.hasOwnUnlock("action:" + a.id()))));
                }
            }
            default -> { }
        }
        return out;
    }

    private static String currentId(int cat, UUID self) {
        return switch (cat) {
            case CAT_TRAIL -> ClientRankData.getPlayerTrail(self);
            case CAT_GROUND -> ClientRankData.getPlayerGround(self);
            case CAT_BODY -> ClientRankData.getPlayerBody(self);
            case CAT_KILL -> ClientRankData.getPlayerKill(self);
            case CAT_ACTION -> ClientRankData.getPlayerAction(self);
            // Categories that are not layers give an empty string, which matches no style id.
            default -> "";
        };
    }

    private static int[] colorsOf(int cat, UUID self) {
        return switch (cat) {
            case CAT_TRAIL -> ClientRankData.getPlayerTrailColors(self);
            case CAT_GROUND -> ClientRankData.getPlayerGroundColors(self);
            case CAT_BODY -> ClientRankData.getPlayerBodyColors(self);
            case CAT_KILL -> ClientRankData.getPlayerKillColors(self);
            // Any other category falls through to the action colors. Callers only pass layer
            // categories here.
            default -> ClientRankData.getPlayerActionColors(self);
        };
    }

    private static boolean rainbowOf(int cat, UUID self) {
        return switch (cat) {
            case CAT_TRAIL -> ClientRankData.getPlayerTrailRainbow(self);
            case CAT_GROUND -> ClientRankData.getPlayerGroundRainbow(self);
            case CAT_BODY -> ClientRankData.getPlayerBodyRainbow(self);
            case CAT_KILL -> ClientRankData.getPlayerKillRainbow(self);
            // As in colorsOf, any other category reads the action flag.
            default -> ClientRankData.getPlayerActionRainbow(self);
        };
    }

    private static FxPalette palette(int cat, UUID self, int base) {
        // Combines a base color with the layer's stored colors and rainbow flag; the result is
        // used by both lookSpec and layerSpec.
        return new FxPalette(base, colorsOf(cat, self), rainbowOf(cat, self));
    }

    /** Couleur de base de l'apercu : aura choisie, sinon blanc. */
    private static int baseColor(UUID self) {
        int c = ClientRankData.auraColorOfPlayer(self);
        // A negative color means no aura is chosen, which gives white. Otherwise the alpha byte is
        // masked off: 0x80FF0000 becomes 0xFF0000.
        return c < 0 ? 0xFFFFFF : c & 0xFFFFFF;
    }

    /** Couleur du grade courant. */
    private static int gradeColor(UUID self) {
        int gi = ClientRankData.getPlayerGrade(self);
        List<GradeDefinition> grades = ClientRankData.getGrades();
        // An out-of-range grade index or an empty grade list gives white instead of throwing.
        return gi >= 0 && gi < grades.size() ? grades.get(gi).color() & 0xFFFFFF : 0xFFFFFF;
    }

    /** Couleur actuelle de l'arc-en-ciel (cycle temporel). */
    private static int rainbowNow() {
        // The hue is millis / 50 * 0.008, so it grows by 0.16 each second, with saturation 0.8 and
        // value 1.
        return Cosmetics.hsv((Util.getMillis() / 50f) * 0.008f, 0.8f, 1f);
    }

    private static boolean isFireworks(String trail) {
        return "artifices".equals(trail) || "mega_artifices".equals(trail);
    }

    /** Ajoute/retire une couleur dans une palette (cycle de couleurs). */
    private static int[] toggled(int[] palette, int color) {
        // Removes every entry equal to the masked color. When none matched and fewer than 6
        // remain, the color is appended. Example: toggling B in [A, B] gives [A], toggling C gives
        // [A, B, C], and adding to a full palette of 6 changes nothing.
        int c = color & 0xFFFFFF;
        java.util.List<Integer> out = new java.util.ArrayList<>();
        boolean had = false;
        for (int p : palette) {
            if (p == c) had = true;
            else out.add(p);
        }
        if (!had && out.size() < 6) out.add(c);
        int[] r = new int[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    private static String paletteHint(int cat, String styleId) {
        return switch (cat) {
            // Only the "etendard" trail uses its colors as stripes; every other trail spreads them
            // as a gradient along its length.
            case CAT_TRAIL -> styleId.equals("etendard") ? "rayures du drapeau" : "degrade le long de la trainee";
            case CAT_GROUND -> "une couleur par element (anneaux, orbes, rayons)";
            case CAT_BODY -> "une couleur par arete / cote / rayon";
            case CAT_KILL -> "couleurs de l'explosion / des ames / du sceau";
            default -> "remplace la couleur signature du style";
        };
    }

    // ------------------------------------------------------------------ Dessin des lignes

    /** Ligne "style" bevelee (icone optionnelle, cadenas, badge equipe). */
    private int styleRow(GuiGraphics g, int x1, int x2, int y, String prefix, String label,
                         boolean unlocked, boolean selected, boolean equipped, int lockPhase,
                         String kind, String value, boolean anyClick, int mx, int my) {
        // The premium tint applies only to "@pick" rows on layer tabs; plate rows never count as
        // premium.
        boolean exclusive = Cosmetics.isExclusive(lockPhase);
        boolean premium = "@pick".equals(kind) && LAYER_KIND[category] != null
                && Cosmetics.isPremium(LAYER_KIND[category], value);
        // A locked row can still be hovered and clicked when anyClick is set, which is what allows
        // previewing locked styles.
        boolean clickable = unlocked || anyClick;
        boolean hov = clickable && inBand(my) && mx >= x1 && mx <= x2 && my >= y && my <= y + ROW_H;
        Ui.row(g, x1, y, x2, y + ROW_H, selected, hov, premium ? PREMIUM : exclusive ? GOLD : 0);
        int bw = 0;
        // Only one badge is drawn. Its priority is equipped, then premium (a short mark if
        // unlocked, the full word if not), then the event or phase lock for a locked row. bw keeps
        // the badge width so the label stops short of it.
        if (equipped) {
            bw = Ui.badge(g, font, x2 - 6 + 2, y + 4, "\u2714 equipe", 0xFF6FE36F);
        } else if (premium) {
            bw = Ui.badge(g, font, x2 - 6 + 2, y + 4,
                    unlocked ? "\u2666" : "\u2666 premium", PREMIUM);
        } else if (!unlocked) {
            bw = Ui.badge(g, font, x2 - 6 + 2, y + 4,
                    exclusive ? "\uD83C\uDFC6 evenement" : "\uD83D\uDD12 phase " + lockPhase,
                    exclusive ? GOLD : Hud.TEXT_GRAY);
        }
        int lx = x1 + 6;
        if (prefix != null) {
            g.drawString(font, prefix, lx, y + 5, unlocked ? Hud.accent() : Hud.TEXT_DARK, false);
            // The prefix reserves at least 24 pixels, so labels line up whether the symbol is
            // narrow or wide.
            lx += Math.max(font.width(prefix) + 8, 24);
        }
        // The label may use the width from its start up to 4 pixels before the badge, and 6 pixels
        // inside the right edge.
        int maxW = x2 - 6 - bw - 4 - lx;
        g.drawString(font, Ui.ellipsize(font, label, maxW), lx, y + 5,
                unlocked ? Hud.TEXT_WHITE : selected ? Hud.TEXT_GRAY : Hud.TEXT_DARK, false);
        if (clickable) addHit(x1, y, x2, y + ROW_H, kind, value);
        return y + ROW_H + ROW_GAP;
    }

    /** Reglage ON/OFF : le bouton <b>affiche l'etat actuel</b> (Activer / Couper). */
    private int drawToggle(GuiGraphics g, int left, int right, int y, String label, boolean on,
                           String kind, int lockPhase, int mx, int my) {
        int h = 20;
        boolean locked = lockPhase > 0;
        // A locked toggle that is on stays clickable, so it can always be turned off. A locked
        // toggle that is off gets no hit.
        boolean clickable = on || !locked;
        // The hover preview ignores the lock, so locked settings can still be tried on the
        // mannequin.
        if (hovering(left, y, right, y + h, mx, my)) hoverToggle = kind;
        boolean hov = clickable && inBand(my) && mx >= left && mx <= right && my >= y && my <= y + h;
        Ui.row(g, left, y, right, y + h, false, hov, on ? 0xFF6FE36F : 0);
        // Cote droit : bouton d'action + etat.
        int bw = 56;
        int bx = right - 6 - bw;
        int by = y + 3;
        // The button offers the opposite action: Couper (danger) when on, Activer when off, or
        // disabled when off and locked.
        Ui.Kind k = on ? Ui.Kind.DANGER : (locked ? Ui.Kind.DISABLED : Ui.Kind.SECONDARY);
        Ui.button(g, font, bx, by, bw, 14, on ? "Couper" : "Activer", k, inBand(my) ? mx : -1, my);
        // rx moves left past the state badge or lock text, and the label is shortened to fit what
        // is left.
        int rx = bx - 4;
        if (on) {
            rx -= Ui.badge(g, font, rx, y + 4, "\u2714 actif", 0xFF6FE36F) + 4;
        } else if (locked) {
            String why = "\uD83D\uDD12 phase " + lockPhase;
            rx -= font.width(why);
            Ui.hint(g, font, rx, y + 6, why);
            rx -= 4;
        }
        g.drawString(font, Ui.ellipsize(font, label, rx - left - 6), left + 6, y + 6, Hud.TEXT_WHITE, false);
        // The hit's value is the requested new state, "off" or "on", and goes to the server under
        // the setting's kind.
        if (clickable) addHit(left, y, right, y + h, kind, on ? "off" : "on");
        return y + h + ROW_GAP;
    }

    // ------------------------------------------------------------------ Palette partagee (couches)

    /** Pastilles halo + couleurs dediees + arc-en-ciel ; retourne le Y apres. */
    private int drawPalette(GuiGraphics g, int x0, int y, int maxX, int phase, String kind,
                            int[] colors, boolean rainbow, String hint, int mx, int my) {
        int x = x0;
        // No colors and no rainbow means the layer follows the halo color; the H swatch is then
        // framed.
        boolean inherit = !rainbow && colors.length == 0;
        Hud.bevel(g, x, y, x + PSW, y + PSH, Hud.PANEL, Hud.PANEL_HI, Hud.PANEL_LO);
        g.drawString(font, "H", x + PSW / 2 - font.width("H") / 2, y + 3, Hud.TEXT_WHITE, false);
        if (inherit) Hud.frame(g, x, y, x + PSW, y + PSH, Hud.accent());
        // The H swatch always gets a hit, and "__aura__" tells the server to return to the halo
        // color.
        addHit(x, y, x + PSW, y + PSH, kind, "__aura__");
        tipAt(x, y, x + PSW, y + PSH, "Couleur du halo", mx, my);
        x += PSW + PGAP;
        for (Cosmetics.AuraColor a : Cosmetics.auras()) {
            // The rainbow aura entry is skipped here because the layer has its own rainbow swatch
            // at the end.
            if (a.id().equals("rainbow")) continue;
            if (x + PSW > maxX) { x = x0; y += PSH + PGAP; }
            boolean unlocked = a.phase() <= phase;
            // Checks are hidden while rainbow mode is on, even if colors are still stored.
            boolean on = !rainbow && containsColor(colors, a.color());
            drawColorSwatch(g, x, y, PSW, PSH, a, unlocked, false, on);
            if (unlocked) addHit(x, y, x + PSW, y + PSH, kind, a.id());
            tipAt(x, y, x + PSW, y + PSH, a.displayName() + (unlocked ? "" : "  (\uD83D\uDD12 phase " + a.phase() + ")"), mx, my);
            x += PSW + PGAP;
        }
        // The rainbow swatch wraps like the others so it never passes maxX.
        if (x + PSW > maxX) { x = x0; y += PSH + PGAP; }
        drawRainbowSwatch(g, x, y, PSW, PSH, rainbow);
        // The rainbow swatch always gets a hit with no phase check, sending "__rgb__" under the
        // palette's kind.
        addHit(x, y, x + PSW, y + PSH, kind, "__rgb__");
        tipAt(x, y, x + PSW, y + PSH, "Arc-en-ciel RGB", mx, my);
        y += PSH + 4;
        // The status line says which of the three modes is active; in custom mode it gives the
        // count and the layer's hint.
        String state = rainbow ? "Arc-en-ciel"
                : (colors.length == 0 ? "Couleur du halo" : colors.length + " couleur(s) : " + hint);
        return y + Ui.hintWrapped(g, font, x0, y, maxX - x0, state);
    }

    private void drawColorSwatch(GuiGraphics g, int x, int y, int w, int h, Cosmetics.AuraColor a,
                                 boolean unlocked, boolean selected, boolean checked) {
        // A locked swatch shows only its required phase on a dark plate and returns early, so
        // selected and checked have no effect on it.
        int col = unlocked ? 0xFF000000 | a.color() : Hud.PLATE_DARK;
        Hud.bevel(g, x, y, x + w, y + h, col, unlocked ? Hud.lighten(col, 0.3f) : Hud.STEEL_DARK, Hud.PANEL_LO);
        if (!unlocked) {
            String p = String.valueOf(a.phase());
            g.drawString(font, p, x + w / 2 - font.width(p) / 2, y + (h - 8) / 2, Hud.TEXT_DARK, false);
            return;
        }
        if (selected) Hud.frame(g, x, y, x + w, y + h, Hud.accent());
        if (checked) {
            Hud.frame(g, x, y, x + w, y + h, Hud.accent());
            g.drawString(font, "\u2714", x + w / 2 - font.width("\u2714") / 2, y + (h - 8) / 2, 0xFF103010, false);
        }
    }

    private void drawRainbowSwatch(GuiGraphics g, int x, int y, int w, int h, boolean active) {
        Hud.bevel(g, x, y, x + w, y + h, Hud.PANEL, Hud.PANEL_HI, Hud.PANEL_LO);
        // The sweep repeats every 3 seconds of system time. Each inner pixel column samples
        // animatedColor at its share of the width plus that shift.
        float shift = (System.currentTimeMillis() % 3000L) / 3000f;
        for (int i = 0; i < w - 2; i++) {
            int rgb = Cosmetics.animatedColor((float) i / (w - 2) + shift, null);
            g.fill(x + 1 + i, y + 1, x + 2 + i, y + h - 1, 0xFF000000 | rgb);
        }
        if (active) Hud.frame(g, x, y, x + w, y + h, Hud.accent());
    }

    private static boolean containsColor(int[] palette, int color) {
        // The color is masked to RGB before comparing, since stored palettes hold 24-bit values.
        for (int c : palette) if (c == (color & 0xFFFFFF)) return true;
        return false;
    }

    // ------------------------------------------------------------------ Utilitaires zone cliquable

    private boolean inBand(int my) { return my >= bandTop && my <= bandBottom; }

    /**
     * Hover needs the pointer in the current band as well as in the rectangle, so content scrolled
     * behind the clip never reacts.
     */
    private boolean hovering(int x1, int y1, int x2, int y2, int mx, int my) {
        return inBand(my) && mx >= x1 && mx <= x2 && my >= y1 && my <= y2;
    }

    private void addHit(int x1, int y1, int x2, int y2, String kind, String value) {
        // Rectangles fully outside the band are dropped, and the rest are clipped to it. Example:
        // with a band of 80 to 300, a row from 70 to 88 is stored as 80 to 88.
        if (y2 <= bandTop || y1 >= bandBottom) return;
        hits.add(new Hit(x1, Math.max(y1, bandTop), x2, Math.min(y2, bandBottom), kind, value));
    }

    private void tipAt(int x1, int y1, int x2, int y2, String text, int mx, int my) {
        if (inBand(my) && mx >= x1 && mx <= x2 && my >= y1 && my <= y2) tip = text;
    }

    // ------------------------------------------------------------------ Interaction

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Open help takes the wheel first. On the card tab, the card page decides whether the
        // event was used.
        if (help.mouseScrolled(sy)) return true;
        if (category == CAT_CARD) return cardPage.mouseScrolled(mx, my, sy);
        // Scrolling right of panelX moves panelBar only on layer tabs. On the single-list tabs the
        // look panel ignores the wheel, and the event is still reported as handled.
        if (mx >= panelX) {
            if (isLayer(category)) panelBar.scroll(sy, 14);
        } else {
            bar.scroll(sy, 14);
        }
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Handlers are checked in order: help, HUD tabs, the help button, chips, then the page
        // body.
        if (help.mouseClicked(mx, my, btn)) return true;
        int tab = Hud.tabAt(this, mx, my);
        if (tab >= 0) {
            // Clicking this page's own tab (1) is consumed without doing anything.
            if (tab != 1) ClientRankData.openHudPage(tab);
            return true;
        }
        if (btn == 0 && mx >= helpX && mx <= helpX + helpW && my >= helpY && my <= helpY + 14) {
            help.open("Effets : comment ca marche ?", helpLines());
            return true;
        }
        // A new tab resets both scroll offsets, because the old offsets measure different content.
        // Clicking the current chip changes nothing.
        int chip = Ui.chipAt(chipLayout, mx, my);
        if (chip >= 0) {
            if (chip != category) {
                category = chip;
                bar.offset = 0;
                panelBar.offset = 0;
            }
            return true;
        }
        if (category == CAT_CARD) {
            // A left click goes to the card page first; if the card page doesn't use it, the click
            // falls back to the base Screen.
            return btn == 0 && cardPage.mouseClicked(mx, my) || super.mouseClicked(mx, my, btn);
        }
        if (bar.mouseClicked(mx, my, btn)) return true;
        if (isLayer(category) && panelBar.mouseClicked(mx, my, btn)) return true;
        // Clicks above or below the body skip the hit list, which may still hold rectangles taken
        // from an unclipped stage.
        if (my < bodyTop || my > bodyBottom) return super.mouseClicked(mx, my, btn);

        for (Hit h : hits) {
            if (mx >= h.x1() && mx <= h.x2() && my >= h.y1() && my <= h.y2()) {
                switch (h.kind()) {
                    // Starting a drag on the preview records x so mouseDragged can turn it by the
                    // difference.
                    case "@stage" -> { draggingStage = true; lastDragX = mx; }
                    case "@mode" -> modes[category] = Integer.parseInt(h.value());
                    case "@pick" -> pick(h.value());
                    case "@test" -> {
                        // Essai "en live" : on ferme le menu et le monde joue l'effet
                        // autour de soi pendant quelques secondes.
                        String layer = LAYER_KIND[category];
                        onClose();
                        FxTestMode.start(layer, h.value());
                    }
                    // Every other kind (layer keys, "...color", "aura", "animcolor", "fxrate",
                    // "gem", "emblem" and the toggle names) goes to the server with its value.
                    default -> PacketDistributor.sendToServer(
                            new SetCosmeticPacket(h.kind(), h.value()));
                }
                return true;
            }
        }
        return super.mouseClicked(mx, my, btn);
    }

    /** Clic = apercu ; double-clic = equipe tout de suite (si debloque). */
    private void pick(String id) {
        long now = Util.getMillis();
        // A second click on the same id within 350 ms counts as a double click.
        boolean dbl = id.equals(lastPickId) && now - lastPickMs < 350L;
        // The preview is updated on every click, single or double.
        previewIds[category] = id;
        lastPickId = id;
        lastPickMs = now;
        if (!dbl) return;
        // A double click equips only when a fresh style list shows the id as unlocked; a locked
        // style just stays previewed.
        for (Style s : styles(category, ownPhase())) {
            if (s.id().equals(id) && s.unlocked()) {
                PacketDistributor.sendToServer(new SetCosmeticPacket(LAYER_KIND[category], id));
                return;
            }
        }
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (help.mouseDragged(mx, my, btn)) return true;
        if (draggingStage) {
            // Each pixel of horizontal drag adds 1.4 to the yaw; for example, 50 pixels turns the
            // preview by 70.
            stageYaw += (float) (mx - lastDragX) * 1.4f;
            lastDragX = mx;
            return true;
        }
        if (bar.mouseDragged(mx, my, btn)) return true;
        if (panelBar.mouseDragged(mx, my, btn)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (help.mouseReleased(btn)) return true;
        if (draggingStage) {
            draggingStage = false;
            return true;
        }
        // Both scrollbars are released before testing the results, so neither stays grabbed when
        // the other one reports the release.
        boolean a = bar.mouseReleased(btn), b = panelBar.mouseReleased(btn);
        if (a || b) return true;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        if (help.keyPressed(k)) return true;
        // The rank key moves on to the HUD page after this one instead of closing.
        if (RankKeyBindings.matchesRankKey(k, sc)) {
            ClientRankData.openHudPage(Hud.nextPage(1));
            return true;
        }
        // Key code 256 closes the screen directly.
        if (k == 256) { onClose(); return true; }
        return super.keyPressed(k, sc, mod);
    }
}
