package com.solvinix.client.armorskin;

import java.util.Map;

/** Familles C — flux : océan stylisé, chrome liquide, caustiques, vortex, orage et poussière d'étoiles.
 *  Boucles par construction : vitesses entières sur le cycle et {@code loopNoise}/{@code loopFbm}. */
final class SkinFamiliesCFlow {
    private static final int OSTEPS = 20;

    private SkinFamiliesCFlow() {}

    /**
     * Keys are the family names; a second put with the same key replaces the first.
     */
    static void register(Map<String, SkinFamily> m) {
        m.put("ocean", SkinFamiliesCFlow::ocean);
        m.put("chrome_liquide", SkinFamiliesCFlow::chromeLiquide);
        m.put("caustiques", SkinFamiliesCFlow::caustiques);
        m.put("vortex", SkinFamiliesCFlow::vortex);
        m.put("orage", SkinFamiliesCFlow::orage);
        m.put("poussiere_etoiles", SkinFamiliesCFlow::poussiereEtoiles);
    }

    // ---------- Océan stylisé ----------

    /** Position verticale de la crête de la rangée {@code r} à l'instant {@code t} (0..1 = un cycle) :
     *  rangée + profil dentelé. */
    private static float crest(int r, float u, float t, float rowH, float amp, float lam) {
        int h = SkinNoise.hash(r, 6101);
        // With an integer speed, t going from 0 to 1 moves the phase by 2π·sp, so the crest loops.
        // The t term of s2 below also has an integer factor.
        int sp = 1 + (h & 1);                                            // vitesse entière (1 ou 2)
        float ph = SkinNoise.unit(SkinNoise.mix32(h + 1));
        // Each row's wavelength is lam scaled by 0.85 to 1.15, for unit values in 0..1.
        float k = 2f * (float) Math.PI / (lam * (0.85f + 0.3f * SkinNoise.unit(SkinNoise.mix32(h + 2))));
        float phase = k * u - 2f * (float) Math.PI * (sp * t + ph);
        float s = 0.5f + 0.5f * (float) Math.cos(phase - 0.6f * (float) Math.sin(phase)); // pointue
        float s2 = 0.5f + 0.5f * (float) Math.cos(k * 1.7f * u + 2f * (float) Math.PI * (t + ph * 3f));
        // s·s·1.6-0.6 spans -0.6..1, so the crest rises at most amp and sinks at most 0.6·amp,
        // plus up to 0.3·amp more from s2. Example: rowH=4 gives amp=0.96.
        return r * rowH - amp * (s * s * 1.6f - 0.6f) - 0.3f * amp * s2;
    }

    private static void ocean(SkinShader.Texel p, float t, int[] c, float param, SkinShader.Out o) {
        boolean item = SkinFamiliesC.isItem(p);
        float rowH = item ? 3.6f + param : 4f + 2f * param;
        float amp = rowH * 0.24f;                                        // amplitude de la crête
        float lam = item ? 7f : 9f + 3f * param;                         // longueur d'onde
        float u = SkinFamiliesC.su(p), v = SkinFamiliesC.sv(p);

        // Cherche, de haut en bas, la première crête située au-dessus du point
        int r0 = SkinNoise.floor(v / rowH);
        int row = r0 - 2; float dy = 0;
        // The crest of row r stays between (r-0.312)·rowH and (r+0.144)·rowH, since its offset
        // spans -1.3·amp to +0.6·amp and amp is 0.24·rowH. The ranges of successive rows don't
        // overlap, so the first hit going down is the closest crest above the point. dy ≥ 0 is the
        // depth below that crest.
        for (int r = r0 + 1; r >= r0 - 1; r--) {
            float cr = crest(r, u, t, rowH, amp, lam);
            if (cr <= v) { row = r; dy = v - cr; break; }
        }
        if (row == r0 - 2) dy = v - crest(row, u, t, rowH, amp, lam);

        int h = SkinNoise.hash(row, 6102);
        // The integer speed 1 or 2 keeps the foam width periodic in t. It is drawn with a
        // different seed from the crest's speed.
        float sp = 1 + (h & 1);
        float fw = 0.7f + 0.3f * (float) Math.sin(u * 1.3f + row * 2.1f - 2f * (float) Math.PI * sp * t);

        int col; float glow = 0.0f;                                      // la bordure écume brille
        if (dy < fw) {                                                   // bordure d'écume
            col = SkinNoise.lerpRgb(c[3], c[2], (dy / fw) * 0.25f); glow = 0.35f;
        } else {
            // The colour ramp splits at g=0.45.
            float g = SkinNoise.clamp01((dy - fw) / (rowH * 0.95f));     // 0 sommet .. 1 creux
            col = g < 0.45f ? SkinNoise.lerpRgb(c[2], c[1], g / 0.45f)
                            : SkinNoise.lerpRgb(c[1], c[0], (g - 0.45f) / 0.55f);
            // Écumes sur le front (décalage entier de cellules sur le cycle → boucle propre)
            if (dy < fw + 1.6f) {
                // One cycle shifts fx by 0.7·wrap, exactly wrap cells of width 0.7. bx is then
                // taken mod wrap, so the foam at t=1 matches t=0. Example: lam=9 and sp=1 give
                // wrap=round(12.86)=13, a shift of 9.1. With lam ≥ 7 and sp ≥ 1, wrap stays ≥ 10
                // (for param ≥ 0), so floorMod never gets zero.
                int wrap = Math.round(lam * sp / 0.7f);
                float fx = u - t * 0.7f * wrap;
                int bx = Math.floorMod(SkinNoise.floor(fx / 0.7f), wrap);
                int by = SkinNoise.floor((dy - fw) / 0.55f);
                float pr = 0.55f - (dy - fw) * 0.3f;
                if (SkinNoise.hash01(bx, by, row, 6103)
                        < pr * SkinNoise.wave01(t, (int) sp, SkinNoise.hash01(bx, row, 6104))) {
                    col = SkinNoise.lerpRgb(col, c[3], 0.75f); glow = 0.2f;
                }
            }
            if (g < 0.5f) {                                              // scintillement de surface
                int sx = SkinNoise.floor(u / 1.5f), sy = SkinNoise.floor(v / 1.2f);
                int sh = SkinNoise.hash(sx, sy, 6105);
                if (SkinNoise.unit(sh) > 0.9f) {
                    // sh>>>30 is 0..3, so the twinkle speed is an integer from 1 to 4 and loops
                    // with t.
                    float tw = SkinNoise.wave01(t, 1 + (sh >>> 30), SkinNoise.unit(SkinNoise.mix32(sh)));
                    tw = SkinNoise.smoothstep(0.55f, 1.0f, tw);
                    col = SkinNoise.lerpRgb(col, c[3], tw);
                    glow = Math.max(glow, tw * 0.7f);
                }
            }
            col = SkinNoise.add(col, c[2], 0.12f * SkinNoise.smoothstep(0.75f, 1f,
                    SkinNoise.tri((u * 0.25f + dy) / 2.2f)) * (1f - g));
        }
        o.rgb = col; o.glow = glow; o.glowRgb = c[4];
    }

    // ---------- Chrome liquide ----------

    /** Rampe périodique du chrome : {@code f} est ramené dans [0, 1) puis converti en couleur
     *  par morceaux (c[2] → c[1] → c[0], plateau c[0], puis retour vers c[2] via un reflet c[3]). */
    private static int chromeEnv(float f, int[] c) {
        // fract makes the ramp repeat every 1. The +t on line 129 therefore shifts f by one whole
        // ramp per cycle, and the colour loops.
        f = SkinNoise.fract(f);
        if (f < 0.30f) return SkinNoise.lerpRgb(c[2], c[1], f / 0.30f);
        if (f < 0.45f) return SkinNoise.lerpRgb(c[1], c[0], (f - 0.30f) / 0.15f);
        if (f < 0.55f) return c[0];
        if (f < 0.62f) return SkinNoise.lerpRgb(c[0], c[2], (f - 0.55f) / 0.07f);
        if (f < 0.80f) return SkinNoise.lerpRgb(c[2], SkinNoise.lerpRgb(c[2], c[3], 0.5f), (f - 0.62f) / 0.18f);
        return SkinNoise.lerpRgb(SkinNoise.lerpRgb(c[2], c[3], 0.5f), c[2], (f - 0.80f) / 0.20f);
    }

    private static void chromeLiquide(SkinShader.Texel p, float t, int[] c, float param, SkinShader.Out o) {
        float k = 0.10f + 0.07f * param;
        float h = SkinNoise.loopNoise(p.x * k, p.y * k * 0.8f, p.z * k, t, 1, 6201) * 1.5f;   // grand froissage
        // Ondulations : deux fronts sphériques qui s'étendent depuis un point tiré au sort
        float rip = 0f;
        float speed = SkinFamiliesC.isItem(p) ? 22f : 34f;
        for (int i = 0; i < 2; i++) {
            int hh = SkinNoise.hash(i, 6202);
            // For unit values in 0..1, ripple 0 starts in [0.1, 0.4) of the cycle and ripple 1 in
            // [0.6, 0.9), so they stay about half a cycle apart.
            float t0 = (i + 0.2f + 0.6f * SkinNoise.unit(hh)) / 2f;      // tiré au sort, désynchronisé
            float dt = SkinNoise.fract(t - t0);
            float qx, qy, qz;
            if (SkinFamiliesC.isItem(p)) { float s = -4f + 9f * SkinNoise.unit(SkinNoise.mix32(hh + 1)); qx = s; qy = -s; qz = 0; }
            else { qx = (SkinNoise.unit(SkinNoise.mix32(hh + 1)) - 0.5f) * 12f;
                   qy = -4f + 26f * SkinNoise.unit(SkinNoise.mix32(hh + 2)); qz = -3f; }
            float dx = p.x - qx, dy = p.y - qy, dz = p.z - qz;
            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The front radius grows from 0 to speed (22 or 34) over one cycle.
            float front = dt * speed;
            // The 0.5 margin lets the wave begin just ahead of the front, where behind is
            // negative.
            if (d < front + 0.5f) {
                float behind = front - d;                                 // 0 au front
                // The (1-dt)² factor brings a ripple to zero just before dt wraps to 0, so its
                // restart at the source does not pop.
                rip += (float) Math.sin(behind * 1.5f) * (float) Math.exp(-behind * 0.22f) * (1f - dt) * (1f - dt);
            }
        }
        float u = SkinFamiliesC.su(p), v = SkinFamiliesC.sv(p);
        float f = v * 0.07f + h + rip * 0.22f + t;                       // bandes étirées façon chrome
        int col = chromeEnv(f, c);
        float hl = SkinNoise.smoothstep(0.9f, 1.0f, SkinNoise.tri((u + v * 0.6f) / 15f + h * 0.5f + rip * 0.08f - t));
        float spec = SkinNoise.smoothstep(0.55f, 0.8f, h + rip * 0.3f);
        col = SkinNoise.lerpRgb(col, c[3], Math.max(hl, spec * 0.6f));
        o.rgb = col;
        o.glow = SkinNoise.clamp01(hl * 0.75f + spec * 0.3f);
        o.glowRgb = SkinNoise.lerpRgb(c[4], c[3], hl * 0.3f);
    }

    // ---------- Caustiques ----------

    private static void caustiques(SkinShader.Texel p, float t, int[] c, float param, SkinShader.Out o) {
        float s = 0.22f + 0.10f * param;
        if (SkinFamiliesC.isItem(p)) s *= 1.15f;
        float w = SkinNoise.loopNoise(p.x * 0.09f, p.y * 0.09f, p.z * 0.09f, t, 1, 6301) * 1.3f;
        SkinNoise.Cell a = SkinNoise.cell(0), b = SkinNoise.cell(1);
        SkinNoise.voronoi3Anim(p.x * s + w, p.y * s * 0.9f, p.z * s - w * 0.5f, 1, t, 0.3f, 6302, a);
        // The second network runs on 1-t, in the reverse direction. Both still close at t=1.
        SkinNoise.voronoi3Anim(p.x * s * 1.6f + 3.1f, p.y * s * 1.45f - w, p.z * s * 1.6f, 1, 1 - t, 0.32f, 6303, b);
        float la = 1f - SkinNoise.smoothstep(0.01f, 0.08f, a.border());
        float lb = 1f - SkinNoise.smoothstep(0.01f, 0.065f, b.border());
        // la·lb is large only where the borders of both networks meet, which brightens the nodes.
        float line = la * 0.8f + lb * 0.4f + la * lb * 0.9f;            // double réseau → nœuds lumineux
        // Rayons d'eau : balancement sur une période entière → aucune couture
        float u = SkinFamiliesC.su(p), v = SkinFamiliesC.sv(p);
        float sway = 0.6f * (float) Math.sin(2f * (float) Math.PI * t);   // dérive 1 période
        float shaft = SkinNoise.smoothstep(0.62f, 1f,
                SkinNoise.tri((u * 0.8f + v * 0.35f) / 10f + sway * 0.1f));
        float depth = 0.5f + 0.5f * (float) Math.sin(v * 0.12f + 1f);
        int col = SkinNoise.lerpRgb(c[0], c[1], 0.15f + 0.35f * depth + 0.25f * shaft);
        col = SkinNoise.lerpRgb(col, c[2], SkinNoise.clamp01(line));
        // core appears only where line exceeds 0.95, mostly at those crossings.
        float core = SkinNoise.smoothstep(0.95f, 1.5f, line);
        col = SkinNoise.lerpRgb(col, c[3], core);
        o.rgb = col;
        o.glow = SkinNoise.clamp01(line * 0.5f + core * 0.4f + shaft * 0.08f);
        o.glowRgb = SkinNoise.lerpRgb(c[4], c[3], core * 0.5f);
    }

    // ---------- Vortex spiralé ----------

    private static void vortex(SkinShader.Texel p, float t, int[] c, float param, SkinShader.Out o) {
        // arms must be an integer. When atan2 jumps by 2π across the negative x axis, phi jumps by
        // exactly arms, and cos(2π·phi) hides the seam. param from 0 to 1 gives 2 to 4 arms.
        int arms = 2 + Math.round(param * 2f);
        float eye = 1f;                                                   // 0 à l'œil (parties 5 et 7)
        float warp = SkinNoise.loopNoise(p.x * 0.14f, p.y * 0.14f, p.z * 0.14f, t, 1, 6401) * 0.22f;   // bord tourbillonnant
        float phi;                                                        // choisi selon la partie
        if (p.part == 5 || p.part == 7) {               // parties 5 et 7 : spirale logarithmique dans le plan x/y
            float dx = p.part == 5 ? p.x - 1f : p.x, dy = p.part == 5 ? p.y + 1f : p.y;
            float r = (float) Math.sqrt(dx * dx + dy * dy);
            float a = (float) Math.atan2(dy, dx);
            phi = arms * a / (2f * (float) Math.PI) - 1.6f * (float) Math.log(r + 0.6f);   // bras + entonnoir
            eye = SkinNoise.smoothstep(0.4f, 2.2f, r);                    // œil au centre
        } else {                                       // autres parties : spirale autour d'un axe vertical
            float dx = p.x - SkinFamiliesC.axisX(p), dz = p.z;
            float a = (float) Math.atan2(dz, dx);
            float r = (float) Math.sqrt(dx * dx + dz * dz);
            float yy = p.y - SkinFamiliesC.axisY(p);
            // La spirale se resserre avec la hauteur : terme quadratique signé en yy
            phi = arms * a / (2f * (float) Math.PI) + yy / 9f + yy * Math.abs(yy) * 0.004f + r / 7f;   // profondeur
        }
        // Subtracting 2t turns the pattern by two whole periods per cycle, so t=0 and t=1 render
        // the same.
        phi += warp - 2f * t;

        float q = 0.5f + 0.5f * (float) Math.cos(2f * (float) Math.PI * phi);
        int col = SkinNoise.lerpRgb(c[0], c[1], SkinNoise.smoothstep(0.08f, 0.55f, q));
        col = SkinNoise.lerpRgb(col, c[2], SkinNoise.smoothstep(0.55f, 0.9f, q));
        float crest = SkinNoise.smoothstep(0.90f, 0.995f, q);            // crête des bras
        float lines = SkinNoise.smoothstep(0.8f, 1f, SkinNoise.tri(phi * 3f + warp * 2f));
        col = SkinNoise.add(col, c[2], lines * 0.18f * (1f - q));
        col = SkinNoise.lerpRgb(col, c[3], crest * 0.85f);
        col = SkinNoise.lerpRgb(c[0], col, eye);
        o.rgb = col;
        o.glow = SkinNoise.clamp01((crest * 0.85f + SkinNoise.smoothstep(0.55f, 0.9f, q) * 0.22f + lines * 0.08f) * eye);
        o.glowRgb = SkinNoise.lerpRgb(c[4], c[3], crest * 0.4f);
    }

    // ---------- Orage (famille orage) ----------

    /** Intensité d'un éclair selon son âge, en pas (20 pas par cycle). */
    private static final float[] FLASH = {1f, 0.35f, 0.85f, 0.3f, 0.12f};

    private static void orage(SkinShader.Texel p, float t, int[] c, float param, SkinShader.Out o) {
        boolean item = SkinFamiliesC.isItem(p);
        float u = SkinFamiliesC.su(p), v = SkinFamiliesC.sv(p);
        float kc = item ? 0.14f : 0.10f;
        // Nuages : fbm périodique déformé par un bruit bouclé
        float warp = SkinNoise.loopNoise(p.x * 0.07f, p.y * 0.07f, p.z * 0.07f, t, 1, 6501) * 0.8f;
        float zc = item ? 0 : p.part * 3.1f;                 // décalage par partie (corps)
        float n = SkinNoise.fbm3PeriodicY(v * kc * 1.4f + warp, u * kc - t * 2f, zc, 2, 3, 6502);
        // densité échantillonnée un peu plus haut → bord supérieur éclairé des nuages
        float nTop = SkinNoise.fbm3PeriodicY((v - 1.2f) * kc * 1.4f + warp, u * kc - t * 2f, zc, 2, 3, 6502);
        float dens = SkinNoise.smoothstep(-0.2f, 0.22f, n);
        float lit = SkinNoise.clamp01((n - nTop) * 7f) * dens;
        int col = SkinNoise.lerpRgb(c[0], c[1], dens);
        col = SkinNoise.lerpRgb(col, c[2], SkinNoise.clamp01(lit * 1.1f + SkinNoise.smoothstep(0.2f, 0.6f, n) * 0.4f));
        // Traits de pluie (décalage entier sur le cycle → boucle propre)
        float ru = u + v * 0.3f;
        int lane = SkinNoise.floor(ru / 1.5f);
        // t·4 is a whole number of dash periods per cycle, and fract absorbs it, so the rain
        // loops.
        float dash = SkinNoise.fract(v / 4f + SkinNoise.hash01(lane, 6503) - t * 4f);
        if (SkinNoise.fract(ru / 1.5f) < 0.34f && dash < 0.45f && SkinNoise.hash01(lane, 6504) > 0.4f)
            col = SkinNoise.lerpRgb(col, c[2], 0.35f * (1f - dens));   // pluie visible hors des nuages denses
        // Éclairs : 20 pas par cycle, régions de largeur rw en u, 2 ou 3 événements par région
        float rw = item ? 8f : 10f;
        int reg = SkinNoise.floor(u / rw);
        // floorMod keeps step in 0..19, even at t=1 or for negative t.
        int step = Math.floorMod(SkinNoise.floor(t * 20f), 20);
        // bolt=99 marks that no arc was found; the halo checks for it.
        float fl = 0, bolt = 99f, bx = 0, bl = 0;
        // (int)(param·7) truncates, so the seed changes in steps of 1/7 of param. Events still
        // repeat every 20 steps.
        int seed = 6506 + (int) (param * 7f);                // param change la séquence (boucle intacte)
        // A third event occurs in a region when its hash falls below param.
        int events = 2 + (SkinNoise.hash01(reg, seed) < param ? 1 : 0);   // 2, parfois 3
        for (int e = 0; e < events; e++) {
            int h = SkinNoise.hash(reg, e, seed);
            int s0 = (int) (SkinNoise.unit(h) * 20f);
            // Age wraps mod 20, so an event starting at step 18 still shows at steps 0 to 2 of the
            // next cycle.
            int age = Math.floorMod(step - s0, 20);
            // Only ages 0 to 4 have an intensity; later steps are dark.
            if (age >= FLASH.length) continue;
            float lvl = FLASH[age];
            // For unit values in 0..1, the bolt stays 2.5 from each region edge. With rw=10, it
            // lies 2.5 to 7.5 into the region.
            float x0 = reg * rw + 2.5f + (rw - 5f) * SkinNoise.unit(SkinNoise.mix32(h + 1));
            // bx follows the brightest active event and centres the cloud lighting falloff.
            if (lvl > fl) { fl = lvl; bx = x0; }
            if (age < 3) {                                   // 3 premiers pas : l'arc existe
                float top = item ? -9f + 3f * SkinNoise.unit(SkinNoise.mix32(h + 2))
                                 : -8f + 18f * SkinNoise.unit(SkinNoise.mix32(h + 2));
                float len = item ? 11f + 6f * SkinNoise.unit(SkinNoise.mix32(h + 3))
                                 : 10f + 10f * SkinNoise.unit(SkinNoise.mix32(h + 3));
                if (v < top || v > top + len) continue;
                float kf = (v - top) / 1.6f;                 // segments de 1,6 en v
                // kf ≥ 0 here because v ≥ top, so the (int) cast equals floor.
                int k = (int) kf; float f = kf - k;
                float ka = SkinNoise.hash01(reg, e, k, 6507) * 2f - 1f;
                float kb = SkinNoise.hash01(reg, e, k + 1, 6507) * 2f - 1f;
                float slope = 1.7f * (kb - ka) / 1.6f;       // pente du segment du zigzag
                // Dividing the horizontal offset by sqrt(1+slope²) gives the perpendicular
                // distance. This keeps steep segments as thick as flat ones.
                float d = Math.abs(u - (x0 + 1.7f * (ka + (kb - ka) * f)))
                        / (float) Math.sqrt(1f + slope * slope);   // distance perpendiculaire au segment
                // fk is 1 to 3. The branch covers segments fk to fk+2 and leans ±0.8 per unit of
                // v, by hash parity.
                int fk = 1 + (int) (SkinNoise.unit(SkinNoise.mix32(h + 4)) * 3f);
                if (k >= fk && k < fk + 3) {
                    float along = v - top - fk * 1.6f;
                    float fx = x0 + 1.7f * (SkinNoise.hash01(reg, e, fk, 6507) * 2f - 1f)
                             + along * ((h & 1) == 0 ? 0.8f : -0.8f);
                    d = Math.min(d, Math.abs(u - fx) * 0.78f + 0.10f);   // branche fourchue
                }
                // The divisor falls from 1 at the top to 0.5 at the bottom, doubling the distance
                // so the bolt thins to a tip.
                d /= 1f - (v - top) / len * 0.5f;            // section décroissante → pointe
                if (d < bolt) { bolt = d; bl = lvl; }
            }
        }
        float near = (float) Math.exp(-Math.abs(u - bx) / 5f);
        col = SkinNoise.add(col, c[4], fl * (0.10f + 0.60f * dens * near));       // flash clair + éclairage des nuages
        float core = (1f - SkinNoise.smoothstep(0.2f, 0.5f, bolt)) * (0.55f + 0.45f * bl);
        float halo = bolt < 99f ? (float) Math.exp(-bolt * 1.3f) * bl : 0f;
        col = SkinNoise.add(col, c[4], halo * 0.6f);
        col = SkinNoise.lerpRgb(col, c[3], core);
        o.rgb = col;
        float gl = Math.max(core, halo * 0.75f);
        o.glow = SkinNoise.clamp01(Math.max(gl, fl * (0.08f + dens * near * 0.55f)));
        o.glowRgb = SkinNoise.lerpRgb(c[4], c[3], core * 0.5f);
    }

    // ---------- Poussière d'étoiles ----------

    /** Trois couches de profondeur, de petites cellules à grandes, la dernière avec des éclats en croix.
     *  Dérive en v de t*wrap*cell (nombre entier de cellules) → boucle propre. */
    private static final float[] DUST_CELL = {1.3f, 2.0f, 2.9f};
    private static final int[] DUST_WRAP = {6, 5, 5};   // période de dérive, en cellules
    private static final float[] DUST_DENS = {0.42f, 0.30f, 0.20f};

    private static void poussiereEtoiles(SkinShader.Texel p, float t, int[] c, float param, SkinShader.Out o) {
        float u = SkinFamiliesC.su(p), v = SkinFamiliesC.sv(p);
        // Voile nébuleux en fond (loopFbm : boucle propre)
        float haze = SkinNoise.loopFbm(p.x * 0.07f, p.y * 0.07f, p.z * 0.07f, t, 1, 2, 6601);
        int col = SkinNoise.lerpRgb(c[0], c[1], SkinNoise.smoothstep(-0.35f, 0.55f, haze) * 0.75f);
        float glow = 0.03f * SkinNoise.smoothstep(0f, 0.5f, haze);
        int gc = c[1];
        for (int l = 0; l < 3; l++) {
            float cell = DUST_CELL[l];
            // Objets : cellules plus petites
            if (SkinFamiliesC.isItem(p)) cell *= 0.85f;
            int wrap = DUST_WRAP[l];
            // At t=1, vv has moved by wrap cells. Hashing jv mod wrap makes the layout repeat
            // every wrap cells, so t=1 equals t=0. Example: layer 0 moves 1.3·6 = 7.8 per cycle.
            float vv = v + t * wrap * cell;
            int ju = SkinNoise.floor(u / cell), jv = SkinNoise.floor(vv / cell);
            int h = SkinNoise.hash(ju, Math.floorMod(jv, wrap), l, 6602);
            // param from 0 to 1 scales the density by 0.7 to 1.3.
            if (SkinNoise.unit(h) > DUST_DENS[l] * (0.7f + 0.6f * param)) continue;
            float px = (ju + 0.3f + 0.4f * SkinNoise.unit(SkinNoise.mix32(h + 1))) * cell
                     + 0.15f * cell * (float) Math.sin(2f * (float) Math.PI * (t + SkinNoise.unit(SkinNoise.mix32(h + 2))));
            float py = (jv + 0.3f + 0.4f * SkinNoise.unit(SkinNoise.mix32(h + 3))) * cell;
            float dx = u - px, dy = vv - py;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            float rad = cell * (0.20f + 0.05f * l);
            float tw = SkinNoise.wave01(t, 1 + (h >>> 30), SkinNoise.unit(SkinNoise.mix32(h + 4)));
            float in = (1f - SkinNoise.smoothstep(rad * 0.35f, rad, d)) * (0.35f + 0.65f * tw);
            if (l == 2 && SkinNoise.unit(SkinNoise.mix32(h + 5)) > 0.5f) {   // éclat en croix
                float arm = rad * (1.2f + 2.2f * tw * tw);
                // Cross arms are 0.22 thick, and their length grows with the twinkle.
                float cr = Math.max((1f - Math.abs(dx) / 0.22f) * (1f - Math.abs(dy) / arm),
                                    (1f - Math.abs(dy) / 0.22f) * (1f - Math.abs(dx) / arm));
                in = Math.max(in, SkinNoise.clamp01(cr) * tw);
            }
            // Faint contributions are skipped so they change neither colour nor glow.
            if (in <= 0.02f) continue;
            int dc = SkinNoise.lerpRgb(c[2], c[3], tw * (0.4f + 0.3f * l));
            col = SkinNoise.lerpRgb(col, dc, SkinNoise.clamp01(in * (0.6f + 0.2f * l)));
            float g = in * (0.35f + 0.25f * l);
            // The glow colour follows the layer with the strongest glow.
            if (g > glow) { glow = g; gc = SkinNoise.lerpRgb(c[4], c[3], tw * 0.4f); }
        }
        o.rgb = col;
        o.glow = SkinNoise.clamp01(glow);
        o.glowRgb = gc;
    }
}
