// Stand-in for the Votifier mod's VoteEvent (not the real class): a vote received for a player, posted on the
// game event bus.
package com.uberswe.votifier;

import net.neoforged.bus.api.Event;

public class VoteEvent extends Event {
    private final String username;

    public VoteEvent(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
