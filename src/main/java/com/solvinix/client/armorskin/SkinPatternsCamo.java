package com.solvinix.client.armorskin;

import java.util.Map;

/**
 * Les 6 motifs « Camouflage » : forêt, désert, urbain, neige, digital, tigre.
 */
final class SkinPatternsCamo {

    private SkinPatternsCamo() {
    }

    /**
     * Keys are the names patterns are looked up by. A key already present is replaced.
     */
    static void register(Map<String, SkinShader> shaders) {
        shaders.put("foret", SkinPatternsCamo::foret);
        shaders.put("desert", SkinPatternsCamo::desert);
        shaders.put("urbain", SkinPatternsCamo::urbain);
        shaders.put("neige", SkinPatternsCamo::neige);
        shaders.put("digital", SkinPatternsCamo::digital);
        shaders.put("tigre", SkinPatternsCamo::tigre);
    }

    /**
     * Grain : module la luminosité via un hash de cellule (1/3 d'unité),
     * autour de 1 ± amount.
     */
    static float grain(SkinShader.Texel p, float amount, int seed) {
        // Cells are a third of a unit on each axis. For h in [0, 1] the factor spans 1 - amount to
        // 1 + amount, e.g. 0.95..1.05 for 0.05.
        float h = SkinNoise.hash01(
                SkinNoise.floor(p.x * 3f), SkinNoise.floor(p.y * 3f),
                SkinNoise.floor(p.z * 3f), seed);
        return (1f - amount) + 2f * amount * h;
    }

    // ---------------------------------------------------------------------
    //  Motif : « foret » — taches organiques superposées.
    // ---------------------------------------------------------------------

    private static void foret(SkinShader.Texel p, float t, SkinShader.Out o) {
        float x = p.x * 0.12f;
        // The lower vertical frequency makes patches about 1.2 times taller than wide.
        float y = p.y * 0.10f;
        float z = p.z * 0.12f;
        // Domain warp : les taches prennent des contours organiques sans
        // cesser d'être continues.
        float wx = SkinNoise.noise3(x * 2.3f, y * 2.3f, z * 2.3f, 11) * 0.45f;
        // The 9.1 shift and a separate seed keep the two warp axes from moving together.
        float wy = SkinNoise.noise3(x * 2.3f + 9.1f, y * 2.3f, z * 2.3f, 12) * 0.45f;
        x += wx;
        y += wy;

        int c = 0x8C9A5A;    // fond : vert-jaune clair
        // Each later layer overwrites the earlier ones, so their order decides which colour lies
        // on top.
        if (SkinNoise.fbm3(x, y, z, 3, 101) > 0.04f) {
            c = 0x46663A;    // vert moyen
        }
        if (SkinNoise.fbm3(x + 5.3f, y - 2.1f, z, 3, 102) > 0.14f) {
            c = 0x7A5634;    // brun
        }
        if (SkinNoise.fbm3(x * 1.4f + 1.7f, y * 1.4f, z * 1.4f, 3, 103) > 0.26f) {
            c = 0x2E2E26;    // presque noir
        }
        o.rgb = SkinNoise.scale(c, grain(p, 0.05f, 7));
    }

    // ---------------------------------------------------------------------
    //  Motif : « desert » — dunes lentes + éclats secs, ténu grain de sable.
    // ---------------------------------------------------------------------

    private static void desert(SkinShader.Texel p, float t, SkinShader.Out o) {
        // Dunes très lentes (anisotropes : alignées horizontalement).
        float x = p.x * 0.085f;
        // The lower x and z frequency stretches dunes sideways, about 1.4 times their height.
        float y = p.y * 0.12f;
        float z = p.z * 0.085f;
        float w = SkinNoise.noise3(x * 2f, y * 2f, z * 2f, 21) * 0.4f;
        x += w;
        y -= w * 0.5f;

        int c = 0xDCC594;    // sable clair
        if (SkinNoise.fbm3(x, y, z, 3, 201) > 0.02f) {
            c = 0xC4955A;    // ocre
        }
        if (SkinNoise.fbm3(x + 4.1f, y * 1.2f, z, 3, 202) > 0.17f) {
            c = 0x9E7C5A;    // brun
        }
        // Éclats de caillou : valeurs isolées du bruit aigu.
        float chip = SkinNoise.noise3(p.x * 0.45f, p.y * 0.45f, p.z * 0.45f, 203);
        if (chip > 0.42f) {
            c = 0x6A513A;
        }
        o.rgb = SkinNoise.scale(c, grain(p, 0.04f, 8));
    }

    // ---------------------------------------------------------------------
    //  Motif : « urbain » — trois strates obliques, mouchetures.
    // ---------------------------------------------------------------------

    private static void urbain(SkinShader.Texel p, float t, SkinShader.Out o) {
        // Strates diagonales imbriquées (taches floues à dominante oblique).
        float x = (p.x + p.y * 0.5f) * 0.11f;
        float y = (p.y - p.x * 0.3f) * 0.16f;
        float z = (p.z + p.y * 0.5f) * 0.11f;
        float n1 = SkinNoise.fbm3(x, y, z, 2, 301);
        float n2 = SkinNoise.fbm3(x + 7.7f, y + 1.3f, z, 2, 302);
        float n3 = SkinNoise.fbm3(x * 1.6f, y * 1.6f, z * 1.6f + 3f, 2, 303);

        int c = 0xB9BAB7;    // fond gris clair
        if (n1 > 0.03f) {
            c = 0x878A8D;    // gris moyen
        }
        if (n2 > 0.15f) {
            c = 0x50545A;    // gris sombre
        }
        if (n3 > 0.3f) {
            c = 0x2E3034;    // anthracite
        }

        float speck = SkinNoise.hash01(
                SkinNoise.floor(p.x * 3f), SkinNoise.floor(p.y * 3f),
                SkinNoise.floor(p.z * 3f), 304);
        // Values above 0.94 darken to 0.82 and below 0.05 brighten to 1.1. The rest fall in
        // 0.96..1.02.
        float f = speck > 0.94f ? 0.82f : (speck < 0.05f ? 1.1f : 0.96f + 0.06f * speck);
        o.rgb = SkinNoise.scale(c, f);
    }

    // ---------------------------------------------------------------------
    //  Motif : « neige » — blanc cassé, ombres gris bleuté + fines veines.
    // ---------------------------------------------------------------------

    private static void neige(SkinShader.Texel p, float t, SkinShader.Out o) {
        float x = p.x * 0.11f;
        float y = p.y * 0.11f;
        float z = p.z * 0.11f;
        float w = SkinNoise.noise3(x * 2.5f, y * 2.5f, z * 2.5f, 41) * 0.4f;

        int c = 0xF0F1EC;    // blanc cassé
        float n1 = SkinNoise.fbm3(x + w, y - w, z, 3, 401);
        if (n1 > 0.06f) {
            c = 0xCDD5DB;    // ombre gris bleuté
        }
        if (SkinNoise.fbm3(x * 1.3f - 4f, y * 1.3f, z * 1.3f, 3, 404) > 0.24f) {
            c = 0xA3AFBA;    // gris bleu
        }
        // Fines veines sombres (bruit proche de zéro), limitées par un masque.
        float tw = SkinNoise.noise3(p.x * 0.35f, p.y * 0.12f, p.z * 0.35f, 402);
        float mask = SkinNoise.noise3(p.x * 0.09f, p.y * 0.09f, p.z * 0.09f, 403);
        if (Math.abs(tw) < 0.04f && mask > 0.30f) {
            c = 0x6E7A84;
        }
        o.rgb = SkinNoise.scale(c, grain(p, 0.025f, 9));
    }

    // ---------------------------------------------------------------------
    //  Motif : « digital » — ilots carrés nets à bords DURS, palette numérique.
    // ---------------------------------------------------------------------

    private static void digital(SkinShader.Texel p, float t, SkinShader.Out o) {
        // Quantification sur une grille d'une unité : centres de cellules.
        float qx = SkinNoise.floor(p.x + 0.001f) + 0.5f;
        float qy = SkinNoise.floor(p.y + 0.001f) + 0.5f;
        float qz = SkinNoise.floor(p.z + 0.001f) + 0.5f;
        float x = qx * 0.15f;
        float y = qy * 0.15f;
        float z = qz * 0.15f;

        // Seuils gigués PAR CELLULE : bords de masses nets (pixel art) sans
        // rien de géométrique.
        int ix = (int) (qx * 2f);
        int iy = (int) (qy * 2f);
        int iz = (int) (qz * 2f);
        // Jitter is ±0.08 for the first two thresholds and ±0.07 for the last.
        float j1 = (SkinNoise.hash01(ix, iy, iz, 501) - 0.5f) * 0.16f;
        float j2 = (SkinNoise.hash01(ix, iy, iz, 502) - 0.5f) * 0.16f;
        float j3 = (SkinNoise.hash01(ix, iy, iz, 503) - 0.5f) * 0.14f;

        int c = 0x9C9A6A;    // fond kaki
        if (SkinNoise.fbm3(x, y, z, 2, 510) + j1 > 0.02f) {
            c = 0x5E6E40;    // vert olive
        }
        if (SkinNoise.fbm3(x + 3.7f, y, z, 2, 511) + j2 > 0.14f) {
            c = 0x735B40;    // brun
        }
        if (SkinNoise.fbm3(x * 1.3f, y * 1.3f + 2f, z * 1.3f, 2, 512) + j3 > 0.24f) {
            c = 0x2F2F28;    // noir charbon
        }
        o.rgb = SkinNoise.scale(c, grain(p, 0.03f, 10));
    }

    // ---------------------------------------------------------------------
    //  Motif : « tigre » — rayures sinueuses ANISOTROPES, longues et denses.
    // ---------------------------------------------------------------------

    private static void tigre(SkinShader.Texel p, float t, SkinShader.Out o) {
        // Coordonnée diagonale (x + z) : les rayures sont ALLONGÉES
        // transversalement à cet axe, sinueuses grâce au warp.
        float u = p.x + p.z;
        float warp = SkinNoise.fbm3(p.x * 0.09f, p.y * 0.06f, p.z * 0.09f, 2, 601);
        float phase = u * 0.26f + p.y * 0.07f + warp * 2.2f;
        // d runs from 0 at a stripe's centre to 0.5 midway between stripes. Stripes repeat about
        // every 3.85 units of x + z.
        float d = Math.abs(SkinNoise.fract(phase) - 0.5f);     // 0 au cœur de la rayure

        // Largeur variable selon un bruit lent.
        float width = 0.07f + 0.22f * SkinNoise.smoothstep(
                -0.25f, 0.35f, SkinNoise.noise3(p.x * 0.10f, p.y * 0.16f, p.z * 0.10f, 602));
        float fur = SkinNoise.fbm3(p.x * 0.2f, p.y * 0.2f, p.z * 0.2f, 2, 603);
        int c = SkinNoise.lerpRgb(0xE07E22, 0xF4A84E, 0.5f + fur);      // pelage orange
        if (d < width) {
            c = 0x251710;    // rayure
        }
        o.rgb = SkinNoise.scale(c, grain(p, 0.04f, 11));
    }
}
