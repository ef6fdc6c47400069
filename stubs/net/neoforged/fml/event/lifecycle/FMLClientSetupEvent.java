// Stand-in for FML's FMLClientSetupEvent (not the real class): posted on the mod bus once the
// client is set up. enqueueWork runs the task at once (the host is single-threaded).
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    public FMLClientSetupEvent() {}

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return FMLCommonSetupEvent.runNow(work);
    }
}
