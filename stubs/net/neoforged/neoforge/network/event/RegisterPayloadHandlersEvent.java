// Stand-in for NeoForge's RegisterPayloadHandlersEvent (not the real class): posted on the mod bus
// once at startup so that every payload type gets registered.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public RegisterPayloadHandlersEvent() {}

    /** A registrar for the given network version (a new registrar's default version). */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
