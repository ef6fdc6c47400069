package com.solvinix.client.gesture;

import com.solvinix.config.RanksClientConfig;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * The live side of the expression-context system (client only).
 *
 * <p>Registers the per-player {@link ContextLayer} at priority {@code 400} and, once per tick, marks the
 * nearest bodies (at most 24 within 32 blocks of the camera) as in-LOD, then updates every
 * {@link ContextLayer} with the shared clock and its LOD flag.</p>
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class ContextClient {

    private ContextClient() {}

    public static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath("ranks", "context");
    /** Layer priority of the context layer. */
    static final int PRIORITY = 400;

    /** LOD: only bodies within this many blocks, and at most this many, count as in-LOD. */
    private static final double LOD = 32.0;
    private static final int MAX_ANIMATED = 24;

    private static boolean registered;

    static void registerLayerFactory() {
        if (registered) {
            return;
        }
        registered = true;
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER_ID, PRIORITY, ContextLayer::new);
    }

    /** The player's context layer, or null before their animation data exists. */
    static ContextLayer layer(AbstractClientPlayer player) {
        if (player == null) {
            return null;
        }
        try {
            IAnimation animation = PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER_ID);
            return animation instanceof ContextLayer layer ? layer : null;
        } catch (RuntimeException experimental) {
            return null;
        }
    }

    // ---------- LOD tick ----------

    private static long frame;
    /**
     * Lets code reached during rendering tell the world pass apart from GUI and screen passes in
     * the same frame.
     */
    private static boolean levelPass;
    private static int stamp;

    /** True between {@code RenderFrameEvent.Pre} and the next GUI or screen render start. */
    static boolean levelPass() {
        return levelPass;
    }

    /** Monotonic per-render-frame counter. */
    static long frame() {
        return frame;
    }

    /**
     * HIGHEST priority with receiveCanceled makes the flag and the counter update even when
     * another handler cancels the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onFrameStart(RenderFrameEvent.Pre event) {
        frame++;
        levelPass = true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onGuiStart(RenderGuiEvent.Pre event) {
        levelPass = false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onScreenStart(ScreenEvent.Render.Pre event) {
        levelPass = false;
    }

    /** Nearest candidates for this pass, sorted ascending by squared distance. */
    private static final AbstractClientPlayer[] NEAR = new AbstractClientPlayer[MAX_ANIMATED];

    private static final double[] NEAR_D = new double[MAX_ANIMATED];

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) {
            return;
        }
        // Single pass: select the nearest bodies by sorted insertion into a bounded array.
        List<AbstractClientPlayer> players = mc.level.players();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        int n = 0;
        for (AbstractClientPlayer p : players) {
            double d = p.distanceToSqr(cam);
            // The range test uses squared distance, 32² = 1024. Once the array is full, a
            // candidate must be strictly closer than the current farthest entry.
            if (d > LOD * LOD || (n == MAX_ANIMATED && d >= NEAR_D[MAX_ANIMATED - 1])) {
                continue;
            }
            // When the array is full, the farthest slot is reused. The shifting below evicts the
            // old farthest entry and keeps the order ascending.
            int i = n < MAX_ANIMATED ? n++ : n - 1;
            while (i > 0 && NEAR_D[i - 1] > d) {
                NEAR[i] = NEAR[i - 1];
                NEAR_D[i] = NEAR_D[i - 1];
                i--;
            }
            NEAR[i] = p;
            NEAR_D[i] = d;
        }
        // A fresh stamp each tick means stamps from earlier ticks never match, so nothing needs
        // clearing. Only equality is tested, so wrap-around is harmless.
        int stampNow = ++stamp;
        for (int i = 0; i < n; i++) {
            ContextLayer layer = layer(NEAR[i]);
            if (layer != null) {
                layer.lodStamp = stampNow;
            }
            // Clears the reference so the static array holds no players between ticks.
            NEAR[i] = null;
        }
        double now = GestureClock.at(0.0f);
        // Every layer updates; the flag tells it whether it is in LOD this tick.
        for (AbstractClientPlayer p : players) {
            ContextLayer layer = layer(p);
            if (layer != null) {
                // Layers outside the nearest set still update, but with the in-LOD flag false.
                layer.update(mc, now, layer.lodStamp == stampNow);
            }
        }
    }

    // ---------- Admin/debug ----------

    /** One-line layer breakdown (empty when the layer is absent). */
    public static String debugLine(Player p) {
        ContextLayer l = p instanceof AbstractClientPlayer c ? layer(c) : null;
        return l == null ? "" : l.debugLine();
    }

    /** Switches the voice behaviour variant; stored as a client config option. */
    public static void setVoiceVariantB(boolean variantB) {
        RanksClientConfig.setContextVoiceVariantB(variantB);
    }

    public static boolean voiceVariantB() {
        return RanksClientConfig.contextVoiceVariantB();
    }
}
