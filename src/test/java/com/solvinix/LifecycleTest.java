package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod's start and stop: a player's profile is created at login and saved when the server stops; client settings and the world are kept. */
class LifecycleTest {

    @Test
    void theProfileIsSavedAtStop() throws Exception {
        Session.run("join Bob", "tick 5");
        Session.stop();
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        String json = Files.readString(Session.gameDir().resolve("world/ranks/players/" + bob + ".json"));
        assertTrue(json.contains("\"Bob\""), json);
    }

    @Test
    void aClientSettingChangedOnItsScreenIsKeptForTheNextStart() throws Exception {
        Session.run("join Bob", "Bob: /rank notifications", "click 341 116", "click 290 223");
        Session.stop();
        // the game started again on the same folder, in a JVM of its own
        Path log = Session.gameDir().resolve("restart.log");
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "host.Host", Session.gameDir().toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        game.getOutputStream().write("join Bob\nBob: /rank notifications\nscreen\nstop\n".getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        assertTrue(game.waitFor(3, TimeUnit.MINUTES));
        String out = Files.readString(log);
        assertTrue(out.contains("[Bob]   text 255,115: Haut droite"), out);
    }

    /** Ann's village (its mast, a house of a door and a bed) is awake and whole at the next start. */
    @Test
    void aVillageFoundedBeforeARestartIsAwakeAndWholeAfterIt() {
        Session.run("join Ann op", "tp Ann 300 -60 100", "place Ann 300 -60 100 ranks:bourg_mast", "tick 5",
                "place Ann 310 -60 100 minecraft:oak_door", "place Ann 312 -60 100 minecraft:red_bed", "tick 20");
        Session.stop();
        // the masts are checked every 600 ticks
        String out = Session.run("join Ann op", "tp Ann 310 -60 102", "tick 700", "Ann: /rank admin village info",
                "Ann: /village inspecter maison", "tick 25");
        assertFalse(out.contains("a disparu"), out);
        assertTrue(out.contains("[Ann] eveille, "), out);
        assertTrue(out.contains(" 1 maisons"), out);
        assertTrue(out.contains("[Ann] Inspection : maison prete"), out);
    }
}
