package com.solvinix.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Records successful /give calls in the economy journal: the item, the count and the number of
 * targets. The command itself is not changed.
 */
@Mixin(net.minecraft.server.commands.GiveCommand.class)
public abstract class GiveCommandMixin {

    @Inject(method = "giveItem", at = @At("RETURN"))
    private static void ranks$journalGive(net.minecraft.commands.CommandSourceStack source,
                                          net.minecraft.commands.arguments.item.ItemInput item,
                                          java.util.Collection<net.minecraft.server.level.ServerPlayer> targets,
                                          int maxCount,
                                          org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Integer> cir) {
        // Only a positive return value is journalled; a zero result from giveItem leaves no entry.
        if (cir.getReturnValueI() > 0) {
            // maxCount is the requested count, and targets.size() counts every target passed in,
            // not only those that received items.
            com.solvinix.economy.EconomyJournal.onGive(source, item, maxCount, targets.size());
        }
    }
}
