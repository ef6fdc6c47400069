package com.solvinix.client.fx;

import com.solvinix.client.ClientRankData;
import com.solvinix.data.Cosmetics;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Apercu "en jeu" d'un effet : pendant quelques secondes, le style choisi
 * remplace celui de la couche testee, autour de ton propre personnage, avec la
 * camera en tiers-personne. A la fin, la vue d'origine est restauree.
 * Non persiste (essai pur).
 */
public final class FxTestMode {
    /**
     * These ids are compared with equals() in override() and tick(). Callers must pass exactly
     * these strings.
     */
    public static final String TRAIL = "trail";
    public static final String GROUND = "ground";
    public static final String BODY = "body";
    public static final String KILL = "kill";
    public static final String ACTION = "action";

    private FxTestMode() {}

    /** Duree de l'essai (ticks jeu). */
    public static final int DURATION = 120;

    private static String layer = null;
    private static String style = null;
    private static int ticksLeft = 0;
    private static int age = 0;
    /** Vue d'origine, sauvee au lancement et restauree a la fin. */
    private static CameraType previousCamera = null;

    /**
     * Both conditions are needed, because stop() clears layer and ticksLeft together.
     */
    public static boolean active() { return ticksLeft > 0 && layer != null; }

    /** Le style de la couche en test s'il est actif, sinon l'equipe normale. */
    public static String override(String forLayer, String normal) {
        // forLayer must not be null. The style returned may be "none", and callers get it
        // unchanged.
        return (active() && forLayer.equals(layer)) ? style : normal;
    }

    // =========== DEMARRAGE / ARRET =============================================

    /** Lance l'essai (6 s). */
    public static void start(String forLayer, String styleId) {
        Minecraft mc = Minecraft.getInstance();
        // With missing arguments or no player, a trial already running is left untouched.
        if (mc.player == null || forLayer == null || styleId == null) return;
        layer = forLayer;
        style = styleId;
        ticksLeft = DURATION;
        age = 0;
        // Camera tiers-personne pendant l'essai : on VOIT l'effet sur son corps.
        if (previousCamera == null) previousCamera = mc.options.getCameraType();
        setCamera(mc, CameraType.THIRD_PERSON_BACK);
        String hint = switch (forLayer) {
            case TRAIL -> "deplace-toi pour la voir";
            case KILL -> "rejoue devant toi";
            case ACTION -> "saut, atterrissage, sprint, plongeon";
            default -> "autour de toi";
        };
        mc.gui.setOverlayMessage(Component.literal(
            "§bApercu en jeu §7(6 s) : §f" + hint), false);
    }

    /** Arret propre. */
    public static void stop() {
        Minecraft mc = Minecraft.getInstance();
        // State is cleared first, so active() is already false while the camera is being restored.
        ticksLeft = 0;
        layer = null;
        style = null;
        if (previousCamera != null) {
            // On ne remet la vue que si on ne l'a PAS changee entre-temps (si le
            // joueur a change de vue lui-meme, on ne lui impose rien).
            if (mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK) {
                setCamera(mc, previousCamera);
            }
            // This is cleared even when the view is not restored, so the next start() saves the
            // current view afresh.
            previousCamera = null;
        }
    }

    /** Bascule la vue comme le ferait F5, en resynchronisant le rendu. */
    private static void setCamera(Minecraft mc, CameraType type) {
        CameraType old = mc.options.getCameraType();
        if (old == type) return;
        mc.options.setCameraType(type);
        // The entity post effect is rechecked only when switching between first and third person.
        // In first person it follows the camera entity; otherwise it is passed null.
        if (old.isFirstPerson() != type.isFirstPerson()) {
            mc.gameRenderer.checkEntityPostEffect(type.isFirstPerson() ? mc.getCameraEntity() : null);
        }
        // The level renderer is asked to update after any change of view.
        mc.levelRenderer.needsUpdate();
    }

    // =========== TICK : LES DECLENCHEURS =======================================

    /** Appele chaque tick jeu. */
    public static void tick() {
        if (ticksLeft <= 0) {
            // Ne jamais garder une vue tiers-personne hors essai.
            if (previousCamera != null) stop();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // If the player or level disappears, the trial ends and the camera is restored.
        if (p == null || mc.level == null) { stop(); return; }
        // L'essai est fige pendant la pause.
        if (mc.isPaused()) return;

        age++;
        // The last tick stops before any trigger runs, so the triggers only ever see ages 1 to
        // 119.
        if (--ticksLeft <= 0) { stop(); return; }

        UUID id = p.getUUID();
        // The phase is at least 1, even when the player has none.
        int phase = Math.max(1, ClientRankData.cosmeticPhaseOfPlayer(id));
        float time = ClientFx.time(0f);
        int color = ClientRankData.auraColorOfPlayer(id);
        // A negative color, meaning none, falls back to white.
        if (color < 0) color = 0xFFFFFF;
        // This exact color value is replaced by a hue that cycles with time.
        if (color == 0xFF6AD5) color = Cosmetics.hsv(time * 0.008f, 0.8f, 1f);

        Vec3 feet = p.position();
        double yaw = Math.toRadians(p.getYRot());
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0). The vector is horizontal and one
        // block long.
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)); // devant le regard, a plat

        if (KILL.equals(layer) && !"none".equals(style)) {
            // Effet de mort rejoue a 3 blocs devant le joueur, toutes les 2 s.
            if (age % 40 == 10) {
                FxPalette pal = new FxPalette(color,
                    ClientRankData.getPlayerKillColors(id),
                    ClientRankData.getPlayerKillRainbow(id));
                Vec3 ground = feet.add(fwd.scale(3.0));
                // The clamp leaves 1.41 unchanged, so every preview uses k = 1.41.
                float k = Math.max(0.8f, Math.min(2.2f, 1.41f));
                KillFx.play(style, pal, ground, ground.add(0, 1.0, 0), k, time, 0);
                // Category 0, so the preview never adds the level-up sound.
                FxSounds.kill(style, ground.add(0, 1.0, 0), 0, k);
            }
        } else if (ACTION.equals(layer)) {
            // Choregraphie de 5 s par cycle, grossie selon la phase.
            FxPalette pal = new FxPalette(color, ClientRankData.getPlayerActionColors(id),
                ClientRankData.getPlayerActionRainbow(id));
            // Phase 1 gives 0.8. Phase 10 and above gives the maximum of 1.25.
            float m = 0.75f + Math.min(10, phase) * 0.05f;
            // The cycle is 100 ticks long. Within 120 ticks, c == 5 fires twice, at ages 5 and
            // 105.
            int c = age % 100;
            if (c == 5) ActionFx.demo(0, style, pal, feet, null, 0, m, time);
            else if (c == 30) ActionFx.demo(1, style, pal, feet, null, 6, m, time);
            else if (c >= 50 && c < 68 && c % 3 == 0) {
                // This runs six times, at c = 50, 53 and so on up to 65. The point moves 0.12
                // blocks ahead per tick, from 0 to 1.8 blocks.
                ActionFx.demo(2, style, pal,
                    feet.add(fwd.scale((c - 50) * 0.12)), fwd.scale(0.28), 0, m, time);
            } else if (c == 75) ActionFx.demo(3, style, pal, feet, null, 0, m, time);
            else if (c == 92) ActionFx.demo(4, style, pal, feet, null, 0, m, time);
        }
    }
}
