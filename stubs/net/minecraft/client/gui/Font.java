// Stand-in for Minecraft's Font (not the real class): fixed metrics, every character 6 px wide
// and lines 9 px high ("§x" format codes in plain strings take no room); widths, cuts and word
// wrapping are computed from them. Drawing in a batch records the string as GuiGraphics does.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
    /** The advance of every character, in GUI pixels. */
    public static final int ADVANCE = 6;

    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(ADVANCE);

    public StringSplitter getSplitter() {
        return splitter;
    }

    public int width(String text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedText text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedCharSequence text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest start (or end, when tail) of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        if (tail) {
            int i = text.length();
            while (i > 0 && width(text.substring(i - 1)) <= maxWidth) i--;
            return text.substring(i);
        }
        int i = 0;
        while (i < text.length() && width(text.substring(0, i + 1)) <= maxWidth) i++;
        return text.substring(0, i);
    }

    /** The longest start of the styled text that fits in maxWidth. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        List<StringSplitter.Cell> cells = StringSplitter.cells(text, Style.EMPTY);
        int n = Math.min(cells.size(), Math.max(0, maxWidth) / ADVANCE);
        return StringSplitter.text(cells, 0, n);
    }

    /** Word-wraps the text to lines no wider than maxWidth. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<StringSplitter.Cell> cells = StringSplitter.cells(text, Style.EMPTY);
        List<FormattedCharSequence> out = new ArrayList<>();
        for (int[] r : splitter.wrap(cells, maxWidth)) out.add(StringSplitter.sequence(cells, r[0], r[1]));
        return out;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        // Renders nothing and ignores color, buffers, mode and light; only the text and its
        // transformed position are recorded, where the game writes glyph quads into the buffers.
        record(text, x, y, matrix);
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        // Uses the plain string, so the component's styles change neither the record nor the
        // width.
        return drawInBatch(text.getString(), x, y, color, shadow, matrix, buffers, mode, backgroundColor, light);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        return drawInBatch(FormattedCharSequence.plainText(text), x, y, color, shadow, matrix, buffers, mode,
                backgroundColor, light);
    }

    private static void record(String text, float x, float y, Matrix4f matrix) {
        Vector3f p = matrix.transformPosition(x, y, 0f, new Vector3f());
        GuiGraphics.record(text, Math.round(p.x), Math.round(p.y));
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
