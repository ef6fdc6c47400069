/*
 * Tests social features that start from data saved on disk: player profiles, welcome arrivals and
 * meeting times are written or edited in the world's ranks folder, then read back when players
 * join. Where a saved time must move, the session is stopped, the file is edited, and the session
 * is started again, so the change is loaded on the next start. `profile` and `mentor` build
 * profile files keyed by the name-based UUID an offline-mode server gives a player. The two
 * `@Order` tests run first; the rest have no order annotation and so run after them.
 */
package com.solvinix;

import host.Session;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Social & chat from saved data: absences and arrival times are read back from the files. Lou, the
 * local client's player, first joins in the first test (her absence card is a screen).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SocialRestartTest {

    /**
     * Every path this class touches lives under the world's ranks folder of the current game
     * directory.
     */
    private static Path ranks(String file) {
        return Session.gameDir().resolve("world/ranks/" + file);
    }

    /** A saved profile read when the player joins. */
    private static void profile(String name, String fields) throws Exception {
        // The session is started before the file is written, so the game directory it resolves is
        // the one the player's join will read from.
        Session.start();
        // This is the name-based UUID of "OfflinePlayer:" plus the name, the id an offline-mode
        // server gives that player. The profile file is named after it.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Path file = ranks("players/" + id + ".json");
        Files.createDirectories(file.getParent());
        // The fields string is pasted in as raw JSON after name. It must be valid JSON members
        // with no leading comma, or the file is malformed.
        Files.writeString(file, "{\"uuid\":\"" + id + "\",\"name\":\"" + name + "\"," + fields + "}");
    }

    /** Moves every saved arrival time of welcome.json back by the given minutes. */
    private static void arrivalsBack(int minutes) throws Exception {
        // The pattern expects exactly one space after the colon, the layout the saved file uses. A
        // file written without that space would match nothing and be left as it was.
        Matcher m = Pattern.compile("\"joinedAt\": (\\d+)").matcher(Files.readString(ranks("welcome.json")));
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, "\"joinedAt\": " + (Long.parseLong(m.group(1)) - minutes * 60_000L));
        // Every match is rewritten, not just the first. For 5 minutes each arrival moves 5 ×
        // 60_000 = 300_000 ms earlier. The long literal keeps the product from overflowing int.
        m.appendTail(sb);
        Files.writeString(ranks("welcome.json"), sb.toString());
    }

    @Test
    @Order(1)
    void aLongAbsenceOpensTheWelcomeBackCardAndAReturnQuest() throws Exception {
        // 40 × 86_400_000 ms is 40 days before now, the absence the card reports. The two login
        // days give the saved history the card reads.
        profile("Lou", "\"lastLogout\":" + (System.currentTimeMillis() - 40 * 86_400_000L) + ",\"loginDays\":[\"2025-01-01\",\"2025-01-02\"]");
        // Lou joins as the first player here, so her welcome-back card opens as a screen. Her chat
        // greeting to Ivo then completes one return-quest task, giving 2/3 on the hud.
        String out = Session.run("join Lou op", "join Ivo", "tick 120", "screen", "close", "Lou: salut Ivo !", "hud");
        assertTrue(out.contains("[Lou]   text 85,78: Tu es parti 40 jours. Voici ce qui t'attend."), out);
        assertTrue(out.contains("Salue un vieil ami (geste ou message)"), out);
        assertTrue(out.contains("Quete de retour · 2/3"), out);
    }

    @Test
    @Order(2)
    void aWelcomeLetterReachesANewcomerFourMinutesInAndTheReplyWaitsForItsWriter() throws Exception {
        // Gives Wes the phase and reputation that welcome letters require.
        profile("Wes", "\"gradeIndex\":6,\"validatorReputation\":250");
        String out = Session.run("join Wes", "Wes: /rank accueil lettre ecrire Bienvenue a toi|Bon jeu",
                "join Noa", "tick 20", "leave Wes");
        // Noa arrived only 20 ticks ago, so the letter is not delivered yet, four minutes being
        // the condition per the test name.
        assertFalse(out.contains("Une lettre de bienvenue de Wes"), out);
        // Stopped before editing welcome.json, so the edited arrival times are what the next start
        // reads.
        Session.stop();
        arrivalsBack(5);
        Session.start();
        // Noa now counts as arrived five minutes earlier and receives the letter. Clicking its
        // reply button and then the command answers once; the second reply is refused. Wes is told
        // on his next join.
        out = Session.run("join Noa", "tick 20", "button Noa [✉ Repondre]", "Noa: /rank accueil repondre Wes", "join Wes");
        assertTrue(out.contains("[Noa]  ✉ Une lettre de bienvenue de Wes"), out);
        assertTrue(out.contains("[Noa]    « Bon jeu »"), out);
        assertTrue(out.contains("[Noa] Tu as deja repondu a Wes."), out);
        assertTrue(out.contains("[Wes] ✉ Noa a lu ta lettre de bienvenue et te remercie !"), out);
    }

    /** A mentor's saved profile: phase 4, 250 reputation, 20 days on the server. */
    private static void mentor(String name, String more) throws Exception {
        // The one login day is 20 days before today, from `LocalDate.now()`. Extra fields in
        // `more` must start with a comma.
        profile(name, "\"gradeIndex\":6,\"validatorReputation\":250,\"loginDays\":[\"" + LocalDate.now().minusDays(20) + "\"]" + more);
    }

    @Test
    void aNewcomerChoosesARegisteredMentorWhoAccepts() throws Exception {
        mentor("Mia", "");
        String out = Session.run("join Lou op", "join Mia", "tick 40", "Mia: /parrain inscrire", "Lou: /parrain choisir Mia",
                "button Mia [✔ Accepter]", "hud", "Lou: /parrain choisir Mia", "hud");
        assertTrue(out.contains("[Mia] [Parrain] Lou aimerait que tu sois son parrain · [✔ Accepter] [✘ Refuser] (10 min)"), out);
        assertTrue(out.contains("Mia est ton parrain !"), out);
        assertTrue(out.contains("C'est deja ton parrain."), out);
    }

    @Test
    void aMenteeStillThereAfterAWeekIsAskedAndEarnsTheMentorHisBadge() throws Exception {
        // `reg` marks Max as already registered as a mentor.
        mentor("Max", ",\"parrain\":{\"reg\":true}");
        UUID max = UUID.nameUUIDFromBytes("OfflinePlayer:Max".getBytes(StandardCharsets.UTF_8));
        // Kim's mentorship started 8 days ago, past a week, with 200 activity. Kim's profile names
        // Max's UUID as mentor.
        profile("Kim", "\"mentor\":\"" + max + "\",\"parrain\":{\"since\":" + (System.currentTimeMillis() - 8 * 86_400_000L) + ",\"act\":200}");
        // 1300 ticks is 65 s with both online. Max then leaves before his file is read.
        String out = Session.run("join Max", "join Kim", "tick 1300", "leave Max");
        assertTrue(out.contains("[Kim] [Parrain] Ton parrain Max t'a-t-il aide ?"), out);
        // The check reads Max's saved file after he has left, expecting the badge counter written
        // as "parrain": 1.
        assertTrue(Files.readString(ranks("players/" + max + ".json")).contains("\"parrain\": 1"));
    }

    @Test
    void aMenteeActiveAMonthLaterUnlocksHisMentorsTitle() throws Exception {
        mentor("Rex", ",\"parrain\":{\"reg\":true}");
        UUID rex = UUID.nameUUIDFromBytes("OfflinePlayer:Rex".getBytes(StandardCharsets.UTF_8));
        // Sol's mentorship is 31 days old, past a month, but with only 20 activity. The title is
        // first refused, then unlocked after Sol plays and chats.
        profile("Sol", "\"mentor\":\"" + rex + "\",\"parrain\":{\"since\":" + (System.currentTimeMillis() - 31 * 86_400_000L) + ",\"act\":20}");
        // Rex tries the title twice: before and after Sol's 1100 ticks online and chat message.
        String out = Session.run("join Rex", "join Sol", "Rex: /rank titre choisir parrain", "tick 1100", "Sol: me voila", "tick 200",
                "Rex: /rank titre choisir parrain");
        assertTrue(out.contains("[Rex] Titre verrouille (a gagner en parrainant)."), out);
        assertTrue(out.contains("[Rex] Titre equipe: «Parrain»"), out);
    }

    @Test
    void aMeetingSetByTheGodchildRemindsTheMentorThenComesDue() throws Exception {
        UUID lou = UUID.nameUUIDFromBytes("OfflinePlayer:Lou".getBytes(StandardCharsets.UTF_8));
        // Tia's profile names Lou as mentor, started 2 days ago. Lou's own profile gets the
        // meeting time when Tia sets it.
        profile("Tia", "\"mentor\":\"" + lou + "\",\"parrain\":{\"since\":" + (System.currentTimeMillis() - 2 * 86_400_000L) + "}");
        // Lou's earlier toasts go by first
        String out = Session.run("join Lou op", "join Tia", "tick 400", "Tia: /rank parrain rdv Lou 5", "tick 25", "hud");
        assertTrue(Pattern.compile("\\[Lou\\]   hud \\d+,\\d+: Rendez-vous dans 5 min").matcher(out).find(), out);
        // The session is stopped so the meeting time can be moved in Lou's saved file before the
        // next start reads it.
        Session.stop();
        // the five minutes go by: the saved meeting time moves five minutes earlier
        Path file = ranks("players/" + lou + ".json");
        // The meeting must already be saved in Lou's file, or `find` fails the test.
        Matcher m = Pattern.compile("\"rdv\": (\\d+)").matcher(Files.readString(file));
        assertTrue(m.find());
        // `replaceFirst` resets the matcher but reuses the captured value. It subtracts 5 × 60_000
        // = 300_000 ms, making the meeting due now.
        Files.writeString(file, m.replaceFirst("\"rdv\": " + (Long.parseLong(m.group(1)) - 5 * 60_000L)));
        Session.start();
        // Both rejoin so the reminder can see Tia online, which the hud line reports.
        out = Session.run("join Lou op", "join Tia", "tick 25", "hud");
        assertTrue(out.contains("C'est l'heure du rendez-vous !"), out);
        assertTrue(out.contains("Tia est en ligne"), out);
    }

    @Test
    void theGuideStartsWhenTheHudFirstOpensAndFinishingItGivesItsBadge() {
        // A tap of R, then one tick, opens the HUD, which here starts the guide with its intro
        // bubble.
        String out = Session.run("join Lou op", "key R", "tick 1", "screen");
        assertTrue(out.contains("On fait le"), out);
        // each step is read on a drawn frame (the bubble moves the HUD to the step's page while drawing)
        List<String> tour = new ArrayList<>(List.of("press ENTER", "tick 2", "screen"));
        // ENTER starts the guide, then 14 RIGHT presses step through it. Each press is followed by
        // two ticks and a screen capture, so every step is drawn and can be read.
        for (int step = 0; step < 14; step++) tour.addAll(List.of("press RIGHT", "tick 2", "screen"));
        tour.addAll(List.of("close", "hud"));
        // The last capture is taken after closing, so the hud toast for the new badge is read too.
        out = Session.run(tour.toArray(String[]::new));
        assertTrue(out.contains("Terminer ✔"), out);
        assertTrue(out.contains("Nouveau badge !"), out);
    }
}
