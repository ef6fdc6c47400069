/*
 * Holds the client's copy of its village's relations with other villages, pushed in by
 * setRelations and setInvite, and bumps rev on each change so readers can tell when to rebuild. A
 * pending invite is shown as a Popups card. prepare measures and truncates its text outside
 * rendering, drawFront records where the card and buttons were drawn, and onMouse hit-tests left
 * clicks in the chat screen against those positions. Both clicks and the local /ranksbourg
 * delegation command go through answer and then act, which sends through the installed Sender at
 * most once per second. Logging out clears the per-server state.
 */
package com.solvinix.client.town;

import com.mojang.brigadier.CommandDispatcher;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.client.hud.Popups;
import com.solvinix.client.theme.ThemeScope;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Cote client des relations entre villages : jauge de 5 coeurs, sceaux, et
 *  invitation recue affichee en carte du systeme Popups, repondue par clic ou
 *  par /ranksbourg delegation recevoir ou plustard. */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class TownRelationsClient {

    // Actions envoyees au serveur.
    public static final int INVITE = 0;
    /**
     * answer sends only ACCEPT or LATER.
     */
    public static final int ACCEPT = 1;
    public static final int LATER = 2;
    public static final int TOGGLE_OPEN = 3;

    private TownRelationsClient() {}

    /** Paliers de relation indexes par le nombre de coeurs (0 a 5), et points requis pour chacun. */
    static final String[] TIERS = {"Inconnus", "Connaissances", "Bons voisins", "Amis", "Grands amis", "Cites soeurs"};
    /**
     * Indexed like TIERS, so TIER_POINTS[h] is the point total that goes with h hearts.
     */
    static final int[] TIER_POINTS = {0, 10, 30, 70, 140, 250};
    static final int INVITE_HEARTS = 3;

    /** Etat de l'invitation avec un village vu d'ici. */
    public static final int INV_NONE = 0, INV_SENT = 1, INV_RECEIVED = 2, INV_ACCEPTED = 3;

    /** Une autre cite pour le client - bg/fg = couleurs du sceau de cette cite
     *  (hors 0..15 : repli calcule), nextAt = seuil pour le prochain coeur. */
    public record Rel(int bourgId, String name, String owner, int hearts, int points, int nextAt, long lastContact,
                      boolean canInvite, long inviteCooldownUntil, int inviteState, int bg, int fg) {}

    /** L'invitation recue. */
    public record Invite(int fromBourgId, int toBourgId, String name, String owner, String detail, long expiresAt) {}

    /** Emetteur reseau des actions. */
    public interface Sender { void send(int my, int other, int action); }

    /**
     * -1 means no village is known yet. Logging out restores it.
     */
    private static int myBourgId = -1;
    private static List<Rel> rels = List.of();
    /** Ouverture aux delegations ; openKnown une fois l'etat recu du serveur. */
    private static boolean open = true, openKnown;
    private static long lastDelegation;
    private static Invite invite;
    private static Sender sender;
    /**
     * Incremented by setRelations, setInvite and logout, so a reader that keeps the last rev it
     * saw can detect any update.
     */
    private static int rev;
    /** Limiteur client des actions : 1/s. */
    private static long lastActMs;

    public static void install(Sender s) { sender = s; }

    public static void setRelations(int myBourg, List<Rel> list, Boolean netOpen, long lastDelegationAt) {
        myBourgId = myBourg;
        // Keeps at most the first 32 entries and copies them into an immutable list, so later
        // changes to the caller's list are not seen here; a 40-entry list keeps entries 0 to 31.
        rels = list == null ? List.of() : List.copyOf(list.subList(0, Math.min(32, list.size())));
        // A null netOpen leaves both open and openKnown as they were.
        if (netOpen != null) { open = netOpen; openKnown = true; }
        // Negative timestamps are stored as 0.
        lastDelegation = Math.max(0, lastDelegationAt);
        rev++;
    }

    public static void setInvite(Invite inv) { invite = inv; rev++; }

    static int rev() { return rev; }
    static int myBourgId() { return myBourgId; }
    static List<Rel> relations() { return rels; }
    static boolean open() { return open; }
    static boolean openKnown() { return openKnown; }
    static long lastDelegation() { return lastDelegation; }

    static Invite invite() {
        Invite i = invite;
        // Expiry is checked lazily on each read. An expired invite is dropped here, so the card,
        // answer and the command all see none.
        if (i != null && System.currentTimeMillis() > i.expiresAt()) { invite = null; i = null; }
        return i;
    }

    /** Agit sur la relation - false si rien n'a ete envoye (limiteur, ou
     *  pas d'emetteur ni de connexion). */
    static boolean act(int my, int other, int action) {
        Minecraft mc = Minecraft.getInstance();
        if (sender != null && mc.getConnection() != null) {
            long now = System.currentTimeMillis();
            // A rejected call leaves lastActMs unchanged. Calls at 1000 and 1500 ms send once,
            // then one at 2000 ms sends again.
            if (now - lastActMs < 1000) return false;
            lastActMs = now;
            sender.send(my, other, action);
            return true;
        }
        // Reached only when there is no sender or no connection, not when the rate limit rejects a
        // call.
        if (mc.player != null) mc.player.displayClientMessage(Component.literal(
                "Les relations entre villages ne sont pas disponibles sur ce serveur.").withStyle(ChatFormatting.GRAY), false);
        return false;
    }

    /** Repond a l'invitation en attente (carte cliquee ou /ranksbourg delegation recevoir|plustard). */
    static void answer(boolean accept) {
        Invite i = invite();
        if (i == null) return;
        // The invite's target is this client's village, so toBourgId is passed as "my" and the
        // sending village as "other".
        act(i.toBourgId(), i.fromBourgId(), accept ? ACCEPT : LATER);
    }

    static String hearts(int h) {
        // Clamped to 0..5. For example, h=3 gives three filled and two empty hearts, and h=9 gives
        // five filled.
        int n = Math.max(0, Math.min(5, h));
        return "\u2665".repeat(n) + "\u2661".repeat(5 - n);
    }

    static String tier(int h) { return TIERS[Math.max(0, Math.min(5, h))]; }

    /** Couleurs du sceau de la cite : celles recues, sinon repli deterministe. */
    static int sealBg(Rel r) { int d = r.bg() >= 0 && r.bg() < 16 ? r.bg() : Math.floorMod(TownIds.mix(r.bourgId()), 16); return 0xFF000000 | (DyeColor.byId(d).getTextureDiffuseColor() & 0xFFFFFF); }
    /**
     * Like sealBg, an fg outside 0..15 falls back to a dye picked from the village id (mixed here
     * as id*31+7). floorMod keeps the index in 0..15 even for a negative mix. The alpha is forced
     * to opaque.
     */
    static int sealFg(Rel r) { int d = r.fg() >= 0 && r.fg() < 16 ? r.fg() : Math.floorMod(TownIds.mix(r.bourgId() * 31 + 7), 16); return 0xFF000000 | (DyeColor.byId(d).getTextureDiffuseColor() & 0xFFFFFF); }

    // --- Carte d'invitation + boutons (lignes preparees hors rendu) ---

    private static final int CARD_W = 196, CARD_MAX = 340, CARD_H = 44;
    /**
     * cardX of -1 means the card was not drawn this frame. prepare resets it and drawFront sets
     * it, so onMouse ignores clicks when no card is visible.
     */
    private static int cardX = -1, cardY;
    /**
     * Written by drawFront each frame and read by onMouse to hit-test the two buttons.
     */
    private static int acceptX, laterX, btnY, btnW = 60;
    /** Largeur adaptee a cette invitation (mesurage hors rendu de son nom/sous-titre). */
    private static int cardW = CARD_W, wantW = CARD_W;
    /**
     * Compared by reference, so any new Invite object triggers fresh text and measuring.
     */
    private static Invite cached;
    private static String line1 = "", line2 = "";
    private static String raw1 = "", raw2 = "";

    private static final Popups.Card CARD = new Popups.Card() {
        public boolean prepare(Minecraft mc, Font font) { return TownRelationsClient.prepare(mc, font); }
        public int width() { return cardW; }
        public int defaultX(int screenW) { return screenW - cardW - 6; }
        public int defaultY() { return 64; }
        public int height() { return CARD_H; }
        public void drawBack(GuiGraphics g, Font font, int x, int y) { CarnetUi.paper(g, x, y, x + cardW, y + CARD_H); }
        public void drawFront(GuiGraphics g, Font font, int x, int y) { TownRelationsClient.drawFront(g, font, x, y); }
    };

    static { Popups.registerCard(CARD); }

    private static boolean prepare(Minecraft mc, Font font) {
        // Reset before the early return so that a position from an earlier frame cannot accept
        // clicks.
        cardX = -1;
        Invite i = invite();
        if (i == null || mc.player == null) return false;
        boolean fresh = cached != i;
        if (fresh) {
            cached = i;
            String who = i.name() != null && !i.name().isEmpty() ? i.name() : "un village ami";
            raw1 = "Delegation de " + who;
            raw2 = i.detail() != null && !i.detail().isEmpty() ? i.detail()
                    : i.owner() != null && !i.owner().isEmpty() ? i.owner() + " propose une visite" : "propose une visite";
            // 26 px covers the 18 px text offset plus a right margin. Text 250 px wide asks for
            // 276, and the result is never below CARD_W.
            wantW = Math.max(CARD_W, Math.max(font.width(raw1), font.width(raw2)) + 26);
        }
        // Popups receives the minimum, desired and maximum widths and returns the width to use.
        int w = Popups.fitCardWidth(CARD_W, wantW, CARD_MAX);
        // Lines are truncated again only for a new invite or a changed width, which keeps font
        // work out of most frames.
        if (fresh || w != cardW) {
            cardW = w;
            line1 = fit(font, raw1, cardW - 26);
            line2 = fit(font, raw2, cardW - 26);
        }
        return true;
    }

    private static void drawFront(GuiGraphics g, Font font, int x, int y) {
        // Saved for onMouse, which needs the drawn position.
        cardX = x; cardY = y;
        // Petit sceau decoratif.
        g.fill(x + 6, y + 6, x + 14, y + 16, 0xFF7A3E1A);
        g.fill(x + 7, y + 7, x + 13, y + 12, 0xFFC9A227);
        CarnetUi.ink(g, font, line1, x + 18, y + 5, 0xFF7A3E1A);
        CarnetUi.ink(g, font, line2, x + 18, y + 15, 0xFF7A6650);
        // The 12 px buttons sit 4 px above the bottom edge: 44 - 16 = 28, and 28 + 12 = 40.
        btnY = y + CARD_H - 16;
        acceptX = x + 8;
        laterX = acceptX + btnW + 6;
        // The hint is shown outside chat because onMouse only reacts while a ChatScreen is open.
        boolean chat = Minecraft.getInstance().screen instanceof ChatScreen;
        button(g, font, acceptX, btnY, "Recevoir", 0xFF2E6B3A);
        button(g, font, laterX, btnY, "Plus tard", 0xFF6E6252);
        if (!chat) CarnetUi.ink(g, font, "T + clic", laterX + btnW + 8, btnY + 3, 0xFF7A6650);
    }

    private static void button(GuiGraphics g, Font font, int x, int y, String label, int color) {
        g.fill(x, y, x + btnW, y + 12, 0xFF3B2A1A);
        g.fill(x + 1, y + 1, x + btnW - 1, y + 11, color);
        int w = font.width(label);
        // Enabled only around this label's drawString and disabled straight after.
        ThemeScope.raw(true);
        g.drawString(font, label, x + (btnW - w) / 2, y + 2, 0xFFF2E6C8, false);
        ThemeScope.raw(false);
    }

    private static String fit(Font font, String s, int w) {
        // The width of "..." is reserved before cutting, so the result fits within w.
        return font.width(s) <= w ? s : font.plainSubstrByWidth(s, w - font.width("...")) + "...";
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onMouse(ScreenEvent.MouseButtonPressed.Pre event) {
        // Acts only on a left click while the chat screen is open and the card was drawn.
        if (cardX < 0 || !(event.getScreen() instanceof ChatScreen)) return;
        if (event.getButton() != 0) return;
        // Popups converts the mouse position into the coordinates used for acceptX, laterX and
        // btnY.
        double mx = Popups.cardX(CARD, event.getMouseX());
        double my = Popups.cardY(CARD, event.getMouseY());
        if (my < btnY || my > btnY + 12) return;
        // Cancelling stops the chat screen from also handling a click that hit a button.
        if (mx >= acceptX && mx <= acceptX + btnW) { answer(true); event.setCanceled(true); }
        else if (mx >= laterX && mx <= laterX + btnW) { answer(false); event.setCanceled(true); }
    }

    // --- Commande locale : /ranksbourg delegation recevoir|plustard ---

    @net.neoforged.bus.api.SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("ranksbourg")
                .then(Commands.literal("delegation")
                        .then(Commands.literal("recevoir").executes(ctx -> reply(ctx.getSource(), true)))
                        .then(Commands.literal("plustard").executes(ctx -> reply(ctx.getSource(), false)))));
    }

    private static int reply(CommandSourceStack src, boolean accept) {
        // Returns 0 with a failure message when nothing is pending or the invite has just expired.
        if (invite() == null) { src.sendFailure(Component.literal("Aucune delegation en attente.")); return 0; }
        answer(accept);
        return 1;
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // open keeps its last value, but openKnown is cleared until the next server state arrives.
        // The sender stays installed.
        myBourgId = -1; rels = List.of(); invite = null; openKnown = false; lastDelegation = 0; rev++;
    }
}
