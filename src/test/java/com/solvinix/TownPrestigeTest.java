/*
 * Runs one scripted session with the FTB Chunks and FTB Teams mods loaded. Alice founds a village
 * inside her claim, names it for free, pays diamonds to rename it and to raise its monument, then
 * the server is restarted. The second run checks that both the new name and the monument were
 * saved.
 */
package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A player village's prestige: paid rename and monument, kept over a restart; FTB claims loaded. */
class TownPrestigeTest {
    static { System.setProperty("host.mods", "ftbchunks,ftbteams"); }

    /** Alice names her village free of charge, renames it for diamonds and raises its monument; both outlast a restart. */
    @Test
    void aRenameAndAMonumentPaidInDiamondsOutlastARestart() {
        String out = Session.run("join Alice", "tp Alice 100 64 100", "claim Alice", "place Alice 100 64 100 ranks:bourg_mast", "tick 5",
                "Alice: /village renommer Bourgval", "Alice: /village renommer Pierrefeu", "give Alice diamond 30",
                "Alice: /village renommer confirmer", "Alice: /village monument", "Alice: /village monument confirmer");
        assertTrue(out.contains("[Alice] [Village] Ton village s'appelle maintenant « Bourgval »."), out);
        assertTrue(out.contains("[Alice] [Village] Renommer « Bourgval » en « Pierrefeu » : 8 diamants. [Confirmer] [Annuler]"), out);
        assertTrue(out.contains("[Alice] [Village] « Bourgval » s'appelle maintenant « Pierrefeu » (-8 diamants)."), out);
        assertTrue(out.contains("[Alice] [Village] Eriger le monument de « Pierrefeu » : 16 diamants. [Confirmer] [Annuler]"), out);
        // Stopping the session here means the second run can only see the village through what was
        // saved.
        Session.stop();
        out = Session.run("join Alice", "tp Alice 100 64 100", "Alice: /village monument", "Alice: /village renommer Roc",
                "/rank admin village liste");
        // After the restart the monument prompt reports it as raised, and the rename price quotes
        // the name from before the restart.
        assertTrue(out.contains("[Alice] Le monument de « Pierrefeu » est deja erige."), out);
        assertTrue(out.contains("[Alice] [Village] Renommer « Pierrefeu » en « Roc » : 8 diamants."), out);
        assertTrue(out.contains("#1 Pierrefeu - minecraft:overworld 100 64 100"), out);
    }
}
