/*
 * Changes the player tablist in two places. A head injection on render cancels the vanilla overlay
 * whenever TablistClient.render reports that it drew, and the return value of getNameForDisplay is
 * rebuilt for each player. The name is first recoloured character by character when animated names
 * are unlocked, then prefixed with the voice marker, then with the AFK marker, so the AFK marker
 * ends up leftmost.
 */
package com.solvinix.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.solvinix.client.AfkClient;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.tab.TablistClient;
import com.solvinix.client.voice.VoiceTab;
import com.solvinix.data.Cosmetics;
import com.solvinix.social.RankGlyphs;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The tablist: an optional custom tablist render, and the displayed name with the
 * animated-name colours (icon glyphs kept as they are, see {@link RankGlyphs}), the
 * voice prefix and the AFK marker.
 */
@Mixin(PlayerTabOverlay.class)
public class PlayerTabOverlayMixin {

    /** The custom tablist replaces the vanilla overlay when it renders. */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void ranks$tablist(GuiGraphics graphics, int screenWidth,
                               Scoreboard scoreboard,
                               Objective objective, CallbackInfo ci) {
        // When render returns false nothing is cancelled, and the vanilla overlay draws as usual.
        if (TablistClient.render(graphics)) ci.cancel();
    }

    /**
     * Built once and shared by every name; the trailing space separates the marker from the name
     * after it.
     */
    @Unique
    private static final Component RANKS_AFK =
            Component.literal("\uD83D\uDCA4 ").withStyle(
                    Style.EMPTY.withColor(
                            TextColor.fromRgb(0x8E98AA)));

    @ModifyReturnValue(method = "getNameForDisplay", at = @At("RETURN"))
    private Component ranks$animateName(
            Component original, PlayerInfo info) {
        // Any missing piece leaves the vanilla name untouched.
        if (original == null || info == null || info.getProfile() == null) return original;
        UUID u = info.getProfile().getId();
        if (u == null) return original;
        Component out = ranks$animated(original, u);
        // voice prefix and AFK marker go in front of the (possibly animated) name
        Component voice = VoiceTab.prefix(u);
        // As siblings of an empty root, the voice prefix and the name each keep their own style.
        if (voice != null) out = Component.empty().append(voice).append(out);
        if (!AfkClient.isAfk(u)) return out;
        return Component.empty().append(RANKS_AFK).append(out);
    }

    @Unique
    private static Component ranks$animated(
            Component original, UUID uuid) {
        // Only players with animated names on and a cosmetic phase of 8 or more get the colours;
        // every other player keeps the original name.
        if (!ClientRankData.getPlayerAnimatedName(uuid)
                || ClientRankData.cosmeticPhaseOfPlayer(uuid) < 8)
            return original;
        if (original.getString().isEmpty()) return original;
        int[] palette = ClientRankData.getPlayerAnimatedColors(uuid);
        MutableComponent out = Component.empty();
        // The start of the colour cycle moves with the clock and repeats every 1/0.0006, about
        // 1667 ms.
        double base = (System.currentTimeMillis() * 0.0006) % 1.0;
        // A one-element array lets the lambda advance the character counter.
        final int[] i = {0};
        original.visit((style, text) -> {
            // Icon glyph runs keep their own style but still advance the counter, so the colours
            // after an icon continue from the same position.
            if (RankGlyphs.isIconStyle(style)) {
                out.append(Component.literal(text).setStyle(style));
                i[0] += text.length();
                return Optional.empty();
            }
            for (int k = 0; k < text.length(); k++) {
                // Each character sits 0.08 further along the cycle, e.g. with base 0.5 the
                // character at index 2 gets 0.66; the modulo wraps values past 1 back to the
                // start.
                float p = (float) ((base + i[0] * 0.08) % 1.0);
                int rgb = Cosmetics.animatedColor(p, palette);
                // Each character becomes its own literal carrying only a colour, so any other
                // styling on non-icon text is not carried over.
                out.append(Component.literal(String.valueOf(text.charAt(k)))
                        .setStyle(Style.EMPTY
                                .withColor(TextColor.fromRgb(rgb))));
                i[0]++;
            }
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }
}
