package com.solvinix.compat.jade;

import com.solvinix.client.hud.JadeArea;

import net.minecraft.client.renderer.Rect2i;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

@WailaPlugin("ranks")
public final class RanksJadePlugin implements IWailaPlugin {
    @Override public void registerClient(IWailaClientRegistration registration) {
        // Move the tooltip vertically to the position JadeArea picks for it.
        registration.addBeforeRenderCallback((box, rect, g, accessor) -> {
            // expectedRect is where Jade plans to draw; rect.rect is what is actually drawn, so
            // only the latter is moved.
            Rect2i e = rect.expectedRect;
            int y = JadeArea.place(e.getX(), e.getY(), e.getWidth(), e.getHeight());
            // Only Y changes. X and size stay as Jade laid them out.
            if (y != e.getY()) rect.rect.setY(y);
            return false; // never skip the default render
        });
        // Report the rect that was actually drawn so other overlays can avoid it.
        registration.addAfterRenderCallback((box, rect, g, accessor) -> {
            Rect2i r = rect.rect;
            JadeArea.drawn(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        });
    }
}
