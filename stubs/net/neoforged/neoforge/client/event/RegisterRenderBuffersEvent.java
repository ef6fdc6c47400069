// Stand-in for NeoForge's RegisterRenderBuffersEvent (not the real class): posted on the mod bus so
// mods add render types with their own buffers (recorded; nothing is drawn here).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderBuffersEvent extends Event implements IModBusEvent {
    private final List<RenderType> renderTypes = new ArrayList<>();

    public RegisterRenderBuffersEvent() {}

    /**
     * Duplicates are kept here; NeoForge throws on a render type registered twice.
     */
    public void registerRenderBuffer(RenderType renderType) {
        renderTypes.add(renderType);
    }
}
