package com.solvinix.moderation;

import com.solvinix.Ranks;
import com.solvinix.data.PlayerRankData;
import com.solvinix.data.RanksDatabase;
import com.solvinix.data.StaffRank;
import com.solvinix.permission.RanksPermissionHandler;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Droits granulaires du staff.
 *
 * <p><b>Base</b> : op vanilla (niveau 2+). <b>Surcouche</b> : les droits accordes au grade
 * staff du joueur, par cle de permission.
 */
public final class StaffPerms {

    private StaffPerms() {}

    public static final String PANEL = "ranks.mod.panel";
    public static final String HISTORY = "ranks.mod.history";
    /** Journal d'audit (lecture). */
    public static final String JOURNAL = "ranks.mod.journal";
    /** Messages prives du joueur dans le journal. */
    public static final String JOURNAL_PM = "ranks.mod.journal.pm";
    /** Notes privees d'un dossier joueur. */
    public static final String NOTES = "ranks.mod.notes";
    /** Audit du staff. */
    public static final String AUDIT = "ranks.mod.audit";
    public static final String TP = "ranks.mod.tp";
    public static final String TP_HERE = "ranks.mod.tphere";
    /** Voir les homes d'un joueur. */
    public static final String HOMES = "ranks.mod.homes";
    /** Supprimer un home d'un joueur. */
    public static final String HOMES_DELETE = "ranks.mod.homes.delete";
    public static final String INVSEE = "ranks.mod.invsee";
    /** Modifier l'inventaire d'un joueur. */
    public static final String INVSEE_EDIT = "ranks.mod.invsee.edit";
    /** Voir l'enderchest d'un joueur. */
    public static final String ENDERCHEST = "ranks.mod.enderchest";
    /** Modifier l'enderchest d'un joueur. */
    public static final String ENDERCHEST_EDIT = "ranks.mod.enderchest.edit";
    /** Remboursement. */
    public static final String REFUND = "ranks.mod.refund";
    /** S'effacer de la liste des joueurs visibles. */
    public static final String VANISH = "ranks.mod.vanish";
    /** Voir les joueurs effaces. */
    public static final String VANISH_SEE = "ranks.mod.vanish.see";
    public static final String WARN = "ranks.mod.warn";
    public static final String MUTE = "ranks.mod.mute";
    /** Expulsion immediate. */
    public static final String KICK = "ranks.mod.kick";
    public static final String TEMPBAN = "ranks.mod.tempban";
    public static final String BAN = "ranks.mod.ban";
    public static final String PARDON = "ranks.mod.pardon";
    /** Ajuster le score de civisme d'un joueur. */
    public static final String CIVISME = "ranks.mod.civisme";
    /** Acces a l'onglet Reputation du panneau staff. */
    public static final String REPUTATION = "ranks.mod.reputation";

    /** Droits des events. */
    public static final String EVENT_MANAGE = "ranks.event.manage";
    public static final String EVENT_HOST = "ranks.event.host";
    public static final String EVENT_WARP = "ranks.event.warp";

    /** Op vanilla (niveau 2+) ou droit accorde par le grade staff du joueur. */
    public static boolean can(ServerPlayer p, String node) {
        // An op at level 2 or higher gets every node. Role grants are consulted only for non-ops,
        // and a null player gets nothing.
        return p != null && (p.hasPermissions(2) || RanksPermissionHandler.staffGrants(p, node));
    }

    public static boolean isAdmin(ServerPlayer p) {
        if (p == null) return false;
        // Only level 4 bypasses the rank here. A level 2 op still needs an ADMIN-or-higher rank,
        // unlike in can.
        if (p.hasPermissions(4)) return true;
        // Loads the profile from the database on every call.
        return rankOf(p.getUUID()).authority() >= StaffRank.ADMIN.authority();
    }

    /** Grade staff du profil (charge depuis la base, meme hors ligne) ; NONE a defaut. */
    public static StaffRank rankOf(UUID uuid) {
        RanksDatabase db = Ranks.getDatabase();
        // A null database or UUID gives NONE rather than failing.
        if (db == null || uuid == null) return StaffRank.NONE;
        PlayerRankData d = db.loadOffline(uuid);
        return d != null ? d.getStaffRank() : StaffRank.NONE;
    }

    /**
     * Palier d'autorite d'un joueur, base sur son grade staff effectif.
     * Charge le profil : a n'appeler qu'a l'action.
     */
    public static int level(ServerPlayer p) {
        // A null player has authority 0.
        if (p == null) return 0;
        // Op niveau 4 : autorite pleine, quel que soit le grade
        if (p.hasPermissions(4)) return 5;
        int r = rankOf(p.getUUID()).authority();
        // Op niveau 2 : au moins le palier ADMIN, jamais rabaisse sous son grade
        if (p.hasPermissions(2)) r = Math.max(r, StaffRank.ADMIN.authority());
        return r;
    }

    /** Palier de l'auteur enregistre d'une entree ; auteur inconnu (null) = palier ADMIN. */
    public static int levelOf(UUID author) {
        // An entry with no recorded author is treated as ADMIN authority.
        if (author == null) return StaffRank.ADMIN.authority();
        return rankOf(author).authority();
    }
}
