/*
 * Exercises chat, welcomes, mentoring, letters, news, roles, marriage, likes and the first-steps
 * card through scripted `Session` commands, with Lou joined once as operator and local client.
 * Tests share that one session and its saved files, so many begin with a 500-tick wait or a pause
 * before reading the hud. Where a precondition is saved state, the test writes or edits a profile
 * JSON under world/ranks/players, usually while Lou has left, then rejoins. A few tests reach into
 * the server or client directly: a gesture request goes straight to `GestureService.onRequest`,
 * and the client's town figures are read by reflection to aim at an inhabitant.
 */
package com.solvinix;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.gesture.GestureService;
import com.solvinix.network.GestureRequestPacket;
import host.Session;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Social & chat: rank chat, arrivals, welcomes, mentors, letters, news, roles, /fly, /discord. */
class SocialTest {

    /** Lou, an operator, is the local client's player in every test (toasts and screens are hers). */
    @BeforeAll
    static void localPlayer() {
        // Joined once for the whole class; tests that need her saved profile make her leave and
        // join again.
        Session.run("join Lou op");
    }

    @Test
    void chatIsRankStyledAndAMutedPlayerIsRefused() {
        // The mute lasts 10 minutes, so Bea's second message is refused and never broadcast. The
        // leave line is checked too.
        String out = Session.run("join Bea", "Bea: bonjour a tous", "Lou: /mute Bea 10m spam", "Bea: encore moi", "leave Bea");
        assertTrue(out.contains("Bea a rejoint le serveur"), out);
        assertTrue(out.contains("Bea » bonjour a tous"), out);
        assertTrue(out.contains("[Bea] [Moderation] Tu es muet"), out);
        assertFalse(out.contains("encore moi"), out);
        assertTrue(out.contains("Bea a quitte le serveur"), out);
    }

    @Test
    void aNewcomerIsWelcomedOnceAndThanks() {
        // The second welcome of the same newcomer is refused. Cid then thanks Lou by the chat
        // button and by command.
        String out = Session.run("join Cid", "Lou: /rank accueil bienvenue Cid", "Lou: /rank accueil bienvenue Cid",
                "button Cid [Merci Lou !]", "Cid: /rank accueil merci Lou");
        assertTrue(out.contains("✦ Cid rejoint le serveur pour la premiere fois !"), out);
        assertTrue(out.contains("[Cid] payload ranks:welcome_toast"), out);
        assertTrue(out.contains("[Lou] Tu as deja souhaite la bienvenue a Cid !"), out);
        assertTrue(out.contains("Cid » Merci Lou !"), out);
        // letters for future newcomers are kept for seasoned players
        out = Session.run("Cid: /rank accueil lettre ecrire Bienvenue a toi");
        // Cid, just arrived, lacks the phase and reputation letters require.
        assertTrue(out.contains("[Cid] Lettres de bienvenue : phase 4 et 250 de reputation requises."), out);
    }

    @Test
    void newcomerTagCanBeHiddenByStaff() {
        // The second toggle, by Dan himself, must give no reply, while the operator gets
        // confirmation.
        String out = Session.run("join Dan", "Lou: /rank admin newcomer Dan off", "Dan: /rank admin newcomer Dan off");
        assertTrue(out.contains("[Lou] Bandeau Nouveau de Dan masque."), out);
        assertFalse(out.contains("[Dan] Bandeau"), out);
    }

    @Test
    void reputationPageIsFilledAndMentorsNeedPhaseFour() {
        // The 500 ticks (25 s) go by before the hud is read, so earlier toasts are gone. Lou is in
        // phase 1, so registering as mentor is refused.
        String out = Session.run("Lou: /parrain", "screen", "close", "tick 500", "Lou: /parrain inscrire", "hud");
        assertTrue(out.contains("MA REPUTATION"), out);
        // Checks that the reputation page was filled, not left with its loading placeholder.
        assertFalse(out.contains("(chargement...)"), out);
        assertTrue(out.contains("Phase 4 requise (tu es en phase 1)"), out);
        // Eve is online but never registered, so choosing her is refused.
        out = Session.run("tick 500", "join Eve", "Lou: /parrain choisir Eve", "hud");
        assertTrue(out.contains("Eve n'est pas dans le registre."), out);
    }

    @Test
    void castawayNetCoversTheFirstDeathOnly() {
        // The first death is spared, which is the toast checked. A second death after the wait
        // must show no such toast.
        String out = Session.run("tick 500", "give Lou diamond 3", "die Lou", "hud");
        assertTrue(out.contains("Le ciel t'a epargne une fois"), out);
        out = Session.run("tick 500", "die Lou", "hud");
        assertFalse(out.contains("epargne"), out);
    }

    @Test
    void flyIsRefusedWithoutFtbClaims() {
        // /fly depends on FTB claims. Without that mod on the server it is refused with this
        // message.
        String out = Session.run("tick 500", "Lou: /fly", "hud");
        assertTrue(out.contains("Claims FTB absents du serveur"), out);
    }

    @Test
    void lettersGoOnlyToAbsentPlayersAndMarriageNeedsASpouse() {
        // Fay is online, so a letter to her is refused. Lou has no spouse at this point, so
        // divorcing is refused.
        String out = Session.run("tick 500", "join Fay", "Lou: /rank lettre Fay Coucou", "hud", "tick 500", "Lou: /mariage divorce", "hud");
        assertTrue(out.contains("Deja en ligne"), out);
        assertTrue(out.contains("Tu n'es pas marie(e)."), out);
    }

    @Test
    void characterSheetIsSavedFromItsScreenAndClearedByStaffOnly() {
        Session.pause(1_500); // the server takes one save of a sheet each 1.5 s, on the wall clock (another test may have saved Lou's)
        // The sheet's name field is filled and saved on screen. Hal, not an operator, cannot run
        // the clear command; Lou can.
        String out = Session.run("join Hal", "Lou: /fiche", "click 200 85", "type Brave Lou", "click 115 222",
                "Hal: /fiche effacer Lou nom", "Lou: /fiche effacer Lou nom");
        // Hal gets the command parser's error, meaning the command is not offered to him at all.
        assertTrue(out.contains("[Hal] Incorrect argument for command"), out);
        assertTrue(out.contains("[Lou] Efface sur la fiche de Lou : nom de personnage « Brave Lou »."), out);
    }

    @Test
    void staffEditsTheReturnNews() {
        String out = Session.run("Lou: /rank nouvelles set 2 Foire ce soir", "join Gus", "Gus: /rank nouvelles");
        assertTrue(out.contains("[Lou]    2. Foire ce soir"), out);
        assertFalse(out.contains("[Gus]    2."), out);
    }

    @Test
    void rolesListTheTradesAndTheCapitalIsMissing() {
        // With no trade reached and no Capital made yet, the three commands report progress 0/10,
        // not recognized, and no Capital.
        String out = Session.run("Lou: /roles", "Lou: /roles afficher aubergiste", "Lou: /village capitale");
        assertTrue(out.contains("[Lou]  ☕ Aubergiste · 0/10 clients differents"), out);
        assertTrue(out.contains("[Lou] Metier pas encore reconnu : Aubergiste"), out);
        assertTrue(out.contains("[Lou] Il n'y a pas encore de Capitale sur ce serveur."), out);
    }

    @Test
    void aTravellerWhoFollowedTheGuideThreeMinutesStampsAPlaceAndTheGuideIsCredited() throws Exception {
        // Tom has the reputation a warp needs; Quinn plays from another household than Pia, the guide
        profile("Tom", "\"validatorReputation\":300");
        // Tom creates a warp far from the others. Quinn's address differs from Pia's, so he counts
        // as another household. 3600 ticks is 180 s, three minutes.
        String out = Session.run("join Tom", "join Pia", "join Quinn", "ip Quinn 10.0.0.7", "tp Tom 3060 -60 3060",
                "Tom: /rank warp creer Moulin", "tp Tom 3300 -60 3300", "tp Pia 3000 -60 3000", "tp Quinn 3002 -60 3000",
                "Pia: /rank metiers visite", "tick 3600");
        // discovery waits out the 30 s after a teleport, on the wall clock
        out += Session.pause(31_000) + Session.run("walk Pia 3036 -60 3036", "walk Quinn 3040 -60 3040", "Pia: /rank metiers");
        // The place discovered by walking counts once for Pia as guide: 1 of 10 travellers.
        assertTrue(out.contains("[Pia]  ⌖ Arpenteur · 1/10 voyageurs guides"), out);
    }

    @Test
    void theCompassPointsToTheCapitalOnceTheStaffMadeOne() {
        // Ana's village becomes the Capital's district, then is taken off it (the Capital exists only here)
        String out = Session.run("join Ana op", "tp Ana 5300 -60 5300", "place Ana 5300 -60 5300 ranks:bourg_mast", "tick 5",
                "Ana: /rank admin village capitale ajouter", "tp Lou 5200 -60 5200", "Lou: /village capitale", "tick 5", "hud",
                "Ana: /rank admin village capitale retirer");
        assertTrue(out.contains("[Lou] [Capitale] Ta boussole pointe vers Capitale · Village de Ana (5 min)."), out);
        // Lou stands 100 blocks from the mast in x and in z, about 141.4 m; the hud shows 142 m.
        assertTrue(out.contains(": 142 m"), out);
    }

    @Test
    void discordShowsTheConfiguredInvite() throws Exception {
        // Runs before the config is edited: an empty invite gives this reply.
        assertTrue(Session.run("Lou: /discord").contains("[Lou] Aucun lien Discord configure."));
        Path cfg = Session.gameDir().resolve("world/ranks/config.json");
        // The edit only applies if the file holds the empty field with exactly this spacing;
        // otherwise nothing changes and the later assertion fails.
        Files.writeString(cfg, Files.readString(cfg).replace("\"discordInviteUrl\": \"\"", "\"discordInviteUrl\": \"https://discord.gg/abc\""));
        // The reload makes the server pick up the edited config before /discord is asked again.
        String out = Session.run("Lou: /rank admin reload", "Lou: /discord");
        assertTrue(out.contains("[Lou]   Rejoins la communaute : https://discord.gg/abc"), out);
    }

    @Test
    void theRestLanternLightsAFlameForEachDayAwayOnTheFirstActiveMinute() throws Exception {
        // Lou leaves so her profile is saved and not rewritten while the file is edited.
        Session.run("leave Lou");
        UUID lou = UUID.nameUUIDFromBytes("OfflinePlayer:Lou".getBytes(StandardCharsets.UTF_8));
        Path file = Session.gameDir().resolve("world/ranks/players/" + lou + ".json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // Three epoch days before today, so three days away accrue as three flames out of five.
        saved.addProperty("restLastAccrualDay", LocalDate.now().toEpochDay() - 3);
        Files.writeString(file, saved.toString());
        // The lantern lights on the first active minute. The chat message and 1300 ticks (65 s)
        // give it, and the reputation screen shows the flames.
        String out = Session.run("join Lou op", "Lou: me revoila", "tick 1300", "Lou: /parrain", "screen", "close");
        assertTrue(out.contains("3 / 5 flammes"), out);
    }

    @Test
    void aProposalGestureAnsweredYesLeadsToAWeddingOnceBothConfirm() throws Exception {
        // Written before Raf ever joins, so his first join reads this profile with the proposal
        // emote already unlocked.
        UUID rafId = UUID.nameUUIDFromBytes("OfflinePlayer:Raf".getBytes(StandardCharsets.UTF_8));
        Path file = Session.gameDir().resolve("world/ranks/players/" + rafId + ".json");
        Files.writeString(file, "{\"uuid\":\"" + rafId + "\",\"name\":\"Raf\",\"emotes\":[\"demande_mariage\"]}");
        // Lou's server-side player gives the coordinates for placing Raf one block south of her.
        ServerPlayer louP = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName("Lou");
        // Raf stands one block in front of Lou, where the proposal places him (a remote player has no client to walk him there)
        Session.run("close", "join Raf", "tp Raf " + louP.getX() + " " + louP.getY() + " " + (louP.getZ() + 1), "tick 5");
        // Fetched after Raf's join, since the gesture request needs his server player.
        ServerPlayer raf = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName("Raf");
        UUID lou = UUID.nameUUIDFromBytes("OfflinePlayer:Lou".getBytes(StandardCharsets.UTF_8));
        // Raf's gesture wheel sends the duo gesture aimed at Lou: what its packet's handler runs
        GestureService.onRequest(raf, new GestureRequestPacket(GestureRequestPacket.PLAY, GestureDefs.DEMANDE, lou, 0, 0, 0, 0));
        // Lou accepts with her gesture key, then answers "Oui !" on the answer wheel
        String out = Session.run("key key.ranks.gestures", "tick 5", "key key.ranks.gestures", "tick 1", "press 1", "tick 300",
                "button Lou [Je confirme]", "button Raf [Je confirme]", "Lou: /mariage divorce", "Lou: /mariage divorce confirmer", "hud");
        // The gesture key twice accepts, then "1" answers yes on the wheel. After 300 ticks both
        // get the confirmation prompt.
        assertTrue(out.contains("[Lou] ♥ Vous marier pour de vrai, toi et Raf ? (2 min) [Je confirme] [Non merci]"), out);
        // Once both confirm, the wedding is announced. Divorce then needs a second confirm
        // command.
        assertTrue(out.contains("[Raf] ♥ Raf et Lou viennent de se marier !"), out);
        assertTrue(out.contains("Tu n'es plus marie(e) a Raf."), out);
    }

    /** A saved profile read when the player joins. */
    private static Path profile(String name, String fields) throws Exception {
        // Unlike the restart class's helper, this writes into the running session without starting
        // it, and returns the path so a test can read the saved profile back.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Path file = Session.gameDir().resolve("world/ranks/players/" + id + ".json");
        Files.writeString(file, "{\"uuid\":\"" + id + "\",\"name\":\"" + name + "\"," + fields + "}");
        return file;
    }

    @Test
    void aLikeFromTheLeaderboardShowsOnTheCardAndAWarpLikeRaisesItsOwner() throws Exception {
        // A random spouse UUID with a stored name is enough for the card to show the marriage
        // line.
        Path kai = profile("Kai", "\"validatorReputation\":300,\"mariage\":{\"conjoint\":\"" + UUID.randomUUID() + "\",\"nom\":\"Cleo\",\"depuis\":1700000000000}");
        // Kai's row of the reputation ranking (found by his name: earlier tests' players may rank above): its ♥,
        // then the row itself opens his card
        String out = Session.run("join Kai", "tp Kai 40 70 40", "Kai: /rank warp creer Ferme", "Lou: /rank", "press ESCAPE",
                "Lou: /rank", "click 270 16", "click 40 40", "tick 2", "click 90 80", "screen");
        // The first number of the click found on Kai's leaderboard row is swapped for 437. The
        // click stays on the row but lands on its ♥.
        out += Session.run(Session.clickOn(out, "Kai").replaceFirst("\\d+", "437"), "tick 2", "screen");
        // Clicking the row itself opens Kai's card. The second part likes Kai's warp from its
        // list.
        out += Session.run(Session.clickOn(out, "Kai"), "tick 2", "screen",
                "Lou: /rank", "click 345 16", "click 35 40", "tick 2", "click 415 143", "tick 2", "screen", "leave Kai");
        assertTrue(out.contains("Screen opened: com.solvinix.client.PlayerProfileScreen \"Profil de Kai\""), out);
        assertTrue(out.contains(": ♥ 1") && out.contains(": 300 rep") && out.contains(": ♥ Marie(e) a Cleo"), out);
        assertTrue(out.contains("par Kai   👁 0   ♥ 1"), out);
        // 302 is two more than the 300 written at the start, after the card like and the warp
        // like.
        assertTrue(Files.readString(kai).contains("\"validatorReputation\": 302"), Files.readString(kai));
        // past the daily quota, a like is refused (once the 700 ms wall-clock cooldown between two likes is over)
        Thread.sleep(800);
        // Lou leaves so her profile can be edited and read on the next join.
        Session.run("leave Lou");
        Path lou = Session.gameDir().resolve("world/ranks/players/" + UUID.nameUUIDFromBytes("OfflinePlayer:Lou".getBytes(StandardCharsets.UTF_8)) + ".json");
        JsonObject saved = JsonParser.parseString(Files.readString(lou)).getAsJsonObject();
        saved.addProperty("lastLikeDay", LocalDate.now().toString());
        // With today's date and 99 likes already given, the next like is past the daily quota.
        saved.addProperty("likesGivenToday", 99);
        Files.writeString(lou, saved.toString());
        // Reopens the leaderboard the same way as before, with the guide intro put off by Escape.
        out = Session.run("join Lou op", "join Kai", "Lou: /rank", "press ESCAPE", "Lou: /rank", "click 270 16", "click 40 40", "tick 2",
                "click 90 80", "screen");
        out = Session.run(Session.clickOn(out, "Kai").replaceFirst("\\d+", "437"), "tick 2", "hud");
        // Clicking the ♥ again is refused with a hud toast naming the quota.
        assertTrue(out.contains("Like impossible") && out.contains("likes atteint"), out);
    }

    /**
     * Reads a field declared on the object's own class only; an inherited field gives
     * `NoSuchFieldException`.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Works on private fields because `setAccessible` is called first.
        return f.get(o);
    }

    /** A tp that aims the local client's player at a standing inhabitant figure, from 2 blocks north (where the client keeps its figures). */
    private static String aimAtInhabitant(String who) throws Exception {
        // The map is static, so it is read with `get(null)`.
        Field towns = Class.forName("com.solvinix.client.town.TownClient").getDeclaredField("BOURGS");
        towns.setAccessible(true);
        // Returns at the first figure not walking.
        for (Object town : ((Map<?, ?>) towns.get(null)).values())
            for (Object fig : (List<?>) field(town, "figs"))
                if (!(boolean) field(fig, "walking"))
                    return "tp " + who + " " + field(fig, "x") + " " + field(fig, "y") + " " + ((double) field(fig, "z") - 2) + " 0 34";
        // No standing figure fails the test rather than aiming anywhere.
        throw new AssertionError("no standing inhabitant");
    }

    @Test
    void theFirstStepsCardIsFilledForRealThenGivesItsBadgeAndAnEmoteOfChoice() throws Exception {
        // a foot stamp already in Lou's travel log (stamping one takes 30 s of walking: TravelLogTest)
        Session.pause(1_500); // the server takes one save of a sheet each 1.5 s, on the wall clock (another test may have saved Lou's)
        // Lou leaves so the stamp added to her file is what she loads on rejoining.
        Session.run("leave Lou");
        UUID lou = UUID.nameUUIDFromBytes("OfflinePlayer:Lou".getBytes(StandardCharsets.UTF_8));
        Path file = Session.gameDir().resolve("world/ranks/players/" + lou + ".json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // The stamp needs an id, a name and an owner. Its id is random.
        saved.add("travel", JsonParser.parseString("{\"stamps\":[{\"id\":\"" + UUID.randomUUID() + "\",\"name\":\"Ferme\",\"owner\":\"Dan\"}]}"));
        Files.writeString(file, saved.toString());
        // Saluer (a welcome, then a word in the chat), Qui es-tu ? (a trade on the sheet), Village (Ugo's inhabitant)
        Session.run("join Lou op", "join Ugo op", "tick 100", "Ugo: /rank accueil bienvenue Lou", "Lou: merci Ugo !",
                "Lou: /fiche", "click 380 119", "click 115 222", "close", "tp Ugo 3000 -60 3000",
                "place Ugo 3000 -60 3000 ranks:bourg_mast", "tick 5", "Ugo: /rank admin village peupler 5", "tick 60",
                "tp Lou 3000 -60 3010", "tick 40");
        // Facing the figure from two blocks north with a downward pitch, using the item interacts
        // with it.
        Session.run(aimAtInhabitant("Lou"), "tick 1", "useitem Lou", "tick 2");
        // J'y vais: a scheduled event of the Agenda, then its "Je viens"; the card completes and offers three emotes
        String out = Session.run("Lou: /rank agenda", "tick 5", "click 400 56", "tick 3", "click 100 52", "type Fete",
                "click 150 168", "click 356 160", "click 150 193", "click 340 244", "tick 5", "click 400 103", "tick 100",
                "Lou: /rank", "click 215 167", "screen", "click 330 65", "tick 5", "close");
        // The three completed steps plus the event signup fill the card, which offers the emote
        // choice.
        assertTrue(out.contains("Premiers pas ✔  Choisis ton emote :") && out.contains(": ⚡ Muscles"), out);
        // the badge, then the emote picked on the card (after "Plus tard" on the guide's bubble, should it be up)
        String profile = Files.readString(file);
        // Both the badge id and the chosen emote must be in Lou's saved profile.
        assertTrue(profile.contains("\"premiers_pas\"") && profile.contains("\"muscles\""), profile);
    }
}
