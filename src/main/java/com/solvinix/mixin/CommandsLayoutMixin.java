package com.solvinix.mixin;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the Ranks command layout to the dispatcher once the {@link Commands} constructor has
 * built the command tree.
 */
@Mixin(Commands.class)
public abstract class CommandsLayoutMixin {
    /**
     * TAIL, so the layout sees every command the constructor registered; at HEAD the dispatcher
     * would still be empty.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void ranks$layout(Commands.CommandSelection environment, CommandBuildContext context, CallbackInfo ci) {
        com.solvinix.command.layout.CommandLayout.apply(((Commands) (Object) this).getDispatcher(), false);
    }
}
