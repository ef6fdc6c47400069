/*
 * Procedural shaders for four glowing armour-skin looks: molten rock, neon tubes, aurora bands and
 * toxic bubbles. Each takes a surface texel (its 3D position), a time value t, a palette of which
 * indices 0 to 4 are read, and a param knob, and writes a base colour, a glow strength and a glow
 * colour into the Out object. The methods share no state of their own. They rely on SkinNoise for
 * noise, hashing and colour blending, and on SkinFamiliesA for the knob mapping and surface
 * coordinates.
 */
package com.solvinix.client.armorskin;

/**
 * Familles « micro-geometrie + emissif » - les 4 living/lumineuses.
 */
final class SkinFamiliesAElemental {
    private SkinFamiliesAElemental() {}

    // =========================================================================
    //   Familles « micro-geometrie + emissif »
    // =========================================================================

    /** Magma livide : cellules roches + craquelures liquides incandescentes. */
    static void magma(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        SkinNoise.Cell cl = SkinNoise.cell(0);
        // Dividing by the knob value means a larger knob gives a smaller scale and so bigger rock
        // cells.
        float sc = 0.21f / SkinFamiliesA.knob(param, 0.75f, 1.35f);
        // The same noise offset is added to u and subtracted from v, so cell edges bend instead of
        // staying straight Voronoi lines.
        float wq = SkinNoise.noise3(p.x * 0.5f, p.y * 0.5f, p.z * 0.5f, 1605) * 0.18f;
        SkinNoise.voronoi2(SkinFamiliesA.surfU(p) * sc + wq, SkinFamiliesA.surfV(p) * sc - wq,
                0.9f, 1601, cl);
        float bd = cl.border();
        // The crack half-width ranges from 0.045 to 0.08 across the body, so some fissures are
        // thicker than others.
        float wid = 0.045f + 0.035f * SkinNoise.smoothstep(-0.4f, 0.4f,
                SkinNoise.noise3(p.x * 0.2f, p.y * 0.2f, p.z * 0.2f, 1602));
        // With wid = 0.05, crack is fully 1 below border distance 0.03 and 0 above 0.05, while
        // heat fades out only at 0.11.
        float crack = 1f - SkinNoise.smoothstep(wid * 0.6f, wid, bd);  // ligne etroite (coeur)
        float heat = 1f - SkinNoise.smoothstep(wid, wid * 2.2f, bd);   // halo chaud
        // Roche par cellule + grain.
        float grain = SkinNoise.fbm3(p.x * 0.5f, p.y * 0.5f, p.z * 0.5f, 2, 1603);
        // The base shade is 0.75, a per-cell term adds up to 0.30, and grain adds more, so
        // neighbouring cells differ in tone.
        float shade = 0.75f + 0.30f * SkinNoise.unit(cl.id) + 0.30f * grain;
        int rock = SkinNoise.scale(pal[0], shade);
        rock = SkinNoise.lerpRgb(rock, pal[1], heat * 0.5f);
        // Coulee defilant en Y (scroll) pour la lave.
        float flow = SkinNoise.fbm3PeriodicY(p.x * 0.55f, p.y * 0.25f - t * 4f, p.z * 0.55f,
                4, 2, 1604);
        // The lava flow scrolls in y with t. Mag recentres it around 0.5, so a flow of ±0.3125
        // already saturates to 0 or 1.
        float mag = SkinNoise.clamp01(0.5f + flow * 1.6f);
        // This mask only covers the innermost 70 percent of the crack width and pushes the lava
        // there toward pal[3].
        float coreMask = crack * (1f - SkinNoise.smoothstep(0f, wid * 0.7f, bd));
        int lava = SkinNoise.lerpRgb(pal[2], pal[3], SkinNoise.clamp01(mag * 0.75f + coreMask * 0.5f));
        o.rgb = SkinNoise.lerpRgb(rock, lava, crack);
        // Inside a crack, glow ranges from 0.45 to 1 with the lava strength. The hot halo outside
        // the crack adds at most 0.10.
        o.glow = crack * (0.45f + 0.55f * mag) + heat * (1f - crack) * 0.10f;
        o.glowRgb = crack > 0.3f ? lava : pal[4];
    }

    /** Profil de tube (flux/nerf) : 1 au centre de la ligne, 0 loin. */
    private static float tube(float d, float half) {
        // Returns 1 while d is at most 0.4·half and reaches 0 at d = half.
        return 1f - SkinNoise.smoothstep(half * 0.4f, half, d);
    }

    /** Flux de neon : tubes luminescents lateraux + courbes, bordures translucides. */
    static void neon(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        float ang = SkinFamiliesA.around(p);
        // For example, param 0.5 gives (int)1.5 = 1, so there are 3 lateral tubes; the min caps
        // the count at 4.
        int fx = 2 + Math.min(2, (int) (param * 3f));       // 2..4 tubes lateraux
        float pitch = SkinFamiliesA.knob(param, 1.15f, 0.8f);
        // Tubes lateraux : periodiques en angle (entier), defilent en Y.
        float pa = ang * fx + p.y / (9f * pitch) - t;
        float pb = ang * (fx + 1) - p.y / (13f * pitch) + t;
        // The stripe centre sits where fract equals 0.5, giving a distance from 0 to 0.5. Stripe B
        // is shifted a quarter period by the +0.25.
        float da = Math.abs(SkinNoise.fract(pa) - 0.5f);
        float db = Math.abs(SkinNoise.fract(pb + 0.25f) - 0.5f);
        float coreA = tube(da, 0.035f), haloA = 1f - SkinNoise.smoothstep(0.03f, 0.13f, da);
        float coreB = tube(db, 0.030f), haloB = 1f - SkinNoise.smoothstep(0.025f, 0.11f, db);
        // Bordures : quadrillage translucide net.
        float gx = SkinNoise.fract(SkinFamiliesA.surfU(p) * 0.5f);
        float gy = SkinNoise.fract(SkinFamiliesA.surfV(p) * 0.5f);
        // Grid lines take the first 8 percent of each cell in u and in v.
        boolean border = gx < 0.08f || gy < 0.08f;
        int base = border ? pal[1] : pal[0];
        int cA = pal[3];
        int cB = pal[4];
        // Halos are added first, then the cores are blended on top, so a bright core hides the
        // halo beneath it.
        base = SkinNoise.add(base, cA, haloA * 0.35f);
        base = SkinNoise.add(base, cB, haloB * 0.35f);
        base = SkinNoise.lerpRgb(base, SkinFamiliesA.light(cA, 0.75f), coreA);
        base = SkinNoise.lerpRgb(base, SkinFamiliesA.light(cB, 0.75f), coreB);
        o.rgb = base;
        // Emissif : cores bien plus brillants que les halos (bloom).
        float gA = Math.max(coreA, haloA * 0.45f);
        float gB = Math.max(coreB, haloB * 0.45f);
        o.glow = Math.max(gA, gB);
        // The glow takes the colour of the stronger tube and is pushed 45 percent toward white
        // near a core.
        o.glowRgb = gA >= gB ? cA : cB;
        if (coreA > 0.5f || coreB > 0.5f)
            o.glowRgb = SkinNoise.lerpRgb(o.glowRgb, 0xFFFFFF, 0.45f);
    }

    /** Aurore : bandes verticales repetees qui ondulent autour du buste. */
    static void aurore(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        // The turn is scaled to radians. Sampling the noise on a circle (cos, sin) leaves no seam
        // around the torso.
        float ang = SkinFamiliesA.around(p) * 6.2831855f;
        float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
        // Ondulation laterale (boucle) puis bandes verticales repetees.
        float onde = SkinNoise.loopNoise(ca * 1.3f, sa * 1.3f, p.y * 0.05f, t, 2, 1701) * 5.0f;
        float yy = p.y + onde;
        float periode = SkinFamiliesA.knob(param, 8f, 14f);
        // Bandes : profil plein au milieu de la phase.
        float ph = SkinNoise.fract(yy / periode);
        // The band rises slowly over phase 0.05 to 0.88 and drops sharply between 0.90 and 0.985.
        // At ph = 0.5 it is about 0.56.
        float band = SkinNoise.smoothstep(0.05f, 0.88f, ph) * (1f - SkinNoise.smoothstep(0.90f, 0.985f, ph));
        // Rayons qui montent : bruit anisotrope (vertical).
        float rays = SkinNoise.loopNoise(ca * 4.5f, sa * 4.5f, p.y * 0.035f, t, 1, 1702);
        float raymask = SkinNoise.smoothstep(-0.25f, 0.45f, rays);
        // Voiles ondulants autour du buste.
        float veil = 0.55f + 0.45f * SkinNoise.loopNoise(ca * 1.8f, sa * 1.8f, yy * 0.02f + 3f, t, 1, 1703);
        float aur = SkinNoise.clamp01(band * raymask * veil * 1.35f);
        // Gradient vertical : pal[2] -> pal[3] -> pal[4] quand on monte la bande.
        int col = ph > 0.5f
                ? SkinNoise.lerpRgb(pal[3], pal[4], (ph - 0.5f) / 0.25f)
                : SkinNoise.lerpRgb(pal[2], pal[3], (ph - 0.1f) / 0.40f);
        // Fond de nuit etoile.
        float noise = SkinNoise.fbm3(p.x * 0.08f, p.y * 0.08f, p.z * 0.08f, 2, 1704);
        int night = SkinNoise.lerpRgb(pal[0], pal[1], 0.5f + noise);
        // Quelques etoiles
        float st = SkinNoise.hash01(SkinNoise.floor(p.x * 2f), SkinNoise.floor(p.y * 2f),
                SkinNoise.floor(p.z * 2f), 1705);
        // Only texel cells whose hash exceeds 0.985 become stars, tinted from pal[3].
        if (st > 0.985f) night = SkinFamiliesA.light(pal[3], 0.8f);
        o.rgb = SkinNoise.add(night, col, aur * 0.7f);
        o.glow = aur * 0.9f;
        o.glowRgb = col;
    }

    /** Acide toxique : nappe grasse + bulles qui gonflent puis eclatent. */
    static void toxique(SkinShader.Texel p, float t, int[] pal, float param, SkinShader.Out o) {
        // Fond liquide.
        float grease = SkinNoise.fbm3(p.x * 0.14f, p.y * 0.14f, p.z * 0.14f, 3, 1801);
        int c = SkinNoise.lerpRgb(pal[0], pal[1], 0.5f + grease);
        float veins = SkinNoise.ridged3(p.x * 0.11f, p.y * 0.11f, p.z * 0.11f, 2, 1802);
        float vein = SkinNoise.smoothstep(0.88f, 0.96f, veins);
        float glow = vein * (0.25f + 0.15f * SkinNoise.wave01(t, 1, grease));
        c = SkinNoise.lerpRgb(c, pal[2], vein * 0.6f);

        // Bulles : densite reglable (clairsemee -> dense).
        float density = SkinFamiliesA.knob(param, 0.42f, 0.8f);
        float period = 3.5f;                                  // pas de la grille des bulles
        float rate = 4f;                                      // vitesse de defilement (en periodes)
        float u = SkinFamiliesA.surfU(p);
        // V scrolls by 14·t. Rows are folded mod 4 (4 × 3.5 = 14), and life is fract of t, so the
        // whole bubble field loops exactly when t grows by 1.
        float v = SkinFamiliesA.surfV(p) + t * period * rate; // defilement (surface defile)
        int i0 = SkinNoise.floor(u / period);
        int j0 = SkinNoise.floor(v / period);
        float best = 0f;
        int bestC = c, bestGl = pal[2];
        // A 3×3 neighbourhood is enough. The farthest reach of a bubble is a burst ring of
        // 1.35·1.9 + 0.4 ≈ 2.97, which is less than the minimum 3.85 to centres two cells away.
        for (int jj = -1; jj <= 1; jj++) {
            for (int ii = -1; ii <= 1; ii++) {
                int i = i0 + ii, j = j0 + jj;
                int h = SkinNoise.hash(i, Math.floorMod(j, 4), 1803);
                // A cell holds a bubble only when its hash is at most density.
                if (SkinNoise.unit(h) > density) continue;    // case vide
                // A per-bubble phase offset keeps bubbles from popping at the same time.
                float life = SkinNoise.fract(t + SkinNoise.unit(SkinNoise.mix32(h + 1)));
                float growTo = 0.75f + 0.6f * SkinNoise.unit(SkinNoise.mix32(h + 2));
                float cx = (i + 0.2f + 0.6f * SkinNoise.unit(SkinNoise.mix32(h + 3))) * period
                        + 0.35f * (float) Math.sin(6.2831855f * (2f * t + SkinNoise.unit(SkinNoise.mix32(h + 4))));
                float cy = (j + 0.2f + 0.6f * SkinNoise.unit(SkinNoise.mix32(h + 5))) * period;
                float dx = u - cx, dy = v - cy;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                float r, rim;
                // During life 0 to 0.8 the bubble grows to full size by 0.25. From 0.8 to 0.95 it
                // bursts as a fading ring, and after that it is absent.
                if (life < 0.8f) {                            // croissance de la bulle
                    r = growTo * SkinNoise.smoothstep(0f, 0.25f, life);
                    // Skipping radii of 0.05 or less also keeps d / r from dividing by a tiny
                    // radius.
                    if (r <= 0.05f || d >= r) continue;
                    float k = d / r;
                    rim = SkinNoise.smoothstep(0.55f, 0.95f, k);
                    // The highlight sits at (-0.35, -0.35)·r from the centre and is lit within
                    // about 0.378·r of that point.
                    float hx = dx / r + 0.35f, hy = dy / r + 0.35f;   // reflet gras
                    float spec = SkinNoise.clamp01(1f - (hx * hx + hy * hy) * 7f);
                    int body = SkinNoise.lerpRgb(pal[3], pal[4], rim);
                    body = SkinNoise.add(body, 0xFFFFFF, spec * 0.6f);
                    float g = 0.45f + 0.55f * rim + spec * 0.3f;
                    // The strongest bubble wins outright and overlapping bubbles are not blended.
                    if (g > best) { best = g; bestC = body; bestGl = pal[4]; }
                } else if (life < 0.95f) {                    // onde d'eclatement
                    float k = (life - 0.8f) / 0.15f;
                    r = growTo * (1f + 0.9f * k);
                    float ring = 1f - SkinNoise.smoothstep(0.15f, 0.40f, Math.abs(d - r));
                    float g = ring * (1f - k);
                    if (g > best) { best = g; bestC = SkinNoise.lerpRgb(c, SkinFamiliesA.light(pal[4], 0.3f), g); bestGl = pal[4]; }
                }
            }
        }
        // Best stays 0 when no bubble covers the point, leaving the liquid and vein glow. A
        // bubble's g can reach 1.3, so it is capped at 1.
        if (best > 0f) { c = bestC; glow = Math.max(glow, Math.min(1f, best)); }
        o.rgb = c;
        o.glow = glow;
        // The glow colour is pal[2] unless some bubble won, in which case it is pal[4].
        o.glowRgb = bestGl;
    }
}
