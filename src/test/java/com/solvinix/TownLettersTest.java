package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Towns seen by a player without rights (the local client is no operator): letters between two villages. */
class TownLettersTest {

    @Test
    void aLetterTakenFromTheBoardIsCarriedOnFootToItsVillage() {
        String out = Session.run("join Alice", "join Bob op", "join Carol op",
                "tp Carol 5500 -60 100", "place Carol 5500 -60 100 ranks:bourg_mast", "tick 5",
                "Carol: /rank admin village peupler 6",
                "tp Bob 5100 -60 100", "place Bob 5100 -60 100 ranks:bourg_mast", "tick 5",
                "Bob: /rank admin village peupler 6", "tp Alice 5102 -60 100", "tick 600",
                "use Alice 5100 -60 100", "tick 3", "screen", "click 390 101", "tick 3", "close", "tooltip",
                "walk Alice 5497 -60 100", "tick 5", "use Alice 5500 -60 100");
        assertTrue(out.contains("Village de Carol · 400 blocs · E"), out);
        assertTrue(out.contains("tooltip: Lettre pour "), out);
        assertTrue(out.contains("arrive : donne-lui la lettre en main propre."), out);
    }
}
