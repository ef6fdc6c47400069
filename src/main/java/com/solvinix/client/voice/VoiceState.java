package com.solvinix.client.voice;

import com.solvinix.Ranks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.util.Mth;

/**
 * Snapshot of voice-chat states for the players we know. Decoupled from the
 * Simple Voice Chat API by the {@link Provider} seam: when no provider is set
 * {@link #available()} is false and the whole voice layer is inert.
 *
 * <p>Flags combine: {@link #TALKING}, {@link #WHISPERING}, {@link #DISABLED},
 * {@link #DISCONNECTED}, {@link #MUTED}.</p>
 */
public final class VoiceState {

    public static final int TALKING = 0x1;
    public static final int WHISPERING = 0x2;
    public static final int DISABLED = 0x4;
    public static final int DISCONNECTED = 0x8;
    /** Set for players in the muted set while the voice mod is connected. */
    public static final int MUTED = 0x10;

    public interface Provider {
        /** Current flags for the player (0 if unknown). */
        int flags(UUID player);

        /** Debug lines describing what the integration currently sees. */
        default List<String> describe() {
            return List.of();
        }

        /** Per-player debug text. */
        default String detail(UUID player) {
            return "";
        }

        /** Voice-activity level for the player. */
        default float level(UUID player) {
            return 0f;
        }

        /** Drop per-player state. */
        default void clear() {
        }

        /** Is the LOCAL player muted? */
        default boolean ownMuted() {
            return false;
        }

        /** Is the voice mod currently connected? */
        default boolean connected() {
            return true;
        }

        /** Group HUD layout {x, y, scale‰, orientation, self flag}, or null while unknown. */
        default int[] groupHud() {
            return null;
        }

        /** Custom HUD icon ids, or null when none. */
        default int[] hudIcon() {
            return null;
        }

        /** The LOCAL player's channel flags right now. */
        default int ownFlags() {
            return 0;
        }
    }

    // If the provider throws (Simple Voice Chat API drift…), we fall back to
    // "no integration" (flags → 0) instead of crashing the game.
    private static volatile Provider provider;
    /**
     * Sticky: once the provider has thrown, setProvider ignores any new provider, so the voice
     * layer stays off for the rest of the run.
     */
    private static volatile boolean failed;

    private VoiceState() {
    }

    /**
     * Passing null also switches the layer off, because available() only checks for a non-null
     * provider.
     */
    public static void setProvider(Provider p) {
        if (!failed) {
            provider = p;
        }
    }

    /** True once a provider (the Simple Voice Chat bridge) is wired and running. */
    public static boolean available() {
        return provider != null;
    }

    /** True if the provider failed and we disabled it. */
    public static boolean failed() {
        return failed;
    }

    private static volatile String failure = "";

    /** Why the voice bridge is off (or empty if it's running). */
    public static String failure() {
        return failure;
    }

    /**
     * Only a throwing flags() or connected() disables the bridge for good; the other wrappers
     * swallow provider errors and return a neutral value.
     */
    public static int flags(UUID player) {
        Provider p = provider;
        if (p == null) {
            return 0;
        }
        try {
            int f = p.flags(player);
            // Muted players get the MUTED flag, but only while the voice mod is connected.
            Set<UUID> m = muted;
            // The null check matters: Set.of sets throw on contains(null), and that throw would
            // land in the catch below and disable the bridge.
            if (!m.isEmpty() && player != null && m.contains(player) && p.connected()) {
                f |= MUTED;
            }
            return f;
        } catch (Throwable t) {
            // The provider is incompatible with this voice-mod version:
            // disable the whole voice layer instead of crashing.
            provider = null;
            failed = true;
            failure = t.toString();
            Ranks.LOGGER.warn("[Ranks] Voice chat bridge disabled (incompatible Simple Voice Chat API?): {}", t.toString());
            return 0;
        }
    }

    /** Who the provider currently sees, for the debug overlay. */
    public static List<String> describe() {
        Provider p = provider;
        if (p == null) {
            return List.of();
        }
        try {
            return p.describe();
        } catch (Throwable t) {
            return List.of("erreur : " + t);
        }
    }

    /** Voice-activity level for the player, clamped to [0, 1]; 0 when unavailable. */
    public static float level(UUID player) {
        Provider p = provider;
        if (p == null || player == null) {
            return 0f;
        }
        try {
            // NaN also maps to 0, since every comparison with NaN is false. For example 1.7 → 1
            // and -0.2 → 0.
            float v = p.level(player);
            // Values above 1 are clamped to 1, non-positive ones to 0.
            return v > 0f && v <= 1f ? v : (v > 1f ? 1f : 0f);
        } catch (Throwable t) {
            return 0f;
        }
    }

    /** True while {@code player} is whispering. */
    public static boolean whispering(UUID player) {
        // This goes through flags(), so a provider failure here also disables the bridge.
        return player != null && (flags(player) & WHISPERING) != 0;
    }

    /** Debug probe for ONE player (empty if unavailable). */
    public static String detail(UUID player) {
        Provider p = provider;
        if (p == null) {
            return "";
        }
        try {
            return p.detail(player);
        } catch (Throwable t) {
            return "erreur : " + t;
        }
    }

    // === Voice groups ===
    private static Map<UUID, UUID> groups = Map.of();
    /**
     * Never cleared, not even by clear(), so a group id keeps its color for the whole run.
     */
    private static final Map<UUID, Integer> GROUP_COLORS = new HashMap<>();

    /** Replace the player→group map. */
    public static void setGroups(Map<UUID, UUID> map) {
        // The map is stored as given, not copied. Changes the caller makes later show through in
        // group() and groupSize().
        groups = map;
    }

    /** Live HUD icon id for a player, or -1 when there is no player or no provider. */
    public static int iconFor(UUID player) {
        // This goes through flags(), so a provider failure here also disables the bridge.
        if (player == null || provider == null) {
            return -1;
        }
        return VoicePastille.rule(flags(player));
    }

    /** Custom HUD icon ids, or null for the default. */
    public static int[] hudIcon() {
        Provider p = provider;
        if (p == null) {
            return null;
        }
        try {
            return p.hudIcon();
        } catch (Throwable t) {
            return null;
        }
    }

    /** The LOCAL player's own channel flags. */
    public static int ownFlags() {
        Provider p = provider;
        if (p == null) {
            return 0;
        }
        try {
            return p.ownFlags();
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Is the LOCAL player muted? */
    public static boolean ownMuted() {
        Provider p = provider;
        if (p == null) {
            return false;
        }
        try {
            return p.ownMuted();
        } catch (Throwable t) {
            return false;
        }
    }

    // === Voice-mute: the set of muted players' UUIDs. ===
    private static volatile Set<UUID> muted = Set.of();

    public static Set<UUID> mutedPlayers() {
        return muted;
    }

    /** Replace the muted set. */
    public static void setMuted(Set<UUID> set) {
        // null becomes an empty set, so flags() can read muted without a null check.
        muted = set == null ? Set.of() : set;
    }

    /** Wipe stale per-session state (provider state, group + mute map). */
    public static void clear() {
        // This leaves the provider, the failed flag and the cached group colors as they are.
        groups = Map.of();
        muted = Set.of();
        Provider p = provider;
        if (p != null) {
            try {
                p.clear();
            } catch (Throwable ignored) {
            }
        }
    }

    public static UUID group(UUID player) {
        // Guards the null lookup, which Map.of maps reject with an exception.
        return player == null ? null : groups.get(player);
    }

    /** Number of players in {@code group}; 0 for no group. */
    public static int groupSize(UUID group) {
        if (group == null) {
            return 0;
        }
        int n = 0;
        for (UUID g : groups.values()) {
            if (group.equals(g)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Screen rectangle {x, y, w, h, orientation} of the group HUD, or null when unknown.
     * Negative x/y anchor from the right/bottom edge.
     */
    public static int[] groupHudRect(int guiW, int guiH, UUID self) {
        Provider p = provider;
        if (p == null) {
            return null;
        }
        int[] h;
        try {
            h = p.groupHud();
        } catch (Throwable t) {
            return null;
        }
        // Too short an array yields null rather than an index error.
        if (h == null || h.length < 5) {
            return null;
        }
        // The scale is in thousandths: 1500 → 1.5.
        float scale = h[2] / 1000f;
        int n = groupSize(group(self));
        // With no known group, room is made for 4 heads. When the self flag h[4] is 0, the local
        // player's own head is left out.
        if (n == 0) {
            n = 4;
        } else if (h[4] == 0) {
            n--;
        }
        // Keeps at least one slot, for example when the player is alone in a group and self is
        // excluded.
        n = Math.max(1, n);
        // Heads are 10 px with an 11 px pitch. For n=3 at scale 1: 2*11+10 = 32 px long, 10 px
        // thick.
        int len = Math.round(((n - 1) * 11 + 10) * scale);
        int side = Math.round(10f * scale);
        // Orientation 1 lays the heads out horizontally; any other value stacks them vertically.
        int w = h[3] == 1 ? len : side;
        int hh = h[3] == 1 ? side : len;
        // For example, guiW=480, x=-5, w=32 gives 480-5-32 = 443.
        int x = h[0] >= 0 ? h[0] : guiW + h[0] - w;
        int y = h[1] >= 0 ? h[1] : guiH + h[1] - hh;
        return new int[]{x, y, w, hh, h[3]};
    }

    /** Stable per-group color (same id → same color); -1 when the player is in no group. */
    public static int groupColor(UUID player) {
        UUID g = groups.get(player);
        if (g == null) {
            // 0xFFFFFFFF is -1 as an int.
            return 0xFFFFFFFF;
        }
        return GROUP_COLORS.computeIfAbsent(g, VoiceState::colorOf);
    }

    private static int colorOf(UUID group) {
        // SplitMix64 finaliser over the xored bits → well-mixed full-64 hash, then a hue.
        long h = group.getMostSignificantBits() ^ group.getLeastSignificantBits();
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // The hue is taken from the low 16 bits, giving the range [0, 1).
        float hue = ((h & 0xFFFFL) / 65536f);
        // This moves (0.22, 0.48) to (0.52, 0.78), so no group ever gets a green hue. For example,
        // 0.30 → 0.60.
        if (hue > 0.22f && hue < 0.48f) {
            hue += 0.30f; // skip the green band
        }
        // Alpha is stripped; only 24-bit RGB is returned.
        return Mth.hsvToRgb(hue % 1f, 0.55f, 1f) & 0xFFFFFF;
    }
}
