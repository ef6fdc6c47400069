package com.solvinix.client.town;

import net.minecraft.Util;

/**
 * Retient brievement une demande d'ouverture du formulaire jumeau d'un bourg, pour que le registre l'honore
 * a son ouverture suivante et pas longtemps apres.
 */
public final class TwinRequestNav {

    private TwinRequestNav() {
    }

    /** Ordre en attente : le bourg dont le formulaire jumeau est demande, et quand il l'a ete. */
    private static int pendingBourg = Integer.MIN_VALUE;
    private static long pendingAt;

    /** Ouvre le registre sur le formulaire jumeau de ce bourg. */
    public static void openTwinPage(int bourgId) {
        // The order is recorded before open is called, so it is already in place when the register
        // opens.
        pendingBourg = bourgId;
        pendingAt = Util.getMillis();
        TownRegisterClient.open(bourgId, 3, -1, true);
    }

    /** Consomme l'ordre s'il vaut pour ce bourg et date de moins de 10 s. */
    static boolean takeTwinPage(int bourgId) {
        // The order is one-shot and is cleared only on success. A stale or other-bourg order is
        // refused but left in place.
        if (pendingBourg != bourgId || Util.getMillis() - pendingAt > 10_000L) return false;
        pendingBourg = Integer.MIN_VALUE;
        return true;
    }
}
