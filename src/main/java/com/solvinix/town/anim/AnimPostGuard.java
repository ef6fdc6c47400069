package com.solvinix.town.anim;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Protection du poste d'animation : annule la casse du poste, en priorité {@code HIGH}, pour tout
 * joueur qui n'est pas staff.
 */
@EventBusSubscriber(modid = "ranks")
public final class AnimPostGuard {

    private AnimPostGuard() {
    }

    /**
     * HIGH priority cancels the break before normal-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent e) {
        AnimPostBlock block = com.solvinix.town.anim.AnimBlocks.block();
        // Before registration the block is null and every break passes through.
        if (block == null || !e.getState().is(block)) return;
        // staff : laisse faire ; sinon : protégé.
        if (!(e.getPlayer() instanceof ServerPlayer sp) || !AnimPostHooks.get().isStaff(sp)) {
            // A breaker that is not a ServerPlayer is always refused, whatever the hooks say.
            e.setCanceled(true);
        }
    }
}
