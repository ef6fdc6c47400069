/*
 * Wires the client side of gestures onto two event buses. The nested mod-bus class handles setup,
 * key mappings, a renderer for the seat entity and resource reload listeners. The outer class, on
 * the game bus, adds the client command tree under /rank geste. Most handlers write a choice into
 * RanksClientConfig, save it, then call GestureClient.sendPrefs, so the saved value and the copy
 * sent out change in the same call. The liste subcommand reads GestureLibrary ids, so its output
 * depends on the clips loaded by the latest reload.
 */
package com.solvinix.client.gesture;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.gesture.GestureEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Evenements client des gestes :
 * <ul>
 *   <li><b>MOD</b> — layers d'animation, touches, renderer du siege,
 *       rechargement des ressources.</li>
 *   <li><b>GAME</b> — les commandes client <code>/rank geste *</code>, qui
 *       reglent les preferences de gestes du joueur.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class GestureClientEvents {

    private GestureClientEvents() {}

    /** Nom du geste assis. */
    static final String SIT = "assis";

    /**
     * Subscribes on the mod bus, while the enclosing class receives game-bus events such as client
     * command registration.
     */
    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {

        private ModBus() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Both layer factory registrations are queued through enqueueWork so they run later on
            // the main thread, whereas GestureFx.install runs at once inside the handler.
            event.enqueueWork(ClientGestures::registerLayerFactory);
            event.enqueueWork(ContextClient::registerLayerFactory);
            GestureFx.install();
        }

        @SubscribeEvent
        public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
            GestureKeys.register(event);
        }

        @SubscribeEvent
        public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // seat() is checked first and a renderer is registered only when it returns a type;
            // NoopRenderer gives the seat entity a renderer that draws nothing.
            if (GestureEntities.seat() != null) {
                event.registerEntityRenderer(GestureEntities.seat(), NoopRenderer::new);
            }
        }

        @SubscribeEvent
        public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
            // The cast lets a method reference act as the listener, so GestureLibrary.reload
            // receives the ResourceManager on every client resource reload.
            event.registerReloadListener((ResourceManagerReloadListener) GestureLibrary::reload);
            // Le cache de l'apercu des emotes est vide a chaque rechargement.
            event.registerReloadListener((ResourceManagerReloadListener) rm -> EmotePreview.clear());
        }
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each argument is a single word, so a value with spaces cannot be entered. Brigadier uses
        // a return of 1 as success and 0 as failure.
        dispatcher.register(Commands.literal("rank")
                .then(Commands.literal("geste")
                        .then(Commands.literal("demandes")
                                .then(Commands.argument("qui", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                List.of("tous", "equipe", "personne"), b))
                                        .executes(ctx -> requests(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "qui")))))
                        .then(Commands.literal("auto")
                                .then(Commands.argument("oui_non", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(List.of("oui", "non"), b))
                                        .executes(ctx -> autoTeam(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "oui_non")))))
                        // Le pseudo est verifie cote client avant l'envoi.
                        .then(Commands.literal("debloquer")
                                .then(Commands.argument("joueur", StringArgumentType.word())
                                        .executes(ctx -> unblock(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "joueur")))))
                        .then(Commands.literal("liste").executes(ctx -> list(ctx.getSource())))));
    }

    private static int requests(CommandSourceStack source, String who) {
        // Matching ignores case, so "Equipe" becomes "EQUIPE". Any other word yields null, and the
        // method then returns before touching the config.
        String v = switch (who.toLowerCase(Locale.ROOT)) {
            case "tous" -> "TOUS";
            case "equipe" -> "EQUIPE";
            case "personne" -> "PERSONNE";
            default -> null;
        };
        if (v == null) {
            source.sendFailure(Component.literal("Choix : tous, equipe ou personne"));
            return 0;
        }
        // The value is set and then saved before sendPrefs, so what is sent matches what is stored
        // on disk.
        RanksClientConfig.GESTURE_REQUESTS.set(v);
        RanksClientConfig.GESTURE_REQUESTS.save();
        GestureClient.sendPrefs();
        String label = v.equals("TOUS") ? "tout le monde"
                : v.equals("EQUIPE") ? "ton equipe et les joueurs que tu as likes" : "personne";
        source.sendSuccess(() -> Component.literal("Demandes de gestes : " + label).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    private static int autoTeam(CommandSourceStack source, String yesNo) {
        // Only "oui" or "on", in any case, switch this on. Every other word, including a typo,
        // stores false instead of reporting a failure.
        boolean on = yesNo.equalsIgnoreCase("oui") || yesNo.equalsIgnoreCase("on");
        RanksClientConfig.GESTURE_AUTO_TEAM.set(on);
        RanksClientConfig.GESTURE_AUTO_TEAM.save();
        GestureClient.sendPrefs();
        source.sendSuccess(() -> Component.literal("Check / high-five de ton equipe acceptes automatiquement : "
                + (on ? "oui" : "non")).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    private static int unblock(CommandSourceStack source, String name) {
        // Empty names and names over 16 characters fail here and nothing is sent. A valid name is
        // only passed to GestureClient.requestUnblock, and this method prints no success message
        // of its own.
        if (name == null || name.isEmpty() || name.length() > 16) {   // pseudo Minecraft : <= 16 car.
            source.sendFailure(Component.literal("Pseudo invalide"));
            return 0;
        }
        GestureClient.requestUnblock(name);
        return 1;
    }

    /** Les gestes jouables : les clips de montures et de contextes sont exclus. */
    static List<String> playableIds() {
        // Keeps GestureLibrary's order and drops any id with either prefix. For example,
        // "monture_x" and "ctx_y" are skipped while other ids are kept.
        List<String> ids = new ArrayList<>();
        for (String id : GestureLibrary.ids()) {
            if (id.startsWith("monture_") || id.startsWith("ctx_")) continue;
            ids.add(id);
        }
        return ids;
    }

    private static int list(CommandSourceStack source) {
        // The sit gesture name is appended after the joined ids, separately from the prefix filter
        // in playableIds.
        source.sendSuccess(() -> Component.literal("Gestes : "
                + String.join(", ", playableIds()) + ", " + SIT).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }
}
