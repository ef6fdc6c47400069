/*
 * Client page where the local player picks a profile card background from a scrollable gallery,
 * previews it with a frame and an accent on a scaled card, and sends the chosen cosmetics to the
 * server. Each render lays out the whole page and records hit boxes for tiles, frame swatches,
 * accent swatches and the two buttons. mouseClicked and mouseScrolled read those boxes and bounds,
 * so they act on the layout of the last render. The selected background is static, so every
 * instance shares it and select can set it from elsewhere. Previews of frames and accents the
 * player does not own are kept per instance.
 */
package com.solvinix.client;

import com.solvinix.client.chat.ChatStyle;
import com.solvinix.client.chat.PlayerCardRenderer;
import com.solvinix.client.chat.PlayerCards;
import com.solvinix.data.CardBackgrounds;
import com.solvinix.data.PremiumCards;
import com.solvinix.data.VipPerks;
import com.solvinix.network.PlayerCardPacket;
import com.solvinix.network.SetCosmeticPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Page de carte de profil : galerie de fonds, apercu, cadres, accents et retrait. */
final class ProfileCardPage {

    /** Fond selectionne (etat client partage entre les instances). */
    private static String selected = null;

    /**
     * Gallery scroll offset in pixels; render clamps it to 0..maxScroll.
     */
    private int scroll = 0;
    private int maxScroll = 0;
    /**
     * Gallery x bounds and page y bounds, captured by render for the click and scroll hit tests.
     */
    private int gx0, gx1, top, bottom;
    /**
     * Null while the matching button is disabled, so a click there falls through.
     */
    private int[] applyBox, removeBox;
    /**
     * Parallel to tileBoxes: index i of one list matches index i of the other, and render rebuilds
     * both on every frame.
     */
    private final List<CardBackgrounds.Wallpaper> tiles = new ArrayList<>();
    private final List<int[]> tileBoxes = new ArrayList<>();
    private final List<CardBackgrounds.Frame> frameList = new ArrayList<>();
    /**
     * An entry is null for a locked non-premium frame, which cannot be clicked.
     */
    private final List<int[]> frameBoxes = new ArrayList<>();
    private final List<Integer> accentList = new ArrayList<>();
    private final List<int[]> accentBoxes = new ArrayList<>();
    /** Cadre/accent previsualises sans etre possedes (clic = apercu). */
    private String previewFrame = null;
    /**
     * Integer.MIN_VALUE means no preview, because -1 is a real accent index (the rank colour).
     */
    private int previewAccent = Integer.MIN_VALUE;
    /**
     * Ensures the own card is requested only once per instance, on the first render with a known
     * player.
     */
    private boolean requested;

    /**
     * Thumbnails are 80x51. The pitch adds a 6 px gap horizontally and room for two text lines
     * vertically.
     */
    private static final int TW = 80, TH = 51, PITCH_X = 86, PITCH_Y = 74, SECTION_H = 16;
    private static final int VIOLET = 0xFFC77DFF, VIOLET_DARK = 0xFF3A1E5A;
    private static final String PREMIUM_HOW =
        "♦ Premium : uniquement dans la Caisse Prestige (Super clefs, /rank prestige)";

    /**
     * Null when there is no local player.
     */
    private static UUID self() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null ? p.getUUID() : null;
    }

    /**
     * Stays null until the requested card has reached the PlayerCards cache.
     */
    @Nullable private static PlayerCardPacket own() {
        UUID id = self();
        return id == null ? null : PlayerCards.get(id);
    }

    /**
     * The phase is floored at 1 before the check.
     */
    private static boolean usable(CardBackgrounds.Wallpaper w) {
        return CardBackgrounds.canUse(w, Math.max(1, ClientRankData.getOwnCosmeticPhase()),
            VipPerks.isVip(ClientRankData.getOwnVipTier()),
            ClientRankData.hasOwnUnlock("fond:" + w.id()));
    }

    /**
     * Null-safe because renderSide passes a possibly null wallpaper.
     */
    private static boolean premium(CardBackgrounds.Wallpaper w) {
        return w != null && w.access() == CardBackgrounds.Access.PREMIUM;
    }

    /** Cadres premium : deblocage possede ; autres cadres : regle de phase. */
    private static boolean frameUsable(CardBackgrounds.Frame f, int phase) {
        // The premium test comes first, so a premium frame never falls back to the phase rule.
        if (PremiumCards.isPremiumFrame(f.id())) {
            return ClientRankData.hasOwnUnlock(PremiumCards.frameKey(f.id()));
        }
        return CardBackgrounds.canUseFrame(f, phase);
    }

    /**
     * Base accents and -1 have no premium entry and are always usable. Premium ones need their
     * unlock key.
     */
    private static boolean accentUsable(int index) {
        PremiumCards.Accent a = PremiumCards.accent(index);
        return a == null || ClientRankData.hasOwnUnlock(PremiumCards.accentKey(a.id()));
    }

    /**
     * An empty result means usable, and callers test isEmpty.
     */
    private static String lockLabel(CardBackgrounds.Wallpaper w) {
        if (usable(w)) return "";
        return switch (w.access()) {
            case PHASE -> "🔒 Phase " + w.phase();
            case VIP -> "🔒 VIP";
            case CRATE -> "🔒 Caisse";
            case SHOP -> "🗝 Boutique";
            case EVENT -> "🔒 Evenement";
            case PREMIUM -> "♦ Prestige";
            default -> "🔒";
        };
    }

    // ── Rendu ───────────────────────────────────────────────────────────────

    String render(GuiGraphics g, Font font, int left, int top, int right, int bottom, int mx, int my) {
        // Stored for the input handlers, which run outside render.
        this.top = top; this.bottom = bottom;
        UUID id = self();
        if (!requested && id != null) { PlayerCards.request(id, true); requested = true; }
        PlayerCardPacket c = own();
        // Falls back to "none" until the card arrives. Because selected is static, the default is
        // applied only while nothing has been chosen yet.
        String worn = c != null ? c.cardBg() : "none";
        if (selected == null)
            selected = CardBackgrounds.byId(worn) != null ? worn : "plaines";

        // Side panel takes 44% of the width, clamped to 150..250; a width of 400 gives 176.
        int rw = Math.max(150, Math.min(250, (right - left) * 44 / 100));
        gx0 = left; gx1 = right - rw - 10;
        // The +6 lets the last column fit without its trailing gap: a 340 px gallery gives 346/86
        // = 4 columns.
        int cols = Math.max(1, (gx1 - gx0 + 6) / PITCH_X);
        List<CardBackgrounds.Wallpaper> free = CardBackgrounds.wallpapers();
        List<CardBackgrounds.Wallpaper> prem = PremiumCards.wallpapers();

        // Grille en deux blocs : fonds libres, titre de section, fonds premium.
        int freeRows = (free.size() + cols - 1) / cols;
        int premRows = (prem.size() + cols - 1) / cols;
        // Offset of the premium block from the gallery top, just after the section header.
        int premTop = freeRows * PITCH_Y + SECTION_H;
        // Content height minus visible height, plus a 4 px margin. For example, 3 free rows and 1
        // premium row give 222+16+74 = 312; with 200 px visible, maxScroll = 116.
        maxScroll = Math.max(0, premTop + premRows * PITCH_Y - (bottom - top) + 4);
        // Re-clamped every frame because a resize can shrink maxScroll.
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        // Cleared before drawing so the box indices match this frame's layout.
        tiles.clear(); tileBoxes.clear();
        String tip = null;
        // Clips tiles to the gallery; the extra 4 px keeps selection outlines visible.
        g.enableScissor(gx0, top, gx1 + 4, bottom);

        for (int i = 0; i < free.size(); i++) {
            String t = tile(g, font, free.get(i), gx0 + (i % cols) * PITCH_X,
                top + 2 + (i / cols) * PITCH_Y - scroll, worn, mx, my);
            // If several tiles report a tooltip, the last one wins.
            if (t != null) tip = t;
        }
        int sy = top + 2 + freeRows * PITCH_Y - scroll;
        // Section header drawn only when some of it is inside the visible band.
        if (sy + SECTION_H > top && sy < bottom) {
            g.fill(gx0, sy + 5, gx1 - 2, sy + 6, VIOLET_DARK);
            String title = "♦ Premium · Caisse Prestige";
            g.fill(gx0, sy, gx0 + font.width(title) + 8, sy + 11, VIOLET_DARK);
            g.drawString(font, title, gx0 + 4, sy + 2, 0xFFF0E0FF, false);
        }
        for (int i = 0; i < prem.size(); i++) {
            String t = tile(g, font, prem.get(i), gx0 + (i % cols) * PITCH_X,
                top + 2 + premTop + (i / cols) * PITCH_Y - scroll, worn, mx, my);
            if (t != null) tip = t;
        }
        g.disableScissor();
        if (maxScroll > 0) {
            int bh = bottom - top;
            // Knob height is proportional to the visible fraction, minimum 16: bh=200 and
            // maxScroll=100 give 40000/300 = 133.
            int kh = Math.max(16, bh * bh / (bh + maxScroll));
            // With those numbers the knob top moves over 200-133 = 67 px as scroll goes from 0 to
            // 100.
            int ky = top + (bh - kh) * scroll / maxScroll;
            g.fill(gx1 + 2, top, gx1 + 5, bottom, Hud.PANEL_LO);
            g.fill(gx1 + 2, ky, gx1 + 5, ky + kh, Hud.STEEL_DARK);
        }

        String t2 = renderSide(g, font, c, worn, gx1 + 10, top, right, bottom, mx, my);
        // A gallery tooltip takes priority over a side-panel tooltip.
        return tip != null ? tip : t2;
    }

    private String tile(GuiGraphics g, Font font, CardBackgrounds.Wallpaper w,
                        int tx, int ty, String worn, int mx, int my) {
        // The box is registered before the visibility cull, so off-screen tiles keep their index.
        // mouseClicked filters them by the page bounds.
        tiles.add(w);
        tileBoxes.add(new int[]{tx, ty, tx + TW, ty + PITCH_Y - 4});
        // Culled tiles draw nothing and give no tooltip.
        if (ty > bottom || ty + PITCH_Y < top) return null;
        boolean sel = w.id().equals(selected), on = w.id().equals(worn);
        boolean prem = premium(w);
        g.fill(tx - 1, ty - 1, tx + TW + 1, ty + TH + 1, Hud.PANEL_LO);
        ProfileWallpapers.thumb(g, w.id(), tx, ty);
        String lock = lockLabel(w);
        // Locked premium tiles get a lighter dim than other locked tiles.
        if (!lock.isEmpty()) g.fill(tx, ty, tx + TW, ty + TH, prem ? 0x40000000 : 0x70000000);
        if (w.animated()) {
            g.fill(tx + 2, ty + 2, tx + 12, ty + 11, 0xC0101318);
            g.drawString(font, "▶", tx + 4, ty + 3, Hud.TEXT_WHITE, false);
        }
        if (on) {
            g.fill(tx + TW - 12, ty + 2, tx + TW - 2, ty + 11, 0xC0101318);
            g.drawString(font, "✔", tx + TW - 10, ty + 3, 0xFF6FE36F, false);
        } else if (prem) {
            g.fill(tx + TW - 11, ty + 2, tx + TW - 2, ty + 11, VIOLET_DARK);
            g.drawString(font, "♦", tx + TW - 9, ty + 3, 0xFFF0E0FF, false);
        }
        Hud.frame(g, tx - 1, ty - 1, tx + TW + 1, ty + TH + 1,
            sel ? Hud.accent() : prem ? VIOLET : Hud.STEEL_DARK);
        if (sel) Hud.frame(g, tx - 2, ty - 2, tx + TW + 2, ty + TH + 2, Hud.accent());
        g.drawString(font, Ui.ellipsize(font, w.name(), TW + 4), tx, ty + TH + 3,
            sel ? Hud.TEXT_WHITE : Hud.TEXT_GRAY, false);
        g.drawString(font, lock.isEmpty() ? (on ? "Porte" : "Disponible") : lock,
            tx, ty + TH + 12, lock.isEmpty() ? 0xFF6FE36F : prem ? VIOLET : Hud.TEXT_DARK, false);

        // Also requires the cursor inside the page band, so the clipped part of a tile does not
        // react.
        boolean hov = mx >= tx && mx < tx + TW && my >= ty && my < ty + TH
            && my >= top && my <= bottom;
        if (!hov) return null;
        if (prem) return w.name() + " - " + (lock.isEmpty() ? "♦ Premium, obtenu" : PREMIUM_HOW
            + ". Clique pour l'apercu.");
        return w.name() + " - " + CardBackgrounds.howTo(w);
    }

    private String renderSide(GuiGraphics g, Font font, @Nullable PlayerCardPacket c, String worn,
                              int x, int top, int right, int bottom, int mx, int my) {
        int rw = right - x;
        String tip = null;
        int phase = Math.max(1, ClientRankData.getOwnCosmeticPhase());

        // Hauteur d'apercu : on reserve dessous la place des cadres, accents et boutons.
        int perF = Math.max(1, (rw - 40 + 4) / 24);
        int perA = Math.max(1, (rw - 40 + 3) / 14);
        // The +1 counts the separator slot. The accent count also adds the rank colour slot.
        int nF = CardBackgrounds.frames().size() + PremiumCards.frames().size() + 1;
        int nA = CardBackgrounds.ACCENTS.length + 1 + PremiumCards.accents().size() + 1;
        // Reserves 25 px for the name lines, frame rows at 16 px, 2 px, accent rows at 15 px, and
        // 26 px for the buttons.
        int below = 25 + ((nF + perF - 1) / perF) * 16 + 2 + ((nA + perA - 1) / perA) * 15
            + 26;
        // Keeps the card's 320:206 ratio within the width, capped by the space left, minimum 60.
        // rw=200 gives 128, s≈0.62 and pw=200.
        int ph = Math.max(60, Math.min(rw * 206 / 320, bottom - top - below));
        float s = ph / 206f;
        int pw = (int) (320 * s);

        // An unowned preview overrides what the card actually wears.
        String wornFrame = c != null ? c.cardFrame() : "acier",
               frame = previewFrame != null ? previewFrame : wornFrame;
        int wornAccent = c != null ? c.cardAccent() : -1,
            accentIdx = previewAccent != Integer.MIN_VALUE ? previewAccent : wornAccent;
        // A negative result means no explicit accent, so the rank badge colour is used. OR-ing
        // 0xFF000000 forces full alpha.
        int ac = CardBackgrounds.accent(accentIdx);
        int main = c != null ? (0xFF000000 | PlayerCardRenderer.badge(c).color()) : Hud.accent();
        int accent = ac >= 0 ? (0xFF000000 | ac) : main;

        // Draws in the card's own 320x206 space, scaled by s and clipped to the scaled size.
        g.enableScissor(x, top, x + pw, top + ph);
        g.pose().pushPose();
        g.pose().translate(x, top, 0f);
        g.pose().scale(s, s, 1f);
        g.fill(0, 0, 320, 206, Hud.PLATE_DARK);
        ProfileWallpapers.drawPanel(g, selected, frame, accent, 0, 0,
            320, 206, false);
        // The mini card uses a fixed blue when no explicit accent is set.
        if (c != null) miniCard(g, font, c, ac >= 0 ? accent : 0xFF4A9EFF);
        g.pose().popPose();
        g.disableScissor();
        boolean showcase = previewFrame != null || previewAccent != Integer.MIN_VALUE;
        if (showcase) {
            // Badge ♦ Apercu en coin quand un cadre/accent non possede est previsualise.
            String t = "♦ Apercu";
            g.fill(x + pw - font.width(t) - 8, top + ph - 12, x + pw - 1, top + ph - 1, VIOLET_DARK);
            g.drawString(font, t, x + pw - font.width(t) - 4, top + ph - 10, 0xFFF0E0FF, false);
        }

        int yy = top + ph + 5;
        // Also used below for the button state and label, so it may be null.
        CardBackgrounds.Wallpaper w = CardBackgrounds.byId(selected);
        if (w != null) {
            g.drawString(font, Ui.ellipsize(font, w.name() + (w.animated() ? "  ▶ anime" : ""), rw),
                x, yy, premium(w) ? VIOLET : Hud.TEXT_WHITE, true);
            String how = premium(w) ? (usable(w) ? "♦ Premium, obtenu" : "♦ Caisse Prestige uniquement")
                : CardBackgrounds.howTo(w);
            g.drawString(font, Ui.ellipsize(font, how, rw), x, yy + 11,
                usable(w) ? 0xFF6FE36F : Hud.TEXT_GRAY, false);
        }
        // Skips the two text lines written just above.
        yy += 25;

        // Cadres : normaux + (separateur) cadres premium
        g.drawString(font, "Cadre", x, yy + 2, Hud.TEXT_GRAY, false);
        frameList.clear(); frameBoxes.clear();
        int fx = x + 40;
        List<CardBackgrounds.Frame> frames = new ArrayList<>(CardBackgrounds.frames());
        // A null entry is a separator: it adds a 4 px gap and registers no box.
        frames.add(null);   // separateur
        frames.addAll(PremiumCards.frames());
        for (CardBackgrounds.Frame f : frames) {
            // Wraps before drawing once a 20 px swatch would pass the right edge.
            if (fx + 20 > right) { fx = x + 40; yy += 16; }
            if (f == null) { fx += 4; continue; }
            boolean prem = PremiumCards.isPremiumFrame(f.id());
            boolean okF = frameUsable(f, phase);
            CardFrames.draw(g, f.id(), fx, yy, 20, 12, accent);
            if (!okF) g.fill(fx, yy, fx + 20, yy + 12, prem ? 0x50000000 : 0x90000000);
            if (prem) g.fill(fx + 17, yy - 2, fx + 21, yy + 2, VIOLET);   // marque d'angle premium
            if (f.id().equals(wornFrame))
                Hud.frame(g, fx - 2, yy - 2, fx + 22, yy + 14, Hud.TEXT_WHITE);
            else if (f.id().equals(previewFrame))
                Hud.frame(g, fx - 2, yy - 2, fx + 22, yy + 14, VIOLET);
            frameList.add(f);
            // Locked premium frames stay clickable so they can be previewed.
            frameBoxes.add(okF || prem ? new int[]{fx, yy, fx + 20, yy + 12} : null);
            if (mx >= fx && mx < fx + 20 && my >= yy && my < yy + 12)
                tip = "Cadre " + f.name() + (okF ? (prem ? " - ♦ Premium, obtenu" : "")
                    : prem ? " - ♦ Premium : uniquement dans la Caisse Prestige (Super clefs, /rank prestige)."
                        + " Clique pour l'apercu." : " - 🔒 phase " + f.phase());
            fx += 24;
        }
        yy += 18;

        // Accents : couleur du grade, accents de base, separateur, accents premium
        g.drawString(font, "Accent", x, yy + 2, Hud.TEXT_GRAY, false);
        accentList.clear(); accentBoxes.clear();
        List<Integer> idx = new ArrayList<>();
        // Index -1 is the rank colour swatch.
        for (int i = -1; i < CardBackgrounds.ACCENTS.length; i++) idx.add(i);
        idx.add(null);   // separateur
        // Premium accents share the index space read by CardBackgrounds.accent below.
        for (PremiumCards.Accent a : PremiumCards.accents()) idx.add(a.index());
        int ax = x + 40;
        for (Integer i : idx) {
            if (ax + 11 > right) { ax = x + 40; yy += 15; }
            if (i == null) { ax += 4; continue; }
            PremiumCards.Accent pa = PremiumCards.accent(i);
            int col = i < 0 ? main : (0xFF000000 | CardBackgrounds.accent(i));
            g.fill(ax, yy, ax + 11, yy + 11, col);
            if (pa != null) {
                PremiumFrames.accentBar(g, ax, yy + 4, ax + 11, pa.rgb());
                g.fill(ax + 8, yy - 2, ax + 12, yy + 2, VIOLET);
                if (!accentUsable(i)) g.fill(ax, yy, ax + 11, yy + 11, 0x50000000);
            }
            if (i < 0) g.drawString(font, "G", ax + 3, yy + 2, 0xFF101318, false);
            // Only the worn accent gets the white outline. A preview gets the violet one.
            boolean cur = wornAccent == i;
            Hud.frame(g, ax, yy, ax + 11, yy + 11,
                cur ? Hud.TEXT_WHITE : Hud.darken(col, 0.5f));
            if (cur) Hud.frame(g, ax - 1, yy - 1, ax + 12, yy + 12, Hud.TEXT_WHITE);
            else if (i == previewAccent) Hud.frame(g, ax - 1, yy - 1, ax + 12, yy + 12, VIOLET);
            accentList.add(i);
            accentBoxes.add(new int[]{ax, yy, ax + 11, yy + 11});
            if (mx >= ax && mx < ax + 11 && my >= yy && my < yy + 11)
                tip = i < 0 ? "Couleur du grade" : pa == null ? "Couleur d'accent"
                    : "Accent " + pa.name() + (accentUsable(i) ? " - ♦ Premium, obtenu"
                        : " - ♦ Premium : uniquement dans la Caisse Prestige (Super clefs, /rank prestige)."
                            + " Clique pour l'apercu.");
            ax += 14;
        }

        // Boutons Appliquer / Retirer
        int by = Math.max(yy + 18, bottom - 18);
        boolean ok = w != null && usable(w);
        boolean wornSel = w != null && w.id().equals(worn);
        int bw = (rw - 4) / 2;
        String applyLabel = wornSel ? "✔ Porte" : ok ? "Appliquer"
            : lockLabel(w != null ? w : CardBackgrounds.wallpapers().get(0));
        Ui.button(g, font, x, by, bw, 16, applyLabel,
            ok && !wornSel ? Ui.Kind.PRIMARY : Ui.Kind.DISABLED, mx, my);
        // The box exists only when applying would change something.
        applyBox = ok && !wornSel ? new int[]{x, by, x + bw, by + 16} : null;
        // The remove button is enabled whenever some background is worn.
        boolean canRemove = !"none".equals(worn);
        Ui.button(g, font, x + bw + 4, by, bw, 16, "Retirer le fond",
            canRemove ? Ui.Kind.SECONDARY : Ui.Kind.DISABLED, mx, my);
        removeBox = canRemove ? new int[]{x + bw + 4, by, x + bw * 2 + 4, by + 16} : null;
        boolean onApply = mx >= x && mx < x + bw && my >= by && my < by + 16;
        // Tooltips explain why the disabled apply button cannot be used.
        if (w != null && w.access() == CardBackgrounds.Access.SHOP && !ok && onApply)
            tip = "En vente dans la Boutique (clefs de vote)";
        else if (premium(w) && !ok && onApply)
            tip = PREMIUM_HOW;
        return tip;
    }

    /** Mini-carte d'apercu 320x206 (visage, nom, statut, chips, titres de sections). */
    private static void miniCard(GuiGraphics g, Font font, PlayerCardPacket c, int accent) {
        // Backdrop behind the face, a darkened badge colour.
        g.fill(9, 9, 43, 43, Hud.darken(0xFF000000 | PlayerCardRenderer.badge(c).color(), 0.3f));
        ChatStyle.drawFace(g, c.uuid(), 10, 10, 32, 1f);
        g.drawString(font, PlayerCardRenderer.name(c), 50, 11, 0xFFFFFFFF, true);
        g.drawString(font, "● " + PlayerCardRenderer.status(c), 50, 22, Hud.TEXT_GRAY, true);
        int cx = 50;
        for (PlayerCardRenderer.Chip ch : PlayerCardRenderer.chips(c, true)) {
            // Stops adding chips before they cross x=314, inside the 320 px card.
            if (cx + PlayerCardRenderer.chipWidth(font, ch) > 314) break;
            cx += PlayerCardRenderer.chip(g, font, cx, 32, ch) + 3;
        }
        // Section titles use a lightened accent.
        int sec = Hud.lighten(accent, 0.35f);
        g.drawString(font, "PROGRESSION", 10, 52, sec, false);
        g.drawString(font, "REPUTATION", 10, 96, sec, false);
        g.drawString(font, "TITRE", 10, 139, sec, false);
        g.drawString(font, "BADGES", 166, 52, sec, false);
    }

    // ── Interactions ────────────────────────────────────────────────────────

    boolean mouseClicked(double mx, double my) {
        // Buttons are tested before swatches and tiles.
        if (applyBox != null && in(applyBox, mx, my)) { send("fond", selected); return true; }
        if (removeBox != null && in(removeBox, mx, my)) { send("fond", "none"); return true; }
        int phase = Math.max(1, ClientRankData.getOwnCosmeticPhase());
        for (int i = 0; i < frameBoxes.size(); i++) {
            if (frameBoxes.get(i) != null && in(frameBoxes.get(i), mx, my)) {
                CardBackgrounds.Frame f = frameList.get(i);
                // An owned frame is applied and any preview cleared. Otherwise clicking toggles
                // the preview on or off.
                if (frameUsable(f, phase)) { previewFrame = null; send("cadre", f.id()); }
                else previewFrame = f.id().equals(previewFrame) ? null : f.id();
                return true;
            }
        }
        for (int i = 0; i < accentBoxes.size(); i++) {
            if (in(accentBoxes.get(i), mx, my)) {
                int a = accentList.get(i);
                // Accents follow the same rule: apply if usable, else toggle the preview.
                if (accentUsable(a)) { previewAccent = Integer.MIN_VALUE; send("accent", String.valueOf(a)); }
                else previewAccent = previewAccent == a ? Integer.MIN_VALUE : a;
                return true;
            }
        }
        // Needed because tile boxes include off-screen tiles: only clicks inside the gallery
        // rectangle may select one.
        if (my < top || my > bottom || mx < gx0 || mx > gx1) return false;
        for (int i = 0; i < tileBoxes.size(); i++)
            if (in(tileBoxes.get(i), mx, my)) { selected = tiles.get(i).id(); return true; }
        return false;
    }

    boolean mouseScrolled(double mx, double my, double dy) {
        if (mx < gx0 || mx > gx1 + 6 || my < top || my > bottom) return false;
        // Each wheel notch moves 24 px; a positive dy scrolls toward the top.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (dy * 24.0)));
        return true;
    }

    /**
     * Half-open rectangle {x0, y0, x1, y1}: the right and bottom edges are excluded.
     */
    private static boolean in(int[] b, double mx, double my) {
        return mx >= b[0] && mx < b[2] && my >= b[1] && my < b[3];
    }

    private static void send(String kind, String value) {
        // After sending, the own card is re-requested so the page shows the server's result.
        PacketDistributor.sendToServer(new SetCosmeticPacket(kind, value));
        UUID id = self();
        if (id != null) PlayerCards.request(id, true);
    }

    /** Preselection d'un fond depuis une autre page. */
    static void select(String id) {
        // Unknown ids are ignored and the current selection is kept.
        if (CardBackgrounds.byId(id) != null) selected = id;
    }
}
