package com.solvinix.client.town;

import java.util.Random;

final class TownOutfit {

    @FunctionalInterface
    interface Cols {
        boolean ok(int f, int col);
    }

    @FunctionalInterface
    interface Pat {
        int at(int f, int col, int row, int c);
    }

    // ── hat geometry: boxes in head-local pixels ─────────────────────────────
    // (x0, x1, y0, y1, z0, z1, colour or -1)

    static float[][] hatBoxes(Params p) {
        // The returned arrays are shared statics, and callers must not modify them. Boxes from
        // p.hatBoxesOwn win even for soldiers, and soldiers otherwise get no hat.
        if (p == null) return NO_HAT;
        if (p.hatBoxesOwn != null) return p.hatBoxesOwn;
        if (p.soldier) return NO_HAT;
        switch (p.hat) {
            case 5:  return p.metier == 28 || p.metier == 17 || p.metier == 25
                            ? HAT_TRAVEL : HAT_BRIM;
            case 14: return p.metier == 15 ? HAT_WIZARD : HAT_POINTU;
            case 15: return p.veilUp ? HAT_BRIM : HAT_VEIL;
            case 7:  return HAT_HELMET;
            case 16: return HAT_TOQUE;
            case 17: return HAT_CARRE;
            case 19: return HAT_VISOR;
            default: return NO_HAT;
        }
    }

    private static final float[][] NO_HAT = new float[0][];
    private static final float[][] HAT_BRIM = new float[][] {{-6.5f,6.5f,4.7f,5.5f,-6.5f,6.5f,-1}};
    private static final float[][] HAT_TRAVEL = new float[][] {
            {-7.5f,7.5f,4.7f,5.4f,-7.5f,7.5f,-1}, {-4.7f,4.7f,8.2f,9.6f,-4.7f,4.7f,-1}};
    private static final float[][] HAT_HELMET = new float[][] {{-6f,6f,4.9f,5.7f,-6f,6f,0x96989E}};
    private static final float[][] HAT_POINTU = new float[][] {
            {-3.6f,3.6f,8.2f,10f,-3.6f,3.6f,-1},  {-2.8f,2.8f,10f,11.8f,-3.2f,2.6f,-1},
            {-2f,2f,11.8f,13.4f,-2.8f,1.4f,-1},   {-1.3f,1.3f,13.4f,14.8f,-2.6f,.2f,-1},
            {-.7f,.7f,14.8f,16f,-2.6f,-1f,-1}};

    /**
     * The first five rows are the same array objects as in HAT_POINTU, so editing one edits both.
     */
    private static final float[][] HAT_WIZARD = new float[][] {
            HAT_POINTU[0], HAT_POINTU[1], HAT_POINTU[2], HAT_POINTU[3], HAT_POINTU[4],
            {-7f,7f,7.4f,8f,-7f,7f,-1}                        // brim
    };
    private static final float[][] HAT_VEIL = new float[][] {
            {-6.5f,6.5f,4.7f,5.5f,-6.5f,6.5f,-1},
            {-6.3f,6.3f,0.3f,4.7f,-6.4f,-6.2f,0x5A5A54},
            {6.2f,6.4f,0.3f,4.7f,-6.2f,4.0f,0x5A5A54},
            {-6.4f,-6.2f,0.3f,4.7f,-6.2f,4.0f,0x5A5A54}
    };
    private static final float[][] HAT_TOQUE = new float[][] {
            {-4.7f,4.7f,8.2f,11.8f,-4.7f,4.7f,-1}, {-5.1f,5.1f,10.2f,11.4f,-5.1f,5.1f,-1}
    };
    private static final float[][] HAT_CARRE = new float[][] {
            {-5.4f,5.4f,8.55f,9.25f,-5.4f,5.4f,-1},
            {-.6f,.6f,9.25f,9.75f,-.6f,.6f,0xD8B040},
            {4.6f,5f,6f,8.55f,4.6f,5f,0xD8B040}
    };
    private static final float[][] HAT_VISOR = new float[][] {
            {-4.4f,4.4f,5.3f,5.9f,4f,7.4f,-1}
    };

    private static final float[] BRIM_HAT = new float[]{-6.5f,6.5f,4.7f,5.5f,-6.5f,6.5f};
    private static final float[] BRIM_HELMET = new float[]{-6,6,4.9f,5.7f,-6,6};
    private static final float[] TIP_POINTU = new float[]{-2.6f,2.6f,8.2f,13.8f,-2.6f,2.6f};
    private static final float[] PUFF_TOQUE = new float[]{-4.7f,4.7f,8.2f,11.8f,-4.7f,4.7f};
    private static final float[] BOARD_CARRE = new float[]{-5.4f,5.4f,8.55f,9.25f,-5.4f,5.4f};
    private static final float[] VISOR_CAP = new float[]{-4.4f,4.4f,5.3f,5.9f,4f,7.4f};

    /**
     * face() switches on these values. The four sides sit left to right in the texture as RIGHT at
     * u, FRONT at u+d, LEFT at u+d+w and BACK at u+2d+w.
     */
    private static final int RIGHT = 0, FRONT = 1, LEFT = 2, BACK = 3, TOP = 4, BOTTOM = 5;
    private static final int[] SIDES = {RIGHT, FRONT, LEFT, BACK};

    // ── composition ───────────────────────────────────────────────────────────

    static int[] compose(Params p, int seed) {
        // Drawing order matters in two ways. Later steps overwrite earlier pixels, and every
        // jittered put draws from the one seeded Random. Reordering or adding a step changes the
        // output for the same seed.
        Skin s = new Skin(seed, p.slim);
        peau(s, p);
        cheveux(s, p);
        bas(s, p);
        haut(s, p);
        armure(s, p);
        dessus(s, p);
        insignes(s, p);
        tete(s, p);
        ceinture(s, p);
        // Livery is skipped for guest roles 2 and 3 and for team outfits, and team colours are
        // drawn after everything else.
        if (p.livery && p.guestRole != 2 && p.guestRole != 3 && !p.team) livery(s, p);
        if (p.team) team(s, p);
        // flour: seeded pale flecks over the opaque pixels below the head
        if (p.flour) {
            // Flour and dust each use their own Random, so they never shift the jitter sequence.
            // Rows 16..63 leave the head texture untouched. Samples can repeat, so there are at
            // most 90 distinct flecks.
            Random rr = new Random(seed + 99L);
            for (int i = 0; i < 90; i++) {
                int x = rr.nextInt(64);
                int y = 16 + rr.nextInt(48);
                int c = s.px[y * 64 + x];
                if (c >>> 24 == 0) continue;
                int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                // Each channel moves 55% towards 245 and can never pass it, so no clamp is needed.
                // Example: r=100 becomes 100 + (int)(145 * 0.55) = 179.
                r += (int) ((245 - r) * 0.55f);
                g += (int) ((245 - g) * 0.55f);
                b += (int) ((245 - b) * 0.55f);
                s.px[y * 64 + x] = c & 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        // dust: seeded flecks of the dust colour over the opaque pixels below the head
        if (p.dust >= 0) {
            Random rr = new Random(seed + 77L);
            int dr = p.dust >> 16 & 0xFF, dg = p.dust >> 8 & 0xFF, db = p.dust & 0xFF;
            for (int i = 0; i < 60; i++) {
                int x = rr.nextInt(64);
                int y = 16 + rr.nextInt(48);
                int c = s.px[y * 64 + x];
                if (c >>> 24 == 0) continue;
                int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                r += (int) ((dr - r) * 0.45f);
                g += (int) ((dg - g) * 0.45f);
                b += (int) ((db - b) * 0.45f);
                s.px[y * 64 + x] = c & 0xFF000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
            }
        }
        return s.px;
    }

    private static final int HEAD = 0, BODY = 1, RARM = 2, LARM = 3, RLEG = 4, LLEG = 5;
    // per part: base u,v · overlay u,v · width, height, depth
    private static final int[][] PARTS = {{0, 0, 32, 0, 8, 8, 8}, {16, 16, 16, 32, 8, 12, 4},
            {40, 16, 40, 32, 4, 12, 4}, {32, 48, 48, 48, 4, 12, 4}, {0, 16, 0, 32, 4, 12, 4}, {16, 48, 0, 48, 4, 12, 4}};

    private static final class Skin {
        final int[] px = new int[64 * 64];
        final Random rnd;
        final boolean slim;
        final int[] rect = new int[4];          // scratch for face()

        Skin(int seed, boolean slim) {
            // This is computed in long, so the multiplication cannot overflow int.
            this.rnd = new Random(seed * 7919L + 13L);
            this.slim = slim;
        }

        // [x0,y0,x1,y1) of a box face; layer 0 = base, otherwise the overlay.
        // Slim arms are 3 px wide.
        int[] face(int part, int layer, int f) {
            int[] P = PARTS[part];
            int u = layer == 0 ? P[0] : P[2];
            int v = layer == 0 ? P[1] : P[3];
            int w = slim && (part == 2 || part == 3) ? 3 : P[4], h = P[5], d = P[6];
            switch (f) {
                case FRONT:  set(u + d, v + d, u + d + w, v + d + h); break;
                case RIGHT:  set(u, v + d, u + d, v + d + h); break;
                case LEFT:   set(u + d + w, v + d, u + 2 * d + w, v + d + h); break;
                // Default comes before TOP and BOTTOM, but every case breaks, so only BACK and any
                // unlisted face value land here.
                default:     set(u + 2 * d + w, v + d, u + 2 * d + 2 * w, v + d + h); break;
                case TOP:    set(u + d, v, u + d + w, v + d); break;
                case BOTTOM: set(u + d + w, v, u + d + 2 * w, v + d); break;
            }
            return rect;
        }

        private void set(int a, int b, int c, int d) {
            rect[0] = a;
            rect[1] = b;
            rect[2] = c;
            rect[3] = d;
        }

        /**
         * Writes outside the 64x64 texture are dropped, and the stored pixel is always fully
         * opaque. Only the low 24 bits of c are used.
         */
        void put(int x, int y, int c, int jitter) {
            if (x < 0 || y < 0 || x >= 64 || y >= 64) return;
            int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
            if (jitter > 0) {
                // The same offset goes to all three channels, so jitter changes brightness but not
                // hue. With jitter 3 the offset is in -3..3. rnd is drawn only when jitter > 0.
                int j = rnd.nextInt(2 * jitter + 1) - jitter;
                r = clamp(r + j);
                g = clamp(g + j);
                b = clamp(b + j);
            }
            px[y * 64 + x] = 0xFF000000 | r << 16 | g << 8 | b;
        }

        // fill face rows [r0, r1) (negative r1 = to the bottom edge) of every
        // face in `faces`; `cols` filters columns, `pat` colours them (negative = skip)
        void fill(int part, int c, int r0, int r1, int[] faces, Cols cols,
                  int layer, int jitter, Pat pat) {
            for (int f : faces) {
                int[] a = face(part, layer, f);
                int x0 = a[0];
                int y0 = a[1];
                int x1 = a[2];
                int y1 = a[3];
                int h = y1 - y0;
                // Rows are clipped to [0, h). For example, r0=10, r1=-1 on a 12-row face fills
                // rows 10 and 11.
                int from = Math.max(0, r0), to = Math.min(h, r1 < 0 ? h : r1);
                for (int ry = from; ry < to; ry++)
                    for (int cx = 0; cx < x1 - x0; cx++) {
                        if (cols != null && !cols.ok(f, cx)) continue;
                        // A pattern returns a negative value to leave a pixel as it is, so real
                        // colours must be 0xRRGGBB without the alpha bit.
                        int cc = pat != null ? pat.at(f, cx, ry, c) : c;
                        if (cc >= 0) put(x0 + cx, y0 + ry, cc, jitter);
                    }
            }
        }

        void fill(int part, int c, int r0, int r1, int[] faces, int layer, int jitter) {
            fill(part, c, r0, r1, faces, null, layer, jitter, null);
        }

        // fill one whole face, optionally through a pattern (negative = skip)
        void cap(int part, int which, int c, int layer, int jitter, Pat pat) {
            int[] a = face(part, layer, which);
            int x0 = a[0];
            int y0 = a[1];
            int x1 = a[2];
            int y1 = a[3];
            for (int y = y0; y < y1; y++)
                for (int x = x0; x < x1; x++) {
                    int cc = pat != null ? pat.at(which, x - x0, y - y0, c) : c;
                    if (cc >= 0) put(x, y, cc, jitter);
                }
        }

        void cap(int part, int which, int c, int layer, int jitter) {
            cap(part, which, c, layer, jitter, null);
        }

        // a single pixel on a face, clipped to that face
        void at(int part, int f, int col, int row, int c, int layer, int jitter) {
            int[] a = face(part, layer, f);
            // The pixel is clipped to the face and not only to the texture, so an out-of-range col
            // cannot spill into a neighbouring face.
            if (col < 0 || col >= a[2] - a[0] || row < 0 || row >= a[3] - a[1]) return;
            put(a[0] + col, a[1] + row, c, jitter);
        }

        int width(int part) {
            return slim && (part == 2 || part == 3) ? 3 : PARTS[part][4];
        }
    }


    private static final int[] F_FRONT = {FRONT};
    private static final int[] F_BACK = {BACK};
    private static final int[] F_RIGHT = {RIGHT};
    private static final int[] F_LEFT = {LEFT};
    private static final int[] F_RL = {RIGHT, LEFT};
    private static final int[] F_BRL = {BACK, RIGHT, LEFT};
    private static final int[] F_FB = {FRONT, BACK};
    private static final int[] F_RBL = {RIGHT, BACK, LEFT};
    private static final int[] ARMS = {RARM, LARM};
    private static final int[] LEGS = {RLEG, LLEG};

    // a darker, jittered row along a hem
    private static void hem(Skin s, int part, int row, int c, int[] faces, int layer) {
        // A jitter of 3 makes the darkened row uneven pixel to pixel.
        int ragged = dark(c, 0.78f);
        s.fill(part, ragged, row, row + 1, faces, layer, 3);
    }

    // ── skin shading ──────────────────────────────────────────────────────────

    private static float lum(int c) {
        // These are the Rec. 601 luma weights, giving 0..255.
        return 0.299f * (c >> 16 & 0xFF) + 0.587f * (c >> 8 & 0xFF) + 0.114f * (c & 0xFF);
    }

    private static int mul(int c, float k) {
        return rgb(clamp(Math.round((c >> 16 & 0xFF) * k)), clamp(Math.round((c >> 8 & 0xFF) * k)),
                clamp(Math.round((c & 0xFF) * k)));
    }

    private static int warmTarget(int sk) {
        // Brightness scales from 0.45 to 1 with skin luminance. Example: lum 95 gives s=0.5 and
        // rgb(107,48,40).
        float s = Math.max(0.45f, Math.min(1f, lum(sk) / 190f));
        return rgb(Math.round(214 * s), Math.round(96 * s), Math.round(80 * s));
    }

    private static int warm(int sk, int c, float t) {
        return t <= 0 ? c : mix(c, warmTarget(sk), t);
    }

    // sun browning
    private static int tan(int c, float t) {
        if (t <= 0) return c;
        int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
        return mix(c, rgb((int) (r * 0.86f), (int) (g * 0.76f), (int) (b * 0.66f)), t);
    }

    // towards grey and a little lighter
    private static int pale(int c, float t) {
        if (t <= 0) return c;
        int l = Math.round(lum(c));
        return light(mix(c, rgb(l, l, l), t), t * 0.35f);
    }

    // exposure class of a trade: 1 and 3 sunlit, 2 ruddy, 4 pale, 0 none
    private static int weather(int m) {
        switch (m) {
            case 0: case 1: case 10: case 18: case 21: case 24:
            case 25: case 26: case 28: case 33: case 34:
                return 1;
            case 2: case 5: case 9: case 12: case 14: case 15: case 16: case 17:
                return 4;
            case 3: case 20: case 23:
                return 3;
            case 4: case 19: case 29:
                return 2;
            default:
                return 0;
        }
    }

    // rows of the face front covered by hair
    private static int hairRows(Params p) {
        switch (p.hairStyle) {
            case 3:  return 0;
            case 4:
            case 11: return 1;
            case 12: return 3;
            default: return 2;
        }
    }

    // small deterministic brightness variation per pixel
    private static float noise(int part, int f, int c, int r) {
        // This is a pure hash of the position and does not draw from rnd, so shading never
        // disturbs the jitter sequence.
        int h = part * 668265261 + f * 374761393 + c * 374761393 + r * 668265263;
        h = (h ^ h >>> 15) * 739982445;
        h ^= h >>> 12;
        // The result lies in [0.98, 1.02].
        return 1f + ((h & 0xFF) / 255f - 0.5f) * 0.04f;
    }

    // shaded skin colour at column c, row r of a face: k scales brightness,
    // w blends towards a warm flush, sun browns
    private static int skinAt(Params p, int sk, int part, int f, int c, int r) {
        float L = lum(sk);
        // Highlight strength is 1.07 for luminance 160 and above, rising to 1.12 at 60 and below.
        float hl = 1.07f + 0.05f * Math.max(0f, Math.min(1f, (160f - L) / 100f));
        float k = 1f;
        float w = 0f;
        int wx = weather(p.metier);
        float sun = 0f;
        switch (part) {
            case HEAD:
                if (f == FRONT) {
                    int hr = hairRows(p);
                    // Columns 0..7 assume the 8-pixel-wide head face.
                    boolean edge = c == 0 || c == 7, edge2 = c == 1 || c == 6, mid = c >= 2 && c <= 5;
                    if (r < hr) k = 0.92f;
                    else if (r == hr && r <= 2) k = edge ? 0.88f : edge2 ? 0.95f : hl;
                    else if (r < 3) k = mid ? hl : edge ? 0.96f : 1f;
                    else if (r == 3) k = edge ? 0.94f : c != 3 && c != 4 ? 0.93f : 1f + (hl - 1f) * 0.6f;
                    else if (r == 4) k = edge ? 0.9f : c != 3 && c != 4 ? 1f : 1f + (hl - 1f) * 0.8f;
                    else if (r == 5) {
                        if (edge) {
                            k = 0.93f;
                            w = 0.06f;
                        } else if (c != 3 && c != 4) w = 0.13f;
                    } else if (r == 6) {
                        if (edge) k = 0.9f;
                        else if (edge2) {
                            k = 0.98f;
                            w = 0.08f;
                        } else if (c == 2 || c == 5) k = 0.97f;
                    } else {
                        k = edge ? 0.84f : edge2 ? 0.88f : c != 2 && c != 5 ? 0.97f : 0.92f;
                        if (c == 3 || c == 4) w = 0.1f;
                    }
                    if (wx == 1) sun = r <= hr ? 0.15f : 0.3f;
                    if (wx == 3) sun = 0.12f;
                    if ((wx == 1 || wx == 3)
                            && (r == 4 && (c == 3 || c == 4) || r == 5 && c != 0 && c != 7 && c != 3 && c != 4))
                        w += L > 170f ? 0.12f : 0.06f;
                    if (wx == 2) {
                        w += 0.04f;
                        if (r == 5 && c != 0 && c != 7) w += 0.16f;
                        if (r == 4 && (c == 3 || c == 4)) w += 0.2f;
                    }
                } else if (f == RIGHT || f == LEFT) {
                    // d is mirrored on the right face so that the same d means the same place on
                    // both sides.
                    int d = f == RIGHT ? 7 - c : c;
                    if (r == 3) k = 0.9f;
                    else if ((d == 3 || d == 4) && (r == 4 || r == 5)) {
                        k = 0.97f;
                        w = 0.15f;
                    } else if (d == 5 && (r == 4 || r == 5)) k = 0.88f;
                    else if (d == 4 && r == 6) {
                        k = 0.94f;
                        w = 0.1f;
                    } else if (d <= 1 && (r == 5 || r == 6)) w = 0.07f;
                    if (r == 7) k *= 0.88f;
                    if (d >= 5 && r >= 6) k *= 0.94f;
                    if (wx == 1) {
                        sun = 0.3f;
                        if (d == 3 || d == 4) w += 0.08f;
                    }
                    if (wx == 2 && (d == 3 || d == 4)) w += 0.1f;
                } else if (f == BACK) {
                    k = r == 7 ? 0.88f : 0.98f;
                    if (wx == 1 && r >= 5) sun = 0.45f;
                } else if (f == BOTTOM) {
                    k = 0.84f;
                }
                break;
            case BODY:
                if (f == FRONT) k = r == 0 ? c >= 2 && c <= 5 ? 0.86f : 0.92f : r == 1 ? 0.96f : r >= 9 ? 0.97f : 1f;
                else if (f == BACK) k = r == 0 ? 0.88f : 0.98f;
                else if (f == TOP) k = 0.95f;
                else if (f == BOTTOM) k = 0.9f;
                else k = 0.96f;
                if (wx == 1 && r <= 2 && (f == FRONT || f == BACK)) sun = f == BACK ? 0.45f : 0.35f;
                break;
            case RARM:
            case LARM:
                if (f == TOP) k = 1.05f;
                else if (f == BOTTOM) {
                    k = 0.86f;
                    w = 0.12f;
                } else {
                    // Brightness falls from 1.04 at row 0 to 0.96 at row 11, which row 11 then
                    // scales by a further 0.94.
                    k = 1.04f - 0.08f * r / 11f;
                    if (r >= 9) w = 0.08f;
                    if (r == 10 && f == FRONT) {
                        w = 0.16f;
                        k *= 0.97f;
                    }
                    if (r == 11) k *= 0.94f;
                    // The inner face is the one towards the body, LEFT on the right limb and RIGHT
                    // on the left limb.
                    boolean inner = part == RARM ? f == LEFT : f == RIGHT;
                    if (inner) k *= 0.93f;
                    else if (f == BACK) k *= 0.97f;
                }
                if (wx == 1) sun = r >= 9 ? 0.45f : r >= 6 ? 0.4f : r >= 4 ? 0.2f : 0f;
                if (wx == 3) sun = r >= 6 ? 0.25f : 0f;
                break;
            default:
                if (f == TOP) k = 0.9f;
                else if (f == BOTTOM) k = 0.8f;
                else {
                    k = (r == 5 || r == 6) && f == FRONT ? 1.04f : r >= 10 ? 0.93f : r >= 7 ? 0.98f : 1f;
                    if (r >= 10) w = 0.1f;
                    boolean inner = part == RLEG ? f == LEFT : f == RIGHT;
                    if (inner) k *= 0.93f;
                }
                if (wx == 1 && r >= 6) sun = 0.25f;
                break;
        }
        // Brightness scaling, warm flush, sun and paling are applied in that order, and noise is
        // applied last so it varies the final colour.
        int out = warm(sk, mul(sk, k), w);
        out = tan(out, sun);
        if (wx == 4) out = pale(out, 0.12f);
        return mul(out, noise(part, f, c, r));
    }

}
