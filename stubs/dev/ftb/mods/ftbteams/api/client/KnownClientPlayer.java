// Stand-in for FTB Teams' KnownClientPlayer (not the real class): a player the client knows, and their team.
package dev.ftb.mods.ftbteams.api.client;

import java.util.UUID;

public interface KnownClientPlayer {
    /** The player's team id, or null. */
    UUID teamId();
}
