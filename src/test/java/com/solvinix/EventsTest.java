/*
 * Plays event and ritual features through Session.run logs, clicks on staff screens, and packets
 * sent as if from a client. both puts Alice as op and Bob as a plain player at the head of a
 * script. Tests that depend on a clean host or inventory join fresh players, because other tests
 * leave events running and players holding items. Rally tests send edit and start packets through
 * Session.fromClientOf instead of clicking, and the second one deletes its course at the end.
 */
package com.solvinix;

import com.solvinix.client.live.EventLiveClient;
import com.solvinix.network.EditRallyCoursePacket;
import com.solvinix.network.StartRallyPacket;
import host.Session;
import org.junit.jupiter.api.Test;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Events and rituals: agenda events, happenings, community goals, live events, rendez-vous, chapters. */
class EventsTest {

    /**
     * Two slots are reserved for the joins, and the caller's lines follow in their original order.
     */
    private static String both(String... lines) {
        String[] all = new String[lines.length + 2];
        all[0] = "join Alice op";
        all[1] = "join Bob";
        System.arraycopy(lines, 0, all, 2, lines.length);
        return Session.run(all);
    }

    @Test
    void anEventIsCreatedShownInTheAgendaVisitedAndDeleted() {
        // Bob is first moved to 40 −60 40 so the event teleport has somewhere to take him from.
        String out = both("Alice: /event create Fete du village", "tp Bob 40 -60 40",
                "Bob: /event tp Fete du village", "Alice: /rank agenda", "tick 5", "screen");
        // the agenda lists the events other tests left running too: scrolled down until it draws this one
        for (int i = 0; i < 20 && !Pattern.compile("text \\d+,\\d+: Fete du village").matcher(out).find(); i++)
            out += Session.run("scroll 240 180 -3", "screen");
        // This output is kept apart so the checks below read only what follows the delete.
        String list = Session.run("Alice: /event delete Fete du village", "Alice: /event list");
        out += list;
        assertTrue(out.contains("[Alice] Evenement cree : Fete du village (actif 24h"), out);
        assertTrue(out.contains("[Bob] [Ranks] Teleporte a l'evenement Fete du village"), out);
        assertTrue(Pattern.compile("text \\d+,\\d+: Fete du village").matcher(out).find(), out);
        assertTrue(out.contains("[Alice] Evenement supprime : Fete du village"), out);
        // gone from the list, whatever events other tests left running
        assertTrue(list.contains("[Alice] Aucun evenement.") || list.contains("[Alice] --- Evenements ---"), list);
        assertFalse(list.contains("• Fete du village"), list);
    }

    @Test
    void eventCommandsRefuseNonStaffUnknownEventsAndUnknownStats() {
        // Bob is not staff, "Nulle part" names no event, and vol_plane is no known stat.
        String out = both("Bob: /event create Pirate", "Bob: /event tp Nulle part",
                "Alice: /event goal stat vol_plane 10 7 Planeurs");
        assertFalse(out.contains("Evenement cree : Pirate"), out);
        assertTrue(out.contains("[Bob] Evenement introuvable."), out);
        assertTrue(out.contains("[Alice] Stat inconnue : vol_plane"), out);
    }

    @Test
    void aCommunityGoalCountsOnlyWhatIsDoneAfterItsCreation() {
        // Bob's first break comes before the goal exists and is not counted. The two breaks after
        // it are, so the goal reads 2 of 4, which is 50 %.
        String out = both("break Bob 9 -61 9", "Alice: /event goal stat blocks_broken 4 7 Mineurs",
                "break Bob 5 -61 5", "break Bob 6 -61 5", "tick 1200", "Alice: /event goal list");
        assertTrue(out.contains("Objectif communautaire cree : Mineurs (stat_sum/blocks_broken, cible 4, 7j)"), out);
        assertTrue(out.contains("Mineurs  2/4 (50%)"), out);
    }

    @Test
    void staffForcesAHappeningFromTheAgenda() {
        // Clicks the happening button at 374 58 and then the cache entry at 360 102.
        String out = both("Alice: /rank agenda", "tick 5", "screen", "click 374 58", "screen",
                "click 360 102", "tick 40", "screen", "Alice: /event list");
        assertTrue(out.contains("Cache (auto off)"), out);
        assertTrue(out.contains("[Alice] • Cache de ravitaillement [active]"), out);
        assertTrue(out.contains("✔ Happening lance."), out);
    }

    @Test
    void aPlayerJoinsALiveEventChatsAndGetsHisThingsBack() throws Exception {
        // a host and a player of this test's own: other tests leave Alice hosting an event and Bob with things
        String out = Session.run("join Ida op", "join Ned", "give Ned minecraft:diamond 5", "tp Ida 300 -60 300",
                "Ida: /rank event warp set arene 20", "tp Ida 100 -60 100", "Ida: /rank event lancer arene tous Bienvenue",
                "Ida: /rank event liste", "Ned: /rank event rejoindre");
        assertTrue(out.contains("[Ned] ⚑ Event » Ida t'invite a « arene »"), out);
        // The five diamonds given to Ned count as 1 item.
        assertTrue(out.contains("Ton inventaire sera mis de cote (1 objets"), out);
        Matcher id = Pattern.compile("» (\\w{4}) « arene »").matcher(out);
        assertTrue(id.find(), out);
        // Joining with the id and "confirmer" starts the group countdown.
        out = Session.run("Ned: /rank event rejoindre " + id.group(1) + " confirmer");
        Matcher wait = Pattern.compile("Depart groupe dans (\\d+) s").matcher(out);
        assertTrue(wait.find(), out);
        // Sleeps the countdown's seconds plus half a second, so the group has left before chat and
        // the end are sent.
        Thread.sleep(Integer.parseInt(wait.group(1)) * 1000L + 500);
        out = Session.run("tick 20", "Ned: /rank event dire salut", "Ida: /rank event fin Merci", "tick 20",
                "Ned: /event badges");
        assertTrue(out.contains("[Ned] ⚑ Event » Bienvenue a « arene » !"), out);
        assertTrue(out.contains("[Ida] [⚑ arene] Ned : salut"), out);
        assertTrue(out.contains("1 objets rendus"), out);
        assertTrue(out.contains("[Ned] ✦ Participant d'event ×1"), out);
    }

    /** Vic's inventory, put aside for the event, stays aside over a logout; the event ends while he is away: back at his login. */
    @Test
    void anEventStashIsKeptOverALogoutAndGivenBackAtTheNextLogin() {
        // Same setup as the live event test, with its own host and player, the warp "quai" and
        // four emeralds.
        String out = Session.run("join Uma op", "join Vic", "give Vic minecraft:emerald 4", "tp Uma 400 -60 400",
                "Uma: /rank event warp set quai 20", "tp Uma 150 -60 150", "Uma: /rank event lancer quai tous Salut", "Uma: /rank event liste",
                "Vic: /rank event rejoindre");
        Matcher id = Pattern.compile("» (\\w{4}) « quai »").matcher(out);
        assertTrue(id.find(), out);
        out = Session.run("Vic: /rank event rejoindre " + id.group(1) + " confirmer");
        // the group leaves after a wall-clock countdown: paused in steps until Vic is there (at most 30 s)
        for (int i = 0; i < 60 && !out.contains("[Vic] ⚑ Event » Bienvenue a « quai » !"); i++) out += Session.pause(500);
        // Logging out and back in while the event runs must keep him in it.
        out += Session.run("leave Vic", "join Vic");
        assertTrue(out.contains("[Vic] ⚑ Event » Tu es toujours dans « quai »."), out);
        // The event ends while Vic is logged out, so the return and the items come at this login.
        out = Session.run("leave Vic", "Uma: /rank event fin Merci", "join Vic");
        assertTrue(out.contains("[Vic] ⚑ Event » L'event s'est termine pendant ton absence : Retour a ta position, 1 objets rendus."), out);
    }

    @Test
    void theStaffPanelsVerbsRunWhereTheyAreSent() {
        // each verb as the staff panels send it (action "cmd"), run under the path uiPath gives it
        String out = both("Alice: /staff event lieu definir fort 20", "Alice: /staff event lancer fort tous");
        // Each verb is sent through EventLiveClient.cmd and then given one tick. Bob is in no
        // event, so the verbs aimed at him get the "no event" and "nothing put aside" replies.
        for (String c : new String[]{"inviter Bob", "portes fermer", "annonce Bonjour", "equipes 2", "gagnant Bob",
                "cosmetiques masquer", "reserve on", "retirer Bob", "rappeler Bob", "role Bob rouge", "consigne voir Bob",
                "consigne rendre Bob", "warp list", "warp equipe fort rouge"}) {
            EventLiveClient.cmd(c);
            out += Session.run("tick");
        }
        // None of the verbs may fail to parse under the path it is sent to.
        assertFalse(out.contains("Incorrect argument"), out);
        assertTrue(out.contains("[Alice] ⚑ Event » 1 invitation(s) envoyee(s)."), out);
        assertTrue(out.contains("[Alice] ⚑ Event » Podium enregistre : Bob (annonce a la fin)"), out);
        assertTrue(out.contains("[Alice] ⚑ Event » Zone reservee aux participants."), out);
        assertTrue(out.contains("[Alice] ⚑ Event » Ce joueur n'est dans aucun event."), out);
        assertTrue(out.contains("[Alice] ⚑ Event » Rien de mis de cote pour Bob."), out);
        assertTrue(out.contains("[Alice] ⚑ Event » Etat de Bob : none → traite."), out);
        assertTrue(out.contains("[Alice]    • fort (fort) · Overworld"), out);
        assertTrue(out.contains("[Alice] ⚑ Event » Point de l'equipe rouge pose sur « fort »."), out);
    }

    @Test
    void ritualsVeilleesGazetteAndTheirGates() {
        // Bob has no village, so his veillées and his fair hosting are refused. Alice's are
        // accepted. Bob's gazette proposal is chosen and published by Alice, and Alice is then
        // checked against the Soir's reputation gate.
        String out = both("Bob: /rdv veillees 2", "Alice: /rdv veillees 2", "Bob: /foire accueillir",
                "Bob: /gazette proposer Bravo a tous", "Alice: /gazette choisir 1", "Alice: /gazette publier",
                "Bob: /gazette archives", "Alice: /soiree", "screen");
        assertFalse(out.contains("[Bob] [Rendez-vous] 2 Veillee"), out);
        assertTrue(out.contains("[Alice] [Rendez-vous] 2 Veillee(s) programmee(s) ici"), out);
        assertTrue(out.contains("[Bob] [Rendez-vous] Il faut etre proprietaire d'un village"), out);
        assertTrue(out.contains("[Alice] [Rendez-vous] Gazette n°1 publiee"), out);
        assertTrue(out.contains("[Bob] [Rendez-vous] Archives de la Gazette : [n°1]"), out);
        // The Soir needs 250 reputation and Alice has 100.
        assertTrue(out.contains("Il faut 250 de reputation pour organiser un Soir (tu as 100)."), out);
    }

    @Test
    void aTooLongGazetteWordStaysInItsBoxOnEnter() {
        // Opens the gazette box at 310 59, focuses the field at 100 122 and types 92 characters
        // into an 80-character box before pressing Enter.
        String out = both("Alice: /rank agenda", "tick 5", "click 310 59", "tick 3", "click 100 122",
                "type Un mot bien trop long pour la Gazette de cette semaine, ecrit sans faire attention au compte",
                "press ENTER", "tick 2", "screen", "close");
        // The counter shows the overflow, and Enter gives no "Trop long" refusal.
        assertTrue(out.contains("92 / 80"), out);
        assertFalse(out.contains("Trop long"), out);
    }

    @Test
    void aChapterIsStartedFollowedAndAMarkerPlaced() {
        String out = both("Bob: /chapitre start", "Bob: /chapitre", "Alice: /chapitre start", "Bob: /chapitre",
                "Alice: /rank admin event marqueur poser Foire", "Alice: /rank admin event marqueur vider");
        assertTrue(out.contains("[Bob] Aucun chapitre en cours."), out);
        assertTrue(out.contains("[Alice] [Chapitre] Le Chapitre I « Les Naufrages du ciel » commence."), out);
        assertTrue(out.contains("[Bob] ⚑ Chapitre I « Les Naufrages du ciel » · Acte I : Les debris"), out);
        assertTrue(out.contains("[Alice] Marqueur « Foire » pose en "), out);
    }

    @Test
    void staffBuildsARallyAndTheFirstToReachTheFinishWins() {
        // The rally "Tour du lac" is built by clicks, with a point added at 0 −60 0 and another at
        // 30 −60 0. Bob is then moved onto each point in turn, 40 ticks apart.
        String out = both("tp Alice 0 -60 0", "Alice: /rank agenda", "tick 5", "screen", "click 352 58", "tick 5",
                "screen", "click 100 48", "type Tour du lac", "click 390 47", "tick 5", "screen", "click 375 82",
                "tick 5", "screen", "click 150 163", "tick 5", "tp Alice 30 -60 0", "screen", "click 150 163",
                "tick 5", "screen", "click 100 212", "tick 45", "tp Bob 0 -60 0", "tick 40", "tp Bob 30 -60 0",
                "tick 40", "Bob: /event badges");
        // The second point is listed as the finish at 30, −60, 0.
        assertTrue(out.contains("2. Arrivee  —  30, -60, 0"), out);
        assertTrue(out.contains("[Bob] ✦ As du Rallye ×1"), out);
    }

    /** Staff removes the finish of a running rally: Rex, at the new last point, wins instead of the rally stalling. */
    @Test
    void aRallyWhoseFinishIsRemovedWhileRunningEndsAtItsNewLastPoint() {
        UUID course = UUID.randomUUID();
        // Rex joins as a third player.
        both("join Rex", "tp Alice 600 -60 600");
        Session.fromClientOf("Alice", new EditRallyCoursePacket(EditRallyCoursePacket.CREATE, course, "Boucle", 0, 0));
        // Points at x 600, 640 and 680 become indexes 0, 1 and 2, the last one the finish.
        for (int x : new int[] {600, 640, 680}) {
            Session.run("tp Alice " + x + " -60 600");
            Session.fromClientOf("Alice", new EditRallyCoursePacket(EditRallyCoursePacket.ADD_WAYPOINT, course, "", 0, 0));
        }
        Session.fromClientOf("Alice", new StartRallyPacket(course, 0L, 20, 15));
        // Alice is moved off the course to 600 −60 700. Rex reaches points 0 and 1 but not 680.
        Session.run("tp Alice 600 -60 700", "tick 45", "tp Rex 600 -60 600", "tick 40", "tp Rex 640 -60 600", "tick 40");
        // Removing index 2, the finish at 680, makes 640, where Rex stands, the last point.
        Session.fromClientOf("Alice", new EditRallyCoursePacket(EditRallyCoursePacket.REMOVE_WAYPOINT, course, "", 2, 0));
        String out = Session.run("tick 40", "Rex: /event badges");
        Session.fromClientOf("Alice", new EditRallyCoursePacket(EditRallyCoursePacket.DELETE, course, "", 0, 0)); // the other rally test clicks the list's first course
        assertTrue(out.contains("[Rex] ✦ As du Rallye ×1"), out);
    }
}
