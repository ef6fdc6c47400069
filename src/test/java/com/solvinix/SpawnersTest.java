/*
 * Runs one scripted session that exercises the silk-touch spawner switch and then a spawner's
 * round trip. A non-op player is refused the switch. An op turns it on twice, so the second call
 * reports it already on. The op then sets the spawner's mob with an egg, mines it, picks it up,
 * places it, and mines it again. The test checks the output and the saved JSON config.
 */
package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Silk-touch spawners, with a local player of their own (her hotbar is the test's). */
class SpawnersTest {

    @Test
    void theSilkTouchSwitchIsSavedAndASpawnerKeepsItsMobBrokenPickedUpAndPlacedAgain() throws Exception {
        // Ana sets the spawner's mob with an egg, breaks it with silk touch, picks it up and places it again;
        // broken and picked up once more, it still holds its zombie
        String out = Session.run("join Ana op", "join Ben", "Ben: /rank admin spawners soie on",
                "Ana: /rank admin spawners soie on", "Ana: /rank admin spawners soie on",
                "/setblock 5 -60 5 minecraft:spawner", "give Ana zombie_spawn_egg", "use Ana 5 -60 5",
                "give Ana minecraft:diamond_pickaxe silk_touch", "break Ana 5 -60 5", "tp Ana 5.5 -60 5.5", "tick 12",
                "press 2", "place Ana 7 -60 5 minecraft:spawner", "press 1", "break Ana 7 -60 5", "tp Ana 7.5 -60 5.5",
                "tick 12", "press 2", "tooltip");
        // The second player joined without op, so the test expects his switch command to fail as
        // an argument error.
        assertTrue(out.contains("[Ben] Incorrect argument"), out);
        assertTrue(out.contains("[Ana] Spawners Toucher de soie ACTIVES"), out);
        assertTrue(out.contains("[Ana] Spawners Toucher de soie deja actives."), out);
        // Splitting on the pickup line gives 3 pieces only when that line appears exactly twice,
        // once for each break. The trailing « tooltip » output keeps the last piece from being an
        // empty string that split would drop.
        assertTrue(out.split("\\[Ana] Picked up 1 minecraft:spawner").length == 3, out);
        assertTrue(out.contains("[Ana]   tooltip: entity.minecraft.zombie"), out);
        // The switch must be written to the config file together with the name of the player who
        // changed it.
        String saved = Files.readString(Session.gameDir().resolve("config/ranks-spawners.json"));
        assertTrue(saved.contains("\"silkTouchSpawners\": true") && saved.contains("\"changedBy\": \"Ana\""), saved);
    }
}
