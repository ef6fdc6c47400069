// Stand-in for FTB Teams' TeamProperties (not the real class): the team settings the mod reads.
package dev.ftb.mods.ftbteams.api.property;

import dev.ftb.mods.ftblibrary.icon.Color4I;

public final class TeamProperties {
    private TeamProperties() {
    }

    public static final TeamProperty<String> DISPLAY_NAME = new TeamProperty<>("display_name");
    public static final TeamProperty<Color4I> COLOR = new TeamProperty<>("color");
}
