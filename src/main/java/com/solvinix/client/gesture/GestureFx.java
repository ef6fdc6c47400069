/*
 * Turns animation markers into client-side effects, and also draws a tug-of-war rope, a two-player
 * rope and a block ping marker. After install registers onMarker, each marker event takes one
 * path. Premium markers go to PremiumGestureFx along with the display flag. Non-"fx:" or filtered
 * markers stop. "fx:libre_" markers go to LibreGesturesFx. The rest fall through this class's
 * first switch into lot2. Group effects share the static onceKey/onceTick pair and are placed with
 * groupCentre. Ropes live in ROPES keyed by entity id: rope creates them, ropeSeg switches them to
 * duel mode, and clear empties the map. ping builds a PingMarker whose appearance is delayed
 * toward the packet's start tick.
 */
package com.solvinix.client.gesture;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxContext;
import com.solvinix.client.fx.FxEffect;
import com.solvinix.client.fx.FxEffects.Cone;
import com.solvinix.client.fx.FxEffects.Flash;
import com.solvinix.client.fx.FxEffects.Rays;
import com.solvinix.client.fx.FxEffects.Ring;
import com.solvinix.client.fx.FxEffects.HoloText;
import com.solvinix.client.fx.FxEffects.Confetti;
import com.solvinix.client.fx.FxEffects.PaperConfetti;
import com.solvinix.client.fx.FxEffects.Petals;
import com.solvinix.client.fx.FxEffects.Puff;
import com.solvinix.client.fx.FxEffects.SparkBurst;
import com.solvinix.client.fx.FxEffects.Sparkles;
import com.solvinix.client.fx.FxGeom;
import com.solvinix.client.fx.FxRenderTypes;
import com.solvinix.client.fx.LikeFx.Hearts;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.network.GestureStatePacket;
import com.solvinix.network.PingMarkerPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Effets visuels des gestes, déclenchés par les marqueurs {@code fx:*} des animations.
 *
 * <p>Les origines sont exprimées dans le repère corps du joueur ({@link GestureClient#bodyPoint}).
 * Le listener s'exécute chez tous les clients qui voient le joueur ; l'affichage est filtré
 * par les réglages client « à soi » / « aux autres ».</p>
 */
final class GestureFx {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private GestureFx() {
    }

    /** Ancres dans le repère corps : check du front et main du high five. */
    private static final double[] CHECK_PT = {-4.0, 18.5, 7.6};
    /**
     * Shared by the "fx:highfive_burst" marker and by perfect(), so both effects appear at the
     * same hand point.
     */
    private static final double[] HIGHFIVE_PT = {-6.5, 28.0, 6.0};

    /** Branche le listener sur {@link GestureMarkers}. */
    static void install() {
        // Until this runs, marker events produce no effects from this class; afterwards every
        // marker passes through onMarker.
        GestureMarkers.setListener(GestureFx::onMarker);
    }

    /** Oublie toutes les cordes en cours. */
    static void clear() {
        // Only the lookup map is emptied. Rope instances already handed to ClientFx keep their
        // current dead flag, and rope and ropeSeg simply stop finding them by entity id.
        ROPES.clear();
    }

    /** Seul l'AFFICHAGE est filtré, selon qu'il s'agit du joueur local ou d'un autre. */
    private static boolean allowed(AbstractClientPlayer p) {
        Minecraft mc = Minecraft.getInstance();
        // Reference comparison with mc.player picks the self setting for the local player and the
        // others setting for everyone else.
        return p == mc.player ? RanksClientConfig.gestureFxSelf() : RanksClientConfig.gestureFxOthers();
    }

    /** Seed de jitter propre à chaque effet. */
    private static long seed() {
        // Successive calls can return close or equal values, so callers that need several distinct
        // seeds in one go add +1, +2, … to one seed value.
        return System.nanoTime();
    }

    private static void onMarker(AbstractClientPlayer p, GestureClip clip, String role, GestureClip.Marker marker) {
        String evt = marker.event();
        // Les marqueurs premium reçoivent eux-mêmes le filtre d'affichage.
        if (evt.startsWith("fx:prem_")) {
            // Premium markers are checked before the general filter, so they are forwarded even
            // when display is off; PremiumGestureFx receives the allowed flag and decides for
            // itself.
            PremiumGestureFx.onMarker(p, evt, allowed(p));
            return;
        }
        // Anything not prefixed "fx:" is ignored, and the display filter is applied before any
        // position is computed.
        if (!evt.startsWith("fx:") || !allowed(p)) return;

        // The facing yaw is computed once and passed to every bodyPoint call, so all anchors of
        // one marker share the same orientation.
        float yaw = GestureClient.facing(p);
        if (evt.startsWith("fx:libre_")) {
            LibreGesturesFx.play(p, yaw, evt);
            return;
        }
        // Events not matched here reach lot2 through the default branch, so a new event name can
        // go in either switch, as long as it is not duplicated.
        switch (evt) {
            case "fx:check_burst" -> {
                // CHECK_PT supplies the body-frame offset, the same way HIGHFIVE_PT does below.
                Vec3 c = GestureClient.bodyPoint(p, yaw, CHECK_PT[0], CHECK_PT[1], CHECK_PT[2]);
                ClientFx.add(new Flash(c, 0xFFD6A0, 6, 0.28, seed()));
                ClientFx.add(new SparkBurst(c, 0xFFD69A, 10, 7, 0.05, 0.11, 0.1, seed()));
            }
            case "fx:highfive_burst" -> {
                Vec3 c = GestureClient.bodyPoint(p, yaw, HIGHFIVE_PT[0], HIGHFIVE_PT[1], HIGHFIVE_PT[2]);
                ClientFx.add(new Flash(c, 0xFFEC8C, 7, 0.40, seed()));
                // Rays, flash and sparks all start from the same point c, so they read as one
                // burst.
                ClientFx.add(new Rays(c, 0xFFF2B0, 8, 8, 0.45, 0.025, false, seed()));
                ClientFx.add(new SparkBurst(c, 0xFFE070, 14, 10, 0.06, 0.14, 0.25, seed()));
            }
            case "fx:hearts" -> {
                Vec3 c = GestureClient.bodyPoint(p, yaw, 0.0, 30.0, 4.2);
                ClientFx.add(new Hearts(c, 0xFF7AA6, 48, 5, seed()));
            }
            case "fx:tape_haut" -> burst(GestureClient.bodyPoint(p, yaw, -7.0, 30.5, 8.0), 0xFFEC8C, 0.3, 8);
            case "fx:tape_bas" -> burst(GestureClient.bodyPoint(p, yaw, -7.0, 13.0, 8.0), 0xFFEC8C, 0.25, 6);
            case "fx:explosion_doigts" -> ClientFx.add(new SparkBurst(
                    GestureClient.bodyPoint(p, yaw, -7.0, 19.0, 8.0), 0xFFFFFF, 5, 8, 0.05, 0.12, 0.05, seed()));
            case "fx:clin_oeil" -> ClientFx.add(new Sparkles(
                    GestureClient.bodyPoint(p, yaw, -2.0, 28.0, 4.0), 0xFFF2B0, 12, 3, 0.08, 0.10, seed()));
            // « Oups ! » au-dessus de l'initiateur seulement.
            case "fx:bulle_rate" -> {
                // Only the client-side player playing the "initiator" role shows the text; the
                // partner's copy of the same marker adds nothing.
                if ("initiator".equals(role)) {
                    ClientFx.add(new HoloText(GestureClient.bodyPoint(p, yaw, 0.0, 38.0, 0.0),
                            "Oups !", "", 0xFFB070, 34, 1.3f, 0.25, seed()));
                }
            }
            // Grande gerbe tricolore.
            case "fx:etincelles_record" -> {
                Vec3 c = GestureClient.bodyPoint(p, yaw, -7.0, 32.0, 8.0);
                ClientFx.add(new Flash(c, 0xFFD24A, 8, 0.45, seed()));
                // The three bursts differ only in colour and seed; the +1 and +2 offsets keep
                // their seeds distinct even if nanoTime returns the same value twice.
                ClientFx.add(new SparkBurst(c, 0xFFD24A, 6, 22, 0.06, 0.16, 0.2, seed()));
                ClientFx.add(new SparkBurst(c, 0xFF9A3A, 4, 22, 0.06, 0.16, 0.2, seed() + 1));
                ClientFx.add(new SparkBurst(c, 0x8FD3FF, 4, 22, 0.06, 0.16, 0.2, seed() + 2));
            }
            // All remaining "fx:" events, including unknown ones, are handled by lot2.
            default -> lot2(p, clip, role, yaw, evt);
        }
    }

    /** Boum de canon — confettis papier + or, et quatre puffs de fumée. */
    private static void canonBoum(Vec3 c) {
        // Paper confetti and gold confetti are added first, then four smoke puffs, all centred on
        // c.
        ClientFx.add(new PaperConfetti(c, 60, 70, 0.20, seed()));
        ClientFx.add(new Confetti(c, 0xFFD24A, 26, 8, 0.12, seed()));
        for (int i = 0; i < 4; i++) {
            // (i - 1.5) * 0.12 spreads the puffs along x at -0.18, -0.06, 0.06 and 0.18, while (i
            // & 1) * 0.12 alternates their height between 0 and 0.12.
            ClientFx.add(new Puff(c.add((i - 1.5) * 0.12, (i & 1) * 0.12, 0.0),
                    0x2E2A28, 26, 0.35, new Vec3(0, 0.012, 0), true, 0.6f, seed() + 7 + i));
        }
    }

    /** Tir depuis la bouche du canon tenu ; sans canon, le boum part du point de repli. */
    private static void canonShot(AbstractClientPlayer p, Vec3 fallback) {
        // When non-null, the first three entries are read as the muzzle position and the next
        // three as its direction.
        double[] m = GestureProps.muzzle(p);
        // With no held canon, only the confetti and smoke of canonBoum play, at the caller's
        // body-frame fallback point.
        if (m == null) { canonBoum(fallback); return; }
        Vec3 at = new Vec3(m[0], m[1], m[2]);
        Vec3 dir = new Vec3(m[3], m[4], m[5]);
        // One seed value with offsets +1 to +4 gives each of the five shot effects its own jitter.
        long s = seed();
        ClientFx.add(new Puff(at, 0xFFE2A0, 5, 0.16, Vec3.ZERO, true, 0.9f, s));
        ClientFx.add(new Cone(at, dir, 0xFFA040, 4, 24.0, 0.35, 4, s + 1));
        // The sparks and the boum start 0.12 times dir in front of the muzzle rather than at the
        // muzzle itself.
        Vec3 c = at.add(dir.scale(0.12));
        ClientFx.add(new SparkBurst(c, 0xFFD24A, 14, 5, 0.02, 0.09, 0.15, s + 2));
        ClientFx.add(new SparkBurst(c, 0xFF5A5A, 14, 4, 0.02, 0.09, 0.15, s + 3));
        ClientFx.add(new SparkBurst(c, 0x7FC8FF, 14, 4, 0.02, 0.09, 0.15, s + 4));
        canonBoum(c);
    }

    /** Second lot de marqueurs ; les rituels de groupe sont ancrés sur {@link #groupCentre}. */
    private static void lot2(AbstractClientPlayer p, GestureClip clip, String role, float yaw, String evt) {
        // Ring and floor sparkle effects use the player's position, which sits at foot level,
        // instead of a body-frame point.
        Vec3 feet = p.position();
        switch (evt) {
            case "fx:dance_beat" -> ClientFx.add(new Ring(feet, 0xFF8FD8, 14, 0.25, 1.2, 0.06, seed()));
            case "fx:spin_ring" -> ClientFx.add(new Ring(feet, 0xFFB070, 12, 0.30, 1.4, 0.05, seed()));
            case "fx:spotlight" -> ClientFx.add(new Sparkles(feet, 0xFFF2B0, 40, 16, 0.60, 2.1, seed()));
            case "fx:prestige_beat" -> {
                ClientFx.add(new Ring(feet, 0xC77DFF, 16, 0.30, 1.3, 0.06, seed()));
                ClientFx.add(new Sparkles(feet, 0xFFE08A, 30, 6, 0.50, 1.4, seed()));
            }
            case "fx:prestige_burst" -> {
                Vec3 chest = GestureClient.bodyPoint(p, yaw, 0.0, 20.0, 6.0);
                ClientFx.add(new SparkBurst(chest, 0xC77DFF, 22, 14, 0.05, 0.11, 0.25, seed()));
                ClientFx.add(new SparkBurst(chest, 0xFFE08A, 22, 8, 0.05, 0.09, 0.30, seed()));
                ClientFx.add(new Ring(feet, 0xC77DFF, 20, 0.30, 1.6, 0.07, seed()));
                ClientFx.add(new Sparkles(feet, 0xE6C8FF, 44, 12, 0.70, 2.0, seed()));
            }
            // burst(point, colour, size, sparks): size goes to the Flash and sparks is the spark
            // count, as in the helper near the end of the class.
            case "fx:deal_burst" ->
                    burst(GestureClient.bodyPoint(p, yaw, -4.0, 17.0, 6.0), 0xFFD69A, 0.35, 12);
            case "fx:clink_burst" ->
                    burst(GestureClient.bodyPoint(p, yaw, -4.0, 24.0, 7.0), 0xFFE9B0, 0.30, 10);
            case "fx:slam_burst" ->
                    burst(GestureClient.bodyPoint(p, yaw, -5.0, 17.0, 16.5), 0xFFB070, 0.45, 14);
            case "fx:pow_star" -> {
                Vec3 c = GestureClient.bodyPoint(p, yaw, 0.0, 24.0, 12.0);
                ClientFx.add(new Flash(c, 0xFFE070, 8, 0.6, seed()));
                ClientFx.add(new Rays(c, 0xFFF2B0, 10, 10, 0.6, 0.03, false, seed()));
            }
            case "fx:canon_clic" ->
                    ClientFx.add(new Puff(GestureClient.bodyPoint(p, yaw, -1.0, 27.0, 8.0),
                            0xC8C8C8, 14, 0.2, new Vec3(0, 0.01, 0), true, 0.35f, seed()));
            case "fx:canon_clic_autre" ->
                    ClientFx.add(new Puff(GestureClient.bodyPoint(p, yaw, 0.0, 27.0, 18.0),
                            0xC8C8C8, 14, 0.2, new Vec3(0, 0.01, 0), true, 0.35f, seed()));
            // The "_autre" variant differs only in its fallback point, 20 instead of 6 forward in
            // body units; both use the muzzle when a canon is held.
            case "fx:canon_boum" -> canonShot(p, GestureClient.bodyPoint(p, yaw, 0.0, 28.0, 6.0));
            case "fx:canon_boum_autre" -> canonShot(p, GestureClient.bodyPoint(p, yaw, 0.0, 28.0, 20.0));
            case "fx:confetti" ->
                    ClientFx.add(new Confetti(GestureClient.bodyPoint(p, yaw, 0.0, 34.0, 0.0),
                            0xFFD24A, 30, 22, 0.10, seed()));
            case "fx:notes" ->
                    ClientFx.add(new HoloText(GestureClient.bodyPoint(p, yaw, 0.0, 36.0, 6.0),
                            "♪", "", 0xE7A6FF, 34, 1.4f, 0.5, seed()));
            case "fx:sparkle" ->
                    ClientFx.add(new Sparkles(GestureClient.bodyPoint(p, yaw, -3.0, 12.0, 8.0),
                            0xFFF2B0, 30, 8, 0.15, 0.35, seed()));
            case "fx:ecrin_pop" ->
                    ClientFx.add(new Flash(GestureClient.bodyPoint(p, yaw, -3.0, 12.0, 8.0),
                            0xFFE9B0, 6, 0.25, seed()));
            case "fx:petit_nuage" ->
                    ClientFx.add(new Puff(GestureClient.bodyPoint(p, yaw, 0.0, 36.0, 0.0),
                            0x9AA3B0, 30, 0.4, Vec3.ZERO, true, 0.5f, seed()));
            case "fx:dust_puff" -> {
                for (int i = 0; i < 3; i++) {
                    // (i - 1) * 6.0 places three puffs at -6, 0 and +6 across the body, all 14
                    // units behind it.
                    ClientFx.add(new Puff(GestureClient.bodyPoint(p, yaw, (i - 1) * 6.0, 1.0, -14.0),
                            0xB8AE9A, 22, 0.35, new Vec3(0, 0.004, 0), true, 0.4f, seed() + i));
                }
            }
            case "fx:poussiere_pieds" -> { // un nuage par pied
                for (int i = 0; i < 2; i++) {
                    // (i - 0.5) * 4.0 yields -2 and +2, one puff under each foot.
                    ClientFx.add(new Puff(GestureClient.bodyPoint(p, yaw, (i - 0.5) * 4.0, 1.0, 6.0),
                            0xB8AE9A, 18, 0.30, new Vec3(0, 0.004, 0), true, 0.4f, seed() + i));
                }
            }
            // substring(7) removes the seven-character prefix "fx:pfc_", so "fx:pfc_2" displays
            // "2".
            case "fx:pfc_1", "fx:pfc_2", "fx:pfc_3" -> // chiffre du décompte
                    ClientFx.add(new HoloText(GestureClient.bodyPoint(p, yaw, 0.0, 36.0, 11.0),
                            evt.substring(7), "", 0x9FE07A, 9, 1.6f, 0.15, seed()));
            case "fx:pfc_pierre", "fx:pfc_feuille", "fx:pfc_ciseaux" -> {
                // Maps pierre, feuille and ciseaux to indices 1, 2 and 3, so both GestureDefs
                // arrays need at least four entries; index 0 is never chosen here.
                int sign = evt.endsWith("pierre") ? 1 : evt.endsWith("feuille") ? 2 : 3;
                // The sign label is raised above the name tag by signAnchor, so it does not
                // overlap the countdown digits placed at body height 36.
                ClientFx.add(new HoloText(signAnchor(p, yaw),
                        GestureDefs.PFC_GLYPHS[sign], GestureDefs.PFC_NAMES[sign], 0xFFFFFF, 72, 1.5f, 0.2, seed()));
            }
            case "fx:dizzy_stars" ->
                    ClientFx.add(new Sparkles(GestureClient.bodyPoint(p, yaw, 0.0, 31.0, 0.0),
                            0xFFE070, 36, 6, 0.35, 0.15, seed()));
            case "fx:photo_flash" ->
                    ClientFx.add(new Flash(GestureClient.bodyPoint(p, yaw, 0.0, 24.0, 14.0),
                            0xFFFFFF, 6, 0.9, seed()));
            case "fx:shine" ->
                    ClientFx.add(new Sparkles(GestureClient.bodyPoint(p, yaw, 0.0, 22.0, 2.0),
                            0xFFE9B0, 20, 6, 0.40, 0.30, seed()));
            case "fx:tears" ->
                    ClientFx.add(new Sparkles(GestureClient.bodyPoint(p, yaw, 0.0, 25.0, 4.5),
                            0x8FC8FF, 24, 5, 0.12, 0.25, seed()));
            case "fx:thumbs_up" ->
                    ClientFx.add(new Flash(GestureClient.bodyPoint(p, yaw, -6.0, 24.0, 8.0),
                            0x9FE07A, 7, 0.3, seed()));
            case "fx:zen_breath" ->
                    ClientFx.add(new Sparkles(feet, 0x9FE0C8, 40, 8, 0.55, 1.0, seed()));
            // Bulles de dialogue des rituels de groupe, affichées au-dessus du groupe.
            case "fx:bulle_1", "fx:bulle_2", "fx:bulle_3", "fx:bulle_a_toi",
                 "fx:bulle_ouais", "fx:bulle_en_avant_marche", "fx:bulle_halte",
                 "fx:bulle_saluez", "fx:bulle_sante", "fx:bulle_tirez", "fx:bulle_victoire",
                 "fx:bulle_il_etait", "fx:bulle_bouh", "fx:bulle_souriez",
                 "fx:bulle_hip_hip", "fx:bulle_hourra",
                 "fx:cri_create_france" -> groupBubble(p, clip, evt);
            case "fx:confettis" -> {
                // Each group member receives the same marker on the same tick, and once lets only
                // the first of them add confetti.
                if (once("triomphe", p)) {
                    ClientFx.add(new Confetti(groupCentre(p, clip, 2.4), 0xFFD24A, 36, 32, 0.12, seed()));
                }
            }
            case "fx:flash" -> {
                // Only the player in the "photographe" role emits the flash, so one flash appears
                // per photo even when others play the same clip.
                if ("photographe".equals(role)) {
                    Vec3 c = GestureClient.bodyPoint(p, yaw,
                            -3.0, 24.0, 12.0);
                    // Pour le joueur local, le flash est différé.
                    if (p == Minecraft.getInstance().player) {
                        // The local player's flash is handed to GestureClient.deferFlash, which
                        // uses flashAt as its drawing routine.
                        GestureClient.deferFlash(c);
                    } else {
                        flashAt(c);
                    }
                }
            }
            case "fx:polaroid" -> {
                if ("photographe".equals(role)) {
                    ClientFx.add(new HoloText(GestureClient.bodyPoint(p, yaw, 0.0, 36.0, 4.0),
                            "Clic !", "", 0xFFF2B0, 30, 1.2f, 0.3, seed()));
                }
            }
            case "fx:souffle_guimauve" ->
                    ClientFx.add(new Puff(GestureClient.bodyPoint(p, yaw, -2.0, 18.0, 16.0),
                            0xFFFFFF, 18, 0.18, new Vec3(0, 0.01, 0), true, 0.45f, seed()));
            case "fx:plumes" ->
                    ClientFx.add(new Petals(GestureClient.bodyPoint(p, yaw, -4.0, 26.0, 16.0),
                            0xFFFFFF, 30, 12, 0.08, seed()));
            case "fx:concert_final" -> {
                if (once("concert", p)) {
                    ClientFx.add(new Confetti(groupCentre(p, clip, 2.6), 0xC8B6FF, 36, 34, 0.12, seed()));
                }
            }
            case "fx:ola_spark" ->
                    ClientFx.add(new Sparkles(GestureClient.bodyPoint(p, yaw, 0.0, 34.0, 0.0),
                            0x8FD3FF, 16, 4, 0.25, 0.30, seed()));
            case "fx:hearts_groupe", "fx:etoile" ->
                    ClientFx.add(new Sparkles(GestureClient.bodyPoint(p, yaw, 0.0, 30.0, 0.0),
                            0xFFE070, 24, 6, 0.3, 0.4, seed()));
            case "fx:rires" ->
                    ClientFx.add(new HoloText(GestureClient.bodyPoint(p, yaw, 0.0, 34.0, 0.0),
                            "ha ha", "", 0xFFE070, 30, 0.9f, 0.35, seed()));
            case "fx:clink_burst_groupe" -> { // une seule gerbe par groupe
                if (once("clink", p)) {
                    burst(groupCentre(p, clip, 1.25), 0xFFE9B0, 0.45, 18);
                }
            }
            case "fx:dance_join" ->
                    ClientFx.add(new Ring(feet, 0xFF8FD8, 12, 0.2, 1.0, 0.05, seed()));
            case "fx:flashmob_final" -> {
                if (once("flashfin", p)) {
                    ClientFx.add(new Confetti(groupCentre(p, clip, 2.4), 0xFF8FD8, 34, 30, 0.12, seed()));
                }
            }
            case "fx:spotlight_soliste" ->
                    ClientFx.add(new Sparkles(feet, 0xFFF2B0, 50, 14, 0.7, 2.2, seed()));
            // Recognised markers that intentionally have no visual effect land here silently, as
            // do unknown names.
            default -> { /* marqueur sans particules */ }
        }
    }

    /** Ancre des signes PFC : au-dessus de l'étiquette de nom, un peu en arrière du corps. */
    private static Vec3 signAnchor(AbstractClientPlayer p, float yaw) {
        // Ratio of the bounding-box width to 0.6, the default player width: 1.0 for a normal
        // player and larger for scaled ones.
        float size = p.getBbWidth() / 0.6f;
        // The name tag attachment may be missing, in which case the bounding-box height is used
        // instead.
        Vec3 tag = p.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, yaw);
        // For example, with no tag, height 1.8 and size 1.0, the sign sits 1.8 + 1.15 + 0.4 = 3.35
        // blocks above the feet.
        double top = (tag != null ? tag.y : p.getBbHeight()) + 1.15 * size + 0.4;
        Vec3 back = GestureClient.bodyPoint(p, yaw, 0.0, 0.0, -3.0);
        // x and z come from the point 3 units behind the body, and y is measured from the player's
        // feet.
        return new Vec3(back.x, p.getY() + top, back.z);
    }

    /** Flash du photographe ; aussi appelé pour le flash différé du joueur local. */
    static void flashAt(Vec3 c) {
        // Larger flash and rays than the other effects, because this also serves as the camera
        // flash for the deferred path.
        ClientFx.add(new Flash(c, 0xFFFFFF, 6, 1.2, seed()));
        ClientFx.add(new Rays(c, 0xFFFFF0, 8, 10, 1.0, 0.03, false, seed()));
    }

    /** Déduplication par tick : un même effet de groupe ne joue qu'une fois par tick de jeu. */
    private static String onceKey = "";
    /**
     * A single shared slot: only the most recent key and tick are remembered, so a key repeated
     * after a different key on the same tick passes again.
     */
    private static long onceTick = Long.MIN_VALUE;

    private static boolean once(String key, AbstractClientPlayer p) {
        // Uses the level's game time, which every player in the same level shares, so group
        // members on one tick compare equal.
        long t = p.level().getGameTime();
        // Rejects only an exact repeat, meaning the same key on the same tick; a new tick or a
        // different key resets the slot and passes.
        if (t == onceTick && key.equals(onceKey)) return false;
        onceTick = t;
        onceKey = key;
        return true;
    }

    /**
     * Centre du groupe : barycentre horizontal des joueurs à moins de 12 blocs qui jouent le
     * même clip, lancé au même tick ; hauteur prise sur le plus haut d'entre eux.
     */
    private static Vec3 groupCentre(AbstractClientPlayer p, GestureClip clip, double height) {
        // y starts far below any real position so the first matching player always sets it; the
        // result uses the highest player's y.
        double x = 0, z = 0, y = -1e9;
        int n = 0;
        GestureLayer own = ClientGestures.layer(p);
        // With no layer the start tick defaults to 0, so groupCentre then only groups players
        // whose layers report clip start 0.
        long start = own == null ? 0L : own.clipStart();
        for (Player o : p.level().players()) {
            // 144.0 is 12 squared, compared against squared distance; p itself qualifies at
            // distance zero.
            if (!(o instanceof AbstractClientPlayer ap) || o.distanceToSqr(p) > 144.0) continue;
            GestureLayer l = ClientGestures.layer(ap);
            // The clip comparison is by reference, and an equal clip start tick is required too,
            // so players from separate launches of the same gesture are kept apart.
            if (l == null || l.clip() != clip || l.clipStart() != start) continue;
            x += o.getX();
            z += o.getZ();
            y = Math.max(y, o.getY());
            n++;
        }
        // When no player matches, for example if p has no layer, the centre falls back to p's own
        // position raised by height.
        if (n == 0) return p.position().add(0.0, height, 0.0);
        // Example: two matching players at x = 0 and x = 4 with feet y 64 and 65 give centre x 2
        // and y 65 + height.
        return new Vec3(x / n, y + height, z / n);
    }

    /** Bulle de dialogue {@code fx:bulle_*} au-dessus du groupe, une seule fois par groupe. */
    private static void groupBubble(AbstractClientPlayer p, GestureClip clip, String evt) {
        // The dedup key is the event string, so different bubbles on the same tick are not merged
        // with each other.
        if (!once(evt, p)) return;
        final String text = switch (evt) {
            case "fx:bulle_1" -> "1";
            case "fx:bulle_2" -> "2";
            case "fx:bulle_3" -> "3";
            case "fx:bulle_a_toi" -> "A toi !";
            case "fx:bulle_ouais" -> "Ouais !";
            case "fx:bulle_en_avant_marche" -> "En avant, marche !";
            case "fx:bulle_halte" -> "Halte !";
            case "fx:bulle_saluez" -> "Saluez !";
            case "fx:bulle_sante" -> "Sante !";
            case "fx:bulle_tirez" -> "Tirez !";
            case "fx:bulle_il_etait" -> "Il etait une fois...";
            case "fx:bulle_bouh" -> "BOUH !";
            case "fx:bulle_souriez" -> "Souriez !";
            case "fx:bulle_hip_hip" -> "Hip hip...";
            case "fx:bulle_hourra" -> "Hourra !";
            case "fx:cri_create_france" -> "Create France !";
            // Only "fx:bulle_victoire" reaches the default here, because groupBubble is called
            // just for the event names listed in lot2.
            default -> "Victoire !"; // bulle_victoire
        };
        // The "fx:cri_create_france" shout is drawn at scale 1.8 and all the other bubbles at 1.4.
        float scale = evt.equals("fx:cri_create_france") ? 1.8f : 1.4f;
        bubbleAt(groupCentre(p, clip, 2.5), text, scale);
    }

    /** Bulle de texte en un point du monde, si au moins un des deux réglages d'affichage est actif. */
    static void bubble(double x, double y, double z, String text) {
        // There is no player to classify here, so the bubble shows if either display setting is
        // on; null or empty text shows nothing.
        if (text == null || text.isEmpty()
                || !(RanksClientConfig.gestureFxOthers() || RanksClientConfig.gestureFxSelf())) return;
        bubbleAt(new Vec3(x, y, z), text, 1.4f);
    }

    private static void bubbleAt(Vec3 at, String text, float scale) {
        // All bubbles share this colour and the numeric parameters passed with it; only position,
        // text and scale vary.
        ClientFx.add(new HoloText(at, text, "", 0xFFF2B0, 34, scale, 0.25, seed()));
    }

    // -- Tir à la corde ---------------------------------------------------------

    private static final Map<Integer, Rope> ROPES = new HashMap<>();

    /** Bascule une corde existante sur un segment de duel (traction ou victoire). */
    static void ropeSeg(GestureStatePacket msg) {
        // Only an existing, non-dead rope can enter duel mode; a segment packet with no prior rope
        // is ignored.
        Rope r = ROPES.get(msg.entityId());
        if (r == null || r.dead) return;
        String seg = msg.role();
        // "t" selects the traction clip and "v" the victory clip; any other role leaves seg null,
        // and renderDuel then draws at the fixed base offset.
        r.seg = seg.equals("t") ? GestureLibrary.get("tir_corde_traction_gagne")
                : seg.equals("v") ? GestureLibrary.get("tir_corde_victoire") : null;
        r.segMode = true;
        // segStart becomes the reference time for renderDuel, independent of the rope's original
        // start.
        r.segStart = msg.startTick();
        r.base = msg.turn();
        r.dir = msg.pivot();
        // Only the victory segment sets fin, which enables the sag, fade and removal in
        // renderDuel.
        r.fin = seg.equals("v");
    }

    /** Crée la corde d'un nouveau lancement, ou met à jour le sens de celle en cours. */
    static void rope(GestureStatePacket msg) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing happens without a loaded level or an aim point, since the rope centre comes from
        // the packet's aim coordinates.
        if (mc.level == null || !msg.hasAim()) return;
        // Crude cap: once more than 16 entries accumulate, the whole map is dropped before the new
        // entry is handled.
        if (ROPES.size() > 16) ROPES.clear();
        Rope old = ROPES.get(msg.entityId());
        // A new rope is created unless the clip is "rope_win", and only when there is no rope yet,
        // the start tick differs or the old one is dead.
        if (!"rope_win".equals(msg.clip()) && (old == null || old.start != msg.startTick() || old.dead)) {
            // The old rope is marked dead so its render stops, because it is still registered with
            // ClientFx.
            if (old != null) old.dead = true;
            GestureClip clip = GestureLibrary.get("tir_corde");
            // The "tir_corde" clip must exist and carry rope data, since Rope.render samples
            // clip.ropeAt.
            if (clip == null || !clip.hasRope()) return;
            Rope r = new Rope(new Vec3(msg.ax(), msg.ay(), msg.az()), msg.bodyYaw(),
                    Mth.clamp(msg.turn(), 1.0f, 12.0f), msg.startTick(), clip);
            // The sign follows pivot: negative gives -1, and zero or positive gives +1.
            r.sign = msg.pivot() < 0.0f ? -1.0f : 1.0f;
            ROPES.put(msg.entityId(), r);
            ClientFx.add(r, 1.0f);
            return;
        }
        // Same launch or "rope_win": only the pull direction of the existing rope is updated.
        if (old != null) old.sign = msg.pivot() < 0.0f ? -1.0f : 1.0f;
    }

    /**
     * Solo rope drawn along a facing yaw. It either follows the main clip's rope offset or, in
     * segMode, a duel segment clip.
     */
    static final class Rope extends FxEffect {
        private static final int ROPE = 0x8B6A43;
        private static final int MARK = 0xD23C3C;
        private final float yaw;
        private final float half;
        final long start;
        private final GestureClip clip;

        float sign = 1.0f;
        boolean dead;
        boolean segMode;
        boolean fin;
        GestureClip seg;
        long segStart;
        float base;
        float dir;

        Rope(Vec3 centre, float yaw, float half, long start, GestureClip clip) {
            // The second argument, used in PingMarker as SHOW + delay, is the effect's length;
            // here it is 6000, and the seed is derived from the centre's x.
            super(centre, 6000, (long) centre.x * 31L);
            this.yaw = yaw;
            this.half = half;
            this.start = start;
            this.clip = clip;
        }

        private static long currentTime() {
            Minecraft mc = Minecraft.getInstance();
            return mc.level == null ? 0L : GestureClock.now();
        }

        /** Segment de duel : décalage suivi sur le clip du segment ; la victoire affaisse puis efface la corde. */
        private void renderDuel(FxContext ctx, float ts) {
            // ts is clamped to [0, seg.duration] before sampling, so the offset holds its final
            // value after the segment ends.
            float off = base + (seg == null ? 0.0f : dir * seg.moveAt(0, Math.max(0.0f, Math.min(ts, seg.duration))));
            double h = 0.9375;
            float a = 1.0f;
            if (fin) {
                // Victory sag: after 8 ticks the height drops linearly over 6 ticks down to 0.04;
                // at ts = 11 it is 0.9375 × 0.5 ≈ 0.47.
                if (ts > 8.0f) h = Math.max(0.04, h * (1.0f - (ts - 8.0f) / 6.0f));
                // Between ticks 40 and 60 the alpha fades from 1 to 0.
                if (ts > 40.0f) a = Math.max(0.0f, 1.0f - (ts - 40.0f) / 20.0f);
                if (ts > 60.0f) {
                    // Past 60 ticks the rope marks itself dead and draws nothing more.
                    dead = true;
                    return;
                }
            }
            // The offset is converted with the same 0.9375 / 16 factor as the normal render path,
            // so duel and normal positions line up.
            draw(ctx, -off * 0.9375 / 16.0, h, a);
        }

        @Override
        public void render(FxContext ctx) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || dead) return;
            // Nothing is drawn during the first 10 ticks after start.
            float t = GestureClock.since(start, ctx.partial);
            if (t < 10.0f) return;
            // Duel mode takes over completely and measures its own time from segStart.
            if (segMode) {
                renderDuel(ctx, GestureClock.since(segStart, ctx.partial));
                return;
            }
            // Normal mode stops drawing 20 ticks after the clip ends, which matches the alpha fade
            // below.
            if (t > clip.duration + 20) return;
            // 0.017453292 is π/180 and converts the yaw from degrees to radians.
            float r = yaw * 0.017453292f;
            double fx = -Mth.sin(r);
            double fz = Mth.cos(r);
            // The clip's rope value, clamped to its duration, times sign, becomes a slide along
            // the facing axis scaled by 0.9375 / 16.
            double shift = -clip.ropeAt(Math.min(t, clip.duration)) * sign * 0.9375 / 16.0;
            double h = 0.9375;
            // After tick 132 the rope sinks over 6 ticks, with 0.04 as a floor so it stays
            // visible.
            if (t > 132.0f) h = Math.max(0.04, h * (1.0f - (t - 132.0f) / 6.0f));
            // Example: with a 100-tick clip at t = 110 the alpha is 1 − 10/20 = 0.5, and at t =
            // 120 it reaches 0 and nothing is drawn.
            float a = t > clip.duration ? Math.max(0.0f, 1.0f - (t - clip.duration) / 20.0f) : 1.0f;
            if (a <= 0.0f) return;
            draw(ctx, shift, h, a);
        }

        /** Corde le long de l'axe du regard, avec un marqueur central plus épais. */
        private void draw(FxContext ctx, double shift, double h, float a) {
            float r = yaw * 0.017453292f;
            double fx = -Mth.sin(r);
            double fz = Mth.cos(r);
            // The centre is the stored anchor shifted along the facing axis and raised by h.
            Vec3 c = anchor.add(fx * shift, h, fz * shift);
            // The rope runs from -half to +half along the facing axis, and the marker covers ±0.06
            // around the centre.
            Vec3 p0 = c.add(-fx * half, 0.0, -fz * half);
            Vec3 p1 = c.add(fx * half, 0.0, fz * half);
            Vec3 m0 = c.add(-fx * 0.06, 0.0, -fz * 0.06);
            Vec3 m1 = c.add(fx * 0.06, 0.0, fz * 0.06);
            // Two rope ribbons, 0.05 wide, stop at the marker edges, and the wider red marker
            // ribbon fills the gap between them.
            FxGeom.ribbonCross(ctx.translucent, ctx.matrix, p0, m0, 0.05, ROPE, a, a);
            FxGeom.ribbonCross(ctx.translucent, ctx.matrix, m1, p1, 0.05, ROPE, a, a);
            FxGeom.ribbonCross(ctx.translucent, ctx.matrix, m0, m1, 0.065, MARK, a, a);
        }
    }

    /** Corde tenue entre deux joueurs, rendue en boîtes opaques d'après les prises de main des deux couches. */
    static final class RopeDuo extends FxEffect {
        /**
         * Ids are stored rather than player references, and render looks the entities up again
         * each frame.
         */
        final int idA;
        final int idB;
        /**
         * tick marks the effect dead once more than 40 clock ticks pass since seen.
         */
        long seen;
        long ticked;
        boolean dead;
        private double cx;
        private double cy;
        private double cz;
        private double axX;
        private double axZ;
        /**
         * Reset whenever a grip is lost, so the ground marks are re-fixed to the players'
         * positions at the next mutual grip.
         */
        private boolean anchored;
        /**
         * A single static position reused by every instance for the light lookup, so no object is
         * allocated per frame.
         */
        private static final BlockPos.MutableBlockPos LIGHT_AT = new BlockPos.MutableBlockPos();
        private boolean heldA;
        private boolean heldB;
        /**
         * -1 means the hand still holds; a non-negative value is the clock time at which the grip
         * value first read 0.
         */
        private float dropA = -1.0f;
        private float dropB = -1.0f;
        /**
         * Static buffers shared by all instances: entries 0–5 are two fist points (x, y, z each),
         * and entry 6 is the grip state read in render.
         */
        private static final float[] GA = new float[7];
        private static final float[] GB = new float[7];
        /** Taille d'un pixel modèle en blocs. */
        private static final double S = 0.05859375;
        /** Demi-épaisseur de la corde. */
        private static final double HALF = 0.046875;
        private static final int ROPE = 0x8B6A43;
        private static final int SCARF = 0xD23C3C;
        private static final int MINT = 0x7FE0A0;
        private static final int RED = 0xE06A50;
        private static final int WHITE = 0xF4ECD8;
        /** Poings des deux joueurs : avant et arrière pour A (0..5), puis pour B (6..11). */
        private final double[] p = new double[12];

        RopeDuo(AbstractClientPlayer a, AbstractClientPlayer b, long now) {
            // The anchor is the players' horizontal midpoint at the lower foot height, and the
            // very large length leaves removal to the dead flag.
            super(new Vec3((a.getX() + b.getX()) / 2.0, Math.min(a.getY(), b.getY()), (a.getZ() + b.getZ()) / 2.0),
                    1000000, a.getId());
            idA = a.getId();
            idB = b.getId();
            seen = now;
            ticked = now;
        }

        /** Fige le centre et l'axe des marques au sol au moment où les deux prises sont établies. */
        private void anchorMarks(AbstractClientPlayer a, AbstractClientPlayer b) {
            cx = (a.getX() + b.getX()) / 2.0;
            cy = Math.min(a.getY(), b.getY());
            cz = (a.getZ() + b.getZ()) / 2.0;
            double dx = b.getX() - a.getX();
            double dz = b.getZ() - a.getZ();
            // The 0.001 floor avoids dividing by zero when both players stand at the same x and z.
            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            axX = dx / len;
            axZ = dz / len;
            anchored = true;
        }

        @Override
        public boolean tick() {
            // This override increments age itself and decides liveness from the clock and dead,
            // not from the base length.
            age++;
            ticked = GestureClock.now();
            if (ticked - seen > 40L) dead = true;
            return !dead;
        }

        @Override
        public void render(FxContext ctx) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || dead) return;
            // Both ids must resolve to client players in the current level, otherwise nothing is
            // drawn this frame.
            if (!(mc.level.getEntity(idA) instanceof AbstractClientPlayer a)
                    || !(mc.level.getEntity(idB) instanceof AbstractClientPlayer b)) return;
            GestureLayer la = ClientGestures.layer(a);
            GestureLayer lb = ClientGestures.layer(b);
            if (la == null || lb == null) return;
            float pt = ctx.partial;
            boolean ga = la.ropeGrip(pt, GA);
            boolean gb = lb.ropeGrip(pt, GB);
            // Both layers must report a grip pose; otherwise the frame is skipped without changing
            // held or drop state.
            if (!ga || !gb) return;
            // GA[6] / GB[6] : prise (> 0), lâchée (== 0) ou relâchée (< 0).
            if (GA[6] < 0.0f) heldA = false;
            if (GB[6] < 0.0f) heldB = false;
            if (GA[6] > 0.0f) heldA = true;
            if (GB[6] > 0.0f) heldB = true;
            if (!heldA || !heldB) {
                // Dropping the anchor makes anchorMarks recompute centre and axis when both hands
                // hold again.
                anchored = false;
                return;
            }
            if (!anchored) anchorMarks(a, b);
            double now = GestureClock.at(pt);
            // A drop time is recorded once when the state first reads 0 and cleared to -1 as soon
            // as it reads positive again.
            if (GA[6] == 0.0f && dropA < 0.0f) dropA = (float) now;
            if (GB[6] == 0.0f && dropB < 0.0f) dropB = (float) now;
            if (GA[6] > 0.0f) dropA = -1.0f;
            if (GB[6] > 0.0f) dropB = -1.0f;
            // Player A writes into p[0..5] and player B into p[6..11].
            fists(mc, a, GA, 0, dropA, now, pt);
            fists(mc, b, GB, 6, dropB, now, pt);
            // Light ranges from 0.35 in darkness to 1.0 at level 15; level 9, for example, gives
            // 0.35 + 0.65 × 0.6 = 0.74.
            float light = 0.35f + 0.65f
                    * mc.level.getMaxLocalRawBrightness(LIGHT_AT.set(cx, cy + 1.0, cz)) / 15.0f;
            double sag = sagPx(a) * S;
            double sagB = sagPx(b) * S;
            // The stronger sag of the two variants wins, and any dropped hand flattens the rope to
            // a straight line.
            sag = Math.max(sag, sagB);
            if (dropA >= 0.0f || dropB >= 0.0f) sag = 0.0;
            // Everything below goes into one opaque buffer, which is flushed by endBatch before
            // the dead check at the end.
            VertexConsumer vc = ctx.buffers.getBuffer(FxRenderTypes.OPAQUE_COLOR);
            Matrix4f m = ctx.matrix;
            int rope = shade(ROPE, light);
            // Back fist to front fist on each side, so each player's two hands are joined first.
            beam(vc, m, p[3], p[4], p[5], p[0], p[1], p[2], rope);
            beam(vc, m, p[9], p[10], p[11], p[6], p[7], p[8], rope);
            // Portion tendue entre les deux poings avant, avec un affaissement sinusoïdal.
            double mx = 0.0;
            double my = 0.0;
            double mz = 0.0;
            // Four straight beams approximate the sagging span, lowered by sin(t·π)·sag, which is
            // 0 at both fists and largest at t = 0.5. A sag of 1.6 px is 0.09375 blocks.
            for (int s = 0; s < 4; s++) {
                double t0 = s / 4.0;
                double t1 = (s + 1) / 4.0;
                double x0 = p[0] + (p[6] - p[0]) * t0;
                double y0 = p[1] + (p[7] - p[1]) * t0 - Math.sin(t0 * Math.PI) * sag;
                double z0 = p[2] + (p[8] - p[2]) * t0;
                double x1 = p[0] + (p[6] - p[0]) * t1;
                double y1 = p[1] + (p[7] - p[1]) * t1 - Math.sin(t1 * Math.PI) * sag;
                double z1 = p[2] + (p[8] - p[2]) * t1;
                beam(vc, m, x0, y0, z0, x1, y1, z1, rope);
                if (s == 1) {
                    // The end of segment 1 is t = 0.5, the lowest point, where the scarf is hung.
                    mx = x1;
                    my = y1;
                    mz = z1;
                }
            }
            // Each tail hangs behind its player's back fist and is kept above that player's feet.
            tail(vc, m, p[3], p[4], p[5], p[0], p[2], a.getY(), rope);
            tail(vc, m, p[9], p[10], p[11], p[6], p[8], b.getY(), rope);
            double sx = p[6] - p[0];
            double sz = p[8] - p[2];
            // This is the horizontal direction from A's front fist to B's; the 0.0001 floor guards
            // against fists at the same x and z.
            double sl = Math.max(0.0001, Math.sqrt(sx * sx + sz * sz));
            sx /= sl;
            sz /= sl;
            // Foulard pendu au milieu de la corde.
            double top = my - HALF - 0.01171875;
            // The box centre sits one vertical half-extent below top, so the scarf's upper face
            // touches it; its long axis follows the rope and its up axis is vertical.
            box(vc, m, mx, top - 0.1611328125, mz, sx, 0.0, sz, -sz, sx, 0.0556640625, 0.029296875,
                    0.1611328125, 0.0, 1.0, 0.0, shade(SCARF, light));
            // Marques au sol : centre et lignes de victoire de chaque côté.
            double gy = cy + 0.03;
            // Horizontal perpendicular to the A→B axis, used for the width of the line marks.
            double side = -axZ;
            double sideZ = axX;
            // 1.40625 is 24 pixels at scale S, scaled by player A's layer amplitude.
            double goal = 1.40625 * la.ropeAmp();
            flat(vc, m, cx, gy, cz, axX, axZ, side, sideZ, 0.04, 0.35, shade(WHITE, light));
            // Minus the axis points toward A, so A's side gets the mint line and B's side the red
            // one.
            flat(vc, m, cx - axX * goal, gy, cz - axZ * goal, axX, axZ, side, sideZ, 0.06, 0.35,
                    shade(MINT, light));
            flat(vc, m, cx + axX * goal, gy, cz + axZ * goal, axX, axZ, side, sideZ, 0.06, 0.35,
                    shade(RED, light));
            ctx.buffers.endBatch(FxRenderTypes.OPAQUE_COLOR);
            // The rope removes itself once both hands have dropped and 40 ticks have passed since
            // the later drop.
            if (dropA >= 0.0f && dropB >= 0.0f && now - Math.max(dropA, dropB) > 40.0) dead = true;
        }

        /** Affaissement de la corde, en pixels, selon la variante de geste jouée. */
        private static double sagPx(AbstractClientPlayer pl) {
            String c = ClientGestures.current(pl);
            if ("tir_corde_duo_forte".equals(c)) return 0.4;
            if ("tir_corde_duo_glissade".equals(c)) return 3.4;
            // Gestures other than the two named variants, including none, use the middle sag of
            // 1.6 px.
            return 1.6;
        }

        /**
         * Position des deux poings dans {@link #p} à partir de l'offset {@code o}. En vue à la première
         * personne, les poings suivent la caméra ; une fois lâchés, ils tombent vers le sol.
         */
        private void fists(Minecraft mc, AbstractClientPlayer pl, float[] g, int o, float drop, double now, float pt) {
            // Interpolated with the partial tick so the fists do not lag the rendered body between
            // ticks.
            double ex = Mth.lerp(pt, pl.xo, pl.getX());
            double ey = Mth.lerp(pt, pl.yo, pl.getY());
            double ez = Mth.lerp(pt, pl.zo, pl.getZ());
            // The local player in first person, before a drop, gets fists fixed in front of the
            // camera because the body model is not seen.
            if (pl == mc.player && mc.options.getCameraType().isFirstPerson() && drop < 0.0f) {
                Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
                float yr = pl.getViewYRot(pt) * 0.017453292f;
                float xr = pl.getViewXRot(pt) * 0.017453292f;
                double cp = Mth.cos(xr);
                double lookX = -Mth.sin(yr) * cp;
                double lookY = -Mth.sin(xr);
                double lookZ = Mth.cos(yr) * cp;
                // A horizontal unit vector perpendicular to the look, used to offset the hands
                // sideways.
                double rx = -Mth.cos(yr);
                double rz = -Mth.sin(yr);
                // The front fist is 0.6 ahead, 0.22 sideways and 0.3 down from the camera; the
                // back fist is 0.25 ahead, 0.3 sideways and 0.38 down.
                p[o] = cam.x + lookX * 0.6 + rx * 0.22;
                p[o + 1] = cam.y + lookY * 0.6 - 0.3;
                p[o + 2] = cam.z + lookZ * 0.6 + rz * 0.22;
                p[o + 3] = cam.x + lookX * 0.25 + rx * 0.3;
                p[o + 4] = cam.y + lookY * 0.25 - 0.38;
                p[o + 5] = cam.z + lookZ * 0.25 + rz * 0.3;
                return;
            }
            // Otherwise the grip points from the layer, in model pixels, are rotated by the body
            // facing into world space.
            float yaw = GestureClient.facing(pl) * 0.017453292f;
            double fx = -Mth.sin(yaw);
            double fz = Mth.cos(yaw);
            double lx = Mth.cos(yaw);
            double lz = Mth.sin(yaw);
            // The fall progress rises linearly from 0 at the drop to 1 six ticks later.
            double fall = drop < 0.0f ? 0.0 : Math.min(1.0, (now - drop) / 6.0);
            for (int k = 0; k < 2; k++) {
                double x = g[k * 3];
                double y = g[k * 3 + 1];
                double z = g[k * 3 + 2];
                int i = o + k * 3;
                // Grip x follows the lateral axis (cos, sin) and grip z the forward axis, both
                // scaled from pixels to blocks by S.
                p[i] = ex + (lx * x + fx * z) * S;
                p[i + 1] = ey + y * S;
                p[i + 2] = ez + (lz * x + fz * z) * S;
                // Blends y toward just above the feet; at fall = 1 the fist rests HALF + 0.01
                // above them.
                if (fall > 0.0) p[i + 1] += (ey + HALF + 0.01 - p[i + 1]) * fall;
            }
        }

        /** Bout de corde qui pend derrière le poing arrière, sans passer sous le sol. */
        private static void tail(VertexConsumer vc, Matrix4f m, double bx, double by, double bz, double fx, double fz,
                double ground, int col) {
            double dx = bx - fx;
            double dz = bz - fz;
            double l = Math.max(0.0001, Math.sqrt(dx * dx + dz * dz));
            // 0.8203125 is 14 pixels at scale S.
            double len = 0.8203125;
            // The tail drops 0.8 × len but never below HALF + 0.01 above the ground height passed
            // in.
            double ty = Math.max(ground + HALF + 0.01, by - len * 0.8);
            // Its horizontal reach is 0.6 × len along the front-to-back direction, continuing
            // beyond the back fist.
            beam(vc, m, bx, by, bz, bx + dx / l * len * 0.6, ty, bz + dz / l * len * 0.6, col);
        }

        /**
         * Each channel is multiplied and truncated; for example 0x8B6A43 at 0.5 becomes 0x453521.
         */
        private static int shade(int rgb, float k) {
            int r = (int) ((rgb >> 16 & 0xff) * k);
            int g = (int) ((rgb >> 8 & 0xff) * k);
            int b = (int) ((rgb & 0xff) * k);
            return r << 16 | g << 8 | b;
        }

        /** Segment de corde à section carrée entre deux points. */
        private static void beam(VertexConsumer vc, Matrix4f m, double x0, double y0, double z0, double x1, double y1,
                double z1, int col) {
            double dx = x1 - x0;
            double dy = y1 - y0;
            double dz = z1 - z0;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Zero-length beams are skipped to avoid dividing by zero.
            if (len < 0.0001) return;
            dx /= len;
            dy /= len;
            dz /= len;
            // The side axis is the horizontal perpendicular of the direction; for a vertical beam
            // it has no length, so +X is used instead.
            double sx = -dz;
            double sy = 0.0;
            double sz = dx;
            double sl = Math.sqrt(sx * sx + sz * sz);
            if (sl < 0.001) {
                sx = 1.0;
                sz = 0.0;
                sl = 1.0;
            }
            sx /= sl;
            sz /= sl;
            // Up is side × direction, completing a frame so the square cross-section stays level.
            double ux = sy * dz - sz * dy;
            double uy = sz * dx - sx * dz;
            double uz = sx * dy - sy * dx;
            // The half length is extended by HALF so neighbouring segments overlap at their joints
            // without gaps.
            double hl = len / 2.0 + HALF;
            box(vc, m, (x0 + x1) / 2.0, (y0 + y1) / 2.0, (z0 + z1) / 2.0, dx, dy, dz, sx, sz, hl, HALF, HALF,
                    ux, uy, uz, col);
        }

        /**
         * Boîte orientée : axe long {@code d} (demi-longueur {@code ed}), axe latéral horizontal {@code s}
         * ({@code es}) et axe haut {@code u} ({@code eu}). Chaque face est ombrée selon son axe.
         */
        private static void box(VertexConsumer vc, Matrix4f m, double cx, double cy, double cz, double dx, double dy,
                double dz, double sx, double sz, double ed, double es, double eu, double ux, double uy, double uz,
                int col) {
            for (int f = 0; f < 6; f++) {
                // Faces come in pairs per axis; the shading gives the top 1.0, the bottom 0.62,
                // the ±side faces 0.82 and the two end faces 0.74.
                int axis = f >> 1;
                double sign = (f & 1) == 0 ? 1.0 : -1.0;
                float k = axis == 2 ? sign > 0.0 ? 1.0f : 0.62f : axis == 1 ? 0.82f : 0.74f;
                int c = shade(col, k);
                int r = c >> 16 & 0xff;
                int g = c >> 8 & 0xff;
                int b = c & 0xff;
                for (int v = 0; v < 4; v++) {
                    // v = 0..3 walks the corners (-1,-1), (1,-1), (1,1), (-1,1) of each face.
                    double a1 = v != 0 && v != 3 ? 1.0 : -1.0;
                    double a2 = v < 2 ? -1.0 : 1.0;
                    double od;
                    double os;
                    double ou;
                    if (axis == 0) {
                        od = sign;
                        os = a1;
                        // The second coordinate is multiplied by sign so the opposite face
                        // reverses its winding.
                        ou = a2 * sign;
                    } else if (axis == 1) {
                        os = sign;
                        ou = a1;
                        od = a2 * sign;
                    } else {
                        ou = sign;
                        od = a1;
                        os = a2 * sign;
                    }
                    double x = cx + dx * ed * od + sx * es * os + ux * eu * ou;
                    // The side axis has no y component, so only the long and up axes move vertices
                    // vertically.
                    double y = cy + dy * ed * od + uy * eu * ou;
                    double z = cz + dz * ed * od + sz * es * os + uz * eu * ou;
                    // Alpha is always 255 because the buffer is the opaque type.
                    vc.addVertex(m, (float) x, (float) y, (float) z).setColor(r, g, b, 255);
                }
            }
        }

        /** Rectangle horizontal au sol. */
        private static void flat(VertexConsumer vc, Matrix4f m, double cx, double y, double cz, double ax, double az,
                double sx, double sz, double ha, double hs, int col) {
            // Four corners at one height: ±ha along the axis and ±hs to the side, with no shading.
            int r = col >> 16 & 0xff;
            int g = col >> 8 & 0xff;
            int b = col & 0xff;
            vc.addVertex(m, (float) (cx - ax * ha - sx * hs), (float) y, (float) (cz - az * ha - sz * hs))
                    .setColor(r, g, b, 255);
            vc.addVertex(m, (float) (cx - ax * ha + sx * hs), (float) y, (float) (cz - az * ha + sz * hs))
                    .setColor(r, g, b, 255);
            vc.addVertex(m, (float) (cx + ax * ha + sx * hs), (float) y, (float) (cz + az * ha + sz * hs))
                    .setColor(r, g, b, 255);
            vc.addVertex(m, (float) (cx + ax * ha - sx * hs), (float) y, (float) (cz + az * ha - sz * hs))
                    .setColor(r, g, b, 255);
        }
    }

    /** Petit flash et gerbe d'étincelles de la même couleur. */
    private static void burst(Vec3 c, int color, double size, int sparks) {
        // The size goes to the flash, the spark count to the burst; the other spark settings are
        // fixed.
        ClientFx.add(new Flash(c, color, 6, size, seed()));
        ClientFx.add(new SparkBurst(c, color, sparks, 8, 0.05, 0.11, 0.1, seed()));
    }

    /** High five parfait : flash, rayons, gerbe et confettis dorés à la main. */
    static void perfect(AbstractClientPlayer p) {
        // The same self/others filter as markers, and the same HIGHFIVE_PT anchor as
        // "fx:highfive_burst", with larger, denser values.
        if (!allowed(p)) return;
        Vec3 c = GestureClient.bodyPoint(p, GestureClient.facing(p), HIGHFIVE_PT[0], HIGHFIVE_PT[1], HIGHFIVE_PT[2]);
        ClientFx.add(new Flash(c, 0xFFD24A, 10, 0.8, seed()));
        ClientFx.add(new Rays(c, 0xFFE58A, 14, 14, 1.1, 0.04, false, seed()));
        ClientFx.add(new SparkBurst(c, 0xFFD24A, 24, 26, 0.12, 0.22, 0.45, seed()));
        ClientFx.add(new Confetti(c, 0xFFD24A, 30, 18, 0.12, seed()));
    }

    /** Marqueur de ping sur un bloc ; l'apparition attend le tick de départ, au plus 40 ticks. */
    static void ping(PingMarkerPacket msg, boolean own) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The delay is the ticks until the packet's start tick, clamped to 0–40, so a start in the
        // past appears at once.
        long delay = Math.max(0L, msg.startTick() - GestureClock.now());
        if (delay > 40L) delay = 40L;
        // A colour of 0 in the packet means the default light blue.
        int color = msg.color() == 0 ? 0x8FD3FF : msg.color();
        ClientFx.add(new PingMarker(msg.x(), msg.y(), msg.z(), color, (int) delay), 1.0f);
    }

    static final class PingMarker extends FxEffect {
        /** Durée d'affichage en ticks, hors délai. */
        private static final int SHOW = 120;
        private final int delay;
        private final int color;
        private final int light;
        private final double x0;
        private final double z0;
        private final double top;

        PingMarker(int bx, int by, int bz, int color, int delay) {
            // The length includes the delay, so the full 120-tick show remains after the wait.
            super(new Vec3(bx + 0.5, by + 1.0, bz + 0.5), SHOW + delay, bx * 31L + bz);
            this.delay = delay;
            this.color = color;
            light = FxGeom.lighten(color, 0.55f);
            x0 = bx;
            z0 = bz;
            top = by + 1.0;
        }

        @Override
        public void render(FxContext ctx) {
            // Time is counted from the end of the delay; negative means not yet visible.
            float t = age + ctx.partial - delay;
            if (t < 0.0f) return;
            // Eases in over 6 ticks and slightly overshoots 1 before settling.
            float pop = outBack(Math.min(1.0f, t / 6.0f));
            // Fully opaque for 100 ticks, then fades over the last 20.
            float fade = t < 100.0f ? 1.0f : Math.max(0.0f, 1.0f - (t - 100.0f) / 20.0f);
            if (fade <= 0.0f) return;
            // Oscillates between 0.5 and 1.0 and modulates the frame brightness.
            float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.35);
            Matrix4f m = ctx.matrix;
            VertexConsumer add = ctx.additive;

            // Cadre sur le dessus du bloc, qui grandit depuis le centre.
            double inset = 0.5 - 0.5 * pop;
            double e = 0.01;
            double ax = x0 + inset - e;
            double bx = x0 + 1.0 - inset + e;
            double az = z0 + inset - e;
            double bz = z0 + 1.0 - inset + e;
            double y = top + 0.03;
            double w = 0.07;
            int c = light;
            float a = fade * pulse;
            // Four strips of width w form the frame, and a faint full quad just below fills the
            // top.
            FxGeom.quad(add, m, new Vec3(ax, y, az), new Vec3(bx, y, az), new Vec3(bx, y, az + w),
                    new Vec3(ax, y, az + w), c, a);
            FxGeom.quad(add, m, new Vec3(ax, y, bz - w), new Vec3(bx, y, bz - w), new Vec3(bx, y, bz),
                    new Vec3(ax, y, bz), c, a);
            FxGeom.quad(add, m, new Vec3(ax, y, az + w), new Vec3(ax + w, y, az + w), new Vec3(ax + w, y, bz - w),
                    new Vec3(ax, y, bz - w), c, a);
            FxGeom.quad(add, m, new Vec3(bx - w, y, az + w), new Vec3(bx, y, az + w), new Vec3(bx, y, bz - w),
                    new Vec3(bx - w, y, bz - w), c, a);
            FxGeom.quad(add, m, new Vec3(ax, y - 0.001, az), new Vec3(bx, y - 0.001, az), new Vec3(bx, y - 0.001, bz),
                    new Vec3(ax, y - 0.001, bz), color, 0.12f * fade);

            // Onde qui s'élargit toutes les 20 ticks.
            float ph = t % 20.0f / 20.0f;
            // The wave grows from the block edges up to 0.5 beyond them during each cycle.
            double g = 0.5 * ph;
            double y2 = top + 0.012;
            double w2 = 0.04;
            // Alpha falls as the wave widens and also ramps in over the first 6 ticks.
            float a2 = fade * (1.0f - ph) * 0.6f * Math.min(1.0f, t / 6.0f);
            double px0 = x0 - g;
            double px1 = x0 + 1.0 + g;
            double pz0 = z0 - g;
            double pz1 = z0 + 1.0 + g;
            FxGeom.quad(add, m, new Vec3(px0, y2, pz0), new Vec3(px1, y2, pz0), new Vec3(px1, y2, pz0 + w2),
                    new Vec3(px0, y2, pz0 + w2), color, a2);
            FxGeom.quad(add, m, new Vec3(px0, y2, pz1 - w2), new Vec3(px1, y2, pz1 - w2), new Vec3(px1, y2, pz1),
                    new Vec3(px0, y2, pz1), color, a2);
            FxGeom.quad(add, m, new Vec3(px0, y2, pz0 + w2), new Vec3(px0 + w2, y2, pz0 + w2),
                    new Vec3(px0 + w2, y2, pz1 - w2), new Vec3(px0, y2, pz1 - w2), color, a2);
            FxGeom.quad(add, m, new Vec3(px1 - w2, y2, pz0 + w2), new Vec3(px1, y2, pz0 + w2),
                    new Vec3(px1, y2, pz1 - w2), new Vec3(px1 - w2, y2, pz1 - w2), color, a2);

            // Colonne lumineuse et losange flottant, visible aussi à travers les murs.
            Vec3 base = anchor;
            // The column grows with pop to a height of 2.5 above the top of the block.
            Vec3 tip = anchor.add(0.0, 2.5 * pop, 0.0);
            FxGeom.ribbon(add, m, ctx.cam, base, tip, 0.06, light, 0.8f * fade, 0.0f);
            FxGeom.ribbon(add, m, ctx.cam, base, tip, 0.19, color, 0.32f * fade, 0.0f);
            // The diamond bobs ±0.09 around 1.25 above the block.
            Vec3 d = anchor.add(0.0, 1.25 + 0.09 * Math.sin(t * 0.15), 0.0);
            float rot = 0.7853982f; // 45°
            FxGeom.billboard(add, m, ctx.camLeft, ctx.camUp, d, 0.5 * pop, rot, color, 0.18f * fade);
            FxGeom.billboard(add, m, ctx.camLeft, ctx.camUp, d, 0.22 * pop, rot, light, 0.9f * fade);
            FxGeom.billboard(add, m, ctx.camLeft, ctx.camUp, d, 0.09 * pop, rot, 0xFFFFFF, fade);
            // A copy in the ADDITIVE_XRAY buffer keeps the diamond visible through walls.
            VertexConsumer xray = ctx.buffers.getBuffer(FxRenderTypes.ADDITIVE_XRAY);
            FxGeom.billboard(xray, m, ctx.camLeft, ctx.camUp, d, 0.2 * pop, rot, light, 0.22f * fade);
        }

        /** Easing « out back » : dépasse légèrement 1 avant de s'y poser. */
        private static float outBack(float u) {
            float c1 = 1.70158f;
            float c3 = c1 + 1.0f;
            float v = u - 1.0f;
            // Example values: u = 0 gives 0, u = 0.8 gives about 1.047 (the overshoot), and u = 1
            // gives 1.
            return 1.0f + c3 * v * v * v + c1 * v * v;
        }
    }
}
