// Stand-in for NeoForge's RegisterTicketControllersEvent (not the real class): posted on the mod
// bus so mods register their chunk ticket controllers.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final List<TicketController> controllers = new ArrayList<>();

    public RegisterTicketControllersEvent() {}

    public void register(TicketController controller) {
        controller.registered = true;
        controllers.add(controller);
    }

    /** The controllers registered so far. */
    public List<TicketController> getControllers() { return Collections.unmodifiableList(controllers); }
}
