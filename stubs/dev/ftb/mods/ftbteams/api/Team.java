// Stand-in for FTB Teams' Team (not the real class): a team, its members and its properties.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public interface Team {
    UUID getId();

    Component getName();

    String getShortName();

    Set<UUID> getMembers();

    /** True for the one-player team every player has on their own. */
    boolean isPlayerTeam();

    <T> T getProperty(TeamProperty<T> property);
}
