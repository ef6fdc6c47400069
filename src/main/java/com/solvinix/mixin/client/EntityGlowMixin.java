/*
 * Changes two Entity return values for players with the body aura flag: whether the entity glows,
 * and the team colour its outline uses. Only the glow check skips masked players, so a masked
 * player still gets the aura colour if it glows for another reason.
 */
package com.solvinix.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.live.EventLiveClient;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Player body aura: forces the glow outline (unless the player is masked by
 *  EventLiveClient) and colours it with the player's aura colour. */
@Mixin(Entity.class)
public class EntityGlowMixin {

    @ModifyReturnValue(method = "isCurrentlyGlowing", at = @At("RETURN"))
    private boolean ranks$bodyAuraGlow(boolean original) {
        // Vanilla glowing is kept as it is; the aura can only add a glow, never remove one.
        return original || ((Object) this instanceof Player p)
                && ClientRankData.getPlayerBodyAura(p.getUUID()) && !EventLiveClient.masked(p.getUUID());
    }

    @ModifyReturnValue(method = "getTeamColor", at = @At("RETURN"))
    private int ranks$bodyAuraColor(int original) {
        if ((Object) this instanceof Player p && ClientRankData.getPlayerBodyAura(p.getUUID())) {
            int c = ClientRankData.auraColorOfPlayer(p.getUUID());
            // A negative colour means none is set, so the team colour stays; the mask keeps only
            // the low 24 RGB bits, e.g. 0xFF33AA55 becomes 0x33AA55.
            if (c >= 0) return ClientRankData.resolveRainbow(c) & 0xFFFFFF;
        }
        return original;
    }
}
