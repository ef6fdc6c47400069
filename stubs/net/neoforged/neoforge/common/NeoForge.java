// Stand-in for NeoForge's NeoForge class (not the real class): holds the game event bus, a real
// net.neoforged.bus event bus on which the host launcher posts the game's events.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    private NeoForge() {}

    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
