package com.solvinix.client.aide;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solvinix.client.Hud;
import com.solvinix.client.help.AideCallScreen;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.network.AidePackets;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * État client de la page « Aide » : dernier état reçu et historique (staff).
 * Les actions repartent au server via {@link AidePackets.Action}.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class AideClient {

    /* Libellé commun de la page staff (page injectée via l'API). */
    public static final String LABEL = "\uD83D\uDD14 Appels";

    private AideClient() {}

    private static AidePackets.State state;
    private static long receivedAt;
    private static AidePackets.History history;
    /** Badges calculés à la réception : {@code onState} les calcule, les rendus ne font
     *  que lire ces scalaires. */
    private static int waitingCount;
    private static String badgeText = "";

    public static AidePackets.State state() { return state; }

    /** Âge de la dernière donnée reçue, en ms. */
    public static long since() {
        // Returns 0 until a state has arrived. The clamp keeps the age from going negative if the
        // system clock moves backwards.
        return state == null ? 0 : Math.max(0, System.currentTimeMillis() - receivedAt);
    }
    public static AidePackets.History history() { return history; }

    /** Réception d'un état serveur : mémorise, et réagit aux consignes d'écran. */
    public static void onState(AidePackets.State incoming) {
        state = incoming;
        receivedAt = System.currentTimeMillis();

        /* Calcul des badges en une fois ici : requêtes en attente non refusées par soi. */
        int n = 0;
        if (incoming.staff()) {
            // Only staff get a count. For other players the queue is ignored and the badge stays
            // at 0.
            for (AidePackets.Open o : incoming.queue()) if (!o.refusedByMe()) n++;
        }
        waitingCount = n;
        // The badge holds at most two characters: 12 waiting gives "9+", 3 gives "3".
        badgeText = n > 9 ? "9+" : String.valueOf(n);

        Minecraft mc = Minecraft.getInstance();
        // Code 1 only acts for staff, while code 2 opens the call screen for anyone. Any other
        // code leaves the current screen alone.
        if (incoming.open() == 1 && incoming.staff()) {
            /* Ouvre la page staff du panel directement ; un panel déjà ouvert n'est pas retouché. */
            if (!(mc.screen instanceof AideStaffScreen)) {
                AideStaffScreen.showView(0);
                Hud.openExtra(Hud.extraPage(LABEL));
            }
        } else if (incoming.open() == 2) {
            if (!(mc.screen instanceof AideCallScreen)) mc.setScreen(new AideCallScreen(null));
        }
    }

    public static void onHistory(AidePackets.History incoming) { history = incoming; }

    /* Les rendus lisent ces valeurs — jamais de boucle dans un rendu. */
    public static int waiting() { return waitingCount; }
    public static boolean hasRequest() { return state != null && state.request() != null; }
    public static boolean isStaff() { return state != null && state.staff(); }

    // ---- Actions ----

    public static void send(byte op, String name, String text, int page) {
        Minecraft mc = Minecraft.getInstance();
        // Without a connection, or if the server never registered the action channel, the action
        // is dropped silently.
        if (mc.getConnection() == null || !mc.getConnection().hasChannel(AidePackets.Action.TYPE)) return;
        PacketDistributor.sendToServer(
                new AidePackets.Action(op, name == null ? "" : name, text == null ? "" : text, Math.max(0, page)));
    }

    public static void sync() { send((byte) 0, "", "", 0); }
    public static void requestHistory(int page, String filter) {
        // The filter travels in the name field, and the text field stays empty.
        send((byte) 7, filter, "", page);
    }

    /** Pastille rouge (requêtes en attente, staff). Pose-matrice pour passer toujours devant
     *  le texte et l'ombre du bouton. Ne rend que les valeurs mémorisées.
     *  @param top haut de la pastille */
    public static void drawCount(GuiGraphics g, Font font,
                                 int right, int top) {
        if (waitingCount <= 0) return;
        // The pulse goes from 0 to 1 and back every 1600 ms: at 400 ms it is 1, at 1200 ms it is
        // 0.
        float pulse = (float) (0.5 + 0.5 * Math.sin((System.currentTimeMillis() % 1600) / 1600.0 * Math.PI * 2));
        // The badge is at least 9 px wide, matching its 9 px height, so a single digit still gets
        // a full badge. Wider text gets 2 px of padding on each side.
        int w = Math.max(9, font.width(badgeText) + 4);
        int x = right - w;
        PoseStack pose = g.pose();
        pose.pushPose();
        // The z offset stays inside push/pop, so it never leaks into later draws.
        pose.translate(0, 0, 200);
        g.fill(x - 1, top - 1, x + w + 1, top + 10, 0xFF1A0606);
        g.fill(x, top, x + w, top + 9, Hud.blend(0xFFB02A2A, 0xFFE04848, pulse));
        UiTheme.text(g, font, badgeText, x + (w - font.width(badgeText)) / 2 + 1, top + 1, 0xFFFFFFFF, false);
        pose.popPose();
    }

    /** Durée écoulée lisible (ex. 90 000 ms → « 1 min »). */
    public static String duration(long ms) {
        // Negative input yields "0 s". Division truncates, so 1999 ms gives "1 s".
        long s = Math.max(0, ms / 1000);
        if (s < 60) return s + " s";
        long m = s / 60;
        if (m < 60) return m + " min";
        // Minutes are padded to two digits: 3 900 000 ms is 65 min, shown as "1 h 05".
        return (m / 60) + " h " + String.format("%02d", m % 60);
    }

    /** File d'attente dans l'ordre d'envoi du paquet, vide sans état. */
    static List<AidePackets.Open> queue() {
        return state == null ? List.of() : state.queue();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Resetting everything here means the next session starts with no badge or queue, and
        // since() returns 0 again.
        state = null;
        history = null;
        waitingCount = 0;
        badgeText = "";
    }
}
