/*
 * Adds a built-in client resource pack from the mod's resourcepacks/ranks_voicechat folder, but
 * only when client resources are being gathered and the voicechat mod is loaded.
 */
package com.solvinix.client.voice;

import com.solvinix.Ranks;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddPackFindersEvent;

/**
 * Pack de ressources embarqué qui remplace les icônes de voice-chat.
 * Actif dès que voice-chat est installé.
 */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VoiceIconsPack {

    private VoiceIconsPack() {}

    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        // The event fires for server data packs as well; the icons belong only with client
        // resources.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        if (!ModList.get().isLoaded("voicechat")) return; // pas d'intérêt sans voice-chat

        try {
            // The true flag keeps the pack always enabled, and Pack.Position.TOP places it above
            // other packs so its icons take precedence.
            event.addPackFinders(
                    ResourceLocation.fromNamespaceAndPath("ranks", "resourcepacks/ranks_voicechat"),
                    PackType.CLIENT_RESOURCES,
                    Component.literal("Ranks : icones du chat vocal"),
                    PackSource.BUILT_IN,
                    true,
                    Pack.Position.TOP
            );
        } catch (Throwable t) {
            // Any failure, Errors included, only logs a warning, and the client carries on without
            // the pack.
            Ranks.LOGGER.warn("[Ranks] voice chat icon pack not registered ({})", t.toString());
        }
    }
}
