/*
 * Drives a game session with FTB Teams and FTB Chunks loaded through the host's Session scripts.
 * It checks that player villages are founded only inside their team's claims, and that the village
 * jobs built on them work. One setup founds two villages that every test reuses in the same world,
 * so the tests rely on its numbering: #1 is Nord, Alice's team village, and #2 is Bob's. Each test
 * sends commands, client packets and screen clicks, gathers the printed output into one string and
 * asserts on lines in it. Some tests loop, ticking the game until a toast or a rate-limited page
 * shows, with a cap on tries or wall time.
 */
package com.solvinix;

import com.solvinix.data.GameEvent;
import com.solvinix.events.ritual.Rituals;
import com.solvinix.events.ritual.fair.FairOrder;
import com.solvinix.network.CreateEventPacket;
import com.solvinix.network.town.BourgOrdersPacket;
import com.solvinix.network.town.BourgRelationActionPacket;
import com.solvinix.network.town.BourgRivalActionPacket;
import com.solvinix.network.town.BourgSettingsPacket;
import host.Session;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** With FTB Teams and FTB Chunks loaded: player villages in their teams' claims, and the jobs that need them. */
class FtbClaimsTest {
    static { System.setProperty("host.mods", "ftbchunks,ftbteams"); }

    /**
     * Output of the one-time setup, kept for the founding assertions. The setup's villages and
     * claims stay in the world for every later test.
     */
    private static String founded;

    /** Alice's party Nord and Bob's own team claim land; neither is staff; each founds a village (#1 Nord, #2 Bob). */
    @BeforeAll
    static void villages() {
        // The order matters. Claims come before masts, because a mast needs a claim. Bob's second
        // mast at z 300 lies in chunk 18 (300 / 16 = 18.75), outside the chunks he claimed around
        // z 100, so it must be refused. The admin list is printed after both founding attempts.
        // Bob is put back in his village for the tests that follow.
        founded = Session.run("join Alice", "join Bob", "team Alice Nord", "tp Alice 100 64 100", "claim Alice",
                "tp Bob 400 64 100", "claim Bob", "place Alice 100 64 100 ranks:bourg_mast",
                "place Bob 400 64 100 ranks:bourg_mast", "tick 5", "tp Bob 400 64 300",
                "place Bob 400 64 300 ranks:bourg_mast", "tick 5", "/rank admin village liste", "tp Bob 400 64 100");
    }

    @Test
    void playersFoundVillagesInTheirOwnClaimsOnly() {
        // 100 / 16 = 6.25, so Alice's position falls in chunk 6 on both axes.
        assertTrue(founded.contains("[Alice] Claimed 9 chunks for Nord around chunk 6, 6"), founded);
        assertTrue(founded.contains("[Bob] [Village] Pose le mat du village dans un de tes claims."), founded);
        // Numbers are given in founding order, so Nord, which placed its mast first, is #1.
        assertTrue(founded.contains("#1 Village de Nord - minecraft:overworld 100 64 100"), founded);
        // Bob's refused mast made no village, so his accepted one is #2 and no #3 exists yet.
        assertTrue(founded.contains("#2 Village de Bob - minecraft:overworld 400 64 100"), founded);
    }

    @Test
    void friendshipAndAPactBetweenPlayerVillagesShowOnTheTreatyBoard() throws InterruptedException {
        // Sam is an operator standing in Nord. Afterwards the board is expected to show 60
        // friendship points and pact #1 between villages #1 and #2.
        String out = Session.run("join Sam op", "tp Sam 100 64 100", "Sam: /rank admin village amitie 2 60",
                "/rank admin village pacte signer 1 2");
        // the client asks for the board at most once in 3 s (wall clock), and another page may just have asked
        Thread.sleep(3_100);
        // Alice opens the /rank screen and clicks through to the treaty board, with ticks between
        // clicks so each page's answer arrives before the next click. "screen" dumps the page text
        // that the assertions read.
        out += Session.run("Alice: /rank", "click 215 167", "tick 1", "click 270 16",
                "tick 2", "click 200 38", "tick 3", "click 290 38", "tick 3", "screen", "close");
        assertTrue(out.contains("Amitie « Village de Nord » / « Village de Bob » : 60 pts"), out);
        assertTrue(out.contains("Pacte #1 signe : Village de Nord - Village de Bob"), out);
        assertTrue(out.contains("PACTES (1)"), out);
        assertTrue(out.contains(": Village de Bob"), out);
    }

    @Test
    void raisedWarBannersShowOnTheWarPageAndSignTheMasts() {
        // Banners are raised for both villages. Bob then goes far away for 40 ticks and comes back
        // into his village, and the test expects the war signs payload to be sent to his client
        // after that.
        String out = Session.run("/rank admin guerre banniere 1", "/rank admin guerre banniere 2",
                "tp Bob 1000 64 1000", "tick 40", "tp Bob 400 64 110", "tick 100");
        // the client asks for the war page at most once in 3 s (wall clock): a user's pause, then reopened, until the fresh
        // page shows (for at most 20 s)
        for (long end = System.currentTimeMillis() + 20_000; !out.contains("⚔ LEVEE") && System.currentTimeMillis() < end; )
            out += Session.pause(500) + Session.run("use Alice 100 64 100", "tick 3", "click 102 36", "tick 3", "click 210 55", "tick 3", "screen", "close");
        assertTrue(out.contains("Banniere de guerre de Village de Bob levee"), out);
        assertTrue(out.contains("[Bob] payload ranks:bourg_war_signs"), out);
        assertTrue(out.contains("⚔ LEVEE"), out);
        assertTrue(out.contains("✘ Village de 7 jours"), out); // a war needs a week-old village: no declaration here
    }

    @Test
    void flyTurnsOnInsideTheOwnClaimAndIsRefusedOutside() {
        // The first /fly is at z 300, outside Nord's claim, and must be refused. The second is at
        // z 110, inside it, and must turn flight on. The VIP grade comes first, so the refusal can
        // only come from the claim check.
        String out = Session.run("/rank admin vip set Alice patron 30", "tp Alice 100 64 300", "Alice: /fly",
                "tp Alice 100 64 110", "Alice: /fly");
        // the answers are toasts, shown in turn after those queued before them
        for (int i = 0; i < 100 && !out.contains("Vol active"); i++) out += Session.run("tick 20", "hud");
        assertTrue(out.contains("Tu dois etre dans un claim de ton"), out);
        assertTrue(out.contains("Vol active"), out);
    }

    @Test
    void aTeamMemberSignsTheTeamVillageUpForTheFair() {
        // Carl only joins the team and founded nothing, yet his sign-up names Nord. The fair
        // sign-up goes by team membership.
        String out = Session.run("join Carl", "team Carl Nord", "Carl: /foire accueillir");
        assertTrue(out.contains("[Carl] [Rendez-vous] « Village de Nord » est inscrit pour accueillir la Foire"), out);
    }

    /** Staff plans the fair at Nord and moves it to now: Bob delivers to its order, Alice's stall by her chest is visited by
     *  three households (three addresses) and makes her a merchant, her arrow hits a target. */
    @Test
    void theFairAtNordTakesOrderDeliveriesStallVisitsAndArrows() throws Exception {
        // Eve is an operator. Alice signs Nord up, Eve validates entry 1 and plans it, and that
        // creates the fair event looked up next.
        Session.run("join Eve op", "Alice: /foire accueillir", "Eve: /foire valider 1", "Eve: /foire planifier");
        // The first event whose ritual is "foire". orElseThrow fails the test if planning made
        // none.
        GameEvent e = Ranks.getEvents().all().stream().filter(g -> "foire".equals(g.ritual)).findFirst().orElseThrow();
        long now = System.currentTimeMillis();
        // Eve's client resends the planned event with the current time as its start, so the fair
        // opens now. Title, description, kind and icon are copied from the planned event.
        Session.fromClientOf("Eve", new CreateEventPacket(e.id, e.title, e.description, e.kind, e.iconItem, now, 1, 0, 0, "", "", "foire", 1, true, false));
        // The week number is the digits after the W in the current week key, so a key ending in
        // W12 gives 12. The order item is the text before the first '*' in the second entry of
        // that week's theme, so Bob is given exactly what the order asks for.
        String week = Rituals.weekKey(now), item = FairOrder.theme(Integer.parseInt(week.substring(week.indexOf('W') + 1)))[1].split("\\*")[0];
        // Bob, Fay and Gus each get a different address so they count as three households. The
        // chest is placed two blocks from Alice so her stall opens beside it.
        String out = Session.run("join Fay", "join Gus", "ip Bob 203.0.113.1", "ip Fay 203.0.113.2", "ip Gus 203.0.113.3", "tp Alice 100 64 100",
                "place Alice 102 64 100 minecraft:chest", "tp Bob 103 64 103", "tick 40", "give Bob " + item + " 64");
        // Bob's client sends the delivery for village 1's order. Its printed answer is added to
        // the output for the "✔ Foire" assertion.
        out += Session.fromClientOf("Bob", new BourgOrdersPacket.Action(1, (byte) 2, 0L, -1));
        // a stall opens after 2 min (game time) by the chest, a visit counts after 20 s near it; 3 households make a merchant
        for (int i = 0; i < 400 && !out.contains("Marchand de foire !"); i++)
            out += Session.run("tick 20", "tp Bob 103 64 103 " + i % 90 + " 0", "tp Fay 97 64 103 " + i % 90 + " 0", "tp Gus 98 64 97 " + i % 90 + " 0", "hud");
        // the first round of the shooting game starts a minute (wall clock) after the opening; Alice aims at a target her frame shows
        for (int i = 0; i < 120 && !out.contains("manche 1"); i++, Thread.sleep(1000)) // a second of play each wall second
            out += Session.run("tick 20", "tp Alice 100 64 100 " + i % 90 + " 0", "hud");
        // The score line appears only after a hit. Each round ticks 10, then reads the HUD and
        // Alice's frame, and gives up after 200 rounds.
        for (int i = 0; i < 200 && !out.contains("pts cette manche"); i++) {
            String seen = Session.run("tick 10", "hud", "frame");
            // Captures three tokens free of spaces, the target position, between "fair target at "
            // and the next comma. Only the first target in the frame is used.
            Matcher target = Pattern.compile("fair target at (\\S+ \\S+ \\S+),").matcher(seen);
            out += seen;
            // Alice shoots only when her frame showed a target in this round, so each shot aims at
            // a position the client has just drawn.
            if (target.find()) out += Session.run("shoot Alice " + target.group(1), "tick 10", "hud");
        }
        // The fair event is deleted before the assertions, so it is gone even when one of them
        // fails and does not run on into the other tests in this world.
        Session.run("Eve: /event delete " + e.title);
        assertTrue(out.contains("[Bob] ✔ Foire : "), out);
        assertTrue(out.contains("Marchand de foire !"), out);
        assertTrue(out.contains("Tir a la cible · manche 1"), out);
        assertTrue(out.contains(" pts cette manche"), out);
    }

    @Test
    void theOwnerPaysForTheVillageMonument() {
        // Alice stands at z 105, inside Nord. The first /village monument shows the price of 16
        // diamonds, the button pays it, and the second call finds the monument already built.
        String out = Session.run("tp Alice 100 64 105", "give Alice diamond 16", "Alice: /village monument",
                "button Alice [Confirmer]", "Alice: /village monument");
        assertTrue(out.contains("Eriger le monument de « Village de Nord » : 16 diamants."), out);
        assertTrue(out.contains("Le monument de « Village de Nord » est deja erige."), out);
    }
    /** Friends (3 hearts): Bob's client invites a delegation to Alice's village; she receives it with her client command. */
    @Test
    void aDelegationBobInvitesIsReceivedByAlice() {
        // The friendship between #1 and #2 is raised to 80 before Bob invites, since a delegation
        // needs the villages to be friends.
        Session.run("join Ops op", "tp Ops 100 64 100", "Ops: /rank admin village amitie 2 80");
        // Bob's client asks from village #2 towards village #1, the receiver.
        Session.fromClientOf("Bob", new BourgRelationActionPacket(2, 1, (byte) 0));
        String out = Session.run("tick 2", "Alice: /ranksbourg delegation recevoir", "tick 2", "tp Alice 100 64 105",
                "use Alice 100 64 100", "tick 3", "click 102 36", "tick 3", "click 21 55", "tick 3", "screen", "close");
        assertTrue(out.contains("[Alice] [Village] La delegation de « Village de Bob » viendra quand tu seras dans « Village de Nord »"), out);
        assertTrue(out.contains(": En route"), out);
    }

    /** Bob's client throws the glove; Alice says yes on the Rivaux page of her village register. */
    @Test
    void aRivalryBobProposesIsAcceptedOnAlicesRegister() {
        // Bob's client proposes a rivalry from village #2 to village #1.
        Session.fromClientOf("Bob", new BourgRivalActionPacket(2, BourgRivalActionPacket.PROPOSE, null, 1, 0, (byte) 0));
        // the client sends at most one rivalry action in 500 ms (wall clock), the page's request as it is shown among them:
        // a user's pause before each click that sends one
        Session.run("tick 2", "tp Alice 100 64 105", "use Alice 100 64 100", "tick 3", "click 102 36", "tick 3");
        Session.pause(600);
        // The scroll brings the proposal into view before the dump, so the dump holds the line
        // that clickOn needs.
        String out = Session.run("click 71 55", "tick 3", "scroll 240 200 -20", "screen");
        Session.pause(600);
        // clickOn finds "Oui" in the dump just taken and gives the click command at its place, so
        // the test does not hang on a fixed position.
        out += Session.run(Session.clickOn(out, "Oui"), "tick 3", "screen", "close");
        assertTrue(out.contains(": Village de Bob (Bob) te propose une r"), out);
        assertTrue(out.contains(": Tes rivalites (1/3)"), out);
    }

    /** Dan founds a village whose zone touches Alice's; his client asks to twin them and she accepts in her Liens tab. */
    @Test
    void aTwinningDanAsksIsAcceptedOnAlicesRegister() {
        // Dan's mast at z 164 lies in chunk 10 (164 / 16 = 10.25), so its zone reaches Nord's. It
        // is the third village founded, so it is #3.
        Session.run("join Dan", "tp Dan 100 64 164", "claim Dan", "place Dan 100 64 164 ranks:bourg_mast", "tick 5");
        // Dan's client sends a settings action from village #3 naming village #1 as the village he
        // wants to twin with.
        Session.fromClientOf("Dan", new BourgSettingsPacket(3, (byte) 9, 1, ""));
        String out = Session.run("tick 2", "tp Alice 100 64 105", "use Alice 100 64 100", "tick 3", "click 122 36", "tick 3", "screen");
        out += Session.run(Session.clickOn(out, "Accepter"), "tick 3", "screen", "close");
        assertTrue(out.contains(": Demande de « Village de Dan » (Da"), out);
        assertTrue(out.contains(": ⚭ « Village de Dan » (Dan)"), out);
        assertTrue(out.contains("Jumeaux : 1 / 3"), out);
    }

    /** A registered mentor in Alice's team: the offers screen names the mentor's team village. */
    @Test
    void mentorOffersNameTheMentorsTeamVillage() throws Exception {
        // The same name-based UUID the server gives offline players, so the profile written below
        // is loaded as Mia's when she joins.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Mia".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The profile seeds a higher grade, validator reputation and a login day twenty days back,
        // so Mia already counts as a seasoned player when she registers as a mentor.
        Files.writeString(Session.gameDir().resolve("world/ranks/players/" + id + ".json"), "{\"uuid\":\"" + id
                + "\",\"name\":\"Mia\",\"gradeIndex\":6,\"validatorReputation\":250,\"loginDays\":[\"" + LocalDate.now().minusDays(20) + "\"]}");
        // Mia joins Nord before registering, so the mentor offer Alice sees names Nord's village.
        // The 40 ticks let the join settle first.
        String out = Session.run("join Mia", "team Mia Nord", "tick 40", "Mia: /parrain inscrire", "Alice: /parrain choisir", "tick 2", "screen", "close");
        assertTrue(out.contains(": Village de Nord  ·  0/3"), out);
    }
}
