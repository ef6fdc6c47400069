package com.solvinix.client.tab;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.solvinix.Ranks;
import com.solvinix.client.Ui;
import com.solvinix.config.RanksClientConfig;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Remplace le rendu de la liste des joueurs : la demande est notée pendant le rendu natif,
 * le dessin se fait à la fin du HUD. Le calcul est dans {@link TabModel}, le moteur dans
 * {@link GuiTabCanvas}.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class TablistClient {

    private TablistClient() {}

    private static final TabModel MODEL  = new TabModel();
    private static final ClientTabSource REAL = new ClientTabSource();
    private static final GuiTabCanvas CANVAS = new GuiTabCanvas();
    /** Source de remplacement (démo), {@code null} pour la source réelle. */
    private static TabSource override;

    /** Dernier instant où la liste a été dessinée. */
    private static long lastShown;
    private static long lastWarn;
    /**
     * A gap longer than this between draws counts as reopening the list, which makes draw refresh
     * the model.
     */
    private static final long SHOWN_MS = 250L;
    private static boolean pending;

    public static boolean enabled() {
        return !RanksClientConfig.vanillaTablist();
    }

    private static TabSource source() {
        return override != null ? override : REAL;
    }

    private static boolean shown(long now) {
        return now - lastShown < SHOWN_MS;
    }

    /** Vrai si la liste va être dessinée ou l'a été il y a peu. */
    public static boolean visible() {
        return pending || shown(Util.getMillis());
    }

    /** En-tête du panneau : titre, version, affichage du TPS, TPS et nombre maximal. */
    public static void setInfo(String title, String version, boolean showTps, float tps, int max) {
        MODEL.setInfo(title, version, showTps, tps, max);
    }

    // Instant du dernier échec de rendu ; très loin dans le passé au départ, sans débordement.
    private static long failedAt = Long.MIN_VALUE / 2;
    private static GuiGraphics current;

    /**
     * Appelé à la place du rendu natif : note la demande pour la fin du HUD. Refuse pendant
     * 10 s après un échec, pour laisser la liste native s'afficher.
     */
    public static boolean render(GuiGraphics gg) {
        if (!enabled() || Util.getMillis() - failedAt < 10_000L) return false;
        // Consumed by onGuiPost in the same frame.
        pending = true;
        return true;
    }

    @SubscribeEvent public static void onGuiPre(RenderGuiEvent.Pre e) {
        // Cleared at the start of every HUD pass, so a request only counts if render is called
        // during this frame's pass.
        pending = false;
    }

    /**
     * LOWEST runs after other Post handlers, so the list is drawn over them.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGuiPost(RenderGuiEvent.Post e) {
        if (!pending) return;
        // Cleared before drawing, so a throwing draw is not retried within the same frame.
        pending = false;
        GuiGraphics gg = e.getGuiGraphics();
        try { Ui.hudOnTop(gg); draw(gg); }
        // Un échec désactive le rendu pour un moment ; l'avertissement est limité à un toutes les 10 s.
        catch (RuntimeException ex) {
            long t = Util.getMillis();
            failedAt = t;
            if (t - lastWarn > 10_000L) {
                lastWarn = t;
                Ranks.LOGGER.warn("[Ranks] tab list render failed: {}", ex.toString());
            }
        }
    }

    /** Dessine la liste ; à la réouverture, la source est relancée et le modèle mis à jour. */
    public static void draw(GuiGraphics gg) {
        long now = Util.getMillis();
        // Refresh happens only on reopening. While the list stays open, onTick keeps the model
        // current.
        if (!shown(now)) {
            // Only the real source is kicked, even while an override is active.
            REAL.kick();
            MODEL.update(source(), CANVAS, now);
            MODEL.live(source(), CANVAS);
        }
        // Updated after the check, so the check compares against the previous frame.
        lastShown = now;
        Minecraft mc = Minecraft.getInstance();
        Window win = mc.getWindow();
        double gs = win.getGuiScale();
        TabLayout l = MODEL.layoutFor(win.getWidth(), win.getHeight(), (int) Math.round(gs));

        int px = MODEL.px;
        CANVAS.bind(gg, px);
        PoseStack pose = gg.pose();
        pose.pushPose();
        // Converts model pixels to GUI units. For example, px 2 with a GUI scale of 3 gives k ≈
        // 0.667. The x result is divided by the GUI scale, while l.y is multiplied by k.
        float k = (float) (px / gs);
        // le panneau est dessiné à l'échelle du modèle, convertie vers l'échelle de l'interface
        pose.translate((float) (TabLayout.screenX(win.getWidth(), l.width, px) / gs),
                l.y * k, 0f);
        // When the scales match, k is 1 and scaling is skipped.
        if (px != gs) pose.scale(k, k, 1f);

        // BATCH reads the pose through this field, so it must only run inside this try block.
        current = gg;
        try {
            // Layers 0, 1 and 3 are painted in the managed batch. Layer 2 is painted after it.
            gg.drawManaged(BATCH);
            TabPainter.paint(CANVAS, MODEL, l, 2);
        } finally {
            // Cleared and popped even if painting throws, which keeps the pose stack balanced for
            // the catch in onGuiPost.
            current = null;
            pose.popPose();
        }
    }

    private static final Runnable BATCH = () -> {
        // The lambda is a constant and cannot see draw's local layout, so it reads the model's
        // field.
        TabLayout l = MODEL.layout;
        TabPainter.paint(CANVAS, MODEL, l, 0);
        current.pose().pushPose();
        // les couches suivantes passent devant le fond
        current.pose().translate(0f, 0f, 1f);
        TabPainter.paint(CANVAS, MODEL, l, 1);
        TabPainter.paint(CANVAS, MODEL, l, 3);
        current.pose().popPose();
    };

    /** Tient le modèle à jour tant que la liste est affichée. */
    @SubscribeEvent public static void onTick(ClientTickEvent.Post e) {
        long now = Util.getMillis();
        // A hidden list is not updated on ticks. draw refreshes it on reopening.
        if (!shown(now) || !enabled()) return;
        TabSource s = source();
        MODEL.update(s, CANVAS, now);
        MODEL.live(s, CANVAS);
    }

    /**
     * Molette pendant que la liste est affichée → page précédente/suivante. Avec la source
     * réelle, seulement tant que la touche de la liste est enfoncée.
     */
    @SubscribeEvent public static void onScroll(InputEvent.MouseScrollingEvent e) {
        Minecraft mc = Minecraft.getInstance();
        // Scrolling is left alone while any screen is open.
        if (mc.screen != null || !enabled() || !shown(Util.getMillis())) return;
        // With a single page, the scroll passes through to the game.
        if (MODEL.pages() <= 1) return;
        if (override == null && !mc.options.keyPlayerList.isDown()) return;
        double d = e.getScrollDeltaY();
        if (d == 0) return;
        // Scrolling up (a positive delta) goes to the previous page. Cancelling the event keeps
        // the scroll from reaching the game.
        MODEL.turn(d > 0 ? -1 : 1, Util.getMillis());
        e.setCanceled(true);
    }

    /** À la déconnexion : modèle et effets vidés, en-tête par défaut. */
    @SubscribeEvent public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        MODEL.reset();
        TabPulses.clear();
        MODEL.setInfo("MON SERVEUR", "V6", false, 20f, 0);
    }

    /** Substitue la source des joueurs ({@code null} pour revenir à la source réelle). */
    public static void overrideSource(TabSource s) {
        override = s;
        MODEL.reset();
        // Forces the next draw to count as reopening, so the model is rebuilt from the new source.
        lastShown = 0;
    }

    public static void setPage(int index) {
        MODEL.setPage(index, Util.getMillis());
    }

    // ---- état exposé aux autres écrans ----------------------------------------------------
    public static int    page()        { return MODEL.page(); }
    public static int    pages()       { return MODEL.pages(); }
    public static String headerText()  { return MODEL.headerText(); }
    /** Dernière mise en page calculée. */
    public static TabLayout lastLayout() { return MODEL.layout; }
    /** Dernière échelle de dessin. */
    public static int lastScale() { return MODEL.px; }

}
