/*
 * Runs the client side of a roulette prompt that stays up while the local player's "canon_" clip
 * plays. A state packet enters through state(), which unpacks a bit field into chamber, turn, flip
 * availability, aim and event, then builds the announcement line and caches text widths. The key
 * and mouse handlers read the vanilla left and right bindings and, inside the decision window,
 * send one choice to the server. Each client tick disarms the prompt once the clip stops, starting
 * a fade that onRenderGui draws from the same static fields.
 */
package com.solvinix.client.gesture;

import com.solvinix.network.GestureRequestPacket;
import com.solvinix.network.GestureStatePacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Le prompt Roulette : annonce, barillet et choix (« Sur moi » / « Retourner ») tant que le clip canon joue.
 * Le compte à rebours est lu sur {@link GestureClock}.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class RouletteClient {

    // Événements du paquet d'état (bits 6..8).
    private static final int EV_TURN = 0;
    /**
     * Event codes as decoded from bits 6 to 8 of the packed state; any other value falls back to
     * the turn text.
     */
    private static final int EV_FIRE = 1;
    private static final int EV_CLIC = 2;
    private static final int EV_BOUM = 3;

    private static final int CELL = 14;     // cellule du barillet
    private static final int GAP = 4;
    /**
     * Once disarmed, alpha falls linearly from 1 to 0 over this many milliseconds.
     */
    private static final int FADE_MS = 400;

    private static final String SELF = "Sur moi";
    private static final String FLIP = "Retourner";
    private static final String FLIP_USED = "deja retourne";

    /**
     * Set by state() and cleared by clear() or the tick handler; input handlers ignore everything
     * while false.
     */
    private static boolean armed;
    private static boolean myTurn;
    private static boolean flipLeft;     // retourner encore possible
    private static boolean aimedOther;   // le tireur vise l'autre
    /**
     * Allows at most one choice request per state packet; state() resets it.
     */
    private static boolean sent;
    private static int shot;             // chambre courante (0..5)
    private static int event;
    private static long deadline;        // échéance du choix, en ticks de GestureClock

    private RouletteClient() {}

    /**
     * -1 means no fade is running; otherwise the GestureUi.ms() time at which the prompt was
     * disarmed.
     */
    private static long endMs = -1L;     // estompe

    private static String oppName = "";
    private static String line = "";
    private static String keyL = "";
    private static String keyR = "";
    /**
     * Widths are measured once in state() so each frame only reads them.
     */
    private static int lineW;
    private static int keyLW;
    private static int keyRW;

    static void state(GestureStatePacket msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Font f = mc.font;

        // Layout of the packed value: bits 0 to 2 chamber, bit 3 local turn, bit 4 flip still
        // available, bit 5 aiming at the other player, bits 6 to 8 event.
        int packed = msg.fade();
        armed = true;
        endMs = -1L;
        sent = false;
        // Three bits allow 0 to 7, so the value is capped to keep chambers() and 6 - shot in
        // range; a 7 becomes 5 and shows "1 chance sur 1".
        shot = Math.min(packed & 0b111, 5);        // plafonné à la dernière chambre
        myTurn = ((packed >>> 3) & 1) != 0;
        flipLeft = ((packed >>> 4) & 1) != 0;
        aimedOther = ((packed >>> 5) & 1) != 0;
        event = (packed >>> 6) & 0b111;
        // The start tick field carries the choice deadline in GestureClock ticks, and the role
        // field carries the opponent's name.
        deadline = msg.startTick();
        oppName = msg.role() == null ? "" : msg.role();

        String s = switch (event) {
            case EV_TURN -> myTurn ? "A toi !" : "A " + oppName;
            case EV_FIRE -> myTurn
                    ? (aimedOther ? "Tu vises " + oppName + "..." : "Tu te vises...")
                    : (aimedOther ? oppName + " te vise !" : oppName + " se vise...");
            case EV_CLIC -> myTurn ? "Clic ! A toi" : "Clic ! A " + oppName;
            // The local player loses when the shot landed on them: their own turn aiming at
            // themselves, or the opponent's turn aiming at them.
            case EV_BOUM -> myTurn != aimedOther ? "BOUM ! Perdu..." : "BOUM ! Gagne !";
            default -> myTurn ? "A toi !" : "A " + oppName;
        };
        // Pas de probabilité affichée au BOUM.
        line = event == EV_BOUM ? s : s + "  (1 chance sur " + (6 - shot) + ")";

        keyL = key(mc.options.keyLeft);
        keyR = key(mc.options.keyRight);
        lineW = f.width(line);
        keyLW = GestureUi.keycapW(f, keyL, true);
        keyRW = GestureUi.keycapW(f, keyR, true);
    }

    private static String key(KeyMapping k) {
        String s = k.isUnbound() ? "?" : k.getTranslatedKeyMessage().getString();
        // Labels longer than three characters are cut so they fit in a keycap.
        return s.length() > 3 ? s.substring(0, 3) : s;
    }

    static void clear() {
        armed = false;
        endMs = -1L;
        oppName = "";
    }

    private static boolean live() {
        // The prompt counts as live only while the local clip id starts with "canon_".
        return GestureClient.localClip().startsWith("canon_");
    }

    /** Vrai tant que le prompt est armé et que le clip canon joue : gauche/droite servent au choix. */
    static boolean ownsMoveKeys() {
        return armed && live();
    }

    // Lu dans le keymap vanilla : les touches et boutons reliés par le joueur passent aussi.
    @SubscribeEvent
    public static void onKey(InputEvent.Key e) {
        // Only initial presses count; repeats and releases are ignored.
        if (!armed || e.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.getInstance();
        // The left binding chooses "Sur moi" (no flip); the right binding chooses to flip.
        if (mc.options.keyLeft.matches(e.getKey(), e.getScanCode())) press(mc, false);
        else if (mc.options.keyRight.matches(e.getKey(), e.getScanCode())) press(mc, true);
    }

    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre e) {
        if (!armed || e.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.keyLeft.matchesMouse(e.getButton())) press(mc, false);
        else if (mc.options.keyRight.matchesMouse(e.getButton())) press(mc, true);
    }

    private static void press(Minecraft mc, boolean flip) {
        if (!live() || !choosing() || sent) return;
        if (flip && !flipLeft) return;         // retourner déjà utilisé
        // Nothing is sent while a screen is open or without a connection.
        if (mc.player == null || mc.screen != null || mc.getConnection() == null) return;

        // Set before sending so a second press cannot queue a duplicate request.
        sent = true;
        // The chamber goes in the upper bits and the flip flag in bit 0, so chamber 3 with a flip
        // gives 7.
        int value = shot << 1 | (flip ? 1 : 0);
        // 13 : choix ; chambre et sens dans la valeur
        PacketDistributor.sendToServer(new GestureRequestPacket(13, "", null, value, 0.0, 0.0, 0.0),
                new CustomPacketPayload[0]);
    }

    /** Fenêtre de décision : à moi, tour ou clic, à partir de 160 ticks avant l'échéance. */
    private static boolean choosing() {
        // The window opens 160 ticks (8 s at 20 ticks per second) before the deadline and stays
        // open after it; with a deadline of 1000 it opens at tick 840.
        return myTurn && (event == EV_TURN || event == EV_CLIC) && GestureClock.now() >= deadline - 160L;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        if (!armed) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            clear();
            return;
        }
        // Stays armed while the canon clip still plays; otherwise disarms and stamps the fade
        // start.
        if (live() && ClientGestures.isPlaying(mc.player)) return;   // le clip canon joue encore
        armed = false;
        endMs = GestureUi.ms();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post e) {
        // Draws only while armed or while a fade is still running.
        if (!armed && endMs < 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;

        float alpha = 1.0F;
        if (!armed) {
            long age = GestureUi.ms() - endMs;
            if (age >= FADE_MS) {
                endMs = -1L;
                return;
            }
            // At 100 ms into the fade, alpha is 1 - 100/400 = 0.75.
            alpha = 1.0F - age / (float) FADE_MS;
        }

        GuiGraphics g = e.getGuiGraphics();
        Font f = mc.font;
        int cx = g.guiWidth() / 2;
        int h = g.guiHeight();

        g.pose().pushPose();
        g.pose().translate(0, 0, 200);   // au-dessus du reste du HUD
        if (alpha < 1.0F) GestureUi.beginAlpha(g, alpha);
        boolean boum = event == EV_BOUM;

        // Gold for a shot that fired, green on the local turn, cream otherwise.
        QteUi.line(g, f, line, lineW, cx, h - 102, boum ? 0xFFF2C96A
                : myTurn ? 0xFF7FE0A0 : 0xFFF4ECD8);
        chambers(g, cx, h - 90, boum);
        // Key hints disappear once the choice is sent or outside the decision window.
        if (choosing() && !sent) keys(g, f, cx, h - 68);

        if (!boum && (event == EV_TURN || event == EV_CLIC)) {
            // Using the partial tick keeps the bar smooth between ticks; 80 ticks left fills half
            // the 160-tick bar, and the colour is picked from the seconds left.
            float left = (float) (deadline - GestureClock.at(e.getPartialTick().getGameTimeDeltaPartialTick(false)));
            GestureUi.bar(g, cx - 60, h - 53, 120, GestureUi.clamp01(left / 160.0F),
                    GestureUi.countdownCol(left / 20.0F));   // 160 ticks = 8 s
        }

        if (alpha < 1.0F) GestureUi.endAlpha(g);
        g.pose().popPose();
    }

    /** Le barillet : chambres passées à gauche, la courante en surbrillance, les restantes à droite. */
    private static void chambers(GuiGraphics g, int cx, int y, boolean boum) {
        int total = 6;
        // Six cells of 14 px with five 4 px gaps give 104 px, so drawing starts at cx - 52.
        int w = total * CELL + (total - 1) * GAP;
        int x = cx - w / 2;
        for (int i = 0; i < total; i++) {
            boolean cur = i == shot;
            GestureUi.plate(g, x, y, x + CELL, y + CELL, cur ? (boum ? 0xFFE06A50 : 0xFFE2B23A) : 0xFF523B2C);
            int col = i < shot ? 0xFF8C7E6A : cur ? (boum ? 0xFFE06A50 : 0xFFF2C96A) : 0xFFE0D4C0;
            // Past chambers use a larger inset, leaving a 4 px dot instead of 6 px.
            int inset = i < shot ? 5 : 4;
            g.fill(x + inset, y + inset, x + CELL - inset, y + CELL - inset, col);
            x += CELL + GAP;
        }
    }

    private static void keys(GuiGraphics g, Font f, int cx, int y) {
        String r = flipLeft ? FLIP : FLIP_USED;
        int gap = 14;                // écart entre les deux groupes touche + libellé
        // Total width of both key-and-label groups, used to centre the row and size its backing
        // plate.
        int w = keyLW + 4 + f.width(SELF) + gap + keyRW + 4 + f.width(r);
        int x = cx - w / 2;
        GestureUi.plate(g, x - 5, y - 4, x + w + 5, y + 12, 0xFF523B2C);

        GestureUi.keycap(g, f, x, y - 1, keyL, false, true);
        x += keyLW + 4;
        g.drawString(f, SELF, x, y, 0xFFF4ECD8, false);
        x += f.width(SELF) + gap;
        GestureUi.keycap(g, f, x, y - 1, keyR, false, true);
        // The flip label is greyed once the flip has been used.
        g.drawString(f, r, x + keyRW + 4, y, flipLeft ? 0xFFF4ECD8 : 0xFF8C7E6A, false);
    }
}
