/*
 * Connects NeoForge server events for mod id "ranks" to the chapter services: start and stop, a
 * call on every server tick, command registration, login and logout, and right-clicks on the goal
 * block. Login sends chapter data and re-evaluates the track; logout scans the player for boards
 * only while a run is live. The right-click handler turns a click on the goal block into a
 * contribution and cancels normal block use when the contribution happened.
 */
package com.solvinix.chapter;

import com.solvinix.Ranks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ranks")
public final class ChapterEvents {
    private ChapterEvents() {}

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        ChapterService.init(e.getServer());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        ChapterService.stop();
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        ChapterService.tick(e.getServer());
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        ChapterCommands.register(e.getDispatcher());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Failures are caught and logged so that a chapter error cannot break the login.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        try {
            ChapterSync.send(p);
            ChapterSync.sendLaurels(p);
            // Re-evaluate the active chapter's track on login.
            ChapterState.Run r = ChapterState.active();
            ChapterConfig.Chapter c = r == null ? null : ChapterConfig.byId(r.chapterId);
            if (c != null) ChapterTrack.evaluate(p, c, r);
            // Runs even when no chapter is active, so ended chapters are still caught up.
            ChapterTrack.endedCatchUp(p);
        } catch (RuntimeException ex) {
            Ranks.LOGGER.warn("[chapitres] login sync failed: {}", ex.toString());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Exits early before the service is ready, because the run and config might not be loaded
        // yet.
        if (!(e.getEntity() instanceof ServerPlayer p) || !ChapterService.ready()) return;
        ChapterState.Run r = ChapterState.active();
        ChapterConfig.Chapter c = r == null ? null : ChapterConfig.byId(r.chapterId);
        // The scan needs an active run in status 1 and boards enabled in that chapter.
        if (c != null && r.status == 1 && c.boards) {
            ChapterBoards.scanPlayer(p, c, r);
        }
    }

    /**
     * Right-click on the collective-goal anchor block: contributes the held item and
     * cancels the click when the contribution was used.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        // Contributions are handled on the server only.
        if (e.getLevel().isClientSide()) return;
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!ChapterGoal.isChantier(p.level().dimension().location().toString(), e.getPos())) return;
        boolean used;
        if (e.getHand() == InteractionHand.MAIN_HAND) {
            // Main hand only acts on shift-click or with an item available.
            if (p.getMainHandItem().isEmpty() && !p.isShiftKeyDown()) return;
            used = ChapterGoal.contribute(p, true);
        } else {
            // Off-hand click: swallowed only if the main hand just contributed.
            used = ChapterGoal.justUsed(p);
        }
        if (!used) return;
        e.setCanceled(true);
        // SUCCESS is the result given for the cancelled click.
        e.setCancellationResult(InteractionResult.SUCCESS);
    }
}
