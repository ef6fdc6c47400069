package com.solvinix.client.carnet;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.TravelLogClient;
import com.solvinix.config.GradeDefinition;
import com.solvinix.config.ObjectiveDefinition;
import com.solvinix.data.Belvedere;
import com.solvinix.data.CurrentSize;
import com.solvinix.network.TravelLogSyncPacket;

import java.util.List;

/**
 * Texte d'aide "quand et comment creer le panorama", derive de l'objectif
 * {@code p4_belvedere}, du grade du joueur et de l'etat de son propre panorama.
 *
 * Toute la valeur vient de {@link ClientRankData} (grades, objectifs, grade du
 * joueur) et de {@link TravelLogClient} (panorama propre, taille actuelle).
 */
public final class BelvedereHelp {

    private BelvedereHelp() {}

    // Cache : les textes ne sont reconstruits que si une des entrees change
    // (listes et panorama compares par instance).
    private static List<GradeDefinition> kGrades;
    private static List<ObjectiveDefinition> kObjs;
    private static TravelLogSyncPacket.BelvedereView kOwn;
    private static int kGi = Integer.MIN_VALUE;
    // flags : bit0 = objectif valide, bit1 = rem > 0 (validation en cours), bit2 = rem >= 0
    private static int kFlags = -1;
    // Version des donnees du carnet de voyage.
    private static int kTravel = -1;
    private static String when = "";
    private static String current = "";

    /** Quand (et comment) creer le panorama — tient compte du grade du joueur. */
    public static String when() {
        refresh();
        return when;
    }

    /** Les tailles du panorama avec le grade actuel et au grade suivant. */
    public static String currentSizes() {
        refresh();
        return current;
    }

    private static void refresh() {
        List<GradeDefinition> grades = ClientRankData.getGrades();
        List<ObjectiveDefinition> objs = ClientRankData.getObjectives();
        int gi = ClientRankData.getGradeIndex();
        TravelLogSyncPacket.BelvedereView own = TravelLogClient.ownBelvedere();
        int travel = TravelLogClient.version();
        long rem = ClientRankData.getOwnSubmissionRemaining("p4_belvedere");
        // Bit 2 is never passed to build. It only forces a rebuild when rem crosses zero.
        int flags = (ClientRankData.isObjectiveValidated("p4_belvedere") ? 1 : 0)
                | (rem > 0 ? 2 : 0) | (rem >= 0 ? 4 : 0);
        // Lists and the panorama are compared by reference, so only a new instance triggers a
        // rebuild. Content changed in place does not.
        if (grades == kGrades && objs == kObjs && gi == kGi && own == kOwn
                && flags == kFlags && travel == kTravel) return;
        kGrades = grades;
        kObjs = objs;
        kGi = gi;
        kOwn = own;
        kFlags = flags;
        kTravel = travel;
        when = build(grades, objs, gi, own, (flags & 1) != 0, (flags & 2) != 0);
        // buildCurrent reads TravelLogClient itself, but it is rebuilt only when one of the keys
        // above changes.
        current = buildCurrent();
    }

    private static String build(List<GradeDefinition> grades, List<ObjectiveDefinition> objs, int gi,
                                TravelLogSyncPacket.BelvedereView own,
                                boolean objValidated, boolean calling) {
        Belvedere.Status st = own != null ? Belvedere.Status.byName(own.status()) : null;
        // A validated panorama takes priority over every other case, including empty grade or
        // objective lists.
        if (st == Belvedere.Status.VALIDATED)
            return "Ton panorama est valide : les voyageurs peuvent venir le tamponner.";

        if (grades.isEmpty() || objs.isEmpty())
            return "Tu peux le creer quand tu veux ; les joueurs le valident ensuite sur l'objectif de grade.";

        ObjectiveDefinition bel = null;
        for (ObjectiveDefinition o : objs)
            if ("p4_belvedere".equals(o.id())) { bel = o; break; }
        if (bel == null)
            return own == null
                    ? "Tu peux le creer des maintenant ; sur ce serveur, c'est le staff qui le valide."
                    : "En attente : sur ce serveur, c'est le staff qui le valide.";
        if (objValidated)
            return own == null
                    ? "Objectif deja valide : tu peux en recreer un, le staff le validera."
                    : "Objectif deja valide : ce panorama-ci sera valide par le staff.";

        int at = -1;
        for (int i = 0; i < grades.size(); i++)
            if (grades.get(i).id().equals(bel.gradeId())) { at = i; break; }
        if (at < 0)
            return "Tu peux le creer quand tu veux ; les joueurs le valident ensuite sur l'objectif de grade.";

        String grade = grades.get(at).displayName();
        // This counts the grades strictly between the player's grade and the objective's grade.
        // Example: objective at index 5 and player at 2 gives 2. Zero means the objective's grade
        // is the next one.
        int ahead = at - gi - 1;
        if (ahead > 0) {
            String left = " (encore " + ahead + (ahead > 1 ? " grades" : " grade") + " avant l'appel).";
            return own == null
                    ? "Tu peux le creer des maintenant ; il sera valide par les joueurs a l'objectif du grade " + grade + left
                    : "Il est pret : il sera valide par les joueurs a l'objectif du grade " + grade + left;
        }

        // at <= gi means the player has already reached the objective's grade, so the objective
        // only counts as a bonus.
        boolean bonus = at <= gi;
        if (own == null)
            return bonus
                    ? "Bonus : ton grade " + grade + " est passe, tu peux toujours en creer un"
                      + " (valide par les joueurs, sans changer de grade)."
                    : "C'est ton prochain objectif (grade " + grade + ") : cree-le puis clique « Appeler »"
                      + " sur l'objectif.";
        String where = bonus ? "l'objectif bonus" : "l'objectif du grade " + grade;
        // An ongoing validation takes priority over a REJECTED status.
        if (calling) return "Validation en cours : les joueurs viennent le juger sur place.";
        if (st == Belvedere.Status.REJECTED) return "Refuse : ameliore-le puis relance « Appeler » sur " + where + ".";
        return "Il est pret : clique « Appeler » sur " + where + " pour faire venir les validateurs.";
    }

    /** Taille actuelle du panorama du joueur et sa croissance au grade suivant (vide si inconnue). */
    private static String buildCurrent() {
        CurrentSize now = TravelLogClient.tierNow();
        if (now == null) return "";
        CurrentSize next = TravelLogClient.tierNext();
        String s = "Avec ton grade : " + now.describe();
        if (next != null) {
            String g = TravelLogClient.tierNextGrade();
            // An empty grade name is shown as "suivant".
            s += " ; au grade " + (g.isEmpty() ? "suivant" : g) + " : " + now.growthTo(next);
        }
        return s + ".";
    }
}
