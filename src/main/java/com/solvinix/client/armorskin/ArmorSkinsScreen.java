/*
 * Shows the armor or weapon skin catalogue as a list grouped by rarity, with a crate header and
 * filter chips above it and a detail panel on the right holding a 3D preview and one action
 * button. Each render recomputes the layout fields and rebuilds the list of clickable rectangles,
 * and mouseClicked walks that list, so clicks always resolve against the last frame drawn.
 * Selection, material, weapon kind, pose and filter live in static fields, so they survive
 * reopening the screen; material, pose and filter are shared by the armor and weapon tabs. Clicks
 * the client does not handle itself (forge, equip, apply, remove) go to the server as an
 * ArmorSkinActionPacket carrying the hit's kind and skin id. The preview angle is a time-driven
 * spin plus yawOffset, which dragging freezes and adjusts.
 */
package com.solvinix.client.armorskin;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.CrateOddsText;
import com.solvinix.client.HelpOverlay;
import com.solvinix.client.Hud;
import com.solvinix.client.RankKeyBindings;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.crate.CrateContentsScreen;
import com.solvinix.client.crate.NewBadges;
import com.solvinix.client.premium.PremiumClient;
import com.solvinix.crate.PhysicalCrateType;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateOdds;
import com.solvinix.data.SkinPremium;
import com.solvinix.data.SkinVariantsShop;
import com.solvinix.data.WeaponSkins;
import com.solvinix.network.ArmorSkinActionPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * HUD — Skins d'armure ou d'arme. Catalogue, caisses, forge, et boutons qui appliquent
 * le skin sélectionné (aperçu en 3D).
 */
public class ArmorSkinsScreen extends Screen {

    /**
     * Screen rectangle for one clickable element; bounds are inclusive because mouseClicked only
     * rejects points strictly outside. kind selects the branch in mouseClicked, and value carries
     * a skin id, a crate id or a chip index as a string.
     */
    private record Hit(int x1, int y1, int x2, int y2, String kind, String value) {}

    /**
     * Cleared at the start of every render and refilled in draw order; mouseClicked stops at the
     * first match, so where rectangles overlap the one added earlier wins.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Its offset shifts the whole list upward; mouseClicked resets it to 0 whenever the filter
     * changes, because the list length changes with it.
     */
    private final ScrollBar bar = new ScrollBar();
    /** Types d'outil montrés pour prévisualiser un skin d'arme. */
    public static final String[] WEAPON_LABELS = WeaponSkinRender.previewLabels(
            "Epee", "Hache", "Pioche", "Pelle", "Houe",
            "Masse", "Arc", "Arbal.", "Trident", "Bouclier", "Elytres");

    /** Objet rendu en prévisualisation de chaque type d'outil. */
    public static final Item[] WEAPON_ITEMS = WeaponSkinRender.previewItems(
            Items.DIAMOND_SWORD, Items.DIAMOND_AXE, Items.DIAMOND_PICKAXE,
            Items.DIAMOND_SHOVEL, Items.DIAMOND_HOE, Items.MACE,
            Items.BOW, Items.CROSSBOW, Items.TRIDENT, Items.SHIELD, Items.ELYTRA);
    private static final int FRAGMENT_COLOR = 0xFFB98CFF;
    private static final int GOLD = 0xFFFFC23A;

    /** Hauteur d'une ligne de skin dans la liste scrollable. */
    private static final int ROW_H = 20;
    /** Hauteur d'une carte de caisse. */
    private static final int CRATE_H = 22;

    /** Sélection (persistée entre les ouvertures de l'écran). */
    private static String selectedArmor = null;
    /**
     * Kept apart from the armor selection so each tab remembers its own skin; null means nothing
     * is chosen yet, and render then picks a default.
     */
    private static String selectedWeapon = null;
    /**
     * Matière affichée sur le mannequin (index dans ArmorMannequin.MATERIAL_LABELS). Persistée :
     * le joueur compare ses skins sur le matériau qu'il choisit.
     */
    private static int material = 4;
    /** Outil affiché pour la prévisualisation d'un skin d'arme (index dans WEAPON_LABELS). */
    private static int weaponKind = 0;
    /** Le mannequin prend une pose de marche. */
    private static boolean walkPose = false;
    /**
     * Index 0 is standing and 1 is walking; mouseClicked sets walkPose only when the chip value is
     * "1".
     */
    private static final String[] POSE_LABELS = {"Debout", "Marche"};
    /** Affichage : 0=Tous, 1=Possédés, 2=Animés seulement. */
    private static int filter = 0;
    /**
     * The order must match the filter values 0 to 2, since the clicked chip index is stored
     * directly in filter.
     */
    private static final String[] FILTER_LABELS = {"Tous", "Possedes", "Animes \u2727"};
    /** L'écran est l'onglet « Armes » : tous les panneaux sont réutilisés. */
    private final boolean weapon;

    /**
     * Layout fields written by render and read by renderRow, renderPreview and mouseScrolled, so
     * they always hold the previous frame's geometry when input arrives.
     */
    private int left;
    private int right;
    private int listRight;
    private int listTop;
    private int listBottom;
    /**
     * Full unclipped height of the list, scroll offset removed, which the scroll bar needs to size
     * its thumb.
     */
    private int totalContentHeight;
    private int panelX;
    private int panelTop;
    private int panelBottom;
    /**
     * True between a press on the preview and the release; while it is set, yawOffset holds the
     * absolute preview angle instead of an offset.
     */
    private boolean draggingPreview = false;
    /**
     * Resolved once per screen instance and reused as the contents button label on every crate
     * card.
     */
    private final String contentsLabel = Component.translatable("ranks.crate.hud.contents").getString();
    private final HelpOverlay help = new HelpOverlay();
    /** Bulle de la ligne survolée : rareté et où obtenir le skin. */
    private String rowTip;
    /** Cache du texte de bulle par skin, vidé quand le butin ou les données changent. */
    private final Map<String, String> tips = new HashMap<>();
    /**
     * Loot object last seen by oddsTip, compared by reference; together with tipsVersion it
     * decides when the tip cache is dropped. The initial -1 makes the first call clear the cache.
     */
    private Object tipsLoot;
    private long tipsVersion = -1;
    /**
     * Added to the time-driven spin angle so a drag leaves the model where the player put it.
     */
    private float yawOffset = 0F;
    private double lastDragX;

    /**
     * Only stores the id; an id that byId cannot resolve is replaced by a default on the next
     * render.
     */
    public static void select(String skinId, boolean weapon) {
        if (weapon) selectedWeapon = skinId;
        else selectedArmor = skinId;
    }

    /** {@code weapon} = onglet « Armes » : mêmes panneaux, autre catégorie de skins. */
    public ArmorSkinsScreen(boolean weapon) {
        // The title is only the tab name; the visible page heading is drawn by render.
        super(Component.literal(weapon ? "Armes" : "Armures"));
        this.weapon = weapon;
    }

    /**
     * Returning false keeps the game running behind the screen in single player.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // Le fond est dessiné par Hud.renderBackdrop : pas de fond par défaut.
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    /** Index de cet onglet dans la barre du HUD (Armures = 8, Armes = 9). */
    private int page() {
        // Must match the tab order used by Hud, so that clicking the current tab does nothing and
        // the rank key moves on from the right page.
        return weapon ? 9 : 8;
    }

    // --- Vue du catalogue : armure ou arme, mêmes panneaux -----------------

    private String selected() {
        return weapon ? selectedWeapon : selectedArmor;
    }
    private List<ArmorSkins.Skin> catalogue(ArmorSkins.Rarity r) {
        return weapon ? WeaponSkins.ofRarity(r) : ArmorSkins.ofRarity(r);
    }
    private ArmorSkins.Skin byId(String id) {
        return weapon ? WeaponSkins.byId(id) : ArmorSkins.byId(id);
    }
    private Set<String> owned() {
        return weapon ? ClientRankData.getOwnWeaponSkinsOwned()
                : ClientRankData.getOwnArmorSkinsOwned();
    }
    /**
     * Returns an empty string rather than null so callers can use equals and isEmpty directly. For
     * weapons it reads the skin of the main-hand item, and only when that item can carry a skin.
     */
    private String inUse() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return "";
        if (!weapon) return ClientRankData.getPlayerArmorSkin(p.getUUID());
        String s = WeaponSkins.isSkinnable(p.getMainHandItem())
                ? WeaponSkins.skinOf(p.getMainHandItem()) : null;
        return s == null ? "" : s;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Hits from the previous frame are dropped first, so stale rectangles from a scrolled or
        // filtered list cannot receive clicks.
        hits.clear();
        Hud.renderBackdrop(this, g);
        Hud.renderTabs(this, g, font, mouseX, mouseY, page());

        // Width is capped at 480 and keeps a 10-pixel margin on each side of the HUD area; for
        // example an inner width of 300 gives 280.
        int panelW = Math.min(480, Hud.innerWidth(this) - 20);
        left = width / 2 - panelW / 2;
        right = left + panelW;
        // The list takes 52 percent of the panel, at most 230 pixels: a 480 panel gives 230, a 400
        // panel gives 208. The preview panel fills the rest.
        listRight = left + Math.min(230, panelW * 52 / 100);

        Set<String> owned = owned();
        String inUse = inUse();
        // Also covers a stored id that no longer resolves, for example after the catalogue
        // changes.
        if (selected() == null || byId(selected()) == null) {
            // Première ouverture : ce que le joueur porte déjà, sinon le premier du catalogue.
            String first = !inUse.isEmpty() ? inUse
                    : catalogue(ArmorSkins.Rarity.COMMUN).get(0).id();
            select(first, weapon);
        }

        int y = Ui.pageHeader(g, font, left, Ui.contentTop(this), panelW,
                weapon ? "Skins d'arme" : "Skins d'armure",
                weapon ? "Habille l'arme, l'outil ou les elytres que tu tiens en main."
                       : "Ouvre des caisses, forge des skins et habille ton armure.");

        // -- Position du panneau d'aperçu, à droite de la liste.
        panelX = listRight + 12;
        // The preview panel starts level with the crate header and ends at the same bottom as the
        // list.
        panelTop = y;
        panelBottom = Ui.contentBottom(this);

        // Order matters: each block returns the y below itself, so crates, then filters, then the
        // list stack without overlap.
        y = renderCrates(g, y, mouseX, mouseY);
        y += 6;
        y = renderFilters(g, y, mouseX, mouseY);
        listTop = y + 4;
        listBottom = panelBottom;
        // The scissor is 2 pixels wider than the list so row borders at the edges are not clipped,
        // while scrolled rows are cut at listTop and listBottom.
        g.enableScissor(left - 2, listTop, listRight + 2, listBottom);
        // yy runs in screen space; starting it above listTop by the scroll offset makes scrolled
        // rows fall outside the scissor.
        int yy = listTop - bar.offset;
        // Read once per frame and passed to every row, so all forge badges compare against the
        // same count.
        int fragments = ClientRankData.getOwnArmorFragments();
        // Rarities are drawn in enum order. have counts owned skins over the whole rarity before
        // filtering, so the header shows owned over total even while a filter hides rows.
        for (ArmorSkins.Rarity r : ArmorSkins.Rarity.values()) {
            List<ArmorSkins.Skin> all = catalogue(r);
            List<ArmorSkins.Skin> skins = new ArrayList<>();
            int have = 0;
            for (ArmorSkins.Skin s : all) {
                boolean own = owned.contains(s.id());
                if (own) have++;
                if (filter == 1 && !own) continue;
                if (filter == 2 && !s.animated()) continue;
                skins.add(s);
            }
            // A rarity with no row left after filtering gets no header and no height.
            if (skins.isEmpty()) continue;
            // The header is drawn only when visible, but yy still advances so the total height
            // stays right.
            if (yy + 12 > listTop && yy < listBottom) {
                Ui.section(g, font, left, yy + 2, listRight - left,
                        r.displayName() + "  " + have + "/" + all.size());
            }
            yy += 14;
            for (ArmorSkins.Skin s : skins) {
                yy = renderRow(g, s, yy, owned.contains(s.id()), s.id().equals(inUse),
                        fragments, mouseX, mouseY);
            }
            yy += 4;
        }
        // yy unchanged means no rarity added anything, so the current filter matched nothing.
        if (yy == listTop - bar.offset) {
            Ui.hint(g, font, left, listTop + 4, "Aucun skin pour ce filtre.");
        }
        // Barre de défilement : hauteur totale du contenu de la liste.
        totalContentHeight = yy + bar.offset - listTop;
        g.disableScissor();
        bar.render(g, listRight + 4, listTop, listBottom, totalContentHeight, mouseX, mouseY);

        // Drawn after the scissor is released because the preview lies outside the list area.
        renderPreview(g, mouseX, mouseY, owned, inUse, fragments);
        Hud.renderHint(this, g, font);
        // The base render runs before the tooltip and help overlay so both appear on top. rowTip
        // is cleared afterward because renderRow only sets it for the row under the cursor.
        super.render(g, mouseX, mouseY, pt);
        if (rowTip != null && !help.isOpen()) Hud.tooltip(g, font, rowTip, mouseX, mouseY);
        rowTip = null;
        help.render(g, font, width, height, mouseX, mouseY);
    }

    /** En-tête des caisses : compteur de pitié, aide, carte de caisse, réserve d'éclats. */
    private int renderCrates(GuiGraphics g, int y, int mouseX, int mouseY) {
        int listW = listRight - left;
        // The count is clamped at 0: a pity of 7 shows 3 crates, and a pity of 10 or more shows 0.
        // The plural "s" is added only above 1.
        int pityLeft = Math.max(0, 10 - (weapon ? ClientRankData.getOwnWeaponPity()
                : ClientRankData.getOwnArmorPity()));
        String pity = "Epique sous " + pityLeft + " caisse" + (pityLeft > 1 ? "s" : "");
        int helpW = 12;
        int helpX = listRight - helpW;
        // Laid out right to left: the help button hugs the list edge, the pity text sits 4 pixels
        // to its left, and the section title takes whatever width remains.
        int pityX = helpX - 4 - font.width(pity);
        Ui.section(g, font, left, y, pityX - 4 - left, "Caisses");
        Ui.hint(g, font, pityX, y, pity);
        Ui.button(g, font, helpX, y - 2, helpW, 11, "?", Ui.Kind.SECONDARY, mouseX, mouseY);
        // The rectangle spans y-2 to y+9, matching the 11-pixel-high button drawn just before it.
        hits.add(new Hit(helpX, y - 2, helpX + helpW, y + 9, "help", ""));
        y += 12;

        // The armor tab shows the standard crate and the weapon tab the weapon crate; the count
        // shown is the one for that crate's id.
        ArmorSkins.Crate c = weapon ? ArmorSkins.Crate.WEAPON : ArmorSkins.Crate.STANDARD;
        renderCrateCard(g, left, y, listW, false, "\ud83d\udce6",
                ClientRankData.getOwnArmorCrates(c.id()), c.id(), mouseX, mouseY);
        y += CRATE_H;
        y += 4;
        g.drawString(font, "\u2726 Eclats : " + ClientRankData.getOwnArmorFragments(),
                left, y, FRAGMENT_COLOR, false);
        // Returns the y just below the 9-pixel fragment line.
        return y + 9;
    }

    /** Une carte de caisse : nom, progression, nombre possédé et bouton du contenu. */
    private void renderCrateCard(GuiGraphics g, int x, int y, int w, boolean elite, String icon,
            int n, String crateId, int mouseX, int mouseY) {
        int accent = elite ? 0xFFFFB020 : Hud.accentSoft();
        Ui.row(g, x, y, x + w, y + CRATE_H, false, false, n > 0 ? accent : Hud.STEEL_DARK);
        // The contents button exists only for ids PhysicalCrateType knows; otherwise bw is 0 and
        // the name may extend to the card's right edge.
        boolean known = PhysicalCrateType.byId(crateId) != null;
        String lbl = contentsLabel;
        int bw = known ? font.width(lbl) + 10 : 0;
        int bx = x + w - bw - 4;
        int by = y + 4;

        // Progression de la caisse pour ce joueur : skins obtenus / total.
        ArmorSkins.Crate crate = ArmorSkins.Crate.byId(crateId);
        // Choice crates are counted on every card, added to the normal count in the colour test
        // and in the count text.
        int choice = ClientRankData.getOwnArmorCrates("caisse_choix");
        CrateOdds.Table odds = CrateOddsText.table(crate);
        // Obtained equals total minus remaining: a table of 12 with 5 left shows 7/12. The whole
        // label is ellipsized to end 4 pixels before the button.
        String name = Ui.ellipsize(font, icon + " "
                + (crate != null ? crate.displayName() : crateId) + "  \u00a77"
                + (odds.countTotal() - odds.leftTotal()) + "/" + odds.countTotal(),
                bx - 4 - (x + 6));
        g.drawString(font, name, x + 6, y + 3, n + choice > 0 ? Hud.TEXT_WHITE : Hud.TEXT_GRAY,
                false);
        String atCrate = Component.translatable("ranks.crate.hud.at_crate").getString();
        // An empty table never counts as complete, so a crate with no contents falls through to
        // the count or "aucune" line.
        if (odds.complete() && !odds.empty()) {
            // Caisse complète : tout son contenu est déjà obtenu.
            Ui.hint(g, font, x + 6, y + 12,
                    Component.translatable("ranks.crate.hud.complete").getString());
        } else if (n + choice > 0) {
            // For example 2 crates and 1 choice crate read "x2 + 1 au choix"; the hint after it is
            // ellipsized into the space left before the button.
            String cnt = "x" + n + (choice > 0 ? " + " + choice + " au choix" : "");
            g.drawString(font, cnt, x + 6, y + 12, accent, false);
            Ui.hint(g, font, x + 6 + font.width(cnt) + 4, y + 12,
                    Ui.ellipsize(font, atCrate, bx - 4 - (x + 6 + font.width(cnt) + 4)));
        } else {
            Ui.hint(g, font, x + 6, y + 12, "aucune");
        }
        if (!known) return;
        Ui.button(g, font, bx, by, bw, 14, lbl, Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(bx, by, bx + bw, by + 14, "contents", crateId));
    }

    private int renderFilters(GuiGraphics g, int y, int mouseX, int mouseY) {
        // Each entry of lay holds a chip's x, y and width; hit rectangles use a fixed chip height
        // of 13.
        int[][] lay = Ui.layoutChips(font, FILTER_LABELS, left, y, listRight);
        Ui.chips(g, font, lay, FILTER_LABELS, filter, mouseX, mouseY);
        for (int i = 0; i < lay.length; i++) {
            hits.add(new Hit(lay[i][0], lay[i][1], lay[i][0] + lay[i][2], lay[i][1] + 13,
                    "filter", String.valueOf(i)));
        }
        return y + Ui.chipsHeight(lay, y);
    }

    /** Une ligne de skin dans la liste : pastille + rareté + état, clic = sélection. */
    private int renderRow(GuiGraphics g, ArmorSkins.Skin s, int yy, boolean owned, boolean inUse,
            int fragments, int mouseX, int mouseY) {
        int rh = ROW_H;
        // Rows outside the list still return the same advance of 20 plus a 2-pixel gap, so the
        // content height and scroll range do not depend on what is visible.
        boolean vis = yy + rh > listTop && yy < listBottom;
        if (!vis) return yy + rh + 2;
        // Hover is clamped to the visible part of a row, so a row half hidden under the header
        // area cannot be hovered there.
        boolean hov = mouseX >= left && mouseX <= listRight
                && mouseY >= Math.max(yy, listTop) && mouseY <= Math.min(yy + rh, listBottom);
        boolean sel = s.id().equals(selected());
        // Rarity colours are stored without alpha; OR-ing 0xFF000000 makes them opaque. Unowned
        // rows use the colour darkened.
        int rc = 0xFF000000 | s.rarity().color();
        Ui.row(g, left, yy, listRight, yy + rh, sel, hov, owned ? rc : Hud.darken(rc, 0.6f));
        drawSwatch(g, s.id(), left + 5, yy + 2, rh - 4, owned);

        String st;
        int sc;
        // Status priority is in use, then owned, then shop-only, then premium, then the forge
        // cost. With a cost of 30 and 25 fragments the cost badge is drawn dark; at 30 or more it
        // uses the fragment colour.
        if (inUse) { st = weapon ? "\u2714 en main" : "\u2714 equipe"; sc = 0xFF6FE36F; }
        else if (owned) { st = "possede"; sc = Hud.TEXT_GRAY; }
        else if (SkinVariantsShop.isShopOnly(s.id())) { st = "\ud83d\udddd boutique"; sc = GOLD; }
        else if (SkinPremium.isPremium(s.id())) { st = "\u2666 prestige"; sc = 0xFFC77DFF; }
        else {
            st = "\ud83d\udd12 " + s.rarity().forgeCost() + " \u2726";
            sc = fragments >= s.rarity().forgeCost() ? FRAGMENT_COLOR : Hud.TEXT_DARK;
        }
        // The badge is right-aligned at listRight-4 and returns its width, which later limits the
        // name.
        int bw = Ui.badge(g, font, listRight - 4, yy + (rh - 11) / 2, st, sc);
        // Badge NOUVEAU à gauche de l'état.
        String fam = weapon ? "weapon" : "armor";
        if (NewBadges.isNew(fam, s.id())) {
            // The NEW badge goes 4 pixels left of the status badge, and its width is added to bw
            // so the name is shortened to clear both.
            bw += 4 + NewBadges.draw(g, font, listRight - 4 - bw - 4,
                    yy + (rh - 9) / 2, fam, s.id());
        }
        // Marquage des skins d'arme exclusifs.
        boolean exclusive = weapon && com.solvinix.data.WeaponSkins.EXCLUSIVES.contains(s);
        int nameX = left + 26;
        String name = Ui.ellipsize(font, s.name() + (s.animated() ? " \u2727" : "")
                + (exclusive ? " \u2694" : ""), listRight - 4 - bw - 4 - nameX);
        g.drawString(font, name, nameX, yy + 6, owned ? Hud.TEXT_WHITE : Hud.TEXT_GRAY, false);
        // The click area is clamped to the visible list, so a partly hidden row only reacts where
        // it can be seen.
        hits.add(new Hit(left, Math.max(yy, listTop), listRight, Math.min(yy + rh, listBottom),
                "select", s.id()));
        // Only the hovered row sets the tip; render draws it after everything else and then clears
        // it.
        if (hov) rowTip = oddsTip(s);
        return yy + rh + 2;
    }

    /** Texte de bulle d'un skin : nom, rareté et où l'obtenir (mis en cache). */
    private String oddsTip(ArmorSkins.Skin s) {
        Object loot = VoteCrateClient.loot();
        long ver = ClientRankData.dataVersion();
        // Any change in the loot object or the client data version clears every cached tip,
        // because the "where" text depends on both.
        if (tipsLoot != loot || tipsVersion != ver) {
            tipsLoot = loot;
            tipsVersion = ver;
            tips.clear();
        }
        String t = tips.get(s.id());
        if (t == null) {
        String where;
        // Shop-only wins over premium, matching the status order in renderRow; only ordinary skins
        // list the crates that can drop them.
        if (SkinVariantsShop.isShopOnly(s.id())) {
            where = "uniquement dans la Boutique (Clefs de Vote)";
        } else if (SkinPremium.isPremium(s.id())) {
            where = "\u2666 Premium : uniquement dans la Caisse Prestige (Super clefs)";
        } else {
            // Toutes les caisses qui peuvent le livrer.
            where = CrateOddsText.whereAll(s.id(),
                    weapon ? ArmorSkins.Crate.WEAPON : ArmorSkins.Crate.STANDARD);
        }
        t = s.name() + " \u2014 " + s.rarity().displayName()
                + (where.isEmpty() ? "" : ". " + where);
        // Cache borné.
        if (tips.size() > 512) tips.clear();
        tips.put(s.id(), t);
        }
        return t;
    }

    /** Pastille de texture d'un skin, assombrie s'il n'est pas possédé. */
    void drawSwatch(GuiGraphics g, String skinId, int x, int y, int size, boolean bright) {
        ResourceLocation tex = ArmorSkinTextures.swatch(skinId);
        // Cadre en relief.
        Hud.bevel(g, x - 1, y - 1, x + size + 1, y + size + 1,
                Hud.PANEL_LO, Hud.PANEL_LO, Hud.PANEL_HI);
        // Skins with no swatch texture get a plain dark square inside the same frame.
        if (tex == null) {
            g.fill(x, y, x + size, y + size, Hud.STEEL_DARK); // texture absente
            return;
        }
        // Texture 48×48 réduite à la taille de la pastille.
        g.blit(tex, x, y, size, size, 0.0F, 0.0F, 48, 48, 48, 48);
        // The semi-transparent black overlay marks unowned skins without needing a second texture.
        if (!bright) g.fill(x, y, x + size, y + size, 0x88000000);
    }

    // --- Panneau droit : aperçu 3D + détail + actions ----------------------

    private void renderPreview(GuiGraphics g, int mouseX, int mouseY,
            Set<String> owned, String inUse, int fragments) {
        int px = panelX, top = panelTop, bottom = panelBottom;
        Ui.panel(g, px, top, right, bottom);

        ArmorSkins.Skin s = byId(selected());
        if (s == null) return;
        int rc = 0xFF000000 | s.rarity().color();
        int ix = px + 6, iw = right - 6 - ix;

        // Both tabs record chip clicks under the kind "material"; mouseClicked routes the index to
        // weaponKind or material according to the tab.
        String[] labels = weapon ? WEAPON_LABELS : ArmorMannequin.MATERIAL_LABELS;
        int current = weapon ? weaponKind : material;
        int[][] lay = Ui.layoutChips(font, labels, ix, top + 6, right - 6);
        Ui.chips(g, font, lay, labels, current, mouseX, mouseY);
        for (int i = 0; i < lay.length; i++) {
            hits.add(new Hit(lay[i][0], lay[i][1], lay[i][0] + lay[i][2], lay[i][1] + 13,
                    "material", String.valueOf(i)));
        }
        int chipsBottom = top + 6 + Ui.chipsHeight(lay, top + 6);

        // Pose du mannequin (armure seulement) : debout ou en marche.
        if (!weapon) {
            String pl = "Pose :";
            Ui.hint(g, font, ix, chipsBottom + 4 + 3, pl);
            int px0 = ix + font.width(pl) + 4;
            int[][] pose = Ui.layoutChips(font, POSE_LABELS, px0, chipsBottom + 4, right - 6);
            Ui.chips(g, font, pose, POSE_LABELS, walkPose ? 1 : 0, mouseX, mouseY);
            for (int i = 0; i < pose.length; i++) {
                hits.add(new Hit(pose[i][0], pose[i][1], pose[i][0] + pose[i][2],
                        pose[i][1] + 13, "pose", String.valueOf(i)));
            }
            chipsBottom += 4 + Ui.chipsHeight(pose, chipsBottom + 4);
        }

        boolean isOwned = owned.contains(s.id());
        // Action + pourquoi : le « pourquoi » explique au joueur ce qui lui manque.
        String label, kind, why = null;
        Ui.Kind bk;
        LocalPlayer player = Minecraft.getInstance().player;
        // Computed for every skin but only used by the apply branch; it is false when there is no
        // player.
        boolean handOk = player != null && WeaponSkins.isSkinnable(player.getMainHandItem());
        // The order decides the button: shop-only and premium skins not owned point elsewhere,
        // other unowned skins are forged, the skin in use can be removed, and the rest are applied
        // or equipped.
        if (!isOwned && SkinVariantsShop.isShopOnly(s.id())) {
            label = "Voir la boutique \ud83d\udddd"; kind = "shop"; bk = Ui.Kind.PRIMARY;
            why = "Exclusif a la boutique de vote.";
        } else if (!isOwned && SkinPremium.isPremium(s.id())) {
            // Motif premium : uniquement dans la Caisse Prestige.
            label = "Voir la Caisse Prestige \u2666"; kind = "prestige"; bk = Ui.Kind.PRIMARY;
            why = "Motif premium : armure ET armes / outils, uniquement dans la Caisse Prestige.";
        } else if (!isOwned) {
            int cost = s.rarity().forgeCost();
            boolean can = fragments >= cost;
            label = "Forger \u2014 " + cost + " \u2726";
            kind = weapon ? "forge_weapon" : "forge";
            bk = can ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED;
            // For example a cost of 50 with 35 fragments reads "Il te manque 15 eclats (tu en as
            // 35)."
            if (!can) why = "Il te manque " + (cost - fragments) + " eclats (tu en as " + fragments + ").";
        } else if (s.id().equals(inUse)) {
            label = weapon ? "Retirer de l'arme" : "Retirer le skin";
            kind = weapon ? "remove_weapon" : "unequip"; bk = Ui.Kind.DANGER;
        } else if (weapon) {
            // Le skin s'applique à l'objet tenu en main principale.
            label = "Appliquer en main"; kind = "apply_weapon";
            bk = handOk ? Ui.Kind.SUCCESS : Ui.Kind.DISABLED;
            if (!handOk) why = "Prends une arme, un outil ou des elytres en main principale.";
        } else {
            label = "Equiper sur mon armure"; kind = "equip"; bk = Ui.Kind.SUCCESS;
        }

        // Hauteurs d'abord : le mannequin occupe l'espace restant entre les chips et le détail.
        List<FormattedCharSequence> desc = font.split(Component.literal(s.description()), iw);
        List<FormattedCharSequence> whyLines = why == null
                ? List.of() : font.split(Component.literal(why), iw);

        // Rareté à droite du nom si les deux tiennent sur la ligne, sinon dessous.
        String rl = s.rarity().displayName() + (s.animated() ? " \u00b7 anime" : "")
                + (s.glow() ? " \u00b7 lumineux" : "");
        boolean rarityInline = font.width(s.name()) + 8 + font.width(rl) <= iw;
        // Hauteur réelle du bloc de détail.
        int infoH = 12 + (rarityInline ? 0 : 10) + desc.size() * 10
                + 4 + whyLines.size() * 9 + (whyLines.isEmpty() ? 0 : 2) + 16 + 6;
        // Pas assez de place : on coupe la fin de la description plutôt que de faire déborder
        // le bouton de son panneau.
        int over = chipsBottom + 4 - (bottom - infoH);
        if (over > 0 && !desc.isEmpty()) {
            // Drops ceil(over/10) description lines: an overflow of 15 gives (15+9)/10 = 2 lines,
            // freeing 20 pixels. Name and button are never removed.
            int drop = Math.min(desc.size(), (over + 9) / 10);
            desc = desc.subList(0, desc.size() - drop);
            infoH -= drop * 10;
        }
        int infoTop = bottom - infoH;
        int manTop = chipsBottom + 4;
        int manBottom = infoTop - 4;
        int manH = manBottom - manTop;
        // At 30 pixels or less the preview, its halo and its drag area are skipped entirely.
        if (manH > 30) {
            int cx = px + (right - px) / 2;
            // Halo pulsant à la couleur de la rareté.
            for (int i = 6; i > 0; i--) {
                // Alpha is 14·i scaled by a pulse between 0.75 and 1.0 with a period of about 3.1
                // seconds; the outermost layer (i=6) ranges from 63 to 84. The layers overlap, so
                // the centre builds up the most colour.
                int a = (int) (14 * i * (0.75f + 0.25f * (float) Math.sin(Util.getMillis() / 500.0)));
                int rr = manH / 3 + i * 4;
                g.fill(cx - rr / 2, manTop + manH / 2 - rr, cx + rr / 2, manTop + manH / 2 + rr,
                        a << 24 | (rc & 0xFFFFFF));
            }
            // The automatic spin is one degree per 28 milliseconds, about 36 degrees a second.
            // While dragging, the spin is left out and yawOffset alone sets the angle.
            float yaw = draggingPreview ? yawOffset
                    : (Util.getMillis() / 28.0f % 360.0f + yawOffset);
            g.enableScissor(px + 1, manTop, right - 1, manBottom);
            if (weapon) {
                // Un objet ne pivote pas comme un corps : on se contente de tourner l'outil
                // pour présenter le skin.
                renderWeapon(g, cx, manTop + manH / 2, Math.max(24, manH * 2 / 3), yaw, s.id(),
                        WEAPON_ITEMS[weaponKind]);
            } else {
                // The mannequin's feet sit 6 pixels above the preview bottom and its scale is half
                // the height that remains after that margin, with a minimum of 20.
                ArmorMannequin.render(g, cx, manBottom - 6, Math.max(20, (manH - 12) / 2),
                        yaw, s.id(), material, walkPose);
            }
            g.disableScissor();
            // Pressing anywhere in the preview area starts a rotation drag.
            hits.add(new Hit(px, manTop, right, manBottom, "drag", ""));
        }

        // Détail sous le mannequin : nom + rareté, description, pourquoi, action.
        int ty = infoTop;
        g.drawString(font, Ui.ellipsize(font, s.name(), iw), ix, ty, rc, true);
        if (rarityInline) {
            g.drawString(font, rl, right - 6 - font.width(rl), ty, Hud.darken(rc, 0.15f), false);
        } else {
            ty += 10;
            g.drawString(font, Ui.ellipsize(font, rl, iw), ix, ty + 1,
                    Hud.darken(rc, 0.15f), false);
        }
        ty += 12;
        for (FormattedCharSequence line : desc) {
            g.drawString(font, line, ix, ty, Hud.TEXT_GRAY, false);
            ty += 10;
        }
        // The button is pinned 6 pixels above the panel bottom, and the reason lines are stacked
        // just above it, upward from the button.
        int by = bottom - 6 - 16;
        int hy = by - 2 - whyLines.size() * 9;
        for (FormattedCharSequence line : whyLines) {
            g.drawString(font, line, ix, hy, Hud.TEXT_DARK, false);
            hy += 9;
        }
        Ui.button(g, font, ix, by, iw, 16, Ui.ellipsize(font, label, iw - 8), bk, mouseX, mouseY);
        // A disabled button gets no rectangle, so clicking it does nothing and the click falls
        // through to later hits.
        if (bk != Ui.Kind.DISABLED) hits.add(new Hit(ix, by, ix + iw, by + 16, kind, s.id()));
    }

    /**
     * Rendu 3D d'un objet portant le skin donné, centré en (cx, cy), à la taille {@code size}
     * et tourné de {@code yaw} degrés.
     */
    public static void renderWeapon(GuiGraphics g, int cx, int cy, int size, float yaw,
            String skinId, Item item) {
        // A fresh stack is built on every call, so the preview never alters an item in the
        // player's inventory.
        ItemStack stack = new ItemStack(item);
        WeaponSkins.setSkin(stack, skinId);
        PoseStack pose = g.pose();
        pose.pushPose();
        // Z 150 puts the model in front of the GUI layers; the negative y scale flips it upright,
        // because GUI y grows downward.
        pose.translate(cx, cy, 150.0F);
        pose.scale(size, -size, size);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // Entity-in-inventory lighting is set for the draw, and 3D-item lighting is restored
        // afterward for the rest of the GUI.
        Lighting.setupForEntityInInventory();
        Minecraft mc = Minecraft.getInstance();
        // Lumière pleine (15728880).
        mc.getItemRenderer()
                .renderStatic(stack, ItemDisplayContext.FIXED, 15728880, OverlayTexture.NO_OVERLAY, pose,
                        g.bufferSource(), mc.level, 0);
        // Flushing while the pose is still pushed makes the buffered item draw with this transform
        // before popPose discards it.
        g.flush();
        pose.popPose();
        Lighting.setupFor3DItems();
    }

    // --- Interactions -------------------------------------------------------

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The help overlay gets the wheel first. The event is always consumed, and only the list
        // side (up to 8 pixels past it) scrolls, by 16 pixels per step.
        if (help.mouseScrolled(sy)) return true;
        // Seule la liste de gauche défile ; la molette sur le panneau de droite n'a aucun effet.
        if (mx <= listRight + 8) bar.scroll(sy, 16);
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Priority is help overlay, tab bar, scroll bar, then the hits from the last frame.
        if (help.mouseClicked(mx, my, btn)) return true;
        int tab = Hud.tabAt(this, mx, my);
        if (tab >= 0) {
            // Clicking the current tab is consumed but does not reopen the page.
            if (tab != page()) ClientRankData.openHudPage(tab);
            return true;
        }
        if (bar.mouseClicked(mx, my, btn)) return true;
        for (Hit h : hits) {
            if (mx < h.x1() || mx > h.x2() || my < h.y1() || my > h.y2()) continue;
            switch (h.kind()) {
                case "select" -> select(h.value(), weapon);
                case "help" -> help.open("Caisses et eclats", CrateHelp.lines(weapon));
                case "shop" -> ClientRankData.openHudPage(10);
                case "prestige" -> PremiumClient.show();
                case "filter" -> { filter = Integer.parseInt(h.value()); bar.offset = 0; }
                case "pose" -> walkPose = "1".equals(h.value());
                case "material" -> {
                    if (weapon) weaponKind = Integer.parseInt(h.value());
                    else material = Integer.parseInt(h.value());
                }
                // Starting a drag stores the current animated angle in yawOffset, so the model
                // does not jump when the time spin is switched off.
                case "drag" -> { draggingPreview = true;
                    yawOffset = Util.getMillis() / 28.0f % 360.0f + yawOffset; lastDragX = mx; }
                case "contents" -> {
                    PhysicalCrateType type = PhysicalCrateType.byId(h.value());
                    if (type != null) {
                        Minecraft.getInstance().setScreen(new CrateContentsScreen(type, this));
                    }
                }
                // The remaining kinds produced by this screen (forge, forge_weapon, equip,
                // unequip, apply_weapon, remove_weapon) are sent to the server with the skin id as
                // value.
                default -> PacketDistributor.sendToServer(new ArmorSkinActionPacket(h.kind(), h.value()),
                        new CustomPacketPayload[0]);
            }
            // The first matching rectangle consumes the click, even if its action did nothing.
            return true;
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (help.mouseDragged(mx, my, btn)) return true;
        if (bar.mouseDragged(mx, my, btn)) return true;
        if (draggingPreview) {
            // Each pixel of horizontal drag turns the preview by 1.6 degrees.
            yawOffset += (float) (mx - lastDragX) * 1.6f;
            lastDragX = mx;
            return true;
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (help.mouseReleased(btn)) return true;
        if (bar.mouseReleased(btn)) return true;
        if (draggingPreview) {
            draggingPreview = false;
            // Subtracting the current spin angle turns the absolute angle back into an offset:
            // with the spin at 100 and yawOffset at 250, the stored 150 gives 250 on the next
            // frame, so the spin resumes from where the drag left it.
            yawOffset = yawOffset - Util.getMillis() / 28.0f % 360.0f;
            return true;
        }
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean keyPressed(int k, int sc, int mod) {
        if (help.keyPressed(k)) return true;
        // The rank key moves to the next HUD page instead of closing the screen.
        if (RankKeyBindings.matchesRankKey(k, sc)) {
            ClientRankData.openHudPage(Hud.nextPage(page()));
            return true;
        }
        if (k == 256) { // Échap
            onClose();
            return true;
        }
        return super.keyPressed(k, sc, mod);
    }
}
