// Stand-in for NeoForge's FakePlayer (not the real class): a server player that no person plays
// (machines, automation), in a given level. The mod only tells it apart with instanceof.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * This adds nothing to ServerPlayer here, where NeoForge's FakePlayer overrides messages, stats
 * and damage to do nothing.
 */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile, ClientInformation.createDefault());
    }
}
