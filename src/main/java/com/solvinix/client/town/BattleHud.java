/*
 * Builds the flag-battle popup card that the Popups system positions and draws, stacking an orders
 * section and a registration section when both apply. Each pass, prepare decides which sections
 * show from BattleClient's packet. refresh rebuilds the raw texts only when the countdown second
 * or BattleClient.rev() changes, and layout then sizes the card and truncates labels. drawFront
 * records where each section landed, and onMouse hit-tests left clicks against those positions
 * while chat is open. The client commands offer the same two actions without the card.
 */
package com.solvinix.client.town;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.client.hud.Popups;
import com.solvinix.client.theme.ThemeScope;
import com.solvinix.network.town.BourgBattlePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Carte de popup de la Bataille de Fanion.
 *
 * <p>Une SEULE carte : « Ordres » (phase ordres) et « Porte-étendard ? »
 * (inscription). Si les deux s'appliquent, on les empile dans la même carte.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class BattleHud {

    /**
     * Base card width; layout starts from it and only grows the card when texts or buttons need
     * more room.
     */
    private static final int W       = 204;
    /** Plafond du grandissement automatique (un camp au nom très long). */
    private static final int W_MAX   = 340;
    /**
     * Section heights; when both sections show they stack with a 4 px gap, so the total is 44 + 4
     * + 56 = 104.
     */
    private static final int H_ORD   = 44;
    private static final int H_JOIN  = 56;

    /** Boutons d'inscription. */
    private static final int BW      = 62;
    /**
     * Width of the "Plus tard" button, which is always right-aligned inside the card.
     */
    private static final int LATER_W = 54;

    /**
     * Recomputed by prepare on every pass and read by height, drawBack and drawFront.
     */
    private static boolean showOrders, showJoin;
    /**
     * Set by the "Plus tard" button; onPacket clears it as soon as a packet carries a war id other
     * than hiddenWar.
     */
    private static boolean joinHidden;
    /** Guerre pour laquelle « Plus tard » a été cliqué. */
    private static int hiddenWar = Integer.MIN_VALUE;

    /**
     * Truncated versions of the raw texts, produced by layout to fit the current card width.
     */
    private static String oTitle = "", oLine = "";
    private static String jLine2 = "", jLine3 = "";
    private static String bA = "", bD = "";
    // Textes BRUTS, avant troncature à la largeur de la carte.
    private static String rOTitle = "", rOLine = "", rJLine2 = "", rJLine3 = "", rA = "", rD = "";
    /**
     * refresh skips its rebuild unless the second or BattleClient.rev() differs from these; -1
     * forces a rebuild, and onPacket uses that to invalidate cachedRev.
     */
    private static int cachedSec = -1;
    private static int cachedRev = -1;
    /**
     * layoutKey packs the visible sections and the player's side, so layout can skip work when
     * nothing changed.
     */
    private static int  cardW   = W;
    private static int  layoutKey = -1;
    /**
     * A value of -1 in bDX or bAX means that button is hidden; -1 in ordX or joinX means the
     * section was not drawn, which keeps onMouse from reacting to it.
     */
    private static int  bDX = -1, bDW = BW, bAX = -1, bAW = BW, ordX = -1, ordY, joinX = -1, joinY, btnY2;

    private BattleHud() {}

    /**
     * Invalidates the text cache so the next prepare rebuilds everything from the new packet.
     */
    static void onPacket(BourgBattlePacket m) {
        cachedRev = -1;
        if (m.warId() != hiddenWar) joinHidden = false;
        // Le menu d'ordres n'a de sens QUE pendant la phase d'ordres : on le ferme sinon.
        Minecraft mc = Minecraft.getInstance();
        // The orders menu closes itself whenever the phase is not 1.
        if (mc.screen instanceof BattleOrdersScreen s && m.phase() != 1) s.onClose();
    }

    /**
     * Hides both sections and forgets their positions, so later clicks hit nothing until the card
     * is drawn again.
     */
    static void clear() {
        showJoin = false;
        showOrders = false;
        joinX = -1;
        ordX = -1;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof BattleOrdersScreen s) s.onClose();
    }

    /**
     * Orders are possible only in phase 1, in rounds 1 to 3, and for a player assigned to a side
     * (mySide nonzero).
     */
    static boolean canOrder(BourgBattlePacket m) {
        return m != null && m.phase() == 1
                && m.round() >= 1 && m.round() <= 3
                && m.mySide() != 0;
    }

    static boolean canJoin(BourgBattlePacket m) {
        // Returns false for an absent packet or an already registered player.
        if (m == null || m.registered()) return false;
        // Inscription ouverte en phase 0 et pendant la première manche d'ordres.
        boolean open = m.phase() == 0
                || (m.phase() == 1 && m.round() <= 1);
        if (!open) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        // The radius byte is read as unsigned, so a stored -56 becomes 200. The check is
        // horizontal only and compares squared distances: a player 30 and 40 blocks off the centre
        // is exactly 50 away, which is inside a radius of 50.
        double r = m.radius() & 0xFF;
        double dx = mc.player.getX() - BattleClient.cx, dz = mc.player.getZ() - BattleClient.cz;
        return dx * dx + dz * dz <= r * r;
    }

    static int secondsLeft(BourgBattlePacket m) {
        // Rounds up to whole seconds and never goes below zero. For example, 1500 ms left gives
        // (1500 + 999) / 1000 = 2 s, and an expired phase gives 0.
        return m == null ? 0 : (int) Math.max(0, (m.phaseEndsAt() - BattleClient.serverMs() + 999L) / 1000);
    }

    /**
     * Returns true only when the raw texts were rebuilt; prepare passes this flag to layout as
     * `changed`.
     */
    private static boolean refresh(BourgBattlePacket m) {
        int sec = secondsLeft(m);
        if (sec == cachedSec && cachedRev == BattleClient.rev()) return false;
        cachedSec = sec;
        cachedRev = BattleClient.rev();

        rOTitle = "Manche " + m.round() + " · Ordres · " + sec + " s";
        int mine = m.myOrder();
        // Only orders 1 to 3 index BattleClient.ORDER; any other value shows the prompt instead.
        rOLine = mine >= 1 && mine <= 3
                ? "Ton ordre : " + BattleClient.ORDER[mine] + " (modifiable)"
                : "Charge, Bouclier ou Flanc ?";

        rJLine2 = "Tiens le cercle du Fanion a la 3e manche";
        rJLine3 = "Proprietaire, allie appele ou Estime 250 · 1 par foyer";

        // Camp names are the raw labels for the two registration buttons.
        rA = BattleClient.name(m.attacker());
        rD = BattleClient.name(m.defender());
        return true;
    }

    /** La carte grandit à la largeur des textes ; les boutons se partagent UNE ligne
     *  toute largeur — ce qui évite le chevauchement sur un nom de camp long. */
    private static void layout(Font font, int side, boolean changed) {
        // Side occupies the bits above the two visibility bits, so side 2 with both sections gives
        // 3 | 8 = 11.
        int key = (showOrders ? 1 : 0) | (showJoin ? 2 : 0) | side << 2;
        // Camp 0 : les deux boutons ; 1 : attaquant seul ; 2 : défenseur seul.
        boolean both  = side == 0;
        boolean showD = both || side == 2;
        boolean showA = both || side == 1;

        // Natural button width is the label plus 8 px of padding, never less than BW; a hidden
        // button wants 0.
        int wantD = showD ? Math.max(BW, font.width(rD) + 8) : 0;
        int wantA = showA ? Math.max(BW, font.width(rA) + 8) : 0;

        int want = W;
        if (showOrders) want = Math.max(want, Math.max(font.width(rOTitle), font.width(rOLine)) + 26);
        if (showJoin) {
            want = Math.max(want, Math.max(font.width(rJLine2) + 26, font.width(rJLine3) + 12));
            // The button row needs 8 px margin + D + 4 px gap + A + 8 + LATER_W + 8.
            want = Math.max(want, 8 + wantD + (both ? 4 : 0) + wantA + 8 + LATER_W + 8);
        }
        // Popups.fitCardWidth turns the wanted width into the card width, given W and the W_MAX
        // ceiling.
        int w = Popups.fitCardWidth(W, want, W_MAX);
        // Re-truncation is skipped when the texts, sections, side and width are all unchanged.
        if (!changed && key == layoutKey && w == cardW) return;

        layoutKey = key;
        cardW = w;
        oTitle = fit(font, rOTitle, w - 26);
        oLine  = fit(font, rOLine,  w - 26);
        jLine2 = fit(font, rJLine2, w - 26);
        jLine3 = fit(font, rJLine3, w - 12);

        // Les boutons se PARTAGENT une ligne toute largeur. S'ils tiennent à leur
        // largeur NATURELLE, ils ne grandissent pas pour autant.
        int room = Math.max(2, w - 8 - (both ? 4 : 0) - 8 - LATER_W - 8);
        // Example at w = 340: room is 258 and half is 129. With wantD 62 and wantA 300, the sum
        // 362 overflows, but D fits in half, so D keeps 62 and A takes 196.
        if (both) {
            int half = room / 2;
            if (wantD + wantA <= room) {
                bDW = wantD;
                bAW = wantA;
            } else if (wantD <= half) {
                // Le court garde son étroit, le long prend TOUT le reste.
                bDW = wantD;
                bAW = room - wantD;
            } else if (wantA <= half) {
                bAW = wantA;
                bDW = room - wantA;
            } else {
                bDW = half;
                bAW = room - half;
            }
        } else {
            // A single button keeps its natural width but is capped at room.
            bDW = Math.min(wantD, room);
            bAW = Math.min(wantA, room);
        }

        // D sits at the left margin; A follows it after a 4 px gap, or takes the margin when D is
        // hidden.
        bDX = showD ? 8 : -1;
        bAX = showA ? (showD ? 8 + bDW + 4 : 8) : -1;

        // Le libellé tronque à la largeur du bouton, jamais au nom entier.
        bD = fit(font, rD, bDW - 6);
        bA = fit(font, rA, bAW - 6);
    }

    // -------------------------------------------------------------------------
    /** Carte enregistrée auprès de {@link Popups}. */
    private static final Popups.Card CARD = new Popups.Card() {
        @Override public boolean prepare(Minecraft mc, Font font) { return BattleHud.prepare(mc, font); }
        @Override public int width() { return cardW; }
        // Anchors the card 6 px from the right edge of the screen.
        @Override public int defaultX(int screenW) { return screenW - cardW - 6; }
        @Override public int defaultY() { return 112; }
        // Must match the stacking in drawBack and drawFront, including the 4 px gap.
        @Override public int height() {
            return (showOrders ? H_ORD : 0) + (showOrders && showJoin ? 4 : 0) + (showJoin ? H_JOIN : 0);
        }
        @Override public void drawBack(GuiGraphics g, Font font, int x, int y) { BattleHud.drawBack(g, x, y); }
        @Override public void drawFront(GuiGraphics g, Font font, int x, int y) { BattleHud.drawFront(g, font, x, y); }
    };

    static { Popups.registerCard(CARD); }

    /**
     * Positions are reset first, so a card that does not draw on this pass cannot take clicks at
     * its old place.
     */
    private static boolean prepare(Minecraft mc, Font font) {
        joinX = -1;
        ordX = -1;
        showJoin = false;
        showOrders = false;
        BourgBattlePacket m = BattleClient.packet();
        // The card hides while the orders menu is open, so the menu and its shortcut are never
        // shown together.
        if (m == null || mc.player == null || mc.screen instanceof BattleOrdersScreen) return false;
        showOrders = canOrder(m);
        showJoin   = !joinHidden && canJoin(m);
        if (!showOrders && !showJoin) return false;
        // refresh must run before layout, because layout measures the raw texts it produces.
        layout(font, m.mySide(), refresh(m));
        return true;
    }

    /**
     * Steps down by H_ORD + 4 exactly as height() counts, so the papers line up with the front.
     */
    private static void drawBack(GuiGraphics g, int x, int y) {
        if (showOrders) {
            CarnetUi.paper(g, x, y, x + cardW, y + H_ORD);
            y += H_ORD + 4;
        }
        if (showJoin) CarnetUi.paper(g, x, y, x + cardW, y + H_JOIN);
    }

    private static void drawFront(GuiGraphics g, Font font, int x, int y) {
        BourgBattlePacket m = BattleClient.packet();
        if (m == null) return;
        // The card is clickable only while chat is open; otherwise it shows a hint about that
        // shortcut instead.
        boolean chat = Minecraft.getInstance().screen instanceof ChatScreen;

        if (showOrders) {
            ordX = x;
            ordY = y;
            seal(g, x + 5, y + 5, BattleClient.colA1, BattleClient.colD1);
            CarnetUi.ink(g, font, oTitle, x + 20, y + 5, 0xFF7A3E1A);
            CarnetUi.ink(g, font, oLine, x + 20, y + 5 + 10, 0xFF7A6650);
            button(g, font, x + 8, y + H_ORD - 16, "Choisir", 0xFF8E2A22);
            // Chat fermé, on rappelle le raccourci qui rend la carte cliquable.
            if (!chat) CarnetUi.ink(g, font, "T + clic", x + 8 + BW + 8, y + H_ORD - 13, 0xFF7A6650);
            y += H_ORD + 4;
        }

        if (showJoin) {
            joinX = x;
            joinY = y;
            seal(g, x + 5, y + 5, BattleClient.colD1, BattleClient.colD2);
            CarnetUi.ink(g, font, "Porte-etendard ?", x + 20, y + 5, 0xFF7A3E1A);
            CarnetUi.ink(g, font, jLine2, x + 20, y + 15, 0xFF7A6650);
            CarnetUi.ink(g, font, jLine3, x + 6, y + 26, 0xFF7A6650);
            // Shared y of the whole button row; onMouse uses it for a 12 px hit band.
            btnY2 = y + H_JOIN - 16;
            // Tronqués à la largeur partagée (jamais au nom entier du camp).
            if (bDX >= 0) button(g, font, x + bDX, btnY2, bDW, bD, BattleClient.colD1);
            if (bAX >= 0) button(g, font, x + bAX, btnY2, bAW, bA, BattleClient.colA1);

            // « Plus tard » se cale à la droite quelle que soit la largeur de la carte.
            button(g, font, x + cardW - 8 - LATER_W, btnY2, LATER_W, "Plus tard", 0xFF6E6252);
        }
    }

    /** Couleurs du mini-sceau, passées à {@link DiplomacyClient#drawSeal}. */
    private static final int[] SEAL = new int[2];

    /**
     * Reuses the SEAL array instead of allocating one per call.
     */
    private static void seal(GuiGraphics g, int x, int y, int a, int b) {
        SEAL[0] = a;
        SEAL[1] = b;
        DiplomacyClient.drawSeal(g, SEAL, x - 1, y - 1, 0f);
    }

    /** Bouton : corps de couleur dans un cadre d'encre, libellé centré sans ombre. */
    private static void button(GuiGraphics g, Font font, int x, int y, String label, int color) {
        // Uses the default button width BW.
        button(g, font, x, y, BW, label, color);
    }

    private static void button(GuiGraphics g, Font font, int x, int y, int w, String label,
                               int color) {
        // The button is 12 px high: a dark frame, with the body inset by 1 px and forced opaque by
        // OR-ing in full alpha.
        g.fill(x, y, x + w, y + 12, 0xFF3B2A1A);
        g.fill(x + 1, y + 1, x + w - 1, y + 11, 0xFF000000 | color);
        int lw = font.width(label);
        // Must be switched back off after drawing, or later text would also skip the theme tint.
        ThemeScope.raw(true);   // libellé hors teinte de thème
        // Centring example: a 40 px label on a 62 px button starts at x + 11.
        g.drawString(font, label, x + (w - lw) / 2, y + 2, 0xFFF2E6C8, false);
        ThemeScope.raw(false);
    }

    private static String fit(Font font, String s, int w) {
        // Text that overflows is cut to w minus the ellipsis width and then given "...", so the
        // result still fits w.
        return font.width(s) <= w ? s : font.plainSubstrByWidth(s, w - font.width("...")) + "...";
    }

    // -------------------------------------------------------------------------
    @SubscribeEvent
    public static void onMouse(ScreenEvent.MouseButtonPressed.Pre event) {
        // Nothing was drawn, so there is nothing to hit.
        if (ordX < 0 && joinX < 0) return;
        // Cliquables SEULEMENT chat ouvert, clic gauche.
        if (!(event.getScreen() instanceof ChatScreen) || event.getButton() != 0) return;
        // The mouse is mapped through Popups so it can be compared with the positions drawFront
        // recorded.
        double mx = Popups.cardX(CARD, event.getMouseX());
        double my = Popups.cardY(CARD, event.getMouseY());
        BourgBattlePacket m = BattleClient.packet();
        if (m == null) return;

        // Bouton « Choisir ».
        if (ordX >= 0 && my >= ordY + H_ORD - 16 && my <= ordY + H_ORD - 4
                && mx >= ordX + 8 && mx <= ordX + 8 + BW) {
            openOrders();
            event.setCanceled(true);
            return;
        }
        // Below here only the registration button row can match.
        if (joinX < 0 || my < btnY2 || my > btnY2 + 12) return;

        // The defender button registers for side 2 and the attacker button for side 1, matching
        // the side numbering used in layout.
        if (bDX >= 0 && mx >= joinX + bDX && mx <= joinX + bDX + bDW) join(2);
        else if (bAX >= 0 && mx >= joinX + bAX && mx <= joinX + bAX + bAW) join(1);
        // « Plus tard » : masque l'inscription pour cette guerre.
        else if (mx >= joinX + cardW - 8 - LATER_W && mx <= joinX + cardW - 8) {
            joinHidden = true;
            // Remembering the war lets onPacket show registration again once a different war
            // arrives.
            hiddenWar = m.warId();
        } else return;
        // Cancels only real hits, so the chat screen still receives clicks elsewhere.
        event.setCanceled(true);
    }

    private static void join(int side) {
        // Message code 2 is registration; the orders menu sends code 1.
        BattleClient.send((byte) 2, (byte) side);
    }

    static void openOrders() {
        Minecraft mc = Minecraft.getInstance();
        // Checks canOrder again, since this can run later through Minecraft.tell, when the phase
        // may have moved on.
        if (canOrder(BattleClient.packet())) mc.setScreen(new BattleOrdersScreen());
    }

    /** Commandes client /ranksbourg bataille ordres | rejoindre. */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("ranksbourg")
                .then(Commands.literal("bataille")
                        .then(Commands.literal("ordres").executes(ctx -> {
                            if (!canOrder(BattleClient.packet())) {
                                ctx.getSource().sendFailure(Component.literal(
                                        "Pas d'ordres a donner maintenant."));
                                return 0;
                            }
                            // Opening is queued with Minecraft.tell rather than done inside the
                            // command's execution.
                            Minecraft.getInstance().tell(BattleHud::openOrders);
                            return 1;
                        }))
                        .then(Commands.literal("rejoindre")
                                .then(Commands.argument("camp", IntegerArgumentType.integer(1, 2))
                                        .executes(ctx -> {
                                            if (!canJoin(BattleClient.packet())) {
                                                ctx.getSource().sendFailure(Component.literal(
                                                        "Inscription fermee (avant la 1re manche, dans la zone)."));
                                                return 0;
                                            }
                                            join(IntegerArgumentType.getInteger(ctx, "camp"));
                                            return 1;
                                        })))));
    }
}
