package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Accessoires de scène de guerre&nbsp;: le parchemin tenu en main et l'oriflamme.
 * Les boîtes sont dessinées avec les primitives {@link TownModel#box} dans le repère du modèle.
 */
final class TownWarFx {

    /** Natures de prop gérées ici. */
    static final int PROP_PARCHEMIN = 48;
    /**
     * Values of prop stored on the figure's scene state. Zero means no prop.
     */
    static final int PROP_ORIFLAMME = 49;

    private static final int PAPER = 0xEDE3C6, CAP = 0xB89868,
            WAX = 0xA8231C, RIBBON = 0x7A1A16;
    private static final int WAR_RED = 0xB0201C,
            GOLD = 0xD9A93A;

    private TownWarFx() {}

    /** Le prop est-il l'un de ceux gérés ici&nbsp;? */
    static boolean isProp(int prop) {
        return prop == PROP_PARCHEMIN || prop == PROP_ORIFLAMME;
    }

    /**
     * Arme le prop sur la figure (expire après {@code ticks}&nbsp;× 5 ticks locaux&nbsp;; non
     * positif = sans expiration).
     */
    static void cueProp(TownClient.Fig f, int prop, int ticks) {
        if (f == null || !isProp(prop)) return;
        if (f.scene == null) f.scene = new TownScenePlayer.Rt();
        f.scene.prop = prop;
        // The long multiply avoids int overflow. For example, ticks = 20 expires 100 local ticks
        // from now. A value of 0 means no expiry, which is why the checks test propUntil > 0.
        f.scene.propUntil = ticks > 0
                ? TownClient.localTicks() + ticks * 5L : 0L;
    }

    /**
     * Dessine le prop persisté&nbsp;; retourne le nombre approximatif de sommets émis (0 si rien
     * n'est dessiné, le prop expiré étant effacé).
     */
    static int emitProp(VertexConsumer vc, PoseStack pose, TownModel.Rig r,
                                 TownClient.Fig f, int light, int alpha) {
        TownScenePlayer.Rt rt = f.scene;
        if (rt == null || vc == null || !isProp(rt.prop)) return 0;
        // The prop is still drawn on the exact expiry tick, matching the <= test in oriflamme().
        if (rt.propUntil > 0 && TownClient.localTicks() > rt.propUntil) {
            rt.prop = 0;
            rt.propUntil = 0L;
            return 0;
        }
        if (rt.prop == PROP_ORIFLAMME) {
            // At least 1 is returned so callers see the prop as drawn even when TownProps emits
            // nothing.
            return Math.max(1, TownProps.emitProp(vc, pose, r, f,
                    61, light, alpha));
        }
        return parchment(vc, pose, r, light, alpha);
    }
   /**
     * Rouleau de parchemin dans la main&nbsp;: feuille, deux embouts, ruban et sceau de cire.
     */
    private static int parchment(VertexConsumer vc, PoseStack pose, TownModel.Rig r,
                                 int light, int alpha) {
        // The colours are 24-bit RGB, so alpha is assumed to be 0 to 255 and OR-ing it into the
        // top byte gives ARGB.
        int a = alpha << 24;
        // The hand frame is pushed and popped so its transform does not leak into the caller's
        // pose.
        pose.pushPose();
        TownModel.handFrame(r, true, pose);
        PoseStack.Pose p = pose.last();
        TownModel.box(vc, p, -3.6f, 3.6f, -2.0f, 0.0f, -1.0f, 1.0f, a | PAPER, light);
        TownModel.box(vc, p, -4.2f, -3.6f, -2.2f, 0.2f, -1.2f, 1.2f, a | CAP, light);
        TownModel.box(vc, p, 3.6f, 4.2f, -2.2f, 0.2f, -1.2f, 1.2f, a | CAP, light);
        TownModel.box(vc, p, -0.5f, 0.5f, -2.4f, 0.4f, -1.4f, 1.4f, a | RIBBON, light);
        TownModel.box(vc, p, -0.9f, 0.9f, -1.9f, -0.1f, -2.2f, -1.4f, a | WAX, light);
        pose.popPose();
        // Five boxes, counted at 24 vertices each.
        return 24 * 5;
    }

    /**
     * {@link TownModel#box} avec les axes y et z inversés.
     */
    private static void sbox(VertexConsumer vc, PoseStack.Pose p,
                             float x0, float x1, float y0, float y1, float z0, float z1,
                             int argb, int light) {
        // Negating and swapping the bounds keeps each minimum below its maximum.
        TownModel.box(vc, p, x0, x1, -y1, -y0, -z1, -z0, argb, light);
    }

    /**
     * Vrai si la figure porte une oriflamme non expirée.
     */
    static boolean oriflamme(TownClient.Fig f) {
        TownScenePlayer.Rt rt = f.scene;
        // Unlike emitProp, this test does not clear an expired prop.
        return rt != null && rt.prop == PROP_ORIFLAMME
                && (rt.propUntil <= 0 || TownClient.localTicks() <= rt.propUntil);
    }

    /** Banderole rouge bordée d'or en tête de hampe, avec deux queues qui ondulent selon {@code phase} et {@code amp}. */
    static int streamer(VertexConsumer vc, PoseStack.Pose p, float lift,
                        int a, int light, double phase, float amp) {
        float y0 = 40.9f + lift, y1 = 43.3f + lift;
        // The two tails below use dz and -dz, so they swing in opposite directions.
        float dz = amp * (float) Math.sin(phase + 1.2) * 0.5f;
        sbox(vc, p, 1.1f, 22.0f, y0, y1, -0.25f, 0.25f, a | WAR_RED, light);
        sbox(vc, p, 1.1f, 22.0f, y1 + 0.15f, y1 + 0.55f, -0.25f, 0.25f, a | GOLD, light);
        sbox(vc, p, 1.1f, 22.0f, y0 - 0.55f, y0 - 0.15f, -0.25f, 0.25f, a | GOLD, light);
        sbox(vc, p, 22.15f, 30.0f, y0 + 1.35f, y1, dz - 0.25f, dz + 0.25f,
                a | WAR_RED, light);
        sbox(vc, p, 22.15f, 28.0f, y0, y0 + 1.05f, -dz - 0.25f, -dz + 0.25f,
                a | WAR_RED, light);
        sbox(vc, p, -1.3f, 1.3f, 40.15f + lift, 41.6f + lift, -1.3f, 1.3f,
                a | WAR_RED, light);
        // Six boxes, counted at 24 vertices each.
        return 48 * 3;
    }
}
