/*
 * Checks the cosmetics, companion, mount and gesture commands and pages through Alice's local
 * client, using chat commands, held keys and clicks at fixed GUI coordinates. The output text is
 * then searched for messages and screen dumps. Alice joins once for the class, so tests undo what
 * they change: positions are restored through a saved tp, the GUI scale is set back, mounts are
 * sent away, and the one-second summon wait is sat out. facingFox is also used by
 * CompanionDaysTest to aim her at her fox once it is drawn.
 */
package com.solvinix;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.client.companion.CompanionBrain;
import com.solvinix.client.companion.CompanionRenderer;
import com.solvinix.client.companion.CompanionWorld;
import host.Session;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Cosmetics, titles, companions, mounts and gestures: the looks a player picks and shows. */
class CosmeticsTest {

    @BeforeAll
    static void localPlayer() {
        // Once for the class and as op, so her staff commands work in every test.
        Session.run("join Alice op");
    }

    @Test
    void gestureListComesFromTheClipsAndPreferencesAreKept() {
        // The list starts at a_genoux_1 and names the clips, TOUS is reported as everyone, and an
        // overlong nickname is refused.
        String out = Session.run("Alice: /rank geste liste", "Alice: /rank geste demandes TOUS",
                "Alice: /rank geste debloquer Unpseudobeaucouptroplong");
        assertTrue(out.contains("Gestes : a_genoux_1, "), out);
        assertTrue(out.contains(", prem_miroir, ") && out.contains(", saluer, ") && out.contains(", valse, "), out);
        assertTrue(out.contains("Demandes de gestes : tout le monde"), out);
        assertTrue(out.contains("Pseudo invalide"), out);
    }

    @Test
    void starterFoxFollowsAndComesBackWhenCalled() {
        // Carl starts with the fox: he sends it home and calls it back, and calling chat_noir,
        // which he does not own, is refused.
        String out = Session.run("join Carl", "Carl: /rank compagnon liste",
                "Carl: /rank compagnon renvoyer renard_roux", "Carl: /rank compagnon appeler renard_roux",
                "Carl: /rank compagnon appeler chat_noir");
        assertTrue(out.contains("Avec toi (1/9) : Renard roux"), out);
        assertTrue(out.contains("Renard roux est rentre."), out);
        assertTrue(out.contains("Renard roux te rejoint !"), out);
        assertTrue(out.contains("Tu ne possedes pas Chat noir."), out);
    }

    @Test
    void aurasAndTitlesAreLockedByPhase() {
        // Dana is new, so phase-1 items work (the lime aura, the pieton title), phase-2 ones are
        // refused, and zzz is unknown.
        String out = Session.run("join Dana", "Dana: /rank cosmetique aura lime", "Dana: /rank cosmetique aura cyan",
                "Dana: /rank cosmetique aura zzz", "Dana: /rank title set pieton", "Dana: /rank title set mecano",
                "Dana: /rank title");
        assertTrue(out.contains("Aura: Citron"), out);
        assertTrue(out.contains("Aura verrouillee (phase 2 requise)."), out);
        assertTrue(out.contains("Aura inconnue: zzz"), out);
        assertTrue(out.contains("Titre equipe: «Pieton»"), out);
        assertTrue(out.contains("Titre verrouille (phase 2 requise)."), out);
        // The title list marks the equipped title.
        assertTrue(out.contains("▶ «Pieton» pieton"), out);
    }

    @Test
    void staffGivesCompanionsAndMountsThatCanBeRidden() {
        // Emma, who is not op, gets an argument error on the admin command and is refused a horse
        // she does not own. Alice then gives and takes back chat_noir and gives her the horse,
        // which she rides.
        String out = Session.run("join Emma", "Emma: /rank admin compagnon donner Emma chat_noir",
                "Emma: /rank monture cheval",
                "Alice: /rank admin compagnon donner Emma chat_noir",
                "Alice: /rank admin compagnon retirer Emma chat_noir",
                "Alice: /rank admin monture donner Emma cheval", "Emma: /rank monture cheval");
        assertTrue(out.contains("[Emma] Incorrect argument for command"), out);
        assertTrue(out.contains("Tu ne possedes pas Cheval de trait"), out);
        assertTrue(out.contains("[Emma] ✦ Compagnon debloque : Chat noir"), out);
        assertTrue(out.contains("[Emma] Compagnon retire : Chat noir"), out);
        assertTrue(out.contains("[Emma] ♞ Le staff t'offre une monture : Cheval de trait !"), out);
        assertTrue(out.contains("[Emma] En selle sur Cheval de trait !"), out);
    }

    @Test
    void staffGivesAndTakesBackEveryCompanionWithTout() {
        // "tout" gives and takes back every companion at once; the messages report a count, and
        // the list then starts at 0 owned.
        String out = Session.run("join Flo", "Alice: /rank admin compagnon donner Flo tout",
                "Alice: /rank admin compagnon retirer Flo tout", "Flo: /rank compagnon liste");
        assertTrue(out.matches("(?s).*\\[Flo\\] ✦ Compagnon debloque : \\d+ compagnons.*"), out);
        assertTrue(out.matches("(?s).*\\[Flo\\] Compagnon retire : \\d+ compagnons.*"), out);
        assertTrue(out.contains("=== Compagnons (0/"), out);
    }

    @Test
    void holdingRCallsTheCompanionWheel() {
        // R held for 7 ticks opens the wheel, whose dump shows the prompt to release R.
        String out = Session.run("tick 40", "key R 7", "screen", "close");
        assertTrue(out.contains("Screen opened: com.solvinix.client.companion.interact.CompanionRadialScreen \"Compagnons\""), out);
        assertTrue(out.contains("Relache R pour valider"), out);
    }

    @Test
    void theLocalRiderDrivesHerMountWithTheForwardKey() {
        net.minecraft.server.level.ServerPlayer alice = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Alice");
        // A saved tp back to her start, run at the end so later tests find her where she was.
        String back = "tp Alice " + alice.getX() + " " + alice.getY() + " " + alice.getZ();
        // 80 ticks let the horse appear and take her into the saddle.
        Session.run("Alice: /rank admin monture donner Alice cheval", "Alice: /rank monture cheval", "tick 80");
        double x = alice.getX(), z = alice.getZ();
        Session.run("key W 20");
        // 20 ticks of W move her more than one block horizontally.
        assertTrue(Math.hypot(alice.getX() - x, alice.getZ() - z) > 1, alice.position().toString());
        // F5 cycles through three camera modes: after one press the frame is third person at
        // distance 7.2, and two more presses bring back first person.
        String view = Session.run("press F5", "frame", "press F5", "press F5");
        assertTrue(view.contains("[Alice]   camera distance 7.2"), view);
        // 120 ticks let the dismount finish before the tp back.
        Session.run("Alice: /rank monture descendre", "tick 120", back);
        assertFalse(alice.isPassenger());
    }

    @Test
    void theMountsPageSaddlesTheSelectedHorse() {
        net.minecraft.server.level.ServerPlayer alice = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Alice");
        String back = "tp Alice " + alice.getX() + " " + alice.getY() + " " + alice.getZ();
        // /rank, Escape, /rank again, then fixed clicks open the mounts page and select the horse;
        // the page dump is kept so the Monter button can be found in it.
        String page = Session.run("Alice: /rank admin set Alice rescape", "Alice: /rank admin monture donner Alice cheval", "tick",
                "Alice: /rank", "press ESCAPE", "Alice: /rank", "click 190 16", "click 185 38", "screen");
        // a summon waits a second after the last one (the wall clock)
        Session.pause(1100);
        // Builds the click on the "Monter" label from the dumped page.
        String out = Session.run(Session.clickOn(page, "Monter"), "tick 80");
        assertTrue(out.contains("[Alice] En selle sur Cheval de trait !"), out);
        assertTrue(alice.isPassenger());
        Session.run("Alice: /rank monture descendre", "tick 120", back);
        // The second pause keeps the next summon, in any test, outside the one-second wait.
        Session.pause(1100);
    }

    @Test
    void aRiderLoggingOutIsPutDownAndRidesAgainAtHerNextLogin() {
        Session.run("join Lea", "Alice: /rank admin monture donner Lea cheval", "tp Lea 900 -60 900", "Lea: /rank monture cheval", "tick 80");
        net.minecraft.server.level.ServerPlayer lea = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Lea");
        assertTrue(lea.isPassenger());
        // The horse is kept so it can be checked after she logs out.
        net.minecraft.world.entity.Entity horse = lea.getVehicle();
        String out = Session.run("leave Lea", "join Lea", "tick 5");
        // She comes back as a new ServerPlayer object, so she is looked up again.
        lea = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName("Lea");
        assertFalse(lea.isPassenger());
        // The old horse was removed at logout rather than left in the world.
        assertTrue(horse.isRemoved(), out);
        out = Session.run("Lea: /rank monture cheval", "tick 80");
        assertTrue(out.contains("[Lea] En selle sur Cheval de trait !"), out);
    }

    @Test
    void anExclusiveUnlockOpensALockedTrail() {
        // Fred's phenix trail is first refused as locked; the exclusive unlock then lets him equip
        // it.
        String out = Session.run("join Fred", "Fred: /rank cosmetique trail phenix",
                "Alice: /rank admin exclusif donner Fred trail:phenix", "Fred: /rank cosmetique trail phenix");
        assertTrue(out.contains("[Fred] Trainee verrouillee (phase"), out);
        assertTrue(out.contains("[Fred] ✦ Cosmetique exclusif debloque : Trainee Phenix"), out);
        assertTrue(out.contains("[Fred] Trainee: Phenix"), out);
    }
    @Test
    void atRescapeTheAppearancePagesDressTheCardArmourAndHeldWeapon() {
        // Rescape rank, 70 fragments and a diamond sword. The clicks forge Camo foret for 30
        // fragments, apply it to the held sword, and end on the sword's tooltip.
        String out = Session.run("Alice: /rank admin set Alice rescape", "Alice: /rank admin armure fragments Alice 70",
                "give Alice diamond_sword", "tick", "Alice: /rank", "press ESCAPE", "Alice: /rank", "click 190 16", "click 40 40", "click 160 99",
                "click 110 175", "click 290 296", "screen", "click 340 38", "click 340 229", "click 340 229", "screen",
                "click 420 38", "click 340 229", "click 340 229", "tick", "tooltip", "close");
        assertTrue(out.contains("text 102,181: Porte"), out);
        assertTrue(out.contains("[Alice] ⚒ Skin forge : Camo foret  (-30 fragments)"), out);
        assertTrue(out.contains("Retirer le skin"), out);
        assertTrue(out.contains("[Alice] ⚔ Skin Camo foret applique sur"), out);
        assertTrue(out.contains("tooltip: ✦ Skin : Camo foret (Commun)"), out);
    }

    @Test
    void aKillBurstFollowsTheKillersStyle() {
        Session.run("join Gil", "join Hana");
        // With kill style none, Hana killed by Gil gets no burst; with eclat she gets one.
        String none = Session.run("Gil: /rank cosmetique kill none", "die Hana Gil");
        String burst = Session.run("Gil: /rank cosmetique kill eclat", "die Hana Gil");
        assertFalse(none.contains("[Hana] payload ranks:fx_burst"), none);
        assertTrue(burst.contains("[Hana] payload ranks:fx_burst"), burst);
    }

    @Test
    void aRiderGetsOffByCrouchingOnlyOnceTheMountStands() {
        // Crouching and the dismount command 10 ticks after the summon are answered with the wait
        // for the animation. A crouch 70 ticks later puts her down, so the last dismount finds her
        // out of the saddle, and there is no request from Alice to accept.
        String out = Session.run("join Ines", "Alice: /rank admin monture donner Ines cheval", "tp Ines 500 -60 500",
                "Ines: /rank monture cheval", "tick 10", "sneak Ines", "tick 2", "Ines: /rank monture descendre",
                "tick 70", "sneak Ines", "tick 80", "Ines: /rank monture descendre", "Ines: /rank monture accepter Alice");
        assertTrue(out.contains("[Ines] Attends la fin de l'animation"), out);
        assertTrue(out.contains("[Ines] Tu n'es pas en selle"), out);
        assertTrue(out.contains("[Ines] Aucune demande de Alice"), out);
    }

    @Test
    void aCrateEmoteIsForgedWithShardsFromTheEmotesPage() {
        // at GUI scale 2 (960x540) the emote's detail pane has room for its source card and forge button
        Minecraft.getInstance().getWindow().setGuiScale(2);
        try {
            // 240 shards is the Moonwalk's exact cost; the clicks open the emotes page, select the
            // crate emote and press forge.
            String out = Session.run("Alice: /rank admin set Alice rescape", "Alice: /rank admin armure fragments Alice 240", "tick",
                    "Alice: /rank", "press ESCAPE", "Alice: /rank", "click 215 16", "click 355 40", "tick 2", "click 264 200",
                    "click 120 318", "click 812 392", "tick 2", "screen", "close");
            assertTrue(out.contains("[Alice] ⚒ Emote forgee : Moonwalk  (-240 eclats)"), out);
            assertTrue(out.contains("✔ Obtenue"), out);
        } finally {
            // Set back to 4 in a finally block, as the other tests click at coordinates for that
            // scale.
            Minecraft.getInstance().getWindow().setGuiScale(4);
        }
    }

    @Test
    void aRightClickOnAHorseRiddenByAnotherAsksNoSeatAsAHorseHasOne() {
        String out = Session.run("join Jo", "join Kim", "Alice: /rank admin monture donner Jo cheval", "tp Jo 700 -60 700",
                "Jo: /rank monture cheval", "tick 80", "tp Kim 700 -60 698.5 0 20", "interact Kim");
        assertTrue(out.contains("[Kim] Right-clicked entity.ranks.mount #"), out);
        assertTrue(out.contains(": PASS"), out);
        assertFalse(out.contains("veut monter sur ta monture"), out);
    }

    @Test
    void strokingTheFoxToItsFifthHeartGivesTheUnbreakableBondBadge() throws Exception {
        // 2990 bond points saved: one stroke (+15) crosses the fifth heart (3000)
        Session.run("leave Alice");
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        Path file = Session.gameDir().resolve("world/ranks/players/" + alice + ".json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // Replaces the whole companionBonds object with only the fox at 2990 points; with +15 that
        // gives 3005, past 3000.
        saved.add("companionBonds", JsonParser.parseString("{\"renard_roux\":{\"p\":2990}}"));
        Files.writeString(file, saved.toString());
        // an empty hand strokes: the camp's mast given at login (or a sword from another test) is tossed
        Session.run("join Alice op", "tick 100", "toss Alice", "tp Alice 2000 -60 2000", "tick 100");
        // Alice stands by her fox and right-clicks with an empty hand
        String out = Session.run(facingFox(), "tick 1", "frame", "useitem Alice", "tick 5", "hud", "Alice: /event badges");
        assertTrue(out.contains("Caresse · Renard roux"), out);
        assertTrue(out.contains("Renard roux : 5 coeurs !"), out);
        // /event badges lists the badge once.
        assertTrue(out.contains("[Alice] ✦ Lien indefectible ×1"), out);
    }

    @Test
    void aCrouchingPlayerFeedsHerFoxItsFavouriteFood() throws Exception {
        // the camp's mast (or what another test left) is tossed: the baked potato, the fox's favourite, comes into the hand; older toasts (new players of other tests) go
        Session.run("toss Alice", "give Alice baked_potato", "tp Alice 2400 -60 2400", "sneak Alice on", "tick 500");
        // crouching by her fox, she right-clicks her
        String out = Session.run(facingFox(), "tick 1", "frame", "interact Alice", "tick 5", "hud", "sneak Alice off");
        // the discovery's toast comes with the favourite's bond points (its "+15" cut at the toast's width)
        assertTrue(out.contains("Plat prefere decouvert !"), out);
        // The item key is cut at the toast's width.
        assertTrue(out.contains("Adore : item.minecraft.baked_potat"), out);
    }

    /**
     * The tp that puts Alice 1.5 blocks north of her fox, looking down at its middle, once the fox is drawn: only a
     * companion drawn lately can be aimed at, and her skin is baked off-thread.
     */
    static String facingFox() throws InterruptedException {
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        // Alice's renard_roux among the client's companion brains; orElseThrow fails the test if
        // she has none.
        CompanionBrain fox = CompanionWorld.brains().stream()
                .filter(b -> alice.equals(b.owner) && b.companionId.equals("renard_roux")).findFirst().orElseThrow();
        // At most 200 frames and ticks, 20 ms apart (about 4 s), until the renderer reports it
        // drawn; after that the test goes on either way.
        for (int i = 0; i < 200 && !CompanionRenderer.drawnRecently(fox); i++) {
            Session.run("frame", "tick 1");
            Thread.sleep(20);
        }
        // Eye height 1.62 minus half of fox.wh, over the 1.5-block gap: with wh 0.6, atan2(1.32,
        // 1.5) gives about 41.3° downward.
        double pitch = Math.toDegrees(Math.atan2(1.62 - fox.wh / 2, 1.5));
        // 1.5 blocks toward -Z of the fox, with yaw 0 facing +Z toward it.
        return "tp Alice " + fox.x + " " + fox.y + " " + (fox.z - 1.5) + " 0 " + pitch;
    }
}
