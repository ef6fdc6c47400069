package com.solvinix.client.armorskin;

import com.solvinix.Ranks;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.neoforged.fml.ModList;

/**
 * Clears Iris's current rendered item id while an armor skin is drawn, and puts it
 * back afterwards. Iris is reached reflectively; without it this does nothing.
 */
public final class IrisSkinCompat {

    /** {@link #begin}'s answer when there is nothing to restore. */
    public static final int NONE = Integer.MIN_VALUE;
    /**
     * Set once and never reset, so the reflective lookup runs at most once per session.
     */
    private static boolean resolved;
    private static Object state;
    private static MethodHandle getItem;
    private static MethodHandle setItem;

    private IrisSkinCompat() {}

    /** Zero Iris's item id and report what was there, to be handed back to {@link #end}. */
    public static int begin() {
        if (!resolved) {
            resolve();
        }
        if (setItem == null) {
            return NONE;
        }
        try {
            // An id of 0 means nothing is set, so it is left untouched.
            int prev = (int) getItem.invoke(state);
            if (prev != 0) {
                setItem.invoke(state, 0);
            }
            // Returns even 0; end() skips 0, so nothing is written back in that case.
            return prev;
        } catch (Throwable t) {
            // Any invocation failure turns the compat off for the rest of the session.
            disable(t);
            return NONE;
        }
    }

    /** Put back what {@link #begin} reported. */
    public static void end(int prev) {
        // Only a real non-zero id from begin() is written back.
        if (prev != NONE && prev != 0 && setItem != null) {
            try {
                setItem.invoke(state, prev);
            } catch (Throwable t) {
                disable(t);
            }
        }
    }

    private static void resolve() {
        // Marked before the lookup, so a failed lookup is not repeated.
        resolved = true;
        if (!ModList.get().isLoaded("iris")) {
            return;
        }
        try {
            Class<?> c = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
            // A public lookup reaches only public members of Iris's class.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Object instance = c.getField("INSTANCE").get(null);
            MethodHandle get = lookup.findVirtual(c, "getCurrentRenderedItem", MethodType.methodType(int.class));
            MethodHandle set = lookup.findVirtual(c, "setCurrentRenderedItem",
                    MethodType.methodType(void.class, int.class));
            // Assigned only after every lookup has succeeded, so setItem is never set without
            // getItem and state.
            state = instance;
            getItem = get;
            setItem = set;
        } catch (Throwable t) {
            Ranks.LOGGER.info("[Ranks] Iris detected but its item-id state was not found, skins keep the pack's item material ({})",
                    t.toString());
        }
    }

    private static void disable(Throwable t) {
        // A null setItem makes begin() return NONE and end() do nothing from now on.
        setItem = null;
        getItem = null;
        Ranks.LOGGER.warn("[Ranks] Iris skin compat disabled: {}", t.toString());
    }
}
