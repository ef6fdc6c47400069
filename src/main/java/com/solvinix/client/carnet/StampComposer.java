/*
 * Builds a square ARGB pixel image of a stamp from boolean masks supplied by a Layers
 * implementation, plus text strings and positions that the caller draws itself. compose places the
 * outer shape on a padded W×W canvas and derives rings from it. It then adds an optional ribbon
 * with fitted text and a date, searches for the largest icon scale that fits, and optionally adds
 * a crown star. Ribbon and knock-out pixels are cleared from the other layers before paint turns
 * coverage into colours. The seed, passed through mix64, sets rotation, texture variants, flips
 * and offsets, so equal inputs give equal output. Every mask is row-major with index y*W+x, and n
 * picks one of four presets.
 */
package com.solvinix.client.carnet;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.ToIntFunction;

/**
 * Motor estático que compone un sello pixelado a partir de máscaras: anillos,
 * cinta con texto, fecha, icono, estrella del dorado y firma, con un acabado de
 * presión, grano y golpes de cal sobre los píxeles cubiertos.
 */
public final class StampComposer {
    public static final int WEAR = 128;

    private StampComposer() {
    }

    /** Máscara binaria w×h. */
    public static final class Mask {
        public final int w;
        public final int h;
        /**
         * Row-major: pixel (x, y) is bits[y * w + x], so the array must hold at least w*h entries.
         */
        public final boolean[] bits;

        public Mask(int w, int h, boolean[] bits) {
            this.w = w;
            this.h = h;
            this.bits = bits;
        }

        /**
         * Out-of-range coordinates read as false instead of throwing, so ribbon can sample rows
         * beyond the mask height without its own checks.
         */
        boolean at(int x, int y) {
            return x >= 0 && y >= 0 && x < w && y < h && bits[y * w + x];
        }
    }

    /** Fuentes de máscara; rings, icon y ribbon pueden devolver null. */
    public interface Layers {
        /**
         * Returned mask is drawn at size n and copied onto the canvas at offset pad by place.
         */
        Mask outer(String shape, int n);

        Mask rings(String shape, int n);

        /**
         * Also called with "star7" for the gold crown; a null result skips that layer.
         */
        Mask icon(String name);

        /** Cinta a la altura dada; null → cinta con muesca en los extremos. */
        Mask ribbon(int barH);

        /** Grano 128×128. */
        float[] grain();

        /** Presión: campo 128×128, variante 0..3. */
        float[] pressure(int game);

        /** Golpes de cal 128×128, variante 0..3. */
        boolean[] chips(int var);
    }

    /** Resultado listo para pintar en el estampador (solo píxeles + texto). */
    public static final class Result {
        /**
         * Side length W = n + 2*pad; argb holds W*W row-major pixels.
         */
        public final int canvas;
        public final int[] argb;
        /** Grados, determinista por seed. */
        public int rot;
        /** Tinta plana del sello. */
        public int ink;
        /** Texto de la cinta y su posición. */
        public String band;
        /**
         * Top-left of the band text; bandY assumes glyphs about 7 px tall, centred in the ribbon
         * height.
         */
        public int bandX;
        public int bandY;
        /** Fecha bajo la cinta (solo en página). */
        public String date;
        public int dateX;
        public int dateY;
        /** Firma (solo en página). */
        public String sig;
        public int sigX;
        public int sigY;

        Result(int canvas) {
            this.canvas = canvas;
            this.argb = new int[canvas * canvas];
        }
    }

    /**
     * DAY fills the grid-size ribbon; FULL gives the page date, which compose shortens by
     * substring when it does not fit.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM");
    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** Rotación ±8 grados por seed. */
    public static int rotationOf(long seed) {
        // The low 16 bits of the mixed seed modulo 17 give 0..16, shifted to -8..8; for example a
        // remainder of 3 gives -5 degrees.
        return (int) (Long.remainderUnsigned(mix64(seed) & 0xFFFFL, 17L)) - 8;
    }

    /** Nivel de tamaño por número de celdas. */
    public static int tierOf(int cells) {
        // Uses the same thresholds as preset, so cells 60 gives tier 64, the grid preset.
        if (cells >= 96) return 128;
        if (cells >= 56) return 64;
        if (cells >= 36) return 48;
        return 20;
    }

    /** Parámetros de composición por tamaño. */
    private static final class Preset {
        final int pad;
        final int t1;       // anillo grueso
        final int gap;      // separación entre anillos
        final int t2;       // anillo fino (0 = ninguno)
        final int kmax;     // factor máximo de escala del icono
        final int bandH;    // altura de cinta (0 = sin cinta)
        final boolean page; // composición de página (fecha y firma)
        final int crownK;   // escala de la estrella del dorado (0 = sin estrella)

        Preset(int pad, int t1, int gap, int t2, int kmax, int bandH, boolean page, int crownK) {
            this.pad = pad;
            this.t1 = t1;
            this.gap = gap;
            this.t2 = t2;
            this.kmax = kmax;
            this.bandH = bandH;
            this.page = page;
            this.crownK = crownK;
        }
    }

    /**
     * paint compares presets with ==, so these four instances must be the only ones ever created.
     */
    private static final Preset P_PAGE = new Preset(12, 5, 3, 2, 3, 12, true, 2);
    private static final Preset P_GRID = new Preset(6, 3, 1, 1, 2, 10, false, 1);
    private static final Preset P_CORNER = new Preset(4, 2, 1, 1, 2, 0, false, 1);
    private static final Preset P_MINI = new Preset(2, 2, 0, 0, 1, 0, false, 0);

    // Umbrales de tinta y alfas.
    private static final float T_GAP = 0.22f;
    /**
     * In the ink path a pixel value below POOL_DARK is not drawn, below T_LIGHT is faint, below
     * T_MID is medium, and from T_MID up gets full ink.
     */
    private static final float T_LIGHT = 0.40f;
    private static final float T_MID = 0.62f;
    private static final float POOL_DARK = 0.22f;
    private static final int A_LIGHT = 105;
    private static final int A_MID = 190;
    private static final int A_BLEED = 55;
    // Paleta del dorado.
    private static final int G_HI = 0xFFF2B8;
    private static final int G_SHEEN = 0xFFE07A;
    private static final int G_SHEEN2 = 0xF2CC58;
    private static final int G_TOP = 0xDDA831;
    private static final int G_BOT = 0xB27C14;
    private static final int G_SHADE = 0x85590E;
    private static final int G_RELIEF = 0x6E5530;

    /**
     * n = 96 selects the page preset, giving a canvas of 96 + 2*12 = 120.
     */
    static Preset preset(int n) {
        return n >= 96 ? P_PAGE
                : n >= 56 ? P_GRID
                : n >= 36 ? P_CORNER
                : P_MINI;
    }

    /** Dorado de la cinta. */
    private static final int BAND_GOLD = mixRgb(G_BOT, G_SHADE, 0.35f);

    /** Carnet en blanco: solo el contorno discontinuo. */
    public static Result composeEmpty(Layers L, String shape, int n) {
        Preset P = preset(n);
        int W = n + 2 * P.pad;
        boolean[] outer = place(L.outer(shape, n), W, P.pad);
        // The outline is the outer shape minus its erosion: 1 px wide below n = 96, 2 px at page
        // size.
        boolean[] ring = andNot(outer, erode(outer, W, n < 96 ? 1 : 2));
        // Trazos alternos según el ángulo alrededor del centro.
        int dash = Math.max(3, n / 12);
        // Centre of the shape in canvas coordinates, used as the origin for the dash angle.
        float c = P.pad + (n / 2f);
        Result e = new Result(W);
        e.rot = 0;
        e.ink = 0xFFFFFF;
        for (int y = 0; y < W; y++) {
            for (int x = 0; x < W; x++) {
                int i = y * W + x;
                if (!ring[i]) continue;
                double ang = Math.atan2(y - c, x - c);
                // The angle is shifted into 0..2π, scaled by n*0.47 and cut into dash-sized
                // segments; for n = 48, dash = 4, and at ang+π = π per is 17, odd, so that point
                // stays blank.
                int per = (int) ((ang + Math.PI) * (n * 0.47) / dash);
                // Only even segments are set; the rest of the canvas stays 0, fully transparent.
                if ((per & 1) == 0) e.argb[i] = 0xC8FFFFFF;
            }
        }
        return e;
    }

    /**
     * Componer un sello. El llamador pasa el ancho real de la fuente (para centrar
     * y recortar texto). {@code gridAt} &gt; 0 pone el día en la cinta fuera de página.
     */
    public static Result compose(Layers L, ToIntFunction<String> width,
            long seed, String shape, String iconName, int ink, boolean gold,
            String bandSrc, long dateAt, long gridAt, String signer, int n) {
        Preset P = preset(n);
        int W = n + 2 * P.pad;
        // The canvas is square; place and the other mask helpers assume a W×W layout.
        int H = W;
        boolean[] outer = place(L.outer(shape, n), W, P.pad);
        // A supplied ring mask is used as is; otherwise the thick ring is the outline minus
        // erosion by t1, and the thin ring is the band between erosions by t1+gap and t1+gap+t2
        // (on a page, 0..5 px and 8..10 px in).
        Mask rm = L.rings(shape, n);
        boolean[] ring;
        if (rm != null) {
            ring = place(rm, W, P.pad);
        } else {
            ring = andNot(outer, erode(outer, W, P.t1));
            if (P.t2 > 0) {
                boolean[] a = erode(outer, W, P.t1 + P.gap);
                or(ring, andNot(a, erode(a, W, P.t2)));
            }
        }
        // The interior lies 1 px inside all ring space; on a page it is an erosion by 11.
        boolean[] inner = erode(outer, W, P.t1 + P.gap + P.t2 + 1);
        boolean[] fill = new boolean[W * H];
        boolean[] detail = new boolean[W * H];
        // Pixels set here are emptied in ring, fill and detail just before painting, which makes
        // halos around the ribbon and icon.
        boolean[] knock = new boolean[W * H];

        Result e = new Result(W);
        // Gold stamps report the darkest gold as their flat ink, whatever ink was passed.
        e.ink = gold ? G_SHADE : (ink & 0xFFFFFF);
        e.rot = rotationOf(seed);

        // 1) Cinta con texto.
        boolean[] rib = null;
        int bandTop = -1;
        int bh = P.bandH;
        int textTop = -1;
        String bandText = null;
        if (bh > 0) {
            if (P.page) {
                bandText = bandSrc == null ? null : bandSrc.toUpperCase(Locale.ROOT);
            } else {
                // Outside page size, a positive gridAt replaces the text with day.month in the
                // system zone; otherwise bandSrc is used as given, without upper-casing.
                bandText = gridAt > 0
                        ? StampComposer.DAY.format(Instant.ofEpochMilli(gridAt).atZone(ZoneId.systemDefault()))
                        : bandSrc;
            }
        }
        // Null or empty text means no ribbon at all: rib stays null and bandTop stays -1.
        if (bh > 0 && bandText != null && !bandText.isEmpty()) {
            // Ribbon top at 56% of the shape height on a page, 76% otherwise; for n = 96 that is
            // 12 + round(53.76) = 66.
            bandTop = P.pad + Math.round(n * (P.page ? 0.56f : 0.76f));
            // La cinta mide lo que ocupa la forma a su altura, topada al canvas.
            int mid = bandTop + bh / 2;
            int x0 = -1, x1 = -1;
            for (int x = 0; x < W; x++) {
                if (outer[mid * W + x]) {
                    if (x0 < 0) x0 = x;
                    x1 = x;
                }
            }
            // Chord spans the first to last outer pixel on the ribbon's middle row; with no such
            // pixel it falls back to n.
            int chord = x0 >= 0 ? x1 - x0 + 1 : n;
            // Room for each notched end, at least 2; a 12 px ribbon gets 6.
            int cap = Math.max(2, bh / 2);
            // Topada al canvas, no al interior; el texto se recorta si no entra.
            int maxw = W - 2;
            // For a page canvas of 120, maxw is 118 and the text may take 118 - 12 - 8 = 98 px.
            String t = fit(width, bandText, maxw - (2 * cap) - 8);
            int tw = t.isEmpty() ? 0 : width.applyAsInt(t);
            // Width is the chord plus both ends and 2 px, capped to maxw, or the text plus ends
            // and 8 px if larger; the second min caps the text case too.
            int bw = Math.max(Math.min(chord + 2 * cap + 2, maxw),
                    tw > 0 ? tw + (2 * cap) + 8 : 0);
            bw = Math.min(bw, maxw);
            // Grid and corner ribbons are at least n + 2 wide so they cross the whole shape.
            if (!P.page) bw = Math.min(maxw, Math.max(bw, n + 2));
            int bx = (W - bw) / 2;
            rib = new boolean[W * H];
            StampComposer.ribbon(L, rib, W, bx, bandTop, bw, bh);
            // A 1 px cross-shaped halo around the ribbon is knocked out so it stands apart from
            // the rings.
            or(knock, andNot(dilate(rib, W, 1, false), rib));
            or(fill, rib);
            if (!t.isEmpty()) {
                e.band = t;
                // Centred by measured width with a 1 px shift; dateX uses the same rule so the two
                // lines align.
                e.bandX = (W - tw) / 2 + 1;
                e.bandY = bandTop + (bh - 7) / 2;
                // paint uses textTop to force strong ink on the ribbon rows behind the text.
                textTop = e.bandY;
            }
            // Fecha debajo de la cinta, solo donde el interior la abarca entera.
            if (P.page && dateAt > 0) {
                // The date row starts 3 px below the ribbon and is 7 px tall.
                int dy = bandTop + bh + 3;
                int c0 = -1;
                int c1 = -1;
                // A column qualifies only if all 7 date rows are interior; c0 and c1 are the first
                // and last such columns, even with gaps between.
                if (dy + 7 <= H) {
                    for (int x = 0; x < W; x++) {
                        boolean ok = true;
                        for (int y = dy; y < dy + 7 && ok; y++) ok = inner[y * W + x];
                        if (ok) {
                            if (c0 < 0) c0 = x;
                            c1 = x;
                        }
                    }
                }
                int room = c0 >= 0 ? c1 - c0 + 1 - 2 : 0;
                String d = "";
                // room is the span minus 2 px, so at least 15 qualifying columns are needed.
                if (room > 12) { // con menos espacio no se pone fecha
                    String full = StampComposer.FULL.format(
                            Instant.ofEpochMilli(dateAt).atZone(ZoneId.systemDefault()));
                    // Candidates: "dd.MM.yyyy", then "dd.MM.yy" (chars 6-7 removed), then "dd.MM";
                    // the first that fits by the caller's width wins, and if none fits no date is
                    // set.
                    String[] cands = { full, full.substring(0, 6) + full.substring(8),
                            full.substring(0, 5) };
                    for (String c : cands) {
                        if (width.applyAsInt(c) <= room) {
                            d = c;
                            break;
                        }
                    }
                }
                if (!d.isEmpty()) {
                    e.date = d;
                    e.dateX = (W - width.applyAsInt(d)) / 2 + 1;
                    e.dateY = dy;
                }
            }
        }

        // 2) Icono: la mayor escala que entra centrada en el interior, primero
        // estricta y luego tolerando algunos píxeles fuera.
        Mask ic = L.icon(iconName);
        if (ic != null) {
            // Bounding box and count of set icon pixels; an empty icon leaves bx1 at -1 and is
            // skipped.
            int bx0 = ic.w, by0 = ic.h, bx1 = -1, by1 = -1;
            int px = 0;
            for (int y = 0; y < ic.h; y++) {
                for (int x = 0; x < ic.w; x++) {
                    if (ic.bits[y * ic.w + x]) {
                        if (x < bx0) bx0 = x;
                        if (y < by0) by0 = y;
                        if (x > bx1) bx1 = x;
                        if (y > by1) by1 = y;
                        px++;
                    }
                }
            }
            if (bx1 >= 0) {
                int gw = bx1 - bx0 + 1;
                int gh = by1 - by0 + 1;
                // El icono no invade la cinta ni su margen.
                boolean[] keepBand =
                        rib == null ? null : dilate(rib, W, P.page ? 2 : 1, true);
                // Strict placement must stay in the interior; keepBand removes the ribbon grown by
                // 2 px (page) or 1 px.
                boolean[] strict =
                        keepBand == null ? inner : andNot(inner, keepBand);
                // The loose area reaches the thick ring's inner edge, so pass 1 may overlap the
                // thin ring.
                boolean[] looseBase = erode(outer, W, P.t1 + 1);
                boolean[] loose = keepBand == null ? looseBase : andNot(looseBase, keepBand);
                int pk = 0, pxx = 0, pyy = 0;
                boolean crossed = false;
                // Tries scales from kmax down; at each scale strict placement is tried before
                // loose, and the first success ends the search.
                sizes: for (int k = P.kmax; k >= 1; k--) {
                    int iw = gw * k, ih = gh * k;
                    int ix = P.pad + (n - iw) / 2;
                    for (int pass = 0; pass < 2; pass++) {
                        boolean[] keep = pass == 0 ? strict : loose;
                        // The allowed span is measured on the centre column only, and only above
                        // the ribbon top when there is a ribbon.
                        int lim = rib != null ? bandTop : H;
                        int col = P.pad + n / 2;
                        int y0 = -1, y1 = -1;
                        for (int y = 0; y < lim; y++)
                            if (keep[y * W + col]) {
                                if (y0 < 0) y0 = y;
                                y1 = y;
                            }
                        // A pass with no allowed pixel on that column is skipped.
                        if (y0 < 0) continue;
                        // target is the top row that centres the scaled icon vertically in that
                        // span.
                        float target = (y0 + y1 + 1) / 2f - ih / 2f;
                        // Pass 1 tolerates 3% of the scaled pixels off the area, at least 2; 40
                        // pixels at k = 2 gives 40*4*0.03 = 4.8, so 4.
                        int tol = pass == 0 ? 0 : Math.max(2, (int) (px * k * k * 0.03f));
                        // The top may move at most 4 px or 30% of the icon height from target,
                        // whichever is larger.
                        float maxOff = Math.max(4f, ih * 0.30f);
                        int best = -1;
                        float bestD = Float.MAX_VALUE;
                        int lo = Math.max(0, (int) Math.floor(target - maxOff));
                        int hi = Math.min(H - ih - 1, (int) Math.ceil(target + maxOff));
                        for (int oy = lo; oy <= hi; oy++) {
                            float d = Math.abs(oy - target);
                            // Only rows closer than the best so far are tested, so the result is
                            // the fitting row nearest target, with ties going to the smaller row.
                            if (d > maxOff || d >= bestD) continue;
                            if (StampComposer.misses(ic, bx0, by0, gw, gh, k, keep, W, ix, oy)
                                    <= tol) {
                                best = oy;
                                bestD = d;
                            }
                        }
                        if (best >= 0) {
                            pk = k;
                            pxx = ix;
                            pyy = best;
                            // Records that the icon relied on the loose area, which later triggers
                            // the knock-out outline.
                            crossed = pass == 1;
                            break sizes;
                        }
                    }
                }
                // When nothing fits, the icon is drawn at scale 1, centred in the shape.
                if (pk == 0) { // sin ajuste: escala 1 centrada
                    pk = 1;
                    pxx = P.pad + (n - gw) / 2;
                    pyy = P.pad + (n - gh) / 2;
                }
                boolean[] icm = new boolean[W * H];
                for (int y = 0; y < gh * pk; y++) {
                    for (int x = 0; x < gw * pk; x++) {
                        int cx = pxx + x, cy = pyy + y;
                        if (cx < 0 || cy < 0 || cx >= W || cy >= H) continue;
                        // Icon pixels are kept only inside looseBase, so even the fallback never
                        // covers the thick ring.
                        if (ic.bits[(by0 + y / pk) * ic.w + (bx0 + x / pk)]
                                && looseBase[cy * W + cx]) icm[cy * W + cx] = true;
                    }
                }
                or(detail, icm);
                // Si el icono cruza los anillos, se recorta un contorno a su alrededor.
                if (crossed) {
                    // Box-dilated 1 px outline around the icon, knocked out except over ribbon
                    // fill.
                    boolean[] around = andNot(dilate(icm, W, 1, true), icm);
                    for (int i = 0; i < around.length; i++)
                        if (around[i] && !fill[i]) knock[i] = true;
                }
            }
        }

        // 3) Estrella cimera del dorado, centrada sobre el borde superior.
        if (gold && P.crownK > 0) {
            Mask st = L.icon("star7");
            if (st != null) {
                int k = P.crownK;
                int sw = st.w * k, sh = st.h * k;
                int col = P.pad + n / 2;
                int top = 0;
                // top is the first outer pixel on the centre column, or 0 if there is none.
                for (int y = 0; y < H; y++)
                    if (outer[y * W + col]) {
                        top = y;
                        break;
                    }
                int sx = col - sw / 2;
                // Star centred on the top edge, lifted 1 px and clamped to the canvas; it uses the
                // whole mask, not a bounding box.
                int sy = Math.max(0, top - sh / 2 - 1);
                boolean[] sm = new boolean[W * H];
                for (int y = 0; y < sh; y++)
                    for (int x = 0; x < sw; x++) {
                        int cx = sx + x, cy = sy + y;
                        if (cx < 0 || cy < 0 || cx >= W || cy >= H) continue;
                        if (st.bits[(y / k) * st.w + (x / k)]) sm[cy * W + cx] = true;
                    }
                // Like the ribbon, the star gets a knocked-out halo, here box-shaped.
                or(knock, andNot(dilate(sm, W, 1, true), sm));
                or(detail, sm);
            }
        }

        // Firma al pie (solo en página).
        if (P.page && signer != null && !signer.isEmpty()) {
            // Signature text is fitted to W - 10 and placed 1 px below the shape, inside the
            // bottom padding.
            String sig = fit(width, "Panorama de " + signer, W - 10);
            e.sig = sig;
            e.sigX = (W - width.applyAsInt(sig)) / 2;
            e.sigY = P.pad + n + 1;
        }

        // La cinta tapa anillos y detalle; los calados vacían todas las capas.
        if (rib != null)
            for (int i = 0; i < rib.length; i++) {
                // The ribbon covers ring and detail but keeps its own fill; the knock loop that
                // follows runs after it and clears all three layers, so halos win over everything.
                if (rib[i]) {
                    ring[i] = false;
                    detail[i] = false;
                }
            }
        for (int i = 0; i < knock.length; i++)
            if (knock[i]) {
                ring[i] = false;
                detail[i] = false;
                fill[i] = false;
            }
        paint(L, e.argb, seed, P, W, H, ring, fill, detail, knock, gold, ink, textTop);
        return e;
    }

    /** Píxeles del icono escalado que caerían fuera de la máscara permitida. */
    private static int misses(Mask ic, int bx0, int by0, int gw, int gh, int k, boolean[] keep,
            int W, int ix, int oy) {
        // Counts set icon pixels whose scaled position is off the canvas or outside keep; the
        // canvas height is derived from keep's length.
        int miss = 0;
        int H = keep.length / W;
        for (int y = 0; y < gh * k; y++) {
            int cy = oy + y;
            for (int x = 0; x < gw * k; x++) {
                if (!ic.bits[(by0 + y / k) * ic.w + (bx0 + x / k)]) continue;
                int cx = ix + x;
                if (cx < 0 || cy < 0 || cx >= W || cy >= H || !keep[cy * W + cx]) miss++;
            }
        }
        return miss;
    }

    /** Acabado: presión, grano y golpes de cal elegidos y desplazados por seed. */
    private static void paint(Layers L, int[] out, long seed, Preset P, int W, int H,
            boolean[] ring, boolean[] fill, boolean[] detail, boolean[] knock,
            boolean gold, int ink, int textTop) {
        // Bits of the mixed seed: 16-17 pressure variant, 18-19 chip variant, 20 and 21 flips,
        // 24-30 and 32-38 grain offsets, 40-44 sheen shift 0..31.
        long h = mix64(seed);
        int pv = (int) ((h >>> 16) & 3);
        int cv = (int) ((h >>> 18) & 3);
        boolean flipX = ((h >>> 20) & 1) != 0;
        boolean flipY = ((h >>> 21) & 1) != 0;
        int ox = (int) ((h >>> 24) & 0x7F);
        int oy = (int) ((h >>> 32) & 0x7F);
        int sheen = (int) ((h >>> 40) & 31);
        float[] pres = L.pressure(pv);
        float[] grain = L.grain();
        boolean[] chips = L.chips(cv);
        // Texture side; pressure, grain and chip layers are indexed as 128×128.
        final int WT = 128;
        boolean[] cov = new boolean[W * H];
        for (int i = 0; i < cov.length; i++) cov[i] = ring[i] || fill[i] || detail[i];
        float[] pr = new float[W * H];
        float[] gr = new float[W * H];
        boolean[] ch = new boolean[W * H];
        // Presión con muestreo bilineal; grano desplazado y golpes por vecino más cercano.
        for (int y = 0; y < H; y++) {
            // Maps rows 0..H-1 onto 0..127 so both ends line up; the H > 1 guard avoids division
            // by zero.
            float sy = H > 1 ? y * (WT - 1f) / (H - 1) : 0f;
            int y0 = (int) sy;
            int y1 = Math.min(y0 + 1, WT - 1);
            float fy = sy - y0;
            // Chips use nearest-neighbour rows: for H = 120, y = 119 gives 119*128/120 = 126.
            int ny = Math.min(WT - 1, y * WT / Math.max(1, H));
            for (int x = 0; x < W; x++) {
                float sx = W > 1 ? x * (WT - 1f) / (W - 1) : 0f;
                int x0 = (int) sx;
                int x1 = Math.min(x0 + 1, WT - 1);
                float fx = sx - x0;
                float a = sample(pres, x0, y0, flipX, flipY) * (1 - fx)
                        + sample(pres, x1, y0, flipX, flipY) * fx;
                float b = sample(pres, x0, y1, flipX, flipY) * (1 - fx)
                        + sample(pres, x1, y1, flipX, flipY) * fx;
                int i = y * W + x;
                pr[i] = a * (1 - fy) + b * fy;
                // Grain is not scaled but tiled with the seeded offset, wrapping at 128.
                gr[i] = grain[((y + oy) % WT) * WT + ((x + ox) % WT)];
                int nx = Math.min(WT - 1, x * WT / Math.max(1, W));
                int cxx = flipX ? WT - 1 - nx : nx;
                int cyy = flipY ? WT - 1 - ny : ny;
                ch[i] = chips[cyy * WT + cxx];
            }
        }
        // El tamaño mini no lleva golpes de cal.
        boolean chipped = P != P_MINI;

        // The gold and ink paths ignore each other's palette: gold never reads ink, and the ink
        // path never uses the gold constants.
        if (gold) {
            boolean[] keep = new boolean[W * H];
            for (int i = 0; i < keep.length; i++) {
                if (!cov[i]) continue;
                // A gold pixel survives when 0.60 + 0.40*pressure - 0.50*grain exceeds 0.12;
                // detail always survives.
                float v = 0.60f + 0.40f * pr[i] - 0.50f * gr[i];
                boolean k = v > 0.12f || detail[i];
                // Page and grid sizes chip ring pixels where the chip layer is set and grain
                // exceeds 0.5.
                if ((P == P_PAGE || P == P_GRID) && ch[i] && ring[i] && gr[i] > 0.5f) k = false;
                keep[i] = k;
            }
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    int i = y * W + x;
                    if (!keep[i]) { // sombra tenue abajo-derecha del relieve
                        // An empty pixel below-right of a kept one gets a faint G_RELIEF shadow.
                        if (x > 0 && y > 0 && keep[(y - 1) * W + (x - 1)])
                            set(out, W, x, y, 0x466E5530);
                        continue;
                    }
                    // Degradado vertical en tres escalones.
                    int tq = Math.min(2, (int) (y / (float) Math.max(1, H - 1) * 3));
                    // The vertical gradient uses thirds 0, 1 and 2; the bottom row would give 3
                    // and is clamped by the min.
                    int col = mixRgb(G_TOP, G_BOT, tq / 2f);
                    // Brillo en diagonal, salvo en la cinta.
                    int diag = fill[i] ? 99 : ((x + y + 2 * sheen) % 56);
                    // fill is given 99 so ribbons never shine; elsewhere a diagonal with period
                    // 56, shifted by 2*sheen, gets a 3 px bright stripe at 40..42 and softer rows
                    // at 39, 43 and 44.
                    if (diag >= 40 && diag < 43) col = G_SHEEN;
                    else if (diag == 39 || diag == 43 || diag == 44) col = G_SHEEN2;
                    // Lado sombra (abajo-derecha) y borde alto (arriba-izquierda).
                    boolean up = y > 0 && keep[(i) - W];
                    boolean left = x > 0 && keep[i - 1];
                    boolean down = y < H - 1 && keep[i + W];
                    boolean right = x < W - 1 && keep[i + 1];
                    // Missing a lower or right neighbour gives shade, then missing an upper or
                    // left one overrides with highlight; ribbon pixels override both, with the
                    // ribbon's top row in G_SHEEN2.
                    if (!(down && right)) col = G_SHADE;
                    if (!(up && left)) col = G_HI;
                    if (fill[i]) col = up ? BAND_GOLD : G_SHEEN2;
                    set(out, W, x, y, 0xFF000000 | col);
                }
            }
        } else {
            // Flat ink path: colour from ink, alpha from the value.
            int rgb = ink & 0xFFFFFF;
            int dark = mixRgb(rgb, 0x000000, POOL_DARK);
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    int i = y * W + x;
                    if (!cov[i]) {
                        // Salpicadura tenue junto al dibujo, nunca sobre un calado.
                        if (!knock[i] && pr[i] > 0.72f && gr[i] < 0.35f && near(cov, W, H, x, y))
                            set(out, W, x, y, 0x37000000 | rgb);
                        // Faint speckle only on empty, non-knocked pixels next to coverage where
                        // pressure is high and grain low.
                        continue;
                    }
                    // A pixel is interior only when all four neighbours are covered, so canvas
                    // border pixels always count as edge.
                    boolean inside = x > 0 && y > 0 && x < W - 1 && y < H - 1
                            && cov[i - 1] && cov[i + 1] && cov[i - W] && cov[i + W];
                    boolean edge = !inside;
                    // For example pressure 0.5 and grain 0.5 on an interior pixel give 0.42 + 0.31
                    // - 0.21 = 0.52, medium alpha.
                    float v = 0.42f + 0.62f * pr[i] - 0.42f * gr[i] - (edge ? 0.08f : 0f);
                    if (detail[i]) v += 0.30f;
                    if (fill[i]) {
                        v += 0.18f;
                        // Rows from one above to eight below the text top get at least T_MID, so
                        // text always sits on full ink.
                        if (textTop >= 0 && y >= textTop - 1 && y <= textTop + 8) v = Math.max(v, 0.62f);
                    }
                    // Golpe de cal: vacía el píxel del anillo.
                    if (chipped && ch[i] && ring[i]) v = -1f;
                    // A chip on a ring pixel sets v to -1, so this test drops it.
                    if (v < POOL_DARK) continue;
                    int c;
                    // Strong edge pixels outside the detail get the colour darkened 22% toward
                    // black, forming an outline.
                    if (edge && v >= 0.5f && !detail[i]) c = 0xFF000000 | dark;
                    else if (v >= T_MID) c = 0xFF000000 | rgb;
                    else if (v >= T_LIGHT) c = 0xBE000000 | rgb;
                    else c = 0x69000000 | rgb;
                    set(out, W, x, y, c);
                }
            }
        }
    }

    /** Muestra de una capa 128×128 con volteo opcional. */
    private static float sample(float[] t, int x, int y, boolean flipX, boolean flipY) {
        final int WT = 128;
        // Flips mirror the index; x and y must be in 0..127.
        int xx = flipX ? (WT - 1 - x) : x;
        int yy = flipY ? (WT - 1 - y) : y;
        return t[yy * WT + xx];
    }

    /** ¿Hay píxel cubierto a ≤1px? */
    private static boolean near(boolean[] cov, int W, int H, int x, int y) {
        // Checks the 3×3 block including the pixel itself, treating off-canvas as empty.
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++) {
                int xx = x + dx, yy = y + dy;
                if (xx >= 0 && yy >= 0 && xx < W && yy < H && cov[yy * W + xx]) return true;
            }
        return false;
    }

    private static void set(int[] out, int W, int x, int y, int argb) {
        out[y * W + x] = argb;
    }

    /** Mezcla lineal de dos colores RGB. */
    private static int mixRgb(int c, int d, float t) {
        // Per channel, t = 0 gives c and t = 1 gives d, rounded; paint's mixRgb(rgb, 0, 0.22)
        // keeps 78% of each channel.
        int r = Math.round(((c >> 16) & 0xFF) + (((d >> 16) & 0xFF) - ((c >> 16) & 0xFF)) * t);
        int g = Math.round(((c >> 8) & 0xFF) + (((d >> 8) & 0xFF) - ((c >> 8) & 0xFF)) * t);
        int b = Math.round((c & 0xFF) + ((d & 0xFF) - (c & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    // Ops de máscara sobre el canvas W×W.
    private static boolean[] place(Mask m, int W, int pad) {
        boolean[] out = new boolean[W * W];
        for (int y = 0; y < m.h; y++)
            for (int x = 0; x < m.w; x++) {
                int cx = x + pad, cy = y + pad;
                // Mask pixels past the canvas edge are dropped; pad is assumed non-negative.
                if (cx < W && cy < W && m.bits[y * m.w + x]) out[cy * W + cx] = true;
            }
        return out;
    }

    private static boolean[] erode(boolean[] m, int W, int k) {
        int H = m.length / W;
        boolean[] cur = m;
        // Each pass needs the full 4-neighbourhood, and odd passes also require the diagonals,
        // which rounds the result; border rows and columns always come out false.
        for (int s = 0; s < k; s++) {
            boolean[] e = new boolean[cur.length];
            // Alterna cruz y caja en las pasadas impares para redondear.
            boolean diag = (s % 2) == 1;
            for (int y = 1; y < H - 1; y++)
                for (int x = 1; x < W - 1; x++) {
                    int i = y * W + x;
                    boolean v = cur[i] && cur[i - 1] && cur[i + 1] && cur[i - W] && cur[i + W];
                    if (v && diag)
                        v = cur[i - W - 1] && cur[i - W + 1] && cur[i + W - 1] && cur[i + W + 1];
                    e[i] = v;
                }
            cur = e;
        }
        // With k = 0 a copy is returned, so compose can change ring without altering the source
        // array.
        return cur == m ? m.clone() : cur;
    }

    private static boolean[] dilate(boolean[] m, int W, int k, boolean box) {
        int H = m.length / W;
        boolean[] cur = m;
        for (int s = 0; s < k; s++) {
            boolean[] e = new boolean[cur.length];
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++) {
                    boolean v = false;
                    for (int dy = -1; dy <= 1 && !v; dy++)
                        for (int dx = -1; dx <= 1 && !v; dx++) {
                            // Without box only the 4-neighbourhood spreads; off-canvas neighbours
                            // count as empty.
                            if (!box && dx != 0 && dy != 0) continue;
                            int xx = x + dx, yy = y + dy;
                            v = xx >= 0 && yy >= 0 && xx < W && yy < H && cur[yy * W + xx];
                        }
                    e[y * W + x] = v;
                }
            cur = e;
        }
        // As in erode, k = 0 returns a copy rather than the input.
        return cur == m ? m.clone() : cur;
    }

    private static boolean[] andNot(boolean[] a, boolean[] b) {
        boolean[] out = new boolean[a.length];
        // Returns a new array; neither input is changed.
        for (int i = 0; i < a.length; i++) out[i] = a[i] && !b[i];
        return out;
    }

    private static void or(boolean[] into, boolean[] b) {
        // Mutates into in place; b is only read.
        for (int i = 0; i < into.length; i++)
            if (b[i]) into[i] = true;
    }

    /**
     * Rasteriza la cinta estirando la máscara por el centro; sin máscara, una
     * cinta con muesca en los extremos.
     */
    private static void ribbon(Layers L, boolean[] into, int W, int bx, int by, int bw, int bh) {
        Mask m = L.ribbon(bh);
        // Columns 0..cap-1 of the mask form the left end, column cap is repeated across the
        // middle, and columns cap+1..2cap form the right end.
        int cap = m != null ? (m.w - 1) / 2 : 0;
        int notch = Math.max(2, bh / 2 - 1);
        for (int y = 0; y < bh; y++) {
            int cut = 0;
            if (m == null) {
                float dd = Math.abs(y - (bh / 2f - 0.5f));
                // Without a mask each row is trimmed by a cut largest at the middle row, making a
                // V notch; bh = 10 gives notch 4, cut 4 at row 4 and round(0.4) = 0 at row 0.
                cut = Math.max(0, Math.round(notch - dd * notch / (bh / 2f)));
            }
            for (int x = 0; x < bw; x++) {
                boolean on;
                if (m != null && cap > 0 && bw >= 2 * cap + 1) {
                    // Example: m.w 13 gives cap 6, and with bw 40 column 34 maps to 7 and column
                    // 39 to 12.
                    int sx = x < cap ? x
                            : x >= bw - cap ? (x - (bw - cap)) + cap + 1
                                    : cap;
                    on = m.at(sx, y);
                } else {
                    // A mask narrower than 2*cap+1 leaves cut at 0, so a full rectangle is drawn.
                    on = x >= cut && x < bw - cut;
                }
                int cx = bx + x, cy = by + y;
                // Out-of-canvas ribbon pixels are skipped; the length test bounds the bottom edge.
                if (on && cx >= 0 && cx < W && cy >= 0 && cy * W + cx < into.length)
                    into[cy * W + cx] = true;
            }
        }
    }

    /** Recorta el texto con ".." hasta que quepa en maxw. */
    private static String fit(ToIntFunction<String> width, String text,
            int maxw) {
        // Null yields an empty string, so callers can test isEmpty.
        if (text == null) return "";
        if (width.applyAsInt(text) <= maxw) return text;
        String t = text;
        // Drops one char at a time until the text plus ".." fits or one char is left, so the
        // result can still be wider than maxw.
        while (t.length() > 1 && width.applyAsInt(t + "..") > maxw)
            t = t.substring(0, t.length() - 1);
        // Trailing spaces are removed before "..", so a cut after a word does not show a gap.
        return t.stripTrailing() + "..";
    }

    /**
     * Deterministic 64-bit bit mixer: nearby seeds give unrelated bits, which rotationOf and paint
     * slice into independent choices.
     */
    public static long mix64(long z) {
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
