// Stand-in for Minecraft's BookViewScreen (not the real class): reads a book page by page. It
// draws the page number and the current page's text wrapped to the page width; Page Up / Page
// Down and the arrow buttons turn pages, "Done" closes it.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class BookViewScreen extends Screen {
    private final BookAccess book;
    private int page;

    public BookViewScreen(BookAccess book) {
        super(Component.translatable("book.view.title"));
        this.book = book;
    }

    @Override
    protected void init() {
        int left = (width - 192) / 2;
        // The Done label is fixed English text here, where the game takes its common translatable
        // Done label.
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(width / 2 - 100, 196, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("<"), b -> turn(-1)).bounds(left + 43, 157, 23, 13).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> turn(1)).bounds(left + 116, 157, 23, 13).build());
    }

    private void turn(int delta) {
        page = Math.max(0, Math.min(book.getPageCount() - 1, page + delta));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 266) {
            turn(-1);
            return true;
        }
        if (keyCode == 267) {
            turn(1);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int left = (width - 192) / 2;
        // The indicator is a fixed English string here; the game builds it from the translatable
        // book.pageIndicator key with the same two numbers.
        String indicator = "Page " + (page + 1) + " of " + Math.max(1, book.getPageCount());
        graphics.drawString(font, indicator, left - font.width(indicator) + 192 - 44, 18, 0, false);
        if (book.getPageCount() == 0) return;
        int y = 32;
        for (FormattedCharSequence line : font.split(book.getPage(page), 114)) {
            if (y > 32 + 14 * font.lineHeight) break;
            graphics.drawString(font, line, left + 36, y, 0, false);
            y += font.lineHeight;
        }
    }

    /** The pages of a book. */
    public record BookAccess(List<Component> pages) {
        public int getPageCount() {
            return pages.size();
        }

        public Component getPage(int index) {
            return index >= 0 && index < pages.size() ? pages.get(index) : Component.empty();
        }
    }
}
