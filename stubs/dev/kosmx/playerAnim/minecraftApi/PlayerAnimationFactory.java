// Stand-in for playerAnimator's PlayerAnimationFactory (not the real class): makes a player's animation layer;
// ANIMATION_DATA_FACTORY keeps the registered factories by layer id.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.IAnimation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    IAnimation invoke(AbstractClientPlayer player);

    final class FactoryHolder {
        private final Map<ResourceLocation, PlayerAnimationFactory> factories =
                Collections.synchronizedMap(new LinkedHashMap<>());

        private FactoryHolder() {
        }

        /** Registers the layer made for every player under {@code id} (priority orders the layers). */
        public void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
            // The priority is ignored here; playerAnimator uses it to place the layer in the
            // player's animation stack.
            factories.put(id, factory);
        }

        PlayerAnimationFactory get(ResourceLocation id) {
            return factories.get(id);
        }
    }
}
