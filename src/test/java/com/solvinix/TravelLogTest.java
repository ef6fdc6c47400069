/*
 * Runs one shared server session through console lines and checks the text each batch printed. The
 * class set-up writes Dan's saved profile and joins both players. Each test then issues moves,
 * commands, ticks and screen clicks through Session.run and searches the returned output.
 * Positions, Dan's warp and Carl's staff rank all live in that one server, so a test sees what
 * earlier lines left behind.
 */
package com.solvinix;

import host.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The travel log in its own world, with Carl as the local client: the newcomer compass, a stamp found on foot
 * (discovery waits out the 30 s taint of a fresh login), the warp cooldown after a trip, and a panorama made
 * from the carnet's screen.
 */
class TravelLogTest {

    /** Carl joins first (the local client); Dan has the reputation a warp needs. */
    @BeforeAll
    static void players() throws Exception {
        // Starting first creates the game folder, since Session.gameDir() is null until then.
        Session.start();
        // This is the offline-mode player UUID, a name-based UUID of "OfflinePlayer:" plus the
        // name, so the file is the one read when Dan joins.
        UUID dan = UUID.nameUUIDFromBytes("OfflinePlayer:Dan".getBytes(StandardCharsets.UTF_8));
        Path file = Session.gameDir().resolve("world/ranks/players/" + dan + ".json");
        Files.createDirectories(file.getParent());
        // 300 is above the 250 that warp creation needs, as WarpsTest's refusal message shows.
        Files.writeString(file, "{\"uuid\":\"" + dan + "\",\"name\":\"Dan\",\"validatorReputation\":300}");
        Session.run("join Carl", "join Dan");
    }

    @Test
    void aWarpWalkedToIsStampedThenReachedOnceACooldown() throws Exception {
        String out = Session.run("tp Carl 0 -60 0", "tp Dan 60 -60 60", "Dan: /rank warp creer Ferme",
                "tp Dan 0 -60 0", "tick 200", "hud");
        // The time is taken after the batch, so the wait below counts from the teleports.
        long teleported = System.currentTimeMillis();
        // the newcomer's compass points to the place still to discover
        assertTrue(Pattern.compile("\\[Carl\\]   hud \\d+,\\d+: \\d+ m").matcher(out).find(), out);
        // Sleeps whatever is left of 31 s after that moment, a second past the taint; Math.max
        // keeps the argument from going negative, which Thread.sleep rejects.
        Thread.sleep(Math.max(0, teleported + 31_000 - System.currentTimeMillis()));
        // The walk stamps the warp, so the first tp to Ferme succeeds; the second, from 0 -60 0,
        // hits the cooldown, and the list then shows one visit.
        out = Session.run("walk Carl 40 -60 40", "Carl: /rank warp tp Ferme", "tp Carl 0 -60 0",
                "Carl: /rank warp tp Ferme", "Carl: /rank warp list");
        assertTrue(out.contains("[Carl] [Ranks] Teleporte au warp Ferme de Dan  · prochain voyage dans 3 h 00"), out);
        assertTrue(out.contains("[Carl] [Ranks] Prochain voyage dans 3 h 00 (un voyage par warp toutes les 3 h 00)."), out);
        assertTrue(out.contains("[Carl] • Ferme par Dan  👁1 ♥0  [TP]"), out);
    }

    @Test
    void aPanoramaIsCreatedFromTheCarnetAndWaitsForValidation() {
        // The click coordinates are positions on the carnet screens, and each tick 5 gives a
        // screen time to open. The last line has no player prefix, so it runs as the console.
        String out = Session.run("tp Carl 10 -20 10", "Carl: /rank", "tick 5", "click 215 167",
                "click 360 16", "tick 5", "click 130 38", "tick 5", "click 300 56", "tick 5", "click 360 248",
                "click 100 53", "type Vue du lac", "click 100 85", "type Un banc face au lac", "click 380 252",
                "tick 5", "/carnet panorama liste");
        assertTrue(out.contains("[Carl] [Ranks] Panorama cree : « Vue du lac ». Il deviendra decouvrable une fois valide."), out);
        assertTrue(out.contains("[console]  • Vue du lac de Carl · pending · 10 -20 10 · 0 tampon(s)"), out);
    }

    @Test
    void aGliderInAnAirColumnIsLiftedAndSparedTheWallImpact() {
        // Eli sets an air column far from the other places; Carl glides into it (staff for a moment, to read his place)
        String out = Session.run("join Eli op", "tp Eli 500 -60 500", "Eli: /rank admin courant ajouter Piste", "/rank admin staff set Carl fondateur",
                "tp Carl 502 -55 500", "glide Carl", "tick 10", "Carl: /setspawn", "hurt Carl 4 fly_into_wall", "glide Carl off",
                "Eli: /rank admin courant retirer Piste", "leave Eli", "/rank admin staff remove Carl", "tp Carl 800 -55 800", "hurt Carl 4 fly_into_wall");
        // /setspawn, allowed by the staff rank, prints Carl's place: x in the 500s and y between
        // -49.99 and -40.00, so the column lifted him from -55.
        assertTrue(Pattern.compile("overworld 50\\d\\.\\d\\d -4\\d\\.\\d\\d").matcher(out).find(), out);
        // The first hurt, inside the column while gliding, must not bring him to 16.0; only the
        // hurt after the teleport to 800 may print it.
        assertTrue(out.indexOf("[Carl] Health 16.0/20.0") > out.indexOf("Teleported to 800"), out);
    }
}
