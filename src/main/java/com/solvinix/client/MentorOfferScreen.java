/*
 * Shows a centred modal that lists the mentor offers from MentorClient.state() and lets the player
 * pick one. Each frame, render() first calls sync(). sync() rebuilds the cached rows and their
 * status and village labels only when a different packet object has arrived, so the layout helpers
 * and mouseClicked() read the same offers list the frame drew. Choosing an online mentor while no
 * request is pending sends op 1 with that mentor's id, and the screen stays open. "Plus tard"
 * returns to the parent screen.
 */
package com.solvinix.client;

import com.solvinix.client.chat.ChatStyle;
import com.solvinix.config.GradeDefinition;
import com.solvinix.network.MentorStatePacket;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Dialog listing the offered mentors: one row per mentor with face, name, online status,
 * rank and village. "Choisir" sends the request, which the mentor still has to accept.
 */
public class MentorOfferScreen extends Screen {

    /**
     * Panel width in pixels. left() centres it, and both the row and footer buttons sit at x + PW
     * - 70.
     */
    private static final int PW = 300;
    /**
     * Each row advances 36 px, but its plate and hover area stop 4 px short, which leaves a gap
     * between rows.
     */
    private static final int ROW_H = 36;
    private static final int HEAD_H = 38;
    private static final int FOOT_H = 26;
    private static final int ACCENT = 0xFF7FE0A0;
    private static final int ONLINE = 0xFF6FE36F;

    @Nullable
    private final Screen parent;

    // Per-offer text, recomputed only when a new state packet arrives. Online status and
    // distance are snapshotted at packet time and stay until the next packet.
    private MentorStatePacket shown;
    /**
     * Index-aligned with statusLabels and villageLabels. sync() rebuilds all three together, so
     * render() can index the arrays by the offer's position.
     */
    private List<MentorStatePacket.Offer> offers = List.of();
    private String[] statusLabels = new String[0];  // "en ligne · proche"
    private String[] villageLabels = new String[0]; // "Village Alpha · 0/3 filleuls"

    public MentorOfferScreen(@Nullable Screen parent) {
        super(Component.literal("Choisis un parrain"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private int ph() {
        // Height grows with the offer count, with room for at least one row so the empty message
        // fits. With 3 offers it is 38 + 3*36 + 26 + 6 = 178 px, and with none it is 38 + 36 + 26
        // + 6 = 106 px.
        return HEAD_H + Math.max(1, offers.size()) * ROW_H + FOOT_H + 6;
    }

    private int left() {
        return (width - PW) / 2;
    }

    private int top() {
        // Centres the panel vertically. Since ph() depends on offers, the panel moves when the
        // list length changes.
        return (height - ph()) / 2;
    }

    private void sync() {
        MentorStatePacket s = MentorClient.state();
        // This is a reference comparison, so only a newly received packet object triggers a
        // rebuild. Repeated frames with the same state cost nothing.
        if (s == shown) {
            return;
        }
        shown = s;
        // A null state leaves the previous rows and labels in place.
        if (s == null) {
            return;
        }
        // An empty offer list only replaces the rows when the packet asks to open the modal;
        // otherwise the last list is kept.
        if (!s.offers().isEmpty() || s.open() == 1) {
            offers = s.offers();
        }
        // The label arrays are resized and refilled even when the previous offers list was kept,
        // so they always match offers.size().
        statusLabels = new String[offers.size()];
        villageLabels = new String[offers.size()];
        for (int i = 0; i < offers.size(); i++) {
            MentorStatePacket.Offer o = offers.get(i);
            String dist = switch (o.distance()) {
                case 0 -> "proche";
                case 1 -> "~500 blocs";
                default -> "loin";
            };
            String status = o.online() ? "en ligne · " + dist : "hors ligne";
            // The status truncates to fit beside the name, never wraps.
            int room = 226 - (43 + font.width(o.name()) + 6 + 8);
            statusLabels[i] = Ui.ellipsize(font, status, Math.max(10, room));
            String v = o.village();
            // An empty village becomes "Sans village". A name already starting with "village", in
            // any case, is kept as is. Any other name, such as "Nord", becomes "Village Nord".
            String village = v.isEmpty() ? "Sans village"
                    : v.toLowerCase(Locale.ROOT).startsWith("village") ? v : "Village " + v;
            villageLabels[i] = village + "  ·  " + o.kids() + "/3 filleuls";
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xC0101318);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // sync() must run before left(), top() and ph() are used, because all three depend on the
        // current offers.
        sync();
        // super.render draws first, so the panel and rows below are painted over whatever it
        // renders.
        super.render(g, mx, my, pt);
        int x = left();
        int y = top();
        int h = ph();
        g.fill(x, y, x + PW, y + h, Hud.PLATE_DARK);
        Hud.frame(g, x, y, x + PW, y + h, Hud.STEEL_DARK);
        g.fill(x, y, x + PW, y + 2, ACCENT);

        // Header: title + pitch.
        g.drawString(font, "🤝 Choisis un parrain", x + 10, y + 9, Hud.TEXT_WHITE, false);
        g.drawString(font, Ui.ellipsize(font, "Un joueur experimente pour t'aider. Il devra accepter.",
                PW - 20), x + 10, y + 22, Hud.TEXT_GRAY, false);
        // outgoing holds the name of the mentor already asked. An empty string means no request is
        // pending, and that also covers a missing state.
        String outgoing = shown != null ? shown.outgoing() : "";

        int ry = y + HEAD_H;
        if (offers.isEmpty()) {
            g.drawString(font, "Aucun parrain disponible pour l'instant.", x + 10, ry + 8, Hud.TEXT_GRAY, false);
            g.drawString(font, "Reessaie plus tard : /rank parrain choisir", x + 10, ry + 20, Hud.TEXT_DARK, false);
        }
        List<GradeDefinition> grades = ClientRankData.getGrades();
        for (int i = 0; i < offers.size(); i++) {
            MentorStatePacket.Offer o = offers.get(i);
            // The hover test uses the same box as the row plate, which is inset 6 px on each side
            // and 4 px shorter than ROW_H.
            boolean hov = mx >= x + 6 && mx < x + PW - 6 && my >= ry && my < ry + ROW_H - 4;
            Ui.row(g, x + 6, ry, x + PW - 6, ry + ROW_H - 4, false, hov, o.online() ? ACCENT : Hud.TEXT_DARK);
            // Face (24 px) on a tinted plate; dimmed when offline.
            g.fill(x + 11, ry + 3, x + 37, ry + 29, Hud.darken(ACCENT, 0.3f));
            ChatStyle.drawFace(g, o.id(), x + 12, ry + 4, 24, o.online() ? 1.0f : 0.55f);
            int tx = x + 43;
            g.drawString(font, o.name(), tx, ry + 4, Hud.TEXT_WHITE, false);
            int nx = tx + font.width(o.name()) + 6;
            g.drawString(font, "●", nx, ry + 4, o.online() ? ONLINE : Hud.TEXT_DARK, false);
            g.drawString(font, statusLabels[i], nx + 8, ry + 4, o.online() ? Hud.TEXT_GRAY : Hud.TEXT_DARK, false);
            // Rank badge carries the rank color; the village line below stays neutral.
            if (o.gradeIndex() >= 0 && o.gradeIndex() < grades.size()) {
                GradeDefinition gd = grades.get(o.gradeIndex());
                RankIcons.drawPhase(g, gd.phase(), tx, ry + 14, 9);
                // Forces full alpha, so a grade colour given without an alpha byte is still
                // visible.
                g.drawString(font, gd.displayName(), tx + 11, ry + 15, 0xFF000000 | gd.color(), false);
            }
            g.drawString(font, Ui.ellipsize(font, villageLabels[i], PW - 120), tx, ry + 24, Hud.TEXT_DARK, false);
            // Offers are matched to the pending request by display name, not by id.
            boolean asked = o.name().equals(outgoing);
            // The button is enabled only for an online mentor while no request is pending.
            // mouseClicked() checks the same condition before sending.
            Ui.Kind kind = (o.online() && outgoing.isEmpty()) ? Ui.Kind.SUCCESS : Ui.Kind.DISABLED;
            Ui.button(g, font, x + PW - 70, ry + 8, 58, 16,
                    asked ? "Demande..." : "Choisir", kind, mx, my);
            ry += ROW_H;
        }

        // Footer: dismiss + recap of the outgoing request.
        int by = y + h - FOOT_H + 2;
        g.fill(x + 1, by - 5, x + PW - 1, by - 4, Hud.STEEL_DARK);
        String foot = outgoing.isEmpty() ? "Hors ligne : a choisir plus tard."
                : "Demande envoyee a " + outgoing + " · reponse sous 10 min";
        g.drawString(font, Ui.ellipsize(font, foot, PW - 90), x + 10, by + 4, Hud.TEXT_DARK, false);
        Ui.button(g, font, x + PW - 70, by, 58, 16, "Plus tard", Ui.Kind.SECONDARY, mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Non-left clicks are passed to the base screen untouched.
        if (button != 0) {
            return super.mouseClicked(mx, my, button);
        }
        int x = left();
        int y = top();
        int h = ph();
        // "Plus tard" closes the dialog.
        int by = y + h - FOOT_H + 2;
        // The hit box spans the 58×16 "Plus tard" button drawn at x + PW - 70. ph() is recomputed
        // here, so it follows the last synced offers.
        if (mx >= x + PW - 70 && mx <= x + PW - 12 && my >= by && my <= by + 16) {
            onClose();
            return true;
        }
        String outgoing = shown != null ? shown.outgoing() : "";
        int ry = y + HEAD_H;
        for (int i = 0; i < offers.size(); i++) {
            MentorStatePacket.Offer o = offers.get(i);
            // Row buttons sit 8 px into each row. A click on a disabled button is still consumed,
            // so it does not fall through to the base screen.
            if (mx >= x + PW - 70 && mx <= x + PW - 12 && my >= ry + 8 && my <= ry + 24) {
                if (o.online() && outgoing.isEmpty()) {
                    // Op 1 carries the chosen offer's id and a zero argument.
                    MentorClient.send(1, o.id(), 0);
                    // The screen stays open; the next state packet shows the request in the footer.
                }
                return true;
            }
            ry += ROW_H;
        }
        return super.mouseClicked(mx, my, button);
    }
}
