// Stand-in for Minecraft's ClientLevel (not the real class): the world as the local client sees
// it: the same blocks and entities as a Level, with the client's view of players, sky and ticking.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final TickRateManager tickRateManager = new TickRateManager();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** The players in this level, as the client knows them. */
    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Player p : super.players()) {
            if (p instanceof AbstractClientPlayer c) out.add(c);
        }
        return out;
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /** How bright the sky is, from 0.2 (darkest night) to 1 (day). */
    public float getSkyDarken(float partialTick) {
        return 0.2F + 0.8F * (15 - getSkyDarken()) / 15.0F;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }
}
