package com.solvinix.client.fx;

import com.solvinix.config.RanksClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Screen shake: effects close to the player can shake the camera.
 *
 * Intensity ({@code trauma}) is added by each effect with its own strength and a radius in
 * meters. The closer you are, the stronger the shake; it decays linearly back to zero.
 * Applied in the camera angles computation, scaled by the client config multiplier.
 * Thread: client only.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class CameraShake {

    private CameraShake() {}

    private static float trauma = 0f;
    private static float lastYaw = 0f;
    private static float lastPitch = 0f;
    private static long lastFrame = 0;

    private static final double MAX_RADIUS = 12.0;  // beyond, the effect is not felt
    private static final float MAX_YAW = 3.2f;
    private static final float MAX_PITCH = 2.2f;

    /**
     * Adds trauma according to the distance to the origin (meters), within a radius. The effect
     * (quadratic) fades by itself over time via {@link #tick()}.
     */
    public static void add(float strength, Vec3 at, double radius) {
        if (ClientFx.capturing()) return;           // no shake while capturing
        float mult = RanksClientConfig.cameraShake();
        if (mult <= 0f) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // The radius passed in is capped at 12, so even strong effects are not felt beyond that.
        radius = Math.min(radius, MAX_RADIUS);
        double d = mc.player.position().distanceTo(at);
        if (d > radius) return;
        // For example, with radius 12 and d 6: lin is 0.5 and falloff 0.25. With strength 0.8 and
        // mult 1, this adds 0.2 trauma.
        float lin = (float) (1.0 - d / radius);
        float falloff = lin * lin;                  // quadratic falloff, close = strong
        // Trauma saturates at 1 however many effects stack.
        trauma = Math.min(1f, trauma + strength * falloff * mult);
    }

    /** Wide effects: linear falloff and a much larger range (up to 40 meters). */
    public static void addWide(float strength, Vec3 at, double radius) {
        if (ClientFx.capturing()) return;
        float mult = RanksClientConfig.cameraShake();
        if (mult <= 0f) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        radius = Math.min(radius, 40.0);
        double d = mc.player.position().distanceTo(at);
        if (d > radius) return;
        float lin = (float) (1.0 - d / radius);
        // Falloff is linear here: at 20 of 40 meters, half the strength is added.
        trauma = Math.min(1f, trauma + strength * lin * mult);
    }

    /** Decay over time, one step per call. */
    public static void tick() {
        // At 0.04 per call, full trauma of 1 reaches zero after 25 calls.
        trauma = Math.max(0f, trauma - 0.04f);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (trauma <= 0.001f) return;
        long now = System.currentTimeMillis();
        // New random offsets are drawn at most every 30 ms. Frames in between reuse them, so a
        // high frame rate does not turn the shake into jitter.
        if (now - lastFrame > 30) {
            lastFrame = now;
            // For example, trauma 0.5 gives amp 0.25, so yaw shifts by up to 0.8 and pitch by up
            // to 0.55 degrees.
            float amp = trauma * trauma;            // quadratic shake
            lastYaw = (float) ((Math.random() * 2 - 1) * MAX_YAW * amp);
            lastPitch = (float) ((Math.random() * 2 - 1) * MAX_PITCH * amp);
        }
        event.setYaw(event.getYaw() + lastYaw);
        event.setPitch(event.getPitch() + lastPitch);
        // Roll reuses a quarter of the yaw offset instead of drawing a third random value.
        event.setRoll(event.getRoll() + lastYaw * 0.25f);
    }
}
