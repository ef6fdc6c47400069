package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Props de l'auberge (activites 240..247) et du pavage de rue (58..61) :
 *  chopes, couvert du client assis, torchon du comptoir, masse, paves et
 *  brouette du paveur. */
final class TownPropsInn {

    private TownPropsInn() {
    }

    /** Premier id de prop gere ici. */
    static final int FIRST = 1000;
    /**
     * These ids must stay distinct from the small ids 7, 15 and 30 that prop() also returns;
     * emit() handles exactly 1000..1006.
     */
    static final int P_SEAT = 1000;
    static final int P_MUGS = 1001;
    static final int P_COUNTER = 1002;
    static final float TAMP_PAVER = -16.0f;
    static final float TAMP_PAVER_SIDE = -4.6f;
    static final int P_TAMP = 1003;
    static final int P_PAVER_HANDS = 1004;  // pave tenu dans les mains
    static final int P_PAVER_GROUND = 1005; // paves reposes sur le sol
    static final int P_BARROW = 1006;       // brouette du paveur

    private static final int WOOD = 0x8A5A2B;
    private static final int WOOD_D = 0x5C4026;
    private static final int FOAM = 0xF2EAD2;
    private static final int PLATE = 0xD8D2C4;
    private static final int BREAD = 0xC08A48;
    private static final int BREAD_D = 0x9C6A34;
    private static final int JUG = 0xB86A44;
    private static final int RAG = 0xD8CDB0;
    private static final float PX = 17.066668f;
    private static final int STONE = 0x8E8E8A;
    private static final int STONE_D = 0x6E6E6C;
    private static final int STONE_L = 0xA8A8A2;   // face haute du pave
    private static final int IRON_D = 0x585A60;
    private static final int WOOD_L = 0xA8743C;

    /** Le prop porte par la figure : -1 hors auberge et rue, 0 = rien. */
    static int prop(TownClient.Fig f) {
        // Walking figures are read through activity and standing ones through act, so a figure can
        // change prop the moment it stops.
        int act = f.walking ? f.activity : f.act;
        // Street activities are tested before the inn range, so they always get a prop and never
        // the -1 answer.
        if (act >= 58 && act <= 61) {
            return streetProp(f, act);
        }
        if (act < 240 || act > 247) {
            return -1;
        }
        // While walking, only activity 241 keeps its mugs. Every other inn activity yields 0,
        // which still claims the figure.
        if (f.walking) {
            return act == 241 ? P_MUGS : 0;
        }
        switch (act) {
            case 240:
                return P_SEAT;
            case 241:
                return P_MUGS;
            case 242:
                return P_COUNTER;
            case 244: // mains vides quand la main est levee, sinon le prop 15
                // Ticks divided by 20 give seconds, and the sp offset keeps figures out of step
                // with each other. At 100 ticks with an offset of 0.5, st is 5.5.
                double st = TownClient.localTicks() / 20.0 + TownPoses.sp(f);
                return TownPosesInn.handUp(f, st) ? 0 : 15;
            default:
                return 0;
        }
    }

    /** Les props de la rue : masse, paves, brouette. */
    private static int streetProp(TownClient.Fig f, int act) {
        if (f.walking) {
            // Walking pavers: 61 pushes the barrow, 59 carries 7, and 58 and 60 carry 30.
            return act == 61 ? P_BARROW : act == 59 ? 7 : 30;
        }
        double st = TownClient.localTicks() / 20.0 + TownPoses.sp(f);
        switch (act) {
            case 58:
                return P_TAMP;
            case 59:
                return 7;
            case 60:
                // Le pave passe des mains au sol selon la phase du geste.
                return TownPosesStreet.paverInHands(st) ? P_PAVER_HANDS : P_PAVER_GROUND;
            // Only activity 61 reaches here.
            default:
                return P_BARROW;
        }
    }

    /** Emet le prop et renvoie le nombre de sommets ajoutes. */
    static int emit(VertexConsumer vc, PoseStack pose, TownModel.Rig r, TownClient.Fig f,
                    int prop, int light, int alpha) {
        // Alpha sits in the top byte and every colour is ORed into the low 24 bits, so alpha must
        // stay within 0..255.
        int col = alpha << 24;
        int emitted = 0;
        // Each box is counted as 24 vertices. Every case must add exactly 24 per box it draws, or
        // the returned count drifts from what was written.
        switch (prop) {
            case P_SEAT:
                emitted += mug(vc, pose, r, true, col, light);
                emitted += setting(vc, pose, f, col, light);
                break;
            case P_MUGS:
                emitted += mug(vc, pose, r, true, col, light);
                emitted += mug(vc, pose, r, false, col, light);
                break;
            case P_COUNTER:
                emitted += mug(vc, pose, r, false, col, light);
                // Torchon dans la main droite : suit le bras de la pose.
                pose.pushPose();
                TownModel.handFrame(r, true, pose);
                TownModel.box(vc, pose.last(), -2.4f, 2.4f, -0.4f, 2.2f,
                        -2.6f, 0.4f, col | RAG, light);
                pose.popPose();
                // Only the rag is counted here, because mug() already returned its own 72.
                emitted += 24;
                break;
            case P_TAMP:
                // La masse dans la main droite : manche + tete.
                pose.pushPose();
                TownModel.handFrame(r, true, pose);
                PoseStack.Pose mh = pose.last();
                TownModel.box(vc, mh, -0.6f, 0.6f, -1.5f, 1.5f, -9.5f, 0.5f,
                        col | 0xA8743C, light);
                TownModel.box(vc, mh, -1.8f, 1.8f, -2.4f, 2.4f, -13.5f, -9.5f,
                        col | 0x5C4026, light);
                pose.popPose();
                // Le pave a tasser, au sol devant la figure.
                pose.pushPose();
                pose.translate(-0.2875f, 0, 0);
                // The 48 covers the handle and head boxes drawn above. ground() adds its own 48,
                // since gap is false.
                emitted += 48 + ground(vc, pose, col, light, TAMP_PAVER, false);
                pose.popPose();
                break;
            case P_PAVER_HANDS:
                // Le pave tenu dans la main droite.
                pose.pushPose();
                TownModel.handFrame(r, true, pose); // main droite
                pose.translate(0.28125f, 0, 0);
                PoseStack.Pose ph = pose.last();
                TownModel.box(vc, ph, -4.0f, 4.0f, 0.5f, 3.5f, -4.0f, 4.0f,
                        col | 0x8E8E8A, light);
                TownModel.box(vc, ph, -3.4f, 3.4f, 3.55f, 3.9f, -3.4f, 3.4f,
                        col | 0xA8A8A2, light);
                pose.popPose();
                // Two boxes: the stone and its lighter top face.
                emitted += 48;
                break;
            case P_PAVER_GROUND:
                emitted += ground(vc, pose, col, light, -10.0f, true);
                break;
            case P_BARROW:
                emitted += barrow(vc, pose, col, light);
                break;
            default:
                break;
        }
        return emitted;
    }

    /** Pave au sol, emis au pied de la figure ; gap ajoute le joint sombre
     *  a cote. */
    private static int ground(VertexConsumer vc, PoseStack pose, int col, int light, float zC, boolean gap) {
        pose.pushPose();
        pose.translate(0, 1.5f, 0); // colle au sol
        PoseStack.Pose gp = pose.last();
        TownModel.box(vc, gp, -4.5f, 3.5f, -2.2f, -0.05f,
                zC - 4.0f, zC + 4.0f, col | STONE_D, light);
        TownModel.box(vc, gp, -3.9f, 2.9f, -2.6f, -2.25f,
                zC - 3.4f, zC + 3.4f, col | STONE_L, light);
        // The base and its top face; the optional joint adds one more box.
        int emitted = 48;
        if (gap) {
            TownModel.box(vc, gp, 4.5f, 12.5f, -0.25f, -0.08f,
                    zC - 4.0f, zC + 4.0f, col | 0x3A3226, light);
            emitted += 24;
        }
        pose.popPose();
        return emitted;
    }

    /** La brouette du paveur, posee au sol, l'avant vers -z. */
    private static int barrow(VertexConsumer vc, PoseStack pose, int col, int light) {
        pose.pushPose();
        pose.translate(0, 1.5f, 0); // colle au sol
        PoseStack.Pose b = pose.last();
        // La caisse et son chargement.
        TownModel.box(vc, b, -5.5f, 5.5f, -12.0f, -6.0f,
                -22.0f, -8.0f, col | 0x8A5A2B, light);
        TownModel.box(vc, b, -4.6f, 4.6f, -12.4f, -12.05f,
                -21.2f, -8.8f, col | 0x4A3A28, light);
        TownModel.box(vc, b, -3.6f, 0.6f, -14.6f, -12.2f,
                -19.0f, -13.0f, col | STONE, light);
        TownModel.box(vc, b, 0.4f, 3.4f, -13.8f, -12.2f,
                -16.0f, -10.5f, col | STONE_L, light);
        TownModel.box(vc, b, -1.0f, 1.0f, -5.0f, 0.0f,
                -25.0f, -20.0f, col | IRON_D, light);
        // Les pieds.
        TownModel.box(vc, b, -4.6f, -3.6f, -6.0f, 0.0f,
                -10.5f, -9.5f, col | WOOD_D, light);
        TownModel.box(vc, b, 3.6f, 4.6f, -6.0f, 0.0f,
                -10.5f, -9.5f, col | WOOD_D, light);
        // Les brancards.
        TownModel.box(vc, b, -5.2f, -4.2f, -14.2f, -13.2f,
                -8.0f, -2.0f, col | WOOD_D, light);
        TownModel.box(vc, b, 4.2f, 5.2f, -14.2f, -13.2f,
                -8.0f, -2.0f, col | WOOD_D, light);
        pose.popPose();
        // Nine boxes at 24 vertices each.
        return 216;
    }

    /** Une chope dans la main droite ou gauche. */
    private static int mug(VertexConsumer vc, PoseStack pose, TownModel.Rig r, boolean right, int col, int light) {
        pose.pushPose();
        TownModel.handFrame(r, right, pose);
        PoseStack.Pose h = pose.last();
        TownModel.box(vc, h, -2.7f, 2.7f, -3.6f, 1.2f, -2.7f, 2.7f, col | WOOD, light);
        TownModel.box(vc, h, -2.3f, 2.3f, -4.1f, -3.3f, -2.3f, 2.3f, col | FOAM, light);
        if (right) {
            TownModel.box(vc, h, -3.8f, -2.6f, -2.8f, 0.4f, -0.6f, 0.6f, col | WOOD_D, light);
        } else {
            TownModel.box(vc, h, 2.6f, 3.8f, -2.8f, 0.4f, -0.6f, 0.6f, col | WOOD_D, light);
        }
        pose.popPose();
        // Three boxes: the body, the foam and the handle, with the handle placed on the side given
        // by right.
        return 72;
    }

    /** Le couvert du client assis a table : assiette et pain, plus un
     *  second objet pour les figures d'id pair. */
    private static int setting(VertexConsumer vc, PoseStack pose, TownClient.Fig f, int col, int light) {
        TownInnClient.Mem m = f == null ? null : f.inn;
        // Draws nothing unless the figure is seated at a table with a positive height. The negated
        // comparison also rejects a NaN tableUp.
        if (m == null || !m.seated || !(m.tableUp > 0f) || !TownPose.sitting) {
            return 0;
        }
        // The distance is clamped to at least 0.55 before scaling. A tableFwd of 1.0 gives 0.68 ×
        // PX ≈ 11.6, while 0.7 gives 0.38, which is raised to 0.55 ≈ 9.4.
        float front = Math.max(0.55f, m.tableFwd - 0.32f) * PX;
        float up = m.tableUp * PX;
        pose.pushPose();
        pose.translate(0, 0.75f, 0);
        PoseStack.Pose ses = pose.last();
        // The 0.05 offset separates the plate from the table face. The bread and crust start just
        // past the plate's 0.6 thickness, so the boxes never overlap.
        float plateY = -up - 0.05f;
        TownModel.box(vc, ses, -3.2f, 3.2f, plateY - 0.6f, plateY,
                -front - 3.2f, -front + 3.2f, col | PLATE, light); // assiette
        TownModel.box(vc, ses, -1.6f, 2.2f, plateY - 2.4f, plateY - 0.65f,
                -front - 1.4f, -front + 1.0f, col | BREAD, light);
        TownModel.box(vc, ses, -1.1f, 1.7f, plateY - 2.9f, plateY - 2.45f,
                -front - 0.9f, -front + 0.5f, col | BREAD_D, light);
        int emitted = 72;
        // Only ids with the low bit clear get the second object, negative even ids included.
        if ((f.id & 1) == 0) {
            TownModel.box(vc, ses, 4.4f, 7.6f, plateY - 5.2f, plateY,
                    -front - 1.6f, -front + 1.6f, col | 0xB86A44, light);
            TownModel.box(vc, ses, 5.0f, 7.0f, plateY - 6.0f, plateY - 5.25f,
                    -front - 1.0f, -front + 1.0f, col | 0xB86A44, light);
            emitted += 48;
        }
        pose.popPose();
        return emitted;
    }
}
