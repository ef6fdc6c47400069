package com.solvinix;

import host.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Staff and moderation: sanctions, roles, vanish, panel and sheet, journal and audit, help desk. */
class StaffTest {

    /** Alice, an operator, is the local client's player; each test brings its own players. */
    @BeforeAll
    static void staffOnline() {
        Session.run("join Alice op");
    }

    @Test
    void sanctionsAreRecordedMutedChatRefusedAndKickLogsOut() {
        String out = Session.run("join Bob", "Alice: /warn Bob spam", "Alice: /history Bob",
                "Alice: /mute Bob 10m insulte", "Bob: coucou", "Alice: /civisme Bob set 40",
                "Alice: /kick Bob dehors");
        assertTrue(out.contains("[Alice] [Moderation] Bob — Avertissement (civisme -15 -> 85/100)"), out);
        assertTrue(out.contains("--- Casier de Bob ---"), out);
        assertTrue(out.contains("[Bob] [Moderation] Tu es muet"), out);
        assertFalse(out.contains("coucou"), out);
        assertTrue(out.contains("Civisme de Bob regle a 40/100"), out);
        assertTrue(sees(out, "Alice", "Bob a quitte le serveur"), out);
    }

    @Test
    void sanctionsNeedTheRoleNodes() {
        String out = Session.run("join Carl", "join Dora", "Carl: /warn Dora x");
        assertFalse(out.contains("avertissement"), out);
        out = Session.run("/rank admin role Carl helper", "Carl: /warn Dora x", "Carl: /kick Dora y");
        assertTrue(out.contains("[Carl] [Ranks] Tu es maintenant Helper."), out);
        assertTrue(out.contains("[Dora] [Moderation] Vous avez recu un avertissement"), out);
        assertFalse(out.contains("[disconnected]"), out);
    }

    @Test
    void vanishHidesFromPlayersAndTellsStaff() {
        String out = Session.run("join Eve", "join Finn", "/vanish Eve on", "/vanish Eve on");
        assertTrue(sees(out, "Finn", "Eve a quitte le serveur"), out);
        assertTrue(out.contains("[Alice] [Vanish] Eve est maintenant invisible."), out);
        assertFalse(sees(out, "Alice", "Eve a quitte le serveur"), out);
        assertTrue(out.contains("Eve est deja en vanish."), out);
        out = Session.run("/vanish Eve off");
        assertTrue(sees(out, "Finn", "Eve a rejoint le serveur"), out);
    }

    @Test
    void panelAndSheetOpenAndTheirActionsRun() {
        String out = Session.run("join Gus", "give Gus minecraft:diamond 5", "Alice: /staff", "screen",
                "Alice: /staff Gus", "click 25 220", "click 170 220", "close");
        assertTrue(out.contains("🛡 Panneau staff"), out);
        assertTrue(out.contains("InspectScreen \"Fiche - Gus\""), out);
        assertTrue(out.contains("[Alice] [Staff] Teleporte vers Gus."), out);
        assertTrue(out.contains("[Alice] Menu opened \"Inventaire de Gus\": 5 minecraft:diamond"), out);
    }

    @Test
    void journalNotesDeathsAndAudit() {
        String out = Session.run("join Hal", "Hal: bonjour a tous", "Alice: /staff note Hal joueur suspect",
                "Alice: /staff journal Hal chat", "Alice: /staff journal Hal notes", "Alice: /staff journal Hal xyz",
                "die Hal", "Alice: /staff journal Hal morts", "Alice: /staff audit", "Alice: /rank admin activite Hal");
        assertTrue(out.contains("Note ajoutee sur Hal."), out);
        assertTrue(out.contains("--- chat de Hal (page 1/1, 1 lignes) ---"), out);
        assertTrue(out.contains("Alice : joueur suspect"), out);
        assertTrue(out.contains("Type inconnu : chat, mp, cmd, notes, audit ou morts."), out);
        assertTrue(out.contains("--- morts de Hal (page 1/1, 1 lignes) ---"), out);
        assertTrue(out.contains("Alice note Hal — joueur suspect [cmd]"), out);
        assertTrue(out.contains("=== Activite de Hal ==="), out);
    }

    @Test
    void helpRequestFromAskToFinish() {
        String out = Session.run("join Ivy", "Ivy: /rank aide je suis coince dans une grotte",
                "Ivy: /rank aide encore une fois", "Ivy: /staff aide liste", "/staff aide liste",
                "Alice: /staff aide accepter Ivy", "Alice: /staff aide terminer",
                "Alice: /staff aide terminer sortie de la grotte");
        assertTrue(out.contains("[Alice] [Aide] Ivy demande de l'aide : « je suis coince dans une grotte »"), out);
        assertTrue(out.contains("[Ivy] [Aide] Tu as deja une demande en attente."), out);
        assertTrue(out.contains("[console] [Aide] Demandes d'aide : 1 ouverte(s), 0 en cours."), out);
        assertFalse(out.contains("[Ivy] [Aide] Demandes d'aide"), out);
        assertTrue(out.contains("[Ivy] [Aide] Alice a pris ta demande"), out);
        assertTrue(out.contains("[Alice] [Aide] Ecris en une phrase ce que tu as fait"), out);
        assertTrue(out.contains("[Ivy] [Aide] Alice a termine ta demande : sortie de la grotte"), out);
    }

    /** Whether a line that player saw contains the text. */
    private static boolean sees(String out, String who, String text) {
        return out.lines().anyMatch(l -> l.startsWith("[" + who + "] ") && l.contains(text));
    }
}
