package com.solvinix.mixin;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the three ServerPlayer teleport overloads: the event guard may refuse the teleport;
 * otherwise any carry is dropped and the town letters are told about the destination.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerTeleportMixin {

    /**
     * Teleport into a given level. A refused teleport is cancelled at HEAD.
     */
    @Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V", at = @At("HEAD"), cancellable = true)
    private void ranks$dropCarry(ServerLevel level, double x, double y, double z, float yRot, float xRot, CallbackInfo ci) {
        // The guard runs first, so a refused teleport keeps the carry and sends nothing to the
        // town letters.
        if (!com.solvinix.events.live.EventGuard.allowTeleport((ServerPlayer) (Object) this, level, x, y, z)) {
            ci.cancel();
            return;
        }
        com.solvinix.gesture.GestureService.dropCarry((ServerPlayer) (Object) this);
        com.solvinix.town.TownLetters.onTeleportTo((ServerPlayer) (Object) this, level, x, z);
    }

    /*
     * The overload with relative movement flags; a refused teleport returns false.
     */
    @Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FF)Z", at = @At("HEAD"), cancellable = true)
    private void ranks$dropCarryRelative(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot, CallbackInfoReturnable<Boolean> cir) {
        ServerPlayer self = (ServerPlayer) (Object) this;
        // Relative components are resolved against the player's position so the guard judges
        // absolute coordinates.
        double aX = relative.contains(RelativeMovement.X) ? self.getX() + x : x;
        // For example, with only Y relative, y = 2 for a player standing at y 64 is judged as 66.
        double aY = relative.contains(RelativeMovement.Y) ? self.getY() + y : y;
        double aZ = relative.contains(RelativeMovement.Z) ? self.getZ() + z : z;

        if (!com.solvinix.events.live.EventGuard.allowTeleport(self, level, aX, aY, aZ)) {
            // Setting a return value on a cancellable callback cancels the teleport, and the
            // caller sees false.
            cir.setReturnValue(false);
            return;
        }
        com.solvinix.gesture.GestureService.dropCarry((ServerPlayer) (Object) this);
        com.solvinix.town.TownLetters.onTeleportTo((ServerPlayer) (Object) this, level, aX, aZ);
    }

    /*
     * Teleport within the current level; no level is passed on.
     */
    @Inject(method = "teleportTo(DDD)V", at = @At("HEAD"), cancellable = true)
    private void ranks$dropCarryLocal(double x, double y, double z, CallbackInfo ci) {
        // No level is known for this overload, so null goes to the guard here and to the town
        // letters below; both must accept a null level.
        if (!com.solvinix.events.live.EventGuard.allowTeleport((ServerPlayer) (Object) this, null, x, y, z)) {
            ci.cancel();
            return;
        }
        com.solvinix.gesture.GestureService.dropCarry((ServerPlayer) (Object) this);
        com.solvinix.town.TownLetters.onTeleportTo((ServerPlayer) (Object) this, null, x, z);
    }
}
