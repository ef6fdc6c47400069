/*
 * End-to-end tests that drive a scripted game session through Session.run, where each string is
 * one step and the returned text holds the output checked by the asserts. Session.clickOn builds a
 * click step from a captured screen and a label.
 */
package com.solvinix;

import com.solvinix.client.companion.CompanionBrain;
import com.solvinix.client.companion.CompanionWorld;
import host.Session;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A companion's nickname from the HUD's Compagnons page, and orders from the R wheel: Alice is the local client's player. */
class CompanionCareTest {

    @BeforeAll
    static void localPlayer() {
        Session.run("join Alice op", "Alice: /rank", "press ESCAPE", "close");
    }

    @Test
    void aNicknameGivenOnTheCompanionsPageIsKeptOverARestart() {
        String page = Session.run("Alice: /rank admin set Alice rescape", "tick", "Alice: /rank", "click 190 16", "click 110 38", "screen");
        String out = Session.run(Session.clickOn(page, "Surnom..."), "type Roux", Session.clickOn(page, "✔ Ok"), "tick 3");
        assertTrue(out.contains("[Alice] [Compagnons] Renard roux s'appelle maintenant « Roux »."), out);
        // Stopping and joining again acts as the restart, so the nickname must come back from
        // storage.
        Session.stop();
        out = Session.run("join Alice op", "Alice: /rank compagnon liste");
        assertTrue(out.contains(" : Roux (Renard roux)"), out);
    }

    @Test
    void theFoxToldToStayHereWaitsThenComesToHeel() {
        // The offline-mode id derived from the name, used to pick Alice's fox out of all companion
        // brains.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        // the fox alone with her
        String wheel = Session.run("Alice: /rank compagnon renvoyer tout", "Alice: /rank compagnon appeler renard_roux",
                "tp Alice 300 -60 300", "tick 100", "key R 7", "screen");
        CompanionBrain fox = CompanionWorld.brains().stream()
                .filter(b -> alice.equals(b.owner) && b.companionId.equals("renard_roux")).findFirst().orElseThrow();
        // Position recorded before the order, as the reference point for staying put.
        double x = fox.x, z = fox.z;
        Session.run(Session.clickOn(wheel, "Reste ici"), "walk Alice 300 -60 315", "tick 200");
        // Horizontal distance only: after Alice walks 15 blocks away, the fox must still be within
        // 2 blocks of where it stood.
        assertTrue(Math.hypot(fox.x - x, fox.z - z) < 2, fox.x + " " + fox.z);
        wheel = Session.run("key R 7", "screen");
        Session.run(Session.clickOn(wheel, "Au pied"), "tick 200");
        // After 200 ticks the fox must be within 5 blocks of Alice at 300, 315.
        assertTrue(Math.hypot(fox.x - 300, fox.z - 315) < 5, fox.x + " " + fox.z);
    }
}
