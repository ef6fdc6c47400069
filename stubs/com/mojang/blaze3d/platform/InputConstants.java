// Stand-in for Minecraft's InputConstants (not the real class): key types and codes (the GLFW
// values from the served lwjgl-glfw), and which keys are held. There is no real keyboard here:
// a key is held while the host holds one of the key bindings bound to it (KeyMapping.press).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    private InputConstants() {}

    public static final int KEY_1 = GLFW.GLFW_KEY_1;
    public static final int KEY_9 = GLFW.GLFW_KEY_9;
    public static final int KEY_UP = GLFW.GLFW_KEY_UP;
    public static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;
    public static final int KEY_PAGEUP = GLFW.GLFW_KEY_PAGE_UP;
    public static final int KEY_PAGEDOWN = GLFW.GLFW_KEY_PAGE_DOWN;

    private static final Set<Integer> HELD = new HashSet<>();

    /** Whether the keyboard key {@code code} is held (the window handle is not used here). */
    public static synchronized boolean isKeyDown(long window, int code) {
        return HELD.contains(code);
    }

    static synchronized void setHeld(int code, boolean held) {
        if (held) HELD.add(code); else HELD.remove(code);
    }

    /** Marks a keyboard key as held or released (called by KeyMapping's press and release). */
    public static void hold(Key key, boolean held) {
        if (key.getType() == Type.KEYSYM) setHeld(key.getValue(), held);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            // A new Key is made on each call, where Minecraft caches one per code, so compare keys
            // with equals, not ==.
            return new Key(this, value);
        }
    }

    /** A key or mouse button: its type and code. */
    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The key's name, e.g. "key.keyboard.r" or "key.mouse.left". */
        public String getName() {
            if (value == -1) return "key.keyboard.unknown";
            if (type == Type.MOUSE) {
                return switch (value) {
                    case 0 -> "key.mouse.left";
                    case 1 -> "key.mouse.right";
                    case 2 -> "key.mouse.middle";
                    default -> "key.mouse." + (value + 1);
                };
            }
            // Printable GLFW key codes are their ASCII characters (letters upper case).
            if (value >= 32 && value <= 96) return "key.keyboard." + Character.toLowerCase((char) value);
            // Keys that are not printable get their number here, e.g. the up arrow (265) gives
            // "key.keyboard.265", where Minecraft gives a named key such as "key.keyboard.up".
            return "key.keyboard." + value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }
    }
}
