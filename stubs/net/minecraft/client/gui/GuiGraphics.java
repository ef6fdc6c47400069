// Stand-in for Minecraft's GuiGraphics (not the real class): the 2D drawing context of screens and
// HUD overlays. Fills, blits and items draw nothing; every string drawn (text and tooltips) is
// recorded with its on-screen position (after the pose's transform), unless it falls wholly
// outside the current scissor, so that the host can print what a screen shows:
// GuiGraphics.drawn() lists the records, GuiGraphics.clearDrawn() empties the list.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GuiGraphics {
    /** One string drawn: its plain text and where its top-left corner landed on screen (GUI pixels). */
    public record Drawn(String text, int x, int y) {
    }

    private static final List<Drawn> DRAWN = new ArrayList<>();

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** Host hook: the strings drawn since the last clearDrawn(), in drawing order. */
    public static synchronized List<Drawn> drawn() {
        return new ArrayList<>(DRAWN);
    }

    /** Host hook: forgets the strings drawn so far. */
    public static synchronized void clearDrawn() {
        DRAWN.clear();
    }

    /**
     * A string is recorded whole if its box overlaps the innermost scissor at all, where the game
     * clips it pixel by pixel.
     */
    private void text(String text, float x, float y, Font font) {
        if (text == null || text.isBlank()) return;
        Vector3f p = pose.last().pose().transformPosition(x, y, 0f, new Vector3f());
        Vector3f q = pose.last().pose().transformPosition(x + font.width(text), y + font.lineHeight, 0f, new Vector3f());
        int[] s = scissors.peekLast();
        if (s != null && (Math.max(p.x, q.x) <= s[0] || Math.min(p.x, q.x) >= s[2]
                || Math.max(p.y, q.y) <= s[1] || Math.min(p.y, q.y) >= s[3])) return;
        record(text, Math.round(Math.min(p.x, q.x)), Math.round(Math.min(p.y, q.y)));
    }

    /** Adds one drawn string to the record, without its "§x" format codes. */
    static synchronized void record(String text, int x, int y) {
        String plain = text.replaceAll("\u00a7.", "");
        if (!plain.isBlank()) DRAWN.add(new Drawn(plain, x, y));
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public void drawManaged(Runnable drawing) {
        drawing.run();
        flush();
    }

    /**
     * Ignored; the game sets the shader color that tints later fills and blits.
     */
    public void setColor(float r, float g, float b, float a) {
    }

    // ---- scissor -------------------------------------------------------------------------

    /** In screen coordinates, as 1.21.1 takes them: the pose does not move the rectangle. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] r = {Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2)};
        int[] outer = scissors.peekLast();
        if (outer != null) {
            r = new int[] {Math.max(r[0], outer[0]), Math.max(r[1], outer[1]),
                    Math.max(Math.max(r[0], outer[0]), Math.min(r[2], outer[2])),
                    Math.max(Math.max(r[1], outer[1]), Math.min(r[3], outer[3]))};
        }
        scissors.addLast(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
    }

    public boolean containsPointInScissor(int x, int y) {
        int[] s = scissors.peekLast();
        return s == null || (x >= s[0] && x < s[2] && y >= s[1] && y < s[3]);
    }

    // ---- shapes and pictures: nothing is drawn ---------------------------------------------

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
    }

    // ---- text: recorded --------------------------------------------------------------------

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        text(text, x, y, font);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, FormattedCharSequence.plainText(text), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        renderComponentTooltip(font, List.of(text), x, y);
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        // Shows only the hover name; the game lists the item's full tooltip lines.
        renderTooltip(font, stack.getHoverName(), x, y);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        // Lines start 12 px right of and 12 px above the pointer, 10 px apart, and are never moved
        // to stay on screen; the game's positioner shifts the box to fit and leaves 2 px more
        // after the first line.
        int ty = y - 12;
        for (FormattedCharSequence line : lines) {
            text(FormattedCharSequence.plainText(line), x + 12, ty, font);
            ty += font.lineHeight + 1;
        }
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        // The image component is dropped; the game draws it as part of the tooltip.
        renderComponentTooltip(font, lines, x, y);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        int ty = y - 12;
        for (Component line : lines) {
            text(line.getString(), x + 12, ty, font);
            ty += font.lineHeight + 1;
        }
    }
}
