package com.solvinix.client.hud;

import com.solvinix.client.Hud;
import com.solvinix.client.theme.ThemeScope;
import com.solvinix.client.theme.Themes;
import com.solvinix.client.theme.UiTheme;
import com.solvinix.config.RanksClientConfig;
import com.solvinix.network.CompassPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Waypoint compass.
 *
 * <h3>Two modes, one diamond family</h3>
 * <ul>
 *   <li><b>Heading ribbon</b> — a strip at the top of the HUD that scrolls opposite to the
 *       player's heading, so cardinals slide past the centre caret as the camera turns.
 *       North, the even cardinals and the intercardinals use the theme's three card colours;
 *       ticks fade with a quartic ease toward the edges. The focused waypoint is a bigger
 *       diamond that docks at the band edge with an arrow when it is behind the player.
 *       With no waypoints only the label is shown.</li>
 *   <li><b>World marker</b> — projected with the captured view/projection matrices, the
 *       focused diamond sits over the waypoint's real spot. It only shows from 3 blocks
 *       away, using the last refreshed distance.</li>
 * </ul>
 */
public final class Compass {
    private Compass() {
    }

    /** Compass card labels, one every 45°, starting at north. */
    private static final String[] CARD = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};

    /** Half-width of the ribbon body (caret to edge). */
    private static final int HALF = 80;
    /** Degrees either side of the heading that map onto the ribbon's half-width. */
    private static final int FOV = 90;

    /** Height of the full ribbon band. */
    public static final int BAND_H = 27;

    /** Measured card label widths. */
    private static final int[] CARD_W = new int[CARD.length];

    /** Hide the compass after this long without a packet. */
    private static final int STALE_TICKS = 90;

    // ===== state =======================================================================
    private static String dim = "";              // dimension the waypoints are for
    private static int count;                    // waypoints sent (0 = label only)
    private static int focus;                    // index of the focused waypoint
    // waypoint table, copied from the packet (at most 8)
    private static final double[] X = new double[8];
    private static final double[] Y = new double[8];
    private static final double[] Z = new double[8];
    private static final int[] COL = new int[8];
    private static Component name = Component.empty();
    private static Component tail = Component.empty();
    private static Component near = Component.empty();
    private static float nearRadius;
    /**
     * Halved from Long.MIN_VALUE so that subtracting it from the current time cannot overflow,
     * while the difference still far exceeds STALE_TICKS and the compass reads as stale.
     */
    private static long lastPacket = Long.MIN_VALUE >> 1;
    /** A packet arrived since the last tick — the label must be rebuilt. */
    private static boolean dirty;
    private static int lastDist = -1;            // rounded metres to the focus, for caching
    private static boolean nearNow;              // within the packet's near radius
    private static boolean active;

    // label and distance text, measured once per change and truncated to a width cap
    private static FormattedCharSequence labelSeq = FormattedCharSequence.EMPTY;
    private static int labelW;
    private static String distText = "";
    private static int distW;

    // ===== packet ======================================================================

    /** Forget all waypoints and hide the compass. */
    public static void clear() {
        count = 0;
        name = near = tail = Component.empty();
        lastPacket = Long.MIN_VALUE >> 1;
        active = false;
        // A later marker then waits for a fresh captureMatrices call before projecting.
        haveMatrices = false;
        labelSeq = FormattedCharSequence.EMPTY;
    }

    public static void onPacket(final CompassPacket msg) {
        if (msg == null) return;
        dim = msg.dim() == null ? "" : msg.dim();
        // Only whole xyz triples that also have a colour are taken, capped at the table size of 8;
        // extra entries are ignored.
        final int n = Math.min(8, Math.min(msg.xyz().length / 3, msg.colors().length));
        for (int i = 0; i < n; i++) {
            X[i] = msg.xyz()[i * 3];
            Y[i] = msg.xyz()[i * 3 + 1];
            Z[i] = msg.xyz()[i * 3 + 2];
            // Colours are forced opaque whatever alpha the packet sent.
            COL[i] = 0xFF000000 | (msg.colors()[i] & 0xFFFFFF);
        }
        // Slots at or past count keep older values but are never read, because every loop stops at
        // count and focus is clamped below it.
        count = n;
        // Math.max keeps the range valid when n is 0, so focus becomes 0.
        focus = Mth.clamp(msg.focus(), 0, Math.max(0, n - 1));
        name = msg.name() == null ? Component.empty() : msg.name();
        tail = msg.tail() == null ? Component.empty() : msg.tail();
        near = msg.near() == null ? Component.empty() : msg.near();
        nearRadius = msg.nearRadius();
        // a packet with no waypoints and no name hides the compass right away
        lastPacket = n == 0 && name.getString().isEmpty() ? Long.MIN_VALUE >> 1 : Popups.now();
        dirty = true;
    }

    /** Latest captured matrices + camera origin, used by the world marker. */
    private static final Matrix4f PROJ = new Matrix4f();
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Vector4f TMP = new Vector4f();
    private static double camX, camY, camZ;
    private static boolean haveMatrices;

    /** Distance from the screen centre to the outer edge of this frame's band. */
    private static int drawnHalf;

    /**
     * Snapshot of the view and projection matrices and camera position taken during world
     * rendering. Only copies; the projection happens when a marker actually draws.
     */
    public static void captureMatrices(final Matrix4f modelView, final Matrix4f projection,
            final double cx, final double cy, final double cz) {
        // A null matrix leaves the previous snapshot and haveMatrices as they were.
        if (modelView == null || projection == null) return;
        VIEW.set(modelView);
        PROJ.set(projection);
        camX = cx;
        camY = cy;
        camZ = cz;
        haveMatrices = true;
    }

    public static void tick() {
        final Minecraft mc = Minecraft.getInstance();
        final Player p = mc.player;
        // An empty dimension matches every dimension.
        active = p != null && RanksClientConfig.eventCompass() && Popups.now() - lastPacket <= STALE_TICKS
                && (dim.isEmpty() || p.level().dimension().location().toString().equals(dim));
        if (!active) return;
        final Font font = mc.font;
        // A zero first width marks the widths as unmeasured; they are measured on the first active
        // tick, when the client font is available.
        if (CARD_W[0] == 0) {
            for (int i = 0; i < CARD.length; i++) {
                CARD_W[i] = font.width(CARD[i]);
            }
        }

        // Distance and near state are recomputed every tick, but the texts are only
        // rebuilt when something displayed actually changed.
        int dist = -1;
        boolean nr = false;
        if (count > 0) {
            final double dx = X[focus] - p.getX(), dz = Z[focus] - p.getZ();
            // Horizontal distance only: height difference is ignored for both the readout and the
            // near test.
            final double d = Math.sqrt(dx * dx + dz * dz);
            dist = (int) Math.round(d);
            // A nearRadius of 0 or less never counts as near.
            nr = nearRadius > 0 && d <= nearRadius;
        }
        if (!dirty && dist == lastDist && nr == nearNow) return;   // nothing displayed changed
        // Read before dirty is cleared, so the label is rebuilt only for the packet that set it.
        final boolean labelChanged = dirty;
        dirty = false;
        lastDist = dist;
        nearNow = nr;
        if (labelChanged) {
            final MutableComponent label = Component.empty().append(name);
            if (!tail.getString().isEmpty()) label.append(tail);
            // The label is capped at 420 px, or at the scaled screen width minus 24 if that is
            // smaller.
            labelSeq = Popups.fit(font, label, Math.min(420, mc.getWindow().getGuiScaledWidth() - 24));
            labelW = font.width(labelSeq);
        }
        distText = dist >= 0 ? fmtDist(dist) : "";
        distW = font.width(distText);
    }

    /** Metres below 10 km ("58 m"), whole kilometres from there ("12 km"). */
    private static String fmtDist(final int d) {
        // Integer division truncates: 9999 gives "9999 m", 12345 gives "12 km".
        return d >= 10000 ? (d / 1000) + " km" : d + " m";
    }

    /** The ribbon should be showing: active + HUD visible. */
    public static boolean ribbonShown() {
        return active && !Minecraft.getInstance().options.hideGui;
    }

    /** Distance from the screen centre to the outer edge of this frame's band
     *  (wider when the band was pushed sideways around the minimap). */
    public static int drawnHalf() {
        return drawnHalf;
    }

    // ===== ribbon ======================================================================

    // Batch tasks — stored once, so the per-frame HUD pass allocates nothing.
    private static final Runnable RIBBON = () -> Compass.bBottom = ribbon(Compass.bG, Compass.bFont,
            Compass.bPlayer, Compass.bPartial, Compass.bY, Compass.bScreenW);
    private static final Runnable MARKER = () -> marker(Compass.bG, Compass.bFont, Compass.bSx, Compass.bSy);
    private static GuiGraphics bG;
    private static Font bFont;
    private static Player bPlayer;
    private static float bPartial;
    private static int bY, bScreenW, bBottom, bSx, bSy;

    /**
     * Render the ribbon and return the y below it. Callers must check
     * {@link #ribbonShown}.
     */
    public static int renderRibbon(final GuiGraphics g, final Font font, final float partial,
            final int y, final int screenW) {
        final Player p = Minecraft.getInstance().player;
        // Reset first so a frame without a player reports no band width.
        drawnHalf = 0;
        if (p == null) return y;
        bG = g;
        bFont = font;
        bPlayer = p;
        bPartial = partial;
        bY = y;
        bScreenW = screenW;
        HudBatch.run(g, RIBBON);
        // References are dropped after the batch so the graphics context, font and player are not
        // held between frames.
        bG = null;
        bFont = null;
        bPlayer = null;
        return bBottom;
    }

    /**
     * Lays out this frame's band: centred on the screen unless the minimap is in the way,
     * label-only when there are no waypoints. Updates the band mirrors and returns the band
     * bottom.
     */
    static int layoutBand(final int y, final int screenW) {
        // Label-only band is 13 px tall; the full ribbon is BAND_H.
        lastBandBottom = count == 0 ? y + 13 : y + 27;
        if (count == 0) {
            final int half = labelW / 2 + 5;
            final int cx = Popups.centerAvoidingMinimap(screenW, half, y - 2, y + 13);
            bandCx = cx;
            bandX0 = cx - half;
            bandX1 = cx + half;
            drawnHalf = Math.abs(cx - screenW / 2) + half;
            return y + 13;
        }
        final int ribbonHalf = HALF + 12;            // body plus room for the edge arrows
        final int cx = Popups.centerAvoidingMinimap(screenW, ribbonHalf, y - 4, y + BAND_H);
        bandCx = cx;
        // The body spans cx - HALF to cx + HALF inclusive, hence the +1 on the right; the 12 px on
        // each side hold the docked-focus arrows.
        bandX0 = cx - HALF - 12;
        bandX1 = cx + HALF + 1 + 12;
        // Example: a band centre pushed 30 px off the screen centre with ribbonHalf 92 gives 122.
        drawnHalf = Math.abs(cx - screenW / 2) + ribbonHalf;
        return y + BAND_H;
    }

    // Band geometry from the last layout, read by other HUD parts.
    private static int bandCx, bandX0, bandX1;

    private static int lastBandBottom = 34;

    /** Lowest pixel the ribbon band occupies this frame (0 if inactive/hidden). */
    public static int bandBottom() {
        return ribbonShown() ? lastBandBottom : 0;
    }

    /** Horizontal extent of the band at the last layout. */
    static int bandX0() {
        return bandX0;
    }

    static int bandX1() {
        return bandX1;
    }

    // Cardinals and waypoints are fixed by bearing, so they scroll opposite the heading
    // while the caret stays centred. Waypoints outside the ribbon's range dock at the
    // band edge on their side.
    private static int ribbon(final GuiGraphics g, final Font font, final Player p,
            final float partial, final int y, final int screenW) {
        final UiTheme t = Themes.current();
        final int bottom = layoutBand(y, screenW);
        final int cx = bandCx;
        if (count == 0) {
            // label only, in a plate sized to it
            final int half = labelW / 2 + 5;
            t.ribbonPlate(g, cx - half, y - 2, 2 * half, 15);
            ThemeScope.beginPlate(t);
            try {
                HudBatch.text(g, font, labelSeq, cx - labelW / 2, y + 2, t.cCard, t.dark);
            } finally {
                ThemeScope.end();
            }
            return bottom;
        }

        final int x0 = cx - HALF, x1 = cx + HALF + 1;
        t.ribbonPlate(g, x0 - 2, y - 2, x1 - x0 + 4, 15);

        // fading ticks — 15° grid, quartic falloff from centre to edges
        final float heading = Mth.wrapDegrees(p.getViewYRot(partial) + 180f);
        for (int a = 0; a < 360; a += 15) {
            final float rel = Mth.wrapDegrees(a - heading);
            // Ticks stop 3° short of the edge and waypoints 4° short, so docked diamonds do not
            // overlap the last tick.
            if (Math.abs(rel) > FOV - 3) continue;
            final int x = cx + Math.round(rel * HALF / (float) FOV);
            // Quartic fade: 45° off centre gives 1 - 0.5^4 = 0.94, 80° gives about 0.38.
            final float q = Math.abs(rel) / FOV, fade = Math.max(0, 1f - q * q * q * q);
            if (a % 45 == 0) {
                final int i = a / 45;
                final int al = (int) (fade * 255);
                final int c = i == 0 ? t.cNorth : i % 2 == 0 ? t.cCard : t.cInter;
                if (al >= 8) HudBatch.text(g, font, CARD[i], x - CARD_W[i] / 2, y + 2, (al << 24) | (c & 0xFFFFFF), false);
            } else {
                g.fill(x, y + 7, x + 1, y + 10, Popups.alpha(t.cTick, fade));
            }
        }

        // centre caret above the band
        g.fill(cx - 1, y - 4, cx + 2, y - 3, t.cCaret);
        g.fill(cx, y - 3, cx + 1, y - 1, t.cCaret);

        // waypoints: lerped player position → bearing → band position
        final double px = Mth.lerp(partial, p.xo, p.getX());
        final double pz = Mth.lerp(partial, p.zo, p.getZ());
        // two passes so the focused waypoint is drawn on top of the others
        int focusX = cx;
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < count; i++) {
                // Pass 0 draws every other waypoint and pass 1 only the focus, so the focus is
                // painted last.
                if ((i == focus) != (pass == 1)) continue;
                final double dx = X[i] - px, dz = Z[i] - pz;
                final float bearing = (float) Math.toDegrees(Math.atan2(dx, -dz));  // mc yaw convention
                final float rel = Mth.wrapDegrees(bearing - heading);
                final int col = COL[i];
                if (Math.abs(rel) <= FOV - 4) {
                    final int x = cx + Math.round(rel * HALF / (float) FOV);
                    if (i == focus && nearNow) g.fill(x - 5, y + 1, x + 6, y + 10, Hud.darken(col, 0.55f));
                    diamond(g, x, y + 5, i == focus ? 3 : 2, col);
                    // focusX always ends on the focus, because the focus index is below count and
                    // drawn in pass 1; the cx start value is only a fallback.
                    if (i == focus) focusX = x;
                } else {
                    // out of range: dock at the band edge on its side, with an arrow for the focus
                    final boolean left = rel < 0;
                    final int x = left ? x0 + 3 : x1 - 4;
                    diamond(g, x, y + 5, 2, Hud.darken(col, 0.35f));
                    if (i == focus) {
                        focusX = x;
                        // Arrows sit outside the body, in the 12 px margin reserved by layoutBand.
                        HudBatch.text(g, font, left ? "\u25c0" : "\u25b6", left ? x0 - 11 : x1 + 4, y + 2,
                                Hud.lighten(col, 0.1f), true);
                    }
                }
            }

        // distance tag under the focused waypoint
        if (distW > 0) tag(g, font, t, focusX, y + 15, x0 - 2, x1 + 2);
        return bottom;
    }

    /** Distance tag below the band, centred on the focus x and clamped to [lo, hi],
     *  with a small pointer up to the focus. */
    private static void tag(final GuiGraphics g, final Font font, final UiTheme t,
            final int fx, final int y, final int lo, final int hi) {
        final int w = distW + 7;
        // Clamped into [lo, hi - w]: with lo 100, hi 300, w 40 and fx 290 the tag starts at 260.
        final int x = Math.max(lo, Math.min(hi - w, fx - w / 2));
        final int tc = t.distanceTag(g, x, y, w, 11);
        // The pointer stays at least 2 px inside the tag edges even when the tag is pushed away
        // from the focus.
        final int nx = Math.max(x + 2, Math.min(x + w - 3, fx));
        g.fill(nx - 1, y - 2, nx + 2, y - 1, 0xFF000000);
        g.fill(nx, y - 3, nx + 1, y - 2, 0xFF000000);
        HudBatch.text(g, font, distText, x + 4, y + 2, tc, t.dark);
    }

    // ===== world marker ================================================================

    /**
     * Draw the marker at the focused waypoint's projected screen position, if it is in
     * front of the camera and on screen.
     */
    public static void renderMarker(final GuiGraphics g, final Font font, final float partial,
            final int screenW, final int screenH) {
        // lastDist is the rounded horizontal distance from the last tick; the marker shows only
        // from 3 blocks out.
        if (!ribbonShown() || count == 0 || !haveMatrices || lastDist < 0 || lastDist < 3) return;
        // camera-relative position → clip space
        TMP.set((float) (X[focus] - camX), (float) ((Y[focus] + 1.5) - camY), (float) (Z[focus] - camZ), 1f);
        VIEW.transform(TMP);
        PROJ.transform(TMP);
        // A w near or below zero means the point is behind or at the camera plane, where dividing
        // by w would flip or blow up the position.
        if (TMP.w <= 0.05f) return;                  // behind the camera
        final float nx = TMP.x / TMP.w, ny = TMP.y / TMP.w;
        // A 2 % margin past the edges lets a marker that is partly on screen still draw.
        if (nx < -1.02f || nx > 1.02f || ny < -1.02f || ny > 1.02f) return; // off-screen
        final int sx = Math.round((nx * 0.5f + 0.5f) * screenW);
        // NDC y points up and screen y down, so y is flipped: ny 0.5 on a 240-high screen gives sy
        // 60.
        final int sy = Math.round((0.5f - ny * 0.5f) * screenH);
        bG = g;
        bFont = font;
        bSx = sx;
        bSy = sy;
        HudBatch.run(g, MARKER);
        bG = null;
        bFont = null;
    }

    /** The marker paint proper at a known screen position (batched). */
    private static void marker(final GuiGraphics g, final Font font, final int sx, final int sy) {
        final int col = COL[focus];
        diamond(g, sx, sy, 4, col);
        if (nearNow) ring(g, sx, sy, 8, Hud.lighten(col, 0.3f));
        if (distW > 0) {
            g.fill(sx - distW / 2 - 3, sy + 7, sx + distW / 2 + 3, sy + 17, 0x90000000);
            HudBatch.text(g, font, distText, sx - distW / 2, sy + 8, 0xFFEEF1F6, true);
        }
    }

    // ===== primitives ==================================================================
    // diamond: dark outline one pixel larger, filled in the colour, with a bright top pixel

    private static void diamond(final GuiGraphics g, final int cx, final int cy, final int r, final int fill) {
        // Outline is one pixel larger in every direction; for r = 3 it covers rows -4..4, and each
        // row is 2 * hw + 1 pixels wide.
        for (int dy = -r - 1; dy <= r + 1; dy++) {
            final int hw = r + 1 - Math.abs(dy);
            if (hw >= 0) g.fill(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, 0xFF06070A);
        }
        for (int dy = -r; dy <= r; dy++) {
            final int hw = r - Math.abs(dy);
            g.fill(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, fill);
        }
        // Brightens the second row of the fill.
        g.fill(cx, cy - r + 1, cx + 1, cy - r + 2, Hud.lighten(fill, 0.6f));
    }

    /** One-pixel circle outline of radius r around (cx, cy). */
    private static void ring(final GuiGraphics g, final int cx, final int cy, final int r, final int c) {
        // 8 samples per pixel of radius, so r = 8 takes 64 steps.
        final int steps = 8 * r;
        int lx = Integer.MIN_VALUE, ly = Integer.MIN_VALUE;
        for (int i = 0; i < steps; i++) {
            final double a = i * (2 * Math.PI / steps);
            final int x = cx + (int) Math.round(r * Math.cos(a));
            final int y = cy + (int) Math.round(r * Math.sin(a));
            // Skips a pixel just filled by the previous step so translucent colours are not
            // painted twice in a row.
            if (x != lx || y != ly) {
                g.fill(x, y, x + 1, y + 1, c);
                lx = x;
                ly = y;
            }
        }
    }

}
