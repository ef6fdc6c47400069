package com.solvinix.client.mount;

import com.solvinix.client.companion.CompanionBrain;
import com.solvinix.client.gesture.MountRiderLayer;
import com.solvinix.mount.MountControl;
import com.solvinix.mount.MountEntities;
import com.solvinix.mount.MountEntity;
import com.solvinix.mount.MountKind;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Client authority for riding + rendering: holds the live mount keyed by owner, reads local input for the
 * rider, hands a dismounted companion off to its brain with no snap, and widens the third-person camera.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class MountClient implements MountControl {
    private MountClient() {}
    private static final MountClient INSTANCE = new MountClient();

    /** The live mount for a (still-present) owner. */
    private static final Map<UUID, MountEntity> BY_OWNER = new HashMap<>();
    /** Owner → last-known dismount transform, so the companion resumes where the mount left off. */
    private static final Map<UUID, Handoff> HANDOFF = new HashMap<>();
    /**
     * The back key state from the last read, used to detect a new press of back.
     */
    private static boolean lastBack;
    private static long clientTicks;

    private record Handoff(String companionId, double x, double y, double z, float yaw, long tick) {}

    // --- MOD-bus setup (client-only) ---------------------------------------------------------

    @EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {
        private ModBus() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Must be bound before any mount ticks on the client. Otherwise the entity has no
            // client control to call.
            MountEntity.CONTROL = INSTANCE; // bind the client authority to the shared entity
            // Deferred through enqueueWork so registration runs on the main thread, not the
            // parallel setup thread.
            event.enqueueWork(MountRiderLayer::register);
        }

        @SubscribeEvent
        public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // The renderer is registered only when the mount entity type exists.
            if (MountEntities.mount() != null) {
                event.registerEntityRenderer(MountEntities.mount(), MountRenderer::new);
            }
        }
    }

    // --- MountControl ------------------------------------------------------------------------

    /** Fills the input only for the mount the local player rides. */
    @Override
    public void read(MountEntity mount, Input out) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer lp = mc.player;
        // Only the mount the local player rides gets input. For any other mount, out is left
        // untouched.
        if (lp == null || lp.getVehicle() != mount) return;
        out.viewYaw = lp.getYRot();
        // viewYaw is still set while a screen is open. lastBack is reset so that back still held
        // on close counts as a fresh press.
        if (mc.screen != null) { lastBack = false; return; } // UI open → no key input
        Options o = mc.options;
        boolean up = o.keyUp.isDown(), back = o.keyDown.isDown();
        // Forward wins when forward and back are both held.
        out.forward = up ? 1f : back ? -1f : 0f;
        // Left is positive. Holding both left and right cancels to 0.
        out.strafe = (o.keyLeft.isDown() ? 1f : 0f) - (o.keyRight.isDown() ? 1f : 0f);
        out.jump = o.keyJump.isDown();
        out.sneak = o.keyShift.isDown();
        boolean gaitUp = false;
        while (o.keySprint.consumeClick()) gaitUp = true; // each sprint press raises the gait
        out.gaitUp = gaitUp;
        out.gaitDown = back && !lastBack; // pressing back drops the gait, edge-detected
        lastBack = back;
    }

    /** Client-side per-tick visual update, then keep the owner→mount map warm. */
    @Override
    public void tick(MountEntity mount) {
        MountVisual.of(mount).tick();
        UUID owner = mount.owner();
        // Written every tick so the map always points at the currently live entity for this owner.
        if (owner != null && !mount.isRemoved()) BY_OWNER.put(owner, mount);
    }

    @Override
    public void removed(MountEntity mount) {
        UUID owner = mount.owner();
        if (owner == null) return;
        // Removed only if the entry is this entity, so a newer mount of the same owner stays
        // mapped.
        if (BY_OWNER.get(owner) == mount) BY_OWNER.remove(owner);
        // The companion to resume is the one bound to this mount.
        MountVisual v = mount.clientData instanceof MountVisual mv ? mv : null;
        // Without a visual, falls back to the companion bound to the coat. Keep this rule the same
        // as in hides.
        String cid = v != null ? v.companionId : MountKind.lienCompanion(mount.coat());
        if (cid == null) return;
        // Stamped with clientTicks so the handoff expires after 40 ticks.
        HANDOFF.put(owner, new Handoff(cid, mount.getX(), mount.getY(), mount.getZ(), mount.getYRot(), clientTicks));
    }

    @Override
    public boolean ridesLocally(MountEntity mount) {
        LocalPlayer lp = Minecraft.getInstance().player;
        return lp != null && lp.getVehicle() == mount;
    }

    // --- handoff (companion side) ------------------------------------------------------------

    /** Does a still-present mount carry this owner's bound companion right now? */
    public static boolean hides(UUID owner, String companionId) {
        MountEntity m = BY_OWNER.get(owner);
        if (m == null) return false;
        if (stale(m)) { BY_OWNER.remove(owner); return false; }
        MountVisual v = m.clientData instanceof MountVisual mv ? mv : null;
        // A null companionId is never hidden.
        return companionId != null && companionId.equals(v != null ? v.companionId : MountKind.lienCompanion(m.coat()));
    }

    /** Pre-position a dismounted companion at the mount's transform so it doesn't snap. */
    public static void handoff(CompanionBrain b) {
        Handoff h = HANDOFF.get(b.owner);
        if (h == null) return;
        // 40 ticks is 2 seconds at 20 ticks per second. An expired handoff is dropped whichever
        // companion asks.
        if (clientTicks - h.tick > 40L) { HANDOFF.remove(b.owner); return; } // too old
        // Left in place for the matching companion if it asks within the window.
        if (!h.companionId.equals(b.companionId)) return;
        HANDOFF.remove(b.owner);
        // Setting both the current and previous positions stops interpolation sliding the
        // companion in from its old spot.
        b.x = b.xo = h.x; b.y = b.yo = h.y; b.z = b.zo = h.z;
        b.groundY = h.y;
        b.yaw = b.yawO = h.yaw;
    }

    // --- cleanup -----------------------------------------------------------------------------

    private static boolean stale(MountEntity m) {
        // A mount from a level other than the current client level counts as stale, for example
        // after a dimension change.
        return m.isRemoved() || m.level() != Minecraft.getInstance().level;
    }

    private static void clear() {
        BY_OWNER.clear();
        HANDOFF.clear();
        lastBack = false;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        clientTicks++;
        // With the mask 63, this runs once every 64 ticks.
        if ((clientTicks & 63) == 0) { // every 64 ticks, drop stale mounts and old handoffs
            Iterator<Map.Entry<UUID, MountEntity>> it = BY_OWNER.entrySet().iterator();
            while (it.hasNext()) if (stale(it.next().getValue())) it.remove();
            HANDOFF.values().removeIf(h -> clientTicks - h.tick > 40L);
        }
    }

    /** Push the third-person camera out far enough to take in the whole mount. */
    @SubscribeEvent
    public static void onCameraDistance(CalculateDetachedCameraDistanceEvent event) {
        Entity ent = event.getCamera().getEntity();
        if (ent != null && ent.getVehicle() instanceof MountEntity m) {
            // Uses max, so the camera is only ever pushed out, never pulled closer.
            event.setDistance(Math.max(event.getDistance(), m.kind().camera));
        }
    }

    /** Clear vanilla sneak for the rider unless the mount is in phase 1 and not a swimming diver. */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity().getVehicle() instanceof MountEntity m)) return;
        if (m.rider() != event.getEntity()) return;
        net.minecraft.client.player.Input in = event.getInput();
        // Shift is cleared unless the mount is in phase 1, and also when a diving kind is
        // swimming.
        boolean keep = m.phase() == 1 && (!m.swimming() || !m.kind().dives);
        if (!keep) in.shiftKeyDown = false;
    }

    /** Drop all local mount state on logout / clone / level unload. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) { clear(); }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Integrated-server level unloads also fire this event. Only client levels clear state.
        if (event.getLevel().isClientSide()) clear();
    }
}
