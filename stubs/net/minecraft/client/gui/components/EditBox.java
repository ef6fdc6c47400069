// Stand-in for Minecraft's EditBox (not the real class): a one-line text field that holds its
// text, with a cursor, a length limit, a filter and a responder called on every change. Typed
// characters and editing keys (Backspace, Delete, arrows, Home, End) reach it while it is
// visible, focused and editable.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    /** Inserts text at the cursor, as far as the length limit allows, if the filter accepts the result. */
    public void insertText(String text) {
        String clean = text.chars().filter(c -> c >= ' ' && c != 127 && c != '\u00a7')
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        int room = maxLength - value.length();
        if (clean.length() > room) clean = clean.substring(0, Math.max(0, room));
        String next = value.substring(0, cursorPos) + clean + value.substring(cursorPos);
        if (!filter.test(next)) return;
        value = next;
        cursorPos += clean.length();
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public void moveCursorToEnd(boolean select) {
        // The select flag is ignored because no selection is kept; in Minecraft true extends the
        // highlight and false clears it.
        cursorPos = value.length();
    }

    public void moveCursorToStart(boolean select) {
        cursorPos = 0;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    private boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (c < ' ' || c == 127 || c == '\u00a7') return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Minecraft also handles Ctrl with A, C, V or X, Shift selection and Ctrl word jumps, and
        // none of these is handled here.
        switch (keyCode) {
            case 259 -> { // Backspace
                if (cursorPos > 0) {
                    String next = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
                    if (filter.test(next)) {
                        value = next;
                        cursorPos--;
                        onValueChange(value);
                    }
                }
                return true;
            }
            case 261 -> { // Delete
                if (cursorPos < value.length()) {
                    String next = value.substring(0, cursorPos) + value.substring(cursorPos + 1);
                    if (filter.test(next)) {
                        value = next;
                        onValueChange(value);
                    }
                }
                return true;
            }
            case 262 -> { // Right
                cursorPos = Math.min(value.length(), cursorPos + 1);
                return true;
            }
            case 263 -> { // Left
                cursorPos = Math.max(0, cursorPos - 1);
                return true;
            }
            case 268 -> { // Home
                moveCursorToStart(false);
                return true;
            }
            case 269 -> { // End
                moveCursorToEnd(false);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        // Only takes the focus, while Minecraft also moves the cursor to the clicked character.
        setFocused(true);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the text is drawn, with no border, cursor or selection highlight, while Minecraft
        // draws the bordered background and a blinking cursor.
        int inner = bordered ? width - 8 : width;
        int tx = bordered ? getX() + 4 : getX();
        int ty = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty()) {
            if (hint != null && !isFocused()) graphics.drawString(font, hint, tx, ty, 0x707070);
            return;
        }
        // The part of the text shown is the tail that fits when the cursor is past the box.
        String head = value.substring(0, cursorPos);
        String shown = font.width(head) > inner
                ? font.plainSubstrByWidth(head, inner, true)
                : font.plainSubstrByWidth(value, inner);
        graphics.drawString(font, shown, tx, ty, isEditable ? textColor : 0x707070);
    }
}
