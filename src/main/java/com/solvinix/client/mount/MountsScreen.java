/*
 * Draws the mount collection screen and turns clicks into server packets. Each render call first
 * refreshes cached badge and tooltip text through rebuild(). It then draws the crate banner, the
 * scrollable list of premium and rarity sections, and the detail panel for the selected horse,
 * recording every clickable rectangle in hits as it goes. mouseClicked later tests the mouse
 * against the rectangles of the last frame, so an area reacts to clicks only after it has been
 * drawn once. The selected horse and previewed coat are static, so they survive reopening the
 * screen and can be preset by select() before it opens.
 */
package com.solvinix.client.mount;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.CrateOddsText;
import com.solvinix.client.HelpOverlay;
import com.solvinix.client.Hud;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.armorskin.VoteCrateClient;
import com.solvinix.client.companion.crate.CratePreview;
import com.solvinix.client.crate.NewBadges;
import com.solvinix.client.premium.PremiumClient;
import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.data.ArmorSkins;
import com.solvinix.mount.MountCatalog;
import com.solvinix.mount.MountChoicePacket;
import com.solvinix.mount.MountKind;
import com.solvinix.mount.MountStats;
import com.solvinix.network.ArmorSkinActionPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Collection de montures : rangées groupées par rareté, aperçu 3D du cheval, coloris en chips
 * et bouton « Monter ».
 */
public class MountsScreen extends Screen {
    /**
     * Height of one list row. Rows are spaced ROW_H + 2 apart, and mouse wheel scrolling uses the
     * same value as its step.
     */
    private static final int ROW_H = 20;
    /** Hauteur du bandeau caisse en haut du panneau de gauche. */
    private static final int CRATE_H = 26;
    private static final int LOCK_SHADE = 0x99000000;

    /**
     * Clickable rectangle recorded while drawing, with inclusive bounds. kind picks the action in
     * mouseClicked ("select", "coat", "ride", "forge" or "help"), and value carries the horse id,
     * coat or entry id that action needs.
     */
    private record Hit(int x1, int y1, int x2, int y2, String kind, String value) {}

    /**
     * Emptied at the start of each render and refilled in drawing order, so the first rectangle
     * that contains a click wins.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final ScrollBar bar = new ScrollBar();
    private final HelpOverlay help = new HelpOverlay();
    /** Sélection ET choix de coloris conservés d'une ouverture du menu à l'autre. */
    private static MountKind selected;
    /**
     * Coat shown in the 3D preview. When it is null, or names a coat the selected horse does not
     * have, render falls back to the worn coat or the base coat.
     */
    private static String previewCoat;
    /**
     * left, listRight and right are the horizontal edges of the list and panel, recomputed each
     * render. listTop and listBottom bound the scissored list area and also clip row hit boxes and
     * hover tests.
     */
    private int left;
    private int listRight;
    private int right;
    private int listTop;
    private int listBottom;
    /**
     * Unscrolled height of the list content, passed to the scroll bar so it knows how far it can
     * scroll.
     */
    private int totalContentHeight;
    /**
     * Clock time in milliseconds until which the ride button shows "..." and stays disabled after
     * a ride request.
     */
    private long awaitingRideUntil;
    /**
     * Tooltip text chosen while drawing. It is reset to null each frame and drawn last, so it sits
     * above the panels.
     */
    private String tip;

    /** Version de collection / caisse / table dont les badges déjà calculés ont servi. */
    private int cachedVersion = -1;
    /** Texte du badge et de l'info-bulle de chaque rangée, mis en cache par rebuild(). */
    private final String[] badges = new String[MountKind.values().length];
    private final String[] rowTips = new String[MountKind.values().length];
    /**
     * Last loot and stats objects seen by rebuild(). They are compared by reference, so a new
     * object from either source forces a rebuild even if its content is equal.
     */
    private Object cachedLoot;
    private Object cachedTable;
    /** Phrase « A débloquer » par coloris, mise en cache. */
    private final Map<String, String> coatTips = new HashMap<>();
    // En-têtes des sections de rareté (« Nom  x/y »).
    private final String[] sectionTitles = new String[ArmorSkins.Rarity.values().length];
    /** « ♦ Premium  x/y » du bloc premium. */
    private String premiumTitle;
    /** Libellé de la caisse de cosmétiques + clé (quantité + au choix) pour laquelle il a été construit. */
    private String crateLabel = "";
    /**
     * Cache key for crateLabel, built in renderCrate as total crates times 1000 plus choice
     * crates. The initial -1 forces the first build.
     */
    private int crateLabelCount = -1;
    /** Indication sous le libellé de la caisse, tronquée, et la largeur pour laquelle elle l'a été. */
    private String atCrate = "";
    /**
     * -1 means never built, so the first renderCrate call always ellipsizes the hint.
     */
    private int atCrateW = -1;
    /** Fiche : y a-t-il des coloris encore « NEW » pour ce cheval ? */
    private final boolean[] newCoat = new boolean[MountKind.values().length];
    /** Largeur du badge « NEW » (constante de locale). */
    private int newTagW = -1;

    public MountsScreen() {
        // Title passed to the screen base class.
        super(Component.literal("Montures"));
    }

    /** Présélectionne la monture et le coloris d'une entrée du catalogue. */
    public static void select(String entryId) {
        // An unknown entry id leaves the current selection untouched.
        MountCatalog.Entry entry = MountCatalog.entry(entryId);
        if (entry == null) return;
        selected = entry.kind();
        previewCoat = entry.coat();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    /**
     * Left empty because render draws its own backdrop through Hud.renderBackdrop.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Reconstruit badges et info-bulles si la collection, le contenu des caisses ou les stats ont changé. */
    private void rebuild() {
        Object loot = VoteCrateClient.loot();
        Object table = MountStats.client();
        // Nothing to do when the collection version and both source objects are unchanged since
        // the last build.
        if (cachedVersion == MountCollectionClient.version()
                && cachedLoot == loot && cachedTable == table) return;
        cachedVersion = MountCollectionClient.version();
        cachedLoot = loot;
        cachedTable = table;
        // Cached coat tooltips depend on crate contents, so they are dropped together with the
        // rest.
        coatTips.clear();
        Arrays.fill(newCoat, false);
        // Only playable horses get a badge and tooltip. render only walks playable horses, so it
        // never reads the slots of other kinds.
        for (MountKind k : MountCatalog.playable()) {
            for (String c : MountCatalog.coats(k)) {
                // A horse is flagged when any of its coats, keyed "horseId/coat", is still marked
                // new.
                if (NewBadges.isNew("mount", k.id + "/" + c)) newCoat[k.ordinal()] = true;
            }
            MountCollectionClient.Owned o = MountCollectionClient.get(k);
            int all = MountCatalog.coats(k).size();
            // When the horse is not owned, the badge is the diamond for premium or another symbol
            // otherwise. An owned horse with several coats shows a count: 3 of 5 coats unlocked
            // gives "3/5 coloris". An owned horse with a single coat shows a fixed mark.
            badges[k.ordinal()] = o == null
                    ? (k.premium() ? "\u2666" : "\ud83d\udd12")
                    : (all > 1
                            ? o.coats().size() + "/" + all + " coloris"
                            : "\u2714");
            // Second tooltip line shared by both branches: the stat summary and the horse's
            // profile.
            String specs = "\n" + MountStatBars.specLine(k) + " \u00b7 " + MountStatBars.profile(k);
            if (k.premium()) {
                rowTips[k.ordinal()] = k.title + " \u2014 " + MountCatalog.rarity(k).displayName()
                        + " \u00B7 \u2666 Premium"
                        + " \u00B7 " + (o != null
                        ? "obtenue"
                        : "uniquement dans la Caisse Prestige (Super clefs)") + specs;
            } else {
                // The odds text may be empty, in which case the tooltip gets no extra sentence.
                String odds = CrateOddsText.whereAll(
                        MountCatalog.mountEntryId(k), ArmorSkins.Crate.COSMETIC);
                rowTips[k.ordinal()] = k.title + " \u2014 " + MountCatalog.rarity(k).displayName()
                        + " \u00B7 " + (o != null
                        ? "obtenue"
                        : "dans la Caisse de cosmetiques, ou a forger ("
                                + MountCatalog.rarity(k).forgeCost() + " \u2726)")
                        + (odds.isEmpty() ? "" : ". " + odds) + specs;
            }
        }
        // En-têtes de sections : « Nom  x/y » ou rien si la section est vide.
        int pHave = 0, pN = 0;
        // Premium horses are counted apart from the rarity sections, and the rarity loop below
        // skips them. With no premium horse, premiumTitle stays null and render skips the premium
        // block.
        for (MountKind k : MountCatalog.playable()) {
            if (!k.premium()) continue;
            pN++;
            if (MountCollectionClient.owns(k)) pHave++;
        }
        premiumTitle = pN == 0 ? null : "\u2666 Premium  " + pHave + "/" + pN;
        for (ArmorSkins.Rarity r : ArmorSkins.Rarity.values()) {
            int have = 0, n = 0;
            for (MountKind k : MountCatalog.playable()) {
                if (MountCatalog.rarity(k) != r || k.premium()) continue;
                n++;
                if (MountCollectionClient.owns(k)) have++;
            }
            // A null title makes render skip that rarity entirely, header included.
            sectionTitles[r.ordinal()] = n == 0 ? null : r.displayName() + "  " + have + "/" + n;
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Hit boxes and tooltip are rebuilt from scratch every frame.
        hits.clear();
        tip = null;
        rebuild();
        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mouseX, mouseY, 12);
        UiTheme theme = Themes.current();

        int x = Hud.innerLeft(this);
        int w = Hud.innerWidth(this);
        left = x;
        right = x + w;
        // List width is two fifths of the inner width, clamped to 150..220 pixels. An inner width
        // of 600 gives 240, clamped to 220; a width of 300 gives 120, raised to 150.
        listRight = x + Math.max(150, Math.min(220, w * 2 / 5));
        // Validation à l'affichage : la sélection conservée peut ne plus être jouable.
        if (selected == null || !MountCatalog.playable(selected)) {
            // Requires at least one playable horse. The first owned horse replaces this default
            // when there is one.
            selected = MountCatalog.playable().get(0);
            // Par défaut, la première monture possédée.
            for (MountKind k : MountCatalog.playable()) {
                if (MountCollectionClient.owns(k)) { selected = k; break; }
            }
            previewCoat = null;
        }
        // Also covers a coat cleared by a selection change in mouseClicked.
        if (previewCoat == null || !MountCatalog.coats(selected).contains(previewCoat)) {
            var owned = MountCollectionClient.get(selected);
            previewCoat = owned != null ? owned.selected() : MountCatalog.baseCoat(selected);
        }

        int y = Ui.pageHeaderBare(g, font, x, Ui.contentTop(this), w, "Montures",
                "51 chevaux a collectionner : gagne-les dans la Caisse de cosmetiques"
                        + " (ou forge-les), puis monte en selle.", right);
        // top is kept so the detail panel starts level with the crate banner.
        int top = y;

        // --- Panneau gauche : bandeau caisse en haut, puis la liste déroulante. ---
        y = renderCrate(g, theme, y, mouseX, mouseY);
        y += 5;
        int bottom = Hud.innerBottom(this);
        theme.well(g, left, y, listRight - left, bottom - y);
        // The list area sits one pixel inside the well. The scissor keeps rows from drawing past
        // it.
        listTop = y + 1;
        listBottom = bottom - 1;
        g.enableScissor(left + 1, listTop, listRight - 1, listBottom);
        // Content starts 3 pixels below the list top and moves up by the scroll offset.
        int yy = listTop + 3 - bar.offset;
        // Rows stop 10 pixels short of the list edge, leaving room for the scroll bar drawn at
        // listRight - 9.
        int rowRight = listRight - 4 - 6;
        if (premiumTitle != null) {
            // Headers and rows are drawn only when they overlap the visible area. yy always
            // advances, so scrolled positions stay consistent.
            if (yy + 12 > listTop && yy < listBottom) {
                theme.section(g, font, left + 5, yy, rowRight - left - 5, premiumTitle);
            }
            yy += 12;
            // Les Premium en tête.
            for (MountKind k : MountCatalog.playable()) {
                if (!k.premium()) continue;
                if (yy + ROW_H > listTop && yy < listBottom) {
                    renderRow(g, k, left + 4, yy, rowRight, 0xFFC77DFF, mouseX, mouseY);
                }
                yy += ROW_H + 2;
            }
            yy += 3;
        }
        // Les raretés les plus hautes d'abord.
        for (int ri = ArmorSkins.Rarity.values().length - 1; ri >= 0; ri--) {
            ArmorSkins.Rarity r = ArmorSkins.Rarity.values()[ri];
            String title = sectionTitles[r.ordinal()];
            if (title == null) continue;
            if (yy + 12 > listTop && yy < listBottom) {
                theme.section(g, font, left + 5, yy, rowRight - left - 5, title);
            }
            yy += 12;
            // Rarity colors carry no alpha, so full opacity is forced here.
            int rc = 0xFF000000 | r.color();
            for (MountKind k : MountCatalog.playable()) {
                if (MountCatalog.rarity(k) != r || k.premium()) continue;
                if (yy + ROW_H > listTop && yy < listBottom) {
                    renderRow(g, k, left + 4, yy, rowRight, rc, mouseX, mouseY);
                }
                yy += ROW_H + 2;
            }
            yy += 3;
        }
        // Adding the offset back gives the unscrolled height. If yy ends at 400 with listTop 60
        // and offset 100, the content is 440 pixels tall.
        totalContentHeight = yy + bar.offset - listTop;
        g.disableScissor();
        bar.render(g, listRight - 3 - 6, listTop + 2, listBottom - 2, totalContentHeight, mouseX, mouseY);

        // The detail panel spans from top down to the same bottom as the list, to its right.
        renderDetails(g, theme, listRight + 6, top, right, bottom, mouseX, mouseY);
        Hud.renderHint(this, g, font);

        // Base rendering runs after the custom panels. The tooltip is skipped while the help
        // overlay is open, and the overlay is drawn last, over everything.
        super.render(g, mouseX, mouseY, partialTick);
        if (tip != null && !help.isOpen()) {
            g.renderTooltip(font, font.split(Component.literal(tip), 220), mouseX, mouseY);
        }
        help.render(g, font, width, height, mouseX, mouseY);
    }

    /** Bandeau caisse : miniature animée + ce qui se passe à l'ouverture. Retourne le y suivant. */
    private int renderCrate(GuiGraphics g, UiTheme theme, int y, int mouseX, int mouseY) {
        int own = ClientRankData.getOwnArmorCrates(ArmorSkins.Crate.COSMETIC.id());
        int choice = ClientRankData.getOwnArmorCrates("caisse_choix");
        // Clé de cache : total et caisses au choix empaquetés dans un int.
        int n = own + choice;
        // Example: 2 cosmetic crates and 1 choice crate give n = 3 and key 3001. The label is
        // rebuilt only when this key changes.
        if (n * 1000 + choice != crateLabelCount) {
            crateLabelCount = n * 1000 + choice;
            crateLabel = "Caisse de cosmetiques"
                    + (own > 0 ? "  x" + own : "")
                    + (choice > 0 ? "  + " + choice + " au choix" : "");
        }
        int w = listRight - left;
        boolean hov = mouseX >= left && mouseX <= listRight && mouseY >= y
                && mouseY <= y + CRATE_H;
        theme.well(g, left, y, w, CRATE_H);
        // Time in seconds drives the slow back-and-forth rotation of the crate thumbnail.
        float time = net.minecraft.Util.getMillis() / 1000F;
        // Clips the thumbnail to the 24-pixel-wide strip left of the text.
        g.enableScissor(left + 1, y + 1, left + 1 + 24, y + CRATE_H - 1);
        CratePreview.render(g, left + 13, y + CRATE_H - 4, 16,
                200F + (float) Math.sin(time * 0.8F) * 12F,
                ArmorSkins.Crate.COSMETIC.id(), time, hov);
        g.disableScissor();
        // Vertically centers the 16-pixel button in the 26-pixel banner: by = y + 5.
        int by = y + (CRATE_H - 16) / 2;
        int qx = listRight - 13 - 4;
        // The text runs from left + 28 to 4 pixels before the help button.
        int textW = qx - 4 - (left + 28);
        // The hint is re-ellipsized only when the available width changes. A width of at least 6
        // pixels is always passed.
        if (textW != atCrateW) {
            atCrateW = textW;
            atCrate = Ui.ellipsize(font,
                    Component.translatable("ranks.crate.hud.at_crate").getString(),
                    Math.max(6, textW));
        }
        // Le compte de caisses, grisé s'il n'y a rien à ouvrir.
        g.drawString(font, Ui.ellipsize(font, crateLabel, textW), left + 28, y + 4,
                n > 0 ? Hud.TEXT_WHITE : Hud.TEXT_DARK, false);
        Ui.hint(g, font, left + 28, y + 15, atCrate);
        Ui.button(g, font, qx, by, 13, 16, "?",
                Ui.Kind.SECONDARY, mouseX, mouseY);
        // With CRATE_H at 26, the box ends at by + 16, matching the button height.
        hits.add(new Hit(qx, by, qx + 13, by + CRATE_H - 10, "help", ""));
        // The crate tooltip is suppressed over the help button itself.
        if (hov && mouseX < qx) {
            tip = n > 0
                    ? n + " caisse" + (n > 1 ? "s" : "") + " de cosmetiques a ouvrir (dont "
                    + choice + " au choix). \u2726 Eclats : " + ClientRankData.getOwnArmorFragments()
                    : "Aucune caisse de cosmetiques. Elles se gagnent en votant et en jouant (voir ?).";
        }
        return y + CRATE_H;
    }

    /** Rangée : nom + état. */
    private void renderRow(GuiGraphics g, MountKind k, int x1, int y, int x2, int rc,
                           int mouseX, int mouseY) {
        boolean own = MountCollectionClient.owns(k);
        // Rows scrolled past the list edges must not react to the mouse.
        boolean inList = mouseY >= listTop && mouseY <= listBottom;
        boolean hov = inList && mouseX >= x1 && mouseX <= x2 && mouseY >= y && mouseY <= y + ROW_H;
        // Teinte assombrie pour un cheval pas encore obtenu.
        Ui.row(g, x1, y, x2, y + ROW_H, k == selected, hov,
                own ? rc : UiTheme.blend(rc, 0xFF000000, 0.55f));

        // État à droite, le nom prend la place restante.
        String badge = badges[k.ordinal()];
        // Ui.badge returns the width it used, and the name is later sized from that width.
        int bwid = Ui.badge(g, font, x2 - 3, y + 5, badge,
                own ? 0xFF6FE36F : (k.premium() ? 0xFFC77DFF : Hud.TEXT_DARK));
        // Tag NEW à gauche du badge d'état.
        if (newCoat[k.ordinal()] || NewBadges.isNew("mount", k.id)) {
            // Adds the NEW tag width plus a 3-pixel gap, so the name shrinks to make room for
            // both.
            bwid += 3 + NewBadges.draw(g, font, x2 - 3 - bwid - 3, y + 5, "mount", k.id);
        }
        // Le nom est tronqué juste avant le badge.
        String nameText = Ui.ellipsize(font, k.title, x2 - bwid - 10 - (x1 + 8));
        g.drawString(font, nameText, x1 + 8, y + 6, own ? Hud.TEXT_WHITE : Hud.TEXT_DARK, false);

        // The hit box is clipped to the visible list, and a row entirely outside gets none, so
        // hidden rows cannot be clicked.
        int y1 = Math.max(y, listTop);
        int y2 = Math.min(y + ROW_H, listBottom);
        if (y2 > y1) hits.add(new Hit(x1, y1, x2, y2, "select", k.id));
        if (hov) tip = rowTips[k.ordinal()];
    }

    /** Panneau de droite : cheval en 3D, nom, coloris, et le bouton de selle. */
    private void renderDetails(GuiGraphics g, UiTheme theme, int x1, int y1, int x2, int y2,
                               int mouseX, int mouseY) {
        // Relies on render having set selected to a playable horse just before this call.
        MountKind k = selected;
        MountCollectionClient.Owned own = MountCollectionClient.get(k);
        ArmorSkins.Rarity r = MountCatalog.rarity(k);
        int rc = 0xFF000000 | r.color();
        Ui.panel(g, x1, y1, x2, y2);
        int pw = x2 - x1;
        int need = 104;
        // Le cheval occupe la partie haute du panneau.
        int ph = Math.max(40, Math.min(Math.max(60, (y2 - y1) * 45 / 100), y2 - y1 - need));
        float time = net.minecraft.Util.getMillis() / 1000F;
        g.enableScissor(x1 + 2, y1 + 2, x2 - 2, y1 + ph);
        // Horse size is limited by both the preview height and two fifths of the panel width, and
        // is never below 16.
        int size = Math.min(ph - 16, pw * 2 / 5);
        MountPreview.render(g, (x1 + x2) / 2, y1 + ph - 8, Math.max(16, size),
                200F + (float) Math.sin(time * 0.4F) * 28F, k, previewCoat, time);
        g.disableScissor();
        // Premium horses get the premium tag whether owned or not. Other horses show the "A
        // obtenir" badge only while not owned.
        if (k.premium()) PremiumClient.tag(g, font, x2 - 5, y1 + 5);
        else if (own == null) Ui.badge(g, font, x2 - 5, y1 + 5, "\ud83d\udd12 A obtenir", Hud.TEXT_DARK);

        int tx = x1 + 8;
        int tw = pw - 16;
        // Le texte commence sous l'aperçu 3D.
        int y = y1 + ph + 4;
        g.drawString(font, Ui.ellipsize(font, k.title, tw), tx, y, rc, true);
        y += 11;
        g.drawString(font, r.displayName(), tx, y, Hud.lighten(rc, 0.2f), false);
        y += 12;
        // Statistiques en barres, si la place le permet.
        if (y + 40 + 9 < y2 - 16 - 8) {
            MountStatBars.Layout stats = MountStatBars.layout(font, tw);
            int statsH = MountStatBars.block(g, font, tx, y, stats, k);
            // The tooltip area covers the height the block actually reported.
            if (mouseX >= tx && mouseX <= tx + stats.width() && mouseY >= y && mouseY < y + statsH) {
                tip = MountStatBars.tip(k);
            }
            y += statsH + 4;
        }
        if (y + 9 < y2 - 16 - 8) {
            y += Ui.hintWrapped(g, font, tx, y, tw, MountCatalog.describe(k)) + 5;
        }

        // Coloris, en section.
        List<String> coats = MountCatalog.coats(k);
        // A single-coat horse gets no coat section.
        if (coats.size() > 1) {
            // The header shows unlocked/total for an owned horse and only the total otherwise.
            y = theme.section(g, font, tx, y, tw,
                    "Coloris" + (own != null ? "  " + own.coats().size() + "/" + coats.size() : "  " + coats.size()));
            int cx = tx;
            for (String c : coats) {
                boolean unlocked = own != null && own.unlocked(c);
                String label = (unlocked ? "" : "\ud83d\udd12 ")
                        + MountCatalog.coatName(k, c);
                int cw = Ui.chipWidth(font, label);
                // NEW sur ce coloris précis.
                String newId = newCoat[k.ordinal()] ? k.id + "/" + c : null;
                // The per-horse flag only says that some coat is new, so each coat is checked
                // again.
                if (newId != null && !NewBadges.isNew("mount", newId)) newId = null;
                // Room reserved for the NEW tag: the cached width plus 2 pixels.
                int tagW = newId != null ? newTagWidth() + 2 : 0;
                // Retour à la ligne quand la chip dépasse du panneau.
                if (cx > tx && cx + cw + tagW > x2 - 8) {
                    cx = tx;
                    y += 17;
                }
                Ui.chip(g, font, cx, y, label, c.equals(previewCoat), mouseX, mouseY);
                if (newId != null) NewBadges.draw(g, font, cx + cw + tagW, y + 2, "mount", newId);
                // Only the chip itself is clickable, not the NEW tag beside it.
                hits.add(new Hit(cx, y, cx + cw, y + 13, "coat", c));
                if (mouseX >= cx && mouseX <= cx + cw && mouseY >= y && mouseY <= y + 13) {
                    tip = !unlocked
                            ? (own == null ? "Obtiens d'abord la monture." : coatTip(k, c))
                            : (own.selected().equals(c) ? "Coloris porte" : "Clic : porter ce coloris");
                }
                cx += cw + tagW + 4;
            }
            // Moves past the last chip row, which is 13 pixels high, plus spacing.
            y += 21;
        }

        // Riding depends on the previewed coat, not the worn one, because the ride request sends
        // previewCoat.
        boolean unlocked = own != null && own.unlocked(previewCoat);
        String state = own == null
                ? (k.premium()
                        ? "\u2666 Premium : uniquement dans la Caisse Prestige"
                                + " (Super clefs, Boutique). Ligne Premium : +25 % par rapport a un cheval Commun."
                        : "Pas encore obtenu : il sort de la Caisse de cosmetiques, ou se forge avec tes eclats \u2726.")
                : !unlocked
                        ? "Ce coloris n'est pas encore debloque."
                        : (k.seats() > 1
                                ? "Les autres joueurs font clic droit sur ta monture pour monter."
                                : "Monture a une place.");
        if (y + 9 < y2 - 16 - 8) {
            Ui.hintWrapped(g, font, tx, y, tw, state);
        }

        // Bouton « Monter », ou « Forger — X eclats » pour un cheval non premium pas encore obtenu.
        int by = y2 - 16 - 6;
        // Stays true for 1.5 seconds after a ride click.
        boolean waiting = net.minecraft.Util.getMillis() < awaitingRideUntil;
        boolean can = unlocked && !waiting;
        // The forge button replaces the ride button and the method returns early, so an unowned
        // non-premium horse never gets a ride hit box.
        if (own == null && !k.premium()) {
            int cost = r.forgeCost();
            boolean afford = ClientRankData.getOwnArmorFragments() >= cost;
            Ui.button(g, font, tx, by, tw, 16, "Forger — " + cost + " \u2726",
                    afford ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, mouseX, mouseY);
            // A disabled forge button gets no hit box. Hovering it explains the missing fragments
            // instead.
            if (afford) hits.add(new Hit(tx, by, tx + tw, by + 16, "forge",
                    MountCatalog.mountEntryId(k)));
            else if (mouseX >= tx && mouseX <= tx + tw && mouseY >= by && mouseY <= by + 16) {
                tip = "Il te faut " + cost + " eclats \u2726 (tu en as "
                        + ClientRankData.getOwnArmorFragments() + ").";
            }
            return;
        }
        Ui.button(g, font, tx, by, tw, 16,
                waiting ? "..." : "Monter", can ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED,
                mouseX, mouseY);
        // A disabled ride button adds no hit box, so a click on it reaches super.mouseClicked.
        if (can) hits.add(new Hit(tx, by, tx + tw, by + 16, "ride", k.id));
    }

    /** Largeur du tag « NEW », constante de locale calculée une fois. */
    private int newTagWidth() {
        // -1 marks the width as not yet measured. 4 pixels of padding are added to the text width.
        if (newTagW < 0) {
            newTagW = font.width(Component.translatable("ranks.crate.new").getString()) + 4;
        }
        return newTagW;
    }

    /**
     * Info-bulle d'un coloris à débloquer : d'où il vient et avec quelles chances
     * (calcul dans {@link CrateOddsText}), mise en cache par coloris.
     */
    private String coatTip(MountKind k, String coat) {
        // The cache key is the coat's catalog entry id.
        String id = MountCatalog.coatEntryId(k, coat);
        String s = coatTips.get(id);
        if (s == null) {
            String odds = CrateOddsText.whereAll(id, ArmorSkins.Crate.COSMETIC);
            s = "A debloquer : la Caisse de cosmetiques donne aussi des coloris."
                    + (odds.isEmpty() ? "" : " " + odds);
            // Bounds the cache: once it holds more than 256 entries, it is emptied before the new
            // one is added.
            if (coatTips.size() > 256) coatTips.clear();
            coatTips.put(id, s);
        }
        return s;
    }

    /** Contenu du ? : ce qui sort de la caisse, et où la trouver. */
    private static List<String> helpLines() {
        // Lines use Minecraft section-sign color codes. The list is rebuilt each time the help
        // opens, so crate odds and rules reflect the data at that moment.
        List<String> lines = new ArrayList<>();
        lines.add("\u00a76LES CHEVAUX SONT DANS LA CAISSE DE COSMETIQUES");
        lines.add("\u00a7fAvec les compagnons et les emotes : jamais de doublon, chaque caisse donne un objet que tu n'as pas.");
        lines.add("\u00a7fChaque cheval a sa robe, son harnachement et, pour les plus rares, ses effets.");
        lines.add("\u00a7fForge : un cheval verrouille se forge avec tes eclats \u2726 (bouton sur sa fiche).");
        lines.add("\u00a7fPlus il est rare, plus il est vif : un peu plus rapide, sauteur et agile (barres Vitesse / Saut /");
        lines.add("\u00a7fAgilite). L'ecart reste modeste : un cheval reste un transport local, les vaisseaux vont bien plus loin.");
        lines.add("\u00a7fChaque cheval a aussi son petit profil (Sprinteur, Sauteur, Agile, Puissant ou Equilibre) : quelques");
        lines.add("\u00a7fcentiemes autour de la moyenne de sa rarete, sans jamais atteindre la rarete au-dessus.");
        lines.add("");
        lines.addAll(CrateOddsText.crateLines(ArmorSkins.Crate.COSMETIC, "cosmetiques"));
        lines.add("");
        lines.add("\u00a76OU LA TROUVER ?");
        // One bullet per line returned by the crate rules description.
        for (String l : ClientRankData.getCrateRules().describe()) lines.add("\u00a7f\u2022 " + l);
        return lines;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The help overlay takes the wheel first; otherwise the list scrolls by one row height.
        // The event is always reported as handled.
        if (help.mouseScrolled(scrollY)) return true;
        bar.scroll(scrollY, ROW_H);
        return true;
    }

    // --- Clics : l'aide prime, puis les onglets, la barre de défilement et les zones cliquables. ---

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Order matters: the help overlay handles the click first, then the tabs, the scroll bar,
        // and finally the hit boxes of the last frame.
        if (help.mouseClicked(mouseX, mouseY, button)) return true;
        int tab = Hud.tabAt(this, mouseX, mouseY);
        if (tab >= 0) {
            // 12 is the index passed to Hud.renderTabs in render, so clicking that tab opens
            // nothing but still consumes the click.
            if (tab != 12) ClientRankData.openHudPage(tab);
            return true;
        }
        if (bar.mouseClicked(mouseX, mouseY, button)) return true;
        for (Hit h : hits) {
            // Bounds are inclusive, so boxes sharing an edge resolve to whichever was added first.
            if (mouseX < h.x1() || mouseX > h.x2() || mouseY < h.y1() || mouseY > h.y2()) continue;
            switch (h.kind()) {
                case "select" -> {
                    MountKind k = MountKind.byId(h.value());
                    // Re-selecting the current horse keeps the previewed coat. A new horse clears
                    // it, so render picks its worn or base coat.
                    if (k != null && k != selected) {
                        selected = k;
                        previewCoat = null;
                    }
                }
                case "coat" -> {
                    // Any coat can be previewed. The server is told only when an unlocked coat
                    // differs from the worn one.
                    previewCoat = h.value();
                    MountCollectionClient.Owned o = MountCollectionClient.get(selected);
                    if (o != null && o.unlocked(h.value()) && !h.value().equals(o.selected())) {
                        PacketDistributor.sendToServer(new MountChoicePacket("coat", selected.id, h.value()));
                    }
                }
                case "ride" -> {
                    MountCollectionClient.Owned o = MountCollectionClient.get(selected);
                    // Rides with the previewed coat, then closes the screen right away.
                    if (o != null && o.unlocked(previewCoat)) {
                        awaitingRideUntil = net.minecraft.Util.getMillis() + 1500L;
                        PacketDistributor.sendToServer(new MountChoicePacket("ride", selected.id, previewCoat));
                        onClose();
                    }
                }
                // value holds the mount entry id captured when the button was drawn.
                case "forge" -> PacketDistributor.sendToServer(
                        new ArmorSkinActionPacket("forge_entry", h.value()));
                case "help" -> help.open("Caisse de cosmetiques : contenu", helpLines());
                default -> {
                }
            }
            // Any matching box consumes the click, even one of an unknown kind.
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** Le glisser va d'abord à l'aide, puis à la barre de défilement. */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (help.mouseDragged(mouseX, mouseY, button)) return true;
        if (bar.mouseDragged(mouseX, mouseY, button)) return true;
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Same order as dragging: the help overlay first, then the scroll bar.
        if (help.mouseReleased(button)) return true;
        if (bar.mouseReleased(button)) return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The help overlay gets keys first.
        if (help.keyPressed(keyCode)) return true;
        // The rank key moves to the page after index 12 instead of closing.
        if (RankKeyBindings.matchesRankKey(keyCode, scanCode)) {
            ClientRankData.openHudPage(Hud.nextPage(12));
            return true;
        }
        // Key code 256 is Escape in GLFW. It is handled here so the screen closes through onClose.
        if (keyCode == 256) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
