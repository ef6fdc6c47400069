/*
 * Exercises moderation end to end through Session scripts. Each test joins its own players, drives
 * commands, screen clicks and ticks, then asserts on the combined text of chat, screen dumps and
 * disconnect messages. Expiring sanctions are polled against the wall clock. Some actions send a
 * StaffActionPacket directly as if from the op's client. One test reads dropped items from the
 * live server world. The session and its players persist from test to test, so screen-driven tests
 * call escapeAll first to start with no screen open, and sees filters output by the receiving
 * player.
 */
package com.solvinix;

import host.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Staff and moderation: sanctions, roles, vanish, panel and sheet, journal and audit, help desk. */
class StaffTest {

    /** Alice, an operator, is the local client's player; each test brings its own players. */
    @BeforeAll
    static void staffOnline() {
        // Only the op joins here. Every other player name is used by a single test, so one test's
        // sanctions and notes do not show up in another's output.
        Session.run("join Alice op");
    }

    @Test
    void sanctionsAreRecordedMutedChatRefusedAndKickLogsOut() {
        String out = Session.run("join Bob", "Alice: /warn Bob spam", "Alice: /history Bob",
                "Alice: /mute Bob 10m insulte", "Bob: coucou", "Alice: /civisme Bob set 40",
                "Alice: /kick Bob dehors");
        // A warn costs 15 civisme, so a fresh player drops from 100 to 85 out of 100.
        assertTrue(out.contains("[Alice] [Moderation] Bob — Avertissement (civisme -15 -> 85/100)"), out);
        assertTrue(out.contains("--- Casier de Bob ---"), out);
        assertTrue(out.contains("[Bob] [Moderation] Tu es muet"), out);
        // The muted player's line must not appear anywhere in the output, which shows it was
        // dropped before being sent to anyone.
        assertFalse(out.contains("coucou"), out);
        assertTrue(out.contains("Civisme de Bob regle a 40/100"), out);
        // The kick reaches the op as an ordinary leave announcement.
        assertTrue(sees(out, "Alice", "Bob a quitte le serveur"), out);
    }

    @Test
    void aPardonWithAMistypedIdLiftsNothing() {
        String out = Session.run("join Vic", "Alice: /mute Vic 10m spam", "Alice: /pardon Vic abc", "Vic: salut");
        // « abc » is not a sanction id, so the pardon is refused; the chat line that follows must
        // stay hidden, proving the mute is still in force.
        assertTrue(out.contains("Identifiant de sanction invalide : abc"), out);
        assertFalse(out.contains("salut"), out);
    }

    @Test
    void aTempbannedPlayerIsRefusedUntilTheBanExpires() throws InterruptedException {
        String out = Session.run("join Ivo", "Alice: /tempban Ivo 2s triche", "join Ivo");
        assertTrue(out.contains("[Ivo] [disconnected] You are banned from this server.\nReason: triche"), out);
        // the ban's expiry is on the wall clock: Ivo tries again every 100 ms until it has passed (at most 10 s)
        String again = "";
        // The loop allows up to 100 tries 100 ms apart, about 10 s on top of the 2 s ban, and
        // stops at the first join the server accepts.
        for (int i = 0; i < 100 && !again.contains("[server] Ivo joined the game"); i++) {
            Thread.sleep(100);
            again = Session.run("join Ivo");
        }
        // The first output is included in the failure message so a failure shows the original
        // refusal too.
        assertTrue(again.contains("[server] Ivo joined the game"), out + again);
    }

    @Test
    void aPardonedTempbanLeavesTheBanInForce() {
        // The permanent ban is record 1 and the tempban record 2. Pardoning only 2 must leave the
        // ban with the reason « triche » in force.
        Session.run("join Hal", "Alice: /ban Hal triche", "Alice: /tempban Hal 1h spam", "/pardon Hal 2");
        String out = Session.run("join Hal");
        assertTrue(out.contains("[Hal] [disconnected] You are banned from this server.\nReason: triche"), out);
    }

    @Test
    void sanctionsNeedTheRoleNodes() {
        String out = Session.run("join Carl", "join Dora", "Carl: /warn Dora x");
        // A player with no role lacks the warn node, so no warning is sent.
        assertFalse(out.contains("avertissement"), out);
        // Giving the role Helper grants warn but not kick: the warn arrives and no one is
        // disconnected.
        out = Session.run("/rank admin role Carl helper", "Carl: /warn Dora x", "Carl: /kick Dora y");
        assertTrue(out.contains("[Carl] [Ranks] Tu es maintenant Helper."), out);
        assertTrue(out.contains("[Dora] [Moderation] Vous avez recu un avertissement"), out);
        assertFalse(out.contains("[disconnected]"), out);
        // The permission dump shows the warn node set to true, which is what allowed the warn.
        assertTrue(Session.run("/rank admin permissions Carl").contains("[BOOL] ranks.mod.warn = true"));
    }

    @Test
    void vanishHidesFromPlayersAndTellsStaff() {
        // Vanish is requested twice so the second call hits the « already vanished » reply.
        String out = Session.run("join Eve", "join Finn", "/vanish Eve on", "/vanish Eve on");
        // Plain players see a fake leave message; staff instead get a vanish notice and never see
        // that leave line.
        assertTrue(sees(out, "Finn", "Eve a quitte le serveur"), out);
        assertTrue(out.contains("[Alice] [Vanish] Eve est maintenant invisible."), out);
        assertFalse(sees(out, "Alice", "Eve a quitte le serveur"), out);
        assertTrue(out.contains("Eve est deja en vanish."), out);
        out = Session.run("/vanish Eve off");
        // Turning vanish off gives plain players a matching fake join.
        assertTrue(sees(out, "Finn", "Eve a rejoint le serveur"), out);
    }

    @Test
    void panelAndSheetOpenAndTheirActionsRun() {
        // The sheet is driven by fixed click positions. The asserts expect them to have teleported
        // the op to the player and opened the player's inventory menu holding his 5 diamonds.
        String out = Session.run("join Gus", "give Gus minecraft:diamond 5", "Alice: /staff", "screen",
                "Alice: /staff Gus", "click 25 220", "click 170 220", "close");
        assertTrue(out.contains("🛡 Panneau staff"), out);
        assertTrue(out.contains("InspectScreen \"Fiche - Gus\""), out);
        assertTrue(out.contains("[Alice] [Staff] Teleporte vers Gus."), out);
        assertTrue(out.contains("[Alice] Menu opened \"Inventaire de Gus\": 5 minecraft:diamond"), out);
    }

    @Test
    void anInventoryEditedFromTheSheetIsAuditedAndTheSheetComesBack() {
        // The menu's slot 0 is clicked to pick up the diamonds and slot 50 to put them down.
        // Closing the menu reports the change as « retire : 5x diamond » in three places: to the
        // player, on the sheet that comes back, and in the audit with the [panel] tag.
        String out = Session.run("join Pia", "give Pia minecraft:diamond 5", "Alice: /staff Pia", "tick 3", "click 170 220",
                "screen", "slot 0", "slot 50", "close", "tick 3", "screen", "close", "Alice: /staff audit");
        assertTrue(out.contains("ContainerScreen \"Inventaire de Pia\""), out);
        assertTrue(out.contains(": #0 5 minecraft:diamond"), out);
        assertTrue(out.contains("[Alice] Slot 50: 5 minecraft:diamond, holding nothing"), out);
        assertTrue(out.contains("[Pia] [Staff] Un membre du staff (Alice) a modifie ton inventaire : retire : 5x diamond."), out);
        assertTrue(out.contains("✔ Modifications de l'inventaire de Pia : retire : 5x diamond"), out);
        assertTrue(out.contains("Alice invsee Pia — edition : retire : 5x diamond [panel]"), out);
    }

    @Test
    void journalNotesDeathsAndAudit() {
        // The journal is read by type. « xyz » must produce the list of valid types rather than an
        // empty page, and the death type is read after « die » so it holds exactly one line.
        String out = Session.run("join Hal", "Hal: bonjour a tous", "Alice: /staff note Hal joueur suspect",
                "Alice: /staff journal Hal chat", "Alice: /staff journal Hal notes", "Alice: /staff journal Hal xyz",
                "die Hal", "Alice: /staff journal Hal morts", "Alice: /staff audit", "Alice: /rank admin activite Hal");
        assertTrue(out.contains("Note ajoutee sur Hal."), out);
        // The single chat line is the greeting the player sent earlier in the script.
        assertTrue(out.contains("--- chat de Hal (page 1/1, 1 lignes) ---"), out);
        assertTrue(out.contains("Alice : joueur suspect"), out);
        assertTrue(out.contains("Type inconnu : chat, mp, cmd, notes, audit ou morts."), out);
        assertTrue(out.contains("--- morts de Hal (page 1/1, 1 lignes) ---"), out);
        // Notes added by command are audited with the [cmd] tag, unlike edits made from the panel.
        assertTrue(out.contains("Alice note Hal — joueur suspect [cmd]"), out);
        assertTrue(out.contains("=== Activite de Hal ==="), out);
    }

    @Test
    void theCrossBesideANoteDeletesThatNote() {
        Session.run("join Noe", "Alice: /staff note Noe premier");
        // The pauses between the three notes make sure their times differ.
        Session.pause(60);
        Session.run("Alice: /staff note Noe second");
        Session.pause(60);
        // the sheet's notes, newest first: troisieme, second, premier; the cross beside « second »
        String out = Session.run("Alice: /staff note Noe troisieme", "Alice: /staff Noe", "tick 3", "click 190 74", "tick 3",
                "click 180 97", "tick 3", "click 448 172", "tick 3", "close", "Alice: /staff journal Noe notes");
        assertTrue(out.contains("] second"), out);
        // After the clicks on the sheet, the journal must still hold « second » but no longer «
        // premier ».
        assertFalse(out.contains("] premier"), out);
    }

    @Test
    void helpRequestFromAskToFinish() {
        // The second request from the same player is refused while the first is still pending. The
        // list command is answered for the console but gives nothing when a plain player runs it.
        String out = Session.run("join Ivy", "Ivy: /rank aide je suis coince dans une grotte",
                "Ivy: /rank aide encore une fois", "Ivy: /staff aide liste", "/staff aide liste",
                "Alice: /staff aide accepter Ivy", "Alice: /staff aide terminer",
                "Alice: /staff aide terminer sortie de la grotte");
        assertTrue(out.contains("[Alice] [Aide] Ivy demande de l'aide : « je suis coince dans une grotte »"), out);
        assertTrue(out.contains("[Ivy] [Aide] Tu as deja une demande en attente."), out);
        assertTrue(out.contains("[console] [Aide] Demandes d'aide : 1 ouverte(s), 0 en cours."), out);
        assertFalse(out.contains("[Ivy] [Aide] Demandes d'aide"), out);
        assertTrue(out.contains("[Ivy] [Aide] Alice a pris ta demande"), out);
        // Finishing a call without a summary only prompts for one sentence; the second « terminer
        // », with a text, closes the call and tells the player.
        assertTrue(out.contains("[Alice] [Aide] Ecris en une phrase ce que tu as fait"), out);
        assertTrue(out.contains("[Ivy] [Aide] Alice a termine ta demande : sortie de la grotte"), out);
    }

    @Test
    void theSheetBringsAPlayerGoesToAndDeletesHisHomeAndReachesHisDeath() {
        // The home is set at 30 -60 30 and the death happens at 50 -60 50, so the sheet has one
        // home and one death to act on. The death position shows up in the teleport message.
        String out = Session.run("join Kai", "tp Kai 30 -60 30", "Kai: /sethome", "tp Kai 50 -60 50", "die Kai",
                "Alice: /staff Kai", "tick 3", "click 120 222", "click 260 74", "tick 3", "click 360 119", "tick 3",
                "click 420 119", "tick 3", "click 190 74", "tick 3", "click 280 101", "tick 3", "click 390 155", "close");
        assertTrue(out.contains("[Kai] [Staff] Tu as ete teleporte par Alice."), out);
        assertTrue(out.contains("[Alice] [Staff] Teleporte au home « home » de Kai."), out);
        assertTrue(out.contains("[Kai] [Staff] Ton home « home » a ete supprime par Alice."), out);
        assertTrue(out.contains("[Alice] [Staff] Teleporte sur la mort de Kai (Overworld 50 -60 50)."), out);
    }

    @Test
    void aDeathIsRefundedOnceButTheNewcomersNetDeathIsNot() {
        // the first death of a newcomer is covered (inventory kept); the second, high up, drops and can be refunded;
        // the drop, fallen to the ground out of the refund's sweep, vanishes when Lou comes to pick it up
        String out = Session.run("join Lou", "give Lou minecraft:diamond 5", "die Lou", "tick 5", "tp Lou 40 40 40",
                "die Lou", "tick 100", "Alice: /staff Lou", "tick 3", "click 190 74", "tick 3", "click 280 101", "tick 3", "screen",
                "click 100 155", "tick 3", "click 100 255", "type lag serveur", "click 380 255", "click 380 255",
                "tick 5", "screen", "close");
        // « ⛨ conserve » marks the first death, the covered one, in the sheet's death history.
        assertTrue(out.contains("⛨ conserve"), out);
        assertTrue(out.contains("[Lou] [Staff] Alice t'a rendu 1 objet(s) perdu(s) lors de ta mort du "), out);
        assertTrue(out.contains("[Alice] [Remboursement] 1 objet(s) rendu(s)."), out);
        // The death's row then shows it as refunded, together with the refund date.
        assertTrue(out.contains("✔ rembourse le "), out);
        // where the diamonds lie, as Lou would see them
        net.minecraft.world.entity.item.ItemEntity drop = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer()
                .overworld().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                        new net.minecraft.world.phys.AABB(34, -61, 34, 46, -59, 46), e -> e.getItem().is(net.minecraft.world.item.Items.DIAMOND)).get(0);
        // Moving the player onto the drop makes him reach items that were already refunded. They
        // must vanish with a message instead of going into his inventory.
        out = Session.run("tp Lou " + drop.getX() + " -60 " + drop.getZ(), "tick");
        assertTrue(out.contains("[Lou] [Staff] Cet objet a deja ete rendu par le staff (remboursement) : il disparait."), out);
        assertFalse(out.contains("[Lou] Picked up"), out);
    }

    @Test
    void itemsGivenDuringAHelpAreReportedToTheOtherStaff() {
        // A second op is online, so the summary of items given during the help has another staff
        // member to receive it.
        String out = Session.run("join Mia", "join Ned op", "Mia: /rank aide coince", "Alice: /staff aide accepter Mia",
                "Alice: /give Mia minecraft:diamond 3", "tick 20", "Alice: /staff aide terminer rendu des diamants");
        assertTrue(out.contains("[Alice] [Aide] Suivi des objets actif"), out);
        assertTrue(out.contains("[Ned]    Objets suivis pendant l'assistance :"), out);
        assertTrue(out.contains("[Ned]    • Alice -> Mia : 3 x "), out);
        // The tracked give lists the command that produced it, so other staff can see where the
        // items came from.
        assertTrue(out.contains("(commande /give Mia minecraft:diamond 3)"), out);
    }

    @Test
    void theCohortReportCountsThePlayersOfTheWeek() {
        // The op is made admin first, and the fixed click on the panel must open the cohort screen
        // named in the first assert.
        String out = Session.run("close", "Alice: /rank admin staff set Alice admin", "Alice: /staff", "tick 3",
                "click 415 38", "tick 5", "screen", "close");
        assertTrue(out.contains("Screen opened: com.solvinix.client.retour.CohortScreen \"Cohortes\""), out);
        assertTrue(Pattern.compile("suivis depuis leur arrivee").matcher(out).find(), out);
        // The regex needs « sem. » followed by digits at that drawn position, whatever the current
        // week number is.
        assertTrue(Pattern.compile("text 18,111: sem\\. \\d+").matcher(out).find(), out);
    }

    /** Pim logs out with 5 diamonds: staff finds them in his saved inventory, and on Pim again at his next login. */
    @Test
    void aPlayersInventoryIsKeptOverALogout() {
        Session.run("join Pim", "give Pim minecraft:diamond 5", "leave Pim");
        // Builds the UUID the way an offline-mode player's UUID is built, from « OfflinePlayer: »
        // plus the name, so the packet can target him while he is logged out.
        java.util.UUID pim = java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Pim".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The same packet is sent again once he is back online. Both replies must show a menu
        // holding his 5 diamonds, so the saved inventory and the live one agree.
        String offline = Session.fromClientOf("Alice", new com.solvinix.network.StaffActionPacket(pim, 3, "", 0));
        // « close » shuts the menu opened from the offline inventory before the player logs back
        // in.
        Session.run("close", "join Pim");
        String online = Session.fromClientOf("Alice", new com.solvinix.network.StaffActionPacket(pim, 3, "", 0));
        Session.run("close");
        assertTrue(offline.contains("[Alice] Menu opened") && offline.contains("5 minecraft:diamond"), offline);
        assertTrue(online.contains("[Alice] Menu opened") && online.contains("5 minecraft:diamond"), online);
    }

    /** Rod dies with emeralds and logs out: staff refunds that death from his sheet; he has them at his next login. */
    @Test
    void aDeathIsRefundedToAnOfflinePlayer() {
        // The first death is covered, so the emeralds drop at the second death, from y 40. Logging
        // out after it leaves only the player's saved file to receive the refund.
        String out = Session.run("join Rod", "give Rod minecraft:emerald 7", "die Rod", "tick 5", "tp Rod 60 40 60",
                "die Rod", "tick 100", "leave Rod", "Alice: /staff Rod", "tick 3", "screen");
        out = Session.run(Session.clickOn(out, "Historique"), "tick 3", "screen");
        // the newest death, on the first row, is the one that dropped the emeralds
        out = Session.run(Session.clickOn(out, "☠ Morts"), "tick 3", "click 100 155", "tick 3", "screen");
        // The button whose label counts 1 item is found twice in the screen captured before typing
        // the reason. The player then rejoins so his live inventory can be read.
        String refund = Session.run(Session.clickOn(out, "Raison du remboursement..."), "type perdu au lag", Session.clickOn(out, "↩ Rembourser tout (1)"),
                Session.clickOn(out, "↩ Rembourser tout (1)"), "tick 5", "close", "join Rod");
        java.util.UUID rod = java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Rod".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String inv = Session.fromClientOf("Alice", new com.solvinix.network.StaffActionPacket(rod, 3, "", 0));
        Session.run("close");
        // For an offline player the refund is written into his player file, and the message says
        // so.
        assertTrue(refund.contains("[Alice] [Remboursement] 1 objet(s) rendu(s) (ecrits dans le fichier joueur hors ligne)."), refund);
        assertTrue(inv.contains("7 minecraft:emerald"), inv);
    }

    /** From Quon's sheet: a reason, « 10 min » and « Mute »; the sheet's audit tab shows it, done from the panel. */
    @Test
    void theSheetMutesWithItsReasonAndDurationAndItsAuditTabShowsIt() {
        // An earlier test may leave a screen open, and its dump would hide the sheet's buttons
        // from clickOn.
        escapeAll();
        String screen = Session.run("join Quon", "Alice: /staff Quon", "tick 3", "screen");
        screen = Session.run(Session.clickOn(screen, "Sanctions (0)"), "tick 3", "screen");
        String out = Session.run(Session.clickOn(screen, "Raison (obligatoire, sauf Kick)..."), "type insultes repetees",
                Session.clickOn(screen, "10 min"), Session.clickOn(screen, "Mute"), "tick 3", "Quon: bonjour");
        assertTrue(out.contains("[Quon] [Moderation] Vous etes mute pour 10 min — insultes repetees"), out);
        assertTrue(out.contains("[Quon] [Moderation] Tu es muet"), out);
        screen = Session.run(Session.clickOn(Session.run("screen"), "Historique"), "tick 3", "screen");
        screen = Session.run(Session.clickOn(screen, "Audit"), "tick 3", "screen", "close");
        // The audit tab shows the duration, the reason and the civisme cost, and the [panel] tag
        // marks a sanction made from the sheet rather than by command.
        assertTrue(screen.contains("mute — pour 10 min insultes repetees (civisme -"), screen);
        assertTrue(screen.contains("[panel]"), screen);
    }

    @Test
    void aMuteEndsWhenItsTimeIsOver() {
        String out = Session.run("join Rex", "Alice: /mute Rex 1s spam", "Rex: un");
        assertTrue(out.contains("[Rex] [Moderation] Tu es muet"), out);
        // the mute's end is on the wall clock: Rex tries again every 200 ms until his line goes out (at most 10 s)
        for (int i = 0; i < 50 && !out.contains("Rex » deux"); i++) out = Session.pause(200) + Session.run("Rex: deux");
        assertTrue(sees(out, "Alice", "Rex » deux"), out);
        assertTrue(Session.run("Alice: /history Rex").contains("Mute pour 1 min [expire]"));
    }

    /** The panel's « Sanctionnes » chip keeps the sanctioned of a search; its vanish button hides Alice from the others. */
    @Test
    void thePanelFiltersItsRowsAndItsVanishButtonHidesTheStaff() {
        escapeAll();
        String screen = Session.run("join Xavo", "join Xavi", "Alice: /mute Xavo 10m spam", "Alice: /staff", "tick 3", "screen");
        // Typing « Xav » matches both players; ticks pass before the dump so the search rows are
        // on screen.
        screen = Session.run(Session.clickOn(screen, "Rechercher un joueur..."), "type Xav", "tick 20", "screen");
        assertTrue(screen.contains(": Xavo") && screen.contains(": Xavi"), screen);
        // The « Sanctionnes » chip keeps only the muted one of the two matches.
        screen = Session.run(Session.clickOn(screen, "Sanctionnes"), "screen");
        assertTrue(screen.contains(": Xavo") && !screen.contains(": Xavi"), screen);
        // The button is found by its OFF label and must read ON afterwards. The final /vanish off
        // brings the op back into view for later tests.
        String out = Session.run(Session.clickOn(screen, "👁 Vanish : OFF"), "tick 15", "screen", "close", "Alice: /vanish off");
        assertTrue(sees(out, "Xavi", "Alice a quitte le serveur"), out);
        assertTrue(out.contains("👁 Vanish : ON"), out);
    }

    /** A call waits in the staff tab « Appels »; « Accepter » there takes it. */
    @Test
    void theHelpDeskTabListsACallAndTakesIt() {
        escapeAll();
        // The op is made admin first, then the call is sent before the panel opens, so the «
        // Appels » tab already lists it.
        String screen = Session.run("Alice: /rank admin staff set Alice admin", "join Uma", "Uma: /rank aide coincee sous terre",
                "Alice: /staff", "tick 3", "screen");
        screen = Session.run(Session.clickOn(screen, "Appels"), "tick 3", "screen");
        assertTrue(screen.contains(": « coincee sous terre »"), screen);
        // Accepting from the tab takes the call exactly as the command would, so the same command
        // can then finish it.
        String out = Session.run(Session.clickOn(screen, "✔ Accepter"), "tick 3", "close", "Alice: /staff aide terminer remontee");
        assertTrue(out.contains("[Uma] [Aide] Alice a pris ta demande"), out);
        assertTrue(out.contains("[Uma] [Aide] Alice a termine ta demande : remontee"), out);
    }

    /** Ora, idle a minute past her arrival's grace, is AFK on the dashboard; walking on the ground makes her active again. */
    @Test
    void anIdlePlayerTurnsAfkAndWalkingMakesHerActiveAgain() {
        // 1300 ticks are 65 s of game time at 20 ticks per second.
        String out = Session.run("join Ora", "tick 1300", "Alice: /rank admin activite Ora");
        assertTrue(out.contains("AFK — aucune entree reelle depuis"), out);
        out = Session.run("walk Ora 6 -60 0", "tick 5", "Alice: /rank admin activite Ora");
        assertTrue(out.contains("ACTIF — entree reelle il y a "), out); // seconds of wall clock
        // Walking counts as real input, reported as moving on foot or with elytra.
        assertTrue(out.contains("Derniere entree reelle : deplacement a pied / elytre"), out);
    }

    /** Alice presses Escape until no screen is left open. */
    private static void escapeAll() {
        while (net.minecraft.client.Minecraft.getInstance().screen != null) Session.run("close");
    }

    /** Whether a line that player saw contains the text. */
    private static boolean sees(String out, String who, String text) {
        // Only lines received by that player are checked, so a mention of him in another player's
        // line does not count.
        return out.lines().anyMatch(l -> l.startsWith("[" + who + "] ") && l.contains(text));
    }
}
