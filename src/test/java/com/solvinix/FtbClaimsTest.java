package com.solvinix;

import host.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** With FTB Teams and FTB Chunks loaded: player villages in their teams' claims, and the jobs that need them. */
class FtbClaimsTest {
    static { System.setProperty("host.mods", "ftbchunks,ftbteams"); }

    private static String founded;

    /** Alice's party Nord and Bob's own team claim land; neither is staff; each founds a village (#1 Nord, #2 Bob). */
    @BeforeAll
    static void villages() {
        founded = Session.run("join Alice", "join Bob", "team Alice Nord", "tp Alice 100 64 100", "claim Alice",
                "tp Bob 400 64 100", "claim Bob", "place Alice 100 64 100 ranks:bourg_mast",
                "place Bob 400 64 100 ranks:bourg_mast", "tick 5", "tp Bob 400 64 300",
                "place Bob 400 64 300 ranks:bourg_mast", "tick 5", "/rank admin village liste", "tp Bob 400 64 100");
    }

    @Test
    void playersFoundVillagesInTheirOwnClaimsOnly() {
        assertTrue(founded.contains("[Alice] Claimed 9 chunks for Nord around chunk 6, 6"), founded);
        assertTrue(founded.contains("[Bob] [Village] Pose le mat du village dans un de tes claims."), founded);
        assertTrue(founded.contains("#1 Village de Nord - minecraft:overworld 100 64 100"), founded);
        assertTrue(founded.contains("#2 Village de Bob - minecraft:overworld 400 64 100"), founded);
    }

    @Test
    void friendshipAndAPactBetweenPlayerVillagesShowOnTheTreatyBoard() {
        String out = Session.run("join Sam op", "tp Sam 100 64 100", "Sam: /rank admin village amitie 2 60",
                "/rank admin village pacte signer 1 2", "Alice: /rank", "click 215 167", "tick 1", "click 270 16",
                "tick 2", "click 200 38", "tick 3", "click 290 38", "tick 3", "screen", "close");
        assertTrue(out.contains("Amitie « Village de Nord » / « Village de Bob » : 60 pts"), out);
        assertTrue(out.contains("Pacte #1 signe : Village de Nord - Village de Bob"), out);
        assertTrue(out.contains("PACTES (1)"), out);
        assertTrue(out.contains(": Village de Bob"), out);
    }

    @Test
    void raisedWarBannersShowOnTheWarPageAndSignTheMasts() {
        String out = Session.run("/rank admin guerre banniere 1", "/rank admin guerre banniere 2",
                "tp Bob 1000 64 1000", "tick 40", "tp Bob 400 64 110", "tick 100",
                "use Alice 100 64 100", "tick 3", "click 102 36", "tick 3", "click 210 55", "tick 3", "screen", "close");
        assertTrue(out.contains("Banniere de guerre de Village de Bob levee"), out);
        assertTrue(out.contains("[Bob] payload ranks:bourg_war_signs"), out);
        assertTrue(out.contains("⚔ LEVEE"), out);
        assertTrue(out.contains("✘ Village de 7 jours"), out); // a war needs a week-old village: no declaration here
    }

    @Test
    void flyTurnsOnInsideTheOwnClaimAndIsRefusedOutside() {
        String out = Session.run("/rank admin vip set Alice patron 30", "tp Alice 100 64 300", "Alice: /fly",
                "tp Alice 100 64 110", "Alice: /fly");
        // the answers are toasts, shown in turn after those queued before them
        for (int i = 0; i < 100 && !out.contains("Vol active"); i++) out += Session.run("tick 20", "hud");
        assertTrue(out.contains("Tu dois etre dans un claim de ton"), out);
        assertTrue(out.contains("Vol active"), out);
    }

    @Test
    void aTeamMemberSignsTheTeamVillageUpForTheFair() {
        String out = Session.run("join Carl", "team Carl Nord", "Carl: /foire accueillir");
        assertTrue(out.contains("[Carl] [Rendez-vous] « Village de Nord » est inscrit pour accueillir la Foire"), out);
    }

    @Test
    void theOwnerPaysForTheVillageMonument() {
        String out = Session.run("tp Alice 100 64 105", "give Alice diamond 16", "Alice: /village monument",
                "button Alice [Confirmer]", "Alice: /village monument");
        assertTrue(out.contains("Eriger le monument de « Village de Nord » : 16 diamants."), out);
        assertTrue(out.contains("Le monument de « Village de Nord » est deja erige."), out);
    }
}
