package com.solvinix.compat.emotecraft;

import com.solvinix.Ranks;
import com.solvinix.client.gesture.ClientGestures;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class EmotecraftCompat {

    public static final String MODID = "emotecraft";

    private static final int RETRY_TICKS = 20;

    /**
     * resolve runs at most once; a failed lookup is not retried.
     */
    private static boolean resolved;
    private static boolean enabled;

    private static Class<?> playerIface;
    private static MethodHandle playing; // IEmotePlayerEntity.isPlayingEmote()
    private static MethodHandle stop; // ClientEmoteAPI.stopEmote()

    // Throttle for the "call failed" warning: it is logged once instead of flooding.
    private static boolean loggedFail;

    // Emote state of the previous tick, whether the current emote started while a gesture was playing, a free
    // tick counter and the tick from which the next stop attempt is allowed.
    private static boolean wasEmote;
    private static boolean emoteAfterGesture;
    private static int ticks;
    private static int nextStop;

    private EmotecraftCompat() {
    }

    private static void resolve() {
        // Set before any check, so even an early return counts as resolved.
        resolved = true;
        // Absent mod: no Emotecraft class is ever loaded.
        if (ModList.get() == null || !ModList.get().isLoaded(MODID)) {
            return;
        }

        try {
            MethodHandles.Lookup lk = MethodHandles.publicLookup();
            ClassLoader cl = EmotecraftCompat.class.getClassLoader();
            // Loaded with initialize=false, so the lookup does not run Emotecraft's static
            // initialisers.
            Class<?> ent = Class.forName("io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayerEntity", false, cl);
            Class<?> api = Class.forName("io.github.kosmx.emotes.api.events.client.ClientEmoteAPI", false, cl);
            // Adapted to (Object)boolean so it can be called without a compile-time Emotecraft
            // type. A receiver of the wrong type then raises ClassCastException, which fail
            // handles.
            playing = lk.findVirtual(ent, "isPlayingEmote", MethodType.methodType(boolean.class))
                    .asType(MethodType.methodType(boolean.class, Object.class));
            stop = lk.findStatic(api, "stopEmote", MethodType.methodType(boolean.class));
            playerIface = ent;
            enabled = true;
            Ranks.LOGGER.info("[Ranks] Emotecraft detected: its emotes and the Ranks gestures take turns (no hard dependency)");
        } catch (Throwable t) {
            // Emotecraft API missing or changed: keep the integration off, never crash.
            disable(t);
        }
    }

    private static void disable(Throwable t) {
        Ranks.LOGGER.warn("[Ranks] Emotecraft integration off ({})", String.valueOf(t));
        enabled = false;
    }

    // Linkage and type errors mean the resolved API no longer matches: the integration is switched off. Any
    // other failure is logged once and ignored; the caller treats it as "nothing to do".
    private static void fail(Throwable t) {
        // After disable, active() is false, so isEmoting and onTick stop calling into Emotecraft.
        if (t instanceof LinkageError || t instanceof ClassCastException || t instanceof WrongMethodTypeException) {
            disable(t);
        } else if (!loggedFail) {
            loggedFail = true;
            Ranks.LOGGER.warn("[Ranks] Emotecraft call failed, ignored ({})", String.valueOf(t));
        }
    }

    /**
     * Resolves lazily on the first call.
     */
    public static boolean active() {
        if (!resolved)
            resolve();
        return enabled;
    }

    /**
     * True while Emotecraft is playing an emote on the player; any failure reads as "not emoting".
     */
    public static boolean isEmoting(AbstractClientPlayer player) {
        // Only players implementing the Emotecraft interface are queried.
        if (player == null || !active() || !playerIface.isInstance(player)) {
            return false;
        }

        try {
            // The (Object) and (boolean) casts give the call site the type (Object)boolean,
            // matching the adapted handle exactly.
            return (boolean) playing.invoke((Object) player);
        } catch (Throwable t) {
            fail(t);
            return false;
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (!active()) {
            return;
        }

        // Tick counter for the stop cooldown (only advanced while enabled).
        ticks++;

        LocalPlayer p = Minecraft.getInstance().player;
        // The emote edge state is reset so a new session does not inherit it.
        if (p == null) { // no player: start from a clean slate
            emoteAfterGesture = false;
            wasEmote = false;
            return;
        }

        boolean emote = isEmoting(p);
        boolean gesture = ClientGestures.isPlaying(p);
        // Edge detection: the gesture state is captured only on the tick the emote starts.
        if (emote && !wasEmote) {
            emoteAfterGesture = gesture; // the emote started while a gesture was playing
        }

        wasEmote = emote;
        if (!emote || !gesture) {
            return;
        }

        // Emote and gesture at once: stop the emote, at most once every RETRY_TICKS ticks.
        if (ticks - nextStop < 0 || !active()) {
            return;
        }

        // The cooldown is set before the call, so a failing stop is also held off for 20 ticks.
        // The check above compares ticks - nextStop, which stays correct after ticks wraps past
        // Integer.MAX_VALUE. It also re-checks active(), since isEmoting may have disabled the
        // compat this tick.
        nextStop = ticks + RETRY_TICKS;
        try {
            stop.invoke();
        } catch (Throwable t) {
            fail(t);
            return;
        }

        // Tell the player only when the emote was started during a gesture.
        if (emoteAfterGesture) {
            // Cleared so the message shows once per emote, not on every retry.
            emoteAfterGesture = false;
            p.displayClientMessage(Component.literal("Emote annulee : termine d'abord ton geste"), true);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        emoteAfterGesture = false;
        wasEmote = false;
        // Clears the cooldown, so a stop is allowed right after the next login.
        nextStop = ticks;
    }
}
