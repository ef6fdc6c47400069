package com.solvinix.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * After Create's {@code broadcastPackageRequest} returns, hands the order, the address and
 * whether the broadcast succeeded to {@link com.solvinix.moderation.aide.track.StockOrders} while
 * AideTrack is active.
 *
 * <p>The target is named by string and the Create types are coerced, so there is no compile
 * reference to Create. {@code require = 0}: without Create this is a silent no-op.
 */
@org.spongepowered.asm.mixin.Pseudo
@Mixin(targets = "com.simibubi.create.content.logistics.stockTicker.StockCheckingBlockEntity")
public abstract class AideTrackStockBroadcastMixin {

    /**
     * At RETURN the result of the broadcast is known. With require = 0, a missing method or
     * changed signature is skipped and does not fail the mixin.
     */
    @Inject(method = "broadcastPackageRequest(Lcom/simibubi/create/content/logistics/packagerLink/LogisticallyLinkedBehaviour$RequestType;Lcom/simibubi/create/content/logistics/stockTicker/PackageOrderWithCrafts;Lcom/simibubi/create/content/logistics/packager/IdentifiedInventory;Ljava/lang/String;)Z",
            at = @At("RETURN"), require = 0)
    private void ranks$aideBroadcast(@org.spongepowered.asm.mixin.injection.Coerce Object type,
                                     @org.spongepowered.asm.mixin.injection.Coerce Object order,
                                     @org.spongepowered.asm.mixin.injection.Coerce Object ignored,
                                     String address,
                                     org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        if (com.solvinix.moderation.aide.track.AideTrack.active()) {
            // Boolean.TRUE.equals turns a null return value into false, so success is reported
            // only when the broadcast returned true. this is the block entity at runtime.
            com.solvinix.moderation.aide.track.StockOrders.broadcast(this, order, address, Boolean.TRUE.equals(cir.getReturnValue()));
        }
    }
}
