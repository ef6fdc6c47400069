// Stand-in for Minecraft's KeyMapping (not the real class): a named key binding with its category
// and key. There is no keyboard here: the host presses and releases a binding by name
// (KeyMapping.byName(name).press() / release()), which drives isDown, consumeClick and the
// held state that InputConstants.isKeyDown reads.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    /** Host hook: the binding registered under this name (e.g. "key.ranks.open"), or null. */
    public static KeyMapping byName(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    /** Host hook: every binding made so far, in the order they were made. */
    public static Collection<KeyMapping> all() {
        synchronized (ALL) {
            return Collections.unmodifiableList(new ArrayList<>(ALL.values()));
        }
    }

    /** Host hook: the key goes down (one click, held until release()). */
    public void press() {
        clickCount++;
        setDown(true);
        InputConstants.hold(key, true);
    }

    /** Host hook: the key comes up. */
    public void release() {
        setDown(false);
        InputConstants.hold(key, false);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isUnbound() {
        return key.getValue() == -1;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** Takes one pending click, if any. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode, int scanCode) {
        // scanCode is ignored here, while Minecraft's matches compares the scan code when the key
        // code is unknown.
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode && keyCode != -1;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    /** The bound key's name as shown to the player, e.g. "R". */
    public Component getTranslatedKeyMessage() {
        // Minecraft gives the key's localized display name, while this builds a literal from the
        // part after the key name's second dot and upper-cases it when it is one character.
        String n = key.getName();
        String last = n.substring(n.indexOf('.', "key.".length()) + 1); // what follows key.keyboard. (".", "r", "left"...)
        return Component.literal(last.length() == 1 ? last.toUpperCase() : last);
    }
}
