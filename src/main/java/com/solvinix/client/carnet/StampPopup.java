package com.solvinix.client.carnet;

import com.solvinix.client.TravelLogClient;
import com.solvinix.client.hud.Popups;
import com.solvinix.network.TravelLogSyncPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Arrival of a stamp: a popup toast (shown through {@link Popups#custom})
 * whose icon block is the tinted stamp itself.
 *
 * The landing: the stamp hovers enlarged above its pad, comes down, lands
 * with a thud and a short shake, and ink splashes fly out around it and fade.
 * The whole animation is driven by the painter's age argument.
 *
 * The sound: BOOK_PUT, played once on landing.
 *
 * All the colors pass through {@link TravelLogClient#inkColor}.
 */
public final class StampPopup {

    /** Age (ticks) at which the stamp starts coming down. */
    private static final float HOVER = 4f;
    /** Age at which it lands. */
    private static final float SLAM = 8f;
    /** End of the ink splash (after that: stillness). */
    private static final float SPLASH_END = 18f;
    private static final int SPLASHES = 7;
    private static final boolean CLIENT_THUD = true;

    private StampPopup() {}

    private static final class Data {
        final TravelLogSyncPacket.StampView stamp;
        final int ink; // opaque
        final float[] ang = new float[SPLASHES];
        final float[] dist = new float[SPLASHES];
        final int[] size = new int[SPLASHES];
        boolean thumped;

        Data(TravelLogSyncPacket.StampView s) {
            stamp = s;
            // The alpha is forced to full here, so the splash code can swap in its own alpha over
            // the RGB.
            ink = 0xFF000000 | TravelLogClient.inkColor(s);
            // splash geometry seeded by the place: the same scatter every time
            long h = StampRenderer.mix64(StampRenderer.seedOf(s.placeId()) ^ 0x7A3BL);
            for (int i = 0; i < SPLASHES; i++) {
                h = StampRenderer.mix64(h);
                // evenly spread angles (2π / 7 apart) with some jitter
                ang[i] = (float) (i * 0.8975979010256552 + (((h & 0xFF) / 255f) - 0.5f) * 0.7f);
                // The splash distance runs from 11 to 16 px from the centre.
                dist[i] = 11f + (((h >>> 8) & 0xFF) / 255f) * 5f;
                // A drop is 2 px when two hash bits are both zero, about one in four.
                size[i] = ((h >>> 16) & 3) == 0 ? 2 : 1; // few big drops, mostly dots
            }
        }
    }

    // One static painter for every arrival (the stamp's Data comes in as the
    // data argument).
    private static final Popups.IconPainter PAINTER = StampPopup::paint;

    /** Shows the arrival popup for a stamp. */
    public static void show(TravelLogSyncPacket.StampView s) {
        if (s == null) return;
        Data d = new Data(s);
        // kind >= 64 = ritual marks: another title
        boolean ritual = s.kind() >= 64;
        Component title = Component.literal(ritual ? "Nouveau souvenir !"
                : s.pioneer() ? "★ Tampon pionnier !" : s.welcome() ? "Tampon de bienvenue !" : "Nouveau tampon !")
                .withStyle(ChatFormatting.BOLD);
        // the place's own name comes first, with a generic fallback
        String name = s.name() != null && !s.name().isEmpty() ? s.name()
                : ritual ? "Souvenir" : "Lieu inconnu";
        Component line2 = Component.literal(name);
        Popups.custom(PAINTER, d, title, line2,
                s.welcome() ? "encre doree" : TravelLogClient.modeLabel(s), d.ink, 120);
    }

    /** Paints the landing pad, the stamp and its splash for the given age. */
    private static void paint(GuiGraphics g, Object ctx, int x, int y, float age) {
        // Any other data object paints nothing.
        if (!(ctx instanceof Data d)) return;
        // paper-and-ink landing pad
        g.fill(x, y, x + 24, y + 24, 0xFF8A7656);
        g.fill(x + 1, y + 1, x + 23, y + 23, 0xFFEFE4C9);
        float cx = x + 12, cy = y + 12;

        if (age < SLAM) {
            // hovering, then coming down and shrinking to its final size
            float k = age < HOVER ? 0f : (age - HOVER) / (SLAM - HOVER);
            k *= k;
            float scale = Mth.lerp(k, 1.9f, 1.0f);
            float lift = (1f - k) * 3f;
            // shadow under the stamp, darkening as it comes down
            g.fill(x + 3, y + 3, x + 21, y + 21, (int) (40 + 50 * k) << 24);
            StampRenderer.drawStamp(g, d.stamp, cx - lift, cy - lift * 1.5f, 48, 22f * scale);
            return;
        }

        // landing: the thud plays once
        if (CLIENT_THUD && !d.thumped) {
            d.thumped = true;
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PUT, 0.75f, 0.9f));
        }
        float t = age - SLAM;
        // The stamp jumps ±1 px, flipping sign every half tick, and the amplitude fades to 0 three
        // ticks after landing. At t = 1 the offset is +0.67.
        float shake = t < 3f ? (1f - t / 3f) * ((int) (t * 2) % 2 == 0 ? 1f : -1f) : 0f;
        StampRenderer.drawStamp(g, d.stamp, cx + shake, cy, 48, 22f);

        // ink splashes: spots moving outwards and fading out
        if (t < SPLASH_END - SLAM) {
            float p = t / (SPLASH_END - SLAM);
            int a = (int) (230 * (1f - p));
            int col = a << 24 | (d.ink & 0xFFFFFF);
            for (int i = 0; i < SPLASHES; i++) {
                float r = d.dist[i] * (0.75f + 0.45f * p);
                int sx = Math.round(cx + Mth.cos(d.ang[i]) * r);
                int sy = Math.round(cy + Mth.sin(d.ang[i]) * r);
                g.fill(sx, sy, sx + d.size[i], sy + d.size[i], col);
            }
        }
    }
}
