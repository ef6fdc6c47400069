package com.solvinix.client.armorskin;

import java.util.Map;

/** Famille magique : feu_follet, cristaux, eclipse, reacteur, gemmes. */
final class SkinFamiliesDMagic {

    private SkinFamiliesDMagic() {}

    static void register(Map<String, SkinFamily> m) {
        m.put("feu_follet", SkinFamiliesDMagic::feuFollet);
        m.put("cristaux",   SkinFamiliesDMagic::cristaux);
        m.put("eclipse",    SkinFamiliesDMagic::eclipse);
        m.put("reacteur",   SkinFamiliesDMagic::reacteur);
        m.put("gemmes",     SkinFamiliesDMagic::gemmes);
    }

    /**
     * Part 5 is the item.
     */
    private static boolean item(SkinShader.Texel p) { return p.part == 5; }

    // ----------------------------------------------------------------------
    // FEU FOLLET — essaim de lucioles bleues/blanches tournoyantes
    // ----------------------------------------------------------------------

    private static final int WISP_ROWS = 4;
    private static final int WISP_TRAIL = 6;
    private static final float WISP_DT = 0.03f;

    private static float segDist(float px, float py, float ax, float ay, float bx, float by) {
        float vx = bx - ax, vy = by - ay, wx = px - ax, wy = py - ay;
        float l2 = vx * vx + vy * vy;
        // A degenerate segment (a≈b) falls back to the distance to a.
        float k = l2 < 1.0e-6f ? 0f : SkinNoise.clamp01((wx * vx + wy * vy) / l2);
        float dx = wx - vx * k, dy = wy - vy * k;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static void feuFollet(SkinShader.Texel p, float t, int[] c, float param, SkinShader.Out o) {
        float C = 7f + 3f * param;             // taille de cellule (plus gros wisps)
        float CU = C;
        boolean it = item(p);
        float u = SkinFamiliesD.fu(p);
        // Item cells are narrower horizontally and shifted by half a cell.
        if (it) { C = 4.5f; CU = 3f; u += CU * 0.5f; }  // décalage 1/2 pour cellules minces
        // With rows repeating every WISP_ROWS cells, scrolling v by t*P moves exactly one full
        // pattern per unit of t. With param=0, C=7 and P=28.
        float P = C * WISP_ROWS;           // période verticale = wraparound parfait
        float v = SkinFamiliesD.fv(p) + t * P;
        int ix = SkinNoise.floor(u / CU), iy = SkinNoise.floor(v / C);
        float best = 0f;   // corps : gaussienne du follet
        float trail = 0f;  // sillage : segments fondus derrière le follet
        // With C=7 this is 1.12. Items use a fixed 0.75.
        float rad = it ? 0.75f : 0.35f + C * 0.11f;
        for (int j = iy - 1; j <= iy + 1; j++) {
            // Only the hash row wraps modulo WISP_ROWS. The position still uses the unwrapped j,
            // so neighbours across the wrap keep their wisp in place.
            int jj = Math.floorMod(j, WISP_ROWS);
            for (int i = ix - 1; i <= ix + 1; i++) {
                int h = SkinNoise.hash(i, jj, 4301);
                // About 40% of cells (25% on the item) have no wisp.
                if (SkinNoise.unit(h) < (it ? 0.25f : 0.4f)) continue; // pas de follet ici
                float ph1 = SkinNoise.unit(SkinNoise.mix32(h + 1));
                float ph2 = SkinNoise.unit(SkinNoise.mix32(h + 2));
                // The top hash bit gives 0 or 1. Time enters every sine with an integer factor, so
                // the positions at t and t+1 match.
                int fx = 1 + (h >>> 31); // fréquence horizontale 1 ou 2
                // trajectoire lissée (tout multiple de 2π → wrap UV propre)
                float bx = (i + 0.5f) * CU, by = (j + 0.5f) * C;
                float ax = CU * (it ? 0.16f : 0.32f), ay = C * 0.22f;
                float px = bx + ax * (float) Math.sin(6.2831855f * (fx * t + ph1));
                float py = by + ay * (float) Math.sin(6.2831855f * (2f * t + ph2));
                float d = u - px, dy = v - py;
                float dd = d * d + dy * dy;
                float flick = 0.85f + 0.15f * (float) Math.cos(6.2831855f * (3f * t + ph1));
                best = Math.max(best, (float) Math.exp(-dd / (rad * rad)) * flick);
                // sillage : trajectoire discrète remontée dans le temps, segments entre
                // échantillons successifs = courbe continue qui suit le même chemin
                float qx = px, qy = py;
                for (int k = 1; k <= WISP_TRAIL; k++) {
                    float tk = t - k * WISP_DT;
                    float nx = bx + ax * (float) Math.sin(6.2831855f * (fx * tk + ph1));
                    // Earlier samples are shifted up by k*WISP_DT*P because the whole field
                    // scrolls by t*P, so the trail lands where the wisp actually was. With C=7,
                    // P=28, the 6th sample sits 5.04 higher.
                    float ny = by + ay * (float) Math.sin(6.2831855f * (2f * tk + ph2)) + k * WISP_DT * P;
                    float sd = segDist(u, v, qx, qy, nx, ny);
                    // k=1 gives 0.917 and k=6 gives 0.083.
                    float fade = 1f - (k - 0.5f) / WISP_TRAIL; // plus proche du follet = plus intense
                    float wdt = rad * (0.75f * fade + 0.2f);
                    trail = Math.max(trail, fade * SkinFamiliesD.bump(sd, wdt));
                    qx = nx; qy = ny;
                }
            }
        }
        // brume de fond montante
        float mist = SkinNoise.loopNoise(p.x * 0.14f, p.y * 0.14f + 3f, p.z * 0.14f, t, 1, 4302);
        int col = SkinNoise.lerpRgb(c[0], c[1], SkinNoise.clamp01(0.3f + mist * 1.4f) * 0.6f);
        float halo = SkinNoise.clamp01(best * 1.6f);
        col = SkinNoise.lerpRgb(col, c[2], Math.max(halo, trail * 0.8f));
        float core = SkinNoise.smoothstep(0.55f, 0.9f, best);
        col = SkinNoise.lerpRgb(col, c[3], core);
        o.rgb = col;
        o.glow = Math.max(halo * 0.9f, trail * 0.6f) + core * 0.1f + SkinNoise.clamp01(mist) * 0.08f;
        o.glowRgb = core > 0.3f ? SkinNoise.lerpRgb(c[4], c[3], core * 0.6f) : c[4];
    }

    // ----------------------------------------------------------------------
    // CRISTAUX — cristaux facettés qui poussent dans une roche fissurée
    // ----------------------------------------------------------------------

    private static void cristaux(SkinShader.Texel p, float t, int[] c, float param, SkinShader.Out o) {
        float S = 4.0f + 2.0f * param;
        if (item(p)) S *= 0.6f;
        SkinNoise.Cell cl = SkinNoise.cell(0);
        SkinNoise.voronoi2(SkinFamiliesD.fu(p) / S, SkinFamiliesD.fv(p) / S, 0.85f, 4401, cl);
        int h = cl.id;
        float startPhase = SkinNoise.unit(SkinNoise.mix32(h + 5));
        float grow = SkinNoise.wave01(t, 1, startPhase);      // croissance cyclique du cristal
        // The fill radius ranges over 0.5..0.98 of the crystal shape distance d.
        float g = 0.5f + 0.48f * grow;                        // rayon de remplissage en ratio de maille
        float ang = (SkinNoise.unit(SkinNoise.mix32(h + 6)) - 0.5f) * 1.4f; // orientation propre au cristal
        float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
        float qx = -cl.dx, qy = -cl.dy;                       // position relative au centre de la cellule
        float x = qx * ca - qy * sa, y = qx * sa + qy * ca;  // repère tourné du cristal
        float side = Math.abs(x) / 0.3f;                      // flancs verticaux
        float tip = (Math.abs(y) + Math.abs(x) * 0.8f) / 0.72f; // pointes haut/bas
        // d < 1 on the crystal outline. The tip term gives pointed ends above and below the flat
        // flanks.
        float d = Math.max(side, tip);
        if (d < g) {
            // angle d'éclairage propre à chaque facette
            int facet = (x > 0 ? 1 : 0) + (tip > side ? (y > 0 ? 2 : 4) : 0);
            float fa;
            switch (facet) {
                case 0:
                    fa = 3.1416f;
                    break;
                case 1:
                    fa = 0f;
                    break;
                case 2:
                    fa = 2.4f;
                    break;
                case 3:
                    fa = 0.75f;
                    break;
                case 4:
                    fa = -2.4f;
                    break;
                default:
                    fa = -0.75f;
                    break;
            }
            // The light makes one full turn per unit of t.
            float lit = 0.5f + 0.5f * (float) Math.cos(fa + ang - 6.2831855f * t); // lumière tournante sur les facettes
            int col = SkinNoise.lerpRgb(c[2], c[1], SkinNoise.smoothstep(0f, 0.55f, lit));
            col = SkinNoise.lerpRgb(col, c[3], SkinNoise.smoothstep(0.6f, 1f, lit));
            float rim = SkinNoise.smoothstep(g - 0.1f, g, d);  // liseré du front de remplissage
            col = SkinNoise.lerpRgb(col, c[3], rim * 0.5f);
            float glint = SkinNoise.smoothstep(0.9f, 1f, lit) * (0.4f + 0.6f * grow);
            o.rgb = col;
            o.glow = 0.12f + 0.25f * grow + glint * 0.6f + rim * 0.15f;
            o.glowRgb = glint > 0.2f ? SkinNoise.lerpRgb(c[4], c[3], 0.4f) : c[4];
        } else {
            int col = c[0];
            float n = SkinNoise.fbm3(p.x * 0.3f, p.y * 0.3f, p.z * 0.3f, 2, 4402); // mouchetis intérieur
            col = SkinNoise.scale(col, 0.85f + 0.3f * n);
            // Cracks sit along Voronoi borders.
            float crack = 1f - SkinNoise.smoothstep(0.02f, 0.07f, cl.border());
            col = SkinNoise.lerpRgb(col, SkinNoise.scale(c[0], 0.45f), crack);
            float near = SkinNoise.smoothstep(g + 0.35f, g, d); // lueur du cristal qui approche
            col = SkinNoise.lerpRgb(col, c[4], near * 0.22f * (0.5f + grow));
            o.rgb = col;
            o.glow = near * 0.18f * (0.4f + grow);
            o.glowRgb = c[4];
        }
    }

    // ----------------------------------------------------------------------
    // ÉCLIPSE — couronne solaire pulsante, rayons qui respirent, soleil noir
    // ----------------------------------------------------------------------

    private static void eclipse(SkinShader.Texel p, float t, int[] c, float param, SkinShader.Out o) {
        float ox, oy, R;
        boolean disc;
        switch (p.part) {
            case 5:
                ox = 1.5f;
                oy = -1.5f;
                R = 1.6f;
                disc = true;
                break; // item
            case 6:
                ox = 0f;
                oy = 6f;
                R = 1.4f;
                disc = true;
                break;
            case 7:
                ox = 0f;
                oy = -0.5f;
                R = 3.4f;
                disc = p.nz < -0.5f;
                break; // disque sur la face avant seulement
            default:
                ox = 0f;
                oy = 5f;
                R = 3.6f;
                disc = (p.part == 1) && (Math.abs(p.nz) > 0.5f);
                break;
        }
        float dx = p.x - ox, dy = p.y - oy;
        // On side faces of part 1, dx is pushed outward by |z|, so the corona reads as further out
        // there. At dx=0, signum adds nothing.
        if (p.part == 1 && Math.abs(p.nz) <= 0.5f) dx += Math.signum(dx) * Math.abs(p.z) * 0.6f; // prolonge la distance sur les côtés
        float r = (float) Math.sqrt(dx * dx + dy * dy);
        float th = (float) Math.atan2(dy, dx);
        float E = (item(p) ? 2.6f : 4.0f) + 4.0f * param;
        // rayons qui s'allongent/rétrécissent avec la respiration
        float rot = th - 6.2831855f * t;
        float rc = (float) Math.cos(rot), rs = (float) Math.sin(rot);
        // Noise is sampled on cos/sin of rot rather than on th, so it stays continuous across
        // atan2's jump at ±π.
        float nA = SkinNoise.noise3(rc * 1.7f + 4f, rs * 1.7f + 4f, r * 0.09f, 4501);
        // The integer factor 9 keeps the comb continuous across the same ±π seam.
        float comb = (float) Math.cos(9f * th + 6.2831855f * t);
        float rays = SkinNoise.clamp01(0.42f + nA * 1.5f + 0.22f * comb);
        // respiration lissée (la couronne gonfle et se dégonfle)
        float br = 0.5f + 0.5f * (float) Math.cos(rot + 1.3f);
        // perle orbitale
        float bx = r * (float) Math.cos(th) - R * (float) Math.cos(6.2831855f * t + 0.6f);
        float by = r * (float) Math.sin(th) - R * (float) Math.sin(6.2831855f * t + 0.6f);
        float bead = (float) Math.exp(-(bx * bx + by * by) / 0.7f);
        // Inside the disc the result is final: no stars or corona are drawn.
        if (disc && r < R) {
            int col = SkinNoise.lerpRgb(c[2], c[1], 0.1f * (1f - r / R));
            float rim = SkinNoise.smoothstep(R - 0.7f, R, r);
            col = SkinNoise.lerpRgb(col, c[3], rim * 0.8f);
            col = SkinNoise.lerpRgb(col, c[3], bead);
            o.rgb = col;
            o.glow = rim * 0.7f + bead;
            o.glowRgb = c[3];
            return;
        }
        // hors disque, la couronne part d'un rayon réduit
        float out = Math.max(0f, r - (disc ? R : R * 0.6f));
        float cor = (float) Math.exp(-out / (E * (0.35f + rays))) * (0.55f + 0.45f * rays) * (0.75f + 0.25f * br);
        // corps du soleil : base dégradée vers une teinte chaude derrière la couronne
        float inner = (float) Math.exp(-out / 0.9f);
        int cc = SkinNoise.lerpRgb(c[1], c[4], SkinNoise.clamp01(inner + cor * 0.35f));
        // nuit + étoiles scintillantes entre les rayons
        int col = c[0];
        float glow = 0f;
        int gc = c[4];
        if (cor < 0.25f) {
            float su = SkinFamiliesD.fu(p), sv = SkinFamiliesD.fv(p), cs = 1.5f;
            int sx = SkinNoise.floor(su / cs), sy = SkinNoise.floor(sv / cs);
            // Including p.part gives each part its own star field.
            int sh = SkinNoise.hash(sx, sy, p.part, 4502);
            // About one cell in ten gets a star, drawn within radius sqrt(0.07)≈0.26 of the cell.
            if (SkinNoise.unit(sh) > 0.9f) {
                float fx = su / cs - sx - 0.5f, fy = sv / cs - sy - 0.5f;
                if (fx * fx + fy * fy < 0.07f) {
                    // sh>>>30 is 0..3, giving 1 to 4 twinkle cycles per period.
                    float tw = SkinNoise.wave01(t, 1 + (sh >>> 30), SkinNoise.unit(SkinNoise.mix32(sh)));
                    // The (1 - cor*4) factor brings stars to zero exactly at the cor<0.25 cutoff,
                    // so they never pop.
                    col = SkinNoise.lerpRgb(col, c[3], (0.35f + 0.5f * tw) * (1f - cor * 4f));
                    glow = (0.15f + 0.45f * tw) * (1f - cor * 4f);
                    gc = c[3];
                }
            }
        }
        col = SkinNoise.lerpRgb(col, cc, SkinNoise.clamp01(cor * 1.2f));
        col = SkinNoise.lerpRgb(col, c[3], bead * 0.9f);
        // glow par dominante : le canal gagnant porte SA couleur
        float cg = SkinNoise.clamp01(cor * 1.1f);
        if (cg > glow) {
            glow = cg;
            gc = cc;
        }
        if (bead > 0.05f) {
            glow = Math.max(glow, bead);
            gc = c[3];
        }
        o.rgb = col;
        o.glow = glow;
        o.glowRgb = gc;
    }

    // ----------------------------------------------------------------------
    // RÉACTEUR — noyau pulsé + ondes concentriques + conduits d'énergie
    // ----------------------------------------------------------------------

    private static void reacteur(SkinShader.Texel p, float t, int[] c, float param, SkinShader.Out o) {
        float lam = 3.5f + 2.0f * param; // écart entre ondes
        float Rc = 2.3f;
        if (item(p)) {
            lam *= 0.7f;
            Rc = 1.5f;
        }
        float d = SkinFamiliesD.coreDist(p);
        // fract(2t) beats twice per unit of t. The first term decays after each beat and the steep
        // second term rises just before the next, so the flare peaks at the wrap without a jump.
        float flare = (float) Math.exp(-SkinNoise.fract(2f * t) * 6f) + (float) Math.exp(-(1f - SkinNoise.fract(2f * t)) * 30f);
        // The core returns early, with no waves, rings or conduits.
        if (d < Rc) {
            float k = 1f - d / Rc;
            int col = SkinNoise.lerpRgb(c[2], c[3], SkinNoise.smoothstep(0.2f, 0.8f, k) * (0.7f + 0.3f * flare));
            o.rgb = col;
            o.glow = 0.75f + 0.25f * flare;
            o.glowRgb = SkinNoise.lerpRgb(c[4], c[3], k * 0.6f);
            return;
        }
        float dr = d - Rc;
        // onde concentrique : front net + traîne exponentielle
        float g = SkinNoise.fract(2f * t - dr / (lam * 2.2f));
        // Fades the tail just before g wraps from 1 to 0, so the wave restarts without a hard
        // edge.
        float front = 1f - SkinNoise.smoothstep(0.92f, 1f, g);
        float pulse = (float) Math.exp(-g * 6f) * front;
        // dr=10 gives 0.625.
        float att = 1f / (1f + dr * 0.06f);
        // anneaux gravés dans le métal
        float rr = dr / lam;
        // Rings are suppressed within half a spacing of the core edge.
        float ring = SkinFamiliesD.bump(SkinNoise.fract(rr) - 0.5f, 0.17f) * (rr < 0.5f ? 0f : 1f);
        float halo = (float) Math.exp(-dr / 1.2f);
        // fond métal : plaques en quadrillage + sections marquées
        float u = SkinFamiliesD.fu(p), v = SkinFamiliesD.fv(p);
        int col = c[0];
        float gx = Math.abs(SkinNoise.fract(u / 5f) - 0.5f), gy = Math.abs(SkinNoise.fract(v / 5f) - 0.5f);
        // Darkens the seams of 5-unit plates, where gx or gy exceeds 0.46 of 0.5.
        if (Math.max(gx, gy) > 0.46f) col = SkinNoise.scale(col, 0.7f);
        float rivet = SkinFamiliesD.bump(gx - 0.36f, 0.06f) * SkinFamiliesD.bump(gy - 0.36f, 0.06f);
        col = SkinNoise.lerpRgb(col, c[1], rivet * 0.6f);
        // conduits vers le centre (centre différent pour l'item)
        float ax = p.x - (item(p) ? 1.5f : 0f), ay = p.y - (item(p) ? -1.5f : 4.5f);
        float th = (float) Math.atan2(ay, ax);
        // Distance to the nearest of 8 spokes: sector fraction times π/4 gives the angle in
        // radians, and times radius gives arc length. The radius is floored at 1 so spokes keep a
        // width near the centre.
        float cd = Math.abs(SkinNoise.fract(th * 8f / 6.2831855f + 0.0625f) - 0.5f)
                * (float) (Math.PI / 4.0) * Math.max(1f, (float) Math.sqrt(ax * ax + ay * ay));
        float conduit = SkinFamiliesD.bump(cd, 0.55f);
        float dash = SkinNoise.smoothstep(0.55f, 0.75f, SkinNoise.tri(dr / 2.4f - 3f * t)); // tirets animés le long du conduit
        col = SkinNoise.lerpRgb(col, SkinNoise.scale(c[0], 0.5f), conduit * 0.8f);
        float energy = conduit * dash * att; // énergie qui parcourt le conduit (s'éteint au loin)
        col = SkinNoise.lerpRgb(col, c[2], energy);
        col = SkinNoise.lerpRgb(col, c[1], ring);
        float lightRing = ring * (0.15f + 0.85f * pulse) * att; // l'anneau s'allume quand l'onde le frappe
        col = SkinNoise.lerpRgb(col, c[2], lightRing * 0.85f);
        col = SkinNoise.add(col, c[2], (pulse * 0.25f + halo * 0.4f) * att);
        o.rgb = col;
        // glow : maximum entre anneaux, conduits et halo de l'onde
        float glow = Math.max(Math.max(lightRing, energy * 0.8f), pulse * att * 0.35f + halo * 0.5f);
        o.glow = glow;
        o.glowRgb = c[4];
    }

    // ----------------------------------------------------------------------
    // GEMMES — encastrées sur les bords + une se met à scintiller brusquement
    // ----------------------------------------------------------------------

    private static void gemmes(SkinShader.Texel p, float t, int[] c, float param, SkinShader.Out o) {
        float W = 4.0f + 2.0f * param; // maille de sertissages (raccord horizontal et vertical pair/impair)
        boolean it = item(p);
        if (it) W = 2.9f;
        // Rows are 0.87W apart, and odd rows are offset by half a cell (line 331), giving a
        // staggered layout. Items are always offset by half.
        float H = W * 0.87f;
        float u = SkinFamiliesD.fu(p), v = SkinFamiliesD.fv(p);
        int j = SkinNoise.floor(v / H);
        float uo = it ? u + W * 0.5f : u + ((j & 1) == 0 ? 0f : W * 0.5f);
        int i = SkinNoise.floor(uo / W);
        float lx = uo - (i + 0.5f) * W, ly = v - (j + 0.5f) * H;
        int h = SkinNoise.hash(i, j, 4601);
        // With W=4, the gem reaches 1.24 and the setting 1.79, against a half-cell of 2 by 1.74.
        float rg = W * 0.31f; // gemme presque contiguë : la monture devient un fil fin
        // distance octogonale encastrée
        float ax = Math.abs(lx), ay = Math.abs(ly);
        float d8 = Math.max(Math.max(ax, ay), (ax + ay) * 0.75f);
        // reflet : bande diagonale balayant lentement le champ de gemmes
        float sweep = SkinNoise.smoothstep(0.88f, 1f, SkinNoise.tri((u + v * 0.6f) / 26f - t));
        int col;
        float glow;
        int gc = c[4];
        if (d8 < rg) {
            // About a quarter of the cells use c[3].
            int gem = SkinNoise.unit(SkinNoise.mix32(h + 1)) < 0.25f ? c[3] : c[2]; // type de gemme propre à la case
            float k = d8 / rg;
            if (k < 0.45f) {
                col = SkinNoise.lerpRgb(gem, 0xFFFFFF, 0.22f); // table centrale éclaircie
            } else {
                // facettage : secteurs angulaires inégaux (8) au lieu d'un dégradé mou
                float oct = (float) Math.atan2(ly, lx) / 6.2831855f * 8f;
                // floorMod folds atan2's negative sectors into 0..7, and +0.5 rounds to the
                // nearest sector.
                int sec = Math.floorMod(SkinNoise.floor(oct + 0.5f), 8);
                float sh = 0.55f + 0.45f * (float) Math.cos(sec * 6.2831855f / 8f + 2.3f);
                col = SkinNoise.scale(gem, 0.55f + 0.55f * sh);
            }
            col = SkinNoise.lerpRgb(col, c[4], sweep * 0.55f);
            glow = 0.2f + sweep * 0.6f;
            gc = SkinNoise.lerpRgb(gem, c[4], 0.3f + 0.5f * sweep); // teinte de la gemme mêlée au reflet
        } else if (d8 < rg + 0.55f) {
            col = SkinNoise.lerpRgb(c[0], 0xFFFFFF, 0.25f); // sertissure claire
            col = SkinNoise.lerpRgb(col, c[4], sweep * 0.5f);
            glow = sweep * 0.4f;
        } else {
            // pierre : granité vermiculé
            col = c[0];
            float sc = (float) Math.sin(u * 1.1f + 1.6f * (float) Math.sin(v * 0.9f));
            col = SkinNoise.lerpRgb(col, c[1], SkinFamiliesD.bump(sc, 0.28f) * 0.75f);
            col = SkinNoise.lerpRgb(col, SkinNoise.lerpRgb(c[0], c[4], 0.6f), sweep * 0.5f);
            glow = sweep * 0.3f;
        }
        // étincelle au sertissage : éclats brefs (onde à la puissance 6)
        int cyc = 1 + (int) (SkinNoise.unit(SkinNoise.mix32(h + 2)) * 2.99f);
        float tw = SkinNoise.wave01(t, cyc, SkinNoise.unit(SkinNoise.mix32(h + 3)));
        // The sixth power makes flashes brief. tw=0.5 gives 0.0156, under the 0.02 cutoff, so a
        // star shows only when tw is above about 0.52.
        tw = tw * tw * tw * tw * tw * tw;
        if (tw > 0.02f) {
            // The star is centred at (-0.3rg, -0.3rg) from the cell centre.
            float sx = lx + rg * 0.3f, sy = ly + rg * 0.3f; // étoile déportée du flanc de gemme
            float len = W * 0.42f * tw + 0.3f;
            float th = 0.22f; // épaisseur des branches de l'étoile
            float star = Math.max(SkinFamiliesD.bump(sx, th) * SkinNoise.clamp01(1f - Math.abs(sy) / len),
                    SkinFamiliesD.bump(sy, th) * SkinNoise.clamp01(1f - Math.abs(sx) / len));
            star *= tw;
            if (star > 0.02f) {
                col = SkinNoise.lerpRgb(col, c[4], SkinNoise.clamp01(star * 1.4f));
                // The star only takes over the glow when it beats the existing one.
                if (star > glow) {
                    glow = SkinNoise.clamp01(star * 1.3f);
                    gc = c[4];
                }
            }
        }
        o.rgb = col;
        o.glow = glow;
        o.glowRgb = gc;
    }
}
