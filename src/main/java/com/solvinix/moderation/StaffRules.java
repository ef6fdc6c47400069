package com.solvinix.moderation;

import com.solvinix.data.StaffRank;

/**
 * Pure rules of the staff panel. Each method returns a human-readable
 * refusal (for the screen status line) or {@code null} when allowed.
 */
public final class StaffRules {
    public static final int OWNER = 5;
    public static final int EDIT = 3;
    public static final int FOUNDER = 4;

    private StaffRules() {}

    // The editable permission nodes (order to match NODE_LABELS).
    public static final String[] NODES = {
            "ranks.mod.panel", "ranks.mod.history", "ranks.mod.journal", "ranks.mod.journal.pm",
            "ranks.mod.notes", "ranks.mod.audit",
            "ranks.mod.tp", "ranks.mod.tphere", "ranks.mod.homes", "ranks.mod.homes.delete",
            "ranks.mod.invsee", "ranks.mod.invsee.edit", "ranks.mod.enderchest", "ranks.mod.enderchest.edit", "ranks.mod.refund",
            "ranks.mod.vanish", "ranks.mod.vanish.see",
            "ranks.mod.warn", "ranks.mod.mute", "ranks.mod.kick",
            "ranks.mod.tempban", "ranks.mod.ban", "ranks.mod.pardon",
            "ranks.mod.civisme", "ranks.mod.reputation", "ranks.event.manage"
    };

    /** Index of `node` in {@link #NODES}, or -1. */
    public static int nodeIndex(String node) {
        // Linear scan; an unknown node, or null, gives -1.
        for (int i = 0; i < NODES.length; i++) if (NODES[i].equals(node)) return i;
        return -1;
    }

    /**
     * Paired with NODES by index, so both arrays keep the same length and order. A new node needs
     * its label at the same position.
     */
    public static final String[] NODE_LABELS = {
            "Panneau staff (liste)", "Fiche joueur / casier", "Journal chat + commandes",
            "Journal messages prives", "Notes staff", "Journal des actions staff",
            "Se teleporter au joueur", "Amener le joueur", "Voir ses homes", "Supprimer ses homes",
            "Voir l'inventaire", "Modifier l'inventaire", "Voir l'ender chest", "Modifier l'ender chest",
            "Rembourser une mort", "Vanish", "Voir les joueurs en vanish",
            "Avertir", "Rendre muet", "Expulser", "Bannir temporairement", "Bannir definitivement",
            "Lever une sanction", "Modifier le civisme", "Modifier la reputation",
            "Gerer les events"
    };

    /** Staff roles, most powerful first. */
    public static final StaffRank[] ROLES = {
            StaffRank.FONDATEUR, StaffRank.DEVELOPPEUR, StaffRank.ADMIN,
            StaffRank.MODERATEUR, StaffRank.HELPER, StaffRank.BUILDER
    };

    public static final String HONORARY_NO_NODE = "Role honorifique : aucune permission";

    /** Any staff level (>= 1) may view the panel. */
    public static boolean canView(int level) { return level >= 1; }

    /** Grade create/edit/delete: level 3 and above. */
    public static String gradesRefusal(int level) {
        // Level 3 and up may edit grades; the returned text is the refusal and null means allowed.
        return level >= 3 ? null
                : "Lecture seule : reserve aux Administrateurs, Developpeurs et au Fondateur";
    }

    /** Reward admin-commands: Fondateur only (level 4 and above). */
    public static String rewardsRefusal(int level) {
        return level >= 4 ? null : "Commandes console : modifiables par le Fondateur uniquement";
    }

    /** Editing a role: level >= 3, and level >= 4 for roles of founder authority. */
    public static String roleRefusal(int level, StaffRank role) {
        // NONE counts as unknown, so it is refused before any level check.
        if (role == null || role == StaffRank.NONE) return "Role inconnu";
        if (level < 3) return "Lecture seule : reserve aux Administrateurs, Developpeurs et au Fondateur";
        // Roles of authority 4 or more are editable only at level 4; a level-3 actor is refused
        // here.
        if (role.authority() >= 4 && level < 4) return "Seul le Fondateur peut modifier le role Fondateur";
        return null;
    }

    /**
     * Toggling a permission node for a role. Honorary roles carry no
     * permission at all. For real roles the actor cannot grant what it
     * does not itself hold (level 4 and above exempt).
     */
    public static String nodeRefusal(int level, StaffRank role, boolean actorHolds) {
        String roleErr = roleRefusal(level, role);
        if (roleErr != null) return roleErr;
        // Runs after the role check, so a read-only actor gets the read-only message rather than
        // the honorary one.
        if (role.isHonorary()) return HONORARY_NO_NODE;
        // At level 4 and above a node may be granted even when the actor lacks it.
        if (!actorHolds && level < 4) return "Tu ne peux pas donner une permission que tu n'as pas";
        return null;
    }

    /**
     * Moving a member from one role to another ({@code level} = the actor's
     * authority). Below level 3 the panel is read-only; founder changes need
     * level 4, and removing the last founder needs level 5.
     */
    public static String memberRefusal(int level, boolean self, StaffRank from, StaffRank to, int founders) {
        // Null is treated as NONE so the comparisons and authority() calls below never see null.
        if (from == null) from = StaffRank.NONE;
        if (to == null) to = StaffRank.NONE;
        if (level < 3) return "Lecture seule : reserve aux Administrateurs, Developpeurs et au Fondateur";
        // Checked before the self rule, so a no-op move is always reported as a duplicate.
        if (from == to) return "Ce joueur a deja ce role";
        // Changing one's own role needs level 5, above the founder's 4.
        if (self && level < 5) return "Tu ne peux pas changer ton propre role";
        boolean founderInvolved = from == StaffRank.FONDATEUR || to == StaffRank.FONDATEUR;
        if (founderInvolved && level < 4) return "Seul un Fondateur peut nommer ou retirer un Fondateur";
        // founders is the count before the move; 1 or less means this is the last founder, and
        // only level 5 may remove it.
        if (from == StaffRank.FONDATEUR && founders <= 1 && level < 5)
            return "C'est le dernier Fondateur : seule la console peut le retirer";
        // Moving someone out of a role of authority 3 or more needs level 4.
        if (from.authority() >= 3 && level < 4) // touching a PEER (admin/dev): founders only
            return "Seul un Fondateur peut retirer ou changer un " + from.getDisplayName();
        // No role above the actor's own level; for example, level 3 cannot give an authority-4
        // role.
        if (to.authority() > level) return "Tu ne peux pas donner un role au-dessus du tien";
        // Together with the line above, a level-3 actor can only assign roles of authority below
        // 3.
        if (to.authority() >= 3 && level < 4) return "Seul un Fondateur peut nommer un " + to.getDisplayName();
        return null;
    }

    /**
     * Grade deletion guard. The starting grade and the two grades the
     * code references by id can never be removed.
     */
    public static String protectedGrade(String id, String firstId) {
        // A null id is not guarded; a null firstId just never matches.
        if (id == null) return null;
        if (id.equals(firstId)) return "Grade de depart (nouveaux joueurs, didacticiel) : ni supprime ni deplace";
        if ("echoue".equals(id)) return "Utilise par le code (mat du camp, cohortes) : non supprimable";
        if ("rescape".equals(id)) return "Utilise par le code (premiers pas, parrainage, cohortes) : non supprimable";
        return null;
    }
}
