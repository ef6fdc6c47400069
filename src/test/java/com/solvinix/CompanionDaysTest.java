/*
 * Strokes Alice's fox twice in one session and checks that only the first stroke shows the
 * "Caresse" toast. It then stops the server, moves the saved bond's day back by one, rejoins and
 * strokes again. stroke() does the aiming through CosmeticsTest.facingFox and returns the client's
 * output. The save is edited only after Session.stop(), once nothing else is writing her player
 * file.
 */
package com.solvinix;

import com.google.gson.JsonObject;
import host.Session;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.UUID;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A companion's bond from day to day, over a restart: Alice is the local client's player. */
class CompanionDaysTest {

    /**
     * Name-based UUID made from "OfflinePlayer:Alice", the id an offline-mode server gives her; it
     * names her file under world/ranks/players.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));

    /** Alice, empty-handed, strokes her fox: 1.5 blocks north of it, looking down at its middle, once it is drawn. */
    private static String stroke() throws InterruptedException {
        Session.run("tick 100");
        return Session.run(CosmeticsTest.facingFox(), "tick 1", "frame", "useitem Alice", "tick 5", "hud");
    }

    /** A stroke bonds once a day: the second of the day brings nothing, the first of the next day does again. */
    @Test
    void strokingTheFoxBondsOnceADayAndAgainTheNextDay() throws Exception {
        // an empty hand strokes: the camp's mast given at login is tossed
        Session.run("join Alice op", "tick 100", "toss Alice", "tp Alice 2000 -60 2000");
        String out = stroke();
        assertTrue(out.contains("Caresse · Renard roux"), out);
        out = stroke();
        assertFalse(out.contains("Caresse · Renard roux"), out);
        Session.stop();
        // the day goes by
        TownWarTest.edit(Session.gameDir().resolve("world/ranks/players/" + ALICE + ".json"), o -> {
            JsonObject fox = o.getAsJsonObject("companionBonds").getAsJsonObject("renard_roux");
            // Both strokes ran but only one bonded: the saved points are 15, one stroke's worth,
            // not 30.
            assertTrue(fox.get("p").getAsInt() == 15, o.toString());
            // Moving the saved day from D to D-1 makes the next stroke the first of a new day, so
            // it bonds again.
            fox.addProperty("d", LocalDate.parse(fox.get("d").getAsString()).minusDays(1).toString());
        });
        Session.run("join Alice op", "tp Alice 2000 -60 2000");
        out = stroke();
        assertTrue(out.contains("Caresse · Renard roux"), out);
    }
}
