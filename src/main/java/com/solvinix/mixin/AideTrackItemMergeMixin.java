/*
 * Answers false from isMergable before the vanilla check runs whenever AideTrack reports this item
 * entity as marked, so a marked stack stays a separate entity.
 */
package com.solvinix.mixin;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps item entities marked by {@link com.solvinix.moderation.aide.track.AideTrack} from merging
 * with any other stack.
 */
@Mixin(ItemEntity.class)
public abstract class AideTrackItemMergeMixin {

    @Inject(method = "isMergable", at = @At("HEAD"), cancellable = true)
    private void ranks$aideNoMerge(CallbackInfoReturnable<Boolean> cir) {
        // If the item is not marked, the method returns without setting a value and the vanilla
        // merge rules decide.
        if (com.solvinix.moderation.aide.track.AideTrack.markedItem((net.minecraft.world.entity.item.ItemEntity) (Object) this)) {
            // Setting a return value on this cancellable callback ends isMergable early with
            // false.
            cir.setReturnValue(false);
        }
    }
}
