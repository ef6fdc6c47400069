package com.solvinix.client.voice;

import com.solvinix.config.RanksClientConfig;
import com.solvinix.social.RankGlyphs;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Voice-state glyph shown before a player's name in the tab list: {@code \ue290} or
 * {@code \ue291} from the rank glyph font, followed by a space.
 */
public final class VoiceTab {

    private VoiceTab() {
    }

    // White text in the rank glyph font.
    private static final Style GLYPH = Style.EMPTY
            .withFont(RankGlyphs.FONT)
            .withColor(TextColor.fromRgb(0xFFFFFF));
    private static final Component TALK =
            Component.empty().append(Component.literal("\ue290").withStyle(GLYPH)).append(" ");
    private static final Component OFF =
            Component.empty().append(Component.literal("\ue291").withStyle(GLYPH)).append(" ");
    /**
     * computeIfAbsent does not store null, so NONE stands in for "no marker" and is cached like a
     * real result.
     */
    private static final Component NONE = Component.empty();

    private static final Map<UUID, Component> CACHE = new HashMap<>();
    /**
     * Starts at a value no real game time equals, so the first call resets the cache.
     */
    private static long tick = Long.MIN_VALUE;

    // Return TALK/OFF to prepend in the tab list; null when no marker applies.
    public static Component prefix(UUID id) {
        if (id == null || !VoiceState.available() || !RanksClientConfig.voiceIndicator()) {
            return null;
        }
        // Memoise per game tick; the cache is also flushed once it grows past 512 entries.
        Minecraft mc = Minecraft.getInstance();
        // Without a level the time stays 0, and only the size limit flushes the cache.
        long now = mc.level == null ? 0L : mc.level.getGameTime();
        if (now != tick || CACHE.size() > 512) {
            tick = now;
            CACHE.clear();
        }
        Component c = CACHE.computeIfAbsent(id, VoiceTab::compute);
        // Compared by identity: NONE is the single shared sentinel instance.
        return c == NONE ? null : c;
    }

    private static Component compute(UUID id) {
        // Icon 0 → TALK; 2 or 5 → OFF; anything else → nothing.
        int icon = VoiceState.iconFor(id);
        // iconFor returns -1 when there is no provider, which falls through to NONE.
        return icon == 0 ? TALK : (icon == 2 || icon == 5 ? OFF : NONE);
    }
}
