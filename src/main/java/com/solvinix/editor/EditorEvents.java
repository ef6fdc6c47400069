/*
 * Ties the grade editor to the server lifecycle. When the server starts, roles are loaded from the
 * world folder and the editor state is reset. Roles are shut down when the server stops, and each
 * joining player receives the current roles.
 */
package com.solvinix.editor;

import com.solvinix.moderation.StaffRoles;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Cycle de vie de l'editeur de grades. */
@EventBusSubscriber(modid = "ranks")
public final class EditorEvents {

    private EditorEvents() {}

    /**
     * High priority so roles are initialised from the world root before normal-priority start
     * handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onStarted(ServerStartedEvent e) {
        StaffRoles.init(e.getServer().getWorldPath(LevelResource.ROOT));
        GradeEditorService.reset();
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        StaffRoles.shutdown();
    }

    /** Synchronise les roles vers le joueur a la connexion. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) GradeEditorService.syncRoles(p);
    }
}
