// Stand-in for Minecraft's LanguageManager (not the real class): the selected language code.
package net.minecraft.client.resources.language;

import net.minecraft.client.Minecraft;

public class LanguageManager {
    public String getSelected() {
        return Minecraft.getInstance().options.languageCode;
    }
}
