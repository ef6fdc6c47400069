package com.solvinix.moderation;

import com.solvinix.Ranks;
import com.solvinix.network.StaffCapsPacket;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Staff login hooks: staff capabilities refresh and journal notices.
 *  Every failure here is logged and swallowed, never thrown. */
@EventBusSubscriber(modid = "ranks")
public final class StaffSessionEvents {
    private StaffSessionEvents() {}

    // LOWEST: runs after the other login handlers.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Only server-side players are handled.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        try {
            // Capabilities go out first, so the client knows its staff rights before any journal
            // notice arrives.
            StaffCapsPacket.sendTo(p);
            JournalService.deliverNotices(p);
        } catch (Throwable t) { // a crash here must never cost a join
            Ranks.LOGGER.warn("Staff login hooks failed for {}", p.getName().getString(), t);
        }
    }
}
