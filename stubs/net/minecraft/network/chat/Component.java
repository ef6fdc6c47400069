// Stand-in for Minecraft's Component (not the real class): chat text with a style and siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import java.util.Optional;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    @Override default String getString() { return FormattedText.super.getString(); }

    Style getStyle();

    List<Component> getSiblings();

    /** A mutable copy of this component and its siblings. */
    MutableComponent copy();

    /** A mutable copy of this component's own text only (no style, no siblings). */
    MutableComponent plainCopy();

    /**
     * Builds the sequence straight from FormattedCharSequence.fromText, whereas Minecraft's
     * Component asks the current Language for visual order.
     */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.fromText(this);
    }

    /** The plain text, cut to at most maxLength characters. */
    default String getString(int maxLength) {
        String s = getString();
        return s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    /** Flattens this text into one component per styled piece. */
    default List<Component> toFlatList() { return toFlatList(Style.EMPTY); }

    default List<Component> toFlatList(Style style) {
        List<Component> out = new java.util.ArrayList<>();
        visit((s, text) -> {
            if (!text.isEmpty()) out.add(Component.literal(text).withStyle(s));
            return Optional.empty();
        }, style);
        return out;
    }

    static MutableComponent literal(String text) { return MutableComponent.ofLiteral(text); }

    static MutableComponent empty() { return MutableComponent.ofLiteral(""); }

    static MutableComponent translatable(String key) { return MutableComponent.ofTranslatable(key, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.ofTranslatable(key, null, args); }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.ofTranslatable(key, fallback, new Object[0]);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.ofTranslatable(key, fallback, args);
    }

    static Component nullToEmpty(String text) { return text != null ? literal(text) : empty(); }
}
