/*
 * Buys the week's three cosmetics crates, stops the server and rewinds the saved shop week in the
 * player's JSON file. On the next start it checks that the crates and keys are still there and the
 * weekly count is back to zero. shop and buyCosmetics each return the screen dump that the next
 * step parses, so every buy must be given the latest screen.
 */
package com.solvinix;

import host.Session;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The vote shop and crates over a restart and a week: Wes is the local client's player. */
class EconomyRestartTest {

    /** Wes's shop: the HUD's keys button, then the Boutique tab. */
    private static String shop() {
        return Session.run("key R", "tick 3", "click 215 168", "click 265 40", "tick 3", "screen");
    }

    /** Clicks the "Acheter" of the cosmetics crate's card (the first one right of its name). */
    private static String buyCosmetics(String screen) {
        // The name's x position is what tells the cosmetics card apart from the others on the
        // screen.
        Matcher name = Pattern.compile("text (\\d+),(\\d+): Caisse de cosmetiques\n").matcher(screen);
        assertTrue(name.find(), screen);
        Matcher buy = Pattern.compile("text (\\d+),(\\d+): Acheter\n").matcher(screen);
        // Takes the first "Acheter" label, in the dump's order, whose x is greater than the
        // name's. The click lands 4 to the right of and 3 below where that label's text is drawn.
        while (buy.find()) if (Integer.parseInt(buy.group(1)) > Integer.parseInt(name.group(1)))
            return Session.run("click " + (Integer.parseInt(buy.group(1)) + 4) + " " + (Integer.parseInt(buy.group(2)) + 3), "tick 2", "screen");
        // No buy button right of the name: the dump is put into the failure.
        throw new AssertionError(screen);
    }

    /**
     * Wes buys the three cosmetics crates the week allows; the server stops; a week goes by; his keys and crates are
     * still his, and the shop sells him a crate again.
     */
    @Test
    void theCratesBoughtAreKeptOverARestartAndTheWeeklyLimitOpensAgainTheNextWeek() throws Exception {
        Session.run("join Wes op", "Wes: /rank admin keys give Wes 600", "Wes: /rank admin vip set Wes mecene 30");
        String out = shop();
        for (int i = 0; i < 3; i++) out = buyCosmetics(out);
        // 600 keys less three buys at 150 leave 150, the price still shown beside the full 3/3
        // count.
        assertTrue(out.contains("🗝 150   3/3 sem.") && out.contains("Limite de la semaine…"), out);
        Session.run("close");
        // The file is edited between this stop and the next run, so the next session loads the
        // rewound week.
        Session.stop();
        // the week of the purchases is over
        LocalDate last = LocalDate.now().minusWeeks(1);
        // The name-based UUID of "OfflinePlayer:Wes" is the name of his file under
        // world/ranks/players.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Wes".getBytes(StandardCharsets.UTF_8));
        Path file = Session.gameDir().resolve("world/ranks/players/" + id + ".json");
        // The week is written as the ISO week-based year, "-W" and the unpadded week number, so
        // week 5 gives "W5". The pattern matches only with exactly one space after the colon.
        Files.writeString(file, Files.readString(file).replaceAll("\"voteShopWeek\": \"[^\"]*\"",
                "\"voteShopWeek\": \"" + last.get(IsoFields.WEEK_BASED_YEAR) + "-W" + last.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) + "\""));
        out = Session.run("join Wes op", "Wes: /rank admin caisse voir Wes") + shop();
        assertTrue(out.contains("Caisse de cosmetiques : 3 a ouvrir"), out);
        assertTrue(out.contains("🗝 150   0/3 sem."), out);
        // The 150 keys left over from the first week pay for exactly this crate, so the balance
        // falls to 0.
        out = buyCosmetics(out);
        assertTrue(out.contains("Achat : Caisse de cosmetiques  (-150 clefs, reste 0 clef)"), out);
    }
}
