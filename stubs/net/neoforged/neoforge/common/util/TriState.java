// Stand-in for NeoForge's TriState (not the real class): true, false, or "leave it to the game".
package net.neoforged.neoforge.common.util;

/**
 * There are no isTrue, isDefault or isFalse helpers here, unlike NeoForge's.
 */
public enum TriState {
    TRUE,
    DEFAULT,
    FALSE
}
