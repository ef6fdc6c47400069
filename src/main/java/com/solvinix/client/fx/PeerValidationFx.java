package com.solvinix.client.fx;

import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.FxBurstPacket;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * FX du système de validation par les pairs (objectif). Le pré-réglage est choisi par {@code kind} du paquet :
 * - dominante VERTE   → POUR ({@code pv_yes}, {@code pv_progress} favorable)
 * - dominante ROUGE   → CONTRE ({@code pv_no}, {@code pv_progress} défavorable, {@code pv_reject})
 * - DORÉE             → validation / appel / zone ({@code pv_complete}, {@code pv_call}, {@code pv_zone})
 * - filament de LUMIÈRE animé ({@link LightArc})                           → {@code pv_beam}
 * Les effets portés sont ATTACHÉS au joueur ({@link Follow} : l'effet est rendu dans le repère du point de départ, puis translaté par le déplacement réel du joueur) afin qu'ils le suivent lors d'un déplacement.
 */
public final class PeerValidationFx {
    private PeerValidationFx() {}

    private static final int GREEN = 0x55FF88;
    private static final int RED   = 0xFF5050;
    private static final int GOLD  = 0xFFD24A;

    /**
     * nanoTime changes on every call, so each effect in a preset gets a different seed.
     */
    private static long seed() { return System.nanoTime(); }

    /* ----------------------------------------------------------------------
     * Lecture du joueur porteur, suivi mouvant (attacher aux joueurs)
     * ---------------------------------------------------------------------- */

    /** Un joueur porteur résolu pour accrocher les effets : son UUID, sa position courante (pieds) et sa hauteur. L'UUID permet à {@link Follow} de suivre le joueur quand il se déplace. */
    private record Spot(UUID id, Vec3 feet, double h) {
        /**
         * At 55% of the height, a 1.8 tall player's body point sits 0.99 above the feet.
         */
        Vec3 body() { return feet.add(0, h * 0.55, 0); }
        Vec3 head() { return feet.add(0, h + 0.3, 0); }
    }

    /** Joueur porteur, au repli près sur l'ancre fournie (joueur hors vue). */
    private static Spot spot(UUID id, Vec3 fallback) {
        Minecraft mc = Minecraft.getInstance();
        final Player p;
        if (id != null && mc.level != null) p = mc.level.getPlayerByUUID(id);
        else p = null;
        if (p != null) return new Spot(id, p.position(), p.getBbHeight());
        // Not found: the id is set to null so nothing follows, and a standing height of 1.8 is
        // assumed.
        return new Spot(null, fallback, 1.8);
    }

    /* ----------------------------------------------------------------------
     * Point d'entrée
     * ---------------------------------------------------------------------- */

    public static void play(FxBurstPacket msg) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing plays without a loaded level. The presets below rely on this when they call
        // getPlayerByUUID.
        if (mc.level == null) return;
        Vec3 at = new Vec3(msg.x(), msg.y(), msg.z());
        // A null text becomes empty, so that the string concatenation and parsing in the presets
        // never see null.
        String text = msg.text() == null ? "" : msg.text();
        int q = RanksClientConfig.quality();
        UUID id = msg.actor();

        switch (msg.kind()) {
            // param is divided by 100, so 75 gives a level of 0.75.
            case "pv_yes"      -> yes(spot(id, at), text, msg.param() / 100f, q);
            case "pv_no"       -> no(spot(id, at), text);
            case "pv_beam"     -> beam(spot(id, at), text, msg.param());
            case "pv_progress" -> later(id, at, msg.param(), s -> progress(s, text, q));
            case "pv_complete" -> later(id, at, msg.param(), s -> complete(s, text, q));
            case "pv_reject"   -> reject(spot(id, at), text, q);
            // The call beacon lasts at least 40 ticks.
            case "pv_call"     -> call(spot(id, at), text, Math.max(40, msg.param()));
            // The radius is param tenths of a block with a minimum of 1, so 35 gives 3.5. The ring
            // lasts 22 ticks.
            case "pv_zone"     -> ClientFx.add(new ZoneRing(at, GOLD, 22, Math.max(1.0, msg.param() / 10.0), seed()));
            default            -> {}
        }
    }

    /** Ajoute un effet attaché au joueur (suit), ou à l'ancre fixe si personne n'est identifié. */
    private static void attach(Spot s, FxEffect e) { ClientFx.add(s.id == null ? e : new Follow(s.id, s.feet, e)); }

    /** Exécute {@code body} immédiatement, ou après {@code delay} ticks. */
    private static void later(UUID id, Vec3 fallback, int delay, Consumer<Spot> body) {
        // A delay of zero or less runs at once. Otherwise the player is looked up only when the
        // delay expires, so the effect starts where the player is at that moment.
        if (delay <= 0) { body.accept(spot(id, fallback)); return; }
        ClientFx.add(new FireworksFx.Delay(fallback, delay, () -> { body.accept(spot(id, fallback)); return null; }, seed()));
    }

    private static void after(Vec3 at, int delay, Runnable r) {
        ClientFx.add(new FireworksFx.Delay(at, delay, () -> { r.run(); return null; }, seed()));
    }

    /** "prefix,v1,v2,..." → tableau de v1..vN (0 si manquant). */
    private static int[] nums(String s, int n) {
        int[] out = new int[n];
        String[] p = s.split(",");
        // Token 0 is the prefix and is skipped. Missing or non-numeric values stay 0, so "yes,3,5"
        // gives [3,5] and "yes" gives [0,0].
        for (int i = 0; i < n && i + 1 < p.length; i++) {
            try { out[i] = Integer.parseInt(p[i + 1].trim()); } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    /* ======================================================================
     * Pré-réglages
     * ====================================================================== */

    /** ✔ POUR : éclair, texte holographique, anneau et spirale, étincelles en qualité haute. */
    private static void yes(Spot s, String prog, float k, int q) {
        Vec3 head = s.head();
        attach(s, new FxEffects.Flash(head.add(0, 0.55, 0), GOLD, 10, 1.1, seed()));
        attach(s, new FxEffects.HoloText(head.add(0, 0.5, 0), "§a§l✔", "POUR  " + prog, GREEN, 44, 3.4f, 0.9, seed()));
        attach(s, new FxEffects.Ring(head.add(0, 0.2, 0), GOLD, 16, 0.2, 1.1, 0.07, seed()));
        attach(s, new FxEffects.Spiral(s.feet, FxGeom.lighten(GREEN, 0.3f), 24, q >= 1 ? 10 : 5, 0.6, s.h + 0.4, seed()));
        if (q >= 1) attach(s, new FxEffects.Sparkles(head, 0xFFE58A, 30, 10, 0.5, 0.9, seed()));
        FxSounds.peerYes(head, k);
    }

    /** ✖ CONTRE : texte holographique, éclair rouge et anneau au sol. */
    private static void no(Spot s, String prog) {
        Vec3 head = s.head();
        attach(s, new FxEffects.HoloText(head.add(0, 0.45, 0), "§c§l✖", "CONTRE  " + prog, RED, 36, 3.0f, 0.25, seed()));
        attach(s, new FxEffects.Flash(head.add(0, 0.5, 0), 0xB02020, 6, 0.7, seed()));
        attach(s, new FxEffects.Ring(s.feet, 0x8A2A2A, 10, 0.3, 0.9, 0.08, seed()));
        FxSounds.peerNo(head);
    }

    /** Arc de lumière vers le joueur cible ({@code targetId} = son UUID). */
    private static void beam(Spot from, String targetId, int ticks) {
        UUID tid;
        // The packet text carries the target UUID. A malformed UUID, or a target not loaded,
        // produces no arc and no sound.
        try { tid = UUID.fromString(targetId); } catch (IllegalArgumentException e) { return; }
        Minecraft mc = Minecraft.getInstance();
        Player t = mc.level.getPlayerByUUID(tid);
        if (t == null) return;
        Vec3 start = from.feet.add(0, from.h * 0.7, 0);
        // The target UUID is passed on so the arc end keeps tracking the target every tick. The
        // lifetime is at least 8 ticks.
        ClientFx.add(new LightArc(start, tid, t.position().add(0, t.getBbHeight() * 0.6, 0), GOLD, Math.max(8, ticks), seed()));
        FxSounds.peerBeam(start);
    }

    /** Vote intermédiaire : sceau et ondes vertes pour un vote POUR, éclairs rouges pour un vote CONTRE. {@code text} = "yes,cur,req" ou "no,cur,req". */
    private static void progress(Spot s, String text, int q) {
        boolean yes = text.startsWith("yes");
        int[] v = nums(text, 2);
        // req is clamped to at least 1 so that cur / req below never divides by zero. For
        // "no,2,5", cur is 2, req is 5 and the sound level is 0.4.
        int cur = v[0], req = Math.max(1, v[1]);
        Vec3 head = s.head();
        if (yes) {
            attach(s, new FxEffects.ShockRings(s.feet, GREEN, 26, 1.9, 2, seed()));
            attach(s, new FxEffects.Seal(s.feet, FxGeom.darken(GREEN, 0.25f), 44, 1.0, seed()));
            attach(s, new FxEffects.Flash(s.body(), FxGeom.lighten(GREEN, 0.4f), 8, 0.9, seed()));
            attach(s, new FxEffects.HoloText(head.add(0, 0.55, 0), "§a§l" + cur + "/" + req, "vote POUR", GREEN, 60, 2.6f, 0.35, seed()));
            if (q >= 1) attach(s, new FxEffects.Sparkles(s.feet, 0xB0FFC0, 34, 10, 0.8, 1.6, seed()));
        } else {
            attach(s, new FxEffects.Flash(s.body(), RED, 5, 0.9, seed()));
            Spot s2 = s;
            after(s.feet, 4, () -> attach(s2, new FxEffects.Flash(s2.body(), 0xC02828, 5, 0.7, seed())));
            attach(s, new FxEffects.Ring(s.feet, 0x8A2A2A, 14, 0.3, 1.1, 0.08, seed()));
            // Plural "contres" only when cur > 1, so 0 and 1 use the singular.
            attach(s, new FxEffects.HoloText(head.add(0, 0.55, 0), "§c§l" + cur + (cur > 1 ? " contres" : " contre"),
                "sur " + req, RED, 60, 2.2f, 0.25, seed()));
        }
        // The ratio is capped at 1 for the case where cur already exceeds req.
        FxSounds.peerProgress(s.body(), yes, Math.min(1f, cur / (float) req));
    }

    /** Objectif validé : le grand final (colonne, couronne, confettis, feux d'artifice). */
    private static void complete(Spot s, String objective, int q) {
        Vec3 head = s.head();
        Vec3 body = s.body();
        attach(s, new FxEffects.Flash(body, 0xFFFFFF, 10, 2.0, seed()));
        attach(s, new FxEffects.Pillar(s.feet, GOLD, 90, 14.0, 0.9, seed()));
        attach(s, new Crown(head.add(0, 0.35, 0), GOLD, 110, seed()));
        attach(s, new FxEffects.ShockRings(s.feet, GOLD, 40, 5.0, 3, seed()));
        attach(s, new FxEffects.Spiral(s.feet, 0xFFF0A0, 50, q >= 1 ? 14 : 7, 0.9, 3.2, seed()));
        attach(s, new FxEffects.Confetti(body.add(0, 0.6, 0), GOLD, 60, q >= 1 ? 50 : 24, 0.22, seed()));
        attach(s, new FxEffects.Sparkles(s.feet, 0xFFF0A0, 90, q >= 1 ? 24 : 12, 1.4, 4.0, seed()));
        attach(s, new FxEffects.HoloText(head.add(0, 1.5, 0), "§6§l✔ Objectif valide !", objective, GOLD, 100, 2.4f, 0.8, seed()));
        // Fusées festives tirées autour du joueur
        if (q >= 1) {
            int[] cols = {GOLD, GREEN, 0xFFFFFF};
            for (int i = 0; i < 3; i++) {
                // Three launch points 120° apart, each shifted by a random angle of up to 1
                // radian, 3.5 blocks out.
                double a = i * 2 * Math.PI / 3 + Math.random();
                Vec3 from = s.feet.add(Math.cos(a) * 3.5, 0.2, Math.sin(a) * 3.5);
                // Each rocket gets its own seed.
                long sd = seed() + i * 7919L;
                // Launches are staggered at 4, 14 and 24 ticks. Quality is read again at launch
                // time.
                after(from, 4 + i * 10, () -> FireworksFx.launchWith(from, cols, RanksClientConfig.quality(), sd, 0));
            }
        }
        // No camera shake while ClientFx is capturing.
        if (!ClientFx.capturing()) CameraShake.add(0.25f, body, 10.0);
        FxSounds.peerComplete(body, 0);
        // The three sound stages play at 0, 8 and 18 ticks.
        after(body, 8, () -> FxSounds.peerComplete(body, 1));
        after(body, 18, () -> FxSounds.peerComplete(body, 2));
    }

    /** Objectif refusé : éclats gris sombres qui tombent + sceau brisé. */
    private static void reject(Spot s, String objective, int q) {
        Vec3 head = s.head();
        Vec3 body = s.body();
        attach(s, new FxEffects.Seal(s.feet, 0x6A3A3A, 44, 1.4, seed()));
        attach(s, new FxEffects.Ring(s.feet, 0x707070, 22, 1.5, 0.2, 0.1, seed()));
        attach(s, new FxEffects.Flash(body, 0x802020, 8, 1.0, seed()));
        attach(s, new FxEffects.Rays(head.add(0, 0.45, 0), 0xA03030, 12, 7, 0.9, 0.04, false, seed()));
        attach(s, new FxEffects.HoloText(head.add(0, 0.6, 0), "§c§l✖", "objectif refuse", RED, 54, 3.2f, -0.5, seed()));
        attach(s, new FxEffects.Debris(head.add(0, 0.45, 0), 0x7A7070, 26, q >= 1 ? 18 : 8, 0.16, seed()));
        for (int i = 0; i < (q >= 1 ? 3 : 1); i++)
            attach(s, new FxEffects.Puff(body.add((i - 1) * 0.3, 0.2, 0), 0x4A4448, 34, 0.5,
                new Vec3((i - 1) * 0.01, -0.015, 0), true, 0.45f, seed() + i));
        FxSounds.peerReject(body, 0);
        after(body, 7, () -> FxSounds.peerReject(body, 1));
    }

    /** Appel à validation : faisceau doré vers le ciel + anneaux montants et ondes sur le joueur. */
    private static void call(Spot s, String objective, int ticks) {
        Vec3 head = s.head();
        attach(s, new CallBeacon(s.feet, s.h, GOLD, ticks, seed()));
        attach(s, new FxEffects.ShockRings(s.feet, GOLD, 30, 3.0, 2, seed()));
        attach(s, new FxEffects.HoloText(head.add(0, 0.9, 0), "§e§l⚖ Appel a validation", objective, GOLD, 70, 2.0f, 0.4, seed()));
        FxSounds.peerCall(head, 0);
        after(head, 6, () -> FxSounds.peerCall(head, 1));
    }

    /* ======================================================================
     * Ancrage mouvant : chaque effet s'émet dans le repère "ancré au point de départ", puis on translate par le déplacement réel du joueur. {@link FxContext#camLeft} etc. ne sont pas affectés, l'orientation reste juste.
     * ====================================================================== */

    /** Décore n'importe quel {@link FxEffect} pour qu'il suive le joueur d'UUID {@code id} : le rendu est translaté par le vecteur (joueur maintenant − position au lancement). La durée, le LOD et les effets de fin sont ceux de l'effet intérieur. */
    static final class Follow extends FxEffect {
        private final UUID id;
        private final Vec3 base;
        private final FxEffect inner;
        private Player player;
        private Vec3 offset = Vec3.ZERO;
        private final Matrix4f saved = new Matrix4f();

        Follow(UUID id, Vec3 base, FxEffect inner) {
            super(inner.anchor(), inner.life, 0);
            this.id = id;
            this.base = base;
            this.inner = inner;
        }

        /**
         * Forward the LOD, because the inner effect reads its own lod field when choosing segment
         * counts.
         */
        @Override public void setLod(float lod) { super.setLod(lod); inner.setLod(lod); }

        @Override public boolean tick() {
            age++;
            // Look the player up again when the reference is missing or removed. This lets the
            // effect pick the player back up after they leave and re-enter the loaded level.
            if (player == null || player.isRemoved()) {
                Minecraft mc = Minecraft.getInstance();
                player = mc.level != null ? mc.level.getPlayerByUUID(id) : null;
            }
            // Only the inner effect decides when this wrapper ends. The local age++ is bookkeeping
            // for this wrapper.
            return inner.tick();
        }

        @Override public void render(FxContext ctx) {
            if (player != null && !player.isRemoved())
                offset = player.getPosition(ctx.partial).subtract(base);
            // Skip the matrix copy when the player has moved less than about 0.001 block, since
            // the squared length is compared to 1e-6.
            if (offset.lengthSqr() < 1e-6) { inner.render(ctx); return; }
            saved.set(ctx.matrix);
            ctx.matrix.translate((float) offset.x, (float) offset.y, (float) offset.z);
            // Restore the shared matrix in finally, so that an exception in the inner render does
            // not leave every later effect in the frame translated.
            try { inner.render(ctx); } finally { ctx.matrix.set(saved); }
        }

        @Override public List<FxEffect> onFinish() { return inner.onFinish(); }
    }

    /* ======================================================================
     * LightArc - filament de lumière animé vers le joueur cible
     * ====================================================================== */
    static final class LightArc extends FxEffect {
        private final Vec3 start;
        private final UUID target;
        private Vec3 end;
        private final int color;

        LightArc(Vec3 start, UUID target, Vec3 end, int color, int life, long seed) {
            super(start, life, seed);
            this.start = start; this.target = target; this.end = end; this.color = color;
        }

        /** Point de la courbe de Bézier quadratique (arquée vers le haut) à la fraction t, de start vers e. */
        private Vec3 at(double t, Vec3 e) {
            double d = start.distanceTo(e);
            // The control point is the midpoint raised by the larger of 1.5 and a quarter of the
            // distance. At 10 blocks apart the arc is lifted 2.5 at the middle.
            Vec3 ctrl = start.add(e).scale(0.5).add(0, Math.max(1.5, d * 0.25), 0);
            double u = 1 - t;
            // Quadratic Bézier: (1-t)²·start + 2(1-t)t·ctrl + t²·e.
            return start.scale(u * u).add(ctrl.scale(2 * u * t)).add(e.scale(t * t));
        }

        @Override protected void onTick() {
            Minecraft mc = Minecraft.getInstance();
            Player p = mc.level != null ? mc.level.getPlayerByUUID(target) : null;
            if (p != null) this.end = p.position().add(0, p.getBbHeight() * 0.6, 0);
        }

        @Override public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            double t = p < 0.5 ? 2.0f * p * p : 1 - Math.pow(-2.0f * p + 2.0f, 2) / 2; // InOutQuad
            Vec3 head = at(t, end);

            int core = FxGeom.lighten(color, 0.7f);
            Matrix4f m = ctx.matrix;

            // traînée du filament, de plus en plus fine et transparente
            int n = lod > 0.75f ? 10 : 5;
            Vec3 prev = head;
            for (int i = 1; i <= n; i++) {
                // Each trail segment samples 0.03 earlier along the curve. The loop stops once it
                // reaches the start.
                double ti = Math.max(0, t - i * 0.03);
                Vec3 q = at(ti, end);
                // Alpha and width taper with i. With n = 10, the first segment has alpha
                // 0.8·10/11, about 0.73.
                float a = 0.8f * (1f - i / (float) (n + 1));
                FxGeom.ribbon(ctx.additive, m, ctx.cam, prev, q, 0.09 * (1 - i / (double) (n + 2)), color, a, a * 0.7f);
                prev = q;
                if (ti <= 0) break;
            }
            // tête chaude : halo + cœur blanc
            FxGeom.billboard(ctx.additive, m, ctx.camLeft, ctx.camUp, head, 0.34, ctx.time * 0.2f, color, 0.55f);
            FxGeom.billboard(ctx.additive, m, ctx.camLeft, ctx.camUp, head, 0.14, 0f, 0xFFFFFF, 0.95f);
            // cercle qui tourne autour de la tête
            int segs = lod > 0.75f ? 16 : 10;
            double r = 0.32 + 0.04 * Math.sin(ctx.time * 0.6);
            Vec3 last = null;
            for (int i = 0; i <= segs; i++) {
                double a = ctx.time * 0.25 + 2 * Math.PI * i / segs;
                Vec3 pt = head.add(ctx.camLeft.scale(Math.cos(a) * r)).add(ctx.camUp.scale(Math.sin(a) * r));
                if (last != null) FxGeom.ribbon(ctx.additive, m, ctx.cam, last, pt, 0.025, core, 0.9f, 0.9f);
                last = pt;
            }
        }

        @Override public List<FxEffect> onFinish() {
            // The burst lands at the last tracked target position. The seeds s and s + 1 keep the
            // flash and the sparks distinct.
            long s = rng.nextLong();
            return List.of(
                new FxEffects.Flash(end, 0xFFF4C0, 7, 0.9, s),
                new FxEffects.SparkBurst(end, color, 14, 10, 0.2, 0.15, 0.4, s + 1));
        }
    }

    /* ======================================================================
     * Crown - couronne DORÉE pour un objectif validé : anneau + brins de couleur alternée
     * + pointes étincelantes, flotte doucement et tourne (apparaît avec un "pop").
     * ====================================================================== */
    static final class Crown extends FxEffect {
        private final int color;

        Crown(Vec3 at, int color, int life, long seed) {
            super(at, life, seed);
            this.color = color;
        }

        @Override public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // Fades in over the first 8% of life and out over the last 20%. At p = 0.04, alpha is
            // 0.5.
            float a = p < 0.08f ? p / 0.08f : p > 0.8f ? (1 - p) / 0.2f : 1f;
            // The "pop" scales the radius from 0.4 to 1.0 during the fade-in. At p = 0.04 that
            // gives 0.7, so r is 0.294.
            double pop = p < 0.08f ? 0.4 + 0.6 * (p / 0.08f) : 1.0;
            double r = 0.42 * pop;
            double bob = Math.sin(ctx.time * 0.12) * 0.04;
            Vec3 c = anchor.add(0, bob, 0);
            double spin = ctx.time * 0.07;
            int light = FxGeom.lighten(color, 0.6f);
            int segs = lod > 0.75f ? 28 : 14;

            // anneau de base + mince filet intérieur plus clair
            FxGeom.ringFlat(ctx.additive, ctx.matrix, c, r, 0.07, color, a * 0.8f, segs);
            FxGeom.ringFlat(ctx.additive, ctx.matrix, c.add(0, 0.02, 0), r, 0.025, light, a, segs);

            // brins pointus, couleur alternée
            int leaves = lod > 0.75f ? 16 : 8;
            for (int i = 0; i < leaves; i++) {
                double ang = spin + 2 * Math.PI * i / leaves;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 tan = new Vec3(-Math.sin(ang), 0, Math.cos(ang));
                Vec3 root = c.add(out.scale(r));
                Vec3 tip = root.add(out.scale(0.12)).add(tan.scale(0.1)).add(0, 0.14, 0);
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, root, tip, 0.035, i % 2 == 0 ? 0x9CE05A : color,
                    a * 0.85f, a * 0.3f);
            }

            // cinq pointes verticales, étincelantes à leur sommet
            for (int i = 0; i < 5; i++) {
                double ang = -spin * 0.6 + 2 * Math.PI * i / 5;
                Vec3 root = c.add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
                Vec3 tip = root.add(0, 0.26, 0);
                FxGeom.ribbon(ctx.additive, ctx.matrix, ctx.cam, root, tip, 0.04, color, a, a * 0.6f);
                float tw = 0.6f + 0.4f * (float) Math.sin(ctx.time * 0.5 + i * 1.3);
                // Uses the star texture when texturing is available, otherwise a smaller plain
                // billboard.
                if (ctx.textured) {
                    FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp, tip, 0.09,
                        ctx.time * 0.1f + i, 0xFFFFFF, a * tw, 0.0f, 1.0f);
                } else {
                    FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, tip, 0.06, 0f, 0xFFFFFF, a * tw);
                }
            }
        }
    }

    /* ======================================================================
     * CallBeacon - faisceau vertical net + anneaux montants sur un joueur qui appelle une validation.
     * ====================================================================== */
    static final class CallBeacon extends FxEffect {
        private final int color;
        private final double h;

        CallBeacon(Vec3 feet, double h, int color, int life, long seed) {
            super(feet, life, seed);
            this.h = h;
            this.color = color;
        }

        @Override public void render(FxContext ctx) {
            float age = this.age + ctx.partial;
            // Ramps in over 8 ticks and fades over the last 20. At or past life, alpha is 0 or
            // below and nothing is drawn.
            float a = Math.min(1f, Math.min(age / 8f, (life - age) / 20f));
            if (a <= 0f) return;
            float pulse = 0.65f + 0.35f * (float) Math.sin(age * 0.3);
            Vec3 bottom = anchor.add(0, h + 0.6, 0);
            Vec3 top = anchor.add(0, h + 9.0, 0);
            int core = FxGeom.lighten(color, 0.75f);

            FxGeom.ribbonCross(ctx.additive, ctx.matrix, bottom, top, 0.06, core, a * pulse, 0f);
            FxGeom.ribbonCross(ctx.additive, ctx.matrix, bottom, top, 0.22, color, a * 0.35f * pulse, 0f);

            // anneaux qui montent le long du faisceau
            int segs = lod > 0.75f ? 24 : 12;
            for (int i = 0; i < 2; i++) {
                // Two rings half a cycle apart, with a 30-tick period.
                float t = ((age / 30f) + i * 0.5f) % 1f;
                // The rings rise 8.4, which is exactly the beam length from h + 0.6 to h + 9.0.
                // Each ring shrinks to half its radius as it rises.
                FxGeom.ringFlat(ctx.additive, ctx.matrix, bottom.add(0, t * 8.4, 0), 0.35 * (1 - t * 0.5), 0.05,
                    core, a * (1f - t) * 0.9f, segs);
            }

            // éclat au pied du faisceau, au-dessus de la tête
            FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, bottom, 0.28 + 0.08 * pulse,
                age * 0.05f, color, a * 0.6f);
            FxGeom.billboard(ctx.additive, ctx.matrix, ctx.camLeft, ctx.camUp, bottom, 0.11, 0f, 0xFFFFFF, a * 0.9f);

            // onde au sol qui s'élargit en boucle
            float ph = (age % 30f) / 30f;
            FxGeom.ringFlat(ctx.additive, ctx.matrix, anchor.add(0, 0.06, 0), 0.3 + 2.2 * ph, 0.09, color,
                a * (1f - ph) * 0.8f, segs);
        }
    }

    /* ======================================================================
     * ZoneRing - anneau au sol délimitant la zone
     * ====================================================================== */
    static final class ZoneRing extends FxEffect {
        private final int color;
        private final double radius;

        ZoneRing(Vec3 center, int color, int life, double radius, long seed) {
            super(center, life, seed);
            this.color = color;
            this.radius = radius;
        }

        @Override public void render(FxContext ctx) {
            float age = this.age + ctx.partial;
            // A 5-tick fade at each end, clamped to the range 0 to 1.
            float a = Math.max(0f, Math.min(1f, Math.min(age / 5f, (life - age) / 5f)));
            if (a <= 0f) return;
            Vec3 c = anchor.add(0, 0.08, 0);
            // Fewer segments at lower LOD, 64, 40 or 24, because the ring is large.
            int segs = lod > 0.75f ? 64 : lod > 0.3f ? 40 : 24;
            FxGeom.ringFlat(ctx.additive, ctx.matrix, c, radius, 0.12, color, a * 0.45f, segs);
            FxGeom.ringFlat(ctx.additive, ctx.matrix, c, radius, 0.04, FxGeom.lighten(color, 0.7f), a * 0.7f, segs);
            // petits montants répartis sur l'anneau, qui tournent lentement
            int posts = lod > 0.75f ? 12 : 6;
            double spin = ctx.time * 0.01;
            for (int i = 0; i < posts; i++) {
                double ang = spin + 2 * Math.PI * i / posts;
                Vec3 post = c.add(Math.cos(ang) * radius, 0, Math.sin(ang) * radius);
                FxGeom.ribbonCross(ctx.additive, ctx.matrix, post, post.add(0, 0.9, 0), 0.05, color, a * 0.6f, 0f);
            }
            // montant central
            FxGeom.ribbonCross(ctx.additive, ctx.matrix, c, c.add(0, 1.2, 0), 0.07, FxGeom.lighten(color, 0.5f),
                a * 0.7f, 0f);
        }
    }
}
