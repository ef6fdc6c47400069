// Stand-in for Jade's JadeAfterRenderCallback (not the real class): runs after the tooltip was drawn.
package snownee.jade.api.callback;

import net.minecraft.client.gui.GuiGraphics;

import snownee.jade.api.Accessor;
import snownee.jade.api.ITooltipRenderer;

@FunctionalInterface
public interface JadeAfterRenderCallback {
    void afterRender(ITooltipRenderer tooltip, JadeBeforeRenderCallback.Rect rect, GuiGraphics guiGraphics,
            Accessor<?> accessor);
}
