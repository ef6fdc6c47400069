package com.solvinix.client.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Bus wiring for the on-screen notification HUD.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class PopupClientEvents {

    private PopupClientEvents() {}

    /** Advance the popups once per client tick. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs after every client tick, whether or not a world is loaded.
        Popups.tick();
    }

    /**
     * Capture the camera matrices and position every frame, after the level
     * is drawn, for the compass.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per render stage; only the stage after the whole level is used.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Vec3 c = event.getCamera().getPosition();
        // The camera position is in world coordinates.
        Compass.captureMatrices(event.getModelViewMatrix(), event.getProjectionMatrix(),
                c.x, c.y, c.z);
    }

    /** Start a new frame before the notifications are stacked. */
    @SubscribeEvent
    public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        // Boss bars are reported between Pre and Post, so the frame state must be reset here
        // first.
        Popups.beginFrame();
    }

    /**
     * Report every boss bar as it is drawn, so notifications can stay clear
     * of the boss bar band.
     */
    @SubscribeEvent
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // Reported 5px below the bar's y position.
        Popups.onBossBar(event.getY() + 5);
    }

    // Low priority so the popups draw after most other HUD elements.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        // The partial tick lets popup animation run smoothly between ticks.
        Popups.render(event.getGuiGraphics(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    /**
     * {@code /rank notifications} opens the settings screen. Registered
     * client-side only.
     */
    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Only the client dispatcher sees this, so the server never receives the command.
        event.getDispatcher().register(
                Commands.literal("rank").then(Commands.literal("notifications")
                        // Open the screen as a scheduled client task rather
                        // than directly inside command execution.
                        .executes(ctx -> {
                            var mc = Minecraft.getInstance();
                            // Deferred with tell() so the screen change runs on the client thread
                            // after the command returns.
                            mc.tell(() -> mc.setScreen(new PopupSettingsScreen(null)));
                            // 1 is Brigadier's success count.
                            return 1;
                        })));
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears popups so they do not carry over into the next world or server.
        Popups.clear();
    }
}
