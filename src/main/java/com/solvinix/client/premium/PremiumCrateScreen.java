package com.solvinix.client.premium;

import com.solvinix.client.Hud;
import com.solvinix.client.SuperKeyClient;
import com.solvinix.client.Ui;
import com.solvinix.client.armorskin.ArmorSkinTextures;
import com.solvinix.client.companion.CompanionPreview;
import com.solvinix.client.companion.crate.CratePreview;
import com.solvinix.client.gesture.EmotePreview;
import com.solvinix.client.loot.LootView;
import com.solvinix.client.mount.MountPreview;
import com.solvinix.client.mount.MountStatBars;
import com.solvinix.data.ArmorSkins;
import com.solvinix.data.CrateOdds;
import com.solvinix.data.PremiumCatalog;
import com.solvinix.economy.SuperKeyMath;
import com.solvinix.mount.MountKind;
import com.solvinix.social.LootLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** The Caisse Prestige screen: a content + action column on the left, the catalogue with the
 *  live odds of every item on the right. */
public final class PremiumCrateScreen extends Screen {

    private final Screen parent;
    private int scroll;
    private long confirmUntil;
    private long openedAt = -1L;
    /**
     * Each entry is {x1, y1, x2, y2, action}: 1 opens, 2 goes to the shop, 3 closes. The list is
     * rebuilt every frame.
     */
    private final List<int[]> hits = new ArrayList<>();

    // Cached per state version, so the odds and the line list are not rebuilt every frame.
    private static final int ROW_H = 24;
    /**
     * -1 matches no version, so the first refresh() always computes.
     */
    private int cachedVersion = -1;
    private PremiumCatalog.Odds odds;
    /** The odds without any ownership filter, shown beneath the live chances. */
    private PremiumCatalog.Odds base;
    /** Cached {@link #baseText()}; the base odds never change. */
    private String baseText;
    /** The entry under the cursor THIS frame — set by {@code right()}, read by {@code left()}, so
     *  the showcase plays whatever you are pointing at in the odds list. */
    private String hoverEntry;

    public PremiumCrateScreen(Screen parent) {
        super(Component.literal("Caisse Prestige"));
        this.parent = parent;
    }

    @Override public boolean isPauseScreen() { return false; }

    private void refresh() {
        // The null check also forces a compute if the odds were never built.
        if (cachedVersion == PremiumClient.version() && odds != null) return;
        cachedVersion = PremiumClient.version();
        odds = PremiumClient.odds();
        base = PremiumCatalog.baseOdds();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        refresh();
        // Cleared before drawing, so clicks only match buttons drawn in the latest frame.
        hits.clear();
        g.fill(0, 0, width, height, 0xC8080510);
        // The panel is capped at 470×310 and keeps at least an 8-pixel margin on each side.
        int w = Math.min(width - 16, 470), h = Math.min(height - 16, 310);
        int x1 = (width - w) / 2, y1 = (height - h) / 2, x2 = x1 + w, y2 = y1 + h;
        Hud.bevel(g, x1, y1, x2, y2, 0xF0140C1E, PremiumClient.VIOLET, PremiumClient.VIOLET_DARK);
        Hud.frame(g, x1 - 1, y1 - 1, x2 + 1, y2 + 1, 0x80C77DFF);
        int lw = Math.min(160, w * 2 / 5);
        // left() runs before right(), so it reads the hoverEntry that right() set on the previous
        // frame.
        left(g, x1, y1, x1 + lw, y2, mx, my);
        right(g, x1 + lw + 6, y1 + 6, x2 - 6, y2 - 6, mx, my);
        super.render(g, mx, my, pt);
    }

    /**
     * Left empty because render() paints its own dimming fill over the whole screen.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    /** Left panel: headline, the hovered item's preview (else the 3D crate), price, balance,
     *  collection count, the open button, the shop link. */
    private void left(GuiGraphics g, int x1, int y1, int x2, int y2, int mx, int my) {
        int cx = (x1 + x2) / 2;
        float t = Util.getMillis() / 1000f;

        String title = "Caisse Prestige".toUpperCase(Locale.ROOT);
        g.drawString(font, title, cx - font.width(title) / 2, y1 + 8, PremiumClient.VIOLET, true);
        boolean hov = mx >= x1 && mx <= x2 && my >= y1 + 20 && my <= y1 + 110;
        PremiumCatalog.Entry shown = PremiumCatalog.byId(hoverEntry);
        if (shown != null) {
            // Pointing at an item: the well becomes its stage, tinted by its rarity.
            LootLine.Drop d = new LootLine.Drop(LootLine.Type.PREMIUM, "caisse_prestige", shown.id(), 0);
            int px1 = x1 + 8, px2 = x2 - 8, py1 = y1 + 20, py2 = y1 + 110;
            LootView.well(g, px1, py1, px2, py2, shown.rarity());
            LootView.preview(g, d, px1, py1, px2, py2,
                    200f + (float) Math.sin(t * 0.7f) * 30f, LootView.DEFAULT);
        } else {
            CratePreview.render(g, cx, y1 + 92, 58, 200f + (float) Math.sin(t * 0.6f) * 18f,
                    "caisse_prestige", t, hov);
        }

        int y = y1 + 116;
        // What an opening costs, with the Super Key sprite beside it.
        String price = PremiumClient.price() + " Super clef" + (PremiumClient.price() > 1 ? "s" : "") + " par ouverture";
        SuperKeyClient.drawIcon(g, cx - font.width(price) / 2 - 12, y - 4, 1);
        g.drawString(font, price, cx - font.width(price) / 2 + 6, y, 0xFFE9C8FF, false);
        y += 12;
        String bal = "Ton solde : " + SuperKeyMath.balanceLabel(PremiumClient.keys());
        g.drawString(font, Ui.ellipsize(font, bal, x2 - x1 - 8), x1 + 6, y, Hud.TEXT_GRAY, false);
        y += 12;
        // left() counts the entries not yet owned, so the difference is the owned count.
        int ownedN = PremiumCatalog.entries().size() - (odds == null ? 0 : odds.left());
        String col = "Collection : " + ownedN + " / " + PremiumCatalog.entries().size();
        g.drawString(font, col, x1 + 6, y, Hud.TEXT_WHITE, false);
        y += 14;

        // The open button — its whole state machine in one place, so a disabled button always has a
        // reason attached for the player to read.
        boolean complete = odds != null && odds.complete();
        boolean pay = PremiumClient.canPay();
        // A first click arms a 4-second confirm window. After sending, the button shows
        // "Ouverture..." for 3 seconds. openedAt starts at -1, so there is no wait before the
        // first open.
        boolean confirming = Util.getMillis() < confirmUntil;
        boolean waiting = openedAt > 0 && Util.getMillis() - openedAt < 3000L;
        String label;
        Ui.Kind kind;
        // The order sets priority: a closed server, then a full collection, then a pending open,
        // then balance, then confirmation.
        if (!PremiumClient.enabled()) { label = "Fermee sur ce serveur"; kind = Ui.Kind.DISABLED; }
        else if (complete) { label = "Collection complete !"; kind = Ui.Kind.DISABLED; }
        else if (waiting) { label = "Ouverture..."; kind = Ui.Kind.DISABLED; }
        else if (!pay) { label = "Solde insuffisant"; kind = Ui.Kind.DISABLED; }
        else if (confirming) { label = "Confirmer : -" + PremiumClient.price() + " \u2666"; kind = Ui.Kind.SUCCESS; }
        else { label = "Ouvrir (" + PremiumClient.price() + " \u2666)"; kind = Ui.Kind.PRIMARY; }
        int bw = x2 - x1 - 12;
        Ui.button(g, font, x1 + 6, y, bw, 18, label, kind, mx, my);
        // A disabled button gets no hit region, so clicks on it fall through to super.
        if (kind != Ui.Kind.DISABLED) hits.add(new int[]{x1 + 6, y, x1 + 6 + bw, y + 18, 1});
        y += 22;

        if (!PremiumClient.shopUrl().isEmpty()) {
            Ui.button(g, font, x1 + 6, y, bw, 16, "Acheter des Super clefs", Ui.Kind.SECONDARY, mx, my);
            hits.add(new int[]{x1 + 6, y, x1 + 6 + bw, y + 16, 2});
            y += 20;
        }
        Ui.button(g, font, x1 + 6, y2 - 22, bw, 16, "Fermer", Ui.Kind.SECONDARY, mx, my);
        // The bottom edge y2 - 6 equals y2 - 22 + 16, the button's height.
        hits.add(new int[]{x1 + 6, y2 - 22, x1 + 6 + bw, y2 - 6, 3});

        // The explainer is drawn only when it fits in the room left above the close button.
        int textBottom = y2 - 26;
        String rule = "Jamais de doublon : chaque ouverture donne un objet que tu n'as pas encore. Contenu cosmetique, exclusif a cette caisse.";
        // Each wrapped line is 9 pixels. Math.max keeps the wrap width positive on a very narrow
        // panel.
        if (y + 9 * font.split(Component.literal(rule), Math.max(20, bw)).size() <= textBottom) {
            Ui.hintWrapped(g, font, x1 + 5 + 1, y, bw, rule);
        }
    }

    /** Right panel: the next-roll chances per rarity, then the scrollable catalogue with a
     *  status mark per row, then the base odds. */
    private void right(GuiGraphics g, int x1, int y1, int x2, int y2, int mx, int my) {
        Ui.well(g, x1, y1, x2, y2);
        int y = y1 + 4;
        g.drawString(font, "TES CHANCES A LA PROCHAINE OUVERTURE", x1 + 5, y, 0xFFC9A227, false);
        y += 11;
        StringBuilder sb = new StringBuilder();
        ArmorSkins.Rarity[] all = ArmorSkins.Rarity.values();
        // Rarities are walked from the last constant to the first, and ones with no weight are
        // skipped. Index i also indexes odds.rarity(), so that array follows the Rarity order.
        for (int i = all.length - 1; i >= 0; i--) {
            if (PremiumCatalog.weight(all[i]) <= 0.0) continue;
            if (sb.length() > 0) sb.append("  ");
            // odds is non-null here because render() calls refresh() first.
            sb.append(all[i].displayName()).append(' ').append(CrateOdds.pct(odds.rarity()[i]));
        }
        g.drawString(font, Ui.ellipsize(font, sb.toString(), x2 - x1 - 10), x1 + 5, y, Hud.TEXT_GRAY, false);
        y += 12;

        // The base table: the same roll without any ownership constraint, as a constant reference.
        if (baseText == null) baseText = baseText();
        int footLines = font.split(Component.literal(baseText), Math.max(20, x2 - x1 - 10)).size();
        // The footer sits at the bottom: 9 pixels per wrapped line plus a 3-pixel margin.
        int footTop = y2 - 3 - 9 * footLines;
        int listTop = y, listBottom = footTop - 3;
        int content = odds.lines().size() * ROW_H;
        // For example, 20 lines × 24 = 480 pixels in a 200-pixel view gives maxScroll = 280.
        int maxScroll = Math.max(0, content - (listBottom - listTop));
        // mouseScrolled() changes scroll without bounds, and this clamp brings it back into range
        // each frame.
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        g.enableScissor(x1 + 1, listTop, x2 - 1, listBottom);
        int ry = listTop - scroll;
        String tip = null;
        // Reset every frame, so the showcase returns to the crate once the cursor leaves the list.
        hoverEntry = null;
        for (PremiumCatalog.Line l : odds.lines()) {
            // Rows outside the visible band are skipped but still advance ry, so later rows keep
            // their positions.
            if (ry + ROW_H < listTop || ry > listBottom) { ry += ROW_H; continue; }
            // Hover is limited to the visible part of a row, so a half-clipped row cannot catch
            // the cursor outside the list.
            boolean hov = mx >= x1 && mx <= x2 && my >= Math.max(ry, listTop) && my < Math.min(ry + ROW_H, listBottom);
            row(g, l, x1 + 3, ry, x2 - 3, hov);
            if (hov) { tip = tipOf(l.entry()); hoverEntry = l.entry().id(); }
            ry += ROW_H;
        }
        g.disableScissor();
        Ui.hintWrapped(g, font, x1 + 5, footTop, x2 - x1 - 10, baseText);
        // The tooltip is drawn after the scissor is off, so it is not clipped to the list. It
        // wraps at 240 pixels.
        if (tip != null) g.renderTooltip(font, font.split(Component.literal(tip), 240), mx, my);
    }

    /** A row's tooltip — the description, plus the stat table for a mount. */
    private static String tipOf(PremiumCatalog.Entry e) {
        MountKind k = e.kind() == PremiumCatalog.Kind.MOUNT
                ? MountKind.byId(e.target()) : null;
        return k == null ? e.description() : e.description() + "\n" + MountStatBars.tip(k);
    }

    /** The base chances, spelled out: the chance per rarity bucket and the chance of each item
     *  inside it on an empty collection. */
    private String baseText() {
        StringBuilder sb = new StringBuilder("Sans aucun objet : ");
        ArmorSkins.Rarity[] all = ArmorSkins.Rarity.values();
        boolean first = true;
        for (int i = all.length - 1; i >= 0; i--) {
            if (base.rarity()[i] <= 0.0) continue;
            double each = 0;
            // The first line of this rarity supplies the per-item chance shown as "chacun".
            for (PremiumCatalog.Line l : base.lines()) if (l.entry().rarity() == all[i]) { each = l.chance(); break; }
            sb.append(first ? "" : ", ").append(all[i].displayName()).append(' ')
                    .append(CrateOdds.pct(base.rarity()[i])).append(" (").append(CrateOdds.pct(each)).append(" chacun)");
            first = false;
        }
        return sb.append('.').toString();
    }

    private void row(GuiGraphics g, PremiumCatalog.Line l, int x1, int y, int x2, boolean hov) {
        var e = l.entry();
        int rc = 0xFF000000 | e.rarity().color();
        Ui.row(g, x1, y + 1, x2, y + ROW_H - 1, false, hov, rc);
        // The tile shows the item itself where a preview exists.
        int ix = x1 + 6, iy = y + 2, is = ROW_H - 4;
        g.fill(ix, iy, ix + is, iy + is, 0xFF120A1C);
        if (e.kind() == PremiumCatalog.Kind.MOUNT) {
            // A live mount, clipped to its tile.
            g.enableScissor(ix, Math.max(iy, 0), ix + is, iy + is);
            MountPreview.renderEntry(g, ix + is / 2, iy + is - 2, 13, 200f, e.id(), Util.getMillis() / 1000f);
            g.disableScissor();
        } else if (e.kind() == PremiumCatalog.Kind.COMPANION) {
            // The pet itself, clipped to its tile.
            g.enableScissor(ix, Math.max(iy, 0), ix + is, iy + is);
            CompanionPreview.render(g, ix + is / 2, iy + is - 2, is - 4,
                    200f, e.target(), Util.getMillis() / 1000f);
            g.disableScissor();
        } else if (e.kind() == PremiumCatalog.Kind.EMOTE
                && EmotePreview.animated(e.id())) {
            // A live gesture on the tile, clipped to it.
            g.enableScissor(ix, Math.max(iy, 0), ix + is, iy + is);
            EmotePreview.renderIn(g, ix, iy, ix + is, iy + is,
                    e.id(), 200f, Util.getMillis() / 1000f);
            g.disableScissor();
        }
        // An armour look shows its painted swatch.
        else if (e.kind() == PremiumCatalog.Kind.SKIN
                && ArmorSkinTextures.swatch(e.target()) != null) {
            g.blit(ArmorSkinTextures.swatch(e.target()),
                    ix + 1, iy + 1, is - 2, is - 2, 0.0F, 0.0F, 48, 48, 48, 48);
        }
        // Card looks draw their own thumbnail.
        else if (!CardLookIcons.icon(g, e.id(), ix, iy, is, is)) {
            // LootView's effect art where it has one; the flat glyph otherwise.
            if (!LootView.fxBox(g, e, ix, iy, ix + is, iy + is, 0f)) {
                String gl = PremiumClient.glyph(e);
                g.drawString(font, gl, ix + is / 2 - font.width(gl) / 2, iy + is / 2 - 4, PremiumClient.VIOLET, false);
            }
        }
        int tx = ix + is + 6;
        g.drawString(font, e.name(), tx, y + 3, l.owned() ? Hud.TEXT_GRAY : Hud.TEXT_WHITE, false);
        String right = l.owned() ? "\u2714 possede" : CrateOdds.pct(l.chance());
        int col = l.owned() ? 0xFF6FE36F : 0xFFF0E0FF;
        // A mount carries its stats instead of the rarity + category line; the full table stays
        // on the tooltip.
        MountKind k = e.kind() == PremiumCatalog.Kind.MOUNT
                ? MountKind.byId(e.target()) : null;
        // The line never runs through the odds column: fit the full stats when they fit, else the
        // bare numbers, ellipsized.
        int room = x2 - 6 - font.width(right) - 6 - tx;
        String sub = e.kindLabel() + " \u00b7 " + e.rarity().displayName();
        if (k != null) {
            String specs = MountStatBars.compact(k);
            String bare = MountStatBars.compactBare(k);
            sub = font.width(specs) <= room ? specs : Ui.ellipsize(font, bare, room);
        }
        g.drawString(font, sub, tx, y + 13, rc, false);
        g.drawString(font, right, x2 - 6 - font.width(right), y + 8, col, false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        for (int[] h : hits) {
            if (mx < h[0] || mx > h[2] || my < h[1] || my > h[3]) continue;
            switch (h[4]) {
                case 1 -> {
                    // A second click inside the window sends the open request and starts the wait
                    // display. Any other click only arms the window.
                    if (Util.getMillis() < confirmUntil) {
                        confirmUntil = 0L;
                        openedAt = Util.getMillis();
                        PremiumClient.open();
                    } else {
                        confirmUntil = Util.getMillis() + 4000L;
                    }
                }
                case 2 -> ConfirmLinkScreen.confirmLinkNow(this, PremiumClient.shopUrl());
                case 3 -> onClose();
                default -> {}
            }
            // The click sound plays for every hit, including the one that only arms confirmation.
            playClick();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    private static void playClick() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // One wheel notch scrolls one row; wheel up gives positive sy and moves toward the top.
        // right() clamps the result.
        scroll -= (int) (sy * ROW_H);
        return true;
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
