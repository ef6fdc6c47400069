// Stand-in for Minecraft's BookEditScreen (not the real class): the writable book editor.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BookEditScreen extends Screen {
    /**
     * Holds no book, unlike the game's editor, which is built from a player, a book stack and a
     * hand.
     */
    public BookEditScreen() {
        super(Component.translatable("book.edit.title"));
    }
}
