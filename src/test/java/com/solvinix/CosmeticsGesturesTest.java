package com.solvinix;

import com.solvinix.network.GestureRequestPacket;
import host.Session;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The gesture wheel and duos, in a world of their own: no other player stands near the local one. */
class CosmeticsGesturesTest {

    @BeforeAll
    static void twoPlayers() {
        Session.run("join Alice op", "join Bob");
    }

    /** What Bob's own client would send (he has none here): the payload, handled on the server as his. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void fromBobsClient(CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer bob = server.getPlayerList().getPlayerByName("Bob");
        ((IPayloadHandler) NetworkRegistry.payloads().get(payload.type().id()).serverHandler()).handle(payload,
                new IPayloadContext() {
                    public Player player() { return bob; }
                    public CompletableFuture<Void> enqueueWork(Runnable task) { task.run(); return CompletableFuture.completedFuture(null); }
                });
    }

    @Test
    void theWheelPlaysASoloGestureAndSits() {
        String out = Session.run("tp Bob 0.5 -60 9", "tick 61", "key key.ranks.gestures", "tick", "press 1", "tick 3",
                "key key.ranks.gestures", "tick", "press 4", "tick 3", "key key.ranks.gestures", "tick", "press 4");
        assertTrue(out.contains("Screen opened: com.solvinix.client.gesture.GestureRadialScreen \"Gestes\""), out);
        assertTrue(out.split("\\[Bob] payload ranks:gesture_state").length > 3, out);
    }

    @Test
    void theMenuOnAnAimedPlayerInvitesOnceThenAsksToWait() {
        String out = Session.run("tp Bob 0.5 -60 2", "tick 61", "key key.ranks.gestures", "tick", "press 1", "close",
                "key key.ranks.gestures", "tick", "press 1", "tick", "hud");
        assertTrue(out.contains("Screen opened: com.solvinix.client.gesture.GestureContextMenu \"Gestes\""), out);
        assertTrue(out.contains("[Bob] payload ranks:gesture_prompt"), out);
        assertTrue(out.contains("Demande envoyee a Bob"), out);
        assertTrue(out.contains("Attends un peu avant de redemander"), out);
    }

    @Test
    void aProposalAnsweredYesOffersARealMarriage() {
        Session.run("tp Bob 0.5 -60 1.5", "tick 61", "Alice: /rank admin emote donner Bob demande_mariage");
        fromBobsClient(new GestureRequestPacket(GestureRequestPacket.PLAY, "demande_mariage",
                ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName("Alice").getUUID(), 0, 0, 0, 0));
        String out = Session.run("tick 2", "key key.ranks.gestures", "tick 10", "hud", "key key.ranks.gestures", "tick",
                "press 1", "tick 110");
        assertTrue(out.contains("Bob · Repons"), out);
        assertTrue(out.contains("[Alice] ♥ Vous marier pour de vrai, toi et Bob ? (2 min) [Je confirme] [Non merci]"), out);
        assertTrue(out.contains("[Bob] ♥ Vous marier pour de vrai, toi et Alice ?"), out);
    }

    @Test
    void showingABlockSendsAMarkerToThePlayersNearby() {
        ServerPlayer alice = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName("Alice");
        String at = "tp Alice " + alice.getX() + " " + alice.getY() + " " + alice.getZ();
        // looking down at the ground, the wheel's "Montrer" marks the block aimed at
        String out = Session.run("tp Bob 0.5 -60 9", at + " 0 60", "tick 61", "key key.ranks.gestures", "tick", "press 3", "tick 3", at + " 0 0");
        assertTrue(out.contains("[Bob] payload ranks:ping_marker"), out);
    }
}
