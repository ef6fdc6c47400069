// Stand-in for NeoForge's RenderGuiLayerEvent (not the real class): posted around the drawing of
// one named HUD layer (see VanillaGuiLayers); cancelling Pre skips the layer for this frame.
package net.neoforged.neoforge.client.event;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiLayerEvent extends Event {
    private final ResourceLocation name;

    /**
     * NeoForge's also carries the layer, graphics and partial tick.
     */
    protected RenderGuiLayerEvent(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() { return name; }

    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(ResourceLocation name) { super(name); }
    }
}
