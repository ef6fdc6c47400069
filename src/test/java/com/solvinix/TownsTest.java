/*
 * Checks village features end to end with scripted sessions. They cover founding a village by
 * placing its mast, the register and its tabs, dismantling, settings, the description and
 * refusals. They also cover inhabitants, twinning and jousts, inspections of houses, pens,
 * sheepfolds and taverns, guides, animation posts and the community pages. found() and ground()
 * put the join, teleport, mast and tick lines in front of each test's own script, and ground()
 * also peoples the village on the flat world's ground. Each test works at its own x so the
 * villages never overlap, and the @BeforeAll village at 9100 has to come first to be Alice's
 * first.
 */
package com.solvinix;

import host.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Towns: founding a village with its mast, its register, settings and description, dismantling it, and its life. */
class TownsTest {

    /** Alice (op, the local client) founds a staff village at x, z; Bob is a remote player without rights. */
    private static String found(int x, int z, String... then) {
        // Five fixed lines come first, so then[i] lands at lines[5 + i].
        String[] lines = new String[5 + then.length];
        lines[0] = "join Alice op";
        lines[1] = "join Bob";
        lines[2] = "tp Alice " + x + " 64 " + z;
        lines[3] = "place Alice " + x + " 64 " + z + " ranks:bourg_mast";
        lines[4] = "tick 5";
        System.arraycopy(then, 0, lines, 5, then.length);
        return Session.run(lines);
    }

    @Test
    void aPlacedMastFoundsAVillageWhoseMastOpensTheRegister() {
        String out = found(100, 100, "Alice: /rank admin village liste", "use Alice 100 64 100", "screen", "close");
        // the founding toast is shown in turn, after any queued before it
        for (int i = 0; i < 100 && !out.contains("Village fonde : Village de Alice"); i++) out += Session.run("tick 20", "hud");
        assertTrue(out.contains("Village fonde : Village de Alice"), out);
        assertTrue(out.contains("Village de Alice - minecraft:overworld 100 64 100 - r32"), out);
        assertTrue(out.contains("Screen opened: com.solvinix.client.town.BourgRegisterScreen \"Registre du village\""), out);
        assertTrue(out.contains("Campement · village de Staff"), out);
    }

    @Test
    void onlyTheOwnerDismantlesTheMastThroughItsConfirmButton() {
        // Both players throw away what they hold first. Bob's sneaking use is refused as not the
        // owner, and Alice's sneaking use asks for confirmation, which she gives with the chat
        // button; her plain break must leave the block standing.
        String out = found(1100, 100, "toss Alice", "toss Bob", // the dismantling wants an empty hand
                "break Alice 1100 64 100",
                "sneak Bob", "use Bob 1100 64 100", "sneak Bob off",
                "sneak Alice", "use Alice 1100 64 100", "sneak Alice off",
                "Alice: /rank bourgmat 5",
                "button Alice [Confirmer]",
                "Alice: /rank admin village liste");
        assertTrue(out.contains("The block at 1100, 64, 100 stays"), out);
        assertTrue(out.contains("[Bob] [Village] Ce mat appartient au village « Village de Alice »."), out);
        assertTrue(out.contains("Demonter le mat de « Village de Alice » ? Le village sera retire"), out);
        assertTrue(out.contains("Aucune demande de demontage en attente."), out);
        // Once confirmed, the village is gone from the listing.
        assertFalse(out.contains("1100 64 100 - r32"), out);
    }

    @Test
    void theSettingsTabSavesTheRadiusAndTogglesTheWorkMode() {
        // The clicks hit fixed screen positions; after tick 15 the info command must show radius
        // 36 and the work mode switched on.
        String out = found(2100, 100, "use Alice 2100 64 100",
                "click 184 38", "click 100 72", "click 130 243", "click 370 243", "tick 15", "close",
                "Alice: /rank admin village info");
        assertTrue(out.contains("Mode chantier : les habitants restent chez eux pendant 30 min."), out);
        assertTrue(out.contains("a 2100 64 100, rayon 36"), out);
    }

    @Test
    void theDescriptionIsSavedAndShownInTheRegister() {
        // Alice opens the description editor by command, types the text and saves it; the register
        // must then show it together with the default welcome line.
        String out = found(3100, 100, "Alice: /village description", "tick 2",
                "click 100 60", "type Un village de pecheurs.", "click 60 127", "click 350 175", "tick 5",
                "use Alice 3100 64 100", "screen", "close");
        assertTrue(out.contains("Description du village enregistree."), out);
        assertTrue(out.contains(": Un village de pecheurs."), out);
        assertTrue(out.contains(": Accueille les nouveaux"), out);
    }

    @Test
    void aPlayerWithoutClaimOrRightsIsRefused() {
        // Bob has no claim, so his mast is refused, his /rank admin is rejected as an incorrect
        // argument, and he has no village to rename.
        String out = Session.run("join Alice op", "join Bob", "tp Bob 4100 64 100",
                "place Bob 4100 64 100 ranks:bourg_mast", "tick 5",
                "Bob: /rank admin village liste", "Bob: /village renommer Foo");
        assertTrue(out.contains("[Bob] [Village] Les villages se posent dans un claim FTB Chunks"), out);
        assertTrue(out.contains("[Bob] Incorrect argument for command"), out);
        assertTrue(out.contains("Tu n'as pas de village a renommer."), out);
    }

    /** A staff village on the flat world's ground (grass top at y -61), peopled, with Alice at its mast. */
    private static String ground(int x, String... then) {
        // Seven fixed lines come first, so then[i] lands at lines[7 + i]; y -60 is the air block
        // on top of the grass at -61.
        String[] lines = new String[7 + then.length];
        lines[0] = "join Alice op";
        lines[1] = "join Bob";
        lines[2] = "tp Alice " + x + " -60 100";
        lines[3] = "place Alice " + x + " -60 100 ranks:bourg_mast";
        lines[4] = "tick 5";
        lines[5] = "Alice: /rank admin village peupler 5";
        // 60 ticks let the five inhabitants settle in before the caller's lines run.
        lines[6] = "tick 60";
        System.arraycopy(then, 0, lines, 7, then.length);
        return Session.run(lines);
    }

    @Test
    void aVillageOnTheGroundLivesAndAnInhabitantGreetsAVisitor() {
        String out = ground(5100, "Alice: /rank admin village info");
        // Five people with no houses, and the village must have more than zero cells.
        assertTrue(out.contains(" cases, 0 maisons, pop 5/5"), out);
        assertFalse(out.contains(" 0 cases, 0 maisons"), out);
        // Bob moves from 50 blocks south of the mast to 10; the server must then send him the
        // greet payload.
        out = Session.run("tp Bob 5100 -60 150", "tick 20", "tp Bob 5100 -60 110", "tick 20");
        assertTrue(out.contains("[Bob] payload ranks:bourg_greet"), out);
    }

    @Test
    void twoAwakeVillagesTwinJoustAndSendDelegations() {
        // A second mast at 6300 founds another staff village 200 blocks east, with Bob standing
        // beside it.
        String out = ground(6100, "tp Alice 6300 -60 100", "place Alice 6300 -60 100 ranks:bourg_mast",
                "tp Bob 6300 -60 110", "tp Alice 6100 -60 100", "tick 60", "Alice: /rank admin village liste");
        // The second village's id is read from the listing so the commands can name it.
        Matcher m = Pattern.compile("#(\\d+) Village de Alice - minecraft:overworld 6300 -60 100").matcher(out);
        assertTrue(m.find(), out);
        String other = m.group(1);
        // Twin and then untwin; a joust is refused for lack of inhabitants; after the second
        // village is peopled, a joust starts. A repeated joust and the delegation are then refused
        // because something is already under way.
        out = Session.run("Alice: /rank admin village jumeler " + other, "Alice: /rank admin village dejumeler",
                "Alice: /rank admin village joute start " + other,
                "tp Alice 6300 -60 100", "Alice: /rank admin village peupler 5", "tp Alice 6100 -60 100", "tick 60",
                "Alice: /rank admin village joute start " + other, "tick 20", "hud",
                "Alice: /rank admin village joute start " + other,
                "Alice: /rank admin village delegation " + other);
        assertTrue(out.contains("jumeles (ecart 127 blocs, lien force : zones non voisines) : chemin ouvert."), out);
        assertTrue(out.contains("1 jumelage(s) / demande(s) retire(s)."), out);
        assertTrue(out.contains("Impossible maintenant : pas assez d'habitants pour former les equipes."), out);
        assertTrue(out.contains("Joute de test #"), out);
        assertTrue(out.contains("Pronostic : "), out);
        assertTrue(out.contains("Impossible maintenant : une joute est deja en cours ici."), out);
        assertTrue(out.contains("Impossible maintenant : une delegation est deja la."), out);
    }

    @Test
    void theOwnerNamesAndDismissesAnAlderman() {
        // The clicks open the alderman tab and type Bob into its field; a click on the row then
        // dismisses him, and the same row must read that there is no alderman.
        String out = ground(7100, "use Alice 7100 -60 100", "tick 3", "click 62 36", "tick 2",
                "click 300 139", "type Bob", "press ENTER", "tick 5", "screen", "click 453 124", "tick 5", "screen", "close");
        assertTrue(out.contains("Bob est maintenant echevin de « Village de Alice »"), out);
        assertTrue(out.contains("text 287,124: ✎ Bob"), out);
        assertTrue(out.contains("text 287,124: Aucun echevin."), out);
    }

    @Test
    void theTreeCensusReportsAfterItsScanAndTakesNoStrippedLogForATrunk() {
        // Three stripped logs stacked at 8110 form a column that must not be taken for a trunk.
        String out = Session.run("join Alice op", "tp Alice 8100 -60 100", "place Alice 8100 -60 100 ranks:bourg_mast", "tick 5",
                "place Alice 8110 -60 100 minecraft:stripped_oak_log", "place Alice 8110 -59 100 minecraft:stripped_oak_log",
                "place Alice 8110 -58 100 minecraft:stripped_oak_log", "Alice: /village arbres");
        // the recount works within a time budget a tick: it reports after as many ticks as the machine needs
        for (int i = 0; i < 50 && !out.contains("arbre vivant dans la zone"); i++) out += Session.run("tick 20");
        // No living tree, two needed for a lumberjack, and no line about refused trunks at all.
        assertTrue(out.contains("✘ 0 arbre vivant dans la zone : il en faut 2 pour un bucheron."), out);
        assertFalse(out.contains("tronc(s) refuse(s)"), out); // a stripped log is no trunk
    }

    @Test
    void aDoorAndABedBesideTheOwnerInspectAsAReadyHouse() {
        // tick 20 is one second of game time after the mast. The door is at 11110 with the bed two
        // blocks east of it, and Alice stands two blocks south of the door.
        String out = Session.run("join Alice op", "tp Alice 11100 -60 100", "place Alice 11100 -60 100 ranks:bourg_mast", "tick 20",
                "place Alice 11110 -60 100 minecraft:oak_door", "place Alice 11112 -60 100 minecraft:red_bed",
                "tp Alice 11110 -60 102", "Alice: /village inspecter maison", "tick 25", "Alice: /village montrer maison");
        // The one counted bed gives the house one place.
        assertTrue(out.contains("Inspection : maison prete · 1 place"), out);
        assertTrue(out.contains("1 lit compte"), out);
    }

    @Test
    void theVillageGuidesOpenOnTheClient() {
        // An unknown guide name is refused, and both battle commands are refused while no battle
        // is going on.
        String out = Session.run("join Alice op", "Alice: /ranksbourg guide mine", "tick 3", "screen", "close",
                "Alice: /ranksbourg guide nulle-part", "Alice: /ranksbourg grandir", "tick 3", "screen", "close",
                "Alice: /ranksbourg bataille ordres", "Alice: /ranksbourg bataille rejoindre 1");
        assertTrue(out.contains("Comment construire : Mine (mineur)"), out);
        assertTrue(out.contains("Guide inconnu (version differente du serveur ?)."), out);
        assertTrue(out.contains("Faire grandir mon village"), out);
        assertTrue(out.contains("Pas d'ordres a donner maintenant."), out); // no banner battle going on
        assertTrue(out.contains("Inscription fermee (avant la 1re manche, dans la zone)."), out);
    }

    @Test
    void travellersAndScenesComeToAWatchedVillage() {
        // a visitor of this test's own: the scenes a player has seen are not staged for him again soon
        String out = ground(10100, "join Tom", "tp Alice 10500 -60 100", "place Alice 10500 -60 100 ranks:bourg_mast", "tick 5",
                "Alice: /rank admin village peupler 5", "tp Alice 10100 -60 100", "tp Tom 10100 -60 110", "tick 12000");
        // a visit from the sleeping village and a scene each come on a random timer
        for (int i = 0; i < 15 && !(out.contains("[Tom] payload ranks:bourg_guests") && out.contains("[Tom] payload ranks:bourg_scene")); i++)
            out += Session.run("tick 2000");
        assertTrue(out.contains("[Tom] payload ranks:bourg_scene"), out);
        assertTrue(out.contains("[Tom] payload ranks:bourg_guests"), out);
    }

    @Test
    void onlyStaffPlaceAnimationPostsAndOpenTheirEditor() {
        // Alice receives a population post and places it; Bob gets one by /give but is refused
        // when he places it, and his break of Alice's post leaves it standing.
        String out = Session.run("join Alice op", "join Bob", "tp Alice 300 -60 300",
                "Alice: /rank admin animation donner population", "place Alice 300 -60 300 ranks:poste_animation",
                "tick 20", "use Alice 300 -60 300", "tick 2", "screen", "close", "Alice: /rank admin animation liste",
                "/give Bob ranks:poste_animation", "tp Bob 310 -60 310", "place Bob 310 -60 310 ranks:poste_animation",
                "break Bob 300 -60 300", "Alice: /rank admin animation liste");
        assertTrue(out.contains("text 14,15: Poste d'animation · Population"), out);
        assertTrue(out.contains("Population x10  300 -60 300"), out);
        assertTrue(out.contains("[Bob] Seul le staff pose des postes d'animation."), out);
        assertTrue(out.contains("The block at 300, -60, 300 stays"), out);
        // Bob's post at 310 must not appear in the listing.
        assertFalse(out.contains("310 -60 310  "), out);
    }

    @Test
    void saveOnTheAnimationPostEditorIsNotTakenByTheLeftColumnsHiddenRows() {
        // the lower half of « ✔ Enregistrer », over the RYTHME row scrolled out of the left column
        String out = Session.run("join Alice op", "tp Alice 700 -60 700", "Alice: /rank admin animation donner population",
                "place Alice 700 -60 700 ranks:poste_animation", "tick 20", "use Alice 700 -60 700", "tick 2",
                "click 31 260", "tick 2", "screen");
        // Closes whatever is still open so the next test starts with no screen, after the dump has
        // been taken for the assertions.
        Session.run("close");
        assertTrue(out.contains("Screen opened: com.solvinix.client.town.anim.AnimPostScreen"), out);
        assertTrue(out.contains("No screen is open"), out);
    }

    /** Mon village lists a player's first 8 villages (BourgMinePacket.MAX): the community pages' own village is Alice's first,
     *  founded before any test of the class founds hers. */
    @BeforeAll
    static void communityVillage() {
        // Runs before every test, so this village stays among the first 8 that the My Village page
        // lists for Alice.
        ground(9100);
    }

    @Test
    void theCommunityPagesListMyVillageAndTheTreaties() {
        // The clicks go from /rank's menu to the My Village page and then to the treaties page.
        String out = Session.run("Alice: /rank", "click 215 167", "tick 1", "click 270 16", "tick 2",
                "click 200 38", "tick 3", "screen", "click 290 38", "tick 3", "screen", "close");
        assertTrue(out.contains("Screen opened: com.solvinix.client.town.MyVillageScreen"), out);
        assertTrue(out.contains("Proprietaire"), out);
        assertTrue(out.contains(" · 9100 -60 100"), out);
        assertTrue(out.contains("Aucun traite entre villages pour l'instant"), out);
    }
    @Test
    void twoLiveSheepMakeThePenAndASheepfoldWhoseSupplyOrderVisitorsFillForAnInauguration() {
        // Farmland and a field inspection come first; then hay, a gate and two sheep spawned
        // around 12110 make up the pen.
        String out = Session.run("join Alice op", "tp Alice 12100 -60 100", "place Alice 12100 -60 100 ranks:bourg_mast", "tick 20",
                "Alice: /setblock 12106 -61 104 minecraft:farmland", "Alice: /village inspecter champ", "tick 20",
                "place Alice 12110 -60 100 minecraft:hay_block", "place Alice 12112 -60 100 minecraft:oak_fence_gate",
                "tp Alice 12111 -60 102", "spawn Alice sheep", "tp Alice 12109 -60 98", "spawn Alice sheep",
                "tp Alice 12110 -60 102", "Alice: /village inspecter enclos");
        // an inspection works within a time budget a tick: wait in steps for its result
        for (int i = 0; i < 30 && !out.contains("[x] Un enclos pour les betes"); i++) out += Session.run("tick 20", "Alice: /village demandes");
        assertTrue(out.contains("[x] Un enclos pour les betes"), out);
        out = Session.run("Alice: /village inspecter bergerie");
        // Polls at most 30 times, 20 ticks each, for the sheepfold's result.
        for (int i = 0; i < 30 && !out.contains("Batiment valide : Bergerie (niveau 1)"); i++) out += Session.run("tick 20");
        // the orders are reviewed every 10 s (200 ticks)
        out += Session.run("tick 220", "toss Alice", "give Alice minecraft:hay_block 16", "Alice: /village livrer");
        // After the review, Alice empties her hands and delivers exactly 16 hay bales, which fills
        // that line of the order.
        assertTrue(out.contains("Batiment valide : Bergerie (niveau 1)"), out);
        assertTrue(out.contains("✔ Livre : 16 bottes de foin (16 / 16)."), out);
        // the other lines are the visitors' (one each): two shears, four leads
        // players of this test's own, who come empty-handed whatever the other tests left their players
        String[] v = {"Hal shears", "Ivy shears", "Jon lead", "Kim lead", "Lou lead", "Max lead"};
        // Each visitor joins, stands by the fold, receives one item and delivers it; Max's lead is
        // the fourth and last lead.
        for (String s : v) {
            String[] n = s.split(" ");
            // Each run replaces out, so only the last visitor's output reaches the next assertion.
            out = Session.run("join " + n[0], "tp " + n[0] + " 12110 -60 103", "give " + n[0] + " minecraft:" + n[1], n[0] + ": /village livrer");
        }
        assertTrue(out.contains("[Max] ✔ Livre : 1 laisses (4 / 4)."), out);
        // the register's Projets tab: the order is done, its inauguration scheduled an hour ahead; the client asks for the
        // orders at most once in 2 s (wall clock): a user's pause until they show
        Session.run("use Alice 12100 -60 100", "tick 3", "click 82 36");
        out = "";
        // Polls at most 100 times, pausing 50 ms and scrolling to the bottom each time, until the
        // level-2 line shows.
        for (int i = 0; i < 100 && !out.contains("NIVEAU 2 ATTEINT"); i++)
            out = Session.pause(50) + Session.run("scroll 200 200 -300", "scroll 200 200 -300", "screen");
        assertTrue(out.contains("NIVEAU 2 ATTEINT"), out);
        assertTrue(out.contains("✦ Bergerie niveau 2 · validee, a inaugurer"), out);
        // clickOn finds where the screen drew the text, so the click works however many rows the
        // calendar has.
        String picker = Session.run(Session.clickOn(out, "Programmer"), "tick 2", "screen"); // its calendar has as many rows as the month needs
        out = Session.run(Session.clickOn(picker, "✔ Confirmer"), "tick 3", "close");
        assertTrue(out.contains("[Village] Inauguration programmee le "), out);
        // the visitors go; their arrival toasts play out
        for (String s : v) Session.run("leave " + s.split(" ")[0]);
        // 1500 ticks let the arrival toasts finish before any other test runs.
        Session.run("tick 1500");
    }
    @Test
    void aTavernOfTwoBarrelsASeatAndADoorOpensInTheEveningWithItsInnkeeperAndAGuest() {
        // a walled 7 x 7 stone room, roofed, with a door on its north side
        java.util.List<String> lines = new java.util.ArrayList<>(java.util.List.of("join Alice op", "tp Alice 13100 -60 100",
                "place Alice 13100 -60 100 ranks:bourg_mast", "tick 20")); // a second (game time) since any inspection Alice asked
        // A plank roof at y -57 covers x 13110–13116 and z 110–116; stone brick walls fill y -60
        // to -58 on the border cells, except the two lower cells at 13113,110, which are left open
        // for the door.
        for (int x = 13110; x <= 13116; x++)
            for (int z = 110; z <= 116; z++) {
                lines.add("Alice: /setblock " + x + " -57 " + z + " minecraft:oak_planks");
                // For example, x 13113, z 110, y -58 is still walled, since only y below -58 is
                // left open there.
                for (int y = -60; y <= -58; y++)
                    if ((x == 13110 || x == 13116 || z == 110 || z == 116) && !(x == 13113 && z == 110 && y < -58))
                        lines.add("Alice: /setblock " + x + " " + y + " " + z + " minecraft:stone_bricks");
            }
        // Two barrels and an oak stair as the seat go inside, and Alice stands in the room to
        // inspect it.
        lines.addAll(java.util.List.of("place Alice 13113 -60 110 minecraft:oak_door", "Alice: /setblock 13112 -60 112 minecraft:barrel",
                "Alice: /setblock 13114 -60 112 minecraft:barrel", "Alice: /setblock 13113 -60 114 minecraft:oak_stairs",
                "tp Alice 13113 -60 112", "Alice: /village inspecter taverne"));
        String out = Session.run(lines.toArray(new String[0]));
        // an inspection works within a time budget a tick: wait in steps for its result
        for (int i = 0; i < 30 && !out.contains("Batiment valide : Taverne"); i++) out += Session.run("tick 20");
        assertTrue(out.contains("Batiment valide : Taverne (niveau 1)"), out);
        // Six inhabitants are added, then Alice steps outside the room.
        Session.run("Alice: /rank admin village peupler 6", "tp Alice 13105 -60 104");
        // it opens from dusk (day time 12000) to 21000
        for (int i = 0; i < 30 && !out.contains("ouvert, 1 + "); i++) out += Session.run("tick 1000", "Alice: /rank admin village info");
        // One seat, the innkeeper placed and the tavern open, with at least one guest counted
        // after the innkeeper.
        assertTrue(out.contains("Interieurs : Taverne (1 sieges, maitre place, ouvert, 1 + "), out);
        // a figure drawn inside the room: the guest walks in from the village, frames in steps until it is seated
        Pattern inside = Pattern.compile("figure .* at 1311[1-5]\\.\\d+ -\\d+\\.\\d+ 11[1-5]\\.");
        out = Session.run("frame");
        // Up to 20 frames taken 20 ticks apart.
        for (int i = 0; i < 20 && !inside.matcher(out).find(); i++) out = Session.run("tick 20", "frame");
        assertTrue(inside.matcher(out).find(), out);
    }
}
