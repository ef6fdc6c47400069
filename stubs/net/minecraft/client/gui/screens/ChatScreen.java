// Stand-in for Minecraft's ChatScreen (not the real class): the chat input line, opened with some
// text already typed. Enter sends it through the player's connection (a command when it starts
// with "/", chat otherwise) and closes the screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class ChatScreen extends Screen {
    private final String initial;
    protected EditBox input;
    CommandSuggestions commandSuggestions;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setValue(initial);
        addWidget(input);
        commandSuggestions = new CommandSuggestions(input);
        setInitialFocus(input);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            handleChatInput(input.getValue());
            minecraft.setScreen(null);
            return true;
        }
        // There is no Up or Down history recall and no suggestion key handling here, unlike
        // Minecraft.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Sends the line: "/..." as a command, anything else as chat. */
    public void handleChatInput(String text) {
        // Only the ends are stripped, while Minecraft also collapses inner runs of whitespace and
        // adds the line to the chat's recent-message history.
        String line = text.strip();
        if (line.isEmpty() || minecraft.player == null) return;
        if (line.startsWith("/")) minecraft.player.connection.sendCommand(line.substring(1));
        else minecraft.player.connection.sendChat(line);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        input.render(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
