/*
 * Runs commands and client packets with none of the companion mods loaded and checks the
 * fallbacks. Economy stats are refused or left out, and the map layer goes only to a client that
 * sent the map hello.
 */
package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Compat with the other mods, none of which is loaded here: their "mod absent" behaviour. */
class CompatTest {

    @Test
    void withoutHudCreatorEconomyStatsAreHidden() {
        String out = Session.run("join Alice op", "Alice: /rank top money_earned", "Alice: /rank top mob_kills",
                "Alice: /rank info");
        // The money stat is unknown here, while a vanilla stat's top list and the info page still
        // answer, without the money line.
        assertTrue(out.contains("[Alice] Stat inconnue: money_earned"), out);
        assertTrue(out.contains("=== Top 10 — Monstres tues ==="), out);
        assertTrue(out.contains("=== Rank Info: Alice ==="), out);
        assertFalse(out.contains("Argent gagne"), out);
    }

    /** Dio's client has Diorama (its hello, sent as Diorama's client does): he gets the map layer and its update; Nod, without, gets none. */
    @Test
    void aDioramaClientGetsTheMapLayerAndItsUpdates() {
        Session.run("join Mara op", "join Dio", "join Nod");
        String out = Session.fromClientOf("Dio", new com.solvinix.network.map.MapHelloPacket());
        assertTrue(out.contains("[Dio] payload ranks:map_layer"), out);
        out = Session.run("Mara: /rank admin event marqueur poser Lanternes", "tick 3", "Mara: /rank admin event marqueur vider");
        assertTrue(out.contains("[Dio] payload ranks:map_layer"), out);
        // Nod never sent the hello, so the marker updates reach Dio alone.
        assertFalse(out.contains("[Nod] payload ranks:map_layer"), out);
    }
}
