// Stand-in for Minecraft's StringSplitter (not the real class): measures and word-wraps styled
// text with the stand-in Font's metrics (every character the same advance; "§x" format codes in
// plain strings take no room).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    private final int advance;

    public StringSplitter(int advance) {
        this.advance = advance;
    }

    /** One styled character of a text. */
    public record Cell(int codePoint, Style style) {
    }

    /** The width of a plain string; "§" and the code after it take no room. */
    public float stringWidth(String text) {
        if (text == null) return 0;
        int n = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\u00a7') {
                if (i < text.length()) i += Character.charCount(text.codePointAt(i));
                continue;
            }
            n++;
        }
        return n * advance;
    }

    /**
     * Counts every code point, "§" codes included; the game's width skips them in styled text as
     * it does in plain strings.
     */
    public float stringWidth(FormattedText text) {
        return cells(text, Style.EMPTY).size() * advance;
    }

    public float stringWidth(FormattedCharSequence text) {
        int[] n = {0};
        text.accept((i, style, cp) -> {
            n[0]++;
            return true;
        });
        return n[0] * advance;
    }

    /** The styled characters of a text, in reading order. */
    public static List<Cell> cells(FormattedText text, Style base) {
        List<Cell> out = new ArrayList<>();
        text.visit((style, s) -> {
            s.codePoints().forEach(cp -> out.add(new Cell(cp, style)));
            return Optional.empty();
        }, base);
        return out;
    }

    /**
     * Word-wraps characters to lines no wider than maxWidth: a line breaks after its last space that
     * fits (the space is dropped), or mid-word when a word alone is too wide, and at every newline.
     * Returns [start, end) index pairs into cells.
     */
    public List<int[]> wrap(List<Cell> cells, int maxWidth) {
        int perLine = Math.max(1, maxWidth / advance);
        List<int[]> lines = new ArrayList<>();
        int start = 0;
        int n = cells.size();
        while (start < n) {
            int end = start;
            int lastSpace = -1;
            boolean newline = false;
            while (end < n) {
                int cp = cells.get(end).codePoint();
                if (cp == '\n') {
                    newline = true;
                    break;
                }
                if (end - start >= perLine) break;
                if (cp == ' ') lastSpace = end;
                end++;
            }
            if (newline || end >= n) {
                lines.add(new int[] {start, end});
                start = newline ? end + 1 : end;
                if (newline && start >= n) lines.add(new int[] {start, start});
                continue;
            }
            // The line is full: break at a space if the next character is one, else at the last space.
            if (cells.get(end).codePoint() == ' ') {
                lines.add(new int[] {start, end});
                start = end + 1;
            } else if (lastSpace > start) {
                lines.add(new int[] {start, lastSpace});
                start = lastSpace + 1;
            } else {
                lines.add(new int[] {start, end});
                start = end;
            }
        }
        if (lines.isEmpty()) lines.add(new int[] {0, 0});
        return lines;
    }

    /** The cells [from, to) as text, one piece per run of the same style. */
    public static FormattedText text(List<Cell> cells, int from, int to) {
        List<FormattedText> parts = new ArrayList<>();
        int i = from;
        while (i < to) {
            Style style = cells.get(i).style();
            StringBuilder sb = new StringBuilder();
            while (i < to && cells.get(i).style().equals(style)) sb.appendCodePoint(cells.get(i++).codePoint());
            parts.add(FormattedText.of(sb.toString(), style));
        }
        return parts.isEmpty() ? FormattedText.EMPTY : parts.size() == 1 ? parts.get(0) : FormattedText.composite(parts);
    }

    /** The cells [from, to) as a sequence to draw. */
    public static FormattedCharSequence sequence(List<Cell> cells, int from, int to) {
        List<Cell> part = List.copyOf(cells.subList(from, to));
        return sink -> {
            for (int i = 0; i < part.size(); i++) {
                if (!sink.accept(i, part.get(i).style(), part.get(i).codePoint())) return false;
            }
            return true;
        };
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<Cell> cells = cells(text, style);
        List<FormattedText> out = new ArrayList<>();
        for (int[] r : wrap(cells, maxWidth)) out.add(text(cells, r[0], r[1]));
        return out;
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        return splitLines(FormattedText.of(text, style), maxWidth, Style.EMPTY);
    }
}
