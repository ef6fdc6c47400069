package com.solvinix.client;

import com.solvinix.client.live.EventLiveClient;

/**
 * Choix du volet du HUD à ouvrir, calculé depuis l'état des événements et une
 * intention de navigation temporaire.
 */
public final class HudGuide {
    private HudGuide() {}

    /** Page visée par la dernière intention : "", "agenda" ou "direct". */
    private static String target = "";
    /**
     * Expiry in epoch milliseconds; 0 means no valid hint.
     */
    private static long until;

    /** Retient une page visée, valable {@code seconds} secondes. */
    public static void set(String page, int seconds) {
        target = page == null ? "" : page;
        // Negative durations count as 0 and expire at once. The 1000L keeps the product from
        // overflowing int.
        until = System.currentTimeMillis() + Math.max(0, seconds) * 1000L;
    }

    /** Efface l'intention. */
    public static void clear() {
        target = "";
        until = 0;
    }

    /**
     * L'UNIQUE décision d'ouverture du HUD. En cours d'événement ou invité à
     * l'instant : direct. Sinon la page visée si l'intention est encore valable
     * et connue, et à défaut "" (aucune page imposée).
     */
    public static String pageFor(boolean freshInvite, boolean inEvent,
                                 String hinted, boolean hintValid) {
        if (freshInvite || inEvent) return "direct";
        // Any hint other than "agenda" or "direct" yields "", even when still valid.
        return hintValid && ("agenda".equals(hinted) || "direct".equals(hinted)) ? hinted : "";
    }

    public static boolean openGuided() {
        boolean valid = until > System.currentTimeMillis();
        String page = pageFor(
                com.solvinix.client.live.EventLiveClient.freshInvites() > 0,
                com.solvinix.client.live.EventLiveClient.in() != null,
                target, valid);
        // Cleared only when the hint itself chose the page. A "direct" forced by an event or
        // invite keeps the hint for a later opening.
        if (valid && !page.isEmpty() && page.equals(target)) clear(); // l'intention ne sert qu'une fois
        return open(page);
    }

    /** Ouvre la page demandée ; repli sur l'agenda si « En direct » est absente. */
    public static boolean open(String page) {
        if ("direct".equals(page)) {
            int p = com.solvinix.client.Hud.extraPage("\u2691 En direct");
            if (p >= 0) {
                com.solvinix.client.ClientRankData.openHudPage(p);
                return true;
            }
            // Falls through to the agenda test below.
            page = "agenda"; // page « En direct » absente : repli sur l'agenda
        }
        if ("agenda".equals(page)) {
            com.solvinix.client.ClientRankData.openHudPage(6); // page de l'agenda
            return true;
        }
        return false;
    }
}
