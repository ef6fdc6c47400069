// Stand-in for NeoForge's RegisterKeyMappingsEvent (not the real class): posted on the mod bus so
// mods add their key mappings (recorded in order).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    public RegisterKeyMappingsEvent() {}

    /**
     * Only recorded here; NeoForge appends it to the options' key mappings.
     */
    public void register(KeyMapping key) {
        keyMappings.add(key);
    }

    public List<KeyMapping> getKeyMappings() { return Collections.unmodifiableList(keyMappings); }
}
