// Stand-in for NeoForge's IPayloadContext (not the real class): what a payload handler gets with
// the payload: the player on whose behalf it runs (the sender on the server, the local client's
// own player on the client) and a way to run work on the game thread (here: at once).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable task);
}
