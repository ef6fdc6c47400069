package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Other players' name tags in a frame of the local client's world (Alice's): grade, newcomer flag, AFK time. */
class NameTagsTest {

    @Test
    void aNewcomersTagShowsItsFlagAndGradeThenHowLongItIsAfk() {
        String out = Session.run("join Alice op", "join Bob", "tp Bob 0.5 -60 4", "frame");
        assertTrue(out.contains("[Alice]   name tag Bob: Nouveau"), out);
        assertTrue(out.contains("[Alice]   name tag Bob: Bob"), out);
        assertTrue(out.contains("[Alice]   name tag Bob: Naufrage"), out);
        // five idle minutes
        out = Session.run("tick 6100", "frame");
        assertTrue(out.contains("[Alice]   name tag Bob: AFK") && out.contains("[Alice]   name tag Bob:  · 5 min"), out);
    }
}
