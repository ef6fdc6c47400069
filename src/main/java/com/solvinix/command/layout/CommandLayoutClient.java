package com.solvinix.command.layout;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Applies the command layout to the client copy of the dispatcher, at the
 * lowest priority so that it runs after the other client command registrations.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class CommandLayoutClient {

    private CommandLayoutClient() {
    }

    /**
     * LOWEST runs this after the other listeners of the event, so their client commands exist
     * before the layout is applied.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        CommandLayout.apply(event.getDispatcher(), true);
    }
}
