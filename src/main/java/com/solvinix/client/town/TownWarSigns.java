package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.solvinix.network.town.BourgWarSignsPacket;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.joml.Quaternionf;

/**
 * Cache client des signes de guerre portés par les hampes (oriflamme, drapeau blanc),
 * indexé par position de hampe, et leur rendu.
 */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class TownWarSigns {

    private TownWarSigns() {}

    /**
     * Absent keys read as 0, so a zero value is treated as "no sign".
     */
    private static final Long2ByteOpenHashMap SIGNS = new Long2ByteOpenHashMap();
    /** Taille maximale de {@link #SIGNS}&nbsp;; au-delà la table est vidée. */
    private static final int MAX = 1024;

    private static final int RED = 0xFFB0201C, RED_D = 0xFF8E1A16,
            GOLD = 0xFFD9A93A, WHITE = 0xFFF0EEE8, WHITE_D = 0xFFD8D4CA,
            WOOD = 0xFF7A5834;
    /** Période de l'ondulation, en ticks de monde (2400/20 = 2 min). */
    private static final long PERIOD = 2400L;
    /**
     * Index order: fx > 0, then fx < 0, then fz > 0, then the rest. The last entry also covers fx
     * = fz = 0.
     */
    private static final Quaternionf[] ROT = {
            Axis.YP.rotation(0.0f), Axis.YP.rotation((float) Math.PI),
            Axis.YP.rotation(-(float) Math.PI / 2f),
            Axis.YP.rotation((float) Math.PI / 2f)};

    /** Une hampe porte-t-elle un signe&nbsp;? */
    public static boolean any(long mastPos) {
        // The empty check skips the hash lookup in the common case of no war.
        return !SIGNS.isEmpty() && SIGNS.get(mastPos) != 0;
    }

    /**
     * Applique l'état des signes d'une hampe (des drapeaux à zéro la retirent). La table est
     * vidée si elle est pleine et que la hampe est nouvelle.
     */
    public static void onSigns(BourgWarSignsPacket m) {
        if (m == null) return;
        if (m.flags() == 0) {
            SIGNS.remove(m.mastPos());
            return;
        }
        // The whole table is cleared rather than evicting one entry. Updating a mast that is
        // already known never clears it.
        if (SIGNS.size() >= MAX && !SIGNS.containsKey(m.mastPos())) SIGNS.clear();
        SIGNS.put(m.mastPos(), m.flags());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // This keeps mast positions from a previous server from showing signs on the next one.
        SIGNS.clear();
    }

    /**
     * Dessine les signes d'une hampe, orientés selon {@code fx,fz}. Rien au-delà d'une distance
     * de 128&nbsp;; l'ondulation décroît de 48 à 80 puis s'arrête.
     */
    public static void mast(PoseStack pose, MultiBufferSource buffers, long mastPos,
                            int fx, int fz, long gameTime, float partial, int light, double dist) {
        if (SIGNS.isEmpty() || dist > 128.0) return;
        byte f = SIGNS.get(mastPos);
        if (f == 0) return;
        // No-cull rendering shows the back faces too, so the thin flag boxes read from both sides.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TownSkins.ATLAS));
        pose.pushPose();
        // Moving to the block centre makes the rotation turn about the mast's axis.
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(fx > 0 ? ROT[0] : fx < 0 ? ROT[1] : fz > 0 ? ROT[2] : ROT[3]);
        PoseStack.Pose p = pose.last();
        // Linear fade between 48 and 80. For example, a distance of 64 gives (80 - 64) / 32 = 0.5.
        float amp = dist <= 48.0 ? 1f
                : dist >= 80.0 ? 0f
                : (float) ((80.0 - dist) / 32.0);
        // 251.32741 = 80π : 40 oscillations par période
        float ph = 251.32741f * ((gameTime % PERIOD + partial) / 2400.0f);
        // Bit 1 draws the oriflamme and bit 2 the white flag. Both can be drawn together.
        if ((f & 1) != 0) oriflamme(vc, p, ph, amp, light);
        if ((f & 2) != 0) whiteFlag(vc, p, ph, amp, light);
        pose.popPose();
    }

    /**
     * Oriflamme rouge bordée d'or en tête de hampe, en cinq segments ondulants.
     */
    private static void oriflamme(VertexConsumer vc, PoseStack.Pose p,
                                  float ph, float amp, int light) {
        // Coiffe en tête de hampe
        TownModel.box(vc, p, -2.6f, 2.6f, 120.6f, 124.0f, -2.6f, 2.6f, RED_D, light);
        for (int i = 0; i < 5; i++) {
            // s grows from 0.2 to 1.0, so swing increases toward the free end. The i * 0.9 phase
            // lag makes the wave travel along the flag.
            float s = (i + 1) / 5.0f;
            float dz = amp * 1.4f * s * Mth.sin(ph - i * 0.9f);
            // Segments start 7.6 apart but are 7.45 wide, leaving 0.15 gaps. The last one starts
            // at x0 = 33.2.
            float x0 = 2.8f + i * 7.6f, x1 = x0 + 7.45f;
            if (i < 4) {
                TownModel.box(vc, p, x0, x1, 117.2f, 122.8f, dz - 0.3f, dz + 0.3f, RED, light);
                TownModel.box(vc, p, x0, x1, 122.95f, 123.5f, dz - 0.3f, dz + 0.3f, GOLD, light);
                TownModel.box(vc, p, x0, x1, 116.5f, 117.05f, dz - 0.3f, dz + 0.3f, GOLD, light);
            } else {  // dernier segment : queue fendue
                // The upper tail extends 1.2 past the segment and the lower one stops 1.8 short.
                // The gap between them runs from 119.6 to 120.4.
                TownModel.box(vc, p, x0, x1 + 1.2f, 120.4f, 122.8f, dz - 0.3f, dz + 0.3f, RED, light);
                TownModel.box(vc, p, x0, x1 - 1.8f, 117.2f, 119.6f, dz - 0.3f, dz + 0.3f, RED, light);
            }
        }
    }

    /** Drapeau blanc pendu à une perche horizontale, de plus en plus affaissé vers le bout. */
    private static void whiteFlag(VertexConsumer vc, PoseStack.Pose p,
                                  float ph, float amp, int light) {
        // Perche
        TownModel.box(vc, p, 2.6f, 28.0f, 92.6f, 93.6f, -0.5f, 0.5f, WOOD, light);
        for (int i = 0; i < 6; i++) {
            // s = 0 on the first panel, so it neither sags nor swings. Sag reaches 6 at i = 5.
            float s = i / 5.0f;
            float sag = 6.0f * s * s;  // affaissement croissant vers le bout
            // Half of ph, so the white flag waves at half the oriflamme's rate.
            float dz = amp * 0.6f * s * Mth.sin(ph * 0.5f - i * 0.8f);
            float x0 = 3.0f + i * 4.0f, x1 = x0 + 3.85f;
            float top = 92.45f - sag;
            TownModel.box(vc, p, x0, x1, top - 14.0f, top, dz - 0.25f, dz + 0.25f,
                    i == 5 ? WHITE_D : WHITE, light);
        }
    }

    /**
     * Étendard de mur&nbsp;: deux perches de bois croisées, des bandes aux couleurs des deux
     * camps ({@code ownA/ownB} et {@code oa/ob}) et un panneau central.
     */
    static void wallStandard(VertexConsumer vc, PoseStack.Pose p, float cx,
                             int ownA, int ownB, int oa, int ob, int light) {
        // Deux perches croisées en X, à deux profondeurs.
        for (int k = 0; k < 9; k++) {
            // t runs from 0 to 1 in nine steps, raising y from 8 to 26.
            float t = k / 8f, y = 8f + 18f * t;
            // xa moves right as y rises and xb moves left. Their different z ranges (1.6 to 2.6
            // and 3.1 to 4.1) keep the crossing boxes from overlapping.
            float xa = cx - 3.4f + 6.8f * t, xb = cx + 3.4f - 6.8f * t;
            TownModel.box(vc, p, xa - 0.5f, xa + 0.5f, y - 1.2f, y + 1.2f,
                    1.6f, 2.6f, WOOD, light);

            TownModel.box(vc, p, xb - 0.5f, xb + 0.5f, y - 1.2f, y + 1.2f,
                    3.1f, 4.1f, WOOD, light);
        }
        // Bandes pendantes en haut de chaque perche.
        TownModel.box(vc, p, cx + 3.0f, cx + 4.3f, 18.0f, 26.0f, 0.8f, 1.2f, oa, light);
        TownModel.box(vc, p, cx + 4.45f, cx + 5.5f, 19.0f, 26.0f, 0.8f, 1.2f, ob, light);
        TownModel.box(vc, p, cx - 4.3f, cx - 3.0f, 19.0f, 26.0f, 4.5f, 4.9f, ownA, light);
        TownModel.box(vc, p, cx - 5.5f, cx - 4.45f, 20.0f, 26.0f, 4.5f, 4.9f, ownB, light);
        // Panneau central devant le croisement.
        TownModel.box(vc, p, cx - 2.2f, cx + 2.2f, 10.0f, 16.0f, 4.6f, 5.4f, oa, light);
        TownModel.box(vc, p, cx - 0.8f, cx + 0.8f, 11.0f, 15.0f, 5.4f, 5.9f, ob, light);
    }
}
