// Stand-in for FTB Teams' FTBTeamsAPI (not the real class): the entry to the team managers. FTB Teams is not
// loaded here, so there is no API instance.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.client.ClientTeamManager;

public class FTBTeamsAPI {
    private FTBTeamsAPI() {
    }

    /** The API, or null while FTB Teams is not loaded. */
    public static API api() {
        return null;
    }

    public interface API {
        boolean isManagerLoaded();

        TeamManager getManager();

        boolean isClientManagerLoaded();

        ClientTeamManager getClientManager();
    }
}
