// Stand-in for Minecraft's ServerPlayerGameMode (not the real class): a player's current game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    public GameType getPreviousGameModeForPlayer() { return previousGameModeForPlayer; }

    /** Returns false if the mode was already set. */
    public boolean changeGameModeForPlayer(GameType type) {
        // Only records the modes here; Minecraft's also updates the abilities and tells the player
        // and the player list.
        if (type == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = type;
        return true;
    }

    public boolean isSurvival() { return gameModeForPlayer == GameType.SURVIVAL || gameModeForPlayer == GameType.ADVENTURE; }

    public boolean isCreative() { return gameModeForPlayer == GameType.CREATIVE; }
}
