package com.solvinix.client;

/**
 * Capacités staff reçues du serveur par packet (jamais recalculées côté client).
 *
 * <p>Chaque capacité est un drapeau indépendant ; l'UI qui la consomme ne dépend que d'elle.
 */
public final class StaffCaps {

    private StaffCaps() {}

    private static boolean received = false;
    private static boolean manageEvents, refund, ban, pardon, happeningsAuto, admin, panel;
    /**
     * Stays -1 until set() supplies a value.
     */
    private static int rewardRepMax = -1;
    private static int rewardCivMax = -1;

    /** Vrai quand le joueur local est en vanish. */
    private static boolean vanished = false;

    /**
     * Bits 0x01 to 0x40 map to the seven flags in declaration order, and higher bits are ignored.
     * Flags 0x05 grant manageEvents and ban.
     */
    public static void set(int flags, int repMax, int civMax) {
        manageEvents = (flags & 0x01) != 0;
        refund = (flags & 0x02) != 0;
        ban = (flags & 0x04) != 0;
        pardon = (flags & 0x08) != 0;
        happeningsAuto = (flags & 0x10) != 0;
        admin = (flags & 0x20) != 0;
        panel = (flags & 0x40) != 0;
        rewardRepMax = repMax;
        rewardCivMax = civMax;
        received = true;
    }

    /** Déconnexion : la prochaine session ne doit pas hériter des droits du staff précédent. */
    public static void reset() {
        set(0, -1, -1);
        // set() marks the caps as received, so this line must come after it.
        received = false;
        // Vanish is not part of the flags, so it is cleared separately.
        vanished = false;
    }

    public static void setVanished(boolean v) {
        vanished = v;
    }

    public static boolean vanished() {
        return vanished;
    }

    /** Faux tant que le packet n'a pas été reçu. */
    public static boolean received() {
        return received;
    }

    public static boolean canManageEvents() {
        return manageEvents;
    }

    public static boolean canRefund() {
        return refund;
    }

    public static boolean canBan() {
        return ban;
    }

    public static boolean canPardon() {
        return pardon;
    }

    public static boolean happeningsAuto() {
        return happeningsAuto;
    }

    public static boolean isAdmin() {
        return admin;
    }

    public static boolean canOpenPanel() {
        return panel;
    }

    /** Plafond de réputation que ce staff peut attribuer (-1 tant qu'inconnu). */
    public static int rewardReputationMax() {
        return rewardRepMax;
    }

    public static int rewardCivismeMax() {
        return rewardCivMax;
    }
}
