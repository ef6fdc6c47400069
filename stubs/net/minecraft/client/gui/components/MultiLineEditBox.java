// Stand-in for Minecraft's MultiLineEditBox (not the real class): a multi-line text area that
// holds its text (Enter adds a line break), with a character limit and a change listener.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = s -> {};

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int limit) {
        this.characterLimit = limit;
    }

    public void setValueListener(Consumer<String> listener) {
        this.valueListener = listener;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        valueListener.accept(value);
    }

    public String getValue() {
        return value;
    }

    private void insert(String text) {
        int room = characterLimit - value.length();
        if (room <= 0) return;
        // Text is always appended at the end because no cursor is kept, while Minecraft inserts at
        // the cursor and replaces any selection.
        value = value + (text.length() > room ? text.substring(0, room) : text);
        valueListener.accept(value);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!visible || !isFocused() || c < ' ' || c == 127 || c == '\u00a7') return false;
        insert(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        if (keyCode == 257 || keyCode == 335) {
            insert("\n");
            return true;
        }
        if (keyCode == 259 && !value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            valueListener.accept(value);
            return true;
        }
        // Arrows, Delete and clipboard keys are ignored here, unlike Minecraft, where the text
        // area handles them.
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        setFocused(true);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX() + 4;
        int y = getY() + 4;
        if (value.isEmpty() && !isFocused()) {
            for (FormattedCharSequence line : font.split(placeholder, width - 8)) {
                graphics.drawString(font, line, x, y, 0xCCCCCC);
                y += font.lineHeight;
            }
            return;
        }
        for (FormattedCharSequence line : font.split(FormattedText.of(value), width - 8)) {
            if (y + font.lineHeight > getY() + height) break;
            graphics.drawString(font, line, x, y, 0xE0E0E0);
            y += font.lineHeight;
        }
    }
}
