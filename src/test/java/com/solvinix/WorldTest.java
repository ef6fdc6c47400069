/*
 * Checks the gift NPC commands, the mod's registered blocks and items, config reload and the
 * rocket rule. Each test runs as a batch of console lines on the shared server, and its printed
 * text is searched.
 */
package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** World & misc: gift NPC set-up, the mod's blocks and items, config reload. */
class WorldTest {

    @Test
    void giftNpcsNeedAnAdminStaffRank() {
        // The first creation, with op but no staff rank, gives Incorrect argument; after the admin
        // rank, the NPC is created where Cid stands.
        String out = Session.run("join Ana op", "join Cid op", "Cid: /rank admin pnj creer Noel",
                "Cid: /rank admin staff set Cid admin", "tp Cid 8 64 -4", "Cid: /rank admin pnj creer Noel",
                "Cid: /rank admin pnj liste", "Cid: /rank admin pnj tourner o Noel", "Cid: /rank admin pnj retirer Noel");
        assertTrue(out.contains("[Cid] Incorrect argument"), out);
        // The o argument turns the NPC to Ouest, at 90°.
        assertTrue(out.contains("[Cid] PNJ « Noel » tourne : il regarde vers Ouest (90°)."), out);
        assertTrue(out.contains("[Cid] PNJ « Noel » retire (0 dons au total)."), out);
        assertTrue(out.contains("[Cid] PNJ « Noel » cree en 8 64 -4."), out);
        assertTrue(out.contains("[Cid]  - Noel · toutes les 24 h · par joueur · 8 64 -4 overworld · 0 dons"), out);
    }

    @Test
    void theModsBlocksAndItemsAreRegisteredAndTheConfigReloads() {
        // Giving the key and placing each portal by its ranks id show that they are registered.
        String out = Session.run("join Ana op", "join Dee op", "give Dee ranks:vote_key", "place Dee 3 64 3 ranks:mining_portal",
                "place Dee 4 64 3 ranks:dungeon_portal", "Dee: /rank admin reload");
        assertTrue(out.contains("[Dee] Got 1 Clef de vote"), out);
        assertTrue(out.contains("[Dee] Placed ranks:mining_portal at 3, 64, 3"), out);
        assertTrue(out.contains("[Dee] Placed ranks:dungeon_portal at 4, 64, 3"), out);
        assertTrue(out.contains("[Dee] Ranks configuration reloaded!"), out);
    }
    @Test
    void aGiftNpcHandsItsGiftOncePerPeriod() {
        // Ana (the local client) fills the NPC from her hand in its settings screen, then clicks on it twice.
        String out = Session.run("join Ana op", "tick 1", "Ana: /rank admin staff set Ana admin", "tp Ana 30 64 30",
                "/setblock 30 63 30 minecraft:stone", "give Ana diamond 3", "tick 1", "Ana: /rank admin pnj creer Sapin",
                "click 520 60", "click 40 240", "close", "tp Ana 30.5 64 33 180 10", "tick 5", "useitem Ana", "tick 5",
                "click 390 166", "tick 5", "useitem Ana", "tick 5", "screen", "close");
        // The tp's yaw of 180 has Ana face north, toward the NPC at z 30; her second use shows
        // Deja recu on the screen.
        assertTrue(out.contains("[Ana] Sapin : Voici ton cadeau, Ana !"), out);
        assertTrue(out.contains("Deja recu"), out);
    }

    @Test
    void rocketsAreRefusedOnlyWhileGlidingOutsideTheAllowedDimensions() {
        String out = Session.run("join Ana op", "join Eli", "give Eli firework_rocket 2", "useitem Eli", "glide Eli",
                "dim Eli the_end", "useitem Eli", "dim Eli overworld", "useitem Eli", "leave Eli");
        // The popup must appear exactly once, after the return to the overworld: there is none for
        // the use before gliding, nor for the use in the end.
        int toast = out.indexOf("[Eli] payload ranks:popup");
        assertTrue(toast > out.indexOf("[Eli] Now in minecraft:overworld") && toast == out.lastIndexOf("[Eli] payload ranks:popup"), out);
    }
}
