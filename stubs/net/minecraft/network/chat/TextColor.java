// Stand-in for Minecraft's TextColor (not the real class): an RGB text colour, named if it is a legacy one.
package net.minecraft.network.chat;

import java.util.Locale;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f != null && f.isColor() ? new TextColor(f.getColor(), f.getName()) : null;
    }

    /** "#RRGGBB" or a legacy colour name; null if neither. */
    public static TextColor parseColor(String s) {
        // Failure gives null here, while the game's parseColor returns an error DataResult; a
        // value past 0xFFFFFF is masked, so #1000000 gives #000000, rather than being rejected.
        if (s == null) return null;
        if (s.startsWith("#")) {
            try {
                return fromRgb(Integer.parseInt(s.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting f = ChatFormatting.getByName(s);
        return f != null ? fromLegacyFormat(f) : null;
    }

    public int getValue() { return value; }

    public String serialize() { return name != null ? name : formatValue(); }

    public String formatValue() { return String.format(Locale.ROOT, "#%06X", value); }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof TextColor t && t.value == value && java.util.Objects.equals(t.name, name));
    }

    @Override public int hashCode() { return value * 31 + (name == null ? 0 : name.hashCode()); }

    @Override public String toString() { return serialize(); }
}
