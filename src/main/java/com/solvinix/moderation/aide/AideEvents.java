/*
 * Hooks the aide feature into the NeoForge server lifecycle, player events, command tree and tick
 * loop, handing the actual work to AideService, AideStore, AideConfig and AideTrack. On start it
 * reloads the config, opens the store under the world root and resumes tracks; on stop it flushes
 * tracks and then shuts the store. The login, death and tick calls into AideService are each
 * wrapped, so a thrown error is logged instead of escaping the event bus. The tick counter is the
 * only state held here.
 */
package com.solvinix.moderation.aide;

import com.solvinix.Ranks;
import com.solvinix.moderation.aide.track.AideTrack;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "ranks")
public final class AideEvents {
    private AideEvents() {}

    /**
     * Only onTick writes this counter and it is never reset, so after a stop and restart in the
     * same JVM it keeps counting from its old value.
     */
    private static long ticks;

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        // The config is reloaded before the store and tracks come up, and the store is rooted at
        // the running server's world save folder (LevelResource.ROOT).
        AideConfig.reload();
        AideStore.init(e.getServer().getWorldPath(LevelResource.ROOT));
        AideTrack.resumeAll(e.getServer());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        // Save tracks/waiting BEFORE closing the store.
        AideTrack.flush(e.getServer());
        AideStore.shutdown();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Only server-side players are handled; any other entity returns without touching the
        // service.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        try {
            AideService.onLogin(p);
        } catch (Throwable t) {
            Ranks.LOGGER.warn("Aide login hook failed for {}", p.getName().getString(), t);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        try {
            AideService.onDeath(p, e.getSource().getLocalizedDeathMessage(p).getString());
        } catch (Throwable t) {
            Ranks.LOGGER.warn("Aide death hook failed for {}", p.getName().getString(), t);
        }
    }

    /**
     * /rank aide &lt;motif&gt;|annuler et /staff aide [liste|accepter|refuser|terminer|annuler].
     * LOWEST : se greffe sur les racines /rank et /staff deja enregistrees (leurs droits restent).
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        // Registering a literal under an existing name merges these children into the existing
        // /rank and /staff nodes. A bare "annuler" goes to cancelOwn because Brigadier prefers a
        // matching literal over the greedy "motif" argument. For /staff aide, the requires check
        // lets non-player sources through, but only the bare form, liste and annuler <joueur> work
        // for them, since the others call getPlayerOrException.
        d.register(Commands.literal("rank").then(Commands.literal("aide")
                .then(Commands.literal("annuler")
                        .executes(c -> AideService.cancelOwn(c.getSource().getPlayerOrException())))
                .then(Commands.argument("motif", StringArgumentType.greedyString())
                        .executes(c -> AideService.ask(c.getSource().getPlayerOrException(),
                                StringArgumentType.getString(c, "motif"))))));
        // Comme le panel (AideSync.onAction) : les actions staff sont reservees a AideService.isStaff.
        d.register(Commands.literal("staff").then(Commands.literal("aide")
                .requires(s -> !(s.getEntity() instanceof ServerPlayer p) || AideService.isStaff(p))
                .executes(c -> AideService.openPage(c.getSource()))
                .then(Commands.literal("liste").executes(c -> AideService.list(c.getSource())))
                .then(Commands.literal("accepter").then(Commands.argument("joueur", StringArgumentType.word())
                        .executes(c -> AideService.accept(c.getSource().getPlayerOrException(),
                                StringArgumentType.getString(c, "joueur")))))
                .then(Commands.literal("refuser").then(Commands.argument("joueur", StringArgumentType.word())
                        .executes(c -> AideService.refuse(c.getSource().getPlayerOrException(),
                                StringArgumentType.getString(c, "joueur")))))
                .then(Commands.literal("terminer")
                        .executes(c -> AideService.finishWithoutResolution(c.getSource().getPlayerOrException()))
                        .then(Commands.argument("motif", StringArgumentType.greedyString())
                                .executes(c -> AideService.finish(c.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(c, "motif")))))
                .then(Commands.literal("annuler").then(Commands.argument("joueur", StringArgumentType.word())
                        .executes(c -> AideService.cancelBy(c.getSource(),
                                StringArgumentType.getString(c, "joueur")))))));
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        try {
            // Because of the pre-increment, the first value passed is 1, and the counter still
            // advances when the service call throws.
            AideService.tick(e.getServer(), ++ticks);
        } catch (Throwable t) {
            Ranks.LOGGER.warn("Aide tick failed", t);
        }
        // Track ticking sits after and outside the guarded block, so it still runs when the
        // service tick fails; an exception thrown here is not caught in this method.
        AideTrack.tick(e.getServer());
    }

}
