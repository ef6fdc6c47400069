package com.solvinix.client.armorskin;

import com.solvinix.client.loot.LootChatIcons;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** Vide les caches des textures de skins et des icônes de chat quand les
 *  ressources se rechargent. (Côté client uniquement.) */
@EventBusSubscriber(modid = "ranks",
    bus = EventBusSubscriber.Bus.MOD,
    value = Dist.CLIENT)
public final class ArmorSkinReload {
    private ArmorSkinReload() {}

    @SubscribeEvent
    public static void onRegisterReloadListeners(
            RegisterClientReloadListenersEvent event) {
        // On every client resource reload both caches are emptied, so textures from the previous
        // resources are not reused.
        event.registerReloadListener((ResourceManagerReloadListener) rm -> {
            ArmorSkinTextures.clear();
            LootChatIcons.clear();
        });
    }
}
