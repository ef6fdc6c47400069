/*
 * Checks warps, spawn, teleport requests, homes, panoramas and air columns against one shared
 * server. Each test runs a batch of console lines through Session.run and looks for lines in what
 * was printed. Joins, warps and staff ranks persist in the session, so each test uses its own
 * players. reputation must run before that player's join line.
 */
package com.solvinix;

import host.Session;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Warps & travel: the warp directory, moves, spawn, teleport requests, homes, panoramas and air columns. */
class WarpsTest {

    /** A saved profile with this validator reputation, read when the player joins. */
    private static void reputation(String name, int rep) throws Exception {
        // Starts the server first so the game folder exists; the file is named by the offline-mode
        // UUID the player gets on joining.
        Session.start();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Path file = Session.gameDir().resolve("world/ranks/players/" + id + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"uuid\":\"" + id + "\",\"name\":\"" + name + "\",\"validatorReputation\":" + rep + "}");
    }

    @Test
    void warpsAreCreatedWithinTheReputationSlotsAndVisitedOnlyOnceDiscovered() throws Exception {
        reputation("Dan", 300);
        // Carl has the 100 that a new profile shows, under the 250 needed. Dan's 300 allows one
        // warp but not the 750 that a pin needs, and as owner he reaches Ferme undiscovered.
        String out = Session.run("join Carl", "join Dan", "Carl: /rank warp creer Cabane",
                "tp Dan 40 70 40", "Dan: /rank warp creer Ferme", "Dan: /rank warp creer Deux", "Dan: /rank warp pin Ferme",
                "Carl: /rank warp tp Ferme", "tp Dan 0 70 0", "Dan: /rank warp tp Ferme", "Carl: /rank warp list");
        assertTrue(out.contains("[Carl] Il te faut 250 de reputation pour creer un warp (tu en as 100)."), out);
        assertTrue(out.contains("[Dan] [Ranks] Warp cree : Ferme."), out);
        assertTrue(out.contains("[Dan] Un seul warp par joueur : tu as deja le tien (1/1)."), out);
        assertTrue(out.contains("[Dan] Il te faut 750 de reputation pour mettre un warp en vedette."), out);
        assertTrue(out.contains("[Carl] [Ranks] Tu n'as pas encore decouvert « Ferme »"), out);
        assertTrue(out.contains("[Dan] [Ranks] Teleporte a ton warp Ferme"), out);
        // The 👁0 means Carl's refused trip counted no visit.
        assertTrue(out.contains("[Carl] • Ferme par Dan  👁0 ♥0  [TP]"), out);
    }

    @Test
    void aPinnedWarpIsSavedAndOnlyStaffMoveOthersWarps() throws Exception {
        // Eve's 800 clears the 750 needed for pinning. Sam is op but still sets his own staff
        // rank, and Tim has none, so /staff is unknown to him.
        reputation("Eve", 800);
        String out = Session.run("join Eve", "join Sam op", "Sam: /rank admin staff set Sam admin", "join Tim",
                "tp Eve 10 70 10", "Eve: /rank warp creer Tour", "Eve: /rank warp pin Tour",
                "tp Eve 20 70 20", "Eve: /rank warp deplacer Tour",
                "Tim: /staff warp deplacer Tour", "tp Sam 30 70 30", "Sam: /staff warp deplacer Tour", "Tim: /rank warp list");
        assertTrue(out.contains("[Eve] [Ranks] Warp mis en vedette : Tour"), out);
        assertTrue(out.contains("[Eve] [Ranks] Warp deplace ici : Tour"), out);
        assertTrue(out.contains("[Tim] Unknown or incomplete command"), out);
        assertTrue(out.contains("[Eve] [Ranks] Le staff a deplace ton warp Tour."), out);
        assertTrue(out.contains("[Tim] ★ Tour par Eve"), out);
        // Both the move to Sam's place at x 30 and the pin must appear in the saved file.
        String saved = Files.readString(Session.gameDir().resolve("world/ranks/warps.json"));
        assertTrue(saved.contains("\"x\": 30.0") && saved.contains("\"pinned\": true"), saved);
        // The second delete finds no warp left.
        out = Session.run("Eve: /rank warp delete Tour", "Eve: /rank warp delete Tour");
        assertTrue(out.contains("[Eve] [Ranks] Warp supprime : Tour"), out);
        assertTrue(out.contains("[Eve] Tu n'as pas de warp nomme « Tour »."), out);
    }

    @Test
    void theServerSpawnIsSetByStaffAndReceivesTheDead() {
        // Op alone leaves /spawn unknown to Ugo. After the fondateur rank it reports no spawn
        // until /setspawn records 12 70 -8, where Val respawns after dying.
        String out = Session.run("join Ugo op", "join Val", "Ugo: /spawn", "Ugo: /rank admin staff set Ugo fondateur",
                "Ugo: /spawn", "tp Ugo 12 70 -8", "Ugo: /setspawn", "Val: /spawn",
                "tp Val 200 70 200", "Ugo: /rank admin spawn Val", "tp Val 300 70 300", "die Val");
        assertTrue(out.contains("[Ugo] Unknown or incomplete command"), out);
        assertTrue(out.contains("[Ugo] Aucun spawn serveur defini"), out);
        assertTrue(out.contains("[Ugo] Spawn du serveur defini : minecraft:overworld 12.00 70.00 -8.00"), out);
        assertTrue(out.contains("[Val] Unknown or incomplete command"), out);
        assertTrue(out.contains("[Val] Le staff t'a renvoye au spawn du serveur."), out);
        assertTrue(out.contains("[Val] Respawned at 12 70 -8"), out);
    }

    @Test
    void aWelcomeJoinIsATeleportRequestAcceptedOnce() {
        // The button lines click chat buttons by their label. Xia's first accept uses up the
        // request, so the deny finds none, and /tpa is unknown to her.
        String out = Session.run("join Wes", "join Xia", "button Wes [🎉 Souhaiter la bienvenue]", "button Wes [Rejoindre Xia]",
                "Xia: /tpaccept", "Xia: /tpdeny", "Xia: /tpa Wes");
        assertTrue(out.contains("[Xia] ✦ [TP] Wes souhaite se teleporter A TOI."), out);
        assertTrue(out.contains("[Wes] ✦ [TP] Teleportation acceptee — Wes arrive !"), out);
        assertTrue(out.contains("[Xia] ✦ [TP] Aucune demande de teleportation en attente."), out);
        assertTrue(out.contains("[Xia] Unknown or incomplete command"), out);
    }

    @Test
    void homesAreSetAndReachedWithinTheLimit() {
        // With a limit of one home, cave is refused, so /rank home cave finds no such home and
        // /home goes to the default name home.
        String out = Session.run("join Yan", "tp Yan 5 70 5", "Yan: /sethome", "tp Yan 50 70 50",
                "Yan: /sethome cave", "Yan: /rank home cave", "Yan: /home");
        assertTrue(out.contains("[Yan] [Home] Home « home » enregistre (1/1)."), out);
        assertTrue(out.contains("[Yan] [Home] Tu as deja 1 home(s) sur 1."), out);
        assertTrue(out.contains("[Yan] [Home] Home inconnu : cave."), out);
        assertTrue(out.contains("[Yan] [Home] Bienvenue a « home »."), out);
    }

    @Test
    void staffPlaceOfficialPanoramasAndAirColumns() {
        // Ari has no staff rank, so he gets Incorrect argument for the official list and is told
        // he has no panorama of his own. Zoe's column lands at 64 -60 -31, though she stands at 64
        // 80 -32.
        String out = Session.run("join Zoe op", "join Ari", "Ari: /carnet panorama officiel liste", "Ari: /rank panorama courant ici",
                "Zoe: /rank admin staff set Zoe admin", "tp Zoe 64 80 -32", "Zoe: /carnet panorama officiel creer Belvedere Nord",
                "Zoe: /carnet panorama officiel liste", "Zoe: /carnet delai reset Ari",
                "Zoe: /rank admin courant ajouter Piste", "Zoe: /rank admin courant liste", "Ari: /rank admin courant liste");
        assertTrue(out.contains("[Ari] Incorrect argument"), out);
        assertTrue(out.contains("[Ari] Tu n'as pas de panorama : cree-le depuis le carnet de voyage."), out);
        assertTrue(out.contains("[Zoe] [Ranks] Panorama officiel cree : « Belvedere Nord » (64 80 -32)"), out);
        assertTrue(out.contains("panoramas officiels"), out);
        assertTrue(out.contains("[Zoe]  • Belvedere Nord  64 80 -32"), out);
        assertTrue(out.contains("[Zoe] [Carnet] Delai de voyage remis a zero pour Ari."), out);
        assertTrue(out.contains("[Zoe] Aerodrome « Piste » pose en 64 -60 -31"), out);
        assertTrue(out.contains("[Zoe]  - Piste : minecraft:overworld 64 -60 -31"), out);
        // Ari, without a staff rank, gets no column list.
        assertFalse(out.contains("[Ari] Courants ascendants actifs"), out);
    }
}
