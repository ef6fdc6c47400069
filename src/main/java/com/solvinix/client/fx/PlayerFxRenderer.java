package com.solvinix.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.solvinix.client.ClientRankData;
import com.solvinix.client.live.EventLiveClient;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.data.Cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

/**
 * Dessin en monde des trails, effets au sol et effets de corps des joueurs visibles.
 *
 * <p>Chaque frame dessine tous les joueurs retenus dans un seul batch, les plus proches
 * d'abord, avec un détail réduit selon la distance ({@link ClientFx#lodFor}).
 */
public final class PlayerFxRenderer {
    private PlayerFxRenderer() {
    }

    /** Tampons du tracé d'un trail (64 points au plus). */
    private static final Vec3[] PTS = new Vec3[64];
    private static final float[] AGES = new float[64];
    private static final long[] IDS = new long[64];

    /** Cibles visibles, triées par distance à la caméra (proches servis d'abord). */
    private record Candidate(AbstractClientPlayer player, double d2) {
    }

    private static final List<Candidate> CANDIDATES = new ArrayList<>();

    public static void render(PoseStack pose, Camera camera, Frustum frustum, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        boolean showOthers = RanksClientConfig.showOthers();
        boolean showSelf = RanksClientConfig.showSelf();
        int quality = RanksClientConfig.quality();
        double maxD = RanksClientConfig.maxDistance();
        Vec3 camPos = camera.getPosition();

        // 1) Éligibilité : réglages, état du joueur, distance et opt-out.
        CANDIDATES.clear();
        for (AbstractClientPlayer p : mc.level.players()) {
            // Joueurs masqués : aucun FX.
            if (EventLiveClient.masked(p.getUUID())) continue;
            boolean self = p == mc.player;
            // Mode test : le joueur local est retenu quels que soient les réglages
            // d'affichage et l'opt-out.
            boolean test = self && FxTestMode.active();
            if (!test && (self ? !showSelf : !showOthers)) continue;
            if (p.isSpectator() || p.isInvisible() || p.isDeadOrDying()) continue;
            double d2 = p.distanceToSqr(camPos);
            if (d2 > maxD * maxD) continue;
            if (!test && !ClientRankData.getPlayerParticles(p.getUUID())) continue; // opt-out particules
            // Self sorts ahead of everyone, so it is kept whenever the budget allows at least one
            // player.
            CANDIDATES.add(new Candidate(p, self ? -1.0 : d2)); // soi-même en tête
        }
        if (CANDIDATES.isEmpty()) return;
        CANDIDATES.sort((a, b) -> Double.compare(a.d2, b.d2));
        // Candidates skipped later (no phase, zero detail) still use up a budget slot.
        int budget = Math.min(CANDIDATES.size(), RanksClientConfig.maxPlayers());

        // 2) Un seul batch pour les joueurs retenus, dans la limite du budget.
        FxContext ctx = ClientFx.beginFrame(pose, camera, partial);
        double now = PlayerTrails.now(partial);
        boolean any = false;
        try {
            for (int ci = 0; ci < budget; ci++) {
                AbstractClientPlayer p = CANDIDATES.get(ci).player;
                boolean self = p == mc.player;
                UUID id = p.getUUID();
                int phase = ClientRankData.cosmeticPhaseOfPlayer(id);
                boolean test = self && FxTestMode.active();
                if (phase <= 0) {
                    if (!test) continue;
                    phase = 1; // mode test : phase minimale forcée
                }
                Vec3 feet = p.getPosition(partial);
                float lod = ClientFx.lodFor(feet.distanceToSqr(ctx.cam));
                if (lod <= 0.0f) continue; // trop loin : rien à dessiner
                // A null frustum counts as visible. The 3-block margin keeps effects around the
                // player from being culled before the body is.
                boolean onScreen = frustum == null || frustum.isVisible(p.getBoundingBox().inflate(3.0));
                boolean firstPersonSelf = self && mc.options.getCameraType().isFirstPerson();
                // Effets au sol et de corps : toujours pour soi, selon la qualité pour les autres.
                boolean extras = self || quality >= 1;
                int color = ClientRankData.auraColorOfPlayer(id);
                // A negative aura color falls back to white.
                if (color < 0) color = 0xFFFFFF;
                // This exact value is a marker, replaced by a hue cycling with frame time.
                if (color == 0xFF6AD5) { // marqueur arc-en-ciel
                    color = Cosmetics.hsv(ctx.time * 0.008f, 0.8f, 1.0f);
                }

                // --- trail : tracé reconstruit depuis l'historique des positions.
                String trail = Cosmetics.resolveTrail(ClientRankData.getPlayerTrail(id), phase);
                if (test) trail = FxTestMode.override("trail", trail);
                if (!trail.equals("none")) {
                    PlayerTrails.Path path = PlayerTrails.get(id);
                    if (path != null) {
                        // Palette du trail : couleur d'aura et nuances choisies par le joueur.
                        FxPalette trailPal = new FxPalette(color, ClientRankData.getPlayerTrailColors(id),
                                ClientRankData.getPlayerTrailRainbow(id));
                        float maxAge = TrailRenderers.maxAge(trail);
                        // Hauteur du tracé au-dessus des pieds, propre au type de trail.
                        float yOff = TrailRenderers.heightOffset(p);
                        // Échantillonnage plus espacé quand le détail baisse.
                        int step = lod > 0.75f ? 1 : lod > 0.4f ? 2 : 3;
                        int n = path.build(feet.add(0, yOff, 0), now,
                                firstPersonSelf ? 6.0f : 0.0f, maxAge, step, 0.03, PTS, AGES, IDS);
                        // Hors première personne, la tête (indice 0) est déjà décalée.
                        if (firstPersonSelf) {
                            // With no head point in first person, every point is a raw position
                            // and needs the offset.
                            for (int i = 0; i < n; i++) PTS[i] = PTS[i].add(0, yOff, 0);
                        } else {
                            for (int i = 1; i < n; i++) PTS[i] = PTS[i].add(0, yOff, 0);
                        }
                        // n can be 0 when every sample is too recent, too old or filtered out.
                        if (n >= 1) {
                            TrailRenderers.render(ctx, trail, p, PTS, AGES, IDS, n, maxAge, trailPal, lod);
                            any = true;
                        }
                    }
                }

                // --- sol / corps : seulement à l'écran et hors première personne.
                if (onScreen && !firstPersonSelf && extras) {
                    String ground = Cosmetics.resolveGround(ClientRankData.getPlayerGround(id), phase);
                    if (test) ground = FxTestMode.override("ground", ground);
                    if (!ground.equals("none")) {
                        FxPalette groundPal = new FxPalette(color, ClientRankData.getPlayerGroundColors(id),
                                ClientRankData.getPlayerGroundRainbow(id));
                        GroundRenderers.render(ctx, ground, p, feet, groundPal, lod);
                        any = true;
                    }
                    String body = Cosmetics.resolveBody(ClientRankData.getPlayerBody(id), phase);
                    if (test) body = FxTestMode.override("body", body);
                    if (!body.equals("none")) {
                        FxPalette bodyPal = new FxPalette(color, ClientRankData.getPlayerBodyColors(id),
                                ClientRankData.getPlayerBodyRainbow(id));
                        BodyRenderers.render(ctx, body, p, feet, bodyPal, lod);
                        any = true;
                    }
                }
            }
        } catch (Throwable t) {
            // Un dessin cassé ne doit pas faire tomber la frame.
            LogUtils.getLogger().error("Ranks player FX render error", t);
            // Returning here still runs the finally block, so the pose is popped and drawn content
            // is flushed.
            return;
        } finally {
            // On referme la pose ouverte par beginFrame, sinon la pile dérive frame après frame.
            pose.popPose();
            // The frame is closed only when something was actually drawn into it.
            if (any) ClientFx.endFrame(ctx);
        }
    }

}
