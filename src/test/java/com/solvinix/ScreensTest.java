/*
 * Drives the local client's rank HUD and its screens through scripted clicks, keys and typed text,
 * then reads the captured screen, hud or chat text. The tests share one session opened by the
 * `@BeforeAll` step, which is why most scripts start with "close" to clear whatever screen an
 * earlier test left open. Some tests also check the JSON files the screens save under the world's
 * ranks folder. One test sends rally packets as the client would and reads the compass on the HUD.
 */
package com.solvinix;

import com.solvinix.network.EditRallyCoursePacket;
import com.solvinix.network.StartRallyPacket;
import host.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The local client's HUD and screens for grades and objectives; Alice is the local client's player. */
class ScreensTest {

    @BeforeAll
    static void players() {
        // the HUD opens once with the guide's intro, which Escape puts off
        Session.run("join Alice op", "join Bob", "Alice: /rank", "press ESCAPE", "close");
    }

    /**
     * After the screen is opened, the click switches the HUD to its phases view, which the "Phase
     * 2" text is checked against. The second script reopens the HUD and clicks through to the
     * leaderboard.
     */
    @Test
    void rankKeyOpensTheHudThenPhasesAndLeaderboard() {
        // a tap of R opens the HUD on the next tick
        String out = Session.run("close", "key R", "tick", "click 84 93", "screen");
        assertTrue(out.contains("Screen opened: com.solvinix.client.RankScreen"), out);
        assertTrue(out.contains("text 16,39: Phase 2"), out);
        assertTrue(out.contains("Rescape"), out);
        out = Session.run("close", "key R", "tick", "click 270 16", "screen");
        assertTrue(out.contains("RanksTopScreen \"Classement\""), out);
        assertTrue(out.contains("2 joueurs classes"), out);
    }

    @Test
    void callAVisitAndAVoteFromTheHud() {
        // Alice calls validators to her objective; Bob comes and goes back; Alice votes on Bob's one
        String out = Session.run("close", "Alice: /rank admin set Alice echoue", "Alice: /rank admin set Bob echoue",
                "Alice: /rank submit p1_closed_shelter", "Bob: /rank submit p1_spot_surface",
                "Alice: /rank", "click 405 237", "Bob: /rank goto Alice", "Bob: /rank back");
        // Both players are first set to the same grade so that each can submit an objective of
        // that grade. The click on the HUD sends the call for validators, which Bob receives as
        // chat. Bob then visits and returns by command.
        assertTrue(out.contains("[Bob] ⚖ Validation » Alice demande la validation de « Abri ferme »"), out);
        assertTrue(out.contains("[Bob] ⚖ Validation » Chantier de Alice pour « Abri ferme »"), out);
        assertTrue(out.contains("[Bob] ⚖ Validation » De retour a ton point de depart."), out);
        // The three clicks vote from the HUD on Bob's objective. The admin audit then confirms the
        // vote was recorded as 1 for and 0 against out of 2 needed.
        out = Session.run("Alice: /rank", "click 340 40", "click 410 73", "click 345 65", "Alice: /rank admin audit Bob");
        assertTrue(out.contains("[Bob] ⚖ Validation » Alice vote POUR pour « Site d'atterrissage » · 1/2"), out);
        assertTrue(out.contains("p1_spot_surface : 1/2 pour, 0 contre"), out);
    }

    @Test
    void staffTogglesAndDefinesObjectivesOnScreens() throws Exception {
        // The click on Bob's objectives screen toggles an objective as done. Bob is told in chat,
        // and the screen title names him.
        String out = Session.run("close", "Alice: /rank admin objectives Bob", "click 410 118", "screen");
        assertTrue(out.contains("[Bob] [Ranks] Objectif valide : Lit et coffre"), out);
        assertTrue(out.contains("Objectifs de Bob"), out);
        // The new objective's id and name are typed into two fields before it is added. The screen
        // reports the new count, and the objectives file is read to confirm the id was written.
        out = Session.run("Alice: /rank admin manage", "click 446 42", "click 40 62", "type p0_feu",
                "click 180 62", "type Premier feu", "click 410 83", "screen");
        assertTrue(out.contains("Objectif ajoute: Premier feu [naufrage]"), out);
        // The count includes the objective just added, so this assertion depends on how many
        // objectives the world starts with.
        assertTrue(out.contains("76 objectifs definis"), out);
        assertTrue(Files.readString(Session.gameDir().resolve("world/ranks/objectives.json")).contains("p0_feu"));
    }

    @Test
    void gradeEditorSavesARename() throws Exception {
        // END moves the name field's cursor to the end before "x" is typed. The rename therefore
        // appends to the existing name, giving "Echoue" to "Echouex".
        String out = Session.run("close", "Alice: /rank admin grades", "click 40 102", "click 230 112", "press END",
                "type x", "press ENTER", "click 395 66", "screen");
        // The editor's save message lists the change as grade id, then old and new name. The
        // grades file is then checked for the new quoted name.
        assertTrue(out.contains("✔ Enregistre : modifie echoue(nom Echoue -> Echouex)"), out);
        assertTrue(Files.readString(Session.gameDir().resolve("world/ranks/grades.json")).contains("\"Echouex\""));
    }

    @Test
    void promotionCardOnTheHudAndSettingsScreens() {
        // Setting the grade first fixes the from and to names on the card. After 40 ticks (2 s)
        // the hud capture shows the promotion card's two lines.
        String out = Session.run("close", "Alice: /rank admin set Alice naufrage", "Alice: /rank admin promote Alice", "tick 40", "hud");
        assertTrue(out.contains("hud 170,40: PROMOTION"), out);
        assertTrue(out.contains("hud 170,70: Naufrage ➜ Echoue"), out);
        // The help screen and the notifications screen are opened one after the other in the same
        // script. Their titles and one known line of each are checked in the combined output.
        out = Session.run("close", "Alice: /rank aide", "screen", "close", "Alice: /rank notifications", "screen");
        assertTrue(out.contains("CommandHelpScreen \"Aide des commandes\""), out);
        assertTrue(out.contains("Le top 10 des grades, ou d'une statistique."), out);
        assertTrue(out.contains("PopupSettingsScreen \"Notifications\""), out);
        assertTrue(out.contains("Opacite du fond"), out);
    }

    @Test
    void theServersCommandGuideFindsCommandsByAWord() {
        // Bob is not an operator. The guide search runs on the server and answers in chat with the
        // number of matches and one line per command.
        String out = Session.run("Bob: /rank aide chercher monture");
        assertTrue(out.contains("[Bob] 4 resultat(s) pour « monture »."), out);
        assertTrue(out.contains("[Bob]  /rank monture descendre - "), out);
    }

    @Test
    void aCommandFoundInTheGuideIsWrittenInTheChatAndSetsTheTabListTitle() {
        // Typing on the help screen filters the guide. `Session.clickOn` then finds the click for
        // the "titre" entry in that captured screen.
        String screen = Session.run("close", "Alice: /rank aide", "type tablist", "screen");
        // Clicking the entry writes the command into the chat input, seen as the text line checked
        // below. The value is then typed and sent with ENTER.
        String out = Session.run(Session.clickOn(screen, "titre"), "screen", "type Mon serveur", "press ENTER");
        assertTrue(out.contains("[Alice]   text 4,258: /rank admin tablist titre "), out);
        assertTrue(out.contains("  titre : Mon serveur\n"), out);
    }

    @Test
    void theCompassPointsToTheRallysNextWaypoint() {
        // a course of two points 40 m apart, started with Alice 40 m south of its start, facing south
        String out = Session.run("close", "tp Alice 200 -60 160") + Session.fromClientOf("Alice", new EditRallyCoursePacket(0, new UUID(0, 0), "Tour", 0, 0));
        // The create packet carries the nil UUID, so the new course's id is read back from the
        // server's registry. It takes the first course listed, which must be this one for the
        // later packets to reach it.
        UUID id = Ranks.getRallyCourses().all().iterator().next().id;
        // The same packet is sent from two positions 40 m apart in x. Alice is then placed 40 m
        // north of the first point with yaw 0, which faces south toward it.
        out += Session.fromClientOf("Alice", new EditRallyCoursePacket(3, id, "", 0, 0)) + Session.run("tp Alice 240 -60 160")
                + Session.fromClientOf("Alice", new EditRallyCoursePacket(3, id, "", 0, 0)) + Session.run("tp Alice 200 -60 120 0 0")
                + Session.fromClientOf("Alice", new StartRallyPacket(id, 0, 30, 5)) + Session.run("tick 40", "hud");
        // Facing south toward the start, the compass shows "S" and 40 m: from z 120 to z 160 at
        // the same x.
        assertTrue(out.contains("hud 237,9: S\n") && out.contains(": 40 m"), out);       // the start, straight ahead
        // Walking through the start then to the finish drives the rally. The final teleport far
        // away comes after the second hud capture.
        out = Session.run("walk Alice 200 -60 160", "tick 5", "hud", "walk Alice 240 -60 160", "tick 25", "hud", "tp Alice 0 -60 0");
        // At the start, facing south, the finish 40 m to the east is on the player's left, hence
        // the left arrow and 40 m.
        assertTrue(out.contains("hud 149,9: ◀") && out.contains(": 40 m"), out);         // the finish, on the left (east)
        assertTrue(out.contains("Alice remporte le rallye !"), out);
    }
}
