/*
 * Draws additive 2D glow shapes (discs, rings, rays, sparks, stars, confetti, lightning and
 * washes) as four-vertex quads whose outer vertices usually carry zero alpha, so the edges fade.
 * The buffer source, vertex consumer and pose matrix live in static fields shared by every call:
 * begin() fills them, each primitive emits through v(), and end() flushes the additive batch and
 * clears the consumer. When SINK is set, v() hands each vertex to it and never touches those
 * fields.
 */
package com.solvinix.client.companion.crate;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solvinix.client.fx.FxRenderTypes;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/**
 * Additive 2D effect primitives drawn as quads into the {@code ADDITIVE_XRAY} buffer. Soft edges fade
 * alpha to zero. A {@link Sink} can take the vertices instead of the buffer.
 */
final class GrandFx2D {

    /**
     * Optional vertex sink; when set, every vertex goes here instead of into the buffer.
     */
    public interface Sink { void vertex(float x, float y, int rgb, float a); }
    /**
     * Checked on every vertex; a non-null sink takes the vertex and the buffer path is skipped
     * entirely.
     */
    public static Sink SINK;

    private static MultiBufferSource.BufferSource buf;
    private static VertexConsumer vc;
    /**
     * Captured once in begin(), so pose changes made after begin() do not affect vertices until
     * the next begin().
     */
    private static Matrix4f mat;
    /**
     * Every vertex uses this fixed depth.
     */
    private static final float Z = 400.0F;

    private GrandFx2D() { }

    static void begin(GuiGraphics g) {
        // Flushing first makes earlier GUI drawing land before the additive batch that follows.
        g.flush();
        buf = g.bufferSource();
        vc = buf.getBuffer(FxRenderTypes.ADDITIVE_XRAY);
        mat = g.pose().last().pose();
    }

    static void end() {
        buf.endBatch(FxRenderTypes.ADDITIVE_XRAY);
        // Only the consumer is cleared, so without a sink, primitives need a fresh begin() before
        // they can draw again.
        vc = null;
    }

    private static void v(float x, float y, int rgb, float a) {
        if (SINK != null) { SINK.vertex(x, y, rgb, a); return; }
        // Alpha is scaled to a byte and clamped: 0.5 gives 127, values above 1 give 255 and
        // negatives give 0.
        int ai = Math.max(0, Math.min(255, (int) (a * 255.0F)));
        // rgb is read as 0xRRGGBB and any top byte is ignored, so 0xFF8000 becomes 255, 128, 0.
        vc.addVertex(mat, x, y, Z).setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, ai);
    }

    /** Faceted disc fading from full alpha at the center to zero at the rim. */
    static void disc(float cx, float cy, float r, float sy, int rgb, float a) {
        // Skips alpha below about one 255th and radii under half a pixel, where nothing would
        // show.
        if (a <= 0.003F || r <= 0.5F) return;
        final int n = 24;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            // The center is sent twice, so each quad collapses to a triangle wedge; sy scales the
            // vertical radius, and sy = 0.5 draws an ellipse half as tall as wide.
            v(cx, cy, rgb, a); v(cx, cy, rgb, a);
            v(cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r * sy, rgb, 0.0F);
            v(cx + (float) Math.cos(a0) * r, cy + (float) Math.sin(a0) * r * sy, rgb, 0.0F);
        }
    }

    /** Thick soft ring band centered on r. */
    static void ring(float cx, float cy, float r, float th, float sy, int rgb, float a) {
        if (a <= 0.003F || r <= 0.5F) return;
        final int n = 48;
        // Inner radius is clamped at zero; each segment is two quads, one fading in from ri and
        // one fading out to ro, both peaking at r.
        float ri = Math.max(0, r - th), ro = r + th;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0) * sy;
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1) * sy;
            v(cx + c0 * ri, cy + s0 * ri, rgb, 0); v(cx + c1 * ri, cy + s1 * ri, rgb, 0);
            v(cx + c1 * r, cy + s1 * r, rgb, a);   v(cx + c0 * r, cy + s0 * r, rgb, a);
            v(cx + c0 * r, cy + s0 * r, rgb, a);   v(cx + c1 * r, cy + s1 * r, rgb, a);
            v(cx + c1 * ro, cy + s1 * ro, rgb, 0); v(cx + c0 * ro, cy + s0 * ro, rgb, 0);
        }
    }

    static void ray(float cx, float cy, float ang, float r0, float len, float w, int rgb, float a) {
        if (a <= 0.003F) return;
        float dx = (float) Math.cos(ang), dy = (float) Math.sin(ang), nx = -dy, ny = dx;
        float x0 = cx + dx * r0, y0 = cy + dy * r0, x1 = cx + dx * len, y1 = cy + dy * len;
        // The base is 8% of w wide at r0 and widens to w at the tip, where alpha is zero, giving a
        // tapered beam.
        v(x0 - nx * w * .08F, y0 - ny * w * .08F, rgb, a); v(x0 + nx * w * .08F, y0 + ny * w * .08F, rgb, a);
        v(x1 + nx * w, y1 + ny * w, rgb, 0);               v(x1 - nx * w, y1 - ny * w, rgb, 0);
    }

    static void rays(float cx, float cy, int n, float rot, float r0, float len, float w, int rgb, float a) {
        for (int i = 0; i < n; i++) {
            float l = len * (i % 2 == 0 ? 1.0F : 0.7F);          // alternate length to break circularity
            // Angles are spaced evenly from rot; with n = 8 the step is a quarter of pi.
            ray(cx, cy, rot + (float) (Math.PI * 2 * i / n), r0, l, w, rgb, a);
        }
    }

    static void pillar(float cx, float top, float bottom, float hw, int rgb, float a) {
        if (a <= 0.003F) return;
        // Two quads meet on the center column, which runs from 60% alpha at top to full at bottom,
        // while both sides fade to zero.
        v(cx - hw, top, rgb, 0); v(cx, top, rgb, a * .6F); v(cx, bottom, rgb, a); v(cx - hw, bottom, rgb, 0);
        v(cx, top, rgb, a * .6F); v(cx + hw, top, rgb, 0); v(cx + hw, bottom, rgb, 0); v(cx, bottom, rgb, a);
    }

    static void line(float x0, float y0, float x1, float y1, float w, int rgb, float a) {
        if (a <= 0.003F) return;
        float dx = x1 - x0, dy = y1 - y0, l = (float) Math.sqrt(dx * dx + dy * dy);
        // Avoids dividing by a near-zero length when the endpoints coincide.
        if (l < 0.01F) return;
        // The unit normal is scaled by w, so the band is 2w wide.
        float nx = -dy / l * w, ny = dx / l * w;
        v(x0 - nx, y0 - ny, rgb, a); v(x0 + nx, y0 + ny, rgb, a);
        v(x1 + nx, y1 + ny, rgb, a); v(x1 - nx, y1 - ny, rgb, a);
    }

    static void spark(float x, float y, float s, int rgb, float a) {          // 4-point diamond + glow
        if (a <= 0.003F) return;
        v(x, y - s, rgb, a); v(x + s, y, rgb, a); v(x, y + s, rgb, a); v(x - s, y, rgb, a);
        disc(x, y, s * 2.6F, 1.0F, rgb, a * 0.35F);
    }

    static void star(float x, float y, float r, float rot, int rgb, float a) { // 5-point + glow
        if (a <= 0.003F) return;
        float ri = r * 0.45F;
        for (int k = 0; k < 5; k++) {
            // The first point sits at angle minus half pi, pointing up on screen; the inner
            // notches lie a fifth of pi to either side at 45% radius.
            double at = rot + k * Math.PI * 2 / 5 - Math.PI / 2, al = at - Math.PI / 5, ar = at + Math.PI / 5;
            v(x, y, rgb, a); v(x + (float) Math.cos(al) * ri, y + (float) Math.sin(al) * ri, rgb, a);
            v(x + (float) Math.cos(at) * r, y + (float) Math.sin(at) * r, rgb, a);
            v(x + (float) Math.cos(ar) * ri, y + (float) Math.sin(ar) * ri, rgb, a);
        }
        disc(x, y, r * 1.8F, 1.0F, rgb, a * .25F);
    }

    static void chip(float x, float y, float w, float h, float rot, int rgb, float a) { // confetti square
        if (a <= 0.003F) return;
        float c = (float) Math.cos(rot), s = (float) Math.sin(rot);
        // Half-extent axes rotated by rot, so the chip covers 2w by 2h.
        float ax = c * w, ay = s * w, bx = -s * h, by = c * h;
        v(x - ax - bx, y - ay - by, rgb, a); v(x + ax - bx, y + ay - by, rgb, a);
        v(x + ax + bx, y + ay + by, rgb, a); v(x - ax + bx, y - ay + by, rgb, a);
    }

    static void bolt(float x0, float y0, float x1, float y1, int seed, float w, int rgb, float a) {
        if (a <= 0.003F) return;
        final int n = 7;
        float px = x0, py = y0, dx = x1 - x0, dy = y1 - y0, l = (float) Math.sqrt(dx * dx + dy * dy);
        float nx = -dy / l, ny = dx / l;
        for (int i = 1; i <= n; i++) {
            // Offsets come from the seed, so the same seed gives the same zigzag; the last point
            // gets zero offset and lands on x1, y1, and the others shift by up to 14% of the
            // length.
            float k = (float) i / n, off = (i == n) ? 0 : (rnd(seed * 31 + i) - 0.5F) * l * 0.28F;
            float qx = x0 + dx * k + nx * off, qy = y0 + dy * k + ny * off;
            line(px, py, qx, qy, w * 2.4F, rgb, a * 0.3F);     // soft glow
            line(px, py, qx, qy, w, 0xFFFFFF, a);              // white-hot core
            px = qx; py = qy;
        }
    }

    /** Full-screen additive wash. */
    static void wash(float w, float h, int rgb, float a) {
        if (a <= 0.003F) return;
        v(0, 0, rgb, a); v(0, h, rgb, a); v(w, h, rgb, a); v(w, 0, rgb, a);
    }

    /** Deterministic pseudo-random value for k. */
    static float rnd(int k) {
        // Shares its generator with the chest painter, so equal keys give equal values in both.
        return ChestPaint.rnd(k);
    }
}
