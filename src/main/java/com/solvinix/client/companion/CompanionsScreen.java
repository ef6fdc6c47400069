/*
 * Draws and drives the companions page of the rank HUD. It shows the cosmetic crate line, the row
 * of companions that are out, the roam-radius slider and the filter chips above a scrollable grid
 * grouped by rarity, with a detail panel on the right showing an animated preview and the
 * companion's action button. Each render() call rebuilds the list of clickable Hit zones and sets
 * the single tooltip string. The mouse handlers then test clicks against the zones left by the
 * previous frame. Forge, summon, dismiss, rename and roam changes go to the server as
 * CompanionActionPacket. Roam changes use local display, a debounce and a hold window until the
 * server confirms the new value.
 */
package com.solvinix.client.companion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.CrateOddsText;
import com.solvinix.client.HelpOverlay;
import com.solvinix.client.Hud;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.armorskin.VoteCrateClient;
import com.solvinix.client.crate.CrateContentsScreen;
import com.solvinix.client.crate.NewBadges;
import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.crate.PhysicalCrateType;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.Companions;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.network.CompanionActionPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public class CompanionsScreen extends Screen {
    /** Id serveur de la caisse de cosmetiques. */
    private static final String CRATE = "caisse_cosmetiques";

    /**
     * The index into this array is the static filter value that visible() tests: 0 shows
     * everything, 1 shows only owned companions, 2 shows only companions that are out.
     */
    private static final String[] FILTERS = {"Tous", "Possedes", "Sortis"};
    /**
     * CRATE_H and ROAM_H are row heights in pixels. STRIP_H adds 14 px to one strip frame: 10 px
     * for the caption drawn above the frames, plus a margin below them.
     */
    private static final int CRATE_H = 18, ROAM_H = 12, STRIP_CELL = 32, STRIP_H = STRIP_CELL + 14;
    /** Libelles de la bande d'animation, mis en cache par mode. */
    private static final String[] STRIP_LABELS = new String[8];
    /**
     * Used both as the button label and to size the button, so the button's width follows the
     * label's width.
     */
    private static final String RENAME = "\u2714 Ok";

    /** Zone cliquable de l'ecran. */
    private record Hit(int x1, int y1, int x2, int y2, String kind, String value) {}

    /**
     * Cleared at the start of each render() and filled while drawing. mouseClicked() walks this
     * list in insertion order, so the first zone added that contains the point wins.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final ScrollBar bar = new ScrollBar();

    // Aide : le "?" du header ouvre le panneau ; souris neutralisee derriere.
    private final HelpOverlay help = new HelpOverlay();
    private static final String HELP_LABEL = "\u2754";

    /**
     * Static, so the selected companion and the chosen filter survive when the screen is closed
     * and reopened. render() replaces an unknown or null id before anything uses it.
     */
    private static String selected = null; // id du compagnon dans l'apercu
    private static int filter = 0;

    // geometrie : grille a gauche, 27 px par case
    private int left, right, listRight, listTop, listBottom, totalContentHeight, perRow = 10;
    /**
     * Each cell is 27 px apart but the drawn slot is 25 px, which leaves a 2 px gap that also
     * holds the double selection frame.
     */
    private static final int CELL = 27;
    /** Voile sombre des compagnons pas encore possedes. */
    private static final int LOCK_SHADE = 0xA8000000;

    /**
     * The detail panel's bounds. render() sets them from the header and grid geometry before
     * renderPreview() reads them.
     */
    private int panelX, panelTop, panelBottom;
    private boolean dragging = false;
    /**
     * Resolved once when the screen is constructed, and reused each frame to size the Contents
     * button.
     */
    private final String contentsLabel = Component.translatable("ranks.crate.hud.contents").getString();
    /** Largeur du tag "nouveau !" (pour son echelle quand il chevauche un slot). */
    private int newTagW = -1;

    /**
     * Added to the automatic spin angle. Drag handlers fold the current spin angle in and out of
     * this field so the model does not jump when a drag starts or ends.
     */
    private float yawOffset = 0.0F;

    // slider rayon de balade (entiers avec le serveur)
    private static final int ROAM_MIN = 10;
    /**
     * Slider track bounds recorded by renderRoam(). overRoam() and roamFromMouse() read them
     * during mouse events, so they always describe the last frame drawn.
     */
    private int roamX1, roamX2, roamY;
    private boolean roamDragging = false;
    /** Millis auquel envoyer le roam regle au molette (debounce). 0 = rien en attente. */
    private long roamPendingAt = 0;
    /** Tant que <= ce millis, on affiche le roamLocal envoye le temps que le serveur confirme. */
    private long roamHoldUntil = 0;

    /**
     * The one tooltip shown per frame. Every hover check may overwrite it, so the last writer in
     * draw order wins, and render() shows it after the widgets.
     */
    private String roamTip;

    // mode d'animation de l'apercu
    private static int previewMode = 0;
    /**
     * Mouse x at the previous drag event. Preview rotation uses the difference between events, not
     * the total drag distance.
     */
    private double lastDragX;

    private EditBox nameBox;
    /**
     * Id of the companion whose nickname was last loaded into nameBox. The box text is reset only
     * when the selection changes, so text the user is typing is not replaced every frame.
     */
    private String nameBoxFor = null;

    /**
     * Lets other code pre-select a companion before the screen opens. render() falls back to a
     * default if the id is unknown.
     */
    public static void select(String id) {
        selected = id;
    }

    public CompanionsScreen() {
        super(Component.literal("Compagnons"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty so the vanilla background is not drawn. render() paints its own backdrop through
     * Hud.renderBackdrop.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // fond vanilla ignore ici : le fond est dessine dans render()
    }

    @Override
    protected void init() {
        super.init();
        // The box starts at 0,0 and hidden. renderPreview() places it and shows it only for an
        // owned companion, so it is not clickable when it has no position.
        nameBox = new EditBox(font, 0, 0, 90, 14, Component.literal("Surnom"));
        nameBox.setMaxLength(16);
        nameBox.setHint(Component.literal("Surnom..."));
        addRenderableWidget(nameBox);
        nameBox.visible = false;
    }

    /**
     * Maps the locomotion mode to a short verb that the preview panel shows after the rarity name.
     */
    private static String rarityLabel(Companions.Locomotion m) {
        return switch (m) {
            case WALK -> "marche";
            case HOP -> "bondit";
            case FLY -> "vole";
            case FLOAT -> "flotte";
        };
    }

    @Override
    public void render(GuiGraphics g, int realMouseX, int realMouseY, float pt) {
        // Aide ouverte : la souris ne traverse pas.
        int mouseX = help.isOpen() ? -1 : realMouseX, mouseY = help.isOpen() ? -1 : realMouseY;
        // The mouse is forced to -1,-1 while help is open, so no hover test passes and no tooltip
        // appears behind the overlay.
        hits.clear();
        roamTip = null;
        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mouseX, mouseY, 5);

        UiTheme t = Themes.current();
        int x = Hud.innerLeft(this), w = Hud.innerWidth(this);
        // With 8 cells per row, listRight moves left by 54 px and the preview panel grows by that
        // much. With 10 cells, listRight is left + 284.
        perRow = Hud.small(this) ? 8 : 10; // moins de cases par ligne en petite fenetre
        left = x;
        listRight = x + perRow * CELL + 14;
        right = x + w;

        Set<String> owned = ClientRankData.getOwnCompanionsOwned();
        List<String> active = ClientRankData.getOwnActiveCompanions();
        // If the stored selection is unknown, the first active companion is used, else a fixed
        // default id, so renderPreview() nearly always has a companion to show.
        if (selected == null || Companions.byId(selected) == null)
            selected = !active.isEmpty() ? active.get(0) : "renard_roux";

        // en-tete + bouton "?" a droite du titre
        int qw = font.width(HELP_LABEL) + 12, qx = x + w - qw, qy = Ui.contentTop(this) + 1;
        // headerButton returns true on hover, which only sets the tooltip here. The click is
        // handled through the "help" hit below.
        if (Ui.headerButton(g, font, qx, qy, qw, HELP_LABEL, Ui.Kind.SECONDARY, mouseX, mouseY))
            roamTip = "Comment marchent les compagnons";
        hits.add(new Hit(qx, qy, qx + qw, qy + 14, "help", ""));
        int y = Ui.pageHeaderBare(g, font, x, Ui.contentTop(this), w, "Compagnons", "Tes compagnons te suivent partout. Jusqu'a 9 sortis.", qx - 4);
        panelX = listRight + 8;
        panelTop = y;
        panelBottom = Hud.innerBottom(this);
        // Each section helper takes the next free y and returns the y just below what it drew. The
        // small gaps between calls fix the vertical layout, and the grid takes whatever height is
        // left.
        y = renderCrates(g, t, y, mouseX, mouseY);
        y += 5;
        y = renderActive(g, t, y, active, mouseX, mouseY);
        y += 4;
        y = renderRoam(g, t, y, mouseX, mouseY);
        y += 3;
        y = renderFilters(g, y, mouseX, mouseY);
        y += 4;

        // grille de gauche, une section par rarete
        t.well(g, left, y, listRight - left, panelBottom - y);
        listTop = y + 1;
        listBottom = panelBottom - 1;
        // Clips the grid to the well's inside so cells scrolled partly out of view are cut off at
        // its edges.
        g.enableScissor(left + 1, listTop, listRight - 1, listBottom);
        // Content coordinates start 3 px below the well's top and move up by the scroll offset.
        int yy = listTop + 3 - bar.offset;
        int fragments = ClientRankData.getOwnArmorFragments();
        int gridW = perRow * CELL;
        boolean any = false;
        for (ArmorSkins.Rarity r : ArmorSkins.Rarity.values()) {
            List<Companions.Companion> all = Companions.ofRarity(r);
            // decomptes ET entetes seulement si la section a au moins une case a montrer
            int have = 0, shown = 0;
            for (Companions.Companion c : all) {
                boolean own = owned.contains(c.id());
                if (own) have++;
                if (visible(c, own, active)) shown++;
            }
            if (shown == 0) continue; // filtre actif : les raretes vides n'ont pas d'en-tete du tout
            any = true;
            // The header is drawn only when some part of its 12 px row falls inside the viewport,
            // but yy advances either way so the layout stays the same.
            if (yy + 12 > listTop && yy < listBottom)
                t.section(g, font, left + 5, yy, gridW - 4,
                        r.displayName() + "  " + have + "/" + all.size());
            yy += 12;
            // Rarity colors are stored without alpha, so the top byte is forced to opaque.
            int k = 0, rc = 0xFF000000 | r.color();
            for (Companions.Companion c : all) {
                boolean own = owned.contains(c.id());
                if (!visible(c, own, active)) continue;
                // The k-th visible cell goes to column k % perRow and row k / perRow. For example,
                // k = 13 with 10 per row lands in column 3 of row 1.
                int gx = left + 5 + (k % perRow) * CELL, gy = yy + (k / perRow) * CELL;
                if (gy + CELL > listTop && gy < listBottom)
                    renderCell(g, t, c, gx, gy, own, active.contains(c.id()), rc, fragments, mouseX, mouseY);
                k++;
            }
            // Rounds the row count up. For example, 11 visible cells with 10 per row take 2 rows,
            // so 54 + 3 = 57 px.
            yy += (k + perRow - 1) / perRow * CELL + 3;
        }
        if (!any) Ui.hint(g, font, left + 6, listTop + 6, "Aucun compagnon pour ce filtre.");
        // Adding the offset back gives the full content height whatever the scroll position. The
        // scroll bar uses it to size its thumb and its range.
        totalContentHeight = yy + bar.offset - listTop;
        g.disableScissor();
        // The bar sits inside the right edge of the grid well, 6 px wide and inset 3 px.
        bar.render(g, listRight - 3 - 6, listTop + 2, listBottom - 2, totalContentHeight, mouseX, mouseY);

        // droite : l'apercu
        renderPreview(g, t, mouseX, mouseY, owned, active, fragments);

        Hud.renderHint(this, g, font);
        // super.render draws the added widgets, here the nickname box, on top of the panels drawn
        // above.
        super.render(g, mouseX, mouseY, pt);
        if (roamTip != null) Hud.tooltip(g, font, roamTip, mouseX, mouseY);
        // Drawn last, and with the real mouse position, because the overlay is the only part that
        // reacts while it is open.
        help.render(g, font, width, height, realMouseX, realMouseY);
    }

    /** Contenu du panneau d'aide. */
    private static List<String> helpLines() {
        // Strings start with Minecraft section-sign color codes. The crate odds lines are appended
        // at the end, and the roam range in the text is read live from roamMax().
        List<String> l = new ArrayList<>();
        l.add("\u00a76TA COLLECTION");
        l.add("\u00a7f\u2022 La grille montre tous les compagnons par rarete : tete sombre + cadenas = pas encore a toi, coche = sorti. Clic sur une tete : sa fiche a droite, avec son apercu anime (fais-le tourner a la souris).");
        l.add("\u00a7f\u2022 Filtres : Tous, Possedes, Sortis.");
        l.add("");
        l.add("\u00a76LES OBTENIR");
        l.add("\u00a7f\u2022 Les compagnons sont dans la Caisse de cosmetiques (avec les chevaux et les emotes) : ouvre-la par clic droit sur la caisse Cosmetiques au spawn ; le bouton \u00a7eContenu\u00a7f en haut montre TES chances. Jamais de doublon, et un Epique ou mieux garanti toutes les 10 caisses (survole la caisse pour le compte).");
        l.add("\u00a7f\u2022 Avec assez d'eclats \u2726, \u00a7eForger\u00a7f debloque le compagnon choisi.");
        l.add("\u00a7f\u2022 \ud83c\udfc6 Exclusif evenement : se gagne en participant aux evenements, il ne se forge pas.");
        l.add("");
        l.add("\u00a76LES SORTIR");
        l.add("\u00a7f\u2022 \u00a7eAppeler\u00a7f fait sortir le compagnon, \u00a7eRenvoyer\u00a7f le fait rentrer. Jusqu'a 9 a la fois ; le x sur une tete en haut le fait rentrer aussi.");
        l.add("\u00a7f\u2022 Balade : le rayon (10 a " + roamMax() + " blocs) ou ils jouent autour de toi ; ceux qui en sortent reviennent. Glisse le curseur ou utilise la molette dessus.");
        l.add("\u00a7f\u2022 Surnom : sur la fiche d'un compagnon a toi, ecris son nom puis Entree ou \u2714 Ok.");
        l.add("");
        l.addAll(CrateOddsText.crateLines(ArmorSkins.Crate.COSMETIC, "cosmetiques"));
        return l;
    }

    /** Ou obtenir ce compagnon (vide si aucune source). */
    private static String odds(String companionId) {
        // cache vide quand le loot ou la collection change : lu au survol
        Object loot = VoteCrateClient.loot();
        // The cache key combines the client data version with the owned count, so obtaining a
        // companion empties the cache even if the data version is unchanged.
        long ver = ClientRankData.dataVersion() * 31L + ClientRankData.getOwnCompanionsOwned().size();
        // The loot object is compared by identity, so any new loot instance also empties the
        // cache.
        if (oddsLoot != loot || oddsVer != ver) { oddsLoot = loot; oddsVer = ver; ODDS.clear(); }
        String s = ODDS.get(companionId);
        if (s == null) {
            String w = CrateOddsText.whereAll("companion:" + companionId, ArmorSkins.Crate.COSMETIC);
            // An empty source stays an empty string, so the caller can always append the result to
            // the tooltip.
            s = w.isEmpty() ? "" : ". " + w;
            ODDS.put(companionId, s);
        }
        return s;
    }

    private static final Map<String, String> ODDS = new HashMap<>();
    private static Object oddsLoot;
    private static long oddsVer = -1;

    /** Filtre d'affichage partage par la grille et les compteurs par rarete. */
    private static boolean visible(Companions.Companion c, boolean own, List<String> active) {
        // With filter 0 both checks pass. With filter 1 the companion must be owned, and with
        // filter 2 it must be out. One rule serves both the section counts and the cell drawing.
        return (filter != 1 || own) && (filter != 2 || active.contains(c.id()));
    }

    private void renderCell(GuiGraphics g, UiTheme t, Companions.Companion c, int gx, int gy, boolean owned, boolean out, int rc, int fragments, int mouseX, int mouseY) {
        // Hover also requires the pointer inside the list viewport, so a cell scrolled under the
        // filter row cannot show its tooltip.
        boolean hov = mouseX >= gx && mouseX < gx + 25 && mouseY >= gy && mouseY < gy + 25 && mouseY >= listTop && mouseY <= listBottom;
        // tete du compagnon
        t.slot(g, gx, gy, 25, 25);
        CompanionPreview.renderHead(g, c.id(), gx + 2, gy + 2, 21);
        if (!owned) g.fill(gx + 1, gy + 1, gx + 24, gy + 24, LOCK_SHADE);
        // accent bas = couleur de rarete (estompe si verrouille)
        UiTheme.rect(g, gx + 1, gy + 22, 23, 2, owned ? rc : UiTheme.blend(rc, 0xFF000000, 0.55f));
        if (out) {
            UiTheme.rect(g, gx + 15, gy + 1, 9, 9, 0xFF0E2A0E);
            UiTheme.text(g, font, "\u2714", gx + 16, gy + 1, 0xFF6FE36F, false);
        }
        // pas encore possede : cadenas
        if (!owned) UiTheme.text(g, font, "\uD83D\uDD12", gx + 16, gy + 12, 0xFFFFFFFF, true);
        // caisse Prestige : obtention premium, signalee d'un coup d'oeil sur la grille
        if (PremiumCatalog.isPremiumCompanion(c.id())) UiTheme.text(g, font, "\u2666", gx + 1, gy + 1, 0xFFC77DFF, true);
        // tag "nouveau !"
        if (NewBadges.isNew("companion", c.id()))
            newTag(g, gx + 24, gy + 22, 23, c.id());
        // selection : cadre double ; hover : surbrillance subtile
        if (c.id().equals(selected)) {
            UiTheme.frame(g, gx - 1, gy - 1, gx + 26, gy + 26, t.rowSelOutline);
            UiTheme.frame(g, gx - 2, gy - 2, gx + 27, gy + 27, 0xFF000000);
        } else if (hov) {
            UiTheme.frame(g, gx - 1, gy - 1, gx + 26, gy + 26, UiTheme.blend(t.rowSelOutline, 0xFF000000, 0.4f));
        }
        if (hov) {
            String nick = owned ? ClientRankData.getOwnCompanionName(c.id()) : "";
            // The first match wins: out, then owned, then premium, then event exclusive, else the
            // forge cost compared with the fragments held.
            String state = out ? "sorti" : owned ? "possede" : PremiumCatalog.isPremiumCompanion(c.id())
                    ? "\u2666 Caisse Prestige (Super clefs)" : Companions.isExclusive(c.id())
                            ? "exclusif evenement" : "a forger : " + c.rarity().forgeCost() + " \u2726 (tu en as " + fragments + ")";
            // If a nickname is set, it is shown first with the species name in parentheses. odds()
            // then appends where the companion can be obtained.
            roamTip = (nick.isEmpty() ? c.name() : nick + " (" + c.name() + ")") + " \u2014 " + c.rarity().displayName() + " \u00b7 " + state + odds(c.id());
        }
        // The click zone is clipped to the viewport, so the visible sliver of a partly scrolled
        // cell stays clickable without catching clicks outside the list.
        int y1 = Math.max(gy, listTop), y2 = Math.min(gy + 25, listBottom);
        if (y2 > y1) hits.add(new Hit(gx, y1, gx + 25, y2, "select", c.id()));
    }

    /** Tag "nouveau !" ancre au coin bas-droite du slot, reduit pour tenir dans maxW. */
    private void newTag(GuiGraphics g, int right, int bottom, int maxW, String id) {
        // Measured lazily on first use, because the font is needed, then kept for the screen's
        // life.
        if (newTagW < 0) newTagW = font.width(Component.translatable("ranks.crate.new").getString()) + 4;
        // The scale is capped at 1, so the tag only shrinks. For example, a 40 px tag in 23 px is
        // drawn at 0.575.
        float s = Math.min(1f, (float) maxW / newTagW);
        PoseStack pose = g.pose();
        pose.pushPose();
        // The tag is anchored by its bottom-right corner, and the z shift puts it in front of the
        // head drawn in the slot.
        pose.translate(right, bottom - 9f * s, 200);
        pose.scale(s, s, 1f);
        NewBadges.draw(g, font, 0, 0, "companion", id);
        pose.popPose();
    }

    /** Ligne de la caisse de cosmetiques : nombre a ouvrir, bouton Contenu et infobulle. */
    private int renderCrates(GuiGraphics g, UiTheme t, int y, int mouseX, int mouseY) {
        // caisses restantes avant l'Epique garanti
        int pityLeft = Math.max(0, 10 - CrateOddsText.pity(ArmorSkins.Crate.COSMETIC));
        // une seule caisse : compagnons, chevaux et emotes
        String[] ids = { CRATE };
        // Choice crates are counted separately and added to the cosmetic crate count in the label
        // and the tooltip.
        int choice = ClientRankData.getOwnArmorCrates("caisse_choix");
        int w = listRight - left;
        for (int i = 0; i < ids.length; i++) {
            int x = left, n = ClientRankData.getOwnArmorCrates(ids[i]);
            boolean elite = false;
            boolean hov = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + CRATE_H;
            t.well(g, x, y, w, CRATE_H);
            // bouton Contenu aligne a droite
            boolean known = PhysicalCrateType.byId(ids[i]) != null;
            // The Contents button exists only for an id known as a physical crate type. Themes
            // with lamps get 12 more pixels for them.
            int bw = known ? font.width(contentsLabel) + 10 + (t.hasLamps() ? 12 : 0) : 0;
            int bx = x + w - bw - 3, by = y + 2;
            String name = "\uD83C\uDFB5 Caisse de cosmetiques " + (n > 0 ? "x" + n : "")
                    + (choice > 0 ? " + " + choice + " au choix" : "");
            // The name is cut to end 4 px before the button. It is drawn dark when no crate is
            // held.
            g.drawString(font, Ui.ellipsize(font, name, bx - 4 - (x + 6)), x + 6, y + 5,
                    n > 0 ? Hud.TEXT_WHITE : Hud.TEXT_DARK, false);
            if (known) {
                Ui.button(g, font, bx, by, bw, CRATE_H - 4, contentsLabel, Ui.Kind.SECONDARY, mouseX, mouseY);
                hits.add(new Hit(bx, by, bx + bw, by + CRATE_H - 4, "contents", ids[i]));
            }
            // The plural s is added only when more than one crate remains before the guarantee.
            if (hov) roamTip = "Caisse de cosmetiques (compagnons, chevaux, emotes) : "
                    + ((n + choice) > 0 ? (n + choice) + " a ouvrir devant la caisse" : "aucune")
                    + ". Epique garanti sous " + pityLeft + " caisse" + (pityLeft > 1 ? "s" : "") + ". \u2726 Eclats : "
                    + ClientRankData.getOwnArmorFragments() + " (forge des compagnons verrouilles).";
        }
        return y + CRATE_H;
    }

    /** Slots des compagnons sortis, jusqu'a 9 :
     *  clic = apercu, x au survol = le faire rentrer. Retourne la prochaine ligne libre. */
    private int renderActive(GuiGraphics g, UiTheme t, int y, List<String> active, int mouseX, int mouseY) {
        // Nine slots are always drawn, and slots past the active list stay empty.
        int n = 9;
        String title = "Sortis " + active.size() + "/" + n;
        UiTheme.text(g, font, title, left, y + 5, t.tPanel, t.panelShadow);
        int x0 = left + font.width(title) + 6;
        // Slot size is the space left after the title, split over 9 slots and clamped to 12–18 px.
        // For example, 150 px gives 16 px.
        int s = Math.max(12, Math.min(18, (listRight - x0) / n)); // taille du slot selon la place
        for (int i = 0; i < n; i++) {
            int x = x0 + i * s;
            t.slot(g, x, y, s, s);
            String id = i < active.size() ? active.get(i) : null;
            Companions.Companion c = Companions.byId(id);
            if (c != null) {
                CompanionPreview.renderHead(g, c.id(), x + 1, y + 1, s - 2);
                boolean sel = c.id().equals(selected);
                boolean hov = mouseX >= x && mouseX < x + s && mouseY >= y && mouseY < y + s;
                if (sel) UiTheme.frame(g, x - 1, y - 1, x + s + 1, y + s + 1, t.rowSelOutline);
                // The dismiss zone is added before the slot's select zone, so a click on the small
                // corner square dismisses instead of selecting.
                if (hov) { // x rouge : faire rentrer
                    int bs = 7, bx = x + s - bs, by = y;
                    g.fill(bx, by, bx + bs, by + bs, 0xCC7A1F1F);
                    UiTheme.text(g, font, "x", bx + 1, by - 1, 0xFFFFD0D0, false);
                    hits.add(new Hit(bx, by, bx + bs, by + bs, "dismiss", c.id()));
                    String nick = ClientRankData.getOwnCompanionName(c.id());
                    roamTip = (nick.isEmpty() ? c.name() : nick + " (" + c.name() + ")") + " \u2014 clic : details, x : le faire rentrer";
                }
                hits.add(new Hit(x, y, x + s, y + s, "select", c.id()));
            }
        }
        return y + s;
    }

    /** Rayon de balade global : valeur serveur, masquee pendant le curseur local et la confirmation. */
    private int roamValue() {
        // While dragging, while a scroll send is pending, or for up to 2 seconds after sending,
        // the local value is shown, so the slider does not snap back before the server's update
        // arrives.
        if (roamDragging || roamPendingAt > 0 || Util.getMillis() < roamHoldUntil)
            return roamLocal;
        return clampRoam(ClientRankData.getOwnCompanionRoam());
    }

    /** Plafond du rayon donne par le serveur (au moins ROAM_MIN + 1). */
    private static int roamMax() {
        // The floor of 11 keeps max − min at least 1, so the slider fraction never divides by
        // zero.
        return Math.max(ROAM_MIN + 1, ClientRankData.getCompanionRoamMax());
    }

    private static int clampRoam(int v) {
        return Math.max(ROAM_MIN, Math.min(roamMax(), v));
    }

    private int roamLocal;

    /** Barre de reglage du rayon : l'envoi au serveur part au relachement. */
    private int renderRoam(GuiGraphics g, UiTheme t, int y, int mouseX, int mouseY) {
        // The wheel debounce is flushed here, so a pending value is sent on the first frame after
        // its deadline.
        if (roamPendingAt > 0 && Util.getMillis() >= roamPendingAt) sendRoam();
        int v = roamValue();
        String val = v + " blocs", lbl = "Balade";
        // The track end is derived from the width of a fixed sample text, not from the current
        // value, so the track length does not change as the number changes.
        int vx = listRight - font.width("40 blocs"); // place fixe : la valeur n'emmene pas la barre
        UiTheme.text(g, font, lbl, left, y + 2, t.tPanel, t.panelShadow);
        UiTheme.text(g, font, val, listRight - font.width(val), y + 2, t.tPanel, t.panelShadow);
        int min = ROAM_MIN, max = roamMax();
        roamX1 = left + font.width(lbl) + 8;
        roamX2 = vx - 8;
        roamY = y;
        boolean hov = mouseX >= roamX1 - 4 && mouseX <= roamX2 + 4 && mouseY >= y && mouseY <= y + ROAM_H;
        UiTheme.sunken(g, roamX1, y + 3, roamX2 - roamX1, 6, t.track);
        // Position along the track. For example, with max 40, v = 25 gives f = 0.5, so the thumb
        // sits mid-track.
        float f = (float) (v - min) / (max - min);
        int tx = roamX1 + Math.round(f * (roamX2 - roamX1));
        UiTheme.raised(g, tx - 3, y, 7, ROAM_H, t.thumb);
        if (hov || roamDragging) UiTheme.frame(g, tx - 3, y, tx + 4, y + ROAM_H, t.rowSelOutline);
        // The tooltip covers the whole row from the label to the value, not just the track.
        if (hov || (mouseX >= left && mouseX <= listRight && mouseY >= y && mouseY <= y + ROAM_H))
            roamTip = "Rayon de balade : tes compagnons jouent dans ce rayon autour de toi ; ceux qui en sortent reviennent. Molette : \u00b11.";
        return y + ROAM_H;
    }

    private boolean overRoam(double mx, double my) {
        return mx >= roamX1 - 4 && mx <= roamX2 + 4 && my >= roamY && my <= roamY + ROAM_H;
    }

    private void roamFromMouse(double mx) {
        int min = ROAM_MIN, max = roamMax();
        float f = (float) ((mx - roamX1) / Math.max(1, roamX2 - roamX1));
        // The pointer fraction is clamped to 0..1 and then mapped to the range. For example, at
        // 3/4 of the track with max 40: 10 + 0.75 × 30 = 32.5, which rounds to 33.
        roamLocal = clampRoam(Math.round(min + Math.max(0f, Math.min(1f, f)) * (max - min)));
    }

    private void sendRoam() {
        // Clearing the deadline first stops renderRoam() and removed() from sending the same value
        // again.
        roamPendingAt = 0;
        // Affichage optimiste de la valeur envoyee jusqu'au retour de confirmation.
        roamHoldUntil = Util.getMillis() + 2000;
        PacketDistributor.sendToServer(
                new CompanionActionPacket("roam", String.valueOf(roamLocal), ""));
    }

    // Ligne de filtres, juste avant la grille.
    private int renderFilters(GuiGraphics g, int y, int mouseX, int mouseY) {
        // compteur d'eclats a DROITE
        String frag = "\u2726 " + ClientRankData.getOwnArmorFragments() + " eclats";
        // The fragment counter is right-aligned to the list edge, and the chips wrap before
        // reaching fx − 4 so they never overlap it.
        int fx = listRight - font.width(frag);
        UiTheme ft = Themes.current();
        UiTheme.text(g, font, frag, fx, y + 3, ft.dark ? 0xFFE0CCFF : 0xFF4A1E8A, ft.dark);
        if (mouseX >= fx && mouseX <= listRight && mouseY >= y && mouseY <= y + 13)
            roamTip = "Eclats : servent a forger les compagnons verrouilles (doublons de caisse = eclats).";
        // les chips passent a la ligne avant le compteur
        int[][] lay = Ui.layoutChips(font, FILTERS, left, y, fx - 4);
        Ui.chips(g, font, lay, FILTERS, filter, mouseX, mouseY);
        for (int i = 0; i < lay.length; i++)
            hits.add(new Hit(lay[i][0], lay[i][1], lay[i][0] + lay[i][2], lay[i][1] + 13, "filter", String.valueOf(i)));
        // Returns the y below the chips, which grows if they wrapped onto more lines.
        return y + Ui.chipsHeight(lay, y);
    }

    private void renderPreview(GuiGraphics g, UiTheme t, int mouseX, int mouseY, Set<String> owned, List<String> active, int fragments) {
        int px = panelX, top = panelTop, bottom = panelBottom;
        t.well(g, px, top, right - px, bottom - top);

        Companions.Companion c = Companions.byId(selected);
        if (c == null) { nameBox.visible = false; return; }
        int rc = 0xFF000000 | c.rarity().color();
        boolean isOwned = owned.contains(c.id());
        int ix = px + 6, iw = right - 6 - ix;

        // action en bas
        boolean isOut = active.contains(c.id());
        // The action button's label, style and click kind, plus an optional reason line. They are
        // chosen in this order: premium lock, event lock, forge, dismiss, summon.
        String label; Ui.Kind bk; String kind; String why = null;
        if (!isOwned && PremiumCatalog.isPremiumCompanion(c.id())) {
            label = "\u2666 Caisse Prestige"; kind = "none"; bk = Ui.Kind.DISABLED;
            why = "Premium : uniquement dans la Caisse Prestige (Super clefs).";
        } else if (!isOwned && Companions.isExclusive(c.id())) {
            label = "\uD83C\uDFC6 Exclusif evenement"; kind = "none"; bk = Ui.Kind.DISABLED;
            why = "Se gagne en participant aux evenements.";
        } else if (!isOwned) {
            int cost = c.rarity().forgeCost();
            boolean can = fragments >= cost;
            label = "Forger \u2014 " + cost + " \u2726"; kind = "forge";
            bk = can ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED;
            if (!can) why = "Il te manque " + (cost - fragments) + " eclats (tu en as " + fragments + ").";
        } else if (isOut) {
            label = "Renvoyer"; kind = "dismiss"; bk = Ui.Kind.DANGER;
        } else {
            // Nine companions can be out at a time, so a tenth summon is shown disabled with a
            // reason.
            boolean can = active.size() < 9;
            label = "Appeler"; kind = "summon"; bk = can ? Ui.Kind.SUCCESS : Ui.Kind.DISABLED;
            if (!can) why = "9 compagnons deja sortis : renvoies-en un.";
        }

        // bloc d'infos mesure : nom (+ rarete a droite si place), description,
        // surnom + Ok seulement si possede, raison eventuelle, bouton ; puis la
        // bande d'animation si la place le permet, puis les chips d'animation et l'apercu au-dessus.
        List<FormattedCharSequence> desc = font.split(Component.literal(c.description()), iw);
        List<FormattedCharSequence> whyLines = why == null ? List.of() : font.split(Component.literal(why), iw);
        String rl = c.rarity().displayName() + " \u00b7 " + rarityLabel(c.move()) + (c.glow() ? " \u00b7 lumineux" : "");
        boolean rarityInline = font.width(c.name()) + 8 + font.width(rl) <= iw;
        // The info block is measured bottom-up before drawing: name row, optional rarity row,
        // description, nickname row if owned, reason lines, then the 16 px button and its margin.
        int infoH = 12 + (rarityInline ? 0 : 10) + desc.size() * 10 + 4
                + (isOwned ? 18 : 0) + whyLines.size() * 9 + (whyLines.isEmpty() ? 0 : 2) + 16 + 6;
        // la bande s'affiche seulement si l'apercu garde assez de place
        int stripH = (bottom - top - infoH - STRIP_H - 40 >= 60 && iw >= 2 * STRIP_CELL + 8) ? STRIP_H : 0;
        infoH += stripH;
        int infoTop = bottom - infoH;

        // ligne d'etats : les modes d'animation du modele
        int[] modes = CompanionPreview.modesFor(c);
        boolean modeOk = false;
        // A mode left from a companion that supports other modes falls back to 0 when this
        // companion does not support it.
        for (int m : modes) if (m == previewMode) modeOk = true;
        if (!modeOk) previewMode = 0;
        String[] modeLabels = new String[modes.length];
        int modeSel = 0;
        for (int i = 0; i < modes.length; i++) {
            modeLabels[i] = CompanionPreview.modeLabel(modes[i]);
            if (modes[i] == previewMode) modeSel = i;
        }
        // The chips are laid out at y 0 only to learn their height, so they can be placed just
        // above the info block.
        int chipsH = Ui.chipsHeight(Ui.layoutChips(font, modeLabels, ix, 0, right - 6), 0);
        int chipsY = infoTop - 6 - chipsH;

        // apercu : occupe tout ce qu'il reste dans le panneau, avec aura et rotation.
        int manTop = top + 6, manBottom = chipsY - 4, manH = manBottom - manTop;
        // Below 31 px of height, the mode chips are dropped and the preview may extend down to the
        // info block. manH is then recomputed in both cases.
        if (manH > 30) {
            int[][] lay = Ui.layoutChips(font, modeLabels, ix, chipsY, right - 6);
            Ui.chips(g, font, lay, modeLabels, modeSel, mouseX, mouseY);
            for (int i = 0; i < lay.length; i++) {
                hits.add(new Hit(lay[i][0], lay[i][1], lay[i][0] + lay[i][2], lay[i][1] + 13, "anim", String.valueOf(modes[i])));
            }
        } else manBottom = infoTop - 4; manH = manBottom - manTop;
        if (manH > 30) {
            int cx = px + (right - px) / 2;
            // Six stacked translucent rectangles form a pulsing aura in the rarity color. For
            // example, ring 6 has alpha 14 × 6 × pulse, between 63 and 84, and grows 4 px per
            // ring.
            for (int i = 6; i > 0; i--) { int a = (int) (14 * i * (0.75f + 0.25f * (float) Math.sin(Util.getMillis() / 500.0))); int r = manH / 3 + i * 4; g.fill(cx - r / 2, manTop + manH / 2 - r, cx + r / 2, manTop + manH / 2 + r, a << 24 | (rc & 0xFFFFFF)); }
            // The automatic spin is one degree every 40 ms. During a drag, only the offset counts,
            // so the user controls the angle.
            float yaw = dragging ? yawOffset : (Util.getMillis() / 40.0f % 360.0f) + yawOffset;
            g.enableScissor(px + 1, manTop, right - 1, manBottom);
            CompanionPreview.render(g, cx, manBottom - 8, Math.max(30, manH * 3 / 4), yaw, c.id(), Util.getMillis() / 1000f, previewMode);
            g.disableScissor();
            // The whole preview area becomes a drag zone. It is added after the mode chips, so
            // clicks on the chips are not taken as drags.
            hits.add(new Hit(px, manTop, right, manBottom, "drag", ""));
        }
        // indice discret "anime" dans un coin du panneau, lisible sur les deux themes.
        Ui.badge(g, font, right - 4, top + 4, "\u25B6 anime", t.dark ? 0xFF6FE36F : 0xFF175A17);

        // infos dessinees depuis le haut du bloc mesure
        int ty = infoTop;
        CompanionPreview.renderHead(g, c.id(), ix, ty - 3, 13);
        g.drawString(font, Ui.ellipsize(font, c.name(), iw - 16), ix + 16, ty, rc, true);
        if (rarityInline) {
            g.drawString(font, rl, right - 6 - font.width(rl), ty, Hud.darken(rc, 0.15f), false);
        } else {
            ty += 10;
            g.drawString(font, Ui.ellipsize(font, rl, iw), ix, ty + 1, Hud.darken(rc, 0.15f), false);
        }
        ty += 12;
        for (FormattedCharSequence line : desc) { g.drawString(font, line, ix, ty, Hud.TEXT_GRAY, false); ty += 10; }

        // calcul depuis le bas : bouton (16), raison, bande d'animation, surnom/ok
        int by = bottom - 6 - 16, whyH = whyLines.isEmpty() ? 0 : whyLines.size() * 9 + 2;
        int hy = by - whyH;
        int sy = hy - stripH;
        // bande de 4 images de l'animation : suit le mode choisi s'il s'agit d'un deplacement,
        // sinon la marche (ou le vol pour un compagnon volant).
        if (stripH > 0) renderWalkStrip(g, t, c, ix, sy, iw);
        if (isOwned) {
            // The stored nickname is loaded only when another companion is selected, which keeps
            // unsent text while the same companion stays selected.
            if (!c.id().equals(nameBoxFor)) { nameBoxFor = c.id(); nameBox.setValue(ClientRankData.getOwnCompanionName(c.id())); }
            // rangee "surnom... | Ok"
            int ry = sy - 4 - 14;
            int rw = font.width(RENAME) + 16, rx = right - 6 - rw;
            nameBox.visible = true;
            nameBox.setX(ix); nameBox.setY(ry);
            nameBox.setWidth(rx - 4 - ix);
            Ui.button(g, font, rx, ry, rw, 14, RENAME, Ui.Kind.SECONDARY, mouseX, mouseY);
            hits.add(new Hit(rx, ry, rx + rw, ry + 14, "rename", c.id()));
            if (mouseX >= rx && mouseX <= rx + rw && mouseY >= ry && mouseY <= ry + 14) roamTip = "Renommer ce compagnon (Entree marche aussi).";
        } else nameBox.visible = false;
        for (FormattedCharSequence line : whyLines) { g.drawString(font, line, ix, hy, Hud.TEXT_DARK, false); hy += 9; }
        Ui.button(g, font, ix, by, iw, 16, Ui.ellipsize(font, label, iw - 8), bk, mouseX, mouseY);
        // Disabled buttons get no hit zone, so the kind "none" is never clicked. For enabled ones,
        // the default branch of mouseClicked sends the kind directly as the action.
        if (bk != Ui.Kind.DISABLED) hits.add(new Hit(ix, by, ix + iw, by + 16, kind, c.id()));
    }

    /** Bande de 4 poses egrenees sur un cycle de l'animation de deplacement. */
    private void renderWalkStrip(GuiGraphics g, UiTheme t, Companions.Companion c, int x, int y, int w) {
        // Modes 2 and 6 are kept when already chosen. Otherwise mode 6 is used for flying
        // companions and mode 1 for all others, matching the caption cached per mode.
        int mode = previewMode == 2 || previewMode == 6 ? previewMode
                : (c.move() == Companions.Locomotion.FLY ? 6 : 1);
        if (STRIP_LABELS[mode] == null) STRIP_LABELS[mode] = CompanionPreview.modeLabel(mode) + " : 4 images de l'animation";
        g.drawString(font, Ui.ellipsize(font, STRIP_LABELS[mode], w), x, y, Hud.TEXT_DARK, false);
        // duree du cycle = foulee du modele / vitesse du mode
        CompanionTextures.Baked bk = CompanionTextures.get(c.id());
        // Without baked species data, the reference gait 0.42 is used, so the stride stays 0.35.
        float gait = bk != null && bk.species != null ? CompanionSize.gaitScale(bk.species) : 0.42f;
        float stride = 0.35f * gait / 0.42f; // foulee de reference ~0.35
        double speed = mode == 2 ? 0.20 : mode == 6 ? 0.14 : 0.10;
        // Cycle length in seconds at 20 ticks per second. For example, a stride of 0.35 at speed
        // 0.10 gives 0.175 s, and the frames sample it at 0, ¼, ½ and ¾.
        float cycleSec = (float) (stride / speed / 20.0);
        // Fits up to 4 frames of 36 px each. For example, a width of 100 gives (104) / 36 = 2
        // frames.
        int n = Math.min(4, (w + 4) / (STRIP_CELL + 4));
        for (int k = 0; k < n; k++) {
            int fx = x + k * (STRIP_CELL + 4), fy = y + 10;
            t.slot(g, fx, fy, STRIP_CELL, STRIP_CELL);
            g.enableScissor(fx + 1, fy + 1, fx + STRIP_CELL - 1, fy + STRIP_CELL - 1);
            CompanionPreview.render(g, fx + STRIP_CELL / 2, fy + STRIP_CELL - 4,
                    STRIP_CELL * 3 / 4, 135f, c.id(), cycleSec * k / 4.0f, mode);
            g.disableScissor();
        }
    }

    @Override
    public void removed() {
        // A wheel change still waiting for its deadline is sent when the screen closes, so it is
        // not lost.
        if (roamPendingAt > 0) sendRoam(); // envoi en attente : pas de reglage perdu au changement d'ecran
        super.removed();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each handler first offers the event to the help overlay, which takes it while open.
        if (help.mouseScrolled(sy)) return true;
        if (overRoam(mx, my)) {
            roamLocal = clampRoam(roamValue() + (sy > 0 ? 1 : -1));
            // Each wheel tick pushes the deadline 300 ms later, so a burst of ticks produces a
            // single send.
            roamPendingAt = Util.getMillis() + 300; // un seul envoi apres la rafale de molette
            return true;
        }
        // Outside the slider, only the left column scrolls the grid. The event is consumed in
        // every case.
        if (mx <= listRight + 8) bar.scroll(sy, 16);
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        if (help.mouseClicked(mx, my, btn)) return true;
        int tab = Hud.tabAt(this, mx, my);
        if (tab >= 0) {
            // Tab 5 is this page, so clicking its own tab is consumed without reopening it.
            if (tab != 5) ClientRankData.openHudPage(tab);
            return true;
        }
        if (bar.mouseClicked(mx, my, btn)) return true;
        // A left click on the slider starts a drag and jumps the value to the pointer. Nothing is
        // sent until release.
        if (btn == 0 && overRoam(mx, my)) { roamLocal = roamValue(); roamDragging = true; roamFromMouse(mx); return true; }
        // Clicks on the nickname box go to the default handling so the widget can take focus,
        // ahead of the preview drag zone below it.
        if (nameBox.visible && nameBox.isMouseOver(mx, my)) return super.mouseClicked(mx, my, btn);
        for (Hit h : hits) {
            // The bounds are inclusive on all sides, so a shared edge belongs to whichever zone
            // was added first.
            if (mx < h.x1() || mx > h.x2() || my < h.y1() || my > h.y2()) continue;
            switch (h.kind()) {
                case "help" -> help.open("Compagnons : comment ca marche ?", helpLines());
                case "select" -> selected = h.value();
                case "anim" -> previewMode = Integer.parseInt(h.value());
                // Changing the filter returns the list to the top, since the old offset may exceed
                // the new content.
                case "filter" -> { filter = Integer.parseInt(h.value()); bar.offset = 0; }
                // The current spin angle is folded into the offset, so the model freezes exactly
                // where it was shown.
                case "drag" -> { dragging = true; yawOffset = (Util.getMillis() / 40.0f % 360.0f) + yawOffset; lastDragX = mx; }
                // The screen is passed as the parent so the contents screen can return here.
                case "contents" -> { var type = PhysicalCrateType.byId(h.value()); if (type != null) minecraft.setScreen(new CrateContentsScreen(type, this)); }
                // The nickname is trimmed before it is sent. Any length check beyond the box's 16
                // characters is left to the server.
                case "rename" -> PacketDistributor.sendToServer(new CompanionActionPacket("rename", h.value(), nameBox.getValue().trim()));
                default -> PacketDistributor.sendToServer(new CompanionActionPacket(h.kind(), h.value(), ""));
            }
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (help.mouseDragged(mx, my, btn)) return true;
        if (roamDragging) { roamFromMouse(mx); return true; }
        if (bar.mouseDragged(mx, my, btn)) return true;
        if (dragging) {
            yawOffset += (float) (mx - lastDragX) * 1.6f;
            lastDragX = mx;
            return true;
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (help.mouseReleased(btn)) return true;
        // On release, a send happens only if the value differs from the server's clamped value, so
        // a click without a change sends nothing.
        if (roamDragging) { roamDragging = false; if (roamLocal != clampRoam(ClientRankData.getOwnCompanionRoam())) sendRoam(); return true; }
        if (bar.mouseReleased(btn)) return true;
        // Subtracting the spin angle at release makes automatic rotation resume from the angle the
        // user left.
        if (dragging) { dragging = false; yawOffset -= (Util.getMillis() / 40.0f % 360.0f); return true; }
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean charTyped(char c, int mod) {
        // Typed characters are swallowed while help is open, so they do not reach the nickname
        // box.
        if (help.isOpen()) return true; // l'aide ouverte capte le clavier
        return super.charTyped(c, mod);
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        if (help.keyPressed(k)) return true;
        // While the nickname box has focus, it gets every key. One key only removes focus, two
        // others send the rename for the selection, and the page-cycling and close keys below
        // cannot fire.
        if (nameBox != null && nameBox.isFocused()) {
            if (k == 256) { nameBox.setFocused(false); return true; }
            if (k == 257 || k == 335) {
                if (selected != null) PacketDistributor.sendToServer(new CompanionActionPacket("rename", selected, nameBox.getValue().trim()));
                nameBox.setFocused(false); return true;
            }
            return nameBox.keyPressed(k, sc, mod);
        }
        // The rank key cycles to the HUD page after this one, which is index 5.
        if (RankKeyBindings.matchesRankKey(k, sc)) { ClientRankData.openHudPage(Hud.nextPage(5)); return true; }
        if (k == 256) { onClose(); return true; }
        return super.keyPressed(k, sc, mod);
    }
}
