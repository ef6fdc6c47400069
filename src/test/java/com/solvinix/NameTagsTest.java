/*
 * Checks how other players' name tags appear in the local client's rendered frame, using the
 * host's scripted `Session.run` to join players, move them, advance ticks and capture a frame as
 * text. The first test reads a tag's flag, name and grade lines, then its idle-time line. The
 * second test shows that a block wall between the two players hides the tag.
 */
package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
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
        // 6100 ticks is 305 s at 20 ticks a second, just over five minutes, so the idle line reads
        // "5 min".
        assertTrue(out.contains("[Alice]   name tag Bob: AFK") && out.contains("[Alice]   name tag Bob:  · 5 min"), out);
    }

    @Test
    void aTagBehindAWallIsNotDrawn() {
        String out = Session.run("join Alice op", "join Cid", "tp Alice 0.5 -60 0.5 0 0", "tp Cid 6.5 -60 8", "frame");
        assertTrue(out.contains("[Alice]   name tag Cid: Cid"), out);
        // a stone wall goes up between them
        List<String> wall = new ArrayList<>();
        // The wall is 5 columns (x 2..6) by 4 rows (y -60..-57), 20 stone blocks in the plane z =
        // 5. That plane lies between Alice at z 0.5 and Cid at z 8, so it cuts her line of sight.
        for (int x = 2; x <= 6; x++) for (int y = -60; y <= -57; y++) wall.add("place Alice " + x + " " + y + " 5 minecraft:stone");
        Session.run(wall.toArray(String[]::new));
        out = Session.run("tick 5", "frame");
        // The frame is taken after five ticks so the client has the new blocks. Only the absence
        // of any "name tag Cid" line is asserted.
        assertFalse(out.contains("name tag Cid"), out);
    }
}
