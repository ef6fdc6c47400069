// Stand-in for NeoForge's ServerLifecycleHooks (not the real class): the running server. The host
// launcher sets it when the server starts and clears it (null) once stopped.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private ServerLifecycleHooks() {}

    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Host hook: the server now running, or null. */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
