package com.solvinix.client.fx;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.solvinix.client.GuiEntity;
import com.solvinix.config.RanksClientConfig;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SequencedMap;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Moteur de PREVIEW des effets : une simulation a pas fixe de 20 Hz dont les effets
 * LIVE sont conserves et rendus continument entre deux ticks.
 *
 * Modele de monde : le SOL defile sous le joueur fixe. Chaque effet garde la distance
 * parcourue a sa spawn et la preview lui applique l'offset du defilement courant — la
 * traine reste ainsi derriere le joueur. La page configure la scene via un {@link Spec}.
 */
public final class FxPreview {
    /** Modes de mouvement de la scene (si aucune {@code action} demo n'est active). */
    public static final int MOTION_STILL = 0, MOTION_WALK = 1, MOTION_RUN = 2;
    /** {@link Spec#actionDemo} : cycler tous les segments. */
    public static final int DEMO_ALL = -1;
    /** Segments de la demo action. */
    public static final int SEG_SPRINT = 0, SEG_JUMP = 1, SEG_LANDING = 2, SEG_DIVE = 3, SEG_IDLE = 4;

    private FxPreview() {}

    public static final String[] SEG_LABELS = {"Sprint", "Saut", "Atterrissage", "Plongeon", "Repos"};
    /** Duree (ticks) de chaque segment. */
    private static final int[] SEG_LEN = {44, 30, 44, 50, 54};
    /** Boucle elimination : duree du cycle, tick du coup, tick de la mort. */
    private static final int KILL_CYCLE = 66, KILL_SWING = 22, KILL_DEATH = 26;
    /** Multiplicateurs de frequence des fusees, indexes par {@link Spec#fxRate}. */
    private static final float[] RATE = {0.35f, 0.6f, 1.0f, 1.6f, 2.5f};
    /** Position ecran de la tete du joueur au dernier rendu. */
    public static float headX, headY;

    /** Configuration d'un apercu. */
    public static final class Spec {
        public String trail = "none", ground = "none", body = "none", kill = null;
        /** Demo action scriptee (sprint/saut/plongeon) — null = pas de demo. */
        public String action = null;
        public int motion = FxPreview.MOTION_STILL;
        public boolean turntable = false;
        /** Lacet de la camera choisi par l'utilisateur (degres). */
        public float userYaw = 0f;
        /** Multiplicateur de zoom du cadrage auto (sans {@link #fit}). */
        public float zoom = 1f;
        /** Non-null : cadrage fixe via {@link FxFraming} au lieu du cadrage auto. */
        public FxFraming.Bounds fit = null;
        /** Palettes par categorie (null = categorie non rendue). */
        public FxPalette trailPal, groundPal, bodyPal, killPal, actionPal;
        /** Niveau "action" : module l'intensite des demos d'action. */
        public int phase = 1;
        /** Couleur RGB du halo du joueur ; {@code -1} = aucun. */
        public int glowColor = -1;
        /** Cible de la demo elimination : 0 = zombie, 1 = cochon, 2 = joueur mannequin. */
        public int killCategory = 0;
        /**
         * Boucle scriptee dans l'apercu (categorie "action") : -1 = cycler tous les segments,
         * 0..4 = repeter UN segment (Sprint / Saut / Atterrissage / Plongeon / Repos).
         */
        public int actionDemo = -1;
        /**
         * Intensite des feux d'artifice : 0=Min … 4=Folie. Pilote la FREQUENCE des fusees.
         * 2 = "Normal".
         */
        public int fxRate = 2;
    }

    /** Libelle du segment de demo en cours (null hors demo). */
    public static String demoLabel = null;

    /**
     * Source de rendu du STAGE : buffers NOMMES par blend/texture, vides a chaque
     * {@code endBatch()}. Construite une fois, reutilisee.
     */
    private static MultiBufferSource.BufferSource source;

    private static final ResourceLocation[] TEXTURES = {
            FxRenderTypes.TEX_FIRE, FxRenderTypes.TEX_LIGHTNING, FxRenderTypes.TEX_FROST,
            FxRenderTypes.TEX_CLOTH, FxRenderTypes.TEX_SMOKE, FxRenderTypes.TEX_STAR,
            FxRenderTypes.TEX_FEATHER,
    };

    private static final int HIST = 64;

    private static MultiBufferSource.BufferSource source() {
        if (source == null) {
            // The linked map keeps insertion order, so the translucent buffers are listed before
            // the additive ones. Other render types share the 32768-byte fallback buffer.
            SequencedMap<RenderType, ByteBufferBuilder> fixed = new Object2ObjectLinkedOpenHashMap<>();
            fixed.put(FxRenderTypes.TRANSLUCENT, new ByteBufferBuilder(16384));
            for (ResourceLocation t : TEXTURES) fixed.put(FxRenderTypes.translucentTex(t), new ByteBufferBuilder(4096));
            // ADDITIF : chaque texture a son PROPRE buffer nomme.
            fixed.put(FxRenderTypes.ADDITIVE, new ByteBufferBuilder(65536));
            for (ResourceLocation t : TEXTURES) fixed.put(FxRenderTypes.additiveTex(t), new ByteBufferBuilder(16384));
            source = MultiBufferSource.immediateWithBuffers(fixed, new ByteBufferBuilder(32768));
        }
        return source;
    }

    /** Aleatoire des fusees de la preview. */
    private static final Random RNG = new Random();

    /** Taille minimale (px) de la zone : en dessous, l'apercu n'est PAS vivant. */
    public static final int MIN_BOX = 12;
    /** Nombre max de simulations conservees (LRU). */
    private static final int MAX_SIMS = 32;
    /** Simulations vivantes, nommees par cle de combinaison de spec. LRU borne a {@link #MAX_SIMS}. */
    private static final LinkedHashMap<String, Sim> SIMS = new LinkedHashMap<>(16, 0.75f, true) {
        // The map is access-ordered, so lookups through computeIfAbsent refresh an entry, and the
        // least recently used sim is dropped beyond 32.
        @Override protected boolean removeEldestEntry(Map.Entry<String, Sim> e) { return size() > MAX_SIMS; }
    };
    private static LivingEntity dummy = null; private static int dummyCat = -1;

    private static final Vec3[] PTS = new Vec3[HIST]; private static final float[] AGES = new float[HIST]; private static final long[] IDS = new long[HIST];
    private static final float BASE_YAW = 108f;

    public static void reset() {
        SIMS.clear();
    }

    /** Rend l'apercu de {@code spec} dans la zone (x1,y1)-(x2,y2). */
    public static void render(GuiGraphics g, int x1, int y1, int x2, int y2, Spec spec) {
        Minecraft mc = Minecraft.getInstance();
        int w = x2 - x1, h = y2 - y1;
        // Returning here happens before the scissor is enabled, so nothing needs undoing.
        if (w < MIN_BOX || h < MIN_BOX) return; // zone trop petite : rien a dessiner
        String k = simKey(spec);
        g.enableScissor(x1, y1, x2, y2);
        try {
            // Fond + bande de sol.
            g.fillGradient(x1, y1, x2, y2, 0xFF0D1220, 0xFF1A2233);
            g.fillGradient(x1, y1 + h * 55 / 100, x2, y1 + h * 80 / 100, 0x00000000, 0x301E3A5F); // reflet
            // This return is still followed by the finally that disables the scissor.
            LocalPlayer player = mc.player; if (player == null || mc.level == null) return;
            // LRU par cle de combinaison : nouvelle cle -> nouvelle sim. Eviction au-dela de MAX_SIMS.
            Sim sim = SIMS.computeIfAbsent(k, kk -> new Sim());
            // The flag is cleared in finally, so a failing render cannot leave stage mode on.
            PixelFx.stage = true; // confinement : onFinish/rebonds restent dans la boite
            try { sim.renderStage(g, mc, player, x1, y1, w, h, spec); }
            finally { PixelFx.stage = false; }
        } catch (Throwable t) {
            com.mojang.logging.LogUtils.getLogger().error("Ranks FX preview error", t);
            // The failed sim is dropped, so the next frame creates a new one for this key.
            SIMS.remove(k); // etat potentiellement corrompu : reset propre de cette carte
        } finally {
            g.disableScissor();
        }
    }

    private static String simKey(Spec s) {
        // Spec fields outside both keys (body, glowColor, userYaw, zoom, fit, ground and body
        // palettes) never change sim identity and never restart it.
        return keyOf(s) + "|" + s.motion + "|" + s.turntable + "|" + s.ground + "|" + s.phase;
    }

    /** Identite VISUELLE d'une combinaison : partagee sol + corps. */
    private static String keyOf(Spec s) {
        StringBuilder b = new StringBuilder();
        b.append(s.trail).append('|').append(s.kill).append('|').append(s.action)
          .append('|').append(s.killCategory).append('|').append(s.actionDemo)
          .append('|').append(s.fxRate);
        // A palette joins the key only while its category is active. The trail palette joins only
        // for fireworks.
        if (s.kill != null) palKey(b, s.killPal); if (s.action != null) palKey(b, s.actionPal);
        if (isFireworks(s.trail)) palKey(b, s.trailPal);
        return b.toString();
    }

    private static void palKey(StringBuilder b, FxPalette p) {
        if (p == null) return; b.append('#').append(p.rainbow());
        if (!p.custom()) b.append('~').append(p.base());
        for (int c : p.colors()) b.append(',').append(c);
    }

    private static boolean isFireworks(String trail) {
        return "artifices".equals(trail) || "mega_artifices".equals(trail);
    }

    /**
     * Yaw 0 gives +Z and yaw 90 gives -X.
     */
    private static Vec3 dirOf(float yawDeg) { double r = Math.toRadians(yawDeg); return new Vec3(-Math.sin(r), 0, Math.cos(r)); }

    private static float approachDeg(float cur, float target, float max) {
        // The signed shortest difference always lies in [-180, 180). For example, cur 350 and
        // target 0 give d = 10, so with max 6 the result is 356.
        float d = ((target - cur) % 360f + 540f) % 360f - 180f;
        if (Math.abs(d) <= max) return target;
        return cur + Math.signum(d) * max;
    }

    /**
     * The target stands 1.8 blocks along the base yaw.
     */
    private static Vec3 dummyPos() { return dirOf(BASE_YAW).scale(1.8); }

    /** Pose independante, copiee de la matrice courante de {@code gui}. */
    private static PoseStack stagePose(PoseStack gui) { PoseStack p = new PoseStack(); p.mulPose(new Matrix4f(gui.last().pose())); return p; }

    // ------------------------------------------------------------- le sol qui defile

    private static void drawFloor(FxContext ctx, Vec3 fwd, double distI, boolean water) {
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        // Only the fractional part scrolls. For example, distI 3.7 places the lines at i - 0.7.
        double scroll = distI - Math.floor(distI); // la grille defile continument
        int col = water ? 0x3A6A8A : 0x5A6A88;
        double hw = 0.012;
        for (int i = -5; i <= 5; i++) {
            double along = i - scroll;
            for (int j = -5; j < 5; j++) {
                // lignes perpendiculaires a la marche — fondu radial integre.
                Vec3 a = fwd.scale(along).add(right.scale(j)), b = fwd.scale(along).add(right.scale(j + 1));
                quadLine(ctx, a, b, right, fwd, hw, col, fadeAt(a.add(b).scale(0.5)));
                // lignes paralleles a la marche
                Vec3 c = right.scale(i).add(fwd.scale(j - scroll)), d = right.scale(i).add(fwd.scale(j + 1 - scroll));
                quadLine(ctx, c, d, fwd, right, hw, col, fadeAt(c.add(d).scale(0.5)));
            }
        }
        if (!water) FxGeom.discFlat(ctx.translucent, ctx.matrix, new Vec3(0, 0.005, 0), 0.5, 0, 0.45f, 0f, 20); // cercle central
    }

    /** Fondu radial (eviter que la grille ne finisse en carre net). */
    private static float fadeAt(Vec3 p) {
        double d = Math.sqrt(p.x * p.x + p.z * p.z);
        // Alpha is 0.55 at the centre and fades to zero at radius 4.6. For example, d = 2.3 gives
        // 0.275.
        return (float) Math.max(0, 0.55 * (1 - d / 4.6));
    }

    private static void quadLine(FxContext ctx, Vec3 a, Vec3 b, Vec3 dir, Vec3 side, double hw, int rgb, float alpha) {
        // Near-invisible edge quads are skipped.
        if (alpha <= 0.01f) return;
        Vec3 o = side.scale(hw);
        FxGeom.quad(ctx.translucent, ctx.matrix, a.subtract(o), b.subtract(o), b.add(o), a.add(o), rgb, alpha);
    }

    // ------------------------------------------------------------- eau du plongeon

    private static void drawWater(FxContext ctx, float time) {
        Vec3 c = new Vec3(0, 0, 0); // a la surface
        FxGeom.discFlat(ctx.translucent, ctx.matrix, c, 3.6, 0x2A6FB0, 0.55f, 0f, 32);
        for (int i = 0; i < 3; i++) { // ondulations emanantes
            // Three rings are a third of a cycle apart. Each grows from 0.4 to 3.2 over 50 ticks
            // while fading.
            float ph = (time * 0.02f + i / 3f) % 1f;
            FxGeom.ringFlat(ctx.additive, ctx.matrix, c.add(0, 0.01, 0), 0.4 + ph * 2.8, 0.03, 0x9FDFFF, 0.35f * (1 - ph), 32);
        }
    }

    // ------------------------------------------------------------- dummy cata

    private static LivingEntity dummy(int category) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        // The dummy is reused only for the same category and level. A null result is cached as
        // null, so the next call tries again.
        if (dummy != null && dummyCat == category && dummy.level() == level) return dummy;
        LivingEntity d = null;
        try {
            d = switch (category) {
                // The name-based UUID is the same on every call.
                case 2 -> new RemotePlayer(level, new GameProfile(
                        UUID.nameUUIDFromBytes("ranks-preview-dummy".getBytes()), "Mannequin"));
                case 1 -> EntityType.PIG.create(level);
                default -> EntityType.ZOMBIE.create(level);
            };
        } catch (Throwable t) {
            // Une entite impossible a construire ne doit PAS detruire l'ecran.
            com.mojang.logging.LogUtils.getLogger().warn("Ranks FX preview: dummy entity unavailable", t);
        }
        if (d == null && category != 0) {
            // Repli sur un zombie ; si meme lui est impossible, pas de cible mais la page reste vivante.
            try { d = EntityType.ZOMBIE.create(level); } catch (Throwable ignored) {}
        }
        dummy = d; dummyCat = category; return d;
    }

    private static final class Live {
        final FxEffect e; final double d0; final boolean fw;
        final Vec3 base; // point de lancement des fusees (sinon null)
        boolean broken;
        Live(FxEffect e, double d0, boolean fw, Vec3 base) { this.e = e; this.d0 = d0; this.fw = fw; this.base = base; }
    }

    private static final class Sim {
        // Historique monde du centre du joueur (pour le sillage via offset), en TICK.
        final double[] hDist = new double[64], hY = new double[64];
        final long[] hTick = new long[64];
        final List<Live> live = new ArrayList<>();
        long startMs = -1, lastFrameMs = 0, simTick = 0; String key = "";
        double dist, distO, speed, y, yO, vy; float limb, limbO, limbAmt, limbAmtO, facing, facingO;
        int seg = 0, segTick = 0, killTick = 0, swing = -1; boolean underwater = false, landed = true;
        long nextRocket = 0; int salvoLeft = 0;

        void restart(Spec s) {
            live.clear(); dist = distO = 0; speed = 0; y = yO = 0; vy = 0; underwater = false; landed = true;
            seg = s.actionDemo >= 0 ? s.actionDemo : 0; segTick = 0; killTick = 10; swing = -1;
            // The first rocket leaves 8 ticks after a restart.
            nextRocket = simTick + 8; salvoLeft = 0;
            // Every slot is filled with one of the last 64 tick numbers at distance 0. The trail
            // check at line 567 then accepts them, and a fresh sim draws no trail from old
            // positions.
            for (int i = 0; i < 64; i++) { long t = simTick - i; int idx = (int) Math.floorMod(t, 64L); hTick[idx] = t; hDist[idx] = 0; hY[idx] = 0; } // historique a plat
            if (s.action != null) beginSegment(s);
        }

        /** Mode de mouvement du joueur pour ce tick (la demo ecrase la selection). */
        int motionOf(Spec s) {
            if (s.action != null) return switch (seg) { case SEG_SPRINT -> MOTION_RUN; case SEG_JUMP -> MOTION_WALK; default -> MOTION_STILL; };
            if (s.kill != null) return MOTION_STILL;
            return s.motion;
        }

        void beginSegment(Spec s) {
            segTick = 0; underwater = false;
            switch (seg) {
                case SEG_LANDING -> { y = yO = 5.2; vy = 0; landed = false; }   // chute longue
                case SEG_DIVE -> { y = yO = 2.6; vy = 0.10; landed = false; }
                default -> { y = yO = 0; vy = 0; landed = true; }
            }
        }

        /** Avance la simulation d'UN tick (20 Hz) : mouvement, demos, kill, fusees, effets vivants. */
        void step(Spec s, Vec3 left, Vec3 up) {
            simTick++;
            distO = dist; yO = y; limbO = limb; limbAmtO = limbAmt; facingO = facing;
            int motion = motionOf(s);
            double target = motion == MOTION_RUN ? 0.28 : motion == MOTION_WALK ? 0.20 : 0.0;
            // Speed closes 35% of the gap each tick and snaps to 0 below 0.002 when stopping, so
            // the scroll really halts.
            speed += (target - speed) * 0.35; if (speed < 0.002 && target == 0) speed = 0;
            dist += speed;
            // Run speed 0.28 gives 1.12, clamped to 1, and walk speed 0.20 gives 0.8.
            float amt = (float) Math.min(1.0, speed * 4.0);
            limbAmt += (amt - limbAmt) * 0.4f; limb += limbAmt;
            // Tourne UNIQUEMENT a l'arret (presentation) ; en marche le joueur regarde droit.
            if (s.turntable && motion == MOTION_STILL && s.kill == null) facing += 0.9f;
            else facing = approachDeg(facing, 0f, 6f);
            // Both current and previous facing are shifted by 360 so the interpolation does not
            // sweep a full turn.
            if (facing >= 360) { facing -= 360; facingO -= 360; }
            if (swing >= 0) swing++; if (swing > 6) swing = -1;

            Vec3 fwd = dirOf(BASE_YAW + facing);
            float time = simTick; // TICK DE SIMULATION (20 Hz)
            Vec3 feet = new Vec3(0, y, 0);

            // o Demo action scriptee (boucle).
            if (s.action != null) {
                // The intensity is 0.8 at phase 1 and is capped at 1.25 from phase 10 up.
                String style = s.action; FxPalette pal = s.actionPal; float k = 0.75f + Math.min(10, s.phase) * 0.05f;
                segTick++;
                switch (seg) {
                    // A sprint puff comes every 3 ticks, stopping 6 ticks before the segment ends.
                    case SEG_SPRINT -> { if (segTick % 3 == 0 && segTick < SEG_LEN[seg] - 6) { Vec3 at = feet, vel = fwd.scale(speed);
                        spawn(ClientFx.capture(() -> ActionFx.demo(2, style, pal, at, vel, 0, k, time), left, up), false, null); } }
                    case SEG_JUMP -> { if (segTick == 6) { vy = 0.42; landed = false;
                        Vec3 at = feet; spawn(ClientFx.capture(() -> ActionFx.demo(0, style, pal, at, null, 0, k, time), left, up), false, null); } }
                    case SEG_IDLE -> { if (segTick == 14) { Vec3 at = feet; spawn(ClientFx.capture(() ->
                        ActionFx.demo(4, style, pal, at, null, 0, k, time), left, up), false, null); } }
                }
                if (!landed) {
                    double ny = y + vy;
                    // The splash fires once per dive, only while falling through the surface, and
                    // receives the impact speed.
                    if (seg == SEG_DIVE && !underwater && ny <= 0 && vy < 0) { underwater = true; final double hitV = vy;
                        Vec3 at = new Vec3(0, 0, 0); spawn(ClientFx.capture(() -> ActionFx.demo(3, style, pal, at, new Vec3(0, hitV, 0), 0, k, time), left, up), false, null); }
                    // Under water the vertical speed is damped and pulled down. The floor is
                    // -1.25, and reaching it sets a slow upward speed. underwater stays set until
                    // beginSegment.
                    if (underwater) { vy = vy * 0.75 - 0.004; if (ny < -1.25) { ny = -1.25; vy = 0.02; } y = ny; }      // remontee
                    else if (ny <= 0 && seg != SEG_DIVE) {
                        // The fall height passed to the landing effect matches each segment's
                        // start: 5.2 for Landing, 1.25 otherwise.
                        double fall = seg == SEG_LANDING ? 5.2 : 1.25;
                        y = 0; vy = 0; landed = true; final double f = fall; Vec3 at = new Vec3(0, 0, 0);
                        spawn(ClientFx.capture(() -> ActionFx.demo(1, style, pal, at, null, f, k, time), left, up), false, null);
                    } else { y = ny; vy = (vy - 0.08) * 0.98; } // chute
                }
                // With a fixed actionDemo the same segment repeats. Setting yO = y after
                // beginSegment keeps the interpolation from sliding down from the previous height.
                if (segTick >= SEG_LEN[seg]) { if (s.actionDemo < 0) seg = (seg + 1) % SEG_LABELS.length;
                    beginSegment(s); yO = y; }
                demoLabel = SEG_LABELS[seg];
            } else { demoLabel = null; y = 0; vy = 0; }

            // o Demo elimination (boucle) -> burst kill.
            if (s.kill != null) {
                // In the 66-tick cycle the swing starts at 22 and death at 26. restart sets
                // killTick to 10, so the first kill comes 16 ticks later.
                killTick = (killTick + 1) % KILL_CYCLE;
                if (killTick == KILL_SWING) swing = 0;
                if (killTick == KILL_DEATH && !"none".equals(s.kill)) {
                    float height = s.killCategory == 1 ? 0.90f
                            : s.killCategory == 2 ? 1.80f : 1.95f;
                    // For example, zombie 1.95 gives 1.4775, pig 0.90 gives 1.005 and then 0.854,
                    // and player 1.80 gives 1.41 and then 1.7625.
                    float kk = Math.max(0.8f, Math.min(2.2f, 0.6f + height * 0.45f));
                    if (s.killCategory == 1) kk *= 0.85f;
                    if (s.killCategory == 2) kk *= 1.25f;
                    final float fk = kk; Vec3 ground = dummyPos(), body = ground.add(0, height * 0.55, 0);
                    String style = s.kill; FxPalette pal = s.killPal; int cat = s.killCategory; float fh = height;
                    spawn(ClientFx.capture(() -> {
                        KillFx.play(style, pal, ground, body, fk, time, cat);
                        // Etiquette au-dessus du mannequin joueur.
                        if (cat == 2)
                            ClientFx.add(new FxEffects.HoloText(body.add(0, fh * 0.6 + 0.5, 0),
                                    "\u00a7c\u00a7l\u2694 Mannequin", "elimine", 0xFF5050, 60, 1.9f, 1.0, System.nanoTime()));
                    }, left, up), false, null);
                }
            }

            // o Fusees (feux / mega feux), lancees au-dessus du joueur.
            if (isFireworks(s.trail) && simTick >= nextRocket) {
                boolean mega = "mega_artifices".equals(s.trail);
                // The index is clamped, so any fxRate outside 0..4 uses Min or Folie.
                float rate = RATE[Math.max(0, Math.min(4, s.fxRate))]; // multiplicateur de frequence
                Vec3 from = new Vec3((RNG.nextDouble() - 0.5) * 0.30, y + 2.2, (RNG.nextDouble() - 0.5) * 0.30);
                FxPalette pal = s.trailPal; long sd = RNG.nextLong();
                spawn(ClientFx.capture(() -> FireworksFx.launch(Vec3.ZERO, pal, time, 3, sd, mega), left, up), true, from);
                // Rafales aleatoires ; la cadence est modulee par fxRate.
                if (salvoLeft > 0) { salvoLeft--; nextRocket = simTick + 2 + RNG.nextInt(4); }
                else if (mega) {
                    // Mega fireworks start a salvo with chance min(0.9, 0.5 × rate) and add 2 to 5
                    // extra rockets. Otherwise the gap is (20..44) / rate, for example 8 to 17
                    // ticks at Folie.
                    if (RNG.nextFloat() < Math.min(0.90f, 0.5f * rate)) salvoLeft = 2 + RNG.nextInt(4);
                    nextRocket = simTick + (salvoLeft > 0 ? 3 : (int) ((20 + RNG.nextInt(25)) / rate));
                } else {
                    // Normal fireworks use chance min(0.8, 0.25 × rate) and 1 to 3 extra rockets.
                    // Otherwise the gap is (30..79) / rate ticks.
                    if (RNG.nextFloat() < Math.min(0.8f, 0.25f * rate)) salvoLeft = 1 + RNG.nextInt(3);
                    nextRocket = simTick + (salvoLeft > 0 ? 3 : (int) ((30 + RNG.nextInt(50)) / rate));
                }
            }

            // o Traines SOL au sol permanentes (meme logique que PixelTrailTicker, live).
            if (PixelTrailTicker.tickTrail(s.trail) || "sculk".equals(s.ground)) {
                Vec3 at = feet; double sp = speed; long tk = simTick;
                spawn(ClientFx.capture(() -> PixelTrailTicker.previewStep(s.trail, s.ground, at, fwd, sp, tk), left, up), false, null);
            }

            // o Simulation des effets vivants (dt fixe, LOD plein en preview).
            for (int i = 0; i < live.size(); i++) {
                // The loop uses an index because it both removes (i--) and appends. Children added
                // here are reached by this same loop and ticked in this step.
                Live l = live.get(i); boolean[] alive = {true}; List<FxEffect>[] children = new List[1];
                List<FxEffect> spawned = ClientFx.capture(() -> { alive[0] = l.e.tick(); if (!alive[0]) children[0] = l.e.onFinish(); }, left, up);
                if (!alive[0]) { live.remove(i); i--; }
                for (FxEffect c : spawned) addLive(c, l);
                if (children[0] != null) for (FxEffect c : children[0]) addLive(c, l);
            }
            while (live.size() > 400) live.remove(0);

            // The history slot is written after this tick's movement, indexed by simTick mod 64.
            int idx = (int) Math.floorMod(simTick, 64L);
            hDist[idx] = dist; hY[idx] = y; hTick[idx] = simTick;
        }

        /** Les pluies de braises des fusees sont ignorees en preview. */
        void addLive(FxEffect c, Live parent) {
            if (c == null || c instanceof FireworksFx.EmberRain) return;
            // Children inherit the parent's spawn distance and firework base, so they scroll
            // together with the effect that made them.
            c.setLod(1f); live.add(new Live(c, parent.d0, parent.fw, parent.base));
        }
        void spawn(List<FxEffect> list, boolean fw, Vec3 base) {
            for (FxEffect e : list) {
                if (e == null || e instanceof FireworksFx.EmberRain) continue;
                // The current distance is stored as d0. Rendering offsets the effect by the
                // distance walked since then.
                e.setLod(1f); live.add(new Live(e, dist, fw, base));
            }
        }

        void renderStage(GuiGraphics g, Minecraft mc, LocalPlayer player, int x1, int y1, int w, int h, Spec spec) {
            long nowMs = Util.getMillis();
            String k = keyOf(spec);
            // A frame gap over 1500 ms restarts the clock at tick 0 and clears the key, so line
            // 462 calls restart instead of replaying the missed ticks.
            if (startMs < 0 || nowMs - lastFrameMs > 1500) { startMs = nowMs; simTick = 0; key = ""; }
            lastFrameMs = nowMs;
            // -- Camera : pitch fixe, lacet choisi par l'utilisateur -> orientation + basis
            float pitch = spec.fit != null ? -0.42f : -0.42f;
            float yawRad = (float) Math.toRadians(spec.userYaw);
            Quaternionf camRot = new Quaternionf().rotateX(pitch).rotateY(yawRad);
            // The half turn about Z matches the GUI's downward y axis, which is why up is taken
            // from (0, -1, 0).
            Quaternionf view = new Quaternionf().rotateZ((float) Math.PI).mul(camRot);
            Quaternionf inv = view.conjugate(new Quaternionf());
            Vector3f vd = inv.transform(new Vector3f(0, 0, -1));
            Vector3f vl = inv.transform(new Vector3f(-1, 0, 0));
            Vector3f vu = inv.transform(new Vector3f(0, -1, 0));
            Vec3 camDir = new Vec3(vd.x, vd.y, vd.z).normalize(), camLeft = new Vec3(vl.x, vl.y, vl.z).normalize(), camUp = new Vec3(vu.x, vu.y, vu.z).normalize();

            // -- Avance le temps de simulation jusqu'a l'heure courante (rattrapage borne).
            double nowT = (nowMs - startMs) / (1000.0 / 20.0);
            // Elapsed time is counted in 50 ms ticks. For example, 1230 ms gives nowT 24.6, target
            // 24 and partial 0.6.
            long target = (long) Math.floor(nowT);
            // A change in visual identity (keyOf) restarts the sim in place. Fields that only sit
            // in simKey select a different sim instead.
            if (!k.equals(key)) { key = k; restart(spec); }
            // Catch-up is capped at 10 steps per frame. Older ticks are skipped, and their history
            // slots keep stale tick numbers, which later stops the trail walk.
            if (target - simTick > 10) simTick = target - 10;
            while (simTick < target) step(spec, camLeft, camUp);
            float partial = Math.max(0f, Math.min(1f, (float) (nowT - target)));

            // -- Etat interpole entre deux ticks.
            double distI = distO + (dist - distO) * partial;
            double yI = yO + (y - yO) * partial;
            float limbI = limbO + (limb - limbO) * partial;
            float limbAmtI = limbAmtO + (limbAmt - limbAmtO) * partial;
            float facingI = facingO + (facing - facingO) * partial;
            float bodyYaw = BASE_YAW + facingI;
            Vec3 fwd = dirOf(bodyYaw);
            int motion = motionOf(spec);
            boolean walking = motion != MOTION_STILL || speed > 0.01;

            // -- Cadrage : fit fixe, sinon auto selon la taille de la zone.
            float s, cx, cy;
            if (spec.fit != null) { s = FxFraming.scale(spec.fit, w, h); cx = FxFraming.feetX(spec.fit, x1, w, s); cy = FxFraming.feetY(spec.fit, y1, h, s); }
            else { s = Math.min(h / 4.4f, w / 3.6f) * Math.max(0.5f, Math.min(3.0f, spec.zoom));
                // The feet sit at 60% of the width while walking, 40% during a kill demo and 50%
                // otherwise.
                cx = x1 + w * (walking && spec.kill == null ? 0.60f : spec.kill != null ? 0.4f : 0.5f); cy = y1 + h * 0.80f; }
            float z = spec.fit != null ? 150f : 220f;
            float ftime = simTick + partial; // temps simule interpole
            int quality = Math.max(2, RanksClientConfig.quality());
            boolean textured = RanksClientConfig.textured();
            MultiBufferSource.BufferSource src = source();
            Vec3 cam = camDir.scale(120.0);
            boolean dive = spec.action != null && seg == SEG_DIVE;

            // -- Capture de l'etat GLOBAL du joueur (restaure dans le finally).
            float bodyRot = player.yBodyRot, bodyRotO = player.yBodyRotO, yRot = player.getYRot(), xRot = player.getXRot();
            float headRot = player.yHeadRot, headRotO = player.yHeadRotO, atk = player.attackAnim, atkO = player.oAttackAnim;
            InteractionHand arm = player.swingingArm; float[] walkSave = null;

            // Le stage est rendu en espace GUI, par-dessus la pose courante.
            PoseStack ps = g.pose(); g.flush(); ps.pushPose();
            try {
                // The negative z scale flips depth to suit the GUI projection.
                ps.translate(cx, cy, z); ps.scale(s, s, -s); ps.mulPose(view);
                FxContext floorCtx = new FxContext(stagePose(ps), cam, camLeft, camUp, src, mc.font, partial, quality, textured, ftime);
                drawFloor(floorCtx, fwd, distI, dive);
                src.endBatch();

                // o Joueur anime (marche / swing) a l'etat interpole.
                player.yBodyRot = bodyYaw; player.yBodyRotO = bodyYaw; player.setYRot(bodyYaw);
                player.setXRot(spec.kill != null ? 8f : 0f);
                player.yHeadRot = bodyYaw; player.yHeadRotO = bodyYaw;
                // The swing fills over 6 ticks. swing is -1 when idle and is reset after 6 in
                // step.
                if (swing >= 0) { float a = Math.min(1f, (swing + partial) / 6f); player.attackAnim = a; player.oAttackAnim = a; player.swingingArm = InteractionHand.MAIN_HAND; }
                else { player.attackAnim = 0f; player.oAttackAnim = 0f; }
                walkSave = GuiEntity.setWalk(player, limbI * 0.9f, Math.min(1f, limbAmtI));
                ps.pushPose(); ps.translate(0, yI, 0); GuiEntity.draw(g, player, camRot); ps.popPose();
                if (spec.kill != null) drawDummy(g, ps, spec.killCategory, camRot, partial);
                Matrix4f m = ps.last().pose();
                // The head anchor is 0.45 above the bounding box, projected through the current
                // GUI pose.
                Vector4f head = m.transform(new Vector4f(0, (float) (yI + player.getBbHeight() + 0.45), 0, 1));
                headX = head.x; headY = head.y;

                // o Effets dans l'espace "joueur" (sous-pose propre).
                FxContext ctx = new FxContext(stagePose(ps), cam, camLeft, camUp, src, mc.font, partial, quality, textured, ftime);
                Vec3 feet = new Vec3(0, yI, 0); // espace "joueur" : pieds a l'origine en preview
                // Halo du joueur.
                if (spec.glowColor >= 0) {
                    Vec3 c = feet.add(0, 1.0, 0);
                    float pulse = 0.85f + 0.15f * (float) Math.sin(ftime * 0.12);
                    FxGeom.billboardTex(ctx.star(), ctx.matrix, camLeft, camUp, c, 1.25, 0, spec.glowColor, 0.30f * pulse, 0.5f, 0.75f);
                    FxGeom.billboardTex(ctx.star(), ctx.matrix, camLeft, camUp, c.add(0, 0.5, 0), 0.7, 0, spec.glowColor, 0.22f * pulse, 0.5f, 0.75f);
                }
                if (!"none".equals(spec.ground) && spec.groundPal != null) GroundRenderers.render(ctx, spec.ground, player, feet, spec.groundPal, 1f);
                if (!"none".equals(spec.body) && spec.bodyPal != null) BodyRenderers.render(ctx, spec.body, player, feet, spec.bodyPal, 1f);
                if (!"none".equals(spec.trail) && spec.trailPal != null) drawTrail(ctx, player, spec, fwd, distI, yI, partial);
                if (dive) drawWater(ctx, ftime);
                for (Live l : live) {
                    if (l.broken) continue;
                    // For example, an effect spawned at dist 3.0, rendered at distI 4.5, is offset
                    // 1.5 blocks against fwd, which places it behind the player.
                    Vec3 off = fwd.scale(l.d0 - distI); // defilement depuis la spawn
                    try {
                        PoseStack eps = stagePose(ps);
                        if (l.fw) { float fs = "mega_artifices".equals(spec.trail) ? 0.055f : 0.075f;
                            // Fireworks use only the horizontal scroll from their launch point,
                            // and their pose is shrunk by 0.055 (mega) or 0.075.
                            eps.translate(l.base.x + off.x, l.base.y, l.base.z + off.z); eps.scale(fs, fs, fs);
                            l.e.render(new FxContext(eps, camDir.scale(400.0), camLeft, camUp, src, mc.font, partial, quality, textured, ftime)); }
                        else { eps.translate(off.x, 0, off.z); l.e.render(new FxContext(eps, cam.subtract(off), camLeft, camUp, src, mc.font, partial, quality, textured, ftime)); }
                    } catch (Throwable t) { l.broken = true; } // une particule fautive n'emporte pas la scene
                }
                // Additive buffers must be drawn before the pose pop and before the player state
                // is restored.
                src.endBatch(); // fige les additifs avant le pop ci-dessous
            } finally {
                // -- Restaure l'etat GLOBAL du joueur.
                GuiEntity.restoreWalk(player, walkSave);
                player.yBodyRot = bodyRot; player.yBodyRotO = bodyRotO; player.setYRot(yRot); player.setXRot(xRot);
                player.yHeadRot = headRot; player.yHeadRotO = headRotO; player.attackAnim = atk; player.oAttackAnim = atkO;
                player.swingingArm = arm;
                ps.popPose();
            }
        }

        /**
         * Sillage : on remonte l'historique des positions du joueur (un enregistrement par
         * tick, points dedupliques a moins de 0.03 bloc) et on le rend avec le renderer de
         * traine. Ages derives du TICK COURANT.
         */
        void drawTrail(FxContext ctx, LocalPlayer player, Spec spec, Vec3 fwd, double distI, double yI, float partial) {
            String style = spec.trail; float maxAge = TrailRenderers.maxAge(style);
            float yOff = TrailRenderers.heightOffset(player);
            // The newest history slot is written at the end of step, so it is stamped simTick.
            // Taking now as simTick - 1 + partial makes that slot's age partial - 1, which is
            // below zero and skipped. For example, simTick 40 and partial 0.3 give now 39.3, and
            // tick 39 has age 0.3.
            double now = (simTick - 1) + partial; // instant courant INTERPOLE (meme repere que les spawns)
            int n = 0;
            Vec3 last = new Vec3(0, yI + yOff, 0); // point 0 = EXACTEMENT le centre du joueur
            PTS[0] = last; AGES[0] = 0f; IDS[0] = -1L; n = 1;
            // Point 0 uses one of the HIST slots, so at most 63 history points follow it.
            for (int kk = 0; kk < 64 && n < PTS.length; kk++) {
                int idx = (int) Math.floorMod(simTick - kk, 64L);
                // This stops at slots that a restart or a catch-up jump left holding other ticks.
                if (hTick[idx] != simTick - kk) break; // ticks anterieurs au restart
                float age = (float) (now - hTick[idx]);
                if (age < 0) continue; // point plus recent que l'instant interpole
                if (age > maxAge) break; // trace eteinte -> on ne remonte plus
                Vec3 p = fwd.scale(hDist[idx] - distI).add(0, hY[idx] + yOff, 0);
                // 0.0009 is 0.03 squared, so points closer than 0.03 blocks to the last kept one
                // are dropped.
                if (p.distanceToSqr(last) < 0.0009) continue;
                // History ids are tick + 100000, which keeps them apart from the -1 used by point
                // 0.
                PTS[n] = p; AGES[n] = age; IDS[n] = hTick[idx] + 100_000L; n++;
                last = p;
            }
            TrailRenderers.render(ctx, style, player, PTS, AGES, IDS, n, maxAge, spec.trailPal, 1f);
        }

        /** La cible apparait (pop), meurt a KILL_DEATH puis disparait jusqu'au cycle suivant. */
        private void drawDummy(GuiGraphics g, PoseStack ps, int category, Quaternionf camRot, float partial) {
            LivingEntity d = dummy(category); if (d == null) return;
            // The target stays hidden from tick 46 until the cycle wraps.
            if (killTick >= 46) return;
            // It pops in over the first 6 ticks of the cycle, scaling from 0.2 to 1.
            float pop = Math.min(1f, (killTick + partial) / 6f);
            // The target faces back toward the player.
            d.yBodyRot = BASE_YAW + 180f; d.yBodyRotO = BASE_YAW + 180f; d.setYRot(BASE_YAW + 180f);
            d.yHeadRot = BASE_YAW + 180f; d.yHeadRotO = BASE_YAW + 180f;
            // For example, hurtTime runs from 10 at tick 25 down to 1 at tick 34.
            d.hurtTime = killTick >= 25 && killTick < 35 ? 10 - (killTick - 26 + 1) : 0;
            // deathTime counts 1 to 20 from tick 26 and holds 20 through tick 45.
            d.deathTime = killTick >= KILL_DEATH ? Math.min(20, killTick - KILL_DEATH + 1) : 0;
            Vec3 at = dummyPos();
            ps.pushPose(); ps.translate(at.x, at.y, at.z);
            if (pop < 1f) ps.scale(0.2f + 0.8f * pop, 0.2f + 0.8f * pop, 0.2f + 0.8f * pop);
            try {
                GuiEntity.draw(g, d, camRot);
            } finally { ps.popPose(); }
        }
    }
}
