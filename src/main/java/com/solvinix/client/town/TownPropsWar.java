package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** L'equipement de bataille des figures lues dans BattleCast : carquois des
 *  archers, props d'attaque, ecu aux couleurs du camp, casque des capitaines
 *  et bandage des blesses. */
final class TownPropsWar {

    private TownPropsWar() {
    }

    private static final int IRON = 0x96989E;
    private static final int IRON_D = 0x585A60;
    private static final int RIM = 0x5C4026;
    private static final int LINEN = 0xEDE6D6;
    private static final int LINEN_D = 0xC8BEA8;

    /** Ajoute au compte ce que porte la figurine de combat. */
    static int emit(VertexConsumer vc, PoseStack pose, TownModel.Rig r,
                    TownClient.Fig f, int light, int alpha) {
        int role = BattleCast.roleOf(f);
        // A negative role means the figure takes no part in the battle. A null consumer also
        // returns 0 before anything is counted.
        if (role < 0 || vc == null) {
            return 0;
        }
        // Walking maps to -1, which matches none of the activity tests below except the archer
        // one, and keeps the shield.
        int act = f.walking ? -1 : f.act;
        int col = alpha << 24;
        // The count starts at 1, so any battle figure reports a nonzero result even when it
        // carries nothing.
        int emitted = 1;
        boolean archer = role == 5 || role == 6 || role == 13 || role == 14;
        boolean att = BattleCast.side(role) == 1;
        // Archers show prop 11 only while walking or in 112. An archer in 121, 122, 113 or 116
        // falls through to prop 125.
        if (archer && (act == 112 || act < 0)) {
            emitted += TownProps.emitProp(vc, pose, r, f,
                    11, light, alpha);
        } else if (act == 121 || act == 122 || act == 113 || act == 116) {
            emitted += TownProps.emitProp(vc, pose, r, f,
                    125, light, alpha);
        }
        // Pas d'ecu pour les archers ni pendant ces activites.
        boolean shield = !archer
                && act != 114 && act != 115 && act != 117 && act != 118
                && act != 123 && act != 120;
        if (shield) {
            emitted += shield(vc, pose, r, col, light,
                    att ? BattleClient.colA1 : BattleClient.colD1,
                    att ? BattleClient.colA2 : BattleClient.colD2);
        }
        boolean captain = role == 0 || role == 7;
        boolean bandage = act == 119 || (BattleCast.wasKo(role)
                && BattleClient.phase() == 4);
        if (captain || bandage) {
            emitted += head(vc, pose, r, col, light, captain, bandage);
        }
        return emitted;
    }

    /** L'ecu de bois dans la main gauche, aux deux couleurs du camp. */
    private static int shield(VertexConsumer vc, PoseStack pose, TownModel.Rig r,
                               int col, int light, int c1, int c2) {
        pose.pushPose();
        TownModel.handFrame(r, false, pose);
        PoseStack.Pose h = pose.last();
        TownModel.box(vc, h, 2.45f, 3.05f, -8.2f, 4.2f, -5.2f, 5.2f, col | RIM, light); // dos
        // Masking stops the camp colour from overwriting the alpha byte already held in col.
        TownModel.box(vc, h, 3.05f, 3.4f, -7.8f, 3.8f, -4.8f, 4.8f, col | (c1 & 0xFFFFFF), light); // face
        TownModel.box(vc, h, 3.4f, 3.75f, -7.8f, 3.8f, -1.2f, 1.2f, col | (c2 & 0xFFFFFF), light); // liseres
        TownModel.box(vc, h, 3.4f, 3.75f, -3.2f, -1.6f, -4.8f, -1.2f, col | (c2 & 0xFFFFFF), light);
        TownModel.box(vc, h, 3.4f, 3.75f, -3.2f, -1.6f, 1.2f, 4.8f, col | (c2 & 0xFFFFFF), light);
        TownModel.box(vc, h, 3.75f, 4.3f, -3.0f, -1.8f, -0.9f, 0.9f, col | 0x96989E, light); // bosse
        pose.popPose();
        // Six boxes at 24 vertices each.
        return 144;
    }

    /** La coiffe : casque du capitaine et/ou bandage du blesse. */
    private static int head(VertexConsumer vc, PoseStack pose, TownModel.Rig r,
                            int col, int light, boolean helmet, boolean bandage) {
        pose.pushPose();
        r.head.translateAndRotate(pose);
        PoseStack.Pose p = pose.last();
        int emitted = 0;
        if (helmet) {
            TownModel.box(vc, p, -4.65f, 4.65f, -9.0f, -5.6f, -4.65f, 4.65f, col | 0x96989E, light); // couronne
            TownModel.box(vc, p, -5.7f, 5.7f, -5.6f, -5.0f, -5.7f, 5.7f, col | IRON_D, light); // bord
            TownModel.box(vc, p, -0.6f, 0.6f, -9.6f, -9.0f, -0.6f, 0.6f, col | IRON_D, light); // cimier
            emitted += 72;
        } else if (bandage) {
            TownModel.box(vc, p, -4.35f, 4.35f, -7.1f, -5.6f, -4.35f, 4.35f, col | LINEN, light); // serre-tete
            TownModel.box(vc, p, 1.2f, 3.2f, -8.5f, -6.4f, -4.75f, -4.35f, col | LINEN_D, light); // pan
            emitted += 48;
        }
        if (helmet && bandage) {
            // Casque et bandage : une bande de lin sous le bord du casque.
            TownModel.box(vc, p, -4.4f, 4.4f, -5.0f, -4.2f, -4.4f, 4.4f, col | LINEN, light);
            emitted += 24;
        }
        pose.popPose();
        return emitted;
    }
}
