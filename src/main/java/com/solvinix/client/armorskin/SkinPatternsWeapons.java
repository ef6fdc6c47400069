package com.solvinix.client.armorskin;

import java.util.Map;

/**
 * Shaders des designs d'armes. Certains calculent leur éclairage dans le motif lui-même
 * (bronze, cristal), d'autres ajoutent une lueur animée (foudre, sang, fusion, abysses,
 * spectre, celeste).
 */
final class SkinPatternsWeapons {

    /** 1/√2 : rotation de 45° des coordonnées sur les parties plates. */
    private static final float R2 = 0.7071067811865476f;
    private static final float SW = 1.5f, SH = 6f;

    private SkinPatternsWeapons() {}

    /**
     * Map.put replaces any shader already stored under the same name.
     */
    static void register(Map<String, SkinShader> m) {
        m.put("acier",    SkinPatternsWeapons::acier);
        m.put("bronze",   SkinPatternsWeapons::bronze);
        m.put("cristal",  SkinPatternsWeapons::cristal);
        m.put("ossements", SkinPatternsWeapons::ossements);
        m.put("foudre",   SkinPatternsWeapons::foudre);
        m.put("sang",     SkinPatternsWeapons::sang);
        m.put("fusion",   SkinPatternsWeapons::fusion);
        m.put("abysses",  SkinPatternsWeapons::abysses);
        m.put("spectre",  SkinPatternsWeapons::spectre);
        m.put("celeste",  SkinPatternsWeapons::celeste);
    }

    /** Partie plate (part 5). */
    private static boolean flat(SkinShader.Texel p) { return p.part == 5; }

    /** Coordonnées le long / en travers de l'arme : diagonales sur les parties plates,
     *  coordonnées de surface ailleurs. */
    static float along(SkinShader.Texel p) { return flat(p) ? (p.x - p.y) * R2 : -SkinPatterns.surfV(p); }
    /**
     * On flat parts both axes are rotated 45° by R2 = 1/√2, which keeps lengths: x = 2, y = 0
     * gives along ≈ 1.41 and across ≈ 1.41.
     */
    static float across(SkinShader.Texel p) { return flat(p) ? (p.x + p.y) * R2 : SkinPatterns.surfU(p); }

    /** Largeur de dispersion des éclairs du foudre selon la partie. */
    private static float spread(SkinShader.Texel p) {
        // Parts 5 and 6 keep bolts near the axis; other parts scatter their base offset up to ±5
        // or ±10.
        switch (p.part) {
            case 5: return 1.6f;
            case 6: return 1.5f;
            case 7: return 5f;
            default: return 10f;
        }
    }

    // ── Acier : plaque forgée froide, veines de battage ──────────────────────────────────
    private static void acier(SkinShader.Texel p, float t, SkinShader.Out o) {
        float a = along(p), c = across(p);
        float b1 = SkinNoise.noise3(c * 3, a * 0.1f, p.z * 0.5f, 3001);
        float b2 = SkinNoise.noise3(c * 6.5f + 3.1f, a * 0.25f, p.z, 3002);
        float streak = b1 * 0.65f + b2 * 0.45f;
        int col = SkinNoise.lerpRgb(0x5E656F, 0xA6AEB9, 0.5f + streak * 0.9f);
        // sh lies in [−1, 1]. It brightens above 0.45 and darkens below −0.55.
        float sh = (float) Math.sin(c * 1.15f + a * 0.1f + 1.2f * SkinNoise.noise3(a * 0.09f, c * 0.2f, p.z * 0.1f, 3003));
        col = SkinNoise.lerpRgb(col, 0xDCE7F4, SkinNoise.smoothstep(0.45f, 1f, sh) * 0.6f);
        col = SkinNoise.lerpRgb(col, 0x3E4652, SkinNoise.smoothstep(0.55f, 1f, -sh) * 0.35f);
        float sc = SkinNoise.noise3((a + c * 0.6f) * 0.9f, (c - a * 0.6f) * 0.08f, p.z * 0.3f, 3004);
        // Only a thin band around the zero crossing of the noise passes, which draws fine scratch
        // lines.
        if (Math.abs(sc) < 0.025f) col = SkinNoise.lerpRgb(col, 0xE8F0FA, 0.35f);
        o.rgb = col;
    }

    // ── Bronze : faces repliées vers la lumière, patine sur les arêtes et dans les creux ─
    private static void bronze(SkinShader.Texel p, float t, SkinShader.Out o) {
        SkinNoise.Cell cl = SkinNoise.cell(0);
        // Plaques : cellules de Voronoï.
        SkinNoise.voronoi2(SkinPatterns.surfU(p) * 0.75f, SkinPatterns.surfV(p) * 0.75f,
                0.9f, 3101, cl);
        // (0.6, 0.8) is a unit vector, so lit is the cell offset projected on a fixed light
        // direction, scaled by 1.6 and clamped to ±1.
        float lit = SkinNoise.clamp(-(cl.dx * 0.6f + cl.dy * 0.8f) * 1.6f, -1f, 1f);
        float tone = SkinNoise.fbm3(p.x * 0.2f, p.y * 0.2f, p.z * 0.2f, 3, 3102);
        int col = SkinNoise.lerpRgb(0x7E4A20, 0xC3843F, 0.5f + tone * 0.9f);
        col = SkinNoise.scale(col, 1f + 0.16f * lit);
        if (lit > 0.6f) col = SkinNoise.add(col, 0xF0B870, (lit - 0.6f) * 0.35f);
        // Joints sombres entre plaques.
        float crease = 1f - SkinNoise.smoothstep(0.02f, 0.09f, cl.border());
        col = SkinNoise.scale(col, 1f - 0.18f * crease);
        // Patine : bruit lisse, renforcée dans les joints et près des bords.
        float v = SkinNoise.fbm3(p.x * 0.26f + 5f, p.y * 0.26f, p.z * 0.26f, 3, 3103)
                + 0.2f * crease + (flat(p) ? 0.1f : 0.22f) * (1f - SkinNoise.smoothstep(0f, 1.1f, p.edge));
        float speck = SkinNoise.hash01(SkinNoise.floor(p.x * 3f), SkinNoise.floor(p.y * 3f),
                SkinNoise.floor(p.z * 3f), 3104);
        // Cells 1/3 unit wide whose hash is above 0.93, about 7 %, get extra patina.
        if (speck > 0.93f) v += 0.12f;
        float vm = SkinNoise.smoothstep(0.22f, 0.3f, v);
        // rim is the band of v from 0.13 to 0.22, just before the verdigris starts at 0.22, and it
        // darkens the edge of each patch.
        float rim = SkinNoise.smoothstep(0.13f, 0.22f, v) * (1f - vm);
        col = SkinNoise.lerpRgb(col, 0x5A5230, rim * 0.6f);
        int verd = SkinNoise.lerpRgb(0x3C8068, 0x86C9A8,
                0.5f + SkinNoise.noise3(p.x * 0.9f, p.y * 0.9f, p.z * 0.9f, 3105));
        o.rgb = SkinNoise.lerpRgb(col, verd, vm);
    }

    // ── Cristal : facettes aux arêtes vives, scintillements ──────────────────────────────
    private static void cristal(SkinShader.Texel p, float t, SkinShader.Out o) {
        SkinNoise.Cell cl = SkinNoise.cell(0);
        // Contour de chaque facette ondulé par un bruit lisse : de vrais polygones de cristal.
        float wq = SkinNoise.noise3(p.x * 0.4f, p.y * 0.4f, p.z * 0.4f, 3201) * 0.12f;
        SkinNoise.voronoi2(SkinPatterns.surfU(p) * 0.42f + wq, SkinPatterns.surfV(p) * 0.42f - wq,
                1f, 3202, cl);
        // The shade depends only on the cell id, so each facet is one flat tone.
        float fnx = SkinNoise.unit(cl.id) - 0.5f;
        float fny = SkinNoise.unit(SkinNoise.mix32(cl.id + 7)) - 0.5f;
        float lit = SkinNoise.clamp01(0.5f - fnx * 1.1f - fny * 1.3f);
        int col = (lit < 0.5f)
                ? SkinNoise.lerpRgb(0x2E1252, 0x7A3CB4, lit * 2f)
                : SkinNoise.lerpRgb(0x7A3CB4, 0xD6A6F4, (lit - 0.5f) * 2f);
        // Shifted bits of the same id pick the tint and the sparkle independently of the shade.
        if (SkinNoise.unit(cl.id >>> 5) < 0.3f) {
            col = SkinNoise.lerpRgb(col, SkinNoise.lerpRgb(0xB04C9C, 0xF4B6E2, lit), 0.55f);
        }
        col = SkinNoise.scale(col, 1f + 0.35f * (cl.dx * fnx + cl.dy * fny));
        // Arêtes : liseré clair, bordé d'un reflet sur les facettes éclairées ou d'une ombre ailleurs.
        float bd = cl.border();
        // A border distance under 0.045 is the bright edge; 0.045 to 0.085 is the reflection or
        // shadow band.
        if (bd < 0.045f) col = SkinNoise.lerpRgb(col, 0xFBEFFF, 0.85f);
        else if (bd < 0.085f) {
            col = (lit > 0.45f) ? SkinNoise.lerpRgb(col, 0xF0D8FF, 0.35f) : SkinNoise.scale(col, 0.75f);
        }
        // Scintillement : croix étoilée au centre de certaines facettes.
        if (SkinNoise.unit(cl.id >>> 11) > 0.8f) {
            // Dividing by 0.42 undoes the Voronoi input scale, putting the offsets back in surface
            // units.
            float gx = Math.abs(cl.dx) / 0.42f, gy = Math.abs(cl.dy) / 0.42f;
            float star = Math.max(1f - SkinNoise.smoothstep(0.1f, 0.3f, (float) Math.sqrt(gx * gx + gy * gy)),
                    Math.max(gx < 0.09f ? 1f - SkinNoise.smoothstep(0.1f, 0.65f, gy) : 0f,
                    gy < 0.09f ? 1f - SkinNoise.smoothstep(0.1f, 0.65f, gx) : 0f));
            col = SkinNoise.lerpRgb(col, 0xFFFFFF, star);
        }
        o.rgb = col;
    }

    // ── Ossements : os veinés, taches ocre, pores, rainures le long de l'arme ────────────
    private static void ossements(SkinShader.Texel p, float t, SkinShader.Out o) {
        float a = along(p), c = across(p);
        float n = SkinNoise.fbm3(p.x * 0.25f, p.y * 0.25f, p.z * 0.25f, 3, 3301);
        int col = SkinNoise.lerpRgb(0xCDBE98, 0xF1E8D0, 0.5f + n);
        float yel = SkinNoise.fbm3(p.x * 0.11f + 4f, p.y * 0.11f, p.z * 0.11f, 2, 3302);
        col = SkinNoise.lerpRgb(col, 0xB9A070, SkinNoise.smoothstep(0.05f, 0.4f, yel) * 0.55f);
        col = SkinNoise.scale(col, 0.95f + 0.07f * SkinNoise.noise3(c * 2.6f, a * 0.35f, p.z, 3303));
        // Pores : grille de pas 0.6, un disque dans ~20 % des cellules.
        int pi = SkinNoise.floor(p.x * 1.6667f), pj = SkinNoise.floor(p.y * 1.6667f),
            pk = SkinNoise.floor(p.z * 1.6667f);
        int ph = SkinNoise.hash(pi, pj, pk, 3304);
        if (SkinNoise.unit(ph) < 0.2f) {
            float dx = (p.x * 1.6667f - pi - 0.25f - 0.5f * SkinNoise.unit(SkinNoise.mix32(ph + 1))) * 0.6f;
            float dy = (p.y * 1.6667f - pj - 0.25f - 0.5f * SkinNoise.unit(SkinNoise.mix32(ph + 2))) * 0.6f;
            // The pore centre is at least 0.15 from the cell edge and its radius is √0.018 ≈
            // 0.134, so no pore is cut by a cell boundary.
            if (dx * dx + dy * dy < 0.018f) col = SkinNoise.lerpRgb(col, 0x8A7552, 0.7f);
        }
        // Rainures en chevrons le long de l'arme, ombrées sur leurs bords.
        float ac = Math.abs(c);
        float f = (a * 0.45f + ac * 0.55f) / 2.2f, fr = SkinNoise.fract(f);
        // 0.7106 is √(0.45² + 0.55²), the length of the gradient of 0.45a + 0.55|c|. Dividing by
        // it turns the band fraction into a true distance across the groove.
        float dch = Math.min(fr, 1f - fr) * 2.2f / 0.7106f;   // famille à pas 2.2, angle 45°
        float dot = Math.abs(fr - 0.5f) * 2.2f / 0.7106f;     // distance au milieu de chaque bande
        // Anneau autour de l'axe entre deux rainures.
        float dd = (float) Math.sqrt(dot * dot + ac * ac);
        float groove = Math.min(dch, Math.abs(dd - 0.38f));
        if (groove < 0.17f) col = SkinNoise.lerpRgb(0x4E3A26, 0x76603E, groove / 0.17f);
        else if (groove < 0.30f) col = SkinNoise.scale(col, 0.88f);
        o.rgb = col;
    }

    // ── Foudre : éclairs animés sur fond d'orage, halo bleu froid ────────────────────────
    // Décalage latéral du tracé : trois ondes lisses superposées.
    private static float boltOff(float a, float key, int seed) {
        return 1.5f * SkinNoise.noise3(a * 0.26f, key, 0.5f, seed)
                + 0.5f * SkinNoise.noise3(a * 1.05f, key, 1.5f, seed + 1)
                + 0.18f * SkinNoise.noise3(a * 3.1f, key, 2.5f, seed + 2);
    }

    private static void foudre(SkinShader.Texel p, float t, SkinShader.Out o) {
        float a0w = along(p), c0w = across(p);
        float a = a0w, c = c0w;   // surcharge par-branche pour les parties plates
        float cloud = SkinNoise.fbm3(p.x * 0.18f, p.y * 0.18f, p.z * 0.18f, 3, 3401);
        int col = SkinNoise.lerpRgb(0x1A202A, 0x3A4456, 0.5f + cloud);
        col = SkinNoise.scale(col, 0.95f + 0.1f * SkinNoise.noise3(c * 3f, a * 0.15f, p.z, 3402));
        float spread = spread(p);
        boolean fl = flat(p);
        float core = 0f, halo = 0f;
        for (int k = 0; k < 3; k++) {
            // Trois séries de 3, 4 et 5 frappes par cycle ; chaque frappe a sa propre position.
            int strikes = 3 + k;
            // ph advances `strikes` times per unit of t; its floor picks the strike and f is the
            // phase within it. Example: k = 1, t = 0.6 gives ph = 2.77, s = 2, f = 0.77. floorMod
            // keeps s in [0, strikes) even for negative t.
            float ph = t * strikes + k * 0.37f;
            int s = Math.floorMod(SkinNoise.floor(ph), strikes);
            float f = ph - SkinNoise.floor(ph);
            // Éclat bref : montée rapide, extinction douce, scintillement.
            float env = SkinNoise.smoothstep(0f, 0.05f, f) * (1f - SkinNoise.smoothstep(0.3f, 0.85f, f));
            // This factor lies between 0.4 and 1 and runs through nine flickers during one strike.
            env *= 0.7f + 0.3f * (float) Math.cos(6.2831855f * f * 9f);
            // Past f ≈ 0.85 env is 0. A skipped strike could have added at most 0.02 to core or
            // halo.
            if (env < 0.02f) continue;
            if (fl) {
                // Sur les parties plates, la deuxième série est tournée de 90°.
                a = (k == 1) ? c0w : a0w;
                c = (k == 1) ? -a0w : c0w;
            }
            int h = SkinNoise.hash(k, s, 3403);
            // Clé du bruit et décalage latéral propres à la frappe.
            float key = SkinNoise.unit(SkinNoise.mix32(h + 1)) * 40f;
            // base lies within ±spread, except for the rotated flat series, which uses its own
            // ±4.5.
            float base = (SkinNoise.unit(h) - 0.5f) * 2f * (fl && k == 1 ? 4.5f : spread);
            float off = base + boltOff(a, key, 3404);
            // Distance perpendiculaire au tracé, corrigée par sa pente le long de a.
            float slope = (boltOff(a + 0.1f, key, 3404) - boltOff(a - 0.1f, key, 3404)) * 5f;
            float d = Math.abs(c - off) / (float) Math.sqrt(1f + slope * slope);
            float cm = 1f - SkinNoise.smoothstep(0.1f, 0.22f, d);
            float hm = 1f - SkinNoise.smoothstep(0.2f, 1.1f, d);
            // Ramifications : sources sur la bande, rectilignes, direction aléatoire.
            for (int b = 0; b < 2; b++) {
                int hb = SkinNoise.mix32(h + 11 + b * 7);
                float a0 = (SkinNoise.unit(hb) - 0.5f) * (fl ? 9f : 24f);
                float len = 2.5f + 3.5f * SkinNoise.unit(SkinNoise.mix32(hb + 1));
                // u is the distance from the branch origin a0 along a, in a random direction. Only
                // 0..len is drawn.
                float u = (SkinNoise.unit(SkinNoise.mix32(hb + 2)) < 0.5f ? 1f : -1f) * (a - a0);
                if (u < 0f || u > len) continue;
                float sl = (SkinNoise.unit(SkinNoise.mix32(hb + 3)) < 0.5f ? -1f : 1f)
                        * (0.6f + 0.7f * SkinNoise.unit(SkinNoise.mix32(hb + 4)));
                // La ramification est rectiligne, mais pas rigide : son déplacement transversal
                // monte doucement depuis l'origine.
                float boff = base + boltOff(a0, key, 3404) + sl * u
                        + 0.35f * SkinNoise.noise3(a * 1.3f, key, 3.5f, 3405) * Math.min(1f, u);
                float bd = Math.abs(c - boff) / (float) Math.sqrt(1f + sl * sl);
                // Width tapers from 0.18 at the origin to 0.05 at the tip, and the halo below
                // fades to 0 at the tip as well.
                float w = 0.05f + 0.13f * (1f - u / len);
                cm = Math.max(cm, 1f - SkinNoise.smoothstep(w * 0.6f, w + 0.06f, bd));
                hm = Math.max(hm, (1f - SkinNoise.smoothstep(w, w + 0.7f, bd)) * (1f - u / len));
            }
            // Taking the max rather than the sum keeps overlapping strikes from going past 1.
            core = Math.max(core, cm * env);
            halo = Math.max(halo, hm * env);
        }
        // Halo bleu autour des éclairs.
        col = SkinNoise.add(col, 0x2C6CC8, halo * 0.55f);
        // Cœur presque blanc.
        col = SkinNoise.lerpRgb(col, 0xEAFDFF, core);
        o.rgb = col;
        o.glow = Math.max(core, halo * 0.55f);
        o.glowRgb = core > 0.35f ? 0xD8FAFF : 0x3CB4FF;
    }

    // ── Sang : coulées animées, taches et caillots ───────────────────────────────────────
    private static void sang(SkinShader.Texel p, float t, SkinShader.Out o) {
        float a = along(p), c = across(p);
        // Acier froid à peine teinté de rouge.
        float br = SkinNoise.noise3(c * 3f, a * 0.12f, p.z, 3501);
        int col = SkinNoise.lerpRgb(0x34373E, 0x646A74, 0.5f + br * 0.8f);
        float st = SkinNoise.fbm3(p.x * 0.22f, p.y * 0.22f, p.z * 0.22f, 3, 3502);
        col = SkinNoise.lerpRgb(col, 0x4A1216, SkinNoise.smoothstep(0.12f, 0.4f, st) * 0.8f);
        // Caillots : disques nets, sans transition avec l'acier.
        int bi = SkinNoise.floor(p.x / 1.2f), bj = SkinNoise.floor(p.y / 1.2f),
            bk = SkinNoise.floor(p.z / 1.2f);
        int bh = SkinNoise.hash(bi, bj, bk, 3506);
        if (SkinNoise.unit(bh) < 0.12f) {
            float dx = p.x - (bi + 0.3f + 0.4f * SkinNoise.unit(SkinNoise.mix32(bh + 1))) * 1.2f;
            float dy = p.y - (bj + 0.3f + 0.4f * SkinNoise.unit(SkinNoise.mix32(bh + 2))) * 1.2f;
            float d2 = dx * dx + dy * dy;
            // The clot radius is √0.06 ≈ 0.245, and its centre is at least 0.36 from the edge of
            // its 1.2 cell, so a clot never crosses into a neighbour and one cell lookup is
            // enough. The highlight is the part with d2 < 0.012 (radius ≈ 0.11) where dx and dy
            // are both negative.
            if (d2 < 0.06f) col = (d2 < 0.012f && dx < 0f && dy < 0f) ? 0xE05058 : 0x8A0C14;
        }
        // Coulées : une source possible par cellule de 1.5 × 6.
        float u = SkinPatterns.surfU(p), v = SkinPatterns.surfV(p);
        int i0 = SkinNoise.floor(u / 1.5f), j0 = SkinNoise.floor(v / 6f);
        float best = 0f, bestFresh = 0f, bestSpec = 0f, bestDry = 0f;
        // A source lies between v = 0.6 and v = 3 inside its 1.5 × 6 cell. Its run reaches at most
        // 6 further, plus a drop of about 0.8, so it can spill into the next cell down but never
        // the one above. Sideways spill is under 1.5, so only the row above (dj = -1) and one
        // column on each side need checking.
        for (int di = -1; di <= 1; di++) for (int dj = -1; dj <= 0; dj++) {
            int i = i0 + di, j = j0 + dj, h = SkinNoise.hash(i, j, 3503);
            // About a quarter of the cells (unit above 0.75) have no run.
            if (SkinNoise.unit(h) > 0.75f) continue;
            // Phase aléatoire, période 1.
            float life = SkinNoise.fract(t + SkinNoise.unit(SkinNoise.mix32(h + 1)));
            float ys = (j + 0.1f + 0.4f * SkinNoise.unit(SkinNoise.mix32(h + 2))) * 6f;
            float len = 2.5f + 3.5f * SkinNoise.unit(SkinNoise.mix32(h + 3));
            float g = SkinNoise.smoothstep(0f, 0.75f, life);
            // This is an ease-out: at g = 0.5 the run has already covered 0.75 of len.
            float run = len * (1f - (1f - g) * (1f - g));   // descente décélérante
            float yh = ys + run;
            // fade reaches 0 at life = 1, and the drop radius restarts from 0 at life = 0, so the
            // jump when life wraps cannot be seen.
            float fade = 1f - SkinNoise.smoothstep(0.78f, 1f, life);
            float xc = (i + 0.3f + 0.4f * SkinNoise.unit(SkinNoise.mix32(h + 4))) * 1.5f;
            float wob = SkinNoise.unit(SkinNoise.mix32(h + 5)) * 6.2831855f;
            float dx = u - xc - 0.18f * (float) Math.sin(v * 1.4f + wob), m = 0f, spec = 0f;
            if (v >= ys && v <= yh) {
                // At life = 0 run is 0 and only v == ys passes the test. The 0.01 floor keeps that
                // division finite.
                float k = (v - ys) / Math.max(run, 0.01f);
                // The trail width grows from 0.17 at the source to 0.30 at the head.
                float wt = 0.17f + 0.13f * k;
                m = 1f - SkinNoise.smoothstep(wt * 0.6f, wt, Math.abs(dx));
            }
            // Goutte en tête de la coulée, sur la même ondulation que la traînée.
            float rh = (0.36f + 0.3f * g) * SkinNoise.smoothstep(0f, 0.06f, life);
            float hx = u - xc - 0.18f * (float) Math.sin(yh * 1.4f + wob);
            // The 0.85 factor stretches the drop along v by about 1.18.
            float hy = (v - yh) * 0.85f, hd = (float) Math.sqrt(hx * hx + hy * hy);
            if (rh > 0.01f && hd < rh) {
                m = Math.max(m, 1f - SkinNoise.smoothstep(rh * 0.7f, rh, hd));
                // The highlight centre sits at (−0.35, −0.4) drop radii from the drop centre, with
                // a radius of √(1/6) ≈ 0.41 rh.
                float sx = hx / rh + 0.35f, sy = hy / rh + 0.4f;
                spec = SkinNoise.clamp01(1f - (sx * sx + sy * sy) * 6f);   // reflet sur la goutte
            }
            m *= fade;
            // The tint values come from whichever run covers the texel most; runs are not blended.
            if (m > best) {
                best = m;
                // Freshness counts fully inside the drop and at 45 % along the trail.
                bestFresh = (1f - SkinNoise.smoothstep(0.35f, 0.8f, life)) * (hd < rh ? 1f : 0.45f);
                bestSpec = spec * fade;
                bestDry = SkinNoise.smoothstep(0.55f, 1f, life);
            }
        }
        if (best > 0f) {
            int blood = SkinNoise.lerpRgb(0xB8121E, 0x5E080E, bestDry);
            blood = SkinNoise.add(blood, 0xFF8080, bestSpec * 0.7f);
            col = SkinNoise.lerpRgb(col, blood, best);
        }
        o.rgb = col;
        // Lueur des coulées fraîches et du reflet des gouttes.
        o.glow = best * bestFresh * 0.4f + bestSpec * 0.25f;
        o.glowRgb = 0xC8101E;
    }

    // ── Fusion : magma en mouvement sous une croûte fissurée ─────────────────────────────
    private static void fusion(SkinShader.Texel p, float t, SkinShader.Out o) {
        // Écoulement du magma, périodique en t.
        float wx = SkinNoise.loopNoise(p.x * 0.22f, p.y * 0.22f, p.z * 0.22f, t, 1, 3601);
        // In each PeriodicY call of this file, the t factor matches the argument after z (4 with
        // 4, 2 with 2). Change them together.
        float flow = SkinNoise.fbm3PeriodicY(p.x * 0.35f + wx * 0.45f, p.y * 0.25f - t * 4f,
                p.z * 0.35f, 4, 3, 3602);
        float heat = SkinNoise.clamp01(0.55f + flow * 1.5f);   // 1 = magma blanc
        int molten;
        // The three ramps meet on the same colours at 0.35 and 0.75, so the gradient over heat has
        // no jumps.
        if (heat < 0.35f) molten = SkinNoise.lerpRgb(0x8C1804, 0xF0560A, heat / 0.35f);
        else if (heat < 0.75f) molten = SkinNoise.lerpRgb(0xF0560A, 0xFFB43A, (heat - 0.35f) / 0.4f);
        else molten = SkinNoise.lerpRgb(0xFFB43A, 0xFFF6D8, (heat - 0.75f) / 0.25f);
        // Croûte refroidie au-dessus du magma, bords rougeoyants.
        float cr = SkinNoise.fbm3PeriodicY(p.x * 0.24f + 7f, p.y * 0.2f - t * 2f,
                p.z * 0.24f, 2, 2, 3603) + 0.08f * SkinNoise.noise3(p.x * 1.2f, p.y * 1.2f, p.z * 1.2f, 3604);
        float cm = SkinNoise.smoothstep(0.1f, 0.16f, cr);
        // rim is the band from 0.02 to 0.1 just before the crust starts at 0.1, and it is zeroed
        // under full crust.
        float rim = SkinNoise.smoothstep(0.02f, 0.1f, cr) * (1f - cm);
        float grit = SkinNoise.noise3(p.x * 1.4f, p.y * 1.4f, p.z * 1.4f, 3605);
        int crust = SkinNoise.lerpRgb(0x231816, 0x4A3226, 0.5f + grit);
        crust = SkinNoise.lerpRgb(crust, 0x6A2410, (1f - SkinNoise.smoothstep(0.16f, 0.3f, cr)) * 0.6f);
        int col = SkinNoise.lerpRgb(molten, crust, cm);
        col = SkinNoise.lerpRgb(col, 0xFF7A1A, rim * 0.6f);
        o.rgb = col;
        // Glow is 0 under full crust and at least 0.55 on open magma.
        o.glow = (1f - cm) * (0.55f + 0.45f * heat);
        // Lueur orangée sur les bords de la croûte, couleur du magma ailleurs.
        o.glowRgb = (rim > 0.3f) ? 0xFF6A10 : molten;
    }

    // ── Abysses : profondeurs sombres, veines luminescentes, points lumineux ─────────────
    private static void abysses(SkinShader.Texel p, float t, SkinShader.Out o) {
        float a = along(p);
        float depth = SkinNoise.fbm3(p.x * 0.12f, p.y * 0.12f, p.z * 0.12f, 3, 3701);
        int col = SkinNoise.lerpRgb(0x030C1C, 0x0B3644,
                SkinNoise.smoothstep(-0.35f, 0.5f, depth));
        float caus = SkinNoise.ridged3(p.x * 0.35f, p.y * 0.35f, p.z * 0.35f, 2, 3702);
        col = SkinNoise.add(col, 0x125A66, SkinNoise.smoothstep(0.6f, 0.9f, caus) * 0.35f);
        // Veines pulsant le long de l'arme.
        float glow = 0f;
        int gcol = 0x22E6F0;
        float vr = SkinNoise.ridged3(p.x * 0.26f + 3f, p.y * 0.26f, p.z * 0.26f, 2, 3703);
        float vein = SkinNoise.smoothstep(0.72f, 0.86f, vr);
        if (vein > 0f) {
            float w = SkinNoise.wave01(t, 2, -a / 11f + depth * 0.3f);
            // A fourth power narrows each pulse: a wave of 0.5 becomes 0.0625.
            w *= w; w *= w;   // impulsion plus courte
            // Veins never go fully dark, because of the 12 % floor.
            float g = vein * (0.12f + 0.88f * w);
            col = SkinNoise.lerpRgb(col, 0x1E8C96, vein * 0.5f);
            col = SkinNoise.lerpRgb(col, 0x9AFFF6, g * 0.6f);
            glow = g;
        }
        // Points lumineux : au plus un par cellule de 1.6.
        float su = SkinPatterns.surfU(p) / 1.6f, sv = SkinPatterns.surfV(p) / 1.6f;
        int si = SkinNoise.floor(su), sj = SkinNoise.floor(sv);
        int sh = SkinNoise.hash(si, sj, 3704);
        if (SkinNoise.unit(sh) < 0.3f) {
            float cx = si + 0.25f + 0.5f * SkinNoise.unit(SkinNoise.mix32(sh + 1));
            float cy = sj + 0.25f + 0.5f * SkinNoise.unit(SkinNoise.mix32(sh + 2));
            float dx = (su - cx) * 1.6f, dy = (sv - cy) * 1.6f;   // décalage dans la cellule
            float r = 0.18f + 0.18f * SkinNoise.unit(SkinNoise.mix32(sh + 3));
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            float dot = 1f - SkinNoise.smoothstep(r * 0.5f, r, d);
            float ring = (1f - SkinNoise.smoothstep(r, r + 0.35f, d)) * 0.35f;
            if (dot + ring > 0f) {
                float w = SkinNoise.wave01(t, 2, -a / 11f
                        + SkinNoise.unit(SkinNoise.mix32(sh + 4)) * 0.25f);
                w = w * w * w;
                // Deux teintes froides pour les points.
                int dc = SkinNoise.unit(SkinNoise.mix32(sh + 5)) < 0.5f ? 0x5CFFB0 : 0x38D8FF;
                float g = Math.max(dot, ring) * (0.25f + 0.75f * w);
                col = SkinNoise.lerpRgb(col, SkinNoise.lerpRgb(0x1E6A70, 0xE0FFF4, w), dot);
                // The glow colour follows whichever is brighter, the vein or the point.
                if (g > glow) { glow = g; gcol = dc; }
            }
        }
        o.rgb = col;
        o.glow = glow;
        o.glowRgb = gcol;
    }

    // ── Spectre : fumée ondulante, flammes spectrales, étincelles qui descendent ─────────
    private static void spectre(SkinShader.Texel p, float t, SkinShader.Out o) {
        float sw = SkinNoise.loopFbm(p.x * 0.2f, p.y * 0.2f, p.z * 0.2f, t, 1, 2, 3801);
        int col = SkinNoise.lerpRgb(0x6E7C92, 0xC6D4E6, 0.5f + sw * 0.9f);   // fumée ondulante
        col = SkinNoise.lerpRgb(col, 0xEAF4FF, (1f - SkinNoise.smoothstep(0f, 0.9f, p.edge)) * 0.35f);
        // Flammes montantes, plus claires au cœur.
        float fl = SkinNoise.fbm3PeriodicY(p.x * 0.5f, p.y * 0.25f + t * 4f, p.z * 0.5f, 4, 3, 3802);
        float pres = SkinNoise.noise3PeriodicY(p.x * 0.12f, p.y * 0.125f + t * 2f, p.z * 0.12f, 2, 3803);
        float fire = fl * 1.5f + pres * 0.5f + 0.05f;   // léger biais positif
        float mask = SkinNoise.smoothstep(0.02f, 0.2f, fire);
        float coreF = SkinNoise.smoothstep(0.2f, 0.45f, fire);
        int flame = SkinNoise.lerpRgb(
                SkinNoise.lerpRgb(0x1C64B4, 0x34E4F0, mask), 0xE6FFFF, coreF);
        float glow = 0.1f + 0.08f * sw + mask * (0.5f + 0.5f * coreF);
        int gcol = mask > 0.2f ? flame : 0x8CCCF0;
        // Étincelles qui descendent le long de l'arme.
        float eu = SkinPatterns.surfU(p) * 0.5f, ev = (SkinPatterns.surfV(p) + t * 16f) * 0.5f;
        int ei = SkinNoise.floor(eu), ej = SkinNoise.floor(ev);
        // ev advances 8 cells per unit of t (16 × 0.5), so taking the row index modulo 8 makes the
        // spark field repeat exactly when t advances by 1.
        int eh = SkinNoise.hash(ei, Math.floorMod(ej, 8), 3804);   // motif répété toutes les 8 cellules
        if (SkinNoise.unit(eh) < 0.14f) {
            // The t × 2 term gives two full sways per unit of t.
            float ex = ei + 0.5f + 0.3f * (float) Math.sin(6.2831855f * (t * 2f + SkinNoise.unit(SkinNoise.mix32(eh + 1))));
            float ey = ej + 0.5f;
            // The 0.7 on dy stretches sparks along the flow.
            float dx = (eu - ex) * 2f, dy = (ev - ey) * 2f * 0.7f;   // étiré selon le courant
            float e = 1f - SkinNoise.smoothstep(0.12f, 0.42f, (float) Math.sqrt(dx * dx + dy * dy));
            // A spark replaces the flame colour only where it is stronger than the flame mask.
            if (e > mask) { mask = e; flame = 0xDFFFFF; glow = Math.max(glow, e); gcol = 0xBFFCFF; }
        }
        o.rgb = SkinNoise.lerpRgb(col, flame, mask * 0.75f);
        o.glow = Math.min(1f, glow);   // bornée à 1
        o.glowRgb = gcol;
    }

    // ── Céleste : nacre irisée, filigrane gravé, étoiles tournantes ──────────────────────
    private static float filigree(float x, float y) {
        return (float) (Math.sin(1.15f * x + 1.4f * Math.sin(0.55f * y))
                * Math.cos(0.62f * y + 0.9f * Math.sin(0.9f * x)));
    }

    private static void celeste(SkinShader.Texel p, float t, SkinShader.Out o) {
        float a = along(p), c = across(p);
        float n = SkinNoise.fbm3(p.x * 0.2f, p.y * 0.2f, p.z * 0.2f, 3, 3901);
        float hue = 0.78f + 0.3f * n + 0.015f * (p.x + p.y);   // teinte nacrée variable
        int col = SkinNoise.hsv(hue, 0.14f + 0.08f * SkinNoise.tri(n * 4f), 0.97f + 0.03f * n);
        col = SkinNoise.lerpRgb(col, 0xFFFBF2, 0.3f);   // réchauffe vers le crème
        col = SkinNoise.scale(col, 0.97f + 0.04f * SkinNoise.tri(n * 9f + a * 0.2f));
        // Filigrane : distance approchée à la ligne de niveau zéro, avec ombre de gravure.
        float X = Math.abs(c), Y = a;
        float f = filigree(X, Y), E = 0.05f;
        // These are forward differences with step E.
        float gx = (filigree(X + E, Y) - f) / E, gy = (filigree(X, Y + E) - f) / E;
        // Dividing |f| by the gradient length estimates the distance to the zero line. The 0.35
        // floor stops the estimate from blowing up where the gradient nearly vanishes. Example: f
        // = 0.05 with gradient 1 gives wd = 0.05, inside the 0.17 line.
        float wd = Math.abs(f) / Math.max(0.35f, (float) Math.sqrt(gx * gx + gy * gy));
        float glow = 0f;
        int gcol = 0xFFE6A0;
        float WW = 0.17f;
        if (wd < WW) {
            col = SkinNoise.lerpRgb(0xFFE496, 0xB4862E, wd / WW);
            glow = (0.2f + 0.15f * SkinNoise.wave01(t, 1, -a / 16f)) * (1f - wd / WW);   // souffle doré
        } else if (wd < 0.31f) {
            col = SkinNoise.lerpRgb(col, 0xC8B28A, 0.45f);   // ombre de la gravure
        }
        // Étoiles tournantes : au plus une par cellule de 2.6.
        float su = SkinPatterns.surfU(p) / 2.6f, sv = SkinPatterns.surfV(p) / 2.6f;
        int i0 = SkinNoise.floor(su), j0 = SkinNoise.floor(sv);
        float star = 0f;
        // With the largest orbit, a star centre stays between 0.26 and 2.34 inside its 2.6 cell.
        // The cross arms reach up to 1.05 though, so the eight neighbouring cells are searched
        // too.
        for (int dj = -1; dj <= 1; dj++) for (int di = -1; di <= 1; di++) {
            int i = i0 + di, j = j0 + dj, h = SkinNoise.hash(i, j, 3902);
            if (SkinNoise.unit(h) > 0.5f) continue;
            // The direction reuses the low bit of the same hash that decides whether the star
            // exists.
            int dir = (h & 1) == 0 ? 1 : -1;
            // The orbit makes a whole number of turns per unit of t, so it loops with t.
            float ang = 6.2831855f * (dir * t + SkinNoise.unit(SkinNoise.mix32(h + 1)));
            float rad = 0.35f + 0.3f * SkinNoise.unit(SkinNoise.mix32(h + 2));             // rayon de l'orbite
            float cx = (i + 0.35f + 0.3f * SkinNoise.unit(SkinNoise.mix32(h + 3))) * 2.6f + rad * (float) Math.cos(ang);
            float cy = (j + 0.35f + 0.3f * SkinNoise.unit(SkinNoise.mix32(h + 4))) * 2.6f + rad * (float) Math.sin(ang);
            float dx = Math.abs(su * 2.6f - cx), dy = Math.abs(sv * 2.6f - cy);
            float tw = 0.45f + 0.55f * SkinNoise.wave01(t, 2, SkinNoise.unit(SkinNoise.mix32(h + 5)));
            float size = 0.7f + 0.35f * SkinNoise.unit(SkinNoise.mix32(h + 6));
            // The star is a round core fading between 0.14 and 0.3, plus two arms whose length
            // follows the twinkle.
            float s = Math.max(1f - SkinNoise.smoothstep(0.14f, 0.3f, (float) Math.sqrt(dx * dx + dy * dy)),
                    Math.max(dx < 0.1f ? 1f - SkinNoise.smoothstep(0.1f, size * tw, dy) : 0f,
                    dy < 0.1f ? 1f - SkinNoise.smoothstep(0.1f, size * tw, dx) : 0f));
            star = Math.max(star, s * tw);
        }
        if (star > 0f) {
            col = SkinNoise.lerpRgb(col, 0xFFFBEA, star);
            if (star > glow) { glow = star; gcol = 0xFFF4D2; }
        }
        o.rgb = col;
        o.glow = glow;
        o.glowRgb = gcol;
    }
}
