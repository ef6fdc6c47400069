package com.solvinix.client.companion.crate;

import com.solvinix.client.companion.model.Pose;

/**
 * Crate animation for {@link ChestModel}, written into a {@link Pose} (local
 * transforms only). The pose is reset on every call, so nothing accumulates
 * between frames.
 *
 * <p>Three phases:
 * <ul>
 *   <li><b>Idle</b> — bobs, turns and leans while airborne.</li>
 *   <li><b>Hover</b> — the lid strains against the latch, the crate trembles,
 *       swells slightly and brightens.</li>
 *   <li><b>Opening</b> — rumbles while the lid cracks, snaps the lid open as the
 *       light shafts rise, then settles with a damped wobble.</li>
 * </ul>
 */
public final class ChestAnim {

    private ChestAnim() {}

    // ── Tuning ────────────────────────────────────────────────────────────────
    static final float DEG = (float) Math.PI / 180f;

    // ── Opening timeline (openT in 0..1) ──────────────────────────────────────
    /** 0..this: tension — the crate rumbles and the lid cracks against the latch. */
    public static final float BURST = 0.55f;
    /** BURST..this: the lid snaps fully open; this..1: one damped settle. */
    public static final float SETTLE = 0.70f;

    /** Scratch output filled each frame. */
    public static final class Out {
        public float glow;        // rune intensity 0..1
        public float beams;       // opening light shafts 0..1 (0 while idle or hovering)
        public int   frame;       // shimmer frame 0..8 (0 = quiescent)
    }

    /** Animate into {@code pose}. {@code hover}/{@code open} are the composed phase signals. */
    public static void animate(ChestModel m, Pose pose, float t, float hover, float open, boolean grounded, Out out) {
        pose.reset();

        // Both phase signals are clamped to 0..1 so every weight and lerp below stays in range; an
        // open of 1.3 animates as 1.
        hover = clamp(hover);
        open = clamp(open);
        // Hover only counts while the crate is not opening.
        float ambient = open > 0 ? 0f : hover;

        // 1. Hover bob, slow turn and faint lean — only while airborne.
        if (!grounded) {
            // bob swings between 0.5 and 1.6; full hover adds 1.1, lifting the crate up to 2.7.
            float bob   = 0.5f + 0.55f * (1f + sin(t * 2.0f));
            pose.move(m.crate, 0, bob + ambient * 1.1f, 0);
            pose.rotY(m.crate, 0.14f * sin(t * 0.8f));
            pose.rotZ(m.crate, 0.035f * sin(t * 1.3f + 0.5f));
            pose.rotX(m.crate, 0.025f * sin(t * 1.1f));
        }

        // 2. Ambient glow breath.
        float glow = 0.8f + 0.12f * sin(t * 2.4f);

        // 3. Hover: the lid strains and the crate trembles.
        if (ambient > 0f) {
            // negative rotX lifts the lid about its hinge
            pose.rotX(m.lid, -ambient * (8f + 1.6f * (1f + sin(t * 13.0f))) * DEG);
            // the tremble — rotation only, the crate never translates.
            pose.rotZ(m.crate, ambient * 0.06f * sin(t * 7.5f));
            pose.rotY(m.crate, ambient * 0.05f * sin(t * 5.3f));
            // the shell swells and brightens with hover.
            pose.scale(m.crate, 1f + 0.05f * ambient);
            // At full hover the glow follows 0.9..1.0 instead of the idle breath of 0.68..0.92.
            glow = lerp(glow, 0.95f + 0.05f * sin(t * 6.0f), ambient);
        }

        // 4. Open phase: tense strain → snap → one damped settle.
        float beams = open > 0 ? opening(m, pose, t, open) : 0f;
        // Halfway through the tension (open 0.275) the glow sits midway between its breath and 1.
        if (open > 0) {
            // the rune ramps to full over 0..BURST and stays there
            glow = open < BURST ? lerp(glow, 1f, open / BURST) : 1f;
        }
        // light shafts: shown only once the lid has started to snap open.
        if (beams > 0f) {
            // The beams part is shown only on frames where opening() reports beams above 0, which
            // first happens once open passes BURST.
            pose.show(m.beams, true);
            float flick = 1f + 0.04f * sin(t * 11.0f);
            // As beams goes 0..1 the shafts grow from 0.25 to 1.1 tall and from 0.8 to 1.0 wide,
            // with a ±4% flicker on all axes.
            pose.scale(m.beams, (0.8f + 0.2f * beams) * flick, (0.25f + 0.85f * beams) * flick, (0.8f + 0.2f * beams) * flick);
            pose.rotY(m.beams, t * 0.6f);
        }

        // Clamped so the caller always receives a glow in 0..1.
        out.glow  = clamp(glow);
        out.beams = beams;
        // ambient is 0 while opening, so the faster shimmer cycle then depends on open alone.
        out.frame = shimmerFrame(t, ambient, open);
    }

    /**
     * Pick the shimmer frame: each cycle starts with a short shimmer run through
     * frames 1..8, then holds frame 0 until the next cycle. Hovering or opening
     * halves the cycle length.
     */
    static int shimmerFrame(float time, float hover, float open) {
        float cycle = 3.4f;                  // seconds between shimmer cues (idle)
        if (hover > 0.5f || open > 0f) cycle *= 0.5f; // hovering / opening: shimmer twice as often
        float dur = 0.7f;                    // length of one shimmer run in seconds
        // Java's % keeps the sign of time, so a negative time gives a negative phase; adding one
        // cycle maps it back into 0..cycle.
        float ph  = time % cycle; if (ph < 0f) ph += cycle;
        if (ph >= dur) return 0;                      // between cues: quiescent
        // Idle example: ph 0.35 into the 0.7 run gives 1 + 4 = frame 5; min keeps float rounding
        // from reaching frame 9.
        return 1 + Math.min(7, (int)(ph / dur * 8f));
    }

    /** Opening: 0..BURST rumbles while the lid cracks, BURST..SETTLE snaps the lid open,
     *  SETTLE..1 lets it settle with a damped wobble. Returns the beam strength. */
    private static float opening(ChestModel m, Pose pose, float t, float open) {
        if (open < BURST) {
            // struggle: rumble + lid cracking open as tension mounts
            float a = (float) Math.pow(open / BURST, 1.5);
            pose.rotZ(m.crate, a * 0.14f * sin(t * 47f));
            pose.rotY(m.crate, a * 0.08f * sin(t * 31f + 1f));
            // abs keeps the hop at or above rest, so the crate never dips below it.
            pose.move(m.crate, 0, a * 0.7f * Math.abs(sin(t * 23f)), 0);
            pose.scale(m.crate, 1f + 0.05f * a, 1f - 0.08f * a, 1f + 0.05f * a); // widens and squashes
            // The lid rattles between 3° and 10° open, scaled by a.
            pose.rotX(m.lid, -a * (3f + 7f * (0.5f + 0.5f * sin(t * 37f))) * DEG); // lid rattles
            return 0f;
        }
        if (open < SETTLE) {
            // one-shot SNAP to fully open
            float b = (open - BURST) / (SETTLE - BURST);
            // Cubic ease-out: at b 0.5 the lid is already 87.5% of the way open.
            float e = 1f - (1f - b) * (1f - b) * (1f - b);      // ease-out: the lid snaps
            pose.rotX(m.lid, -125f * e * DEG);                  // straight back to fully open
            // st is 0 at both ends of the snap, so the stretch and the 2.2 lift return to rest by
            // SETTLE and the settle starts from an unscaled crate.
            float st = sin((float) Math.PI * b);
            pose.scale(m.crate, 1f - 0.07f * st, 1f + 0.16f * st, 1f - 0.07f * st); // stretches upward
            pose.move(m.crate, 0, 2.2f * st, 0);
            return b;
        }
        // settle: the lid swings back from -125° towards -110° with a decaying wobble
        float c = (open - SETTLE) / (1f - SETTLE);
        // At c 0 this gives -125°, matching the end of the snap; by c 1 the exponential is about
        // 0.011, leaving the lid within 0.2° of -110°.
        float a = -110f - 15f * (float) Math.exp(-4.5f * c) * (float) Math.cos(3.2f * Math.PI * c);
        pose.rotX(m.lid, a * DEG);
        // small decaying pop of the crate
        float pop = sin((float) Math.PI * c) * (float) Math.exp(-1.5f * c);
        pose.scale(m.crate, 1f + 0.07f * pop);
        // Once settling, the beams stay at full strength.
        return 1f;
    }

    // ── mathf ─────────────────────────────────────────────────────────────────
    private static float sin(float a) { return (float) Math.sin(a); }
    private static float clamp(float v) { return v < 0f ? 0f : Math.min(v, 1f); }
    private static float lerp(float a, float b, float k) { return a + (b - a) * k; }
}
