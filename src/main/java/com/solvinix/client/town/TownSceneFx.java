package com.solvinix.client.town;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.Ranks;
import com.solvinix.client.fx.ClientFx;
import com.solvinix.client.fx.FxContext;
import com.solvinix.client.fx.FxEffect;
import com.solvinix.client.fx.FxEffects;
import com.solvinix.client.fx.FxGeom;
import com.solvinix.client.fx.LikeFx;
import com.solvinix.client.gesture.GestureClip;
import com.solvinix.client.gesture.GestureLibrary;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.gesture.GestureDefs;
import com.solvinix.network.town.TownScene;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-side playback of the server-shipped scene program: spoken lines,
 * sounds, particle effects, look-at targets, thrown objects and hand-held
 * props. Marker timing goes through the same {@link TownScenePlayer#stepAt}
 * the animator uses, so a beat and its cue cannot disagree. Sounds ride
 * {@link #play}, which honors the sound switch, the volume mix and the
 * capture gate.
 */
final class TownSceneFx {
    // Particle effect kinds.
    static final int FX_HEARTS = 0;
    static final int FX_CONFETTI = 1;
    static final int FX_NOTES = 2;
    static final int FX_ZZZ = 3;
    static final int FX_STARS = 4;
    static final int FX_PUFF = 5;
    static final int FX_SPLASH = 6;
    static final int FX_SPARKLE = 7;
    static final int FX_PETALS = 8;
    // Thrown object kinds.
    static final int THROW_TOMATO = 0;
    static final int THROW_FLOWER = 1;
    // Sound kinds.
    static final int SND_BELL = 0;
    static final int SND_CLAP = 1;
    static final int SND_LAUGH = 2;
    static final int SND_CHEER = 3;
    static final int SND_BOO = 4;
    static final int SND_CLINK = 5;
    static final int SND_HIC = 6;
    static final int SND_SPLAT = 7;
    static final int SND_THUD = 8;
    static final int SND_SNORE = 9;
    static final int SND_LUTE = 10;
    static final int SND_DRUM = 11;
    static final int SND_GASP = 12;
    static final int SND_DING = 13;
    // Hand-held prop kinds.
    static final int PROP_NONE = 0;
    static final int PROP_CHOPE = 1;
    static final int PROP_TOMATE = 2;
    static final int PROP_GUIMAUVE = 3;
    static final int PROP_PAILLE = 4;
    static final int PROP_BOUQUET = 5;
    static final int PROP_CHOPES = 6;
    static final int PROP_FLEUR = 7;
    /** Radius within which a scene is seen and heard. */
    static final double NEAR = 32.0;

    private TownSceneFx() {}

    /** The two nearest live scenes, the only ones audible this tick. */
    private static final TownSceneClient.Known[] AUDIBLE = new TownSceneClient.Known[2];
    private static final double[] AUDIBLE_D2 = new double[2];
    /** Markers already fired this batch. */
    private static final String[] DONE = new String[16];
    private static int doneN;
    /** Dimension id cached per level so it is not rebuilt every tick. */
    private static String dimCache = "";
    private static Object dimLevel;
    /** True after the first failure was logged. */
    private static boolean loggedError;

    // --- prop colours ---
    private static final int WOOD = 0x8A5A2B, WOOD_D = 0x5C4026, STICK = 0xB08A5A;
    private static final int MALLOW = 0xF4F0E6, TOMATO = 0xC8241A, LEAF = 0x4E8A2E;
    private static final int STRAW = 0xD8BE6A, TIE = 0x967C50, STEM = 0x3E7A2C;
    private static final int PETAL = 0xE0456A;

    /** Client-tick driver. */
    static void tick(Minecraft mc, Player self, double T) {
        if (!TownSceneClient.any() || mc.level == null) {
            return;
        }
        try {
            // The cache is keyed on level identity. clear() nulls the key, which forces a rebuild
            // on the next tick.
            if (dimLevel != mc.level) {
                dimLevel = mc.level;
                dimCache = mc.level.dimension().location().toString();
            }
            // 1. The two closest live scenes in this client's dimension.
            AUDIBLE[0] = AUDIBLE[1] = null;
            AUDIBLE_D2[0] = AUDIBLE_D2[1] = Double.MAX_VALUE;
            for (var b : TownClient.bourgs()) {
                if (!b.dim.equals(dimCache)) {
                    continue;
                }
                List<TownSceneClient.Known> list = TownSceneClient.of(b.id);
                for (int i = 0; i < list.size(); i++) {
                    TownSceneClient.Known k = list.get(i);
                    // A scene counts only between its first cue time and its end. Outside that
                    // span it is never one of the audible two.
                    if (T < k.scene.t0() + k.firstAt || T > k.end) {
                        continue; // not started yet / already ended
                    }
                    double d2 = self.distanceToSqr(k.ax(b), k.ay(b), k.az(b));
                    if (d2 > NEAR * NEAR) {
                        continue;
                    }
                    // The slots are kept sorted nearest first. A closer scene pushes the old
                    // nearest into slot 1. Equal distances never displace an existing entry,
                    // because both comparisons are strict.
                    if (d2 < AUDIBLE_D2[0]) {
                        AUDIBLE[1] = AUDIBLE[0];
                        AUDIBLE_D2[1] = AUDIBLE_D2[0];
                        AUDIBLE[0] = k;
                        AUDIBLE_D2[0] = d2;
                    } else if (d2 < AUDIBLE_D2[1]) {
                        AUDIBLE[1] = k;
                        AUDIBLE_D2[1] = d2;
                    }
                }
            }
            // 2. Fire everything newly due, per scene.
            for (var b : TownClient.bourgs()) {
                if (!b.dim.equals(dimCache)) {
                    continue;
                }
                List<TownSceneClient.Known> list = TownSceneClient.of(b.id);
                for (int i = 0; i < list.size(); i++) {
                    play(list.get(i), b, T, self);
                }
            }
        } catch (RuntimeException e) {
            if (!loggedError) { // warn once, then skip silently
                loggedError = true;
                Ranks.LOGGER.warn("Bourg scene cues failed ({}): skipped", e.toString());
            }
        }
    }

    /** One scene, one tick: fire each cue whose stamp fell in (firedUpTo, T],
     *  then the per-figure channels (markers, sustained effects). */
    private static void play(TownSceneClient.Known k, TownClient.Bourg b, double T, Player self) {
        if (Double.isNaN(k.firedUpTo)) {
            k.firedUpTo = T; // first look: cues are a program we join, not replay
            return;
        }
        if (T <= k.firedUpTo) {
            return;
        }
        // Example: with firedUpTo 100 and T 200, lo is 160. Cues stamped in (100, 160] are marked
        // fired but stay silent, and only those in (160, 200] play.
        double lo = Math.max(k.firedUpTo, T - 40.0); // a large gap only catches up on its last 40
        double hi = T;
        long t0 = k.scene.t0();
        double hx = k.ax(b), hy = k.ay(b), hz = k.az(b);
        boolean near = self.distanceToSqr(hx, hy, hz) <= NEAR * NEAR;
        // Only the two nearest running scenes may make sound. This caps overlapping scene audio at
        // two sources however many are in range.
        boolean audible = near && (AUDIBLE[0] == k || AUDIBLE[1] == k);

        // Cues: every due cue is marked fired, but only those inside the
        // catch-up window actually play.
        doneN = 0; // per-batch marker dedupe
        List<TownScene.Cue> cues = k.scene.cues() == null ? List.of() : k.scene.cues();
        // The 64 cap matches the bit width of the fired mask. Cues at index 64 and above are never
        // considered.
        for (int i = 0; i < cues.size() && i < 64; i++) {
            if (k.firedAt(i)) {
                continue;
            }
            TownScene.Cue c = cues.get(i);
            double abs = t0 + c.at();
            if (abs > hi) {
                continue; // not due yet
            }
            // The fired mask is a single long, so only cue indexes 0 to 63 can be tracked. A due
            // cue is marked even when it falls outside the catch-up window, so a skipped stale cue
            // is never replayed later.
            k.fired |= 1L << i;
            if (abs > lo) {
                cue(k, b, c, near, audible);
            }
        }
        long lt = TownClient.localTicks();
        // Sustained stage-anchored effect.
        if (near && k.emitUntil > lt && lt >= k.emitNext) {
            // Snores repeat every 36 ticks and every other sustained effect every 18.
            k.emitNext = lt + (k.emit == FX_ZZZ ? 36 : 18);
            fx(k.emit, null, b, k);
        }
        // Per-beat channels for each bound figure.
        for (TownSceneClient.Mem m : k.mems) {
            TownClient.Fig f = b.find(m.figId);
            // A figure that has rebound to another scene is skipped. This keeps two scenes from
            // driving the same figure's markers and effects.
            if (f == null || f.scene == null || f.scene.k != k || !f.placed
                    || f.alpha < 0.05f) {
                continue; // gone, bound to another scene, not placed or faded out
            }
            if (near) {
                // Markers take scene-relative times, which is why t0 is subtracted from both
                // bounds.
                markers(k, m, f, lo - t0, hi - t0, audible);
            }
            // Sustained effect carried by the figure itself.
            var rt = f.scene;
            if (rt.emitUntil > lt && lt >= rt.emitNext && near) {
                rt.emitNext = lt + (rt.emit == FX_ZZZ ? 36 : 18);
                fx(rt.emit, f, b, k);
            }
            // A figure playing dead in a kind-8 scene snores every 36 ticks.
            if (near && rt.emitUntil <= lt && (k.scene.kind() & 0xFF) == 8
                    && (lt + f.id) % 36L == 0L) {
                int si = TownScenePlayer.stepAt(m, hi - t0);
                if (si >= 0 && "faire_le_mort".equals(m.clip[si])) {
                    fx(FX_ZZZ, f, b, k);
                }
            }
        }
        // The watermark always moves to T, including for cues that were skipped as too old.
        k.firedUpTo = hi;
    }

    /** Fires the clip markers of the figure's current step that fall in the
     *  window, at most 41 clip ticks per batch. A missing clip fires nothing. */
    private static void markers(TownSceneClient.Known k, TownSceneClient.Mem m,
            TownClient.Fig f, double s0, double s1, boolean audible) {
        int i = TownScenePlayer.stepAt(m, s1);
        if (i < 0 || m.clip[i] == null) {
            return;
        }
        GestureClip clip = GestureLibrary.get(m.clip[i]);
        if (clip == null || clip.markers.length == 0) {
            return;
        }
        TownScene.Step st = m.steps[i];
        // Flag 0x20 shifts the step's clip phase by ten times the low byte of param. A param of 3
        // starts the clip 30 ticks in.
        double ph = (st.flags() & 0x20) != 0 ? (st.param() & 0xFF) * 10.0 : 0.0;
        double e1 = s1 - st.at() + ph, e0 = s0 - st.at() + ph;
        if (st.hold() > 0) {
            // The hold cap includes the same phase shift, so a shifted, held step stops at hold +
            // phase.
            e1 = Math.min(e1, st.hold() + ph); // a held step stops firing at its hold
        }
        // Each whole elapsed tick in (e0, e1] is visited once. For e0 3.4 and e1 6.0 that is 4, 5
        // and 6. The lower bound is clamped to 0, so nothing before the step starts can fire.
        int from = Math.max(0, (int) Math.floor(e0) + 1), to = (int) Math.floor(e1);
        // At most 41 ticks are walked per batch. A non-looping clip stops at its duration, while a
        // looping clip keeps going.
        for (int e = from; e <= to && e - from <= 40 && (clip.loops() || e <= clip.duration); e++) {
            // Markers are matched against the clip tick that clipTime gives for elapsed tick e,
            // truncated to an int.
            int lt = (int) clip.clipTime(e);
            for (var mk : clip.markers) {
                if (mk.tick() == lt) {
                    marker(mk.event(), k, f, audible);
                }
            }
        }
    }

    /** Per-batch one-shot set: true the first time an event is seen. */
    private static boolean once(String evt) {
        for (int i = 0; i < doneN; i++) {
            if (DONE[i].equals(evt)) {
                return false;
            }
        }
        // Once the 16 slots are full, new events are no longer recorded and always report as first
        // seen.
        if (doneN < DONE.length) {
            DONE[doneN++] = evt;
        }
        return true;
    }

    /** {@code sound:…} / {@code fx:…} markers. Unknown namespaces are ignored;
     *  each event fires once per batch, except the pierre/feuille/ciseaux signs,
     *  which every figure shows for itself. */
    private static void marker(String evt, TownSceneClient.Known k, TownClient.Fig f,
            boolean audible) {
        if (evt == null) {
            return;
        }
        if (evt.startsWith("sound:")) {
            if (audible && once(evt)) {
                markerSound(evt.substring(6), f.x, f.y + 1.2, f.z, f.child());
            }
            return;
        }
        if (!evt.startsWith("fx:")) {
            return;
        }
        boolean ownSign = evt.equals("fx:pfc_pierre") || evt.equals("fx:pfc_feuille")
                || evt.equals("fx:pfc_ciseaux");
        // The three sign events skip the dedupe entirely, so every figure shows its own sign and
        // uses no slot.
        if (!ownSign && !once(evt)) {
            return;
        }
        float yaw = f.bodyYaw;
        long seed = System.nanoTime();
        // The switch keys on the full event string. The countdown cases show the text after
        // "fx:pfc_" (seven characters), so "fx:pfc_2" shows "2".
        switch (evt) {
            case "fx:confetti", "fx:confettis" ->
                ClientFx.add(new FxEffects.Confetti(head(f).add(0, 0.6, 0), 0xFFD24A, 32, 26, 0.11, seed));
            case "fx:hearts", "fx:hearts_groupe" ->
                ClientFx.add(new LikeFx.Hearts(head(f).add(0, 0.4, 0), 0xFF7AA6, 48, 5, seed));
            case "fx:notes" -> note(f, seed);
            case "fx:sparkle", "fx:etoile", "fx:shine" ->
                ClientFx.add(new FxEffects.Sparkles(head(f), 0xFFE070, 24, 6, 0.3, 0.4, seed));
            case "fx:tears" ->
                ClientFx.add(new FxEffects.Sparkles(body(f, yaw, 0, 25, 4.5), 0x8FC8FF, 24, 5, 0.12, 0.25, seed));
            case "fx:rires" ->
                ClientFx.add(new FxEffects.HoloText(head(f).add(0, 0.5, 0), "ha ha", "", 0xFFE070, 30, 0.9f, 0.35, seed));
            case "fx:dizzy_stars" -> ClientFx.add(new Stars(head(f), 56, seed));
            case "fx:clink_burst", "fx:clink_burst_groupe" -> {
                Vec3 c = body(f, yaw, -2, 26, 9);
                ClientFx.add(new FxEffects.Flash(c, 0xFFE9B0, 6, 0.3, seed));
                ClientFx.add(new FxEffects.SparkBurst(c, 0xFFE9B0, 10, 10, 0.04, 0.12, 0.2, seed));
            }
            case "fx:dust_puff" -> puffs(f, 3, seed);
            // Rock-paper-scissors: the 1-2-3 countdown, then each figure's sign.
            case "fx:pfc_1", "fx:pfc_2", "fx:pfc_3" ->
                ClientFx.add(new FxEffects.HoloText(body(f, yaw, 0, 36, 11),
                        evt.substring(7), "", 0x9FE07A, 9, 1.6f, 0.15, seed));
            case "fx:pfc_pierre", "fx:pfc_feuille", "fx:pfc_ciseaux" -> {
                // Sign index 1 to 3 is used to read PFC_GLYPHS and PFC_NAMES, so both arrays need
                // at least four entries. Index 0 is never read here.
                int sign = evt.endsWith("pierre") ? 1 : evt.endsWith("feuille") ? 2 : 3;
                ClientFx.add(new FxEffects.HoloText(signAnchor(f, yaw),
                        GestureDefs.PFC_GLYPHS[sign],
                        GestureDefs.PFC_NAMES[sign], 0xFFFFFF, 34, 1.5f, 0.2, seed));
            }
            default -> { /* unknown effect: ignored */ }
        }
    }

    /** One fired cue. A figure index of 128 and above targets no single figure
     *  (255 = the whole cast for look-at cues). */
    private static void cue(TownSceneClient.Known k, TownClient.Bourg b, TownScene.Cue c,
            boolean near, boolean audible) {
        // Masking reads the byte as 0 to 255. Values of 128 and up name no figure.
        int figId = c.figId() & 0xFF;
        TownClient.Fig f = figId < 128 ? b.find(figId) : null;
        long lt = TownClient.localTicks();
        switch (c.kind()) {
            case 0 -> { // spoken line
                if (f == null) {
                    return;
                }
                int ticks = (c.arg2() & 0xFF) * 5;
                // Example: arg2 0 gives 70 ticks, arg2 2 gives 10 and is raised to 20, and arg2
                // 100 gives 500 and is lowered to 300.
                ticks = ticks <= 0 ? 70 : Math.max(20, Math.min(300, ticks));
                TownClient.say(f, TownScenePhrases.line(k, c.arg() & 0xFF, b), null, ticks);
                // The scene stays highlighted for 50 ticks after each line, effect or throw.
                k.highlightUntil = lt + 50L;
            }
            case 1 -> { // sound
                if (!audible) {
                    return;
                }
                // From the figure, else from the scene anchor.
                double x = f != null ? f.x : k.ax(b);
                double y = f != null ? f.y + 1.2 : k.ay(b) + 1.2;
                double z = f != null ? f.z : k.az(b);
                // A named "sound:" entry wins, then the garrison and rival
                // vocabularies, then the built-in kinds.
                String name = named(k, c.arg() & 0xFF, "sound:");
                if (name != null) {
                    markerSound(name.substring(6), x, y, z, f != null && f.child());
                } else if (!TownGarrisonFx.sound(c.arg() & 0xFF, x, y, z)
                        && !TownRivalFx.sound(c.arg() & 0xFF, x, y, z)) {
                    sound(c.arg() & 0xFF, x, y, z);
                }
            }
            case 2 -> { // particle effect
                if (!near) {
                    return;
                }
                String name = named(k, c.arg() & 0xFF, "fx:");
                // A named effect plays only on a figure. With no figure it does nothing and,
                // through the break, sets no highlight.
                if (name != null) { // a named entry uses the marker grammar
                    if (f != null) {
                        marker(name, k, f, audible);
                    }
                    break;
                }
                int id = c.arg() & 0xFF;
                if (TownGarrisonFx.fx(id, c.arg2() & 0xFF, f, b, k, audible)) {
                    k.highlightUntil = lt + 50L;
                    return;
                }
                if (TownRivalFx.fx(id, c.arg2() & 0xFF, f, b, k, audible)) {
                    k.highlightUntil = lt + 50L;
                    return;
                }
                // Notes and snores are sustained: arg2 * 5 ticks, or a default
                // duration, carried by the figure or else by the scene.
                if (id == FX_NOTES || id == FX_ZZZ) {
                    // Example: arg2 20 sustains for 100 ticks. With arg2 0, notes last 200 ticks
                    // and snores 600.
                    int dur = (c.arg2() & 0xFF) > 0 ? (c.arg2() & 0xFF) * 5
                            : id == FX_NOTES ? 200 : 600;
                    // The first repeat comes one cadence after the immediate burst fired below.
                    long next = lt + (id == FX_ZZZ ? 36 : 18);
                    if (f != null) {
                        if (f.scene == null) {
                            f.scene = new TownScenePlayer.Rt();
                        }
                        f.scene.emit = id;
                        f.scene.emitUntil = lt + dur;
                        f.scene.emitNext = next;
                    } else {
                        k.emit = id;
                        k.emitUntil = lt + dur;
                        k.emitNext = next;
                    }
                }
                fx(id, f, b, k);
                k.highlightUntil = lt + 50L;
            }
            case 3 -> { // look at
                int target = c.arg() & 0xFF;
                // The look lasts arg2 × 5 ticks, or 60 ticks when arg2 is 0.
                long until = lt + ((c.arg2() & 0xFF) > 0 ? (c.arg2() & 0xFF) * 5L : 60L);
                if (f != null) {
                    lookAt(f, target, until);
                } else if (figId == 255) {
                    for (TownSceneClient.Mem m : k.mems) {
                        lookAt(b.find(m.figId), target, until);
                    }
                }
            }
            case 4 -> { // prop
                int prop = c.arg() & 0xFF;
                // The garrison and war handlers claim their ids first, so those ids never reach
                // the timed or basic branches below.
                if (TownGarrisonFx.isProp(prop)) {
                    TownGarrisonFx.cueProp(b, k, f, prop, c.arg2() & 0xFF);
                    return;
                }
                if (TownWarFx.isProp(prop)) {
                    TownWarFx.cueProp(f, prop, c.arg2() & 0xFF);
                    return;
                }
                if (prop >= 32) { // rival props, timed
                    // Example: with arg2 0 and 15 ticks of scene left, the prop is still kept for
                    // 20.
                    long sceneLeft = Math.max(20L, (long) (k.end - TownClock.now()));
                    long until = lt + ((c.arg2() & 0xFF) > 0 ? (c.arg2() & 0xFF) * 5L : sceneLeft);
                    if (f == null) {
                        // No bearer: anchored on the scene.
                        TownRivalFx.anchorProp(b, k, prop, true, until);
                    } else {
                        if (f.scene == null) {
                            f.scene = new TownScenePlayer.Rt();
                        }
                        // Worn accessories stack as bits; anything else is the held prop.
                        if (TownRivalFx.worn(prop)) {
                            f.scene.worn |= TownRivalFx.bit(prop);
                            // Worn bits linger 200 ticks past their cue. The max keeps a shorter
                            // later cue from cutting an earlier, longer one short.
                            f.scene.wornUntil = Math.max(f.scene.wornUntil, until + 200);
                        } else {
                            f.scene.prop = prop;
                            f.scene.propUntil = until;
                        }
                    }
                    break;
                }
                if (f == null) {
                    return;
                }
                if (f.scene == null) {
                    f.scene = new TownScenePlayer.Rt();
                }
                // arg2 != 0 takes the prop, 0 drops it.
                f.scene.prop = c.arg2() != 0 ? prop : 0;
            }
            case 5 -> { // throw
                if (f == null) {
                    return;
                }
                TownClient.Fig t = b.find(c.arg() & 0xFF);
                // A thrown prop leaves the hand.
                if (f.scene != null && (f.scene.prop == PROP_TOMATE
                        || f.scene.prop == 38
                        || f.scene.prop == 37)) {
                    f.scene.prop = 0;
                }
                // The rival handler gets first say. When it takes the throw, no built-in arc is
                // drawn.
                if (TownRivalFx.thrown(f, t, c.arg2() & 0xFF, near, audible, k, b)) {
                    k.highlightUntil = lt + 50L;
                    return;
                }
                // The highlight is set even when the player is too far away to see the arc.
                k.highlightUntil = lt + 50L;
                if (!near || t == null) {
                    return; // a missing target means no arc
                }
                // Only arg2 equal to THROW_FLOWER throws a flower. Every other value throws a
                // tomato.
                boolean flower = (c.arg2() & 0xFF) == THROW_FLOWER;
                // From the thrower's hand, landing on the target's head.
                Vec3 from = body(f, f.bodyYaw, -6, 30, 4);
                Vec3 to = head(t);
                ClientFx.add(new Thrown(from, to, flower, t.child(), audible, System.nanoTime()));
            }
            default -> { /* unknown kind: ignored */ }
        }
    }

    private static void lookAt(TownClient.Fig f, int target, long until) {
        if (f == null) {
            return;
        }
        if (f.scene == null) {
            f.scene = new TownScenePlayer.Rt();
        }
        f.scene.lookTarget = target;
        f.scene.lookUntil = until;
    }

    /** The scene's name entry at {@code idx} if it starts with {@code prefix}
     *  and has something after it, else null. */
    private static String named(TownSceneClient.Known k, int idx, String prefix) {
        List<String> names = k.scene.names();
        if (names != null && idx < names.size()) {
            String n = names.get(idx);
            return n != null && n.startsWith(prefix) && n.length() > prefix.length() ? n : null;
        }
        return null;
    }

    // --- particle effects ---

    /** One effect kind, on the figure or, if {@code f} is null, on the scene anchor. */
    private static void fx(int id, TownClient.Fig f, TownClient.Bourg b, TownSceneClient.Known k) {
        // With no figure, effects sit 1.8 blocks above the scene anchor.
        Vec3 head = f != null ? head(f) : new Vec3(k.ax(b), k.ay(b) + 1.8, k.az(b));
        long seed = System.nanoTime();
        switch (id) {
            case FX_HEARTS ->
                ClientFx.add(new LikeFx.Hearts(head.add(0, 0.4, 0), 0xFF7AA6, 48, 5, seed));
            case FX_CONFETTI ->
                ClientFx.add(new FxEffects.Confetti(head.add(0, 0.7, 0), 0xFFD24A, 34, 28, 0.12, seed));
            case FX_NOTES -> {
                if (f != null) {
                    note(f, seed);
                } else {
                    ClientFx.add(new FxEffects.HoloText(head.add(0, 0.5, 0), "♪", "", 0xE7A6FF, 34, 1.4f, 0.5, seed));
                }
            }
            case FX_ZZZ -> ClientFx.add(new Snore(f != null ? sleeper(f) : head, seed));
            case FX_STARS -> ClientFx.add(new Stars(head, 56, seed));
            case FX_PUFF -> {
                if (f != null) {
                    puffs(f, 4, seed);
                } else {
                    // 1.8 − 1.7 places this puff 0.1 above the scene anchor.
                    ClientFx.add(new FxEffects.Puff(head.add(0, -1.7, 0), 0xB8AE9A, 22, 0.5, Vec3.ZERO, true, 0.4f, seed));
                }
            }
            case FX_SPLASH -> splash(head, seed);
            case FX_SPARKLE ->
                ClientFx.add(new FxEffects.Sparkles(head, 0xFFF2B0, 28, 8, 0.35, 0.4, seed));
            case FX_PETALS ->
                ClientFx.add(new FxEffects.Petals(head.add(0, 0.9, 0), 0xFF9BC8, 40, 14, 0.06, seed));
            default -> { /* unknown kind: ignored */ }
        }
    }

    private static void note(TownClient.Fig f, long seed) {
        // The parity of the seed picks one of the two glyphs.
        String g = (seed & 1) == 0 ? "♪" : "♫";
        ClientFx.add(new FxEffects.HoloText(head(f).add(0, 0.45, 0), g, "", 0xE7A6FF, 34, 1.3f, 0.5, seed));
    }

    private static void puffs(TownClient.Fig f, int n, long seed) {
        for (int i = 0; i < n; i++) {
            // The puffs are evenly spaced on a 0.35 ring. Four of them sit 90° apart, each with
            // its own seed.
            double a = i * (Math.PI * 2) / n;
            ClientFx.add(new FxEffects.Puff(new Vec3(f.x + Math.cos(a) * 0.35, f.y + 0.05, f.z + Math.sin(a) * 0.35),
                    0xB8AE9A, 22, 0.32, new Vec3(Math.cos(a) * 0.01, 0.004, Math.sin(a) * 0.01), true, 0.42f, seed + i));
        }
    }

    private static void splash(Vec3 at, long seed) {
        ClientFx.add(new FxEffects.Debris(at, 0xD8281E, 26, 12, 0.05, seed));
        ClientFx.add(new FxEffects.Puff(at, 0xC0301E, 14, 0.22, Vec3.ZERO, true, 0.55f, seed + 1));
    }

    /** Rig scale of the figure (child or adult). */
    private static float scaleOf(TownClient.Fig f) {
        return f.child() ? 0.62f : 0.9375f;
    }

    /** The upright head anchor. */
    static Vec3 head(TownClient.Fig f) {
        return new Vec3(f.x, f.y + (f.child() ? 1.05 : 1.62), f.z);
    }

    /** Above the figure's head (and whatever it carries), slightly in front of
     *  it: for body yaw y the figure's front is (-sin y, 0, cos y). */
    private static Vec3 signAnchor(TownClient.Fig f, float yaw) {
        // For an adult, k = 0.9375 / 16 ≈ 0.0586, so the 3-pixel offset is about 0.18 blocks.
        double k = scaleOf(f) / 16.0;
        double yr = Math.toRadians(yaw);
        double top = f.y + (f.child() ? 1.30 : 2.05) + f.stackH + 0.40;
        return new Vec3(f.x + Math.sin(yr) * 3.0 * k, top, f.z - Math.cos(yr) * 3.0 * k);
    }

    /** Where a lying figure's snore rises: low above the ground. */
    private static Vec3 sleeper(TownClient.Fig f) {
        return new Vec3(f.x, f.y + (f.child() ? 0.35 : 0.5), f.z);
    }

    /** A point in the figure's body frame (x = right, y = above feet, z = front,
     *  in model pixels), turned by the body yaw and scaled to the rig. */
    static Vec3 body(TownClient.Fig f, float yaw, double x, double y, double z) {
        double k = scaleOf(f) / 16.0;
        double yr = Math.toRadians(yaw);
        double fx = -Math.sin(yr), fz = Math.cos(yr);
        double lx = Math.cos(yr), lz = Math.sin(yr);
        // Example: at yaw 0 and adult scale, body(f, 0, 2, 26, 0) lies about 0.12 along +x and
        // 1.52 above the feet.
        return new Vec3(f.x + (lx * x + fx * z) * k, f.y + y * k, f.z + (lz * x + fz * z) * k);
    }

    // --- sound ---

    private static void play(double x, double y, double z, SoundEvent s, float vol, float pitch) {
        // Nothing plays when sounds are switched off or while a capture is running.
        if (s == null || !RanksClientConfig.sounds() || ClientFx.capturing()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The volume is the product of the cue volume and both user sliders. Results at or below
        // 0.001 are dropped instead of played near-silent.
        float v = vol * RanksClientConfig.soundVolume() * RanksClientConfig.bourgVolume();
        if (mc.level != null && v > 0.001f) {
            mc.level.playLocalSound(x, y, z, s, SoundSource.NEUTRAL, v, pitch, false);
        }
    }

    /** Holder-backed sounds (note block instruments) resolved to their event. */
    private static void play(double x, double y, double z, Holder<SoundEvent> s, float vol, float pitch) {
        if (s != null) {
            play(x, y, z, s.value(), vol, pitch);
        }
    }

    /** The built-in sound kinds, all vanilla sounds. */
    private static void sound(int id, double x, double y, double z) {
        switch (id) {
            case SND_BELL -> play(x, y, z, SoundEvents.BELL_BLOCK, 0.5f, 1.0f);
            case SND_CLAP -> { // three layered slaps
                play(x, y, z, SoundEvents.WOODEN_BUTTON_CLICK_ON, 0.5f, 1.9f);
                play(x, y, z, SoundEvents.WOOL_HIT, 0.7f, 1.3f);
                play(x, y, z, SoundEvents.BAMBOO_WOOD_BUTTON_CLICK_ON, 0.4f, 1.6f);
            }
            case SND_LAUGH -> play(x, y, z, SoundEvents.WITCH_CELEBRATE, 0.3f, 1.5f);
            case SND_CHEER -> play(x, y, z, SoundEvents.VILLAGER_CELEBRATE, 0.55f, 1.05f);
            case SND_BOO -> play(x, y, z, SoundEvents.VILLAGER_NO, 0.55f, 0.75f);
            case SND_CLINK -> { // glass hit plus a high chime
                play(x, y, z, SoundEvents.GLASS_HIT, 0.6f, 1.6f);
                play(x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, 0.45f, 1.8f);
            }
            case SND_HIC -> play(x, y, z, SoundEvents.PLAYER_BURP, 0.35f, 1.5f);
            case SND_SPLAT -> play(x, y, z, SoundEvents.SLIME_SQUISH_SMALL, 0.6f, 1.3f);
            case SND_THUD -> { // a body hitting the ground
                play(x, y, z, SoundEvents.WOOL_FALL, 0.7f, 0.7f);
                play(x, y, z, SoundEvents.PLAYER_SMALL_FALL, 0.4f, 0.8f);
            }
            case SND_SNORE -> play(x, y, z, SoundEvents.FOX_SLEEP, 0.5f, 0.6f);
            case SND_LUTE -> // plucked string with a random pitch
                    play(x, y, z, SoundEvents.NOTE_BLOCK_GUITAR, 0.45f, 0.9f + (float) Math.random() * 0.4f);
            case SND_DRUM -> play(x, y, z, SoundEvents.NOTE_BLOCK_BASEDRUM, 0.5f, 1.0f);
            case SND_GASP -> play(x, y, z, SoundEvents.VILLAGER_AMBIENT, 0.4f, 0.9f);
            case SND_DING -> play(x, y, z, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.35f, 1.5f);
            default -> { /* unknown sound: ignored */ }
        }
    }

    /** {@code sound:<name>} markers mapped to vanilla sounds. */
    private static void markerSound(String n, double x, double y, double z, boolean child) {
        // Only voice-like sounds take the child pitch. Steps, impacts and chimes keep their pitch.
        float kp = child ? 1.25f : 1.0f; // children's voices pitch up
        switch (n) {
            case "clap" -> sound(SND_CLAP, x, y, z);
            case "laugh", "rire", "rires", "group_laugh" ->
                    play(x, y, z, SoundEvents.WITCH_CELEBRATE, 0.3f, 1.5f * kp);
            case "team_shout", "crowd_cheer", "oui", "yes" ->
                    play(x, y, z, SoundEvents.VILLAGER_CELEBRATE, 0.5f, 1.1f * kp);
            case "non", "sob", "aww" ->
                    play(x, y, z, SoundEvents.VILLAGER_NO, 0.35f, (n.equals("sob") ? 0.8f : 1.2f) * kp);
            case "crowd_ohh", "gasp" ->
                    play(x, y, z, SoundEvents.VILLAGER_AMBIENT, 0.4f, 0.9f * kp);
            case "stomp", "pas_cadence", "conga_step", "step" ->
                    play(x, y, z, SoundEvents.WOOD_STEP, 0.4f, 0.8f);
            case "pfc_tap", "grip", "shake", "pat", "tape_dos", "pile" ->
                    play(x, y, z, SoundEvents.WOOL_HIT, 0.5f, 1.2f);
            case "pfc_shoot" -> {
                play(x, y, z, SoundEvents.WOOL_HIT, 0.5f, 1.5f);
                play(x, y, z, SoundEvents.NOTE_BLOCK_HAT, 0.35f, 1.2f);
            }
            case "dizzy", "heart", "ding" ->
                    play(x, y, z, SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, n.equals("dizzy") ? 0.7f : 1.4f);
            case "thud", "collapse", "boum_au_sol", "floor_hit", "lie_down", "land", "catch" ->
                    sound(SND_THUD, x, y, z);
            case "facepalm" -> {
                play(x, y, z, SoundEvents.WOOL_HIT, 0.6f, 1.1f);
                play(x, y, z, SoundEvents.PLAYER_ATTACK_WEAK, 0.2f, 1.2f);
            }
            case "scratch", "hands_ground", "hug", "sway", "group_hug", "kneel" ->
                    play(x, y, z, SoundEvents.WOOL_STEP, 0.4f, 1.1f);
            case "shrug", "flex", "bow", "hat_tip" ->
                    play(x, y, z, SoundEvents.ARMOR_EQUIP_LEATHER, 0.35f, 1.0f);
            case "salute", "salut", "heel_click" ->
                    play(x, y, z, SoundEvents.ARMOR_EQUIP_GENERIC, 0.4f, 1.2f);
            case "clink", "clink_groupe" -> sound(SND_CLINK, x, y, z);
            case "drink" -> play(x, y, z, SoundEvents.GENERIC_DRINK, 0.45f, 1.1f);
            case "ahh" -> play(x, y, z, SoundEvents.PLAYER_BURP, 0.35f, 1.3f);
            case "slam", "elbow_tap" -> play(x, y, z, SoundEvents.WOOD_HIT, 0.6f, 0.8f);
            case "pow", "kick" -> play(x, y, z, SoundEvents.PLAYER_ATTACK_WEAK, 0.3f, 1.0f);
            case "paf_polochon" -> play(x, y, z, SoundEvents.WOOL_HIT, 0.7f, 0.9f);
            case "bouh" -> play(x, y, z, SoundEvents.GHAST_SCREAM, 0.12f, 1.6f);
            case "hop", "toss", "whoosh_bras", "spin" ->
                    play(x, y, z, SoundEvents.PLAYER_ATTACK_SWEEP, 0.18f, 1.4f);
            case "beat", "final_hit" -> sound(SND_DRUM, x, y, z);
            case "effort_ho_hisse" -> play(x, y, z, SoundEvents.VILLAGER_WORK_TOOLSMITH, 0.4f, 0.8f);
            case "pieds_qui_glissent" -> play(x, y, z, SoundEvents.GRAVEL_STEP, 0.3f, 1.2f);
            default -> { /* unknown sound name: ignored */ }
        }
    }

    // --- hand-held props ---

    /** Emits the figure's hand-held prop, either cued or derived from the clip
     *  being played; returns the number of vertices written. */
    static int emitProps(VertexConsumer vc, PoseStack pose, TownModel.Rig r,
            TownClient.Fig f, int light, int alpha) {
        var rt = f.scene;
        if (rt == null || vc == null) {
            return 0;
        }
        int prop = rt.prop;
        if (TownGarrisonFx.isProp(prop)) {
            return TownGarrisonFx.emitProp(vc, pose, r, f, light, alpha);
        }
        if (TownWarFx.isProp(prop)) {
            return TownWarFx.emitProp(vc, pose, r, f, light, alpha);
        }
        // Props from 32 up are drawn elsewhere.
        if (prop >= 32) {
            return 0;
        }
        // No cued prop: derive one from the clip in play.
        if (prop == 0 && rt.clipName != null && rt.weight > 0.3f) {
            String c = rt.clipName;
            String role = rt.roleName;
            if (c.equals("trinquer") || c.equals("toast_groupe")) {
                prop = PROP_CHOPE;
            } else if (c.equals("veillee") && "guimauve".equals(role)) {
                prop = PROP_GUIMAUVE;
            } else if (c.equals("bataille_polochons")) {
                prop = PROP_PAILLE;
            } else if (c.startsWith("demande_mariage") && (role == null || "initiator".equals(role))) {
                prop = PROP_BOUQUET;
            }
        }
        if (prop == 0) {
            return 0;
        }
        // PROP_CHOPES draws a PROP_CHOPE in the right hand and then one in the left.
        int n = hand(vc, pose, r, true, prop == PROP_CHOPES ? PROP_CHOPE : prop,
                light, alpha); // chopes = one in each hand
        if (prop == PROP_CHOPES) {
            n += hand(vc, pose, r, false, PROP_CHOPE, light, alpha);
        }
        return n;
    }

    /** One prop in one hand, in the hand's frame. */
    private static int hand(VertexConsumer vc, PoseStack pose, TownModel.Rig r,
            boolean right, int prop, int light, int alpha) {
        // Each drawn prop here is two boxes, counted as 48 vertices. An unknown prop draws nothing
        // and reports 0.
        int a = alpha << 24, n = 48;
        // handFrame changes the top pose, so this push must stay paired with the pop below, even
        // for an unknown prop.
        pose.pushPose();
        TownModel.handFrame(r, right, pose);
        PoseStack.Pose p = pose.last();
        switch (prop) {
            case PROP_CHOPE -> { // mug body, handle on the outer side
                TownModel.box(vc, p, -2.7f, 2.7f, -3.6f, 1.2f, -2.7f, 2.7f, a | WOOD, light);
                if (right) {
                    TownModel.box(vc, p, -3.8f, -2.6f, -2.8f, 0.4f, -0.6f, 0.6f, a | WOOD_D, light);
                } else {
                    TownModel.box(vc, p, 2.6f, 3.8f, -2.8f, 0.4f, -0.6f, 0.6f, a | WOOD_D, light);
                }
            }
            case PROP_TOMATE -> { // tomato with its stem
                TownModel.box(vc, p, -1.6f, 1.6f, 0.6f, 3.8f, -1.6f, 1.6f, a | TOMATO, light);
                TownModel.box(vc, p, -0.6f, 0.6f, 3.8f, 4.3f, -0.6f, 0.6f, a | LEAF, light);
            }
            case PROP_GUIMAUVE -> { // stick with a marshmallow on the tip
                TownModel.box(vc, p, -0.5f, 0.5f, -0.8f, 0.2f, -13.0f, 3.0f, a | STICK, light);
                TownModel.box(vc, p, -1.6f, 1.6f, -1.9f, 1.3f, -16.2f, -12.9f, a | MALLOW, light);
            }
            case PROP_PAILLE -> { // straw pillow
                TownModel.box(vc, p, -3.5f, 3.5f, 0.5f, 11.5f, -1.8f, 1.8f, a | STRAW, light);
                TownModel.box(vc, p, -3.7f, 3.7f, 1.4f, 2.4f, -2.0f, 2.0f, a | TIE, light); // the binding
            }
            case PROP_BOUQUET, PROP_FLEUR -> { // stem + bloom, larger for the bouquet
                boolean big = prop == PROP_BOUQUET;
                float h = big ? 2.2f : 1.1f;
                TownModel.box(vc, p, -0.6f, 0.6f, -0.6f, 0.6f, -7.0f, 1.0f, a | STEM, light);
                TownModel.box(vc, p, -h, h, -h, h, -7.0f - 2 * h, -7.0f, a | PETAL, light);
            }
            default -> n = 0;
        }
        pose.popPose();
        return n;
    }

    /** Small stars circling the head. */
    static final class Stars extends FxEffect {
        Stars(Vec3 head, int life, long seed) {
            super(head.add(0, 0.38, 0), life, seed);
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            // The alpha fades in over the first 10% and out over the last 25%. At p 0.9 it is 0.4.
            float a = p < 0.1f ? p / 0.1f : p > 0.75f ? (1 - p) / 0.25f : 1f;
            float t = age + ctx.partial;
            // A lower level of detail draws 3 stars instead of 5.
            int n = lod > 0.75f ? 5 : 3;
            for (int i = 0; i < n; i++) {
                double ang = t * 0.2 + i * (Math.PI * 2) / n;
                Vec3 c = anchor.add(Math.cos(ang) * 0.32, 0.05 * Math.sin(ang * 2), Math.sin(ang) * 0.32);
                FxGeom.billboardTex(ctx.star(), ctx.matrix, ctx.camLeft, ctx.camUp, c,
                        0.075, (float) ang, 0xFFE070, a, 0f, 0.25f);
            }
        }
    }

    /** A rising "z z Z" of world text. */
    static final class Snore extends FxEffect {
        Snore(Vec3 at, long seed) {
            super(at, 44, seed);
        }

        @Override
        public void render(FxContext ctx) {
            float p = progress(ctx.partial);
            for (int j = 0; j < 3; j++) {
                // Each letter lives for 0.6 of the effect, starting at 0.2 × j. The last letter
                // spans p 0.4 to 1.0.
                float q = (p - j * 0.2f) / 0.6f; // staggered lifetimes
                if (q <= 0 || q >= 1) {
                    continue;
                }
                float a = q < 0.2f ? q / 0.2f : q > 0.7f ? (1 - q) / 0.3f : 1f;
                Vec3 pos = anchor.add(ctx.camLeft.scale(-0.12 * j - 0.15 * q))
                        .add(0, 0.15 + 0.55 * q + 0.12 * j, 0);
                ctx.textUsed = true;
                ctx.pose.pushPose();
                ctx.pose.translate(pos.x, pos.y, pos.z);
                ctx.pose.mulPose(Minecraft.getInstance()
                        .getEntityRenderDispatcher().cameraOrientation());
                float sc = 0.020f * (0.6f + 0.5f * q + 0.15f * j);
                // The negative y scale turns the camera-facing text upright.
                ctx.pose.scale(sc, -sc, sc);
                Matrix4f m = ctx.pose.last().pose();
                String z = j == 2 ? "Z" : "z";
                // The alpha is floored at 0.02, so a fading letter never reaches an alpha byte of
                // zero.
                int col = ((int) (Math.max(0.02f, a) * 255) << 24) | 0xDCE6FF;
                ctx.font.drawInBatch(z, -ctx.font.width(z) / 2f, -4, col, false, m,
                        ctx.buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
                ctx.pose.popPose();
            }
        }
    }

    /** A thrown tomato or flower flying along an arc, splashing where it lands. */
    static final class Thrown extends FxEffect {
        private final Vec3 p0, p1;
        private final boolean flower, child, audible;

        Thrown(Vec3 p0, Vec3 p1, boolean flower, boolean child, boolean audible, long seed) {
            // The effect is anchored where it lands and flies for 14 ticks.
            super(p1, 14, seed);
            this.p0 = p0;
            this.p1 = p1;
            this.flower = flower;
            this.child = child;
            this.audible = audible;
        }

        private Vec3 at(float t) {
            // Example: a 5-block throw peaks 0.95 above the straight line. The sine keeps both
            // ends on p0 and p1.
            double h = 0.35 + 0.12 * p0.distanceTo(p1); // a higher arc on a longer throw
            return new Vec3(p0.x + (p1.x - p0.x) * t,
                    p0.y + (p1.y - p0.y) * t + Math.sin(t * Math.PI) * h,
                    p0.z + (p1.z - p0.z) * t);
        }

        @Override
        public void render(FxContext ctx) {
            float t = progress(ctx.partial);
            Vec3 c = at(t);
            float spin = (age + ctx.partial) * 0.5f;
            int body = flower ? TownSceneFx.PETAL : TownSceneFx.TOMATO;
            double hs = flower ? 0.060 : 0.075;
            FxGeom.billboard(ctx.translucent, ctx.matrix, ctx.camLeft, ctx.camUp,
                    c, hs, spin, body, 1f);
            FxGeom.billboard(ctx.translucent, ctx.matrix, ctx.camLeft, ctx.camUp,
                    c, hs, spin + 0.785f, body, 1f); // the crossed pair
            // Flower heart / tomato leaf on top.
            FxGeom.billboard(ctx.translucent, ctx.matrix, ctx.camLeft, ctx.camUp,
                    c.add(0, hs * 1.45, 0), hs * 0.4, spin, flower ? 0xFFE070 : TownSceneFx.LEAF, 1f);
        }

        @Override
        public List<FxEffect> onFinish() {
            // The burst seeds come from the effect's own rng. The second burst uses seed + 1 so
            // the two differ.
            long seed = rng.nextLong();
            if (audible) {
                if (flower) {
                    TownSceneFx.play(p1.x, p1.y, p1.z, SoundEvents.AZALEA_LEAVES_HIT, 0.6f, 1.3f);
                } else {
                    TownSceneFx.play(p1.x, p1.y, p1.z, SoundEvents.SLIME_SQUISH_SMALL, 0.7f, child ? 1.5f : 1.25f);
                }
            }
            if (flower) {
                return List.of(new FxEffects.Petals(p1, 0xFF9AC0, 30, 10, 0.06, seed));
            }
            return List.of(
                    new FxEffects.Debris(p1, 0xD8281E, 26, 12, 0.05, seed),    // splat chunks
                    new FxEffects.Puff(p1, 0xC0301E, 14, 0.22, Vec3.ZERO, true, 0.55f, seed + 1)); // juice
        }
    }

    /** Resets the per-level state. */
    static void clear() {
        // dimCache is left as is. Nulling dimLevel is enough to rebuild it, and the error flag
        // stays set.
        AUDIBLE[0] = AUDIBLE[1] = null;
        doneN = 0;
        dimLevel = null;
    }
}
