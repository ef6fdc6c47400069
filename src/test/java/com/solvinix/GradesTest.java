/*
 * Runs the ranks mod's grade and objective jobs through /rank commands, client packets and the
 * host's Session scripts. It checks stats, AFK, promotion thresholds, rewards, GG, weekly
 * challenges, leaderboards, staff grade and objective actions, validation visits and peer votes.
 * All tests share one world and the operator Alice, who joins once before them, and each test uses
 * its own freshly joined players so their profiles do not mix. Some tests edit the mod's JSON
 * files under the game folder and reload them, and put them back when they have shared effects.
 */
package com.solvinix;

import com.solvinix.network.PeerValidatePacket;
import com.solvinix.network.RequestVerificationPacket;
import host.Session;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Grades and objectives: the jobs that /rank fronts. Each test has its own players in one world. */
class GradesTest {

    @BeforeAll
    static void operator() {
        // Alice is the only operator, and the tests issue staff commands as her.
        Session.run("join Alice op");
    }

    @Test
    void rankShowsTheScreenAndInfoTheProgress() {
        String out = Session.run("Alice: /rank", "screen", "Alice: /rank info");
        assertTrue(out.contains("Grade 1 / 30"), out);
        assertTrue(out.contains("=== Rank Info: Alice ==="), out);
        // A new player has one login day, the one logged at join.
        assertTrue(out.contains("Jours de connexion: 1 / 1"), out);
    }

    @Test
    void playEarnsStatsShownInInfo() {
        // Dan places two blocks and breaks one of them, so the expected counts are 2 placed and 1
        // broken.
        String out = Session.run("join Dan", "place Dan 1 64 1 minecraft:stone", "place Dan 2 64 1 minecraft:stone",
                "break Dan 1 64 1", "craft Dan minecraft:stick", "kill Dan minecraft:zombie", "trade Dan", "Dan: /rank info");
        assertTrue(out.contains("Blocs poses: 2 "), out);
        assertTrue(out.contains("Blocs casses: 1 "), out);
        assertTrue(out.contains("Objets fabriques: 1"), out);
        assertTrue(out.contains("Monstres tues: 1 ") && out.contains("Echanges: 1"), out);
    }

    @Test
    void idleMakesAfkAndChatWakesUp() {
        // a minute of grace after login, then AFK without input; a chat line is input again
        String out = Session.run("join Kim", "tick 1300", "Alice: /rank admin activite Kim");
        // 1300 ticks is past the minute of grace (1200 ticks at 20 per second), so Kim has turned
        // AFK.
        assertTrue(out.contains("=== Activite de Kim ===\nAFK"), out);
        out = Session.run("Kim: hello", "Alice: /rank admin activite Kim");
        assertTrue(out.contains("=== Activite de Kim ===\nACTIF"), out);
    }

    @Test
    void reachingTheThresholdsPromotesOnTheNextCheck() throws Exception {
        Path grades = Session.gameDir().resolve("world/ranks/grades.json");
        String json = Files.readString(grades);
        // the staff lowers Echoue's thresholds to one placed block (the file the grade editor writes)
        int at = json.indexOf("\"id\": \"echoue\"");
        int end = json.indexOf('}', at);
        // "$10" is group 1 followed by a literal 0, since only two groups exist. So "mobKills": 25
        // becomes "mobKills": 0, and blocksPlaced is set to 1.
        String echoue = json.substring(at, end)
                .replaceAll("(\"(activePlaytimeHours|blocksBroken|distanceTraveled|mobKills|cropsHarvested|uniqueChunksVisited)\": )\\d+", "$10")
                .replaceAll("\"blocksPlaced\": \\d+", "\"blocksPlaced\": 1");
        // The edited object is spliced back between the untouched parts of the file.
        Files.writeString(grades, json.substring(0, at) + echoue + json.substring(end));
        // Eve's first check runs before the reload, so it meets the old thresholds and finds
        // nothing. After the reload a single placed block is enough, and the 1260 ticks let the
        // next automatic check promote her.
        String out = Session.run("join Eve", "Eve: /rank check", "Alice: /rank admin grades reload",
                "place Eve 5 64 5 minecraft:stone", "tick 1260", "Eve: /rank info");
        // The original text is written back and reloaded, even though Eve has already been
        // promoted.
        Files.writeString(grades, json); // the other players keep Echoue's thresholds
        Session.run("Alice: /rank admin grades reload");
        assertTrue(out.contains("[Eve] No promotion available yet."), out);
        assertTrue(out.contains("Grades recharges : 30 grades"), out);
        assertTrue(out.contains("PROMOTION  Eve devient"), out);
        assertTrue(out.contains("Grade: Echoue (2/30)"), out);
    }

    @Test
    void aGradeUpOnAFreshWorldGivesTheDefaultReward() {
        Session.run("join Pat", "Alice: /rank admin promote Pat");
        UUID pat = UUID.nameUUIDFromBytes("OfflinePlayer:Pat".getBytes(StandardCharsets.UTF_8));
        // The staff action for Pat, action code 3, dumps his inventory. It must hold the default
        // grade-up reward of 16 bread.
        String inv = Session.fromClientOf("Alice", new com.solvinix.network.StaffActionPacket(pat, 3, "", 0));
        Session.run("close");
        assertTrue(inv.contains("16 minecraft:bread"), inv);
    }

    @Test
    void ggOnceForSomeoneElsesFreshPromotion() {
        // Alice's second GG on the same promotion must be refused, and Fay's GG naming an id of
        // 9999 must count as too old.
        String out = Session.run("join Fay", "Alice: /rank admin promote Fay", "tick 40",
                "button Alice [✦ GG]", "hud", "button Alice [✦ GG]", "Fay: /rank gg 9999");
        // the toast may wait behind older ones (other players' arrivals)
        for (int i = 0; i < 40 && !out.contains("GG envoye !"); i++) out += Session.run("tick 20", "hud");
        assertTrue(out.contains("1 joueur(s) promu(s)."), out);
        assertTrue(out.contains("GG envoye !"), out);
        assertTrue(out.contains("Tu as deja felicite pour cette promotion !"), out);
        assertTrue(out.contains("Cette promotion est trop ancienne pour un GG."), out);
    }

    @Test
    void weeklyChallengeClaimedOnceTheGoalIsMet() throws Exception {
        // Gus walked 4 990 blocks earlier this week (twenty minutes of walks, from his saved profile)
        UUID gus = UUID.nameUUIDFromBytes("OfflinePlayer:Gus".getBytes(StandardCharsets.UTF_8));
        LocalDate today = LocalDate.now();
        Path file = Session.gameDir().resolve("world/ranks/players/" + gus + ".json");
        Files.createDirectories(file.getParent());
        // The week is built from the ISO week-based year and week number, so it is the current
        // week and the stored 4990 blocks count this week.
        Files.writeString(file, "{\"uuid\":\"" + gus + "\",\"name\":\"Gus\",\"weekAct\":{\"week\":\""
                + today.get(IsoFields.WEEK_BASED_YEAR) + "-W" + today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) + "\",\"travel\":4990}}");
        // The first claim comes before the walk and must fail.
        String out = Session.run("join Gus", "Gus: /rank weekly claim", "walk Gus 30 -60 0");
        assertTrue(out.contains("[Gus] Objectif non atteint ("), out);
        // the week's goal is the walk, or else one objective validated (the week's rotation decides)
        out = Session.run("Alice: /rank admin validate Gus p1_closed_shelter", "Gus: /rank weekly",
                "Gus: /rank defi recuperer", "Gus: /rank weekly claim");
        assertTrue(out.contains("Termine ! Utilisez /rank defi recuperer"), out);
        assertTrue(out.contains("[Gus] Defi hebdomadaire reclame — recompense recue !"), out);
        assertTrue(out.contains("Vous avez deja reclame le defi de cette semaine."), out);
    }

    @Test
    void leaderboardsByGradeAndByStat() {
        // The unknown stat must give an error, not an empty top list.
        String out = Session.run("Alice: /rank top", "Alice: /rank top votes", "Alice: /rank top nothing");
        assertTrue(out.contains("=== Top 10 Ranks ==="), out);
        assertTrue(out.contains("=== Top 10 — Votes ==="), out);
        assertTrue(out.contains("Stat inconnue: nothing"), out);
    }

    @Test
    void staffSetsPromotesAndResetsGrades() {
        // Hal's attempt on himself must fail, and "3" is not taken as a grade. Setting Rescape and
        // then promoting gives Survivant, 4/30. Adding five days to his one login day gives 6.
        String out = Session.run("join Hal", "Hal: /rank admin set Hal legende", "Alice: /rank admin set Hal 3",
                "Alice: /rank admin set Hal rescape", "Alice: /rank admin adddays Hal 5",
                "Alice: /rank admin promote Hal", "Hal: /rank info");
        assertFalse(out.contains("Set Hal's rank to Legende"), out);
        assertTrue(out.contains("Unknown grade: 3"), out);
        assertTrue(out.contains("Set Hal's rank to Rescape"), out);
        assertTrue(out.contains("+5 jours de connexion pour Hal (total: 6)"), out);
        assertTrue(out.contains("Grade: Survivant (4/30)"), out);
        // A reset takes Hal back to the first grade, Naufrage 1/30.
        out = Session.run("Alice: /rank admin reset Hal", "Hal: /rank info");
        assertTrue(out.contains("Reset Hal's rank data"), out);
        assertTrue(out.contains("Grade: Naufrage (1/30)"), out);
    }

    @Test
    void submitOnlyTheNextGradesObjectivesOnce() {
        // Ivy is Echoue, so p1 objectives are her next grade's and p2_real_house is not. Each
        // submit and unsubmit is sent twice to check the duplicate answers.
        String out = Session.run("join Ivy", "Alice: /rank admin set Ivy echoue", "Ivy: /rank submit p1_spot_surface",
                "Ivy: /rank submit p1_spot_surface", "Ivy: /rank submit p2_real_house", "Alice: /rank admin audit Ivy",
                "Ivy: /rank unsubmit p1_spot_surface", "Ivy: /rank unsubmit p1_spot_surface");
        assertTrue(out.contains("« Site d'atterrissage » soumis ici · 0/2"), out);
        assertTrue(out.contains("Tu as deja soumis cet objectif."), out);
        assertTrue(out.contains("Cet objectif n'est pas requis pour ton prochain grade."), out);
        assertTrue(out.contains("p1_spot_surface : 0/2 pour, 0 contre"), out);
        assertTrue(out.contains("retire de la validation"), out);
        assertTrue(out.contains("Tu n'avais pas soumis cet objectif."), out);
    }

    @Test
    void staffValidatesAndWithdrawsObjectives() {
        String out = Session.run("join Jo", "Alice: /rank admin set Jo echoue",
                "Alice: /rank admin validate Jo p1_closed_shelter", "Alice: /rank admin validate Jo nope", "Jo: /rank objectives");
        assertTrue(out.contains("[Jo] [Ranks] Objectif valide : Abri ferme"), out);
        assertTrue(out.contains("Unknown objective: nope"), out);
        assertTrue(out.contains("✔ Abri ferme"), out);
        out = Session.run("Alice: /rank admin unvalidate Jo p1_closed_shelter", "Jo: /rank objectives");
        assertTrue(out.contains("Objectif Abri ferme retire pour Jo"), out);
        assertTrue(out.contains("✘ Abri ferme"), out);
    }

    @Test
    void theVisitToASiteEndsWithTheAutomaticReturnAtTheScheduledTime() throws Exception {
        Path cfg = Session.gameDir().resolve("world/ranks/config.json");
        // Cuts the automatic return to one minute by replacing the default line in config.json, so
        // the wait below stays short.
        Files.writeString(cfg, Files.readString(cfg).replace("\"validationGotoReturnMinutes\": 10", "\"validationGotoReturnMinutes\": 1"));
        String out = Session.run("join Ned", "join Oli", "Alice: /rank admin reload", "Alice: /rank admin set Ned echoue", "tp Ned 40 -60 40");
        // Ned asks for verification of p1_spot_surface, and Oli then visits his site. That visit
        // is the one that must end with the automatic return.
        out += Session.fromClientOf("Ned", new RequestVerificationPacket("p1_spot_surface")) + Session.run("Oli: /rank chantier Ned", "tick 20");
        assertTrue(out.contains("retour auto dans 1 min"), out);
        assertTrue(out.contains("[Oli] ⚖ Validation » Retour automatique dans 1 min [↩ Maintenant]"), out);
        // the return is due a minute after the departure, on the wall clock: ticks in steps until it comes
        for (long end = System.currentTimeMillis() + 90_000; !out.contains("[Oli] ⚖ Validation » De retour a ton point de depart.")
                && System.currentTimeMillis() < end; Thread.sleep(1000)) out += Session.run("tick 20");
        assertTrue(out.contains("[Oli] ⚖ Validation » De retour a ton point de depart."), out);
        // After the return, no return point is left for Oli.
        assertTrue(Session.run("Oli: /rank retour").contains("Aucun point de retour enregistre."));
    }

    private static ServerPlayer player(String name) {
        // Looks an online player up by name on the running server. It is used to get Kay's UUID
        // for the vote packet.
        return ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName(name);
    }

    @Test
    void twoPeerVotesValidateAndRevokingPenalisesBothValidators() {
        Session.run("join Kay", "join Lou", "join Max", "Alice: /rank admin set Kay echoue", "Kay: /rank submit p1_spot_surface");
        PeerValidatePacket yes = new PeerValidatePacket(player("Kay").getUUID(), "p1_spot_surface", true);
        // Lou votes twice and only the first vote counts. Max's vote makes two, which validates
        // Kay's objective.
        String out = Session.fromClientOf("Lou", yes) + Session.fromClientOf("Lou", yes) + Session.fromClientOf("Max", yes);
        // The first revoke penalises both validators, and the audit then shows Lou's reputation.
        // The second revoke finds the validation already gone and penalises no one.
        out += Session.run("Alice: /rank admin revoke Kay p1_spot_surface", "Alice: /rank admin audit Lou",
                "Alice: /rank admin revoke Kay p1_spot_surface", "Kay: /rank objectives");
        assertTrue(out.contains("[Lou] ⚖ Validation » Tu as deja vote pour cet objectif."), out);
        assertTrue(out.contains("Kay a valide « Site d'atterrissage » grace a Lou et Max !"), out);
        assertTrue(out.contains("de Kay : validation revoquee · 2 validateurs penalises"), out);
        // 100, +3 for the vote the verdict bore out, -25 for the revoked one
        assertTrue(out.contains("=== Audit validation: Lou ===\nReputation validateur: 78/"), out);
        assertTrue(out.contains("validation revoquee · 0 validateur penalise"), out);
        assertTrue(out.contains("✘ Site d'atterrissage"), out);
    }
}
