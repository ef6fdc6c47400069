package com.solvinix.client.live;

import com.solvinix.client.Hud;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Le point pulsant qui prévient qu'il y a quelque chose à voir dans le mode en
 * direct : une invitation à un évènement, un objet en consigne, un évènement
 * imminent.
 */
public final class AgendaBadge {

    private AgendaBadge() {}

    /** @param freshInvites invitations encore ouvertes ou à confirmer */
    public static String reason(int freshInvites, int consigne, int soon, String soonTitle) {
        // Only one reason is shown, in priority order: invitations, then items in storage, then an
        // upcoming event. Returns "" exactly when on() is false for the same counts.
        if (freshInvites > 0)
            return freshInvites > 1 ? freshInvites + " invitations a un event"
                    : "Invitation a un event : \u2691 En direct";
        if (consigne > 0)
            return consigne + " objet" + (consigne > 1 ? "s" : "") + " en consigne : \u2691 En direct";
        if (soon > 0)
            return "Bientot : " + (soonTitle == null || soonTitle.isEmpty() ? "un evenement ou tu viens" : soonTitle);
        return "";
    }

    public static boolean on(int freshInvites, int consigne, int soon) {
        return freshInvites > 0 || consigne > 0 || soon > 0;
    }

    /** État courant tiré du fil en direct. */
    public static boolean on() {
        return on(EventLiveClient.freshInvites(), EventLiveClient.consigne(), EventLiveClient.soon());
    }

    /** Le point pulsant, posé à l'angle (x, y). */
    public static void draw(GuiGraphics g, int x, int y) {
        // Pulses on a 1600 ms cycle: a is 0.5 at 0 ms, 1 at 400 ms and 0 at 1200 ms. It blends the
        // dot between its dark and light orange.
        float a = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() % 1600 / 1600.0 * Math.PI * 2));
        int c = Hud.blend(0xFFB0581A, 0xFFFFB46A, a);
        // These two dark fills, each one pixel wider on one axis, outline the 4x4 dot with its
        // corners cut.
        g.fill(x - 1, y, x + 5, y + 4, 0xFF1A1206);
        g.fill(x, y - 1, x + 4, y + 5, 0xFF1A1206);
        g.fill(x, y, x + 4, y + 4, c);
    }

    /** Le signal courant, tiré de la même source que le point. */
    public static String current() {
        return reason(EventLiveClient.freshInvites(), EventLiveClient.consigne(),
                EventLiveClient.soon(), EventLiveClient.soonTitle());
    }
}
