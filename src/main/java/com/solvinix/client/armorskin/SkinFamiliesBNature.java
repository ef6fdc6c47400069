package com.solvinix.client.armorskin;

import java.util.Map;

/**
 * Nature & object patterns.
 * <ul>
 *   <li>bois       — veines de bois tranché + nœud
 *   <li>granite    — moucheté (pierre)
 *   <li>leopard    — rosaces + taches satellites à plus petite échelle
 *   <li>zebre      — rayures d'onde
 *   <li>python     — écailles losangées
 *   <li>plumes     — plumes en écailles douces à rachis clair
 * </ul>
 */
final class SkinFamiliesBNature {

    private SkinFamiliesBNature() {}

    /**
     * Map.put replaces any earlier entry, so each key here overrides a family already registered
     * under the same name.
     */
    static void register(Map<String, SkinFamily> m) {
        m.put("bois",    SkinFamiliesBNature::bois);
        m.put("granite", SkinFamiliesBNature::granite);
        m.put("leopard", SkinFamiliesBNature::leopard);
        m.put("zebre",   SkinFamiliesBNature::zebre);
        m.put("python",  SkinFamiliesBNature::python);
        m.put("plumes",  SkinFamiliesBNature::plumes);
    }

    // =====================================================================
    // bois — planches de bois tranché
    //   {0 clair, 1 moyen, 2 sombre, 3 reflet}
    // =====================================================================
    private static void bois(SkinShader.Texel t, float tm, int[] c, float s, SkinShader.Out o) {
        float u = SkinFamiliesB.fu(t), v = SkinFamiliesB.fv(t);

        // planches alignées (fibres) sur l'axe v ; largeur de planche
        float width = 3.5F + 2.5F * s;
        // panneau d'item : décale les planches d'une demi-largeur
        if (t.part == 5) u += width * 0.5F;
        // Example with s = 0: width is 3.5, so u = 8 gives plank pl = 2 and pu = 1.0. When s = 1,
        // planks are 6.0 wide.
        int pl = SkinNoise.floor(u / width);
        float pu = u - pl * width;                 // 0..width dans la planche

        // chaque planche a son propre décalage de départ le long des fibres
        int h = SkinNoise.hash(pl, 2701);
        // Hashing on pl alone gives every texel of a plank the same offset, so the grain shifts
        // only at plank boundaries.
        float yOff = SkinNoise.unit(h) * 40.0F;

        // noeud = grand motif rare (≈30 % des cellules)
        SkinNoise.Cell kn = SkinNoise.cell(0);
        SkinNoise.voronoi2(u * 0.16F, (v + yOff) * 0.09F, 0.8F, 2702, kn);
        // The Voronoi offsets are divided by the same 0.16 and 0.09 scales used on the line above,
        // which brings kd back to u/v units. Both pairs of scales must change together.
        float kdx = kn.dx / 0.16F, kdy = kn.dy / 0.09F;
        float kd = (float) Math.sqrt(kdx * kdx + kdy * kdy);
        // mix32(id + 5) keeps the knot choice independent of other values drawn from the same cell
        // id.
        boolean knotCell = SkinNoise.unit(SkinNoise.mix32(kn.id + 5)) < 0.30F;
        // perturbation autour du nœud (les cernes s'y courbent)
        float knotSwirl = knotCell ? 2.6F / (1.0F + kd * kd * 0.22F) : 0.0F;

        // cernes : bande = fonction de u, modulée par une dérive verticale lente
        float drift = SkinNoise.fbm3(u * 0.12F, (v + yOff) * 0.035F, pl * 1.7F, 2, 2703);
        // The squared distance from the plank centre bends the rings outward toward both edges. At
        // pu = width / 2 this term is 0.
        float phase = (pu - width * 0.5F) * (pu - width * 0.5F) * 0.08F
                    + (v + yOff) * 0.06F + drift * 3.2F + knotSwirl;
        float band = SkinNoise.tri(phase * 1.6F);          // triangulaire 0..1 (cernes)
        float ringF = SkinNoise.smoothstep(0.62F, 0.92F, band); // arrondit chaque anneau
        // The blend factor stays between about 0.12 (band 0) and 0.86 (band ≥ 0.92), so the colour
        // never fully reaches c[0] or c[1].
        int col = SkinNoise.lerpRgb(c[0], c[1], ringF * 0.85F + 0.12F * (1.0F - band));

        // fibres très fines le long de v
        float grain = SkinNoise.noise3(u * 2.2F, v * 0.18F, pl * 3.3F, 2704);
        // This reuses h from the offset, so a plank's brightness follows its grain offset.
        col = SkinNoise.scale(col, (0.90F + 0.12F * SkinNoise.unit(h)) * (0.94F + 0.08F * grain));

        // nœud : anneaux concentriques en teinte c[2]
        if (knotCell && kd < 1.3F) {
            float kk = kd / 1.3F;
            int knotCol = SkinNoise.tri(kd * 1.4F) > 0.6F ? c[2] : SkinNoise.lerpRgb(c[2], c[1], 0.5F);
            // Full knot colour applies below kd ≈ 0.78 (kk 0.6) and fades out completely at kd =
            // 1.3.
            col = SkinNoise.lerpRgb(knotCol, col, SkinNoise.smoothstep(0.6F, 1.0F, kk));
        }
        // liserets sombres aux bords de planche (écart c[2])
        if (pu < 0.28F || pu > width - 0.18F) col = SkinNoise.scale(c[2], 0.75F);

        // reflet vernis grossier
        float gl = SkinNoise.smoothstep(0.25F, 0.6F,
                SkinNoise.noise3(t.x * 0.07F + t.y * 0.05F, t.y * 0.09F, t.z * 0.07F, 2705));
        // Gloss samples raw t coordinates, not u/v, so it ignores plank layout. Its weight ranges
        // from 0.04 to 0.26.
        o.rgb = SkinNoise.add(col, c[3], gl * 0.22F + 0.04F);
    }

    // =====================================================================
    // granite — moucheté de pierre
    //   {0 clair, 1 foncé, 2 quartz, 3 mica}
    // =====================================================================
    private static void granite(SkinShader.Texel t, float tm, int[] c, float s, SkinShader.Out o) {
        // cristaux = grosses cellules (échelle 3D réelle)
        float k = 1.0F / (0.6F + 0.5F * s);
        SkinNoise.Cell cr = SkinNoise.cell(0);
        // With s = 0, k ≈ 1.67. With s = 1, k ≈ 0.91, so larger s gives bigger crystals.
        SkinNoise.voronoi3(t.x * k, t.y * k, t.z * k, 1.0F, 2801, cr);
        float cid = SkinNoise.unit(cr.id);

        // répartition grossière des minéraux
        float region = SkinNoise.fbm3(t.x * 0.15F, t.y * 0.15F, t.z * 0.15F, 2, 2802);
        float darkTh = 0.13F + 0.3F * region;
        // teinte du fond d'un cristal : entre clair et demi-ton foncé
        float blob = SkinNoise.unit(SkinNoise.mix32(cr.id + 3));
        int base = SkinNoise.lerpRgb(c[0], SkinNoise.scale(c[0], 0.86F), blob);

        int col;
        // The thresholds add up: dark below darkTh, then quartz for the next 0.13, mica for the
        // next 0.09, and plain base above that. The branch order must stay as it is.
        if (cid < darkTh) col = SkinNoise.lerpRgb(base, SkinNoise.scale(c[1], 0.8F + 0.4F * SkinNoise.unit(cr.id2)), 0.85F);
        else if (cid < darkTh + 0.13F) col = SkinNoise.lerpRgb(base, c[2], 0.75F);
        else if (cid < darkTh + 0.22F) col = SkinNoise.lerpRgb(base, SkinNoise.scale(c[3], 0.85F + 0.25F * SkinNoise.unit(cr.id2)), 0.8F);
        else col = base;
        // marbrure grossière de luminosité
        float shade = SkinNoise.fbm3(t.x * 0.07F, t.y * 0.07F, t.z * 0.07F, 2, 2803);
        col = SkinNoise.scale(col, 0.93F + 0.14F * shade);
        // zone plus brillante diffuse
        float gl = SkinNoise.smoothstep(0.1F, 0.5F,
                SkinNoise.noise3(t.x * 0.05F + t.y * 0.04F, t.y * 0.05F, t.z * 0.05F, 2804));
        col = SkinNoise.add(col, 0xFFFFFF, gl * 0.10F);
        // paillettes rares : quelques pixels isolés éclaircis
        int sx = SkinNoise.floor(t.x * 3.0F), sy = SkinNoise.floor(t.y * 3.0F), sz = SkinNoise.floor(t.z * 3.0F);
        // Flecks sit on a 1/3-unit 3D grid and are added last, so shading never dims them.
        if (SkinNoise.hash01(sx, sy, sz, 2805) > 0.992F) col = SkinNoise.add(col, 0xFFFFFF, 0.5F);
        o.rgb = col;
    }

    // =====================================================================
    // leopard — rosaces + taches satellites
    //   {0 fond, 1 cœur, 2 anneau, 3 méplat clair}
    // =====================================================================
    private static void leopard(SkinShader.Texel t, float tm, int[] c, float s, SkinShader.Out o) {
        float u = SkinFamiliesB.fu(t), v = SkinFamiliesB.fv(t);
        // Spacing is 4.6 at s = 0 and 6.6 at s = 1.
        float center = 4.6F + 2.0F * s;            // espacement des rosaces (u,v)
        float k = 1.0F / center;

        // dérive douce des centres de taches (plus organique, moins en grille)
        float warp = SkinNoise.noise3(t.x * 0.25F, t.y * 0.25F, t.z * 0.25F, 2901) * 0.18F;
        SkinNoise.Cell rk = SkinNoise.cell(0);
        // The 1.1 factor on v squeezes rosettes along v. Adding warp on u and subtracting it on v
        // skews them diagonally.
        SkinNoise.voronoi2(u * k + warp, v * k * 1.1F - warp, 0.75F, 2902, rk);
        // rosace : bord déformé grâce à un bruit fonction de l'angle
        float ang = (float) Math.atan2(rk.dy, rk.dx);
        int ch = rk.id;
        // Feeding cos and sin of the angle keeps the outline continuous across the ±π seam of
        // atan2. The per-id offsets give each rosette its own shape.
        float angWob = SkinNoise.noise3((float) Math.cos(ang) * 1.2F + SkinNoise.unit(ch) * 9.0F,
                (float) Math.sin(ang) * 1.2F, SkinNoise.unit(SkinNoise.mix32(ch)) * 7.0F, 2903);
        float dist = rk.f1 * (1.0F + 0.22F * angWob);

        // fond + marbrure de méplats clairs
        float mott = SkinNoise.fbm3(t.x * 0.1F, t.y * 0.1F, t.z * 0.1F, 2, 2904);
        int col = SkinNoise.lerpRgb(c[0], c[3], SkinNoise.smoothstep(0.0F, 0.6F, mott));
        // légère fibre de pelage
        float fur = SkinNoise.noise3(t.x * 1.6F, t.y * 0.6F, t.z * 1.6F, 2905);
        col = SkinNoise.scale(col, 0.95F + 0.08F * fur);

        // rosace ouverte : cœur, anneau, brisures
        float rEdge = 0.15F, ringTop = 0.31F;
        // Distance bands are: below 0.15 core, below 0.31 ring, beyond that the satellite test.
        if (dist < rEdge) {
            col = SkinNoise.lerpRgb(col, c[1], 0.9F);                  // cœur
        } else if (dist < ringTop) {
            // 3-4 segments d'anneau
            float petals = 3.0F + (ch & 1);
            float wave = (float) Math.sin(ang * petals + SkinNoise.unit(SkinNoise.mix32(ch + 1)) * 6.2831855F);
            if (wave > -0.7F) col = c[2];                      // anneau
            else col = SkinNoise.lerpRgb(col, c[1], 0.4F);     // brisure de l'anneau
        } else {
            // petites taches satellites hors des rosaces
            SkinNoise.Cell sat = SkinNoise.cell(1);
            SkinNoise.voronoi2(u * k * 2.3F + 11.0F, v * k * 2.3F, 0.8F, 2906, sat);
            if (sat.f1 < 0.2F && SkinNoise.unit(sat.id) < 0.6F && rk.border() > 0.07F)
                col = c[2];
        }
        o.rgb = col;
    }

    // =====================================================================
    // zebre — rayures d'onde (3D) + reflet soyeux
    //   {0 blanc, 1 rayure, 2 ombre, 3 reflet}
    // =====================================================================
    private static void zebre(SkinShader.Texel t, float tm, int[] c, float s, SkinShader.Out o) {
        float stripe = 3.4F + 1.6F * s;
        boolean heldFlat = t.part == 5;            // panneau d'item
        // The item panel takes the along and across axes from fv and fu and passes 0 for z in
        // every noise call, so t.z has no effect there.
        float along = heldFlat ? SkinFamiliesB.fv(t) : t.y;      // axe le long duquel ondulent les rayures
        float across = heldFlat ? SkinFamiliesB.fu(t) : t.x;

        // ondulation des rayures par un bruit fractal
        float distort = SkinNoise.fbm3(across * 0.06F, along * 0.05F, (heldFlat ? 0.0F : t.z) * 0.06F,
                3, 3001) * 10.0F;
        // across * 0.35 tilts the stripes. One period spans stripe units along the axis, 3.4 at s
        // = 0.
        float ph = (along + distort + across * 0.35F) / stripe;
        float st = SkinNoise.tri(ph);              // 0..1, au-dessus du seuil = rayure

        // seuil bruité : les bords des rayures deviennent irréguliers
        float thr = 0.50F + 0.20F * SkinNoise.noise3(across * 0.13F, along * 0.10F,
                (heldFlat ? 0.0F : t.z) * 0.13F, 3002)
                       + 0.05F * SkinNoise.noise3(across * 1.4F, along * 1.4F, (heldFlat ? 0.0F : t.z) * 1.4F, 3003);
        float fur = SkinNoise.noise3(across * 1.8F, along * 0.5F, (heldFlat ? 0.0F : t.z) * 1.8F, 3004);

        int col;
        // Only the light branch gets the trough shadow and sheen; stripes get just the fur
        // scaling.
        if (st > thr) col = SkinNoise.scale(c[1], 0.95F + 0.10F * fur);     // rayure avec fibres
        else {
            col = c[0];
            if (st < 0.14F) col = SkinNoise.lerpRgb(col, c[2], 0.45F);      // ombre au creux de l'onde
            col = SkinNoise.scale(col, 0.95F + 0.07F * fur);
            col = SkinNoise.add(col, c[3],
                    SkinNoise.smoothstep(0.2F, 0.6F, SkinNoise.noise3(across * 0.15F, along * 0.08F,
                            (heldFlat ? 0.0F : t.z) * 0.15F, 3005)) * 0.12F);
        }
        o.rgb = col;
    }

    // =====================================================================
    // python — écailles losangées + taches foncées
    //   {0 clair, 1 brun, 2 sombre, 3 lisse clair, 4 point}
    // =====================================================================
    private static void python(SkinShader.Texel t, float tm, int[] c, float s, SkinShader.Out o) {
        float sc = 1.30F + 0.70F * s;              // taille des écailles
        float u = SkinFamiliesB.fu(t), v = SkinFamiliesB.fv(t);
        // axes en losange = deux familles de lignes obliques
        float A = (u + v * 0.8F) / sc;
        float B = (u - v * 0.8F) / sc;
        int ia = SkinNoise.floor(A), ib = SkinNoise.floor(B);
        // A and B are two oblique axes. Cell edges lie where either of them is an integer.
        float fa = A - ia, fb = B - ib;            // 0..1 dans la case losange
        // centre de la case en coords u/v
        float cu = ((ia + ib + 1.0F) * 0.5F) * sc;
        // This inverts A and B: A + B = 2u / sc and A − B = 1.6v / sc. Example: ia = 2, ib = 1, sc
        // = 1.3 gives cu = 2.6 and cv = 0.8125. The 0.8 here must match the one above.
        float cv = ((ia - ib) * 0.5F) * sc / 0.8F;

        // distance au bord du losange → ligne de pli
        float edge = Math.min(Math.min(fa, 1.0F - fa), Math.min(fb, 1.0F - fb));
        // grand motif de taches, déformé par un bruit lent
        float warp = SkinNoise.noise3(cu * 0.10F, cv * 0.10F, t.z * 0.10F + t.part * 3.1F, 3101) * 0.35F;
        SkinNoise.Cell bk = SkinNoise.cell(0);
        SkinNoise.voronoi2(cu * 0.13F + warp, cv * 0.085F - warp, 0.85F, 3102, bk);
        float blob = bk.f1;

        int col;
        if (blob < 0.27F) {
            col = c[1];                            // brun
            SkinNoise.Cell p = SkinNoise.cell(1);  // point rare au cœur de la tache
            SkinNoise.voronoi2(cu * 0.33F + 5.0F, cv * 0.33F, 0.8F, 3103, p);
            // blob < 0.2 keeps the dot well inside the brown area, away from the dark outline.
            if (p.f1 < 0.18F && SkinNoise.unit(p.id) < 0.5F && blob < 0.2F) col = c[4];
        } else if (blob < 0.36F) {
            col = c[2];                            // contour sombre net
        } else {
            col = c[0];                            // fond clair
            // pigmentation rare par écaille
            if (SkinNoise.hash01(ia, ib, 3104) > 0.93F) col = SkinNoise.lerpRgb(col, c[3], 0.45F);
        }
        // volume : dôme par écaille × variation par écaille
        float dome = 0.86F + 0.22F * ((fa + (1.0F - fb)) * 0.5F);
        col = SkinNoise.scale(col, dome * (0.95F + 0.10F * SkinNoise.unit(SkinNoise.hash(ia, ib, 3105))));
        // ligne de pli sombre au bord des losanges, plat clair juste à l'intérieur
        if (edge < 0.10F) col = SkinNoise.scale(col, 0.55F + 4.5F * edge);
        else if (fa > 0.55F && fb < 0.45F) col = SkinNoise.add(col, c[3], 0.07F);
        o.rgb = col;
    }

    // =====================================================================
    // plumes — champ de plumes en écailles douces, chacune = rachis clair
    //   au centre + barbes de part et d'autre.
    //   {0 base, 1 milieu, 2 pointe, 3 rachis, 4 ocelle}
    // =====================================================================
    private static void plumes(SkinShader.Texel t, float tm, int[] c, float s, SkinShader.Out o) {
        float u = SkinFamiliesB.fu(t), v = SkinFamiliesB.fv(t);
        float W = 4.0F + 1.6F * s;                 // largeur d'un rang de plumes
        float L = W * 1.7F;                        // longueur de la plume (le long de v)
        // With s = 0: W = 4.0, L = 6.8, row step and half-width 2.48, half-length 3.4.
        float sp = W * 0.62F;                      // pas entre rangs
        float rw = W * 0.62F, rl = L * 0.5F;       // demi-axes de la plume

        // rangs décalés d'un demi-pas (emboîtés)
        boolean found = false;
        float bx = 0, by = 0, ldx = 0, ldy = 0, br = 0;
        int bh = 0;
        int j0 = SkinNoise.floor((v - rl) / sp);
        int j1 = SkinNoise.floor((v + rl) / sp) + 1;
        // Once a row contains a hit, later rows are not scanned. Lower rows therefore sit on top,
        // and the nearest-rachis rule only picks within that row.
        for (int j = j0; j <= j1 && !found; j++) {
            // Odd rows shift by half a feather width so they interlock.
            float ox = ((j & 1) == 0) ? 0.0F : 0.5F;
            float cy = j * sp;
            int i0 = SkinNoise.floor(u / W - ox);
            for (int i = i0 - 1; i <= i0 + 1; i++) {
                int h = SkinNoise.hash(i, j, 3202);
                // The centre jitter is ±0.11 W.
                float cx = (i + ox + 0.5F + (SkinNoise.unit(h) - 0.5F) * 0.22F) * W;
                // plume légèrement inclinée → l'axe dépend de la position le long
                float ldu = v - cy - (SkinNoise.unit(SkinNoise.mix32(h)) - 0.5F) * sp * 0.4F; // le long
                // The across offset grows with ldu, which tilts the rachis with a slope of up to
                // ±0.175.
                float ldv = u - cx - ldu * (SkinNoise.unit(SkinNoise.mix32(h + 1)) - 0.5F) * 0.35F; // à travers
                float nu = ldu / rl;               // -1..1 le long du rachis
                if (nu < -1.0F || nu > 1.0F) continue;
                // plume effilée vers la pointe
                float taper = 1.0F - 0.55F * SkinNoise.clamp01(nu) * SkinNoise.clamp01(nu)
                                   + 0.10F * SkinNoise.clamp01(-nu);
                float cap = rw * taper;
                float nx = ldv / cap;              // -1..1 à travers les barbes
                float r = nx * nx + nu * nu;       // ellipse
                // garde la plume dont le rachis est le plus proche
                if (r < 1.0F && (!found || Math.abs(nx) < Math.abs(bx))) {
                    found = true;
                    bx = nx; by = nu; ldx = ldv; ldy = ldu; br = r;
                    bh = SkinNoise.hash(i, j, 3201);
                }
            }
        }
        // si rien n'a été trouvé, fond
        if (!found) { o.rgb = SkinNoise.scale(c[0], 0.5F); return; }

        // dégradé le long de la plume (base → pointe)
        float tt = (by + 1.0F) * 0.5F;
        int col = tt < 0.5F ? SkinNoise.lerpRgb(c[0], c[1], tt * 2.0F)
                             : SkinNoise.lerpRgb(c[1], c[2], (tt - 0.5F) * 2.0F);
        // bh uses a different seed from the jitter hash, so tone is independent of placement.
        float mott = SkinNoise.unit(bh);
        col = SkinNoise.scale(col, 0.90F + 0.18F * mott);

        // barbes : stries obliques en chevron (onde triangulaire)
        float barb = SkinNoise.tri((Math.abs(ldx) * 0.9F - ldy) / 0.65F);
        col = SkinNoise.scale(col, 0.86F + 0.20F * barb);

        // ocelle : tache elliptique vers la pointe
        float calRangeX = rw * 0.42F, calRangeY = 0.38F;
        float dxn = ldx / calRangeX, dyn = (by - calRangeY) / 0.26F;
        float dd = dxn * dxn + dyn * dyn;
        // The ocelle is centred at by = 0.38 with a solid core where dd < 0.45.
        if (dd < 1.0F) col = dd < 0.45F ? c[4] : SkinNoise.lerpRgb(c[4], c[2], 0.45F);
        // rachis central
        if (Math.abs(ldx) < 0.20F && by < 0.85F) col = SkinNoise.lerpRgb(col, c[3], 0.75F);

        // contour assombri vers le bord de chaque plume
        if (br > 0.80F) col = SkinNoise.scale(col, 0.55F + 0.45F * (1.0F - br) / 0.20F);
        o.rgb = col;
    }
}
