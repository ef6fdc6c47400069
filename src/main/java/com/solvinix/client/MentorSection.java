/*
 * Draws the flame and mentorship blocks of a larger scrolling page and turns clicks on their
 * buttons into MentorClient.send calls. Callers run begin() once per frame. It clears the hit-box
 * table and, when a state exists, rebuilds the cached strings at most once per second.
 * renderLantern and renderParrains then draw from those strings, and each enabled button records
 * its box, clipped to the visible band. click() tests the mouse against the boxes recorded during
 * the last frame and sends the first match's op, target and argument. All fields are static, so
 * every caller shares one table and one cache.
 */
package com.solvinix.client;

import com.solvinix.client.chat.ChatStyle;
import com.solvinix.events.ritual.Rituals;
import com.solvinix.network.MentorStatePacket;

import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The mentorship + flames block of the encyclopedia: the flame lantern, the mentor line
 * with meeting buttons, the mentor feedback question, outgoing and incoming requests, the
 * volunteer registry and the mentee list. Mirrors the {@link Ui} conventions.
 */
final class MentorSection {

    private MentorSection() {}

    /**
     * Formats the meeting time as 24-hour hours and minutes, after converting it to the
     * Rituals.PARIS zone.
     */
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Button labels. Their index is what rdvMinutes() turns into a minute offset, so the order
     * must match that method.
     */
    private static final String[] RDV = {"15 min", "1 h", "Ce soir 21h"};

    // Hit boxes for the action buttons, clipped to the visible band of the scrolling list.
    private static final int MAX_HITS = 32;
    private static final int BTN_H = 14;
    /**
     * The H* arrays are parallel: entry i holds one button's box, op code, target and argument.
     * Only the first hits entries are valid.
     */
    private static final int[] HX1 = new int[MAX_HITS];
    private static final int[] HY1 = new int[MAX_HITS];
    private static final int[] HX2 = new int[MAX_HITS];
    private static final int[] HY2 = new int[MAX_HITS];
    private static final int[] HOP = new int[MAX_HITS];
    private static final int[] HARG = new int[MAX_HITS];
    private static final UUID[] HTARGET = new UUID[MAX_HITS];
    private static int hits;

    // Text built from the latest packet, rebuilt at most once per second so the request
    // countdowns stay current.
    private static MentorStatePacket built;
    /**
     * The epoch second of the last rebuild. Paired with the built reference, it limits rebuilds to
     * once per second per packet.
     */
    private static long builtSecond;
    private static String flamesCaption = "";
    private static String voyagerLine = "";
    private static String mentorLine = "";
    private static String linkBadge = "";
    private static String meetingLine = "";
    private static String outgoingLine = "";
    private static String registryLine = "";
    private static String blockLine = "";
    private static String[] reqLines = new String[0];
    private static String[] kidLines = new String[0];

    private static void build(MentorStatePacket s) {
        long sec = System.currentTimeMillis() / 1000L;
        // Both conditions are needed. A new packet rebuilds at once, and a new second rebuilds the
        // same packet so the request countdowns keep ticking.
        if (s == built && sec == builtSecond) {
            return;
        }
        built = s;
        builtSecond = sec;
        // "s" is added only above one: 0 gives "0 / 5 flamme", 1 gives "1 / 5 flamme" and 2 gives
        // "2 / 5 flammes".
        flamesCaption = s.flames() + " / 5 flamme" + (s.flames() > 1 ? "s" : "");
        // Counts the set bits of the day mask. For example, 0b1011 gives 3. The displayed count is
        // capped at 3.
        int days = Integer.bitCount(s.voyagerDays());
        voyagerLine = s.voyagerStamped()
                ? "✔ Tampon « Semaine du voyageur » obtenu cette semaine."
                : "Semaine du voyageur : " + Math.min(3, days) + "/3 jours (20 min actives par jour).";
        mentorLine = s.mentor() != null ? "Ton parrain : " + s.mentorName() : "";
        linkBadge = s.mentor() != null ? "J+" + s.linkDays() : "";
        // A meetingAt of zero or less leaves the line empty, and renderParrains skips empty lines.
        meetingLine = s.meetingAt() > 0L
                ? "📅 Rendez-vous avec " + s.meetingName() + " a "
                        + HOUR.format(Instant.ofEpochMilli(s.meetingAt()).atZone(Rituals.PARIS)) : "";
        outgoingLine = s.outgoing().isEmpty() ? "" : "Demande envoyee a " + s.outgoing() + " · en attente";
        registryLine = "✔ Parrain volontaire · " + s.activeKids() + "/" + s.maxKids() + " filleuls";
        blockLine = s.joinBlock().isEmpty() ? "" : "🔒 Devenir parrain : " + s.joinBlock();
        reqLines = new String[s.incoming().size()];
        for (int i = 0; i < reqLines.length; i++) {
            MentorStatePacket.Req r = s.incoming().get(i);
            // The remaining time is the packet's secondsLeft minus the seconds since it arrived,
            // floored at 0. Example: 125 s left and 10 s elapsed gives 115.
            long left = Math.max(0, r.secondsLeft()
                    - (System.currentTimeMillis() - MentorClient.receivedAtMs()) / 1000L);
            // Rounds up to whole minutes with a floor of 1. Continuing the example, 115 s gives
            // (115 + 59) / 60 = 2 min, and 0 s still shows 1 min.
            reqLines[i] = r.name() + " t'a choisi comme parrain · " + Math.max(1, (left + 59) / 60) + " min";
        }
        kidLines = new String[s.kids().size()];
        for (int i = 0; i < kidLines.length; i++) {
            MentorStatePacket.Kid k = s.kids().get(i);
            kidLines[i] = k.name() + "  J+" + k.days() + " · " + k.activeHours() + " h actives";
        }
    }

    private static void hit(int x1, int y1, int x2, int y2, int op, UUID target, int arg,
            int clipTop, int clipBottom) {
        // A box is dropped when the table is full or the box lies wholly above or below the band.
        // Dropped buttons are still drawn but cannot be clicked.
        if (hits >= MAX_HITS || y2 < clipTop || y1 > clipBottom) {
            return; // outside the list window: not on screen, not clickable
        }
        HX1[hits] = x1;
        // A box that only partly overlaps the band is trimmed to it, so the hidden part of a
        // scrolled button does not react to clicks.
        HY1[hits] = Math.max(y1, clipTop);
        HX2[hits] = x2;
        HY2[hits] = Math.min(y2, clipBottom);
        HOP[hits] = op;
        HTARGET[hits] = target;
        HARG[hits] = arg;
        hits++;
    }

    /** One small button; width fits its label. Returns the next x. */
    private static int button(GuiGraphics g, Font font, int x, int y, String label, Ui.Kind kind,
            int mx, int my, int op, UUID target, int arg, int clipTop, int clipBottom) {
        // The button is the label width plus 12 px of padding, at the fixed BTN_H height.
        int w = font.width(label) + 12;
        Ui.button(g, font, x, y, w, BTN_H, label, kind, mx, my);
        // Disabled buttons register no box, so clicks on them fall through to the caller.
        if (kind != Ui.Kind.DISABLED) {
            hit(x, y, x + w, y + BTN_H, op, target, arg, clipTop, clipBottom);
        }
        return x + w;
    }

    static final int FLAME = 0xFFFFB24A;
    static final int ACCENT = 0xFF7FE0A0;
    static final int ONLINE = 0xFF6FE36F;
    static final int RED = 0xFFE36F6F;

    /** Resets the hit boxes and refreshes the cached strings; call once per frame first. */
    static void begin() {
        // Clearing hits must come before any render call. Otherwise boxes from the previous frame,
        // possibly at other scroll offsets, would stay clickable. With no state, the cached
        // strings are left as they were.
        hits = 0;
        MentorStatePacket s = MentorClient.state();
        if (s != null) {
            build(s);
        }
    }

    /**
     * The "Lanterne de repos" section: the flame wallet, what a flame does and the voyager
     * week progress. Returns the next y.
     */
    static int renderLantern(GuiGraphics g, Font font, int left, int right, int yy) {
        MentorStatePacket s = MentorClient.state();
        yy = Ui.section(g, font, left, yy, right - left, "Lanterne de repos");
        // Without a state, the section shows a placeholder and returns early instead of drawing
        // from the cached strings.
        if (s == null) {
            g.drawString(font, "(chargement...)", left, yy, Hud.TEXT_DARK, false);
            return yy + 10 + 6;
        }
        drawLantern(g, font, left + 2, yy, s.flames());
        g.drawString(font, flamesCaption, right - font.width(flamesCaption), yy + 1, Hud.TEXT_WHITE, false);
        yy += 13;
        g.drawString(font, Ui.ellipsize(font, "1 flamme = un acte valide compte double (hors plafonds).",
                right - left - 4), left + 2, yy, Hud.TEXT_GRAY, false);
        yy += 10;
        g.drawString(font, Ui.ellipsize(font, "+1 flamme par jour (5 max), meme sans jouer.", right - left - 4),
                left + 2, yy, Hud.TEXT_DARK, false);
        yy += 10;
        g.drawString(font, Ui.ellipsize(font, voyagerLine, right - left - 4), left + 2, yy,
                s.voyagerStamped() ? ONLINE : Hud.TEXT_GRAY, false);
        return yy + 10 + 6;
    }

    /** The 0-5 flame wallet as one compact line. Returns the next x. */
    static int drawLantern(GuiGraphics g, Font font, int x, int y, int flames) {
        g.drawString(font, "🏮", x, y + 1, FLAME, false);
        x += font.width("🏮") + 4;
        // Always draws five flame slots, 10 px apart, and lights the first `flames` of them. A
        // count above 5 lights all five, and zero or a negative count lights none.
        for (int i = 0; i < 5; i++) {
            g.drawString(font, "🔥", x, y + 1, i < flames ? FLAME : Hud.TEXT_DARK, false);
            x += 10;
        }
        return x;
    }

    /**
     * Renders the block for rows x ∈ [left, right] at y; returns the next y.
     * Button hit boxes are clipped to the list window's band [clipTop, clipBottom].
     */
    static int renderParrains(GuiGraphics g, Font font, int left, int right, int yy,
            int mx, int my, int clipTop, int clipBottom) {
        MentorStatePacket s = MentorClient.state();
        yy = Ui.section(g, font, left, yy, right - left, "Parrains");
        if (s == null) {
            g.drawString(font, "(chargement...)", left, yy, Hud.TEXT_DARK, false);
            return yy + 10 + 6;
        }
        int w = right - left;

        // Current mentor + RDV buttons.
        if (s.mentor() != null) {
            Ui.row(g, left, yy, right, yy + 16, false, false, s.mentorOnline() ? ACCENT : Hud.TEXT_DARK);
            ChatStyle.drawFace(g, s.mentor(), left + 5, yy + 2, 12, 1.0f);
            g.drawString(font, mentorLine, left + 21, yy + 4, Hud.TEXT_WHITE, false);
            // Places the online dot 4 px past the end of the mentor line, which is drawn at left +
            // 21.
            int dx = left + 25 + font.width(mentorLine);
            g.drawString(font, "●", dx, yy + 4, s.mentorOnline() ? ONLINE : Hud.TEXT_DARK, false);
            Ui.badge(g, font, right - 2, yy + 3, linkBadge, ACCENT);
            yy += 18;
            g.drawString(font, "Rendez-vous :", left + 2, yy + 3, Hud.TEXT_GRAY, false);
            int bx = left + 4 + font.width("Rendez-vous :") + 2;
            for (int i = 0; i < RDV.length; i++) {
                // Each call returns the button's right edge, and 3 px are added as the gap. Each
                // button sends op 6 with the mentor's id and the minutes rdvMinutes() gives for
                // that index.
                bx = button(g, font, bx, yy, RDV[i], Ui.Kind.SECONDARY, mx, my, 6,
                        s.mentor(), rdvMinutes(i), clipTop, clipBottom) + 3;
            }
            yy += 17;
        }

        // Mentor feedback question.
        if (s.askJ7()) {
            g.drawString(font, "Ton parrain t'a-t-il aide ?", left + 2, yy + 3, Hud.TEXT_WHITE, false);
            int bx = left + 8 + font.width("Ton parrain t'a-t-il aide ?");
            bx = button(g, font, bx, yy, "👍 Oui", Ui.Kind.SUCCESS, mx, my, 7,
                    null, 1, clipTop, clipBottom) + 3;
            button(g, font, bx, yy, "Pas vraiment", Ui.Kind.SECONDARY, mx, my, 7,
                    null, 0, clipTop, clipBottom);
            yy += 17;
        }

        // Choice lines.
        if (!outgoingLine.isEmpty()) {
            g.drawString(font, Ui.ellipsize(font, outgoingLine, w - 70), left + 2, yy + 3, Hud.TEXT_GRAY, false);
            button(g, font, right - font.width("Annuler") - 14, yy, "Annuler", Ui.Kind.SECONDARY,
                    mx, my, 9, null, 0, clipTop, clipBottom);
            yy += 17;
        } else if (s.canChange()) {
            String label = s.mentor() == null ? "🤝 Choisir un parrain" : "Changer de parrain (1 fois)";
            button(g, font, left + 2, yy, label,
                    s.mentor() == null ? Ui.Kind.PRIMARY : Ui.Kind.SECONDARY,
                    mx, my, 8, null, 0, clipTop, clipBottom);
            yy += 17;
        }
        if (!meetingLine.isEmpty()) {
            g.drawString(font, Ui.ellipsize(font, meetingLine, w - 4), left + 2, yy, ACCENT, false);
            yy += 11;
        }
        // The loop is bounded by both the cached lines and the live list, so a packet that arrives
        // after begin() cannot index past either array.
        for (int i = 0; i < reqLines.length && i < s.incoming().size(); i++) {
            MentorStatePacket.Req r = s.incoming().get(i);
            Ui.row(g, left, yy, right, yy + 18, false, false, ACCENT);
            int rx = right - 4;
            int rw = font.width("Refuser") + 12;
            int aw = font.width("Accepter") + 12;
            // Positions are computed from the label widths in advance, because button() only
            // returns the next x to the right. "Refuser" ends 4 px inside the right edge, and
            // "Accepter" sits 3 px to its left. Both send the requester's id, with op 3 and op 2
            // respectively.
            button(g, font, rx - rw, yy + 2, "Refuser", Ui.Kind.DANGER,
                    mx, my, 3, r.id(), 0, clipTop, clipBottom);
            button(g, font, rx - rw - 3 - aw, yy + 2, "Accepter", Ui.Kind.SUCCESS,
                    mx, my, 2, r.id(), 0, clipTop, clipBottom);
            g.drawString(font, Ui.ellipsize(font, reqLines[i], w - rw - aw - 20), left + 6, yy + 5,
                    Hud.TEXT_WHITE, false);
            yy += 20;
        }

        // Registry line + the kid list (volunteer) or the way to join (everyone).
        if (s.registered()) {
            String q = "Quitter le registre";
            int qw = font.width(q) + 12;
            g.drawString(font, Ui.ellipsize(font, registryLine, w - qw - 8), left + 2, yy + 3, ONLINE, false);
            button(g, font, right - qw - 2, yy, q, Ui.Kind.SECONDARY, mx, my, 5,
                    null, 0, clipTop, clipBottom);
            yy += 17;
        } else if (blockLine.isEmpty()) {
            button(g, font, left + 2, yy, "Devenir parrain volontaire", Ui.Kind.SUCCESS,
                    mx, my, 4, null, 0, clipTop, clipBottom);
            yy += 16;
            g.drawString(font, Ui.ellipsize(font, "Les nouveaux pourront te choisir (3 filleuls actifs max). "
                    + "Recompenses cosmetiques.", w - 4), left + 2, yy, Hud.TEXT_DARK, false);
            yy += 11;
        } else {
            g.drawString(font, Ui.ellipsize(font, blockLine, w - 4), left + 2, yy, Hud.TEXT_DARK, false);
            yy += 11;
        }
        // Each mentee row has a fixed one-hour meeting button, sending op 6 with the mentee's id
        // and 60.
        for (int i = 0; i < kidLines.length && i < s.kids().size(); i++) {
            MentorStatePacket.Kid k = s.kids().get(i);
            Ui.row(g, left, yy, right, yy + 16, false, false, k.online() ? ACCENT : Hud.TEXT_DARK);
            ChatStyle.drawFace(g, k.id(), left + 5, yy + 2, 12, k.online() ? 1.0f : 0.55f);
            g.drawString(font, "●", left + 21, yy + 4, k.online() ? ONLINE : Hud.TEXT_DARK, false);
            String rdv = "Rdv dans 1 h";
            int rw = font.width(rdv) + 12;
            g.drawString(font, Ui.ellipsize(font, kidLines[i], w - rw - 40), left + 29, yy + 4, Hud.TEXT_WHITE, false);
            button(g, font, right - rw - 2, yy + 1, rdv, Ui.Kind.SECONDARY,
                    mx, my, 6, k.id(), 60, clipTop, clipBottom);
            yy += 18;
        }
        return yy + 6;
    }

    /** RDV button to minutes-from-now: 15 min / 1 h / tonight 21:00 Paris (or tomorrow). */
    private static int rdvMinutes(int i) {
        if (i == 0) {
            return 15;
        }
        if (i == 1) {
            return 60;
        }
        // For the evening option, the method computes the minutes until 21:00 in the Rituals.PARIS
        // zone. Example: at 20:30 it returns 30.
        LocalTime now = LocalTime.now(Rituals.PARIS);
        int m = 21 * 60 - (now.getHour() * 60 + now.getMinute());
        // An offset under 5 minutes moves to 21:00 the next day. At 20:58 the raw value is 2,
        // which becomes 1442, and at 22:00 the raw value is -60, which becomes 1380.
        return m < 5 ? m + 24 * 60 : m;
    }

    /** Hit-tests the last rendered block; fires the mentorship action. Returns consumed. */
    static boolean click(double mx, double my) {
        // The boxes come from the last rendered frame, and the first match wins. A miss returns
        // false so the caller can handle the click itself.
        for (int i = 0; i < hits; i++) {
            if (mx >= HX1[i] && mx <= HX2[i] && my >= HY1[i] && my <= HY2[i]) {
                MentorClient.send(HOP[i], HTARGET[i], HARG[i]);
                return true;
            }
        }
        return false;
    }
}
