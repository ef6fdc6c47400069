// Stand-in for NeoForge's ConfigurationScreen (not the real class): the generic config screen of a
// mod, built from its container; a filter may replace or drop each entry (by its key) of the mod's
// config specs. Closing returns to the parent screen.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;
    private final ConfigurationSectionScreen.Filter filter;

    public ConfigurationScreen(ModContainer mod, Screen parent, ConfigurationSectionScreen.Filter filter) {
        // Fixed literal title and no widgets here; NeoForge builds rows from each spec and passes
        // them through the filter.
        super(Component.literal(mod.getModId() + " configuration"));
        this.mod = mod;
        this.parent = parent;
        this.filter = filter;
    }

    public ModContainer getMod() { return mod; }

    public ConfigurationSectionScreen.Filter getFilter() { return filter; }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    /** One section (a push level) of a config spec. */
    public static class ConfigurationSectionScreen {
        private ConfigurationSectionScreen() {}

        /** Where an entry comes from: its mod's spec. */
        public record Context(String modId, ModConfigSpec modSpec) {}

        /** One row of the screen: label, tooltip, the widget, and whether it can be undone. */
        public record Element(Component name, Component tooltip, AbstractWidget widget, boolean undoable) {}

        /** Replaces (or, with null, drops) the entry for a key. */
        @FunctionalInterface
        public interface Filter {
            Element filterEntry(Context context, String key, Element original);
        }
    }
}
