/*
 * Registers the client commands /rank help, /rank aide, /aide and a hidden /rank aidecommandes.
 * All of them run one action that queues CommandHelpScreen.open. Registration happens when the
 * client-side RegisterClientCommandsEvent fires.
 */
package com.solvinix.client.help;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.solvinix.command.HiddenAlias;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class CommandHelpClient {

    private CommandHelpClient() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        register(event.getDispatcher());
    }

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Commandes client qui ouvrent l'ecran d'aide sur le thread du jeu.
        Command<CommandSourceStack> open = ctx -> {
            Minecraft mc = Minecraft.getInstance();
            mc.tell(CommandHelpScreen::open);
            return 1;
        };
        d.register(Commands.literal("rank").then(Commands.literal("help").executes(open)));
        d.register(Commands.literal("rank").then(Commands.literal("aide").executes(open)));
        d.register(Commands.literal("aide").executes(open));
        // Alias cache.
        d.register(Commands.literal("rank")
                .then(Commands.literal("aidecommandes").requires(new HiddenAlias(s -> true))
                .executes(open)));
    }
}
