package com.solvinix.mixin.client;

import com.solvinix.client.voice.VoiceHud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides Simple Voice Chat's HUD icon while our voice HUD replaces it
 *  (VoiceHud.replacesSvcIcon decides). {@code @Pseudo} with {@code require = 0}:
 *  inert without the mod. */
@Pseudo
@Mixin(targets = "de.maxhenkel.voicechat.voice.client.RenderEvents", remap = false)
public class SvcHudIconMixin {

    @Inject(method = "renderIcon(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/resources/ResourceLocation;)V",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void ranks$hideStillIcon(CallbackInfo ci) {
        // This is checked on every icon render, so a change takes effect on the next frame. remap
        // = false because the target method is the mod's own, not a Minecraft name.
        if (VoiceHud.replacesSvcIcon()) ci.cancel();
    }
}
