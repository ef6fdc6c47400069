package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxEffects;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Effets visuels et sonores de la garnison (identifiants 128-143). */
final class TownGarrisonFx {

    private TownGarrisonFx() {}

    /** Nombre maximal d'archers qui tirent pour un même déclenchement. */
    private static final int VOLLEY_MAX = 12;

    static boolean fx(int anim, int prop, TownClient.Fig previewFig, TownClient.Bourg b, TownSceneClient.Known k, boolean nearby) {
        // Ids outside 128..143 return false so the caller can hand the id to another handler. Ids
        // 134..143 match no case below but still return true.
        if (anim < 128 || anim > 143) return false;
        // The id is shifted into the high bits, so two ids fired in the same nanosecond still get
        // different seeds.
        long seed = System.nanoTime() ^ ((long) anim << 40);
        double ax = k.ax(b), ay = k.ay(b), az = k.az(b); // point visé du bourg
        switch (anim) {
            case 128 -> {
                if (previewFig != null) volley(previewFig, ax, ay, az, nearby, seed);
                else { // aperçu : tous ceux qui visent tirent, plafonnés, graines échelonnées
                    int n = 0;
                    for (TownSceneClient.Mem m : k.mems) {
                        TownClient.Fig s = b.find(m.figId);
                        if (s == null || !s.visible() || s.rawAct != 102) continue;
                        // Only the first archer plays a sound, so a volley of up to 12 is heard
                        // once. Seeds are spaced by 7919, so the third archer (n = 2) gets seed +
                        // 15838.
                        volley(s, ax, ay, az, nearby && n == 0, seed + (n * 7919L));
                        // The counter is raised after the shot, so at most VOLLEY_MAX archers
                        // fire.
                        if (++n >= VOLLEY_MAX) break;
                    }
                }
            }
            case 129 -> {
                Vec3 at = previewFig != null ? TownSceneFx.body(previewFig, previewFig.bodyYaw, 0, 22, 10) : new Vec3(ax, ay + 1.2, az);
                ClientFx.add(new FxEffects.Debris(at, 0xC8A070, 14, 10, 0.06, seed));
                ClientFx.add(new FxEffects.Flash(at, 0xFFF2C8, 5, 0.35, seed + 1));
                if (nearby) TownSounds.arrowHit(at.x, at.y, at.z);
            }
            case 130 -> { // fumée verticale montante
                Vec3 at = previewFig != null ? TownSceneFx.body(previewFig, previewFig.bodyYaw, 0, 20, 9) : new Vec3(ax, ay + 1.0, az);
                for (int i = 0; i < 3; i++) { // trois bouffées étagées, chacune avec sa dérive
                    // i = 0 drifts toward -x and +z and rises 0.018 per tick. i = 1 rises 0.022
                    // straight up. i = 2 drifts toward +x and -z and rises 0.026.
                    Vec3 v = new Vec3((i - 1) * 0.004, 0.018 + i * 0.004, 0.003 * (1 - i));
                    ClientFx.add(new FxEffects.Puff(at.add(0, i * 0.12, 0), 0xF2F0EA, 50 + i * 12, 0.32 + i * 0.06,
                            v, true, 0.55f, seed + i));
                }
            }
            case 131 -> { // éclat haut
                Vec3 at = previewFig != null ? TownSceneFx.body(previewFig, previewFig.bodyYaw, 0, 30, 3) : new Vec3(ax, ay + 1.6, az);
                ClientFx.add(new FxEffects.Flash(at, 0xFFE070, 8, 0.45, seed));
                ClientFx.add(new FxEffects.Sparkles(at, 0xFFD24A, 30, 14, 0.45, 0.6, seed + 1));
            }
            case 132 -> { // l'anneau porte la couleur de la bannière du bourg
                Vec3 at = previewFig != null ? new Vec3(previewFig.x, previewFig.y + 0.05, previewFig.z)
                        : new Vec3(ax, ay + 0.05, az);
                // The ring takes the colour of b.fg even in preview, when it is centred on
                // previewFig.
                int col = TownSkins.bannerRgb(b.fg);
                ClientFx.add(new FxEffects.Ring(at, col, 14, 0.4, 3.2, 0.08, seed));
            }
            case 133 -> { // poussière légère
                Vec3 at = previewFig != null ? new Vec3(previewFig.x, previewFig.y + 0.1, previewFig.z)
                        : new Vec3(ax, ay + 0.1, az);
                ClientFx.add(new FxEffects.Puff(at, 0xB8A888, 22, 0.45, new Vec3(0, 0.01, 0), true, 0.45f, seed));
            }
        }
        return true;
    }

    /** Tir d'une flèche depuis la main de l'archer : droit vers le point visé s'il est devant lui, sinon à plat devant
     *  lui ; arrêté par le premier bloc solide. Éclats et son à l'impact seulement si le tir touche quelque chose. */
    private static void volley(TownClient.Fig f, double ax, double ay, double az, boolean nearby, long seed) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 from = TownSceneFx.body(f, f.bodyYaw, -2, 23, 9); // main de l'arc
        // Le point visé est-il devant lui, à plus de 2,5 blocs ?
        double yr = Math.toRadians(f.bodyYaw);
        // This is the facing vector for a yaw in degrees. Yaw 0 faces +z and yaw 90 faces -x.
        double fx = -Math.sin(yr), fz = Math.cos(yr); // direction du regard
        // dot is how far the target lies along the facing direction. Sideways offset is ignored,
        // so a target 3 blocks ahead and 20 to the side still counts as ahead.
        double tx = ax - f.x, tz = az - f.z, dot = tx * fx + tz * fz;
        boolean ahead = dot > 2.5; // devant lui → il vise
        // The fallback is a flat shot 14 blocks along the facing and 0.2 above the hand.
        Vec3 aim = ahead ? new Vec3(ax, ay + 1.1, az) : from.add(fx * 14, 0.2, fz * 14); // sinon : tir au ras
        // Arrêt par le décor : mur / relief entre la main et le point visé.
        var hit = mc.level.clip(new ClipContext(from, aim,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        boolean blocked = hit.getType() == HitResult.Type.BLOCK;
        Vec3 land = blocked ? hit.getLocation() : aim;
        // A 14-block flight lasts 14 / 1.4 = 10 ticks. Anything under about 4 blocks is held to 3
        // ticks.
        int life = Math.max(3, (int) Math.round(land.distanceTo(from) / 1.4)); // ~1.4 bloc/tick
        // Départ du tir : un petit éclair et une bouffée à la main.
        ClientFx.add(new FxEffects.Flash(from, 0xFFF2D0, 3, 0.18, seed));
        ClientFx.add(new FxEffects.Puff(from, 0xE8E2D4, 16, 0.18, new Vec3(fx * 0.01, 0.006, fz * 0.01), true, 0.4f, seed + 1));
        // Au terminus : éclats + son, seulement si le tir a un but (décor touché ou cible devant lui).
        boolean landed = blocked || ahead;
        // The callback runs when the projectile arrives. It returns the effects to spawn there,
        // and null spawns nothing.
        ClientFx.add(new FxEffects.Projectile(from, land, 0xE8DCC0, life, 0.03f, 0.10, () -> {
            if (!landed) return null; // tir perdu : aucun effet à l'arrivée
            if (nearby) TownSounds.arrowHit(land.x, land.y, land.z);
            return List.of(new FxEffects.Debris(land, 0xC8B080, 12, 4, 0.03, seed + 2));
        }, seed + 3));
        // Son du tir au départ.
        if (nearby) TownSounds.garrison(131, from.x, from.y, from.z);
    }

    /** Joue le son de garnison pour les identifiants 128-143. */
    static boolean sound(int animId, double x, double y, double z) {
        if (animId < 128 || animId > 143) return false;
        TownSounds.garrison(animId, x, y, z);
        return true;
    }

    /** Objets propres à la garnison (40..47). */
    static boolean isProp(int prop) {
        return prop >= 40 && prop <= 47;
    }

    /** Pose l'objet chez cet homme ; si holdPages > 0, il est retiré après holdPages * 5 ticks. */
    static void cueProp(TownClient.Bourg b, TownSceneClient.Known k, TownClient.Fig f, int prop, int holdPages) {
        if (f == null || !isProp(prop)) return;
        if (f.scene == null) f.scene = new TownScenePlayer.Rt();
        f.scene.prop = prop;
        // The prop is removed after holdPages * 5 ticks, so 4 pages give 20 ticks. 0 or less keeps
        // it until another prop replaces it.
        f.scene.propUntil = holdPages > 0 ? TownClient.localTicks() + holdPages * 5L : 0;
    }

    /** Dessine l'objet de garnison porté. 0 = rien dessiné (ou objet expiré), sinon au moins 1. */
    static int emitProp(VertexConsumer c, PoseStack pose, TownModel.Rig r, TownClient.Fig f, int light, int alpha) {
        if (f.scene == null || c == null || !isProp(f.scene.prop)) return 0;
        // Expiry is only checked here, when the prop is drawn. An expired prop is cleared then,
        // and stays set while the figure is not drawn.
        if (f.scene.propUntil > 0 && TownClient.localTicks() > f.scene.propUntil) { f.scene.prop = 0; f.scene.propUntil = 0; return 0; }
        // This maps garrison props 40..47 to TownProps ids. 47 falls to the default, 130.
        int rawProp = switch (f.scene.prop) {
            case 40 -> 126;
            case 41 -> 128;
            case 42 -> 14;
            case 43 -> 129;
            case 44 -> 131;
            case 45 -> 61;
            case 46 -> 64;
            default -> 130;
        };
        // The result is raised to at least 1, so the caller sees the prop as drawn even if
        // TownProps returned 0.
        return Math.max(1, TownProps.emitProp(c, pose, r, f, rawProp, light, alpha));
    }
}
