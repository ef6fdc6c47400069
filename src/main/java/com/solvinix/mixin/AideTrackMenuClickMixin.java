package com.solvinix.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Reports container clicks of server players to {@link com.solvinix.moderation.aide.track.AideTrack}
 * while it is active.
 *
 * <p>A CLONE click by a player with infinite materials is cancelled at HEAD when
 * {@link com.solvinix.moderation.aide.track.AideTrack#refuseClone} refuses it.
 */
@Mixin(net.minecraft.world.inventory.AbstractContainerMenu.class)
public abstract class AideTrackMenuClickMixin {

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "clicked",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD"),
            cancellable = true)
    private void ranks$aideClick(int slot, int button,
                                 net.minecraft.world.inventory.ClickType type,
                                 net.minecraft.world.entity.player.Player player,
                                 org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Does nothing while AideTrack is inactive or for a non-server player, so such clicks are
        // neither reported nor cancelled.
        if (!com.solvinix.moderation.aide.track.AideTrack.active()
                || !(player instanceof net.minecraft.server.level.ServerPlayer sp)) {
            return;
        }
        // Only a CLONE click by a player with infinite materials can be refused; a refused click
        // is cancelled and never reported through clicked.
        if (type == net.minecraft.world.inventory.ClickType.CLONE && sp.hasInfiniteMaterials()
                && com.solvinix.moderation.aide.track.AideTrack.refuseClone(sp)) {
            ci.cancel();
            return;
        }
        com.solvinix.moderation.aide.track.AideTrack.clicked(sp);
    }
}
