/*
 * Relays server events to AideSync: a login or logout raises the dirty flag so the next tick's
 * broadcast adds or drops that player, server stop clears the flag and the known players, and each
 * end of tick pushes state only if flagged.
 */
package com.solvinix.moderation.aide;

import com.solvinix.Ranks;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Signale les connexions au panel d'aide et pousse l'etat en fin de tick quand il a change. */
@EventBusSubscriber(modid = "ranks")
public final class AideSyncEvents {

    private AideSyncEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        AideSync.markDirty();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        AideSync.markDirty();
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        AideSync.reset();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTick(ServerTickEvent.Post e) {
        try {
            // AideSync.tick clears the flag before broadcasting, so after a failed push the change
            // is not retried until something calls markDirty again; the failure is logged here
            // instead of escaping the tick handler.
            AideSync.tick(e.getServer());
        } catch (Throwable t) {
            Ranks.LOGGER.warn("Aide state push failed", t);
        }
    }
}
