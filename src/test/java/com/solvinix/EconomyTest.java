/*
 * Runs whole game sessions through Session.run: each string is a join, a tick, a click, a chat
 * command or a dump request, and the returned text log is searched for the expected lines. The
 * tests cover crate buying and opening, Super key ledgering, Prestige grants, offline VIP,
 * sponsorship, bombs and the economy report. Sessions share the same world and players across
 * tests, so counts such as the report's diamonds are read relative to a value taken at the start.
 * file reads a player's saved JSON directly from the game directory.
 */
package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Crates, vote shop, Super keys, Prestige, VIP, sponsorship, bombs and the economy report. */
class EconomyTest {

    /**
     * The file is named by the name-based UUID of "OfflinePlayer:" plus the player's name, so any
     * player name maps to one fixed file.
     */
    private static String file(String name) throws Exception {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return Files.readString(Session.gameDir().resolve("world/ranks/players/" + id + ".json"));
    }

    /**
     * A 50-key balance covers the 5-key vote crate. The click at 112 234 is the buy, and the
     * report then counts the 5 keys spent.
     */
    @Test
    void voteShopSellsACrateForKeysAndTheReportCountsThem() {
        // A VIP skips the first-steps lock of the shop tab; the keys button of the HUD opens the Boutique.
        String out = Session.run("join Alice op", "Alice: /rank admin keys give Alice 50",
                "Alice: /rank admin vip set Alice mecene 30", "key R", "tick 3", "screen", "click 215 168",
                "screen", "click 265 40", "tick 3", "screen", "click 112 234", "tick 2", "close", "Alice: /rank admin economie 1");
        assertTrue(out.contains("VoteShopScreen \"Boutique\""), out);
        // 50 given less the 5-key price leaves 45.
        assertTrue(out.contains("Achat : Caisse de vote  (-5 clefs, reste 45 clefs)"), out);
        assertTrue(out.contains("Depensees en boutique : 5"), out);
    }

    @Test
    void aPlacedCrateOpensWithAKeyPreviewsWithoutAndCannotBeBroken() {
        // Vic's break attempt on the crate comes before his key is used, so the crate must survive
        // the hit. The second grant shows the first key was consumed. Alice then sneaks and uses
        // the crate to get the contents preview.
        String out = Session.run("join Alice op", "join Vic", "tp Alice 10 64 10", "Alice: /rank admin caisse poser vote",
                "Alice: /rank admin caisse donner Vic vote 1", "tp Vic 12 64 12", "break Vic 10 64 10",
                "use Vic 10 64 10", "tick 200", "Alice: /rank admin caisse donner Vic vote 1",
                "Alice: /rank admin caisse liste", "tp Alice 12 64 10", "sneak Alice", "use Alice 10 64 10", "screen",
                "close", "sneak Alice off");
        assertTrue(out.contains("Caisse posee : Caisse de vote en 10, 64, 10"), out);
        // The result payload is sent to Vic's client, which shows that using the crate with a key
        // opened it.
        assertTrue(out.contains("[Vic] payload ranks:vote_crate_result"), out);
        assertTrue(out.contains("Caisse de vote donnee(s) a Vic (total : 1)"), out); // the first one was spent
        assertTrue(out.contains("Caisse de vote 10, 64, 10"), out);                   // still there after the hit
        assertTrue(out.contains("CrateContentsScreen \"Caisse de vote\""), out);
    }

    @Test
    void anArmourCrateWinIsEquippedWithTheKey() throws Exception {
        // Alice holds the only key. The 600 ticks let the opening run before the equip key is
        // pressed, and the file is read only after she has left.
        String out = Session.run("join Alice op", "Alice: /rank admin caisse donner Alice standard 1",
                "tp Alice 40 64 40", "Alice: /rank admin caisse poser standard", "tp Alice 42 64 42",
                "use Alice 40 64 40", "tick 600", "key key.ranks.equip_last", "tick 2", "leave Alice");
        assertTrue(out.contains("Caisse d'armures et obtient"), out);
        // The saved file must hold an armorSkin made of lowercase letters and underscores, which
        // shows the won armour was equipped.
        assertTrue(file("Alice").matches("(?s).*\"armorSkin\"\\s*:\\s*\"[a-z_]+\".*"), file("Alice"));
    }

    @Test
    void prestigeOpensOnlyAtItsCrateWithASuperKey() {
        // The first /rank prestige is sent at 300 64 300, far from the crate placed at 70 64 70,
        // and is refused. The second is sent at 72 64 72, near the crate, and opens it. The Super
        // key is given once, with transaction txP, so only one opening can spend it.
        String out = Session.run("join Alice op", "tp Alice 70 64 70", "Alice: /rank admin caisse poser caisse_prestige",
                "tp Alice 300 64 300", "Alice: /rank admin superclef donner Alice 1 txP", "Alice: /rank prestige",
                "tick 2", "screen", "click 60 168", "screen", "click 60 168", "tick 2", "close",
                "tp Alice 72 64 72", "Alice: /rank prestige", "tick 25", "screen", "click 60 168", "screen",
                "click 60 168", "tick 3", "screen", "close", "tick 170", "Alice: /superclef historique");
        // The refusal from far away names the spawn's Prestige crate as the place to open it.
        assertTrue(out.contains("La Caisse Prestige s'ouvre a la caisse Prestige du spawn"), out);
        assertTrue(out.contains("ArmorCrateOpeningScreen \"Ouverture\""), out);
        assertTrue(out.contains("Caisse Prestige et obtient"), out);
        // The history shows the single Super key spent on the opening.
        assertTrue(out.contains("(-1 ♦)"), out);
    }

    @Test
    void superKeysAreLedgeredOncePerTransactionAndNeverGoNegative() {
        // The same transaction id txS is credited twice. The removal asks for 5 when only 3 are
        // held. Sam, who is not op, tries to give himself keys.
        String out = Session.run("join Alice op", "join Sam", "Alice: /rank admin superclef donner Sam 3 txS",
                "Alice: /rank admin superclef donner Sam 3 txS", "Alice: /rank admin superclef retirer Sam 5 erreur",
                "Sam: /rank admin superclef donner Sam 3", "Sam: /superclef historique");
        assertTrue(out.contains("+3 pour Sam, transaction txS. Solde : 3 Super clefs."), out);
        assertTrue(out.contains("Transaction txS deja creditee : rien fait"), out);
        // 5 asked less the 3 held leaves 2 not removed, so the balance stops at 0 rather than
        // going to −2.
        assertTrue(out.contains("Non retire : 2 Super clef(s), deja depensee(s)"), out);
        assertTrue(out.contains("[Sam] Incorrect argument for command"), out);
        // Two entries: the one credit and the removal. The repeated txS and Sam's refused command
        // add none.
        assertTrue(out.contains("[Sam] ♦ Historique de tes Super clefs (2)"), out);
    }

    @Test
    void staffGrantAndRemovePrestigeEntries() {
        // The same entry is given twice to check that a duplicate is refused, then removed with a
        // reason. Pia, who is not staff, then tries to grant it to herself.
        String out = Session.run("join Alice op", "join Pia", "Alice: /rank admin prestige donner Pia paon_celeste cadeau",
                "Alice: /rank admin prestige donner Pia paon_celeste cadeau",
                "Alice: /rank admin prestige retirer Pia paon_celeste erreur", "Pia: /rank admin prestige donner Pia paon_celeste x");
        assertTrue(out.contains("[Prestige] Paon celeste donne a Pia (journalise)."), out);
        assertTrue(out.contains("[Prestige] Pia possede deja Paon celeste."), out);
        assertTrue(out.contains("[Pia] ♦ Paon celeste retire par le staff : erreur"), out);
        assertTrue(out.contains("[Pia] Incorrect argument for command"), out);
    }

    @Test
    void vipSetForAnOfflinePlayerWaitsForTheLogin() {
        // Olga is offline when the Patron tier is set, so the grant waits in the pending list. The
        // unknown tier "platine" is refused before she joins. Removing the tier afterwards leaves
        // her without VIP.
        String out = Session.run("join Alice op", "join Olga", "leave Olga", "Alice: /rank admin vip set Olga patron 60",
                "Alice: /rank admin vip pending", "Alice: /rank admin vip set Olga platine", "join Olga", "Olga: /rank vip",
                "Alice: /rank admin vip remove Olga", "Olga: /rank vip");
        assertTrue(out.contains("(hors ligne : applique a sa prochaine connexion)"), out);
        // The pending line keeps the 60 days and who set them until the login.
        assertTrue(out.contains(" - Olga : Patron, 60 j restants (par Alice)"), out);
        assertTrue(out.contains("Tier VIP inconnu : platine."), out);
        assertTrue(out.contains("[Olga] [Ranks] Vous etes maintenant"), out);
        assertTrue(out.contains("[Olga] Ton palier : ♛ Patron jusqu'au"), out);
        assertTrue(out.contains("[Olga] Tu n'es pas VIP."), out);
    }

    @Test
    void aPatronBuyerChoosesASponsorAndACancelTakesItBack() {
        // The first delivery of tx1 has no sponsor, so Ben picks one in game: first himself, which
        // is refused, then Cid. A second delivery with the same id does nothing. Cancelling tx1 as
        // refunded takes Cid's 30 days back.
        String out = Session.run("join Alice op", "join Ben", "join Cid", "Alice: /rank admin parrain livrer Ben 30 tx1",
                "Ben: /rank parrain Ben", "Ben: /rank parrain Cid", "Alice: /rank admin parrain livrer Ben 30 tx1",
                "Cid: /rank vip", "Alice: /rank admin parrain annuler tx1 rembourse", "Cid: /rank vip");
        assertTrue(out.contains("Transaction tx1 : pas de parrain, Ben peut le choisir en jeu"), out);
        assertTrue(out.contains("[Ben] ♥ Parrainage : Tu ne peux pas etre ton propre parrain."), out);
        // Cid gets the Mecene tier for the 30 days given in the delivery.
        assertTrue(out.contains("[Cid] ♥ Parrainage : Ben t'a choisi comme parrain : grade Mecene pour 30 jours !"), out);
        assertTrue(out.contains("Transaction tx1 deja traitee : rien fait"), out);
        assertTrue(out.contains("[Cid] Ton palier : ✦ Mecene"), out);
        assertTrue(out.contains("Parrainage de Ben annule (achat rembourse) : 30 jours de Mecene retires."), out);
        assertTrue(out.contains("[Cid] Tu n'es pas VIP."), out);
    }

    @Test
    void bombsRunOneAtATimeAKindAndOnlyAdminsGiveThem() {
        // Commands without a player prefix run from the console. Zoe's second Peche launch waits
        // in the queue behind her first. Alice's own give is refused, so her Minerais launch has
        // no bomb. The three stops end the running bomb, then the queued one, then find none.
        String out = Session.run("join Alice op", "join Zoe", "/bombe admin donner petite Zoe 2",
                "Zoe: /bombe lancer petite peche", "Zoe: /bombe lancer petite peche",
                "Alice: /bombe admin donner petite Alice 1", "Alice: /bombe lancer petite minerai", "Alice: /bombe",
                "/bombe admin arreter peche", "/bombe admin arreter peche", "/bombe admin arreter peche",
                "Alice: /rank admin boutique etat");
        // Giving 2 to a player with none leaves 2 in stock.
        assertTrue(out.contains("+2 bombe(s) Petite pour Zoe (2 en stock)"), out);
        assertTrue(out.contains("En cours : Peche +25 % (offerte par Zoe)"), out);
        assertTrue(out.contains("[Alice] Incorrect argument for command"), out);       // op 2 is not bomb staff
        // The first stop ends Zoe's first Peche bomb and starts her queued second one.
        assertTrue(out.contains("Bombe Peche arretee (la suivante de la file demarre)"), out);
        assertTrue(out.contains("Aucune bombe Peche en cours"), out);                  // the queued one ran, then stopped
        assertFalse(out.contains("En cours : Minerais"), out);                           // Alice had no bomb to launch
        // The shop state reports the link with the site as switched off.
        assertTrue(out.contains("Liaison avec le site : desactivee"), out);
    }
    /**
     * Waits 1200 ticks first. She is placed at 100 64 104 facing yaw 180 and pitch −58, looking up
     * at the prize above the crate at 100 64 100. The hud dump after the item use must show the
     * equip.
     */
    @Test
    void aWonPrizeStepsOutOfItsCrateAndAClickOnItEquipsIt() {
        // The show runs on the client's copy of the crate (older toasts have gone); looking up at the prize
        // and right-clicking equips it.
        String out = Session.run("join Alice op", "tick 1200", "tp Alice 100 64 100", "Alice: /rank admin caisse poser standard",
                "Alice: /rank admin caisse donner Alice standard 1", "tp Alice 100 64 104 180 -58", "use Alice 100 64 100",
                "tick 150", "hud", "useitem Alice", "tick 2", "hud");
        // The hint to equip the prize is on the hud while the prize is shown.
        assertTrue(out.contains("[.] pour l'equiper"), out);
        assertTrue(out.contains(" equipe !"), out);
    }

    @Test
    void aLeftClickOnACratePreviewsItOnTheClient() {
        // A break on the crate block is the left click. The client opens the preview itself.
        String out = Session.run("join Alice op", "tick 1", "tp Alice 130 64 130", "Alice: /rank admin caisse poser vote",
                "tp Alice 132 64 132", "break Alice 130 64 130", "close");
        assertTrue(out.contains("Screen opened: com.solvinix.client.crate.CrateContentsScreen"), out);
        // No server reply about the block appears, so the click never reached the server.
        assertFalse(out.contains("The block at 130, 64, 130 stays"), out); // the server never saw the click
    }

    @Test
    void aMineralBombBoostsNaturalOresOnlyAndTheReportCountsTheDiamonds() {
        // the report covers the whole server's last day: the diamonds other tests' rewards brought are counted before
        int before = diamondsIn(Session.run("join Alice op", "Alice: /rank admin economie 1"));
        // One diamond ore is set by command and so counts as natural. The other is placed by
        // Alice. Both are broken under a large Minerais bomb before it is stopped and the report
        // is read again.
        String out = Session.run("/setblock 160 60 160 minecraft:diamond_ore",
                "place Alice 161 60 160 diamond_ore", "/bombe admin donner grosse Alice 1", "Alice: /bombe lancer grosse minerai",
                "break Alice 160 60 160", "break Alice 161 60 160", "tick 30", "/bombe admin arreter minerai",
                "Alice: /rank admin economie 1");
        assertTrue(out.contains("[Alice] [action bar] ✹  +2 (bombe minerais)"), out);
        // The bonus line appears once, for the set ore only: the placed ore earns no bonus.
        assertTrue(out.indexOf("(bombe minerais)") == out.lastIndexOf("(bombe minerais)"), out); // not the placed one
        assertTrue(out.contains("minerais casses : joueurs 2"), out);
        // The natural ore gives 1 diamond plus 2 bonus and the placed one gives 1, so the count
        // rises by 4 over the earlier report.
        assertTrue(diamondsIn(out) == before + 4, out);                                               // 1 + 2 bonus + 1
    }

    /** The diamonds that came in, as the last economy report printed says. */
    private static int diamondsIn(String out) {
        // Every report line is matched and the last value read wins, so an earlier report in the
        // same log does not count.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Diamants entres : (\\d+)").matcher(out);
        // Stays −1 when the log holds no report line, which fails any comparison with a real
        // count.
        int n = -1;
        while (m.find()) n = Integer.parseInt(m.group(1));
        return n;
    }

    @Test
    void anXpBombAddsToTheExperienceOfAKilledMonster() {
        // A small XP bomb is running when Alice kills a zombie, and it is stopped once the drop is
        // seen.
        String out = Session.run("join Alice op", "/bombe admin donner petite Alice 1", "Alice: /bombe lancer petite xp",
                "kill Alice minecraft:zombie", "tick 30", "/bombe admin arreter xp");
        // 5 × 1.25 = 6.25, and either 6 or 7 is accepted.
        assertTrue(out.matches("(?s).*Killed minecraft:zombie, [67] experience dropped.*"), out); // 5, +25 %
        assertTrue(out.contains("XP (bombe XP)"), out);
    }
}
