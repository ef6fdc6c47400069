package com.solvinix.client.live;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvinix.Ranks;
import com.solvinix.client.HudGuide;
import com.solvinix.client.Ui;
import com.solvinix.client.WarpImages;
import com.solvinix.client.hud.Compass;
import com.solvinix.client.ritual.RdvClient;
import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.network.EventLiveActionPacket;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Miroir client de l'état événementiel envoyé par le serveur, et la bande du
 * HUD affichée tant que le joueur est dans un évènement.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class EventLiveClient {

    private EventLiveClient() {}

    /** Dernier état reçu du serveur, avec l'âge pour interpoler les chronos. */
    private static JsonObject state = new JsonObject();
    private static long receivedAt;
    /** Version pour que les écrans ne reconstruisent leurs lignes que sur changement. */
    private static int version;

    /** Reçoit un paquet {live|photo|stashView} et met à jour l'état. */
    public static void receive(String json, byte[] data) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            // Image de warp : `photo` est l'id, le paquet porte les octets.
            if (o.has("photo")) {
                if (data != null && data.length > 0)
                    WarpImages.receive(UUID.fromString(o.get("photo").getAsString()), data);
                return;
            }
            // Only bumps version. State and receivedAt are kept, so countdowns keep running.
            if (o.has("stashView")) {
                stashView = o.getAsJsonObject("stashView");
                version++;
                return;
            }
            // A full state replaces the previous one. age() restarts at 0, and MASKED is rebuilt
            // from scratch, so a missing "masked" key means nobody is masked.
            state = o;
            receivedAt = System.currentTimeMillis();
            version++;
            MASKED.clear();
            if (o.has("masked"))
                for (JsonElement el : o.getAsJsonArray("masked"))
                    MASKED.add(UUID.fromString(el.getAsString()));
        } catch (Exception e) {
            // Any malformed payload is logged at debug level and dropped without reaching the
            // caller.
            Ranks.LOGGER.debug("[events] bad live sync", e);
        }
    }

    /** Joueurs masqués, d'après le dernier état reçu. */
    private static final Set<UUID> MASKED = new HashSet<>();

    public static boolean masked(UUID player) {
        // A null player is never masked.
        return player != null && !MASKED.isEmpty() && MASKED.contains(player);
    }

    public static int version() { return version; }

    /** Secondes écoulées depuis la réception, pour les rendus qui décomptent. */
    public static long age() { return (System.currentTimeMillis() - receivedAt) / 1000L; }

    public static JsonObject state() { return state; }

    public static JsonArray invites() {
        // With no "invites" key, each call returns a new empty array that is not stored in the
        // state.
        return state.has("invites") ? state.getAsJsonArray("invites") : new JsonArray();
    }

    public static JsonObject in() {
        // Null when absent or not an object. onGui then hides the band.
        return state.has("in") && state.get("in").isJsonObject() ? state.getAsJsonObject("in") : null;
    }

    public static JsonObject staff() {
        return state.has("staff") && state.get("staff").isJsonObject() ? state.getAsJsonObject("staff") : null;
    }

    public static int consigne() { return state.has("consigne") ? state.get("consigne").getAsInt() : 0; }

    /** Invitations à confirmer ou dont le délai, décompté localement, n'est pas écoulé. */
    public static int freshInvites() {
        JsonArray a = invites();
        int n = 0;
        for (int i = 0; i < a.size(); i++) {
            JsonObject o = a.get(i).isJsonObject() ? a.get(i).getAsJsonObject() : null;
            if (o == null) continue;
            // The remaining delay is the server's "left" minus local age. With left 30 and age 12,
            // 18 s remain and it counts; at age 30 it stops counting. Without "left", an invite
            // counts only if it asks for confirmation.
            long left = o.has("left") ? o.get("left").getAsLong() - age() : -1;
            boolean confirm = o.has("confirm") && o.get("confirm").getAsBoolean();
            if (confirm || (o.has("left") && o.get("left").getAsLong() >= 0 && left > 0)) n++;
        }
        return n;
    }

    /** Nombre total d'invitations reçues. */
    public static int inviteCount() { return invites().size(); }

    public static int soon() { return state.has("soon") ? state.get("soon").getAsInt() : 0; }

    /** Titre du prochain évènement, choisi côté serveur. */
    public static String soonTitle() { return str(state, "soonTitle"); }

    /** Vue coffre en lecture seule. */
    private static JsonObject stashView;
    public static JsonObject stashView() { return stashView; }

    /** Envoie une action au serveur. */
    public static void send(String action, JsonObject args, byte[] data) {
        // The packet never carries null: missing args become "{}" and missing data an empty array.
        PacketDistributor.sendToServer(
                new EventLiveActionPacket(action, args == null ? "{}" : args.toString(),
                        data == null ? new byte[0] : data));
    }

    /** Cible jointe aux commandes envoyées par {@link #cmd}. */
    public static String focus = "";

    /** Envoie une sous-commande au serveur, avec la cible courante si elle est posée. */
    public static void cmd(String sub) {
        JsonObject a = new JsonObject();
        a.addProperty("c", sub);
        // With no focus set, the "s" key is left out entirely.
        if (focus != null && !focus.isEmpty()) a.addProperty("s", focus);
        send("cmd", a, null);
    }

    /** Demande une photo de warp au serveur. */
    public static void requestPhoto(String warpId) {
        if (warpId == null || warpId.isEmpty()) return;
        JsonObject a = new JsonObject();
        a.addProperty("warpId", warpId);
        send("photoGet", a, null);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Version is bumped so open screens rebuild from the empty state. receivedAt is left as it
        // was.
        state = new JsonObject();
        stashView = null;
        HudGuide.clear();
        RdvClient.clear();
        MASKED.clear();
        version++;
    }

    // ---- Bande du HUD, affichée tant que le joueur est dans un évènement ----

    /** Bas de la bande, pour ce qui se range dessous. */
    private static int bandBottom;
    /** Bord gauche de la bande. */
    private static int bandLeft;

    /** Bas de la bande (0 si elle ne s'affiche pas). */
    public static int bandBottom() { return bandBottom; }
    /** Bord gauche de la bande (0 si elle ne s'affiche pas). */
    public static int bandLeft() { return bandLeft; }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post e) {
        // Reset on every frame, so readers get 0 whenever the band is not drawn, including on the
        // early return below.
        bandBottom = 0;
        bandLeft = 0;
        Minecraft mc = Minecraft.getInstance();
        JsonObject in = in();
        // Hidden outside an event, with the GUI hidden, without a player, or while any screen is
        // open.
        if (in == null || mc.options.hideGui || mc.player == null || mc.screen != null) return;
        GuiGraphics g = e.getGuiGraphics();
        Font font = mc.font;
        UiTheme t = Themes.current();
        String title = "\u2691 " + str(in, "title");
        boolean asked = in.has("asked") && in.get("asked").getAsBoolean();
        String info;
        if (asked) {
            // Requires "askedAgo" when "asked" is true. The server's value plus local age: 65 + 10
            // gives 75, shown as "1:15".
            long ago = in.get("askedAgo").getAsLong() + age();
            info = "\u23F3 demande de sortie envoyee \u00B7 " + (ago / 60) + ":"
                    + String.format("%02d", ago % 60);
        } else {
            // Requires "count" and "aside" when "asked" is false; a missing key throws during
            // rendering.
            info = in.get("count").getAsInt() + " joueurs"
                    + (in.get("aside").getAsBoolean() ? " \u00B7 \uD83D\uDCE6 de cote" : "")
                    + (str(in, "team").isEmpty() ? "" : " \u00B7 " + str(in, "team"));
        }
        int sw = g.guiWidth();
        int maxW = sw - 8;
        // La bande s'élargit pour contenir titre et info, sans dépasser l'écran ;
        // au-delà, le texte est coupé.
        int w = Math.min(maxW, Math.max(200, font.width(title) + font.width(info) + 30));
        if (font.width(title) + font.width(info) + 30 > w) {
            int room = w - 30 - font.width(info);
            // After cutting the info to max(40, w-90), room is recomputed. It can still fall below
            // 60, and then the title is cut harder.
            if (room < 60) { // trop peu de place pour le titre : l'info est coupée aussi
                info = Ui.ellipsize(font, info, Math.max(40, w - 30 - 60));
                room = w - 30 - font.width(info);
            }
            title = Ui.ellipsize(font, title, room);
        }
        int x = sw / 2 - w / 2;
        // Sous la boussole quand elle est affichée.
        int y = Math.max(24, Compass.bandBottom() + 3);
        Ui.hudOnTop(g);
        t.toastPlate(g, x, y, w, 16);
        // The plate is 16 tall and the hint line sits at y+19, so y+28 also covers the hint.
        bandBottom = y + 28;
        g.fill(x + 2, y + 2, x + 4, y + 13, 0xFFFF9A3C);
        UiTheme.text(g, font, title, x + 8, y + 4, t.toastAccent(0xFFFFB46A), t.plateShadow());
        UiTheme.text(g, font, info, x + w - 6 - font.width(info), y + 4,
                asked ? t.toastAccent(0xFFFFC040) : t.toastText(), t.plateShadow());
        String k = asked ? "[R] \u2691 En direct \u203A Annuler la demande"
                : in.has("free") && in.get("free").getAsBoolean()
                        ? "[R] \u2691 En direct \u203A Partir"
                        : "[R] \u2691 En direct \u203A Demander a partir";
        // Bounded by the screen rather than the plate, so the hint can be wider than the plate.
        k = Ui.ellipsize(font, k, maxW);
        g.drawString(font, k, sw / 2 - font.width(k) / 2, y + 19, 0xFFE8DCC4, true);
        // Le bord gauche tient compte de la ligne d'aide, qui peut déborder la plaque.
        bandLeft = Math.min(x, sw / 2 - font.width(k) / 2);
    }

    static String str(JsonObject o, String k) {
        // Returns "" for a missing key, JSON null, an object or an array.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }
}
