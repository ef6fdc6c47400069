// Stand-in for playerAnimator's PlayerAnimationAccess (not the real class): a player's animation layers by id,
// each made once per player by its registered factory.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.IAnimation;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, PlayerAssociatedAnimationData> DATA = new WeakHashMap<>();

    private PlayerAnimationAccess() {
    }

    public static synchronized PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        return DATA.computeIfAbsent(player, PlayerAssociatedAnimationData::new);
    }

    public static final class PlayerAssociatedAnimationData {
        private final AbstractClientPlayer player;
        private final Map<ResourceLocation, IAnimation> layers = new HashMap<>();

        private PlayerAssociatedAnimationData(AbstractClientPlayer player) {
            this.player = player;
        }

        /** The player's layer under {@code id}, made on first use; null when no factory has that id. */
        public synchronized IAnimation get(ResourceLocation id) {
            // A layer is made on the first get for its id, so a factory registered later still
            // applies; playerAnimator makes every registered layer when the player entity is
            // built.
            IAnimation layer = layers.get(id);
            if (layer == null) {
                PlayerAnimationFactory factory = PlayerAnimationFactory.ANIMATION_DATA_FACTORY.get(id);
                if (factory == null)
                    return null;
                layer = factory.invoke(player);
                layers.put(id, layer);
            }
            return layer;
        }
    }
}
