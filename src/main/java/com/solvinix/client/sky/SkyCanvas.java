package com.solvinix.client.sky;

import com.solvinix.client.BannerComposite;
import com.solvinix.client.town.TownSkins;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Toiles du pavois : la peinture du drapeau, réduite à 10×20 px.
 * <ul>
 * <li>0 = chanvre (sans drapeau) — une toile, pas une absence ;</li>
 * <li>la composition est branchée sur le registre de {@link TownSkins} ;</li>
 * <li>au plus 16 recettes gardées, la plus ancienne cède sa place (LRU).</li>
 * </ul>
 */
public final class SkyCanvas {
    private SkyCanvas() {}

    /** Id de la toile chanvre fixe (sans drapeau). */
    public static final int HEMP = 0;
    /** 16 emplacements de recettes (LRU). */
    static final int MAX = 16;
    /** Chanvre brut (#B89A6E), son vergeon et son écusson. */
    public static final int HEMP_RGB = 0xB89A6E, HEMP_SPAR = 0x5A3A22, HEMP_PATCH = 0x8C6E48;
    private static final int FILAMENT = 0xE8F4FF; // teinte claire à éviter sur la toile

    /** Recette d'une toile : fond, motif, calques et leurs couleurs. */
    public record Spec(int bg, int fg, String[] assets, int[] colors) {}

    private static final ConcurrentHashMap<Integer, Spec> SPECS = new ConcurrentHashMap<>();
    private static final int[] LRU_ID = new int[MAX]; // id tenu par chaque slot
    private static final long[] LRU_AT = new long[MAX];
    private static long lruTick;

    static { TownSkins.canvasComposer(SkyCanvas::compose); } // au chargement de classe

    /** Force le chargement de la classe, donc le branchement du compositeur. */
    static void init() { /* side effects au chargement de classe */ }

    /** Id de la toile d'un pavois (hash de la recette), la recette étant retenue. */
    static int idFor(Spec s) {
        // A null recipe maps to HEMP and is not stored.
        if (s == null) return HEMP;
        // Precondition: assets is not null and colors has at least assets.length entries. The int
        // arithmetic wraps, and equal recipes always give the same id.
        int h = s.bg * 31 + s.fg;
        for (int i = 0; i < s.assets.length; i++)
            h = h * 31 + (s.assets[i] == null ? 0 : s.assets[i].hashCode()) * 7 + s.colors[i];
        // 0 is HEMP, so a recipe that hashes to 0 gets id 1 instead and never draws as hemp by
        // accident.
        if (h == 0) h = 1; // 0 est réservé au chanvre
        Spec old = SPECS.get(h);
        int slot = -1, oldest = 0;
        // Reuses the slot holding h while its recipe is still in SPECS; otherwise it tracks the
        // smallest tick. Unused slots keep tick 0, so they fill up before anything is evicted.
        for (int i = 0; i < MAX; i++) {
            if (LRU_ID[i] == h && old != null) { slot = i; break; }
            if (LRU_AT[i] < LRU_AT[oldest]) oldest = i;
        }
        if (slot < 0) {
            // Slot libre ou LRU : la vieille toile cède sa place.
            if (LRU_AT[oldest] != 0L) SPECS.remove(LRU_ID[oldest]);
            slot = oldest; LRU_ID[slot] = h; SPECS.put(h, s);
        }
        // The pre-increment keeps every used tick at 1 or more, so 0 only ever marks a free slot.
        LRU_AT[slot] = ++lruTick;
        return h;
    }

    static void clear() {
        // After this, every id composes as hemp until idFor registers it again.
        SPECS.clear(); BannerComposite.clear();
        Arrays.fill(LRU_ID, 0);
        Arrays.fill(LRU_AT, 0L);
    }

    /** Couleur de palette → 0xRRGGBB. */
    static int rgbOf(int c) { return BannerComposite.rgbOf(c); }

    /** Texture 64×64 ARGB : la face 10×20 et son miroir, cadre et vergeon. */
    private static int[] compose(int id) {
        Spec s = id == HEMP ? null : SPECS.get(id);
        // Pixels never written stay 0, which is fully transparent. The face goes in columns 2-11
        // and its mirror in 14-23, both on rows 2-21.
        int[] out = new int[64 * 64];
        int[] face = new int[200];
        int edge, spar;
        if (s == null) {
            hemp(face);
            edge = darken(HEMP_RGB, 0.18f);
            spar = HEMP_SPAR;
        } else {
            int bg = rgbOf(s.bg), fg = rgbOf(s.fg);
            int[] flag = banner(s, bg, fg);
            reduce(flag, face);
            // Les pixels clairs proches de FILAMENT sont assombris.
            for (int i = 0; i < face.length; i++)
                if (luma(face[i]) > 0.82f && near(face[i], FILAMENT))
                    face[i] = darken(face[i], 0.25f);
            // Identical motif and ground colors would make the frame invisible, so the ground
            // darkened by 30% is used instead.
            edge = fg == bg ? darken(bg, 0.3f) : fg;
            if (luma(edge) > 0.82f && near(edge, FILAMENT)) edge = darken(edge, 0.25f);
            spar = darken(bg, 0.55f);
        }
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 10; x++) {
                int c = face[y * 10 + x];
                // The spar check comes after the frame check, so column 9 is spar even on frame
                // rows.
                if (x == 0 || y == 0 || y == 19) c = edge;  // cadre 1 px
                if (x == 9) c = spar;                        // vergeon
                put(out, 2 + x, 2 + y, c);
                // x=0 lands on column 23 and x=9 on column 14. With column 11 and columns 12-13,
                // the spar covers columns 11-14.
                put(out, 14 + (9 - x), 2 + y, c);            // miroir
            }
            put(out, 0, 2 + y, edge);
            put(out, 1, 2 + y, edge);
            put(out, 12, 2 + y, spar);
            put(out, 13, 2 + y, spar);
        }
        for (int x = 2; x < 22; x++) {
            put(out, x, 0, spar);
            put(out, x, 1, edge);
        }
        return out;
    }

    private static void put(int[] out, int x, int y, int rgb) {
        // & binds tighter than |, so the low 24 bits of rgb are kept and alpha is forced opaque.
        out[y * 64 + x] = 0xFF000000 | rgb & 0xFFFFFF;
    }

    /** Le chanvre brut par défaut (sans drapeau) — une toile, pas une absence. */
    private static void hemp(int[] out) {
        // Grain de tisserand + un écusson.
        int dk = darken(HEMP_RGB, 0.08f);
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 10; x++)
                out[y * 10 + x] = ((x + y * 3) % 5 == 0 || (x * 7 + y) % 11 == 0) ? dk : HEMP_RGB;
        for (int y = 11; y <= 14; y++)                       // l'écusson
            for (int x = 3; x <= 6; x++)
                out[y * 10 + x] = (y == 11 || y == 14 || x == 3 || x == 6)
                        ? darken(HEMP_PATCH, 0.25f) : HEMP_PATCH;
    }

    /** La peinture du drapeau (BannerComposite) à plat, 20×40 ; sans calque
     *  dessiné, une croix de la couleur du motif. */
    private static int[] banner(Spec s, int bg, int fg) {
        int[] flag = new int[40 * 20];
        int drawn = BannerComposite.paint(bg, s.assets, s.colors, s.assets.length, false, flag);
        // The cross is drawn only when layers were given, none was painted, and motif and ground
        // differ. It covers rows 26-33 and columns 8-11, which reduce() turns into rows 13-16 and
        // columns 4-5.
        if (drawn == 0 && s.assets.length > 0 && fg != bg)
            for (int y = 0; y < 40; y++)
                for (int x = 0; x < 20; x++)
                    if ((y >= 26 && y < 34) || (x >= 8 && x < 12)) flag[y * 20 + x] = fg;
        return flag;
    }

    /** 20×40 → 10×20 : chaque bloc 2×2 garde sa couleur majoritaire. */
    private static void reduce(int[] flag, int[] face) {
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 10; x++) {
                int a = flag[(2 * y) * 20 + 2 * x], b = flag[(2 * y) * 20 + 2 * x + 1];
                int c = flag[(2 * y + 1) * 20 + 2 * x], d = flag[(2 * y + 1) * 20 + 2 * x + 1];
                // Ties go to the earlier pixel in a, b, c order. With a=c and b=d both count 2 and
                // a wins. Four distinct colors give a.
                int best = a, bestN = 1 + (b == a ? 1 : 0) + (c == a ? 1 : 0) + (d == a ? 1 : 0);
                int nb = 1 + (c == b ? 1 : 0) + (d == b ? 1 : 0);
                if (nb > bestN) { best = b; bestN = nb; }
                int nc = 1 + (d == c ? 1 : 0);
                if (nc > bestN) best = c;
                face[y * 10 + x] = best;
            }
    }

    /** Luminance 0-1. */
    static float luma(int rgb) {
        return (((rgb >> 16) & 255) * 0.299f + ((rgb >> 8) & 255) * 0.587f + (rgb & 255) * 0.114f) / 255f;
    }

    private static boolean near(int a, int b) {
        int dr = ((a >> 16) & 255) - ((b >> 16) & 255), dg = ((a >> 8) & 255) - ((b >> 8) & 255),
                db = (a & 255) - (b & 255);
        // True when the squared RGB distance is under 70², i.e. within 70 units in Euclidean
        // terms.
        return dr * dr + dg * dg + db * db < 70 * 70;
    }

    /** Assombrit un RGB d'un ratio. */
    static int darken(int rgb, float k) {
        float m = 1f - k;
        // Channels are truncated, not rounded, and alpha is dropped: 0xFF at k=0.25 gives 0xBF.
        return (int) (((rgb >> 16) & 255) * m) << 16
                | (int) (((rgb >> 8) & 255) * m) << 8
                | (int) ((rgb & 255) * m);
    }
}
