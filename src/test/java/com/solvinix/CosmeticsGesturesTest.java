/*
 * Drives the gesture wheel, invitations and two-player games from end to end. Alice's local client
 * is worked with key presses, clicks and screen dumps, while Bob's side is made of packets sent as
 * if from his client. Both players join once for the whole class, so state carries over from one
 * test to the next; each test therefore first closes any open screen and sends STOP for both
 * players. Results are read from the captured output and from the server's ACTIVE map through
 * clipOf. clientField reaches private client state, such as match ids and arrow sequences, that
 * Bob's packets must echo.
 */
package com.solvinix;

import com.solvinix.client.gesture.ArmQteClient;
import com.solvinix.client.gesture.GestureClient;
import com.solvinix.client.gesture.GestureClock;
import com.solvinix.client.gesture.RopeQteClient;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.gesture.GestureService;
import com.solvinix.network.GestureAnswerPacket;
import com.solvinix.network.GestureRequestPacket;
import host.Session;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The gesture wheel and duos, in a world of their own: no other player stands near the local one. */
class CosmeticsGesturesTest {

    /**
     * Runs once, not per test, so positions, gestures and blocks left by one test are still there
     * in the next.
     */
    @BeforeAll
    static void twoPlayers() {
        Session.run("join Alice op", "join Bob");
    }

    @Test
    void theWheelPlaysASoloGestureAndSits() {
        // Bob stands nearby to receive the broadcasts. The wheel is opened three times: sector 1
        // is picked once, then sector 4 twice.
        String out = Session.run("tp Bob 0.5 -60 9", "tick 61", "key key.ranks.gestures", "tick", "press 1", "tick 3",
                "key key.ranks.gestures", "tick", "press 4", "tick 3", "key key.ranks.gestures", "tick", "press 4");
        assertTrue(out.contains("Screen opened: com.solvinix.client.gesture.GestureRadialScreen \"Gestes\""), out);
        // Splitting on the payload line gives one piece more than the number of times it appears,
        // so more than three pieces means Bob got at least three gesture_state updates, one per
        // pick.
        assertTrue(out.split("\\[Bob] payload ranks:gesture_state").length > 3, out);
    }

    @Test
    void seatedTheWheelOffersToStandAndItsPagesOpen() {
        // A wheel or menu left open by an earlier test would swallow the key presses, so it is
        // closed first.
        if (net.minecraft.client.Minecraft.getInstance().screen != null) Session.run("close");
        // STOP goes straight to the server handler, so Alice starts standing rather than still
        // inside an earlier gesture.
        GestureService.onRequest(player("Alice"), new GestureRequestPacket(GestureRequestPacket.STOP, "", null, 0, 0, 0, 0));
        // held, the key opens the wheel with its labels drawn; the sit sector stands her up again
        String out = Session.run("tp Bob 0.5 -60 9", "tick 61", "key key.ranks.gestures", "tick", "press 4", "tick 20",
                "key key.ranks.gestures 6", "screen", "close", "key key.ranks.gestures", "tick", "press 4", "tick 20");
        // The dump of the held wheel shows the sit sector relabelled while she is seated, and
        // picking it again leaves her off any seat.
        assertTrue(out.contains(": Se lever"), out);
        assertFalse(player("Alice").isPassenger());
        // Sector 9 opens a sub-page, whose back button must be drawn without a rendering error.
        out = Session.run("key key.ranks.gestures", "tick", "press 9", "screen", "close");
        assertTrue(out.contains("‹ Retour") && !out.contains("Error in"), out);
    }

    @Test
    void closeInFrontOfStairsTheWheelSeatsOnTheirStep() {
        if (net.minecraft.client.Minecraft.getInstance().screen != null) Session.run("close");
        GestureService.onRequest(player("Alice"), new GestureRequestPacket(GestureRequestPacket.STOP, "", null, 0, 0, 0, 0));
        ServerPlayer alice = player("Alice");
        // Built from her current position with yaw and pitch 0, and run last, so she ends where
        // she started and looking level.
        String back = "tp Alice " + alice.getX() + " " + alice.getY() + " " + alice.getZ() + " 0 0";
        // stairs climbing north; Alice stands against their low front, looking down at the step: her legs fit over it
        String out = Session.run("place Alice 30 -60 30 minecraft:oak_stairs", "tp Alice 30.5 -60 31.4 180 60", "tick 61",
                "key key.ranks.gestures", "tick", "press 4", "tick 20", "hud", "key key.ranks.gestures 6", "screen", "close",
                "key key.ranks.gestures", "tick", "press 4", "tick 20", back);
        // A seat on the step was found: there is no lack-of-room refusal, and the wheel then
        // offers to stand up.
        assertFalse(out.contains("Pas assez de place"), out);
        assertTrue(out.contains(": Se lever"), out);
    }

    @Test
    void acceptedBobCarriesHerOnHisBackUntilHeCrouches() {
        String out = duoFromBob("porter_dos");
        // her client walks her to his back, then he lifts her
        out += Session.run("press 1", "tick 40", "hud");
        // Her vehicle is Bob himself.
        assertEquals(player("Bob"), player("Alice").getVehicle(), out);
        // Bob crouching for 40 ticks sets her down.
        Session.run("sneak Bob on", "tick 40", "sneak Bob off");
        assertFalse(player("Alice").isPassenger());
    }

    @Test
    void holdingThreeOnACarryRequestBlocksItsSender() {
        duoFromBob("porter_dos");
        // the toast waits behind the cards already shown
        String out = Session.run("press 3 14", "tick 100", "hud", "Alice: /rank geste debloquer Bob", "tick 2", "hud");
        assertTrue(out.contains("Gestes de Bob bloques"), out);
        assertTrue(out.contains("Gestes de Bob debloques"), out);
    }

    @Test
    void theMenuOnAnAimedPlayerInvitesOnceThenAsksToWait() {
        // Bob is 2 blocks off, where Alice is looking, so the key opens his menu. Choosing 1 there
        // twice sends one invitation, then runs into the wait before asking again.
        String out = Session.run("tp Bob 0.5 -60 2", "tick 61", "key key.ranks.gestures", "tick", "press 1", "close",
                "key key.ranks.gestures", "tick", "press 1", "tick", "hud");
        // the answers are toasts, shown in turn after those queued before them
        for (int i = 0; i < 50 && !out.contains("Attends un peu avant de redemander"); i++) out += Session.run("tick 20", "hud");
        assertTrue(out.contains("Screen opened: com.solvinix.client.gesture.GestureContextMenu \"Gestes\""), out);
        assertTrue(out.contains("[Bob] payload ranks:gesture_prompt"), out);
        assertTrue(out.contains("Demande envoyee a Bob"), out);
        assertTrue(out.contains("Attends un peu avant de redemander"), out);
    }

    @Test
    void aProposalAnsweredYesOffersARealMarriage() {
        // Bob must own the proposal emote before he can play it, so staff gives it to him; his
        // client then plays it aimed at Alice's UUID.
        Session.run("tp Bob 0.5 -60 1.5", "tick 61", "Alice: /rank admin emote donner Bob demande_mariage");
        Session.fromClientOf("Bob", new GestureRequestPacket(GestureRequestPacket.PLAY, "demande_mariage",
                ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName("Alice").getUUID(), 0, 0, 0, 0));
        // Alice opens the wheel to see the proposal card, then accepts with 1; the 110 ticks let
        // the answer and the real-marriage offer reach both chats.
        String out = Session.run("tick 2", "key key.ranks.gestures", "tick 10", "hud", "key key.ranks.gestures", "tick",
                "press 1", "tick 110");
        assertTrue(out.contains("Bob · Repons"), out);
        // Each player is asked to confirm, the offer naming the other one, with the two-minute
        // limit shown.
        assertTrue(out.contains("[Alice] ♥ Vous marier pour de vrai, toi et Bob ? (2 min) [Je confirme] [Non merci]"), out);
        assertTrue(out.contains("[Bob] ♥ Vous marier pour de vrai, toi et Alice ?"), out);
    }

    @Test
    void showingABlockSendsAMarkerToThePlayersNearby() {
        ServerPlayer alice = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName("Alice");
        // Her own position, so she can be turned in place: pitch 60 aims at the ground, and pitch
        // 0 afterwards looks level again.
        String at = "tp Alice " + alice.getX() + " " + alice.getY() + " " + alice.getZ();
        // looking down at the ground, the wheel's "Montrer" marks the block aimed at
        String out = Session.run("tp Bob 0.5 -60 9", at + " 0 60", "tick 61", "key key.ranks.gestures", "tick", "press 3", "tick 3", at + " 0 0");
        // Bob, standing nearby, receives the marker packet.
        assertTrue(out.contains("[Bob] payload ranks:ping_marker"), out);
    }

    private static ServerPlayer player(String name) {
        return ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName(name);
    }

    /** Bob, at the gesture's distance from Alice, asks her for a duo game; she accepts with her gesture key. */
    private static String duoFromBob(String gesture) {
        inviteFromBob(gesture);
        // The gesture key pressed while an invitation waits accepts it; the 12 ticks let the game
        // start, and the output is returned for the caller's checks.
        return Session.run("tick 2", "key key.ranks.gestures", "tick 12");
    }

    /** Bob, at the gesture's distance from Alice, asks her for a duo game. */
    private static void inviteFromBob(String gesture) {
        if (net.minecraft.client.Minecraft.getInstance().screen != null) Session.run("close");
        // Bob's STOP travels through his client's packet path; Alice's goes to the server handler
        // directly, as she is the local player.
        Session.fromClientOf("Bob", new GestureRequestPacket(GestureRequestPacket.STOP, "", null, 0, 0, 0, 0));
        ServerPlayer alice = player("Alice");
        // an earlier game may still hold Alice (a random roulette, a rematch card): she stops too
        GestureService.onRequest(alice, new GestureRequestPacket(GestureRequestPacket.STOP, "", null, 0, 0, 0, 0));
        // beside her, not where she looks (the gesture key on an aimed player opens his menu instead)
        Session.run("tp Bob " + (alice.getX() + GestureDefs.get(gesture).distance()) + " " + alice.getY() + " " + alice.getZ(),
                "tick 61", "Alice: /rank admin emote donner Bob " + gesture);
        // The invitation itself: Bob plays the gesture aimed at Alice's UUID.
        Session.fromClientOf("Bob", new GestureRequestPacket(GestureRequestPacket.PLAY, gesture, alice.getUUID(), 0, 0, 0, 0));
    }

    /** What the local client holds (the same value the server sent Bob's client). */
    private static Object clientField(Object owner, String name) throws ReflectiveOperationException {
        // A Class reads one of its own static fields; any other object reads a field declared on
        // its own runtime class, since getDeclaredField does not look in superclasses.
        Class<?> c = owner instanceof Class<?> k ? k : owner.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // A null receiver is what Field.get takes for a static field.
        return f.get(owner instanceof Class<?> ? null : owner);
    }

    private static String clipOf(String name) {
        // The clip of this player's active gesture on the server, or "" when there is none, so
        // string checks never meet null.
        GestureService.Active a = GestureService.ACTIVE.get(player(name).getUUID());
        return a == null ? "" : a.clip;
    }

    @Test
    void theInvitationsRowInTheWheelsStripAcceptsIt() throws Exception {
        inviteFromBob(GestureDefs.VALSE);
        // held, the key opens the wheel; the pointer over the invitation's row of the strip shows its Accept button
        Session.run("tick 2", "key key.ranks.gestures 6",
                "scroll 10 " + (net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledHeight() - 70) + " 0");
        Object wheel = net.minecraft.client.Minecraft.getInstance().screen;
        // Reads the strip's first column and its row from the open wheel, then clicks 2 pixels
        // right and 5 down inside them, on the Accept button.
        int x = ((int[]) clientField(wheel, "sbX0"))[0] + 2, y = (int) clientField(wheel, "sbY") + 5;
        Session.run("click " + x + " " + y, "tick 30");
        // Read before the cleanup below, which could end the waltz and empty it.
        String clip = clipOf("Alice");
        // whatever came of it, no wheel nor invitation is left to the next tests
        if (net.minecraft.client.Minecraft.getInstance().screen != null) Session.run("close");
        GestureClient.Invite left = GestureClient.latestInvite();
        if (left != null && GestureDefs.VALSE.equals(left.gesture())) GestureClient.answer(left, GestureAnswerPacket.REFUSE);
        // Asserted last, so a failure still leaves no wheel or pending invitation behind.
        assertTrue(clip.startsWith(GestureDefs.VALSE), clip);
    }

    @Test
    void rockPaperScissorsGoesToTheFirstToTwoRounds() throws Exception {
        duoFromBob("pfc");
        // Alice picks 1 on the round screen. Bob answers with the match id read from Alice's
        // client, which the server must accept as the current match, and with pick 13.
        String out = Session.run("screen", "press 1");
        Session.fromClientOf("Bob", new GestureAnswerPacket((int) clientField(clientField(GestureClient.class, "pfc"), "matchId"), 13));
        // 125 ticks let round 1 resolve before round 2; winning both ends the match 2-0.
        out += Session.run("tick 125", "screen", "press 1");
        Session.fromClientOf("Bob", new GestureAnswerPacket((int) clientField(clientField(GestureClient.class, "pfc"), "matchId"), 13));
        out += Session.run("tick 100", "hud");
        assertTrue(out.contains("Manche 1") && out.contains("Manche 2") && out.contains("1 - 0"), out);
        assertTrue(out.contains("Victoire contre Bob 2-0"), out);
        assertTrue(out.contains("[Bob] payload ranks:gesture_prompt"), out);
        // both get a "Revanche ?" card; Alice says yes first and waits, Bob's yes starts a new match
        out = Session.run("tick 30", "hud");
        // Id of the rematch card now latest on Alice's client, used for Bob's answer.
        int rematch = GestureClient.latestInvite().id();
        // Alice's key accepts first, so she waits until Bob's accept starts the new match.
        out += Session.run("key key.ranks.gestures", "tick", "hud");
        Session.fromClientOf("Bob", new GestureAnswerPacket(rematch, GestureAnswerPacket.ACCEPT));
        out += Session.run("tick 20", "hud", "screen");
        assertTrue(out.contains("Revanche ? Bob") && out.contains("en attente de Bob..."), out);
        assertTrue(out.contains("Bob accepte !") && out.contains("Manche 1"), out);
        // nobody picks twice: a draw by forfeit; then Alice waits on a rematch that Bob turns down
        out = Session.run("close", "tick 260", "hud");
        assertTrue(out.contains("Egalite avec Bob") && out.contains("(forfait : 2"), out);
        // A new rematch card after the draw; Alice accepts it and Bob refuses.
        rematch = GestureClient.latestInvite().id();
        Session.run("key key.ranks.gestures", "tick");
        Session.fromClientOf("Bob", new GestureAnswerPacket(rematch, GestureAnswerPacket.REFUSE));
        out = Session.run("tick", "hud");
        assertTrue(out.contains("Revanche refusee"), out);
    }

    @Test
    void armWrestlingGoesToWhoTypesTheArrowsRight() throws Exception {
        duoFromBob("bras_de_fer");
        byte[] seq = (byte[]) clientField(ArmQteClient.class, "SEQ");
        String[] keys = {"W", "A", "S", "D"};
        // Index (seq[0] + 1) % 4 is the key one step after the first arrow's in W, A, S, D, so it
        // never matches: 0 gives A, and 3 wraps to W.
        String out = Session.run("tick 50", "press " + keys[(seq[0] + 1) % 4], "hud");
        for (int i = 0; i < 10; i++) {
            // Bob types all ten arrows right, each with its index, and wins.
            Session.fromClientOf("Bob", new GestureRequestPacket(GestureRequestPacket.ARROW, "", null, GestureRequestPacket.arrowArg(seq[i], i), 0, 0, 0));
        }
        out += Session.run("tick 5", "hud");
        assertTrue(out.contains("Faute !"), out);
        assertTrue(out.contains("Defaite contre Bob"), out);
        assertEquals(GestureDefs.CLIP_BRAS_FIN, clipOf("Alice"));
    }

    @Test
    void tugOfWarIsPulledInRhythm() throws Exception {
        duoFromBob("tir_corde_duo");
        // The pull's start tick on GestureClock. Ticking go minus now, for example 40 when go is
        // 1240 and now is 1200, lands Alice's only press on it.
        long go = (long) clientField(RopeQteClient.class, "goTick");
        String out = Session.run("tick " + (go - GestureClock.now()), "press A", "hud");
        for (int beat = 0; beat < 13; beat++) {
            // Bob pulls 13 beats, each with the key cordeKey gives for that beat, 10 ticks apart,
            // while Alice stops after one.
            Session.fromClientOf("Bob", new GestureRequestPacket(GestureRequestPacket.ROPE, "", null,
                    GestureRequestPacket.ropeArg(GestureDefs.cordeKey(beat), beat, 0), 0, 0, 0));
            out += Session.run("tick 10");
        }
        out += Session.run("hud");
        assertTrue(out.contains("Forte !"), out);
        assertTrue(out.contains("Defaite contre Bob"), out);
        assertEquals(GestureDefs.CLIP_CORDE_DEFAITE, clipOf("Alice"));
        // The winner and the loser are given opposite clips.
        assertEquals(GestureDefs.CLIP_CORDE_VICTOIRE, clipOf("Bob"));
    }

    @Test
    void theSecretHandshakeKeepsItsRecord() {
        duoFromBob("poignee_secrete");
        // SIMON with argument 0 from Bob opens the handshake; Alice then adds W and S.
        Session.fromClientOf("Bob", new GestureRequestPacket(GestureRequestPacket.SIMON, "", null, 0, 0, 0, 0));
        String out = Session.run("tick 5", "hud", "press W", "tick 2", "press S", "tick 5", "hud");
        // Bob's three moves put k in both 3-bit fields through k | k << 3, giving 0, 9 and 18.
        for (int k = 0; k < 3; k++) Session.fromClientOf("Bob", new GestureRequestPacket(GestureRequestPacket.SIMON, "", null, k | k << 3, 0, 0, 0));
        // Alice repeats the sequence and extends it to W, S, D: three gestures, the new record.
        out += Session.run("tick 5", "press W", "tick 2", "press S", "tick 2", "press D", "tick 2", "hud", "tick 60");
        assertTrue(out.contains("Tour reussi ! A toi") && out.contains("Tour reussi ! A Bob"), out);
        assertTrue(out.contains("Nouveau record : 3 ! enregistre"), out);
        // The replay gesture reads back the saved length of 3.
        duoFromBob("poignee_rejouer");
        out = Session.run("tick 20", "hud", "tick 60");
        assertTrue(out.contains("Votre poignee secrete : 3 gestes"), out);
    }

    @Test
    void confettiRouletteEndsOnTheLoadedChamber() {
        duoFromBob("canon_confettis");
        String out = Session.run("tick 30");
        for (int shot = 0; shot < 6 && !out.contains("BOUM !"); shot++) {
            // Shots alternate: Bob fires the even ones by packet with argument shot << 1 (0, 4,
            // 8), and Alice fires the odd ones with A. The loop stops at BOUM or after six shots.
            if (shot % 2 == 0) Session.fromClientOf("Bob", new GestureRequestPacket(GestureRequestPacket.CANON, "", null, shot << 1, 0, 0, 0));
            else out += Session.run("press A");
            out += Session.run("tick 20", "hud", "tick 20");
        }
        out += Session.run("tick 40", "hud");
        assertTrue(out.contains("BOUM !"), out);
        // Exactly one of win and defeat shows: != between the two booleans is true only when they
        // differ.
        assertTrue(out.contains("Victoire contre Bob") != out.contains("Defaite contre Bob"), out);
    }

    @Test
    void theMockFightEndsWithOneDownAndTheWaltzFinishesItsMeasure() {
        duoFromBob("bataille_rire");
        Session.run("tick 110");
        // Sorting makes the check pass whichever player ended down: one clip is faire_le_mort and
        // the other is rire.
        assertEquals("faire_le_mort rire", java.util.stream.Stream.of(clipOf("Alice"), clipOf("Bob")).sorted().reduce((x, y) -> x + " " + y).get());
        // 100 ticks end the fight before the waltz starts.
        Session.run("tick 100");
        duoFromBob("valse");
        // W during the waltz asks to leave, and both players share the exit clip.
        Session.run("tick 30", "press W", "tick");
        assertTrue(clipOf("Alice").startsWith("valse_sortie") && clipOf("Alice").equals(clipOf("Bob")), clipOf("Alice"));
        Session.run("tick 80");
        // 80 ticks later the measure is done and neither player has an active gesture.
        assertEquals("", clipOf("Alice") + clipOf("Bob"));
    }
}
