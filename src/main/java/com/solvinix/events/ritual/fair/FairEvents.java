/*
 * Routes server events to the fair held in FairRuntime.current, and does nothing while it is null.
 * Each tick drives the fair's tir and race parts in the fair's dimension. Every 100 ticks a
 * registry check can abort the session. New player arrows, logins and server shutdown are passed
 * to the session, the runtime's client sync and the ritual store.
 */
package com.solvinix.events.ritual.fair;

import com.solvinix.Ranks;
import com.solvinix.config.CommunityConfig;
import com.solvinix.data.EventRegistry;
import com.solvinix.data.GameEvent;
import com.solvinix.events.ritual.RitualStore;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ranks")
public final class FairEvents {

    private FairEvents() {}

    /** Tick moteur ; toutes les 100 ticks, arret si l'event n'est plus actif. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        FairRuntime f = FairRuntime.current;
        if (f == null) return;
        long t = e.getServer().getTickCount();
        // The registry scan runs only on tick counts that are multiples of 100, and an abort
        // returns before any part is ticked.
        if (t % 100 == 0 && !stillActive(f)) { FairSession.abort(); return; }
        ServerLevel level = Ranks.levelByDim(f.dim);
        if (level == null) return;
        f.tir.tick(level, t);
        // The race part advances every 5 ticks, while tir gets every tick along with the tick
        // count.
        if (t % 5 == 0) f.race.tick(level);
    }

    /** L'event existe-t-il encore actif dans le registre ? (sinon : arret net). */
    private static boolean stillActive(FairRuntime f) {
        EventRegistry reg = Ranks.getEvents();
        if (reg == null || !CommunityConfig.ritualsEnabled()) {
            return false;
        }
        for (GameEvent g : reg.all()) {
            if (g.id.equals(f.event)) return g.state == GameEvent.State.ACTIVE;
        }
        return false;
    }

    /** Cartes Tir : marquage instantane de chaque nouvelle fleche joueur. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent e) {
        // Entities loaded from disk are skipped, so only newly spawned arrows are marked.
        if (FairRuntime.current == null || e.getLevel().isClientSide() || e.loadedFromDisk()) return;
        // Tridents are arrows but are excluded; the arrow must have a server player as owner.
        if (e.getEntity() instanceof AbstractArrow a && !(a instanceof ThrownTrident)
                && a.getOwner() instanceof ServerPlayer p) FairSession.onArrow(a, p);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        FairRuntime f = FairRuntime.current;
        if (f != null && e.getEntity() instanceof ServerPlayer p) f.sendTo(p);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onStopping(ServerStoppingEvent e) {
        FairRuntime f = FairRuntime.current;
        RitualStore store = RitualStore.get();
        if (store != null) {
            if (f != null) store.fairState = f.toJson();   // mi-fete : on persiste l'etat
            store.save();
        }
        // The runtime is cleared even when no store exists, so later ticks return at once.
        FairRuntime.current = null;
    }
}
