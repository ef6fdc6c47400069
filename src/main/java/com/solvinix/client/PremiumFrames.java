package com.solvinix.client;

import com.solvinix.data.PremiumCards;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Bordures animées des cadres premium. Chaque cadre dessine ses propres anneaux,
 * puis anime sa matière le long du périmètre, pixel par pixel avec {@code fill}.
 * Le temps vient de {@link ProfileWallpapers#now()}.
 */
public final class PremiumFrames {

    private static final double TAU = Math.PI * 2;

    private PremiumFrames() {}

    /** Dessine le cadre animé du style demandé. {@code false} si le style est inconnu. */
    public static boolean draw(GuiGraphics g, String style, int x, int y, int w, int h, int accent) {
        if (style == null || !PremiumCards.isPremiumFrame(style)) return false;
        float t = ProfileWallpapers.now();

        // Filet d'accent en haut du cadre, commun à tous les styles
        if (!accentBar(g, x + 3, y + 3, x + w - 3, accent)) g.fill(x + 3, y + 3, x + w - 3, y + 5, accent);

        switch (style) {
            case "sertie_amethyste" -> amethyst(g, x, y, w, h, t);
            case "filigrane_or" -> filigree(g, x, y, w, h, t);
            case "rouages" -> gears(g, x, y, w, h, t);
            case "netherite" -> netherite(g, x, y, w, h, t);
            case "prismarine" -> prismarine(g, x, y, w, h, t);
            case "purpur" -> purpur(g, x, y, w, h, t);
            case "vitrail" -> stainedGlass(g, x, y, w, h, t);
            case "diamant" -> diamond(g, x, y, w, h, t);
            default -> { return false; }
        }
        return true;
    }

    // ---------------------------------------------------------------- utilitaires

    /** Mélange deux RGB (opaque). */
    static int mix(int a, int b, float k) {
        // k is clamped, so any ratio is accepted. Input alpha bits are ignored and the result is
        // always opaque. mix(0x000000, 0xFFFFFF, 0.5f) gives 0xFF808080.
        k = Math.max(0f, Math.min(1f, k));
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = Math.round(ar + (br - ar) * k), gg = Math.round(ag + (bg - ag) * k),
            bl = Math.round(ab + (bb - ab) * k);
        return 0xFF000000 | (r << 16) | (gg << 8) | bl;
    }

    /** RGB + alpha 0..1 → ARGB. */
    private static int alpha(int rgb, float a) {
        // Truncated, then clamped to 0..255. For example, a = 0.55 gives alpha 140.
        return (Math.max(0, Math.min(255, (int) (a * 255))) << 24) | (rgb & 0xFFFFFF);
    }

    /** Aléa déterministe stable 0..1 (pas de état global, réentrant en rendu). */
    private static float rnd(int i, int salt) {
        // Stateless hash, so the same (i, salt) always yields the same value in any frame. Only
        // the low 24 bits are kept, giving a result in [0, 1).
        long h = i * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 31;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 29;
        return (h & 0xFFFFFFL) / (float) (1 << 24);
    }

    // ---------------------------------------------------------------- géométrie

    /** Anneau rectangulaire { x+i, y+i, x+w-i, y+h-i }. */
    private static void ring(GuiGraphics g, int x, int y, int w, int h, int i, int c) {
        Hud.frame(g, x + i, y + i, x + w - i, y + h - i, c);
    }

    /** Anneau biseauté (lumière en haut-gauche, ombre en bas-droite) = matière en relief. */
    private static void bevelRing(GuiGraphics g, int x, int y, int w, int h, int i, int hi, int lo) {
        int x1 = x + i, y1 = y + i, x2 = x + w - i, y2 = y + h - i;
        g.fill(x1, y1, x2, y1 + 1, hi);
        g.fill(x1, y1, x1 + 1, y2, hi);
        // The shadow starts one pixel in, so it does not overwrite the light corner pixels.
        g.fill(x1 + 1, y2 - 1, x2, y2, lo);
        g.fill(x2 - 1, y1 + 1, x2, y2, lo);
    }

    /** Périmètre de l'anneau {x,y,w,h}, en pixels (départ coin haut-gauche, sens horaire). */
    private static int perimeter(int w, int h) {
        return 2 * (w + h);
    }

    /** Pixel k du périmètre, décalé de {@code out} px vers l'intérieur. */
    private static int[] at(int x, int y, int w, int h, int k, int out) {
        // floorMod keeps negative or overshooting indices on the ring, so travel can pass pos + d
        // with d < 0. With w=100, h=40 the perimeter is 280 and k=-1 maps to 279, the last pixel
        // of the left side, just below the top-left corner.
        k = Math.floorMod(k, perimeter(w, h));
        // Sides run top, right, bottom, left, clockwise. Here out shifts the top row down; on the
        // other sides it shifts toward the inside of the frame.
        if (k < w) return new int[]{x + k, y + out};
        k -= w;
        if (k < h) return new int[]{x + w - 1 - out, y + k};
        k -= h;
        if (k < w) return new int[]{x + w - 1 - k, y + h - 1 - out};
        k -= w;
        return new int[]{x + out, y + h - 1 - k};
    }

    private static void dot(GuiGraphics g, int[] p, int c) {
        g.fill(p[0], p[1], p[0] + 1, p[1] + 1, c);
    }

    /** Étincelle/point lumineux se déplaçant le long du périmètre (gabarit partagé). */
    private static void travel(GuiGraphics g, int x, int y, int w, int h, float pos, int len,
            int rgb, float amax, int bands) {
        for (int d = -len; d <= len; d++) {
            // Quadratic falloff: 1 at the centre, 1/(len+1) at the tips. Pixels below 0.04 are
            // skipped.
            float f = 1f - Math.abs(d) / (float) (len + 1);
            float a = amax * f * f;
            if (a < 0.04f) continue;
            for (int b = 0; b < bands; b++) {
                // Row 1 (the middle row) gets full strength, the other rows 60%.
                dot(g, at(x, y, w, h, Math.round(pos) + d, b), alpha(rgb, a * (b == 1 ? 1f : 0.6f)));
            }
        }
    }

    /** Gemme en losange de rayon {@code r}, facettée : arête sombre, haut-gauche clair, bas-droite ombré. */
    private static void gem(GuiGraphics g, int cx, int cy, int r, int out, int light, int mid, int dark,
            float glint) {
        for (int dy = -r; dy <= r; dy++) {
            int half = r - Math.abs(dy);
            for (int dx = -half; dx <= half; dx++) {
                // The outline is where the diamond's width ends or on the top and bottom tips.
                // Inside, the diagonal dx + dy splits light from dark.
                int c = (Math.abs(dx) == half || Math.abs(dy) == r) ? out
                        : (dx + dy < 0 ? light : (dx + dy > 0 ? dark : mid));
                g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, c);
            }
        }
        // With r = 1 there is no interior pixel to hold the highlight, so the small gems have no
        // glint.
        if (r >= 2) { // reflet vif : point blanc haut-gauche qui clignote
            g.fill(cx - 1, cy - 1, cx, cy, alpha(0xFFFFFF, 0.55f + 0.45f * glint));
        }
    }

    private static int[][] corners(int x, int y, int w, int h, int s) {
        // The order is top-left, top-right, bottom-left, bottom-right. gears and purpur rely on
        // the index for direction and motion.
        return new int[][]{{x, y}, {x + w - s, y}, {x, y + h - s}, {x + w - s, y + h - s}};
    }

    // ---------------------------------------------------------------- sertie_amethyste

    private static void amethyst(GuiGraphics g, int x, int y, int w, int h, float t) {
        int V = 0xFF2A1A08, V2 = 0xFF6E4E18, V3 = 0xFFA87A2A, L2 = 0xFFE8C068;
        // Base sombre encadrée d'un filet biseauté
        ring(g, x, y, w, h, 0, V);
        bevelRing(g, x, y, w, h, 1, L2, V3);
        ring(g, x, y, w, h, 2, V2);

        // Éclat courant le long du cadre
        float pos = (t / 7f % 1f) * perimeter(w, h);
        travel(g, x, y, w, h, pos, 22, 0xFFF4D8, 0.85f, 3);

        // Sertissage : 4 coins + 4 milieux de côté, gemme vive qui pulse
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * TAU / 2.8);
        for (int[] c : corners(x, y, w, h, 7)) {
            g.fill(c[0], c[1], c[0] + 7, c[1] + 7, V);
            gem(g, c[0] + 3, c[1] + 3, 3, 0xFF3A1E5A, 0xFFE0B8FF, 0xFFB070F0, 0xFF6A3AB0, pulse);
        }
        int[][] mids = {{x + w / 2, y + 1}, {x + w / 2, y + h - 2}, {x + 1, y + h / 2}, {x + w - 2, y + h / 2}};
        for (int[] m : mids) {
            gem(g, m[0], m[1], 1, 0xFF3A1E5A, 0xFFE0B8FF, 0xFFB070F0, 0xFF6A3AB0, pulse);
        }
    }

    // ---------------------------------------------------------------- filigrane_or

    private static void filigree(GuiGraphics g, int x, int y, int w, int h, float t) {
        int O = 0xFF3A2A08, O2 = 0xFF9A7020, O3 = 0xFFC8962A, C = 0xFFF0C858, H = 0xFFFFF4C8;
        ring(g, x, y, w, h, 0, O);
        bevelRing(g, x, y, w, h, 1, C, O3);
        ring(g, x, y, w, h, 2, O2);

        // Cordon pointillé sur la rangée médiane
        int per = perimeter(w, h);
        for (int k = 0; k < per; k += 4) {
            dot(g, at(x, y, w, h, k, 1), 0xFF8A6418);
        }

        // Perles et brillants alternés sur les rangées extérieure et intérieure
        for (int k = 2; k < per; k += 8) {
            dot(g, at(x, y, w, h, k, 0), O3);
            dot(g, at(x, y, w, h, k, 2), 0xFFE0B040);
        }

        // Brillant : une lueur parcourt le cadre en diagonale d'un coin à l'autre
        float sweep = (t % 5f) / 5f * (w + h + 80) - 40f;
        for (int k = 0; k < per; k++) {
            int[] p = at(x, y, w, h, k, 1);
            float proj = (p[0] - x) + (p[1] - y);
            float d = Math.abs(proj - sweep);
            if (d < 7f) {
                for (int b = 0; b < 3; b++) {
                    dot(g, at(x, y, w, h, k, b), alpha(0xFFF4C8, 0.8f * (1f - d / 7f)));
                }
            }
        }

        // Fleurons aux coins : losange doré cerné d'or
        String[] fleur = {
                "..o..",
                ".oGo.",
                "oGWGo",
                ".oGo.",
                "o.o.o"
        };
        for (int[] c : corners(x, y, w, h, 7)) {
            g.fill(c[0], c[1], c[0] + 7, c[1] + 7, O);
            for (int r = 0; r < 5; r++) {
                for (int i = 0; i < 5; i++) {
                    char ch = fleur[r].charAt(i);
                    if (ch == '.') continue;
                    int col = ch == 'o' ? O3 : (ch == 'G' ? C : H);
                    g.fill(c[0] + 1 + i, c[1] + 1 + r, c[0] + 2 + i, c[1] + 2 + r, col);
                }
            }
        }
    }

    // ---------------------------------------------------------------- rouages

    private static void gears(GuiGraphics g, int x, int y, int w, int h, float t) {
        int S = 0xFF2E2414, S2 = 0xFFA8822A, S3 = 0xFFE0B860, P = 0xFF9A5430;
        ring(g, x, y, w, h, 0, S);
        bevelRing(g, x, y, w, h, 1, S3, S2);
        ring(g, x, y, w, h, 2, P);

        // Crémaillère : dents ponctuées tous les 14 px
        int per = perimeter(w, h);
        for (int k = 10; k < per; k += 14) {
            int[] tooth = at(x, y, w, h, k, 1);
            g.fill(tooth[0], tooth[1], tooth[0] + 1, tooth[1] + 1, 0xFF5A4418);
        }

        // Ligne d'entraînement en bas : tirets qui courent vers la droite
        int off = (int) Math.floor(t * 6f);
        for (int xx = x + 9; xx < x + w - 9; xx++) {
            // off grows by 6 per unit of time, so a 2-on, 2-off pattern slides right.
            if (Math.floorMod(xx - x - off, 4) < 2) {
                g.fill(xx, y + h - 1, xx + 1, y + h - 0, 0xFF4A3A20);
            }
        }

        // Engrenages aux 4 coins, même vitesse, sens alternés
        float spin = t * 1.4f;
        int[][] cs = corners(x, y, w, h, 9);
        for (int i = 0; i < 4; i++) {
            // Corners come back as top-left, top-right, bottom-left, bottom-right. Indices 0 and 3
            // (one diagonal) share a direction, so neighbouring gears turn opposite ways.
            cog(g, cs[i][0], cs[i][1], i % 3 == 0 ? spin : -spin);
        }
    }

    /** Engrenage pixel 9×9, 8 dents, moyeu marqué ; tourne d'{@code ang} radians. */
    private static void cog(GuiGraphics g, int x, int y, float ang) {
        final int S = 9, C = S / 2;
        for (int py = 0; py < S; py++) {
            for (int px = 0; px < S; px++) {
                double dx = px - C, dy = py - C;
                double d = Math.hypot(dx, dy);
                double a = Math.atan2(dy, dx) - ang;
                double phase = (a / TAU * 8);            // 8 dents
                // 8 teeth, each covering half of its angular step. Subtracting ang rotates the
                // pattern.
                boolean tooth = (phase - Math.floor(phase)) < 0.5;
                int c;
                if (d <= 1.2) c = 0xFF3A2A14;            // alésage
                else if (d <= 1.9) c = 0xFFA8822A;
                else if (d <= 3.2) c = (dx + dy) < 0 ? 0xFFF0C868 : 0xFFD0A040;
                else if (d <= 4.4 && tooth) c = (dx + dy) < 0 ? 0xFFE0B050 : 0xFFA8822A;
                else continue;
                g.fill(x + px, y + py, x + px + 1, y + py + 1, c);
            }
        }
    }

    // ---------------------------------------------------------------- netherite

    private static void netherite(GuiGraphics g, int x, int y, int w, int h, float t) {
        int D = 0xFF141012, D2 = 0xFF3A3538, D3 = 0xFF5A5458, O = 0xFF9A7428, L2 = 0xFFFFB050;
        ring(g, x, y, w, h, 0, D);
        bevelRing(g, x, y, w, h, 1, D3, D2);
        ring(g, x, y, w, h, 2, O);

        // Plaques forgées : creux ponctués tous les 6 px
        int per = perimeter(w, h);
        for (int k = 3; k < per; k += 6) {
            dot(g, at(x, y, w, h, k, 1), 0xFF2A2528);
        }

        // Lave qui s'enroule sur le périmètre : la lueur court dans la rangée intérieure
        for (int k = 0; k < per; k++) {
            // Wavelength of 260 px. Only wave ≥ 0.75 is lit, about 23% of each wave, and g2
            // rescales that part to 0..1.
            float wave = (float) Math.sin(TAU * (k / 260.0 - t / 11.0));
            if (wave < 0.75f) continue;
            float g2 = (wave - 0.75f) / 0.25f;
            dot(g, at(x, y, w, h, k, 2), mix(0x9A7428, L2, g2));
            // The middle row only glows on the bright crest, g2 > 0.6.
            if (g2 > 0.6f) dot(g, at(x, y, w, h, k, 1), alpha(0xFF7A2A, (g2 - 0.6f) * 0.9f));
        }

        // Coins buriné : bloc ardoise à filigrane de lave
        for (int[] c : corners(x, y, w, h, 6)) {
            g.fill(c[0], c[1], c[0] + 6, c[1] + 6, 0xFF1E1A22);
            g.fill(c[0] + 1, c[1] + 1, c[0] + 5, c[1] + 5, 0xFF2E2834);
            g.fill(c[0] + 1, c[1] + 3, c[0] + 2, c[1] + 4, 0xFFD8A840);
            g.fill(c[0] + 3, c[1] + 1, c[0] + 4, c[1] + 2, 0xFFD8A840);
            g.fill(c[0] + 4, c[1] + 4, c[0] + 5, c[1] + 5, 0xFFB08A30);
        }
    }

    // ---------------------------------------------------------------- prismarine

    private static void prismarine(GuiGraphics g, int x, int y, int w, int h, float t) {
        int P1 = 0xFF1E3A36, P2 = 0xFF2C5046, P5 = 0xFF8EC4B4, DK = 0xFF335B4E;
        ring(g, x, y, w, h, 0, P1);
        ring(g, x, y, w, h, 2, DK);

        // Éclats prisme : segments colorés par tronçon, dichroïsme qui glisse au fil du temps
        int per = perimeter(w, h), seg = 6;
        for (int k = 0; k < per; k += seg) {
            float hue = 0.5f + 0.5f * (float) Math.sin(TAU * (k / 300.0 + t / 14.0));
            int c = hue < 0.5f ? mix(0x5A9A8C, 0x63A396, hue * 2f) : mix(0x63A396, 0x6A8EB0, (hue - 0.5f) * 2f);
            // k + d < per stops the last segment from wrapping onto the start of the ring.
            for (int d = 0; d < seg && k + d < per; d++) {
                // The first pixel of each 6 px segment is a dark separator.
                dot(g, at(x, y, w, h, k + d, 1), d == 0 ? (P2) : (0xFF000000 | c));
            }
        }

        // Étoiles aux coins : croix claire sur un fond qui scintille
        float sh = 0.5f + 0.5f * (float) Math.sin(t * TAU / 3.2);
        for (int[] c : corners(x, y, w, h, 7)) {
            g.fill(c[0], c[1], c[0] + 7, c[1] + 7, P2);
            g.fill(c[0] + 1, c[1] + 1, c[0] + 6, c[1] + 6, mix(0xB8DCD0, 0xF0FFFA, sh));
            g.fill(c[0] + 3, c[1] + 1, c[0] + 4, c[1] + 6, P5);
            g.fill(c[0] + 1, c[1] + 3, c[0] + 6, c[1] + 4, P5);
            g.fill(c[0] + 3, c[1] + 3, c[0] + 4, c[1] + 4, 0xFFFFFFFF);
        }
    }

    // ---------------------------------------------------------------- purpur

    private static void purpur(GuiGraphics g, int x, int y, int w, int h, float t) {
        int P = 0xFF3A2A3A, P2 = 0xFFA97AA9, PL = 0xFFC39BC3, RG = 0xFF7A527A;
        // Bordure mauve en trois rangées
        ring(g, x, y, w, h, 0, P);
        ring(g, x, y, w, h, 1, P2);
        ring(g, x, y, w, h, 2, RG);

        // Pavés ponctués tous les 4 px
        int per = perimeter(w, h);
        for (int k = 0; k < per; k += 4) {
            dot(g, at(x, y, w, h, k, 1), PL);
        }

        // Colonnes aux coins, lunettes en fête au rythme du temps
        float fest = 0.5f + 0.5f * (float) Math.sin(t * TAU / 2.4);
        int[][] cs = corners(x, y, w, h, 7);
        for (int i = 0; i < 4; i++) {
            int cx = cs[i][0] + 3, cy = cs[i][1];
            // base de la colonne (bordure)
            g.fill(cs[i][0], cs[i][1], cs[i][0] + 7, cs[i][1] + 7, P);
            // fût purpur (lithos) couvrant l'épaisseur du cadre
            g.fill(cx - 1, cy + 5, cx + 2, cy + 7, 0xFFD8C8D8);
            g.fill(cx, cy, cx + 1, cy + 5, 0xFFF8F0F8);
            g.fill(cx + 1, cy + 1, cx + 2, cy + 5, 0xFFC8B8D0);
            // lunettes : deux vitraux vifs
            g.fill(cx - 1, cy, cx, cy + 5, alpha(0xF0D8FF, 0.25f + 0.35f * fest));
            g.fill(cx + 2, cy, cx + 3, cy + 5, alpha(0xF0D8FF, 0.20f + 0.30f * fest));
            // particule qui glisse le long de la colonne puis s'efface
            float ph = ((t / 3.1f + i * 0.27f) % 1f);
            if (ph < 0.5f) {
                float k = ph / 0.5f;
                // The top corners (i < 2) move down from cy+1 to cy+8, the bottom ones up from cy
                // to cy-7. Visible during the first half of each cycle, fading as it goes.
                int my = (i < 2) ? cy + 1 + Math.round(k * 7f) : cy - Math.round(k * 7f);
                g.fill(cx, my, cx + 1, my + 1, alpha(0xFFFFFF, 1f - k));
            }
        }
    }

    // ---------------------------------------------------------------- vitrail

    private static final int[] GLASS = {0x7A3AC8, 0x2A4AB8, 0xE0A830, 0xB82A50, 0x2A9A9A};

    private static void stainedGlass(GuiGraphics g, int x, int y, int w, int h, float t) {
        int LEAD = 0xFF1A1820;
        // Fond de plomb : routes noires entre les panneaux
        ring(g, x, y, w, h, 0, LEAD);

        // Panneaux de verre coloré le long du périmètre (2 rangées d'épaisseur, lumière qui circule)
        int per = perimeter(w, h), seg = 10, n = per / seg;
        for (int i = 0; i < n; i++) {
            int base = GLASS[i % GLASS.length];
            // cos clipped at 0 and raised to the 6th power gives one narrow highlight, which goes
            // once around the panels every 8 units of time.
            float pulse = (float) Math.pow(Math.max(0.0, Math.cos(TAU * (i / (float) n - t / 8.0))), 6);
            int c1 = mix(mix(base, 0, 0.15f), 0xFFFFFF, pulse * 0.55f); // coulis lumineux
            int c2 = mix(base, 0, 0.45f - 0.25f * pulse);               // fond du panneau
            for (int d = 1; d < seg; d++) {
                dot(g, at(x, y, w, h, i * seg + d, 1), c1);
                dot(g, at(x, y, w, h, i * seg + d, 2), c2);
            }
            // plomb entre panneaux
            dot(g, at(x, y, w, h, i * seg, 1), LEAD);
            dot(g, at(x, y, w, h, i * seg, 2), LEAD);
        }
        // The leftover per % seg pixels are filled with lead so no unpainted gap remains. With
        // per=284: 28 panels, then 4 px of lead.
        for (int k = n * seg; k < per; k++) {
            dot(g, at(x, y, w, h, k, 1), LEAD);
            dot(g, at(x, y, w, h, k, 2), LEAD);
        }

        // Roses aux coins, couleurs du vitrail
        String[] rose = {
                ".lll.",
                "lvgbl",
                "lgYgl",
                "lbgvl",
                ".lll."
        };
        for (int[] c : corners(x, y, w, h, 7)) {
            g.fill(c[0], c[1], c[0] + 7, c[1] + 7, LEAD);
            for (int r = 0; r < 5; r++) {
                for (int i = 0; i < 5; i++) {
                    char ch = rose[r].charAt(i);
                    if (ch == '.') continue;
                    int col = switch (ch) {
                        case 'l' -> 0xFF2A2830;
                        case 'v' -> 0xFF8A4AD8;
                        case 'g' -> 0xFFB82A50;
                        case 'b' -> 0xFF3A5AC8;
                        case 'Y' -> 0xFFF0C850;
                        default -> 0;
                    };
                    // Letters outside the switch give 0 and are skipped.
                    if (col != 0) g.fill(c[0] + 1 + i, c[1] + 1 + r, c[0] + 2 + i, c[1] + 2 + r, col);
                }
            }
        }
    }

    // ---------------------------------------------------------------- diamant

    private static void diamond(GuiGraphics g, int x, int y, int w, int h, float t) {
        int B = 0xFF0E3A40, B2 = 0xFF5FD8DC, B3 = 0xFF2A8A94;
        ring(g, x, y, w, h, 0, B);
        ring(g, x, y, w, h, 1, B2);
        ring(g, x, y, w, h, 2, B3);

        // Filets de prisme aux deux rangées
        int per = perimeter(w, h);
        for (int k = 0; k < per; k += 3) {
            dot(g, at(x, y, w, h, k, 1), 0xFFA8F4F4);
            // The offset of 1 staggers the dots of the inner row against the middle row.
            dot(g, at(x, y, w, h, k + 1, 2), 0xFF3AB0B8);
        }

        // Gemmes aux coins : facettes taillées, cœur lumineux qui respire
        float core = 0.5f + 0.5f * (float) Math.sin(t * 2.2);
        for (int[] c : corners(x, y, w, h, 7)) {
            g.fill(c[0], c[1], c[0] + 7, c[1] + 7, B);
            gem(g, c[0] + 3, c[1] + 3, 3, 0xFF1E5A64, 0xFFE8FFFF, 0xFF8AF0F0, 0xFF3AB0B8, core);
        }

        // Éclats : pointe qui se lève, brille en étoile, s'efface (jamais figée)
        for (int i = 0; i < 3; i++) {
            float period = 2.4f + i * 0.5f;
            float ph = (t + i * 0.9f) / period;
            int cyc = (int) Math.floor(ph);
            // k goes 0 → 1 → 0 over one cycle. The periods are 2.4, 2.9 and 3.4, and the offsets
            // of 0.9 stagger the sparkles.
            float k = (float) Math.sin((ph - cyc) * Math.PI);
            if (k < 0.1f) continue;
            // The position comes from the cycle number, so a sparkle stays put during its rise and
            // fall and only moves when cyc changes. Mixing i into the seed keeps the three
            // sparkles apart.
            int[] p = at(x, y, w, h, (int) (rnd(cyc * 3 + i, 7) * per), 1);
            g.fill(p[0], p[1], p[0] + 1, p[1] + 1, alpha(0xFFFFFF, k));
            if (k > 0.5f) { // croix d'étoile le temps de la crête
                // Cross alpha goes from 0 to 0.8 as k goes from 0.5 to 1.
                int a = alpha(0xFFFFFF, (k - 0.5f) * 1.6f);
                g.fill(p[0] - 1, p[1], p[0], p[1] + 1, a);
                g.fill(p[0] + 1, p[1], p[0] + 2, p[1] + 1, a);
                g.fill(p[0], p[1] - 1, p[0] + 1, p[1], a);
                g.fill(p[0], p[1] + 1, p[0] + 1, p[1] + 2, a);
            }
        }
    }

    // ---------------------------------------------------------------- global

    /** Filet d'accent animé pour les accents premium : {@code false} si l'accent est statique. */
    public static boolean accentBar(GuiGraphics g, int x1, int y, int x2, int accent) {
        PremiumCards.Accent a = PremiumCards.accentOfRgb(accent);
        if (a == null) return false;
        float t = ProfileWallpapers.now();
        // At least 1, so the divisions below never divide by zero when x2 ≤ x1.
        int len = Math.max(1, x2 - x1);

        if ("aurore_boreale".equals(a.id())) {
            // The first colour is repeated at the end so the gradient wraps without a seam. k < 1
            // gives f < 3, so i + 1 stays within the array.
            int[] pal = {0x6FE3C1, 0xB36BFF, 0xFF7FB0, 0x6FE3C1};
            for (int xx = x1; xx < x2; xx += 2) {
                // The 0.8 factor spreads 80% of the palette cycle across the bar's width. Time
                // shifts it by a full cycle every 10 units.
                float k = ((((xx - x1) / (float) len) * 0.8f) + t / 10f) % 1f;
                float f = k * (pal.length - 1);
                int i = (int) f;
                int c = mix(pal[i], pal[i + 1], f - i);
                g.fill(xx, y, Math.min(x2, xx + 2), y + 1, mix(c, 0xFFFFFF, 0.25f));
                g.fill(xx, y + 1, Math.min(x2, xx + 2), y + 2, c);
            }
            return true;
        }

        int base = a.rgb();
        // Filet deux tons + éclat qui glisse (18 px de lueur de part et d'autre)
        int hi = mix(base, 0xFFFFFF, 0.35f);
        int glint = "or_royal".equals(a.id()) ? 0xFFF4D0 : 0xF4E4FF; // cœur chaud pour l'or
        g.fill(x1, y, x2, y + 1, hi);
        // Forced opaque, since a.rgb() is used as plain RGB elsewhere.
        g.fill(x1, y + 1, x2, y + 2, 0xFF000000 | base);
        // The glint travels from 40 px before x1 to 40 px past x2 every 4.5 units, so it leaves
        // the bar entirely between passes.
        float pos = (x1 - 40) + (t % 4.5f) / 4.5f * (len + 80);
        for (int d = -18; d <= 18; d++) {
            int xx = Math.round(pos) + d;
            // Only the pixels of the glint that fall inside [x1, x2) are drawn.
            if (xx < x1 || xx >= x2) continue;
            float f = 1f - Math.abs(d) / 19f;
            g.fill(xx, y, xx + 1, y + 2, alpha(glint, 0.9f * f * f));
        }
        return true;
    }
}
