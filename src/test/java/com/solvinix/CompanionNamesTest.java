package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A companion's nickname given on the HUD's Compagnons page, over a restart: Alice is the local client's player. */
class CompanionNamesTest {

    @Test
    void aNicknameGivenOnTheCompanionsPageIsKeptOverARestart() {
        String page = Session.run("join Alice op", "Alice: /rank", "press ESCAPE", "Alice: /rank admin set Alice rescape", "tick",
                "Alice: /rank", "click 190 16", "click 110 38", "screen");
        String out = Session.run(Session.clickOn(page, "Surnom..."), "type Roux", Session.clickOn(page, "✔ Ok"), "tick 3");
        assertTrue(out.contains("[Alice] [Compagnons] Renard roux s'appelle maintenant « Roux »."), out);
        Session.stop();
        out = Session.run("join Alice op", "Alice: /rank compagnon liste");
        assertTrue(out.contains(" : Roux (Renard roux)"), out);
    }
}
