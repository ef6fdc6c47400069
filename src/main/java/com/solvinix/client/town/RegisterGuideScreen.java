/*
 * Opens the construction guide sheet as a screen of its own, and registers the client commands
 * that request it. The commands only store a pending request and a two-tick delay in static
 * fields; the client tick handler then opens either this screen for a category id or a
 * BourgGuideScreen with the value 10. Each frame, render feeds the panel through a shared
 * RegisterKit, whose hit zones mouseClicked then queries. Logout drops any pending request and
 * clears both sheets' cached data.
 */
package com.solvinix.client.town;

import com.solvinix.client.carnet.CarnetUi;
import com.solvinix.town.BuildGuide;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Ecran autonome du Guide de construction : la feuille {@link RegisterGuide}
 * ouverte sans le registre derriere.
 *
 * Se ferme par Echap, par le bouton de fermeture ou par un clic hors de la
 * feuille.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class RegisterGuideScreen extends Screen {

    private final RegisterKit kit = new RegisterKit();
    private final RegisterGuide panel = new RegisterGuide();

    private RegisterGuideScreen(int cat) {
        super(Component.literal("Comment construire"));
        panel.open(cat, false);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // kit.begin comes before panel.render and the tooltip after it, so kit.tip and the zones
        // read by mouseClicked come from the panel just painted.
        kit.begin(font, mx, my);
        panel.render(g, kit, width, height);
        CarnetUi.tip(g, font, mx, my, width, kit.tip, null);
        // La feuille s'est refermee : clore l'ecran plutot que laisser une
        // fenetre vide.
        if (!panel.isOpen()) onClose();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        int i = kit.find(mx, my);
        // Since && binds tighter than ||, the screen closes on a click over a zone with action 51,
        // or on any click outside the panel.
        if (i >= 0 && kit.act[i] == 51 || !panel.inside(mx, my)) {
            onClose();
            return true;
        }
        // Clicks inside the panel that hit no closing zone are still consumed and not passed on.
        return true;
    }

    // ---------------- Lancement (commandes) ----------------

    // Les commandes ne font que programmer l'ouverture ; l'ecran s'ouvre
    // quelques ticks plus tard depuis le tick client ci-dessous.
    private static int pending = -1;
    private static int delay;
    private static boolean pendingGrow;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        // The grow request is checked first; with delay 2, the first tick lowers it to 1 and the
        // second tick reaches 0 and opens the screen.
        if (pendingGrow && --delay <= 0) {
            pendingGrow = false;
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) mc.setScreen(new BourgGuideScreen(null, 10));
            return;
        }
        // While pending is -1, short-circuiting leaves delay untouched, so nothing counts down
        // when no request is queued.
        if (pending < 0 || --delay > 0) return;
        int cat = pending;
        // The request is cleared before the player check, so if there is no player it is dropped
        // rather than retried.
        pending = -1;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.setScreen(new RegisterGuideScreen(cat));
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent e) { register(e.getDispatcher()); }

    // Commandes client sous "ranksbourg" : "guide <demande>" ouvre le guide de
    // la categorie demandee, "grandir" ouvre le guide "Faire grandir".
    private static void register(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> d) {
        d.register(Commands.literal("ranksbourg")
                .then(Commands.literal("guide").then(Commands.argument("demande",
                        com.mojang.brigadier.arguments.StringArgumentType.word())
                        .executes(c -> {
                            BuildGuide.Entry cat = BuildGuide.byKey(
                                    com.mojang.brigadier.arguments.StringArgumentType.getString(c, "demande"));
                            // An unknown key queues nothing and reports failure with result 0.
                            if (cat == null) {
                                c.getSource().sendFailure(Component.literal(
                                        "Guide inconnu (version differente du serveur ?)."));
                                return 0;
                            }
                            pending = cat.id();
                            delay = 2;
                            return 1;
                        }))));
        d.register(Commands.literal("ranksbourg")
                .then(Commands.literal("grandir").executes(c -> {
                    pendingGrow = true;
                    // Clearing pending means a guide request queued just before is discarded in
                    // favour of the grow request.
                    pending = -1;
                    delay = 2;
                    return 1;
                })));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        RegisterGuide.clear();
        RegisterGrow.clear();
        pending = -1;
        pendingGrow = false;
    }
}
