// Stand-in for NeoForge's RegisterClientReloadListenersEvent (not the real class): posted on the
// mod bus so mods add listeners run on each client resource reload (recorded in order).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {}

    /**
     * Only recorded here; NeoForge adds each listener to the client resource manager at once.
     */
    public void registerReloadListener(PreparableReloadListener reloadListener) {
        listeners.add(reloadListener);
    }

    public List<PreparableReloadListener> getListeners() { return Collections.unmodifiableList(listeners); }
}
