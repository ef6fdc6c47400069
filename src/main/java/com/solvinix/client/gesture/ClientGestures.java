package com.solvinix.client.gesture;

import com.solvinix.gesture.CarryLinks;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Client entry point for the gesture system.
 *
 * <p>Gestures render through a playerAnimator layer ({@link GestureLayer}); this class looks the layer
 * up per player and forwards play/stop/state calls to it, degrading to a no-op when the clip is unknown
 * or the layer is not available.</p>
 */
public final class ClientGestures {

    private ClientGestures() {}

    /** The gesture layer id. */
    public static final ResourceLocation LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("ranks", "gesture");

    /** Layer priority of the gesture layer. */
    private static final int PRIORITY = 2500;

    /**
     * Guards against registering the factory twice when setup runs more than once.
     */
    private static boolean registered;

    /** Registers the gesture layer factory (once). */
    static void registerLayerFactory() {
        if (registered) {
            return;
        }
        registered = true;
        // This priority, 2500, is above the context layer's 400 (see ContextClient.PRIORITY).
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER_ID, PRIORITY, GestureLayer::new);
    }

    /** @return the player's gesture layer, or {@code null} before its animation data exists. */
    static GestureLayer layer(AbstractClientPlayer player) {
        if (player == null) {
            return null;
        }
        try {
            IAnimation animation = PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER_ID);
            // Any other animation type stored under this id is treated as "no layer".
            return animation instanceof GestureLayer layer ? layer : null;
        } catch (RuntimeException experimental) {
            // A lookup failure degrades to "no layer", never a crash.
            return null;
        }
    }

    /**
     * Plays (or updates) the player's gesture.
     *
     * @param player        the gesticulating player.
     * @param clipId        the clip id.
     * @param role          the participant's role string from the network packet.
     * @param startGameTick the shared start tick on the game-tick clock.
     * @param autoInterrupt passed through to the layer.
     * @return {@code false} if the clip is unknown client-side or the player's layer is not available.
     */
    public static boolean play(
            AbstractClientPlayer player, String clipId, String role, long startGameTick, boolean autoInterrupt) {
        GestureClip clip = GestureLibrary.get(clipId);
        GestureLayer layer = layer(player);
        if (clip == null || layer == null) {
            return false;
        }
        layer.play(clip, clip.roleIndex(role), startGameTick, autoInterrupt);
        return true;
    }

    /**
     * Overload carrying facing, aim point, turn, pivot and a join offset. A role of the form
     * {@code "base+second"} (optionally ending in {@code !} for mirrored) additionally engages the
     * clip's {@code pose_<second>} role through {@link GestureLayer#nextMix}.
     */
    public static boolean play(
            AbstractClientPlayer player, String clipId, String role, long startGameTick, boolean autoInterrupt,
            float facing, boolean hasAim, double ax, double ay, double az, float turn, float pivot, int offset) {
        GestureClip clip = GestureLibrary.get(clipId);
        GestureLayer layer = layer(player);
        if (clip == null || layer == null) {
            return false;
        }
        // Late join: start the clip earlier by the offset, clamped to the clip length.
        int off = Math.max(0, Math.min(offset, clip.duration));
        String base = role;
        // indexOf > 0 requires a non-empty base, so a leading '+' keeps the whole string as the
        // base role. For example, "sit+wave!" gives base "sit" and a mirrored "pose_wave".
        if (role != null && role.indexOf('+') > 0) {
            int plus = role.indexOf('+');
            base = role.substring(0, plus);
            // Only the first '+' splits the role; any later '+' stays in the suffix.
            String second = role.substring(plus + 1);
            boolean mirror = second.endsWith("!");
            if (mirror) {
                second = second.substring(0, second.length() - 1);
            }
            // A suffix naming no role of the clip is ignored.
            int secondRole = clip.roles().indexOf("pose_" + second);
            if (secondRole >= 0) {
                layer.nextMix(secondRole, mirror);
            }
        }
        layer.play(
                clip, clip.roleIndex(base), startGameTick - off, startGameTick, autoInterrupt,
                Float.isFinite(turn) ? turn : 0.0f, Float.isFinite(pivot) ? pivot : 0.0f,
                facing, hasAim, ax, ay, az);
        return true;
    }

    public static void hold(AbstractClientPlayer player) {
        GestureLayer layer = layer(player);
        if (layer != null) {
            layer.hold();
        }
    }

    public static void still(AbstractClientPlayer player) {
        GestureLayer layer = layer(player);
        if (layer != null) {
            layer.still();
        }
    }

    public static void freeze(AbstractClientPlayer player) {
        GestureLayer layer = layer(player);
        if (layer != null) {
            layer.freeze();
        }
    }

    /** Sets the layer's advantage value; non-finite values are ignored. */
    public static void advantage(AbstractClientPlayer player, float target) {
        GestureLayer layer = layer(player);
        if (layer != null && Float.isFinite(target)) {
            layer.setAdvantage(target);
        }
    }

    /** Sets the layer's rope state; a non-finite first value is ignored. */
    public static void rope(AbstractClientPlayer player, float base, float amp, int partner) {
        GestureLayer layer = layer(player);
        if (layer != null && Float.isFinite(base)) {
            layer.setRope(base, amp, partner);
        }
    }

    public static void fast(AbstractClientPlayer player) {
        GestureLayer layer = layer(player);
        if (layer != null) {
            layer.fast();
        }
    }

    /** Vertical offset (px) applied by the layer. */
    public static void heightOffset(AbstractClientPlayer player, float px) {
        GestureLayer layer = layer(player);
        if (layer != null) {
            layer.setHeightOffset(px);
        }
    }

    /** Declares or clears the carry link for this player. */
    public static void setCarry(AbstractClientPlayer player, CarryLinks.Link link) {
        GestureLayer layer = layer(player);
        if (layer != null) {
            layer.setCarry(link);
        }
    }

    /** Returns the player's carry link, or null when there is none or no layer. */
    public static CarryLinks.Link carry(AbstractClientPlayer player) {
        GestureLayer layer = layer(player);
        return layer == null ? null : layer.carry();
    }

    /** @return the facing (deg) of the currently playing gesture, else {@code Float.NaN}. */
    public static float facing(AbstractClientPlayer player) {
        GestureLayer layer = layer(player);
        // Callers must test the result with Float.isNaN, since NaN never compares equal.
        return (layer != null && layer.isPlaying()) ? layer.facing() : Float.NaN;
    }

    /** Queues a clip after the currently playing one; no-op when nothing plays. */
    public static boolean queue(AbstractClientPlayer player, String clipId) {
        GestureClip clip = GestureLibrary.get(clipId);
        GestureLayer layer = layer(player);
        // Queueing needs a clip already playing; otherwise the call returns false and nothing is
        // stored.
        if (clip == null || layer == null || !layer.isPlaying()) {
            return false;
        }
        layer.queue(clip);
        return true;
    }

    /** Stops the player's gesture, fading it out over {@code fadeTicks}. */
    public static void stop(AbstractClientPlayer player, int fadeTicks) {
        GestureLayer layer = layer(player);
        if (layer != null) {
            layer.stop(fadeTicks);
        }
    }

    public static boolean isPlaying(AbstractClientPlayer player) {
        GestureLayer layer = layer(player);
        return layer != null && layer.isPlaying();
    }

    /** @return the id of the clip on the player's layer, or {@code null}. */
    public static String current(AbstractClientPlayer player) {
        GestureLayer layer = layer(player);
        GestureClip c = layer == null ? null : layer.clip();
        // Returns null when there is no layer or no clip. Callers that compare a literal id with
        // equals therefore see "not playing".
        return c == null ? null : c.id;
    }
}
