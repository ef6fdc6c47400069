// Stand-in for Jade's JadeBeforeRenderCallback (not the real class): runs before the tooltip is drawn and may
// move it (rect.rect); returning true skips the drawing.
package snownee.jade.api.callback;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

import snownee.jade.api.Accessor;
import snownee.jade.api.ITooltipRenderer;

@FunctionalInterface
public interface JadeBeforeRenderCallback {
    boolean beforeRender(ITooltipRenderer tooltip, Rect rect, GuiGraphics guiGraphics, Accessor<?> accessor);

    /** Where the tooltip is drawn ({@code rect}, movable) and where Jade planned it ({@code expectedRect}). */
    class Rect {
        public final Rect2i rect;
        public final Rect2i expectedRect;

        public Rect(Rect2i rect, Rect2i expectedRect) {
            this.rect = rect;
            this.expectedRect = expectedRect;
        }
    }
}
