/*
 * Draws the 2D effect layers of a crate-opening scene from three entry points: behind, front and
 * over. Each one takes the screen, a horizontal centre cx and the elapsed time s. Each pass reads
 * the screen's style, model, timeline and rarity, and compares s with the timeline marks antic,
 * burst, reveal and end to choose which effects to draw. Every particle position is a closed-form
 * function of time and of seeded GrandFx2D.rnd values, so no state is kept between frames: the
 * same s always gives the same picture. The screen helper projects model points so that the
 * create-box omens can emit steam and sparks from the crate's own parts.
 */
package com.solvinix.client.companion.crate;

/** Les scènes 2D des crates. */
final class GrandFxScenes {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private GrandFxScenes() {}
    /**
     * A float copy of pi, so angle arithmetic stays in float without casts at each use.
     */
    static final float PI = (float) Math.PI;

    // silhouettes de paillettes
    static final int SPARK = 0, CHIP = 1, COIN = 2, FEATHER = 3, STAR = 4;

    /**
     * Confetti palette, indexed by particle index modulo its length, so a given piece keeps the
     * same colour on every frame.
     */
    static final int[] CONFETTI = {0xFFD23A, 0xFF4A7A, 0x4AD0FF, 0x7CFF6A, 0xC77DFF, 0xFFFFFF};
    static final int GOLD = 0xFFC840;

    // =====================================================================
    //  Derrière la caisse : halos, colonnes, rayons
    // =====================================================================
    static void behind(GrandOpeningScreen sc, float cx, float s) {
        // Behind-the-crate layer. It draws the prestige halo and the shape-specific anticipation
        // effects first. It returns early before the opening, and again before the burst, so later
        // effects only stack on once their timeline mark is passed.
        GrandStyle st = sc.st; GrandModel m = sc.m; GrandAnim.Timeline tl = sc.tl;
        // k scales model units to screen pixels, so crateH is the crate's frame height on screen.
        float k = sc.k(), baseY = sc.baseY(), mouth = sc.mouthY();
        float crateH = m.frameHeight() * k;

        // soubassement prestige — un halo permanent
        if (st.prestige()) {
            // The halo alpha swings between 0.11 and 0.21 following sin(3s), so it breathes for
            // the whole scene.
            GrandFx2D.disc(cx, baseY - crateH * 0.45f, crateH * 1.05f, 0.8f, st.glow,
                    0.16f + 0.05f * (float) Math.sin(s * 3f));
        }

        // ── anticipation ──
        float u = Math.min(1f, s / tl.antic());
        // u is anticipation progress clamped to 1. Both shape effects are called on every frame,
        // also after the opening, where they receive u = 1.
        if (st.shape == GrandStyle.Shape.CELESTE) heavenly(sc, cx, s, u, mouth);
        if (st.shape == GrandStyle.Shape.ARCANE) circle(sc, cx, s, u, baseY, m.hx * k * 1.55f);
        // Everything below assumes the lid has opened, so q = s - antic is never negative there.
        if (s < tl.antic()) return;          // le reste commence avec l'ouverture

        // ── ouverture : montée rapide, puis extinction en fin de scène ──
        float q = s - tl.antic();
        // pop ramps from 0 to 1 over the first 0.2 after opening; for example, q = 0.1 gives 0.5.
        float pop = Math.min(1f, q / 0.2f);
        // In the last 0.5 before end, dim falls linearly but never below 0.35. For example, end -
        // s = 0.25 gives 0.5, and end - s = 0.1 gives 0.2, which is raised to 0.35.
        float dim = s > tl.end() - 0.5f ? Math.max(0.35f, (tl.end() - s) / 0.5f) : 1f;

        // le puits de lumière
        GrandFx2D.disc(cx, mouth, 40f + 20f * st.level(), 0.7f, st.glow, 0.5f * pop * dim);

        // les rayons tournoyants (paliers ≥ 2)
        if (st.level() >= 2 && st.shape != GrandStyle.Shape.ARCANE) {
            // The default ray colour depends on the category. Create boxes with rarity 1 or more
            // switch to the rarity colour on the next line.
            int rc = st.category == GrandStyle.Category.DIAMANT ? 0xE8FCFF : GOLD;
            if (st.isCreate() && sc.rarity >= 1) rc = sc.rarityColor();
            // Ray count rises with the level: level 2 gives 14 rays and level 4 gives 18.
            int nR = 10 + 2 * st.level();
            float spin = s * 0.25f;
            // Ray length grows over 0.4 after the opening, up to 70 + 30·level pixels.
            GrandFx2D.rays(cx, mouth, nR, spin, 6f,
                    Math.min(1f, q / 0.4f) * (70f + 30f * st.level()),
                    9f, rc, 0.22f * pop * dim);
        }
        // colonne doublée (boîtes à créer, palier ≥ 3)
        if (st.isCreate() && st.level() >= 3) {
            int cc = sc.rarity >= 1 ? sc.rarityColor() : st.glow;
            // Pillar width is 12 at level 3 and 20 at level 4.
            float h = 12f + 8f * (st.level() - 3);
            // (s - antic) is q here, so the pillar fades in over 0.3 and is also scaled by pop and
            // dim.
            float amp = Math.min(1f, (s - tl.antic()) / 0.3f) * 0.5f * pop * dim;
            // The pillar runs from the top of the screen (y = 0) down to the mouth. The narrower
            // white core drawn after it, at half amplitude, sits on top.
            GrandFx2D.pillar(cx, 0f, mouth, h, cc, amp);
            GrandFx2D.pillar(cx, 0f, mouth, 4f, 0xFFFFFF, amp * 0.5f);
        }

        // The rarity effects below start only once the burst mark is reached.
        if (s < tl.burst()) return;

        // ── colonne à la montée ──
        int rc = sc.rarityColor();
        // Rarity as a float, so the size formulas below can scale continuously.
        float rs = sc.rarity;
        // rise scales ray length and aura radius through 0.4 + 0.6·rise, so at rise 0 they already
        // show at 40% of their final size.
        float rise = sc.rise(s);
        // The offset is min(height·0.15, 44), the same value over() uses. For example, a height of
        // 200 gives 30, and any height above about 293 is capped at 44. This keeps the aura and
        // the over-item particles centred on the same point.
        float iy = sc.itemY(s) - Math.min(sc.height * 0.15f, 44f);   // milieu de l'objet

        // The rarity pillar is 16 px wide at rarity 3 and 24 px at rarity 4.
        if (sc.rarity >= 3) {          // ② colonne lumineuse sous l'objet : la rareté se LIT
            float amp = Math.min(1f, (s - tl.burst()) / 0.25f) * 0.55f * pop * dim;
            GrandFx2D.pillar(cx, 0f, mouth, 16f + 8f * (rs - 3f), rc, amp);
            GrandFx2D.pillar(cx, 0f, mouth, 5f, 0xFFFFFF, amp * 0.6f);
        }
        // The ray count is 8 + 4·rarity, so 12 at rarity 1 and 24 at rarity 4. Length is (50 +
        // 25·rarity) scaled by rise.
        if (sc.rarity >= 1)            // ③ rayons de plus en plus larges avec la rareté
            GrandFx2D.rays(cx, iy, 8 + 4 * sc.rarity, s * 0.4f, 8f,
                    (50f + 25f * rs) * (0.4f + 0.6f * rise), 7f + rs, rc, 0.32f * pop * dim);
        // The negative spin turns these rays opposite to the rarity rays above.
        if (sc.rarity >= 4)            // ① mythique : soleil or en contre-rotation
            GrandFx2D.rays(cx, iy, 10, -s * 0.3f, 8f, 120f * rise, 10f, GOLD, 0.22f * pop * dim);
        // ④ l'aura qui grandit avec l'objet au lieu d'apparaître d'un coup
        GrandFx2D.disc(cx, iy, (26f + 8f * rs) * (0.4f + 0.6f * rise), 1f, rc, (0.35f + 0.05f * rs) * pop * dim);
    }

    /** Céleste : la colonne de lumière descend pendant l'anticipation, puis s'ouvre et se resserre. */
    private static void heavenly(GrandOpeningScreen sc, float cx, float s, float u, float mouth) {
        // Before antic, the beam descends and the function returns. After it, only the widened
        // beam that then narrows is drawn.
        GrandAnim.Timeline tl = sc.tl;
        if (s < tl.antic()) {
            // la colonne descend jusqu'à la caisse
            float sy = mouth * u * u;
            // sy = mouth·u², so the descent starts slowly and speeds up; at u = 0.5 the beam has
            // covered a quarter of the way from the top of the screen to the mouth.
            GrandFx2D.pillar(cx, 0f, sy, 10f + 14f * u, sc.st.glow2, 0.45f * u);
            GrandFx2D.disc(cx, sy, 14f + 10f * u, 0.6f, sc.st.glow2, 0.5f * u);
            return;
        }
        float q = s - tl.antic();
        // la colonne : s'ouvre fort, se ferme, reste un filet
        float open = q < 0.3f ? 1f : Math.max(0.25f, 1f - (q - 0.3f) / 1.4f);
        // open stays at 1 for 0.3 after opening, then falls linearly over 1.4 and stops at 0.25
        // once q reaches 1.35, leaving a thin steady beam.
        GrandFx2D.pillar(cx, 0f, mouth, 26f, sc.st.glow2, 0.55f * open);
    }

    /** Arcane — le cercle au sol, dont les points s'allument un à un. */
    private static void circle(GrandOpeningScreen sc, float cx, float s, float u, float baseY, float r) {
        // Base opacity is higher for prestige styles.
        float a = sc.st.prestige() ? 0.9f : 0.7f;
        // g grows with the anticipation progress and stays at 1 afterwards. It drives both ring
        // opacity and how many dots are lit.
        float g = s < sc.tl.antic() ? u : 1f;
        // In the last 0.6 before end, opacity is scaled down linearly to a floor of 30%.
        if (s > sc.tl.end() - 0.6f) a *= Math.max(0.3f, (sc.tl.end() - s) / 0.6f);
        GrandFx2D.ring(cx, baseY, r, 2.2f, 0.3f, sc.st.glow, a * g);
        GrandFx2D.ring(cx, baseY, r * 0.8f, 1.2f, 0.3f, sc.st.glow, a * g * 0.6f);
        // The dots sit on a circle of 0.9·r and turn at 0.6 rad per time unit.
        int n = 16;
        float rot = s * 0.6f;
        for (int i = 0; i < n; i++) {
            // Dot i is drawn only while i ≤ g·16. At g = 0.5, dots 0 to 8 are lit; at g = 1, all
            // 16 are. Dot 0 passes even at g = 0.
            if (i > g * n) break;
            float ang = rot + 2 * PI * i / n;
            // Vertical offsets are squashed to 0.3 so the dots lie on a flat ellipse on the ground
            // around baseY.
            GrandFx2D.spark(cx + (float) Math.cos(ang) * r * 0.9f,
                    baseY + (float) Math.sin(ang) * r * 0.9f * 0.3f, 1.6f, sc.st.glow2, a);
        }
    }

    // =====================================================================
    //  Devant la caisse : l'explosion + la signature
    // =====================================================================
    static void front(GrandOpeningScreen sc, float cx, float s, float leak) {
        // Front layer. Before antic it shows the leak and the category omen, then returns. After
        // antic it draws the opening flash, the category signature and the toon extras, all timed
        // by q.
        GrandStyle st = sc.st; GrandModel m = sc.m; GrandAnim.Timeline tl = sc.tl;
        float k = sc.k(), mouth = sc.mouthY();
        // hw is the crate's half-width in pixels, used to spread effects across the slot.
        float hw = m.hx * k;

        // The omen gets s/antic as its progress, which runs from 0 up to just under 1 in this
        // branch.
        if (s < tl.antic()) {
            // ── fuite : l'objet n'attend plus en silence ──
            leak(sc, cx, s, leak, mouth, hw, k);
            omen(sc, cx, s, s / tl.antic(), mouth, hw);
            return;
        }

        float q = s - tl.antic();
        // p reaches 1 at q = 0.55; the wash and the shockwave both key off it.
        float p = Math.min(1f, q / 0.55f);

        // ★ ouverture : voile de couleur qui s'efface + onde de choc
        float fit = 0.75f + 0.15f * st.level();
        // The wash fades quadratically. At level 0, fit = 0.75, so the peak alpha is 0.375 at p =
        // 0.
        GrandFx2D.wash(sc.width, sc.height, st.glow2, (1f - p) * (1f - p) * 0.5f * fit);
        // The shockwave radius grows to 12 + 0.55·width·fit while its thickness thins from 7 to 3.
        // It stops being drawn once p reaches 1.
        if (p < 1f) GrandFx2D.ring(cx, mouth, 12f + p * sc.width * 0.55f * fit,
                3f + 4f * (1f - p), 0.45f, st.glow2, (1f - p) * 0.8f);

        // signature receives q, the time since opening, not s.
        signature(sc, cx, q, mouth, hw);

        if (st.isToon()) {          // étoiles et confettis
            // At level 2, amt = 2, which gives 20 stars and 32 confetti pieces. Counts are
            // truncated by the int cast.
            float amt = 1f + 0.5f * st.level();
            // Seeds 81 and 82 keep the star and confetti sequences independent of each other and
            // of the signature particles.
            particles((int) (10 * amt), 81, cx, mouth, q, 1.1f, 90f, 230f, -2.8415928f, -0.3f, 260f,
                    4, 0xFFE040, 0xFFFFFF, 3f);
            confetti(cx, mouth, q, (int) (16 * amt), 82, 1.6f);
        }
    }

    /** Confettis projetés en éventail, freinés puis retombant, qui tournent au vol. */
    static void confetti(float cx, float oy, float q, int n, int seed, float life) {
        // Each piece draws three values from consecutive seeds seed·97 + 3i, +1 and +2, so pieces
        // never share a random value within one call.
        for (int i = 0; i < n; i++) {
            float r1 = GrandFx2D.rnd(seed * 97 + i * 3);
            float r2 = GrandFx2D.rnd(seed * 97 + i * 3 + 1);
            float r3 = GrandFx2D.rnd(seed * 97 + i * 3 + 2);
            // Lifetime is 70–100% of life according to r3; an expired piece is skipped rather than
            // drawn at zero alpha.
            float lt = life * (0.7f + 0.3f * r3);
            if (q > lt) continue;
            // The angle spans -2.89 to -0.25 rad. Every value in that range has a negative sine,
            // so every piece launches upward on a y-down screen.
            float ang = -2.8915927f + 2.6415927f * r1;
            // Speed is 120 + 160·r2.
            float sp = 120f + 160f * r2;
            // Displacement is sp·q/(1 + 3q), which levels off toward sp/3. At q = 1 it is sp·0.25,
            // so pieces burst out and then hang.
            float drag = 1f / (1f + 3f * q);        // la traînée qui freine les éclats
            // A sideways wobble of ±4 px, phase-shifted by the index so the pieces don't sway in
            // unison.
            float x = cx + (float) Math.cos(ang) * sp * q * drag + (float) Math.sin(q * 9f + i) * 4f;
            // The 70·q² term pulls pieces down with no drag, so they fall once the launch is
            // spent.
            float y = oy + (float) Math.sin(ang) * sp * q * drag + 70f * q * q;
            // The |cos| width makes each chip look as if it tumbles edge-on. Alpha reaches 0
            // exactly when q reaches lt.
            GrandFx2D.chip(x, y, 2.2f, 1.1f * Math.abs((float) Math.cos(q * 11f + i)) + 0.3f,
                    q * 6f + i, CONFETTI[i % CONFETTI.length], 1f - q / lt);
        }
    }

    /**
     * Glow seeping from the closed crate before opening. Its strength is the leak argument clamped
     * to 1.
     */
    private static void leak(GrandOpeningScreen sc, float cx, float s, float leak, float mouth, float hw, float k) {
        if (sc.st.isCreate()) return;        // son propre omen prend le relais
        int c = sc.st.glow;
        float a = Math.min(1f, leak);
        // Crates with doors leak along a vertical seam running from the top of the doors down to
        // the mouth. Other crates leak along a horizontal seam at the mouth.
        if (sc.m.lidKind == GrandModel.Lid.DOORS) {
            // The height minus bh, scaled by k and measured up from the mouth, gives the top of
            // the doors.
            float top = mouth - (sc.m.height - sc.m.bh) * k;
            GrandFx2D.line(cx, top, cx, mouth, 1.2f, c, a);
            GrandFx2D.disc(cx, (top + mouth) / 2f, 18f * a, 1.4f, c, 0.4f * a);
        } else {
            GrandFx2D.line(cx - hw, mouth, cx + hw, mouth, 1.1f, c, a);
            GrandFx2D.disc(cx, mouth, hw * 0.9f, 0.25f, c, 0.45f * a);
        }
        // rais verticaux à scintillement propre, une fois la fuite assez forte
        if (a > 0.35f) {
            // The six rays sit at offsets from -0.825·hw to +0.825·hw and fan out by 0.12 rad
            // around straight up (-PI/2). Their alpha starts at 0 at the 0.35 threshold, so they
            // fade in without a pop.
            for (int i = 0; i < 6; i++) {
                // Each ray flickers at its own frequency, 9 + i, and phase, so they never pulse
                // together.
                float fl = 0.5f + 0.5f * (float) Math.sin(s * (9f + i) + i * 1.7f);
                float x = cx + (i - 2.5f) * hw * 0.33f;
                GrandFx2D.ray(x, mouth, -PI / 2 + (i - 2.5f) * 0.12f, 0f,
                        18f + 30f * a * fl, 2.5f, c, (a - 0.35f) * 0.8f * fl);
            }
        }
        if (sc.st.prestige()) {
            // un point de lumière sur le soubassement qui monte vers la caisse
            float u = s / sc.tl.antic();
            // The spot starts at the plate centre and climbs 1.6 model units toward the crate as u
            // goes from 0 to 1. The 0.96 factor matches the vertical scale used in screen().
            float py = sc.baseY() - sc.m.plateCY * k * 0.96f - 1.6f * u * k;
            // Size and brightness grow with u², so most of the build-up comes near the end of the
            // anticipation.
            GrandFx2D.disc(cx, py, 8f + 22f * u * u, 1f, sc.st.glow, 0.3f + 0.6f * u * u);
            GrandFx2D.spark(cx, py, 1.5f + 2f * u, 0xFFFFFF, u);
        }
    }

    // ── les présages propres à chaque catégorie, pendant l'anticipation ──
    private static void omen(GrandOpeningScreen sc, float cx, float s, float u, float mouth, float hw) {
        GrandStyle st = sc.st;
        // Create boxes have their own omen; the category switch below applies only to the other
        // crates.
        if (st.isCreate()) { createOmen(sc, cx, s, u, mouth, hw); return; }
        switch (st.category) {
            case BOIS: // de la sciure monte de la fente
                for (int i = 0; i < 8; i++) {
                    // Each particle loops its phase from 0 to 1 with its own offset. It rises 22
                    // px above the mouth and fades to nothing as the phase ends.
                    float ph = (s * 0.6f + GrandFx2D.rnd(i * 7)) % 1f;
                    float x = cx + (GrandFx2D.rnd(i * 7 + 1) - 0.5f) * hw * 2f;
                    GrandFx2D.spark(x, mouth - ph * 22f, 0.7f, 0xE8C890, u * 0.7f * (1f - ph));
                }
                break;
            case FER: // braises
                embers(cx, s, u, mouth, hw, 0xFF9A3A);
                break;
            case OR: { // deux éclats d'or glissent le long de la fente
                // (s·1.7 mod 2) - 1 sweeps from -1 to 1 and then jumps back, so the glint slides
                // across the slot from -hw to +hw and restarts.
                float x = cx + (((s * 1.7f) % 2f) - 1f) * hw;
                GrandFx2D.spark(x, mouth, 2.2f, GOLD, u);
                // This glint's offset is subtracted and runs at a different rate, so it travels
                // the other way.
                GrandFx2D.spark(cx - (((s * 1.3f + 0.5f) % 2f) - 1f) * hw, mouth, 1.6f, 0xFFF0A0, u * 0.8f);
                break;
            }
            case DIAMANT: // les carats s'allument un à un
                for (int i = 0; i < 18; i++) {
                    float ph = (s * 1.6f + GrandFx2D.rnd(i * 5)) % 1f;
                    // The sparks spread over 3·hw horizontally. Their vertical offset, (rnd -
                    // 0.7)·1.6·hw, places most of them above the mouth.
                    float x = cx + (GrandFx2D.rnd(i * 5 + 1) - 0.5f) * hw * 3f;
                    float y = mouth + (GrandFx2D.rnd(i * 5 + 2) - 0.7f) * hw * 1.6f;
                    // sin(PI·ph) is 0 at both ends of the phase, so each carat fades in, peaks at
                    // mid-phase and fades out.
                    GrandFx2D.spark(x, y, 1.2f + ph, 0xE8FCFF, u * (float) Math.sin(PI * ph));
                }
                break;
            // Prestige crates branch again on shape. Categories that are not listed draw nothing.
            case PRESTIGE: switch (st.shape) {
                case ARCANE: // des étincelles convergent en spirale vers la fente
                    for (int i = 0; i < 16; i++) {
                        float ph = (s * 0.8f + GrandFx2D.rnd(i * 3)) % 1f;
                        float ang = GrandFx2D.rnd(i * 3 + 1) * 2 * PI + s;
                        // The radius shrinks to 0 as the phase completes, and alpha rises with the
                        // phase, so the sparks spiral inward and are brightest as they arrive.
                        float rr = (1f - ph) * hw * 2.2f;
                        GrandFx2D.spark(cx + (float) Math.cos(ang) * rr,
                                mouth + (float) Math.sin(ang) * rr * 0.5f,
                                1.1f, st.glow2, u * ph);
                    }
                    break;
                case CELESTE: // des plumes descendent vers la caisse
                    for (int i = 0; i < 8; i++) {
                        float ph = (s * 0.35f + GrandFx2D.rnd(i * 9)) % 1f;
                        float fx = cx + (GrandFx2D.rnd(i * 9 + 1) - 0.5f) * 50f + (float) Math.sin(s * 2f + i) * 6f;
                        // y = ph·mouth, so each feather falls from the top of the screen to the
                        // mouth before its phase wraps.
                        GrandFx2D.chip(fx, ph * mouth, 2.6f, 1f, (float) Math.sin(s * 3f + i) * 0.8f,
                                0xFFFFFF, u * 0.8f * (float) Math.sin(PI * ph));
                    }
                    break;
                // Other prestige shapes reuse the ember effect in gold.
                default: embers(cx, s, u, mouth, hw, GOLD); break;   // braises dorées
            } break;
            default: break;
        }
    }

    /** Braises qui montent de la fente — Fer (et braises dorées pour le prestige). */
    private static void embers(float cx, float s, float u, float mouth, float hw, int c) {
        // Fourteen embers, each rising 40 px with its own phase offset and a ±3 px sway, fading as
        // they climb.
        for (int i = 0; i < 14; i++) {
            float ph = (s * 0.9f + GrandFx2D.rnd(i * 7)) % 1f;
            float x = cx + (GrandFx2D.rnd(i * 7 + 1) - 0.5f) * hw * 2f + (float) Math.sin(s * 3f + i) * 3f;
            GrandFx2D.spark(x, mouth - ph * 40f, 0.9f, c, u * (1f - ph));
        }
    }

    /** Les signatures d'ouverture par catégorie ; les boîtes à créer ont les leurs. */
    private static void signature(GrandOpeningScreen sc, float cx, float q, float mouth, float hw) {
        GrandStyle st = sc.st;
        // Create boxes switch to their own per-model signature.
        if (st.isCreate()) { createSignature(sc, cx, q, mouth, hw); return; }
        // amt is 0.7 at level 0 and 1.0 at level 1. For example, wood at level 0 emits
        // (int)(22·0.7) = 15 chips.
        float amt = 0.7f + 0.3f * st.level();
        switch (st.category) {
            case BOIS: // copeaux + sciure
                // Kind 1 draws chips. The positive gravity of 300 bends them back down after the
                // upward launch.
                particles((int) (22 * amt), 5, cx, mouth, q, 0.9f, 60f, 150f, -2.7415926f, -0.4f, 300f,
                        1, 0x8A6236, 0xC09460, 1.8f);
                // The angle range -PI..0 covers every upward direction. The gravity of -10 lets
                // the sawdust keep drifting slowly upward.
                particles((int) (14 * amt), 6, cx, mouth, q, 0.8f, 20f, 60f, -PI, 0f, -10f,
                        0, 0xE8C890, 0xFFF0C0, 0.8f);
                break;
            case FER: // gerbe d'étincelles d'atelier
                particles((int) (36 * amt), 11, cx, mouth, q, 1.1f, 90f, 220f, -2.7915928f, -0.35f, 300f,
                        0, 0xFF9A3A, 0xFFE0A0, 1.3f);
                break;
            case OR: // pluie de pièces d'or + étincelles
                // A narrow upward cone with strong gravity (420) makes the coins rise and fall
                // steeply.
                particles((int) (30 * amt), 37, cx, mouth, q, 1.6f, 150f, 270f, -2.3207965f, -0.8207964f, 420f,
                        2, GOLD, 0xFFF0A0, 2.6f);
                particles((int) (16 * amt), 38, cx, mouth, q, 1.0f, 80f, 180f, -2.8415928f, -0.3f, 200f,
                        0, GOLD, 0xFFFFFF, 1.1f);
                break;
            case DIAMANT: // éclats glacés + shockwave
                // The range starts below -PI and ends at +0.157. Angles at either end have a
                // positive sine, so a few shards head slightly downward. The low gravity of 120
                // keeps them floating longer.
                particles((int) (30 * amt), 23, cx, mouth, q, 0.9f, 110f, 260f, -3.2986722f, 0.15707964f, 120f,
                        1, 0xE8FCFF, st.glow, 2.4f);
                // The ring expands by 150 px over 0.7 and fades to 0.
                float p = Math.min(1f, q / 0.7f);
                GrandFx2D.ring(cx, mouth, 8f + p * 150f, 2f, 0.35f, 0xE8FCFF, (1f - p) * 0.8f);
                break;
            case PRESTIGE: prestigeSignature(sc, cx, q, mouth, hw, amt); break;
        }
    }

    /**
     * amt comes from signature, so particle counts here scale with the level in the same way.
     */
    private static void prestigeSignature(GrandOpeningScreen sc, float cx, float q, float mouth, float hw, float amt) {
        GrandStyle st = sc.st;
        switch (st.shape) {
            case ARCANE: // tourbillon d'étincelles + éclairs
                int n = (int) (28 * amt);
                for (int i = 0; i < n; i++) {
                    // Each spark lives 1.1 to 1.5 time units, and p is its own progress within
                    // that span.
                    float life = 1.1f + 0.4f * GrandFx2D.rnd(i * 5);
                    if (q > life) continue;
                    float p = q / life;
                    float ang = GrandFx2D.rnd(i * 5 + 1) * 2 * PI + q * 5f;
                    // The radius widens from 0.4·hw to 1.6·hw while the spark climbs 90 px,
                    // tracing an expanding spiral.
                    float rr = hw * (0.4f + 1.2f * p);
                    GrandFx2D.spark(cx + (float) Math.cos(ang) * rr,
                            mouth - p * 90f + (float) Math.sin(ang) * rr * 0.35f,
                            1.3f, st.glow2, 1f - p);
                }
                if (q < 0.5f) {
                    // roll changes every 0.07, and the bolts reseed with it, so they jump to a new
                    // shape at each step. q < 0.5 gives rolls 0 to 7.
                    int roll = (int) (q / 0.07f);
                    for (int b = 0; b < 3; b++) {
                        // Each bolt strikes a point on the ground at baseY, within ±1.6·hw of the
                        // centre.
                        float x1 = cx + (GrandFx2D.rnd(roll * 13 + b) - 0.5f) * hw * 3.2f;
                        GrandFx2D.bolt(cx, mouth - 10f, x1, sc.baseY(), roll * 7 + b, 0.8f,
                                st.glow, 1f - q / 0.5f);
                    }
                }
                break;
            case CELESTE: // envol de plumes + anneau céleste
                // Kind 3 applies the feather drag in particles(). The low gravity of 30 makes the
                // feathers drift slowly.
                particles((int) (18 * amt), 51, cx, mouth, q, 2.2f, 40f, 110f, -2.9415927f, -0.2f, 30f,
                        3, 0xFFFFFF, st.glow2, 2.8f);
                // The ring grows by 170 px over 0.9.
                float p = Math.min(1f, q / 0.9f);
                GrandFx2D.ring(cx, mouth, 10f + p * 170f, 2.5f, 0.28f, st.glow2, (1f - p) * 0.9f);
                break;
            default: // pièces d'or + étincelles + éclairs dorés
                particles((int) (26 * amt), 61, cx, mouth, q, 1.6f, 150f, 280f, -2.3707964f, -0.77079636f, 420f,
                        2, GOLD, 0xFFF0A0, 2.6f);
                particles((int) (20 * amt), 62, cx, mouth, q, 1.2f, 90f, 220f, -2.7915928f, -0.35f, 260f,
                        0, st.glow, 0xFFFFFF, 1.4f);
                // These bolts go from just above the mouth up to the top of the screen, aimed
                // within ±0.3·width. Their alpha reaches 0 at q = 0.45.
                if (q < 0.45f) {
                    int roll = (int) (q / 0.07f);
                    for (int b = 0; b < 2; b++)
                        GrandFx2D.bolt(cx, mouth - 6f, cx + (GrandFx2D.rnd(roll * 11 + b) - 0.5f) * sc.width * 0.6f,
                                0f, roll * 5 + b, 0.9f, GOLD, 1f - q / 0.45f);
                }
                break;
        }
    }

    // ── le vocabulaire des particules, partagé entre les palettes ──
    static void particles(int n, int seed, float ox, float oy, float q, float life,
                          float sp0, float sp1, float a0, float a1, float grav, int kind, int c1, int c2, float size) {
        // Shared ballistic particle engine. There are n particles from origin (ox, oy), each with
        // a launch angle in a0..a1 radians, a speed in sp0..sp1 and constant gravity grav. Their
        // positions are evaluated at time q, and kind selects how each one is drawn. The seed
        // keeps different emitters from sharing values.
        for (int i = 0; i < n; i++) {
            // Three values per particle from seed·131 + 3i, +1 and +2. r3 drives lifetime, colour
            // and size together.
            float r1 = GrandFx2D.rnd(seed * 131 + i * 3);
            float r2 = GrandFx2D.rnd(seed * 131 + i * 3 + 1);
            float r3 = GrandFx2D.rnd(seed * 131 + i * 3 + 2);
            // Lifetime is 60–100% of life. Since r3 ≥ 0.5 also selects c2, particles in the second
            // colour always live at least 0.8·life.
            float lt = life * (0.6f + 0.4f * r3);
            if (q > lt) continue;
            // Alpha falls linearly from 1 to 0 over each particle's own lifetime.
            float a = 1f - q / lt;
            float ang = a0 + (a1 - a0) * r1;
            float sp = sp0 + (sp1 - sp0) * r2;
            // plume : chute molle freinée (la traînée)
            float drag = kind == 3 ? 1f / (1f + 2.5f * q) : 1f;
            float x = ox + (float) Math.cos(ang) * sp * q * drag;
            // Standard projectile motion. For example, grav 300 at q = 0.5 adds 0.5·300·0.25 =
            // 37.5 px downward.
            float y = oy + (float) Math.sin(ang) * sp * q * drag + 0.5f * grav * q * q;
            int col = r3 < 0.5f ? c1 : c2;
            switch (kind) {
                // The spin rate is (r1 - 0.5)·20, so chips turn either way at up to 10 rad per
                // time unit.
                case CHIP:   GrandFx2D.chip(x, y, size * (0.5f + r3), size * 0.4f, q * (r1 - 0.5f) * 20f, col, a); break;
                case COIN: { // pile/face = une tranche d'épaisseur qui varie
                    // The coin's width stays fixed while its thickness follows |cos|, which reads
                    // as a flip. The 0.4 floor keeps an edge-on coin visible.
                    float face = size * Math.abs((float) Math.cos(q * 14f + r1 * 6f));
                    GrandFx2D.chip(x, y, size, Math.max(0.4f, face), 0f, col, a);
                    // Coins whose r2 exceeds 0.7 also get a white glint.
                    if (r2 > 0.7f) GrandFx2D.spark(x, y, 1f, 0xFFFFFF, a * 0.8f);
                    break;
                }
                // Feathers sway ±6 px sideways and rock by up to 0.9 rad, with the index
                // offsetting the phase.
                case FEATHER:GrandFx2D.chip(x + (float) Math.sin(q * 4f + i) * 6f, y,
                                size, size * 0.35f, (float) Math.sin(q * 3f + i) * 0.9f, col, a * 0.9f); break;
                case STAR:   GrandFx2D.star(x, y, size * (0.7f + 0.6f * r3), q * (r1 - 0.5f) * 8f, col, a); break;
                // Kind 0 (SPARK) and any other unlisted kind draw a spark.
                default:     GrandFx2D.spark(x, y, size * (0.6f + 0.6f * r3), col, a); break;
            }
        }
    }

    // =====================================================================
    //  Par-dessus l'objet : éclairs, révélation, célébration
    // =====================================================================
    static void over(GrandOpeningScreen sc, float cx, float s) {
        // Layer drawn at the item. It does nothing before the burst, strikes the item with bolts
        // until just after reveal, and then plays the reveal burst and the lasting celebration.
        GrandAnim.Timeline tl = sc.tl;
        if (s < tl.burst()) return;
        int rc = sc.rarityColor();
        int r = sc.rarity;
        // This is the same offset behind() uses for iy, so all layers share one item centre.
        float size = Math.min(sc.height * 0.15f, 44f);
        float iy = sc.itemY(s) - size;      // milieu de l'objet — les particules partent de là

        // ⑤ l'impact AVANT la révélation : des éclairs tombent du haut de l'écran sur l'objet
        if (r >= 3 && s < tl.reveal() + 0.2f) {
            // The roll index advances every 0.08, so the bolts reshape in steps. They keep
            // striking until 0.2 after the reveal.
            int roll = (int) (s / 0.08f);
            // Rarity 3 gives 2 bolts and rarity 4 gives 3.
            for (int b = 0; b < 2 + (r - 3); b++) {
                // Bolts start at the top edge within ±0.25·width and land within ±15 px of the
                // item centre.
                float x0 = cx + (GrandFx2D.rnd(roll * 17 + b) - 0.5f) * sc.width * 0.5f;
                // les éclairs frappent l'objet, vers son centre
                float x1 = cx + (GrandFx2D.rnd(roll * 17 + b + 5) - 0.5f) * 30f;
                // The first bolt is always gold, and so is every bolt at rarity 3. The others take
                // the rarity colour at rarity 4.
                GrandFx2D.bolt(x0, 0f, x1, iy, roll * 3 + b, 0.9f,
                        b == 0 || r < 4 ? GOLD : rc, 0.85f);
            }
        }
        if (s < tl.reveal()) return;

        float q = s - tl.reveal();
        // p reaches 1 at 0.7 after reveal and times the wash, the ring and the flash. The radial
        // burst that follows uses the full circle -PI..PI. At rarity 2, for example, that is 40
        // sparks at speeds of 140–210 with a life of 1.3.
        float p = Math.min(1f, q / 0.7f);

        // ⑥ la rareté teinte tout l'écran, puis s'efface
        if (r >= 3) GrandFx2D.wash(sc.width, sc.height, rc, (1f - p) * (1f - p) * 0.3f);

        // ① explosion radiale + anneau qui s'agrandit
        particles(12 + 14 * r, 71 + r, cx, iy, q, 1f + 0.15f * r,
                70f + 35f * r, 120f + 45f * r, -PI, PI, 60f, 0, rc, 0xFFFFFF, 1.2f + 0.2f * r);
        // The ring radius grows to 10 + width·(0.3 + 0.1·r); at rarity 2 that is 10 + 0.5·width.
        if (r >= 2) {
            float rr = 10f + p * sc.width * (0.3f + 0.1f * r);
            if (p < 1f) GrandFx2D.ring(cx, iy, rr, 3f, 0.8f, rc, (1f - p) * 0.9f);
        }
        // ② les plus rares : onde de choc blanche retardée + flash blanc
        if (r >= 4) {
            // p2 starts 0.12 after reveal and spans 0.8, so the white wave ends at q = 0.92. It is
            // drawn only while strictly between 0 and 1.
            float p2 = Math.min(1f, Math.max(0f, q - 0.12f) / 0.8f);
            if (p2 > 0 && p2 < 1f) GrandFx2D.ring(cx, iy, 10f + p2 * sc.width * 0.55f, 4f, 0.8f,
                    0xFFFFFF, (1f - p2) * 0.8f);
            // The flash radius grows from 45 to 135 px while its alpha fades quadratically from
            // 0.8.
            GrandFx2D.disc(cx, iy, 90f * (0.5f + p), 1f, 0xFFFFFF, (1f - p) * (1f - p) * 0.8f);
        }

        // ③ étoiles et confettis aux couleurs de la rareté
        if (sc.st.isToon()) {
            // Star count is 8 + 4r and star speed reaches 150 + 30r, so both scale with rarity.
            particles(8 + 4 * r, 91 + r, cx, iy, q, 0.9f, 80f, 150f + 30f * r, -PI, PI, 40f,
                    4, 0xFFE040, rc, 3.2f + 0.4f * r);
            confetti(cx, iy, q, 14 + 10 * r, 93 + r, 2.0f);
            if (p < 1f) GrandFx2D.ring(cx, iy, 8f + p * 70f, 2.5f, 1f, 0xFFFFFF, (1f - p) * 0.9f);
        }

        // la célébration qui reste autour de l'objet
        celebrate(sc, cx, s, q, iy, rc, size);
    }

    /** Après la révélation : étincelles autour de l'objet, anneau qui respire pour les plus rares,
     *  et retombées sur tout l'écran pour les grandes ouvertures. */
    private static void celebrate(GrandOpeningScreen sc, float cx, float s, float q, float iy, int rc, float size) {
        // Item sparks are always drawn. The pulsing ring needs rarity 3 or more. The full-screen
        // fallout needs rarity 3 or more, or a prestige style.
        int r = sc.rarity;
        // des étincelles autour de lui — leur densité = la rareté
        int n = 6 + 4 * r;
        // n = 6 + 4r, so from 6 sparks at rarity 0 up to 22 at rarity 4.
        for (int i = 0; i < n; i++) {
            // Each spark twinkles at its own rate (0.7 to 1.3 times s) with its own phase offset.
            float ph = (s * (0.7f + GrandFx2D.rnd(i * 3) * 0.6f) + GrandFx2D.rnd(i * 3 + 1)) % 1f;
            float ang = GrandFx2D.rnd(i * 3 + 2) * 2 * PI;
            // Sparks sit between 1.1 and 1.9 item sizes from the centre, on a slightly flattened
            // circle.
            float rr = size * (1.1f + 0.8f * GrandFx2D.rnd(i * 7));
            // Every third spark is white. All of them fade in over the first 0.5 after reveal.
            GrandFx2D.spark(cx + (float) Math.cos(ang) * rr,
                    iy + (float) Math.sin(ang) * rr * 0.9f,
                    1f + 0.8f * (float) Math.sin(PI * ph),
                    i % 3 == 0 ? 0xFFFFFF : rc, Math.min(1f, q * 2f) * (float) Math.sin(PI * ph));
        }
        // un anneau qui pulse autour de l'objet
        if (r >= 3) {
            // pulse swings between 0 and 1, so the ring breathes between 1.25 and 1.35 item sizes.
            float pulse = 0.5f + 0.5f * (float) Math.sin(s * 4f);
            GrandFx2D.ring(cx, iy, size * (1.25f + 0.1f * pulse), 2.5f, 1f, rc, 0.35f + 0.25f * pulse);
        }
        // les retombées des grandes ouvertures — confettis pour l'or et le royal, étincelles sinon
        if (r >= 3 || sc.st.prestige()) {
            int m = 10 + 6 * r;
            // Gold crates and the royal shape get four-colour confetti; everything else gets
            // two-colour sparks.
            boolean confetti = sc.st.category == GrandStyle.Category.OR || sc.st.shape == GrandStyle.Shape.ROYAL;
            for (int i = 0; i < m; i++) {
                // y = ph·height, so each piece falls from the top to the bottom of the screen and
                // wraps around. The random offset spreads them over all heights at the start.
                float ph = (q * 0.45f + GrandFx2D.rnd(i * 11)) % 1f;
                float x = sc.width * GrandFx2D.rnd(i * 11 + 1) + (float) Math.sin(s * 2f + i) * 5f;
                float y = ph * sc.height;
                // Confetti cycles through four colours by index; sparks alternate between the
                // rarity colour and white.
                int c = confetti ? new int[]{GOLD, rc, 0xFFFFFF, 0x6AD0FF}[i % 4]
                        : i % 2 == 0 ? rc : 0xFFFFFF;
                // Fallout fades in over 2/3 of a time unit, up to 0.7 opacity.
                float a = Math.min(1f, q * 1.5f) * 0.7f;
                if (confetti) GrandFx2D.chip(x, y, 1.6f, 0.9f, s * 4f + i, c, a);
                else GrandFx2D.spark(x, y, 0.9f, c, a * 0.8f);
            }
        }
    }

    // =====================================================================
    //  Effets placés sur des points du modèle
    // =====================================================================
    /** Une bouffée de vapeur qui monte et grossit : un grand disque et un plus petit décalé. */
    static void steam(float x, float y, float p, float size, float a) {
        // The radius grows from 0.5·size to 1.8·size as p goes from 0 to 1.
        float r = size * (0.5f + 1.3f * p);
        // The fade is quadratic, so a puff is faint well before p reaches 1.
        float aa = a * (1f - p) * (1f - p);
        // The puff rises 3·size over its life. The smaller highlight is offset up and to the
        // right.
        GrandFx2D.disc(x, y - p * size * 3f, r, 0.85f, 0xDDE6EA, aa * 0.55f);
        GrandFx2D.disc(x + r * 0.35f, y - p * size * 3f - r * 0.2f, r * 0.7f, 0.85f, 0xFFFFFF, aa * 0.35f);
    }

    /** Coordonnées du modèle → écran : rotation de 25° autour de la verticale,
     *  profondeur écrasée verticalement. */
    static float[] screen(GrandOpeningScreen sc, float cx, float x, float y, float z) {
        // Projects a model point (x, y, z) to a new [screenX, screenY] pair.
        float k = sc.k();
        float a = (float) Math.toRadians(25.0);
        // A 25° turn about the vertical axis mixes depth into the horizontal position.
        float sx = cx + (x * (float) Math.cos(a) + z * (float) Math.sin(a)) * k;
        // Height above the pedestal goes up the screen at 0.96 scale. The rotated depth is
        // squashed to 0.28, so points further back sit lower or higher only slightly.
        float sy = sc.baseY() - (y + sc.m.pedH) * k * 0.96f
                + (z * (float) Math.cos(a) - x * (float) Math.sin(a)) * k * 0.28f;
        return new float[]{sx, sy};
    }

    /**
     * Pre-opening effects for create boxes. The prestige vortex is added first for any model; the
     * switch then adds effects only for the models it lists.
     */
    private static void createOmen(GrandOpeningScreen sc, float cx, float s, float u, float mouth, float hw) {
        GrandModel m = sc.m;
        // prestige : un tourbillon d'étincelles converge vers le sommet de la caisse
        if (sc.st.prestige()) {
            // The point just below the top of the model, on its central axis.
            float[] top = screen(sc, cx, 0, m.height - 1f, 0);
            // Radius shrinks and alpha grows with the phase, so the 18 sparks converge on the top.
            // Every third spark takes the second colour.
            for (int i = 0; i < 18; i++) {
                float ph = (s * 0.7f + GrandFx2D.rnd(i * 3)) % 1f;
                float ang = GrandFx2D.rnd(i * 3 + 1) * 2 * PI + s * 2f;
                float rr = (1f - ph) * hw * 2.4f;
                GrandFx2D.spark(top[0] + (float) Math.cos(ang) * rr,
                        top[1] + (float) Math.sin(ang) * rr * 0.6f,
                        1.2f, i % 3 == 0 ? 0xFF8AEE : GOLD, u * ph);
            }
            GrandFx2D.disc(top[0], top[1], 6f + 18f * u * u, 1f, sc.st.glow, 0.25f + 0.55f * u * u);
        }
        // Models not listed below get no model-specific omen.
        switch (m.sh) {
            case VOTE_PNEUMATIQUE: { // la vapeur sort du tuyau, de plus en plus vite
                // The named point is read as x, y, z model coordinates and projected before use.
                float[] pp = m.nums.get("pipe");
                float[] at = screen(sc, cx, pp[0], pp[1], pp[2]);
                int n = 6;
                for (int i = 0; i < n; i++) {
                    // The phase speed rises from 1.2 to 2.8 as u grows. The i/n offsets stagger
                    // the six puffs evenly.
                    float ph = (s * (1.2f + 1.6f * u) + (float) i / n) % 1f;
                    steam(at[0] + (GrandFx2D.rnd(i * 7) - 0.5f) * 4f, at[1], ph, 3f + 2f * u, 0.4f + 0.6f * u);
                }
                break;
            }
            case VOTE_ENGRENAGES, VOTE_URNE: { // des étincelles jaillissent du flanc
                // A point just outside the right side face, at 45% of the body height.
                float[] at = screen(sc, cx, m.hx + 1f, m.bh * 0.45f, 0f);
                // Sparks begin only after u passes 0.4. Their alpha, (u - 0.4)·1.6, reaches 0.96
                // at u = 1.
                if (u > 0.4f) for (int i = 0; i < 8; i++) {
                    float ph = (s * 2.5f + GrandFx2D.rnd(i * 5)) % 1f;
                    // Each spark rises 14·ph and falls back by 22·ph², an arc peaking early. The
                    // horizontal factor (rnd - 0.2) mostly throws sparks outward.
                    GrandFx2D.spark(at[0] + ph * 18f * (GrandFx2D.rnd(i * 5 + 1) - 0.2f),
                            at[1] - ph * 14f + ph * ph * 22f, 0.9f, GOLD,
                            (u - 0.4f) * 1.6f * (1f - ph));
                }
                break;
            }
            case VOTE_FRET: { // de la poussière retombe de la fente
                for (int i = 0; i < 10; i++) {
                    float ph = (s * 0.9f + GrandFx2D.rnd(i * 7)) % 1f;
                    // Dust spreads across the slot width and falls 10 px below the mouth while
                    // fading.
                    float x = cx + (GrandFx2D.rnd(i * 7 + 1) - 0.5f) * hw * 2f;
                    GrandFx2D.spark(x, mouth + ph * 10f, 0.7f, 0xB89058, u * 0.8f * (1f - ph));
                }
                break;
            }
            case VOTE_MALLE3: { // la soupape se met à fumer
                float[] vp = m.nums.get("valvePos");
                float[] at = screen(sc, cx, vp[0], vp[1], vp[2]);
                for (int i = 0; i < 5; i++) {
                    // Steam appears only after u passes 0.4, with the puffs sped up by u.
                    float ph = (s * (1f + 1.5f * u) + i / 5f) % 1f;
                    if (u > 0.4f) steam(at[0] + (GrandFx2D.rnd(i * 7) - 0.5f) * 3f, at[1],
                            ph, 2f + 2f * u, (u - 0.4f) * 1.6f);
                }
                break;
            }
            case VOTE_MALLE: { // deux bouffées de vapeur, l'une après l'autre
                // The first puff plays for u in (0.25, 0.60), the second for u in (0.50, 0.85), so
                // they overlap. They sit at mirrored positions ±3.6 on the front face, and (u -
                // at0)/0.35 drives each from 0 to 1.
                for (int k2 = 0; k2 < 2; k2++) {
                    float at0 = k2 == 0 ? 0.25f : 0.5f;
                    if (u > at0 && u < at0 + 0.35f) {
                        float[] at = screen(sc, cx, k2 == 0 ? -3.6f : 3.6f, m.bh - 1f, m.hz + 0.5f);
                        steam(at[0], at[1], (u - at0) / 0.35f, 2.5f, 0.8f);
                    }
                }
                break;
            }
        }
    }

    /**
     * Opening effects for create boxes, chosen by model. Steam-type models scale with the style
     * level; the others use fixed counts.
     */
    private static void createSignature(GrandOpeningScreen sc, float cx, float q, float mouth, float hw) {
        GrandModel m = sc.m;
        switch (m.sh) {
            case VOTE_PNEUMATIQUE: case VOTE_MALLE3: case VOTE_MALLE: // vapeur d'ouverture + éclats
            case VOTE_MALLE1: case VOTE_MALLE2: case VOTE_MALLE4: case VOTE_MALLE5: {
                // plus le palier est haut, plus il y a d'éclats et de vapeur
                int lv = sc.st.level();
                // Chips appear only from level 1, with 10 + 10·lv of them (40 at level 3). The
                // colour choice switches at levels 3 and 4.
                if (lv >= 1) particles(10 + 10 * lv, 15, cx, mouth, q, 1f, 90f, 200f + 25f * lv, -2.8415928f, -0.3f, 280f,
                        1, lv >= 3 ? 0xE8FCFF : GOLD, lv >= 4 ? 0xFF8AEE : 0xFFF0B0, 1.6f);
                // There are 9 + 5·lv puffs; for example, level 2 gives 19.
                for (int i = 0; i < 9 + 5 * lv; i++) {      // le nuage de vapeur monte de la fente
                    // Each puff lasts 0.9 to 1.2 time units. A finished puff is skipped instead of
                    // being redrawn at full size.
                    float ph = Math.min(1f, q / (0.9f + 0.3f * GrandFx2D.rnd(i * 3)));
                    if (ph >= 1f) continue;
                    float x = cx + (GrandFx2D.rnd(i * 3 + 1) - 0.5f) * hw * 1.6f;
                    steam(x, mouth - ph * 8f, ph, 4f + 3f * GrandFx2D.rnd(i * 3 + 2), 1f);
                }
                // These 18 gold sparks are drawn at every level, including level 0.
                particles(18, 13, cx, mouth, q, 1f, 70f, 170f, -2.7415926f, -0.4f, 260f,
                        0, GOLD, 0xFFE0A0, 1.1f);
                break;
            }
            case VOTE_FRET:  // éclats + étincelles
                // Heavy chips with strong gravity, plus a smaller, shorter-lived spray of sparks.
                particles(16, 19, cx, mouth, q, 1f, 70f, 160f, -2.8415928f, -0.3f, 320f,
                        1, 0x6A4A26, 0x9A7444, 1.8f);
                particles(10, 20, cx, mouth, q, 0.7f, 90f, 200f, -2.8415928f, -0.3f, 300f,
                        0, 0xC8CCD8, 0xFFFFFF, 0.9f);
                break;
            case VOTE_COLIS:   // copeaux de carton
                // A single chip spray with no sparks.
                particles(20, 17, cx, mouth, q, 1.2f, 60f, 150f, -2.8415928f, -0.3f, 300f,
                        1, 0xD3AB7F, 0xA88053, 2f);
                break;
            default:           // gerbe d'étincelles d'atelier
                // Models not listed fall back to a plain spark spray.
                particles(24, 23, cx, mouth, q, 1.1f, 80f, 190f, -2.7915928f, -0.35f, 280f,
                        0, GOLD, 0xFFF0B0, 1.2f);
        }
    }
}
