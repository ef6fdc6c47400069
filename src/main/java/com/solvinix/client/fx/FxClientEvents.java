/*
 * Wires the client FX systems into the game loop through static event handlers. Each client tick
 * advances every effect subsystem, and each level render draws them at set stages. The nameplate
 * buffers are armed after the sky and flushed after entities. Logging out empties all client FX
 * state, and entities leaving a client level drop their cached weapon skin.
 */
package com.solvinix.client.fx;

import com.solvinix.client.ClientRankData;
import com.solvinix.client.NameplateRenderer;
import com.solvinix.client.PlateBuffers;
import com.solvinix.client.armorskin.ArmorSkinTextures;
import com.solvinix.client.chat.ChatPasses;
import com.solvinix.client.companion.CompanionRenderer;
import com.solvinix.client.companion.CompanionTextures;
import com.solvinix.client.companion.CompanionWorld;
import com.solvinix.client.town.TownRenderer;
import com.solvinix.client.voice.VoiceState;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Registered for the client distribution only, so none of these handlers run on a dedicated
 * server.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class FxClientEvents {

    private FxClientEvents() {}

    /** Advance every active effect once per client tick. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs on the Post tick phase, calling each subsystem's tick once per client tick in a
        // fixed order with ClientFx near the end.
        PlayerTrails.tick();
        ActionFx.tick();
        PixelTrailTicker.tick();
        FxTestMode.tick();
        FireworksFx.tick();
        CompanionWorld.tick();
        CompanionTextures.tick();
        EventZoneClient.tick();
        ClientFx.tick();
        ArmorSkinTextures.tick();
    }

    /** Arms plate buffers after the sky, flushes them and draws companions/towns after entities,
     *  and renders world FX after particles. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // One event class fires for many stages, so each branch returns after handling its own
        // stage. Arming at AFTER_SKY must come before the flush at AFTER_ENTITIES in the same
        // frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            PlateBuffers.arm();
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            PlateBuffers.flush();
            CompanionRenderer.render(event.getPoseStack(), event.getCamera(),
                event.getFrustum(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
            TownRenderer.render(event.getPoseStack(), event.getCamera(),
                event.getFrustum(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Passing false asks for the partial tick without ignoring pause state, and the same value
        // is shared by all three world-FX renderers.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PlayerFxRenderer.render(event.getPoseStack(), event.getCamera(), event.getFrustum(), pt);
        ClientFx.render(event.getPoseStack(), event.getCamera(), pt);
        EventZoneClient.render(event.getPoseStack(), event.getCamera(), pt);
    }

    /** Drop everything on world exit / server switch. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout keeps effects, trails, textures and caches from one world or server
        // from carrying over into the next connection.
        ClientFx.clear();
        PlayerTrails.clear();
        ActionFx.clear();
        PixelTrailTicker.clear();
        FxTestMode.stop();
        FireworksFx.clear();
        EventZoneClient.clear();
        CompanionWorld.clear();
        CompanionTextures.clear();
        NameplateRenderer.clear();
        VoiceState.clear();
        ArmorSkinTextures.clear();
        ClientRankData.clearEntityWeaponSkins();
        ChatPasses.releaseCache();
    }

    /** Forget the weapon skin of an entity leaving a client-side level. */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Only client-side levels are handled, because the weapon-skin cache keyed by entity id
        // belongs to the client.
        if (event.getLevel().isClientSide()) {
            ClientRankData.removeEntityWeaponSkin(event.getEntity().getId());
        }
    }
}
