// Stand-in for Minecraft's CommandSuggestions (not the real class): the command completion popup
// of the chat line; no suggestions are shown here.
package net.minecraft.client.gui.components;

public class CommandSuggestions {
    private final EditBox input;

    public CommandSuggestions(EditBox input) {
        this.input = input;
    }

    /**
     * Empty here, while Minecraft parses the typed command and refreshes the suggestions.
     */
    public void updateCommandInfo() {
    }
}
