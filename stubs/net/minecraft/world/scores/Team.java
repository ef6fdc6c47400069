// Stand-in for Minecraft's Team (not the real class): the team rules the mod reads.
package net.minecraft.world.scores;

public abstract class Team {
    public enum Visibility { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }

    public abstract String getName();

    public abstract Visibility getNameTagVisibility();

    public abstract boolean canSeeFriendlyInvisibles();

    public boolean isAlliedTo(Team other) {
        return other == this;
    }
}
