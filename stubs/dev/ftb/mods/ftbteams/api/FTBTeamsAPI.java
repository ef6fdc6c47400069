// Stand-in for FTB Teams' FTBTeamsAPI (not the real class): the entry to the team managers. There is an API
// only while the host's setting (-Dhost.mods) counts ftbteams as loaded; its managers answer from the
// replacement's state (dev.ftb.mods.ftbteams.data.TeamStore).
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.client.ClientTeamManager;
import dev.ftb.mods.ftbteams.data.TeamStore;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class FTBTeamsAPI {
    private FTBTeamsAPI() {
    }

    private static final API API = new API() {
        @Override public boolean isManagerLoaded() { return ServerLifecycleHooks.getCurrentServer() != null; }
        @Override public TeamManager getManager() { return TeamStore.get(); }
        // the client's copy: the same state, as the server's sync brings it to a client in a world
        @Override public boolean isClientManagerLoaded() { return Minecraft.getInstance().getConnection() != null; }
        @Override public ClientTeamManager getClientManager() { return TeamStore.get(); }
    };

    /** The API, or null while FTB Teams is not loaded. */
    public static API api() {
        return ModList.get().isLoaded("ftbteams") ? API : null;
    }

    public interface API {
        boolean isManagerLoaded();

        TeamManager getManager();

        boolean isClientManagerLoaded();

        ClientTeamManager getClientManager();
    }
}
