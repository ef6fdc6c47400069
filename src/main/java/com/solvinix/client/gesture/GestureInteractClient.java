package com.solvinix.client.gesture;

import com.solvinix.client.town.TownInteract;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * The right-click on another player: an incoming invitation from them is
 * answered, a known lobby is joined, otherwise the gesture context menu
 * opens on them.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class GestureInteractClient {

    /** Ticks between two interactions. */
    private static final int COOLDOWN = 10;

    private GestureInteractClient() {}

    private static long ticks;
    /**
     * Half of Long.MIN_VALUE so that ticks - lastAction cannot overflow and the very first ready()
     * passes. From MIN_VALUE itself, 0 - lastAction would wrap to a negative value and never reach
     * COOLDOWN.
     */
    private static long lastAction = Long.MIN_VALUE / 2;
    private static boolean latched;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Only differences of this counter are used, so its absolute value does not matter.
        ticks++;
        // The latch opens again once the use key is released.
        if (latched && !Minecraft.getInstance().options.keyUse.isDown()) {
            latched = false;
        }
    }

    /** The one-shot gate: {@link #COOLDOWN} ticks between two interactions, released when the button is. */
    private static boolean ready() {
        // Both gates must be open. If an action ran at tick 100, the next one can run at tick 110
        // at the earliest, and only after the use key was released in between.
        if (!latched && ticks - lastAction >= COOLDOWN) {
            latched = true;
            lastAction = ticks;
            return true;
        }
        return false;
    }

    /** The main-hand use click: who is being right-clicked? */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer self = mc.player;
        if (self == null || mc.level == null || mc.screen != null || mc.getConnection() == null
                || self.isSpectator())
            return;
        // Sneaking leaves the click to the game.
        if (self.isShiftKeyDown()) return;
        if (!(mc.hitResult instanceof EntityHitResult entityHit)
                || !(entityHit.getEntity() instanceof Player target) || target == self)
            return;

        // An incoming invitation: this right-click is the answer.
        GestureClient.Invite inv = GestureClient.inviteFrom(target.getUUID());
        if (inv != null) {
            // The click is cancelled before the cooldown check, so a click refused by ready()
            // still does not reach the game as a use on the target.
            event.setCanceled(true);
            event.setSwingHand(false);
            if (!ready()) return;
            if (inv.wheelOnly()) GestureRadialScreen.openAnswer(inv.id());
            else GestureClient.acceptWithConfirm(inv);
            return;
        }

        // No interaction while riding or while a gesture is under way.
        if (self.isPassenger() || GestureClient.busy()
                || ClientGestures.isPlaying(self) || GestureClient.pfc() != null)
            return;
        // A usable item keeps the right-click for itself.
        if (TownInteract.usableItem(self.getMainHandItem()))
            return;
        // Bare-handed on a player with a known lobby other than the one we are in: join it.
        GestureClient.Lobby lobbyNow = GestureClient.lobby();
        // Right-clicking the leader of our current lobby does not join it again; it falls through
        // to the context menu.
        boolean inHisLobby = lobbyNow != null && target.getUUID().equals(lobbyNow.leader);
        if (self.getMainHandItem().isEmpty() && !inHisLobby && GestureClient.knowsLobby(target.getUUID())) {
            // This branch leaves the event uncancelled, so the game still handles the click.
            if (!ready()) return;
            // The first click asks to join. A second click on the same player while the request is
            // pending confirms it.
            if (GestureClient.joinPendingFor(target.getUUID()))
                GestureClient.confirmJoin();
            else
                GestureClient.askJoin(target.getUUID(), target.getGameProfile().getName());
        } else if (target instanceof AbstractClientPlayer abstractPlayer) {
            event.setCanceled(true);
            event.setSwingHand(false);
            if (!ready()) return;
            GestureContextMenu.open(abstractPlayer);
        }
    }
}
