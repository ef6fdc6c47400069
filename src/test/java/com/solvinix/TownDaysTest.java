/*
 * Tests a scheduled village event across a restart by rewriting saved times instead of waiting for
 * them. After the stop, the inauguration's due time is read from the journal file, and every saved
 * time in the named files is shifted earlier so that the due time lies a minute in the past. The
 * next start must then celebrate it. ranks resolves file names under the world's ranks folder, and
 * timePasses hands the file edit and the shift to TownWarTest's helpers.
 */
package com.solvinix;

import com.google.gson.JsonParser;
import host.Session;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Towns over hours and days: what waits on the wall clock comes after a restart whose saved times were moved earlier. */
class TownDaysTest {

    private static Path ranks(String file) {
        // Files are read and edited here only while the server is stopped.
        return Session.gameDir().resolve("world/ranks/" + file);
    }

    /** Moves every saved time of FILES (server stopped) earlier, so that the time AT (epoch ms) is a minute past. */
    private static void timePasses(long at, String... files) throws Exception {
        // For example, with the inauguration due an hour from now, shift is about 3 600 000 + 60
        // 000 ms; moving every time earlier by that leaves the due time 60 000 ms in the past.
        long shift = at - System.currentTimeMillis() + 60_000;
        for (String f : files) TownWarTest.edit(ranks(f), o -> TownWarTest.earlier(o, shift));
    }

    /** Alice builds a house in her village and schedules its inauguration an hour ahead; the hour passes; she is there for it. */
    @Test
    void aHouseInaugurationScheduledAnHourAheadIsCelebratedWhenItsHourComes() throws Exception {
        // the journal watches the village from its first scan: the house is built after it
        Session.run("join Alice op", "tp Alice 14100 -60 100", "place Alice 14100 -60 100 ranks:bourg_mast", "tick 200",
                "place Alice 14110 -60 100 minecraft:oak_door", "place Alice 14112 -60 100 minecraft:red_bed",
                "tp Alice 14110 -60 102", "Alice: /village inspecter maison", "tick 225", "use Alice 14100 -60 100", "tick 3", "click 82 36");
        String out = "";
        // The event list is scrolled down until a « Programmer » button shows, with up to 100
        // tries 50 apart.
        for (int i = 0; i < 100 && !out.contains("Programmer"); i++)
            out = Session.pause(50) + Session.run("scroll 200 200 -300", "scroll 200 200 -300", "screen");
        assertTrue(out.contains("✦ Maison de 1 lit · validee, a inaugurer"), out);
        String picker = Session.run(Session.clickOn(out, "Programmer"), "tick 2", "screen");
        out = Session.run(Session.clickOn(picker, "✔ Confirmer"), "tick 3", "close");
        assertTrue(out.contains("[Village] Inauguration programmee le "), out);
        Session.stop();
        // This is read after the stop so the file holds the saved schedule; the first inauguration
        // of village 1 gives the due time.
        long at = JsonParser.parseString(Files.readString(ranks("village_journal.json"))).getAsJsonObject().getAsJsonObject("villages")
                .getAsJsonObject("1").getAsJsonArray("inaugs").get(0).getAsJsonObject().get("at").getAsLong();
        // Both files are shifted by the same amount, so their saved times stay in the same order
        // relative to each other.
        timePasses(at, "village_journal.json", "events.json");
        out = Session.run("join Alice op", "tp Alice 14105 -60 100");
        // Up to 20 rounds of 20 ticks leave time for the overdue event to fire and appear in the
        // HUD.
        for (int i = 0; i < 20 && !out.contains("Maison de 1 lit inauguree"); i++) out += Session.run("tick 20", "hud");
        assertTrue(out.contains("Maison de 1 lit inauguree"), out);
    }
}
