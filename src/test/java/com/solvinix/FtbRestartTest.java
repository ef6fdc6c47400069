/*
 * Checks with FTB Teams and FTB Chunks loaded that team, claim and village data outlive a server
 * stop. Each test does its setup, calls Session.stop, then runs commands again on the same saved
 * world and asserts on what follows. A second test checks that a player who logs out while flying
 * lands at the next login without taking fall damage.
 */
package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** With FTB Teams and FTB Chunks loaded: teams and claims are kept over a restart. */
class FtbRestartTest {
    static { System.setProperty("host.mods", "ftbchunks,ftbteams"); }

    /** Alice's party Nord founds a village in its claim; after a restart Carl joins Nord and signs its village up, Alice flies in it. */
    @Test
    void aPartysVillageKeepsItsTeamAndClaimOverARestart() {
        Session.run("join Alice", "team Alice Nord", "tp Alice 100 64 100", "claim Alice",
                "place Alice 100 64 100 ranks:bourg_mast", "tick 5");
        // The next run works on the world saved here, so everything asserted after it must have
        // been stored.
        Session.stop();
        // Carl joins Nord only after the restart. His sign-up naming Nord shows the
        // team-to-village link was reloaded, and Alice's flight at z 110 shows the claim was.
        String out = Session.run("join Alice", "join Carl", "team Carl Nord", "Carl: /foire accueillir",
                "/rank admin vip set Alice patron 30", "tp Alice 100 64 110", "Alice: /fly");
        // the answers are toasts, shown in turn after those queued before them
        for (int i = 0; i < 100 && !out.contains("Vol active"); i++) out += Session.run("tick 20", "hud");
        assertTrue(out.contains("[Carl] Joined team Nord"), out);
        assertTrue(out.contains("[Carl] [Rendez-vous] « Village de Nord » est inscrit pour accueillir la Foire"), out);
        assertTrue(out.contains("Vol active"), out);
    }

    /** Dora flies in her own claim and logs out mid-air, her flight taken away; at her next login the fall guard spares her the drop. */
    @Test
    void aPlayerWhoLeftMidAirIsSparedTheFallAtTheNextLogin() {
        // Dora turns flight on and leaves in the air. She then rejoins and the fall command drops
        // her.
        String out = Session.run("join Dora", "tp Dora 700 64 700", "claim Dora", "/rank admin vip set Dora patron 30",
                "Dora: /fly", "leave Dora", "join Dora", "fall Dora");
        assertTrue(out.contains("[Dora] Fell 124.0 blocks"), out);
        // No Health line means the drop did no damage.
        assertFalse(out.contains("[Dora] Health"), out);
    }
}
