// Stand-in for Brigadier's Suggestion (not the real class): one completion text for a span of the typed line.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

import java.util.Objects;

public class Suggestion {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    /** The line with this suggestion put in place of its span. */
    public String apply(String input) {
        // The clamp means a span starting past the line's end adds the text after the whole line,
        // where Brigadier's apply throws on the same input.
        return input.substring(0, Math.min(range.getStart(), input.length())) + text
                + (range.getEnd() < input.length() ? input.substring(range.getEnd()) : "");
    }

    /** The same suggestion widened to {@code wider}, the text around it copied from {@code command}. */
    public Suggestion expand(String command, StringRange wider) {
        if (wider.equals(range))
            return this;
        String t = command.substring(wider.getStart(), range.getStart()) + text
                + command.substring(range.getEnd(), wider.getEnd());
        return new Suggestion(wider, t, tooltip);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text)
                && Objects.equals(s.tooltip, tooltip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, text, tooltip);
    }

    @Override
    public String toString() {
        // Brigadier's toString also shows the range and tooltip; here only the text.
        return text;
    }
}
