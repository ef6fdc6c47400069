package com.solvinix.client.chapter;

import com.solvinix.chapter.ChapterBadges;
import com.solvinix.client.BadgeIcons;
import com.solvinix.client.carnet.StampRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Wiring cote client des chapitres : nettoyage a la deconnexion et
 * enregistrement des <b>medailles</b> de chapitre dans {@link BadgeIcons}.
 *
 * <p>La medaille est rendue en vectoriel (dessin de tampon + cartouche a
 * chiffre romain). La pile de matrices reste equilibree.</p>
 *
 * <p>Abonnements sur le bus MOD.</p>
 */
@EventBusSubscriber(modid = "ranks", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ChapterClientSetup {
    private ChapterClientSetup() {}

    // Palette des medailles.
    private static final int INK = 0x7A3E1A;
    private static final int NUMERAL_ON = 0xFF3B2A1A;
    private static final int NUMERAL_OFF = 0xFF6E7787;

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The work runs on the main thread after parallel setup, so listener and badge
        // registration do not race other mods.
        event.enqueueWork(() -> {
            // Nettoyage a la deconnexion (bus global : pose via addListener).
            NeoForge.EVENT_BUS.addListener(
                    (ClientPlayerNetworkEvent.LoggingOut e) -> ChapterClient.clear());
            for (int n = 1; n <= 9; n++) {
                // Copy of the loop variable for the lambda, so each of badges 1 to 9 draws its own
                // number.
                final int number = n;
                BadgeIcons.registerCustom(ChapterBadges.id(n),
                        (g, id, x, y, size, earned) -> drawMedal(g, number, earned, x, y, size));
            }
        });
    }

    /**
     * Medaille vectorielle de chapitre : dessin de tampon si acquise, creux
     * sinon, et cartouche au numeral romain a partir de 16 px.
     */
    public static boolean drawMedal(GuiGraphics g, int number, boolean earned, int x, int y, int size) {
        float cx = x + size / 2f;
        float cy = y + size / 2f;
        if (earned) {
            // The long argument differs per chapter and is fixed for a given number, so a medal
            // looks the same every frame.
            StampRenderer.drawDesign(g, 50345L + number, "etoile", "ruine", INK,
                    true, null, null, cx, cy, 48, size * 0.9f, false);
        } else {
            StampRenderer.drawEmpty(g, 6, cx, cy, 48, size * 0.9f, NUMERAL_OFF);
        }
        if (size >= 16) { // pas de cartouche en petite taille
            var font = Minecraft.getInstance().font;
            String s = ChapterBadges.roman(number);
            int w = font.width(s);
            g.pose().pushPose();
            // Raised on z so the cartouche covers the stamp. The push/pop pair keeps the matrix
            // stack balanced.
            g.pose().translate(0, 0, 50);
            // The left half uses w/2 and the right half (w+1)/2, so odd widths are not lost. For
            // w=7 the box spans cx-5 to cx+6, 11 px wide with the 2 px margins.
            g.fill((int) cx - w / 2 - 2, (int) cy - 5, (int) cx + (w + 1) / 2 + 2, (int) cy + 5,
                    earned ? 0xFFEFE4C9 : 0xFF161A22);
            g.drawString(font, s, (int) cx - w / 2, (int) cy - 4,
                    earned ? NUMERAL_ON : NUMERAL_OFF, false);
            g.pose().popPose();
        }
        return true;
    }
}
