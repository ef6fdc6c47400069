// Stand-in for Minecraft's FormattedCharSequence (not the real class): styled text laid out for drawing,
// fed to a sink one code point at a time.
package net.minecraft.util;

import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence codepoint(int codePoint, Style style) {
        return sink -> sink.accept(0, style, codePoint);
    }

    static FormattedCharSequence forward(String text, Style style) {
        return text.isEmpty() ? EMPTY : sink -> {
            int idx = 0;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                // The index counts code points, while the game passes the UTF-16 char position, so
                // the two differ after a surrogate pair. The game also swaps a lone surrogate for
                // U+FFFD, which here goes to the sink unchanged.
                if (!sink.accept(idx++, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(FormattedCharSequence a, FormattedCharSequence b) {
        return sink -> a.accept(sink) && b.accept(sink);
    }

    static FormattedCharSequence composite(FormattedCharSequence... parts) { return composite(List.of(parts)); }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        List<FormattedCharSequence> copy = List.copyOf(parts);
        return sink -> {
            for (FormattedCharSequence p : copy) if (!p.accept(sink)) return false;
            return true;
        };
    }

    /** The pieces of text with their resolved styles, in reading order. */
    static FormattedCharSequence fromText(FormattedText text) {
        return sink -> text.visit((style, s) -> forward(s, style).accept(sink) ? Optional.empty() : FormattedText.STOP_ITERATION,
                Style.EMPTY).isEmpty();
    }

    /** The plain text of a sequence, e.g. for printing what a screen draws. */
    static String plainText(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        if (seq != null) seq.accept((i, st, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }
}
