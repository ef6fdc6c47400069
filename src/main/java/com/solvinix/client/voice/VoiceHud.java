/*
 * Draws the player's own voice indicator in the GUI each frame. onRender decodes the voice flags
 * (or the preview flags), fades the microphone opacity in and out, and feeds volume samples to
 * sample(), which records arcs in a twelve-slot ring. Every half second it also rereads the
 * voice-chat HUD icon position. It then fills the cur* fields, pushes a pose centred on that icon
 * at twice its scale, and runs BODY through drawManaged, so draw() emits its quads through
 * sprite().
 */
package com.solvinix.client.voice;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.config.RanksClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Matrix4f;

/**
 * Indicateur vocal du HUD : dessine le micro et des demi-cercles animés selon
 * le volume émis, à la position de l'icône HUD de voice-chat. Micro coupé ou
 * canal désactivé s'affichent en icône fixe.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class VoiceHud {

    private VoiceHud() {}

    /** Atlas des sprites de l'indicateur. */
    private static final ResourceLocation ATLAS =
            ResourceLocation.fromNamespaceAndPath("ranks", "textures/misc/nameplate.png");
    /**
     * Atlas size in pixels; sprite() divides by these to turn sprite rectangles into UVs.
     */
    private static final int TEX_W = 128;
    private static final int TEX_H = 64;
    /**
     * Sprite rectangles are {u, v, width, height} in atlas pixels.
     */
    private static final int[] S_MIC = {16, 0, 5, 9};
    private static final int[] S_MIC_OFF = {22, 0, 7, 9};
    /** Demi-cercles : petit / moyen / grand. */
    private static final int[][] S_ARC = {{38, 0, 2, 5}, {41, 0, 3, 9}, {45, 0, 4, 13}};

    /**
     * GREEN tints normal speech and BLUE tints whispering, for the mic and for every arc.
     */
    private static final int GREEN = 0x5BE38A;
    private static final int BLUE = 0x78CDE6;
    /** Micro coupé. */
    private static final int RED = 0xFF5A52;

    /** Temps de montée / descente de l'opacité du micro. */
    private static final float IN_SECONDS = 0.10F;
    private static final float OUT_SECONDS = 0.25F;
    /** Un demi-cercle naît à l'émission et meurt après ce délai. */
    private static final long WAVE_MS = 700L;
    /** Écart minimal entre deux demi-cercles. */
    private static final long WAVE_EVERY_MS = 100L;
    /** Intervalle de relecture de la position de l'icône HUD. */
    private static final long CONFIG_EVERY_MS = 500L;

    /** Aperçu : flags forcés (>= 0) et niveau simulé. */
    public static volatile int previewFlags = -1;
    /**
     * previewFlags at -1 means no preview; otherwise onRender uses these flags and previewLevel
     * instead of VoiceState, and draws even when the HUD icon is hidden.
     */
    public static volatile float previewLevel;

    /**
     * amount is the mic fade, from 0 to 1. whisper changes only while talking, so a fading mic
     * keeps its last colour. last is the previous frame time and stays 0 until the first frame.
     */
    private static float amount;
    private static boolean whisper;
    private static long last;
    private static long lastSample;
    private static long lastWave;

    /** Anneau des demi-cercles : naissance et volume de chacun. */
    private static final long[] WAVE_AT = new long[12];
    /**
     * Twelve slots are enough: waves are born more than WAVE_EVERY_MS apart and live WAVE_MS, so
     * at most seven are alive at once, and a slot is reused only after its wave has expired.
     */
    private static final float[] WAVE_LVL = new float[12];
    private static int waveHead;
    /** Demi-cercle encore ouvert aux échantillons suivants, ou -1. */
    private static int liveWave = -1;

    private static long configAt;
    private static boolean hudShown;
    /**
     * Refreshed from VoiceState.hudIcon(); negative x or y counts from the right or bottom edge,
     * and the scale is in thousandths.
     */
    private static int hudX = 16;
    private static int hudY = -16;
    private static int hudScale1000 = 1000;

    /** Paramètres du dessin en cours, lus par {@link #BODY}. */
    private static GuiGraphics curG;
    /**
     * Set just before drawManaged and read by BODY, because the Runnable takes no arguments.
     */
    private static long curNow;
    private static boolean curMuted;
    private static boolean curOff;

    /**
     * These are the same two conditions that onRender checks before drawing anything.
     */
    public static boolean replacesSvcIcon() {
        return VoiceState.available() && RanksClientConfig.voiceIndicator();
    }

    @SubscribeEvent
    public static void onRender(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        if (!VoiceState.available() || !RanksClientConfig.voiceIndicator()) return;

        boolean preview = previewFlags >= 0;
        int flags = preview ? previewFlags : VoiceState.ownFlags();
        // Bit 1 means talking, bit 2 whisper, 0x10 mic muted and 0xC channel disabled. Muted and
        // off count only while not talking, and draw() tests muted first.
        boolean talking = (flags & 1) != 0;
        boolean muted = !talking && (flags & 0x10) != 0;
        boolean off = !talking && (flags & 0xC) != 0;
        long now = System.currentTimeMillis();
        // Frame delta in seconds: 0 on the first frame and capped at 0.1 so a stall cannot jump
        // the fade. For example, a 16 ms frame while talking adds 0.016 / 0.10 = 0.16 to amount.
        float dt = last == 0L ? 0F : Math.min(0.1F, (now - last) / 1000F);
        last = now;
        if (talking) whisper = (flags & 2) != 0;
        amount = talking
                ? Math.min(1F, amount + dt / IN_SECONDS)
                : Math.max(0F, amount - dt / OUT_SECONDS);
        // Nothing would be visible: the mic has faded out, no fixed icon applies, and the newest
        // arc is past its lifetime; sampling and the config refresh are skipped too.
        if (amount <= 0F && !muted && !off && now - lastWave > WAVE_MS) return;

        // Sampling runs only while talking, at most once every 33 ms.
        if (talking && now - lastSample >= 33L) {
            sample(now, preview ? previewLevel : VoiceState.level(mc.player.getUUID()));
        }
        if (!preview && now - configAt >= CONFIG_EVERY_MS) {
            configAt = now;
            int[] h = VoiceState.hudIcon();
            // A null icon means voice-chat is not showing its HUD icon, so nothing is drawn
            // outside preview.
            hudShown = h != null;
            if (h != null) {
                hudX = h[0];
                hudY = h[1];
                hudScale1000 = h[2];
            }
        }
        if (!preview && !hudShown) return;

        GuiGraphics g = event.getGuiGraphics();
        float scale = hudScale1000 / 1000F;
        // Coordonnées négatives : mesurées depuis le bord droit / bas.
        float bx = hudX < 0 ? g.guiWidth() + hudX - 16F * scale : hudX;
        float by = hudY < 0 ? g.guiHeight() + hudY - 16F * scale : hudY;
        g.pose().pushPose();
        g.pose().translate(bx + 8F * scale, by + 8F * scale, 0F);
        g.pose().scale(2F * scale, 2F * scale, 1F);
        curG = g;
        curNow = now;
        curMuted = muted;
        curOff = off;
        // The finally clears curG and pops the pose even if drawing throws, so the pose stack
        // stays balanced.
        try {
            g.drawManaged(BODY);
        } finally {
            curG = null;
            g.pose().popPose();
        }
    }

    private static final Runnable BODY = () -> draw(curG, curNow, curMuted, curOff);

    /** Échantillon de volume : prolonge le demi-cercle récent ou en fait naître un. */
    private static void sample(long now, float level) {
        lastSample = now;
        level = Mth.clamp(level, 0F, 1F);
        // A wave born less than 80 ms ago stays open, and the next one or two 33 ms samples raise
        // its level to their maximum; an older wave is closed.
        if (liveWave >= 0 && now - WAVE_AT[liveWave] < 80L) {
            WAVE_LVL[liveWave] = Math.max(WAVE_LVL[liveWave], level);
        } else {
            liveWave = -1;
        }
        // Only levels above 0.25 start a wave, at most one every 100 ms; waveHead then moves on
        // round the ring.
        if (level > 0.25F && now - lastWave > WAVE_EVERY_MS) {
            lastWave = now;
            WAVE_AT[waveHead] = now;
            WAVE_LVL[waveHead] = level;
            liveWave = waveHead;
            waveHead = (waveHead + 1) % WAVE_AT.length;
        }
    }

    private static void draw(GuiGraphics g, long now, boolean muted, boolean off) {
        int mx = -7, my = -5;
        // When muted, a red mic shifted one pixel right is drawn under a nine-cell diagonal
        // strike. k * 7 / 8 is integer division, so x steps 0, 0, 1, …, 7 while y rises from my +
        // 8 to my.
        if (muted) {
            sprite(g, S_MIC, mx + 1, my, RED, 1F);
            // Trait barrant le micro.
            for (int k = 0; k < 9; k++) {
                g.fill(mx + k * 7 / 8, my + 8 - k, mx + k * 7 / 8 + 1, my + 9 - k, argb(0xF2F4F8, 1F));
            }
            return;
        }
        if (off) {
            sprite(g, S_MIC_OFF, mx, my, 0xFFFFFF, 1F);
            return;
        }
        // Mic alpha reaches 1 once amount is 0.5, halfway through the fade-in.
        float a = Math.min(1F, amount * 2F);
        sprite(g, S_MIC, mx, my, lighten(whisper ? BLUE : GREEN, 0.1F), a);
        for (int r = 0; r < WAVE_AT.length; r++) {
            long t = WAVE_AT[r];
            long age = now - t;
            // t == 0 marks a slot that has never held a wave.
            if (t == 0L || age > WAVE_MS) continue;
            float k = age / (float) WAVE_MS;
            float lvl = WAVE_LVL[r];
            // Un volume faible plafonne la taille du demi-cercle.
            int size = Math.min(lvl > 0.45F ? 2 : 1, (int) (k * (lvl > 0.75F ? 4F : 3F)));
            int[] s = S_ARC[size];
            // Arcs drift right as they age, up to 1 + 5 + 7 = 13 units at full volume; top centres
            // the arc vertically on the origin.
            int dx = 1 + Math.round(k * (5F + 7F * lvl));
            int top = -s[3] / 2;
            // Opacity falls as 1 - k³ and is scaled by 0.6 for whispers. It keeps at least 0.35 of
            // the mic factor, so arcs stay visible while the mic fades. Fresh arcs, with k < 0.25,
            // are lightened.
            float fa = (1F - k * k * k) * (whisper ? 0.6F : 1F) * Math.max(a, 0.35F);
            int c = whisper ? BLUE : volumeColour(lvl);
            sprite(g, s, mx + 5 + dx, top, k < 0.25F ? lighten(c, 0.3F) : c, fa);
        }
    }

    /** Volume → couleur : vert → jaune → orange → rouge. Segments fixes. */
    private static int volumeColour(float lvl) {
        // Each divisor equals its segment's width, so t runs from 0 to 1 within a segment. For
        // example, lvl 0.55 gives (0.55 - 0.45) / 0.20 = 0.5, halfway between the second and third
        // colours.
        if (lvl < 0.45F) return lerp(GREEN, 0xB8E35B, lvl / 0.45F);
        if (lvl < 0.65F) return lerp(0xB8E35B, 0xF2D24B, (lvl - 0.45F) / 0.20F);
        if (lvl < 0.82F) return lerp(0xF2D24B, 0xF2964B, (lvl - 0.65F) / 0.17F);
        return lerp(0xF2964B, 0xF2504B, (lvl - 0.82F) / 0.18F);
    }

    // ─── sprites ───

    private static final RenderType SPRITES = RenderType.text(ATLAS);

    /** Rectangle 1:1 depuis l'atlas, en quad direct dans le {@code BufferSource} du GUI. */
    private static void sprite(GuiGraphics g, int[] s, int x, int y, int rgb, float a) {
        // Quads with alpha at or below 0.004 are skipped.
        if (a <= 0.004F) return;
        // The text render type takes position, colour, UV and light for each vertex. 0xF000F0 is
        // full-bright packed light, so the sprite is not darkened.
        VertexConsumer buf = g.bufferSource().getBuffer(SPRITES);
        Matrix4f m = g.pose().last().pose();
        int c = argb(rgb, a);
        // UVs are atlas pixels divided by atlas size: S_MIC gives u from 16/128 = 0.125 to 21/128
        // and v from 0 to 9/64. The four vertices run top-left, bottom-left, bottom-right,
        // top-right.
        float u0 = s[0] / (float) TEX_W, v0 = s[1] / (float) TEX_H;
        float u1 = (s[0] + s[2]) / (float) TEX_W, v1 = (s[1] + s[3]) / (float) TEX_H;
        int x2 = x + s[2], y2 = y + s[3];
        buf.addVertex(m, x, y, 0).setColor(c).setUv(u0, v0).setLight(0xF000F0);
        buf.addVertex(m, x, y2, 0).setColor(c).setUv(u0, v1).setLight(0xF000F0);
        buf.addVertex(m, x2, y2, 0).setColor(c).setUv(u1, v1).setLight(0xF000F0);
        buf.addVertex(m, x2, y, 0).setColor(c).setUv(u1, v0).setLight(0xF000F0);
    }

    private static int argb(int rgb, float a) {
        // Alpha is rounded into 0..255 and placed in the top byte; any alpha bits already in rgb
        // are dropped.
        return (Mth.clamp(Math.round(a * 255F), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    private static int lerp(int a, int b, float t) {
        // Each channel is interpolated and rounded on its own; t is clamped, so values outside a
        // segment stay at its end colours.
        t = Mth.clamp(t, 0F, 1F);
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int gg = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bb = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (gg << 8) | bb;
    }

    private static int lighten(int rgb, float t) {
        // Mixes towards white: t = 0.1 keeps 90 % of the colour.
        return lerp(rgb, 0xFFFFFF, t);
    }
}
