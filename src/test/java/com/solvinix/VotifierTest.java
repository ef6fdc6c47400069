/*
 * Checks the vote rewards with a host mod loaded, in one batch: a vote while Bob is away,
 * delivered at his login, then a vote while he is online, then the key deposit.
 */
package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Votifier loaded (host setting): a vote gives its reward and the vote key; an offline vote waits for the next login. */
class VotifierTest {
    static {
        // The property is set in a static block so it exists before the first Session.run starts
        // this JVM's one server.
        System.setProperty("host.mods", "votifier");
    }

    @Test
    void anOfflineVoteIsGivenAtLoginAndAnOnlineVoteAtOnceAndItsKeyIsDepositedByAClickInTheAir() {
        // Pitch -90 has Bob look straight up, so the attack hits air.
        String out = Session.run("join Bob", "leave Bob", "vote Bob", "join Bob", "tick 60", "tooltip", "vote Bob", "hud",
                "Bob: /rank info", "tp Bob 0 -60 0 0 -90", "attack Bob");
        assertTrue(out.contains("[Bob] 🗝 Merci pour tes votes ! 1 Caisse de vote recue pendant ton absence."), out);
        assertTrue(out.contains("[Bob] [Ranks] 🎉 Merci d'avoir vote pendant ton absence ! 1 recompense(s) de vote delivree(s)."), out);
        assertTrue(out.contains("[Bob]   tooltip: Clef de vote"), out);
        assertTrue(out.contains(": Merci pour ton vote !") && out.contains(": +1 Clef de Vote · +1 Caisse"), out);
        assertTrue(out.contains("Votes: 2"), out);
        assertTrue(out.contains("[Bob] 🗝 +2 Clefs de Vote deposees (total 2)"), out);
    }
}
