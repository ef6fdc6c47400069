/*
 * Shows the return-from-absence panel built from one AbsencePacket, switching through the page
 * field between a summary card, a scrollable mail list and a news list. init() sizes the panel
 * width from the widest line and pre-ellipsizes every string at that width, so rendering and
 * clicks only use cached text and depend on init having run. Geometry (cardH, compact, ph, left,
 * top) is recomputed on every render and click from the current screen height and page, so what is
 * drawn and what is hit-tested stay aligned. Clicks flip local attendance flags or send numbered
 * requests through RetourClient.send, and the mail page uses one ScrollBar whose offset is reset
 * on each page change.
 */
package com.solvinix.client.retour;

import com.solvinix.client.Hud;
import com.solvinix.client.ScrollBar;
import com.solvinix.client.Ui;
import com.solvinix.client.chat.ChatStyle;
import com.solvinix.network.AbsencePacket;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Pendant l'absence : le panneau du retour. Trois pages :
 * - CARTE : les lignes de l'absence, la quete de retour si elle existe, et en pied les boutons
 *   Gazette / « Quoi de neuf » / Continuer.
 * - MAILS : les lettres recues pendant l'absence, avec molette.
 * - NEWS : « Quoi de neuf » depuis le dernier passage.
 * La gazette ne se lit pas ici : le bouton en fait la demande au serveur.
 */
public class AbsenceScreen extends Screen {

    private static final int PW_MIN = 330;
    private static final int PW_MAX = 480;
    private static final int HEAD_H = 36;
    private static final int LINE_H = 18;
    private static final int FOOT_H = 28;
    private static final int MAIL_H = 50;
    private static final int BTN_W = 60;
    private static final int ACCENT = 0xffffb24a;
    private static final int DONE = 0xff6fe36f;
    private static final int PAGE_CARD = 0;
    private static final int PAGE_MAILS = 1;
    private static final int PAGE_NEWS = 2;
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM");

    private final AbsencePacket data;
    /**
     * Local attendance state per line, indexed like data.lines(); flipped on click so the button
     * label changes at once without a server reply.
     */
    private final boolean[] on;
    private int page = PAGE_CARD;
    private final ScrollBar bar = new ScrollBar();

    private String title = "";
    private String sub = "";
    private String[] lineText = new String[0];
    /**
     * Three fixed quest steps; index s matches bit s of questMask in renderCard.
     */
    private final String[] questText = new String[3];
    private String questHint = "";
    private final List<String[]> mailText = new ArrayList<>();
    private final List<List<FormattedCharSequence>> newsLines = new ArrayList<>();
    private String gazetteLabel = "Lire les 2 dernieres Gazettes";

    public AbsenceScreen(AbsencePacket data) {
        super(Component.literal("Pendant ton absence"));
        this.data = data;
        // Sized once from the packet, so its indices must keep matching lineText and data.lines().
        this.on = new boolean[data.lines().size()];
        for (int i = 0; i < on.length; i++) on[i] = data.lines().get(i).on();
    }

    /** Le monde ne se fige pas derrière la carte. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    //#region geometrie (tout derive, page-dependant)
    private boolean hasQuest() {
        // A negative mask means no return quest; zero or more is a bit mask of completed steps.
        return data.questMask() >= 0;
    }

    private int cardH() {
        return cardH(compact());
    }

    /** Hauteur naturelle de la carte selon le mode (normal ou compact). */
    private int cardH(boolean compact) {
        // Example, 4 lines with a quest in normal mode: 36 + 4*18 + 6 = 114, plus 53 + 14 = 181,
        // plus 28 = 209. An empty list still reserves one row for the welcome text.
        int h = HEAD_H + Math.max(1, data.lines().size()) * (compact ? LINE_H - 2 : LINE_H) + 6;
        if (hasQuest()) h += 53 + (compact ? 0 : 14);
        return h + FOOT_H;
    }

    /** Carte normale trop haute pour l'écran ? Alors elle passe en compact (rangs plus
     *  étroits, indice de récompense omis) au lieu d'être coupée. */
    private boolean compact() {
        // Tests the normal height rather than the current one, so the choice is stable. With
        // height 200 the 209 card exceeds 180 and goes compact: 36 + 4*16 + 6 + 53 + 28 = 187.
        return cardH(false) > height - 20;
    }

    private int lineH() {
        return compact() ? LINE_H - 2 : LINE_H;
    }

    private int ph() {
        if (page == PAGE_CARD) return cardH();
        // Mail and news pages are at least as tall as the card and at most height - 20; mails need
        // 36 + n*50 + 28 + 6 (3 mails give 220), news uses 200.
        return Math.min(height - 20, Math.max(cardH(), page == PAGE_MAILS
            ? HEAD_H + data.mails().size() * MAIL_H + FOOT_H + 6 : 200));
    }

    private int left() {
        return (this.width - pw) / 2;
    }

    private int top() {
        // At least 10 so the header stays visible when the panel is taller than the screen.
        return Math.max(10, (this.height - ph()) / 2);
    }

    /**
     * Placeholder until init() computes the real width.
     */
    private int pw = PW_MIN;
    //#endregion

    @Override
    protected void init() {
        super.init();
        int want = PW_MIN;
        for (var l : data.lines()) {
            // La carte se dimensionne sur son contenu (plafonnee a l'ecran), le texte est
            // ellipse a cette largeur.
            want = Math.max(want, 34 + font.width(l.text()) + (l.action() == 0 ? 0 : BTN_W + 6) + 2);
        }
        // Clamps want to min(PW_MAX, width - 16) but never below min(PW_MIN, width - 16). Width
        // 400: want 420 becomes 384. Width 300: both bounds are 284.
        pw = Math.max(Math.min(PW_MIN, width - 16), Math.min(want, Math.min(PW_MAX, width - 16)));

        int days = data.days();
        title = "🏮 Pendant ton absence";
        // Zero or negative days means only letters are waiting, so no duration is shown.
        sub = days >= 1 ? "Tu es parti " + days + " jour" + (days > 1 ? "s" : "") + ". Voici ce qui t'attend."
            : "Des lettres t'attendaient.";
        sub = Ui.ellipsize(font, sub, pw - 20);

        lineText = new String[data.lines().size()];
        for (int i = 0; i < lineText.length; i++) {
            var l = data.lines().get(i);
            // Same spacing as the want computation: 34 px for glyph and margins, plus button width
            // and 6 px gap when the line has an action.
            int room = pw - 34 - (l.action() == 0 ? 0 : BTN_W + 6);
            lineText[i] = Ui.ellipsize(font, l.text(), room);
        }

        String village = data.questVillage().isEmpty() ? "ton village" : data.questVillage();
        questText[0] = Ui.ellipsize(font, "Rentre a " + village, pw - 40);
        questText[1] = Ui.ellipsize(font, data.questFriends().isEmpty()
            ? "Salue un vieil ami (geste ou message)"
            : "Salue un vieil ami : " + data.questFriends(), pw - 40);
        questText[2] = Ui.ellipsize(font, "« Je viens » au prochain rendez-vous", pw - 40);
        questHint = Ui.ellipsize(font, "Recompense : tampon « Retour au pays » + lanterne pleine", pw - 20);

        mailText.clear();
        for (var m : data.mails()) {
            // A timestamp of 0 or less shows no date; otherwise the epoch millis become a local
            // dd/MM date.
            String when = m.at() > 0
                ? "  · " + Instant.ofEpochMilli(m.at()).atZone(ZoneId.systemDefault()).format(DAY) : "";
            // Opening guillemet before l1, closing one after the last non-empty line; only the
            // header entry is ellipsized.
            mailText.add(new String[] {
                Ui.ellipsize(font, m.name() + when, pw - 60),
                "« " + m.l1() + (m.l2().isEmpty() ? " »" : ""),
                m.l2().isEmpty() ? "" : m.l2() + (m.l3().isEmpty() ? " »" : ""),
                m.l3().isEmpty() ? "" : m.l3() + " »"
            });
        }
        newsLines.clear();
        for (String n : data.news())
            newsLines.add(font.split(Component.literal("• " + n), pw - 30));
        gazetteLabel = Ui.ellipsize(font, "Lire les 2 dernieres Gazettes", 170);
    }

    /** Voile translucide : le monde reste visible derrière le panneau. */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, this.width, this.height, 0xc0101318);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        renderBackground(g, mx, my, pt);
        int x = left();
        int y = top();
        int h = ph();

        g.fill(x, y, x + pw, y + h, Hud.PLATE_DARK);
        Hud.frame(g, x, y, x + pw, y + h, Hud.STEEL_DARK);
        g.fill(x, y, x + pw, y + 2, ACCENT);

        switch (page) {
            case PAGE_MAILS -> renderMails(g, x, y, h, mx, my);
            case PAGE_NEWS -> renderNews(g, x, y, h, mx, my);
            default -> renderCard(g, x, y, h, mx, my);
        }
    }

    /** PAGE_CARD : lignes, quete, puis pied avec filet, boutons nav a gauche, Continuer a droite. */
    private void renderCard(GuiGraphics g, int x, int y, int h, int mx, int my) {
        g.drawString(font, title, x + 10, y + 9, Hud.TEXT_WHITE, false);
        g.drawString(font, sub, x + 10, y + 21, Hud.TEXT_GRAY, false);

        int ry = y + HEAD_H;
        if (data.lines().isEmpty())
            g.drawString(font, "Bon retour parmi nous !", x + 12, ry + 4, Hud.TEXT_GRAY, false);
        // Mode compact : rangs plus étroits. Partagé avec cardH().
        int lh = lineH();
        // Vertical offsets centring the 16 px button and the text in a row: lh 18 gives bo 1 and
        // to 4, lh 16 gives bo 0 and to 3.
        int bo = (lh - 16) / 2;
        int to = (lh - 10) / 2;
        // ry ends below the last row, which is where the quest section starts.
        for (int i = 0; i < data.lines().size(); i++, ry += lh) {
            AbsencePacket.Line l = data.lines().get(i);
            // Hover excludes the last 2 px, the gap between rows.
            boolean hov = mx >= x + 6 && mx < x + pw - 6 && my >= ry && my < ry + lh - 2;
            // OR-ing the alpha byte makes the packet colour opaque.
            Ui.row(g, x + 6, ry, x + pw - 6, ry + lh - 2, false, hov, 0xff000000 | l.color());
            g.drawString(font, l.glyph(), x + 13, ry + to, 0xff000000 | l.color(), false);
            g.drawString(font, lineText[i], x + 27, ry + to, Hud.TEXT_WHITE, false);
            if (l.action() == 1) {
                Ui.button(g, font, x + pw - 10 - BTN_W, ry + bo, BTN_W, 14, "Lire", Ui.Kind.SECONDARY, mx, my);
            } else if (l.action() == 2) {
                Ui.button(g, font, x + pw - 10 - BTN_W, ry + bo, BTN_W, 14, on[i] ? "✔ Je viens" : "Je viens",
                    on[i] ? Ui.Kind.SUCCESS : Ui.Kind.SECONDARY, mx, my);
            }
        }

        if (hasQuest()) {
            ry += 6;
            Ui.section(g, font, x + 10, ry, pw - 20, "Quete de retour");
            ry += 14;
            for (int s = 0; s < 3; s++, ry += 13) {
                // Bit s set in questMask means step s is done.
                boolean done = (data.questMask() & (1 << s)) != 0;
                g.drawString(font, done ? "✔" : "○", x + 14, ry, done ? DONE : ACCENT, false);
                g.drawString(font, questText[s], x + 26, ry, done ? Hud.TEXT_DARK : Hud.TEXT_WHITE, false);
            }
            // Hint skipped in compact mode, matching the 14 px cardH drops.
            if (!compact()) g.drawString(font, questHint, x + 10, ry + 2, Hud.TEXT_DARK, false);
        }

        // Footer placed from the bottom; mouseClicked recomputes the same by.
        int by = y + h - FOOT_H + 6;
        g.fill(x + 1, by - 5, x + pw - 1, by - 4, Hud.STEEL_DARK);
        int bx = x + 10;
        // Gazette button first, then news shifted right by its width plus 4; mouseClicked walks
        // the same order.
        if (data.gazette()) {
            Ui.button(g, font, bx, by, gazetteW(), 16, gazetteLabel, Ui.Kind.SECONDARY, mx, my);
            bx += gazetteW() + 4;
        }
        if (!data.news().isEmpty())
            Ui.button(g, font, bx, by, 80, 16, "Quoi de neuf", Ui.Kind.SECONDARY, mx, my);
        Ui.button(g, font, x + pw - 10 - BTN_W, by, BTN_W, 16, "Continuer", Ui.Kind.PRIMARY, mx, my);
    }

    /**
     * Width follows the ellipsized label, with 7 px padding each side.
     */
    private int gazetteW() {
        return font.width(gazetteLabel) + 14;
    }

    /** PAGE_MAILS : lettres avec visage de l'expediteur, molette. */
    private void renderMails(GuiGraphics g, int x, int y, int h, int mx, int my) {
        g.drawString(font, "✉ Tes lettres", x + 10, y + 9, Hud.TEXT_WHITE, false);
        g.drawString(font, "Ecrites pendant ton absence", x + 10, y + 21, Hud.TEXT_GRAY, false);

        int top = y + HEAD_H;
        int bottom = y + h - FOOT_H;
        // Clips mail rows to the band between header and footer.
        g.enableScissor(x + 2, top, x + pw - 2, bottom);
        int ry = top - bar.offset;
        for (int i = 0; i < data.mails().size(); i++, ry += MAIL_H) {
            // Skips rows lying wholly outside the visible band.
            if (ry + MAIL_H < top || ry > bottom) continue;
            var m = data.mails().get(i);
            var t = mailText.get(i);
            // Right edge stops 12 px in, leaving room for the scroll bar drawn at x + pw - 12.
            Ui.row(g, x + 6, ry, x + pw - 6 - 6, ry + MAIL_H - 4, false, false, 0xffe3c77a);
            ChatStyle.drawFace(g, m.from(), x + 12, ry + 5, 16, 1f);
            g.drawString(font, t[0], x + 34, ry + 5, Hud.TEXT_WHITE, false);
            g.drawString(font, t[1], x + 34, ry + 16, 0xffe3c77a, false);
            if (!t[2].isEmpty()) g.drawString(font, t[2], x + 34, ry + 26, 0xffe3c77a, false);
            if (!t[3].isEmpty()) g.drawString(font, t[3], x + 34, ry + 36, 0xffe3c77a, false);
        }
        g.disableScissor();
        // Gives the bar the full content height, n * MAIL_H.
        bar.render(g, x + pw - 6 - 6, top, bottom, data.mails().size() * MAIL_H, mx, my);
        backButton(g, x, y, h, mx, my);
    }

    /** PAGE_NEWS : « Quoi de neuf », lignes déroulées. */
    private void renderNews(GuiGraphics g, int x, int y, int h, int mx, int my) {
        g.drawString(font, "✦ " + data.newsTitle(), x + 10, y + 9, Hud.TEXT_WHITE, false);
        g.drawString(font, "Depuis ton dernier passage", x + 10, y + 21, Hud.TEXT_GRAY, false);
        int ry = y + HEAD_H;
        int bottom = y + h - FOOT_H;
        for (var lines : newsLines) {
            for (var l : lines) {
                // No scrolling here: lines that would pass the footer are dropped. break leaves
                // only the inner loop, so later items still add their 4 px gap and are tested.
                if (ry + 9 > bottom) break;
                g.drawString(font, l, x + 14, ry, Hud.TEXT_WHITE, false);
                ry += 10;
            }
            ry += 4;
        }
        backButton(g, x, y, h, mx, my);
    }

    private void backButton(GuiGraphics g, int x, int y, int h, int mx, int my) {
        int by = y + h - FOOT_H + 6;
        g.fill(x + 1, by - 5, x + pw - 1, by - 4, Hud.STEEL_DARK);
        Ui.button(g, font, x + pw - 10 - BTN_W, by, BTN_W, 16, "Retour", Ui.Kind.PRIMARY, mx, my);
    }

    /**
     * Bounds are inclusive on every edge.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0) return super.mouseClicked(mx, my, button);
        int x = left();
        int y = top();
        int h = ph();
        int by = y + h - FOOT_H + 6;

        // On mail and news pages every left click is consumed; only the back button, at
        // Continuer's spot, acts.
        if (page != PAGE_CARD) {
            if (page == PAGE_MAILS && bar.mouseClicked(mx, my, button)) return true;
            if (in(mx, my, x + pw - 10 - BTN_W, by, BTN_W, 16))
                setPage(PAGE_CARD);
            return true;
        }

        // Continuer closes the screen and sits where Retour does on other pages.
        if (in(mx, my, x + pw - 10 - BTN_W, by, BTN_W, 16)) {
            onClose();
            return true;
        }
        int bx = x + 10;
        if (data.gazette()) {
            // La gazette n'est pas une page de la carte : elle est demandee au serveur.
            if (in(mx, my, bx, by, gazetteW(), 16)) {
                // Request 3 asks the server for the gazette; this screen stays open.
                RetourClient.send((byte) 3, null, "", "", "");
                return true;
            }
            bx += gazetteW() + 4;
        }
        if (!data.news().isEmpty() && in(mx, my, bx, by, 80, 16)) { setPage(PAGE_NEWS); return true; }

        // Replays renderCard's row layout with the same lh and bo so click areas match the drawn
        // buttons.
        int ry = y + HEAD_H;
        int lh = lineH();
        int bo = (lh - 16) / 2;
        for (int i = 0; i < data.lines().size(); i++) {
            var l = data.lines().get(i);
            if (!in(mx, my, x + pw - 10 - BTN_W, ry + bo, BTN_W, 14)) {
                ry += lh;
                continue;
            }
            // Any click on a row's button area is consumed, even when its action does nothing
            // (action 0, or Lire with no mails).
            if (l.action() == 1 && !data.mails().isEmpty()) {
                setPage(PAGE_MAILS);
            } else if (l.action() == 2 && l.ref() != null) {
                // Bascule « je viens » localement et previent le serveur.
                on[i] = !on[i];
                // Request 2 carries the line ref; the local flip is kept whatever the server does.
                RetourClient.send((byte) 2, l.ref(), "", "", "");
            }
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    private void setPage(int p) {
        page = p;
        // Resetting the offset makes each page open at its top.
        bar.offset = 0;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (page == PAGE_MAILS) {
            // The wheel scrolls only the mail page, with step 25; other pages fall back to default
            // handling.
            bar.scroll(sy, 25);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        if (page == PAGE_MAILS && bar.mouseDragged(mx, my, btn)) return true;
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        // Forwarded on every page so the bar can end a drag begun before a page change.
        if (bar.mouseReleased(btn)) return true;
        return super.mouseReleased(mx, my, btn);
    }
}
