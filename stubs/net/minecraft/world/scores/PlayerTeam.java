// Stand-in for Minecraft's PlayerTeam (not the real class): a named team of score holders.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public Scoreboard getScoreboard() { return scoreboard; }

    @Override
    public String getName() { return name; }

    public Set<String> getPlayers() { return players; }

    @Override
    public Visibility getNameTagVisibility() { return nameTagVisibility; }

    /**
     * Neither setter tells the scoreboard of the change, unlike Minecraft, where they call its
     * team-changed hook.
     */
    public void setNameTagVisibility(Visibility v) { nameTagVisibility = v; }

    @Override
    public boolean canSeeFriendlyInvisibles() { return seeFriendlyInvisibles; }

    public void setSeeFriendlyInvisibles(boolean b) { seeFriendlyInvisibles = b; }
}
