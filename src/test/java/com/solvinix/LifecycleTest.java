package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod's start and stop: a player's profile is created at login and saved when the server stops. */
class LifecycleTest {

    @Test
    void theProfileIsSavedAtStop() throws Exception {
        Session.run("join Bob", "tick 5");
        Session.stop();
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        String json = Files.readString(Session.gameDir().resolve("world/ranks/players/" + bob + ".json"));
        assertTrue(json.contains("\"Bob\""), json);
    }
}
