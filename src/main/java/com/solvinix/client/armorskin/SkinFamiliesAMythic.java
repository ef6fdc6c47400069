package com.solvinix.client.armorskin;

/**
 * Les skins {@code mythique} de la famille A :
 * <ul>
 *   <li>{@code galaxie} — nébuleuse de fbm déformée par une rotation animée,
 *       voile de poussière et étoiles scintillantes ancrées ;</li>
 *   <li>{@code prisme} — teinte portée par la normale, grain de cristal Voronoï,
 *       rayon qui balaie et facettes scintillantes ;</li>
 *   <li>{@code neant} — nébuleuse loopNoise froide, fissures Voronoï dont les
 *       bords s'allument et s'éteignent tour à tour ;</li>
 *   <li>{@code phenix} — plumes en ÉCAILLES IMBRIQUÉES (dégradé de palette),
 *       flammes qui montent (fbm temporel) et étincelles.</li>
 * </ul>
 */
final class SkinFamiliesAMythic {
    private SkinFamiliesAMythic() {
    }

    /** Galaxie : nébuleuse animée, poussière, étoiles scintillantes. */
    static void galaxie(SkinShader.Texel w, float t, int[] s, float p, SkinShader.Out o) {
        // p scales all noise frequencies through the knob; the 0.11 base keeps the nebula broad
        // across the piece.
        float sc = SkinFamiliesA.knob(p, 0.75F, 1.35F);
        float x = w.x * 0.11F * sc;
        float y = w.y * 0.11F * sc;
        float z = w.z * 0.11F * sc;
        float warp = SkinNoise.fbm3(x * 0.6F, y * 0.6F, z * 0.6F, 2, 1901);
        // The offset turns once per unit of t, so the motion repeats with period 1 in t. Adding
        // warp*4 shifts the phase by position, so the nebula does not slide as one rigid block.
        float phase = 6.2831855F * t + warp * 4.0F;
        float ox = 0.45F * (float) Math.cos(phase);
        float oy = 0.45F * (float) Math.sin(phase);
        // Nébuleuse : deux couches de fbm décalées par la rotation animée.
        float neb = SkinNoise.fbm3(x + ox, y + oy, z, 4, 1902);
        // The offset is used rotated by 90 degrees (-oy, ox), and z is shifted by 4 with a new
        // seed, so the gas lanes do not move with the nebula layer.
        float lanes = SkinNoise.fbm3(x * 1.3F - oy, y * 1.3F + ox, z * 1.3F + 4.0F, 3, 1903);
        float band = SkinNoise.smoothstep(-0.05F, 0.45F, neb);
        float gas = SkinNoise.smoothstep(0.0F, 0.5F, lanes);
        int col = s[0];
        col = SkinNoise.add(col, s[1], band * 0.75F);
        col = SkinNoise.add(col, s[2], gas * 0.7F);
        // band*gas keeps s[3] to places where both layers are dense.
        col = SkinNoise.add(col, s[3], band * gas * 0.5F);
        // Voile de poussière sombre (accentue le relief du nuage).
        float dust = SkinNoise.smoothstep(0.15F, 0.45F,
                SkinNoise.fbm3(x * 2.2F + oy, y * 2.2F, z * 2.2F - ox, 2, 1904));
        col = SkinNoise.scale(col, 1.0F - dust * 0.45F);
        float glow = band * 0.18F + gas * band * 0.25F;
        glow *= 1.0F - dust * 0.6F;
        int glowCol = SkinNoise.lerpRgb(s[1], s[3], SkinNoise.clamp01(gas * band * 2.0F));

        // Étoiles : au plus une par cellule 1.5, ancrées et scintillantes.
        float fu = SkinFamiliesA.surfU(w) / 1.5F;
        float fv = SkinFamiliesA.surfV(w) / 1.5F;
        int ci = SkinNoise.floor(fu);
        int cj = SkinNoise.floor(fv);
        int base = SkinNoise.hash(ci, cj, 1905);
        // Only cells whose hash falls below 0.22 get a star.
        if (SkinNoise.unit(base) < 0.22F) {
            float sx = ci + 0.25F + 0.5F * SkinNoise.unit(SkinNoise.mix32(base + 1));
            float sy = cj + 0.25F + 0.5F * SkinNoise.unit(SkinNoise.mix32(base + 2));
            float dx = Math.abs(fu - sx) * 1.5F;
            float dy = Math.abs(fv - sy) * 1.5F;
            float kind = SkinNoise.unit(SkinNoise.mix32(base + 3));
            // A kind above 0.85 (the same test as the cross flare) gives a vivid star with radius
            // 0.55 instead of 0.32.
            float vivid = kind > 0.85F ? 0.55F : 0.32F;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            float star = 1.0F - SkinNoise.smoothstep(vivid * 0.4F, vivid, d);
            if (kind > 0.85F) {
                // Éclat en croix des étoiles vives.
                float cross = dx < 0.12F ? 1.0F - SkinNoise.smoothstep(0.2F, 1.3F, dy) : 0.0F;
                cross = Math.max(cross, dy < 0.12F ? 1.0F - SkinNoise.smoothstep(0.2F, 1.3F, dx) : 0.0F);
                star = Math.max(star, cross * 0.8F);
            }
            if (star > 0.0F) {
                // The low hash bit picks a twinkle speed of 1 or 2.
                int speed = 1 + (SkinNoise.mix32(base + 4) & 1);
                float tw = 0.35F
                        + 0.65F * SkinNoise.wave01(t, speed, SkinNoise.unit(SkinNoise.mix32(base + 5)));
                int sc2 = SkinNoise.lerpRgb(s[4], 0xFFFFFF, 0.3F + 0.5F * SkinNoise.unit(SkinNoise.mix32(base + 6)));
                col = SkinNoise.lerpRgb(col, sc2, star);
                float sg = star * tw;
                // A star replaces the glow colour only where its twinkling glow beats the nebula
                // glow. Elsewhere the nebula glow is kept.
                if (sg > glow) {
                    glow = sg;
                    glowCol = sc2;
                }
            }
        }
        o.rgb = col;
        o.glow = glow;
        o.glowRgb = glowCol;
    }

    /** Teinte cyclique lissée sur les quatre premières couleurs de la palette. */
    private static int cyc(int[] s, float h) {
        // The fractional hue spans four palette segments. For example, h = 0.875 gives u = 3.5, i
        // = 3 and f = 0.5, which is halfway from s[3] to s[0].
        float u = SkinNoise.fract(h) * 4.0F;
        int i = (int) u;
        // The clamp keeps s[i] inside the first four entries even if u reaches 4.
        if (i > 3) {
            i = 3;
        }
        float f = u - i;
        f = f * f * (3.0F - 2.0F * f);
        // (i + 1) & 3 wraps from 3 back to 0, so the hue cycle has no seam.
        return SkinNoise.lerpRgb(s[i], s[(i + 1) & 3], f);
    }

    /** Prisme : teinte portée par la normale, grain de cristal, rayon qui balaie. */
    static void prisme(SkinShader.Texel w, float t, int[] s, float p, SkinShader.Out o) {
        // Grain de cristal : cellules Voronoï, chaque facette a son id.
        SkinNoise.Cell cell = SkinNoise.cell(0);
        SkinNoise.voronoi3(w.x * 0.7F, w.y * 0.7F, w.z * 0.7F, 1.0F, 2001, cell);
        float facet = SkinNoise.unit(cell.id);
        float warp = SkinNoise.fbm3(w.x * 0.08F, w.y * 0.08F, w.z * 0.08F, 2, 2002);
        // Teinte influencée par les normales, la position et le temps.
        float hue = 0.30F * w.nx + 0.17F * w.ny + 0.45F * w.nz
                + (w.x + w.z) * 0.035F + w.y * 0.028F
                + warp * 0.35F + facet * 0.09F + t + p;
        // Stries en diagonale + grain.
        float facets = SkinNoise.tri((w.x - w.z) * 0.9F + w.y * 0.9F);
        float bright = 0.86F + 0.12F * facets + 0.10F * facet;
        int col = SkinNoise.scale(cyc(s, hue), bright);
        // Éclats : facettes vives éclaircies vers le blanc.
        col = SkinNoise.lerpRgb(col, 0xFFFFFF, 0.08F + 0.10F * SkinNoise.smoothstep(0.6F, 1.0F, facet));
        // Rayon qui balaie en diagonale.
        float proj = (w.x * 0.5F + w.y) / 40.0F;
        // A stripe repeats every 20 units of x/2 + y and sweeps past twice per unit of t.
        float s2 = SkinNoise.fract(proj * 2.0F - t * 2.0F + warp * 0.25F);
        // The ray is bright where s2 is near 0.5 and fades out within 0.09 of it.
        float ray = 1.0F - SkinNoise.smoothstep(0.0F, 0.09F, Math.abs(s2 - 0.5F));
        float glow = ray * 0.55F;
        // Lucioles : quelques facettes scintillent périodiquement.
        float spark = facet > 0.94F
                ? SkinNoise.wave01(t, 3, SkinNoise.unit(cell.id >>> 4))
                : 0.0F;
        glow = Math.max(glow, spark * 0.6F);
        col = SkinNoise.lerpRgb(col, SkinFamiliesA.light(s[4], 0.4F), ray * 0.35F);
        o.rgb = col;
        o.glow = glow;
        o.glowRgb = SkinNoise.lerpRgb(SkinFamiliesA.light(cyc(s, hue + 0.08F), 0.35F), s[4], 0.35F);
    }

    /**
     * Néant — les bords des cellules du motif Voronoï « s'ouvrent » une à une
     * (pupille au bord des cellules) sur une nébuleuse froide animée.
     */
    static void neant(SkinShader.Texel w, float t, int[] s, float p, SkinShader.Out o) {
        // Nébuleuse froide animée en boucle sur t.
        float neb = SkinNoise.loopFbm(w.x * 0.08F, w.y * 0.08F, w.z * 0.08F, t, 1, 2, 2101);
        int col = SkinNoise.lerpRgb(s[0], s[1], SkinNoise.smoothstep(0.0F, 0.5F, neb));
        // Fissures Voronoï sur la surface, déformées par un bruit animé.
        float warpX = SkinNoise.loopNoise(w.x * 0.4F, w.y * 0.4F, w.z * 0.4F, t, 2, 2111) * 0.3F;
        // The +13 x offset and a separate seed keep warpY apart from warpX.
        float warpY = SkinNoise.loopNoise(w.x * 0.4F + 13, w.y * 0.4F, w.z * 0.4F, t, 2, 2112) * 0.3F;
        // jx is added to fx and subtracted from fy, so the jitter pushes along one diagonal.
        float jx = SkinNoise.noise3(w.x * 1.5F, w.y * 1.5F, w.z * 1.5F, 2113) * 0.09F;
        // A larger knob value gives a smaller cs, and so larger cells.
        float cs = 0.19F / SkinFamiliesA.knob(p, 0.75F, 1.35F);
        float fx = SkinFamiliesA.surfU(w) * cs + warpX + jx;
        float fy = SkinFamiliesA.surfV(w) * cs + warpY - jx;
        SkinNoise.Cell cell = SkinNoise.cell(0);
        SkinNoise.voronoi2(fx, fy, 1.0F, 2114, cell);
        float bd = cell.border();
        float pupil = 1.0F - SkinNoise.smoothstep(0.035F, 0.065F, bd); // pupille
        // The iris band reaches farther from the border than the pupil but is capped at 0.3.
        float iris = 1.0F - SkinNoise.smoothstep(0.060F, 0.110F, bd);  // iris
        iris *= 0.3F;
        // Séquence d'ouvertures : phase par cellule, ~40 % restent éteintes.
        float glow = 0.0F;
        int glowCol = s[4];
        if (pupil + iris > 0.0F) {
            // XOR is symmetric, so swapping id and id2 gives the same seed.
            int seed = SkinNoise.mix32(cell.id ^ cell.id2);
            // seed >>> 3 keeps this test apart from the speed bits (seed & 3). Cells with unit
            // below 0.6 open, and the rest stay dark.
            if (SkinNoise.unit(seed >>> 3) < 0.6F) {
                // Speeds are whole numbers from 2 to 5, so each cycle repeats exactly with period
                // 1 in t.
                int speed = 2 + (seed & 3);
                float phase = SkinNoise.unit(SkinNoise.mix32(seed + 1));
                // The eye is open only while the cosine is above 0.1, which is part of each cycle.
                float ouvert = SkinNoise.smoothstep(0.1F, 0.6F,
                        (float) Math.cos(6.2831855F * (speed * t + phase)));
                glow = Math.max(pupil, iris) * ouvert;
                // L'œil s'ouvre : la couleur glisse de palette[4] vers palette[3].
                glowCol = SkinNoise.lerpRgb(s[4], s[3], pupil * ouvert * 0.7F);
            }
        }
        col = SkinNoise.lerpRgb(col, s[2], glow * 0.6F);
        o.rgb = col;
        o.glow = glow;
        o.glowRgb = glowCol;
    }

    /**
     * Phénix — plumes en écailles imbriquées : chaque rangée apparaît comme un
     * motif d'écailles (cellules décalées, ellipses) dont le dégradé suit la
     * palette. Flammes qui montent (fbm temporel) et étincelles qui défilent.
     */
    static void phenix(SkinShader.Texel w, float t, int[] s, float p, SkinShader.Out o) {
        float fu = SkinFamiliesA.surfU(w);
        float fv = SkinFamiliesA.surfV(w);
        // Écailles : cellule (i, j), brique décalée d'un demi-pas les rangées impaires.
        float SU = 4.0F, SV = 2.5F, RX = 2.48F, RY = 4.4F;
        // These are rows whose centre is within RY of fv. For example, fv = 0 gives rows -1 to 1.
        int jMin = SkinNoise.floor((fv - RY) / SV) + 1;
        int jMax = SkinNoise.floor((fv + RY) / SV);
        float bestD = Float.MAX_VALUE;
        float bdx = 0.0F, bdy = 0.0F;
        boolean hit = false;
        // The loop stops after the first row that hits. The lowest row wins, and that gives the
        // overlap order.
        for (int j = jMin; j <= jMax && !hit; j++) {
            float half = (j & 1) * 0.5F;
            // i0 and i0 + 1 are the two columns straddling fu in this row.
            int i0 = SkinNoise.floor(fu / SU - half);
            for (int i = i0; i <= i0 + 1; i++) {
                float dx = (fu - (i + half) * SU) / RX;
                float dy = (fv - j * SV) / RY;
                // For dy > 0 the width shrinks up to 1.6 times, which forms the tip.
                float sx = dx * (1.0F + 0.6F * SkinNoise.clamp01(dy)); // pointe de l'écaille
                float q = sx * sx + dy * dy;
                if (q < 1.0F && (!hit || q < bestD)) {
                    hit = true;
                    bestD = q;
                    bdx = dx;
                    bdy = dy;
                }
            }
        }
        int col;
        if (hit) {
            float g = SkinNoise.smoothstep(-0.3F, 0.95F, bdy);
            col = g < 0.6F
                    ? SkinNoise.lerpRgb(s[0], s[1], g / 0.6F)
                    : SkinNoise.lerpRgb(s[1], s[2], (g - 0.6F) / 0.4F);
            // Barbes rayonnantes de la plume (tri axée sur l'axe de l'écaille).
            float barbs = SkinNoise.tri((bdy * 1.1F - Math.abs(bdx) * 0.9F) * 2.2F);
            col = SkinNoise.scale(col, 0.85F + 0.20F * barbs);
            // Côte de plume claire au centre, bord d'écaille assombri.
            if (Math.abs(bdx) * RX < 0.28F && bdy > 0.05F) {
                col = SkinNoise.lerpRgb(col, SkinFamiliesA.light(s[2], 0.4F), 0.25F + 0.4F * bdy);
            }
            // The outer ring of the ellipse (q > 0.82) is darkened to 55 %.
            if (bestD > 0.82F) {
                col = SkinNoise.scale(col, 0.55F);
            }
        } else {
            col = SkinNoise.scale(s[0], 0.9F);
        }
        // Flammes : fbm périodique qui monte avec t, renforcé selon partFrac.
        float flame = SkinNoise.fbm3PeriodicY(w.x * 0.45F, w.y * 0.22F + t * 4.0F, w.z * 0.45F, 4, 3, 2201);
        // The knob value acts as a threshold: a lower threshold shows more flame.
        float fire = flame * 1.3F + 0.35F * SkinFamiliesA.partFrac(w) - SkinFamiliesA.knob(p, 0.42F, 0.18F);
        float mask = SkinNoise.smoothstep(0.0F, 0.2F, fire);
        float core = SkinNoise.smoothstep(0.15F, 0.42F, fire);
        int flameCol = SkinNoise.lerpRgb(s[3], s[4], core);
        float glow = mask * (0.55F + 0.45F * core);
        // Étincelles : cases qui défilent en v avec le temps, oscillation latérale.
        float eu = fu * 0.5F;
        // Cells scroll 8 rows per unit of t. Because the hash takes ej modulo 8, the pattern at t
        // + 1 is the same as at t.
        float ev = (fv + t * 16.0F) * 0.5F;
        int ei = SkinNoise.floor(eu);
        int ej = SkinNoise.floor(ev);
        int eb = SkinNoise.hash(ei, Math.floorMod(ej, 8), 2202);
        if (SkinNoise.unit(eb) < 0.16F) {
            float ex = ei + 0.5F
                    + 0.3F * (float) Math.sin(6.2831855F * (t * 2.0F + SkinNoise.unit(SkinNoise.mix32(eb + 1))));
            float ey = ej + 0.5F;
            float dx = (eu - ex) * 2.0F;
            float dy = (ev - ey) * 2.0F;
            float sp = 1.0F - SkinNoise.smoothstep(0.15F, 0.45F, (float) Math.sqrt(dx * dx + dy * dy));
            // A spark takes over the flame colour only where it is brighter than the flame mask.
            if (sp > mask) {
                mask = Math.max(mask, sp);
                flameCol = SkinFamiliesA.light(s[4], 0.2F);
                glow = Math.max(glow, sp);
            }
        }
        o.rgb = SkinNoise.lerpRgb(col, flameCol, mask * 0.55F);
        o.glow = glow;
        o.glowRgb = flameCol;
    }
}
