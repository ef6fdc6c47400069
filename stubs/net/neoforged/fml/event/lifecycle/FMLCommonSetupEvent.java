// Stand-in for FML's FMLCommonSetupEvent (not the real class): posted on the mod bus once both
// sides are set up. enqueueWork runs the task at once (the host is single-threaded).
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    public FMLCommonSetupEvent() {}

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return runNow(work);
    }

    static CompletableFuture<Void> runNow(Runnable work) {
        // A throwing task throws out of this call, while FML instead completes the returned future
        // exceptionally.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
