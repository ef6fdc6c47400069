// Stand-in for NeoForge's RenderArmEvent (not the real class): posted when the client draws its
// player's bare arm in first person.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderArmEvent extends Event implements ICancellableEvent {
    private final MultiBufferSource multiBufferSource;

    /**
     * Only the buffers; NeoForge's also gives pose, light, player and arm.
     */
    public RenderArmEvent(MultiBufferSource multiBufferSource) {
        this.multiBufferSource = multiBufferSource;
    }

    public MultiBufferSource getMultiBufferSource() { return multiBufferSource; }
}
